/*
 * Lifecycle entry point that shows the battle canvas on the first startApp; the constructor stores
 * the instance statically so quit() can end the app from anywhere and then clear it.
 */
package battle;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * BattleMIDlet Class
 * <p>
 * MIDlet entry point for the battle system.
 */

public class BattleMIDlet extends MIDlet {
    static BattleMIDlet instance;
    BattleCanvas canvas = new BattleCanvas(this);
    boolean firstStart = true;

    public BattleMIDlet() {
        instance = this;
    }

    public void startApp() {
        // startApp is called again after each resume, and the flag keeps the canvas from being set
        // current more than once.
        if (firstStart) {
            Display.getDisplay(this).setCurrent(this.canvas);
            firstStart = false;
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
