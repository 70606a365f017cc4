/*
 * Starts the MIDlet once and opens the main menu before each test. The tests check the menu items,
 * the wrapped Help and About text and the best-results screen, and also call Util.wrapText
 * directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.jar.JarFile;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start, and the menu's text screens: Help, About, Best results. */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Before
    public void toMenu() throws Exception {
        // Any key leaves the title screen, or the text screen the previous test left, for the main
        // menu.
        Phone.press(0, () -> GameCanvas.state == GameCanvas.STATE_MENU);
    }

    @Test
    public void startShowsTitleThenAnyKeyOpensTheMainMenu() throws Exception {
        Phone.press(0, () -> GameCanvas.state == GameCanvas.STATE_MENU);
        // A fresh start shows "sunflower" as the search word and 3x3 as the level.
        assertEquals(Arrays.asList(StringTable.newGameItem, StringTable.searchItem + "sunflower",
                StringTable.levelItem + StringTable.level3Label, StringTable.bestResultsItem, StringTable.helpItem,
                StringTable.aboutItem, StringTable.exitItem), Phone.menu());
        assertEquals(StringTable.menuTitle, Puzzle.canvas.menuList.getTitle());
    }

    @Test
    public void helpShowsItsTextWrappedToTheScreen() throws Exception {
        Phone.choose(StringTable.helpItem);
        String[] lines = Phone.text();
        assertTrue(lines.length > 1);
        assertEquals(StringTable.helpText, String.join(" ", lines));
        for (String line : lines) {
            // Each line must fit the screen width less one margin on each side.
            assertTrue(line, GameCanvas.font.stringWidth(line) <= GameCanvas.screenWidth - 2 * GameCanvas.margin);
        }
    }

    @Test
    public void aWordWiderThanTheLineIsCutByCharacters() {
        String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        // The word is wider than 100 pixels, so it is split across several lines. Joining those
        // lines with no separator gives the word back.
        String[] lines = Util.wrapText(new String[] {"a " + word}, 100, GameCanvas.font, "", " ", " ");
        assertEquals("a", lines[0]);
        assertEquals(word, String.join("", Arrays.copyOfRange(lines, 1, lines.length)));
        for (String line : lines) {
            assertTrue(line, GameCanvas.font.stringWidth(line) <= 100);
        }
    }

    @Test
    public void aboutShowsNameAndTheJarsVersion() throws Exception {
        String version;
        try (JarFile jar = new JarFile(System.getProperty("puzzle.jar"))) {
            // The version is read from the jar's manifest, which is also the source of the
            // emulator's properties.
            version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
        }
        Phone.choose(StringTable.aboutItem);
        String[] lines = Phone.text();
        assertEquals(StringTable.appName + " v" + version, lines[0]);
        assertEquals(StringTable.aboutText, String.join(" ", Arrays.copyOfRange(lines, 1, lines.length)));
    }

    @Test
    public void bestResultsShowEachSizeOrADash() throws Exception {
        // A zero best means no result for that size, and the screen shows it as a dash.
        GameCanvas.bestMoves = new int[] {0, 57, 0};
        Phone.choose(StringTable.bestResultsItem);
        assertArrayEquals(new String[] {StringTable.bestResultsItem, StringTable.level3Label + ": -",
                StringTable.level4Label + ": 57", StringTable.level5Label + ": -"}, Phone.text());
    }
}
