import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless device (its classes from the test classpath)
 * against the stand-in server on 127.0.0.1, and drives it with key codes.
 */
public abstract class MidletTest {

    // the device's raw codes for the logical keys 1..7
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameServer server;
    GameCanvas game;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer(0, "23");
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    // starts the MIDlet with the JAD attributes given as "Name: value" lines
    GameCanvas start(String... attributes) throws Exception {
        File jad = File.createTempFile("chaos", ".jad");
        jad.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        out.write("MIDlet-1: The Chaos, /logo.png, GameMIDlet\nMIDlet-Name: The Chaos\nMIDlet-Vendor: Test\n"
                + "MIDlet-Version: 1.2.3\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "Server-Address: 127.0.0.1:" + server.port + "\n");
        for (String attribute : attributes) {
            out.write(attribute + "\n");
        }
        out.close();
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                jad.getPath(), "GameMIDlet"});
        waitFor("the canvas", () -> current() instanceof GameCanvas);
        game = (GameCanvas) current();
        return game;
    }

    static Displayable current() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet instanceof GameMIDlet ? Display.getDisplay((GameMIDlet) midlet).getCurrent() : null;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (NullPointerException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    void press(int... codes) throws Exception {
        for (int code : codes) {
            Thread.sleep(60);
            game.keyPressed(code);
            game.keyReleased(code);
        }
        Thread.sleep(60);
    }

    void waitState(int state) throws Exception {
        waitFor("state " + state, () -> game.currentScreen.state == state);
    }
}
