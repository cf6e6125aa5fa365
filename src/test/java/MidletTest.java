import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the MIDlet in MicroEmulator's headless device (its classes from the test classpath)
 * against the stand-in server on 127.0.0.1, and drives it with key codes.
 */
public abstract class MidletTest {

    // the device's raw codes for the logical keys 1..7
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameServer server;
    static GameCanvas game;
    LoginScreen login;

    // the addresses the MIDlet asked the device to open (platformRequest)
    static final List<String> requests = new Vector<String>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer(0, "23");
        server.start();
        Message.addListener((level, title, text, error) -> {
            if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
                requests.add(text.substring(text.indexOf(": ") + 2));
            }
        });
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private String[] attributes;

    // starts the MIDlet with the JAD attributes given as "Name: value" lines, on empty record
    // stores (the device keeps them under user.home)
    GameCanvas start(String... attributes) throws Exception {
        this.attributes = attributes;
        stop();
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] stores = suites[i].listFiles();
            for (int j = 0; stores != null && j < stores.length; j++) {
                stores[j].delete();
            }
        }
        return restart();
    }

    // starts the same MIDlet again, on the record stores it left
    GameCanvas restart() throws Exception {
        stop();
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        out.write("MIDlet-1: Game, /logo.png, GameMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Test\n"
                + "MIDlet-Version: 1.2.3\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "Server-Address: 127.0.0.1:" + server.port + "\n");
        for (String attribute : attributes) {
            out.write(attribute + "\n");
        }
        out.close();
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "--propertiesjad",
                jad.getPath(), "GameMIDlet"});
        waitFor("the canvas", () -> current() instanceof GameCanvas && current() != game);
        game = (GameCanvas) current();
        login = (LoginScreen) game.startScreen;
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
        long end = System.currentTimeMillis() + 15000;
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

    static void stop() throws Exception {
        if (game != null && MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet) {
            game.exitRequested = true;
            waitEnded();
        }
    }

    // starts with the account saved as the login form leaves it and opens the account menu
    void saved(String name, String password, String server) throws Exception {
        start();
        waitState(0);
        game.savedLogin = name;
        game.savedPassword = password;
        game.savedServer = server;
        game.saveAccount();
        press(FIRE);
        waitState(19);
    }

    // quick login with the account into the game with its first character
    void enterGame(String name, String password) throws Exception {
        saved(name, password, "\u0424\u0435\u043d\u0438\u043a\u0441");
        press(FIRE);
        waitFor("the game screen", () -> game.currentScreen == game.gameScreen && game.gameScreen.ready);
    }

    // OK on the account form, then "Да" on the message that follows (12)
    void send() throws Exception {
        submit(login, field(login, "okCommand"));
        waitState(12);
        press(SOFT_LEFT);
    }

    // "Вход" from the account menu (19): the login form filled in and sent
    void logIn(String name, String password) throws Exception {
        press(DOWN, FIRE);
        waitFor("the login form", () -> current() == field(login, "form"));
        type(login, "loginField", name);
        type(login, "passwordField", password);
        send();
    }

    // from a fresh start: "Регистрация" in the account menu's third row, then a character
    void quickRegistration() throws Exception {
        start();
        waitState(0);
        press(FIRE);
        waitState(19);
        press(DOWN, DOWN, FIRE);
        waitState(12);
        press(SOFT_LEFT);
        waitState(10);
        press(FIRE);
        waitState(18);
        press(SOFT_LEFT);
    }

    // the game menu's entry at index
    void menu(int index) throws Exception {
        waitState(0);
        while ((Byte) field(game.gameScreen, "menuIndex") != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    // a private field of the object's class
    static Object field(Object object, String name) throws Exception {
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    // types text into a form's text field held in the screen's field of that name
    static void type(Object screen, String name, String text) throws Exception {
        ((javax.microedition.lcdui.TextField) field(screen, name)).setString(text);
    }

    private static Displayable form;

    // the user picks the command on the form on screen, whose listener is given
    static void submit(Object listener, Object command) throws Exception {
        form = current();
        ((CommandListener) listener).commandAction((Command) command, form);
    }

    // the text of the alert that the last submit brought up; the form comes back
    static String alert() throws Exception {
        waitFor("an alert", () -> current() instanceof Alert);
        String text = ((Alert) current()).getString();
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(form);
        waitFor("the form again", () -> current() == form);
        return text;
    }

    // the MIDlet has ended
    static void waitEnded() throws Exception {
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
    }

    void waitState(int state) throws Exception {
        waitFor("state " + state, () -> game.currentScreen.state == state);
    }
}
