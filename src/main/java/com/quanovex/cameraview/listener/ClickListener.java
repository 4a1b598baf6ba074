/*
 * A callback with no arguments that JCameraView runs when its left button is clicked.
 */
package com.quanovex.cameraview.listener;

public interface ClickListener {
    void onClick();
}
