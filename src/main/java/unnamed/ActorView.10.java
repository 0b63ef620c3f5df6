package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Transform;

final class ActorView extends BaseScreen {
    private static final int[] scratchPair = new int[2];
    public static final Transform identityTransform = new Transform();
    private static int tickCount = 0;
    private static int aspectRatio;
    private Transform viewTransform;
    private Transform cameraTransform2;
    private Image2D backdrop;
    public static int mode;
    private Batch batch;
    private InputState batchRenderer;
    private boolean paused;
    public static int[] keyBuffer;
    private int baseAngle;
    public TextPool renderer;
    private Body cellData;
    public static int heroCount;
    public static int bestLap;
    public static int keyUp;
    public static int keyDown;
    public static int levelIndex;
    public static int boostTime;
    public static boolean alarmOn;
    private short selectedIndex;
    private int distance;
    private boolean finished;
    private Tween landSfx;
    private static boolean confirmPending = false;
    private int pointerX;
    private int pointerY;
    private int dragStartX;
    private int dragStartY;
    private int actionFlags;
    private boolean keysConsumed;
    private final TextBuffer labelNone;
    private final TextBuffer labelBack;
    private final TextBuffer labelSelect;
    private static final TextBuffer labelEmpty;
    private int fadeTimer;
    private boolean dirty2;
    public final void handleKey(int key) {
        // A key press starts the fade only when the state has a mapping for the key.
        if (this.state.lookupKey(key) != -1) {
            this.startFade(false);
        }

    }

    public final void onHide() {
    }

    public final boolean isTouched() {
        return this.isBattleState();
    }

    public final boolean isPaused() {
        return confirmPending;
    }

    public final int getKeyMapping(int command) {
        // Command 43 falls through to default when not finished, so it gives -2, not -1.
        switch(command) {
            case 28:
                return -4;
            case 29:
            case 32:
                return -1;
            case 43:
                if (this.finished) {
                    return -1;
                }
            default:
                return -2;
        }
    }

    public final int getKeyState(int command) {
        if (this.state.isBlocked()) {
            return -5;
        } else {
            switch(command) {
                case 29:
                case 30:
                case 32:
                case 41:
                case 46:
                case 47:
                    return -1;
                case 31:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 42:
                case 44:
                case 45:
                // The listed cases give -3, the same as default.
                default:
                    return -3;
            }
        }
    }

    public final boolean isDirty() {
        return this.dirty2;
    }

    public final void markDirty() {
        this.startFade(true);
    }

    public final TextBuffer getCommandLabel(int command) {
        StringTable table = this.strings;
        Object none = null;
        return this.resolveLabel(command, table.nextBuffer());
    }

    public final TextBuffer resolveLabel(int command, TextBuffer buffer) {
        StringTable table = this.strings;
        if (BaseScreen.inRightSoftKey(this.pointerX, this.pointerY)) {
            // Touching a soft key area sets the same flag pairs as the on-screen buttons. This
            // happens as a side effect of resolving any label, before the command is looked up.
            this.actionFlags |= 16640;
            this.keysConsumed = false;
        } else if (BaseScreen.inLeftSoftKey(this.pointerX, this.pointerY)) {
            this.actionFlags |= 8196;
            this.keysConsumed = false;
        }

        // Any pending action flag marks the touch as held (dragStartX 2), as in the touch handler
        // below.
        if (this.actionFlags != 0) {
            this.dragStartX = 2;
        }

        if (command == 13) {
            table.appendInt(this.cellData.getShownSpeed() >> 12);
            return buffer;
        } else if (command == 14) {
            return this.labelSelect;
        } else if (command == 35) {
            return this.labelNone;
        } else if (command == 47) {
            return this.labelBack;
        } else if (command == 61) {
            return this.progress < 100 ? MenuText.get(8, null) : buffer;
        } else if (command == 34) {
            if (mode == 3) {
                // Modes 3 and 7 choose their text by whether the target distance has been reached.
                // The comparison includes equality.
                if (this.distance >= this.entity.getTargetDistance()) {
                    buffer.append(this.strings.get(219));
                } else {
                    buffer.append(this.strings.get(220));
                }
            } else if (mode == 7) {
                if (this.distance >= this.entity.getTargetDistance()) {
                    buffer.append(this.strings.get(215));
                } else {
                    buffer.append(this.strings.get(216));
                }
            } else {
                // Outcomes not in the switch append nothing, and the buffer is returned as it is.
                switch(this.resolveOutcome()) {
                    case -1:
                        buffer.append(this.strings.get(206));
                        break;
                    case 1:
                        buffer.append(this.strings.get(217));
                        break;
                    case 2:
                        buffer.append(this.strings.get(218));
                        break;
                    case 3:
                        buffer.append(this.strings.get(207));
                }
            }

            return buffer;
        } else {
            switch(command) {
                case 15:
                    return this.strings.get(62);
                case 16:
                    // State 46 gives text 61 in mode 5 and 63 otherwise. State 47 gives 237 in
                    // mode 5 and 64 otherwise. State 48 gives 68. Any other state returns the
                    // buffer unchanged.
                    return this.state.id != 46 && this.state.id != 47 && this.state.id != 48 ? buffer : this.strings.get(this.state.id == 46 ? (mode == 5 ? 61 : 63) : (this.state.id == 47 ? (mode == 5 ? 237 : 64) : 68));
                case 17:
                    // Any state other than 46, 47 or 48 gets the shared empty label.
                    return this.state.id == 46 ? this.strings.get(59) : (this.state.id == 47 ? this.strings.get(230) : (this.state.id == 48 ? this.strings.get(62) : labelEmpty));
                case 54:
                    return this.entity.hintTextId != -1 ? this.strings.get(this.entity.hintTextId) : buffer;
                case 55:
                    return this.strings.get(this.selectedIndex);
                case 56:
                    if (this.entity.infoTextId != -1) {
                        buffer = this.strings.get(this.entity.infoTextId);
                        // Text 133 has the remaining share appended. For example, a condition of
                        // 30 percent shows 70.
                        if (this.entity.infoTextId == 133) {
                            StringBuffer text = new StringBuffer();
                            buffer = buffer.concat(new TextBuffer(text.append("").append(100 - GameModel.toPercent(this.entity.condition)).toString()));
                        }
                    }

                    return buffer;
                case 62:
                    return this.strings.get(201).concat(this.strings.get(Tables.KIND_NAME_IDS[this.entity.kind]));
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                default:
                    return this.entity.resolveLabel(command, buffer);
            }
        }
    }

    /**
     * Both a key press and markDirty restart the timer at 600. Only the dirty flag tells them
     * apart.
     */
    private void startFade(boolean dirty) {
        this.fadeTimer = 600;
        this.dirty2 = dirty;
    }

    public final int identity(int value) {
        return value;
    }

    public final int identityAlt(int value) {
        return value;
    }

    /**
     * Returns -1 to reject a command and 0 to allow it.
     */
    public final int checkCommand(int command) {
        ScreenState current = this.state;
        Object none = null;
        int stateId = current.id;
        switch(command) {
            case 1:
                // Command 1 is allowed only in state 32.
                if (stateId != 32) {
                    return -1;
                }
                break;
            case 2:
                // Command 2 is held back in state 28 until progress reaches 100.
                if (stateId == 28 && this.progress < 100) {
                    return -1;
                }
                break;
            case 3:
                // Commands 3 and 5 are mutually exclusive on confirmPending: 3 only when it is
                // clear, 5 only when it is set.
                if (confirmPending) {
                    return -1;
                }
                break;
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            default:
                break;
            case 5:
                if (!confirmPending) {
                    return -1;
                }
        }

        return 0;
    }

    public final void paintAndHandleInput(Graphics graphics, int item, int left, int top, int right, int bottom, boolean touch) {
        switch(item) {
            case 0:
            default:
                break;
            case 1:
                int height = bottom - top;
                int width = right - left;
                int y = top;
                int x = left;
                Graphics g = graphics;
                ActorView view = this;
                Object none = null;
                if (this.paused) {
                    if (view.landSfx.isReady()) {
                        view.landSfx.paint(g, x, y);
                    } else {
                        view.landSfx.prepare(89, 4);
                    }
                } else {
                    SpriteSheet.draw(g, 88, 0, x, y);
                }

                // the map zooms out as the speed rises
                int zoom = 0;
                int speed;
                // The zoom is 16.16 fixed point, like the <<16 shifts below. At speed 0 it is
                // 98304 (1.5) and it falls linearly: 8738 is about 2/15, so at speed 491520 (7.5)
                // the product term is about -45876 and zoom is about 52428 (0.8). The clamp value
                // therefore meets the line with no jump.
                if ((speed = view.cellData.getSpeed()) < 491520) {
                    zoom = 98304 + FixedMath.mul(FixedMath.mul(speed, 8738), -45876);
                } else {
                    zoom = 52428;
                }

                int posX = view.cellData.getPosition().getX();
                int posY = view.cellData.getPosition().getY();
                int areaWidth = width;
                int areaHeight = height;
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                view.batchRenderer.reset();
                // The steps run in this order: move to the area centre, rotate, offset by the
                // scaled body position, then scale by -zoom. With that order the body's own
                // position always lands on the area centre where the marker is drawn. The negative
                // scale flips both axes.
                view.batchRenderer.translate((x << 16) + (areaWidth >> 1 << 16), (y << 16) + (areaHeight >> 1 << 16));
                view.batchRenderer.rotate(view.baseAngle);
                view.batchRenderer.translate(FixedMath.mul(posX, zoom), FixedMath.mul(posY, zoom));
                view.batchRenderer.scale(-zoom, -zoom);
                view.batch.setTransform(view.batchRenderer);
                // The caller's clip is saved above and restored right after the batch paint, so
                // later items are not cut to the map area.
                g.setClip(x, y, areaWidth, areaHeight);
                view.batch.paint(g, null);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                // marker at the centre of the map
                g.setColor(16776960);
                g.fillRect(x + (areaWidth >> 1) - 1, y + (areaHeight >> 1) - 1, 3, 3);
        }

        if (touch) {
            // dragStartX -1 turns touch handling off. 0 with dragStartY -1 is idle, 2 is held and
            // 1 is released. dragStartY keeps the pressed item. The bounds test includes the
            // edges.
            if (this.dragStartX != -1 && this.pointerX >= left && this.pointerX <= right && this.pointerY >= top && this.pointerY <= bottom) {
                int pressed = item;
                ActorView view = this;
                if (this.isBattleState()) {
                    // In battle state a new press is taken only from idle. While an item is held,
                    // further touches are ignored until release.
                    if (view.dragStartX != 0 || view.dragStartY != -1) {
                        return;
                    }

                    boolean optionChanged = false;
                    view.keysConsumed = true;
                    switch(pressed) {
                        case 3:
                            // Each action sets a pair of bits: 8196 is 8192|4, 16640 is 16384|256,
                            // 32784 is 32768|16, 65600 is 65536|64 and 4128 is 4096|32.
                            view.actionFlags |= 8196;
                            break;
                        case 4:
                            view.actionFlags |= 16640;
                            break;
                        case 6:
                            view.actionFlags |= 32784;
                            break;
                        case 7:
                            view.actionFlags |= 65600;
                            break;
                        case 8:
                            // Buttons 8 to 14 stand for options 0 to 6 of the current slot.
                            // Pressing the option already chosen raises flag pair 4128. Any other
                            // choice is stored and selected instead.
                            if (view.state.getOption(view.state.getSlot()) == 0) {
                                view.actionFlags |= 4128;
                            } else {
                                view.state.setOption(view.state.getSlot(), 0);
                                view.state.selectOption(0);
                            }

                            optionChanged = true;
                            break;
                        case 9:
                            if (view.state.getOption(view.state.getSlot()) == 1) {
                                view.actionFlags |= 4128;
                            } else {
                                view.state.setOption(view.state.getSlot(), 1);
                                view.state.selectOption(1);
                            }

                            optionChanged = true;
                            break;
                        case 10:
                            if (view.state.getOption(view.state.getSlot()) == 2) {
                                view.actionFlags |= 4128;
                            } else {
                                view.state.setOption(view.state.getSlot(), 2);
                                view.state.selectOption(2);
                            }

                            optionChanged = true;
                            break;
                        case 11:
                            if (view.state.getOption(view.state.getSlot()) == 3) {
                                view.actionFlags |= 4128;
                            } else {
                                view.state.setOption(view.state.getSlot(), 3);
                                view.state.selectOption(3);
                            }

                            optionChanged = true;
                            break;
                        case 12:
                            if (view.state.getOption(view.state.getSlot()) == 4) {
                                view.actionFlags |= 4128;
                            } else {
                                view.state.setOption(view.state.getSlot(), 4);
                                view.state.selectOption(4);
                            }

                            optionChanged = true;
                            break;
                        case 13:
                            if (view.state.getOption(view.state.getSlot()) == 5) {
                                view.actionFlags |= 4128;
                            } else {
                                view.state.setOption(view.state.getSlot(), 5);
                                view.state.selectOption(5);
                            }

                            optionChanged = true;
                            break;
                        case 14:
                            if (view.state.getOption(view.state.getSlot()) == 6) {
                                view.actionFlags |= 4128;
                            } else {
                                view.state.setOption(view.state.getSlot(), 6);
                                view.state.selectOption(6);
                            }

                            optionChanged = true;
                            break;
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        default:
                    }

                    if (view.actionFlags != 0) {
                        view.dragStartX = 2;
                        view.dragStartY = pressed;
                    }

                    // The pointer is moved off screen after an option change, so the same touch
                    // does not hit another item in this paint pass.
                    if (optionChanged) {
                        view.pointerX = -1;
                        view.pointerY = -1;
                    }

                    return;
                }

                // Outside battle state, a new press is also taken only from idle.
                if (view.dragStartX == 0 && view.dragStartY == -1) {
                    view.keysConsumed = true;
                    switch(pressed) {
                        case 16:
                            view.actionFlags |= 8196;
                            view.keysConsumed = false;
                            break;
                        case 17:
                            view.actionFlags |= 8;
                            break;
                        case 18:
                            view.actionFlags |= 2;
                            break;
                        case 19:
                            view.actionFlags |= 4128;
                            break;
                        case 20:
                            view.actionFlags |= 32784;
                            view.keysConsumed = false;
                            break;
                        case 21:
                            view.actionFlags |= 65600;
                            view.keysConsumed = false;
                            break;
                        case 22:
                            view.actionFlags |= 16640;
                            view.keysConsumed = false;
                        // Case 22 falls through to the break, so its effect is the same as ending
                        // there.
                        case 23:
                        case 25:
                        default:
                            break;
                        case 24:
                            view.keysConsumed = false;
                            // Item 24 changes state directly and sets no action flag, so it never
                            // enters the held state.
                            view.updateState();
                    }

                    if (view.actionFlags != 0) {
                        view.dragStartX = 2;
                        view.dragStartY = pressed;
                    }

                    return;
                }

                // sliding between the two steering buttons swaps the held direction
                if (pressed == 20 && (view.dragStartY == 21 || view.dragStartY == pressed)) {
                    // -65601 is ~65600 and -32785 is ~32784. Each clears the opposite steering
                    // pair before the new one is set, so both directions are never held at once.
                    view.actionFlags &= -65601;
                    view.actionFlags |= 32784;
                    view.dragStartX = 2;
                    view.dragStartY = pressed;
                    return;
                }

                if (pressed == 21 && (view.dragStartY == 20 || view.dragStartY == pressed)) {
                    view.actionFlags &= -32785;
                    view.actionFlags |= 65600;
                    view.dragStartX = 2;
                    view.dragStartY = pressed;
                }

            } else {
                // Release path: the pointer has left the item it last pressed. dragStartX goes to
                // 1 and every action flag is cleared, not only this item's pair.
                if (this.dragStartY == item && this.dragStartX == 2) {
                    this.dragStartX = 1;
                    this.actionFlags = 0;
                }

            }
        }
    }

}
