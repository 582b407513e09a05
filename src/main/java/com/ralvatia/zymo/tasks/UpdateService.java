/*
 * Downloads an app package from the URL in the update_url extra into the cache directory and shows
 * progress in a notification. onHandleIntent posts an ongoing progress notification and streams
 * the file while updating the percentage. It then replaces that notification, under the same tag
 * and id, with one that opens the package installer through a FileProvider URI. A failure cancels
 * the progress notification and posts one whose tap restarts the service with the same URL.
 * Intents are handled one at a time on the service's worker thread.
 */
package com.ralvatia.zymo.tasks;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.ralvatia.zymo.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateService extends IntentService {
    /**
     * Intent extra key that holds the download URL; notifyFailure copies it into the retry intent.
     */
    public static final String UPDATE_URL = "update_url";

    public UpdateService() {
        super("updateservice");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder = createNotificationBuilder(manager, 0);
        // Tag "update" and id 0 are reused by every notification here, so each new one replaces
        // the previous one.
        manager.notify("update", 0, builder.build());

        final File updateDir = new File(getCacheDir(), "update");
        updateDir.mkdirs();
        final File downloadFile = new File(updateDir, "ralvatia_zymo_update.apk");
        // Removes a file left over from an earlier download.
        downloadFile.delete();
        final String url = intent.getStringExtra(UPDATE_URL);

        try {
            final URL download = new URL(url);
            final URLConnection conn = download.openConnection();
            conn.connect();
            // Content length may be -1 when the server sends none; the bar is then shown as
            // indeterminate.
            final int total = conn.getContentLength();
            InputStream input = null;
            OutputStream output = null;
            try {
                input = new BufferedInputStream(conn.getInputStream(), 8192);
                output = new FileOutputStream(downloadFile.getAbsolutePath());
                final byte data[] = new byte[100 * 1024];
                int read;

                long downloaded = 0;
                int progress = 0;
                while ((read = input.read(data)) != -1) {
                    downloaded += read;
                    // Percentage from the bytes so far: 256000 of 1024000 bytes gives 25. Because
                    // downloaded is a long, the product does not overflow int on large files.
                    progress = total > 0 ? (int) (downloaded * 100 / total) : 0;
                    builder.setProgress(100, progress, total <= 0);
                    Log.v("Ralvatia", "Download update progress: " + progress);
                    // Notification errors are logged and ignored so the download continues.
                    try {
                        manager.notify("update", 0, builder.build());
                    } catch (Exception e) {
                        Log.e("ERR", e.getStackTrace().toString());
                    }
                    output.write(data, 0, read);
                }
                output.flush();
            } finally {
                // The nested finally closes the input even if closing the output throws.
                try {
                    if (output != null) {
                        output.close();
                    }
                } finally {
                    if (input != null) {
                        input.close();
                    }
                }
            }

            notifySuccess(manager, downloadFile);
            stopSelf();
        } catch (Exception e) {
            Log.w("Ralvatia", "Could not download update", e);
            Log.e("ERR", e.getStackTrace().toString());
            manager.cancel("update", 0);
            notifyFailure(manager, intent);
            stopSelf();
        }
    }

    /**
     * Posts a dismissable notification whose tap opens the installer for the downloaded file.
     */
    private void notifySuccess(final NotificationManager manager, final File updateFile) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.application_name));
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
        builder.setSmallIcon(R.drawable.ic_action_download);
        builder.setContentText(getString(R.string.update_operator));
        builder.setOngoing(false);
        builder.setAutoCancel(true);

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // The file is shared through a content URI from the FileProvider with this authority,
        // which must match the provider's declared authority.
        final Uri uri = FileProvider.getUriForFile(this, "com.ralvatia.zymo.fileprovider", updateFile);
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, installIntent, Intent.FLAG_ACTIVITY_NEW_TASK));

        // Each activity that can handle the install intent gets read and write access to the URI,
        // so the installer can open the cache file.
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(installIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        try {
            // Waits 200 ms before replacing the progress notification.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.e("ERR", e.getStackTrace().toString());
        }
        manager.notify("update", 0, builder.build());
    }

    /**
     * Posts a dismissable failure notification under the same tag and id.
     */
    private void notifyFailure(final NotificationManager manager, final Intent origin) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.application_name));
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
        builder.setSmallIcon(R.drawable.ic_action_download);
        builder.setContentText(getString(R.string.update_failed));
        builder.setOngoing(false);
        builder.setAutoCancel(true);

        final Intent sendUrl = new Intent(this, UpdateService.class);
        sendUrl.putExtra(UPDATE_URL, origin.getStringExtra(UPDATE_URL));
        // tapping the notification restarts this service to retry the download
        builder.setContentIntent(PendingIntent.getService(this, 0, sendUrl, Intent.FLAG_ACTIVITY_NEW_TASK));

        manager.notify("update", 0, builder.build());
    }

    /**
     * Builds the ongoing download notification, with progress out of 100 and a determinate bar.
     */
    private NotificationCompat.Builder createNotificationBuilder(NotificationManager manager, final int progress) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.application_name));
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setContentText(getString(R.string.downloading_update));
        builder.setOngoing(true);
        builder.setProgress(100, progress, false);
        return builder;
    }
}
