import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

public final class Poker extends MIDlet
{
    private GameCanvas              canvas;

    protected void startApp()
    {
        // after a pause the same table is shown again
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
        }
        // This is set again on every start, so a resumed MIDlet shows its table without building a
        // new one.
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * Plays the MIDI resource once. A phone or machine with no audio fails quietly.
     */
    public static void playSound(String name)
    {
        try
        {
            // The player is neither kept nor closed. Each call starts its own playback of the
            // resource at the jar root.
            Manager.createPlayer(Poker.class.getResourceAsStream("/" + name), "audio/midi").start();
        }
        catch (IOException ioe)
        {
        }
        catch (MediaException me)
        {
        }
    }
}
