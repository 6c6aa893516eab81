/*
 * Background service that turns one track into a system sound. onHandleIntent reads the item, its
 * folder and the sound type from the intent, then opens the track as an asset or through
 * HttpDownloader. copyToMediaStore writes the bytes to a public folder and a media store row, and
 * that row's Uri becomes the default for the type. Any IOException or RuntimeException ends as the
 * ERROR reply. Either reply is broadcast only after the work is done.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track (an asset, or a file at an address) to the public Ringtones, Notifications or
 * Alarms folder, adds it to the media store, makes it the default sound of that type and replies
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for the extra keys and the reply actions, e.g. success is broadcast with action PFX +
     * "RINGTONE_SET".
     */
    private static final String PFX = "net.mivorio.dev622020.app687577.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PFX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PFX + "AUDIO_FOLDER");
        // A missing type defaults to RingtoneManager.TYPE_RINGTONE.
        int type = intent.getIntExtra(PFX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless setActualDefaultRingtoneUri returns normally.
        String result = "ERROR";
        // try-with-resources closes the input stream on every path; a null item fails inside open
        // with a NullPointerException and so ends as ERROR.
        try (InputStream in = open(item, folder)) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(in, item, type));
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // An unknown type throws IllegalArgumentException, a RuntimeException, so it also
            // lands here and yields ERROR.
            e.printStackTrace();
        }
        Intent reply = new Intent(PFX + result);
        // The reply carries CATEGORY_DEFAULT, so a receiver's intent filter must list that
        // category to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(reply);
    }

    /** An asset is opened under the playlist's folder (as it is when there is none); else the address. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; an empty or null
            // folder opens "a.mp3".
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        return HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
    }

    private Uri copyToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        String directory;
        String flag;
        // Each type picks its public folder and the media store flag set on the row, e.g.
        // TYPE_ALARM gives the Alarms folder and IS_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // The file name is the last path segment, e.g. "song.mp3" for a uri ending in
        // "/a/song.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(flag, true);
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store takes no file path here: the row comes first, then its bytes.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = getContentResolver().insert(collection, values);
            if (uri == null) {
                throw new IOException("Unable to add " + name + " to the media store");
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                copy(in, out);
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            // FileOutputStream overwrites a file of the same name in that folder.
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            // A row left by an earlier copy to the same path would refuse the insert.
            getContentResolver().delete(collection, MediaStore.MediaColumns.DATA + "=?",
                    new String[] {file.getAbsolutePath()});
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(collection, values);
            if (uri == null) {
                throw new IOException("Unable to add " + file + " to the media store");
            }
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream may return null, which would otherwise fail at write.
        if (out == null) {
            throw new IOException("No output stream");
        }
        // Copies in 8 KB chunks until read returns -1; neither stream is closed here, because the
        // callers' try blocks do that.
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
