/*
 * Covers renaming a character through the nick form from game menu entry 3, the slot renamed when
 * Nick-Enabled is set, and the prompt after quick registration. Each nick goes through
 * registerScreen with the canvas's okCommand. Form-rule failures return as alerts, server refusals
 * as the screen's messageText, and a new name is checked on the player and on the server's hero.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The nick change from the game menu and the nick prompt after quick registration. */
public class NickTest extends MidletTest {

    void nickForm() throws Exception {
        menu(3);
        waitFor("the nick form", () -> current() == field(game.registerScreen, "nickChangeForm"));
    }

    void nick(String nick) throws Exception {
        type(game.registerScreen, "nickField", nick);
        submit(game.registerScreen, game.okCommand);
    }

    @Test
    public void nickChangeChecksAndRenamesTheCharacter() throws Exception {
        server.newHero(server.newAccount("nicks1", "pass1"), 0, "Old1", (byte) 0, (byte) 0);
        server.newHero(server.newAccount("nicks2", "pass1"), 0, "Taken1", (byte) 0, (byte) 0);
        enterGame("nicks1", "pass1");
        nickForm();
        // Two characters, under the nick floor, so the form rejects it.
        nick("ab");
        assertEquals("\u041d\u0438\u043a \u043e\u0442 3-6 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432", alert());
        // The character's current name is refused on the form with its own alert.
        nick("Old1");
        assertTrue(alert().startsWith("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0434\u0440\u0443\u0433\u043e\u0439 \u043d\u0438\u043a"));
        // A nick held by another account passes the form but the server refuses it.
        nick("Taken1");
        waitFor("the error", () -> "\u041d\u0438\u043a \u0437\u0430\u043d\u044f\u0442".equals(game.currentScreen.messageText));
        press(FIRE);
        nickForm();
        nick("New1");
        waitFor("the new name", () -> "New1".equals(game.player.name) && game.currentScreen.messageText != null);
        // Logging in again shows the rename lasted on the server.
        enterGame("nicks1", "pass1");
        assertEquals("New1", game.player.name);
    }

    @Test
    public void withNicksEnabledSlotZeroIsRenamed() throws Exception {
        GameServer.Account account = server.newAccount("nicks3", "pass1");
        server.newHero(account, 0, "First3", (byte) 0, (byte) 0);
        server.newHero(account, 1, "Second3", (byte) 0, (byte) 0);
        enterGame("nicks3", "pass1");
        // The MIDlet is stopped before restarting with the attribute, on fresh record stores.
        stop();
        start("Nick-Enabled: true");
        waitState(0);
        // Slot 1 is set before saveAccount, so the quick login enters Second3.
        game.selectedSlot = 1;
        game.savedLogin = "nicks3";
        game.savedPassword = "pass1";
        game.savedServer = "\u0424\u0435\u043d\u0438\u043a\u0441";
        game.saveAccount();
        press(FIRE);
        waitState(19);
        press(FIRE);
        waitFor("the game screen", () -> game.currentScreen == game.gameScreen && game.gameScreen.ready);
        assertEquals("Second3", game.player.name);
        nickForm();
        nick("Third3");
        waitFor("the answer", () -> game.currentScreen.messageText != null);
        // Though the player is in slot 1, the server renames slot 0 and leaves slot 1 unchanged.
        assertEquals("Third3", account.heroes[0].name);
        assertEquals("Second3", account.heroes[1].name);
    }

    @Test
    public void thePromptAfterQuickRegistrationRenamesTheCharacter() throws Exception {
        quickRegistration();
        waitFor("the nick prompt", () -> current() == field(game.registerScreen, "nickPromptForm"));
        // Taken before the rename so the same server record is checked afterwards.
        GameServer.Hero hero = server.accounts.get(game.savedLogin).heroes[0];
        nick("x");
        // One character is too short; this alert's text differs at one character from the
        // game-menu form's.
        assertEquals("\u041d\u0438\u043a \u043e\u0442 3-6 \u0421\u0438\u043c\u0432\u043e\u043b\u043e\u0432", alert());
        nick("Named9");
        waitFor("the new name", () -> "Named9".equals(game.player.name));
        assertEquals("Named9", hero.name);
        // The rename clears the quick-name flag that quick registration set.
        assertFalse(hero.quickName);
    }
}
