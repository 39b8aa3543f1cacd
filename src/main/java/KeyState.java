import javax.microedition.lcdui.Canvas;

/**
 * Keys and touches. GameCanvas takes a key event only while pending is set, and taking one
 * clears it; endFrame sets it again for the next frame. A touch on an on-screen button becomes
 * the key event of that button, sent to the canvas like a typed key.
 */
final class KeyState {
    /**
     * This starts set, so the first key event is taken.
     */
    static boolean pending = true;
    static boolean touchMode;
    /** Key code of the on-screen pad direction held down ('1'..'9'), 0 when none. */
    static int lastKeyCode;
    /** Keypad number of the on-screen key held down (2, 4, 6, 8, 5, 0, 12, 13), -1 when none. */
    private static int heldKey = -1;
    /**
     * This counts the endFrame calls since the press, so isHeld turns true from the frame after
     * the press.
     */
    private static int heldFrames;

    boolean locked;
    boolean leftEnabled = true;
    boolean rightEnabled = true;
    private GameCanvas canvas;
    private int heldCode;
    private boolean down;
    private int pointerX = -1;
    private int pointerY = -1;
    private boolean tapped;
    private boolean tapEnded;
    private int tapX;
    private int tapY;

    static KeyState create(GameCanvas canvas) {
        KeyState keys = new KeyState();
        keys.canvas = canvas;
        touchMode = canvas.hasPointerEvents();
        return keys;
    }

    static boolean isPressed(int key) {
        return heldKey == key;
    }

    static boolean isHeld(int key) {
        return heldKey == key && heldFrames > 0;
    }

    static boolean isButtonShown(int button) {
        return button == 12 || touchMode;
    }

    static boolean isButtonPressed(int button) {
        return heldKey == button;
    }

    void press(int x, int y) {
        down = true;
        pointerX = x;
        pointerY = y;
        int code = keyCodeAt(x, y);
        if (code != 0) {
            heldCode = code;
            heldKey = keypadNumber(code);
            heldFrames = 0;
            // Only the pad digits 1 to 9 are kept as lastKeyCode; 0 and the soft keys are not.
            if (code >= Canvas.KEY_NUM1 && code <= Canvas.KEY_NUM9) {
                lastKeyCode = code;
            }
            // This is set before the call so that the canvas takes this key event.
            pending = true;
            canvas.keyPressed(code);
        }
    }

    void release(int x, int y) {
        down = false;
        tapEnded = true;
        // The tap is placed where the touch last was before the release, not at the release point.
        tapX = pointerX;
        tapY = pointerY;
        pointerX = x;
        pointerY = y;
        releaseKey();
    }

    void drag(int x, int y) {
        pointerX = x;
        pointerY = y;
        int code = keyCodeAt(x, y);
        // Sliding onto another button releases the old key and presses the new one. Sliding off
        // all buttons releases it, and the press that follows finds no key.
        if (down && code != heldCode) {
            releaseKey();
            press(x, y);
        }
    }

    boolean isPointerOver(int x, int y, int w, int h) {
        return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    /**
     * True during the whole frame after the one in which a touch that began inside the box ended,
     * whatever thread the touch came on.
     */
    boolean wasTapped(int x, int y, int w, int h) {
        return tapped && tapX >= x && tapX < x + w && tapY >= y && tapY < y + h;
    }

    void endFrame() {
        // This moves the end of a touch into the next frame, so wasTapped stays true for one whole
        // frame.
        tapped = tapEnded;
        tapEnded = false;
        if (heldKey >= 0) {
            heldFrames++;
        }
        pending = true;
    }

    void reset() {
        releaseKey();
        tapped = false;
        tapEnded = false;
    }

    private void releaseKey() {
        if (heldCode != 0) {
            pending = true;
            canvas.keyReleased(heldCode);
        }
        heldCode = 0;
        heldKey = -1;
        lastKeyCode = 0;
    }

    /**
     * The key a touch at (x, y) presses: in play the pad (26, 194, 150x150, a 3x3 keypad), the
     * action button 5 (475, 275), button 0 (550, 180) and the pause button (592, 5) as the left
     * soft key; on every screen the soft-key corners (0, 302) and (531, 302), 108x57.
     */
    private static int keyCodeAt(int x, int y) {
        if (GameCanvas.screenState == 7) {
            if (touchMode && x >= 26 && x < 176 && y >= 194 && y < 344) {
                // Each cell of the pad is 50 by 50 pixels. A touch at (80, 250) gives 1 + 1 * 3 =
                // 4, so KEY_NUM1 + 4, which is KEY_NUM5, the middle cell.
                return Canvas.KEY_NUM1 + (x - 26) / 50 + (y - 194) / 50 * 3;
            }
            if (touchMode && x >= 475 && x < 555 && y >= 275 && y < 355) {
                return Canvas.KEY_NUM5;
            }
            if (touchMode && x >= 550 && x < 630 && y >= 180 && y < 260) {
                return Canvas.KEY_NUM0;
            }
            // The pause button is checked whatever touchMode is.
            if (x >= 592 && x < 636 && y >= 5 && y < 49) {
                return -6;
            }
        }
        // -6 is the left soft key, -7 the right one.
        if (y >= 302 && x < 108) {
            return -6;
        }
        if (y >= 302 && x >= 531) {
            return -7;
        }
        return 0;
    }

    private static int keypadNumber(int code) {
        if (code == -6) {
            return 12;
        }
        if (code == -7) {
            return 13;
        }
        // This is the digit value: KEY_NUM5 gives 5.
        return code - Canvas.KEY_NUM0;
    }
}
