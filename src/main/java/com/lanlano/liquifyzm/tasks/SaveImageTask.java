/*
 * Writes a bitmap to the app's external images directory on a background thread and reports on the
 * UI thread through onPostExecute. doInBackground leaves the path or an error text in resultText,
 * which onPostExecute then reads, so the two steps share that field within one run.
 */
package com.lanlano.liquifyzm.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a bitmap as PNG to getExternalFilesDir("images")/fileName, replacing any file of that
 * name. The listener, if any, gets SUCCESSFUL and the file's absolute path, or another result and
 * an error message.
 */
public class SaveImageTask extends AsyncTask<Void, Void, Integer> {

    public static final int SUCCESSFUL = 1;
    /**
     * Returned on every failure path; only SUCCESSFUL is public, so callers compare the result
     * against that.
     */
    private static final int FAILED = 0;

    private final Context context;
    private final Bitmap bitmap;
    private final String fileName;
    private final OnCompletionListener listener;
    /**
     * Assigned before each return of doInBackground and read in onPostExecute.
     */
    private String resultText;

    public SaveImageTask(Context context, Bitmap bitmap, String fileName) {
        this(context, bitmap, fileName, null);
    }

    public SaveImageTask(Context context, Bitmap bitmap, String fileName, OnCompletionListener listener) {
        this.context = context.getApplicationContext();
        this.bitmap = bitmap;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        File directory = context.getExternalFilesDir("images");
        if (directory == null) {
            resultText = "External storage is not available";
            return FAILED;
        }
        // The return value is not checked; if the directory still does not exist, opening the
        // stream throws and the IOException branch reports it.
        directory.mkdirs();

        File file = new File(directory, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 100 has no effect for lossless PNG; false means the bitmap could not be
            // encoded.
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // Closed before the written check so the stream is also released on the encode-failure
            // path.
            fos.close();
            if (!written) {
                resultText = "Could not encode the image";
                return FAILED;
            }
        } catch (IOException e) {
            e.printStackTrace();
            resultText = "Could not save the image: " + e.getMessage();
            return FAILED;
        }

        resultText = file.getAbsolutePath();
        return SUCCESSFUL;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (listener != null) {
            listener.onTaskComplete(result, resultText);
        }
    }

    public interface OnCompletionListener {
        void onTaskComplete(int result, String filepath);
    }
}
