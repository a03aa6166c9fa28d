/*
 * Hands one file download to the system DownloadManager and picks the target folder by Android
 * version. From Android 10 on the file goes to the app-specific external files folder under
 * databases. Before that it goes to a GreekCallerID folder at the external storage root. The
 * method only queues the request and returns, while the transfer runs in the background with a
 * notification shown during and after it. Any earlier copy is deleted before queuing, and every
 * failure path, including thrown exceptions, ends in the same storage-failure toast.
 */
package com.prirolor.greekcallerid.general;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.prirolor.greekcallerid.R;

import java.io.File;

public class AddonDownloader {

    private final Context context;

    public AddonDownloader(Context context) {
        this.context = context;
    }

    /**
     * url must parse to a downloadable URI; the title is shown in the download notification, and
     * fileName is the bare name inside the target folder.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void downloadFile(String url, String tittle, String fileName) {

        String addonDir = "";

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                addonDir = "/databases/";

                // Removes an earlier copy at the same path, for example <external
                // files>/databases/addon.db, before the new request is queued.
                new File(context.getExternalFilesDir(null) + addonDir + fileName).delete();

                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                Uri Download_Uri = Uri.parse(url);

                DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                request.setDescription(context.getString(R.string.app_name) + " Addon")
                        .setTitle(tittle)
                        .setDestinationInExternalFilesDir(context, "/databases", fileName);

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                if (downloadManager != null) {
                    downloadManager.enqueue(request);
                } else {
                    Toast.makeText(context, context.getString(R.string.sd_state_failed), Toast.LENGTH_LONG).show();
                }
            } else {

                // Before Android 10 the public storage root must be writable; otherwise nothing is
                // queued and the failure toast shows.
                if (Environment.getExternalStorageDirectory().canWrite()) {

                    addonDir = "/GreekCallerID";
                    File direct = new File("/GreekCallerID");
                    // new File("/GreekCallerID") prints as "/GreekCallerID", so appending it to a
                    // root such as /storage/emulated/0 gives /storage/emulated/0/GreekCallerID.
                    direct = new File(Environment.getExternalStorageDirectory().getPath() + direct);

                    if (!direct.exists()) {
                        direct.mkdirs();
                    }

                    new File(Environment.getExternalStorageDirectory().getPath() + addonDir + "/" + fileName).delete();

                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                    Uri Download_Uri = Uri.parse(url);

                    DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                    request.setDescription(context.getString(R.string.app_name) + " Addon")
                            .setTitle(tittle)
                            .setDestinationInExternalPublicDir(addonDir, fileName);

                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    if (downloadManager != null) {
                        downloadManager.enqueue(request);
                    } else {
                        Toast.makeText(context, context.getString(R.string.sd_state_failed), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.sd_state_failed), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.sd_state_failed), Toast.LENGTH_LONG).show();
        }
    }
}
