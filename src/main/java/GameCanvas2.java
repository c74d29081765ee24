/*
 * Runs a full-screen game. initGame sizes the view, loads the engine buffers, tables, fonts and
 * pause text, selects stage 0 and starts a thread on run(). That loop either applies a pending
 * stage change, or updates and repaints once per frame, padding each frame to 62 ms. The runFlags
 * bits are shared by the loop thread, paint, the key handlers and the visibility callbacks. Hiding
 * the canvas turns on a pause screen that stays until a key is pressed. waitAndShutdown stops the
 * loop and waits for it to finish before releasing resources.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas2 extends FullCanvas implements Runnable, PlayerListener {
   static MainApp_01 app = null;
   static GameCanvas2 canvas = null;
   static Display display = null;
   static boolean threadDone = false;
   static boolean paused = false;
   static boolean running = false;
   static char[] pauseChars = null; // text characters shown on the pause screen
   static int[] pauseLineIndex = null; // line data for the pause screen text
   // loop flags: 1 frame busy, 2 stage change, 8 input locked, 0x100 quit, 0x200000 hidden, 0x400000 resumed
   static int runFlags;

   /**
    * Values below 21 take the stage path (updateStage, paintFrame, clearScreen); 21 and up take
    * the level path (runFrame, paintScene, leaveLevel).
    */
   static int state = 0;

   /**
    * Applied by run() through setStage only when bit 2 of runFlags is set, so the change always
    * happens on the loop thread between frames.
    */
   static int nextState = 0;

   public GameCanvas2(MainApp_01 app) {
      this.app = app;
   }

   static final void initGame() {
      System.gc();
      // Each side is clamped to at least 128 pixels, so a 96-pixel-wide screen still gets a
      // 128-wide layout.
      GameScreen.screenWidth = Math.max(128, canvas.getWidth());
      GameScreen.screenHeight = Math.max(128, canvas.getHeight());
      GameScreen.setViewSize(GameScreen.screenWidth, GameScreen.screenHeight, true);
      GameEngine.initEngine(app, GameScreen.screenWidth, GameScreen.screenHeight, 12, 12, 2);
      GameEngine.createBuffer(0, GameScreen.viewWidth, GameScreen.viewHeight, 12, 12);
      GameEngine.createBuffer(1, GameScreen.viewWidth, 48, 12, 12);
      int[] sinTbl = GameScreen.readIntArray(295);
      GameEngine.setSinTable(sinTbl, null, null);
      GameEngine.playerListener = canvas;
      GameController.loadSaveData();
      GameScreen.initFonts(1);
      GameScreen.loadFont(0, 26, 319);
      loadMenuAssets();
      loadResources();
      setStage(0);
      // Must be set before the thread starts, or run() would skip its loop and call
      // notifyDestroyed at once.
      running = true;
      Thread objGameThread = new Thread(canvas);
      objGameThread.start();
   }

   static final void shutdownGame() {
      // Bit 8 blocks key input. The mask -6291457 is ~0x600000, which clears the hidden and
      // resumed bits so no pause screen is left pending.
      runFlags |= 8;
      runFlags &= -6291457;
      GameController.cancelMusic();
      GameController.clearSprites(true);
      // Tables, caches, fonts and save data are freed before releaseAssets drops the pause text
      // and the engine shuts down.
      initWorld();
      releaseAssets();
      GameEngine.shutdown();
      GameEngine.directGraphics = null;
      paused = true;
      canvas = null;
      display = null;
   }

   static final void waitAndShutdown() {
      running = false;

      // Polls every 500 ms until run() sets threadDone, so cleanup never overlaps a frame still in
      // progress.
      while (!threadDone) {
         try {
            Thread.sleep(500L);
         } catch(InterruptedException e) {
         }
      }

      if (state < 21) {
         GameController.clearScreen();
      } else {
         GameController.leaveLevel();
      }

      shutdownGame();
   }

   public final void run() {
      threadDone = false;
      long pauseOrElapsed;

      while (running) {
         if (paused) {
            try {
               Thread.sleep(500L);
            } catch(Exception e) {
            }
         } else {
            // Bit 1 marks a frame in progress. paint clears it, or the no-paint branch below does.
            runFlags |= 1;
            // A stage change uses a whole loop pass with no update or paint. If quit bit 0x100 is
            // also set, the loop ends and shuts down from this thread.
            if ((runFlags & 2) != 0) {
               runFlags &= -3;
               if ((runFlags & 256) != 0) {
                  running = false;
                  shutdownGame();
                  break;
               }

               setStage(nextState);
               runFlags &= -2;
            } else {
               long startTime = System.currentTimeMillis();
               GameScreen.frameTick++;
               // Returns 1 while hidden with no key, 2 when a key has just dismissed the pause
               // screen, and 0 otherwise.
               pauseOrElapsed = getPauseState();
               if (pauseOrElapsed != 1L) {
                  boolean skipPaint;
                  if (state < 21) {
                     skipPaint = GameController.updateStage();
                  } else {
                     skipPaint = GameController.runFrame();
                  }

                  if (pauseOrElapsed == 2L) {
                     // Clears the hidden bit 0x200000 after this update, so the next paint draws
                     // the game. The resumed bit 0x400000 stays set until paint clears it.
                     runFlags &= -2097153;
                  }

                  if (!skipPaint) {
                     collectGarbage();
                     canvas.repaint();
                     canvas.serviceRepaints();
                  } else {
                     // No repaint follows here, so the frame-busy bit has to be cleared directly.
                     collectGarbage();
                     runFlags &= -2;
                  }
               } else {
                  // While hidden, only the pause screen is repainted and no game logic runs.
                  canvas.repaint();
                  canvas.serviceRepaints();
               }

               // Reused as the frame time in ms. A frame that took 20 ms sleeps 42 ms; a frame
               // over 62 ms does not sleep.
               pauseOrElapsed = System.currentTimeMillis() - startTime;

               try {
                  if (pauseOrElapsed < 62L) {
                     Thread.sleep(62L - pauseOrElapsed);
                  }
               } catch(InterruptedException e) {
               }
            }
         }
      }

      threadDone = true;
      app.notifyDestroyed();
   }

   private void collectGarbage() {
      boolean trackStarted = GameController.startRequestedMusic();
      // A full System.gc runs only when bit 0x100000 asks for it and startRequestedMusic started no
      // track (it runs its own gc when it does). The request is dropped each call either way.
      if ((runFlags & 1048576) != 0 && !trackStarted) {
         System.gc();
      }

      runFlags &= -1048577;
   }

   public final void paint(Graphics graphics) {
      // Skipped while paused, either because the canvas is hidden or after shutdown. Bit 1 then
      // stays set.
      if (!paused) {
         GameEngine.directGraphics = DirectUtils.getDirectGraphics(graphics);
         graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         int pauseShown;
         // A nonzero result means the pause screen was drawn. The resumed bit (mask -4194305,
         // ~0x400000) is cleared only after a real game frame has been painted.
         if ((pauseShown = paintPauseScreen(graphics)) == 0) {
            if (state < 21) {
               GameController.paintFrame(graphics);
            } else {
               GameController.paintScene(graphics);
            }

            runFlags &= -4194305;
         }

         runFlags &= -2;
      }
   }

   public final void keyPressed(int keyCode) {
      // Key events are dropped while bit 8 is set. shutdownGame sets it and setStage clears it.
      if ((runFlags & 8) != 0) {
         return;
      }

      int key = GameEngine.mapKey(canvas, keyCode);
      GameScreen.setKeyState(key, true);
   }

   public final void keyReleased(int keyCode) {
      if ((runFlags & 8) != 0) {
         return;
      }

      int key = GameEngine.mapKey(canvas, keyCode);
      GameScreen.setKeyState(key, false);
   }

   protected final void showNotify() {
      paused = false;
      return;
   }

   protected final void hideNotify() {
      // paused makes run() sleep. The hidden bit makes the loop show the pause screen after
      // showNotify, until a key is pressed.
      paused = true;
      runFlags |= 2097152;
      // Music is cancelled only while the loop thread has not finished.
      if (!threadDone) {
         GameController.cancelMusic();
      }
   }

   public final void playerUpdate(Player player, String event, Object eventData) {
      if (event == "endOfMedia") {
         requestAudioRestart(false);
      }
   }

   static final void requestAudioRestart(boolean force) {
      // Returns early when isMusicEnabled is true. Otherwise bit 0x40000 is set only when force is
      // true, whatever the state; with force false nothing changes.
      if (GameEngine.isMusicEnabled()) return;

      if (state < 21 && force) {
         runFlags |= 262144;
      } else if (force) {
         runFlags |= 262144;
      }

   }

   static final void setStage(int stage) {
      state = stage;
      GameScreen.frameTick = 0;
      // Clears the input lock bit 8 (-9 is ~8) so keys work in the new stage.
      runFlags &= -9;
      if (state < 21) {
         // Stage states reset stage state, clear engine cache 2 and collect garbage. Level states
         // only initialise player state.
         GameController.resetStageState();
         GameEngine.clearCache(2);
         System.gc();
      } else {
         GameController.initPlayerState();
      }

   }

   static final void loadResources() {
      GameScreen.resetLayout();
      GameScreen.initCache(45);
      GameController.loadGameTables();
      GameController.loadStageTables();
   }

   static final void initWorld() {
      GameController.releaseStageTables();
      GameController.releaseGameTables();
      GameScreen.clearCache();
      GameScreen.clearAllData();
      GameScreen.releaseFonts();
      GameController.releaseSaveData();
   }

   static final void loadMenuAssets() {
      GameScreen.fontBaseIndex = GameController.menuCursor - 5;
      GameScreen.setText(146);
      // The pause text is captured once here, so paintPauseScreen can swap it in without reloading
      // it.
      pauseChars = GameScreen.text;
      pauseLineIndex = GameScreen.lines;
   }

   static final void releaseAssets() {
      pauseChars = null;
      pauseLineIndex = null;
   }

   // pause screen

   static final int getPauseState() {
      if ((runFlags & 2097152) != 0) {
         if (!GameScreen.keyPending) {
            return 1;
         } else {
            GameScreen.keyPending = false;
            // A pending key with no key state and no last key is not enough to dismiss the pause
            // screen.
            if (GameScreen.keyState == 0 && GameScreen.lastKey == 0) {
               return 1;
            }

            runFlags |= 4194304;
            GameScreen.clearInputState();
            return 2;
         }
      } else {
         return 0;
      }
   }

   static final int paintPauseScreen(Graphics graphics) {
      if ((runFlags & 2097152) != 0) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         // Saves the current text and lines, draws the pause text, then restores them so the
         // game's text is left unchanged.
         char[] v_swap = GameScreen.text;
         int[] iv_swap = GameScreen.lines;
         GameScreen.setText(pauseChars, pauseLineIndex);
         // Text is centred at half the view width. Since minus binds before the shift, y is
         // (viewHeight - 2*fontHeight)/2; with viewHeight 160 and font height 12, y is 68.
         GameScreen.drawFormattedText(graphics, 0, GameScreen.viewWidth >> 1, GameScreen.viewHeight - 2 * GameScreen.getFontHeight(0) >> 1, 11, 16777216 | GameScreen.viewWidth, 0, 0);
         GameScreen.setText(v_swap, iv_swap);
         return 1;
      } else {
         return 0;
      }
   }
}
