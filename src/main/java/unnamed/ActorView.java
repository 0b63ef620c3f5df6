/*
 * Runs one race screen on an M3G scene, driven by update and the screen state. In state 28, update
 * builds the world one numbered step per tick: camera and rig, the level from loadLevel, sprite
 * sheets, vehicle and effect nodes, node pools and the minimap. Entering state 31 places the
 * player, opponents, pursuers and props from a fixed pool of 30 Body objects. During play,
 * advanceWorld spawns traffic and markers, updateActors ticks each body and applies the lap,
 * checkpoint and gauge rules, and advanceCamera places the chase, action or cutscene camera.
 * handlePacket applies script commands from PacketReader, and drawElement renders the world after
 * renderActors and then draws the HUD panels.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * Screen that loads a level into an M3G world: scene groups, collision grid, checkpoints, texture
 * slots and per-character nodes.
 *
 * Screen that builds its 3D scene in numbered loading steps, one step per update, and then drives
 * the play, intro and tally states.
 *
 * Race screen. Command 31 rebuilds a race from the current mode, difficulty and level data.
 * resolveOutcome grades it, and renderActors turns each Body's first node on or off every frame.
 *
 * Draws the numbered HUD panels and the 3D race this. The static scratch arrays and
 * sharedTransform are shared by every instance.
 */
final class ActorView extends BaseScreen {
    /**
     * Static scratch vectors shared by every instance. loadLevel, advanceCamera, buildBatches,
     * projectUnit and the drawing helpers each fill one and read it back before calling anything
     * else that writes the same array, so new code must not hold one across such a call.
     */
    private static final int[] scratchA = new int[4];
	private static final int[] scratchB = new int[4];
	private static final int[] scratchY = new int[4];
    private static final int[] scratchB2 = new int[4];
   /**
    * Output array for projectUnit when drawMessageBox projects a unit; only its first two entries
    * are read afterwards.
    */
   private static final int[] scratchPair = new int[2];
	/**
	 * Public shared transform that each user resets with setIdentity before building a matrix in
	 * it. loadLevel, setupSpriteMatrix, updateRotation and spawnAttackMarker apply the result at
	 * once, so it carries no state between calls.
	 */
	public static final Transform tmpTransform = new Transform();
    /**
     * Set from the model's time limit on every restart (command 31) and copied into
     * model.timeLimit when a career result is saved.
     */
    private static int tickCount = 0;
	/**
	 * Slot rank of the current index, read on restart; menu action 27 compares it with the turn
	 * phase and stores it in chosenOption.
	 */
	private static int cursor;
    /**
     * Player depth when play first reaches state 32. Panel 18 measures progress from here, so a
     * grid placed past the start line still shows 0 %.
     */
    private int startDepth = 0;
    /**
     * Field initializers run after the BaseScreen constructor, so model is already set here. The
     * value is half the width minus a quarter: a 240-pixel screen gives 120 - 60 = 60, the width
     * of the progress bar in panel 18.
     */
    private final int barWidth = (this.model.getWidth() >> 1) - (this.model.getWidth() >> 2);
    /**
     * True from each restart until updateRedrawFlags sees the first frame of state 32, records
     * startDepth and clears it.
     */
    private boolean active = true;
    /**
     * Size of the 3D viewport, set in the constructor from the screen size and used by
     * drawElement, projectUnit and the aspect ratio of the camera.
     */
    private static int viewWidth;
    private static int viewHeight;
	private static int   viewCenterX;
	private static int aspectRatio;
	/**
	 * Body created by spawnPlayer (type 31). It is cleared when updateActors removes that body for
	 * falling far behind, which lets spawnPlayer create another one.
	 */
	private Body cameraUnit;
    // The game world's root node
    private World world;
    // The main camera
	private Camera camera;
	/**
	 * Built by lookAt in advanceCamera each tick; drawElement passes it through alignCamera and
	 * copies it onto the camera before rendering.
	 */
	private Transform cameraTransform;
	/**
	 * Filled by alignCamera in drawElement and used by projectUnit to map world points to screen
	 * pixels.
	 */
	private Transform viewTransform;
    /**
     * Parent of all level groups. drawElement replaces its transform each frame with an identity
     * or an X mirror.
     */
    private Group rootGroup;
    // The ground node groups
    private Group[] groups;
    /**
     * Rotation about Y set at the end of loadLevel from the direction of the first track segment.
     */
    private Transform cameraTransform2;
	/**
	 * Sky node from loading step 9. advanceCamera moves it to the eye position every tick so it
	 * stays centred on the viewer.
	 */
	private Node rootNode;
    /**
     * Shared texture (image 77) applied to most effect, marker and prop nodes.
     */
    private Image2D backdrop;
	/**
	 * Up to four vehicle textures. Slot 0 is always the player's, and initNodes fills slots 1 to 3
	 * in order of first use.
	 */
	private Image2D[]   textures;
    /** IDs of {@link #textures}. */
	private int[]       textureIds;
	/**
	 * Clear colour of the world's Background, taken from the model at construction.
	 */
	private int         backgroundColor;
	/**
	 * Cutscene ids chosen per mode on restart (command 31). triggerEvent plays the intro one on
	 * entering state 30, the win one in state 34 and the lose one in states 35 and 36.
	 */
	private byte        introCutscene;
    private byte winCutscene;
	private byte loseCutscene;
    /**
     * Index of the current race slot. It selects the reward tables in onEnterState(39), and menu
     * action 26 resolves the mode from it.
     */
    private int phase;
    /**
     * Race mode shared by all instances. It is set from the model in the constructor, switched
     * between 4 and 5 by onStateChanged and re-resolved by menu action 26; nearly every race rule
     * in this class branches on it.
     */
    public static int mode;
	/**
	 * Stage of the race, 0 at the start. In the shown paths only mode 6 moves it, to 1 once
	 * distance reaches the lap count in advanceWorld.
	 */
	private int             raceStage = 0;
    public static int phase2 = 0;
    /**
     * Number of level groups read by loadLevel. The arrays bounds and groups and the loop in
     * updateRenderVisibility all run over this count.
     */
    private byte groupCount;
    /** Bit flags; bit 2 selects explicit start and end markers. */
    private byte flags;
    /**
     * Track distance where the race starts: 0 on loop tracks, or the depth of the kind-23
     * checkpoint when flags bit 2 is set.
     */
    private int baseOffset;
	/**
	 * Groups that hold the start and finish lines. When updateRenderVisibility shows one of them,
	 * it places the two line markers.
	 */
	private int startMarkerGroup;
    /**
     * Track distance of the finish: the track length, or the depth of the kind-24 checkpoint when
     * flags bit 2 is set.
     */
    private int endDistance;
    private int endMarkerGroup;
	/**
	 * Minimap line set built in buildBatches and drawn by item 1 of drawItem; batchRenderer holds
	 * its view transform for that frame.
	 */
	private MeshBatch batch;
	private InputState batchRenderer;
    /**
     * True while the nearest car counted by the gauge is within 3.0 along and 2.0 across the
     * player; item 1 of drawItem then animates its icon.
     */
    private boolean closeToRival;
    /**
     * Gate indexes into markerDepths for mode 2 and checkpoint indexes of kind 17 for mode 1. Each
     * stays null in other modes, and updateActors skips checkpoint scoring when both are null.
     */
    private int[] lapIndexes;
    private int[] cellIndices;
    /**
     * Mode 1 points per counter row and checkpoint. Row 0 is the player; assignIndices gives rows
     * from 1 to the attackers. scores holds each row's total.
     */
    private static int[][] counters;
    public static int[] scores;
	/**
	 * Count of checkpoints or gates passed, raised by the mode 1 and mode 2 scoring paths.
	 */
	private int currentPos;
    /**
     * Runs up by delta on the player's frames in modes 1 and 2 and jumps from above 200 back to
     * -200.
     */
    private int penaltyTimer = 0;
	/**
	 * Mode 2 time allowances. baseGateTimes come from the model; gateTimes start 5000 above them
	 * and grow by the time carried over as gates are passed.
	 */
	private int[] gateTimes;
	private int[] baseGateTimes;
	/**
	 * Which mode 2 gates the player has reached; resolveOutcome needs the last one set.
	 */
	private boolean[] gatesPassed;
   /**
    * Mode 2 countdown. advanceWorld lowers it each tick and each gate refills it.
    */
   private int timeLeft;
	/**
	 * smoothedYaw eases toward targetYaw on each camera step; cameraYaw is the raw heading
	 * computed first in that step.
	 */
	private int smoothedYaw;
	private int targetYaw;
    /**
     * Wheel angle of the player car, eased toward the key limits by updateRotation.
     */
    private int steerAngle;
    /**
     * baseAngle is the heading of the player body taken from its direction; lastBase is that
     * heading plus the yaw offset that orients the model. Both are wrapped angles.
     */
    private int baseAngle;
    private int lastBase;
	private int cameraYaw;
	/**
	 * Nodes 19 and 20 of the player's vehicle set, shown only while the player body is visible.
	 */
	private Node        leftNode;
	private Node        rightNode;
	/**
	 * Optional player nodes 13 and 16, hidden whenever the player car is built or reset.
	 */
	private Group       accessoryA;
	private Group       accessoryB;
   /**
    * Effect controllers created for the player car in acquire; getHealth reads the clip time of
    * primaryTrail.
    */
   private TextPool primaryTrail;
    public TextPool renderer;
	/**
	 * Two groups built in loading step 8, each holding a side node and a headlight at mirrored X.
	 * acquire hangs them under the player's node 7, and updateRotation turns them by the yaw.
	 */
	private Group[] sideGroups = new Group[2];
	private Node[]      sideNodes    = new Node[2];
	private Node[]      headlightNodes = new Node      [2];
	private TextPool[]  leftHolders  = new TextPool[2];
	private TextPool[]  headlightAnims    = new TextPool       [2];
	/**
	 * Effect nodes from loading step 7. acquire detaches them and mounts them on the player's
	 * chassis group (node 4).
	 */
	private Node        headNode;
	private Node        exhaustNode;
	private TextPool    nitroAnim;
	private Node        armNode;
	private Node        brakeLightNode;
	/**
	 * Animators for armNode and brakeLightNode. attach loops animation 13 on headHolder, and
	 * detach stops both.
	 */
	private TextPool    headHolder;
	private TextPool    spinOutAnim;
	/**
	 * Five pooled marker nodes for each of two marker kinds and two for the start and finish line
	 * markers, each with its own animator. A slot is free when its animator is not active.
	 */
	private Node[] barNodesA;
    private Node[] barNodesB;
	private Node[] bushNodes;
	private TextPool[]  barSpritesA;
	private TextPool[]  barSpritesB;
	private TextPool[]  bushHolders;
   /**
    * Minimum gap of 200 between health-bar markers; spawnHealthBar refuses while it is positive,
    * and advanceWorld counts it down.
    */
   private int flashTimer;
    // Whether the game's HUD overlay is shown
    private boolean showOverlay = true;
	private ConvexQuad  leftBounds   = new ConvexQuad     ();
	private ConvexQuad  rightBounds   = new ConvexQuad  ();
	/**
	 * Set by script command 18. While set, advanceCamera jitters the eye every tick by up to
	 * shakeMax on each axis.
	 */
	private boolean         shakeEnabled = false;
	/**
	 * Eye offset added in lookAt, filled either by the fading shake or by the script shake.
	 */
	private int[] shakeVector =
	{
		0, 0, 0
	};
   /**
    * Body the chase camera follows. After a restart it is never null, because setCurrentTarget
    * falls back to playerCar.
    */
   private Body currentTarget;
	/**
	 * Body the camera looks at in startMode 1, and the focus-mode look anchor; it also falls back
	 * to playerCar.
	 */
	private Body        altTarget;
    // The Body that the player controls
    private Body playerCar;
   /**
    * The fixed pool of 30 bodies made in the constructor; acquire reuses inactive ones.
    */
   private Body[] units;
	/**
	 * cars is the pool in reverse order, bubble-sorted by depth. carsByRank holds only racers,
	 * ordered so the leader is last.
	 */
	private Body[]      cars;
    private Body[] carsByRank;
    /**
     * Nearest flag-4 bodies and nearest racers ahead of and behind the player by getOffset, found
     * each tick by updateActors and labelled by drawElement.
     */
    private Body nearestAhead;
    private Body nearestBehind;
    private Body nearestAheadAlt;
    private Body nearestBehindAlt;
	/**
	 * Offset of the nearest racer behind, or Integer.MIN_VALUE when there is none; the finish code
	 * turns it into steerBias.
	 */
	private int             behindGap;
    // The nitro gauge, which points fill (at most 6553600)
    private int nitroLevel;
	private boolean         nitroActive;
	private int             nitroCooldown;
	private int             nitroTicks;
	private int             spawnTimer;
	/**
	 * Field-of-view tween. While zooming, advanceCamera moves zoomLevel from zoomStart to
	 * zoomTarget over zoomDuration ticks.
	 */
	private boolean zooming;
	private int zoomTarget;
	private int zoomDuration;
	private int zoomElapsed;
    /**
     * Current field of view in fixed point, 75.0 when not zoomed. renderActors also shrinks
     * charged bodies when it is lower.
     */
    private int zoomLevel = 4915200;
	private int zoomStart;
    /**
     * Player's shortest lap time this race, -1 until one is recorded. Mode 5 keeps it across
     * restarts.
     */
    private int minGap;
    /**
     * Laps needed to finish in modes other than 3, 6 and 7; the constructor and loadLevel both set
     * it to 1.
     */
    private byte lapsToFinish;
	private int             cooldownTimer;
	private int             holdCount;
	/**
	 * Values from the difficulty row, set on each restart; keyUp, keyDown and levelIndex are
	 * derived from them.
	 */
	private static int          pitSpeed = 0;
	/**
	 * Also read once during class initialization by innerMarkerOffset and outerMarkerOffset,
	 * before any restart has set it.
	 */
	public static int           spanB;
	public static int           focusIndex;
	private static int          savedValue;
	private static int          savedLimit;
	public static int           scoreTotal;
	public static int           scoreBest;
	public static int           rank;
	public static int           bonusTotal;
	public static boolean       hasNearby;
	private int             effectTimer;
	private int             effectTarget;
    /**
     * Track built from the level's group points. Distance along it is the depth used by every
     * body, the camera and the checkpoints.
     */
    private TrackBuilder trackPath;
    /**
     * Axis-aligned box of each group in world X and Z; findRegion uses these boxes to assign
     * checkpoints to groups.
     */
    private Bounds[] bounds;
    /**
     * Depths of the kind-18 gates for mode 2, sorted ascending; only the first markerCount entries
     * are filled.
     */
    private int[] markerDepths;
    /**
     * Parallel per-checkpoint arrays in file order: lateral and depth from TrackBuilder.locate,
     * angle, group, kind, and whether the checkpoint has been spawned.
     */
    private int[] checkpointLaterals;
    private int[] checkpointDepths;
    private short[] angles;
    private short[] checkpointSlot;
	private short[]         checkpointNext;
    private byte[] checkpointKind;
    private boolean[] checkpointDone;
	/**
	 * Touch steering inputs. When anchorActive is set, updateRotation steers from their
	 * difference.
	 */
	public int anchorX;
	public int anchorY;
    /**
     * Extra yaw of the player model; updateRotation moves yawOffset toward it.
     */
    private int targetYawOffset;
   private int yawOffset;
	private int             cellCount;
    public int coinCount;
	private int             brakeForce;
	private int             hitCount;
	private int             yawCorrection;
	/**
	 * Phase of the vertical bob of the player model, advanced by speed times delta.
	 */
	private int             bobPhase;
	/**
	 * Start of each speed band, built by initOffsets.
	 */
	private int[]           bandOffsets;
	/**
	 * Body attached by attach. spinStage and spinTimer track the attachment until detach.
	 */
	private Body        spinTarget;
	private int             spinTimer;
	private int             spinElapsed;
	// 0 = none, 1 = attached, 2 = ready
	private int             spinStage;
	public  static boolean  halted;
	/**
	 * Bits 1 and 2 hold the two steering key groups pressed in the last key event; isFlagSet reads
	 * them.
	 */
	private int             pressedFlags;
    /**
     * String id of the mode's goal, returned by appendText for command 55.
     */
    private short goalTextId;
	/**
	 * Camera lean that pulls the eye and the sampled point closer as speed rises. pullBack pushes
	 * the eye back after a shake.
	 */
	private int             bodyLean;
	private int             pullBack;
	/**
	 * Chase offsets: followDistance along the track (negative is behind), followLateral across it
	 * and followHeight above it.
	 */
	private int             followDistance;
	private int             followLateral;
	private int             followHeight;
	/**
	 * Four homogeneous points reused by loadLevel for group corners and by setupSpriteMatrix for
	 * body footprints.
	 */
	private static int[][]  quadCorners = new int[4][4];
    /**
     * Bodies near the player registered by addEntity, at most 8. hasNearby is set once any is
     * added.
     */
    public int nearbyCount;
	private boolean         firstContact = true;
   /**
    * Laps counted by countLap. After each one, resultDelay gives 3500 of play before mode 3 grades
    * the result.
    */
   private int distance;
   private int resultDelay;
	private int             totalTime;
	private int             lapLimit;
	/**
	 * Gauge in fixed point, clamped to ±160.0 by applyShake. gaugeBonus saw-tooths for blinking,
	 * and gaugeAlt keeps the panel shown for 3000 after a change.
	 */
	private int gauge = 0;
	private int gaugeBonus = 0;
	private int gaugeAlt = 0;
	private LoadTask loadingTask;
	private int             retries;
	private Body[]      nearbyCars = new Body[8];
	/**
	 * Menu slot chosen by ensureSlot, -1 until its first use.
	 */
	private int    			slot       = -1;
	private long  			assetMask;
	/**
	 * Ticks left before loadStep tries the next sprite sheet.
	 */
	private long waitTicks;
	/**
	 * Next entry of the model's sprite table for loadStep.
	 */
	private int             loadIndex;
	private int loadingStep;
	/**
	 * Set while the mode 2 ten-second warning shows; that suppresses the approach text for the
	 * same gate.
	 */
	private static boolean  alertShown = false;
    /**
     * Set by endRace and cleared on restart; while set, gates no longer queue their time text.
     */
    private static boolean endingStarted = false;
    /**
     * Set to 1 in loading step 6. It picks the lap flag node in initNodes and gates boosting and
     * the nitro bar.
     */
    private int lapCount;
	private static byte     defaultIcon  = 1;
	private int             blinkFrame = 0;
    /** Three nodes per character. */
    private Node[][] nodeTable;
    /**
     * Nodes 1031 and 1032 textured with the backdrop. cornerA is passed to the blocker vehicles
     * unless they are type 8.
     */
    private Node cornerA;
	private Node      cornerB;
    private Node groundNode;
    private Node shieldNode;
	private Node backdropNode;
    private Node lapFlagNode;
    private Node lightNode;
    /** Set once updateState has switched the state; stops further updates. */
    private boolean finished;
   /**
    * Results of the two legs of modes 4 and 5; resolveOutcome needs both.
    */
   private boolean firstLegWon;
   private boolean secondLegWon;
	/**
	 * Two sprite animations: jumpSfx over the nearest cars and landSfx for the minimap icon when
	 * close to a rival.
	 */
	private Tween jumpSfx;
	private Tween landSfx;
	/**
	 * Footprints as {x0, z0, x1, z1}: large for type 19, small for types 30 and 31, default for
	 * the rest, used when a body has no model bounds.
	 */
	private static final int[] smallBounds = {-29491, -22937, 29491, 42598};
	private static final int[] largeBounds = {-36044, -95682, 36044, 95682};
	private static final int[] defaultBounds = {-22937, -16384, 22937, 16384};
	/**
	 * Script runner that calls back handlePacket. update advances it in states 29, 30, 32 to 36
	 * and 41.
	 */
	private PacketReader eventRouter  = new PacketReader(this, null);
	/**
	 * Camera mode: 0 chases currentTarget, 1 (set by command 8) looks from the focus point at
	 * altTarget.
	 */
	private int     startMode;
    /**
     * Body the action camera turns toward during a sequence started by setAction.
     */
    private Body anchorCar;
   /**
    * True from setAction until intro phase 4 ends. Together with slowMotion it slows advanceWorld
    * to a quarter.
    */
   private boolean sequenceActive;
	private int             introPhase;
	private int             introTimer;
   private boolean slowMotion;
   private boolean actionExtended;
	/**
	 * Set by script command 10. While set, advanceWorld also runs at a quarter of the tick.
	 */
	private static boolean  sfxOn;
	/**
	 * Height above the anchor car that the action camera aims at: 0x2666 plus the anchor's own
	 * height.
	 */
	private int             heightOffset = 9830;
   private int actionDuration;
	/**
	 * Field of view that zoomed actions ease to, restored to its default by each setAction.
	 */
	private int             actionZoom = 806092;
   /**
    * Tint countdown started by startCountdown; tintPhase cycles from 1000 down to 0 and sets the
    * tint strength.
    */
   private int tintTimer;
   private int tintPhase;
	private boolean         zoomedAction;
	/**
	 * True while cameraRig plays a cutscene. cutMode is set when certain cutscenes finish and
	 * keeps the rig camera after them.
	 */
	private boolean cutscenePlaying;
	private boolean         cutMode;
   /**
    * Hold after a cutscene ends before resetState, and the blend length that advanceCamera uses to
    * ease back from the rig pose.
    */
   private int animHold;
	private boolean blendActive;
    private int             blendEnd;
	/**
	 * Camera rig scene loaded in step 1. rigFrame and rigEyeNode are found by ids 10 and 11, and
	 * cameraRig animates them.
	 */
	private Node rigWorld;
	private Node rigFrame;
	private Node rigEyeNode;
	private TextPool cameraRig;
   /**
    * Track depth the camera is pinned to, or -1 to follow currentTarget. focusLateral is its side
    * offset, and focusSpeed is the coasting speed for event flag 8.
    */
   private int focusPosition;
	private int             focusLateral;
   private int focusSpeed;
	/**
	 * Glide target of script command 19: moveToX is a depth, moveToY a side offset and moveToZ an
	 * eye height. moveTicks is the time left.
	 */
	private int             moveToX;
	private int             moveToY;
    private int spawnCount2;
	private int             activeHero2;
	private int             alertShown2;
	private int             moveToZ;
	private int             moveTicks;
	/**
	 * Snap requests from commands 21 and 22. snapPending 1 makes the yaw jump; snapTicks 1 makes
	 * the glide jump.
	 */
	private int             snapPending;
	private int             snapTicks;
	/**
	 * Set in state 33 and by script command 8. While set, traffic and lap scoring stop, racing
	 * keys are ignored and, with turboEnabled, update runs at four times the tick.
	 */
	private static boolean confirmPending = false;
	private static int cooldown3 = 0;
   private boolean ready;
	private boolean         confirmed = false;
	private int             lastSteerSign = 0;
	private static int      slipAccum = 0;
	private static int      steerTarget = 0;
	private boolean         dirty;
	private static final int[] gearRatios;
    // Node set built once for the player's vehicle and reused afterwards.
    private Node[] mainNodes;
	/**
	 * Vehicle node pools: racerSets by model type, trafficSets and blockerSets of any type. The
	 * InUse arrays mark borrowed sets until release returns them.
	 */
	private Node[][]        racerSets;
	private boolean[]       racerSetInUse;
	private int[]           racerSetType;
	private Node[][]        trafficSets;
	private boolean[]       trafficSetInUse;
	private Node[][]        blockerSets;
	private boolean[]       blockerSetInUse;
   /**
    * Range of the side traffic timers, chosen per difficulty tier on restart and scaled by
    * scaleFactor.
    */
   private int spawnTimerMin = 1200;
   private int spawnTimerMax = 1600;
	/**
	 * Lateral offsets of the inner and outer track-side markers, fixed during class initialization
	 * from spanB.
	 */
	private static final int innerMarkerOffset;
	private static final int outerMarkerOffset;
	/**
	 * Traffic density from the model. A density of 0 turns both side spawns and markers off
	 * (baseFlags 3).
	 */
	private int playerCount;
	private int difficultyTier;
    /**
     * 1.0 divided by playerCount; spawn timers and distances are multiplied by it.
     */
    private int scaleFactor;
	/**
	 * flagBits bit 1 stops side traffic and bit 2 stops track-side markers. baseFlags is the
	 * restart value that popFlagDepth and reset restore.
	 */
	private int baseFlags;
	private int flagBits;
	/**
	 * Timers and travel budgets for spawning at the left front, the right front and the rear; a
	 * spawn happens when either of the pair runs out.
	 */
	private int leftSpawnTimer;
	private int rightSpawnTimer;
	private int leftSpawnDistance;
	private int rightSpawnDistance;
	/**
	 * Set by updateActors when a flag-1 body sits near the front (19.0) or rear (-1.0) spawn
	 * point, so advanceWorld does not spawn on top of it.
	 */
	private boolean frontBlocked;
	private boolean rearBlocked;
	private int rearSpawnTimer;
	private int rearSpawnDistance;
	/**
	 * Track point index of the marker segment ahead, or -1 once the player reaches it.
	 */
	private int markerSegment;
	private int innerMarkerTimer;
	private int outerMarkerTimer;
	/**
	 * Travel left before spawnOpponent may add the next pursuer, refilled from cooldownMin to
	 * cooldownMax.
	 */
	private int spawnCooldown;
	private int cooldownMin;
	private int cooldownMax;
	/**
	 * Number of blocker node sets to build, counted in loadLevel.
	 */
	private int blockerSetCount;
	private int spawnCount3;
	/**
	 * Pursuers spawned so far in modes 6 and 7 and by spawnOpponent, which stops at the lap count
	 * plus 2.
	 */
	private int spawnTotal;
	private int counterY;
	private int counterZ;
	/**
	 * Raised by incrementFinishedCount; the finish code reads carsByRank at its length minus this
	 * count.
	 */
	private int finishedCount;
	/**
	 * Nesting depth of pushFlagDepth calls.
	 */
	private int flagDepth;
	/**
	 * Set when the player finishes: positive when the player holds the finishedCount-th place from
	 * the end of carsByRank and a racer is behind. Modes 4 and 5 count the leg won when it is
	 * above 0.
	 */
	private int steerBias;
	/**
	 * Last whole second in which the mode 1 finish penalty was taken. rivalsFinished marks rivals
	 * 10, 11 and 12.
	 */
	private static int lastPenaltySecond;
	private static boolean[] rivalsFinished;
    private final int screenWidth = this.model.getWidth();
	private final int screenHeight = model.getScreenHeight();
	/**
	 * Loading needle angle in degrees: progress × 2 + 60, so 60 at 0 % and 260 at 100 %.
	 */
	private static int needleAngle;
	private short needleRadius  = 20;
	/**
	 * Touch state. pointer is -1 when up. dragStartX is 0 for a fresh press, 2 while an item is
	 * held and 1 after sliding off it; dragStartY is the held item.
	 */
	private int pointerX = -1;
	private int pointerY = -1;
	private int dragStartX = -1;
	private int dragStartY = -1;
    /**
     * Key bits produced by touch items. handleInput ORs them into the key state and clears them
     * after one use when keysConsumed is set.
     */
    private int actionFlags;
	private boolean keysConsumed = true;
	private int collisionCooldown;
	public  int tiltTimer;
    /**
     * Viewport rectangle filled by buildViewport.
     */
    private int[] cursorBuffer;
	/**
	 * Last key code and masked bits for each of the two isKeyPressed slots.
	 */
	private int[] touchHistory = new int[4];
	/**
	 * Counts down from 4000 and wraps outside result states.
	 */
	private int scrollOffset = 4000;
	/**
	 * HUD parts that need redrawing; updateRedrawFlags rebuilds the set each tick.
	 */
	private int redrawFlags;
	private int rankRedrawBit;
    /**
     * Reward bar highlights for state 39, moved on a timer by updateRedrawFlags and drawn by
     * panels 30 and 31.
     */
    private static boolean leftHeld;
    private static boolean defeatPending;
    private static int gameEndStep;
	/**
	 * Set when a race starts and when isBattleState stops the sounds; update then restarts the
	 * race music once a race state is current.
	 */
	private boolean musicStarted;
	private boolean pauseRequested;
    /**
     * Text buffers behind appendText: labelNone for the banner (command 35), labelSelect for the
     * queued label (command 14) and labelBack for command 47.
     */
    private final TextBuffer labelNone;
	private int flashBottom;
	private final TextBuffer  labelBack;
	/** The HUD's frames, drawn over the view: 19 the queued label, 33 the message, 49 labelBack. */
	private final ScreenState hud;
	/**
	 * Display times counted down in update outside result states: labelTimer for queued labels and
	 * bannerTimer for showMessage banners.
	 */
	private int labelTimer;
    private final TextBuffer labelSelect;
	private int bannerTimer;
   private static boolean blinking;
	/**
	 * -1 when idle. After a bonus ends it counts up to 1000, and the combo meter refills only
	 * after that.
	 */
	private int             bonusTimer    =     -1;
	/**
	 * Bonus meter in fixed point, full at 100.0. It drains while blinking and refills otherwise.
	 */
	private int             comboMeter     = 0x640000;
	/**
	 * Frame colour cycle of the gauge panel, stepped once per draw.
	 */
	private int             barPhase;
	private int             barStep;
	public  boolean         offTrack;
    /**
     * Mode 6 result, set by setAutoPlay and read by resolveOutcome.
     */
    private boolean autoPlay;
	private static final TextBuffer  labelEmpty;
	/**
	 * Time left on the fade started by startFade; messageShown makes the fade's end hide the
	 * message.
	 */
	private int fadeTimer;
	private boolean messageShown;
	private int             blinkToggle = 0;
	private int             lastHighlight = -1;
    /**
     * Rewards granted in state 39 (0 to 2) and the index of the first one shown.
     */
    public static int rewardCount;
    public static int rewardIndex;
    /**
     * Cursor stored by menu action 27 before state 39; it limits which rewards are granted.
     */
    private static int chosenOption;      
	
	static {
		int[] altRatios = {0, -32768, -57671, -69468};
		gearRatios = new int[]{0, -16357, -32820, -65640};
		// spanB has no initializer and nothing can write it before this block runs, so it is 0
		// here: innerMarkerOffset is fixed at -0x20000 and outerMarkerOffset at 0x10000, and later
		// restarts that set spanB do not move them.
		innerMarkerOffset = -spanB - 0x20000;
		outerMarkerOffset = spanB + 0x10000;
		lastPenaltySecond = 0;
		rivalsFinished = new boolean[]{false, false, false};
		needleAngle = 60;
	    labelEmpty = new TextBuffer("XXX");
		new TextBuffer(" ");
		new TextBuffer("/");
	}
		
	/**
	 * Sets phase2 to 40000 and fires script event 28.
	 */
	public static void startPhase() {
		phase2 = 40000;
		PacketReader.trigger(28);
	}
	
	
	/**
	 * Only mode 6 reacts to the new state. State 1 fires event 30 and switches units of type 4 to
	 * state 11 and units of type 32 to action 1. State 2 fires event 31. Every path stores the
	 * state in raceStage.
	 */
	private void setRaceStage(int state) {
		switch (mode) {
		case 6:
    		switch (state) {
    		case 1:
    			PacketReader.trigger(30);
    			// units always has 30 entries, built once in the constructor.
    			for (int i = 0; i < 30; i++) {
    				if (units[i].type == 4)
    					units[i].setState((short)11);
    				if (units[i].type == 32)
    					units[i].setAction(1);
    			}
    			raceStage = state;
    			return;
  
    		case 2:
    			PacketReader.trigger(31);
    			raceStage = state;
    			return;

    		default:
    			raceStage = state;
    			return;
    		}
 
		default:
			break;
		}
		raceStage = state;
	}


	public static int currentMode() {
		return mode;
	}
	
	public final byte getTrackFlags() { return this.flags;}
	public final int getTargetYawOffset() { return this.targetYawOffset;}
	
	
	/**
	 * Attaches body for a 2000-tick spin: shows armNode and loops animation 13 on it. spinStage
	 * becomes 1; isReady waits for stage 2.
	 */
	public final void attach (Body target) {
		spinTarget = target;
		spinStage = 1;
		spinTimer = 2000;
		spinElapsed = 0;
		armNode.setRenderingEnable(true);
	    headHolder.play(13, true, true);
	}
	
	
	/**
	 * Undoes attach and hides both effect nodes; resetEffects calls it on each restart.
	 */
	public final void detach() {
		spinTarget = null;
		spinStage = 0;
		spinTimer = 0;
		spinElapsed = 0;
		armNode.setRenderingEnable(false);
		brakeLightNode.setRenderingEnable(false);
		headHolder.stop();
		spinOutAnim.stop();
	}
	
	
	public final boolean isActive() {
		return spinStage != 0;
	}
	
	
	public final boolean isReady() {
		return spinStage == 2;
	}
	
	
	/**
	 * True only when this steering bit is held alone. pressedFlags 1 gives isFlagSet(1) true,
	 * while 3 (both sides) gives false for either flag.
	 */
	public final boolean isFlagSet(int flag) {
		int opposite = flag == 1 ? 2 : 1;
		if ((pressedFlags & flag) != 0 && 
			(pressedFlags & opposite) == 0) return true;
		return false;
	}

	
	/**
	 * Moves the gauge by amount through applyShake, which also clamps it and restarts the gaugeAlt
	 * display hold.
	 */
	private void addProgress(int amount) {
        gauge += amount;
        applyShake(gauge);
    }
	
	
	/**
	 * Registers a body near the player in the first of 8 free slots; a full table ignores it. The
	 * first body of an encounter also starts an action camera on it, a 2000 tint, a banner and a
	 * script event chosen by mode.
	 */
	public final void addEntity(Body unit) {		
		hasNearby = true;
		if (nearbyCount == 0) {
			firstContact = true;
		}
		int i;
		boolean added = false;
		if (nearbyCount < 8) {
			for (i = 0; i < 8; ++i) {
				if (nearbyCars[i] == null) {
					nearbyCars[i] = unit;
					++nearbyCount;
					added = true;
					break;
				}
			}
		}
		if (!added) return;
		
		if (nearbyCount == 1) {
			if (model.stage == 4 && distance < 1)
				PacketReader.trigger(22);
			// firstContact is set again whenever the table was empty, so only the first arrival of
			// each encounter outside a confirm starts the camera.
			if (!confirmPending && firstContact) {
				firstContact = false;
				// Bodies slower than 2.0 get action 3, faster ones the zoomed action 0.
				if (Math.abs(unit.getVelocity()) < 131072)
                    startAction(unit, 3);
				else startAction(unit, 0);				
				this.startCountdown(2000);
				showTextId(257, true, false);
				if (mode == 3 && model.getCurrentIndex() != 2) {
					PacketReader.trigger(23);
				} else if (mode == 7) {
					PacketReader.trigger(24);
				} else if (mode == 6) {
					PacketReader.trigger(25);
				}
			}
		}
		// A new encounter, or a negative gauge, puts the gauge back to 0.
		if (gauge < 0 || nearbyCount == 1) {
			applyShake(0);
			gaugeBonus = 0;
		}
	}
	
	
	/**
	 * Frees the body's slot. A body not in the table leaves the count unchanged.
	 */
	public final void removeEntity(Body unit) {
		for (int i = 0; i < 8; ++i) {
			if (nearbyCars[i] == unit) {
				nearbyCars[i] = null;
				--nearbyCount;
				return;
			}
		}
	}


	/**
	 * Ends the encounter: each registered body is released, the counters are cleared, side
	 * spawning returns to baseFlags and banner 258 shows.
	 */
	private void reset() {
		for (int i = 0; i < 8; ++i) {
			if (nearbyCars[i] != null) {
				nearbyCars[i].release();
				nearbyCars[i] = null;
			}
		}
		hasNearby = false;
		nearbyCount = 0;
		spawnCount3 = 0;
		flagBits = baseFlags;
		showTextId(258, true, false);
	}
	
    
	public final Body[] getEntities() {
		return nearbyCars;
	}
	
	public final int getEntityCount() {
		return nearbyCount;
	}
	 

    public ActorView(GameModel model, StringTable strings, ScreenState state, GameConfig configStore) {
		super(model, strings, state, configStore);
		// loadStep loads the sheets of the sprite table that carry the race's flag 0x04
		assetMask = 4;
		model.getScreenHeight();
		model.getScreenHeight();
		// Fixed-size text buffers reused for the banner, the back label and the queued label.
		labelNone = new TextBuffer(32);
		labelBack = new TextBuffer(32);
		labelSelect = new TextBuffer(32);
		// HUD frames drawn over the view; setScreen links them back so their callbacks reach this
		// screen.
		hud = new ScreenState(strings, configStore, ResourceIds.RES_HUD);
		hud.setScreen(this);
		new TextBuffer(32);

    	// mode must be set before setRaceStage(0), because setRaceStage branches on it.
    	mode = model.getModeId();
		phase = model.getCurrentIndex();
		setRaceStage(0);
		// Loop tracks need one lap; loadLevel sets the same value for point-to-point tracks.
		lapsToFinish = (byte) 1;
		backgroundColor = model.getBackgroundColor();
		flags = model.getFlags(model.getSelection());
	    trackPath = new TrackBuilder();
		// The 30 bodies are created once, here, and setRaceStage and updateAll rely on that count.
		if (units == null) {

		    Body[] bodies = new Body[30];
			for (int i = 0; i < 30; i++) {
				bodies[i] = new Body(this);
			}
			this.units = bodies;
			// cars has the size of units; fillCarOrder fills it on each restart.
			cars = new Body[30];
		}
		// Starts the gauge at 0 and its display hold.
		applyShake(0);

		// 3D initialization
		viewWidth = screenWidth;
		viewHeight = screenHeight;

		// aspectRatio is the fixed-point quotient of width over height, and viewCenterX is the
		// horizontal centre of the this. Both are set before updateViewport so that it sees the
		// current screen size.
		aspectRatio = FixedMath.div(viewWidth, viewHeight);
		viewCenterX = 0 + (viewWidth >> 1);
		updateViewport();
	}
    
    
    /**
     * Resets the loading needle, picks the mode's goal text and plays sound 28.
     */
    public final void resetLoading() {
        needleAngle = 60;
        goalTextId = GameModel.getModeGoalText(mode);
        model.playSound(28);
    }
    

    /**
     * Returns the chosen menu slot, selecting entry 0 of menu 1 the first time it is needed.
     */
    private final int ensureSlot() {
		if (slot != -1) {
			return slot;
		} else {
			state.select(0, 1);
			return slot = 0;
		}
	}

    
    /**
     * Requests a collection and sleeps 100 ms, so the VM can reclaim memory between heavy loading
     * steps.
     */
    private static void collectGarbage() {
    	System.gc();
    	try {
			Thread.sleep(100L);
		} catch (InterruptedException _ex) {
    	}
    }

    
    /**
     * Moves and poses each active, unremoved body without any race rules; states 34 to 36 use it
     * so bodies keep moving after the finish.
     */
    private final void updateAll() {
		for (int i = 0; i < this.units.length; i++) {
			Body unit;
			if (((unit = this.units[i]).isActive()) && (!unit.isRemoved())) {
				unit.updateMotion();
				unit.updateNode();
			}
		}
	}

    
    /**
     * Loads the sprite sheets whose table flags match assetMask, one sheet per pass with 64 ticks
     * between passes, moving loadProgress from 40 to 50. It returns true once progress is exactly
     * 50, which needs loadIndex equal to entryCount, because 10 × loadIndex / entryCount reaches
     * 10 only then.
     */
    private boolean loadStep(int deltaTime) {
        ResourceCache assets = model.getAssets();

        if (waitTicks <= 0) {
            int loaded = 0;

            // The loop ends after one load, successful or failed, or at the end of the table, so the
            // load cost is spread across frames.
            while (loaded < 1 && loadIndex < model.entryCount) {
                // Entries come in pairs of longs: the asset id, then its flag bits.
                int index = loadIndex << 1;
                int assetId = (int) GameModel.entries[index];
                long entryFlags = GameModel.entries[index + 1];

                if ((entryFlags & assetMask) != 0) {
                    if (SpriteSheet.load(assets, assetId)) {
                         loaded++;
                    } else {
                        // a failed load ends the pass and is retried at the same index in the next one
                        break;
                    }
                }

                loadIndex++;

                // Example: 20 entries and loadIndex 10 give 40 + 100 / 20 = 45.
                loadProgress = 40
                        + 10 * loadIndex
                        / model.entryCount;
            }

            // Every pass, whether it loaded a sheet, failed or found nothing, waits 64 ticks
            // before the next one.
            waitTicks = 64;
        } else {
            waitTicks = waitTicks - deltaTime;
        }

        if (loadProgress == 50) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * playerCar is reset before its index is registered as entry 0, so the entry points at the
     * fresh state.
     */
    private void resetScene() {
		blinking = false;
		bonusTimer = -1;
		GameModel.fill(shakeVector, 0);
		moveTicks = 0;
		targetYawOffset = 0;
        yawOffset = 0;
		lastBase = baseAngle;
		steerAngle = 0;
		pressedFlags = 0;
		updateRotation(0);
		playerCar.reset();
		PacketReader.setVar(0, playerCar.getModelType());
		leftNode.setRenderingEnable(false);
		rightNode.setRenderingEnable(false);
		if (accessoryA != null)
			((Node) accessoryA).setRenderingEnable(false);
		if (accessoryB != null)
			((Node) accessoryB).setRenderingEnable(false);
		leftHolders[1].stop();
		leftHolders[0].stop();
		sideNodes[1].setRenderingEnable(false);
		sideNodes[0].setRenderingEnable(false);
		headlightAnims[1].stop();
		headlightAnims[0].stop();
		headlightNodes[1].setRenderingEnable(false);
		headlightNodes[0].setRenderingEnable(false);
		headNode.setRenderingEnable(false);
		exhaustNode.setRenderingEnable(false);
		armNode.setRenderingEnable(false);
		brakeLightNode.setRenderingEnable(false);
    }

	// ---- level loading ----
    public static int trafficLateral;
    public static int keyDown;
    public static int levelIndex;
    public static int boostTime;
    public static boolean pausePressed;

    /**
     * Reads the level stream: texture entries, placed groups with their parts and track points,
     * then checkpoints. It builds the scene groups, the per-group bounds, the TrackBuilder path
     * and the checkpoint arrays, then derives the start and end distances, the mode 1 and 2
     * scoring tables, the blocker pool size and the initial camera heading. Mirroring in X and Z
     * comes from the track settings and is applied to positions, angles and paired checkpoint
     * kinds.
     */
    private void loadLevel(short levelId) {
        try {
            GameModel model = this.model;
            ResourceCache cache = model.getAssets();
            // Clears points from a previous level before the new ones are added.
            this.trackPath.reset();

            // Level resource: texture count first
            InputStream inputStream = cache.openStream(levelId);

            DataInputStream dataInputStream = new DataInputStream(inputStream);
            byte textureCount = dataInputStream.readByte();
            new StringBuffer().append("").append(textureCount).append(" : ").append(levelId).append(
                    "more than one texture is not supported yet");

            Image2D terrainImage = null;

            for (byte i = 0; i < textureCount; i++) {
                byte terrainIndex = this.model.terrainIndex(this.model.currentTrack());
                // Each entry's short is only read past. The image always comes from the current
                // track's terrain table, so with several entries the last lookup is kept.
                dataInputStream.readShort();
                terrainImage = cache.getImage2D(Tables.terrainTextures[terrainIndex]);
            }

            collectGarbage();

            int[] scratch = scratchA;
            int[][] offsets = quadCorners;
            // Group count byte. Each group record follows: X and Z as ints, a rotation short, a
            // flag byte, an object id, then a part count and part ids.
            this.groupCount = dataInputStream.readByte();

            this.rootGroup = new Group();
            this.groups = new Group[this.groupCount];
            this.world.addChild(this.rootGroup);

            collectGarbage();

            // Mirror settings of the current track. flipX negates X of points and corners; flipZ
            // only negates angles in this part.
            boolean flipZ = model.mirrorZ(model.currentTrack()) == 1;
            boolean flipX = model.mirrorX(model.currentTrack()) == 1;

            this.bounds = new Bounds[this.groupCount];
            Transform transform = tmpTransform;

            for (int i = 0; i < this.groupCount; i++) {
                int posX = dataInputStream.readInt();
                int posZ = dataInputStream.readInt();
                short rotation = dataInputStream.readShort();
                byte partFlags = dataInputStream.readByte();
                // Bit 0 of the part flags mirrors this group's parts in X through the transform's
                // scale.
                boolean flipPart = (partFlags & 1) != 0;
                short objectId = Lookup.remap[dataInputStream.readShort()];

                transform.setIdentity();

                GameModel.translate(transform, posX, 0, posZ);

                if (flipPart) {
                    GameModel.scale(transform, -65536, 65536, 65536);
                }

                // The rotation short is shifted into fixed point and negated before turning about
                // Y.
                GameModel.rotate(transform, -(rotation << 16), 0, 65536, 0);

                Group group = new Group();
                group.setTransform(transform);
                // Groups start hidden; updateRenderVisibility shows those near the camera.
                group.setRenderingEnable(false);
                byte partCount = dataInputStream.readByte();

                while (partCount-- > 0) {
                    Node part = cache.getNodeFromTable(Lookup.remap[dataInputStream.readShort()]);
                    part.setScale(0.1F, 0.1F, 0.1F);
                    // Part mode 2, or 6 for a mirrored group, with 0x10 added when the whole track
                    // is mirrored in X; applyFlags interprets these bits.
                    int partMode = 2;

                    if (flipPart) {
                        partMode = 6;
                    }

                    if (flipX) {
                        partMode |= 0x10;
                    }

                    GameModel.applyFlags(part, partMode);

                    GameModel.applyTexture(part, terrainImage);

                    group.addChild(part);
                }

                this.rootGroup.addChild(group);
                this.groups[i] = group;

                int[][] points = model.objectPoints(objectId);

                for (int j = 0; j < points.length; j++) {
                    // Each object point is copied with w = 1.0 and moved into world space by the
                    // group transform.
                    System.arraycopy(points[j], 0, scratch, 0, 3);
                    scratch[3] = 65536;
                    GameModel.transformPoint(transform, scratch);

                    int angle = points[j][3];

                    // Each mirror negates the angle once, so two mirrors cancel: a mirrored part
                    // on an X-mirrored track keeps its angle but has its X negated.
                    if (flipPart) {
                        angle = -angle;
                    }
                    if (flipX) {
                        scratch[0] = -scratch[0];
                        angle = -angle;
                    }

                    if (flipZ) {
                        angle = -angle;
                    }

                    // Every point records its group index, so the track can tell which group a
                    // distance lies in.
                    this.trackPath.addPoint(scratch[0], scratch[1], scratch[2], angle, partFlags, i);
                }

                // Corners of the object's rectangle, transformed like the group
                int[] area = model.objectBounds(objectId);
                // The four corners pair area[0] or area[2] for X with area[1] or area[3] for Z, at
                // height 0 with w = 1.0.
                offsets[0][0] = area[0];
                offsets[0][1] = 0;
                offsets[0][2] = area[1];
                offsets[0][3] = 65536;
                offsets[1][0] = area[0];
                offsets[1][1] = 0;
                offsets[1][2] = area[3];
                offsets[1][3] = 65536;
                offsets[2][0] = area[2];
                offsets[2][1] = 0;
                offsets[2][2] = area[1];
                offsets[2][3] = 65536;
                offsets[3][0] = area[2];
                offsets[3][1] = 0;
                offsets[3][2] = area[3];
                offsets[3][3] = 65536;

                GameModel.transformPoint(transform, offsets[0]);
                GameModel.transformPoint(transform, offsets[1]);
                GameModel.transformPoint(transform, offsets[2]);
                GameModel.transformPoint(transform, offsets[3]);

                // X mirroring is applied after the transform, the same way as for the track
                // points.
                if (flipX) {
                    offsets[0][0] = -offsets[0][0];
                    offsets[1][0] = -offsets[1][0];
                    offsets[2][0] = -offsets[2][0];
                    offsets[3][0] = -offsets[3][0];
                }

                // The box is the min and max over the transformed corners, so a rotated group gets
                // an axis-aligned box that encloses it.
                this.bounds[i] = new Bounds();
                int minX = Math.min(Math.min(offsets[0][0], offsets[1][0]),
                        Math.min(offsets[2][0], offsets[3][0]));
                int minZ = Math.min(Math.min(offsets[0][2], offsets[1][2]),
                        Math.min(offsets[2][2], offsets[3][2]));
                int maxX = Math.max(Math.max(offsets[0][0], offsets[1][0]),
                        Math.max(offsets[2][0], offsets[3][0]));
                int maxZ = Math.max(Math.max(offsets[0][2], offsets[1][2]),
                        Math.max(offsets[2][2], offsets[3][2]));
                Bounds bounds = this.bounds[i];
                bounds.minX = minX;
                bounds.minZ = minZ;
                bounds.maxX = maxX;
                bounds.maxZ = maxZ;
            }

            collectGarbage();

            // Builds the path once all points are in; flags bit 2 clear makes it a closed loop.
            this.trackPath.build((flags & 2) == 0, flipZ);
            // Checkpoint records follow: X and Z as ints, a rotation short and a kind id remapped
            // through Lookup.
            short checkpointCount = dataInputStream.readShort();

            int[] located = scratchA;
            int[] xs = new int[checkpointCount];
            int[] ys = new int[checkpointCount];
            byte[] kinds = new byte[checkpointCount];
            byte[] markerKinds = new byte[checkpointCount];
            int[] markerXs = new int[checkpointCount];
            int[] markerYs = new int[checkpointCount];
            int markerCount = 0;
            short[] rotations = new short[checkpointCount];
            short[] regions = new short[checkpointCount];
            boolean[] done = new boolean[checkpointCount];

            for (int i = 0; i < checkpointCount; i++) {
                int posX = dataInputStream.readInt();
                int posZ = dataInputStream.readInt();
                rotations[i] = dataInputStream.readShort();
                kinds[i] = (byte) Lookup.remap[dataInputStream.readShort()];

                // Mirroring swaps the paired kinds 12/13 and 14/15
                if (flipX) {
                    posX = -posX;
                    if (kinds[i] == 12) {
                        kinds[i] = 13;
                    } else if (kinds[i] == 13) {
                        kinds[i] = 12;
                    }

                    if (kinds[i] == 14) {
                        kinds[i] = 15;
                    } else if (kinds[i] == 15) {
                        kinds[i] = 14;
                    }
                }

                // Mirroring in Z turns kinds 12 and 13 by 180 degrees and swaps 14 with 15 again,
                // so with both mirrors kinds 14 and 15 end up unchanged.
                if (flipZ) {
                    if (kinds[i] == 12 || kinds[i] == 13) {
                        rotations[i] = (short) ((rotations[i] + 180) % 360);
                    }

                    if (kinds[i] == 14) {
                        kinds[i] = 15;
                    } else if (kinds[i] == 15) {
                        kinds[i] = 14;
                    }
                }

                // A checkpoint outside every group box keeps zero position and group 0 in these
                // arrays.
                byte region;
                if ((region = findRegion(posX, posZ, -1)) != -1) {
                    regions[i] = (short) region;
                    // locate turns the world position into track coordinates in located; [0] is
                    // stored as the lateral value and [1] as the depth.
                    this.trackPath.locate(located, posX, posZ, region, flipZ);

                    if (flipX && (kinds[i] == 12 || kinds[i] == 13)) {
                        located[0] = -located[0];
                    }
                    xs[i] = located[0];
                    ys[i] = located[1];

                    done[i] = false;

                    // Kind-18 checkpoints are the mode 2 gates collected for markerDepths.
                    if (kinds[i] == 18) {
                        markerKinds[markerCount] = kinds[i];
                        markerXs[markerCount] = xs[i];
                        markerYs[markerCount] = ys[i];
                        markerCount++;
                    }
                }
            }
            dataInputStream.close();

            // Sort the markers by their second coordinate
            for (int i = 0; i < markerCount; i++) {
                // Example: depths {30, 10, 20} become {10, 20, 30}, with their X values swapped
                // alongside.
                for (int j = i + 1; j < markerCount; j++) {
                    if (i < checkpointCount && j < checkpointCount && markerYs[j] <= markerYs[i]) {
                        int swap = markerYs[j];
                        markerYs[j] = markerYs[i];
                        markerYs[i] = swap;
                        swap = markerXs[j];
                        markerXs[j] = markerXs[i];
                        markerXs[i] = swap;
                    }
                }
            }

            // Only the first markerCount entries of markerDepths are sorted marker values; the rest
            // stay 0. checkpointLaterals and checkpointDepths hold the located coordinates of every
            // checkpoint, in file order.
            this.markerDepths = markerYs;
            this.checkpointLaterals = xs;
            this.checkpointDepths = ys;
            this.angles = rotations;
            this.checkpointSlot = regions;
            this.checkpointKind = kinds;
            this.checkpointDone = done;

            int start = 0;
            int end = this.trackPath.getLength();

            // On point-to-point tracks the kind-23 and kind-24 checkpoints give the start and
            // finish depths.
            if ((flags & 2) != 0) {
                int startIndex = GameModel.indexOf(23, this.checkpointKind);
                start = this.checkpointDepths[startIndex];

                int endIndex = GameModel.indexOf(24, this.checkpointKind);
                end = this.checkpointDepths[endIndex];
                this.lapsToFinish = 1;
            }

            this.baseOffset = start;
            this.endDistance = end;

            // Mode 1: one score row for the player and one per opponent, and one column per
            // kind-17 checkpoint. Example: kinds {0, 17, 3, 17} give cellIndices {1, 3}.
            if (mode == 1) {
                int size = this.model.opponents().length + 1;
                counters = new int[size][];
                scores = new int[size];
                int cellTotal = GameModel.countOf(17, this.checkpointKind);

                if (cellTotal > 0) {
                    this.cellIndices = new int[cellTotal];
                    int last = -1;

                    for (int i = 0; i < cellTotal; i++) {
                        last = GameModel.indexOf(17, this.checkpointKind, last + 1);
                        this.cellIndices[i] = last;
                    }

                    for (int i = 0; i < counters.length; i++) {
                        counters[i] = new int[cellTotal];
                    }
                }
            }

            // Mode 2: each gate's time is its base plus 5000. lapIndexes is simply 0 to n-1
            // because markerDepths is already sorted in gate order.
            if (mode == 2) {
                int lapTotal = GameModel.countOf(18, this.checkpointKind);

                if (lapTotal > 0) {
                    this.lapIndexes = new int[lapTotal];

                    for (int i = 0; i < lapTotal; i++) {
                        this.lapIndexes[i] = i;
                    }

                    this.baseGateTimes = this.model.getGateTimes();
                    this.gateTimes = new int[this.baseGateTimes.length];

                    for (int i = 0; i < this.baseGateTimes.length; i++) {
                        this.gateTimes[i] = this.baseGateTimes[i] + 5000;
                    }

                    this.gatesPassed = new boolean[lapTotal];
                }
            }

            GameModel.applyFlags(this.rootGroup, 8);
            this.blockerSetCount = 0;
            // blockerSetCount adds up checkpoints of kinds 4 and 6, the model's extra objects, 3 more in
            // modes 3, 6 and 7, and the counts of extra types 7 and 8.
            for (int i = 0; i < this.checkpointKind.length; i++) {
                if (this.checkpointKind[i] == 4 || this.checkpointKind[i] == 6) {
                    this.blockerSetCount++;
                }
            }

            // Example: two kind-4 checkpoints, one extra object, mode 3 and an extra type 7 with
            // count 2 give 2 + 1 + 3 + 2 = 8 blocker sets.
            this.blockerSetCount += this.model.extraObjectCount();

            if (mode == 3 || mode == 7 || mode == 6) {
                this.blockerSetCount += 3;
            }

            byte[] extraTypes = this.model.extraTypes();
            byte[] extraCounts = this.model.extraCounts();

            for (int i = 0; i < extraTypes.length; i++) {
                if (extraTypes[i] == 7 || extraTypes[i] == 8) {
                    this.blockerSetCount += extraCounts[i];
                }
            }

            // Face the camera along the dominant direction of the first track segment
            int[] first = {0, 0, 0};
            int[] second = {0, 0, 0};

            this.trackPath.getPoint(0, first);
            this.trackPath.getPoint(1, second);
            int dx = second[0] - first[0];
            int dz = second[2] - first[2];
            int heading = 0;

            // Example: a first segment with dx 5 and dz -2 faces 90; dx 1 and dz -4 faces 180.
            // When |dz| is at least |dx| and dz is not negative, the heading stays 0.
            if (Math.abs(dx) > Math.abs(dz)) {
                if (dx < 0) {
                    heading = -90;
                } else {
                    heading = 90;
                }
            } else if (dz < 0) {
                heading = 180;
            }

            this.cameraTransform2 = new Transform();
            this.cameraTransform2.postRotate(heading, 0.0F, 1.0F, 0.0F);
        } catch (Throwable thrown) {
            // Every failure, checked or not, leaves through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Fills up to four vehicle texture slots (the player first, then opponents, traffic, extra
     * types and the oncoming type when enabled). It then loads the shared backdrop-textured nodes
     * and builds three textured nodes for each vehicle type whose texture is available; types
     * using textures 77 or 78 get the backdrop or the secondary image directly.
     */
    private final void initNodes() {
        GameModel model = this.model;
        ResourceCache cache = model.getAssets();
        int[] ids = new int[4];
        this.textureIds = ids;
        Image2D[] images = new Image2D[4];
        this.textures = images;

        short playerTexture = model.textureOf(model.getPlayerCharacter());
        Image2D playerImage = cache.getImage2D(playerTexture);
        Image2D backdropImage = cache.getImage2D(77);
        ids[0] = playerTexture;
        images[0] = playerImage;
        this.backdrop = backdropImage;
        Image2D secondaryImage = cache.getImage2D(78);

        int[] opponents = model.opponents();
        int count = opponents.length;

        int i;
        int slot;
        int free;
        short textureId;
        for (i = 0; i < count; ++i) {
            textureId = model.textureOf(opponents[i]);

            // Searches the slots for this texture; slot equals the length when it is not loaded
            // yet.
            for (slot = 0; slot < this.textureIds.length && this.textureIds[slot] != textureId; ++slot) {
                ;
            }

            if (slot == this.textures.length) {
                // The free-slot search starts at 1, because slot 0 holds the player. When slots 1
                // to 3 are taken the texture is skipped, and types using it get no nodes.
                free = 0;
                do {
                    ++free;
                } while (free < this.textures.length && this.textures[free] != null);

                if (free < this.textures.length && this.textures[free] == null) {
                    this.textures[free] = cache.getImage2D(textureId);
                    this.textureIds[free] = textureId;
                }
            }
        }

        int[] secondary = model.getTrafficTypes();
        count = secondary.length;
        for (i = 0; i < count; ++i) {
            textureId = model.textureOf(secondary[i]);

            for (slot = 0; slot < this.textureIds.length && this.textureIds[slot] != textureId; ++slot) {
                ;
            }

            if (slot == this.textures.length) {
                free = 0;
                do {
                    ++free;
                } while (free < this.textures.length && this.textures[free] != null);

                if (free < this.textures.length && this.textures[free] == null) {
                    this.textures[free] = cache.getImage2D(textureId);
                    this.textureIds[free] = textureId;
                }
            }
        }

        byte[] extraTypes = model.extraTypes();
        count = extraTypes.length;

        for (i = 0; i < count; ++i) {
            textureId = model.textureOf(extraTypes[i]);

            for (slot = 0; slot < this.textureIds.length && this.textureIds[slot] != textureId; ++slot) {
                ;
            }

            if (slot == this.textures.length) {
                free = 0;
                do {
                    ++free;
                } while (free < this.textures.length && this.textures[free] != null);

                if (free < this.textures.length && this.textures[free] == null) {
                    this.textures[free] = cache.getImage2D(textureId);
                    this.textureIds[free] = textureId;
                }
            }
        }

        if (this.model.oncomingFlag() > 0) {
            textureId = model.textureOf(8);
            for (slot = 0; slot < this.textureIds.length && this.textureIds[slot] != textureId; ++slot) {
                ;
            }

            if (slot == this.textures.length) {
                free = 0;
                do {
                    ++free;
                } while (free < this.textures.length && this.textures[free] != null);

                if (free < this.textures.length && this.textures[free] == null) {
                    this.textures[free] = cache.getImage2D(textureId);
                    this.textureIds[free] = textureId;
                }
            }
        }

        this.backdropNode = cache.getNodeFromTable(1044);
        GameModel.applyTexture(this.backdropNode, backdropImage);

        Node lapNode;
        // Loading step 6 sets lapCount to 1 just before this runs, so node 1039 is the one taken
        // there.
        switch (this.lapCount) {
            case 2:
                lapNode = cache.getNodeFromTable(1040);
                break;
            case 3:
                lapNode = cache.getNodeFromTable(1041);
                break;
            case 4:
                lapNode = cache.getNodeFromTable(1042);
                break;
            default:
                lapNode = cache.getNodeFromTable(1039);
                break;
        }

        GameModel.applyTexture(lapNode, backdropImage);
        this.lapFlagNode = lapNode;
        Node border = cache.getNodeFromTable(1035);
        GameModel.applyTexture(border, backdropImage);
        this.lightNode = border;
        this.cornerA = cache.getNodeFromTable(1031);
        GameModel.applyTexture(this.cornerA, backdropImage);
        this.cornerB = cache.getNodeFromTable(1032);
        GameModel.applyTexture(this.cornerB, backdropImage);
        this.groundNode = cache.getNodeFromTable(1024);
        GameModel.applyTexture(this.groundNode, backdropImage);
        this.shieldNode = cache.getNodeFromTable(1036);
        GameModel.applyTexture(this.shieldNode, backdropImage);

        int characters = model.vehicleTypeCount();
        this.nodeTable = new Node[characters][3];

        for (int character = 0; character < characters; ++character) {
            textureId = model.textureOf(character);
            Image2D texture = null;

            // The texture is the secondary image for 78, the backdrop for 77, or a loaded slot. A
            // type whose texture found no slot keeps an empty row in nodeTable.
            if (textureId == 78) {
                texture = secondaryImage;
            } else if (textureId == 77) {
                texture = backdropImage;
            } else {
                for (slot = 0; slot < this.textureIds.length; ++slot) {
                    if (this.textureIds[slot] == textureId) {
                        texture = this.textures[slot];
                        break;
                    }
                }
            }

            if (texture != null) {
                Node firstNode = cache.getNodeFromTable(model.getBodyModelId(character));
                // duplicateAppearance is called on the first and third nodes before texturing; the
                // second is textured directly.
                ResourceCache.duplicateAppearance(firstNode);
                GameModel.applyTexture(firstNode, texture);
                Node secondNode = cache.getNodeFromTable(model.getWheelModelId(character));
                GameModel.applyTexture(secondNode, texture);
                Node thirdNode = cache.getNodeFromTable(model.getExtraModelId(character));
                ResourceCache.duplicateAppearance(thirdNode);
                GameModel.applyTexture(thirdNode, texture);
                Node[] nodes = this.nodeTable[character];
                nodes[0] = firstNode;
                nodes[1] = secondNode;
                nodes[2] = thirdNode;
            }
        }
    }

    /**
     * Reads the cell, coin and brake settings and builds bandOffsets from the player's speed band
     * ends. Example: band ends {10, 20, 30, 40} give offsets {0, 0, 10, 20}.
     */
    private final void initOffsets() {
        GameModel model = this.model;
        Body body = playerCar;

        cellCount = model.getCellCount();
        coinCount = model.getCoinCount();
        brakeForce = model.getBrakeForce();

        int[] offsets = new int[model.speedBandCount()];
        // Requires speedBandCount of at least 2. Slots 0 and 1 get offset 0, and slot i from 2 on gets
        // getSpeedBandEnd(i - 2).
        offsets[0] = 0;
        offsets[1] = 0;

        for (int i = 2; i < offsets.length; i++) {
            offsets[i] = body.getSpeedBandEnd(i - 2);
        }

        bandOffsets = offsets;

        int[] factors = new int[model.speedBandCount()];

        for (int i = 0; i < factors.length; i++) {
            // For slot i from 2 on this divides 65536 by getSpeedBandEnd(i) - getSpeedBandEnd(i - 2);
            // for slots 0 and 1 by getSpeedBandEnd(i) itself.
            factors[i] = FixedMath.div(65536, body.getSpeedBandEnd(i) - bandOffsets[i]);
        }
    }

    /**
     * Pauses by switching to state 43 from the countdown, racing, confirm, finish and link states.
     * finished blocks a second pause until update restarts the music; other states are left as
     * they are.
     */
    public final void onPause() {
        if (finished) {
            return;
        }
        model.setActive(true);

        switch (state.current) {
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 41:
                finished = true;
                state.setState(43);
                break;
            default:
                break;
        }
    }

    public final void onResume() {
    }

    /**
     * Tears down the race: resets the model, frees asset type 5 and the script runner, clears the
     * stage and audio, and releases the preloaded entries for the player character and id 4 before
     * leaving the screen.
     */
    public final void release() {
        GameModel model = this.model;
        model.reset();
        model.getAssets().releaseType(5);
        PacketReader.reset();
        GameModel.clearStage();
        GameModel.setAudioState(-4L, 0);
        this.model.releasePreloaded(model.getPlayerCharacter());
        this.model.releasePreloaded(4);

        model.leaveScreen(false);
    }

	// ---- loading steps and the per-frame update ----
	private static int difficulty = 0;
   public static int trafficSpread;
	public static boolean turboEnabled;
	private int spawnTimer2;
	public int ammoCount;

	/**
	 * Per-tick driver: advances the state and message fade, restarts the race music when needed,
	 * does the work of the current state, then updates the redraw flags and, outside result
	 * states, the HUD timers.
	 */
	public final void update(int amount) {
		GameModel engine = this.model;

		// During a confirm with turboEnabled the whole tick runs four times as long, so 20 becomes
		// 80.
		if (confirmPending && turboEnabled) {
			amount <<= 2;
		}

		state.update(amount);

		int step = amount;
		if (fadeTimer > 0) {
			this.fadeTimer -= step;
			// messageShown is cleared right after the callback, so onFadeComplete fires only once per
			// fade even while fadeTimer stays at or below zero.
			if (this.fadeTimer <= 0 && this.messageShown) {
				this.state.hideMessage();
				this.messageShown = false;
			}
		}

		// The first race state after musicStarted was set restarts the music and clears finished,
		// so pausing works again.
		if (musicStarted) {
			switch (state.current) {
			case 30:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
				this.model.playPreloadedMusic(raceMusic());
				musicStarted = false;
				finished = false;
				break;
			default:
				break;
			}
		}

		switch (state.current) {
		case 28:
			// Loading advances only while progress is below 100 and the state is not busy, one
			// step per pass.
			if (loadProgress < 100) {
				int tick = amount;
				if (!state.isBusy()) {

					ResourceCache assets = engine.getAssets();
					TextPoolFactory effectFactory = engine.getEffectFactory();
					collectGarbage();

					// loadingStep is the loading step index. Each update while gameState is not
					// busy runs one step and usually increments it, which spreads the loading over
					// many frames.
					switch (this.loadingStep) {
					case 0:
						this.loadingTask = this.model.createTask();
						confirmPending = false;
						this.loadProgress = 3;
						// needleAngle follows progress as progress × 2 + 60; progress 35 gives
						// 130.
						needleAngle = loadProgress * 2 + 60;
						this.loadingStep++;
						break;
					case 1: {
						// Field of view 75.0, with near plane 6553 (about 0.1) and far plane 75.0
						// in fixed point.
						this.camera = new Camera();
						GameModel.setPerspective(this.camera, 4915200, aspectRatio,
								6553, 4915200);

						this.cameraTransform = new Transform();
						this.viewTransform = new Transform();

						this.world = new World();
						((Group) this.world).addChild(this.camera);
						this.world.setActiveCamera(this.camera);

						Background background;
						(background = new Background()).setColor(backgroundColor);
						background.setColorClearEnable(true);
						background.setDepthClearEnable(true);
						this.world.setBackground(background);

						// Rig scene object 2 lives in its own World; the rig camera pose is read
						// later from nodes 10 and 11.
						Node node = assets.getObject(2);
						this.rigWorld = new World();
						((World) this.rigWorld).addChild(node);

						this.cameraRig = effectFactory.createController();
						cameraRig.target = rigWorld;

						this.rigFrame = (Node) ((Object3D) this.rigWorld)
								.find(10);
						this.rigEyeNode = (Node) ((Object3D) this.rigWorld)
								.find(11);

						this.loadProgress = 10;
						needleAngle = loadProgress * 2 + 60;
						this.loadingStep++;
						break;
					}
					case 2: {
						try {
							// The unreachable throw only makes the IOException catch legal Java.
							// loadLevel rethrows every failure unchecked, so such failures pass
							// out of update.
							if (false) {
								throw (IOException) null;
							}
							this.loadLevel(engine.getLevelId());
						} catch (IOException e) {
						}

						// loadStep waits these 4 ticks before its first sheet.
						this.waitTicks = 4L;
						this.model.commitLoad();
						this.loadProgress = 35;
						needleAngle = loadProgress * 2 + 60;
						this.loadingStep++;
						break;
					}
					case 3:
						assets.releaseType(4);
						assets.releaseType(3);
						collectGarbage();
						this.loadProgress = 40;
						needleAngle = loadProgress * 2 + 60;
						this.loadingStep++;
						break;
					case 4:
						if (this.loadStep(tick)) {
							this.spawnTimer2 = 2147483647;
							this.loadingStep++;
						}
						needleAngle = loadProgress * 2 + 60;
						break;
					// There is no break, so step 5 falls through into step 6 in the same update.
					// Progress 60 is overwritten by 75 at once, and loadingStep rises by two.
					case 5:
						this.model.commitAssetSlot(4);
						this.loadProgress = 60;
						needleAngle = loadProgress * 2 + 60;
						this.loadingStep++;
					case 6:
						this.lapCount = 1;

						this.initNodes();
						this.loadProgress = 75;
						needleAngle = loadProgress * 2 + 60;
						this.loadingStep++;
						break;
					case 7: {
						Node head;
						// Effect nodes are textured with the backdrop and hidden here; acquire
						// attaches them to the player car later.
						GameModel.applyTexture(head = assets.getNodeFromTable(1043), this.backdrop);
						this.nitroAnim = effectFactory.createController();
						head.setRenderingEnable(false);
						this.headNode = head;
						Node exhaust;
						GameModel.applyTexture(exhaust = assets.getNodeFromTable(1038), this.backdrop);
						exhaust.setRenderingEnable(false);
						this.exhaustNode = exhaust;
						((Transformable) head).setScale(0.1F, 0.1F, 0.1F);
						((Transformable) exhaust).setScale(0.1F, 0.1F, 0.1F);
						Node arm;
						GameModel.applyTexture(arm = assets.getNodeFromTable(1045), this.backdrop);

						this.headHolder = effectFactory.createController();
						this.headHolder.target = arm;
						arm.setRenderingEnable(false);
						this.armNode = arm;
						Node brakeLight;
						GameModel.applyTexture(brakeLight = assets.getNodeFromTable(1046), this.backdrop);

						this.spinOutAnim = effectFactory.createController();
						this.spinOutAnim.target = brakeLight;
						brakeLight.setRenderingEnable(false);
						this.brakeLightNode = brakeLight;
						((Transformable) arm).setScale(0.1F, 0.1F, 0.1F);
						((Transformable) brakeLight).setScale(0.1F, 0.1F, 0.1F);
						// Each template is duplicated per slot, so every marker gets its own node
						// and animator.
						Object3D barTemplateA = assets.getNodeFromTable(1037);
						this.barNodesA = new Node[5];
						this.barSpritesA = new TextPool[5];
						for (int index = 0; index < 5; index++) {
							Node copy;
							GameModel.applyTexture(copy = (Node) barTemplateA.duplicate(),
									this.backdrop);
							TextPool animator;
							(animator = effectFactory.createController()).target = copy;
							this.barSpritesA[index] = animator;
							this.barNodesA[index] = copy;
						}

						Object3D barTemplateB = assets.getNodeFromTable(1025);
						this.barNodesB = new Node[5];
						this.barSpritesB = new TextPool[5];
						for (int index = 0; index < 5; index++) {
							Node copy;
							GameModel.applyTexture(copy = (Node) barTemplateB.duplicate(),
									this.backdrop);
							TextPool animator;
							(animator = effectFactory.createController()).target = copy;
							this.barSpritesB[index] = animator;
							this.barNodesB[index] = copy;
						}

						Object3D bushTemplate = assets.getNodeFromTable(1026);
						this.bushNodes = new Node[2];
						this.bushHolders = new TextPool[2];
						for (int index = 0; index < 2; index++) {
							Node copy;
							GameModel.applyTexture(copy = (Node) bushTemplate.duplicate(),
									this.backdrop);
							TextPool animator;
							(animator = effectFactory.createController()).target = copy;
							this.bushHolders[index] = animator;
							this.bushNodes[index] = copy;
						}

						((Transformable) this.headNode).setScale(0.1F, 0.1F,
								0.1F);
						((Transformable) this.exhaustNode).setScale(0.1F,
								0.1F, 0.1F);
						// Marker and line nodes are scaled to 0.01, a tenth of the vehicle effect
						// nodes.
						for (int index = 0; index < this.barNodesA.length; index++) {
							((Transformable) this.barNodesA[index]).setScale(
									0.01F, 0.01F, 0.01F);
						}
						for (int index = 0; index < 5; index++) {
							((Transformable) this.barNodesB[index]).setScale(
									0.01F, 0.01F, 0.01F);
						}
						for (int index = 0; index < 2; index++) {
							((Transformable) this.bushNodes[index]).setScale(
									0.01F, 0.01F, 0.01F);
						}
						this.loadProgress = 80;
						needleAngle = loadProgress * 2 + 60;
						this.loadingStep++;
						break;
					}
					case 8: {
						int row = engine.getRow();
						int rowX = engine.getRowX(row);
						// The two sides mirror each other in X (rowX and -rowX) and share the same
						// Y and height.
						int mirroredX = -engine.getRowX(row);
						int height = engine.getRowZ(row);
						for (int side = 0; side < 2; side++) {
							int sideX = side == 0 ? rowX : mirroredX;
							Node sideNode;
							GameModel.applyTexture(sideNode = assets.getNodeFromTable(1047), this.backdrop);
							Node headlight;
							GameModel.applyTexture(headlight = assets.getNodeFromTable(1048), this.backdrop);
							this.sideNodes[side] = sideNode;
							sideNode.setRenderingEnable(false);
							this.headlightNodes[side] = headlight;
							headlight.setRenderingEnable(false);
							this.leftHolders[side] = effectFactory.createController();
							TextPool animator = this.leftHolders[side];
							Node target = sideNode;
							animator.target = target;
							this.headlightAnims[side] = effectFactory.createController();
							this.headlightAnims[side].target = headlight;
							GameModel.applyFlags(sideNode, 8);
							GameModel.applyFlags(headlight, 8);
							((Transformable) sideNode).setScale(0.1F, 0.1F, 0.1F);
							((Transformable) headlight).setScale(0.1F, 0.1F, 0.1F);
							int sideY = -engine.getRowY(row);
							Group group;
							(group = new Group()).addChild(sideNode);
							group.addChild(headlight);
							GameModel.setTranslation(group, sideX, sideY, height);
							this.sideGroups[side] = group;
						}
						this.loadProgress = 85;
						needleAngle = loadProgress * 2 + 60;
						this.loadingStep++;
						break;
					}
					case 9: {
						// Sky model scaled to 0.2 and added straight to the world; advanceCamera
						// keeps it at the eye.
						Node node = assets.getNodeFromTable(engine.getSkyModelId());
						GameModel.applyTexture(node, assets.getImage2D(engine.getSkyTextureId()));
						GameModel.applyTransform((Transformable) node, 45875);
						((Transformable) node).setScale(0.2F, 0.2F, 0.2F);
						GameModel.applyFlags(node, 1);
						((Group) this.world).addChild(node);
						this.rootNode = node;
						this.loadProgress = 88;
						needleAngle = loadProgress * 2 + 60;
						this.loadingStep++;
						break;
					}
					case 10:
						// The pools need nodeTable and checkpointKind, and buildBatches needs the
						// built track, so this step comes after initNodes and loadLevel.
						this.buildPools();
						new Tween();
						this.jumpSfx = new Tween();
						this.landSfx = new Tween();
						this.buildBatches();
						// Track type picks the difficulty row used by each restart: types 0, 2, 5
						// and 6 use row 2, types 1 and 3 row 0 and type 4 row 1. Other types keep
						// the previous value.
						switch (this.model.getTrackType(this.model.currentTrack())) {
						case 0:
						case 2:
						case 5:
						case 6:
							difficulty = 2;
							break;
						case 1:
						case 3:
							difficulty = 0;
							break;
						case 4:
							difficulty = 1;
							break;
						default:
							break;
						}
						this.loadProgress = 90;
						needleAngle = loadProgress * 2 + 60;
						this.loadingStep++;
						break;
					case 11: {
						this.model.preloadMusic(this.raceMusic());
						this.model.preloadMusic(4);
						this.loadProgress = 93;
						needleAngle = loadProgress * 2 + 60;
						this.loadingStep++;
						break;
					}

					case 12:
						this.loadProgress = 99;
						needleAngle = loadProgress * 2 + 60;
						this.loadingStep++;
						break;

					// Step 13 stays at 100 without advancing; the key handler of state 28 moves on
					// from here.
					case 13:
						this.loadProgress = 100;
						needleAngle = loadProgress * 2 + 60;
						break;

					// onEnterState(28) sets loadingStep to -1, so the first pass lands here and
					// restarts at step 0 with progress 0.
					default:
						this.loadingStep = 0;
						this.loadProgress = 0;
					}

					new StringBuffer()
							.append("updateLoadingState: (").append(this.loadingStep).append(")");

				}
			}
			needleAngle = loadProgress * 2 + 60;
			break;
		// The intro plays when it is enabled and pending, the track has an intro id at even index
		// currentTrack × 2, and the mode is not 5; otherwise play goes straight to countdown state
		// 30.
		case 29:
			if (this.model.isIntroEnabled() && this.model.isIntroPending()
					&& Constants.trackIntroIds[this.model.currentTrack() << 1] != -1
					&& mode != 5) {
				state.setState(33);
				PacketReader.trigger(Constants.trackIntroIds[this.model.currentTrack() << 1]);
				eventRouter.update(amount, this);
				break;
			}
			state.setState(30);
			break;
		case 30:
			// Countdown: the cutscene and its blend run, the camera and group visibility update
			// and the script advances. Bodies move only through updateActors while blendActive is
			// set.
			if (cutscenePlaying) {
				updateMovement(amount);
			}
			if (blendActive) {
				updateActors(amount);
			}

			updateCamera(amount);
			updateRenderVisibility();

			eventRouter.update(amount, this);

			break;
		case 32:
		case 33:
		case 41:
			// Racing, confirm and link states run the script at double rate and advance the world.
			eventRouter.update(amount << 1, this);
			advanceWorld(amount);
			break;
		case 34:
		case 35:
		case 36:
			// Finish states keep the script, cutscene, effect bodies, camera and body motion going
			// without race rules.
			eventRouter.update(amount, this);
			if (cutscenePlaying) {
				updateMovement(amount);
			}

			tickEffects(amount);
			updateCamera(amount);
			updateAll();
			break;
		case 40:
			// Result tally: every 500 ticks phase 1 goes to 2 (star animation restarts), 2 to 3
			// (one more counted), and 3 back to 1 while tallyCount is below tallyTotal, else to 0.
			// tallyBlink flips on every update during phase 3.
			if (this.model.tallyPhase != 0) {
				this.model.tallyTimer -= amount;
				if (this.model.tallyPhase == 3) {
					this.model.tallyBlink = !this.model.tallyBlink;
				}
				if (this.model.tallyTimer <= 0) {
					engine.tallyTimer = 500;
					switch (this.model.tallyPhase) {
					case 1:
						this.model.tallyPhase = 2;
						this.model.starFrame = 0;
						break;
					case 2:
						this.model.tallyPhase = 3;
						this.model.tallyCount++;
						break;
					case 3:
						this.model.tallyShown++;
						this.model.tallyBlink = false;
						if (this.model.tallyTotal - this.model.tallyCount > 0) {
							this.model.tallyPhase = 1;
							break;
						}
						this.model.tallyPhase = 0;
						break;
					default:
						break;
					}
				}
			}
			break;
		case 42:
			engine.endSession();
			engine.changeScreen(0, 6);

			break;
		}

		updateRedrawFlags(amount);

		// isBattleState is also called for its side effect: the first call in a result state stops
		// the sounds and sets musicStarted.
		if (!isBattleState()) {
			if (pauseRequested) {
				clearInput();
				pauseRequested = false;
			}
			if (labelTimer > 0) {
				int delta = amount;
				labelTimer -= delta;
				if (this.labelTimer < 0) {
					this.labelTimer = 0;
				}
			}
			if (bannerTimer > 0) {
				int delta = amount;
				bannerTimer -= delta;
				if (this.bannerTimer < 0) {
					this.bannerTimer = 0;
				}
			}
			if (flashBottom > 0) {
				int delta = amount;
				flashBottom -= delta;
				if (this.flashBottom < 0) {
					this.flashBottom = 0;
				}
			}
			if (cooldownTimer > 0) {
				cooldownTimer -= amount;
			}
			// gaugeBonus saw-tooths: it rises by delta until above 300, then drops by 600. With
			// delta 50 from 0 it reads 50, 100, ..., 350, then -250. Panel 12 adds one gauge step
			// while it is positive.
			int delta = amount;
			if (gaugeBonus > 300) {
				this.gaugeBonus -= 600;
			} else {
				this.gaugeBonus += delta;
			}
			if (this.gaugeAlt > 0) {
				this.gaugeAlt -= delta;
			}
			return;
		}
		// In result and menu states only a pause request is recorded; clearInput runs once a
		// non-result state is reached again.
		if (!pauseRequested) {
			pauseRequested = true;
		}
	}

	/**
	 * Despite the name, this sets the gauge, clamped to ±10485760 (±160.0), and keeps its panel
	 * shown for 3000.
	 */
	private void applyShake(int amount) {
		gauge = Math.min(amount, 10485760);
		gauge = Math.max(gauge, -10485760);
		gaugeAlt = 3000;
	}

	/** Returns the body's time in whole seconds. */
	private int getElapsedSeconds() {
		return playerCar.getTimeMillis() / 1000;
	}

	// ---- world tick, action camera and cutscenes ----
   private static final int[] tmpRectA = new int[4];
   private static final int[] tmpRectB = new int[4];
   private int updateCount = 0;
   private boolean firstFrame = true;
   private static int frameTick;
   private int[] slotValues;
   private int frameCount;
   /**
    * Ticks before mode 7 may drop the next selection marker; each drop sets it to 400.
    */
   private int dropCooldown;
   private int groundTimer;
   public static int level;
   public static boolean dropsEnabled;
   private int highlightState;
   private int highlightTimer;
   private Body highlightBody;
   public int raceTime;
   public int racePosition;
   public int lapIndex;
   private int clock;
   private int markerCount;
   public static int originX;
   public static int originY;

   /**
    * One race tick, in order: effect timers, the ground contact timer, mode 1 penalties, per-mode
    * spawning and end checks, side traffic and markers, body updates, ranking, the combo meter,
    * cutscene motion, the camera and group visibility.
    */
   private void advanceWorld(int delta) {
      int rawDelta = delta;
      // slow motion while an action runs or a bonus is active
      if(this.sequenceActive && this.slowMotion || blinking || sfxOn) {
         // Example: delta 10 becomes 2 and delta 3 becomes 1, the minimum. The sprite animations,
         // the combo meter and the camera below still use rawDelta.
         delta = Math.max(delta >> 2, 1);
      }

      this.clock -= delta;
      if(this.jumpSfx.isRunning()) {
         this.jumpSfx.step(rawDelta);
      }

      if(this.landSfx.isRunning()) {
         this.landSfx.step(rawDelta);
      }

      if(this.flashTimer > 0) {
         this.flashTimer -= delta;
      }

      boolean visible = this.playerCar.isVisible();
      this.leftNode.setRenderingEnable(visible);
      this.rightNode.setRenderingEnable(visible);
      if(this.collisionCooldown > 0) {
         this.collisionCooldown -= delta;
      }

      // groundTimer counts up while getGroundContact is 0 and down into negatives otherwise,
      // restarting from 0 at each change.
      if(this.playerCar.getGroundContact() == 0) {
         if(this.groundTimer < 0) {
            this.groundTimer = 0;
         }

         this.groundTimer += delta;
      } else {
         if(this.groundTimer > 0) {
            this.groundTimer = 0;
         }

         this.groundTimer -= delta;
      }

      // Mode 1: once any of rivals 10, 11 or 12 has finished, each new whole second of the
      // player's time costs the player and each unfinished rival 5 points. scores[i] belongs to
      // rivalsFinished[i - 1].
      if(mode == 1) {
         boolean anyFinished = false;

         for(int index = 0; index < rivalsFinished.length; ++index) {
            if(rivalsFinished[index]) {
               anyFinished = true;
               break;
            }
         }

         if(anyFinished && getElapsedSeconds() != lastPenaltySecond) {
            lastPenaltySecond = getElapsedSeconds();
            scores[0] -= 5;

            for(int index = 1; index < scores.length; ++index) {
               if(!rivalsFinished[index - 1]) {
                  scores[index] -= 5;
               }
            }
         }
      }

      // The spawning and end checks below run only in states 32, 41 and 33.
      if(this.state.current != 32 && this.state.current != 41 && this.state.current != 33) {
         return;
      }

      if(this.state.current != 41) {
         // Mode 3: after the last lap, state 34 is entered once resultDelay (3500 from countLap)
         // has run out. Before the last lap, pursuers keep spawning.
         if(mode == 3) {
            if(this.distance >= this.model.getLapCount()) {
               if(this.resultDelay <= 0) {
                  if(this.distance >= this.model.getLapCount()) {
                     this.state.setState(34);
                     this.playRandomCue();
                     this.showTextId(219, true, false);
                  } else {
                     this.state.setState(35);
                     this.showTextId(220, true, false);
                  }
               }

               this.resultDelay -= delta;
            } else {
               this.spawnOpponent(delta);
            }
         } else if(mode == 6) {
            this.spawnOpponent(delta);
            // Reaching the lap count in stage 0 moves mode 6 to stage 1, which sends the escort
            // cars off.
            if(this.distance >= this.model.getLapCount() && this.raceStage == 0) {
               this.setRaceStage(1);
            } else if(this.raceStage == 1 && this.state.current == 32) {
               // The escort is done once every car of type 4 has left the road (setRaceStage(1)
               // sends them off); setAutoPlay is the race's end that mode 6 grades.
               boolean escorting = false;
               for(int i = 0; i < this.units.length; ++i) {
                  if(this.units[i].isActive() && this.units[i].type == 4) {
                     escorting = true;
                  }
               }
               if(!escorting) {
                  this.setAutoPlay(true);
               }
            }
         } else if(mode == 7) {
            // Mode 7: while laps remain, pursuers spawn and, with drops enabled, a player slower
            // than 40960 leaves a selection marker about 0.23 behind, jittered by up to ±13127, at
            // most every 400.
            if(this.distance <= this.model.getLapCount()) {
               this.spawnOpponent(delta);
               if(dropsEnabled) {
                  int dropPosition = this.playerCar.getDepth() - 15073 + GameModel.getInstance().random(-13127, 13127);
                  int dropLateral = this.playerCar.getLateral() + GameModel.getInstance().random(-13127, 13127);
                  this.dropCooldown -= delta;
                  if(this.playerCar.getSpeed() < 40960 && this.dropCooldown < 0) {
                     this.spawnSelectionMarker(0, dropPosition, dropLateral, 8519);
                     this.playerCar.triggerEffect(15);
                     this.dropCooldown = 400;
                     this.model.playSound(8);
                  }
               }
            }
         } else if(mode == 2) {
            this.timeLeft -= delta;
         }
      }

      // Side traffic and track-side markers; skipped during a confirm, with traffic density 0, or
      // when no traffic node set is free.
      scenery: {
         if(!confirmPending && this.playerCount != 0) {
            if(this.countFreeTraffic() >= 1) {
               // step is delta × 64, so travelled is speed × delta × 64 in fixed point. The front
               // spawn point is 19.0 ahead, the rear one 1.0 behind and the marker check 6.0
               // ahead.
               int step = delta << 6;
               boolean spawnsOff = (this.flagBits & 1) != 0;
               boolean markersOff = (this.flagBits & 2) != 0;
               int position = this.playerCar.getDepth();
               int speed = this.playerCar.getSpeed();
               int travelled = FixedMath.mul(speed, step);
               TrackBuilder playerTrack = this.playerCar.getTrack();
               int frontPosition = playerTrack.wrap(position + 1245184);
               int rearPosition = playerTrack.wrap(position - 65536);
               int markerPosition = playerTrack.wrap(position + 393216);
               int frontFlags = playerTrack.getFlags(playerTrack.segmentAt(frontPosition));
               // A spawn point is free when updateActors found no flag-1 body near it and its
               // segment lacks flag 2.
               boolean frontFree = !this.frontBlocked && (frontFlags & 2) == 0;
               int rearFlags = playerTrack.getFlags(playerTrack.segmentAt(rearPosition));
               boolean rearFree = !this.rearBlocked && (rearFlags & 2) == 0;
               int markerFlags = playerTrack.getFlags(playerTrack.segmentAt(markerPosition));
               boolean markerAhead = this.markerCount < 1 && (markerFlags & 2) != 0;
               if(!spawnsOff && frontFree) {
                  // Below 737280 (11.25) spawns are timed; at or above that speed they come after
                  // a travelled distance.
                  if(speed < 737280) {
                     this.leftSpawnTimer -= delta;
                  } else {
                     this.leftSpawnDistance -= travelled;
                  }

                  if(this.leftSpawnTimer <= 0 || this.leftSpawnDistance <= 0) {
                     // Left spawns sit at negative lateral offsets of trafficLateral, and right and
                     // rear spawns at the mirrored positive offsets. Each is pulled toward the
                     // centre by up to trafficSpread.
                     this.acquire(8, -1, frontPosition, -trafficLateral + this.model.random(0, trafficSpread));
                     // Both budgets restart, so whichever runs out first triggers the next spawn
                     // on this side.
                     this.leftSpawnTimer = this.scaledValue(this.spawnTimerMin, this.spawnTimerMax);
                     this.leftSpawnDistance = this.scaledValueB(786432, 5324800);
                  }

                  if(this.countFreeTraffic() < 1) {
                     break scenery;
                  }

                  // The right front spawn also needs a speed above 323584 (about 4.94).
                  if(speed > 323584) {
                     if(speed < 737280) {
                        this.rightSpawnTimer -= delta;
                     } else {
                        this.rightSpawnDistance -= travelled;
                     }

                     if(this.rightSpawnTimer <= 0 || this.rightSpawnDistance <= 0) {
                        this.acquire(7, -1, frontPosition, trafficLateral - this.model.random(0, trafficSpread));
                        this.rightSpawnTimer = this.scaledValue(this.spawnTimerMin, this.spawnTimerMax);
                        this.rightSpawnDistance = this.scaledValueB(786432, 5324800);
                     }
                  }

                  // cars must be in depth order again after new bodies join.
                  this.sortByDepth();
               }

               if(this.countFreeTraffic() >= 1) {
                  // Rear spawns need a speed below 323584, so the timer branch is the one that
                  // runs for them.
                  if(!spawnsOff && rearFree && speed < 323584) {
                     if(speed < 737280) {
                        this.rearSpawnTimer -= delta;
                     } else {
                        this.rearSpawnDistance -= travelled;
                     }

                     if(this.rearSpawnTimer <= 0 || this.rearSpawnDistance <= 0) {
                        this.acquire(7, -1, rearPosition, trafficLateral - this.model.random(0, trafficSpread));
                        this.rearSpawnTimer = this.scaledValue(this.spawnTimerMin, this.spawnTimerMax);
                        this.rearSpawnDistance = this.scaledValueB(786432, 5324800);
                     }
                  }

                  // markerAhead needs markerCount below 1 and a flag-2 segment 6.0 ahead; the
                  // marker index of that segment is kept until the player reaches it.
                  if(markerAhead) {
                     int segment = this.trackPath.segmentAt(markerPosition);
                     this.markerSegment = this.trackPath.getMarkerIndex(segment);
                     this.innerMarkerTimer -= delta;
                     this.outerMarkerTimer -= delta;
                  }

                  if(this.playerCar.getSegmentIndex() == this.markerSegment) {
                     this.markerSegment = -1;
                  }

                  if(!markersOff && this.markerSegment >= 0) {
                     int markerBase = this.trackPath.getPointDistance(this.markerSegment);
                     if(this.innerMarkerTimer <= 0) {
                        Body marker;
                        // Inner markers go 5.5 past the marker point at innerMarkerOffset with
                        // variant 3, outer ones 7.0 past at outerMarkerOffset with variant 2, each
                        // on its own scaled 4000 to 15000 timer.
                        if((marker = this.acquire(11, -1, markerBase + 360448, innerMarkerOffset)) != null) {
                           marker.setVariant(3);
                        }

                        this.innerMarkerTimer = this.scaledValue(4000, 15000);
                     }

                     if(this.outerMarkerTimer <= 0) {
                        Body marker;
                        if((marker = this.acquire(11, -1, markerBase + 458752, outerMarkerOffset)) != null) {
                           marker.setVariant(2);
                        }

                        this.outerMarkerTimer = this.scaledValue(4000, 15000);
                     }
                  }
               }
            }
         }
      }

      this.updateActors(delta);
      // The places follow the race, so that the rankings and the outcome read the current ones;
      // once the race is over they stand.
      if(this.carsByRank != null && this.state.current == 32) {
         this.sortRanking();
      }
      // Combo meter: while blinking it drains 1179 per tick (a full 100.0 lasts about 5560 ticks)
      // and ends the bonus at 0. After a bonus, 1000 ticks pass before it refills by 655 per tick.
      if(blinking) {
         this.comboMeter -= FixedMath.mul(1179, rawDelta << 16);
         if(this.comboMeter <= 0) {
            this.comboMeter = 0;
            this.endBonus();
         }
      } else if(this.bonusTimer >= 0) {
         this.bonusTimer += rawDelta;
         if(this.bonusTimer >= 1000) {
            this.bonusTimer = -1;
         }
      } else {
         this.comboMeter += FixedMath.mul(655, rawDelta << 16);
         if(this.comboMeter >= 6553600) {
            this.comboMeter = 6553600;
         }
      }

      if(this.cutscenePlaying) {
         this.updateMovement(delta);
      }

      this.advanceCamera(rawDelta);
      this.updateRenderVisibility();
      if(this.highlightTimer > 0) {
         this.highlightTimer -= delta;
         if(this.highlightTimer < 0) {
            this.highlightBody = null;
            this.highlightTimer = 0;
            this.highlightState = 1;
         }
      }
   }

   /**
    * Records a leg result: mode 4 sets the first leg, mode 5 the second, and other modes ignore
    * it.
    */
   private void setLegWon(boolean flag) {
      switch(mode) {
      case 4:
         this.firstLegWon = flag;
         return;
      case 5:
         this.secondLegWon = flag;
         break;
      default:
         break;
      }
   }

   public final int getHealth() {
      return this.primaryTrail.clipTime;
   }

   /**
    * Fills quad with the body's footprint on the ground. The footprint (model bounds for flag-1
    * bodies, otherwise a table by type) is turned by the body's angle relative to its heading,
    * replaced by its axis-aligned box, then placed at the body's X and Z and turned to its world
    * facing.
    */
   private void setupSpriteMatrix(Body body, ConvexQuad quad) {
      int facing = FixedMath.atan2(body.getDirX(), body.getDirZ());
      int[] footprint;
      if(body.hasFlag(1L)) {
         footprint = this.model.getBounds(body.getModelType());
      } else {
         int type = body.type;
         int[] typeBounds = new int[4];
         switch(type) {
         case 19:
            typeBounds[0] = largeBounds[0];
            typeBounds[1] = largeBounds[1];
            typeBounds[2] = largeBounds[2];
            typeBounds[3] = largeBounds[3];
            break;
         case 30:
         case 31:
            typeBounds[0] = smallBounds[0];
            typeBounds[1] = smallBounds[1];
            typeBounds[2] = smallBounds[2];
            typeBounds[3] = smallBounds[3];
            break;
         default:
            typeBounds[0] = defaultBounds[0];
            typeBounds[1] = defaultBounds[1];
            typeBounds[2] = defaultBounds[2];
            typeBounds[3] = defaultBounds[3];
            break;
         }

         footprint = typeBounds;
      }

      // Corners go round the rectangle using footprint[0] and [2] for X and [1] and [3] for Z, at
      // height 0 with w = 1.0.
      int[][] corners;
      (corners = quadCorners)[0][0] = footprint[0];
      corners[0][1] = 0;
      corners[0][2] = footprint[3];
      corners[0][3] = 65536;
      corners[1][0] = footprint[2];
      corners[1][1] = 0;
      corners[1][2] = footprint[3];
      corners[1][3] = 65536;
      corners[2][0] = footprint[2];
      corners[2][1] = 0;
      corners[2][2] = footprint[1];
      corners[2][3] = 65536;
      corners[3][0] = footprint[0];
      corners[3][1] = 0;
      corners[3][2] = footprint[1];
      corners[3][3] = 65536;
      int relativeAngle;
      // The player uses yawOffset; other bodies use heading plus angle offset, minus the steer
      // angle for flag-16 bodies.
      if(body == this.playerCar) {
         relativeAngle = this.yawOffset + body.getAngleOffset();
      } else {
         relativeAngle = body.getHeading() + body.getAngleOffset();
         if(body.hasFlag(16L)) {
            relativeAngle -= FixedMath.angleOf(body.getSteer());
         }
      }

      // A body turned more than 6553 from its heading is narrowed across to 55705 (0.85).
      int scaleX = 65536;
      if(Math.abs(relativeAngle) > 6553) {
         scaleX = 55705;
      }

      Transform transform;
      (transform = tmpTransform).setIdentity();
      GameModel.scale(transform, scaleX, 65536, 65536);
      GameModel.rotate(transform, FixedMath.toDegrees(relativeAngle), 0, 65536, 0);

      for(byte i = 0; i < 4; ++i) {
         GameModel.transformPoint(transform, corners[i]);
      }

      int minX = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int minZ = Integer.MAX_VALUE;
      int maxZ = Integer.MIN_VALUE;

      for(int i = 0; i < 4; ++i) {
         if(corners[i][0] < minX) {
            minX = corners[i][0];
         }

         if(corners[i][0] > maxX) {
            maxX = corners[i][0];
         }

         if(corners[i][2] < minZ) {
            minZ = corners[i][2];
         }

         if(corners[i][2] > maxZ) {
            maxZ = corners[i][2];
         }
      }

      // The rotated corners are replaced by their axis-aligned box in the same corner order.
      corners[0][0] = minX;
      corners[0][1] = 0;
      corners[0][2] = maxZ;
      corners[0][3] = 65536;
      corners[1][0] = maxX;
      corners[1][1] = 0;
      corners[1][2] = maxZ;
      corners[1][3] = 65536;
      corners[2][0] = maxX;
      corners[2][1] = 0;
      corners[2][2] = minZ;
      corners[2][3] = 65536;
      corners[3][0] = minX;
      corners[3][1] = 0;
      corners[3][2] = minZ;
      corners[3][3] = 65536;
      transform.setIdentity();
      GameModel.translate(transform, body.getX(), 0, body.getZ());
      GameModel.rotate(transform, FixedMath.toDegrees(facing), 0, 65536, 0);

      for(byte i = 0; i < 4; ++i) {
         GameModel.transformPoint(transform, corners[i]);
         quad.setVertex(i, corners[i]);
      }

   }

   /**
    * Starts the screen tint for target ticks, with tintPhase at 1000, its full strength.
    */
   private final void startCountdown(int target) {
      this.tintTimer = target;
      this.tintPhase = 1000;
   }

   public final boolean isActionRunning() {
      return this.sequenceActive;
   }

   public final boolean isTarget(Body body) {
      return this.anchorCar == body;
   }

   /**
    * Like setAction, but also turns slow motion on for the sequence; kind 5 turns it off again
    * inside setAction.
    */
   public final void startAction(Body body, int kind) {
      this.slowMotion = true;
      this.setAction(body, kind);
   }

   /**
    * Starts an action camera sequence on body. Kinds 0 and 6 are zoomed, waiting 1000 and holding
    * 1200. Kind 1 holds 3000, 2 holds 1000, 3 waits 300 and holds 2500, 4 holds 0, and 5 holds 500
    * without slow motion. Kinds 7 and 8 wait 400, hold 3000 and 1000, and set actionExtended.
    * Other kinds keep the last timings, unzoomed.
    */
   public final void setAction(Body body, int kind) {
      this.actionZoom = 806092;
      boolean zoomed = false;
      switch(kind) {
      case 0:
         this.introTimer = 1000;
         this.actionDuration = 1200;
         zoomed = true;
         break;
      case 1:
         this.introTimer = 0;
         this.actionDuration = 3000;
         zoomed = false;
         break;
      case 2:
         this.introTimer = 0;
         this.actionDuration = 1000;
         zoomed = false;
         break;
      case 3:
         this.introTimer = 300;
         this.actionDuration = 2500;
         zoomed = false;
         break;
      case 4:
         this.introTimer = 0;
         this.actionDuration = 0;
         zoomed = false;
         break;
      case 5:
         this.slowMotion = false;
         this.introTimer = 0;
         this.actionDuration = 500;
         zoomed = false;
         break;
      case 6:
         this.introTimer = 1000;
         this.actionDuration = 1200;
         zoomed = true;
         break;
      case 7:
         this.introTimer = 400;
         this.actionDuration = 3000;
         zoomed = false;
         this.actionExtended = true;
         break;
      case 8:
         this.introTimer = 400;
         this.actionDuration = 1000;
         zoomed = false;
         this.actionExtended = true;
      }

      // Replacing a running zoomed sequence with an unzoomed one eases the field of view back to
      // 75.0 over 400.
      if(this.zoomedAction && !zoomed && this.sequenceActive) {
         this.setTargetZoom(4915200, 400);
      }

      this.zoomedAction = zoomed;
      this.anchorCar = body;
      this.introPhase = 0;
      this.sequenceActive = true;
   }

   private void setFocusPosition(int position, int step) {
      this.focusPosition = position;
      this.focusLateral = step;
   }

   /**
    * Switches to chase mode behind body, with focusPosition -1 and the given distance, side and
    * height offsets.
    */
   private void followTarget(Body body, int x, int y, int z) {
      this.focusPosition = -1;
      this.followDistance = x;
      this.followLateral = y;
      this.followHeight = z;
      this.setCurrentTarget(body);
   }

   /**
    * Plays cutscene id and the matching animation on the focus body at a default speed of 128.
    * Cutscenes 27, 29, 35 and 37 first deactivate every active non-player body with flag 1.
    * Cutscene 31 sets blendActive.
    */
   private void triggerEvent(int id) {
      int animation = -1;
      boolean clearBodies = false;
      int animSpeed = 128;
      boolean blend = false;
      switch(id) {
      case 18:
         animation = 19;
         break;
      case 27:
         animation = 26;
         clearBodies = true;
         break;
      case 29:
         animation = 28;
         clearBodies = true;
         break;
      case 31:
         animation = 32;
         animSpeed = 80;
         blend = true;
         break;
      case 35:
         animation = 34;
         clearBodies = true;
         animSpeed = 77;
         break;
      case 37:
         animation = 36;
         clearBodies = true;
         animSpeed = 77;
         break;
      default:
         break;
      }

      // Clearing keeps the player and any body without flag 1.
      if(clearBodies) {
         Body[] bodies = this.units;

         for(int index = 0; index < bodies.length; ++index) {
            Body body;
            if((body = bodies[index]) != this.playerCar && body.isActive() && body.hasFlag(1L)) {
               bodies[index].deactivate();
            }
         }
      }

      switch(id) {
      // Cutscene 35 stops the player and places two static type-4 bodies about 5.2 and 5.0 ahead,
      // at -22937 and 22937 to the sides.
      case 35: {
         this.playerCar.setMode(0);
         int position = this.playerCar.getDepth();
         int leftPosition = this.trackPath.wrap(position + 340786);
         int rightPosition = this.trackPath.wrap(position + 327679);
         Body leftBody;
         (leftBody = this.acquire(4, -1, leftPosition, -22937)).setVariant(4);
         leftBody.setAngleOffset(-51472);
         leftBody.resetMotion();
         leftBody.resetRotation();
         leftBody.setStatic(true);
         Body rightBody;
         (rightBody = this.acquire(4, -1, rightPosition, 22937)).setVariant(4);
         rightBody.setAngleOffset(102944);
         rightBody.resetMotion();
         rightBody.resetRotation();
         rightBody.setStatic(true);
         break;
      }
      default:
         break;
      }

      if(animation != -1) {
         this.currentTarget.playAnimation(animation, animSpeed);
      }

      // The rig plays the cutscene at animSpeed; focusPosition -1 makes the camera follow the
      // target until event flags pin it.
      if(id != -1) {
         this.cutscenePlaying = true;
         this.cutMode = false;
         this.blendActive = blend;
         this.cameraRig.speed = animSpeed;
         this.cameraRig.play(id, true, false);
         this.focusPosition = -1;
         this.focusSpeed = -1;
      }
   }

   /**
    * Advances a cutscene: moves the player, steps the rig and, once the rig stops, waits animHold
    * before resetState. While the rig runs, its event flags pin the focus: flag 4 moves it at a
    * fixed rate, flag 8 coasts it from the target's speed down to 0, and with neither it is
    * released.
    */
   private void updateMovement(int delta) {
      if(!this.playerCar.isStopped()) {
         this.playerCar.step(delta);
         this.updateRotation(delta);
         this.updateRenderVisibility();
      }

      TextPool rig;
      if((rig = this.cameraRig).isActive()) {
         rig.update(delta);
         if(!rig.isActive()) {
            switch(rig.animId) {
            case 18:
            case 30:
            case 31:
            case 33:
               // Cutscenes 18, 30, 31 and 33 hold 250 and 21 holds 750 before resetState; 27, 29
               // and 35 set cutMode and end at once, like all other ids.
               this.animHold = 250;
               break;
            case 21:
               this.animHold = 750;
               break;
            case 27:
            case 29:
               this.cutMode = true;
               this.resetState();
               break;
            case 35:
               this.cutMode = true;
               this.resetState();
               break;
            default:
               this.resetState();
            }

            // blendEnd records the hold, so advanceCamera can blend out of the rig pose as
            // animHold counts down.
            this.blendEnd = this.animHold;
            return;
         }

         int eventFlags;
         if(((eventFlags = rig.getEventFlags()) & 4) != 0) {
            if(this.focusPosition == -1) {
               this.focusPosition = this.currentTarget.getDepth();
               return;
            }

            // Example: delta 16 gives a step of 1024 and an advance of 1024 × 163840 / 65536 =
            // 2560.
            int advance = FixedMath.mul(delta << 6, 163840);
            this.focusPosition = this.trackPath.wrap(this.focusPosition + advance);
            return;
         }

         if((eventFlags & 8) != 0) {
            if(this.focusPosition == -1) {
               this.focusPosition = this.currentTarget.getDepth();
               return;
            }

            int step = delta << 6;
            // focusSpeed -1 means unset: the first frame takes the target's speed, later ones lose
            // step each (1024 for delta 16) until it reaches 0.
            if(this.focusSpeed == -1) {
               this.focusSpeed = this.currentTarget.getSpeed();
            } else if(this.focusSpeed > 0) {
               this.focusSpeed -= FixedMath.mul(step, 65536);
               if(this.focusSpeed < 0) {
                  this.focusSpeed = 0;
               }
            }

            int advance = FixedMath.mul(step, this.focusSpeed);
            this.focusPosition = this.trackPath.wrap(this.focusPosition + advance);
            return;
         }

         this.focusPosition = -1;
         return;
      }

      // After the rig stops, the hold counts down; -1 marks it spent.
      this.animHold -= delta;
      if(this.animHold <= 0) {
         this.animHold = -1;
         this.resetState();
      }
   }

   /**
    * Ends the cutscene. For any cutscene but 21 it advances the screen state through
    * onStateChanged; the intro ending in state 30, for example, starts racing.
    */
   private void resetState() {
      this.cutscenePlaying = false;
      this.blendActive = false;
      if(this.cameraRig.animId != 21) {
         this.onStateChanged();
      }

   }

   private void setCurrentTarget(Body body) {
      if(body != null) {
         this.currentTarget = body;
      } else {
         this.currentTarget = this.playerCar;
      }

   }

   /**
    * Depth the camera looks at: the pinned focus, or else the target's depth.
    */
   public final int getFocusPosition() {
      int position;
      if(this.focusPosition != -1) {
         position = this.focusPosition;
      } else {
         position = this.currentTarget.getDepth();
      }

      return position;
   }

   public final Body getTarget() {
      return this.currentTarget;
   }

   private void setAltTarget(Body body) {
      if(body != null) {
         this.altTarget = body;
      } else {
         this.altTarget = this.playerCar;
      }

   }

	// ---- chase camera and script commands ----
	public static int keyUp;
	public static boolean showCarInfo;
	private int shakeTimer;
	private int shakeStrength;
	private int shakeMax;

	/**
	 * Places the camera each tick. It runs the script glide, picks the heading (chase, startMode
	 * 1, or watching from beside the road when the target is far off to a side), eases the yaw,
	 * applies lean, shake and pullBack, and builds eye and look from the chase or action sequence
	 * or from the rig pose. It then adds the focus or target position and finishes with lookAt,
	 * the sky position and the zoom tween.
	 */
	private void advanceCamera(int ticks) 
	{
		int step = ticks << 6;
		int delta = ticks;
		if (this.moveTicks > 0) {
			// snapTicks 1, from command 21 or 22, ends the glide on its target at once.
			if (this.snapTicks == 1) {
				this.focusPosition = this.moveToX;
				this.focusLateral = this.moveToY;
				this.followHeight = this.moveToZ;
				this.moveTicks = 0;
			} else {
				int diffX = this.moveToX - this.focusPosition;
				int diffY = this.moveToY - this.focusLateral;
				int diffZ = this.moveToZ - this.followHeight;
				// Each call moves the fraction delta/moveTicks of the remaining distance. Example:
				// diff 300, delta 10, moveTicks 30 gives a step of 100, leaving 200 over 20 ticks.
				// When delta equals the remaining ticks, the step lands exactly on the target; a larger
				// delta is cut to the remaining ticks, so the glide does not pass the target.
				delta = Math.min(delta, this.moveTicks);
				int stepX = diffX * delta / this.moveTicks;
				int stepY = diffY * delta / this.moveTicks;
				int stepZ = diffZ * delta / this.moveTicks;
				this.focusPosition += stepX;
				this.focusLateral += stepY;
				this.followHeight += stepZ;
			}
		}
		if (this.snapTicks == 1) {
			this.snapTicks = 0;
		}
		this.moveTicks -= delta;
		int heading = FixedMath.atan2(this.currentTarget.getDirX(), this.currentTarget.getDirZ());
		int[] trackPoint = scratchY;
		int[] trackDir = scratchB2;
		int sideOffset;
		int worldX;
		int worldZ;
		// startMode 1: the eye is on the track at the focus point, or at the target plus follow
		// offsets, and the heading points from there to altTarget.
		if (startMode == 1) {
			this.cameraYaw = FixedMath.wrapAngle(heading);
			if (focusPosition != -1) {
				trackPath.sample(focusPosition, trackPoint, trackDir, null);
				// The sample's Z direction is moved into [1], so [0] and [1] form the 2D track
				// direction; its normal (-dir[1], dir[0]) carries the side offset.
				trackDir[1] = trackDir[2];
				FixedMath.normalize(trackDir);
				sideOffset = this.focusLateral;
			} else {
				trackPath.sample(this.currentTarget.getDepth() + (followDistance - bodyLean), trackPoint, trackDir, null);
				trackDir[1] = trackDir[2];
				FixedMath.normalize(trackDir);
				sideOffset = this.currentTarget.getLateral() + followLateral;
			}
			worldX = trackPoint[0] + FixedMath.mul(-trackDir[1], sideOffset);
			worldZ = trackPoint[2] + FixedMath.mul(trackDir[0], sideOffset);
			heading = FixedMath.atan2(altTarget.getX() - worldX, altTarget.getZ() - worldZ);
		} else if (Math.abs(this.currentTarget.getLateral()) > 131072) {
			trackPath.sample(this.currentTarget.getDepth() + (pullBack + followDistance - bodyLean), trackPoint, trackDir, null);
			trackDir[1] = trackDir[2];
			FixedMath.normalize(trackDir);
			if (this.currentTarget.getLateral() > 0) {
				sideOffset = 0x20000;
			} else {
				sideOffset = -0x20000;
			}
			worldX = trackPoint[0] + FixedMath.mul(-trackDir[1], sideOffset);
			worldZ = trackPoint[2] + FixedMath.mul(trackDir[0], sideOffset);
			heading = FixedMath.atan2(altTarget.getX() - worldX, altTarget.getZ() - worldZ);
		}
		this.cameraYaw = FixedMath.wrapAngle(heading);
		// The tint cycles tintPhase from 1000 down, restarting at 1000, until tintTimer runs out.
		if (this.tintTimer > 0) {
			this.tintTimer -= ticks;
			this.tintPhase -= ticks;
			if (this.tintPhase < 0) {
				this.tintPhase = 1000;
			}
		}
		int shift = ticks << 6;
		// A shake lasts 0x8000 in step units, which is 512 ticks because step is ticks × 64; its
		// amplitude fades linearly with shakeTimer.
		if (this.shakeTimer > 0) {
			this.shakeTimer -= shift;
			this.shakeTimer = Math.max(0, this.shakeTimer);
			// pullBack rises from 0 to 0x4019 as shakeTimer runs from 0x8000 down to 0. The camera
			// is pushed back further as the shake fades out.
			this.pullBack = FixedMath.mul(0x4019, FixedMath.div(0x00008000 - this.shakeTimer, 0x00008000));
			int amp = FixedMath.invLerp(0, 0x00008000, this.shakeTimer);
			int shakeAmp = FixedMath.mul(amp, this.shakeStrength);
			for (int axis = 0; axis < 3; axis++) {
				this.shakeVector[axis] = this.model.random(-shakeAmp, shakeAmp);
			}
		} else if (this.pullBack > 0) {
			// After the shake, pullBack shrinks by mul(4102, shift), about 64 for 16 ticks, so a
			// full 0x4019 takes about 4100 ticks to vanish.
			this.pullBack -= FixedMath.mul(4102, shift);
		} else {
			this.pullBack = 0;
		}
		if (shakeEnabled) {
			for (int axis = 0; axis < 3; axis++) {
				this.shakeVector[axis] = this.model.random(-this.shakeMax, this.shakeMax);
			}
		}
		int targetX = altTarget.getX();
		int targetY = altTarget.getY();
		int targetZ = altTarget.getZ();
		targetYaw = this.cameraYaw;
		// snapPending 1 makes the yaw jump. Otherwise the yaw turns by a step proportional to the
		// remaining angle, and when the two angles lie beyond ±102944 on opposite sides it turns
		// across the wrap.
		if (snapPending == 1) {
			this.smoothedYaw = targetYaw;
			snapPending = 0;
		} else {
			int angleDiff;
			int turnStep = FixedMath.mul(45875, FixedMath.mul(Math.abs(angleDiff = FixedMath.angleDelta(this.smoothedYaw, targetYaw)), 333772));
			int turnAmount = FixedMath.mul(turnStep, step);
			if (targetYaw < -102944 && this.smoothedYaw > 102944) {
				this.smoothedYaw = FixedMath.wrapAngle(this.smoothedYaw + turnAmount);
			} else if (targetYaw > 102944 && this.smoothedYaw < -102944) {
				this.smoothedYaw = FixedMath.wrapAngle(this.smoothedYaw - turnAmount);
			} else if (angleDiff > 0) {
				this.smoothedYaw = FixedMath.wrapAngle(this.smoothedYaw + turnAmount);
			} else if (angleDiff < 0) {
				this.smoothedYaw = FixedMath.wrapAngle(this.smoothedYaw - turnAmount);
			}
			int newDiff = FixedMath.angleDelta(this.smoothedYaw, targetYaw);
			// overshot the target angle: snap to it
			if (FixedMath.sign(angleDiff) != FixedMath.sign(newDiff)) {
				this.smoothedYaw = targetYaw;
			}
		}
		int yaw = this.smoothedYaw;
		int lean = 0;
		int targetSpeed;
		// Lean grows with speed between 0x28000 and 0x78000 up to 0x2CCC; speed 0x50000 gives
		// 5734. It moves toward that value by at most 0x4CCC × step per tick.
		if ((targetSpeed = this.currentTarget.getSpeed()) > 0x28000) {
			int excess = Math.min(targetSpeed, 0x78000) - 0x28000;
			lean = FixedMath.div(FixedMath.mul(excess, 0x2CCC), 0x50000);
		}
		int leanDelta = bodyLean - lean;
		int leanStep = FixedMath.mul(0x4CCC, step);
		if (leanDelta > 0) {
			if (leanStep < leanDelta) {
				lean = bodyLean - leanStep;
			}
		} else if (leanDelta < 0) {
			if (-leanStep > leanDelta) {
				lean = bodyLean + leanStep;
			}
		}
		bodyLean = lean;
		int cosYaw = FixedMath.cos(yaw);
		int sinYaw = FixedMath.sin(yaw);
		// The eye sits |pullBack + followDistance - bodyLean| back along the yaw at followHeight;
		// the look point is 1.0 ahead.
		int[] eye;
		(eye = scratchA)[0] = -FixedMath.mul(cosYaw, Math.abs(pullBack + followDistance - bodyLean));
		eye[1] = followHeight;
		eye[2] = -FixedMath.mul(sinYaw, Math.abs(pullBack + followDistance - bodyLean));
		int[] look;
		(look = scratchB)[0] = FixedMath.mul(cosYaw, 0x10000);
		look[1] = 0;
		look[2] = FixedMath.mul(sinYaw, 0x10000);
		// Outside cutscenes the action sequence runs its phases and blends the look point toward
		// the anchor.
		if (!cutscenePlaying && !cutMode) {
			if (sequenceActive) {
				introTimer -= ticks;
				if (this.anchorCar == null) {
					this.introPhase = 3;
				} else {
					this.heightOffset = 0x2666 + this.anchorCar.getHeight();
				}
				// The intro phases run in order 0 to 4 on timers 800, holdTime, 400 and 200. Zoom
				// changes only when zoomedAction is set.
				switch (this.introPhase) {
					case 0:
						if (this.introTimer <= 0) {
							if (this.zoomedAction) {
								this.setTargetZoom(this.actionZoom, 800);
							}
							this.introPhase = 1;
							this.introTimer = 800;
						}
						break;
					case 1:
						if (this.introTimer <= 0) {
							this.introPhase = 2;
							this.introTimer = this.actionDuration;
						}
						break;
					case 2:
						if (this.introTimer <= 0) {
							if (this.zoomedAction) {
								this.setTargetZoom(0x4B0000, 400);
							}
							this.introPhase = 3;
							this.introTimer = 400;
						}
						break;
					case 3:
						if (this.introTimer <= 0) {
							this.introPhase = 4;
							this.introTimer = 200;
						}
						break;
					case 4:
						if (this.introTimer <= 0) {
							this.sequenceActive = false;
							this.actionExtended = false;
						}
						break;
				}
			}
			if (sequenceActive && anchorCar != null) {
				Body anchor = this.anchorCar;
				int offX;
				int offY;
				int offZ;
				if (this.focusPosition != -1) {
					int[] focusPoint = scratchY;
					int[] focusDir = scratchB2;
					this.trackPath.sample(this.focusPosition, focusPoint, focusDir, null);
					focusDir[1] = focusDir[2];
					FixedMath.normalize(focusDir);
					int focusSide = this.focusLateral;
					int px = focusPoint[0] + FixedMath.mul(-focusDir[1], focusSide);
					int py = focusPoint[1];
					int pz = focusPoint[2] + FixedMath.mul(focusDir[0], focusSide);
					offX = anchor.getX() - px;
					offY = anchor.getY() - py + this.heightOffset;
					offZ = anchor.getZ() - pz;
				} else {
					Body followed = this.currentTarget;
					offX = anchor.getX() - followed.getX();
					offY = anchor.getY() - followed.getY() + this.heightOffset;
					offZ = anchor.getZ() - followed.getZ();
				}
				// Example: phase 1 with introTimer 200 gives blendIn div(600, 800) = 0.75, so the
				// look point lies three quarters of the way toward the anchor offset.
				int blendIn;
				int blendOut;
				if (this.introPhase == 1) {
					blendIn = FixedMath.div(800 - this.introTimer, 800);
					blendOut = 0x10000 - blendIn;
				} else if (this.introPhase == 3) {
					blendOut = FixedMath.div(400 - this.introTimer, 400);
					blendIn = 0x10000 - blendOut;
				} else if (this.introPhase == 2) {
					blendIn = 0x10000;
					blendOut = 0;
				} else {
					blendIn = 0;
					blendOut = 0x10000;
				}
				look[0] = FixedMath.mul(blendOut, look[0]) + FixedMath.mul(blendIn, offX);
				look[1] = FixedMath.mul(blendOut, look[1]) + FixedMath.mul(blendIn, offY);
				look[2] = FixedMath.mul(blendOut, look[2]) + FixedMath.mul(blendIn, offZ);
			}
		} else {
			// Rig pose: the eye node and the rig world's origin are mapped into the rig frame,
			// scaled by 0x0346 in fixed point and turned by cameraYaw.
			int[] rigEye = scratchY;
			int[] rigLook = scratchB2;
			GameModel.fill(rigEye, 0);
			rigEye[3] = 0x10000;
			GameModel.transformPoint(this.rigEyeNode, this.rigFrame, rigEye);
			GameModel.fill(rigLook, 0);
			rigLook[3] = 0x10000;
			GameModel.transformPoint(this.rigWorld, this.rigFrame, rigLook);
			for (int axis = 0; axis < 3; axis++) {
				rigEye[axis] = FixedMath.mul(rigEye[axis], 0x0346);
				rigLook[axis] = FixedMath.mul(rigLook[axis], 0x0346);
			}
			int angle;
			int cosAngle = FixedMath.cos(angle = this.cameraYaw);
			int sinAngle;
			int ax = FixedMath.mul(sinAngle = FixedMath.sin(angle), rigEye[0]) + FixedMath.mul(cosAngle, rigEye[2]);
			int ay = rigEye[1];
			int az = -FixedMath.mul(cosAngle, rigEye[0]) + FixedMath.mul(sinAngle, rigEye[2]);
			int bx = FixedMath.mul(sinAngle, rigLook[0]) + FixedMath.mul(cosAngle, rigLook[2]);
			int by = rigLook[1];
			int bz = -FixedMath.mul(cosAngle, rigLook[0]) + FixedMath.mul(sinAngle, rigLook[2]);
			// While blending, the weight animHold / blendEnd falls from 1.0 to 0, moving from the
			// rig pose to the chase pose.
			if (this.cameraRig.isActive() && !this.cutMode && this.blendEnd > 0) {
				int blendW = FixedMath.div(this.animHold, this.blendEnd);
				int blendInv = 0x10000 - blendW;
				eye[0] = FixedMath.mul(ax, blendW) + FixedMath.mul(eye[0], blendInv);
				eye[1] = FixedMath.mul(ay, blendW) + FixedMath.mul(eye[1], blendInv);
				eye[2] = FixedMath.mul(az, blendW) + FixedMath.mul(eye[2], blendInv);
				look[0] = FixedMath.mul(bx, blendW) + FixedMath.mul(look[0], blendInv);
				look[1] = FixedMath.mul(by, blendW) + FixedMath.mul(look[1], blendInv);
				look[2] = FixedMath.mul(bz, blendW) + FixedMath.mul(look[2], blendInv);
			} else {
				eye[0] = ax;
				eye[1] = ay;
				eye[2] = az;
				look[0] = bx;
				look[1] = by;
				look[2] = bz;
			}
		}
		// When focusPosition is set, the eye is placed relative to a sampled track point and the
		// look point relative to altTarget. Otherwise both are offset from altTarget's position
		// taken above. -1 means follow the target.
		if (focusPosition != -1) {
			int[] focusPoint = scratchY;
			int[] focusDir = scratchB2;
			this.trackPath.sample(this.focusPosition, focusPoint, focusDir, null);
			focusDir[1] = focusDir[2];
			FixedMath.normalize(focusDir);
			int focusSide = this.focusLateral;
			int ox = focusPoint[0] + FixedMath.mul(-focusDir[1], focusSide);
			int oy = focusPoint[1];
			int oz = focusPoint[2] + FixedMath.mul(focusDir[0], focusSide);
			eye[0] += ox;
			eye[1] += oy;
			eye[2] += oz;
			look[0] += this.altTarget.getX();
			look[1] += this.altTarget.getY();
			look[2] += this.altTarget.getZ();
		}
		int eyeX = eye[0];
		int eyeY = eye[1];
		int eyeZ = eye[2];
		int lookX = look[0];
		int lookY = look[1];
		int lookZ = look[2];
		// In chase mode eye and look are relative to the target position taken above, so both are
		// offset by it.
		if (focusPosition == -1) {
			eyeX += targetX;
			eyeY += targetY;
			eyeZ += targetZ;
			lookX += targetX;
			lookY += targetY;
			lookZ += targetZ;
		}
		// The shake moves only the eye; the look point stays put, so the view jitters around it.
		GameModel.lookAt(cameraTransform, eyeX + shakeVector[0], eyeY + shakeVector[1], eyeZ + shakeVector[2], lookX, lookY, lookZ);
		GameModel.setTranslation(rootNode, eyeX, eyeY, eyeZ);
		if (zooming) {
			this.zoomElapsed += ticks;
			// The field of view moves linearly from zoomStart to zoomTarget over zoomDuration
			// ticks, then stops updating.
			int progress = FixedMath.invLerp(0, this.zoomDuration, this.zoomElapsed);
			this.zoomLevel = this.zoomStart + FixedMath.mul(this.zoomTarget - this.zoomStart, progress);
			GameModel.setPerspective(this.camera, this.zoomLevel, aspectRatio, 0x1999, 0x4B0000);
			if (this.zoomElapsed >= this.zoomDuration) {
				this.zooming = false;
			}
		}
	}

	/**
	 * Starts a fading shake unless one is running; strength is clamped to 0..1.0 and scaled by
	 * 0x2666.
	 */
	private void startShake(int strength)
	{
		if (shakeTimer > 0) {
			return;
		}
		int clampedStrength = Math.min(0x00010000, Math.max(0, strength));
		shakeTimer = 0x00008000;
		shakeStrength = FixedMath.mul(0x2666, clampedStrength);
	}

	/**
	 * Applies one script command, reading its operands from PacketReader in order. Each command
	 * reads all of its operands even when it finds no car, so the stream stays aligned for the
	 * next command; commands that only read have no other effect.
	 */
	public final void handlePacket(int command, PacketReader reader)
	{
		switch (command) {
			case 8:
				// Command 8: 1 starts a confirm and the startMode 1 camera. Any other value ends
				// the confirm, restarts cooldown3 at 3000 and returns state 33 to racing.
				if (PacketReader.readByte() == 1) {
					confirmPending = true;
					startMode = 1;
					return;
				}
				confirmPending = false;
				cooldown3 = 3000;
				if (state.current == 33) {
					state.setState(32);
				}
				return;
			case 9:
			{
				PacketReader.readInt();
				return;
			}
			case 10:
			{
				int soundSetting;
				if ((soundSetting = PacketReader.readByte()) == 1) {
					sfxOn = true;
					return;
				}
				sfxOn = false;
				return;
			}
			case 11:
			{
				int onOff;
				if ((onOff = PacketReader.readByte()) == 1) {
					showCarInfo = true;
					return;
				}
				showCarInfo = false;
				return;
			}
			case 12:
			{
				// Command 12 plays a rig clip at speed 77 as a cutscene.
				int clip = PacketReader.readShort();
				this.cutscenePlaying = true;
				this.cutMode = false;
				this.blendActive = false;
				this.cameraRig.speed = 77;
				this.cameraRig.play(clip, true, false);
				this.focusPosition = -1;
				this.focusSpeed = -1;
				return;
			}
			case 13:
			{
				// Command 13 starts an action on the car with the given id, or on the current
				// target when no car has it.
				int action = PacketReader.readByte();
				Body target;
				if ((target = findCarByKind(PacketReader.readInt())) != null) {
					setAction(target, action);
				} else {
					setAction(currentTarget, action);
				}
				return;
			}
			case 14:
			{
				// Command 14 pins the focus; a negative depth means the current target's depth, or
				// 0 with no target.
				int position = PacketReader.readInt();
				int sideOffset = PacketReader.readInt();
				if (position >= 0) {
					setFocusPosition(position, sideOffset);
				} else if (currentTarget != null) {
					setFocusPosition(currentTarget.getDepth(), sideOffset);
				} else {
					setFocusPosition(0, sideOffset);
				}
				return;
			}
			case 15:
			{
				Body target;
				if ((target = findCarByKind(PacketReader.readInt())) != null) {
					setAltTarget(target);
				}
				return;
			}
			case 16:
			{
				// Command 16 sets the smoothed yaw directly.
				int yaw = PacketReader.readInt();
				smoothedYaw = yaw;
				return;
			}
			case 17:
			{
				// Command 17 chases the car with the given id using the given offsets and resets
				// the yaw.
				int kind = PacketReader.readInt();
				int followDistance = PacketReader.readInt();
				int sideOffset = PacketReader.readInt();
				int eyeHeight = PacketReader.readInt();
				Body target;
				if ((target = findCarByKind(kind)) != null) {
					followTarget(target, followDistance, sideOffset, eyeHeight);
					smoothedYaw = 0;
				}
				return;
			}
			case 18:
			{
				// Example: 1 becomes 1.0 and gives shakeMax 0x0CCC; larger values clamp to 1.0,
				// and 0 stops the shake.
				int strength = PacketReader.readInt() << 16; //fx to fixed
				if (strength == 0) {
					this.shakeEnabled = false;
				} else {
					this.shakeEnabled = true;
				}
				this.shakeMax = FixedMath.mul(0x0CCC, Math.min(0x00010000, Math.max(0, strength)));
				return;
			}
			case 19:
			{
				// Command 19 glides the focus to a depth, side offset and eye height over duration
				// ticks.
				int position = PacketReader.readInt();
				int sideOffset = PacketReader.readInt();
				int eyeHeight = PacketReader.readInt();
				int duration = PacketReader.readInt();
				// If the camera is following the target, the focus is seeded from the target's
				// current spot. The glide to (position, sideOffset, eyeHeight) over duration ticks then starts from
				// where the camera already is.
				if (focusPosition == -1 && this.currentTarget != null) {
					this.focusPosition = this.currentTarget.getDepth() + this.followDistance;
					this.focusLateral = this.currentTarget.getLateral() + this.followLateral;
				}
				this.moveToX = position;
				this.moveToY = sideOffset;
				this.moveToZ = eyeHeight;
				this.moveTicks = duration;
				return;
			}
			case 20:
			{
				PacketReader.readInt();
				PacketReader.readInt();
				PacketReader.readInt();
				PacketReader.readInt();
				return;
			}
			case 21:
			{
				// Command 21 with 1 makes the next camera step snap both the yaw and the glide.
				int snap = PacketReader.readByte();
				snapPending = snap;
				snapTicks = snap;
				return;
			}
			case 22:
				startMode = 0;
				snapPending = 1;
				snapTicks = 1;
				// This resets to following playerCar with an immediate snap.
				followTarget(playerCar, -0x0000B851, 0, 0x00006666);
				setAltTarget(playerCar);
				return;
			case 23:
			{
				int setting;
				// Command 23 starts a 1000 tint for any value other than 0 and 1.
				if ((setting = PacketReader.readByte()) != 0 && setting != 1) {
					startCountdown(1000);
				}
				return;
			}
			case 24:
			{
				int delay = PacketReader.readShort();
				int steps = PacketReader.readByte();
				int from = PacketReader.readByte();
				int to = PacketReader.readByte();
				int style = PacketReader.readByte();
				// All six operands are read before dispatch. color is used only by the fadeTo
				// cases.
				int color = PacketReader.readInt();
				switch (style) {
					case 0:
						// Styles 0 and 1 use a fixed colour and 2 and 3 the given colour, with the
						// last flag false for even styles and true for odd ones; style 4 flashes.
						model.playTransition(delay, steps, from, to, 0x00021020, false);
						return;
					case 1:
						model.playTransition(delay, steps, from, to, 0x00021020, true);
						return;
					case 2:
						model.playColorTransition(delay, steps, from, to, color, false);
						return;
					case 3:
						model.playColorTransition(delay, steps, from, to, color, true);
						return;
					case 4:
						model.playFlash(delay, steps, from, to, 0x00021020);
						break;
					default: break;
				}
				return;
			}
			case 25:
			{
				// Command 25 shows a model message with argument 5.
				int textId = PacketReader.readByte();
				model.showMessage(textId, 5);
				return;
			}
			case 26:
			{
				// Command 26 acquires a body of the given type and variant at depth 0 and gives it
				// a lifetime.
				int type = PacketReader.readShort();
				int lifetime = PacketReader.readInt();
				int variant = PacketReader.readShort();
				acquire(type, variant, 0, 0).setLifetime(lifetime);
				return;
			}
			case 27:
			{
				Body target;
				if ((target = findCarByKind(PacketReader.readInt())) != null) {
					target.trigger();
				}
				return;
			}
			case 28:
			case 29:
			{
				// Commands 28 and 29 set one property of a car: 0 state, 1 level, 2 counter row, 3
				// fixed speed, 4 lap time, 5 enabled.
				int kind = PacketReader.readInt();
				int property = PacketReader.readByte();
				int value = PacketReader.readInt();
				Body target;
				if ((target = findCarByKind(kind)) != null) {
					switch (property) {
						case 0:
							target.setState(value);
							return;
						case 1:
							target.setLevel(value);
							return;
						case 2:
							target.setCounterRow(value);
							return;
						case 3:
							target.setFixedSpeed(value);
							return;
						case 4:
							target.setLapTime(value);
							return;
						case 5:
							if (value == 1) {
								target.setEnabled(true);
								return;
							}
							target.setEnabled(false);
							return;
						default: break;
					}
				}
				return;
			}
			case 30:
			{
				int kind = PacketReader.readInt();
				int carState = PacketReader.readByte();
				Body target;
				if ((target = findCarByKind(kind)) != null) {
					target.setState(carState);
				}
				return;
			}
			case 31:
			{
				int kind = PacketReader.readInt();
				int value = PacketReader.readInt();
				Body target;
				if ((target = findCarByKind(kind)) != null) {
					// Command 31 restarts a car with action 1 and a fixed speed; fixedSpeed is
					// then overwritten with the value shifted left by 12.
					target.startAction(1, -1);
					target.reset();
					target.setFixedSpeed(value);
					target.fixedSpeed = value << 12; //fx to fixed
				}
				return;
			}
			case 32:
			{
				PacketReader.readInt();
				PacketReader.readByte();
				return;
			}
			case 33:
			{
				Body target;
				if ((target = findCarByKind(PacketReader.readInt())) != null) {
					target.startAction(11, -1);
				}
				return;
			}
			case 34:
			{
				int kind = PacketReader.readInt();
				int textId = PacketReader.readShort();
				Body target;
				if ((target = findCarByKind(kind)) != null) {
					target.showMessage(textId, 128);
				}
				return;
			}
			case 35:
			{
				PacketReader.readInt();
				PacketReader.readShort();
				return;
			}
			case 36:
			{
				PacketReader.readInt();
				PacketReader.readShort();
				return;
			}
			case 37:
			{
				// Command 37 starts a timed action; the last int is read and ignored.
				int kind = PacketReader.readInt();
				int duration = PacketReader.readInt();
				int action = PacketReader.readByte();
				PacketReader.readInt();
				Body target;
				if ((target = findCarByKind(kind)) != null) {
					target.startAction(action, duration);
				}
				return;
			}
			case 38:
			{
				PacketReader.readInt();
				PacketReader.readShort();
				PacketReader.readShort();
				return;
			}
			case 39:
			{
				int kind = PacketReader.readInt();
				int property = PacketReader.readByte();
				int varIndex = PacketReader.readByte();
				// Command 39 stores a car property in a script variable: rank, whole depth,
				// lateral, speed, laps or finished. It stores -1 when the car or the property is
				// unknown.
				int value = -1;
				Body target;
				if ((target = findCarByKind(kind)) != null) {
					switch (property) {
						case 0:
							value = target.getRank();
							break;
						case 1:
							value = target.getDepth() >> 16; //fx to int
							break;
						case 2:
							value = target.getLateral();
							break;
						case 3:
							value = target.getSpeed();
							break;
						case 4:
							value = target.getLaps();
							break;
						case 5:
							if (target.isFinished()) {
								value = 1;
								break;
							}
							value = 0;
							break;
						default: break;
					}
				}
				PacketReader.setVar(varIndex, value);
				return;
			}
			case 40:
			{
				// Command 40 skips a byte and zeroes the variable at the index in the next byte.
				PacketReader.readByte();
				PacketReader.setVar(PacketReader.readByte(), 0);
				break;
			}
			case 41:
			{
				// Command 41 stores the distance between two cars when both exist.
				int kindA = PacketReader.readInt();
				int kindB = PacketReader.readInt();
				int varIndex = PacketReader.readByte();
				Body carA = findCarByKind(kindA);
				Body carB = findCarByKind(kindB);
				// A variable is set only when both cars exist.
				if (carA != null && carB != null) {
					PacketReader.setVar(varIndex, carA.distanceTo(carB));
				}
				return;
			}
			default:
				break;
		}
	}

	// ---- vehicle nodes and node pools ----
    private static int sharedTick = 0;
    private static int cachedValue;
    private static int cachedLimit;
    private Group[] layerGroups;
    public static int sharedMode;
    private int stateTimer = 0;
    public static int sharedCounter = 0;
    private int stageValue;
    private int stageLimit;
    public static int[] sharedValues;
    private Node[] extraNodes;
    public static int sharedIndex;
    private boolean running;
    private static boolean fastMode;
    /**
     * When set, updateRotation steers from anchorX and anchorY instead of the keys.
     */
    public boolean anchorActive;

    /**
     * Poses the player's nodes each tick. It eases yawOffset toward targetYawOffset, orients node
     * 1 by heading plus yaw, bobs, pitches and rolls node 4, updates the wheel steer from keys or
     * touch anchors, and turns the side groups by the yaw. fastMode makes every step four times
     * larger.
     */
    private void updateRotation(int delta) {
        if (fastMode) {
            delta <<= 2;
        }
        int scaledDelta = delta << 6;
        Body player = this.playerCar;
        baseAngle = FixedMath.wrapAngle(FixedMath.atan2(player.getDirX(), player.getDirZ()));
        int remaining = targetYawOffset - yawOffset;
        int rate;
        // The approach rate is slower once yawOffset has left zero: 80 after that, 200 from
        // rest. The sign is flipped below so it always moves toward targetYawOffset.
        if (yawOffset != 0) {
            rate = 80;
        } else {
            rate = 200;
        }
        if (remaining < 0) {
            rate = -rate;
        }
        // Example: a target of 1000 from 0 with delta 10: rate 200 gives a step of 2000, clamped
        // to the remaining 1000.
        int step = FixedMath.mul(rate, delta << 16);
        // Clamps the step so yawOffset lands exactly on targetYawOffset instead of overshooting. With
        // remaining = -50 and a computed step of -120, the step becomes -50.
        if (rate > 0 && step > remaining || rate < 0 && step < remaining) {
            step = remaining;
        }
        yawOffset += step;
        int yaw = yawOffset + player.getAngleOffset();
        lastBase = FixedMath.wrapAngle(baseAngle + yaw);
        Node[] nodes = player.getNodes();
        tmpTransform.setIdentity();
        GameModel.setOrientation(nodes[1], FixedMath.toDegrees(lastBase), 0, 65536);
        this.bobPhase += FixedMath.mul(delta, player.getSpeed()) << 9;
        // bobPhase advances with speed times frame delta. Multiplying sines at the base, triple
        // and one-fifth frequencies gives a bob that does not repeat quickly.
        int bobAngle = this.bobPhase;
        int bob = FixedMath.mul(FixedMath.mul(FixedMath.sin(bobAngle), FixedMath.sin(bobAngle * 3)),
                FixedMath.sin(bobAngle / 5)) >> 8;
        // Flag 2048 bobs at twice the base amount; otherwise the bob shrinks as damage rises.
        int lift;
        if (player.hasFlag(2048L)) {
            lift = FixedMath.mul(bob, 131072);
        } else {
            lift = FixedMath.mul(bob, 65536 - this.playerCar.getDamage());
        }
        GameModel.setTranslation(nodes[0], player.getX(), 0, player.getZ());
        GameModel.translate(tmpTransform, 0, player.getY() + lift, 0);
        GameModel.rotate(tmpTransform, FixedMath.toDegrees(player.getPitch()), 65536, 0, 0);
        // With the roll locked, node 4 keeps its previous transform.
        if (!player.isRollLocked()) {
            int roll = player.getRoll() + player.getRollBias();
            GameModel.rotate(tmpTransform, FixedMath.toDegrees(roll), 0, 0, 65536);
            ((Group) nodes[4]).setTransform(tmpTransform);
        }
        int steer = this.steerAngle;
        int newSteer;
        if (anchorActive) {
            // Touch steering: half the yaw offset in degrees, negated, plus a quarter of anchorX -
            // anchorY times 20.0, clamped to ±50.0.
            int diff = anchorX - anchorY >> 2;
            newSteer = Math.max(-3276800, Math.min(3276800, -(FixedMath.toDegrees(yawOffset) >> 1) + FixedMath.mul(diff, 1310720)));
        } else {
            // Key steering: variant 0 turns up to ±30.0 and others up to ±15.0, at 100 × step per
            // tick (6400 per unit of delta). With no key held the angle returns to 0 at the same
            // rate.
            int limit = this.playerCar.getVariant() == 0 ? 1966080 : 983040;
            if (isFlagSet(1)) {
                newSteer = steer + FixedMath.mul(6553600, scaledDelta);
                if (newSteer > limit) {
                    newSteer = limit;
                }
            } else if (isFlagSet(2)) {
                newSteer = steer - FixedMath.mul(6553600, scaledDelta);
                if (newSteer < -limit) {
                    newSteer = -limit;
                }
            } else if (steer > 0) {
                newSteer = steer - FixedMath.mul(6553600, scaledDelta);
                if (newSteer < 0) {
                    newSteer = 0;
                }
            } else {
                newSteer = steer + FixedMath.mul(6553600, scaledDelta);
                if (newSteer > 0) {
                    newSteer = 0;
                }
            }
        }
        GameModel.applySteering(newSteer, nodes);
        this.steerAngle = newSteer;
        int tilt = -FixedMath.mul(0, Math.min(FixedMath.div(player.getDamage(), 13107), 65536));
        int yawAngle = -FixedMath.toDegrees(yaw);
        Transform transform = tmpTransform;
        transform.setIdentity();
        GameModel.rotate(transform, yawAngle, 0, 65536, 0);
        GameModel.rotate(transform, tilt, 65536, 0, 0);
        sideGroups[0].setTransform(transform);
        sideGroups[1].setTransform(transform);
    }

    public final void pause() {
        running = false;
    }

    /**
     * Takes the first inactive body, prepares it as type and gives it nodes by kind: the player's
     * vehicle (built once, then reused), a new hull for type 5, a pooled vehicle set for flag-1
     * bodies, an empty pivot pair for flag 4194304, a two-model object, or a single prop. It then
     * adds the body to the world and places it with setPosition(lane, offset); callers pass a
     * track depth and a lateral offset. Returns null when no body is free, prepare refuses or a
     * vehicle pool is empty.
     */
    private Body acquire(int type, int variant, int lane, int offset) {
        Body body = null;
        int freeIndex = -1;
        for (int i = 0; i < units.length; i++) {
            if (!units[i].isActive()) {
                freeIndex = i;
                break;
            }
        }
        // Only the first free body is tried; if prepare refuses it, no other is.
        if (freeIndex != -1 && units[freeIndex].prepare(type)) {
            body = units[freeIndex];
            if (variant != -1) {
                body.setKind(variant);
            }
            if (body.isPlayerCar()) {
                ResourceCache assets = model.getAssets();
                body.applyBaseStats(model.getBaseStats());
                body.applyGripTable(model.getGripTable());
                body.applyAccelTable(model.getAccelTable());
                body.applyBrakeTable(model.getBrakeTable());
                body.applySteerTable(model.getSteerTable());
                body.applySpeedTable(model.getPlayerSpeedTable());
                TextPoolFactory factory = model.getEffectFactory();
                body.setMinSpeed(model.getMinSpeed());
                body.setCruiseSpeed(model.getCruiseSpeed());
                body.setMaxSpeed(model.getMaxSpeed());
                Node[] nodes;
                // Later races reuse mainNodes after resetting them instead of building a new
                // vehicle.
                if (mainNodes != null) {
                    nodes = mainNodes;
                    GameModel.resetNodes(0, nodes);
                } else {
                    int modelType = body.getModelType();
                    Node bodyModel = nodeTable[modelType][0];
                    Node wheelModel = nodeTable[modelType][1];
                    short modelId = model.getShellModelId(modelType);
                    Node shell = model.getAssets().getNodeFromTable(modelId);
                    GameModel.applyTexture(shell, assets.getImage2D(80));
                    nodes = model.buildVehicle(modelType, bodyModel, wheelModel, shell, null, groundNode, null, lapFlagNode,
                            lightNode, backdropNode, null, null, true);
                    mainNodes = nodes;
                }
                // Node 28, when present, gets the body's effect controller, created on first use,
                // then restarted and hidden.
                if (nodes[28] != null) {
                    TextPool effect = body.getEffect();
                    if (effect == null) {
                        effect = factory.createController();
                        body.attachEffect(effect);
                    }
                    effect.target = nodes[28];
                    nodes[28].setRenderingEnable(false);
                    effect.reset();
                    effect.start();
                }
                leftNode = nodes[19];
                rightNode = nodes[20];
                Group hiddenEffect = null;
                if (nodes[13] != null) {
                    hiddenEffect = (Group) nodes[13];
                    hiddenEffect.setRenderingEnable(false);
                }
                accessoryA = hiddenEffect;
                Group hiddenOverlay = null;
                if (nodes[16] != null) {
                    hiddenOverlay = (Group) nodes[16];
                    hiddenOverlay.setRenderingEnable(false);
                }
                accessoryB = hiddenOverlay;
                primaryTrail = factory.createController();
                primaryTrail.configure(7, true, true);
                renderer = factory.createController();
                renderer.configure(7, true, false);
                // The shared effect nodes and side groups are detached from any earlier parent and
                // mounted on the player's chassis (node 4) and mount (node 7).
                Group chassis = (Group) nodes[4];
                chassis.addChild(GameModel.detach(headNode));
                chassis.addChild(GameModel.detach(exhaustNode));
                chassis.addChild(GameModel.detach(brakeLightNode));
                chassis.addChild(GameModel.detach(armNode));
                Group mount = (Group) nodes[7];
                mount.addChild(GameModel.detach(sideGroups[0]));
                mount.addChild(GameModel.detach(sideGroups[1]));
                body.setNodes(nodes);
            } else if (body.type == 5) {
                body.applyBaseStats(model.getBaseStats());
                body.applyGripTable(model.getGripTable());
                body.applyAccelTable(model.getAccelTable());
                body.applyBrakeTable(model.getBrakeTable());
                body.applySteerTable(model.getSteerTable());
                body.applySpeedTable(model.getSpeedTable());
                // Type 5 gets a new nine-node hierarchy on each acquire: root, pivot, frame with
                // hull, upper part, side part, a bonus part added only for tier 1, and an effect
                // mount.
                Node[] nodes = new Node[9];
                Node hull = model.getAssets().getNodeFromTable(773);
                Image2D skin = model.getAssets().getImage2D(78);
                GameModel.applyTexture(hull, skin);
                Node upperPart = model.getAssets().getNodeFromTable(1027);
                GameModel.applyTexture(upperPart, skin);
                Node sidePart = model.getAssets().getNodeFromTable(1028);
                GameModel.applyTexture(sidePart, skin);
                Image2D trim = model.getAssets().getImage2D(77);
                Node bonusPart = model.getAssets().getNodeFromTable(1031);
                GameModel.applyTexture(bonusPart, trim);
                Node effectPart = model.getAssets().getNodeFromTable(1050);
                GameModel.applyTexture(effectPart, trim);
                Group root = new Group();
                Group pivot = new Group();
                Group frame = new Group();
                Group effectMount = new Group();
                frame.addChild(hull);
                pivot.addChild(frame);
                root.addChild(pivot);
                effectMount.addChild(effectPart);
                nodes[0] = root;
                nodes[1] = pivot;
                nodes[2] = frame;
                nodes[3] = hull;
                nodes[4] = upperPart;
                nodes[5] = sidePart;
                nodes[6] = bonusPart;
                nodes[8] = effectPart;
                nodes[7] = effectMount;
                GameModel.setTranslation(nodes[4], 0, 393216, 0);
                GameModel.setTranslation(nodes[5], -13107, 334233, -1058406);
                frame.addChild(upperPart);
                frame.addChild(sidePart);
                if (body.getTier() == 1) {
                    frame.addChild(bonusPart);
                }
                frame.addChild(effectMount);
                TextPoolFactory factory = model.getEffectFactory();
                if (nodes[7] != null) {
                    TextPool effect = body.getEffect();
                    if (effect == null) {
                        effect = factory.createController();
                        body.attachEffect(effect);
                    }
                    effect.target = nodes[7];
                    nodes[7].setRenderingEnable(false);
                    effect.reset();
                    effect.start();
                }
                GameModel.setScale(nodes[1], 0.128F);
                GameModel.resetTransform((Transformable) nodes[3]);
                GameModel.resetTransform((Transformable) nodes[4]);
                GameModel.resetTransform((Transformable) nodes[5]);
                GameModel.resetTransform((Transformable) nodes[6]);
                GameModel.resetTransform((Transformable) nodes[8]);
                body.setNodes(nodes);
            } else if (body.hasFlag(1L)) {
                body.applyBaseStats(model.getBaseStats());
                body.applyGripTable(model.getGripTable());
                body.applyAccelTable(model.getAccelTable());
                body.applyBrakeTable(model.getBrakeTable());
                body.applySteerTable(model.getSteerTable());
                body.applySpeedTable(model.getSpeedTable());
                TextPoolFactory factory = model.getEffectFactory();
                body.setMinSpeed(model.getMinSpeed());
                body.setCruiseSpeed(model.getCruiseSpeed());
                body.setMaxSpeed(model.getMaxSpeed());
                int modelType = body.getModelType();
                Node[] nodes;
                // Non-rival bodies other than type 32 take a blocker set when they have flag 4 and
                // a traffic set otherwise; rivals and type 32 take a racer set of their model
                // type.
                if (!body.isRival() && body.type != 32) {
                    if (body.hasFlag(4L)) {
                        nodes = borrowBlocker();
                    } else {
                        nodes = borrowTraffic();
                        if (nodes == null) {
                            body.deactivate();
                            return null;
                        }
                        // Light mode 0 shows only nodes 19 and 20, mode 1 only 21 and 22, and any
                        // other mode both pairs.
                        boolean firstLightsOn = body.getLightMode() != 0;
                        nodes[21].setRenderingEnable(firstLightsOn);
                        nodes[22].setRenderingEnable(firstLightsOn);
                        boolean secondLightsOn = body.getLightMode() != 1;
                        nodes[19].setRenderingEnable(secondLightsOn);
                        nodes[20].setRenderingEnable(secondLightsOn);
                    }
                } else {
                    nodes = borrowTyped(modelType);
                }
                if (nodes == null) {
                    body.deactivate();
                    return null;
                }
                if (nodes[13] != null) {
                    nodes[13].setRenderingEnable(false);
                }
                if (nodes[16] != null) {
                    nodes[16].setRenderingEnable(false);
                }
                if (nodes[28] != null) {
                    TextPool effect = body.getEffect();
                    if (effect == null) {
                        effect = factory.createController();
                        body.attachEffect(effect);
                    }
                    effect.target = nodes[28];
                    nodes[28].setRenderingEnable(false);
                    effect.reset();
                    effect.start();
                }
                body.setNodes(nodes);
            } else if (body.hasFlag(4194304L)) {
                Node[] nodes = new Node[2];
                Group root = new Group();
                Group pivot = new Group();
                root.addChild(pivot);
                nodes[0] = root;
                nodes[1] = pivot;
                body.setNodes(nodes);
            } else if (body.hasFlag(68719476736L)) {
                Node[] nodes = new Node[4];
                Node secondModel = model.getAssets().getNodeFromTable(1034);
                Image2D texture = model.getAssets().getImage2D(77);
                GameModel.applyTexture(secondModel, texture);
                nodes[3] = secondModel;
                Node firstModel = model.getAssets().getNodeFromTable(1033);
                GameModel.applyTexture(firstModel, texture);
                nodes[2] = firstModel;
                Group root = new Group();
                Group pivot = new Group();
                root.addChild(pivot);
                pivot.addChild(nodes[3]);
                pivot.addChild(nodes[2]);
                nodes[0] = root;
                nodes[1] = pivot;
                GameModel.prepareNodes(nodes);
                body.setNodes(nodes);
                showFirstVariant(nodes);
            } else {
                Node[] nodes = new Node[2];
                int modelId = model.resolveModelId(body.getModelType());
                Node prop = model.getAssets().getNodeFromTable(modelId);
                Group root = new Group();
                Group pivot = new Group();
                pivot.addChild(prop);
                root.addChild(pivot);
                GameModel.applyTexture(prop, backdrop);
                nodes[0] = root;
                nodes[1] = pivot;
                prop.setScale(0.1F, 0.1F, 0.1F);
                body.setNodes(nodes);
            }
            Node[] attached = body.getNodes();
            // Roots go on render layer 8 under the world; release takes them off again.
            if (attached != null && attached[0] != null) {
                GameModel.setRenderLayer(attached[0], 8);
                world.addChild(attached[0]);
            }
            body.setPosition(lane, offset);
            switch (type) {
                case 6:
                    body.setState((short) 1);
                    break;
                default:
                    break;
            }
            // Rivals spawn at once when placed at a non-negative depth.
            if (body.isRival() && lane >= 0) {
                body.spawn();
            }
        }
        return body;
    }

    /**
     * Removes the body's root from the world and, for flag-1 bodies other than the player, marks
     * its node set free in the pool it came from, found by identity.
     */
    public final void release(Body body) {
        Node[] nodes = body.getNodes();
        if (nodes != null && nodes[0] != null) {
            world.removeChild(nodes[0]);
            if (body.hasFlag(1L) && body != playerCar) {
                // Return the node set to whichever pool it was borrowed from.
                int index = -1;
                for (int i = 0; i < trafficSets.length; i++) {
                    if (nodes == trafficSets[i]) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    trafficSetInUse[index] = false;
                    return;
                }
                for (int i = 0; i < racerSets.length; i++) {
                    if (nodes == racerSets[i]) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    racerSetInUse[index] = false;
                    return;
                }
                for (int i = 0; i < blockerSets.length; i++) {
                    if (nodes == blockerSets[i]) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    blockerSetInUse[index] = false;
                }
            }
        }
    }

    /**
     * racerSets holds rival types first, then opponents, then racers. For example, 2 rivals, 3
     * opponents and racer counts {type 1: 2, type 7: 4} give 2 + 3 + 2 = 7 slots. racerSetType
     * records each slot's model type for borrowTyped.
     */
    private void buildPools() {
        // Types 7 and 8 are excluded here and in the racer loop below; blockerSets are built of
        // type 7, or 8 when the oncoming flag is set, with at least 2 sets whenever any are
        // needed. The traffic pool has one set per traffic car, per kind-9 and per kind-10
        // checkpoint, plus one, each of a random traffic type.
        int racerTotal = 0;
        byte[] racerTypes = model.getRacerTypes();
        byte[] racerCounts = model.getRacerCounts();
        for (int i = 0; i < racerTypes.length; i++) {
            // Types 7 and 8 are the blocker vehicles built in blockerSets below, so they get no
            // racerSets slots.
            if (racerTypes[i] != 7 && racerTypes[i] != 8) {
                racerTotal += racerCounts[i];
            }
        }
        int[] opponentTypes = model.getOpponentTypes();
        int subtotal = racerTotal + opponentTypes.length;
        int[] rivalTypes = model.getRivalTypes();
        int total = subtotal + rivalTypes.length;
        Node[][] pool = new Node[total][];
        racerSets = pool;
        racerSetInUse = new boolean[total];
        racerSetType = new int[total];
        for (int i = 0; i < rivalTypes.length; i++) {
            int modelType = rivalTypes[i];
            racerSetType[i] = modelType;
            Node bodyModel = nodeTable[modelType][0];
            Node wheelModel = nodeTable[modelType][1];
            Node extraModel = nodeTable[modelType][2];
            short modelId = model.getShellModelId(modelType);
            Node shell = model.getAssets().getNodeFromTable(modelId);
            GameModel.applyTexture(shell, backdrop);
            pool[i] = model.buildVehicle(modelType, bodyModel, wheelModel, shell, extraModel, groundNode, null, lapFlagNode,
                    lightNode, backdropNode, null, null, true);
            racerSetInUse[i] = false;
        }
        int slot = rivalTypes.length;
        for (int i = 0; i < opponentTypes.length; i++) {
            int modelType = opponentTypes[i];
            racerSetType[slot] = modelType;
            Node bodyModel = nodeTable[modelType][0];
            Node wheelModel = nodeTable[modelType][1];
            Node extraModel = nodeTable[modelType][2];
            short modelId = model.getShellModelId(modelType);
            Node shell = model.getAssets().getNodeFromTable(modelId);
            GameModel.applyTexture(shell, backdrop);
            pool[slot] = model.buildVehicle(modelType, bodyModel, wheelModel, shell, extraModel, groundNode, null, lapFlagNode,
                    lightNode, backdropNode, null, null, true);
            racerSetInUse[slot] = false;
            slot++;
        }
        for (int i = 0; i < racerTypes.length; i++) {
            if (racerTypes[i] != 7 && racerTypes[i] != 8) {
                for (int j = 0; j < racerCounts[i]; j++) {
                    byte modelType = racerTypes[i];
                    racerSetType[slot] = modelType;
                    Node bodyModel = nodeTable[modelType][0];
                    Node wheelModel = nodeTable[modelType][1];
                    Node extraModel = nodeTable[modelType][2];
                    short modelId = model.getShellModelId(modelType);
                    Node shell = model.getAssets().getNodeFromTable(modelId);
                    GameModel.applyTexture(shell, backdrop);
                    pool[slot] = model.buildVehicle(modelType, bodyModel, wheelModel, shell, extraModel, groundNode, null,
                            lapFlagNode, lightNode, backdropNode, null, null, true);
                    racerSetInUse[slot] = false;
                    slot++;
                }
            }
        }
        int blockerCount = this.blockerSetCount;
        if (blockerCount > 0) {
            blockerCount = Math.max(2, blockerCount);
        }
        Node[][] blockerPool = new Node[blockerCount][];
        blockerSets = blockerPool;
        blockerSetInUse = new boolean[blockerPool.length];
        int blockerType = 7;
        if (model.getOncomingFlag() > 0) {
            blockerType = 8;
        }
        Node blockerBody = nodeTable[blockerType][0];
        Node blockerWheels = nodeTable[blockerType][1];
        Node blockerExtra = nodeTable[blockerType][2];
        for (int i = 0; i < blockerPool.length; i++) {
            blockerPool[i] = model.buildVehicle(blockerType, blockerBody, blockerWheels, null, blockerExtra, this.groundNode,
                    null, lapFlagNode, lightNode, backdropNode, null, blockerType != 8 ? cornerA : null, true);
            blockerSetInUse[i] = false;
        }
        Node[][] trafficPool = new Node[model.getTrafficCount() + GameModel.countOf(9, checkpointKind)
                + (GameModel.countOf(10, checkpointKind) + 1)][];
        trafficSets = trafficPool;
        trafficSetInUse = new boolean[trafficPool.length];
        for (int i = 0; i < trafficPool.length; i++) {
            int trafficType = Body.randomTrafficType();
            Node trafficBody = nodeTable[trafficType][0];
            Node trafficWheels = nodeTable[trafficType][1];
            Node trafficExtra = nodeTable[trafficType][2];
            trafficPool[i] = model.buildVehicle(trafficType, trafficBody, trafficWheels, null, trafficExtra, this.groundNode,
                    shieldNode, lapFlagNode, lightNode, backdropNode, null, null, false);
            trafficSetInUse[i] = false;
        }
    }

    /**
     * Lends the first free racer set of the model type, reset; null when every such set is out.
     */
    private Node[] borrowTyped(int modelType) {
        int[] types = this.racerSetType;
        for (int i = 0; i < racerSets.length; i++) {
            if (types[i] == modelType && !racerSetInUse[i]) {
                racerSetInUse[i] = true;
                GameModel.resetNodes(0, racerSets[i]);
                return racerSets[i];
            }
        }
        return null;
    }

    private Node[] borrowBlocker() {
        for (int i = 0; i < blockerSets.length; i++) {
            if (!blockerSetInUse[i]) {
                blockerSetInUse[i] = true;
                GameModel.resetNodes(0, blockerSets[i]);
                return blockerSets[i];
            }
        }
        return null;
    }

    private Node[] borrowTraffic() {
        for (int i = 0; i < trafficSets.length; i++) {
            if (!trafficSetInUse[i]) {
                trafficSetInUse[i] = true;
                GameModel.resetNodes(0, trafficSets[i]);
                return trafficSets[i];
            }
        }
        return null;
    }

    /**
     * Counts free traffic sets; advanceWorld spawns traffic only while at least one is free.
     */
    private int countFreeTraffic() {
        int free = 0;
        for (int i = 0; i < trafficSets.length; i++) {
            free += trafficSetInUse[i] ? 0 : 1;
        }
        return free;
    }

    /**
     * Objects with two models show one at a time: the first variant shows node 2, the second node
     * 3.
     */
    public static void showFirstVariant(Node[] nodes) {
        nodes[2].setRenderingEnable(true);
        nodes[3].setRenderingEnable(false);
    }

    public static void showSecondVariant(Node[] nodes) {
        nodes[2].setRenderingEnable(false);
        nodes[3].setRenderingEnable(true);
    }

    /**
     * model.random between the two bounds, multiplied by scaleFactor through FixedMath.mul.
     */
    private final int scaledValue(int group, int index) {
        // Example: playerCount 2 gives scaleFactor 0.5, so a range of 1200 to 1600 becomes 600 to
        // 800.
        return FixedMath.mul(model.random(group, index), scaleFactor);
    }

    private final int scaledValueB(int group, int index) {
        return FixedMath.mul(model.random(group, index), scaleFactor);
    }

    /**
     * Unscaled random value in the range, used for the pursuer cooldown.
     */
    private int rawValue(int group, int index) {
        return model.random(group, index);
    }

	// ---- race logic ----

    private final void updateActors(int delta) {
        // Ticks every active body and applies the race rules to it: lap and finish detection, mode
        // results, checkpoint and gate scoring, solidity and removal by distance, and the nearest
        // bodies ahead and behind. Then, at difficulty 0 during an encounter, it moves the gauge
        // and may end the race.
        Body ahead = null;
        Body behind = null;
        Body aheadAlt = null;
        Body behindAlt = null;
        int aheadDist = Integer.MAX_VALUE;
        int behindDist = Integer.MIN_VALUE;
        int aheadAltDist = Integer.MAX_VALUE;
        int behindAltDist = Integer.MIN_VALUE;
        this.frontBlocked = false;
        this.rearBlocked = false;
        for (int index = 0; index < this.units.length; index++) {
            Body body;
            if ((body = this.units[index]).isActive()) {
                int prevDepth = body.getDepth();
                body.tick(delta);
                if (body.isActive()) {
                    // Attackers past their lap (2 on point-to-point tracks, 1 on loops) run a
                    // timer; at 1500 their phase returns to 0.
                    if (body.isAttacker()) {
                        if (body.getLaps() >= 2 && (this.flags & 2) != 0) {
                            if (body.timer < 1500) {
                                body.timer += delta;
                            }
                        } else if (body.getLaps() >= 1 && (this.flags & 2) == 0 && body.timer < 1500) {
                            body.timer += delta;
                        }
                    }
                    if (body.timer >= 1500) {
                        body.phase = 0;
                        body.setPhase(0);
                    }
                    int depth = body.getDepth();
                    if (!confirmPending) {
                        // A car crosses the finish line: either a lap wrap-around or the end distance
                        if (this.lapsToFinish > 0 && body.isRacer() && !body.isFinished()
                                && ((this.flags & 1) != 0 && body.isLapArmed() && prevDepth > depth + 1310720
                                || (this.flags & 2) != 0 && depth >= this.endDistance)) {
                            // addLap comes first, so stack below counts the lap just completed;
                            // the lap is disarmed until the body is well into the track again.
                            body.addLap();
                            body.setLapArmed(false);
                            int currentMode = mode;
                            int stack = body.getLaps();
                            boolean isPlayer = body == this.playerCar;
                            if (currentMode == 1 && body.isAttacker() && this.playerCar.isRacing()) {
                                // Only ids 10, 11 and 12 are marked finished (indexes 0, 1 and 2). Other
                                // attackers leave rivalsFinished unchanged.
                                switch (body.getId()) {
                                    case 10:
                                        rivalsFinished[0] = true;
                                        break;
                                    case 11:
                                        rivalsFinished[1] = true;
                                        break;
                                    case 12:
                                        rivalsFinished[2] = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The time of the lap just run is added to the score and then cleared.
                            int bonus = body.getLapTime();
                            if (stack > 0) {
                                body.setScore(body.getScore() + bonus);
                                body.clearLapTime();
                            }
                            // Modes 3, 6 and 7 never finish by laps; the others finish at
                            // lapsToFinish.
                            if ((currentMode != 3 && currentMode != 7 && currentMode != 6) && stack >= this.lapsToFinish) {
                                body.finishRace();
                            }
                            if (isPlayer && stack != 0 && (currentMode != 3 && currentMode != 7 && currentMode != 6)) {
                                // minGap keeps the player's shortest lap.
                                if (this.minGap <= 0 || bonus < this.minGap) {
                                    this.minGap = bonus;
                                }
                                if (body.isFinished()) {
                                    this.endBonus();
                                    // Unary minus binds before the shift, so an behindGap of -65536
                                    // gives 65536 >> 14 = 4. finishedCount must be at least 1 here, or
                                    // the index is past the end: carsByRank runs from the last place
                                    // to the leader, so the finishedCount-th finisher stands finishedCount from
                                    // its end.
                                    this.steerBias = this.carsByRank != null && this.carsByRank[this.carsByRank.length - this.finishedCount] == this.playerCar && this.behindGap != Integer.MIN_VALUE
                                            ? -this.behindGap >> 14 : 0;
                                    switch (mode) {
                                        case 3:
                                        case 6:
                                        case 7:
                                            break;
                                        case 4:
                                        case 5:
                                            if (this.state.current == 32) {
                                                this.setLegWon(this.steerBias > 0);
                                                TextBuffer message = this.strings.nextBuffer();
                                                this.strings.append(this.strings.get(198));
                                                this.bannerTimer = 0;
                                                this.queueMessage(message);
                                                this.state.setState(34);
                                            }
                                            break;
                                        default:
                                            this.endRace();
                                            break;
                                    }
                                }
                                // On each player lap, modes 1 and 2 set the state from
                                // resolveOutcome: -1 loses (35), anything else wins (34).
                                if (currentMode == 1) {
                                    if (this.resolveOutcome() == -1) {
                                        this.state.setState(35);
                                    } else {
                                        this.state.setState(34);
                                    }
                                } else if (currentMode == 2) {
                                    if (this.resolveOutcome() == -1) {
                                        this.state.setState(35);
                                    } else {
                                        this.state.setState(34);
                                    }
                                }
                            } else if (!isPlayer && body.isFinished() && this.state.current == 32) {
                                switch (mode) {
                                    case 4:
                                    case 5:
                                        {
                                            this.setLegWon(false);
                                            TextBuffer message = this.strings.nextBuffer();
                                            this.strings.append(this.strings.get(197));
                                            this.bannerTimer = 0;
                                            this.queueMessage(message);
                                            this.state.setState(35);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                        }
                        // advance runs when the depth fell below half its last value, as on a
                        // wrap, or every tick on point-to-point tracks.
                        if (prevDepth > depth << 1 || (this.flags & 2) != 0) {
                            body.advance();
                        }
                        // A lap is re-armed once the body races in track group 3 or later, so
                        // crossing the line area twice near the start counts once.
                        if (!body.isLapArmed() && body.isRacing() && body.getTrackGroup() > 2) {
                            body.setLapArmed(true);
                        }
                    }
                    if (this.cellIndices == null && this.lapIndexes == null) {
                        if (this.cellIndices == null && this.lapIndexes == null && body.isPlayerCar()) {
                            this.updateRotation(delta);
                        }
                    } else {
                        if (body.isPlayerCar() && mode == 1) {
                            this.penaltyTimer += delta;
                            this.penaltyTimer = this.penaltyTimer > 200 ? -200 : this.penaltyTimer;
                            int[] passed = counters[0];
                            for (int checkpoint = 0; checkpoint < this.cellIndices.length; checkpoint++) {
                                if (passed[checkpoint] <= 0) {
                                    // Mode 1: a warning shows 25.0 before each unscored
                                    // checkpoint, and crossing 2.0 before it scores.
                                    int warnDepth = this.checkpointDepths[this.cellIndices[checkpoint]] - 1638400;
                                    if (prevDepth < warnDepth && depth >= warnDepth) {
                                        this.showTextId(265, true, false);
                                    }
                                    int reachDepth = this.checkpointDepths[this.cellIndices[checkpoint]] - 131072;
                                    if (prevDepth < reachDepth && depth >= reachDepth) {
                                        this.awardCheckpoint(checkpoint, body.getSpeed(), body);
                                    }
                                }
                            }
                            this.updateRotation(delta);
                        } else if (body.isPlayerCar() && mode == 2) {
                            this.penaltyTimer += delta;
                            this.penaltyTimer = this.penaltyTimer > 200 ? -200 : this.penaltyTimer;
                            boolean[] reached = this.gatesPassed;
                            for (int checkpoint = 0; checkpoint < this.gatesPassed.length; checkpoint++) {
                                boolean done = reached[checkpoint];
                                alertShown = false;
                                if (!done) {
                                    // Running out of whole seconds ends the race; with ten or
                                    // fewer left, the remaining seconds are shown every tick.
                                    if (this.timeLeft / 1000 <= 0) {
                                        this.endRace();
                                    }
                                    if (this.timeLeft / 1000 <= 10) {
                                        alertShown = true;
                                        TextBuffer message = this.strings.nextBuffer();
                                        this.strings.appendInt(this.timeLeft / 1000);
                                        this.strings.append(this.strings.get(54));
                                        this.showMessage(message, false);
                                    }
                                    int warnDepth = this.markerDepths[this.lapIndexes[checkpoint]] - 1638400;
                                    if (prevDepth < warnDepth && depth >= warnDepth && !alertShown && !endingStarted) {
                                        this.showTextId(267, true, false);
                                    }
                                    int reachDepth = this.markerDepths[this.lapIndexes[checkpoint]] - 131072;
                                    if (prevDepth < reachDepth && depth >= reachDepth) {
                                        // Carry the remaining time over to the next checkpoint
                                        if (checkpoint + 1 < this.gateTimes.length) {
                                            this.gateTimes[checkpoint + 1] = this.gateTimes[checkpoint + 1] + this.timeLeft;
                                            // Example: reaching gate 0 with 4200 left and
                                            // gateTimes[1] at 30000 gives 34200 for the next leg.
                                            this.timeLeft = this.gateTimes[checkpoint + 1];
                                        }
                                        this.gatesPassed[checkpoint] = true;
                                        alertShown = false;
                                        this.startCountdown(500);
                                        this.currentPos++;
                                        if (!endingStarted) {
                                            TextBuffer message = this.strings.nextBuffer();
                                            this.strings.appendInt(this.timeLeft / 1000);
                                            this.strings.append(new TextBuffer(" "));
                                            this.strings.append(this.strings.get(53));
                                            this.bannerTimer = 0;
                                            this.queueMessage(message);
                                        }
                                    }
                                }
                            }
                            this.updateRotation(delta);
                        }
                        if (body.isAttacker() && mode == 1) {
                            int[] passed = counters[body.getCounterRow()];
                            for (int checkpoint = 0; checkpoint < this.cellIndices.length; checkpoint++) {
                                if (passed[checkpoint] <= 0) {
                                    int reachDepth = this.checkpointDepths[this.cellIndices[checkpoint]] - 131072;
                                    if (prevDepth < reachDepth && depth >= reachDepth) {
                                        this.awardCheckpoint(checkpoint, body.getSpeed(), body);
                                    }
                                }
                            }
                        }
                        body.updateLayer();
                    }
                    if (!body.isPlayerCar()) {
                        // Offsets of 0 or more count as ahead of the player and negative ones as
                        // behind.
                        int x = body.getOffset();
                        int absY = Math.abs(body.getLateral());
                        if (!body.isSettled()) {
                            // Unsettled bodies are solid only within 16.0 of the centre line, or
                            // always during a confirm.
                            body.setSolid(absY < 1048576 || confirmPending);
                        }
                        if (body.hasFlag(4L)) {
                            if (x >= 0 && (x < aheadDist || ahead == null)) {
                                ahead = body;
                                aheadDist = x;
                            } else if (x < 0 && (x > behindDist || behind == null)) {
                                behind = body;
                                behindDist = x;
                            }
                        }
                        if (body.isRacer()) {
                            if (x >= 0 && (x < aheadAltDist || aheadAlt == null)) {
                                aheadAlt = body;
                                aheadAltDist = x;
                            } else if (x < 0 && (x > behindAltDist || behindAlt == null)) {
                                behindAlt = body;
                                behindAltDist = x;
                            }
                            // Mode 3 during an encounter: racers more than 16.0 to the side are
                            // removed, the rest become non-collidable kind 11 with flag 128.
                            if (mode == 3 && this.nearbyCount >= 1) {
                                if (absY > 1048576) {
                                    body.setSolid(false);
                                    body.remove();
                                } else {
                                    body.setCollidable(false);
                                    body.setKind((short) 11);
                                    body.raiseFlag(128L);
                                }
                            }
                        }
                        // Once the lap count is reached, type-4 bodies leave the same way, and in
                        // mode 7 each removal also sets the result state and text.
                        if (this.model.getLapCount() > 0 && this.distance >= this.model.getLapCount() && body.type == 4) {
                            if (absY > 1048576) {
                                body.setSolid(false);
                                body.remove();
                                if (mode == 7) {
                                    if (this.distance + 1 >= this.model.getLapCount()) {
                                        this.state.setState(34);
                                        this.reset();
                                        this.showTextId(195, true, false);
                                    } else {
                                        this.state.setState(35);
                                        this.showTextId(196, true, false);
                                    }
                                }
                            } else {
                                body.setCollidable(false);
                                body.setKind((short) 11);
                                body.raiseFlag(128L);
                            }
                        }
                        if (body.hasFlag(1L)) {
                            if (x > 0) {
                                // These match the spawn points in advanceWorld, 19.0 ahead and 1.0
                                // behind, each with a 1.0 margin.
                                if (Math.abs(x - 1245184) < 65536) {
                                    this.frontBlocked = true;
                                }
                            } else if (Math.abs(x + 65536) < 65536) {
                                this.rearBlocked = true;
                            }
                        }
                        // Flag 2147483648 bodies more than 38.0 behind are removed, clearing
                        // cameraUnit if it was that body.
                        if (body.hasFlag(2147483648L) && x < -2490368) {
                            if (this.cameraUnit == body) {
                                this.cameraUnit = null;
                            }
                            body.remove();
                        }
                        if (!this.playerCar.isPlayerCar() && body.hasFlag(2147483648L) && x < 0 && body.hasFlag(536870912L)) {
                            body.raiseFlag(536870912L);
                        }
                    }
                    body.setVisibleFlag(false);
                }
            }
        }
        // Gauge logic runs only at difficulty 0 and only once nearbyCount reaches 1. Below that speed it
        // just clears closeToRival.
        if (this.model.getDifficulty() == 0) {
            if (this.nearbyCount < 1) {
                if (this.closeToRival) {
                    this.closeToRival = false;
                }
            } else {
                int driftRate;
                // The rate falls back to 2.0 when the track's gauge rate is 0.
                int rate = (driftRate = this.model.getGaugeRate(this.model.getRaceTrack())) != 0 ? driftRate : 131072;
                Body closest;
                if (behind != null && ahead != null) {
                    closest = Math.abs(behind.getOffset()) < Math.abs(ahead.getOffset()) ? behind : ahead;
                } else if (behind != null) {
                    closest = behind;
                } else {
                    closest = ahead;
                }
                if (closest != null) {
                    // Below three quarters of top speed the gauge gains delta × rate / 1000 per
                    // tick, e.g. 20 × 131072 / 1000 = 2621; at or above it, it loses delta × rate
                    // / 600.
                    if (this.playerCar.getSpeed() < this.playerCar.getMaxSpeed() * 3 / 4) {
                        this.addProgress(delta * rate / 1000);
                    } else {
                        int loss = delta * rate / 600;
                        this.addProgress(-loss);
                    }
                    Body player = this.playerCar;
                    boolean close;
                    if (player != null && closest != null) {
                        if (!player.isPlayerCar() && !closest.isPlayerCar()) {
                            close = false;
                        } else {
                            close = Math.abs(player.gapTo(closest)) > 196608 ? false : Math.abs(player.sideGapTo(closest)) <= 131072;
                        }
                    } else {
                        close = false;
                    }
                    if (this.closeToRival != close) {
                        this.closeToRival = close;
                    }
                    // Crawling below 2.5 within 3.0 of the closest car adds delta × rate / 300
                    // more.
                    if (this.playerCar.getSpeed() < 163840 && Math.abs(closest.getOffset()) < 196608) {
                        this.addProgress(delta * rate / 300);
                    }
                    // A full gauge (+160.0) enters state 36; an empty one (-160.0) loses the race.
                    if (this.gauge >= 10485760) {
                        this.state.setState(36);
                    } else if (this.gauge <= -10485760) {
                        this.loseRace();
                    }
                    // With two or more nearby cars, flag-4 cars more than 10.0 behind leave the
                    // table and are removed. Mode 3 keeps them, and so does the nearest one behind
                    // when none is ahead.
                    if (this.nearbyCount >= 2) {
                        for (int index = 0; index < this.units.length; index++) {
                            Body other;
                            if ((other = this.units[index]).isActive() && other.hasFlag(4L) && other.getOffset() < -655360 && (other != behind || ahead != null)
                                    && mode != 3) {
                                this.removeEntity(other);
                                other.remove();
                            }
                        }
                    }
                }
            }
        }
        this.nearestAhead = ahead;
        this.nearestBehind = behind;
        this.nearestAheadAlt = aheadAlt;
        this.nearestBehindAlt = behindAlt;
        // behindGap takes the x of the nearest in-lane body behind, or Integer.MIN_VALUE when there
        // is none.
        this.behindGap = behindAltDist;
    }

    /**
     * Only active bodies carrying bit 4194304 (1 << 22) are ticked, and frameDelta is passed straight to
     * tick.
     */
    private void tickEffects(int frameDelta) {
        int unitIndex = 0;
        Body[] allUnits = this.units;
        while (unitIndex < allUnits.length) {
            Body body;
            if ((body = allUnits[unitIndex]).isActive()) {
                if (body.hasFlag(4194304L)) {
                    body.tick(frameDelta);
                }
            }
            ++unitIndex;
        }
    }

    /**
     * Spawns the single type-31 unit at the given depth and offset with a zoomed action camera
     * (kind 6); ignored while one exists.
     */
    public final void spawnPlayer(int spawnLane, int spawnOffset, int startSpeed) {
        if (this.cameraUnit == null) {
            this.showTextId(264, true, true);
            this.cameraUnit = this.acquire(31, -1, spawnLane, spawnOffset);
            this.cameraUnit.setSpeed(startSpeed);
            this.setAction(this.cameraUnit, 6);
            this.sortByDepth();
        }
    }

    public final void incrementCounterY() {
        ++this.counterY;
    }

    public final void decrementCounterY() {
        --this.counterY;
    }

    public final void incrementCounterZ() {
        ++this.counterZ;
    }

    public final void decrementCounterZ() {
        --this.counterZ;
    }

    public final void incrementFinishedCount() {
        ++this.finishedCount;
    }

    public final void decrementFinishedCount() {
        --this.finishedCount;
    }

    /**
     * Nested: each push turns side spawns off (bit 1), and only the pop that brings the depth to 0
     * restores baseFlags. Two pushes and one pop leave spawns off.
     */
    public final void pushFlagDepth() {
        ++this.flagDepth;
        this.flagBits |= 1;
    }

    public final void popFlagDepth() {
        --this.flagDepth;
        if (this.flagDepth <= 0) {
            this.flagBits = this.baseFlags;
        }
    }

    private void spawnOpponent(int frameDelta) {
        // frameDelta << 6 multiplies by 64, so 16 becomes 1024, before scaling by heading.
        int scaledStep = frameDelta << 6;
        GameModel gameModel = this.model;
        Body player;
        int playerDepth = (player = this.playerCar).getDepth();
        int playerSpeed;
        int travel = FixedMath.mul(playerSpeed = player.getSpeed(), scaledStep);
        TrackBuilder track;
        int cell = (track = player.getTrack()).wrap(playerDepth + 1245184);
        int cellFlags = track.getFlags(track.segmentAt(cell));
        boolean canSpawn = !this.frontBlocked && (cellFlags & 2) == 0;
        this.spawnCooldown -= travel;
        if (canSpawn && playerSpeed > 245760) {
            int lapCount = gameModel.getLapCount();
            if (this.spawnCooldown <= 0) {
                if (this.lapLimit >= 0) {
                    this.lapLimit -= frameDelta;
                }
                if (this.spawnTotal <= lapCount + 2 && this.spawnTotal - this.distance <= 2) {
                    gameModel.playPursuerSiren();
                    int lane = this.model.random(0, trafficSpread);
                    this.spawnCount2++;
                    this.acquire(4, -1, cell, lane).setKind((short) 3);
                    this.spawnCount2++;
                    this.spawnTotal++;
                    this.rightSpawnTimer = this.scaledValue(this.spawnTimerMin, this.spawnTimerMax);
                    this.rightSpawnDistance = this.scaledValueB(786432, 5324800);
                    this.spawnCooldown = this.rawValue(this.cooldownMin, this.cooldownMax);
                    this.sortByDepth();
                }
            }
        }
    }

    private void assignIndices() {
        int nextGroup = 1;
        int unitIndex = 0;
        while (unitIndex < this.units.length) {
            if (this.units[unitIndex] != null) {
                if (this.units[unitIndex].isAttacker()) {
                    System.out.println("index " + nextGroup);
                    this.units[unitIndex].setCounterRow((short)nextGroup++);
                }
            }
            ++unitIndex;
        }
    }

    public final Body findCarByKind(int carId) {
        int unitIndex = 0;
        while (unitIndex < 30) {
            if (this.units[unitIndex].getId() == carId) {
                return this.units[unitIndex];
            }
            ++unitIndex;
        }
        return null;
    }

    private void fillCarOrder() {
        int inLaneCount = 0;
        int unitIndex = 0;
        while (unitIndex < this.units.length) {
            Body body = this.units[this.units.length - unitIndex - 1];
            this.cars[unitIndex] = body;
            if (this.carsByRank != null) {
                if (body.isRacer()) {
                    this.carsByRank[inLaneCount] = body;
                    ++inLaneCount;
                }
            }
            ++unitIndex;
        }
    }

    private void sortByDepth() {
        Body[] depthOrder = this.cars;
        boolean sorted = false;
        int passEnd = depthOrder.length - 1;
        while (!sorted) {
            sorted = true;
            int carIndex = 0;
            while (carIndex < passEnd) {
                int depth = depthOrder[carIndex].getDepth();
                if (depthOrder[carIndex + 1].getDepth() < depth) {
                    Body body = depthOrder[carIndex];
                    depthOrder[carIndex] = depthOrder[carIndex + 1];
                    depthOrder[carIndex + 1] = body;
                    sorted = false;
                }
                ++carIndex;
            }
            --passEnd;
        }
    }

    private void sortRanking() {
        Body[] rankOrder = this.carsByRank;
        boolean sorted = false;
        int carCount = rankOrder.length;
        int passEnd = carCount - 1;
        while (!sorted) {
            sorted = true;
            int carIndex = 0;
            while (carIndex < passEnd) {
                boolean outOfOrder;
                int depth = rankOrder[carIndex].getDepth();
                int nextDepth = rankOrder[carIndex + 1].getDepth();
                int stack = rankOrder[carIndex].getLaps();
                int nextStack = rankOrder[carIndex + 1].getLaps();
                boolean blocked = rankOrder[carIndex].isRacing();
                boolean nextBlocked = rankOrder[carIndex + 1].isRacing();
                if (blocked && !nextBlocked) {
                    outOfOrder = true;
                } else if (blocked || !nextBlocked) {
                    if ((this.flags & 1) != 0) {
                        if (nextStack < stack) {
                            outOfOrder = true;
                        } else if (stack == nextStack) {
                            outOfOrder = nextDepth < depth;
                        } else {
                            outOfOrder = false;
                        }
                    } else {
                        outOfOrder = nextDepth < depth;
                    }
                } else {
                    outOfOrder = false;
                }
                if (outOfOrder) {
                    Body body = rankOrder[carIndex];
                    rankOrder[carIndex] = rankOrder[carIndex + 1];
                    rankOrder[carIndex + 1] = body;
                    sorted = false;
                }
                ++carIndex;
            }
            --passEnd;
        }
        // The player's rank is read before the ranks are reassigned. The last entry gets rank 0,
        // and a changed rank of the player redraws the rankings (rankRedrawBit).
        int playerRank = this.playerCar.getRank();
        int position = 0;
        while (position < carCount) {
            rankOrder[position].setRank(carCount - position - 1);
            ++position;
        }
        if (playerRank != this.playerCar.getRank()) {
            this.addRedrawFlag(this.rankRedrawBit);
        }
    }

    private void updateRenderVisibility() {
        TrackBuilder track = this.trackPath;
        int focusDepth = this.currentTarget.getDepth();
        if (this.focusPosition != -1) {
            focusDepth = this.focusPosition;
        }
        int rearMargin = 262144;
        if (confirmPending || this.sequenceActive && this.anchorCar != null && this.anchorCar.getY() < 0) {
            rearMargin = 786432;
        }
        int backIndex = track.wrap(focusDepth - rearMargin);
        int frontIndex = track.wrap(focusDepth + 1310720);
        int backSegment = track.segmentAt(backIndex);
        int frontSegment = track.segmentAt(frontIndex);
        boolean swapEnds = 1 == this.model.getMirrorZ(this.model.getRaceTrack());
        int lastSlot;
        int firstSlot;
        if (swapEnds) {
            lastSlot = track.groupOf(backSegment);
            firstSlot = track.groupOf(frontSegment);
        } else {
            firstSlot = track.groupOf(backSegment);
            lastSlot = track.groupOf(frontSegment);
        }
        // Groups from firstSlot up to lastSlot are visible; the range may wrap around
        boolean inRange = lastSlot < firstSlot;
        Group[] sceneGroups = this.groups;
        int group = 0;
        while (group < this.groupCount) {
            if (group == firstSlot) {
                inRange = true;
            }
            if (inRange != ((Node)sceneGroups[group]).isRenderingEnabled()) {
                ((Node)sceneGroups[group]).setRenderingEnable(inRange);
                if (inRange) {
                    GameModel gameModel = this.model;
                    int count = this.checkpointLaterals.length;
                    for (int i = 0; i < count; i++) {
                        Body item;
                        if (this.checkpointSlot[i] == group && (gameModel.getKindFlags(this.checkpointKind[i]) & 0x10) == 0
                                && (this.checkpointKind[i] != 4 && this.checkpointKind[i] != 6 || !this.checkpointDone[i])
                                && (item = this.acquire(this.checkpointKind[i], -1, this.checkpointDepths[i], this.checkpointLaterals[i])) != null) {
                            item.setCheckpointIndex((short) i);
                            item.setAngle(this.angles[i] << 16);
                            this.checkpointDone[i] = true;
                        }
                    }
                    if (this.cars != null && this.cars[0] != null) {
                        this.sortByDepth();
                    }
                    int markerDepth = -1;
                    if (this.startMarkerGroup == group && (this.flags & 2) == 0 && this.playerCar.isLapArmed()) {
                        markerDepth = this.baseOffset;
                    } else if (this.endMarkerGroup == group && this.endDistance != this.trackPath.getLength()) {
                        markerDepth = this.endDistance;
                    }
                    if (markerDepth != -1 && this.showOverlay) {
                        this.placeMarker(0, markerDepth, -81920);
                        this.placeMarker(1, markerDepth, 81920);
                    }
                } else {
                    Body[] allUnits = this.units;
                    for (int i = 0; i < allUnits.length; i++) {
                        Body item;
                        short slot = (item = allUnits[i]).getCheckpointIndex();
                        if (item.isActive() && (item.hasFlag(16L) && slot >= 0 && this.checkpointSlot[slot] == group
                                || item.hasFlag(4194304L) && item.getTrackGroup() == group)) {
                            item.remove();
                        }
                    }
                }
            }
            if (group == lastSlot) {
                inRange = false;
            }
            ++group;
        }
    }

    private void setTargetZoom(int targetLevel, int fadeTime) {
        if (this.zooming) {
            this.zoomLevel = this.zoomTarget;
        }
        this.zooming = true;
        this.zoomTarget = targetLevel;
        this.zoomStart = this.zoomLevel;
        this.zoomDuration = fadeTime;
        this.zoomElapsed = 0;
    }

    public final void paint(Graphics graphics) {
        int state;
        if ((state = this.state.current) != 31 && state != 29) {
            this.state.draw(graphics, 0, 0, this.screenWidth, this.screenHeight, false);
            return;
        }
    }

	// ---- input, messages, markers and the end of a race ----

    public final void handleInput(int channel, int[] data) {
        if ((isBattleState() || state.current == 28) && actionFlags != 0 && channel == 0) {
            data[1] |= actionFlags;
        }
        state.handleInput(channel, data);
        sfx.handleInput(channel, data);
        switch (channel) {
            case 0: {
                if (state.isBusy()) {
                    return;
                }
                int keys = data[1];
                int keyCode = data[0];
                if (actionFlags != 0) {
                    keys |= actionFlags;
                    if (keysConsumed) {
                        actionFlags = 0;
                    }
                }
                switch (state.current) {
                    case 28:
                        // These are equality tests, not bit tests, so a combination of keys never
                        // advances. The screen also ignores input until loadProgress reaches 100.
                        if ((keys != 131072 && keys != 4096 && keys != 32) || loadProgress < 100) return;
                        onStateChanged();
                        return;
                    case 29:
                        return;
                    case 32:
                    case 33:
                    case 41:
                        pausePressed = hasFlag(131072, keys);
                        // the left soft key pauses the race, as touch area 24 does
                        if (pausePressed) {
                            onPause();
                            return;
                        }
                        if (!(confirmPending)) {
                            Body player = playerCar;
                            player.clearControls();
                            player.setBraking(false);
                            pressedFlags = 0;
                            if (hasFlag(32784, keys)) pressedFlags |= 1;
                            if (hasFlag(65600, keys)) pressedFlags |= 2;
                            // Boosting needs nitroLevel above 655360 (10.0 with 65536 as 1.0),
                            // at least one lap, and state 32. Releasing the boost keys turns
                            // boosting off again.
                            if (nitroLevel > 655360 && lapCount > 0 && state.current == 32) {
                                if ((keys & 0x2004) != 0) {
                                    if (!(player.isBoosting())) player.setBoosting(true);
                                } else if (nitroLevel > 0) {
                                    playerCar.setBoosting(false);
                                }
                            }
                            if (hasFlag(16640, keys)) {
                                if (player.getSpeed() >> 12 > 0) model.playSound(4);
                                player.setBraking(true);
                                return;
                            }
                            if (isKeyPressed(keys, keyCode, 4128, 0)) {
                                if (!(blinking)) {
                                    if (playerCar.getSpeed() > 163840 && comboMeter > 1638400) {
                                        blinking = true;
                                        bonusTimer = 0;
                                        setTargetZoom(3604480, 1000);
                                    }
                                } else endBonus();
                                addRedrawFlag(0);
                            }
                        }
                        return;
                    case 39:
                    case 40:
                        if (isKeyPressed(keys, keyCode, 4128, 1)) onStateChanged();
                        return;
                    default:
                        return;
                }
            }
            case 1:
                if (data[0] == 0) {
                    pointerX = data[1];
                    pointerY = data[2];
                    dragStartX = 0;
                    dragStartY = -1;
                    return;
                }
                if (data[0] == 1) {
                    pointerX = data[1];
                    pointerY = data[2];
                    return;
                }
                if (data[0] == 2) {
                    pointerX = -1;
                    pointerY = -1;
                    dragStartX = -1;
                    dragStartY = -1;
                    actionFlags = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void clearInput() {
        pointerX = -1;
        pointerY = -1;
        dragStartX = -1;
        dragStartY = -1;
        actionFlags = 0;
    }

    private static boolean hasFlag(int mask, int keys) {
        if ((mask & keys) != 0) return true;
        return false;
    }

    private final void separateUnits(Body unit, int offset, int gapA, Body other, int gapB, boolean rightward) {
        int edge;
        if (rightward) edge = offset + gapA + gapB;
        else edge = offset - gapA - gapB;
        int push = FixedMath.mul(524288, Math.min(65536, FixedMath.mul(Math.abs(unit.getVelocity() - other.getVelocity()), 13429)));
        // The unit in playerCar never gets offsets or a push here; only other units are moved.
        if (other != playerCar) if (rightward) {
            unit.setOffsetRight(offset);
            other.setOffsetLeft(edge);
            other.applyPush(push);
        } else {
            unit.setOffsetLeft(offset);
            other.setOffsetRight(edge);
            other.applyPush(-push);
        }
        if (unit.distanceTo(other) < unit.getRadius() + other.getRadius() >> 2) {
            int position = unit.getLateral();
            int otherPosition = other.getLateralTarget();
            int spacingA = FixedMath.mul(gapA, 98304);
            int spacingB = FixedMath.mul(gapB, 98304);
            if (rightward && position + spacingA > otherPosition - spacingB) other.setLateralPos(position + spacingA + spacingB);
            else if (!(rightward) && position - spacingA < otherPosition + spacingB) other.setLateralPos(position - spacingA - spacingB);
        }
    }

    private static void faceTarget(Body unit, Body target) {
        int position = unit.getLateral();
        int targetPosition = target.getLateral();
        int speed = target.getSpeed();
        if (!(Body.isFacing(unit, target))) speed -= unit.getSpeed();
        int turn = FixedMath.mul(229376, FixedMath.div(Math.min(speed, 614400), 614400));
        if (position > targetPosition) unit.steer(-turn);
        else if (position < targetPosition) unit.steer(turn);
        unit.setDrift(0, 0);
    }

    private void spawnHealthBar(int heading, int x, int y) {
        if (flashTimer > 0) return;
        Body marker;
        int slot;
        TextPool[] sprites = barSpritesA;
        for (slot = 0; slot < 5; slot++) if (!(sprites[slot].isActive())) break;
        if (slot < 5) if ((marker = acquire(20, -1, 0, 0)) != null) {
            marker.setPosition(x, y);
            marker.setHeading(heading);
            TextPool effect;
            (effect = sprites[slot]).play(15, true, false);
            Node node;
            GameModel.resetNode(node = barNodesA[slot]);
            GameModel.setRenderLayer(node, 8);
            marker.attachEffect(effect);
            ((Group) marker.getNodes()[1]).addChild(node);
            flashTimer = 200;
        }
    }

    public final void spawnSelectionMarker(int heading, int x, int y, int height) {
        Body marker;
        int slot;
        TextPool[] sprites = barSpritesB;
        for (slot = 0; slot < 5; slot++) if (!(sprites[slot].isActive())) break;
        if (slot < 5) if ((marker = acquire(20, -1, 0, 0)) != null) {
            marker.setPosition(x, y);
            marker.setHeight(height);
            marker.setHeading(heading);
            TextPool effect;
            (effect = sprites[slot]).play(16, true, false);
            Node node;
            GameModel.resetNode(node = barNodesB[slot]);
            GameModel.setRenderLayer(node, 8);
            marker.attachEffect(effect);
            ((Group) marker.getNodes()[1]).addChild(node);
        }
    }

    public final void spawnAttackMarker(int heading, int x, int y, int height, int angleX, int angleY) {
        Body marker;
        int slot;
        TextPool[] sprites = barSpritesB;
        for (slot = 0; slot < 5; slot++) if (!(sprites[slot].isActive())) break;
        if (slot < 5) if ((marker = acquire(20, -1, 0, 0)) != null) {
            marker.setPosition(x, y);
            marker.setHeight(height);
            marker.setHeading(heading);
            TextPool effect;
            (effect = sprites[slot]).play(17, true, false);
            Node node;
            GameModel.resetNode(node = barNodesB[slot]);
            GameModel.setRenderLayer(node, 8);
            marker.attachEffect(effect);
            Node[] nodes;
            ((Group) (nodes = marker.getNodes())[1]).addChild(node);
            // tilt the marker around the x and y axes
            ((Group) nodes[1]).getTransform(tmpTransform);
            GameModel.rotate(tmpTransform, angleX, 65536, 0, 0);
            GameModel.rotate(tmpTransform, angleY, 0, 65536, 0);
            ((Group) nodes[1]).setTransform(tmpTransform);
        }
    }

    private void placeMarker(int index, int x, int lateral) {
        Body marker;
        if (index < 2) if ((marker = acquire(21, -1, 0, 0)) != null) {
            marker.setPosition(x, 0);
            marker.setHeading(0);
            marker.setLateralPos(lateral);
            TextPool effect;
            (effect = bushHolders[index]).play(12, true, true);
            Node node;
            GameModel.resetNode(node = bushNodes[index]);
            GameModel.setRenderLayer(node, 8);
            marker.attachEffect(effect);
            ((Group) marker.getNodes()[1]).addChild(node);
        }
    }

    public final Body createUnitCopy(Body source) {
        Body copy;
        if ((copy = acquire(33, -1, 0, 0)) != null) {
            copy.copyFrom(source);
        }
        return copy;
    }

    private final void buildViewport() {
        int width = screenWidth;
        int height = screenHeight;
        int[] buffer;
        (buffer = cursorBuffer)[2] = screenWidth;
        buffer[3] = 0;
        buffer[0] = width;
        buffer[1] = height - cursorBuffer[3];
    }

    private final void addRedrawFlag(int redrawBits) {
        // For -1, bit 0x200 is cleared unless rankRedrawBit carries it. With rankRedrawBit at 512, all
        // bits are kept.
        if (redrawBits == -1) redrawBits &= 0xfffffdff | rankRedrawBit;
        redrawFlags |= redrawBits;
    }

    private final void updateRedrawFlags(int elapsed) {
        switch (state.current) {
            case 28:
            case 40:
                redrawFlags = 0;
                addRedrawFlag(262144);
                return;
            case 30:
                redrawFlags = 0;
                addRedrawFlag(393216);
                return;
            case 34:
                redrawFlags = 0;
                addRedrawFlag(131072);
                return;
            case 39:
                gameEndStep += elapsed;
                redrawFlags = 0;
                addRedrawFlag(262144);
                if (rewardCount == 2) {
                    if (gameEndStep < 4000) {
                        leftHeld = true;
                        defeatPending = false;
                    } else if (gameEndStep >= 4000 && gameEndStep < 8000) {
                        leftHeld = false;
                        defeatPending = true;
                    } else {
                        gameEndStep = 16000;
                        leftHeld = false;
                        defeatPending = false;
                    }
                } else if (gameEndStep < 4000) {
                    leftHeld = true;
                    defeatPending = false;
                } else {
                    gameEndStep = 16000;
                    leftHeld = false;
                    defeatPending = false;
                }
                return;
            case 42:
                redrawFlags = 0;
                return;
            default:
                addRedrawFlag(16);
                if (state.current == 32) {
                    if (active) {
                        startDepth = playerCar.getDepth();
                        active = false;
                    }
                    addRedrawFlag(1);
                }
                if (!(isBattleState())) {
                    scrollOffset -= elapsed;
                    if (scrollOffset < 0) scrollOffset += 4000;
                }
                addRedrawFlag(rankRedrawBit = 512);
                // -5 clears bit 2 each frame; the next line sets it again only when a player unit
                // exists.
                redrawFlags &= -5;
                if (playerCar != null) addRedrawFlag(4);
                return;
        }
    }

    private boolean isBattleState() {
        switch (state.current) {
            case 37:
            case 38:
            case 39:
            case 40:
            case 43:
            case 44:
            case 45:
            case 46:
            case 48:
                break;
            default:
                return false;
        }
        if (!(musicStarted)) {
            model.stopSounds();
            musicStarted = true;
        }
        return true;
    }

    private final void drawCombo(Graphics graphics, int x, int y) {
        int filled;
        int segment;
        if (lapCount > 0) {
            // 655360 is 10.0 and 6553600 is 100.0, so filled is the number of tenths of 100.0. For
            // example, nitroLevel at 3276800 (50.0) fills 5 segments. Segments go right to left,
            // 6 pixels apart, each drawn as three slanted lines.
            filled = FixedMath.mul(655360, FixedMath.div(nitroLevel, 6553600)) >> 16;
            for (segment = 0; segment < 10; segment++)
                SpriteSheet.draw(graphics, 46, 0, x - segment * 6, y);
            if (filled >= 0) {
                graphics.setColor(1489663);
                for (segment = 0; segment < filled; segment++) {
                    int lineX = x + 4 - segment * 6;
                    graphics.drawLine(lineX, y, lineX - 2, y + 7);
                    graphics.drawLine(lineX -= 1, y, lineX - 2, y + 7);
                    graphics.drawLine(lineX -= 1, y, lineX - 2, y + 7);
                }
            }
        }
    }

    private void queueMessage(TextBuffer text) {
        // A queued label is dropped while a showMessage banner is running, that is, while
        // bannerTimer is positive.
        if (bannerTimer <= 0) {
            labelSelect.setLength(0);
            labelSelect.append(text);
            labelTimer = 3000;
        }
    }

    private void showMessage(TextBuffer text, boolean brief) {
        labelNone.setLength(0);
        labelNone.append(text);
        // 750 is the short duration and 3000 the long one. Resetting labelTimer cancels any label
        // queued by queueMessage.
        bannerTimer = brief ? 750 : 3000;
        labelTimer = 0;
    }

    private void showTextId(int textId, boolean flag, boolean brief) {
        TextBuffer text = strings.nextBuffer();
        strings.appendTemp(textId);
        showMessage(text, brief);
    }

    private void awardCheckpoint(int slot, int time, Body unit) {
        int seconds;
        int points;
        if ((seconds = time >> 12) > 0) points = seconds;
        else points = 1;
        if (unit.isCritical()) if (unit.getShield() <= 0) points += model.random(13, 16);
        else points -= model.random(6, 9);
        int player;
        if ((player = unit.getCounterRow()) != -1) {
            counters[player][slot] = points;
            scores[player] += points;
        }
        if (unit.getDriverLevel() == 100) {
            startCountdown(500);
            currentPos += 1;
            TextBuffer text = strings.nextBuffer();
            strings.appendInt(points);
            strings.append(new TextBuffer(" "));
            strings.append(strings.get(245));
            // Zeroing bannerTimer first guarantees that queueMessage accepts this text.
            bannerTimer = 0;
            queueMessage(text);
        }
    }

    private void buildBatches() {
        // flag 2 marks a track with separate start and finish lines instead of a closed loop
        int hasFinish = (flags & 2) != 0 ? 1 : 0;
        TrackBuilder track = trackPath;
        int lineCount;
        short[][] lines = new short[lineCount = hasFinish != 0 ? 3 : 2][];
        int[] colors = new int[lineCount];
        int[] point = scratchA;
        int[] direction = scratchB;
        int pointCount;
        lines[0] = new short[(pointCount = track.getPointCount()) + (hasFinish != 0 ? 0 : 1) << 1];
        colors[0] = 13421772;
        int index = 0;
        for (int i = 0; i < pointCount; i++) {
            track.sample(track.getPointDistance(i), point, null, null);
            lines[0][index] = (short) (point[0] >> 16);
            lines[0][index + 1] = (short) (point[2] >> 16);
            index += 2;
        }
        if (hasFinish == 0) {
            lines[0][index] = lines[0][0];
            lines[0][index + 1] = lines[0][1];
        }
        lines[1] = new short[4];
        colors[1] = 16777215;
        track.sample(baseOffset, point, direction, null);
        FixedMath.normalize(direction);
        lines[1][0] = (short) (point[0] + FixedMath.mul(direction[2], -229376) >> 16);
        lines[1][1] = (short) (point[2] - FixedMath.mul(direction[0], -229376) >> 16);
        lines[1][2] = (short) (point[0] + FixedMath.mul(direction[2], 229376) >> 16);
        lines[1][3] = (short) (point[2] - FixedMath.mul(direction[0], 229376) >> 16);
        if (hasFinish != 0) {
            lines[2] = new short[4];
            colors[2] = 16777215;
            track.sample(endDistance, point, direction, null);
            FixedMath.normalize(direction);
            lines[2][0] = (short) (point[0] + FixedMath.mul(direction[2], -229376) >> 16);
            lines[2][1] = (short) (point[2] - FixedMath.mul(direction[0], -229376) >> 16);
            lines[2][2] = (short) (point[0] + FixedMath.mul(direction[2], 229376) >> 16);
            lines[2][3] = (short) (point[2] - FixedMath.mul(direction[0], 229376) >> 16);
        }
        batch = new MeshBatch();
        batch.setLines(lines, colors);
        batchRenderer = new InputState();
        Body[] allUnits = units;
        for (int i = 0; i < allUnits.length; i++) {
            MeshBatch unitBatch = allUnits[i].getBatch();
            batch.add(unitBatch);
            unitBatch.clear();
            unitBatch.setVisible(false);
        }
    }

    private final void projectUnit(int[] out, Body unit) {
        int[] position;
        (position = scratchB)[0] = unit.getX();
        position[1] = unit.getY() + 29491;
        position[2] = unit.getZ();
        GameModel.project(out, position, viewWidth, viewHeight, viewTransform);
        int bottom = 0 + viewHeight;
        int x = out[0];
        int y = out[1];
        // off-screen units are pinned to the bottom edge by their lateral offset from the player
        if (x == Integer.MAX_VALUE) {
            int offset = unit.getLateral() - playerCar.getLateral();
            // An unprojectable unit is placed half the view width per 65536 of lateral offset from
            // viewCenterX, with rounding. For example, width 240 and offset 65536 give viewCenterX +
            // 120.
            x = viewCenterX + (FixedMath.mul(viewWidth << 15, offset) + 32768 >> 16);
            y = bottom;
        }
        int clampedX = Math.min(0 + viewWidth, Math.max(0, x));
        int clampedY = Math.min(screenHeight, Math.max(0, y));
        out[0] = clampedX;
        out[1] = clampedY;
    }

    private final void drawUnitLabel(Graphics graphics, Body unit) {
        int[] screen;
        projectUnit(screen = scratchA, unit);
        int x = screen[0];
        int y = screen[1];
        SpriteSheet.draw(graphics, 20, 0, x, y);
        int place = unit.getRank() + 1;
        TextBuffer text = strings.nextBuffer();
        model.formatPlace(place, false, text);
        strings.drawBuffer(text, 1, x + 1, y + 1, 33);
    }

    private final void drawCorpses(Graphics graphics) {
        int[] screen = scratchA;
        for (int i = 0; i < 30; i++)
            if (units[i].type == 34 && units[i].status != 0) {
                projectUnit(screen, units[i]);
                Body.drawMarker(graphics, screen[0], screen[1] + 30);
            }
    }

    private final void drawUnitHealth(Graphics graphics, Body unit) {
        if (showCarInfo) {
            int[] screen;
            projectUnit(screen = scratchA, unit);
            unit.drawHealth(graphics, screen[0], screen[1] + 2);
        }
    }

    private void drawMessageBox(Graphics graphics, Body unit) {
        int[] screen;
        projectUnit(screen = scratchPair, unit);
        int x = screen[0];
        int y = screen[1];
        if (jumpSfx.isRunning()) jumpSfx.draw(graphics, x, y);
        else jumpSfx.start(54, 4);
    }

    private byte findRegion(int x, int y, int layer) {
        for (byte index = 0; index < groupCount; index++) {
            Bounds region = bounds[index];
            if (x >= region.minX && x <= region.maxX && y >= region.minZ && y <= region.maxZ) return index;
        }
        return -1;
    }

    private void endBonus() {
        blinking = false;
        bonusTimer = 0;
        setTargetZoom(4915200, 500);
    }

    private void drawComboMeter(Graphics graphics, int x, int y) {
        int filled = FixedMath.mul(655360, FixedMath.div(comboMeter, 6553600)) >> 16;
        for (int segment = 0; segment < 10; segment++)
            SpriteSheet.draw(graphics, 73, 0, x - segment * 6, y);
        if (filled >= 0) {
            graphics.setColor(15300864);
            for (int segment = 0; segment < filled; segment++) {
                int lineX = x + 4 - segment * 6;
                graphics.drawLine(lineX, y, lineX - 2, y + 7);
                graphics.drawLine(lineX -= 1, y, lineX - 2, y + 7);
                graphics.drawLine(lineX -= 1, y, lineX - 2, y + 7);
            }
        }
    }

    public final Body getCurrentUnit() {
        return playerCar;
    }

    public final TrackBuilder getMap() {
        return trackPath;
    }

    public final void countLap() {
        distance += 1;
        resultDelay = 3500;
        scoreEvent(5);
        if (mode == 3 || mode == 7) {
            int lapTotal = model.getLapCount();
            if (lapTotal - distance <= 1) for (int i = 0; i < units.length; i++) if (units[i] != null && units[i].hasFlag(8589934592L)) {
                units[i].setAction((short) 17);
                model.playSound(26);
            }
        }
    }

    public final void winRace() {
        scoreEvent(7);
        state.setState(34);
    }

    private void proceed() {
        if (state.isIdle()) {
            model.stopSounds();
            model.changeScreen(0, 6);
        }
    }

    private void endRace() {
        if (canAdvance()) state.setState(34);
        else state.setState(35);
        byte outcome = resolveOutcome();
        if (mode != 3 && mode != 7) switch (outcome) {
            case 1:
                showTextId(223, true, false);
                break;
            case 2:
                showTextId(222, true, false);
                break;
            case 3:
                if (mode == 2) {
                    showTextId(207, true, false);
                    break;
                }
                showTextId(221, true, false);
                break;
            default:
                showTextId(224, true, false);
                break;
        }
        endingStarted = true;
    }

    public final void setAutoPlay(boolean enabled) {
        if (enabled) {
            state.setState(34);
            showTextId(199, true, false);
            autoPlay = true;
        } else {
            state.setState(35);
            showTextId(200, true, false);
            autoPlay = false;
        }
    }

    public final void loseRace() {
        state.setState(35);
        showTextId(255, true, false);
    }

    private void playRandomCue() {
        switch (model.random(1, 3)) {
            case 1:
                model.playSound(19);
                return;
            case 2:
                model.playSound(20);
                return;
            case 3:
                model.playSound(21);
                break;
            default:
                break;
        }
    }

    public final void onStateChanged() {
        ScreenState info = state;
        switch (info.current) {
            case 28:
                state.setState(31);
                return;
            case 30:
                cooldown3 = 3000;
                state.setState(32);
                return;
            case 33:
                confirmPending = false;
                break;
            case 34:
            case 35:
            case 36: {
                if (mode != 4 && mode != 5) {
                    if (model.isCareer()) {
                        state.setState(40);
                        return;
                    }
                    state.setState(38);
                    return;
                }
                int nextState;
                if (model.isCareer()) nextState = 40;
                else nextState = 38;
                switch (mode) {
                    case 4:
                        // In mode 4, firstLegWon moves to mode 5 and restarts through state 31
                        // without reaching nextState.
                        if (firstLegWon) {
                            mode = 5;
                            state.setState(31);
                            return;
                        }
                        mode = 4;
                        break;
                    case 5:
                        if (!(firstLegWon) && !(secondLegWon)) mode = 5;
                        else if (firstLegWon && secondLegWon) mode = 4;
                        else mode = 5;
                        break;
                    default:
                        return;
                }
                state.setState(nextState);
                return;
            }
            case 41:
                confirmPending = false;
                return;
            default:
                break;
        }
    }

    public final byte getTurnPhase() {
        int phase = 0;
        switch (resolveOutcome()) {
            case 1:
                phase = 1;
                break;
            case 2:
                phase = 2;
                break;
            case 3:
                phase = 3;
                break;
            default:
                break;
        }
        return (byte) phase;
    }

    private void saveRaceResult() {
        if (!Settings.enabled) return;
        GameModel game;
        (game = model).addCredits(playerCar.getScore() + playerCar.getLapTime());
        if (game.isCareer()) {
            byte track = game.getRacedSlot();
            if (canAdvance()) game.unlockNext(model.getRacedSlot());
            // bestRankBefore is captured before saveResult, so the getBest calls after saving compare
            // the new best against the old one.
            game.bestRankBefore = GameModel.getBest(track);
            game.saveResult(track, getTurnPhase());
            model.improvement = 0;
            model.previousBest = 0;
            model.bonusAmount = 0;
            model.timeLimit = tickCount;
            if (GameModel.getBest(track) - model.bestRankBefore > 0) {
                model.improvement = GameModel.getBest(track) - model.bestRankBefore;
                model.previousBest = model.bestRankBefore;
            } else {
                model.improvement = 0;
                if (!(canAdvance())) game.bestRankBefore = 0;
            }
            int unlock = model.getNextUnlock();
            model.messageId = -1;
            model.rewardName = -1;
            model.nextUnlock = unlock;
            if (unlock < 7 && unlock != -1) if (GameModel.getUnlockCost(unlock) > model.getCredits()) {
                model.messageId = 133;
                model.rewardName = GameModel.getItemName(model.getUnlockItem(unlock));
            } else {
                model.messageId = 135;
                model.rewardName = GameModel.getItemName(model.getUnlockItem(unlock));
            }
            if (model.improvement > 0) model.newRecord = 1;
            else model.newRecord = 0;
        }
        game.save();
    }

	// ---- race start, outcome and state entry ----
    private static final int[] scratchC = new int[4];
    private int tickOffset = 0;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private Body targetBody;
    public static int subMode = 0;
    private int[] laneOrder;
    private int lastMarkB;
    private int markStep;
    private boolean scoreLocked;
    private int cameraX;
    private int cameraY;
    public int displayValue;
    private boolean shakeActive;
    private boolean boostActive;
    private int boostTimer;
    private boolean alertA;
    private boolean alertB;
    private boolean alertC;
    private int alertTimer;
    private int markerA;
    private int markerB;
    public int tickValue;
    private int lapTimer;
    private int spinAngle;
    private int spinSpeed;

    /**
     * True once there is a valid result
     */
    private boolean canAdvance() {
        if (resolveOutcome() != -1) {
            return true;
        }
        return false;
    }

    private byte resolveOutcome() {
        int currentMode = mode;
        int rank = playerCar.getRank();
        int result = -1;
        if (playerCar.hasFailed()) {
            return -1;
        }

        switch (currentMode) {
            case 0:
                return rank == 0 ? (byte)3 : rank == 1 ? (byte)2 : rank == 2 ? (byte)1 : -1;
            case 1:
            {
                // Counts the other entries that entry 0 equals or beats, so ties count. {5, 3, 5,
                // 7} gives 2. A count above 3 falls back to -1. scores needs at least one
                // entry.
                int first = scores[0];
                int count = 0;
                for (int idx = 1; idx < scores.length; idx++) {
                    if (first >= scores[idx]) {
                        count++;
                    }
                }

                switch (count) {
                    case 0: return -1;
                    case 1: return 1;
                    case 2: return 2;
                    case 3: return 3;
                    default:
                        return (byte)result;
                }
            }
            case 2:
                // Mode 2 finishes only once the last flag in gatesPassed is set.
                if (gatesPassed[gatesPassed.length - 1]) {
                    return 3;
                }
                return -1;
            case 3:
                if (distance >= model.getLapCount()) {
                    return 3;
                }
                return -1;
            case 4:
            case 5:
                // Modes 4 and 5 need both legs won. One leg or none gives -1.
                if (firstLegWon && secondLegWon) {
                    return 3;
                }
                if (!firstLegWon && !secondLegWon) {
                    if (!firstLegWon && !secondLegWon) {
                        break;
                    }
                    return (byte)result;
                }
                return -1;
            case 6:
                if (autoPlay) {
                    return 3;
                }
                break;
            case 7:
                return 3;
            default:
                return (byte)result;
        }
        result = -1;
        return (byte)result;
    }

    public final void queueEffect(int kind) {
        addScore(kind);
    }

    /**
     * The one way points are added; the gauge holds at most 6553600
     *
     * @param kind the kind of points
     */
    public final void addScore(int kind) {
        int points = 0;

        switch (kind) {
            case 1:
                points = 655360;
                break;
            case 2:
                points = 327680;
                labelTimer++;
                break;
            case 3:
                points = 1310720;
                break;
            case 4:
                if (!playerCar.isBoosting()) {
                    points = 655360;
                }
                break;
            case 5:
                points = 3276800;
                break;
            default:
                break;
        }

        if (points != 0) {
            int total;
            if ((total = nitroLevel + points) > 6553600) {
                total = 6553600;
            }
            if (total != nitroLevel) {
                nitroCooldown = 1000;
                nitroLevel = total;
            }
        }
    }

    /**
     * Shows or hides each Body's render nodes by its state
     */
    private void renderActors(Graphics3D graphics) {
        for (Body body : units) {
            if (body.isActive() && body.isVisible()) {
                drawBody: {
                    if (!body.hasFlag(4194304L)) {
                        if (body == playerCar) {
                            break drawBody;
                        }
                        if (body.type == 5) {
                            Node[] propNodes;
                            if ((propNodes = body.getNodes()) != null) {
                                propNodes[0].setRenderingEnable(true);
                            }
                            break drawBody;
                        }
                        if (body.hasFlag(1L)) {
                            Node[] entityNodes;
                            if ((entityNodes = body.getNodes()) != null) {
                                // Scales the nodes up by the charge
                                int charge;
                                if ((charge = body.getCharge()) > 0) {
                                    int flyScale = 65536 + FixedMath.mul(FixedMath.mul(charge, 4096), 327680);
                                    int fadeFactor;
                                    // Shrinks the scale while zoomLevel is under 75.0. At
                                    // zoomLevel 65.0 the factor is 10.0 x 655 = 6550, so the scale
                                    // is multiplied by 58986, about 0.9.
                                    if ((fadeFactor = 4915200 - zoomLevel) > 0) {
                                        flyScale = FixedMath.mul(65536 - FixedMath.mul(fadeFactor, 655), flyScale);
                                    }
                                    GameModel.scaleNodes(65536, flyScale, entityNodes);
                                } else {
                                    GameModel.scaleNodes(65536, 65536, entityNodes);
                                }

                                // Tints the nodes by the charge's level
                                int tint;
                                if (charge >= 98304 && anchorCar != body) {
                                    if (charge < 196608) {
                                        tint = 1;
                                    } else if (charge >= 393216 && !body.isSpent()) {
                                        tint = 3;
                                    } else {
                                        tint = 2;
                                    }
                                } else {
                                    tint = 0;
                                }
                                GameModel.tintNodes(tint, entityNodes);
                                entityNodes[0].setRenderingEnable(true);
                            }
                            break drawBody;
                        }
                        if (body.hasFlag(68719476736L)) {
                            Node[] objNodes;
                            if ((objNodes = body.getNodes()) != null) {
                                objNodes[0].setRenderingEnable(true);
                            }
                            break drawBody;
                        }
                    }
                    Node[] objNodes;
                    if ((objNodes = body.getNodes()) != null) {
                        objNodes[0].setRenderingEnable(true);
                    }
                }
                Node[] bodyNodes;
                if ((bodyNodes = body.getNodes()) != null && bodyNodes[0] != null) {
                    bodyNodes[0].setRenderingEnable(true);
                }
            } else {
                // Body not active: its nodes are hidden
                Node[] bodyNodes;
                if ((bodyNodes = body.getNodes()) != null && bodyNodes[0] != null) {
                    bodyNodes[0].setRenderingEnable(false);
                }
            }
        }
    }

    /**
     * Handles a command.
     *
     */
    public final void onEnterState(int command) {
        GameModel gameModel = this.model;
        switch (command) {
            case 28:
            {
                goalTextId = GameModel.getModeGoalText(mode);
                needleAngle = 60;
                loadingStep = -1;
                this.loadProgress = 0;
                this.loadIndex = 0;
                this.waitTicks = 0;
                this.camera = null;
                this.cameraTransform = null;
                this.viewTransform = null;
                this.cameraRig = null;
                this.world = null;
                if (this.loadingTask != null) {
                    this.loadingTask = null;
                }
                this.model.setLoading(true);
                gameModel.returnToMenu();
            } return;
            case 29:
            {
                return;
            }
            case 30:
            {
                short jingleId;
                if (!this.model.isDemoMode() || !this.model.isSoundDisabled()) {
                    if ((jingleId = GameModel.getModeJingle(mode)) != -1) {
                        model.playSound(jingleId);
                    }
                }

                // introCutscene is the event id chosen during the last command 31.
                triggerEvent(introCutscene);
                switch (mode) {
                    case 4:
                        queueMessage(strings.get(203));
                        break;
                    case 5:
                        queueMessage(strings.get(204));
                    default:
                        break;
                }
            } return;
            case 31: // Restarts the level: resets the state and places every Body again
            {
                state.setState(29);
                defeatPending = false;
                leftHeld = false;
                this.model.resetRace();
                reset();
                applyShake(0);
                trafficLateral = Tables.difficultyRows[difficulty][0];
                trafficSpread = Tables.difficultyRows[difficulty][1];
                pitSpeed = Tables.difficultyRows[difficulty][2];
                spanB = Tables.difficultyRows[difficulty][3];
                boostTime = Tables.difficultyRows[difficulty][4];
                keyUp = trafficLateral + pitSpeed;
                keyDown = (int)(65536.0F * (65536.0F / keyUp));
                levelIndex = trafficLateral + pitSpeed + spanB;
                gaugeBonus = 0;
                gaugeAlt = 0;

                showCarInfo = false;
                spawnCount2 = 0;
                spawnTotal = 0;
                collisionCooldown = 0;
                tickCount = this.model.getTimeLimit();
                cursor = GameModel.getSlotRank(this.model.getCurrentIndex());

                active = true;
                cutscenePlaying = false;
                blendActive = false;
                gameEndStep = 0;
                if (playerCar != null) {
                    playerCar.failFlag = false;
                }
                if (mode == 2) {
                    for (int i = 0; i < baseGateTimes.length; i++) {
                        // gateTimes must be at least as long as scratchB. Each target is 5000
                        // past its base, and timeLeft starts at the first one.
                        gateTimes[i] = baseGateTimes[i] + 5000;
                    }
                    timeLeft = gateTimes[0];
                }

                distance = 0;
                markerA = -1;
                markerB = -1;
                markerCount = 0;
                Body[] bodies = this.units;
                for (int i = 0; i < 30; i++) {
                    if (bodies[i].isActive()) {
                        bodies[i].deactivate();
                    }
                }
                int raceMode = mode;
                this.playerCount = model.getTrafficDensity();
                this.difficultyTier = model.getDifficultyTier();
                this.flagBits = model.getStartFlags();
                this.baseFlags = this.flagBits;
                switch (this.difficultyTier) {
                    case 1:
                        this.spawnTimerMin = 5000;
                        this.spawnTimerMax = 20000;
                        break;
                    case 2:
                        this.spawnTimerMin = 1800;
                        this.spawnTimerMax = 2000;
                        break;
                    case 3:
                        this.spawnTimerMin = 1600;
                        this.spawnTimerMax = 1800;
                        break;
                    default:
                        this.spawnTimerMin = 5000;
                        this.spawnTimerMax = 20000;
                        break;
                }
                this.flagDepth = 0;
                int startCutscene = 30;
                int finishCutscene = 27;
                int failCutscene = 29;
                if (this.model.getOpponentIds().length <= 1) {
                    startCutscene = 18;
                }

                switch (raceMode) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                        startCutscene = 31;
                        finishCutscene = 37;
                        break;
                    case 3:
                    case 7:
                        startCutscene = 31;
                        finishCutscene = 37;
                        failCutscene = 35;
                        break;
                    case 6:
                        finishCutscene = 37;
                        break;
                }

                this.introCutscene = (byte)startCutscene;
                this.winCutscene = (byte)finishCutscene;
                this.loseCutscene = (byte)failCutscene;
                int[] bodyIds = model.getOpponentIds();
                byte[] bodyLevels = this.model.getOpponentLevels();
                byte[] bodySkills = this.model.getOpponentSkills();
                byte[] bodyBehaviors = this.model.getOpponentBehaviors();
                int bodiesCount = bodyIds.length;
                int seed = this.baseOffset + 78643;
                int[] lateralOffsets = {0xE666, 0x4CCD, -0x4CCC, -0xE665};
                int[] slotRows = {seed, seed, seed, seed};
                int x1 = lateralOffsets[1];
                int y1 = slotRows[1];

                switch (raceMode) {
                    case 5:
                        y1 += 52428;
                        break;
                    case 7:
                        bodiesCount = 0;
                        break;
                }
                this.playerCar = this.acquire(0, -1, y1, x1);
                this.playerCar.setLevel(100);
                this.playerCar.setLane((short)0);
                this.playerCar.setBehavior((short)0);
                this.setCurrentTarget(this.playerCar);
                this.setAltTarget(this.playerCar);
                model.prepareOpponents();

                if ((this.flags & 2) != 0) {
                    this.playerCar.setMirrored();
                }
                if (bodiesCount > 0) {
                    int[] positionAssignments = new int[bodiesCount];
                    int[] bodyAssignments = new int[bodiesCount];
                    int[] levelAssignments = new int[bodiesCount];
                    int[] skillAssignments = new int[bodiesCount];
                    byte[] behaviorAssignments = new byte[bodiesCount];
                    if (bodiesCount > 1) {
                        for (int i = 0; i < bodiesCount; i++) {
                            positionAssignments[i] = -1;
                        }
                        int position = model.getGridStart();
                        int gridEnd = model.getGridEnd();
                        int step = FixedMath.div(gridEnd - position, bodiesCount - 1 << 16);
                        // Shuffles the start positions; a taken one moves on to the next free one
                        for (int i = 0; i < bodiesCount; i++) {
                            int split = model.random(0, bodiesCount - 1);
                            while (positionAssignments[split] != -1) {
                                split++;
                                if (split == bodiesCount) {
                                    split = 0;
                                }
                            }

                            positionAssignments[split] = position;
                            bodyAssignments[split] = bodyIds[i];
                            levelAssignments[split] = bodyLevels[i];
                            skillAssignments[split] = bodySkills[i];
                            behaviorAssignments[split] = bodyBehaviors[i];
                            position += step;
                        }
                    } else {
                        positionAssignments[0] = model.getGridEnd();
                        bodyAssignments[0] = bodyIds[0];
                        levelAssignments[0] = bodyLevels[0];
                        skillAssignments[0] = bodySkills[0];
                        behaviorAssignments[0] = bodyBehaviors[0];
                    }
                    Body opponent = null;
                    int i = 0;
                    int slot = 0;
                    while (i < bodiesCount) {
                        if (slot == 1) {
                            slot += 1;
                        }
                        if (raceMode == 4) {
                            opponent = this.acquire(3, bodyAssignments[i], slotRows[slot] + 0x230000, lateralOffsets[slot]);
                        } else if (raceMode == 1) {
                            opponent = this.acquire(3, bodyAssignments[i], slotRows[slot] + 0x280000, lateralOffsets[slot]);
                        } else if (raceMode == 2) {
                            opponent = this.acquire(3, bodyAssignments[i], slotRows[slot], lateralOffsets[slot]);
                        } else if (raceMode == 5) {
                            opponent = this.acquire(3, bodyAssignments[i], slotRows[slot] + 0xf0000, lateralOffsets[slot]);
                        } else {
                            opponent = this.acquire(3, bodyAssignments[i], slotRows[1] + 0x280000, lateralOffsets[slot]);
                        }
                        if (opponent != null) {
                            int bodyKind;
                            opponent.setLevel(levelAssignments[i]);
                            opponent.setSkill(skillAssignments[i]);
                            opponent.setBehavior((short)behaviorAssignments[i]);
                            opponent.setStartPosition(positionAssignments[i]);
                            bodyKind = opponent.getCategory();
                            if (bodyKind == 0) {
                                opponent.setAnimation(1);
                            } else {
                                opponent.setAnimation(2);
                            }
                            if (opponent.type == 6) {
                                opponent.setSpeed(this.playerCar.getSpeed());
                                opponent.setMaxSpeed(this.playerCar.getSpeed());
                            }
                        }
                        if (opponent != null && (this.flags & 2) != 0) {
                            opponent.setMirrored();
                        }
                        i++;
                        slot++;
                    }
                    if (this.carsByRank == null) {
                        this.carsByRank = new Body[bodiesCount + 1];
                    }
                }

                if (raceMode == 3) {
                    Body unit = this.acquire(4, -1, y1 - -2883584, trafficSpread);
                    this.spawnCount2++;
                    unit.setRole((short)1);
                    unit.setSpeed(409600);
                    unit.setMaxSpeed(409600);
                    unit.setBehavior((short)2);
                    if (unit.hasFlag(32L)) {
                        unit.setArmor(120);
                    } else {
                        unit.setArmor(100);
                    }
                } else if (raceMode == 7 || raceMode == 6) {
                    for (int i = 0; i < 3; i++) {
                        Body unit = this.acquire(4, -1, y1 - -1966080 + (i * 5 << 16), trafficSpread);
                        this.spawnCount2++;
                        this.spawnTotal++;
                        unit.setRole((short)2);
                        unit.setSpeed(573440);
                        unit.setMaxSpeed(573440);
                        unit.setBehavior((short)11);
                    }
                }
                int[] propIds = model.getChopperVariants();
                byte[] propTypes = this.model.getChopperLevels();
                byte[] propStateA = this.model.getChopperSkills();
                int[] propStateB = this.model.getChopperPositions();
                int propCount = propIds.length;
                for (int i = 0; i < propCount; i++) {
                    System.out.println("choppersSpline[i] " + propStateB[i]);
                    Body body;
                    (body = this.acquire(5, -1, propStateB[i], trafficSpread)).setRole((short)11);
                    body.setLevel(propTypes[i]);
                    body.setSkill((int)propStateA[i]);
                    body.setVariant(propIds[i]);
                }
                int[] barIds = model.getBarIds();
                byte[] barLevels = this.model.getBarLevels();
                byte[] barStates = this.model.getBarVariants();
                int barCount = barIds.length;
                for (int i = 0; i < barCount; i++) {
                    int lane = trafficSpread;
                    Body body;
                    (body = this.acquire(32, barIds[i], y1 - -3932160, lane)).setLevel(barLevels[i]);
                    body.setBehavior((short)5);
                    body.setVariant((int)barStates[i]);
                }
                this.startMarkerGroup = this.trackPath.groupOf(this.trackPath.segmentAt(this.baseOffset));
                this.endMarkerGroup = this.trackPath.groupOf(this.trackPath.segmentAt(this.endDistance));
                if (this.playerCount > 0) {
                    this.scaleFactor = FixedMath.div(65536, this.playerCount);
                    this.leftSpawnTimer = this.scaledValue(this.spawnTimerMin, this.spawnTimerMax);
                    this.leftSpawnDistance = this.scaledValueB(786432, 5324800);
                    this.rightSpawnTimer = this.scaledValue(this.spawnTimerMin, this.spawnTimerMax);
                    this.rightSpawnDistance = this.scaledValueB(786432, 5324800);
                    this.rearSpawnTimer = this.scaledValue(this.spawnTimerMin, this.spawnTimerMax);
                    this.rearSpawnDistance = this.scaledValueB(786432, 5324800);
                    this.innerMarkerTimer = this.scaledValue(4000, 15000);
                    this.outerMarkerTimer = this.scaledValue(4000, 15000);
                } else {
                    this.baseFlags = 3;
                    this.flagBits = 3;
                }
                int span = this.endDistance - this.baseOffset;
                int fifth = span / 5;
                int quarter = fifth >> 2;
                this.cooldownMin = fifth - quarter;
                this.cooldownMax = fifth + quarter;
                this.spawnCooldown = this.rawValue(this.cooldownMin, this.cooldownMax);
                for (int i = 0; i < groups.length; i++) {
                    groups[i].setRenderingEnable(false);
                }
                initOffsets();

                this.targetBody = null;
                this.shakeActive = false;
                this.boostActive = false;
                this.shakeTimer = 0;
                this.boostTimer = 0;
                this.cameraX = 0;
                this.followDistance = -47185;
                this.cameraY = 0;
                this.cameraYaw = 0;
                this.followHeight = 26214;
                this.alertA = false;
                this.alertB = false;
                this.alertC = false;
                this.focusPosition = -1;
                this.alertTimer = 0;
                this.zooming = false;
                this.zoomTarget = 4915200;
                this.zoomLevel = 4915200;
                // zoomLevel also feeds the camera setup, so the camera and the body shrink in
                // renderActors follow the same value.
                GameModel.setPerspective(this.camera, this.zoomLevel, aspectRatio, 6553, 4915200);
                if (mode == 2) {
                    GameModel.fillFlags(gatesPassed, false);
                }

                if (mode == 1) {
                    assignIndices();
                    if (counters != null) {
                        GameModel.fillGrid(counters, 0);
                        GameModel.fill(scores, 0);
                        GameModel.fillFlags(rivalsFinished, false);
                        lastPenaltySecond = 0;
                    }
                }

                currentPos = 0;
                if (mode != 6) {
                    if (mode != 3) {
                        if (mode != 7) {
                            showOverlay = true;
                        } else {
                            showOverlay = false;
                        }
                    } else {
                        showOverlay = false;
                    }
                } else {
                    showOverlay = false;
                }

                nitroLevel = 6553600;
                scoreLocked = false;
                nitroCooldown = 0;
                nitroActive = false;
                holdCount = 0;

                // Mode 5 keeps its leg flags and minGap across restarts.
                if (mode != 5) {
                    this.minGap = -1;
                    this.firstLegWon = false;
                    this.secondLegWon = false;
                }
                focusIndex = 1;
                GameModel.fillFlags(checkpointDone, false);
                hitCount = 0;
                anchorX = 0;
                anchorY = 0;
                targetYawOffset = 0;
                yawOffset = 0;
                lastBase = 0;
                steerAngle = 0;
                smoothedYaw = 0;
                lastMarkB = 0;
                labelTimer = 0;
                resetCounters();
                resetMarks();
                setCheckpoint(0);
                fillCarOrder();
                initHud();
                if (carsByRank != null) {
                    sortRanking();
                }
                // Read after setCheckpoint, fillCarOrder and initHud, so any change they make to
                // baseAngle is included.
                smoothedYaw = baseAngle;
                lastMarkB = baseAngle;
                markStep = 0;
                lastBase = baseAngle;
                ready = false;
                markerSegment = -1;
                lapTimer = 0;
                spinSpeed = 0;
                spinTimer = 0;
                spinAngle = 0;
                resetEffects();
                effectTimer = 0;
                addRedrawFlag(-1);
                setCameraMode(0);
                resetScene();
                playerCar.reset();
                pauseRequested = false;
                setPhase(0);
                startRace();
                if (loadProgress == 100) {
                    if (!finished) {
                        this.model.submitResult(buildResult());
                    }
                }
                return;
            }
            case 32:
            {
                addRedrawFlag(131072);
            }
            return;
            case 33:
            {
                confirmPending = true;
            }
            return;
            case 34:
                if (this.model.getLevelType(this.model.getCurrentIndex()) == 5 || this.model.getLevelType(this.model.getCurrentIndex()) == 2) {
                    model.playSound(13);
                } else {
                    switch (resolveOutcome()) {
                        case 1:
                            model.playSound(15);
                            break;
                        case 2:
                            model.playSound(14);
                            break;
                        case 3:
                            if (gameModel.random(1, 9) % 2 == 0) {
                                model.playSound(13);
                            } else {
                                model.playSound(12);
                            }
                    }
                }

                resetScene();
                triggerEvent(winCutscene);
                return;
            case 35:
                switch (gameModel.random(1, 3)) {
                    case 1:
                        model.playSound(16);
                        break;
                    case 2:
                        model.playSound(17);
                        break;
                    case 3:
                        model.playSound(18);
                }

                resetScene();
                triggerEvent(loseCutscene);
                return;
            case 36:
                resetScene();
                showTextId(250, true, false);
                loseCutscene = 35;
                triggerEvent(loseCutscene);
                return;
            case 37:
            case 38:
            case 40:
                if (Settings.enabled) {
                    saveRaceResult();
                } else {
                    new Settings();
                }
                return;
            case 39:
                // rewardCount counts the rewards granted by this call, from 0 to 2. Demo mode
                // grants none but still advances the turn.
                rewardCount = 0;
                if (!this.model.isDemoMode()) {
                    rewardIndex = -1;
                    if (getTurnPhase() >= 2 && chosenOption < 2 && this.model.rewardCharacters[phase].length > 1) {
                        rewardIndex = 0;
                        rewardCount++;
                        this.model.unlockReward(this.model.rewardCharacters[phase][0], this.model.rewardLevels[phase][0]);
                    }

                    if (getTurnPhase() >= 3 && chosenOption < 3) {
                        if (this.model.rewardCharacters[phase].length > 1) {
                            if (chosenOption >= 2) {
                                rewardIndex = 1;
                            }
                            rewardCount++;
                            this.model.unlockReward(this.model.rewardCharacters[phase][1], this.model.rewardLevels[phase][1]);
                        } else if (this.model.rewardCharacters[phase].length == 1) {
                            rewardIndex = 0;
                            rewardCount++;
                            this.model.unlockReward(this.model.rewardCharacters[phase][0], this.model.rewardLevels[phase][0]);
                        }
                    }

                    GameModel.showRewards(rewardCount);
                }

                saveRaceResult();
                return;
            case 41:
                model.playSound(Tables.levelSounds[this.model.getCurrentIndex()]);
                return;
            case 43:
                if (state.previous == 32 || state.previous == 33 || state.previous == 30) {
                    state.select(state.getMenuOf(command), 0);
                }
                return;
            case 44:
                GameModel.runPendingAction();
                return;
            case 45:
                if (state.previous == 43) {
                    state.select(state.getMenuOf(command), 0);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Handles the keys.
     *
     */
    public final void onExitState(int command) {
        switch (state.getMenuOf(command)) {
            case 13:
            case 44:
            case 57:
            case 58:
                state.inputEnabled = false;
                return;
            default:
                state.inputEnabled = true;
                return;
        }
    }

	// ---- screen callbacks ----
    public final void onStateReady(int key) {
        if (this.state.getMenuOf(key) != -1) {
            this.startFade(false);
        }

    }

    public final void onIdle() {
    }

    public final boolean isModal() {
        return this.isBattleState();
    }

    public final boolean isOverlay() {
        return confirmPending;
    }

    public final int getSoftKey(int command) {
        switch(command) {
            case 28:
                return -4;
            case 29:
            case 32:
                return -1;
            case 43:
                if (this.finished) {
                    return -1;
                }
            default:
                return -2;
        }
    }

    public final int getItemStyle(int command) {
        if (this.state.isBusy()) {
            return -5;
        } else {
            switch(command) {
                case 29:
                case 30:
                case 32:
                case 41:
                case 46:
                case 47:
                    return -1;
                case 31:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 42:
                case 44:
                case 45:
                default:
                    return -3;
            }
        }
    }

    public final boolean isMessageVisible() {
        return this.messageShown;
    }

    public final void showMessage() {
        this.startFade(true);
    }

    public final TextBuffer getText(int command) {
        StringTable table = this.strings;
        return this.appendText(command, table.nextBuffer());
    }

    public final TextBuffer appendText(int command, TextBuffer buffer) {
        if (BaseScreen.isNextArrowTouched(this.pointerX, this.pointerY)) {
            this.actionFlags |= 16640;
            this.keysConsumed = false;
        } else if (BaseScreen.isPrevArrowTouched(this.pointerX, this.pointerY)) {
            this.actionFlags |= 8196;
            this.keysConsumed = false;
        }

        if (this.actionFlags != 0) {
            this.dragStartX = 2;
        }

        if (command == 13) {
            this.strings.appendInt(this.playerCar.getSpeed() >> 12);
            return buffer;
        } else if (command == 14) {
            return this.labelSelect;
        } else if (command == 35) {
            return this.labelNone;
        } else if (command == 47) {
            return this.labelBack;
        } else if (command == 61) {
            return this.loadProgress < 100 ? this.strings.get(8) : buffer;
        } else if (command == 34) {
            if (mode == 3) {
                if (this.distance >= this.model.getLapCount()) {
                    buffer.append(this.strings.get(219));
                } else {
                    buffer.append(this.strings.get(220));
                }
            } else if (mode == 7) {
                if (this.distance >= this.model.getLapCount()) {
                    buffer.append(this.strings.get(215));
                } else {
                    buffer.append(this.strings.get(216));
                }
            } else {
                switch(this.resolveOutcome()) {
                    case -1:
                        buffer.append(this.strings.get(206));
                        break;
                    case 1:
                        buffer.append(this.strings.get(217));
                        break;
                    case 2:
                        buffer.append(this.strings.get(218));
                        break;
                    case 3:
                        buffer.append(this.strings.get(207));
                }
            }

            return buffer;
        } else {
            switch(command) {
                case 15:
                    return this.strings.get(62);
                case 16:
                    return this.state.current != 46 && this.state.current != 47 && this.state.current != 48 ? buffer : this.strings.get(this.state.current == 46 ? (mode == 5 ? 61 : 63) : (this.state.current == 47 ? (mode == 5 ? 237 : 64) : 68));
                case 17:
                    return this.state.current == 46 ? this.strings.get(59) : (this.state.current == 47 ? this.strings.get(230) : (this.state.current == 48 ? this.strings.get(62) : labelEmpty));
                case 54:
                    return this.model.rewardName != -1 ? this.strings.get(this.model.rewardName) : buffer;
                case 55:
                    return this.strings.get(this.goalTextId);
                case 56:
                    if (this.model.messageId != -1) {
                        buffer = this.strings.get(this.model.messageId);
                        if (this.model.messageId == 133) {
                            StringBuffer text = new StringBuffer();
                            buffer = buffer.concat(new TextBuffer(text.append("").append(100 - GameModel.toPercent(this.model.getUnlockProgress())).toString()));
                        }
                    }

                    return buffer;
                case 62:
                    return this.strings.get(201).concat(this.strings.get(GameTables.modeNames[mode]));
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                default:
                    return this.model.appendText(command, buffer);
            }
        }
    }

    private void startFade(boolean dirty) {
        this.fadeTimer = 600;
        this.messageShown = dirty;
    }

    public final int adjustX(int value) {
        return value;
    }

    public final int adjustY(int value) {
        return value;
    }

    public final int getItemState(int command) {
        int stateId = this.state.current;
        switch(command) {
            case 1:
                if (stateId != 32) {
                    return -1;
                }
                break;
            case 2:
                if (stateId == 28 && this.loadProgress < 100) {
                    return -1;
                }
                break;
            case 3:
                if (confirmPending) {
                    return -1;
                }
                break;
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            default:
                break;
            case 5:
                if (!confirmPending) {
                    return -1;
                }
        }

        return 0;
    }

    public final void drawItem(Graphics graphics, int item, int left, int top, int right, int bottom, boolean touch) {
        switch(item) {
            case 0:
            default:
                break;
            case 1:
                int height = bottom - top;
                int width = right - left;
                int y = top;
                int x = left;
                Graphics g = graphics;
                if (this.closeToRival) {
                    if (this.landSfx.isRunning()) {
                        this.landSfx.draw(g, x, y);
                    } else {
                        this.landSfx.start(89, 4);
                    }
                } else {
                    SpriteSheet.draw(g, 88, 0, x, y);
                }

                // the map zooms out as the speed rises
                int zoom = 0;
                int speed;
                if ((speed = this.playerCar.getSpeed()) < 491520) {
                    zoom = 98304 + FixedMath.mul(FixedMath.mul(speed, 8738), -45876);
                } else {
                    zoom = 52428;
                }

                int posX = this.playerCar.getX();
                int posY = this.playerCar.getZ();
                int areaWidth = width;
                int areaHeight = height;
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                this.batchRenderer.reset();
                this.batchRenderer.translate((x << 16) + (areaWidth >> 1 << 16), (y << 16) + (areaHeight >> 1 << 16));
                this.batchRenderer.rotate(this.baseAngle);
                this.batchRenderer.translate(FixedMath.mul(posX, zoom), FixedMath.mul(posY, zoom));
                this.batchRenderer.scale(-zoom, -zoom);
                this.batch.setTransform(this.batchRenderer);
                g.setClip(x, y, areaWidth, areaHeight);
                this.batch.paint(g, null);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                // marker at the centre of the map
                g.setColor(16776960);
                g.fillRect(x + (areaWidth >> 1) - 1, y + (areaHeight >> 1) - 1, 3, 3);
        }

        if (touch) {
            if (this.dragStartX != -1 && this.pointerX >= left && this.pointerX <= right && this.pointerY >= top && this.pointerY <= bottom) {
                int pressed = item;
                if (this.isBattleState()) {
                    if (this.dragStartX != 0 || this.dragStartY != -1) {
                        return;
                    }

                    boolean optionChanged = false;
                    this.keysConsumed = true;
                    switch(pressed) {
                        case 3:
                            this.actionFlags |= 8196;
                            break;
                        case 4:
                            this.actionFlags |= 16640;
                            break;
                        case 6:
                            this.actionFlags |= 32784;
                            break;
                        case 7:
                            this.actionFlags |= 65600;
                            break;
                        case 8:
                            if (this.state.getCursor(this.state.getMenu()) == 0) {
                                this.actionFlags |= 4128;
                            } else {
                                this.state.select(this.state.getMenu(), 0);
                                this.state.setCursor(0);
                            }

                            optionChanged = true;
                            break;
                        case 9:
                            if (this.state.getCursor(this.state.getMenu()) == 1) {
                                this.actionFlags |= 4128;
                            } else {
                                this.state.select(this.state.getMenu(), 1);
                                this.state.setCursor(1);
                            }

                            optionChanged = true;
                            break;
                        case 10:
                            if (this.state.getCursor(this.state.getMenu()) == 2) {
                                this.actionFlags |= 4128;
                            } else {
                                this.state.select(this.state.getMenu(), 2);
                                this.state.setCursor(2);
                            }

                            optionChanged = true;
                            break;
                        case 11:
                            if (this.state.getCursor(this.state.getMenu()) == 3) {
                                this.actionFlags |= 4128;
                            } else {
                                this.state.select(this.state.getMenu(), 3);
                                this.state.setCursor(3);
                            }

                            optionChanged = true;
                            break;
                        case 12:
                            if (this.state.getCursor(this.state.getMenu()) == 4) {
                                this.actionFlags |= 4128;
                            } else {
                                this.state.select(this.state.getMenu(), 4);
                                this.state.setCursor(4);
                            }

                            optionChanged = true;
                            break;
                        case 13:
                            if (this.state.getCursor(this.state.getMenu()) == 5) {
                                this.actionFlags |= 4128;
                            } else {
                                this.state.select(this.state.getMenu(), 5);
                                this.state.setCursor(5);
                            }

                            optionChanged = true;
                            break;
                        case 14:
                            if (this.state.getCursor(this.state.getMenu()) == 6) {
                                this.actionFlags |= 4128;
                            } else {
                                this.state.select(this.state.getMenu(), 6);
                                this.state.setCursor(6);
                            }

                            optionChanged = true;
                            break;
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        default:
                    }

                    if (this.actionFlags != 0) {
                        this.dragStartX = 2;
                        this.dragStartY = pressed;
                    }

                    if (optionChanged) {
                        this.pointerX = -1;
                        this.pointerY = -1;
                    }

                    return;
                }

                if (this.dragStartX == 0 && this.dragStartY == -1) {
                    this.keysConsumed = true;
                    switch(pressed) {
                        case 16:
                            this.actionFlags |= 8196;
                            this.keysConsumed = false;
                            break;
                        case 17:
                            this.actionFlags |= 8;
                            break;
                        case 18:
                            this.actionFlags |= 2;
                            break;
                        case 19:
                            this.actionFlags |= 4128;
                            break;
                        case 20:
                            this.actionFlags |= 32784;
                            this.keysConsumed = false;
                            break;
                        case 21:
                            this.actionFlags |= 65600;
                            this.keysConsumed = false;
                            break;
                        case 22:
                            this.actionFlags |= 16640;
                            this.keysConsumed = false;
                        case 23:
                        case 25:
                        default:
                            break;
                        case 24:
                            this.keysConsumed = false;
                            this.onPause();
                    }

                    if (this.actionFlags != 0) {
                        this.dragStartX = 2;
                        this.dragStartY = pressed;
                    }

                    return;
                }

                // sliding between the two steering buttons swaps the held direction
                if (pressed == 20 && (this.dragStartY == 21 || this.dragStartY == pressed)) {
                    this.actionFlags &= -65601;
                    this.actionFlags |= 32784;
                    this.dragStartX = 2;
                    this.dragStartY = pressed;
                    return;
                }

                if (pressed == 21 && (this.dragStartY == 20 || this.dragStartY == pressed)) {
                    this.actionFlags &= -32785;
                    this.actionFlags |= 65600;
                    this.dragStartX = 2;
                    this.dragStartY = pressed;
                }

            } else {
                if (this.dragStartY == item && this.dragStartX == 2) {
                    this.dragStartX = 1;
                    this.actionFlags = 0;
                }

            }
        }
    }

	// ---- HUD panels ----
	public static final Transform sharedTransform = new Transform();
	public static int stage = 0;
	public static int index;
	public int loadProgress;

	/**
	 * Dispatches on panelId. For most panels x and y are the top-left position to draw
	 * at. Unknown ids draw nothing.
	 */
	public final void drawElement(Graphics canvas, int panelId, int x, int y) {
		switch (panelId) {
		case 1: { // Game view (3D rendering)
			Graphics g = canvas;
			int state = this.state.current;

			if (this.camera != null) {
				GameModel.alignCamera(this.camera, this.cameraTransform, this.viewTransform);

				// The 3D view is clipped to viewWidth by viewHeight, and the overlay labels
				// share that clip until it is widened again below.
				g.setClip(0, 0, viewWidth, viewHeight);
				Graphics3D graphics3D = this.model.getGraphics3D();

				try {
					graphics3D.bindTarget(g);
					graphics3D.setViewport(0, 0, viewWidth, viewHeight);

					((Transformable) this.camera).setTransform(this.cameraTransform);

					// Mirror the scene horizontally when the current turn is 1
					Transformable rootTransformable = this.rootGroup;
					Transform mirrorTransform;
					(mirrorTransform = new Transform()).setIdentity();
					if (1 == this.model.getSlotMirrorX(this.model.getCurrentIndex())) {
						mirrorTransform.postScale(-1.0F, 1.0F, 1.0F);
					}
					rootTransformable.setTransform(mirrorTransform);

					renderActors(graphics3D);
					graphics3D.render(this.world);
				} finally {
					graphics3D.releaseTarget();
				}

				// 2D overlay for nearby units
				if (this.state.current == 32) {
					if (mode != 1) {
						if (this.nearestAheadAlt != null && Math.abs(this.nearestAheadAlt.getOffset()) < 1310720) {
							drawUnitLabel(g, this.nearestAheadAlt);
							drawUnitHealth(g, this.nearestAheadAlt);
						}

						if (showCarInfo) {
							projectUnit(scratchA, this.playerCar);
							int screenX = scratchA[0];
							int screenY = scratchA[1];
							this.playerCar.drawLabel(g, screenX, screenY + 10);
						}

						if (this.nearestBehindAlt != null && Math.abs(this.nearestBehindAlt.getOffset()) < 524288) {
							drawUnitLabel(g, this.nearestBehindAlt);
							drawUnitHealth(g, this.nearestBehindAlt);
						}

						if (this.nearestAhead != null && Math.abs(this.nearestAhead.getOffset()) < 524288) {
							if (this.model.getTotalLaps() == 0) {
								drawMessageBox(g, this.nearestAhead);
							}
							drawUnitHealth(g, this.nearestAhead);
						}

						if (this.nearestBehind != null && Math.abs(this.nearestBehind.getOffset()) < 524288) {
							if (this.model.getTotalLaps() == 0) {
								drawMessageBox(g, this.nearestBehind);
							}
							drawUnitHealth(g, this.nearestBehind);
						}
					}
					this.drawCorpses(g);
				}

				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}

			if (this.labelTimer > 0) {
				this.hud.drawFrame(g, 19, 0, 0, this.screenWidth, this.screenHeight, this.labelTimer, false);
			}

			if (this.bannerTimer > 0) {
				this.hud.drawFrame(g, 33, 0, 0, this.screenWidth, this.screenHeight, this.bannerTimer, false);
			}

			if (this.flashBottom > 0) {
				this.hud.drawFrame(g, 49, 0, 0, this.screenWidth, this.screenHeight, this.flashBottom, false);
			}

			if (state == 34 || state == 35 || state == 36) {
				this.model.drawOverlay(g);
			}

			if (this.tintTimer > 0) {
				int tintAlpha = FixedMath.mul(255, FixedMath.div(this.tintPhase, 1000));
				GameModel.tintScreen(g, 0xFF000000 | tintAlpha << 16 | tintAlpha << 8 | Math.min(255, tintAlpha + 80),
						viewWidth, viewHeight);
			}
			return;
		}
		case 3:
			return;
		case 5:
			drawCombo(canvas, x, y);
			return;
		case 6:
			SpriteSheet.draw(canvas, 98, 0, x, y);
			return;
		case 12: // Gauge bar with blinking frame
			if (this.model.getTotalLaps() == 0) {
				if ((this.nearbyCount > 0 || this.gaugeAlt > 0) && this.state.current == 32 || this.gauge >= 10485760) {
					Graphics g = canvas;

					int gaugeDisplay;
					if (this.gauge < 0) {
						gaugeDisplay = FixedMath.div(this.gauge, -10485760);
					} else {
						gaugeDisplay = FixedMath.div(this.gauge, 10485760);
					}

					gaugeDisplay = Math.min(gaugeDisplay, 65536);
					if (this.gauge < 0) {
						gaugeDisplay = 50 - (gaugeDisplay * 50 >> 16);
					} else {
						gaugeDisplay = 51 + (gaugeDisplay * 42 >> 16);
					}

					if (gaugeDisplay > 0 && gaugeDisplay < 93 && this.gaugeBonus > 0) {
						gaugeDisplay++;
					}

					int gaugeLeft = SpriteSheet.getWidth(94, 0) + 2;
					int gaugeWidth = ((Displayable) this.model).getWidth() - gaugeLeft;
					int fillWidth = gaugeWidth / 94 * gaugeDisplay;
					if (this.gauge >= 10485760 || fillWidth > gaugeWidth) {
						fillWidth = gaugeWidth;
					}

					g.setColor(0);
					g.fillRect(0, ((Displayable) this.model).getHeight() - 18,
							((Displayable) this.model).getWidth() - 25, 18);
					g.setColor(16777215);
					g.fillRect(gaugeLeft, ((Displayable) this.model).getHeight() - 15, fillWidth, 10);

					// Frame colours swap on a seven-step cycle
					if (this.barStep < 3 || this.barStep > 6) {
						this.barPhase = 1;
						this.barStep++;
					} else {
						this.barPhase = 0;
						if (this.barStep == 6) {
							this.barStep = 0;
						} else {
							this.barStep++;
						}
					}

					switch (this.barPhase) {
					default:
						break;
					case 0:
						g.setColor(1097215);
						g.drawRect(0, 0, ((Displayable) this.model).getWidth() - 1,
								((Displayable) this.model).getHeight() - 1);
						g.drawRect(1, 1, ((Displayable) this.model).getWidth() - 3,
								((Displayable) this.model).getHeight() - 3);
						g.setColor(16711680);
						g.fillRect(((Displayable) this.model).getWidth() >> 1, 0,
								((Displayable) this.model).getWidth() >> 1, 2);
						g.fillRect(((Displayable) this.model).getWidth() >> 1, ((Displayable) this.model).getHeight() - 2,
								((Displayable) this.model).getWidth() >> 1, 2);
						g.fillRect(((Displayable) this.model).getWidth() - 2, 0, 2, ((Displayable) this.model).getHeight());
						break;
					case 1:
						g.setColor(16711680);
						g.drawRect(0, 0, ((Displayable) this.model).getWidth() - 1,
								((Displayable) this.model).getHeight() - 1);
						g.drawRect(1, 1, ((Displayable) this.model).getWidth() - 3,
								((Displayable) this.model).getHeight() - 3);
						g.setColor(1097215);
						g.fillRect(((Displayable) this.model).getWidth() >> 1, 0,
								((Displayable) this.model).getWidth() >> 1, 2);
						g.fillRect(((Displayable) this.model).getWidth() >> 1, ((Displayable) this.model).getHeight() - 2,
								((Displayable) this.model).getWidth() >> 1, 2);
						g.fillRect(((Displayable) this.model).getWidth() - 2, 0, 2, ((Displayable) this.model).getHeight());
						break;
					}

					int gaugeIcon = 0;
					if (this.gauge > 4915200 && this.gaugeBonus > 0) {
						gaugeIcon++;
					}

					SpriteSheet.draw(g, 94, gaugeIcon, -28, ((Displayable) this.model).getHeight() - 5);
				}
			}
			return;
		case 13:
			drawComboMeter(canvas, x, y);
			return;
		case 14: // Blinking icon
			if (blinking) {
				++this.blinkFrame;
				SpriteSheet.draw(canvas, 75, this.blinkFrame % 2, x, y);
				return;
			}
			this.blinkFrame = 1;
			if (this.comboMeter > 0) {
				SpriteSheet.draw(canvas, 75, 0, x, y);
				return;
			}
			SpriteSheet.draw(canvas, 75, defaultIcon, x, y);
			return;
		case 15:
			SpriteSheet.draw(canvas, 99, 0, x, y);
			return;
		case 16: {
			Graphics g = canvas;
			if (mode == 3 && (this.nearbyCount > 0 || this.nearbyCount + this.distance > 0)) {
				int labelWidth = SpriteSheet.getWidth(8, 0);
				TextBuffer sb;
				(sb = this.strings.nextBuffer()).append(":");
				sb.appendInt(this.distance);
				sb.append("/");
				sb.appendInt(this.model.getLapCount());
				if (this.blinkToggle == 0) {
					this.blinkToggle = 1;
				} else {
					this.blinkToggle = 0;
				}

				g.setColor(15698960);
				g.fillRect(x, y, 55, 12);
				SpriteSheet.draw(g, 8, this.blinkToggle, x + 10, y + 7);
				this.strings.drawBuffer(sb, 2, x + labelWidth + 8, y + 6, 6);
			} else if (this.model.getTotalLaps() > 0
					&& (mode == 6 && this.raceStage == 0 || mode == 7)) {
				int labelWidth = SpriteSheet.getWidth(8, 0);
				TextBuffer sb;
				(sb = this.strings.nextBuffer()).append(":");
				sb.appendInt(this.distance);
				sb.append("/");
				sb.appendInt(this.model.getLapCount());
				g.setColor(15698960);
				g.fillRect(x, y, 55, 12);

				SpriteSheet.draw(g, 97, this.blinkToggle, x + 6, y + 4);
				this.strings.drawBuffer(sb, 2, x + labelWidth + 8, y + 6, 6);
			}
			return;
		}
		case 17: { // Rankings panel
			int x1;
			int y1;
			int itemHeight;
			int labelWidth;
			int x2;
			short icon;
			Graphics g = canvas;
			if (mode == 1) {
				x1 = x;
				y1 = y;
				itemHeight = SpriteSheet.getHeight(97, 0);
				labelWidth = SpriteSheet.getWidth(97, 0);
				int[] tags = new int[scores.length];
				int[] laps = new int[scores.length];
				int maxPos = scores[0];

				int i;
				for (i = 0; i < this.units.length; i++) {
					if (this.units[i].isRanked() || this.units[i].isFinished()) {
						tags[i] = scores[i];
						laps[i] = this.units[i].getLane();
					}
				}

				for (i = 0; i < tags.length;) {
					// Sort by position, highest first
					if (i != 0 && tags[i - 1] < tags[i]) {
						int tempTag = tags[i];
						int tempLaps = laps[i];
						tags[i] = tags[i - 1];
						laps[i] = laps[i - 1];
						i--;
						tags[i] = tempTag;
						laps[i] = tempLaps;
					} else {
						i++;
					}
				}

				int rowHeight = (itemHeight << 1) - 1;
				x2 = labelWidth;

				for (i = 0; i < tags.length; i++) {
					TextBuffer tagText;
					(tagText = this.strings.nextBuffer()).appendInt(tags[i]);
					if (laps[i] == 0) {
						int highlightWidth = x2 + 60 + 3;
						if (this.lastHighlight == maxPos) {
							g.setColor(15698960);
						} else {
							g.setColor(0);
						}

						g.fillRect(x1, y1 + i * rowHeight, highlightWidth, itemHeight);
						this.lastHighlight = maxPos;
					}

					SpriteSheet.draw(g, 97, 0, x1, y1 + i * rowHeight);
					if ((icon = GameModel.getRacerNameId(laps[i])) != -1) {
						this.strings.drawString(icon, 2, x1 + x2 + 4, y1 + i * rowHeight, 6);
					}

					this.strings.drawBuffer(tagText, 2, x1 + x2 + 60, y1 + i * rowHeight, 10);
				}
				return;
			}

			if (mode != 0 && mode != 4 && mode != 5) {
				return;
			}
			byte rankMode = (byte) mode;

			x1 = x - 22;
			y1 = y - 5;
			itemHeight = SpriteSheet.getHeight(97, 0);
			labelWidth = SpriteSheet.getWidth(97, 0);
			int rowHeight = (itemHeight << 1) - 1;
			x2 = labelWidth;
			int rowCount = this.model.getOpponentIds().length + 1;
			if (rankMode == 4 || rankMode == 5) {
				rowCount = 2;
			}
			int[] distances = new int[rowCount];
			int[] laps = new int[rowCount];

			for (int i = 0; i < rowCount; i++) {
				distances[i] = this.carsByRank[rowCount - 1 - i].getDepth() >> 14;
				if ((this.flags & 2) == 0 && this.carsByRank[rowCount - 1 - i].getSpeed() > 0) {
					distances[i] = distances[i] + (this.endDistance - this.baseOffset >> 14);
				}
				laps[i] = this.carsByRank[rowCount - 1 - i].getLane();
			}

			byte ownRank = (byte) this.playerCar.getRank();

			for (int i = 0; i < rowCount; i++) {
				TextBuffer gapText = this.strings.nextBuffer();
				if (i != ownRank) {
					gapText.appendInt(distances[i] - distances[ownRank]);
					gapText.append("M");
				} else {
					gapText.append("---");
					int highlightWidth = x2 + 70 + 3;
					g.setColor(15698960);
					g.fillRect(x1, y1 + i * rowHeight, highlightWidth, itemHeight);
				}

				SpriteSheet.draw(g, 97, 0, x1, y1 + i * rowHeight);
				if ((icon = GameModel.getRacerNameId(laps[i])) != -1) {
					this.strings.drawString(icon, 2, x1 + x2 + 2, y1 + i * rowHeight - (itemHeight >> 1), 4);
				}
				this.strings.drawBuffer(gapText, 2, x1 + x2 + 70, y1 + i * rowHeight - (itemHeight >> 1), 8);
			}
			return;
		}
		case 18: { // Progress bar with percentage
			int barPct;
			if (mode == 7 || mode == 3 || mode == 6) {
				return;
			}
			byte barHeight = (byte) SpriteSheet.getHeight(57, 0);
			if ((barPct = this.state.current == 30 || this.playerCar == null ? 0
					: (this.endDistance == this.playerCar.getTrack().getLength()
							? (this.playerCar == null ? 0
									: (this.playerCar.isFinished() ? 65536
											: FixedMath.div(this.playerCar.getDepth() - this.startDepth,
													this.playerCar.getTrack().getLength() - this.startDepth)))
							: (this.playerCar == null ? 0
									: (this.playerCar.isFinished() ? 65536
											: FixedMath.div(this.playerCar.getDepth() - this.startDepth,
													this.endDistance - this.startDepth))))) < 1000) {
				if (barPct > 300) {
					barPct -= 300;
				}
			}
			if ((barPct = FixedMath.mul(barPct, 6553600) >> 16) >= 100) {
				barPct = 100;
			}
			SpriteSheet.draw(canvas, 57, 0, x + this.barWidth, y);
			Graphics g = canvas;

			g.setColor(3153156);
			g.fillRect(x, y, this.barWidth, barHeight - 1);
			g.setColor(0);
			g.drawRect(x, y, this.barWidth, barHeight - 1);
			g.setColor(14579720);
			g.fillRect(x + 1, y + 1, barPct * (this.barWidth - 2) / 100, barHeight - 2);

			TextBuffer pctText;
			(pctText = this.strings.nextBuffer()).appendInt(barPct);
			pctText.append("%");
			this.strings.drawBuffer(pctText, 2, x + (this.barWidth >> 3), y + (barHeight >> 1) + 1, 2);
			return;
		}
		case 19:
			if (mode == 2) {
				Graphics g = canvas;

				TextBuffer timeText;
				(timeText = this.strings.nextBuffer()).append(": ");
				// timeLeft is shown in whole thousands, with the remainder dropped.
				timeText.appendInt(this.timeLeft / 1000);
				timeText.append(this.strings.get(54));
				byte itemHeight = (byte) SpriteSheet.getHeight(81, 0);
				int labelWidth = 15 + this.strings.measureWidth(timeText, 2) + 3;
				g.setColor(15698960);
				g.fillRect(x, y, labelWidth, itemHeight);
				SpriteSheet.draw(g, 81, 0, x, y);
				this.strings.drawBuffer(timeText, 2, x + 15, y, 0);
			}
			return;
		case 20: {
			// Needle line at needleAngle degrees
			Graphics g = canvas;
			g.setColor(16711680);
			if (loadProgress < 100) {
				GameModel.drawLine(g, (int) (this.needleRadius * Math.cos(needleAngle * 0.0174532925)) + x,
						(int) (this.needleRadius * Math.sin(needleAngle * 0.0174532925)) + y,
						(int) ((this.needleRadius + 7) * Math.cos(needleAngle * 0.0174532925)) + x,
						(int) ((this.needleRadius + 7) * Math.sin(needleAngle * 0.0174532925)) + y);
			}
			return;
		}
		case 21: {
			int iconId = -1;
			TextBuffer countText;
			(countText = this.strings.nextBuffer()).append(": ");
			byte iconWidth = (byte) SpriteSheet.getWidth(81, 0);
			switch (mode) {
			default:
				return;
			case 1: {
				iconId = 77;
				int count = 0;

				for (int k = 0; k < counters[0].length; ++k) {
					if (counters[0][k] != 0) {
						++count;
					}
				}

				countText.appendInt(count);
				countText.append("/");
				countText.appendInt(counters[0].length);
				break;
			}
			case 2: {
				iconId = 5;
				int count = 0;

				for (int k = 0; k < this.gatesPassed.length; ++k) {
					if (this.gatesPassed[k]) {
						++count;
					}
				}

				countText.appendInt(count);
				countText.append("/");
				countText.appendInt(this.gatesPassed.length);
			}
			}

			if (iconId != -1) {
				SpriteSheet.draw(canvas, iconId, 0, x, y);
				this.strings.drawBuffer(countText, 2, x + (iconWidth << 1), y, 0);
				return;
			}
		}
			return;
		case 23:
			if (!this.model.isLocked()) {
				byte slot = this.model.activeSlot;
				if (this.model.rewardCharacters[slot].length > 0) {
					int frame = GameModel.iconOf(this.model.rewardLevels[slot][rewardIndex]);
					SpriteSheet.draw(canvas, frame, 1, x, y);
				}
			}
			return;
		case 24:
			if (!this.model.isLocked()) {
				byte slot = this.model.activeSlot;
				// Index 1 is read only when the slot has a second level and rewardCount is 2.
				// Panels 31 and 33 use the same guard.
				if (this.model.rewardCharacters[slot].length > 1 && rewardCount == 2) {
					int frame = GameModel.iconOf(this.model.rewardLevels[slot][1]);
					SpriteSheet.draw(canvas, frame, 1, x, y);
				}
			}
			return;
		case 25:
			SpriteSheet.draw(canvas, 82, 0, x, y);
			return;
		case 27:
			// Panels 27 to 29 each draw only when pendingA + pendingB is 0, 1 or 2 respectively.
			// starFrame advances on every draw, so once it passes 1 none of them draw.
			if (this.model.tallyShown == 0 && this.model.tallyPhase == 2 && this.model.starFrame <= 1) {
				SpriteSheet.draw(canvas, 58, this.model.starFrame, x, y);
				this.model.starFrame++;
			}
			return;
		case 28:
			if (this.model.tallyShown == 1 && this.model.tallyPhase == 2 && this.model.starFrame <= 1) {
				SpriteSheet.draw(canvas, 58, this.model.starFrame, x, y);
				this.model.starFrame++;
			}
			return;
		case 29:
			if (this.model.tallyShown == 2 && this.model.tallyPhase == 2 && this.model.starFrame <= 1) {
				SpriteSheet.draw(canvas, 58, this.model.starFrame, x, y);
				this.model.starFrame++;
			}
			return;
		case 30:
			if (!this.model.isLocked()) {
				if (rewardCount >= 1) {
					byte hp = GameModel.maxLevelOf(this.model.rewardCharacters[this.model.activeSlot][rewardIndex], this.model.rewardLevels[this.model.activeSlot][rewardIndex]);
					byte level = this.model.levelOf(this.model.rewardCharacters[this.model.activeSlot][rewardIndex], this.model.rewardLevels[this.model.activeSlot][rewardIndex]);
					this.model.drawLevelBar(canvas, x, y, level, hp, 5, leftHeld);
				}
			}
			return;
		case 31:
			if (!this.model.isLocked()) {
				byte slot = this.model.activeSlot;
				if (this.model.rewardCharacters[slot].length > 1 && rewardCount == 2) {
					byte hp = GameModel.maxLevelOf(this.model.rewardCharacters[this.model.activeSlot][1], this.model.rewardLevels[this.model.activeSlot][1]);
					byte level = this.model.levelOf(this.model.rewardCharacters[this.model.activeSlot][1], this.model.rewardLevels[this.model.activeSlot][1]);
					this.model.drawLevelBar(canvas, x, y, level, hp, 5, defeatPending);
				}
			}
			return;
		case 32:
			if (rewardCount >= 1 && !this.model.isLocked()) {
				SpriteSheet.draw(canvas, 65, 0, x, y);
			}
			return;
		case 33:
			if (!this.model.isLocked()) {
				byte slot = this.model.activeSlot;
				if (this.model.rewardCharacters[slot].length > 1 && rewardCount == 2) {
					SpriteSheet.draw(canvas, 65, 0, x, y);
				}
			}
			return;
		case 36:
			if (this.state.current != 41) {
				this.model.drawOverlay(canvas);
			}
			return;
		default:
			break;
		}
	}

	// ---- menu actions ----

    public final boolean isItemEnabled(int entryId) {
        return true;
    }

    public final void onAction(int actionId, short s) {
        switch (actionId) {
            case 7:
                this.model.scrollPage(1);
                if (GameModel.page < this.model.getPageCount() - 1)
                    sfx.playMove();
                break;

            case 8:
                this.model.scrollPage(-1);
                if (GameModel.page > 0)
                    sfx.playMove();
                break;

            case 12:
                model.setSoundEnabled(true);
                break;

            case 13:
                model.setSoundEnabled(false);
                break;

            case 14:
                model.setVibration(!GameModel.isVibrationOn());
                break;

            case 26:
                state.setState(31);
                if (mode != 5 && mode != 4)
                    mode = model.resolveMode(phase);
                setRaceStage(0);
                active = true;
                showCarInfo = false;
                return;

            case 27:
                if (canAdvance()) {
                    if (this.model.hasLink() && this.model.isCareer() && state.current == 40 && cursor == 0 && Tables.links[this.model.getCurrentIndex()] != -1) {
                        state.setState(41);
                        break;

                    }

                    if (!this.model.hasLink() && this.model.isCareer() && state.current == 40 && this.model.options[this.model.getCurrentIndex()].length > 0) {
                        if (getTurnPhase() > 1) {
                            if (cursor < getTurnPhase()) {

                                // One option leads to state 39 only when the turn phase is exactly
                                // 3, while several options lead there for any phase above 1.
                                // Either way the cursor is stored in chosenOption first.
                                if (this.model.options[this.model.getCurrentIndex()].length == 1 && getTurnPhase() == 3) {
                                    chosenOption = cursor;
                                    state.setState(39);
                                    break;

                                } else if (this.model.options[this.model.getCurrentIndex()].length > 1) {
                                    chosenOption = cursor;
                                    state.setState(39);
                                    break;

                                } else {
                                    proceed();
                                    break;
                                }
                            } else {
                                proceed();
                                break;

                            }

                        } else {
                            proceed();
                            break;

                        }
                    } else {
                        proceed();
                        break;
                    }
                } else {
                    state.setState(47);
                    break;
                }
            case 28:
                if (state.current == 41 && confirmPending) {
                    break;
                }
                model.reset();
                proceed();
                break;
        }
    }

	// ---- helpers of the sections above ----

	/**
	 * Lays out the view for the screen size that the constructor has just set: buildViewport
	 * fills its rectangle into cursorBuffer, made here.
	 */
	private void updateViewport() {
		cursorBuffer = new int[4];
		buildViewport();
	}

	/**
	 * The music of the race: the sound of the stage raced (Tables.levelSounds). Loading makes it
	 * ready, and the race states start it again after a menu has stopped the sounds.
	 */
	private int raceMusic() {
		return Tables.levelSounds[this.model.getCurrentIndex()];
	}

	/**
	 * The camera of the countdown (30) and of the finish states (34 to 36), which advanceWorld
	 * does not run: the chase camera or the cutscene rig's pose, the shake and the countdown's
	 * tint (advanceCamera).
	 */
	private void updateCamera(int ticks) {
		advanceCamera(ticks);
	}

	/**
	 * The race's phase as setRaceStage keeps it (raceStage, which mode 6 moves on to 1 and 2): a
	 * race starts in phase 0.
	 */
	private void setPhase(int racePhase) {
		setRaceStage(racePhase);
	}

	/**
	 * A lap (5) and a win (7) score as the kinds of queueEffect: a lap adds 50.0 to the nitro
	 * gauge; 7 is no kind and adds nothing.
	 */
	private void scoreEvent(int kind) {
		queueEffect(kind);
	}

	/** The race's result as resolveOutcome grades it: 3, 2 or 1, or -1 while there is none. */
	private byte buildResult() {
		return resolveOutcome();
	}

	/**
	 * The unchecked exception that loadLevel throws for any failure: a RuntimeException as it
	 * is, anything else wrapped with its text (CLDC 1.1 exceptions carry no cause).
	 */
	private static RuntimeException rethrow(Throwable thrown) {
		if (thrown instanceof RuntimeException) {
			return (RuntimeException) thrown;
		}
		return new RuntimeException(thrown.toString());
	}

	/**
	 * The counters that the public increment and decrement methods move start the race at zero.
	 */
	private void resetCounters() {
		counterY = 0;
		counterZ = 0;
		finishedCount = 0;
	}

	/**
	 * The cars that the race view marks (labels, health, messages over the nearest ones) are
	 * forgotten until updateActors finds them again among the new race's bodies; behindGap goes
	 * back to its "nobody behind" value.
	 */
	private void resetMarks() {
		nearestAhead = null;
		nearestBehind = null;
		nearestAheadAlt = null;
		nearestBehindAlt = null;
		behindGap = Integer.MIN_VALUE;
	}

	/**
	 * Puts the timed race (mode 2) at gate index: the gates before it count as passed, currentPos
	 * counts them, and the time left is the time of that gate.
	 */
	private void setCheckpoint(int index) {
		currentPos = index;
		if (mode == 2) {
			for (int i = 0; i < gatesPassed.length; i++) {
				gatesPassed[i] = i < index;
			}
			timeLeft = gateTimes[index];
		}
	}

	/**
	 * The HUD starts as it was made: the bonus meter full, no message banner or bottom flash, the
	 * gauge's blink cycle and the blinking icons at their start, no ranking row highlighted.
	 */
	private void initHud() {
		comboMeter = 0x640000;
		bannerTimer = 0;
		flashBottom = 0;
		barPhase = 0;
		barStep = 0;
		blinkToggle = 0;
		blinkFrame = 0;
		lastHighlight = -1;
	}

	/**
	 * The effects still running from the race before end: the attached spin target is let go
	 * (detach), the action camera's sequence and its slow motion stop, and so do the camera shake
	 * and the countdown's tint.
	 */
	private void resetEffects() {
		detach();
		sequenceActive = false;
		shakeTimer = 0;
		shakeEnabled = false;
		pullBack = 0;
		tintTimer = 0;
	}

	/**
	 * The camera's mode as op 22 sets it: 0 follows the focus body, 1 (op 8) looks at altTarget
	 * from the focus point. The next camera step snaps yaw and glide instead of easing.
	 */
	private void setCameraMode(int cameraMode) {
		startMode = cameraMode;
		snapPending = 1;
		snapTicks = 1;
	}

	/**
	 * The race starts undecided: no ending has begun and mode 6 has no escort result. The race's
	 * music starts with the race states (update activates it once musicStarted is set).
	 */
	private void startRace() {
		endingStarted = false;
		autoPlay = false;
		musicStarted = true;
	}

	/**
	 * True on a new press of one of the mask's keys for slot n (0 racing, 1 the result screens):
	 * keys holds one of them and the call before for the same slot did not already take them with
	 * the same key code. touchHistory keeps, per slot, the key code and the mask's bits of the
	 * last call, so a key or a held touch flag that comes in on consecutive events counts once.
	 */
	private boolean isKeyPressed(int keys, int keyCode, int mask, int n) {
		int at = n << 1;
		int bits = keys & mask;
		boolean pressed = bits != 0 && (touchHistory[at + 1] == 0 || touchHistory[at] != keyCode);
		touchHistory[at] = keyCode;
		touchHistory[at + 1] = bits;
		return pressed;
	}
}
