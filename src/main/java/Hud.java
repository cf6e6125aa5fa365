import javax.microedition.lcdui.Graphics;

/**
 * The in-game panels: the skill board, and the menu that SkillScreen and the game screen open.
 */
public final class Hud {

    private GameCanvas game;
    SkillBoardState skillBoard;
    byte menuIndex;

    public Hud(GameCanvas game) {
        this.game = game;
        this.skillBoard = new SkillBoardState(game);
    }

    // a framed list of 20 pixel rows with the row at index marked
    final void drawMenu(int x, int y, int index, String[] items) {
        int width = 0;
        for (int i = 0; i < items.length; i++) {
            width = Math.max(width, GameCanvas.font.stringWidth(items[i]));
        }
        drawPanel((byte) 15, x, y, width + 16, items.length * 20 + 4);
        for (int i = 0; i < items.length; i++) {
            if (i == index) {
                game.graphics.setColor(GameCanvas.colors[2][1]);
                game.graphics.fillRect(x + 3, y + 3 + i * 20, width + 10, 18);
            }
            game.graphics.setColor(GameCanvas.colors[2][0]);
            game.graphics.drawString(items[i], x + 8, y + 4 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    final void drawPanel(byte frame, int x, int y, int width, int height) {
        game.drawFrame(frame, x, y, width, height, true);
    }
}
