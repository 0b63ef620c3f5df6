// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: scene-graph bookkeeping only.
package javax.microedition.m3g;

/** Base of every scene object: a user id, find by id, and duplicate. */
public abstract class Object3D implements Cloneable {
	private int userID;

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	/** This object if it has the id, else the first match among the objects it refers to. */
	public Object3D find(int userID) {
		return this.userID == userID ? this : null;
	}

	/**
	 * A copy of this object. As in M3G, a Group's children are duplicated too, while components
	 * such as appearances, textures and images are shared with the original.
	 */
	public Object3D duplicate() {
		try {
			Object3D copy = (Object3D) clone();
			copy.copied();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new Error(e.toString());
		}
	}

	/** Called on a fresh copy to give it its own arrays and children. */
	void copied() {
	}

	static Object3D find(Object3D o, int userID) {
		return o == null ? null : o.find(userID);
	}
}
