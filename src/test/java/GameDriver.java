import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the MIDlet in MicroEmulator's Headless host, stops the canvas thread and steps the
 * canvas by hand, the way its run loop does.
 */
public class GameDriver {
    /**
     * Key codes as passed to keyPressed: negative values for select, the arrows and the soft keys,
     * and 48 and 57 for the digits 0 and 9.
     */
    public static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_0 = 48, KEY_9 = 57;

    /** The record stores: "memory", new at each start, or "file", kept under user.home. */
    public static String rms = "memory";

    public Main midlet;
    public MainCanvas canvas;
    public Image screen;

    private static String standIn;

    /** Writes a JAD that points the game's resource and upload URLs at the given server. */
    public static String jadFor(HttpServer http) throws IOException {
        // The port comes from the running server, so servers bound to port 0 work.
        String base = "http://localhost:" + http.getAddress().getPort();
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // MIDlet-1 names the class Main. The two URL properties point the resource download and
        // the score upload at this server.
        out.write("MIDlet-1: Main,,Main\nMIDlet-Name: Test\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n"
                + "Game-Resource-URL: " + base + "/games/Resource/SW3/7210\nGame-Upload-URL: " + base + "/serv/upScoreEx\n");
        out.close();
        return jad.getPath();
    }

    /** Starts the MIDlet pointed at the given JAD, or at a stand-in server serving stubs/web. */
    public static GameDriver start(String jad) throws IOException, InterruptedException {
        if (jad == null) {
            if (standIn == null) {
                standIn = jadFor(server.GameServer.start(0, new File("stubs/web")));
            }
            jad = standIn;
        }
        // --rms selects memory or file record stores, and --appclassloader system loads Main from
        // the test classpath.
        String[] args = {"--propertiesjad", jad, "--rms", rms, "--appclassloader", "system", "Main"};
        // as in a fresh VM: a test may leave a fight or a loading pass unfinished
        BattleScene.unitTypes = null;
        ResourceLoader.reset();
        Headless.main(args);
        GameDriver driver = new GameDriver();
        // The running MIDlet is taken from MIDletBridge once Headless.main has started it.
        driver.midlet = (Main) MIDletBridge.getCurrentMIDlet();
        driver.canvas = driver.midlet.canvas;
        // Stopping the loop and joining its thread means no frame runs on its own from here; only
        // step drives the canvas.
        driver.canvas.stop();
        driver.midlet.thread.join();
        driver.screen = Image.createImage(MainCanvas.width, MainCanvas.height);
        return driver;
    }

    /** Starts the MIDlet and steps it to the main menu, skipping the title crawl. */
    public static GameDriver toMenu() throws IOException, InterruptedException {
        return toMenu(0, 0, null);
    }

    /**
     * Starts the MIDlet as if the given level had been won with the given total, with fixed
     * random numbers, and steps it to the main menu.
     */
    public static GameDriver toMenu(int unlocked, int total) throws IOException, InterruptedException {
        return toMenu(unlocked, total, null);
    }

    /** As toMenu(unlocked, total), pointed at the given JAD; the pack is downloaded on first start. */
    public static GameDriver toMenu(int unlocked, int total, String jad) throws IOException, InterruptedException {
        GameDriver driver = start(jad);
        // The unlocked level and the total are set after loading and before SELECT leaves the
        // title. Random(7) makes random choices repeat from run to run.
        driver.load();
        MainCanvas.unlockLevel = (byte) unlocked;
        MainCanvas.carriedTotal = total;
        MainCanvas.random = new Random(7);
        driver.press(SELECT);
        driver.runUntil(3, 10);
        return driver;
    }

    /** Steps through the title's loading pass to the title crawl, letting the pack download. */
    public boolean load() {
        // State 2 is the title crawl. If it is not reached and the canvas is in state 10, the
        // download dialog is up, so LEFT_SOFT accepts the download and the wait starts again.
        if (!runUntil(2, 200) && canvas.state == 10) {
            press(LEFT_SOFT);
        }
        return runUntil(2, 200);
    }

    public BattleScene battle() {
        return canvas.gameScreen;
    }

    /** Starts a new game (value 1) or continues (value 2) and walks to the level's first fight. */
    public BattleScene toFight(int value) {
        selectItem(value);
        runUntil(5, 100);
        step();
        // The intro (50) is skipped with RIGHT_SOFT. Walking (59) then holds RIGHT five frames at
        // a time, at most 100 times, until a fight starts.
        while (battle().state == 50) {
            press(RIGHT_SOFT);
        }
        for (int i = 0; i < 100 && battle().state == 59; i++) {
            hold(RIGHT, 5);
        }
        return battle();
    }

    /**
     * Plays as a player would until done: skips intros and dialogues, walks right, fights the
     * nearest enemy and pays the tally.
     */
    public boolean playUntil(BooleanSupplier done, int frames) {
        for (int i = 0; i < frames && !done.getAsBoolean(); i++) {
            BattleScene b = battle();
            // Outside the battle screen the state is -1, so the else branch takes a plain step.
            int state = canvas.state == 5 && b != null ? b.state : -1;
            if (state == 50 || state == 58) {
                press(RIGHT_SOFT);
            } else if (state == 59) {
                hold(RIGHT, 5);
            } else if (state == 53) {
                fightStep(b);
            } else if (state == 54) {
                press(SELECT);
            } else {
                step();
            }
        }
        return done.getAsBoolean();
    }

    private void fightStep(BattleScene b) {
        int target = -1;
        // Picks the active enemy in slots 1 to 3 that is nearest on x. The strict comparison keeps
        // the lower slot on a tie.
        for (int k = 1; k < 4; k++) {
            if (b.isActive((byte) k) && (target < 0 || Math.abs(b.unitPos[k][0] - b.unitPos[0][0]) < Math.abs(b.unitPos[target][0] - b.unitPos[0][0]))) {
                target = k;
            }
        }
        if (target < 0) {
            step();
            return;
        }
        int dx = b.unitPos[target][0] - b.unitPos[0][0];
        int dy = b.unitPos[target][1] - b.unitPos[0][1];
        // The row is matched first when it is more than 3 px off. Then, if the enemy is behind the
        // player's facing or more than 26 px away, the player steps toward it; otherwise SELECT
        // attacks. Example: dx -10 with facing 1 presses LEFT.
        if (Math.abs(dy) > 3) {
            press(dy < 0 ? UP : DOWN);
        } else if ((dx < 0) != (b.unitStates[0][2] < 0) || Math.abs(dx) > 26) {
            press(dx < 0 ? LEFT : RIGHT);
        } else {
            press(SELECT);
        }
    }

    /** One pass of the canvas's run loop, painting to an off-screen image. */
    public void step() {
        step(0, 0);
    }

    /**
     * One pass of the run loop with a key pressed (a code below 0) or released (released) while
     * the loop sleeps, as the phone's key events arrive.
     */
    public void step(int pressed, int released) {
        // Key events are delivered after updateState and before paint and updateInput, so a key is
        // read in the same pass it arrives.
        canvas.updateState();
        if (pressed != 0) {
            canvas.keyPressed(pressed);
        }
        if (released != 0) {
            canvas.keyReleased(released);
        }
        canvas.paint(screen.getGraphics());
        canvas.updateInput();
        canvas.leaveState();
    }

    public void step(int frames) {
        for (int i = 0; i < frames; i++) {
            step();
        }
    }

    public void press(int key) {
        // A press spans two passes: down in the first and up in the second.
        step(key, 0);
        step(0, key);
    }

    /** Holds a key down for the given number of frames. */
    public void hold(int key, int frames) {
        // Takes frames + 1 passes: one with the press, frames - 1 plain ones, and one with the
        // release. Example: hold(RIGHT, 5) is six steps.
        step(key, 0);
        step(frames - 1);
        step(0, key);
    }

    /** Steps until the canvas is in the given state; false when it is not reached in time. */
    public boolean runUntil(int state, int frames) {
        // The state is checked before each step, so no step runs when the canvas is already there.
        for (int i = 0; i < frames && canvas.state != state; i++) {
            step();
        }
        return canvas.state == state;
    }

    /** Moves the main menu's selection right to the item with the given value and selects it. */
    public void selectItem(int value) {
        moveTo(value);
        press(SELECT);
    }

    /** Moves the main menu's selection right to the item with the given value. */
    public void moveTo(int value) {
        Menu menu = MainCanvas.buttons[0];
        // At most 20 presses: if no item has the value, the selection stops wherever the cursor is
        // after 20 moves.
        for (int i = 0; i < 20 && menu.values[menu.cursor] != value; i++) {
            press(RIGHT);
        }
    }

    /** Opens the main menu's submenu at the given item: 4 the rankings, 5 the sound. */
    public void openSubmenu(int item) {
        // Compares the cursor index, not the item's value as moveTo does.
        for (int i = 0; i < 20 && MainCanvas.buttons[0].cursor != item; i++) {
            press(RIGHT);
        }
        press(SELECT);
    }

    /** Reads a record of the game's score store "SW40V1ScoreRMS". */
    public static DataInputStream scoreRecord(int id) throws RecordStoreException {
        // With false the store is not created, so a missing store fails. The store is closed
        // before reading because getRecord has already handed back the bytes.
        RecordStore store = RecordStore.openRecordStore("SW40V1ScoreRMS", false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Waits for the display to show the given screen: it changes on the event thread. */
    public boolean shows(Displayable screen) throws InterruptedException {
        // Polls every 10 ms up to 100 times, about one second in all.
        for (int i = 0; i < 100 && canvas.display.getCurrent() != screen; i++) {
            Thread.sleep(10);
        }
        return canvas.display.getCurrent() == screen;
    }
}
