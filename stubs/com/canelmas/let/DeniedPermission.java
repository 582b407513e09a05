package com.canelmas.let;

/**
 * Stands in for com.canelmas.let.DeniedPermission of the runtime-permission library, which no
 * registry serves: one permission the user refused, as handed to
 * RuntimePermissionListener.onPermissionDenied.
 */
public class DeniedPermission {
    private final String permission;

    DeniedPermission(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }
}
