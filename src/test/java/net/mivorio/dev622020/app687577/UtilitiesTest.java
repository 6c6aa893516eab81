/*
 * Robolectric tests checking that CharRingBuffer keeps only its newest characters and matches
 * suffixes, and that RepeatingTask ticks on the main looper until it is stopped.
 */
package net.mivorio.dev622020.app687577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void ringBufferOverwritesOldestAndMatchesTail() {
        CharRingBuffer buffer = new CharRingBuffer(3); // rounds up to 4
        for (char c : "abcdef".toCharArray()) {
            buffer.pushBack(c);
        }
        // Six pushes into four slots drop 'a' and 'b', and available() of 0 shows the buffer is
        // full.
        assertEquals("cdef", buffer.toString());
        assertEquals(0, buffer.available());
        assertTrue(buffer.endsWith("ef"));
        assertTrue(buffer.endsWith("cdef".toCharArray()));
        assertFalse(buffer.endsWith("bcdef"));
        // "de" occurs inside the buffer but not at its tail, so it must not match.
        assertFalse(buffer.endsWith("de"));
        buffer.pushFront('z');
        // Pushing at the front of a full buffer evicts the back character 'f'.
        assertEquals("zcde", buffer.toString());
        assertEquals('z', buffer.popFront());
        assertEquals('e', buffer.peekBack());
    }

    @Test
    public void repeatingTaskTicksUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        RepeatingTask task = new RepeatingTask(ticks::incrementAndGet);
        task.start();
        // The second start() call must not add ticks to the count checked below.
        task.start();
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(1100));
        assertEquals(2, ticks.get());
        task.stop();
        // Two more seconds of looper time after stop() must add no ticks.
        looper.idleFor(Duration.ofMillis(2000));
        assertEquals(2, ticks.get());
    }
}
