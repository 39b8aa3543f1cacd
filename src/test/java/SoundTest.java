import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 6, the sound manager on MicroEmulator's MMAPI: a music track played once ends, and then
 * isPlaying turns false (the music service restarts looping tracks on it). The sound question is
 * answered no, so the game itself plays no music meanwhile.
 */
public class SoundTest {
    @BeforeClass
    public static void start() throws Exception {
        // No to the sound question, so the game's own music leaves the track alone.
        LevelPlay.toMainMenu(false);
    }

    @AfterClass
    public static void restore() throws Throwable {
        LevelPlay.restoreSave();
    }

    @Test
    public void aMusicTrackPlaysToItsEndAndThenIsNoLongerPlaying() throws Throwable {
        Class<?> sound = LevelPlay.type("ResourceLoader");
        MethodHandle isPlaying = LevelPlay.method(sound, "isPlaying", 1);
        long start = System.currentTimeMillis();
        LevelPlay.method(sound, "play", 5).invoke(0, 8, 1, 100, 0);
        assertEquals(true, (boolean) isPlaying.invoke(0));
        // At most 10 s for the track to end.
        while ((boolean) isPlaying.invoke(0) && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(20);
        }
        long played = System.currentTimeMillis() - start;
        assertEquals(false, (boolean) isPlaying.invoke(0));
        // music tracks are 4 s long
        assertTrue("ended after " + played + " ms", played > 3000);
    }
}
