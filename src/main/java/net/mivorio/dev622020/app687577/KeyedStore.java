/*
 * Declares reading and storing KeyedItem objects under an integer id.
 */
package net.mivorio.dev622020.app687577;

public interface KeyedStore {
    KeyedItem get(int id);
    void put(int id, KeyedItem item);
}
