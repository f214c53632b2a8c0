/*
 * Downloads one image URL in the background to a new, randomly named .jpg in the given folder,
 * shows progress in a notification and, on success, makes that notification open the image.
 * onPreExecute creates the notification manager and builder that onProgressUpdate and
 * onPostExecute reuse, so the task has to be started with execute. doInBackground follows
 * redirects one hop at a time and returns the saved file or null, and onPostExecute picks the
 * success or failure text from that.
 */
package com.brireto.library;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.brireto.R;
import com.brireto.server.API;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

public class ReceiptImageDownloader extends AsyncTask<String, Integer, File> {

    private File mSaveFolder;
    private Context context;
    /**
     * Set in onPreExecute and used by both later callbacks; the one builder is updated in place
     * for every notification.
     */
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;

    public ReceiptImageDownloader(Context context, File saveFolderName) {
        this.mSaveFolder = saveFolderName;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Get the Notification system service
        mNotifyManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context,"com.brireto.notification.channel.upload");

        // Configure the notification.
        mBuilder.setContentTitle("Receipt Download")
                .setContentText("Download in progress")
                .setSmallIcon(R.drawable.notification_icon);
    }

    @Override
    protected File doInBackground(String... sUrl) {
        // Only the first argument is used; any further URLs are ignored.
        Log.i("FileDownloader", "Downloading " + sUrl[0]);
        HttpURLConnection c = null;
        File f = null;
        FileOutputStream fileOutput = null;
        try {
            //Create a new URL object
            URL url = new URL(sUrl[0]);


            // mkdirs returns false both on failure and when the folder already exists, so exists
            // tells the two apart; only a folder that is still missing aborts the download.
            if (!mSaveFolder.mkdirs() && !mSaveFolder.exists()) {
                Log.e("Error", "Could not create folder " + mSaveFolder.getAbsolutePath());
                return null;
            }

            String filePath = url.getPath();
            //Create the file name
            f = new File(mSaveFolder, UUID.randomUUID().toString() + ".jpg");

            //Create a new file output stream
            fileOutput = new FileOutputStream(f.getAbsolutePath());

            HashMap<String, String> headers = API.getAuthHeaders(context);

            URL originalUrl = url;
            c = (HttpURLConnection) url.openConnection();
            if (!url.toString().contains("amazonaws.com")) {
                //Add headers to the client
                Set<Map.Entry<String,String>> keys = headers.entrySet();
                for(Map.Entry<String, String> key: keys){
                    c.setRequestProperty(key.getKey(), key.getValue());
                }

                // With automatic redirects off, the loop below sees each 3xx response and decides
                // per hop whether the headers go along.
                c.setInstanceFollowRedirects(false);
            }

            // Follow redirects manually, sending auth headers only to the original non-S3 host
            while (c.getResponseCode() >= 300 && c.getResponseCode() < 400) {
                // A 3xx reply without a Location header makes new URL throw, which ends in the
                // catch block and a null result.
                url =  new URL(c.getHeaderField("Location"));
                c = (HttpURLConnection) url.openConnection();
                // Headers go to a hop only when it is not an amazonaws.com URL and matches the
                // first URL in scheme, host and port; a redirect to an S3 link, for example, gets
                // none.
                if (!url.toString().contains("amazonaws.com")
                        && url.getHost().equalsIgnoreCase(originalUrl.getHost())
                        && url.getProtocol().equalsIgnoreCase(originalUrl.getProtocol())
                        && url.getPort() == originalUrl.getPort()) {
                    //Add headers to the client
                    Set<Map.Entry<String,String>> keys = headers.entrySet();
                    for(Map.Entry<String, String> key: keys){
                        c.setRequestProperty(key.getKey(), key.getValue());
                    }
                }

                // A new connection starts with automatic redirects on, so they are turned off
                // again for every hop.
                c.setInstanceFollowRedirects(false);
            }

            // Integer division accepts any 2xx status: 206 / 100 is 2.
            if (c.getResponseCode()/100 == 2) {
                InputStream inputStream = c.getInputStream();
                //Total size of file
                int totalSize = c.getContentLength();

                //create a buffer...
                byte[] buffer = new byte[1024];
                int bufferLength;

                //Total amount of file downloaded so far
                long total = 0;
                while ((bufferLength = inputStream.read(buffer)) != -1) {
                    //Add the read buffer to the total
                    total += bufferLength;

                    // getContentLength is -1 when the server sends no length, and then no progress
                    // is published.
                    if (totalSize > 0) {
                        // total is a long, so total * 100 cannot overflow on large files; 512 of
                        // 2048 bytes gives 25.
                        publishProgress((int) (total * 100 / totalSize));
                    }
                    fileOutput.write(buffer, 0, bufferLength);
                }
                inputStream.close();
                fileOutput.flush();
                fileOutput.close();

                return f;
            } else {
                Log.e("FileDownloader", "Failed with response code " + String.valueOf(c.getResponseCode()));
                Log.e("FileDownloader", c.getResponseMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            discard(fileOutput, f);
            return null;
        }
        // Reached only after a non-2xx final response; the empty output file is closed and
        // deleted.
        discard(fileOutput, f);

        try {
            //Read any errors;
            Scanner s = new Scanner(c.getErrorStream()).useDelimiter("\\A");
            Log.e("FileDownloader", s.hasNext() ? s.next() : "");
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Closes first and ignores close errors so the delete still runs; either argument may be null.
     */
    private static void discard(FileOutputStream out, File f) {
        try {
            if (out != null) out.close();
        } catch (Exception ignored) {}
        if (f != null) f.delete();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        mBuilder.setProgress(100, progress[0], false);
        //Display the current progress
        mNotifyManager.notify(0, mBuilder.build());
    }

    @Override
    protected void onPostExecute(File f) {
        if (f == null) {
            mBuilder.setContentText("Receipt download failed.");
            // Removes the progress bar
            mBuilder.setProgress(0,0,false);
            mNotifyManager.notify(0, mBuilder.build());
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // A content URI with a read grant, as a file URI may not leave the app from Android 7.
            intent.setDataAndType(FileProvider.getUriForFile(context, "com.brireto.fileprovider", f), "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read grant flag lets the opened viewer read the content URI; FLAG_IMMUTABLE
            // supplies the mutability flag newer Android versions require.
            mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

            mBuilder.setContentText("Receipt download complete.");
            // Removes the progress bar
            mBuilder.setProgress(0,0,false);
            mNotifyManager.notify(0, mBuilder.build());
        }
    }
}
