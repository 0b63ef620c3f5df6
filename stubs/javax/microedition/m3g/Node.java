// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: scene-graph bookkeeping only.
package javax.microedition.m3g;

/** A scene-graph node: its parent, rendering enable and alpha factor. */
public abstract class Node extends Transformable {
	Node parent;
	private boolean renderingEnabled = true;
	private float alphaFactor = 1f;

	void copied() {
		super.copied();
		parent = null;
	}

	public Node getParent() {
		return parent;
	}

	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;
	}

	public boolean isRenderingEnabled() {
		return renderingEnabled;
	}

	public void setAlphaFactor(float alphaFactor) {
		this.alphaFactor = alphaFactor;
	}

	/**
	 * Sets transform to the one that takes this node's coordinates to target's. False, with
	 * transform untouched, when the two are in different trees.
	 */
	public boolean getTransformTo(Node target, Transform transform) {
		if (root() != target.root()) {
			return false;
		}
		Transform toTarget = target.toRoot();
		toTarget.invert();
		toTarget.postMultiply(toRoot());
		transform.set(toTarget);
		return true;
	}

	private Node root() {
		Node n = this;
		while (n.parent != null) {
			n = n.parent;
		}
		return n;
	}

	/** The product of the composite transforms from the root down to this node. */
	private Transform toRoot() {
		Transform result = new Transform();
		Transform local = new Transform();
		for (Node n = this; n != null; n = n.parent) {
			n.getCompositeTransform(local);
			Transform.mul(local.m, result.m);
			result.set(local);
		}
		return result;
	}
}
