/*
 * Drives whole games from the main menu through GameDriver to check each way into and out of a
 * fight. The paths covered are a new game won and saved, a script scene read from a board built in
 * place, continuing a saved level, the last level's ending with name entry, a defeat, and pausing
 * or leaving for the menu. Canvas states and battle states are followed by stepping frames, and
 * the saved results are read back from the score store through scoreRecord.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/** Every way into and out of a fight, driven by key presses from the main menu. */
public class BattleTest {

    @Test
    public void newGameWinsTheFirstLevelSavesItAndLoadsTheNext() throws Exception {
        GameDriver d = GameDriver.toMenu();
        // Value 1 is a new game. Canvas state 5 is the running battle screen, and one more step
        // enters its story intro.
        d.selectItem(1);
        assertTrue(d.runUntil(5, 100));
        d.step();
        assertEquals(50, d.battle().state); // the story intro
        assertEquals(3, MainCanvas.lineCount);
        d.hold(GameDriver.RIGHT_SOFT, 3); // a key held a little opens no pause menu on the way
        assertEquals(59, d.battle().state);

        // playUntil walks and skips ahead until state 58, a dialogue, where the speaker and paging
        // are checked.
        assertTrue(d.playUntil(() -> d.battle().state == 58, 2000));
        BattleScene b = d.battle();
        assertEquals("\u5b89\u7eb3\u91d1", b.speakerName);
        d.press(GameDriver.SELECT); // the body is longer than a page
        // SELECT turns to the next page of the same body, which starts at offset 27. The next
        // SELECT moves on to the second speaker.
        assertEquals(27, b.textOffset);
        d.press(GameDriver.SELECT);
        assertEquals(4, b.messageStage); // the second speaker
        d.press(GameDriver.RIGHT_SOFT);
        d.step();
        assertEquals(53, b.state); // the script hands over to the fight

        // The total is worked out before the tally runs, because the tally moves health and energy
        // into the score.
        assertTrue(d.playUntil(() -> d.battle().state == 54, 3000));
        // the tally pays 3 a health point and 5 an energy point into the total
        int total = BattleScene.score[0] + BattleScene.score[1] + 3 * b.unitStates[0][1] + 5 * BattleScene.energy[1];
        // The loop waits while BattleScene.phase is 1, for at most 40 frames.
        for (int i = 0; i < 40 && BattleScene.phase == 1; i++) {
            d.step();
        }
        assertEquals(0, b.unitStates[0][1]); // paid out a point a frame
        assertTrue(d.playUntil(() -> d.canvas.state == 1, 300));
        // Record 3 holds the level reached as a byte (2 after winning the first level), followed
        // by the total as an int.
        DataInputStream saved = GameDriver.scoreRecord(3);
        assertEquals(2, saved.readByte());
        assertEquals(total, saved.readInt());
        assertEquals(2, d.canvas.level);
        assertTrue(d.runUntil(5, 100));
        d.step();
        // The next level runs as index 1 and starts from the saved total.
        assertEquals(1, BattleScene.levelIndex);
        assertEquals(total, BattleScene.score[0]);
        assertEquals(50, d.battle().state);
    }

    @Test
    public void aScriptSceneFillsEveryTypeSlotAndRunsALongScript() throws Exception {
        GameDriver d = GameDriver.toMenu();
        d.selectItem(1);
        // State 60 is the script scene. The board it reads is swapped for one built here before
        // the scene reads it.
        assertTrue(d.playUntil(() -> d.battle() != null && d.battle().state == 60, 2000));
        BattleScene b = d.battle();
        // slot 1 from board 6 and slot 2 from board 4; the player, one unit of each type; 20 rows
        // of 7 bytes, the last handing over to the fight
        byte[] board = new byte[4 + 1 + 3 * 5 + 1 + 20 * 7];
        byte[] head = {6, 4, 0, 0, 3, 0, 40, 0, 60, 0, 1, (byte) 150, 0, 60, 0, 2, 120, 0, 60, 0, 20};
        System.arraycopy(head, 0, board, 0, head.length);
        for (int row = 0; row < 20; row++) {
            // The first 19 rows share one cell pattern. The last row carries 53, the fight state,
            // in its second byte.
            byte[] cells = row < 19 ? new byte[] {1, -1, 1, -1, -1, -1, -1} : new byte[] {-1, 53, 0, 0, 0, 0, 0};
            System.arraycopy(cells, 0, board, head.length + row * 7, 7);
        }
        MainCanvas.boards[b.scriptBoard] = new ResourceLoader();
        MainCanvas.boards[b.scriptBoard].data = board;
        MainCanvas.boards[b.scriptBoard].dataLength = board.length;
        assertTrue(d.playUntil(() -> d.battle().state == 53, 200));
        assertEquals(4, BattleScene.unitTypes[2][4]);
        // scriptBytes holds all 20 rows, 20 × 7 = 140 bytes.
        assertEquals(140, b.scriptBytes.length);
    }

    @Test
    public void continueStartsTheSavedLevelWithTheSavedTotal() throws Exception {
        // The saved level 2 with a total of 321 is continued with value 2, so the level runs as
        // index 1 and its score starts at 321.
        GameDriver d = GameDriver.toMenu(2, 321);
        assertFalse(MainCanvas.buttons[0].isMarked(1));
        d.selectItem(2);
        assertTrue(d.runUntil(5, 100));
        d.step();
        assertEquals(1, BattleScene.levelIndex);
        assertEquals(321, BattleScene.score[0]);
        assertNotNull(MainCanvas.images[5]);
        assertEquals(5, BattleScene.stageEvents[0]);
    }

    @Test
    public void theLastLevelEndsInTheEndingAndTheNameFormForTheTable() throws Exception {
        // With level 3 saved, the game starts walking (59) with no intro. Its fight includes a
        // unit of type 7, and it ends in state 52 with image 1 loaded.
        GameDriver d = GameDriver.toMenu(3, 0);
        d.selectItem(2);
        assertTrue(d.runUntil(5, 100));
        d.step();
        assertEquals(59, d.battle().state); // no intro
        assertTrue(d.playUntil(() -> d.battle().state == 53, 300));
        assertEquals(7, BattleScene.unitTypes[1][4]);
        assertTrue(d.playUntil(() -> d.battle() != null && d.battle().state == 52, 5000));
        assertNotNull(MainCanvas.images[1]);
        // Canvas state 4 with menuMode 0 is the table. A rank of 0 or more means the total entered
        // the table, so the name form is shown.
        assertTrue(d.runUntil(4, 1000)); // the ending lines run out
        assertEquals(0, MainCanvas.menuMode);
        int rank = d.canvas.selectedRank;
        assertTrue(rank >= 0);
        assertTrue(d.shows(d.canvas.nameForm));

        d.canvas.nameField.setString("ACE");
        // commandAction is called directly, as the form's OK would call it. The display changes on
        // the event thread, so shows waits for it.
        d.canvas.commandHandler.commandAction(d.canvas.okCommand, d.canvas.nameForm);
        assertTrue(d.shows(d.canvas));
        assertEquals("ACE", MainCanvas.scoreNames[rank]);
        DataInputStream saved = GameDriver.scoreRecord(1);
        // Record 1 holds the table as pairs of a long score and a UTF name, so the earlier ranks
        // are read past to reach the new entry.
        for (int i = 0; i < rank; i++) {
            saved.readLong();
            saved.readUTF();
        }
        assertTrue(saved.readLong() > 0);
        assertEquals("ACE", saved.readUTF());
    }

    /** With one health point left, the player idles in an enemy's lane until it strikes. */
    private static void loseTheFight(GameDriver d, BattleScene b) {
        b.unitStates[0][1] = 1;
        // Steps until the enemy is within 24 px on x, then moves the player onto the enemy's row.
        // Canvas state 1 follows the loss.
        for (int i = 0; i < 100 && Math.abs(b.unitPos[1][0] - b.unitPos[0][0]) > 24; i++) {
            d.step();
        }
        b.unitPos[0][1] = b.unitPos[1][1];
        assertTrue(d.runUntil(1, 200));
    }

    @Test
    public void defeatShowsItsPictureThenTheTableOrTheMenu() throws Exception {
        // A carried total of 1000 makes the defeat's RIGHT_SOFT lead to the name form at rank 0.
        // In the second game, LEFT_SOFT goes back to the menu (state 3) and drops the battle
        // screen.
        GameDriver d = GameDriver.toMenu(1, 1000);
        BattleScene b = d.toFight(2);
        loseTheFight(d, b);
        assertTrue(d.runUntil(5, 100));
        d.step();
        assertEquals(51, b.state);
        assertNotNull(MainCanvas.images[0]);
        d.press(GameDriver.RIGHT_SOFT);
        assertTrue(d.runUntil(4, 3));
        assertEquals(0, MainCanvas.menuMode);
        assertEquals(0, d.canvas.selectedRank); // 1000 tops the table
        assertTrue(d.shows(d.canvas.nameForm));

        d = GameDriver.toMenu();
        b = d.toFight(1);
        loseTheFight(d, b);
        assertTrue(d.runUntil(5, 100));
        d.step();
        d.press(GameDriver.LEFT_SOFT);
        assertTrue(d.runUntil(3, 3));
        assertNull(d.canvas.gameScreen);
    }

    @Test
    public void pauseAndMainMenuLeaveTheFightWhereItStood() throws Exception {
        GameDriver d = GameDriver.toMenu();
        BattleScene b = d.toFight(1);
        d.press(GameDriver.RIGHT_SOFT);
        // RIGHT_SOFT opens the pause menu (57), where one RIGHT moves to item 2.
        assertEquals(57, b.state);
        d.press(GameDriver.RIGHT);
        assertEquals(2, b.menuIndex);
        d.press(GameDriver.SELECT); // resume
        assertEquals(53, b.state);

        short x = b.unitPos[1][0];
        // LEFT_SOFT goes to the main menu with the fight kept. Value 3 then returns to the same
        // BattleScene object, still in state 53.
        d.press(GameDriver.LEFT_SOFT);
        assertTrue(d.runUntil(3, 3));
        Menu menu = MainCanvas.buttons[0];
        assertFalse(menu.isMarked(2));
        assertTrue(menu.isMarked(0));
        d.selectItem(3); // resume
        assertTrue(d.runUntil(5, 3));
        assertSame(b, d.canvas.gameScreen);
        assertEquals(53, b.state);
        assertTrue(Math.abs(x - b.unitPos[1][0]) <= 3); // one step on from where it stood

        d.press(GameDriver.LEFT_SOFT);
        d.runUntil(3, 3);
        d.selectItem(7); // exit: the fight's pause menu
        // Two frames let the switch back to the battle screen finish.
        d.step(2);
        assertEquals(57, b.state);
        d.press(GameDriver.RIGHT_SOFT); // resume
        assertEquals(53, b.state);

        d.press(GameDriver.LEFT_SOFT);
        d.runUntil(3, 3);
        // hideNotify while on the menu, then RIGHT_SOFT, brings the fight back in the pause state
        // 57.
        d.canvas.hideNotify();
        d.press(GameDriver.RIGHT_SOFT); // back to the fight
        assertTrue(d.runUntil(5, 3));
        d.step();
        assertEquals(57, b.state);
        d.press(GameDriver.LEFT); // quit
        d.press(GameDriver.SELECT);
        assertTrue(d.runUntil(1, 3));
        // After quitting, unitTypes is null, so the fight's static data has been released.
        assertNull(BattleScene.unitTypes);
    }
}
