/*
 * Builds the canvas with a login screen as both its start and current screen, shows it and runs
 * the canvas on its own thread; destroyApp only raises the canvas's exit flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the canvas, the start screen and the canvas loop.
 */
public final class GameMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause, when the canvas and its thread already exist, so only
        // the display is switched back to it.
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        canvas = new GameCanvas(this);
        LoginScreen start = new LoginScreen();
        canvas.startScreen = start;
        canvas.currentScreen = start;
        start.setGame(canvas);
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.exitRequested = true;
    }
}
