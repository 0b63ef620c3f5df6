/*
 * Checks that applyColorMask ANDs an opaque pixel with the mask, turning 0xFF336699 into
 * 0xFF330000, while a transparent white pixel stays unchanged.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ImageToolsTest {
	@Test
	public void masksEveryPixelButTransparentWhite() {
		// Image creation needs the emulated device set up first.
		TestDevice.init();
		Image image = Image.createRGBImage(new int[] { 0xFF336699, 0x00FFFFFF }, 2, 1, true);
		Image masked = ImageTools.applyColorMask(image, 0xFFFF0000);
		int[] pixels = new int[2];
		masked.getRGB(pixels, 0, 2, 0, 0, 2, 1);
		assertArrayEquals(new int[] { 0xFF330000, 0x00FFFFFF }, pixels);
	}
}
