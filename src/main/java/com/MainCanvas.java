/*
 * Drives the game as a state machine: run calls tick about every 83 ms, and tick snapshots the key
 * bits gathered by keyPressed and keyReleased, advances logic in update and paints into an
 * offscreen 320×240 image that paint copies to the screen. The state value selects both the logic
 * and the drawing, and a four-deep stack lets in-game screens such as pause, shop and buy return
 * to whatever opened them through back. Settings, unlocks and purchased money persist through
 * saveData and loadData in the "XQ2_set" record. The constructor must complete first, since it
 * builds the sine table, sprites, saved data, scene and buffer that the first tick uses.
 */
package com;

import billing.Billing;
import engine2.AnimationSet;
import engine2.Sprite;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import util.Constants;
import util.DrawUtil;
import util.MoreGameScreen;
import util.RecordStorage;
import util.TrigTable;

public final class MainCanvas extends Canvas implements Runnable
{
    public static AnimationSet ksSprites;
    public static Sprite shopSprite;
    public static int frameCount;
    public static int scrollY;
    public static boolean inHelpScroll;
    public static String [] helpScrollLines;
    public static boolean returnAfterHelp;
    /**
     * -1 means no request; any other value opens the shop from PLAY with that item preselected.
     */
    public static int pendingShopPage = -1;

    public static boolean fullUnlocked;
    public static boolean prevUnlocked;
    public static boolean extraUnlocked;
    public static boolean storyMode;
    public static int purchaseMode;
    public static int purchasedMoney;
    public static boolean autoHpBottle;
    public static boolean autoMpBottle;
    public static int [] layoutIndexes = {14, 15, 16, 17, 20, 21, 22, 23, 24, 25};

    public static String textLeft = "左软键";
    public static String textRight = "右软键";
    public static String textOverwriteSave = "覆盖原有存档吗?";
    public static String msgNeedTeleportKey = "按0键传送";
    public static String msgEnterOtherWorldKey = "按0键进入异时空";
    public static String msgOpenKey = "按0键开启时空门";
    public static String msgNoKey = "没有钥匙,无法开启";
    public static String msgNeedSaveKey = "按0键存档";
    public static String msgSaveComplete = "存档完成";
    public static String autoUseSmallHp = "自动使用小血瓶";
    public static String autoUseLargeHp = "自动使用大血瓶";
    public static String msgNotEnoughHpBottle = "血瓶不足";
    public static String autoUseSmallMp = "自动使用小魔瓶";
    public static String autoUseLargeMp = "自动使用大魔瓶";
    public static String msgNotEnoughMpBottle = "魔瓶不足";
    public static String msgNotEnoughMpShort = "魔法不足";

    // 画面状态
    static final int MENU = 0;
    static final int LOADING = 1;
    static final int PLAY = 2;
    static final int GAME_OVER = 3;
    static final int CHALLENGE = 4;
    static final int MORE_GAMES = 5;
    static final int PAUSE = 7;
    static final int SHOP = 8;
    static final int RESULT = 10;
    static final int TRIAL_END = 14;
    static final int BUY = 17;

    // 键组合: 方向键与数字键同用
    static final int KEY_UP = 4097;
    static final int KEY_DOWN = 262146;
    static final int KEY_LEFT = 16388;
    static final int KEY_RIGHT = 65544;
    /**
     * 32768 (key 5) | 16 (FIRE) | 32 (raw code -6).
     */
    static final int KEY_OK = 32784 | 32;
    /**
     * The bit keyBit returns for raw code -7.
     */
    static final int KEY_BACK = 64;

    static int state;
    /**
     * At most four screens can be stacked between resets, because neither push method checks the
     * depth.
     */
    static int [] stateStack = new int[4];
    static int stackSize;
    static int cursor;
    static int loadStep;
    /**
     * Bit i set means challenge stage i can be chosen on the challenge screen; the value is
     * persisted.
     */
    static int openedStages;   // 已开启的挑战关卡, 按位
    static boolean payFailed;

    /**
     * Bits of keys currently down, written from the event thread.
     */
    static int keysDown;
    /**
     * Bits pressed since the last tick, so a press and release that both happen between ticks is
     * still seen.
     */
    static int keysLatched;
    /**
     * This tick's snapshot of the latched bits; isJustPressed tests it.
     */
    static int keysPressed;
    /**
     * Down bits plus this tick's presses, so a tap shorter than a tick still counts as held for
     * one tick.
     */
    static int keysHeld;

    static String [] menuItems = {"新游戏", "继续游戏", "挑战模式", "更多游戏", "退出"};
    static String [] pauseItems = {"继续游戏", "自动使用血瓶", "自动使用魔瓶", "返回主菜单"};
    static String [] shopItems = {"完整版", "金钱 +1000", "强力装备"};
    static String [] gameOverItems = {"继续游戏", "返回主菜单"};

    MIDlet midlet;
    boolean running = true;
    Image buffer;
    Graphics bufferGraphics;

    public MainCanvas(MIDlet midlet)
    {
        this.midlet = midlet;
        int [] table = new int[360];
        for(int d = 0; d < 360; d++)
        {
            // Sine in 16.16 fixed point, rounded by adding 0.5 before floor: 30° gives 32768, 90°
            // gives 65536 and 270° gives -65536.
            table[d] = (int)Math.floor(Math.sin(Math.toRadians(d)) * 65536 + 0.5);
        }
        TrigTable.setTable(table);
        ksSprites = AnimationSet.load("/ks.bin");
        ksSprites.loadFrames(null);
        shopSprite = new Sprite(ksSprites, 24, true);
        shopSprite.selectSequence(0);
        loadData();
        new GameScene();
        // Every screen routine draws in these fixed 320×240 coordinates.
        buffer = Image.createImage(320, 240);
        bufferGraphics = buffer.getGraphics();
        state = MENU;
    }

    public static boolean isJustPressed(int mask)
    {
        return (keysPressed & mask) != 0;
    }

    public static boolean isHeld(int mask)
    {
        return (keysHeld & mask) != 0;
    }

    private int keyBit(int keyCode)
    {
        // Digit keys map to bits 1024 (key 0) through 1024<<9 (key 9). For example, KEY_NUM5 gives
        // 32768.
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            return 1024 << (keyCode - KEY_NUM0);
        }
        switch(keyCode)
        {
            case -6:
                return 32;
            case -7:
                return 64;
            case -8:
                return 128;
            case KEY_POUND:
                return 256;
            case KEY_STAR:
                return 512;
        }
        // Game actions are only consulted when the raw code matched nothing above; unmapped keys
        // give 0 and have no effect.
        switch(getGameAction(keyCode))
        {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }

    protected void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        // Same lock that tick holds while it reads and clears keysLatched, so a press arriving
        // between that read and the clear cannot be lost.
        synchronized(MainCanvas.class)
        {
            keysDown |= bit;
            keysLatched |= bit;
        }
    }

    protected void keyReleased(int keyCode)
    {
        int bit = keyBit(keyCode);
        synchronized(MainCanvas.class)
        {
            // The latched bit is left alone, so a quick tap released before the next tick still
            // registers as pressed.
            keysDown &= ~bit;
        }
    }

    // 打开游戏中的画面, 返回时回到游戏
    public static void changeState(int newState, boolean a, boolean b, boolean c)
    {
        // Pushes the current state so that back returns to it.
        stateStack[stackSize++] = state;
        state = newState;
        cursor = 0;
    }

    // 离开游戏, 进入结果画面
    public static void switchState(int newState, boolean a)
    {
        // Drops the whole stack, so back cannot return to the game from here.
        stackSize = 0;
        state = newState;
        cursor = 0;
    }

    // 游戏中先打开, 已有画面时排在当前画面之后
    public static void pushStateKeepStack(int newState, boolean a, boolean b, boolean c)
    {
        // During play the new screen opens at once on top of PLAY. Otherwise it is pushed so that
        // the next back goes to it first: from PAUSE with stack [PLAY], pushing TRIAL_END gives
        // [PLAY, TRIAL_END], and back then shows TRIAL_END before PLAY.
        if(state == PLAY)
        {
            stateStack[stackSize++] = PLAY;
            state = newState;
        } else
        {
            stateStack[stackSize++] = newState;
        }
    }

    static void back()
    {
        // Requires a non-empty stack.
        state = stateStack[--stackSize];
    }

    static void startGame(int phase)
    {
        // The menu passes 0 for new game and 1 for continue, the challenge screen passes 2, and
        // the game-over screen's continue passes 1.
        GameScene.loadPhase = phase;
        loadStep = 0;
        stackSize = 0;
        // LOADING then runs one loadStage step per tick.
        state = LOADING;
    }

    // 离开游戏回主菜单
    static void toMenu()
    {
        GameScene.clearBoss();
        // Starts sound track 0 looping.
        DrawUtil.setTrack(0, -1);
        ScriptExecutor.ready = true;
        inHelpScroll = false;
        returnAfterHelp = false;
        pendingShopPage = -1;
        // Clearing the stack along with the help and shop flags means nothing from the finished
        // game survives into the menu.
        stackSize = 0;
        cursor = 0;
        state = MENU;
    }

    static void moveCursor(int count)
    {
        if(isJustPressed(KEY_UP))
        {
            // Adding count - 1 instead of subtracting 1 keeps the modulo non-negative: with 5
            // items and cursor 0, (0 + 4) % 5 = 4 wraps to the last item.
            cursor = (cursor + count - 1) % count;
        } else
        if(isJustPressed(KEY_DOWN))
        {
            cursor = (cursor + 1) % count;
        }
    }

    public static void unlockLevel(int stage)
    {
        openedStages |= 1 << stage;
        // Saved immediately so the unlock survives an exit.
        saveData();
    }

    public static void saveData()
    {
        RecordStorage.open("XQ2_set");
        // Ints are written before booleans; loadData must read the groups back in this same order
        // and arity.
        RecordStorage.addInts(new int[] {
                openedStages, purchasedMoney
        });
        RecordStorage.addBooleans(new boolean[] {
                autoHpBottle, autoMpBottle, fullUnlocked, prevUnlocked, extraUnlocked
        });
        RecordStorage.save();
        RecordStorage.close();
    }

    static void loadData()
    {
        // When the record can't be opened, the static defaults stay as they are; close runs on
        // both paths.
        if(RecordStorage.open("XQ2_set"))
        {
            RecordStorage.load();
            int [] values = RecordStorage.nextInts();
            openedStages = values[0];
            purchasedMoney = values[1];
            boolean [] flags = RecordStorage.nextBooleans();
            autoHpBottle = flags[0];
            autoMpBottle = flags[1];
            fullUnlocked = flags[2];
            prevUnlocked = flags[3];
            extraUnlocked = flags[4];
        }
        RecordStorage.close();
    }

    public void run()
    {
        while(running)
        {
            long start = System.currentTimeMillis();
            tick();
            // Targets 83 ms per frame, about 12 per second. If a tick takes 100 ms, the wait is
            // -17 and the loop sleeps 1 ms so other threads still get time.
            long wait = 83 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    // 一帧: 取按键, 逻辑, 绘制
    public final void tick()
    {
        synchronized(MainCanvas.class)
        {
            keysPressed = keysLatched;
            keysLatched = 0;
            // Must happen under the lock, together with the latch reset, so the three values come
            // from one consistent moment.
            keysHeld = keysDown | keysPressed;
        }
        update();
        // Routes all DrawUtil calls to the offscreen image. restoreClip then resets the
        // full-screen clip, because drawTransformed leaves its logical clip set on the graphics.
        DrawUtil.graphics = bufferGraphics;
        DrawUtil.restoreClip();
        draw();
        repaint();
        // Blocks until paint has copied the buffer, so the next tick never draws into it mid-copy.
        serviceRepaints();
    }

    private void update()
    {
        switch(state)
        {
            case MENU:
                moveCursor(menuItems.length);
                if(isJustPressed(KEY_OK))
                {
                    if(cursor == 0 || cursor == 1)
                    {
                        // The cursor value is passed straight through as the load phase.
                        startGame(cursor);
                    } else
                    if(cursor == 2)
                    {
                        cursor = 0;
                        state = CHALLENGE;
                    } else
                    if(cursor == 3)
                    {
                        MoreGameScreen.layout(300, 240);
                        state = MORE_GAMES;
                    } else
                    {
                        // Clearing running ends the run loop after this tick returns.
                        running = false;
                        midlet.notifyDestroyed();
                    }
                }
                break;

            case CHALLENGE:
                moveCursor(6);
                // OK on a locked stage is ignored.
                if(isJustPressed(KEY_OK) && (openedStages & 1 << cursor) != 0)
                {
                    GameScene.currentStageIndex = cursor;
                    startGame(2);
                } else
                if(isJustPressed(KEY_BACK))
                {
                    // The cursor goes back to the menu entry that opened this screen.
                    cursor = 2;
                    state = MENU;
                }
                break;

            case MORE_GAMES:
                if(isJustPressed(KEY_LEFT))
                {
                    MoreGameScreen.move(-1);
                } else
                if(isJustPressed(KEY_RIGHT))
                {
                    MoreGameScreen.move(1);
                } else
                if(isJustPressed(KEY_OK))
                {
                    MoreGameScreen.openDownload(midlet);
                } else
                if(isJustPressed(KEY_BACK))
                {
                    MoreGameScreen.reset();
                    cursor = 3;
                    state = MENU;
                }
                break;

            case LOADING:
                GameScene.loadStage(loadStep++);
                // Ten steps, one per tick; the bar drawn for LOADING grows by 20 px per step.
                if(loadStep == 10)
                {
                    state = PLAY;
                }
                break;

            case PLAY:
                if(inHelpScroll)
                {
                    scrollY -= 2;
                    // The help text moves up 2 px per tick and ends once its last line has left
                    // the top. Example: 10 lines at fontHeight 12 make a 130 px block, so the
                    // scroll ends once scrollY drops below -130.
                    if(scrollY + helpScrollLines.length * (Constants.fontHeight + 1) < 0)
                    {
                        inHelpScroll = false;
                        if(returnAfterHelp)
                        {
                            toMenu();
                        }
                    }
                    break;
                }
                GameScene.handleInput();
                // handleInput may have switched to another screen, and in that case the scene is
                // not advanced this tick.
                if(state == PLAY)
                {
                    GameScene.updateScene();
                }
                // A shop request from the scene is handled only after the scene update, opening
                // SHOP over PLAY with the requested item preselected.
                if(state == PLAY && pendingShopPage != -1)
                {
                    changeState(SHOP, true, false, true);
                    cursor = pendingShopPage;
                    pendingShopPage = -1;
                }
                break;

            case PAUSE:
                moveCursor(pauseItems.length);
                if(isJustPressed(KEY_OK))
                {
                    if(cursor == 0)
                    {
                        back();
                    } else
                    if(cursor == 1)
                    {
                        autoHpBottle = !autoHpBottle;
                        // Toggles are saved at once, as are all changes of persisted flags.
                        saveData();
                    } else
                    if(cursor == 2)
                    {
                        autoMpBottle = !autoMpBottle;
                        saveData();
                    } else
                    {
                        toMenu();
                    }
                } else
                if(isJustPressed(KEY_BACK))
                {
                    back();
                }
                break;

            case SHOP:
                moveCursor(shopItems.length);
                // Items 0 and 2 can't be bought again once owned; item 1 can always be bought.
                if(isJustPressed(KEY_OK) && !(cursor == 0 && fullUnlocked || cursor == 2 && extraUnlocked))
                {
                    purchaseMode = cursor;
                    changeState(BUY, true, false, true);
                } else
                if(isJustPressed(KEY_BACK))
                {
                    back();
                }
                break;

            case TRIAL_END:
                if(isJustPressed(KEY_OK))
                {
                    // prevUnlocked is set and saved as soon as the trial-end notice is confirmed.
                    prevUnlocked = true;
                    saveData();
                    back();
                }
                break;

            case BUY:
                if(payFailed)
                {
                    // After a failed or cancelled payment, the next OK or back press leaves the
                    // buy screen.
                    if(isJustPressed(KEY_OK | KEY_BACK))
                    {
                        payFailed = false;
                        // 试玩结束时未付费: 回主菜单
                        if(stateStack[stackSize - 1] == PLAY)
                        {
                            toMenu();
                        } else
                        {
                            // Returns to the shop with the failed item still selected.
                            back();
                            cursor = purchaseMode;
                        }
                    }
                } else
                if(isJustPressed(KEY_OK))
                {
                    if(Billing.pay(purchaseMode))
                    {
                        if(purchaseMode == 0)
                        {
                            fullUnlocked = true;
                        } else
                        if(purchaseMode == 1)
                        {
                            purchasedMoney += 1000;
                            // The purchased amount is kept in purchasedMoney for saving and is
                            // also added to the hero's shield.
                            GameScene.hero.shield += 1000;
                        } else
                        {
                            extraUnlocked = true;
                            GameScene.hero.equipBest();
                        }
                        saveData();
                        back();
                        cursor = purchaseMode;
                    } else
                    {
                        payFailed = true;
                    }
                } else
                if(isJustPressed(KEY_BACK))
                {
                    // Cancelling leads to the same failure notice as a refused payment.
                    payFailed = true;
                }
                break;

            case GAME_OVER:
                moveCursor(gameOverItems.length);
                if(isJustPressed(KEY_OK))
                {
                    if(cursor == 0)
                    {
                        // toMenu clears the boss and the stack before the reload; startGame(1)
                        // then loads the continue phase.
                        toMenu();
                        startGame(1);
                    } else
                    {
                        toMenu();
                    }
                }
                break;

            case RESULT:
                if(isJustPressed(KEY_OK | KEY_BACK))
                {
                    toMenu();
                }
                break;
        }
    }

    private void draw()
    {
        switch(state)
        {
            case MENU:
                // Full-screen states clear everything. The panel states below draw over the last
                // game frame still in the buffer, which tick never clears.
                clearScreen();
                for(int i = 0; i < menuItems.length; i++)
                {
                    drawItem(menuItems[i], i, 60);
                }
                drawSoftKeys("确定", null);
                break;

            case CHALLENGE:
                clearScreen();
                drawCentered("挑战模式", 20, 0xffffff);
                for(int i = 0; i < 6; i++)
                {
                    drawItem((openedStages & 1 << i) != 0 ? "第" + (i + 1) + "关" : "第" + (i + 1) + "关 (未开启)", i, 50);
                }
                drawSoftKeys("确定", "返回");
                break;

            case MORE_GAMES:
                clearScreen();
                MoreGameScreen.paint(0xffffff);
                drawSoftKeys("下载", "返回");
                break;

            case LOADING:
                clearScreen();
                drawCentered("载入中...", 100, 0xffffff);
                // Bar width runs from 0 to 200 px as loadStep goes from 0 to 10.
                DrawUtil.fillRect(60, 130, 200 * loadStep / 10, 6, 0xffffff);
                break;

            case PLAY:
                if(inHelpScroll)
                {
                    clearScreen();
                    for(int i = 0; i < helpScrollLines.length; i++)
                    {
                        DrawUtil.drawText(helpScrollLines[i], Constants.sideMargin, scrollY + i * (Constants.fontHeight + 1), 0xffffff);
                    }
                    break;
                }
                GameScene.renderScene();
                // Counts only rendered play frames; help scrolling and menus do not advance it.
                frameCount++;
                break;

            case PAUSE:
                drawPanel("暂停");
                drawItem(pauseItems[0], 0, 80);
                drawItem(pauseItems[1] + (autoHpBottle ? " 开" : " 关"), 1, 80);
                drawItem(pauseItems[2] + (autoMpBottle ? " 开" : " 关"), 2, 80);
                drawItem(pauseItems[3], 3, 80);
                drawSoftKeys("确定", "返回");
                break;

            case SHOP:
                drawPanel("商店");
                drawItem(fullUnlocked ? shopItems[0] + " (已拥有)" : shopItems[0], 0, 80);
                drawItem(shopItems[1], 1, 80);
                drawItem(extraUnlocked ? shopItems[2] + " (已拥有)" : shopItems[2], 2, 80);
                drawSoftKeys("购买", "返回");
                break;

            case TRIAL_END:
                drawPanel("试玩结束");
                drawCentered("购买完整版后", 90, 0xffffff);
                drawCentered("可继续游戏", 110, 0xffffff);
                drawSoftKeys("确定", null);
                break;

            case BUY:
                drawPanel("购买");
                drawCentered(shopItems[purchaseMode], 90, 0xffff00);
                if(payFailed)
                {
                    drawCentered("购买未成功", 120, 0xffffff);
                    drawSoftKeys("确定", null);
                } else
                {
                    drawCentered("确定购买吗?", 120, 0xffffff);
                    drawSoftKeys("确定", "取消");
                }
                break;

            case GAME_OVER:
                clearScreen();
                drawCentered("游戏结束", 50, 0xff0000);
                for(int i = 0; i < gameOverItems.length; i++)
                {
                    drawItem(gameOverItems[i], i, 100);
                }
                drawSoftKeys("确定", null);
                break;

            case RESULT:
                clearScreen();
                // Success requires a living hero and time still left; otherwise the failure text
                // is shown.
                drawCentered(!GameScene.hero.dead && GameScene.timeLeftUnits > 0 ? "挑战成功" : "挑战失败", 70, 0xffff00);
                drawCentered("剩余时间 " + GameScene.timerText, 110, 0xffffff);
                drawSoftKeys("确定", null);
                break;
        }
    }

    static void clearScreen()
    {
        DrawUtil.fillRect(0, 0, 320, 240, 0);
    }

    // 游戏画面上的窗口
    static void drawPanel(String title)
    {
        DrawUtil.fillRect(40, 30, 240, 180, 0);
        // Width and height are one less than the fill, so the outline lies inside the black panel.
        DrawUtil.drawRect(40, 30, 239, 179, 0xffffff);
        drawCentered(title, 40, 0xffffff);
        // Blanks the bottom strip so the soft-key labels stay readable over the game picture.
        DrawUtil.fillRect(0, 240 - Constants.fontHeight - 4, 320, Constants.fontHeight + 4, 0);
    }

    static void drawCentered(String text, int y, int color)
    {
        // A 100 px wide text starts at x = 110.
        DrawUtil.drawText(text, (320 - DrawUtil.stringWidth(text)) / 2, y, color);
    }

    static void drawItem(String text, int index, int y)
    {
        // Rows are fontHeight + 8 apart, and the row under the cursor is drawn yellow.
        drawCentered(text, y + index * (Constants.fontHeight + 8), index == cursor ? 0xffff00 : 0xffffff);
    }

    // 底行的软键文字
    static void drawSoftKeys(String left, String right)
    {
        int y = 240 - Constants.fontHeight - 2;
        if(left != null)
        {
            DrawUtil.drawText(left, 2, y, 0xffffff);
        }
        if(right != null)
        {
            // Right-aligned so the label ends 2 px from the right edge.
            DrawUtil.drawText(right, 318 - DrawUtil.stringWidth(right), y, 0xffffff);
        }
    }

    public static void drawSpriteFrame(Sprite panel)
    {
        drawSoftKeys("确定", "取消");
    }

    protected void paint(Graphics g)
    {
        // Only copies the finished buffer; all drawing happens in tick.
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
