package battle;

import static battle.MapKeys.keys;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J8: the briefing of battle 1, from level select by keys, then the battle loads. */
public class BriefingTest {
    @Test
    public void markersMoveTextScrollsBackLeavesAndSelectLoadsTheBattle() {
        BattleCanvas canvas = GameDriver.canvas();
        GameDriver.frames(30);
        toBriefing(); // new game, story, battle 1, yes
        assertEquals(7, BattleCanvas.screenState2);
        keys(GameDriver.RIGHT_SOFT); // back
        assertEquals(2, BattleCanvas.screenState2);

        toBriefing();
        assertEquals(51, BattleCanvas.idleTicks2);
        // the player's marker starts at the briefing map's start point
        assertEquals(15, canvas.mapStartX);
        assertEquals(95, canvas.mapStartY);
        MapKeys.framesUntil(52);
        // both markers end beside the battle's place, with image 98 on it
        int x = BattleData.UNIT_POSITIONS[0], y = BattleData.UNIT_POSITIONS[1];
        assertEquals(pixel(canvas.battleImages[17], 5, 5), pixel(GameDriver.screen, x - 8 + 5, y + 9 + 5));
        assertEquals(pixel(canvas.battleImages[18], 5, 5), pixel(GameDriver.screen, x + 10 + 5, y - 7 + 5));
        assertEquals(pixel(canvas.battleImages[98], 5, 5), pixel(GameDriver.screen, x + 5, y + 5));

        // the story text scrolls, and stops 3 lines before its end
        keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.UP);
        assertEquals(1, canvas.difficulty2);
        for (int i = 0; i < 10; i++) {
            keys(GameDriver.DOWN);
        }
        assertEquals(BattleData.STORY_BATTLE_TEXT[0].length - 3, canvas.difficulty2);

        keys(GameDriver.SELECT);
        MapKeys.framesUntil(100);
        assertEquals(10, canvas.unitCount);
        assertEquals(19, canvas.mapCols);
        assertEquals(21, canvas.mapHeight2);
        assertEquals(97, canvas.dialogImage);
        MapKeys.framesUntil(47);
        MapKeys.framesUntil(100);
        assertEquals(84, canvas.dialogImage); // your turn
        MapKeys.framesUntil(3);
        assertEquals(0, canvas.currentSide);
    }

    private static void toBriefing() {
        for (int i = 0; i < 4; i++) {
            keys(GameDriver.SELECT);
            GameDriver.frames(3);
        }
    }

    static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
