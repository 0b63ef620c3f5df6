// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: component bookkeeping only.
package javax.microedition.m3g;

/** Rendering attributes of a mesh or sprite: layer, compositing and polygon modes, and textures. */
public class Appearance extends Object3D {
	private int layer;
	private CompositingMode compositingMode;
	private PolygonMode polygonMode;
	private Texture2D[] textures = new Texture2D[2];

	void copied() {
		super.copied();
		// the copy shares the textures, as in M3G
		textures = textures.clone();
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public CompositingMode getCompositingMode() {
		return compositingMode;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	public PolygonMode getPolygonMode() {
		return polygonMode;
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}

	public Texture2D getTexture(int index) {
		return textures[index];
	}

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		if (found == null) {
			found = find(compositingMode, userID);
		}
		if (found == null) {
			found = find(polygonMode, userID);
		}
		for (int i = 0; found == null && i < textures.length; i++) {
			found = find(textures[i], userID);
		}
		return found;
	}
}
