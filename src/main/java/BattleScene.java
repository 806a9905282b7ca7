/*
 * Runs the battle part of the game as a state machine: story intro, the side-scrolling walk, enemy
 * fights, a score tally, the defeat result, the ending, a pause menu, dialogue and scripted
 * scenes, each with an update and paint method and optional entry and exit hooks. exitState and
 * enterState act only while nextState differs from state, and enterState commits the change, so
 * exitState has to run first to see the old state. Update methods return -1 to stay put or a code
 * for the caller. Fighters live in slots 0 to 3 of parallel arrays and an effect pool lives in
 * slots 4 to 8 of unitPos. Their type, animation, action and sprite tables are loaded from
 * MainCanvas.boards, mostly into static fields. Each frame advanceAction steps an action index
 * through commandScript, applyUnitFrame turns it into a frame, movement and hit boxes,
 * resolveAttacks tests those boxes, and drawUnits paints everything in y order.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

// 战斗状态
public final class BattleScene
{
    /**
     * Slots 0 to 3 of the unit arrays hold fighters: slot 0 is the one the keys drive, and slots 1
     * to 3 are enemies or script actors.
     */
    private static final byte UNIT_SLOTS = 4;
    /**
     * unitPos and drawOrder extend to nine entries. Entries 4 to 8 are free-standing effects that
     * spawnEffect fills in turn and that scroll with the backdrop.
     */
    private static final byte POOL_SLOTS = 9;

    public MainCanvas canvas;
    /**
     * state is the running state and nextState the requested one, acted on when enterState runs.
     * returnState remembers which state the pause menu resumes. All of them use the values 50 to
     * 60 listed in the switches below.
     */
    public int state, nextState, returnState;

    // ----- 状态机 -----
    public BattleScene(MainCanvas cv)
    {
        canvas = cv;
        // -1 matches no state, so the first enterState call with nextState 50 is treated as a
        // change and runs the intro entry hook.
        state = -1;
        nextState = 50;

        stageInfo = new byte[3];
        scriptState = new byte[3];
        scroll = new int[2];

        hitPending = false;

        // unlockLevel counts from 1 and levelIndex from 0. levelIndex also selects the stage board
        // in loadStage.
        levelIndex = (byte)(MainCanvas.unlockLevel - 1);
        score = new int[3];
        // Carries the running total over from earlier levels. commitScore and the tally add each
        // stage's points to it.
        score[0] = MainCanvas.carriedTotal;
        returnState = -1;
        energy = new byte[2];
        comboInfo = new byte[3];
        pressTicks = 0;
        playerDefeated = false;
        scrollStep = 0;
    }

    /**
     * Runs the entry hook for nextState and then commits it to state. Nothing happens when no
     * change is pending or while MainCanvas.fromGame is set, so a pending nextState waits until
     * fromGame is cleared.
     */
    public final void enterState()
    {
        if(nextState == state)
        {
            return;
        }
        if(MainCanvas.fromGame)
        {
            return;
        }
        // Reset before the switch so an entry hook such as startTally or enterScript can
        // override it.
        MainCanvas.frameTick = 0;
        switch(nextState)
        {
        case 50: // STATE_STORY_INTRO
            startStage();
            initBattle();
            break;
        case 51: // STATE_RESULT
            commitScore();
            break;
        case 52: // STATE_ENDING
            enterEnding();
            break;
        case 53: // STATE_TURN
            prepareTurn();
            break;
        case 54: // STATE_TALLY
            startTally();
            break;
        case 57: // STATE_MENU
            // Saved before state is overwritten below, so updateMenu can put it back.
            returnState = state;
            initMenu();
            break;
        case 58: // STATE_MESSAGE
            loadMessage();
            break;
        case 60: // STATE_SCRIPT
            enterScript();
            break;
        default:
        }
        state = nextState;
    }

    /**
     * Runs the exit hook of the state being left. It must be called before enterState, because
     * once enterState has made state equal nextState this method returns at once.
     */
    public final void exitState()
    {
        if(nextState == state)
        {
            return;
        }
        if(MainCanvas.fromGame)
        {
            return;
        }
        switch(state)
        {
        case 50: // STATE_STORY_INTRO
            endStage();
            break;
        case 52: // STATE_ENDING
            exitEnding();
            break;
        case 54: // STATE_TALLY
            endTally();
            break;
        case 58: // STATE_MESSAGE
            clearMessage();
            break;
        default:
        }
    }

    /**
     * Dispatches one frame of logic. -1 means stay in this scene, and any other value is passed to
     * the caller unchanged. A state can instead request a change by writing nextState.
     */
    public final int updateState()
    {
        int ret = -1;
        switch(state)
        {
        case 50: // STATE_STORY_INTRO
            ret = updateIntro();
            break;
        case 51: // STATE_RESULT
            ret = updateResult();
            break;
        case 52: // STATE_ENDING
            ret = updateEnding();
            break;
        case 53: // STATE_TURN
            ret = updateTurn();
            break;
        case 54: // STATE_TALLY
            ret = updateTally();
            break;
        case 57: // STATE_MENU
            ret = updateMenu();
            // A 59 from the menu becomes a state request here instead of being returned to the
            // caller.
            if(ret == 59) // STATE_BATTLE
            {
                nextState = ret;
                ret = -1;
            }
            break;
        case 58: // STATE_MESSAGE
            ret = updateMessage();
            break;
        case 59: // STATE_BATTLE
            ret = updateBattle();
            break;
        case 60: // STATE_SCRIPT
            ret = updateScript();
            break;
        default:
        }
        return ret;
    }

    public final void paintState(Graphics g)
    {
        switch(state)
        {
        case 50: // STATE_STORY_INTRO
            paintIntro(g);
            break;
        case 51: // STATE_RESULT
            paintResult(g);
            break;
        case 52: // STATE_ENDING
            paintEnding(g);
            break;
        case 53: // STATE_TURN
            paintTurn(g);
            break;
        case 54: // STATE_TALLY
            paintTally(g);
            break;
        case 57: // STATE_MENU
            paintMenu(g);
            break;
        case 58: // STATE_MESSAGE
            paintMessage(g);
            break;
        case 59: // STATE_BATTLE
            paintBattle(g);
            break;
        case 60: // STATE_SCRIPT
            paintScriptScene(g);
            break;
        default:
        }
    }

    /**
     * Presses only matter in fights and the walking battle. Other states read MainCanvas.keyCode
     * directly in their update methods.
     */
    public final void handleInput()
    {
        switch(state)
        {
        case 53: // STATE_TURN
            forwardInput();
            break;
        case 59: // STATE_BATTLE
            handleBattleInput();
            break;
        default:
        }
    }

    /**
     * Releases stop a walk or a guard, and only the same two states react to them.
     */
    public final void releaseInput()
    {
        switch(state)
        {
        case 53: // STATE_TURN
            forwardRelease();
            break;
        case 59: // STATE_BATTLE
            releaseBattleInput();
            break;
        default:
        }
    }

    // ----- 剧情 -----
    public byte scriptBoard;
    /**
     * Indexes MainCanvas.menus for the line set or dialogue in use. startStage sets it to 5 plus
     * the level, and a script row that switches to state 58 sets it too.
     */
    public byte messageIndex;

    /**
     * Level index 2 goes straight to the walking battle with no intro text. Other levels load line
     * set 5 + levelIndex, for example 6 for level index 1.
     */
    private final void startStage()
    {
        if(levelIndex == 2)
        {
            nextState = 59; // STATE_BATTLE
        } else
        {
            messageIndex = (byte)(5 + levelIndex);
            MainCanvas.loadLines(messageIndex);
            MainCanvas.keyCode = 0;
        }
    }

    /**
     * Frees the line set and the menu entry that the intro used.
     */
    private final void endStage()
    {
        MainCanvas.releaseLines();
        MainCanvas.menus[messageIndex].release();
        MainCanvas.menus[messageIndex] = null;
    }

    /**
     * Key 3 skips the intro. Otherwise the intro ends half a second after every line has been
     * shown. Both paths only request state 59 and return -1.
     */
    private final int updateIntro()
    {
        if(MainCanvas.keyCode == 3)
        {
            nextState = 59; // STATE_BATTLE
            MainCanvas.keyCode = 0;
        }
        if(MainCanvas.allLinesDone())
        {
            MainCanvas.sleep(500L);
            nextState = 59; // STATE_BATTLE
        }
        return -1;
    }

    private final void paintIntro(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        // At level index 3 the intro is a black screen showing only the soft-key label.
        if(levelIndex != 3)
        {
            MainCanvas.paintStarfield(g, 0, 0);
            MainCanvas.paintLines(g);
        }
        g.setColor(0xffff00);
        g.setFont(MainCanvas.currentFont);
        // Anchor 20 is TOP|LEFT, so these x and y values put the label flush with the bottom-right
        // corner.
        g.drawString(MainCanvas.strings[15], (MainCanvas.width - MainCanvas.currentFont.stringWidth(MainCanvas.strings[15])), (MainCanvas.height - MainCanvas.currentFont.getHeight()), 20);
    }

    // ----- 战斗 -----
    public byte unitCount;
    public byte[][] unitStates; // 0:类型id 1:血量 2:朝向 3:行进方向 4:动作 5:计时器 6:特效索引 7:命中特效 8:受击累计 9:决策 10:击退距离
    public short[][] unitPos; // 0:x 1:y 2:飞行物x 3:飞行物方向 4:攻击x 5:攻击宽度
    public byte[] drawOrder; // 绘制顺序
    public short[][] unitBounds; // 0:图源x 1:图源y 2:宽 3:高 4:偏移x 5:偏移y

    /**
     * Scroll distance (scroll[0]) at which each stage event fires, one entry per event, read by
     * loadStage.
     */
    public static short[] stageTimes;
    /**
     * Two bytes per event: the kind at 2*i and its value at 2*i+1, indexed through stageInfo[1].
     */
    public static byte[] stageEvents;
    /**
     * One row per type slot: 0 max health, 1 the timer for action 23 and for holding a unit while
     * its projectile flies, 2 the hit-stun timer, 3 the base into actionRows in units of 207, 4
     * the board it was loaded from. The board number is also the image index and the key for
     * cooldowns, bar colours and effects.
     */
    public static byte[][] unitTypes;
    /**
     * Frame tables for type slots 0 and 1, 14 bytes per frame: 7 for facing left, then 7 for
     * facing right. Each half holds source x, y, width, height, draw offset x and y, and a signed
     * move step.
     */
    public static byte[] animDataA, animDataB;
    /**
     * Nine bytes per action: frame index (negative if the action is absent), knockback, effect
     * sprite left and right, hit effect left and right, attack x offset when facing left, attack x
     * inset when facing right, and attack width.
     */
    public static byte[] actionRows;
    /**
     * 0 is the number of rows in scriptBytes, 1 the current row, 2 the frames already spent on
     * that row.
     */
    public byte scriptState[];

    /**
     * Seven shorts per sprite in images[8]: source x, y, width, height, a y lift, a behaviour kind
     * for updateFrame, and that kind's parameter (a speed or the next sprite).
     */
    public static short spriteRects[];
    public byte spriteRectCount;
    /**
     * Ten shorts from the stage board. drawBackdrop uses 0 as the image index (0 or less disables
     * it), 1 and 2 as source x and y, 3 as tile width and 4 as tile height.
     */
    public static short backdropParams[];
    /**
     * 0 is the event count, 1 the current event, 2 the enemies spawned for the current event.
     */
    public static byte stageInfo[];
    /**
     * Next pool slot for spawnEffect, cycling from 4 to 8.
     */
    public static byte effectIndex;
    /**
     * Counts from 0 to 5 and wraps. paintBattle blinks a marker during the upper half of the
     * cycle.
     */
    public static byte animFrame;

    /**
     * Tally step from 1 to 4, set by startTally.
     */
    public static byte phase;
    public static byte[] energy; // 0:最大能量 1:当前能量
    /**
     * Energy moves are allowed only when levelIndex is above the listed entry. The guard compares
     * with entry 0, so it works on every level. The special attack compares with entry 2, so it
     * works from level index 1.
     */
    public static final byte levelLimits[] = { -1, 5, 0 };
    public static byte[] comboInfo; // 0:连击数 1:倒计时 2:连击数最大
    /**
     * Indexed by an enemy's board number: the frames the player must stay idle (pressTicks) before
     * that enemy attacks. For example, board 7 waits 10 frames.
     */
    public static final byte unitCooldowns[] = {
        12, 0, 0, 0, 0, 13, 12, 10, 2
    };

    // 战斗单位动作脚本
    public static byte[] commandScript;
    /**
     * Length of commandScript, read from board 3. commandScript maps an action index to the action
     * that follows once its timer runs out, or to an event tag above 80.
     */
    public static byte commandCount;

    /**
     * 0 is the distance walked, which starts at the screen width and is compared with stageTimes.
     * 1 is the backdrop x offset, kept within one tile width of zero.
     */
    public static int scroll[];
    /**
     * Once scroll[0] reaches this value, the player walks on across the screen instead of
     * scrolling the view.
     */
    public static int distanceGoal;

    // 玩家空闲计时
    public static int pressTicks;
    /**
     * Pixels to scroll this frame. loadUnitFrame sets it in place of moving the player, and
     * updateBattle consumes it and sets it back to zero.
     */
    public static byte scrollStep;
    /**
     * Number of strings in the current dialogue, two per speaker and body pair.
     */
    public byte messageCount;

    /**
     * textOffset is the first character of the visible page. textEnd is recomputed while drawing.
     * textX and textY place the dialogue box.
     */
    public int textOffset, textEnd, textX, textY;
    /**
     * Current level counted from 0. Index 2 is the last one, after which the tally moves on to the
     * ending.
     */
    public static byte levelIndex;
    /**
     * Rows of the running script, scriptStride bytes each: a repeat count, then a command byte and
     * an argument byte per unit.
     */
    public byte scriptBytes[];
    public short scriptStride;
    /**
     * Set by an attack key during an attack, and consumed by event 87 to chain into the next
     * attack step.
     */
    public static boolean hitPending;
    /**
     * Set when event 83 removes the player. updateTurn turns it into the result state.
     */
    public static boolean playerDefeated;

    // 出场事件标志
    public boolean pendingEvent;

    public static int score[]; // 0:总分 1:本关得分 2:显示值

    /**
     * The current dialogue line and its speaker, read two strings at a time from
     * menus[messageIndex].
     */
    public String messageBody;
    public String speakerName;

    /**
     * Prepares a fresh fight for the current level. The arrays are allocated only when unitTypes
     * is null, that is after releaseBattleData or on first use. All tables are then wiped, with
     * every action marked absent (-1), before loadStage fills them.
     */
    public final void initBattle()
    {
        if(unitTypes == null)
        {
            unitStates = new byte[UNIT_SLOTS][11];
            unitPos = new short[POOL_SLOTS][6];
            drawOrder = new byte[POOL_SLOTS];
            unitBounds = new short[UNIT_SLOTS][6];
            unitTypes = new byte[5][5];
            // 207 bytes per type slot: 23 actions of 9 bytes each, for the five slots of unitTypes
            // (the player, the fight's enemy and the script boards' slots 1 to 4).
            actionRows = new byte[5 * 207];
            effectIndex = 4;
        }
        for(byte i = 0; i < UNIT_SLOTS; i++)
        {
            // resetUnit first lets spawnEffect read the slot's old type. On freshly allocated
            // arrays that type is 0.
            resetUnit(i);
        }
        for(byte i = 0; i < POOL_SLOTS; i++)
        {
            drawOrder[i] = i;
        }
        for(int i = 0; i < actionRows.length; i++)
        {
            actionRows[i] = -1;
        }
        for(byte i = UNIT_SLOTS; i < POOL_SLOTS; i++)
        {
            // A sprite index of 0 hides an effect slot.
            unitPos[i][2] = 0;
        }

        // This must follow the resets, because loadStage fills unitTypes[0] and actionRows for the
        // player, which the lines below read.
        loadStage();

        // The distance starts at the screen width, so a first stage event whose time is at or
        // below that fires right away.
        scroll[0] = MainCanvas.width;
        scroll[1] = 0;
        unitStates[0][0] = 0;
        // The player starts at full health, facing right, off screen at x -50, on the lowest
        // walking row (y 100).
        unitStates[0][1] = unitTypes[0][0];
        unitStates[0][2] = 1;
        unitPos[0][0] = -50;
        unitPos[0][1] = 100;

        comboInfo[2] = 0;
        animFrame = 0;
        // Max energy grows by 8 per level: 26, 34 and 42 for level indexes 0 to 2. The player
        // starts each fight with 10.
        energy[0] = (byte)(26 + (levelIndex << 3));
        energy[1] = 10;
    }

    /**
     * Drops the per-fight tables. Setting unitTypes to null is what makes the next initBattle
     * reallocate everything. releaseBattleInput checks unitStates for null because a key release
     * can still arrive after this.
     */
    private final void releaseBattleData()
    {
        unitStates = null;
        unitPos = null;
        drawOrder = null;
        unitBounds = null;
        unitTypes = null;
        actionRows = null;
        animDataA = null;
        animDataB = null;
        commandScript = null;
    }

    /**
     * The walking part of a stage: the player moves and the view scrolls. When the distance
     * reaches the next event's time, the scene turns into a fight or a script.
     */
    private final int updateBattle()
    {
        // Keys are read only while the player is in an action up to 3 or in action 24. Other
        // actions play out first.
        if(isIdle((byte)0))
        {
            switch(MainCanvas.keyCode)
            {
            case 2: // UP_KEY
                startWalkUp((byte)0);
                break;
            case 3:
                nextState = 57;
                MainCanvas.keyCode = 0;
                break;
            case 4: // LEFT_KEY
                startWalkLeft((byte)0);
                break;
            case 6: // RIGHT_KEY
                // From a stop (action 0 or below, or 24) this only starts a right walk. While the
                // later walk actions are running, each frame instead applies the step that
                // loadUnitFrame stored in scrollStep.
                if(canAct((byte)0))
                {
                    unitStates[0][2] = 1;
                    unitStates[0][3] = 6;
                    unitStates[0][4] = 0;
                    unitStates[0][5] = 0;
                    break;
                }
                // Wraps the backdrop by one tile width instead of letting it drift. With tile
                // width 32 and step 4, an offset of -30 becomes -2 rather than -34.
                scroll[0] += scrollStep;
                if(scroll[1] < scrollStep - backdropParams[3])
                {
                    scroll[1] -= scrollStep - backdropParams[3];
                } else
                {
                    scroll[1] -= scrollStep;
                }
                for(byte i = UNIT_SLOTS; i < POOL_SLOTS; i++)
                {
                    // Pool effects move with the world and are hidden once they pass x -60.
                    if(unitPos[i][2] > 0)
                    {
                        if(unitPos[i][0] > -60)
                        {
                            unitPos[i][0] -= scrollStep;
                        } else
                        {
                            unitPos[i][2] = 0;
                        }
                    }
                }
                // Zeroed once consumed, so a frame with no new step does not scroll again.
                scrollStep = 0;
                break;
            case 8: // DOWN_KEY
                startWalkDown((byte)0);
                break;
            case 10:
                MainCanvas.fromGame = true;
                MainCanvas.keyCode = 0;
                return 3;
            case 13:
                // Special attack: it needs more than 8 energy and costs 8, so 9 energy leaves 1.
                if(levelIndex > levelLimits[2] && energy[1] > 8)
                {
                    unitStates[0][4] = 19;
                    unitStates[0][5] = 1;
                    energy[1] -= 8;
                    MainCanvas.keyCode = 0;
                }
                break;
            case 20:
                // Guard: action 12 holds while the key stays down, and the release handler or
                // event 84 ends it.
                if(levelIndex > levelLimits[0] && energy[1] >= 1)
                {
                    unitStates[0][4] = 12;
                }
                break;
            default:
                break;
            }
        }
        // During the walk only the player takes actions. All nine slots still run updateFrame, so
        // projectiles and effects keep moving.
        advanceAction((byte)0);
        for(byte i = 0; i < POOL_SLOTS; i++)
        {
            updateFrame(i);
        }
        applyUnitFrame((byte)0, unitStates[0][4]);
        if(animFrame < 5)
        {
            animFrame++;
        } else
        {
            animFrame = 0;
        }
        sortDrawOrder();
        // Events fire in order as the distance passes each stageTimes entry. stageInfo[2] restarts
        // the spawn count for the event about to run.
        if(scroll[0] >= stageTimes[stageInfo[1]])
        {
            // Kinds of 50 or above are scene events, and 60 runs a script from board scriptBoard.
            // Smaller kinds name the enemies' board for a turn, and the value is how many to
            // spawn.
            if(stageEvents[(stageInfo[1] << 1) + 0] >= 50)
            {
                switch(stageEvents[(stageInfo[1] << 1) + 0])
                {
                case 60:
                    nextState = 60;
                    // The event's value picks the board that updateScript reads the scene from.
                    scriptBoard = stageEvents[(stageInfo[1] << 1) + 1];
                    pendingEvent = true;
                    stageInfo[1]++;
                    break;
                default:
                    break;
                }
            } else
            {
                // stageInfo[1] is not advanced here. updateTurn advances it once the fight is
                // over.
                nextState = 53;
            }
            stageInfo[2] = 0;
        }
        return -1;
    }

    /**
     * Draws the frame shared by the walking, fight and script states: the sky, the tiled floor,
     * the units in y order, the stage score and the soft-key labels.
     */
    private final void paintBattle(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        // Level index 2 uses a fixed picture whose bottom edge sits at y 64, where the floor tiles
        // begin.
        if(levelIndex == 2)
        {
            g.drawImage(MainCanvas.images[9], 0, (64 - MainCanvas.images[9].getHeight()), 20);
        } else
        {
            MainCanvas.paintStarfield(g, 0, 0);
        }
        drawBackdrop(g);
        drawUnits(g);
        g.setFont(MainCanvas.currentFont);
        g.setColor(0xffff00);
        g.drawString("" + score[1], 80, 0, 20);
        if(animFrame > 2)
        {
            // 91 is 13 * 7, so this is sprite entry 13. It is drawn against the right edge, its
            // lift above y 128, and shows on frames 3 to 5 of each six-frame animFrame cycle.
            int i = 91;
            g.setClip(MainCanvas.width - spriteRects[i + 2], 128 - spriteRects[i + 4], spriteRects[i + 2], spriteRects[i + 3]);
            g.drawImage(MainCanvas.images[8], MainCanvas.width - spriteRects[i + 2] - spriteRects[i + 0], 128 - spriteRects[i + 4] - spriteRects[i + 1], 20);
        }
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        g.setColor(0xffff00);
        g.setFont(MainCanvas.currentFont);
        g.drawString(MainCanvas.strings[9], 0, (MainCanvas.height - MainCanvas.currentFont.getHeight()), 20);
        g.drawString(MainCanvas.strings[12], (MainCanvas.width - MainCanvas.currentFont.stringWidth(MainCanvas.strings[12])), (MainCanvas.height - MainCanvas.currentFont.getHeight()), 20);
    }

    /**
     * Attack keys act on press. Key 1 starts an attack from idle (action 4 with a one-frame
     * timer). During attack steps 4–5 or 13–14 it instead queues the next hit in hitPending for
     * event 87. Key 13 queues a hit during the special attack only while energy is above 1.
     */
    private final void handleBattleInput()
    {
        switch(MainCanvas.keyCode)
        {
        case 1:
            if(isIdle((byte)0))
            {
                unitStates[0][4] = 4;
                unitStates[0][5] = 1;
            } else if(unitStates[0][4] >= 4 && unitStates[0][4] <= 5)
            {
                hitPending = true;
            } else if(unitStates[0][4] >= 13 && unitStates[0][4] <= 14)
            {
                hitPending = true;
            }
            MainCanvas.keyCode = 0;
            break;
        case 13:
            if(unitStates[0][4] >= 19 && unitStates[0][4] <= 22)
            {
                if(energy[1] > 1)
                {
                    hitPending = true;
                }
                MainCanvas.keyCode = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Stops a walk when a direction key is released. Actions above 3, such as attacks and hits,
     * are left to finish. Releasing key 20 drops the guard.
     */
    private final void releaseBattleInput()
    {
        if(unitStates == null)
        {
            return;
        }
        switch(MainCanvas.keyCode)
        {
        case 2: // UP_KEY
        case 4: // LEFT_KEY
        case 6: // RIGHT_KEY
        case 8: // DOWN_KEY
            if(unitStates[0][4] <= 3)
            {
                unitStates[0][3] = 0;
                unitStates[0][4] = -1;
                unitStates[0][5] = 0;
            }
            MainCanvas.keyCode = 0;
            break;
        case 20:
            if(unitStates[0][4] == 12)
            {
                unitStates[0][4] = -1;
            }
            MainCanvas.keyCode = 0;
            break;
        default:
            break;
        }
    }

    /**
     * Entering a fight. Enemy type slot 1 is reloaded only when the event names a different board
     * than the one cached in unitTypes[1][4]. spawnUnit skips occupied slots, so the player in
     * slot 0 stays where it is.
     */
    private final void prepareTurn()
    {
        if(unitTypes[1][4] != stageEvents[(stageInfo[1] << 1) + 0])
        {
            loadAnimData((byte)1, stageEvents[(stageInfo[1] << 1) + 0]);
        }
        for(byte i = 0; i < UNIT_SLOTS; i++)
        {
            spawnUnit(i);
        }
        comboInfo[0] = 0;
        comboInfo[1] = 0;
        animFrame = 0;
    }

    /**
     * One frame of a fight, in this order: player input; hit tests for every unit in actions 4 to
     * 23; enemy AI or respawn; then action timers and frames. resolveAttacks therefore uses the
     * boxes that applyUnitFrame set on the previous frame.
     */
    private final int updateTurn()
    {
        if(isIdle((byte)0))
        {
            switch(MainCanvas.keyCode)
            {
            case 2: // UP_KEY
                startWalkUp((byte)0);
                break;
            case 3:
                nextState = 57;
                MainCanvas.keyCode = 0;
                break;
            case 4: // LEFT_KEY
                startWalkLeft((byte)0);
                break;
            case 6: // RIGHT_KEY
                // Unlike updateBattle, walking right here only moves the player. loadUnitFrame
                // scrolls only in state 59, so the view never scrolls during a fight.
                startWalkRight((byte)0);
                break;
            case 8: // DOWN_KEY
                startWalkDown((byte)0);
                break;
            case 10:
                MainCanvas.fromGame = true;
                MainCanvas.keyCode = 0;
                return 3;
            case 13:
                if(levelIndex > levelLimits[2] && energy[1] > 8)
                {
                    unitStates[0][4] = 19;
                    unitStates[0][5] = 1;
                    energy[1] -= 8;
                    MainCanvas.keyCode = 0;
                }
                break;
            case 20:
                if(levelIndex > levelLimits[0] && energy[1] >= 1)
                {
                    unitStates[0][4] = 12;
                }
                break;
            default:
                break;
            }
        }
        for(byte i = 0; i < UNIT_SLOTS; i++)
        {
            if(unitStates[i][4] > 3 && unitStates[i][4] <= 23)
            {
                resolveAttacks(i);
            }
        }
        // Empty enemy slots are refilled until the event's spawn quota is met.
        for(byte i = 1; i < UNIT_SLOTS; i++)
        {
            if(unitStates[i][0] >= 0)
            {
                chooseAction(i);
                applyDecision(i);
            } else
            {
                spawnUnit(i);
            }
        }
        for(byte i = 0; i < UNIT_SLOTS; i++)
        {
            if(unitStates[i][0] >= 0)
            {
                advanceAction(i);
                updateFrame(i);
                applyUnitFrame(i, unitStates[i][4]);
            }
        }
        // Set by event 83 when the player's slot is removed. The result state follows after a
        // half-second pause.
        if(playerDefeated)
        {
            playerDefeated = false;
            MainCanvas.sleep(500L);
            nextState = 51;
            MainCanvas.fromGame = true;
            canvas.level = 0;
            return 1;
        }
        // pressTicks counts the player's consecutive idle frames, which chooseAction compares with
        // unitCooldowns. Any other action restarts the count at 0.
        if(isIdle((byte)0))
        {
            pressTicks++;
        } else
        {
            pressTicks = 0;
        }
        for(byte i = UNIT_SLOTS; i < POOL_SLOTS; i++)
        {
            updateFrame(i);
        }
        // Combo timer: each hit restarts it at 50. When it runs out, the combo count is recorded
        // as the best if higher and then cleared, and the timer restarts at 50, or at 10 from
        // level index 3.
        if(comboInfo[1] <= 0)
        {
            if(levelIndex < 3)
            {
                comboInfo[1] = 50;
            } else
            {
                comboInfo[1] = 10;
            }
            if(comboInfo[0] > comboInfo[2])
            {
                comboInfo[2] = comboInfo[0];
            }
            comboInfo[0] = 0;
        } else
        {
            comboInfo[1]--;
        }
        // The fight ends when no enemy slot holds a type and the quota has spawned. For example,
        // an event value of 5 keeps refilling the three slots until five enemies have appeared,
        // and ends once all of them are gone. The last event leads to the tally.
        if(allUnitsBelow((byte)0, (byte)0) && stageInfo[2] >= stageEvents[(stageInfo[1] << 1) + 1])
        {
            stageInfo[1]++;
            if(stageInfo[1] >= stageInfo[0])
            {
                nextState = 54;
            } else
            {
                nextState = 59;
            }
        }
        sortDrawOrder();
        return -1;
    }

    /**
     * Adds the combo count at x = comboInfo[1] - 40. The label slides left as the timer runs down,
     * from x 10 at 50 to x -40 at 0.
     */
    private final void paintTurn(Graphics g)
    {
        paintBattle(g);
        g.setColor(0xffff00);
        g.setFont(MainCanvas.currentFont);
        if(comboInfo[0] > 0)
        {
            g.drawString(comboInfo[0] + "\u51fb", comboInfo[1] - 40, 1, 20);
        }
    }

    private final void forwardInput()
    {
        handleBattleInput();
    }

    private final void forwardRelease()
    {
        releaseBattleInput();
    }

    // ----- 结算 -----
    private final void commitScore()
    {
        // Entered after a defeat. The stage's points are added to the total, the total is
        // published to MainCanvas.score, and the fight data is dropped.
        score[0] += score[1];
        score[1] = 0;
        MainCanvas.score = score[0];
        releaseBattleData();
    }

    /**
     * Key 3 leaves with code 4 and menu mode 0. Key 10 requests the intro again and returns 3.
     * levelIndex is unchanged, so this retries the same stage.
     */
    private final int updateResult()
    {
        if(MainCanvas.keyCode == 3)
        {
            MainCanvas.fromGame = false;
            MainCanvas.menuMode = 0;
            return 4;
        }
        if(MainCanvas.keyCode == 10)
        {
            nextState = 50; // STATE_STORY_INTRO
            MainCanvas.fromGame = false;
            return 3;
        }
        return -1;
    }

    private final void paintResult(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        // Splits images[0] at x 31 and draws the two halves with a 16-pixel gap between them,
        // centring the whole. The left clip shows image pixels 0–30, and the right clip shows
        // image pixels 31–59, starting 16 pixels further right.
        int i = (MainCanvas.width - (MainCanvas.images[0].getWidth() + 16)) >> 1;
        int j = (MainCanvas.height - MainCanvas.images[0].getHeight()) >> 1;
        g.setClip(i, j, 31, 30);
        g.drawImage(MainCanvas.images[0], i, j, 20);
        g.setClip(i + 16 + 31, j, 29, 30);
        g.drawImage(MainCanvas.images[0], i + 16 + 31 - 31, j, 20);
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        g.setColor(0xffff00);
        g.setFont(MainCanvas.currentFont);
        g.drawString(MainCanvas.strings[9], 0, (MainCanvas.height - MainCanvas.currentFont.getHeight()), 20);
        g.drawString(MainCanvas.strings[20], (MainCanvas.width - MainCanvas.currentFont.stringWidth(MainCanvas.strings[20])), (MainCanvas.height - MainCanvas.currentFont.getHeight()), 20);
    }

    /**
     * The ending frees the fight data, publishes the final total and shows line set 12.
     */
    private final void enterEnding()
    {
        releaseBattleData();
        MainCanvas.score = score[0];
        MainCanvas.loadLines((short)12);
    }

    private final void exitEnding()
    {
        MainCanvas.releaseLines();
    }

    /**
     * Key 3, or the end of the text, returns 4 with menu mode 0. Key 10 returns 3.
     */
    private final int updateEnding()
    {
        if(MainCanvas.keyCode == 3)
        {
            MainCanvas.sleep(500L);
            MainCanvas.fromGame = false;
            MainCanvas.menuMode = 0;
            return 4;
        }
        if(MainCanvas.keyCode == 10)
        {
            MainCanvas.fromGame = false;
            return 3;
        }
        if(MainCanvas.allLinesDone())
        {
            MainCanvas.sleep(500L);
            MainCanvas.fromGame = false;
            MainCanvas.menuMode = 0;
            return 4;
        }
        return -1;
    }

    private final void paintEnding(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        g.drawImage(MainCanvas.images[1], 0, (MainCanvas.height - MainCanvas.images[1].getHeight()) >> 1, 20);
        MainCanvas.paintLines(g);
        g.setColor(0xffff00);
        g.setFont(MainCanvas.currentFont);
        g.drawString(MainCanvas.strings[9], 0, (MainCanvas.height - MainCanvas.currentFont.getHeight()), 20);
        g.drawString(MainCanvas.strings[20], (MainCanvas.width - MainCanvas.currentFont.stringWidth(MainCanvas.strings[20])), (MainCanvas.height - MainCanvas.currentFont.getHeight()), 20);
    }

    /**
     * Points per unit of health and per unit of energy left over at the tally.
     */
    private static final int SCORE_PER_HEALTH = 3;
    private static final int SCORE_PER_ENERGY = 5;

    /**
     * score[2] is the displayed total and starts from the banked total. A negative frameTick makes
     * updateTally wait until the tick is no longer negative.
     */
    private final void startTally()
    {
        score[2] = score[0];
        MainCanvas.frameTick = -10;
        phase = 1;
    }

    /**
     * The tally still reads unitStates and energy, so the fight data is freed only when the tally
     * is left.
     */
    private final void endTally()
    {
        releaseBattleData();
    }

    /**
     * Counts leftover health, then leftover energy, into the stage score one unit per frame, then
     * rolls the stage score into the displayed total. Any key finishes the current phase at once.
     * For example, 7 health and 4 energy left give 7*3 + 4*5 = 41 points.
     */
    private final int updateTally()
    {
        if(MainCanvas.frameTick < 0)
        {
            return -1;
        }
        switch(phase)
        {
        case 1: // 血量结算
            if(unitStates[0][1] > 0)
            {
                unitStates[0][1]--;
                score[1] += SCORE_PER_HEALTH;
            } else
            {
                phase = 2;
            }
            // Skipping adds the rest in one go: with 7 health left that is 21 points.
            if(MainCanvas.keyCode != 0)
            {
                phase = 2;
                MainCanvas.keyCode = 0;
                score[1] += SCORE_PER_HEALTH * unitStates[0][1];
                unitStates[0][1] = 0;
            }
            break;
        case 2: // 能量结算
            if(energy[1] > 0)
            {
                energy[1]--;
                score[1] += SCORE_PER_ENERGY;
            } else if(MainCanvas.keyCode == 0)
            {
                // This happens only when no key is pressed, because the skip branch below adds the
                // stage score to the total itself. That keeps score[0] from being increased twice.
                // After this, phase 3 only animates score[2] up to the new total.
                phase = 3;
                score[0] += score[1];
            }
            if(MainCanvas.keyCode != 0)
            {
                phase = 3;
                MainCanvas.keyCode = 0;
                score[1] += SCORE_PER_ENERGY * energy[1];
                energy[1] = 0;
                score[0] += score[1];
            }
            break;
        case 3: // 累计显示
            // Moves one point per frame from score[1] to score[2]. Both finish with score[2] equal
            // to score[0].
            if(score[1] > 0)
            {
                score[1]--;
                score[2]++;
            } else
            {
                phase = 4;
            }
            if(MainCanvas.keyCode != 0)
            {
                phase = 4;
                MainCanvas.keyCode = 0;
                score[2] = score[0];
                score[1] = 0;
            }
            break;
        case 4: // 结算完成
            // Waits for key 1 or key 10, and discards any other key.
            if(MainCanvas.keyCode != 1 && MainCanvas.keyCode != 10)
            {
                MainCanvas.keyCode = 0;
                break;
            }
            // After the last level the ending plays. Otherwise the next level is unlocked, the
            // total is carried over and saved, and the next level's intro is requested.
            if(levelIndex == 2)
            {
                nextState = 52;
                MainCanvas.fromGame = true;
                canvas.level = 0;
            } else
            {
                levelIndex++;
                nextState = 50;
                MainCanvas.unlockLevel = (byte)(levelIndex + 1);
                MainCanvas.carriedTotal = score[0];
                MainCanvas.saveUnlock();
                canvas.level = MainCanvas.unlockLevel;
            }
            MainCanvas.sleep(500L);
            return 1;
        default:
            break;
        }
        return -1;
    }

    /**
     * While the tally is counting, the health and energy bars are one pixel wide per remaining
     * unit, starting at the left of a centred 50-pixel span, so they shrink as the values drain.
     */
    private final void paintTally(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        if(phase < 4)
        {
            g.setColor(0x095e9c);
            g.fillRect((MainCanvas.width - 50) >> 1, 10, unitStates[0][1], 5);
            g.setColor(0x00dcff);
            g.fillRect((MainCanvas.width - 50) >> 1, 11, unitStates[0][1], 3);
            g.setColor(0x1e7818);
            g.fillRect((MainCanvas.width - 50) >> 1, 20, energy[1], 5);
            g.setColor(0x0cff00);
            g.fillRect((MainCanvas.width - 50) >> 1, 21, energy[1], 3);
        }
        g.setFont(MainCanvas.currentFont);
        MainCanvas.drawOutlinedText(g, MainCanvas.strings[14], (MainCanvas.width - MainCanvas.currentFont.stringWidth(MainCanvas.strings[14])) >> 1, 32, 0xffff00, 0x000000);
        MainCanvas.drawOutlinedText(g, MainCanvas.strings[17], (MainCanvas.width - MainCanvas.currentFont.stringWidth(MainCanvas.strings[17])) >> 1, 72, 0xffff00, 0x000000);
        g.setColor(0xffffff);
        // The running total is shown above and the remaining stage points below.
        g.drawString("" + score[2], (MainCanvas.width - 40) >> 1, 50, 20);
        g.drawString("" + score[1], (MainCanvas.width - 40) >> 1, 90, 20);
        g.setColor(0xffff00);
        g.drawString(MainCanvas.strings[15], (MainCanvas.width - MainCanvas.currentFont.stringWidth(MainCanvas.strings[15])), (MainCanvas.height - MainCanvas.currentFont.getHeight()), 20);
    }

    // ----- 菜单 -----
    public int menuIndex;
    /**
     * Two entries, indexes 1 and 2. The first index is 3 - menuCount, and each label comes from
     * strings[11 + index].
     */
    public int menuCount;

    /**
     * The menu opens with entry 1 highlighted.
     */
    private final void initMenu()
    {
        menuIndex = 1;
        menuCount = 2;
    }

    /**
     * Entry 1 leaves the fight (code 1, level 0). Entry 2 or key 3 resumes. Resuming writes
     * returnState to both state and nextState, so enterState sees no change and the paused state
     * continues without its entry hook running again.
     */
    private final int updateMenu()
    {
        switch(MainCanvas.keyCode)
        {
        case 1:
        case 10:
            MainCanvas.keyCode = 0;
            switch(menuIndex)
            {
            case 1:
                MainCanvas.sleep(500L);
                releaseBattleData();
                MainCanvas.fromGame = false;
                canvas.level = 0;
                return 1;
            case 2:
                nextState = returnState;
                state = returnState;
                return 5;
            default:
                return -1;
            }
        case 3:
            MainCanvas.keyCode = 0;
            nextState = returnState;
            state = returnState;
            return 5;
        case 4: // LEFT_KEY
            MainCanvas.keyCode = 0;
            // Left stops at the first entry, 3 - menuCount, and right stops at 2.
            if(menuIndex > 3 - menuCount)
            {
                menuIndex--;
            }
            break;
        case 6: // RIGHT_KEY
            MainCanvas.keyCode = 0;
            if(menuIndex < 2)
            {
                menuIndex++;
            }
            break;
        default:
        }
        return -1;
    }

    /**
     * Spaces the labels with equal gaps. For example, width 128 and two 24-pixel labels give a gap
     * of (128 - 48) / 3 = 26. The labels then sit at x 26 and 76, inside a box that starts at x
     * 13, is 102 wide and is three font heights tall.
     */
    private final void paintMenu(Graphics g)
    {
        int labelsWidth = 0;
        for(int j = 3 - menuCount; j < 3; j++)
        {
            labelsWidth += MainCanvas.currentFont.stringWidth(MainCanvas.strings[11 + j]);
        }
        int gap = (MainCanvas.width - labelsWidth) / (menuCount + 1);
        g.setColor(255, 255, 255);
        g.fillRect(gap >> 1, (MainCanvas.height - MainCanvas.currentFont.getHeight() * 3) >> 1, MainCanvas.width - gap, MainCanvas.currentFont.getHeight() * 3);
        g.setColor(0, 0, 0);
        g.drawRect(gap >> 1, (MainCanvas.height - MainCanvas.currentFont.getHeight() * 3) >> 1, MainCanvas.width - gap, MainCanvas.currentFont.getHeight() * 3);
        int highlightX = gap;
        for(int j = 3 - menuCount; j < menuIndex; j++)
        {
            highlightX = highlightX + gap + MainCanvas.currentFont.stringWidth(MainCanvas.strings[11 + j]);
        }
        g.setColor(0, 0, 0);
        int x = gap;
        g.setFont(MainCanvas.currentFont);
        for(int j = 3 - menuCount; j < 3; j++)
        {
            g.setColor(0, 0, 0);
            g.drawString(MainCanvas.strings[11 + j], x, (MainCanvas.height - MainCanvas.currentFont.getHeight()) >> 1, 20);
            x = x + gap + MainCanvas.currentFont.stringWidth(MainCanvas.strings[11 + j]);
        }
        // The selected label is redrawn in white over a black box two pixels larger on each side.
        g.fillRect(highlightX - 2, ((MainCanvas.height - MainCanvas.currentFont.getHeight()) >> 1) - 2,
        MainCanvas.currentFont.stringWidth(MainCanvas.strings[11 + menuIndex]) + 4,
        MainCanvas.currentFont.getHeight() + 4);
        g.setColor(255, 255, 255);
        g.drawString(MainCanvas.strings[11 + menuIndex], highlightX, (MainCanvas.height - MainCanvas.currentFont.getHeight()) >> 1, 20);
    }

    // ----- 对话 -----
    public byte messageStage;
    /**
     * Width of the dialogue box, which sits against the right edge at x = width - 128.
     */
    private static final int MSG_FRAME_W = 128;

    /**
     * Rewinds menus[messageIndex], then reads the string count and the first speaker and body
     * pair, as single-byte or wide text according to what the source reports. messageStage counts
     * the strings read so far, so it starts at 2.
     */
    private final void loadMessage()
    {
        messageBody = null;
        messageStage = 0;
        messageCount = 0;
        MainCanvas.menus[messageIndex].updateItemHeight();
        MainCanvas.menus[messageIndex].rewind();
        messageCount = (byte)MainCanvas.menus[messageIndex].readCount();
        if(!MainCanvas.menus[messageIndex].isWide())
        {
            speakerName = new String(MainCanvas.menus[messageIndex].readText());
            messageBody = new String(MainCanvas.menus[messageIndex].readText());
        } else
        {
            speakerName = new String(MainCanvas.menus[messageIndex].readWideText());
            messageBody = new String(MainCanvas.menus[messageIndex].readWideText());
        }
        messageStage = 2;
        textOffset = 0;
        textEnd = 0;
        MainCanvas.keyCode = 0;
    }

    private final void clearMessage()
    {
        messageBody = null;
    }

    /**
     * One page of dialogue, because drawMessageText shows three lines of 9 characters.
     */
    private static final int MSG_VISIBLE_CHARS = 27;
    /**
     * Leaving a dialogue goes back to the script state, which resumes at the row after the one
     * that opened the dialogue.
     */
    private static final int MSG_SUMMARY_STATE = 60;

    /**
     * Key 1 or key 10 pages forward. A 60-character body, for example, shows pages starting at 0,
     * 27 and 54, and then the next pair is read while messageStage is below messageCount. After
     * the last page the key code is set to 3, so the next frame takes the exit path into the
     * script.
     */
    private final int updateMessage()
    {
        if(MainCanvas.keyCode == 3)
        {
            nextState = MSG_SUMMARY_STATE;
            MainCanvas.keyCode = 0;
            MainCanvas.pendingKey = 0;
        } else if(MainCanvas.keyCode == 1 || MainCanvas.keyCode == 10)
        {
            if((textOffset + MSG_VISIBLE_CHARS) < messageBody.length())
            {
                textOffset += MSG_VISIBLE_CHARS;
                MainCanvas.keyCode = 0;
            } else if(messageStage < messageCount)
            {
                if(!MainCanvas.menus[messageIndex].isWide())
                {
                    speakerName = new String(MainCanvas.menus[messageIndex].readText());
                    messageBody = new String(MainCanvas.menus[messageIndex].readText());
                } else
                {
                    speakerName = new String(MainCanvas.menus[messageIndex].readWideText());
                    messageBody = new String(MainCanvas.menus[messageIndex].readWideText());
                }
                messageStage += 2;
                textOffset = 0;
                textEnd = 0;
                MainCanvas.keyCode = 0;
            } else
            {
                MainCanvas.keyCode = 3;
            }
        }
        return -1;
    }

    private final void paintMessage(Graphics g)
    {
        drawMessageHeader(g);
        drawMessageText(g);
        g.setColor(0xffff00);
        g.setFont(MainCanvas.currentFont);
        g.drawString(MainCanvas.strings[15], (MainCanvas.width - MainCanvas.currentFont.stringWidth(MainCanvas.strings[15])), (MainCanvas.height - MainCanvas.currentFont.getHeight()), 20);
    }

    /**
     * A script started by a stage event (pendingEvent) begins at frameTick -10. updateScript then
     * loads its board when the tick reaches -5 and runs it from 0. Entering again after a dialogue
     * keeps frameTick at 0 and continues from the saved row. Either way the effect pool is hidden.
     */
    private final void enterScript()
    {
        if(pendingEvent)
        {
            pendingEvent = false;
            MainCanvas.frameTick = -10;
        } else
        {
            MainCanvas.frameTick = 0;
        }
        for(byte i = UNIT_SLOTS; i < POOL_SLOTS; i++)
        {
            unitPos[i][2] = 0;
        }
    }

    /**
     * Plays a scripted scene row by row, after loading it from board scriptBoard during the
     * negative ticks.
     */
    private final int updateScript()
    {
        if(MainCanvas.frameTick >= 0)
        {
            // A row whose count is 0 or more is a movement row, repeated for that many frames. A
            // negative count makes byte 1 the state to switch to.
            if(scriptBytes[scriptStride * scriptState[1] + 0] >= 0)
            {
                // Each unit reads a command and an argument. -1 sets the facing and stops the
                // unit, 1 starts the given action with a 5-frame timer, and 2 walks in the given
                // direction. With two units the stride is 5, so row 1 holds its count at byte 5
                // and unit 1's pair at bytes 8 and 9.
                if(scriptState[2] < scriptBytes[scriptStride * scriptState[1] + 0])
                {
                    for(byte i = 0; i < unitCount; i++)
                    {
                        unitStates[i][9] = scriptBytes[scriptStride * scriptState[1] + i * 2 + 1];
                        switch(unitStates[i][9])
                        {
                        case -1:
                            unitStates[i][2] = scriptBytes[scriptStride * scriptState[1] + i * 2 + 2];
                            applyDecision(i);
                            break;
                        case 1:
                            unitStates[i][4] = scriptBytes[scriptStride * scriptState[1] + i * 2 + 2];
                            unitStates[i][5] = 5;
                            break;
                        case 2:
                            unitStates[i][3] = scriptBytes[scriptStride * scriptState[1] + i * 2 + 2];
                            applyDecision(i);
                            break;
                        default:
                            break;
                        }
                    }
                    scriptState[2]++;
                } else
                {
                    // A row with count 3 applies its commands on three frames and moves on during
                    // the fourth.
                    scriptState[2] = 0;
                    scriptState[1]++;
                }

                for(byte i = 0; i < UNIT_SLOTS; i++)
                {
                    if(unitStates[i][0] >= 0)
                    {
                        advanceAction(i);
                        updateFrame(i);
                        applyUnitFrame(i, unitStates[i][4]);
                    }
                }
                return -1;
            }
            nextState = scriptBytes[scriptStride * scriptState[1] + 1];
            switch(nextState)
            {
            // Actors whose type was loaded from the current event's board stay on as enemies and
            // count toward its quota. The others are cleared.
            case 53: // STATE_TURN
                for(byte i = 1; i < unitCount; i++)
                {
                    if(unitStates[i][0] >= 0 && unitTypes[unitStates[i][0]][4] == stageEvents[(stageInfo[1] << 1) + 0])
                    {
                        stageInfo[2]++;
                    } else
                    {
                        resetUnit(i);
                    }
                }
                break;
            case 58: // STATE_MESSAGE
                messageIndex = scriptBytes[scriptStride * scriptState[1] + 2];
                break;
            default:
                break;
            }
            // Moving past the state row means that a dialogue opened here returns to the following
            // row.
            scriptState[1]++;
        } else
        {
            // The board is read once, on tick -5. Every other negative tick only counts up.
            if(MainCanvas.frameTick == -5)
            {
                MainCanvas.boards[scriptBoard].rewind();
                // Board layout: four type boards for slots 1 to 4 (0 or less skips a slot), the
                // unit count, then for each unit its type slot and x and y shorts, then the row
                // count and the rows.
                for(byte i = 1; i < 5; i++)
                {
                    byte a = MainCanvas.boards[scriptBoard].readByte();
                    if(a > 0)
                    {
                        loadAnimData(i, a);
                    }
                }
                unitCount = MainCanvas.boards[scriptBoard].readByte();
                for(byte i = 0; i < unitCount; i++)
                {
                    unitStates[i][0] = MainCanvas.boards[scriptBoard].readByte();
                    // Only units of a non-zero type slot get that type's max health. A unit of
                    // type slot 0 keeps its current health.
                    if(unitStates[i][0] != 0)
                    {
                        unitStates[i][1] = unitTypes[unitStates[i][0]][0];
                    }
                    unitStates[i][4] = -1;
                    unitStates[i][5] = 0;
                    unitStates[i][8] = 0;
                    unitPos[i][0] = (short)MainCanvas.boards[scriptBoard].readShort();
                    // The board's y is relative to the floor band, so 0 maps to y 40, the top
                    // walking row.
                    unitPos[i][1] = (short)(MainCanvas.boards[scriptBoard].readShort() + 64 - 24);
                }
                if(unitCount <= 0)
                {
                    // At least one unit, so each row holds a count and one command pair.
                    unitCount = 1;
                }
                scriptState[0] = MainCanvas.boards[scriptBoard].readByte();
                scriptState[1] = 0;
                scriptState[2] = 0;
                scriptStride = (short)(1 + 2 * unitCount);
                scriptBytes = null;
                scriptBytes = new byte[scriptStride * scriptState[0]];
                for(int i = 0; i < scriptBytes.length; i++)
                {
                    scriptBytes[i] = MainCanvas.boards[scriptBoard].readByte();
                }
                MainCanvas.frameTick++;
                return -1;
            }
            MainCanvas.frameTick++;
        }
        return -1;
    }

    private final void paintScriptScene(Graphics g)
    {
        paintBattle(g);
    }

    /**
     * Returns 0 to i - 1. The remainder of a negative nextInt is negative, hence Math.abs. An i of
     * 0 throws ArithmeticException.
     */
    public static int randomBelow(int i)
    {
        return Math.abs(MainCanvas.random.nextInt() % i);
    }

    public final int min(int i1, int i2)
    {
        if(i1 <= i2)
        {
        	return i1;
        }
        return i2;
    }

    /**
     * Bubble-sorts all nine slots by y, so figures lower on screen are drawn last and appear on
     * top. It stops after a pass with no swap, so an already ordered list costs one pass. Slots
     * with equal y keep their order.
     */
    public final void sortDrawOrder()
    {
        for(byte i = 0; i < POOL_SLOTS; i++)
        {
            boolean swapped = false;
            for(byte j = (byte)(POOL_SLOTS - 2); j >= i; j--)
            {
                if(unitPos[drawOrder[j + 1]][1] < unitPos[drawOrder[j]][1])
                {
                    byte b = drawOrder[j + 1];
                    drawOrder[j + 1] = drawOrder[j];
                    drawOrder[j] = b;
                    swapped = true;
                }
            }
            if(!swapped)
            {
                return;
            }
        }
    }

    /**
     * True when every enemy slot from 1 to 3 has the given field below value; slot 0 is not
     * checked. With field 0 and value 0 it means no enemy is present.
     */
    public final boolean allUnitsBelow(byte field, byte value)
    {
        for(byte j = 1; j < UNIT_SLOTS; j++)
        {
            if(unitStates[j][field] >= value)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the stage board for levelIndex: ten backdrop shorts, the player's type board, the goal
     * distance, the event count, and the events as a kind byte, a value byte and a time short.
     * Sprite rectangles from board 8 and the command script from board 3 follow, but only when the
     * stage has at least one event.
     */
    public final void loadStage()
    {
        MainCanvas.boards[levelIndex].rewind();
        if(backdropParams != null)
        {
            backdropParams = null;
        }
        backdropParams = new short[10];
        for(byte i = 0; i < 10; i++)
        {
            backdropParams[i] = (short)MainCanvas.boards[levelIndex].readShort();
        }
        // The player always uses type slot 0.
        loadAnimData((byte)0, MainCanvas.boards[levelIndex].readByte());
        distanceGoal = MainCanvas.boards[levelIndex].readShort();
        stageInfo[0] = MainCanvas.boards[levelIndex].readByte();
        stageInfo[1] = 0;
        stageInfo[2] = 0;
        if(stageInfo[0] <= 0)
        {
            return;
        }
        stageTimes = new short[stageInfo[0]];
        stageEvents = new byte[stageInfo[0] * 2];
        byte pos = 0;
        for(byte i = 0; i < stageInfo[0]; i++)
        {
            stageEvents[pos++] = MainCanvas.boards[levelIndex].readByte();
            stageEvents[pos++] = MainCanvas.boards[levelIndex].readByte();
            stageTimes[i] = (short)MainCanvas.boards[levelIndex].readShort();
        }
        loadSpriteRects();
        MainCanvas.boards[3].rewind();
        commandCount = MainCanvas.boards[3].readByte();
        commandScript = new byte[commandCount];
        for(byte i = 0; i < commandScript.length; i++)
        {
            commandScript[i] = MainCanvas.boards[3].readByte();
        }
    }

    /**
     * Loads a fighter type from a board into a type slot. Layout: frame count, max health, one
     * skipped byte, two timers, the action count with its 9-byte rows, then 14 bytes per frame.
     * Only slots 0 and 1 keep frame data, and loadUnitFrame handles only those two types.
     */
    public final void loadAnimData(byte slot, byte board)
    {
        MainCanvas.boards[board].rewind();
        byte frameCount = MainCanvas.boards[board].readByte();
        unitTypes[slot][0] = MainCanvas.boards[board].readByte();
        MainCanvas.boards[board].readByte();
        unitTypes[slot][1] = MainCanvas.boards[board].readByte();
        unitTypes[slot][2] = MainCanvas.boards[board].readByte();
        // The slot index doubles as the 207-byte base into actionRows. The board index is kept for
        // reload checks and as the image index.
        unitTypes[slot][3] = slot;
        unitTypes[slot][4] = board;
        byte actionCount = MainCanvas.boards[board].readByte();
        int j = 0;
        while(j < (actionCount * 9))
        {
            actionRows[slot * 207 + j] = MainCanvas.boards[board].readByte();
            j++;
        }

        switch(slot)
        {
        case 0:
            animDataA = null;
            animDataA = new byte[frameCount * 14];
            for(j = 0; j < animDataA.length; j++)
            {
                animDataA[j] = MainCanvas.boards[board].readByte();
            }
            break;
        case 1:
            animDataB = null;
            animDataB = new byte[frameCount * 14];
            for(j = 0; j < animDataB.length; j++)
            {
                animDataB[j] = MainCanvas.boards[board].readByte();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Board 8 holds a count, then seven bytes per sprite. The first four are read unsigned (0 to
     * 255) and the last three signed, so lifts, kinds and speeds can be negative.
     */
    public final void loadSpriteRects()
    {
        if(spriteRects != null)
        {
            spriteRects = null;
        }
        MainCanvas.boards[8].rewind();
        spriteRectCount = MainCanvas.boards[8].readByte();
        spriteRects = new short[spriteRectCount * 7];
        for(byte i = 0; i < spriteRectCount; i++)
        {
            for(byte j = 0; j < 7; j++)
            {
                if(j < 4)
                {
                    spriteRects[i * 7 + j] = (short)(MainCanvas.boards[8].readByte() & 0xff);
                } else
                {
                    spriteRects[i * 7 + j] = MainCanvas.boards[8].readByte();
                }
            }
        }
    }

    /**
     * Turns a unit's action into its current frame and the boxes derived from it. Actions outside
     * 0 to 22, or with no row, use frame 0 of row 0, and an absent action also resets the unit to
     * -1. After loadUnitFrame sets the bounds and moves the unit, the side of the row that matches
     * the facing gives the projectile start, the hit effect and the attack box.
     */
    public final void applyUnitFrame(byte unit, byte action)
    {
        if(unitStates[unit][0] < 0)
        {
            return;
        }
        int row;
        int frame;

        if(action >= 0 && action <= 22)
        {
            // For type slot 1 and action 4 the row is 1*207 + 4*9 = 243. Its first byte times 14
            // is the frame's offset in the frame table.
            row = unitTypes[unitStates[unit][0]][3] * 207 + action * 9;
            if(actionRows[row + 0] < 0)
            {
                unitStates[unit][4] = -1;
                row = unitTypes[unitStates[unit][0]][3] * 207 + 0;
                frame = 0;
            } else
            {
                frame = actionRows[row + 0] * 14;
            }
        } else
        {
            row = unitTypes[unitStates[unit][0]][3] * 207 + 0;
            frame = 0;
        }
        loadUnitFrame(unit, frame);
        if(unitStates[unit][2] == -1)
        {
            // Left-facing units are kept at x 0 or more, and right-facing ones at x width - 17 or
            // less. 17 is the body width used by the hit tests.
            if(unitPos[unit][0] < 0)
            {
                unitPos[unit][0] = 0;
            }
            if(isMovable(unit))
            {
                unitStates[unit][6] = actionRows[row + 2];
                if(unitStates[unit][6] >= 0)
                {
                    // A new projectile starts just left of the sprite, at x + offset x -
                    // projectile width.
                    unitPos[unit][2] = (short)(unitPos[unit][0] + unitBounds[unit][4] - spriteRects[unitStates[unit][6] * 7 + 2]);
                }
                unitPos[unit][3] = -1;
            }
            unitStates[unit][7] = actionRows[row + 4];
            // Facing left with x 40, offset -3 and row byte 6 of 2, the attack box starts at 39.
            unitPos[unit][4] = (short)(unitPos[unit][0] + unitBounds[unit][4] + actionRows[row + 6]);
        } else
        {
            if(unitPos[unit][0] + 17 > MainCanvas.width)
            {
                unitPos[unit][0] = (short)(MainCanvas.width - 17);
            }
            if(isMovable(unit))
            {
                unitStates[unit][6] = actionRows[row + 3];
                if(unitStates[unit][6] >= 0)
                {
                    unitPos[unit][2] = (short)(unitPos[unit][0] + unitBounds[unit][4] + unitBounds[unit][2]);
                }
                unitPos[unit][3] = 1;
            }
            unitStates[unit][7] = actionRows[row + 5];
            // Facing right with x 40, offset -3, width 20 and row byte 7 of 5, the attack box
            // starts at 40 - 3 + 20 - 5 = 52.
            unitPos[unit][4] = (short)(unitPos[unit][0] + unitBounds[unit][4] + unitBounds[unit][2] - actionRows[row + 7]);
        }
        // A width of 0 or less means the frame has no melee box, because resolveAttacks checks for
        // a positive width.
        unitPos[unit][5] = actionRows[row + 8];
        unitStates[unit][10] = actionRows[row + 1];
    }

    /**
     * Copies the frame's source rectangle and draw offsets into unitBounds, then applies its move
     * step. frameRef is the frame's offset (index * 14). The facing picks the left half (bytes
     * 0–6) or the right half (bytes 7–13).
     */
    public final void loadUnitFrame(byte unit, int frameRef)
    {
        int half;
        if(unitStates[unit][2] == -1)
        {
            half = 0;
        } else
        {
            half = 7;
        }
        switch(unitStates[unit][0])
        {
        case 0:
            {
                byte j;
                for(j = 0; j < 6; j++)
                {
                    if(j < 4)
                    {
                        // Bytes 0 to 3 are read unsigned so sizes and source coordinates up to 255
                        // fit. The offsets stay signed.
                        unitBounds[unit][j] = (short)(animDataA[frameRef + j + half] & 0xff);
                    } else
                    {
                        unitBounds[unit][j] = (short)animDataA[frameRef + j + half];
                    }
                }
                // 玩家靠近屏幕中间向右走时改为卷动背景
                if(state == 59 && unitStates[unit][3] == 6 && (unitPos[0][0] << 1) + 17 >= MainCanvas.width && scroll[0] < distanceGoal)
                {
                    // j is 6 here, and byte 6 is the move step, which becomes the scroll step
                    // instead of moving the player. At width 128 this applies from x 56, since
                    // 56*2 + 17 = 129 ≥ 128 while 55 gives 127.
                    scrollStep = animDataA[frameRef + j + half];
                    break;
                }
                moveUnit(unit, animDataA[frameRef + j + half]);
                break;
            }

        case 1:
            {
                byte j;
                for(j = 0; j < 6; j++)
                {
                    if(j < 4)
                    {
                        unitBounds[unit][j] = (short)(animDataB[frameRef + j + half] & 0xff);
                    } else
                    {
                        unitBounds[unit][j] = (short)animDataB[frameRef + j + half];
                    }
                }
                moveUnit(unit, animDataB[frameRef + j + half]);
                break;
            }

        default:
            break;
        }
    }

    /**
     * Walks drawOrder so that slots lower on screen are drawn last. Fighter slots draw bars (only
     * in states 59 and 53), then the sprite and the projectile. Effect slots and empty fighter
     * slots draw effects only. The clip is reset at the end because every draw here narrows it.
     */
    public final void drawUnits(Graphics g)
    {
        for(byte i = 0; i < POOL_SLOTS; i++)
        {
            if(drawOrder[i] < UNIT_SLOTS && unitStates[drawOrder[i]][0] >= 0)
            {
                if(state == 59 || state == 53)
                {
                    drawHealthBars(g, drawOrder[i]);
                }
                drawUnitSprite(g, drawOrder[i]);
                drawUnitEffects(g, drawOrder[i]);
            } else
            {
                drawUnitEffects(g, drawOrder[i]);
            }
        }
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
    }

    public final void drawUnitSprite(Graphics g, byte idx)
    {
        // The clip is the frame's screen rectangle. The whole sheet, images[board], is drawn
        // shifted by the source position so that only the frame shows.
        g.setClip(unitPos[idx][0] + unitBounds[idx][4], unitPos[idx][1] + unitBounds[idx][5], unitBounds[idx][2], unitBounds[idx][3]);
        if(unitStates[idx][2] == -1)
        {
            g.drawImage(MainCanvas.images[unitTypes[unitStates[idx][0]][4]], (unitPos[idx][0] + unitBounds[idx][4]) - unitBounds[idx][0], (unitPos[idx][1] + unitBounds[idx][5]) - unitBounds[idx][1], 20);
        } else
        {
        	// Right-facing frames are drawn mirrored.
        	DirectUtils.getDirectGraphics(g).drawImage(MainCanvas.images[unitTypes[unitStates[idx][0]][4]], unitPos[idx][0] + unitBounds[idx][4] - unitBounds[idx][0], unitPos[idx][1] + unitBounds[idx][5] - unitBounds[idx][1], 20, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * For a fighter this draws its projectile sprite from field 6 at x unitPos[2], 28 pixels below
     * the unit's y minus the sprite's lift. For an effect slot it draws sprite unitPos[2] at the
     * slot's x, then sprite unitPos[3] shifted right by unitPos[4]. A first sprite index of 0 or
     * less hides the slot.
     */
    public final void drawUnitEffects(Graphics g, byte idx)
    {
        if(idx < UNIT_SLOTS)
        {
            if(unitStates[idx][6] < 0)
            {
                return;
            }
            int j = unitStates[idx][6] * 7;
            g.setClip(unitPos[idx][2], unitPos[idx][1] + 28 - spriteRects[j + 4], spriteRects[j + 2], spriteRects[j + 3]);
            g.drawImage(MainCanvas.images[8], unitPos[idx][2] - spriteRects[j + 0], unitPos[idx][1] + 28 - spriteRects[j + 4] - spriteRects[j + 1], 20);
        } else
        {
            if(unitPos[idx][2] <= 0)
            {
                return;
            }
            int j = unitPos[idx][2] * 7;
            g.setClip(unitPos[idx][0], unitPos[idx][1] + 28 - spriteRects[j + 4], spriteRects[j + 2], spriteRects[j + 3]);
            g.drawImage(MainCanvas.images[8], unitPos[idx][0] - spriteRects[j + 0], unitPos[idx][1] + 28 - spriteRects[j + 4] - spriteRects[j + 1], 20);
            int k = unitPos[idx][3] * 7;
            g.setClip(unitPos[idx][0] + unitPos[idx][4], unitPos[idx][1] + 28 - spriteRects[k + 4], spriteRects[k + 2], spriteRects[k + 3]);
            g.drawImage(MainCanvas.images[8], unitPos[idx][0] + unitPos[idx][4] - spriteRects[k + 0], unitPos[idx][1] + 28 - spriteRects[k + 4] - spriteRects[k + 1], 20);
        }
    }

    /**
     * Tiles the floor band from y 64 to 128, starting at x scroll[1]. With 32x16 tiles and an
     * offset of -10, a 128-wide screen gets columns at -10, 22, 54, 86 and 118 and rows at 64, 80,
     * 96 and 112.
     */
    public final void drawBackdrop(Graphics g)
    {
        int x = scroll[1];
        int y = 64;
        if(backdropParams[0] > 0)
        {
            while(x < MainCanvas.width)
            {
                for(; y < 128; y += backdropParams[4])
                {
                    g.setClip(x, y, backdropParams[3], backdropParams[4]);
                    g.drawImage(MainCanvas.images[backdropParams[0]], x - backdropParams[1], y - backdropParams[2], 20);
                }
                x += backdropParams[3];
                y = 64;
            }
        }
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
    }

    /**
     * Clears the screen and draws the speaker's name at the top of the box. One fixed name literal
     * gets the first colour 0x00dcff, and any other name gets 0xffb8b8.
     */
    public final void drawMessageHeader(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        g.setFont(MainCanvas.currentFont);
        textX = MainCanvas.width - MSG_FRAME_W;
        textY = 0;
        if(speakerName.equals("\u5b89\u7eb3\u91d1"))
        {
            MainCanvas.drawOutlinedText(g, speakerName, textX, textY, 0x00dcff, 0xffffff);
        } else
        {
            MainCanvas.drawOutlinedText(g, speakerName, textX, textY, 0xffb8b8, 0xffffff);
        }
    }

    /**
     * Draws up to three 9-character lines from textOffset. textEnd grows by 9 per line, capped at
     * the body length, and line i is substring(textOffset + 9*i, textEnd). A 20-character body
     * from 0 shows characters 0–8, 9–17 and 18–19.
     */
    public final void drawMessageText(Graphics g)
    {
        g.setFont(MainCanvas.currentFont);
        g.setColor(0xffffff);
        textEnd = textOffset;
        for(byte i = 0; i < 3; i++)
        {
            if((textEnd + 9) <= messageBody.length())
            {
                textEnd += 9;
            } else
            {
                textEnd = messageBody.length();
            }
            if((textOffset + i * 9) < textEnd)
            {
                g.drawString(messageBody.substring((textOffset + i * 9), textEnd), (textX + 4), (textY + 16 + 12 * i), 20);
            }
        }
    }

    /**
     * Draws bars only for active units whose board is 4 or 7: a 20-pixel bar clipped to the health
     * share. Health 3 of 40 gives 60 / 40 = 1 pixel. Health 1 of 40 gives 0, but the remainder
     * bumps it to 1, so a unit with any health left shows at least one pixel.
     */
    public final void drawHealthBars(Graphics g, byte i)
    {
        if(!isActive(i))
        {
            return;
        }
        int frameColor = 0;
        int lineColor = 0;
        boolean hasColors = false;
        int k = unitStates[i][1] * 20 / unitTypes[unitStates[i][0]][0];
        if(k == 0 && unitStates[i][1] * 20 % unitTypes[unitStates[i][0]][0] > 0)
        {
            k = 1;
        }
        g.setClip(unitPos[i][0] - 1, unitPos[i][1] - 12, k, 3);
        switch(unitTypes[unitStates[i][0]][4])
        {
        case 4:
            frameColor = 0x095e9c;
            lineColor = 0x00dcff;
            hasColors = true;
            break;

        case 7:
            frameColor = 0xcc0000;
            lineColor = 0xffb8b8;
            hasColors = true;
            break;

        default:
            break;
        }
        if(!hasColors)
        {
            return;
        }
        g.setColor(frameColor);
        g.fillRect(unitPos[i][0] - 1, unitPos[i][1] - 12, 20, 3);
        g.setColor(lineColor);
        g.fillRect(unitPos[i][0] - 1 + 1, unitPos[i][1] - 12 + 1, 18, 1);
        // The player also gets an energy bar 4 pixels lower, scaled the same way against max
        // energy.
        if(i == 0)
        {
            int l = energy[1] * 20 / energy[0];
            if(l == 0 && energy[1] * 20 % energy[0] > 0)
            {
                l = 1;
            }
            g.setClip(unitPos[i][0] - 1, unitPos[i][1] - 8, l, 3);
            g.setColor(0x1e7818);
            g.fillRect(unitPos[i][0] - 1, unitPos[i][1] - 8, 20, 3);
            g.setColor(0x0cff00);
            g.fillRect(unitPos[i][0] - 1 + 1, unitPos[i][1] - 8 + 1, 18, 1);
        }
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
    }

    /**
     * Tests one unit's projectile or melee box against its targets and applies the hits. The
     * player hits enemies. An enemy's kind-1 projectile that has been turned around hits other
     * enemies. Otherwise enemies hit the player, who may block or reflect.
     */
    public final void resolveAttacks(byte unitId)
    {
        boolean hit = false;
        // Every hit sends the target into action 18, the hit reaction.
        int hitAct = 18;
        int damage = 0;
        // Offset of the unit's projectile in spriteRects. It is only used when field 6 is 0 or
        // more.
        int i2 = unitStates[unitId][6] * 7;
        if(unitId == 0)
        {
            for(byte i = 1; i < 4; i++)
            {
                if(isActive(i))
                {
                    // A projectile of kind below 4 takes priority over the melee box. Target
                    // bodies are at most 17 pixels wide, and the strips are 4 pixels high (7 for
                    // the player's melee).
                    if(unitStates[unitId][6] >= 0 && spriteRects[i2 + 5] < 4)
                    {
                        hit = rectsOverlap(unitPos[unitId][2], unitPos[unitId][1], spriteRects[i2 + 2], 4, unitPos[i][0], unitPos[i][1], min(17, unitBounds[i][2]), 4);
                        damage = 4;
                    } else
                    if(unitPos[0][5] > 0)
                    {
                        hit = rectsOverlap(unitPos[unitId][4], unitPos[unitId][1], unitPos[unitId][5], 7, unitPos[i][0], unitPos[i][1], min(17, unitBounds[i][2]), 7);
                        if(unitStates[0][4] >= 19 && unitStates[0][4] <= 22)
                        {
                            damage = 4;
                        } else
                        {
                            damage = 1;
                        }
                    }
                }
                if(hit)
                {
                    hit = false;
                    // A guarding enemy (action 12) takes no damage and gives no points, but the
                    // player still gains energy.
                    if(unitStates[i][4] != 12)
                    {
                        applyHit(unitId, i, (byte)hitAct, damage);
                        // Points grow with the combo: a 1-damage hit at combo 3 scores 2 + 3 = 5,
                        // and a 4-damage hit scores 8 + 3 = 11.
                        score[1] += (damage << 1) + comboInfo[0];
                        comboInfo[0]++;
                        comboInfo[1] = 50;
                    }
                    if(energy[1] < energy[0])
                    {
                        energy[1]++;
                    }
                }
            }
            return;
        }
        if(unitStates[unitId][6] >= 0 && spriteRects[i2 + 5] < 4)
        {
            // A kind-1 projectile moving against its owner's facing has been reflected. It now
            // hurts enemies and is cleared on its first hit.
            if(spriteRects[i2 + 5] == 1 && unitPos[unitId][3] != unitStates[unitId][2])
            {
                for(byte i = 1; i < 4; i++)
                {
                    if(isActive(i))
                    {
                        hit = rectsOverlap(unitPos[unitId][2], unitPos[unitId][1], spriteRects[i2 + 2], 4, unitPos[i][0], unitPos[i][1], min(17, unitBounds[i][2]), 4);
                        damage = 4;
                    }
                    if(hit)
                    {
                        hit = false;
                        applyHit(unitId, i, (byte)hitAct, damage);
                        unitStates[unitId][6] = -1;
                    }
                }
            } else
            if(isActive((byte)0))
            {
                hit = rectsOverlap(unitPos[unitId][2], unitPos[unitId][1], spriteRects[i2 + 2], 4, unitPos[0][0], unitPos[0][1], min(17, unitBounds[0][2]), 4);
                damage = 4;
            }
        } else
        if(unitPos[unitId][5] > 0 && isActive((byte)0))
        {
            hit = rectsOverlap(unitPos[unitId][4], unitPos[unitId][1], unitPos[unitId][5], 4, unitPos[0][0], unitPos[0][1], min(17, unitBounds[0][2]), 4);
            damage = 1;
        }
        if(hit)
        {
            boolean hurt = true;
            // During the special attack (actions 19 to 22) the player takes no damage and sends
            // kind-1 projectiles back.
            if(unitStates[0][4] >= 19 && unitStates[0][4] <= 22)
            {
                hurt = false;
                if(unitStates[unitId][6] >= 0 && spriteRects[i2 + 5] == 1)
                {
                    unitPos[unitId][3] *= -1;
                }
            } else
            if(unitStates[0][4] == 12)
            {
                // A guard blocks a projectile moving toward the player's face (facing differs from
                // its direction), reflects kind 1, and costs 1 energy; at 1 energy or less the
                // guard breaks. Melee is blocked when attacker and player face each other.
                if(unitStates[unitId][6] >= 0 && unitStates[0][2] != unitPos[unitId][3])
                {
                    hurt = false;
                    if(spriteRects[i2 + 5] == 1)
                    {
                        unitPos[unitId][3] *= -1;
                    }
                    if(energy[1] > 1)
                    {
                        energy[1]--;
                    } else
                    {
                        energy[1] = 0;
                        unitStates[0][4] = -1;
                    }
                } else
                if(unitStates[0][2] != unitStates[unitId][2] && unitPos[unitId][5] > 0)
                {
                    hurt = false;
                }
            } else
            if(unitPos[0][5] > 0 && unitStates[unitId][6] >= 0 && spriteRects[i2 + 5] == 1 && unitStates[0][2] != unitPos[unitId][3])
            {
                // An ongoing player melee also bats back a kind-1 projectile that is moving toward
                // the player's face, without damage.
                unitPos[unitId][3] *= -1;
                hurt = false;
            }
            if(hurt)
            {
                applyHit(unitId, (byte)0, (byte)hitAct, damage);
                // A kind-1 projectile is used up when it hurts the player, and any hit on the
                // player breaks the combo.
                if(unitStates[unitId][6] >= 0 && spriteRects[i2 + 5] == 1)
                {
                    unitStates[unitId][6] = -1;
                }
                comboInfo[0] = 0;
            }
        }
    }

    /**
     * Puts the target into a hit state and pushes it away. With 3 or more accumulated damage it
     * enters action 6. Otherwise it enters action 9 at 0 health, or is stunned for its type's
     * timer. Three 1-damage hits, or one 4-damage hit, reach that tally of 3. A melee attacker
     * that causes action 6 or 9 gets one extra frame on its own timer.
     */
    public final void applyHit(byte attackerId, byte targetId, byte action, int damage)
    {
        // The damage lowers health and adds to the hit tally in field 8.
        unitStates[targetId][4] = action;
        unitStates[targetId][3] = 0;
        unitStates[targetId][1] -= damage;
        unitStates[targetId][8] += damage;
        // This is true for both callers here, since they pass action 18.
        if(unitStates[targetId][4] == 18)
        {
            if(unitStates[targetId][8] >= 3)
            {
                unitStates[targetId][4] = 6;
                unitStates[targetId][5] = 1;
                if(unitStates[attackerId][6] < 0 && unitPos[attackerId][5] > 0)
                {
                    unitStates[attackerId][5]++;
                }
            } else
            if(unitStates[targetId][1] <= 0)
            {
                unitStates[targetId][1] = 0;
                unitStates[targetId][4] = 9;
                unitStates[targetId][5] = 1;
                if(unitStates[attackerId][6] < 0 && unitPos[attackerId][5] > 0)
                {
                    unitStates[attackerId][5]++;
                }
            } else
            {
                unitStates[targetId][5] = unitTypes[unitStates[targetId][0]][2];
            }
        }
        // The target shows the attacker's hit effect, centred on its body.
        unitStates[targetId][6] = unitStates[attackerId][7];
        if(unitStates[attackerId][2] == -1)
        {
            // Knockback follows the attacker's facing by the attacker's field 10. Only the player
            // is kept on screen.
            unitPos[targetId][0] -= unitStates[attackerId][10];
            if(targetId == 0 && unitPos[targetId][0] < 0)
            {
                unitPos[targetId][0] = 0;
            }
        } else
        {
            unitPos[targetId][0] += unitStates[attackerId][10];
            if(targetId == 0 && unitPos[targetId][0] + unitBounds[targetId][2] > MainCanvas.width)
            {
                unitPos[targetId][0] = (short)(MainCanvas.width - unitBounds[targetId][2]);
            }
        }
        if(unitStates[targetId][6] >= 0)
        {
            unitPos[targetId][2] = (short)(unitPos[targetId][0] + ((unitBounds[targetId][2] - spriteRects[unitStates[targetId][6] * 7 + 2]) >> 1));
        }
        // applyDecision ignores decision 3, so the target starts no walk or attack from it.
        unitStates[targetId][9] = 3;
    }

    /**
     * A unit can be hit, and gets bars, when it has a type, health above 0, and an action outside
     * 6 to 11 and other than 24.
     */
    public final boolean isActive(byte idx)
    {
        if(unitStates[idx][0] < 0)
        {
            return false;
        }
        if(
        	unitStates[idx][4] != 24 &&
        	(unitStates[idx][4] < 6 || unitStates[idx][4] > 8) &&
        	(unitStates[idx][4] < 6 || unitStates[idx][4] > 11) &&
        	unitStates[idx][1] > 0
        	)
        {
            return true;
        }
        return false;
    }

    /**
     * Idle for input purposes: any action up to 3, which includes -1 and the walk steps, or action
     * 24.
     */
    public final boolean isIdle(byte idx)
    {
        if(unitStates[idx][4] <= 3)
        {
            return true;
        }
        if(unitStates[idx][4] == 24)
        {
            return true;
        }
        return false;
    }

    /**
     * Stricter than isIdle because actions 1 to 3 are excluded, so the walk starters cannot
     * restart a walk that is in progress.
     */
    public final boolean canAct(byte idx)
    {
        if(unitStates[idx][4] <= 0)
        {
            return true;
        }
        if(unitStates[idx][4] == 24)
        {
            return true;
        }
        return false;
    }

    /**
     * False in actions 6 to 8, 18 and 23. Only in those actions does applyUnitFrame leave the
     * projectile fields alone.
     */
    public final boolean isMovable(byte idx)
    {
        if(unitStates[idx][4] >= 6 && unitStates[idx][4] <= 8)
        {
            return false;
        }
        if(unitStates[idx][4] == 18)
        {
            return false;
        }
        if(unitStates[idx][4] == 23)
        {
            return false;
        }
        return true;
    }

    /**
     * Strict overlap on both axes, so edges that only touch do not count: x 10 with width 5
     * against x 15 is no hit. The x test is skipped when the y test already fails.
     */
    public final boolean rectsOverlap(int x, int y, int w, int h, int x2, int y2, int w2, int h2)
    {
        boolean y_overlap = false;
        boolean x_overlap = false;
        if(y < y2)
        {
            if((y + h) > y2)
            {
                y_overlap = true;
            }
        } else
        if((y2 + h2) > y)
        {
            y_overlap = true;
        }
        if(y_overlap)
        {
            if(x < x2)
            {
                if((x + w) > x2)
                {
                    x_overlap = true;
                }
            } else
            if((x2 + w2) > x)
            {
                x_overlap = true;
            }
        }
        return x_overlap && y_overlap;
    }

    /**
     * Fills an empty slot with enemy type slot 1 while the event's quota allows. It picks a row at
     * y 40 + 8*r for r from 0 to 7, so 40 to 96. One time in four the enemy enters from the left
     * at x -28 facing right; otherwise it enters from the right edge facing left.
     */
    public final void spawnUnit(byte unitId)
    {
        if(unitStates[unitId][0] < 0 && stageInfo[2] < stageEvents[(stageInfo[1] << 1) + 1])
        {
            unitStates[unitId][0] = 1;
            unitStates[unitId][1] = unitTypes[unitStates[unitId][0]][0];
            unitStates[unitId][4] = -1;
            unitStates[unitId][5] = 0;
            unitStates[unitId][8] = 0;
            unitPos[unitId][1] = (short)(64 + (randomBelow(8) << 3) - 24);
            if(randomBelow(4) == 0)
            {
                unitStates[unitId][2] = 1;
                unitPos[unitId][0] = -28;
            } else
            {
                unitStates[unitId][2] = -1;
                unitPos[unitId][0] = (short)MainCanvas.width;
            }
            stageInfo[2]++;
        }
    }

    /**
     * spawnEffect runs first because it reads the unit's type and position, which the loops then
     * wipe. -1 in every state field marks the slot as empty.
     */
    public final void resetUnit(byte idx)
    {
        spawnEffect(idx);
        for(byte i = 0; i < 11; i++)
        {
            unitStates[idx][i] = -1;
        }
        for(byte i = 0; i < 6; i++)
        {
            unitPos[idx][i] = 0;
        }
    }

    /**
     * Places a leftover effect in the pool. Only units from board 5 show one (sprite 11 at x - 2)
     * and advance the ring 4 → 5 → … → 8 → 4. For any other unit sprite 0 is written, which hides
     * the current pool slot.
     */
    public final void spawnEffect(byte idx)
    {
        switch(unitTypes[unitStates[idx][0]][4])
        {
        case 5:
            unitPos[effectIndex][2] = 11;
            break;
        default:
            unitPos[effectIndex][2] = 0;
            break;
        }
        // The second sprite, 8, is drawn 0 to 3 pixels right of the first.
        unitPos[effectIndex][4] = (short)randomBelow(4);
        switch(unitTypes[unitStates[idx][0]][4])
        {
        case 5:
            unitPos[effectIndex][0] = (short)(unitPos[idx][0] - 2);
            break;
        default:
            break;
        }
        unitPos[effectIndex][3] = 8;
        unitPos[effectIndex][1] = unitPos[idx][1];
        if(unitTypes[unitStates[idx][0]][4] == 5)
        {
            if(effectIndex < 8)
            {
                effectIndex++;
            } else
            {
                effectIndex = 4;
            }
        }
    }

    /**
     * Enemy AI, run once per frame. A busy unit (action above 3, or a projectile out) decides
     * nothing. An on-screen unit first lines up with the player's row, unless another enemy at the
     * same x blocks that direction. Once within 4 pixels of the row, or while off screen, it
     * approaches horizontally and attacks within 20 pixels when the player has idled long enough.
     */
    public final void chooseAction(byte unitId)
    {
        // Local codes: 3 busy, 28 line up vertically, 46 approach horizontally, 10 done. Field 9
        // receives -1 to stop, 1 to attack, or 2 to walk.
        byte nextDecision = 0;
        if(unitStates[unitId][4] > 3 || unitStates[unitId][6] >= 0)
        {
            nextDecision = 3;
        }
        if(nextDecision == 0)
        {
            if(unitPos[unitId][0] >= 0 && (unitPos[unitId][0] + 17) <= MainCanvas.width)
            {
                nextDecision = 28;
            } else
            {
                nextDecision = 46;
            }
        }
        if(nextDecision == 28)
        {
            if(unitPos[unitId][1] > (4 + unitPos[0][1]))
            {
                unitStates[unitId][3] = 2;
                for(byte i = 1; i < 4; i++)
                {
                    // Any enemy above at exactly the same x blocks the climb and sends this unit
                    // to the horizontal step.
                    if(i != unitId && unitStates[i][0] >= 0 && unitPos[unitId][1] > unitPos[i][1] && unitPos[unitId][0] == unitPos[i][0])
                    {
                        nextDecision++;
                    }
                }
            } else
            if((unitPos[unitId][1] + 4) < unitPos[0][1])
            {
                unitStates[unitId][3] = 8;
                for(byte i = 1; i < 4; i++)
                {
                    if(i != unitId && unitStates[i][0] >= 0 && unitPos[unitId][1] < unitPos[i][1] && unitPos[unitId][0] == unitPos[i][0])
                    {
                        nextDecision++;
                    }
                }
            } else
            {
                nextDecision = 46;
                unitStates[unitId][9] = -1;
            }
            if(nextDecision == 28)
            {
                unitStates[unitId][9] = 2;
                nextDecision = 10;
            } else
            {
                nextDecision = 46;
                unitStates[unitId][9] = -1;
            }
        }
        if(nextDecision == 46)
        {
            int chaseMargin = 20;
            if(unitStates[unitId][2] == -1)
            {
                if((unitPos[unitId][0] + 17) >= MainCanvas.width)
                {
                    unitStates[unitId][3] = 4;
                    unitStates[unitId][9] = 2;
                } else
                if(unitPos[unitId][0] <= unitPos[0][0])
                {
                    // Already at or left of the player while facing left, the unit turns right and
                    // shifts 4 pixels.
                    unitStates[unitId][2] = 1;
                    unitPos[unitId][0] += 4;
                    unitStates[unitId][9] = -1;
                } else
                if(unitPos[unitId][0] <= (unitPos[0][0] + chaseMargin))
                {
                    // An enemy from board 7, for example, attacks only after pressTicks reaches
                    // 10.
                    if(pressTicks >= unitCooldowns[unitTypes[unitStates[unitId][0]][4]])
                    {
                        unitStates[unitId][9] = 1;
                    } else
                    {
                        unitStates[unitId][9] = -1;
                    }
                    unitStates[unitId][3] = 0;
                } else
                if(unitPos[unitId][0] > (unitPos[0][0] + chaseMargin))
                {
                    unitStates[unitId][3] = 4;
                    unitStates[unitId][9] = 2;
                } else
                {
                    unitStates[unitId][9] = -1;
                }
            } else
            if(unitStates[unitId][2] == 1)
            {
                if(unitPos[unitId][0] <= 0)
                {
                    unitStates[unitId][3] = 6;
                    unitStates[unitId][9] = 2;
                } else
                if(unitPos[unitId][0] >= (unitPos[0][0] + 17))
                {
                    unitStates[unitId][2] = -1;
                    unitPos[unitId][0] -= 4;
                    unitStates[unitId][9] = -1;
                } else
                if((unitPos[unitId][0] + chaseMargin) >= unitPos[0][0])
                {
                    if(pressTicks >= unitCooldowns[unitTypes[unitStates[unitId][0]][4]])
                    {
                        unitStates[unitId][9] = 1;
                    } else
                    {
                        unitStates[unitId][9] = -1;
                    }
                    unitStates[unitId][3] = 0;
                } else
                if((unitPos[unitId][0] + chaseMargin) < unitPos[0][0])
                {
                    unitStates[unitId][3] = 6;
                    unitStates[unitId][9] = 2;
                } else
                {
                    unitStates[unitId][9] = -1;
                }
            }
        }
        // Enemies from board 7 also have a 1 in 10 chance while walking to start a special attack
        // (action 19). They chain attack steps 5 → 13 and 14 → 15, and guard while the player is
        // in attack steps 4 or 5.
        switch(unitTypes[unitStates[unitId][0]][4])
        {
        case 7:
            if(unitStates[unitId][9] == 2)
            {
                if(randomBelow(10) == 5)
                {
                    unitStates[unitId][9] = 3;
                    unitStates[unitId][4] = 19;
                    unitStates[unitId][5] = 1;
                }
                break;
            }
            if(unitStates[unitId][4] == 5)
            {
                unitStates[unitId][9] = 3;
                unitStates[unitId][4] = 13;
                unitStates[unitId][5]++;
                break;
            }
            if(unitStates[unitId][4] == 14)
            {
                unitStates[unitId][9] = 3;
                unitStates[unitId][4] = 15;
                unitStates[unitId][5]++;
                break;
            }
            if(isIdle(unitId) && unitStates[0][4] >= 4 && unitStates[0][4] <= 5)
            {
                unitStates[unitId][9] = 3;
                unitStates[unitId][4] = 12;
                break;
            }
            if(unitStates[unitId][4] == 12 && (unitStates[0][4] < 4 || unitStates[0][4] > 5))
            {
                unitStates[unitId][9] = -1;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Directions follow a keypad: 2 up, 8 down, 4 left, 6 right. Left and right also set the
     * facing.
     */
    public final void startWalkUp(byte unitId)
    {
        if(canAct(unitId))
        {
            unitStates[unitId][3] = 2;
            unitStates[unitId][4] = 0;
            unitStates[unitId][5] = 0;
        }
    }

    public final void startWalkDown(byte unitId)
    {
        if(canAct(unitId))
        {
            unitStates[unitId][3] = 8;
            unitStates[unitId][4] = 0;
            unitStates[unitId][5] = 0;
        }
    }

    public final void startWalkLeft(byte unitId)
    {
        if(canAct(unitId))
        {
            unitStates[unitId][2] = -1;
            unitStates[unitId][3] = 4;
            unitStates[unitId][4] = 0;
            unitStates[unitId][5] = 0;
        }
    }

    public final void startWalkRight(byte unitId)
    {
        if(canAct(unitId))
        {
            unitStates[unitId][2] = 1;
            unitStates[unitId][3] = 6;
            unitStates[unitId][4] = 0;
            unitStates[unitId][5] = 0;
        }
    }

    /**
     * Up and down move 3 pixels within the rows y 40 to 100 and snap to the limit at the edge:
     * from y 42 up gives 40, since 42 + 24 < 67. Any other direction, including 0, adds the
     * frame's signed move step to x.
     */
    public final void moveUnit(byte unitId, byte moveData)
    {
        if(unitStates[unitId][3] == 2)
        {
            if((unitPos[unitId][1] + 24) >= 67)
            {
                unitPos[unitId][1] -= 3;
            } else
            {
                unitPos[unitId][1] = 40;
            }
        } else
        if(unitStates[unitId][3] == 8)
        {
            if((unitPos[unitId][1] + 28 + 3) <= 128)
            {
                unitPos[unitId][1] += 3;
            } else
            {
                unitPos[unitId][1] = 100;
            }
        } else
        {
            unitPos[unitId][0] += moveData;
        }
    }

     /**
      * Advances a fighter's projectile (field 6) or an effect slot's second sprite (unitPos[3])
      * according to its sprite kind. Kinds 1 and 4 fly by the parameter's pixels per frame in
      * direction unitPos[3], holding the owner's timer, until they leave the screen. Kinds 2 and 5
      * switch to the sprite the parameter names. Kind 6 sets the fighter's field 6 to the
      * parameter.
      */
     public final void updateFrame(byte idx)
     {
         int i;
         if(idx < UNIT_SLOTS)
         {
             if(unitStates[idx][6] < 0)
             {
                 return;
             }
             i = unitStates[idx][6] * 7;
         } else
         {
             if(unitPos[idx][3] <= 0)
             {
                 return;
             }
             i = unitPos[idx][3] * 7;
         }
         switch(spriteRects[i + 5])
         {
         case 1:
         case 4:
             // Speed 4 and direction -1 move x 10 to 6. The projectile vanishes once x + width is
             // 0 or less.
             if(unitPos[idx][3] == -1)
             {
                 if((unitPos[idx][2] + spriteRects[i + 2]) > 0)
                 {
                     unitStates[idx][5] = unitTypes[unitStates[idx][0]][1];
                     unitPos[idx][2] -= spriteRects[i + 6];
                     break;
                 }
                 unitStates[idx][6] = -1;
                 break;
             }
             if(unitPos[idx][3] == 1)
             {
                 if(unitPos[idx][2] < MainCanvas.width)
                 {
                     unitStates[idx][5] = unitTypes[unitStates[idx][0]][1];
                     unitPos[idx][2] += spriteRects[i + 6];
                     break;
                 }
                 unitStates[idx][6] = -1;
             }
             break;

         case 2:
         case 5:
             if(idx < UNIT_SLOTS)
             {
                 unitStates[idx][6] = (byte)spriteRects[i + 6];
                 break;
             }
             unitPos[idx][3] = spriteRects[i + 6];
             break;

         case 6:
             unitStates[idx][6] = (byte)spriteRects[i + 6];
             break;

         default:
             break;
         }
     }

     /**
      * Steps a unit's action. While the timer is positive it counts down; at 0 the action becomes
      * commandScript[action], or an event above 80 runs instead. The new action's timer stays 0
      * unless something sets it, so chains advance one step per frame. Action 4 with timer 1, for
      * example, lasts two frames before becoming commandScript[4].
      */
     public final void advanceAction(byte unit)
     {
         if(unitStates[unit][4] == -1)
         {
             return;
         }
         if(unitStates[unit][5] > 0)
         {
             unitStates[unit][5]--;
         } else
         {
             // 大于80的是事件指令
             if(commandScript[unitStates[unit][4]] > 80)
             {
                 handleEvent(unit, commandScript[unitStates[unit][4]]);
             } else
             {
                 unitStates[unit][4] = commandScript[unitStates[unit][4]];
             }
             // Action 23 waits for the type's timer from unitTypes[type][1].
             if(unitStates[unit][4] == 23)
             {
                 unitStates[unit][5] = unitTypes[unitStates[unit][0]][1];
             }
         }
     }

     /**
      * Turns field 9 into an action. -1 stops the unit; 1 starts an attack and marks the unit busy
      * (3); 2 starts a walk in field 3's direction if canAct allows. 3 and any other value do
      * nothing.
      */
     public final void applyDecision(byte unitId)
     {
         switch(unitStates[unitId][9])
         {
         case -1:
             unitStates[unitId][4] = -1;
             unitStates[unitId][3] = 0;
             break;

         case 1:
             unitStates[unitId][4] = 4;
             unitStates[unitId][5] = 1;
             unitStates[unitId][9] = 3;
             break;

         case 2:
             switch(unitStates[unitId][3])
             {
             case 2:
                 startWalkUp(unitId);
                 break;

             case 4:
                 startWalkLeft(unitId);
                 break;

             case 6:
                 startWalkRight(unitId);
                 break;

             case 8:
                 startWalkDown(unitId);
                 break;

             default:
                 break;
             }
             break;

         default:
             break;
         }
     }

     /**
      * Runs a tag from commandScript. 81 ends an action: after a hit it clears the damage tally,
      * and from action 8 it enters 24 for 10 frames. 82 picks action 8 for 15 frames if health
      * remains, else action 9. 83 removes the unit. 84 keeps a guard while energy lasts. 86 waits
      * 5 frames. 87 is an attack's chain point.
      */
     public final void handleEvent(byte unitId, byte tag)
     {
         switch(tag)
         {
         case 81:
             if(unitStates[unitId][4] == 18)
             {
                 unitStates[unitId][8] = 0;
                 unitStates[unitId][4] = -1;
             } else
             if(unitStates[unitId][4] == 8)
             {
                 unitStates[unitId][4] = 24;
                 unitStates[unitId][5] = 10;
                 unitStates[unitId][8] = 0;
             } else
             {
                 unitStates[unitId][4] = -1;
             }
             unitStates[unitId][6] = -1;
             unitStates[unitId][7] = -1;
             unitStates[unitId][9] = -1;
             break;

         case 82:
             if(unitStates[unitId][1] > 0)
             {
                 unitStates[unitId][4] = 8;
                 unitStates[unitId][5] = 15;
             } else
             {
                 unitStates[unitId][4] = 9;
                 unitStates[unitId][5] = 0;
             }
             unitStates[unitId][6] = -1;
             unitStates[unitId][7] = -1;
             break;

         case 83:
             resetUnit(unitId);
             if(unitId == 0)
             {
                 playerDefeated = true;
             }
             break;

         case 84:
             if(energy[1] >= 1)
             {
                 unitStates[unitId][4] = 12;
                 break;
             }
             unitStates[unitId][4] = -1;
             break;

         case 86:
             unitStates[unitId][5] = 5;
             break;

         case 87:
             // A hit queued by the player continues the combo from step 5 to 13 or from 14 to 15.
             // Without a queued hit, or for enemies, the attack ends in action 23.
             if(hitPending && unitId == 0)
             {
                 hitPending = false;
                 if(unitStates[unitId][4] == 5)
                 {
                     unitStates[unitId][4] = 13;
                     break;
                 }
                 if(unitStates[unitId][4] == 14)
                 {
                     unitStates[unitId][4] = 15;
                 }
                 break;
             }
             unitStates[unitId][4] = 23;
             break;

         default:
             break;
         }
     }
}
