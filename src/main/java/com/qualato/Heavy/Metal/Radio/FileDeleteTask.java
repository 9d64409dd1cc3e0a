/*
 * Runs File.delete on each given path in the background and ANDs the results with &=, which does
 * not short-circuit, so every path is still tried after a failure; one missing or undeletable file
 * makes the result false, and onPostExecute hands it to the callback on the main thread.
 */
package com.qualato.Heavy.Metal.Radio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files given to execute off the main thread and tells the callback whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
