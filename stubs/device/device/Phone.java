// Stand-in for the phone's camera hardware and camera recorder, which Robolectric leaves out:
// two cameras, the preview surface coming up, and a recorder that writes its video on stop().
package device;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;

public final class Phone {

    /**
     * A back camera (0) mounted at 90 degrees and a front camera (1) at 270, each with four sizes,
     * 640x480 at first, and flash off.
     */
    public static void install() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = 90 + 180 * id;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            for (String key : new String[]{"preview-size", "picture-size"}) {
                parameters.set(key, "640x480");
                parameters.set(key + "-values", "1920x1080,960x720,1280x720,640x480");
            }
            parameters.set("flash-mode", "off");
            parameters.set("flash-mode-values", "off,on");
            camera.release();
        }
    }

    /** The capture screen's preview surface comes up. */
    public static void surfaceReady(Activity screen) {
        ViewGroup view = screen.findViewById(com.quanovex.cameraview.R.id.jcameraview);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view.getChildAt(0))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private long started;
        private int rotation;

        @Implementation
        protected void setOrientationHint(int degrees) {
            // Only kept for the rotation metadata written on stop(), where a real MediaRecorder
            // stores the hint in the recorded file.
            rotation = degrees;
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        /** Writes bitrate x time of data and registers what a reader of the file would find. */
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            long ms = SystemClock.uptimeMillis() - started;
            String path = getOutputPath();
            try (FileOutputStream out = new FileOutputStream(path)) {
                // Unlike a real MediaRecorder, which encodes camera frames, this fills the output
                // path with zero bytes sized from bitrate and elapsed time, then registers
                // duration, size, rotation and one blank frame for ShadowMediaMetadataRetriever.
                out.write(new byte[(int) (getVideoEncodingBitRate() / 8 * ms / 1000)]);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(getVideoWidth()));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(getVideoHeight()));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), 0, Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.ARGB_8888));
        }
    }
}
