/*
 * Below Android M, or when no camera reports a flash, cameraId stays null and setFlashlight
 * returns at once, so isFlashOn stays false. Otherwise the constructor picks the first camera with
 * a flash and registers a torch callback on the main looper. Through that callback, flashOn also
 * follows torch changes made outside this class.
 */
package com.lornerex.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lornerex.util.Utils;

/**
 * Switches the torch of the first camera with a flash unit (Android M on). The state follows the
 * system's torch callback, and what was last set.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FlashlightController {
    private CameraManager cameraManager;
    private String cameraId;
    private boolean flashOn;

    public FlashlightController(Context context) {
        // Returns before touching CameraManager, leaving cameraManager and cameraId null.
        if (!Utils.isAndroid23()) {
            return;
        }
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // The characteristic can be null, which Boolean.TRUE.equals treats as no flash.
                if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    cameraId = id;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            // After an access failure cameraId may stay null, and the callback is still
            // registered.
            e.printStackTrace();
        }
        cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String id, boolean enabled) {
                // The callback fires for every camera; only the chosen one updates the state, and
                // when cameraId is null no id matches.
                if (id.equals(cameraId)) {
                    flashOn = enabled;
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public void setFlashlight(boolean on) {
        if (cameraId == null) {
            return;
        }
        try {
            cameraManager.setTorchMode(cameraId, on);
            // Set only after setTorchMode returns without an exception; on failure the old value
            // stays.
            flashOn = on;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /** Turns the torch off if it is on. */
    public void release() {
        if (flashOn) {
            setFlashlight(false);
        }
    }
}
