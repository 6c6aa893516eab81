/*
 * Declares a pause operation and a query for the paused state.
 */
package net.mivorio.dev622020.app687577;

public interface Pausable {
    void pause();

    boolean isPaused();
}
