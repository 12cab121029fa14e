/*
 * Bridges the MIDP lifecycle to the one game canvas, keeping itself in a static field so that the
 * static quit() can reach it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start the host calls. The first startApp creates the one GameCanvas and shows it; quit()
 * ends the MIDlet from the canvas's quit state.
 */
public class ZWFRZMIDlet extends MIDlet {

    private static ZWFRZMIDlet instance;
    private GameCanvas canvas;

    protected void startApp() {
        // The null check stops a resume after pauseApp from building a second canvas.
        if (this.canvas == null) {
            instance = this;
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    protected void pauseApp() {
    }

    /**
     * Ends the canvas's frame loop, which runs while its thread field refers to it.
     */
    protected void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.thread = null;
        }
    }

    /**
     * Relies on instance, which only the first startApp sets.
     */
    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
