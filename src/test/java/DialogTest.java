import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 14 and 15: the tutorial banner at the start of level 1 and its dialog (a node at x 1150
 * with two choices: 1 leads to a node that fills the meter, 2 to one that just closes), then the
 * scripted sequence of level 2 (a walker crossing from x 560 to 300, started by a trigger at
 * x 400). The first two tests run in name order on one level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogTest {
    @Test
    public void a_aTutorialBannerWaitsForFive() throws Exception {
        NewGameTest.toMainMenu();
        NewGameTest.newGame();
        NewGameTest.play();
        // noticeMode 3 is the banner showing.
        assertEquals(3, Phone.get("noticeMode"));
        // Other keys: 8, right, and the right soft key.
        Phone.key(56);
        Phone.key(-4);
        Phone.key(-7);
        assertEquals("other keys leave it", 3, Phone.get("noticeMode"));
        NewGameTest.press(53, () -> NewGameTest.is("noticeMode", 0));
    }

    @Test
    public void b_theDialogTypesOutFiveAdvancesUpAndDownPickAChoiceTheRightSoftKeySkips() throws Exception {
        // promptOwner -1 means no key prompt is up.
        NewGameTest.press(53, () -> NewGameTest.is("promptOwner", -1));     // the key prompt
        NewGameTest.holdKey(-4, () -> NewGameTest.is("noticeMode", 3), 4000);
        NewGameTest.press(53, () -> NewGameTest.is("noticeMode", 0));    // the first gem's hint
        // Walks right until the dialog node at x 1150 starts, for up to 15 s.
        assertTrue(NewGameTest.holdKey(-4, () -> (Boolean) Phone.get("dialogActive"), 15000));
        int shown = (Integer) Phone.get("textRevealed");
        // The text is revealed over time, so the count must grow past its first reading.
        assertTrue("types out", NewGameTest.waitUntil(() -> (Integer) Phone.get("textRevealed") > shown + 5, 2000));
        NewGameTest.press(53, () -> NewGameTest.is("dialogStage", 2));
        // Entry 4 of the node holds its choice count.
        assertEquals("two choices", 2, ((int[]) Phone.get("dialogEntries"))[4]);
        assertEquals(0, Phone.get("choiceCursor"));
        // With two choices, 8 moves down and wraps from the last back to the first; 2 moves up.
        NewGameTest.press(56, () -> NewGameTest.is("choiceCursor", 1));
        NewGameTest.press(56, () -> NewGameTest.is("choiceCursor", 0));
        NewGameTest.press(50, () -> NewGameTest.is("choiceCursor", 1));
        // "Not now" leads to the node with text 4, which closes the dialog.
        NewGameTest.press(53, () -> NewGameTest.is("currentNode", 12));
        assertEquals(true, Phone.get("dialogActive"));
        // The right soft key skips the rest of the dialog and closes it.
        NewGameTest.press(-7, () -> NewGameTest.is("dialogActive", false));
        assertEquals("no meter on this way", false, Phone.get("bonusMode"));
    }

    @Test
    public void c_aScriptedSequenceRunsAndTheRightSoftKeySkipsIt() throws Exception {
        NewGameTest.toMainMenu();
        NewGameTest.continueAt(1);
        NewGameTest.play();
        NewGameTest.holdKey(-4, () -> NewGameTest.is("noticeMode", 3), 4000);
        NewGameTest.press(53, () -> NewGameTest.is("noticeMode", 0));    // the first gem's hint
        // A stageIndex of 0 or more means the scripted sequence has been started by the trigger at
        // x 400.
        assertTrue(NewGameTest.holdKey(-4, () -> (Integer) Phone.get("stageIndex") >= 0, 3000));
        int index = 0;
        // Type 111 is the walker.
        while (!Integer.valueOf(111).equals(NewGameTest.field(NewGameTest.object(index), "type"))) {
            index++;
        }
        Object walker = NewGameTest.object(index);
        assertTrue("the walker moves",
                NewGameTest.waitUntil(() -> (Integer) NewGameTest.field(walker, "posX") < 540, 2000));
        NewGameTest.press(-7, () -> NewGameTest.is("stageIndex", -1));
        // Skipping puts the walker straight at the end of its walk.
        assertEquals("at the end of its walk", 300, NewGameTest.field(walker, "posX"));
        int x = NewGameTest.x();
        assertTrue("play goes on", NewGameTest.holdKey(-4, () -> NewGameTest.x() > x, 1000));
    }
}
