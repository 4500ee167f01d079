/*
 * Checks that choosing exit on the main menu stops the game thread and removes the MIDlet's
 * context from the emulator. assertDestroyed is shared with the exit-confirm test.
 */
package battle;

import static battle.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu ends the game loop and destroys the MIDlet. */
public class ExitTest {
    static void assertDestroyed(BattleCanvas c, BattleMIDlet midlet) throws Exception {
        // The join waits up to five seconds, so the thread has time to end before isAlive is
        // checked.
        c.gameThread.join(5000);
        assertFalse(c.gameThread.isAlive());
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void exitEntryEndsTheGame() throws Exception {
        BattleCanvas c = canvas();
        BattleMIDlet midlet = BattleMIDlet.instance;
        frames(26);
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        press(LEFT);
        frames(2);
        assertTrue(c.gameThread.isAlive());
        press(SELECT);
        frames(1);
        assertDestroyed(c, midlet);
    }
}
