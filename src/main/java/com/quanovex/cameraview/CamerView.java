/*
 * Exposes an open call to the script layer that checks camera and microphone access, turns the
 * caller's options into Intent extras with defaults, and launches MainActivity for a result under
 * request code 1002. The callback passed to open is stored and invoked later. On older systems it
 * may be invoked at once with a permission result; otherwise onActivityResult invokes it with the
 * captured photo or video's paths and size, plus duration and dimensions for video. open must run
 * first, since openCamera reads the stored options and the result path reads the stored callback
 * and saveToAlbum. When the host activity is destroyed, the folder last passed as setFolder is
 * emptied and removed from app-specific external storage.
 */
package com.quanovex.cameraview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.cameraview.util.FileUtil;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;

public class CamerView extends WXModule {
    /**
     * Options from the latest open call; openCamera reads them both directly and again after a
     * permission grant.
     */
    private JSONObject _options;
    /**
     * Callback from the latest open call; it stays null until open runs with an Activity context,
     * which onActivityResult checks before doing anything.
     */
    public JSCallback _jsCallback;
    /**
     * Set by openCamera and read in onActivityResult to decide whether a recorded video is also
     * copied to the system album.
     */
    private boolean saveToAlbum;
    /**
     * Holds the same default as setFolder in openCamera, so cleanup has a folder name even if the
     * camera was never opened.
     */
    private static String videoFilePath = "CameraVideo";

    @JSMethod(uiThread = true)
    public void open(JSONObject options, JSCallback jsCallback) {
        // When the instance's context is not an Activity, nothing happens and the callback is
        // never invoked, because both permission requests and startActivityForResult need an
        // Activity.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            _options = options;
            _jsCallback = jsCallback;
            // From API 26 up, runtime permissions are checked, and a request uses code 1002, which
            // onRequestPermissionsResult matches before opening the camera.
            if (Build.VERSION.SDK_INT >= 26) {
                String[] permissions = {
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA
                };
                if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), permissions, 1002);
                } else {
                    openCamera();
                }
            } else {
                // Below API 26 the helper class probes microphone and camera directly; if either
                // fails, the caller gets result "permission" and no activity starts.
                boolean recordPermission = CheckAudioPermission.isVoicePermission();
                boolean cameraPermission = CheckAudioPermission.isCameraCanUse();
                if (recordPermission && cameraPermission) {
                    openCamera();
                } else {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("result", "permission");
                        object.put("message", "请到设置-应用权限管理中开启应用:摄像头/录音权限，才可正常使用");
                    } catch (Exception e) {
                    }
                    jsCallback.invoke(object);
                }
            }
        }
    }

    private void openCamera() {
        JSONObject options = _options;
        // setMaxduration：视频最长时间，单位：秒
        Integer maxduration = options.getInteger("setMaxduration");
        String setTip = options.getString("setTip");
        Integer setFeatures = options.getInteger("setFeatures");
        Integer setMediaQuality = options.getInteger("setMediaQuality");
        int setFrameRate = options.getIntValue("setFrameRate");
        String setFolder = options.getString("setFolder");
        String SpeedColor = options.getString("SpeedColor");
        boolean setFlash = options.getBooleanValue("setFlash");
        String resolution = options.getString("resolution");
        String ratio = options.getString("ratio");
        String saveDirectory = options.getString("saveDirectory");
        saveToAlbum = options.getBooleanValue("saveToAlbum");
        boolean setMute = options.getBooleanValue("setMute");

        if (TextUtils.isEmpty(ratio)) {
            ratio = "";
        }
        if (TextUtils.isEmpty(resolution)) {
            resolution = "";
        }

        int quality = options.getIntValue("quality");
        // getIntValue yields 0 for a missing key, so an absent or explicit 0 becomes 50;
        // MainActivity uses it as the JPEG compression quality.
        if (quality == 0) {
            quality = 50;
        }

        String camera = options.getString("camera");

        // The duration arrives in seconds and leaves in milliseconds with one extra second: 10
        // becomes 10*1000+1000 = 11000, which equals the default used when the key is absent.
        if (maxduration == null) {
            maxduration = 11000;
        } else {
            maxduration = maxduration * 1000 + 1000;
        }
        if (TextUtils.isEmpty(setTip)) {
            setTip = "轻按拍照,长按录影";
        }
        if (setFeatures == null) {
            setFeatures = 3;
        }
        if (setMediaQuality == null) {
            // 1024*1024*5 = 5242880 is passed as setMediaQuality when none is given.
            setMediaQuality = 1024 * 1024 * 5;
        }
        if (TextUtils.isEmpty(setFolder)) {
            setFolder = "CameraVideo";
        }
        if (TextUtils.isEmpty(SpeedColor)) {
            SpeedColor = "#2088d2";
        }
        if (TextUtils.isEmpty(camera)) {
            camera = "back";
        }

        boolean isTimeShow = options.getBooleanValue("isTimeShow");
        String prompt = options.getString("prompt");
        if (TextUtils.isEmpty(prompt)) {
            prompt = "";
        }
        String timeColor = options.getString("timeColor");
        String promptColor = options.getString("promptColor");
        if (TextUtils.isEmpty(timeColor)) {
            timeColor = "#ffffff";
        }
        if (TextUtils.isEmpty(promptColor)) {
            promptColor = "#ffffff";
        }

        float textSize = options.getFloatValue("promptTextSize");
        // A missing key reads as 0, so any size below 1 falls back to 16.
        if (textSize < 1) {
            textSize = 16f;
        }

        // Static, so the last folder opened is shared by all instances; onActivityDestroy removes it.
        videoFilePath = setFolder;

        final Intent intent = new Intent();
        intent.putExtra("setMaxduration", maxduration);
        intent.putExtra("setTip", setTip);
        intent.putExtra("setFeatures", setFeatures);
        intent.putExtra("setMediaQuality", setMediaQuality);
        intent.putExtra("setFrameRate", setFrameRate);
        intent.putExtra("setFolder", setFolder);
        intent.putExtra("SpeedColor", SpeedColor);
        // Only the exact string "first" selects camera id 1; anything else, including the default
        // "back", gives 0.
        intent.putExtra("Camera", camera.equals("first") ? 1 : 0);
        intent.putExtra("isTimeShow", isTimeShow);
        intent.putExtra("timeColor", timeColor);
        intent.putExtra("prompt", prompt);
        intent.putExtra("promptColor", promptColor);
        intent.putExtra("quality", quality);
        intent.putExtra("textSize",textSize);
        intent.putExtra("setFlash", setFlash);
        intent.putExtra("resolution", resolution);
        intent.putExtra("ratio", ratio);
        intent.putExtra("saveDirectory", saveDirectory);
        intent.putExtra("setMute", setMute);
        // Targets MainActivity explicitly; its ret() sets result code 1002 with type, url and
        // image extras that onActivityResult unpacks.
        intent.setClass(mWXSDKInstance.getContext(), MainActivity.class);
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, 1002);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same code as the request in open, so this only resumes that flow; on a grant, openCamera
        // uses the options stored back then.
        if (requestCode == 1002) {
            if (grantResults.length >= 1) {
                //audio permission.
                boolean audioPermission = true;
                //camera permission
                boolean cameraPermission = true;
                //audio permission
                int resultAudio = grantResults[0];
                //camera permission
                int grantResultCamera = grantResults[1];
                // The indexes follow the permissions array in open: RECORD_AUDIO first, CAMERA
                // second.
                if (resultAudio != PackageManager.PERMISSION_GRANTED) {
                    audioPermission = false;
                }

                if (grantResultCamera != PackageManager.PERMISSION_GRANTED) {
                    cameraPermission = false;
                }
                // A denial only shows a toast; the script callback is not invoked on this path.
                if (!audioPermission || !cameraPermission) {
                    Toast.makeText(mWXSDKInstance.getContext(), "需要开启权限摄像头/录音权限-才可以正常使用", Toast.LENGTH_SHORT).show();
                } else {
                    openCamera();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests, or before open(), belong to someone else.
        if (requestCode != 1002 || _jsCallback == null) {
            return;
        }
        JSONObject json = new JSONObject();
        // MainActivity signals success with result code 1002; any other code, including the one
        // left when MainActivity finishes without setResult, is reported as "cancel".
        if (resultCode == 1002) {
            json.put("result", "success");
            json.put("message", data.getStringExtra("type").equals("video") ? "录影成功" : "拍照成功");
            // An empty url marks a photo capture, because MainActivity passes "" as the video for
            // captures; mp4 is then empty and size comes from the image file.
            if (data.getStringExtra("url").equals("")) {
                File f = new File(data.getStringExtra("image"));
                json.put("mp4", "");
                // Size in MB to two decimals, e.g. 1572864 bytes / 1048576 = 1.5.
                json.put("size", div(f.length(), 1048576, 2));
            } else {
                File f = new File(data.getStringExtra("url"));
                //取视频时长
                try {
                    // Duration metadata is in milliseconds and is truncated to whole seconds
                    // (10500 gives 10); any failure here just leaves duration out of the result.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(f.getAbsolutePath());//设置本地视频路径
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.release();
                    json.put("duration", (int) (Long.valueOf(duration) / 1000));
                } catch (Exception e) {
                }
                //判断是否需要保存到系统相册
                if (saveToAlbum) {
                    FileUtil.saveVideoToAlbum(mWXSDKInstance.getContext(), data.getStringExtra("url"));
                }
                // 获取视频的分辨率信息（宽高）
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                retriever.setDataSource(data.getStringExtra("url"));

                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                // release() declares IOException from API 29 on.
                try {
                    retriever.release();
                } catch (IOException e) {
                }

                // If either dimension is missing, width and height are left out of the result.
                if (width != null && height != null) {
                    int videoWidth = Integer.parseInt(width);
                    int videoHeight = Integer.parseInt(height);

                    // At 90 or 270 degrees the stored frame is sideways, so the values are swapped
                    // to report the displayed size: 1920x1080 with rotation 90 becomes 1080x1920.
                    if ("90".equals(rotation) || "270".equals(rotation)) {
                        int temp = videoWidth;
                        videoWidth = videoHeight;
                        videoHeight = temp;
                    }

                    json.put("width", videoWidth);
                    json.put("height", videoHeight);

                }
                json.put("mp4", "file://" + data.getStringExtra("url"));
                json.put("size", div(f.length(), 1048576, 2));
            }
            json.put("image", "file://" + data.getStringExtra("image"));
            json.put("type", data.getStringExtra("type"));
        } else {
            json.put("result", "cancel");
            json.put("message", "用户取消");
        }
        Log.e("JCameraView", json.toJSONString());
        _jsCallback.invoke(json);
    }

    /**
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指
     * 定精度，以后的数字四舍五入。
     *
     * @param v1    被除数
     * @param v2    除数
     * @param scale 表示表示需要精确到小数点以后几位。
     * @return 两个参数的商
     */
    public static double div(double v1, double v2, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        // Going through Double.toString makes BigDecimal use the double's decimal text rather than
        // its exact binary value; HALF_UP then rounds, so div(2, 3, 2) = 0.67 and div(1, 3, 2) =
        // 0.33. A zero divisor throws ArithmeticException.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    @Override
    public void onActivityDestroy() {
        // Runs off the calling thread. The folder holds only files, which go before it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the static folder name from the last openCamera, so only the default
                // location under the app's external files directory is cleared; media saved under
                // a caller-given saveDirectory is not touched.
                File file = mWXSDKInstance.getContext().getExternalFilesDir(videoFilePath);
                if (file.exists()) {
                    for (File f : file.listFiles()) {
                        f.delete();
                    }
                    // File.delete on a directory succeeds only once it is empty, which is why the
                    // children are removed first.
                    file.delete();
                }
            }
        }).start();
    }
}
