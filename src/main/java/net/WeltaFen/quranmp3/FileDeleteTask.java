/*
 * Deletes the file at the first path given to execute() on a background thread, then passes the
 * result to the listener on the main thread.
 */
package net.WeltaFen.quranmp3;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports whether it is gone. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Listener {
        void onComplete(boolean success);
    }

    private final Listener listener;

    FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // delete() returns false for a file that was already absent, so the exists() check counts
        // that case as success too.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null)
            listener.onComplete(success);
    }
}
