/*
 * Runs on the IntentService worker thread: it takes the file name and the map from the intent,
 * rewrites the file, and broadcasts SAVED only after every line is written. A missing extra or an
 * I/O failure gives ERROR.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Saves an AudioCacheMap to a private file and replies SAVED or ERROR. The file holds one line per
 * track: URI, state, progress, completed and path, separated by tabs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("net.mivorio.dev622020.app687577.extra.AUDIO_CACHE");
        String result = "ERROR";
        if (fileName != null && cache != null) {
            // MODE_PRIVATE without append, so each save replaces the earlier contents rather than
            // adding to them.
            try (Writer out = new OutputStreamWriter(openFileOutput(fileName, MODE_PRIVATE), "UTF-8")) {
                for (CacheItem item : cache.items.values()) {
                    out.write(item.uri + "\t" + item.state.name() + "\t" + item.progress + "\t"
                            + item.completed + "\t" + item.path + "\n");
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action ends in the result, so receivers filter on two actions; the file name is
        // echoed back even when it was null.
        Intent reply = new Intent("net.mivorio.dev622020.app687577.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("net.mivorio.dev622020.app687577.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
