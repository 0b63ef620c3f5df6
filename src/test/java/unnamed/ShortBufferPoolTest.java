/*
 * Checks that ShortBufferPool.obtain returns one shared pool whatever its argument, and that its
 * 600-short buffer is the same array on every call.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ShortBufferPoolTest {
	@Test
	public void everyCallerSharesOneGrownBuffer() {
		ShortBufferPool pool = ShortBufferPool.obtain(0);
		assertSame(pool, ShortBufferPool.obtain(3));
		short[] buffer = pool.getBuffer();
		assertEquals(600, buffer.length);
		// A write through one reference shows through every later getBuffer call.
		buffer[0] = 7;
		assertSame(buffer, pool.getBuffer());
		assertEquals(7, pool.getBuffer()[0]);
	}
}
