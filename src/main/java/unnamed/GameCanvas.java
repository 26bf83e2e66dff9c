/*
 * Connects the device's input, timing and painting callbacks to a single shared GameWorld. Key and
 * pointer callbacks only record events, in bit masks and per-slot counters. Each tick() turns
 * those into onKey and onPointer calls, runs one resource-loading step or one world update, and
 * feeds time offsets back to the MIDlet. paint() draws the world, the loading bar, optional debug
 * readouts and the hidden keypad, or only the pause screen while it is up. Nearly all state is
 * static, so the methods share it across calls and across canvas instances.
 */
package unnamed;

import com.iplay.wcp20103d.WCP20103D;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: reads keys and touches, runs the game world each tick and draws it, with the
 * loading bar, the pause screen, the debug readouts and the on-screen keypad.
 */
public final class GameCanvas extends BaseCanvas implements CommandListener {

   /** Input slots: 0-20 are key bits, 21-23 hold packed pointer coordinates. */
   private static final int
   BTN_POINTER_PRESSED = 21,
   BTN_POINTER_RELEASED = 22,
   BTN_POINTER_DRAGGED = 23,
   BTN_MAX = 24;

   /**
    * Index into idleCounters of the counter that updateKeys advances by each delta and sets back
    * to 0 whenever any key or pointer event is handled. TIMER_MAX is the array size, and
    * resetTimers treats it as the upper bound.
    */
   private static final int
   TIMER_INPUT = 3,
   TIMER_MAX = 11;

   /** Upper limit of a held key's counter. */
   private static final int KEY_MAX_TICKS = 100;

   /** The width of screen in pixels. */
   public static int screenWidth;
   /** The height of screen in pixels. */
   public static int screenHeight;
   /** Half of the screen width; used for easy centering of elements. */
   public static int centerX;
   /** Half of the screen height; used for easy centering of elements. */
   public static int centerY;
   /** While false, {@link #tick tick()} does nothing. Set to true
       whenever {@link #sizeChanged sizeChanged()} runs. */
   public static boolean ready = true;
   /** Reference to the MIDlet, set in the constructor. */
   public static WCP20103D midlet;
   /** The game world. Created in {@link #initialize initialize()}. */
   public static GameWorld gameWorld;
   /** Screen shown while the game is paused. */
   private static SplashScreen splashScreen = null;
   /** Set in resumeGame(); the next tick() resumes the game world. */
   private static boolean needsResume = false;
   /** One bit per input that is currently held down. */
   public static int keyBits;
   /** An extra input bit-vector to avoid losing any transient key presses. */
   public static int pressedKeys;
   /** Each key is given an integer value based on how long the key has been held
       down. In the event a key is released, the value is reset to 0. */
   private static int[] keyStates = new int[BTN_MAX];
   /** Value of key states in previous loop iteration; useful for detecting
       when a button press is first performed. */
   public static int[] prevKeyStates = new int[BTN_MAX];
   /** If pointer events are possible. */
   public static boolean pointerSupported = false;
   /** Timers; index 3 counts the time since the last input. */
   public static int[] idleCounters = new int[TIMER_MAX];
   /** Progress of the resource loading bar. */
   public static int waitTicks = 0;
   /**
    * Total number of steps for the loading bar. drawProgressBar fills waitTicks/maxWaitTicks of
    * the bar's inner width.
    */
   public static int maxWaitTicks = 0;
   /**
    * Twelve keys that, entered in order, set Flags.cheatsEnabled. Keys arrive from keyPressed or
    * from keypad taps.
    */
   private final static int[] cheatSequence = {
                                              '#',
                                              '8',
                                              '3',
                                              '7',
                                              '8',
                                              '3',
                                              '7',
                                              '7',
                                              '6',
                                              '6',
                                              '5',
                                              '9' };
   /**
    * Number of leading cheatSequence keys matched so far. Any key that breaks the sequence resets
    * it to 0.
    */
   private static int cheatIndex = 0;
   /**
    * Bits toggled by the matched cheatCodes entries and read by paint() to choose which readouts
    * to draw.
    */
   public static int debugFlags = 0;
   private static final int DBGFLAG_SHOW_COUNTER = 0x2;
   private static final int DBGFLAG_SHOW_MEM = 0x10;
   private static final int DBGFLAG_SHOW_YOBJECTS = 0x40;
   private static final int DBGFLAG_SHOW_SOUNDMEM = 0x1000;
   /**
    * The last five keys recorded by checkCheatCode, oldest at index 0. A code matches when index 0
    * holds '#' and indices 1 to 4 equal one row of cheatCodes.
    */
   private static int[] recentKeys = new int[5];
   /**
    * Four-key codes entered after '#'. The row index selects the case in checkCheatCode's switch,
    * and only rows 0, 1, 4, 5, 6 and 12 have an effect there.
    */
   private static final int[][] cheatCodes = {
      { '1','9','7','9' },
      { '7','3','7','7' },
      { '6','6','7','9' },
      { '7','5','2','9' },
      { '2','0','0','6' },
      { '3','0','0','0' },
      { '7','8','3','7' },
      { '7','2','8','3' },
      { '4','4','6','3' },
      { '8','3','7','8' },
      { '9','6','6','6' },
      { '3','3','7','8' },
      { '7','4','6','8' },
   };
   /** Per stage: the text id and whether the text takes an argument.
       If the second value is 0, the text is loaded as it is; otherwise
       it is formatted with <code>resourceArgs[stage][variant]</code>. */
   public static final int[][] resourceTable = {
       { 147,  1 },
       { 148,  1 },
       { 326,  0 },
       { 327,  0 },
       { 328,  0 },
       { 329,  0 },
       { 330,  0 },
       { 331,  0 },
       { 332,  0 },
       { 333,  0 },
       { 334,  0 },
       { 335,  0 },
       { 336,  0 },
       { 337,  0 },
       { 151,  4 },
       { 207, 21 },
       { 24,   1 },
       { 25,   1 },
       { 176,  0 },
       { 178,  4 },
   };
   /**
    * Variant arguments per stage, indexed [stage][variant]. Each row's length matches the second
    * column of resourceTable, for example 4 for stage 14 and 21 for stage 15. A variant must stay
    * below the row's length, or currentText throws.
    */
   public static final int[][] resourceArgs = {
      { 0x36 },
      { 0x36 },
      {}, { }, { }, { }, { }, { }, { }, { }, { }, { }, { }, { },
      { 0x60, 0x61, 0x62, 0x63 },
      {  0xd0, 0xd1, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xdb, 0xdc, 0xdd, 0xde, 0xdf, 0xe0, 0xe1, 0xe2, 0xe3, 0xe4 },
      { 0x36 },
      { 0x36 },
      {},
      { 0x60, 0x61, 0x62, 0x63 },
   };


   /** Style the lists take in the bits ScrollLayout asks for. */
   public static int defaultStyle;
   /**
    * paint() draws the picked-car readouts only while this equals 13.
    */
   public static int currentScreen = -1;
   /**
    * Row of resourceTable and resourceArgs used by currentText(). It must be in the range 0 to 19.
    */
   public static int stage = 0;
   /**
    * Column of resourceArgs[stage] passed as the format argument.
    */
   public static int variant = 0;

   /** True while the pause screen is shown; key '5' or a pointer
       release dismisses it. */
   private static boolean pauseShown = false;

   /** True when the screen is wider than it is tall. */
   public static boolean landscape = false;
   /**
    * Shows a crosshair at the last pointer position. Only pointerPressed sets it, and only when
    * Flags.showPointer is set. Any release clears it.
    */
   public static boolean pointerDown = false;
   private static int lastPointerX = 0;
   private static int lastPointerY = 0;
   /** Set once the progress bar has been painted; loading only goes on after that. */
   private static boolean barDrawn = false;

   /** Key codes of the on-screen keypad cells, row by row. */
   private static final int[] keyMap = {
       '1', '2', '3',
       '4', '5', '6',
       '7', '8', '9',
       '#', '0', '*'
   };

   //=========================================================================
   // Constructors.
   //=========================================================================

   public GameCanvas(final boolean suppressKeyEvents, final WCP20103D midlet) {
      // suppressKeyEvents goes straight to BaseCanvas. midlet is stored statically so that static
      // helpers such as checkPlatform can reach it.
      super(suppressKeyEvents);
      GameCanvas.midlet = midlet;
   }

   //=========================================================================
   // Callbacks for CommandListener.
   //=========================================================================

   public final void commandAction(final Command aCommand, final Displayable aDisplayable) {
   }

   //=========================================================================
   // Callbacks for Canvas.
   //=========================================================================

   public final void initialize() {
      // Screen fields must be set before the world is built below, because the world takes
      // screenWidth and screenHeight as its size.
      applySize(getWidth(), getHeight());

      pointerSupported = hasPointerEvents();
      hasPointerMotionEvents();
      // A negative index clears every timer.
      resetTimers(-1);

      // The canvas registers itself globally here, so other code can find it after initialize()
      // and not after construction.
      CanvasRegistry.register(this);
      AppContext.canvas = this;

      // The world is built only once. Later calls to initialize() keep the existing world and its
      // state, unless destroyWorld() has cleared it.
      if (gameWorld == null) {
         gameWorld = new GameWorld(0, 0, screenWidth, screenHeight);
         gameWorld.setState(0);
      }
   }

   /**
    * Becoming visible does not restart the world directly. resumeGame only sets needsResume, and
    * the next tick() calls gameWorld.resume().
    */
   public final void showNotify() {
      resumeGame();
   }

   public final void hideNotify() {
      pauseGame();
   }

   /**
    * Clears all input so that no key stays held across the pause. It sets appState to 3, pauses
    * the Engine and, when text can be drawn, builds a full-screen SplashScreen that paint() shows
    * in place of the world.
    */
   private static void pauseGame() {
      resetKeys();
      WCP20103D.appState = 3;
      Engine.pause();
      if (gameWorld != null) {
         // In world mode 0 a synthetic press and release of key -7 is fed through the normal key
         // path. pressedKeys keeps it until the next updateKeys.
         if (GameWorld.mode == 0 && !WCP20103D.suppressPause) {
            WCP20103D.canvas.tapKey(-7);
         }
         if (!WCP20103D.suppressPause && TextUtil.isAvailable()) {
            pauseShown = true;
            WCP20103D.suppressPause = false;
            // Any earlier pause screen is closed before a new one is built, so at most one exists
            // at a time.
            if (splashScreen != null) {
               splashScreen.close();
               splashScreen = null;
            }
            splashScreen = new SplashScreen(-1, 1, centerX, centerY, screenWidth, screenHeight, 3, false, false);
            // The pause text id depends on orientation: 80 in landscape, 324 in portrait.
            splashScreen.setText(TextUtil.getText(landscape ? 80 : 324), false);
            splashScreen.layout();
            splashScreen.setState(0);
         }
      }
   }

   /**
    * While the pause screen is up, this keeps it and keeps the paused appState. Only '5' in
    * keyPressed or a pointer release clears pauseShown. needsResume is set in every case.
    */
   private static void resumeGame() {
      if (!pauseShown && WCP20103D.initialized) {
         WCP20103D.appState = 2;
         if (splashScreen != null) {
            splashScreen.close();
            splashScreen = null;
         }
      }
      needsResume = true;
   }

   public final void sizeChanged(int newWidth, int newHeight) {
      // ready is set back to true in finally, so tick() runs again even if applySize throws.
      try {
         applySize(newWidth, newHeight);
      } catch (Throwable error) {
         error.printStackTrace();
      } finally {
         ready = true;
      }
   }

   /**
    * Copies the new size into the static fields and into the world and its child. For example, a
    * 240x320 screen gives a rowHeight of 320/7 = 45, centerX 120 and centerY 160.
    */
   private static void applySize(final int newWidth, final int newHeight) {
      screenWidth = newWidth;
      screenHeight = newHeight;
      Layout.rowHeight = screenHeight / 7;
      centerX = screenWidth>>1;
      centerY = screenHeight>>1;

      if(gameWorld != null) {
         gameWorld.width = newWidth;
         gameWorld.height = newHeight;
         if (gameWorld.child != null) {
            gameWorld.child.width = newWidth;
            gameWorld.child.height = newHeight;
         }
      }

      updateOrientation();
   }

   /**
    * In landscape the canvas runs pauseGame and then resumeGame. Because pauseGame sets pauseShown
    * when it builds the pause screen, resumeGame leaves that screen up.
    */
   public final static void updateOrientation() {
      if (screenWidth > screenHeight) {
         landscape = true;
      } else {
         landscape = false;
      }

      if (landscape) {
         pauseGame();
         resumeGame();
      }
   }

   public static final boolean checkPlatform() {
      return WCP20103D.verify(midlet);
   }

   /**
    * Stage 15 formats with two arguments, 26 and the variant value. Other stages format with one
    * argument when the second column is non-zero, or load plain text. For example, stage 0 with
    * variant 0 gives format(147, {0x36, 0}), while stage 2 gives getText(326).
    */
   public static final char[] currentText() {
      final int[] resParams = new int[2];
      switch (stage)  {
         case 15: {
            resParams[0] = 26;
            resParams[1] = resourceArgs[stage][variant];
            return TextUtil.format(resourceTable[stage][0], resParams);
         }
         default: {
            if (resourceTable[stage][1] != 0) {
               resParams[0] = resourceArgs[stage][variant];
               return TextUtil.format(resourceTable[stage][0], resParams);
            }
            return TextUtil.getText(resourceTable[stage][0]);
         }
      }
   }

   /** Taps on the top corners count up to 6, which opens the on-screen keypad. */
   public int gridState = 0;
   public int selectedCell = -1;
   private void handleTouch(int x, int y) {
      // While gridState is below 6, a tap counts only inside a 50x50 square at the top, on the
      // left for even counts and on the right for odd counts. So the keypad opens after six taps
      // that alternate left, right, left, right, left, right. A tap anywhere else resets the
      // count.
      if(y < 50 && x > 0 + (gridState % 2)*(screenWidth-50) && x < 50 + (gridState % 2)*(screenWidth-50) && gridState < 6){
         gridState++;
      } else if(gridState == 6){
         int cellW = screenWidth / 3;
         int cellH = screenHeight / 5;
         // The keypad covers four rows of a fifth of the height each, at the bottom of the screen.
         // boundY is its top edge. Taps above it do nothing while the keypad is open.
         int boundY = screenHeight - cellH * 4;
         if(y > boundY){
            // Cells are numbered row by row, so a tap at (170, 200) on that screen is cell 2 + 2*3
            // = 8, key '9'.
            // The few pixels past three whole cells at the right edge belong to the last column.
            int cell = Math.min(x / cellW, 2) + ((y - boundY) / cellH) * 3;
            this.selectedCell = cell;
            // Cell 11, labelled X, closes the keypad instead of sending a key. Every other cell
            // feeds its keyMap code into the cheat-code check only, not into keyBits.
            if(cell == "123456789#0X".length() - 1){
               gridState = 0;
               return;
            }
            checkCheatCode(keyMap[cell]);
         }
      } else {
         gridState = 0;
      }
   }
   /**
    * Draws the keypad over the world. selectedCell is cleared after it is painted, so a tapped
    * cell is highlighted for a single paint only.
    */
   private void drawKeypad(Graphics g) {
      final int cellW = screenWidth / 3;
      final int cellH = screenHeight / 5;
      int boundX = 0, boundY = screenHeight - cellH * 4;
      g.setColor(0xCCAA55);
      g.fillRect(boundX, boundY, screenWidth, cellH * 4);
      g.setColor(0x885511);
      if(this.selectedCell != -1) {
         g.fillRect((selectedCell % 3) * cellW + boundX, (selectedCell / 3) * cellH + boundY, cellW, cellH);
         this.selectedCell = -1;
      }
      g.setColor(0xFFFFFF);
      for(int x = cellW; x < cellW * 3; x += cellW) {
         g.drawLine(x, boundY, x, screenHeight);
      }
      for(int y = cellH; y < cellH * 4; y += cellH) {
         g.drawLine(boundX, y + boundY, screenWidth, y + boundY);
      }
      int charIndex = 0;
      for(int y = 0; y < cellH * 4; y += cellH) {
         for(int x = 0; x < cellW * 3; x += cellW) {
            g.drawLine(x, boundY, x, screenHeight);
            // The arguments are evaluated left to right, so substring gets (n, n + 1). Each cell
            // therefore gets the one character of the label string at its row-by-row index.
            TextUtil.drawText(g, "123456789#0X".substring(charIndex++, charIndex).toCharArray(), -1, x, boundY + y, Graphics.TOP|Graphics.LEFT, 0);
         }
      }
   }
   /**
    * Runs two checks on each key: the long cheatSequence, and the four-key codes that follow '#'.
    * A key that extends the long sequence to two or more matched keys returns early and is not
    * added to recentKeys.
    */
   private static void checkCheatCode(final int key) {
      // allow user to tap cheat code as well as hit keys
      if(key == cheatSequence[cheatIndex]) {
         if(++cheatIndex == cheatSequence.length) {
            Flags.cheatsEnabled = true;
            cheatIndex = 0;
         }
         if(cheatIndex > 1) {
            return;
         }
      } else {
         cheatIndex = 0;
      }

      // shift recently pressed keys by inserting the new key into an array
      int[] buffer = new int[recentKeys.length];
      // Shifts recentKeys left by one through a temporary buffer. For example, [a,b,c,d,e] becomes
      // [b,c,d,e,e], and then the last slot takes the new key.
      System.arraycopy(recentKeys, 1, buffer, 0, recentKeys.length - 1);
      System.arraycopy(buffer, 0, recentKeys, 0, recentKeys.length - 1);
      recentKeys[recentKeys.length - 1] = key;

      // Codes start with '#'.
      if(recentKeys[0] != cheatSequence[0]) {
         return;
      }

      int i = 0, n = -1;
      boolean found = false;
      // Tries each cheatCodes row against recentKeys[1..4]. A mismatch moves on to the next row,
      // and a match at the last position stops the search with n set to that row. If no row
      // matches, n stays -1.
      while(!found && i < cheatCodes.length) {
         for(int j = 0; j < recentKeys.length - 1; ++j) {
            if(recentKeys[j + 1] != cheatCodes[i][j]) {
               ++i;
               break;
            } else {
               if(j == recentKeys.length - 2) {
                  n = i;
                  found = true;
                  break;
               }
            }
         }
      }

      if (n == -1) {
         return;
      }

      // Each matched code toggles its debug bit, so entering the same code again turns the readout
      // off. Row 0 unlocks content instead of toggling a bit.
      switch(n) {
      case 0:
         Cheats.unlockAll();
         break;
      case 1:
         debugFlags ^= DBGFLAG_SHOW_COUNTER;
         break;
      case 4:
         debugFlags ^= DBGFLAG_SHOW_MEM;
         break;
      case 5:
      case 6:
         debugFlags ^= DBGFLAG_SHOW_YOBJECTS;
         break;
      case 12:
         debugFlags ^= DBGFLAG_SHOW_SOUNDMEM;
         break;
      default:
         break;
      }
   }
   /**
    * Clears held keys, pending presses and both counter arrays. This includes the packed pointer
    * slots, so any pointer event not yet delivered is dropped.
    */
   public static final void resetKeys() {
      pressedKeys = 0;
      keyBits = 0;
      for (int i = 0; i < keyStates.length; ++i) {
         keyStates[i] = 0;
         prevKeyStates[i] = 0;
      }
   }
   /**
    * All key input is ignored while the keypad is open. Every other key goes to the cheat check
    * before its bit is set, so any key outside a code also resets cheatIndex.
    */
   public final void keyPressed(int code) {
      if (this.gridState == 6) {
         return;
      }
      // '5' dismisses the pause screen only in portrait. The key is consumed, and it is neither
      // recorded nor counted toward a cheat code.
      if (pauseShown && code == '5' && !landscape) {
         pauseShown = false;
         WCP20103D.appState = 2;
         return;
      }
      checkCheatCode(code);
      // Each input sets its own bit in keyBits and pressedKeys.
      switch(code) {
      // The bit in pressedKeys survives a release before the next tick, so a press shorter than a
      // tick is still delivered once. tapKey relies on this.
      case -7: keyBits |= 0x2000; pressedKeys |= 0x2000; break;
      case -6: keyBits |= 0x1000; pressedKeys |= 0x1000; break;
      case -5:
      case 10: keyBits |= 0x4000; pressedKeys |= 0x4000; break;
      case -4: keyBits |= 0x80000; pressedKeys |= 0x80000; break;
      case -3: keyBits |= 0x20000; pressedKeys |= 0x20000; break;
      case -2: keyBits |= 0x10000; pressedKeys |= 0x10000; break;
      case -1: keyBits |= 0x40000; pressedKeys |= 0x40000; break;
      case 15: keyBits |= 0x8000; pressedKeys |= 0x8000; break;
      case '#': keyBits |= 0x800; pressedKeys |= 0x800; break;
      case '*': keyBits |= 0x400; pressedKeys |= 0x400; break;
      case '0': keyBits |= 0x1; pressedKeys |= 0x1; break;
      case '1': keyBits |= 0x2; pressedKeys |= 0x2; break;
      case '2': keyBits |= 0x4; pressedKeys |= 0x4; break;
      case '3': keyBits |= 0x8; pressedKeys |= 0x8; break;
      case '4': keyBits |= 0x10; pressedKeys |= 0x10; break;
      case '5': keyBits |= 0x20; pressedKeys |= 0x20; break;
      case '6': keyBits |= 0x40; pressedKeys |= 0x40; break;
      case '7': keyBits |= 0x80; pressedKeys |= 0x80; break;
      case '8': keyBits |= 0x100; pressedKeys |= 0x100; break;
      case '9': keyBits |= 0x200; pressedKeys |= 0x200; break;
      case 240: keyBits |= 0x100000; pressedKeys |= 0x100000; break;
      default: break;
      }
   }
   /**
    * Clears only the held bit. Any pending bit in pressedKeys stays until updateKeys consumes it.
    * Code 9 also clears the '#' bit, although keyPressed never sets that bit for 9.
    */
   public final void keyReleased(int code) {
      switch(code) {
      case -7: keyBits &= ~(0x2000); break;
      case -6: keyBits &= ~(0x1000); break;
      case -5:
      case 10: keyBits &= ~(0x4000); break;
      case -4: keyBits &= ~(0x80000); break;
      case -3: keyBits &= ~(0x20000); break;
      case -2: keyBits &= ~(0x10000); break;
      case -1: keyBits &= ~(0x40000); break;
      case 9:
      case '#':
         keyBits &= ~(0x800); break;
      // Bit 0x8000 is bit 15, so its counter is also reset at once on release instead of on the
      // next tick.
      case 15: keyBits &= ~(0x8000); keyStates[15] = 0; break;
      case '*': keyBits &= ~(0x400); break;
      case '0': keyBits &= ~(0x1); break;
      case '1': keyBits &= ~(0x2); break;
      case '2': keyBits &= ~(0x4); break;
      case '3': keyBits &= ~(0x8); break;
      case '4': keyBits &= ~(0x10); break;
      case '5': keyBits &= ~(0x20); break;
      case '6': keyBits &= ~(0x40); break;
      case '7': keyBits &= ~(0x80); break;
      case '8': keyBits &= ~(0x100); break;
      case '9': keyBits &= ~(0x200); break;
      case 240: keyBits &= ~(0x100000); break;
      default: break;
      }
   }
   public final void tapKey(int code) {
      keyPressed(code);
      keyReleased(code);
   }
   /**
    * Called once per tick. A key's counter grows while its bit is set in keyBits or pressedKeys,
    * and the first tick with a non-zero counter is reported as a fresh press.
    */
   private final void updateKeys(int delta) {
      if (this.gridState == 6) {
         return;
      }
      idleCounters[TIMER_INPUT] += delta;
      // Counters grow in proportion to the elapsed time, with at least 1 per tick. For example, a
      // delta of 50 adds 5*50/100 = 2, and a delta of 10 adds 0, which is raised to 1.
      int incValue = 5 * delta / 100;
      if (incValue < 1) {
         incValue = 1;
      }
      // Only slots 0 to 20 are key bits. The loop stops there so the packed pointer values in
      // slots 21 to 23 are neither incremented nor cleared.
      for (int i = 20; i >= 0; --i) {
         prevKeyStates[i] = keyStates[i];
         if (((keyBits | pressedKeys) & (1 << i)) != 0) {
            keyStates[i] += incValue;
            pressedKeys &= ~(1 << i);
         } else {
            keyStates[i] = 0;
         }
      }

      /* Process regular button keys. */
      for (int i = 20; i >= 0; --i) {
         if (keyStates[i] != 0) {
            // The cap is applied after the increment, so onKey never sees a value above 100, and a
            // held key keeps reporting 100 from then on.
            if (keyStates[i] > KEY_MAX_TICKS) {
               keyStates[i] = KEY_MAX_TICKS;
            }
            idleCounters[TIMER_INPUT] = 0;
            // A previous value of 0 marks the first tick of a press, and the third argument is
            // false. Later ticks of the same hold pass true.
            if (prevKeyStates[i] == 0) {
               gameWorld.onKey(i, keyStates[i], false);
            } else {
               gameWorld.onKey(i, keyStates[i], true);
            }
         }
      }

      /* Process touchscreen inputs; x is in the high, y in the low 16 bits. */
      if (keyStates[BTN_POINTER_PRESSED] != 0) {
         idleCounters[TIMER_INPUT] = 0;
         // The value was packed as x<<16 | y by the pointer callback. A slot value of 0 means no
         // event, so an event at exactly (0, 0) is not delivered. Each slot is cleared after
         // delivery, so every event is reported once.
         gameWorld.onPointer(BTN_POINTER_PRESSED, keyStates[BTN_POINTER_PRESSED] >> 16, keyStates[BTN_POINTER_PRESSED] & 0xffff);
         keyStates[BTN_POINTER_PRESSED] = 0;
      }
      if (keyStates[BTN_POINTER_DRAGGED] != 0) {
         idleCounters[TIMER_INPUT] = 0;
         gameWorld.onPointer(BTN_POINTER_DRAGGED, keyStates[BTN_POINTER_DRAGGED] >> 16, keyStates[BTN_POINTER_DRAGGED] & 0xffff);
         keyStates[BTN_POINTER_DRAGGED] = 0;
      }
      if (keyStates[BTN_POINTER_RELEASED] != 0) {
         idleCounters[TIMER_INPUT] = 0;
         gameWorld.onPointer(BTN_POINTER_RELEASED, keyStates[BTN_POINTER_RELEASED] >> 16, keyStates[BTN_POINTER_RELEASED] & 0xffff);
         keyStates[BTN_POINTER_RELEASED] = 0;
      }
   }
   /**
    * Reads only keyBits, so a press already released before this call reports false even though
    * updateKeys still delivers it.
    */
   public static final boolean isKeyHeld(int key) {
      if ((keyBits & (1 << key)) != 0) {
         return true;
      }
      return false;
   }
   /**
    * The touch goes through the keypad gesture check first. If that leaves the keypad open, or the
    * pause screen is up, the press is not passed to the world.
    */
   public final void pointerPressed(int x, int y) {
      this.handleTouch(x, y);

      if (this.gridState == 6) {
         return;
      }

      if (pauseShown) {
         return;
      }

      keyStates[BTN_POINTER_PRESSED] = x<<16 | y;
      if (Flags.showPointer) {
         pointerDown = true;
         lastPointerX = x;
         lastPointerY = y;
      }
   }
   public final void pointerReleased(int x, int y) {
      // A release while the pause screen is up only dismisses it and restores appState 2. The
      // release is not sent to the world.
      if (pauseShown) {
         pauseShown = false;
         WCP20103D.appState = 2;
         return;
      }

      keyStates[BTN_POINTER_RELEASED] = x<<16 | y;
      pointerDown = false;
      if (Flags.showPointer) {
         lastPointerX = x;
         lastPointerY = y;
      }
   }
   public final void pointerDragged(int x, int y) {
      keyStates[BTN_POINTER_DRAGGED] = x<<16 | y;
      if (Flags.showPointer) {
         lastPointerX = x;
         lastPointerY = y;
      }
   }
   public final static GameWorld getGameWorld() {
      return gameWorld;
   }
   /**
    * Resuming is done here, before the ready check, so it is not delayed by a resize in progress.
    */
   public final int tick(int delta) {
      if(needsResume) {
         gameWorld.resume();
         needsResume = false;
      }
      if (!ready) {
         return 1;
      }

      // handle key inputs
      updateKeys(delta);

      // The LOADING flag starts a new loading run: the bar total is reloaded and progress starts
      // again from 0.
      if(gameWorld.hasFlag(GameView.LOADING)) {
         // The bar is reset only when there is something to load. A total of 0 leaves barDrawn as
         // it was.
         maxWaitTicks = gameWorld.getLoadTotal();
         if (maxWaitTicks > 0) {
            barDrawn = false;
         }
         waitTicks = 0;
      }

      // check resource loader and handle main gameloop
      if(gameWorld.isLoading()) {
         long time = System.currentTimeMillis();

         // Loading waits for paint() to draw the bar at least once, so the bar is on screen before
         // any loading work runs. After that, each tick runs one loadStep.
         if (barDrawn) {
            if (gameWorld.loadStep()) {
               // When loadStep reports true, the time it took is added to the MIDlet's timeOffset
               // and the tick goes on to the update check below.
               WCP20103D.timeOffset += System.currentTimeMillis() - time;
            } else {
               // Otherwise the bar advances one step, up to its total, and the tick ends without a
               // world update.
               if (waitTicks < maxWaitTicks) {
                  ++waitTicks;
               }
               return 2;
            }
         } else {
            return 2;
         }
      }

      // This is checked again because the load step above may have changed the loading state
      // within this tick.
      if (!gameWorld.isLoading()) {
         gameWorld.update(delta);
      }

      if (GameView.hasPendingTime()) {
         WCP20103D.timeOffset += GameView.takePendingTime();
      }

      return 2;
   }

   /**
    * Any index outside 0 to TIMER_MAX-1 clears all timers, not just one.
    */
   private static void resetTimers(int timer) {
      if (timer < 0 || timer >= TIMER_MAX) {
         for (int i = 0; i < TIMER_MAX; ++i) {
            idleCounters[i] = 0;
         }
      } else {
         idleCounters[timer] = 0;
      }
   }
   /**
    * serviceRepaints makes this call wait until the pending paint has finished, so the frame is on
    * screen when it returns.
    */
   public final void repaintNow() {
      repaint();
      serviceRepaints();
   }
   public final void paint(Graphics g) {
      // While paused, the canvas draws only the black background and the splash screen. The world,
      // debug text and keypad are skipped.
      if (pauseShown) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         if (splashScreen != null) {
            splashScreen.draw(g, 0, 0, screenWidth, screenHeight, true);
         }
         return;
      }

      TextUtil.beginFrame(g, screenWidth, screenHeight);

      if (gameWorld != null) {
         gameWorld.draw(g, 0, 0, screenWidth, screenHeight, false);
         if(gameWorld.isLoading()) {
            // The bar is drawn after the world so that it appears on top. Drawing it is also what
            // lets tick() start loading.
            drawProgressBar(g, screenWidth, screenHeight);
         }
      } else {
         g.setColor(0xFFFFFF);
         g.fillRect(0, 0, screenWidth, screenHeight);
      }
      if(pointerDown){
         g.setColor(0xFFFFFF);
         g.drawLine(lastPointerX, 0, lastPointerX, screenHeight);
         g.drawLine(0, lastPointerY, screenWidth, lastPointerY);
      }
      // The debug lines stack down the left edge, starting one line below the top. Each enabled
      // readout moves textY down by one line height.
      int textY = TextUtil.lineHeight;
      if ((debugFlags & DBGFLAG_SHOW_COUNTER) != 0) {
         TextUtil.drawText(g, Integer.toString(WCP20103D.frameCount).toCharArray(),
               -1, 5, textY, Graphics.TOP | Graphics.LEFT, 0);
         textY += TextUtil.lineHeight;
      }
      if ((debugFlags & DBGFLAG_SHOW_MEM) != 0) {
         TextUtil.drawText(g, Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray(),
               -1, 5, textY, Graphics.TOP | Graphics.LEFT, 0);
         textY += TextUtil.lineHeight;
         TextUtil.drawText(g, Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray(),
               -1, 5, textY, Graphics.TOP | Graphics.LEFT, 0);
         textY += TextUtil.lineHeight;
      }
      if ((debugFlags & DBGFLAG_SHOW_SOUNDMEM) != 0) {
         TextUtil.drawText(g, Integer.toString(Profiler.getInstance().getSoundMemory()).toCharArray(),
               -1, 5, textY, Graphics.TOP | Graphics.LEFT, 0);
         textY += TextUtil.lineHeight;
      }
      if (GameCanvas.currentScreen == 13) {
         TextUtil.drawText(g, ("Current Ball: " + RaceScene.pickedCar).toCharArray(),
               -1, 5, textY, Graphics.TOP | Graphics.LEFT, 0);
         textY += TextUtil.lineHeight;
         if (RaceScene.pickedCar != -1) {
            TextUtil.drawText(g, ("xPos: " + RaceScene.cars[RaceScene.pickedCar].position.x).toCharArray(),
                  -1, 5, textY, Graphics.TOP | Graphics.LEFT, 0);
            textY += TextUtil.lineHeight;
            TextUtil.drawText(g, ("yPos: " + RaceScene.cars[RaceScene.pickedCar].position.y).toCharArray(),
                  -1, 5, textY, Graphics.TOP | Graphics.LEFT, 0);
         }
      }
      // The keypad is drawn last so that it covers everything else.
      if(this.gridState >= 6) {
         drawKeypad(g);
      }
   }
   /**
    * The bar spans 10% to 90% of the width, starting at 95% of the height and 4% of the height
    * tall. For example, on a 240x320 screen the outline is (24, 304) to (216, 316). With 5 of 10
    * steps done, the fill is 5*(192-2)/10 = 95 pixels wide.
    */
   private final static void drawProgressBar(Graphics g, int drawWidth, int drawHeight) {
      int width = (drawWidth / 10),
          x = width,
          x2 = drawWidth - x,
          y = (95 * drawHeight / 100),
          y2;

      y2 = y + 4 * drawHeight / 100;
      g.setColor(0x0C6352);
      g.fillRect(x, y, x2 - x, y2 - y);
      width = (waitTicks * (x2 - x - 2)) / maxWaitTicks;
      g.setColor(0x9B2A2A);
      g.fillRect(x + 1, y + 1, width, y2 - (y + 2));
      barDrawn = true;
   }
   /**
    * Clearing the reference lets the next initialize() build a fresh world.
    */
   public final static void destroyWorld() {
      if (gameWorld != null) {
         gameWorld.destroy();
         gameWorld = null;
      }
   }
}
