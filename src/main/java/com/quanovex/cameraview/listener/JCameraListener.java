/*
 * Receives JCameraView's outcomes: a photo bitmap, a recorded file with its first frame, or a call
 * to quit when the camera fails to open.
 */
package com.quanovex.cameraview.listener;

import android.graphics.Bitmap;

public interface JCameraListener {
    void captureSuccess(Bitmap bitmap);

    void recordSuccess(String url, Bitmap firstFrame);

    void quit();
}
