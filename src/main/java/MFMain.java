/*
 * Runs a tower-building MIDlet on one game thread: the constructor builds the canvas and the
 * thread, startApp starts it once, and run loads all resources, then loops title menu, rounds and
 * high-score entry. Each frame the game thread updates the static state (player, water level,
 * timers) and calls flushScreen, which asks the canvas to repaint and waits for that to finish.
 * renderScreen draws from the same statics; ClockTask advances the clock digits on a Timer thread.
 * initGame must finish before resetRound, which reads frameImages and ladderImage. Sound and
 * vibration settings and the five high scores share one record, which loadHighScores reads and
 * saveHighScores writes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game thread runs this as the MIDlet. Each pass of the outer loop shows the title menu, plays
 * rounds until gameActive drops, and then offers the high-score table. Paint and ClockTask run
 * on other threads and share the static fields below.
 */
public class MFMain extends MIDlet implements Runnable {

   /**
    * Set by destroyApp or at the end of run; run, enterName and waitFrames test it and return
    * early, so the game thread stops within one frame of shutdown.
    */
   boolean shuttingDown;
   /**
    * Per-frame vertical steps for a hop (phase 2), ended by the sentinel 32768. The ten steps add
    * up to -77, so a hop lifts the player 77 px over ten frames.
    */
   public static final int[] hopOffsets = {-13, -12, -11, -9, -8, -7, -6, -5, -4, -2, 32768};
   /**
    * Per-frame vertical steps used in phase 3 after a piece is placed, ended by 32768; the six
    * steps also add up to -77 px.
    */
   public static final int[] dropOffsets = {-18, -16, -13, -12, -10, -8, 32768};
   /**
    * Four ints per animation frame (12 frames, 48 entries): x offset of the carried piece when
    * facing right, y offset, x offset when facing left, and a fourth value not read in this class.
    * Frame 5 holds 15, -7, 17, 0, so the piece is drawn at playerX+15 (or +17 facing left) and
    * playerY-7.
    */
   public static final int[] carryOffsets = {0, 0, 0, 0, 15, 0, 17, 0, 0, 0, 0, 0, 17, -2, 17, 0, 0, 0, 0, 0, 15, -7, 17, 0, 15, 4, 19, 0, 0, 0, 0, 0, 18, -3, 16, 0, 0, 0, 0, 0, 14, -5, 14, 0, 0, 0, 0, 0};

   /**
    * Right-facing player frames, filled from cf1.png to cf12.png and indexed by animFrame.
    */
   public Image[] frameImages = {null, null, null, null, null, null, null, null, null, null, null, null};

   /**
    * Left-facing frames; loadFrameImages loads mirrored files for indices 2, 3 and 7 to 10 and
    * reuses the right-facing image for the rest.
    */
   public Image[] frameImagesLeft = {null, null, null, null, null, null, null, null, null, null, null, null};

   /**
    * Four ints per animation frame; renderScreen reads the first two as the x and y draw offsets
    * of that frame, so frame 0 is drawn 3 px right and 21 px below (playerX, playerY).
    */
   public final int[] spriteOffsets = {3, 21, 42, 24, 9, 6, 30, 39, 0, 15, 50, 30, 9, 8, 32, 37, 3, 12, 42, 33, 9, 1, 30, 44, 5, 13, 38, 31, 6, 10, 42, 35, 11, 3, 30, 42, 4, 13, 40, 32, 6, 4, 32, 41, 1, 9, 46, 25};

   /**
    * Movement state read by updatePlayer: 0 takes hop and down input, 1 moves down 4 px a frame, 2
    * follows hopOffsets, 3 follows dropOffsets, and 4 moves up 8 px a frame with the lift drawn
    * under the player.
    */
   public static int phase;

   /**
    * Index into hopOffsets in phase 2 or into dropOffsets in phase 3; each is reset to 0 before
    * its phase begins.
    */
   public static int hopIndex;

   /**
    * Player x in field pixels, kept between -8 and 132 by the horizontal moves in updatePlayer.
    */
   public static int playerX;

   /**
    * Player y in field pixels, growing downward; drawing subtracts scrollY, and the water line is
    * at 600 - riseHeight.
    */
   public static int playerY;

   /**
    * Animation frame 0..11, used both as an image index and, shifted left by 2, as a row index
    * into spriteOffsets and carryOffsets.
    */
   public static int animFrame;

   /**
    * 0 draws frameImages and uses the first x column of carryOffsets; 1 draws frameImagesLeft and
    * uses the third column.
    */
   public static int facing;

   /**
    * -1 when empty-handed; otherwise the piece kind, combined with the rotation as kind * 4 +
    * rotation for PlayField calls.
    */
   public static int carriedPiece;

   /**
    * Rotation 0..3; every change is masked with & 3 so it wraps around.
    */
   public static int pieceRotation;

   /**
    * Vertical scroll written by drawBackground each paint, between 0 and 431; every world y is
    * drawn at y - scrollY.
    */
   public static int scrollY;

   public static int score;

   /**
    * While true, a horizontal move is undone when the field reports a block at the new position;
    * the down key clears it.
    */
   public static boolean pushBlocked;

   /**
    * Letter grid of 7 columns by 4 rows for name entry; the last two cells are blanks under the
    * backspace and confirm icons.
    */
   public final char[] alphabetChars = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', ' ', ' '};

   /**
    * Cursor column 0..6 in the name-entry grid; prevCol and prevRow keep the last frame's cell so
    * drawNameEntry can erase its outline.
    */
   public int cursorCol;

   public int cursorRow;

   public int prevCol;

   public int prevRow;

   public int nameCursor;

   /**
    * Number of letters entered, 0..4; it is also the index where the next letter goes.
    */
   public int nameLength;

   /**
    * Letter chosen as 65 + row * 7 + column, which matches alphabetChars: row 1, column 2 gives
    * 74, 'J'.
    */
   public char currentLetter;

   /**
    * When true, the next paint clears the screen and redraws the whole letter grid; otherwise only
    * the cursor cells are redrawn.
    */
   public boolean nameDirty;

   public StringBuffer nameEntry;

   /**
    * Row count kept up to date by PlayField.updateRowCounts; the game loop caps it at 5 and starts
    * a row clear when it goes above.
    */
   public int incompleteRows;

   /**
    * Raised when the score or row count changes and at round start.
    */
   public boolean scoreChanged;

   /**
    * Set by updateFloodLevel from PlayField.hasFreeCell just above the water; while true the ready
    * banner blinks.
    */
   static boolean blinkReady;

   /**
    * Water height in pixels; the water line sits at world y 600 - riseHeight, so 16 after
    * resetRound puts it at 584.
    */
   public static int riseHeight;

   /**
    * Derived as riseHeight * 2 / 11 whenever riseHeight changes; 16 gives 2.
    */
   public static int level;

   public static int stackHeight;

   /**
    * Screen selector for renderScreen: 0 play field, 1 title menu, 2 intro, 3 name entry, 4 high
    * scores, 5 options, 8 help pages, 9 about. resetState sets 127, which no case draws.
    */
   public static int screenState;

   /**
    * run leaves its outer loop when this is false and then shuts the MIDlet down.
    */
   public static boolean running;

   /**
    * While true, renderScreen draws nothing and ClockTask does not count.
    */
   public static boolean hidden;

   public static boolean hudDirty;

   public static boolean repaintNeeded;

   /**
    * Selected pause entry 0..2; the up and down handlers wrap it at both ends.
    */
   public static int pauseOption = 0;

   /**
    * X where the carried piece was last drawn; key 9 spawns a falling piece there when the player
    * throws it away.
    */
   public static int spawnX;

   /**
    * Maps pieceRotation to the rotation argument of FallingDrops.drawFrame; as given it is the
    * identity mapping.
    */
   public int[] rotationMap = {0, 1, 2, 3};

   /**
    * Position of the lift left behind when phase 4 ends; renderScreen moves liftY down 8 px per
    * paint until it reaches 616.
    */
   public static int liftX;

   public static int liftY;

   /**
    * Chooses between the two praise messages: 1 shows the 150 message, 2 the 450 message.
    */
   public int rewardTier;

   /**
    * Frames left for the praise box; renderScreen counts it down, and resetRound sets -1 so
    * nothing is shown.
    */
   public int praiseTimer;

   /**
    * Frames of round start: while non-zero, updatePlayer only counts it down and renderScreen
    * shows the start banner. resetRound sets 60, three seconds at 50 ms a frame.
    */
   public static int startCountdown;

   /**
    * Frames until the water rises by 1 px; updateFloodLevel reloads it after each rise.
    */
   public static int riseTimer;

   /**
    * Horizontal strip of digit glyphs, 10 px per digit; digit d is shown by drawing the strip d *
    * 10 px to the left under a 10 px clip.
    */
   public Image numberSprites;

   long frameTime;

   /**
    * Title menu entry 0..5: start, high scores (screen 4), options (screen 5), help (screen 8),
    * about (screen 9) and exit.
    */
   public int menuCursor;

   /**
    * In the options screen, 0 makes the left and right keys switch sound; any other value switches
    * vibration.
    */
   public int optionIndex;

   // counts down after the water reached the top of the stack
   public static int gameOverTimer;

   // counts down while the flood warning is shown before the next round
   public static int floodWarnTimer;

   /**
    * Set when Exit is chosen; run then rewinds the title music and leaves its outer loop.
    */
   public boolean exitRequested;

   /**
    * Keeps run's per-frame loop going; resetRound sets it and the end of a demo clears it.
    */
   public boolean gameActive;

   // set once the revive offer was refused or its message failed
   public boolean hintShown;

   /**
    * True while the pause menu is open; the game loop then only handles pause keys and ClockTask
    * stops counting.
    */
   public boolean inSubMenu;

   /**
    * Frames since round start; its bits drive blinking, e.g. (frameCount & 8) changes every 8
    * frames.
    */
   public int frameCount;

   /**
    * Menu frames since the last map rotation; updateMenu rotates mapData every 25 ticks.
    */
   public int tickCounter;

   /**
    * 66 bytes read from titmap.MAP: a 2-byte header then 64 bytes that updateMenu rotates in
    * groups of eight.
    */
   public byte[] mapData;

   public Font mainFont;

   public Font smallFont;

   public Font menuFont;

   /**
    * Round counter starting at 1; each higher round shortens riseTimer's reload in
    * updateFloodLevel and the starting delay in resetRound.
    */
   public static int roundNumber;

   public int introPhase;

   public int introTicks;

   public int menuTicks;

   /**
    * Glow animation for the intro screen: glowLevel moves by glowStep each paint while glowActive
    * is set.
    */
   public boolean glowActive;

   public boolean glowEnabled;

   public int glowLevel;

   public int glowStep;

   public boolean demoMode;

   /**
    * Title-menu idle counter; run starts it at -200 and updateMenu starts a demo once it passes
    * 300.
    */
   public int idleTimer;

   // recorded key presses replayed in demo mode
   public byte[] inputTrack;

   /**
    * Read position in inputTrack; each demo frame consumes 7 bytes, and the demo ends at 6300,
    * i.e. after 900 frames, about 45 seconds at 50 ms.
    */
   public int inputTrackPos;

   public Thread gameThread;

   /**
    * Runs ClockTask once a second from startTimers until destroyApp cancels it.
    */
   public Timer clockTimer;

   public Timer spareTimer;

   /**
    * Play clock as single digits m:ss, advanced by ClockTask; after 9:59 it wraps to 0:00.
    */
   public int secondOnes;

   public int secondTens;

   public int minuteDigit;

   /**
    * ClockTask counts only while this is true; startTimers clears it and resetRound sets it.
    */
   public boolean timerRunning;

   public Image introBackground;

   public Image spareImageB;

   public Image spareImageC;

   public Image scoreIcon;

   public Image timeIcon;

   public Image dotsIcon;

   public Image spareImageD;

   public Image introLogo;

   public Image ladderImage;

   public Image readyBanner;

   public Image thumbIcon;

   public Image waterTile;

   public Image introDigit1;

   public Image introDigit3;

   public Image introDigit4;

   public Image introDigit2;

   public Image liftImage;

   public Image confirmKey;

   public Image backspaceKey;

   public Image gameBackground;

   /**
    * Canvas shared by every static method; its keyStates array is the input read and cleared by
    * the game thread.
    */
   public static SmsPurchaseCanvas canvas;

   public static PlayField playField;

   public static FallingDrops fallingDrops;

   public static Image targetImage = null;

   /**
    * Default four-character names for the five table entries.
    */
   public static final String[] defaultNames = {"FISH", "BLIZ", "TUT ", "LOU ", "JANT"};

   /**
    * Per-entry ids, set to 0..4 by default and stored with the scores.
    */
   public int[] rankIds;

   /**
    * Scores in descending order; defaults are 200, 175, 150, 125 and 100.
    */
   public int[] highScores;

   /**
    * Entry names, each kept at exactly four characters by setLength(4).
    */
   public StringBuffer[] playerNames;

   /**
    * Opened and closed again inside each load or save, so it is not left open between calls.
    */
   public RecordStore recordStore;

   public static boolean musicFlag = false;

   /**
    * Static so that a later startApp call, for example after a pause, does not start gameThread a
    * second time.
    */
   public static boolean started = false;

   /**
    * Set by updateMenu when Start or the demo is chosen, ending run's menu loop.
    */
   boolean menuDone;

   /**
    * End colours for computeSkyColor: the low pair is blended by height, and so is the high pair,
    * and the two results are then mixed by phase.
    */
   public static int[] colorLowA = {5, 49, 57};

   public static int[] colorLowB = {6, 98, 212};

   public static int[] colorHighA = {6, 98, 212};

   public static int[] colorHighB = {205, 243, 255};

   /**
    * Height at which computeSkyColor reaches its far colour; larger heights are clamped to 323.
    */
   public static int gradientRange = 324;

   /**
    * Output of computeSkyColor as three 0..255 channel values.
    */
   public static int[] fadeColor = {0, 0, 0};

   public Image spareImageH;

   public Image spareImageI;

   public Image spareImageJ;

   public Image titleText;

   public Image menuSelector;

   public Image titleBackground;

   public Image spareImageE;

   public Image spareImageF;

   public Image spareImageG;

   /**
    * Title y; renderScreen sets it to 17 when drawing the title, so the selector branch runs on
    * every title paint.
    */
   public int titleY = -174;

   /**
    * Intro beat counter; the intro screen picks one of four digit images from introBeat % 4.
    */
   public int introBeat = 0;

   public MidiPlayer headMusic;

   public MidiPlayer playMusic;

   public Image pauseMenuImage;

   public Image pauseHighlightImage;

   public Image soundSwitchImage;

   /**
    * Counts sound toggles from the pause menu; only its parity is used, read in renderScreen.
    */
   public int soundToggleCount = 0;

   public Image gameOverImage;

   public static boolean spareFlag = false;

   /**
    * Help page shown on screen 8: 0 the text page, 1 the key page.
    */
   private int pageIndex = 0;

   /**
    * Sets the start-up flags and allocates inputTrack, which loadFrameImages fills next, so this
    * must run first (the constructor calls it).
    */
   public void initGameFlags() {
      screenState = 127;
      running = true;
      hidden = false;
      hudDirty = true;
      repaintNeeded = true;
      // 6428 bytes of recorded input; the demo reads at most 6300 of them.
      inputTrack = new byte[6428];
      exitRequested = false;
      demoMode = false;
   }

   public void loadFrameImages() {
      // readFully needs the resource to hold at least 6428 bytes; a shorter or missing file makes
      // readResource throw and stops loading.
      readResource("atm.bin", inputTrack);
      for (int frame = 0; frame < 12; ++frame) {
         frameImages[frame] = GameUtils.loadImage("cf" + (frame + 1) + ".png");
      }
      // Frames that look the same in both directions share one image; the others load their
      // mirrored file.
      frameImagesLeft[0] = frameImages[0];
      frameImagesLeft[1] = frameImages[1];
      frameImagesLeft[2] = GameUtils.loadImage("cf3f.png");
      frameImagesLeft[3] = GameUtils.loadImage("cf4f.png");
      frameImagesLeft[4] = frameImages[4];
      frameImagesLeft[5] = frameImages[5];
      frameImagesLeft[6] = frameImages[6];
      frameImagesLeft[7] = GameUtils.loadImage("cf8f.png");
      frameImagesLeft[8] = GameUtils.loadImage("cf9f.png");
      frameImagesLeft[9] = GameUtils.loadImage("cf10f.png");
      frameImagesLeft[10] = GameUtils.loadImage("cf11f.png");
      frameImagesLeft[11] = frameImages[11];
      numberSprites = GameUtils.loadImage("ignums.png");
      targetImage = GameUtils.loadImage("Target.png");
   }

   /**
    * High scores load first, then PlayField and FallingDrops are built with this instance;
    * countLoadingStep after each step advances the canvas's loading count.
    */
   public void initManagers() {
      initHighScores();
      SmsPurchaseCanvas.countLoadingStep();
      playField = new PlayField(this);
      SmsPurchaseCanvas.countLoadingStep();
      fallingDrops = new FallingDrops(this);
      SmsPurchaseCanvas.countLoadingStep();
   }

   /**
    * Loads the title, HUD, play-field and pause images and reads the 66-byte title map;
    * renderScreen and drawHud draw these without null checks, except titleBackground.
    */
   public void loadImages() {
      System.out.println("\u5185\u5b58" + Runtime.getRuntime().freeMemory());
      titleText = GameUtils.loadImage("tou_t.png");
      menuSelector = GameUtils.loadImage("z.png");
      titleBackground = GameUtils.loadImage("tou.png");
      System.out.println("\u5185\u5b58" + Runtime.getRuntime().freeMemory());
      scoreIcon = GameUtils.loadImage("score.png");
      timeIcon = GameUtils.loadImage("time.png");
      dotsIcon = GameUtils.loadImage("dots.png");
      ladderImage = GameUtils.loadImage("lad.png");
      readyBanner = GameUtils.loadImage("ww.png");
      thumbIcon = GameUtils.loadImage("thumb.png");
      waterTile = GameUtils.loadImage("water.png");
      liftImage = GameUtils.loadImage("lift.png");
      confirmKey = GameUtils.loadImage("tick.png");
      backspaceKey = GameUtils.loadImage("bk.png");
      gameBackground = GameUtils.loadImage("gback.png");
      pauseMenuImage = GameUtils.loadImage("1.png");
      pauseHighlightImage = GameUtils.loadImage("2.png");
      soundSwitchImage = GameUtils.loadImage("3.png");
      gameOverImage = GameUtils.loadImage("gameover.png");
      mapData = new byte[66];
      readResource("titmap.MAP", mapData);
   }

   /**
    * ClockTask is scheduled to run at once and then every 1000 ms, but it counts nothing until
    * resetRound sets timerRunning. The fonts are created here, before anything that paints text.
    */
   public void startTimers() {
      menuTicks = 0;
      introTicks = 0;
      introPhase = 0;
      timerRunning = false;
      ClockTask task = new ClockTask(this);
      clockTimer = new Timer();
      clockTimer.schedule(task, 0L, 1000L);
      mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      SmsPurchaseCanvas.countLoadingStep();
   }

   /**
    * Builds the music players, the canvas and the game thread and shows the canvas; the thread is
    * not started until startApp.
    */
   public MFMain() {
      System.out.println("\u5185\u5b58" + Runtime.getRuntime().freeMemory());
      System.out.println("\u5185\u5b58" + Runtime.getRuntime().totalMemory());

      shuttingDown = false;
      menuDone = false;
      if (headMusic == null)
         headMusic = new MidiPlayer("/head.MID");
      if (playMusic == null)
         playMusic = new MidiPlayer("/play.MID");
      initGameFlags();
      canvas = new SmsPurchaseCanvas(this);
      gameThread = new Thread(this);
      Display.getDisplay(this).setCurrent(canvas);
      // The canvas starts in its idle state, so its purchase and upload flows stay off until the
      // game sets a menuState.
      canvas.menuState = SmsPurchaseCanvas.MENU_IDLE;
   }

   /**
    * Starts the game thread on the first call only; later calls return without doing anything.
    */
   protected void startApp() {
      if (started == false) {
         started = true;
         gameThread.start();
      }
   }

   /**
    * Order matters: startTimers makes the fonts, loadFrameImages needs inputTrack from
    * initGameFlags, initManagers loads scores and builds the field, and loadImages supplies the
    * images resetRound reads.
    */
   public void initGame() {
      System.out.println("\u5185\u5b58" + Runtime.getRuntime().freeMemory());
      startTimers();
      loadFrameImages();
      System.out.println("\u5185\u5b58" + Runtime.getRuntime().freeMemory());
      initManagers();
      System.out.println("\u5185\u5b58" + Runtime.getRuntime().freeMemory());
      loadImages();
      System.out.println("\u5185\u5b58" + Runtime.getRuntime().freeMemory());
      System.out.println("\u5185\u5b58" + Runtime.getRuntime().freeMemory());
   }

   /**
    * Body of the game thread: loads resources, then repeats title menu, round play and high-score
    * entry until running is cleared or shutdown begins.
    */
   public void run() {
      initGame();
      System.out.println("suecess");
      while (true) {
         System.out.println("menu");
         System.out.println("ingame_active=" + gameActive);
         if (!running) {
            break;
         }
         GameUtils.collectGarbage();
         if (shuttingDown)
            return;
         // Every return to the title resets the cursor, the option, the map tick and the idle
         // counter, so the demo starts again only after a fresh idle period.
         menuCursor = 0;
         optionIndex = 0;
         tickCounter = 0;
         idleTimer = -200;
         screenState = 1;
         hudDirty = true;
         menuDone = false;
         // updateMenu returns true only for Exit; Start and the demo trigger end the loop through
         // menuDone, and destroyApp through shuttingDown.
         while ((!menuDone) && (!shuttingDown) && (!updateMenu())) {
         }
         if (shuttingDown)
            return;
         // The title music is started here, before the exit check, so it is rewound again when
         // Exit was chosen.
         headMusic.play();
         if (exitRequested) {
            headMusic.rewind();
            break;
         }
         // A new game always restarts at round 1 with score 0 and the revive hint cleared.
         resetState();
         roundNumber = 1;
         score = 0;
         hintShown = false;
         resetRound();
         GameUtils.collectGarbage();
         // onInit on the canvas follows resetRound, so the canvas sees the freshly reset round
         // state.
         canvas.onInit();
         while (gameActive) {
            System.out.println(" cur_screen.state" + canvas.menuState);
            if (shuttingDown)
               return;
            try {
               // Start time of the frame; the wait at the bottom of the loop pads each frame to at
               // least 50 ms.
               long t0 = System.currentTimeMillis();
               ++frameCount;

               // Key 14 opens the pause menu. Options: 0 resumes, 1 bumps soundToggleCount (sound
               // on/off, applied while painting), 2 sets canvas.menuState to 2000.
               if (!inSubMenu) {
                  if (consumeKey(14)) {
                     pauseOption = 0;
                     inSubMenu = true;
                  }
               } else {
                  if (consumeEitherKey(20, 2)) {
                     --pauseOption;
                     if (pauseOption < 0) {
                        pauseOption = 2;
                     }
                  }

                  if (consumeEitherKey(19, 8)) {
                     ++pauseOption;
                     if (pauseOption > 2) {
                        pauseOption = 0;
                     }
                  }

                  if (consumeKey(14)) {
                     if (pauseOption == 0) {
                        inSubMenu = false;
                     } else if (pauseOption == 1) {
                        ++soundToggleCount;
                     } else {
                        canvas.menuState = SmsPurchaseCanvas.MENU_UPLOAD_PENDING;
                     }
                  }

                  // While paused only the pause screen is repainted; the continue skips player,
                  // water and row updates, so the round stays frozen.
                  flushScreen();
                  continue;
               }
               if (demoMode) {
                  // The demo stops after 6300 bytes of input and clears the score so no table
                  // entry is made for it.
                  if (inputTrackPos >= 6300) {
                     demoMode = false;
                     gameActive = false;
                     score = 0;
                  } else {
                     readInputTrack();
                  }
               }

               // Player movement runs before the round-end test and the water update, so both see
               // this frame's position.
               updatePlayer();
               // Reaching above y 5 while standing or hopping ends the round: the player is put
               // back at the top holding nothing, and a 150-frame flood warning starts.
               if ((phase != 4) && (phase != 1) && (phase != 3) && (floodWarnTimer == 0) && (playerY < 5)) {
                  // Centres the first frame's image horizontally across the 176 px field, less
                  // that frame's x offset.
                  playerX = (176 - frameImages[0].getWidth()) / 2 - spriteOffsets[0];
                  playerY = 14;
                  facing = 0;
                  animFrame = 5;
                  carriedPiece = -1;
                  floodWarnTimer = 150;
               }

               updateFloodLevel();
               fallingDrops.advance();
               // renderScreen counts floodWarnTimer down but holds it at 1, so this test fires
               // once the warning has been shown and then starts the next round.
               if (floodWarnTimer == 1) {
                  resetState();
                  ++roundNumber;
                  resetRound();
                  GameUtils.collectGarbage();
               }
               // Rows are counted and cleared only during normal play, not while the game-over or
               // flood-warning timers run.
               if ((floodWarnTimer == 0) && (gameOverTimer == 0)) {
                  int previousCount = incompleteRows;
                  playField.updateRowCounts();
                  if (previousCount != incompleteRows) {
                     scoreChanged = true;
                  }
                  // incompleteRows is capped at 5, and exceeding it starts a row clear.
                  if (incompleteRows > 5) {
                     incompleteRows = 5;
                     playField.startRowClear();
                  }

                  playField.updateRowClear();
               }

               flushScreen();
               // Busy-waits with yields until 50 ms have passed, giving at most 20 frames a
               // second.
               while (System.currentTimeMillis() - t0 < 50L) {
                  Thread.yield();
               }

            } catch (Exception ex) {
               SmsPurchaseCanvas.reportError("Error running game : " + ex.toString());
               ex.printStackTrace();
            }
         }

         // After the round loop the canvas is told the state changed, then the score is offered to
         // the table.
         canvas.onStateChanged();
         GameUtils.collectGarbage();
         // insertHighScore returns the slot it freed, or -1 when the score is below all five
         // entries.
         int myScore = insertHighScore(score);
         if (myScore != -1) {
            enterName();
            highScores[myScore] = score;
            String s = nameEntry.toString();
            // Prepending the new name and cutting to four characters replaces the old name in that
            // slot.
            playerNames[myScore].insert(0, s);
            playerNames[myScore].setLength(4);
            saveHighScores();
            System.gc();
         }
      }
      shuttingDown = true;
      destroyApp(true);
   }

   /**
    * One title-menu frame: runs the demo timer, handles keys for the current screen, rotates the
    * map every 25 ticks and paces the frame to 50 ms. Returns true only when Exit is chosen.
    */
   public boolean updateMenu() {
      long t0 = System.currentTimeMillis();
      ++frameCount;
      // The idle counter is advanced here and again at the next test, so it grows by 2 per call
      // below 300; from -200 it reaches 300 after about 250 calls, about 12.5 seconds.
      if (idleTimer++ >= 300 && screenState == 1 && idleTimer++ <= 1000) {
         demoMode = true;
         menuDone = true;
      }

      // Past 1000 the demo request is withdrawn, so the menu loop is not ended by the demo
      // trigger.
      if (idleTimer++ > 1000 && screenState == 1) {
         demoMode = false;
         menuDone = false;
      }

      // The confirm key (15 or 14) goes back from the help and about screens, otherwise acts on
      // the highlighted entry; the same entry toggles between the title and its sub-screen.
      if (consumeEitherKey(15, 14)) {
         if (screenState == 9) {
            screenState = 1;
         } else if (screenState == 8) {
            screenState = 1;
            // Leaving help always returns to the first page next time.
            pageIndex = 0;
         } else {
            switch (menuCursor) {
               case 0:
                  menuDone = true;
                  break;
               case 1:
                  if (screenState == 1) {
                     screenState = 4;
                  } else {
                     screenState = 1;
                  }

                  break;
               case 2:
                  if (screenState == 1) {
                     screenState = 5;
                  } else {
                     // Leaving options saves, because the sound and vibration settings are stored
                     // with the scores.
                     saveHighScores();
                     screenState = 1;
                  }

                  break;
               case 3:
                  screenState = 8;
                  break;
               case 4:
                  screenState = 9;
                  break;
               case 5:
                  exitRequested = true;
                  return true;
            }
         }
      }

      if (screenState == 1) {

         // The up keys (20 or 2) move the cursor up and wrap from 0 to 5; the down keys (19 or 8)
         // wrap from 5 to 0.
         if (consumeEitherKey(20, 2)) {
            --menuCursor;
            if (menuCursor < 0) {
               menuCursor = 5;
            }
         }

         if (consumeEitherKey(19, 8)) {
            ++menuCursor;
            if (menuCursor > 5) {
               menuCursor = 0;
            }
         }

      } else if (screenState == 5) {

         // Left (18 or 4) and right (17 or 6) do the same thing on the options screen: each flips
         // the selected setting.
         if (consumeEitherKey(18, 4)) {
            if (optionIndex == 0) {
               // GameUtils.soundVolume 100 or 0 acts as the sound switch and also starts or
               // rewinds the title music. Other option indices toggle GameUtils.vibration.
               if (GameUtils.soundVolume == 0) {
                  GameUtils.soundVolume = 100;
                  System.out.println("kkkkkkkkkk");
                  headMusic.play();

               } else {
                  GameUtils.soundVolume = 0;
                  System.out.println("ggggggggggg");
                  headMusic.rewind();
               }

            } else if (GameUtils.vibration == 0) {
               GameUtils.vibration = 100;

            } else {
               GameUtils.vibration = 0;
            }

         }

         if (consumeEitherKey(17, 6)) {
            if (optionIndex == 0) {
               if (GameUtils.soundVolume == 0) {
                  GameUtils.soundVolume = 100;
                  System.out.println("kkkkkkkk");
                  headMusic.play();

               } else {
                  GameUtils.soundVolume = 0;
                  headMusic.rewind();
                  System.out.println("gggggggg");
               }

            } else if (GameUtils.vibration == 0) {
               GameUtils.vibration = 100;

            } else {
               GameUtils.vibration = 0;
            }

         }

      }
      ++tickCounter;

      // Every 25 menu frames, about 1.25 seconds, mapData is rotated by eight bytes.
      if (tickCounter % 25 == 0) {
         tickCounter = 0;

         // moves the first eight map bytes after the header to the end
         byte savedMap0 = mapData[2];
         byte savedMap1 = mapData[3];
         byte savedMap2 = mapData[4];
         byte savedMap3 = mapData[5];
         byte savedMap4 = mapData[6];
         byte savedMap5 = mapData[7];
         byte savedMap6 = mapData[8];
         byte savedMap7 = mapData[9];
         {
            int i;
            // After the loop i is 56, so the saved eight bytes land at indices 58 to 65, the last
            // eight of the 66-byte array.
            for (i = 0; i < 56; ++i) {
               mapData[i + 2] = mapData[i + 2 + 8];
            }

            mapData[i + 2] = savedMap0;
            mapData[i + 2 + 1] = savedMap1;
            mapData[i + 2 + 2] = savedMap2;
            mapData[i + 2 + 3] = savedMap3;
            mapData[i + 2 + 4] = savedMap4;
            mapData[i + 2 + 5] = savedMap5;
            mapData[i + 2 + 6] = savedMap6;
            mapData[i + 2 + 7] = savedMap7;
         }
      }

      // Repaints, then waits until 50 ms have passed since the frame began.
      limitFrameRate(t0);
      return false;
   }

   /**
    * Draws the current screenState using the shared statics; several branches also change state
    * while drawing (the water lift, timers, sound, help page), so how often it runs affects the
    * game.
    */
   public void renderScreen(Graphics g) {
      if (!hidden) {
         g.setFont(mainFont);
         g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
         if (repaintNeeded) {
            repaintNeeded = false;
         }

         switch (screenState) {
            case 1:
               titleY = 17;
               // The title is clipped to 176 by 204 px, the field size used across this class.
               g.setClip(0, 0, 176, 204);
               if (titleBackground != null) {
                  g.drawImage(titleBackground, 0, 0, 0);
               }
               g.drawImage(titleText, 54, 105, 0);
               if (titleY == 17) {
                  // A fixed 57 by 13 px window shows one slice of the selector image; each cursor
                  // value draws the image at a different y, so cursor 0 shows from 1 px into the
                  // image and cursor 5 from 66 px in.
                  g.setClip(62, 122, 57, 13);
                  if (menuCursor == 0) {
                     g.drawImage(menuSelector, 62, 121, 0);
                  }
                  if (menuCursor == 1) {
                     g.drawImage(menuSelector, 62, 108, 0);
                  }
                  if (menuCursor == 2) {
                     g.drawImage(menuSelector, 62, 95, 0);
                  }
                  if (menuCursor == 3) {
                     g.drawImage(menuSelector, 62, 81, 0);
                  }
                  if (menuCursor == 4) {
                     g.drawImage(menuSelector, 62, 69, 0);
                  }
                  if (menuCursor == 5) {
                     g.drawImage(menuSelector, 62, 56, 0);
                  }
               }
               break;
            case 0:
               if (inSubMenu) {
                  g.drawImage(pauseMenuImage, 61, 77, 0);
                  // The clip window moves down 15 px per pause option, so only the highlighted
                  // entry's area is painted.
                  g.setClip(77, 100 + pauseOption * 15, 24, 11);
                  if (pauseOption == 0) {
                     g.setColor(0, 0, 255);
                     g.fillRect(73, 97, 115, 6 + 100 + pauseOption * 15);
                     g.setColor(0, 0, 0);
                     g.drawRect(73, 97, 115, 6 + 100 + pauseOption * 15);
                     g.drawImage(pauseHighlightImage, 77, 100, 0);
                  }
                  if (pauseOption == 1) {
                     g.setClip(70, 100 + pauseOption * 15, 40, 11);
                     g.setColor(0, 0, 255);
                     g.fillRect(66, 97, 123, 6 + 100 + pauseOption * 15);
                     g.setColor(0, 0, 0);
                     g.drawRect(66, 97, 123, 6 + 100 + pauseOption * 15);
                     g.drawImage(pauseHighlightImage, 70, 104, 0);
                     // The pause screen turns sound on or off here, during painting, from the
                     // parity of soundToggleCount. The game loop only increments soundToggleCount.
                     if (soundToggleCount % 2 == 0) {
                        g.setClip(95, 115, 12, 11);
                        g.drawImage(soundSwitchImage, 95, 115, 0);
                        GameUtils.soundVolume = 100;
                        // Music is restarted only when it is not already playing.
                        if (headMusic.player.getState() != Player.STARTED) {
                           headMusic.play();
                        }
                     } else {
                        GameUtils.soundVolume = 0;
                        g.setClip(95, 115, 12, 11);
                        g.drawImage(soundSwitchImage, 83, 115, 0);
                        headMusic.rewind();
                     }
                  }
                  if (pauseOption == 2) {
                     g.setColor(0, 0, 255);
                     g.fillRect(73, 97, 115, 6 + 100 + pauseOption * 15);
                     g.setColor(0, 0, 0);
                     g.drawRect(73, 97, 115, 6 + 100 + pauseOption * 15);
                     g.drawImage(pauseHighlightImage, 77, 108, 0);
                  }

                  break;
               }
               // Moves the origin to the field offset in GameUtils, whatever translation was left
               // from earlier drawing.
               g.translate(GameUtils.offsetX - g.getTranslateX(), GameUtils.offsetY - g.getTranslateY());
               g.setClip(0, 0, 176, 204);
               drawBackground(g);
               playField.paint(g);
               if (carriedPiece != -1) {
                  // The ghost test uses the same kind * 4 + rotation index as placement, and its
                  // result decides how the carried piece flashes.
                  boolean fits = playField.computeGhost((carriedPiece << 2) + pieceRotation, playerX, playerY);
                  playField.drawPieceFlash(g, (carriedPiece << 2) + pieceRotation, fits);
               }

               // In phase 4 the lift is drawn under the player; afterwards it stays where it was
               // left and sinks 8 px per paint until liftY reaches 616.
               if (phase == 4) {
                  g.drawImage(liftImage, playerX + 11, playerY + 35 - scrollY, 20);

               } else if (liftY < 616) {
                  g.drawImage(liftImage, liftX, liftY - scrollY, 20);
                  liftY += 8;
               }

               // Screen y of the player, the world y minus the current scroll.
               int screenY = playerY - scrollY;

               if (facing == 0) {
                  g.drawImage(frameImages[animFrame], playerX + spriteOffsets[animFrame << 2], screenY + spriteOffsets[(animFrame << 2) + 1], 20);

               } else {
                  g.drawImage(frameImagesLeft[animFrame], playerX + spriteOffsets[animFrame << 2], screenY + spriteOffsets[(animFrame << 2) + 1], 20);
               }
               g.drawImage(ladderImage, (176 - ladderImage.getWidth()) / 2, -scrollY, 20);
               if (carriedPiece != -1) {
                  int offX;
                  if (facing == 0) {
                     offX = carryOffsets[animFrame << 2];

                  } else {
                     offX = carryOffsets[(animFrame << 2) + 2];
                  }

                  int offY = carryOffsets[(animFrame << 2) + 1];

                  // The carried piece follows the player using the frame's carry offsets; spawnX
                  // keeps that x so a thrown-away piece starts from where it was drawn.
                  fallingDrops.drawFrame(g, carriedPiece, playerX + offX, playerY + offY, rotationMap[pieceRotation]);

                  spawnX = playerX + offX;
               }

               fallingDrops.draw(g);
               // The ready banner blinks on for 8 frames and off for 8 while blinkReady holds.
               if ((blinkReady) && ((frameCount & 8) != 0)) {
                  g.drawImage(readyBanner, (176 - readyBanner.getWidth()) / 2, 48, 3);
               }

               // World y of the water line; with riseHeight 16 and scrollY 431 it appears at
               // screen y 584 - 431 = 153.
               int rawWaterY = 600 - riseHeight;
               System.out.println("whgt" + riseHeight);
               int waterY = rawWaterY - scrollY;

               // Either 0 or 8 px, switching every two frames, so the water surface tiles shift up
               // and down.
               int waterOffset = (frameCount & 2) << 2;
               g.setClip(0, 0, 176, 204);
               // The surface tiles are clipped to a 4 px band at the water line; everything below
               // is filled with the solid water colour.
               g.clipRect(0, waterY, 176, 4);
               int tileW = waterTile.getWidth();
               System.out.println("");
               int tileIndex = 0;

               while (tileIndex * tileW < 204) {
                  g.drawImage(waterTile, tileIndex * tileW, waterY - waterOffset, 20);

                  ++tileIndex;
               }

               g.setClip(0, 0, 176, 204);
               g.setColor(1800376);
               g.fillRect(0, waterY + 4, 176, 204 - (waterY + 4));

               drawHud(g);
               // In demo mode a blinking banner replaces the round messages.
               if (demoMode) {
                  if ((frameCount & 8) != 0) {
                     String s = "\u6f14\u793a\u6a21\u5f0f";
                     g.setFont(mainFont);
                     int lineH = mainFont.getHeight();
                     int midY = GameUtils.offsetY + 12;
                     int textY = midY - (lineH >> 1);
                     int strW = mainFont.stringWidth(s);
                     int textX = GameUtils.offsetX + (176 - strW) / 2;

                     g.setColor(0, 0, 255);
                     g.fillRect(textX - 4, textY - 3, strW + 8, textY + lineH + 3 - (textY - 3));
                     g.setColor(0, 0, 0);
                     g.drawRect(textX - 4, textY - 3, strW + 8, textY + lineH + 3 - (textY - 3));
                     g.setColor(6697728);
                     g.drawString(s, (GameUtils.offsetX + 176) / 2, textY, 17);
                  }

               } else {
                  // While the start countdown runs only the start banner is drawn, and the break
                  // skips the game-over, flood and praise messages.
                  if (startCountdown != 0) {
                     g.setFont(smallFont);
                     int lineH = smallFont.getHeight();
                     int midY = GameUtils.offsetY + 62;
                     int textY = midY - (lineH >> 1);
                     int strW = smallFont.stringWidth("\u5f00\u59cb");
                     g.setColor(255, 255, 255);

                     g.fillRoundRect(GameUtils.offsetX + 87 - (strW >> 1), 2, strW, lineH + 6, 8, 8);
                     if (startCountdown > 15) {
                        // The banner outline is dark red for the first 45 frames of the 60-frame
                        // countdown and white for the last 15.
                        g.setColor(128 - 80, 0, 0);

                     } else {
                        g.setColor(255, 255, 255);
                     }

                     g.drawRoundRect(GameUtils.offsetX + 87 - (strW >> 1), 2, strW, lineH + 6, 8, 8);
                     g.setColor(6697728);
                     g.drawString("\u5f00\u59cb", GameUtils.offsetX + 87, 6, 17);

                     break;
                  }
                  // The game-over timer is counted here, one per paint. Reaching 0 sets
                  // canvas.menuState to 1000, the revive offer, or to 2000 once hintShown is set.
                  if (gameOverTimer != 0) {
                     if (--gameOverTimer <= 0) {
                        canvas.menuState = hintShown ? SmsPurchaseCanvas.MENU_UPLOAD_PENDING : SmsPurchaseCanvas.MENU_SMS_PENDING;

                        break;

                     }
                     // The game-over image stays up on every paint until gameOverTimer runs out.
                     g.drawImage(gameOverImage, 58, 90, 0);
                     break;
                  }
                  if (floodWarnTimer != 0) {
                     // The counter stops at 1 rather than 0; the game loop checks for 1 to begin
                     // the next round.
                     if (--floodWarnTimer <= 0) {
                        ++floodWarnTimer;

                     }
                     String s = "\u62a5~~\u767d\u5a18\u5b50\u53c8\u5f15\u6c34\u6765\u653b\u4e86\uff01";
                     g.setFont(smallFont);
                     int lineH = smallFont.getHeight();
                     int midY = GameUtils.offsetY + 62;
                     int textY = midY - (lineH >> 1);
                     // The box width comes from a variant of the message ending in an ASCII mark,
                     // plus 8 px of padding, and is centred on x 77.
                     int strW = smallFont.stringWidth("\u62a5~~\u767d\u5a18\u5b50\u53c8\u5f15\u6c34\u6765\u653b\u4e86!") + 8;

                     g.setColor(255, 255, 255);
                     g.fillRoundRect(GameUtils.offsetX + 77 - (strW >> 1), textY - 4, strW, lineH + 6, 8, 8);
                     g.setColor(0, 128 - 80, 0);

                     g.drawRoundRect(GameUtils.offsetX + 77 - (strW >> 1), textY - 4, strW, lineH + 6, 8, 8);
                     g.setColor(6697728);
                     g.drawString(s, 0, textY, 0);
                     g.drawImage(thumbIcon, GameUtils.offsetX + 77, textY + lineH + 5, 17);
                     break;
                  }
                  // Praise is shown for praiseTimer paints; the amount shown depends on
                  // rewardTier.
                  if (praiseTimer > 0) {
                     --praiseTimer;

                     String s = "\u505a\u7684\u597d\uff01";
                     g.setFont(mainFont);
                     int lineH = mainFont.getHeight();
                     int midY = GameUtils.offsetY + 48;
                     int textY = midY - (lineH >> 1);

                     int strW = mainFont.stringWidth(s) + 8;

                     g.setColor(255, 255, 255);
                     g.fillRoundRect(GameUtils.offsetX + 77 - (strW >> 1), textY - 4, strW, lineH + 6, 8, 8);
                     g.setColor(0, 128 - 80, 0);

                     g.drawRoundRect(GameUtils.offsetX + 77 - (strW >> 1), textY - 4, strW, lineH + 6, 8, 8);
                     g.setColor(6697728);
                     if (rewardTier == 1) {
                        g.drawString("150 \u5206\u5956\u52b1", GameUtils.offsetX + 77, textY, 17);

                     } else if (rewardTier == 2) {
                        g.drawString("450 \u5206\u5956\u52b1", GameUtils.offsetX + 77, textY, 17);
                     }

                     break;

                  }

               }

               break;
            case 3:
               drawNameEntry(g);
               break;
            case 4:
               drawHighScores(g);
               break;
            case 5:
               drawOptions(g);
               break;
            case 2:
               if (introBackground != null) {
                  g.drawImage(introBackground, 0, 0, 0);
                  // This sleep runs inside paint, so every intro frame holds the painting thread
                  // for 400 ms.
                  try {
                     Thread.sleep(400);
                  } catch (InterruptedException iex) {
                  }
                  ++introBeat;
                  // introBeat wraps at 8, and % 4 picks the digit, so the four images repeat twice
                  // per cycle.
                  if (introBeat % 8 == 0) {
                     introBeat = 0;
                  }
                  if (introBeat % 4 == 1) {
                     g.drawImage(introDigit1, 0, 155, 0);
                     System.out.println("1");
                  } else if (introBeat % 4 == 2) {
                     System.out.println("2");
                     g.drawImage(introDigit2, 0, 155, 0);
                  } else if (introBeat % 4 == 3) {
                     System.out.println("3");
                     g.drawImage(introDigit3, 0, 155, 0);
                  } else if (introBeat % 4 == 0) {
                     g.drawImage(introDigit4, 0, 155, 0);
                     System.out.println("4");
                  }
                  g.drawImage(introLogo, 45, 180, 0);
               }
               if (glowActive) {
                  // The glow level bounces: at 256 or more it drops to 128 and the step becomes
                  // -step + 96; below 0 it is set to 0 and the step is negated.
                  glowLevel += glowStep;
                  if (glowLevel >= 256) {
                     glowStep = -glowStep + 96;
                     glowLevel = 256 - 128;

                  } else if (glowLevel < 0) {
                     glowStep = -glowStep;
                     glowLevel = 0;
                  }

                  g.setColor(glowLevel, glowStep, glowLevel);
               }
               break;

            case 8:
               // The help screen reads its own page keys while painting: up shows page 0 and down
               // page 1.
               if (consumeEitherKey(20, 2)) {
                  pageIndex = 0;
               }
               if (consumeEitherKey(19, 8)) {
                  pageIndex = 1;
               }
               int lineHeight2 = mainFont.getHeight() + 2;
               int titleY2 = 0;
               g.setColor(255, 255, 255);
               g.fillRect(0, 0, 176, 204);

               // Page 0 is a nine-line text block at x 16 with lines spaced font height + 2.
               if (pageIndex == 0) {
                  titleY2 = 4 - 2;
                  g.setColor(6697728);
                  g.drawString("\u767d\u5a18\u5b50\u4e3a\u6551\u90ce\u541b\u4e0d\u60dc\u5f15", 8 * 2, titleY2, 0);

                  titleY2 += lineHeight2;
                  g.drawString("\u897f\u6e56\u4e4b\u6c34\u6f2b\u5411\u91d1\u5c71\u5bfa. ", 8 * 2, titleY2, 0);
                  titleY2 += lineHeight2;
                  g.drawString("\u6cd5\u6d77\u53ea\u80fd\u7528\u5c3d\u5404\u79cd\u5f62\u72b6", 8 * 2, titleY2, 0);

                  titleY2 += lineHeight2;
                  g.drawString("\u7684\u7816\u5934\u6321\u4f4f\u6765\u52bf\u6c79\u6d8c\u7684", 8 * 2, titleY2, 0);

                  titleY2 += lineHeight2;
                  g.drawString("\u6d2a\u6c34,\u6bd4\u6cd5\u6597\u6cd5,\u8fd8\u8981\u6709", 8 * 2, titleY2, 0);

                  titleY2 += lineHeight2;
                  g.drawString("\u667a\u6167\u7684\u5934\u8111, \u7a76\u7adf\u662f", 8 * 2, titleY2, 0);

                  titleY2 += lineHeight2;
                  g.drawString("\u767d\u86c7\u5a18\u5b50\u88ab\u9547\u4e8e\u96f7\u5cf0\u5854", 8 * 2, titleY2, 0);
                  titleY2 += lineHeight2;
                  g.drawString("\u4e0b\u8fd8\u662f\u6cd5\u6d77\u88ab\u6ed4\u6ed4\u6d4a\u6d6a", 8 * 2, titleY2, 0);
                  titleY2 += lineHeight2;
                  g.drawString("\u6df9\u6ca1\u91d1\u5c71, \u9041\u8eab\u5165\u87f9\u8179?", 8 * 2, titleY2, 0);
               } else {
                  // Page 1 starts 34 px down and lists the controls centred on the screen middle.
                  titleY2 += 20 - 6 + 20;
                  g.setColor(6697728);
                  g.drawString("\u5de6/\u53f3 - 4/6\u952e \u6216 \u5de6/\u53f3", GameUtils.halfWidth, titleY2, 17);

                  titleY2 += lineHeight2;
                  g.drawString("\u8df3/\u4e0b - 2/8\u952e \u6216 \u4e0a/\u4e0b", GameUtils.halfWidth, titleY2, 17);

                  titleY2 += lineHeight2;
                  g.drawString("\u65cb\u8f6c - 0\u952e", GameUtils.halfWidth, titleY2, 17);

                  titleY2 += lineHeight2;
                  g.drawString("\u9009\u62e9/\u653e\u7f6e - \u5de6\u8f6f\u952e/\u9009\u62e9\u62165\u952e", GameUtils.halfWidth, titleY2, 17);

                  titleY2 += lineHeight2;
                  g.drawString("\u4e22\u5f03 - 9\u952e", GameUtils.halfWidth, titleY2, 17);

                  titleY2 += lineHeight2;
                  g.drawString("\u6682\u505c - \u5de6\u8f6f\u952e", GameUtils.halfWidth, titleY2, 17);
                  titleY2 += lineHeight2;
               }

               break;

            case 9:
               int lineHeight3 = mainFont.getHeight() + 2;
               // Centres a four-line block vertically, with lines font height + 2 apart.
               int titleY3 = GameUtils.halfHeight - (lineHeight3 * 4 >> 1);
               g.setColor(255, 255, 255);
               g.fillRect(0, 0, 176, 208);
               g.setColor(6697728);
               g.drawString("\u5173\u4e8e\u6e38\u620f", GameUtils.halfWidth, titleY3, 17);
               titleY3 += lineHeight3;
               g.drawString("\u6e38\u620f\u7248\u672c\uff1a1.0", GameUtils.halfWidth, titleY3, 17);
               titleY3 += lineHeight3;
               g.drawString("\u793a\u4f8b\u8f6f\u4ef6", GameUtils.halfWidth, titleY3, 17);
               titleY3 += lineHeight3;
               g.drawString("\u5de5\u4f5c\u5ba4", GameUtils.halfWidth, titleY3, 17);
               titleY3 += lineHeight3;
               g.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a", GameUtils.halfWidth, titleY3, 17);
               titleY3 += lineHeight3;
               g.drawString("000-00000000", GameUtils.halfWidth, titleY3, 17);

               break;

         }
      }
   }

   /**
    * Draws the clock digits and score over the field; the icon block runs every paint because
    * hudDirty is set just before it is tested.
    */
   public void drawHud(Graphics g) {
      g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);

      hudDirty = true;
      g.setColor(16777215);
      if (hudDirty) {
         hudDirty = false;

         g.drawImage(scoreIcon, 130, 5, 20);

         g.drawImage(timeIcon, 11, 5, 20);

         g.drawImage(dotsIcon, 16, 17, 20);
      }

      // Each clock digit is drawn through a 10 px clip with the strip shifted by digit * 10;
      // minute digit 3 draws the strip at x 5 - 30 = -25, so glyph 3 lands in the window at x 5.
      g.setClip(5, 17, 10, 10);
      g.drawImage(numberSprites, 5 - (minuteDigit * 10), 17, 20);

      g.setClip(21, 17, 10, 10);
      g.drawImage(numberSprites, 21 - (secondTens * 10), 17, 20);

      g.setClip(31, 17, 10, 10);
      g.drawImage(numberSprites, 31 - (secondOnes * 10), 17, 20);
      g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);

      drawNumber(g, score, 130, 17);
      g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);

   }

   /**
    * Draws value in decimal from numberSprites at (x, y), advancing 8 px per digit while each clip
    * is 10 px wide; 125 at x 130 puts its digits at 130, 138 and 146.
    */
   public void drawNumber(Graphics g, int value, int x, int y) {
      String str = Integer.toString(value);
      int length = str.length();
      g.translate(x, y);

      for (int i = 0; i < length; ++i) {
         // Subtracting 48 ('0') gives the digit, times 10 for its offset in the strip.
         int digit = (str.charAt(i) - 48) * 10;
         g.setClip(0, 0, 10, 10);
         g.drawImage(numberSprites, -digit, 0, 20);
         g.translate(8, 0);
      }
      // Resets the translation to the origin, not to what it was before the call.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
   }

   /**
    * Raises the water by 1 px after each riseTimer period unless a game-over or flood-warning
    * timer is running, then updates the blink flag and checks whether the water has reached the
    * stack.
    */
   public static final void updateFloodLevel() {
      if (gameOverTimer != 0) {
         blinkReady = false;

         return;

      }
      if (floodWarnTimer != 0) {
         blinkReady = false;

         return;
      }

      // riseTimer-- tests the old value, so after a reload of 50 the rise happens about every 52
      // frames; from roundNumber 2 onward the reload shrinks by (roundNumber >> 1) & 15, at most
      // 15.
      if (riseTimer-- < 0) {
         riseTimer = (50 - ((roundNumber >> 1) & 15));
         ++riseHeight;
         level = riseHeight * 2 / 11;
         // Row index just above the water line; riseHeight 16 gives (600 - 11) / 25 = 23.
         int rowA = (600 - (riseHeight - 5)) / 25;
         blinkReady = playField.hasFreeCell(rowA, false);

         int rowB = (600 - (riseHeight - 6)) / 25;
         if (playField.hasFreeCell(rowB, true)) {
            GameUtils.onSizeChanged(10, 100);
            // A free cell in row rowB while PlayField.topRow is below that row ends the game: the
            // piece is lost and the 150-frame game-over countdown starts.
            if (PlayField.topRow > rowB) {
               System.out.println("22222222" + rowB);
               carriedPiece = -1;
               gameOverTimer = 150;
               GameUtils.onSizeChanged(20, 500);
            }
         }
      }
   }

   /**
    * Counts startCountdown down by one and returns true if it was still running, false once it is
    * 0.
    */
   public static boolean tickStartCountdown() {
      if (startCountdown != 0) {
         --startCountdown;
         return true;
      }
      return false;
   }

   /**
    * One frame of player logic: start countdown and flood warning freeze it, phase 4 rises alone,
    * otherwise it catches pieces, runs the phase step, handles carry keys and horizontal moves,
    * and finally picks phase 0 or 1 from the ground below.
    */
   public static final void updatePlayer() {
      if (startCountdown != 0) {
         tickStartCountdown();

         return;

      }
      if (floodWarnTimer != 0) {
         return;
      }
      if (phase == 4) {
         facing = 0;
         animFrame = 4;
         playerY -= 8;
         // Rising ends once the player is above (topRow - 4) * 16; with topRow 10 that is y 96.
         // The lift is left at the player's feet and the player falls from there.
         if (playerY < (PlayField.topRow - 4) * 16) {
            phase = 1;
            animFrame = 6;
            liftX = playerX + 11;
            liftY = playerY + 35;

         }

         return;

      }
      // Catching is tried only empty-handed and outside phase 3; a catch starts the piece flash at
      // full brightness fading by 16 per step.
      if ((carriedPiece == -1) && (phase != 3) && (gameOverTimer == 0)) {
         fallingDrops.checkCatch();
         if (carriedPiece != -1) {
            PlayField.flashColor = 255;
            PlayField.flashStep = -16;
         }
      }
      switch (phase) {
         case 1:
            playerY += 4;
            if (carriedPiece == -1) {
               animFrame = 6;

            } else {
               animFrame = 5;
            }

            // Falling into the water (within 20 px of 600 - riseHeight, e.g. below 564 when
            // riseHeight is 16) drops the piece and switches to phase 4 with y aligned down to a
            // multiple of 8.
            int limit = (600 - riseHeight);
            if (playerY > limit - 20) {
               carriedPiece = -1;
               phase = 4;
               playerY &= ~7;
               GameUtils.onSizeChanged(25, 250);
               return;
            }
            break;
         case 2:
            if (carriedPiece == -1) {
               animFrame = 4;

            } else {
               animFrame = 5;
            }

            // hopIndex is advanced before the sentinel test, so the step reaching 32768 is never
            // added to playerY.
            playerY += hopOffsets[hopIndex];
            ++hopIndex;
            if (hopOffsets[hopIndex] == 32768) {
               phase = 1;
               if (carriedPiece == -1) {
                  animFrame = 6;

               } else {
                  animFrame = 5;
               }

            }
            break;
         case 0:
            if (gameOverTimer == 0) {
               // Hop and down keys are read from keyStates without clearing, so holding down moves
               // 8 px every frame.
               if ((canvas.keyStates[20]) || (canvas.keyStates[2])) {
                  hopIndex = 0;
                  phase = 2;
               }
               if ((canvas.keyStates[19]) || (canvas.keyStates[8])) {
                  playerY += 8;
                  pushBlocked = false;
               }
            }

            if (carriedPiece == -1) {
               animFrame = 0;

            } else {
               animFrame = 1;
            }

            break;
         case 3:
            animFrame = 11;
            // Phase 3 uses the same pre-advance sentinel test as the hop, so the player rises the
            // 77 px of dropOffsets and then falls.
            playerY += dropOffsets[hopIndex++];
            if (dropOffsets[hopIndex] == 32768) {
               phase = 1;
               animFrame = 6;

            }
            break;
      }
      if (carriedPiece != -1) {
         if (consumeKey(5)) {
            // The piece index is carriedPiece * 4 + rotation, giving four rotations per piece kind.
            // It is placed only if computeGhost reports a fit; the player then aligns to 8 px and
            // rises.
            if (playField.computeGhost((carriedPiece << 2) + pieceRotation, playerX, playerY)) {
               // After placing, the player is empty-handed with y aligned to 8 px and starts the
               // phase-3 rise.
               playField.placePiece((carriedPiece << 2) + pieceRotation);
               carriedPiece = -1;
               hopIndex = 0;
               playerY &= ~7;
               phase = 3;
            }
         }

         // Key 0 turns the piece; masking with & 3 wraps 3 + 1 to 0 and 0 - 1 to 3.
         if (consumeKey(0)) {
            ++pieceRotation;
            pieceRotation &= 3;
         }
         if (consumeKey(0)) {
            --pieceRotation;
            pieceRotation &= 3;
         }
         // Key 9 throws the carried piece away as a falling drop from spawnX.
         if (consumeKey(9)) {
            if (carriedPiece != -1) {
               fallingDrops.spawn(spawnX, carriedPiece);
               carriedPiece = -1;
            }
         }
      }
      if (phase != 3) {
         if ((canvas.keyStates[18]) || (canvas.keyStates[4])) {
            facing = 1;
            // Left moves 4 px a frame, stopped by a block when pushBlocked is set and clamped at
            // -8; the frame chosen depends on phase and on carrying.
            playerX -= 4;
            if ((pushBlocked) && (playField.hasBlockAt(playerX, playerY))) {
               playerX += 4;
            }

            if (playerX < -8) {
               playerX = -8;
            }

            if (phase == 1) {
               if (carriedPiece == -1) {
                  animFrame = 9;

               } else {
                  animFrame = 10;
               }

            } else if (phase == 2) {
               if (carriedPiece == -1) {
                  animFrame = 7;

               } else {
                  animFrame = 8;
               }

            } else if (carriedPiece == -1) {
               animFrame = 2;

            } else {
               animFrame = 3;
            }

         }

         if ((canvas.keyStates[17]) || (canvas.keyStates[6])) {
            facing = 0;
            playerX += 4;
            if ((pushBlocked) && (playField.isSolidAt(playerX, playerY))) {
               playerX -= 4;
            }

            // Right is clamped at 132 (176 - 44), the furthest x at which the sprite stays in the
            // field.
            if (playerX > 176 - 44) {
               playerX = (176 - 44);
            }

            if (phase == 1) {
               if (carriedPiece == -1) {
                  animFrame = 9;

               } else {
                  animFrame = 10;
               }

            } else if (phase == 2) {
               if (carriedPiece == -1) {
                  animFrame = 7;

               } else {
                  animFrame = 8;
               }

            } else if (carriedPiece == -1) {
               animFrame = 2;

            } else {
               animFrame = 3;
            }

         }
      }

      // Standing and falling switch from the field test: free space below makes the player fall,
      // otherwise they stand.
      if ((phase == 0) || (phase == 1)) {
         if (playField.isFreeAt(playerX, playerY)) {
            phase = 1;

         } else {
            phase = 0;
         }

      }
   }

   /**
    * Sets the vertical scroll from the player position and draws the background with one third of
    * that scroll, so it moves slower than the field.
    */
   public void drawBackground(Graphics g) {
      g.setColor(8421504);
      g.fillRect(0, 0, 176, 220);
      // The scroll keeps the player 72 px below the top, clamped to 0..431; playerY 300 gives a
      // scroll of 228.
      int verticalOffset = playerY - 72;
      if (verticalOffset < 0) {
         verticalOffset = 0;
      }

      int maxOffset = 432 - 1;
      if (verticalOffset > maxOffset) {
         verticalOffset = maxOffset;
      }
      SmsPurchaseCanvas.spriteOffsetY = verticalOffset;
      scrollY = verticalOffset;
      int bgOffsetY = -((verticalOffset >> 2) % 16);
      int tileOffsetY = verticalOffset / 3;

      int tileY = 0;
      int tileX;
      int tileW = gameBackground.getWidth();
      // An image at least 80 px wide is drawn once, centred; a narrower one is tiled in two
      // centred columns down the screen.
      if (tileW >= 80) {
         tileX = (176 - tileW) / 2;
         g.drawImage(gameBackground, tileX, -tileOffsetY + 50, 20);
      } else {
         tileX = tileW;
         int tileH = gameBackground.getHeight();
         // The modulo keeps the first tile starting at or above the top, so the columns always
         // cover the screen.
         tileY = -(tileOffsetY % tileH);
         int startX = (176 - tileX * 2) / 2;
         while (tileY < 204) {
            g.drawImage(gameBackground, startX, tileY + 70, 20);
            g.drawImage(gameBackground, startX + tileX, tileY + 70, 20);

            tileY += tileH;
         }
      }
   }

   /**
    * Blends fadeColor from the four colour arrays by height (0..323) and phaseIndex (0..7). Height
    * 162 and phase 0 give fixedHeight 500 and channel 0 = (6 * 500 + 205 * 500) / 1000 = 105.
    */
   public static void computeSkyColor(int phaseIndex, int elapsedHeight) {
      int r = 0;
      int g = 0;
      if (elapsedHeight > gradientRange - 1) {
         elapsedHeight = gradientRange - 1;
      }
      if (elapsedHeight < 0) {
         elapsedHeight = 0;
      }
      // blends in fixed point with 1000 as one
      int fixedHeight = 1000 * elapsedHeight / gradientRange;
      int fixedInv = 1000 - fixedHeight;
      // phaseIndex 0 gives only the first blend and 7 only the second; values outside 0..7 are not
      // clamped.
      int phaseAlpha = 1000 * phaseIndex / 7;
      int phaseInv = 1000 - phaseAlpha;
      for (int channel = 0; channel < 3; ++channel) {
         int lowBlend = (colorHighA[channel] * fixedHeight + colorHighB[channel] * fixedInv) / 1000;
         int highBlend = (colorLowA[channel] * fixedHeight + colorLowB[channel] * fixedInv) / 1000;
         fadeColor[channel] = (lowBlend * phaseInv + highBlend * phaseAlpha) / 1000;
      }
   }

   /**
    * Resets every per-round value; run calls it after resetState for the first round and the game
    * loop calls it for each later round.
    */
   public void resetRound() {
      inputTrackPos = 0;
      praiseTimer = -1;
      playField.reset();
      fallingDrops.reset();
      playerX = (176 - frameImages[0].getWidth()) / 2 - spriteOffsets[0];
      // The player starts 3/4 of the ladder image's width down, less 2 px, in phase 1 so it falls
      // onto the field.
      playerY = (ladderImage.getWidth() * 3 / 4) - 2;
      riseHeight = 16;
      level = riseHeight * 2 / 11;
      stackHeight = 4;
      // The first water rise waits 110 - roundNumber * 15 - 10 frames: 85 in round 1, 10 in round
      // 6; from round 7 the value would be negative, so it is reset to 100.
      riseTimer = (110 - roundNumber * 15) - 10;
      if (riseTimer < 0) {
         riseTimer = (110 - 10);

      }

      blinkReady = false;
      // 625 is past the 616 limit, so no lift is drawn until phase 4 places one.
      liftY = (45 + 30) - 50 + 600;
      carriedPiece = -1;
      facing = 0;
      animFrame = 5;
      startCountdown = 60;
      hudDirty = true;
      scoreChanged = true;
      secondOnes = 0;
      secondTens = 0;
      minuteDigit = 0;
      timerRunning = true;
      inSubMenu = false;
      glowLevel = 0;
      gameActive = true;
      phase = 1;
      frameCount = 0;
      gameOverTimer = 0;
      floodWarnTimer = 0;

      incompleteRows = 0;
      hudDirty = true;
      scoreChanged = true;
      // Switches rendering to the play field; the start countdown of 60 frames runs before the
      // player moves.
      screenState = 0;
   }

   /**
    * Fills data completely from the named resource at the jar root; any failure, such as a missing
    * or short file, becomes a RuntimeException naming the path.
    */
   public void readResource(String fname, byte[] data) {
      fname = "/" + fname;
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(fname));
         in.readFully(data);
         in.close();
         SmsPurchaseCanvas.countLoadingStep();
      } catch (Exception ex) {
         throw new RuntimeException("Cannot find file " + ex + " " + fname);
      }
   }

   /**
    * Runs its own loop on the game thread at about 30 frames a second until the confirm cell is
    * chosen, writing up to four letters into nameEntry. Unused positions end as spaces.
    */
   void enterName() {
      nameLength = 0;
      nameCursor = 0;
      prevCol = 0;
      cursorCol = 0;
      prevRow = 0;
      cursorRow = 0;
      nameEntry = new StringBuffer();
      nameEntry.ensureCapacity(4);
      nameEntry.setLength(4);
      for (int i = 0; i < 4; ++i) {
         nameEntry.setCharAt(i, '-');
      }

      screenState = 3;
      nameDirty = true;
      boolean done = false;
      while (!done) {
         if (shuttingDown) {
            return;
         }

         long time = System.currentTimeMillis();

         // Select (15 or 5) at row 3, column 5 deletes the last letter, at column 6 confirms, and
         // on any other cell appends its letter while fewer than four are entered.
         if (consumeEitherKey(15, 5)) {
            if ((cursorRow == 3) && (cursorCol == 5)) {
               if (nameLength != 0) {
                  --nameLength;
                  nameEntry.setCharAt(nameLength, '-');
               }

            } else if ((cursorRow == 3) && (cursorCol == 6)) {
               done = true;

            } else {
               // Cells before the two icons cover indices 0..25, so the letter is always A to Z;
               // row 3, column 4 is 65 + 25, 'Z'.
               currentLetter = (char) (65 + cursorRow * 7 + cursorCol);
               if (nameLength < 4) {
                  nameEntry.setCharAt(nameLength, currentLetter);
                  ++nameLength;
               }
            }

         }
         // Remembers this frame's cell so the next paint can erase the old cursor outline.
         prevRow = cursorRow;
         prevCol = cursorCol;

         if (consumeEitherKey(20, 2)) {
            --cursorRow;
            if (cursorRow < 0) {
               cursorRow = 3;
            }
            if (cursorRow > 3) {
               cursorRow = 0;
            }

         }

         if (consumeEitherKey(19, 8)) {
            ++cursorRow;
            if (cursorRow < 0) {
               cursorRow = 3;
            }
            if (cursorRow > 3) {
               cursorRow = 0;
            }

         }

         if (consumeEitherKey(18, 4)) {
            --cursorCol;
            if (cursorCol < 0) {
               cursorCol = 6;
            }
            if (cursorCol > 6) {
               cursorCol = 0;
            }

         }

         if (consumeEitherKey(17, 6)) {
            ++cursorCol;
            if (cursorCol < 0) {
               cursorCol = 6;
            }
            if (cursorCol > 6) {
               cursorCol = 0;
            }

         }

         flushScreen();

         // 1000L / 30 is 33 ms in integer division, so each name-entry frame takes at least 33 ms.
         while (System.currentTimeMillis() - time < 1000L / 30) {
            Thread.yield();
         }

      }

      for (int i = 0; i < 4; ++i) {
         if (nameEntry.charAt(i) == '-') {
            nameEntry.setCharAt(i, ' ');

         }

      }

      resetState();
      System.gc();
   }

   /**
    * Draws the grid in full only when nameDirty; otherwise it erases the previous cell, redraws
    * its letter and outlines the current one, then redraws the icons, prompt and name line.
    */
   void drawNameEntry(Graphics g) {
      g.setFont(mainFont);
      // Cells are the width of 'W' plus 6 px, and the 7 by 4 grid is centred on the screen middle.
      int cellW = mainFont.charWidth('W') + 6;
      int cellH = mainFont.getHeight() + 7;
      int baseX = GameUtils.halfWidth - (cellW * 7 >> 1);
      int baseY = GameUtils.halfHeight - ((cellH * 4) >> 1);

      if (nameDirty) {
         nameDirty = false;
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
         g.setColor(255, 255, 0);
         for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 7; ++col) {
               g.drawString(new String(alphabetChars, row * 7 + col, 1), baseX + cellW * col, baseY + cellH * row, 20);
            }

         }

      }

      // redraws the previously selected cell without the cursor
      g.setColor(0, 0, 0);
      g.fillRect(baseX + prevCol * cellW - 4, baseY + prevRow * cellH - 3, cellW + 1, cellH + 1);
      g.setColor(255, 255, 0);
      g.drawString(new String(alphabetChars, prevRow * 7 + prevCol, 1), baseX + cellW * prevCol, baseY + cellH * prevRow, 20);
      g.setColor(255, 0, 0);
      g.drawRect(baseX + cursorCol * cellW - 4, baseY + cursorRow * cellH - 3, cellW, cellH);
      g.drawImage(backspaceKey, baseX + cellW * 5 - 2, baseY + cellH * 3, 20);
      g.drawImage(confirmKey, baseX + cellW * 6 - 2, baseY + cellH * 3, 20);
      g.setColor(20, 128, 255);
      int nameScrollY = GameUtils.halfHeight - ((cellH * 4) >> 1) - (cellH + 2);
      g.drawString("\u8f93\u5165\u4f60\u7684\u540d\u5b57", GameUtils.halfWidth, nameScrollY, 17);
      nameScrollY = GameUtils.halfHeight + ((cellH * 4) >> 1) + 2;
      g.setColor(0, 0, 0);
      g.fillRect(GameUtils.offsetX, nameScrollY, GameUtils.screenWidth, cellH);
      g.setColor(255, 255, 255);
      g.drawString(nameEntry.toString(), GameUtils.halfWidth, nameScrollY, 17);
   }

   /**
    * Draws a title, five rank/name/score rows and a continue line, centred as a seven-line block.
    */
   void drawHighScores(Graphics g) {
      clearScreen(g, tickCounter);
      g.setFont(menuFont);
      int lineH = menuFont.getHeight();
      int boxH = (7 * lineH) + 2 + 2;
      int boxY = GameUtils.halfHeight - (boxH >> 1);
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, 176, 208);
      int textY = boxY;
      g.setColor(6697728);
      g.drawString("\u9ad8\u5206\u699c", GameUtils.halfWidth, textY, 17);
      textY += (lineH + 2);
      for (int entry = 0; entry < 5; ++entry) {
         g.setColor(128, 128, 128);
         g.drawString(Integer.toString(entry + 1), GameUtils.offsetX + 44, textY, 20);
         g.drawString(playerNames[entry].toString(), GameUtils.offsetX + 60, textY, 20);
         g.drawString(Integer.toString(highScores[entry]), GameUtils.offsetX + 104, textY, 20);
         textY += lineH;
      }

      textY += 2;
      g.setColor(6697728);
      g.drawString("\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed", GameUtils.halfWidth, textY, 17);
   }

   /**
    * Draws the options page with only the sound line; the box width comes from the width of a
    * fixed label string plus 24 px.
    */
   void drawOptions(Graphics g) {
      clearScreen(g, tickCounter);
      g.setFont(smallFont);
      int lineH = smallFont.getHeight();
      int boxH = (4 * lineH) + 2 + 2;

      String soundLabel = "VibratePaused";
      int subWidth = smallFont.stringWidth(soundLabel);
      int boxW = subWidth + 24;
      int boxY = GameUtils.halfHeight - (boxH >> 1);
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, 176, 208);
      int textY = boxY;
      g.setColor(6697728);
      g.drawString("\u9009\u9879", GameUtils.halfWidth, textY, 17);
      textY += (lineH + 8);
      int highlightSound;
      int highlightVibrate;
      if (optionIndex == 0) {
         highlightSound = 0;
         highlightVibrate = 128;

      } else {
         highlightSound = 128;
         highlightVibrate = 0;
      }

      g.setColor(6697728);
      g.drawString("\u58f0\u97f3", GameUtils.halfWidth - (boxW >> 1) + 4, textY, 20);
      if (GameUtils.soundVolume != 0) {
         g.setColor(57, 3, 245);
         soundLabel = "\u5f00";
      } else {
         g.setColor(57, 3, 245);
         soundLabel = "\u5173";
      }
      g.drawString(soundLabel, GameUtils.halfWidth + (boxW >> 1) - 12, textY, 24);

      textY += lineH;

      textY += 8;
      g.setColor(6697728);
      g.drawString("\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed", GameUtils.halfWidth, textY, 17);
   }

   public void pauseApp() {
   }

   /**
    * Fills the whole screen black; t is not used.
    */
   public final void clearScreen(Graphics g, int t) {
      g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);

      g.setColor(0, 0, 0);

      g.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
   }

   /**
    * Reports whether either key is down and clears both, so one press acts once; keys read
    * straight from keyStates elsewhere repeat every frame while held.
    */
   public static boolean consumeEitherKey(int key, int altKey) {
      if ((canvas.keyStates[key]) || (canvas.keyStates[altKey])) {
         canvas.keyStates[key] = false;

         canvas.keyStates[altKey] = false;

         return true;
      }
      return false;
   }

   /**
    * Reports whether the key is down and clears it, so one press acts once.
    */
   public static boolean consumeKey(int key) {
      if (canvas.keyStates[key]) {
         canvas.keyStates[key] = false;

         return true;

      }
      return false;
   }

   /**
    * Plays back one demo frame: seven bytes, in order, set keys 2, 8, 4, 6, 0, 5 and 9, where any
    * non-zero byte means pressed.
    */
   public void readInputTrack() {
      boolean key = true;
      if (inputTrack[(inputTrackPos++)] == 0) {
         key = false;
      }

      canvas.keyStates[2] = key;
      key = true;
      if (inputTrack[(inputTrackPos++)] == 0) {
         key = false;
      }

      canvas.keyStates[8] = key;
      key = true;
      if (inputTrack[(inputTrackPos++)] == 0) {
         key = false;
      }

      canvas.keyStates[4] = key;
      key = true;
      if (inputTrack[(inputTrackPos++)] == 0) {
         key = false;
      }

      canvas.keyStates[6] = key;
      key = true;
      if (inputTrack[(inputTrackPos++)] == 0) {
         key = false;
      }

      canvas.keyStates[0] = key;
      key = true;
      if (inputTrack[(inputTrackPos++)] == 0) {
         key = false;
      }

      canvas.keyStates[5] = key;
      key = true;
      if (inputTrack[(inputTrackPos++)] == 0) {
         key = false;
      }
      canvas.keyStates[9] = key;
   }

   /**
    * Switches to the blank state 127, clears the intro counters and, when a canvas exists,
    * repaints once before a garbage collection.
    */
   public void resetState() {
      screenState = 127;
      repaintNeeded = true;
      menuTicks = 0;
      introTicks = 0;
      introPhase = 0;
      if (canvas != null) {
         waitFrames(0L);
      }
      System.gc();
   }

   /**
    * When called from outside, it sets shuttingDown and waits for the game thread to see it and
    * return; when run calls it the flag is already set, so there is no join of the thread on
    * itself. Then it releases resources and notifies the platform.
    */
   public void destroyApp(boolean unconditional) {
      if (!shuttingDown) {
         shuttingDown = true;
         try {
            gameThread.join();
         } catch (InterruptedException exception) {
         }
      }
      resetState();
      GameUtils.random = null;
      inputTrack = null;
      gameThread = null;
      mapData = null;
      // The clock is cancelled before its owner's state is cleared.
      if (clockTimer != null)
         clockTimer.cancel();
      clockTimer = null;
      Display.getDisplay(this).setCurrent(null);

      recordStore = null;
      numberSprites = null;
      spareImageB = null;
      spareImageC = null;
      scoreIcon = null;
      timeIcon = null;
      dotsIcon = null;
      spareImageD = null;
      introLogo = null;
      ladderImage = null;
      readyBanner = null;
      thumbIcon = null;
      waterTile = null;
      introDigit1 = null;
      introDigit2 = null;
      introDigit3 = null;
      introDigit4 = null;
      liftImage = null;
      confirmKey = null;
      backspaceKey = null;
      gameBackground = null;
      headMusic = null;
      playMusic = null;
      spareImageE = null;
      spareImageF = null;
      spareImageG = null;
      pauseMenuImage = null;
      pauseHighlightImage = null;
      soundSwitchImage = null;
      for (int i = 0; i < 12; ++i) {
         frameImages[i] = null;
         frameImagesLeft[i] = null;
      }

      rankIds = null;
      highScores = null;
      playerNames = null;
      if (playField != null) {
         playField.dispose();
         playField = null;

      }
      if (fallingDrops != null) {
         fallingDrops.release();
         fallingDrops = null;

      }
      if (canvas != null) {
         canvas.releaseResources();
         canvas = null;
      }
      GameUtils.collectGarbage();
      notifyDestroyed();
   }

   /**
    * Fills the defaults, lets loadHighScores replace them from storage, then saves so the record
    * exists for later saves.
    */
   public void initHighScores() {
      rankIds = new int[5];
      highScores = new int[5];
      playerNames = new StringBuffer[5];
      for (int i = 0; i < 5; ++i) {
         playerNames[i] = new StringBuffer(defaultNames[i]);
         playerNames[i].ensureCapacity(4);
         playerNames[i].setLength(4);
         rankIds[i] = i;
         // Defaults fall by 25 per rank: 200, 175, 150, 125, 100.
         highScores[i] = 200 - (i * 25);
      }

      loadHighScores();
      saveHighScores();
   }

   public void loadHighScores() {
      try {
         recordStore = RecordStore.openRecordStore("Eggo", true);
         // Record layout: int sound volume, int vibration, then five groups of int rank id, int
         // score and a UTF name. saveHighScores writes the same order, so the two must change
         // together.
         byte[] pref = recordStore.getRecord(1);
         ByteArrayInputStream bais = new ByteArrayInputStream(pref);
         DataInputStream dis = new DataInputStream(bais);
         GameUtils.soundVolume = dis.readInt();
         GameUtils.vibration = dis.readInt();
         for (int i = 0; i < 5; ++i) {
            rankIds[i] = dis.readInt();
            highScores[i] = dis.readInt();
            String name = dis.readUTF();
            // The stored name is put in front of the default and the buffer cut to four
            // characters, so only the stored name's first four characters remain.
            playerNames[i].insert(0, name);
            playerNames[i].setLength(4);
         }

         dis.close();
      }
      catch (Exception ex) {
         // keeps the defaults when nothing could be read
      } finally {
         try {
            recordStore.closeRecordStore();
         } catch (RecordStoreException recordstoreexception) {
         }

      }

   }

   /**
    * Writes settings and the table into one byte array and stores it as record 1; all errors are
    * ignored.
    */
   public void saveHighScores() {
      try {

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         dos.writeInt(GameUtils.soundVolume);
         dos.writeInt(GameUtils.vibration);
         for (int i = 0; i < 5; ++i) {
            dos.writeInt(rankIds[i]);
            dos.writeInt(highScores[i]);
            dos.writeUTF(playerNames[i].toString());
         }

         byte[] data = baos.toByteArray();
         dos.close();
         recordStore = RecordStore.openRecordStore("Eggo", true);
         try {
            // getRecord throws when record 1 is missing, and the record is then added; setRecord
            // below writes the data again in both cases.
            recordStore.getRecord(1);
         } catch (Exception ex) {
            recordStore.addRecord(data, 0, data.length);
         }

         recordStore.setRecord(1, data, 0, data.length);

      } catch (Exception ex) {
      } finally {
         try {
            recordStore.closeRecordStore();
         } catch (RecordStoreException recordstoreexception) {
         }

      }

   }

   /**
    * Finds the first slot whose score is at or below the given score, shifts lower entries down
    * one (the last entry drops out) and returns that slot, or -1 if no slot qualifies. The caller
    * writes the score and name.
    */
   public int insertHighScore(int score) {
      for (int i = 0; i < 5; ++i) {
         // An equal score ranks above the old entry: with 200, 175, 150, 125, 100, a score of 150
         // returns slot 2 and moves 150 and 125 to slots 3 and 4.
         if (score >= highScores[i]) {
            if (i != 4) {
               int j = 4;
               while (j > i) {
                  highScores[j] = highScores[j - 1];
                  String name = playerNames[j - 1].toString();
                  playerNames[j].insert(0, name);
                  playerNames[j].setLength(4);
                  --j;
               }

            }
            return i;

         }
      }

      return -1;
   }

   public void clearMusicFlag() {
      musicFlag = false;
   }

   /**
    * Requests one repaint, then yields until duration milliseconds pass or shutdown begins.
    */
   public void waitFrames(long duration) {
      long t = System.currentTimeMillis();
      repaintNeeded = true;
      flushScreen();
      while ((System.currentTimeMillis() - t) < duration) {
         if (shuttingDown) {
            return;
         }
         Thread.yield();
      }

   }

   /**
    * repaint queues a paint and serviceRepaints waits until it is done, so game-thread updates and
    * painting take turns.
    */
   public static void flushScreen() {
      canvas.repaint();
      canvas.serviceRepaints();
   }

   /**
    * Repaints, then yields until 50 ms have passed since t0.
    */
   public static void limitFrameRate(long t0) {
      flushScreen();
      while (System.currentTimeMillis() - t0 < 1000L / 20) {
         Thread.yield();
      }

   }

   /**
    * Timer task that advances the play clock by one second per run, reading the owner's flags and
    * writing its digit fields, which drawHud reads.
    */
   public static class ClockTask extends TimerTask {

      private final MFMain owner;

      public void run() {
         // The clock stops while the screen is hidden, before resetRound sets timerRunning, and
         // while the pause menu is open.
         if ((!hidden) && (owner.timerRunning)) {
            if (!owner.inSubMenu) {
               ++owner.secondOnes;

               // Seconds carry into tens at 10, tens into the minute digit at 6, and the minute
               // digit wraps from 9 to 0.
               if (owner.secondOnes > 9) {
                  owner.secondOnes = 0;
                  ++owner.secondTens;
                  if (owner.secondTens > 5) {
                     owner.secondTens = 0;
                     ++owner.minuteDigit;
                     if (owner.minuteDigit > 9) {
                        owner.minuteDigit = 0;
                     }
                  }

               }

            }

         }

      }

      public ClockTask(MFMain owner) {
         super();
         this.owner = owner;
      }
   }
}
