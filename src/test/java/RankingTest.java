/*
 * JUnit tests drive the battle game through the harness's frames, taps and shots, then check the
 * score held in Resources and the ranking table kept in the canvas's playerNames and scores
 * arrays. Two helpers play to a lost second stage worth 250 points and type a name on the entry
 * screen. The ranking tests chain those helpers before checking the ranked slot, the return screen
 * and the table a new canvas reads. Other tests check ten points per hit cell and the finish of
 * the fifth stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RankingTest extends GameHarness {
    // wins stage 1 (200 points), hits five cells in stage 2 (250) and loses it
    private void loseWith250Points() {
        this.toBattle();
        this.sinkEnemyFleet();
        this.frames(40);
        this.readStory();
        this.autoLayoutToBattle();
        EnemyShip ship = this.canvas.enemyShips[0];
        // These four shots cover the two by two block that starts at the first ship's origin cell.
        this.shootAt(ship.x, ship.y);
        this.shootAt(ship.x + 1, ship.y);
        this.shootAt(ship.x, ship.y + 1);
        this.shootAt(ship.x + 1, ship.y + 1);
        this.shootAt(this.canvas.enemyShips[1].x, this.canvas.enemyShips[1].y);
        assertEquals(250, Resources.score);
        this.loseBattle();
        assertEquals(20, this.canvas.gameState);
        this.frames(40);
    }

    // types A, B and I on the keyboard and saves
    private void enterName() {
        assertEquals(10, this.canvas.getScreen());
        this.fire();
        this.tap(this.key(Canvas.RIGHT));
        this.fire();
        this.tap(this.key(Canvas.DOWN));
        this.fire();
        this.tap(SOFT_RIGHT);
    }

    @Test
    public void aLostBattleOpensTheNameEntryAndRanksTheName() {
        this.loseWith250Points();
        this.enterName();
        assertEquals(9, this.canvas.getScreen());
        // The 250 lands in the last slot, index 4, because slot 3 still holds a higher 400.
        assertEquals("ABI", this.canvas.playerNames[4]);
        assertEquals(250, this.canvas.scores[4]);
        assertEquals(400, this.canvas.scores[3]);
        this.fire();
        assertEquals(3, this.canvas.getScreen());
        assertFalse(this.canvas.gameInProgress);
        // a new campaign starts the score again
        this.fire();
        this.frames(14);
        assertEquals(0, Resources.score);
    }

    @Test
    public void theSavedRankingIsWhatTheGameReadsWhenItStartsAgain() {
        this.loseWith250Points();
        this.enterName();
        // A fresh canvas built on the same midlet has to read the table back, so the entry from
        // enterName must persist past the first canvas, and slot 0 keeps its existing name.
        BattleCanvas restarted = new BattleCanvas(this.midlet);
        assertEquals("ABI", restarted.playerNames[4]);
        assertEquals(250, restarted.scores[4]);
        assertEquals("Hero", restarted.playerNames[0]);
    }

    @Test
    public void hitsByShotAndAirStrikeScoreTenACell() {
        this.toBattle();
        EnemyShip ship = this.canvas.enemyShips[0];
        this.shootAt(ship.x, ship.y);
        assertEquals(10, Resources.score);
        for (int i = 0; i < 4; ++i) {
            this.missAndWait();
        }
        // the air strike on the square's far corner
        this.frames(66);
        this.moveCursorTo(ship.x + 1, ship.y + 1);
        this.fire();
        this.frames(55);
        int hitCells = 0;
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 10; ++j) {
                if (BattleCanvas.enemyGrid[i][j].revealed && !BattleCanvas.enemyGrid[i][j].free) {
                    ++hitCells;
                }
            }
        }
        // Every revealed occupied cell is worth 10, so the single shot and the strike's hits add
        // up here; more than two cells means the strike hit too.
        assertEquals(10 * hitCells, Resources.score);
        assertTrue(hitCells > 2);
    }

    @Test
    public void finishingTheLastStageAndTheEpilogueOpensTheNameEntry() {
        this.toBattle();
        for (int stage = 1; stage <= 5; ++stage) {
            this.sinkEnemyFleet();
            this.frames(40);
            if (stage < 5) {
                this.readStory();
                this.autoLayoutToBattle();
            }
        }
        // Five stages at 200 points each give 1000.
        assertEquals(1000, Resources.score);
        this.tap('5', 2);
        // After the epilogue the game opens name entry and resets the stage to 1.
        assertEquals(10, this.canvas.getScreen());
        assertEquals(1, BattleCanvas.stage);
        assertFalse(this.canvas.gameInProgress);
    }
}
