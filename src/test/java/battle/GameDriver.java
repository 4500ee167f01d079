package battle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator with no window, once per JVM, and lets a test press keys
 * and run frames itself.
 * <p>
 * The game's thread (BattleCanvas.run) only calls repaint() every 60 ms; the frames happen when
 * the emulator's event thread answers with paint(). To make frames deterministic the driver parks
 * that event thread, for good, in a Display.callSerially task queued behind the canvas being
 * shown: the game's repaint requests then merge into one pending event that never runs, and the
 * only paint() calls are the test's. The game thread still cycles animTick (drawing phase only)
 * and counts vibrateTicks down in real time. The driver waits for that thread to enter its loop,
 * because run() first resets the screen state and keys.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5,
            LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;
    static final int WIDTH = 176, HEIGHT = 220;
    /** The offscreen screen that frames(n) paints on. */
    static Image screen;

    private GameDriver() {
    }

    static synchronized BattleCanvas canvas() {
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            // startApp runs on this thread; Headless.main returns once it has.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "battle.BattleMIDlet"});
            if (BattleMIDlet.instance == null) {
                throw new IllegalStateException("BattleMIDlet did not start");
            }
            holdEventThread();
            waitForGameLoop(BattleMIDlet.instance.canvas);
            screen = Image.createImage(WIDTH, HEIGHT);
        }
        return BattleMIDlet.instance.canvas;
    }

    private static void holdEventThread() {
        final CountDownLatch held = new CountDownLatch(1);
        Display.getDisplay(BattleMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                held.countDown();
                try {
                    new CountDownLatch(1).await();
                } catch (InterruptedException e) {
                    // the JVM is ending
                }
            }
        });
        try {
            if (!held.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the emulator's event thread was not reached");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void waitForGameLoop(BattleCanvas canvas) {
        long end = System.currentTimeMillis() + 10000;
        while (canvas.animTick == 0) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the game loop did not start");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** One key stroke: keyPressed then keyReleased, with a raw phone code. */
    static void press(int rawCode) {
        BattleCanvas canvas = canvas();
        canvas.keyPressed(rawCode);
        canvas.keyReleased(rawCode);
    }

    /** Runs n frames: each a paint on a fresh Graphics of the same offscreen screen. */
    static void frames(int n) {
        BattleCanvas canvas = canvas();
        for (int i = 0; i < n; i++) {
            canvas.paint(screen.getGraphics());
        }
    }
}
