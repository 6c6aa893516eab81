/*
 * Reads title, artist, album and year from an audio source. read() points a MediaMetadataRetriever
 * at an asset region or a URL, copies each tag through tag(), and always releases the retriever.
 */
package net.mivorio.dev622020.app687577;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * The tags of an audio file shown by the track-info dialog. A missing tag is "".
 */
public final class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags of an asset, or of a URL when file is null. Returns null when the source
     * cannot be read.
     */
    static TrackInfo read(AssetFileDescriptor file, String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (file != null) {
                // An AssetFileDescriptor can describe a slice of a larger file, so the start
                // offset and length are passed along with the descriptor.
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } else {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            TrackInfo info = new TrackInfo();
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release sits in finally so both success and failure free the retriever; errors
                // from it are ignored so they cannot replace the result.
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
