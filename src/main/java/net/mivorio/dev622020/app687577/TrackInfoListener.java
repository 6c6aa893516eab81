package net.mivorio.dev622020.app687577;

/**
 * Receives the tags read by AssetTrackInfoTask or RemoteTrackInfoTask; null when they could not
 * be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
