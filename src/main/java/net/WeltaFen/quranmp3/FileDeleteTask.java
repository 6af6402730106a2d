package net.WeltaFen.quranmp3;

import android.os.AsyncTask;

/** SKELETON: deletes a file off the main thread. */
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
        return false;
    }
}
