/*
 * Owns the process's single Camera and MediaRecorder behind a lazily created singleton. Callers
 * open the camera on a surface, then call either takePicture or startRecord followed by
 * stopRecord, and finally release. takePicture and startRecord do nothing while a recorder exists,
 * and release stops a running recording before freeing the camera. The sensor orientation read in
 * open turns photos upright and is also given as the video's orientation hint.
 */
package com.quanovex.cameraview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;

import com.quanovex.cameraview.listener.JCameraListener;

import java.io.File;
import java.util.List;

/**
 * The one holder of the Camera and the MediaRecorder. The screen is portrait, so a camera size
 * (landscape) is compared with the wanted size turned: its height with the wanted width.
 */
public class CameraInterface {
    /**
     * getInstance creates it on first use and destroyCameraInterface drops it; both are
     * synchronized on the class.
     */
    private static CameraInterface instance;
    /**
     * Set by a successful open and cleared by release. A second open reuses it and only rebinds
     * the preview.
     */
    private Camera camera;
    /**
     * Non-null only while recording, which is how takePicture, startRecord and stopRecord tell
     * whether a recording is running.
     */
    private MediaRecorder recorder;
    /**
     * The sensor orientation from CameraInfo, in degrees.
     */
    private int orientation;
    private String videoPath;

    public static synchronized CameraInterface getInstance() {
        if (instance == null) {
            instance = new CameraInterface();
        }
        return instance;
    }

    /**
     * The camera and recorder are freed before the instance is dropped, so the next getInstance
     * starts from nothing.
     */
    public static synchronized void destroyCameraInterface() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }

    /**
     * Opens the camera (0 back, 1 front) and starts its preview on the holder. A 0x0 size keeps
     * the camera's own sizes, a 0 height matches on width alone.
     */
    boolean open(int cameraId, boolean flash, Size size, SurfaceHolder holder) {
        try {
            if (camera == null) {
                // Parameters are applied only on the first open; while the camera stays open, the
                // size and flash arguments are ignored.
                camera = Camera.open(cameraId);
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                orientation = info.orientation;
                // 前置摄像头的预览是镜像的
                camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - orientation) % 360 : orientation);
                Camera.Parameters parameters = camera.getParameters();
                if (size.getWidth() > 0) {
                    // The preview and picture sizes are each picked from their own supported list
                    // by the same nearest rule.
                    Camera.Size s = nearest(parameters.getSupportedPreviewSizes(), size);
                    parameters.setPreviewSize(s.width, s.height);
                    s = nearest(parameters.getSupportedPictureSizes(), size);
                    parameters.setPictureSize(s.width, s.height);
                }
                String mode = flash ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
                List<String> modes = parameters.getSupportedFlashModes();
                // getSupportedFlashModes returns null when there is no flash; an unsupported mode
                // leaves the camera's default.
                if (modes != null && modes.contains(mode)) {
                    parameters.setFlashMode(mode);
                }
                camera.setParameters(parameters);
            }
            // Runs on every open, so a reopen rebinds the preview to the holder it is given.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            return true;
        } catch (Exception e) {
            Log.e("CameraInterface", "open camera " + cameraId + " failed", e);
            // On any failure the camera and any recorder are freed, so the next open starts over;
            // the caller gets false.
            release();
            return false;
        }
    }

    private static Camera.Size nearest(List<Camera.Size> sizes, Size size) {
        // The list must not be empty. Among sizes at equal distance the earliest wins, because
        // only a strictly smaller distance replaces best.
        Camera.Size best = sizes.get(0);
        for (Camera.Size s : sizes) {
            if (distance(s, size) < distance(best, size)) {
                best = s;
            }
        }
        return best;
    }

    private static int distance(Camera.Size s, Size size) {
        // For a wanted size of 720x1280, a camera size of 1280x720 scores |720-720| + |1280-1280|
        // = 0, while 1920x1080 scores 360 + 640 = 1000. A wanted size of 720x0 compares only the
        // camera height with 720.
        return Math.abs(s.height - size.getWidth()) + (size.getHeight() == 0 ? 0 : Math.abs(s.width - size.getHeight()));
    }

    /**
     * The picture is turned upright for the camera's orientation before it is handed on.
     */
    void takePicture(final JCameraListener listener) {
        // With no open camera, or during a recording, the listener is never called.
        if (camera == null || recorder != null) {
            return;
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Matrix matrix = new Matrix();
                // With a back sensor at 90, the landscape JPEG is rotated 90 degrees into
                // portrait.
                matrix.setRotate(orientation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // Taking a picture stops the preview, so it is restarted before the listener runs.
                c.startPreview();
                listener.captureSuccess(bitmap);
            }
        });
    }

    /**
     * Records into dir/video_<millis>.mp4 at the preview size; a frame rate of 0 is left unset.
     */
    boolean startRecord(SurfaceHolder holder, String dir, int bitrate, int frameRate) {
        if (camera == null || recorder != null) {
            return false;
        }
        // The video has the current preview size, so the size chosen in open decides it.
        Camera.Size size = camera.getParameters().getPreviewSize();
        videoPath = new File(dir, "video_" + System.currentTimeMillis() + ".mp4").getPath();
        // The camera must be unlocked before MediaRecorder.setCamera; stopRecord locks it again
        // afterwards.
        camera.unlock();
        // The setters follow MediaRecorder's required order: sources, then output format, then
        // encoders and their settings, then output file, then prepare.
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoSize(size.width, size.height);
        recorder.setVideoEncodingBitRate(bitrate);
        if (frameRate > 0) {
            recorder.setVideoFrameRate(frameRate);
        }
        recorder.setOrientationHint(orientation);
        recorder.setPreviewDisplay(holder.getSurface());
        recorder.setOutputFile(videoPath);
        try {
            recorder.prepare();
            recorder.start();
            return true;
        } catch (Exception e) {
            Log.e("CameraInterface", "start record failed", e);
            // Cleans up through stopRecord: the recorder is released, the camera relocked and the
            // unusable file deleted.
            stopRecord();
            return false;
        }
    }

    /**
     * Returns the recorded file, or null when nothing usable was recorded.
     */
    String stopRecord() {
        if (recorder == null) {
            return null;
        }
        // videoPath is never cleared, so the path is captured before the cleanup below.
        String path = videoPath;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // 录制时间太短或未开始时 stop 会失败
            new File(path).delete();
            path = null;
        }
        // Released and nulled whether or not stop succeeded, so the singleton goes back to not
        // recording.
        recorder.release();
        recorder = null;
        camera.lock();
        return path;
    }

    void release() {
        // The recorder is stopped first, so it no longer holds the unlocked camera when the camera
        // is released.
        stopRecord();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
