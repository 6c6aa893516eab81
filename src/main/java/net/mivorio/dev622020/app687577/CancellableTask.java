/*
 * Adds nothing to Cancellable, so implementers only provide its cancel method.
 */
package net.mivorio.dev622020.app687577;

public interface CancellableTask extends Cancellable {
}
