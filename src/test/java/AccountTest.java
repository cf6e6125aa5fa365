/*
 * Drives the MIDlet through its account screens against the GameServer that MidletTest starts once
 * per class. The tests cover registration with its form checks, a login the server reports as
 * taken, and a nick sent when the Nick-Enabled attribute is set. They also cover login with its
 * checks and options, the server list, and an update prompt from a server with a newer version.
 * Each test uses its own account names, because the server outlives single tests. Steps wait on
 * currentScreen.state values or on the shown Displayable rather than on fixed delays.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Registration, login and the server list against the stand-in. */
public class AccountTest extends MidletTest {

    /**
     * start() clears the record stores and relaunches with the extra JAD lines, so no saved
     * account carries over; FIRE on state 0 leads to the account menu (19).
     */
    void toAccountMenu(String... attributes) throws Exception {
        start(attributes);
        waitState(0);
        press(FIRE);
        waitState(19);
    }

    /**
     * The confirm field always gets the same password, so tests that want a mismatch type the
     * fields themselves.
     */
    void register(String name, String password) throws Exception {
        type(game.registerScreen, "loginField", name);
        type(game.registerScreen, "passwordField", password);
        type(game.registerScreen, "confirmField", password);
        submit(game.registerScreen, game.okCommand);
    }

    @Test
    public void registrationChecksOffersAFreeLoginAndLogsIn() throws Exception {
        // Pre-created so that the later valid registration of taken1 reaches the server and gets
        // its taken-login reply.
        server.newAccount("taken1", "secret");
        toAccountMenu();
        press(FIRE);
        waitFor("the registration form", () -> current() == field(game.registerScreen, "registerForm"));
        // "abc" has three characters, under the login length floor, so the form's own check
        // answers with an alert.
        register("abc", "pass1");
        assertEquals("\u043b\u043e\u0433\u0438\u043d  \u0434\u043e\u043b\u0436\u0435\u043d \u0431\u044b\u0442\u044c \u0438\u0437 4-16 \u0437\u043d\u0430\u043a\u043e\u0432", alert());
        // Only login and confirm change; the password field still holds pass1, so confirm no
        // longer matches it.
        type(game.registerScreen, "loginField", "taken1");
        type(game.registerScreen, "confirmField", "other");
        submit(game.registerScreen, game.okCommand);
        assertEquals("\u041f\u0430\u0432\u0442\u043e\u0440 \u043f\u0430\u0440\u043e\u043b\u044f", alert());
        // "abc" is three characters, too short as a password, so a different alert comes up.
        register("taken1", "abc");
        assertTrue(alert().startsWith("\u0414\u043b\u0438\u043d\u0430 \u043f\u0430\u0440\u043e\u043b\u044f"));
        register("taken1", "pass1");
        // This pair passes every form check, so the request reaches the server, whose reply shows
        // in state 11 as the login screen's message.
        waitState(11);
        assertEquals("\u041b\u043e\u0433\u0438\u043d \u0437\u0430\u043d\u044f\u0442", field(login, "message"));
        // Going on from the reply reopens the form with a free login offered: the taken name with
        // "1" appended, taken11.
        press(SOFT_LEFT);
        waitFor("the form with the offered login", () -> current() instanceof Form
                && "taken11".equals(((javax.microedition.lcdui.TextField) field(game.registerScreen, "loginField")).getString()));
        register("fresh1", "pass1");
        waitState(11);
        // Registration is checked on the server side, not only on the screen.
        assertTrue(server.accounts.containsKey("fresh1"));
        press(SOFT_LEFT);
        // After the success message, the MIDlet moves on to the server list (16) with the new
        // login saved, so registering also logs in.
        waitState(16);
        assertEquals("fresh1", game.savedLogin);
    }

    @Test
    public void registrationWithNicksSendsTheNickAndChecksIt() throws Exception {
        // With this attribute, the registration form also carries a nick field.
        toAccountMenu("Nick-Enabled: true");
        press(FIRE);
        waitFor("the registration form", () -> current() == field(game.registerScreen, "registerForm"));
        // Two characters, under the three-character nick floor, so the alert comes before any
        // request.
        type(game.registerScreen, "nickField", "ab");
        register("nickuser1", "pass1");
        assertEquals("\u041d\u0438\u043a \u043e\u0442 3-6 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432", alert());
        type(game.registerScreen, "nickField", "Ratna");
        register("nickuser1", "pass1");
        waitState(11);
        // The server stores the nick as the name of the hero in slot 0 of the new account.
        assertEquals("Ratna", server.accounts.get("nickuser1").heroes[0].name);
        press(SOFT_LEFT);
        waitState(16);
    }

    // the login form: its checks, a wrong password, then a good one with its options kept
    void logInChecked(String name, String password) throws Exception {
        // DOWN then FIRE picks the second row of the account menu.
        press(DOWN, FIRE);
        waitFor("the login form", () -> current() == field(login, "form"));
        type(login, "loginField", "ab");
        submit(login, field(login, "okCommand"));
        assertEquals("\u041b\u043e\u0433\u0438\u043d \u043e\u0442 4-16 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432", alert());
        type(login, "loginField", name);
        // Three characters, below the password floor, so this is caught on the form.
        type(login, "passwordField", "abc");
        submit(login, field(login, "okCommand"));
        assertTrue(alert().startsWith("\u0434\u043b\u0438\u043d\u0430 \u043f\u0430\u0440\u043e\u043b\u044f"));
        type(login, "passwordField", "wrong1");
        // send() confirms the follow-up message (12); the wrong password reaches the server, which
        // answers in state 11.
        send();
        waitState(11);
        assertEquals("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043b\u043e\u0433\u0438\u043d \u0438\u043b\u0438 \u043f\u0430\u0440\u043e\u043b\u044c", field(login, "message"));
        press(SOFT_LEFT);
        waitFor("the login form again", () -> current() == field(login, "form"));
        // The login field keeps its earlier text, so only the password is retyped.
        type(login, "passwordField", password);
        ((javax.microedition.lcdui.ChoiceGroup) field(login, "rememberChoice")).setSelectedIndex(0, false);
        ((javax.microedition.lcdui.ChoiceGroup) field(login, "typeChoice")).setSelectedIndex(1, true);
        // The options set just above are read back by the caller through connectionMode 1 and
        // rememberPassword false.
        send();
    }

    @Test
    public void loginKeepsItsOptionsAndTheServerListLeadsToTheCharacters() throws Exception {
        // One hero in slot 0 gives the character list a name to check at the end.
        server.newHero(server.newAccount("player1", "pass1"), 0, "Knight1", (byte) 0, (byte) 0);
        toAccountMenu();
        logInChecked("player1", "pass1");
        waitState(16);
        assertEquals(1, GameCanvas.connectionMode);
        assertFalse(game.rememberPassword);
        // Seven DOWNs move past the visible rows, so the list scrolls and its first shown row
        // becomes 1.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals((byte) 1, field(login, "scrollTop"));
        // Eight UPs undo the seven DOWNs with one to spare, then two DOWNs pick the third row,
        // whose FIRE leads to state 17.
        press(UP, UP, UP, UP, UP, UP, UP, UP, DOWN, DOWN, FIRE);
        waitState(17);
        // These keys lead back to the login form, which keeps its fields, so send() alone logs in
        // again.
        press(SOFT_RIGHT, FIRE, DOWN, FIRE);
        waitFor("the login form", () -> current() == field(login, "form"));
        send();
        waitState(16);
        // The second server row answers with a message in state 11 instead of the character list.
        press(DOWN, FIRE);
        waitState(11);
        assertTrue(((String) field(login, "message")).startsWith("[\u0414\u0440\u0430\u043a\u043e\u043d"));
        press(SOFT_LEFT, FIRE, DOWN, FIRE);
        waitFor("the login form", () -> current() == field(login, "form"));
        send();
        waitState(16);
        // The first row enters the character list (7), filled from the hero seeded above.
        press(FIRE);
        waitState(7);
        assertEquals("Knight1", ((String[]) field(login, "characterNames"))[0]);
    }

    @Test
    public void aNewerServerVersionLeadsToTheUpdate() throws Exception {
        // A second server reporting version "24", newer than MidletTest's "23".
        GameServer newer = new GameServer(0, "24");
        newer.start();
        newer.newAccount("player2", "pass2");
        try {
            // This line follows the default Server-Address in the JAD, and the test expects it to
            // take effect.
            toAccountMenu("Server-Address: 127.0.0.1:" + newer.port);
            logIn("player2", "pass2");
            waitState(14);
            press(SOFT_LEFT);
            // SOFT_LEFT on the update prompt ends the MIDlet, and its last platformRequest,
            // collected by MidletTest's listener, names the newer server's port.
            waitEnded();
            assertEquals("http://127.0.0.1:" + newer.port + "/update", requests.get(requests.size() - 1));
        } finally {
            // Stopping it in finally frees the second server even when an assertion fails.
            newer.stop();
        }
    }
}
