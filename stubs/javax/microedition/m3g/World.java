// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: scene-graph bookkeeping only.
package javax.microedition.m3g;

/** The top of a scene: its active camera and background. */
public class World extends Group {
	private Camera activeCamera;
	private Background background;

	public void setActiveCamera(Camera camera) {
		activeCamera = camera;
	}

	public void setBackground(Background background) {
		this.background = background;
	}

	public Background getBackground() {
		return background;
	}

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		if (found == null) {
			found = find(activeCamera, userID);
		}
		return found != null ? found : find(background, userID);
	}
}
