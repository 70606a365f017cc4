/*
 * Drives the running MIDlet through the Phone helpers and checks new game, sliding, winning, Back
 * with Continue and Restart, the search word and the level. Before the emulator starts, the class
 * starts a local picture service and points the game's HTTP requests at it. Each test begins on
 * the main menu. All tests share GameCanvas's static fields and the record store "puz", so the
 * tests that change the level set 3x3 again before they end.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** New game, play, Back/Continue/Restart, search word and level, with the picture service stand-in. */
public class GameTest {

    /**
     * The picture service process, started once for the class and destroyed after the last test.
     */
    private static Process service;

    @BeforeClass
    public static void start() throws Exception {
        // This comes before Phone.start because startPictureService sets http.proxyHost and
        // http.proxyPort, and the game's requests go through those properties.
        service = Phone.startPictureService();
        Phone.start();
    }

    @AfterClass
    public static void stop() {
        service.destroy();
    }

    @Before
    public void toMenu() throws Exception {
        // This brings every test to the main menu, whatever screen the previous test left open.
        Phone.toMenu();
    }

    /** The game Puzzle.saveGame stored last, in record store "puz". */
    private static DataInputStream savedGame() throws Exception {
        // The tests read the first int of this record as the 3x3 best, and read the search word as
        // the UTF string after the first 12 bytes.
        RecordStore store = RecordStore.openRecordStore("puz", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Slides with the key and waits for the slide to end; returns whether a tile moved. */
    private static boolean slide(int gameAction) throws InterruptedException {
        // moveCount rises by one for each slide, so a key pressed toward a wall leaves it
        // unchanged and this returns false.
        int count = GameCanvas.moveCount;
        Phone.key(gameAction);
        // movingTile goes back to 0 when the slide animation ends.
        Phone.waitFor(() -> GameCanvas.movingTile == 0);
        return GameCanvas.moveCount == count + 1;
    }

    @Test
    public void newGameFetchesTheWordsPictureShufflesAndSavesIt() throws Exception {
        Phone.search("apple", StringTable.okLabel);
        Phone.choose(StringTable.newGameItem);
        Phone.waitFor(() -> GameCanvas.state == GameCanvas.STATE_GAME);
        // The state turns to GAME before the picture arrives, because the fetch runs separately
        // from the game loop.
        assertNull(GameCanvas.puzzleImage); // the loading animation shows meanwhile
        Phone.waitFor(() -> GameCanvas.puzzleImage != null);

        byte[] served;
        // This makes the same picture request that the game makes, so the saved record can be
        // compared byte for byte.
        try (InputStream in = new URL("http://images.example/img/getpng.php?q=apple&w=160").openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, Puzzle.loadSavedRecord());
        assertEquals(GameCanvas.imageSize, GameCanvas.puzzleImage.getWidth());
        assertEquals(0, GameCanvas.moveCount);
        // The shuffle comes from the fixed seed set in Phone.start, so the board is known not to
        // equal the unshuffled layout.
        assertFalse(Arrays.deepEquals(GameCanvas.createBoard(3), GameCanvas.board));
    }

    @Test
    public void aFailedOrCutShortFetchShowsTheNetworkErrorAndAKeyGoesBack() throws Exception {
        // Saved here so the finally block can point requests back at the picture service.
        String port = System.getProperty("http.proxyPort");
        // This binds a free port and then closes it, so the first word's request meets a refused
        // connection.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try (ServerSocket shortAnswers = new ServerSocket(0)) {
            // This server answers every request with 1000 bytes promised and 5 bytes sent, so the
            // game's read ends early.
            new Thread(() -> { // promises 1000 bytes, sends 5 and closes
                try {
                    while (true) {
                        try (Socket s = shortAnswers.accept()) {
                            BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                            // Reads the request headers up to the blank line before it answers.
                            while (!request.readLine().isEmpty()) {
                            }
                            s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nshort".getBytes());
                        }
                    }
                } catch (Exception stopped) {
                }
            }).start();
            for (String word : new String[] {"unreachable", "cut"}) {
                Phone.search(word, StringTable.okLabel);
                Phone.choose(StringTable.newGameItem);
                assertArrayEquals(new String[] {StringTable.httpErrorMessage}, Phone.text());
                // Any key leaves the error screen. The menu then offers New game first, because no
                // game is kept.
                Phone.press(0, () -> GameCanvas.state == GameCanvas.STATE_MENU);
                assertEquals(StringTable.newGameItem, Phone.menu().get(0));
                System.setProperty("http.proxyPort", String.valueOf(shortAnswers.getLocalPort()));
            }
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void arrowsSlideTilesAndASolvedBoardShowsThePictureAndRecord() throws Exception {
        // With every best at zero, the finished game's count becomes the 3x3 record.
        GameCanvas.bestMoves = new int[] {0, 0, 0};
        Phone.newGame();
        Phone.betweenFrames();
        Puzzle.canvas.keyPressed(Puzzle.canvas.getKeyCode(Canvas.LEFT));
        // The key is sent between frames and then pauseApp runs, so keyAction reads 0 only because
        // pausing cleared it.
        Puzzle.instance.pauseApp(); // the pending key is dropped
        assertEquals(0, GameCanvas.keyAction);
        int moves = 0;
        // Each slide moves the gap one row down. The next loop moves it one column right per
        // slide, so it ends in the bottom-right corner.
        while (slide(Canvas.UP)) { // the tile below the gap slides up, until the gap is in the bottom row
            moves++;
        }
        while (slide(Canvas.LEFT)) {
            moves++;
        }
        assertEquals(moves, GameCanvas.moveCount);
        assertEquals(0, GameCanvas.board[2][2]);
        int above = GameCanvas.board[1][2];
        assertTrue(slide(Canvas.DOWN));
        assertEquals(above, GameCanvas.board[2][2]);
        assertEquals(0, GameCanvas.board[1][2]);

        // For n = 3, the tile from [2][1] sits at [2][2] and the gap is at [2][1]. LEFT slides the
        // tile back and completes the board.
        Phone.oneMoveFromSolved();
        int count = GameCanvas.moveCount;
        Phone.press(Canvas.LEFT, () -> GameCanvas.state == GameCanvas.STATE_RESULT);
        Phone.waitFor(() -> GameCanvas.frameCounter > 1);
        assertArrayEquals(GameCanvas.solvedBoard, GameCanvas.board); // the gap is filled: the whole picture
        assertEquals(count + 1, GameCanvas.moveCount);
        // Index 0 of bestMoves is the 3x3 size. The win is stored both in memory and in the saved
        // record.
        assertTrue(GameCanvas.newRecord);
        assertEquals(count + 1, GameCanvas.bestMoves[0]);
        assertEquals(count + 1, savedGame().readInt());

        // After the result screen the game is over, so the menu starts again with New game.
        Phone.press(0, () -> GameCanvas.state == GameCanvas.STATE_MENU);
        assertEquals(StringTable.newGameItem, Phone.menu().get(0));
    }

    @Test
    public void onlyASolvedBoardWinsAndEachSizeKeepsItsOwnBest() throws Exception {
        // Setting the 3x3 best to 7 shows that a 4x4 win leaves index 0 alone.
        GameCanvas.bestMoves = new int[] {7, 0, 0};
        Phone.choose(StringTable.levelItem);
        Phone.choose(StringTable.level4Label);
        Phone.newGame();
        Phone.oneMoveFromSolved();
        // This is the live array that oneMoveFromSolved just installed, so these writes change the
        // board in play.
        int[][] swapped = GameCanvas.board;
        swapped[0][0] = 2;
        swapped[0][1] = 1; // two tiles swapped: not solved, though the gap is home after the slide
        int frame = GameCanvas.frameCounter;
        slide(Canvas.LEFT);
        // Three more frames pass without a win, even though the gap has reached its home.
        Phone.waitFor(() -> GameCanvas.frameCounter > frame + 3);
        assertEquals(GameCanvas.STATE_GAME, GameCanvas.state);

        // moveCount is set to one below the target, so the winning slide makes it 30 and then 40.
        // At 30 the 4x4 best becomes 30. At 40 the best stays 30 and newRecord is false.
        for (int count : new int[] {30, 40}) {
            Phone.oneMoveFromSolved();
            GameCanvas.moveCount = count - 1;
            Phone.press(Canvas.LEFT, () -> GameCanvas.state == GameCanvas.STATE_RESULT);
            Phone.waitFor(() -> GameCanvas.frameCounter > 1);
            assertEquals(count == 30, GameCanvas.newRecord); // 40 is no record beside 30
            assertArrayEquals(new int[] {7, 30, 0}, GameCanvas.bestMoves);
            Phone.press(0, () -> GameCanvas.state == GameCanvas.STATE_MENU);
            Phone.newGame();
        }
        // The level goes back to 3x3 so the other tests of this class find the starting level.
        Phone.toMenu();
        Phone.choose(StringTable.levelItem);
        Phone.choose(StringTable.level3Label);
    }

    @Test
    public void backKeepsTheGameForContinueAndRestartDropsTheCount() throws Exception {
        Phone.newGame();
        Image picture = GameCanvas.puzzleImage;
        // With three columns, at least one direction can move a tile. RIGHT is tried only when
        // LEFT moved nothing.
        assertTrue(slide(Canvas.LEFT) || slide(Canvas.RIGHT));
        int[][] board = GameCanvas.board;
        // Each row is copied, because the rows of GameCanvas.board can change while the game runs.
        int[][] copy = new int[3][];
        for (int r = 0; r < 3; r++) {
            copy[r] = board[r].clone();
        }
        Phone.toMenu();
        List<String> menu = Phone.menu();
        assertEquals(StringTable.continueItem, menu.get(0));
        // With a game in progress the menu leads with Continue and holds Restart at index 6.
        assertEquals(StringTable.restartItem, menu.get(6));

        Phone.choose(StringTable.continueItem);
        int frame = GameCanvas.frameCounter;
        Phone.waitFor(() -> GameCanvas.state == GameCanvas.STATE_GAME && GameCanvas.frameCounter > frame + 2);
        assertEquals(1, GameCanvas.moveCount);
        assertArrayEquals(copy, GameCanvas.board);

        Phone.toMenu();
        Phone.choose(StringTable.restartItem);
        // After Restart the menu no longer offers Restart. The next New game reuses the same
        // picture object and starts the count at 0.
        assertFalse(Phone.menu().contains(StringTable.restartItem));
        Phone.newGame();
        assertSame(picture, GameCanvas.puzzleImage);
        assertEquals(0, GameCanvas.moveCount);
    }

    @Test
    public void aNewSearchWordDropsThePictureAndIsSavedOtherAnswersKeepIt() throws Exception {
        Phone.search("pear", StringTable.okLabel);
        Phone.newGame();
        Phone.toMenu();
        // Cancel, an empty OK and the same word all keep the word and the picture.
        for (String[] answer : new String[][] {{"fig", StringTable.cancelLabel}, {"", StringTable.okLabel},
                {"pear", StringTable.okLabel}}) {
            Phone.search(answer[0], answer[1]);
            assertEquals(StringTable.searchItem + "pear", Phone.menu().get(1));
            assertTrue(GameCanvas.puzzleImage != null);
        }
        Phone.search("plum", StringTable.okLabel);
        assertEquals(StringTable.searchItem + "plum", Phone.menu().get(1));
        // A new word drops both the picture in memory and the saved picture record. The new word
        // is then stored in the saved game.
        assertNull(GameCanvas.puzzleImage);
        assertNull(Puzzle.loadSavedRecord());
        DataInputStream saved = savedGame();
        saved.skipBytes(12);
        assertEquals("plum", saved.readUTF());
    }

    @Test
    public void aNewLevelDropsTheGameInProgress() throws Exception {
        Phone.newGame();
        assertTrue(slide(Canvas.LEFT) || slide(Canvas.RIGHT));
        Phone.toMenu();
        Phone.choose(StringTable.levelItem);
        // The level list shows the three sizes under its own title.
        assertEquals(Arrays.asList(StringTable.level3Label, StringTable.level4Label, StringTable.level5Label), Phone.menu());
        assertEquals(StringTable.levelTitle, Puzzle.canvas.menuList.getTitle());
        Phone.choose(StringTable.level3Label); // the same size keeps the game
        assertEquals(StringTable.continueItem, Phone.menu().get(0));

        Phone.choose(StringTable.levelItem);
        // A different size drops the game: New game leads the menu again, and the level item shows
        // 5x5.
        Phone.choose(StringTable.level5Label);
        assertEquals(StringTable.newGameItem, Phone.menu().get(0));
        assertEquals(StringTable.levelItem + StringTable.level5Label, Phone.menu().get(2));
        // The level goes back to 3x3 for the other tests.
        Phone.choose(StringTable.levelItem);
        Phone.choose(StringTable.level3Label);
    }
}
