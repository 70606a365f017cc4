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
        Phone.press(0, () -> GameCanvas.state == GameCanvas.STATE_MENU);
    }

    @Test
    public void startShowsTitleThenAnyKeyOpensTheMainMenu() throws Exception {
        Phone.press(0, () -> GameCanvas.state == GameCanvas.STATE_MENU);
        assertEquals(Arrays.asList(StringTable.text04, StringTable.text07 + "sunflower",
                StringTable.text09 + StringTable.text11, StringTable.text18, StringTable.text14,
                StringTable.text16, StringTable.text20), Phone.menu());
        assertEquals(StringTable.text03, Puzzle.canvas.menuList.getTitle());
    }

    @Test
    public void helpShowsItsTextWrappedToTheScreen() throws Exception {
        Phone.choose(StringTable.text14);
        String[] lines = Phone.text();
        assertTrue(lines.length > 1);
        assertEquals(StringTable.text15, String.join(" ", lines));
        for (String line : lines) {
            assertTrue(line, GameCanvas.font.stringWidth(line) <= GameCanvas.screenWidth - 2 * GameCanvas.margin);
        }
    }

    @Test
    public void aWordWiderThanTheLineIsCutByCharacters() {
        String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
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
            version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
        }
        Phone.choose(StringTable.text16);
        String[] lines = Phone.text();
        assertEquals(StringTable.text01 + " v" + version, lines[0]);
        assertEquals(StringTable.text17, String.join(" ", Arrays.copyOfRange(lines, 1, lines.length)));
    }

    @Test
    public void bestResultsShowEachSizeOrADash() throws Exception {
        GameCanvas.bestMoves = new int[] {0, 57, 0};
        Phone.choose(StringTable.text18);
        assertArrayEquals(new String[] {StringTable.text18, StringTable.text11 + ": -",
                StringTable.text12 + ": 57", StringTable.text13 + ": -"}, Phone.text());
    }
}
