/*
 * Runs File.delete for one path on the AsyncTask worker thread, then passes the boolean result to
 * the listener in onPostExecute on the main thread. The listener is fixed at construction and
 * called exactly once per execution.
 */
package net.mivorio.dev622020.app687577;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onResult(boolean deleted);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is read, so execute must get at least one argument; any further
        // paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
