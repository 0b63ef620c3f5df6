/*
 * Checks how ChannelConfig builds its two channel ids: by default both share one suffix and type
 * is 1, while given prefixes are each joined to the given suffix.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChannelConfigTest {
	@Test
	public void defaultChannelsShareSuffix0001() {
		ChannelConfig config = new ChannelConfig();
		assertEquals("1069000000110001", config.firstChannelId);
		assertEquals("1069000000120001", config.secondChannelId);
		assertEquals(1, config.type);
	}

	@Test
	public void givenPrefixesTakeTheSuffix() {
		ChannelConfig config = new ChannelConfig("111", null, "9", "p", "s", "a", "pw", "pc");
		assertEquals("1119", config.firstChannelId);
		// String concatenation turns a null prefix into the text null, so the id reads null9.
		assertEquals("null9", config.secondChannelId);
		assertEquals(8, config.type);
	}
}
