/*
 * Returns a new alpha-enabled image in which every pixel of the source, except those exactly equal
 * to 0xFFFFFF, is ANDed with colorMask.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageTools {
    public static Image applyColorMask(Image image, int colorMask) {
        int width = image.getWidth();
        int height = image.getHeight();
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        int[] maskedPixels = new int[pixelCount];
        try {
            image.getRGB(pixels, 0, width, 0, 0, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < pixelCount; i++) {
            // getRGB yields ARGB, so only the value with zero alpha and white colour bits is kept;
            // mask 0xFFFF0000 turns 0xFF336699 into 0xFF330000.
            if (pixels[i] == 0xFFFFFF) {
                maskedPixels[i] = pixels[i];
            } else {
                maskedPixels[i] = pixels[i] & colorMask;
            }
        }
        return Image.createRGBImage(maskedPixels, width, height, true);
    }
}
