/*
 * Checks on a background thread whether the server's version string differs from the installed
 * versionName. On the UI thread it then either offers to start UpdateApp or asks for storage
 * permission first. needsUpdate() does the network work, and onPostExecute() reads the updating
 * flag it leaves behind. Both steps use App.current_activity, which must be set before the task
 * runs.
 */
package com.alnolor.lsf.copilot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckUpdateApp extends AsyncTask {

    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground completes.
     */
    boolean updating = false;

    public CheckUpdateApp() {

    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Any network or parsing failure makes needsUpdate return false, so no dialog appears.
        if (needsUpdate()) updating = true;
        return null;
    }

    protected void onPostExecute(Object o){

        super.onPostExecute(o);
        Log.e("Co pilot ", "onPostExecute");

        // The storage permission is checked before offering the download; without it, the user is
        // only asked to grant it, and no update starts from this dialog.
        if(updating){
            if (canReadWriteExternal()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(App.current_activity);
                builder.setTitle("Update Available")
                        .setMessage("There is an update available for Co-Pilot (Minor bug fix : odd crashes with storm forecast), do you want to install it?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The cast fails if the current activity is not a MenuActivity;
                                // the failure is ignored and the update still starts.
                                try{
                                    ((MenuActivity)App.current_activity).setProgressDialog();
                                }catch(Exception e){}
                                new UpdateApp().execute();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(App.current_activity);
                builder.setTitle("Storage Permission")
                        .setMessage("Co-Pilot needs access to the external storage to download the new update.")
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermission();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Any difference counts as an update, not only a newer version. A server version that is older
     * or formatted differently also triggers the dialog.
     */
    boolean needsUpdate() {
        String version="";
        String myVersion="";
        boolean response = false;
        try{
            URL url = new URL(ServerUtils.url("https://updates.example/app_update/getVersion.txt"));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            InputStream inputStream = urlConnection.getInputStream();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(inputStream))) {
                // Only the first line is read. If the response is empty, version is null, the
                // equals call below throws, and the catch returns false.
                version = r.readLine();
            } finally {
                // Runs even if reading fails, so the connection is always released.
                urlConnection.disconnect();
            }
            myVersion = App.current_activity.getPackageManager().getPackageInfo(App.current_activity.getPackageName(),0).versionName;
            Log.e(" versions ", "Server "+ version + " current "+ myVersion);
            if(!version.equals(myVersion)){
                updating = true;
                response = true;
            }
        }catch(Exception e){
        }

        return response;
    }

    boolean canReadWriteExternal() {
        return (ContextCompat.checkSelfPermission(App.current_activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    void requestPermission(){
        // The user's answer is delivered to the activity's permission callback with request code
        // 786.
        App.current_activity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},786);
    }
}
