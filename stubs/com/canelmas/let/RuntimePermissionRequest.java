package com.canelmas.let;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

/**
 * Stands in for com.canelmas.let.RuntimePermissionRequest of the runtime-permission library,
 * which no registry serves: a pending request for the permissions of one @AskPermission call,
 * shown to the user with retry().
 */
public class RuntimePermissionRequest {
    private final Object source;
    private final String[] permissions;
    private final int requestCode;

    RuntimePermissionRequest(Object source, String[] permissions, int requestCode) {
        this.source = source;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    /**
     * Shows Android's permission dialog; the answer comes back through the source's
     * onRequestPermissionsResult, which hands it to Let.handle.
     */
    public void retry() {
        if (source instanceof Fragment) {
            ((Fragment) source).requestPermissions(permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions((Activity) source, permissions, requestCode);
        }
    }
}
