package unnamed;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

final class ActorView extends BaseScreen {
    private static final int[] scratchB = new int[4];
    private static final int[] scratchB2 = new int[4];
    private static final int[] scratchPair = new int[2];

    // Shared scratch transform, reset before each use.
    public static final Transform identityTransform = new Transform();

    private static int sharedTick = 0;
    private int tickCount = 0;
    /**
     * Each half is floored separately, e.g. a view size of 240 gives 120 - 60 = 60, and 7 gives 3
     * - 1 = 2.
     */
    private final int viewOffset = (model.getViewSize() >> 1) - (model.getViewSize() >> 2);
    private boolean firstFrame = true;
    private static int cachedValue;
    private static int cachedLimit;
    private World world;
    private Transform viewTransform;
    private Group[] layerGroups;
    private Image2D backdrop;

    private byte drivingState;
    private byte partIndexB;
    private int phase;
    public static int sharedMode;
    private int stateTimer = 0;
    public static int sharedCounter = 0;

    private byte groupCount;
    private byte flags;
    private int stageValue;
    private int stageLimit;
    public static int[] sharedValues;
    private int markCounter;
    private int heading;
    private int lastBase;
    private Node leftMarker;
    private Node rightMarker;
    private Group effectGroup;
    private Group overlayGroup;
    private TextPool primaryTrail;
    public TextPool secondaryTrail;
    private Group[] groups2 = new Group[2];
    private Node attachFront;
    private Node attachRear;
    private Node attachLeft;
    private Node attachRight;
    private Node[] extraNodes;
    private Body cellData;
    private Body[] units;
    public static int sharedIndex;
    private byte[] checkpointKind;
    public int anchorX;
    public int anchorY;
    private int baseAngle2;
    private int currentPos2;
    private int shotCount;
    public static boolean paused2;

    private Node[][] nodeTable;
    private Node cornerA;
    private Node groundNode;
    private Node shieldNode;
    private Node backdrop2;
    private Node capeNode;
    private Node borderNode;
    private boolean running;

    // Node set built once for the player's vehicle and reused afterwards.
    private Node[] mainNodes;

    private Node[][] pooledA;
    private boolean[] pooledAInUse;
    private int[] pooledAType;
    private Node[][] pooledC;
    private boolean[] pooledCInUse;
    private Node[][] pooledB;
    private boolean[] pooledBInUse;
    private int scaleFactor;
    private int polyCount;

    public int ammoCount;
    private static boolean fastMode;
    public boolean anchorActive;

    public static int abilityLevel;

    private void updateRotation(int delta) {
        if (fastMode) {
            // Fast mode makes every time-based step below four times larger.
            delta <<= 2;
        }
        int scaledDelta = delta << 6;
        Body player = this.cellData;
        heading = FixedMath.normalizeAngle(FixedMath.atan2(player.getDirX(), player.getDirZ()));
        int remaining = baseAngle2 - currentPos2;
        int rate;
        // The approach rate is slower once currentPos2 has left zero: 80 after that, 200 from
        // rest. The sign is flipped below so it always moves toward baseAngle2.
        if (currentPos2 != 0) {
            rate = 80;
        } else {
            rate = 200;
        }
        if (remaining < 0) {
            rate = -rate;
        }
        int step = FixedMath.mul(rate, delta << 16);
        // Clamps the step so currentPos2 lands exactly on baseAngle2 instead of overshooting. With
        // remaining = -50 and a computed step of -120, the step becomes -50.
        if (rate > 0 && step > remaining || rate < 0 && step < remaining) {
            step = remaining;
        }
        currentPos2 += step;
        int yaw = currentPos2 + player.getYawOffset();
        lastBase = FixedMath.normalizeAngle(heading + yaw);
        Node[] nodes = player.getNodes();
        // The shared transform still holds whatever its last user left in it, so it must be
        // cleared before the chassis transform is built.
        identityTransform.setIdentity();
        GameModel.setOrientation(nodes[1], FixedMath.toAngle(lastBase), 0, 65536);
        this.shotCount += FixedMath.mul(delta, player.getSpeed()) << 9;
        // shotCount advances with speed times frame delta. Multiplying sines at the base, triple
        // and one-fifth frequencies gives a bob that does not repeat quickly.
        int bobAngle = this.shotCount;
        int bob = FixedMath.mul(FixedMath.mul(FixedMath.sin(bobAngle), FixedMath.sin(bobAngle * 3)),
                FixedMath.sin(bobAngle / 5)) >> 8;
        int lift;
        // Under flag 2048 the bob is doubled (131072 against 65536). Otherwise it shrinks as
        // damage grows.
        if (player.hasFlag(2048L)) {
            lift = FixedMath.mul(bob, 131072);
        } else {
            lift = FixedMath.mul(bob, 65536 - this.cellData.getDamage());
        }
        GameModel.setTranslation(nodes[0], player.getX(), 0, player.getZ());
        GameModel.translate(identityTransform, 0, player.getHeightOffset() + lift, 0);
        GameModel.rotate(identityTransform, FixedMath.toAngle(player.getPitch()), 65536, 0, 0);
        // The chassis transform is only pushed to nodes[4] when roll is unlocked. Otherwise the
        // node keeps its previous transform.
        if (!player.isRollLocked()) {
            int roll = player.getRoll() + player.getRollBias();
            GameModel.rotate(identityTransform, FixedMath.toAngle(roll), 0, 0, 65536);
            ((Group) nodes[4]).setTransform(identityTransform);
        }
        int steer = this.markCounter;
        int newSteer;
        if (anchorActive) {
            // Shift binds looser than minus, so this is (anchorX - anchorY) >> 2, not anchorX -
            // (anchorY >> 2).
            int diff = anchorX - anchorY >> 2;
            // In anchor mode steering ignores the flags and is clamped to ±3276800 (50 × 65536).
            newSteer = Math.max(-3276800, Math.min(3276800, -(FixedMath.toAngle(currentPos2) >> 1) + FixedMath.mul(diff, 1310720)));
        } else {
            // The steering limit is 1966080 (30 × 65536) for variant 0 and 983040 (15 × 65536) for
            // the others.
            int limit = this.cellData.getVariant() == 0 ? 1966080 : 983040;
            // Flag 1 pushes steering up toward +limit and flag 2 pushes it down toward -limit.
            // With neither flag set, steering eases back to zero and is clamped so it never
            // crosses zero.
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
        this.markCounter = newSteer;
        int tilt = -FixedMath.mul(0, Math.min(FixedMath.div(player.getDamage(), 13107), 65536));
        int yawAngle = -FixedMath.toAngle(yaw);
        // The chassis steps above filled the scratch transform, so it is cleared again before the
        // yaw counter-rotation is built.
        Transform transform = identityTransform;
        transform.setIdentity();
        GameModel.rotate(transform, yawAngle, 0, 65536, 0);
        GameModel.rotate(transform, tilt, 65536, 0, 0);
        // M3G setTransform copies the matrix, so both groups get the same rotation and the scratch
        // can be reused afterwards.
        groups2[0].setTransform(transform);
        groups2[1].setTransform(transform);
    }

    public final void pause() {
        running = false;
    }

    /**
     * Takes the first inactive unit and gives it a node set built for its kind. Returns null when
     * every unit is active or prepare rejects the type. A variant of -1 keeps the kind that
     * prepare chose.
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
        if (freeIndex != -1 && units[freeIndex].prepare(type)) {
            body = units[freeIndex];
            if (variant != -1) {
                body.setKind(variant);
            }
            if (body.isPlayer()) {
                AssetStore assets = model.getAssets();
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
                // The player's node set is built once and then only reset, so later acquisitions
                // reuse the same scene nodes.
                if (mainNodes != null) {
                    nodes = mainNodes;
                    GameModel.resetNodes(0, nodes);
                } else {
                    int modelType = body.getModelType();
                    Node bodyModel = nodeTable[modelType][0];
                    Node wheelModel = nodeTable[modelType][1];
                    short modelId = model.getModelId(modelType);
                    Node shell = model.getAssets().getModel(modelId);
                    GameModel.applyTexture(shell, assets.getTexture(80));
                    nodes = model.buildVehicle(modelType, bodyModel, wheelModel, shell, null, groundNode, null, capeNode,
                            borderNode, backdrop2, null, null, true);
                    mainNodes = nodes;
                }
                if (nodes[28] != null) {
                    // An effect already attached to the body is reused; a new one is created only
                    // when none exists. The target node starts hidden.
                    TextPool effect = body.getEffect();
                    if (effect == null) {
                        effect = factory.create();
                        body.setEffect(effect);
                    }
                    effect.target = nodes[28];
                    nodes[28].setRenderingEnable(false);
                    effect.reset();
                    effect.start();
                }
                leftMarker = nodes[19];
                rightMarker = nodes[20];
                Group hiddenEffect = null;
                if (nodes[13] != null) {
                    hiddenEffect = (Group) nodes[13];
                    hiddenEffect.setRenderingEnable(false);
                }
                // effectGroup and overlayGroup stay null when the vehicle has no such node.
                effectGroup = hiddenEffect;
                Group hiddenOverlay = null;
                if (nodes[16] != null) {
                    hiddenOverlay = (Group) nodes[16];
                    hiddenOverlay.setRenderingEnable(false);
                }
                overlayGroup = hiddenOverlay;
                primaryTrail = factory.create();
                primaryTrail.configure(7, true, true);
                secondaryTrail = factory.create();
                secondaryTrail.configure(7, true, false);
                Group chassis = (Group) nodes[4];
                chassis.addChild(GameModel.copyNode(attachFront));
                chassis.addChild(GameModel.copyNode(attachRear));
                chassis.addChild(GameModel.copyNode(attachRight));
                chassis.addChild(GameModel.copyNode(attachLeft));
                Group mount = (Group) nodes[7];
                mount.addChild(GameModel.copyNode(groups2[0]));
                mount.addChild(GameModel.copyNode(groups2[1]));
                body.setNodes(nodes);
            } else if (body.type == 5) {
                body.applyBaseStats(model.getBaseStats());
                body.applyGripTable(model.getGripTable());
                body.applyAccelTable(model.getAccelTable());
                body.applyBrakeTable(model.getBrakeTable());
                body.applySteerTable(model.getSteerTable());
                body.applySpeedTable(model.getSpeedTable());
                Node[] nodes = new Node[9];
                Node hull = model.getAssets().getModel(773);
                Image2D skin = model.getAssets().getTexture(78);
                GameModel.applyTexture(hull, skin);
                Node upperPart = model.getAssets().getModel(1027);
                GameModel.applyTexture(upperPart, skin);
                Node sidePart = model.getAssets().getModel(1028);
                GameModel.applyTexture(sidePart, skin);
                Image2D trim = model.getAssets().getTexture(77);
                Node bonusPart = model.getAssets().getModel(1031);
                GameModel.applyTexture(bonusPart, trim);
                Node effectPart = model.getAssets().getModel(1050);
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
                // The bonus part is attached only for tier 1. Its slot in the node array is filled
                // either way.
                if (body.getTier() == 1) {
                    frame.addChild(bonusPart);
                }
                frame.addChild(effectMount);
                TextPoolFactory factory = model.getEffectFactory();
                // nodes[7] is always set in this branch, so the effect is always started.
                if (nodes[7] != null) {
                    TextPool effect = body.getEffect();
                    if (effect == null) {
                        effect = factory.create();
                        body.setEffect(effect);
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
                // Ordinary traffic uses the blocker pool when flag 4 is set and the traffic pool
                // otherwise. Rivals and type 32 take a pooled set of their own model type. Each
                // borrow returns null once its pool is exhausted.
                if (!body.isRival() && body.type != 32) {
                    if (body.hasFlag(4L)) {
                        nodes = borrowB();
                    } else {
                        nodes = borrowC();
                        // Light mode 0 shows only nodes 19/20, mode 1 shows only 21/22, and any
                        // other mode shows both pairs.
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
                if (nodes[13] != null) {
                    nodes[13].setRenderingEnable(false);
                }
                if (nodes[16] != null) {
                    nodes[16].setRenderingEnable(false);
                }
                if (nodes[28] != null) {
                    TextPool effect = body.getEffect();
                    if (effect == null) {
                        effect = factory.create();
                        body.setEffect(effect);
                    }
                    effect.target = nodes[28];
                    nodes[28].setRenderingEnable(false);
                    effect.reset();
                    effect.start();
                }
                body.setNodes(nodes);
            } else if (body.hasFlag(4194304L)) {
                // A bare root/pivot pair with no model, giving the body a place in the scene
                // graph.
                Node[] nodes = new Node[2];
                Group root = new Group();
                Group pivot = new Group();
                root.addChild(pivot);
                nodes[0] = root;
                nodes[1] = pivot;
                body.setNodes(nodes);
            } else if (body.hasFlag(68719476736L)) {
                Node[] nodes = new Node[4];
                Node secondModel = model.getAssets().getModel(1034);
                Image2D texture = model.getAssets().getTexture(77);
                GameModel.applyTexture(secondModel, texture);
                nodes[3] = secondModel;
                Node firstModel = model.getAssets().getModel(1033);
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
                // Of this body's two models, only nodes[2] is shown at first.
                showFirstVariant(nodes);
            } else {
                Node[] nodes = new Node[2];
                int modelId = model.resolveModelId(body.getModelIndex());
                Node prop = model.getAssets().getModel(modelId);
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
            // A root node is attached to the world on layer 8 only when the body has one.
            if (attached != null && attached[0] != null) {
                GameModel.setLayer(attached[0], 8);
                world.addChild(attached[0]);
            }
            body.setPosition(lane, offset);
            // Type 6 starts in state 1. Every other type keeps the state prepare gave it.
            switch (type) {
                case 6:
                    body.setState((short) 1);
                    break;
                default:
                    break;
            }
            // Rivals spawn only when placed in a real lane; a negative lane leaves them unspawned.
            if (body.isRival() && lane >= 0) {
                body.spawn();
            }
        }
        return body;
    }

    /**
     * Detaches the body's root from the world. For flag-1 bodies other than the player, the node
     * set is handed back to its pool. It is matched by reference, so a copied array would never be
     * freed. The player's set is kept for reuse by acquire.
     */
    public final void release(Body body) {
        Node[] nodes = body.getNodes();
        if (nodes != null && nodes[0] != null) {
            world.removeChild(nodes[0]);
            if (body.hasFlag(1L) && body != cellData) {
                // Return the node set to whichever pool it was borrowed from.
                int index = -1;
                for (int i = 0; i < pooledC.length; i++) {
                    if (nodes == pooledC[i]) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    pooledCInUse[index] = false;
                    return;
                }
                for (int i = 0; i < pooledA.length; i++) {
                    if (nodes == pooledA[i]) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    pooledAInUse[index] = false;
                    return;
                }
                for (int i = 0; i < pooledB.length; i++) {
                    if (nodes == pooledB[i]) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    pooledBInUse[index] = false;
                }
            }
        }
    }

    /**
     * pooledA holds rival types first, then opponents, then racers. For example, 2 rivals, 3
     * opponents and racer counts {type 1: 2, type 7: 4} give 2 + 3 + 2 = 7 slots. pooledAType
     * records each slot's model type for borrowTyped.
     */
    private void buildPools() {
        int racerTotal = 0;
        byte[] racerTypes = model.getRacerTypes();
        byte[] racerCounts = model.getRacerCounts();
        for (int i = 0; i < racerTypes.length; i++) {
            // Types 7 and 8 are the blocker vehicles built in pooledB below, so they get no
            // pooledA slots.
            if (racerTypes[i] != 7 && racerTypes[i] != 8) {
                racerTotal += racerCounts[i];
            }
        }
        int[] opponentTypes = model.getOpponentTypes();
        int subtotal = racerTotal + opponentTypes.length;
        int[] rivalTypes = model.getRivalTypes();
        int total = subtotal + rivalTypes.length;
        Node[][] pool = new Node[total][];
        pooledA = pool;
        pooledAInUse = new boolean[total];
        pooledAType = new int[total];
        for (int i = 0; i < rivalTypes.length; i++) {
            int modelType = rivalTypes[i];
            pooledAType[i] = modelType;
            Node bodyModel = nodeTable[modelType][0];
            Node wheelModel = nodeTable[modelType][1];
            Node extraModel = nodeTable[modelType][2];
            short modelId = model.getModelId(modelType);
            Node shell = model.getAssets().getModel(modelId);
            GameModel.applyTexture(shell, backdrop);
            pool[i] = model.buildVehicle(modelType, bodyModel, wheelModel, shell, extraModel, groundNode, null, capeNode,
                    borderNode, backdrop2, null, null, true);
            pooledAInUse[i] = false;
        }
        int slot = rivalTypes.length;
        for (int i = 0; i < opponentTypes.length; i++) {
            int modelType = opponentTypes[i];
            pooledAType[slot] = modelType;
            Node bodyModel = nodeTable[modelType][0];
            Node wheelModel = nodeTable[modelType][1];
            Node extraModel = nodeTable[modelType][2];
            short modelId = model.getModelId(modelType);
            Node shell = model.getAssets().getModel(modelId);
            GameModel.applyTexture(shell, backdrop);
            pool[slot] = model.buildVehicle(modelType, bodyModel, wheelModel, shell, extraModel, groundNode, null, capeNode,
                    borderNode, backdrop2, null, null, true);
            pooledAInUse[slot] = false;
            slot++;
        }
        for (int i = 0; i < racerTypes.length; i++) {
            if (racerTypes[i] != 7 && racerTypes[i] != 8) {
                for (int j = 0; j < racerCounts[i]; j++) {
                    byte modelType = racerTypes[i];
                    pooledAType[slot] = modelType;
                    Node bodyModel = nodeTable[modelType][0];
                    Node wheelModel = nodeTable[modelType][1];
                    Node extraModel = nodeTable[modelType][2];
                    short modelId = model.getModelId(modelType);
                    Node shell = model.getAssets().getModel(modelId);
                    GameModel.applyTexture(shell, backdrop);
                    pool[slot] = model.buildVehicle(modelType, bodyModel, wheelModel, shell, extraModel, groundNode, null,
                            capeNode, borderNode, backdrop2, null, null, true);
                    pooledAInUse[slot] = false;
                    slot++;
                }
            }
        }
        int blockerCount = this.polyCount;
        // A nonzero blocker count is raised to at least 2, so 1 becomes 2. Zero stays zero and
        // leaves the pool empty.
        if (blockerCount > 0) {
            blockerCount = Math.max(2, blockerCount);
        }
        Node[][] blockerPool = new Node[blockerCount][];
        pooledB = blockerPool;
        pooledBInUse = new boolean[blockerPool.length];
        int blockerType = 7;
        // The mode flag switches the blocker to type 8. Only type 7 gets the cornerA part.
        if (model.getModeFlag() > 0) {
            blockerType = 8;
        }
        Node blockerBody = nodeTable[blockerType][0];
        Node blockerWheels = nodeTable[blockerType][1];
        Node blockerExtra = nodeTable[blockerType][2];
        for (int i = 0; i < blockerPool.length; i++) {
            blockerPool[i] = model.buildVehicle(blockerType, blockerBody, blockerWheels, null, blockerExtra, this.groundNode,
                    null, capeNode, borderNode, backdrop2, null, blockerType != 8 ? cornerA : null, true);
            pooledBInUse[i] = false;
        }
        // The traffic pool size is the traffic count plus the kind-9 and kind-10 checkpoints plus
        // one. For example, 4 traffic, two kind 9 and one kind 10 give 8 slots.
        Node[][] trafficPool = new Node[model.getTrafficCount() + GameModel.countOf(9, checkpointKind)
                + (GameModel.countOf(10, checkpointKind) + 1)][];
        pooledC = trafficPool;
        pooledCInUse = new boolean[trafficPool.length];
        for (int i = 0; i < trafficPool.length; i++) {
            // Each traffic slot gets a random type, so the mix is fixed when the pool is built.
            int trafficType = Body.randomTrafficType();
            Node trafficBody = nodeTable[trafficType][0];
            Node trafficWheels = nodeTable[trafficType][1];
            Node trafficExtra = nodeTable[trafficType][2];
            trafficPool[i] = model.buildVehicle(trafficType, trafficBody, trafficWheels, null, trafficExtra, this.groundNode,
                    shieldNode, capeNode, borderNode, backdrop2, null, null, false);
            pooledCInUse[i] = false;
        }
    }

    /**
     * Returns the first free set of the exact model type, marked in use and reset, or null when
     * none is free.
     */
    private Node[] borrowTyped(int modelType) {
        int[] types = this.pooledAType;
        for (int i = 0; i < pooledA.length; i++) {
            if (types[i] == modelType && !pooledAInUse[i]) {
                pooledAInUse[i] = true;
                GameModel.resetNodes(0, pooledA[i]);
                return pooledA[i];
            }
        }
        return null;
    }

    /**
     * The first free blocker set, marked in use and reset. Null when all are taken or the pool is
     * empty.
     */
    private Node[] borrowB() {
        for (int i = 0; i < pooledB.length; i++) {
            if (!pooledBInUse[i]) {
                pooledBInUse[i] = true;
                GameModel.resetNodes(0, pooledB[i]);
                return pooledB[i];
            }
        }
        return null;
    }

    /**
     * The first free traffic set, marked in use and reset. Null when all are taken.
     */
    private Node[] borrowC() {
        for (int i = 0; i < pooledC.length; i++) {
            if (!pooledCInUse[i]) {
                pooledCInUse[i] = true;
                GameModel.resetNodes(0, pooledC[i]);
                return pooledC[i];
            }
        }
        return null;
    }

    private int countFreeC() {
        int free = 0;
        for (int i = 0; i < pooledC.length; i++) {
            free += pooledCInUse[i] ? 0 : 1;
        }
        return free;
    }

    /**
     * The node array needs at least four entries; nodes[2] and nodes[3] are shown one at a time.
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
     * The stored setting multiplied by scaleFactor through FixedMath.mul.
     */
    private final int scaledValue(int group, int index) {
        return FixedMath.mul(model.getSetting(group, index), scaleFactor);
    }

    private final int scaledValueB(int group, int index) {
        return FixedMath.mul(model.getSetting(group, index), scaleFactor);
    }

    private int rawValue(int group, int index) {
        return model.getSetting(group, index);
    }
}
