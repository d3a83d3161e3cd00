/*
 * Runs one level of a card memory game: a random sequence of cards is played to the player, who
 * repeats it by key code, and progress is shown on a needle meter over three stages. The caller
 * builds the scene, calls load and then reload, and then calls update and paint each frame. The
 * integer state drives both: setState prepares the state being entered, update handles waits and
 * input, and paint draws and also moves the intro, the needle and the result animations along,
 * sometimes changing state itself. Waits are measured from the shared stateTimer against
 * GameCanvas.currentTime through hasElapsed.
 */
package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.FixedMath;
import unnamed.KeyInput;
import unnamed.MusicPlayer;
import unnamed.Sprite;
import unnamed.TextRenderer;

public final class LevelScene {

    /**
     * Compared with levelIndex + 1 after the final stage is won without mistakes: equal sends
     * update to state 7, otherwise to state 5.
     */
    private int levelCount = 5;
    private int levelIndex;
    /**
     * Scene state: -1 before the first update, 0 stage intro, 1 sequence preview, 2 player input,
     * 3 result animation, 4 after the game-over banner, 6 pause menu; 5 and 7 are only stored and
     * returned by update.
     */
    private int state;
    /**
     * Result of the input pass: 0 finished with no mistakes, 1 finished with mistakes, 2 meter
     * emptied after the retry was used; it picks the animation drawn in state 3.
     */
    private int outcome;
    /**
     * Stage within the level, 0 to 2; it picks the board frame and the sequence length, and paint
     * increases it after a won stage that is not the last.
     */
    private int stage;
    /**
     * Wrong presses in the current input pass; setState(2) clears it, so outcome 0 depends only on
     * the final pass.
     */
    private int mistakes;
    private Sprite board;
    /**
     * Screen coordinates of each card slot, one row per board animation event, filled by load from
     * the first two event-bound values.
     */
    private int[][] cardPositions;
    private Sprite[] cards;
    private Sprite selector;
    private Image pauseImage;
    private boolean finished;
    /**
     * Set when the meter first empties in a round; a second emptying ends the level with outcome
     * 2, except on level 0 stage 0, where emptying restarts the round.
     */
    private boolean retryUsed;
    private Sprite faceSprite;
    private Sprite handSprite;
    /**
     * Start time that hasElapsed measures from; setState restarts it for states 0 to 4, and calls
     * to hasElapsed with reset restart it as well.
     */
    private long stateTimer;
    /**
     * False during the first 1500 ms of state 1, while the instruction text is shown; true once
     * cards start playing, and it also turns on the selector overlays.
     */
    private boolean previewing;
    /**
     * False for the first 2000 ms of state 2; until then polled key codes are ignored and the
     * prompt text replaces the pause button.
     */
    private boolean readyForInput;
    /**
     * Card numbers starting at 1: entry n is the card played n-th in the preview and the key code
     * expected at position n during input.
     */
    private int[] sequence;
    private int cardCount;
    /**
     * Position in sequence, shared by the preview and the input pass; setState resets it to 0 when
     * entering state 1 or 2.
     */
    private int sequenceIndex;
    private Image badButtonImage;
    /**
     * Time of the last wrong press; drawCards shows the miss image at missMarkPos for 500 ms after
     * it, then clears missMarkPos.
     */
    private long missTime;
    private int[] missMarkPos;
    /**
     * Set on entering state 3 so that only the first result paint stops the music and sets up the
     * wipe.
     */
    private boolean introPending;
    /**
     * Phases of the result animation, run in the order out, hold, show, in; at most one is true at
     * a time, and all false means the animation has ended. Outcome 1 never uses the hold phase.
     */
    private boolean wipeOut;
    private boolean wipeHold;
    private boolean wipeShow;
    private boolean wipeIn;
    /**
     * [0] is the text wrap width, taken from the clip width when the fade ends, and [1] is the
     * banner text height, halved to center it; in outcome 2, [0] later holds the height of text
     * 38.
     */
    private int[] banner;
    /**
     * x, y, width and height of the rectangle the result animation is clipped to and framed by.
     */
    private int[] clipRect;
    private int fixedLength;
    /**
     * Fixed-point meter target, where 12 is full: hits add hitStep, misses subtract missStep, and
     * an integer value of 12 ends the input pass.
     */
    private int targetValue;
    /**
     * Meter steps per hit and per miss, set by resetRound from the sequence length so that hitting
     * every card fills the meter.
     */
    private int hitStep;
    private int missStep;
    /**
     * Set when a press changes targetValue; drawPlaying moves the needle and clears them, and
     * update ignores input until both are false.
     */
    private boolean needleUp;
    private boolean needleDown;
    /**
     * State to return to when the pause menu closes.
     */
    private int savedState;
    private boolean paused;

    /**
     * Only records the level; sprites are built later by load, and state -1 makes the first update
     * enter the stage intro.
     */
    public LevelScene(int levelIndex) {
        this.levelIndex = levelIndex;
        this.state = -1;
        this.stage = 0;
        this.banner = null;
    }

    /**
     * Returns every sprite built by load to its reset state and loads the pause and miss images.
     * Because it reads the sprites, load must run first; drawPauseButton reads the pause image's
     * size, so this must also run before any paint that shows the pause button.
     */
    public final void reload() {
        this.board.reset();
        for (int i = 0; i < this.cards.length; i++) {
            this.cards[i].reset();
        }
        this.selector.reset();
        this.faceSprite.reset();
        this.handSprite.reset();
        this.badButtonImage = GameCanvas.loadImage("/badBoton.png");
        this.pauseImage = GameCanvas.loadImage("/pause.png");
    }

    public final void load() {
        // The board's image and animation names carry the level number, so each level has its own
        // board. Its events mark the card slots used below.
        this.board = new Sprite(1, ImageAssets.imageFiles[1] + this.levelIndex + ".png", ImageAssets.animationFiles[1] + this.levelIndex + ".anu", 0, 0, ImageAssets.resourceCount);
        this.board.setFrame(2);
        this.board.setOffset(1);
        this.board.translate(Positions.boardOffset[0], Positions.boardOffset[1]);
        // One slot per board event; the board offset is added to each event's position so the
        // slots line up with the translated board.
        this.cardPositions = new int[this.board.countEvents()][2];
        for (int i = 0; i < this.cardPositions.length; i++) {
            int[] bounds = this.board.getEventBounds(i);
            this.cardPositions[i][0] = bounds[0] + Positions.boardOffset[0];
            this.cardPositions[i][1] = bounds[1] + Positions.boardOffset[1];
        }

        this.cards = new Sprite[this.cardPositions.length];
        for (int i = 0; i < this.cards.length; i++) {
            // Card i uses sprite id i + 5 and an image numbered i, while all cards share one
            // animation file.
            this.cards[i] = new Sprite(i + 5, ImageAssets.imageFiles[5] + i + ".png", ImageAssets.animationFiles[5], this.cardPositions[i][0], this.cardPositions[i][1], ImageAssets.resourceCount);
            this.cards[i].setFrame(0);
        }

        this.selector = new Sprite(4, ImageAssets.imageFiles[4], ImageAssets.animationFiles[4], ImageAssets.resourceCount);
        this.selector.setFrame(0);
        this.faceSprite = new Sprite(2, ImageAssets.imageFiles[2], ImageAssets.animationFiles[2], Positions.meterPosition[0], Positions.meterPosition[1], ImageAssets.resourceCount);
        this.handSprite = new Sprite(3, ImageAssets.imageFiles[3], ImageAssets.animationFiles[3], Positions.meterPosition[0], Positions.meterPosition[1], ImageAssets.resourceCount);
    }

    /**
     * Releases every sprite and drops all references; each sprite is null-checked, so it also runs
     * after a partial load or a second call.
     */
    final void unload() {
        int i;
        if (this.cards != null) {
            for (i = 0; i < this.cards.length; i++) {
                if (this.cards[i] != null) {
                    this.cards[i].unload();
                }
            }
            this.cards = null;
        }
        if (this.selector != null) {
            this.selector.unload();
            this.selector = null;
        }
        if (this.faceSprite != null) {
            this.faceSprite.unload();
            this.faceSprite = null;
        }
        if (this.handSprite != null) {
            this.handSprite.unload();
            this.handSprite = null;
        }
        if (this.board != null) {
            this.board.unload();
            this.board = null;
        }
        this.clipRect = null;
        this.cardPositions = null;
        this.missMarkPos = null;
        this.badButtonImage = null;
        this.pauseImage = null;
        this.sequence = null;
        this.banner = null;
    }

    /**
     * Stores the new state and prepares the one being entered; 5 and 7 have no case here and are
     * only stored.
     */
    private void setState(int newState) {
        this.state = newState;
        switch (this.state) {
            case 0:
                // Stage intro: the board frame follows the stage and the triangle transition is
                // started; paint moves to state 1 when it completes.
                this.stateTimer = GameCanvas.currentTime;
                this.board.setFrame(this.stage);
                Viewport.initTriangles(0, 0x0000C6FF, 4);
                // Sequence length depends on the level and the stage within it.
                int baseLength = 0;
                // Lengths for levels 0 to 4 and stages 0 to 2; for example, level 3 stage 2 gives
                // 10 cards to remember. Other level or stage values leave the length at 0.
                switch (this.levelIndex) {
                    case 0:
                        switch (this.stage) {
                            case 0:
                                baseLength = 4;
                                break;
                            case 1:
                                baseLength = 5;
                                break;
                            case 2:
                                baseLength = 6;
                                break;
                        }
                        break;
                    case 1:
                    case 2:
                        switch (this.stage) {
                            case 0:
                                baseLength = 6;
                                break;
                            case 1:
                                baseLength = 6;
                                break;
                            case 2:
                                baseLength = 8;
                                break;
                        }
                        break;
                    case 3:
                        switch (this.stage) {
                            case 0:
                                baseLength = 8;
                                break;
                            case 1:
                                baseLength = 8;
                                break;
                            case 2:
                                baseLength = 10;
                                break;
                        }
                        break;
                    case 4:
                        switch (this.stage) {
                            case 0:
                                baseLength = 8;
                                break;
                            case 1:
                                baseLength = 8;
                                break;
                            case 2:
                                baseLength = 15;
                                break;
                        }
                        break;
                    default:
                        break;
                }

                // Each entry is drawn separately with randomUpTo(1, cardCount) and later used
                // minus 1 as a card index, so a card may appear several times in a row.
                this.cardCount = this.cardPositions.length;
                this.sequence = new int[baseLength];
                for (int i = 0; i < this.sequence.length; i++) {
                    this.sequence[i] = GameCanvas.randomUpTo(1, this.cardCount);
                }
                // Must follow the sequence allocation, because resetRound derives the meter steps
                // from the sequence length.
                this.resetRound();
                this.paused = false;
                break;
            case 1:
                // Preview restarts from the first card, with the instruction text shown first; the
                // sequence itself is kept.
                this.stateTimer = GameCanvas.currentTime;
                this.previewing = false;
                this.sequenceIndex = 0;
                break;
            case 2:
                // Input pass restarts: position, mistakes and finished are cleared, and input
                // stays blocked for 2000 ms.
                this.stateTimer = GameCanvas.currentTime;
                this.readyForInput = false;
                this.sequenceIndex = 0;
                this.mistakes = 0;
                this.finished = false;
                break;
            case 3:
                // Result state; paint sets up the animation on its first call.
                this.stateTimer = GameCanvas.currentTime;
                this.introPending = true;
                break;
            case 4:
                this.stateTimer = GameCanvas.currentTime;
                break;
        }

    }

    /**
     * Advances waits and input for the current state and returns the state code, 6 while paused,
     * or 4 when pause menu item 32 is chosen. Drawing, the intro, the needle and the result
     * animations are handled by paint.
     */
    public final int update() {
        switch (this.state) {
            case -1:
                // First call only: prepares stage 0 of the scene.
                this.setState(0);
                break;
            case 1:
                // After the 1500 ms instruction wait, a card plays every 1000 ms. For example, 4
                // cards entered at time T play at about T+2.5 s, 3.5 s, 4.5 s and 5.5 s, and input
                // starts about 2 s after the last one.
                if (this.previewing && this.hasElapsed(1000, false)) {
                    if (this.sequenceIndex >= this.sequence.length) {
                        if (this.hasElapsed(2000, true)) {
                            this.previewing = false;
                            this.setState(2);
                        }
                    } else if (!this.cards[this.sequence[this.sequenceIndex] - 1].isInterrupting()) {
                        this.cards[this.sequence[this.sequenceIndex] - 1].playInterrupt(2);
                        // The card index also selects the audio track, so each card has its own
                        // sound.
                        GameCanvas.audio.setTrack(this.sequence[this.sequenceIndex] - 1, false);
                        ++this.sequenceIndex;
                        this.stateTimer = GameCanvas.currentTime;
                    }
                } else if (this.hasElapsed(1500, true)) {
                    this.previewing = true;
                }

                // The right soft key opens the pause menu during the preview.
                if (KeyInput.isRightSoftPressed()) {
                    this.togglePause();
                }
                break;
            case 2:
                // Nothing happens while the needle moves; once it stops after a miss, drawPlaying
                // may already have sent the scene back to the preview or to the result.
                if (!this.needleDown && !this.needleUp) {
                    if (this.finished) {
                        // The result starts only when no card is still animating, so the last
                        // pressed card finishes playing.
                        boolean allDone = true;
                        for (int i = 0; i < this.cards.length; i++) {
                            allDone &= !this.cards[i].isInterrupting();
                        }

                        if (allDone) {
                            this.setState(3);
                        }
                    } else {
                        // A key code from 1 to cardCount names card code - 1; other codes, and any
                        // code before readyForInput, are ignored.
                        int cardIndex = KeyInput.pollKeyCode();
                        if (this.readyForInput && cardIndex > 0 && cardIndex <= this.cardCount) {
                            if (cardIndex == this.sequence[this.sequenceIndex]) {
                                // Pressing a card that is still animating restarts its animation
                                // from frame 0.
                                if (this.cards[cardIndex - 1].isInterrupting()) {
                                    this.cards[cardIndex - 1].setFrame(0);
                                }

                                this.cards[cardIndex - 1].playInterrupt(2);
                                GameCanvas.audio.setTrack(cardIndex - 1, false);
                                // For example, with 6 cards hitStep is 2, so three hits set the
                                // target to 6.
                                this.targetValue = FixedMath.add(this.targetValue, this.hitStep);
                                this.needleUp = true;
                            } else {
                                // A miss marks the pressed card for 500 ms and takes missStep off
                                // the target, which may drop below 0; drawPlaying then moves the
                                // needle down.
                                this.missTime = GameCanvas.currentTime;
                                this.missMarkPos = this.cards[cardIndex - 1].getPosition();
                                ++this.mistakes;
                                this.targetValue = FixedMath.subtract(this.targetValue, this.missStep);
                                this.needleDown = true;
                            }

                            // The position advances on a miss too, so a wrong press uses up that
                            // entry.
                            ++this.sequenceIndex;
                            // The pass ends at the end of the sequence or when the target reaches
                            // 12 as an integer; mistakes in this pass choose between outcome 0 and
                            // outcome 1, and the face animation to match.
                            if (this.sequenceIndex == this.sequence.length || FixedMath.toInt(this.targetValue) == 12) {
                                this.finished = true;
                                if (this.mistakes == 0) {
                                    this.outcome = 0;
                                    this.faceSprite.playInterrupt(2);
                                } else {
                                    this.outcome = 1;
                                    this.faceSprite.playInterrupt(3);
                                }
                            }
                        } else if (this.hasElapsed(2000, true)) {
                            this.readyForInput = true;
                        }

                        // The right soft key opens the pause menu during input.
                        if (KeyInput.isRightSoftPressed()) {
                            this.togglePause();
                        }
                    }
                }
                break;
            case 3:
                // Only a perfect final stage waits for select here; other results move on from
                // paint.
                if (this.outcome == 0 && this.stage == 2 && KeyInput.isSelectPressed()) {
                    if (this.levelIndex + 1 == this.levelCount) {
                        this.setState(7);
                    } else {
                        this.setState(5);
                    }
                }
                break;
            case 6:
                // Pause menu: up and down move the highlight, and select acts on the chosen item
                // id.
                if (KeyInput.isUpPressed()) {
                    GameCanvas.menu.moveSelection(0);
                } else if (KeyInput.isDownPressed()) {
                    GameCanvas.menu.moveSelection(1);
                } else if (KeyInput.isSelectPressed()) {
                    // Item 30 resumes, item 31 toggles sound and refreshes the labels, item 32
                    // returns 4 while the state stays 6.
                    switch (GameCanvas.menu.getSelectedId()) {
                        case 30:
                            this.togglePause();
                            break;
                        case 31:
                            GameCanvas.soundOn = !GameCanvas.soundOn;
                            GameCanvas.menu.updateLabels();
                            break;
                        case 32:
                            return 4;
                    }
                }

                if (KeyInput.isRightSoftPressed()) {
                    this.togglePause();
                }

                // Returns 6 even when the menu was closed in this call; the restored state is
                // reported by the next call.
                return 6;
            default:
                break;
        }

        return this.state;
    }

    /**
     * Draws the current state and also moves transitions forward: the intro, the result animations
     * and the needle progress only on paint calls, and several of them call setState.
     */
    public final void paint(Graphics graphics) {
        switch (this.state) {
            case 0:
                this.board.draw(graphics);
                this.drawCards(graphics, false);
                // The level label is text 31 followed by level and stage counted from 1, so level
                // index 2 stage 0 reads "3-1".
                boolean done = Viewport.updateTriangles(graphics);
                GameCanvas.textRenderer.drawLine(graphics, GameCanvas.getText(31) + " " + (this.levelIndex + 1) + "-" + (this.stage + 1), GameCanvas.centerX, GameCanvas.centerY, 1);
                if (done) {
                    this.setState(1);
                }
                break;
            case 1:
                this.board.draw(graphics);
                this.drawCards(graphics, this.previewing);
                // The instruction text shows until previewing starts; after that, the pause button
                // shows.
                if (!this.previewing) {
                    GameCanvas.textRenderer.drawText(graphics, GameCanvas.getText(32), GameCanvas.centerX, GameCanvas.centerY, 1, GameCanvas.screenWidth - 20, 0, -1);
                } else {
                    this.drawPauseButton(graphics);
                }
                break;
            case 2:
                this.drawPlaying(graphics);
                break;
            case 3:
                switch (this.outcome) {
                    case 0:
                        this.board.draw(graphics);
                        // The first paint in state 3 stops the music and starts the fade with the
                        // clip covering the whole screen.
                        if (this.introPending) {
                            MusicPlayer.stopAll();
                            this.wipeOut = true;
                            this.wipeHold = false;
                            this.wipeShow = false;
                            this.wipeIn = false;
                            this.clipRect = new int[4];
                            this.clipRect[0] = 0;
                            this.clipRect[1] = 0;
                            this.clipRect[2] = GameCanvas.screenWidth;
                            this.clipRect[3] = GameCanvas.screenHeight;
                            this.introPending = false;
                        }

                        // Once all phases are done, the final stage shows text 23 and waits for
                        // select in update; earlier stages wait 3000 ms and a fade, then move to
                        // the next stage.
                        if (!this.wipeOut && !this.wipeHold && !this.wipeShow && !this.wipeIn) {
                            if (this.stage == 2) {
                                GameCanvas.textRenderer.drawLine(graphics, GameCanvas.getText(23), GameCanvas.screenWidth - 5, GameCanvas.screenHeight - TextRenderer.getLineHeight() - 2, 2);
                            } else if (this.hasElapsed(3000, false) && Viewport.fadeOut(graphics, 0)) {
                                ++this.stage;
                                this.setState(0);
                            }
                        } else {
                            // A blinking frame outlines the clip rectangle and drawing is clipped
                            // to it, so the fade fills a rectangle that closes in from the edges.
                            GameCanvas.drawBlinkingFrame(graphics, this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3], GameCanvas.hintColors);
                            graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
                            if (this.wipeOut) {
                                this.drawCards(graphics, false);
                                // Until the fade reports done, the clip shrinks by 2 px on each
                                // side per frame; on a 240×320 screen, after 10 frames it is
                                // 200×280 at (20, 20).
                                if (Viewport.fadeOut(graphics, 0x00AE00FF)) {
                                    this.wipeOut = false;
                                    this.wipeHold = true;
                                    this.stateTimer = GameCanvas.currentTime;
                                    this.banner = new int[2];
                                    this.banner[0] = this.clipRect[2];
                                    this.banner[1] = GameCanvas.textRenderer.measureHeight(GameCanvas.getText(34), this.clipRect[2], 0);
                                    GameCanvas.audio.setTrack(8, false);
                                } else {
                                    this.clipRect[0] += 2;
                                    this.clipRect[1] += 2;
                                    this.clipRect[2] -= 4;
                                    this.clipRect[3] -= 4;
                                }
                            } else if (this.wipeHold) {
                                GameCanvas.resetClip(graphics);
                                // A full-screen white flash for 200 ms, drawn without the clip,
                                // before the stripes start.
                                if (!this.hasElapsed(200, true)) {
                                    graphics.setColor(0x00FFFFFF);
                                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                } else {
                                    this.wipeHold = false;
                                    this.wipeShow = true;
                                    Viewport.initStripes(60, GameCanvas.screenHeight / 3, 5, 0x007200FF, 0x0000C6FF, 0x000048FF);
                                }
                            } else if (this.wipeShow) {
                                // Stripes and banner text 34 show for 1500 ms.
                                if (this.hasElapsed(1500, true)) {
                                    this.wipeShow = false;
                                    this.wipeIn = true;
                                }

                                Viewport.drawStripes(graphics);
                                GameCanvas.resetClip(graphics);
                                GameCanvas.textRenderer.drawText(graphics, GameCanvas.getText(34), GameCanvas.centerX, GameCanvas.centerY - (this.banner[1] >> 1), 1, this.banner[0], 0);
                            } else if (this.wipeIn) {
                                // The clip now grows 4 px wider and 4 px shorter per frame while
                                // staying centered, so the stripes shrink into a narrowing
                                // horizontal band. The text is drawn after resetClip and stays
                                // whole.
                                this.clipRect[0] -= 2;
                                this.clipRect[1] += 2;
                                this.clipRect[2] += 4;
                                this.clipRect[3] -= 4;
                                if (this.clipRect[3] < 4) {
                                    // Restarting the timer makes the 3000 ms wait count from the
                                    // end of the animation.
                                    this.stateTimer = GameCanvas.currentTime;
                                    this.wipeIn = false;
                                }

                                Viewport.drawStripes(graphics);
                                GameCanvas.resetClip(graphics);
                                GameCanvas.textRenderer.drawText(graphics, GameCanvas.getText(34), GameCanvas.centerX, GameCanvas.centerY - (this.banner[1] >> 1), 1, this.banner[0], 0);
                            }

                            // Clears the clip so the next frame draws unclipped.
                            GameCanvas.resetClip(graphics);
                        }
                        break;
                    case 1:
                        this.board.draw(graphics);
                        // Same setup as outcome 0, with different colors, text 35 and no white
                        // flash.
                        if (this.introPending) {
                            MusicPlayer.stopAll();
                            this.wipeOut = true;
                            this.wipeHold = false;
                            this.wipeShow = false;
                            this.wipeIn = false;
                            this.clipRect = new int[4];
                            this.clipRect[0] = 0;
                            this.clipRect[1] = 0;
                            this.clipRect[2] = GameCanvas.screenWidth;
                            this.clipRect[3] = GameCanvas.screenHeight;
                            this.introPending = false;
                        }

                        // Cards are drawn before the clip is set, so they stay visible for the
                        // whole animation.
                        this.drawCards(graphics, false);
                        // wipeHold is never set for this outcome, so it is left out of the test.
                        if (!this.wipeOut && !this.wipeShow && !this.wipeIn) {
                            if (this.hasElapsed(2000, true)) {
                                // After a 2000 ms pause the same sequence is previewed again;
                                // targetValue is not reset here.
                                this.setState(1);
                            }
                        } else {
                            GameCanvas.drawBlinkingFrame(graphics, this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3], GameCanvas.highlightColors);
                            graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
                            if (this.wipeOut) {
                                if (Viewport.fadeOut(graphics, 0x00FF2400)) {
                                    this.wipeOut = false;
                                    this.wipeShow = true;
                                    this.stateTimer = GameCanvas.currentTime;
                                    // Stripes and banner text 35 show for 2000 ms.
                                    Viewport.initStripes(40, GameCanvas.screenHeight / 6, 1, 0x00FF7917, 0x00F9D322, 0x00FF2217);
                                    this.banner = new int[2];
                                    this.banner[0] = this.clipRect[2];
                                    this.banner[1] = GameCanvas.textRenderer.measureHeight(GameCanvas.getText(35), this.clipRect[2], 0);
                                    GameCanvas.audio.setTrack(9, false);
                                } else {
                                    this.clipRect[0] += 2;
                                    this.clipRect[1] += 2;
                                    this.clipRect[2] -= 4;
                                    this.clipRect[3] -= 4;
                                }
                            } else if (this.wipeShow) {
                                if (this.hasElapsed(2000, true)) {
                                    this.wipeShow = false;
                                    this.wipeIn = true;
                                }

                                Viewport.drawStripes(graphics);
                                GameCanvas.resetClip(graphics);
                                GameCanvas.textRenderer.drawText(graphics, GameCanvas.getText(35), GameCanvas.centerX, GameCanvas.centerY - (this.banner[1] >> 1), 1, this.banner[0], 0);
                            } else if (this.wipeIn) {
                                this.clipRect[0] -= 2;
                                this.clipRect[1] += 2;
                                this.clipRect[2] += 4;
                                this.clipRect[3] -= 4;
                                if (this.clipRect[3] < 4) {
                                    this.stateTimer = GameCanvas.currentTime;
                                    this.wipeIn = false;
                                }

                                Viewport.drawStripes(graphics);
                                GameCanvas.resetClip(graphics);
                                GameCanvas.textRenderer.drawText(graphics, GameCanvas.getText(35), GameCanvas.centerX, GameCanvas.centerY - (this.banner[1] >> 1), 1, this.banner[0], 0, 1);
                            }

                            GameCanvas.resetClip(graphics);
                        }
                        break;
                    case 2:
                        this.board.draw(graphics);
                        // Meter emptied after the retry: fade, white flash, stripes with text 36
                        // for 3000 ms, then texts 37 and 38 for 5000 ms, then state 4.
                        if (this.introPending) {
                            MusicPlayer.stopAll();
                            this.wipeOut = true;
                            this.wipeHold = false;
                            this.wipeShow = false;
                            this.wipeIn = false;
                            this.clipRect = new int[4];
                            this.clipRect[0] = 0;
                            this.clipRect[1] = 0;
                            this.clipRect[2] = GameCanvas.screenWidth;
                            this.clipRect[3] = GameCanvas.screenHeight;
                            this.introPending = false;
                        }

                        if (!this.wipeOut && !this.wipeHold && !this.wipeShow && !this.wipeIn) {
                            if (this.hasElapsed(5000, true)) {
                                this.setState(4);
                            } else {
                                GameCanvas.textRenderer.drawText(graphics, GameCanvas.getText(37), 10, 10, 0, GameCanvas.screenWidth - 50, 0);
                                // Text 38 sits 10 px above the bottom edge, using banner[0] as its
                                // height, which is set when the wipe ends.
                                GameCanvas.textRenderer.drawText(graphics, GameCanvas.getText(38), GameCanvas.screenWidth - 10, GameCanvas.screenHeight - this.banner[0] - 10, 2, GameCanvas.screenWidth - 50, 0, 1);
                            }
                        } else {
                            GameCanvas.drawBlinkingFrame(graphics, this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3], GameCanvas.highlightColors);
                            graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
                            if (this.wipeOut) {
                                if (Viewport.fadeOut(graphics, 0x00E50B00)) {
                                    this.wipeOut = false;
                                    this.wipeHold = true;
                                    this.stateTimer = GameCanvas.currentTime;
                                    this.banner = new int[2];
                                    this.banner[0] = this.clipRect[2];
                                    this.banner[1] = GameCanvas.textRenderer.measureHeight(GameCanvas.getText(36), this.clipRect[2], 0);
                                    GameCanvas.audio.setTrack(9, false);
                                } else {
                                    // Cards are drawn only while the fade runs.
                                    this.drawCards(graphics, this.previewing);
                                    this.clipRect[0] += 2;
                                    this.clipRect[1] += 2;
                                    this.clipRect[2] -= 4;
                                    this.clipRect[3] -= 4;
                                }
                            } else if (this.wipeHold) {
                                GameCanvas.resetClip(graphics);
                                if (!this.hasElapsed(200, true)) {
                                    graphics.setColor(0x00FFFFFF);
                                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                } else {
                                    this.wipeHold = false;
                                    this.wipeShow = true;
                                    Viewport.initStripes(60, GameCanvas.screenHeight / 3, 5, 0x00E50B00, 0x00FFD6D4, 0x00C8413B);
                                }
                            } else if (this.wipeShow) {
                                if (this.hasElapsed(3000, true)) {
                                    this.wipeShow = false;
                                    this.wipeIn = true;
                                }

                                Viewport.drawStripes(graphics);
                                GameCanvas.resetClip(graphics);
                                GameCanvas.textRenderer.drawText(graphics, GameCanvas.getText(36), GameCanvas.centerX, GameCanvas.centerY - (this.banner[1] >> 1), 1, this.banner[0], 0);
                            } else if (this.wipeIn) {
                                this.clipRect[0] -= 2;
                                this.clipRect[1] += 2;
                                this.clipRect[2] += 4;
                                this.clipRect[3] -= 4;
                                if (this.clipRect[3] < 4) {
                                    this.stateTimer = GameCanvas.currentTime;
                                    this.wipeIn = false;
                                    // banner[0] is reused here to hold the height of text 38. The
                                    // drawText of text 38 above uses it to place that text 10 px
                                    // above the bottom edge.
                                    this.banner[0] = GameCanvas.textRenderer.measureHeight(GameCanvas.getText(38), GameCanvas.screenWidth - 50, 0);
                                }

                                Viewport.drawStripes(graphics);
                                GameCanvas.resetClip(graphics);
                                GameCanvas.textRenderer.drawText(graphics, GameCanvas.getText(36), GameCanvas.centerX, GameCanvas.centerY - (this.banner[1] >> 1), 1, this.banner[0], 0);
                            }

                            GameCanvas.resetClip(graphics);
                        }
                }
                break;
            case 4:
                // State 4 draws the input screen.
                this.drawPlaying(graphics);
                break;
            case 6:
                // The pause menu is drawn over the board and cards; previewing keeps the card
                // overlays as they were.
                this.board.draw(graphics);
                this.drawCards(graphics, this.previewing);
                GameCanvas.menu.drawHighlighted(graphics, 0x0000C6FF, GameCanvas.centerX, GameCanvas.centerY, 180, 10, TextRenderer.getFontIndex(), 1);
        }

    }

    /**
     * The pause image is centered two image widths left of the right edge and 2 px above the
     * bottom.
     */
    private void drawPauseButton(Graphics graphics) {
        GameCanvas.drawImageCentered(graphics, this.pauseImage, GameCanvas.screenWidth - (this.pauseImage.getWidth() << 1), GameCanvas.screenHeight - this.pauseImage.getHeight() - 2, 0);
    }

    /**
     * Advances and draws every card, optionally with the selector on top, then the miss mark while
     * it is still shown.
     */
    private void drawCards(Graphics graphics, boolean showHighlight) {
        if (this.cards != null) {
            for (int i = 0; i < this.cards.length; i++) {
                // The position is read before advance, so the selector follows the card's position
                // before it moves.
                int[] pos = this.cards[i].getPosition();
                this.cards[i].advance();
                this.cards[i].draw(graphics);
                if (showHighlight) {
                    this.selector.setPosition(pos[0], pos[1]);
                    // The selector offset follows the card index, so each card gets its own
                    // overlay.
                    this.selector.setOffset(i);
                    this.selector.draw(graphics);
                }
            }

            if (this.missMarkPos != null) {
                // The miss mark lasts 500 ms after missTime and is then cleared, so later frames
                // skip it.
                if (GameCanvas.currentTime - this.missTime < 500L) {
                    GameCanvas.drawImageCentered(graphics, this.badButtonImage, this.missMarkPos[0], this.missMarkPos[1], 0);
                } else {
                    this.missMarkPos = null;
                }
            }
        }
    }

    /**
     * Draws the input screen and runs the meter: the hand frame moves toward targetValue, and when
     * the needle stops after a miss it decides what follows: the preview again, a retry, or the
     * end of the level.
     */
    private void drawPlaying(Graphics graphics) {
        this.board.draw(graphics);
        this.drawCards(graphics, true);
        if (this.faceSprite != null && this.handSprite != null) {
            this.faceSprite.draw(graphics);
            this.faceSprite.advance();
            this.handSprite.draw(graphics);
            this.handSprite.advance();
            // Move the meter needle two frames at a time towards the fixed-point target.
            if (!this.handSprite.isInterrupting()) {
                // Two frames per meter unit: frame f shows unit f/2, so a full target of 12 is
                // frame 24. With 5 cards hitStep is 2.4, and the first hit moves the needle from
                // frame 0 to frame 6, where unit 3 is no longer below 2.4.
                int angle = FixedMath.toFixed(this.handSprite.getFrame() / 2);
                if (this.needleUp) {
                    if (angle < this.targetValue) {
                        this.handSprite.setFrame(this.handSprite.getFrame() + 2);
                    } else {
                        // Face frame 3, set when a retry starts, goes back to 0 after a successful
                        // rise.
                        if (this.faceSprite.getFrame() == 3) {
                            this.faceSprite.setFrame(0);
                        }

                        this.needleUp = false;
                        this.handSprite.playInterrupt(this.handSprite.getFrame() + 1);
                    }
                } else if (this.needleDown) {
                    // The needle reached 0, so the target is reset to 0. With 6 cards, a miss
                    // after two hits takes the target from 4 to 0 and lands here.
                    if (this.handSprite.getFrame() == 0) {
                        this.targetValue = FixedMath.toFixed(0);
                        // Level 0 stage 0 never fails: the round is reset and previewed again.
                        if (this.levelIndex == 0 && this.stage == 0) {
                            this.stateTimer = GameCanvas.currentTime;
                            this.resetRound();
                            this.setState(1);
                        } else if (!this.retryUsed) {
                            this.faceSprite.setFrame(3);
                            this.retryUsed = true;
                            this.needleDown = false;
                            this.setState(1);
                        } else {
                            // A second emptying ends the level with outcome 2.
                            this.outcome = 2;
                            this.faceSprite.setFrame(4);
                            this.board.setFrame(0);
                            this.setState(3);
                        }
                    } else if (angle > this.targetValue) {
                        this.handSprite.setFrame(this.handSprite.getFrame() - 2);
                    } else {
                        this.needleDown = false;
                        this.setState(1);
                        this.handSprite.playInterrupt(this.handSprite.getFrame() + 1);
                    }
                }
            }
        }

        // The prompt text shows until input is unblocked; after that, the pause button shows.
        if (!this.readyForInput) {
            GameCanvas.textRenderer.drawText(graphics, GameCanvas.getText(33), GameCanvas.centerX, GameCanvas.centerY, 1, GameCanvas.screenWidth - 20, 0, 1);
        } else {
            this.drawPauseButton(graphics);
        }

    }

    /**
     * True once strictly more than duration ms have passed since stateTimer; with reset, the timer
     * restarts so that repeated calls measure back-to-back intervals. For example, with stateTimer
     * 1000 and currentTime 2600, a 1500 ms check is true.
     */
    private boolean hasElapsed(int duration, boolean reset) {
        if (GameCanvas.currentTime - this.stateTimer > duration) {
            if (reset) {
                this.stateTimer = GameCanvas.currentTime;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a round over: the meter goes to 0, the face and hand restart animation 1, and the
     * steps are set so that hitting every card reaches 12. For example, 8 cards give hitStep 1.5
     * and missStep 3, so one miss undoes two hits.
     */
    private void resetRound() {
        this.finished = false;
        this.retryUsed = false;
        this.faceSprite.setFrame(0);
        this.faceSprite.playInterrupt(1);
        this.handSprite.setFrame(0);
        this.handSprite.playInterrupt(1);
        this.fixedLength = FixedMath.toFixed(this.sequence.length);
        this.targetValue = FixedMath.toFixed(0);
        this.hitStep = FixedMath.divide(FixedMath.toFixed(12), this.fixedLength);
        this.missStep = FixedMath.multiply(this.hitStep, FixedMath.toFixed(2));
        this.needleUp = false;
        this.needleDown = false;
    }

    /**
     * Switches between the pause menu (6) and the saved state by writing state directly, which
     * skips setState, so nothing is prepared again on resume.
     */
    private void togglePause() {
        if (this.paused) {
            this.state = this.savedState;
            this.paused = false;
        } else {
            this.savedState = this.state;
            this.state = 6;
            this.paused = true;
        }

    }
}
