package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

/**
 * One unit of the race: the player's car, the opponents, traffic, pursuers, the chopper, markers
 * and props. ActorView keeps 30 of them and hands them out with acquire (prepare, then the node
 * set, then setPosition). A body moves along the track: its position is a distance along the
 * track and a lateral offset from the centre line (positive to the right), from which its world
 * position follows. Values are 16.16 fixed point, angles radians in 16.16 (FixedMath), times ms.
 */
final class Body {
	// Flags of a body (hasFlag), set from its type by prepare
	/** A pooled vehicle: its nodes come from one of ActorView's vehicle pools. */
	private static final long CAR = 1L;
	/** A pursuer: uses the blocker pool and registers contact with the player (addEntity). */
	private static final long PURSUER = 4L;
	/** An item spawned from a checkpoint; it goes when its piece is hidden. */
	private static final long ITEM = 16L;
	/** Neutralised: no longer makes contact and drops to half speed. */
	private static final long NEUTRALISED = 128L;
	/** A bare root/pivot pair with no model, for markers that carry an effect node. */
	private static final long BARE = 1L << 22;
	/** A special unit that ActorView drops once it is far behind. */
	private static final long SPECIAL = 1L << 31;
	/** Spins when the last lap of modes 3 and 7 begins (ActorView.countLap), then leaves the road. */
	private static final long CLOSER = 1L << 33;
	/** A prop of two models of which one is shown (ActorView.showFirstVariant). */
	private static final long TWO_MODELS = 1L << 36;

	/** The flags of each type; 0 marks a type that prepare rejects. */
	private static final long[] TYPE_FLAGS = {
		CAR,                     // 0 the player
		CAR,                     // 1 racer
		CAR,                     // 2 racer
		CAR,                     // 3 opponent
		CAR | PURSUER | CLOSER,  // 4 pursuer, target, escort
		0L,                      // 5 chopper (its own node set, no flag)
		CAR | PURSUER,           // 6 pursuer that waits (starts in state 1)
		CAR,                     // 7 traffic
		CAR,                     // 8 oncoming traffic
		CAR,                     // 9 traffic (checkpoint)
		CAR,                     // 10 oncoming traffic (checkpoint)
		TWO_MODELS,              // 11 marker
		ITEM,                    // 12 sign
		ITEM,                    // 13 sign
		ITEM,                    // 14 roadside prop
		ITEM,                    // 15 roadside prop
		ITEM,                    // 16 prop
		ITEM,                    // 17 speed trap
		ITEM,                    // 18 gate
		ITEM,                    // 19 large prop
		BARE,                    // 20 bar marker
		BARE,                    // 21 move marker
		ITEM,                    // 22 prop
		ITEM,                    // 23 start line
		ITEM,                    // 24 finish line
		0L, 0L, 0L, 0L, 0L,      // 25..29 unused
		CAR,                     // 30 small car
		CAR | SPECIAL,           // 31 camera car
		CAR,                     // 32 bar
		BARE,                    // 33 copy of another body
		ITEM,                    // 34 wreck
	};

	/** The chopper is prepared although it carries no flag. */
	private static final int CHOPPER = 5;
	/** A wreck starts wrecked (status 1). */
	private static final int WRECK = 34;

	/** The vehicle model types the traffic pool is built from. */
	private static final byte[] TRAFFIC_MODELS = {7, 8};

	private static final Random random = new Random();

	private static final int ROAD_HALF = 98304;
	private static final int LATERAL_LIMIT = 163840;
	private static final int OFF_TRACK = 1048576;
	private static final int CONTACT_GAP = 196608;
	private static final int CONTACT_SIDE = 131072;
	private static final int WAIT_RANGE = 655360;
	private static final int BLOCK_RANGE = 393216;
	private static final int FLEE_RANGE = 262144;
	private static final int HOVER_GAP = 393216;
	private static final int HOVER_HEIGHT = 196608;
	private static final int CHARGE_RANGE = 524288;
	private static final int CHARGE_BURST = 393216;
	private static final int GRAVITY = 1310720;
	private static final int JUMP_MARGIN = 65536;
	private static final int STEER_LIMIT_WIDE = 34315;
	private static final int STEER_LIMIT_NARROW = 17157;

	// behaviours (setBehavior)
	private static final int RACE = 0;
	private static final int BLOCK = 1;
	private static final int RUN = 2;
	private static final int PARK = 5;
	private static final int CONVOY = 11;
	// states (setState)
	private static final int WAIT = 1;
	private static final int LEAVE = 11;
	// actions (startAction)
	private static final int GO = 1;
	private static final int SPIN = 17;
	// roles (setRole)
	private static final int HOVER = 11;

	private static final int[] point = new int[3];
	private static final int[] direction = new int[3];
	private static final int[] bankAngle = new int[1];

	private final ActorView view;
	private TrackBuilder track;
	private final MeshBatch batch = new MeshBatch();
	private Node[] nodes;
	private TextPool effect;

	/** The type acquire asked for: 0 player, 3 opponent, 4 pursuer, 5 chopper, ... */
	int type;
	/** The kind: the type, or the variant acquire was given (the opponent's character); 11 neutralised. */
	int kind;
	/** Attack phase of an opponent: 1 holds race pace back, 0 goes flat out. */
	int phase;
	/** ActorView's attacker timer. */
	int timer;
	/** 1 once the body is wrecked. */
	int status;
	/** A speed set by the event script, 0 = none; it overrides the body's own choice of speed. */
	int fixedSpeed;
	/** Set when the body is wrecked; a failed player gets no result. */
	boolean failFlag;

	private long flags;
	private boolean active;
	private boolean removed;
	/** A rival that the race's end took off the road; it keeps its unit until the next deactivate. */
	private boolean parked;
	private boolean visible;
	private boolean enabled;
	private boolean solid;
	private boolean collidable;
	private boolean settled;
	private boolean lapArmed;
	private boolean finished;
	private boolean boosting;
	private boolean braking;
	private boolean spent;
	private boolean inTable;
	/** 1 driven by the player's keys, 0 driven on its own. */
	private int mode;

	private int variant;
	private int level;
	private int skill;
	private int behavior;
	private int role;
	private int state;
	private int action;
	private int actionTime;
	private int actionLength;

	private int trackPosition;
	private int lateral;
	private int lane;
	private int lateralTarget;
	private int lateralMin;
	private int lateralMax;
	private int lateralSpeed;
	private int steerInput;
	private int slide;
	private int spin;
	private int heading;
	private int angleOffset;
	private int steer;
	private int speed;
	private int minSpeed;
	private int cruiseSpeed;
	private int maxSpeed;
	private int height;
	/** The body's rise per second, and that of the track under it. */
	private int climb;
	private int trackClimb;

	private int x;
	private int y;
	private int z;
	private int dirX;
	private int dirZ;
	private int pitch;
	private int roll;
	private int segment;
	private int group;

	private int[] baseStats;
	private int[] gripTable;
	private int[] accelTable;
	private int[] brakeTable;
	private int[] steerTable;
	private int[] speedTable;

	private int laps;
	private int rank;
	private int counterRow = -1;
	private int standing;
	private int score;
	private int lapTime;
	private int raceTime;
	private short checkpointIndex;
	private int lifetime;
	private int damage;
	private int armor;
	private int charge;
	private int messageId;
	private int messageTime;

	Body(ActorView view) {
		this.view = view;
	}

	/** A random vehicle model type for a slot of the traffic pool. */
	static int randomTrafficType() {
		return TRAFFIC_MODELS[random.nextInt(TRAFFIC_MODELS.length)];
	}

	// ---- acquiring and leaving play ----

	/**
	 * Readies an inactive body as the given type, with the flags of that type and everything else
	 * cleared; false when the type is not one a body can be.
	 */
	final boolean prepare(int type) {
		if (type < 0 || type >= TYPE_FLAGS.length || TYPE_FLAGS[type] == 0L && type != CHOPPER) {
			return false;
		}
		this.type = type;
		kind = type;
		flags = TYPE_FLAGS[type];
		track = view.getMap();
		active = true;
		removed = false;
		visible = false;
		inTable = false;
		enabled = type == 0;
		solid = true;
		collidable = true;
		settled = false;
		mode = type == 0 ? 1 : 0;
		variant = 0;
		level = 0;
		skill = 0;
		behavior = RACE;
		role = 0;
		state = 0;
		action = 0;
		nodes = null;
		baseStats = null;
		gripTable = null;
		accelTable = null;
		brakeTable = null;
		steerTable = null;
		speedTable = null;
		minSpeed = 0;
		cruiseSpeed = 0;
		maxSpeed = 0;
		fixedSpeed = 0;
		armor = 0;
		lifetime = 0;
		checkpointIndex = -1;
		rank = 0;
		counterRow = type == 0 ? 0 : -1;
		standing = -1;
		phase = isAttacker() ? 1 : 0;
		resetMotion();
		resetRotation();
		angleOffset = 0;
		height = 0;
		clearRecord();
		reset();
		return true;
	}

	/** Clears the race record: laps, times, finish, damage and charge. */
	private void clearRecord() {
		laps = 0;
		score = 0;
		lapTime = 0;
		raceTime = 0;
		finished = false;
		failFlag = false;
		lapArmed = true;
		damage = 0;
		status = type == WRECK ? 1 : 0;
		charge = 0;
		spent = false;
		timer = 0;
	}

	/**
	 * Lets go of the controls and clears the message; the race record stays, so that a finished
	 * race's result and credits are read after the view is reset.
	 */
	final void reset() {
		boosting = false;
		braking = false;
		steerInput = 0;
		messageTime = 0;
	}

	/** Puts a rival into the race (acquire calls it when the rival is placed on the track). */
	final void spawn() {
		enabled = true;
		state = 0;
		lapArmed = true;
	}

	final boolean isActive() {
		return active;
	}

	final boolean isRemoved() {
		return removed;
	}

	/** Takes the body out of play; it leaves at its next tick and is skipped until then. */
	final void remove() {
		removed = true;
		solid = false;
	}

	/** A pursuer let go by ActorView's nearby-car table drops out of play. */
	final void release() {
		inTable = false;
		remove();
	}

	/**
	 * Leaves play at once: off the nearby-car table, the nodes detached from the world and handed
	 * back to their pool (ActorView.release), a marker's effect node taken off it.
	 */
	final void deactivate() {
		if (inTable) {
			inTable = false;
			view.removeEntity(this);
		}
		view.release(this);
		if (effect != null) {
			effect.stop();
			if ((flags & BARE) != 0) {
				Node shown = effect.target;
				if (shown != null && shown.getParent() instanceof Group) {
					((Group) shown.getParent()).removeChild(shown);
				}
				effect = null;
			}
		}
		nodes = null;
		// Off the road it stands still, so the rankings add no pass to its distance.
		speed = 0;
		// The rival's unit stays out of acquire's reach, so that its row of the rankings (the
		// places, names and distances) stands to the result; a deactivate outside 34 to 36 (the
		// next start) frees it.
		parked = type == 3 && view.state.current >= 34 && view.state.current <= 36;
		active = parked;
		removed = false;
		visible = false;
	}

	// ---- the step of the race ----

	/**
	 * One frame of the race for this body: its lifetime, effect, message and action run down; it
	 * drives (step); a racer's race and lap times run; an opponent's charge builds; a pursuer that
	 * reaches the player is put on ActorView's nearby-car table.
	 */
	final void tick(int delta) {
		if (parked) {
			return;
		}
		if (removed) {
			deactivate();
			return;
		}
		if (lifetime > 0) {
			lifetime -= delta;
			if (lifetime <= 0) {
				remove();
				return;
			}
		}
		if (effect != null) {
			effect.update(delta);
			// A marker lasts as long as the clip it shows.
			if ((flags & BARE) != 0 && !effect.isActive()) {
				remove();
				return;
			}
		}
		if (messageTime > 0) {
			messageTime -= delta;
		}
		if (action != 0 && actionLength >= 0) {
			actionTime += delta;
			if (actionTime >= actionLength) {
				if (action == SPIN) {
					angleOffset = 0;
					// the closing action of the last lap: the car then leaves the road
					if ((flags & CLOSER) != 0) {
						state = LEAVE;
					}
				}
				action = 0;
			}
		}
		step(delta);
		if (isRacer() && enabled && !finished) {
			raceTime += delta;
			lapTime += delta;
		}
		Body player = view.getCurrentUnit();
		if (player == null || player == this) {
			return;
		}
		int gap = player.gapTo(this);
		if (isRival() || (flags & PURSUER) != 0) {
			updateCharge(gap, delta << 6);
		}
		if ((flags & PURSUER) != 0 && (flags & NEUTRALISED) == 0 && collidable && solid && !inTable
				&& Math.abs(gap) <= CONTACT_GAP && Math.abs(player.sideGapTo(this)) <= CONTACT_SIDE) {
			inTable = true;
			view.addEntity(this);
		}
	}

	/**
	 * Charge builds at 1.0 a second while the body is within 8.0 behind the player, up to 8.0. At
	 * 6.0 it is spent in a burst of speed that drains it at 2.0 a second.
	 */
	private void updateCharge(int gap, int seconds) {
		if (spent) {
			charge -= FixedMath.mul(131072, seconds);
			if (charge <= 0) {
				charge = 0;
				spent = false;
			}
		} else if (gap < 0 && gap >= -CHARGE_RANGE) {
			charge = Math.min(CHARGE_RANGE, charge + seconds);
			if (charge >= CHARGE_BURST) {
				spent = true;
			}
		}
	}

	/**
	 * Moves the body for delta ms: the player by the keys, the others by their behaviour, state and
	 * action; a static body or one without a vehicle's tables does not move.
	 */
	final void step(int delta) {
		if (settled || speedTable == null) {
			return;
		}
		int seconds = delta << 6;
		int band = band();
		int target;
		int latSpeed;
		if (mode == 1) {
			target = braking ? 0 : boosting ? maxSpeed : cruiseSpeed;
			if (!braking) {
				target = Math.max(target, minSpeed);
			}
			int turn = view.isFlagSet(1) ? -1 : view.isFlagSet(2) ? 1 : 0;
			int limit = variant == 0 ? STEER_LIMIT_WIDE : STEER_LIMIT_NARROW;
			if (turn != 0) {
				heading += turn * FixedMath.mul(steerTable[band], seconds);
				heading = Math.max(-limit, Math.min(limit, heading));
			} else {
				int back = FixedMath.mul(gripTable[band], seconds);
				heading = heading > 0 ? Math.max(0, heading - back) : Math.min(0, heading + back);
			}
			latSpeed = FixedMath.mul(speed, FixedMath.sin(heading));
		} else if (type == 0) {
			target = 0;
			latSpeed = 0;
			heading = 0;
		} else {
			target = chooseSpeed();
			latSpeed = steerTo();
		}
		if ((flags & NEUTRALISED) != 0) {
			target >>= 1;
		}
		if (Math.abs(lateral) > ROAD_HALF && role != HOVER) {
			target = Math.min(target, cruiseSpeed >> 1);
		}
		if (speed < target) {
			speed = Math.min(target, speed + FixedMath.mul(accelTable[band], seconds));
		} else if (speed > target) {
			int decel = braking || mode == 0 ? brakeTable[band] : baseStats[1];
			speed = Math.max(target, speed - FixedMath.mul(decel, seconds));
		}
		// Drift and pushes slide the body sideways, and fade with the grip.
		latSpeed += slide + steerInput;
		steerInput = 0;
		int fade = Math.min(65536, FixedMath.mul(gripTable[band], seconds));
		slide -= FixedMath.mul(slide, fade);
		if (action != SPIN) {
			// A turning drift swings the yaw round, and the grip brings it back in line.
			angleOffset += FixedMath.mul(spin, seconds);
			angleOffset -= FixedMath.mul(angleOffset, fade);
			spin -= FixedMath.mul(spin, fade);
		} else {
			// Two full turns over the action.
			angleOffset = FixedMath.wrapAngle((int) ((long) FixedMath.TWO_PI * 2 * actionTime / Math.max(1, actionLength)));
		}
		lateralSpeed = latSpeed;
		lateral += FixedMath.mul(latSpeed, seconds);
		if (solid) {
			lateral = Math.max(lateralMin, Math.min(lateralMax, lateral));
		}
		lateralMin = Integer.MIN_VALUE;
		lateralMax = Integer.MAX_VALUE;
		if (mode == 1) {
			lateral = Math.max(-LATERAL_LIMIT, Math.min(LATERAL_LIMIT, lateral));
		}
		steer = FixedMath.toDegrees(heading);
		trackPosition = track.wrap(trackPosition + FixedMath.mul(getVelocity(), seconds));
		updateMotion();
		fly(seconds);
		if (state == LEAVE || action == LEAVE) {
			if (Math.abs(lateral) > OFF_TRACK) {
				remove();
			}
		}
	}

	/** The speed an automatic driver aims at. */
	private int chooseSpeed() {
		Body player = view.getCurrentUnit();
		int gap = player != null && player != this ? player.gapTo(this) : 0;
		if (fixedSpeed > 0) {
			return fixedSpeed;
		}
		if (action == GO) {
			return cruiseSpeed;
		}
		if (state == LEAVE || action == LEAVE) {
			return maxSpeed;
		}
		if (state == WAIT) {
			if (gap >= 0 && gap < WAIT_RANGE) {
				state = 0;
			}
			return 0;
		}
		if (role == HOVER && player != null) {
			return Math.max(0, player.speed + FixedMath.mul(HOVER_GAP - gap, 32768));
		}
		if (finished) {
			return cruiseSpeed >> 1;
		}
		switch (behavior) {
		case PARK:
			return 0;
		case CONVOY:
			return maxSpeed;
		case RUN:
			return gap >= 0 && gap < FLEE_RANGE ? maxSpeed + (maxSpeed >> 2) : maxSpeed;
		case BLOCK:
			// the rival of a duel keeps up with the player: at the cruising speed while behind
			if (gap < 0) {
				return cruiseSpeed;
			}
			break;
		default:
			break;
		}
		if (type == 7 || type == 8 || type == 9 || type == 10) {
			return cruiseSpeed >> 1;
		}
		if (spent) {
			return maxSpeed + maxSpeed / 10;
		}
		// A rival held back drives at three quarters of the cruising speed, flat out at the cruising
		// speed: the player's nitro (maxSpeed) stays the fastest pace.
		int pace = phase != 0 ? cruiseSpeed - (cruiseSpeed >> 2) : cruiseSpeed;
		return Math.max(minSpeed, Math.min(maxSpeed, FixedMath.mul(pace, 58982 + level * 3277)));
	}

	/** The sideways speed that takes an automatic driver toward its line. */
	private int steerTo() {
		Body player = view.getCurrentUnit();
		if (state == LEAVE || action == LEAVE) {
			lateralTarget = lane < 0 ? -OFF_TRACK - 65536 : OFF_TRACK + 65536;
		} else if (behavior == BLOCK && player != null && player != this) {
			int gap = player.gapTo(this);
			lateralTarget = gap > 0 && gap < BLOCK_RANGE ? player.lateral : lane;
		} else {
			lateralTarget = lane;
		}
		int agility = 49152 + skill * 16384;
		int latSpeed = Math.max(-agility, Math.min(agility, (lateralTarget - lateral) << 1));
		int forward = Math.max(speed, 65536);
		int yaw = Math.max(-39321, Math.min(39321, FixedMath.div(latSpeed, forward)));
		heading = isOncoming() ? FixedMath.wrapAngle(FixedMath.PI - yaw) : yaw;
		return latSpeed;
	}

	/**
	 * Height above the track: on the ground the body climbs as the track under it rises; where the
	 * track falls away faster than 1.0 a second below that climb, the body leaves the ground and
	 * falls under gravity until it lands. A hovering body keeps its height.
	 */
	private void fly(int seconds) {
		if (role == HOVER) {
			return;
		}
		if (height > 0 || climb - trackClimb > JUMP_MARGIN) {
			int above = height;
			climb -= FixedMath.mul(GRAVITY, seconds);
			height += FixedMath.mul(climb - trackClimb, seconds);
			if (height <= 0) {
				height = 0;
				climb = trackClimb;
			}
			y += height - above;
		} else {
			climb = trackClimb;
		}
	}

	/** The band of the speed table the speed is in. */
	private int band() {
		int last = speedTable.length - 1;
		for (int i = 0; i < last; i++) {
			if (speed < speedTable[i]) {
				return i;
			}
		}
		return last;
	}

	/**
	 * The world position, direction, slope, bank, segment and group that follow from the position
	 * along the track, the lateral offset and the height.
	 */
	final void updateMotion() {
		track.sample(trackPosition, point, direction, bankAngle);
		int forward = (int) Math.sqrt((double) direction[0] * direction[0] + (double) direction[2] * direction[2]);
		dirX = forward > 0 ? FixedMath.div(direction[0], forward) : 0;
		dirZ = forward > 0 ? FixedMath.div(direction[2], forward) : 65536;
		x = point[0] - FixedMath.mul(dirZ, lateral);
		z = point[2] + FixedMath.mul(dirX, lateral);
		y = point[1] + height;
		int slope = forward > 0 ? FixedMath.div(direction[1], forward) : 0;
		trackClimb = FixedMath.mul(getVelocity(), slope);
		pitch = FixedMath.atan2(forward, direction[1]);
		roll = FixedMath.angleOf(bankAngle[0]);
		segment = track.segmentAt(trackPosition);
		group = track.groupOf(segment);
	}

	/**
	 * Places the body's nodes: the root at its world position, the pivot turned to its facing. The
	 * player's nodes are placed by ActorView (updateRotation). The body counts as visible once
	 * placed.
	 */
	final void updateNode() {
		if (nodes != null && nodes[0] != null && this != view.getCurrentUnit()) {
			nodes[0].setTranslation(x / 65536f, y / 65536f, z / 65536f);
			int facing = FixedMath.wrapAngle(FixedMath.atan2(dirX, dirZ) + heading + angleOffset);
			nodes[1].setOrientation(FixedMath.toDegrees(facing) / 65536f, 0f, 1f, 0f);
		}
		visible = true;
	}

	/**
	 * Called when the body comes round the end of the track, and every frame on an open one: at an
	 * end of an open track a racer stops there and any other body leaves play.
	 */
	final void advance() {
		boolean atEnd = track.wrap(trackPosition + 1) == trackPosition || track.wrap(trackPosition - 1) == trackPosition;
		if (atEnd) {
			if (isRacer()) {
				speed = 0;
			} else {
				remove();
			}
		}
	}

	/**
	 * Render layer by distance from the player, so that farther bodies are drawn first: 15 beside
	 * the player, one less for each 8.0 away, down to 8.
	 */
	final void updateLayer() {
		Body player = view.getCurrentUnit();
		if (nodes != null && nodes[0] != null && player != null) {
			GameModel.setRenderLayer(nodes[0], 15 - Math.min(7, Math.abs(player.gapTo(this)) >> 19));
		}
	}

	// ---- placing and moving ----

	/** Puts the body at a distance along the track and a lateral offset, which becomes its lane. */
	final void setPosition(int position, int lateralOffset) {
		trackPosition = track.wrap(position);
		lateral = lateralOffset;
		lane = lateralOffset;
		lateralTarget = lateralOffset;
		updateMotion();
	}

	/** An opponent's start: it moves that far on from where it was placed. */
	final void setStartPosition(int offset) {
		trackPosition = track.wrap(trackPosition + offset);
		updateMotion();
	}

	/** Moves the body across the track to the other side, lane and all. */
	final void setMirrored() {
		lateral = -lateral;
		lane = -lane;
		lateralTarget = lane;
		updateMotion();
	}

	final void copyFrom(Body source) {
		trackPosition = source.trackPosition;
		lateral = source.lateral;
		lane = source.lane;
		lateralTarget = source.lateralTarget;
		heading = source.heading;
		angleOffset = source.angleOffset;
		speed = source.speed;
		height = source.height;
		variant = source.variant;
		updateMotion();
	}

	/** The position along the track. */
	final int getDepth() {
		return trackPosition;
	}

	/** The lateral offset from the centre line, positive to the right. */
	final int getLateral() {
		return lateral;
	}

	final void setLateralPos(int lateralOffset) {
		lateral = lateralOffset;
	}

	/** The lateral offset the body steers toward. */
	final int getLateralTarget() {
		return lateralTarget;
	}

	/** The smallest lateral offset the body may take in its next step (a neighbour on that side). */
	final void setOffsetLeft(int limit) {
		lateralMin = limit;
	}

	/** The largest lateral offset the body may take in its next step. */
	final void setOffsetRight(int limit) {
		lateralMax = limit;
	}

	/** A sideways speed for the next step, on top of the body's own steering. */
	final void steer(int lateralSpeed) {
		steerInput = lateralSpeed;
	}

	/** The sideways slide and the turning rate of the body's yaw, both fading with grip. */
	final void setDrift(int slideSpeed, int turnRate) {
		slide = slideSpeed;
		spin = turnRate;
	}

	/** A sideways push from a collision: it slides the body and damages it, armour first. */
	final void applyPush(int push) {
		slide += push;
		if (armor > 0) {
			armor = Math.max(0, armor - (Math.abs(push) >> 15));
		} else {
			damage = Math.min(65536, damage + (Math.abs(push) >> 5));
			if (damage == 65536 && status == 0) {
				status = 1;
				failFlag = true;
				speed = 0;
				settled = true;
			}
		}
	}

	/** Stops the body: no speed, slide, turning or climb. */
	final void resetMotion() {
		speed = 0;
		slide = 0;
		spin = 0;
		steerInput = 0;
		lateralSpeed = 0;
		climb = 0;
		lateralMin = Integer.MIN_VALUE;
		lateralMax = Integer.MAX_VALUE;
	}

	/** Straightens the body with the track; its angle offset stays. */
	final void resetRotation() {
		heading = isOncoming() ? FixedMath.PI : 0;
		steer = 0;
		spin = 0;
	}

	/** A static body does not move. */
	final void setStatic(boolean fixed) {
		settled = fixed;
	}

	final boolean isSettled() {
		return settled;
	}

	final int getX() {
		return x;
	}

	final int getY() {
		return y;
	}

	final int getZ() {
		return z;
	}

	/** The unit direction of the track at the body. */
	final int getDirX() {
		return dirX;
	}

	final int getDirZ() {
		return dirZ;
	}

	/** Height above the track. */
	final int getHeight() {
		return height;
	}

	final void setHeight(int above) {
		height = above;
		updateMotion();
	}

	/** The yaw relative to the track. */
	final int getHeading() {
		return heading;
	}

	final void setHeading(int yaw) {
		heading = yaw;
	}

	/** An extra yaw on top of the heading: a spin, a slide or a placed angle. */
	final int getAngleOffset() {
		return angleOffset;
	}

	final void setAngleOffset(int angle) {
		angleOffset = angle;
	}

	/** A placed angle in degrees (16.16), as the level gives checkpoint items. */
	final void setAngle(int degrees) {
		angleOffset = FixedMath.angleOf(degrees);
	}

	/** The steering angle in degrees (16.16). */
	final int getSteer() {
		return steer;
	}

	/** The slope angle: positive uphill. */
	final int getPitch() {
		return pitch;
	}

	/** The bank of the track. */
	final int getRoll() {
		return roll;
	}

	/** The lean from the body's sideways speed. */
	final int getRollBias() {
		return -FixedMath.mul(lateralSpeed, 6553);
	}

	/** In the air the body keeps its roll. */
	final boolean isRollLocked() {
		return height > 0;
	}

	/** 1 on the ground, 0 in the air. */
	final int getGroundContact() {
		return height > 0 ? 0 : 1;
	}

	final int getSegmentIndex() {
		return segment;
	}

	/** The group (level piece) the body is on. */
	final int getTrackGroup() {
		return group;
	}

	final TrackBuilder getTrack() {
		return track;
	}

	final int getSpeed() {
		return speed;
	}

	final void setSpeed(int value) {
		speed = value;
	}

	/** The speed along the track: negative for a body driving against it. */
	final int getVelocity() {
		return FixedMath.mul(speed, FixedMath.cos(heading));
	}

	final int getMaxSpeed() {
		return maxSpeed;
	}

	/** Top speed: boosting for the player, flat out for the others. */
	final void setMaxSpeed(int value) {
		maxSpeed = value;
	}

	/** The least speed of a driving body, unless it brakes. */
	final void setMinSpeed(int value) {
		minSpeed = value;
	}

	/** The speed of a body that neither boosts nor races flat out. */
	final void setCruiseSpeed(int value) {
		cruiseSpeed = value;
	}

	final boolean isStopped() {
		return speed == 0;
	}

	/** Whether b lies ahead of a in the direction a drives. */
	static boolean isFacing(Body a, Body b) {
		int gap = a.gapTo(b);
		return a.getVelocity() >= 0 ? gap >= 0 : gap <= 0;
	}

	/** The straight distance between the two bodies on the ground plane. */
	final int distanceTo(Body other) {
		double dx = other.x - x;
		double dz = other.z - z;
		return (int) Math.sqrt(dx * dx + dz * dz);
	}

	/** How far along the track the other body is ahead of this one, the short way round a loop. */
	final int gapTo(Body other) {
		int gap = other.trackPosition - trackPosition;
		int length = track.getLength();
		if (track.wrap(length) == 0) {
			if (gap > length >> 1) {
				gap -= length;
			} else if (gap < -(length >> 1)) {
				gap += length;
			}
		}
		return gap;
	}

	/** How far to the right of this body the other one is. */
	final int sideGapTo(Body other) {
		return other.lateral - lateral;
	}

	/** How far along the track this body is ahead of the player. */
	final int getOffset() {
		return view.getCurrentUnit().gapTo(this);
	}

	/** Entry i of the speed table: where speed band i ends. */
	final int getSpeedBandEnd(int i) {
		return speedTable[i];
	}

	/** The collision radius. */
	final int getRadius() {
		return baseStats != null ? baseStats[0] : type == 19 ? 65536 : 22937;
	}

	// ---- the vehicle's tables (GameModel gives them to acquire) ----

	/** {radius, rolling drag}: the collision radius and the slowing of a coasting car per second. */
	final void applyBaseStats(int[] stats) {
		baseStats = stats;
	}

	/** Per speed band, the rate (per second) at which steering straightens and slides fade. */
	final void applyGripTable(int[] table) {
		gripTable = table;
	}

	/** Per speed band, the acceleration per second. */
	final void applyAccelTable(int[] table) {
		accelTable = table;
	}

	/** Per speed band, the braking per second. */
	final void applyBrakeTable(int[] table) {
		brakeTable = table;
	}

	/** Per speed band, the player's turning rate (radians per second). */
	final void applySteerTable(int[] table) {
		steerTable = table;
	}

	/** The upper speeds of the bands, ascending; the last band has no upper end. */
	final void applySpeedTable(int[] table) {
		speedTable = table;
	}

	// ---- controls ----

	/** Lets go of the steering command. */
	final void clearControls() {
		steerInput = 0;
	}

	final void setBraking(boolean on) {
		braking = on;
	}

	final void setBoosting(boolean on) {
		boosting = on;
	}

	/** Boosting by the player's key, or an opponent's burst of charge. */
	final boolean isBoosting() {
		return boosting || spent;
	}

	/** 1: the player's keys drive the body; 0: it slows to a halt on its own. */
	final void setMode(int control) {
		mode = control;
	}

	// ---- what an automatic driver does ----

	/** The driver's level; higher levels race faster. The player's is 100. */
	final void setLevel(int value) {
		level = value;
	}

	/** The driver's level (setLevel): 100 marks the player, whose checkpoint points are shown. */
	final int getDriverLevel() {
		return level;
	}

	/** The driver's skill: how quickly it moves across the track. */
	final void setSkill(int value) {
		skill = value;
	}

	/** 0 race, 1 block the player, 2 run ahead of the player, 5 park, 11 drive in convoy. */
	final void setBehavior(int value) {
		behavior = value;
	}

	/** 0 plain racer, 1 one with a behaviour of its own. */
	final int getCategory() {
		return behavior == RACE ? 0 : 1;
	}

	/** What the body is in its mode (1 target, 2 escort); 11 hovers over the track ahead of the player. */
	final void setRole(int value) {
		role = value;
		if (value == HOVER) {
			height = HOVER_HEIGHT;
			updateMotion();
		}
	}

	/** 0 drive, 1 wait until the player comes near, 11 leave the track. */
	final void setState(int value) {
		state = value;
	}

	/**
	 * A manoeuvre on top of the behaviour for duration ms (-1: until the next one): 1 drive off at
	 * cruising speed, 11 leave the track, 17 spin round twice.
	 */
	final void startAction(int what, int duration) {
		action = what;
		actionTime = 0;
		actionLength = duration >= 0 ? duration : what == SPIN ? 1000 : -1;
	}

	/** The manoeuvre with its own length (startAction with no duration). */
	final void setAction(int what) {
		startAction(what, -1);
	}

	/** A disabled body takes no part in the race. */
	final void setEnabled(boolean on) {
		enabled = on;
	}

	/** Still in the race: enabled and not failed. */
	final boolean isRacing() {
		return enabled && !failFlag;
	}

	/** Wrecked in the race (failFlag). */
	final boolean hasFailed() {
		return failFlag;
	}

	/** A speed for the body, in the units the speed shows in (speed >> 12). */
	final void setFixedSpeed(int shown) {
		fixedSpeed = shown << 12;
	}

	/** The body leaves play after duration ms. */
	final void setLifetime(int duration) {
		lifetime = duration;
	}

	/** Plays the body's effect clip again from its start. */
	final void trigger() {
		if (effect != null) {
			effect.reset();
			effect.start();
		}
	}

	/** Plays a clip once on the body's effect node. */
	final void triggerEffect(int clip) {
		if (effect != null) {
			effect.play(clip, true, false);
		}
	}

	/** Plays a clip once at a speed (128 = real time). */
	final void playAnimation(int clip, int rate) {
		if (effect != null) {
			effect.speed = rate;
			effect.play(clip, true, false);
		}
	}

	/** The clip the body's effect loops. */
	final void setAnimation(int clip) {
		if (effect != null) {
			effect.play(clip, true, true);
		}
	}

	final int getCharge() {
		return charge;
	}

	/** The charge is being spent in a burst. */
	final boolean isSpent() {
		return spent;
	}

	// ---- the race ----

	/** The player's car, the one the race moves by the keys and follows (type 0). */
	final boolean isPlayerCar() {
		return type == 0;
	}

	/** An opponent of the race. */
	final boolean isAttacker() {
		return type == 3;
	}

	/** The attack phase (phase): 1 holds race pace back, 0 goes flat out. */
	final void setPhase(int value) {
		phase = value;
	}

	/** A racer whose nodes come from the pool of its own model type. */
	final boolean isRival() {
		return type >= 1 && type <= 3;
	}

	/** Ranked in the race: the player and the opponents. */
	final boolean isRacer() {
		return active && (type == 0 || type == 3);
	}

	/** Laps done. */
	final int getLaps() {
		return laps;
	}

	/** The body has crossed the line: one more lap, which the view counts for the player. */
	final void addLap() {
		laps++;
		if (this == view.getCurrentUnit()) {
			view.countLap();
		}
	}

	/** The body has finished the race: the view counts it among the finishers once. */
	final void finishRace() {
		if (!finished) {
			view.incrementFinishedCount();
		}
		finished = true;
	}

	final boolean isFinished() {
		return finished;
	}

	/** Armed for the next crossing of the line. */
	final boolean isLapArmed() {
		return lapArmed;
	}

	final void setLapArmed(boolean armed) {
		lapArmed = armed;
	}

	/** The time of the lap under way. */
	final int getLapTime() {
		return lapTime;
	}

	final void setLapTime(int time) {
		lapTime = time;
	}

	final void clearLapTime() {
		lapTime = 0;
	}

	/** The time of the laps done. */
	final int getScore() {
		return score;
	}

	final void setScore(int time) {
		score = time;
	}

	/** Time raced so far. */
	final int getTimeMillis() {
		return raceTime;
	}

	/** Place in the race, 0 = leading. */
	final int getRank() {
		return rank;
	}

	/** The place sortRanking gives the body, 0 = leading. */
	final void setRank(int place) {
		rank = place;
	}

	/** The racer's entry on the rankings panel (GameModel.iconId): its character, -1 none. */
	final int getLane() {
		return standing < 0 && type != 3 ? standing : getModelType();
	}

	final void setLane(int entry) {
		standing = entry;
	}

	/** The body's row of ActorView's counters (0 the player), -1 none. */
	final int getCounterRow() {
		return counterRow;
	}

	final void setCounterRow(int row) {
		counterRow = row;
	}

	/** Holds a row of the counters, so that its score stands on the rankings panel. */
	final boolean isRanked() {
		return counterRow >= 0;
	}

	/** The checkpoint an item was spawned from, -1 none. */
	final short getCheckpointIndex() {
		return checkpointIndex;
	}

	final void setCheckpointIndex(short index) {
		checkpointIndex = index;
	}

	// ---- damage ----

	/** 0 intact to 65536 wrecked. */
	final int getDamage() {
		return damage;
	}

	/** Armour left; pushes wear it down before they do damage. */
	final int getShield() {
		return armor;
	}

	final void setArmor(int value) {
		armor = value;
	}

	/** Damaged past three quarters. */
	final boolean isCritical() {
		return damage >= 49152;
	}

	// ---- flags and states ----

	final boolean hasFlag(long flag) {
		return (flags & flag) != 0;
	}

	final void raiseFlag(long flag) {
		flags |= flag;
	}

	/** A body that is not solid passes through its neighbours. */
	final void setSolid(boolean on) {
		solid = on;
	}

	/** A body that is not collidable makes no contact with the player. */
	final void setCollidable(boolean on) {
		collidable = on;
	}

	final void setVisibleFlag(boolean on) {
		visible = on;
	}

	final boolean isVisible() {
		return visible;
	}

	// ---- model, nodes and effect ----

	/** The row of ActorView's node table: the player's vehicle, an opponent's or bar's kind, or the type. */
	final int getModelType() {
		if (type == 0) {
			return view.model.getPlayerCharacter();
		}
		return type == 3 || type == 32 ? kind : type;
	}

	final void setKind(int value) {
		kind = value;
	}

	/** The kind, by which the event script and findCarByKind name the body. */
	final int getId() {
		return kind;
	}

	final int getVariant() {
		return variant;
	}

	/**
	 * The variant: for the player, 0 steers up to 30 degrees and the others 15; a prop of two models
	 * shows the first for even variants and the second for odd ones.
	 */
	final void setVariant(int value) {
		variant = value;
		if ((flags & TWO_MODELS) != 0 && nodes != null) {
			if ((value & 1) == 0) {
				ActorView.showFirstVariant(nodes);
			} else {
				ActorView.showSecondVariant(nodes);
			}
		}
	}

	/** Which lights traffic shows: 1 the head lights of oncoming cars, 0 the tail lights. */
	final int getLightMode() {
		return isOncoming() ? 1 : 0;
	}

	private boolean isOncoming() {
		return type == 8 || type == 10;
	}

	/** The difficulty tier of the race the body is built for. */
	final int getTier() {
		return view.model.getDifficultyTier();
	}

	/** [0] the root in the world, [1] the pivot that turns it, then the vehicle's parts. */
	final Node[] getNodes() {
		return nodes;
	}

	final void setNodes(Node[] set) {
		nodes = set;
	}

	final TextPool getEffect() {
		return effect;
	}

	/** The clip player on the body's effect node; a marker's clip decides how long it lasts. */
	final void attachEffect(TextPool player) {
		effect = player;
	}

	/** The body's lines on the minimap. */
	final MeshBatch getBatch() {
		return batch;
	}

	// ---- drawn over the view ----

	/** Shows a text for time sixty-fourths of a second. */
	final void showMessage(int textId, int time) {
		messageId = textId;
		messageTime = time * 1000 >> 6;
	}

	/** The body's message, centred above the point, while it lasts. */
	final void drawLabel(Graphics g, int px, int py) {
		if (messageTime > 0) {
			view.strings.drawString(messageId, 1, px, py, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/** A bar of what is left of the body, centred above the point. */
	final void drawHealth(Graphics g, int px, int py) {
		int left = 16 - (damage * 16 >> 16);
		g.setColor(0);
		g.fillRect(px - 9, py - 4, 18, 4);
		g.setColor(damage >= 49152 ? 0xFF0000 : 0x00FF00);
		g.fillRect(px - 8, py - 3, left, 2);
	}

	/** The mark of a wreck: a red cross at the point. */
	static void drawMarker(Graphics g, int px, int py) {
		g.setColor(0xFF0000);
		g.drawLine(px - 3, py - 3, px + 3, py + 3);
		g.drawLine(px - 3, py + 3, px + 3, py - 3);
	}
}
