package unnamed;

import platform.ScreenManager;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Runs the app as a state machine on its own thread. The loop updates and then paints at up to 15
 * fps, and all game state lives in static fields.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Screen width.
     */
    public static int screenWidth;

    /**
     * Screen height.
     */
    public static int screenHeight;

    /**
     * Half of the screen width.
     */
    public static int centerX;

    /**
     * Half of the screen height.
     */
    public static int centerY;

    /**
     * The size of the square puzzle image in pixels.
     */
    public static int imageSize;

    /**
     * The size of one board cell in pixels.
     */
    public static int cellSize;

    /**
     * For frame time calculation.
     */
    public static long lastFrameTime = 0;

    /**
     * Normal background color.
     */
    public static int backgroundColor;

    /**
     * Secondary background color.
     */
    public static int secondaryColor;

    /**
     * Normal text color.
     */
    public static int textColor;

    /**
     * Highlight color for outlined text.
     */
    public static int highlightColor;

    /**
     * Normal text font.
     */
    public static Font font;

    /**
     * Extra screen inset in pixels.
     */
    public static int margin;

    /**
     * Current sliding tile in the puzzle.
     */
    public static int movingTile = 0;

    /**
     * X offset of the sliding tile.
     */
    public static int slideOffsetX = 0;

    /**
     * Y offset of the sliding tile.
     */
    public static int slideOffsetY = 0;

    /**
     * Moves counter for the current puzzle.
     */
    public static int moveCount = 0;

    /**
     * Did the player set a new best result?
     */
    public static boolean newRecord = false;

    /**
     * Search word.
     */
    public static String searchWord = "sunflower";

    /**
     * The size of the game grid, for example 4.
     */
    public static int gridSize = 3;

    /**
     * Pseudo-random number generator.
     */
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Key pressed action for piece movement.
     */
    public static int keyAction = 0;

    /**
     * App loop flag.
     */
    public static boolean running = true;

    /**
     * Show logo intro.
     */
    protected static final int STATE_INTRO = 0;

    /**
     * Show title screen.
     */
    protected static final int STATE_TITLE = 1;

    /**
     * Show main menu.
     */
    protected static final int STATE_MENU = 2;

    /**
     * Show game.
     */
    protected static final int STATE_GAME = 3;

    /**
     * Show final game result.
     */
    protected static final int STATE_RESULT = 4;

    /**
     * Show text message.
     */
    protected static final int STATE_MESSAGE = 5;

    /**
     * Current game state.
     */
    public static int state = STATE_INTRO;

    /**
     * Frame number within the current state.
     */
    public static int frameCounter = 0;

    /**
     * Top game results.
     */
    public static int[] bestMoves = {0, 0, 0};

    /**
     * Board for solved puzzle state.
     */
    public static int[][] solvedBoard;

    /**
     * The main elements of the game, the "tiles".
     */
    public static int[][] board;

    /**
     * Resource image name currently loaded.
     */
    public static String currentImageName = "";

    /**
     * Current loaded resource image.
     */
    public static Image currentImage;

    /**
     * Image to use as puzzle tiles.
     */
    public static Image puzzleImage;

    /**
     * Secondary flag to look if the remote full image is in loading.
     */
    private static boolean loadingImage = false;

    /**
     * State to go to after the message.
     */
    private int pendingState;

    /**
     * Text lines to show in text state.
     */
    private String[] textLines;

    /**
     * Currently shown menu list.
     */
    public List menuList;

    /**
     * Main menu.
     */
    public int menuMain = 0;

    /**
     * Search menu.
     */
    public int menuSearch = 1;

    /**
     * Game level menu.
     */
    public int menuLevel = 2;

    /**
     * Menu currently to manipulate.
     */
    public int menuIndex = menuMain;

    /**
     * Save the last value of main menu.
     */
    public int savedMenuIndex = menuMain;

    /**
     * Screen on.
     */
    public final void showNotify() {
        // NOP
    }

    /**
     * Use this callback to reset keys if any app window is shown while the game is on.
     */
    public final void hideNotify() {
        // A key pressed before another window appeared is not applied when the game comes back.
        resetKey();
    }

    /**
     * Pausing the app drops a pending key, as hideNotify does.
     */
    public static void pause() {
        resetKey();
    }

    /**
     * Change dispatcher state. Use it instead of member variable set directly.
     */
    private void setState(int s) {
        // frameCounter restarts at 0 and updateFrame increments it before dispatch, so the first
        // update in a state sees 1. Several states do one-time work on that frame. Clearing the
        // key stops the press that caused the change from also acting in the new state.
        System.gc();
        state = s;
        frameCounter = 0;
        resetKey();
    }

    /**
     * Initialize game items and thread run loop.
     */
    public final void run() {
        // save screen size
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;

        // Picks the largest of 240, 160, 120 or 96 that fits both sides, or else 60.
        if (screenWidth >= 240 && screenHeight >= 240) {
            imageSize = 240;
        } else if (screenWidth >= 160 && screenHeight >= 160) {
            imageSize = 160;
        } else if (screenWidth >= 120 && screenHeight >= 120) {
            imageSize = 120;
        } else if (screenWidth >= 96 && screenHeight >= 96) {
            imageSize = 96;
        } else {
            imageSize = 60;
        }

        // load strings
        StringTable.loadStrings();

        // load fonts and colors
        loadFonts();

        // load saved settings
        Puzzle.loadGame();

        // try to load save image
        try {
            byte[] imageBytes;
            if ((imageBytes = Puzzle.loadSavedRecord()) != null) {
                puzzleImage = Image.createImage(imageBytes, 0, imageBytes.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the saved image cannot be decoded, the move count is cleared so the menu does not
            // offer to resume.
            moveCount = 0;
        }

        // command to go back to the menu
        addCommand(new Command(StringTable.menuTitle, Command.BACK, 2));
        setCommandListener(this);

        while (running) {
            Display display = Display.getDisplay(Puzzle.instance);
            // In the menu state a List or text prompt is current instead of the canvas. Any other
            // state brings the canvas back.
            if (state != STATE_MENU && ScreenManager.getCurrent(display) != this) {
                ScreenManager.setCurrent(display, this);
            }

            // limit to 15 fps
            long elapsedTime = System.currentTimeMillis() - lastFrameTime;
            if (elapsedTime < 1000 / 15) {
                try {
                    Thread.sleep(1000 / 15 - elapsedTime);
                } catch (InterruptedException ie) {
                    // NOP
                }
            } else {
                Thread.yield();
            }
            // Taken after the sleep, so the next measurement covers update and paint time.
            lastFrameTime = System.currentTimeMillis();

            updateFrame();
            repaint();
            // serviceRepaints waits for the pending paint, so the next update never runs while a
            // frame is still painting.
            serviceRepaints();
        }

        // save game settings
        Puzzle.saveGame();

        Puzzle.instance.exitApp();
    }

    /**
     * Load fonts and colors resource and set them to the required fields.
     */
    private static void loadFonts() {
        Util.loadResource("/scn");

        // Each line of "/scn" must start with six hex digits. They are read in this order:
        // background, secondary, text and highlight color, font size, margin. The font size goes
        // to Font.getFont, so it must be a Font size constant; "000010" gives 16, SIZE_LARGE.
        backgroundColor = Integer.valueOf(Util.readNextLine().substring(0, 6), 16).intValue();
        secondaryColor = Integer.valueOf(Util.readNextLine().substring(0, 6), 16).intValue();
        textColor = Integer.valueOf(Util.readNextLine().substring(0, 6), 16).intValue();
        highlightColor = Integer.valueOf(Util.readNextLine().substring(0, 6), 16).intValue();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Integer.valueOf(Util.readNextLine().substring(0, 6), 16).intValue());
        margin = Integer.valueOf(Util.readNextLine().substring(0, 6), 16).intValue();

        Util.clearResourceData();
    }

    /**
     * Just load an image file into the memory.
     *
     * @param imageFileName image file name
     */
    private static void loadImage(String imageFileName) {
        // don't reload an image that's already there
        if (currentImageName.equals(imageFileName)) {
            return;
        }

        // Only one image is cached, so alternating between names reloads each time. On IOException
        // the previous image and name stay, and the last image keeps being drawn.
        try {
            currentImage = Image.createImage("/" + imageFileName);
            currentImageName = imageFileName;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load one full image from the remote image service. This method blocks the thread
     * until the image is loaded.
     */
    public static void loadRemoteImage() throws Exception {
        // A call made while a load is in progress returns at once without loading.
        if (!loadingImage) {
            loadingImage = true; // do not allow image reload while this one

            try {
                byte[] imageBytes;
                // The width parameter is imageSize, so the fetched image matches the board. A
                // fetch or decode failure throws before anything is saved or replaced.
                Image tempImage = Image.createImage(imageBytes = Util.fetchUrl("http://images.example/img/getpng.php?q=" + Util.urlEncode(searchWord) + "&w=" + imageSize), 0, imageBytes.length);

                // if success, save data and new image
                Puzzle.saveRecord(imageBytes);
                // The data is saved before puzzleImage is set, and the game waits on puzzleImage,
                // so play starts only after the record is stored.
                puzzleImage = tempImage;
            } finally {
                // Cleared even on failure, so a later game can try again.
                loadingImage = false;
            }
        }
    }

    /**
     * Implementation to select different modal windows.
     */
    private void updateFrame() {
        frameCounter++;

        switch (state) {
            case STATE_INTRO: {
                updateIntro();
                break;
            }
            case STATE_TITLE: {
                updateTitle();
                break;
            }
            case STATE_MENU: {
                updateMenu();
                break;
            }
            case STATE_GAME: {
                updateGame();
                break;
            }
            case STATE_RESULT: {
                updateResult();
                break;
            }
            case STATE_MESSAGE: {
                updateMessage();
                break;
            }
            default: {
                break;
            }
        }

        // A key acts for one frame only, and a second press between frames overwrites the first.
        resetKey();
    }

    /**
     * Implementation to paint different modal windows.
     */
    public final void paint(Graphics g) {
        // The game and result states share paintGame, since STATE_GAME falls through. The menu
        // state paints nothing because a List is current.
        switch (state) {
            case STATE_INTRO: {
                paintIntro(g);

                return;
            }
            case STATE_TITLE: {
                paintTitle(g);

                return;
            }
            case STATE_GAME: {
                // NOP
            }
            case STATE_RESULT: {
                paintGame(g);

                break;
            }
            case STATE_MESSAGE: {
                paintMessage(g);

                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Skip the intro on any key.
     */
    private void updateIntro() {
        if (keyAction != 0) {
            setState(STATE_TITLE);

            return;
        }
    }

    /**
     * Show intro screen with the logo and a sweeping light bar.
     */
    private void paintIntro(Graphics g) {
        loadImage("m");

        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // The bar moves 8 px per frame. Its 63 strips of 2 px fade from gray 252 at the leading
        // edge to 4 at the trailing edge, about 126 px wide.
        int colorOffset = frameCounter * 8;
        for (int i = 63; i > 0; i--) {
            g.setColor(i * 4, i * 4, i * 4);
            g.fillRect(colorOffset - (64 - i) * 2, 0, 2, screenHeight);
        }

        // This is the number of frames for the bar to cross the screen plus its own width. A 240
        // px wide screen gives (240 + 128) / 8 = 46 frames, about 3 s at 15 fps. "presents" then
        // shows for 20 frames before the title.
        final int timeOffset = (screenWidth + 128) / 8;
        final int timeOffsetLength = 20;

        if (frameCounter < timeOffset) {
            g.drawImage(currentImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        } else if (frameCounter >= timeOffset && frameCounter < timeOffset + timeOffsetLength) {
            g.setColor(0xFFFFFF);
            g.setFont(font);
            g.drawString("presents", centerX, centerY, Graphics.HCENTER | Graphics.BASELINE);
        } else {
            setState(STATE_TITLE);

            return;
        }
    }

    /**
     * Check for a key and go to the main menu.
     */
    private void updateTitle() {
        if (keyAction != 0) {
            setState(STATE_MENU);

            return;
        }
    }

    /**
     * Show title screen with the title image sliding in from the top and a
     * blinking prompt.
     */
    private void paintTitle(Graphics g) {
        loadImage("t");

        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // The image starts fully above the screen and slides down 8 px per frame until its top
        // reaches 0. An 80 px image settles at frame 10.
        int n = frameCounter * 8 - currentImage.getHeight();
        if (n > 0) {
            n = 0;
        }
        g.drawImage(currentImage, centerX, n, Graphics.HCENTER | Graphics.TOP);

        // The prompt blinks, shown 3 of every 6 frames, and only after the image has settled.
        if (n == 0 && frameCounter % 6 < 3) {
            int txtY;

            // The prompt goes at the vertical center unless that would overlap the image. In that
            // case it goes one line height below the image.
            if (currentImage.getHeight() + font.getHeight() < centerY) {
                txtY = centerY;
            } else {
                txtY = currentImage.getHeight() + font.getHeight();
            }

            Util.drawOutlinedText(g, StringTable.pressKeyText, centerX, txtY, Graphics.HCENTER | Graphics.TOP,
                    textColor, highlightColor, font);
        }
    }

    /**
     * Show text in a info screen using the same font and the standard background
     * color.
     */
    public final void showMessage(String message, int nextState) {
        showText(new String[]{message}, nextState);
    }

    /**
     * Show the text strings array wrapped to the screen width.
     */
    private void showText(String[] text, int nextState) {
        // Wrapping leaves the margin on both sides.
        textLines = Util.wrapText(text, screenWidth - margin * 2, font, "", " ", " ");
        pendingState = nextState;

        setState(STATE_MESSAGE);
    }

    /**
     * Leave the message on any key.
     */
    private void updateMessage() {
        if (keyAction != 0) {
            setState(pendingState);

            return;
        }
    }

    private void paintMessage(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(textColor);
        g.setFont(font);
        for (int i = 0; i < textLines.length; i++) {
            // Lines are spaced by font height plus margin, starting at the top edge. Lines past
            // the bottom edge are not seen.
            g.drawString(textLines[i], margin, i * (font.getHeight() + margin),
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Build and show the current menu on the first frame of the menu state.
     */
    private void updateMenu() {
        // The menu is built on frame 1 only. setState(STATE_MENU) clears the counter, so the menu
        // is rebuilt, for example after the search word changes.
        if (frameCounter == 1) {
            if (menuIndex == menuMain) {
                menuList = new List(StringTable.menuTitle, Choice.IMPLICIT);

                if (puzzleImage != null && moveCount > 0) {
                    menuList.append(StringTable.continueItem, null);
                } else {
                    menuList.append(StringTable.newGameItem, null);
                }

                menuList.append(StringTable.searchItem + searchWord, null);
                menuList.append(StringTable.levelItem + menuLabel(gridSize), null);
                menuList.append(StringTable.bestResultsItem, null);
                menuList.append(StringTable.helpItem, null);
                menuList.append(StringTable.aboutItem, null);

                // The restart item exists only while a game is in progress, and its presence moves
                // the exit item from index 6 to 7. commandAction depends on this layout.
                if (puzzleImage != null && moveCount > 0) {
                    menuList.append(StringTable.restartItem, null);
                }

                menuList.append(StringTable.exitItem, null);

                menuList.addCommand(List.SELECT_COMMAND);
                menuList.setCommandListener(this);

                savedMenuIndex = menuIndex;
            } else if (menuIndex == menuSearch) {
                String searchText = Util.promptText(StringTable.searchTitle, searchWord, 30, 0);

                if (searchText.length() != 0 && !searchText.equals(searchWord)) {
                    // A new word drops the image and the stored record, so the next game fetches a
                    // fresh image.
                    puzzleImage = null;
                    searchWord = searchText;
                    Puzzle.saveRecord(null);
                    Puzzle.saveGame();
                    menuIndex = menuMain;
                } else {
                    menuIndex = savedMenuIndex;
                }

                setState(STATE_MENU);
            } else if (menuIndex == menuLevel) {
                menuList = new List(StringTable.levelTitle, Choice.IMPLICIT);
                menuList.append(menuLabel(3), null);
                menuList.append(menuLabel(4), null);
                menuList.append(menuLabel(5), null);
                menuList.addCommand(List.SELECT_COMMAND);
                menuList.setCommandListener(this);
            }

            ScreenManager.setCurrent(Display.getDisplay(Puzzle.instance), menuList);
        }
    }

    /**
     * Any size other than 4 or 5 gets the grid-3 label. The level list order 3, 4, 5 matches
     * indices 0 to 2 in commandAction.
     */
    private static String menuLabel(int n) {
        if (n == 5) {
            return StringTable.level5Label;
        }
        if (n == 4) {
            return StringTable.level4Label;
        }

        return StringTable.level3Label;
    }

    /**
     * Start the game. Allow to play, and when level is complete, show results.
     */
    private void updateGame() {
        if (frameCounter == 1) {
            // The shuffle runs before the fetch so that the board exists as soon as puzzleImage
            // becomes non-null. The fetch runs on its own thread so the loop keeps painting the
            // loading animation; a failure shows its message and returns to the menu.
            if (puzzleImage == null) {
                Thread t = new Thread() {
                    public final void run() {
                        try {
                            shuffleBoard();
                            loadRemoteImage();
                        } catch (Exception e) {
                            showMessage(e.getMessage(), STATE_MENU);
                        }
                    }
                };
                t.start();
            } else {
                shuffleBoard();
            }
        }

        // No input is taken until an image is available.
        if (puzzleImage == null) {
            return;
        }

        if (movingTile != 0) {
            // The slide eases out by dividing the offset by 3 each frame: 80, 26, 8, 2, 0. Input
            // is ignored until both offsets reach 0. Integer division rounds toward zero, so
            // negative offsets shrink the same way.
            slideOffsetX /= 3;
            slideOffsetY /= 3;

            if (slideOffsetX != 0 || slideOffsetY != 0) {
                return;
            }

            movingTile = 0;
        }

        int zerox = 0, zeroy = 0;

        for (int r = 0; r < board.length; r++) {
            for (int c = 0; c < board[r].length; c++) {
                if (board[r][c] == 0) {
                    zerox = c;
                    zeroy = r;
                }
            }
        }

        // keyAction values are set in keyPressed: 1 up, 2 down, 3 left, 4 right
        if (keyAction == 3) {
            // Left moves the tile to the right of the gap into the gap. The one-cell offset draws
            // the tile at its old place first, and the slide then brings it home.
            if (zerox < gridSize - 1) {
                board[zeroy][zerox] = board[zeroy][zerox + 1];
                board[zeroy][zerox + 1] = 0;
                movingTile = board[zeroy][zerox];
                slideOffsetX = cellSize;
                moveCount++;
            }
        } else if (keyAction == 4) {
            if (zerox > 0) {
                board[zeroy][zerox] = board[zeroy][zerox - 1];
                board[zeroy][zerox - 1] = 0;
                movingTile = board[zeroy][zerox];
                slideOffsetX = -cellSize;
                moveCount++;
            }
        } else if (keyAction == 1) {
            if (zeroy < gridSize - 1) {
                board[zeroy][zerox] = board[zeroy + 1][zerox];
                board[zeroy + 1][zerox] = 0;
                movingTile = board[zeroy][zerox];
                slideOffsetY = cellSize;
                moveCount++;
            }
        } else if (keyAction == 2) {
            if (zeroy > 0) {
                board[zeroy][zerox] = board[zeroy - 1][zerox];
                board[zeroy - 1][zerox] = 0;
                movingTile = board[zeroy][zerox];
                slideOffsetY = -cellSize;
                moveCount++;
            }
        }

        if (movingTile == 0) {
            // The board counts as solved when every cell that differs from solvedBoard holds the
            // gap.
            boolean winner = true;

            for (int r = 0; r < board.length; r++) {
                for (int c = 0; c < board[r].length; c++) {
                    if (board[r][c] != solvedBoard[r][c]) {
                        if (board[r][c] != 0) {
                            winner = false;
                        }
                    }
                }
            }

            if (winner) {
                setState(STATE_RESULT);

                // Copying the solved layout fills the gap cell with the last tile (value gridSize
                // * gridSize), so the result screen shows the whole picture.
                copyBoard(solvedBoard, board);
            }
        }
    }

    /**
     * Paint the board with the move counter and result, or a loading animation
     * while there is no puzzle image.
     */
    private void paintGame(Graphics g) {
        g.setColor(state == STATE_GAME ? backgroundColor : secondaryColor);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // The loading animation "l" is a strip of square frames, each as wide as the image is
        // tall. A 192 x 32 strip has 6 frames; frame 8 shows frame 2 by shifting the strip 64 px
        // left under a 32 px clip. It is also shown while the canvas is not current.
        if (puzzleImage == null || !isShown()) {
            loadImage("l");

            int iw = currentImage.getHeight();
            int ix = (currentImage.getWidth() / iw);
            int c = frameCounter % ix;
            ix = c * iw;
            g.setClip((screenWidth - iw) / 2, (screenHeight - iw) / 2, iw, iw);
            g.drawImage(currentImage, (screenWidth - iw) / 2 - ix, (screenHeight - iw) / 2, Graphics.TOP | Graphics.LEFT);

            return;
        }

        g.translate((screenWidth - imageSize) / 2, (screenHeight - imageSize) / 2);

        for (int row = 0; row < board.length; row++) {
            for (int col = 0; col < board[row].length; col++) {
                drawTile(g, col, row, board[row][col]);
            }
        }

        // drawTile leaves the clip on one cell and the origin moved, so both are reset before the
        // counter is drawn.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);

        if (state == STATE_GAME) {
            g.setColor(textColor);
            g.drawString(Integer.toString(moveCount), screenWidth - margin, margin,
                    Graphics.TOP | Graphics.RIGHT);
        } else if (state == STATE_RESULT) {
            Util.drawOutlinedText(g, Integer.toString(moveCount), screenWidth - margin, margin,
                    Graphics.TOP | Graphics.RIGHT, textColor, highlightColor, font);

            if (newRecord) {
                Util.drawOutlinedText(g, StringTable.newRecordText, margin, margin,
                        Graphics.TOP | Graphics.LEFT, textColor, highlightColor, font);
            }
        }
    }

    /**
     * Draw one board element on the screen or a part of a tile if the tile is
     * sliding.
     */
    private static void drawTile(Graphics g, int col, int row, int val) {
        int x = col * cellSize;
        int y = row * cellSize;

        // Tile values run from 1 to gridSize * gridSize in row order, so the source cell is column
        // (val - 1) % gridSize, row (val - 1) / gridSize. With gridSize 3, val 6 gives column 2,
        // row 1. The gap, 0, gives column 2, row -1, which puts the image below the clip, so that
        // cell shows only background.
        int partX = val % gridSize;

        if (partX == 0) {
            partX = gridSize;
        }

        partX--;

        int partY = (val - val % gridSize) / gridSize;

        if (val % gridSize == 0) {
            partY--;
        }

        if (movingTile == val) {
            // A sliding tile is clipped and drawn at its offset position, so it appears between
            // its two cells.
            g.setClip(x + slideOffsetX, y + slideOffsetY, cellSize, cellSize);
            g.drawImage(puzzleImage, x - partX * cellSize + slideOffsetX, y - partY * cellSize + slideOffsetY,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(x, y, cellSize, cellSize);
            g.drawImage(puzzleImage, x - partX * cellSize, y - partY * cellSize,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Set up a new puzzle: reset the counters and shuffle the board with random
     * legal moves.
     */
    public static void shuffleBoard() {
        // Integer division can leave pixels unused: 160 / 3 = 53, giving a 159 px board with a
        // one-pixel strip of the image never drawn.
        cellSize = imageSize / gridSize;

        moveCount = 0;
        newRecord = false;

        board = createBoard(gridSize);

        // solvedBoard keeps the value gridSize * gridSize in the cell where board gets the gap.
        solvedBoard = createBoard(gridSize);

        int col = gridSize - 1;
        int row = gridSize - 1;

        // the last board position is the gap; shuffling with legal moves
        // keeps the puzzle solvable
        board[row][col] = 0;

        // gridSize^4 attempts are made: 81, 256 and 625 for sizes 3, 4 and 5. Attempts blocked by
        // an edge are skipped, so fewer real moves happen.
        for (int m = 0; m < gridSize * gridSize * gridSize * gridSize; m++) {
            // nextInt() % 4 lies in -3..3, so abs gives 0..3.
            switch (Math.abs(random.nextInt() % 4)) {
                case 0: {
                    if (col < gridSize - 1) {
                        board[row][col] = board[row][col + 1];
                        board[row][col + 1] = 0;
                        col++;
                    }

                    break;
                }
                case 1: {
                    if (col > 0) {
                        board[row][col] = board[row][col - 1];
                        board[row][col - 1] = 0;
                        col--;
                    }

                    break;
                }
                case 2: {
                    if (row < gridSize - 1) {
                        board[row][col] = board[row + 1][col];
                        board[row + 1][col] = 0;
                        row++;
                    }

                    break;
                }
                case 3: {
                    if (row > 0) {
                        board[row][col] = board[row - 1][col];
                        board[row - 1][col] = 0;
                        row--;
                    }

                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Create a board filled with the numbers 1 to gridSize * gridSize in row
     * order.
     */
    public static int[][] createBoard(int gridSize) {
        int[][] b = new int[gridSize][gridSize];

        int c = 1;

        for (int y = 0; y < b.length; y++) {
            for (int x = 0; x < b[y].length; x++) {
                b[y][x] = c;

                c++;
            }
        }

        return b;
    }

    /**
     * Copy all the elements from source to target board.
     */
    private static void copyBoard(int[][] source, int[][] target) {
        for (int y = 0; y < target.length; y++) {
            for (int x = 0; x < target[y].length; x++) {
                target[y][x] = source[y][x];
            }
        }
    }

    /**
     * Store a new best result once, then go back to the menu on any key.
     */
    private void updateResult() {
        if (frameCounter == 1) {
            // bestMoves holds the best result for grid sizes 3, 4 and 5, in that order. A 0 means
            // no result yet, and any count beats it. This runs only on frame 1, so a record is
            // stored once; shuffleBoard cleared newRecord beforehand.
            if ((gridSize == 3) && (moveCount < bestMoves[0] || bestMoves[0] == 0)) {
                bestMoves[0] = moveCount;
                newRecord = true;
            } else if ((gridSize == 4) && (moveCount < bestMoves[1] || bestMoves[1] == 0)) {
                bestMoves[1] = moveCount;
                newRecord = true;
            } else if ((gridSize == 5) && (moveCount < bestMoves[2] || bestMoves[2] == 0)) {
                bestMoves[2] = moveCount;
                newRecord = true;
            }

            if (newRecord) {
                // The count is held at zero across the save, then restored so the result screen
                // still shows it.
                int c = moveCount;

                moveCount = 0;

                Puzzle.saveGame();

                moveCount = c;
            }
        } // the result is already painted in this state

        if (keyAction != 0) {
            // Zeroing the count makes the main menu offer a new game instead of resume.
            moveCount = 0;

            menuIndex = menuMain;

            setState(STATE_MENU);

            return;
        }
    }

    /**
     * Map game keys to key actions: 1 up, 2 down, 3 left, 4 right, 5 fire.
     */
    public final void keyPressed(int key) {
        switch (getGameAction(key)) {
            case Canvas.RIGHT: {
                keyAction = 4;

                break;
            }
            case Canvas.LEFT: {
                keyAction = 3;

                break;
            }
            case Canvas.DOWN: {
                keyAction = 2;

                break;
            }
            case Canvas.UP: {
                keyAction = 1;

                break;
            }
            case Canvas.FIRE: {
                keyAction = 5;

                break;
            }
            default: {
                // Any other key gives 123. That counts as a key for the intro, title, message and
                // result screens, but moves no tile.
                keyAction = 123;

                break;
            }
        }
    }

    public final void keyReleased(int key) {
        // NOP
    }

    /**
     * Reset key.
     */
    public static void resetKey() {
        keyAction = 0;
    }

    /**
     * Handle menu selections; outside the menu any command goes back to the
     * main menu.
     */
    public final void commandAction(Command c, Displayable s) {
        // In the menu state, commands come from the List. Elsewhere the canvas Back command
        // returns to the main menu and keeps the move count, so an unfinished game can be resumed.
        if (state == STATE_MENU) {
            if (menuIndex == menuMain) {
                switch (menuList.getSelectedIndex()) {
                    case 0: {
                        // resume a game in progress
                        if (puzzleImage == null || moveCount == 0) {
                            // With no game in progress, setState lets updateGame shuffle a new
                            // board on frame 1.
                            setState(STATE_GAME);

                            return;
                        } else {
                            // Resuming sets the state without setState, so frameCounter is not
                            // reset to 0. This skips the frame-1 shuffle in updateGame and keeps
                            // the current board and move count.
                            state = STATE_GAME;
                        }

                        return;
                    }
                    case 1: {
                        menuIndex = menuSearch;

                        setState(STATE_MENU);

                        return;
                    }
                    case 2: {
                        menuIndex = menuLevel;

                        setState(STATE_MENU);

                        return;
                    }
                    case 3: {
                        showText(new String[]{
                                    StringTable.bestResultsItem,
                                    StringTable.level3Label + ": " + (bestMoves[0] == 0 ? "-" : bestMoves[0] + ""),
                                    StringTable.level4Label + ": " + (bestMoves[1] == 0 ? "-" : bestMoves[1] + ""),
                                    StringTable.level5Label + ": " + (bestMoves[2] == 0 ? "-" : bestMoves[2] + "")
                                },
                                STATE_MENU);

                        return;
                    }
                    case 4: {
                        showMessage(StringTable.helpText, STATE_MENU);

                        return;
                    }
                    case 5: {
                        showText(new String[]{
                                    StringTable.appName + " v" + Puzzle.instance.getAppProperty("MIDlet-Version"),
                                    StringTable.aboutText
                                },
                                STATE_MENU);

                        return;
                    }
                    // Index 6 is the restart item only while a game is in progress. Otherwise the
                    // exit item sits at index 6, so this case falls through into case 7 and exits.
                    case 6: {
                        // restart game
                        if (puzzleImage != null && moveCount > 0) {
                            moveCount = 0;

                            setState(STATE_MENU);

                            return;
                        }
                    }
                    case 7: {
                        running = false;

                        return;
                    }
                }
            } else if (menuIndex == menuLevel) {
                // An unexpected index keeps size 3. Changing the size zeroes the count, so the old
                // board is not offered for resume.
                int newSize = 3;

                switch (menuList.getSelectedIndex()) {
                    case 0: {
                        newSize = 3;

                        break;
                    }
                    case 1: {
                        newSize = 4;

                        break;
                    }
                    case 2: {
                        newSize = 5;

                        break;
                    }
                }

                if (newSize != gridSize) {
                    gridSize = newSize;

                    moveCount = 0;
                }

                menuIndex = menuMain;

                setState(STATE_MENU);

                return;
            }
        } else {
            menuIndex = menuMain;

            setState(STATE_MENU);

            return;
        }
    }
}
