package net.mivorio.dev622020.app687577;

import java.util.NoSuchElementException;

/**
 * Fixed-capacity ring buffer of characters. When full, adding a character
 * overwrites an existing one.
 */
public final class CharRingBuffer {
    /**
     * Storage for the characters. Its length is always a power of two.
     */
    private final char[] buffer;

    /**
     * The index of the character at the front of the buffer.
     */
    private int head;

    /**
     * The number of characters currently stored.
     */
    int count;

    /**
     * Mask for wrapping head and tail indices
     */
    private int mask;

    public CharRingBuffer(int minimumCapacity) {
        // Find the best power of two to hold elements.
        int initialCapacity;
        // Rounds up to a power of two with a floor of 4. For example, 5 becomes 8, 8 stays 8, and
        // 0 or negative input becomes 4. Input above 2^30 overflows to a negative size and the
        // allocation throws.
        if (minimumCapacity >= 4) {
            initialCapacity = minimumCapacity - 1;
            initialCapacity |= (initialCapacity >>>  1);
            initialCapacity |= (initialCapacity >>>  2);
            initialCapacity |= (initialCapacity >>>  4);
            initialCapacity |= (initialCapacity >>>  8);
            initialCapacity |= (initialCapacity >>> 16);
            initialCapacity++;
        } else {
            initialCapacity = 4;
        }
        buffer = new char[initialCapacity];
        // Because the length is a power of two, i & mask equals i mod length, even for i = -1 (-1
        // & 7 = 7).
        mask = buffer.length - 1;
    }

    /**
     * Returns the number of spaces available.
     */
    public final int available() {
        return buffer.length - count;
    }

    /**
     * Inserts a character at the front of the buffer. When full, this
     * overwrites the character at the back.
     */
    public final void pushFront(char c) {
        // head - 1 wraps from 0 to the last slot. When the buffer is full, the new head lands on
        // the back character and count stays at capacity.
        buffer[head = (head - 1) & mask] = c;
        if (count != buffer.length) count++;
    }

    /**
     * Test whether we have the target string at the end or not.
     *
     * @return true if we have the same string at the end of the ring
     * buffer, otherwise false
     */
    public final boolean endsWith(CharSequence target) {
        // An empty target always matches.
        if (count >= target.length()) {
            // Check each letter is the same
            final int length = target.length();
            final int h = head;
            // t indexes the first of the last target.length characters. For example, with capacity
            // 8, head 6, count 5 and a target of length 2, t is 9 and slots 1 and 2 are compared.
            final int t = h + (count - target.length());
            for (int i = 0; i < length; i++) {
                if (buffer[(t + i) & mask] != target.charAt(i)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Test whether we have the target string at the end or not.
     *
     * @return true if we have the same string at the end of the ring
     * buffer, otherwise false
     */
    public final boolean endsWith(char[] target) {
        if (count >= target.length) {
            // Check each letter is the same
            final int length = target.length;
            final int h = head;
            final int t = h + (count - target.length);
            for (int i = 0; i < length; i++) {
                if (buffer[(t + i) & mask] != target[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Removes and returns the front character. Throws an exception if the
     * buffer is empty.
     */
    public final char popFront() {
        char c;
        if (count == 0) throw new NoSuchElementException();

        c = buffer[head];
        head = (head + 1) & mask;
        count--;

        return c;
    }

    /**
     * Appends a character at the back of the buffer.
     */
    public final boolean pushBack(char c) {
        buffer[(head + count) & mask] = c;
        // When full, the write lands on the head slot, so the front character is replaced and head
        // moves forward by one.
        if (count == buffer.length) {
            // Full, so overwrite
            head = (head + 1) & mask;
        } else {
            count++;
        }

        return true;
    }

    public final char peekFront() {
        // An empty buffer returns char 0, which cannot be told apart from a stored '\0'.
        return (count == 0) ? 0 : buffer[head];
    }

    public final char peekBack() {
        return (count == 0) ? 0 : buffer[(head + count - 1) & mask];
    }

    @Override
    public final String toString() {
        char[] result = new char[count];

        if (count > 0) {
            // t is one past the last used slot. head == 0 with t not above head happens only when
            // the buffer is full. Wrapped example: capacity 8, head 6, count 5 gives t 3, so slots
            // 6–7 are copied and then 0–2.
            final int t = (head + count) & mask;
            if (head < t) {
                System.arraycopy(buffer, head, result, 0, count);
            } else if (head == 0) {
                System.arraycopy(buffer, 0, result, 0, count);
            } else if (head >= t) {
                int l = buffer.length - head;
                System.arraycopy(buffer, head, result, 0, l);
                System.arraycopy(buffer, 0, result, l, t);
            }
        }
        return new String(result);
    }
}
