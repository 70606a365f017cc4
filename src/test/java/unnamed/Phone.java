package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode in this JVM, and drives it as a phone's
 * keys and commands do. Each test class runs in a JVM of its own, as each start of a MIDlet does.
 */
final class Phone {

    /** The jar's manifest as a file, for the emulator's --propertiesjad, which takes files only. */
    static String manifest() throws IOException {
        // Makes a new temporary file on each call.
        File file = File.createTempFile("manifest", ".jad");
        try (JarFile jar = new JarFile(System.getProperty("puzzle.jar"))) {
            Files.copy(jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF")), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        return file.getPath();
    }

    static String[] arguments(String... options) throws IOException {
        List<String> args = new ArrayList<>(Arrays.asList(options));
        // The tests read GameCanvas's static fields directly, so the MIDlet must run from these
        // same classes.
        args.addAll(Arrays.asList("--usesystemclassloader", "unnamed.Puzzle", "--propertiesjad", manifest()));
        return args.toArray(new String[0]);
    }

    /** Starts the MIDlet and waits for the intro to give way to the title screen. */
    static void start(String... options) throws Exception {
        GameCanvas.random = new Random(1); // the same shuffles each run: a random one may lie a slide or two from solved
        Headless.main(arguments(options));
        waitFor(() -> GameCanvas.state == GameCanvas.STATE_TITLE);
    }

    /** Starts with record stores in files of a new home, and plays New game on the stand-in's picture. */
    static void startInANewHomeAndPlay() throws Exception {
        // A new home means the file record stores hold no saved game or best results from earlier
        // runs.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Process service = startPictureService();
        try {
            start("--rms", "file");
            toMenu();
            newGame();
        } finally {
            // Later starts run without the service, so any picture they show comes from the saved
            // record.
            service.destroy();
        }
    }

    /**
     * Chooses Exit and starts the MIDlet again as a phone's next start does: a new emulator, and
     * the game's classes, with fresh static fields, in a class loader of their own.
     */
    static ClassLoader exitAndStartAgain() throws Exception {
        choose(StringTable.exitItem);
        // Waits until the emulator has dropped this MIDlet, so two never run at once.
        waitFor(() -> MIDletBridge.getMIDletContext(Puzzle.instance) == null);
        // The parent is the platform loader, not this one. The game's and the emulator's classes
        // are therefore loaded anew instead of being shared.
        ClassLoader next = new URLClassLoader(new URL[] {
                Puzzle.class.getProtectionDomain().getCodeSource().getLocation(),
                Headless.class.getProtectionDomain().getCodeSource().getLocation()},
                ClassLoader.getPlatformClassLoader());
        next.loadClass(Headless.class.getName()).getMethod("main", String[].class)
                .invoke(null, (Object) arguments("--rms", "file"));
        waitFor(() -> (Integer) field(next, "state") == GameCanvas.STATE_TITLE);
        return next;
    }

    /** A static field of the game started in that class loader. */
    static Object field(ClassLoader loader, String name) {
        try {
            // getField finds public fields only.
            return loader.loadClass(GameCanvas.class.getName()).getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the picture service stand-in and points the game's requests at it. */
    static Process startPictureService() throws Exception {
        Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/PictureService.java", "0").redirectErrorStream(true).start();
        // The service's first line is "port N". Reading it blocks until the server is listening.
        String line = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
        // The game's requests go through this proxy, so the host in its URL is never contacted.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring("port ".length()));
        return service;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Fails after 15 s instead of hanging the build.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Waits for the gap between two frames: a key or command that comes while a frame runs can be
     * cleared unseen, or race the frame's own state change.
     */
    static void betweenFrames() throws InterruptedException {
        int frame = GameCanvas.frameCounter;
        waitFor(() -> GameCanvas.frameCounter != frame);
        Thread.sleep(20);
    }

    /** Presses a key, a Canvas game action or 0 for one without, and waits for it to be taken. */
    static void key(int gameAction) throws InterruptedException {
        GameCanvas canvas = Puzzle.canvas;
        betweenFrames();
        // 0 sends KEY_STAR, for screens that take any key.
        canvas.keyPressed(gameAction == 0 ? Canvas.KEY_STAR : canvas.getKeyCode(gameAction));
        // keyAction returns to 0 once the game loop has taken the key.
        waitFor(() -> GameCanvas.keyAction == 0);
    }

    static void press(int gameAction, BooleanSupplier done) throws InterruptedException {
        key(gameAction);
        waitFor(done);
    }

    /** Back to the main menu: a key on the title, else the canvas Back command. */
    static void toMenu() throws Exception {
        if (GameCanvas.state == GameCanvas.STATE_TITLE) {
            press(0, () -> GameCanvas.state == GameCanvas.STATE_MENU);
        } else if (GameCanvas.state != GameCanvas.STATE_MENU) {
            waitFor(() -> current() == Puzzle.canvas);
            command(StringTable.menuTitle);
        }
        menu();
    }

    /** Chooses New game and waits for the shuffled board of a picture. */
    static void newGame() throws InterruptedException {
        choose(StringTable.newGameItem);
        waitFor(() -> GameCanvas.state == GameCanvas.STATE_GAME && GameCanvas.frameCounter > 1
                && GameCanvas.puzzleImage != null);
    }

    /** Lays the board one slide from solved: the last tile of the bottom row sits in the corner. */
    static void oneMoveFromSolved() {
        int n = GameCanvas.gridSize;
        int[][] board = GameCanvas.createBoard(n);
        // On 3x3, [2][2] takes the tile of [2][1], and [2][1] becomes the gap.
        board[n - 1][n - 1] = board[n - 1][n - 2];
        board[n - 1][n - 2] = 0;
        GameCanvas.board = board;
    }

    /** Types the word in the search prompt and leaves it with OK or Cancel. */
    static void search(String word, String commandLabel) throws Exception {
        choose(StringTable.searchItem);
        waitFor(() -> current() instanceof TextBox);
        ((TextBox) current()).setString(word);
        command(commandLabel);
        menu();
    }

    static Displayable current() {
        return Display.getDisplay(Puzzle.instance).getCurrent();
    }

    /** Waits for the main menu (or the level list) and returns its items. */
    static List<String> menu() throws InterruptedException {
        GameCanvas canvas = Puzzle.canvas;
        waitFor(() -> GameCanvas.state == GameCanvas.STATE_MENU && GameCanvas.frameCounter > 1
                && current() == canvas.menuList);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < canvas.menuList.size(); i++) {
            items.add(canvas.menuList.getString(i));
        }
        return items;
    }

    /** Chooses the first menu item that starts with the label. */
    static void choose(String label) throws InterruptedException {
        GameCanvas canvas = Puzzle.canvas;
        List<String> items = menu();
        int index = 0;
        // If no item matches, get throws and the test fails.
        while (!items.get(index).startsWith(label)) {
            index++;
        }
        // SELECT_COMMAND acts on the selected index, so the selection must be set first.
        canvas.menuList.setSelectedIndex(index, true);
        betweenFrames();
        canvas.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, canvas.menuList);
    }

    /** Sends the command with this label on the screen shown, as its soft key does. */
    static void command(String label) throws Exception {
        Displayable shown = current();
        if (!(shown instanceof TextBox)) { // the text box holds the game loop until it is left
            betweenFrames();
        }
        // Displayable has no public list of its commands, so this reads the emulator's own method.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(shown)) {
            if (((Command) c).getLabel().equals(label)) {
                // Goes through the emulator's display, as a soft key press does.
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** The lines of the text screen shown. */
    static String[] text() throws Exception {
        waitFor(() -> GameCanvas.state == GameCanvas.STATE_MESSAGE);
        // textLines is private, so it is read by reflection.
        Field lines = GameCanvas.class.getDeclaredField("textLines");
        lines.setAccessible(true);
        return (String[]) lines.get(Puzzle.canvas);
    }
}
