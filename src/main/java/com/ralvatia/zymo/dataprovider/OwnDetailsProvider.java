package com.ralvatia.zymo.dataprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.ExtendedUser;
import com.ralvatia.zymo.calendar.server.Actions;
import com.ralvatia.zymo.calendar.server.ActionsFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Provides caching of own details from the server. Provides details like the users mobile number and picture
 */
public class OwnDetailsProvider {

    private static final String NAME = "name";
    private static final String MOBILE = "mobile";
    private static final String EMAIL = "email";
    private static final String UID = "uid";
    private static final String TITLE = "title";
    private static final String CAN_FORWARD_ABSENCE = "can_forward_absence";

    private static final String SHARED_PREFERENCES = "own_details";

    public static String getMobile(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(MOBILE, "");
    }

    public static String getName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(NAME, "");
    }

    public static String getEmail(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(EMAIL, "");
    }

    public static String getUid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(UID, "");
    }

    public static String getTitle(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getString(TITLE, "");
    }

    public static boolean canForwardAbsence(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sp.getBoolean(CAN_FORWARD_ABSENCE, false);
    }

    /**
     * BitmapFactory.decodeFile returns null when the cached file is absent or unreadable, so
     * callers must handle a null picture.
     */
    public static Bitmap getOwnPicture(Context context) {
        String path = context.getExternalCacheDir().getAbsolutePath();
        return BitmapFactory.decodeFile(path + "/ownImage.jpg");
    }

    public interface Callback {
        /**
         * Called when details have been updated and/or cached
         */
        void ownDetailsUpdated();
    }

    /**
     * Updates internal cache with own details. When done it calls the callback. The callback will always be called,
     * whether or not the details were updated successfully.
     *
     * @param context Application context
     * @param callback will be called when done
     */
    public static void update(Context context, Callback callback) {
        Auth auth = Auth.getInstance(context);
        Actions actions = ActionsFactory.createInstance(auth);
        String ownId = auth.getUid();
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        File directory = context.getExternalCacheDir();
        File file = new File(directory, "ownImage.jpg");
        // An existing cached image counts as "details already cached". The callback then fires at
        // once, and the refresh below runs silently without firing it again.
        boolean exists = file.exists();
        if (exists) {
            callback.ownDetailsUpdated();
        }
        // Across all paths the callback fires exactly once: here when cached, otherwise from the
        // success or error handler below.
        actions.getUserDetailsAndPictureAsync(new Actions.GetUserDetailsAndPictureCallback() {
            @Override
            public void getUserDetailsCallback(ExtendedUser user, Bitmap image) {
                SharedPreferences.Editor edit = sp.edit();
                edit.putString(MOBILE, user.getMobileNumber());
                edit.putString(NAME, user.getName());
                edit.putString(EMAIL, user.getEmail());
                edit.putString(UID, ownId);
                edit.putString(TITLE, user.getTitle());
                edit.putBoolean(CAN_FORWARD_ABSENCE, user.isCanAbsenceForward());
                // commit() writes synchronously, so the getters already see the new values by the
                // time the callback runs.
                edit.commit();
                if (!exists) {
                    saveImage(context, image);
                    callback.ownDetailsUpdated();
                }
            }

            private void saveImage(Context context, Bitmap image) {
                // Only when the picture was asked for. The old file is deleted before the null
                // check, so a user without a picture leaves no stale image behind.
                file.delete();
                if (image == null) {
                    return;
                }
                Bitmap large = OwnDetailsProvider.scaleImageToLargeAndRecycle(context, image);

                try (FileOutputStream out = new FileOutputStream(file)) {
                    large.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    android.util.Log.w("Ralvatia", "Could not cache file at " + file.getAbsolutePath(), e);
                    Log.e("ERR", e.getStackTrace().toString());
                }
            }

            @Override
            public void getUserDetailsCallback(GKError error) {
                android.util.Log.w("Ralvatia", "Could not fetch own user details: " + error.toString());
                if (!exists) {
                    callback.ownDetailsUpdated();
                }
            }
        }, ownId, !exists, !exists, !exists);
    }

    /**
     * Clears image from cache.
     */
    public static void clearImage(Context context) {
        File directory = context.getExternalCacheDir();
        File file = new File(directory, "ownImage.jpg");
        file.delete();
    }

    /**
     * Scale specified Bitmap, origin is recycled
     *
     * @param context Application context, used for 'resources'
     * @param src     Image which should be scaled, will be recycled iff scaled
     * @return The large-sized presentation of the image.
     */
    public static Bitmap scaleImageToLargeAndRecycle(Context context, Bitmap src) {
        // Only images whose longer side is below the size are scaled up, to fit a size-by-size box
        // with the aspect ratio kept. Larger images are returned untouched and not recycled.
        int size = (int) context.getResources().getDimension(R.dimen.largeOwnPictureSize);
        if (Math.max(src.getWidth(), src.getHeight()) < size) {
            int width = size;
            int height = size;
            // For example, with size 200 a 100x50 source gives factor 2 and becomes 200x100, and a
            // 50x100 source gives factor 0.5 and becomes 100x200.
            float factor = (float) src.getWidth() / src.getHeight();
            if (factor > 1) {
                height = (int) (height / factor);
            } else {
                width = (int) (width * factor);
            }
            Bitmap dst = Bitmap.createScaledBitmap(src, width, height, true);
            // createScaledBitmap can return the source instance itself; recycling it then would
            // invalidate the returned bitmap.
            if (dst != src) {
                // Finally, release the old bitmap since it isn't used any more
                src.recycle();
            }
            src = dst;
        }
        return src;
    }
}
