/*
 * The worker ANDs the result of each delete, and onPostExecute hands that single flag to an
 * optional callback.
 */
package com.lorrerel.rashed_almajid2;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a worker thread, then tells the callback on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // &= does not short-circuit, so every path is still tried after a failure. With no paths
        // the result is true.
        boolean success = true;
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback still runs the deletes, but nothing is reported.
        if (callback != null)
            callback.onDeleted(success);
    }
}
