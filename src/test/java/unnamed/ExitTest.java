package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Exit saves the word, the level and the best results, and the next start loads them. */
public class ExitTest {

    @Test
    public void exitSavesWordLevelAndBestResultsAlsoWithNoGameOfTheLevel() throws Exception {
        Phone.startInANewHomeAndPlay();
        Phone.oneMoveFromSolved();
        Phone.press(Canvas.LEFT, () -> GameCanvas.state == GameCanvas.STATE_RESULT);
        Phone.toMenu();
        // This is a copy, so the check below compares against this run's results and not against
        // whatever the array holds later.
        int[] best = GameCanvas.bestMoves.clone();
        Phone.search("kiwi", StringTable.okLabel);
        Phone.choose(StringTable.levelItem);
        Phone.choose(StringTable.level4Label); // the board left is 3x3: no game of this level

        // The next start runs in another class loader, so its values can be read only by
        // reflection.
        ClassLoader next = Phone.exitAndStartAgain();
        assertEquals("kiwi", Phone.field(next, "searchWord"));
        assertEquals(4, Phone.field(next, "gridSize"));
        assertArrayEquals(best, (int[]) Phone.field(next, "bestMoves"));
    }
}
