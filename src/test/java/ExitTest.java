import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Job 10, "more games" (main menu item 6, and the left box of the exit screen), and job 22, quit
 * (main menu item 8, its confirm, the right box of the exit screen): MicroEmulator is asked to
 * open the portal, and the MIDlet ends.
 */
public class ExitTest {
    private static final String PORTAL = "http://portal.example/";
    /**
     * Messages come from emulator threads while the test reads the list, hence a copy-on-write
     * list.
     */
    private static final List<String> messages = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void listen() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                messages.add(text);
            }
        });
    }

    @Before
    public void start() throws Exception {
        MenuTest.toMainMenu();
        messages.clear();
    }

    @AfterClass
    public static void end() throws Exception {
        MenuTest.end();
    }

    @Test
    public void moreGamesOpensThePortalAndQuits() throws Exception {
        MenuTest.moveTo(6);
        Phone.key(53);
        MenuTest.waitQuit();
        assertTrue(messages.toString(), portalRequested());
        MenuTest.toMainMenu();
        messages.clear();
        toExitScreen();
        // The left box of the exit screen.
        Phone.tap(80, 330);
        MenuTest.waitQuit();
        assertTrue(messages.toString(), portalRequested());
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        toExitScreen();
        // The right box, quit alone.
        Phone.tap(560, 330);
        MenuTest.waitQuit();
        // Quitting alone must not ask for the portal.
        assertTrue(messages.toString(), !portalRequested());
    }

    private static void toExitScreen() throws Exception {
        MenuTest.open(8, 5);
        Phone.key(50);
        Phone.key(53);
        // Screen state 2 is the exit screen; the pause lets it settle before the tap.
        Phone.waitFor("screenState", 2, 3000);
        Thread.sleep(300);
    }

    /** The request comes 3 s before the MIDlet ends, so it is in by the time the MIDlet has ended. */
    private static boolean portalRequested() {
        for (String message : messages) {
            if (message.indexOf(PORTAL) >= 0) {
                return true;
            }
        }
        return false;
    }
}
