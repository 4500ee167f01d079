package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import javax.sound.midi.MidiSystem;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The track of the moment loops; star and the in-game menu's sound switch turn it off and on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    static void key(int code) {
        GameDriver.press(code);
        GameDriver.frames(12);
    }

    static MidiPlayer midiPlayer() throws Exception {
        Field player = BattleCanvas.class.getDeclaredField("musicPlayer");
        player.setAccessible(true);
        return (MidiPlayer) player.get(GameDriver.canvas());
    }

    /** Player.STARTED while the track loops, Player.PREFETCHED once stopped. */
    static int playerState() throws Exception {
        Field m = MidiPlayer.class.getDeclaredField("player");
        m.setAccessible(true);
        return ((Player) m.get(midiPlayer())).getState();
    }

    /** The track asked for, started, and its file found and a valid MIDI sequence. */
    static void assertPlaying(int track) throws Exception {
        assertEquals(track, MidiPlayer.trackNumber);
        assertEquals(Player.STARTED, playerState());
        assertNotNull(MidiSystem.getSequence(midiPlayer().midiStream));
    }

    @Test
    public void a_battleTracksStarAndSoundSwitchByKeys() throws Exception {
        GameDriver.canvas();
        GameDriver.frames(30);
        // main menu: new game, story, level select, battle 1, briefing, to the map cursor
        for (int i = 0; i < 7; i++) {
            key(GameDriver.SELECT);
        }
        assertEquals(3, BattleCanvas.screenStep);
        assertPlaying(101);

        key(GameDriver.STAR);
        assertEquals(1, BattleCanvas.musicOff);
        assertEquals(Player.PREFETCHED, playerState());
        key(GameDriver.STAR);
        assertPlaying(101);

        key(GameDriver.LEFT_SOFT); // the in-game menu stops it
        assertEquals(20, BattleCanvas.screenStep);
        assertEquals(Player.PREFETCHED, playerState());
        key(GameDriver.DOWN);
        key(GameDriver.DOWN);
        key(GameDriver.DOWN);
        key(GameDriver.SELECT); // sound off, saved
        assertEquals(1, BattleCanvas.musicOff);
        RecordStore store = RecordStore.openRecordStore("rms", false);
        assertEquals(1, store.getRecord(1)[1]);
        store.closeRecordStore();
        key(GameDriver.RIGHT_SOFT); // leaving the menu leaves it off
        assertEquals(Player.PREFETCHED, playerState());

        key(GameDriver.LEFT_SOFT);
        key(GameDriver.DOWN);
        key(GameDriver.SELECT); // end turn: their track is only asked for
        assertEquals(1, GameDriver.canvas().currentSide);
        assertEquals(Player.PREFETCHED, playerState());
        key(GameDriver.STAR); // on again: their track, not the last one played
        assertEquals(0, BattleCanvas.musicOff);
        assertPlaying(105);
    }

    @Test
    public void b_victoryEndingAndHiding() throws Exception {
        BattleCanvas canvas = GameDriver.canvas();
        for (int i = 0; i < canvas.unitCount; i++) {
            if (canvas.getTeam(i) == 1) {
                canvas.setUnitField(i, 5, 0);
            }
        }
        canvas.setStep(2);
        // the victory banner, which the battle's preload list lacks (not a music matter)
        BattleCanvas.battleImages[86] = BattleData.loadImage("/86.png");
        GameDriver.frames(1);
        assertPlaying(107);

        canvas.hideNotify();
        assertEquals(Player.PREFETCHED, playerState());
        canvas.showNotify();
        assertPlaying(107);

        canvas.setScreen(12);
        GameDriver.frames(1);
        assertPlaying(106);
    }
}
