package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * Draws the numbered HUD panels and the 3D race view. The static scratch arrays and
 * sharedTransform are shared by every instance.
 */
final class ActorView extends BaseScreen {

	/**
	 * Reused output buffer for projectUnit, so each call overwrites the previous result. Index 0
	 * holds x and index 1 holds y.
	 */
	private static final int[] scratchA = new int[4];
	private static final int[] scratchY = new int[4];
	private static final int[] scratchB2 = new int[4];
	private static final int[] scratchPair = new int[2];
	public static final Transform sharedTransform = new Transform();
	private static int sharedCounter = 0;
	private int attackTimer = 0;
	/**
	 * A quarter of the display width, computed with shifts. For example, a width of 240 gives 120
	 * - 60 = 60 pixels.
	 */
	private final int barWidth = (model.displayWidth() >> 1) - (model.displayWidth() >> 2);
	private static int viewWidth;
	private static int frameCounter;
	private World world;
	private Camera camera;
	private Transform cameraTransform;
	private Transform viewTransform;
	private Group rootGroup;
	private Image2D backdrop;
	public static int mode;
	private int lastOdometer = 0;
	public static int stage = 0;
	private byte flags;
	private int baseOffset;
	private int endDistance;
	private Batch batch;
	private int[] cellIndices;
	private static int[][] counters;
	public static int[] positions;
	private int currentPos;
	private boolean[] flags2;
	private int elapsedTime;
	public Widget widget;
	private Body cellData;
	private Body[] units;
	private Body[] carsByRank;
	private Body nearestAhead;
	private Body nearestBehind;
	private Body nearestAheadAlt;
	private Body nearestBehindAlt;
	public static int index;
	public static boolean alarmOn;
	public int progress;
	public int speed;
	private int distance;
	private int gauge = 0;
	private int gaugeBonus = 0;
	private int gaugeAlt = 0;
	private static byte defaultIcon = 1;
	private int blinkFrame = 0;
	private int pendingTarget;
	private int jitterPhase;
	private final int screenWidth = model.displayWidth();
	private final int screenHeight = model.displayHeight();
	private static int needleAngle;
	private short needleRadius;
	private static boolean leftHeld;
	private static boolean defeatPending;
	private int bonusMeter;
	private int flashBottom;
	private int comboCount;
	private static boolean blinking;
	private int comboMeter;
	private int barPhase;
	private int barStep;
	private int blinkToggle;
	private int lastHighlight;
	public static int abilityLevel;
	public static int positionsIndex;

	/**
	 * Dispatches on panelId. For most panels param1 and param2 are the top-left position to draw
	 * at. Unknown ids draw nothing.
	 */
	public final void renderPanel(Graphics canvas, int panelId, int param1, int param2) {
		switch (panelId) {
		case 1: { // Game view (3D rendering)
			Graphics g = canvas;
			int state = this.screenState.stateId;

			// Without a camera the 3D view and the unit overlays are skipped, but the HUD frames
			// and tint below are still drawn.
			if (this.camera != null) {
				GameModel.alignCamera(this.camera, this.cameraTransform, this.viewTransform);

				// The 3D view is clipped to viewWidth by frameCounter, and the overlay labels
				// share that clip until it is widened again below.
				g.setClip(0, 0, viewWidth, frameCounter);
				Graphics3D graphics3D = this.model.acquireRenderer();

				// The finally block releases the target even if rendering throws. Graphics3D
				// refuses to bind a new target while one is still bound, so skipping the release
				// would break every later frame.
				try {
					graphics3D.bindTarget(g);
					graphics3D.setViewport(0, 0, viewWidth, frameCounter);

					((Transformable) this.camera).setTransform(this.cameraTransform);

					// Mirror the scene horizontally when the current turn is 1
					Transformable rootTransformable = this.rootGroup;
					Transform mirrorTransform;
					(mirrorTransform = new Transform()).setIdentity();
					if (1 == this.model.getTurn(this.model.currentSlot())) {
						// Scaling x by -1 mirrors the whole root group left to right.
						mirrorTransform.postScale(-1.0F, 1.0F, 1.0F);
					}
					rootTransformable.setTransform(mirrorTransform);

					// Actors and the world are drawn into the same bound target before it is
					// released.
					renderActors(graphics3D);
					graphics3D.render(this.world);
				} finally {
					graphics3D.releaseTarget();
				}

				// 2D overlay for nearby units
				if (this.screenState.stateId == 32) {
					if (mode != 1) {
						// 1310720 is 20 << 16. The unit ahead gets labels over a wider offset
						// range than the others, which use 524288, or 8 << 16.
						if (this.nearestAheadAlt != null && Math.abs(this.nearestAheadAlt.getOffset()) < 1310720) {
							drawUnitLabel(g, this.nearestAheadAlt);
							drawUnitHealth(g, this.nearestAheadAlt);
						}

						if (alarmOn) {
							int[] screenPos = scratchA;
							projectUnit(screenPos, this.cellData);
							int screenX = screenPos[0];
							int screenY = screenPos[1];
							this.cellData.drawLabel(g, screenX, screenY + 10);
						}

						if (this.nearestBehindAlt != null && Math.abs(this.nearestBehindAlt.getOffset()) < 524288) {
							drawUnitLabel(g, this.nearestBehindAlt);
							drawUnitHealth(g, this.nearestBehindAlt);
						}

						if (this.nearestAhead != null && Math.abs(this.nearestAhead.getOffset()) < 524288) {
							if (this.model.getTotalLaps() == 0) {
								drawMessageBox(g, this.nearestAhead);
							}
							drawUnitHealth(g, this.nearestAhead);
						}

						if (this.nearestBehind != null && Math.abs(this.nearestBehind.getOffset()) < 524288) {
							if (this.model.getTotalLaps() == 0) {
								drawMessageBox(g, this.nearestBehind);
							}
							drawUnitHealth(g, this.nearestBehind);
						}
					}
					this.drawCorpses(g);
				}

				// Restores the full-screen clip so the frames and tint below are not cut to the 3D
				// viewport.
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}

			if (this.comboCount > 0) {
				this.hud.drawFrame(g, 19, 0, 0, this.screenWidth, this.screenHeight, this.comboCount, false);
			}

			if (this.bonusMeter > 0) {
				this.hud.drawFrame(g, 33, 0, 0, this.screenWidth, this.screenHeight, this.bonusMeter, false);
			}

			if (this.flashBottom > 0) {
				this.hud.drawFrame(g, 49, 0, 0, this.screenWidth, this.screenHeight, this.flashBottom, false);
			}

			if (state == 34 || state == 35 || state == 36) {
				this.model.drawOverlay(g);
			}

			if (this.pendingTarget > 0) {
				// The tint is capped at 255 per channel. Blue gets 80 more than red and green, so
				// with tintAlpha 100 the colour is 0xFF6464B4.
				int tintAlpha = FixedMath.min(255, FixedMath.max(this.jitterPhase, 1000));
				GameModel.tintScreen(g, 0xFF000000 | tintAlpha << 16 | tintAlpha << 8 | Math.min(255, tintAlpha + 80),
						viewWidth, frameCounter);
			}
			return;
		}
		case 3:
			return;
		case 5:
			drawCombo(canvas, param1, param2);
			return;
		case 6:
			SpriteSheet.drawFrame(canvas, 98, 0, param1, param2);
			return;
		case 12: // Gauge bar with blinking frame
			if (this.model.getTotalLaps() == 0) {
				if ((this.speed > 0 || this.gaugeAlt > 0) && this.screenState.stateId == 32 || this.gauge >= 10485760) {
					Graphics g = canvas;

					int gaugeDisplay;
					if (this.gauge < 0) {
						gaugeDisplay = FixedMath.max(this.gauge, -10485760);
					} else {
						gaugeDisplay = FixedMath.max(this.gauge, 10485760);
					}

					// The value is capped at 65536, then scaled so a full positive gauge reaches
					// 93 and a full negative gauge reaches 0. For example, 32768 gives 51 + 21 =
					// 72 when positive and 50 - 25 = 25 when negative.
					gaugeDisplay = Math.min(gaugeDisplay, 65536);
					if (this.gauge < 0) {
						gaugeDisplay = 50 - (gaugeDisplay * 50 >> 16);
					} else {
						gaugeDisplay = 51 + (gaugeDisplay * 42 >> 16);
					}

					// The bonus step only applies inside 1..92, so the display never exceeds 93.
					if (gaugeDisplay > 0 && gaugeDisplay < 93 && this.gaugeBonus > 0) {
						gaugeDisplay++;
					}

					int gaugeLeft = SpriteSheet.frameWidth(94, 0) + 2;
					int gaugeWidth = ((Displayable) this.model).getWidth() - gaugeLeft;
					// The width is divided before multiplying, so the fill moves in whole steps of
					// gaugeWidth / 94. For example, a gaugeWidth of 200 gives steps of 2, and 93
					// fills 186 pixels. Only a gauge of 10485760 or more forces the full width.
					int fillWidth = gaugeWidth / 94 * gaugeDisplay;
					if (this.gauge >= 10485760 || fillWidth > gaugeWidth) {
						fillWidth = gaugeWidth;
					}

					g.setColor(0);
					g.fillRect(0, ((Displayable) this.model).getHeight() - 18,
							((Displayable) this.model).getWidth() - 25, 18);
					g.setColor(16777215);
					g.fillRect(gaugeLeft, ((Displayable) this.model).getHeight() - 15, fillWidth, 10);

					// Frame colours swap on a seven-step cycle
					if (this.barStep < 3 || this.barStep > 6) {
						this.barPhase = 1;
						this.barStep++;
					} else {
						this.barPhase = 0;
						if (this.barStep == 6) {
							this.barStep = 0;
						} else {
							this.barStep++;
						}
					}

					// The two phases swap red and blue between the double border and the
					// right-half stripes.
					switch (this.barPhase) {
					default:
						break;
					case 0:
						g.setColor(1097215);
						g.drawRect(0, 0, ((Displayable) this.model).getWidth() - 1,
								((Displayable) this.model).getHeight() - 1);
						g.drawRect(1, 1, ((Displayable) this.model).getWidth() - 3,
								((Displayable) this.model).getHeight() - 3);
						g.setColor(16711680);
						g.fillRect(((Displayable) this.model).getWidth() >> 1, 0,
								((Displayable) this.model).getWidth() >> 1, 2);
						g.fillRect(((Displayable) this.model).getWidth() >> 1, ((Displayable) this.model).getHeight() - 2,
								((Displayable) this.model).getWidth() >> 1, 2);
						g.fillRect(((Displayable) this.model).getWidth() - 2, 0, 2, ((Displayable) this.model).getHeight());
						break;
					case 1:
						g.setColor(16711680);
						g.drawRect(0, 0, ((Displayable) this.model).getWidth() - 1,
								((Displayable) this.model).getHeight() - 1);
						g.drawRect(1, 1, ((Displayable) this.model).getWidth() - 3,
								((Displayable) this.model).getHeight() - 3);
						g.setColor(1097215);
						g.fillRect(((Displayable) this.model).getWidth() >> 1, 0,
								((Displayable) this.model).getWidth() >> 1, 2);
						g.fillRect(((Displayable) this.model).getWidth() >> 1, ((Displayable) this.model).getHeight() - 2,
								((Displayable) this.model).getWidth() >> 1, 2);
						g.fillRect(((Displayable) this.model).getWidth() - 2, 0, 2, ((Displayable) this.model).getHeight());
						break;
					}

					int gaugeIcon = 0;
					// 4915200 is 75 << 16. The alternate icon needs both that gauge level and a
					// bonus.
					if (this.gauge > 4915200 && this.gaugeBonus > 0) {
						gaugeIcon++;
					}

					SpriteSheet.drawFrame(g, 94, gaugeIcon, -28, ((Displayable) this.model).getHeight() - 5);
				}
			}
			return;
		case 13:
			drawComboMeter(canvas, param1, param2);
			return;
		case 14: // Blinking icon
			if (blinking) {
				++this.blinkFrame;
				SpriteSheet.drawFrame(canvas, 75, this.blinkFrame % 2, param1, param2);
				return;
			}
			this.blinkFrame = 1;
			if (this.comboMeter > 0) {
				SpriteSheet.drawFrame(canvas, 75, 0, param1, param2);
				return;
			}
			SpriteSheet.drawFrame(canvas, 75, defaultIcon, param1, param2);
			return;
		case 15:
			SpriteSheet.drawFrame(canvas, 99, 0, param1, param2);
			return;
		case 16: {
			Graphics g = canvas;
			if (mode == 3 && (this.speed > 0 || this.speed + this.distance > 0)) {
				int labelWidth = SpriteSheet.frameWidth(8, 0);
				TextBuffer sb;
				(sb = this.textPool.obtain()).append(":");
				sb.appendInt(this.distance);
				sb.append("/");
				sb.appendInt(this.model.getTotal());
				// blinkToggle flips on each draw in mode 3. The lap branch below reads it without
				// flipping it, so there it keeps its last value.
				if (this.blinkToggle == 0) {
					this.blinkToggle = 1;
				} else {
					this.blinkToggle = 0;
				}

				g.setColor(15698960);
				g.fillRect(param1, param2, 55, 12);
				SpriteSheet.drawFrame(g, 8, this.blinkToggle, param1 + 10, param2 + 7);
				this.textPool.drawText(sb, 2, param1 + labelWidth + 8, param2 + 6, 6);
			} else if (this.model.getTotalLaps() > 0
					&& (mode == 6 && this.lastOdometer == 0 || mode == 7)) {
				int labelWidth = SpriteSheet.frameWidth(8, 0);
				TextBuffer sb;
				(sb = this.textPool.obtain()).append(":");
				sb.appendInt(this.distance);
				sb.append("/");
				sb.appendInt(this.model.getTotal());
				g.setColor(15698960);
				g.fillRect(param1, param2, 55, 12);

				SpriteSheet.drawFrame(g, 97, this.blinkToggle, param1 + 6, param2 + 4);
				this.textPool.drawText(sb, 2, param1 + labelWidth + 8, param2 + 6, 6);
			}
			return;
		}
		case 17: { // Rankings panel
			int x1;
			int y1;
			int itemHeight;
			int labelWidth;
			int x2;
			short icon;
			Graphics g = canvas;
			if (mode == 1) {
				x1 = param1;
				y1 = param2;
				itemHeight = SpriteSheet.frameHeight(97, 0);
				labelWidth = SpriteSheet.frameWidth(97, 0);
				// The arrays are sized by positions but filled by units, so units must not be
				// longer than positions. Unranked, unfinished slots keep tag 0 and lane 0.
				int[] tags = new int[positions.length];
				int[] laps = new int[positions.length];
				// Read before sorting, so this is whatever positions holds at index 0. positions
				// must not be empty.
				int maxPos = positions[0];

				int i;
				for (i = 0; i < this.units.length; i++) {
					if (this.units[i].isRanked() || this.units[i].isFinished()) {
						tags[i] = positions[i];
						laps[i] = this.units[i].getLane();
					}
				}

				// Swaps a larger tag backwards and steps back, ending in descending order. Tags
				// and lanes move together.
				for (i = 0; i < tags.length;) {
					// Sort by position, highest first
					if (i != 0 && tags[i - 1] < tags[i]) {
						int tempTag = tags[i];
						int tempLaps = laps[i];
						tags[i] = tags[i - 1];
						laps[i] = laps[i - 1];
						i--;
						tags[i] = tempTag;
						laps[i] = tempLaps;
					} else {
						i++;
					}
				}

				int rowHeight = (itemHeight << 1) - 1;
				x2 = labelWidth;

				for (i = 0; i < tags.length; i++) {
					TextBuffer sb1;
					(sb1 = this.textPool.obtain()).appendInt(tags[i]);
					if (laps[i] == 0) {
						int highlightWidth = x2 + 60 + 3;
						// On the first frame with a new maxPos the highlight is black. After that
						// it uses the accent colour.
						if (this.lastHighlight == maxPos) {
							g.setColor(15698960);
						} else {
							g.setColor(0);
						}

						g.fillRect(x1, y1 + i * rowHeight, highlightWidth, itemHeight);
						this.lastHighlight = maxPos;
					}

					SpriteSheet.drawFrame(g, 97, 0, x1, y1 + i * rowHeight);
					if ((icon = GameModel.iconId(laps[i])) != -1) {
						this.textPool.drawIcon(icon, 2, x1 + x2 + 4, y1 + i * rowHeight, 6);
					}

					this.textPool.drawText(sb1, 2, x1 + x2 + 60, y1 + i * rowHeight, 10);
				}
				return;
			}

			if (mode != 0 && mode != 4 && mode != 5) {
				return;
			}
			byte rankMode = (byte) mode;

			x1 = param1 - 22;
			y1 = param2 - 5;
			itemHeight = SpriteSheet.frameHeight(97, 0);
			labelWidth = SpriteSheet.frameWidth(97, 0);
			int rowHeight = (itemHeight << 1) - 1;
			x2 = labelWidth;
			// One row per roster entry plus one. Modes 4 and 5 show only two rows. carsByRank must
			// hold at least this many entries.
			int rowHeightFinal = this.model.getRoster().length + 1;
			if (rankMode == 4 || rankMode == 5) {
				rowHeightFinal = 2;
			}
			int[] distances = new int[rowHeightFinal];
			int[] laps = new int[rowHeightFinal];

			for (int i = 0; i < rowHeightFinal; i++) {
				// Rows read carsByRank in reverse. The >> 14 drops 14 low bits before the
				// distances are compared.
				distances[i] = this.carsByRank[rowHeightFinal - 1 - i].getPosition() >> 14;
				// While flag bit 2 is clear, moving cars get endDistance - baseOffset added to
				// their distance.
				if ((this.flags & 2) == 0 && this.carsByRank[rowHeightFinal - 1 - i].getSpeed() > 0) {
					distances[i] = distances[i] + (this.endDistance - this.baseOffset >> 14);
				}
				laps[i] = this.carsByRank[rowHeightFinal - 1 - i].getLane();
			}

			// ownRank indexes the rows directly, so it must be below the row count. Every other
			// row shows its distance relative to it.
			byte ownRank = (byte) this.cellData.getRank();

			for (int i = 0; i < rowHeightFinal; i++) {
				TextBuffer sb2 = this.textPool.obtain();
				if (i != ownRank) {
					sb2.appendInt(distances[i] - distances[ownRank]);
					sb2.append("M");
				} else {
					sb2.append("---");
					int xOff = x2 + 70 + 3;
					g.setColor(15698960);
					g.fillRect(x1, y1 + i * rowHeight, xOff, itemHeight);
				}

				SpriteSheet.drawFrame(g, 97, 0, x1, y1 + i * rowHeight);
				if ((icon = GameModel.iconId(laps[i])) != -1) {
					this.textPool.drawIcon(icon, 2, x1 + x2 + 2, y1 + i * rowHeight - (itemHeight >> 1), 4);
				}
				this.textPool.drawText(sb2, 2, x1 + x2 + 70, y1 + i * rowHeight - (itemHeight >> 1), 8);
			}
			return;
		}
		case 18: { // Progress bar with percentage
			int barPct;
			if (mode == 7 || mode == 3 || mode == 6) {
				return;
			}
			byte barHeight = (byte) SpriteSheet.frameHeight(57, 0);
			if ((barPct = this.screenState.stateId == 30 || this.cellData == null ? 0
					: (this.endDistance == this.cellData.getTrack().getLength()
							? (this.cellData == null ? 0
									: (this.cellData.isDone() ? 65536
											: FixedMath.max(this.cellData.getPosition() - this.attackTimer,
													this.cellData.getTrack().getLength() - this.attackTimer)))
							: (this.cellData == null ? 0
									: (this.cellData.isDone() ? 65536
											: FixedMath.max(this.cellData.getPosition() - this.attackTimer,
													this.endDistance - this.attackTimer))))) < 1000) {
				if (barPct > 300) {
					barPct -= 300;
				}
			}
			// 6553600 is 100 << 16. The shift gives a whole percentage, and anything reaching 100
			// is held at 100.
			if ((barPct = FixedMath.min(barPct, 6553600) >> 16) >= 100) {
				barPct = 100;
			}
			SpriteSheet.drawFrame(canvas, 57, 0, param1 + this.barWidth, param2);
			Graphics g = canvas;

			g.setColor(3153156);
			g.fillRect(param1, param2, this.barWidth, barHeight - 1);
			g.setColor(0);
			g.drawRect(param1, param2, this.barWidth, barHeight - 1);
			g.setColor(14579720);
			// The fill spans the bar minus its 1-pixel border on each side. For example, a
			// barWidth of 60 at 50% fills 29 pixels.
			g.fillRect(param1 + 1, param2 + 1, barPct * (this.barWidth - 2) / 100, barHeight - 2);

			TextBuffer pctText;
			(pctText = this.textPool.obtain()).appendInt(barPct);
			pctText.append("%");
			this.textPool.drawText(pctText, 2, param1 + (this.barWidth >> 3), param2 + (barHeight >> 1) + 1, 2);
			return;
		}
		case 19:
			if (mode == 2) {
				Graphics g = canvas;

				TextBuffer sb3;
				(sb3 = this.textPool.obtain()).append(": ");
				// elapsedTime is shown in whole thousands, with the remainder dropped.
				sb3.appendInt(this.elapsedTime / 1000);
				sb3.append(this.textPool.lookup(54));
				byte itemHeight = (byte) SpriteSheet.frameHeight(81, 0);
				int labelWidth = 15 + this.textPool.textWidth(sb3, 2) + 3;
				g.setColor(15698960);
				g.fillRect(param1, param2, labelWidth, itemHeight);
				SpriteSheet.drawFrame(g, 81, 0, param1, param2);
				this.textPool.drawText(sb3, 2, param1 + 15, param2, 0);
			}
			return;
		case 20: {
			// Needle line at needleAngle degrees
			Graphics g = canvas;
			g.setColor(16711680);
			if (threshold < 100) {
				// 0.0174532925 converts degrees to radians. The needle is a 7-pixel segment
				// starting at needleRadius from the centre. Screen y grows downward, so larger
				// angles turn clockwise.
				GameModel.drawLine(g, (int) (this.needleRadius * Math.cos(needleAngle * 0.0174532925)) + param1,
						(int) (this.needleRadius * Math.sin(needleAngle * 0.0174532925)) + param2,
						(int) ((this.needleRadius + 7) * Math.cos(needleAngle * 0.0174532925)) + param1,
						(int) ((this.needleRadius + 7) * Math.sin(needleAngle * 0.0174532925)) + param2);
			}
			return;
		}
		case 21: {
			int iconId = -1;
			TextBuffer countText;
			(countText = this.textPool.obtain()).append(": ");
			byte iconWidth = (byte) SpriteSheet.frameWidth(81, 0);
			switch (mode) {
			default:
				return;
			case 1: {
				iconId = 77;
				int count = 0;

				// Counts the non-zero entries and shows them as count/total.
				for (int k = 0; k < counters[0].length; ++k) {
					if (counters[0][k] != 0) {
						++count;
					}
				}

				countText.appendInt(count);
				countText.append("/");
				countText.appendInt(counters[0].length);
				break;
			}
			case 2: {
				iconId = 5;
				int count = 0;

				for (int k = 0; k < this.flags2.length; ++k) {
					if (this.flags2[k]) {
						++count;
					}
				}

				countText.appendInt(count);
				countText.append("/");
				countText.appendInt(this.flags2.length);
			}
			}

			if (iconId != -1) {
				SpriteSheet.drawFrame(canvas, iconId, 0, param1, param2);
				this.textPool.drawText(countText, 2, param1 + (iconWidth << 1), param2, 0);
				return;
			}
		}
			return;
		case 23:
			if (!this.model.isLocked()) {
				byte slot = this.model.activeSlot;
				// Only the length is checked. positionsIndex must also be a valid index into
				// values[slot].
				if (this.model.levels[slot].length > 0) {
					int frame = GameModel.iconOf(this.model.values[slot][positionsIndex]);
					SpriteSheet.drawFrame(canvas, frame, 1, param1, param2);
				}
			}
			return;
		case 24:
			if (!this.model.isLocked()) {
				byte slot = this.model.activeSlot;
				// Index 1 is read only when the slot has a second level and abilityLevel is 2.
				// Panels 31 and 33 use the same guard.
				if (this.model.levels[slot].length > 1 && abilityLevel == 2) {
					int frame = GameModel.iconOf(this.model.values[slot][1]);
					SpriteSheet.drawFrame(canvas, frame, 1, param1, param2);
				}
			}
			return;
		case 25:
			SpriteSheet.drawFrame(canvas, 82, 0, param1, param2);
			return;
		case 27:
			// Panels 27 to 29 each draw only when pendingA + pendingB is 0, 1 or 2 respectively.
			// trickCount advances on every draw, so once it passes 1 none of them draw.
			if (this.model.pendingA + this.model.pendingB == 0 && this.model.phase == 2 && this.model.trickCount <= 1) {
				SpriteSheet.drawFrame(canvas, 58, this.model.trickCount, param1, param2);
				this.model.trickCount++;
			}
			return;
		case 28:
			if (this.model.pendingA + this.model.pendingB == 1 && this.model.phase == 2 && this.model.trickCount <= 1) {
				SpriteSheet.drawFrame(canvas, 58, this.model.trickCount, param1, param2);
				this.model.trickCount++;
			}
			return;
		case 29:
			if (this.model.pendingA + this.model.pendingB == 2 && this.model.phase == 2 && this.model.trickCount <= 1) {
				SpriteSheet.drawFrame(canvas, 58, this.model.trickCount, param1, param2);
				this.model.trickCount++;
			}
			return;
		case 30:
			if (!this.model.isLocked()) {
				if (abilityLevel >= 1) {
					byte hp = GameModel.hpOf(this.model.levels[this.model.activeSlot][positionsIndex], this.model.values[this.model.activeSlot][positionsIndex]);
					byte level = this.model.levelOf(this.model.levels[this.model.activeSlot][positionsIndex], this.model.values[this.model.activeSlot][positionsIndex]);
					this.model.drawSlot(canvas, param1, param2, level, hp, 5, leftHeld);
				}
			}
			return;
		case 31:
			if (!this.model.isLocked()) {
				byte slot = this.model.activeSlot;
				if (this.model.levels[slot].length > 1 && abilityLevel == 2) {
					byte hp = GameModel.hpOf(this.model.levels[this.model.activeSlot][1], this.model.values[this.model.activeSlot][1]);
					byte level = this.model.levelOf(this.model.levels[this.model.activeSlot][1], this.model.values[this.model.activeSlot][1]);
					this.model.drawSlot(canvas, param1, param2, level, hp, 5, defeatPending);
				}
			}
			return;
		case 32:
			if (abilityLevel >= 1 && !this.model.isLocked()) {
				SpriteSheet.drawFrame(canvas, 65, 0, param1, param2);
			}
			return;
		case 33:
			if (!this.model.isLocked()) {
				byte slot = this.model.activeSlot;
				if (this.model.levels[slot].length > 1 && abilityLevel == 2) {
					SpriteSheet.drawFrame(canvas, 65, 0, param1, param2);
				}
			}
			return;
		case 36:
			if (this.screenState.stateId != 41) {
				this.model.drawOverlay(canvas);
			}
			return;
		default:
			break;
		}
	}
}
