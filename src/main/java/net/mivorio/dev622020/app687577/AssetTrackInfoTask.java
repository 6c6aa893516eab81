/*
 * Runs TrackInfo.read off the main thread on the first descriptor passed to execute, always closes
 * that descriptor, and then hands the result to the listener on the main thread.
 */
package net.mivorio.dev622020.app687577;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * Reads the tags of an asset through its descriptor, which it closes, and hands them to the
 * listener (null when they cannot be read).
 */
public final class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
        implements Cancellable {
    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try {
            // The close sits in finally, so the descriptor is released even when the read throws.
            return TrackInfo.read(files[0], null);
        } finally {
            try {
                files[0].close();
            } catch (IOException e) {
                // the tags are read already
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
