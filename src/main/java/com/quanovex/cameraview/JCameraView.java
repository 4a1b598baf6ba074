/*
 * A FrameLayout holding a preview SurfaceView, a drawn capture button, a left text button and tip,
 * time and prompt texts, added in that order. The camera is opened through CameraInterface only
 * once the view is resumed and the surface exists, whichever happens last; onPause ends any
 * recording and releases the camera. A press posts longPress: releasing before the long-press
 * timeout takes a photo, while holding past it starts recording. tick then updates the progress
 * and time every 100 ms until release or maxDuration. Photos, recordings and open failures go to
 * the JCameraListener.
 */
package com.quanovex.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quanovex.cameraview.listener.ClickListener;
import com.quanovex.cameraview.listener.JCameraListener;

import java.io.IOException;
import java.util.Locale;

/**
 * The capture view: the camera preview, a capture button (a tap takes a photo, a long press
 * records), a left button, and texts for the tip, the prompt and the elapsed time.
 */
public class JCameraView extends FrameLayout implements SurfaceHolder.Callback {
    /**
     * Any features value other than these two, such as the default 259, allows both photos and
     * recording.
     */
    static final int ONLY_CAPTURE = 257;
    static final int ONLY_RECORDER = 258;

    private final SurfaceView surfaceView;
    private final CaptureButton captureButton;
    private final TextView tipView;
    private final TextView timeView;
    private final TextView promptView;
    private final float density;

    /**
     * The setters only store values; they take effect at the next camera open or recording start.
     */
    private int cameraId;
    private boolean flash;
    private Size size = new Size(0, 0);
    private String saveVideoPath;
    /**
     * In milliseconds.
     */
    private int maxDuration = 10 * 1000;
    /**
     * Video bitrate in bits per second, passed to startRecord.
     */
    private int mediaQuality = 1600000;
    /**
     * 0 leaves the recorder's frame rate unset.
     */
    private int frameRate;
    private int features = 259;
    private boolean timeShow;
    private JCameraListener jCameraListener;
    private ClickListener leftClickListener;

    private boolean surfaceReady;
    private boolean resumed;
    /**
     * Set once longPress has run for the current press, so the release takes no photo even if
     * recording failed to start.
     */
    private boolean longPressed;
    // 0 while not recording
    private long recordStart;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            // With ONLY_CAPTURE a long press only marks the press. If startRecord fails,
            // recordStart stays 0 and the release does nothing.
            if (features != ONLY_CAPTURE && CameraInterface.getInstance().startRecord(surfaceView.getHolder(), saveVideoPath, mediaQuality, frameRate)) {
                recordStart = SystemClock.uptimeMillis();
                // The first tick runs at once, showing 0 progress and 00:00.
                tick.run();
            }
        }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - recordStart;
            // With maxDuration 10000, tick shows 0.4 progress at 4000 ms. At 10000 ms or later it
            // stops the recording itself; the later release then finds recordStart 0 and
            // longPressed true and does nothing.
            if (elapsed >= maxDuration) {
                stopRecord();
                return;
            }
            captureButton.progress = elapsed / (float) maxDuration;
            captureButton.invalidate();
            if (timeShow) {
                // Minutes and seconds: 75000 ms shows "01:15".
                timeView.setText(String.format(Locale.US, "%02d:%02d", elapsed / 60000, elapsed / 1000 % 60));
            }
            // Reposts itself; endRecording removes it.
            postDelayed(this, 100);
        }
    };

    public JCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
        captureButton = new CaptureButton(context);
        // An 80 dp square at the bottom centre, 40 dp above the bottom edge.
        add(captureButton, (int) (80 * density), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 40);
        TextView leftView = text(Gravity.BOTTOM | Gravity.START, 60);
        leftView.setText("返回");
        leftView.setTextColor(Color.WHITE);
        leftView.setBackgroundColor(0x99000000);
        int padding = (int) (12 * density);
        leftView.setPadding(padding, padding, padding, padding);
        ((LayoutParams) leftView.getLayoutParams()).leftMargin = (int) (40 * density);
        leftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftClickListener != null) {
                    leftClickListener.onClick();
                }
            }
        });
        // The 130 dp margin puts the tip above the capture button, which spans 40 to 120 dp from
        // the bottom.
        tipView = text(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 130);
        tipView.setTextColor(Color.WHITE);
        timeView = text(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 40);
        promptView = text(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 70);
    }

    private void add(View view, int side, int gravity, int margin) {
        LayoutParams params = new LayoutParams(side, side, gravity);
        // Both margins are set, so the value applies whichever vertical gravity the view has.
        params.topMargin = params.bottomMargin = (int) (margin * density);
        addView(view, params);
    }

    private TextView text(int gravity, int margin) {
        TextView view = new TextView(getContext());
        add(view, LayoutParams.WRAP_CONTENT, gravity, margin);
        return view;
    }

    public void setCamera(int cameraId, boolean flash, String ratio, Size size) {
        this.cameraId = cameraId;
        this.flash = flash;
        this.size = size;
    }

    public void setSaveVideoPath(String path) {
        saveVideoPath = path;
    }

    public void setMaxduration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setMediaQuality(int quality) {
        mediaQuality = quality;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setFeatures(int features) {
        this.features = features;
    }

    public void setTip(String tip) {
        tipView.setText(tip);
    }

    public void setSpeedColor(String color) {
        // This colors the progress arc. Color.parseColor throws IllegalArgumentException for a
        // string it cannot parse, such as one without '#'.
        captureButton.paint.setColor(Color.parseColor(color));
    }

    /**
     * All three colors go through Color.parseColor. The size is in sp and is shared by the time
     * and prompt texts.
     */
    public void setTimeShowOrPrompt(boolean isTimeShow, String prompt, String timeColor, String promptColor, float textSize) {
        timeShow = isTimeShow;
        timeView.setTextColor(Color.parseColor(timeColor));
        timeView.setTextSize(textSize);
        promptView.setText(prompt);
        promptView.setTextColor(Color.parseColor(promptColor));
        promptView.setTextSize(textSize);
    }

    public void setJCameraLisenter(JCameraListener listener) {
        jCameraListener = listener;
    }

    public void setLeftClickListener(ClickListener listener) {
        leftClickListener = listener;
    }

    /**
     * Together with surfaceCreated, whichever of the two runs second opens the camera.
     */
    public void onResume() {
        resumed = true;
        openCamera();
    }

    public void onPause() {
        resumed = false;
        // A running recording is cut off without recordSuccess: endRecording only resets the
        // display, and release discards the path stopRecord returns.
        endRecording();
        CameraInterface.getInstance().release();
    }

    private void openCamera() {
        // The listener's quit is called only when an open was attempted and failed; without a
        // listener the failure is silent.
        if (resumed && surfaceReady && !CameraInterface.getInstance().open(cameraId, flash, size, surfaceView.getHolder()) && jCameraListener != null) {
            jCameraListener.quit();
        }
    }

    private void endRecording() {
        removeCallbacks(tick);
        // CaptureButton reads a recordStart of 0 as not recording.
        recordStart = 0;
        captureButton.progress = 0;
        captureButton.invalidate();
        timeView.setText("");
    }

    private void stopRecord() {
        endRecording();
        // null when stop failed, for example on a very short recording; no callback is made then.
        String url = CameraInterface.getInstance().stopRecord();
        if (url != null && jCameraListener != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(url);
            // The frame at time 0 serves as the thumbnail; the retriever is released before the
            // listener is called.
            Bitmap firstFrame = retriever.getFrameAtTime(0);
            try {
                retriever.release();
            } catch (IOException e) {
            }
            jCameraListener.recordSuccess(url, firstFrame);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is not released here; onPause does that.
        surfaceReady = false;
    }

    /**
     * A white disc; while recording a smaller disc with the progress drawn round it.
     */
    private class CaptureButton extends View {
        /**
         * paint draws the progress arc in the setSpeedColor color; fill draws both discs.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The fraction of maxDuration elapsed, from 0 to 1, written by tick.
         */
        float progress;

        CaptureButton(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                longPressed = false;
                // Each press clears longPressed and schedules longPress after the system
                // long-press timeout.
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                removeCallbacks(longPress);
                // Releasing during a recording stops it and reports the file; otherwise a short
                // press takes a photo unless features is ONLY_RECORDER.
                if (recordStart > 0) {
                    stopRecord();
                } else if (!longPressed && features != ONLY_RECORDER) {
                    CameraInterface.getInstance().takePicture(jCameraListener);
                }
            }
            // Every event is consumed, so the UP that follows a DOWN reaches this button.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A width of 160 px gives r = 80: an outer disc of radius 64, a red disc of 32, and an
            // arc inset 8 px with a 12 px stroke.
            float r = getWidth() / 2f;
            fill.setColor(recordStart > 0 ? 0x99ffffff : Color.WHITE);
            canvas.drawCircle(r, r, r * 0.8f, fill);
            if (recordStart > 0) {
                fill.setColor(Color.RED);
                canvas.drawCircle(r, r, r * 0.4f, fill);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(r * 0.15f);
                // Starts at twelve o'clock and sweeps 360 * progress degrees clockwise, so 0.25
                // draws a quarter circle.
                canvas.drawArc(r * 0.1f, r * 0.1f, r * 1.9f, r * 1.9f, -90, 360 * progress, false, paint);
            }
        }
    }
}
