/*
 * Runs on the IntentService worker thread, one request at a time. It parses the tab-separated
 * lines that AudioCacheSaver wrote, fills a fresh AudioCacheMap through its setters, and
 * broadcasts the map with the file name so that the receiver can tell which file was loaded.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a file written by AudioCacheSaver and replies LOADED with the map, or ERROR. A file that does
 * not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        Intent reply = new Intent("net.mivorio.dev622020.app687577.AudioCacheLoader.broadcast.LOADED");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(openFileInput(fileName), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                // The -1 limit keeps trailing empty fields, so a line that ends in an empty path
                // still splits into five fields and reads back with path "".
                String[] fields = line.split("\t", -1);
                // An unknown state name, or a line with fewer than five fields, throws a
                // RuntimeException that switches the reply to ERROR; the map still carries the
                // lines read before it.
                cache.setStatus(fields[0], CacheItem.CacheState.valueOf(fields[1]));
                cache.setProgress(fields[0], Integer.parseInt(fields[2]));
                // Boolean.parseBoolean never throws: anything but "true", in any case, reads as
                // false.
                cache.setCompleted(fields[0], Boolean.parseBoolean(fields[3]));
                cache.setPath(fields[0], fields[4]);
            }
        } catch (FileNotFoundException e) {
            // Nothing saved under this name yet.
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply.setAction("net.mivorio.dev622020.app687577.AudioCacheLoader.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("net.mivorio.dev622020.app687577.extra.FILENAME", fileName);
        reply.putExtra("net.mivorio.dev622020.app687577.extra.AUDIO_CACHE", cache);
        sendBroadcast(reply);
    }
}
