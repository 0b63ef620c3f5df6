package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Screen that loads a level into an M3G world: scene groups, collision grid, checkpoints, texture
 * slots and per-character nodes.
 */
final class ActorView extends BaseScreen {
    private static final int[] scratchA = new int[4];
    private static final int[] scratchB2 = new int[4];
    public static final Transform identityTransform = new Transform();
    private boolean active = true;

    private static int frameCounter;

    private World world;
    private Group rootGroup;

    private Group[] groups;

    private Transform cameraTransform2;

    private Image2D backdrop;
    private Image2D[] textures;
    /** IDs of {@link #textures}. */
    private int[] textureIds;

    public static int mode;

    public static int phase2 = 0;

    private byte groupCount;

    /** Bit flags; bit 2 selects explicit start and end markers. */
    private byte flags;

    private int baseOffset;

    private int endDistance;

    private int[] lapIndexes;

    private int[] cellIndices;

    private static int[][] counters;
    public static int[] keyBuffer;

    private int[] laneTargets;
    private int[] laneBase;

    /**
     * One entry per kind-18 checkpoint, made only in mode 2.
     */
    private boolean[] flags2;

    public TextPool renderer;

    private Node[] barNodesB;

    private Body cellData;

    private byte hasStart;

    public static int heroCount;

    public static int keyDown;

    public static int levelIndex;

    public static int boostTime;

    private TrackBuilder collisionGrid;

    private Bounds[] bounds;

    private int[] checkpointX;

    private int[] checkpointY;

    private int[] checkpointZ;

    private short[] angles;

    private short[] checkpointSlot;

    private byte[] checkpointKind;

    private boolean[] checkpointDone;

    private int cellCount;

    public int coinCount;

    private int brakeForce;

    private int[] offsetX2;

    public static boolean paused2;

    private static int[][] matrixBuf = new int[4][4];

    public int speed;
    private int lapCount;

    /** Three nodes per character. */
    private Node[][] nodeTable;

    private Node cornerA;
    private Node cornerB;
    private Node groundNode;
    private Node shieldNode;
    private Node backdrop2;
    private Node capeNode;
    private Node borderNode;

    /** Set once updateState has switched the state; stops further updates. */
    private boolean finished;

    private Tween jumpSfx;

    /**
     * Filled by loadLevel from checkpoint kinds, extra objects and mode.
     */
    private int polyCount;

    public static int abilityLevel;

    private void loadLevel(short levelId) {
        try {
            GameModel model = this.model;
            ResourceCache cache = model.getCache();
            this.collisionGrid.reset();

            // Level resource: texture count first
            InputStream inputStream = cache.openResource(levelId);

            DataInputStream dataInputStream = new DataInputStream(inputStream);
            byte terrainType = dataInputStream.readByte();
            new StringBuffer().append("").append(terrainType).append(" : ").append(levelId).append(
                    "more than one texture is not supported yet");

            Image2D terrainImg = null;

            // Only the last texture read is used. The short read after each index is skipped data
            // that keeps the stream aligned.
            for (byte i = 0; i < terrainType; i++) {
                byte terrainImgNb = this.model.terrainIndex(this.model.currentTrack());
                dataInputStream.readShort();
                terrainImg = cache.getImage2D(Tables.terrainTextures[terrainImgNb]);
            }

            collectGarbage();

            int[] scratch = scratchA;
            int[][] offsets = matrixBuf;
            this.groupCount = dataInputStream.readByte();

            this.rootGroup = new Group();
            this.groups = new Group[this.groupCount];
            this.world.addChild(this.rootGroup);

            collectGarbage();

            boolean flipZ = model.mirrorZ(model.currentTrack()) == 1;
            boolean flipX = model.mirrorX(model.currentTrack()) == 1;

            this.bounds = new Bounds[this.groupCount];
            Transform transform = identityTransform;

            for (int i = 0; i < this.groupCount; i++) {
                int posX = dataInputStream.readInt();
                int posZ = dataInputStream.readInt();
                short rotation = dataInputStream.readShort();
                byte partFlags = dataInputStream.readByte();
                boolean flipPart = (partFlags & 1) != 0;
                short objectId = Lookup.remap[dataInputStream.readShort()];

                // The shared static transform is reused for every group and for the point and
                // corner transforms below. It must be reset here and fully built before any
                // transformPoint call.
                transform.setIdentity();

                // 65536 is 1.0 in the 16.16 values these helpers take. The scale of -65536 mirrors
                // the part in x, and rotation << 16 turns whole units into 16.16.
                GameModel.translate(transform, posX, 0, posZ);

                if (flipPart) {
                    GameModel.scale(transform, -65536, 65536, 65536);
                }

                GameModel.rotate(transform, -(rotation << 16), 0, 65536, 0);

                Group group = new Group();
                group.setTransform(transform);
                // Groups start hidden; nothing here enables them.
                group.setRenderingEnable(false);
                byte partCount = dataInputStream.readByte();

                while (partCount-- > 0) {
                    Node part3D = cache.getNodeFromTable(Lookup.remap[dataInputStream.readShort()]);
                    part3D.setScale(0.1F, 0.1F, 0.1F);
                    // Mode 2 for every part; 6 adds bit 4 for a flipped part, and 0x10 marks the
                    // world x mirror.
                    int partMode = 2;

                    if (flipPart) {
                        partMode = 6;
                    }

                    if (flipX) {
                        partMode |= 0x10;
                    }

                    GameModel.applyFlags(part3D, partMode);

                    GameModel.applyTexture(part3D, terrainImg);

                    group.addChild(part3D);
                }

                this.rootGroup.addChild(group);
                this.groups[i] = group;

                int[][] points = model.objectPoints(objectId);

                for (int j = 0; j < points.length; j++) {
                    System.arraycopy(points[j], 0, scratch, 0, 3);
                    // w = 1.0 so the translation part of the transform applies to the point.
                    scratch[3] = 65536;
                    GameModel.transformPoint(transform, scratch);

                    int angle = points[j][3];

                    // Each flip negates the angle, so any two flips cancel. Example: flipPart and
                    // flipX with flipZ off leave the angle unchanged.
                    if (flipPart) {
                        angle = -angle;
                    }
                    if (flipX) {
                        // The world x mirror is not part of the group transform, so it is applied
                        // after transforming.
                        scratch[0] = -scratch[0];
                        angle = -angle;
                    }

                    if (flipZ) {
                        angle = -angle;
                    }

                    this.collisionGrid.addPoint(scratch[0], scratch[1], scratch[2], angle, partFlags, i);
                }

                // Corners of the object's rectangle, transformed like the group
                int[] area = model.objectBounds(objectId);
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

                if (flipX) {
                    offsets[0][0] = -offsets[0][0];
                    offsets[1][0] = -offsets[1][0];
                    offsets[2][0] = -offsets[2][0];
                    offsets[3][0] = -offsets[3][0];
                }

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

            // Must run after every group has added its points. Checkpoint lookups below depend on
            // the built grid.
            this.collisionGrid.build((flags & 2) == 0, flipZ);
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

                if (flipZ) {
                    if (kinds[i] == 12 || kinds[i] == 13) {
                        // Java's % keeps the sign, so a negative rotation stays negative: -270 +
                        // 180 gives -90.
                        rotations[i] = (short) ((rotations[i] + 180) % 360);
                    }

                    if (kinds[i] == 14) {
                        kinds[i] = 15;
                    } else if (kinds[i] == 15) {
                        kinds[i] = 14;
                    }
                }

                byte region;
                // A checkpoint outside every region keeps region 0, coordinates 0 and done false.
                // It is never added to the markers.
                if ((region = findRegion(posX, posZ, -1)) != -1) {
                    regions[i] = (short) region;
                    this.collisionGrid.locate(located, posX, posZ, region, flipZ);

                    // locate works on the already negated posX, so for the kinds 12/13 the located
                    // first coordinate is negated once more.
                    if (flipX && (kinds[i] == 12 || kinds[i] == 13)) {
                        located[0] = -located[0];
                    }
                    xs[i] = located[0];
                    ys[i] = located[1];

                    done[i] = false;

                    if (kinds[i] == 18) {
                        markerKinds[markerCount] = kinds[i];
                        markerXs[markerCount] = xs[i];
                        markerYs[markerCount] = ys[i];
                        markerCount++;
                    }
                }
            }

            // Sort the markers by their second coordinate
            for (int i = 0; i < markerCount; i++) {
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

            // Only the first markerCount entries of checkpointX are sorted marker values; the rest
            // stay 0. checkpointY and checkpointZ hold the located coordinates of every
            // checkpoint, in file order.
            this.checkpointX = markerYs;
            this.checkpointY = xs;
            this.checkpointZ = ys;
            this.angles = rotations;
            this.checkpointSlot = regions;
            this.checkpointKind = kinds;
            this.checkpointDone = done;

            int start = 0;
            int end = this.collisionGrid.getLength();

            // With this flag bit, the start and end come from the z values of the kind-23 and
            // kind-24 checkpoints. Without it they span 0 to the grid length.
            if ((flags & 2) != 0) {
                int startIndex = GameModel.indexOf(23, this.checkpointKind);
                start = this.checkpointZ[startIndex];

                int endIndex = GameModel.indexOf(24, this.checkpointKind);
                end = this.checkpointZ[endIndex];
                this.hasStart = 1;
            }

            this.baseOffset = start;
            this.endDistance = end;

            if (mode == 1) {
                // One counter row per opponent plus one. Rows stay null when the track has no
                // kind-17 checkpoint.
                int size = this.model.opponents().length + 1;
                counters = new int[size][];
                keyBuffer = new int[size];
                int cellTotal = GameModel.countOf(17, this.checkpointKind);

                if (cellTotal > 0) {
                    this.cellIndices = new int[cellTotal];
                    int last = -1;

                    for (int i = 0; i < cellTotal; i++) {
                        // Searching from last + 1 finds each kind-17 checkpoint once, in file
                        // order.
                        last = GameModel.indexOf(17, this.checkpointKind, last + 1);
                        this.cellIndices[i] = last;
                    }

                    for (int i = 0; i < counters.length; i++) {
                        counters[i] = new int[cellTotal];
                    }
                }
            }

            if (mode == 2) {
                int lapTotal = GameModel.countOf(18, this.checkpointKind);

                if (lapTotal > 0) {
                    this.lapIndexes = new int[lapTotal];

                    for (int i = 0; i < lapTotal; i++) {
                        this.lapIndexes[i] = i;
                    }

                    this.laneBase = this.model.laneValues();
                    this.laneTargets = new int[this.laneBase.length];

                    for (int i = 0; i < this.laneBase.length; i++) {
                        // Every target sits 5000 above its base value.
                        this.laneTargets[i] = this.laneBase[i] + 5000;
                    }

                    this.flags2 = new boolean[lapTotal];
                }
            }

            GameModel.applyFlags(this.rootGroup, 8);
            this.polyCount = 0;
            // polyCount adds up checkpoints of kinds 4 and 6, the model's extra objects, 3 more in
            // modes 3, 6 and 7, and the counts of extra types 7 and 8.
            for (int i = 0; i < this.checkpointKind.length; i++) {
                if (this.checkpointKind[i] == 4 || this.checkpointKind[i] == 6) {
                    this.polyCount++;
                }
            }

            this.polyCount += this.model.extraObjectCount();

            if (mode == 3 || mode == 7 || mode == 6) {
                this.polyCount += 3;
            }

            byte[] extraTypes = this.model.extraTypes();
            byte[] extraCounts = this.model.extraCounts();

            for (int i = 0; i < extraTypes.length; i++) {
                if (extraTypes[i] == 7 || extraTypes[i] == 8) {
                    this.polyCount += extraCounts[i];
                }
            }

            // Face the camera along the dominant direction of the first track segment
            int[] first = {0, 0, 0};
            int[] second = {0, 0, 0};

            this.collisionGrid.getPoint(0, first);
            this.collisionGrid.getPoint(1, second);
            int dx = second[0] - first[0];
            int dz = second[2] - first[2];
            int heading = 0;

            // The larger axis wins and ties go to z. dx = -5, dz = 3 gives -90; dx = 0, dz = -2
            // gives 180; a zero-length segment gives 0.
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
            // Every failure, checked or not, leaves through rethrow$.
            throw rethrow$(thrown);
        }
    }

    private final void initNodes() {
        GameModel model = this.model;
        ResourceCache cache = model.getCache();
        int[] ids = new int[4];
        this.textureIds = ids;
        Image2D[] images = new Image2D[4];
        this.textures = images;

        short playerTexture = model.textureOf(model.variantIndex());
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

            // Linear search; slot equals the array length only when the id is not loaded yet.
            for (slot = 0; slot < this.textureIds.length && this.textureIds[slot] != textureId; ++slot) {
                ;
            }

            // The do-while starts at 1, so slot 0, holding the player texture, is never reused.
            // When all three other slots are taken, the texture is not loaded.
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

        // Same slot search as for opponents.
        int[] secondary = model.secondaryIds();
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

        // Same slot search, keyed by the texture of each extra type.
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

        // The bonus texture takes a slot only when the model reports bonuses.
        if (this.model.bonusCount() > 0) {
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

        this.backdrop2 = cache.getNodeFromTable(1044);
        GameModel.applyTexture(this.backdrop2, backdropImage);

        Node lapNode;
        // Lap counts 2 to 4 each pick their own node; any other value uses 1039.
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
        this.capeNode = lapNode;
        Node border = cache.getNodeFromTable(1035);
        GameModel.applyTexture(border, backdropImage);
        this.borderNode = border;
        this.cornerA = cache.getNodeFromTable(1031);
        GameModel.applyTexture(this.cornerA, backdropImage);
        this.cornerB = cache.getNodeFromTable(1032);
        GameModel.applyTexture(this.cornerB, backdropImage);
        this.groundNode = cache.getNodeFromTable(1024);
        GameModel.applyTexture(this.groundNode, backdropImage);
        this.shieldNode = cache.getNodeFromTable(1036);
        GameModel.applyTexture(this.shieldNode, backdropImage);

        int characters = model.characterCount();
        this.nodeTable = new Node[characters][3];

        for (int character = 0; character < characters; ++character) {
            textureId = model.textureOf(character);
            Image2D texture = null;

            // Ids 77 and 78 use the images loaded above and never take a slot.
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

            // A character whose texture found no slot keeps a row of three nulls.
            if (texture != null) {
                GameModel nodeModel = this.model;
                ResourceCache nodeCache = nodeModel.getCache();
                Node firstNode = nodeCache.getNodeFromTable(nodeModel.firstModelId(character));
                // The first and third nodes are made unique before texturing; the second is
                // textured as the cache returns it.
                ResourceCache.makeUnique(firstNode);
                GameModel.applyTexture(firstNode, texture);
                Node secondNode = nodeCache.getNodeFromTable(nodeModel.secondModelId(character));
                GameModel.applyTexture(secondNode, texture);
                Node thirdNode = nodeCache.getNodeFromTable(nodeModel.thirdModelId(character));
                ResourceCache.makeUnique(thirdNode);
                GameModel.applyTexture(thirdNode, texture);
                Node[] nodes = this.nodeTable[character];
                nodes[0] = firstNode;
                nodes[1] = secondNode;
                nodes[2] = thirdNode;
            }
        }
    }

    private final void initOffsets() {
        GameModel model = this.model;
        Body body = cellData;

        cellCount = model.getCellCount();
        coinCount = model.getCoinCount();
        brakeForce = model.getBrakeForce();

        int[] offsets = new int[model.slotCount()];
        // Requires slotCount of at least 2. Slots 0 and 1 get offset 0, and slot i from 2 on gets
        // getOffset(i - 2).
        offsets[0] = 0;
        offsets[1] = 0;

        for (int i = 2; i < offsets.length; i++) {
            offsets[i] = body.getOffset(i - 2);
        }

        offsetX2 = offsets;

        int[] factors = new int[model.slotCount()];

        for (int i = 0; i < factors.length; i++) {
            // For slot i from 2 on this divides 65536 by getOffset(i) - getOffset(i - 2); for
            // slots 0 and 1 by getOffset(i) itself.
            factors[i] = FixedMath.div(65536, body.getOffset(i) - offsetX2[i]);
        }
    }

    public final void updateState() {
        // Once finished is set, the method returns at once and never switches the state again.
        if (finished) {
            return;
        }
        // Set on every call, even when the state is left unchanged.
        model.setActive(true);

        switch (GameState.state) {
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 41:
                // finished is set before setState so any re-entrant call returns early.
                finished = true;
                GameState.setState(43);
                break;
            default:
                break;
        }
    }

    public final void onResume2() {
    }

    public final void onEnter() {
        GameModel model = this.model;
        model.getController().reset();
        model.getCache().unload(5);
        PacketReader.reset();
        GameModel.resetState();
        // The controller, cache group 5, packet reader and game state are reset before the timer
        // starts and before pausing is turned off.
        GameModel.setTimer(-4L, 0);
        this.model.select(variantIndex());
        this.model.select(4);

        model.setPaused(false);
    }

}
