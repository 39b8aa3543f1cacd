import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;

/**
 * Job 13: key-prompt objects (type 46). Level 1 holds one that asks for 5 once (object 9),
 * level 6 one that asks for 5 mashed (object 8). While a prompt on screen waits, it holds
 * GameCanvas.promptOwner and the player takes no keys.
 */
public class PromptTest {
    @Test
    public void onlyTheAskedKeyCompletesAPrompt() throws Exception {
        NewGameTest.toMainMenu();
        NewGameTest.newGame();
        NewGameTest.play();
        NewGameTest.press(53, () -> NewGameTest.is("noticeMode", 0));   // the tutorial banner
        Object prompt = prompt();
        // A waiting prompt holds promptOwner with its own objectIndex.
        assertEquals(NewGameTest.field(prompt, "objectIndex"), Phone.get("promptOwner"));
        int x = NewGameTest.x();
        // 8 is not the key the prompt asks for.
        Phone.key(56);
        NewGameTest.holdKey(-4, () -> false, 500);
        assertEquals("the player waits", x, NewGameTest.x());
        // Animation 7 while the prompt waits, 14 once it is completed.
        assertEquals("a wrong key does nothing", 7, NewGameTest.field(prompt, "animation"));
        NewGameTest.press(53, () -> NewGameTest.is("promptOwner", -1));
        assertEquals("completed", 14, NewGameTest.field(prompt, "animation"));
        assertTrue("the player walks again", NewGameTest.holdKey(-4, () -> NewGameTest.x() > x, 1000));
    }

    @Test
    public void mashingTheKeyCompletesAPromptThatAsksForIt() throws Exception {
        NewGameTest.toMainMenu();
        // Index 5 is level 6, whose prompt asks for 5 mashed.
        NewGameTest.continueAt(5);
        NewGameTest.play();
        Object prompt = prompt();
        // Waits until this prompt comes on screen and takes the owner.
        Phone.waitFor("promptOwner", NewGameTest.field(prompt, "objectIndex"), 2000);
        // Each Phone.key takes 400 ms, too slow to fill a mashed prompt.
        for (int i = 0; i < 3; i++) {
            Phone.key(53);
        }
        assertEquals("slow presses do not fill it", 7, NewGameTest.field(prompt, "animation"));
        DisplayAccess display = NewGameTest.display();
        long end = System.currentTimeMillis() + 8000;
        // 160 ms a press, for up to 8 s, until the prompt lets go of the owner.
        while ((Integer) Phone.get("promptOwner") != -1 && System.currentTimeMillis() < end) {
            // Each press and release lasts past a frame, so that the key gate keeps both.
            display.keyPressed(53);
            Thread.sleep(80);
            display.keyReleased(53);
            Thread.sleep(80);
        }
        assertEquals(-1, Phone.get("promptOwner"));
        assertEquals("completed", 14, NewGameTest.field(prompt, "animation"));
    }

    private static Object prompt() throws Exception {
        Object prompt = NewGameTest.objectOf(46);
        assertNotNull("no key prompt in the level", prompt);
        return prompt;
    }
}
