/*
 * Checks the fight rules on real level data: hit, stun and knock-down, death and the end of the
 * turn, guarding, turning a bomb back, the special move, and an enemy's attack on a player left
 * idle. Each case uses duel to set up a one-on-one fight by writing straight into the battle's
 * unitStates and unitPos arrays. It then feeds keys through GameDriver and asserts the values
 * those arrays and the static score, energy and stage arrays take on. Slot 0 is the player and
 * slot 1 the one enemy left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The battle rules that the fights rest on, played on the levels' own data. */
public class BattleRulesTest {

    /** Walks to the level's first fight and leaves one enemy, idle, dx px in front of the player. */
    private static BattleScene duel(GameDriver d, int value, int dx) {
        // toFight walks to the level's first fight. State 53 is asserted so the setup is applied
        // only once fighting has begun.
        BattleScene b = d.toFight(value);
        assertEquals(53, b.state);
        // Index 0 set to -1 takes slots 2 and 3 out of the fight, the same value a dead enemy's
        // slot is asserted to reach.
        for (int k = 2; k < 4; k++) {
            b.unitStates[k][0] = -1;
        }
        b.unitStates[0][2] = 1;
        b.unitStates[0][4] = -1;
        b.unitStates[1][0] = 1;
        // The enemy gets the first value of its type as its full health; index 2 is -1, the
        // opposite of the player's 1, so the two face each other.
        b.unitStates[1][1] = BattleScene.unitTypes[1][0];
        b.unitStates[1][2] = -1;
        b.unitStates[1][4] = -1;
        b.unitStates[1][5] = 0;
        b.unitStates[1][8] = 0;
        // The enemy is placed dx px to the right of the player on the same row, so it stands in
        // front of a player who faces right.
        b.unitPos[1][0] = (short) (b.unitPos[0][0] + dx);
        b.unitPos[1][1] = b.unitPos[0][1];
        return b;
    }

    /** Makes the enemy in slot 1 start its attack, as its decision to attack does. */
    private static void enemyAttacks(BattleScene b) {
        // Index 9 is set to 1 before the decision is applied, matching the value the enemy's own
        // choice to attack leaves there.
        b.unitStates[1][9] = 1;
        b.applyDecision((byte) 1);
    }

    @Test
    public void aSingleHitStunsAndTheChainKnocksDown() throws Exception {
        GameDriver d = GameDriver.toMenu();
        BattleScene b = duel(d, 1, 20);
        int health = b.unitStates[1][1];
        // One SELECT press and two frames put the enemy at 18 in index 4 and cost it one health
        // point.
        d.press(GameDriver.SELECT);
        d.step(2);
        assertEquals(18, b.unitStates[1][4]);
        assertEquals(health - 1, b.unitStates[1][1]);
        assertEquals(23, b.unitStates[0][4]); // no second press: the player recovers

        // Twelve frames let the stun pass. Three quick presses then land three more hits, health -
        // 4 in all, and end in a knock-down value from 6 to 8, which leaves the enemy inactive and
        // pays a score.
        d.step(12);
        d.press(GameDriver.SELECT);
        d.press(GameDriver.SELECT);
        d.press(GameDriver.SELECT);
        assertEquals(health - 4, b.unitStates[1][1]);
        assertTrue(b.unitStates[1][4] >= 6 && b.unitStates[1][4] <= 8); // three hits knock down
        assertFalse(b.isActive((byte) 1));
        assertTrue(BattleScene.score[1] > 0);
    }

    @Test
    public void anEnemyOutOfHealthDiesAndLeavesTheTurn() throws Exception {
        GameDriver d = GameDriver.toMenu();
        BattleScene b = duel(d, 1, 20);
        // With one health point left, one hit kills. Index 4 at 9 or above marks the dying enemy,
        // and four frames later its slot is freed to -1.
        b.unitStates[1][1] = 1;
        d.press(GameDriver.SELECT);
        d.step();
        assertEquals(0, b.unitStates[1][1]);
        assertTrue(b.unitStates[1][4] >= 9);
        d.step(4);
        assertEquals(-1, b.unitStates[1][0]);
        d.step(3);
        assertEquals(59, b.state); // quota met and no enemy left: walking resumes
        assertEquals(1, BattleScene.stageInfo[1]);
    }

    @Test
    public void theGuardBlocksFromTheFrontOnly() throws Exception {
        GameDriver d = GameDriver.toMenu();
        BattleScene b = duel(d, 1, 20);
        int health = b.unitStates[0][1];
        // Holding 0 raises the guard (12) and keeps it while the key is held. A frontal attack
        // over four frames costs no health, and releasing 0 drops the guard back to -1.
        d.step(GameDriver.KEY_0, 0);
        assertEquals(12, b.unitStates[0][4]);
        enemyAttacks(b);
        d.step(4);
        assertEquals(12, b.unitStates[0][4]);
        assertEquals(health, b.unitStates[0][1]);
        d.step(0, GameDriver.KEY_0);
        assertEquals(-1, b.unitStates[0][4]);

        d.step(GameDriver.KEY_0, 0);
        b.unitStates[0][2] = -1; // turned away
        enemyAttacks(b);
        d.step(4);
        assertEquals(health - 1, b.unitStates[0][1]);
    }

    @Test
    public void theGuardTurnsBombsBackForEnergy() throws Exception {
        GameDriver d = GameDriver.toMenu(2, 0);
        // The enemy stands 40 px away so its attack is a bomb in flight, which the raised guard
        // meets within six frames at a cost of one energy point.
        BattleScene b = duel(d, 2, 40);
        int health = b.unitStates[0][1];
        int energy = BattleScene.energy[1];
        d.step(GameDriver.KEY_0, 0);
        enemyAttacks(b);
        d.step(6);
        assertEquals(health, b.unitStates[0][1]);
        assertEquals(energy - 1, BattleScene.energy[1]);
        assertEquals(1, b.unitPos[1][3]); // the bomb flies back
        d.step(4);
        assertTrue(b.unitStates[1][1] < BattleScene.unitTypes[1][0]); // and hits its thrower
        assertEquals(-1, b.unitStates[1][6]);
    }

    @Test
    public void theSpecialOpensOnTheSecondLevelAndCostsEnergy() throws Exception {
        GameDriver d = GameDriver.toMenu();
        BattleScene b = duel(d, 1, 20);
        // On the first level the 9 key starts nothing, so index 4 stays at -1.
        d.press(GameDriver.KEY_9);
        assertEquals(-1, b.unitStates[0][4]);

        d = GameDriver.toMenu(2, 0);
        b = duel(d, 2, 20);
        int health = b.unitStates[1][1];
        // On the second level, holding 9 starts the special (19) and leaves 2 energy. The enemy's
        // attack then costs the player nothing, while the enemy loses at least four health.
        d.step(GameDriver.KEY_9, 0);
        assertEquals(19, b.unitStates[0][4]);
        assertEquals(2, BattleScene.energy[1]);
        enemyAttacks(b);
        int playerHealth = b.unitStates[0][1];
        d.step(0, GameDriver.KEY_9);
        d.step(3);
        assertEquals(playerHealth, b.unitStates[0][1]);
        assertTrue(b.unitStates[1][1] <= health - 4);
        d.press(GameDriver.KEY_9); // too little energy left
        assertTrue(b.unitStates[0][4] != 19);

        // With 20 energy, holding 9 for 30 frames drops energy to 12, the cost of a single
        // special.
        BattleScene.energy[1] = 20;
        d.hold(GameDriver.KEY_9, 30); // a held key fires the special once
        assertEquals(12, BattleScene.energy[1]);
    }

    @Test
    public void anEnemyStillAttacksAPlayerIdleForLong() throws Exception {
        GameDriver d = GameDriver.toMenu();
        BattleScene b = duel(d, 1, 40);
        // pressTicks at 127 makes the player look idle for long. The loop gives the approaching
        // enemy up to ten frames to get index 4 above 3.
        BattleScene.pressTicks = 127; // idle for 127 frames while the enemy comes near
        for (int i = 0; i < 10 && b.unitStates[1][4] <= 3; i++) {
            d.step();
        }
        assertTrue(b.unitStates[1][4] > 3); // it attacks
    }
}
