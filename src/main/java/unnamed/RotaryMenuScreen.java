/*
 * Runs a menu screen with three jobs: a tick-sliced asset load, a scrolling 2D area map with an
 * animated unlock sequence, and an M3G character viewer. The ScreenState drives it: update does
 * the work of state.current each tick, onEnterState prepares data when a state is entered,
 * onAction handles menu actions, and paint hands drawing to state.draw, which calls back into
 * drawItem, drawElement and appendText. Loading in states 5 and 6 must finish before the character
 * states run, because it builds the arm, backdrop and per-slot nodes that those states attach to
 * the world made by setupScene. The unlock sequence is the phase field, stepped by stepAnimation
 * and entered through setPhase, and onAction ignores actions while it runs. Touches are hit-tested
 * during drawing, turned into key bits in pendingKeys, and merged into the next key event by
 * handleInput.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * Most state is per instance, but the viewport values, markerAngle, firstStep, focusSlot,
 * effectsEnabled and scratchPose are static and shared by every instance.
 */
final class RotaryMenuScreen extends BaseScreen {

// Runtime fields

private int selectedIndex = 0;
private int scanIndex; // index of current entry being scanned
private int matchedCount; // number of matching entries found
private int loadProgress; // progress value (0-100)
/**
 * Counted once when loading begins and used as the divisor of the 10 to 60 progress band.
 */
private int flaggedCount; // total entries with flag 0x02
/**
 * Set to model count + 8 when loading begins; when loadStep reaches it, progress is forced to 95.
 */
private int loadStepCount; // total number of load steps
/**
 * Advanced by one per tick in the 60 to 95 band; values 0 to 7 pick a fixed asset step and larger
 * values build slot loadStep - 8.
 */
private int loadStep;
/**
 * Only decremented in the shown code; while it is above zero, a scan tick returns without touching
 * the entry table.
 */
private int pauseTicks = 0;           // ticks remaining to wait before scanning next entry
/**
 * In the line-up view applyRotation offsets the camera by this index, so changing it slides the
 * view to another character.
 */
private byte rosterIndex = -1;       // position of the shown character in the roster
private byte shownCharacter = -1;       // id of the character currently shown
/**
 * Forms a two-call latch with rotationStarted in applyRotation; drawElement keeps the character
 * parts hidden until it is true.
 */
private boolean ready = false;    	// set once the first camera poses have been applied

// 3D render data

private Camera camera;
/**
 * Filled by GameModel.lookAt from cameraPose in applyRotation and handed to the camera on every 3D
 * draw.
 */
private Transform cameraTransform;
/**
 * One buildCharacter node array per line-up entry, created on entering states 22 and 23; update
 * only runs the camera for those states once this exists.
 */
private Node[][] lineupNodes;
private Node[] activeNodes;     // nodes of the single shown character ([0] = root)
/**
 * Both backdrops are built at load step 7, share texture 78 and are scaled to a tenth; the line-up
 * one is added by onEnterState, the single one by selectSlot.
 */
private Node lineupBackdrop;             // backdrop mesh for the line-up view
private Node singleBackdrop;             // backdrop mesh for the single view
private World world = null;            // scene graph
private Transform scaleFlip;    // scale(-1,-1,1)
private Transform rotate180;    // 180 degree rotation about Y
/**
 * Wrapped by FixedMath.wrapAngle and advanced only in viewMode 2; setupScene and loadPose reset it
 * to 0.
 */
private int rotation;         // camera orbit angle (fixed-point)
/**
 * Allocated by setupScene, so loadPose and applyRotation need setupScene to have run first.
 */
private int[] cameraPose;       // camera eye (0-2) and target (3-5), fixed point

// Screen / viewport dims

private static int viewportY;
/**
 * Viewport values are written by setupScene and read by the 3D draw; being static, the latest
 * setupScene call sets them for every instance.
 */
private static int viewportW;
private static int viewportH;
/**
 * Recomputed with the viewport and passed to setPerspective again on each 3D draw.
 */
private static int viewAspect; // viewport aspect ratio (16.16 fixed point)

/**
 * Fed ticks in states 24, 25 and 26, with a null second argument.
 */
private PacketReader scriptReader = new PacketReader(null, this);
/**
 * Read at construction and refreshed at the start of every paint call.
 */
private int screenWidth = model.getScreenWidth();
private int screenHeight = model.getScreenHeight();

// Cursor / marker (rotary input screens)
private static int markerAngle = 60;   // marker angle in degrees
/**
 * Inner end of the red marker line drawn by drawElement; the outer end is 7 pixels further out
 * along markerAngle, which is reset to 60 on entering states 5 and 6.
 */
private short markerRadius = 20;     // cursor arc radius (pixels)
/**
 * Map scroll offset, eased toward targetX/targetY by stepAnimation and subtracted from the map
 * centre in drawItem.
 */
private int offsetX;
private int offsetY;
/**
 * Horizontal jitter added to the map position while bobbing is set, and 0 otherwise.
 */
private int bounceX;

/**
 * Scroll goal set by centerOnSelection, moveCursorTo and setTarget; the last two leave it
 * unchanged in state 27.
 */
private int targetX;
private int targetY;
private int moveTicks;

// Effects / animation
private Tween bubbleEffect = new Tween();
/**
 * Highlight on the active slot in phases 0 and 8; drawItem restarts it with 67 whenever it has
 * stopped. bubbleEffect above is started with sprite 14 when the completion notice first shows in
 * state 25.
 */
private Tween selectEffect = new Tween();
/**
 * Per-step item effect, restarted for each step of the unlock sequence and drawn on marks in
 * stepStates value 1; stepAnimation only advances it in state 27.
 */
private Tween cursorEffect = new Tween();
/**
 * Pair of area effects started by setPhase(7) from GameTables.slotSprites; phase 7 ends as soon as
 * A stops running.
 */
private Tween pathEffectA = new Tween();
private Tween pathEffectB = new Tween();


// Phase / state-machine

private int[] stepStates = new int[5];    // per-step visibility flags
/**
 * Phases 1 to 7 are the unlock sequence started by loadPending, 0 is idle and 8 is finished;
 * stepStates above holds one mark value per step: 0 draws nothing, 1 plays the step effect, 3
 * draws the step icon.
 */
private int phase;                     // current phase (0-8)
private int phaseTicks;               // ticks elapsed in current phase
/**
 * Step animated in phase 1; counts up to the area's step count, which ends the phase.
 */
private int stepIndex;                   // position in stepStates array
private int pathTicks;                // pixels drawn along the current path segment
private int pathSegment;              // current path segment index
/**
 * 1 grows the step ring, 2 holds it, 3 shrinks it and returns to state 25; it is 0 outside state
 * 27.
 */
private int exitPhase;                 // exit animation sub-phase (0-3)

// Oscillation bob table (8 entries, values -2..+2)
private static final int[] bobOffsets = {-2, -1, 0, 1, 2, 1, 0, -1};
/**
 * Set while a step waits to show in phase 1, which makes the map jitter.
 */
private boolean bobbing;
/**
 * Step ring radius in pixels: 7 collapsed and 38 fully open; phase 4 and exit phase 3 shrink it by
 * 6 per call, exit phase 1 grows it by 4.
 */
private int radius;

/**
 * First global step number of the current area, set by resetRing; drawSlotRing and the state 27
 * touch test count steps from it.
 */
private static int firstStep = 0;
/**
 * Set by action 24 in trial mode and consumed by the career reset of action 10 to choose the next
 * state.
 */
private boolean pendingRetry;

/**
 * True while the path to a newly unlocked slot is drawn; slot navigation and the confirm action
 * wait for it to clear.
 */
private boolean moving;
/**
 * Slot the unlock path runs to: phase 6 draws from slot focusSlot - 1 to focusSlot, and
 * setPhase(8) commits it and resets it to -1.
 */
public static int focusSlot = -1;
/**
 * Set and cleared by packet opcode 8; states 24 and 26 stay where they are while it is true.
 */
private static boolean effectsEnabled = false;

// Trigger / pending action

private int pendingAction;

// Sprite overlays
private Node leftArm;
/**
 * Both arms are built at load step 6 and handed to every buildCharacter call, so all characters
 * share these two nodes.
 */
private Node rightArm;

/**
 * Indexed by slot and sized by the model count at load start; slotHidden and slotDirty are cleared
 * each time a slot's nodes are built or shown.
 */
private Node[][] slotNodes;
private boolean[] slotHidden;
private boolean[] slotDirty;

// Camera poses (eye x,y,z and target x,y,z)
private static final int[][] poseTable = {
    { 72089, 6553, 0, 0, 6553, 0 },
    { 34078, 7864, 38010, 0, 3276, -6553 },
    { -19005, 7864, 26214, 16384, -3932, -19660 },
    { -29491, 6553, -42598, -6553, 4587, -30801 },
    { -26214, 16384, 52428, 3276, 13107, 0 },
    { -29491, 18350, 29491, 0, 3276, 0 }
};

/**
 * Set by the first applyRotation call and cleared by the second, which sets ready.
 */
private boolean rotationStarted;
/**
 * Two-element output buffer for FixedMath.rotate; static, so every call and instance reuses it.
 */
private static final int[] scratchPose = new int[2];

/**
 * Result of model.takeUnlocks; a non-null value starts the unlock sequence.
 */
private int[] pendingIds;
/**
 * -1 means no touch; set on pointer press and cleared on release or once a touch has been turned
 * into keys.
 */
private int touchX;
private int touchY;
/**
 * Key bits gathered from touches; handleInput ORs them into data[1] of the next key event and then
 * clears them.
 */
private int pendingKeys;
/**
 * Counts down by tick delta in update; at zero a visible message is hidden.
 */
private int messageTimer;
private boolean messageVisible;

// Pending slot selection

private int pendingSlot;
/**
 * With pendingSlot, which is -1 when empty, holds a roster move from moveSelection until
 * flushPending applies it; the sign of the direction picks the slide.
 */
private int pendingDirection;

/**
 * menuIndex picks a label from labelIds and, with subIndex, a stage; actions 38 and 39 keep it
 * below countAvailableSlots(), which is at most 7, matching the seven labels.
 */
private int menuIndex;
private int subIndex;
private short[] labelIds;

/**
 * Starts the unlock sequence idle with a collapsed ring of radius 7, no touch and no pending
 * selection. No assets are loaded here; update loads them while the state is 5 or 6.
 */
public RotaryMenuScreen(GameModel gm, StringTable strings,
                         ScreenState state, GameConfig config) {
    super(gm, strings, state, config);
    new Tween();
    new Tween();
    phase = 0;
    phaseTicks = 0;
    stepIndex = 0;
    pathTicks = 0;
    pathSegment = 0;
    exitPhase = 0;
    bobbing = false;
    radius = 7;
    pendingAction = -1;
    rotationStarted = false;
    new TextBuffer(256);
    touchX = -1;
    touchY = -1;
    pendingKeys = 0;
    pendingSlot = -1;
    pendingDirection = 0;
    menuIndex = 0;
    subIndex = 0;
    labelIds = new short[] { 279, 280, 281, 282, 283, 284, 285 };
	}

/**
 * Zero sends the next loading tick back to the counter-initialising branch, so the whole load runs
 * again.
 */
public final void resetLoading() {
    loadProgress = 0;
}

public final void onPause() {
    model.pause();
}

/**
 * Sleeps the calling thread for half a second, then reruns pendingAction unless the state is 19;
 * before any state sets it, that action is -1.
 */
public final void onResume() {
    int action = state.current;

    // Small delay (500ms) before resuming
    try {
        Thread.sleep(500L);
    } catch (Exception e) {
    }

    if (action != 19) {
    	model.runAction(pendingAction);
    }
}

/**
 * Releases cached types 2, 1 and 5, sets the audio state and frees asset slots 2, 0 and 1, the
 * same three slots committed at the end of loading, before leaving the screen.
 */
public final void release() {
	    ResourceCache assets = model.getAssets();
	    assets.releaseType(2);
	    assets.releaseType(1);
	    assets.releaseType(5);

	    GameModel.setAudioState(2L, 0);

	    // Free all asset slots
	    model.freeAssetSlot(2);
	    model.freeAssetSlot(0);
	    model.freeAssetSlot(1);

	    model.leaveScreen(false);
}

/**
 * Advances the state machine by ticks, runs the message timer, then does the work of the current
 * state. Any exception is printed and the rest of the tick is dropped; the next call starts again
 * from the top.
 */
public final void update(int ticks) {

	try {
    GameModel gm = model;
    ScreenState state = this.state;
    int dt = ticks;
    state.update(dt);

    RotaryMenuScreen self = this;

    // First update message timeout
    if (messageTimer > 0) {
        self.messageTimer -= dt;
        if (self.messageTimer <= 0 && self.messageVisible) {
            self.state.hideMessage();
            self.messageVisible = false;
        }
    }

    int gameState = state.current;

    switch (gameState) {

      // Loading is split by loadProgress into bands and each call does one band's work and
      // returns: below 10 sets up counters, 10 to 59 loads sprite sheets, 60 to 94 builds assets
      // one step at a time, 95 to 99 commits asset slots, and 100 chooses the next state. Every
      // branch returns, so nothing falls into case 11.
      case 5:    // loading assets
      case 6: {
            int deltaMs = dt;
            RotaryMenuScreen self2 = this;

            ResourceCache assets = gm.getAssets();

            // Cooperative sleep to yield CPU
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
            Thread.yield();

            // Phase 0: initialise load counters
            if (self2.loadProgress < 10) {
                gm.releaseGroup(2);
                self2.matchedCount = 0;
                self2.flaggedCount = 0;
                self2.scanIndex = 0;
                self2.loadStep = 0;
                // Entries are stored in pairs: entries[2i] is an id and entries[2i + 1] its flags;
                // only entries with bit 0x02 are counted here and loaded in the next band.
                for (int i = 0; i < gm.entryCount; i++) {
                    long v = GameModel.entries[(i << 1) + 1];
                    if (((v & 0x02L) != 0)) self2.flaggedCount += 1;
                }
                // These arrays are sized before the build steps index them with loadStep - 8.
                int count = gm.getModelCount();
                self2.slotNodes = new Node[count][];
                self2.slotDirty = new boolean[count];
                self2.slotHidden = new boolean[count];
                // Steps 0 to 7 are fixed asset loads, and each model then gets one step (8 +
                // slot). With 7 models, loadStepCount is 15.
                self2.loadStepCount = count + 8;
                self2.loadProgress = 10;
                return;
            } else if (self2.loadProgress < 60) {
                // Pause between entries
                if (self2.pauseTicks > 0) {
                    self2.pauseTicks -= deltaMs;
                    return;
                }
                // Try to load one entry per tick; an entry that fails is retried on the next tick
                int loaded = 0;
                // Entries without flag 0x02 advance with no load. A flagged entry advances
                // scanIndex only when SpriteSheet.load reports success. The loop ends after one
                // success or failure, or when the table is exhausted.
                while (loaded < 1 && self2.scanIndex < gm.entryCount) {
                    int off = self2.scanIndex << 1;
                    int id = (int) GameModel.entries[off];
                    long flag = GameModel.entries[off + 1];
                    if (((flag & 0x02L) != 0)) {
                        boolean found = SpriteSheet.load(assets, id);
                        if (found) {
                            loaded += 1;
                            self2.matchedCount += 1;
                        } else {
                            break;
                        }
                    }
                    self2.scanIndex += 1;
                    self2.pauseTicks = 0; // reset pause for next entry
                }
                // Update load progress proportionally
                if (self2.flaggedCount > 0) {
                    // Multiplying before dividing keeps precision: 3 of 4 loaded gives 10 + 150 /
                    // 4 = 47, and all loaded gives exactly 60, which moves to the next band. Until
                    // every flagged entry has loaded, progress stays below 60.
                    self2.loadProgress = 10 + 50 * self2.matchedCount / self2.flaggedCount;
                    return;
                } else {
                    // With no flagged entries the band is skipped at once, which also avoids
                    // dividing by zero.
                    self2.loadProgress = 60;
                    return;
                }
            } else if (self2.loadProgress < 95) {
                // Load images, models and character nodes (one step per tick)
                switch (self2.loadStep) {
                    case 0:
                        assets.getImage2D(77);
                        break;
                    case 1:
                        // Step 1 loads nothing but still uses one tick and one progress step.
                        break;
                    case 2:
                        assets.getCached(73, 2);
                        break;
                    case 3:
                        assets.getCached(75, 2);
                        break;
                    case 4:
                        assets.getCached(3, 1);
                        break;
                    case 5:
                        assets.getCached(2, 1);
                        break;
                    case 6: {
                        // Prepare arm nodes
                        Image2D tex = assets.getImage2D(77);
                        // Both arms get texture 77 and render layer 8; they are kept in fields so
                        // every character built afterwards receives them.
                        Node leftNode = assets.getNodeFromTable(1044);
                        Node rightNode = assets.getNodeFromTable(1029);
                        GameModel.applyTexture(leftNode, tex);
                        GameModel.setRenderLayer(leftNode, 8);
                        self2.leftArm = leftNode;
                        GameModel.applyTexture(rightNode, tex);
                        GameModel.setRenderLayer(rightNode, 8);
                        self2.rightArm = rightNode;
                        break;
                    }
                    case 7: {
                        // Prepare backdrop mesh nodes
                        Image2D backdropTexture = assets.getImage2D(78);
                        self2.lineupBackdrop = assets.getObject(97);
                        GameModel.applyTexture(self2.lineupBackdrop, backdropTexture);
                        self2.singleBackdrop = assets.getObject(98);
                        GameModel.applyTexture(self2.singleBackdrop, backdropTexture);
                        ((Transformable)self2.lineupBackdrop).setScale(0.1f, 0.1f, 0.1f);
                        ((Transformable)self2.singleBackdrop).setScale(0.1f, 0.1f, 0.1f);

                        self2.scaleFlip = new Transform();
                        self2.scaleFlip.postScale(-1.0f, -1.0f, 1.0f);

                        self2.rotate180 = new Transform();
                        self2.rotate180.postRotate(180.0f, 0.0f, 1.0f, 0.0f);
                        break;
                    }
                    default: {
                        // Build character nodes
                        int slot = self2.loadStep - 8;
                        RotaryMenuScreen self3 = self2;
                        GameModel game = self2.model;
                        ResourceCache characterAssets = game.getAssets();
                        Image2D tex = characterAssets.getImage2D(game.getTextureId(slot));
                        Node bodyMesh = characterAssets.getNodeFromTable(game.getBodyMeshId(slot));
                        ResourceCache.duplicateAppearance(bodyMesh);
                        Node headMesh = characterAssets.getNodeFromTable(game.getHeadMeshId(slot));
                        Node extraMesh = characterAssets.getNodeFromTable(game.getExtraMeshId(slot));
                        GameModel.applyTexture(bodyMesh, tex);
                        GameModel.applyTexture(headMesh, tex);
                        // The extra mesh is optional; when it is null it is skipped here and null
                        // goes on to buildCharacter.
                        if (extraMesh != null) {
                            characterAssets.getImage2D(77);
                            GameModel.applyTexture(extraMesh, tex);
                        }
                        // The returned array is used by role later: [0] is the root added to the
                        // world, [1] is rescaled, entries 5, 8, 9, 10 and 11 are re-textured when
                        // shown, and 4, 6, 7, 12 and 27 are switched on or off.
                        Node[] nodes = game.buildCharacter(slot, bodyMesh, headMesh, extraMesh, null, null, null, null, null,
                                         self3.leftArm, self3.rightArm, null, true);
                        self3.slotNodes[slot] = nodes;
                        self3.slotHidden[slot] = false;
                        self3.slotDirty[slot] = false;
                        break;
                    }
                }
                self2.loadStep += 1;
                // 35 / loadStepCount is integer division, done before the multiplication. With
                // loadStepCount 15 each step adds 2 (62, 64 ... 88), and the last step is then forced
                // to 95.
                self2.loadProgress = 60 + 35 / self2.loadStepCount * self2.loadStep;
                // Without this, 15 steps leave progress at 60 + 2 * 15 = 90, still inside this
                // band, and the next tick would build slot 7 past the end of slotNodes. When
                // loadStepCount exceeds 35, 35 / loadStepCount is 0 and progress sits at 60 until
                // this line.
                if (self2.loadStep == self2.loadStepCount) {
                    self2.loadProgress = 95;
                }
                return;
            } else if (self2.loadProgress < 100) {
                GameModel game = self2.model;
                // Commits asset slots 2, 0 and 1 in one tick; release frees the same three.
                game.commitAssetSlot(2);
                game.commitAssetSlot(0);
                game.commitAssetSlot(1);
                self2.loadProgress = 100;
                return;
            } else {
                // A pending event or scene takes model.getNextState(), replaced by 25 with slot 6
                // selected once completion reaches 99 and has not been noticed. Play mode 2 uses
                // the next state unless it is -1; otherwise the state pickMainMenu returns.
                if (gm.isEventPending() || gm.isScenePending()) {
                    int pending = self2.model.getNextState();
                    if (self2.model.getCompletion() >= 99 && !self2.model.isCompletionNoticed()) {
                        pending = 25;
                        GameModel game = self2.model;
                        self2.model.currentSlot = 6;
                        game.selectedSlot = 6;
                        self2.selectedIndex = 6;
                    }
                    // fall back to state 21 when no next state is set
                    self2.state.setState(pending != -1 && pending != 0 ? pending : 21);
                } else if (gm.getPlayMode() == 2) {
                    int pending = self2.model.getNextState();
                    self2.state.setState(pending != -1 ? pending : (int) self2.pickMainMenu());
                } else {
                    self2.state.setState(self2.pickMainMenu());
                }
                return;
            }
      }

      // The single-character view turns the camera every tick.
      case 11: {
          applyRotation(ticks);
          return;
      }

      // Saves on every tick spent in state 20.
      case 20:
        model.saveData();
        return;

      // The line-up camera runs only after onEnterState has built lineupNodes; until then the tick
      // leaves the switch with no camera update.
      case 22: case 23: {
    	  sfx.setEnabled(true);
          if (lineupNodes != null) {
              applyRotation(ticks);
              return;
          }
          break;
      }

      // Waits for a packet to clear effectsEnabled, then moves to state 15.
      case 24: {
    	  	scriptReader.update(ticks, null);
            if (!effectsEnabled) {
                state.setState(15);
                return;
            }
            break;
      }

      // Map state: script, unlock animation and scroll, with sfx enabled only when the selected
      // slot is unlocked.
      case 25: {
    	  scriptReader.update(ticks, null);
    	  stepAnimation(ticks);
          sfx.setEnabled(this.model.isSlotUnlocked(selectedIndex));
          return;
      }

      // Once the script clears effectsEnabled, selects the slot and goes to state 22, or in game
      // mode 2 starts the stage at once with the default character.
      case 26: {
    	  scriptReader.update(ticks, null);
          if (!effectsEnabled) {
            setCurrent(selectedIndex, 3);
            this.model.setReturnState(25);
            if (this.model.getGameMode() == 2) {
              shownCharacter = GameModel.getDefaultCharacterId();
              this.model.setCharacter(shownCharacter);
              setCurrent(selectedIndex, 3);
              commitSelection();
              return;
            }
            state.setState(22);
            return;
          }
          break;
      }

      // Step ring state: the same animation as 25 without the script reader.
      case 27: {
    	  stepAnimation(ticks);
          sfx.setEnabled(this.model.isSlotUnlocked(selectedIndex));
          return;
      }

      default: {
    	  	sfx.setEnabled(true);
            break;
      }
    }
  } catch (Exception ex) {
    ex.printStackTrace();
  }
}

/**
 * Sizes are reread every frame so layout follows screen changes; the model overlay is drawn after
 * the state so it stays on top.
 */
public final void paint(Graphics g) {

	// 1. Get current screen dims
    screenWidth = model.getScreenWidth();
    screenHeight = model.getScreenHeight();

    // 2. Let the state machine draw the screen
    state.draw(g, 0, 0, screenWidth, screenHeight, true);

    // 3. Let the model draw its overlay
    model.drawOverlay(g);
}

/**
 * Used on entering states 25 and 27 to aim the scroll at the selected slot; clearing moving lets
 * navigation actions through.
 */
private void centerOnSelection() {
    // Scroll the map to the selected slot
    targetX = model.getSlotX(selectedIndex);
    targetY = model.getSlotY(selectedIndex);
    moveTicks = 200;
    moving = false;
}

/**
 * Ignored in state 27, so the scroll target stays on the area while the step ring is shown.
 */
private void moveCursorTo(int slotIndex) {

	ScreenState state = this.state;
    if (state.current == 27) return;

    targetX = model.getSlotX(slotIndex);
    targetY = model.getSlotY(slotIndex);
    moveTicks = 0;
}

/**
 * Same state 27 guard as moveCursorTo, for map points chosen by setPhase.
 */
private void setTarget(int x, int y) {

	ScreenState state = this.state;
    if (state.current == 27) return;

    this.targetX = x;
    this.targetY = y;
    this.moveTicks = 0;
}

/**
 * Per-tick animation for states 25 and 27: picks the bob offset, advances the unlock phase or the
 * state 27 ring, eases the map scroll and steps the tweens.
 */
private void stepAnimation(int ticks) {

    // Only even bobOffsets entries are read because the index is random(0, 3) << 1.
    if (bobbing) {
        // Bobbing background scroll offset
        bounceX = bobOffsets[model.random(0, 3) << 1];
    } else {
        bounceX = 0;
    }

    // 2. Update animation phases (skip if in exit screen)
    ScreenState state = this.state;
    if (state.current != 27) {
        switch (phase) {
            case 1: { // cycle through the steps of the slot
                // phaseTicks rises by 2 per call while in this phase, here and after the switch,
                // so it stays even and the exact test for 10 is reached: a waiting step shows its
                // effect at 10, and the next step starts at 50 or more.
                if (phaseTicks >= 50) {
                    if (stepStates[stepIndex] == 3) {
                        int slot = model.getActiveSlot();
                        int itemId = model.getStepItem(slot, stepIndex);
                        int effectId = GameModel.getItemEffectId(itemId);
                        cursorEffect.start(effectId, 0);
                        phaseTicks = 0;
                        stepIndex += 1;
                        // Advance to next step
                        if (stepIndex == model.getStepCount(model.getActiveSlot())) {
                            setPhase(2);
                            break;
                        }
                        stepStates[stepIndex] = 1;
                        bobbing = true;
                    }
                } else if (phaseTicks == 10) {
                    if (stepStates[stepIndex] == 1) {
                        int slot = model.getActiveSlot();
                        int itemId = model.getStepItem(slot, stepIndex);
                        int effectId = GameModel.getItemEffectId(itemId);
                        cursorEffect.start(effectId, 0);
                        stepStates[stepIndex] = 3;
                        bobbing = false;
                    }
                }
                phaseTicks += 1;
                break;
            }
            case 2: {
                // Phases 2 and 3 are timed pauses of 8 and 30 ticks; drawSlotRing flashes the
                // bands during phase 2 and highlights the first step in phase 3.
                if (phaseTicks > 8) setPhase(3);
                break;
            }
            case 3: {
                if (phaseTicks > 30) setPhase(4);
                break;
            }
            case 4: { // ring shrinks
                // From 38 the radius goes 32, 26, 20, 14, 8, 2, so phase 5 starts six calls after
                // the 8-tick wait.
                if (phaseTicks > 8) {
                    if (radius >= 7) radius -= 6;
                    if (radius < 7) setPhase(5);
                }
                break;
            }
            case 5: {
                if (phaseTicks > 8) {
                    // Reaching slot 6 ends the sequence on the step ring state with no path;
                    // setPhase(8) runs first and its slot assignments are then overwritten with 6.
                    if (model.getActiveSlot() >= 6) {
                        setPhase(8);
                        model.selectedSlot = 6;
                        selectedIndex = 6;
                        model.currentSlot = 6;
                        state.setState(27);
                    } else {
                        setPhase(6);  // animate the path to the next slot
                    }
                }
                break;
            }
            case 6: { // draw the path towards the focused slot
                pathTicks += 1;
                // Index focusSlot - 1 gives the route from the previous slot into focusSlot.
                int[] pose = this.getPathPoints(focusSlot - 1);
                int startX = 0, startY = 0, endX = 0, endY = 0;
                switch (pathSegment) {
                    case 0: startX = pose[0]; startY = pose[1]; endX = pose[2]; endY = pose[3]; break;
                    case 1: startX = pose[2]; startY = pose[3]; endX = pose[4]; endY = pose[5]; break;
                    case 2: startX = pose[4]; startY = pose[5]; endX = pose[6]; endY = pose[7]; break;
                    default: break;
                }
                // endX and endY hold the segment end point. A segment counts as drawn once pathTicks
                // exceeds both its x and y extent, which means its longer axis.
                int extentX = Math.abs(endX - startX);
                int extentY = Math.abs(endY - startY);
                // From (10, 0) to (40, 20) the extents are 30 and 20, so the segment completes
                // when pathTicks reaches 31.
                if (pathTicks > extentX && pathTicks > extentY) {
                    pathSegment += 1;
                    pathTicks = 0;
                    if (pathSegment >= 3) setPhase(7);
                }
                break;
            }
            case 7: { // final selection effect — two sub-animations
                // B is stepped only while A runs, so the length of A decides when the phase ends.
                if (pathEffectA.isRunning()) {
                    pathEffectB.step(ticks);
                    pathEffectA.step(ticks);
                } else {
                    setPhase(8);
                    state.pushState(15);
                }
                break;
            }
            default:
                break;
        }
        // Counts ticks in every phase, including 0 and 8.
        phaseTicks += 1;

    } else if (state.current == 27) {
        // Exit screen radius expand → collapse
        if (exitPhase == 1) {
            if (radius < 38) {
                radius += 4;
            } else {
                radius = 38;
                exitPhase = 2;
            }
        } else if (exitPhase == 3) {
            // Shrinks by 6 until below 7, then returns to state 25 with the collapsed radius
            // restored.
            if (radius >= 7) radius -= 6;
            if (radius < 7) {
                setPhase(0);
                exitPhase = 0;
                state.setState(25);
                radius = 7;
            }
        }
    }

    // Map scroll eases toward target (low-pass filter)
    moveTicks += ticks;
    // + binds tighter than >>, so each call moves one eighth of the remaining way: offset 0 toward
    // target 80 gives 10, then (70 + 80) >> 3 = 18.
    int nx = offsetX * 7 + targetX >> 3;
    int ny = offsetY * 7 + targetY >> 3;
    offsetX = nx;
    offsetY = ny;

    // Update active tweens
    if (state.current == 27) {
        if (cursorEffect.isRunning()) {
            cursorEffect.step(ticks);
        }
        return;
    }
    // Outside state 27 the select and bubble tweens advance; in 27 only the step effect does,
    // through the early return above.
    if (selectEffect.isRunning()) {
        selectEffect.step(ticks);
    }
    if (bubbleEffect.isRunning()) {
        bubbleEffect.step(ticks);
    }
}

/**
 * Draws a thick line: two filled triangles form a quad offset to both sides of the segment by
 * twice the unit perpendicular, plus a one-pixel centre line.
 */
private static void drawBand(Graphics g, int x1, int y1, int x2, int y2) {
    int dx = x1 - x2;
    int dy = y1 - y2;
    // A zero length means the points coincide; returning here also avoids dividing by zero.
    int len = FixedMath.sqrt(dx * dx + dy * dy) >> 8;
    if (len == 0) return;
    // Unit direction scaled by 65536, then turned 90 degrees by swapping the components and
    // negating one.
    int invX = (dx << 16) / len;
    int invY = (dy << 16) / len;

    // perpendicular of the direction
    int t = invX;
    invX = -invY;
    invY = t;
    // sx1/sy1 and sx3/sy3 are the two sides at the first point, sx2/sy2 and sx4/sy4 at the second;
    // the two triangles share the sx1–sx4 diagonal and together fill the quad.
    int sx1 = x1 + ((invX * -2) >> 16);
    int sx3 = x1 + ((invX << 1) >> 16);
    int sx2 = x2 + ((invX * -2) >> 16);
    int sx4 = x2 + ((invX << 1) >> 16);
    int sy1 = y1 + ((invY * -2) >> 16);
    int sy3 = y1 + ((invY << 1) >> 16);
    int sy2 = y2 + ((invY * -2) >> 16);
    int sy4 = y2 + ((invY << 1) >> 16);

    g.fillTriangle(sx1, sy1, sx3, sy3, sx4, sy4);
    g.drawLine(x1, y1, x2, y2);
    g.fillTriangle(sx1, sy1, sx2, sy2, sx4, sy4);
}

/**
 * Returns a new array of four points for the route from slot to slot + 1: slot position, two
 * waypoints and next slot position, giving three segments.
 */
private int[] getPathPoints(int slot) {
    int[] pose = new int[8];
    pose[0] = model.getSlotX(slot);
    pose[1] = model.getSlotY(slot);
    pose[2] = model.getPathX1(slot);
    pose[3] = model.getPathY1(slot);
    pose[4] = model.getPathX2(slot);
    pose[5] = model.getPathY2(slot);
    pose[6] = model.getSlotX(slot + 1);
    pose[7] = model.getSlotY(slot + 1);
    return pose;
}

/**
 * Slots above 6 are mapped back with mapSlot and also written to currentSlot; smaller values are
 * copied as they are.
 */
private void syncSelection() {

	GameModel gm = model;

	if (gm.selectedSlot > 6) {
		selectedIndex = gm.mapSlot(gm.selectedSlot);
		model.currentSlot = (byte) selectedIndex;
		} else {
		selectedIndex = gm.selectedSlot;

		}

}

/**
 * Script packets: 24 plays a screen transition, 8 sets effectsEnabled, 25 shows message msgId;
 * other opcodes read nothing from the stream.
 */
public final void handlePacket(int opcode, PacketReader reader) {
    switch (opcode) {
        case 24: {
            // All six fields are read before the switch, so the stream advances by the full record
            // whatever subType holds. This includes subtypes that ignore rgb.
            int fadeDelay = PacketReader.readShort();
            int fadeSteps = PacketReader.readByte();
            int fromPercent = PacketReader.readByte();
            int toPercent = PacketReader.readByte();
            int subType = PacketReader.readByte();
            int rgb = PacketReader.readInt();
            // Subtypes 0 and 1 differ only in the final flag, as do 2 and 3; only 2 and 3 use rgb.
            switch (subType) {
                case 0:
                    this.model.playTransition(fadeDelay, fadeSteps, fromPercent, toPercent, 135200, false);
                    break;
                case 1:
                    this.model.playTransition(fadeDelay, fadeSteps, fromPercent, toPercent, 135200, true);
                    break;
                case 2:
                    this.model.playColorTransition(fadeDelay, fadeSteps, fromPercent, toPercent, rgb, false);
                    break;
                case 3:
                    this.model.playColorTransition(fadeDelay, fadeSteps, fromPercent, toPercent, rgb, true);
                    break;
                case 4:
                    this.model.playFlash(fadeDelay, fadeSteps, fromPercent, toPercent, 135200);
                    break;
                default:
                    break;
            }
            break;
        }

        case 8:
            if (PacketReader.readByte() == 1) {
                effectsEnabled = true;
            } else {
                effectsEnabled = false;
            }
            break;
        case 25: {
            int msgId = PacketReader.readByte();
            model.showMessage(msgId, 5);
            break;
        }
        default:
            break;
    }
}

/**
 * Places one mark per step of the area on a circle of the current radius around the area's map
 * position, starting at 45 degrees and spaced evenly: 4 steps give 45, 135, 225 and 315 degrees.
 * Marks whose stepStates value is 0 are not drawn.
 */
private void drawSlotRing(Graphics g, int area, int originX, int originY) {

	  int slotTotal = model.getStepCount(area);
	  int first = firstStep;
	  int slotEnd = first + model.getStepCount(area) - 1; // last slot index
	  int angleStep = 360 / slotTotal; // degrees between slots
	  int baseAngle = 45; // start angle (degrees)
	  int localIdx = 0;                                // index within stepStates

	  // i is the global step number, used for icons, ranks and the active-step test, while
	  // localIdx indexes stepStates from 0.
	  for (int i = first; i <= slotEnd; i++) {
	    // Place slot item mark on a circle of `this.radius`
	    int ox = originX + (int)(radius * Math.cos(baseAngle * 0.0174532925))
	          + model.getSlotX(area) - 4;
	    // 0.0174532925 is pi / 180, turning the degree angle into radians for Math.cos and
	    // Math.sin.
	    int oy = originY + (int)(radius * Math.sin(baseAngle * 0.0174532925))
	          + model.getSlotY(area) - 4;
	    if (stepStates[localIdx] == 1) {
	      cursorEffect.draw(g, ox, oy);
	    } else if (stepStates[localIdx] == 3) {
	      // On the step ring state marks are drawn only after the exit animation has begun; the
	      // active step is white and the rest black.
	      if (state.current == 27) {
	        if (exitPhase != 0) {
	          int activeSlot = model.getActiveSlot();
	          if (i == activeSlot) {
	            g.setColor(16777215);
	          } else {
	            g.setColor(0);
	          }
	          // Bands here start from the area position shifted by -4 like the marks; the branch
	          // for other states starts from the unshifted position.
	          drawBand(g, originX + model.getSlotX(area) - 4, originY + model.getSlotY(area) - 4,
	               ox, oy);
	          if (i == activeSlot) {
	            SpriteSheet.draw(g, 48, model.getSlotIcon(i), ox, oy);
	          } else {
	            SpriteSheet.draw(g, 49, model.getSlotIcon(i), ox, oy);
	          }

	          // Ranks 1 to 3 add an overlay sprite; other ranks add none.
	          switch (GameModel.getSlotRank(i)) {
	            case 1:
	              SpriteSheet.draw(g, 59, 0, ox, oy);
	              break;
	            case 2:
	              SpriteSheet.draw(g, 60, 0, ox, oy);
	              break;
	            case 3:
	              SpriteSheet.draw(g, 61, 0, ox, oy);
	              break;
	            default:
	              break;
	          }
	        }

	      } else {
	        // In phase 2 the colour alternates every 3 ticks: white while phaseTicks % 6 is 0 to 2
	        // and black for 3 to 5.
	        if (phase == 2) {
	          // flashing line
	          if (phaseTicks % 6 < 3) {
	            g.setColor(16777215);
	          } else {
	            g.setColor(0);
	          }
	        } else if (i == first && phase == 3) {
	          g.setColor(16777215);
	        } else {
	          g.setColor(0);
	        }

	        // No bands while marks appear in phase 1 or while the ring shrinks in phase 4.
	        if (phase != 4 && phase != 1) {
	          drawBand(g, originX + model.getSlotX(area), originY + model.getSlotY(area), ox, oy);
	        }
	        // Sprite 48 is used in phases 1, 2 and 4 and for the first step in phase 3; 49
	        // otherwise.
	        if (i == first && phase == 3
	              || phase == 1 || phase == 2 || phase == 4) {
	          SpriteSheet.draw(g, 48, model.getSlotIcon(i), ox, oy);
	        } else {
	          SpriteSheet.draw(g, 49, model.getSlotIcon(i), ox, oy);
	        }
	      }
	    }
	    localIdx++;
	    baseAngle += angleStep;
	  }
	}

/**
 * Runs the entry work of the new phase, then resets phaseTicks and stores the phase; phases
 * without a case only reset the counter.
 */
private void setPhase(int newPhase) {
    int[] pose;
    switch (newPhase) {
        case 1: {
            radius = 38;
            stepStates[0] = 1;
            bobbing = true;
            break;
        }
        case 5: {
        	// Clears all five step marks so the ring draws nothing during the path phases.
        	fillSlots(0);
            break;
        }
        case 6: {
        	 pathTicks = 0;
             pathSegment = 0;
             moving = true;
             // The scroll aims at the midpoint of the previous slot and focusSlot: x positions 100
             // and 160 give (100 + 160) >> 1 = 130.
             pose = getPathPoints(focusSlot);
             int[] prev = getPathPoints(focusSlot - 1);
             int mx = pose[0] + prev[0] >> 1;
             int my = pose[1] + prev[1] >> 1;
             setTarget(mx, my);
            break;
        }
        case 7: {
        	byte slot = model.getCurrentArea();

            // GameTables.slotSprites holds three entries per area: effect A at area * 3, effect B
            // at area * 3 + 1, and drawItem reads area * 3 + 2 as the map sprite.
            int indexA = slot * 3;
            int indexB = slot * 3 + 1;

            if (GameTables.slotSprites[indexA] != -1) {
              pathEffectA.start(GameTables.slotSprites[indexA], 0);
              if (GameTables.slotSprites[indexB] != -1) {
                pathEffectB.start(GameTables.slotSprites[indexB], 0);
              }
              pathTicks = 0;
              pathSegment = 0;
          } else {
            // With no effect A the sequence ends at once; the recursive setPhase(8) has already
            // reset phaseTicks, so this returns before the shared tail.
            setPhase(8);
            state.pushState(15);
            phase = 8;
            return;
          }
            break;
        }
        case 8: {
        	 // Aims the scroll at focusSlot and makes it the current and selected slot before
        	 // resetting focusSlot and clearing moving.
        	 pose = getPathPoints(focusSlot);
             setTarget(pose[0], pose[1]);
             model.currentSlot = (byte) focusSlot;
             focusSlot = -1;
             selectedIndex = model.currentSlot;
             model.selectedSlot = selectedIndex;
             moving = false;
            break;
        }
        default: break;
    }

    phaseTicks = 0;
    phase = newPhase;
}

/**
 * Step numbering for the current area starts at its first step, and the ring collapses to radius
 * 7.
 */
private void resetRing() {
  byte menuId = model.getCurrentArea();
  firstStep = model.getFirstStep(menuId);
  radius = 7;
}

/**
 * The parameter shadows the state field, so inside this method state is the value written to all
 * five step marks.
 */
private void fillSlots(int state) {

	  for (int ringStep = 0; ringStep < 5; ringStep++) {
		  stepStates[ringStep] = state;
  }
}


/**
 * Per-state setup run when the state machine enters newState. States that show the 3D view build a
 * new scene here and rely on loading having produced slotNodes, the arms and the backdrops.
 */
public final void onEnterState(int newState) {

  GameModel gm = this.model;

  switch (newState) {
		// Loading states reset the marker angle and start or restart music.
		case 5:
          markerAngle = 60;
          gm.startMusic(8);
          return;
      case 6:
          markerAngle = 60;
          gm.restartMusic();
          return;
      case 7:
      case 9:
          pendingAction = 0;
          this.model.runAction(pendingAction);
          return;
      case 10:
          // Item 0 is selected only when coming from state 7 or 9, the states pickMainMenu
          // returns; otherwise nothing is done.
          if (state.previous != 7 && state.previous != 9) break;
          state.select(state.getMenuOf(10), 0);
          return;
      // Single-character view: the viewport sits below the top 80 pixels, the line-up is set to
      // characters 0 to 6 and character 0 is shown.
      case 11: {
  	        subIndex = 0;
  	        menuIndex = 0;
  	        setupScene(true);
  	        pendingAction = 0;
  	        this.model.runAction(pendingAction);
  	        byte[] ids = new byte[7];
  	        for (int characterId = 0; characterId <= 6; characterId++) {
  	           ids[characterId] = (byte) characterId;
  	        }
  	        gm.setLineup(ids);
  	        selectSlot(ids, (byte) 0);
	        state.select(state.getMenuOf(newState), 0);
          return;
      }
      case 13:
          GameModel.launchExtra();
          return;
      case 19:
          this.model.setMenuActive(true);
          return;
      case 22: case 23: {
    	  	// Character select shows the line-up; quick play (action 21) leaves viewMode at 2.
    	  	this.model.viewMode = 3;
    	  	// Full-screen viewport with a new world, camera and table pose.
    	  	setupScene(false);

           // Game mode 2 skips the character choice and starts the stage with the default
           // character.
           if (this.model.getGameMode() == 2) {
             shownCharacter = GameModel.getDefaultCharacterId();
             this.model.setCharacter(shownCharacter);
             setCurrent(selectedIndex, 3);
             commitSelection();
             return;
           }
           byte[] slotData = this.model.getLineup();
           gm.setLineup(slotData);
           // Build the line-up scene
           byte[] activeSlots = slotData;

           GameModel.detach(this.lineupBackdrop);
      	   ((Group)this.world).addChild(GameModel.detach(this.lineupBackdrop));

           this.lineupNodes = new Node[activeSlots.length][];

           GameModel game = this.model;
           ResourceCache assets = game.getAssets();

           // Member n is placed at x = -131072 - n * 262144, so n = 2 sits at -655360;
           // applyRotation moves the camera by the same step per roster position.
           for (int n = 0; n < activeSlots.length; n++) {
             byte slot = activeSlots[n];
             Node[] nodes = this.slotNodes[slot];

             Image2D tex = assets.getImage2D(game.getTextureId(slot));

             GameModel.applyTexture(nodes[5], tex);
             GameModel.applyTexture(nodes[11], tex);
             GameModel.applyTexture(nodes[8], tex);
             GameModel.applyTexture(nodes[10], tex);
             GameModel.applyTexture(nodes[9], tex);

             this.slotHidden[slot] = false;
             this.slotDirty[slot] = false;
             this.lineupNodes[n] = nodes;

             GameModel.setTranslation(nodes[0], -131072 - n * 262144, 0, 0);

             if (this.lineupNodes != null && this.lineupNodes[n][0] != null) {
               ((Group)this.world).removeChild(this.lineupNodes[n][0]);
             }

             GameModel.detach(nodes[0]);
             ((Group)this.world).addChild(nodes[0]);
             ((Transformable)nodes[1]).setScale(1.0f, 1.0f, 1.0f);

             // Node 6 is shown and node 27 hidden on each member, as selectSlot does for the
             // single view.
             if (this.lineupNodes[n][6] != null) {
               this.lineupNodes[n][6].setRenderingEnable(true);
             }
             if (this.lineupNodes[n][27] != null) {
               this.lineupNodes[n][27].setRenderingEnable(false);
             }
           }

           // Selects the last line-up position, which also sets rosterIndex and so the camera
           // offset.
           selectSlotIfChanged(slotData, (byte)(slotData.length - 1));

           if (this.model.viewMode == 2) {
             loadPose(5);
             return;
           }
           loadPose(4);
           return;
      }
      // Sends 32, then update waits for effectsEnabled to drop.
      case 24:
          PacketReader.send(32);
          return;
      // Map state: the scroll target, ring and selection are reset around the active slot.
      case 25:
    	  syncSelection();
          centerOnSelection();
          bobbing = false;
          this.resetRing();
          pendingAction = 0;
          this.model.runAction(pendingAction);
          this.model.currentSlot = this.model.getCurrentArea();
          selectedIndex = this.model.getActiveSlot();
          break;
      case 26:
          // Bonus ids sit at odd positions: active slot 2 reads bonusEventIds[5].
          PacketReader.send(GameTables.bonusEventIds[(this.model.getActiveSlot() << 1) + 1]);
          return;
      // Step ring state: every mark starts shown, the selection moves to the area's first step and
      // exit phase 1 starts the ring growing.
      case 27:
          syncSelection();
          centerOnSelection();
          this.resetRing();
          this.fillSlots(3);
          pendingAction = 0;
          this.model.runAction(pendingAction);
          this.model.currentSlot = (byte) firstStep;
          selectedIndex = firstStep;
          exitPhase = 1;
          return;

      default:
          break;
    }
}

public final void onExitState(int i) {    }

/**
 * State 19 moves on to the state from pickMainMenu; states 21 and 25 pick up pending unlocks, and
 * 25 also starts the completion bubble once. Any act with a menu starts a message timer that hides
 * nothing.
 */
public final void onStateReady(int act) {
    GameModel gm;

    switch (this.state.current) {
        case 19:
        	state.setState(pickMainMenu());
            gm = model;
            gm.setReady(true);
            gm.started = true;
            break;

        default:
            break;
    }

    switch (this.state.current) {
        case 21:
            loadPending();
            break;

        case 25:
            loadPending();
            gm = this.model;
            if (gm.getCompletion() >= 99 && !gm.isCompletionNoticed()) {
            	model.markCompletionNoticed();

                bubbleEffect.start(14, 0);
            }
            break;

        default:
            break;
    }

    if (this.state.getMenuOf(act) != -1) {
    	startMessageTimer(false);
    }
}

/**
 * Applies a selection that moveSelection left pending.
 */
public final void onIdle() {
	if (pendingSlot != -1) {
	      flushPending();
	}
}

public final boolean isModal() {
    return false;
}

public final boolean isOverlay() {
    return false;
}

public final int getSoftKey(int i)
{
  return -2;
}

/**
 * A busy state gives -5 for every item; otherwise items 2, 3, 4, 46 and 47 give -1 and all others
 * -3.
 */
public final int getItemStyle(int i) {
  if (this.state.isBusy()) {
	  return -5;
  }

  switch (i) {
    case 2: case 3: case 4:
    case 46: case 47:
      return -1;
    default:
      return -3;
  }
}

public final boolean isMessageVisible(){
	 return messageVisible;
}

public final void showMessage() {
    startMessageTimer(true);
}

/**
 * Needs cameraPose from setupScene; resetting rotation restarts the orbit from the table pose.
 */
private void loadPose(int poseIndex) {
    System.arraycopy(poseTable[poseIndex], 0, cameraPose, 0, cameraPose.length);
    rotation = 0;
}

/**
 * Builds a fresh World with a perspective camera and a depth-only Background, and copies pose 5
 * for viewMode 2 or pose 4 otherwise into a new cameraPose. The previous world, camera and
 * transform are replaced.
 */
private void setupScene(boolean fullscreen) {
	if (fullscreen) {
		viewportY = 80;
		viewportW = screenWidth;
		viewportH = screenHeight - 80;
	  } else {
		viewportY = 0;
		viewportW = screenWidth;
		viewportH = screenHeight;
	  }

	  // Width over height in 16.16: on a 240 x 320 screen, full-screen mode gives a 240 x 240
	  // viewport and 65536, the other mode 240 x 320 and 49152.
	  viewAspect = FixedMath.div(viewportW << 16, viewportH << 16);

	  camera = new Camera();
	  GameModel.setPerspective(camera, 3801088, viewAspect, 65536, 3276800);

	  world = new World();
	  ((Group)world).addChild(camera);
	  world.setActiveCamera(camera);

	  Background bg = new Background();
	  // Colour is not cleared, so the black fill drawn before rendering stays; only depth is
	  // cleared.
	  bg.setColorClearEnable(false);
	  bg.setDepthClearEnable(true);
	  world.setBackground(bg);

	  rotation = 0;
	  cameraTransform = new Transform();
	  cameraPose = new int[6];
	  if (model.viewMode == 2) {
	      System.arraycopy(poseTable[5], 0, this.cameraPose, 0, this.cameraPose.length);
	  } else {
	      System.arraycopy(poseTable[4], 0, this.cameraPose, 0, this.cameraPose.length);
	  }
	}

/**
 * Updates cameraPose from table row 5 or 4 and rebuilds cameraTransform. In viewMode 2 the angle
 * advances by FixedMath.mul(19660, dt << 6) per call and eye and target are rotated about Y,
 * keeping their heights; in other modes the angle is only wrapped.
 */
private void applyRotation(int dt) {
	if (model.viewMode == 2) {
	      rotation = FixedMath.wrapAngle(rotation + FixedMath.mul(19660, dt << 6)); // 0x4CCC = speed
	    } else {
	    	rotation = FixedMath.wrapAngle(rotation);
	    }
	int[] lineupPose = poseTable[4];
	if (model.viewMode == 2) {
		int[] singlePose = poseTable[5];
	    FixedMath.rotate(singlePose[0], singlePose[2], scratchPose, rotation);
	    cameraPose[0] = scratchPose[0];
	    cameraPose[1] = singlePose[1];
	    cameraPose[2] = scratchPose[1];
	    FixedMath.rotate(singlePose[3], singlePose[5], scratchPose, rotation);
	    cameraPose[3] = scratchPose[0];
	    cameraPose[4] = singlePose[4];
	    cameraPose[5] = scratchPose[1];
	    } else {
	    // Each roster position shifts the camera by rosterIndex << 15. After the << 3 in lookAt that
	    // becomes rosterIndex * 262144, the same step used to space the line-up nodes in onEnterState.
	    // So the camera slides one character per roster position.
	    int xOffset = -13107 - (rosterIndex << 15); // -0x3333 - (rosterIndex << 15)
	    FixedMath.rotate(lineupPose[0], lineupPose[2], scratchPose, rotation);
	    int ax = scratchPose[0];
	    // Only the x values of the line-up eye and target ease toward their goal by one eighth per
	    // call; z and height are set directly.
	    cameraPose[0] = (cameraPose[0] * 7 + (ax + xOffset)) >> 3;
	    cameraPose[1] = lineupPose[1];
	    cameraPose[2] = scratchPose[1];
	    FixedMath.rotate(lineupPose[3], lineupPose[5], scratchPose, rotation);
	    int az = scratchPose[0];
	    cameraPose[3] = (cameraPose[3] * 7 + (az + xOffset)) >> 3;
	    cameraPose[4] = lineupPose[4];
	    cameraPose[5] = scratchPose[1];
	    }

	    GameModel.lookAt(cameraTransform,
	    		cameraPose[0] << 3, cameraPose[1] << 3, cameraPose[2] << 3,
	    		cameraPose[3] << 3, cameraPose[4] << 3, cameraPose[5] << 3);

	  // Two-call latch: the first call sets rotationStarted, the second sets ready and clears it,
	  // and later calls change nothing while ready stays true.
	  if (rotationStarted) {
	            ready = true;
	            rotationStarted = false;
	        } else if (!ready) {
	            rotationStarted = true;
	        }
   }

/**
 * Shows one character: sets rosterIndex, adds the single backdrop, textures that slot's nodes,
 * puts its root at the origin in place of the previous root and records its id in shownCharacter.
 */
private void selectSlot(byte[] characterIds, byte newPos) {

    byte item;
    rosterIndex = newPos;
    item = characterIds[rosterIndex] ;
    sfx.playSelect();
  GameModel gm = this.model;
  byte[] slotData = this.model.getRoster();

  ((Group)this.world).addChild(GameModel.detach(this.singleBackdrop));

  ResourceCache assets = gm.getAssets();

  // Nodes are looked up through model.getRoster() at rosterIndex, while shownCharacter comes from
  // characterIds at the same position.
  byte entry = slotData[this.rosterIndex];
  Node[] nodes = this.slotNodes[entry];

  Image2D tex = assets.getImage2D(gm.getTextureId(entry));

  GameModel.applyTexture(nodes[5], tex);
  GameModel.applyTexture(nodes[11], tex);
  GameModel.applyTexture(nodes[8], tex);
  GameModel.applyTexture(nodes[10], tex);
  GameModel.applyTexture(nodes[9], tex);

  this.slotHidden[entry] = false;
  this.slotDirty[entry] = false;

  GameModel.setTranslation(nodes[0], 0, 0, 0);

  // The previous root is removed before the new one is added, so one character root stays in the
  // world.
  if (this.activeNodes != null && this.activeNodes[0] != null) {
    ((Group)this.world).removeChild(this.activeNodes[0]);
  }

  ((Transformable)nodes[1]).setScale(1.0f, 1.0f, 1.0f);
  ((Group)this.world).addChild(GameModel.detach(nodes[0]));
  this.activeNodes = nodes;

  if (this.activeNodes[6] != null) {
    this.activeNodes[6].setRenderingEnable(true);
  }
  if (this.activeNodes[27] != null) {
    this.activeNodes[27].setRenderingEnable(false);
  }

  shownCharacter = item;

}


/**
 * Line-up variant: moves rosterIndex, which the camera follows, and plays the sound only when the
 * character changes or its slot is dirty; no nodes are touched.
 */
private void selectSlotIfChanged(byte[] characterIds, byte newPos) {

	rosterIndex = newPos;
	byte item = characterIds[rosterIndex] ;
    boolean dirty = slotDirty[item];

    if (item == shownCharacter && !dirty) return;

    sfx.playSelect();
    shownCharacter = item;
}

/**
 * Stores the index and passes it to the model with the given kind; this class passes 2 for action
 * 25 and 3 elsewhere.
 */
private void setCurrent(int value, int selectionKind) {
	GameModel gm;
    gm = model;
    selectedIndex = value;
    gm.setSelection(selectionKind, selectedIndex);
}

private void commitSelection() {
    model.startStage(selectedIndex);
}

/**
 * A non-null unlock list starts the unlock sequence, and the model's list is cleared either way;
 * the result is false and callers ignore it.
 */
private boolean loadPending() {
	pendingIds = model.takeUnlocks();
	if (pendingIds != null) {
		setPhase(1);
	}
	model.clearUnlocks();
	return false;
}

/**
 * A locked state drops all input.
 */
public final void handleInput(int type, int[] data) {

    if (state.isLocked()) return;

    // Merge pending input keys into the key event
    if (pendingKeys != 0 && type == 0) {
        // Touch-derived key bits ride along with the next key event (type 0) and are cleared once
        // delivered.
        data[1] |= pendingKeys;
        pendingKeys = 0;
    }

    state.handleInput(type, data);
    sfx.handleInput(type, data);

    switch (type) {
        case 0:
            return;

        // Pointer events: action 0 records the position and action 2 clears it; other actions
        // leave it.
        case 1:
            if (data[0] == 0) {
                touchX = data[1];
                touchY = data[2];
            } else if (data[0] == 2) {
                touchX = -1;
                touchY = -1;
            }
            break;
        default:
            break;
    }
	}

/**
 * Turns a touched item into key bits. Items 8 to 14 first move the cursor to entries 0 to 6 and
 * confirm with 0x1020 when touched again on the same entry, except that items 8 to 10 do not
 * confirm in state 11. Items 0x19 to 0x1e fire only when the cursor already sits on the matching
 * entry.
 */
private void setInputFlags(int i) {
    boolean handled = false;
    // Cleared first, so only this touch's bits remain.
    pendingKeys = 0;

    switch (i) {
        case 3:
            pendingKeys |= 0x2004;
            handled = true;
            break;
        case 4:
            pendingKeys |= 0x4100;
            handled = true;
            break;
        case 6:
            pendingKeys |= 0x8010;
            handled = true;
            break;
        case 7:
            pendingKeys |= 0x10040;
            handled = true;
            break;
        case 8:
            if (state.getCursor(state.getMenu()) == 0) {
                if (state.current != 11)
                    pendingKeys |= 0x1020;
            } else {
                state.select(state.getMenu(), 0);
                state.setCursor(0);
            }
            handled = true;
            break;
        case 9:
            if (state.getCursor(state.getMenu()) == 1) {
                if (state.current != 11)
                    pendingKeys |= 0x1020;
            } else {
                state.select(state.getMenu(), 1);
                state.setCursor(1);
            }
            handled = true;
            break;
        case 10:
            if (state.getCursor(state.getMenu()) == 2) {
                if (state.current != 11)
                    pendingKeys |= 0x1020;
            } else {
                state.select(state.getMenu(), 2);
                state.setCursor(2);
            }
            handled = true;
            break;
        case 11:
            // On device 39 item 11 moves the cursor to entry 2 rather than 3, while confirming
            // still needs the cursor at 3.
            if (BaseScreen.deviceId == 39) {
                if (state.getCursor(state.getMenu()) == 3) {
                    pendingKeys |= 0x1020;
                } else {
                    state.select(state.getMenu(), 2);
                    state.setCursor(2);
                }
            } else if (state.getCursor(state.getMenu()) == 3) {
                pendingKeys |= 0x1020;
            } else {
                state.select(state.getMenu(), 3);
                state.setCursor(3);
            }
            handled = true;
            break;
        case 12:
            if (state.getCursor(state.getMenu()) == 4) {
                pendingKeys |= 0x1020;
            } else {
                state.select(state.getMenu(), 4);
                state.setCursor(4);
            }
            handled = true;
            break;
        case 13:
            if (state.getCursor(state.getMenu()) == 5) {
                pendingKeys |= 0x1020;
            } else {
                state.select(state.getMenu(), 5);
                state.setCursor(5);
            }
            handled = true;
            break;
        case 14:
            if (state.getCursor(state.getMenu()) == 6) {
                pendingKeys |= 0x1020;
            } else {
                state.select(state.getMenu(), 6);
                state.setCursor(6);
            }
            handled = true;
            break;
        case 0x19:
            if (state.getCursor(state.getMenu()) == 0) {
                pendingKeys |= 0x10040;
                handled = true;
            }
            break;
        case 0x1a:
            if (state.getCursor(state.getMenu()) == 1) {
                pendingKeys |= 0x10040;
                handled = true;
            }
            break;
        case 0x1b:
            if (state.getCursor(state.getMenu()) == 2) {
                pendingKeys |= 0x10040;
                handled = true;
            }
            break;
        case 0x1c:
            if (state.getCursor(state.getMenu()) == 0) {
                pendingKeys |= 0x8010;
                handled = true;
            }
            break;
        case 0x1d:
            if (state.getCursor(state.getMenu()) == 1) {
                pendingKeys |= 0x8010;
                handled = true;
            }
            break;
        case 0x1e:
            if (state.getCursor(state.getMenu()) == 2) {
                pendingKeys |= 0x8010;
                handled = true;
            }
            break;
        default:
            break;
    }

    // Clear touch if handled
    if (handled) {
        // A handled touch is consumed so the next paint does not trigger it again.
        touchX = -1;
        touchY = -1;
    }
}

public final void clearInput() {

	 pendingKeys = 0;
	 touchX = -1;
	 touchY = -1;

}

/**
 * Takes a fresh buffer from the string table and fills it through appendText.
 */
public final TextBuffer getText(int idx) {
    return appendText(idx, strings.nextBuffer());
}

/**
 * Text for display element idx. Some cases append to buf and return it; others return a table
 * string or model text directly and leave buf unused.
 */
public final TextBuffer appendText(int idx, TextBuffer buf) {

    // Touch on the arrow areas turns into key presses
    if (BaseScreen.isPrevArrowTouched(this.touchX, this.touchY)) { pendingKeys |= 0x2004; }
    // Both arrow tests run on every text request, so a held touch on an arrow keeps adding its
    // bits until they are delivered or cleared.
    if (BaseScreen.isNextArrowTouched(this.touchX, this.touchY)) { pendingKeys |= 0x4100; }

    switch (idx) {
        case 3:
            return model.getTitleText(state.current);
        case 9:
            buf.append(strings.get(GameModel.getDescTextId(model.getCurrentArea())));
            return buf;
        case 10:
            return strings.get(GameModel.getNameTextId(model.getStageLocation(model.getActiveSlot())));
        case 11:
            buf.append(strings.get(157));
            return buf;
        case 12:
            buf.append(strings.get(156));
            return buf;
        case 18:
            return strings.get(model.getCharacterNameId(shownCharacter));
        case 19:
            return MenuText.getOptionText(0, 0, null);
        case 20:
            return MenuText.getOptionText(1, 0, null);
        case 21:
            return MenuText.getOptionText(2, 0, null);
        case 22:
            return MenuText.getOptionText(3, 0, null);
        case 23:
            return MenuText.getOptionText(4, 0, null);
        // Below the requirement, message 192 is filled with the area name and 100 minus the
        // required progress, so a requirement of 40 shows 60; otherwise the area description.
        case 25:
            if (model.getCompletion() < GameModel.getRequiredProgress(model.currentSlot)) {
                TextBuffer[] args = new TextBuffer[2];
                args[0] = strings.get(GameModel.getNameTextId(model.getCurrentArea()));
                args[1] = new TextBuffer(new StringBuffer().append("").append(100 - GameModel.getRequiredProgress(model.currentSlot)).toString());
                buf.append(strings.get(192).format(args));
            } else {
                buf.append(strings.get(GameModel.getDescTextId(model.getCurrentArea())));
            }
            return buf;
        // Blank while completion is below the active slot's requirement or while the unlock
        // sequence runs in phases 1 to 7.
        case 26:
            if (model.getCompletion() < GameModel.getRequiredProgress(model.getActiveSlot())) {
                buf.append(" ");
                return buf;
            }
            if (phase > 0 && phase < 8) {
                buf.append(" ");
                return buf;
            }
            return strings.get(GameModel.getNameTextId(model.getStageLocation(model.getActiveSlot())));
        // The stat is scaled by the level value with FixedMath.mul and shifted right by 12 before
        // formatting.
        case 36: {
            int stat = GameModel.getStat(0, shownCharacter);
            int level = model.getLevelValue(shownCharacter, (byte) (model.getLevel(shownCharacter) - 1));
            buf.append(GameModel.formatNumber(FixedMath.mul(level, stat) >> 12));
            buf.append(" ");
            strings.append(strings.get(245));
            return buf;
        }
        case 38:
            return strings.get(labelIds[menuIndex]);
        case 39:
            return strings.get(GameModel.getStageNameId(model.getStageIndex(model.getStage(menuIndex, subIndex))));
        // The maximum is three stars for each step plus one: 4 steps give 15.
        case 46:
            buf.append(" : ");
            buf.appendInt(this.model.getStarCount(this.model.getCurrentArea()));
            buf.append("/");
            buf.appendInt((this.model.getStepCount(this.model.getActiveSlot()) + 1) * 3);
            return buf;
        case 48: {
            int remaining = 100 - model.getCompletion();
            buf.appendInt(remaining);
            return buf;
        }
        case 49:
            buf.appendInt(GameModel.getCollectedCount());
            buf.append("/");
            buf.appendInt(model.getCollectableTotal());
            return buf;
        // Names the last available area: with 3 available it uses the name id for index 2.
        case 50:
            buf.append(strings.get(GameModel.getNameTextId(countAvailableSlots() - 1)));
            return buf;
        case 57: {
        	buf.append(" :");
            int remaining = 100 - model.getCompletion();
            return buf.appendInt(remaining);
        }
        default:
            return model.appendText(idx, buf);
    }
}

/**
 * 600 is counted down by tick delta in update; visible decides whether the message is hidden at
 * zero.
 */
private void startMessageTimer(boolean visible) {
    messageTimer = 600;
    messageVisible = visible;
}

public final int adjustX(int i) { return i; }

public final int adjustY(int i) { return i; }

/**
 * Item 4 reports -1 while completion is below the active slot's requirement; everything else
 * reports 0.
 */
public final int getItemState(int touchId) {
    switch (touchId) {
    case 4:
        if (model.getCompletion() < GameModel.getRequiredProgress(model.getActiveSlot())) {
            return -1;
        }
        break;
    default:
        break;
    }
    return 0;
}

/**
 * Draws menu item 2, the area map, and then hit-tests the current touch against the item. Both
 * parts read the offsets, phase and selection state shared with stepAnimation.
 */
public final void drawItem(Graphics g, int item, int left, int top, int right, int bottom, boolean touchable) {

	  switch (item) {
	    case 2:
	    {
	      // The map leaves the bottom 15 pixels of the item free; the clip set further down uses
	      // this edge.
	      int clipBottom = bottom - 15;
	      RotaryMenuScreen self = this;

	      // Map origin is the item centre minus the scroll offset; slot and path positions are
	      // added to it.
	      int bgX = ((right - left >> 1) + left) - self.offsetX;
	      int bgY = ((clipBottom - top >> 1) + top) - self.offsetY;

	      // Java % keeps the sign of the left operand, so the first tile lands within one tile of
	      // 0 and the pattern scrolls with mapX: mapX 100, screenWidth 240 and tileW 32 give -140
	      // % 32 = -12, then 20, 52 and so on.
	      int tileW = SpriteSheet.getWidth(79, 0);
	      int tileH = SpriteSheet.getHeight(79, 0);
	      int mapX = bgX + self.bounceX;

	      // Tiled background
	      for (int tx = (mapX - self.screenWidth) % tileW; tx <= self.screenWidth; tx += tileW) {
	        for (int ty = (bgY - self.screenHeight) % tileH; ty <= self.screenHeight; ty += tileH) {
	          SpriteSheet.draw(g, 79, 0, tx, ty);
	        }
	      }

	      SpriteSheet.draw(g, 31, 0, mapX, bgY);

	      for (int m = 1; m < 7; m++) {
	        // Areas 1 to 6 draw their map sprite when unlocked; the area being unlocked waits
	        // until phase 8.
	        if ((focusSlot != m || self.phase >= 8) && self.model.isSlotUnlocked(m)) {
	          int sx = mapX + self.model.getSlotX(m - 1);
	          int sy = bgY + self.model.getSlotY(m - 1);
	          int spriteIndex = (m - 1) * 3 + 2;

	          if (spriteIndex != -1) {
	            SpriteSheet.draw(g, GameTables.slotSprites[spriteIndex], 0, sx, sy);
	          }
	        }
	      }

	      if (self.state.current != 27) {
	        g.setColor(65280);
	      } else {
	        g.setColor(6710886);
	      }

	      // The route into each unlocked area is drawn in full, green normally and grey in state
	      // 27; for the area being unlocked it appears from phase 7, after phase 6 has drawn it
	      // piece by piece.
	      for (int m = 1; m < 7; m++) {
	        if ((focusSlot != m || self.phase >= 7) && self.model.isSlotUnlocked(m)) {
	          int[] pose = self.getPathPoints(m - 1);

	          drawBand(g,
	        		  mapX + pose[0], bgY + pose[1],
	        		  mapX + pose[2], bgY + pose[3]);

	          drawBand(g,
	        		  mapX + pose[2], bgY + pose[3],
	        		  mapX + pose[4], bgY + pose[5]);

	          drawBand(g,
	        		  mapX + pose[4], bgY + pose[5],
	        		  mapX + pose[6], bgY + pose[7]);
	        }
	      }

	      if (self.phase == 6) {
	        g.setColor(65280);

	        int[] pose = self.getPathPoints(focusSlot - 1);
	        int lineX1 = 0,
	        lineY1 = 0,
	        lineX2 = 0,
	        lineY2 = 0;

	        // Finished segments are drawn whole, from the current one back to segment 0.
	        for (int seg = self.pathSegment; seg >= 0; seg--) {
	          switch (seg) {
	            case 0:
	              lineX1 = pose[0];
	              lineY1 = pose[1];
	              lineX2 = pose[2];
	              lineY2 = pose[3];
	              break;
	            case 1:
	              lineX1 = pose[2];
	              lineY1 = pose[3];
	              lineX2 = pose[4];
	              lineY2 = pose[5];
	              break;
	            case 2:
	              lineX1 = pose[4];
	              lineY1 = pose[5];
	              lineX2 = pose[6];
	              lineY2 = pose[7];
	              break;
	            default:
	              break;
	          }

	          int dx = lineX2 - lineX1;
	          int dy = lineY2 - lineY1;

	          // The segment being drawn only reaches pathTicks pixels
	          if (self.pathSegment == seg) {
	            // The current segment's direction is scaled so its longer axis is 65536, one pixel
	            // per tick: dx 30 and dy -10 become 65536 and -21845, so at pathTicks 15 the end
	            // is (x1 + 15, y1 - 5).
	            if (dx == 0) {
	              if (dy > 0) dy = 65536;
	              else dy = -65536;
	            } else if (dy == 0) {
	              if (dx > 0) dx = 65536;
	              else dx = -65536;
	            } else if (Math.abs(dx) > Math.abs(dy)) {
	              dy = (dy << 16) / Math.abs(dx);
	              if (dx > 0) dx = 65536;
	              else dx = -65536;
	            } else {
	              dx = (dx << 16) / Math.abs(dy);
	              if (dy > 0) dy = 65536;
	              else dy = -65536;
	            }

	            lineX2 = lineX1 + (dx * self.pathTicks >> 16);
	            lineY2 = lineY1 + (dy * self.pathTicks >> 16);
	          }

	          drawBand(g, mapX + lineX1, bgY + lineY1, mapX + lineX2, bgY + lineY2);
	        }
	      }

	      // Later drawing is clipped to the map area; the full-screen clip is restored at the end
	      // of the item.
	      g.setClip(left, top, right - left, clipBottom - top);
	      byte slotHigh = self.model.getCurrentArea();

	      if (self.state.current != 27) {
	        int slotX = bgX + self.model.getSlotX(slotHigh);
	        int slotY = bgY + self.model.getSlotY(slotHigh);

	        // Completion below the active slot's requirement shows sprite 25; otherwise sprite 26
	        // in phases 1, 2 and 5 and 28 in the others.
	        if (self.phase != 0) {
	          self.drawSlotRing(g, slotHigh, bgX, bgY);

	          if (self.phase == 5 || self.phase == 1 || self.phase == 2) {
	            if (self.model.getCompletion() < GameModel.getRequiredProgress(self.model.getActiveSlot())) {
	              SpriteSheet.draw(g, 25, 0, slotX, slotY);
	            } else {
	              SpriteSheet.draw(g, 26, slotHigh, slotX, slotY);
	            }
	          } else {
	            if (self.model.getCompletion() < GameModel.getRequiredProgress(self.model.getActiveSlot())) {
	              SpriteSheet.draw(g, 25, 0, slotX, slotY);
	            } else {
	              SpriteSheet.draw(g, 28, slotHigh, slotX, slotY);
	            }
	          }
	        }

	        if (self.phase == 7) {
	          self.pathEffectB.draw(g, slotX, slotY);
	          self.pathEffectA.draw(g, slotX, slotY);
	        }

	        if (self.phase >= 0 && self.phase <= 8) {
	          for (int k = 0; k < 7; k++) {
	            int kx = bgX + self.model.getSlotX(k);
	            int ky = bgY + self.model.getSlotY(k);

	            if (!self.model.isSlotUnlocked(k)) continue;

	            // selectEffect is drawn on the active slot in phases 0 and 8 and restarted on the
	            // frame after it stops.
	            if ((self.phase == 0 || self.phase == 8) && k == self.model.getActiveSlot()) {
	              if (self.selectEffect.isRunning()) {
	                self.selectEffect.draw(g, kx, ky);
	              } else {
	                self.selectEffect.start(67, 4);
	              }
	            }

	            // The slot being unlocked stays hidden until phase 7.
	            if (focusSlot == k && self.phase != 7 && self.phase != 8) {
	              continue;
	            }

	            if (k == self.model.getActiveSlot()) {
	              if (self.model.getCompletion() < GameModel.getRequiredProgress(k)) {
	                SpriteSheet.draw(g, 25, 0, kx, ky);
	              } else {
	                SpriteSheet.draw(g, 26, k, kx, ky);
	              }
	            } else {
	              if (self.model.getCompletion() < GameModel.getRequiredProgress(k)) {
	                SpriteSheet.draw(g, 25, 0, kx, ky);
	              } else {
	                SpriteSheet.draw(g, 28, k, kx, ky);
	              }
	            }

	            // Runs inside the slot loop, so it draws once per unlocked slot at the same spot
	            // above slot 6; after the bubble ends, the last frame of sprite 14 is shown there
	            // once completion has been noticed.
	            if (self.bubbleEffect.isRunning()) {
	              self.bubbleEffect.draw(g, bgX + self.model.getSlotX(6),
	                  bgY + self.model.getSlotY(6) - 30);
	            } else if (self.model.isCompletionNoticed()) {
	              int heartId = 14;
	              int heartFrame = SpriteSheet.getFrameCount(heartId) - 1;
	              SpriteSheet.draw(g, heartId, heartFrame,
	                  bgX + self.model.getSlotX(6),
	                  bgY + self.model.getSlotY(6) - 30);
	            }
	          }
	        }
	      } else if (self.state.current == 27) {
	        // Step ring state: ring, area icon with rank badge, and sprite 100 over every other
	        // slot.
	        self.drawSlotRing(g, slotHigh, bgX, bgY);

	        int mainX = bgX + self.model.getSlotX(slotHigh);
	        int mainY = bgY + self.model.getSlotY(slotHigh);

	        if (slotHigh == self.model.getActiveSlot()) {
	          SpriteSheet.draw(g, 26, slotHigh, mainX, mainY);
	        } else {
	          SpriteSheet.draw(g, 28, slotHigh, mainX, mainY);
	        }

	        switch (GameModel.getSlotRank(slotHigh)) {
	          case 1:
	            SpriteSheet.draw(g, 62, 0, mainX, mainY);
	            break;
	          case 2:
	            SpriteSheet.draw(g, 63, 0, mainX, mainY);
	            break;
	          case 3:
	            SpriteSheet.draw(g, 64, 0, mainX, mainY);
	            break;
	          default:
	            break;
	        }

	        for (int n = 0; n < 7; n++) {
	          int nx = bgX + self.model.getSlotX(n);
	          int ny = bgY + self.model.getSlotY(n);
	          if (n != slotHigh) {
	            SpriteSheet.draw(g, 100, 0, nx, ny);
	          }
	        }
	      }

	      g.setClip(0, 0, self.screenWidth, self.screenHeight);
	      break;
	    }

	    default:
	      break;
	}

	// Outside states 25 and 27 a touch inside the item's bounds goes to setInputFlags.
	if (touchable) {
	    if (state.current != 27 && state.current != 25) {

	      if (this.touchX < 0 || this.touchY < 0) return;
	      if (this.touchX < left || this.touchX > right) return;
	      if (this.touchY < top || this.touchY > bottom) return;
	      setInputFlags(item);
	    } else {

	      // Hit areas here are centred on the screen with the fixed radius 38, not on
	      // offsetX/offsetY or the current radius. A first touch selects the area or step, and a
	      // second touch on the same target confirms with 0x1020.
	      if (state.current == 27) {
	        byte area = model.getCurrentArea();
	        int stepCount = model.getStepCount(area);

	        int lastSlot = firstStep + model.getStepCount(area) - 1;
	        int slotStep = (360 / stepCount);
	        int angle = 45;

	        if (isTouchInside(screenWidth / 2, screenHeight / 2 - SpriteSheet.getHeight(26, 0) / 2)) {
	          if (model.currentSlot != area) {
	            model.currentSlot = area;
	            selectedIndex = area;
	          } else {
	            pendingKeys |= 0x1020;
	          }
	          touchX = -1;
	          touchY = -1;
	          return;
	        }

	        for (int s = firstStep; s <= lastSlot; s++) {
	          int ox = (int)(38.0 * Math.cos(angle * 0.0174532925));
	          int oy = (int)(38.0 * Math.sin(angle * 0.0174532925));

	          if (isTouchInside(
	              ox + screenWidth / 2 - 4,
	              oy + screenHeight / 2 - SpriteSheet.getHeight(26, 0) / 2 - 4)) {
	            if (this.model.currentSlot != s) {
	              this.model.currentSlot = (byte)s;
	              this.selectedIndex = (byte)s;
	            } else {
	              this.pendingKeys |= 0x1020;
	            }
	            this.touchX = -1;
	            this.touchY = -1;
	          }
	          angle += slotStep;
	        }
	        return;
	      }

	      // In state 25 the centre icon confirms; other touches fall through to the item bounds
	      // test.
	      if (isTouchInside(screenWidth / 2, screenHeight / 2 - SpriteSheet.getHeight(26, 0) / 2)) {
	        this.pendingKeys |= 0x1020;
	        this.touchX = -1;
	        this.touchY = -1;
	        return;
	      }

	      if (touchX < 0 || touchY < 0) return;
	      if (touchX < left || touchX > right) return;
	      if (touchY < top || touchY > bottom) return;
	      setInputFlags(item);
	    }
	  }
	}

/**
 * Box the size of sprite 26 frame 0 centred on (cx, cy), edges included; with no touch (-1) it
 * returns false.
 */
private boolean isTouchInside(int cx, int cy) {
    int left = cx - SpriteSheet.getWidth(26, 0) / 2;
    int top = cy - SpriteSheet.getHeight(26, 0) / 2;
    int right = left + SpriteSheet.getWidth(26, 0);
    int bottom = top + SpriteSheet.getHeight(26, 0);

    if (touchX < 0 || touchY < 0) return false;
    if (touchX < left || touchX > right) return false;
    if (touchY < top || touchY > bottom) return false;
    return true;
}

/**
 * Draws custom elements: 2 is the 3D view, 8 to 11 stat bars for shownCharacter, 20 the marker, 22
 * the name box, 26 help and 34 a tiled background.
 */
public final void drawElement(Graphics g, int element, int x, int y) {

	switch (element) {
    case 2: {
        // 3D character view
        Graphics gg = g;
        RotaryMenuScreen self = this;

        int viewY = viewportY;
        int viewW = viewportW;
        int viewH = viewportH;

        // Fill screen with the background colour
        GameModel game = self.model;
        Graphics3D g3d = game.getGraphics3D();
        SpriteSheet.setColor(gg, 0);
        gg.fillRect(0, 0, self.screenWidth, self.screenHeight);

        // The finally block releases the Graphics3D target and restores the clip even if rendering
        // throws.
        try {
            g3d.bindTarget(gg);
            g3d.setViewport(0, viewY, viewW, viewH);

            // Line-up view: nothing 3D is rendered until applyRotation has set ready.
            if (self.model.viewMode == 3) {
                // Setup camera and render the line-up
                GameModel.setPerspective(self.camera, 3801088, viewAspect, 65536, 3276800);
                g3d.setCamera(self.camera, self.cameraTransform);
                ((Transformable)self.camera).setTransform(self.cameraTransform);
                ((Transformable)self.camera).setTransform(self.cameraTransform);

                Graphics3D gg3d = g3d;
                if (self.ready) {
                    self.lineupBackdrop.setRenderingEnable(true);
                    // setTransform(null) resets only the generic matrix of each root; the
                    // translation set in onEnterState is kept.
                    for (int i = 0; i < self.lineupNodes.length; i++) {
                        self.lineupNodes[i][0].setRenderingEnable(true);
                        self.lineupNodes[i][7].setRenderingEnable(true);
                        self.lineupNodes[i][4].setRenderingEnable(true);
                        self.lineupNodes[i][12].setRenderingEnable(true);
                        // Clear transform
                        ((Transformable)self.lineupNodes[i][0]).setTransform(null);
                    }
                    gg3d.render(self.world);
                }
            } else {
                // Single character view
                GameModel.setPerspective(self.camera, 3801088, viewAspect, 65536, 3276800);
                g3d.setCamera(self.camera, self.cameraTransform);
                ((Transformable)self.camera).setTransform(self.cameraTransform);

                Graphics3D gg3d = g3d;
                // Single view: the world is rendered every frame, but the character parts are
                // enabled only once ready is set.
                self.singleBackdrop.setRenderingEnable(true);

                if (self.ready) {
                    self.activeNodes[0].setRenderingEnable(true);
                    self.activeNodes[7].setRenderingEnable(true);
                    self.activeNodes[4].setRenderingEnable(true);
                    self.activeNodes[12].setRenderingEnable(true);
                }
                // Clear transform
                ((Transformable)self.activeNodes[0]).setTransform(null);
                gg3d.render(self.world);
            }
        } finally {
            g3d.releaseTarget();
            gg.setClip(0, 0, self.screenWidth, self.screenHeight);
        }
        return;
    }
    case 3:
        return;
    case 4:
        return;
    case 7:
        if (this.model.isSlotUnlocked(this.model.getActiveSlot())) {
            return;
        }
        break;
    case 8: {
        Graphics gg = g;
        int id = GameModel.getMaxPower(shownCharacter);
        int idx = this.model.getPower(this.shownCharacter);
        this.model.drawBar(gg, x, y, idx, id, 5, false);
        return;
    }
    case 9: {
        Graphics gg = g;
        int id = GameModel.getMaxSpeed(shownCharacter);
        int idx = this.model.getSpeed(this.shownCharacter);
        this.model.drawBar(gg, x, y, idx, id, 5, false);
        return;
    }
    case 10: {
        Graphics gg = g;
        int id = GameModel.getMaxTechnique(shownCharacter);
        int idx = this.model.getTechnique(this.shownCharacter);
        this.model.drawBar(gg, x, y, idx, id, 5, false);
        return;
    }
    case 11: {
        Graphics gg = g;
        int id = GameModel.getMaxStamina(shownCharacter);
        int idx = this.model.getStamina(this.shownCharacter);
        this.model.drawBar(gg, x, y, idx, id, 5, false);
        return;
    }
    case 20: {
        // Draw marker
        Graphics gg = g;
        // Red radial line from markerRadius to markerRadius + 7 at markerAngle: at 60 degrees and
        // radius 20 it runs from (x + 10, y + 17) to (x + 13, y + 23).
        gg.setColor(16711680);

        GameModel.drawThickLine(gg, (int)(this.markerRadius * Math.cos(markerAngle * 0.0174532925)) + x,
                (int)(this.markerRadius * Math.sin(markerAngle * 0.0174532925)) + y,
                (int)((this.markerRadius + 7) * Math.cos(markerAngle * 0.0174532925)) + x,
                (int)((this.markerRadius + 7) * Math.sin(markerAngle * 0.0174532925)) + y);
        return;
    }
    case 22: {
        // Box behind the stage name, sized to the text width
        if (this.model.getCompletion() >= GameModel.getRequiredProgress(this.model.getActiveSlot())
                && (this.phase <= 0 || this.phase >= 8)) {
            // Drawn under the same conditions as text 26 showing the name; the box extends left of
            // x by the summed character widths plus 7 and is one font line tall.
            StringTable table = this.strings;
            int textId = GameModel.getNameTextId(this.model.getStageLocation(this.model.getActiveSlot()));
            MenuText.setFont(table.fonts[0]);
            TextBuffer text = table.get(textId);
            BitmapFont font = GameModel.font;
            String s = text.toString();
            int width;
            if (s == null) {
                width = 0;
            } else {
                int sum = 0;
                for (int k = 0; k < s.length(); k++) {
                    sum += font.charWidth(s.substring(k, k + 1));
                }
                width = sum;
            }
            short boxWidth = (short) (width + 7);
            g.setColor(0);
            g.fillRect(x - boxWidth, y, boxWidth, this.strings.getFontHeight(0));
            return;
        }
        break;
    }
    case 26: {
    	this.model.drawHelp(g);
        break;
    }
    case 34: {
        // Tiled background
        Graphics gg = g;
        // Covers the screen from (0, 0) with whole tiles; unlike the map it does not scroll.
        GameModel game = GameModel.getInstance();

            SpriteSheet.setColor(gg, 0);
            gg.fillRect(0, 0, game.getScreenWidth(), game.getScreenHeight()); // fill screen
            int spriteW = SpriteSheet.getWidth(79, 0);
            int spriteH = SpriteSheet.getHeight(79, 0);
            for (int xPos = 0; xPos <= game.getScreenWidth(); xPos += spriteW) {
                for (int yPos = 0; yPos <= game.getScreenHeight(); yPos += spriteH) {
                    SpriteSheet.draw(gg, 79, 0, xPos, yPos);
                }
            }
        return;
    }
    default:
        break;
}
}

/**
 * Item 3 needs a continue and item 5 the ending flag; every other item is enabled.
 */
public final boolean isItemEnabled(int touchId) {
    switch (touchId) {
    case 3:
        return model.hasContinue();
    case 5:
        return GameModel.shouldShowEnding();
    default:
    	   return true;
    }
}

/**
 * Steps shownCharacter through the roster by direction, wrapping at both ends, and applies the
 * move through flushPending when the roster has more than one entry. With 4 entries, shown at
 * index 3 and direction 1, the new index 4 wraps to 0.
 */
private void moveSelection(int direction) {

	GameModel gm = model;

	  byte[] slotData = gm.getRoster();
	  int len = slotData.length;
	  int newIndex;
	  int total = len;
      int i = 0;
      while (i < total) {
          if (slotData[i] == this.shownCharacter) break;
          i++;
      }
	  // If shownCharacter is not in the roster, i equals total. Moving forward then wraps to 0, and
	  // moving back lands on the last entry.
	  newIndex = i + direction;

	  // Wrap around
	  if (newIndex < 0) {
	    newIndex = total - 1;
	  } else if (newIndex >= total) {
	    newIndex = 0;
	  }

	  boolean multipleSlots = (this.model.getRoster().length > 1);
	  if (multipleSlots) {
	    pendingSlot = newIndex;
	    pendingDirection = direction;
	    if (pendingSlot != -1) flushPending();
	  }

	  // Marked dirty even when the roster has a single entry and nothing moved.
	  this.model.markDirty(3);   // mark save data as modified
	}

private void flushPending() {

	if (pendingSlot != -1) {
	      // The line-up view (viewMode 3) only updates the selection, and the camera follows
	      // rosterIndex. Other modes rebuild the single-character scene.
	      if (model.viewMode == 3) {
	        selectSlotIfChanged(model.getRoster(), (byte)pendingSlot);
	      } else {
	        selectSlot(model.getRoster(), (byte)pendingSlot);
	      }

	      // Forward moves slide with 10, backward moves with 8.
	      if (pendingDirection > 0) {
	        state.playSlide(10);
	      } else {
	        state.playSlide(8);
	      }

	      pendingSlot = -1;
	    }
	  }

/**
 * 7 when the model has a continue, 9 when it does not.
 */
private short pickMainMenu(){
	if (model.hasContinue()) {
		return 7;
	} else {
		return 9;
	}

}

/**
 * Menu action handler, ignored unless the phase is 0 or 8. Slot navigation also waits until no
 * path is being drawn and the state machine is idle.
 */
public final void onAction(int step, short count) {
	GameModel model = this.model;

    ScreenState state = this.state;
	if (phase != 8 && phase != 0) {
        return;
    }

    switch (step) {
    case 5:
        if (count == 0) model.setSoundEnabled(true);
        state.setState(2);
        return;
    case 6:
        state.setState(count);
        return;
    // Scrolling plays a sound only while pages remain in that direction; at the end the case ends
    // silently.
    case 7:
        this.model.scrollPage(1);
        this.model.markDirty(3);
        if (GameModel.page < this.model.getPageCount() - 1) {
        	sfx.playMove();
            return;
        }
        break;
    case 8:
    	this.model.scrollPage(-1);
        this.model.markDirty(3);
        if (GameModel.page > 0) {
        	sfx.playMove();
            return;
        }
        break;
    case 9:
        if (state.current == 25) {
            state.setState(8);
            return;
        }
        state.setState(pickMainMenu());
        return;
    // Career reset: after a trial retry from action 24 it goes to state 16 or 25, otherwise to the
    // state from pickMainMenu.
    case 10:
    	model.resetCareer();
        setCurrent(0, 3);
        model.saveProgress();
        if (pendingRetry) {
            pendingRetry = false;
            if (GameModel.shouldShowEnding()) {
            	model.prepareEnding();
                state.setState(16);
                return;
            }
            state.setState(25);
            return;
        }
        state.setState(pickMainMenu());
        return;
    case 11:
    	model.saveData();
        return;
    case 12:
    	model.setSoundEnabled(true);
        return;
    case 13:
    	model.setSoundEnabled(false);
        return;
    case 14:
    	model.setVibration(!GameModel.isVibrationOn());
        return;
    // A language change reloads texts, then goes to state 1 from state 0 or to state 10.
    case 15:
        MenuText.setLanguage((int) count);
        this.model.setLanguage(count);
        this.model.reloadTexts();
        if (state.current == 0) {
            state.setState(1);
            return;
        }
        state.setState(10);
        return;
    // Roster arrows react only on touch screens.
    case 16:
        if (!Settings.touchScreen) return;
        moveSelection(-1);
        return;
    case 17:
        if (!Settings.touchScreen) return;
        moveSelection(1);
        return;
    // For selections below 7 the shown character is saved as the default and the default is used;
    // otherwise the shown character is used without saving.
    case 18:
        if (selectedIndex < 7) {
        	GameModel.setDefaultCharacter(shownCharacter);
        	model.saveProgress();
        	model.setCharacter(GameModel.getDefaultCharacterId());
        } else {
        	model.setCharacter(shownCharacter);
        }
        setCurrent(selectedIndex, 3);
        commitSelection();
        return;
    case 19: {
        loadPending();
        this.state.mode = 3;
        return;
    }
    case 20:
    	state.setState(25);
        return;
    case 21:
    	this.model.viewMode = 2;
      	state.setState(11);
      	return;
    // In state 27 it starts the ring collapse, which returns to state 25 when done.
    case 22: {
        if (state.current == 27) {
            exitPhase = 3;
            return;
        }
        state.setState(25);
        return;
    }
    case 23: {
        if (GameModel.trialMode) {
        	state.setState(8);
        	return;
        }
        model.prepareEnding();
        state.setState(16);
        return;
    }
    case 24:
        if (GameModel.trialMode) {
            pendingRetry = true;
            state.pushState(18);
            return;
        }
        break;
    case 25:
    	model.setCharacter(shownCharacter);
    	setCurrent(this.model.getStage(menuIndex, subIndex), 2);
      	model.setReturnState(state.current);
      	commitSelection();
        return;
    // Directional moves rewrite selectedIndex and model.selectedSlot and aim the scroll; 29 to 32
    // also set currentSlot, while 33 to 36 leave it unchanged.
    case 29:
        if (!moving && state.isIdle()) {
            selectedIndex = this.model.getSlotAbove(selectedIndex);
            setCurrent(selectedIndex, 3);
            this.model.selectedSlot = selectedIndex;
            this.model.currentSlot = (byte)selectedIndex;
            moveCursorTo(selectedIndex);
            return;
        }
        break;
    case 30:
        if (!moving && state.isIdle()) {
            selectedIndex = this.model.getSlotBelow(selectedIndex);
            setCurrent(selectedIndex, 3);
            this.model.selectedSlot = selectedIndex;
            this.model.currentSlot = (byte)selectedIndex;
            moveCursorTo(selectedIndex);
            return;
        }
        break;
    case 31:
        if (!moving && state.isIdle()) {
            selectedIndex = this.model.getSlotLeftOf(selectedIndex);
            setCurrent(selectedIndex, 3);
            this.model.selectedSlot = selectedIndex;
            this.model.currentSlot = (byte)selectedIndex;
            moveCursorTo(selectedIndex);
            return;
        }
        break;
    case 32:
        if (!moving && state.isIdle()) {
            selectedIndex = this.model.getSlotRightOf(selectedIndex);
            setCurrent(selectedIndex, 3);
            this.model.selectedSlot = selectedIndex;
            this.model.currentSlot = (byte)selectedIndex;
            moveCursorTo(selectedIndex);
            return;
        }
        break;
    case 33:
        if (!moving && state.isIdle()) {
            selectedIndex = this.model.getPreviousSlot(selectedIndex);
            setCurrent(selectedIndex, 3);
            this.model.selectedSlot = selectedIndex;
            if (this.model.selectedSlot != 0) {
                sfx.playMove();
            }
            moveCursorTo(selectedIndex);
            return;
        }
        break;
    case 34:
        // Moving forward requires the next slot to be unlocked; there is no sound at slot 7, as
        // action 33 is silent at slot 0.
        if (!moving && state.isIdle() && this.model.isSlotUnlocked(selectedIndex + 1)) {
            selectedIndex = this.model.getNextSlotAfter(selectedIndex);
            setCurrent(selectedIndex, 3);
            this.model.selectedSlot = selectedIndex;
            if (this.model.selectedSlot != 7) {
                sfx.playMove();
            }
            moveCursorTo(selectedIndex);
            return;
        }
        break;
    case 35:
        if (!moving && state.isIdle()) {
            selectedIndex = this.model.getSlotUpLeft(selectedIndex);
            setCurrent(selectedIndex, 3);
            this.model.selectedSlot = selectedIndex;
            moveCursorTo(selectedIndex);
            return;
        }
        break;
    case 36:
        if (!moving && state.isIdle()) {
            selectedIndex = this.model.getSlotDownRight(selectedIndex);
            setCurrent(selectedIndex, 3);
            this.model.selectedSlot = selectedIndex;
            moveCursorTo(selectedIndex);
            return;
        }
        break;
    // Confirm: a bonus scene pending for the active slot goes to state 26 first. Otherwise an
    // uncleared slot below 7 with enough completion leads to state 22, or straight to the stage in
    // game mode 2; a cleared slot, or one at 7 or above, opens the step ring in state 27, and
    // confirming there goes to state 23 or the stage.
    case 37: {
        int bonusIndex = (this.model.getActiveSlot() << 1) + 1;
        if (this.model.hasBonusScene() && GameTables.bonusEventIds[bonusIndex] != -1
                && !this.model.isSlotCleared(this.model.getActiveSlot())
                && this.model.getCompletion() >= GameModel.getRequiredProgress(selectedIndex)) {
            state.setState(26);
            return;
        }
        if (!moving && model.isSlotUnlocked(selectedIndex)) {
            if (!this.model.isSlotCleared(selectedIndex) && selectedIndex < 7) {
                if (this.model.getCompletion() >= GameModel.getRequiredProgress(selectedIndex)) {
                    if (this.model.hasBonusScene()
                            && GameTables.bonusEventIds[(this.model.getActiveSlot() << 1) + 1] != -1
                            && !this.model.isSlotCleared(this.model.getActiveSlot())) {
                        PacketReader.send(GameTables.bonusEventIds[(this.model.getActiveSlot() << 1) + 1]);
                    }
                    setCurrent(selectedIndex, 3);
                    this.model.setReturnState(state.current);
                    if (this.model.getGameMode() == 2) {
                        shownCharacter = GameModel.getDefaultCharacterId();
                        this.model.setCharacter(shownCharacter);
                        setCurrent(selectedIndex, 3);
                        commitSelection();
                        return;
                    }
                    state.setState(22);
                    return;
                }
                break;
            }
            if (state.current == 27) {
                if (this.model.getGameMode() == 2) {
                    shownCharacter = GameModel.getDefaultCharacterId();
                    this.model.setCharacter(GameModel.getDefaultCharacterId());
                    setCurrent(selectedIndex, 3);
                    this.model.setReturnState(state.current);
                    commitSelection();
                    return;
                }
                setCurrent(selectedIndex, 3);
                this.model.setReturnState(state.current);
                state.setState(23);
                return;
            }
            state.setState(27);
            selectedIndex = this.model.getActiveSlot();
            return;
        }
        break;
    }
    // Wraps across available areas and resets the stage choice.
    case 38:
        if (menuIndex > 0) menuIndex--;
        else menuIndex = countAvailableSlots() - 1;
        subIndex = 0;
        return;
    case 39:
        if (menuIndex < countAvailableSlots() - 1) menuIndex++;
        else menuIndex = 0;
        subIndex = 0;
        return;
    // Stage browsing wraps within the area's stage count, on touch screens only.
    case 40:
        if (!Settings.touchScreen) return;
        if (subIndex > 0) {
            subIndex--;
            return;
        }
        subIndex = this.model.getStageCount(menuIndex) - 1;
        return;
    case 41:
        if (!Settings.touchScreen) return;
        if (subIndex < this.model.getStageCount(menuIndex) - 1) {
            subIndex++;
            return;
        }
        subIndex = 0;
        break;
    default:
        break;
    }
}

/**
 * Area 0 counts unconditionally; areas 1 to 6 count when unlocked and their requirement is
 * strictly below completion. Completion 50 with unlocked requirements 0, 30 and 60 gives 3.
 */
private int countAvailableSlots() {

	int available = 1;
    for (int otherSlot = 1; otherSlot < 7; otherSlot++) {
        if (model.isSlotUnlocked(otherSlot)
        && GameModel.getRequiredProgress(otherSlot) < model.getCompletion()) {
        	available++;
        }
    }
    return available;
}

}
