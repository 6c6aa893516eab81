/*
 * Holds one CacheItem per URI in insertion order and implements CacheLoader over it. Writes create
 * a record on first use, while reads fall back to a blank item, so only setters grow the map. Only
 * real status changes reach the optional listener. The map parcels itself so it can travel in
 * intents to AudioCacheSaver and back from AudioCacheLoader; the listener is not parcelled.
 */
package net.mivorio.dev622020.app687577;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The cache records in memory. It travels between the cache service and its saver and loader as
 * the extra net.mivorio.dev622020.app687577.extra.AUDIO_CACHE.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * Shared by every setter and by CREATOR: it returns the existing record, or inserts a new one
     * with state NONE, progress 0, an empty path and completed false.
     */
    private CacheItem put(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.mivorio.dev622020.app687577/cache").getPath();
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The fallback is a fresh item on each call and is not stored, so reading an unknown URI
        // leaves contains false and yields state NONE, path "" and completed false.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public void setProgress(String uri, int progress) {
        put(uri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setPath(String uri, String path) {
        put(uri).path = path;
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = put(uri);
        // Setting the same state again is silent, so the listener sees each transition once.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setCompleted(String uri, boolean completed) {
        put(uri).completed = completed;
    }

    @Override
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).completed;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getPartialPath(String uri) {
        String path = getPath(uri);
        // For example, path "/cache/a.mp3" gives "/cache/a.mp3.part", while an unknown URI's empty
        // path gives "" rather than ".part".
        return path.length() > 0 ? path + ".part" : "";
    }

    /** The guessed file name, prefixed with the URI's hash so that two tracks never share a file. */
    @Override
    public String generatePath(String uri) {
        // The hash is printed as eight zero-padded lowercase hex digits, so a hash of 0x1a2b with
        // the guessed name song.mp3 gives "00001a2b_song.mp3"; Locale.US keeps the digits ASCII.
        String name = String.format(Locale.US, "%08x_%s", uri.hashCode(), URLUtil.guessFileName(uri, null, null));
        return new File(getCachePath(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so that CREATOR knows how many records follow, and the field order
        // here must match the reads in createFromParcel.
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            dest.writeString(item.uri);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            dest.writeString(item.path);
            dest.writeInt(item.completed ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.put(in.readString());
                // valueOf throws on a state name it does not know, which fails the whole unparcel.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                item.path = in.readString();
                item.completed = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
