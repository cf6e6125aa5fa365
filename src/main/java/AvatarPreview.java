import javax.microedition.lcdui.Graphics;

/**
 * Draws the settings screen: each row's label and its chosen value, 34 pixels a row.
 */
public final class AvatarPreview {

    private GameCanvas game;

    public AvatarPreview(GameCanvas game) {
        this.game = game;
    }

    // with arrows, the value sits between the left and right arrows that change it
    final void drawSettings(byte rows, String[] labels, String[][] options, byte[] values, boolean arrows) {
        Graphics g = game.graphics;
        int centre = GameCanvas.screenWidth / 2;
        for (int i = 0; i < rows; i++) {
            g.setColor(GameCanvas.colors[2][0]);
            g.drawString(labels[i], centre, i * 34 + 1, Graphics.TOP | Graphics.HCENTER);
            g.drawString(options[i][values[i]], centre, i * 34 + 17, Graphics.TOP | Graphics.HCENTER);
            if (arrows) {
                game.drawArrow(10, i * 34 + 21, 3);
                game.drawArrow(GameCanvas.screenWidth - 18, i * 34 + 21, 1);
            }
        }
    }
}
