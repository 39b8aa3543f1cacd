import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 16: the magic square (level 3: a square piece, then the puzzle needing one piece) and the
 * lock (level 4); each started with 5 (the player's use) and played with keys. The lock's
 * failure message is FailTest's.
 */
public class PuzzleTest {
    @BeforeClass
    public static void start() throws Exception {
        // False answers the sound question no.
        LevelPlay.toMainMenu(false);
    }

    @AfterClass
    public static void restore() throws Throwable {
        LevelPlay.restoreSave();
    }

    @Test
    public void theSquareOfRowsAndColumnsOf15IsSolvedByItsLastPieceAndPlayResumes() throws Exception {
        // Either test may run first; each returns to the main menu (mode 4) if it is not there.
        if ((Integer) Phone.get("mode") != 4) {
            LevelPlay.toMainMenu(false);
        }
        // Index 2 is level 3.
        LevelPlay.playLevel(2, 0);
        LevelPlay.walkTo(880, 20000);
        // The square piece picked up on the way.
        assertEquals(1, ((int[][]) LevelPlay.player("powerUps"))[8][0]);
        LevelPlay.key(53);
        Phone.waitFor("puzzleStage", 1, 2000);
        assertEquals(1, Phone.get("puzzleId"));
        // grid[column][row]; the one open cell is 0, the given ones negative
        int[][] grid = (int[][]) Phone.get("grid");
        int col = -1;
        int row = -1;
        // The last zero found wins; the level has only one open cell.
        for (int c = 0; c < 3; c++) {
            for (int r = 0; r < 3; r++) {
                if (grid[c][r] == 0) {
                    col = c;
                    row = r;
                }
            }
        }
        // a given cell freed as well: with two pieces free, a confirm on the open cell offers the
        // lowest free piece to choose, and another confirm places it; the freed cell then takes the last
        int given = col == 0 && row == 0 ? 1 : 0;
        // Given cells are stored negative: a -6 frees piece 6.
        int freed = -grid[given][0];
        grid[given][0] = 0;
        ((boolean[]) Phone.get("pieceUsed"))[freed - 1] = false;
        // 4 and 6 move the column, 2 and 8 the row.
        moveCursor("cursorCol", col, 3, 52, 54);
        moveCursor("cursorRow", row, 3, 50, 56);
        LevelPlay.key(53);
        assertEquals(1, Phone.get("pieceSelecting"));
        LevelPlay.key(53);
        assertEquals(0, Phone.get("pieceSelecting"));
        assertTrue(grid[col][row] > 0);
        moveCursor("cursorCol", given, 3, 52, 54);
        moveCursor("cursorRow", 0, 3, 50, 56);
        LevelPlay.key(53);
        Phone.waitFor("puzzleId", 0, 2000);
        assertEquals(freed, grid[given][0]);
        assertEquals(1, Phone.get("gameMode"));
        assertEquals(7, Phone.get("screenState"));
    }

    @Test
    public void theLockOpensOnItsThreeMarkedCellsAndPlayResumes() throws Exception {
        if ((Integer) Phone.get("mode") != 4) {
            LevelPlay.toMainMenu(false);
        }
        LevelPlay.playLevel(3, 0);
        LevelPlay.walkTo(880, 20000);
        LevelPlay.key(53);
        Phone.waitFor("puzzleStage", 1, 2000);
        assertEquals(2, Phone.get("puzzleId"));
        // lockTarget packs column * 100 + row; 207 is column 2, row 7. The row wraps at 11.
        for (int hit = 0; hit < 3; hit++) {
            assertFalse(Phone.get("puzzleStage").equals(2));
            int code = (Integer) Phone.get("lockTarget");
            moveCursor("lockColumn", code / 100, 3, 52, 54);
            moveCursor("lockRow", code % 100, 11, 50, 56);
            LevelPlay.key(53);
            // Each hit sets the bit of its column in lockSolved.
            assertEquals(1 << code / 100, (Integer) Phone.get("lockSolved") & 1 << code / 100);
        }
        Phone.waitFor("puzzleId", 0, 2000);
        assertEquals(1, Phone.get("gameMode"));
    }

    /** Moves a cursor field that wraps at size to a value, the short way, with the keys for less and more. */
    static void moveCursor(String field, int to, int size, int less, int more) throws Exception {
        for (int i = 0; i < size && (Integer) Phone.get(field) != to; i++) {
            // Steps forward, wrapping: with size 11 from 9 to 2 this is 4, at most 5, so more;
            // from 2 to 9 it is 7, so less.
            int ahead = (to - (Integer) Phone.get(field) + size) % size;
            LevelPlay.key(ahead <= size / 2 ? more : less);
        }
        assertEquals(to, Phone.get(field));
    }

    // The check the square is solved by: every row and every column sums to 15 (the given cells,
    // stored negative, by their size); the diagonals do not count.
    @Test
    public void aSquareIsSolvedWhenEveryRowAndColumnSumsTo15() throws Throwable {
        Object canvas = Phone.current();
        int[][] saved = (int[][]) Phone.get("grid");
        try {
            // Rows and columns sum to 15; the second case negates the given cells and still
            // passes.
            assertEquals(true, solved(canvas, new int[][] {{2, 7, 6}, {9, 5, 1}, {4, 3, 8}}));
            assertEquals(true, solved(canvas, new int[][] {{-2, 7, -6}, {9, -5, 1}, {-4, 3, 8}}));
            // Its diagonal 1 + 7 + 4 is 12, yet it passes: diagonals are not checked.
            assertEquals(true, solved(canvas, new int[][] {{1, 5, 9}, {6, 7, 2}, {8, 3, 4}}));
            // Rows sum to 15 but the first column to 1 + 2 + 3 = 6.
            assertEquals(false, solved(canvas, new int[][] {{1, 5, 9}, {2, 6, 7}, {3, 4, 8}}));
            assertEquals(false, solved(canvas, new int[][] {{1, 2, 3}, {5, 6, 4}, {9, 7, 8}}));
            // An open 0 cell leaves a row at 14.
            assertEquals(false, solved(canvas, new int[][] {{2, 7, 6}, {9, 5, 1}, {4, 3, 0}}));
        } finally {
            // The real grid goes back whether or not the asserts pass.
            Phone.set("grid", saved);
        }
    }

    private static Object solved(Object canvas, int[][] grid) throws Throwable {
        Phone.set("grid", grid);
        return LevelPlay.call("isMagicSquareSolved");
    }
}
