/*
 * Runs a full-screen phone game as a state machine. Each pass of the loop calls updateState to
 * enter the screen nextState names, sleeps 100 ms, repaints, runs the current screen's update,
 * then calls leaveState to tear down the screen being left, so one change of screen spans the end
 * of one pass and the start of the next. Screens are numbered 0 intro, 1 loading, 2 title, 3 main
 * menu, 4 results, 5 game, 6 help, 8 about and 10 download dialog, and switches on state pick each
 * screen's enter, update, paint and key handlers. Key events are turned into the static keyCode,
 * which handlers read and clear. Loading walks a 40-step cursor over five resource types and fills
 * static resource arrays, and on level 0 it restores scores, ranking and progress from records
 * whose layouts the save methods mirror.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends FullCanvas implements Runnable {
    public Main midlet;
    public Display display;
    public static Random random;
    public boolean running;
    /**
     * Counts updateInput calls. It is reset to 0 on every change of screen and wraps back to 0
     * after 65536, and several screens use it as their timer.
     */
    public static int frameTick;
    public static int width;
    public static int height;
    /**
     * The screen requested by the current update or by a handler. updateState compares it with
     * state to decide whether to enter a new screen, so writing it directly (as updateIntro and
     * updateTitle do on a key) takes effect on the next pass.
     */
    public int nextState;
    /**
     * Starts at -1, which differs from nextState 0, so the first updateState always enters the
     * intro.
     */
    public int state;
    /**
     * Score of the last game. enterResults ranks it with insertScore and then zeroes it, so the
     * same score is never inserted twice.
     */
    public static int score;
    /**
     * Set by keyPressed and cleared by keyReleased. While it is set, updateInput counts
     * keyHoldTicks, and once the count passes keyRepeatDelay (15 updates, at least 1.5 s with the
     * 100 ms sleep) it copies keyCode into pendingKey for one update as an auto-repeat.
     */
    public boolean keyHeld;
    public int keyHoldTicks;
    public int keyRepeatDelay;
    /**
     * Holds the last key in the class's own codes: 2 up, 4 left, 6 right, 8 down, 1 fire or 5, 9
     * star, 5 pound, 20 for 0, 11 and 13 for game A/B or 7/9, and 10 and 3 for raw key codes -6
     * and -7. A value of 0 means no key.
     */
    public static int keyCode;
    public static int pendingKey;
    /**
     * The resource array sizes set in the constructor (10 images, 2 buttons, 14 menus, 2 sounds,
     * 13 boards) must match the loop bounds in releaseResources and the index ranges the loading
     * cursor produces.
     */
    public static Image[] images;
    public static Image logoImage;
    public static String[] strings;
    public static Menu[] buttons;
    public static ListMenu[] menus;
    public static SoundPlayer[] sounds;
    public static ResourceLoader[] boards;
    public BattleScene gameScreen;
    public static RecordStorage resourceStore;
    public static RecordStorage scoreStore;
    public static int pageIndex;
    public static int pageCount;
    public static int pageSize;
    public static long[] scoreValues;
    public static String[] scoreNames;
    public static long[] rankValues;
    public static String[] rankNames;
    /**
     * Selects what the results screen shows: 0 local high scores, 1 the ranking table, 2 an upload
     * notice while posting, 3 a message in resultText, 4 the server's rank verdict. It is -1 until
     * the menu picks one.
     */
    public static byte menuMode;
    public static String resultText;
    public static int resultCode;
    /**
     * Slot returned by insertScore, or -1 when the score did not reach the local table. Only a
     * real slot opens the name-entry form.
     */
    public int selectedRank;
    /**
     * Maximum length of the name TextField. It is set to 8 when the string table is read at
     * loading step 1.
     */
    public int inputMaxLen;
    /**
     * Y coordinate of the first list row on the results screen: one bold-font line plus 8 px plus
     * one line of the current font.
     */
    public int listTop;
    public Form nameForm;
    public TextField nameField;
    public Command okCommand;
    public int animOffset;
    public int animPhase;
    /**
     * Index into menus of the list the download dialog shows. It is 3 when a web resource still
     * needs downloading and 4 after a loading step finds imageReady false.
     */
    public int dialogList;
    // Pairs of (resource type, resource index) to load for each level
    public int[] gridA = {0, 0, 1, 0, 1, 1, 1, 2, 1, 3, 1, 4, 1, '\f', 1, '\r', 2, 0, 4, 1, 4, 2, 4, 0};
    public int[] gridB = {1, 0, 1, 1, 1, 2, 1, 5, 1, '\b', 1, 11, 3, 0, 3, 4, 3, 6, 3, '\b', 3, 3, 3, '\t', 3, '\f', 4, 4, 4, 6, 4, 3, 4, '\b', 0, 0};
    public int[] gridC = {0, 0, 1, 0, 1, 1, 1, 2, 1, 6, 1, '\t', 3, 1, 3, 4, 3, 5, 3, '\b', 3, 3, 3, '\n', 4, 4, 4, 5, 4, 3, 4, '\b'};
    public int[] gridD = {0, 0, 1, 0, 1, 1, 1, 2, 1, 7, 1, '\n', 3, 2, 3, 4, 3, 7, 3, '\b', 3, 3, 3, 11, 4, 4, 4, 7, 4, 3, 4, '\t', 4, '\b'};
    /**
     * Indexed by level. isInGrid scans the chosen array in (type, index) pairs, so each array must
     * have even length and level must stay within 0..3.
     */
    public int[][] grids = {gridA, gridB, gridC, gridD};
    /**
     * Level whose grid decides what loading keeps. Level 0 is the startup load that also reads
     * saved records; the menu sets 1 or the saved unlockLevel.
     */
    public int level;
    /**
     * Number of loading steps. It must equal the last cursor range bound in updateLoading (40) for
     * the progress bar to end full.
     */
    public int resourceTotal;
    public int progress;
    /**
     * Static and left alone when loading is re-entered with locked set, so after the download
     * dialog the load resumes at the step that opened it.
     */
    public static int cursor;
    /**
     * True while loading continues past a web resource or after the dialog's first option. While
     * it is set, enterLoading keeps the cursor and updateLoading skips the web-resource check;
     * exitLoading clears it.
     */
    public boolean locked;
    /**
     * Checked after every loading step. If it is false, the resource record store is deleted and
     * the download dialog opens with list 4.
     */
    public static boolean imageReady;
    public static int lastCursor;
    /**
     * While set, leaveState keeps gameScreen alive, the menu shows its in-game items, help and
     * about pad differently, and entering state 5 resumes the existing game.
     */
    public static boolean fromGame;
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font currentFont;
    public Image spImage;
    public Image bboxImage;
    public Image netImage;
    /**
     * Sub-step counter shared by the intro (1 to 3, advanced in paintIntro) and the title (1 to 3,
     * advanced in paintTitle).
     */
    public byte introStep;
    public String resourceUrl;
    /**
     * State of the title's scrolling text: the lines, a per-line pixel offset that paintLines
     * lowers by 2 on every paint, and a flag for each line that has scrolled far enough.
     */
    public static short lineCount;
    public static int[] lineY;
    public static boolean[] lineDone;
    public static String[] lines;
    /**
     * Twenty-five (x, y) pixel pairs for paintStarfield. The first six pairs are drawn as 2x2
     * dots, the rest as single pixels.
     */
    public static final int[] starPoints = {41, 10, 87, 22, 45, 76, 101, 110, 35, 58, 79, 87, 22, 16, 66, 12, 90, 12, 114, 24, 43, 43, 87, 43, 121, 38, 15, 51, 84, 57, 94, 57, 31, 79, 110, 72, 61, 98, 16, 104, 23, 101, 31, 107, 47, 111, 108, 115, 66, 55};
    public static boolean soundEnabled;
    /**
     * Persisted in record 3 together with carriedTotal. A value above 0 unmarks menu item 1, and
     * menu item 2 loads this level.
     */
    public static byte unlockLevel;
    public static int carriedTotal;
    public CommandListener commandHandler;

    /**
     * Caches the screen size, sizes the static arrays to match the release loops and opens the two
     * record stores. start only sets running, so nothing happens until run is invoked on a thread.
     */
    public MainCanvas(Main midlet, Display display ) {
        this.commandHandler = new CommandHandler(this);

        this.display = display;
        this.midlet = midlet;
        width = getWidth();
        height = getHeight();
        // Any value other than nextState works here. -1 is never a real screen, so the first pass
        // always enters state 0.
        state = -1;
        this.nextState = 0;
        this.keyHeld = false;
        this.keyHoldTicks = 0;
        this.keyRepeatDelay = 15;
        keyCode = 0;
        pendingKey = 0;
        // Loads the resource table once, before any loading step calls ResourceLoader.
        ResourceLoader.loadTable();
        images = new Image[10];
        buttons = new Menu[2];
        menus = new ListMenu[14];
        sounds = new SoundPlayer[2];
        boards = new ResourceLoader[13];
        pageIndex = 0;
        pageCount = 0;
        pageSize = 0;
        scoreValues = new long[5];
        scoreNames = new String[5];
        rankValues = new long[10];
        rankNames = new String[10];
        menuMode = -1;
        this.selectedRank = 0;
        resourceStore = new RecordStorage("SW40V1ResRMS");
        scoreStore = new RecordStorage("SW40V1ScoreRMS");
        random = new Random();
        currentFont = smallFont;
        fromGame = false;
        this.locked = false;
        soundEnabled = true;
        unlockLevel = 0;
        carriedTotal = 0;
        this.start();
    }

    /**
     * Called by leaveState on every change of screen. The game object is dropped unless fromGame
     * is set, so a trip to the menu or help keeps a game alive only while that flag is on.
     */
    public final void clearGameScreen() {
        if(fromGame)
            return;
        else if(gameScreen != null)
            gameScreen = null;
    }

    /**
     * Frees per-level resources before a new load. Only buttons[0] and menus 1 to 13 are released
     * here; menus[0] is released as soon as the string table has been read. Sounds are released
     * but stay in the array.
     */
    public final void releaseResources() {
        for(int index = 0; index < 10; ++index)
            if(images[index] != null)
                images[index] = null;

        int index;
        for(index = 0; index < 1; ++index)
            if(buttons[index] != null) {
                buttons[index].release();
                buttons[index] = null;
            }

        for(index = 1; index < 14; ++index)
            if(menus[index] != null) {
                menus[index].release();
                menus[index] = null;
            }

        for(index = 0; index < 2; ++index)
            if(sounds[index] != null)
                sounds[index].release();

        for(index = 0; index < 13; ++index)
            if(boards[index] != null) {
                boards[index].clear();
                boards[index] = null;
            }
    }

    /**
     * Used only on exit from the menu. It nulls every static array after releasing, so no screen
     * code may run after it.
     */
    public final void destroyResources() {
        this.releaseResources();
        strings = null;
        images = null;
        buttons = null;
        menus = null;
        sounds = null;
        boards = null;
    }

    public final void start() {
        this.running = true;
    }

    public final void stop() {
        this.running = false;
    }

    /**
     * The order matters. Entering happens before paint so the new screen's data exists when it is
     * first drawn, and leaving happens after update so the old screen's exit runs while state
     * still names it.
     */
    public final void run() {
        while(this.running) {
            this.updateState();
            sleep(100L);
            repaint();
            this.updateInput();
            this.leaveState();
        }

    }

    /**
     * When the canvas is hidden during a game flagged fromGame, it writes 57 into the game's
     * nextState, the same request menu item 7 sends before returning to the game.
     */
    public final void hideNotify() {
        if(fromGame)
            gameScreen.nextState = 57;
    }

    public final void showNotify() {
    }

    /**
     * In state 5 it also calls gameScreen.enterState on every pass, before the transition check.
     */
    public final void updateState() {
        if(state == 5 && gameScreen != null)
            gameScreen.enterState();
        if(nextState != state) {
            // Timers and key state are cleared so the new screen neither sees a key pressed on the
            // old one nor inherits its frame count.
            frameTick = 0;
            keyHoldTicks = 0;
            keyCode = 0;
            pendingKey = 0;
            switch(nextState) {
                case 0:
                    loadIntroImages();
                    break;
                case 1:
                    enterLoading();
                    break;
                case 2:
                    enterTitle();
                    break;
                case 3:
                    enterMainMenu();
                    break;
                case 4:
                    enterResults();
                    break;
                case 5:
                    enterGame();
                    break;
                case 6:
                    enterHelp();
                    break;
                case 8:
                    enterAbout();
                    break;
                case 10:
                    enterDownloadDialog();
            }

            // Set only after the enter method has run. States missing from the switch, such as 9,
            // become current with no setup.
            state = nextState;
        }
    }

    /**
     * Runs after updateInput, so state still names the screen being left and its exit method is
     * chosen from it. In state 5 gameScreen.exitState also runs on every pass.
     */
    public final void leaveState() {
        if(state == 5 && gameScreen != null)
            gameScreen.exitState();
        if(nextState != state) {
            switch(state) {
                case 0:
                    unloadIntroImages();
                    break;
                case 1:
                    exitLoading();
                    break;
                case 2:
                    exitTitle();
                    break;
                case 5:
                    exitGame();
            }

            this.clearGameScreen();
        }
    }

    public final void updateInput() {
        int result = -1;
        // Wraps at 65536 so the counter cannot overflow. Screens only compare it with small
        // thresholds after resetting it.
        if(frameTick < 65536)
            ++frameTick;
        else
            frameTick = 0;
        if(this.keyHeld) {
            ++this.keyHoldTicks;
            if(this.keyHoldTicks > this.keyRepeatDelay) {
                pendingKey = keyCode;
                this.keyHoldTicks = 0;
            }
        }

        switch(state) {
            case 0:
                result = updateIntro();
                break;
            case 1:
                result = updateLoading();
                break;
            case 2:
                result = updateTitle();
                break;
            case 3:
                result = updateMainMenu();
                break;
            case 4:
                result = updateResults();
                break;
            case 5:
                result = updateGame();
                break;
            case 6:
                result = updateHelp();
                break;
            case 8:
                result = updateAbout();
                break;
            case 10:
                result = updateDownloadDialog();
        }

        // Cleared after dispatch so an auto-repeat is visible to exactly one update.
        pendingKey = 0;
        // -1 means stay on the current screen. Any other value becomes the request that leaveState
        // and the next updateState act on.
        if(result != -1)
            this.nextState = result;
    }

    /**
     * Several paint methods also advance state (intro steps, title steps, line scrolling), so
     * those screens move at the rate of actual repaints, not of updates.
     */
    public final void paint(Graphics paintGraphics) {
        switch(state) {
            case 0:
                paintIntro(paintGraphics);
                break;
            case 1:
                paintProgressBar(paintGraphics);
                break;
            case 2:
                paintTitle(paintGraphics);
                break;
            case 3:
                paintMainMenu(paintGraphics);
                break;
            case 4:
                paintResults(paintGraphics, 0xffffff, 0);
                break;
            case 5:
                paintGame(paintGraphics);
                break;
            case 6:
                paintHelp(paintGraphics);
                break;
            case 8:
                paintAbout(paintGraphics);
                break;
            case 10:
                paintDownloadDialog(paintGraphics);
        }

    }

    /**
     * Runs on the event thread. Game actions are mapped first, then raw key codes override them,
     * so for example KEY_NUM7 ends as 11 whatever its game action is. The current screen's handler
     * then gets keyCode at once instead of on the next update.
     */
    public final void keyPressed(int key) {
        int gameAction = super.getGameAction(key);
        // Only the first press of a hold stores the raw key. A key neither switch maps keeps that
        // raw code in keyCode.
        if(!this.keyHeld) {
            this.keyHoldTicks = 0;
            this.keyHeld = true;
            keyCode = key;
            pendingKey = 0;
        }

        switch(gameAction) {
            case UP:
            case KEY_NUM2:
                keyCode = 2;
                break;
            case LEFT:
            case KEY_NUM4:
                keyCode = 4;
                break;
            case RIGHT:
            case KEY_NUM6:
                keyCode = 6;
                break;
            case DOWN:
            case KEY_NUM8:
                keyCode = 8;
                break;
            case FIRE:
            case KEY_NUM5:
                keyCode = 1;
                break;
            case GAME_A:
                keyCode = 11;
                break;
            case GAME_B:
                keyCode = 13;
                break;
            case GAME_C:
            case KEY_STAR:
                keyCode = 9;
                break;
            case GAME_D:
            case KEY_POUND:
                keyCode = 5;
        }

        // Raw key codes: soft keys, arrows and number keys
        switch(key) {
            case KEY_NUM0:
                keyCode = 20;
                break;
            case KEY_NUM7:
                keyCode = 11;
                break;
            case KEY_NUM9:
                keyCode = 13;
                break;
            case -7:
                keyCode = 3;
                break;
            case -6:
                keyCode = 10;
                break;
            case -4:
                keyCode = 6;
                break;
            case -3:
                keyCode = 4;
                break;
            case -2:
                keyCode = 8;
                break;
            case -1:
                keyCode = 2;
        }

        switch(state) {
            case 3:
                handleMainMenuKey();
                break;
            case 4:
                scrollResults();
                break;
            case 5:
                handleGameFire();
                break;
            case 6:
                handleHelpKey();
                break;
            case 8:
                handleAboutKey();
                break;
            case 10:
                handleDownloadDialogKey();
        }

    }

    /**
     * Maps the released key the same way so the game's release handler can tell which key went up,
     * then clears all key state. GAME_A, GAME_B, GAME_C, 7 and 9 are not remapped here and keep
     * the code from the press.
     */
    public final void keyReleased(int key) {
        int gameAction = super.getGameAction(key);
        switch(key) {
            case KEY_NUM0:
                keyCode = 20;
                break;
            case -7:
                keyCode = 3;
                break;
            case -6:
                keyCode = 10;
                break;
            case -4:
                keyCode = 6;
                break;
            case -3:
                keyCode = 4;
                break;
            case -2:
                keyCode = 8;
                break;
            case -1:
                keyCode = 2;
        }

        switch(gameAction) {
            case UP:
            case KEY_NUM2:
                keyCode = 2;
                break;
            case LEFT:
            case KEY_NUM4:
                keyCode = 4;
                break;
            case RIGHT:
            case KEY_NUM6:
                keyCode = 6;
                break;
            case DOWN:
            case KEY_NUM8:
                keyCode = 8;
                break;
            case FIRE:
            case KEY_NUM5:
                keyCode = 1;
                break;
            case GAME_D:
            case KEY_POUND:
                keyCode = 5;
        }

        switch(state) {
            case 5:
                handleGameRelease();
        }

        if(this.keyHeld) {
            this.keyHeld = false;
            this.keyHoldTicks = 0;
            keyCode = 0;
            pendingKey = 0;
        }

    }

    /**
     * If an image fails to load, the IOException is swallowed and that field stays null. introStep
     * 1 starts the splash sequence that paintIntro advances.
     */
    private final void loadIntroImages() {
        try {
            logoImage = Image.createImage("/Jofun.png");
            this.spImage = Image.createImage("/SP.png");
            this.bboxImage = Image.createImage("/bbox50.png");
            this.netImage = Image.createImage("/monternet.png");
        } catch(IOException iox) {
        }

        this.introStep = 1;
    }

    private final void unloadIntroImages() {
        this.spImage = null;
        this.bboxImage = null;
        this.netImage = null;
    }

    /**
     * Any key requests loading at once. Otherwise it waits until paintIntro reaches step 3 and 10
     * more updates pass, then sets level 0 so loading also reads the saved records.
     */
    private final int updateIntro() {
        if(keyCode != 0)
            this.nextState = 1;
        if(this.introStep == 3 && frameTick > 10) {
            level = 0;
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Steps 1 and 2 each last 15 ticks and are advanced here in paint. Centring uses (width - w)
     * >> 1 because subtraction binds tighter than the shift; for example, width 128 and image
     * width 100 give x 14. Anchor 20 is TOP|LEFT.
     */
    private final void paintIntro(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        switch(this.introStep) {
            case 1:
                g.drawImage(this.netImage, width - this.netImage.getWidth() >> 1, height - this.netImage.getHeight() >> 1, 20);
                if(frameTick >= 15) {
                    frameTick = 0;
                    ++this.introStep;
                }
                break;
            case 2:
                g.drawImage(this.bboxImage, 0, 0, 20);
                g.drawImage(this.spImage, width - this.spImage.getWidth() >> 1, (height - this.spImage.getHeight() >> 1) + 16, 20);
                if(frameTick >= 15) {
                    frameTick = 0;
                    ++this.introStep;
                }
                break;
            case 3:
                g.drawImage(logoImage, width - logoImage.getWidth() >> 1, height - logoImage.getHeight() >> 1, 20);
        }

    }

    /**
     * Skipped when locked is set so a load interrupted by the download dialog resumes where it
     * stopped instead of releasing everything and restarting at cursor 0.
     */
    private final void enterLoading() {
        if(!this.locked) {
            this.releaseResources();
            this.resourceTotal = 40;
            cursor = 0;
            this.progress = 0;
        }
    }

    private final void exitLoading() {
        this.locked = false;
    }

    // Loads one resource per frame; the cursor maps to a (type, index) pair
    private final int updateLoading() {
        boolean inGrid = false;
        int type;
        int resIndex;
        // The cursor's 40 steps split into type 0 (1 step), type 1 (14), type 2 (2), type 3 (13)
        // and type 4 (10), and each resIndex is the offset within its range. For example, cursor
        // 20 falls in 17..29, giving type 3 and resIndex 3.
        if(cursor >= 0 && cursor < 1) {
            type = 0;
            resIndex = cursor;
            if(this.isInGrid(0, resIndex))
                inGrid = true;
        } else if(cursor >= 1 && cursor < 15) {
            type = 1;
            resIndex = cursor - 1;
            if(this.isInGrid(1, resIndex))
                inGrid = true;
        } else if(cursor >= 15 && cursor < 17) {
            type = 2;
            resIndex = cursor - 1 - 14;
            if(this.isInGrid(2, resIndex))
                inGrid = true;
        } else if(cursor >= 17 && cursor < 30) {
            type = 3;
            resIndex = cursor - 1 - 14 - 2;
            if(this.isInGrid(3, resIndex))
                inGrid = true;
        } else if(cursor >= 30 && cursor < 40) {
            type = 4;
            resIndex = cursor - 1 - 14 - 2 - 13;
            if(this.isInGrid(4, resIndex))
                inGrid = true;
        } else {
            // The cursor has passed step 39, so every resource has been handled.
            ResourceLoader.reset();
            // Only the startup load restores records 1 (scores), 2 (ranking) and 3 (progress). A
            // missing record is filled with defaults and written back so later reads find it.
            if(level == 0) {
                byte[] records = scoreStore.readRecord(1);
                byte[] ranking = scoreStore.readRecord(2);
                byte[] unlock = scoreStore.readRecord(3);
                int index;
                if(records == null) {
                    for(index = 0; index < 5; ++index) {
                        // Default table of 500, 400, 300, 200 and 100 points, with names taken
                        // from strings 23 to 27. The strings were read at step 1 because level 0's
                        // grid contains the pair (1, 0).
                        scoreValues[index] = (5 - index) * 100;
                        scoreNames[index] = strings[23 + index];
                    }

                    saveScores();
                } else {
                    // A truncated record throws partway through and the exception is swallowed, so
                    // the entries after the break keep their earlier values.
                    try {
                        ByteArrayInputStream in = new ByteArrayInputStream(records);
                        DataInputStream store = new DataInputStream(in);
                        for(index = 0; index < 5; ++index) {
                            scoreValues[index] = store.readLong();
                            scoreNames[index] = store.readUTF();
                        }

                        store.close();
                        in.close();
                    } catch(Exception ex) {
                    }
                }

                if(ranking == null) {
                    for(index = 0; index < 10; ++index) {
                        rankValues[index] = 0L;
                        rankNames[index] = strings[32];
                    }

                    saveRanking();
                } else {
                    try {
                        ByteArrayInputStream in = new ByteArrayInputStream(ranking);
                        DataInputStream store = new DataInputStream(in);
                        for(index = 0; index < 10; ++index) {
                            rankValues[index] = store.readLong();
                            rankNames[index] = store.readUTF();
                        }

                        store.close();
                        in.close();
                    } catch(Exception ex) {
                    }
                }

                if(unlock == null) {
                    unlockLevel = 0;
                    carriedTotal = 0;
                    saveUnlock();
                } else {
                    try {
                        ByteArrayInputStream in = new ByteArrayInputStream(unlock);
                        DataInputStream store = new DataInputStream(in);
                        unlockLevel = store.readByte();
                        carriedTotal = store.readInt();
                        store.close();
                        in.close();
                    } catch(Exception ex) {
                    }
                }

                // A startup load returns to the game when it was flagged fromGame, and otherwise
                // goes on to the title.
                if(fromGame) {
                    sleep(500L);
                    return 5;
                } else {
                    return 2;
                }
            }

            // Loads for levels 1 and up go straight into the game after a half-second pause.
            sleep(500L);
            return 5;
        }

        // The check is skipped while locked is set. Otherwise the step is recorded in lastCursor,
        // and if the web resources are not downloaded yet, the base URL is set and the dialog
        // opens without the cursor moving.
        if(ResourceLoader.isWebResource(resIndex, type) && !this.locked) {
            lastCursor = cursor;
            if(!ResourceLoader.isDownloaded()) {
                ResourceLoader.setBaseUrl(this.resourceUrl);
                this.dialogList = 3;
                return 10;
            }

            this.locked = true;
        }

        switch(type) {
            case 0:
                if(inGrid) {
                    // Type 0 builds a menu when its grid contains it. Otherwise the resource and
                    // the one after it are passed to loadResource with inGrid false.
                    buttons[resIndex] = new Menu((short)resIndex);
                } else {
                    ResourceLoader.loadResource(resIndex, type, inGrid);
                    ResourceLoader.loadResource(resIndex + 1, type, inGrid);
                }
                break;
            case 1:
                ResourceLoader.loadResource(resIndex, type, inGrid);
                if(inGrid) {
                    menus[resIndex] = new ListMenu(this, resIndex);
                    // List resource 0 is the string table: a count followed by that many strings,
                    // read as wide or narrow text as the resource says. The reader is released
                    // right after.
                    if(resIndex == 0) {
                        menus[0].open();
                        int count = menus[0].readCount();
                        strings = new String[count];
                        int index;
                        if(menus[0].isWide()) {
                            this.inputMaxLen = 8;
                            for(index = 0; index < count; ++index)
                                strings[index] = new String(menus[0].readWideText());
                        } else {
                            this.inputMaxLen = 8;
                            for(index = 0; index < count; ++index)
                                strings[index] = new String(menus[0].readText());
                        }

                        menus[0].release();
                    }
                }
                break;
            case 2:
                ResourceLoader.loadResource(resIndex, type, inGrid);
                if(inGrid)
                    sounds[resIndex] = new SoundPlayer(resIndex);
                break;
            case 3:
                ResourceLoader.loadResource(resIndex, type, inGrid);
                if(inGrid)
                    boards[resIndex] = new ResourceLoader(resIndex, 3);
                break;
            case 4:
                ResourceLoader.loadResource(resIndex, type, inGrid);
                // Images are decoded only while imageReady holds, and the loader is cleared once
                // the image has been taken out of it.
                if(inGrid && imageReady) {
                    ResourceLoader loader = new ResourceLoader(resIndex, 4);
                    images[resIndex] = loader.getImage();
                    loader.clear();
                }
                break;
            default:
                break;
        }

        if(!imageReady) {
            // A failed download keeps none of its records, so the next start offers it again.
            try {
                RecordStore.deleteRecordStore(resourceStore.name);
            } catch(Exception ex) {
            }
            // The cursor is not advanced, so accepting the dialog (which sets locked) retries this
            // same step.
            this.dialogList = 4;
            return 10;
        }

        // The bar width is scaled to width - 12 pixels. For example, width 128 and cursor 20 give
        // 20 * 116 / 40 = 58 px; at cursor 40 the bar spans all 116 px.
        ++cursor;
        this.progress = cursor * (width - 12) / this.resourceTotal;
        return -1;
    }

    private final void paintProgressBar(Graphics pbGraphics) {
        pbGraphics.setColor(0xffffff);
        pbGraphics.fillRect(0, 0, width, height);
        pbGraphics.drawImage(logoImage, width - logoImage.getWidth() >> 1, height - logoImage.getHeight() >> 1, 20);
        pbGraphics.setColor(0, 0, 255);
        pbGraphics.drawRect(4, height - 14, width - 8, 11);
        int colorClX = 255;
        int colorClY = 0;
        int colorClZ = 0;
        // colorFact spreads one full colour cycle of 1536 steps across the bar. For example, width
        // 128 gives 1536 / 118 = 13 per pixel.
        int colorFact = 1536 / (width - 10);

        // The six 256-wide bands take the colour from red to yellow, green, cyan, blue, magenta
        // and back towards red, by raising or lowering one channel per band.
        for(int x = 0; x < this.progress; ++x) {
            if(x * colorFact > 0 && x * colorFact < 256)
                colorClY += colorFact;
            else if(x * colorFact >= 256 && x * colorFact < 512)
                colorClX -= colorFact;
            else if(x * colorFact >= 512 && x * colorFact < 768)
                colorClZ += colorFact;
            else if(x * colorFact >= 768 && x * colorFact < 1024)
                colorClY -= colorFact;
            else if(x * colorFact >= 1024 && x * colorFact < 1280)
                colorClX += colorFact;
            else if(x * colorFact >= 1280 && x * colorFact < 1536)
                colorClZ -= colorFact;
            // A channel can step past 0 or 255 by up to colorFact within a band, so every channel
            // is clamped before use.
            if(colorClX > 255)
                colorClX = 255;
            if(colorClY > 255)
                colorClY = 255;
            if(colorClZ > 255)
                colorClZ = 255;
            if(colorClX < 0)
                colorClX = 0;
            if(colorClY < 0)
                colorClY = 0;
            if(colorClZ < 0)
                colorClZ = 0;
            pbGraphics.setColor(colorClX, colorClY, colorClZ);
            pbGraphics.fillRect(6 + x, height - 12, 1, 8);
        }

    }

    /**
     * Linear scan over the level's (type, index) pairs. It is true only when both numbers match in
     * the same pair.
     */
    private final boolean isInGrid(int type, int resIndex) {
        for(int k = 0; k < this.grids[level].length >> 1; ++k)
            if(this.grids[level][k << 1] == type && this.grids[level][(k << 1) + 1] == resIndex)
                return true;

        return false;
    }

    /**
     * Loads the title text from list 13 and restarts sounds[0] as a loop. That sound must be
     * loaded, and it is in level 0's grid.
     */
    private final void enterTitle() {
        currentFont = smallFont;
        loadLines((short)13);
        this.introStep = 1;
        frameTick = 0;
        if(soundEnabled) {
            sounds[0].stop();
            sounds[0].setLooping(true);
            sounds[0].play();
        }

    }

    private final void exitTitle() {
        releaseLines();
    }

    /**
     * A key during the first text step jumps to the menu. Otherwise the menu follows once every
     * scrolling line reports done; the 500 ms sleep blocks the whole loop.
     */
    private final int updateTitle() {
        if(this.introStep < 2 && keyCode != 0) {
            keyCode = 0;
            this.nextState = 3;
        }

        if(allLinesDone()) {
            sleep(500L);
            return 3;
        } else {
            return -1;
        }
    }

    /**
     * Step 1 shows the two-line outlined text for 30 ticks. Step 2 raises images[2] 4 px per tick
     * from the bottom edge until tick 55. Step 3 draws the starfield and the scrolling lines.
     */
    private final void paintTitle(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(currentFont);
        String welcomeText;
        if(this.introStep == 1) {
            welcomeText = "\u5f88\u4e45\u4ee5\u524d\u5728\u94f6\u6cb3\u7cfb";
            drawOutlinedText(g, welcomeText, width - 96 >> 1, height - 40 >> 1, 15790320, 26265);
            welcomeText = "\u7684\u67d0\u5904...";
            drawOutlinedText(g, welcomeText, width - 96 >> 1, (height - 40 >> 1) + 20, 15790320, 26265);
            if(frameTick > 30) {
                this.introStep = 2;
                frameTick = 0;
            }
        } else if(this.introStep == 2) {
            paintStarfield(g, 0, 0);
            g.setClip(0, 0, width, height - 0);
            g.drawImage(images[2], width - images[2].getWidth() >> 1, height - 0 - (frameTick << 2), 20);
            g.setClip(0, 0, width, height);
            if(frameTick > 55)
                this.introStep = 3;
        } else {
            paintStarfield(g, 0, 0);
            paintLines(g);
        }

        // The skip hint, string 15, is shown only while the text step still accepts a key.
        if(this.introStep < 2) {
            String skipText = strings[15];
            g.setColor(16776960);
            g.setFont(currentFont);
            g.drawString(skipText, width - currentFont.stringWidth(skipText), height - currentFont.getHeight(), 20);
        }

    }

    /**
     * Stops both music loops, then marks or unmarks menu items. Item 1 is unmarked only with saved
     * progress outside a game; items 0, 4 and 6 are marked only in a game, and item 2 is the
     * reverse.
     */
    private final void enterMainMenu() {
        if(soundEnabled)
            if(sounds[0] != null) {
                sounds[0].setLooping(false);
                sounds[0].stop();
            }

        if(soundEnabled)
            if(sounds[1] != null) {
                sounds[1].setLooping(false);
                sounds[1].stop();
            }

        currentFont = smallFont;
        buttons[0].updateItemHeight();
        buttons[0].mark(7);
        if(unlockLevel > 0 && !fromGame)
            buttons[0].unmark(1);
        else
            buttons[0].mark(1);
        if(fromGame) {
            buttons[0].unmark(2);
            buttons[0].mark(0);
            buttons[0].mark(4);
            buttons[0].mark(6);
        } else {
            buttons[0].unmark(0);
            buttons[0].mark(2);
            buttons[0].unmark(4);
            buttons[0].unmark(6);
        }

    }

    /**
     * Each value the menu returns maps to a screen, or changes a setting and stays on the menu.
     * Item 1 resets saved progress to level 1 and item 2 reloads at the saved level; both go
     * through loading.
     */
    private final int updateMainMenu() {
        switch(buttons[0].update()) {
            case 1:
                unlockLevel = 1;
                carriedTotal = 0;
                level = unlockLevel;
                return 1;
            case 2:
                level = unlockLevel;
                return 1;
            case 3:
                return 5;
            case 4:
            case 5:
            case 8:
            default:
                break;
            case 6:
                return 6;
            case 7:
                // In a game it asks the game for its state 57 and returns to it. Otherwise it
                // frees everything, stops the loop and destroys the midlet before returning 9.
                if(fromGame) {
                    this.gameScreen.nextState = 57;
                    return 5;
                } else {
                    this.destroyResources();
                    this.stop();
                    this.midlet.destroyApp(true);
                    return 9;
                }
            case 9:
                return 8;
            case 10:
                // Items 10, 11 and 12 open the results screen as local scores, ranking or upload
                // respectively.
                menuMode = 0;
                return 4;
            case 11:
                menuMode = 1;
                return 4;
            case 12:
                menuMode = 2;
                return 4;
            case 13:
                soundEnabled = true;
                break;
            case 14:
                // Music is stopped before the flag goes false because stopping is guarded by that
                // same flag.
                if(soundEnabled)
                    if(sounds[0] != null) {
                        sounds[0].setLooping(false);
                        sounds[0].stop();
                    }

                if(soundEnabled)
                    if(sounds[1] != null) {
                        sounds[1].setLooping(false);
                        sounds[1].stop();
                    }
                soundEnabled = false;
                break;
            // 99 leads back to the game when it was flagged fromGame, and to the title otherwise.
            case 99:
                if(fromGame)
                    return 5;
                else
                    return 2;
        }

        return -1;
    }

    private final void paintMainMenu(Graphics g) {
        if(!fromGame) {
            paintStarfield(g, 0, 0);
            g.drawImage(images[2], width - images[2].getWidth() >> 1, 5, 20);
        }

        buttons[0].draw(g);
    }

    private final void handleMainMenuKey() {
        buttons[0].handleNavigation();
    }

    /**
     * Page counts are rounded up. With pageSize 5, five local scores give 1 page and ten ranking
     * entries give 2.
     */
    private final void enterResults() {
        this.listTop = boldFont.getHeight() + 8 + currentFont.getHeight();
        pageIndex = 0;
        pageSize = 5;
        switch(menuMode) {
            case 0:
                if(5 % pageSize == 0)
                    pageCount = 5 / pageSize;
                else
                    pageCount = 5 / pageSize + 1;
                break;
            case 1:
                if(10 % pageSize == 0)
                    pageCount = 10 / pageSize;
                else
                    pageCount = 10 / pageSize + 1;
                break;
            default:
                break;
        }

        // A score that reached the table opens a name form on the display, wired to
        // commandHandler. insertScore writes no name itself.
        this.selectedRank = insertScore();
        if(this.selectedRank != -1) {
            this.nameForm = null;
            this.nameField = null;
            this.okCommand = null;
            this.nameForm = new Form(strings[18]);
            this.nameField = new TextField(null, strings[22], this.inputMaxLen, TextField.ANY);
            this.okCommand = new Command(strings[11], Command.EXIT, 1);
            this.nameForm.addCommand(this.okCommand);
            this.nameForm.append((new StringBuffer()).append(strings[14]).append(": ").append(score).append("\n").toString());
            this.nameForm.append(strings[19]);
            this.nameForm.append(this.nameField);
            this.nameForm.setCommandListener(this.commandHandler);
            this.display.setCurrent(this.nameForm);
        }

        // Cleared even when no slot was found, so leaving and re-entering results cannot rank the
        // score again.
        score = 0;

    }

    private final int updateResults() {
        if(keyCode == 10 || keyCode == 1 || keyCode == 3) {
            keyCode = 0;
            // From the server verdict (mode 4), the confirm key switches to the ranking table
            // instead of leaving. During the upload (mode 2) keys are ignored.
            if(menuMode == 4) {
                menuMode = 1;
            } else if(menuMode == 2) {
                ;
            } else {
                return 3;
            }
        }
        // The upload runs here, on the canvas's thread, once its notice has been painted.
        if(menuMode == 2) {
            // Forces the mode 2 notice to paint before the upload blocks this thread.
            this.serviceRepaints();
            String bString = null;
            try {
                bString = this.uploadScore(scoreNames[0], (int)scoreValues[0]);
            } catch(IOException ex) {
            } catch(RuntimeException ex) {
            }

            // Set before parsing so a reply that throws while being parsed still moves off mode 2.
            // Otherwise the next update would upload again.
            menuMode = 4;
            try {
                parseServerReply(bString);
            } catch(RuntimeException ex) {
            }
        }
        return -1;
    }

    /**
     * A bgColor of -1 skips the background fill. Page rows are laid out by dividing the height
     * below listTop into pageSize bands.
     */
    private final void paintResults(Graphics g, int textColor, int bgColor) {
        if(bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(0, 0, width, height);
        }

        g.setColor(textColor);
        g.setFont(currentFont);
        String str;
        int y;
        switch(menuMode) {
            case 0:
                str = strings[20];
                g.drawString(str, width - boldFont.stringWidth(str) >> 1, 4, 20);

                for(int k = pageSize * pageIndex; k < pageSize * (pageIndex + 1) && k < 5; ++k) {
                    // For example, listTop 40, height 208 and pageSize 5 give (208 - 40 - 8) / 5 =
                    // 32 px per row, plus half a text line of offset.
                    y = this.listTop + (height - this.listTop - 8) / pageSize * (k - pageSize * pageIndex) + (currentFont.getHeight() + 2 >> 1);
                    g.drawString(scoreNames[k], currentFont.charWidth('<'), y, 20);
                    str = (new StringBuffer()).append("").append(scoreValues[k]).toString();
                    g.drawString(str, width - currentFont.charWidth('>') - currentFont.stringWidth(str), y, 20);
                }

                g.setColor(0xffff00);
                str = strings[16];
                g.drawString(str, width - currentFont.stringWidth(str), height - currentFont.getHeight(), 20);
                break;
            case 1:
                str = strings[21];
                g.drawString(str, width - boldFont.stringWidth(str) >> 1, 4, 20);

                for(int k = pageSize * pageIndex; k < pageSize * (pageIndex + 1) && k < 10; ++k) {
                    y = this.listTop + (height - this.listTop - 8) / pageSize * (k - pageSize * pageIndex) + (currentFont.getHeight() + 2 >> 1);
                    g.drawString(rankNames[k], currentFont.charWidth('<'), y, 20);
                    str = (new StringBuffer()).append("").append(rankValues[k]).toString();
                    g.drawString(str, width - currentFont.charWidth('>') - currentFont.stringWidth(str), y, 20);
                }

                g.setColor(0xffff00);
                str = strings[16];
                g.drawString(str, width - currentFont.stringWidth(str), height - currentFont.getHeight(), 20);
                break;
            case 2:
                g.drawString(strings[33], width - currentFont.stringWidth(strings[33]) >> 1, 50, 20);
                String bString = (new StringBuffer()).append(scoreNames[0]).append(":").append(scoreValues[0]).toString();
                g.drawString(bString, width - currentFont.stringWidth(bString) >> 1, 90, 20);
                bString = null;
                break;
            case 3:
                g.drawString(resultText, width - currentFont.stringWidth(resultText) >> 1, 70, 20);
                g.setColor(0xffff00);
                str = strings[16];
                g.drawString(str, width - currentFont.stringWidth(str), height - currentFont.getHeight(), 20);
                break;
            case 4:
                g.drawString(resultText, 0, 70, 20);
                g.setColor(0xffff00);
                str = strings[21];
                g.drawString(str, width - currentFont.stringWidth(str), height - currentFont.getHeight(), 20);
                break;
            default:
                break;
        }

        // The down marker blinks on two of every four ticks, and only when a later page exists.
        if((menuMode == 0 || menuMode == 1) && pageCount > 1 && (frameTick % 4 == 0 || frameTick % 4 == 1) && pageIndex < pageCount - 1)
            g.drawString("V", width - currentFont.charWidth('V') >> 1, height - currentFont.getHeight(), 20);

    }

    /**
     * Up and left go to the previous page, right and down to the next, each clamped to
     * 0..pageCount - 1. Other keys leave keyCode for updateResults.
     */
    private final void scrollResults() {
        switch(keyCode) {
            case 2:
                if(pageIndex > 0)
                    --pageIndex;
                keyCode = 0;
                break;
            case 3:
            case 5:
            case 7:
            default:
                break;
            case 4:
                if(pageIndex > 0)
                    --pageIndex;
                keyCode = 0;
                break;
            case 6:
                if(pageIndex < pageCount - 1)
                    ++pageIndex;
                keyCode = 0;
                break;
            case 8:
                if(pageIndex < pageCount - 1)
                    ++pageIndex;
                keyCode = 0;
        }

    }

    /**
     * Restarts the game music. With fromGame set it clears the flag and resumes the existing game;
     * otherwise it builds a new BattleScene.
     */
    private final void enterGame() {
        this.animOffset = 0;
        this.animPhase = 0;
        if(soundEnabled)
            if(sounds[1] != null) {
                sounds[1].stop();
                sounds[1].setLooping(true);
                sounds[1].play();
            }

        if(fromGame) {
            fromGame = false;
            this.gameScreen.enterState();
        } else {
            currentFont = smallFont;
            this.gameScreen = new BattleScene(this);
        }

    }

    /**
     * While fromGame is set the game object survives, so visiting the menu does not end it.
     */
    private final void exitGame() {
        if(fromGame)
            return;

        this.gameScreen.exitState();
        this.gameScreen = null;
    }

    /**
     * animOffset moves 0 to 128 and back in steps of 2, spending one update at each end to flip
     * animPhase. The game's own update decides the next screen.
     */
    private final int updateGame() {
        if(this.animPhase == 0) {
            if(this.animOffset < 128)
                this.animOffset += 2;
            else
                this.animPhase = 1;
        } else if(this.animOffset > 0)
            this.animOffset -= 2;
        else
            this.animPhase = 0;

        return this.gameScreen.updateState();
    }

    private final void paintGame(Graphics g) {
        this.gameScreen.paintState(g);
    }

    private final void handleGameFire() {
        this.gameScreen.handleInput();
    }

    private final void handleGameRelease() {
        this.gameScreen.releaseInput();
    }

    /**
     * Shows list 2 full-screen in white on black, with wider padding when opened from a game.
     */
    private final void enterHelp() {
        currentFont = smallFont;
        menus[2].setBounds(0, 0, width, height);
        menus[2].setRowHeight(29);
        if(fromGame)
            menus[2].setPadding(5, 5);
        else
            menus[2].setPadding(3, 3);
        menus[2].setTextColor(16777215);
        menus[2].setBackColor(0);
        menus[2].open();
    }

    private final int updateHelp() {
        return menus[2].update();
    }

    private final void paintHelp(Graphics g) {
        menus[2].draw(g);
        String str = strings[16];
        g.setColor(0xffff00);
        g.setFont(currentFont);
        g.drawString(str, width - currentFont.stringWidth(str), height - currentFont.getHeight(), 20);
    }

    private final void handleHelpKey() {
        menus[2].handleInput();
    }

    /**
     * Sets up whichever list dialogList names. The first and second strings label the two soft-key
     * corners in paintDownloadDialog.
     */
    private final void enterDownloadDialog() {
        currentFont = smallFont;
        menus[this.dialogList].setBounds(0, 0, width, height);
        menus[this.dialogList].setRowHeight(17);
        menus[this.dialogList].setPadding(1, 9);
        menus[this.dialogList].setTextColor(16777215);
        menus[this.dialogList].setBackColor(0);
        menus[this.dialogList].open();
    }

    private final int updateDownloadDialog() {
        int result = menus[this.dialogList].update();
        // Choosing option 1 sets locked so the following return to loading resumes at the saved
        // cursor and skips the web check.
        if(result == 1)
            this.locked = true;
        return result;
    }

    private final void paintDownloadDialog(Graphics g) {
        menus[this.dialogList].draw(g);
        g.drawString(strings[0], 0, height - currentFont.getHeight(), 20);
        g.drawString(strings[1], width - currentFont.stringWidth(strings[1]), height - currentFont.getHeight(), 20);
    }

    private final void handleDownloadDialogKey() {
        menus[this.dialogList].handleInput();
    }

    private final void enterAbout() {
        currentFont = smallFont;
        menus[1].setBounds(0, 0, width, height);
        menus[1].setRowHeight(29);
        if(fromGame)
            menus[1].setPadding(5, 5);
        else
            menus[1].setPadding(3, 3);
        menus[1].setTextColor(16777215);
        menus[1].setBackColor(0);
        menus[1].open();
    }

    private final int updateAbout() {
        return menus[1].update();
    }

    private final void paintAbout(Graphics g) {
        menus[1].draw(g);
        String str = strings[16];
        g.setColor(0xffff00);
        g.setFont(smallFont);
        g.drawString(str, width - currentFont.stringWidth(str), height - currentFont.getHeight(), 20);
    }

    private final void handleAboutKey() {
        menus[1].handleInput();
    }

    /**
     * Interrupts are swallowed, so the sleep can end early without any sign.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch(InterruptedException iex) {
        }
    }

    /**
     * Finds the first entry the score strictly beats, shifts the lower entries down one place and
     * drops the last. For example, with 500, 400, 300, 200, 100 a score of 350 lands at slot 2,
     * giving 500, 400, 350, 300, 200. A tie ranks below the existing entry.
     */
    public final int insertScore() {
        int position = -1;

        int k;
        for(k = 0; k < 5; ++k)
            if(score > scoreValues[k]) {
                position = k;
                break;
            }

        if(position != -1) {
            for(k = 4; k > position; --k) {
                scoreValues[k] = scoreValues[k - 1];
                scoreNames[k] = scoreNames[k - 1];
            }

            scoreValues[position] = score;
        }

        return position;
    }

    /**
     * Writes five (long, UTF) pairs to record 1, the same layout updateLoading reads back. Any
     * failure is swallowed and leaves the old record.
     */
    public final void saveScores() {
        try {
            ByteArrayOutputStream store = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(store);

            for(int i = 0; i < 5; ++i) {
                out.writeLong(scoreValues[i]);
                out.writeUTF(scoreNames[i]);
            }
            byte[] records = store.toByteArray();
            scoreStore.saveRecord(1, records);
            out.close();
            store.close();
        } catch(Exception ex) {
        }
    }

    /**
     * Ten (long, UTF) pairs in record 2. It is called after defaults are created and after a
     * server ranking is parsed.
     */
    public static void saveRanking() {
        try {
            ByteArrayOutputStream store = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(store);

            for(int i = 0; i < 10; ++i) {
                out.writeLong(rankValues[i]);
                out.writeUTF(rankNames[i]);
            }
            byte[] records = store.toByteArray();
            scoreStore.saveRecord(2, records);
            out.close();
            store.close();
        } catch(Exception ex) {
        }
    }

    /**
     * Record 3 holds one byte for unlockLevel followed by an int for carriedTotal.
     */
    public static void saveUnlock() {
        try {
            ByteArrayOutputStream store = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(store);
            out.writeByte(unlockLevel);
            out.writeInt(carriedTotal);
            byte[] records = store.toByteArray();
            scoreStore.saveRecord(3, records);
            out.close();
            store.close();
        } catch(Exception ex) {
        }
    }

    /**
     * Draws the text four times in the outline colour, offset 1 px up, down, left and right, then
     * once in the fill colour on top, and leaves the colour at black.
     */
    public static void drawOutlinedText(Graphics g, String txt, int x, int y, int fcolor, int ocolor) {
        g.setColor(ocolor);
        g.drawString(txt, x + 1, y, 20);
        g.drawString(txt, x - 1, y, 20);
        g.drawString(txt, x, y - 1, 20);
        g.drawString(txt, x, y + 1, 20);
        g.setColor(fcolor);
        g.drawString(txt, x, y, 20);
        g.setColor(0);
    }

    // Draws text character by character in wrapped lines, dimming lines near the top and bottom edges;
    // returns whether the last line has scrolled above doneY
    public static boolean drawWrappedText(Graphics g, String txt, int red, int green, int blue, int drawWidth, int bandHeight, int startY, int yOffset, int xStep, int yStep, int doneY, boolean fullWidth) {
        // Width is measured on a full-width character or on 'w', giving a fixed cell per
        // character. drawWidth must hold at least one cell, since the line count divides by the
        // per-line count.
        char c = fullWidth ? '\u7530' : 'w';
        int chWidth = currentFont.charWidth(c);
        int lineHeight = currentFont.getHeight();
        int txtLen = txt.length();
        // For example, drawWidth 112, chWidth 12 and xStep 1 give 112 / 13 = 8 characters per
        // line, so a 20-character text needs 3 lines.
        int maxChPerL = drawWidth / (chWidth + xStep);
        int txtLines = txtLen % maxChPerL == 0 ? txtLen / maxChPerL : txtLen / maxChPerL + 1;
        // Centres the block of full cells horizontally on the screen.
        int left = width - (chWidth + xStep) * maxChPerL >> 1;
        boolean done = false;
        // The band is bandHeight tall and centred vertically. Rows outside it are skipped, and
        // rows near its edges are darkened.
        int bandTop = height - bandHeight >> 1;
        int bandBottom = (height - bandHeight >> 1) + bandHeight;
        for(int line = 0; line < txtLines; ++line) {
            String lineContent = "";
            int rowY = startY + line * (lineHeight + yStep) + yOffset;
            boolean visible = rowY > bandTop - lineHeight && rowY < bandBottom;
            // Rows within one line height of the top edge are dimmed by 192, the next line by 128
            // and the next by 64. Near the bottom edge they are dimmed by 192 and 128. Each
            // channel is floored at 0.
            if(rowY < bandTop + lineHeight && rowY > bandTop - lineHeight) {
                int dim = 192;
                g.setColor(red - dim > 0 ? red - dim : 0, green - dim > 0 ? green - dim : 0, blue - dim > 0 ? blue - dim : 0);
            } else if(rowY < bandTop + (lineHeight << 1) && bandTop + rowY > 0) {
                int dim = 128;
                g.setColor(red - dim > 0 ? red - dim : 0, green - dim > 0 ? green - dim : 0, blue - dim > 0 ? blue - dim : 0);
            } else if(rowY < bandTop + ((lineHeight << 1) + lineHeight) && rowY > bandTop + lineHeight) {
                int dim = 64;
                g.setColor(red - dim > 0 ? red - dim : 0, green - dim > 0 ? green - dim : 0, blue - dim > 0 ? blue - dim : 0);
            } else if(rowY < bandBottom + lineHeight && rowY > bandBottom - lineHeight) {
                int dim = 192;
                g.setColor(red - dim > 0 ? red - dim : 0, green - dim > 0 ? green - dim : 0, blue - dim > 0 ? blue - dim : 0);
            } else if(rowY < bandBottom && rowY > bandBottom - (lineHeight << 1)) {
                int dim = 128;
                g.setColor(red - dim > 0 ? red - dim : 0, green - dim > 0 ? green - dim : 0, blue - dim > 0 ? blue - dim : 0);
            } else {
                g.setColor(red, green, blue);
            }
            lineContent = line < txtLines - 1 ? txt.substring(line * maxChPerL, line * maxChPerL + maxChPerL) : txt.substring(line * maxChPerL);
            if(line >= txtLines - 1) {
                // Only the last line decides the result: it is done once that line's top is at or
                // above doneY - lineHeight.
                done = rowY <= doneY - lineHeight;
                if(visible) {
                    int charCount = txtLen - line * maxChPerL;
                    for(int j = 0; j < charCount; ++j) {
                        g.drawString(lineContent.substring(j, j + 1), left + j * (chWidth + xStep), rowY, 20);
                    }
                }
            } else if(visible) {
                for(int j = 0; j < maxChPerL; ++j) {
                    g.drawString(lineContent.substring(j, j + 1), left + j * (chWidth + xStep), rowY, 20);
                }
            }
        }
        return done;
    }

    /**
     * The list resource holds a count followed by that many wide or narrow strings. Every line
     * starts at offset 0, below the screen.
     */
    public static void loadLines(short list) {
        menus[list].open();
        lineCount = (short)menus[list].readCount();
        lineDone = new boolean[lineCount];
        lines = new String[lineCount];
        lineY = new int[lineCount];
        if(menus[list].isWide())
            for(byte i = 0; i < lineCount; ++i)
                lines[i] = new String(menus[list].readWideText());
        else
            for(byte i = 0; i < lineCount; ++i)
                lines[i] = new String(menus[list].readText());

    }

    // Scrolls each line upwards once the previous one has finished
    public static void paintLines(Graphics g) {
        g.setFont(currentFont);

        for(byte i = 0; i < lineCount; ++i)
            if(i == 0 || i >= 1 && i < lineCount - 1 && lineDone[i - 1]) {
                // Middle lines count as done when they reach height - 24, which starts the next
                // line while this one is still visible.
                lineDone[i] = drawWrappedText(g, lines[i], 255, 255, 255, width - 16, height - 0, height - 0, lineY[i], 1, 3, height - 24 - 0, true);
                lineY[i] -= 2;
            } else if(i == lineCount - 1 && lineDone[i - 1]) {
                // The last line counts as done only at y 0, so the title waits until it has
                // scrolled to the top.
                lineDone[i] = drawWrappedText(g, lines[i], 255, 255, 255, width - 16, height - 0, height - 0, lineY[i], 1, 3, 0, true);
                lineY[i] -= 2;
            }

    }

    public static void releaseLines() {
        lineDone = null;
        lineY = null;

        for(byte i = 0; i < lineCount; ++i)
            lines[i] = null;

        lines = null;
    }

    /**
     * ANDs every line's flag. With no lines it returns true.
     */
    public static boolean allLinesDone() {
        boolean status = true;

        for(byte i = 0; i < lineCount; ++i) {
            status = status & lineDone[i];
        }

        return status;
    }

    /**
     * Fills the area with a near-black blue and draws the stars. A star whose index equals the
     * value BattleScene.randomBelow returns for that star is drawn bright, and the rest grey.
     */
    public static void paintStarfield(Graphics g, int tx, int ty) {
        g.setColor(17);
        g.fillRect(tx, ty, width, height - 0);

        for(short id = 0; id < starPoints.length; id += 2) {
            if(BattleScene.randomBelow(starPoints.length) == id)
                g.setColor(0xffffcc);
            else
                g.setColor(10066329);
            if(id < 12)
                g.fillRect(tx + starPoints[id], ty + starPoints[id + 1], 2, 2);
            else
                g.fillRect(tx + starPoints[id], ty + starPoints[id + 1], 1, 1);
        }

    }

    /**
     * Posts one message and returns the decoded reply, or null when anything fails, since every
     * exception is swallowed inside.
     */
    private final String uploadScore(String name, int score) throws IOException {
        String ret = null;
        HttpConnection conn = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        try {
            // The upload address comes from the application property Game-Upload-URL when it is
            // set.
            String url = this.midlet.getAppProperty("Game-Upload-URL");
            if(url == null)
                url = "http://203.0.113.41/serv/upScoreEx";
            conn = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
            conn.setRequestMethod(HttpConnection.POST);
            out = conn.openDataOutputStream();
            // The request body is a UTF game id, the UTF name and the score as a 4-byte int.
            out.writeUTF("YOUR_GAME_ID");
            out.writeUTF(name);
            out.writeInt(score);

            in = new DataInputStream(conn.openDataInputStream());

            byte[] data;
            int ch;
            // With a positive Content-Length it reads at most that many bytes; otherwise it reads
            // until end of stream. Bytes are decoded as UTF-8.
            int len = (int)conn.getLength();
            if(len > 0) {
                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                for(int i = 0; i < len && (ch = in.read()) != -1; i++)
                    bytestream.write(ch);
                data = bytestream.toByteArray();
                ret = new String(data, "UTF-8");
            } else {
                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                while((ch = in.read()) != -1)
                    bytestream.write(ch);
                data = bytestream.toByteArray();
                ret = new String(data, "UTF-8");
            }
        } catch(Exception e) {
        } finally {
            // Runs on both success and failure, so the connection and streams are closed even when
            // the reply is lost.
            if(conn != null)
                conn.close();
            if(in != null)
                in.close();
            if(out != null)
                out.close();
        }
        return decodeEntities(ret);
    }

    // Replaces numeric character references (&#NN; and &#xNN;) with their characters
    private static String decodeEntities(String input) {
        if(input == null)
            return null;
        // last and index always stay equal. For example, "A&#66;&#x43;" gives "ABC": the 'A' is
        // copied, "#66" parses as decimal and "#x43" as hexadecimal.
        int end, last = 0, index = 0, length;
        length = input.length();
        char temp;
        StringBuffer buffer = new StringBuffer();
        while(index < length) {
            temp = input.charAt(index);
            if(temp == '&') {
                // Expects a ';' after each '&'. The text between them is consumed.
                end = input.indexOf(';', last);
                String word = input.substring(last + 1, end);
                char first = word.charAt(0);
                // Only numeric references produce a character. A named one such as &amp; is
                // dropped entirely.
                if(first == '#') {
                    char second = word.charAt(1);
                    temp = second == 'x' ? (char)Integer.parseInt(word.substring(2), 16) : (char)Integer.parseInt(word.substring(1));
                    buffer.append(temp);
                }
                last = end + 1;
                index = last;
            } else {
                buffer.append(temp);
                index = ++last;
            }
        }
        return buffer.toString();
    }

    // Reply: result code line, then on success a rank line and ten "name:score" lines; otherwise a message
    private static void parseServerReply(String str) {
        // No reply: the upload failed.
        if(str == null) {
            menuMode = 3;
            resultText = strings[8];
            return;
        }
        // The result code is read from character 7 up to the first newline. A reply without a
        // newline leaves the code -1.
        int i = 7;
        int j = str.indexOf('\n', i);
        String id = null;
        if(i >= 0 && j >= 0)
            id = str.substring(i, j);
        else
            id = null;

        if(id != null)
            resultCode = Integer.parseInt(id);
        else
            resultCode = -1;

        // Code 1 means success. The ranking is shown in mode 4 with 2 pages, since enterResults
        // set pageSize to 5.
        if(resultCode == 1) {
            menuMode = 4;
            if(10 % pageSize == 0)
                pageCount = 10 / pageSize;
            else
                pageCount = 10 / pageSize + 1;
            // The rank number starts five characters after the first newline. If that line cannot
            // be found, 100 is used.
            i = j + 5;
            j = str.indexOf('\n', i);
            if(i >= 0 && j >= 0)
                id = str.substring(i, j);
            else
                id = null;
            int mRank = 100;
            if(id != null)
                mRank = Integer.parseInt(id);
            else
                mRank = 100;
            resultText = null;
            // A rank of 10 or better picks the first verdict text; anything else picks the second.
            if(mRank <= 10)
                resultText = "\u987a\u5229\u8fdb\u5165\u524d\u5341\u540d";
            else
                resultText = "\u672a\u80fd\u8fdb\u5165\u524d\u5341\u540d";
            // Reads ten "name:score" lines into the ranking table. A missing line falls back to a
            // default name with score 0, and a malformed number throws to the caller.
            for(byte k = 0; k < 10; ++k) {
                i = j + 1;
                j = str.indexOf('\n', i);
                if(i >= 0 && j >= 0)
                    id = str.substring(i, j);
                else
                    id = "\u672a\u77e5:0";
                rankNames[k] = id.substring(0, id.indexOf(":"));
                rankValues[k] = Long.parseLong(id.substring(id.indexOf(":") + 1, id.length()));
            }
            // The downloaded ranking replaces record 2, so the menu's ranking view shows it
            // offline later.
            saveRanking();
        } else {
            // Any other code shows everything after the first line as a message.
            menuMode = 3;
            i = j + 1;
            j = str.length();
            resultText = null;
            if(i >= 0 && j >= 0)
                resultText = str.substring(i, j);
        }
    }

    /**
     * Static access to the owning midlet for code that holds only the canvas.
     */
    public static Main getMain(MainCanvas canvas) {
        return canvas.midlet;
    }
}
