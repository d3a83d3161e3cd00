/*
 * Runs a full-screen MIDP game canvas as a state machine on its own thread. startGame starts run,
 * and each frame of run updates the current state, flushes text, resets keys, updates music,
 * repaints synchronously and then sleeps to keep a 90 ms minimum frame. Every state change goes
 * through changeState, which frees the old state's resources and parks the machine in loading
 * state 0. There one load step per frame prepares pendingState before it becomes current. State 5
 * hosts sub screens switched through pendingSubState, state 7 hands update and paint to a
 * LevelScene, and persistProgress keeps settings and the unlocked level count in a four-byte
 * record.
 */
package Main;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.KeyInput;
import unnamed.MusicPlayer;
import unnamed.PagedMenu;
import unnamed.Sprite;
import unnamed.TextLines;
import unnamed.TextRenderer;

/**
 * States used by run and paint: 0 loading, 1 logo, 2 first language menu, 3 sound question, 4
 * title animation, 5 main menu and its sub screens, 6 save and quit, 7 level play, and 8 the
 * screen showing diplomaImage and domainImage.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Milliseconds the logo state lasts; saved settings are read after a quarter of it, 250 ms.
    */
   private static int introDelay = 1000;
   public static KeyInput input = new KeyInput();
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   public static int centerY;
   private static Random random = new Random();
   private static int randomValue;
   /**
    * Only changeState reads this, to decide which resources to release.
    */
   private int previousState;
   private int state;
   /**
    * State that loading state 0 is preparing; it becomes state when loadStep reaches 6.
    */
   private int pendingState;
   /**
    * Current sub screen of state 5; -1 until the first frame of state 5 enters sub screen 0.
    */
   private int subState;
   /**
    * Requested sub screen, or -1 when none is pending.
    */
   private int pendingSubState;
   private LevelScene levelScene;
   /**
    * Level index given to each new LevelScene; menu item 15 sets it to 0, and level results 5 and
    * 7 raise it.
    */
   private int levelCount;
   /**
    * Number of unlocked gallery slots; slots below it are drawn and can be opened. It is raised
    * during play and stored as one byte.
    */
   private static int maxLevel;
   private long lastFrameTime = 0L;
   public static PagedMenu menu = new PagedMenu();
   public static boolean soundOn;
   public static MusicPlayer audio;
   public static boolean hintsOn;
   public static int[] languageCodes;
   /**
    * Index into languageCodes; -1 means no language chosen, which makes the intro open the
    * language menu.
    */
   private static int languageIndex;
   public static TextLines textTable;
   public static TextRenderer textRenderer = new TextRenderer(1);
   private Image logoImage;
   private Image selectorImage;
   private static Image backgroundImage;
   private Image diplomaImage;
   private Image domainImage;
   private Sprite menuAnimation;
   /**
    * Set at the start of each frame and again before the frame delay; the blink and shake timers
    * compare against it.
    */
   public static long currentTime;
   /**
    * Start of the intro timing; drawBlinkingFrame also reuses it as its 200 ms blink timer.
    */
   private static long stateStartTime;
   /**
    * True while the title animation plays its first pass in state 4; key presses are ignored until
    * it clears.
    */
   private boolean waitingForAnimation = false;
   /**
    * Height of the state 4 prompt text, -1 until paint measures it once.
    */
   private int textHeight = -1;
   /**
    * Set by playSoundFor while loading; the first frame of state 4 or 5 starts track 7 and clears
    * it.
    */
   private static boolean pendingSound = false;
   /**
    * Id of the loaded background image, -1 when none, so loadBackground reloads only on change.
    */
   private int backgroundId = -1;
   private int urlWidth = -1;
   /**
    * Y of the scrolling text in sub screen 5; scrollLimit is that text's measured height, -1
    * before sub screen 5 is entered.
    */
   private int scrollY = -1;
   private int scrollLimit = -1;
   /**
    * Measured height of the help text, used to centre it vertically.
    */
   private int helpTextHeight;
   /**
    * Selected gallery slot, kept in 0 to 4.
    */
   private int menuSelected;
   private Image galleryImage;
   private Image lockImage;
   private Sprite pictureAnimation;
   private boolean pictureOpen;
   /**
    * Width of the gallery strip and height of one of its five rows.
    */
   private int[] galleryDimensions;
   private int galleryY;
   private int galleryGap;
   /**
    * Current x and y of the sliding image in state 8; null means the slide has not been laid out
    * yet.
    */
   private int[] domainPosition;
   private int domainX = 0;
   public static int[] highlightColors = new int[]{14748941, 14763021, 16763192, 14763021, 14748941};
   /**
    * Frame colours cycled around the selected gallery slot, with lockedColors used when that slot
    * is still locked.
    */
   private static int[] selectedColors = new int[]{16760576, 16751616, 16766976};
   public static int[] hintColors = new int[]{1966335, 9437439, 13369599};
   private static int[] lockedColors = new int[]{9737364, 10993089, 10996432, 10993089, 9737364};
   private static int blinkIndex = 0;
   public static int shakeOffset = 0;
   private static int shakeAmplitude = 2;
   private static long lastShakeTime;
   private static boolean shakeUp = true;
   /**
    * Loading step counter, 0 to 6; paint also uses it for the progress bar.
    */
   private static int loadStep;
   /**
    * True until the stored settings have been read once during the intro.
    */
   private static boolean startedFlag;
   /**
    * Colours of the loading bar, with frameColor also filling the language menu screen and
    * outerColor and innerColor framing the link box.
    */
   private static int frameColor = 16777215;
   private static int trackColor = 11337784;
   private static int fillColor = 15728705;
   private static int outerColor = 14407639;
   private static int innerColor = 10592673;

   /**
    * Full-screen mode is set first so getWidth and getHeight report the whole screen; the centre
    * is half of each by a right shift.
    */
   public GameCanvas() {
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      centerX = screenWidth >> 1;
      centerY = screenHeight >> 1;
   }

   public static int absValue(int value) {
      return value >= 0?value:-value;
   }

   /**
    * Redraws until the remainder of nextInt by max + 1 is positive; nextInt can be negative, so
    * negative remainders are redrawn as well, giving a value in 1 to max.
    */
   public static int randomUpTo(int unused, int max) {
      do {
         randomValue = random.nextInt() % (max + 1);
      } while(randomValue <= 0);

      return randomValue;
   }

   /**
    * Moves value toward target by at most step. For example value 0, target 12, step 5 gives 5,
    * then 10, then 12, since the last gap of 2 is less than step.
    */
   public static int moveToward(int value, int target, int step) {
      if(value < target) {
         value += absValue(value - target) > step?step:absValue(value - target);
      } else if(value > target) {
         value -= absValue(value - target) > step?step:absValue(value - target);
      }

      return value;
   }

   public final void startGame() {
      // The game loop in run executes on this new thread, not on the UI thread.
      new Thread(this).start();
   }

   public static void resetClip(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Maps the chosen language code to the prefix of its text file. With the codes 0 and 7 set in
    * run, index 0 gives EN and index 1 gives RU; codes without a case add nothing.
    */
   private static String getLanguageCode() {
      String s = "";
      switch(languageCodes[languageIndex]) {
         case 0:
            s = s + "EN";
            break;
         case 1:
            s = s + "DE";
            break;
         case 2:
            s = s + "ES";
            break;
         case 3:
            s = s + "FR";
            break;
         case 4:
            s = s + "IT";
            break;
         case 5:
            s = s + "PT";
            break;
         case 6:
            s = s + "PO";
            break;
         case 7:
            s = s + "RU";
            break;
         default:
            break;
      }
      return s;
   }

   /**
    * Suffix used in the title and diploma image names: codes 0, 3, 4, 5 and 6 share En, 2 gives
    * Es, 7 gives Ru, and code 1 or an unknown code adds nothing.
    */
   private static String getLanguageSuffix() {
      String s = "";
      switch(languageCodes[languageIndex]) {
         case 0:
         case 3:
         case 4:
         case 5:
         case 6:
            s = s + "En";
            break;
         case 1:
         default:
            break;
         case 2:
            s = s + "Es";
            break;
         case 7:
            s = s + "Ru";
      }

      return s;
   }

   protected final void keyPressed(int key) {
      // Raw key events only update KeyInput; the game loop polls its state once per frame.
      input.pressKey(key);
   }

   protected final void keyReleased(int key) {
      input.releaseKey(key);
   }

   /**
    * Starts in loading state 0 for the logo, fixes the language list and audio, and then loops one
    * frame per pass until state 6 clears running.
    */
   public final void run() {
      boolean running = true;
      // Passing false releases nothing, as no state has loaded resources yet.
      this.changeState(1, false);
      startedFlag = true;
      // Two language entries, so the language menu appears whenever no stored index is found.
      languageCodes = new int[2];
      languageCodes[0] = 0;
      languageCodes[1] = 7;
      audio = new MusicPlayer();
      Viewport.setScreenSize(screenWidth, screenHeight);

      while(running) {
         currentTime = System.currentTimeMillis();
         stateSwitch:
         switch(this.state) {
            case 0:
               // Loading is spread over several frames, one step per frame.
               if(loadStep >= 6) {
                  // loadStep reaches 6 after steps 0 to 5 have run on six frames; the bar is
                  // painted full once, and this frame then hands over to the pending state.
                  this.state = this.pendingState;
                  break;
               }

               switch(loadStep) {
                  case 0:
                     switch(this.pendingState) {
                        case 1:
                           // Restarting the clock here makes the intro delay count from the end of
                           // loading, not from thread start.
                           stateStartTime = currentTime = System.currentTimeMillis();
                           // Reset to -1 so the language menu is shown unless persistProgress
                           // later loads a stored index.
                           languageIndex = -1;
                           break;
                        case 2:
                           menu.openMenu(0);
                           break;
                        case 4:
                           // State 4 ignores keys until its title animation has returned to frame
                           // 0.
                           this.waitingForAnimation = true;
                           break;
                        case 5:
                           // With subState -1 and pendingSubState 0, the first frame of state 5
                           // enters sub screen 0 and loads the main menu there.
                           this.subState = -1;
                           this.pendingSubState = 0;
                           break;
                        case 7:
                           menu.openMenu(3);
                           // The scene for the current levelCount is built here. Steps 2 and 3
                           // call load() and reload() on it, so it must exist before
                           // them.
                           this.levelScene = new LevelScene(this.levelCount);
                           break;
                        case 8:
                           // Clearing the position makes state 8 lay out its slide on its first
                           // frame.
                           this.domainPosition = null;
                           break;
                        default:
                           break;
                     }

                     System.gc();
                     break;
                  case 1:
                     switch(this.pendingState) {
                        case 2:
                           // Fonts are chosen or loaded one frame before onEnterState and
                           // loadStateResources, which may measure text.
                           TextRenderer.selectFont(1);
                           break;
                        case 3:
                           TextRenderer.loadFont(1);
                           TextRenderer.loadFont(0);
                           break;
                        case 4:
                           TextRenderer.selectFont(0);
                           break;
                        case 5:
                           TextRenderer.loadFont(1);
                           TextRenderer.loadFont(0);
                           break;
                        case 7:
                        case 8:
                           TextRenderer.selectFont(0);
                           break;
                        default:
                           break;
                     }

                     System.gc();
                     break;
                  case 2:
                     // Step 2 positions sprites or loads the level, step 3 loads images, and step
                     // 4 prepares music.
                     this.onEnterState(this.pendingState);
                     break;
                  case 3:
                     this.loadStateResources(this.pendingState);
                     break;
                  case 4:
                     playSoundFor(this.pendingState);
                     break;
                  default:
                     break;
               }

               ++loadStep;
               break;
            case 1:
               if(startedFlag && currentTime - stateStartTime >= (introDelay >> 2)) {
                  // Reads the stored language, hints, sound and unlocked count once; a stored
                  // language index then skips the language menu.
                  persistProgress(false);
                  startedFlag = false;
               }

               if(currentTime - stateStartTime >= introDelay) {
                  // Without a stored choice and with more than one language, the first language's
                  // text is loaded for the menu, which then asks the player.
                  if(languageIndex == -1 && languageCodes.length > 1) {
                     languageIndex = 0;
                     textTable = new TextLines("/" + getLanguageCode() + "_main.txt");
                     this.changeState(2, true);
                  } else {
                     if(languageIndex == -1) {
                        languageIndex = 0;
                     }

                     // A stored index, or the only language, goes straight to the sound question.
                     textTable = new TextLines("/" + getLanguageCode() + "_main.txt");
                     this.changeState(3, true);
                  }
               }
               break;
            case 2:
               if(KeyInput.isUpPressed()) {
                  menu.moveSelection(0);
               } else if(KeyInput.isDownPressed()) {
                  menu.moveSelection(1);
               } else if(KeyInput.isSelectPressed()) {
                  // The selected index becomes languageIndex, and its text table is loaded before
                  // state 3 shows its question.
                  this.selectLanguage();
                  this.changeState(3, true);
               }
               break;
            case 3:
               // The left soft key (No) disables sound and select (Yes) enables it. Either answer
               // leads to the title animation.
               if(KeyInput.isLeftSoftPressed()) {
                  soundOn = false;
                  this.changeState(4, true);
               } else if(KeyInput.isSelectPressed()) {
                  soundOn = true;
                  this.changeState(4, true);
               }
               break;
            case 4:
               if(pendingSound) {
                  // Track 7 was loaded by playSoundFor during the last loading step.
                  audio.setTrack(7, true);
                  pendingSound = false;
               }

               this.menuAnimation.advance();
               // advance runs before the check, so waiting ends once the animation counter returns
               // to frame 0.
               if(this.waitingForAnimation && this.menuAnimation.getFrame() == 0) {
                  this.waitingForAnimation = false;
               }

               if(!this.waitingForAnimation && KeyInput.isAnyPressed()) {
                  this.changeState(5, true);
               }
               break;
            case 5:
               if(pendingSound) {
                  audio.setTrack(7, true);
                  pendingSound = false;
               }

               switch(this.subState) {
                  case 0:
                     // Input is accepted only with no sub screen pending, so one selection cannot
                     // be acted on twice while the menu closes.
                     if(menu.isOpen() && this.pendingSubState == -1) {
                        if(KeyInput.isUpPressed()) {
                           menu.moveSelection(0);
                        } else if(KeyInput.isDownPressed()) {
                           menu.moveSelection(1);
                        } else if(KeyInput.isSelectPressed()) {
                           // Each id that changes screen closes the menu first; the new sub screen
                           // is entered below once the menu has closed.
                           switch(menu.getSelectedId()) {
                              case 15:
                                 menu.close();
                                 this.pendingSubState = 5;
                                 // Starting from level 0, sub screen 5 shows the scrolling text,
                                 // and its select starts state 7.
                                 this.levelCount = 0;
                                 break;
                              case 16:
                                 // Toggles sound at once, stopping every track or restarting track
                                 // 7; updateLabels refreshes the menu text for the new setting.
                                 if(soundOn) {
                                    soundOn = false;
                                    MusicPlayer.stopAll();
                                 } else {
                                    soundOn = true;
                                    audio.setTrack(7, true);
                                 }

                                 menu.updateLabels();
                                 break;
                              case 17:
                                 menu.close();
                                 this.pendingSubState = 2;
                                 break;
                              case 18:
                                 menu.close();
                                 this.pendingSubState = 1;
                                 break;
                              case 19:
                                 menu.close();
                                 this.pendingSubState = 3;
                                 break;
                              case 20:
                                 menu.close();
                                 this.pendingSubState = 4;
                                 break;
                              case 21:
                                 menu.close();
                                 this.pendingSubState = 6;
                                 break;
                              case 22:
                                 // Toggles hints in place; the menu stays open with refreshed
                                 // labels.
                                 hintsOn = !hintsOn;
                                 menu.updateLabels();
                                 break;
                              default:
                                 break;
                           }
                        }
                     }
                     break;
                  case 1:
                     if(KeyInput.isLeftSoftPressed()) {
                        this.pendingSubState = 0;
                     }
                     break;
                  case 2:
                     if(menu.isOpen()) {
                        if(KeyInput.isUpPressed()) {
                           menu.moveSelection(0);
                        } else if(KeyInput.isDownPressed()) {
                           menu.moveSelection(1);
                        } else if(KeyInput.isSelectPressed()) {
                           // Switches the language while in state 5, then returns to the main
                           // menu.
                           this.selectLanguage();
                           menu.close();
                           this.pendingSubState = 0;
                        }
                     }
                     break;
                  case 3:
                     if(KeyInput.isLeftSoftPressed()) {
                        this.pendingSubState = 0;
                     } else if(KeyInput.isSelectPressed()) {
                        // openWebsite also quits through state 6 when the request succeeds.
                        this.openWebsite();
                     }
                     break;
                  case 4:
                     if(KeyInput.isLeftSoftPressed()) {
                        this.pendingSubState = 0;
                     } else if(KeyInput.isSelectPressed()) {
                        // State 6 saves the settings and ends the loop.
                        this.changeState(6, true);
                     }
                     break;
                  case 5:
                     if(this.scrollLimit != -1) {
                        this.scrollY--;
                        // Scrolls up one pixel per frame and restarts at the bottom once the
                        // text's bottom edge passes y 90. With centerY 160 and a text height of
                        // 400, that happens after 471 frames, about 42 s at 90 ms.
                        if(this.scrollY + this.scrollLimit < 90) {
                           this.scrollY = screenHeight;
                        }

                        if(KeyInput.isLeftSoftPressed()) {
                           this.pendingSubState = 0;
                        } else if(KeyInput.isSelectPressed()) {
                           this.changeState(7, true);
                        }
                     }
                     break;
                  case 6:
                     if(KeyInput.isUpPressed()) {
                        --this.menuSelected;
                        if(this.menuSelected < 0) {
                           // Selection wraps around the five gallery slots.
                           this.menuSelected = 4;
                        }
                     } else if(KeyInput.isDownPressed()) {
                        ++this.menuSelected;
                        if(this.menuSelected >= 5) {
                           this.menuSelected = 0;
                        }
                     } else if(KeyInput.isSelectPressed()) {
                        if(this.pictureOpen) {
                           int frame;
                           // Select moves an open picture on to frame 2 at most; from frame 2
                           // onward paint hides the right label.
                           if((frame = this.pictureAnimation.getFrame()) < 2) {
                              this.pictureAnimation.setFrame(frame + 1);
                           }
                        } else if(this.menuSelected < maxLevel) {
                           this.freeGallery();
                           this.pictureOpen = true;
                           this.pictureAnimation = new Sprite(1, ImageAssets.imageFiles[1] + this.menuSelected + ".png", ImageAssets.animationFiles[1] + this.menuSelected + ".anu", 0, 0, ImageAssets.resourceCount);
                           this.pictureAnimation.setFrame(0);
                           this.pictureAnimation.translate(Positions.origin[0], Positions.origin[1]);
                           this.pictureAnimation.reset();
                        }
                     } else if(KeyInput.isLeftSoftPressed()) {
                        if(this.pictureOpen) {
                           // Closing a picture frees its sprite and reloads the gallery images.
                           this.pictureOpen = false;
                           this.pictureAnimation.unload();
                           this.pictureAnimation = null;
                           this.loadGallery();
                        } else {
                           this.pendingSubState = 0;
                           this.freeGallery();
                           // Leaving the gallery rebuilds the title sprite released on entry and
                           // restarts its menu animation at the top.
                           this.placeTitle(false);
                           this.menuAnimation.playInterrupt(1);
                           this.menuAnimation.setPosition(centerX, 50);
                        }
                     }
                     break;
                  default:
                     break;
               }

               // Switch sub screens only once the menu has finished closing.
               if(this.pendingSubState != -1 && (menu.isClosed() || !menu.hasMenu())) {
                  int nextSubState = this.pendingSubState;
                  if(this.subState != nextSubState) {
                     this.subState = nextSubState;
                     this.pendingSubState = -1;
                     // Cases that break stateSwitch skip the link measuring below; cases 1 and 3
                     // reach it, which also loads background 2.
                     switch(this.subState) {
                        case 0:
                           menu.loadMenu(2, 1);
                           this.loadBackground(0);
                           break stateSwitch;
                        case 1:
                           TextRenderer.selectFont(1);
                           // paint() uses half of the text height to centre the block vertically.
                           this.helpTextHeight = textRenderer.measureHeight(getText(27), screenWidth - 20, 0);
                           this.loadBackground(2);
                           break;
                        case 2:
                           menu.loadMenu(0, 1);
                           this.loadBackground(0);
                           break stateSwitch;
                        case 3:
                           break;
                        case 4:
                           this.loadBackground(1);
                           break stateSwitch;
                        case 5:
                           this.scrollY = centerY;
                           TextRenderer.selectFont(1);
                           // Sub screen 5 starts its text at mid screen and keeps its measured
                           // height for the wrap test above.
                           this.scrollLimit = textRenderer.measureHeight(getText(30), screenWidth - 10, 0);
                           this.loadBackground(2);
                           break stateSwitch;
                        case 6:
                           TextRenderer.selectFont(0);
                           // The title sprite is released here, so the gallery and later a picture
                           // sprite are not held with it.
                           this.releaseAnimation();
                           this.menuSelected = 0;
                           this.pictureOpen = false;
                           this.loadGallery();
                           this.galleryDimensions = new int[2];
                           int galleryHeight = this.galleryImage.getHeight();
                           this.galleryDimensions[0] = this.galleryImage.getWidth();
                           // The strip holds five equal rows, one per slot, and leftover height is
                           // split into seven gaps. A 250 px strip on a 320 px screen gives rows
                           // of 50 and gaps of 10, with the first row at y 10.
                           this.galleryDimensions[1] = galleryHeight / 5;
                           this.galleryGap = (screenHeight - galleryHeight) / 7;
                           this.galleryY = this.galleryGap;
                           this.loadBackground(2);
                           break stateSwitch;
                        default:
                           break stateSwitch;
                     }

                     // paint sizes the link box from this width.
                     this.urlWidth = textRenderer.measureLineWidth("wap.publisher.example");
                     this.loadBackground(2);
                  }
               }
               break;
            case 6:
               // Saving happens before the loop ends and the MIDlet is destroyed.
               persistProgress(true);
               running = false;
               break;
            case 7:
               // LevelScene.update reports its outcome. 4 returns to the menu; 5 and 7 both
               // advance levelCount and raise maxLevel to match, and 7 goes to state 8 instead of
               // the next level.
               switch(this.levelScene.update()) {
                  case 4:
                     this.changeState(5, true);
                     break;
                  case 5:
                     ++this.levelCount;
                     if(maxLevel < this.levelCount) {
                        maxLevel = this.levelCount;
                     }

                     // Re-entering state 7 makes changeState unload the current scene, and loading
                     // step 0 then builds the next one with the raised levelCount.
                     this.changeState(7, true);
                     break;
                  case 7:
                     ++this.levelCount;
                     if(maxLevel < this.levelCount) {
                        maxLevel = this.levelCount;
                     }

                     this.changeState(8, true);
                     break;
                  default:
                     break;
               }
               break;
            case 8:
               if(this.domainPosition == null) {
                  // The image is bottom aligned and starts fully off the left edge. It slides 5 px
                  // per frame to the centred x; on a 240 px screen a 100 px image goes from -100
                  // to 70 in 34 frames.
                  this.domainX = centerX - (this.domainImage.getWidth() >> 1);
                  this.domainPosition = new int[2];
                  this.domainPosition[0] = -this.domainImage.getWidth();
                  this.domainPosition[1] = screenHeight - this.domainImage.getHeight();
               } else if(this.domainPosition[0] < this.domainX) {
                  this.domainPosition[0] = moveToward(this.domainPosition[0], this.domainX, 5);
               }

               if(KeyInput.isLeftSoftPressed()) {
                  this.changeState(5, true);
               }
               break;
            default:
               break;
         }

         // Per-frame services run after the state update and before the repaint. KeyInput.reset()
         // here clears edge presses so each one acts on only one frame.
         TextRenderer.flush();
         KeyInput.reset();
         MusicPlayer.update();
         this.repaint();
         // serviceRepaints waits for paint to finish, so the frame delay below includes drawing
         // time.
         this.serviceRepaints();

         // Keep each frame at least 90 ms long.
         try {
            currentTime = System.currentTimeMillis();
            if(this.lastFrameTime > 0L && currentTime < this.lastFrameTime + 90L) {
               // A frame that took 30 ms sleeps the remaining 60 ms; the first frame never sleeps
               // because lastFrameTime starts at 0.
               Thread.sleep(90L - (currentTime - this.lastFrameTime));
            }

            this.lastFrameTime = currentTime;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if(!running) {
         // running is cleared only by state 6, so this ends the application after saving.
         TouchMeMidlet.gameMidlet.notifyDestroyed();
      }

   }

   /**
    * Draws from the same state and subState fields as run; sub screens 0, 2, 3 and 5 also advance
    * the title animation here.
    */
   public final void paint(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      switch(this.state) {
         case 0:
            boolean showProgress;
            // Only loads that load fonts or larger images show the bar; states 1, 4 and 8 show
            // nothing while loading.
            switch(this.pendingState) {
               case 1:
               case 4:
               case 8:
                  showProgress = false;
                  break;
               case 2:
               case 3:
               case 5:
               case 7:
                  showProgress = true;
                  break;
               default:
                  showProgress = false;
                  break;
            }

            if(showProgress) {
               drawBackground(g);
               // The bar is half the screen wide, starts a quarter of the way in and sits 20 px
               // above the bottom. On a 240 px screen at loadStep 3 it is 120 wide, and its fill
               // of 50% gives 60, drawn as 56 inside a 2 px border.
               int barWidth = screenWidth >> 1;
               int barX = centerX >> 1;
               int barY = screenHeight - 20;
               g.setColor(frameColor);
               g.fillRect(barX, barY, barWidth, 8);
               g.setColor(trackColor);
               g.fillRect(barX + 1, barY + 1, barWidth - 2, 6);
               int filled = barWidth * (loadStep * 100 / 6) / 100;
               g.setColor(fillColor);
               g.fillRect(barX + 2, barY + 2, filled - 4, 4);
            }
            break;
         case 1:
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The logo is centred on a full-screen fill.
            drawImageInBox(g, this.logoImage, 0, 0, screenWidth, screenHeight);
            break;
         case 2:
            if(menu.hasMenu()) {
               g.setColor(frameColor);
               g.fillRect(0, 0, screenWidth, screenHeight);
               g.setColor(frameColor);
               g.fillRect(1, 1, screenWidth - 2, screenHeight - 2);
               drawBackground(g);
               menu.drawMenu(g, this.selectorImage, centerX, centerY, 180, 10, 1, 1);
               drawLabels(g, null, getText(23));
            }
            break;
         case 3:
            TextRenderer.selectFont(1);
            drawBackground(g);
            textRenderer.drawText(g, getText(12), centerX, centerY - TextRenderer.getLineHeight(), 1, screenWidth - 20, 0);
            drawLabels(g, getText(22), getText(21));
            break;
         case 4:
            TextRenderer.selectFont(0);
            // Measured once with the font chosen above and reused to place the text 20 px above
            // the bottom.
            if(this.textHeight == -1) {
               this.textHeight = textRenderer.measureHeight(getText(10), screenWidth - 10, 0);
            }

            drawBackground(g);
            this.menuAnimation.draw(g);
            if(!this.waitingForAnimation) {
               // The prompt appears only after the first animation pass.
               textRenderer.drawThrottled(g, getText(10), centerX, screenHeight - this.textHeight - 20, 1, screenWidth - 10, 0);
            }
            break;
         case 5:
            drawBackground(g);
            switch(this.subState) {
               case 0:
               case 2:
                  this.menuAnimation.draw(g);
                  this.menuAnimation.advance();
                  menu.drawMenu(g, this.selectorImage, centerX, centerY + (centerY >> 1), 180, 10, 1, 1);
                  drawLabels(g, null, getText(23));
                  break;
               case 1:
                  TextRenderer.selectFont(1);
                  textRenderer.drawText(g, getText(27), centerX, centerY - (this.helpTextHeight >> 1), 1, screenWidth - 20, 0);
                  drawLabels(g, getText(25), null);
                  break;
               case 3:
                  this.menuAnimation.draw(g);
                  this.menuAnimation.advance();
                  // The link box sits 20 px below the y value drawText returns for the text above
                  // it.
                  int boxY = textRenderer.drawText(g, getText(28), centerX, 110, 1, screenWidth - 20, 0);
                  boxY += 20;
                  // The box pads urlWidth by 5 px per side. A shadow is drawn 3 px down and right,
                  // then an outer shape 1 px larger, then an inner shape 1 px smaller.
                  int boxX = centerX - (this.urlWidth >> 1) - 5;
                  int boxWidth = this.urlWidth + 10;
                  int boxHeight = TextRenderer.getLineHeight();
                  g.setColor(3684408);
                  g.fillRoundRect(boxX + 3, boxY + 3, boxWidth, boxHeight, 15, 15);
                  g.setColor(outerColor);
                  g.fillRoundRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2, 15, 15);
                  g.setColor(innerColor);
                  g.fillRoundRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2, 15, 15);
                  textRenderer.drawLine(g, "wap.publisher.example", centerX, boxY, 1);
                  drawLabels(g, getText(25), getText(23));
                  break;
               case 4:
                  TextRenderer.selectFont(1);
                  textRenderer.drawText(g, getText(29), centerX, centerY - (TextRenderer.getLineHeight() << 1), 1, screenWidth - 10, 0);
                  drawLabels(g, getText(25), getText(23));
                  break;
               case 5:
                  this.menuAnimation.draw(g);
                  this.menuAnimation.advance();
                  TextRenderer.selectFont(0);
                  // The clip starts at y 105 and is screenHeight minus 125 tall, so the scrolling
                  // text shows only between the title and the labels; on a 320 px screen that is
                  // 195 px.
                  g.setClip(0, 105, screenWidth, screenHeight - 90 - 20 - 15);
                  textRenderer.drawText(g, getText(30), centerX, this.scrollY, 1, screenWidth - 10, 0);
                  resetClip(g);
                  drawLabels(g, getText(25), getText(23));
                  break;
               case 6:
                  // Slots are centred horizontally and stacked from galleryY, each moved down by a
                  // row height plus a gap.
                  int itemX = centerX - (this.galleryDimensions[0] >> 1);
                  int itemY = this.galleryY;
                  if(this.pictureOpen) {
                     this.pictureAnimation.draw(g);
                     // An open picture replaces the list; the right label is shown only while
                     // select can still advance the picture.
                     drawLabels(g, getText(23), this.pictureAnimation.getFrame() < 2?getText(26):null);
                     break;
                  }

                  for(int i = 0; i < 5; ++i) {
                     if(i == this.menuSelected) {
                        // The selected slot's frame uses different colours for locked and unlocked
                        // slots.
                        drawBlinkingFrame(g, itemX, itemY, this.galleryDimensions[0], this.galleryDimensions[1], i < maxLevel?selectedColors:lockedColors);
                     }

                     if(i < maxLevel) {
                        if(this.galleryImage == null) {
                           drawMissingImage(g, itemX, itemY);
                        } else {
                           // Copies row i of the strip, so slot i shows the i-th picture.
                           g.drawRegion(this.galleryImage, 0, i * this.galleryDimensions[1], this.galleryDimensions[0], this.galleryDimensions[1], 0, itemX, itemY, 0);
                        }
                     } else {
                        // Locked slot: gradient filled box with a lock icon.
                        int width = this.galleryDimensions[0];
                        int height = this.galleryDimensions[1];
                        g.setClip(itemX, itemY, width, height);
                        // The slot is split into bands of a tenth of its height, and the blend
                        // share grows by 4 per band. A 50 px slot gives 10 bands of 5 px at shares
                        // 8 to 44.
                        int percent = 4;
                        int step = height / 10;
                        for(int row = itemY; row < itemY + height; row += step) {
                           percent += 4;
                           g.setColor(blendColor(8036780, 4542032, percent));
                           g.fillRect(itemX, row, width, step);
                        }

                        resetClip(g);
                        g.setColor(0);
                        // The lock icon is centred in the slot over the gradient.
                        drawImageInBox(g, this.lockImage, itemX, itemY, this.galleryDimensions[0], this.galleryDimensions[1]);
                     }

                     itemY += this.galleryGap + this.galleryDimensions[1];
                  }

                  // The right label is shown only when the selected slot is unlocked.
                  drawLabels(g, getText(25), this.menuSelected < maxLevel?getText(24):null);
                  break;
               default:
                  break;
            }
            break;
         case 7:
            this.levelScene.paint(g);
            break;
         case 8:
            // Nothing is drawn until the first update frame of state 8 has laid out the slide.
            if(this.domainPosition != null) {
               drawBackground(g);
               drawImageTopCentered(g, this.diplomaImage, 0, 40, screenWidth);
               drawImageCentered(g, this.domainImage, this.domainPosition[0], this.domainPosition[1], 0);
               drawLabels(g, getText(25), null);
            }
            break;
         default:
            break;
      }

   }

   /**
    * Loading step 2, after fonts are set. Exceptions are swallowed, so a failed load still lets
    * loading continue to the next step.
    */
   private void onEnterState(int nextState) {
      try {
         switch(nextState) {
            case 4:
               this.placeTitle(true);
               this.menuAnimation.playInterrupt(2);
               break;
            case 5:
               this.placeTitle(false);
               this.menuAnimation.playInterrupt(1);
               break;
            case 7:
               this.levelScene.load();
               break;
            default:
               break;
         }

         System.gc();
      } catch (Exception e) {
      }

   }

   /**
    * Frees the title sprite if present; placeTitle rebuilds it on demand.
    */
   private void releaseAnimation() {
      if(this.menuAnimation != null) {
         this.menuAnimation.unload();
         this.menuAnimation = null;
      }

   }

   /**
    * Builds the title sprite only when absent, using the language suffix, then restarts it at
    * frame 0. It is placed at mid screen for the title state, or 50 px from the top for the menu.
    */
   private void placeTitle(boolean centered) {
      if(this.menuAnimation == null) {
         this.menuAnimation = new Sprite(0, ImageAssets.imageFiles[0] + getLanguageSuffix() + ".png", ImageAssets.animationFiles[0] + getLanguageSuffix() + ".anu", centerX, centerY, ImageAssets.resourceCount);
         this.menuAnimation.reset();
      }

      this.menuAnimation.setFrame(0);
      if(centered) {
         this.menuAnimation.setPosition(centerX, centerY);
      } else {
         this.menuAnimation.setPosition(centerX, 50);
      }

   }

   /**
    * Enters loading state 0 for nextState and restarts the load steps. With releasePrevious,
    * fonts, the menu and the previous state's images, sprites, audio or level scene are dropped,
    * so the next state loads without them in memory.
    */
   private void changeState(int nextState, boolean releasePrevious) {
      this.previousState = this.state;
      this.state = 0;
      this.pendingState = nextState;
      loadStep = 0;
      if(releasePrevious) {
         TextRenderer.releaseFonts();
         menu.close();
         switch(this.previousState) {
            case 1:
               this.logoImage = null;
               break;
            case 2:
               menu.close();
               this.clearBackground();
               break;
            case 4:
               this.clearBackground();
               break;
            case 5:
               this.clearBackground();
               menu.reset();
               this.releaseAnimation();
               MusicPlayer.stopAll();
               audio.releaseAll();
               break;
            case 7:
               // The scene is unloaded and dropped here; loading step 0 builds a fresh one for
               // state 7.
               this.levelScene.unload();
               this.levelScene = null;
               MusicPlayer.stopAll();
               audio.releaseAll();
               break;
            case 8:
               this.clearBackground();
               this.diplomaImage = null;
               this.domainImage = null;
               break;
            default:
               break;
         }

         System.gc();
      }

      menu.close();
   }

   /**
    * Loading step 3. Images for the pending state are loaded here, and exceptions are swallowed
    * like in onEnterState.
    */
   private void loadStateResources(int nextState) {
      try {
         switch(nextState) {
            case 1:
               this.logoImage = loadImage("/kitmaker.png");
               break;
            case 2:
               this.loadBackground(2);
               this.selectorImage = loadImage("/menuSelector.png");
               break;
            case 3:
               this.loadBackground(1);
               break;
            case 4:
               this.loadBackground(1);
               break;
            case 5:
               this.loadBackground(0);
               this.selectorImage = loadImage("/menuSelector.png");
               break;
            case 7:
               this.levelScene.reload();
               break;
            case 8:
               // The diploma image name uses the language suffix, so each language can have its
               // own.
               this.diplomaImage = loadImage("/diploma_" + getLanguageSuffix() + ".png");
               this.domainImage = loadImage("/domain.png");
               this.loadBackground(2);
               break;
            default:
               break;
         }

         System.gc();
      } catch (Exception e) {
      }

   }

   /**
    * Draws the soft key labels one line above the bottom edge: the left one 5 px from the left
    * edge and the right one at 5 px from the right edge, given anchor 2; a null label is skipped.
    */
   private static void drawLabels(Graphics g, String left, String right) {
      TextRenderer.selectFont(0);
      if(left != null) {
         textRenderer.drawLine(g, left, 5, screenHeight - TextRenderer.getLineHeight() - 2, 0);
      }

      if(right != null) {
         textRenderer.drawLine(g, right, screenWidth - 5, screenHeight - TextRenderer.getLineHeight() - 2, 2);
      }

   }

   /**
    * Applies the menu's selected index as the language, reloads the text and the title sprite in
    * that language, and saves the choice.
    */
   private void selectLanguage() {
      languageIndex = menu.getSelectedIndex();
      textTable = new TextLines("/" + getLanguageCode() + "_main.txt");
      menu.updateLabels();
      if(this.menuAnimation != null) {
         this.menuAnimation.unload();
         this.menuAnimation = null;
      }

      // Outside state 5 the title is centred; inside the menu it goes near the top.
      this.placeTitle(this.state != 5);
      persistProgress(true);
   }

   /**
    * With no background image, fills bands one sixty-fourth of the screen high. On a 320 px screen
    * these are 5 px bands, with the blend share starting at 4 and rising by 2 per band; the loop
    * runs one band past the bottom edge.
    */
   private static void drawBackground(Graphics g) {
      if(backgroundImage == null) {
         // No background image: draw a vertical gradient.
         int band = screenHeight >> 6;
         int percent = 2;

         for(int i = 0; i * band < screenHeight + band; ++i) {
            percent += 2;
            g.setColor(blendColor(trackColor, fillColor, percent));
            g.fillRect(0, i * band, screenWidth, band);
         }

         g.setColor(0);
      } else {
         // A background image is centred horizontally and aligned to the bottom edge.
         drawImageTopCentered(g, backgroundImage, 0, screenHeight - backgroundImage.getHeight(), screenWidth);
      }

   }

   /**
    * Asks the platform to open the link and then quits through state 6. If the request throws, the
    * sub screen stays as it is.
    */
   private void openWebsite() {
      try {
         TouchMeMidlet.gameMidlet.platformRequest("http://wap.publisher.example");
         this.changeState(6, true);
      } catch (Exception e) {
      }

   }

   /**
    * Reloads only when the id changes; the old image is dropped and collected before the new one
    * is decoded. Other ids leave no background, so drawBackground paints the gradient.
    */
   private void loadBackground(int id) {
      if(this.backgroundId != id) {
         backgroundImage = null;
         System.gc();
         this.backgroundId = id;
         switch(id) {
            case 0:
               backgroundImage = loadImage("/menuScreen.png");
               break;
            case 1:
               backgroundImage = loadImage("/splashScreen.png");
               break;
            case 2:
               backgroundImage = loadImage("/curtainScreen.png");
               break;
            default:
               break;
         }

      }
   }

   /**
    * Resetting backgroundId makes the next loadBackground call load again even for the same id.
    */
   private void clearBackground() {
      backgroundImage = null;
      this.backgroundId = -1;
      System.gc();
   }

   /**
    * The gallery strip and lock icon are loaded together and freed together by freeGallery.
    */
   private void loadGallery() {
      this.galleryImage = loadImage("/galery.png");
      this.lockImage = loadImage("/lock.png");
   }

   private void freeGallery() {
      this.galleryImage = null;
      this.lockImage = null;
      System.gc();
   }

   /**
    * Returns an empty string until a text table has been loaded.
    */
   public static String getText(int index) {
      return textTable == null?"":textTable.getLine(index);
   }

   /**
    * Loading step 4. The title and menu states load track 7 and flag it, so their first frame
    * starts it.
    */
   private static void playSoundFor(int nextState) {
      try {
         switch(nextState) {
            case 4:
               pendingSound = true;
               audio.loadTrack(7);
               break;
            case 5:
               pendingSound = true;
               audio.loadTrack(7);
               break;
            default:
               break;
         }

         System.gc();
      } catch (Exception e) {
      }

   }

   /**
    * A null image is shown as a 20 by 20 placeholder at x, y instead of throwing.
    */
   public static void drawImageRegion(Graphics g, Image image, int x, int y, int transform, int anchor) {
      if(image == null) {
         drawMissingImage(g, x, y);
      } else {
         g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
      }

   }

   public static void drawImageCentered(Graphics g, Image image, int x, int y, int anchor) {
      if(image == null) {
         drawMissingImage(g, x, y);
      } else {
         drawImageRegion(g, image, x, y, 0, 0);
      }

   }

   /**
    * Centres the image in the box by offsetting half the box size minus half the image size; a 40
    * px image in a 240 px box lands at x + 100.
    */
   private static void drawImageInBox(Graphics g, Image image, int x, int y, int width, int height) {
      if(image == null) {
         drawMissingImage(g, x, y);
      } else {
         drawImageCentered(g, image, x + ((width >> 1) - (image.getWidth() >> 1)), y + ((height >> 1) - (image.getHeight() >> 1)), 0);
      }

   }

   /**
    * Centres the image horizontally within width, measured from x 0, at height y.
    */
   private static void drawImageTopCentered(Graphics g, Image image, int x, int y, int width) {
      if(image == null) {
         drawMissingImage(g, 0, y);
      } else {
         drawImageCentered(g, image, 0 + ((width >> 1) - (image.getWidth() >> 1)), y, 0);
      }

   }

   private static void drawMissingImage(Graphics g, int x, int y) {
      g.setColor(16711680);
      g.fillRect(x, y, 20, 20);
   }

   /**
    * Every 200 ms the start colour steps forward by one. The loop then draws one rectangle per
    * colour, each 1 px further out, and steps the index once per rectangle, ending where it began.
    * With five colours the ring pattern appears to rotate one step per tick; entries of -1 are
    * skipped.
    */
   public static void drawBlinkingFrame(Graphics g, int x, int y, int width, int height, int[] colors) {
      if(currentTime - stateStartTime > 200L) {
         stateStartTime = currentTime;
         ++blinkIndex;
         if(blinkIndex >= colors.length) {
            blinkIndex = 0;
         }
      }

      for(int i = 0; i < colors.length; ++i) {
         ++blinkIndex;
         if(blinkIndex >= colors.length) {
            blinkIndex = 0;
         }

         if(colors[blinkIndex] != -1) {
            g.setColor(colors[blinkIndex]);
            g.drawRect(x - i, y - i, width + (i << 1), height + (i << 1));
         }
      }

   }

   /**
    * Every 100 ms moves shakeOffset by 1 between -2 and 2; at each limit one tick only flips
    * direction, so the sequence runs 0, 1, 2, 2, 1, 0, -1, -2, -2, -1.
    */
   public static void updateShake() {
      if(currentTime - lastShakeTime > 100L) {
         lastShakeTime = currentTime;
         if(shakeUp) {
            if(shakeOffset < shakeAmplitude) {
               ++shakeOffset;
            } else {
               shakeUp = false;
            }
         } else if(shakeOffset > -shakeAmplitude) {
            --shakeOffset;
         } else {
            shakeUp = true;
         }
      }

   }

   /**
    * Returns null when the resource cannot be read; the draw helpers then show a placeholder.
    */
   public static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   // Mixes two RGB colours; percent is the share of the second colour.
   public static int blendColor(int from, int to, int percent) {
      // Each channel is mixed separately. For example a red of 200 blended toward 100 at percent
      // 25 gives (200 * 75 + 100 * 25) / 100 = 175.
      int fromRed = from >> 16 & 255;
      int fromGreen = from >> 8 & 255;
      int fromBlue = from & 255;
      int toRed = to >> 16 & 255;
      int toGreen = to >> 8 & 255;
      int toBlue = to & 255;
      int red = (fromRed * (100 - percent) + toRed * percent) / 100;
      int green = (fromGreen * (100 - percent) + toGreen * percent) / 100;
      int blue = (fromBlue * (100 - percent) + toBlue * percent) / 100;
      red = red < 0?255:red;
      green = green < 0?255:green;
      blue = blue < 0?255:blue;
      return (red > 255?255:red) << 16 | (green > 255?255:green) << 8 | (blue > 255?255:blue);
   }

   /**
    * Reads or writes the first record of the settings store. The byte order is language index,
    * hints flag, sound flag, unlocked count. It returns true after a successful save or read.
    */
   private static boolean persistProgress(boolean save) {
      RecordStore store = null;
      RecordEnumeration enumeration = null;

      try {
         byte[] data = new byte[4];
         store = RecordStore.openRecordStore("touchMeConf", true);
         enumeration = store.enumerateRecords(null, null, false);
         if(save) {
            // Casting to byte keeps -1 as -1, so an unchosen language round-trips and still opens
            // the language menu on the next start.
            data[0] = (byte)languageIndex;
            data[1] = (byte)(hintsOn?1:0);
            data[2] = (byte)(soundOn?1:0);
            data[3] = (byte)maxLevel;
            // An existing first record is overwritten, so the store keeps a single settings
            // record.
            if(enumeration.hasNextElement()) {
               store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }
            return true;
         }

         try {
            // With no record, nextRecordId throws and the catch below runs.
            byte[] record = store.getRecord(enumeration.nextRecordId());
            languageIndex = record[0];
            hintsOn = record[1] != 0;
            soundOn = record[2] != 0;
            maxLevel = record[3];
            return true;
         } catch (Exception e) {
            // Nothing readable stored yet: write the current settings instead.
            enumeration.reset();
            // Both handles are closed and nulled before the nested save reopens the store, so the
            // finally block does not close them again.
            if(enumeration != null) {
               enumeration.destroy();
               enumeration = null;
            }

            if(store != null) {
               try {
                  store.closeRecordStore();
               } catch (RecordStoreException closeError) {
               }

               store = null;
            }

            // The nested call writes the current settings; this call then returns false.
            persistProgress(true);
         }
      } catch (RecordStoreException e) {
         return false;
      } finally {
         // Runs on every path, including the early returns, so the enumeration and store are
         // always released.
         if(enumeration != null) {
            enumeration.destroy();
         }

         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException closeError) {
            }
         }

         System.gc();
      }

      return false;
   }
}
