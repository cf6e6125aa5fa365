import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The skill board the server sends: a grid of cells (layout 0 is empty) with each skill's id,
 * name, description and learned level, the levels raised but not yet saved, and the cursor.
 */
public final class SkillBoardState {

    private GameCanvas game;
    byte[][] layout = new byte[1][1];
    byte[][] skillIds;
    String[][] names;
    String[][] descriptions;
    byte[][] levels;
    byte[][] addedLevels;
    byte row;
    byte column;
    byte cellSize;
    byte halfCell;
    int timer;
    int points;
    String[] descriptionLines;
    int scroll;

    public SkillBoardState(GameCanvas game) {
        this.game = game;
    }

    // rows, columns, then each cell: layout byte and, for an occupied cell, id, name, the
    // description when mode is 1, and level
    final void read(DataInputStream stream, byte mode) throws Exception {
        int rows = stream.readByte();
        int columns = stream.readByte();
        layout = new byte[rows][columns];
        skillIds = new byte[rows][columns];
        names = new String[rows][columns];
        descriptions = new String[rows][columns];
        levels = new byte[rows][columns];
        addedLevels = new byte[rows][columns];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                if ((layout[y][x] = stream.readByte()) != 0) {
                    skillIds[y][x] = stream.readByte();
                    names[y][x] = stream.readUTF();
                    descriptions[y][x] = mode == 1 ? stream.readUTF() : "";
                    levels[y][x] = stream.readByte();
                }
            }
        }
    }

    // to the next occupied cell in the key's direction (1 up, 2 down, 3 left, 4 right)
    final void moveCursor(int key) {
        int dx = key == 3 ? -1 : (key == 4 ? 1 : 0);
        int dy = key == 1 ? -1 : (key == 2 ? 1 : 0);
        int x = column + dx;
        int y = row + dy;
        while (y >= 0 && y < layout.length && x >= 0 && x < layout[y].length) {
            if (layout[y][x] != 0) {
                column = (byte) x;
                row = (byte) y;
                return;
            }
            x += dx;
            y += dy;
        }
    }

    // the cell at column, row of the grid that starts at left, top, in colour index color
    final void drawCell(int offsetX, int left, int x, int offsetY, int top, int y, int color) {
        Graphics g = game.graphics;
        g.setColor(GameCanvas.colors[color][1]);
        g.fillRect(left + cellSize * x + offsetX, top + cellSize * y + offsetY, halfCell, halfCell);
        g.setColor(GameCanvas.colors[color][0]);
        g.drawRect(left + cellSize * x + offsetX, top + cellSize * y + offsetY, halfCell, halfCell);
    }

    // the line between the centres of two cells
    final void drawLink(int offsetX, int left, int x, int y, int offsetY, int top, int toX, int toY) {
        game.graphics.setColor(GameCanvas.colors[4][0]);
        game.graphics.drawLine(left + cellSize * x + halfCell / 2 + offsetX, top + cellSize * y + halfCell / 2 + offsetY,
                left + cellSize * toX + halfCell / 2 + offsetX, top + cellSize * toY + halfCell / 2 + offsetY);
    }

    // drops the pending levels and gives their points back
    final void clear() {
        for (int y = 0; y < addedLevels.length; y++) {
            for (int x = 0; x < addedLevels[y].length; x++) {
                points += addedLevels[y][x];
                addedLevels[y][x] = 0;
            }
        }
    }
}
