/*
 * Calls Util.readNextLine and GameCanvas.shuffleBoard directly, setting their static fields first,
 * so these tests need no emulator.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The rules under the jobs that need no running MIDlet: resource lines and the shuffle. */
public class RulesTest {

    @Test
    public void resourceLinesEndAtCrLfAndTheLastNeedsNone() {
        // The data holds an empty line, a non-ASCII character decoded as UTF-8, and a last line
        // with no CRLF.
        Util.resourceData = "Menu\r\n\r\nNiveau \u00e9\r\nlast".getBytes(StandardCharsets.UTF_8);
        Util.readPosition = 0;
        String[] lines = {Util.readNextLine(), Util.readNextLine(), Util.readNextLine(), Util.readNextLine()};
        assertArrayEquals(new String[] {"Menu", "", "Niveau \u00e9", "last"}, lines);
        assertNull(Util.readNextLine()); // read past the end
        // A trailing CRLF ends the line and does not add an empty line after it.
        Util.resourceData = "one\r\n".getBytes(StandardCharsets.UTF_8);
        Util.readPosition = 0;
        assertEquals("one", Util.readNextLine());
        assertNull(Util.readNextLine());
    }

    @Test
    public void theShuffleMakesOnlyLegalMovesSoEveryBoardCanBeSolved() {
        GameCanvas.imageSize = 160;
        for (int n = 3; n <= 5; n++) {
            GameCanvas.gridSize = n;
            // The count is set to 9 to show that the shuffle resets it to 0.
            GameCanvas.moveCount = 9;
            GameCanvas.shuffleBoard();
            assertEquals(0, GameCanvas.moveCount);
            // The cell size uses integer division: 160 gives 53 for n = 3, 40 for 4 and 32 for 5.
            assertEquals(160 / n, GameCanvas.cellSize);

            int[] cells = Arrays.stream(GameCanvas.board).flatMapToInt(Arrays::stream).toArray();
            int[] sorted = cells.clone();
            Arrays.sort(sorted);
            for (int i = 0; i < cells.length; i++) {
                assertEquals(i, sorted[i]);
            }
            // each slide swaps the gap with a neighbour: the permutation's parity follows the
            // gap's distance from the corner where it started
            int gap = Arrays.stream(cells).boxed().toList().indexOf(0);
            int inversions = 0;
            for (int i = 0; i < cells.length; i++) {
                for (int j = i + 1; j < cells.length; j++) {
                    // The gap is counted as n * n, so it sorts after every tile.
                    if ((cells[i] == 0 ? n * n : cells[i]) > (cells[j] == 0 ? n * n : cells[j])) {
                        inversions++;
                    }
                }
            }
            // For n = 3 with the gap in the centre (index 4), (4 - 1 - 1) % 2 = 0, so the
            // inversion count must be even.
            assertEquals((2 * n - 2 - gap / n - gap % n) % 2, inversions % 2);
        }
    }
}
