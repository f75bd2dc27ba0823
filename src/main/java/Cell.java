import javax.microedition.lcdui.Graphics;

/**
 * One square of a 10x10 board. A cell is free until a ship covers it, and revealed, struck and
 * marked once a shot or the air strike lands on it.
 */
public class Cell {
    public boolean free = true;
    // the piece type anchored here, set by random placement
    public short shipType;
    public boolean revealed;
    public boolean struck;
    public boolean marked;

    /**
     * Under the ships: scorched ground where a shot hit a ship, a crater where it missed.
     */
    public void drawUnder(Graphics graphics, int col, int row) {
        if (this.free) {
            graphics.drawImage(BattleCanvas.craterImages[(col + row) % 3], this.screenX(col), this.screenY(row), 0);
        } else {
            graphics.drawImage(BattleCanvas.hitGroundImage, this.screenX(col), this.screenY(row), 0);
        }
    }

    // over the ships: a struck ship cell burns
    public void drawOver(Graphics graphics, int col, int row) {
        if (this.struck && !this.free) {
            graphics.drawImage(BattleCanvas.fireImage, this.screenX(col), this.screenY(row), 0);
        }
    }

    public void drawMark(Graphics graphics, int col, int row) {
        graphics.drawImage(BattleCanvas.bombImage, this.screenX(col), this.screenY(row), 0);
    }

    // col and row are world cells, the same formula the cursor and the grid overlay use
    private int screenX(int col) {
        return BattleCanvas.playerOriginX + (col << 4) - BattleCanvas.scrollX;
    }

    private int screenY(int row) {
        return BattleCanvas.playerOriginY + (row << 4) + BattleCanvas.scrollY;
    }
}
