/*
 * Callback for a permission request; it supplies explanation text and is told whether each
 * permission was granted or denied.
 */
package com.hg.framework;

public interface IPermissionCallback {
    String getExplanation();
    void OnPermissionGranted(String permission);
    void OnPermissionDenied(String permission);
}
