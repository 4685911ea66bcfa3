/*
 * Publishes the MIDlet as a static instance and hands lifecycle events to one canvas, created on
 * the first startApp and notified on later resumes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PowerOf10MIDlet extends MIDlet {
    private SpriteGameCanvas gameCanvas;
    public static PowerOf10MIDlet instance;

    public void startApp() {
        if (instance == null) instance = this;
        if (gameCanvas == null) {
            Display.getDisplay(this).setCurrent(gameCanvas = new GameScreen(this));
        } else {
            gameCanvas.showNotify();
        }
    }

    public void pauseApp() {
        gameCanvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        // Destruction is posted as pending event 3.
        gameCanvas.setPendingEvent(3);
    }
}
