package unnamed;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class ActorView extends BaseScreen {
	private static final int[]      scratchA    = new int[4];
	private static final int[]      scratchB    = new int[4];
	private static final int[]      scratchY    = new int[4];
	private static final int[]      scratchB2   = new int[4];
	private static final int[]      scratchPair = new int[2];

	public static final Transform identityTransform = new Transform();
	private static int tickCount  = 0;
	private static int cursor;

	private int         attackTimer = 0;
	/**
	 * This is half the width minus a quarter, which is a quarter of the screen. For example, a
	 * width of 240 gives 120 - 60 = 60.
	 */
	private final int   barWidth    = (GameState.screenWidth() >> 1) - (GameState.screenWidth() >> 2);
	private boolean     active      = true;

	private static int   viewWidth;
	private static int   frameCounter;
	private static int   accelRate;   
	private static int   aspectRatio;

	private Body        cameraUnit;
	private World       world;           
	private Camera      camera;            
	private Transform   cameraTransform;           
	private Transform   viewTransform;          
	private Group       rootGroup;         
	private Group[]     groups;          
	private Transform   cameraTransform2; 
	private Node        rootNode;     
	private Image2D     backdrop;          
	private Image2D[]   textures;           
	private int[]       textureIds;   
	private int         backgroundColor;         
	private byte        transitionA;        
	private byte        drivingState;      
	private byte        partIndexB;          
	private int         phase;             
	public static int   mode;

	private int             lastOdometer = 0;
	public  static int      phase2   = 0;  
	private byte        groupCount;
	private byte        flags;
	private int             baseOffset;
	private int             lastY;
	private int             endDistance; 
	private int             endLaneY;    

	private TextDrawerBatch batch;
	private BatchRenderer   batchRenderer;
	private boolean         paused;  
	private int[]           lapIndexes;  
	private int[]           cellIndices;
	private static int[][]  counters;
	public static int[]     keyBuffer;   
	private int             currentPos;

	private int   penaltyTimer = 0;
	private int[] laneTargets;
	private int[] laneBase;
	private boolean[] flags2;
	private int   elapsedTime;
	private int   lastMarkA;
	private int   itemCount;
	private int   markCounter;
	private int   baseAngle;
	private int   lastBase;
	private int   cameraYaw;
	private Node        leftNode;
	private Node        rightNode;
	private Group       accessoryA;
	private Group       accessoryB;
	private TextPool    engineAnim;
	public  TextPool    renderer;
	private Group[]     groups2      = new Group         [2];
	private Node[]      leftNodes    = new Node[2];
	private Node[]      headlightNodes = new Node      [2];
	private TextPool[]  leftHolders  = new TextPool[2];
	private TextPool[]  headlightAnims    = new TextPool       [2];
	private Node        headNode;
	private Node        exhaustNode;
	private TextPool    nitroAnim;
	private Node        armNode;
	private Node        brakeLightNode;
	private TextPool    headHolder;
	private TextPool    spinOutAnim;
	private Node[]      barNodesA;
	private Node[]      barNodesB;
	private Node[]      bushNodes;
	private TextPool[]  barSpritesA;
	private TextPool[]  barSpritesB;
	private TextPool[]  bushHolders;
	private int             flashTimer;
	private boolean         showOverlay = true;
	private ConvexQuad  leftBounds   = new ConvexQuad     ();
	private ConvexQuad  rightBounds   = new ConvexQuad  ();  
	private boolean         shakeEnabled = false;         
	private int[]           shakeVector  = new int[]{0, 0, 0};        
	private Body        currentTarget;
	private Body        altTarget; 
	private Body        cellData;          
	private Body[]      units;
	private Body[]      cars; 
	private Body[]      carsByRank; 
	private Body        nearestAhead;    
	private Body        nearestBehind;  
	private Body        nearestAheadAlt;
	private Body        nearestBehindAlt;
	private int             aheadGap;   
	private int             elapsedTime2;
	private boolean         nitroActive; 
	private int             nitroCooldown;                
	private int             nitroTicks;
	private int             spawnTimer; 
	private boolean         bonusPending;   
	private int         bonusLevel;
	private int       fadeDuration; 
	private int             fadeElapsed;  
	private int             fadeLevel  = 0x4B0000;
	private int             fadeStart;    
	private int       minGap;       
	private byte                hasStart;         
	private int             cooldownTimer;          
	private int             holdCount;  
	private static int          pitSpeed = 0;  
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
	private Body        collisionGrid;   
	private TrackBuilder    bounds; 
	private Bounds[]    checkpointX;       
	private int[]           checkpointY;            
	private int[]           checkpointZ;  
	private int[]           angles; 
	private short[]         checkpointSlot;             
	private short[]         checkpointNext;
	private byte[]          checkpointKind; 
	private boolean[]       checkpointDone;   
	public  int             anchorX;          
	public  int             anchorY;
	private int             baseAngle2;
	private int             currentPos2;
	private int             cellCount;    
	public  int             coinCount;
	private int             brakeForce; 
	private int             hitCount;      
	private int             yawCorrection;     
	private int             shotCount;
	private int[]           offsetX2;    
	private Body        spinTarget; 
	private int             spinTimer;
	private int             spinElapsed;
	// 0 = none, 1 = attached, 2 = ready
	private int             spinStage;
	public  static boolean  halted;
	private int             pressedFlags;
	private short           selectedIndex;
	private int             bodyLean; 
	private int             pendingB; 
	private int             offsetX; 
	private int             offsetY;            
	private int             offsetZ;
	private static int[][]  matrixBuf = new int[4][4];
	public  int             speed;    
	private boolean         firstContact = true;                 
	private int             distance;                                 
	private int             fireDelay; 
	private int             totalTime;          
	private int             lapLimit;                  
	private int             gauge = 0;                 
	private int             gaugeBonus = 0;           
	private int             gaugeAlt = 0;            
	private TextBuffer  loadingTask; 
	private int             retries; 
	private Body[]      nearbyCars = new Body[8];     
	private int    			slot       = -1;   
	private long  			assetMask; 
	private int             waitTicks;             
	private int             loadIndex;      
	private int             activeHero;
	private static boolean  alertShown = false;
	private static boolean    endingStarted = false;
	private int             lapCount;       
	private static byte     defaultIcon  = 1;

	private int             blinkFrame = 0;
	
	private Node[][]  nodeTable;
	private Node      cornerA;
	private Node      cornerB;
	private Node      groundNode;
	private Node      shieldNode;
	private Node backdrop2;
	private Node      capeNode;
	private Node      borderNode;
	private boolean   finished; 
	private boolean   hitFlagA;
	private boolean   hitFlagB;
	private Tween jumpSfx;
	private Tween landSfx;
	private static final int[] curveA = {-29491, -22937, 29491, 42598};
	private static final int[] curveB = {-36044, -95682, 36044, 95682}; 
	private static final int[] curveC = {-22937, -16384, 22937, 16384};   
	private PacketReader eventRouter  = new PacketReader(this, null);
	private int     startMode; 
	
    private Body anchorCar;
	private boolean         anchored;    
	private int             introPhase;    
	private int             introTimer;    
	private boolean         forced;  
	private boolean         autoSteer;     
	private static boolean  sfxOn;                
	private int             heightOffset = 9830;
	private int             holdTime;     
	private int             colorKey = 806092;   
	private int             pendingTarget;  
	private int             jitterPhase;    
	private boolean         hasSound;
	private boolean         fadeOut;   
	private boolean         cutMode;           
	private int             blendStart;       
	private boolean         blendActive; 
    private int             blendEnd;                  
	private Node        leftNode2; 
	private Node        rightNode2;         
	private Node endMarker;       
	private TextPool cameraRig;
	private int             focusIndex2;          
	private int             focusStep;   
	private int             pendingIndex; 
	private int             moveFromX;        
	private int             moveFromY;
	private int             spawnCount2;             
	private int             activeHero2;    
	private int             alertShown2;  
	private int             moveFromZ;              
	private int             moveTicks;  
	private int             snapPending;        
	private int             snapTicks;             

	private static boolean  confirmPending = false;   
	private static int      cooldown3          = 0;               
	private boolean         ready;             
	private boolean         confirmed = false;
	private int             lastSteerSign = 0;                    
	private static int      slipAccum = 0;                        
	private static int      steerTarget = 0;                    
	private boolean         dirty;                
	private static final int[] gearRatios;
	private Node[]          cachedNodes;
	private Node[][]        pooledA;
	private boolean[]       pooledAInUse;
	private int[]           pooledAType;
	private Node[][]        pooledC;
	private boolean[]       pooledCInUse;
	private Node[][]        pooledB;
	private boolean[]       pooledBInUse;
	private int minDistance        = 1200;
	private int height            = 0x640;
	private static final int spawnOffsetA;
	private static final int spawnOffsetB;
	private int playerCount;                         
	private int cooldown;
    private int scaleFactor;                          
	private int baseFlags;          
	private int flagBits; 
	private int leftTimer;              
	private int rangeB;
	private int leftRange;
	private int offsetB;
	private boolean frontBlocked;  
	private boolean rearBlocked;   
	private int frontTimer;
	private int frontRange;    
	private int lastDirection;  
	private int rangeD;           
	private int rangeE;         
	private int cooldown2;     
	private int cooldownMin;          
	private int cooldownMax;    
	private int polyCount;       
	private int spawnCount3;        
	private int spawnTotal;                    
	private int counterY;  
	private int counterZ;                      
	private int counterA;                     
	private int flagDepth;                   
	private int steerBias;    
	private static int lastSignature;  
	private static boolean[] laneBlocked;          
	
	private final int screenWidth  = GameState.screenWidth();
	private final int screenHeight = GameState.screenHeight();
	private static int needleAngle;                       
	private short needleRadius  = 20;            
	private int pointerX = -1;         
	private int pointerY = -1;         
	private int dragStartX = -1; 
	private int dragStartY = -1;             
	private int actionFlags = 0;             
	private boolean keysConsumed = true;     
	private int collisionCooldown;      
	public  int tiltTimer;   
	private int cursorBuffer;          
	private int[] touchHistory = new int[4];
	private int scrollOffset = 4000;          
	private int redrawFlags;
	private int flashTimer2;   
	
	private static boolean         leftHeld; 
	private static boolean         defeatPending; 
	private static int      gameEndStep;   
	private boolean         musicStarted;        
	private boolean         pauseRequested = false;                      
	private final TextBuffer  labelNone;   
	private int             flashBottom;     
	private final TextBuffer  labelBack;
	private int             comboCount; 
	private final TextBuffer  labelSelect;  
	private int             bonusMeter;   
	private static boolean  blinking;   
	private int             bonusTimer    =     -1;      
	private int             comboMeter     = 0x640000;           
	private int             barPhase;
	private int             barStep;             
	public  boolean         offTrack;   
	private boolean         autoPlay = false;                             
	private static final TextBuffer  labelEmpty;      
	private int             fadeTimer;        
	private boolean         dirty2;             
	private int             blinkToggle = 0;                 
	private int             lastHighlight = -1;         
	public  static int   abilityLevel;   
	public  static int   bestTime;         
	private static int   maxAllowedLevel;      
	
	static {
		int[] altRatios = {0, -32768, -57671, -69468};
		gearRatios = new int[]{0, -16357, -32820, -65640};
		// These are computed once, when the class is initialized. spanB has no initializer, so
		// they start from 0 and do not follow later changes to spanB. That gives -0x20000 and
		// 0x10000.
		spawnOffsetA = -spanB - 0x20000;
		spawnOffsetB = spanB + 0x10000;
		lastSignature = 0;
		laneBlocked = new boolean[]{false, false, false};
		needleAngle = 60;
	    labelEmpty = new TextBuffer("XXX");
		new TextBuffer(" ");
		new TextBuffer("/");
	}
		
	/**
	 * phase2 is set before the event fires, so anything reacting to event 28 sees the new value.
	 */
	public static void startPhase() {
		phase2 = 40000;
		PacketReader.trigger(28);
	}
	
	
	/**
	 * Only mode 6 reacts to the new state. State 1 fires event 30 and switches units of type 4 to
	 * state 11 and units of type 32 to action 1. State 2 fires event 31. Every path stores the
	 * state in lastOdometer.
	 */
	private void setState(int state) {
		switch (mode) {
		case 6:
    		switch (state) {
    		case 1:
    			PacketReader.trigger(30);
    			// This assumes units holds at least 30 bodies, which the constructor allocates.
    			for (int i = 0; i < 30; i++) {
    				if (units[i].type == 4)
    					units[i].setState((short)11);
    				if (units[i].type == 32)
    					units[i].setAction(1);
    			}
    			lastOdometer = state;
    			return;
  
    		case 2:
    			PacketReader.trigger(31);
    			lastOdometer = state;
    			return;

    		default:
    			lastOdometer = state;
    			return;
    		}
 
		default:
			break;
		}
		lastOdometer = state;
	}


	public static int currentMode() {
		return mode;
	}
	
	public final byte getMode() { return this.flags;}
	public final int getCounter() { return this.baseAngle2;}
	
	
	/**
	 * Binding a target sets spinStage to 1 and restarts the 2000 timer from zero. It also shows
	 * the arm node and starts animation 13 on headHolder.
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
	 * This undoes attach completely: the target is cleared, all counters go back to 0, both nodes
	 * are hidden and both animations are stopped. isActive then reports false.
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
	
	
	/**
	 * This is true for both the attached stage and the ready stage.
	 */
	public final boolean isActive() {
		return spinStage != 0;
	}
	
	
	public final boolean isReady() {
		return spinStage == 2;
	}
	
	
	/**
	 * The flag counts only when it is held and its opposite is not, so holding both gives false.
	 * Flag 1 is paired with 2, and every other value is paired with 1.
	 */
	public final boolean isFlagSet(int flag) {
		int opposite = flag == 1 ? 2 : 1;
		if ((pressedFlags & flag) != 0 && 
			(pressedFlags & opposite) == 0) return true;
		return false;
	}

	
	/**
	 * The shake always follows the new gauge value, including when the amount is negative.
	 */
	private void addProgress(int amount) {
        gauge += amount;
        applyShake(gauge);
    }
	
	
	/**
	 * This puts the unit in the first empty slot of the eight-slot table, and speed counts the
	 * occupied slots. When speed is already 8 or no slot is empty, the call returns without
	 * touching any state except hasNearby.
	 */
	public final void addEntity(Body unit) {		
		hasNearby = true;
		if (firstContact) {
			firstContact = true;
		}
		int i;
		boolean added = false;
		if (speed < 8) {
			for (i = 0; i < 8; ++i) {
				if (nearbyCars[i] == null) {
					nearbyCars[i] = unit;
					++speed;
					added = true;
					break;
				}
			}
		}
		if (!added) return;
		
		// A speed of 1 means this is the first unit present since the table was last empty. The
		// start action, the countdown, the text and the mode-specific event run only on that first
		// contact, and only while no confirmation is pending.
		if (speed == 1) {
			if (GameState.stage == 4 && distance < 1)
				PacketReader.trigger(22);
			if (!confirmPending && firstContact) {
				firstContact = false;
				if (Math.abs(unit.getVelocity()) < 131072)
                    startAction(unit, 3);
				else startAction(unit, 0);				
				this.startCountdown(2000);
				showTextId(257, true, false);
				if (mode == 3 && GameState.getPhase() != 2) {
					PacketReader.trigger(23);
				} else if (mode == 7) {
					PacketReader.trigger(24);
				} else if (mode == 6) {
					PacketReader.trigger(25);
				}
			}
		}
		// The gauge and its bonus are cleared on first contact, and whenever the gauge has gone
		// negative.
		if (gauge < 0 || speed == 1) {
			applyShake(0);
			gaugeBonus = 0;
		}
	}
	
	
	/**
	 * This frees only the first slot holding this exact unit. An unknown unit leaves both the
	 * table and speed unchanged, so speed stays equal to the number of occupied slots.
	 */
	public final void removeEntity(Body unit) {
		for (int i = 0; i < 8; ++i) {
			if (nearbyCars[i] == unit) {
				nearbyCars[i] = null;
				--speed;
				return;
			}
		}
	}


	/**
	 * Each occupied slot is released before it is cleared. speed is then zeroed to match the empty
	 * table, and flagBits goes back to baseFlags.
	 */
	private void reset() {
		for (int i = 0; i < 8; ++i) {
			if (nearbyCars[i] != null) {
				nearbyCars[i].release();
				nearbyCars[i] = null;
			}
		}
		hasNearby = false;
		speed = 0;
		spawnCount3 = 0;
		flagBits = baseFlags;
		showTextId(258, true, false);
	}
	
    
	public final Body[] getEntities() {
		return nearbyCars;
	}
	
	public final int getEntityCount() {
		return speed;
	}
	 

    public ActorView(GameModel model, StringTable strings, ScreenState state, GameConfig configStore) {
		super(model, strings, state, configStore);
		GameState.screenHeight();
		GameState.screenHeight();
		labelNone = new TextBuffer(32);
		labelBack = new TextBuffer(32);
		labelSelect = new TextBuffer(32);
		new TextBuffer(32);

    	// mode must be set before setState(0), because setState branches on it.
    	mode = model.getModeId();
		phase = GameState.getPhase();
		setState(0);
		hasStart = (byte) 1;
		backgroundColor = model.getBackgroundColor();
		flags = model.getFlags(model.getSelection());
	    bounds = new TrackBuilder();
		// The 30 bodies are created once, here, and setState and updateAll rely on that count.
		if (units == null) {

		    Body[] bodies = new Body[30];
			for (int i = 0; i < 30; i++) {
				bodies[i] = new Body(this);
			}
			this.units = bodies;
			cars = new Body[30];
		}
		applyShake(0);

		// 3D initialization
		viewWidth = screenWidth;
		frameCounter = screenHeight;

		// aspectRatio is the fixed-point quotient of width over height, and accelRate is the
		// horizontal centre of the view. Both are set before updateViewport so that it sees the
		// current screen size.
		aspectRatio = FixedMath.div(viewWidth, frameCounter);
		accelRate = 0 + (viewWidth >> 1);
		updateViewport();
	}
    
    
    /**
     * This restores the needle to its starting angle and reloads the time limit for the current
     * mode.
     */
    public final void restart() {
        needleAngle = 60;
        selectedIndex = GameModel.getTimeLimit(mode);
        Effects.play(28);
    }
    

    /**
     * The slot is chosen lazily. The first call selects slot 0 and caches it, and later calls
     * return the cached value without selecting again.
     */
    private final int ensureSlot() {
		if (slot != -1) {
			return slot;
		} else {
			GameState.selectSlot(0, 1);
			return slot = 0;
		}
	}

    
    /**
     * The short sleep after the collection request gives the collector time to run before loading
     * continues. An interrupt only cuts the sleep short.
     */
    private static void collectGarbage() {
    	System.gc();
    	try {
			Thread.sleep(100L);
		} catch (InterruptedException _ex) {
    	}
    }

    
    /**
     * Only active bodies that have not been removed are advanced. Motion is updated before the
     * node, so the node shows the new position in the same frame.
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
     * Each call either waits or runs one loading pass. A pass runs only once the accumulated
     * deltaTime has used up waitTicks. It loads at most one matching asset and skips over any
     * assets whose flags do not match assetMask. It then rearms the wait at 64.
     */
    private boolean loadStep(int deltaTime) {
        AssetLoader assets = GameState.getAssets();

        if (waitTicks <= 0) {
            int bytesRead = 0;

            // The loop ends after one successful load or at the end of the table, so the load cost
            // is spread across frames.
            while (bytesRead < 1 && loadIndex < GameState.assetCount) {
                int index = loadIndex << 1;
                int assetId = (int) GameModel.assetTable[index];
                long flags = GameModel.assetTable[index + 1];
                boolean failed = false;

                if ((flags & assetMask) != 0) {
                    if (SpriteSheet.load(assets, assetId)) {
                         bytesRead++;
                    } else {
                        failed = true;
                    }
                }

                // a failed load is retried at the same index
                if (!failed) {
                    loadIndex++;
                }

                // Progress maps loading onto the range 40 to 50. For example, with 20 assets and
                // loadIndex 10, it is 40 + 100 / 20 = 45. The multiplication must happen before
                // the division, or integer division would leave the result at 40 until the very
                // end.
                progress = 40
                        + 10 * loadIndex
                        / GameState.assetCount;
            }

            waitTicks = 64;
        } else {
            waitTicks = waitTicks - deltaTime;
        }

        // This is true only when loadIndex has reached assetCount, because that is the only way
        // the formula gives exactly 50.
        if (progress == 50) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * cellData is reset before its index is registered as entry 0, so the entry points at the
     * fresh state.
     */
    private void resetScene() {
		blinking = false;
		bonusTimer = -1;
		GameModel.resetVector(shakeVector, 0);
		moveTicks = 0;
		baseAngle2 = 0;
        currentPos2 = 0;
		// The reference angle is taken from baseAngle, so the next rotation starts from there.
		lastBase = baseAngle;
		markCounter = 0;
		pressedFlags = 0;
		updateRotation(0);
		cellData.reset();
		GameModel.setEntry(0, cellData.getIndex());
		leftNode.setRenderingEnable(false);
		rightNode.setRenderingEnable(false);
		// Accessory groups may be absent, so they are hidden only when present. All the other
		// nodes and animation holders must already exist when this runs.
		if (accessoryA != null)
			((Node) accessoryA).setRenderingEnable(false);
		if (accessoryB != null)
			((Node) accessoryB).setRenderingEnable(false);
		leftHolders[1].stop();
		leftHolders[0].stop();
		leftNodes[1].setRenderingEnable(false);
		leftNodes[0].setRenderingEnable(false);
		headlightAnims[1].stop();
		headlightAnims[0].stop();
		headlightNodes[1].setRenderingEnable(false);
		headlightNodes[0].setRenderingEnable(false);
		headNode.setRenderingEnable(false);
		exhaustNode.setRenderingEnable(false);
		armNode.setRenderingEnable(false);
		brakeLightNode.setRenderingEnable(false);
    }
}
