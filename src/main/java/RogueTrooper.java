import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one GameCanvas on the first start, shows it and runs its thread.
 * Pausing is left to the canvas's hideNotify and showNotify.
 */
public final class RogueTrooper extends MIDlet {

    private GameCanvas canvas;

    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.startGame();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.shutdownGame();
        }
    }

    /** Called by GameCanvas.run when the player quits. */
    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
