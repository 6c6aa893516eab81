/*
 * In AudioCacheMap, the setters create a track's record when needed, the getters for an unknown
 * track return a blank record's values, and status changes go to the single listener set last.
 */
package net.mivorio.dev622020.app687577;

/**
 * The offline cache's per-track records, keyed by the track's URI: state, progress, local path and
 * whether the download completed.
 */
public interface CacheLoader {

    interface StatusListener {
        /**
         * AudioCacheMap calls it with the track's URI as file, and only when the state really
         * changes.
         */
        void onStatusChanged(String file, CacheItem.CacheState status);
    }

    /** The folder that holds the downloaded tracks. */
    String getCachePath();

    CacheItem getItem(String uri);

    void setProgress(String uri, int progress);

    void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setStatus(String uri, CacheItem.CacheState status);

    void setCompleted(String uri, boolean completed);

    /** May be null. */
    void setStatusListener(StatusListener statusListener);

    boolean contains(String uri);

    /** True when the track's download completed. */
    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getPath(String uri);

    /** Where a download in progress is written before it is complete. */
    String getPartialPath(String uri);

    /** A new local path for the track, inside the cache folder. */
    String generatePath(String uri);
}
