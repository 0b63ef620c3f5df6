package unnamed;
import java.io.IOException;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * Screen that builds its 3D scene in numbered loading steps, one step per update, and then drives
 * the play, intro and tally states.
 */
final class ActorView extends BaseScreen {

	private static final int[] scratchB = new int[4];

	private static final int[] scratchB2 = new int[4];

	public static final Transform identityTransform = new Transform();

	private static int frameCounter = 0;

	private static int aspectRatio;

	private Body cameraUnit;

	private World world;

	private Camera camera;

	private Transform cameraTransform;

	private Transform viewTransform;

	private Node rootNode;

	private Image2D backdrop;

	private int backgroundColor;

	private byte partIndexB;

	public static int mode = 0;

	public static int phase2 = 0;

	private InputState batchRenderer;

	private int[] cellIndices;

	private static int[][] counters;

	public static int[] keyBuffer;

	public CameraController renderer;

	private Group[] groups2 = new Group[2];

	private Node[] leftNodes = new Node[2];

	private Node[] headlightNodes = new Node[2];

	private CameraController[] leftHolders = new CameraController[2];

	private CameraController[] headlightAnims = new CameraController[2];

	private Node headNode;

	private Node exhaustNode;

	private CameraController nitroAnim;

	private Node armNode;

	private Node brakeLightNode;

	private CameraController headHolder;

	private CameraController spinOutAnim;

	private Node[] barNodesA;

	private Node[] barNodesB;

	private Node[] bushNodes;

	private CameraController[] barSpritesA;

	private CameraController[] barSpritesB;

	private CameraController[] bushHolders;

	private Body cellData;

	private int cooldownTimer;

	private static int difficulty = 0;

	public static int heroCount = 0;

	public static int bestLap = 0;

	public static int keyDown = 0;

	public static int boostTime = 0;

	public int anchorX;

	public int anchorY;

	public static boolean turboEnabled;

	public int speed;

	private int gauge = 0;

	private int gaugeBonus = 0;

	private int gaugeAlt = 0;

	private LoadTask loadingTask;

	private long waitTicks;

	private int spawnTimer2;

	private int activeHero;

	private int lapCount;

	private boolean finished;

	private Session jumpSfx;

	private Session landSfx;

	private CommandStream eventRouter = new CommandStream(this, null);

	private boolean fadeOut;

	private boolean blendActive;

	private Node leftNode2;

	private Node rightNode2;

	private Node endMarker;

	private CameraController cameraRig;

	private static boolean confirmPending = false;

	private static int needleAngle;

	public int ammoCount;

	private boolean musicStarted;

	private boolean pauseRequested;

	private int bonusMeter;

	private int flashBottom;

	private int comboCount;

	private int fadeTimer;

	private boolean dirty2;

	/**
	 * Advances timers and state logic by amount; every countdown below is reduced by this same
	 * step.
	 */
	public final void update(int amount) {
		GameState2 gs = this.gameState2;
		Object o1 = null;

		// When both flags are set, the step is multiplied by four before anything uses it, so
		// every timer in this call, including gameState.tick, runs four times faster.
		if (confirmPending && turboEnabled) {
			amount <<= 2;
		}

		gameState.tick(amount);

		int step = amount;
		ActorView view = this;
		if (fadeTimer > 0) {
			view.fadeTimer -= step;
			// dirty2 is cleared right after the callback, so onFadeComplete fires only once per
			// fade even while fadeTimer stays at or below zero.
			if (view.fadeTimer <= 0 && view.dirty2) {
				view.gameState.onFadeComplete();
				view.dirty2 = false;
			}
		}

		// This runs before the state switch, so a unit activated here is already active when the
		// state handlers below run in the same update.
		if (musicStarted) {
			switch (gameState.state) {
			case 30:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
				this.gameState2.activateUnit(chooseNextUnit());
				musicStarted = false;
				finished = false;
				break;
			default:
				break;
			}
		}

		switch (gameState.state) {
		case 28:
			if (loadProgress < 100) {
				int tick = amount;
				ActorView view2 = this;
				if (!gameState.isBusy()) {

					int step2 = tick;
					ActorView view3 = view2;
					GameState2 state;
					ResourceCache assets = (state = view2.gameState2).getResourceCache();
					ModelLoader models = state.getModelLoader();
					collectGarbage();

					// activeHero is the loading step index. Each update while gameState is not
					// busy runs one step and usually increments it, which spreads the loading over
					// many frames.
					switch (view3.activeHero) {
					case 0:
						view3.loadingTask = view3.taskSource.createTask();
						confirmPending = false;
						view3.loadProgress = 3;
						// The needle follows progress linearly: 3 gives 66, and 100 gives 260.
						needleAngle = loadProgress * 2 + 60;
						view3.activeHero++;
						break;
					case 1: {
						view3.camera = new Camera();
						GameState2.setupCamera(view3.camera, 4915200, aspectRatio,
								6553, 4915200);

						view3.cameraTransform = new Transform();
						view3.viewTransform = new Transform();

						view3.world = new World();
						((Group) view3.world).addChild(view3.camera);
						view3.world.setActiveCamera(view3.camera);

						Background background;
						(background = new Background()).setColor(backgroundColor);
						background.setColorClearEnable(true);
						background.setDepthClearEnable(true);
						view3.world.setBackground(background);

						Node node = assets.getScene(2);
						// Scene 2 is held in its own World rather than the main one; finds for IDs
						// 10 and 11 search only that separate tree.
						view3.leftNode2 = new World();
						((World) view3.leftNode2).addChild(node);

						view3.cameraRig = models.createController();
						CameraController cameraRig = view3.cameraRig;
						Node leftNode2 = view3.leftNode2;
						Object o2 = null;
						cameraRig.target = leftNode2;

						view3.rightNode2 = (Node) ((Object3D) view3.leftNode2)
								.find(10);
						view3.endMarker = (Node) ((Object3D) view3.leftNode2)
								.find(11);

						view3.loadProgress = 10;
						needleAngle = loadProgress * 2 + 60;
						view3.activeHero++;
						break;
					}
					case 2: {
						try {
							if (false) {
								throw (IOException) null;
							}
							view3.attach(state.loadBody());
						} catch (IOException e) {
						}

						BaseScreen aw1 = view3;
						view3.waitTicks = 4L;
						aw1.gameState2.commitLoad();
						view3.loadProgress = 35;
						needleAngle = loadProgress * 2 + 60;
						view3.activeHero++;
						break;
					}
					case 3:
						// Releasing before collectGarbage lets the freed resources be reclaimed
						// before later steps load more.
						assets.release(4);
						assets.release(3);
						collectGarbage();
						view3.loadProgress = 40;
						needleAngle = loadProgress * 2 + 60;
						view3.activeHero++;
						break;
					case 4:
						// loadStep may need several updates; the index stays on step 4 until it
						// returns true, and needleAngle is refreshed each time.
						if (view3.loadStep(step2)) {
							view3.spawnTimer2 = 2147483647;
							view3.activeHero++;
						}
						needleAngle = loadProgress * 2 + 60;
						break;
					// There is no break, so step 5 falls through into step 6 in the same update.
					// Progress 60 is overwritten by 75 at once, and activeHero rises by two.
					case 5:
						view3.gameState2.prepareAssets(4);
						view3.loadProgress = 60;
						needleAngle = loadProgress * 2 + 60;
						view3.activeHero++;
					case 6:
						view3.lapCount = 1;

						view3.initNodes();
						view3.loadProgress = 75;
						needleAngle = loadProgress * 2 + 60;
						view3.activeHero++;
						break;
					case 7: {
						Node node;
						// These effect nodes start hidden; only their controllers or later code
						// make them visible.
						GameState2.applyImage(node = assets.getNode(1043), view3.backdrop);
						view3.nitroAnim = models.createController();
						node.setRenderingEnable(false);
						view3.headNode = node;
						Node node1;
						GameState2.applyImage(node1 = assets.getNode(1038), view3.backdrop);
						node1.setRenderingEnable(false);
						view3.exhaustNode = node1;
						((Transformable) node).setScale(0.1F, 0.1F, 0.1F);
						((Transformable) node1).setScale(0.1F, 0.1F, 0.1F);
						Node node2;
						GameState2.applyImage(node2 = assets.getNode(1045), view3.backdrop);

						view3.headHolder = models.createController();
						CameraController bp = view3.headHolder;
						Object o2 = null;
						bp.target = node2;
						node2.setRenderingEnable(false);
						view3.armNode = node2;
						Node node3;
						GameState2.applyImage(node3 = assets.getNode(1046), view3.backdrop);

						view3.spinOutAnim = models.createController();
						view3.spinOutAnim.target = node3;
						node3.setRenderingEnable(false);
						view3.brakeLightNode = node3;
						((Transformable) node2).setScale(0.1F, 0.1F, 0.1F);
						((Transformable) node3).setScale(0.1F, 0.1F, 0.1F);
						// One template node is duplicated per slot (5, 5 and 2), and each copy
						// gets its own controller.
						Object3D d1 = assets.getNode(1037);
						view3.barNodesA = new Node[5];
						view3.barSpritesA = new CameraController[5];
						for (int index = 0; index < 5; index++) {
							Node node4;
							GameState2.applyImage(node4 = (Node) d1.duplicate(),
									view3.backdrop);
							CameraController z1;
							(z1 = models.createController()).target = node4;
							view3.barSpritesA[index] = z1;
							view3.barNodesA[index] = node4;
						}

						Object3D d2 = assets.getNode(1025);
						view3.barNodesB = new Node[5];
						view3.barSpritesB = new CameraController[5];
						for (int index = 0; index < 5; index++) {
							Node node4;
							GameState2.applyImage(node4 = (Node) d2.duplicate(),
									view3.backdrop);
							CameraController z1;
							(z1 = models.createController()).target = node4;
							view3.barSpritesB[index] = z1;
							view3.barNodesB[index] = node4;
						}

						Object3D d3 = assets.getNode(1026);
						view3.bushNodes = new Node[2];
						view3.bushHolders = new CameraController[2];
						for (int index = 0; index < 2; index++) {
							Node node4;
							GameState2.applyImage(node4 = (Node) d3.duplicate(),
									view3.backdrop);
							CameraController z1;
							(z1 = models.createController()).target = node4;
							view3.bushHolders[index] = z1;
							view3.bushNodes[index] = node4;
						}

						((Transformable) view3.headNode).setScale(0.1F, 0.1F,
								0.1F);
						((Transformable) view3.exhaustNode).setScale(0.1F,
								0.1F, 0.1F);
						// Bar and bush copies are scaled to 0.01, a tenth of the 0.1 used for the
						// effect nodes.
						for (int index = 0; index < view3.barNodesA.length; index++) {
							((Transformable) view3.barNodesA[index]).setScale(
									0.01F, 0.01F, 0.01F);
						}
						for (int index = 0; index < 5; index++) {
							((Transformable) view3.barNodesB[index]).setScale(
									0.01F, 0.01F, 0.01F);
						}
						for (int index = 0; index < 2; index++) {
							((Transformable) view3.bushNodes[index]).setScale(
									0.01F, 0.01F, 0.01F);
						}
						view3.loadProgress = 80;
						needleAngle = loadProgress * 2 + 60;
						view3.activeHero++;
						break;
					}
					case 8: {
						int row = state.getRow();
						int posA = state.getRowX(row);
						// The two sides mirror each other in X (posA and -posA) and share the same
						// Y and height.
						int posB = -state.getRowX(row);
						int height = state.getRowZ(row);
						for (int side = 0; side < 2; side++) {
							int sideX = side == 0 ? posA : posB;
							Node node;
							GameState2.applyImage(node = assets.getNode(1047), view3.backdrop);
							Node node1;
							GameState2.applyImage(node1 = assets.getNode(1048), view3.backdrop);
							view3.leftNodes[side] = node;
							node.setRenderingEnable(false);
							view3.headlightNodes[side] = node1;
							node1.setRenderingEnable(false);
							view3.leftHolders[side] = models.createController();
							CameraController z1 = view3.leftHolders[side];
							Node node2 = node;
							Object o2 = null;
							z1.target = node2;
							view3.headlightAnims[side] = models.createController();
							view3.headlightAnims[side].target = node1;
							GameState2.applyFlags(node, 8);
							GameState2.applyFlags(node1, 8);
							((Transformable) node).setScale(0.1F, 0.1F, 0.1F);
							((Transformable) node1).setScale(0.1F, 0.1F, 0.1F);
							int sideY = -state.getRowY(row);
							Group group;
							(group = new Group()).addChild(node);
							group.addChild(node1);
							// The group carries the side position, while the nodes inside it keep
							// their own 0.1 scale.
							GameState2.setPosition(group, sideX, sideY, height);
							view3.groups2[side] = group;
						}
						view3.loadProgress = 85;
						needleAngle = loadProgress * 2 + 60;
						view3.activeHero++;
						break;
					}
					case 9: {
						Node node = assets.getNode(state.getModelId());
						GameState2.applyImage(node, assets.getTexture(state.getTextureId()));
						GameState2.applyTransform((Transformable) node, 45875);
						((Transformable) node).setScale(0.2F, 0.2F, 0.2F);
						GameState2.applyFlags(node, 1);
						((Group) view3.world).addChild(node);
						view3.rootNode = node;
						view3.loadProgress = 88;
						needleAngle = loadProgress * 2 + 60;
						view3.activeHero++;
						break;
					}
					case 10:
						view3.buildPools();
						new Session();
						view3.jumpSfx = new Session();
						view3.landSfx = new Session();
						view3.buildBatches();
						// Track types outside 0 to 6 leave difficulty at its previous value.
						switch (view3.gameState2.getTrackType(view3.gameState2.getTrackIndex())) {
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
						view3.loadProgress = 90;
						needleAngle = loadProgress * 2 + 60;
						view3.activeHero++;
						break;
					case 11: {
						ActorView view4 = view3;
						view3.gameState2.preloadUnit(view4.chooseNextUnit());
						view4.gameState2.preloadUnit(4);
						view3.loadProgress = 93;
						needleAngle = loadProgress * 2 + 60;
						view3.activeHero++;
						break;
					}

					case 12:
						view3.loadProgress = 99;
						needleAngle = loadProgress * 2 + 60;
						view3.activeHero++;
						break;

					// The last step sets progress to 100 and does not advance, so the outer
					// progress check stops further loading steps. The default branch restarts
					// loading from step 0.
					case 13:
						view3.loadProgress = 100;
						needleAngle = loadProgress * 2 + 60;
						break;

					default:
						view3.activeHero = 0;
						view3.loadProgress = 0;
					}

					new StringBuffer()
							.append("updateLoadingState: (").append(view3.activeHero).append(")");

				}
			}
			// The loading view updates every frame, even when gameState is busy or loading has
			// finished.
			loadingView.update(amount);
			break;
		case 29:
			// trackIntroIds holds two entries per track, and the first one is the intro ID. A
			// value of -1 means the track has no intro, and mode 5 always skips it.
			if (this.gameState2.isIntroEnabled() && this.gameState2.isIntroPending()
					&& Constants.trackIntroIds[this.gameState2.getTrackIndex() << 1] != -1
					&& mode != 5) {
				gameState.setState(33);
				CommandStream.queue(Constants.trackIntroIds[this.gameState2.getTrackIndex() << 1]);
				eventRouter.advance(amount, this);
				break;
			}
			gameState.setState(30);
			break;
		case 30:
			if (fadeOut) {
				updateFadeOut(amount);
			}
			if (blendActive) {
				stepSimulation(amount, false);
			}

			updateSprites(amount);
			updateRenderVisibility();

			eventRouter.advance(amount, this);

			break;
		case 32:
		case 33:
		case 41:
			// In these states, the event stream advances at twice the frame step.
			eventRouter.advance(amount << 1, this);
			advanceWorld(amount);
			break;
		case 34:
		case 35:
		case 36:
			eventRouter.advance(amount, this);
			if (fadeOut) {
				updateFadeOut(amount);
			}

			tickEffects(amount);
			updateSprites(amount);
			updateAll();
			break;
		case 40:
			// Tally phases cycle 1, 2, 3, 1 every 500 units of step until tallyCount reaches
			// tallyTotal, then stop at 0. In phase 3, tallyBlink toggles on every update.
			if (this.gameState2.tallyPhase != 0) {
				this.gameState2.tallyTimer -= amount;
				if (this.gameState2.tallyPhase == 3) {
					this.gameState2.tallyBlink = !this.gameState2.tallyBlink;
				}
				if (this.gameState2.tallyTimer <= 0) {
					GameState2 state = this.gameState2;
					state.tallyTimer = 500;
					switch (this.gameState2.tallyPhase) {
					case 1:
						this.gameState2.tallyPhase = 2;
						this.gameState2.tallyFrame = 0;
						break;
					case 2:
						this.gameState2.tallyPhase = 3;
						this.gameState2.tallyCount++;
						break;
					case 3:
						this.gameState2.tallyShown++;
						this.gameState2.tallyBlink = false;
						if (this.gameState2.tallyTotal - this.gameState2.tallyCount > 0) {
							this.gameState2.tallyPhase = 1;
							break;
						}
						this.gameState2.tallyPhase = 0;
						break;
					default:
						break;
					}
				}
			}
			break;
		case 42:
			gs.endSession();
			gameState.changeState(0, 6);

			break;
		}

		// Unit turning runs in every state, including during loading.
		applyUnitTurn(amount);

		// Outside battle, these countdowns clamp at zero, except cooldownTimer, which can go below
		// zero.
		if (!isBattleState()) {
			if (pauseRequested) {
				Object o2 = null;
				resetInputState();
				pauseRequested = false;
			}
			if (comboCount > 0) {
				int delta = amount;
				ActorView view2 = this;
				comboCount -= delta;
				if (view2.comboCount < 0) {
					view2.comboCount = 0;
				}
			}
			if (bonusMeter > 0) {
				int delta = amount;
				ActorView view2 = this;
				bonusMeter -= delta;
				if (view2.bonusMeter < 0) {
					view2.bonusMeter = 0;
				}
			}
			if (flashBottom > 0) {
				int delta = amount;
				ActorView view2 = this;
				flashBottom -= delta;
				if (view2.flashBottom < 0) {
					view2.flashBottom = 0;
				}
			}
			if (cooldownTimer > 0) {
				cooldownTimer -= amount;
			}
			int delta = amount;
			ActorView view2 = this;
			// gaugeBonus forms a sawtooth: it climbs by the step until it exceeds 300, then drops
			// by 600. For example, 301 becomes -299.
			if (gaugeBonus > 300) {
				view2.gaugeBonus -= 600;
			} else {
				view2.gaugeBonus += delta;
			}
			if (view2.gaugeAlt > 0) {
				view2.gaugeAlt -= delta;
			}
			return;
		}
		// In battle, the request is only recorded; resetInputState runs once, on the first update
		// after leaving battle.
		if (!pauseRequested) {
			pauseRequested = true;
		}
	}

	private void applyShake(int amount) {
		// Clamps gauge to the range -10485760 to 10485760 and restarts the gaugeAlt countdown at
		// 3000.
		gauge = Math.min(amount, 10485760);
		gauge = Math.max(gauge, -10485760);
		gaugeAlt = 3000;
	}

	/** Returns the body's time in whole seconds. */
	private int getElapsedSeconds() {
		return cellData.getTimeMillis() / 1000;
	}

}
