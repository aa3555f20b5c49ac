/*
 * Checks SoundPlayer's slot count, which files take a slot, and how muting affects the sound it
 * records as playing, read through its private currentIndex field.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SoundPlayerTest {
    @BeforeClass
    public static void canvas() {
        Rules.canvas();
    }

    private static Object playing(SoundPlayer player) throws Exception {
        return Rules.get(SoundPlayer.class, player, "currentIndex");
    }

    @Test(expected = IllegalArgumentException.class)
    public void aPlayerNeedsRoomForOneSound() {
        // A capacity of 0 is rejected.
        new SoundPlayer(0);
    }

    @Test
    public void aFileOfNoKnownFormatOrAFullPlayerGivesNoIndex() {
        SoundPlayer player = new SoundPlayer(1);
        // A config file is no sound, so it gets -1.
        assertEquals(-1, player.load("/t.cfg"));
        assertEquals(0, player.load("/ti.mid"));
        // The single slot is taken by the first MIDI file, so a second one gets -1.
        assertEquals(-1, player.load("/bg.mid"));
    }

    @Test
    public void mutingStopsTheSoundAndPlayIsIgnoredUntilUnmuted() throws Exception {
        SoundPlayer player = new SoundPlayer(2);
        int theme = player.load("/ti.mid");
        player.play(theme, 1);
        assertEquals(theme, playing(player));
        player.setMuted(true);
        // Muting stops the sound at once, so currentIndex becomes -1.
        assertEquals(-1, playing(player));
        player.play(theme, 1);
        assertEquals(-1, playing(player));
        player.setMuted(false);
        // Once unmuted, the sound plays even with 0 as the second argument.
        player.play(theme, 0);
        assertEquals(theme, playing(player));
    }
}
