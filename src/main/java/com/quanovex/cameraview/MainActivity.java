/*
 * Hosts a JCameraView full screen, configures it from the Intent extras written by
 * CamerView.openCamera, and returns the outcome through setResult code 1002 with type, url and
 * image extras. onCreate sets the window flags, asks for camera and microphone permission, and
 * then calls initData. initData maps the extras onto the view, works out the save directory and
 * optionally silences system sounds. Captures and recordings arrive through the JCameraListener;
 * each one saves a JPEG (the photo or the video's first frame) into the save directory and
 * finishes through ret. Lifecycle calls forward to the view, and onDestroy calls
 * CameraInterface.destroyCameraInterface and restores any muted volumes.
 */
package com.quanovex.cameraview;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quanovex.cameraview.listener.ClickListener;
import com.quanovex.cameraview.listener.JCameraListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private final int GET_PERMISSION_REQUEST = 100; //权限申请自定义码
    /**
     * Set true once both permissions are held, either at startup or after the request callback.
     */
    private boolean granted = false;
    /**
     * 0 or 1 from the Camera extra; CamerView sends 1 only for camera "first".
     */
    private int cameraId = 0;
    /**
     * Resolved in initData to an absolute folder path; the view saves videos there and saveImage
     * writes JPEGs there.
     */
    private String saveDirectory;
    /**
     * JPEG quality 0-100 for saveImage; initData replaces it with the quality extra.
     */
    private int Imagequality = 100;
    // Alarm, DTMF, notification and ring volumes before setMute zeroed them; restored in onDestroy.
    private int[] mutedVolumes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Runs before findViewById on the content frame and setContentView, because window
        // features cannot be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); //设置透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION); //设置透明导航栏
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            ViewGroup contentFrameLayout = findViewById(android.R.id.content);
            View parentView = contentFrameLayout.getChildAt(0);
            if (parentView != null) {
                parentView.setFitsSystemWindows(true);
            }
            setFullScreenWindowLayoutInDisplayCutout(getWindow());
        }
        hideBottomUIMenu();
        setContentView(R.layout.cameraview_activity);

        //获取系统权限 android 6.0 以上权限获取
        getPermissions();
        initData();
    }

    protected void hideBottomUIMenu() {
        // From API 12 to 18 only the navigation bar is hidden; from 19 on, the layout also extends
        // under the status bar; below 12 nothing changes.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 19) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Uses reflection to call a device-specific window extension; where that class or method does
     * not exist, the exception is only logged and the window is left as it was.
     */
    public static void setFullScreenWindowLayoutInDisplayCutout(Window window) {
        if (window == null) {
            return;
        }
        final WindowManager.LayoutParams attrs = window.getAttributes();
        try {
            Class<?> layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(attrs);
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, 0x00010000);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (IllegalAccessException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (InstantiationException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (InvocationTargetException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (Exception e) {
            Log.e("test", "other Exception");
        }
    }

    private JCameraView jCameraView;

    /**
     * Maps a resolution label and a ratio to a Size whose width is the short side, e.g. "720p"
     * with "9/16" gives 720x1280 and with "3/4" gives 720x960. An empty resolution gives 0x0; a
     * known resolution with any other ratio, such as the "" CamerView sends by default, keeps the
     * width but leaves the height at 0.
     */
    private Size setResolution(String resolution, String ratio) {
        int width = 0;
        int height = 0;
        if (!TextUtils.isEmpty(resolution)) {
            switch (resolution) {
                case "360p":
                    width = 360;
                    switch (ratio) {
                        case "1/1":
                            height = 360;
                            break;
                        case "9/16":
                            height = 640;
                            break;
                        case "3/4":
                            height = 480;
                            break;
                    }
                    break;
                case "480p":
                    width = 480;
                    switch (ratio) {
                        case "1/1":
                            height = 480;
                            break;
                        case "9/16":
                            height = 848;
                            break;
                        case "3/4":
                            height = 640;
                            break;
                    }
                    break;
                case "540p":
                    width = 540;
                    switch (ratio) {
                        case "1/1":
                            height = 540;
                            break;
                        case "9/16":
                            height = 960;
                            break;
                        case "3/4":
                            height = 720;
                            break;
                    }
                    break;
                case "720p":
                    width = 720;
                    switch (ratio) {
                        case "1/1":
                            height = 720;
                            break;
                        case "9/16":
                            height = 1280;
                            break;
                        case "3/4":
                            height = 960;
                            break;
                    }
                    break;
                case "1080p":
                    width = 1080;
                    switch (ratio) {
                        case "1/1":
                            height = 1080;
                            break;
                        case "9/16":
                            height = 1920;
                            break;
                        case "3/4":
                            height = 1440;
                            break;
                    }
                    break;

            }
        }
        return new Size(width, height);
    }

    /**
     * Must run after setContentView because it looks up the view by id, and all the setters below
     * configure it before onResume forwards to it.
     */
    private void initData() {
        Intent intent = getIntent();

        jCameraView = findViewById(R.id.jcameraview);
        cameraId = intent.getIntExtra("Camera", 0);
        String resolution = intent.getStringExtra("resolution");
        String ratio = intent.getStringExtra("ratio");
        boolean setFlash = intent.getBooleanExtra("setFlash", false);

        // The raw ratio string is passed along with the computed size.
        jCameraView.setCamera(cameraId, setFlash, ratio, setResolution(resolution, ratio));
        String setFolder = intent.getStringExtra("setFolder");

        //设置视频保存路径
        saveDirectory = intent.getStringExtra("saveDirectory");
        // With a saveDirectory, media goes into saveDirectory/setFolder. The slash check avoids a
        // doubled separator, so "/a/b/" and "/a/b" both yield /a/b/CameraVideo. mkdir creates one
        // level only, so the parent of saveDirectory must already exist.
        if (!TextUtils.isEmpty(saveDirectory)) {
            File directory = new File(saveDirectory);
            if (!directory.exists()) {
                directory.mkdir();
            }

            if (saveDirectory.lastIndexOf("/") + 1 == saveDirectory.length()) {
                directory = new File(saveDirectory + setFolder);
            } else {
                directory = new File(saveDirectory + "/" + setFolder);
            }

            if (!directory.exists()) {
                directory.mkdir();
            }
            saveDirectory = directory.getAbsolutePath();
        } else {
            // Without a saveDirectory, files go to the app-specific external folder named
            // setFolder, the same folder CamerView.onActivityDestroy later empties and deletes.
            saveDirectory = getExternalFilesDir(intent.getStringExtra("setFolder")).getPath();
        }
        jCameraView.setSaveVideoPath(saveDirectory);

        // Milliseconds; CamerView has already converted from seconds and added one second, so this
        // 10000 fallback applies only when the extra is absent.
        jCameraView.setMaxduration(intent.getIntExtra("setMaxduration", 10 * 1000));
        jCameraView.setTimeShowOrPrompt(intent.getBooleanExtra("isTimeShow", false), intent.getStringExtra("prompt"), intent.getStringExtra("timeColor"), intent.getStringExtra("promptColor"), intent.getFloatExtra("textSize", 16f));
        jCameraView.setSpeedColor(intent.getStringExtra("SpeedColor"));
        // The fallback here is 0, while CamerView defaults to 3; any value other than 1, 2 or 3
        // leaves the view's own feature setting untouched.
        int setFeatures = intent.getIntExtra("setFeatures", 0);

        // 100 applies only if the extra is missing; CamerView normally sends 50 by default.
        Imagequality = intent.getIntExtra("quality", 100);
        if (setFeatures == 1) {
            jCameraView.setFeatures(JCameraView.ONLY_CAPTURE);//只拍照
        } else if (setFeatures == 2) {
            jCameraView.setFeatures(JCameraView.ONLY_RECORDER);//只录像
        } else if (setFeatures == 3) {
            jCameraView.setFeatures(259);//拍照和录像
        }

        jCameraView.setTip(intent.getStringExtra("setTip"));
        // The fallback 1600000 differs from CamerView's default of 5242880, but it is used only
        // when the extra is absent.
        jCameraView.setMediaQuality(intent.getIntExtra("setMediaQuality", 1600000));
        jCameraView.setFrameRate(intent.getIntExtra("setFrameRate", 24));

        //JCameraView监听
        jCameraView.setJCameraLisenter(new JCameraListener() {
            // A photo is saved as a JPEG and returned with an empty url, which is how
            // CamerView.onActivityResult tells photos from videos.
            @Override
            public void captureSuccess(Bitmap bitmap) {
                String imagePath = saveImage(bitmap);
                ret("image", "", imagePath);
            }

            @Override
            public void recordSuccess(String url, Bitmap firstFrame) {
                String imagePath = saveImage(firstFrame);
                ret("video", url, imagePath);
            }

            @Override
            public void quit() {
                Log.i("JCameraView", "url = out");
            }
        });

        //左边按钮监听
        jCameraView.setLeftClickListener(new ClickListener() {
            @Override
            public void onClick() {
                // Finishes without setResult, so the caller sees a code other than 1002 and
                // reports "cancel".
                finish();
            }
        });

        //判断是否需要静音拍摄
        if (intent.getBooleanExtra("setMute", false)) {
            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Android 7.0 以上，用户手动管理调整静音权限
            if (Build.VERSION.SDK_INT >= 24 && !mNotificationManager.isNotificationPolicyAccessGranted()) {
                // 申请 Notification Policy Access 权限
                Intent intentAudio = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                // Only opens the settings screen; nothing is muted on this launch and mutedVolumes
                // stays null, so onDestroy restores nothing.
                startActivity(intentAudio);
            } else {
                // The four volumes are saved in the order alarm, DTMF, notification, ring, which
                // onDestroy reads back by index 0-3; the system and music streams are muted by
                // flag instead and unmuted there.
                mutedVolumes = new int[]{mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM), mAudioManager.getStreamVolume(AudioManager.STREAM_DTMF),
                        mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION), mAudioManager.getStreamVolume(AudioManager.STREAM_RING)};
                mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);//闹铃静音
                mAudioManager.setStreamVolume(AudioManager.STREAM_DTMF, 0, 0);
                mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);//系统通知提示
                mAudioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);//电话铃声静音
            }
        }
    }

    /**
     * Result code 1002 is what CamerView.onActivityResult treats as success; video is "" for
     * photos.
     */
    public void ret(String type, String video, String image) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("url", video);
        intent.putExtra("image", image);
        setResult(1002, intent);
        finish();
    }

    /**
     * Writes image_<current millis>.jpg into saveDirectory at Imagequality; write errors are only
     * printed, and the path is returned either way.
     */
    public String saveImage(Bitmap bitmap) {
        File file = new File(saveDirectory);
        if (!file.exists()) {
            file.mkdir();
        }
        file = new File(file, "image_" + System.currentTimeMillis() + ".jpg");

        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, Imagequality, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // jCameraView is assigned in initData during onCreate, so it is set by the time onResume
        // runs.
        jCameraView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != jCameraView) {
            jCameraView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Tears down the shared camera state when this screen is destroyed.
        CameraInterface.destroyCameraInterface();
        // mutedVolumes is non-null only if initData actually muted the streams, so volumes are
        // restored only then, with the index order used when they were saved.
        if (mutedVolumes != null) {
            AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mutedVolumes[0], 0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_DTMF, mutedVolumes[1], 0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, mutedVolumes[2], 0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mutedVolumes[3], 0);
        }
    }

    /**
     * 获取权限
     */
    private void getPermissions() {
        // Below API 23 no request is made and granted stays false.
        if (Build.VERSION.SDK_INT >= 23) {
            //检测是否有相机和录音的权限
            boolean hasRecordPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            boolean hasCameraPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

            if (hasRecordPermission && hasCameraPermission) {
                granted = true;
            } else {
                // The answer arrives in onRequestPermissionsResult under GET_PERMISSION_REQUEST;
                // initData still runs meanwhile and configures the view.
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                        GET_PERMISSION_REQUEST);
                granted = false;
            }
        }
    }

    //用户权限 申请 的回调方法
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Index 0 is RECORD_AUDIO and index 1 is CAMERA, following the array in getPermissions. A
        // denial of either closes the screen without setResult, so CamerView reports "cancel"; a
        // grant calls jCameraView.onResume again now that access exists.
        if (requestCode == GET_PERMISSION_REQUEST) {
            if (grantResults.length >= 1) {
                //audio permission.
                boolean audioPermission = true;
                //camera permission
                boolean cameraPermission = true;
                //audio permission
                int resultAudio = grantResults[0];
                //camera permission
                int grantResultCamera = grantResults[1];
                if (resultAudio != PackageManager.PERMISSION_GRANTED) {
                    audioPermission = false;
                }

                if (grantResultCamera != PackageManager.PERMISSION_GRANTED) {
                    cameraPermission = false;
                }
                if (!audioPermission || !cameraPermission) {
                    Toast.makeText(MainActivity.this, "需要开启权限-才可以正常使用", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    granted = true;
                    jCameraView.onResume();
                }
            }
        }
    }

}
