/*
 * Plays the main menu and the screens it opens with key presses, checking screen states, the
 * fields each key changes, the saved record and sampled pixels. menu() brings the canvas to the
 * main menu whether or not the intro has already run, and resets the fields earlier tests may have
 * changed, so each test starts on entry 0 with no progress and all eight battles reached. keys()
 * and the pixel and record readers are the helpers each test combines.
 */
package battle;

import static battle.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The main menu and the screens it opens, played by keys from the main menu. */
public class TitleScreensTest {
    /**
     * Each press is followed by two frames so the canvas handles it before the next key.
     */
    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
            frames(2);
        }
    }

    /** The main menu on its first entry (0), with no progress. */
    static BattleCanvas menu() {
        BattleCanvas c = canvas();
        // State 0 is the intro, which takes 26 frames to reach the main menu; otherwise the menu
        // is set directly and given two frames.
        if (BattleCanvas.screenState == 0) {
            frames(26);
        } else {
            c.setScreen(2);
            frames(2);
        }
        c.optionIndex = 0;
        c.helpTopic = 0;
        c.levelsWon = 0;
        c.unlockedLevels = 8;
        assertEquals(2, BattleCanvas.screenState);
        assertEquals(1, BattleCanvas.screenStep);
        return c;
    }

    /**
     * Reads w by h screen colours row by row, with a scan length of w, for comparing drawn output.
     */
    static int[] pixels(int x, int y, int w, int h) {
        int[] px = new int[w * h];
        screen.getRGB(px, 0, w, x, y, w, h);
        return px;
    }

    /**
     * Opening with createIfNecessary false throws if the store does not exist; record 1 holds the
     * saved state.
     */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("rms", false);
        byte[] r = store.getRecord(1);
        store.closeRecordStore();
        return r;
    }

    @Test
    public void mainMenuEntriesOpenTheirScreensAndWrap() {
        // new game, continue, replay, ranking, help, about; exit is ExitTest's
        int[] screens = {5, 6, 6, 4, 3, 16776961};
        for (int i = 0; i < screens.length; i++) {
            BattleCanvas c = menu();
            // RIGHT pressed i times from entry 0 reaches entry i.
            for (int j = 0; j < i; j++) {
                keys(RIGHT);
            }
            keys(SELECT);
            assertEquals("entry " + i, screens[i], BattleCanvas.screenState);
            // Only the first three entries lead towards battles, and of those only replay, index
            // 2, sets replayMode.
            if (i < 3) {
                assertEquals("entry " + i, i == 2, c.replayMode);
            }
        }
        BattleCanvas c = menu();
        // LEFT from entry 0 wraps to 6, the last entry, and RIGHT from 6 wraps back to 0.
        keys(LEFT);
        assertEquals(6, c.optionIndex);
        keys(RIGHT);
        assertEquals(0, c.optionIndex);
        // The first right soft key moves the menu to step 2 and the second returns it to step 1.
        keys(RIGHT_SOFT);
        assertEquals(2, BattleCanvas.screenStep);
        keys(RIGHT_SOFT);
        assertEquals(1, BattleCanvas.screenStep);
        assertEquals(2, BattleCanvas.screenState);
    }

    @Test
    public void newGameOverProgressAsksFirst() throws Exception {
        BattleCanvas c = menu();
        // With progress present, new game stops at step 3 to ask; right soft backs out keeping
        // levelsWon, while select then left soft confirms and clears it.
        c.levelsWon = 3;
        keys(SELECT);
        assertEquals(2, BattleCanvas.screenState);
        assertEquals(3, BattleCanvas.screenStep);
        keys(RIGHT_SOFT);
        assertEquals(1, BattleCanvas.screenStep);
        assertEquals(3, c.levelsWon);
        keys(SELECT, LEFT_SOFT);
        assertEquals(5, BattleCanvas.screenState);
        assertEquals(0, c.levelsWon);
        assertEquals(0, record()[4]);
    }

    @Test
    public void storyPagesThenLevelSelectWithProgressReset() throws Exception {
        BattleCanvas c = menu();
        c.totalTurns = 300;
        c.unitsRouted = 7;
        keys(SELECT);
        assertEquals(5, BattleCanvas.screenState);
        byte[] r = record();
        // The OR is zero only if all four total bytes were written as zero, though the totals were
        // set to 300 and 7.
        assertEquals(0, r[5] | r[6] | r[7] | r[8]);
        // Five presses leave storyScroll at 4, and one UP brings it back to 3.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(4, c.storyScroll);
        keys(UP);
        assertEquals(3, c.storyScroll);
        keys(SELECT);
        assertEquals(6, BattleCanvas.screenState);
        assertEquals(0, c.storyScroll);
    }

    @Test
    public void storyGoesOnAlone() {
        menu();
        keys(SELECT);
        // The story pages on by themselves: still open after 498 frames, level select within four
        // more.
        frames(498);
        assertEquals(5, BattleCanvas.screenState);
        frames(4);
        assertEquals(6, BattleCanvas.screenState);
    }

    @Test
    public void helpTopicsAndPages() {
        BattleCanvas c = menu();
        // Sampled before entering help, so a changed pixel after entry shows the topic list was
        // drawn.
        int menuPixel = pixels(1, 1, 1, 1)[0];
        keys(RIGHT, RIGHT, RIGHT, RIGHT, SELECT);
        assertEquals(3, BattleCanvas.screenState);
        assertNotEquals("the topic list is drawn on entry", menuPixel, pixels(1, 1, 1, 1)[0]);
        // The third topic starts on page 7; right soft goes back to the topic list and resets the
        // page to 0.
        keys(DOWN, DOWN, SELECT);
        assertEquals(7, c.helpPage);
        keys(RIGHT);
        assertEquals(8, c.helpPage);
        keys(RIGHT_SOFT);
        assertEquals(1, BattleCanvas.screenStep);
        assertEquals(0, c.helpPage);
        keys(RIGHT_SOFT);
        assertEquals(2, BattleCanvas.screenState);
    }

    @Test
    public void helpPagesStopAtBothEnds() {
        BattleCanvas c = menu();
        // UP from the first topic wraps to the last, which starts on page 21; eight RIGHTs stop at
        // 27, and two LEFTs from 1 stop at 0.
        keys(RIGHT, RIGHT, RIGHT, RIGHT, SELECT, UP, SELECT);
        assertEquals(21, c.helpPage);
        for (int i = 0; i < 8; i++) {
            keys(RIGHT);
        }
        assertEquals(27, c.helpPage);
        c.helpPage = 1;
        keys(LEFT, LEFT);
        assertEquals(0, c.helpPage);
    }

    @Test
    public void rankingWrapsOverEightBattles() {
        BattleCanvas c = menu();
        keys(RIGHT, RIGHT, RIGHT, SELECT);
        assertEquals(4, BattleCanvas.screenState);
        // From rankLevel 0, LEFT wraps to 7 and two RIGHTs go 7, 0, 1.
        keys(LEFT);
        assertEquals(7, c.rankLevel);
        keys(RIGHT, RIGHT);
        assertEquals(1, c.rankLevel);
        keys(RIGHT_SOFT);
        assertEquals(2, BattleCanvas.screenState);
    }

    @Test
    public void rankingHidesBattlesNotReached() {
        BattleCanvas c = menu();
        keys(RIGHT, RIGHT, RIGHT, SELECT);
        int[][] names = new int[2][];
        // Runs with 8 and then 2 battles reached: moving from battle 3 to 4 changes the name area
        // only when both are reached.
        for (int d = 8; d >= 2; d -= 6) {
            c.unlockedLevels = d;
            c.rankLevel = 3;
            frames(1);
            names[0] = pixels(60, 49, 116, 16);
            keys(RIGHT);
            names[1] = pixels(60, 49, 116, 16);
            assertEquals("unlockedLevels " + d, d == 2, java.util.Arrays.equals(names[0], names[1]));
        }
    }

    @Test
    public void aboutShowsTheMakersLines() {
        menu();
        // Two LEFTs go 0, 6, 5, the about entry; any pure black pixel in the row counts as text.
        keys(LEFT, LEFT, SELECT);
        assertEquals(16776961, BattleCanvas.screenState);
        int[] line = pixels(2, 30, 100, 16);
        boolean text = false;
        for (int i = 0; i < line.length; i++) {
            text |= (line[i] & 0xffffff) == 0;
        }
        assertTrue(text);
        keys(RIGHT_SOFT);
        assertEquals(2, BattleCanvas.screenState);
    }

    @Test
    public void levelSelectDescriptionConfirmAndEnter() {
        BattleCanvas c = menu();
        keys(RIGHT, SELECT);
        assertEquals(6, BattleCanvas.screenState);
        assertEquals(0, c.currentLevel);
        keys(LEFT_SOFT);
        assertEquals(3, BattleCanvas.screenStep);
        int[] left = pixels(20, 60, 68, 20);
        boolean text = false;
        for (int i = 0; i < left.length; i++) {
            // A red channel above 128 in the left area counts as drawn description text.
            text |= (left[i] >> 16 & 255) > 128;
        }
        assertTrue("centred description", text);
        // Select on the description opens step 2; RIGHT and select there return to step 1, and two
        // selects enter the battle.
        keys(RIGHT_SOFT, SELECT);
        assertEquals(2, BattleCanvas.screenStep);
        keys(RIGHT, SELECT);
        assertEquals(1, BattleCanvas.screenStep);
        assertEquals(6, BattleCanvas.screenState);
        keys(SELECT, SELECT);
        assertEquals(7, BattleCanvas.screenState);
        assertTrue(BattleCanvas.screenStep >= 50);
    }

    @Test
    public void levelSelectBoundsInContinueAndReplay() {
        BattleCanvas c = menu();
        // Nine won battles are clamped to 7 by continue, and UP or DOWN cannot leave battle 7.
        c.levelsWon = 9;
        keys(RIGHT, SELECT);
        assertEquals(7, c.currentLevel);
        assertEquals(7, c.levelsWon);
        keys(UP, DOWN, DOWN);
        assertEquals(7, c.currentLevel);
        keys(RIGHT_SOFT);
        assertEquals(2, BattleCanvas.screenState);

        c = menu();
        // Replay with three battles reached starts at 0; UP wraps to 2 and two DOWNs go 2, 0, 1.
        c.unlockedLevels = 3;
        keys(RIGHT, RIGHT, SELECT);
        assertEquals(0, c.currentLevel);
        keys(UP);
        assertEquals(2, c.currentLevel);
        keys(DOWN, DOWN);
        assertEquals(1, c.currentLevel);
    }
}
