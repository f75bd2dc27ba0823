import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest extends GameHarness {
    @Test
    public void aHitKeepsTheTurnAndAMissPassesIt() {
        this.toBattle();
        this.tap('7');
        assertFalse(BattleCanvas.showGrid);
        this.tap('7');
        assertTrue(BattleCanvas.showGrid);
        // the cursor stops at the enemy board's last column
        this.tap(this.key(Canvas.RIGHT), 12);
        assertEquals(9, this.canvas.cursorX);
        EnemyShip ship = this.canvas.enemyShips[0];
        this.shootAt(ship.x, ship.y);
        assertTrue(BattleCanvas.enemyGrid[ship.x][ship.y].revealed);
        assertEquals(3, ship.cellsLeft);
        assertEquals(1, this.canvas.hitCount);
        assertTrue(this.canvas.playerTurn);
        int[] cell = this.freeEnemyCell();
        this.shootAt(cell[0], cell[1]);
        assertTrue(BattleCanvas.enemyGrid[cell[0]][cell[1]].revealed);
        assertFalse(this.canvas.playerTurn);
        // back on the player's turn, with the cursor off both cells: a hit and a miss differ
        while (!this.canvas.playerTurn) {
            this.frames(1);
        }
        this.moveCursorTo(ship.x == 9 ? 8 : 9, 9);
        assertTrue(this.enemyCellColour(ship.x, ship.y) != this.enemyCellColour(cell[0], cell[1]));
    }

    @Test
    public void theEnemyHuntsAroundAHitUntilThatShipSinks() {
        this.toBattle();
        // stage 4 has no air strike, so the player can miss until the enemy has won
        BattleCanvas.stage = 4;
        int huntingShots = 0;
        int sunk = 0;
        while (this.canvas.gameState == 10) {
            if (this.canvas.playerTurn) {
                int[] cell = this.freeEnemyCell();
                this.shootAt(cell[0], cell[1]);
                continue;
            }
            boolean hunting = BattleCanvas.aiHunting;
            int firstHitX = this.canvas.lastHitX;
            int firstHitY = this.canvas.lastHitY;
            int ships = BattleCanvas.playerShipCount;
            int revealed = this.revealedCells(BattleCanvas.playerGrid);
            this.frames(1);
            if (this.revealedCells(BattleCanvas.playerGrid) == revealed) {
                continue;
            }
            if (hunting && BattleCanvas.aiHunting) {
                // a shot of the hunt lands within two cells of the hit that started it
                ++huntingShots;
                assertTrue(Math.abs(this.canvas.aiTargetX - firstHitX) <= 2);
                assertTrue(Math.abs(this.canvas.aiTargetY - firstHitY) <= 2);
            }
            if (BattleCanvas.playerShipCount < ships) {
                ++sunk;
                assertFalse(BattleCanvas.aiHunting);
                assertEquals(0, BattleCanvas.aiMode);
            }
        }
        assertEquals(20, this.canvas.gameState);
        assertEquals(0, BattleCanvas.playerShipCount);
        assertEquals(10, sunk);
        assertTrue(huntingShots > 0);
    }

    @Test
    public void aHuntWithNoCellLeftToTryEndsAndTheEnemyFiresAtRandom() {
        this.toBattle();
        PlayerShip ship = this.canvas.playerShips[0];
        // the line's direction: right, or left from the last column
        byte dir = (byte)(ship.x < 9 ? 1 : 3);
        // all four sides of the first hit are taken
        this.huntWithNeighboursRevealed(1, ship.x, ship.y);
        // the line from the second hit, both ways, and both its sides are taken
        this.canvas.aiFollowX = ship.x;
        this.canvas.aiFollowY = ship.y;
        this.canvas.aiDir = this.canvas.aiLastDir = dir;
        this.huntWithNeighboursRevealed(2, ship.x, ship.y);
        // the cell beyond the first hit in the line is taken
        this.canvas.aiLastDir = dir;
        this.huntWithNeighboursRevealed(3, ship.x, ship.y);
    }

    // the enemy's next turn hunts from a hit on (x, y) with every cell two steps around revealed
    private void huntWithNeighboursRevealed(int mode, int x, int y) {
        for (int i = Math.max(x - 2, 0); i <= Math.min(x + 2, 9); ++i) {
            for (int j = Math.max(y - 2, 0); j <= Math.min(y + 2, 9); ++j) {
                BattleCanvas.playerGrid[i][j].revealed = true;
            }
        }
        BattleCanvas.aiHunting = true;
        BattleCanvas.aiMode = (byte)mode;
        this.canvas.lastHitX = x;
        this.canvas.lastHitY = y;
        int revealed = this.revealedCells(BattleCanvas.playerGrid);
        this.missAndWait();
        assertTrue(this.canvas.playerTurn);
        assertTrue(this.revealedCells(BattleCanvas.playerGrid) > revealed);
    }

    @Test
    public void theAirStrikeComesOnceAfterThreeEnemyTurnsAndBlastsACross() {
        this.toBattle();
        for (int i = 0; i < 4; ++i) {
            assertEquals(10, this.canvas.gameState);
            this.missAndWait();
        }
        this.frames(1);
        assertEquals(15, this.canvas.gameState);
        this.frames(1);
        assertTrue(this.canvas.showAirSupport);
        this.frames(64);
        assertTrue(this.canvas.aiming);
        // aim at a ship cell nobody has shot yet
        EnemyShip ship = this.canvas.enemyShips[0];
        int cellsLeft = ship.cellsLeft;
        this.moveCursorTo(ship.x, ship.y);
        this.fire();
        assertFalse(this.canvas.aiming);
        this.frames(15);
        assertTrue(this.canvas.planeFlying);
        this.frames(40);
        for (int i = 0; i < 10; ++i) {
            assertTrue(BattleCanvas.enemyGrid[i][ship.y].marked);
            assertTrue(BattleCanvas.enemyGrid[ship.x][i].marked);
        }
        assertTrue(ship.cellsLeft < cellsLeft);
        assertEquals(10, this.canvas.gameState);
        assertFalse(this.canvas.playerTurn);
        // no second strike in the same battle
        while (!this.canvas.playerTurn) {
            this.frames(1);
        }
        this.frames(1);
        assertEquals(10, this.canvas.gameState);
    }

    @Test
    public void sinkingTheEnemyFleetLeadsToTheNextStagesStory() {
        this.toBattle();
        // the enemy finds a ship and is still hunting it when its fleet goes down
        while (!BattleCanvas.aiHunting) {
            this.missAndWait();
        }
        this.sinkEnemyFleet();
        assertEquals(0, BattleCanvas.enemyShipCount);
        assertEquals(20, this.canvas.gameState);
        this.frames(40);
        assertEquals(2, BattleCanvas.stage);
        assertFalse(BattleCanvas.aiHunting);
        assertEquals(0, this.canvas.gameState);
        this.readStory();
        assertEquals(4, this.canvas.gameState);
    }

    @Test
    public void pauseResumesOrQuitsAndTheMenuGoesBackToBattle() {
        this.toBattle();
        this.tap(SOFT_RIGHT);
        assertEquals(11, this.canvas.getScreen());
        this.tap(SOFT_LEFT);
        assertEquals(4, this.canvas.getScreen());
        this.tap(SOFT_RIGHT);
        this.tap(SOFT_RIGHT);
        assertEquals(3, this.canvas.getScreen());
        this.fire();
        assertEquals(4, this.canvas.getScreen());
        assertEquals(10, this.canvas.gameState);
        this.tap(SOFT_LEFT);
        assertEquals(3, this.canvas.getScreen());
        this.fire();
        assertEquals(4, this.canvas.getScreen());
    }
}
