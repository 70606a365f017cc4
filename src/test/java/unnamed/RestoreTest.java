/*
 * Plays one slide in a new home with file-backed record stores, then exits and starts again in a
 * fresh class loader. It checks that the move count, the board and the picture come back and that
 * the menu offers Continue.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The next start after Exit restores a game in progress, with its picture, and offers Continue. */
public class RestoreTest {

    @Test
    public void theNextStartOffersToContinueTheSameBoard() throws Exception {
        Phone.startInANewHomeAndPlay();
        Phone.key(Canvas.LEFT);
        // LEFT moves nothing when the gap is in the last column. In that case RIGHT makes the one
        // slide.
        if (GameCanvas.moveCount == 0) { // the gap was in the last column
            Phone.key(Canvas.RIGHT);
        }
        Phone.toMenu();

        ClassLoader next = Phone.exitAndStartAgain();
        assertEquals(1, Phone.field(next, "moveCount"));
        assertArrayEquals(GameCanvas.board, (int[][]) Phone.field(next, "board"));
        assertNotNull(Phone.field(next, "puzzleImage"));
        // The restarted game's classes come from another class loader, so the test reaches them
        // only through reflection. KEY_STAR stands for any key on the title screen.
        Object canvas = next.loadClass(Puzzle.class.getName()).getField("canvas").get(null);
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, Canvas.KEY_STAR);
        Phone.waitFor(() -> (Integer) Phone.field(next, "frameCounter") > 1
                && (Integer) Phone.field(next, "state") == GameCanvas.STATE_MENU);
        Object menu = canvas.getClass().getField("menuList").get(canvas);
        assertEquals(StringTable.continueItem, menu.getClass().getMethod("getString", int.class).invoke(menu, 0));
    }
}
