package com;

import engine2.AnimationSet;
import engine2.Sprite;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// SKELETON: members only, the behaviour is still to be written
public final class MainCanvas extends Canvas implements Runnable
{
    public static AnimationSet ksSprites;
    public static Sprite shopSprite;
    public static int frameCount;
    public static int scrollY;
    public static boolean inHelpScroll;
    public static String [] helpScrollLines;
    public static boolean returnAfterHelp;
    public static int pendingShopPage = -1;

    public static boolean fullUnlocked;
    public static boolean prevUnlocked;
    public static boolean extraUnlocked;
    public static boolean storyMode;
    public static int purchaseMode;
    public static int purchasedMoney;
    public static boolean soundToggle;
    public static boolean musicToggle;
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

    public static boolean isJustPressed(int mask) { return false; }
    public static boolean isHeld(int mask) { return false; }
    public static void changeState(int state, boolean a, boolean b, boolean c) { }
    public static void switchState(int state, boolean a) { }
    public static void pushStateKeepStack(int state, boolean a, boolean b, boolean c) { }
    public static void unlockLevel(int stage) { }
    public static void saveData() { }
    public static void drawSpriteFrame(Sprite panel) { }

    protected void paint(Graphics g) { }
    public void run() { }
}
