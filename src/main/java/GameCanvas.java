/*
 * Drives a full-screen canvas with one worker thread that advances a frame about every 62 ms and
 * requests a repaint, while key events, visibility changes and media events feed shared static
 * state. init sizes the screen, loads resources, enters state 0 and starts the thread. run loops
 * until running is cleared, switching state when bit 2 of flags is set, and either exit or the bit
 * 256 path tears everything down through shutdown. The bitfield flags is shared by the thread and
 * the callbacks. States below 21 and from 21 up are driven by different j_01 calls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static MainApp_01 midlet = null;
    public static GameCanvas instance = null;
    public static Graphics graphics = null;
    public static Display display = null;
    /**
     * Set only when run leaves its loop; exit polls it before releasing anything the thread might
     * still use.
     */
    public static boolean threadFinished = false;
    public static boolean paused = false;
    public static long savedTime1 = 0;
    public static long savedTime2 = 0;
    public static boolean running = false;
    public static char[] savedChars = null;
    public static int[] savedInts = null;
    public static int state = 0;
    /**
     * Applied by the worker thread on the iteration after bit 2 of flags is set.
     */
    public static int nextState = 0;
    /**
     * Bit 1 marks a frame waiting for paint, bit 8 blocks key input, bit 2097152 marks a
     * suspension after hideNotify, and bit 4194304 is set on resume and cleared after a full
     * paint.
     */
    public static int flags = 0;

    public GameCanvas(MainApp_01 app) {
        super();
        this.setFullScreenMode(true);
        midlet = app;
    }

    public static void init() {
        System.gc();
        // The size is never below 176 by 220, so a 128 by 160 screen still gets a 176 by 220
        // layout.
        f_01.a_01 = Math.max(176, instance.getWidth());
        f_01.b_01 = Math.max(220, instance.getHeight());
        f_01.a_01(f_01.a_01, f_01.b_01, true);
        d_01.a_01(midlet, f_01.a_01, f_01.b_01, 24, 24, 2);
        d_01.a_01(0, f_01.c_01, f_01.d_01_4, 24, 24);
        d_01.a_01(1, f_01.c_01, 96, 24, 24);
        d_01.a_01(f_01.a_01_10(457), null, null);

        d_01.a_01_4 = instance;
        j_01.G();
        f_01.c_01_2(1);
        f_01.a_01_16(0, 51, 485);
        // The references copied here are what paintSuspended draws with, so this call must come
        // before anything can hide the canvas.
        saveFontData();
        loadResources();
        setState(0);
        // running must be true before the thread starts, or run would exit its loop at once.
        running = true;
        (new Thread(instance)).start();
    }

    public static void shutdown() {
        flags |= 8;
        // Clears the suspension bit, so a later paint no longer takes the suspended branch.
        flags &= -2097153;
        j_01.a_01_2();
        j_01.b_01_5(true);
        releaseResources();
        clearFontData();
        d_01.d_01();
        graphics = null;
        paused = true;
        instance = null;
        display = null;
    }

    public static void exit() {
        running = false;

        // wait until the game thread has left its loop
        while (!threadFinished) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                ;
            }
        }

        // The thread has stopped here, so the state-specific j_01 call cannot race with a frame.
        if (state < 21) {
            j_01.e_01();
        } else {
            j_01.v();
        }

        shutdown();
    }

    public void run() {
        threadFinished = false;

        while (running) {
            // While hidden, or while the previous frame is still unpainted, the loop only sleeps
            // in 500 ms steps.
            if (paused || (flags & 1) != 0) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                    ;
                }
                continue;
            }

            // Bit 1 stays set until paint or the handled branch below clears it, which keeps
            // frames from overlapping.
            flags |= 1;
            if ((flags & 2) == 0) {
                long time0 = System.currentTimeMillis();
                int check = 0;
                int process = (flags & 131072) != 0 ? 1 : 0;
                if (check != 0 && process != 0 || check == 0) {
                    ++f_01.o;
                    boolean handled = false;
                    long suspend = checkSuspend();
                    // A result of 1 means still suspended, so no game step runs and only postFrame
                    // and a repaint happen.
                    if (suspend != 1L) {
                        if (state < 21) {
                            handled = j_01.b_01_2();
                        } else {
                            handled = j_01.e_01_2();
                        }

                        // Resuming clears the suspension bit, so the next paint draws the game
                        // again.
                        if (suspend == 2L) {
                            flags &= -2097153;
                        }
                    }

                    if (!handled) {
                        postFrame();
                        instance.repaint();
                    } else {
                        // A handled step gets no repaint, so bit 1 is cleared here instead of in
                        // paint.
                        postFrame();
                        flags &= -2;
                    }
                }

                // keep a frame time of about 62 ms
                long p2t = (System.currentTimeMillis() - time0);
                try {
                    if (p2t < 62L) {
                        // For example, a step that took 20 ms sleeps 42 ms; a step of 62 ms or
                        // more does not sleep.
                        Thread.sleep(62L - p2t);
                    }
                } catch (InterruptedException e) {
                    ;
                }
                continue;
            }

            // A state change consumes bit 2, and bit 256 instead ends the loop and shuts down.
            flags &= -3;
            if ((flags & 256) != 0) {
                running = false;
                shutdown();
                break;
            }

            setState(nextState);
            flags &= -2;
        }

        // Set before notifyDestroyed, so exit stops waiting.
        threadFinished = true;
        midlet.notifyDestroyed();
    }

    private void postFrame() {
        boolean result = j_01.a_01();
        // Garbage collection runs only when bit 1048576 was requested and j_01.a_01 returned
        // false; the bit is cleared either way.
        if ((flags & 1048576) != 0 && !result) {
            System.gc();
        }

        flags &= -1048577;
    }

    public void paint(Graphics g) {
        this.setFullScreenMode(true);
        if (!paused && (flags & 1) != 0) {
            g.setClip(0, 0, f_01.a_01, f_01.b_01);
            // While suspended, paintSuspended fills the screen and the state drawing is skipped.
            if (paintSuspended(g) == 0) {
                if (state < 21) {
                    j_01.a_01(g);
                } else {
                    j_01.d_01(g);
                }

                flags &= -4194305;
            }

            flags &= -2;
        }

    }

    public void keyPressed(int keyCode) {
        // Keys are ignored after shutdown until setState clears bit 8.
        if ((flags & 8) == 0) {
            f_01.a_01(d_01.a_01(instance, keyCode), true);
        }
    }

    public void keyReleased(int keyCode) {
        if ((flags & 8) == 0) {
            f_01.a_01(d_01.a_01(instance, keyCode), false);
        }
    }

    public void showNotify() {
        paused = false;
    }

    public void hideNotify() {
        paused = true;
        // Marks a suspension that checkSuspend ends once f_01.a_01_3 is set again.
        flags |= 2097152;
        if (!threadFinished) {
            j_01.a_01_2();
        }

    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (event == "endOfMedia") {
            requestNext(false);
        }

    }

    public static void requestNext(boolean request) {
        // Bit 262144 is set only when request is true and d_01.a_01_4 returns false.
        if (!d_01.a_01_4()) {
            if (state < 21 && request) {
                flags |= 262144;
            } else if (request) {
                flags |= 262144;
            }
        }
    }

    public static void setState(int newState) {
        state = newState;
        // Resets the counter that run increments once per frame.
        f_01.o = 0;
        flags &= -9;
        if (state < 21) {
            j_01.d_01();
            d_01.a_01(2);
            System.gc();
        } else {
            j_01.u();
        }

    }

    public static void loadResources() {
        f_01.d_01();
        f_01.a_01_5(45);
        j_01.k();
        j_01.b_01();
    }

    public static void releaseResources() {
        j_01.c_01();
        j_01.l();
        f_01.c_01();
        f_01.e_01();
        f_01.h_01();
        j_01.H();
    }

    public static void saveFontData() {
        f_01.ab = j_01.S - 5;
        f_01.a_01_17(249);
        savedChars = f_01.c_01_4;
        savedInts = f_01.d_01_2;
    }

    public static void clearFontData() {
        savedChars = null;
        savedInts = null;
    }

    // 0: not suspended, 1: still suspended, 2: resumed and needs a redraw
    public static int checkSuspend() {
        // Returns 2 only when f_01.a_01_3 was set and f_01.a_01_2 or f_01.n is nonzero; otherwise
        // a suspension keeps returning 1.
        if ((flags & 2097152) != 0) {
            if (f_01.a_01_3) {
                f_01.a_01_3 = false;
                if (f_01.a_01_2 != 0 || f_01.n != 0) {
                    flags |= 4194304;
                    f_01.a_01();
                    return 2;
                }
            }

            return 1;
        }

        return 0;
    }

    public static int paintSuspended(Graphics g) {
        if ((flags & 2097152) != 0) {
            g.setColor(0);
            g.fillRect(0, 0, f_01.a_01, f_01.b_01);
            // The current f_01 arrays are swapped for the saved ones while drawing, then restored,
            // so later drawing is not left using the saved pair.
            char[] chars = f_01.c_01_4;
            int[] ints = f_01.d_01_2;
            f_01.a_01(savedChars, savedInts);
            f_01.a_01_18(g, 0, f_01.c_01 >> 1, f_01.d_01_4 >> 1, 15, 0, 0, 0);
            f_01.a_01(chars, ints);
            return 1;
        }

        return 0;
    }
}
