// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: component bookkeeping only.
package javax.microedition.m3g;

/** A texture made from an Image2D, and how it is blended with the colour beneath. */
public class Texture2D extends Transformable {
	public static final int FUNC_BLEND = 225;
	public static final int FUNC_MODULATE = 227;

	private Image2D image;
	private int blending = FUNC_MODULATE;
	private int blendColor;

	public Texture2D(Image2D image) {
		this.image = image;
	}

	public void setBlending(int func) {
		blending = func;
	}

	public void setBlendColor(int rgb) {
		blendColor = rgb & 0xFFFFFF;
	}

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		return found != null ? found : find(image, userID);
	}
}
