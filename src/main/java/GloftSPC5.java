import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas, shows it and starts its thread; a pause and a restart
 * by the host reach the canvas as hideNotify and showNotify. The canvas's own loop ends the MIDlet
 * through notifyDestroyed when it quits.
 */
public final class GloftSPC5 extends MIDlet {
    static GloftSPC5 midlet;

    protected void startApp() {
        // A second startApp comes after pauseApp: it resumes the existing canvas instead of making
        // another.
        if (midlet != null) {
            GameCanvas.instance.showNotify();
            return;
        }
        midlet = this;
        GameCanvas canvas = new GameCanvas(this, null);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startGameThread();
    }

    protected void pauseApp() {
        GameCanvas.instance.hideNotify();
    }

    /**
     * Nothing is released here; the canvas loop ends the MIDlet itself.
     */
    protected void destroyApp(boolean unconditional) {
    }
}
