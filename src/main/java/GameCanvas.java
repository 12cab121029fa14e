/*
 * Runs a small full-screen game as a state machine: the static state value picks what paint()
 * draws and what each pass of the run() loop updates, and changeState() moves between states,
 * first doing exit work for the old state (freeing images, resetting scene fields, advancing
 * quests) and then entry work for the new one (music, images). keyPressed() records each key and
 * handles menus, movement and scene input, while run() turns a held direction key into map steps
 * through updatePlayer(). Stepping onto a negative cell of the shared collision grid opens that
 * scene, whose text lines, two-option prompts and item lists come from GameData, and
 * handleAction() applies each confirmed choice to the static stats. Day transitions autosave to a
 * record store through day 29 and scatter two scene markers on the grid, and the game ends on an
 * ending screen after a win, exhausted stamina or the end of the month.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Game progress (stats, day, phase, scene, quest states and the current state) is held in static
 * fields, so every instance shares it; drawing and input details of the current screen are
 * instance fields.
 */
public final class GameCanvas extends Canvas implements Runnable {

    ZWFRZMIDlet midlet;
    GameData gameData;
    Thread thread;
    Random random;
    /**
     * Walkable grid cells (collision value 0) found at construction, encoded row * 100 + col;
     * placeMerchantAndThugs() draws the merchant's cell from them.
     */
    Vector emptyCells;
    /**
     * Grid cells holding collision value 2 at construction, the pool for the thugs' scene marker.
     */
    Vector thugsCells;
    /**
     * Help text already split into display lines by wrapText(); drawList() scrolls through it.
     */
    Vector textLines = new Vector();
    /**
     * Every text layout below is measured in this font's height.
     */
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private RecordStore recordStore = null;
    /**
     * Target length of one run() pass in milliseconds; the loop sleeps for whatever part of it the
     * frame did not use.
     */
    long frameInterval = 30L;
    /**
     * Frames since the last changeState(). In states 14 and 15 the first five frames show the
     * reading screen: frame 0 frees images and frame 4 loads the new ones. In state 11 it times
     * the story card, which moves on once the count passes 30.
     */
    int loadTick = 0;
    long frameStart;
    final int lineHeight = font.getHeight();
    /**
     * Current screen. Values used here: -100 boot, 0 title, 1 main menu, 4 help, 6 quit, 11 story
     * card, 12 in-game menu, 13 status, 14 map, 15 scene, 16 day transition, 17 ending, 18 intro,
     * 19 the screen after the intro, 20 the waiting screen of the background loader.
     */
    static int state = -100;
    /**
     * State before the latest changeState(); help (4) and status (13) return to it, and -100 here
     * marks the first boot pass in run().
     */
    int prevState = -100;
    /**
     * Scene being shown, a negative collision-grid value. It starts at -4, so the story card leads
     * into that scene, and it is set to 0 whenever state 15 is left.
     */
    static int sceneId = -4;
    /**
     * Player stats, read and changed by handleAction(), by the quest rewards in changeState() and
     * by the end-of-scene checks in run().
     */
    static int literary = 10;
    static int martial = 10;
    static int money = 1000;
    static int favor = 50;
    static int stamina = 100;
    /**
     * Game phase: 0 while the opening scene plays, 1 for normal days, 2 after winning at scene -4,
     * 3 once the month has passed. run(), changeState() and the transition screens branch on it.
     */
    static int phase = 0;
    /**
     * Day counter, raised in drawDayTransition() only during phase 1; the first transition after
     * the opening scene moves it from 0 to 1.
     */
    static int day = 0;
    /**
     * Scene visits counted today. run() returns to the map only while this is 2 or less after its
     * increment, so the third counted visit ends the day.
     */
    static int turns = 0;
    /**
     * Screen position where the player stays while the map scrolls instead; updatePlayer()
     * compares playerX and playerY with these.
     */
    final int centerX;
    final int centerY;
    /**
     * Row of playerSprites to draw: updatePlayer() sets 0 for up, 1 for right, 2 for down and 3
     * for left.
     */
    int playerDir = 0;
    int animFrame = 0;
    /**
     * playerSprites[direction][frame] gives the index into playerImages; frames run 0 to 3 through
     * nextFrame().
     */
    int[][] playerSprites;
    /**
     * Player position on screen in pixels. Map pixel coordinates are playerX - scrollX and playerY
     * - scrollY - 16, which is what canMove() and the scene check use.
     */
    int playerX;
    int playerY;
    /**
     * Map offset in pixels, moved in 8-pixel steps and kept between -192 and 0 horizontally and
     * between -224 and 0 vertically: a 20 by 20 grid of 16-pixel cells is 320 pixels, the view
     * shows 128 by 96, and 320 - 128 = 192, 320 - 96 = 224.
     */
    int scrollX;
    int scrollY;
    /**
     * Scroll offset copied at the start of each held step, before the move. Leaving a scene
     * restores scroll to it, so the view goes back to where it was one step before the scene
     * opened; the player's screen position is not restored.
     */
    int savedScrollX;
    int savedScrollY;
    /**
     * True while a direction key is down on the map; run() calls updatePlayer() every frame, which
     * takes one 8-pixel step per frame while this stays true. keyReleased(), showNotify() and
     * hideNotify() clear it.
     */
    boolean keyHeld = false;
    /**
     * Map layers from MapData, indexed [row][col]. groundLayer holds 1-based tile numbers and is
     * drawn for each visible cell; objectLayer and overLayer use 0 for empty and 1-based image
     * numbers otherwise.
     */
    int[][] groundLayer;
    int[][] objectLayer;
    int[][] overLayer;
    /**
     * Walkability grid: 1 blocks movement, 0 is free, 2 marks thug candidates, and negative values
     * are scene ids that open state 15 when stepped onto.
     */
    int[][] collisionLayer;
    /**
     * Raw key code of the last press, cleared once something acts on it. Codes 20, 21 and 22 are
     * compared by absolute value, so either sign counts: 22 backs out of help, status, the game
     * menu and states 19 and 20 and quits from the title, 21 opens the game menu on the map and
     * leaves the ending, and 20 advances scene text.
     */
    static int lastKey;
    /**
     * Game action of the last key from getGameAction(); updatePlayer() keeps stepping in this
     * direction while keyHeld is set.
     */
    static int lastAction;
    /**
     * Index 2 is the sound toggle, whose label is rewritten from soundOn. gameMenuItems copies
     * references out of this array when it is built, so a later write to mainMenuItems[2] does not
     * show up in gameMenuItems; each array's label is updated on its own.
     */
    String[] mainMenuItems = {"开始游戏", "读取进度", "音效：开", "游戏帮助", "退出游戏"};
    String[] gameMenuItems = {"重新游戏", mainMenuItems[1], mainMenuItems[2], mainMenuItems[3], "查看状态", mainMenuItems[4]};
    /**
     * Each "_" marks a line break for wrapText().
     */
    String helpText = "        少年你和青楼女子金莲相好，财主王员外也看上了金莲并想纳她为妾。你能够凑至足够的赎身钱，顺利地娶到金莲么？_      （自动保存前一天记录）__按键说明：_方向键或数字2、4、6、8键:四方向移动_中间确认键：对话_左软键:菜单/确定_右软键：取消";
    /**
     * Names in the same order as the rows of itemStats.
     */
    static final String[] itemNames = {
        "精气丹", "十全粉", "断续膏", "六味散", "水粉", "锦囊", "红玉镯", "金凤钗", "夜明珠",
        "袜子", "羊皮卷", "诗集", "宋词集", "秘笈", "洗髓经", "金手指"
    };
    /**
     * One row per item: [0] price, [1] count owned, [2] the amount the item adds when given or
     * used (favor at scene -4; stamina, literary or martial at scene -1). Rows 10 and 15 have no
     * third entry, and the branches that read [2] never reach them. Counts change through shop
     * rows that are these same arrays, and they are saved with the game.
     */
    static int[][] itemStats = {
        {400, 0, 20}, {700, 0, 35}, {550, 0, 30}, {100, 0, -90}, {100, 0, 1}, {300, 0, 2}, {1000, 0, 5}, {1000, 0, 10}, {2000, 0, 20},
        {100, 0, -10}, {500, 0}, {1000, 0, 10}, {3000, 0, 20}, {1000, 0, 10}, {3000, 0, 20}, {9999, 0}
    };
    Image background;
    Image[] tileImages;
    Image[] objectImages;
    Image[] overImages;
    Image[] playerImages;
    Image[] eventImages;
    Image[] animImages;
    Image dialogIcon;
    Image frameImage;
    Image topPanelImage;
    Image sideImage;
    Image specialImage;
    Image shadowImage;
    Image bottomPanel;
    Image cursorImage;
    /**
     * Index of the current line in GameData.getEventTexts(sceneId) while in a scene, and of the
     * current pair of intro lines in state 18; passing a scene's last line ends that scene in
     * run().
     */
    static int menuIndex = 0;
    /**
     * Speaker style of the current line, picked in drawStatusPanel(): 100 draws a narrator label,
     * 50 a thugs label, 10 the dialog icon, and any other value indexes eventImages.
     */
    int eventType;
    /**
     * Flips every frame in state 15 and picks which half of cursorImage the blinking continue
     * marker shows.
     */
    int blinkState = 0;
    /**
     * Selected row of the open item list; shopScroll is the first of the four visible rows.
     */
    static int shopIndex = 0;
    int shopScroll = 0;
    /**
     * Choice in a two-option prompt: 0 for the first line, 1 for the second. It keeps its value
     * until the scene is left, because run() and changeState() read it again at that point.
     */
    static int choiceIndex = 0;
    int menuCursor;
    /**
     * Vertical offset of the help text in pixels: 0 at the top, negative when scrolled down.
     */
    int textScroll = 0;
    /**
     * Long lines are cut into 5-character chunks; pageCount is the number of chunks and pageIndex
     * the first chunk shown, two at a time.
     */
    int pageCount;
    int pageIndex = 0;
    /**
     * Interaction mode of the scene: 0 plain text, 1 a two-option prompt is shown, 2 an item list
     * is open, 5 the player chose to rest at scene -1, which makes run() end the day.
     */
    static int actionPhase = 0;
    /**
     * Dice game progress at scene -2: 0 before paying, 1 once three dice are rolled. Cleared on
     * scene exit.
     */
    static int diceStage = 0;
    boolean showPopup = false;
    /**
     * Counts paint() calls while a popup is up; drawScene() hides it on the seventh paint.
     */
    int popupTimer = 0;
    /**
     * Collision value under the player after the last step. A scene opens only when this value
     * changes to a negative one, so standing on a scene cell after coming back from it does not
     * reopen it.
     */
    static int lastTile = 0;
    /**
     * Frame counter for drawDayTransition() and drawEnding(), cleared on scene exit and at reset;
     * its value is stored in the save record.
     */
    int transitionStep = 0;
    /**
     * Encoded as row * 100 + col, like the entries of emptyCells and thugsCells.
     */
    static int merchantCell = 0;
    /**
     * Cell of the thugs' -12 marker, in the same encoding as merchantCell.
     */
    static int thugsCell = 0;
    /**
     * Current item list, rebuilt by loadShopItems() on each paint while a list is open.
     */
    String[] shopNames;
    int[][] shopStats;
    String popupText;
    String lineTop;
    String lineBottom;
    /**
     * Last random roll in handleAction(); scenes -10 and -9 use it to pick an outcome.
     */
    static int randomResult;
    int animTick = 0;
    /**
     * Quest progress values, advanced in handleAction() while a scene runs and in changeState()
     * when the scene is left; both methods hold the step-by-step rules.
     */
    static int quest1State = 0;
    /**
     * The three dice of scene -2, each from 1 to 6.
     */
    static int dice1 = 0;
    static int dice2 = 0;
    static int dice3 = 0;
    static int quest2State = 0;
    static int quest3State = 0;
    static int quest4State = 0;
    static int quest5State = 0;
    static int quest6State = 0;
    static int quest7State = 0;
    /**
     * Set by showNotify() and cleared by hideNotify(); run() checks it only before its first
     * frame.
     */
    boolean running = true;
    /**
     * Current MIDI player, replaced on each playMidi() call.
     */
    Player player;
    boolean soundOn = true;
    /**
     * Loader started from state 19; saveSlot counts its successful load() calls.
     */
    ResourceLoader loader;
    /**
     * Count persisted in the "sms" record store by saveSettings(). At 4 or more the title skips
     * the intro and goes to the main menu; the background thread in keyPressed() raises it by one
     * per successful load.
     */
    byte saveSlot;
    /**
     * Set by a code-22 press on the waiting screen; the loader thread checks it before each load()
     * call.
     */
    boolean cancelLoad;
    /**
     * Frame counter that drives the title blink and the reveal of the intro lines.
     */
    int textTick = 0;
    /**
     * Intro text, shown two lines at a time by drawIntro().
     */
    final String[] introLines = {
        "奴家自幼流落青楼,", "幸遇官人您来访...", "奴家期盼您来解救", "小女子,只需6元", "您就可永久拥有我!"
    };
    /**
     * Created once by getMapData() and shared, so every GameCanvas works on the same layer arrays.
     */
    static MapData mapData;

    /**
     * Sets up the canvas and builds the two candidate cell lists from the collision grid.
     * loadSettings() runs here, so saveSlot is known before the first key press on the title.
     */
    public GameCanvas(ZWFRZMIDlet midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.loadSettings();
        this.gameData = new GameData();
        this.random = new Random();
        this.emptyCells = new Vector();
        this.thugsCells = new Vector();
        // Cursor and frame images are loaded once here; releaseImages() leaves them alone.
        this.cursorImage = GameData.getCursorImage();
        this.frameImage = GameData.getFrameImage();
        // Centre of the 128-pixel-wide view.
        this.centerX = 64;
        this.centerY = 64;
        // These arrays come from the shared MapData instance. The -11 and -12 markers written into
        // collisionLayer therefore stay there until the game clears them.
        this.groundLayer = this.getMapData().groundData;
        this.objectLayer = this.getMapData().objectData;
        this.overLayer = this.getMapData().overData;
        this.collisionLayer = this.getMapData().collisionData;
        this.playerSprites = this.getMapData().spriteData;
        // Width 125 matches the width drawList() is called with.
        this.textLines = wrapText(font, helpText, 125);

        // Cells are stored encoded as row * 100 + col.
        for (int row = 0; row < this.collisionLayer.length; ++row) {
            // Row 1's length is used as the width of every row, so the grid must be rectangular
            // with at least two rows.
            for (int col = 0; col < this.collisionLayer[1].length; ++col) {
                if (this.collisionLayer[row][col] == 0) {
                    this.emptyCells.addElement(new Integer(row * 100 + col));
                }
            }
        }

        // Cells marked 2 are the candidates for the -12 marker that placeMerchantAndThugs() sets
        // each day.
        for (int row = 0; row < this.collisionLayer.length; ++row) {
            for (int col = 0; col < this.collisionLayer[1].length; ++col) {
                if (this.collisionLayer[row][col] == 2) {
                    this.thugsCells.addElement(new Integer(row * 100 + col));
                }
            }
        }
    }

    /**
     * Starts the loop thread on the first show only; later calls just mark the canvas running
     * again.
     */
    protected final void showNotify() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }

        this.running = true;
        this.keyHeld = false;
    }

    /**
     * Clearing keyHeld stops the walk so the player does not keep moving when the canvas is shown
     * again.
     */
    protected final void hideNotify() {
        this.running = false;
        this.keyHeld = false;
    }

    /**
     * Plays /res/<name>.mid with the given loop count (-1 loops forever) when sound is on, and
     * closes the current player otherwise; any previous player is closed first. Failures are
     * printed and not thrown.
     */
    private void playMidi(String name, int loops) {
        try {
            if (this.soundOn) {
                if (this.player != null) {
                    this.player.close();
                }

                this.player = null;
                InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(name).append(".mid").toString());

                while (this.player == null) {
                    this.player = Manager.createPlayer(stream, "audio/midi");
                }

                // The player is realized and its loop count set before start(), since MMAPI
                // accepts setLoopCount() only on a player that is not started.
                this.player.realize();
                this.player.setLoopCount(loops);
                this.player.start();
            } else {
                if (this.player != null) {
                    this.player.close();
                }

                this.player = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void drawIntro(Graphics graphics) {
        graphics.drawImage(this.background, 64, 64 + 10, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(this.bottomPanel, 0, 149, Graphics.LEFT | Graphics.BOTTOM);
        if (menuIndex == 0) {
            this.lineTop = this.introLines[menuIndex];
            this.lineBottom = this.introLines[menuIndex + 1];
        } else if (menuIndex == 1) {
            this.lineTop = this.introLines[menuIndex + 1];
            this.lineBottom = this.introLines[menuIndex + 2];
        } else {
            this.lineTop = this.introLines[menuIndex + 2];
            this.lineBottom = "";
        }

        if (this.textTick < 10) {
            // Example: with textTick 4 and a 12-pixel font the clip is 48 pixels wide, enough for
            // about four characters.
            graphics.setClip(5, 149 - this.bottomPanel.getHeight() + 4, font.getHeight() * this.textTick, font.getHeight());
            graphics.drawString(this.lineTop, 5, 149 - this.bottomPanel.getHeight() + 4, Graphics.LEFT | Graphics.TOP);
            ++this.textTick;
        } else if (this.textTick < 20) {
            graphics.drawString(this.lineTop, 5, 149 - this.bottomPanel.getHeight() + 4, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(5, 149 - this.bottomPanel.getHeight() + 4 + font.getHeight() + 2, font.getHeight() * (this.textTick - 10), font.getHeight());
            graphics.drawString(this.lineBottom, 5, 149 - this.bottomPanel.getHeight() + 4 + font.getHeight() + 2, Graphics.LEFT | Graphics.TOP);
            ++this.textTick;
        } else {
            // Once the last line has fully appeared, menuIndex moves to 3, which run() turns into
            // state 19.
            if (menuIndex == 2) {
                ++menuIndex;
            }

            graphics.drawString(this.lineTop, 5, 149 - this.bottomPanel.getHeight() + 4, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(this.lineBottom, 5, 149 - this.bottomPanel.getHeight() + 4 + font.getHeight() + 2, Graphics.LEFT | Graphics.TOP);
        }

        // The clip is restored because the reveal narrowed it.
        graphics.setClip(0, 0, 128, 149);
    }

    /**
     * Clears the fixed 128 by 149 screen and dispatches on state. States 14 and 15 show the
     * reading screen for the first five frames after entry while run() swaps images. Exceptions
     * are printed so one failed frame does not stop painting.
     */
    protected final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 149);
        graphics.setFont(font);

        try {
            switch (state) {
                case 0:
                    this.drawTitle(graphics);
                    break;
                case 1:
                    this.drawMenu(graphics, this.mainMenuItems);
                    break;
                case 4:
                    this.drawList(graphics, 5, 125);
                    break;
                case 11:
                    // Story card for state 11, shown until run() moves on to the opening scene.
                    this.drawCenteredLines(graphics, new String[]{"你和龙凤楼的", "青楼女子金莲", "产生了感情。", "你决定为她赎", "身并娶她过门。"});
                    graphics.drawImage(this.frameImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    graphics.drawImage(this.frameImage, 0, 149, Graphics.LEFT | Graphics.BOTTOM);
                    break;
                case 12:
                    this.drawMenu(graphics, this.gameMenuItems);
                    graphics.setColor(0);
                    graphics.setFont(font);
                    // Right soft-key label; code 22 returns from this menu to the map in run().
                    graphics.drawString("回游戏", 127, 148, Graphics.RIGHT | Graphics.BOTTOM);
                    break;
                case 13:
                    this.drawStatusScreen(graphics, new String[]{new StringBuffer().append("文才：      ").append(literary).toString(), new StringBuffer().append("武功：      ").append(martial).toString(), new StringBuffer().append("金钱：      ").append(money).toString(), new StringBuffer().append("好感度：    ").append(favor).toString(), new StringBuffer().append("体力：      ").append(stamina).toString()});
                    break;
                case 14:
                    if (this.loadTick < 5) {
                        drawReadingScreen(graphics);
                    } else {
                        this.drawGameMap(graphics);
                    }
                    break;
                case 15:
                    if (this.loadTick < 5) {
                        drawReadingScreen(graphics);
                    } else {
                        this.drawScene(graphics, sceneId);
                    }
                    break;
                case 16:
                    this.drawDayTransition(graphics);
                    break;
                case 17:
                    this.drawEnding(graphics);
                    break;
                case 18:
                    this.drawIntro(graphics);
                    break;
                case 19:
                    // State 19: code 22 returns to the title, and any other key starts the
                    // background loader (see keyPressed()).
                    graphics.drawImage(this.background, 64, 64 + 10, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(this.bottomPanel, 0, 149, Graphics.LEFT | Graphics.BOTTOM);
                    graphics.setColor(0);
                    graphics.drawString("您就可永久拥有哦!", 5, 149 - this.bottomPanel.getHeight() + 4, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString("立刻拥有", 5, 144, Graphics.LEFT | Graphics.BOTTOM);
                    break;
                case 20:
                    // State 20: waiting text while the loader thread runs; code 22 cancels it.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 149);
                    graphics.setColor(16777215);
                    graphics.drawString("系统将四次发送文", 64, 30, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("字短信,请连续按", 64, 50, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("确定键，即可开始", 64, 70, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("精彩游戏，耐心哦！", 64, 90, Graphics.HCENTER | Graphics.TOP);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * White copies offset by one pixel in each of the four directions, then black on top, give the
     * text a light outline.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setColor(16777215);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(0);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * The prompt is hidden on frames where textTick is a multiple of 5, so it blinks once every
     * five frames; run() advances textTick in state 0.
     */
    private void drawTitle(Graphics graphics) {
        graphics.drawImage(this.background, 64, 64 + 10, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(0);
        if (this.textTick % 5 != 0) {
            drawOutlinedText(graphics, "按任意键开始", 64, 109, Graphics.HCENTER | Graphics.TOP);
        }

    }

    /**
     * Items are stacked from the top at lineHeight + 2 spacing, with the cursor drawn beside the
     * menuCursor row; the left soft-key label confirms.
     */
    private void drawMenu(Graphics graphics, String[] items) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 149);
        graphics.drawImage(this.background, 64, 64 + 10, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setFont(font);

        for (int idx = 0; idx < items.length; ++idx) {
            graphics.setColor(0);
            graphics.drawString(items[idx], 64, (this.lineHeight + 2) * idx, Graphics.HCENTER | Graphics.TOP);
        }

        // The cursor is the right half of cursorImage, turned by TRANS_ROT270. Its row follows
        // menuCursor at the same (lineHeight + 2) spacing used for the items.
        graphics.drawRegion(this.cursorImage, this.cursorImage.getWidth() >> 1, 0, this.cursorImage.getWidth() >> 1, this.cursorImage.getHeight(), Sprite.TRANS_ROT270, (128 - 6 * this.lineHeight) / 2, (this.lineHeight + 2) * this.menuCursor + (font.getHeight() - this.cursorImage.getHeight()) / 2 - 3, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString("确定", 1, 148, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Lines start one row down at lineHeight + 6 spacing, with the left edge at 64 - 2 *
     * lineHeight.
     */
    private void drawStatusScreen(Graphics graphics, String[] lines) {
        graphics.drawImage(this.background, 64, 64 + 10, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setFont(font);

        for (int idx = 0; idx < lines.length; ++idx) {
            graphics.setColor(0);
            graphics.drawString(lines[idx], (128 - 4 * this.lineHeight) / 2, (this.lineHeight + 6) * (idx + 1), Graphics.LEFT | Graphics.TOP);
        }

        graphics.setColor(0);
        graphics.drawString("返回", 127, 148, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Draws textLines in a clipped box that starts at top and is width pixels wide, centred.
     * textScroll is clamped here: never above 0, and once it passes the point where the last lines
     * fill the box it is set 11 pixels further down.
     */
    private void drawList(Graphics graphics, int top, int width) {
        int lineH = graphics.getFont().getHeight() + 3;
        // Example: a 12-pixel font gives lineH 15 and (149 - 5 - 12 - 2) / 15 = 8 visible lines;
        // with 12 text lines the lowest allowed scroll is -(12 - 8) * 15 = -60, and going past it
        // sets -71.
        int visibleLines = (149 - top - this.lineHeight - 2) / lineH;
        if (this.textScroll > 0) {
            this.textScroll = 0;
        }

        if (this.textScroll < -(this.textLines.size() - visibleLines) * lineH) {
            this.textScroll = -(this.textLines.size() - visibleLines) * lineH - 11;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 149);
        graphics.drawImage(this.background, 64, 64 + 10, Graphics.HCENTER | Graphics.VCENTER);
        // Clip to the text box so scrolled lines are cut at its edges; the full clip is restored
        // before the label is drawn.
        graphics.setClip((128 - width) / 2, top, width, 149 - top - this.lineHeight - 2);
        graphics.setFont(font);

        for (int idx = 0; idx < this.textLines.size(); ++idx) {
            graphics.drawString((String) this.textLines.elementAt(idx), (128 - width) / 2, top + 2 + this.textScroll + lineH * (idx + 1), Graphics.LEFT | Graphics.BASELINE);
        }

        graphics.setColor(0);
        graphics.setClip(0, 0, 128, 149);
        graphics.drawString("返回", 127, 148, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Splits text into lines: a "_" ends a line and is dropped, a character that would make the
     * line wider than maxWidth starts the next line, and the last character closes the final line.
     * Example: "ab_cd" gives "ab" and "cd": the "_" at index 2 adds substring(0, 2), the next line
     * starts at 3, and index 4 adds substring(3, 5).
     */
    private static Vector wrapText(Font font, String text, int maxWidth) {
        Vector result = new Vector();
        String separator = "_";
        result.removeAllElements();
        int lineStart = 0;
        int lastBreak = 0;
        int charCount = 0;

        for (int idx = 0; idx < text.length(); ++idx) {
            ++charCount;
            // substringWidth() measures charCount characters from lineStart, which includes the
            // current character.
            if (idx >= text.length() - 1 || text.substring(idx, idx + 1).equals(separator) || font.substringWidth(text, lineStart, charCount) > maxWidth) {
                int endIdx;
                if (idx >= text.length() - 1) {
                    endIdx = idx + 1;
                } else {
                    endIdx = idx;
                }

                result.addElement(text.substring(lineStart, endIdx));
                if (text.substring(idx, idx + 1).equals(separator)) {
                    lineStart = idx + 1;
                } else {
                    lineStart = idx;
                }

                // The count restarts with the characters the new line already holds: the current
                // one after a width break, none after a separator.
                charCount = idx + 1 - lineStart;
            }
        }

        return result;
    }

    /**
     * Centres the block of lines vertically in a 96-pixel band below the top frame, one lineHeight
     * per line.
     */
    private void drawCenteredLines(Graphics graphics, String[] lines) {
        graphics.setColor(216, 216, 216);
        graphics.fillRect(0, 0, 128, 149);
        graphics.setColor(0);
        graphics.setFont(font);

        for (int idx = 0; idx < lines.length; ++idx) {
            graphics.drawString(lines[idx], 64, (96 - lines.length * font.getHeight()) / 2 + this.frameImage.getHeight() + this.lineHeight * idx, Graphics.HCENTER | Graphics.TOP);
        }

    }

    /**
     * Draws the 8 by 6 cell view below the top frame: ground and object layers, then the player,
     * then the over layer so those tiles cover the player, then two moving sprites, and last the
     * frames and status texts. tileX and tileY are the first visible cell; scrollX -192 gives
     * tileX 12, so columns 12 to 19 are drawn.
     */
    private void drawGameMap(Graphics graphics) {
        // Shift the origin below the top frame; the shift is undone before the frames are drawn.
        graphics.translate(0, this.frameImage.getHeight());
        int tileX = -this.scrollX / 16;
        int tileY = -this.scrollY / 16;

        for (int row = 0; row < 6; ++row) {
            for (int col = 0; col < 8; ++col) {
                // groundLayer values start at 1, hence the - 1 into tileImages.
                graphics.drawImage(this.tileImages[this.groundLayer[row + tileY][col + tileX] - 1], 16 * col, 16 * row, Graphics.LEFT | Graphics.TOP);
                if (this.objectLayer[row + tileY][col + tileX] > 0) {
                    graphics.drawImage(this.objectImages[this.objectLayer[row + tileY][col + tileX] - 1], 16 * col, 16 * row, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // Anchored by its bottom edge, 8 pixels above playerY.
        graphics.drawImage(this.playerImages[this.playerSprites[this.playerDir][this.animFrame]], this.playerX, this.playerY - 8, Graphics.LEFT | Graphics.BOTTOM);

        for (int row = 0; row < 6; ++row) {
            for (int col = 0; col < 8; ++col) {
                if (this.overLayer[row + tileY][col + tileX] > 0) {
                    graphics.drawImage(this.overImages[this.overLayer[row + tileY][col + tileX] - 1], 16 * col, 16 * row, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // These two sprites are placed in map pixels (-tileX * 16 converts them to view space) and
        // move with animTick, wrapping every 454 and 324 pixels; the second alternates its two
        // images every 6 frames.
        graphics.drawImage(this.shadowImage, -tileX * 16 + 352 - this.animTick * 2 % 454, -tileY * 16 + 160, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(this.animImages[this.animTick / 6 % 2], -tileX * 16 + 64 + this.animTick * 3 % 324, -tileY * 16 + 320 - this.animTick * 3 % 324, Graphics.LEFT | Graphics.TOP);
        graphics.translate(0, -this.frameImage.getHeight());
        graphics.drawImage(this.frameImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(this.frameImage, 0, 149, Graphics.LEFT | Graphics.BOTTOM);
        graphics.setColor(0);
        graphics.setFont(font);
        // Money, stamina and day appear in the frames; the left label marks code 21, which opens
        // the game menu.
        graphics.drawString(new StringBuffer().append("金:").append(money).toString(), 64, 2, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(new StringBuffer().append("体力:").append(stamina).toString(), 4, 2, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(new StringBuffer().append("第").append(day).append("天").toString(), 124, 147, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawString("菜单", 4, 148, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Draws a scene under the top frame: status panel, the item list when one is open, the current
     * line or prompt and any popup; then the frames, the location name and, in phase 1, the day.
     * paint() passes sceneId as locationId.
     */
    private void drawScene(Graphics graphics, int locationId) {
        graphics.translate(0, this.frameImage.getHeight());
        this.drawStatusPanel(graphics);
        if (actionPhase == 2) {
            // The list is rebuilt on every paint from the current scene, so shopNames and
            // shopStats follow sceneId while it is open.
            this.loadShopItems();
            this.drawItemList(graphics);
        }

        this.drawEventText(graphics);
        if (this.showPopup) {
            // popupTimer counts paints, and run() repaints twice per frame.
            ++this.popupTimer;
            if (this.popupTimer > 6) {
                this.popupTimer = 0;
                this.showPopup = false;
            }

            this.drawPopup(graphics);
        }

        graphics.translate(0, -this.frameImage.getHeight());
        graphics.drawImage(this.frameImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(this.frameImage, 0, 149, Graphics.LEFT | Graphics.BOTTOM);
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(new StringBuffer().append("地点:").append(GameData.getLocationName(locationId)).toString(), 4, 2, Graphics.LEFT | Graphics.TOP);
        if (phase == 1) {
            graphics.drawString(new StringBuffer().append("第").append(day).append("天").toString(), 4, 147, Graphics.LEFT | Graphics.BOTTOM);
        }

    }

    /**
     * Draws the top picture and the side portrait, which is skipped for scenes -1, -9 and -11;
     * scene -4 swaps the portrait for specialImage while its current line is that one text. Then
     * it picks the speaker style of the current line.
     */
    private void drawStatusPanel(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 96);
        graphics.drawImage(this.topPanelImage, 64, 0, Graphics.HCENTER | Graphics.TOP);
        if (sceneId != -1 && sceneId != -9 && sceneId != -11) {
            if (sceneId == -4 && GameData.getEventTexts(-4)[menuIndex].equals("随我到屋里去吧～～～")) {
                graphics.drawImage(this.specialImage, 128, 0, Graphics.RIGHT | Graphics.TOP);
            } else {
                graphics.drawImage(this.sideImage, 128, 0, Graphics.RIGHT | Graphics.TOP);
            }
        }

        graphics.drawImage(this.bottomPanel, 0, 96, Graphics.LEFT | Graphics.BOTTOM);
        // After day 30 every line uses the dialog icon; before that the line's type comes from
        // GameData.
        if (day <= 30) {
            this.eventType = GameData.getEventTypes(sceneId)[menuIndex];
        } else {
            this.eventType = 10;
        }

        if (this.eventType == 100) {
            graphics.setColor(0);
            graphics.setFont(font);
            graphics.drawString("旁白:", 3, 96 - this.bottomPanel.getHeight() + 4, Graphics.LEFT | Graphics.TOP);
        } else if (this.eventType == 50) {
            graphics.setColor(0);
            graphics.setFont(font);
            graphics.drawString("混混:", 3, 96 - this.bottomPanel.getHeight() + 4, Graphics.LEFT | Graphics.TOP);
        } else if (this.eventType == 10) {
            graphics.drawImage(this.dialogIcon, 0, 95, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            graphics.drawImage(this.eventImages[this.eventType], 0, 95, Graphics.LEFT | Graphics.BOTTOM);
        }

    }

    /**
     * Fills shopNames and shopStats for the scene. The stats entries are the itemStats rows
     * themselves, not copies, so buying or using through shopStats changes the counts in
     * itemStats. Scene -1 lists every item, so its list index equals the itemStats index. Scenes
     * without a case keep the previous lists.
     */
    private void loadShopItems() {
        switch (sceneId) {
            // Merchant stock: items 2, 3 and 7 to 15.
            case -11:
                this.shopNames = new String[]{itemNames[2], itemNames[3], itemNames[7], itemNames[8], itemNames[9], itemNames[10], itemNames[11], itemNames[12], itemNames[13], itemNames[14], itemNames[15]};
                this.shopStats = new int[][]{itemStats[2], itemStats[3], itemStats[7], itemStats[8], itemStats[9], itemStats[10], itemStats[11], itemStats[12], itemStats[13], itemStats[14], itemStats[15]};
                return;
            // Scene -7 sells items 0 and 1.
            case -7:
                this.shopNames = new String[]{itemNames[0], itemNames[1]};
                this.shopStats = new int[][]{itemStats[0], itemStats[1]};
                return;
            // Scene -4 offers gifts: items 4 to 9.
            case -4:
                this.shopNames = new String[]{itemNames[4], itemNames[5], itemNames[6], itemNames[7], itemNames[8], itemNames[9]};
                this.shopStats = new int[][]{itemStats[4], itemStats[5], itemStats[6], itemStats[7], itemStats[8], itemStats[9]};
                return;
            // Scene -3 sells items 4 to 6.
            case -3:
                this.shopNames = new String[]{itemNames[4], itemNames[5], itemNames[6]};
                this.shopStats = new int[][]{itemStats[4], itemStats[5], itemStats[6]};
                return;
            case -1:
                this.shopNames = itemNames;
                this.shopStats = itemStats;
            default:
        }
    }

    /**
     * Boxed list with a header row and up to four item rows starting at shopScroll. The right
     * column shows the price (index 0), or for scenes -4 and -1 the count owned (index 1), because
     * items are given or used there rather than bought.
     */
    private void drawItemList(Graphics graphics) {
        graphics.setColor(216, 216, 216);
        graphics.fillRect(10, 3, 108, 3 + font.getHeight() + 4 + this.lineHeight * 4);
        graphics.setColor(143, 143, 143);
        graphics.drawRect(10, 3, 108, 3 + font.getHeight() + 4 + this.lineHeight * 4);
        graphics.drawLine(10, 3 + font.getHeight() + 2, 118, 3 + font.getHeight() + 2);
        // Keep the selection inside the four visible rows. Example: shopIndex 5 with shopScroll 0
        // sets shopScroll to 2, showing rows 2 to 5 with the cursor on the last one.
        if (shopIndex < this.shopScroll) {
            this.shopScroll = shopIndex;
        } else if (this.shopScroll < shopIndex - 3) {
            this.shopScroll = shopIndex - 3;
        }

        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString("名称", 20, 5, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(sceneId != -4 && sceneId != -1 ? "价格" : "数量", 118 - font.getHeight() * 2 - 10, 5, Graphics.LEFT | Graphics.TOP);

        for (int idx = 0; idx < (this.shopNames.length < 4 ? this.shopNames.length : 4); ++idx) {
            graphics.drawString(this.shopNames[idx + this.shopScroll], 20, 3 + font.getHeight() + 4 + idx * this.lineHeight, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(new StringBuffer().append(this.shopStats[idx + this.shopScroll][sceneId != -4 && sceneId != -1 ? 0 : 1]).append("").toString(), 108, 3 + font.getHeight() + 4 + idx * this.lineHeight, Graphics.RIGHT | Graphics.TOP);
        }

        graphics.drawRegion(this.cursorImage, this.cursorImage.getWidth() >> 1, 0, this.cursorImage.getWidth() >> 1, this.cursorImage.getHeight(), Sprite.TRANS_ROT270, 12, 3 + font.getHeight() + 4 + (font.getHeight() - this.cursorImage.getHeight()) / 2 + (shopIndex - this.shopScroll) * this.lineHeight, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws popupText one character at a time, four per row at lineHeight spacing, in a box whose
     * height comes from rows. Example: a three-character text gives rows = 3 / 6 + 1 = 1 and sits
     * on one row.
     */
    private void drawPopup(Graphics graphics) {
        int rows = this.popupText.length() / 6 + 1;
        graphics.setColor(216, 216, 216);
        graphics.fillRect(4, (96 - rows * 20 - 4) / 2 - 20, 120, rows * 20 + 4);
        graphics.setColor(143, 143, 143);
        graphics.drawRect(4, (96 - rows * 20 - 4) / 2 - 20, 120, rows * 20 + 4);
        graphics.setColor(0);
        graphics.setFont(font);

        for (int idx = 0; idx < this.popupText.length(); ++idx) {
            graphics.drawString(this.popupText.substring(idx, idx + 1), 6 + this.lineHeight * (idx % 4), (96 - rows * this.lineHeight - 4) / 2 + 2 + idx / 4 * this.lineHeight - 20, Graphics.LEFT | Graphics.TOP);
        }

    }

    /**
     * Draws the scene's current line into the bottom panel. Painting a prompt also sets
     * actionPhase to 1, which is what lets keyPressed() move choiceIndex and handleAction() act on
     * it.
     */
    private void drawEventText(Graphics graphics) {
        graphics.setFont(font);
        // Texts starting with "_" are two-option choices separated by another "_".
        if (GameData.getEventTexts(sceneId)[menuIndex].substring(0, 1).equals("_")) {
            actionPhase = 1;
            int split = 0;

            // Finds the second "_"; when there is none, split ends as the text length.
            for (int idx = 1; idx < GameData.getEventTexts(sceneId)[menuIndex].length(); ++idx) {
                if (GameData.getEventTexts(sceneId)[menuIndex].substring(idx, idx + 1).equals("_")) {
                    split = idx;
                    break;
                }

                split = GameData.getEventTexts(sceneId)[menuIndex].length();
            }

            graphics.setColor(0);
            // Two options: lineTop is the text between the underscores and lineBottom the rest;
            // the cursor row follows choiceIndex.
            if (split < GameData.getEventTexts(sceneId)[menuIndex].length()) {
                this.lineTop = GameData.getEventTexts(sceneId)[menuIndex].substring(1, split);
                this.lineBottom = GameData.getEventTexts(sceneId)[menuIndex].substring(split + 1, GameData.getEventTexts(sceneId)[menuIndex].length());
                graphics.drawString(this.lineTop, this.dialogIcon.getWidth() + 5, 96 - this.bottomPanel.getHeight() + 4, Graphics.LEFT | Graphics.TOP);
                graphics.drawString(this.lineBottom, this.dialogIcon.getWidth() + 5, 96 - this.bottomPanel.getHeight() + 4 + font.getHeight() + 2, Graphics.LEFT | Graphics.TOP);
                if (actionPhase < 2) {
                    graphics.drawRegion(this.cursorImage, this.cursorImage.getWidth() >> 1, 0, this.cursorImage.getWidth() >> 1, this.cursorImage.getHeight(), Sprite.TRANS_ROT270, this.dialogIcon.getWidth() + 1, 96 - this.bottomPanel.getHeight() + 2 + (font.getHeight() - this.cursorImage.getHeight()) / 2 + choiceIndex * (font.getHeight() + 2), Graphics.LEFT | Graphics.TOP);
                }
            } else {
                // No second "_": the prompt is one line and the cursor stays on the first row.
                graphics.drawString(GameData.getEventTexts(sceneId)[menuIndex], this.dialogIcon.getWidth() + 5, 96 - this.bottomPanel.getHeight() + 4, Graphics.LEFT | Graphics.TOP);
                if (actionPhase < 2) {
                    graphics.drawRegion(this.cursorImage, this.cursorImage.getWidth() >> 1, 0, this.cursorImage.getWidth() >> 1, this.cursorImage.getHeight(), Sprite.TRANS_ROT270, this.dialogIcon.getWidth() + 1, 96 - this.bottomPanel.getHeight() + 2 + (font.getHeight() - this.cursorImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
            }

        } else {
            // Plain text: a blinking continue marker at the bottom centre, hidden while a list is
            // open.
            if (actionPhase < 2) {
                graphics.drawRegion(this.cursorImage, this.blinkState * (this.cursorImage.getWidth() >> 1), 0, this.cursorImage.getWidth() >> 1, this.cursorImage.getHeight(), Sprite.TRANS_NONE, 64, 95, Graphics.HCENTER | Graphics.BOTTOM);
            }

            // pageCount is the chunk count rounded up. Example: 23 characters give 5 chunks;
            // pageIndex 0 and 2 each draw two full chunks, and at pageIndex 4 only one chunk is
            // left, so the else branch draws characters 20 to 22.
            if (GameData.getEventTexts(sceneId)[menuIndex].length() % 5 > 0) {
                this.pageCount = GameData.getEventTexts(sceneId)[menuIndex].length() / 5 + 1;
            } else {
                this.pageCount = GameData.getEventTexts(sceneId)[menuIndex].length() / 5;
            }

            // More than two chunks remain: draw the next two as whole lines.
            if (this.pageCount - this.pageIndex > 2) {
                this.lineTop = GameData.getEventTexts(sceneId)[menuIndex].substring(this.pageIndex * 5, (this.pageIndex + 1) * 5);
                this.lineBottom = GameData.getEventTexts(sceneId)[menuIndex].substring((this.pageIndex + 1) * 5, (this.pageIndex + 2) * 5);
                graphics.drawString(this.lineTop, this.dialogIcon.getWidth() + 3, 96 - this.bottomPanel.getHeight() + 4, Graphics.LEFT | Graphics.TOP);
                graphics.drawString(this.lineBottom, this.dialogIcon.getWidth() + 3, 96 - this.bottomPanel.getHeight() + 4 + font.getHeight() + 2, Graphics.LEFT | Graphics.TOP);
            } else {
                // Last page: draw the rest one character at a time, 12 pixels apart and five per
                // row.
                this.lineTop = GameData.getEventTexts(sceneId)[menuIndex].substring(this.pageIndex * 5, GameData.getEventTexts(sceneId)[menuIndex].length());

                for (int idx = 0; idx < this.lineTop.length(); ++idx) {
                    graphics.drawString(this.lineTop.substring(idx, idx + 1), this.dialogIcon.getWidth() + 3 + 12 * (idx % 5), 96 - this.bottomPanel.getHeight() + 4 + idx / 5 * (font.getHeight() + 2), Graphics.LEFT | Graphics.TOP);
                }

            }
        }
    }

    /**
     * Three parts driven by transitionStep, one step per paint: steps 0 to 8 cover the screen with
     * growing black squares on a 16-pixel grid, steps 9 to 25 show a text on black, and the step
     * after that starts the next day on the map or, past day 30, opens the final scene.
     */
    private void drawDayTransition(Graphics graphics) {
        if (this.transitionStep < 9) {
            // Step 3 adds the day once per transition, in phase 1 only.
            if (this.transitionStep == 3 && phase == 1) {
                ++day;
            }

            // Remove the previous merchant and thug markers from the grid before new ones are
            // placed.
            collisionLayer[merchantCell / 100][merchantCell % 100] = 0;
            collisionLayer[thugsCell / 100][thugsCell % 100] = 0;
            graphics.setColor(0);

            for (int row = 0; row < 10; ++row) {
                for (int col = 0; col < 8; ++col) {
                    // At step 8 the squares are 17 pixels wide, enough to cover each 16-pixel
                    // cell.
                    graphics.fillRect(col * 16, row * 16, this.transitionStep * 2 + 1, this.transitionStep * 2 + 1);
                }
            }

            ++this.transitionStep;
        } else if (this.transitionStep <= 25) {
            // Runs once, on step 10, through day 29: the save happens first, then new markers are
            // placed.
            if (this.transitionStep == 10 && day <= 29) {
                try {
                    this.saveGame();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                this.placeMerchantAndThugs();
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 149);
            graphics.setColor(255, 255, 255);
            graphics.setFont(font);
            // Text by day in phase 1: on multiples of 7 a reminder to visit, on day 30 a final
            // reminder, on other days up to 30 a countdown (day 5 shows 30 - 5 + 1 = 26), and
            // after that a month-over message.
            if (phase == 1) {
                if (day % 7 == 0) {
                    graphics.drawString("一周过去了，", 64, 74 - font.getHeight() - 2, Graphics.HCENTER | Graphics.BOTTOM);
                    graphics.drawString("得去龙凤楼见", 64, 74, Graphics.HCENTER | Graphics.BOTTOM);
                    graphics.drawString("见金莲了！", 64, 74 + font.getHeight() + 2, Graphics.HCENTER | Graphics.BOTTOM);
                } else if (day == 30) {
                    graphics.drawString("得去龙凤楼见，", 64, 74 - font.getHeight() - 2, Graphics.HCENTER | Graphics.BOTTOM);
                    graphics.drawString("见金莲了！", 64, 74, Graphics.HCENTER | Graphics.BOTTOM);
                } else if (day <= 30) {
                    graphics.drawString(new StringBuffer().append("还有").append(30 - day + 1).append("天").toString(), 64, 74, Graphics.HCENTER | Graphics.BOTTOM);
                } else if (day > 30) {
                    graphics.drawString("一个月过去了", 64, 74, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }

            ++this.transitionStep;
        } else {
            // Next day: reset the visit count and put the player and the view back at the fixed
            // start.
            if (day <= 30) {
                turns = 0;
                this.playerX = 80;
                this.playerY = 96;
                this.scrollX = -192;
                this.scrollY = -144;
                this.savedScrollX = -192;
                this.savedScrollY = -144;
                this.playerDir = 2;
                this.animFrame = 0;
                this.changeState(14);
            } else if (day > 30) {
                phase = 3;
                sceneId = -1;
                this.changeState(15);
            }

        }
    }

    /**
     * Puts scene -11 on a random free cell (value 0) and scene -12 on a random cell marked 2. Both
     * emptyCells and thugsCells need at least one entry, because their sizes are used as modulo
     * divisors.
     */
    private void placeMerchantAndThugs() {
        // Example: an entry of 1203 decodes to row 12, column 3.
        int emptyIdx = Math.abs(this.random.nextInt()) % this.emptyCells.size();
        merchantCell = Integer.parseInt(this.emptyCells.elementAt(emptyIdx).toString());
        this.collisionLayer[merchantCell / 100][merchantCell % 100] = -11;
        int thugsIdx = Math.abs(this.random.nextInt()) % this.thugsCells.size();
        thugsCell = Integer.parseInt(this.thugsCells.elementAt(thugsIdx).toString());
        this.collisionLayer[thugsCell / 100][thugsCell % 100] = -12;
    }

    /**
     * Steps 0 to 7 draw growing squares, free the scene images at step 0 and load the ending
     * picture at step 6; after that the picture and GameData's ending lines stay up until code 21
     * in run() resets the game and opens the main menu.
     */
    private void drawEnding(Graphics graphics) {
        if (this.transitionStep < 8) {
            graphics.setColor(0);

            for (int row = 0; row < 10; ++row) {
                for (int col = 0; col < 8; ++col) {
                    graphics.fillRect(col * 16, row * 16, this.transitionStep + 1, this.transitionStep + 1);
                }
            }

            if (this.transitionStep == 0) {
                releaseImages();
            }

            if (this.transitionStep == 6) {
                this.background = GameData.getEndingImage();
            }

            ++this.transitionStep;
        } else {
            graphics.drawImage(this.background, 0, 0, Graphics.LEFT | Graphics.TOP);
            String[] endingLines = GameData.getEndingLines();
            graphics.setColor(0);
            graphics.setFont(font);

            for (int idx = 0; idx < endingLines.length; ++idx) {
                graphics.drawString(endingLines[idx], 64, 38 + this.lineHeight * idx, Graphics.HCENTER | Graphics.TOP);
            }

            graphics.drawString("菜单", 4, 148, Graphics.LEFT | Graphics.BOTTOM);
        }

    }

    private static void drawReadingScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 149);
        graphics.setColor(255, 255, 255);
        graphics.setFont(font);
        graphics.drawString("读取中......", 64, 74, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * The game loop. Each pass updates by state, repaints, sleeps out the rest of frameInterval,
     * repaints again and asks for garbage collection. It ends when this.thread no longer refers to
     * the running thread.
     */
    public final void run() {
        try {
            // Waits until showNotify() has marked the canvas running before the first frame.
            while (!this.running) {
                try {
                    Thread.sleep(100L);
                } catch (Exception waitEx) {
                    waitEx.printStackTrace();
                }
            }

            while (Thread.currentThread() == this.thread) {
                this.frameStart = System.currentTimeMillis();
                switch (state) {
                    case -100:
                        // Only at boot: resetGame() sets -100 for a moment while keyPressed() starts
                        // a new game from the in-game menu.
                        if (this.prevState == -100) {
                            this.changeState(0);
                        }
                        break;
                    case 0:
                        // Title blink counter, wrapped back to 0 past 100.
                        ++this.textTick;
                        if (this.textTick > 100) {
                            this.textTick = 0;
                        }
                        break;
                    case 4:
                        // Help and status return to prevState on code 22.
                        if (Math.abs(lastKey) == 22) {
                            this.textScroll = 0;
                            lastKey = 0;
                            this.changeState(this.prevState);
                        }
                        break;
                    case 6:
                        // Quit is requested on each pass while state 6 is current.
                        ZWFRZMIDlet.quit();
                        break;
                    case 11:
                        // The story card stays until loadTick passes 30, then the opening scene
                        // starts.
                        if (this.loadTick > 30) {
                            this.changeState(15);
                        }

                        ++this.loadTick;
                        break;
                    case 12:
                        // Code 22 leaves the game menu for the map and restarts the game music.
                        if (Math.abs(lastKey) == 22) {
                            lastKey = 0;
                            this.playMidi("gamerun", -1);
                            this.changeState(14);
                        }
                        break;
                    case 13:
                        if (Math.abs(lastKey) == 22) {
                            this.changeState(this.prevState);
                        }
                        break;
                    case 14:
                        // Map loading: free old images on frame 0 and load the map images on frame
                        // 4; paint() shows the reading screen until loadTick reaches 5.
                        if (this.loadTick < 5) {
                            if (this.loadTick == 0) {
                                releaseImages();
                            }

                            if (this.loadTick == 4) {
                                this.objectImages = GameData.getObjectImages();
                                this.tileImages = GameData.getTileImages();
                                this.playerImages = GameData.getPlayerImages();
                                this.overImages = GameData.getOverImages();
                                this.shadowImage = GameData.getShadowImage();
                                this.animImages = GameData.getAnimImages();
                            }

                            ++this.loadTick;
                        }

                        ++this.animTick;
                        // Code 21 opens the game menu.
                        if (Math.abs(lastKey) == 21) {
                            lastKey = 0;
                            this.changeState(12);
                        }

                        // Moves the player while a direction key is held.
                        this.updatePlayer();
                        break;
                    case 15:
                        // Scene loading works as in state 14; specialImage is loaded only for
                        // scene -4, the one scene that draws it.
                        if (this.loadTick < 5) {
                            if (this.loadTick == 0) {
                                releaseImages();
                            }

                            if (this.loadTick == 4) {
                                this.eventImages = GameData.getEventImages();
                                this.dialogIcon = GameData.getDialogIcon();
                                this.topPanelImage = GameData.getTopPanel(sceneId);
                                this.sideImage = GameData.getSideImage(sceneId);
                                this.bottomPanel = GameData.getBottomPanel();
                                if (sceneId == -4) {
                                    this.specialImage = GameData.getSpecialImage();
                                }
                            }

                            ++this.loadTick;
                        }

                        this.blinkState = this.blinkState == 0 ? 1 : 0;
                        // The scene is over once menuIndex passes its last text line.
                        if (menuIndex >= GameData.getEventTexts(sceneId).length) {
                            // End of the opening scene: phase 1 starts and the transition moves
                            // the day to 1.
                            if (phase == 0) {
                                phase = 1;
                                this.changeState(16);
                            } else if (phase == 1) {
                                // A turn is counted unless the player took the second option at
                                // scenes -6, -7, -3, -2, -4 or -10.
                                if (choiceIndex != 1 || sceneId != -6 && sceneId != -7 && sceneId != -3 && sceneId != -2 && sceneId != -4 && sceneId != -10) {
                                    ++turns;
                                }

                                // Order matters: exhausted stamina goes to the ending first, then
                                // the win at scene -4 (favor 100 or more, money 10000 or more,
                                // first option), then back to the map if the player did not rest
                                // and has used at most two turns; otherwise the day ends. Example:
                                // the third counted visit makes turns 3 and ends the day.
                                if (stamina <= 0) {
                                    this.changeState(17);
                                } else if (sceneId == -4 && favor >= 100 && money >= 10000 && choiceIndex == 0) {
                                    phase = 2;
                                    this.changeState(17);
                                } else if (actionPhase != 5 && turns <= 2) {
                                    this.changeState(14);
                                } else {
                                    this.changeState(16);
                                }
                            } else if (phase == 3) {
                                this.changeState(17);
                            }
                        }
                        break;
                    case 17:
                        // Code 21 on the ending resets everything and returns to the main menu
                        // with the sound label brought up to date.
                        if (Math.abs(lastKey) == 21) {
                            if (this.soundOn) {
                                this.mainMenuItems[2] = "音效：开";
                            } else if (!this.soundOn) {
                                this.mainMenuItems[2] = "音效：关";
                            }

                            this.resetGame();
                            this.changeState(1);
                        }
                        break;
                    case 18:
                        // After the last intro line run() moves to state 19.
                        if (menuIndex >= 3) {
                            this.changeState(19);
                        }
                }

                this.repaint();
                // Sleep only the unused part of the frame; a frame that took longer than
                // frameInterval is followed by no sleep.
                if (System.currentTimeMillis() - this.frameStart < this.frameInterval) {
                    try {
                        Thread.sleep(this.frameInterval - (System.currentTimeMillis() - this.frameStart));
                    } catch (Exception sleepEx) {
                        System.out.println("sleep error");
                        sleepEx.printStackTrace();
                    }
                }

                // A second repaint after the sleep doubles paint() calls per frame. The popup
                // timer in drawScene() counts these paints.
                this.repaint();
                System.gc();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Applies the scene rules for a confirm press. Confirm is code 21 or 20 (either sign) or
     * KEY_NUM5, and it only acts when a prompt or list is open (actionPhase > 0). choiceIndex
     * 0 is the first option and 1 the second. lastKey is always cleared at the end so one press
     * acts once.
     */
    private void handleAction() {
        if ((Math.abs(lastKey) == 21 || Math.abs(lastKey) == 20 || lastKey == KEY_NUM5) && actionPhase > 0) {
            switch (sceneId) {
                // Thugs (-12), phase 1 only. The result depends on quest1State, which this method
                // does not change: 0 just moves on; 1 pays 100 money and 1 martial for the first
                // option, and for the second pays 1000 if martial is above 70 or else drops
                // stamina to 1; 2 pays 500 for the first option.
                case -12:
                    if (phase == 1) {
                        if (quest1State == 0) {
                            actionPhase = 0;
                            ++menuIndex;
                        }

                        if (quest1State == 1) {
                            actionPhase = 0;
                            ++menuIndex;
                            if (choiceIndex == 0) {
                                money += 100;
                                ++martial;
                            }

                            if (choiceIndex == 1) {
                                if (martial > 70) {
                                    money += 1000;
                                }

                                if (martial <= 70) {
                                    stamina = 1;
                                }
                            }
                        }

                        if (quest1State == 2) {
                            actionPhase = 0;
                            ++menuIndex;
                            if (choiceIndex == 0) {
                                money += 500;
                            }
                        }
                    }
                    break;
                // Merchant (-11): the prompt's first option opens the list and the second moves
                // on. In the list a confirm buys one of the selected item if money covers its
                // price and closes the list, or shows a shortage popup. Example: money 600 buying
                // the first row (item 2, price 550) leaves 50 and raises itemStats[2][1] by one.
                case -11:
                    if (actionPhase == 2) {
                        if (money < this.shopStats[shopIndex][0]) {
                            this.popupText = "钱不够";
                        } else {
                            ++this.shopStats[shopIndex][1];
                            money -= this.shopStats[shopIndex][0];
                            this.popupText = "数量+1";
                            if (sceneId == -11) {
                                actionPhase = 0;
                            }
                        }

                        this.showPopup = true;
                        lastKey = 0;
                    } else if (actionPhase == 1) {
                        if (choiceIndex == 0) {
                            actionPhase = 2;
                            ++menuIndex;
                            lastKey = 0;
                        }

                        if (choiceIndex == 1) {
                            actionPhase = 0;
                            ++menuIndex;
                        }
                    }
                    break;
                // Scene -10: the first confirm after day 4 pays a one-off 100 (quest5State 0 to 1,
                // finished on exit). The first option then earns 100 or 200 at random for 10
                // stamina; the second just moves on.
                case -10:
                    if (day > 4 && quest5State == 0) {
                        quest5State = 1;
                        money += 100;
                    }

                    actionPhase = 0;
                    ++menuIndex;
                    randomResult = Math.abs(this.random.nextInt()) % 2;
                    if (choiceIndex == 0) {
                        if (randomResult == 0) {
                            money += 100;
                            stamina -= 10;
                            this.popupText = "金+100";
                        }

                        if (randomResult == 1) {
                            money += 200;
                            stamina -= 10;
                            this.popupText = "金+200";
                        }

                        this.showPopup = true;
                    }
                    break;
                // Scene -9: the second option needs at least one of item 10; without it a hint
                // popup shows and the prompt stays. Otherwise a roll of 0 to 3 decides: the first
                // option gives +20 or -20 stamina or +100 or -100 money, and the second uses one
                // item 10 and pays 500, 1000, 3000 or nothing.
                case -9:
                    if (choiceIndex == 1 && itemStats[10][1] == 0) {
                        this.showPopup = true;
                        this.popupText = "听说是有宝物，地点就写在一张羊皮卷上，那么羊皮卷在哪里呢？";
                    } else {
                        actionPhase = 0;
                        ++menuIndex;
                        randomResult = Math.abs(this.random.nextInt()) % 4;
                        if (choiceIndex == 0) {
                            switch (randomResult) {
                                case 0:
                                    stamina += 20;
                                    break;
                                case 1:
                                    stamina -= 20;
                                    break;
                                case 2:
                                    money += 100;
                                    break;
                                case 3:
                                    money -= 100;
                            }
                        }

                        if (choiceIndex == 1) {
                            --itemStats[10][1];
                            switch (randomResult) {
                                case 0:
                                    money += 500;
                                    break;
                                case 1:
                                    money += 1000;
                                    break;
                                case 2:
                                    money += 3000;
                            }
                        }
                    }
                    break;
                // Scenes -5 and -8: pay 100 and 10 stamina for +2 martial (-5) or +2 literary
                // (-8), or earn 100 for 10 stamina. This is skipped at -8 while quest4State is 1
                // or 4, or is 2 on days 22 to 28, and after day 28 at -5 or -8 until quest6State
                // or quest7State is set; changeState() handles those visits when the scene is
                // left.
                case -8:
                case -5:
                    if ((sceneId != -8 || quest4State != 1 && quest4State != 4 && (day <= 21 || day > 28 || quest4State != 2)) && (day <= 28 || sceneId != -5 || quest6State != 0) && (day <= 28 || sceneId != -8 || quest7State != 0)) {
                        if (choiceIndex == 0 && money < 100) {
                            this.showPopup = true;
                            this.popupText = "钱没带够";
                        } else {
                            actionPhase = 0;
                            ++menuIndex;
                            if (choiceIndex == 0) {
                                money -= 100;
                                stamina -= 10;
                                if (sceneId == -5) {
                                    martial += 2;
                                    this.popupText = "武力+2";
                                }

                                if (sceneId == -8) {
                                    literary += 2;
                                    this.popupText = "文才+2";
                                }
                            }

                            if (choiceIndex == 1) {
                                money += 100;
                                stamina -= 10;
                                this.popupText = "金+100";
                            }

                            this.showPopup = true;
                        }
                    }
                    break;
                // Scene -7 sells stamina items 0 and 1, except on days 14 to 21 while quest4State
                // is still 0. Purchases work as at the merchant, but sceneId is not -11 here, so
                // the list stays open after a buy until code 22 closes it.
                case -7:
                    if (day < 14 || day > 21 || quest4State != 0 || quest4State == 3) {
                        if (actionPhase == 2) {
                            if (money < this.shopStats[shopIndex][0]) {
                                this.popupText = "钱不够";
                            } else {
                                ++this.shopStats[shopIndex][1];
                                money -= this.shopStats[shopIndex][0];
                                this.popupText = "数量+1";
                                if (sceneId == -11) {
                                    actionPhase = 0;
                                }
                            }

                            this.showPopup = true;
                            lastKey = 0;
                        } else if (actionPhase == 1) {
                            if (choiceIndex == 0) {
                                actionPhase = 2;
                                ++menuIndex;
                                lastKey = 0;
                            }

                            if (choiceIndex == 1) {
                                actionPhase = 0;
                                ++menuIndex;
                            }
                        }
                    }
                    break;
                // Scene -6: once, on days 14 to 21, the first option pays 500 if martial is above
                // 60 and costs 40 stamina otherwise. On other visits the first option costs 100
                // money for 15 stamina, and less than 100 money shows a popup instead.
                case -6:
                    if (day >= 14 && day <= 21 && quest3State == 0) {
                        quest3State = 1;
                        if (choiceIndex == 0) {
                            if (martial > 60) {
                                money += 500;
                            } else if (martial <= 60) {
                                stamina -= 40;
                            }
                        }

                        actionPhase = 0;
                        ++menuIndex;
                    } else {
                        if (choiceIndex == 0 && money < 100) {
                            this.showPopup = true;
                            this.popupText = "钱没带够";
                        } else {
                            actionPhase = 0;
                            ++menuIndex;
                            if (choiceIndex == 0) {
                                money -= 100;
                                stamina += 15;
                            }
                        }
                    }
                    break;
                // Scene -4, branches in order: with favor 100 or more and money 10000 or more the
                // line just advances and run() then checks for the win; when day is a multiple of
                // 7 the player may give items; otherwise a visit costs 500, or 1000 once money
                // reaches 10000.
                case -4:
                    if (favor >= 100 && money >= 10000) {
                        actionPhase = 0;
                        ++menuIndex;
                    } else if (day % 7 == 0) {
                        // Giving an item uses one and adds its third value to favor; item 9 (list
                        // row 5) has a negative value, hence the other message. The prompt's
                        // second option adds 1 favor instead.
                        if (actionPhase == 2) {
                            if (this.shopStats[shopIndex][1] == 0) {
                                this.popupText = "无此物品";
                            } else {
                                --this.shopStats[shopIndex][1];
                                favor += this.shopStats[shopIndex][2];
                                if (shopIndex == 5) {
                                    this.popupText = "好感减少了";
                                } else {
                                    this.popupText = "好感增加了";
                                }

                                actionPhase = 0;
                            }

                            this.showPopup = true;
                            lastKey = 0;
                        } else if (actionPhase == 1) {
                            if (choiceIndex == 0) {
                                actionPhase = 2;
                                ++menuIndex;
                                lastKey = 0;
                            }

                            if (choiceIndex == 1) {
                                actionPhase = 0;
                                ++favor;
                                ++menuIndex;
                            }
                        }

                        // Stamina cost and favor change of a visit, by band: above 70 costs 30 for
                        // +5 favor, 51 to 70 costs 20 for +2, 31 to 50 costs 10, 2 to 30 loses 5
                        // favor, and 1 or less changes nothing. On gift days this runs on each
                        // confirm in the branch. Example: stamina 80 becomes 50 with favor +5.
                        if (stamina > 70) {
                            stamina -= 30;
                            favor += 5;
                        } else if (stamina > 50) {
                            stamina -= 20;
                            favor += 2;
                        } else if (stamina > 30) {
                            stamina -= 10;
                        } else if (stamina > 1) {
                            favor -= 5;
                        }

                        // Each confirm on a gift day with favor at 100 or more pays 3000.
                        if (favor >= 100) {
                            money += 3000;
                        }
                    } else if (money < 10000) {
                        // Ordinary visit: the first option costs 500 and applies the same stamina
                        // bands; the second just moves on.
                        if (choiceIndex == 0 && money < 500) {
                            this.showPopup = true;
                            this.popupText = "钱没带够";
                        } else {
                            actionPhase = 0;
                            ++menuIndex;
                            if (choiceIndex == 0) {
                                money -= 500;
                                if (stamina > 70) {
                                    stamina -= 30;
                                    favor += 5;
                                } else if (stamina > 50) {
                                    stamina -= 20;
                                    favor += 2;
                                } else if (stamina > 30) {
                                    stamina -= 10;
                                } else if (stamina > 1) {
                                    favor -= 5;
                                }
                            }
                        }
                    } else if (money >= 10000) {
                        // With money at 10000 or more a visit costs 1000 instead.
                        if (choiceIndex == 0 && money < 1000) {
                            this.showPopup = true;
                            this.popupText = "钱没带够";
                        } else {
                            actionPhase = 0;
                            ++menuIndex;
                            if (choiceIndex == 0) {
                                money -= 1000;
                                if (stamina > 70) {
                                    stamina -= 30;
                                    favor += 5;
                                } else if (stamina > 50) {
                                    stamina -= 20;
                                    favor += 2;
                                } else if (stamina > 30) {
                                    stamina -= 10;
                                } else if (stamina > 1) {
                                    favor -= 5;
                                }
                            }
                        }
                    }
                    break;
                // Scene -3: with quest2State 2 and at least one of item 8, the first option sets
                // quest2State 3 (item taken and 3000 paid on exit) and the second sets 5.
                // Otherwise days 21 to 28 start the quest (0 to 1, then 2 on exit), and the scene
                // sells items 4 to 6 with the list kept open after a buy.
                case -3:
                    if (quest2State == 2 && itemStats[8][1] > 0) {
                        actionPhase = 0;
                        ++menuIndex;
                        if (choiceIndex == 0) {
                            quest2State = 3;
                        }

                        if (choiceIndex == 1) {
                            quest2State = 5;
                        }

                        lastKey = 0;
                    } else {
                        if (day >= 21 && day <= 28 && quest2State == 0) {
                            quest2State = 1;
                        }

                        if (actionPhase == 2) {
                            if (money < this.shopStats[shopIndex][0]) {
                                this.popupText = "钱不够";
                            } else {
                                ++this.shopStats[shopIndex][1];
                                money -= this.shopStats[shopIndex][0];
                                this.popupText = "数量+1";
                                if (sceneId == -11) {
                                    actionPhase = 0;
                                }
                            }

                            this.showPopup = true;
                            lastKey = 0;
                        } else if (actionPhase == 1) {
                            if (choiceIndex == 0) {
                                actionPhase = 2;
                                ++menuIndex;
                                lastKey = 0;
                            }

                            if (choiceIndex == 1) {
                                actionPhase = 0;
                                ++menuIndex;
                            }
                        }
                    }
                    break;
                // Scene -2 dice game: in stage 0 the first option bets 200 and rolls three dice;
                // in stage 1 the player wins 400 when the first option meets a total above 9 or
                // the second a total of 9 or less. Example: 4 + 3 + 5 = 12, so only the first
                // option wins.
                case -2:
                    if (diceStage == 0) {
                        if (choiceIndex == 0 && money < 200) {
                            this.showPopup = true;
                            this.popupText = "钱不够";
                        } else {
                            actionPhase = 0;
                            ++menuIndex;
                            if (choiceIndex == 0) {
                                money -= 200;
                                dice1 = Math.abs(this.random.nextInt()) % 6 + 1;
                                dice2 = Math.abs(this.random.nextInt()) % 6 + 1;
                                dice3 = Math.abs(this.random.nextInt()) % 6 + 1;
                                ++diceStage;
                            }
                        }
                    } else if (diceStage == 1) {
                        if (choiceIndex == (dice1 + dice2 + dice3 > 9 ? 0 : 1)) {
                            money += 400;
                        }

                        actionPhase = 0;
                        ++menuIndex;
                    }
                    break;
                // Scene -1 (rest or use items). The list here is itemStats itself, so shopIndex is
                // the item number. Items 0 to 3 add stamina, 11 and 12 literary, 13 and 14
                // martial, and 15 sets both stats to 100 and adds one of each item 0 to 14; items
                // 4 to 10, or any item with none owned, show a popup. The list stays open after a
                // use.
                case -1:
                    if (actionPhase == 2) {
                        if ((shopIndex <= 3 || shopIndex >= 11) && this.shopStats[shopIndex][1] != 0) {
                            --this.shopStats[shopIndex][1];
                            if (shopIndex <= 3) {
                                stamina += this.shopStats[shopIndex][2];
                            }

                            if (shopIndex == 11 || shopIndex == 12) {
                                literary += this.shopStats[shopIndex][2];
                            }

                            if (shopIndex == 13 || shopIndex == 14) {
                                martial += this.shopStats[shopIndex][2];
                            }

                            if (shopIndex == 15) {
                                literary = 100;
                                martial = 100;

                                for (int idx = 0; idx < 15; ++idx) {
                                    ++this.shopStats[idx][1];
                                }
                            }
                        } else {
                            this.showPopup = true;
                            this.popupText = "无法使用";
                            lastKey = 0;
                        }
                    } else if (actionPhase == 1) {
                        // Resting ends the day (actionPhase 5) and restores stamina: 50 or less
                        // gains 50, 51 to 100 is set to 100, above 100 gains 5. Examples: 30
                        // becomes 80, 70 becomes 100, 120 becomes 125. The second option opens the
                        // item list.
                        if (choiceIndex == 0) {
                            actionPhase = 5;
                            if (stamina <= 50) {
                                stamina += 50;
                            } else if (stamina <= 100) {
                                stamina = 100;
                            } else {
                                stamina += 5;
                            }

                            ++menuIndex;
                        }

                        if (choiceIndex == 1) {
                            actionPhase = 2;
                            ++menuIndex;
                            lastKey = 0;
                        }
                    }
                    break;
                default:
            }
        }

        // In any scene, code 22 closes an open list and moves to the next line.
        if (Math.abs(lastKey) == 22 && actionPhase == 2) {
            actionPhase = 0;
            ++menuIndex;
        }

        lastKey = 0;
    }

    /**
     * Switches screens in two passes: exit work for the current state, then entry work for
     * newState, and only then are prevState and state updated. Calling it with the current state
     * runs both passes again, which is how a loaded game restarts its saved screen.
     */
    public final void changeState(int newState) {
        lastKey = 0;
        // Resetting loadTick gives states 14 and 15 their five loading frames.
        this.loadTick = 0;
        switch (state) {
            case 0:
                this.textTick = 0;
                break;
            case 1:
                // The menus and the help screen drop their background; the next screen loads its
                // own.
                this.background = null;
                break;
            case 4:
                this.background = null;
                break;
            case 12:
                this.background = null;
                break;
            case 14:
                this.popupTimer = 0;
                this.showPopup = false;
                break;
            case 15:
                // Scene exit during normal play. This clears the merchant's or thugs' marker that
                // was just used and advances the quests, so quest rewards are paid when a scene is
                // left, not inside it.
                if (phase == 1) {
                    if (sceneId == -11) {
                        this.collisionLayer[merchantCell / 100][merchantCell % 100] = 0;
                    }

                    if (sceneId == -12) {
                        this.collisionLayer[thugsCell / 100][thugsCell % 100] = 0;
                    }

                    // After day 28, the first exit from -5 pays by martial: 50 to 89 gives 500, 90
                    // or more gives 2000, below 50 nothing. -8 does the same with literary.
                    if (day > 28 && quest6State == 0 && sceneId == -5) {
                        if (martial >= 50 && martial < 90) {
                            money += 500;
                        } else if (martial >= 90) {
                            money += 2000;
                        }

                        quest6State = 1;
                    }

                    if (day > 28 && quest7State == 0 && sceneId == -8) {
                        if (literary >= 50 && literary < 90) {
                            money += 500;
                        } else if (literary >= 90) {
                            money += 2000;
                        }

                        quest7State = 1;
                    }

                    // Quest 4, one step per exit: -7 on days 14 to 21 starts it, then -8 pays 100,
                    // then -8 on days 22 to 28 moves it on, then -7 pays 100, then -8 pays 1000
                    // and ends it.
                    if (day >= 14 && day <= 21 && quest4State == 0 && sceneId == -7) {
                        quest4State = 1;
                    } else if (quest4State == 1 && sceneId == -8) {
                        money += 100;
                        quest4State = 2;
                    } else if (day > 21 && day <= 28 && quest4State == 2 && sceneId == -8) {
                        quest4State = 3;
                    } else if (quest4State == 3 && sceneId == -7) {
                        money += 100;
                        quest4State = 4;
                    } else if (quest4State == 4 && sceneId == -8) {
                        money += 1000;
                        quest4State = 5;
                    }

                    // Quests 5 and 3 are started inside the scene; leaving it marks them done.
                    if (quest5State == 1) {
                        quest5State = 2;
                    }

                    if (quest3State == 1) {
                        quest3State = 2;
                    }

                    // Quest 2: a start made in the scene becomes state 2; a handed-over item
                    // (state 3) is removed and pays 3000.
                    if (quest2State == 1) {
                        quest2State = 2;
                    } else if (quest2State == 3) {
                        quest2State = 4;
                        --itemStats[8][1];
                        money += 3000;
                    }

                    // Quest 1 at the thugs: the first option on a first visit moves it to 1; a
                    // later second option with martial above 70 moves it to 2. The two checks run
                    // in turn, but they need different choices, so one exit advances it at most
                    // once.
                    if (sceneId == -12) {
                        if (quest1State == 0 && choiceIndex == 0) {
                            quest1State = 1;
                        }

                        if (quest1State == 1 && choiceIndex == 1 && martial > 70) {
                            quest1State = 2;
                        }
                    }
                }

                // Reset the per-scene fields so the next scene starts at its first line with no
                // prompt or list open, and restore the saved scroll.
                diceStage = 0;
                this.scrollX = this.savedScrollX;
                this.scrollY = this.savedScrollY;
                menuIndex = 0;
                shopIndex = 0;
                this.showPopup = false;
                actionPhase = 0;
                this.popupText = null;
                this.transitionStep = 0;
                choiceIndex = 0;
                // Callers must set sceneId after this reset. updatePlayer() and drawDayTransition()
                // set it before calling changeState(15) because the old state is not 15 there.
                sceneId = 0;
                break;
            case 18:
                this.textTick = 0;
                actionPhase = 0;
                menuIndex = 0;
                this.pageIndex = 0;
                break;
            case 19:
                this.background = null;
                this.bottomPanel = null;
        }

        switch (newState) {
            case 0:
                // Music restarts on each entry; playMidi() closes the previous player.
                this.playMidi("menu", -1);
                this.background = GameData.getTitleImage();
                break;
            case 1:
                this.playMidi("menu", -1);
                this.background = GameData.getMenuImage();
                break;
            case 4:
                this.background = GameData.getMenuImage();
                break;
            case 6:
                try {
                    if (this.player != null) {
                        this.player.stop();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 11:
                this.playMidi("gamerun", -1);
                break;
            case 12:
                this.playMidi("menu", -1);
                // Label the in-game sound toggle from soundOn.
                if (this.soundOn) {
                    this.gameMenuItems[2] = "音效：开";
                } else if (!this.soundOn) {
                    this.gameMenuItems[2] = "音效：关";
                }

                this.background = GameData.getMenuImage();
                break;
            case 13:
                this.background = GameData.getMenuImage();
                break;
            case 17:
                if (phase == 2) {
                    this.playMidi("menu", -1);
                } else if (phase == 3) {
                    this.playMidi("gamerun", -1);
                }
                break;
            case 18:
                // The intro needs the bottom panel, which releaseImages() and the exit from state
                // 19 set to null.
                this.bottomPanel = GameData.getBottomPanel();
        }

        this.prevState = state;
        state = newState;
    }

    /**
     * Drops the map and scene images before a screen loads its own; background, cursorImage and
     * frameImage are kept.
     */
    private void releaseImages() {
        this.tileImages = null;
        this.objectImages = null;
        this.overImages = null;
        this.playerImages = null;
        this.eventImages = null;
        this.dialogIcon = null;
        this.topPanelImage = null;
        this.sideImage = null;
        this.bottomPanel = null;
        System.gc();
    }

    /**
     * Puts the stats, day, scene and quest values and most per-screen counters back to new-game
     * values. state is set to -100 directly, not through changeState(); both callers follow with
     * changeState(), which then treats -100 as the old state.
     */
    private void resetGame() {
        literary = 10;
        martial = 10;
        money = 1000;
        favor = 50;
        stamina = 100;
        state = -100;
        sceneId = -4;
        phase = 0;
        day = 0;
        turns = 0;
        this.playerDir = 0;
        this.animFrame = 0;
        this.keyHeld = false;

        // Only the owned counts are cleared; prices and effects stay.
        for (int idx = 0; idx < itemStats.length; ++idx) {
            itemStats[idx][1] = 0;
        }

        menuIndex = 0;
        shopIndex = 0;
        this.shopScroll = 0;
        choiceIndex = 0;
        this.textScroll = 0;
        this.pageIndex = 0;
        actionPhase = 0;
        diceStage = 0;
        this.showPopup = false;
        this.popupTimer = 0;
        lastTile = 0;
        this.transitionStep = 0;
        // Clear the markers while merchantCell and thugsCell still point at them, before those
        // fields are zeroed.
        this.collisionLayer[merchantCell / 100][merchantCell % 100] = 0;
        this.collisionLayer[thugsCell / 100][thugsCell % 100] = 0;
        merchantCell = 0;
        thugsCell = 0;
        quest1State = 0;
        dice1 = 0;
        dice2 = 0;
        dice3 = 0;
        quest2State = 0;
        quest3State = 0;
        quest4State = 0;
        quest5State = 0;
        quest6State = 0;
        quest7State = 0;
    }

    /**
     * Reads record 1 of "JPM_3" in the exact order saveGame() writes it: 20 ints, then one count
     * per itemStats row. The store is opened without creating it, so with no save yet the open
     * throws, the catch re-enters the current state and nothing is read; errors while closing are
     * ignored.
     */
    private void loadGame() {
        try {
            this.recordStore = RecordStore.openRecordStore("JPM_3", false);
            byte[] record = this.recordStore.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(stream);
            literary = input.readInt();
            martial = input.readInt();
            money = input.readInt();
            favor = input.readInt();
            stamina = input.readInt();
            this.transitionStep = input.readInt();
            day = input.readInt();
            this.playerX = input.readInt();
            this.playerY = input.readInt();
            this.scrollX = input.readInt();
            this.scrollY = input.readInt();
            quest1State = input.readInt();
            quest2State = input.readInt();
            quest3State = input.readInt();
            quest4State = input.readInt();
            quest5State = input.readInt();
            quest6State = input.readInt();
            quest7State = input.readInt();
            phase = input.readInt();
            // state comes back from the record (16 for an autosave), and the caller re-enters it
            // with changeState(state).
            state = input.readInt();

            for (int idx = 0; idx < itemStats.length; ++idx) {
                itemStats[idx][1] = input.readInt();
            }

            // The record resumes the day transition at step 10, after the steps that clear the
            // markers, so today's markers are cleared here.
            this.collisionLayer[merchantCell / 100][merchantCell % 100] = 0;
            this.collisionLayer[thugsCell / 100][thugsCell % 100] = 0;
            this.playMidi("gamerun", -1);
        } catch (Exception ex) {
            this.changeState(state);
            ex.printStackTrace();
            return;
        } finally {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }

            this.recordStore = null;
        }

    }

    /**
     * Writes the fields loadGame() reads, in the same order, as record 1 of "JPM_3": the first
     * save adds it and later saves overwrite it. The only call is in the day transition at step
     * 10, so the record holds transitionStep 10 and state 16.
     */
    private void saveGame() {
        try {
            this.recordStore = RecordStore.openRecordStore("JPM_3", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            output.writeInt(literary);
            output.writeInt(martial);
            output.writeInt(money);
            output.writeInt(favor);
            output.writeInt(stamina);
            output.writeInt(this.transitionStep);
            output.writeInt(day);
            output.writeInt(this.playerX);
            output.writeInt(this.playerY);
            output.writeInt(this.scrollX);
            output.writeInt(this.scrollY);
            output.writeInt(quest1State);
            output.writeInt(quest2State);
            output.writeInt(quest3State);
            output.writeInt(quest4State);
            output.writeInt(quest5State);
            output.writeInt(quest6State);
            output.writeInt(quest7State);
            output.writeInt(phase);
            output.writeInt(state);

            for (int idx = 0; idx < itemStats.length; ++idx) {
                output.writeInt(itemStats[idx][1]);
            }

            byte[] data = stream.toByteArray();
            if (this.recordStore.getNumRecords() != 0) {
                this.recordStore.setRecord(1, data, 0, data.length);
            } else {
                this.recordStore.addRecord(data, 0, data.length);
            }

            output.close();
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }

            this.recordStore = null;
        }

    }

    /**
     * Stores the raw code and its game action for run() and handleAction().
     */
    public final void keyPressed(int keyCode) {
        lastKey = keyCode;
        lastAction = this.getGameAction(keyCode);
        // Then handle the key for the current screen.
        switch (state) {
            case 0:
                // Title: code 22 quits; otherwise the main menu once saveSlot is 4 or more, else
                // the intro.
                if (Math.abs(keyCode) == 22) {
                    this.changeState(6);
                } else if (this.saveSlot >= 4) {
                    this.changeState(1);
                } else {
                    this.changeState(18);
                }
                break;
            case 1:
                // menuCursor wraps at both ends; it is shared with the in-game menu and is not
                // reset between them.
                if (lastAction == UP) {
                    --this.menuCursor;
                    if (this.menuCursor < 0) {
                        this.menuCursor = this.mainMenuItems.length - 1;
                    }
                }

                if (lastAction == DOWN) {
                    ++this.menuCursor;
                    if (this.menuCursor > this.mainMenuItems.length - 1) {
                        this.menuCursor = 0;
                    }
                }

                // Only a confirm (20, 21 or KEY_NUM5) acts on the selection.
                if (Math.abs(keyCode) != 21 && Math.abs(keyCode) != 20 && keyCode != KEY_NUM5) {
                    break;
                }

                switch (this.menuCursor) {
                    case 0:
                        this.changeState(11);
                        break;
                    case 1:
                        // After a successful load, state is the saved one and changeState(state)
                        // enters it.
                        this.loadGame();
                        this.changeState(state);
                        break;
                    case 2:
                        this.soundOn = !this.soundOn;
                        if (this.soundOn) {
                            this.mainMenuItems[2] = "音效：开";
                        } else if (!this.soundOn) {
                            this.mainMenuItems[2] = "音效：关";
                        }

                        this.playMidi("menu", -1);
                        break;
                    case 3:
                        this.changeState(4);
                        break;
                    case 4:
                        this.changeState(6);
                }
            case 2:
            default:
                break;
            case 3:
                break;
            case 4:
                // Help scrolls 20 pixels per press; the top is clamped here and the bottom in
                // drawList().
                if (lastAction == UP) {
                    this.textScroll += 20;
                    if (this.textScroll > 0) {
                        this.textScroll = 0;
                    }
                }

                if (lastAction == DOWN) {
                    this.textScroll -= 20;
                }

                if (Math.abs(keyCode) == 22) {
                    this.textScroll = 0;
                    this.changeState(this.prevState);
                }

                return;
            case 6:
                break;
            case 11:
                break;
            case 12:
                if (lastAction == UP) {
                    --this.menuCursor;
                    if (this.menuCursor < 0) {
                        this.menuCursor = this.gameMenuItems.length - 1;
                    }
                }

                if (lastAction == DOWN) {
                    ++this.menuCursor;
                    if (this.menuCursor > this.gameMenuItems.length - 1) {
                        this.menuCursor = 0;
                    }
                }

                if (Math.abs(keyCode) != 21 && Math.abs(keyCode) != 20 && keyCode != KEY_NUM5) {
                    break;
                }

                // In-game menu entries: restart, load, sound, help, status, quit.
                switch (this.menuCursor) {
                    case 0:
                        this.resetGame();
                        this.changeState(11);
                        break;
                    case 1:
                        this.loadGame();
                        this.changeState(state);
                        break;
                    case 2:
                        this.soundOn = !this.soundOn;
                        if (this.soundOn) {
                            this.gameMenuItems[2] = "音效：开";
                        } else if (!this.soundOn) {
                            this.gameMenuItems[2] = "音效：关";
                        }

                        this.playMidi("menu", -1);
                        break;
                    case 3:
                        this.changeState(4);
                        break;
                    case 4:
                        this.changeState(13);
                        break;
                    case 5:
                        this.changeState(6);
                }
                break;
            case 13:
                break;
            case 14:
                // A direction press starts walking; run() moves the player each frame until
                // keyReleased().
                if (lastAction == UP || lastAction == DOWN || lastAction == LEFT || lastAction == RIGHT) {
                    this.keyHeld = true;
                }

                // Number keys on the map change stats directly: 0 adds 1000 money and 10 literary
                // and martial, 7 sets stamina to 100, 9 adds 5 favor.
                switch (keyCode) {
                    case KEY_NUM0:
                        money += 1000;
                        literary += 10;
                        martial += 10;
                        break;
                    case KEY_NUM7:
                        stamina = 100;
                        break;
                    case KEY_NUM9:
                        favor += 5;
                }
                break;
            case 15:
                // Navigation runs for up, down or code 20 while no popup is shown: the list
                // selection stops at its ends, the two-option choice wraps, and in plain text code
                // 20 turns the page or moves to the next line. Every key then goes to
                // handleAction(), popup or not.
                if (!(lastAction != UP && lastAction != DOWN && Math.abs(keyCode) != 20 || this.showPopup)) {
                    if (actionPhase == 2) {
                        if (lastAction == UP) {
                            --shopIndex;
                            if (shopIndex < 0) {
                                shopIndex = 0;
                            }
                        }

                        if (lastAction == DOWN) {
                            ++shopIndex;
                            if (shopIndex > this.shopNames.length - 1) {
                                shopIndex = this.shopNames.length - 1;
                            }
                        }
                    } else if (actionPhase == 1) {
                        if (lastAction == UP) {
                            --choiceIndex;
                            if (choiceIndex < 0) {
                                choiceIndex = 1;
                            }
                        }

                        if (lastAction == DOWN) {
                            ++choiceIndex;
                            if (choiceIndex > 1) {
                                choiceIndex = 0;
                            }
                        }
                    } else if (this.pageCount - this.pageIndex > 2 && Math.abs(keyCode) == 20) {
                        this.pageIndex += 2;
                    } else if (Math.abs(keyCode) == 20) {
                        this.pageIndex = 0;
                        ++menuIndex;
                    }
                }

                this.handleAction();
                break;
            // Intro: a confirm moves to the next pair of lines and restarts the reveal.
            case 18:
                if (Math.abs(keyCode) != 20 && Math.abs(keyCode) != 21 && keyCode != KEY_NUM5) {
                    break;
                }

                ++menuIndex;
                this.textTick = 0;
                break;
            case 19:
                // Code 22 goes back to the title; any other key starts the background loader and
                // shows the waiting screen.
                if (Math.abs(keyCode) == 22) {
                    this.changeState(0);
                } else {
                    this.cancelLoad = false;
                    this.loader = new ResourceLoader(this.midlet, "/game.png");
                    this.changeState(20);
                    Thread loadThread = new Thread() {
                        private final GameCanvas game;

                        {
                            this.game = GameCanvas.this;
                        }

                        public final synchronized void run() {
                            try {
                                int attempt = 0;

                                // Calls load() for the next step until saveSlot reaches 4 or the
                                // player cancels. Each success raises saveSlot and stores it at
                                // once, so progress is kept across restarts; a failed load throws
                                // out of the loop.
                                while (this.game.saveSlot < 4 && !this.game.cancelLoad) {
                                    boolean loaded;
                                    if (!(loaded = this.game.loader.load(this.game.saveSlot + 1, true))) {
                                        throw new Exception();
                                    }

                                    this.game.saveSlot = (byte) (this.game.saveSlot + 1);
                                    this.game.saveSettings();
                                }
                            } catch (Exception ex) {
                            }

                            // Afterwards: the main menu once saveSlot has reached 4, otherwise
                            // (including after a cancel) the title.
                            if (this.game.cancelLoad) {
                                this.game.changeState(0);
                            } else if (this.game.saveSlot >= 4) {
                                this.game.changeState(1);
                            } else {
                                this.game.changeState(0);
                            }

                        }
                    };
                    loadThread.start();
                }
                break;
            case 20:
                // Code 22 sets cancelLoad, which the loader thread sees before its next load()
                // call, and returns to the title.
                if (Math.abs(keyCode) == 22) {
                    this.cancelLoad = true;
                    this.changeState(0);
                }
        }

    }

    /**
     * Takes one 8-pixel step in the lastAction direction while keyHeld is set. The sprite
     * direction and frame change on each attempt, even when canMove() blocks. Where the view can
     * still scroll and the player is at the centre the map scrolls; otherwise the player moves on
     * screen.
     */
    private void updatePlayer() {
        // dx and dy are the player's map coordinates before the step; canMove() tests the point 8
        // pixels away.
        int dx = this.playerX - this.scrollX;
        int dy = this.playerY - this.scrollY - 16;
        if (this.keyHeld) {
            this.savedScrollX = this.scrollX;
            this.savedScrollY = this.scrollY;
            if (lastAction == UP) {
                this.playerDir = 0;
                this.animFrame = this.nextFrame();
                if (this.canMove(dx, dy - 8)) {
                    // Vertically the player counts as centred within 4 pixels of centerY;
                    // horizontally it must be exactly at centerX. Example: playerX 64 and scrollX
                    // -96 going right scroll to -104 while the player stays; at scrollX -192 the
                    // player moves to 72 instead.
                    if (this.scrollY < 0 && this.playerY >= this.centerY - 4 && this.playerY <= this.centerY + 4) {
                        this.scrollY += 8;
                    } else if (this.playerY >= this.frameImage.getHeight()) {
                        this.playerY -= 8;
                    }
                }
            }

            if (lastAction == DOWN) {
                this.playerDir = 2;
                this.animFrame = this.nextFrame();
                if (this.canMove(dx, dy + 8)) {
                    if (this.scrollY > -224 && this.playerY >= this.centerY - 4 && this.playerY <= this.centerY + 4) {
                        this.scrollY -= 8;
                    } else if (this.playerY <= 96 + this.frameImage.getHeight()) {
                        this.playerY += 8;
                    }
                }
            }

            if (lastAction == LEFT) {
                this.playerDir = 3;
                this.animFrame = this.nextFrame();
                if (this.canMove(dx - 8, dy)) {
                    if (this.scrollX < 0 && this.playerX == this.centerX) {
                        this.scrollX += 8;
                    } else if (this.playerX >= 0) {
                        this.playerX -= 8;
                    }
                }
            }

            if (lastAction == RIGHT) {
                this.playerDir = 1;
                this.animFrame = this.nextFrame();
                if (this.canMove(dx + 8, dy)) {
                    if (this.scrollX > -192 && this.playerX == this.centerX) {
                        this.scrollX -= 8;
                    } else if (this.playerX <= 128) {
                        this.playerX += 8;
                    }
                }
            }

            // Map coordinates after the step, divided by 16 below to find the cell.
            int cellX = this.playerX - this.scrollX;
            int cellY = this.playerY - this.scrollY - 16;
            // Negative cells are scenes; enter one only when stepping onto it.
            if (this.collisionLayer[cellY / 16][cellX / 16] < 0 && this.collisionLayer[cellY / 16][cellX / 16] != lastTile) {
                sceneId = this.collisionLayer[cellY / 16][cellX / 16];
                this.changeState(15);
            }

            lastTile = this.collisionLayer[cellY / 16][cellX / 16];
        }

    }

    /**
     * True when map point (x, y) lies on the 20 by 20 grid and its cell is not 1. x is tested for
     * being negative on its own because integer division gives -8 / 16 == 0.
     */
    private boolean canMove(int x, int y) {
        int cellX = x / 16;
        int cellY = y / 16;
        if (x >= 0 && cellX >= 0 && cellX < 20 && cellY >= 0 && cellY < 20) {
            switch (this.collisionLayer[cellY][cellX]) {
                case 1:
                    return false;
                default:
                    return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Any key release stops walking and resets the walk frame.
     */
    public final void keyReleased(int keyCode) {
        this.keyHeld = false;
        this.animFrame = 0;
    }

    /**
     * Advances the walk frame through 0, 1, 2, 3 and back to 0.
     */
    private int nextFrame() {
        this.animFrame = (this.animFrame + 1) % 4;
        return this.animFrame;
    }

    /**
     * Creates the shared MapData on first use.
     */
    private static MapData getMapData() {
        if (mapData == null) {
            mapData = new MapData();
        }

        return mapData;
    }

    /**
     * Reads saveSlot from the first byte of the "sms" store; with no record saveSlot stays as it
     * was.
     */
    private synchronized void loadSettings() {
        byte[] data;
        if ((data = accessRecord(true, null, "sms")) != null) {
            this.saveSlot = data[0];
        }

    }

    /**
     * Stores saveSlot as a one-byte record. It runs on the loader thread; both settings methods
     * lock the canvas.
     */
    public final synchronized void saveSettings() {
        accessRecord(false, new byte[]{this.saveSlot}, "sms");
    }

    // Reads the first record when loading, otherwise recreates the store holding data.
    private static byte[] accessRecord(boolean load, byte[] data, String name) {
        // For a save the store is deleted first, so the save normally takes the addRecord() path;
        // setRecord() covers a store that could not be deleted. All store errors are swallowed,
        // and a failed load returns null.
        byte[] result = null;
        // A save with no data does nothing.
        if (data == null && !load) {
            return null;
        } else {
            if (!load) {
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (Exception ignored) {
                }
            }

            try {
                RecordStore store = RecordStore.openRecordStore(name, true);
                if (store.getNumRecords() == 0) {
                    if (!load) {
                        store.addRecord(data, 0, data.length);
                    }
                } else if (load) {
                    result = store.getRecord(1);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }

                store.closeRecordStore();
            } catch (Exception ignored) {
            }

            return result;
        }
    }
}
