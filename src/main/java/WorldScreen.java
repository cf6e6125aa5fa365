/*
 * Game screen shown after entering the game. Until the PLAYER_STATS reply arrives it draws only a
 * waiting text; handlePacket then reads the stats and sets ready and state 0. In state 0, render
 * draws the name, the level (stat 14), the money and a four-item menu. The select keys send a
 * request and put the screen into waiting, except the nick item, which opens a form. Replies come
 * back through handlePacket, which passes skill boards to a SkillScreen made on first use and page
 * data to the contact list. render and handleKey dispatch on the same state values.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The game screen after entering the game: the player's name, level and money and the in-game
 * menu (state 0); the skill tree (7, 11, 15, 80), the contact list (26), a row's data (40) and the
 * nick change (35). It waits until the player stats have arrived.
 */
public final class WorldScreen extends BaseScreen {

    /**
     * Four entries: handleKey wraps menuIndex by menu.length, and openMenu maps indexes 0 to 2 to
     * requests and any other index to the nick form.
     */
    private static final String[] menu = {"\u0421\u043a\u0438\u043b\u043b", "\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u044b",
            "\u0414\u0440\u0443\u0437\u044c\u044f", "\u041d\u0438\u043a"};
    private GameCanvas game;
    /**
     * Nothing here sets this back to false, so once it is true, later renders skip the stats
     * request.
     */
    boolean ready;
    /**
     * Made on the first skill board reply and dropped by releaseResources; states 7, 11, 15 and 80
     * call it without a null check.
     */
    private SkillScreen skills;
    /**
     * Separate from game.hud.menuIndex, which state 15 uses to choose a slot.
     */
    private byte menuIndex;

    public WorldScreen(GameCanvas game) {
        this.game = game;
    }

    public void render() {
        tick++;
        if (!ready) {
            // asked once each time the screen is shown (switchScreen sets tick to 0)
            if (tick == 1) {
                NetworkConnection.sendStrings(NetworkConnection.PLAYER_STATS, new String[0]);
            }
            game.drawWaiting("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430");
            return;
        }
        switch (state) {
            // The skill tree states all draw through SkillScreen; only their key handling differs.
            case 7:
            case 11:
            case 15:
                skills.paint();
                break;
            case 80:
                // State 80 draws the skill tree first and then the description panel over it.
                skills.paint();
                SkillBoardState board = game.hud.skillBoard;
                game.drawFrame((byte) 15, 5, 5, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 30, true);
                game.graphics.setColor(GameCanvas.colors[2][0]);
                // Number of lines that fit: with screenHeight 320 and lineHeight 14, (320 - 40) /
                // 14 = 20 lines are drawn, starting at board.scroll.
                int rows = (GameCanvas.screenHeight - 40) / GameCanvas.lineHeight;
                for (int i = board.scroll; i < board.descriptionLines.length && i < board.scroll + rows; i++) {
                    game.graphics.drawString(board.descriptionLines[i], 10, 10 + (i - board.scroll) * GameCanvas.lineHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
                game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", "");
                break;
            case 26:
                game.contactList.paint();
                break;
            case 40:
                game.contactList.authScreen.paint();
                break;
            // Any state without its own case, including 0, draws the main view.
            default:
                game.clearScreen((byte) -1);
                game.drawTitle(game.player.name, 10, 4, Graphics.TOP | Graphics.LEFT, 2);
                game.graphics.setColor(GameCanvas.colors[2][0]);
                game.graphics.drawString("\u0423\u0440. " + game.player.stat((byte) 14), 10, 6 + GameCanvas.lineHeight,
                        Graphics.TOP | Graphics.LEFT);
                game.graphics.drawString("$ " + game.money, GameCanvas.screenWidth - 10, 6 + GameCanvas.lineHeight,
                        Graphics.TOP | Graphics.RIGHT);
                game.hud.drawMenu(10, 20 + 2 * GameCanvas.lineHeight, menuIndex, menu);
                game.drawSoftKeys("", "\u0412\u044b\u0431\u0440\u0430\u0442\u044c");
        }
    }

    public void handleKey(int key) {
        SkillBoardState board = game.hud.skillBoard;
        switch (state) {
            case 7:
            case 11:
                skills.onKey(state, key);
                break;
            case 15:
                if (key == 1 || key == 2) {
                    // Cycles through four slots: up adds 3, which is one step back modulo 4, and
                    // down adds 1; for example, up from 0 gives 3.
                    game.hud.menuIndex = (byte) ((game.hud.menuIndex + (key == 1 ? 3 : 1)) % 4);
                } else if (key == 5 || key == 6) {
                    // The slot is toggled and the screen goes back to state 7 only when canEquip
                    // allows it; otherwise state 15 stays.
                    if (skills.canEquip()) {
                        skills.toggleSlot(game.hud.menuIndex);
                        state = 7;
                    }
                } else if (key == 7) {
                    state = 7;
                }
                break;
            case 80:
                if (key == 1 && board.scroll > 0) {
                    board.scroll--;
                } else if (key == 2 && board.scroll < board.descriptionLines.length - 1) {
                    board.scroll++;
                } else if (key == 7) {
                    // Key 7 leaves the description for state 11, not 7.
                    state = 11;
                }
                break;
            case 26:
                game.contactList.onKey(key);
                break;
            case 40:
                game.contactList.authScreen.onKey(key);
                break;
            case 0:
                if (key == 1 || key == 2) {
                    // Adding menu.length - 1 keeps the modulo non-negative: up from 0 gives (0 +
                    // 3) % 4 = 3.
                    menuIndex = (byte) ((menuIndex + (key == 1 ? menu.length - 1 : 1)) % menu.length);
                } else if (key == 5 || key == 6) {
                    openMenu();
                }
                break;
        }
    }

    private void openMenu() {
        // Cases 0 to 2 send a request and fall through to setWaiting(true); the nick item returns
        // first because it opens a form and waits for no reply.
        switch (menuIndex) {
            case 0:
                NetworkConnection.sendStrings(NetworkConnection.SKILL_BOARD, new String[0]);
                break;
            case 1:
                PageListHandler.sendPageAction(0);
                break;
            case 2:
                // Set before the request goes out, so it is already true when the reply is handled
                // on the reader's side.
                game.contactList.pages.pendingRefresh = true;
                PageListHandler.sendPageAction(1);
                break;
            default:
                registerScreen().showNickChangeForm(game.selectedSlot);
                return;
        }
        setWaiting(true);
    }

    private RegisterScreen registerScreen() {
        // Made once and kept on the canvas, so the nick change form and the nick prompt share one
        // RegisterScreen.
        if (game.registerScreen == null) {
            game.registerScreen = new RegisterScreen(game);
        }
        return game.registerScreen;
    }

    public void keyReleased(int key) {
    }

    public void handlePacket(int packetId, int status, DataInputStream stream) {
        String text = null;
        try {
            // With status 1 the body starts with a byte and a text. Both are read here, so each
            // case below sees the stream after them.
            if (status == 1) {
                stream.readByte();
                text = stream.readUTF();
            }
            switch (packetId) {
                case NetworkConnection.PLAYER_STATS:
                    game.player.readStats(stream);
                    ready = true;
                    state = 0;
                    break;
                case NetworkConnection.SKILL_BOARD:
                // 4207 is handled the same way as SKILL_BOARD.
                case 4207:
                    setWaiting(false);
                    if (status == 1) {
                        // The current state is passed along with the text, and no board is loaded.
                        showMessage(text, state);
                        break;
                    }
                    if (skills == null) {
                        skills = new SkillScreen(game);
                    }
                    skills.load(stream);
                    break;
                case 2004:
                    setWaiting(false);
                    game.contactList.pages.handlePageData(text, status, stream);
                    break;
                case 3003:
                    game.contactList.pages.handleContactUpdate(text, status, stream);
                    break;
                case NetworkConnection.CHAT:
                    // With status 1 the text was already read above; otherwise the body's first
                    // string is shown.
                    showNotice(status == 1 ? text : stream.readUTF());
                    break;
                case NetworkConnection.CHAT_MESSAGE:
                    // Two strings, joined as "first: second".
                    showNotice(stream.readUTF() + ": " + stream.readUTF());
                    break;
                case 6708:
                    setWaiting(false);
                    // On success the new name and a text to show follow; on failure the text read
                    // above is shown. Either way showMessage gets state 0.
                    if (status == 0) {
                        game.player.name = stream.readUTF();
                        text = stream.readUTF();
                    }
                    showMessage(text, (byte) 0);
                    break;
                case 3701:
                    if (status == 1) {
                        showMessage(text, (byte) 0);
                    } else if (stream.readByte() == 0) {
                        showNickPrompt();
                    } else {
                        game.player.name = stream.readUTF();
                        showNotice(game.player.name);
                    }
                    break;
                case 6705:
                    // Time comes first and then the date, each as an int.
                    game.serverTime = stream.readInt();
                    game.serverDate = stream.readInt();
                    break;
                case 9550:
                    GameCanvas.readSettings(stream);
                    break;
            }
        } catch (Exception e) {
            // A read error ends handling of this packet, and fields already assigned keep their
            // new values.
            e.printStackTrace();
        }
    }

    // the server asks for a nick for a character that has the one quick registration gave it
    private void showNickPrompt() {
        // Builds new commands and a new form on each call; the text field starts from
        // register.savedNick and takes up to 10 characters of any kind.
        RegisterScreen register = registerScreen();
        game.okCommand = new Command("\u041e\u043a", Command.OK, 0);
        game.backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.ITEM, 1);
        register.nickField = new TextField("\u041d\u0438\u043a", register.savedNick, 10, TextField.ANY);
        register.nickPromptForm = new Form("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043d\u0438\u043a");
        register.nickPromptForm.append(register.nickField);
        register.nickPromptForm.addCommand(game.okCommand);
        register.nickPromptForm.addCommand(game.backCommand);
        // RegisterScreen is the listener, so the OK and back commands on this form are handled
        // there.
        register.nickPromptForm.setCommandListener(register);
        // The form replaces the canvas on the display.
        Display.getDisplay(game.midlet).setCurrent(register.nickPromptForm);
    }

    public void releaseResources() {
        // Drops the skill screen; the next skill board reply makes a new one.
        skills = null;
    }
}
