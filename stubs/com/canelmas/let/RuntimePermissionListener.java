package com.canelmas.let;

import java.util.List;

/**
 * Stands in for com.canelmas.let.RuntimePermissionListener of the runtime-permission library,
 * which no registry serves. The Activity or Fragment that calls an @AskPermission method
 * implements it, and passes Android's onRequestPermissionsResult on to Let.handle.
 */
public interface RuntimePermissionListener {
    /**
     * Android says the user should be told why before asking again; request.retry() asks.
     */
    void onShowPermissionRationale(List<String> permissions, RuntimePermissionRequest request);

    /**
     * The user refused; the annotated method did not run.
     */
    void onPermissionDenied(List<DeniedPermission> deniedPermissions);
}
