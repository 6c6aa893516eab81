/*
 * Plain int constants from 0 to 3 rather than an enum, so they can be stored and compared as ints
 * and must be matched by value wherever an interstitial helper decides when to run its pending
 * action.
 */
package net.mivorio.dev622020.app687577;

/**
 * When an interstitial helper runs its pending action: before the ad is shown, after it is shown, when the ad
 * finishes, or when it finishes or is dismissed.
 */
public final class DisplayState {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_FINISH = 2;
    public static final int ON_FINISH_OR_DISMISS = 3;

    private DisplayState() {
    }
}
