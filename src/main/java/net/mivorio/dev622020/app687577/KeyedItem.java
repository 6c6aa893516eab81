package net.mivorio.dev622020.app687577;

/**
 * A value kept in a KeyedStore.
 */
public interface KeyedItem {
}
