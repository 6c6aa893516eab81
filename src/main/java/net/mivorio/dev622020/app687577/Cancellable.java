/*
 * Declares one cancel method taking an interrupt flag and returning a boolean.
 */
package net.mivorio.dev622020.app687577;

public interface Cancellable {
    boolean cancel(boolean mayInterruptIfRunning);
}
