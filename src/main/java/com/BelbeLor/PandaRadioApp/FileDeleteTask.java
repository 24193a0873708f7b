/*
 * Takes file paths through execute, deletes each one in the background and hands one combined
 * result to an optional callback on the main thread.
 */
package com.BelbeLor.PandaRadioApp;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports on the main thread whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // The non-short-circuit &= tries every path even after a failure; a file that does not
        // exist counts as not deleted, and an empty path list gives true.
        for (String path : paths) deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) callback.onComplete(deleted);
    }
}
