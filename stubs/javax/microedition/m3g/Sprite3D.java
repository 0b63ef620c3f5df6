// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: a sprite that is never drawn.
package javax.microedition.m3g;

/** A screen-aligned image node with its appearance. */
public class Sprite3D extends Node {
	private Image2D image;
	private Appearance appearance;

	public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
		this.image = image;
		this.appearance = appearance;
	}

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		if (found == null) {
			found = find(image, userID);
		}
		return found != null ? found : find(appearance, userID);
	}
}
