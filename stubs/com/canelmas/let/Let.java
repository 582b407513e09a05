package com.canelmas.let;

import android.content.pm.PackageManager;

import org.aspectj.lang.ProceedingJoinPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for com.canelmas.let.Let of the runtime-permission library, which no registry
 * serves. Holds the @AskPermission calls that LetAspect put on hold while Android asks the user,
 * by request code, and finishes them when the answer arrives.
 */
public final class Let {
    /**
     * Android hands only the lower 16 bits of a request code back to a support Fragment.
     */
    private static final int FIRST_REQUEST_CODE = 0x4c00;
    private static int sNextRequestCode = FIRST_REQUEST_CODE;
    private static final Map<Integer, Pending> sPending = new HashMap<>();

    private static class Pending {
        final ProceedingJoinPoint joinPoint;
        final String[] permissions;

        Pending(ProceedingJoinPoint joinPoint, String[] permissions) {
            this.joinPoint = joinPoint;
            this.permissions = permissions;
        }
    }

    private Let() {
    }

    static RuntimePermissionRequest remember(Object source, ProceedingJoinPoint joinPoint, String[] permissions) {
        int requestCode = sNextRequestCode;
        sNextRequestCode = requestCode == 0xffff ? FIRST_REQUEST_CODE : requestCode + 1;
        sPending.put(requestCode, new Pending(joinPoint, permissions));
        return new RuntimePermissionRequest(source, permissions, requestCode);
    }

    /**
     * To be called from onRequestPermissionsResult. When every permission was granted the call
     * that waited for them runs; otherwise the source's onPermissionDenied hears which were
     * refused (all of them when the dialog was interrupted and the arrays are empty). Request
     * codes that are not Let's are left alone.
     */
    public static void handle(Object source, int requestCode, String[] permissions, int[] grantResults) {
        Pending pending = sPending.remove(requestCode);
        if (pending == null) {
            return;
        }
        List<DeniedPermission> denied = new ArrayList<>();
        if (grantResults.length == 0) {
            for (String permission : pending.permissions) {
                denied.add(new DeniedPermission(permission));
            }
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(new DeniedPermission(permissions[i]));
            }
        }
        if (!denied.isEmpty()) {
            if (source instanceof RuntimePermissionListener) {
                ((RuntimePermissionListener) source).onPermissionDenied(denied);
            }
            return;
        }
        try {
            pending.joinPoint.proceed();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
