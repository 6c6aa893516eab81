/*
 * Tests whether the bit with value 8 is set in an int.
 */
package net.mivorio.dev622020.app687577;

public final class BitFlags {
    public static boolean isFlag8Set(int flags) {
        return (flags & 8) != 0;
    }
}
