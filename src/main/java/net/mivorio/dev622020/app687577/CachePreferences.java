/*
 * Both switches are hard-wired to true, so every caller sees caching, keeping finished downloads
 * and automatic restarts as always on.
 */
package net.mivorio.dev622020.app687577;

/**
 * The offline cache's switches: whether tracks are cached (and completed downloads kept), and whether queued
 * downloads start again by themselves.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
