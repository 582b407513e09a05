package com.canelmas.let;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for com.canelmas.let.LetAspect, the around advice of the runtime-permission library,
 * which no registry serves. Nothing is woven: the app's @AskPermission methods that need it call
 * annotatedMethods by hand, with a ProceedingJoinPoint linked to a closure holding the method's
 * body (org.aspectj's runtime).
 */
public class LetAspect {
    private static final LetAspect INSTANCE = new LetAspect();

    public static LetAspect aspectOf() {
        return INSTANCE;
    }

    /**
     * Runs the body at once when every permission named by the method's @AskPermission is
     * granted. Otherwise it remembers the call for Let.handle and asks for the missing ones:
     * through the source's onShowPermissionRationale first when Android says a reason should be
     * shown, else straight away. source is the Activity or support Fragment the method belongs to.
     */
    public Object annotatedMethods(ProceedingJoinPoint joinPoint, Object source) throws Throwable {
        AskPermission annotation = ((MethodSignature) joinPoint.getSignature()).getMethod()
                .getAnnotation(AskPermission.class);
        Context context = source instanceof Fragment ? ((Fragment) source).getActivity() : (Context) source;
        List<String> missing = new ArrayList<>();
        for (String permission : annotation.value()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return joinPoint.proceed();
        }

        String[] permissions = missing.toArray(new String[0]);
        RuntimePermissionRequest request = Let.remember(source, joinPoint, permissions);
        List<String> rationale = new ArrayList<>();
        for (String permission : permissions) {
            boolean show = source instanceof Fragment
                    ? ((Fragment) source).shouldShowRequestPermissionRationale(permission)
                    : ActivityCompat.shouldShowRequestPermissionRationale((Activity) source, permission);
            if (show) {
                rationale.add(permission);
            }
        }
        if (!rationale.isEmpty() && source instanceof RuntimePermissionListener) {
            ((RuntimePermissionListener) source).onShowPermissionRationale(rationale, request);
        } else {
            request.retry();
        }
        return null;
    }
}
