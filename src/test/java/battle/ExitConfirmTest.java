package battle;

import static battle.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The right soft key's exit confirm; the left soft key quits. */
public class ExitConfirmTest {
    @Test
    public void exitConfirmEndsTheGame() throws Exception {
        BattleCanvas c = canvas();
        BattleMIDlet midlet = BattleMIDlet.instance;
        frames(26);
        press(RIGHT_SOFT);
        frames(2);
        assertEquals(2, BattleCanvas.screenStep);
        press(LEFT_SOFT);
        frames(1);
        ExitTest.assertDestroyed(c, midlet);
    }
}
