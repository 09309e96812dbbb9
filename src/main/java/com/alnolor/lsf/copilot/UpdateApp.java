/*
 * The download runs on the AsyncTask's background thread, and the finished file is kept in apk.
 * onPostExecute, back on the UI thread, turns that file into a content URI through FileProvider
 * and starts the package installer from current_activity. Any download failure is only logged and
 * leaves apk null, so no installer opens, but the menu's progress dialog is still closed.
 */
package com.alnolor.lsf.copilot;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK from the update server to external storage, then opens the installer for
 * it from the current screen and, when that is the menu, closes its progress dialog.
 */
public class UpdateApp extends AsyncTask {
    File apk;

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ServerUtils.url("https://updates.example/app_update/copilot.apk")).openConnection();
            // This is the app's own external directory. A null result, when storage is
            // unavailable, ends in the catch and leaves apk null.
            File dir = App.current_activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            File file = new File(dir, "copilot.apk");
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            // Set only after the copy has finished and both streams are closed, so an interrupted
            // download is never offered for install.
            apk = file;
        } catch (Exception e) {
            Log.e("Co pilot ", "update download failed " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (apk != null) {
            // The authority must match a FileProvider declared under this name. The
            // read-permission grant lets the installer open the content URI.
            Uri uri = FileProvider.getUriForFile(App.current_activity, BuildConfig.APPLICATION_ID + ".provider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            App.current_activity.startActivity(install);
        }
        // Closes the menu's progress dialog whether or not the download succeeded.
        if (App.current_activity instanceof MenuActivity) ((MenuActivity) App.current_activity).doneProgress();
    }
}
