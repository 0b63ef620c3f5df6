package unnamed;

/** Makes the animation players for the race's effect, marker and camera-rig nodes. */
final class TextPoolFactory {

	/** A new idle player with no clip and no target. */
	public final TextPool createController() {
		return new TextPool();
	}
}
