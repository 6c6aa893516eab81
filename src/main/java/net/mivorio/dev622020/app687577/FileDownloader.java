/*
 * Runs file downloads as an IntentService, so onHandleIntent handles one request at a time on a
 * worker thread while onStartCommand runs on the main thread. onHandleIntent reads the request
 * extras and passes them to downloadFile, which works out the target file, holds a Wi-Fi lock, and
 * streams the body through HttpDownloader into the file. A progress listener reports each step
 * back as broadcasts. The outcome is broadcast as DOWNLOADED, ERROR or CANCELLED. Cancel requests
 * flip the shared volatile flags and the current listener's flag from the main thread, and the
 * worker checks them after the transfer.
 */
package net.mivorio.dev622020.app687577;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
  /**
   * Listener for the transfer in progress, kept in a field so onStartCommand and onDestroy can
   * flag it from the main thread.
   */
  DownloadProgressListener progressListener;
  /**
   * URL of the request being handled; cancel requests carrying a FROM_URI must match it.
   */
  private volatile String currentUrl;
  /**
   * Set by a cancel request or onDestroy and read after downloadFile returns, so the result is
   * reported as CANCELLED rather than DOWNLOADED.
   */
  private volatile boolean cancelled;

  /**
   * Receives HttpDownloader.writeToFile callbacks, adding up the bytes written and turning
   * progress into broadcasts until cancelled.
   */
  private final class DownloadProgressListener implements HttpDownloader.ProgressListener {
    private long downloadedBytes;

    private String fromUri;
    boolean cancelled;

    DownloadProgressListener(String fromUri) {
      this.fromUri = fromUri;
    }

    @Override
    public final void onBytesWritten(long bytesWritten) {
      // Running total across callbacks, e.g. writes of 4096 and 1024 bytes give 5120.
      downloadedBytes += bytesWritten;
    }

    @Override
    public final boolean onProgress(long progress) {
      if (!cancelled) {
        sendProgressBroadcast(fromUri, progress, downloadedBytes);
      }
      return cancelled;
    }
  }

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Returns the target file on success, or the existing file when overwriting is off; returns null
   * for null arguments or after an IOException has been broadcast as an error.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader,
      Collection<String> unacceptableMimeTypes, boolean doOverwrite) {
    if (fromUri == null || toPath == null) {
      return null;
    }
    File toFile = new File(toPath);
    // A directory target gets a file name guessed from the URL appended, e.g. a URL ending in
    // /song.mp3 saved into dir gives dir/song.mp3.
    if (toFile.isDirectory()) {
      String toFileName = URLUtil.guessFileName(fromUri, null, null);
      if (toFileName == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      toFile = new File(toFile, toFileName);
    }
    // An existing file is kept with no network access and no DOWNLOADING broadcast, and the caller
    // then reports it as downloaded.
    if (!doOverwrite && toFile.exists()) {
      return toFile;
    }
    // Keeps Wi-Fi awake for the transfer; being non-reference-counted, one release frees the lock
    // however often it was acquired.
    WifiManager.WifiLock wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
    try {
      if (wifiLock != null) {
        wifiLock.setReferenceCounted(false);
        try {
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          e.printStackTrace();
        }
      }
      sendDownloadingBroadcast(fromUri, toFile.getAbsolutePath());
      // A fresh listener per download replaces the field, so cancel flags reach only the current
      // transfer.
      progressListener = new DownloadProgressListener(fromUri);
      DownloadProgressListener listener = progressListener;
      if (fromUri == null) {
        throw new IllegalArgumentException("spec cannot be null");
      }
      HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
      // A null connection skips writing, but the file is still returned as a success.
      if (connection != null) {
        if (unacceptableMimeTypes != null
            && HttpDownloader.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
          // FileNotFoundException is an IOException, so a rejected type takes the catch path:
          // error broadcast and null result.
          throw new FileNotFoundException("Unacceptable content-type.");
        }
        HttpDownloader.writeToFile(connection, toFile, listener);
      }
      return toFile;
    } catch (IOException e) {
      e.printStackTrace();
      sendErrorBroadcast(fromUri, e.getMessage());
      return null;
    } finally {
      // Runs on every exit, including the exception paths, so the lock is never left held.
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }
  }

  private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes) {
    Intent broadcast = new Intent();
    broadcast.setAction("net.mivorio.dev622020.app687577.FileDownloader.broadcast.PROGRESS");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", fromUri);
    broadcast.putExtra("net.mivorio.dev622020.app687577.extra.PROGRESS_BYTES", progressBytes);
    broadcast.putExtra("net.mivorio.dev622020.app687577.extra.TOTAL_BYTES", totalBytes);
    sendBroadcast(broadcast);
  }

  private void sendDownloadingBroadcast(String fromUri, String toPath) {
    Intent broadcast = new Intent();
    broadcast.setAction("net.mivorio.dev622020.app687577.FileDownloader.broadcast.DOWNLOADING");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", fromUri);
    broadcast.putExtra("net.mivorio.dev622020.app687577.extra.TO_PATH", toPath);
    sendBroadcast(broadcast);
  }

  private void sendDownloadedBroadcast(String fromUri, String toPath, boolean performAction) {
    Intent broadcast = new Intent();
    broadcast.setAction("net.mivorio.dev622020.app687577.FileDownloader.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", fromUri);
    broadcast.putExtra("net.mivorio.dev622020.app687577.extra.TO_PATH", toPath);
    broadcast.putExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", performAction);
    sendBroadcast(broadcast);
  }

  private void sendErrorBroadcast(String fromUri, String errorMessage) {
    Intent broadcast = new Intent();
    broadcast.setAction("net.mivorio.dev622020.app687577.FileDownloader.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", fromUri);
    broadcast.putExtra("net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE", errorMessage);
    sendBroadcast(broadcast);
  }

  private void sendCancelledBroadcast(String fromUri) {
    Intent broadcast = new Intent();
    broadcast.setAction("net.mivorio.dev622020.app687577.FileDownloader.broadcast.CANCELLED");
    broadcast.putExtra("net.mivorio.dev622020.app687577.extra.FROM_URI", fromUri);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Cancel requests were already handled in onStartCommand.
    if ("net.mivorio.dev622020.app687577.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    currentUrl = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FROM_URI");
    String toPath = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.TO_PATH");
    String acceptHeader = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev622020.app687577.extra.UNACCEPTABLE_MIME_TYPES");
    // Overwriting is on unless the request turns it off.
    boolean overwrite = intent.getBooleanExtra("net.mivorio.dev622020.app687577.extra.OVERWRITE", true);
    if (currentUrl == null || toPath == null) {
      // currentUrl may itself be null here, so the error broadcast can carry a null FROM_URI.
      sendErrorBroadcast(currentUrl, getString(R.string.error_invalid_parameters));
      return;
    }
    File toFile = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
    // Cancellation is checked first, so a file returned by a cancelled transfer is still reported
    // as CANCELLED; a null file with no cancel already had its error broadcast.
    if (cancelled) {
      sendCancelledBroadcast(currentUrl);
    } else if (toFile != null) {
      boolean performAction = intent.getBooleanExtra("net.mivorio.dev622020.app687577.extra.AUTOPLAY", false);
      sendDownloadedBroadcast(currentUrl, toFile.getAbsolutePath(), performAction);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null && action.equals("net.mivorio.dev622020.app687577.FileDownloader.action.CANCEL")) {
        String fromUri = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.FROM_URI");
        // A missing FROM_URI cancels whatever is running; a non-empty one must equal currentUrl;
        // an empty string cancels nothing.
        if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUrl))) {
          cancelled = true;
          if (progressListener != null) {
            progressListener.cancelled = true;
          }
          sendCancelledBroadcast(currentUrl);
          stopSelf();
        }
      }
    }
    // The cancel intent still reaches the queue, which is why onHandleIntent returns early for
    // CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

}
