package net.mivorio.dev622020.app687577;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder for the playback service (issue 5): only the state enum that Playlist records.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
