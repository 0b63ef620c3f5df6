/*
 * Gives out one shared short array through a single lazily created pool entry. getBuffer marks the
 * entry in use and release clears the mark; neither call checks the other.
 */
package unnamed;

import java.util.Vector;

public final class ShortBufferPool {
    private static ShortBufferPool[]  pool = new ShortBufferPool[4];

    private short[] buffer = new short[10];
    private int     inUse;

    public final short[] getBuffer() {
        // Grows from 10 to 600 elements on the first request; old contents are not kept.
        if (buffer.length < 600) {
            buffer = new short[600];
        }
        inUse |= 1;
        return buffer;
    }

    public final void release() {
        inUse &= ~1;
    }

    public static ShortBufferPool obtain(int bufferCount) {
        ShortBufferPool buf;
        // Every call returns the instance in pool slot 1, creating it on first use.
        if ((buf = pool[1]) == null) {
            pool[1] = buf = new ShortBufferPool();
        }
        return buf;
    }

    private ShortBufferPool() {
        new Vector(10);
        inUse = 0;
    }
}
