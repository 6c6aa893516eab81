/*
 * Playlist is a list of AudioItems with a cursor (currentIndex, -1 for none) that previous and
 * advance move according to the shuffle and repeat modes. PlaylistExpander collects items from
 * parallel resource arrays, fetching and parsing .pls or .m3u links into live streams, and build
 * copies them into a new Playlist. PlaylistLoader writes a playlist as {timestamp, playlist:{...,
 * tracks}} JSON with save; load reads it back and must run before getPlaylist. Both helpers share
 * LoaderState, and in both, CANCELLED is sticky: moveTo never leaves it.
 */
package net.mivorio.dev622020.app687577;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * A screen's tracks with the current position and the shuffle and repeat modes. Screens build it with
 * PlaylistExpander from their R.array.RadioNNNNNN_track_* arrays; the playlist managers expand the links to
 * .pls/.m3u playlists in it and keep it in a JSON file of the app's private files with PlaylistLoader.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the player moves on: a skip by the user, or the end of the track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { AUTOMATIC }

    /** "RadioNNNNNN/radio_playlist_..."; the part before the last '/' is the asset folder. */
    public final String id;
    public String title;
    /** Asset folder: assets are opened as folder + "/" + item.uri. */
    public final String folder;
    public String ownerClassName;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex maps any out-of-range index to -1, and
     * getCurrentItem then returns null.
     */
    private int currentIndex = -1;
    /**
     * Used only by advance in shuffle mode.
     */
    private final Random random = new Random();

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // The list is kept as given, not copied; build and getPlaylist each pass a freshly made
        // list.
        this.items = items;
        // For an id "a/b/c" the folder is "a/b"; a null id or one without a slash gives an empty
        // folder.
        int slash = (id != null) ? id.lastIndexOf('/') : -1;
        folder = (slash >= 0) ? id.substring(0, slash) : "";
    }

    /** Kept for the screens, which call it before comparing with the service's playlist; there is nothing to check. */
    public static void prepare() {
    }

    /** Whether the arrays hold a link to a playlist, which the playlist manager has to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only the length of the shorter array is walked, and a PLAYLIST entry with an empty file
        // does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.PLAYLIST.name().equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Same playlist (same id), whether or not it is the same object. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test stops -1 from matching when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so with duplicate items the earliest index is returned.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // An exact, case-sensitive string match; items with a null uri are skipped.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** Moves back one track; from the first, to the last when repeating all. */
    public void previous() {
        // At index 0 without ALL_TRACKS, or with no current track (-1), the index is left
        // unchanged.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Moves on to the next track (a random other one when shuffling); a completed track is played again when
     * repeating one track. Past the last track it wraps when repeating all; otherwise it stays and returns false.
     */
    public boolean advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // Repeat-one applies only to a completed track: the index stays and true restarts it,
        // while a manual skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // The pick is made among size - 1 values, and those at or past the current index are
            // shifted up one, so the current track is never chosen again. Size 4 with current 2:
            // nextInt(3) gives 0, 1 or 2, which become 0, 1 or 3. With no current track (-1), next
            // is used as is.
            int next = random.nextInt(size - 1);
            currentIndex = (next >= currentIndex && currentIndex >= 0) ? next + 1 : next;
            return true;
        }
        // Sequential mode: from -1 this moves to 0, the first track.
        if (currentIndex + 1 < size) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            // At the last track without ALL_TRACKS, the index stays on the last track.
            return false;
        }
        return true;
    }

    /** Builds a playlist: screens from their arrays, the managers by expanding the links to playlists. */
    public static class PlaylistExpander {
        public String path;
        public String title;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so that a cancel from another thread is seen by the loops in expand and
         * readLinks.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * The context is not kept; path and title are set afterwards through the public fields.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            path = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
                    res.getStringArray(types));
        }

        /**
         * Adds a track for each entry; a link to a playlist is read over HTTP and replaced by the streams it lists.
         * A link that cannot be read fails the whole expansion (build() then gives null).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel issued before expansion makes this a no-op, and build then returns null.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // All four arrays are indexed by the files position, so each must be at least as
                // long as files. An unknown type name makes valueOf throw
                // IllegalArgumentException, which is not caught here.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // Types are matched by enum constant name, exactly as written in the resource
                    // array.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        readLinks(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
                // Calling expand again adds to the same items list, so several array sets build
                // one playlist.
                moveTo(PlaylistLoader.LoaderState.DONE);
            } catch (IOException e) {
                // Items added before the failure stay in the list, but the FAILED state makes
                // build return null.
                e.printStackTrace();
                moveTo(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** The playlist, or null if expanding failed or was cancelled. */
        public Playlist build() {
            // Only FAILED and CANCELLED give null; a never-expanded builder yields an empty
            // playlist. The item list is copied, so later expand calls do not change a built
            // playlist.
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(path, title, new ArrayList<AudioItem>(items));
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private void moveTo(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }

        /** Reads a .pls ("[playlist]", FileN=, TitleN=) or else an .m3u (one address a line, #EXTINF titles). */
        private void readLinks(String link, String title, String description) throws IOException {
            URL base = new URL(link);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // Both connecting and each read give up after 15 seconds with an IOException, which
            // fails the whole expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String> lines = new ArrayList<String>();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are trimmed and blank ones dropped. A cancel stops reading early, but the
                // lines read so far are still parsed; build then returns null anyway.
                for (String line = in.readLine(); line != null && !isCancelled(); line = in.readLine()) {
                    if (line.trim().length() > 0) {
                        lines.add(line.trim());
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Only a first line of "[playlist]" (any case) selects .pls parsing; every other body
            // is read as .m3u.
            if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
                for (String line : lines) {
                    String lower = line.toLowerCase(Locale.US);
                    // The pattern is matched on the lower-cased line, but the number is cut from
                    // the original line. "File2=x" gives field 0 and number 2; "Title12=Foo" gives
                    // field 1 and number 12.
                    if (lower.matches("(file|title)\\d+=.*")) {
                        int field = lower.startsWith("file") ? 0 : 1;
                        Integer number = Integer.valueOf(line.substring(field == 0 ? 4 : 5, line.indexOf('=')));
                        if (!entries.containsKey(number)) {
                            // The TreeMap orders entries by number, so File10 follows File2
                            // whatever their line order. A repeated number overwrites the earlier
                            // value.
                            entries.put(number, new String[2]);
                        }
                        entries.get(number)[field] = line.substring(line.indexOf('=') + 1).trim();
                    }
                }
                for (String[] entry : entries.values()) {
                    // A TitleN with no matching FileN is dropped.
                    if (entry[0] != null) {
                        items.add(stream(new URL(base, entry[0]).toString(), entry[1], title, description));
                    }
                }
            } else {
                String listedTitle = null;
                for (String line : lines) {
                    if (line.toLowerCase(Locale.US).startsWith("#extinf:")) {
                        // "#EXTINF:123,Name" yields "Name"; the title applies only to the next
                        // address line and is then cleared.
                        listedTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.startsWith("#")) {
                        // Other lines starting with '#' are skipped as comments.
                        items.add(stream(new URL(base, line).toString(), listedTitle, title, description));
                        listedTitle = null;
                    }
                }
            }
        }

        private static AudioItem stream(String uri, String listedTitle, String title, String description) {
            // A missing or empty listed title falls back to the link's own title from the arrays;
            // the description always comes from the link.
            boolean listed = listedTitle != null && listedTitle.length() > 0;
            return new AudioItem(listed ? listedTitle : title, description, uri, AudioItem.TrackType.LIVE_STREAM);
        }
    }

    /** Reads and writes a playlist as JSON in the app's private files, with the time it was written. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * There is no cancel method, so CANCELLED comes only from a write to this public field.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written (ms since the epoch); set by load. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Opens the file and reads its time; FileNotFoundException when there is none. Unreadable JSON fails. */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader reads nothing, so json stays null and getPlaylist throws.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is buffered in memory before parsing.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the same encoding save writes.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                moveTo(LoaderState.FAILED);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist of the file that load opened. */
        public Playlist getPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist file loaded");
            }
            try {
                JSONObject list = json.getJSONObject("playlist");
                JSONArray tracks = list.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // optString with a null default gives null for absent keys, which matches save
                    // leaving null fields out. "type" is required, and an unknown name throws
                    // IllegalArgumentException, wrapped below.
                    items.add(new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.optString("uri", null), AudioItem.TrackType.valueOf(track.getString("type"))));
                }
                // shuffleMode, repeatMode and playbackState are not in the file, so they keep
                // their defaults.
                playlist = new Playlist(list.optString("id", null), list.optString("title", null), items);
                playlist.ownerClassName = list.optString("ownerClassName", null);
                playlist.creator = list.optString("creator", null);
                playlist.info = list.optString("info", null);
                playlist.annotation = list.optString("annotation", null);
                playlist.image = list.optString("image", null);
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            // save ignores cancellation and needs the playlist passed to the constructor; with the
            // no-argument constructor, playlist is null and the loop fails.
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                // The private items list is reachable because this class is nested in Playlist.
                for (AudioItem item : playlist.items) {
                    // org.json's put with a null value stores no key, so null fields are simply
                    // absent from the file.
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.source.name()));
                }
                JSONObject list = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("ownerClassName", playlist.ownerClassName).put("creator", playlist.creator)
                        .put("info", playlist.info).put("annotation", playlist.annotation)
                        .put("image", playlist.image).put("tracks", tracks);
                // The same timestamp is kept in this field and written into the file, so it
                // matches what a later load reads.
                timestamp = System.currentTimeMillis();
                out.write(new JSONObject().put("timestamp", timestamp).put("playlist", list).toString()
                        .getBytes(StandardCharsets.UTF_8));
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }
    }
}
