/*
 * Background lookup of the tags at one URL, with the outcome delivered to a TrackInfoListener.
 */
package net.mivorio.dev622020.app687577;

import android.os.AsyncTask;

/**
 * Reads the tags of an audio file at a URL and hands them to the listener (null when they cannot
 * be read).
 */
public final class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo>
        implements Cancellable {
    private final TrackInfoListener listener;

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only urls[0] is read; executing with no URL throws ArrayIndexOutOfBoundsException here.
        return TrackInfo.read(null, urls[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // AsyncTask runs this on the UI thread, so listeners may touch dialogs and views.
        listener.onTrackInfo(info);
    }
}
