import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: load, the sound question, the splash, the title, the main menu. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void aTapAndAKeyLeadFromTheSoundQuestionToTheMainMenu() throws Exception {
        Phone.waitFor("screenState", 15, 10000);
        Phone.waitPast("askSoundTimer", 25, 5000);
        Phone.tap(580, 330);
        assertEquals(16, Phone.get("screenState"));
        assertEquals(false, Phone.get("loaded"));
        Phone.waitFor("screenState", 3, 15000);
        assertEquals(1, Phone.get("mode"));
        Phone.waitFor("animPhase3", 2, 3000);
        Phone.key(53);
        Phone.waitFor("mode", 4, 3000);
    }
}
