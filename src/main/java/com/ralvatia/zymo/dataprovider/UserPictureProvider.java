package com.ralvatia.zymo.dataprovider;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.Log;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.UserData;
import com.ralvatia.zymo.calendar.persistance.UserDbAdapter;
import com.ralvatia.zymo.calendar.server.Actions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UserPictureProvider {
    /**
     * Subdirectory name for cached pictures, placed under the external cache dir and the cacheDir
     * string resource.
     */
    public static final String PROFILE_PICTURE_CACHE = ".profilePicture";
    MessageDigest md;
    Context mContext;
    Actions mActions;
    File mCacheDir;
    /**
     * Key is the hex digest, which is the file name with its extension removed; updateCache
     * rebuilds it, cacheImage adds to it and clearCache empties it.
     */
    Hashtable<String, File> mUidFileMap;
    final TextPaint mTextPaint;
    final Bitmap mDefault;

    /**
     * moreToCome is true when a batch holds cache hits and a server fetch is still pending.
     */
    public interface GetPictureResultHandler {
        void GetPictureResult(List<UserData<Bitmap>> pictures, boolean moreToCome);
    }

    public UserPictureProvider(Context context, Actions actions) {
        mContext = context;
        mActions = actions;
        createUidFileMap();

        mTextPaint = new TextPaint();
        mTextPaint.setSubpixelText(true);
        mTextPaint.setTextSize(context.getResources().getDimension(R.dimen.standin_picture_intial_size));
        mTextPaint.setColor(0xffffffff);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        /* Default profile icon that is used when no image can be found */
        mDefault = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.profile_icon);
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Log.e("Ralvatia", "Could not use SHA-256! :(", e);
            Log.e("ERR", e.getStackTrace().toString());
        }
    }

    /**
     * Builds the cache directory path and fills the map from whatever files already sit in it.
     */
    void createUidFileMap() {
        mUidFileMap = new Hashtable<>();

        File cachedir = mContext.getExternalCacheDir();
        mCacheDir = new File(cachedir, mContext.getString(R.string.cacheDir) + "/" + PROFILE_PICTURE_CACHE);
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
        updateCache();
    }

    /**
     * Rebuilds the map from disk by cutting each name at its last dot, so "ab12.jpg" becomes key
     * "ab12".
     */
    public void updateCache() {
        mUidFileMap.clear();

        File[] files = mCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file != null) {
                    String uid = file.getName();

                    /* Get rid of the immediate extension */
                    uid = uid.substring(0, uid.lastIndexOf('.'));

                    mUidFileMap.put(uid, file);
                }
            }
        }
    }

    /**
     * Deletes every file directly inside the cache directory, then empties the map to match.
     */
    public void clearCache() {
        File[] files = mCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        mUidFileMap.clear();
    }

    public Bitmap getNoFetch(String uid) {
        String hashedUid = sanify(uid);
        if (mUidFileMap.containsKey(hashedUid)) {
            return BitmapFactory.decodeFile(mUidFileMap.get(hashedUid).getAbsolutePath());
        } else {
            return getStandinBitmap(uid);
        }
    }

    public Bitmap getNoFetch(String uid, Cursor cursor) {
        uid = sanify(uid);
        if (mUidFileMap.containsKey(uid)) {
            return BitmapFactory.decodeFile(mUidFileMap.get(uid).getAbsolutePath());
        } else {
            return getStandinBitmap(cursor);
        }
    }

    /**
     * The cursor is closed in finally, so it is released even if drawing throws.
     */
    public Bitmap getStandinBitmap(String uid) {
        UserDbAdapter adapter = UserDbAdapter.getInstance(mContext);
        Cursor cursor = adapter.fetchUserForInitials(uid);
        try {
            return getStandinBitmap(cursor);
        } finally {
            cursor.close();
        }

    }

    /**
     * Reads the row at the cursor's current position and returns the default icon when the cursor
     * is empty. Initials are chosen in order: stored initials of 1 to 4 chars, then an alias of 1
     * to 4 chars, then the email prefix, then letters from the name, then an empty string.
     */
    public Bitmap getStandinBitmap(Cursor cursor) {
        if (cursor.getCount() == 0) {
            return mDefault;
        }
        String initials = cursor.getString(cursor.getColumnIndex("initials"));
        String alias = cursor.getString(cursor.getColumnIndex("alias"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String email = cursor.getString(cursor.getColumnIndex("email"));
        if (initials == null || initials.length() == 0 || initials.length() > 4) {
            //The stored initials are unusable, try the alias
            if (alias == null || alias.length() == 0 || alias.length() > 4) {
                //Check if the email is available
                initials = initialsFromEmail(email);
                // initialsFromEmail can return "" for an address starting with '@', so empty
                // results fall through to the name.
                if (initials == null || initials.length() == 0 || initials.length() > 4) {
                    //Get some from the name
                    initials = initialsFromName(name);
                }

                if (initials == null) {
                    //Still no luck
                    initials = "";
                }
            } else {
                initials = alias;
            }
        }

        // Square bitmap whose side comes from the profileImageWidth dimension.
        int size = (int) (mContext.getResources().getDimension(R.dimen.profileImageWidth));
        Bitmap newBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(newBitmap);
        bitmapCanvas.drawColor(Color.argb(255, 2, 99, 141));
        /* Text is drawn from its baseline, so shift it down to roughly
         * center it vertically
         */
        float halfway = size / 2f;
        // With size 100 and text size 40, the baseline is at 50 + 16 = 66.
        bitmapCanvas.drawText(initials, halfway, halfway + (mTextPaint.getTextSize() * 0.4f), mTextPaint);
        return newBitmap;
    }

    private String initialsFromEmail(String email) {
        String result = null;
        if (email != null) {
            int indexOf = email.indexOf('@');
            if (indexOf == -1) {
                result = null;
            } else if (indexOf > 4) {
                result = null;
            } else {
                result = email.substring(0, indexOf).toLowerCase();
            }
        }
        return result;
    }

    /**
     * Takes the first letter of each space-separated word, so repeated spaces add nothing. "Anna
     * Maria de Vries" gives "AMdV", which is cut to "AMV" and uppercased. An empty name gives "".
     */
    private String initialsFromName(String name) {
        if (name == null) {
            return null;
        }
        String returnMe = "";
        String[] nameSplit = name.split(" ");
        for (String str : nameSplit) {
            if (str.length() > 0) {
                returnMe += str.substring(0, 1);
            }
        }
        //See if we need to cut it down to 3
        int length = returnMe.length();
        if (returnMe.length() > 3) {
            //Pick the first two and the last character
            returnMe = returnMe.substring(0, 2) + returnMe.charAt(length - 1);
        }

        return returnMe.toUpperCase();
    }

    public Bitmap getDefaultImage() {
        return mDefault;
    }

    /**
     * Scales so the longer side reaches profileImageWidth while keeping the aspect ratio. With 100
     * required, 50x25 becomes 100x50. The input is recycled when scaled, so callers must use only
     * the returned bitmap.
     */
    private Bitmap scaleBitmap(Bitmap bmp) {
        int requiredDimension = (int) (mContext.getResources().getDimension(R.dimen.profileImageWidth));
        //Only bitmaps smaller than the required dimension on both axes are scaled up
        if (bmp.getWidth() >= requiredDimension || bmp.getHeight() >= requiredDimension) {
            return bmp;
        } else if (bmp.getWidth() > bmp.getHeight()) {
            //Width is longer axis
            int widthAxis = requiredDimension;
            int heightAxis = (int) (bmp.getHeight() * ((float) requiredDimension / bmp.getWidth()));

            Bitmap newBmp = Bitmap.createScaledBitmap(bmp, widthAxis, heightAxis, true);
            bmp.recycle();
            bmp = newBmp;
        } else {
            //Height is longer axis
            int widthAxis = (int) (bmp.getWidth() * ((float) requiredDimension / bmp.getHeight()));
            int heightAxis = requiredDimension;

            Bitmap newBmp = Bitmap.createScaledBitmap(bmp, widthAxis, heightAxis, true);
            bmp.recycle();
            bmp = newBmp;
        }

        return bmp;
    }

    /**
     * Blocks while Actions fetches the misses by their plain uids at profileImageWidth. Fetched
     * images are cached before being returned. If the server call returns null, only the cache
     * hits are returned.
     */
    public List<UserData<Bitmap>> getPicturesSynchronous(List<String> uids) {
        List<String> actionUidList = new ArrayList<>();
        List<UserData<Bitmap>> from_cache = new ArrayList<>();

        for (String uid : uids) {
            // Looks up the sanify hash of the uid. Fetched images come first in the
            // result, then cached ones.
            String hashedUid = sanify(uid);
            if (mUidFileMap.containsKey(hashedUid)) {
                //Load it:
                File theFile = mUidFileMap.get(hashedUid);
                Bitmap userpicture = BitmapFactory.decodeFile(theFile.getAbsolutePath());

                UserData<Bitmap> calData = new UserData<>(userpicture, uid);
                //And put it in the list with its respective uid
                from_cache.add(calData);
            } else {
                //Add it to the list of things to retrieve later
                actionUidList.add(uid);
            }
        }

        List<UserData<Bitmap>> retList = mActions.getUserImagesSync(actionUidList,
                (int) (mContext.getResources().getDimension(R.dimen.profileImageWidth)));
        if (retList == null) {
            return from_cache;
        }

        cacheImages(retList);
        retList.addAll(from_cache);
        return retList;
    }

    /**
     * Cache hits go to the callback at once, and misses are fetched asynchronously. forceFetch
     * skips the cache, so every uid counts as a miss.
     */
    public void getPictures(List<String> uids, GetPictureResultHandler callback, boolean forceFetch, boolean showErrors) {

        List<String> actionUidList = new ArrayList<>();
        List<UserData<Bitmap>> from_cache = new ArrayList<>();

        for (String uid : uids) {

            String hashedUid = sanify(uid);
            if (mUidFileMap.containsKey(hashedUid) && !forceFetch) {

                //Load it:
                File theFile = mUidFileMap.get(hashedUid);
                Bitmap userpicture = BitmapFactory.decodeFile(theFile.getAbsolutePath());

                UserData<Bitmap> calData = new UserData<>(userpicture, uid);
                //And put it in the list with its respective uid
                from_cache.add(calData);
            } else {
                //Add it to the list of things to retrieve later
                actionUidList.add(hashedUid);
            }
        }

        //Set this flag so the callback knows there is new data still coming
        boolean fromCache = actionUidList.isEmpty();

        // fromCache is true only when every uid was found, so moreToCome is passed as its
        // negation.
        if (!from_cache.isEmpty()) {
            //If we arrive here we have some data from the cache,
            //let's do something with it
            callback.GetPictureResult(from_cache, !fromCache);
        }

        // The async request is sent with the full uids list, and results come back through
        // ActionCallback, which caches them before notifying.
        if (!fromCache) {
            //Fetch the images from the server, scaled to this size
            mActions.getUserImagesAsync(uids,
                    (int) (mContext.getResources().getDimension(R.dimen.profileImageWidth)),
                    new ActionCallback(callback), showErrors);
        }
    }

    /**
     * Hex of SHA-256 over the uid's default-charset bytes; reset clears any leftover state on the
     * shared digest before it is reused.
     */
    String sanify(String uid) {
        md.reset();
        return Auth.asHex(md.digest(uid.getBytes()));
    }

    /**
     * Replaces each entry's bitmap with its scaled version, so callers receive the same image that
     * was written to disk.
     */
    private void cacheImages(List<UserData<Bitmap>> retList) {
        //Store the images in the cache
        for (UserData<Bitmap> data : retList) {
            //Get the Bitmap object
            Bitmap bmp = data.getData();
            //Scale it
            bmp = scaleBitmap(bmp);
            //Update the data in the user data object as we don't want
            //to have the original stuff around
            data.setData(bmp);
            //Store the bitmap in the cache
            cacheImage(data.getUid(), bmp);
        }
    }

    private void cacheImage(String uid, Bitmap bitmap) {
        uid = sanify(uid);
        // Naming the file digest + ".jpg" lets updateCache recover the key by stripping the
        // extension.
        File newFile = new File(mCacheDir, uid + ".jpg");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(newFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            } finally {
                fos.close();
            }
            // The map is updated only after the write and close both succeed; on IOException the
            // entry stays absent.
            mUidFileMap.put(uid, newFile);
        } catch (IOException e) {
            Log.w("Ralvatia", "Could not cache file at " + newFile.getAbsolutePath(), e);
            Log.e("ERR", e.getStackTrace().toString());
        }
    }

    /**
     * On error it delivers an empty final batch. On success it caches, delivers once, then clears
     * mCallback, so any later results are cached without notifying.
     */
    private class ActionCallback implements Actions.GetUserImagesCallback {
        GetPictureResultHandler mCallback;

        public ActionCallback(GetPictureResultHandler callback) {
            this.mCallback = callback;
        }

        @Override
        public void getUserImagesError(GKError error) {
            Log.w("Ralvatia", "Could not load user images: " + error.toString());
            if (mCallback != null) {
                mCallback.GetPictureResult(new ArrayList<UserData<Bitmap>>(), false);
            }
        }

        @Override
        public void setUserImages(List<UserData<Bitmap>> retList) {
            cacheImages(retList);
            if (mCallback != null) {
                mCallback.GetPictureResult(retList, false);
                mCallback = null;
            }
        }
    }
}
