package battle;

import static battle.GameDriver.*;
import static battle.MapKeys.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Battle 1's briefing, entered from level select by keys; then the battle loads. */
public class BriefingTest {
    static void toBriefing() { // new game, story, battle 1, yes
        for (int i = 0; i < 4; i++) {
            keys(SELECT);
            frames(3);
        }
    }

    static int imagePixel(int image) {
        int[] rgb = new int[1];
        canvas().battleImages[image].getRGB(rgb, 0, 1, 5, 5, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void markersMoveTextScrollsBackLeavesAndSelectLoadsTheBattle() {
        BattleCanvas c = canvas();
        frames(30);
        toBriefing();
        assertEquals(7, BattleCanvas.screenState);
        keys(RIGHT_SOFT);
        assertEquals(2, BattleCanvas.screenState);
        toBriefing();
        assertEquals(15, c.mapStartX); // the player's marker starts here
        assertEquals(95, c.mapStartY);
        framesUntil(52);
        // the marker ends beside the battle's place, image 98 on it
        int x = BattleData.BATTLE_SITES[0], y = BattleData.BATTLE_SITES[1];
        assertEquals(imagePixel(17), pixel(x - 3, y + 14));
        assertEquals(imagePixel(98), pixel(x + 5, y + 5));

        keys(DOWN, DOWN, UP);
        assertEquals(1, c.storyScroll);
        for (int i = 0; i < 9; i++) {
            keys(DOWN);
        }
        assertEquals(BattleData.STORY_BATTLE_TEXT[0].length - 3, c.storyScroll);

        keys(SELECT);
        framesUntil(100);
        assertEquals(10, c.unitCount);
        assertEquals(19, c.mapCols);
        assertEquals(21, c.mapRowCount);
        assertEquals(97, c.dialogImage);
        framesUntil(47);
        framesUntil(100);
        assertEquals(84, c.dialogImage); // your turn
        framesUntil(3);
    }
}
