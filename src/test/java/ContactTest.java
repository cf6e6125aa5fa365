/*
 * Exercises the contact screens from inside the game, with a Peer as a second player online. It
 * covers the page list (game menu entry 1, menuId 28), whose row menu views, writes, adds a friend
 * or invites, and the friend list (entry 2, menuId 90) with removal. choose() steers by
 * ContactList's private cursor and the row order of names, and message() reads and dismisses a
 * screen's messageText. Results are checked on the MIDlet, on the server's heroes and on packets
 * the Peer reads.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The page list, the friend list and the contact menu, with a second player online. */
public class ContactTest extends MidletTest {

    // on the list (26): moves to the name, opens its menu and picks the option
    void choose(String name, int option) throws Exception {
        // The cursor only moves down, so the loop expects the row at or below it.
        waitState(26);
        int row = game.contactList.names.indexOf(name);
        while ((Integer) field(game.contactList, "cursor") != row) {
            press(DOWN);
        }
        press(FIRE);
        for (int i = 0; i < option; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    String message() throws Exception {
        // FIRE after reading dismisses the message, so the next step starts from the screen
        // beneath.
        waitFor("a message", () -> game.currentScreen.messageText != null);
        String text = game.currentScreen.messageText;
        press(FIRE);
        return text;
    }

    void contacts() throws Exception {
        menu(1);
        waitState(26);
        assertEquals(28, game.contactList.menuId);
        press(UP);
    }

    @Test
    public void thePageListViewsWritesAddsAndInvitesOnlinePlayersOnly() throws Exception {
        server.newHero(server.newAccount("me7", "pass1"), 0, "Me7", (byte) 0, (byte) 0);
        server.newHero(server.newAccount("off7", "pass1"), 0, "Off7", (byte) 0, (byte) 0);
        // Pal7 gets level 4 and goes online through the Peer, while Off7 never enters and stays
        // offline.
        GameServer.Hero pal = server.newHero(server.newAccount("pal7", "pass1"), 0, "Pal7", (byte) 1, (byte) 0);
        pal.level = 4;
        Peer other = new Peer(server.port).enter("pal7", "pass1", "Pal7");
        enterGame("me7", "pass1");
        contacts();
        // Options 3 and 2 on an offline player answer with a message rather than acting.
        choose("Off7", 3);
        assertEquals("\u0445\u04371", message());
        contacts();
        choose("Off7", 2);
        assertEquals("\u0445\u04373", message());
        contacts();
        choose("Pal7", 1);
        // Option 1 views the player (40); the value at Pal7's row matches the level 4 set above.
        waitState(40);
        assertEquals((byte) 4, game.contactList.pages.pageVerifyCategories[game.contactList.names.indexOf("Pal7")]);
        press(SOFT_RIGHT);
        choose("Pal7", 0);
        waitFor("the chat box", () -> current() instanceof TextBox);
        ((TextBox) current()).setString("hello");
        // The contact list is passed as the box's listener, with a fresh OK-type command.
        submit(game.contactList, new Command("", Command.OK, 0));
        DataInputStream chat = other.read(3102);
        // The first byte is the status that precedes the sender's name and the text.
        chat.readByte();
        assertEquals("Me7", chat.readUTF());
        assertEquals("hello", chat.readUTF());
        // The Peer answers on packet 3101, which the MIDlet shows as a notice prefixed with the
        // sender.
        other.send(3101, (byte) 0, "Me7", "hi");
        waitFor("the other's message", () -> "Pal7: hi".equals(game.currentScreen.noticeText));
        choose("Pal7", 3);
        waitFor("the friend", () -> game.contactList.pages.friendCount == 1);
        assertEquals("Pal7", game.contactList.pages.friendNames[0]);
        choose("Pal7", 2);
        // Inviting is checked on the server, where Pal7's hero gains a team.
        waitFor("the team", () -> pal.teamId >= 0);

        // Entering again reloads the player, which now reports the party.
        enterGame("me7", "pass1");
        assertTrue(game.player.inParty);
        contacts();
        // In a party, option 3 answers with a message instead of adding the friend.
        choose("Pal7", 3);
        assertEquals("\u043f\u0430\u0442\u0438", message());
        other.close();
    }

    @Test
    public void theFriendListAndDeletingAFriend() throws Exception {
        // The friendship exists on the server before login, so the friend list shows it at once.
        server.newHero(server.newAccount("me8", "pass1"), 0, "Me8", (byte) 0, (byte) 0).friends.add("Pal8");
        server.newHero(server.newAccount("pal8", "pass1"), 0, "Pal8", (byte) 0, (byte) 0);
        enterGame("me8", "pass1");
        menu(2);
        waitState(26);
        assertEquals(90, game.contactList.menuId);
        assertEquals("Pal8", game.contactList.names.get(0));
        choose("Pal8", 1);
        waitState(26);
        press(SOFT_RIGHT);
        menu(1);
        // From the page list, option 4 removes the friend, on screen and on the server.
        choose("Pal8", 4);
        waitFor("the friend removed", () -> game.contactList.pages.friendCount == 0 && game.currentScreen.noticeText != null);
        assertTrue(server.findHero("Me8").friends.isEmpty());
    }
}
