/*
 * Runs a turn-based game on one full-screen canvas: each side hides ten units (one 2 x 2, two of
 * length 3, three of length 2, four single cells) on a 10 x 10 grid of Cell objects, and the two
 * sides take shots at each other's grid. An animation thread repaints about every 100 ms, and
 * paint dispatches on the screen byte; the game screen then dispatches again on gameState through
 * story, fleet placement, battle, air strike and result. Key events only record bits in heldKeys
 * and newKeys, which the screens read through consumeKey while painting, and paint clears newKeys
 * after each frame; the menu and name entry also handle keys directly from keyPressed. The shared
 * stepCounter times the placing, firing, computer firing, air strike and result sequences, one at
 * a time, each resetting it when done. Winning a stage advances stage and replays its story, while
 * a loss or the end of stage 5 leads to name entry and a five-entry ranking saved through
 * Resources.record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * FullCanvas gives the full-screen drawing surface, Runnable is the frame loop started by
 * startAnim, and CommandListener is the listener set on helpForm and aboutForm. Nearly all state
 * is in shared fields: the static grids, origins, scroll and counts are read by many methods in
 * the same frame. Before changing how one method uses scrollX, stepCounter or gameState, check
 * every other method that reads it.
 */
public class BattleCanvas extends FullCanvas implements CommandListener, Runnable {
    /**
     * Current stage: 1 to 5 for battles and 6 for the closing story. It indexes the six-entry
     * stage tables, so only stages 1 to 5 may reach the map code in drawStory. It also chooses the
     * scenery in setupBattle and drawBackground, and allows the air strike only below 4.
     */
    public static int stage = 1;
    /**
     * Size of the first grid index, which the code treats as x: cursorX, aiTargetX and the units'
     * x all index it first. Both grid sizes are 10. Bounds checks and placement ranges read these
     * fields, but runAirStrike compares against 9 directly.
     */
    public static int gridRows;
    /**
     * Size of the second grid index, used as y. moveCursor bounds y by worldHeight instead, which
     * is also 10.
     */
    public static int gridCols;
    /**
     * Grid the player shoots at, indexed [x][y]. It is drawn with x unshifted, on the board at
     * playerOriginX. placeEnemyShips gives it fresh cells in every setupBattle.
     */
    public static Cell[][] enemyGrid;
    /**
     * Grid holding the player's units and the computer's shots, indexed [x][y]. It is drawn 14
     * columns to the right, on the board at enemyOriginX. Its cells stay null until the first
     * setupBattle calls resetPlayerGrid.
     */
    public static Cell[][] playerGrid;
    /**
     * Horizontal pixel scroll of the world. At 0 the board at playerOriginX (x 8) is on screen. At
     * 224 the board at enemyOriginX (232) appears at screen x 232 - 224 = 8; the placement states
     * and the computer's turn use this.
     */
    public static int scrollX;
    /**
     * Vertical shake offset, added to the background, grid and foreground positions. updateShake
     * cycles it through 2, 0, 1, 0 and leaves it at 0.
     */
    public static int scrollY;
    /**
     * Pixel origins of the two boards in world space: 8 and 232 on x, and 24 on y. They are set in
     * the constructor and again in setupBattle. The draw and cursor code uses playerOriginY for
     * the top of both boards.
     */
    public static int playerOriginX;
    public static int playerOriginY;
    public static int enemyOriginX;
    public static int enemyOriginY;
    /**
     * Ten slots each, one per unit. placeEnemyShips fills every enemy slot. The player's slots
     * fill in order during manual placement and hold nulls until then; drawPlayerBoard skips the
     * nulls.
     */
    public EnemyShip[] enemyShips;
    public PlayerShip[] playerShips;
    /**
     * Units of each kind still to place by hand, indexed like pieceIndex and unitIndex: 0 is the 2
     * x 2 unit, 1 length 3, 2 length 2 and 3 a single cell. initShipCounts sets 1, 2, 3, 4, which
     * adds up to the ten slots.
     */
    public byte[] shipCounts = new byte[4];
    /**
     * Number of units on each side. afterShot, and the end of an air strike, end the battle as
     * soon as either count is 0. The placement code counts playerShipCount up to 10 and treats 10
     * as a full fleet.
     */
    public static byte enemyShipCount;
    public static byte playerShipCount;
    /**
     * World size in 16-pixel columns and rows. worldWidth - gridRows = 14 is the column distance
     * between the two boards, used both for enemyOriginX and for shifting playerGrid's cells.
     * Changing worldWidth moves both.
     */
    public short worldWidth;
    public short worldHeight;
    /**
     * Cell under the player's cursor, used for shooting, air-strike aiming and manual placement.
     * setupBattle and the placement exits put it at (5, 5), and manual placement starts each unit
     * at (4, 4).
     */
    public short cursorX;
    public short cursorY;
    /**
     * Centre cell of the air strike. moveTargetCursor copies it from the cursor when the player
     * confirms.
     */
    public short targetX;
    public short targetY;
    /**
     * Frame counter shared by every timed sequence: placeShipStep, updateFiring,
     * updateEnemyFiring, runAirStrike and drawResult each raise it once per frame and reset it at
     * the end. Only one of them may run at a time, or their cases fire on the wrong frames.
     * drawHitCount also reads it to lift the hit number one pixel per frame.
     */
    public int stepCounter;
    /**
     * Slide-in frame counts of the two air-strike dialogs, 0 to 7. At 7 a dialog is fully in and
     * its text shows.
     */
    public int airSupportTicks;
    public int reportTicks;
    /**
     * Dialog flags for the air strike. show* keeps a dialog drawn and *Hiding makes it slide out;
     * drawAirSupport and drawReport clear both once the offset is back to 0.
     */
    public boolean showAirSupport;
    public boolean showReport;
    public boolean airSupportHiding;
    public boolean reportHiding;
    /**
     * True while the air strike waits for a target. runAirStrike sets it at tick 65 and runs only
     * while it is false, so the tick count holds at 65 until moveTargetCursor picks the cell.
     */
    public boolean aiming;
    /**
     * Number of times the turn has come back to the player after a computer miss. A value above 3
     * allows the air strike.
     */
    public int enemyTurns;
    /**
     * Air strikes left in this battle. setupBattle sets it to 1.
     */
    public byte ammo;
    /**
     * Hits in a row by the side now shooting. afterShot sets it to 0 on a miss, and drawGameState
     * shows it only when it is above 1.
     */
    public byte hitCount;
    public boolean showHitCount;
    /**
     * In manual placement, false while a unit kind is being chosen in drawPieceSelect, and true
     * while that unit is being moved on the board in drawPieceCursor.
     */
    public boolean piecePlaced;
    /**
     * True while placeShipStep runs its five frames. drawPieceCursor ignores movement and keys
     * during that time.
     */
    public boolean confirmingPlacement;
    /**
     * Cell of the computer's current shot, used for the hit tests and to place the hit number.
     */
    public int aiTargetX;
    public int aiTargetY;
    /**
     * First hit of the current hunt. aiHuntShot tries its four neighbours, and aiFinishShot aims
     * next to it.
     */
    public int lastHitX;
    public int lastHitY;
    /**
     * Second hit of the hunt, one cell from lastHit in direction aiDir. aiFollowShot works outward
     * from it.
     */
    public int aiFollowX;
    public int aiFollowY;
    /**
     * Computer targeting state. While aiHunting is false the computer shoots at random. Otherwise
     * aiMode 1 tries the neighbours of the first hit, 2 follows the line of two hits, and 3 aims
     * next to the first hit. A new hunt always starts with aiMode 1, and setupBattle clears only
     * aiHunting.
     */
    public static boolean aiHunting = false;
    public static byte aiMode = 0;
    public boolean aiPicked = false;
    /**
     * Direction codes for the AI: 0 is y - 1, 1 is x + 1, 2 is y + 1, 3 is x - 1, so (d + 2) % 4
     * is the opposite of d. aiDir is the direction that found the second hit, and aiLastDir is the
     * direction now being tried.
     */
    public byte aiDir;
    public byte aiLastDir;
    public boolean aiFlag;
    /**
     * Lines drawn centred, 23 pixels apart, on screen 6. The last entry is empty.
     */
    private String[] helpTexts = {"\u6e38\u620f\u7b80\u4ecb", "\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e", "2\u30014\u30016\u30018\u63a7\u5236\u79fb\u52a8", "\u786e\u8ba4\u952e\u6216\u6570\u5b57\u952e", "5\uff1a\u786e\u8ba4\u6216\u5f00\u706b", "\u6570\u5b577\u952e\uff1a\u65cb\u8f6c", ""};
    /**
     * Lines drawn centred, 23 pixels apart, on screen 8.
     */
    private String[] aboutTexts = {"portal.example", "\u793a\u4f8b\u516c\u53f8", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "support@", "company.example", "\u5185\u5bb9\u63d0\u4f9b:\u793a\u4f8b\u5de5\u4f5c\u5ba4"};
    public static Image spareImage1;
    public static Image spareImage2;
    public static Image spareImage3;
    public static Image spareImage4;
    public static Image spareImage5;
    public static Image spareImage6;
    /**
     * Unit images, loaded in groups by loadLevelImagesStep. Because they are static, each group
     * loads once per run: a later loading screen finds the group's first image already set and
     * skips the group.
     */
    public static Image ptank41Image;
    public static Image ptank42hImage;
    public static Image ptank42vImage;
    public static Image ptank43hImage;
    public static Image ptank43vImage;
    public static Image ptank44Image;
    public static Image tank51Image;
    public static Image tank52hImage;
    public static Image tank52vImage;
    public static Image tank53hImage;
    public static Image tank53vImage;
    public static Image tank54Image;
    public static Image ptank51Image;
    public static Image ptank52hImage;
    public static Image ptank52vImage;
    public static Image ptank53hImage;
    public static Image ptank53vImage;
    public static Image ptank54Image;
    public static Image hitGroundImage;
    public static Image handleImage;
    /**
     * Cursor and highlight strips, loaded in load step 5. sel frames the shot cursor, sely and
     * seln mark a placement as allowed or blocked, and sela and selb are strips of 23-pixel frames
     * for the shot and strike cursors.
     */
    public Image selImage;
    public Image selnImage;
    public Image selyImage;
    public Image selaImage;
    public Image selxImage;
    public Image selbImage;
    /**
     * Strip now shown by drawFx: ptankFireImage for the player's shot, fireBackImage for the
     * computer's.
     */
    public static Image fxImage;
    public static Image fireBack01Image;
    public static Image fireImage;
    public static Image bombImage;
    public static Image brushImage;
    public static Image treefgbackImage;
    public static Image ptankFireImage;
    public static Image fireBackImage;
    /**
     * The three images crater01 to crater03, loaded in load step 7. The constructor creates the
     * array so that step can test slot 0.
     */
    public static Image[] craterImages;
    /**
     * Stage scenery, reloaded by setupBattle for each stage. Stages 2 and 4 leave groundImage null
     * because drawBackground fills a colour there instead.
     */
    public Image groundImage;
    public Image treebgImage;
    public Image treefgImage;
    /**
     * Grid overlay, drawn over each board while showGrid is true.
     */
    public Image matrixImage;
    public Image unit01Image;
    public Image unit02Image;
    public Image unit03Image;
    public Image unit04Image;
    public Image pleftImage;
    public Image prightImage;
    public Image pconImage;
    /**
     * Map markers for the story screen. Each stage's last story step sets them to null, and
     * setupBattle loads them again when mapImage is null.
     */
    public Image pointImage;
    public Image point2Image;
    public Image planeImage;
    public Image talkImage;
    public Image ren01Image;
    public Image ren02Image;
    public Image mapImage;
    /**
     * Win and loss banners. drawResult loads each on first use and keeps it.
     */
    public Image gameaccImage;
    public Image gamefailedImage;
    /**
     * numImage is a strip 11 pixels wide per digit value and batterImage the label drawn beside
     * it; drawHitCount uses both.
     */
    public Image numImage;
    public Image batterImage;
    /**
     * Sub-state of the game screen, read by drawGameState: 0 story, 4 choose automatic or manual
     * placement, 5 manual placement, 6 review of an automatic layout, 7 confirm a manual layout,
     * 50 stage-1 briefing, 10 battle, 15 air strike, 20 result. Any other value draws nothing.
     */
    public short gameState;
    public boolean spareFlag;
    public byte gameVariant;
    /**
     * Whether the grid overlays are drawn. Key 7 toggles it while shooting or aiming.
     */
    public static boolean showGrid;
    /**
     * True on the player's turn. It decides whether updateBattle runs the player's input and shot
     * or the computer's, and whether the shot cursor is drawn.
     */
    public boolean playerTurn;
    /**
     * True while drawFx shows the firing strip; blastFrame counts the frames.
     */
    public boolean fxVisible;
    /**
     * Whether the latest shot hit a unit. afterShot passes the turn only when it is false.
     */
    public boolean hitThisTurn;
    /**
     * True from the player's fire key until updateFiring finishes the shot; the cursor cannot move
     * during that time.
     */
    public boolean firing;
    public boolean stayOnPage = false;
    public boolean placementShown = false;
    /**
     * True from the end of loading until a game ends. It shows menu entry 1 and hides entry 0, in
     * both drawMenu and handleMenuKeys.
     */
    public boolean gameInProgress = false;
    public CovertMIDlet midlet = null;
    public Font font;
    /**
     * Current screen: 1 loading, 2 intro, 3 menu, 4 game, 5 record, 6 help, 7 settings, 8 about, 9
     * rankings, 10 name entry, 11 pause, 12 title. Change it only through setScreen, which also
     * stops the music and clears the keys.
     */
    private byte screen = 0;
    /**
     * In run, holds the frame's start time and then its duration.
     */
    public long frameStart;
    /**
     * Thread that run compares with itself on each pass. It is volatile so the running loop sees
     * stopAnim's null and exits.
     */
    private volatile Thread animThread;
    // bit set of keys currently held down
    public int heldKeys = 0;
    // bit set of keys pressed since the last frame
    public int newKeys = 0;
    /**
     * Intro and title state. introStep counts the 40 intro frames, introCountdown the 16 frames
     * between a key press on the title and the menu, and blinkPhase hides the title prompt on odd
     * frames after the press.
     */
    private Image introImage = null;
    private byte introStep = 0;
    private Image titleImage = null;
    private boolean startPressed = false;
    private byte blinkPhase = 0;
    private byte introCountdown = 16;
    /**
     * Selected menu entry, an index 0 to 5 into menuItems. handleMenuKeys skips entry 1 when no
     * game is running and entry 0 when one is.
     */
    private byte menuIndex = 0;
    /**
     * Sound setting when the settings screen opened, restored if that screen is left with key bit
     * 18.
     */
    public boolean savedSound;
    /**
     * Load step shown by drawLoading. Steps 0 to 12 each run in their own frame.
     */
    private byte loadStep = 0;
    /**
     * Set by the last load step; on the next frame drawLoading starts the battle. The new-campaign
     * menu entry clears it.
     */
    public boolean loaded = false;
    /**
     * Ranking kept as six entries in step with scores. The first five are shown and saved, and
     * slot 5 receives the new name and score before sorting. loadRanking replaces the first five
     * from the stored record.
     */
    public String[] playerNames = {"Hero", "Mary", "Star", "Unit", "Big", "Ted"};
    public int[] scores = {1000, 800, 600, 400, 200, 100};
    /**
     * The three name letters being entered, '_' where empty. setScreen(10) creates the array and
     * handleNameEntry drops it after saving.
     */
    public char[] nameBuffer;
    /**
     * nameCursor is the position 0 to 2 in nameBuffer, and keyboardCursor the index 0 to 27 on the
     * 7 x 4 on-screen keyboard.
     */
    public byte nameCursor;
    public byte keyboardCursor;
    public boolean showingTitle = false;
    public Form aboutForm = null;
    public Form helpForm = null;
    /**
     * Menu entries. Entry 1 appears only while gameInProgress is true, and entry 0 only while it
     * is false.
     */
    public String[] menuItems = {"新的战役", "返回战场", "游戏设置", "帮助信息", "关于", "退出游戏"};
    public int scrollCounter = 0;
    /**
     * Story page within the current stage. Fire or key 5 in setStory moves to the next page, and
     * setupBattle sets it back to 0.
     */
    public byte storyStep;
    /**
     * Text lines of the current story page, drawn 14 pixels apart. An empty string leaves its line
     * blank.
     */
    public String[] storyLines = new String[14];
    public boolean storyArrowShown = false;
    /**
     * When true, drawStory draws the stage map with markers, not just the text.
     */
    public boolean showStoryScene = false;
    /**
     * Story text position and reveal. storyRevealFrames grows each frame and sets the clip height,
     * and storyLineCount places the next-page arrow under the last line.
     */
    public int storyTextX;
    public int storyTextY;
    public int storyRevealFrames;
    public int storyLineCount;
    /**
     * Map marker position for stages 1 to 5. Row 0 fills index 0 so the table can be indexed by
     * stage.
     */
    public final int[][] stagePositions = {{0, 0}, {71, 146}, {61, 114}, {90, 105}, {121, 98}, {145, 56}};
    /**
     * Marker captions for each stage, indexed like stagePositions. No stage uses entry 0.
     */
    public String[] stageTitles = {"", "同志们要小心", "同志们要小心", "同志们要小心", "同志们要小心", "就在眼前，努力"};
    public String[] stageSubtitles = {"", "敌人已经准备好了", "敌人已经准备好了", "敌人已经准备好了", "敌人已经准备好了", "同志们最后的胜利"};
    public String[] stageLocations = {"", "斯帕卡湾", "西印度群岛", "百慕大", "纽芬兰", "蒙得维的亚港"};
    /**
     * Shared highlight position for two-choice screens: 123 marks the first choice and 140 the
     * second. Placement choice and layout confirmation use it as the y of the highlight bar, and
     * settings use the same two values as the marker's x.
     */
    public int menuCursorY = 123;
    /**
     * Size of the unit being placed, set from pieceType in drawPieceCursor. Width and height are
     * in cells, and the offsets are width - 1 and height - 1, the number of cells the unit reaches
     * past its anchor.
     */
    public int pieceOffsetX;
    public int pieceOffsetY;
    public int pieceWidth;
    public int pieceHeight;
    /**
     * Index into shipCounts for the unit kind being placed, from 0 for the 2 x 2 to 3 for a single
     * cell.
     */
    public short pieceIndex;
    /**
     * Whether every cell under the placement cursor is free. It chooses the sely or seln highlight
     * and gates the fire key.
     */
    public boolean canPlaceHere = true;
    public Image currentUnitImage;
    /**
     * Unit kind shown in drawPieceSelect, 0 to 3 in the same order as shipCounts.
     */
    public int unitIndex = 0;
    /**
     * Unit shape: 1 one cell, 2 two cells along x, 3 two along y, 4 three along x, 5 three along
     * y, 6 a 2 x 2 square. The same codes are passed to the ship constructors and stored in
     * Cell.shipType.
     */
    public byte pieceType;
    /**
     * Number of frames the firing strip has been shown.
     */
    public byte blastFrame = 0;
    /**
     * Screen shake, set by a hit and played out by updateShake over four calls.
     */
    public boolean shaking;
    public byte shakeStep = 0;
    /**
     * Arm length of the air-strike cross. It steps from 1 to 9 and goes back to 0 at the end.
     */
    public byte strikeRadius = 0;
    public boolean planeFlying = false;
    /**
     * Slide offsets of the two air-strike dialogs in pixels, 0 to 38.
     */
    public byte airSupportOffset = 0;
    public byte reportOffset = 0;
    /**
     * Plane position for drawPlaneFlyby, set by runAirStrike at tick 80.
     */
    public int planeX;
    public int planeY;
    /**
     * MIDI player made by loadMusic. It is null if creation failed, and playMusic and stopMusic
     * check for that.
     */
    public Player musicPlayer = null;

    /**
     * Builds the canvas ready to show the intro. Sound is turned on and Resources.frame reset
     * before any frame runs. The grids get their arrays here, but their cells come only from
     * setupBattle, so no battle state may be drawn before a game is loaded.
     */
    public BattleCanvas(CovertMIDlet midlet) {
        this.midlet = midlet;
        this.loadMusic();
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Screen 2 is the intro; drawIntro then moves on to the title by itself.
        this.setScreen((byte)2);
        Resources.soundOn = true;
        Resources.frame = 0;
        // Replaces the default names and scores with the stored ranking, if one exists.
        this.loadRanking();
        if (this.helpForm == null) {
            this.helpForm = new Form(Resources.text(5));
            this.helpForm.append(Resources.text(8));
            this.helpForm.addCommand(new Command(Resources.text(20), Command.OK, 1));
            this.helpForm.setCommandListener(this);
        }
        if (this.aboutForm == null) {
            this.aboutForm = new Form(Resources.text(2));
            this.aboutForm.append(Resources.text(9));
            this.aboutForm.addCommand(new Command(Resources.text(20), Command.OK, 1));
            this.aboutForm.setCommandListener(this);
        }
        // Same layout values that setupBattle sets for each battle. enemyOriginX is computed from
        // worldWidth and gridRows, so those two must be set first.
        this.worldWidth = 24;
        this.worldHeight = 10;
        gridRows = 10;
        gridCols = 10;
        enemyGrid = new Cell[gridRows][gridCols];
        playerGrid = new Cell[gridRows][gridCols];
        this.enemyShips = new EnemyShip[10];
        this.playerShips = new PlayerShip[10];
        enemyShipCount = 0;
        playerShipCount = 0;
        this.cursorX = 5;
        this.cursorY = 5;
        scrollX = 0;
        scrollY = 0;
        playerOriginX = 8;
        // The world is worldWidth (24) columns of 16 pixels. The second board starts 14 columns to
        // the right: 8 + (24 - 10) * 16 = 232.
        enemyOriginX = playerOriginX + ((this.worldWidth - gridRows) << 4);
        enemyOriginY = 24;
        playerOriginY = 24;
        this.stepCounter = 0;
        this.airSupportTicks = 0;
        this.reportTicks = 0;
        this.enemyTurns = 0;
        this.ammo = 1;
        this.showAirSupport = false;
        this.showReport = false;
        this.airSupportHiding = false;
        this.reportHiding = false;
        this.aiming = false;
        this.piecePlaced = false;
        this.confirmingPlacement = false;
        craterImages = new Image[3];
        handleImage = loadImage("/handle.png");
        this.spareFlag = false;
        this.gameVariant = 1;
        showGrid = true;
        this.playerTurn = true;
        this.fxVisible = false;
        this.hitThisTurn = false;
        this.firing = false;
    }

    /**
     * Every screen change goes through here. Any screen other than the game stops and rewinds the
     * music. The menu loads the title image if it is missing, and name entry starts with three
     * blanks and both cursors at 0.
     */
    public final void setScreen(byte newScreen) {
        this.screen = newScreen;
        if (this.screen != 4) {
            this.stopMusic();
        }
        switch (this.screen) {
            case 3: {
                if (this.titleImage != null) break;
                this.titleImage = BattleCanvas.loadImage("/title.png");
                break;
            }
            case 10: {
                this.nameBuffer = new char[]{'_', '_', '_'};
                this.nameCursor = 0;
                this.keyboardCursor = 0;
                break;
            }
        }
        // Drops every held and new key, so the key that caused the change is not also read by the
        // new screen.
        this.clearKeys();
    }

    public final byte getScreen() {
        return this.screen;
    }

    /**
     * Paints one frame of the current screen. An exception in any screen is swallowed, so a
     * missing image or an unset field ends that frame early instead of stopping the frame thread.
     */
    public void paint(Graphics graphics) {
        try {
            graphics.setFont(this.font);
            switch (this.getScreen()) {
                case 1: {
                    this.drawLoading(graphics);
                    break;
                }
                case 2: {
                    this.showingTitle = false;
                    this.drawIntro(graphics);
                    break;
                }
                case 3: {
                    this.showingTitle = false;
                    this.drawMenu(graphics);
                    break;
                }
                case 4: {
                    this.drawGame(graphics);
                    break;
                }
                case 5: {
                    this.drawRecord(graphics);
                    break;
                }
                case 6: {
                    // When stayOnPage is false this returns to the menu, but the text below is
                    // still painted for this one frame.
                    this.checkSoftKey();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xFFFFFF);
                    for (int i = 0; i < this.helpTexts.length; ++i) {
                        // Anchor 17 is HCENTER | TOP, so each line is centred on x 120.
                        graphics.drawString(this.helpTexts[i], 120, 10 + 23 * i, 17);
                    }
                    // Anchor 40 is RIGHT | BOTTOM, which puts the label in the bottom right
                    // corner.
                    graphics.drawString("\u8fd4\u56de", 238, 315, 40);
                    break;
                }
                case 7: {
                    this.drawSettings(graphics);
                    break;
                }
                case 8: {
                    this.checkSoftKey();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("\u8fd4\u56de", 238, 315, 40);
                    for (int i = 0; i < this.aboutTexts.length; ++i) {
                        graphics.drawString(this.aboutTexts[i], 120, 10 + 23 * i, 17);
                    }
                    break;
                }
                case 9: {
                    this.drawRankings(graphics);
                    break;
                }
                case 10: {
                    this.drawNameEntry(graphics);
                    break;
                }
                case 11: {
                    this.drawPause(graphics);
                    break;
                }
                case 12: {
                    this.showingTitle = true;
                    this.drawTitle(graphics);
                }
            }
        }
        catch (Exception exception) {
        }
        finally {
            // Clearing newKeys here means a press recorded by keyPressed counts as new for one
            // painted frame only. heldKeys keeps the key until it is released.
            this.newKeys = 0;
        }
        // Anything outside the 240 x 320 game area is filled white, for canvases larger than that.
        // On a 240 x 320 canvas both rectangles are empty.
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(240, 0, this.getWidth() - 240, this.getHeight());
        graphics.fillRect(0, 320, 240, this.getHeight() - 320);
    }

    /**
     * Starts a new frame thread. A second call replaces animThread, and the older thread stops at
     * its next loop check because it no longer matches.
     */
    public synchronized void startAnim() {
        this.animThread = new Thread(this);
        this.animThread.start();
    }

    /**
     * Only clears animThread. run notices on its next pass and returns; a wait in progress is not
     * interrupted and lasts at most 100 ms.
     */
    public synchronized void stopAnim() {
        this.animThread = null;
    }

    /**
     * Frame loop, about ten frames a second. Each pass repaints only while the canvas is shown,
     * then waits for the rest of 100 ms. For example a frame that took 30 ms waits 70 ms, and one
     * that took 100 ms or more only yields. An exception ends the pass, not the loop.
     */
    public void run() {
        Thread thread = Thread.currentThread();
        while (thread == this.animThread) {
            try {
                // Resources.frame runs 0, 1, 2, 3 and wraps. The screens use frame % 2 to blink,
                // and frame times 23 pixels or frame pixels to animate strips.
                if (++Resources.frame == 4) {
                    Resources.frame = 0;
                }
                this.frameStart = System.currentTimeMillis();
                if (this.isShown()) {
                    this.repaint();
                    // serviceRepaints waits for paint to finish before the frame is timed, so the
                    // wait covers only what is left of the 100 ms.
                    this.serviceRepaints();
                }
                this.frameStart = System.currentTimeMillis() - this.frameStart;
                if (this.frameStart < 100L) {
                    synchronized (this) {
                        this.wait(100L - this.frameStart);
                        continue;
                    }
                }
                Thread.yield();
            }
            catch (Exception exception) {}
        }
    }

    /**
     * Records the key as a bit in heldKeys: bit n for digit n, 15 for *, 16 for #, 17 for code -6,
     * 18 for code -7, 19 for code -5, and bits 10 to 14 for the game actions. Then the menu and
     * name-entry screens handle the key at once in this event thread; the other screens read the
     * bits when they next paint.
     */
    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0: {
                // Digit keys use bits 0 to 9, so consumeKey((byte) n) tests key n; for example
                // consumeKey((byte) 7) tests key 7.
                this.heldKeys |= 1;
                break;
            }
            case Canvas.KEY_NUM1: {
                this.heldKeys |= 2;
                break;
            }
            case Canvas.KEY_NUM2: {
                this.heldKeys |= 4;
                break;
            }
            case Canvas.KEY_NUM3: {
                this.heldKeys |= 8;
                break;
            }
            case Canvas.KEY_NUM4: {
                this.heldKeys |= 0x10;
                break;
            }
            case Canvas.KEY_NUM5: {
                this.heldKeys |= 0x20;
                this.stayOnPage = true;
                break;
            }
            case Canvas.KEY_NUM6: {
                this.heldKeys |= 0x40;
                break;
            }
            case Canvas.KEY_NUM7: {
                this.heldKeys |= 0x80;
                break;
            }
            case Canvas.KEY_NUM8: {
                this.heldKeys |= 0x100;
                break;
            }
            case Canvas.KEY_NUM9: {
                this.heldKeys |= 0x200;
                break;
            }
            case Canvas.KEY_POUND: {
                // The # and * keys use bits 16 and 15.
                this.heldKeys |= 0x10000;
                break;
            }
            case Canvas.KEY_STAR: {
                this.heldKeys |= 0x8000;
                break;
            }
            // stayOnPage is true after '5', -6 or -5 and false after -7. It is not cleared on
            // release. checkSoftKey leaves the help and about pages when stayOnPage is false, which
            // means the last of these keys pressed was -7.
            case -7: {
                this.heldKeys |= 0x40000;
                this.stayOnPage = false;
                break;
            }
            case -6: {
                this.heldKeys |= 0x20000;
                this.stayOnPage = true;
                break;
            }
            case -5: {
                this.heldKeys |= 0x80000;
                this.stayOnPage = true;
            }
        }
        // Canvas game actions: LEFT is bit 10, UP bit 11, RIGHT bit 12, DOWN bit 13 and FIRE bit
        // 14. Menus call consumeKey with 10 to 14 to mean these directions and fire.
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP: {
                this.heldKeys |= 0x800;
                break;
            }
            case Canvas.DOWN: {
                this.heldKeys |= 0x2000;
                break;
            }
            case Canvas.LEFT: {
                this.heldKeys |= 0x400;
                break;
            }
            case Canvas.RIGHT: {
                this.heldKeys |= 0x1000;
                break;
            }
            case Canvas.FIRE: {
                this.heldKeys |= 0x4000;
                break;
            }
        }
        // Copying all held keys, not only the new one, makes every key still down count as new
        // again.
        this.newKeys = this.heldKeys;
        switch (this.getScreen()) {
            case 3: {
                this.handleMenuKeys();
                break;
            }
            case 4: {
                this.handleGameKeys();
                break;
            }
            case 10: {
                this.handleNameEntry();
            }
        }
    }

    /**
     * Clears the released key's bit, both by key code and by game action, so a key stays held
     * until it is released. newKeys is left alone because paint clears it.
     */
    protected void keyReleased(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0: {
                this.heldKeys &= ~1;
                break;
            }
            case Canvas.KEY_NUM1: {
                this.heldKeys &= ~2;
                break;
            }
            case Canvas.KEY_NUM2: {
                this.heldKeys &= ~4;
                break;
            }
            case Canvas.KEY_NUM3: {
                this.heldKeys &= ~8;
                break;
            }
            case Canvas.KEY_NUM4: {
                this.heldKeys &= ~0x10;
                break;
            }
            case Canvas.KEY_NUM5: {
                this.heldKeys &= ~0x20;
                break;
            }
            case Canvas.KEY_NUM6: {
                this.heldKeys &= ~0x40;
                break;
            }
            case Canvas.KEY_NUM7: {
                this.heldKeys &= ~0x80;
                break;
            }
            case Canvas.KEY_NUM8: {
                this.heldKeys &= ~0x100;
                break;
            }
            case Canvas.KEY_NUM9: {
                this.heldKeys &= ~0x200;
                break;
            }
            case Canvas.KEY_POUND: {
                this.heldKeys &= ~0x10000;
                break;
            }
            case Canvas.KEY_STAR: {
                this.heldKeys &= ~0x8000;
                break;
            }
            case -7: {
                this.heldKeys &= ~0x40000;
                break;
            }
            case -6: {
                this.heldKeys &= ~0x20000;
                break;
            }
            case -5: {
                this.heldKeys &= ~0x80000;
            }
        }
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP: {
                this.heldKeys &= ~0x800;
                break;
            }
            case Canvas.DOWN: {
                this.heldKeys &= ~0x2000;
                break;
            }
            case Canvas.LEFT: {
                this.heldKeys &= ~0x400;
                break;
            }
            case Canvas.RIGHT: {
                this.heldKeys &= ~0x1000;
                break;
            }
            case Canvas.FIRE: {
                this.heldKeys &= ~0x4000;
            }
        }
    }

    /**
     * Tests key bit number bit. A new press is reported and its newKeys bit removed, but a held
     * key keeps returning true on every call and every frame until it is released or clearKeys
     * runs. For example, holding UP (bit 11) makes moveCursor move one cell per frame, while
     * handlers that call clearKeys after acting move once per press.
     */
    public boolean consumeKey(byte bit) {
        if ((this.newKeys >>> bit & 1) == 1) {
            this.newKeys &= ~(1 << bit);
            return true;
        }
        if ((this.heldKeys >>> bit & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Forgets every key, including held ones. A key still down stays forgotten until it is pressed
     * again, because only keyPressed sets bits.
     */
    public final void clearKeys() {
        this.newKeys = 0;
        this.heldKeys = 0;
    }

    /**
     * This returns to the menu unless the last key that touches stayOnPage set it true.
     */
    protected final void checkSoftKey() {
        if (!this.stayOnPage) {
            this.setScreen((byte)3);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    /**
     * When the platform hides the canvas, the game goes to the menu. If a battle was on screen,
     * entry 1 is preselected so the player can go back to it.
     */
    protected void hideNotify() {
        if (this.getScreen() == 4) {
            this.menuIndex = 1;
        }
        // setScreen also stops the music and clears the keys, so keys held while the canvas was
        // hidden do nothing after it returns.
        this.setScreen((byte)3);
    }

    /**
     * Shows two splash images over 40 frames, about four seconds. net.png is loaded and drawn at
     * step 0 and sp.png at step 20, each in a single frame and dropped straight after; the other
     * steps draw nothing. At step 40 the title screen's countdown, blink and start flag are reset
     * so the title always starts fresh.
     */
    protected final void drawIntro(Graphics graphics) {
        if (this.introStep == 40) {
            if (this.introImage != null) {
                this.introImage = null;
                System.gc();
            }
            this.introStep = 0;
            this.introCountdown = 16;
            this.blinkPhase = 0;
            this.startPressed = false;
            this.setScreen((byte)12);
            this.clearKeys();
            return;
        }
        switch (this.introStep) {
            case 0: {
                this.introImage = BattleCanvas.loadImage("/net.png");
                break;
            }
            case 20: {
                this.introImage = BattleCanvas.loadImage("/sp.png");
            }
        }
        if (this.introImage != null) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 240, 320);
            // Anchor 3 is HCENTER | VCENTER, which centres the image on the 240 x 320 area.
            graphics.drawImage(this.introImage, 120, 160, 3);
            this.introImage = null;
        }
        ++this.introStep;
    }

    /**
     * Any new key starts a countdown during which the prompt blinks with Resources.frame. When the
     * countdown ends the menu opens, and the keys are cleared so the same press does not also act
     * on the menu.
     */
    protected final void drawTitle(Graphics graphics) {
        if (this.newKeys != 0) {
            // newKeys is non-zero only in the first painted frame after a press, because paint
            // clears it after every frame.
            this.startPressed = true;
        }
        if (this.startPressed) {
            this.blinkPhase = (byte)(Resources.frame % 2);
            // Counts 16 down to 0, so the menu opens on the 16th frame counting the one with the
            // press.
            if (--this.introCountdown == 0) {
                this.setScreen((byte)3);
                this.clearKeys();
                return;
            }
        }
        if (this.titleImage == null) {
            this.titleImage = BattleCanvas.loadImage("/title.png");
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.titleImage, 120, 160, 3);
        graphics.setColor(0x00FF00);
        if (this.blinkPhase == 0) {
            graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 175, 17);
        }
    }

    /**
     * Lists the menu over the title image, centred on x 120 with rows 23 pixels apart, white for
     * menuIndex and red for the rest. With a game running, entries 1 to 5 fill y 133 to 225.
     * Without one, entry 0 takes row 133, the row of the hidden entry 1, and entries 2 to 5 keep
     * their rows 156 to 225.
     */
    protected final void drawMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // titleImage was loaded either by setScreen(3) or by the title screen.
        graphics.drawImage(this.titleImage, 120, 160, 3);
        if (this.gameInProgress) {
            for (int i = 1; i < this.menuItems.length; ++i) {
                if (this.menuIndex == i) {
                    graphics.setColor(-1);
                } else {
                    graphics.setColor(255, 0, 0);
                }
                graphics.drawString(this.menuItems[i], 120, 110 + i * 23, 17);
            }
        } else {
            // without a running game the "back to battle" entry is skipped
            for (int i = 0; i < this.menuItems.length; ++i) {
                if (i == 1) {
                    ++i;
                }
                if (this.menuIndex == i) {
                    graphics.setColor(-1);
                } else {
                    graphics.setColor(255, 0, 0);
                }
                if (i == 0) {
                    graphics.drawString(this.menuItems[i], 120, 133, 17);
                    continue;
                }
                graphics.drawString(this.menuItems[i], 120, 110 + i * 23, 17);
            }
        }
    }

    /**
     * Runs from keyPressed while the menu is showing. Fire opens the selected entry. Left or up
     * moves to the previous entry and right or down to the next, wrapping around and skipping the
     * entry drawMenu hides. For example, with no game running, up from 2 goes to 1 and on to 0,
     * and down from 5 wraps to 0.
     */
    private void handleMenuKeys() {
        if (this.consumeKey((byte)14)) {
            this.activateMenuItem();
        } else if (this.consumeKey((byte)10) || this.consumeKey((byte)11)) {
            if (!this.gameInProgress) {
                if (this.menuIndex > 0) {
                    --this.menuIndex;
                    if (this.menuIndex == 1) {
                        --this.menuIndex;
                    }
                } else {
                    // Up from the first visible entry wraps to 5, the last one.
                    this.menuIndex = 5;
                }
            } else if (this.menuIndex > 1) {
                --this.menuIndex;
            } else {
                this.menuIndex = 5;
            }
        } else if (this.consumeKey((byte)12) || this.consumeKey((byte)13)) {
            if (this.menuIndex < this.menuItems.length - 1) {
                System.out.println("menuItemID" + this.menuIndex);
                ++this.menuIndex;
                if (!this.gameInProgress && this.menuIndex == 1) {
                    ++this.menuIndex;
                }
            } else if (this.gameInProgress) {
                // Down from 5 wraps to the first visible entry: 1 when a game is running, 0 when
                // not.
                this.menuIndex = 1;
            } else {
                this.menuIndex = 0;
            }
        }
        // Clearing the keys after each event stops them reaching the next screen or the next key
        // event.
        this.clearKeys();
    }

    /**
     * Acts on menuIndex. Entry 0 starts a campaign at stage 1 and clears loaded, so the loading
     * screen runs its steps and then newBattle. Entry 1 goes back to the game, entry 2 opens
     * settings, entries 3 and 4 open the help and about screens, and entry 5 stops the frame loop
     * and asks the MIDlet to exit.
     */
    private void activateMenuItem() {
        switch (this.menuIndex) {
            case 0: {
                stage = 1;
                this.loaded = false;
                this.onNewGame();
                this.setScreen((byte)1);
                break;
            }
            case 1: {
                if (!this.gameInProgress) break;
                this.onNewGame();
                // Going back to the game leaves gameState, the boards and the turn exactly as they
                // were.
                this.setScreen((byte)4);
                break;
            }
            case 2: {
                this.savedSound = Resources.soundOn;
                // The marker starts on the current sound setting, 123 for on and 140 for off;
                // savedSound allows a cancel to restore it.
                this.menuCursorY = this.savedSound ? 123 : 140;
                this.setScreen((byte)7);
                break;
            }
            case 3: {
                this.setScreen((byte)6);
                break;
            }
            case 4: {
                this.setScreen((byte)8);
                break;
            }
            case 5: {
                this.stopAnim();
                // stopAnim runs first so no further frame is painted while the application exits.
                this.midlet.exitApp();
            }
        }
    }

    private void onNewGame() {
    }

    /**
     * Loads the game images over several frames and draws a progress bar. Each frame runs
     * loadLevelImagesStep for the current step and then moves to the next one. Step 12 sets
     * loaded; on the following frame the battle is set up, gameInProgress is set and the game
     * screen opens.
     */
    public void drawLoading(Graphics graphics) {
        if (this.loaded) {
            this.loadStep = 0;
            // newBattle sets the score to 0 and runs setupBattle. The last load step already set
            // gameState 0, so the campaign opens on the stage 1 story.
            this.newBattle();
            this.gameInProgress = true;
            this.setScreen((byte)4);
            return;
        }
        this.loadLevelImagesStep();
        ++this.loadStep;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(Resources.text(18), 120, 60, 17);
        // The bar grows 10 pixels per step, for example 60 pixels after step 6. It is capped at
        // 100 pixels, although the steps run to 12.
        graphics.fillRect(60, 100, (this.loadStep > 10 ? 10 : this.loadStep) * 10, 5);
    }

    /**
     * Text-only screen 5; key bit 17 returns to the menu.
     */
    public void drawRecord(Graphics graphics) {
        if (this.consumeKey((byte)17)) {
            this.setScreen((byte)3);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u8bfb\u53d6\u8bb0\u5f55\uff0c\u6309\u5de6\u8f6f\u952e\u8fd4\u56de", 10, 10, 20);
    }

    public void handleGameKeys() {
    }

    /**
     * Loads an image from the application's resources. It returns null instead of throwing when
     * the image can't be read. Drawing a null image then throws inside paint, whose catch ends
     * that frame early.
     */
    public static final Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        }
        catch (Exception exception) {
        }
        return image;
    }

    /**
     * Game screen frame. Key bit 17 goes to the menu with entry 1 preselected and bit 18 opens the
     * pause screen, both before anything is drawn. Otherwise the current gameState is drawn and
     * advanced.
     */
    public void drawGame(Graphics graphics) {
        if (Resources.soundOn) {
            // playMusic starts the player only when it is not already playing. No loop count is
            // set, so the MIDI plays through once, and after it ends this call starts it again;
            // the music therefore repeats while the game screen shows.
            this.playMusic();
        }
        if (this.consumeKey((byte)17)) {
            this.setScreen((byte)3);
            // menuIndex is set after setScreen, so the menu opens on entry 1, the way back to the
            // battle.
            this.menuIndex = 1;
            return;
        }
        if (this.consumeKey((byte)18)) {
            this.setScreen((byte)11);
            return;
        }
        this.drawGameState(graphics);
    }

    /**
     * Draws and advances one game sub-state per frame. The battle states build the scene in
     * layers: drawBackground (which also shifts the rest of the frame 30 pixels down), the boards,
     * then drawForeground on top, with cursors, marks and dialogs after that. Each state's draw
     * method also reads the keys and changes gameState itself.
     */
    public void drawGameState(Graphics graphics) {
        switch (this.gameState) {
            case 0: {
                // setStory runs before drawStory, so a page change shows in the same frame.
                this.setStory(stage);
                this.drawStory(graphics);
                break;
            }
            case 7: {
                this.drawConfirmLayout(graphics);
                break;
            }
            case 6: {
                // States 4 to 6 scroll 224 pixels, which puts the player's own board at the left
                // of the screen.
                scrollX = 224;
                this.drawBackground(graphics);
                this.drawPlayerBoard(graphics);
                this.drawForeground(graphics);
                this.drawPlacementDone(graphics);
                break;
            }
            case 5: {
                scrollX = 224;
                this.drawBackground(graphics);
                // Before a kind is chosen, the selection panel is drawn over the board; after
                // that, the placement highlight is drawn under the units.
                if (this.piecePlaced) {
                    this.drawPieceCursor(graphics);
                }
                this.drawPlayerBoard(graphics);
                if (!this.piecePlaced) {
                    this.drawPieceSelect(graphics);
                }
                this.drawForeground(graphics);
                break;
            }
            case 4: {
                scrollX = 224;
                this.drawBackground(graphics);
                this.drawForeground(graphics);
                this.drawPlacementChoice(graphics);
                break;
            }
            // State 50 is the stage-1 briefing, drawn over the battle scene; drawDisguise moves on
            // to state 10.
            case 50: {
                this.drawBackground(graphics);
                this.drawEnemyBoard(graphics);
                this.drawPlayerBoard(graphics);
                this.drawForeground(graphics);
                this.drawDisguise(graphics);
                break;
            }
            case 15: {
                this.drawBackground(graphics);
                this.drawEnemyBoard(graphics);
                this.drawPlayerBoard(graphics);
                // While aiming, the strike's tick count is frozen and the player moves the strike
                // cursor. Once a target is chosen, runAirStrike advances the sequence every frame.
                if (!this.aiming) {
                    this.runAirStrike();
                } else {
                    this.moveTargetCursor();
                    this.drawTargetCursor(graphics);
                }
                this.drawForeground(graphics);
                this.drawShotMarks(graphics);
                if (this.showAirSupport) {
                    this.drawAirSupport(graphics);
                }
                if (this.showReport) {
                    this.drawReport(graphics);
                }
                // The plane is drawn last, on top of the dialogs.
                if (!this.planeFlying) break;
                this.drawPlaneFlyby(graphics);
                break;
            }
            case 20: {
                this.drawResult(graphics);
                break;
            }
            case 10: {
                // updateBattle runs before drawing so this frame already shows the result of its
                // step, including any change to scrollX or the shake.
                this.updateBattle();
                this.drawBackground(graphics);
                this.drawEnemyBoard(graphics);
                this.drawPlayerBoard(graphics);
                this.drawForeground(graphics);
                if (this.playerTurn) {
                    this.drawCursor(graphics);
                }
                this.drawShotMarks(graphics);
                if (this.fxVisible) {
                    this.drawFx(graphics);
                    ++this.blastFrame;
                }
                // A single hit shows no number; only a run of two or more does.
                if (!this.showHitCount || this.hitCount <= 1) break;
                this.drawHitCount(graphics);
            }
        }
    }

    /**
     * Moves through the story pages of the current stage. Fire or key 5 clears the page and moves
     * to the next step, then the stage's script fills the lines for the current step. This happens
     * on every frame. A script's last step sets gameState to 4 (placement choice), or, for stage
     * 6, opens name entry.
     */
    public void setStory(int stageNumber) {
        if (this.consumeKey((byte)14) || this.consumeKey((byte)5)) {
            this.clearStoryText();
            ++this.storyStep;
            // Without this, a held key would count as pressed on every frame and turn a page each
            // frame.
            this.clearKeys();
        }
        switch (stageNumber) {
            case 1: {
                this.storyPrologue();
                break;
            }
            case 2: {
                this.storyPart2();
                break;
            }
            case 3: {
                this.storyPart3();
                break;
            }
            case 4: {
                this.storyPart4();
                break;
            }
            case 5: {
                this.storyPart5();
                break;
            }
            case 6: {
                this.storyEpilogue();
            }
        }
    }

    /**
     * Resets the page before the next one is filled. storyTextY -10 and a line count of 0 stay in
     * effect only on pages that set no position of their own, such as map-only pages.
     */
    public void clearStoryText() {
        for (int i = 0; i < this.storyLines.length; ++i) {
            this.storyLines[i] = "";
        }
        this.storyRevealFrames = 0;
        this.storyLineCount = 0;
        this.storyTextX = 0;
        this.storyTextY = -10;
        this.storyArrowShown = false;
    }

    /**
     * Stage 1 script: three text pages, then the map page, then the start of fleet placement. The
     * page values are written again on every frame while the page shows. The last step frees the
     * map images, and setupBattle loads them again for the next stage.
     */
    public void storyPrologue() {
        switch (this.storyStep) {
            case 0: {
                this.showStoryScene = false;
                this.storyLines[0] = "\u5fb7\u519b\u5728\u5927\u897f\u6d0b\u5e03\u7f6e";
                this.storyLines[1] = "\u4e86\u4e25\u5bc6\u7684\u6d77\u4e0a\u58c1\u5792,";
                this.storyLines[2] = "\u4e25\u91cd\u5a01\u80c1\u82f1\u5409\u5229\u6d77\u5ce1";
                this.storyLines[3] = "\u548c\u8fd9\u4e2a\u5927\u897f\u6d0b\u6218\u533a\u3002";
                this.storyLines[4] = "\u58eb\u5175\u4eec\uff0c\u4e3a\u4e86\u76df\u519b";
                this.storyTextX = 10;
                this.storyTextY = 70;
                this.storyLineCount = 5;
                break;
            }
            case 1: {
                this.storyLines[0] = "\u7684\u8363\u8000\uff0c\u8ba9\u6211\u4eec";
                this.storyLines[1] = "\u524d\u8fdb\uff01\uff01\uff01";
                this.storyLines[2] = "\u5c06\u8fd9\u4e9b\u6d77\u4e0a\u72fc\u7fa4";
                this.storyLines[3] = "\u5f7b\u5e95\u6253\u6c89\u5230\u6d77\u5e95\u4e3a";
                this.storyLines[4] = "\u4e86\u6211\u4eec\u90a3\u4e9b\u5728\u6545\u571f";
                this.storyLines[5] = "\u627f\u53d7\u7740\u5de8\u5927";
                this.storyLines[6] = "\u82e6\u96be\u7684\u4eb2\u4eba\u4eec\uff01";
                this.storyTextX = 10;
                this.storyTextY = 56;
                this.storyLineCount = 7;
                break;
            }
            case 2: {
                this.storyLines[0] = "\u8fdb\u5165\u6700\u540e\u7684\u9635\u5730\uff01";
                this.storyLines[1] = "\u795d\u4f60\u4eec\u597d\u8fd0\uff01";
                this.storyTextX = 10;
                this.storyTextY = 98;
                this.storyLineCount = 2;
                break;
            }
            case 3: {
                // Map page: the lines are left empty by clearStoryText, so only the map and
                // markers show.
                this.showStoryScene = true;
                break;
            }
            case 4: {
                this.showStoryScene = false;
                mapImage = null;
                pointImage = null;
                point2Image = null;
                // storyStep stays at 4 until setupBattle resets it for the next stage.
                this.gameState = 4;
            }
        }
    }

    /**
     * Stage 2 shows only the map page before fleet placement. Its last step frees the map images
     * the same way storyPrologue does.
     */
    public void storyPart2() {
        switch (this.storyStep) {
            case 0: {
                this.showStoryScene = true;
                break;
            }
            case 1: {
                this.showStoryScene = false;
                mapImage = null;
                pointImage = null;
                point2Image = null;
                this.gameState = 4;
            }
        }
    }

    /**
     * The same two steps as storyPart2, for stage 3.
     */
    public void storyPart3() {
        switch (this.storyStep) {
            case 0: {
                this.showStoryScene = true;
                break;
            }
            case 1: {
                this.showStoryScene = false;
                mapImage = null;
                pointImage = null;
                point2Image = null;
                this.gameState = 4;
            }
        }
    }

    /**
     * The same two steps as storyPart2, for stage 4.
     */
    public void storyPart4() {
        switch (this.storyStep) {
            case 0: {
                this.showStoryScene = true;
                break;
            }
            case 1: {
                this.showStoryScene = false;
                mapImage = null;
                pointImage = null;
                point2Image = null;
                this.gameState = 4;
            }
        }
    }

    /**
     * Stage 5 script: six two-line dialog pages shown with the map and the two talk panels, each
     * placed at the top (y 4) or lower (y 174) by setStoryTextTop or setStoryTextBottom. Step 6
     * starts fleet placement.
     */
    public void storyPart5() {
        switch (this.storyStep) {
            case 0: {
                this.showStoryScene = true;
                this.storyLines[0] = "\u62a5\u544a\u957f\u5b98";
                this.storyLines[1] = "\u654c\u4eba\u603b\u90e8\u5df2\u88ab\u6467\u6bc1";
                this.setStoryTextTop();
                break;
            }
            case 1: {
                this.storyLines[0] = "\u63a5\u4e0b\u6765";
                this.storyLines[1] = "\u662f\u66f4\u6b8b\u9177\u7684\u6218\u6597";
                this.setStoryTextBottom();
                break;
            }
            case 2: {
                this.storyLines[0] = "\u5e72\u7684\u597d";
                this.storyLines[1] = "\u6d88\u706d\u4e86\u654c\u4eba\u4e3b\u529b";
                this.setStoryTextTop();
                break;
            }
            case 3: {
                this.storyLines[0] = "\u73b0\u5728\uff0c\u6211\u4eec\u548c\u654c\u4eba";
                this.storyLines[1] = "\u52bf\u5747\u529b\u654c";
                this.setStoryTextTop();
                break;
            }
            case 4: {
                this.storyLines[0] = "\u8fd9\u662f\u4e2a\u597d\u673a\u4f1a";
                // An empty second line is skipped when drawStory draws the page.
                this.storyLines[1] = "";
                this.setStoryTextBottom();
                break;
            }
            case 5: {
                this.storyLines[0] = "\u6218\u4e89\u5373\u5c06\u7ed3\u675f";
                this.storyLines[1] = "\u51fb\u8d25\u4ed6\u4eec\uff01";
                this.setStoryTextBottom();
                break;
            }
            case 6: {
                this.showStoryScene = false;
                mapImage = null;
                pointImage = null;
                point2Image = null;
                this.gameState = 4;
            }
        }
    }

    /**
     * Closing story, reached after stage 5 is won and stage becomes 6: two text pages, then name
     * entry for the campaign's score. showStoryScene stays false, so the stage tables are never
     * indexed with 6.
     */
    public void storyEpilogue() {
        switch (this.storyStep) {
            case 0: {
                this.showStoryScene = false;
                this.storyLines[0] = "\u6700\u7ec8";
                this.storyLines[1] = "\u6211\u4eec\u7684\u5973\u7687\u965b\u4e0b";
                this.storyLines[2] = "\u5c06\u4ee5\u6700\u7f8e\u4e3d\u7684";
                this.storyLines[3] = "\u5fae\u7b11\u8d50\u4e88\u6211\u4eec\u52c7\u58eb";
                this.storyLines[4] = "\u867d\u7136\u4e00\u5207\u8fdc\u6ca1\u6709\u7ed3\u675f";
                this.storyLines[5] = "\u548c\u5e73\u7ec8\u5c06\u964d\u4e34";
                this.storyTextX = 10;
                this.storyTextY = 70;
                this.storyLineCount = 6;
                break;
            }
            case 1: {
                this.storyLines[0] = "\u611f\u8c22\u60a8\u7684\u53c2\u6218";
                this.storyTextX = 10;
                this.storyTextY = 98;
                this.storyLineCount = 1;
                break;
            }
            case 2: {
                // After the final page, the name entry opens with stage 1 and no game in
                // progress, so "back to battle" is hidden again.
                stage = 1;
                // The screen changes from inside the game screen's own frame, and the following
                // frames paint name entry.
                this.setScreen((byte)10);
                this.menuIndex = 0;
                this.gameInProgress = false;
            }
        }
    }

    /**
     * Two-line dialog at the top, at x 40 beside the image that drawStory puts at (3, 3).
     */
    public void setStoryTextTop() {
        this.storyTextX = 40;
        this.storyTextY = 4;
        this.storyLineCount = 2;
    }

    /**
     * Two-line dialog starting at y 174, just below the 132-pixel map area, which ends at y 172.
     */
    public void setStoryTextBottom() {
        this.storyTextX = 40;
        this.storyTextY = 174;
        this.storyLineCount = 2;
    }

    /**
     * Draws the story page on black: the stage map if the page asks for it, then the text revealed
     * a little more each frame, then a blinking arrow once all the text is shown. The text clip
     * stays in force until the end of the frame.
     */
    public void drawStory(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        if (this.showStoryScene) {
            graphics.setClip(0, 0, 240, 320);
            // Stage 5 frames the page with the talk panels and two images at the top and bottom,
            // instead of the stage heading.
            if (stage == 5) {
                graphics.drawImage(this.talkImage, 0, 0, 0);
                graphics.drawImage(this.ren01Image, 3, 3, 0);
                graphics.drawImage(this.talkImage, 0, 282, 0);
                graphics.drawImage(this.ren02Image, 3, 285, 0);
            } else {
                graphics.drawString("\u6218\u573a " + stage, 120, 20, 17);
            }
            graphics.setColor(0, 120, 20);
            // Map area of 176 x 132 pixels starting at y 40; every position in stagePositions
            // falls inside it.
            graphics.fillRect(0, 40, 176, 132);
            graphics.setColor(0);
            switch (stage) {
                case 1: {
                    switch (this.storyStep) {
                        case 3: {
                            // Stage 1 shows its marker only on the map page (step 3), blinking on
                            // even frames.
                            if (Resources.frame % 2 != 0) break;
                            graphics.drawImage(this.pointImage, this.stagePositions[stage][0], this.stagePositions[stage][1], 3);
                            graphics.drawString(this.stageTitles[stage], this.stagePositions[stage][0], this.stagePositions[stage][1], 17);
                            graphics.drawString(this.stageSubtitles[stage], this.stagePositions[stage][0], this.stagePositions[stage][1] - 20, 17);
                            graphics.drawString(this.stageLocations[stage], this.stagePositions[stage][0], this.stagePositions[stage][1] - 40, 17);
                        }
                    }
                    break;
                }
                default: {
                    // Later stages show every earlier stage with the second marker image and blink
                    // the current one. The captions stack upward from the marker in steps of 20
                    // pixels.
                    for (byte i = 1; i < stage; ++i) {
                        graphics.drawImage(this.point2Image, this.stagePositions[i][0], this.stagePositions[i][1], 3);
                    }
                    if (Resources.frame % 2 != 0) break;
                    graphics.drawImage(this.pointImage, this.stagePositions[stage][0], this.stagePositions[stage][1], 3);
                    graphics.drawString(this.stageTitles[stage], this.stagePositions[stage][0], this.stagePositions[stage][1], 17);
                    graphics.drawString(this.stageSubtitles[stage], this.stagePositions[stage][0], this.stagePositions[stage][1] - 20, 17);
                    graphics.drawString(this.stageLocations[stage], this.stagePositions[stage][0], this.stagePositions[stage][1] - 40, 17);
                }
            }
        }
        // storyRevealFrames grows once per frame. The arrow appears two frames per line after the
        // page starts, for example after 11 frames for a 5-line page.
        if (++this.storyRevealFrames > this.storyLineCount << 1 && this.storyStep < 7) {
            this.storyArrowShown = true;
            if (Resources.frame % 2 == 0) {
                // The arrow sits just below the last line, 14 pixels per line: for example 70 + 5
                // * 14 - 2 = 138 on a five-line page starting at y 70.
                graphics.drawImage(this.pconImage, 230, this.storyTextY + this.storyLineCount * 14 - 2, 0);
            }
        }
        // the text is revealed by growing the clip height every frame
        graphics.setClip(0, this.storyTextY, 240, this.storyRevealFrames * 8);
        for (int i = 0; i < this.storyLines.length; ++i) {
            if (this.storyLines[i] == "") continue;
            // Line i is drawn at storyTextY + 14 * i with anchor LEFT | TOP, so blank slots keep
            // their spacing.
            graphics.drawString(this.storyLines[i], this.storyTextX, i * 14 + this.storyTextY, 20);
        }
    }

    /**
     * Stage-1 briefing box drawn over the battle scene. Fire or key 5 starts the battle in state
     * 10.
     */
    public void drawDisguise(Graphics graphics) {
        if (this.consumeKey((byte)14) || this.consumeKey((byte)5)) {
            this.gameState = 10;
            this.clearKeys();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 80, 240, 220);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u654c\u65b9\u8230\u961f\u4f2a\u88c5\u5f88", 20, 90, 20);
        graphics.drawString("\u5b8c\u7f8e\uff0c\u6211\u4eec\u9700\u8981\u6301", 20, 120, 20);
        graphics.drawString("\u7eed\u653b\u51fb\u74e6\u89e3\u4ed6\u4eec", 20, 150, 20);
        graphics.drawString("\u795d\u4f60\u4eec\u597d\u8fd0", 20, 180, 20);
        graphics.drawString("\u63095\u952e\u7ee7\u7eed", 120, 210, 17);
    }

    /**
     * Two-choice box for placing the fleet. The first choice (menuCursorY 123) lays out all ten
     * units at random and shows the result in state 6. The second loads the unit pictures and
     * arrows if they are missing, starts manual placement in state 5, and moves the highlight back
     * to the first row for the later confirm box.
     */
    public void drawPlacementChoice(Graphics graphics) {
        if (this.consumeKey((byte)14) || this.consumeKey((byte)5)) {
            if (this.menuCursorY == 123) {
                // placePlayerShips needs the empty grid and playerShipCount of 0 that setupBattle
                // left.
                this.placePlayerShips();
                this.gameState = 6;
            } else if (this.menuCursorY == 140) {
                if (unit01Image == null) {
                    unit01Image = BattleCanvas.loadImage("/unit01.png");
                    unit02Image = BattleCanvas.loadImage("/unit02.png");
                    unit03Image = BattleCanvas.loadImage("/unit03.png");
                    unit04Image = BattleCanvas.loadImage("/unit04.png");
                    pleftImage = BattleCanvas.loadImage("/pleft.png");
                    prightImage = BattleCanvas.loadImage("/pright.png");
                }
                this.gameState = 5;
                this.menuCursorY = 123;
            }
            this.clearKeys();
            return;
        }
        // Only up from the second row and down from the first change anything, so the highlight
        // always stays on one of the two rows.
        if (this.consumeKey((byte)11) && this.menuCursorY == 140) {
            this.menuCursorY = 123;
            this.clearKeys();
        }
        if (this.consumeKey((byte)13) && this.menuCursorY == 123) {
            this.menuCursorY = 140;
            this.clearKeys();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 95, 240, 75);
        graphics.setColor(0x666666);
        graphics.fillRect(20, this.menuCursorY, 200, 17);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u5e03\u7f6e\u8230\u961f", 120, 100, 17);
        graphics.drawString("\u81ea\u52a8", 120, 121, 17);
        graphics.drawString("\u624b\u52a8", 120, 138, 17);
        this.placementShown = true;
    }

    /**
     * Shown over the random layout in state 6. Fire or key 5 accepts it, scrolls back to the enemy
     * board and puts the cursor at (5, 5); key 7 clears the grid and lays out a new random fleet.
     */
    public void drawPlacementDone(Graphics graphics) {
        if (this.consumeKey((byte)14) || this.consumeKey((byte)5)) {
            // Stage 1 goes through the briefing (state 50) first; later stages start shooting at
            // once (state 10).
            this.gameState = stage == 1 ? (short)50 : (short)10;
            scrollX = 0;
            this.cursorY = 5;
            this.cursorX = 5;
            this.clearKeys();
            return;
        }
        if (this.consumeKey((byte)7)) {
            // resetPlayerGrid sets playerShipCount back to 0, which placePlayerShips needs to fill
            // slots 0 to 9.
            this.resetPlayerGrid();
            this.placePlayerShips();
            this.clearKeys();
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawString("5\u952e\u786e\u5b9a/7\u952e\u91cd\u7f6e", 120, 2, 17);
    }

    /**
     * Confirm box for manual placement (state 7), reached after the tenth unit or with key 1. With
     * all ten units placed, the choices are accept or start again. With fewer placed, the first
     * choice throws the layout away and the second goes back to placing where the player left off.
     * Either way the highlight ends on the first row.
     */
    public void drawConfirmLayout(Graphics graphics) {
        if (this.consumeKey((byte)14) || this.consumeKey((byte)5)) {
            if (this.menuCursorY == 123) {
                // With a full fleet, the first choice accepts the layout.
                if (playerShipCount == 10) {
                    if (unit01Image != null) {
                        unit01Image = null;
                        unit02Image = null;
                        unit03Image = null;
                        unit04Image = null;
                        pleftImage = null;
                        prightImage = null;
                    }
                    // Starts the battle the same way as drawPlacementDone, after dropping the unit
                    // pictures and arrows that only manual placement uses.
                    this.gameState = stage == 1 ? (short)50 : (short)10;
                    scrollX = 0;
                    this.cursorY = 5;
                    this.cursorX = 5;
                } else {
                    // With only part of the fleet placed, the first choice clears it and starts
                    // again from the 2 x 2 unit.
                    this.resetPlayerGrid();
                    this.initShipCounts();
                    this.piecePlaced = false;
                    this.unitIndex = 0;
                    this.gameState = 5;
                }
            } else if (this.menuCursorY == 140) {
                if (playerShipCount == 10) {
                    this.resetPlayerGrid();
                    this.initShipCounts();
                    this.piecePlaced = false;
                    this.confirmingPlacement = false;
                    this.unitIndex = 0;
                    this.gameState = 5;
                } else {
                    // Goes back to placing with the same counts and cursor state.
                    this.gameState = 5;
                }
                this.menuCursorY = 123;
            }
            this.clearKeys();
            return;
        }
        if (this.consumeKey((byte)11) && this.menuCursorY == 140) {
            this.menuCursorY = 123;
            this.clearKeys();
            return;
        }
        if (this.consumeKey((byte)13) && this.menuCursorY == 123) {
            this.menuCursorY = 140;
            this.clearKeys();
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 95, 240, 60);
        graphics.setColor(0x666666);
        graphics.fillRect(20, this.menuCursorY, 200, 17);
        graphics.setColor(0xFFFFFF);
        if (playerShipCount == 10) {
            graphics.drawString("\u786e\u5b9a\u5e03\u9635\u5417\uff1f", 120, 100, 17);
            graphics.drawString("\u662f\u7684", 120, 118, 17);
            graphics.drawString("\u91cd\u65b0\u5e03\u9635", 120, 134, 17);
        } else {
            graphics.drawString("\u91cd\u65b0\u5e03\u9635\u5417\uff1f", 120, 100, 17);
            graphics.drawString("\u662f\u7684", 120, 118, 17);
            graphics.drawString("\u4e0d\u4e86", 120, 134, 17);
        }
    }

    /**
     * Pause screen drawn on top of whatever the screen last showed; it does not clear first. Key
     * bit 18 returns to the menu with entry 1 preselected, and bit 17 returns to the game.
     */
    private void drawPause(Graphics graphics) {
        if (this.consumeKey((byte)18)) {
            this.setScreen((byte)3);
            this.menuIndex = 1;
        } else if (this.consumeKey((byte)17)) {
            this.setScreen((byte)4);
        }
        // All keys are cleared every frame, so nothing pressed here reaches the game.
        this.clearKeys();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(50, 60, 140, 25);
        graphics.fillRect(0, 301, 240, 1);
        graphics.setColor(0xBBBBBB);
        graphics.fillRect(0, 302, 240, 18);
        graphics.setColor(0);
        if (Resources.frame % 2 == 0) {
            graphics.drawString("\u6682\u505c", 120, 64, 17);
        }
        graphics.drawString("\u7ee7\u7eed", 0, 321, 36);
        graphics.drawString("\u9000\u51fa", 240, 321, 40);
    }

    /**
     * Draws the player's fleet on the board at enemyOriginX in three layers: revealed cells'
     * underlays, every placed unit, then revealed cells' overlays. Cells that are not revealed
     * draw nothing here.
     */
    public void drawPlayerBoard(Graphics graphics) {
        for (int i = 0; i < gridRows; ++i) {
            for (int j = 0; j < gridCols; ++j) {
                if (!playerGrid[i][j].revealed) continue;
                // playerGrid is drawn 14 columns to the right (worldWidth - gridRows), which puts
                // it on the board at enemyOriginX. Layer order matters: cell underlays first, then
                // ships, then cell overlays, so the overlays cover the hulls.
                playerGrid[i][j].drawUnder(graphics, this.worldWidth - gridRows + i, j);
            }
        }
        for (int i = 0; i < this.playerShips.length; ++i) {
            // Slots stay null until manual placement fills them.
            if (this.playerShips[i] == null) continue;
            this.playerShips[i].draw(graphics);
        }
        for (int i = 0; i < gridRows; ++i) {
            for (int j = 0; j < gridCols; ++j) {
                if (!playerGrid[i][j].revealed) continue;
                playerGrid[i][j].drawOver(graphics, this.worldWidth - gridRows + i, j);
            }
        }
    }

    /**
     * Runs one frame of placing a unit by hand: key 7 rotates it, its size is set from the shape,
     * it is kept inside the grid, then it is moved or placeShipStep runs. Every covered cell is
     * checked for free space and the highlight is drawn. Fire or key 5 starts placeShipStep only
     * if the check passed, and key 1 opens the confirm box (state 7).
     */
    public void drawPieceCursor(Graphics graphics) {
        if (this.consumeKey((byte)7)) {
            // Rotation swaps x and y for the 2- and 3-cell units; the single cell and the 2 x 2
            // square look the same either way.
            if (this.pieceType == 2) {
                this.pieceType = 3;
            } else if (this.pieceType == 3) {
                this.pieceType = 2;
            } else if (this.pieceType == 4) {
                this.pieceType = 5;
            } else if (this.pieceType == 5) {
                this.pieceType = 4;
            }
            this.clearKeys();
        }
        switch (this.pieceType) {
            case 1: {
                this.pieceIndex = 3;
                this.pieceOffsetX = this.pieceOffsetY = 0;
                this.pieceWidth = this.pieceHeight = 1;
                break;
            }
            case 2: {
                this.pieceIndex = 2;
                this.pieceOffsetX = 1;
                this.pieceOffsetY = 0;
                this.pieceWidth = 2;
                this.pieceHeight = 1;
                break;
            }
            case 3: {
                this.pieceIndex = 2;
                this.pieceOffsetX = 0;
                this.pieceOffsetY = 1;
                this.pieceWidth = 1;
                this.pieceHeight = 2;
                break;
            }
            case 4: {
                this.pieceIndex = 1;
                this.pieceOffsetX = 2;
                this.pieceOffsetY = 0;
                this.pieceWidth = 3;
                this.pieceHeight = 1;
                break;
            }
            case 5: {
                this.pieceIndex = 1;
                this.pieceOffsetX = 0;
                this.pieceOffsetY = 2;
                this.pieceWidth = 1;
                this.pieceHeight = 3;
                break;
            }
            case 6: {
                this.pieceIndex = 0;
                this.pieceOffsetX = 1;
                this.pieceOffsetY = 1;
                this.pieceWidth = 2;
                this.pieceHeight = 2;
            }
        }
        // Keeps the far end of the unit on the board. For example, a 3-cell unit along y (offset
        // 2) may have cursorY at most 10 - 2 - 1 = 7, covering rows 7 to 9. This also pulls the
        // unit back after a rotation that would push it past the edge.
        if (this.cursorY > gridCols - this.pieceOffsetY - 1) {
            this.cursorY = (short)(gridCols - this.pieceOffsetY - 1);
        }
        if (this.cursorX > gridRows - this.pieceOffsetX - 1) {
            this.cursorX = (short)(gridRows - this.pieceOffsetX - 1);
        }
        // While the unit is being set down, movement and keys wait.
        if (this.confirmingPlacement) {
            this.placeShipStep();
        } else {
            if (this.consumeKey((byte)11)) {
                if (this.cursorY > 0) {
                    --this.cursorY;
                }
            } else if (this.consumeKey((byte)13) && this.cursorY < gridCols - this.pieceOffsetY - 1) {
                ++this.cursorY;
            }
            if (this.consumeKey((byte)10)) {
                if (this.cursorX > 0) {
                    --this.cursorX;
                }
            } else if (this.consumeKey((byte)12) && this.cursorX < gridRows - this.pieceOffsetX - 1) {
                ++this.cursorX;
            }
            if (this.consumeKey((byte)14) || this.consumeKey((byte)5)) {
                if (this.canPlaceHere) {
                    this.confirmingPlacement = true;
                }
                this.clearKeys();
            }
            if (this.consumeKey((byte)1)) {
                this.gameState = 7;
                this.clearKeys();
            }
        }
        // Checks every cell the shape covers; the clamping above keeps all these indexes inside
        // the grid.
        switch (this.pieceType) {
            case 1: {
                if (playerGrid[this.cursorX][this.cursorY].free) {
                    this.canPlaceHere = true;
                    break;
                }
                this.canPlaceHere = false;
                break;
            }
            case 2: {
                if (playerGrid[this.cursorX][this.cursorY].free && playerGrid[this.cursorX + 1][this.cursorY].free) {
                    this.canPlaceHere = true;
                    break;
                }
                this.canPlaceHere = false;
                break;
            }
            case 3: {
                if (playerGrid[this.cursorX][this.cursorY].free && playerGrid[this.cursorX][this.cursorY + 1].free) {
                    this.canPlaceHere = true;
                    break;
                }
                this.canPlaceHere = false;
                break;
            }
            case 4: {
                if (playerGrid[this.cursorX][this.cursorY].free && playerGrid[this.cursorX + 1][this.cursorY].free && playerGrid[this.cursorX + 2][this.cursorY].free) {
                    this.canPlaceHere = true;
                    break;
                }
                this.canPlaceHere = false;
                break;
            }
            case 5: {
                if (playerGrid[this.cursorX][this.cursorY].free && playerGrid[this.cursorX][this.cursorY + 1].free && playerGrid[this.cursorX][this.cursorY + 2].free) {
                    this.canPlaceHere = true;
                    break;
                }
                this.canPlaceHere = false;
                break;
            }
            case 6: {
                if (playerGrid[this.cursorX][this.cursorY].free && playerGrid[this.cursorX + 1][this.cursorY].free && playerGrid[this.cursorX][this.cursorY + 1].free && playerGrid[this.cursorX + 1][this.cursorY + 1].free) {
                    this.canPlaceHere = true;
                    break;
                }
                this.canPlaceHere = false;
            }
        }
        // The clip is the unit's footprint, for example 48 x 16 pixels for a 3-cell unit along x.
        // Inside it the highlight strip moves left one pixel per animation frame, 0 to 3. x uses
        // enemyOriginX because playerGrid is drawn on that board, which scrollX 224 brings to
        // screen x 8.
        graphics.setClip((this.cursorX << 4) + enemyOriginX - scrollX, (this.cursorY << 4) + playerOriginY, 16 * this.pieceWidth, 16 * this.pieceHeight);
        if (this.canPlaceHere) {
            graphics.drawImage(this.selyImage, (this.cursorX << 4) + enemyOriginX - scrollX - Resources.frame, (this.cursorY << 4) + playerOriginY, 0);
        } else {
            graphics.drawImage(this.selnImage, (this.cursorX << 4) + enemyOriginX - scrollX - Resources.frame, (this.cursorY << 4) + playerOriginY, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("1\u952e\u53d6\u6d88/7\u952e\u65cb\u8f6c", 120, 190, 17);
    }

    /**
     * Sets the chosen unit down over five frames. Frame 1 creates the ship at the cursor in the
     * next slot and takes one from its kind's count. Frame 5 opens the confirm box when all ten
     * are placed, or else returns to choosing a kind; it then resets stepCounter.
     */
    public void placeShipStep() {
        ++this.stepCounter;
        switch (this.stepCounter) {
            case 1: {
                // playerShipCount is both the number placed so far and the next free slot, 0 to 9.
                this.playerShips[playerShipCount] = new PlayerShip(this.pieceType, this.cursorX, this.cursorY);
                --this.shipCounts[this.pieceIndex];
                ++playerShipCount;
                break;
            }
            case 5: {
                if (playerShipCount == 10) {
                    for (int i = 0; i < this.storyLines.length; ++i) {
                        if (this.storyLines[i] == "") continue;
                        this.storyLines[i] = "";
                    }
                    // The confirm box (state 7) then asks whether to keep the layout.
                    this.gameState = 7;
                } else {
                    this.piecePlaced = false;
                    this.confirmingPlacement = false;
                    // skip unit kinds that have none left
                    if (this.shipCounts[this.unitIndex] == 0) {
                        // Each check moves at most one step, wrapping at 4. For example, with
                        // unitIndex 3 and no single cells left it moves to 0, and on to 1 if the 2
                        // x 2 is also placed. Since fewer than ten units are placed, some kind
                        // still has units left, and three steps can reach any of the other kinds.
                        this.unitIndex = (this.unitIndex + 1) % 4;
                    }
                    if (this.shipCounts[this.unitIndex] == 0) {
                        this.unitIndex = (this.unitIndex + 1) % 4;
                    }
                    if (this.shipCounts[this.unitIndex] == 0) {
                        this.unitIndex = (this.unitIndex + 1) % 4;
                    } else {
                        this.unitIndex %= 4;
                    }
                }
                this.stepCounter = 0;
            }
        }
    }

    /**
     * Chooses which kind of unit to place next. Left and right move between the four kinds without
     * wrapping. Fire or key 5 picks the kind if any are left and puts it on the board at (4, 4).
     * The panel shows the kind's picture and name, 4 - unitIndex (its cell count, from 4 for the 2
     * x 2 down to 1 for a single) and how many remain.
     */
    public void drawPieceSelect(Graphics graphics) {
        if (this.consumeKey((byte)10)) {
            if (this.unitIndex > 0) {
                --this.unitIndex;
            }
        } else if (this.consumeKey((byte)12) && this.unitIndex < 3) {
            ++this.unitIndex;
        }
        if ((this.consumeKey((byte)14) || this.consumeKey((byte)5)) && this.shipCounts[this.unitIndex] > 0) {
            this.cursorY = this.cursorX = 4;
            this.piecePlaced = true;
        }
        this.clearKeys();
        // pieceType is set after the keys are read, so it already matches the chosen kind when
        // drawPieceCursor runs on the next frame. Kinds with two or three cells start along x, and
        // key 7 there turns them.
        switch (this.unitIndex) {
            case 0: {
                this.currentUnitImage = unit04Image;
                this.pieceType = 6;
                break;
            }
            case 1: {
                this.currentUnitImage = unit03Image;
                this.pieceType = 4;
                break;
            }
            case 2: {
                this.currentUnitImage = unit02Image;
                this.pieceType = 2;
                break;
            }
            case 3: {
                this.currentUnitImage = unit01Image;
                this.pieceType = 1;
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 40, 240, 60);
        graphics.drawImage(this.currentUnitImage, 20, 45, 0);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(Resources.text(Resources.unitNameIds[this.unitIndex]), 90, 45, 20);
        graphics.drawString("\u533a\u57df:" + (4 - this.unitIndex), 90, 62, 20);
        graphics.drawString("\u6570\u91cf:" + this.shipCounts[this.unitIndex], 90, 79, 20);
        if (this.unitIndex > 0) {
            graphics.drawImage(this.pleftImage, 10, 70, 3);
        }
        if (this.unitIndex < 3) {
            graphics.drawImage(this.prightImage, 230, 70, 3);
        }
    }

    public void updateBattle() {
        // The air strike is offered only on the player's own turn, only in stages 1 to 3, and only
        // after more than three enemy turns have come back to the player (enemyTurns). Each battle
        // grants ammo 1, so the strike runs at most once per battle.
        if (this.enemyTurns > 3 && this.playerTurn && this.ammo > 0 && stage < 4) {
            this.gameState = 15;
            --this.ammo;
        }
        if (this.playerTurn) {
            this.updateFiring();
        } else {
            this.updateEnemyFiring();
        }
        // The shake runs after the turn's step, so a hit made in this frame starts shaking in the
        // same frame.
        this.updateShake();
    }

    /**
     * The player's side of a battle frame. With no shot under way it moves the cursor. After fire
     * it plays a fixed sequence: frame 1 shows the firing strip, frame 7 hides it, frame 12
     * resolves the shot on enemyGrid, and frame 22 (about 2.2 seconds) calls afterShot and ends
     * the shot.
     */
    public void updateFiring() {
        if (this.firing) {
            ++this.stepCounter;
            switch (this.stepCounter) {
                case 1: {
                    fxImage = ptankFireImage;
                    this.fxVisible = true;
                    this.blastFrame = 0;
                    break;
                }
                case 7: {
                    this.fxVisible = false;
                    break;
                }
                case 12: {
                    // The shot lands at frame 12, after the firing strip has shown during frames 1
                    // to 6.
                    this.fireAtCursor();
                    break;
                }
                case 22: {
                    this.afterShot();
                    this.stepCounter = 0;
                    this.firing = false;
                    // showHitCount is cleared so the number shows only during the shot that raised
                    // it.
                    this.showHitCount = false;
                }
            }
        } else {
            this.moveCursor();
        }
    }

    /**
     * Draws the shot marks of both grids: the player's shots on the left board, and the computer's
     * shifted 14 columns onto the right board. They are drawn after the foreground.
     */
    public void drawShotMarks(Graphics graphics) {
        for (int i = 0; i < gridRows; ++i) {
            for (int j = 0; j < gridCols; ++j) {
                if (enemyGrid[i][j].marked) {
                    enemyGrid[i][j].drawMark(graphics, i, j);
                }
                if (!playerGrid[i][j].marked) continue;
                playerGrid[i][j].drawMark(graphics, this.worldWidth - gridRows + i, j);
            }
        }
    }

    /**
     * Shows the firing strip in a 49-pixel band at y 100, across the width of the screen.
     */
    public void drawFx(Graphics graphics) {
        graphics.setClip(0, 100, 240, 49);
        graphics.drawImage(fxImage, 0, 100, 0);
    }

    /**
     * Draws the run of hits as a number that rises one pixel per frame from the hit cell: above
     * the cursor on the player's turn, above aiTargetX/Y on the computer's. x is kept within 24 to
     * 140. The digit strip moves 11 pixels per digit value behind an 11 x 14 clip so that one
     * digit shows, and from 10 upward a second clip 11 pixels further left shows the tens; 12
     * shows 1 and 2.
     */
    public void drawHitCount(Graphics graphics) {
        int drawX;
        int drawY;
        if (this.playerTurn) {
            drawX = (this.cursorX << 4) + playerOriginX - scrollX;
            drawY = (this.cursorY << 4) + playerOriginY - this.stepCounter + 8;
        } else {
            drawX = (this.aiTargetX << 4) + playerOriginX;
            drawY = (this.aiTargetY << 4) + playerOriginY - this.stepCounter + 10;
        }
        if (drawX > 140) {
            drawX = 140;
        }
        if (drawX < 24) {
            drawX = 24;
        }
        // Anchor 6 is LEFT | VCENTER; anchor 10 below is RIGHT | VCENTER.
        graphics.drawImage(this.batterImage, drawX + 1, drawY, 6);
        graphics.setClip(drawX - 12, drawY - 7, 11, 14);
        graphics.drawImage(this.numImage, drawX - 1 + this.hitCount % 10 * 11, drawY, 10);
        if (this.hitCount >= 10) {
            graphics.setClip(drawX - 23, drawY - 7, 11, 14);
            graphics.drawImage(this.numImage, drawX - 12 + this.hitCount / 10 * 11, drawY, 10);
        }
    }

    /**
     * The computer's side of a battle frame, a fixed 24-frame sequence: frame 3 shows its firing
     * strip, frame 9 hides it, frame 14 takes the shot through aiTurn, and frame 24 calls
     * afterShot and restarts the count. If the turn did not change, the sequence starts again on
     * the next frame, so after a hit the computer shoots again.
     */
    public void updateEnemyFiring() {
        ++this.stepCounter;
        switch (this.stepCounter) {
            case 3: {
                fxImage = fireBackImage;
                this.fxVisible = true;
                this.blastFrame = 0;
                break;
            }
            case 9: {
                this.fxVisible = false;
                break;
            }
            case 14: {
                // The shot lands at frame 14, after the strip has shown during frames 3 to 8.
                this.aiTurn();
                break;
            }
            case 24: {
                this.afterShot();
                this.stepCounter = 0;
                this.showHitCount = false;
            }
        }
    }

    /**
     * The end-of-game check comes before the turn switch, so the last hit never hands the turn
     * over. A hit leaves playerTurn unchanged, so the same side shoots again and hitCount keeps
     * growing.
     */
    public void afterShot() {
        if (playerShipCount == 0 || enemyShipCount == 0) {
            // State 20 shows the result. The caller resets stepCounter right after this, so
            // drawResult counts its banner frames from 0.
            this.gameState = 20;
        } else if (!this.hitThisTurn) {
            // a miss passes the turn to the other side
            this.hitCount = 0;
            if (this.playerTurn) {
                this.playerTurn = false;
                // scrollX 224 brings the player's own board into view for the computer's shots,
                // and 0 brings the enemy board back.
                scrollX = 224;
            } else {
                // updateBattle compares enemyTurns against 3 to unlock the air strike
                this.playerTurn = true;
                scrollX = 0;
                ++this.enemyTurns;
            }
        }
    }

    /**
     * Moves the shot cursor over enemyGrid one cell per frame while a direction is held, within 0
     * to 9 on both axes. Fire or key 5 starts a shot only on a cell not yet revealed, and key 7
     * toggles the grid overlay.
     */
    public void moveCursor() {
        if (this.consumeKey((byte)11)) {
            if (this.cursorY > 0) {
                --this.cursorY;
            }
        } else if (this.consumeKey((byte)13) && this.cursorY < this.worldHeight - 1) {
            ++this.cursorY;
        }
        if (this.consumeKey((byte)10)) {
            if (this.cursorX > 0) {
                --this.cursorX;
            }
        } else if (this.consumeKey((byte)12) && this.cursorX < gridRows - 1) {
            ++this.cursorX;
        }
        if (this.consumeKey((byte)14) || this.consumeKey((byte)5)) {
            // A revealed cell takes no shot, so every shot lands on a new cell.
            if (!enemyGrid[this.cursorX][this.cursorY].revealed) {
                this.firing = true;
            }
            this.clearKeys();
        }
        if (this.consumeKey((byte)7)) {
            if (showGrid) {
                showGrid = false;
            } else {
                showGrid = true;
            }
            this.clearKeys();
        }
        // The view scrolls in whole 16-pixel columns so the cursor stays inside the ten columns on
        // screen. The cursor stops at the enemy board's last column, so scrollX stays 0 here.
        if (this.playerTurn) {
            if (this.cursorX - (scrollX >> 4) < 0) {
                scrollX = this.cursorX << 4;
            } else if (this.cursorX - (scrollX >> 4) >= 10) {
                scrollX = this.cursorX - 10 + 1 << 4;
            }
        }
    }

    /**
     * Resolves the player's shot. The cell is marked revealed, struck and marked, and each enemy
     * unit whose rectangle covers it gets a hit, a shake, a raised run count and hitThisTurn set
     * so the turn stays. A revealed cell changes nothing and leaves hitThisTurn false.
     */
    public void fireAtCursor() {
        this.hitThisTurn = false;
        if (!enemyGrid[this.cursorX][this.cursorY].revealed) {
            enemyGrid[this.cursorX][this.cursorY].revealed = true;
            enemyGrid[this.cursorX][this.cursorY].struck = true;
            enemyGrid[this.cursorX][this.cursorY].marked = true;
            for (int i = 0; i < this.enemyShips.length; ++i) {
                // Rectangle test. For example, a unit at (4, 2) that is 1 wide and 3 high is hit
                // when x is 4 and y is 2 to 4.
                if (this.cursorX < this.enemyShips[i].x || this.cursorX > this.enemyShips[i].x + this.enemyShips[i].width - 1 || this.cursorY < this.enemyShips[i].y || this.cursorY > this.enemyShips[i].y + this.enemyShips[i].height - 1) continue;
                this.enemyShips[i].hit();
                // shakeStep goes back to 0 so a new hit restarts the shake from its first offset.
                this.shakeStep = 0;
                this.shaking = true;
                this.hitThisTurn = true;
                ++this.hitCount;
                this.showHitCount = true;
            }
        }
    }

    /**
     * Takes one shake step per call: scrollY 2, then 0, then 1, then 0 and done. updateBattle
     * calls it in state 10 and runAirStrike in state 15, so a shake lasts four frames.
     */
    public void updateShake() {
        if (this.shaking) {
            // shakeStep is read and then raised; step 3 sets it back to 0 for the next shake.
            switch (this.shakeStep++) {
                case 0: {
                    scrollY = 2;
                    break;
                }
                case 1: {
                    scrollY = 0;
                    break;
                }
                case 2: {
                    scrollY = 1;
                    break;
                }
                case 3: {
                    scrollY = 0;
                    this.shakeStep = 0;
                    this.shaking = false;
                }
            }
        }
    }

    /**
     * Chooses how the computer aims: at random while not hunting, otherwise by the hunt mode in
     * aiMode. Each mode fires one shot; when a mode finds no cell, endHunt fires a random shot
     * instead.
     */
    public void aiTurn() {
        if (aiHunting) {
            switch (aiMode) {
                case 1: {
                    this.aiHuntShot();
                    break;
                }
                case 2: {
                    this.aiFollowShot();
                    break;
                }
                case 3: {
                    this.aiFinishShot();
                }
            }
        } else if (!aiHunting) {
            this.aiRandomShot();
        }
    }

    /**
     * Draws random cells until it finds one not yet revealed, reveals it and tests it against
     * every unit. A hit starts a hunt from that cell (mode 1) and keeps the turn.
     */
    public void aiRandomShot() {
        this.hitThisTurn = false;
        this.aiPicked = false;
        while (!this.aiPicked) {
            this.aiTargetX = Resources.random() % gridRows;
            this.aiTargetY = Resources.random() % gridCols;
            // Revealed cells are drawn again rather than shot twice.
            if (playerGrid[this.aiTargetX][this.aiTargetY].revealed) continue;
            playerGrid[this.aiTargetX][this.aiTargetY].revealed = true;
            playerGrid[this.aiTargetX][this.aiTargetY].struck = true;
            playerGrid[this.aiTargetX][this.aiTargetY].marked = true;
            this.aiPicked = true;
            for (int i = 0; i < this.playerShips.length; ++i) {
                if (this.aiTargetX < this.playerShips[i].x || this.aiTargetX > this.playerShips[i].x + this.playerShips[i].width - 1 || this.aiTargetY < this.playerShips[i].y || this.aiTargetY > this.playerShips[i].y + this.playerShips[i].height - 1) continue;
                // A hit stores the cell as lastHit, the centre that aiHuntShot searches around.
                aiHunting = true;
                aiMode = 1;
                this.lastHitX = this.aiTargetX;
                this.lastHitY = this.aiTargetY;
                this.playerShips[i].hit();
                this.shaking = true;
                this.hitThisTurn = true;
                ++this.hitCount;
                this.showHitCount = true;
            }
        }
    }

    /**
     * lastHit is the cell that started the hunt. When the chosen neighbour is off the board or
     * already revealed, the target stays on lastHit, which is revealed, and the loop draws another
     * direction until all four are blocked. A hit here switches to following mode 2 and records
     * the direction and the cell.
     */
    public void aiHuntShot() {
        this.hitThisTurn = false;
        this.aiPicked = false;
        // The target starts on lastHit itself, which is revealed. A blocked direction leaves it
        // there, so the check below counts that direction as blocked.
        this.aiTargetX = this.lastHitX;
        this.aiTargetY = this.lastHitY;
        // Bit d is set when direction d is found blocked; for example up and left blocked give 1 |
        // 8 = 9, and 15 means all four are blocked. A direction can be drawn again, which only
        // sets its bit again.
        int triedDirs = 0;
        while (!this.aiPicked) {
            // try a random neighbour of the last hit: 0 up, 1 right, 2 down, 3 left
            this.aiDir = (byte)(Resources.random() % 4);
            switch (this.aiDir) {
                case 0: {
                    if (this.lastHitY == 0 || playerGrid[this.aiTargetX][this.aiTargetY - 1].revealed) break;
                    this.aiTargetY = this.lastHitY - 1;
                    break;
                }
                case 1: {
                    if (this.lastHitX == gridRows - 1 || playerGrid[this.aiTargetX + 1][this.aiTargetY].revealed) break;
                    this.aiTargetX = this.lastHitX + 1;
                    break;
                }
                case 2: {
                    if (this.lastHitY == gridCols - 1 || playerGrid[this.aiTargetX][this.aiTargetY + 1].revealed) break;
                    this.aiTargetY = this.lastHitY + 1;
                    break;
                }
                case 3: {
                    if (this.lastHitX == 0 || playerGrid[this.aiTargetX - 1][this.aiTargetY].revealed) break;
                    this.aiTargetX = this.lastHitX - 1;
                }
            }
            if (playerGrid[this.aiTargetX][this.aiTargetY].revealed) {
                // all four sides of the first hit can be taken already
                triedDirs |= 1 << this.aiDir;
                if (triedDirs == 15) {
                    this.endHunt();
                    return;
                }
                continue;
            }
            playerGrid[this.aiTargetX][this.aiTargetY].revealed = true;
            playerGrid[this.aiTargetX][this.aiTargetY].struck = true;
            playerGrid[this.aiTargetX][this.aiTargetY].marked = true;
            this.aiFlag = false;
            for (int i = 0; i < this.playerShips.length; ++i) {
                if (this.aiTargetX < this.playerShips[i].x || this.aiTargetX > this.playerShips[i].x + this.playerShips[i].width - 1 || this.aiTargetY < this.playerShips[i].y || this.aiTargetY > this.playerShips[i].y + this.playerShips[i].height - 1) continue;
                aiMode = 2;
                // aiLastDir equal to aiDir sends aiFollowShot down its first branch, straight on.
                this.aiLastDir = this.aiDir;
                this.aiFollowX = this.aiTargetX;
                this.aiFollowY = this.aiTargetY;
                this.playerShips[i].hit();
                this.shaking = true;
                this.hitThisTurn = true;
                ++this.hitCount;
                this.showHitCount = true;
            }
            // A miss leaves aiMode at 1, so the next turn tries another side of the same first
            // hit.
            this.aiPicked = true;
        }
    }

    /**
     * Follows the line through the first hit (lastHit) and the second (aiFollow). aiDir stays the
     * direction of the second hit, and aiLastDir chooses the branch: equal means one step past
     * aiFollow, opposite means a jump two cells back from aiFollow to the far side of lastHit,
     * anything else a sideways step. For example, with lastHit (5, 5) and aiDir 1, aiFollow is (6,
     * 5): first try (7, 5); if it is revealed, aiLastDir becomes 3 and the target is (4, 5).
     */
    public void aiFollowShot() {
        this.hitThisTurn = false;
        this.aiPicked = false;
        this.aiTargetX = this.aiFollowX;
        this.aiTargetY = this.aiFollowY;
        int blockedPasses = 0;
        while (!this.aiPicked) {
            // A miss does not change aiLastDir. On the next turn the missed cell is revealed, so
            // the same branch turns around by itself.
            if (this.aiLastDir == this.aiDir) {
                // keep following the hit direction, turn around when blocked
                switch (this.aiDir) {
                    case 0: {
                        if (this.aiFollowY != 0 && !playerGrid[this.aiTargetX][this.aiTargetY - 1].revealed) {
                            this.aiTargetY = this.aiFollowY - 1;
                            break;
                        }
                        // Blocked straight on: the opposite direction makes the next pass take the
                        // jump branch.
                        this.aiLastDir = 2;
                        break;
                    }
                    case 1: {
                        if (this.aiFollowX != gridRows - 1 && !playerGrid[this.aiTargetX + 1][this.aiTargetY].revealed) {
                            this.aiTargetX = this.aiFollowX + 1;
                            break;
                        }
                        this.aiLastDir = 3;
                        break;
                    }
                    case 2: {
                        if (this.aiFollowY != gridCols - 1 && !playerGrid[this.aiTargetX][this.aiTargetY + 1].revealed) {
                            this.aiTargetY = this.aiFollowY + 1;
                            break;
                        }
                        this.aiLastDir = 0;
                        break;
                    }
                    case 3: {
                        if (this.aiFollowX != 0 && !playerGrid[this.aiTargetX - 1][this.aiTargetY].revealed) {
                            this.aiTargetX = this.aiFollowX - 1;
                            break;
                        }
                        this.aiLastDir = 1;
                        break;
                    }
                }
            } else if (this.aiLastDir == (this.aiDir + 2) % 4) {
                // reversed direction: jump two cells past the follow point
                switch (this.aiLastDir) {
                    case 0: {
                        if (this.aiFollowY > 1 && !playerGrid[this.aiTargetX][this.aiTargetY - 2].revealed) {
                            this.aiTargetY = this.aiFollowY - 2;
                            break;
                        }
                        // If the jump is blocked too, aiLastDir turns to a side, which the last
                        // branch handles.
                        this.aiLastDir = 1;
                        break;
                    }
                    case 1: {
                        if (this.aiFollowX < gridRows - 2 && !playerGrid[this.aiTargetX + 2][this.aiTargetY].revealed) {
                            this.aiTargetX = this.aiFollowX + 2;
                            break;
                        }
                        this.aiLastDir = 2;
                        break;
                    }
                    case 2: {
                        if (this.aiFollowY < gridCols - 2 && !playerGrid[this.aiTargetX][this.aiTargetY + 2].revealed) {
                            this.aiTargetY = this.aiFollowY + 2;
                            break;
                        }
                        this.aiLastDir = 3;
                        break;
                    }
                    case 3: {
                        if (this.aiFollowX > 1 && !playerGrid[this.aiTargetX - 2][this.aiTargetY].revealed) {
                            this.aiTargetX = this.aiFollowX - 2;
                            break;
                        }
                        this.aiLastDir = 0;
                        break;
                    }
                }
            } else {
                // Sideways steps from aiFollow. Each blocked side flips aiLastDir to the other
                // side; blockedPasses ends the loop.
                switch (this.aiLastDir) {
                    case 0: {
                        if (this.aiFollowY != 0 && !playerGrid[this.aiTargetX][this.aiTargetY - 1].revealed) {
                            this.aiTargetY = this.aiFollowY - 1;
                            break;
                        }
                        this.aiLastDir = 2;
                        break;
                    }
                    case 1: {
                        if (this.aiFollowX != gridRows - 1 && !playerGrid[this.aiTargetX + 1][this.aiTargetY].revealed) {
                            this.aiTargetX = this.aiFollowX + 1;
                            break;
                        }
                        this.aiLastDir = 3;
                        break;
                    }
                    case 2: {
                        if (this.aiFollowY != gridCols - 1 && !playerGrid[this.aiTargetX][this.aiTargetY + 1].revealed) {
                            this.aiTargetY = this.aiFollowY + 1;
                            break;
                        }
                        this.aiLastDir = 0;
                        break;
                    }
                    case 3: {
                        if (this.aiFollowX != 0 && !playerGrid[this.aiTargetX - 1][this.aiTargetY].revealed) {
                            this.aiTargetX = this.aiFollowX - 1;
                            break;
                        }
                        this.aiLastDir = 1;
                        break;
                    }
                }
            }
            if (playerGrid[this.aiTargetX][this.aiTargetY].revealed) {
                // Four blocked passes have tried the line both ways and both sides, and after
                // that the two sides would take turns for ever.
                if (++blockedPasses == 4) {
                    this.endHunt();
                    return;
                }
                continue;
            }
            playerGrid[this.aiTargetX][this.aiTargetY].revealed = true;
            playerGrid[this.aiTargetX][this.aiTargetY].struck = true;
            playerGrid[this.aiTargetX][this.aiTargetY].marked = true;
            for (int i = 0; i < this.playerShips.length; ++i) {
                if (this.aiTargetX < this.playerShips[i].x || this.aiTargetX > this.playerShips[i].x + this.playerShips[i].width - 1 || this.aiTargetY < this.playerShips[i].y || this.aiTargetY > this.playerShips[i].y + this.playerShips[i].height - 1) continue;
                // A third hit moves to mode 3. aiFollow keeps the second hit.
                aiMode = 3;
                this.playerShips[i].hit();
                this.shaking = true;
                this.hitThisTurn = true;
                ++this.hitCount;
                this.showHitCount = true;
            }
            this.aiPicked = true;
        }
    }

    /**
     * This mode is entered after the third hit in a line. Each call aims at the neighbour of the
     * first hit in direction aiLastDir, or ends the hunt when that cell is already revealed. A
     * hit keeps the turn through hitThisTurn, the same as in the other AI modes.
     */
    public void aiFinishShot() {
        this.hitThisTurn = false;
        this.aiPicked = false;
        while (!this.aiPicked) {
            // For example, lastHit (5, 5) with aiLastDir 1 gives (6, 5), and with aiLastDir 0
            // gives (5, 4).
            switch (this.aiLastDir) {
                case 0: {
                    this.aiTargetX = this.lastHitX;
                    this.aiTargetY = this.lastHitY - 1;
                    break;
                }
                case 1: {
                    this.aiTargetX = this.lastHitX + 1;
                    this.aiTargetY = this.lastHitY;
                    break;
                }
                case 2: {
                    this.aiTargetX = this.lastHitX;
                    this.aiTargetY = this.lastHitY + 1;
                    break;
                }
                case 3: {
                    this.aiTargetX = this.lastHitX - 1;
                    this.aiTargetY = this.lastHitY;
                }
            }
            if (playerGrid[this.aiTargetX][this.aiTargetY].revealed) {
                // A straight line of hits can run into a second ship, and then the neighbour
                // is already revealed.
                this.endHunt();
                return;
            }
            playerGrid[this.aiTargetX][this.aiTargetY].revealed = true;
            playerGrid[this.aiTargetX][this.aiTargetY].struck = true;
            playerGrid[this.aiTargetX][this.aiTargetY].marked = true;
            for (int i = 0; i < this.playerShips.length; ++i) {
                if (this.aiTargetX < this.playerShips[i].x || this.aiTargetX > this.playerShips[i].x + this.playerShips[i].width - 1 || this.aiTargetY < this.playerShips[i].y || this.aiTargetY > this.playerShips[i].y + this.playerShips[i].height - 1) continue;
                this.playerShips[i].hit();
                this.shaking = true;
                this.hitThisTurn = true;
                ++this.hitCount;
                this.showHitCount = true;
            }
            this.aiPicked = true;
        }
    }

    // the hunt has no cell left to try: it ends and this turn fires at random
    private void endHunt() {
        aiHunting = false;
        aiMode = 0;
        // The random shot can hit and start a new hunt in the same turn.
        this.aiRandomShot();
    }

    /**
     * Frames the cursor cell on the left board, one pixel outside its 16-pixel cell. On a cell not
     * yet shot it also plays the four-frame sela strip, choosing the frame by moving the strip up
     * 23 pixels per Resources.frame behind a 23 x 23 clip.
     */
    public void drawCursor(Graphics graphics) {
        graphics.drawImage(this.selImage, (this.cursorX << 4) + playerOriginX - scrollX - 1, (this.cursorY << 4) + playerOriginY - 1, 0);
        if (!enemyGrid[this.cursorX][this.cursorY].revealed) {
            graphics.setClip((this.cursorX << 4) + playerOriginX - scrollX - 3, (this.cursorY << 4) + playerOriginY - 3, 23, 23);
            graphics.drawImage(this.selaImage, (this.cursorX << 4) + playerOriginX - scrollX - 3, (this.cursorY << 4) + playerOriginY - 3 - Resources.frame * 23, 0);
        }
    }

    /**
     * Draws the stage scenery with scrollX and the shake offset applied, then the grid overlays on
     * both boards. The translate by 30 pixels stays in effect for everything drawn after it in the
     * same paint call, so boards, cursors and dialogs all sit 30 pixels lower on screen.
     */
    public void drawBackground(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.translate(0, 30);
        switch (stage) {
            case 1: {
                // 22 x 10 tiles of 22 pixels cover 484 x 220 pixels, which reaches past scrollX
                // 224 plus the 240-pixel screen (464).
                for (byte i = 0; i < 22; ++i) {
                    for (byte j = 0; j < 10; ++j) {
                        graphics.drawImage(groundImage, -scrollX + i * 22, scrollY + j * 22, 0);
                    }
                }
                // Three copies 176 pixels apart; stage 1 starts them 20 pixels further left.
                for (byte i = 0; i < 3; ++i) {
                    graphics.drawImage(this.treebgImage, -scrollX + i * 176 - 20, scrollY, 0);
                }
                break;
            }
            case 3: 
            case 5: {
                for (byte i = 0; i < 22; ++i) {
                    for (byte j = 0; j < 10; ++j) {
                        graphics.drawImage(groundImage, -scrollX + i * 22, scrollY + j * 22, 0);
                    }
                }
                for (byte i = 0; i < 3; ++i) {
                    graphics.drawImage(this.treebgImage, -scrollX + i * 176, scrollY, 0);
                }
                break;
            }
            case 2: 
            case 4: {
                graphics.setColor(74, 137, 223);
                // Stages 2 and 4 fill a flat colour instead of tiles, because groundImage is null
                // there.
                graphics.fillRect(0, 0, 240, 320);
                for (byte i = 0; i < 3; ++i) {
                    graphics.drawImage(this.treebgImage, -scrollX + i * 176, scrollY, 0);
                }
            }
        }
        if (showGrid) {
            // Both overlays use playerOriginY, 24, for their top edge.
            graphics.drawImage(this.matrixImage, playerOriginX - scrollX, playerOriginY + scrollY, 0);
            graphics.drawImage(this.matrixImage, enemyOriginX - scrollX, playerOriginY + scrollY, 0);
        }
    }

    /**
     * Draws the foreground over the boards: three treefg copies along the bottom, scrolled like
     * the background, then treefgback at the world's left edge over the top of the screen.
     */
    public void drawForeground(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (byte i = 0; i < 3; ++i) {
            // y 214 puts the bottom of a 106-pixel strip at 320 in the translated space.
            graphics.drawImage(this.treefgImage, -scrollX + i * 176, scrollY + 320 - 106, 0);
        }
        // The clip top is -30 because the translate from drawBackground is still in effect. In
        // that shifted space, -30 is screen row 0, so this clip covers the whole 240x320 screen
        // again. If drawBackground's translate changes, this offset and the -30 draw below must
        // change with it.
        graphics.setClip(0, -30, 240, 320);
        // treefgback moves with scrollX, so it leaves the screen as the view scrolls right.
        graphics.drawImage(treefgbackImage, -scrollX, -30, 0);
    }

    /**
     * Same three layers as drawPlayerBoard, but for the left board, with x unshifted.
     */
    public void drawEnemyBoard(Graphics graphics) {
        for (int i = 0; i < gridRows; ++i) {
            for (int j = 0; j < gridCols; ++j) {
                if (!enemyGrid[i][j].revealed) continue;
                enemyGrid[i][j].drawUnder(graphics, i, j);
            }
        }
        // Unlike the player's fleet loop in drawPlayerBoard, there is no null check here. Every
        // enemyShips slot must hold a ship before any battle state draws.
        for (int i = 0; i < this.enemyShips.length; ++i) {
            this.enemyShips[i].draw(graphics);
        }
        for (int i = 0; i < gridRows; ++i) {
            for (int j = 0; j < gridCols; ++j) {
                if (!enemyGrid[i][j].revealed) continue;
                enemyGrid[i][j].drawOver(graphics, i, j);
            }
        }
    }

    // Scripted air strike: radio dialogs, target selection, plane fly-by, then a
    // cross-shaped blast around the target that grows by one cell every two ticks.
    public void runAirStrike() {
        int idx;
        // The shake runs here because updateBattle, which normally runs it, is not called in state
        // 15.
        this.updateShake();
        // Timeline in ticks of about 100 ms: 1 the air-support dialog comes in, 30 it slides out
        // and the report dialog comes in, 60 the report slides out, 65 aiming starts and the count
        // holds until a target is chosen, 80 the plane starts, 90 the target cell is struck, 92 to
        // 108 the arms extend, and 120 the strike ends. Ticks without a case only advance the
        // count.
        switch (++this.stepCounter) {
            case 1: {
                this.showAirSupport = true;
                return;
            }
            case 30: {
                this.airSupportHiding = true;
                this.showReport = true;
                return;
            }
            case 60: {
                this.reportHiding = true;
                return;
            }
            case 65: {
                this.aiming = true;
                return;
            }
            case 80: {
                this.planeX = 240;
                // The plane flies 50 pixels above the target row; for targetY 5 that is 24 - 50 +
                // 80 = 54.
                this.planeY = playerOriginY - 50 + (this.targetY << 4);
                this.planeFlying = true;
                return;
            }
            case 90: {
                this.shaking = true;
                // Every cell in the blast is marked for drawShotMarks even if it was already
                // revealed. Only unrevealed cells are struck and tested against the units, so no
                // cell hits a unit twice.
                enemyGrid[this.targetX][this.targetY].marked = true;
                if (!enemyGrid[this.targetX][this.targetY].revealed) {
                    enemyGrid[this.targetX][this.targetY].revealed = true;
                    enemyGrid[this.targetX][this.targetY].struck = true;
                    for (idx = 0; idx < this.enemyShips.length; ++idx) {
                        if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                        this.enemyShips[idx].hit();
                    }
                }
                // Radius 1 is used at tick 92.
                ++this.strikeRadius;
                return;
            }
            case 92: {
                this.shaking = true;
                // Each arm is kept within 0 to 9. The radius reaches 9 at tick 108, so by then the
                // cross covers the whole row and column through the target, up to 19 cells. For
                // target (3, 7), the left arm reaches x 0 at radius 3 and the right arm reaches x
                // 9 at radius 6.
                if (this.targetX - this.strikeRadius >= 0) {
                    enemyGrid[this.targetX - this.strikeRadius][this.targetY].marked = true;
                    if (!enemyGrid[this.targetX - this.strikeRadius][this.targetY].revealed) {
                        enemyGrid[this.targetX - this.strikeRadius][this.targetY].revealed = true;
                        enemyGrid[this.targetX - this.strikeRadius][this.targetY].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX - this.strikeRadius < this.enemyShips[idx].x || this.targetX - this.strikeRadius > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetX + this.strikeRadius <= 9) {
                    enemyGrid[this.targetX + this.strikeRadius][this.targetY].marked = true;
                    if (!enemyGrid[this.targetX + this.strikeRadius][this.targetY].revealed) {
                        enemyGrid[this.targetX + this.strikeRadius][this.targetY].revealed = true;
                        enemyGrid[this.targetX + this.strikeRadius][this.targetY].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX + this.strikeRadius < this.enemyShips[idx].x || this.targetX + this.strikeRadius > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetY - this.strikeRadius >= 0) {
                    enemyGrid[this.targetX][this.targetY - this.strikeRadius].marked = true;
                    if (!enemyGrid[this.targetX][this.targetY - this.strikeRadius].revealed) {
                        enemyGrid[this.targetX][this.targetY - this.strikeRadius].revealed = true;
                        enemyGrid[this.targetX][this.targetY - this.strikeRadius].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY - this.strikeRadius < this.enemyShips[idx].y || this.targetY - this.strikeRadius > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetY + this.strikeRadius <= 9) {
                    enemyGrid[this.targetX][this.targetY + this.strikeRadius].marked = true;
                    if (!enemyGrid[this.targetX][this.targetY + this.strikeRadius].revealed) {
                        enemyGrid[this.targetX][this.targetY + this.strikeRadius].revealed = true;
                        enemyGrid[this.targetX][this.targetY + this.strikeRadius].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY + this.strikeRadius < this.enemyShips[idx].y || this.targetY + this.strikeRadius > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                ++this.strikeRadius;
                return;
            }
            case 94: {
                this.shaking = true;
                if (this.targetX - this.strikeRadius >= 0) {
                    enemyGrid[this.targetX - this.strikeRadius][this.targetY].marked = true;
                    if (!enemyGrid[this.targetX - this.strikeRadius][this.targetY].revealed) {
                        enemyGrid[this.targetX - this.strikeRadius][this.targetY].revealed = true;
                        enemyGrid[this.targetX - this.strikeRadius][this.targetY].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX - this.strikeRadius < this.enemyShips[idx].x || this.targetX - this.strikeRadius > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetX + this.strikeRadius <= 9) {
                    enemyGrid[this.targetX + this.strikeRadius][this.targetY].marked = true;
                    if (!enemyGrid[this.targetX + this.strikeRadius][this.targetY].revealed) {
                        enemyGrid[this.targetX + this.strikeRadius][this.targetY].revealed = true;
                        enemyGrid[this.targetX + this.strikeRadius][this.targetY].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX + this.strikeRadius < this.enemyShips[idx].x || this.targetX + this.strikeRadius > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetY - this.strikeRadius >= 0) {
                    enemyGrid[this.targetX][this.targetY - this.strikeRadius].marked = true;
                    if (!enemyGrid[this.targetX][this.targetY - this.strikeRadius].revealed) {
                        enemyGrid[this.targetX][this.targetY - this.strikeRadius].revealed = true;
                        enemyGrid[this.targetX][this.targetY - this.strikeRadius].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY - this.strikeRadius < this.enemyShips[idx].y || this.targetY - this.strikeRadius > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetY + this.strikeRadius <= 9) {
                    enemyGrid[this.targetX][this.targetY + this.strikeRadius].marked = true;
                    if (!enemyGrid[this.targetX][this.targetY + this.strikeRadius].revealed) {
                        enemyGrid[this.targetX][this.targetY + this.strikeRadius].revealed = true;
                        enemyGrid[this.targetX][this.targetY + this.strikeRadius].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY + this.strikeRadius < this.enemyShips[idx].y || this.targetY + this.strikeRadius > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                ++this.strikeRadius;
                return;
            }
            case 96: {
                this.shaking = true;
                if (this.targetX - this.strikeRadius >= 0) {
                    enemyGrid[this.targetX - this.strikeRadius][this.targetY].marked = true;
                    if (!enemyGrid[this.targetX - this.strikeRadius][this.targetY].revealed) {
                        enemyGrid[this.targetX - this.strikeRadius][this.targetY].revealed = true;
                        enemyGrid[this.targetX - this.strikeRadius][this.targetY].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX - this.strikeRadius < this.enemyShips[idx].x || this.targetX - this.strikeRadius > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetX + this.strikeRadius <= 9) {
                    enemyGrid[this.targetX + this.strikeRadius][this.targetY].marked = true;
                    if (!enemyGrid[this.targetX + this.strikeRadius][this.targetY].revealed) {
                        enemyGrid[this.targetX + this.strikeRadius][this.targetY].revealed = true;
                        enemyGrid[this.targetX + this.strikeRadius][this.targetY].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX + this.strikeRadius < this.enemyShips[idx].x || this.targetX + this.strikeRadius > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetY - this.strikeRadius >= 0) {
                    enemyGrid[this.targetX][this.targetY - this.strikeRadius].marked = true;
                    if (!enemyGrid[this.targetX][this.targetY - this.strikeRadius].revealed) {
                        enemyGrid[this.targetX][this.targetY - this.strikeRadius].revealed = true;
                        enemyGrid[this.targetX][this.targetY - this.strikeRadius].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY - this.strikeRadius < this.enemyShips[idx].y || this.targetY - this.strikeRadius > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetY + this.strikeRadius <= 9) {
                    enemyGrid[this.targetX][this.targetY + this.strikeRadius].marked = true;
                    if (!enemyGrid[this.targetX][this.targetY + this.strikeRadius].revealed) {
                        enemyGrid[this.targetX][this.targetY + this.strikeRadius].revealed = true;
                        enemyGrid[this.targetX][this.targetY + this.strikeRadius].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY + this.strikeRadius < this.enemyShips[idx].y || this.targetY + this.strikeRadius > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                ++this.strikeRadius;
                return;
            }
            // Ticks 98 and 100 share this step, with radius 4 and then 5.
            case 98:
            case 100: {
                this.shaking = true;
                if (this.targetX - this.strikeRadius >= 0) {
                    enemyGrid[this.targetX - this.strikeRadius][this.targetY].marked = true;
                    if (!enemyGrid[this.targetX - this.strikeRadius][this.targetY].revealed) {
                        enemyGrid[this.targetX - this.strikeRadius][this.targetY].revealed = true;
                        enemyGrid[this.targetX - this.strikeRadius][this.targetY].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX - this.strikeRadius < this.enemyShips[idx].x || this.targetX - this.strikeRadius > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetX + this.strikeRadius <= 9) {
                    enemyGrid[this.targetX + this.strikeRadius][this.targetY].marked = true;
                    if (!enemyGrid[this.targetX + this.strikeRadius][this.targetY].revealed) {
                        enemyGrid[this.targetX + this.strikeRadius][this.targetY].revealed = true;
                        enemyGrid[this.targetX + this.strikeRadius][this.targetY].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX + this.strikeRadius < this.enemyShips[idx].x || this.targetX + this.strikeRadius > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetY - this.strikeRadius >= 0) {
                    enemyGrid[this.targetX][this.targetY - this.strikeRadius].marked = true;
                    if (!enemyGrid[this.targetX][this.targetY - this.strikeRadius].revealed) {
                        enemyGrid[this.targetX][this.targetY - this.strikeRadius].revealed = true;
                        enemyGrid[this.targetX][this.targetY - this.strikeRadius].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY - this.strikeRadius < this.enemyShips[idx].y || this.targetY - this.strikeRadius > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetY + this.strikeRadius <= 9) {
                    enemyGrid[this.targetX][this.targetY + this.strikeRadius].marked = true;
                    if (!enemyGrid[this.targetX][this.targetY + this.strikeRadius].revealed) {
                        enemyGrid[this.targetX][this.targetY + this.strikeRadius].revealed = true;
                        enemyGrid[this.targetX][this.targetY + this.strikeRadius].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY + this.strikeRadius < this.enemyShips[idx].y || this.targetY + this.strikeRadius > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                ++this.strikeRadius;
                return;
            }
            case 102: {
                this.shaking = true;
                if (this.targetX - this.strikeRadius >= 0) {
                    enemyGrid[this.targetX - this.strikeRadius][this.targetY].marked = true;
                    if (!enemyGrid[this.targetX - this.strikeRadius][this.targetY].revealed) {
                        enemyGrid[this.targetX - this.strikeRadius][this.targetY].revealed = true;
                        enemyGrid[this.targetX - this.strikeRadius][this.targetY].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX - this.strikeRadius < this.enemyShips[idx].x || this.targetX - this.strikeRadius > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetX + this.strikeRadius <= 9) {
                    enemyGrid[this.targetX + this.strikeRadius][this.targetY].marked = true;
                    if (!enemyGrid[this.targetX + this.strikeRadius][this.targetY].revealed) {
                        enemyGrid[this.targetX + this.strikeRadius][this.targetY].revealed = true;
                        enemyGrid[this.targetX + this.strikeRadius][this.targetY].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX + this.strikeRadius < this.enemyShips[idx].x || this.targetX + this.strikeRadius > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetY - this.strikeRadius >= 0) {
                    enemyGrid[this.targetX][this.targetY - this.strikeRadius].marked = true;
                    if (!enemyGrid[this.targetX][this.targetY - this.strikeRadius].revealed) {
                        enemyGrid[this.targetX][this.targetY - this.strikeRadius].revealed = true;
                        enemyGrid[this.targetX][this.targetY - this.strikeRadius].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY - this.strikeRadius < this.enemyShips[idx].y || this.targetY - this.strikeRadius > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetY + this.strikeRadius <= 9) {
                    enemyGrid[this.targetX][this.targetY + this.strikeRadius].marked = true;
                    if (!enemyGrid[this.targetX][this.targetY + this.strikeRadius].revealed) {
                        enemyGrid[this.targetX][this.targetY + this.strikeRadius].revealed = true;
                        enemyGrid[this.targetX][this.targetY + this.strikeRadius].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY + this.strikeRadius < this.enemyShips[idx].y || this.targetY + this.strikeRadius > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                ++this.strikeRadius;
                return;
            }
            case 104: {
                this.shaking = true;
                if (this.targetX - this.strikeRadius >= 0) {
                    enemyGrid[this.targetX - this.strikeRadius][this.targetY].marked = true;
                    if (!enemyGrid[this.targetX - this.strikeRadius][this.targetY].revealed) {
                        enemyGrid[this.targetX - this.strikeRadius][this.targetY].revealed = true;
                        enemyGrid[this.targetX - this.strikeRadius][this.targetY].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX - this.strikeRadius < this.enemyShips[idx].x || this.targetX - this.strikeRadius > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetX + this.strikeRadius <= 9) {
                    enemyGrid[this.targetX + this.strikeRadius][this.targetY].marked = true;
                    if (!enemyGrid[this.targetX + this.strikeRadius][this.targetY].revealed) {
                        enemyGrid[this.targetX + this.strikeRadius][this.targetY].revealed = true;
                        enemyGrid[this.targetX + this.strikeRadius][this.targetY].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX + this.strikeRadius < this.enemyShips[idx].x || this.targetX + this.strikeRadius > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetY - this.strikeRadius >= 0) {
                    enemyGrid[this.targetX][this.targetY - this.strikeRadius].marked = true;
                    if (!enemyGrid[this.targetX][this.targetY - this.strikeRadius].revealed) {
                        enemyGrid[this.targetX][this.targetY - this.strikeRadius].revealed = true;
                        enemyGrid[this.targetX][this.targetY - this.strikeRadius].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY - this.strikeRadius < this.enemyShips[idx].y || this.targetY - this.strikeRadius > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetY + this.strikeRadius <= 9) {
                    enemyGrid[this.targetX][this.targetY + this.strikeRadius].marked = true;
                    if (!enemyGrid[this.targetX][this.targetY + this.strikeRadius].revealed) {
                        enemyGrid[this.targetX][this.targetY + this.strikeRadius].revealed = true;
                        enemyGrid[this.targetX][this.targetY + this.strikeRadius].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY + this.strikeRadius < this.enemyShips[idx].y || this.targetY + this.strikeRadius > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                ++this.strikeRadius;
                return;
            }
            case 106: {
                this.shaking = true;
                if (this.targetX - this.strikeRadius >= 0) {
                    enemyGrid[this.targetX - this.strikeRadius][this.targetY].marked = true;
                    if (!enemyGrid[this.targetX - this.strikeRadius][this.targetY].revealed) {
                        enemyGrid[this.targetX - this.strikeRadius][this.targetY].revealed = true;
                        enemyGrid[this.targetX - this.strikeRadius][this.targetY].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX - this.strikeRadius < this.enemyShips[idx].x || this.targetX - this.strikeRadius > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetX + this.strikeRadius <= 9) {
                    enemyGrid[this.targetX + this.strikeRadius][this.targetY].marked = true;
                    if (!enemyGrid[this.targetX + this.strikeRadius][this.targetY].revealed) {
                        enemyGrid[this.targetX + this.strikeRadius][this.targetY].revealed = true;
                        enemyGrid[this.targetX + this.strikeRadius][this.targetY].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX + this.strikeRadius < this.enemyShips[idx].x || this.targetX + this.strikeRadius > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetY - this.strikeRadius >= 0) {
                    enemyGrid[this.targetX][this.targetY - this.strikeRadius].marked = true;
                    if (!enemyGrid[this.targetX][this.targetY - this.strikeRadius].revealed) {
                        enemyGrid[this.targetX][this.targetY - this.strikeRadius].revealed = true;
                        enemyGrid[this.targetX][this.targetY - this.strikeRadius].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY - this.strikeRadius < this.enemyShips[idx].y || this.targetY - this.strikeRadius > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetY + this.strikeRadius <= 9) {
                    enemyGrid[this.targetX][this.targetY + this.strikeRadius].marked = true;
                    if (!enemyGrid[this.targetX][this.targetY + this.strikeRadius].revealed) {
                        enemyGrid[this.targetX][this.targetY + this.strikeRadius].revealed = true;
                        enemyGrid[this.targetX][this.targetY + this.strikeRadius].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY + this.strikeRadius < this.enemyShips[idx].y || this.targetY + this.strikeRadius > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                ++this.strikeRadius;
                return;
            }
            case 108: {
                this.shaking = true;
                if (this.targetX - this.strikeRadius >= 0) {
                    enemyGrid[this.targetX - this.strikeRadius][this.targetY].marked = true;
                    if (!enemyGrid[this.targetX - this.strikeRadius][this.targetY].revealed) {
                        enemyGrid[this.targetX - this.strikeRadius][this.targetY].revealed = true;
                        enemyGrid[this.targetX - this.strikeRadius][this.targetY].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX - this.strikeRadius < this.enemyShips[idx].x || this.targetX - this.strikeRadius > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetX + this.strikeRadius <= 9) {
                    enemyGrid[this.targetX + this.strikeRadius][this.targetY].marked = true;
                    if (!enemyGrid[this.targetX + this.strikeRadius][this.targetY].revealed) {
                        enemyGrid[this.targetX + this.strikeRadius][this.targetY].revealed = true;
                        enemyGrid[this.targetX + this.strikeRadius][this.targetY].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX + this.strikeRadius < this.enemyShips[idx].x || this.targetX + this.strikeRadius > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY < this.enemyShips[idx].y || this.targetY > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetY - this.strikeRadius >= 0) {
                    enemyGrid[this.targetX][this.targetY - this.strikeRadius].marked = true;
                    if (!enemyGrid[this.targetX][this.targetY - this.strikeRadius].revealed) {
                        enemyGrid[this.targetX][this.targetY - this.strikeRadius].revealed = true;
                        enemyGrid[this.targetX][this.targetY - this.strikeRadius].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY - this.strikeRadius < this.enemyShips[idx].y || this.targetY - this.strikeRadius > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                if (this.targetY + this.strikeRadius <= 9) {
                    enemyGrid[this.targetX][this.targetY + this.strikeRadius].marked = true;
                    if (!enemyGrid[this.targetX][this.targetY + this.strikeRadius].revealed) {
                        enemyGrid[this.targetX][this.targetY + this.strikeRadius].revealed = true;
                        enemyGrid[this.targetX][this.targetY + this.strikeRadius].struck = true;
                        for (idx = 0; idx < this.enemyShips.length; ++idx) {
                            if (this.targetX < this.enemyShips[idx].x || this.targetX > this.enemyShips[idx].x + this.enemyShips[idx].width - 1 || this.targetY + this.strikeRadius < this.enemyShips[idx].y || this.targetY + this.strikeRadius > this.enemyShips[idx].y + this.enemyShips[idx].height - 1) continue;
                            this.enemyShips[idx].hit();
                        }
                    }
                }
                // The radius goes back to 0 so a later strike starts again from the centre.
                this.strikeRadius = 0;
                return;
            }
            case 120: {
                // The strike begins on the first frame of the player's turn, so hitThisTurn still
                // holds the computer's miss that handed over that turn, and afterShot passes the
                // turn to the computer; the strike replaces the player's shot. The check below
                // repeats afterShot's end test so a finished battle is not overwritten with state
                // 10.
                this.afterShot();
                this.stepCounter = 0;
                this.aiming = false;
                if (playerShipCount == 0 || enemyShipCount == 0) {
                    this.gameState = 20;
                    return;
                }
                this.gameState = 10;
                return;
            }
        }
    }

    /**
     * Moves the strike cursor like moveCursor, but without scrolling. Fire or key 5 fixes the
     * target at the cursor and ends aiming; any cell can be chosen, revealed or not.
     */
    public void moveTargetCursor() {
        if (this.consumeKey((byte)11)) {
            if (this.cursorY > 0) {
                --this.cursorY;
            }
        } else if (this.consumeKey((byte)13) && this.cursorY < this.worldHeight - 1) {
            ++this.cursorY;
        }
        if (this.consumeKey((byte)10)) {
            if (this.cursorX > 0) {
                --this.cursorX;
            }
        } else if (this.consumeKey((byte)12) && this.cursorX < gridRows - 1) {
            ++this.cursorX;
        }
        if (this.consumeKey((byte)14) || this.consumeKey((byte)5)) {
            this.targetX = this.cursorX;
            this.targetY = this.cursorY;
            // Clearing aiming lets runAirStrike advance from tick 65 on the next frame.
            this.aiming = false;
            this.clearKeys();
        }
        if (this.consumeKey((byte)7)) {
            if (showGrid) {
                showGrid = false;
            } else {
                showGrid = true;
            }
            this.clearKeys();
        }
    }

    /**
     * Draws the selb strip the way drawCursor draws sela, then restores the full clip.
     */
    public void drawTargetCursor(Graphics graphics) {
        graphics.setClip((this.cursorX << 4) + playerOriginX - scrollX - 3, (this.cursorY << 4) + playerOriginY - 3, 23, 23);
        graphics.drawImage(this.selbImage, (this.cursorX << 4) + playerOriginX - scrollX - 3, (this.cursorY << 4) + playerOriginY - 3 - Resources.frame * 23, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Slides the top dialog in and out by changing airSupportOffset. Coming in it moves 6 pixels a
     * frame for 6 frames and then 2, ending at 38, where the panel drawn at offset - 38 sits at y
     * 0 and the text appears. Going out it steps 38, 32, ... 2, -4, then ends and sets the offset
     * to 0. airSupportTicks is zeroed while going out so the next showing slides in again.
     */
    public void drawAirSupport(Graphics graphics) {
        if (this.airSupportHiding) {
            if (this.airSupportOffset <= 0) {
                this.airSupportOffset = 0;
                this.showAirSupport = false;
                this.airSupportHiding = false;
            } else {
                this.airSupportOffset -= 6;
                this.airSupportTicks = 0;
            }
        } else if (this.airSupportTicks < 6) {
            ++this.airSupportTicks;
            this.airSupportOffset += 6;
        } else if (this.airSupportTicks < 7) {
            ++this.airSupportTicks;
            this.airSupportOffset += 2;
        }
        graphics.drawImage(this.talkImage, 0, this.airSupportOffset - 38, 0);
        graphics.drawImage(this.ren01Image, 3, this.airSupportOffset - 35, 0);
        if (this.airSupportTicks >= 7) {
            graphics.drawString("\u8bf7\u6c42\u7a7a\u4e2d\u652f\u63f4!", 40, 5, 20);
        }
    }

    /**
     * Same slide as drawAirSupport for the bottom dialog, whose panel rises from y 320 - 50 = 270
     * to 232 at offset 38.
     */
    public void drawReport(Graphics graphics) {
        if (this.reportHiding) {
            if (this.reportOffset <= 0) {
                this.reportOffset = 0;
                this.showReport = false;
                this.reportHiding = false;
            } else {
                this.reportOffset -= 6;
                this.reportTicks = 0;
            }
        } else if (this.reportTicks < 6) {
            ++this.reportTicks;
            this.reportOffset += 6;
        } else if (this.reportTicks < 7) {
            ++this.reportTicks;
            this.reportOffset += 2;
        }
        graphics.drawImage(this.talkImage, 0, 320 - this.reportOffset - 50, 0);
        graphics.drawImage(this.ren02Image, 3, 320 - this.reportOffset + 3 - 50, 0);
        if (this.reportTicks >= 7) {
            graphics.drawString("\u62a5\u544a\u76ee\u6807\u4f4d\u7f6e!", 40, 240, 20);
        }
    }

    /**
     * Moves the plane 15 pixels left per frame from x 240. After 21 frames x is 240 - 21 * 15 =
     * -75, below -60, and the fly-by ends.
     */
    public void drawPlaneFlyby(Graphics graphics) {
        this.planeX -= 15;
        graphics.drawImage(this.planeImage, this.planeX, this.planeY, 0);
        if (this.planeX < -60) {
            this.planeFlying = false;
        }
    }

    /**
     * The banner shows for 40 frames. A loss ends the game and opens the name entry. A win
     * advances the stage and replays its story from state 0.
     */
    public void drawResult(Graphics graphics) {
        // stepCounter starts at 0 here because the caller of afterShot reset it. Frames 1 to 39
        // draw the centred banner, loading it once.
        if (++this.stepCounter < 40) {
            if (playerShipCount == 0) {
                if (this.gamefailedImage == null) {
                    this.gamefailedImage = BattleCanvas.loadImage("/gamefailed.png");
                }
                graphics.drawImage(this.gamefailedImage, 120, 160, 3);
            } else {
                if (this.gameaccImage == null) {
                    this.gameaccImage = BattleCanvas.loadImage("/gameacc.png");
                }
                graphics.drawImage(this.gameaccImage, 120, 160, 3);
            }
        } else if (playerShipCount == 0) {
            // A loss ends the campaign: name entry opens, entry 0 is preselected for the menu, and
            // the game is no longer in progress, so the menu offers a new campaign.
            this.setScreen((byte)10);
            this.menuIndex = 0;
            this.gameInProgress = false;
        } else {
            // After stage 5 this becomes 6, whose story is the epilogue.
            ++stage;
            // setupBattle resets stepCounter, the boards and the fleets for the new stage, and
            // state 0 plays its story before placement.
            this.setupBattle();
            this.gameState = 0;
        }
    }

    /**
     * Starts a campaign with the score at 0. Later stages call setupBattle directly, so the score
     * is not reset between stages.
     */
    private void newBattle() {
        Resources.score = 0;
        this.setupBattle();
    }

    /**
     * Resets everything for one battle in the current stage: story page, both fleets and grids,
     * counts, layout values, cursor, scroll, turn, AI and air strike. It then loads the map images
     * if they were freed, and the stage's scenery. The enemy fleet is placed here; the player's is
     * placed later, in the placement states.
     */
    private void setupBattle() {
        this.storyStep = 0;
        // resetEnemyShips sets enemyShipCount to 0, which placeEnemyShips needs because it fills
        // slots starting from that count.
        this.resetEnemyShips();
        this.placeEnemyShips();
        this.resetPlayerGrid();
        this.initShipCounts();
        this.worldWidth = 24;
        this.worldHeight = 10;
        gridRows = 10;
        gridCols = 10;
        this.cursorY = this.cursorX = 5;
        scrollX = 0;
        scrollY = 0;
        playerOriginX = 8;
        // Same computation as in the constructor: 8 + 14 * 16 = 232.
        enemyOriginX = playerOriginX + ((this.worldWidth - gridRows) << 4);
        enemyOriginY = 24;
        playerOriginY = 24;
        this.stepCounter = 0;
        this.airSupportTicks = 0;
        this.reportTicks = 0;
        this.enemyTurns = 0;
        this.ammo = 1;
        this.hitCount = 0;
        this.showHitCount = false;
        this.showAirSupport = false;
        this.showReport = false;
        this.airSupportHiding = false;
        this.reportHiding = false;
        this.aiming = false;
        this.piecePlaced = false;
        this.confirmingPlacement = false;
        this.spareFlag = false;
        this.gameVariant = 1;
        showGrid = true;
        this.playerTurn = true;
        this.fxVisible = false;
        this.hitThisTurn = false;
        aiHunting = false;
        this.firing = false;
        // Each stage's story frees mapImage and the markers at its end, so these are loaded again
        // here when mapImage is null.
        if (this.mapImage == null) {
            this.mapImage = BattleCanvas.loadImage("/map.png");
            this.pointImage = BattleCanvas.loadImage("/point.png");
            this.point2Image = BattleCanvas.loadImage("/point2.png");
            this.pconImage = BattleCanvas.loadImage("/pcon.png");
            treefgbackImage = BattleCanvas.loadImage("/treefgback.png");
        }
        // Stages 1, 3 and 5 use tiled ground, and stages 2 and 4 draw a flat sea colour in
        // drawBackground instead. For a stage above 5, no case matches and the previous images are
        // kept.
        switch (stage) {
            case 1: {
                groundImage = BattleCanvas.loadImage("/ground.png");
                this.treebgImage = BattleCanvas.loadImage("/treebg.png");
                this.treefgImage = BattleCanvas.loadImage("/treefg.png");
                break;
            }
            case 3: 
            case 5: {
                // Clearing the references first lets the old images be collected while the new
                // ones load.
                groundImage = null;
                this.treebgImage = null;
                this.treefgImage = null;
                groundImage = BattleCanvas.loadImage("/ground2.png");
                this.treebgImage = BattleCanvas.loadImage("/treebg.png");
                this.treefgImage = BattleCanvas.loadImage("/treefg.png");
                break;
            }
            case 2: 
            case 4: {
                groundImage = null;
                this.treebgImage = null;
                this.treefgImage = null;
                this.treebgImage = BattleCanvas.loadImage("/treebg.png");
                this.treefgImage = BattleCanvas.loadImage("/treefg.png");
            }
        }
    }

    // loads one group of images per frame so the loading bar can advance
    private void loadLevelImagesStep() {
        // Each step loads its group only when the group's first image is still null, so a second
        // campaign's loading screen passes through the steps without loading again. Step 10 has no
        // group. Step 12 ends loading by setting gameState 0, the first story page, and loaded.
        switch (this.loadStep) {
            case 0: {
                if (this.matrixImage != null) break;
                this.matrixImage = BattleCanvas.loadImage("/matrix.png");
                break;
            }
            case 1: {
                if (ptank41Image != null) break;
                ptank41Image = BattleCanvas.loadImage("/ptank41.png");
                ptank42hImage = BattleCanvas.loadImage("/ptank42h.png");
                ptank42vImage = BattleCanvas.loadImage("/ptank42v.png");
                ptank43hImage = BattleCanvas.loadImage("/ptank43h.png");
                ptank43vImage = BattleCanvas.loadImage("/ptank43v.png");
                ptank44Image = BattleCanvas.loadImage("/ptank44.png");
                break;
            }
            case 2: {
                if (tank51Image != null) break;
                tank51Image = BattleCanvas.loadImage("/tank51.png");
                tank52hImage = BattleCanvas.loadImage("/tank52h.png");
                tank52vImage = BattleCanvas.loadImage("/tank52v.png");
                tank53hImage = BattleCanvas.loadImage("/tank53h.png");
                tank53vImage = BattleCanvas.loadImage("/tank53v.png");
                tank54Image = BattleCanvas.loadImage("/tank54.png");
                break;
            }
            case 3: {
                if (ptank51Image != null) break;
                ptank51Image = BattleCanvas.loadImage("/ptank51.png");
                ptank52hImage = BattleCanvas.loadImage("/ptank52h.png");
                ptank52vImage = BattleCanvas.loadImage("/ptank52v.png");
                ptank53hImage = BattleCanvas.loadImage("/ptank53h.png");
                ptank53vImage = BattleCanvas.loadImage("/ptank53v.png");
                ptank54Image = BattleCanvas.loadImage("/ptank54.png");
                break;
            }
            case 4: {
                if (hitGroundImage != null) break;
                hitGroundImage = BattleCanvas.loadImage("/hitground.png");
                break;
            }
            case 5: {
                if (this.selImage != null) break;
                this.selImage = BattleCanvas.loadImage("/sel.png");
                this.selnImage = BattleCanvas.loadImage("/seln.png");
                this.selyImage = BattleCanvas.loadImage("/sely.png");
                this.selaImage = BattleCanvas.loadImage("/sela.png");
                this.selxImage = BattleCanvas.loadImage("/selx.png");
                this.selbImage = BattleCanvas.loadImage("/selb.png");
                break;
            }
            case 6: {
                if (ptankFireImage != null) break;
                ptankFireImage = BattleCanvas.loadImage("/ptankfire.png");
                fireBackImage = BattleCanvas.loadImage("/fireback.png");
                break;
            }
            case 7: {
                if (craterImages[0] != null) break;
                for (byte i = 0; i < craterImages.length; ++i) {
                    // Builds the names crater01.png to crater03.png from i + 1.
                    craterImages[i] = BattleCanvas.loadImage("/crater0" + (i + 1) + ".png");
                }
                break;
            }
            case 8: {
                if (fireBack01Image != null) break;
                fireBack01Image = BattleCanvas.loadImage("/fireback01.png");
                fireImage = BattleCanvas.loadImage("/fire.png");
                bombImage = BattleCanvas.loadImage("/bomb.png");
                brushImage = BattleCanvas.loadImage("/brush.png");
                break;
            }
            case 9: {
                if (this.talkImage != null) break;
                this.talkImage = BattleCanvas.loadImage("/talk.png");
                this.ren01Image = BattleCanvas.loadImage("/ren01.png");
                this.ren02Image = BattleCanvas.loadImage("/ren02.png");
                this.planeImage = BattleCanvas.loadImage("/plane.png");
                break;
            }
            case 11: {
                if (this.numImage != null) break;
                this.numImage = BattleCanvas.loadImage("/num.png");
                this.batterImage = BattleCanvas.loadImage("/batter.png");
                break;
            }
            case 12: {
                // gameState 0 makes the game screen open on the story.
                this.gameState = 0;
                this.loaded = true;
                break;
            }
        }
    }

    /**
     * Counts per kind for manual placement: one 2 x 2, two of length 3, three of length 2, four
     * singles, ten units in all. This is the same mix that placePlayerShips and placeEnemyShips
     * lay out.
     */
    public void initShipCounts() {
        this.shipCounts[0] = 1;
        this.shipCounts[1] = 2;
        this.shipCounts[2] = 3;
        this.shipCounts[3] = 4;
    }

    /**
     * Gives playerGrid fresh cells, empties every player slot and sets the count to 0, the state
     * that both placement paths start from.
     */
    public void resetPlayerGrid() {
        for (int i = 0; i < gridRows; ++i) {
            for (int j = 0; j < gridCols; ++j) {
                playerGrid[i][j] = new Cell();
            }
        }
        for (int i = 0; i < this.playerShips.length; ++i) {
            this.playerShips[i] = null;
        }
        playerShipCount = 0;
    }

    /**
     * Empties the enemy slots and count; in setupBattle, placeEnemyShips fills slots 0 to 9 right
     * after.
     */
    public void resetEnemyShips() {
        for (int i = 0; i < this.playerShips.length; ++i) {
            this.enemyShips[i] = null;
        }
        enemyShipCount = 0;
    }

    // random layout: one 2x2 unit, two of length 3, three of length 2, four single cells
    public void placePlayerShips() {
        // Kinds are placed largest first. Each loop keeps trying random anchors until the cells it
        // checks are free.
        int singlesPlaced = 0;
        int pairsPlaced = 0;
        int triplesPlaced = 0;
        int squaresPlaced = 0;
        while (squaresPlaced < 1) {
            // The anchor ranges keep the whole unit on the board: % (gridRows - 1) gives 0 to 8
            // for the 2 x 2, so x + 1 is at most 9, and three cells along x use anchors 0 to 7.
            int cellX = Resources.random() % (gridRows - 1);
            int cellY = Resources.random() % (gridCols - 1);
            if (!playerGrid[cellX][cellY].free) continue;
            // Only the anchor cell's shipType is set here.
            playerGrid[cellX][cellY].shipType = 6;
            // The first unit goes in slot playerShipCount, which is 0 after resetPlayerGrid.
            this.playerShips[playerShipCount] = new PlayerShip((short)6, cellX, cellY);
            ++squaresPlaced;
        }
        while (triplesPlaced < 2) {
            // A coin flip chooses along x (shape 4) or along y (shape 5).
            if (Resources.random() % 2 == 0) {
                int cellX = Resources.random() % (gridRows - 2);
                int cellY = Resources.random() % gridCols;
                if (!(playerGrid[cellX][cellY].free && playerGrid[cellX + 1][cellY].free && playerGrid[cellX + 2][cellY].free)) continue;
                playerGrid[cellX][cellY].shipType = 4;
                // The count is raised before indexing, so the two 3-cell units take slots 1 and 2,
                // the 2-cell units 3 to 5 and the singles 6 to 9.
                this.playerShips[++playerShipCount] = new PlayerShip((short)4, cellX, cellY);
                ++triplesPlaced;
                continue;
            }
            int cellX = Resources.random() % gridRows;
            int cellY = Resources.random() % (gridCols - 2);
            if (!(playerGrid[cellX][cellY].free && playerGrid[cellX][cellY + 1].free && playerGrid[cellX][cellY + 2].free)) continue;
            playerGrid[cellX][cellY].shipType = 5;
            this.playerShips[++playerShipCount] = new PlayerShip((short)5, cellX, cellY);
            ++triplesPlaced;
        }
        while (pairsPlaced < 3) {
            if (Resources.random() % 2 == 0) {
                int cellX = Resources.random() % (gridRows - 1);
                int cellY = Resources.random() % gridCols;
                if (!(playerGrid[cellX][cellY].free && playerGrid[cellX + 1][cellY].free)) continue;
                playerGrid[cellX][cellY].shipType = 2;
                this.playerShips[++playerShipCount] = new PlayerShip((short)2, cellX, cellY);
                ++pairsPlaced;
                continue;
            }
            int cellX = Resources.random() % gridRows;
            int cellY = Resources.random() % (gridCols - 1);
            if (!(playerGrid[cellX][cellY].free && playerGrid[cellX][cellY + 1].free)) continue;
            playerGrid[cellX][cellY].shipType = 3;
            this.playerShips[++playerShipCount] = new PlayerShip((short)3, cellX, cellY);
            ++pairsPlaced;
        }
        while (singlesPlaced < 4) {
            int cellX = Resources.random() % gridRows;
            int cellY = Resources.random() % gridCols;
            if (!playerGrid[cellX][cellY].free) continue;
            playerGrid[cellX][cellY].shipType = 1;
            this.playerShips[++playerShipCount] = new PlayerShip((short)1, cellX, cellY);
            ++singlesPlaced;
        }
        // The count goes from 9, the last slot index, to 10, the number of units.
        ++playerShipCount;
    }

    /**
     * Same layout as placePlayerShips on a newly built enemyGrid. It fills enemyShips 0 to 9 and
     * leaves enemyShipCount at 10.
     */
    public void placeEnemyShips() {
        int singlesPlaced = 0;
        int pairsPlaced = 0;
        int triplesPlaced = 0;
        int squaresPlaced = 0;
        // The grid is rebuilt here, so the free checks below see only this layout.
        for (int i = 0; i < gridRows; ++i) {
            for (int j = 0; j < gridCols; ++j) {
                enemyGrid[i][j] = new Cell();
            }
        }
        while (squaresPlaced < 1) {
            int cellX = Resources.random() % (gridRows - 1);
            int cellY = Resources.random() % (gridCols - 1);
            if (!enemyGrid[cellX][cellY].free) continue;
            enemyGrid[cellX][cellY].shipType = 6;
            this.enemyShips[enemyShipCount] = new EnemyShip((short)6, cellX, cellY);
            ++squaresPlaced;
        }
        while (triplesPlaced < 2) {
            if (Resources.random() % 2 == 0) {
                int cellX = Resources.random() % (gridRows - 2);
                int cellY = Resources.random() % gridCols;
                if (!(enemyGrid[cellX][cellY].free && enemyGrid[cellX + 1][cellY].free && enemyGrid[cellX + 2][cellY].free)) continue;
                enemyGrid[cellX][cellY].shipType = 4;
                this.enemyShips[++enemyShipCount] = new EnemyShip((short)4, cellX, cellY);
                ++triplesPlaced;
                continue;
            }
            int cellX = Resources.random() % gridRows;
            int cellY = Resources.random() % (gridCols - 2);
            if (!(enemyGrid[cellX][cellY].free && enemyGrid[cellX][cellY + 1].free && enemyGrid[cellX][cellY + 2].free)) continue;
            enemyGrid[cellX][cellY].shipType = 5;
            this.enemyShips[++enemyShipCount] = new EnemyShip((short)5, cellX, cellY);
            ++triplesPlaced;
        }
        while (pairsPlaced < 3) {
            if (Resources.random() % 2 == 0) {
                int cellX = Resources.random() % (gridRows - 1);
                int cellY = Resources.random() % gridCols;
                if (!(enemyGrid[cellX][cellY].free && enemyGrid[cellX + 1][cellY].free)) continue;
                enemyGrid[cellX][cellY].shipType = 2;
                this.enemyShips[++enemyShipCount] = new EnemyShip((short)2, cellX, cellY);
                ++pairsPlaced;
                continue;
            }
            int cellX = Resources.random() % gridRows;
            int cellY = Resources.random() % (gridCols - 1);
            if (!(enemyGrid[cellX][cellY].free && enemyGrid[cellX][cellY + 1].free)) continue;
            enemyGrid[cellX][cellY].shipType = 3;
            this.enemyShips[++enemyShipCount] = new EnemyShip((short)3, cellX, cellY);
            ++pairsPlaced;
        }
        while (singlesPlaced < 4) {
            int cellX = Resources.random() % gridRows;
            int cellY = Resources.random() % gridCols;
            if (!enemyGrid[cellX][cellY].free) continue;
            enemyGrid[cellX][cellY].shipType = 1;
            this.enemyShips[++enemyShipCount] = new EnemyShip((short)1, cellX, cellY);
            ++singlesPlaced;
        }
        ++enemyShipCount;
    }

    /**
     * Sound setting screen. Key bit 17 or fire keeps the current choice, and bit 18 restores the
     * value saved on entry. Left turns sound on and right turns it off, moving the red marker
     * between x 123 and 140. Resources.soundOn changes at once, so it already holds when the
     * screen is left.
     */
    public void drawSettings(Graphics graphics) {
        if (this.consumeKey((byte)17) || this.consumeKey((byte)14)) {
            this.setScreen((byte)3);
            this.clearKeys();
            return;
        }
        if (this.consumeKey((byte)18)) {
            // Cancel puts back the setting saved by activateMenuItem.
            Resources.soundOn = this.savedSound;
            this.setScreen((byte)3);
            this.clearKeys();
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (this.consumeKey((byte)10) && this.menuCursorY == 140) {
            Resources.soundOn = true;
            this.menuCursorY = 123;
            this.clearKeys();
        }
        if (this.consumeKey((byte)12) && this.menuCursorY == 123) {
            Resources.soundOn = false;
            this.menuCursorY = 140;
            this.clearKeys();
        }
        graphics.setColor(0x15341C);
        graphics.fillRect(0, 74, 240, 60);
        graphics.setColor(0xFF0000);
        // Here menuCursorY is the marker's x, so 123 and 140 also stand for on and off.
        graphics.fillRect(this.menuCursorY, 100, 15, 20);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(Resources.text(Resources.labelIds[2]), 120, 79, 17);
        graphics.drawString(Resources.text(17), 100, 99, 17);
        graphics.drawString(Resources.text(25), 129, 99, 17);
        graphics.drawString(Resources.text(26), 148, 99, 17);
        graphics.setColor(0);
        graphics.fillRect(0, 304, 240, 16);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u786e\u5b9a", 2, 315, 36);
        graphics.drawString("\u53d6\u6d88", 238, 315, 40);
    }

    /**
     * Shows the top five names and scores, 25 pixels apart: rank at x 10, name at x 40 and score
     * right-aligned at x 230 (anchor 24, RIGHT | TOP). Key bit 17, 18 or fire returns to the menu.
     */
    protected void drawRankings(Graphics graphics) {
        if (this.consumeKey((byte)18) || this.consumeKey((byte)17) || this.consumeKey((byte)14)) {
            this.setScreen((byte)3);
            this.clearKeys();
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(Resources.text(3), 120, 10, 17);
        // Only ranks 1 to 5 are shown; slot 5, the sixth, holds the newest score and is not shown.
        for (int i = 0; i < 5; ++i) {
            graphics.drawString(String.valueOf(i + 1), 10, 60 + i * 25, 20);
            graphics.drawString(this.playerNames[i], 40, 60 + i * 25, 20);
            graphics.drawString(String.valueOf(this.scores[i]), 230, 60 + i * 25, 24);
        }
    }

    // quicksort by score, highest first, keeping names in step
    private void sortRanking(int low, int high) {
        int i = low;
        int j = high;
        // The pivot is the first score of the range. i moves past larger scores and j past smaller
        // ones, the pair is swapped and both move on, and then the two parts are sorted
        // recursively. Names are swapped along with their scores so each stays with its own.
        int pivot = this.scores[i];
        while (i < j) {
            while (this.scores[i] > pivot) {
                ++i;
            }
            while (this.scores[j] < pivot) {
                --j;
            }
            if (i <= j) {
                int tmp = this.scores[i];
                this.scores[i] = this.scores[j];
                this.scores[j] = tmp;
                String name = this.playerNames[i];
                this.playerNames[i] = this.playerNames[j];
                this.playerNames[j] = name;
                ++i;
                --j;
            }
        }
        // The recursion stops on parts of one entry, where j is not above low or i not below high.
        if (j > low) {
            this.sortRanking(low, j);
        }
        if (i < high) {
            this.sortRanking(i, high);
        }
    }

    /**
     * Reads the stored ranking: five pairs of name (readUTF) and score (readInt), in the order
     * saveRanking writes them. With no record the defaults stay. If reading fails part way, the
     * pairs read so far are kept and the rest stay as they were.
     */
    protected void loadRanking() {
        byte[] data = Resources.record(true, null, "rank");
        if (data != null) {
            try {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                for (int i = 0; i < 5; ++i) {
                    this.playerNames[i] = dataInputStream.readUTF();
                    this.scores[i] = dataInputStream.readInt();
                }
                byteArrayInputStream.close();
                dataInputStream.close();
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Sorts all six entries so the new one in slot 5 moves to its place, then writes only the
     * first five. For example, with the default scores and a new score of 500 in slot 5, the order
     * becomes 1000, 800, 600, 500, 400, 200, and 200 is not saved.
     */
    protected void saveRanking() {
        this.sortRanking(0, this.playerNames.length - 1);
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < 5; ++i) {
                dataOutputStream.writeUTF(this.playerNames[i]);
                dataOutputStream.writeInt(this.scores[i]);
            }
            Resources.record(false, byteArrayOutputStream.toByteArray(), "rank");
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Draws the three name letters at x 100, 115 and 130, with the one at nameCursor blinking off
     * on odd frames. The 7 x 4 keyboard puts entry i in column i % 7 and row i / 7, at x 15 + 22 *
     * column and y 50 + 30 * row; for example entry 26 is at (125, 140). The selected entry is
     * white and the rest orange.
     */
    protected void drawNameEntry(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(255, 157, 17);
        graphics.drawString(Resources.text(21), 15, 15, 20);
        for (int i = 0; i < 3; ++i) {
            if (i != this.nameCursor || Resources.frame % 2 == 0) {
                graphics.drawChar(this.nameBuffer[i], 100 + i * 15, 15, 20);
            }
        }
        // 7x4 on-screen keyboard: A-Z, blank, delete
        for (int i = 0; i < 28; ++i) {
            if (i == this.keyboardCursor) {
                graphics.setColor(0xFFFFFF);
            }
            switch (i) {
                case 26: {
                    graphics.drawChar('_', 15 + i % 7 * 22, 50 + i / 7 * 30, 20);
                    break;
                }
                case 27: {
                    // Entry 27 is a text label, started 6 pixels further left than the letters.
                    graphics.drawString(Resources.text(23), 9 + i % 7 * 22, 50 + i / 7 * 30, 20);
                    break;
                }
                default: {
                    graphics.drawChar((char)('A' + i), 15 + i % 7 * 22, 50 + i / 7 * 30, 20);
                }
            }
            if (i != this.keyboardCursor) continue;
            graphics.setColor(255, 157, 17);
        }
        graphics.setColor(0xFFFF00);
        graphics.drawString(Resources.text(22), 10, 315, 36);
        graphics.drawString(Resources.text(19), 230, 315, 40);
    }

    /**
     * Handles name entry from keyPressed. Key bit 17, 19 or 5 presses the selected key. Bit 18
     * saves: the name and Resources.score go into ranking slot 5, the ranking is sorted and
     * stored, and the rankings screen opens. Direction keys move over the keyboard, wrapping
     * around.
     */
    protected void handleNameEntry() {
        if (this.consumeKey((byte)17) || this.consumeKey((byte)19) || this.consumeKey((byte)5)) {
            switch (this.keyboardCursor) {
                case 26: {
                    // The blank entry writes '_' at the current position and moves right, up to
                    // position 2.
                    this.nameBuffer[this.nameCursor] = '_';
                    if (this.nameCursor < 2) {
                        ++this.nameCursor;
                        break;
                    }
                    break;
                }
                case 27: {
                    // Entry 27 moves back one position without erasing; the next letter overwrites
                    // that position.
                    if (this.nameCursor <= 0) break;
                    --this.nameCursor;
                    break;
                }
                default: {
                    // Entry i writes the letter 'A' + i, for example 2 writes 'C'. At position 2
                    // the cursor stays, so the next letter replaces the last one.
                    this.nameBuffer[this.nameCursor] = (char)(this.keyboardCursor + 'A');
                    if (this.nameCursor < 2) {
                        ++this.nameCursor;
                    }
                }
            }
        } else if (this.consumeKey((byte)18)) {
            // The screen changes before nameBuffer is dropped, so later frames paint the rankings,
            // not the name entry with a null buffer.
            this.setScreen((byte)9);
            this.playerNames[this.playerNames.length - 1] = String.valueOf(this.nameBuffer);
            this.scores[this.scores.length - 1] = Resources.score;
            this.saveRanking();
            this.nameBuffer = null;
        } else if (this.consumeKey((byte)10)) {
            // Left and right step one entry and wrap between 0 and 27.
            --this.keyboardCursor;
            if (this.keyboardCursor < 0) {
                this.keyboardCursor = 27;
            }
        } else if (this.consumeKey((byte)12)) {
            ++this.keyboardCursor;
            if (this.keyboardCursor >= 28) {
                this.keyboardCursor = 0;
            }
        } else if (this.consumeKey((byte)11)) {
            // Up and down move a whole row of 7 and wrap over the 28 entries: up from 3 gives -4 +
            // 28 = 24, and down from 25 gives 32 - 28 = 4.
            this.keyboardCursor -= 7;
            if (this.keyboardCursor < 0) {
                this.keyboardCursor += 28;
            }
        } else if (this.consumeKey((byte)13)) {
            this.keyboardCursor += 7;
            if (this.keyboardCursor >= 28) {
                this.keyboardCursor -= 28;
            }
        }
        this.clearKeys();
    }

    /**
     * Creates the MIDI player from fight.mid and realizes and prefetches it straight away, so
     * playMusic can start it without loading. On a failure the message is printed; musicPlayer
     * stays null if creation itself failed.
     */
    protected void loadMusic() {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/fight.mid");
            this.musicPlayer = Manager.createPlayer(inputStream, "audio/midi");
            this.musicPlayer.realize();
            this.musicPlayer.prefetch();
            inputStream.close();
        }
        catch (Exception exception) {
            System.out.println("sound create fail");
        }
    }

    /**
     * Starts playback only when the player is not already playing. A failed start is ignored, and
     * the next call from drawGame tries again.
     */
    public void playMusic() {
        if (this.musicPlayer == null) {
            return;
        }
        if (this.musicPlayer.getState() != Player.STARTED) {
            try {
                this.musicPlayer.start();
            }
            catch (MediaException mediaException) {
            }
        }
    }

    /**
     * Stops a playing player and rewinds it to the start, so the next playMusic begins the piece
     * from the top. setScreen calls this for every screen except the game.
     */
    public void stopMusic() {
        if (this.musicPlayer == null) {
            return;
        }
        if (this.musicPlayer.getState() == Player.STARTED) {
            try {
                this.musicPlayer.stop();
                this.musicPlayer.setMediaTime(0L);
            }
            catch (MediaException mediaException) {
            }
        }
    }
}
