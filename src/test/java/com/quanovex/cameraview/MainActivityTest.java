/*
 * Robolectric tests that drive MainActivity as the module would start it and check what it leaves
 * behind: result codes and intents, files on disk, camera parameters, window flags and audio
 * state. Each test builds the screen from an options string through CamerViewTest.screenIntent,
 * raises the preview surface with Phone, then touches, clicks or advances the main looper. Before
 * each test the CameraInterface singleton is dropped and Phone installs two fresh cameras. The
 * Phone.Recorder shadow makes recording write a real file with metadata, so video results can be
 * read back.
 */
package com.quanovex.cameraview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.Settings;
import android.util.Size;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import device.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Recorder.class)
public class MainActivityTest {
    /**
     * Overwritten by every start call; a test that starts a second screen first takes the previous
     * one through pause, stop and destroy.
     */
    ActivityController<MainActivity> controller;
    MainActivity screen;

    @Before
    public void phone() {
        // Dropped before the cameras are installed so each test gets a CameraInterface of its own
        // rather than one an earlier test left holding a camera.
        CameraInterface.destroyCameraInterface();
        Phone.install();
    }

    /** The screen as the module starts it, its surface up. */
    void start(String options) {
        start(CamerViewTest.screenIntent(options));
    }

    void start(Intent intent) {
        // setup() runs the activity through create, start and resume, but the surface callbacks
        // are not fired, so surfaceReady calls each registered surfaceCreated itself.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screen = controller.get();
        Phone.surfaceReady(screen);
    }

    /**
     * Children by index, as the tests use them: 0 is the preview surface, 1 takes capture touches,
     * 2 is the left button, 3 shows the tip and 4 shows the recording time.
     */
    ViewGroup view() {
        return screen.findViewById(R.id.jcameraview);
    }

    void touch(int action) {
        // Down time, event time and position are all zero; only the action differs, so a tap is
        // down then up with no idle between them.
        view().getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    void idle(long millis) {
        // Advances the main looper clock and runs the delayed tasks due in that span; long
        // presses, timers and the duration limit only happen through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    Camera camera() {
        // Reads the singleton's private field by name, so renaming that field breaks every test
        // that uses it.
        return ReflectionHelpers.getField(CameraInterface.getInstance(), "camera");
    }

    Intent result() {
        assertTrue(screen.isFinishing());
        // A saved capture finishes with code 1002; closing without a capture is checked by
        // assertNoResult as RESULT_CANCELED instead.
        assertEquals(1002, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    void assertNoResult() {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void startSetsUpTheViewFromTheExtras() {
        File base = new File(RuntimeEnvironment.getApplication().getCacheDir(), "base");
        start("{camera:'first', setFlash:true, resolution:'720p', ratio:'9/16', setFolder:'Clips', setTip:'tip', saveDirectory:'" + base + "'}");
        assertTrue(new File(base, "Clips").isDirectory());
        // 'first' opens id 1, which Phone.install sets up with facing 1 at 270 degrees.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters parameters = camera().getParameters();
        // Of Phone's four sizes, 720p with ratio 9/16 picks 1280x720, and setFlash turns flash
        // mode on.
        assertEquals("1280x720 on", parameters.getPreviewSize().width + "x" + parameters.getPreviewSize().height + " " + parameters.getFlashMode());
        assertEquals("tip", ((TextView) view().getChildAt(3)).getText().toString());
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void resolutionAndRatioTable() {
        // Each row is resolution, ratio and expected size; the last row starts with a space, so
        // its resolution cell is empty and it is expected to give 0x0, like the unknown 4k.
        String[] table = {"360p 1/1 360x360", "360p 9/16 360x640", "360p 3/4 360x480", "480p 1/1 480x480", "480p 9/16 480x848", "480p 3/4 480x640",
                "540p 1/1 540x540", "540p 9/16 540x960", "540p 3/4 540x720", "720p 1/1 720x720", "720p 9/16 720x1280", "720p 3/4 720x960",
                "1080p 1/1 1080x1080", "1080p 9/16 1080x1920", "1080p 3/4 1080x1440", "1080p 2/3 1080x0", "4k 9/16 0x0", " 9/16 0x0"};
        start("{}");
        for (String row : table) {
            String[] cells = row.split(" ");
            // setResolution is private and is reached by name through reflection.
            Size size = ReflectionHelpers.callInstanceMethod(screen, "setResolution",
                    ClassParameter.from(String.class, cells[0]), ClassParameter.from(String.class, cells[1]));
            assertEquals(row, cells[2], size.toString());
        }
    }

    @Test
    public void permissionRefusalClosesAndGrantStartsThePreview() {
        Intent intent = CamerViewTest.screenIntent("{}");
        // With permissions denied the activity must ask for them, here with request code 100.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CamerViewTest.PERMISSIONS);
        start(intent);
        assertEquals(100, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Grant results of 0 are PERMISSION_GRANTED, so the preview starts; a -1
        // (PERMISSION_DENIED) anywhere in the second call brings the toast and closes the screen
        // with no result.
        screen.onRequestPermissionsResult(100, CamerViewTest.PERMISSIONS, new int[]{0, 0});
        assertFalse(screen.isFinishing());
        assertTrue(shadowOf(camera()).isPreviewing());
        screen.onRequestPermissionsResult(100, CamerViewTest.PERMISSIONS, new int[]{0, -1});
        assertEquals("需要开启权限-才可以正常使用", ShadowToast.getTextOfLatestToast());
        assertNoResult();
    }

    @Test
    public void tapSavesAJpegPhoto() throws Exception {
        start("{quality:90}");
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        Intent result = result();
        assertEquals("image", result.getStringExtra("type"));
        assertEquals("", result.getStringExtra("url"));
        File image = new File(result.getStringExtra("image"));
        assertEquals(screen.getExternalFilesDir("CameraVideo"), image.getParentFile());
        try (FileInputStream in = new FileInputStream(image)) {
            // Java evaluates the operands left to right, so the first byte becomes the high one;
            // 0xFFD8 is the JPEG start-of-image marker.
            assertEquals(0xFFD8, in.read() << 8 | in.read());
        }
    }

    @Test
    public void longPressRecordsAVideoWithItsFirstFrame() {
        start("{isTimeShow:true, setFrameRate:30}");
        touch(MotionEvent.ACTION_DOWN);
        // Holding for 1.6 s turns the press into a recording, and the timer text then reads 00:01.
        idle(1600);
        assertEquals("00:01", ((TextView) view().getChildAt(4)).getText().toString());
        touch(MotionEvent.ACTION_UP);
        Intent result = result();
        assertEquals("video", result.getStringExtra("type"));
        File video = new File(result.getStringExtra("url"));
        assertTrue(video.getName().matches("video_\\d+\\.mp4"));
        // Phone.Recorder writes bitrate/8 × elapsed ms / 1000 bytes, so any recording with some
        // elapsed time gives a file that is not empty.
        assertTrue(video.length() > 0);
        assertTrue(new File(result.getStringExtra("image")).length() > 0);
        assertEquals(screen.getExternalFilesDir("CameraVideo"), video.getParentFile());
    }

    @Test
    public void maxDurationEndsTheRecordingByItself() {
        start("{setMaxduration:1}");
        touch(MotionEvent.ACTION_DOWN);
        // No up event is sent; the duration read back comes from the metadata Phone.Recorder
        // registered on stop, and the test accepts 2000 to under 2100 ms.
        idle(5000);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(result().getStringExtra("url"));
        long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        assertTrue(duration >= 2000 && duration < 2100);
    }

    @Test
    public void featuresLimitTheGestures() {
        // With 1, a 2 s hold and release leaves the screen open; with 2, a tap does.
        start("{setFeatures:1}");
        touch(MotionEvent.ACTION_DOWN);
        idle(2000);
        touch(MotionEvent.ACTION_UP);
        assertFalse(screen.isFinishing());
        controller.pause().stop().destroy();
        start("{setFeatures:2}");
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void leftButtonClosesWithoutAResult() {
        start("{}");
        view().getChildAt(2).performClick();
        assertNoResult();
    }

    @Test
    public void setMuteMutesUntilLeavingOrAsksForPolicyAccess() {
        start("{setMute:true}");
        // Without notification policy access, the default here, the screen sends the user to the
        // policy access settings.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        controller.pause().stop().destroy();
        shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // Ring volume 5 is the value the screen must put back after muting sets it to 0.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        start("{setMute:true}");
        assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        controller.pause().stop().destroy();
        // Leaving the screen restores both the system stream mute and the earlier ring volume.
        assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void pauseReleasesResumeReopensAndLeavingFreesTheCamera() {
        start("{}");
        Camera first = camera();
        controller.pause();
        // Pausing releases the camera; resuming opens a new one and previews again.
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        assertTrue(shadowOf(camera()).isPreviewing());
        Camera second = camera();
        CameraInterface before = CameraInterface.getInstance();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(second).isReleased());
        // Destroying the screen also replaces the CameraInterface singleton and clears
        // keep-screen-on.
        assertNotSame(before, CameraInterface.getInstance());
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
