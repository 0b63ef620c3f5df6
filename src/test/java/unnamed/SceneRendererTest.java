/*
 * Checks that SceneRenderer.render leaves a frame that is already drawn untouched, because
 * clearing is off, even with a half-transparent red colour set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SceneRendererTest {
	@Test
	public void renderKeepsTheFrameBecauseClearingIsOff() {
		TestDevice.init();
		Image image = Image.createImage(8, 8);
		Graphics g = image.getGraphics();
		g.setColor(0x123456);
		g.fillRect(0, 0, 8, 8);
		SceneRenderer renderer = new SceneRenderer();
		renderer.setColor(0x80FF0000);
		renderer.setViewportSize(8, 8);
		renderer.render(g);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 4, 4, 1, 1);
		// getRGB returns ARGB, so the opaque fill of 0x123456 reads back as 0xFF123456.
		assertEquals(0xFF123456, pixel[0]);
	}
}
