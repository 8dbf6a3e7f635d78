/*
 * Entry point of the MIDP application. The first start runs an AccessGuard step, and later starts
 * show a GameCanvas unless a pause is pending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mir2 extends MIDlet
{
    private GameCanvas canvas;
    boolean paused;
    /**
     * Static, so it counts starts for the whole run; only the first startApp() call takes the
     * AccessGuard path.
     */
    public static int startCount = 0;

    public Mir2()
    {
    }

    public void startApp()
    {
        if (Mir2.startCount == 0)
        {
            new AccessGuard(this, 0).begin();
            Mir2.startCount++;
        }
        else
        {
            showCanvas();
        }
    }

    public void pauseApp()
    {
        paused = true;
    }

    public void destroyApp(boolean unconditional)
    {
        canvas = null;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    public void clearPaused()
    {
        paused = false;
    }

    public void showCanvas()
    {
        // After pauseApp() the existing canvas is kept and only the flag is cleared; otherwise a
        // new canvas replaces it and its game thread starts.
        if (paused == false)
        {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startGameThread();
        }
        else
        {
            paused = false;
        }
    }

    /**
     * Alias for clearPaused().
     */
    public void resumeFromPause()
    {
        clearPaused();
    }

    /**
     * Alias for showCanvas().
     */
    public void restartCanvas()
    {
        showCanvas();
    }
}
