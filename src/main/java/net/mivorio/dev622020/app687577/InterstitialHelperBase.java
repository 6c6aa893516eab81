/*
 * Base for interstitial ad helpers. Subclasses report when the caller's follow-up action should
 * run, through getAdState, and display the ad in tryShow. show stores that action and runs it
 * before the ad, after it, or later from the dismissPending or finishPending callbacks, refreshing
 * AdManager's state each time. A separate static receiver listens to audio state broadcasts and
 * records the current item on a pause while awaitingItem is set. registerReceiver must come before
 * any capture, and unregisterReceiver clears it.
 */
package net.mivorio.dev622020.app687577;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
  boolean enabled = true;
  /**
   * Runs at most once per show call; runPendingAction clears it after running.
   */
  private Runnable pendingAction;
  private static AudioServiceReceiver audioReceiver;
  static boolean awaitingItem;
  static boolean paused;
  static AudioItem currentItem;
  static Context appContext;

  public static class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && "net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals(intent.getAction())) {
        String state = intent.getStringExtra("net.mivorio.dev622020.app687577.extra.STATE");
        // valueOf throws if the STATE extra is null or names no PlaybackState constant.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Paused:
            // The item is captured only when awaitingItem was set; clearing it keeps later pauses
            // from overwriting the item.
            if (awaitingItem) {
              currentItem = intent.getParcelableExtra("net.mivorio.dev622020.app687577.extra.CURRENT_ITEM");
              awaitingItem = false;
            }
            return;
          default:
            return;
        }
      }
    }
  }

  protected abstract int getAdState();

  protected abstract boolean isAvailable(Activity activity);

  protected abstract boolean isLoaded();

  protected abstract boolean tryShow(Activity activity);

  public final boolean show(Activity activity, Runnable pendingAction) {
    this.pendingAction = pendingAction;
    // BEFORE_SHOW runs the action before the ad appears.
    if (getAdState() == DisplayState.BEFORE_SHOW) {
      runPendingAction();
      AdManager.updateInterstitialState();
    }
    boolean result = tryShow(activity);
    // A failed show also runs the action, so the caller goes on without waiting for an ad.
    if (!result || getAdState() == DisplayState.AFTER_SHOW) {
      runPendingAction();
      AdManager.updateInterstitialState();
    }
    return result;
  }

  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }

  protected final void dismissPending() {
    // A dismissal runs the action only in ON_FINISH_OR_DISMISS mode; a finish also runs it in
    // ON_FINISH mode.
    if (getAdState() == DisplayState.ON_FINISH_OR_DISMISS) {
      runPendingAction();
    }
    AdManager.updateInterstitialState();
  }

  protected final void finishPending() {
    if (getAdState() == DisplayState.ON_FINISH || getAdState() == DisplayState.ON_FINISH_OR_DISMISS) {
      runPendingAction();
    }
    AdManager.updateInterstitialState();
  }

  static void registerReceiver(Context context) {
    // The static field allows one registration per process; unregisterReceiver tolerates a
    // receiver the system no longer holds.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      context.registerReceiver(audioReceiver, filter);
    }
  }

  static void unregisterReceiver(Context context) {
    if (audioReceiver != null) {
      try {
        context.unregisterReceiver(audioReceiver);
      } catch (IllegalArgumentException e) {
        new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
        e.printStackTrace();
      }
      audioReceiver = null;
    }
  }

  protected void onActivityPaused(Activity activity) {

  }
}
