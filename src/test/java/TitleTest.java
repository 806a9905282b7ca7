/*
 * Drives the game from launch through the title screens and main menu, one fresh GameDriver per
 * test, using key presses and step counts. Each test checks the numeric canvas state after each
 * move, waiting on it with runUntil. It also reads the static MainCanvas fields (strings, buttons,
 * menus, sounds, score names) that the game fills while it runs.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

import org.microemu.MIDletBridge;

/** The title: start, main menu, help, about, sound, high scores and exit. */
public class TitleTest {

    @Test
    public void startShowsSplashLoadingTitleCrawlAndMenu() throws Exception {
        GameDriver d = GameDriver.start(null);
        d.step();
        // A single step still leaves state 0, so reaching state 1 needs further steps, with 100 as
        // the limit.
        assertEquals(0, d.canvas.state);
        assertTrue(d.runUntil(1, 100));
        assertTrue(d.load());
        // All 34 strings must be loaded because later checks index into them, for example 23 to 27
        // for the default score names.
        assertEquals(34, MainCanvas.strings.length);
        assertNotNull(MainCanvas.lines);
        d.press(GameDriver.SELECT);
        assertTrue(d.runUntil(3, 5));
        // The cursor starts on the entry with value 1, which the next test's RIGHT moves past to
        // 6.
        assertEquals(1, MainCanvas.buttons[0].values[MainCanvas.buttons[0].cursor]);
    }

    @Test
    public void titleCrawlEndsInTheMenuWithoutAKey() throws Exception {
        GameDriver d = GameDriver.start(null);
        assertTrue(d.load());
        d.step(35);
        // After 35 steps, RIGHT leaves the state at 2, and only the crawl running out brings state
        // 3.
        d.press(GameDriver.RIGHT); // past the opening text a key no longer skips
        assertEquals(2, d.canvas.state);
        assertTrue(d.runUntil(3, 1000));
    }

    @Test
    public void menuStepsThroughItemsOpensSubmenusAndGoesBack() throws Exception {
        GameDriver d = GameDriver.toMenu();
        Menu menu = MainCanvas.buttons[0];
        d.press(GameDriver.RIGHT);
        assertEquals(6, menu.values[menu.cursor]); // continue and resume are skipped
        d.press(GameDriver.LEFT);
        d.press(GameDriver.LEFT);
        // Worked case: from 6, one LEFT gives 1 and the next wraps to the last entry, 7.
        assertEquals(7, menu.values[menu.cursor]); // wraps round to exit
        d.openSubmenu(4);
        // Submenu 4 opens with its own first entry, value 10, under the cursor.
        assertEquals(10, menu.values[menu.cursor]);
        d.press(GameDriver.RIGHT_SOFT);
        // The first RIGHT_SOFT closes the submenu and leaves the cursor at index 4. The second
        // leaves the menu for state 2.
        assertEquals(4, menu.cursor);
        d.press(GameDriver.RIGHT_SOFT);
        assertTrue(d.runUntil(2, 3));
    }

    @Test
    public void helpAndAboutShowTheirTextAndReturn() throws Exception {
        GameDriver d = GameDriver.toMenu();
        d.selectItem(6);
        assertTrue(d.runUntil(6, 3));
        ListMenu help = MainCanvas.menus[2];
        assertTrue(help.rows.length > 7);
        d.press(GameDriver.DOWN);
        // Help has more rows than fit, so DOWN scrolls the first shown row to 1. Two UPs then stop
        // at 0 rather than going below it.
        assertEquals(1, help.top);
        d.press(GameDriver.UP);
        d.press(GameDriver.UP);
        assertEquals(0, help.top);
        d.press(GameDriver.RIGHT_SOFT);
        assertTrue(d.runUntil(3, 3));

        d.selectItem(9);
        assertTrue(d.runUntil(8, 3));
        assertTrue(MainCanvas.menus[1].rows.length > 0);
        d.press(GameDriver.RIGHT_SOFT);
        assertTrue(d.runUntil(3, 3));
    }

    @Test
    public void soundOffKeepsTheTitleMusicFromStarting() throws Exception {
        GameDriver d = GameDriver.start(null);
        d.load();
        Sound music = MainCanvas.sounds[0].sound;
        assertEquals(Sound.SOUND_PLAYING, music.getState());
        MainCanvas.sounds[0].stop(); // the looping music stops
        assertEquals(Sound.SOUND_STOPPED, music.getState());
        // Whatever this play() does, the check after SELECT needs the music in SOUND_STOPPED once
        // state 3 is reached.
        MainCanvas.sounds[0].play();
        d.press(GameDriver.SELECT);
        d.runUntil(3, 3);
        assertEquals(Sound.SOUND_STOPPED, music.getState());

        setSoundAndGoBackToTheTitle(d, 14);
        assertEquals(Sound.SOUND_STOPPED, music.getState());

        d.press(GameDriver.SELECT);
        d.runUntil(3, 3);
        setSoundAndGoBackToTheTitle(d, 13);
        assertEquals(Sound.SOUND_PLAYING, music.getState());
    }

    /** Sound submenu, the given item, then back twice: the title crawl starts again. */
    private static void setSoundAndGoBackToTheTitle(GameDriver d, int value) {
        d.openSubmenu(5);
        d.selectItem(value);
        // One RIGHT_SOFT closes the sound submenu and the second leaves the menu, as in the menu
        // test.
        d.press(GameDriver.RIGHT_SOFT);
        d.press(GameDriver.RIGHT_SOFT);
        assertTrue(d.runUntil(2, 3));
    }

    @Test
    public void highScoresShowTheSavedDefaultTableAndReturn() throws Exception {
        GameDriver d = GameDriver.toMenu();
        java.io.DataInputStream in = GameDriver.scoreRecord(1);
        for (int i = 0; i < 5; i++) {
            // Each of the five stored rows is a long score then a UTF name. For example, i=0 gives
            // 500 with strings[23], and i=4 gives 100 with strings[27].
            assertEquals((5 - i) * 100, in.readLong());
            assertEquals(MainCanvas.strings[23 + i], in.readUTF());
        }

        d.openSubmenu(4);
        d.selectItem(10);
        assertTrue(d.runUntil(4, 3));
        assertEquals(0, MainCanvas.menuMode);
        // A table opened from the menu has menuMode 0 and selectedRank -1, while its first name
        // matches the stored first row.
        assertEquals(-1, d.canvas.selectedRank);
        assertEquals(MainCanvas.strings[23], MainCanvas.scoreNames[0]);
        d.press(GameDriver.RIGHT_SOFT);
        assertTrue(d.runUntil(3, 3));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameDriver d = GameDriver.toMenu();
        d.selectItem(7);
        // Selecting 7 stops the game loop without any further step, and MIDletBridge then reports
        // a different current MIDlet.
        assertFalse(d.canvas.running);
        assertNotSame(d.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
