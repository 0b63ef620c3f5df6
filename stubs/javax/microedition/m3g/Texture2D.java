// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: component bookkeeping only.
package javax.microedition.m3g;

/** A texture made from an Image2D. */
public class Texture2D extends Transformable {
	private Image2D image;

	public Texture2D(Image2D image) {
		this.image = image;
	}

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		return found != null ? found : find(image, userID);
	}
}
