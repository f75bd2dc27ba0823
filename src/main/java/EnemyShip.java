import javax.microedition.lcdui.Graphics;

/**
 * A ship of the enemy fleet, on enemyGrid. It stays hidden until sunk, then shows on the board
 * at playerOriginX.
 */
public class EnemyShip extends Ship {
    public EnemyShip(short type, int x, int y) {
        super(type, x, y, BattleCanvas.enemyGrid);
    }

    // each hit cell scores ten points
    public void hit() {
        Resources.score += 10;
        if (this.hitSinks()) {
            --BattleCanvas.enemyShipCount;
        }
    }

    public void draw(Graphics graphics) {
        if (this.cellsLeft == 0) {
            this.draw(graphics, this.pick(BattleCanvas.tank51Image, BattleCanvas.tank52hImage, BattleCanvas.tank52vImage, BattleCanvas.tank53hImage, BattleCanvas.tank53vImage, BattleCanvas.tank54Image), BattleCanvas.playerOriginX);
        }
    }
}
