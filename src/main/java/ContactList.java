/*
 * Shows a scrolling list of names and, over it, an option menu (menuOptions of menuId) that opens
 * on the highlighted name. Up and down move whichever of the two is open. Confirming an option
 * fills selectedOption, selectedName and selectedStatus, then hands menu 28 to
 * PageListHandler.handleMenuAction or, for option 0 of another menu, opens a chat text box. That
 * box replaces the canvas on the display until commandAction sends the text and puts the canvas
 * back. Row i of names is also row i of icons and of the page list's arrays.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The contact list the game screen shows in state 26: names with their icons, and the option menu
 * (menuOptions of menu menuId) that fire opens on a name. The rows come from PageListHandler.
 */
public final class ContactList implements CommandListener {

    private GameCanvas game;
    PageListHandler pages;
    AuthScreen authScreen;
    /**
     * Rows by index; AuthScreen finds a row's index here with indexOf and reads the page list's
     * arrays at that same index.
     */
    Vector names = new Vector();
    Vector icons = new Vector();
    byte menuId;
    String[] menuOptions;
    /**
     * Set only when an option is confirmed, just before handleMenuAction or openChat runs.
     */
    int selectedOption;
    String selectedName;
    byte selectedStatus;
    // 22 the list, 23 the option menu over it
    private byte view = 22;
    /**
     * Index into names of the highlighted row; optionIndex below indexes menuOptions.
     */
    private int cursor;
    private int optionIndex;
    private TextBox chatBox;
    private String chatName;
    private byte chatChannel;

    public ContactList(GameCanvas game) {
        this.game = game;
        this.pages = new PageListHandler(game);
    }

    /**
     * Puts the highlight back on the first row with the menu closed; a cursor left past the end of
     * a shorter list would make confirming fail in names.elementAt.
     */
    final void refresh() {
        cursor = 0;
        view = 22;
    }

    final void show(byte view) {
        this.view = view;
    }

    final void paint() {
        game.clearScreen((byte) -1);
        game.drawTitle(menuId == 90 ? "\u0414\u0440\u0443\u0437\u044c\u044f" : "\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u044b", 10, 4, Graphics.TOP | Graphics.LEFT, 2);
        // Visible rows at 20 pixels each, after 50 pixels for title and soft keys: a 208 pixel
        // screen gives (208 - 50) / 20 = 7.
        int rows = (GameCanvas.screenHeight - 50) / 20;
        // Scrolls only once the cursor passes the last visible row: cursor 9 with 7 rows gives top
        // 3, showing rows 3 to 9.
        int top = Math.max(0, cursor - rows + 1);
        for (int i = top; i < names.size() && i < top + rows; i++) {
            int y = 25 + (i - top) * 20;
            if (i == cursor) {
                game.graphics.setColor(GameCanvas.colors[2][1]);
                game.graphics.fillRect(3, y - 1, GameCanvas.screenWidth - 6, 19);
            }
            // icons may hold fewer entries than names; a row without one gets no dot, and the
            // dot's colour depends only on whether the value is 0.
            if (i < icons.size()) {
                game.graphics.setColor(((Short) icons.elementAt(i)).shortValue() == 0 ? 8947848 : 65280);
                game.graphics.fillArc(6, y + 4, 9, 9, 0, 360);
            }
            game.graphics.setColor(GameCanvas.colors[2][0]);
            game.graphics.drawString((String) names.elementAt(i), 20, y, Graphics.TOP | Graphics.LEFT);
        }
        if (view == 23) {
            game.hud.drawMenu(GameCanvas.screenWidth / 3, 30, optionIndex, menuOptions);
        }
        // drawSoftKeys takes the right label first, so back is on the right and the menu or OK
        // label on the left.
        game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", view == 22 ? "\u041c\u0435\u043d\u044e" : "\u041e\u043a");
    }

    final void onKey(int key) {
        // Count and position come from the open view, so the same up/down code moves the list
        // cursor or the menu choice.
        int count = view == 22 ? names.size() : menuOptions.length;
        int index = view == 22 ? cursor : optionIndex;
        switch (key) {
            case 1:
            case 2:
                if (count > 0) {
                    // Adding count - 1 steps back by one and wraps: with 5 entries, up from 0
                    // gives 4 and down from 4 gives 0; with none, the index stays.
                    index = (index + (key == 1 ? count - 1 : 1)) % count;
                }
                if (view == 22) {
                    cursor = index;
                } else {
                    optionIndex = index;
                }
                break;
            case 5:
            case 6:
                if (view == 22) {
                    // The menu opens only on a non-empty list, always starting at its first
                    // option.
                    if (count > 0) {
                        optionIndex = 0;
                        view = 23;
                    }
                    break;
                }
                // The list view is restored before the action runs, so an action that sets its own
                // view is not overwritten.
                view = 22;
                selectedOption = optionIndex;
                selectedName = (String) names.elementAt(cursor);
                // Only menu 28 reads a verify status, from the page list row under the cursor;
                // other menus record 0.
                selectedStatus = menuId == 28 ? pages.pageVerifyStatus[cursor] : 0;
                if (menuId == 28) {
                    pages.handleMenuAction();
                } else if (selectedOption == 0) {
                    openChat(selectedName, (byte) 0);
                }
                break;
            case 7:
                // Back closes the menu first; from the list it closes the whole screen, which
                // returns it to state 0.
                if (view == 23) {
                    view = 22;
                } else {
                    game.currentScreen.close();
                }
                break;
        }
    }

    // a text box for a message to name; OK sends it on channel
    final void openChat(String name, byte channel) {
        // Kept for commandAction, because the text box carries only the typed text, at most 60
        // characters.
        chatName = name;
        chatChannel = channel;
        chatBox = new TextBox(name, "", 60, TextField.ANY);
        chatBox.addCommand(new Command("\u041e\u043a", Command.OK, 0));
        chatBox.addCommand(new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 1));
        chatBox.setCommandListener(this);
        Display.getDisplay(game.midlet).setCurrent(chatBox);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Only OK with non-blank text sends: a short CHAT id, the channel byte, the name and the
        // trimmed text as UTF strings. Back or blank text just returns.
        if (command.getCommandType() == Command.OK && chatBox.getString().trim().length() > 0) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeShort(NetworkConnection.CHAT);
                out.writeByte(chatChannel);
                out.writeUTF(chatName);
                out.writeUTF(chatBox.getString().trim());
                // A failure to build or send drops the message without any notice to the player.
                NetworkConnection.send(bytes.toByteArray());
            } catch (Exception e) {
            }
        }
        // The canvas is put back for every command, whether anything was sent or not.
        Display.getDisplay(game.midlet).setCurrent(game);
    }
}
