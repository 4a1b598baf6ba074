/*
 * Drives the camera module end to end under Robolectric and prints each step instead of asserting.
 * A bare Page activity hosts the module and passes it permission answers, activity results and its
 * own destruction. run opens the module and answers the page's permission request. If the module
 * started MainActivity for a result, run builds that screen, answers its request, replays the
 * gestures on the capture view, tears the screen down and hands its result code and intent back to
 * the page. It then reports gallery inserts, the last toast and what is left in the external files
 * dir.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.quanovex.cameraview.CamerView;
import com.quanovex.cameraview.MainActivity;
import com.quanovex.cameraview.R;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import device.Phone;

/**
 * The host's part: a uni-app/Weex page calls CamerView.open with -Doptions, answers the permission
 * requests with -Dpermissions (grant or deny), performs -Dgestures on the capture screen (tap,
 * press:seconds, left, pause, resume) and prints what the callback receives. -Dsdk sets the API level.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Recorder.class)
public class CameraExample {

    /** The page: it forwards to the module what the Weex runtime forwards. */
    public static class Page extends Activity {
        CamerView module = new CamerView();

        /**
         * answer() calls this on the page with code 1002, and the module gets the same permission
         * and result arrays unchanged.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        /**
         * receiveResult at the end of the screen part lands here, so the module sees the screen's
         * result code and intent.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            module.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * pageController.destroy() near the end of run reaches this, so the module's destroy work
         * runs after the activity's own.
         */
        @Override
        protected void onDestroy() {
            super.onDestroy();
            module.onActivityDestroy();
        }
    }

    @Test
    public void run() throws Exception {
        Phone.install();
        // -Dsdk=25, for example, makes the module see API 25 while it opens. SDK_INT is set to 35
        // again before the capture screen's surface comes up.
        if (System.getProperty("sdk") != null) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.parseInt(System.getProperty("sdk")));
        }
        // Any value other than exactly "deny" grants, including when the property is absent.
        boolean grant = !"deny".equals(System.getProperty("permissions"));
        // setup() runs create, start and resume, so the page is resumed before the module uses it.
        ActivityController<Page> pageController = Robolectric.buildActivity(Page.class).setup();
        Page page = pageController.get();
        // The module needs its Weex instance, built on the page, before open is called; the unit
        // tests set it up the same way.
        page.module.mWXSDKInstance = new WXSDKInstance(page);
        // Options default to "{}", so each option keeps its default. Every answer the module sends
        // shows up as a "callback:" line.
        page.module.open(JSON.parseObject(System.getProperty("options", "{}")), new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("callback: " + data);
            }
        });
        // When the permissions are already held, or the module asked with another code, answer
        // returns without doing anything.
        answer(page, 1002, grant);
        // started is null when the module opened no screen, for example after a denial; the whole
        // screen part is then skipped.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        if (started != null && new ComponentName(page, MainActivity.class).equals(started.intent.getComponent())) {
            System.out.println("screen opened with " + started.intent.getExtras());
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, started.intent).setup();
            MainActivity screen = controller.get();
            // The screen asks with its own code, 100; answer ignores the request if the screen's
            // last one used a different code.
            answer(screen, 100, grant);
            // From here on SDK_INT is 35, whatever -Dsdk set.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
            Phone.surfaceReady(screen);
            // JCameraView adds its children in a fixed order: 0 is the preview surface, 1 the
            // capture button, 2 the left button.
            ViewGroup view = screen.findViewById(R.id.jcameraview);
            // This is a comma-separated list such as "press:2.5,left", and it defaults to a single
            // tap.
            for (String gesture : System.getProperty("gestures", "tap").split(",")) {
                // Once a gesture has made the screen finish, the remaining gestures are skipped.
                if (screen.isFinishing()) {
                    break;
                }
                System.out.println("gesture " + gesture);
                if (gesture.equals("tap")) {
                    // DOWN and UP come with no idle between them, so the posted longPress is
                    // removed before it can run and the button takes a photo.
                    touch(view.getChildAt(1), MotionEvent.ACTION_DOWN);
                    touch(view.getChildAt(1), MotionEvent.ACTION_UP);
                } else if (gesture.startsWith("press:")) {
                    touch(view.getChildAt(1), MotionEvent.ACTION_DOWN);
                    // "press:2.5" idles the main looper for 2500 ms. longPress fires after the
                    // long-press timeout and starts recording, and tick runs every 100 ms. A hold
                    // longer than maxDuration lets tick stop the recording before UP arrives.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(gesture.substring(6)) * 1000)));
                    touch(view.getChildAt(1), MotionEvent.ACTION_UP);
                } else if (gesture.equals("left")) {
                    // performClick runs the left button's listener, which calls the ClickListener
                    // given to setLeftClickListener.
                    view.getChildAt(2).performClick();
                } else if (gesture.equals("pause")) {
                    controller.pause();
                } else if (gesture.equals("resume")) {
                    controller.resume();
                }
                // Runs whatever the gesture posted to the main looper before the next gesture
                // starts.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Drains every activity the screen started, but prints only those that carry an
            // action.
            for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
                if (next.getAction() != null) {
                    System.out.println("started " + next.getAction());
                }
            }
            // The screen is fully destroyed before the mute state is read and its result is passed
            // back.
            controller.pause().stop().destroy();
            AudioManager audio = (AudioManager) page.getSystemService(Context.AUDIO_SERVICE);
            System.out.println("after leaving: system sounds muted " + audio.isStreamMute(AudioManager.STREAM_SYSTEM));
            // The result code and intent the screen set are delivered with the original request
            // intent, and Page.onActivityResult forwards them to the module.
            shadowOf(page).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        // Counts the rows inserted through the page's content resolver, such as the gallery row
        // FileUtil.saveVideoToAlbum adds.
        System.out.println("videos put into the gallery: " + shadowOf(page.getContentResolver()).getInsertStatements().size());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        pageController.pause().stop().destroy();
        // The wait lets work started by the destroy finish before the listing; CamerViewTest polls
        // for the capture folder to disappear for the same reason.
        Thread.sleep(500);
        System.out.println("left in the app's external files dir: " + Arrays.toString(page.getExternalFilesDir(null).list()));
    }

    private static void touch(View view, int action) {
        // The event has down time, event time, coordinates and meta state all 0; CaptureButton
        // reads only its action.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void answer(Activity activity, int requestCode, boolean grant) {
        // Only the last request is looked at; any earlier one is left unanswered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request.requestCode != requestCode) {
            return;
        }
        System.out.println((grant ? "granted " : "denied ") + Arrays.toString(request.requestedPermissions));
        if (grant) {
            // Granting through the application shadow makes later permission checks agree with the
            // answer. A denial leaves the granted state as it was.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Every requested permission gets the same answer; two permissions denied give [-1, -1].
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // This calls the activity's override, so on a Page the answer reaches the module.
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, results);
    }
}
