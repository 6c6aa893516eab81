/*
 * A two-value choice between streaming a track from its address and playing it from the offline
 * cache after download.
 */
package net.mivorio.dev622020.app687577;

/**
 * How a player gets a track: streamed from its address, or played from the offline cache once downloaded.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
