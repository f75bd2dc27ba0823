import javax.microedition.lcdui.Graphics;

/**
 * A ship of the player's fleet, on playerGrid. It is always drawn, on the board at enemyOriginX.
 */
public class PlayerShip extends Ship {
    public PlayerShip(short type, int x, int y) {
        super(type, x, y, BattleCanvas.playerGrid);
    }

    /**
     * The AI sets its mode before it calls this, so a sinking hit also ends its hunt around this
     * ship.
     */
    public void hit() {
        if (this.hitSinks()) {
            --BattleCanvas.playerShipCount;
            BattleCanvas.aiHunting = false;
            BattleCanvas.aiMode = 0;
        }
    }

    public void draw(Graphics graphics) {
        if (this.cellsLeft > 0) {
            this.draw(graphics, this.pick(BattleCanvas.ptank41Image, BattleCanvas.ptank42hImage, BattleCanvas.ptank42vImage, BattleCanvas.ptank43hImage, BattleCanvas.ptank43vImage, BattleCanvas.ptank44Image), BattleCanvas.enemyOriginX);
        } else {
            this.draw(graphics, this.pick(BattleCanvas.ptank51Image, BattleCanvas.ptank52hImage, BattleCanvas.ptank52vImage, BattleCanvas.ptank53hImage, BattleCanvas.ptank53vImage, BattleCanvas.ptank54Image), BattleCanvas.enemyOriginX);
        }
    }
}
