/*
 * Draws a single-colour overlay over a 2D Graphics. The colour lives in a one-texel RGBA Image2D
 * used by a scaled Sprite3D in a World with a parallel camera, and render draws that world.
 * setColor rewrites the texel, setBlendMode changes the blending, and setViewportSize sets the
 * covered area. Depth test and depth writes are off and the background clears nothing, so the
 * colour is composited over what the Graphics already shows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

public final class SceneRenderer {
    private int   backgroundColor;
    private int   blendMode;
    private int   viewportWidth;
    private int   viewportHeight;
    private World world;
    private Image2D    colorImage;
    private CompositingMode compositingMode;
    private final byte[]    colorBytes;

    public SceneRenderer() {
        // Format 100 is Image2D.RGBA, giving a 1×1 image with four bytes per texel.
        this(new Image2D(100, 1, 1));
    }

    private SceneRenderer(final Image2D image) {
        this(image, 1.0F);
    }

    private SceneRenderer(final Image2D image, final float factor) {
        this.viewportWidth = 1;
        this.viewportHeight = 1;
        this.colorBytes = new byte[4];
        final Appearance appearance = new Appearance();
        (this.compositingMode = new CompositingMode()).setDepthTestEnable(false);
        this.compositingMode.setDepthWriteEnable(false);
        appearance.setCompositingMode(this.compositingMode);
        this.colorImage = image;
        final Node sprite = new Sprite3D(true, this.colorImage, appearance);
        // The 100-unit sprite is larger than the 90-unit parallel view height set below, so it
        // fills the whole viewport.
        sprite.setScale(100f, 100f, 1f);
        sprite.setAlphaFactor(1.0f);
        this.world = new World();
        final Camera camera = new Camera();
        this.world.addChild(camera);
        this.world.setActiveCamera(camera);
        final Background background = new Background();
        background.setColorClearEnable(false);
        background.setDepthClearEnable(false);
        this.world.setBackground(background);
        this.world.addChild(sprite);
        // Near -1 and far 1 bracket z = 0, where both the sprite and the camera sit, so the sprite
        // is never clipped.
        camera.setParallel(90.0f, 1.0f, -1.0f, 1.0f);
    }

    // Writes an ARGB colour into the single RGBA texel of the sprite image
    public final void setColor(final int color) {
        // M3G RGBA wants alpha last: 0x80FF0000 becomes bytes FF, 00, 00, 80, giving
        // half-transparent red.
        colorBytes[0] = (byte)(color >> 16);
        colorBytes[1] = (byte)(color >> 8);
        colorBytes[2] = (byte)color;
        colorBytes[3] = (byte)(color >> 24);
        this.colorImage.set(0, 0, 1, 1, this.colorBytes);
    }

    public final void setBlendMode(final int mode) {
        // mode must be one of the CompositingMode blending constants.
        this.compositingMode.setBlending(mode);
    }

    public final void setViewportSize(final int width, final int height) {
        this.backgroundColor = 0;
        this.blendMode = 0;
        this.viewportWidth = width;
        this.viewportHeight = height;
    }

    /**
     * The viewport stays 1×1 until setViewportSize is called; bindTarget and releaseTarget must
     * stay paired around the render.
     */
    public final void render(final Graphics graphics) {
        final Graphics3D instance;
        (instance = Graphics3D.getInstance()).bindTarget(graphics);
        instance.setViewport(0, 0, this.viewportWidth, this.viewportHeight);
        instance.render(this.world);
        instance.releaseTarget();
    }
}
