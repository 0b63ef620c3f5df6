package unnamed;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;

final class ActorView extends BaseScreen {
    private static int cursor;
    private boolean active = true;
    private Group[] groups;
    private Image2D backdrop;
    private int phase;
    public static int mode;
    public static int phase2 = 0;
    private byte flags;
    private InputState batchRenderer;
    private int[] cellIndices;
    private static int[][] counters;
    public static int[] keyBuffer;
    private int itemCount;
    public CameraController renderer;
    public static boolean alarmOn;
    public int coinCount;
    private static boolean confirmPending = false;
    private static int maxAllowedLevel;

    /**
     * Every key code is accepted. Codes without a case fall through the switch with no effect.
     */
    public final boolean canHandle(int i1) {
        return true;
    }

    public final void handleKey(int i1, short s) {
        GameModel model = this.model;
        switch (i1) {
            case 7:
                this.model.moveSelection(1);
                // The sound plays only while the selection stays short of the last item, so
                // reaching the last item is silent.
                if (GameModel.selection < this.model.getSelectionCount() - 1)
                    SfxPlayer.play();
                break;

            case 8:
                this.model.moveSelection(-1);
                // This mirrors the check above, so reaching the first item is silent.
                if (GameModel.selection > 0)
                    SfxPlayer.play();
                break;

            case 12:
                model.turn(true);
                break;

            case 13:
                model.turn(false);
                break;

            case 14:
                model.setAltView(!GameModel.isAltView());
                break;

            case 26:
                ActorView actor = this;
                GameState.trigger(31);
                // Modes 4 and 5 are kept; any other mode is recomputed from the phase before the
                // state resets.
                if (mode != 5 && mode != 4)
                    mode = actor.model.resolveMode(actor.phase);
                actor.setState(0);
                actor.active = true;
                alarmOn = false;
                return;

            case 27:
                if (canAdvance()) {
                    // A linked, enabled entry in state 40 jumps to state 41 only with the cursor
                    // at 0 and a link entry other than -1. Otherwise the unlinked checks below
                    // decide.
                    if (this.model.hasLink() && this.model.isEnabled() && GameState.state == 40 && cursor == 0 && Tables.links[this.model.getCurrentIndex()] != -1) {
                        GameState.changeTo(41);
                        break;

                    }

                    if (!this.model.hasLink() && this.model.isEnabled() && GameState.state == 40 && this.model.options[this.model.getCurrentIndex()].length > 0) {
                        if (getTurnPhase() > 1) {
                            if (cursor < getTurnPhase()) {

                                // One option leads to state 39 only when the turn phase is exactly
                                // 3, while several options lead there for any phase above 1.
                                // Either way the cursor is stored in maxAllowedLevel first.
                                if (this.model.options[this.model.getCurrentIndex()].length == 1 && getTurnPhase() == 3) {
                                    maxAllowedLevel = cursor;
                                    GameState.changeTo(39);
                                    break;

                                } else if (this.model.options[this.model.getCurrentIndex()].length > 1) {
                                    maxAllowedLevel = cursor;
                                    GameState.changeTo(39);
                                    break;

                                } else {
                                    proceed();
                                    break;
                                }
                            } else {
                                proceed();
                                break;

                            }

                        } else {
                            proceed();
                            break;

                        }
                    } else {
                        proceed();
                        break;
                    }
                } else {
                    GameState.changeTo(47);
                    break;
                }
            case 28:
                // In state 41 with confirmPending set, the key is ignored, so the model is neither
                // reset nor advanced.
                if (GameState.state == 41 && confirmPending) {
                    break;
                }
                model.reset();
                proceed();
                break;
        }
    }

}
