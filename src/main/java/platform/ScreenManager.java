/*
 * Keeps the running Puzzle MIDlet in a static field and routes start, exit and screen switches
 * through it. start forwards to startGame and only prints a MIDletStateChangeException. destroy
 * clears the field before notifying, so a repeated call does nothing.
 */
package platform;

import unnamed.Puzzle;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

public final class ScreenManager
{
    /**
     * Must be set before start or destroy is called; start dereferences it directly.
     */
    public static Puzzle midlet;
    public static final ScreenManager instance = new ScreenManager();

    public void start()
    {
        try
        {
            midlet.startGame();
        }
        catch ( MIDletStateChangeException e )
        {
            e.printStackTrace();
        }
    }
    /** Ends the MIDlet once: Exit comes here twice, and a second notifyDestroyed ends the host's launcher. */
    public static void destroy()
    {
        if ( midlet != null )
        {
            Puzzle ended = midlet;
            midlet = null;
            ended.notifyDestroyed();
        }
    }

    public static Displayable getCurrent( Display display )
    {
        return display.getCurrent();
    }
    public static void setCurrent( Display display, Displayable displayable )
    {
        display.setCurrent( displayable );
    }
}
