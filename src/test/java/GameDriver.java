import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless host, stops the canvas thread and steps the
 * canvas by hand, the way its run loop does.
 */
public class GameDriver {
    public static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public Main midlet;
    public MainCanvas canvas;
    public Image screen;

    public static GameDriver start(String... options) throws InterruptedException {
        String[] args = new String[options.length + 5];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"}, 0, args, options.length, 5);
        Headless.main(args);
        GameDriver driver = new GameDriver();
        driver.midlet = (Main) MIDletBridge.getCurrentMIDlet();
        driver.canvas = driver.midlet.canvas;
        driver.canvas.stop();
        driver.midlet.thread.join();
        driver.screen = Image.createImage(MainCanvas.width, MainCanvas.height);
        return driver;
    }

    /** Starts the MIDlet and steps it to the main menu, skipping the title crawl. */
    public static GameDriver toMenu(String... options) throws InterruptedException {
        GameDriver driver = start(options);
        driver.runUntil(2, 200);
        driver.press(SELECT);
        driver.runUntil(3, 10);
        return driver;
    }

    /** One pass of the canvas's run loop, painting to an off-screen image. */
    public void step() {
        canvas.updateState();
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
        canvas.keyPressed(key);
        step();
        canvas.keyReleased(key);
        step();
    }

    /** Steps until the canvas is in the given state; false when it is not reached in time. */
    public boolean runUntil(int state, int frames) {
        for (int i = 0; i < frames && canvas.state != state; i++) {
            step();
        }
        return canvas.state == state;
    }

    /** Moves the main menu's selection right to the item with the given value and selects it. */
    public void selectItem(int value) {
        Menu menu = MainCanvas.buttons[0];
        for (int i = 0; i < 20 && menu.values[menu.cursor] != value; i++) {
            press(RIGHT);
        }
        press(SELECT);
    }

    /** Opens the main menu's submenu at the given item: 4 the rankings, 5 the sound. */
    public void openSubmenu(int item) {
        for (int i = 0; i < 20 && MainCanvas.buttons[0].cursor != item; i++) {
            press(RIGHT);
        }
        press(SELECT);
    }

    public Graphics graphics() {
        return screen.getGraphics();
    }
}
