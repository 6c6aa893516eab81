/*
 * A plain mutable record that AudioCacheMap creates, updates and parcels; a new one starts with
 * state NONE, progress 0, an empty path and completed false.
 */
package net.mivorio.dev622020.app687577;

/**
 * One track in the offline cache.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public final String uri;
    public CacheState state = CacheState.NONE;
    public int progress;
    public String path = "";
    public boolean completed;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
