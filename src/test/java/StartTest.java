import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: load, the sound question, the splash, the title, the main menu. */
public class StartTest {
    private static void answer(int x) throws Exception {
        Phone.start();
        Phone.waitFor("screenState", 15, 10000);
        Phone.waitPast("askSoundTimer", 25, 5000);
        // Both answers are taps at y 330: x 580 says no, x 50 says yes.
        Phone.tap(x, 330);
        Phone.waitFor("screenState", 16, 5000);
        Phone.waitFor("screenState", 3, 15000);
        assertEquals(1, Phone.get("mode"));
    }

    @Test
    public void noLeadsInSilenceThroughTheTitleToTheMainMenu() throws Exception {
        answer(580);
        byte[] save = (byte[]) Phone.get("saveData");
        // Bytes 53 and 54 of the save keep the answer: 1 after no, 0 after yes.
        assertEquals(1, save[53]);
        assertEquals(1, save[54]);
        assertEquals(-1, Phone.get("currentTrack"));
        // Unlike the yes case, this 5 comes only once the marker is in place.
        Phone.waitFor("animStage", 2, 3000);
        // 53 is the key code of 5.
        Phone.key(53);
        Phone.waitFor("mode", 4, 3000);
    }

    @Test
    public void yesPlaysTheTitleMusic() throws Exception {
        answer(50);
        byte[] save = (byte[]) Phone.get("saveData");
        assertEquals(0, save[53]);
        assertEquals(0, save[54]);
        // a 5 while the title's marker still slides in goes on as one after it
        Phone.waitFor("animStage", 1, 3000);
        Phone.key(53);
        Phone.waitFor("mode", 4, 3000);
        Phone.waitFor("currentTrack", 11, 3000);
    }
}
