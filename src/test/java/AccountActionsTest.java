/*
 * Drives the MIDlet through key presses and form submissions against the test's game server. After
 * each step it checks the screen state, the login screen's fields and the accounts the server
 * stores. Helpers reach the account menu (state 19) and one of the account action forms (state
 * 20), and changePassword fills in the password change form. The tests cover quick login with a
 * saved server, the code recovery, changing and resetting the password, renaming a quick account,
 * and the message shown when the same account logs in from another connection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Quick login, the account actions, the login change and the server's pushed messages. */
public class AccountActionsTest extends MidletTest {

    void toAccountMenu() throws Exception {
        // State 0 must be reached first; fire from there leads to state 19.
        waitState(0);
        press(FIRE);
        waitState(19);
    }

    // "Связь": form 1 to 3 of the account actions
    void action(int index) throws Exception {
        toAccountMenu();
        // Up and then fire opens the actions list (state 20); index is the number of down presses,
        // so 0 picks the first form.
        press(UP, FIRE);
        waitState(20);
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Done when the display shows the login screen's form object.
        waitFor("the form", () -> current() == field(login, "form"));
    }

    // change password with the old one given
    void changePassword(String old) throws Exception {
        action(0);
        type(login, "loginField", "actions1");
        type(login, "oldPasswordField", old);
        type(login, "newPasswordField", "pass2");
        type(login, "confirmPasswordField", "pass2");
        send();
    }

    @Test
    public void quickLoginEntersTheSavedServerAndCharacterOrSaysItFailed() throws Exception {
        server.newHero(server.newAccount("quickin1", "pass1"), 0, "Ranger1", (byte) 2, (byte) 1);
        // Saves the login, password and server name that the next fire uses for quick login.
        saved("quickin1", "pass1", "\u0424\u0435\u043d\u0438\u043a\u0441");
        assertEquals("\u0411\u044b\u0441\u0442\u0440\u044b\u0439 \u0432\u0445\u043e\u0434", ((String[]) field(login, "accountMenu"))[0]);
        press(FIRE);
        waitFor("the game screen", () -> game.currentScreen == game.gameScreen && game.gameScreen.ready);
        assertEquals("Ranger1", game.player.name);

        // The same account with a different saved server name: quick login fails, and state 11
        // shows the message.
        saved("quickin1", "pass1", "\u041d\u0435\u0442");
        press(FIRE);
        waitState(11);
        assertEquals("\u0411\u044b\u0441\u0442\u0440\u044b\u0439 \u0434\u043e\u0441\u0442\u0443\u043f \u043d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u0441\u044f", field(login, "message"));
    }

    @Test
    public void recoverCodeThenChangeAndResetThePassword() throws Exception {
        server.newAccount("actions1", "pass1");
        start();
        changePassword("pass1");
        // State 29 follows the change; its left soft key ends the MIDlet, and the last HTTP
        // request made is the server's /code address.
        waitState(29);
        press(SOFT_LEFT);
        waitEnded();
        assertEquals("http://127.0.0.1:" + server.port + "/code", requests.get(requests.size() - 1));

        start();
        action(2);
        type(login, "loginField", "actions1");
        type(login, "passwordField", "pass1");
        type(login, "codeField", "code1");
        type(login, "secretField", "code2");
        // The code and secret fields differ, so submit raises an alert and stays on the form; once
        // they match, send goes through.
        submit(login, field(login, "okCommand"));
        assertEquals("\u0441\u0435\u043a\u0440\u0435\u0442\u043d\u044b\u0439 \u043a\u043e\u0434", alert());
        type(login, "secretField", "code1");
        send();
        waitState(11);
        assertEquals("code1", server.accounts.get("actions1").code);
        press(SOFT_LEFT);

        // A saved password is set so the success below can show that the change clears it.
        game.savedPassword = "pass1";
        changePassword("wrong");
        waitState(11);
        assertEquals("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c", field(login, "message"));
        press(SOFT_LEFT);
        waitFor("the login form", () -> current() == field(login, "form"));
        // Goes back from the form before trying again with the right old password.
        submit(login, field(login, "backCommand"));
        changePassword("pass1");
        // Success leads to state 1, empties the saved password and stores pass2 on the server.
        waitState(1);
        assertEquals("", game.savedPassword);
        assertEquals("pass2", server.accounts.get("actions1").password);

        press(SOFT_RIGHT);
        action(1);
        type(login, "loginField", "actions1");
        type(login, "resetCodeField", "code1");
        type(login, "newPasswordField", "pass3");
        type(login, "confirmPasswordField", "pass3");
        send();
        waitState(11);
        // The reset message includes the new password.
        assertEquals("\u041f\u0430\u0440\u043e\u043b\u044c:pass3", field(login, "message"));
    }

    @Test
    public void aQuickAccountChangesItsLoginAndLogsInWithTheNewOne() throws Exception {
        GameServer.Account account = server.newAccount("quick77", "pass1");
        // A quick account gets state 30 after login, and its left soft key opens the login change
        // form.
        account.quick = true;
        saved("other1", "", "\u0424\u0435\u043d\u0438\u043a\u0441");
        logIn("quick77", "pass1");
        waitState(30);
        press(SOFT_LEFT);
        waitFor("the login change form", () -> current() == field(login, "loginForm"));
        type(login, "newLoginField", "renamed77");
        submit(login, field(login, "okCommand"));
        waitState(11);
        // The same Account object is now stored under the new login.
        assertSame(account, server.accounts.get("renamed77"));
        press(SOFT_LEFT);
        waitState(10);
        // Back at state 10, the saved login is the new one.
        assertEquals("renamed77", game.savedLogin);
    }

    @Test
    public void anotherLoginOnTheAccountSendsTheNotice() throws Exception {
        server.newAccount("twice1", "pass1");
        start();
        toAccountMenu();
        logIn("twice1", "pass1");
        waitState(16);
        // Login reaches state 16, and the server's time packet has set serverTime.
        assertTrue(game.serverTime > 0);
        Peer other = new Peer(server.port);
        // A second connection logs in as the same account with packet 1003, which moves the first
        // client to state 11 with the notice.
        other.send(1003, "twice1", (byte) 0, (byte) 0, "0", (byte) 1, "pass1");
        other.read(1003);
        waitState(11);
        assertEquals("\u0412 \u0432\u0430\u0448 \u0430\u043a\u043a\u0430\u0443\u043d\u0442 \u0432\u043e\u0448\u043b\u0438 \u0441 \u0434\u0440\u0443\u0433\u043e\u0433\u043e \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430", field(login, "message"));
        press(SOFT_LEFT);
        waitState(0);
        other.close();
    }
}
