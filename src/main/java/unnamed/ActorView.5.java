package unnamed;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class ActorView extends BaseScreen
{
	private static final int[] scratchA = new int[4];
	private static final int[] scratchB = new int[4];
	private static final int[] scratchY = new int[4];
	private static final int[] scratchB2 = new int[4];
	public static final Transform identityTransform = new Transform();
	private static int aspectRatio;
	private Camera camera;
	private Transform cameraTransform;
	private Node rootNode;
	private Image2D backdrop;
	private byte partIndexB;
	public static int mode;
	public static int phase2 = 0x0000;
	private int lastY;
	public static int[] keyBuffer;
	private int currentPos;
	private int lastMarkA;
	private int itemCount;
	private int cameraYaw;
	public TextPool renderer;
	private boolean shakeEnabled = false;
	private int[] shakeVector =
	{
		0, 0, 0
	};
	private Body currentTarget;
	private Body altTarget;
	private Body cellData;
	private boolean bonusPending;
	private int bonusLevel;
	private int fadeDuration;
	private int fadeElapsed;
	private int fadeLevel = 0x4B0000;
	private int fadeStart;
	public static int heroCount;
	public static int bestLap;
	public static int keyUp;
	public static int keyDown;
	public static int levelIndex;
	public static int boostTime;
	public static boolean alarmOn;
	private TrackBuilder collisionGrid;
	public int coinCount;
	private int bodyLean;
	private int pendingB;
	private int offsetX;
	private int offsetY;
	private int offsetZ;
	public int speed;
	private int startMode;
	private Body anchorCar;
	private boolean sequenceActive;
	private int introPhase;
	private int introTimer;
	private boolean autoSteer;
	private static boolean sfxOn;
	private int heightOffset = 0x2666;
	private int holdTime;
	private int colorKey = 0xC4CCC;
	private int pendingTarget;
	private int jitterPhase;
	private boolean hasSound;
	private boolean fadeOut;
	private boolean cutMode;
	private int blendStart;
	private boolean blendActive;
	private int blendEnd;
	private Node rightNode2;
	private Node leftNode2;
	private Node endMarker;
	private TextPool cameraRig;
	private int focusIndex2;
	private int focusStep;
	private int pendingIndex;
	private int moveFromX;
	private int moveFromY;
	private int moveFromZ;
	private int moveTicks;
	private int snapPending;
	private int snapTicks;
	private int shakeTimer;
	private int shakeStrength;
	private int shakeMax;
	private static boolean confirmPending = false;
	private static int cooldown3 = 0;
	public int ammoCount;
	public static int abilityLevel;

	private void advanceCamera(int ticks) 
	{
		int step = ticks << 6;
		int delta = ticks;
		ActorView self = this;
		if (self.moveTicks > 0) {
			if (self.snapTicks == 1) {
				self.focusIndex2 = self.moveFromX;
				self.focusStep = self.moveFromY;
				self.offsetZ = self.moveFromZ;
				self.moveTicks = 0;
			} else {
				int diffX = self.moveFromX - self.focusIndex2;
				int diffY = self.moveFromY - self.focusStep;
				int diffZ = self.moveFromZ - self.offsetZ;
				// Each call moves the fraction delta/moveTicks of the remaining distance. Example:
				// diff 300, delta 10, moveTicks 30 gives a step of 100, leaving 200 over 20 ticks.
				// When delta equals the remaining ticks, the step lands exactly on the target.
				int stepX = diffX * delta / self.moveTicks;
				int stepY = diffY * delta / self.moveTicks;
				int stepZ = diffZ * delta / self.moveTicks;
				self.focusIndex2 += stepX;
				self.focusStep += stepY;
				self.offsetZ += stepZ;
			}
		}
		if (self.snapTicks == 1) {
			self.snapTicks = 0;
		}
		self.moveTicks -= delta;
		int heading = FixedMath.atan2(this.currentTarget.getDirX(), this.currentTarget.getDirZ());
		int[] pointA = scratchY;
		int[] pointB = scratchB2;
		int yOffset;
		int worldX;
		int worldZ;
		if (startMode == 1) {
			this.cameraYaw = FixedMath.wrapAngle(heading);
			if (focusIndex2 != -1) {
				collisionGrid.samplePoint(focusIndex2, pointA, pointB, null);
				// The z component is copied into slot 1 so that slots 0 and 1 hold the horizontal
				// track direction before normalizing. (-d[1], d[0]) is then the sideways vector
				// used to apply the lateral offset.
				pointB[1] = pointB[2];
				FixedMath.normalize(pointB);
				yOffset = this.focusStep;
			} else {
				collisionGrid.samplePoint(this.currentTarget.getTrackPos() + (offsetX - bodyLean), pointA, pointB, null);
				pointB[1] = pointB[2];
				FixedMath.normalize(pointB);
				yOffset = this.currentTarget.getLateral() + offsetY;
			}
			worldX = pointA[0] + FixedMath.mul(-pointB[1], yOffset);
			worldZ = pointA[2] + FixedMath.mul(pointB[0], yOffset);
			heading = FixedMath.atan2(altTarget.getX() - worldX, altTarget.getZ() - worldZ);
		} else if (Math.abs(this.currentTarget.getLateral()) > 131072) {
			collisionGrid.samplePoint(this.currentTarget.getTrackPos() + (pendingB + offsetX - bodyLean), pointA, pointB, null);
			pointB[1] = pointB[2];
			FixedMath.normalize(pointB);
			if (this.currentTarget.getLateral() > 0) {
				yOffset = 0x20000;
			} else {
				yOffset = -0x20000;
			}
			worldX = pointA[0] + FixedMath.mul(-pointB[1], yOffset);
			worldZ = pointA[2] + FixedMath.mul(pointB[0], yOffset);
			heading = FixedMath.atan2(altTarget.getX() - worldX, altTarget.getZ() - worldZ);
		}
		this.cameraYaw = FixedMath.wrapAngle(heading);
		int tickCopy = ticks;
		ActorView selfB = this;
		if (selfB.pendingTarget > 0) {
			selfB.pendingTarget -= tickCopy;
			selfB.jitterPhase -= tickCopy;
			if (selfB.jitterPhase < 0) {
				selfB.jitterPhase = 1000;
			}
		}
		int tickCopy2 = ticks;
		ActorView selfC = this;
		int shift = tickCopy2 << 6;
		if (selfC.shakeTimer > 0) {
			// The timer drains ticks << 6 per call, so a full shake lasts 0x8000 / 64 = 512 ticks.
			selfC.shakeTimer -= shift;
			selfC.shakeTimer = Math.max(0, selfC.shakeTimer);
			// pendingB rises from 0 to 0x4019 as shakeTimer runs from 0x8000 down to 0. The camera
			// is pushed back further as the shake fades out.
			selfC.pendingB = FixedMath.mul(0x4019, FixedMath.div(0x00008000 - selfC.shakeTimer, 0x00008000));
			int amp = FixedMath.invLerp(0, 0x00008000, selfC.shakeTimer);
			int unusedZero = 0;
			int shakeAmp = FixedMath.mul(amp, selfC.shakeStrength);
			for (int axis = 0; axis < 3; axis++) {
				selfC.shakeVector[axis] = selfC.effects.randomRange(-shakeAmp, shakeAmp);
			}
		} else if (selfC.pendingB > 0) {
			// This can drop below zero for one call; the next call then resets it to 0 in the else
			// branch.
			selfC.pendingB -= FixedMath.mul(4102, shift);
		} else {
			selfC.pendingB = 0;
		}
		// A constant shake set by command 18 overwrites the vector from the timed shake.
		if (shakeEnabled) {
			ActorView selfD = this;
			int shakeMaxLocal = this.shakeMax;
			for (int axis = 0; axis < 3; axis++) {
				selfD.shakeVector[axis] = selfD.effects.randomRange(-shakeMaxLocal, shakeMaxLocal);
			}
		}
		int targetX = altTarget.getX();
		int targetY = altTarget.getY();
		int targetZ = altTarget.getZ();
		itemCount = this.cameraYaw;
		if (snapPending == 1) {
			this.lastMarkA = itemCount;
			snapPending = 0;
		} else {
			int angleDiff;
			int turnStep = FixedMath.mul(45875, FixedMath.mul(Math.abs(angleDiff = FixedMath.angleDelta(this.lastMarkA, itemCount)), 333772));
			int unusedTen = 0;
			int turnAmount = FixedMath.mul(turnStep, step);
			// These branches handle target and current angles on opposite sides of ±102944. The
			// turn is forced through the wrap point, so the camera never swings back the long way
			// across zero.
			if (itemCount < -102944 && this.lastMarkA > 102944) {
				this.lastMarkA = FixedMath.wrapAngle(this.lastMarkA + turnAmount);
			} else if (itemCount > 102944 && this.lastMarkA < -102944) {
				this.lastMarkA = FixedMath.wrapAngle(this.lastMarkA - turnAmount);
			} else if (angleDiff > 0) {
				this.lastMarkA = FixedMath.wrapAngle(this.lastMarkA + turnAmount);
			} else if (angleDiff < 0) {
				this.lastMarkA = FixedMath.wrapAngle(this.lastMarkA - turnAmount);
			}
			int angleDiff2 = FixedMath.angleDelta(this.lastMarkA, itemCount);
			// overshot the target angle: snap to it
			if (FixedMath.sign(angleDiff) != FixedMath.sign(angleDiff2)) {
				this.lastMarkA = itemCount;
			}
		}
		int yaw = this.lastMarkA;
		int lean = 0;
		int touchValue;
		if ((touchValue = this.currentTarget.getSpeed()) > 0x28000) {
			// The lean target grows linearly from 0 at speed 0x28000 up to 0x2CCC at 0x78000 and
			// above. Example: speed 0x50000 gives excess 0x28000, which is half of 0x50000, so the
			// lean is 0x1666.
			int excess = Math.min(touchValue, 0x78000) - 0x28000;
			int unusedB = 0;
			lean = FixedMath.div(FixedMath.mul(excess, 0x2CCC), 0x50000);
		}
		int leanDelta = bodyLean - lean;
		int leanStep = FixedMath.mul(0x4CCC, step);
		// The lean moves toward its target by at most 0x4CCC * step per call. A smaller gap is
		// closed in one call.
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
		int[] rotOffset;
		(rotOffset = scratchA)[0] = -FixedMath.mul(cosYaw, Math.abs(pendingB + offsetX - bodyLean));
		rotOffset[1] = offsetZ;
		rotOffset[2] = -FixedMath.mul(sinYaw, Math.abs(pendingB + offsetX - bodyLean));
		int[] rotScale;
		(rotScale = scratchB)[0] = FixedMath.mul(cosYaw, 0x10000);
		rotScale[1] = 0;
		rotScale[2] = FixedMath.mul(sinYaw, 0x10000);
		if (!fadeOut && !cutMode) {
			if (sequenceActive) {
				int stepTicks = ticks;
				ActorView selfD = this;
				introTimer -= stepTicks;
				if (selfD.anchorCar == null) {
					selfD.introPhase = 3;
				}
				selfD.heightOffset = 0x2666 + selfD.anchorCar.getHeight();
				// The intro phases run in order 0 to 4 on timers 800, holdTime, 400 and 200. Zoom
				// changes only when hasSound is set.
				switch (selfD.introPhase) {
					case 0:
						if (selfD.introTimer <= 0) {
							if (selfD.hasSound) {
								selfD.setTargetZoom(selfD.colorKey, 800);
							}
							selfD.introPhase = 1;
							selfD.introTimer = 800;
						}
						break;
					case 1:
						if (selfD.introTimer <= 0) {
							selfD.introPhase = 2;
							selfD.introTimer = selfD.holdTime;
						}
						break;
					case 2:
						if (selfD.introTimer <= 0) {
							if (selfD.hasSound) {
								selfD.setTargetZoom(0x4B0000, 400);
							}
							selfD.introPhase = 3;
							selfD.introTimer = 400;
						}
						break;
					case 3:
						if (selfD.introTimer <= 0) {
							selfD.introPhase = 4;
							selfD.introTimer = 200;
						}
						break;
					case 4:
						if (selfD.introTimer <= 0) {
							selfD.sequenceActive = false;
							selfD.autoSteer = false;
						}
						break;
				}
			}
			if (sequenceActive) {
				int[] outA = rotScale;
				ActorView selfD = this;
				Body anchor = this.anchorCar;
				int unusedX = 0;
				int unusedY = 0;
				int offX;
				int offY;
				int offZ;
				if (selfD.focusIndex2 != -1) {
					int[] posA = scratchY;
					int[] posB = scratchB2;
					selfD.collisionGrid.samplePoint(selfD.focusIndex2, posA, posB, null);
					posB[1] = posB[2];
					FixedMath.normalize(posB);
					int stepOffset = selfD.focusStep;
					int px = posA[0] + FixedMath.mul(-posB[1], stepOffset);
					int py = posA[1];
					int pz = posA[2] + FixedMath.mul(posB[0], stepOffset);
					offX = anchor.getX() - px;
					offY = anchor.getY() - py + selfD.heightOffset;
					offZ = anchor.getZ() - pz;
				} else {
					Body bD = selfD.currentTarget;
					offX = anchor.getX() - bD.getX();
					offY = anchor.getY() - bD.getY() + selfD.heightOffset;
					offZ = anchor.getZ() - bD.getZ();
				}
				int blendIn;
				int blendOut;
				if (selfD.introPhase == 1) {
					// The blend weights always sum to 0x10000. Example: in phase 1 with introTimer
					// 200, blendIn = 600/800 = 0xC000, so 3/4 of the way to the anchor offset.
					blendIn = FixedMath.div(800 - selfD.introTimer, 800);
					blendOut = 0x10000 - blendIn;
				} else if (selfD.introPhase == 3) {
					blendOut = FixedMath.div(400 - selfD.introTimer, 400);
					blendIn = 0x10000 - blendOut;
				} else if (selfD.introPhase == 2) {
					blendIn = 0x10000;
					blendOut = 0;
				} else {
					blendIn = 0;
					blendOut = 0x10000;
				}
				outA[0] = FixedMath.mul(blendOut, outA[0]) + FixedMath.mul(blendIn, offX);
				outA[1] = FixedMath.mul(blendOut, outA[1]) + FixedMath.mul(blendIn, offY);
				outA[2] = FixedMath.mul(blendOut, outA[2]) + FixedMath.mul(blendIn, offZ);
			}
		} else {
			int[] outA = rotScale;
			int[] outB = rotOffset;
			ActorView selfD = this;
			int[] posA = scratchY;
			int[] posB = scratchB2;
			GameModel.fill(posA, 0);
			// w = 1 marks these as points, so the translation part of the node transform applies.
			posA[3] = 0x10000;
			GameModel.transformPoint(selfD.endMarker, selfD.rightNode2, posA);
			GameModel.fill(posB, 0);
			posB[3] = 0x10000;
			GameModel.transformPoint(selfD.leftNode2, selfD.rightNode2, posB);
			for (int axis = 0; axis < 3; axis++) {
				posA[axis] = FixedMath.mul(posA[axis], 0x0346);
				posB[axis] = FixedMath.mul(posB[axis], 0x0346);
			}
			int yawLocal;
			int cosYaw2 = FixedMath.cos(yawLocal = selfD.cameraYaw);
			int sinYaw2;
			int ax = FixedMath.mul(sinYaw2 = FixedMath.sin(yawLocal), posA[0]) + FixedMath.mul(cosYaw2, posA[2]);
			int ay = posA[1];
			int az = -FixedMath.mul(cosYaw2, posA[0]) + FixedMath.mul(sinYaw2, posA[2]);
			int bx = FixedMath.mul(sinYaw2, posB[0]) + FixedMath.mul(cosYaw2, posB[2]);
			int by = posB[1];
			int bz = -FixedMath.mul(cosYaw2, posB[0]) + FixedMath.mul(sinYaw2, posB[2]);
			if (!selfD.cameraRig.isDone() && !selfD.cutMode) {
				// While the rig is still playing and not in cut mode, the rig pose is blended over
				// the follow pose by blendStart/blendEnd.
				int blendW = FixedMath.div(selfD.blendStart, selfD.blendEnd);
				int blendInv = 0x10000 - blendW;
				outB[0] = FixedMath.mul(ax, blendW) + FixedMath.mul(outB[0], blendInv);
				outB[1] = FixedMath.mul(ay, blendW) + FixedMath.mul(outB[1], blendInv);
				outB[2] = FixedMath.mul(az, blendW) + FixedMath.mul(outB[2], blendInv);
				outA[0] = FixedMath.mul(bx, blendW) + FixedMath.mul(outA[0], blendInv);
				outA[1] = FixedMath.mul(by, blendW) + FixedMath.mul(outA[1], blendInv);
				outA[2] = FixedMath.mul(bz, blendW) + FixedMath.mul(outA[2], blendInv);
			} else {
				outB[0] = ax;
				outB[1] = ay;
				outB[2] = az;
				outA[0] = bx;
				outA[1] = by;
				outA[2] = bz;
			}
		}
		// When focusIndex2 is set, the eye is placed relative to a sampled track point and the
		// look point relative to altTarget. Otherwise both are offset from altTarget's position
		// taken above. -1 means follow the target.
		if (focusIndex2 != -1) {
			int[] outA = rotScale;
			int[] outB = rotOffset;
			ActorView selfD = this;
			int[] posA = scratchY;
			int[] posB = scratchB2;
			selfD.collisionGrid.samplePoint(selfD.focusIndex2, posA, posB, null);
			posB[1] = posB[2];
			FixedMath.normalize(posB);
			int stepOffset = selfD.focusStep;
			int ox = posA[0] + FixedMath.mul(-posB[1], stepOffset);
			int oy = posA[1];
			int oz = posA[2] + FixedMath.mul(posB[0], stepOffset);
			outB[0] += ox;
			outB[1] += oy;
			outB[2] += oz;
			outA[0] += selfD.altTarget.getX();
			outA[1] += selfD.altTarget.getY();
			outA[2] += selfD.altTarget.getZ();
		}
		int rotX = rotOffset[0];
		int rotY = rotOffset[1];
		int rotZ = rotOffset[2];
		int scaleX = rotScale[0];
		int scaleY = rotScale[1];
		int scaleZ = rotScale[2];
		if (focusIndex2 == -1) {
			rotX += targetX;
			rotY += targetY;
			rotZ += targetZ;
			scaleX += targetX;
			scaleY += targetY;
			scaleZ += targetZ;
		}
		// Shake is added to the eye only, so the look point stays steady.
		GameModel.lookAt(cameraTransform, rotX + shakeVector[0], rotY + shakeVector[1], rotZ + shakeVector[2], scaleX, scaleY, scaleZ);
		// rootNode follows the unshaken eye.
		GameModel.setTranslation(rootNode, rotX, rotY, rotZ);
		int stepTicks = ticks;
		ActorView selfF = this;
		if (bonusPending) {
			selfF.fadeElapsed += stepTicks;
			// The field of view moves linearly from fadeStart to bonusLevel over fadeDuration
			// ticks, then stops updating.
			int a2 = FixedMath.invLerp(0, selfF.fadeDuration, selfF.fadeElapsed);
			selfF.fadeLevel = selfF.fadeStart + FixedMath.mul(selfF.bonusLevel - selfF.fadeStart, a2);
			GameModel.setPerspective(selfF.camera, selfF.fadeLevel, aspectRatio, 0x1999, 0x4B0000);
			if (selfF.fadeElapsed >= selfF.fadeDuration) {
				selfF.bonusPending = false;
			}
		}
	}

	private void startShake(int strength)
	{
		// A new shake is ignored while one is running.
		if (shakeTimer > 0) {
			return;
		}
		// Strength is clamped to 0..0x10000 before scaling, so shakeStrength stays within
		// 0..0x2666.
		int min = Math.min(0x00010000, Math.max(0, strength));
		shakeTimer = 0x00008000;
		shakeStrength = FixedMath.mul(0x2666, min);
	}

	/**
	 * Operands are read from PacketReader in the order each command defines them. Cases that drop
	 * their values still perform every read.
	 */
	public final void handleCommand(int command, PacketReader reader)
	{
		switch (command) {
			case 8:
				// Byte 1 confirms. Any other value sets a 3000 cooldown and moves state 33 back to
				// 32.
				if (PacketReader.readByte() == 1) {
					confirmPending = true;
					startMode = 1;
					return;
				}
				confirmPending = false;
				cooldown3 = 3000;
				if (GameState.state == 33) {
					GameState.setState(32);
				}
				return;
			case 9:
			{
				PacketReader.readInt();
				return;
			}
			case 10:
			{
				int state;
				if ((state = PacketReader.readByte()) == 1) {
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
					alarmOn = true;
					return;
				}
				alarmOn = false;
				return;
			}
			case 12:
			{
				int wordA = PacketReader.readShort();
				ActorView self = this;
				self.fadeOut = true;
				self.cutMode = false;
				self.blendActive = false;
				TextPool rig = self.cameraRig;
				int unusedI2 = 0;
				rig.state = 77;
				self.cameraRig.play(wordA, true, false);
				// -1 returns both focus fields to following the target once the rig clip is done.
				self.focusIndex2 = -1;
				self.pendingIndex = -1;
				return;
			}
			case 13:
			{
				int byteA = PacketReader.readByte();
				Body target;
				// If no car matches, the action falls back to the current target.
				if ((target = findCarByKind(PacketReader.readInt())) != null) {
					setAction(target, byteA);
				} else {
					setAction(currentTarget, byteA);
				}
				return;
			}
			case 14:
			{
				int intA = PacketReader.readInt();
				int intB = PacketReader.readInt();
				// A negative position means the current target's track position, or 0 when there
				// is no target.
				if (intA >= 0) {
					setTargetPosition(intA, intB);
				} else if (currentTarget != null) {
					setTargetPosition(currentTarget.getTrackPos(), intB);
				} else {
					setTargetPosition(0, intB);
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
				int intA = PacketReader.readInt();
				int unusedI2 = 0;
				lastMarkA = intA;
				return;
			}
			case 17:
			{
				int intA = PacketReader.readInt();
				int intB = PacketReader.readInt();
				int intC = PacketReader.readInt();
				int intD = PacketReader.readInt();
				Body target;
				if ((target = findCarByKind(intA)) != null) {
					setSpawnPoint(target, intB, intC, intD);
					Object placeholder = null;
					lastMarkA = 0;
				}
				return;
			}
			case 18:
			{
				// The integer is shifted into 16.16 and then clamped to 0..0x10000, so any input
				// of 1 or more gives shakeMax 0x0CCC. Zero turns the shake off. A negative input
				// leaves it on with shakeMax 0.
				int unusedI2 = PacketReader.readInt() << 16; //fx to fixed
				ActorView self = this;
				if (unusedI2 == 0) {
					self.shakeEnabled = false;
				} else {
					self.shakeEnabled = true;
				}
				self.shakeMax = FixedMath.mul(0x0CCC, Math.min(0x00010000, Math.max(0, unusedI2)));
				return;
			}
			case 19:
			{
				int intA = PacketReader.readInt();
				int intB = PacketReader.readInt();
				int intC = PacketReader.readInt();
				int intD = PacketReader.readInt();
				int unusedI2 = intA;
				ActorView self = this;
				// If the camera is following the target, the focus is seeded from the target's
				// current spot. The glide to (intA, intB, intC) over intD ticks then starts from
				// where the camera already is.
				if (focusIndex2 == -1 && self.currentTarget != null) {
					self.focusIndex2 = self.currentTarget.getTrackPos() + self.offsetX;
					self.focusStep = self.currentTarget.getLateral() + self.offsetY;
				}
				self.moveFromX = unusedI2;
				self.moveFromY = intB;
				self.moveFromZ = intC;
				self.moveTicks = intD;
				return;
			}
			case 20:
			{
				PacketReader.readInt();
				PacketReader.readInt();
				int unusedI2 = 0;
				PacketReader.readInt();
				int unusedI3 = 0;
				PacketReader.readInt();
				int unusedI4 = 0;
				return;
			}
			case 21:
			{
				int byteA = PacketReader.readByte();
				// advanceCamera acts only on the value 1. It snaps yaw and glide on the next
				// update, and only a value of 1 is cleared there.
				snapPending = byteA;
				snapTicks = byteA;
				return;
			}
			case 22:
				startMode = 0;
				snapPending = 1;
				snapTicks = 1;
				// This resets to following cellData with an immediate snap.
				setSpawnPoint(cellData, -0x0000B851, 0, 0x00006666);
				setAltTarget(cellData);
				return;
			case 23:
			{
				int byteA;
				// Only values other than 0 and 1 start the countdown.
				if ((byteA = PacketReader.readByte()) != 0 && byteA != 1) {
					startCountdown(1000);
				}
				return;
			}
			case 24:
			{
				int wordA = PacketReader.readShort();
				int byteA = PacketReader.readByte();
				int byteB = PacketReader.readByte();
				int byteC = PacketReader.readByte();
				int byteD = PacketReader.readByte();
				// All six operands are read before dispatch. intD is used only by the fadeTo
				// cases.
				int intD = PacketReader.readInt();
				switch (byteD) {
					case 0:
						effects.fadeFrom(wordA, byteA, byteB, byteC, 0x00021020, false);
						return;
					case 1:
						effects.fadeFrom(wordA, byteA, byteB, byteC, 0x00021020, true);
						return;
					case 2:
						effects.fadeTo(wordA, byteA, byteB, byteC, intD, false);
						return;
					case 3:
						effects.fadeTo(wordA, byteA, byteB, byteC, intD, true);
						return;
					case 4:
						effects.flash(wordA, byteA, byteB, byteC, 0x00021020);
						break;
					default: break;
				}
				return;
			}
			case 25:
			{
				int byteA = PacketReader.readByte();
				effects.pulse(byteA, 5);
				return;
			}
			case 26:
			{
				int wordA = PacketReader.readShort();
				int intD = PacketReader.readInt();
				int wordB = PacketReader.readShort();
				int unusedI2 = 0;
				int unusedI3 = 0;
				int unusedI4 = wordB;
				int unusedI5 = wordA;
				int unusedI6 = intD;
				Object placeholder = null;
				acquire(unusedI5, unusedI4, 0, 0).setLifetime(unusedI6);
				return;
			}
			case 27:
				findCarByKind(PacketReader.readInt()).trigger();
				return;
			case 28:
			case 29:
			{
				int intD = PacketReader.readInt();
				int byteA = PacketReader.readByte();
				int intB = PacketReader.readInt();
				Body target;
				if ((target = findCarByKind(intD)) != null) {
					switch (byteA) {
						case 0:
							target.setState(intB);
							return;
						case 1:
							target.setLevel(intB);
							return;
						case 2:
							target.setGroup(intB);
							return;
						case 3:
							target.setValue(intB);
							return;
						case 4:
							target.setBonus(intB);
							return;
						case 5:
							if (intB == 1) {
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
				int intD = PacketReader.readInt();
				int byteA = PacketReader.readByte();
				Body target;
				if ((target = findCarByKind(intD)) != null) {
					target.setState(byteA);
				}
				return;
			}
			case 31:
			{
				int intD = PacketReader.readInt();
				int intB = PacketReader.readInt();
				Body target;
				if ((target = findCarByKind(intD)) != null) {
					target.startAction(1, -1);
					target.reset();
					target.setValue(intB);
					// The value is kept both as given and shifted left by 12.
					target.fixedValue = intB << 12; //fx to fixed
				}
				return;
			}
			case 32:
			{
				PacketReader.readInt();
				PacketReader.readByte();
				int unusedI2 = 0;
				Object placeholder = null;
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
				int intD = PacketReader.readInt();
				int wordA = PacketReader.readShort();
				Body target;
				if ((target = findCarByKind(intD)) != null) {
					target.showMessage(wordA, 128);
				}
				return;
			}
			case 35:
			{
				PacketReader.readInt();
				PacketReader.readShort();
				int unusedI2 = 0;
				Object placeholder = null;
				return;
			}
			case 36:
			{
				PacketReader.readInt();
				PacketReader.readShort();
				int unusedI2 = 0;
				Object placeholder = null;
				return;
			}
			case 37:
			{
				int intD = PacketReader.readInt();
				int intB = PacketReader.readInt();
				int byteA = PacketReader.readByte();
				PacketReader.readInt();
				int unusedI2 = 0;
				Body target;
				if ((target = findCarByKind(intD)) != null) {
					target.startAction(byteA, intB);
				}
				return;
			}
			case 38:
			{
				PacketReader.readInt();
				PacketReader.readShort();
				int unusedI2 = 0;
				PacketReader.readShort();
				int unusedI3 = 0;
				Object placeholder = null;
				return;
			}
			case 39:
			{
				int intD = PacketReader.readInt();
				int byteA = PacketReader.readByte();
				int byteB = PacketReader.readByte();
				int unusedI2 = 0;
				// -1 is written back when the car or the selector is unknown.
				int value = -1;
				Body target;
				if ((target = findCarByKind(intD)) != null) {
					switch (byteA) {
						case 0:
							value = target.getRank();
							break;
						case 1:
							// This is the integer part of the 16.16 track position.
							value = target.getTrackPos() >> 16; //fx to int
							break;
						case 2:
							value = target.getLateral();
							break;
						case 3:
							value = target.getSpeed();
							break;
						case 4:
							value = target.getLap();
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
				PacketReader.setVar(byteB, value);
				return;
			}
			case 40:
			{
				PacketReader.readByte();
				// The first byte is skipped, and the variable named by the second byte is cleared.
				PacketReader.setVar(PacketReader.readByte(), 0);
				break;
			}
			case 41:
			{
				int intA = PacketReader.readInt();
				int intB = PacketReader.readInt();
				PacketReader.setVar(PacketReader.readByte(), findCarByKind(intA).distanceTo(findCarByKind(intB)));
				return;
			}
			default:
				break;
		}
	}
}
