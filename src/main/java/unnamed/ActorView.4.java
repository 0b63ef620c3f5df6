package unnamed;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class ActorView extends BaseScreen {
   private static final int[] tmpRectA = new int[4];
   private static final int[] tmpRectB = new int[4];
   private static final int[] tmpPair = new int[2];
   public static final Transform tmpTransform = new Transform();
   private int updateCount = 0;
   private boolean firstFrame = true;
   private static int frameTick;
   private World world;
   private Transform cameraTransform;
   private Node sceneRoot;
   private Image2D skyImage;
   public static int gameMode;
   private int state = 0;
   public static int selectedIndex = 0;
   private Overlay overlay;
   private Profile profile;
   private boolean ready;
   private int[] slotValues;
   public static int[] scores;
   private int frameCount;
   private int timeLeft;
   private Node playerShadow;
   private Node playerMarker;
   private InputField statusAnim;
   public InputField mainAnim;
   private int flashTimer;
   private Body focusBody;
   private Body altFocusBody;
   private Body player;
   private Body[] bodies;
   private int dropCooldown;
   private int groundTimer;
   public static int heroCount;
   public static int bestLap;
   public static int level;
   public static boolean dropsEnabled;
   private int highlightState;
   private int highlightTimer;
   private Body highlightBody;
   private TrackBuilder track;
   public int raceTime;
   private int playerHeading;
   public int racePosition;
   public static boolean paused;
   private int cameraX;
   private int cameraY;
   private int cameraZ;
   private static int[][] quadCorners = new int[4][4];
   public int lapIndex;
   private int progress;
   private int resultDelay;
   private int clock;
   private boolean challengeFlag;
   private boolean bonusFlag;
   private TimedEffect fadeEffect;
   private TimedEffect flashEffect;
   private static final int[] smallBounds = {-29491, -22937, 29491, 42598};
   private static final int[] largeBounds = {-36044, -95682, 36044, 95682};
   private static final int[] defaultBounds = {-22937, -16384, 22937, 16384};
   private Body actionTarget;
   private boolean actionActive;
   private int actionTime;
   private int actionDelay;
   private boolean slowMotion;
   private boolean actionExtended;
   private static boolean globalSlowMotion;
   private int actionDuration;
   private int actionDistance = 806092;
   private int countdownValue;
   private int countdownTimer;
   private boolean actionZoomed;
   private boolean animating;
   private boolean animFinished;
   private int animHold;
   private boolean animLocked;
   private int animHoldTotal;
   private InputField cutsceneAnim;
   private int focusPosition;
   private int focusOffset;
   private int focusSpeed;
   private static boolean scenerySuppressed = false;
   private int spawnIntervalMin = 1200;
   private int spawnIntervalMax = 1600;
   private static final int nearMarkerLateral;
   private static final int farMarkerLateral;
   private int sceneryLevel;
   private int sceneryFlags;
   private int leftSpawnTimer;
   private int rightSpawnTimer;
   private int leftSpawnDistance;
   private int rightSpawnDistance;
   private boolean frontBlocked;
   private boolean rearBlocked;
   private int rearSpawnTimer;
   private int rearSpawnDistance;
   private int markerSegment;
   private int innerMarkerTimer;
   private int outerMarkerTimer;
   private int markerCount;
   private static int lastPenaltySecond;
   private static boolean[] finished;
   private int cooldown;
   public int bestTime;
   private static boolean bonusActive;
   private int bonusDelay;
   private int bonusMeter;
   public static int originX;
   public static int originY;

   private void advanceWorld(int delta) {
      // rawDelta keeps the unscaled time for the steps that must not slow down with slow motion.
      int rawDelta = delta;
      // slow motion while an action runs or a bonus is active
      if(this.actionActive && this.slowMotion || bonusActive || globalSlowMotion) {
         // Slow motion runs the world at a quarter of real time, floored at 1 so timers still
         // move. A delta of 40 becomes 10, and a delta of 3 becomes 1. Only the effects, the bonus
         // meter and the counters keep the real delta.
         delta = Math.max(delta >> 2, 1);
      }

      this.clock -= delta;
      if(this.fadeEffect.isActive()) {
         this.fadeEffect.update(rawDelta);
      }

      if(this.flashEffect.isActive()) {
         this.flashEffect.update(rawDelta);
      }

      if(this.flashTimer > 0) {
         this.flashTimer -= delta;
      }

      boolean visible = this.player.isVisible();
      this.playerShadow.setRenderingEnable(visible);
      this.playerMarker.setRenderingEnable(visible);
      if(this.cooldown > 0) {
         this.cooldown -= delta;
      }

      if(this.player.getGroundContact() == 0) {
         // groundTimer is signed. Positive values count time without ground contact, negative
         // values count time in contact, and it snaps to zero whenever the contact state flips.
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

      if(gameMode == 1) {
         boolean anyFinished = false;

         for(int index = 0; index < finished.length; ++index) {
            if(finished[index]) {
               anyFinished = true;
               break;
            }
         }

         // The penalty applies at most once per elapsed second, and only after any entry of
         // finished is set. scores[0] always loses 5, while scores[i] loses 5 only while
         // finished[i - 1] is false. So scores may be at most one entry longer than finished.
         if(anyFinished && getElapsedSeconds() != lastPenaltySecond) {
            lastPenaltySecond = getElapsedSeconds();
            scores[0] -= 5;

            for(int index = 1; index < scores.length; ++index) {
               if(!finished[index - 1]) {
                  scores[index] -= 5;
               }
            }
         }
      }

      // Outside states 32, 33 and 41 the frame stops here. Scenery spawns, the simulation step,
      // the bonus meter and the highlight timer are all frozen.
      if(this.screen.state != 32 && this.screen.state != 41 && this.screen.state != 33) {
         return;
      }

      if(this.screen.state != 41) {
         if(gameMode == 3) {
            // In mode 3, reaching the goal stops opponent spawns. The result is shown once
            // resultDelay has run down, and resultDelay keeps decreasing every frame.
            if(this.progress >= this.game.getGoal()) {
               if(this.resultDelay <= 0) {
                  if(this.progress >= this.game.getGoal()) {
                     this.screen.changeState(34);
                     this.playRandomCue();
                     this.showTextId(219, true, false);
                  } else {
                     this.screen.changeState(35);
                     this.showTextId(220, true, false);
                  }
               }

               this.resultDelay -= delta;
            } else {
               this.spawnOpponent(delta);
            }
         } else if(gameMode == 6) {
            this.spawnOpponent(delta);
            if(this.progress >= this.game.getGoal() && this.state == 0) {
               this.setState(1);
            }
         } else if(gameMode == 7) {
            if(this.progress <= this.game.getGoal()) {
               this.spawnOpponent(delta);
               if(dropsEnabled) {
                  // Drops land about 0.23 units behind the player, jittered by up to 0.2 units
                  // along and across the track.
                  int dropPosition = this.player.getTrackPosition() - 15073 + GameModel.getInstance().randomRange(-13127, 13127);
                  int dropLateral = this.player.getLateral() + GameModel.getInstance().randomRange(-13127, 13127);
                  this.dropCooldown -= delta;
                  // Drops fire only while the player is slower than 40960 (0.625 units), then wait
                  // 400 ms before the next one.
                  if(this.player.getSpeed() < 40960 && this.dropCooldown < 0) {
                     this.spawnSelectionMarker(0, dropPosition, dropLateral, 8519);
                     this.player.triggerEffect(15);
                     this.dropCooldown = 400;
                     this.game.playSound(8);
                  }
               }
            }
         } else if(gameMode == 2) {
            this.timeLeft -= delta;
         }
      }

      scenery: {
         if(!scenerySuppressed && this.sceneryLevel != 0) {
            if(this.countFreeC() >= 1) {
               int step = delta << 6;
               boolean spawnsOff = (this.sceneryFlags & 1) != 0;
               boolean markersOff = (this.sceneryFlags & 2) != 0;
               int position = this.player.getTrackPosition();
               int speed = this.player.getSpeed();
               int travelled = FixedMath.mul(speed, step);
               TrackBuilder playerTrack = this.player.getTrack();
               // Positions are fixed point with 65536 per unit. Spawns go 19 units ahead (1245184)
               // or 1 unit behind, and markers are looked up 6 units ahead. wrap keeps each
               // position on the track loop.
               int frontPosition = playerTrack.wrap(position + 1245184);
               int rearPosition = playerTrack.wrap(position - 65536);
               int markerPosition = playerTrack.wrap(position + 393216);
               int frontFlags = playerTrack.getFlags(playerTrack.segmentAt(frontPosition));
               // Segment flag bit 2 blocks spawns at that point. For the marker lookup, the same
               // bit marks a marker segment.
               boolean frontFree = !this.frontBlocked && (frontFlags & 2) == 0;
               int rearFlags = playerTrack.getFlags(playerTrack.segmentAt(rearPosition));
               boolean rearFree = !this.rearBlocked && (rearFlags & 2) == 0;
               int markerFlags = playerTrack.getFlags(playerTrack.segmentAt(markerPosition));
               boolean markerAhead = this.markerCount < 1 && (markerFlags & 2) != 0;
               if(!spawnsOff && frontFree) {
                  // Below speed 737280 (11.25 units), spawn pacing is by time; at or above it,
                  // pacing is by distance travelled. Whichever counter runs out first triggers the
                  // spawn, and both are rearmed.
                  if(speed < 737280) {
                     this.leftSpawnTimer -= delta;
                  } else {
                     this.leftSpawnDistance -= travelled;
                  }

                  if(this.leftSpawnTimer <= 0 || this.leftSpawnDistance <= 0) {
                     // Left spawns sit at negative lateral offsets of heroCount, and right and
                     // rear spawns at the mirrored positive offsets. Each is pulled toward the
                     // centre by up to bestLap.
                     this.acquire(8, -1, frontPosition, -heroCount + this.game.randomRange(0, bestLap));
                     this.leftSpawnTimer = this.scaledValue(this.spawnIntervalMin, this.spawnIntervalMax);
                     this.leftSpawnDistance = this.scaledValueB(786432, 5324800);
                  }

                  // The left spawn may have taken the last free slot. Leaving the block then skips
                  // the right, rear and marker spawns for this frame.
                  if(this.countFreeC() < 1) {
                     break scenery;
                  }

                  // The right side spawns only above speed 323584 (about 4.9 units) and the rear
                  // only below it, so rear spawns never appear at speed.
                  if(speed > 323584) {
                     if(speed < 737280) {
                        this.rightSpawnTimer -= delta;
                     } else {
                        this.rightSpawnDistance -= travelled;
                     }

                     if(this.rightSpawnTimer <= 0 || this.rightSpawnDistance <= 0) {
                        this.acquire(7, -1, frontPosition, heroCount - this.game.randomRange(0, bestLap));
                        this.rightSpawnTimer = this.scaledValue(this.spawnIntervalMin, this.spawnIntervalMax);
                        this.rightSpawnDistance = this.scaledValueB(786432, 5324800);
                     }
                  }

                  this.sortByDepth();
               }

               if(this.countFreeC() >= 1) {
                  if(!spawnsOff && rearFree && speed < 323584) {
                     if(speed < 737280) {
                        this.rearSpawnTimer -= delta;
                     } else {
                        this.rearSpawnDistance -= travelled;
                     }

                     if(this.rearSpawnTimer <= 0 || this.rearSpawnDistance <= 0) {
                        this.acquire(7, -1, rearPosition, heroCount - this.game.randomRange(0, bestLap));
                        this.rearSpawnTimer = this.scaledValue(this.spawnIntervalMin, this.spawnIntervalMax);
                        this.rearSpawnDistance = this.scaledValueB(786432, 5324800);
                     }
                  }

                  if(markerAhead) {
                     int segment = this.track.segmentAt(markerPosition);
                     this.markerSegment = this.track.getMarkerIndex(segment);
                     this.innerMarkerTimer -= delta;
                     this.outerMarkerTimer -= delta;
                  }

                  // Reaching the marker segment ends marker spawns for it until markerAhead picks
                  // a new one.
                  if(this.player.getSegmentIndex() == this.markerSegment) {
                     this.markerSegment = -1;
                  }

                  if(!markersOff && this.markerSegment >= 0) {
                     int markerBase = this.track.getMarkerPosition(this.markerSegment);
                     if(this.innerMarkerTimer <= 0) {
                        Body marker;
                        // acquire returns null when no slot is free. The timer is rearmed either
                        // way, so a failed spawn waits a full interval.
                        if((marker = this.acquire(11, -1, markerBase + 360448, nearMarkerLateral)) != null) {
                           marker.setVariant(3);
                        }

                        this.innerMarkerTimer = this.scaledValue(4000, 15000);
                     }

                     if(this.outerMarkerTimer <= 0) {
                        Body marker;
                        if((marker = this.acquire(11, -1, markerBase + 458752, farMarkerLateral)) != null) {
                           marker.setVariant(2);
                        }

                        this.outerMarkerTimer = this.scaledValue(4000, 15000);
                     }
                  }
               }
            }
         }
      }

      this.stepSimulation(delta, true);
      if(bonusActive) {
         // The meter drains at 1179 and refills at 655 per unit of real time, so it empties about
         // 1.8 times faster than it fills. Full is 6553600 (100 units).
         this.bonusMeter -= FixedMath.mul(1179, rawDelta << 16);
         if(this.bonusMeter <= 0) {
            this.bonusMeter = 0;
            this.endBonus();
         }
      } else if(this.bonusDelay >= 0) {
         this.bonusDelay += rawDelta;
         if(this.bonusDelay >= 1000) {
            this.bonusDelay = -1;
         }
      } else {
         this.bonusMeter += FixedMath.mul(655, rawDelta << 16);
         if(this.bonusMeter >= 6553600) {
            this.bonusMeter = 6553600;
         }
      }

      if(this.animating) {
         this.updateMovement(delta);
      }

      this.updateCounters(rawDelta);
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
    * Only modes 4 and 5 store the flag; all other modes ignore it.
    */
   private void setPausedFlag(boolean var1) {
      switch(gameMode) {
      case 4:
         this.challengeFlag = var1;
         return;
      case 5:
         this.bonusFlag = var1;
         break;
      default:
         break;
      }
   }

   public final int getHealth() {
      return this.statusAnim.value;
   }

   /**
    * Fits the body's footprint to a ConvexQuad. The bounds, ordered minX, minZ, maxX, maxZ, are
    * rotated by the body's heading relative to its facing and boxed again on the x and z axes. The
    * box is then moved to the body's position and turned to its facing. This writes the shared
    * static quadCorners and tmpTransform, so it must not run re-entrantly or from two threads.
    */
   private void setupSpriteMatrix(Body var1, ConvexQuad var2) {
      int facing = FixedMath.atan2(var1.getDirX(), var1.getDirZ());
      int[] var5;
      if(var1.hasFlag(1L)) {
         var5 = this.game.getBounds(var1.getModelId());
      } else {
         int var8 = var1.getType();
         int[] var9 = new int[4];
         switch(var8) {
         case 19:
            var9[0] = largeBounds[0];
            var9[1] = largeBounds[1];
            var9[2] = largeBounds[2];
            var9[3] = largeBounds[3];
            break;
         case 30:
         case 31:
            var9[0] = smallBounds[0];
            var9[1] = smallBounds[1];
            var9[2] = smallBounds[2];
            var9[3] = smallBounds[3];
            break;
         default:
            var9[0] = defaultBounds[0];
            var9[1] = defaultBounds[1];
            var9[2] = defaultBounds[2];
            var9[3] = defaultBounds[3];
            break;
         }

         var5 = var9;
      }

      int[] var10 = var5;
      int[][] var21;
      (var21 = quadCorners)[0][0] = var10[0];
      var21[0][1] = 0;
      var21[0][2] = var10[3];
      var21[0][3] = 65536;
      var21[1][0] = var10[2];
      var21[1][1] = 0;
      var21[1][2] = var10[3];
      var21[1][3] = 65536;
      var21[2][0] = var10[2];
      var21[2][1] = 0;
      var21[2][2] = var10[1];
      var21[2][3] = 65536;
      var21[3][0] = var10[0];
      var21[3][1] = 0;
      var21[3][2] = var10[1];
      var21[3][3] = 65536;
      int var6;
      if(var1 == this.player) {
         var6 = this.playerHeading + var1.getAngleOffset();
      } else {
         var6 = var1.getHeading() + var1.getAngleOffset();
         // With flag 16, the steering angle is subtracted from the heading.
         if(var1.hasFlag(16L)) {
            var6 -= FixedMath.angleOf(var1.getSteer());
         }
      }

      int scaleX = 65536;
      // Past a relative angle of 6553 (0.1 units), the footprint width shrinks to 55705, about 85
      // percent.
      if(Math.abs(var6) > 6553) {
         scaleX = 55705;
      }

      Transform var19;
      (var19 = tmpTransform).setIdentity();
      GameModel.scale(var19, scaleX, 65536, 65536);
      GameModel.rotate(var19, FixedMath.toDegrees(var6), 0, 65536, 0);

      for(byte var8 = 0; var8 < 4; ++var8) {
         GameModel.transformPoint(var19, var21[var8]);
      }

      int minX = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int minZ = Integer.MAX_VALUE;
      int maxZ = Integer.MIN_VALUE;

      for(int var20 = 0; var20 < 4; ++var20) {
         if(var21[var20][0] < minX) {
            minX = var21[var20][0];
         }

         if(var21[var20][0] > maxX) {
            maxX = var21[var20][0];
         }

         if(var21[var20][2] < minZ) {
            minZ = var21[var20][2];
         }

         if(var21[var20][2] > maxZ) {
            maxZ = var21[var20][2];
         }
      }

      var21[0][0] = minX;
      var21[0][1] = 0;
      var21[0][2] = maxZ;
      var21[0][3] = 65536;
      var21[1][0] = maxX;
      var21[1][1] = 0;
      var21[1][2] = maxZ;
      var21[1][3] = 65536;
      var21[2][0] = maxX;
      var21[2][1] = 0;
      var21[2][2] = minZ;
      var21[2][3] = 65536;
      var21[3][0] = minX;
      var21[3][1] = 0;
      var21[3][2] = minZ;
      var21[3][3] = 65536;
      var19.setIdentity();
      GameModel.translate(var19, var1.getX(), 0, var1.getZ());
      GameModel.rotate(var19, FixedMath.toDegrees(facing), 0, 65536, 0);

      for(byte var8 = 0; var8 < 4; ++var8) {
         GameModel.transformPoint(var19, var21[var8]);
         var2.setCorner(var8, var21[var8]);
      }

   }

   private final void startCountdown(int var1) {
      this.countdownValue = var1;
      this.countdownTimer = 1000;
   }

   public final boolean isActive2() {
      return this.actionActive;
   }

   public final boolean isTarget(Body var1) {
      return this.actionTarget == var1;
   }

   public final void startAction(Body var1, int var2) {
      this.slowMotion = true;
      this.setAction(var1, var2);
   }

   /**
    * Kinds 0 to 8 set the delay and duration; an unknown kind keeps the previous ones.
    * actionExtended is only ever set here, never cleared. startAction turns slow motion on first,
    * and kind 5 turns it back off.
    */
   public final void setAction(Body var1, int var2) {
      this.actionDistance = 806092;
      boolean var3 = false;
      switch(var2) {
      case 0:
         this.actionDelay = 1000;
         this.actionDuration = 1200;
         var3 = true;
         break;
      case 1:
         this.actionDelay = 0;
         this.actionDuration = 3000;
         var3 = false;
         break;
      case 2:
         this.actionDelay = 0;
         this.actionDuration = 1000;
         var3 = false;
         break;
      case 3:
         this.actionDelay = 300;
         this.actionDuration = 2500;
         var3 = false;
         break;
      case 4:
         this.actionDelay = 0;
         this.actionDuration = 0;
         var3 = false;
         break;
      case 5:
         this.slowMotion = false;
         this.actionDelay = 0;
         this.actionDuration = 500;
         var3 = false;
         break;
      case 6:
         this.actionDelay = 1000;
         this.actionDuration = 1200;
         var3 = true;
         break;
      case 7:
         this.actionDelay = 400;
         this.actionDuration = 3000;
         var3 = false;
         this.actionExtended = true;
         break;
      case 8:
         this.actionDelay = 400;
         this.actionDuration = 1000;
         var3 = false;
         this.actionExtended = true;
      }

      // Replacing a zoomed action with a non-zoomed one while an action is still running restores
      // zoom 4915200 (75 units) over 400.
      if(this.actionZoomed && !var3 && this.actionActive) {
         this.setTargetZoom(4915200, 400);
      }

      this.actionZoomed = var3;
      this.actionTarget = var1;
      this.actionTime = 0;
      this.actionActive = true;
   }

   private void setTargetPosition(int var1, int var2) {
      this.focusPosition = var1;
      this.focusOffset = var2;
   }

   private void setSpawnPoint(Body var1, int var2, int var3, int var4) {
      this.focusPosition = -1;
      this.cameraX = var2;
      this.cameraY = var3;
      this.cameraZ = var4;
      this.setCurrentTarget(var1);
   }

   /**
    * Plays cutscene var1 and the matching animation on the focus body at a default speed of 128.
    * Cutscenes 27, 29, 35 and 37 first deactivate every active non-player body with flag 1.
    * Cutscene 31 sets animLocked.
    */
   private void triggerEvent(int var1) {
      int var5 = -1;
      boolean var2 = false;
      int var3 = 128;
      boolean var4 = false;
      switch(var1) {
      case 18:
         var5 = 19;
         break;
      case 27:
         var5 = 26;
         var2 = true;
         break;
      case 29:
         var5 = 28;
         var2 = true;
         break;
      case 31:
         var5 = 32;
         var3 = 80;
         var4 = true;
         break;
      case 35:
         var5 = 34;
         var2 = true;
         var3 = 77;
         break;
      case 37:
         var5 = 36;
         var2 = true;
         var3 = 77;
         break;
      default:
         break;
      }

      if(var2) {
         Body[] var22 = this.bodies;

         for(int index = 0; index < var22.length; ++index) {
            Body var15;
            if((var15 = var22[index]) != this.player && var15.isActive() && var15.hasFlag(1L)) {
               var22[index].deactivate();
            }
         }
      }

      switch(var1) {
      // Cutscene 35 places two static bodies about 5 units ahead, one on each side at lateral
      // ±22937.
      case 35: {
         this.player.setMode(0);
         int position = this.player.getTrackPosition();
         int leftPosition = this.track.wrap(position + 340786);
         int rightPosition = this.track.wrap(position + 327679);
         Body var16;
         (var16 = this.acquire(4, -1, leftPosition, -22937)).setVariant(4);
         var16.setOffset(-51472);
         var16.resetMotion();
         var16.resetRotation();
         var16.setStatic(true);
         Body var17;
         (var17 = this.acquire(4, -1, rightPosition, 22937)).setVariant(4);
         var17.setOffset(102944);
         var17.resetMotion();
         var17.resetRotation();
         var17.setStatic(true);
         break;
      }
      default:
         break;
      }

      if(var5 != -1) {
         this.focusBody.playAnimation(var5, var3);
      }

      if(var1 != -1) {
         this.animating = true;
         this.animFinished = false;
         this.animLocked = var4;
         this.cutsceneAnim.speed = var3;
         this.cutsceneAnim.play(var1, true, false);
         // A value of -1 in focusPosition and focusSpeed means the value is taken from the focus
         // body on the first flagged frame.
         this.focusPosition = -1;
         this.focusSpeed = -1;
      }
   }

   private void updateMovement(int var1) {
      if(!this.player.isStopped()) {
         this.player.step(var1);
         this.updateRotation(var1);
         this.updateRenderVisibility();
      }

      InputField var4;
      if((var4 = this.cutsceneAnim).isRunning()) {
         var4.update(var1);
         if(!var4.isRunning()) {
            // Ids 18, 30, 31, 33 and 21 hold for 250 or 750 ms before resetState. All other ids
            // reset at once.
            switch(var4.animId) {
            case 18:
            case 30:
            case 31:
            case 33:
               this.animHold = 250;
               break;
            case 21:
               this.animHold = 750;
               break;
            case 27:
            case 29:
               this.animFinished = true;
               this.resetState();
               break;
            case 35:
               this.animFinished = true;
               this.resetState();
               break;
            default:
               this.resetState();
            }

            this.animHoldTotal = this.animHold;
            return;
         }

         int var7;
         // Event flag 4 moves the camera focus along the track at a fixed rate. Flag 8 starts at
         // the focus body's speed and slows to zero. With neither flag, the focus follows the body
         // again. The first flagged frame only captures the start position.
         if(((var7 = var4.getEventFlags()) & 4) != 0) {
            if(this.focusPosition == -1) {
               this.focusPosition = this.focusBody.getTrackPosition();
               return;
            }

            int advance = FixedMath.mul(var1 << 6, 163840);
            this.focusPosition = this.track.wrap(this.focusPosition + advance);
            return;
         }

         if((var7 & 8) != 0) {
            if(this.focusPosition == -1) {
               this.focusPosition = this.focusBody.getTrackPosition();
               return;
            }

            int step = var1 << 6;
            if(this.focusSpeed == -1) {
               this.focusSpeed = this.focusBody.getSpeed();
            } else if(this.focusSpeed > 0) {
               this.focusSpeed -= FixedMath.mul(step, 65536);
               if(this.focusSpeed < 0) {
                  this.focusSpeed = 0;
               }
            }

            int advance = FixedMath.mul(step, this.focusSpeed);
            this.focusPosition = this.track.wrap(this.focusPosition + advance);
            return;
         }

         this.focusPosition = -1;
         return;
      }

      this.animHold -= var1;
      if(this.animHold <= 0) {
         this.animHold = -1;
         this.resetState();
      }
   }

   private void resetState() {
      this.animating = false;
      this.animLocked = false;
      // Cutscene 21 ends without onStateChanged.
      if(this.cutsceneAnim.animId != 21) {
         this.onStateChanged();
      }

   }

   /**
    * A null argument falls back to the player, so focusBody is never set to null here.
    */
   private void setCurrentTarget(Body var1) {
      if(var1 != null) {
         this.focusBody = var1;
      } else {
         this.focusBody = this.player;
      }

   }

   /**
    * Returns the track position of the camera focus: the override in focusPosition, or the focus
    * body's position when the override is -1.
    */
   public final int getTargetId() {
      int var1;
      if(this.focusPosition != -1) {
         var1 = this.focusPosition;
      } else {
         var1 = this.focusBody.getTrackPosition();
      }

      return var1;
   }

   public final Body getTarget() {
      return this.focusBody;
   }

   private void setAltTarget(Body var1) {
      if(var1 != null) {
         this.altFocusBody = var1;
      } else {
         this.altFocusBody = this.player;
      }

   }
}
