// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: it keeps the pixels only.
package javax.microedition.m3g;

/** An image for textures, sprites and backgrounds: format, size and pixel bytes. */
public class Image2D extends Object3D {
	public static final int LUMINANCE_ALPHA = 98;
	public static final int RGB = 99;
	public static final int RGBA = 100;

	private int format;
	private int width;
	private int height;
	private byte[] pixels;

	/** A mutable image, all bytes zero. */
	public Image2D(int format, int width, int height) {
		this.format = format;
		this.width = width;
		this.height = height;
		pixels = new byte[width * height * bytesPerPixel(format)];
	}

	/** An image holding a copy of the pixel bytes, row by row. */
	public Image2D(int format, int width, int height, byte[] image) {
		this(format, width, height);
		set(0, 0, width, height, image);
	}

	void copied() {
		super.copied();
		pixels = pixels.clone();
	}

	/** Replaces the pixels of a rectangle with the bytes of image, row by row. */
	public void set(int x, int y, int width, int height, byte[] image) {
		int bpp = bytesPerPixel(format);
		for (int row = 0; row < height; row++) {
			System.arraycopy(image, row * width * bpp, pixels, ((y + row) * this.width + x) * bpp, width * bpp);
		}
	}

	private static int bytesPerPixel(int format) {
		switch (format) {
		case LUMINANCE_ALPHA:
			return 2;
		case RGB:
			return 3;
		case RGBA:
			return 4;
		default:
			return 1;
		}
	}
}
