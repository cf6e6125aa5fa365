/*
 * Drives the character list that follows login and the choice of the first server. The tests move
 * between slots and actions, and create a character with a name the server rejects and then with a
 * free one. They also mark that character for deletion and cancel it, enter the game while a Peer
 * holds the same hero, and run quick registration. Heroes are seeded straight into the GameServer
 * and read back from it, while the MIDlet's side is read through private LoginScreen fields by
 * reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The character list: create, delete, cancel, enter; quick registration. */
public class CharacterTest extends MidletTest {

    // logs in with the account and picks the first server
    void toCharacters(String name, String password, int state) throws Exception {
        // A fresh start, so no saved account skips the account menu.
        start();
        waitState(0);
        press(FIRE);
        waitState(19);
        logIn(name, password);
        waitState(16);
        press(FIRE);
        // The state depends on the account: 7 for the list when it has heroes, 10 when it has
        // none, as the callers pass.
        waitState(state);
    }

    String[] names() throws Exception {
        return (String[]) field(login, "characterNames");
    }

    @Test
    public void theListPicksSlotsAndActions() throws Exception {
        GameServer.Account account = server.newAccount("chars1", "pass1");
        server.newHero(account, 0, "Alpha1", (byte) 0, (byte) 0);
        // Beta1 sits in slot 1 with three days left before deletion, which the list must show.
        server.newHero(account, 1, "Beta1", (byte) 1, (byte) 1).deleteDays = 3;
        toCharacters("chars1", "pass1", 7);
        assertEquals("Beta1", names()[1]);
        assertEquals((byte) 3, ((byte[]) field(login, "characterDeleteDays"))[1]);
        // RIGHT moves the slot, DOWN the action row below it, and LEFT with UP bring both back to
        // 0.
        press(RIGHT);
        assertEquals(1, game.selectedSlot);
        press(DOWN);
        assertEquals((byte) 1, field(login, "selectedAction"));
        press(LEFT, UP);
        assertEquals(0, game.selectedSlot);
        assertEquals((byte) 0, field(login, "selectedAction"));
    }

    @Test
    public void createDeleteAndCancelTheDeletion() throws Exception {
        // Another account holds Taken2, so choosing it here must hit the server's name check.
        server.newHero(server.newAccount("other2", "pass1"), 0, "Taken2", (byte) 0, (byte) 0);
        server.newAccount("chars2", "pass1");
        // chars2 has no heroes, so logging in lands on creation (10) instead of the list.
        toCharacters("chars2", "pass1", 10);
        press(DOWN, RIGHT);
        assertEquals((byte) 1, field(login, "selectedClass"));
        // The array is fetched once; the wait below sees the demo only because the canvas changes
        // this same array in place.
        int[] demo = ((int[][][]) field(login, "portraitStats"))[1][1];
        int firstAction = demo[1];
        waitFor("the demo's next action", () -> demo[1] != firstAction);
        press(FIRE);
        waitState(18);
        press(SOFT_LEFT);
        waitFor("the nick form", () -> current() == field(login, "registerForm"));
        type(login, "nickField", "Taken2");
        submit(login, field(login, "okCommand"));
        // The server's answer shows in state 3 as the login screen's message.
        waitState(3);
        assertEquals("\u0418\u043c\u044f \u0437\u0430\u043d\u044f\u0442\u043e", field(login, "message"));
        press(SOFT_LEFT);
        waitState(7);
        press(DOWN, FIRE);
        waitState(10);
        press(DOWN, FIRE, SOFT_LEFT);
        waitFor("the nick form", () -> current() == field(login, "registerForm"));
        type(login, "nickField", "Mage2");
        submit(login, field(login, "okCommand"));
        waitState(3);
        // The new hero takes slot 0 and keeps class 1, chosen on creation, as its job on the
        // server.
        assertEquals("Mage2", names()[0]);
        assertEquals(1, server.findHero("Mage2").job);

        press(SOFT_LEFT);
        waitState(7);
        press(DOWN, FIRE);
        // The action on the first slot asks to confirm deletion (8); SOFT_LEFT sends it.
        waitState(8);
        press(SOFT_LEFT);
        waitState(3);
        // Both sides hold three days of countdown after the request.
        assertEquals((byte) 3, ((byte[]) field(login, "characterDeleteDays"))[0]);
        assertEquals(3, server.findHero("Mage2").deleteDays);
        press(SOFT_LEFT);
        waitState(7);
        press(DOWN, FIRE);
        // On a hero already marked, the same action offers cancelling instead (31), and -1 then
        // stands for no countdown on both sides.
        waitState(31);
        press(SOFT_LEFT);
        waitState(3);
        assertEquals((byte) -1, ((byte[]) field(login, "characterDeleteDays"))[0]);
        assertEquals(-1, server.findHero("Mage2").deleteDays);
    }

    @Test
    public void enteringReadsThePlayerAndChecksAnotherConnection() throws Exception {
        // The test expects stat 14 to read back this level of 7.
        server.newHero(server.newAccount("chars3", "pass1"), 0, "Hero3", (byte) 2, (byte) 0).level = 7;
        // The Peer enters first, so the MIDlet's entry meets the same hero already online and
        // stops in state 32.
        Peer other = new Peer(server.port).enter("chars3", "pass1", "Hero3");
        toCharacters("chars3", "pass1", 7);
        press(FIRE);
        waitState(32);
        press(SOFT_LEFT);
        waitFor("the game screen", () -> game.currentScreen == game.gameScreen && game.gameScreen.ready);
        assertEquals("Hero3", game.player.name);
        assertEquals(2, game.player.job);
        assertEquals(7, game.player.stat((byte) 14));
        // The amount the test expects the server to hand every entering player.
        assertEquals(1000, game.money);
        other.close();
    }

    @Test
    public void quickRegistrationEntersTheGame() throws Exception {
        // Quick registration creates the account and the character itself, then the game loads.
        quickRegistration();
        waitFor("the game screen", () -> game.currentScreen == game.gameScreen && game.gameScreen.ready);
        // savedLogin holds the generated login, which the server flags as quick.
        assertTrue(server.accounts.get(game.savedLogin).quick);
    }
}
