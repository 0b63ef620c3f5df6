// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: a mesh without geometry.
package javax.microedition.m3g;

/** A node drawn with one appearance per submesh; the stand-in keeps the appearances only. */
public class Mesh extends Node {
	private Appearance[] appearances;

	/** The placeholder mesh that Loader builds: one submesh with the given appearance. */
	Mesh(Appearance appearance) {
		appearances = new Appearance[] { appearance };
	}

	void copied() {
		super.copied();
		// the copy shares the appearances, as in M3G
		appearances = appearances.clone();
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}

	public void setAppearance(int index, Appearance appearance) {
		appearances[index] = appearance;
	}

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		for (int i = 0; found == null && i < appearances.length; i++) {
			found = find(appearances[i], userID);
		}
		return found;
	}
}
