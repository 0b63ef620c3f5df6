// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: it parses no M3G file.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads a resource: PNG data gives one RGBA Image2D; any other data gives a blank placeholder
 * scene instead of the objects of an M3G file.
 */
public class Loader {
	/**
	 * The placeholder scene has this many root groups (user ids 0, 1, ...), and each root holds as
	 * many groups (user ids 0, 1, ...), each holding one textured Mesh. That covers the root indexes
	 * and user ids that the game asks of its model and scene files.
	 */
	private static final int PLACEHOLDER_SIZE = 32;

	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };

	private Loader() {
	}

	/** Loads the resource of that name from the application's jar; a name without "/" starts at its root. */
	public static Object3D[] load(String name) throws IOException {
		InputStream in = Loader.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
		if (in == null) {
			throw new IOException("no resource " + name);
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0;) {
				data.write(chunk, 0, n);
			}
		} finally {
			in.close();
		}
		return load(data.toByteArray(), 0);
	}

	public static Object3D[] load(byte[] data, int offset) throws IOException {
		if (isPng(data, offset)) {
			return new Object3D[] { decodePng(data, offset) };
		}
		return placeholderScene();
	}

	private static boolean isPng(byte[] data, int offset) {
		if (data.length - offset < PNG_SIGNATURE.length) {
			return false;
		}
		for (int i = 0; i < PNG_SIGNATURE.length; i++) {
			if (data[offset + i] != PNG_SIGNATURE[i]) {
				return false;
			}
		}
		return true;
	}

	private static Image2D decodePng(byte[] data, int offset) {
		Image image = Image.createImage(data, offset, data.length - offset);
		int width = image.getWidth();
		int height = image.getHeight();
		int[] argb = new int[width * height];
		image.getRGB(argb, 0, width, 0, 0, width, height);
		byte[] rgba = new byte[argb.length * 4];
		for (int i = 0; i < argb.length; i++) {
			rgba[i * 4] = (byte) (argb[i] >> 16);
			rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
			rgba[i * 4 + 2] = (byte) argb[i];
			rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
		}
		return new Image2D(Image2D.RGBA, width, height, rgba);
	}

	private static Object3D[] placeholderScene() {
		Appearance appearance = new Appearance();
		appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGBA, 1, 1)));
		Object3D[] roots = new Object3D[PLACEHOLDER_SIZE];
		for (int r = 0; r < roots.length; r++) {
			Group root = new Group();
			root.setUserID(r);
			for (int g = 0; g < PLACEHOLDER_SIZE; g++) {
				Group group = new Group();
				group.setUserID(g);
				group.addChild(new Mesh(appearance));
				root.addChild(group);
			}
			roots[r] = root;
		}
		return roots;
	}
}
