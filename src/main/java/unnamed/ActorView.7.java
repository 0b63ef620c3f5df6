package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

 final class ActorView
extends BaseScreen {
    private static final int[] scratchB = new int[4];
    private static final int[] scratchY = new int[4];
    private static final int[] scratchB2 = new int[4];
    private static final int[] scratchPair = new int[2];
    /**
     * new Transform() is the identity. The instance is shared, so any change to it is seen by
     * every user.
     */
    public static final Transform identityTransform = new Transform();
    private static int tickCount = 0;
    private int attackTimer = 0;
    /**
     * Field initializers run after BaseScreen's constructor returns, so model must already be set
     * by then. A width of 240 gives 120 - 60 = 60.
     */
    private final int barWidth = (this.model.getWidth() >> 1) - (this.model.getWidth() >> 2);
    private boolean active = true;
    private static int frameCounter;
    private Body cameraUnit;
    private World world;
    private Transform cameraTransform;
    private Transform viewTransform;
    private Group[] groups;
    private Transform cameraTransform2;
    private Node rootNode;
    private Image2D backdrop;
    private byte drivingState;
    public static int mode;
    public static int phase2 = 0;
    private byte groupCount;
    private byte flags;
    private int baseOffset;
    private int lastY;
    private int endDistance;
    private int endLaneY;
    private Batch batch;
    private boolean paused;
    private int[] lapIndexes;
    private int[] cellIndices;
    private static int[][] counters;
    public static int[] keyBuffer;
    private int currentPos;
    private int penaltyTimer = 0;
    private int[] laneTargets;
    private boolean[] flags2;
    private int elapsedTime;
    public TextPool renderer;
    private boolean showOverlay = true;
    private Body currentTarget;
    private Body cellData;
    private Body[] units;
    private Body[] cars;
    private Body[] carsByRank;
    private Body nearestAhead;
    private Body nearestBehind;
    private Body nearestAheadAlt;
    private Body nearestBehindAlt;
    private int aheadGap;
    private boolean bonusPending;
    private int bonusLevel;
    private int fadeDuration;
    private int fadeElapsed;
    /**
     * The starting level 4915200 is 75 << 16.
     */
    private int fadeLevel = 4915200;
    private int fadeStart;
    private int minGap;
    private byte hasStart;
    public static int heroCount;
    public static int bestLap;
    public static int keyDown;
    private TrackBuilder collisionGrid;
    private int[] checkpointX;
    private int[] checkpointY;
    private int[] checkpointZ;
    private short[] angles;
    private short[] checkpointSlot;
    private byte[] checkpointKind;
    private boolean[] checkpointDone;
    public int coinCount;
    public static boolean paused2;
    public int speed;
    private int distance;
    private int lapLimit;
    private int gauge = 0;
    private static boolean alertShown = false;
    private static boolean endingStarted = false;
    private Body anchorCar;
    private boolean anchored;
    private int focusIndex2;
    private static boolean confirmPending = false;
    private int minDistance = 1200;
    private int height = 1600;
    private int baseFlags;
    private int flagBits;
    private int rangeB;
    private int offsetB;
    private boolean frontBlocked;
    private boolean rearBlocked;
    private int cooldown2;
    private int cooldownMin;
    private int cooldownMax;
    private int spawnCount2;
    private int spawnTotal;
    private int counterY;
    private int counterZ;
    private int counterA;
    private int flagDepth;
    private int steerBias;
    private static boolean[] laneBlocked;
    private final int screenWidth = this.model.getWidth();
    private final int screenHeight = this.model.getHeight();
    public int ammoCount;
    private int flashTimer2;
    private int bonusMeter;
    public static int abilityLevel;
    public static int bestTime;

    private final void updateActors(int delta) {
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
                // Depth is read before tick so the crossing tests below compare where the body
                // started and ended this frame. Each threshold fires only when prevDepth is below
                // it and depth is at or above it, so it fires once per pass.
                int prevDepth = body.getPrevDepth();
                body.tick(delta);
                if (body.isActive()) {
                    if (body.isAttacker()) {
                        if (body.getStack() >= 2 && (this.flags & 2) != 0) {
                            // The timer stops increasing once it reaches 1500 but can overshoot by
                            // one delta. Attackers need a stack of at least 2 when flag 2 is set,
                            // otherwise at least 1.
                            if (body.timer < 1500) {
                                body.timer += delta;
                            }
                        } else if (body.getStack() >= 1 && (this.flags & 2) == 0 && body.timer < 1500) {
                            body.timer += delta;
                        }
                    }
                    // This applies to every body whose timer is at or past 1500, attacker or not.
                    // It repeats each frame, because the timer is not reset here.
                    if (body.timer >= 1500) {
                        body.phase = 0;
                        body.setPhase(0);
                    }
                    int depth = body.getDepth();
                    // While confirmPending is set, no finish, lap or advance logic runs for any
                    // body.
                    if (!confirmPending) {
                        // A car crosses the finish line: either a lap wrap-around or the end distance
                        if (this.hasStart > 0 && body.isInLane() && !body.isFinished()
                                && ((this.flags & 1) != 0 && body.isGrounded() && prevDepth > depth + 1310720
                                || (this.flags & 2) != 0 && depth >= this.endDistance)) {
                            // A lap wrap shows as depth falling by more than 1310720 (20 << 16) in
                            // one frame, for example from near the track end back to near zero.
                            body.beginAction();
                            // Clearing grounded stops the wrap test from firing again next frame.
                            // Only the re-grounding check below sets it again, once the body is
                            // blocked and past segment 2.
                            body.setGrounded(false);
                            int currentMode = mode;
                            int stack = body.getStack();
                            boolean isPlayer = body == this.cellData;
                            if (currentMode == 1 && body.isAttacker() && this.cellData.isBlocked()) {
                                // Only ids 10, 11 and 12 mark a lane, as indexes 0, 1 and 2. Other
                                // attackers leave laneBlocked unchanged.
                                switch (body.getId()) {
                                    case 10:
                                        laneBlocked[0] = true;
                                        break;
                                    case 11:
                                        laneBlocked[1] = true;
                                        break;
                                    case 12:
                                        laneBlocked[2] = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            int bonus = body.getBonus();
                            // The bonus moves into the score only once the body has a stack above
                            // zero; until then it is kept.
                            if (stack > 0) {
                                body.setScore(body.getScore() + bonus);
                                body.clearBonus();
                            }
                            if ((currentMode != 3 || currentMode != 7 || currentMode != 6) && stack >= this.hasStart) {
                                body.strike();
                            }
                            if (isPlayer && stack != 0 && (currentMode != 3 || currentMode != 7 || currentMode != 6)) {
                                // A minGap of zero or below counts as unset, so the first bonus is
                                // always taken. After that, only smaller bonuses replace it.
                                if (this.minGap <= 0 || bonus < this.minGap) {
                                    this.minGap = bonus;
                                }
                                if (body.isFinished()) {
                                    this.endBonus();
                                    // Unary minus binds before the shift, so an aheadGap of -65536
                                    // gives 65536 >> 14 = 4. counterA must be at least 1 here, or
                                    // the index is -1.
                                    this.steerBias = this.carsByRank != null && this.carsByRank[this.counterA - 1] == this.cellData && this.aheadGap != -2147483647
                                            ? -this.aheadGap >> 14 : 0;
                                    switch (mode) {
                                        case 3:
                                        case 6:
                                        case 7:
                                            break;
                                        case 4:
                                        case 5:
                                            // The state check lets the first finisher decide the
                                            // result. The player moves the state from 32 to 34
                                            // here, or an opponent moves it to 35 in the branch
                                            // below, so the other message is never shown.
                                            if (this.screen.state == 32) {
                                                this.setPausedFlag(this.steerBias > 0);
                                                TextBuffer message = this.textPool.begin();
                                                this.textPool.append(this.textPool.lookup(198));
                                                this.bonusMeter = 0;
                                                this.queueMessage(message);
                                                this.screen.changeState(34);
                                            }
                                            break;
                                        default:
                                            this.endRace();
                                            break;
                                    }
                                }
                                // Unlike the switch above, this runs on every player crossing with
                                // a nonzero stack, whether or not the player has finished.
                                if (currentMode == 1) {
                                    if (this.resolveOutcome() == -1) {
                                        this.screen.changeState(35);
                                    } else {
                                        this.screen.changeState(34);
                                    }
                                } else if (currentMode == 2) {
                                    if (this.resolveOutcome() == -1) {
                                        this.screen.changeState(35);
                                    } else {
                                        this.screen.changeState(34);
                                    }
                                }
                            } else if (!isPlayer && body.isFinished() && this.screen.state == 32) {
                                switch (mode) {
                                    case 4:
                                    case 5:
                                        {
                                            this.setPausedFlag(false);
                                            TextBuffer message = this.textPool.begin();
                                            this.textPool.append(this.textPool.lookup(197));
                                            this.bonusMeter = 0;
                                            this.queueMessage(message);
                                            this.screen.changeState(35);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                        }
                        // Depth dropping below half its previous value also counts as a wrap. With
                        // flag 2 set, advance runs on every frame. depth << 1 overflows for depths
                        // of 1 << 30 or more.
                        if (prevDepth > depth << 1 || (this.flags & 2) != 0) {
                            body.advance();
                        }
                        if (!body.isGrounded() && body.isBlocked() && body.getSegment() > 2) {
                            body.setGrounded(true);
                        }
                    }
                    if (this.cellIndices == null && this.lapIndexes == null) {
                        if (this.cellIndices == null && this.lapIndexes == null && body.isMoving()) {
                            this.updateRotation(delta);
                        }
                    } else {
                        if (body.isMoving() && mode == 1) {
                            this.penaltyTimer += delta;
                            // penaltyTimer cycles: going past 200 jumps it to -200, so 190 + 20 =
                            // 210 becomes -200.
                            this.penaltyTimer = this.penaltyTimer > 200 ? -200 : this.penaltyTimer;
                            // Row 0 of counters belongs to the player. Attackers below read the
                            // row of their own group.
                            int[] passed = counters[0];
                            for (int checkpoint = 0; checkpoint < this.cellIndices.length; checkpoint++) {
                                if (passed[checkpoint] <= 0) {
                                    // The warning fires 1638400 (25 << 16) before the checkpoint
                                    // depth and the award 131072 (2 << 16) before it. A checkpoint
                                    // is checked only while its counter is zero or below.
                                    int warnDepth = this.checkpointZ[this.cellIndices[checkpoint]] - 1638400;
                                    if (prevDepth < warnDepth && depth >= warnDepth) {
                                        this.showTextId(265, true, false);
                                    }
                                    int reachDepth = this.checkpointZ[this.cellIndices[checkpoint]] - 131072;
                                    if (prevDepth < reachDepth && depth >= reachDepth) {
                                        this.awardKill(checkpoint, body.getHeading(), body);
                                    }
                                }
                            }
                            this.updateRotation(delta);
                        } else if (body.isMoving() && mode == 2) {
                            this.penaltyTimer += delta;
                            this.penaltyTimer = this.penaltyTimer > 200 ? -200 : this.penaltyTimer;
                            boolean[] reached = this.flags2;
                            for (int checkpoint = 0; checkpoint < this.flags2.length; checkpoint++) {
                                boolean done = reached[checkpoint];
                                alertShown = false;
                                if (!done) {
                                    // The division truncates. Under 1000 ends the race. Under
                                    // 11000 shows the remaining whole count and suppresses the
                                    // approach text for this checkpoint.
                                    if (this.elapsedTime / 1000 <= 0) {
                                        this.endRace();
                                    }
                                    if (this.elapsedTime / 1000 <= 10) {
                                        alertShown = true;
                                        TextBuffer message = this.textPool.begin();
                                        this.textPool.appendInt(this.elapsedTime / 1000);
                                        this.textPool.append(this.textPool.lookup(54));
                                        this.showMessage(message, false);
                                    }
                                    int warnDepth = this.checkpointX[this.lapIndexes[checkpoint]] - 1638400;
                                    if (prevDepth < warnDepth && depth >= warnDepth && !alertShown && !endingStarted) {
                                        this.showTextId(267, true, false);
                                    }
                                    int reachDepth = this.checkpointX[this.lapIndexes[checkpoint]] - 131072;
                                    if (prevDepth < reachDepth && depth >= reachDepth) {
                                        // Carry the remaining time over to the next checkpoint
                                        if (checkpoint + 1 < this.laneTargets.length) {
                                            this.laneTargets[checkpoint + 1] = this.laneTargets[checkpoint + 1] + this.elapsedTime;
                                            this.elapsedTime = this.laneTargets[checkpoint + 1];
                                        }
                                        this.flags2[checkpoint] = true;
                                        alertShown = false;
                                        this.startCountdown(500);
                                        this.currentPos++;
                                        if (!endingStarted) {
                                            TextBuffer message = this.textPool.begin();
                                            this.textPool.appendInt(this.elapsedTime / 1000);
                                            this.textPool.append(new TextBuffer(" "));
                                            this.textPool.append(this.textPool.lookup(53));
                                            this.bonusMeter = 0;
                                            this.queueMessage(message);
                                        }
                                    }
                                }
                            }
                            this.updateRotation(delta);
                        }
                        if (body.isAttacker() && mode == 1) {
                            int[] passed = counters[body.getGroup()];
                            for (int checkpoint = 0; checkpoint < this.cellIndices.length; checkpoint++) {
                                if (passed[checkpoint] <= 0) {
                                    int reachDepth = this.checkpointZ[this.cellIndices[checkpoint]] - 131072;
                                    if (prevDepth < reachDepth && depth >= reachDepth) {
                                        this.awardKill(checkpoint, body.getHeading(), body);
                                    }
                                }
                            }
                        }
                        body.updateLayer();
                    }
                    if (!body.isMoving()) {
                        int x = body.getX();
                        int absY = Math.abs(body.getY());
                        if (!body.isSettled()) {
                            // Only unsettled bodies get their solidity recomputed. They are solid
                            // while |y| is below 1048576 (16 << 16), or always while
                            // confirmPending is set.
                            body.setSolid(absY < 1048576 || confirmPending);
                        }
                        // Nearest ahead is the smallest x at or above zero, and nearest behind is
                        // the largest negative x. A body at x = 0 counts as ahead. The null checks
                        // let the first candidate replace the sentinel.
                        if (body.hasFlag(4L)) {
                            if (x >= 0 && (x < aheadDist || ahead == null)) {
                                ahead = body;
                                aheadDist = x;
                            } else if (x < 0 && (x > behindDist || behind == null)) {
                                behind = body;
                                behindDist = x;
                            }
                        }
                        if (body.isInLane()) {
                            if (x >= 0 && (x < aheadAltDist || aheadAlt == null)) {
                                aheadAlt = body;
                                aheadAltDist = x;
                            } else if (x < 0 && (x > behindAltDist || behindAlt == null)) {
                                behindAlt = body;
                                behindAltDist = x;
                            }
                            if (mode == 3 && this.speed >= 1) {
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
                        if (this.model.getLapCount() > 0 && this.distance >= this.model.getLapCount() && body.kind == 4) {
                            if (absY > 1048576) {
                                body.setSolid(false);
                                body.remove();
                                if (mode == 7) {
                                    if (this.distance + 1 >= this.model.getLapCount()) {
                                        this.screen.changeState(34);
                                        this.reset();
                                        this.showTextId(195, true, false);
                                    } else {
                                        this.screen.changeState(35);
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
                                // frontBlocked holds when such a body sits within 65536 of x =
                                // 1245184 (19 << 16), the same distance ahead that spawnOpponent
                                // checks. rearBlocked covers x strictly between -131072 and 0.
                                if (Math.abs(x - 1245184) < 65536) {
                                    this.frontBlocked = true;
                                }
                            } else if (Math.abs(x + 65536) < 65536) {
                                this.rearBlocked = true;
                            }
                        }
                        if (body.hasFlag(2147483648L) && x < -2490368) {
                            // The camera reference is dropped first so that spawnPlayer, which
                            // only acquires when cameraUnit is null, can create a new one.
                            if (this.cameraUnit == body) {
                                this.cameraUnit = null;
                            }
                            body.remove();
                        }
                        if (!this.cellData.isPlayerCar() && body.hasFlag(2147483648L) && x < 0 && body.checkFlag(536870912L)) {
                            body.setFlag(536870912L);
                        }
                    }
                    body.setVisibleFlag(false);
                }
            }
        }
        // Gauge logic runs only at difficulty 0 and only once speed reaches 1. Below that speed it
        // just clears paused.
        if (this.model.getDifficulty() == 0) {
            if (this.speed < 1) {
                if (this.paused) {
                    this.paused = false;
                }
            } else {
                int driftRate;
                // A drift rate of zero falls back to 131072. With that rate and a delta of 50, the
                // gain is 6553 and the loss 10922. delta * rate must fit in an int, so delta must
                // stay below 16384 at this rate.
                int rate = (driftRate = this.model.getDriftRate(this.model.getInputMode())) != 0 ? driftRate : 131072;
                Body closest;
                if (behind != null && ahead != null) {
                    closest = Math.abs(behind.getX()) < Math.abs(ahead.getX()) ? behind : ahead;
                } else if (behind != null) {
                    closest = behind;
                } else {
                    closest = ahead;
                }
                if (closest != null) {
                    if (this.cellData.getHeading() < this.cellData.getMaxHealth() * 3 / 4) {
                        this.addProgress(delta * rate / 1000);
                    } else {
                        int loss = delta * rate / 600;
                        this.addProgress(-loss);
                    }
                    Body player = this.cellData;
                    boolean close;
                    if (player != null && closest != null) {
                        if (!player.isMoving() && !closest.isMoving()) {
                            close = false;
                        } else {
                            // Close means a gap of at most 196608 and a side gap of at most
                            // 131072. Two stopped bodies are never close.
                            close = Math.abs(player.gapTo(closest)) > 196608 ? false : Math.abs(player.sideGapTo(closest)) <= 131072;
                        }
                    } else {
                        close = false;
                    }
                    if (this.paused != close) {
                        this.paused = close;
                    }
                    if (this.cellData.getHeading() < 163840 && Math.abs(closest.getX()) < 196608) {
                        this.addProgress(delta * rate / 300);
                    }
                    // Both thresholds are 10485760 (160 << 16). Reaching the positive one moves to
                    // state 36; reaching the negative one loses the race.
                    if (this.gauge >= 10485760) {
                        this.screen.changeState(36);
                    } else if (this.gauge <= -10485760) {
                        this.loseRace();
                    }
                    if (this.speed >= 2) {
                        for (int index = 0; index < this.units.length; index++) {
                            Body other;
                            // Far-behind flag-4 bodies are removed, except the nearest one behind
                            // while nothing is ahead, so at least one candidate stays. This is not
                            // done in mode 3.
                            if ((other = this.units[index]).isActive() && other.hasFlag(4L) && other.getX() < -655360 && (other != behind || ahead != null)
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
        // aheadGap takes the x of the nearest in-lane body behind, or Integer.MIN_VALUE when there
        // is none.
        this.aheadGap = behindAltDist;
    }

    /**
     * Only active bodies carrying bit 4194304 (1 << 22) are ticked, and n is passed straight to
     * tick.
     */
    private void tickAttachedBodies(int n) {
        int n2 = 0;
        Body[] bodyArray = this.units;
        while (n2 < bodyArray.length) {
            Body body;
            if ((body = bodyArray[n2]).isActive()) {
                if (body.hasFlag(4194304L)) {
                    body.tick(n);
                }
            }
            ++n2;
        }
    }

    public final void spawnPlayer(int n, int n2, int n3) {
        // At most one camera unit exists. updateActors clears it once it falls far behind.
        if (this.cameraUnit == null) {
            this.showTextId(264, true, true);
            this.cameraUnit = this.acquire(31, -1, n, n2);
            this.cameraUnit.setStartValue(n3);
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

    public final void incrementCounterA() {
        ++this.counterA;
    }

    public final void decrementCounterA() {
        --this.counterA;
    }

    public final void pushFlagDepth() {
        ++this.flagDepth;
        this.flagBits |= 1;
    }

    /**
     * Extra pops are tolerated. Any count at or below zero restores baseFlags, which drops bit 0
     * set by pushFlagDepth.
     */
    public final void popFlagDepth() {
        --this.flagDepth;
        if (this.flagDepth <= 0) {
            this.flagBits = this.baseFlags;
        }
    }

    private void spawnOpponent(int n) {
        // n << 6 multiplies by 64, so 16 becomes 1024, before scaling by heading.
        int n2 = n << 6;
        GameModel gameModel = this.model;
        Body player;
        int n3 = (player = this.cellData).getDepth();
        int n4;
        int n5 = FixedMath.scale(n4 = player.getHeading(), n2);
        TrackBuilder track;
        int cell = (track = player.getTrack()).indexFor(n3 + 1245184);
        int cellFlags = track.cellOf(track.neighborOf(cell));
        boolean canSpawn = !this.frontBlocked && (cellFlags & 2) == 0;
        this.cooldown2 -= n5;
        // The cooldown keeps running down even while spawning is blocked, so a spawn can happen on
        // the first free frame. Heading must exceed 245760.
        if (canSpawn && n4 > 245760) {
            int lapCount = gameModel.getLapCount();
            if (this.cooldown2 <= 0) {
                // lapLimit stops decreasing once negative, but a single step can take it below
                // zero.
                if (this.lapLimit >= 0) {
                    this.lapLimit -= n;
                }
                // Caps spawns at lapCount + 2 in total and at no more than 2 beyond distance.
                if (this.spawnTotal <= lapCount + 2 && this.spawnTotal - this.distance <= 2) {
                    gameModel.advanceTurn();
                    int lane = this.model.randomInRange(0, bestLap);
                    this.spawnCount2++;
                    this.acquire(4, -1, cell, lane).setKind((short) 3);
                    this.spawnCount2++;
                    this.spawnTotal++;
                    this.rangeB = this.pickDistance(this.minDistance, this.height);
                    this.offsetB = this.pickOffset(786432, 5324800);
                    this.cooldown2 = this.pickCooldown(this.cooldownMin, this.cooldownMax);
                    this.sortByDepth();
                }
            }
        }
    }

    private void assignIndices() {
        int n = 1;
        int n2 = 0;
        while (n2 < this.units.length) {
            if (this.units[n2] != null) {
                if (this.units[n2].isAttacker()) {
                    System.out.println("index " + n);
                    int n3 = n2;
                    // Ranks start at 1 and follow units order, counting attackers only. Null
                    // entries are skipped.
                    this.units[n3].setRank((short)n++);
                }
            }
            ++n2;
        }
    }

    public final Body findCarByKind(int n) {
        int n2 = 0;
        // Scans only the first 30 units and matches on getId, so units must hold at least 30
        // non-null entries. Returns the first match, or null.
        while (n2 < 30) {
            if (this.units[n2].getId() == n) {
                return this.units[n2];
            }
            ++n2;
        }
        return null;
    }

    private void buildPositionOrder() {
        int n = 0;
        int n2 = 0;
        while (n2 < this.units.length) {
            // cars is filled in reverse units order. carsByRank receives only in-lane bodies, in
            // that same order, so it must have room for every in-lane body.
            Body body = this.units[this.units.length - n2 - 1];
            this.cars[n2] = body;
            if (this.carsByRank != null) {
                if (body.isInLane()) {
                    this.carsByRank[n] = body;
                    ++n;
                }
            }
            ++n2;
        }
    }

    private void sortByDepth() {
        // This is a bubble sort by ascending depth that stops after a pass with no swap and keeps
        // equal depths in order. Every cars entry must be non-null.
        Body[] bodyArray = this.cars;
        boolean bl = false;
        int n = bodyArray.length - 1;
        while (!bl) {
            bl = true;
            int n2 = 0;
            while (n2 < n) {
                int n3 = bodyArray[n2].getDepth();
                if (bodyArray[n2 + 1].getDepth() < n3) {
                    Body body = bodyArray[n2];
                    bodyArray[n2] = bodyArray[n2 + 1];
                    bodyArray[n2 + 1] = body;
                    bl = false;
                }
                ++n2;
            }
            --n;
        }
    }

    private void sortByRank() {
        Body[] bodyArray = this.carsByRank;
        boolean bl = false;
        int n = bodyArray.length;
        int n2 = n - 1;
        while (!bl) {
            bl = true;
            int n3 = 0;
            while (n3 < n2) {
                boolean bl2;
                int n4 = bodyArray[n3].getDepth();
                int n5 = bodyArray[n3 + 1].getDepth();
                int n6 = bodyArray[n3].getStack();
                int n7 = bodyArray[n3 + 1].getStack();
                boolean bl3 = bodyArray[n3].isBlocked();
                boolean bl4 = bodyArray[n3 + 1].isBlocked();
                ActorView actorView = this;
                // Blocked bodies sink behind unblocked ones. Otherwise, with flag 1 set the order
                // is ascending stack, then ascending depth; without it, ascending depth only.
                if (bl3 && !bl4) {
                    bl2 = true;
                } else if (bl3 || !bl4) {
                    if ((actorView.flags & 1) != 0) {
                        if (n7 < n6) {
                            bl2 = true;
                        } else if (n6 == n7) {
                            bl2 = n5 < n4;
                        } else {
                            bl2 = false;
                        }
                    } else {
                        bl2 = n5 < n4;
                    }
                } else {
                    bl2 = false;
                }
                if (bl2) {
                    Body body = bodyArray[n3];
                    bodyArray[n3] = bodyArray[n3 + 1];
                    bodyArray[n3 + 1] = body;
                    bl = false;
                }
                ++n3;
            }
            --n2;
        }
        // The player's lane is read before slots are reassigned. The last entry gets slot 0, and a
        // changed lane fires onRankChanged.
        int n8 = this.cellData.getLane();
        int n9 = 0;
        while (n9 < n) {
            bodyArray[n9].setSlot(n - n9 - 1);
            ++n9;
        }
        if (n8 != this.cellData.getLane()) {
            this.onRankChanged(this.flashTimer2);
        }
    }

    private void updateRenderVisibility() {
        TrackBuilder cj = this.collisionGrid;
        int n3 = this.currentTarget.getDepth();
        if (this.focusIndex2 != -1) {
            n3 = this.focusIndex2;
        }
        int n = 262144;
        // The rear margin widens from 262144 (4 << 16) to 786432 (12 << 16) when confirmPending is
        // set or the anchor car is below y 0. The front margin stays 1310720.
        if (confirmPending || this.anchored && this.anchorCar.getY() < 0) {
            n = 786432;
        }
        int backIndex = cj.indexFor(n3 - n);
        int frontIndex = cj.indexFor(n3 + 1310720);
        int n5 = cj.neighborOf(backIndex);
        int n6 = cj.neighborOf(frontIndex);
        boolean bl = 1 == this.model.getSpeedTier(this.model.getInputMode());
        int lastSlot;
        int firstSlot;
        // Speed tier 1 swaps which end is first, so the range still runs from firstSlot to
        // lastSlot.
        if (bl) {
            lastSlot = cj.slotOf(n5);
            firstSlot = cj.slotOf(n6);
        } else {
            firstSlot = cj.slotOf(n5);
            lastSlot = cj.slotOf(n6);
        }
        // Groups from firstSlot up to lastSlot are visible; the range may wrap around
        boolean bl2 = lastSlot < firstSlot;
        Group[] groupArray = this.groups;
        int n7 = 0;
        // Example with 10 groups, firstSlot 8 and lastSlot 2: groups 0-2 and 8-9 are enabled and
        // 3-7 disabled. Work is done only for groups whose state changes.
        while (n7 < this.groupCount) {
            if (n7 == firstSlot) {
                bl2 = true;
            }
            if (bl2 != ((Node)groupArray[n7]).isRenderingEnabled()) {
                ((Node)groupArray[n7]).setRenderingEnable(bl2);
                if (bl2) {
                    int group = n7;
                    GameModel gameModel = this.model;
                    int count = this.checkpointY.length;
                    for (int i = 0; i < count; i++) {
                        Body item;
                        // Kinds 4 and 6 are spawned only once per checkpoint. Other kinds respawn
                        // each time their group becomes visible, unless kind flag 0x10 is set. A
                        // null acquire leaves the checkpoint unmarked.
                        if (this.checkpointSlot[i] == group && (gameModel.getKindFlags(this.checkpointKind[i]) & 0x10) == 0
                                && (this.checkpointKind[i] != 4 && this.checkpointKind[i] != 6 || !this.checkpointDone[i])
                                && (item = this.acquire(this.checkpointKind[i], -1, this.checkpointZ[i], this.checkpointY[i])) != null) {
                            item.setCheckpointIndex((short) i);
                            item.setAngle(this.angles[i] << 16);
                            this.checkpointDone[i] = true;
                        }
                    }
                    if (this.cars != null && this.cars[0] != null) {
                        this.sortByDepth();
                    }
                    // A markerDepth of -1 means no marker. The start marker takes priority over
                    // the end marker when both fall in this group.
                    int markerDepth = -1;
                    if (this.lastY == group && (this.flags & 2) == 0 && this.cellData.isGrounded()) {
                        markerDepth = this.baseOffset;
                    } else if (this.endLaneY == group && this.endDistance != this.collisionGrid.getEndIndex()) {
                        markerDepth = this.endDistance;
                    }
                    if (markerDepth != -1 && this.showOverlay) {
                        this.placeMarker(0, markerDepth, -81920);
                        this.placeMarker(1, markerDepth, 81920);
                    }
                } else {
                    int group = n7;
                    Body[] bodyArray = this.units;
                    for (int i = 0; i < bodyArray.length; i++) {
                        Body item;
                        short slot = (item = bodyArray[i]).getCheckpointIndex();
                        // Hiding a group removes the checkpoint items (flag 16) spawned for it and
                        // the flag-4194304 bodies in that segment.
                        if (item.isActive() && (item.hasFlag(16L) && slot >= 0 && this.checkpointSlot[slot] == group
                                || item.hasFlag(4194304L) && item.getSegment() == group)) {
                            item.remove();
                        }
                    }
                }
            }
            if (n7 == lastSlot) {
                bl2 = false;
            }
            ++n7;
        }
    }

    private void setTargetZoom(int n, int n2) {
        // A pending target is committed first, so a new fade starts from the previous target
        // rather than from a mid-fade level.
        if (this.bonusPending) {
            this.fadeLevel = this.bonusLevel;
        }
        this.bonusPending = true;
        this.bonusLevel = n;
        this.fadeStart = this.fadeLevel;
        this.fadeDuration = n2;
        this.fadeElapsed = 0;
    }

    public final void paint(Graphics graphics) {
        ScreenState screenState = this.screen;
        int state;
        // Outside states 31 and 29, only the backdrop is drawn. In those two states this method
        // draws nothing.
        if ((state = screenState.state) != 31 && state != 29) {
            this.screen.drawBackdrop(graphics, 0, 0, this.screenWidth, this.screenHeight, false);
            return;
        }
    }
}
