package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class ActorView extends BaseScreen {

    private static final int[] scratchA = new int[4];

    private static final int[] scratchB = new int[4];

    private static final int[] scratchPair = new int[2];

    public static final Transform identityTransform = new Transform();

    private static int tickCount = 0;

    private int attackTimer = 0;

    private boolean active = true;

    private static int viewWidth;

    private static int frameCounter;

    private static int accelRate;

    private static int aspectRatio;

    private Body cameraUnit;

    private World world;

    private Transform cameraTransform;

    private Transform viewTransform;

    private Group[] groups;

    private Transform cameraTransform2;

    private Image2D backdrop;

    public static int mode;

    public static int phase2 = 0;

    private byte unitCount;

    private byte flags;

    private int baseOffset;

    private int endDistance;

    private MeshBatch batch;

    private InputState batchRenderer;

    private int[] cellIndices;

    private static int[][] counters;

    public static int[] scores;

    private int currentPos;

    private int penaltyTimer = 0;

    public Effect renderer;

    private Node[] barNodesA;

    private Node[] barNodesB;

    private Node[] bushNodes;

    private Effect[] barSpritesA;

    private Effect[] barSpritesB;

    private Effect[] bushHolders;

    private int flashTimer;

    private Body cellData;

    private Body[] units;

    private int elapsedTime2;

    public static int heroCount;

    public static int bestLap;

    public static int levelIndex;

    public static boolean alarmOn;

    private TrackBuilder collisionGrid;

    private Bounds[] bounds;

    public int anchorY;

    public int coinCount;

    public static boolean paused2;

    private int pressedFlags;

    private int distance;

    private int fireDelay;

    private static boolean endingStarted = false;

    private int lapCount;

    private boolean hitFlagA;

    private boolean hitFlagB;

    private Session jumpSfx;

    private static boolean confirmPending = false;

    private static int cooldown3 = 0;

    private final int screenWidth = model.getScreenWidth();

    private final int screenHeight = model.getScreenHeight();

    private int pointerX;

    private int pointerY;

    private int dragStartX;

    private int dragStartY;

    private int actionFlags;

    private boolean keysConsumed;

    public int ammoCount;

    private int[] cursorBuffer;

    private int scrollOffset;

    private int redrawFlags;

    private int flashTimer2;

    private static boolean leftHeld;

    private static boolean defeatPending;

    private static int gameEndStep;

    private boolean musicStarted;

    private final TextBuffer labelNone;

    private int bonusMeter;

    private final TextBuffer labelSelect;

    private int comboCount;

    private static boolean blinking;

    private int bonusTimer;

    private int comboMeter;

    private boolean autoPlay;

    public static int abilityLevel;

    public final void onInput(int channel, int[] data) {
        // In battle states and state 28, held action flags are ORed into the caller's key array
        // before screenState and inputHandler see it, so the caller's data[1] is changed as well.
        // isBattleState() also stops sounds the first time it sees a battle state.
        if ((isBattleState() || screenState.current == 28) && actionFlags != 0 && channel == 0) {
            data[1] |= actionFlags;
        }
        screenState.onInput(channel, data);
        inputHandler.onInput(channel, data);
        switch (channel) {
            case 0: {
                if (screenState.isBusy()) {
                    return;
                }
                int keys = data[1];
                int keyCode = data[0];
                // When keysConsumed is set, the held action flags are merged only once and then
                // cleared, so they act like a single press instead of a held key.
                if (actionFlags != 0) {
                    keys |= actionFlags;
                    if (keysConsumed) {
                        actionFlags = 0;
                    }
                }
                switch (screenState.current) {
                    case 28:
                        // These are equality tests, not bit tests, so a combination of keys never
                        // advances. The screen also ignores input until stateTicks reaches 100.
                        if ((keys != 131072 && keys != 4096 && keys != 32) || stateTicks < 100) return;
                        onStateChanged();
                        return;
                    case 29:
                        return;
                    case 32:
                    case 33:
                    case 41:
                        paused2 = hasFlag(131072, keys);
                        if (!(confirmPending)) {
                            Body player = cellData;
                            player.clearControls();
                            player.setBraking(false);
                            pressedFlags = 0;
                            if (hasFlag(32784, keys)) pressedFlags |= 1;
                            if (hasFlag(65600, keys)) pressedFlags |= 2;
                            // Boosting needs elapsedTime2 above 655360 (10.0 with 65536 as 1.0),
                            // at least one lap, and state 32. Releasing the boost keys turns
                            // boosting off again.
                            if (elapsedTime2 > 655360 && lapCount > 0 && screenState.current == 32) {
                                if ((keys & 0x2004) != 0) {
                                    if (!(player.isBoosting())) player.setBoosting(true);
                                } else if (elapsedTime2 > 0) {
                                    cellData.setBoosting(false);
                                }
                            }
                            // Braking returns early, so the bonus key below is ignored while a
                            // brake key is held.
                            if (hasFlag(16640, keys)) {
                                if (player.getSpeed() >> 12 > 0) model.playEffect(4);
                                player.setBraking(true);
                                return;
                            }
                            if (isKeyPressed(keys, keyCode, 4128, 0)) {
                                if (!(blinking)) {
                                    // Starting the bonus needs speed above 163840 (2.5) and
                                    // comboMeter above 1638400 (25.0). A second press while
                                    // blinking ends the bonus instead.
                                    if (cellData.getSpeed() > 163840 && comboMeter > 1638400) {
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
                // Sub-event 0 records the pointer and sets dragStartX to 0 and dragStartY to -1.
                // Sub-event 2 clears the same fields resetInputState() clears.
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

    public final void resetInputState() {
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

    private final void separateUnits(Body unit, int offset, int gapA, Body other, int gapB, boolean flag) {
        int edge;
        if (flag) edge = offset + gapA + gapB;
        else edge = offset - gapA - gapB;
        // push is 8.0 times the velocity gap times 13429/65536, with the gap factor capped at 1.0.
        // For example, a gap of 131072 gives 26858, and push becomes 214864. The largest possible
        // push is 524288.
        int push = FixedMath.mul(524288, Math.min(65536, FixedMath.mul(Math.abs(unit.getVelocity() - other.getVelocity()), 13429)));
        // The unit in cellData never gets offsets or a push here; only other units are moved.
        if (other != cellData) if (flag) {
            unit.setOffsetRight(offset);
            other.setOffsetLeft(edge);
            other.applyPush(push);
        } else {
            unit.setOffsetLeft(offset);
            other.setOffsetRight(edge);
            other.applyPush(-push);
        }
        // Operator precedence makes the threshold (radius sum) >> 2. Lateral separation therefore
        // starts only when the centres are within a quarter of the combined radii.
        if (unit.distanceTo(other) < unit.getRadius() + other.getRadius() >> 2) {
            int position = unit.getLateralPos();
            int otherPosition = other.getLateralTarget();
            // 98304 is 1.5, so each gap is widened by half before the other unit is pushed to the
            // far side.
            int spacingA = FixedMath.mul(gapA, 98304);
            int spacingB = FixedMath.mul(gapB, 98304);
            if (flag && position + spacingA > otherPosition - spacingB) other.setLateralPos(position + spacingA + spacingB);
            else if (!(flag) && position - spacingA < otherPosition + spacingB) other.setLateralPos(position - spacingA - spacingB);
        }
    }

    private static void faceTarget(Body unit, Body target) {
        int position = unit.getLateralPos();
        int targetPosition = target.getLateralPos();
        int speed = target.getSpeed();
        if (!(Body.isFacing(unit, target))) speed -= unit.getSpeed();
        // turn is 3.5 scaled by speed / 9.375 and capped at 3.5. For example, a speed of 307200
        // gives half of that, 114688. The speed is not clamped from below, so a negative relative
        // speed flips the steering sign.
        int turn = FixedMath.mul(229376, FixedMath.div(Math.min(speed, 614400), 614400));
        if (position > targetPosition) unit.steer(-turn);
        else if (position < targetPosition) unit.steer(turn);
        unit.setDrift(0, 0);
    }

    private void spawnHealthBar(int heading, int x, int y) {
        // flashTimer is a cooldown: after a spawn, no bar appears until it falls back to zero.
        if (flashTimer > 0) return;
        Body marker;
        int slot;
        Effect[] sprites = barSpritesA;
        // A free sprite slot out of five must be found before a body is acquired. If all five are
        // active, no body is taken.
        for (slot = 0; slot < 5; slot++) if (!(sprites[slot].isActive())) break;
        if (slot < 5) if ((marker = acquire(20, -1, 0, 0)) != null) {
            marker.setPosition(x, y);
            marker.setHeading(heading);
            Effect effect;
            (effect = sprites[slot]).play(15, true, false);
            Node node;
            GameModel.resetNode(node = barNodesA[slot]);
            GameModel.setRenderLayer(node, 8);
            marker.attachEffect(effect);
            ((Group) marker.getNodes()[1]).addChild(node);
            // 200 is the cooldown read at the top of this method.
            flashTimer = 200;
        }
    }

    public final void spawnSelectionMarker(int heading, int x, int y, int height) {
        Body marker;
        int slot;
        Effect[] sprites = barSpritesB;
        for (slot = 0; slot < 5; slot++) if (!(sprites[slot].isActive())) break;
        if (slot < 5) if ((marker = acquire(20, -1, 0, 0)) != null) {
            marker.setPosition(x, y);
            marker.setHeight(height);
            marker.setHeading(heading);
            Effect effect;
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
        Effect[] sprites = barSpritesB;
        for (slot = 0; slot < 5; slot++) if (!(sprites[slot].isActive())) break;
        if (slot < 5) if ((marker = acquire(20, -1, 0, 0)) != null) {
            marker.setPosition(x, y);
            marker.setHeight(height);
            marker.setHeading(heading);
            Effect effect;
            (effect = sprites[slot]).play(17, true, false);
            Node node;
            GameModel.resetNode(node = barNodesB[slot]);
            GameModel.setRenderLayer(node, 8);
            marker.attachEffect(effect);
            Node[] nodes;
            ((Group) (nodes = marker.getNodes())[1]).addChild(node);
            // tilt the marker around the x and y axes
            ((Group) nodes[1]).getTransform(identityTransform);
            // The axis vectors are unit length (65536), so angleX tilts about x and angleY tilts
            // about y, in that order.
            GameModel.rotate(identityTransform, angleX, 65536, 0, 0);
            GameModel.rotate(identityTransform, angleY, 0, 65536, 0);
            ((Group) nodes[1]).setTransform(identityTransform);
        }
    }

    private void spawnMoveMarker(int index, int x, int lateral) {
        Body marker;
        // Only indices 0 and 1 are served; any other index spawns nothing.
        if (index < 2) if ((marker = acquire(21, -1, 0, 0)) != null) {
            marker.setPosition(x, 0);
            marker.setHeading(0);
            marker.setLateralPos(lateral);
            Effect effect;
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
        (copy = acquire(33, -1, 0, 0)).copyFrom(source);
        return copy;
    }

    private final void buildViewport() {
        int width = screenWidth;
        int height = screenHeight;
        int[] buffer;
        (buffer = cursorBuffer)[2] = screenWidth;
        // buffer[3] must be zeroed before buffer[1] reads it, which makes buffer[1] equal the full
        // height.
        buffer[3] = 0;
        buffer[0] = width;
        buffer[1] = height - cursorBuffer[3];
        Effect.setMode(2);
    }

    private final void addRedrawFlag(int i) {
        // For -1, bit 0x200 is cleared unless flashTimer2 carries it. With flashTimer2 at 512, all
        // bits are kept.
        if (i == -1) i &= 0xfffffdff | flashTimer2;
        redrawFlags |= i;
    }

    private final void applyUnitTurn(int elapsed) {
        switch (screenState.current) {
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
                // In state 39, gameEndStep is a millisecond-style timeline. At ability level 2 it
                // runs 0–4000 leftHeld, then 4000–8000 defeatPending. It then parks at 16000 so
                // both windows stay closed. Other levels use only the first window.
                gameEndStep += elapsed;
                redrawFlags = 0;
                addRedrawFlag(262144);
                if (abilityLevel == 2) {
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
                if (screenState.current == 32) {
                    if (active) {
                        attackTimer = cellData.getTime();
                        active = false;
                    }
                    addRedrawFlag(1);
                }
                if (!(isBattleState())) {
                    scrollOffset -= elapsed;
                    // A single add wraps the offset in a 4000 cycle. For example, 100 minus 250
                    // gives -150, which wraps to 3850. This handles steps of elapsed up to 4000
                    // only.
                    if (scrollOffset < 0) scrollOffset += 4000;
                }
                addRedrawFlag(flashTimer2 = 512);
                // -3 clears bit 2 each frame; line 491 sets it again only when a player unit
                // exists.
                redrawFlags &= -3;
                if (cellData != null) addRedrawFlag(4);
                return;
        }
    }

    private boolean isBattleState() {
        switch (screenState.current) {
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
        // musicStarted makes the sound stop happen once per view, even though this check runs on
        // every input event.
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
            // example, elapsedTime2 at 3276800 (50.0) fills 5 segments. Segments go right to left,
            // 6 pixels apart, each drawn as three slanted lines.
            filled = FixedMath.mul(655360, FixedMath.div(elapsedTime2, 6553600)) >> 16;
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
        // bonusMeter is positive.
        if (bonusMeter <= 0) {
            labelSelect.setLength(0);
            labelSelect.append(text);
            comboCount = 3000;
        }
    }

    private void showMessage(TextBuffer text, boolean flag) {
        labelNone.setLength(0);
        labelNone.append(text);
        // 750 is the short duration and 3000 the long one. Resetting comboCount cancels any label
        // queued by queueMessage.
        bonusMeter = flag ? 750 : 3000;
        comboCount = 0;
    }

    private void showTextId(int textId, boolean flag, boolean flag1) {
        // The shared buffer is taken first and then filled by appendText, so text already holds
        // the string when it is shown.
        TextBuffer text = Effect.getBuffer();
        Effect.appendText(textId);
        showMessage(text, flag1);
    }

    private void awardKill(int slot, int time, Body unit) {
        int seconds;
        int points;
        // One point per 4096 of time, with a minimum of 1. For example, a time of 20480 gives 5
        // points.
        if ((seconds = time >> 12) > 0) points = seconds;
        else points = 1;
        // The else belongs to the shield test. A critical unit with no shield gains 13–16 points;
        // one with a shield loses 6–9, which can make points negative.
        if (unit.isCritical()) if (unit.getShield() <= 0) points += model.random(13, 16);
        else points -= model.random(6, 9);
        int player;
        // Units without a player index (-1) score nothing, but the state-100 message below still
        // runs.
        if ((player = unit.getPlayerIndex()) != -1) {
            counters[player][slot] = points;
            scores[player] += points;
        }
        if (unit.getState() == 100) {
            startCountdown(500);
            currentPos += 1;
            TextBuffer text = Effect.getBuffer();
            Effect.appendValue(GameModel.formatNumber(points));
            Effect.append(new TextBuffer(" "));
            Effect.append(Effect.getText(245));
            // Zeroing bonusMeter first guarantees that queueMessage accepts this text.
            bonusMeter = 0;
            queueMessage(text);
        }
    }

    private void buildBatches() {
        // flag 2 marks a track with separate start and finish lines instead of a closed loop
        int hasFinish = (flags & 2) != 0 ? 1 : 0;
        TrackBuilder track = collisionGrid;
        int lineCount;
        short[][] lines = new short[lineCount = hasFinish != 0 ? 3 : 2][];
        int[] colors = new int[lineCount];
        int[] point = scratchA;
        int[] direction = scratchB;
        int pointCount;
        // Operator precedence applies the shift to the sum: two shorts per point, plus one extra
        // point to close a loop. For example, 10 points on a closed track give 22 shorts.
        lines[0] = new short[(pointCount = track.getPointCount()) + (hasFinish != 0 ? 0 : 1) << 1];
        colors[0] = 13421772;
        int index = 0;
        for (int i = 0; i < pointCount; i++) {
            track.sample(track.getPoint(i), point, null, null);
            lines[0][index] = (short) (point[0] >> 16);
            lines[0][index + 1] = (short) (point[2] >> 16);
            index += 2;
        }
        if (hasFinish == 0) {
            // On a closed track, the last pair repeats the first point so the outline joins up.
            lines[0][index] = lines[0][0];
            lines[0][index + 1] = lines[0][1];
        }
        lines[1] = new short[4];
        colors[1] = 16777215;
        track.sample(baseOffset, point, direction, null);
        FixedMath.normalize(direction);
        // The start mark runs across the track along (dz, -dx), 3.5 to each side of the sampled
        // point. The shift applies after the addition, giving whole-unit map coordinates.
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
            // Each unit's batch is merged into the shared batch, then emptied and hidden, so it
            // must not also be drawn on its own.
            unitBatch.clear();
            unitBatch.setVisible(false);
        }
    }

    private final void projectUnit(int[] out, Body unit) {
        int[] position;
        (position = scratchB)[0] = unit.getWorldX();
        position[1] = unit.getWorldY() + 29491;
        position[2] = unit.getWorldZ();
        GameModel.project(out, position, viewWidth, frameCounter, viewTransform);
        int bottom = 0 + frameCounter;
        int x = out[0];
        int y = out[1];
        // off-screen units are pinned to the bottom edge by their lateral offset from the player
        if (x == Integer.MAX_VALUE) {
            int offset = unit.getLateralPos() - cellData.getLateralPos();
            // An unprojectable unit is placed half the view width per 65536 of lateral offset from
            // accelRate, with rounding. For example, width 240 and offset 65536 give accelRate +
            // 120.
            x = accelRate + (FixedMath.mul(viewWidth << 15, offset) + 32768 >> 16);
            y = bottom;
        }
        // Results are clamped to [0, viewWidth] and [0, screenHeight], so labels never leave the
        // screen area.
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
        int place = unit.getPlace() + 1;
        TextBuffer text = Effect.getBuffer();
        model.formatPlace(place, false, text);
        Effect.drawText(text, 1, x + 1, y + 1, 33);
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
        if (alarmOn) {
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
        // An idle effect is started here and drawn only from the next call onward.
        if (jumpSfx.isActive()) jumpSfx.draw(graphics, x, y);
        else jumpSfx.start(54, 4);
    }

    private byte findRegion(int x, int y, int layer) {
        for (byte index = 0; index < unitCount; index++) {
            Bounds region = bounds[index];
            // Bounds are inclusive, and the first matching region wins. -1 means no match.
            if (x >= region.left && x <= region.right && y >= region.top && y <= region.bottom) return index;
        }
        return -1;
    }

    private void endBonus() {
        blinking = false;
        bonusTimer = 0;
        setTargetZoom(4915200, 500);
    }

    private void drawComboMeter(Graphics graphics, int x, int y) {
        // Same scale as drawCombo: 6553600 fills all 10 segments.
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
        return cellData;
    }

    public final TrackBuilder getMap() {
        return collisionGrid;
    }

    public final void onIdleTick() {
        distance += 1;
        fireDelay = 3500;
        onResume2(5);
        if (mode == 3 || mode == 7) {
            int lapTotal = model.getLapCount();
            // The trait mask is bit 33, which needs the long literal. This fires only when at most
            // one lap remains, and plays the cue once per matching unit.
            if (lapTotal - distance <= 1) for (int i = 0; i < units.length; i++) if (units[i] != null && units[i].hasTrait(8589934592L)) {
                units[i].setAction((short) 17);
                CommandStream.play(26);
            }
        }
    }

    public final void onPause() {
        onResume2(7);
        screenState.setState(34);
    }

    private void checkMusicEnd() {
        if (screenState.isDone()) {
            model.stopSounds();
            screenState.schedule(0, 6);
        }
    }

    private void playTurnSound() {
        // The state is set before the outcome text so the message belongs to the new state.
        if (canAdvance()) screenState.setState(34);
        else screenState.setState(35);
        byte outcome = resolveOutcome();
        if (mode != 3 && mode != 7) switch (outcome) {
            case 1:
                showTextId(223, true, false);
                break;
            case 2:
                showTextId(222, true, false);
                break;
            case 3:
                // Outcome 3 uses its own text in mode 2.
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
            screenState.setState(34);
            showTextId(199, true, false);
            autoPlay = true;
        } else {
            screenState.setState(35);
            showTextId(200, true, false);
            autoPlay = false;
        }
    }

    public final void onResume() {
        screenState.setState(35);
        showTextId(255, true, false);
    }

    private void playRandomCue() {
        switch (model.random(1, 3)) {
            case 1:
                CommandStream.play(19);
                return;
            case 2:
                CommandStream.play(20);
                return;
            case 3:
                CommandStream.play(21);
                break;
            default:
                break;
        }
    }

    public final void onStateChanged() {
        ScreenState info = screenState;
        switch (info.current) {
            case 28:
                screenState.transitionTo(31);
                return;
            case 30:
                cooldown3 = 3000;
                screenState.setState(32);
                return;
            case 33:
                confirmPending = false;
                break;
            case 34:
            case 35:
            case 36: {
                if (mode != 4 && mode != 5) {
                    if (model.isCareer()) {
                        screenState.setState(40);
                        return;
                    }
                    screenState.setState(38);
                    return;
                }
                int nextState;
                if (model.isCareer()) nextState = 40;
                else nextState = 38;
                switch (mode) {
                    case 4:
                        // In mode 4, hitFlagA moves to mode 5 and restarts through state 31
                        // without reaching nextState.
                        if (hitFlagA) {
                            mode = 5;
                            screenState.transitionTo(31);
                            return;
                        }
                        mode = 4;
                        break;
                    case 5:
                        // Mode 4 is chosen only when both flags are set; every other case stays in
                        // mode 5.
                        if (!(hitFlagA) && !(hitFlagB)) mode = 5;
                        else if (hitFlagA && hitFlagB) mode = 4;
                        else mode = 5;
                        break;
                    default:
                        return;
                }
                screenState.setState(nextState);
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
        // Outcomes 1–3 map straight across; any other value gives phase 0.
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

    private void updateTurn() {
        if (!Settings.enabled) return;
        GameModel game;
        (game = model).addCredits(cellData.getScore() + cellData.getBonus());
        if (game.isCareer()) {
            byte track = game.getTrack();
            if (canAdvance()) game.unlockNext(model.getTrack());
            // lapStart is captured before saveResult, so the getBest calls after saving compare
            // the new best against the old one.
            game.lapStart = GameModel.getBest(track);
            game.saveResult(track, getTurnPhase());
            model.improvement = 0;
            model.previousBest = 0;
            model.bonusAmount = 0;
            model.ticks = tickCount;
            if (GameModel.getBest(track) - model.lapStart > 0) {
                model.improvement = GameModel.getBest(track) - model.lapStart;
                model.previousBest = model.lapStart;
            } else {
                model.improvement = 0;
                if (!(canAdvance())) game.lapStart = 0;
            }
            int unlock = model.getNextUnlock();
            model.messageId = -1;
            model.rewardName = -1;
            model.nextUnlock = unlock;
            // Only unlock indices 0–6 get a message: 133 when credits fall short, 135 otherwise.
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
        // Saving happens even outside career, after the credits are added.
        game.save();
    }

}
