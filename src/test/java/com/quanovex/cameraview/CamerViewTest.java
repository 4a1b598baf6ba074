/*
 * Unit tests for CamerView's contract with its host under Robolectric. They check which
 * permissions it requests and with which code, when it starts MainActivity and with which option
 * extras and defaults, and what reaches the JS callback for photo, video and cancel results. They
 * also cover the probes below API 26 and that destroy deletes the capture folder. JUnit builds a
 * new instance per test, so each test gets a fresh host, module and answers list.
 */
package com.quanovex.cameraview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class CamerViewTest {
    /**
     * The order matters: openWithoutPermissionsAsksForBoth compares the requested list with this
     * order.
     */
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Every object the module passes to the callback, in the order it arrives; sorted() reads them
     * back.
     */
    final List<Object> answers = new ArrayList<>();
    final CamerView module = new CamerView();

    void open(String options, boolean granted) {
        // With both permissions granted before open, the module starts the screen instead of
        // asking.
        if (granted) {
            shadowOf(host.getApplication()).grantPermissions(PERMISSIONS);
        }
        module.mWXSDKInstance = new WXSDKInstance(host);
        module.open(JSON.parseObject(options), answers::add);
    }

    /** The screen's intent, when the module started it. */
    Intent screen() {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        boolean isScreen = started != null && new ComponentName(host, MainActivity.class).equals(started.intent.getComponent());
        // A MainActivity start must use request code 1002. Any other start, or none, gives null.
        assertTrue(!isScreen || started.requestCode == 1002);
        return isScreen ? started.intent : null;
    }

    /**
     * A fresh instance with its own host and module returns the screen intent for the given
     * options with permissions granted.
     */
    static Intent screenIntent(String options) {
        CamerViewTest test = new CamerViewTest();
        test.open(options, true);
        return test.screen();
    }

    @Test
    public void openWithoutPermissionsAsksForBoth() {
        open("{}", false);
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertEquals(List.of(PERMISSIONS), List.of(request.requestedPermissions));
        // Asking for permissions must not answer the callback yet.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void permissionAnswerOpensTheScreenOnlyWhenBothAreGranted() {
        open("{}", false);
        // One denial out of two shows the toast and opens no screen; the later answer with both
        // granted opens it with the default extras.
        module.onRequestPermissionsResult(1002, PERMISSIONS, new int[]{0, -1});
        assertEquals("需要开启权限摄像头/录音权限-才可以正常使用", ShadowToast.getTextOfLatestToast());
        assertNull(screen());
        module.onRequestPermissionsResult(1002, PERMISSIONS, new int[]{0, 0});
        assertEquals(11000, screen().getIntExtra("setMaxduration", 0));
    }

    @Test
    public void extrasCarryTheOptionsWithTheirDefaults() {
        open("{}", true);
        Intent intent = screen();
        // Absent options fall back to defaults; saveDirectory prints null because no extra carries
        // it.
        assertEquals("{setMaxduration=11000, setTip=轻按拍照,长按录影, setFeatures=3, setMediaQuality=5242880, setFrameRate=0, "
                        + "setFolder=CameraVideo, SpeedColor=#2088d2, Camera=0, isTimeShow=false, timeColor=#ffffff, prompt=, "
                        + "promptColor=#ffffff, quality=50, textSize=16.0, setFlash=false, resolution=, ratio=, saveDirectory=null, setMute=false}",
                extras(intent));
        // This opens on the same host; screen() returns only the next start, because the first
        // intent was already consumed. The expected extras show camera 'first' as Camera=1 and
        // promptTextSize as textSize, while setMaxduration 10 still gives 11000.
        open("{setMaxduration:10, camera:'first', setFeatures:1, quality:80, promptTextSize:20, resolution:'720p', ratio:'9/16', "
                + "setFolder:'Clips', setTip:'tip', SpeedColor:'#ff0000', isTimeShow:true, setMute:true, setFrameRate:30}", true);
        intent = screen();
        assertEquals("{setMaxduration=11000, setTip=tip, setFeatures=1, setMediaQuality=5242880, setFrameRate=30, "
                        + "setFolder=Clips, SpeedColor=#ff0000, Camera=1, isTimeShow=true, timeColor=#ffffff, prompt=, "
                        + "promptColor=#ffffff, quality=80, textSize=20.0, setFlash=false, resolution=720p, ratio=9/16, saveDirectory=null, setMute=true}",
                extras(intent));
    }

    static String extras(Intent intent) {
        StringBuilder s = new StringBuilder();
        // The fixed key order makes the string comparable, and a missing extra prints as null.
        for (String key : new String[]{"setMaxduration", "setTip", "setFeatures", "setMediaQuality", "setFrameRate", "setFolder", "SpeedColor", "Camera",
                "isTimeShow", "timeColor", "prompt", "promptColor", "quality", "textSize", "setFlash", "resolution", "ratio", "saveDirectory", "setMute"}) {
            s.append(s.length() == 0 ? "{" : ", ").append(key).append('=').append(intent.getExtras().get(key));
        }
        return s.append('}').toString();
    }

    @Test
    public void probesDecideBelowApi26() {
        // At API 25 the probes stand in for a permission request. With the default audio source
        // the screen opens with no answer. A source that reads 0 bytes opens no screen and answers
        // with result "permission".
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            open("{}", false);
            assertTrue(screen() != null && answers.isEmpty());
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                    return 0;
                }
            });
            open("{}", false);
            assertNull(screen());
            assertEquals("permission", ((JSONObject) answers.get(0)).getString("result"));
        } finally {
            ShadowAudioRecord.clearSource();
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    String sorted(int answer) {
        // TreeMap orders the keys, so the string is stable whatever order the module used.
        return new TreeMap<>((JSONObject) answers.get(answer)).toString();
    }

    static File file(File dir, String name, int length) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the length matters: 1572864 bytes is reported as size=1.5 and 2097152 as 2.0,
            // which is bytes / 1048576.
            out.write(new byte[length]);
        }
        return file;
    }

    @Test
    public void photoAndCancelResultsAndNoneForOtherRequests() throws Exception {
        // Neither this result nor the one with code 7 adds an answer, because answer 0 is the
        // photo.
        module.onActivityResult(1002, Activity.RESULT_CANCELED, null);
        open("{}", true);
        module.onActivityResult(7, Activity.RESULT_CANCELED, null);
        File image = file(host.getCacheDir(), "image.jpg", 1572864);
        module.onActivityResult(1002, 1002, new Intent().putExtra("type", "image").putExtra("url", "").putExtra("image", image.getPath()));
        module.onActivityResult(1002, Activity.RESULT_CANCELED, null);
        assertEquals("{image=file://" + image + ", message=拍照成功, mp4=, result=success, size=1.5, type=image}", sorted(0));
        assertEquals("{message=用户取消, result=cancel}", sorted(1));
    }

    @Test
    public void videoResultIsMeasuredAndReachesTheGallery() throws Exception {
        open("{saveToAlbum:true}", true);
        File video = file(host.getCacheDir(), "video.mp4", 2097152);
        String path = video.getPath();
        // The answer reports duration=12 for 12345 ms. With rotation 90, the 1920x1080 metadata is
        // reported as width=1080 and height=1920.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12345");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowContentResolver resolver = shadowOf(host.getContentResolver());
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The shadow resolver gives the first insert an id of 1, so a stream registered on that
        // URI captures the bytes copied into the gallery.
        resolver.registerOutputStream(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), gallery);
        module.onActivityResult(1002, 1002, new Intent().putExtra("type", "video").putExtra("url", path).putExtra("image", "/f.jpg"));
        assertEquals("{duration=12, height=1920, image=file:///f.jpg, message=录影成功, mp4=file://" + path
                + ", result=success, size=2.0, type=video, width=1080}", sorted(0));
        assertEquals("video/mp4", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Video.Media.MIME_TYPE));
        assertEquals(2097152, gallery.size());
    }

    @Test
    public void destroyRemovesTheCaptureFolderWithItsFiles() throws Exception {
        open("{setFolder:'Clips'}", true);
        File folder = host.getExternalFilesDir("Clips");
        file(folder, "video.mp4", 10);
        module.onActivityDestroy();
        // The deletion may finish after onActivityDestroy returns, so the test polls up to 100
        // times at 20 ms, about 2 seconds.
        for (int i = 0; i < 100 && folder.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(folder.exists());
    }
}
