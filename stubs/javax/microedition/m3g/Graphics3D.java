// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: it draws no geometry.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * The renderer: binds an lcdui Graphics, keeps the viewport and camera. Rendering a World only
 * clears the viewport with the World's Background colour, when that Background clears colour.
 */
public class Graphics3D {
	private static Graphics3D instance;

	private Graphics target;
	private int viewportX;
	private int viewportY;
	private int viewportWidth;
	private int viewportHeight;
	private Camera camera;
	private final Transform cameraTransform = new Transform();

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	/** Binds an lcdui Graphics as the target of render. */
	public void bindTarget(Object target) {
		this.target = (Graphics) target;
	}

	public void releaseTarget() {
		target = null;
	}

	public void setViewport(int x, int y, int width, int height) {
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	/** Sets the camera and its transform; a null transform means identity. */
	public void setCamera(Camera camera, Transform transform) {
		this.camera = camera;
		if (transform == null) {
			cameraTransform.setIdentity();
		} else {
			cameraTransform.set(transform);
		}
	}

	/** The camera set by setCamera; its transform is copied into transform when that is not null. */
	public Camera getCamera(Transform transform) {
		if (transform != null) {
			transform.set(cameraTransform);
		}
		return camera;
	}

	/** Clears the viewport with the World's Background colour, if it clears colour; draws nothing else. */
	public void render(World world) {
		Background background = world.getBackground();
		if (background != null && background.isColorClearEnabled()) {
			int color = target.getColor();
			target.setColor(background.getColor() & 0xFFFFFF);
			target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
			target.setColor(color);
		}
	}
}
