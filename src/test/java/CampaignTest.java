/*
 * Drives a new campaign from the menu: the loading screen, the story pages, then the automatic and
 * manual fleet layouts through to battle. Each test inherits from GameHarness a freshly started
 * MIDlet whose thread is stopped and whose random source is seeded, so the same layouts come up
 * every run. The numbers asserted are the canvas's screen ids and gameState values.
 * assertFleetLaidOut checks a finished layout, and placeRemainingPieces with fits completes a
 * manual one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CampaignTest extends GameHarness {
    @Test
    public void newCampaignLoadsThenTellsTheStoryPageByPage() {
        // Fire on the first menu entry starts loading on screen 1, which lasts between 12 and 14
        // frames before the story, gameState 0, on screen 4.
        this.toMenu();
        this.fire();
        assertEquals(1, this.canvas.getScreen());
        this.frames(12);
        assertEquals(1, this.canvas.getScreen());
        this.frames(2);
        assertEquals(4, this.canvas.getScreen());
        assertEquals(0, this.canvas.gameState);
        // Three presses step through the story pages to step 3 with its scene shown, and the next
        // '5' reaches the placement choice, gameState 4.
        this.tap('5');
        this.fire();
        this.tap('5');
        assertEquals(3, this.canvas.storyStep);
        assertTrue(this.canvas.showStoryScene);
        this.tap('5');
        assertEquals(4, this.canvas.gameState);
    }

    @Test
    public void automaticLayoutPlacesTenShipsWithoutOverlapAndRerollsOn7() {
        this.toMenu();
        this.newCampaign();
        // Fire on the placement choice picks automatic layout, gameState 6.
        this.fire();
        assertEquals(6, this.canvas.gameState);
        this.assertFleetLaidOut();
        PlayerShip first = this.canvas.playerShips[0];
        // assertNotSame shows that '7' builds new ship objects, not just moved ones.
        this.tap('7');
        assertNotSame(first, this.canvas.playerShips[0]);
        this.assertFleetLaidOut();
        // The first '5' shows the stage 1 notice, gameState 50, and the second enters battle,
        // gameState 10.
        this.tap('5');
        assertEquals(50, this.canvas.gameState);
        this.tap('5');
        assertEquals(10, this.canvas.gameState);
    }

    // ten ships, and as many covered cells as their areas add up to
    private void assertFleetLaidOut() {
        assertEquals(10, BattleCanvas.playerShipCount);
        int area = 0;
        for (int i = 0; i < 10; ++i) {
            area += this.canvas.playerShips[i].width * this.canvas.playerShips[i].height;
        }
        int covered = 0;
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 10; ++j) {
                if (!BattleCanvas.playerGrid[i][j].free) {
                    ++covered;
                }
            }
        }
        assertEquals(20, area);
        assertEquals(20, covered);
    }

    @Test
    public void manualLayoutPlacesRotatesRefusesAndConfirms() {
        this.toMenu();
        this.newCampaign();
        // DOWN then fire on the placement choice picks manual layout, gameState 5.
        this.tap(this.key(Canvas.DOWN));
        this.fire();
        assertEquals(5, this.canvas.gameState);
        // the square: picked, placed at the start cell (4, 4), its kind used up
        assertEquals(1, this.canvas.shipCounts[0]);
        // The first fire picks the piece and the second places it; the frames after it let the
        // placement take effect.
        this.fire();
        this.frames(1);
        this.fire();
        this.frames(5);
        assertEquals(1, BattleCanvas.playerShipCount);
        assertEquals(0, this.canvas.shipCounts[0]);
        assertEquals(2, this.canvas.playerShips[0].width);
        // a triple on the square's cells is refused
        this.fire();
        this.frames(1);
        this.fire();
        this.frames(5);
        assertEquals(1, BattleCanvas.playerShipCount);
        // '7' turns it down, two to the right it fits
        this.tap('7');
        this.tap(this.key(Canvas.RIGHT), 2);
        this.fire();
        this.frames(5);
        assertEquals(2, BattleCanvas.playerShipCount);
        assertEquals(3, this.canvas.playerShips[1].height);
        // Column 6 is the start column 4 plus the two steps, just right of the square's columns 4
        // and 5.
        assertEquals(6, this.canvas.playerShips[1].x);
        // '1' asks whether to start over; no goes on placing
        this.fire();
        this.tap('1');
        assertEquals(7, this.canvas.gameState);
        this.tap(this.key(Canvas.DOWN));
        this.fire();
        assertEquals(5, this.canvas.gameState);
        assertEquals(2, BattleCanvas.playerShipCount);
        this.placeRemainingPieces();
        // Once the tenth piece is down, the game asks the same start-over question, gameState 7.
        assertEquals(7, this.canvas.gameState);
        // redo starts again from an empty board and waits for the player to place
        this.tap(this.key(Canvas.DOWN));
        this.fire();
        assertEquals(0, BattleCanvas.playerShipCount);
        this.fire();
        this.frames(6);
        assertEquals(0, BattleCanvas.playerShipCount);
        this.tap(this.key(Canvas.LEFT));
        this.placeRemainingPieces();
        this.fire();
        // Fire confirms the full fleet and moves on to the stage 1 notice.
        assertEquals(50, this.canvas.gameState);
    }

    // picks each next kind and places it on the first free anchor, until ten are down
    private void placeRemainingPieces() {
        // A fire picks the next kind only when no piece is held, and the frame after it sets
        // pieceWidth and pieceHeight, which the scan then reads.
        while (BattleCanvas.playerShipCount < 10) {
            if (!this.canvas.piecePlaced) {
                this.fire();
            }
            this.frames(1);
            int width = this.canvas.pieceWidth;
            int height = this.canvas.pieceHeight;
            boolean found = false;
            // Columns are scanned before rows, and the bounds keep the whole piece on the 10x10
            // board.
            for (int x = 0; x + width <= 10 && !found; ++x) {
                for (int y = 0; y + height <= 10 && !found; ++y) {
                    found = this.fits(x, y, width, height);
                    if (found) {
                        this.moveCursorTo(x, y);
                    }
                }
            }
            this.fire();
            this.frames(5);
        }
        // A last frame lets the game react to the tenth placement.
        this.frames(1);
    }

    /**
     * True only if every cell of the width by height rectangle anchored at (x, y) is free; callers
     * keep the rectangle inside the board.
     */
    private boolean fits(int x, int y, int width, int height) {
        for (int i = x; i < x + width; ++i) {
            for (int j = y; j < y + height; ++j) {
                if (!BattleCanvas.playerGrid[i][j].free) {
                    return false;
                }
            }
        }
        return true;
    }
}
