import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One piece of a fleet. Types: 1 single, 2 pair across, 3 pair down, 4 triple across, 5 triple
 * down, 6 square 2x2. x and y are the anchor cell, width and height count cells.
 */
public class Ship {
    public short type;
    public int x;
    public int y;
    public int width;
    public int height;
    // cells not hit yet; the ship is sunk at 0
    public int cellsLeft;

    /**
     * Every cell the ship covers stops being free on its own board, which is what the layouts
     * check before placing the next piece.
     */
    public Ship(short type, int x, int y, Cell[][] grid) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = type == 4 ? 3 : (type == 2 || type == 6 ? 2 : 1);
        this.height = type == 5 ? 3 : (type == 3 || type == 6 ? 2 : 1);
        this.cellsLeft = this.width * this.height;
        for (int i = x; i < x + this.width; ++i) {
            for (int j = y; j < y + this.height; ++j) {
                grid[i][j].free = false;
            }
        }
    }

    // one cell was hit; true when that was the last one
    protected boolean hitSinks() {
        return --this.cellsLeft == 0;
    }

    /**
     * Picks this type's image out of one set: single, pair across, pair down, triple across,
     * triple down, square.
     */
    protected Image pick(Image single, Image pairAcross, Image pairDown, Image tripleAcross, Image tripleDown, Image square) {
        switch (this.type) {
            case 1: {
                return single;
            }
            case 2: {
                return pairAcross;
            }
            case 3: {
                return pairDown;
            }
            case 4: {
                return tripleAcross;
            }
            case 5: {
                return tripleDown;
            }
        }
        return square;
    }

    // on the board whose left edge is at originX
    protected void draw(Graphics graphics, Image image, int originX) {
        graphics.drawImage(image, originX + (this.x << 4) - BattleCanvas.scrollX, BattleCanvas.playerOriginY + (this.y << 4) + BattleCanvas.scrollY, 0);
    }
}
