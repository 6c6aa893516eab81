/*
 * Runs an Android service that holds one in-memory audio cache map and answers the CacheLoader
 * calls by delegating to it. It also drives three helper services by intent: FileDownloader,
 * AudioCacheSaver and AudioCacheLoader. Their results come back as broadcasts to three inner
 * receivers, which update item states and re-announce them under AudioCache actions. download()
 * marks an item QUEUED and starts FileDownloader, and the downloader receiver then moves the item
 * through DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. Switching cache files happens in a fixed
 * order: queueFile saves the open file, the saver receiver then loads pendingFile, and the loader
 * receiver swaps in the parcelled map. onCreate registers the receivers, and onDestroy unregisters
 * them before asking for a final save.
 */
package net.mivorio.dev622020.app687577;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheLoader method forwards to whichever map is current, so bound callers always see the
 * most recently loaded cache file. Once onDestroy has set cache to null, getters return empty
 * defaults ("", CacheItem.empty(), NONE, false) and setters do nothing.
 */
public class AudioCacheService extends Service implements CacheLoader {

    /**
     * Starts as a fresh map and is later replaced as a whole when a LOADED broadcast delivers a
     * parcelled map. onDestroy sets it to null, which is why every delegating method null-checks
     * it first.
     */
    private CacheLoader cache = new AudioCacheMap();
    /**
     * The wrapper listeners put on the cache read this field each time a status changes. Setting
     * it later therefore takes effect at once, with no need to reinstall anything on the map.
     */
    private CacheLoader.StatusListener statusListener;
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    // Set to true when saving the cache file.
    private boolean saving;
    /**
     * Saver broadcasts are acted on only when their FILENAME equals this value, so a late result
     * from an earlier save cannot end a newer one. It is reset to "" when the save finishes in any
     * way.
     */
    private String savingFile;
    private boolean loading;
    /**
     * Same gate for loader broadcasts: LOADED, CANCELLED or ERROR for any other file name is
     * ignored.
     */
    private String loadingFile;
    /**
     * Names the file whose contents are in cache now. It stays "" until the first LOADED arrives,
     * and while it is empty queueFile loads directly with no save first.
     */
    private String cachedFile = "";
    /**
     * Holds the file asked for while another file is open; "" means nothing is queued. It is
     * loaded after the save of cachedFile ends, whether that save succeeded, was cancelled or
     * failed.
     */
    private String pendingFile = "";

    /**
     * Android creates services through a public no-argument constructor; all setup happens in
     * onCreate.
     */
    public AudioCacheService() {
    }

    @Override
    public final String getCachePath() {
        return (cache != null) ? cache.getCachePath() : "";
    }

    @Override
    public final CacheItem getItem(String uri) {
        return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setCompleted(String uri, boolean completed) {
        if (cache != null) {
            cache.setCompleted(uri, completed);
        }
    }

    @Override
    public final void setStatusListener(CacheLoader.StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Intents whose FROM_URI is null, empty or not in the current map are dropped without touching
     * the cache. As a result, downloads started against a map that has since been swapped out no
     * longer change state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The TO_PATH extra is passed on unchanged, even when it is null.
            if ("net.mivorio.dev622020.app687577.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.TO_PATH");
                    // Update status.
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Broadcast that the file is downloading.
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // The item is marked completed before its status changes to DOWNLOADED. AUTOPLAY
            // defaults to false when the downloader did not send it, and it is passed through as
            // given.
            if ("net.mivorio.dev622020.app687577.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.TO_PATH");
                    // Update completed state.
                    cache.setCompleted(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("net.mivorio.dev622020.app687577.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("net.mivorio.dev622020.app687577.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // This branch uses a different error shape from broadcastError(uri, message).
                    // Here the text travels in the FILE extra and no ERROR_MESSAGE is set; with no
                    // text, the generic error with FILE "" is sent instead.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The message is sent under the file extra.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("net.mivorio.dev622020.app687577.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("net.mivorio.dev622020.app687577.extra.FILE", errorMessage);
                        sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Saved, cancelled and error all end the save the same way: state is cleared and pendingFile
     * is loaded, so a queued swap goes ahead even if the save failed. Example: cachedFile "a.dat",
     * then queueFile("b.dat") sets pendingFile "b.dat" and saves "a.dat". When SAVED arrives with
     * FILENAME "a.dat", SAVED is broadcast, startLoad("b.dat") runs and pendingFile becomes "".
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Broadcast save success.
                    broadcastSaved(fileName);
                    // We are done saving.
                    saving = false;
                    savingFile = "";
                    // Load the file queued while saving.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // startLoad already empties pendingFile when the names match. The
                        // assignment after it also clears the queue when startLoad skipped because
                        // the same file was already loading.
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A cancelled save is reported as CANCELLED with the saved file's name. This
                    // is the same broadcast a cancelled load uses, so listeners tell the two apart
                    // only by file name.
                    broadcastCancelled(fileName);
                    // We are done saving.
                    saving = false;
                    savingFile = "";
                    // Load the file queued while saving.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev622020.app687577.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    // We are done saving.
                    saving = false;
                    savingFile = "";
                    // Load the file queued while saving.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Only LOADED changes cachedFile and cache. After CANCELLED or ERROR the previously open map
     * and file stay in use, and pendingFile is left as it was.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev622020.app687577.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    // Update the currently open cache file.
                    cachedFile = fileName;
                    // The loaded map replaces the current one outright, and nothing from the old
                    // map is merged in. queueFile saves the old map before loading, so its state
                    // reaches disk first.
                    cache = (AudioCacheMap) intent.getParcelableExtra("net.mivorio.dev622020.app687577.extra.AUDIO_CACHE");
                    // Remove the pendingFile if is was the file just loaded.
                    if (fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // Set status listener
                    cache.setStatusListener(new StatusListener() {
                        @Override public void onStatusChanged(String fileName, CacheItem.CacheState status) {
                            broadcastStatus(fileName, status);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(fileName, status);
                            }
                        }
                    });
                    // Broadcast loaded.
                    broadcastLoaded(fileName);
                    // We are done loading.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("net.mivorio.dev622020.app687577.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    // We are done loading.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("net.mivorio.dev622020.app687577.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    // We are done loading.
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Sends the whole current map and the file name to AudioCacheSaver; the result returns through
     * AudioCacheSaverReceiver. A request for the file already being saved is skipped, so repeated
     * queueFile calls start no duplicate saves. A different name replaces savingFile, after which
     * the earlier save's broadcasts are ignored. An empty name does nothing, for example onDestroy
     * before any load has finished.
     */
    private void startSave(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                saveIntent.putExtra("net.mivorio.dev622020.app687577.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                saveIntent.putExtra("net.mivorio.dev622020.app687577.extra.FILENAME", fileName);
                saving = true;
                savingFile = fileName;
                startService(saveIntent);
            }
        }
    }

    /**
     * Only the file name goes to AudioCacheLoader; the map itself comes back later in the LOADED
     * broadcast. Asking again for the file already loading is skipped. Asking for another file
     * moves loadingFile, so only the newest request's result is accepted. A null cache, as after
     * onDestroy, blocks loading.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("net.mivorio.dev622020.app687577.extra.FILENAME", fileName);
                loading = true;
                loadingFile = fileName;
                startService(loadIntent);
                // Remove the pendingFile if is was just loaded.
                if (fileName.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * newFile must not be null, since its length is read before any check. Example: with
     * cachedFile "a", queueFile("b") then queueFile("c") before the save ends leaves pendingFile
     * "c". The second startSave("a") is skipped because savingFile is already "a", so "c" is
     * loaded when the save reports.
     */
    public final void queueFile(String newFile) {
        if (newFile.length() > 0) {
            if (cachedFile != null && cachedFile.length() != 0) {
                // Not the same file.
                if (!newFile.equals(cachedFile)) {
                    // Remember the next file.
                    pendingFile = newFile;
                    // Save the current cache file first.
                    startSave(cachedFile);
                } else {
                    // Same so cancel any future call to swap files.
                    pendingFile = "";
                }
            } else {
                startLoad(newFile);
            }
        }
    }

    /**
     * A cancel is sent only when the item's status is DOWNLOADING, so QUEUED items are not
     * cancelled here. The item's own status is not changed here; it changes to CANCELLED only if
     * FileDownloader broadcasts CANCELLED back.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status != CacheItem.CacheState.QUEUED &&
                    status == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("net.mivorio.dev622020.app687577.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when an existing copy is reused or a download request was started. It returns
     * false for a null cache, a null or empty uri, or when caching is disabled in
     * CachePreferences. An item marked cached whose file is gone from disk falls through to a new
     * download. The overwrite flag only decides whether an existing copy is reused; the request
     * itself carries OVERWRITE false.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        boolean download = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    // The existing copy is announced with ALREADY_IN_CACHE rather than DOWNLOADED,
                    // and no download service starts.
                    broadcastInCache(fromUri, toPath, autoplay);
                    return true;
                }
            }
            if (CachePreferences.isCacheEnabled()) {
                // Update status.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Create the cache folder if needed.
                File cacheDir = new File(cache.getCachePath());
                // mkdirs also returns false when the folder already exists, and its result is not
                // used.
                cacheDir.mkdirs();
                // Update the item's path
                String toPath = cache.generatePath(fromUri);
                cache.setPath(fromUri, toPath);
                Intent downloadService = new Intent(this, FileDownloader.class);
                // Setup the request
                downloadService.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", fromUri);
                downloadService.putExtra("net.mivorio.dev622020.app687577.extra.TO_PATH", cache.getPath(fromUri));
                downloadService.putExtra("net.mivorio.dev622020.app687577.extra.ACCEPT_HEADER", "audio/*");
                downloadService.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", autoplay);
                downloadService.putExtra("net.mivorio.dev622020.app687577.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadService.putStringArrayListExtra("net.mivorio.dev622020.app687577.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypes);
                startService(downloadService);
                download = true;
            }
        }
        return download;
    }

    /**
     * Returns true once a cached item is found, before the asynchronous delete has run, so true
     * does not mean the file is gone. It returns false if caching is disabled, the input is bad or
     * the item is not cached. An empty stored path also returns true with no change.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 &&
                CachePreferences.isCacheEnabled()) {
            // Can only delete files that are in the cache.
            if (cache.isCached(fromUri)) {
                final String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()){
                        final String uri = fromUri;
                        FileDeleteTask deleteTask = new FileDeleteTask(
                                new FileDeleteTask.DeleteListener() {
                                // This runs when FileDeleteTask reports and reads the cache field
                                // at that moment, so after a map swap the reset lands in the newly
                                // loaded map. On success the item stays in the map as not
                                // completed and READY, ready to download again.
                                @Override public final void onResult(boolean result) {
                                    if (result) {
                                        cache.setCompleted(uri, false);
                                        cache.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        String errorMessage =
                                                getString(R.string.unable_to_delete_file, path);
                                        broadcastError(uri, errorMessage);
                                    }
                                }
                            }
                        );
                        deleteTask.execute(path);
                    } else {
                        // File not found.
                        cache.setCompleted(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
            } else {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The read-only lookups below follow the same rule as the setters: delegate when a map exists,
     * otherwise return false, NONE or "".
     */
    @Override
    public final boolean contains(String fileName) {
        return cache != null && cache.contains(fileName);
    }

    @Override
    public final boolean isCached(String fileName) {
        return cache != null && cache.isCached(fileName);
    }

    @Override
    public final CacheItem.CacheState getStatus(String fileName) {
        return (cache != null) ? cache.getStatus(fileName) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String fileName) {
        return (cache != null) ? cache.getPath(fileName) : "";
    }

    @Override
    public final String getPartialPath(String fileName) {
        return (cache != null) ? cache.getPartialPath(fileName) : "";
    }

    @Override
    public final String generatePath(String fileName) {
        return (cache != null) ? cache.generatePath(fileName) : "";
    }

    /**
     * The second parameter holds the destination path and is sent as TO_PATH.
     */
    final void broadcastDownloading(String fromUri, String uri) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev622020.app687577.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev622020.app687577.extra.TO_PATH", uri);
        sendBroadcast(intent);
    }

    final void broadcastStatus(String fileName, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev622020.app687577.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name string, so receivers can rebuild it with
        // CacheState.valueOf.
        intent.putExtra("net.mivorio.dev622020.app687577.extra.STATUS", status.name());
        intent.putExtra("net.mivorio.dev622020.app687577.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    final void broadcastInCache(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev622020.app687577.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev622020.app687577.extra.TO_PATH", toPath);
        intent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("net.mivorio.dev622020.app687577.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("net.mivorio.dev622020.app687577.extra.TO_PATH", toPath);
        downloadedIntent.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloadedIntent);
    }

    final void broadcastSaved(String file) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("net.mivorio.dev622020.app687577.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("net.mivorio.dev622020.app687577.extra.FILENAME", file);
        sendBroadcast(savedIntent);
    }

    final void broadcastLoaded(String file) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("net.mivorio.dev622020.app687577.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("net.mivorio.dev622020.app687577.extra.FILENAME", file);
        sendBroadcast(loadedIntent);
    }

    /**
     * The error carries both ERROR_MESSAGE and the FILE it concerns, unlike the no-argument form,
     * which sends only FILE "".
     */
    final void broadcastError(String fileName, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.mivorio.dev622020.app687577.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("net.mivorio.dev622020.app687577.extra.FILE", fileName);
        sendBroadcast(errorIntent);
    }

    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.mivorio.dev622020.app687577.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("net.mivorio.dev622020.app687577.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    final void broadcastCancelled(String file) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("net.mivorio.dev622020.app687577.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("net.mivorio.dev622020.app687577.extra.FILENAME", file);
        sendBroadcast(cancelledIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("net.mivorio.dev622020.app687577.AudioCache.broadcast.DELETED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", fromUri);
        cancelledIntent.putExtra("net.mivorio.dev622020.app687577.extra.TO_PATH", toPath);
        sendBroadcast(cancelledIntent);
    }

    /**
     * Bound clients get a binder built around this instance, which lets them call queueFile,
     * download and the other public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Each receiver is registered only when its field is null. Registering the saver or loader
     * receiver also resets its busy flag and file name, so no stale save or load blocks the first
     * request.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // Can't use the EMPTY singleton
            cache = new AudioCacheMap();
        }
        // Broadcast status changes and forward them to the listener.
        cache.setStatusListener(new CacheLoader.StatusListener() {
            @Override public void onStatusChanged(String fileName, CacheItem.CacheState status) {
                broadcastStatus(fileName, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(fileName, status);
                }
            }
        });
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.mivorio.dev622020.app687577.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerPrivateReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerPrivateReceiver(saverReceiver, intentFilter);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app687577.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev622020.app687577.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerPrivateReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On API 33 and later, registering with RECEIVER_NOT_EXPORTED means broadcasts from other apps
     * cannot reach these receivers. Older platforms have no such flag and use the plain overload.
     */
    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Order matters here. The receivers are unregistered first, so the result of the final save
     * below is never handled by this service. startSave must run before cache becomes null,
     * because it checks cache and puts the map into the save intent.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Save the cache before exit.
        startSave(cachedFile);
        if (cache != null) {
            // Remove the status listener before shutting down.
            cache.setStatusListener(null);
        }
        // We are done with the cache.
        cache = null;
    }

    /**
     * START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall
     * back to a default file name when FILENAME is missing or empty. START_NOT_STICKY means the
     * system does not recreate the service after killing it unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev622020.app687577.AudioCache.action.START")) {
        } else if (action.equals("net.mivorio.dev622020.app687577.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // default file name
                fileName = "net.mivorio.dev622020.app687577_cache.dat";
            }
            startSave(fileName);
        } else if (action.equals("net.mivorio.dev622020.app687577.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // default file name
                fileName = "net.mivorio.dev622020.app687577_cache.dat";
            }
            startLoad(fileName);
        } else if (action.equals("net.mivorio.dev622020.app687577.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev622020.app687577.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("net.mivorio.dev622020.app687577.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }
}
