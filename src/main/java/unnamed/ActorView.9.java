package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Race screen. Command 31 rebuilds a race from the current mode, difficulty and level data.
 * resolveOutcome grades it, and renderActors turns each Body's first node on or off every frame.
 */
final class ActorView extends BaseScreen {
    private static final int[] scratchA = new int[4];
    private static final int[] scratchC = new int[4];
    private static final int[] scratchY = new int[4];

    // 复用的变换矩阵
    public static final Transform identityTransform = new Transform();

    private static int tickCount = 0;
    private static int cursor;
    private int tickOffset = 0;

    /**
     * Half the width minus a quarter of it, done with shifts. A width of 240 gives 120 - 60 = 60;
     * an odd width of 241 also gives 60.
     */
    private final int barWidth = (gameModel.getWidth() >> 1) - (gameModel.getWidth() >> 2);

    private boolean active = true;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int aspectRatio;
    private Body targetBody;

    // 游戏世界根节点
    private World world;

    // 主相机对象
    private Camera camera;

    private Transform cameraTransform;
    private Transform viewTransform;

    // 地面节点组
    private Group[] groups;

    private Transform cameraTransform2;
    private Node rootNode;
    private Image2D backdrop;
    private byte transitionA;
    private byte drivingState;
    private byte partIndexB;
    private int phase;
    public static int mode;
    public static int subMode = 0;
    private byte flags;
    private int baseOffset;
    private int lastY;
    private int endDistance;
    private int endLaneY;
    private Course course;
    private boolean pauseRequested;
    private int[] laneOrder;
    private static int[][] counters;
    public static int[] keyBuffer;
    private int currentPos;
    private int[] laneTargets;
    private int[] scratchB;
    private boolean[] flags2;
    private int elapsedTime;
    private int lastMarkB;
    private int lastMarkA;
    private int markStep;
    private int baseAngle;
    private int lastBase;
    public TextPool renderer;
    private Node[] barNodesB;

    // 是否显示游戏HUD覆盖层
    private boolean showOverlay = true;

    // 玩家控制的Body
    private Body cellData;

    private Body[] units;
    private Body[] carsByRank;

    // 当前分数（上限 6553600）
    private int elapsedTime2;

    private boolean scoreLocked;
    private int nitroCooldown;
    private boolean zoomActive;
    private int fadeTarget;
    /**
     * Starts at 4915200 (75.0 in 16.16), the same value command 31 restores. renderActors shrinks
     * charged bodies only while this is below that start value.
     */
    private int fadeLevel = 4915200;
    private int minGap;
    private int holdCount;
    private static int difficulty = 0;
    public static int heroCount;
    public static int bestLap;
    private static int pitSpeed;
    private static int spanB;
    public static int keyUp;
    public static int keyDown;
    public static int levelIndex;
    public static int boostTime;
    public static boolean alarmOn;
    private int focusIndex;
    private TrackBuilder collisionGrid;
    private boolean[] checkpointDone;
    public int anchorX;
    public int anchorY;
    private int baseAngle2;
    private int currentPos2;
    public int ammoCount;
    private int hitCount;
    private int markCounter;
    private short selectedIndex;
    private int cameraX;
    private int cameraY;
    private int cameraPitch;
    private int cameraYaw;
    private int cameraZoom;
    public int displayValue;
    private int distance;
    private int gaugeBonus = 0;
    private int gaugeAlt = 0;
    private LoadingTask loadingTask;
    private int comboCount;
    private int loadStep;
    private int spawnCount;
    private int activeHero;
    private static boolean leftHeld = false;
    private static boolean defeatPending = false;
    private boolean finished;
    private boolean hitFlagA;
    private boolean hitFlagB;
    private Body anchorCar;
    private boolean shakeActive;
    private boolean boostActive;
    private int shakeTimer;
    private int boostTimer;
    private boolean alertA;
    private boolean alertB;
    private boolean alertC;
    private TextPool cameraRig;
    private int alertIndex;
    private int alertTimer;
    private static boolean confirmPending = false;
    private boolean nitroActive;
    private boolean ready;
    private int minDistance = 1200;
    private int height = 1600;
    private int playerCount;
    private int cooldown;
    private int scaleFactor;
    private int flagBits;
    private int baseFlags;
    private int leftTimer;
    private int rangeB;
    private int leftRange;
    private int offsetB;
    private int frontTimer;
    private int frontRange;
    private int frontIndex;
    private int rangeD;
    private int rangeE;
    private int cooldown2;
    private int cooldownMin;
    private int cooldownMax;
    private int spawnCount2;
    private int spawnTotal;
    private int flagDepth;
    private static int lastSignature;
    private static boolean[] laneBlocked;
    private static int needleAngle;
    private int markerA;
    private int markerB;
    private int markerCount;
    private int collisionCooldown;
    public int tickValue;
    private int lapTimer;
    private int effectTimer;
    private static boolean fadeOut;
    private static boolean blendActive;
    private static int gameEndStep;
    private int spinTimer;
    private int spinAngle;
    private int spinSpeed;
    private boolean autoPlay;
    public static int abilityLevel;
    public static int bestTime;
    private static int maxAllowedLevel;

    /**
     * 当前已有有效结果时返回 true
     */
    private boolean canAdvance() {
        // Any grade from 1 to 3 counts as a result; -1 means the race is still undecided.
        if (resolveOutcome() != -1) {
            return true;
        }
        return false;
    }

    /**
     * Returns 3, 2 or 1 as a grade, or -1 for no result. A failed player body gives -1 in every
     * mode, before the mode is looked at.
     */
    private byte resolveOutcome() {
        int currentMode = mode;
        int bodyState = cellData.getRank();
        int result = -1;
        if (cellData.hasFailed()) {
            return -1;
        }

        switch (currentMode) {
            case 0:
                // Only ranks 0, 1 and 2 grade, as 3, 2 and 1. Any lower rank gives -1.
                return bodyState == 0 ? (byte)3 : bodyState == 1 ? (byte)2 : bodyState == 2 ? (byte)1 : -1;
            case 1:
            {
                // Counts the other entries that entry 0 equals or beats, so ties count. {5, 3, 5,
                // 7} gives 2. A count above 3 falls back to -1. keyBuffer needs at least one
                // entry.
                int first = keyBuffer[0];
                int count = 0;
                for (int idx = 1; idx < keyBuffer.length; idx++) {
                    if (first >= keyBuffer[idx]) {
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
                // Mode 2 finishes only once the last flag in flags2 is set.
                if (flags2[flags2.length - 1]) {
                    return 3;
                }
                return -1;
            case 3:
                // Mode 3 finishes when distance reaches the goal distance, even if it overshoots.
                if (distance >= gameModel.getGoalDistance()) {
                    return 3;
                }
                return -1;
            case 4:
            case 5:
                // Modes 4 and 5 need both hit flags. One flag or none gives -1.
                if (hitFlagA && hitFlagB) {
                    return 3;
                }
                if (!hitFlagA && !hitFlagB) {
                    if (!hitFlagA && !hitFlagB) {
                        break;
                    }
                    return (byte)result;
                }
                return -1;
            case 6:
                // Mode 6 grades only under autoPlay. Mode 7 always grades 3.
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
        // Forwards straight to addScore with the same kind.
        addScore(kind);
    }

    /**
     * 加分统一入口，分数上限为 6553600
     *
     * @param kind 分数类型
     */
    public final void addScore(int kind) {
        // Points are 16.16 values: kind 1 is 10.0, kind 2 is 5.0, kind 3 is 20.0 and kind 5 is
        // 50.0. Unknown kinds add nothing.
        int points = 0;

        switch (kind) {
            case 1:
                points = 655360;
                break;
            case 2:
                points = 327680;
                // The combo count rises even when the score is already at the cap.
                comboCount++;
                break;
            case 3:
                points = 1310720;
                break;
            case 4:
                // Kind 4 scores only while the player body is not boosting.
                if (!cellData.isBoosting()) {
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
            // Clamp at 100.0. 6225920 + 655360 = 6881280, so the total is cut back to 6553600.
            if ((total = elapsedTime2 + points) > 6553600) {
                total = 6553600;
            }
            // nitroCooldown is set only when the score really moved. Command 31 starts the score
            // at the cap, so points change it only after it drops below.
            if (total != elapsedTime2) {
                nitroCooldown = 1000;
                elapsedTime2 = total;
            }
        }
    }

    /**
     * 按各 Body 的状态启用或隐藏其渲染节点
     */
    private void renderActors(Graphics3D graphics) {
        // Active and visible bodies get node 0 enabled; all others get it disabled. A body with
        // flag 4194304 skips the per-type handling and goes straight to the plain enable.
        for (Body body : units) {
            if (body.isActive() && body.isVisible()) {
                drawBody: {
                    if (!body.hasFlag(4194304L)) {
                        // The player body is never scaled or tinted here. It only reaches the
                        // final enable below.
                        if (body == cellData) {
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
                                // 按蓄力值放大节点
                                int scaleAnim;
                                if ((scaleAnim = body.getCharge()) > 0) {
                                    // In 16.16 terms, scale = 1 + charge x 1/16 x 5.0. A charge of
                                    // 1.0 (65536) gives 1.3125 (86016).
                                    int flyScale = 65536 + FixedMath.mul(FixedMath.mul(scaleAnim, 4096), 327680);
                                    int fadeFactor;
                                    // Shrinks the scale while fadeLevel is under 75.0. At
                                    // fadeLevel 65.0 the factor is 10.0 x 655 = 6550, so the scale
                                    // is multiplied by 58986, about 0.9.
                                    if ((fadeFactor = 4915200 - fadeLevel) > 0) {
                                        flyScale = FixedMath.mul(65536 - FixedMath.mul(fadeFactor, 655), flyScale);
                                    }
                                    GameModel.scaleNodes(65536, flyScale, entityNodes);
                                } else {
                                    GameModel.scaleNodes(65536, 65536, entityNodes);
                                }

                                // 按蓄力值分级着色
                                int energyState;
                                // Tint 0 below a charge of 1.5, and always for anchorCar. Tint 1
                                // for 1.5 up to under 3.0. Tint 3 from 6.0 on, unless the body is
                                // spent. Everything else gets tint 2.
                                if (scaleAnim >= 98304 && anchorCar != body) {
                                    if (scaleAnim < 196608) {
                                        energyState = 1;
                                    } else if (scaleAnim >= 393216 && !body.isSpent()) {
                                        energyState = 3;
                                    } else {
                                        energyState = 2;
                                    }
                                } else {
                                    energyState = 0;
                                }
                                GameModel.tintNodes(energyState, entityNodes);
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
                // Every active, visible path ends here, so node 0 is enabled again. This time a
                // null first node is checked.
                if ((bodyNodes = body.getNodes()) != null && bodyNodes[0] != null) {
                    bodyNodes[0].setRenderingEnable(true);
                }
            } else {
                // Body未激活：隐藏节点
                Node[] bodyNodes;
                if ((bodyNodes = body.getNodes()) != null && bodyNodes[0] != null) {
                    bodyNodes[0].setRenderingEnable(false);
                }
            }
        }
    }

    /**
     * 处理命令。
     *
     */
    public final void handleCommand(int command) {
        GameModel gameModel = this.gameModel;
        StringTable stringTable = this.stringTable;
        switch (command) {
            case 28:
            {
                selectedIndex = GameModel.getModeMusic(mode);
                needleAngle = 60;
                ActorView self = this;
                activeHero = -1;
                self.progress = 0;
                self.spawnCount = 0;
                self.loadStep = 0;
                // Drops the camera, transforms, rig, world and loading task so the menu starts
                // without them.
                self.camera = null;
                self.cameraTransform = null;
                self.viewTransform = null;
                self.cameraRig = null;
                self.world = null;
                if (self.loadingTask != null) {
                    self.loadingTask = null;
                }
                self.gameModel.setLoading(true);
                gameModel.returnToMenu();
            } return;
            case 29:
            {
                return;
            }
            case 30:
            {
                short level;
                // The jingle is skipped only when demo mode and disabled sound are both on.
                if (!this.gameModel.isDemoMode() || !this.gameModel.isSoundDisabled()) {
                    if ((level = GameModel.getModeJingle(mode)) != -1) {
                        PacketReader.play(level);
                    }
                }

                // transitionA is the event id chosen during the last command 31.
                triggerEvent(transitionA);
                switch (mode) {
                    case 4:
                        queueMessage(stringTable.get(203));
                        break;
                    case 5:
                        queueMessage(stringTable.get(204));
                    default:
                        break;
                }
            } return;
            case 31: // 重新开始关卡：重置状态并重新生成所有 Body
            {
                // Enters state 29 and clears both static flags before the race model resets.
                // Everything below depends on the model's fresh values.
                GameState.enter(29);
                defeatPending = false;
                leftHeld = false;
                this.gameModel.resetRace();
                reset();
                applyShake(0);
                // Copies columns 0 to 4 of the difficulty row. difficulty must index a row with at
                // least five values.
                heroCount = Tables.difficultyRows[difficulty][0];
                bestLap = Tables.difficultyRows[difficulty][1];
                pitSpeed = Tables.difficultyRows[difficulty][2];
                spanB = Tables.difficultyRows[difficulty][3];
                boostTime = Tables.difficultyRows[difficulty][4];
                keyUp = heroCount + pitSpeed;
                // 16.16 reciprocal done in float. A keyUp of 131072 (2.0) gives 32768 (0.5). A
                // keyUp of 0 divides to infinity, and the cast turns that into Integer.MAX_VALUE.
                keyDown = (int)(65536.0F * (65536.0F / keyUp));
                levelIndex = heroCount + pitSpeed + spanB;
                gaugeBonus = 0;
                gaugeAlt = 0;

                alarmOn = false;
                spawnCount2 = 0;
                spawnTotal = 0;
                collisionCooldown = 0;
                tickCount = this.gameModel.getTimeLimit();
                cursor = GameModel.getStartCursor(this.gameModel.getCurrentLevel());

                active = true;
                fadeOut = false;
                blendActive = false;
                gameEndStep = 0;
                if (cellData != null) {
                    cellData.failFlag = false;
                }
                if (mode == 2) {
                    for (int i2 = 0; i2 < scratchB.length; i2++) {
                        // laneTargets must be at least as long as scratchB. Each target is 5000
                        // past its base, and elapsedTime starts at the first one.
                        laneTargets[i2] = scratchB[i2] + 5000;
                    }
                    elapsedTime = laneTargets[0];
                }

                distance = 0;
                markerA = -1;
                markerB = -1;
                markerCount = 0;
                ActorView self = this;
                GameModel gameModel2 = this.gameModel;
                Body[] bodies = self.units;
                // Deactivates the first 30 units, so units must hold at least 30 bodies.
                for (int i2 = 0; i2 < 30; i2++) {
                    if (bodies[i2].isActive()) {
                        bodies[i2].deactivate();
                    }
                }
                int level1 = mode;
                self.playerCount = gameModel2.getPlayerCount();
                self.cooldown = gameModel2.getDifficultyTier();
                self.flagBits = gameModel2.getStartFlags();
                self.baseFlags = self.flagBits;
                // Difficulty tiers 2 and 3 tighten the ranges. Every other tier uses 5000 and
                // 20000.
                switch (self.cooldown) {
                    case 1:
                        self.minDistance = 5000;
                        self.height = 20000;
                        break;
                    case 2:
                        self.minDistance = 1800;
                        self.height = 2000;
                        break;
                    case 3:
                        self.minDistance = 1600;
                        self.height = 1800;
                        break;
                    default:
                        self.minDistance = 5000;
                        self.height = 20000;
                        break;
                }
                self.flagDepth = 0;
                int i2 = 30;
                int i3 = 27;
                int i4 = 29;
                // With one opponent or none, the default transition is 18 instead of 30. Every
                // mode except 6 then sets it to 31.
                if (self.gameModel.getOpponentIds().length <= 1) {
                    i2 = 18;
                }

                switch (level1) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                        i2 = 31;
                        i3 = 37;
                        break;
                    case 3:
                    case 7:
                        i2 = 31;
                        i3 = 37;
                        i4 = 35;
                        break;
                    case 6:
                        i3 = 37;
                        break;
                }

                // These three ids are what commands 30, 34 and 35 fire later.
                self.transitionA = (byte)i2;
                self.drivingState = (byte)i3;
                self.partIndexB = (byte)i4;
                int[] bodyIds = gameModel2.getOpponentIds();
                byte[] bodyLevels = self.gameModel.getOpponentLevels();
                byte[] bodySticks = self.gameModel.getOpponentSkills();
                byte[] bodyAwake = self.gameModel.getOpponentBehaviors();
                int bodiesCount = bodyIds.length;
                int seed = self.baseOffset + 78643;
                // Four lateral slots. The player always takes slot 1.
                int[] offsets1 = {0xE666, 0x4CCD, -0x4CCC, -0xE665};
                int[] offsets2 = {seed, seed, seed, seed};
                int x1 = offsets1[1];
                int y1 = offsets2[1];

                switch (level1) {
                    case 5:
                        // In mode 5 the player starts 52428 (0.8) further along. Mode 7 spawns no
                        // opponents.
                        y1 += 52428;
                        break;
                    case 7:
                        bodiesCount = 0;
                        break;
                }
                self.cellData = self.acquire(0, -1, y1, x1);
                self.cellData.setLevel(100);
                self.cellData.setLane((short)0);
                self.cellData.setBehavior((short)0);
                self.setFocus(self.cellData);
                self.trackBody(self.cellData);
                gameModel2.prepareOpponents();

                if ((self.flags & 2) != 0) {
                    self.cellData.setMirrored();
                }
                if (bodiesCount > 0) {
                    int[] laneAssignments = new int[bodiesCount];
                    int[] bodyAssignments = new int[bodiesCount];
                    int[] levelAssignments = new int[bodiesCount];
                    int[] sticksAssignments = new int[bodiesCount];
                    byte[] awakeAssignments = new byte[bodiesCount];
                    if (bodiesCount > 1) {
                        for (int i8 = 0; i8 < bodiesCount; i8++) {
                            laneAssignments[i8] = -1;
                        }
                        int i8 = gameModel2.getGridStart();
                        int i9 = gameModel2.getGridEnd();
                        // Spacing between start positions. A grid from 0 to 4.0 with 3 opponents
                        // gives a step of 2.0: 0, 2.0 and 4.0.
                        int step = FixedMath.div(i9 - i8, bodiesCount - 1 << 16);
                        // 随机打乱起跑位置，冲突时顺延到下一个空位
                        for (int i11 = 0; i11 < bodiesCount; i11++) {
                            int split = gameModel2.randomBetween(0, bodiesCount - 1);
                            // Linear probe with wrap-around. It always finds a free slot because
                            // there are exactly as many slots as opponents.
                            while (laneAssignments[split] != -1) {
                                split++;
                                if (split == bodiesCount) {
                                    split = 0;
                                }
                            }

                            // Positions go out in input order. Only the slot each opponent lands
                            // in is random.
                            laneAssignments[split] = i8;
                            bodyAssignments[split] = bodyIds[i11];
                            levelAssignments[split] = bodyLevels[i11];
                            sticksAssignments[split] = bodySticks[i11];
                            awakeAssignments[split] = bodyAwake[i11];
                            i8 += step;
                        }
                    } else {
                        // A single opponent always starts at the grid end.
                        laneAssignments[0] = gameModel2.getGridEnd();
                        bodyAssignments[0] = bodyIds[0];
                        levelAssignments[0] = bodyLevels[0];
                        sticksAssignments[0] = bodySticks[0];
                        awakeAssignments[0] = bodyAwake[0];
                    }
                    Body finalPhysics = null;
                    int i9 = 0;
                    int i10 = 0;
                    while (i9 < bodiesCount) {
                        // Skips slot 1, which the player holds, so opponents use slots 0, 2 and 3.
                        if (i10 == 1) {
                            i10 += 1;
                        }
                        // Modes 4, 1, 2 and 5 add 35.0, 40.0, 0 and 15.0 ahead. Other modes use
                        // slot 1's row plus 40.0 for every opponent.
                        if (level1 == 4) {
                            finalPhysics = self.acquire(3, bodyAssignments[i9], offsets2[i10] + 0x230000, offsets1[i10]);
                        } else if (level1 == 1) {
                            finalPhysics = self.acquire(3, bodyAssignments[i9], offsets2[i10] + 0x280000, offsets1[i10]);
                        } else if (level1 == 2) {
                            finalPhysics = self.acquire(3, bodyAssignments[i9], offsets2[i10], offsets1[i10]);
                        } else if (level1 == 5) {
                            finalPhysics = self.acquire(3, bodyAssignments[i9], offsets2[i10] + 0xf0000, offsets1[i10]);
                        } else {
                            finalPhysics = self.acquire(3, bodyAssignments[i9], offsets2[1] + 0x280000, offsets1[i10]);
                        }
                        if (finalPhysics != null) {
                            int bodyKind;
                            finalPhysics.setLevel(levelAssignments[i9]);
                            finalPhysics.setSkill(sticksAssignments[i9]);
                            finalPhysics.setBehavior((short)awakeAssignments[i9]);
                            finalPhysics.setStartPosition(laneAssignments[i9]);
                            bodyKind = finalPhysics.getCategory();
                            if (bodyKind == 0) {
                                finalPhysics.setAnimation(1);
                            } else {
                                finalPhysics.setAnimation(2);
                            }
                            if (finalPhysics.isType(6)) {
                                finalPhysics.setSpeed(self.cellData.getSpeed());
                                finalPhysics.setMaxSpeed(self.cellData.getSpeed());
                            }
                        }
                        if ((self.flags & 2) != 0) {
                            finalPhysics.setMirrored();
                        }
                        i9++;
                        i10++;
                    }
                    // Created only on the first restart that has opponents. Later restarts keep
                    // that array.
                    if (self.carsByRank == null) {
                        self.carsByRank = new Body[bodiesCount + 1];
                    }
                }

                if (level1 == 3) {
                    // Subtracting a negative places this unit 44.0 ahead of the player row. Flag
                    // 32 raises its armor to 120.
                    Body finalPhysics = self.acquire(4, -1, y1 - -2883584, bestLap);
                    self.spawnCount2++;
                    finalPhysics.setRole((short)1);
                    finalPhysics.setSpeed(409600);
                    finalPhysics.setMaxSpeed(409600);
                    finalPhysics.setBehavior((short)2);
                    if (finalPhysics.hasFlag(32L)) {
                        finalPhysics.setArmor(120);
                    } else {
                        finalPhysics.setArmor(100);
                    }
                } else if (level1 == 7 || level1 == 6) {
                    int i8 = bestLap;
                    for (int i11 = 0; i11 < 3; i11++) {
                        // Three units placed 30.0, 35.0 and 40.0 ahead, each 5 << 16 apart.
                        Body finalPhysics = self.acquire(4, -1, y1 - -1966080 + (i11 * 5 << 16), i8);
                        self.spawnCount2++;
                        self.spawnTotal++;
                        finalPhysics.setRole((short)2);
                        finalPhysics.setSpeed(573440);
                        finalPhysics.setMaxSpeed(573440);
                        finalPhysics.setBehavior((short)11);
                    }
                }
                int[] propIds = gameModel2.getChopperVariants();
                byte[] propTypes = self.gameModel.getChopperLevels();
                byte[] propStateA = self.gameModel.getChopperSkills();
                int[] propStateB = self.gameModel.getChopperPositions();
                int propCount = propIds.length;
                for (int i8 = 0; i8 < propCount; i8++) {
                    int lane = bestLap;
                    System.out.println("choppersSpline[i] " + propStateB[i8]);
                    Body body;
                    (body = self.acquire(5, -1, propStateB[i8], lane)).setRole((short)11);
                    body.setLevel(propTypes[i8]);
                    body.setSkill((int)propStateA[i8]);
                    body.setVariant(propIds[i8]);
                }
                int[] barIds = gameModel2.getBarIds();
                byte[] barTypes = self.gameModel.getBarLevels();
                byte[] barStates = self.gameModel.getBarVariants();
                int barCount = barIds.length;
                for (int i8 = 0; i8 < barCount; i8++) {
                    int lane = bestLap;
                    Body body;
                    (body = self.acquire(32, barIds[i8], y1 - -3932160, lane)).setLevel(barTypes[i8]);
                    body.setBehavior((short)5);
                    body.setVariant((int)barStates[i8]);
                }
                TrackBuilder grid = self.collisionGrid;
                self.lastY = grid.heightAt(grid.segmentAt(self.baseOffset));
                self.endLaneY = grid.heightAt(grid.segmentAt(self.endDistance));
                if (self.playerCount > 0) {
                    // scaleFactor is 1/playerCount in 16.16. With no players the timers keep their
                    // old values and both flag sets are forced to 3.
                    self.scaleFactor = FixedMath.div(65536, self.playerCount);
                    self.leftTimer = self.scaledValue(self.minDistance, self.height);
                    self.leftRange = self.scaledValueB(786432, 5324800);
                    self.rangeB = self.scaledValue(self.minDistance, self.height);
                    self.offsetB = self.scaledValueB(786432, 5324800);
                    self.frontTimer = self.scaledValue(self.minDistance, self.height);
                    self.frontRange = self.scaledValueB(786432, 5324800);
                    self.rangeD = self.scaledValue(4000, 15000);
                    self.rangeE = self.scaledValue(4000, 15000);
                } else {
                    self.baseFlags = 3;
                    self.flagBits = 3;
                }
                // The cooldown window is one fifth of the course, plus or minus a quarter of that
                // fifth. A span of 1000 gives 150 to 250.
                int span = self.endDistance - self.baseOffset;
                int fifth = span / 5;
                int quarter = fifth >> 2;
                self.cooldownMin = fifth - quarter;
                self.cooldownMax = fifth + quarter;
                self.cooldown2 = self.rawValue(self.cooldownMin, self.cooldownMax);
                for (int i12 = 0; i12 < groups.length; i12++) {
                    groups[i12].setRenderingEnable(false);
                }
                initOffsets();

                ActorView self2 = self;
                self2.targetBody = null;
                self2.shakeActive = false;
                self2.boostActive = false;
                self2.shakeTimer = 0;
                self2.boostTimer = 0;
                self2.cameraX = 0;
                self2.cameraPitch = -47185;
                self2.cameraY = 0;
                self2.cameraYaw = 0;
                self2.cameraZoom = 26214;
                self2.alertA = false;
                self2.alertB = false;
                self2.alertC = false;
                self2.alertIndex = -1;
                self2.alertTimer = 0;
                self2.zoomActive = false;
                self2.fadeTarget = 4915200;
                ActorView self3 = self;
                self3.fadeLevel = 4915200;
                // fadeLevel also feeds the camera setup, so the camera and the body shrink in
                // renderActors follow the same value.
                GameModel.setupCamera(self3.camera, self3.fadeLevel, aspectRatio, 6553, 4915200);
                if (mode == 2) {
                    GameModel.fillFlags(flags2, false);
                }

                if (mode == 1) {
                    assignIndices();
                    if (counters != null) {
                        GameModel.fillGrid(counters, 0);
                        GameModel.fillValues(keyBuffer, 0);
                        GameModel.fillFlags(laneBlocked, false);
                        lastSignature = 0;
                    }
                }

                currentPos = 0;
                // The overlay is hidden in modes 3, 6 and 7 and shown in all others.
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

                // The score restarts at its cap of 100.0.
                elapsedTime2 = 6553600;
                scoreLocked = false;
                nitroCooldown = 0;
                nitroActive = false;
                holdCount = 0;

                ActorView self4 = this;
                // Mode 5 keeps its hit flags and minGap across restarts.
                if (mode != 5) {
                    self4.minGap = -1;
                    self4.hitFlagA = false;
                    self4.hitFlagB = false;
                }
                focusIndex = 1;
                GameModel.fillFlags(checkpointDone, false);
                hitCount = 0;
                anchorX = 0;
                anchorY = 0;
                baseAngle2 = 0;
                currentPos2 = 0;
                lastBase = 0;
                markCounter = 0;
                lastMarkA = 0;
                lastMarkB = 0;
                comboCount = 0;
                resetCounters();
                resetMarks();
                setCheckpoint(0);
                initLanes();
                initHud();
                if (carsByRank != null) {
                    sortRanking();
                }
                // Read after setCheckpoint, initLanes and initHud, so any change they make to
                // baseAngle is included.
                lastMarkA = baseAngle;
                lastMarkB = baseAngle;
                markStep = 0;
                lastBase = baseAngle;
                ready = false;
                frontIndex = -1;
                lapTimer = 0;
                spinSpeed = 0;
                spinTimer = 0;
                spinAngle = 0;
                resetEffects();
                effectTimer = 0;
                addRedrawFlag(-1);
                setCameraMode(0);
                resetScene();
                cellData.resetState();
                pauseRequested = false;
                setPhase(0);
                startRace();
                // A race already at full progress submits its result here, unless it is finished.
                if (progress == 100) {
                    if (!finished) {
                        this.gameModel.submitResult(buildResult());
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
                // Level types 5 and 2 always play 13. Otherwise the grade picks the sound, and no
                // result plays nothing.
                if (this.gameModel.getLevelType(this.gameModel.getCurrentLevel()) == 5 || this.gameModel.getLevelType(this.gameModel.getCurrentLevel()) == 2) {
                    PacketReader.play(13);
                } else {
                    switch (resolveOutcome()) {
                        case 1:
                            PacketReader.play(15);
                            break;
                        case 2:
                            PacketReader.play(14);
                            break;
                        case 3:
                            // Draws from 1 to 9. The four even values play 13, the five odd ones
                            // play 12.
                            if (gameModel.randomBetween(1, 9) % 2 == 0) {
                                PacketReader.play(13);
                            } else {
                                PacketReader.play(12);
                            }
                    }
                }

                resetScene();
                triggerEvent(drivingState);
                return;
            case 35:
                // Plays one of three sounds at random before resetting the scene.
                switch (gameModel.randomBetween(1, 3)) {
                    case 1:
                        PacketReader.play(16);
                        break;
                    case 2:
                        PacketReader.play(17);
                        break;
                    case 3:
                        PacketReader.play(18);
                }

                resetScene();
                triggerEvent(partIndexB);
                return;
            case 36:
                resetScene();
                showTextId(250, true, false);
                // Overrides the id chosen at restart. It stays 35 until the next command 31.
                partIndexB = 35;
                triggerEvent(partIndexB);
                return;
            case 37:
            case 38:
            case 40:
                // The first call opens Settings. Later calls while it is open advance the turn.
                if (Settings.isOpen) {
                    updateTurn();
                } else {
                    new Settings();
                }
                return;
            case 39:
                // abilityLevel counts the rewards granted by this call, from 0 to 2. Demo mode
                // grants none but still advances the turn.
                abilityLevel = 0;
                if (!this.gameModel.isDemoMode()) {
                    bestTime = -1;
                    // The tier 2 reward needs phase 2, a stored level under 2, and more than one
                    // reward entry.
                    if (getTurnPhase() >= 2 && maxAllowedLevel < 2 && this.gameModel.rewardIds[phase].length > 1) {
                        bestTime = 0;
                        abilityLevel++;
                        this.gameModel.unlockReward(this.gameModel.rewardIds[phase][0], this.gameModel.rewardValues[phase][0]);
                    }

                    // For tier 3, a phase with one entry grants entry 0 instead of entry 1.
                    if (getTurnPhase() >= 3 && maxAllowedLevel < 3) {
                        if (this.gameModel.rewardIds[phase].length > 1) {
                            if (maxAllowedLevel >= 2) {
                                bestTime = 1;
                            }
                            abilityLevel++;
                            this.gameModel.unlockReward(this.gameModel.rewardIds[phase][1], this.gameModel.rewardValues[phase][1]);
                        } else if (this.gameModel.rewardIds[phase].length == 1) {
                            bestTime = 0;
                            abilityLevel++;
                            this.gameModel.unlockReward(this.gameModel.rewardIds[phase][0], this.gameModel.rewardValues[phase][0]);
                        }
                    }

                    GameModel.showRewards(abilityLevel);
                }

                updateTurn();
                return;
            case 41:
                PacketReader.play(Tables.levelSounds[this.gameModel.getCurrentLevel()]);
                return;
            case 43:
                // Commands 43 and 45 switch state only from the listed current states. Otherwise
                // they do nothing.
                if (GameState.current == 32 || GameState.current == 33 || GameState.current == 30) {
                    GameState.change(GameState.targetFor(command), 0);
                }
                return;
            case 44:
                GameModel.runPendingAction();
                return;
            case 45:
                if (GameState.current == 43) {
                    GameState.change(GameState.targetFor(command), 0);
                }
                return;
            default:
                return;
        }
    }

    /**
     * 处理键盘。
     *
     */
    public final void updateKeyState(int command) {
        // Key codes 13, 44, 57 and 58 turn input off. Any other key turns it back on.
        switch (GameState.keyCodeFor(command)) {
            case 13:
            case 44:
            case 57:
            case 58:
                GameState.inputEnabled = false;
                return;
            default:
                GameState.inputEnabled = true;
                return;
        }
    }
}
