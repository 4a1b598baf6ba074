/*
 * Two static probes: isVoicePermission records mono 16-bit audio at 44100 Hz, and isCameraCanUse
 * opens the default camera. Each returns false on any exception and releases what it opened in
 * finally.
 */
package com.quanovex.cameraview;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Below API 23 a refused permission is only seen when the device is used: each probe opens it,
 * tells whether that worked, and releases it.
 */
public class CheckAudioPermission {

    public static boolean isVoicePermission() {
        // The buffer is the platform's minimum for this format, and the read asks for exactly that
        // many bytes.
        int size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            record.startRecording();
            // True only if recording started and a read returned data. A source that reads 0
            // bytes, as in CamerViewTest's fake, gives false.
            return record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING && record.read(new byte[size], 0, size) > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (record != null) {
                record.release();
            }
        }
    }

    public static boolean isCameraCanUse() {
        Camera camera = null;
        try {
            // Camera.open() with no id opens the first back-facing camera, and returns null when
            // there is none.
            camera = Camera.open();
            return camera != null;
        } catch (Exception e) {
            return false;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }
}
