package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode in this JVM, and drives it as a phone's
 * keys and commands do. Each test class runs in a JVM of its own, as each start of a MIDlet does.
 */
final class Phone {

    /** The jar's manifest as a file, for the emulator's --propertiesjad, which takes files only. */
    static String manifest() throws IOException {
        File file = File.createTempFile("manifest", ".jad");
        try (JarFile jar = new JarFile(System.getProperty("puzzle.jar"))) {
            Files.copy(jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF")), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        return file.getPath();
    }

    static String[] arguments(String... options) throws IOException {
        List<String> args = new ArrayList<>(Arrays.asList(options));
        args.addAll(Arrays.asList("unnamed.Puzzle", "--propertiesjad", manifest()));
        return args.toArray(new String[0]);
    }

    /** Starts the MIDlet and waits for the intro to give way to the title screen. */
    static GameCanvas start(String... options) throws IOException {
        List<String> args = new ArrayList<>(Arrays.asList(options));
        args.add(0, "--usesystemclassloader");
        Headless.main(arguments(args.toArray(new String[0])));
        waitFor(() -> Puzzle.canvas != null && GameCanvas.font != null);
        waitFor(() -> GameCanvas.state == GameCanvas.STATE_TITLE);
        return Puzzle.canvas;
    }

    /** Starts the picture service stand-in and points the game's requests at it. */
    static Process startPictureService() throws Exception {
        Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/PictureService.java", "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring("port ".length()));
        return service;
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Presses a key (a Canvas game action, or 0 for a key without one) until it has done what it
     * should: the game loop clears a key that comes while a frame is running, unseen.
     */
    static void press(int gameAction, BooleanSupplier done) {
        GameCanvas canvas = Puzzle.canvas;
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            canvas.keyPressed(gameAction == 0 ? Canvas.KEY_STAR : canvas.getKeyCode(gameAction));
            waitFor(() -> GameCanvas.keyAction == 0);
        }
        assertTrue(done.getAsBoolean());
    }

    static Displayable current() {
        return Display.getDisplay(Puzzle.instance).getCurrent();
    }

    /** Waits for the main menu (or the level list) and returns its items. */
    static List<String> menu() {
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
    static void choose(String label) {
        GameCanvas canvas = Puzzle.canvas;
        List<String> items = menu();
        int index = 0;
        while (!items.get(index).startsWith(label)) {
            index++;
        }
        canvas.menuList.setSelectedIndex(index, true);
        canvas.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, canvas.menuList);
    }

    /** Sends the command with this label on the screen shown, as its soft key does. */
    static void command(String label) throws Exception {
        Displayable shown = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(shown)) {
            if (((Command) c).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** The lines of the text screen shown. */
    static String[] text() throws Exception {
        waitFor(() -> GameCanvas.state == GameCanvas.STATE_MESSAGE);
        Field lines = GameCanvas.class.getDeclaredField("textLines");
        lines.setAccessible(true);
        return (String[]) lines.get(Puzzle.canvas);
    }
}
