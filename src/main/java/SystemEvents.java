/**
 * Platform events: an interruption during play opens the pause menu when the game is shown again.
 */
final class SystemEvents {
    /**
     * Only play counts, screen 7 in game mode 1; hiding elsewhere leaves the state as it is.
     */
    static void onHide() {
        if (GameCanvas.screenState == 7 && GameCanvas.gameMode == 1) {
            GameCanvas.quitPending = true;
        }
    }
}
