import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in headless MicroEmulator before each test, takes the canvas the host
 * shows, stops its thread and plays it: key codes in, frames through paint.
 */
public abstract class GameHarness {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    protected CovertMIDlet midlet;
    protected BattleCanvas canvas;
    protected Image screen;
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    @Before
    public void startGame() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "CovertMIDlet"});
        this.midlet = (CovertMIDlet) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 200 && this.canvas == null; ++i) {
            this.canvas = (BattleCanvas) Display.getDisplay(this.midlet).getCurrent();
            Thread.sleep(10);
        }
        this.canvas.stopAnim();
        this.screen = Image.createImage(240, 320);
        // one fixed sequence for the layouts and the enemy's shots: every run plays the same games
        Field generator = Resources.class.getDeclaredField("generator");
        generator.setAccessible(true);
        generator.set(null, new Random(1));
        // let a frame that is under way finish
        Thread.sleep(250);
    }

    void frames(int n) {
        for (int i = 0; i < n; ++i) {
            // a fresh Graphics a frame, as the host hands one to each paint
            this.canvas.paint(this.screen.getGraphics());
        }
    }

    // press and release one key, then paint the frame that reads it
    void tap(int keyCode) {
        this.canvas.keyPressed(keyCode);
        this.canvas.keyReleased(keyCode);
        this.frames(1);
    }

    void tap(int keyCode, int times) {
        for (int i = 0; i < times; ++i) {
            this.tap(keyCode);
        }
    }

    int key(int gameAction) {
        return this.canvas.getKeyCode(gameAction);
    }

    void fire() {
        this.tap(this.key(Canvas.FIRE));
    }

    // intro and title, then any key to the menu
    void toMenu() {
        this.frames(41);
        this.tap('0');
        this.frames(16);
    }

    // from the menu with its first entry selected: loading, then the stage's story pages
    void newCampaign() {
        this.fire();
        this.frames(14);
        this.readStory();
    }

    void readStory() {
        for (int i = 0; i < 10 && this.canvas.gameState == 0; ++i) {
            this.tap('5');
        }
        this.frames(1);
    }

    // placement choice: automatic layout, then the notice on stage 1, into battle
    void autoLayoutToBattle() {
        this.fire();
        for (int i = 0; i < 3 && this.canvas.gameState != 10; ++i) {
            this.tap('5');
        }
    }

    void toBattle() {
        this.toMenu();
        this.newCampaign();
        this.autoLayoutToBattle();
    }

    // walks the cursor to (x, y) with the arrows, in battle or while placing
    void moveCursorTo(int x, int y) {
        while (this.canvas.cursorX != x) {
            this.tap(this.key(this.canvas.cursorX < x ? Canvas.RIGHT : Canvas.LEFT));
        }
        while (this.canvas.cursorY != y) {
            this.tap(this.key(this.canvas.cursorY < y ? Canvas.DOWN : Canvas.UP));
        }
    }

    // fires at (x, y) and plays the shot's 22 ticks
    void shootAt(int x, int y) {
        this.moveCursorTo(x, y);
        this.fire();
        this.frames(22);
    }

    // the first enemy cell that is neither revealed nor under a ship, or null
    int[] freeEnemyCell() {
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 10; ++j) {
                if (BattleCanvas.enemyGrid[i][j].free && !BattleCanvas.enemyGrid[i][j].revealed) {
                    return new int[]{i, j};
                }
            }
        }
        return null;
    }

    // one missed shot, then the frames until the turn is the player's again
    void missAndWait() {
        int[] cell = this.freeEnemyCell();
        this.shootAt(cell[0], cell[1]);
        for (int i = 0; i < 2000 && !this.canvas.playerTurn && this.canvas.gameState == 10; ++i) {
            this.frames(1);
        }
    }

    // stage 4 has no air strike, so the player can miss until the enemy has won
    void loseBattle() {
        BattleCanvas.stage = 4;
        while (this.canvas.gameState == 10) {
            this.missAndWait();
        }
    }

    // hits every cell of every enemy ship; each hit keeps the turn
    void sinkEnemyFleet() {
        for (int s = 0; s < this.canvas.enemyShips.length; ++s) {
            EnemyShip ship = this.canvas.enemyShips[s];
            for (int i = ship.x; i < ship.x + ship.width; ++i) {
                for (int j = ship.y; j < ship.y + ship.height; ++j) {
                    this.shootAt(i, j);
                }
            }
        }
    }

    // the colour at the centre of an enemy board cell, as last painted on the player's turn
    int enemyCellColour(int x, int y) {
        int[] rgb = new int[1];
        this.screen.getRGB(rgb, 0, 1, 8 + (x << 4) + 8, 30 + 24 + (y << 4) + 8, 1, 1);
        return rgb[0];
    }

    int revealedCells(Cell[][] grid) {
        int count = 0;
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 10; ++j) {
                if (grid[i][j].revealed) {
                    ++count;
                }
            }
        }
        return count;
    }
}
