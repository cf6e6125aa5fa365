import javax.microedition.lcdui.Graphics;

/**
 * Shows what the page list holds of one row: its type, verify category and verify status. The
 * game screen draws it in state 40; back returns to the state it was opened from.
 */
public final class AuthScreen {

    private GameCanvas game;
    private String name;
    private int row;
    private byte backState;

    public AuthScreen(GameCanvas game) {
        this.game = game;
    }

    final void show(String name, byte backState) {
        this.name = name;
        this.backState = backState;
        this.row = game.contactList.names.indexOf(name);
        game.currentScreen.state = 40;
    }

    final void paint() {
        PageListHandler pages = game.contactList.pages;
        game.clearScreen((byte) -1);
        game.drawFrame((byte) 15, 5, 20, GameCanvas.screenWidth - 10, 5 * GameCanvas.lineHeight, true);
        String[] lines = {name, "\u0422\u0438\u043f: " + pages.pageTypes[row],
                "\u041a\u0430\u0442\u0435\u0433\u043e\u0440\u0438\u044f: " + pages.pageVerifyCategories[row],
                "\u0421\u0442\u0430\u0442\u0443\u0441: " + pages.pageVerifyStatus[row]};
        game.graphics.setColor(GameCanvas.colors[2][0]);
        for (int i = 0; i < lines.length; i++) {
            game.graphics.drawString(lines[i], 12, 25 + i * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", "");
    }

    final void onKey(int key) {
        if (key == 7) {
            game.currentScreen.state = backState;
        }
    }
}
