// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: scene-graph bookkeeping only.
package javax.microedition.m3g;

import java.util.Vector;

/** A node holding child nodes. */
public class Group extends Node {
	private Vector children = new Vector();

	void copied() {
		super.copied();
		Vector originals = children;
		children = new Vector();
		for (int i = 0; i < originals.size(); i++) {
			addChild((Node) ((Node) originals.elementAt(i)).duplicate());
		}
	}

	/** As in M3G, a node has one parent: adding a child of another group is refused. */
	public void addChild(Node child) {
		if (child.parent == this) {
			return;
		}
		if (child.parent != null || child == this || child instanceof World) {
			throw new IllegalArgumentException("child already has a parent or is this group or a World");
		}
		child.parent = this;
		children.addElement(child);
	}

	public void removeChild(Node child) {
		if (children.removeElement(child)) {
			child.parent = null;
		}
	}

	public int getChildCount() {
		return children.size();
	}

	public Node getChild(int index) {
		return (Node) children.elementAt(index);
	}

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		for (int i = 0; found == null && i < children.size(); i++) {
			found = getChild(i).find(userID);
		}
		return found;
	}
}
