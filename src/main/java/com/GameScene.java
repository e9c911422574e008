/*
 * Holds one playable scene as static state and drives it. loadStage builds everything in ten
 * numbered steps and enterScene swaps maps. updateScene advances scripts, actors, effects, warps
 * and the stage timer; renderScene and drawSpriteLayers paint the frame; handleInput routes keys
 * to the hero, the map or menus. Map records arrive from TileMap as short[] arrays in spawnEntries
 * and entities and are replaced in place by actor objects. Short-lived visuals live in fixed int
 * tables, where -1 in column 0 marks a free row. Per-scene progress (spawnRecords, pendingSpawns,
 * sceneState) survives scene changes and is saved to and read back from two record stores in one
 * fixed field order.
 */
package com;

import engine2.Sprite;
import engine2.TileMap;
import java.util.Vector;
import script.ScriptManager;
import util.Constants;
import util.DrawUtil;
import util.RecordStorage;

/**
 * Every member is static, so creating an instance only constructs a ScriptExecutor; all scene data
 * lives in the class fields below.
 */
public final class GameScene
{
    public static Vector tileRecords = new Vector();
    /**
     * Filled with short[] records by TileMap's map loaders. spawnSceneObjects turns each one into
     * an Actor in place, and drawSpriteLayers treats these as the first entryCount entries of one
     * combined index range placed ahead of entities.
     */
    public static Vector spawnEntries = new Vector();
    /**
     * Starts as short[] records (type, x, y, state, sequence, frame) and is converted in place by
     * spawnSceneObjects. updateScene sets every actor's slotIndex to its position here on each
     * pass, which queueRemoval and flushRemovals rely on to delete by index.
     */
    public static Vector entities = new Vector();

    /**
     * Cached by drawSpriteLayers: a draw-queue index below entryCount selects spawnEntries, and
     * any larger index selects entities at that index minus entryCount.
     */
    public static int entryCount;
    public static int entityCount;
    /**
     * Rows are [combined sprite index, posY]. The back queue is sorted by posY before painting and
     * the front queue is not, so these sizes cap how many visible sprites fit in one draw.
     */
    public static short [][] drawQueueBack = new short[70][2];
    public static short [][] drawQueueFront = new short[30][2];
    public static byte [][] heroCells;           // spawnEntries 中各对象的 8 像素格坐标

    public static int loadPhase;  // 0 新游戏, 1 读取存档, 2 闯关模式
    /**
     * Vertical origin for the two background sprites. refreshSceneView sets it to minus the map
     * height plus two tiles less 6 pixels, and renderScene adds viewY when painting.
     */
    public static int cameraY;

    public static Sprite bgFarSprite;
    public static Sprite bgNearSprite;

    public static boolean exitsOpen;

    public static int sceneIndex;
    public static int sceneId;

    /**
     * Dialog id taken from column 4 of sceneConfig on the last scene refresh; refreshSceneView
     * starts a dialog only when the new scene's id differs from this one.
     */
    public static int lastLinkedScene;

    /**
     * Zero-based tile column and row where spawnSceneObjects places the hero. When both are zero
     * the hero keeps its current position, which is why warps and triggers subtract 1 from their
     * one-based table values.
     */
    public static int heroInitX;
    public static int heroInitY;
    public static int heroInitSequence;

    /**
     * While fadeOut is set, renderScene keeps the bottom band fully black and walks fadeStep down
     * to 0. Otherwise a positive fadeStep climbs to 10, shrinking the bars, and then resets to 0.
     */
    public static boolean fadeOut;
    public static int fadeStep;

    /**
     * When set, the camera is centred three tiles above the hero, and 4 pixels higher still if
     * heroBobEnabled, instead of on the hero's y.
     */
    public static boolean lowViewport;
    public static boolean sceneDirty;

    public static boolean heroBobEnabled;

    /**
     * One row per scene index. [0] is the far background sequence, where -1 hides both backgrounds
     * and turns on buffered tile drawing. [1] is the near background sequence. [2] is the particle
     * image row, with -1 meaning no particles spawn. [3] is the track passed to DrawUtil.setTrack.
     * [4] is the dialog shown on entry, or -1 for none.
     */
    public static byte [][] sceneConfig = {{-1, 10, -1, 1, -1}, {-1, 10, -1, 2, -1}, {-1, 10, -1, 3, -1}, {-1, 10, -1, 3, -1}};
    public static boolean mapLayer;
    public static boolean timeUp;

    public static boolean overlayShown;
    public static boolean [] saveFlags;
    public static boolean isPaused;
    /**
     * endingActive is raised when the stage ends; updateScene then arms endingTimer and switches
     * to the game-over or result state once it counts down to zero.
     */
    public static boolean endingActive;
    public static int endingTimer;
    public static int extraCount;

    public static int extraTotal;
    public static boolean boundsActive;
    public static int boundMinX;
    public static int boundMaxX;

    public static boolean cutsceneActive;
    /**
     * While fadeOut is also set, updateScene walks the hero and the camera to the right on each
     * update.
     */
    public static boolean heroAutoWalk;
    public static boolean exitBlocked;
    /**
     * Used only by drawBlinkBand in scene index 0: a white band flashes while blinkCountdown is at
     * or below blinkDuration.
     */
    public static int blinkPhase;
    public static int blinkCountdown;
    public static int blinkDuration;

    /**
     * Ids are read with & 0xff, so the byte 230 compares as 230 rather than as a negative number.
     */
    public static byte [] sceneIdTable = {0, 1, 2, (byte)230}; // 场景ID
    /**
     * For each scene index, a list of [hero block number, target scene id byte, one-based column,
     * one-based row, hero sequence]. updateScene enters the target scene when hero.blockNum
     * matches the first value.
     */
    public static byte [][][] sceneTriggers = {{}, {{13, 2, 3, 6, 1}}, {{12, 1, 27, 6, 0}}, {}};
    /**
     * Each row is [source scene id byte, target scene id, one-based column, one-based row, hero
     * sequence]; checkWarpLinks consults it.
     */
    public static byte [][] warpTable = {{1, 2, 6, 6, 1}};                      // 传送数据表
    /**
     * Indexed by currentStageIndex in the timed mode. Each row is [scene id byte, one-based
     * column, one-based row, hero sequence] for the stage start.
     */
    public static byte [][] stepTable = {{(byte)230, 3, 6, 1}};
    public static short [][] enemyStats = {{60, 20, 10, 40, 2, 4, 4, 1, 2}, {60, 20, 10, 40, 2, 4, 4, 1, 2}, {60, 20, 10, 40, 2, 4, 4, 1, 2}, {60, 20, 10, 40, 2, 4, 4, 1, 2}, {60, 20, 10, 40, 2, 4, 4, 1, 2}, {60, 20, 10, 40, 2, 4, 4, 1, 2}, {60, 20, 10, 40, 2, 4, 4, 1, 2}, {60, 20, 10, 40, 2, 4, 4, 1, 2}, {60, 20, 10, 40, 2, 4, 4, 1, 2}, {60, 20, 10, 40, 2, 4, 4, 1, 2}};
    public static int [][] bossStats = {{3, 20, 10, 100}, {3, 20, 10, 100}, {3, 20, 10, 100}, {3, 20, 10, 100}, {3, 20, 10, 100}, {3, 20, 10, 100}, {3, 20, 10, 100}};
    /**
     * For each scene index, a list of [entity type, x, y, sequence] changes that applySpawnRecords
     * applies after spawning. A sequence of -1 deletes the matching entity instead.
     */
    public static int [][][] pendingSpawns;
    /**
     * For each scene index, the item drops recorded on the first visit as [type, x, y, item
     * sequence]. handleItemPickup sets the type to -1, so later visits no longer recreate the
     * collected item.
     */
    public static int [][][] spawnRecords;
    /**
     * Five scene ids, where -1 marks an empty entry. The trigger check in updateScene enters a
     * scene only when it reaches an empty entry before finding the target id.
     */
    public static int [] collectedIds;

    public static byte [][] difficultyScales = {{10, 10, 10, 100}, {10, 10, 10, 100}};
    public static Actor scriptTarget;

    public static Hero hero;
    public static Boss bossActor;
    public static Sprite doorSprite;
    public static Sprite effectSprite;
    public static Sprite hitSprite;
    public static Sprite overlaySprite;

    public static boolean showHud;
    public static int overlayCounter;
    public static int overlayLimit;
    public static int hudX;
    public static int hudY;

    public static int hudAnimSequence;
    public static int hudAnimFrame;

    /**
     * Rows of [sequence, x, y, frame] painted over the HUD by drawOverlays; a row whose sequence
     * is 0 or less is skipped.
     */
    public static int [][] hudIconSlots;

    static
    {
        int[] frameXs = {0, 320, 320, 0};
        int[] frameYs = {TileMap.tileH * 2, TileMap.tileH * 2, 240 - TileMap.tileH * 2 - 80, 240 - TileMap.tileH * 2 - 80};
        int[][] stageSteps = {{1, 2, 7}, {1, 2, 7}, {1, 2, 7}, {1, 2, 23}, {1, 2, 7}, {1, 2, 7}};
    }

    /**
     * Entity types inserted at the head of the front queue. drawSpriteLayers paints the front
     * queue before the depth-sorted back queue.
     */
    public static final int[] pickupActionIds = {25,26,27,28,29,30,31,41,40,32,59,48,46,35,37};
    /**
     * Entity types appended to the end of the front queue without a y key, so they are painted in
     * discovery order before all back-queue sprites.
     */
    public static final int[] blockingIds = {34,36,43,56,58,44,50,52,49,47,64};
    public static final int[] interactIds = {40,43,47,53,62};
    public static final int[] enemyIds = {9,10,11,12,13,14,15,8,16,17,18};
    /**
     * Frame sets released by checkSceneAction when the scene changes from id 84 to id 85.
     */
    public static final int[] chestTypeIds = {25,26,27,28,29,30,31,41,59,46,56,47,9,10,11,12,13,14,15,16,17,18};
    public static final int[] passableIds = {34,44,50,49,52,62}; // 掉落道具可以停留的平台类型

    public static final int[] slideItemIds = {35,37};
    public static int removalCount;
    /**
     * Entity indices waiting for deletion, kept in ascending order by queueRemoval; removalCount
     * is the number of valid entries.
     */
    public static int [] removalQueue;
    public static Sprite projectileSprite;
    public static int checkpointId;

    /**
     * Rows are [sequence, frame, x, y, one-shot flag]. drawSpriteLayers paints and animates each
     * live row and frees it after one draw when the flag is 1.
     */
    public static int [][] projectileSlots;
    /**
     * Effect rows begin [sequence, frame, tick, x, y]. addEffect fills the first free row, and
     * drawSpriteLayers frees it when the sprite's nextFrame reports true.
     */
    public static int [][] spriteSlots;
    /**
     * Rows are [active, x, y, x drift, frame step, frame column]. updateScene moves and spawns
     * them, and drawSpriteLayers blits one 5 by 5 cell for each row.
     */
    public static int [][] particleSlots;
    public static boolean particlesEnabled;
    /**
     * Rows are [value, x, y, width, height, speed, kind]. Speed starts at 7, is subtracted from y
     * and decremented, and the row is freed when speed reaches 0.
     */
    public static int [][] floatingTextSlots;
    /**
     * Two-element buffer passed to DrawUtil.drawDigits: a negative leading entry followed by the
     * value.
     */
    public static int [] floatingTextScratch;
    /**
     * Rows are [item sequence, frame, tick, x, y, picked flag, fall speed]. A picked row is drawn
     * once more and then freed, and a positive fall speed makes the item drop until it lands.
     */
    public static int [][] itemDropSlots;
    /**
     * One shared sprite that is repositioned and re-sequenced for every item-drop row as it is
     * drawn.
     */
    public static Prop pickupSprite;

    public static String [] labelTexts;
    public static byte   [] scratchBytes;
    public static short  [] animTriplet;
    public static short  [] spritePosXY;
    public static byte   [] itemRecords;

    public static short  [] mapOffsets;
    public static short  [][] noticeFrameTwo;
    public static short  [] itemValues = {5, 6, 7, 8, 9, 10, 11, 5, 6, 7, 8, 9, 10, 11, 100, 300, 50, 100};
    public static short  [][] scratchShortTable = {{0, 0, 1}, {0, 0, 1}};
    public static byte   [] scratchBytesB = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};

    /**
     * Maps an item-drop sequence to the action id given to hero.addItem. Ids 18 and 19 add 10 and
     * 100 shield instead, and ids 20 to 24 also run script 0.
     */
    public static int [] itemActionIds = new int[]{14,15,16,17,20,21,22,19,23,25,24,18};
    public static int mapOffsetX; // 地图绘制偏移量
    public static int mapOffsetY; // 地图绘制偏移量
    public static int mapWidth;
    public static int mapHeight;
    public static boolean mapOpen; // 传送地图
    /**
     * Counts down in updateScene once a warp is chosen: at 5 the hero is queued for removal, and
     * at 0 the target scene is entered.
     */
    public static int pendingWarpTimer;
    public static int pendingWarpIndex;
    /**
     * Set when no warpTable row matches the current scene. It switches the map into a selection
     * mode where arrow presses cycle through warp destinations.
     */
    public static boolean warpUnlinked;
    public static boolean heroRemovedForWarp;

    /**
     * Four flags; each pickup whose action id is 23 sets the first one that is still unset.
     */
    public static boolean [] switchFlags;
    /**
     * Position of the hero's 5 by 5 marker on the map, relative to mapOffsetX and mapOffsetY.
     */
    public static int mapHeroCellX;
    public static int mapHeroCellY;
    /**
     * Growth on each side of the pulsing square around the hero marker, cycling from 8 down to 1.
     */
    public static int mapPulse;
    /**
     * One row per scene index: [map group, x, y, width, height]. x and y are read with & 0xff so
     * that 212 stays positive, and only nodes in the current scene's group are drawn.
     */
    public static byte [][] mapNodes = {{0, 0, 0, 85, 14}, {0, 85, 0, 127, 14}, {0, (byte)212, 0, 85, 14}, {2, 0, 0, 42, 14}};                       // 地图节点数据
    /**
     * Scene ids for each group. refreshSceneView sets sceneState to 2 plus the group index for
     * members, and moveMapCursor cycles through group 1.
     */
    public static byte [][] sceneGroups = {{}, {1}, {1}};
    /**
     * One value per scene index: 0 unvisited, 1 visited, 2 and up for group members. drawMap
     * colours each node from this value through getColorForType.
     */
    public static byte [] sceneState;
    /**
     * Scene id that flashes on the map, or -1 for none; it is saved and restored with the scene
     * data.
     */
    public static int targetSceneId;
    public static int nodeX;
    public static int nodeY;
    /**
     * Legend entries for drawMap. Values of 0 and above are sceneState colours, -1 draws the hero
     * marker and -2 the flashing target swatch.
     */
    public static int [] nodeIconTypes = {-1, -2, 5, 3, 4, 6};
    public static String [] buttonLabels = {"当前点","目标点","已破坏","传送点","记录点","异时空"}; // 图例文字
    public static Sprite textPanelSprite;
    /**
     * Filled by textPanelSprite.checkCollision in loadStage. panelSlots holds two groups of x, y,
     * width, height, heroHudSlots five and inventorySlots four, and drawOverlays reads them all.
     */
    public static int [] panelSlots;
    public static int [] heroHudSlots;
    public static int [] inventorySlots;

    /**
     * How many lines fit in the 30-pixel band at the bottom of the screen, with each line taking
     * fontHeight plus one pixel.
     */
    public static final int textLinesPerPage = 30 / (Constants.fontHeight+1);
    public static int textLineY;
    /**
     * While set, renderScene draws textLines one page at a time in the bottom band.
     */
    public static boolean textPanelOpen;
    public static int spareTextA;
    /**
     * 0 draws the text lines in white; any other value draws them in yellow.
     */
    public static int textHighlight;
    public static int textPage; // 多行文字当前页
    public static int textPageCount; // 多行文字页数
    public static String [] textLines; // 文字内容
    public static int hintTimer; // 文字提示 时间
    public static String hintText; // 屏幕提示 文字
    public static boolean hintShowing; // 屏幕提示
    public static Sprite dialogSprite;
    public static boolean dialogOpen;
    public static int dialogStep;
    public static int dialogPhase;
    public static boolean messagePanelOpen;

    public static int [] rankThresholds =            {5000,8000,11000,14000,17000,20000};
    public static int [] stageTimeLimits = {30, 90,75,120,120,120}; //每个关卡的时间限制 单位:秒
    public static int [][] stageTimeTable = {{60,75,75,75,75},{60, 75,75,75,75}};
    /**
     * Index into stepTable and stageTimeLimits in the timed mode (loadPhase 2).
     */
    public static int currentStageIndex;
    /**
     * When positive, the next trigger-driven scene change clears it. Unless fullUnlocked is set,
     * that change also pushes canvas states 14 and 17 and saves.
     */
    public static int pendingSceneRewards;

    /**
     * Remaining stage time. addTime credits 12 units per second and updateScene removes one per
     * update while the timed mode runs; the display multiplies it by 82 to get milliseconds.
     */
    public static int timeLeftUnits;
    /**
     * Five entries [minutes, -12, seconds, -12, hundredths] passed to DrawUtil.drawDigits; the -12
     * entries sit between the number fields.
     */
    public static int [] timerDisplay;
    /**
     * After updateTimerDisplay this holds the same array as timeParts, so it changes whenever
     * splitTime runs again.
     */
    public static int [] timerParts;
    public static String timerText;

    /**
     * True when the scene just refreshed had sceneState 0 before this visit.
     */
    public static boolean heroJustEntered;
    /**
     * While set, the timed-mode countdown in updateScene pauses.
     */
    public static boolean isBusy;
    public static boolean debugDraw = false;
    /**
     * Scene-number entry screen: renderScene shows the typed number, and handleInput reads digit
     * keys and then jumps to the scene with that id.
     */
    public static boolean inputNumberMode = false;
    public static int inputSceneNumber = 0;
    /**
     * View position saved before a shake offset is added and put back after drawing, so the real
     * camera position is unchanged by a shake.
     */
    public static int cameraSavedX;
    public static int cameraSavedY;
    /**
     * shakeFrames is both the remaining duration and the range of the random offset. With
     * shakeDecays it drops by one per render; otherwise it stays until replaced. Mode 0 shakes
     * both axes, 1 only x and 2 only y.
     */
    public static int shakeFrames;
    public static int shakeMode;
    public static boolean shakeDecays;
    public static int cameraCenterX = 0;

    /**
     * Key values for the digits, where the array index is the digit entered.
     */
    public static int [] digitKeyValues = {1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288};
    /**
     * Set by both loadSceneData and syncHeroState from whether the record store opened;
     * restoreHeroState does nothing while it is false.
     */
    public static boolean hasSavedData;
    /**
     * Two lists of up to 50 screen rectangles, drawn in red and in yellow by flushDebugRects;
     * debugRectCounts gives how many entries of each are filled.
     */
    public static int [][][] debugRects = new int[2][50][4];
    public static int [] debugRectCounts = new int[2];
    /**
     * Shared result buffer of splitTime; every call overwrites it.
     */
    public static int [] timeParts = new int[3];

    /**
     * Only constructs a ScriptExecutor; the scene itself is set up through loadStage.
     */
    public GameScene()
    {
        new ScriptExecutor();
    }

    /**
     * Runs all ten loadStage steps in order. Later steps use objects that earlier ones create,
     * such as textPanelSprite from step 3 and the hero built in step 6 and used in steps 7 and 9.
     */
    public static final void loadAllStages()
    {
        for (int i = 0; i < 10; i++)
        {
            loadStage(i);
        }
    }

    public static final void clearBoss()
    {
        bossActor = null;
    }

    /**
     * Performs one step of scene setup, selected by i from 0 to 9; steps 5 and 8 do nothing and
     * other values are ignored. loadPhase chooses between a new game (0), loading the saved game
     * (1) and the timed stage mode (2).
     */
    public static final void loadStage(int i)
    {
        switch(i)
        {
            case 0:
                // hero is cleared before resetSlotTables runs at the end of this step, so the
                // hero's projectile table is not touched here.
                checkpointId = 0;
                pendingSceneRewards = 0;
                hero = null;
                bossActor = null;
                resetSceneState();
                Actor.initActors();
                
                // Shared sprites for item drops, doors, effects, hits and projectiles. The drawing
                // routines reposition these for each slot instead of keeping one sprite per
                // object.
                pickupSprite = new Prop(MainCanvas.ksSprites, 23, false);
                doorSprite = new Sprite(MainCanvas.ksSprites, 61, false);
                effectSprite = new Sprite(MainCanvas.ksSprites, 60, false);
                hitSprite = new Sprite(MainCanvas.ksSprites, 39, false);
                projectileSprite = new Sprite(MainCanvas.ksSprites, 8, false);
                
                
                dialogSprite = new Sprite(MainCanvas.ksSprites, 21, false);
                dialogSprite.setSequenceAt(0, 160, 98);
                // The table sizes cap how many effects, floating numbers, item drops, projectiles
                // and particles can be live at once. The add routines silently drop a request when
                // every row is in use.
                spriteSlots = new int[30][6];
                floatingTextSlots = new int[10][7];
                floatingTextScratch = new int[2];
                itemDropSlots = new int[15][7];
                projectileSlots = new int[5][6];
                switchFlags = new boolean[4];
                saveFlags = new boolean[7];
                particleSlots= new int[40][6];
                // The per-scene arrays are sized from sceneIdTable so that every scene index has a
                // state byte and spawn list slots.
                sceneState = new byte[sceneIdTable.length];
                spawnRecords = null;
                pendingSpawns = null;
                spawnRecords = new int[sceneIdTable.length][][];
                pendingSpawns = new int[sceneIdTable.length][][];
                // All five entries start empty (-1).
                collectedIds = new int[5];
                for(int j=0;j<collectedIds.length;j++){
                	collectedIds[j] = -1;
                }
                removalQueue = new int[45];
                // Marks every slot row free, so it must come after the allocations above.
                resetSlotTables();
                break;

            case 1:
                // Clears transient fade, dialog, ending and timer state; timerDisplay and
                // timerParts are reallocated here, before any timer update runs.
                fadeOut = false;
                fadeStep = 0;
                targetSceneId = -1;
                endingActive = false;
                endingTimer = 0;
                heroInitX = 0;
                heroInitY = 0;
                dialogOpen = false;
                dialogStep = 0;
                dialogPhase = 0;
                isBusy = false;
                timerDisplay = new int[5];
                timerParts = new int[3];
                timeLeftUnits = 0;
                break;

            case 2:
                ScriptManager.load();
                ScriptManager.loadStages(null,false);
                break;
            case 3:
                bgFarSprite = new Sprite(MainCanvas.ksSprites, 19, false);
                bgFarSprite.selectSequence(0);
                bgNearSprite = new Sprite(MainCanvas.ksSprites, 20, false);
                bgNearSprite.selectSequence(0);
                textPanelSprite = new Sprite(MainCanvas.ksSprites,   69, false);
                textPanelSprite.setSequenceAt(0, 160, 120);
                // Each checkCollision call fills an array with rectangles, using argument 4, 5 or
                // 7. drawOverlays reads them as groups of x, y, width, height, so the array
                // lengths fix the group counts at 5, 2 and 4.
                heroHudSlots = new int[20];
                textPanelSprite.checkCollision(heroHudSlots,   4);
                panelSlots = new int[8];
                textPanelSprite.checkCollision(panelSlots,    5);
                inventorySlots = new int[16];
                textPanelSprite.checkCollision(inventorySlots,  7);
                break;

            case 4:
                // New game: starts in scene id 0 and looks up its index, leaving sceneIndex
                // unchanged if id 0 were absent.
                if(loadPhase == 0)
                {
                    sceneId = 0;
                    for(int k = 0; k < sceneIdTable.length; k++)
                    {
                        if(sceneId == (sceneIdTable[k] & 0xff))
                        {
                            sceneIndex = k;
                            break;
                        }
                    }
                    break;
                }
                // Load game: restores the scene index and id from the data store. When no save
                // exists it falls back to a new-game start, so steps 6 and 9 then take the
                // new-game path.
                if(loadPhase == 1)
                {
                    loadSceneData(true);
                    if(!hasSavedData)
                    {
                        sceneId = 0;
                        sceneIndex = 0;
                        loadPhase = 0;
                    }
                    break;
                }
                // Timed mode: reads the saved progress but takes its start scene from stepTable
                // for the current stage.
                if(loadPhase == 2)
                {
                    loadSceneData(false);
                    sceneId = stepTable[currentStageIndex][0] & 0xff;
                    sceneIndex = findSceneIndexById(sceneId);
                }
                break;


            case 5:			
				break;

            case 6:
                // Loads the scene's map into the three lists and sets a 320 by 210 viewport,
                // leaving the 30-pixel band below for text.
                TileMap.loadMap(sceneIndex, tileRecords, spawnEntries, entities);
                TileMap.setViewport(0, 0, 320, 210);
                TileMap.enableBufferedDraw();

                // A new hero is created each time this step runs; only the load and timed modes
                // restore saved position, equipment and stats into it.
                hero = new Hero(MainCanvas.ksSprites, 0, false);
                hero.init();
                if(loadPhase != 1 && loadPhase != 2)
                {
                    int unusedIndex = 0;
                    heroInitX = 0;
                    boolean flag = false;
                    // Scans the map column by column on a 30-pixel grid and keeps the first cell
                    // whose tile value is 2, 4 or 6 as the hero's start cell; if none matches,
                    // heroInitX stays 0.
                    for(int x = 0; x < TileMap.mapPixelW/30; x++)
                    {
                        for(int y = 0; y < TileMap.mapPixelH/30; y++)
                        {
                            if(TileMap.getTile(x*30, y*30) == 2 || TileMap.getTile(x*30, y*30) == 4  || TileMap.getTile(x*30, y*30) == 6)
                            {
                                heroInitX = x;
                                heroInitY = y;
                                flag = true;
                                break;
                            }
                        }

                        if(flag)
                        {
                            break;
                        }
                    }

                    hero.selectSequence(0);
                } else
                {
                    hero.selectSequence(0);
                    // Load and timed modes restore the saved position, sequence, equipment and
                    // stats instead of scanning.
                    restoreHeroState();
                }
                // Spawns the map's objects and places the hero, so it needs the hero created
                // above.
                refreshSceneView();
                break;

            case 7:				
				// Preloads images and sprite frames before play starts. The two guarded groups
				// below are skipped only for timed stage index 5, and the final group is loaded
				// only for a new game.
				DrawUtil.ensureImage(16);
				DrawUtil.ensureImage(3);
				DrawUtil.ensureImage(4);
				DrawUtil.ensureImage(5);
				DrawUtil.ensureImage(8);
				DrawUtil.ensureImage(12);
				DrawUtil.ensureImage(13);
				DrawUtil.ensureImage(14);
				DrawUtil.ensureImage(20);
				DrawUtil.ensureImage(19);
                textPanelSprite.refreshFrame(0);
                textPanelSprite.refreshFrame(1);
                textPanelSprite.refreshFrame(3);
                textPanelSprite.refreshFrame(3);
                hero.refreshFrame(0);
                hero.refreshFrame(40);

                if(loadPhase != 2 || currentStageIndex != 5)
                {
                    MainCanvas.ksSprites.loadFrame(42);
                    MainCanvas.ksSprites.loadFrame(66);
                    MainCanvas.ksSprites.loadFrame(8);
                    MainCanvas.ksSprites.loadFrame(15);
                    MainCanvas.ksSprites.loadFrame(12);
                    MainCanvas.ksSprites.loadFrame(11);
                    MainCanvas.ksSprites.loadFrame(10);
                    MainCanvas.ksSprites.loadFrame(14);
                    MainCanvas.ksSprites.loadFrame(17);
                    MainCanvas.ksSprites.loadFrame(18);
                    MainCanvas.ksSprites.loadFrame(25);
                    MainCanvas.ksSprites.loadFrame(26);
                    MainCanvas.ksSprites.loadFrame(36);
                    MainCanvas.ksSprites.loadFrame(37);
                    MainCanvas.ksSprites.loadFrame(41);
                    MainCanvas.ksSprites.loadFrame(70);
                }

                if(loadPhase != 2 || currentStageIndex != 5)
                {
					DrawUtil.ensureImage(7);
	                DrawUtil.ensureImage(6);
	
	                MainCanvas.ksSprites.loadFrame(35);
	                MainCanvas.ksSprites.loadFrame(38);
	                MainCanvas.ksSprites.loadFrame(21);
	                MainCanvas.ksSprites.loadFrame(9);
	                MainCanvas.ksSprites.loadFrame(43);
	                effectSprite.refreshFrame(7);
                }

                if(loadPhase == 0)
                {
                	MainCanvas.ksSprites.loadFrame(22);
                    MainCanvas.ksSprites.loadFrame(40);
                    MainCanvas.ksSprites.loadFrame(32);
                    MainCanvas.ksSprites.loadFrame(61);				
					TileMap.loadImage(4);
	                TileMap.loadImage(5);
	                MainCanvas.ksSprites.loadFrame(29);
	                MainCanvas.ksSprites.loadFrame(30);
	                MainCanvas.ksSprites.loadFrame(62);
	                TileMap.loadImage(6);
					TileMap.loadImage(7);
	                TileMap.loadImage(8);
					TileMap.loadImage(9);
					TileMap.loadImage(10);
					TileMap.loadImage(11);
					TileMap.loadImage(0);
					TileMap.loadImage(3);
					return;
                }
					break;

            case 8:
                
                break;

            case 9:
                // Timed mode: copies hp and energy into lastHp and lastEnergy, refills both,
                // places the hero at the stage's start cell from stepTable and credits the stage's
                // time limit.
                if(loadPhase == 2)
                {
                    hero.lastHp = hero.hp;
                    hero.lastEnergy = hero.energy;
                    hero.hp = hero.maxHp;
                    hero.energy = hero.maxEnergy;

                    // Converts the one-based column and row to pixels at the tile's horizontal
                    // middle and 4 pixels below its top; for example, column 3 gives 2 * tileW +
                    // tileW / 2.
                    hero.setSequenceAt(stepTable[currentStageIndex][3], (stepTable[currentStageIndex][1]-1) * TileMap.tileW + TileMap.tileW / 2, (stepTable[currentStageIndex][2]-1) * TileMap.tileH + 4);
                    // Centres the camera one tile (measured with tileH) left of the hero for even
                    // sequences and right of it for odd ones, as refreshSceneView does.
                    TileMap.centerView(hero.sequence % 2 == 0 ? hero.posX - TileMap.tileH * 1 : hero.posX + TileMap.tileH * 1,
                            lowViewport ? hero.posY - TileMap.tileH * 3 - (heroBobEnabled ? 4 : 0) : hero.posY);
                    addTime(stageTimeLimits[currentStageIndex], false, 0, 0);
                    // Every stage after the first opens with effect 37. updateScene skips the rest
                    // of its work while that effect plays, and handleInput ignores keys until
                    // updateScene clears cutsceneActive.
                    if(currentStageIndex > 0)
                    {
                        cutsceneActive = true;
                        addEffect(37, 160, 120);
                    }
                }
                if(MainCanvas.extraUnlocked)
                {
                    hero.equipBest();
                }
                // Runs script 4 for the starting scene, the same hook that enterScene runs on
                // scene changes.
                ScriptExecutor.runScriptWith1(4,sceneId);
                break;

            default:
                break;
        }
    }

    /**
     * Frees every row of the five slot tables, and the hero's projectile rows when a hero exists,
     * by writing -1 into column 0. Other columns keep stale values, which the add routines
     * overwrite.
     */
    public static final void resetSlotTables()
    {
        for(int i = 0; i < spriteSlots.length; i++)
        {
            spriteSlots[i][0] = -1;
        }

        for(int j = 0; j < particleSlots.length; j++)
        {
            particleSlots[j][0] = -1;
        }

        for(int k = 0; k < floatingTextSlots.length; k++)
        {
            floatingTextSlots[k][0] = -1;
        }

        for(int l = 0; l < projectileSlots.length; l++)
        {
            projectileSlots[l][0] = -1;
        }

        for(int i1 = 0; i1 < itemDropSlots.length; i1++)
        {
            itemDropSlots[i1][0] = -1;
        }

        if(hero != null)
        {
            for(int j1 = 0; j1 < hero.projectiles.length; j1++)
            {
                hero.projectiles[j1][0] = -1;
            }
        }
    }

    /**
     * Clears per-scene flags before a scene is built. bossActor is dropped here, so a boss exists
     * only if the new map spawns one, and exitsOpen is set back to true.
     */
    public static final void resetSceneState()
    {
        bossActor = null;
        heroBobEnabled = false;
        timeUp = false;
        mapLayer = false;
        overlayShown = false;
        heroRemovedForWarp = false;
        hintTimer = 0;
        hintShowing = false;
        exitsOpen = true;
        boundsActive = false;
        shakeFrames = 0;
    }

    /**
     * Releases images tied to the scene being left, chosen by the pair of the current sceneId and
     * the incoming newSceneId, so it must run before sceneId is updated. A destination id of 230
     * or more also drops all tile images and frame sets 62 to 68.
     */
    public static final void checkSceneAction(int newIndex, int newSceneId)
    {
        if(sceneId == 2 && newSceneId == 3)
        {
        	MainCanvas.ksSprites.releaseFrameImages(29);
            MainCanvas.ksSprites.releaseFrameImages(22);
            MainCanvas.ksSprites.releaseFrameImages(40);
            TileMap.releaseImages(new int[] {
                    4, 5, 6, 7, 8
            });
        } else
        if((sceneId == 100 || sceneId == 111) && newSceneId == 5)
        {
			MainCanvas.ksSprites.releaseFrameImages(62);
            TileMap.releaseImages(new int [] {
                    0, 3
            });
        } else
        if((sceneId == 120 || sceneId == 130) && newSceneId == 24)
        {
        	MainCanvas.ksSprites.releaseFrameImages(63);
            TileMap.releaseImages(new int [] {
                    21, 22, 23
            });
        } else
        if((sceneId == 140 || sceneId == 151) && newSceneId == 60)
        {
        	MainCanvas.ksSprites.releaseFrameImages(64);
            TileMap.releaseImages(new int [] {
                    2, 1
            });
        } else
        if((sceneId == 160 || sceneId == 172) && newSceneId == 72)
        {
        	MainCanvas.ksSprites.releaseFrameImages(65);
            TileMap.releaseImages(new int [] {
                    24, 25, 26
            });
        } else
        if(sceneId == 84 && newSceneId == 85)
        {
        	MainCanvas.ksSprites.releaseFramesImages(chestTypeIds);
            TileMap.releaseImagesExcept(new int [] {
                    6, 7, 8
            });
        }
        if(newSceneId >= 230)
		{
			TileMap.releaseAllImages();
			MainCanvas.ksSprites.releaseFramesImages(new int[]{62, 63, 64, 65, 66, 67, 68});
		}

    }

    public static final void enterScene(int newIndex)
    {
        // Called while the old sceneId is still set, so checkSceneAction can tell which images the
        // outgoing scene used.
        checkSceneAction(newIndex, sceneIdTable[newIndex] & 0xff);
        resetSceneState();
        sceneIndex = newIndex;
        sceneId = sceneIdTable[sceneIndex] & 0xff;
        resetSlotTables();
        // Actor tables are reset before the map load refills the three lists that refreshSceneView
        // turns into actors.
        Actor.resetActors();
        TileMap.loadMapFile(sceneIndex, tileRecords, spawnEntries, entities);
        refreshSceneView();
        hero.resetState();
		// Script 4 runs only for scene ids below 180; a true result also stops the hero's
		// rotation.
		if(sceneId < 180)
		{
	        if(ScriptExecutor.runScriptWith1(4,sceneId))
	        {
	            hero.rotationState = 0;
	            hero.rotation = false;
	        }
		}
    }

    /**
     * Spawns the scene's objects, centres the camera on the hero and records the visit in
     * sceneState. It then applies the backgrounds, track, entry dialog and tile buffering from
     * sceneConfig.
     */
    public static final void refreshSceneView()
    {
        spawnSceneObjects();
        TileMap.centerView(hero.sequence % 2 == 0 ? hero.posX - TileMap.tileH * 1 : hero.posX + TileMap.tileH * 1, lowViewport ? hero.posY - TileMap.tileH * 3 - (heroBobEnabled ? 4 : 0) : hero.posY);
        // sceneState is still 0 here on a first visit. spawnSceneObjects above used that old value
        // to choose between recording and replaying item drops, so this update must stay after it.
        heroJustEntered = sceneState[sceneIndex] == 0;        
        sceneState[sceneIndex] = 1;
        
        // Group membership overrides the visited mark with 2 plus the group index, and a scene
        // listed in several groups keeps the last match; for example, id 1 appears in groups 1 and
        // 2 and ends with state 4.
        for(int i = 0; i<sceneGroups.length;i++)
        {
        	for(int j = 0; j<sceneGroups[i].length;j++)
            {
            	if(sceneId == (sceneGroups[i][j] & 0xff))
                {
                	sceneState[sceneIndex] = (byte)(2+i);
                }
			}
			
		}
		
		
        bgFarSprite.selectSequence(sceneConfig[sceneIndex][0]);
        bgNearSprite.selectSequence(sceneConfig[sceneIndex][1]);
        cameraY = -TileMap.mapPixelH + (TileMap.tileH * 2 - 6);
        DrawUtil.setTrack(sceneConfig[sceneIndex][3],-1);

        if(lastLinkedScene != sceneConfig[sceneIndex][4] && sceneConfig[sceneIndex][4] > -1 && sceneId < 180)
        {
            startDialog(sceneConfig[sceneIndex][4]);
        }
        lastLinkedScene = sceneConfig[sceneIndex][4];
        // A far background sequence of -1 means no background sprites. The tile layer is then
        // drawn buffered over background 0 and marked dirty so that it redraws.
        if(sceneConfig[sceneIndex][0] > -1)
        {
            TileMap.setBuffered(false);
        } else
        {
            TileMap.setBackground(0);
            TileMap.markDirty();
            TileMap.setBuffered(true);
        }
        particlesEnabled = true;
    }

    /**
     * Converts the map's records into live objects. Each spawnEntries record becomes an Actor, and
     * each entities record becomes an item drop, Prop, Enemy, Actor2, Boss or plain Actor
     * according to its type in data[0]. Afterwards it places the hero, appends it to entities and
     * applies the scene's pendingSpawns changes.
     */
    public static final void spawnSceneObjects()
    {
        // heroCells gets one row per spawn entry, holding its position in 8-pixel cells masked to
        // the low 8 bits; for example, x 1000 gives 125.
        heroCells = new byte[spawnEntries.size()][2];
        entryCount = spawnEntries.size();
        for(int i = 0; i < spawnEntries.size(); i++)
        {
            short[] data = (short[])spawnEntries.elementAt(i);
            Actor actor;
            (actor = new Actor(MainCanvas.ksSprites, data[0], false)).selectSequence(data[4]);
            actor.setPosition(data[1], data[2]);
            // Records are replaced in place, so spawnEntries holds Actors from here on and a
            // second pass over the same list would fail the short[] cast.
            spawnEntries.setElementAt(actor, i);
            heroCells[i][0] = (byte)((actor.posX) / 8 & 0xff);
            heroCells[i][1] = (byte)((actor.posY) / 8 & 0xff);
        }

        for(int i = 0; i < entities.size(); i++)
        {
            short[] data = (short[])entities.elementAt(i);
            switch(data[0])
            {
                case 23:
                    // Type 23 records become item drops snapped to the tile grid: x moves to the
                    // tile's left edge plus 16 and y to the tile's top plus 4. For example, x = 2
                    // * tileW + 5 becomes 2 * tileW + 16.
                    int itemX = data[1] - data[1] % TileMap.tileW + 16;
                    int itemY = data[2] - data[2] % TileMap.tileH + 4;
                    // On a revisit, only stored records whose type is still 23 are dropped again;
                    // a pickup sets the stored type to -1, so collected items stay gone. On the
                    // first visit every item is recorded and dropped.
                    if(sceneState[sceneIndex] != 0)
                    {
                        for(int j = 0; j < spawnRecords[sceneIndex].length; j++)
                        {
                            if(spawnRecords[sceneIndex][j][0] == data[0] && spawnRecords[sceneIndex][j][1] == itemX && spawnRecords[sceneIndex][j][2] == itemY && spawnRecords[sceneIndex][j][3] == data[4])
                            {
                                addItemDrop(data[4], itemX, itemY);
                                break;
                            }
                        }
                    } else
                    {
                        // Grows the scene's record list by one, copying the old rows into a new
                        // array each time.
                        if(spawnRecords[sceneIndex] == null)
                        {
                            spawnRecords[sceneIndex] = new int[1][];
                            spawnRecords[sceneIndex][0] = new int[] {
                                    data[0], itemX, itemY, data[4]
                            };
                        } else
                        {
                            int tempArr[][] = spawnRecords[sceneIndex];
                            spawnRecords[sceneIndex] = new int[spawnRecords[sceneIndex].length + 1][];
                            for(int j = 0; j < tempArr.length; j++)
                            {
                                spawnRecords[sceneIndex][j] = tempArr[j];
                            }

                            spawnRecords[sceneIndex][spawnRecords[sceneIndex].length - 1] = new int[] {
                                    data[0], itemX, itemY, data[4]
                            };
                        }
                        addItemDrop(data[4], itemX, itemY);
                    }
                    // The record leaves entities, and i steps back so that the element which slid
                    // into this position is not skipped.
                    entities.removeElementAt(i);
                    i--;
                    break;

                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 35:
                case 36:
                case 37:
                case 38:
                case 40:
                case 41:
                    // Props keep the record's own position and start at frame data[5].
                    Prop sprite;
                    
                    (sprite = new Prop(MainCanvas.ksSprites, data[0], false)).selectSequence(data[4]);
                    sprite.setFrame(data[5]);
                    sprite.setPosition(data[1], data[2]);
                    sprite.setupActor();
                    sprite.init();
                    entities.setElementAt(sprite, i);
                    break;

                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    Enemy enemy;
                    
                    (enemy = new Enemy(MainCanvas.ksSprites, data[0], false)).selectSequence(data[4]);
                    // Enemies are snapped to the tile grid the same way as item drops.
                    enemy.setPosition(data[1] - data[1] % TileMap.tileW + 16, data[2] - data[2] % TileMap.tileH + 4);
                    enemy.setupActor();
                    enemy.init();
                    entities.setElementAt(enemy, i);
                    break;
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 57:
                case 58:
                case 59:
                    // These types become Actor2 objects whose starting state is data[3].
                    spawnSpecialEntity(data, i);                    
                    break;
                case 56:
                    spawnSpecialEntity(data, i);
                    break;
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                    // Boss types are stored both in entities and in bossActor, which drawOverlays
                    // uses for the health bar; a second boss record would replace bossActor.
                    bossActor = new Boss(MainCanvas.ksSprites, data[0], false);
                    bossActor.selectSequence(data[4]);
                    bossActor.setPosition(data[1], data[2]);
                    bossActor.setupActor();
                    bossActor.init();
                    entities.setElementAt(bossActor, i);
                    break;

                default:
                {
                    spawnBasicEntity(data, i);
                }
            }
        }

        // Places the hero when either heroInitX or heroInitY is non-zero: first at the tile's
        // horizontal middle, 4 pixels below its top, then snapped to the tile's left edge plus 16.
        if(heroInitX != 0 || heroInitY != 0)
        {
            hero.setSequenceAt(0 + heroInitSequence, heroInitX * TileMap.tileW + TileMap.tileW / 2, heroInitY * TileMap.tileH + 4);
            hero.posX = (short)(hero.posX - hero.posX % TileMap.tileW + 16);
            hero.posY = (short)(hero.posY - hero.posY % TileMap.tileH + 4);
        }

        // The hero is appended after all map entities, and applySpawnRecords runs only once it is
        // in entities, so its removals and sequence changes see the full list.
        hero.setupActor();
        entities.addElement(hero);
        applySpawnRecords();
    }

    /**
     * Builds an Actor2 from a map record, using data[4] as the sequence, data[5] as the frame,
     * data[1] and data[2] as the position and data[3] as the state passed to enterState. It then
     * replaces the record at index.
     */
    public static final void spawnSpecialEntity(short [] data, int index)
    {
		Actor2 specialActor = new Actor2(MainCanvas.ksSprites, data[0], false);
    	
        specialActor.selectSequence(data[4]);
        specialActor.setFrame(data[5]);
        specialActor.setPosition(data[1], data[2]);
        specialActor.setupActor();
        specialActor.enterState(data[3]);
        entities.setElementAt(specialActor, index);
    }

    /**
     * Fallback for types without their own case: a plain Actor with sequence data[4] at data[1],
     * data[2], replacing the record at index.
     */
    public static final void spawnBasicEntity(short [] data, int index)
    {
    	Actor actor;
        (actor = new Actor(MainCanvas.ksSprites, data[0], false)).selectSequence(data[4]);
        actor.setPosition(data[1], data[2]);
        actor.setupActor();
        entities.setElementAt(actor, index);
    }

    /**
     * Returns the first entity whose dataIndex equals type, or null. Every element is cast to
     * Actor, so this works only after spawnSceneObjects has converted the records.
     */
    public static final Actor findEntityByType(int type)
    {
    	Actor actor;
        for(int i = 0; i < entities.size(); i++)
        {
            if((actor = (Actor)entities.elementAt(i)).dataIndex == type)
            {
                return actor;
            }
        }

        return null;
    }

    /**
     * Returns the first entity of entityType whose position falls in tile (cellX, cellY), or null;
     * applySpawnRecords passes pixel positions divided by the tile size.
     */
    public static final Actor findEntityAt(int entityType, int cellX, int cellY)
    {
    	Actor actor;
        for(int i = 0; i < entities.size(); i++)
        {
            if((actor = (Actor)entities.elementAt(i)).posX / TileMap.tileW == cellX && actor.posY / TileMap.tileH == cellY && actor.dataIndex == entityType)
            {
                return actor;
            }
        }

        return null;
    }

    /**
     * Negative indices give null; any other index goes straight to Vector.elementAt, which throws
     * when it is out of range.
     */
    public static final Actor getEntityAt(int index)
    {
        if(index < 0)
        {
            return null;
        } else
        {
            return (Actor)entities.elementAt(index);
        }
    }

    /**
     * Inserts index while keeping the queue ascending: the new value starts at the end and swaps
     * with each larger earlier entry, so [2, 5] plus 3 becomes [2, 3, 5].
     */
    public static final void queueRemoval(int index)
    {
        removalQueue[removalCount] = index;
        if(removalCount > 0)
        {
            for(int j = 0; j < removalCount; j++)
            {
                if(removalQueue[j] > removalQueue[removalCount])
                {
                    int tmp = removalQueue[j];
                    removalQueue[j] = removalQueue[removalCount];
                    removalQueue[removalCount] = tmp;
                }
            }

        }
        removalCount++;
    }

    /**
     * Deletes queued entities from the highest index down so that lower indices stay valid. After
     * each removal it decrements slotIndex for every later entity to match its new position;
     * removing 3 and then 1 from six entities leaves slots 0 to 3 numbered correctly.
     */
    public static final void flushRemovals()
    {
        for(int i = removalCount - 1; i >= 0; i--)
        {
            // Actor.removeActor gets the index before the element leaves entities.
            Actor.removeActor(removalQueue[i]);
            entities.removeElementAt(removalQueue[i]);
            for(int j = removalQueue[i]; j < entities.size(); j++)
            {
                Actor actor = (Actor)entities.elementAt(j);
                actor.slotIndex--;
            }

        }

        removalCount = 0;
    }

    /**
     * Collects every live item drop whose box overlaps the rectangle (x, y, w, h); a drop's box
     * spans 9 pixels either side of its x and 18 pixels up from its y. Collected rows are flagged
     * rather than freed, so drawSpriteLayers draws them once more before clearing them.
     */
    public static final void handleItemPickup(int x, int y, int w, int h)
    {
        for(int j = 0; j < itemDropSlots.length; j++)
        {
            if(itemDropSlots[j][0] <= -1 || x + w < itemDropSlots[j][3] - 9 || y + h < itemDropSlots[j][4] - 18 || x > itemDropSlots[j][3] + 9 || y > itemDropSlots[j][4])
            {
                continue;
            }
            itemDropSlots[j][5] = 1;
            // Action ids 18 and 19 add 10 and 100 shield with a floating number; all other ids
            // become inventory items through hero.addItem.
            if(itemActionIds[itemDropSlots[j][0]] == 18)
            {
				hero.shield+=10;
				addFloatingText(1, 10, x + w / 2, y + h / 2, w / 2, h / 2);
            } else if(itemActionIds[itemDropSlots[j][0]] == 19)
            {
				hero.shield+=100;
				addFloatingText(1, 100, x + w / 2, y + h / 2, w / 2, h / 2);
            }else {
                hero.addItem(itemActionIds[itemDropSlots[j][0]], 1);
            }
            addEffect(5, itemDropSlots[j][3], itemDropSlots[j][4] - 9);
            // For action ids 20 to 24, script 0 runs with the item's key index and the hero's new
            // count of that item.
            if(itemActionIds[itemDropSlots[j][0]] >= 20 && itemActionIds[itemDropSlots[j][0]] <= 24 )
            {
                ScriptExecutor.runScriptWith2(0, ScriptExecutor.toKeyIndex(itemActionIds[itemDropSlots[j][0]]), hero.getItemCount(itemActionIds[itemDropSlots[j][0]]));
            }
            if(itemActionIds[itemDropSlots[j][0]] == 23)
            {
                for(int i = 0; i < switchFlags.length; i++)
                {
                    if(!switchFlags[i])
                    {
                        switchFlags[i] = true;
                        hintTimer = 0;
                        break;
                    }
                }

            }
            // Marks the matching spawn record as collected by setting its type to -1, matched on
            // position and item sequence, so spawnSceneObjects does not recreate it.
            if(spawnRecords[sceneIndex] != null)
            {
                for(int i = 0; i < spawnRecords[sceneIndex].length; i++)
                {
                    if(itemDropSlots[j][3] == spawnRecords[sceneIndex][i][1] && itemDropSlots[j][4] == spawnRecords[sceneIndex][i][2] && itemDropSlots[j][0] == spawnRecords[sceneIndex][i][3])
                    {
                        spawnRecords[sceneIndex][i][0] = -1;
                    }
                }

            }
        }

    }

    /**
     * Takes the first free row and starts the animation at frame 0 with a fall speed of 6; if
     * every row is in use, the drop is discarded.
     */
    public static final void addItemDrop(int itemIdx, int dropX, int dropY)
    {
        for(int j = 0; j < itemDropSlots.length; j++)
        {
            if(itemDropSlots[j][0] == -1)
            {
                itemDropSlots[j][0] = itemIdx;
                itemDropSlots[j][1] = 0;
                itemDropSlots[j][2] = 0;
                itemDropSlots[j][3] = dropX;
                itemDropSlots[j][4] = dropY;
                itemDropSlots[j][5] = 0;
                itemDropSlots[j][6] = 6;
                break;
            }
        }

    }

    /**
     * Starts effect sequence effectIdx at (x, y) in the first free row; when all 30 rows are busy,
     * the effect is dropped.
     */
    public static final void addEffect(int effectIdx, int x, int y)
    {
        for(int j = 0; j < spriteSlots.length; j++)
        {
            if(spriteSlots[j][0] == -1)
            {
                spriteSlots[j][0] = effectIdx;
                spriteSlots[j][1] = 0;
                spriteSlots[j][2] = 0;
                spriteSlots[j][3] = x;
                spriteSlots[j][4] = y;
                spriteSlots[j][5] = 0;
                break;
            }
        }

    }

    /**
     * True while any row is playing effectIdx; updateScene polls this to wait for effects 37 and
     * 13 to finish.
     */
    public static final boolean hasEffect(int effectIdx)
    {
        for(int i = 0; i < spriteSlots.length; i++)
        {
            if(spriteSlots[i][0] == effectIdx)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds a rising number or label in the first free row. kind picks the style drawn by
     * drawSpriteLayers (0 and 1 are digit fonts, 2 is an image strip row), and the row starts with
     * a speed of 7.
     */
    public static final void addFloatingText(int kind, int value, int x, int y, int w, int h)
    {
        for(int i = 0; i < floatingTextSlots.length; i++)
        {
            if(floatingTextSlots[i][0] == -1)
            {
                floatingTextSlots[i][0] = value;
                floatingTextSlots[i][1] = x;
                floatingTextSlots[i][2] = y;
                floatingTextSlots[i][3] = w;
                floatingTextSlots[i][4] = h;
                floatingTextSlots[i][5] = 7;
                floatingTextSlots[i][6] = kind;
                break;
            }
        }

    }

    /**
     * Looks up the current scene in warpTable. A match sets the hero's arrival cell and sequence,
     * arms a 10-step warp timer and plays effect 7. Without a match, the map opens in selection
     * mode with the current scene as the starting choice.
     */
    public static final void checkWarpLinks()
    {
		// The raw signed byte is compared with the signed table byte, so both sides use the same
		// sign.
		byte sceneByte = sceneIdTable[sceneIndex];
        for(int i = 0; i < warpTable.length; i++)
        {
            if(sceneByte == warpTable[i][0])
            {
                heroInitX = warpTable[i][2] - 1;
                heroInitY = warpTable[i][3] - 1;
                heroInitSequence = warpTable[i][4];
                pendingWarpTimer = 10;
                pendingWarpIndex = findSceneIndexById(warpTable[i][1] & 0xff);
                addEffect(7, hero.posX, hero.posY);               
				return;
            }            
			// Reached only after the last row also fails to match, because a match returns
			// earlier.
			if(i == warpTable.length-1){
				warpUnlinked = true;
                pendingWarpIndex = sceneIndex;
				openMap();            
			}          
        }
    }

    /**
     * Linear search for the index of a scene id, comparing table bytes as unsigned; returns -1
     * when the id is absent.
     */
    public static final int findSceneIndexById(int sceneId)
    {
        for(int i = 0; i < sceneIdTable.length; i++)
        {
            if((sceneIdTable[i] & 0xff) == sceneId)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Appends info to the current scene's pendingSpawns list by copying into a list one entry
     * longer. The entry is applied each time the scene's objects are spawned.
     */
    public static final void addSpawnRecord(int info[])
    {
        if(pendingSpawns[sceneIndex] == null)
        {
            pendingSpawns[sceneIndex] = new int[1][];
            pendingSpawns[sceneIndex][0] = info;
        } else
        {
            int tempArr[][] = pendingSpawns[sceneIndex];
            pendingSpawns[sceneIndex] = new int[pendingSpawns[sceneIndex].length + 1][];
            for(int j = 0; j < tempArr.length; j++)
            {
                pendingSpawns[sceneIndex][j] = tempArr[j];
            }

            pendingSpawns[sceneIndex][pendingSpawns[sceneIndex].length - 1] = info;
        }
    }

    /**
     * Replays the current scene's recorded changes on the freshly spawned entities. Each entry
     * finds the entity of its type in its tile, then either queues it for removal (sequence -1) or
     * sets its sequence and refreshes its state. Removals are flushed together at the end.
     */
    public static final void applySpawnRecords()
    {
        if(pendingSpawns[sceneIndex] == null)
        {
            return;
        }
        for(int i = 0; i < pendingSpawns[sceneIndex].length; i++)
        {
            Actor actor = findEntityAt(pendingSpawns[sceneIndex][i][0], pendingSpawns[sceneIndex][i][1] / TileMap.tileW, pendingSpawns[sceneIndex][i][2] / TileMap.tileH);
            if(pendingSpawns[sceneIndex][i][3] == -1)
            {
                queueRemoval(actor.slotIndex);
            } else
            {
                actor.selectSequence(pendingSpawns[sceneIndex][i][3]);
                actor.refreshState();
            }
        }

        flushRemovals();
    }

    /**
     * Starts a shake, or replaces the mode, length and decay of one already running; the view
     * position is saved only when starting from no shake.
     */
    public static final void startShake(int mode, int frames, boolean decays)
    {
        if(shakeFrames == 0)
        {
            shakeMode = mode;
            shakeFrames = frames;
            cameraSavedX = TileMap.viewX;
            cameraSavedY = TileMap.viewY;
            shakeDecays = decays;
        } else
        {
            shakeMode = mode;
            shakeFrames = frames;
            shakeDecays = decays;
        }
    }

    /**
     * Saves the true view position, then adds a random offset within plus or minus shakeFrames on
     * the axes chosen by shakeMode. renderScene calls this before drawing and restoreShakeOffset
     * after.
     */
    public static final void applyShakeOffset()
    {
        cameraSavedX = TileMap.viewX;
        cameraSavedY = TileMap.viewY;
        if(shakeMode == 0 || shakeMode == 1)
        {
            TileMap.viewX += DrawUtil.randomInclusive(-shakeFrames, shakeFrames);
        }
        if(shakeMode == 0 || shakeMode == 2)
        {
            TileMap.viewY += DrawUtil.randomInclusive(-shakeFrames, shakeFrames);
        }
    }

    /**
     * Puts the view back and shortens a decaying shake by one, so a 6-frame decaying shake runs
     * six renders with a shrinking range.
     */
    public static final void restoreShakeOffset()
    {
        TileMap.viewX = cameraSavedX;
        TileMap.viewY = cameraSavedY;
        if(shakeDecays)
        {
            shakeFrames--;
        }
    }

    /**
     * Advances the scene by one update. Scripts run first, and a running cutscene or open map ends
     * the update early. Next come the exit auto-walk, actor updates, the removal flush and
     * particles, then at most one scene change from a trigger, a script request or a warp, and
     * finally the stage timer and the ending countdown.
     */
    public static final void updateScene()
    {
        // While ScriptManager.runPending returns false, the executor ticks and isPaused stays set,
        // which also bypasses the cutscene wait below.
        if(!ScriptManager.runPending())
        {
            isPaused = true;
            ScriptExecutor.tick();
        } else
        {
            isPaused = false;
        }
        if(!isPaused && cutsceneActive)
        {
            if(hasEffect(37))
            {
                return;
            }
            cutsceneActive = false;
        }
        if(mapOpen)
        {
            return;
        }
        // The auto-walk moves the hero and camera 8 pixels per update, or 4 when
        // hero.updateOverlay(4) returns true. Unless exitBlocked is set, reaching tile column 18
        // moves both back 15 tiles to column 3, so the walk can repeat over the same stretch.
        if(fadeOut && heroAutoWalk)
        {
            if(hero.updateOverlay(4))
            {
                hero.posX += 4;
                TileMap.viewX += 4;
            } else
            {
                hero.posX += 8;
                TileMap.viewX += 8;
            }
            if(!exitBlocked && hero.posX / TileMap.tileW == 18)
            {
                hero.posX -= 15 * TileMap.tileW;
                TileMap.viewX -= 15 * TileMap.tileW;
                TileMap.markDirty();
            }
            TileMap.clampView();
            hero.refreshState();
        }
        for(int i = 0; i < spawnEntries.size(); i++)
        {
        	Sprite sprite;
            (sprite = (Sprite)spawnEntries.elementAt(i)).nextFrame(true);
        }

        for(int j = 0; j < entities.size(); j++)
        {
        	Actor actor;
            (actor = (Actor)entities.elementAt(j)).slotIndex = j;
			switch(actor.dataIndex){
				case 0:{
					hero.update();
					break;
				}			
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:{
					((Enemy)actor).update();
					break;
				}
				case 23:{
					break;
				}
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
							
				case 35:
							
				case 36:
				case 37:
				case 38:
							
				case 40:
				case 41:
				case 42:{
					((Prop)actor).update();
					break;
				}
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
							
				case 50:
				case 51:
							
				case 52:
				case 53:
				case 54:
				case 55:
							
				case 57:
				case 58:
				case 59:{
					((Actor2)actor).update();
					break;
				}
				case 56:{
					((Actor2)actor).update();
					break;
				}
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:{
					((Boss)actor).update();
					break;
				}
				// Other actors only animate; types 32 and 33 stop advancing frames while at
				// sequence 6 and 5 respectively.
				default:{
					if (actor.dataIndex == 32){
                		if (actor.sequence != 6)
                    		actor.nextFrame(true);
					}else if (actor.dataIndex == 33){                     
                    	if (actor.sequence != 5)
                        	actor.nextFrame(true);
					}else{
						actor.nextFrame(true);
					}
					break;					
				}
			}                
        }

        // Removals queued during the updates are applied only now, after the loop, so indices stay
        // stable while it runs.
        flushRemovals();
		// Each live particle drifts by its x step and rises one pixel, and every second frame its
		// frame column moves by its step. While stepping up, it keeps going only while below 3 and
		// a random roll from 0 to 100 beats 20 times the column (column 2 needs more than 40);
		// otherwise it turns back, and below 0 it turns up again. Particles that leave a window
		// around the view or the map are freed.
		if(particlesEnabled)
        {
            for(int k = 0; k < particleSlots.length; k++)
            {
                if(particleSlots[k][0] > -1)
                {
                    particleSlots[k][1] += particleSlots[k][3];
                    particleSlots[k][2]--;
                    if(MainCanvas.frameCount % 2 == 0)
                    {
                        particleSlots[k][5] += particleSlots[k][4];
                        if(particleSlots[k][4] == 1)
                        {
                            particleSlots[k][4] = particleSlots[k][5] < 3 && DrawUtil.randomInclusive(0, 100) > particleSlots[k][5] * 20 ? 1 : -1;
                        } else
                        if(particleSlots[k][5] < 0)
                        {
                            particleSlots[k][4] = 1;
                        }
                    }
                    if(particleSlots[k][2] < TileMap.viewY - 210 || particleSlots[k][2] > TileMap.viewY + 210 + 105 || particleSlots[k][1] < TileMap.viewX - 160 || particleSlots[k][1] > TileMap.viewX + 320 + 160 || particleSlots[k][2] < 0 || particleSlots[k][2] > TileMap.mapPixelH || particleSlots[k][1] < 0 || particleSlots[k][1] > TileMap.mapPixelW)
                    {
                        particleSlots[k][0] = -1;
                    }
                }
            }

            // One to three new particles per update are spawned only when sceneConfig column 2 is
            // not -1. Each takes the first free row at a random spot spread around the view, and a
            // spawn is skipped when no row is free.
            int n = sceneConfig[sceneIndex][2] == -1 ? 0 : DrawUtil.randomInclusive(1, 3);

            for(int l = 0; l < n; l++)
            {
                int x = 0;
                do
                {
                    if(x < particleSlots.length)
                    {
                        if(particleSlots[x][0] != -1)
                        {
                            x++;
                            continue;
                        }
                        particleSlots[x][0] = 0;
                        particleSlots[x][1] = DrawUtil.randomInclusive(TileMap.viewX > 160 ? TileMap.viewX - 160 : 0, TileMap.viewX + 640);
                        particleSlots[x][2] = DrawUtil.randomInclusive(TileMap.viewY > 120 ? TileMap.viewY - 105 : 0, TileMap.viewY + 420);
                        particleSlots[x][3] = DrawUtil.randomInclusive(-1, 1);
                        particleSlots[x][4] = 1;
                        particleSlots[x][5] = 0;
                    }
                    break;
                } while(true);
            }
        }
        // A positive hero.blockNum selects the trigger whose first value matches, and then the
        // scene whose id byte equals that trigger's target.
        if(hero.blockNum > 0)
        {
            for(int idx = 0; idx < sceneTriggers[sceneIndex].length; idx++)
            {
                if(sceneTriggers[sceneIndex][idx][0] == hero.blockNum)
                {
                    for(int j1 = 0; j1 < sceneIdTable.length; j1++)
                    {
                        if(sceneIdTable[j1] == sceneTriggers[sceneIndex][idx][1])
                        {
                            // Scans collectedIds until it meets the target id. If an empty (-1)
                            // entry comes first, the scene is entered at the trigger's cell;
                            // otherwise nothing happens. blockNum is cleared afterwards either
                            // way.
                            for(int l1 = 0; l1 < collectedIds.length && collectedIds[l1] != (sceneIdTable[j1] & 0xff); l1++)
                            {
                                if(collectedIds[l1] == -1)
                                {
                                    heroInitX = sceneTriggers[sceneIndex][idx][2] - 1;
                                    heroInitY = sceneTriggers[sceneIndex][idx][3] - 1;
                                    heroInitSequence = sceneTriggers[sceneIndex][idx][4];
                                    enterScene(j1);
                                    sceneId = sceneIdTable[j1] & 0xff;
                                    // Pending rewards are consumed on this scene change. Unless
                                    // fullUnlocked is set, state 14 is pushed when prevUnlocked is
                                    // false, then state 17 with purchaseMode 0, and the data is
                                    // saved.
                                    if(pendingSceneRewards > 0)
                                    {
                                        pendingSceneRewards = 0;									
                                        if(!MainCanvas.fullUnlocked)
                                        {
                                            if(!MainCanvas.prevUnlocked)
                                            {
                                                MainCanvas.pushStateKeepStack(14,true,false,true);
                                            }
                                            MainCanvas.purchaseMode = 0;
                                            MainCanvas.pushStateKeepStack(17,true,false,true);
											MainCanvas.saveData();
                                        }
                                    }
                                    break;
                                }
                            }

                            break;
                        }
                    }

                    break;
                }
            }

            hero.blockNum = 0;
        } else
        if(ScriptExecutor.pendingSceneId > 0)
        {
            enterScene(findSceneIndexById(ScriptExecutor.pendingSceneId));
            ScriptExecutor.pendingSceneId = 0;
            addEffect(7, hero.posX, hero.posY);
        } else
        if(pendingWarpTimer > 0)
        {
            pendingWarpTimer--;
            if(pendingWarpTimer == 0)
            {
                enterScene(pendingWarpIndex);
				Actor warpTarget;
                if((warpTarget = findEntityByType(35)) != null)
                {
                    hero.setPosition(warpTarget.posX, warpTarget.posY + TileMap.tileH);
                    hero.snapToTile();
                    hero.inputLockTimer = 6;
                    hero.hintSuppressed = true;
                }
                addEffect(7, hero.posX, hero.posY);
                if(loadPhase == 2)
                    addTime(30, true, 160, 96);
            } else
            if(!heroRemovedForWarp && pendingWarpTimer == 5)
            {
                heroRemovedForWarp = true;
                queueRemoval(hero.slotIndex);
            }
        }
        // The timed-mode countdown runs only while not busy, with no text panel, the hero alive
        // and no ending. At zero the hero is locked, timeUp and endingActive are set and dialog 10
        // starts; sequences 2 and 3 fall back to 0 or 1.
        if(loadPhase == 2 && !isBusy && !textPanelOpen && !hero.dead && !endingActive)
        {
            if(timeLeftUnits <= 0)
            {
                hero.inputLockTimer = 100;
                hero.rotationState = 0;
                hero.rotation = false;
                timeUp = true;
                endingActive = true;
                startDialog(10);
                if(hero.sequence == 2 || hero.sequence == 3)
                {
                    hero.selectSequence(0 + hero.sequence % 2);
                }
            } else
            if(timeLeftUnits > 0)
            {
                timeLeftUnits--;
            }
            updateTimerDisplay();
        }
        // The ending waits before switching state. In the timed mode it waits for the dialog to
        // close and then 20 updates; otherwise it waits for effect 13 to end and then one update.
        // The result screen gets the remaining time formatted, and storyMode is set unless
        // fullUnlocked when the hero is alive with time left.
        if(endingActive)
        {
            if(endingTimer > 0)
            {
                endingTimer--;
                if(endingTimer == 0)
                {
                    endingActive = false;
                    if(loadPhase != 2)
                    {
                        MainCanvas.switchState(MainCanvas.GAME_OVER,true);
                    } else
                    {
                        timerText = formatTime(timeLeftUnits * 82, 2);
                        MainCanvas.switchState(MainCanvas.RESULT,true);
                        if(!hero.dead && timeLeftUnits > 0)
                        {
                            if(!MainCanvas.fullUnlocked)
                            {
                                MainCanvas.storyMode = true;
                            }
                        }
                    }
                }
            } else
            if(loadPhase == 2)
            {
                if(!dialogOpen)
                {
                    endingTimer = 20;
                }
            } else
            if(!hasEffect(13))
            {
                endingTimer = 1;
            }
        }
    }
	
	// 第0场景的雨线效果
	public static final void drawRandomStripes()
    {
        // Draws 12 short slanted lines in each of two colours at random positions. Each line is 4
        // to 8 pixels tall and leans left by half its height. renderScene calls this for scene
        // index 0 with the clip set below the top two tile rows.
        DrawUtil.graphics.setColor(0x327247);
        for(byte drop = 0; drop < 12; drop++)
        {
            int length = DrawUtil.randomInclusive(4, 8);
            int x = DrawUtil.randomInclusive(0, 320 + (length >> 1));
            int y = DrawUtil.randomInclusive(0, 240 - length);
            DrawUtil.graphics.drawLine(x, y, x - (length >> 1), y + length);
        }
        DrawUtil.graphics.setColor(0x1d452a);
        for(byte drop = 0; drop < 12; drop++)
        {
            int length = DrawUtil.randomInclusive(4, 8);
            int x = DrawUtil.randomInclusive(0, 320 + (length >> 1));
            int y = DrawUtil.randomInclusive(0, 240 - length);
            DrawUtil.graphics.drawLine(x, y, x - (length >> 1), y + length);
        }
    }

    /**
     * Paints one frame in layers: backgrounds, tiles, sprites and HUD, fade bars, the map, the
     * message or text panel, the hint bubble, the scene 0 stripes, the timer and the dialog. The
     * shake offset is applied at the start and removed at the end, so everything in between is
     * drawn shaken.
     */
    public static final void renderScene()
    {
        // The number-entry screen replaces the whole scene.
        if(inputNumberMode)
        {
            DrawUtil.restoreClip();
            DrawUtil.fillRect(0, 0, 320, 240, 0);
            DrawUtil.drawText("*键清空输入,中心键转换关卡", 5, 5, 0xff0000);
            DrawUtil.drawText(new StringBuffer().append("输入关卡:").append(inputSceneNumber).toString(), 5, 30, 0xff0000);
            return;
        }
        if(shakeFrames > 0)
        {
            applyShakeOffset();
        }
        DrawUtil.restoreClip();		
		if(sceneConfig[sceneIndex][0] > -1)
		{
			// Background sequences 8 and 9 are painted fixed. Others scroll with the camera: the
			// far layer is offset by half the view x and the near layer by a further quarter.
			// While shaking, the saved view drives the scroll and only the shake delta is added.
			if(sceneConfig[sceneIndex][0] != 8 && sceneConfig[sceneIndex][0] != 9)
	        {
				if(shakeFrames > 0)
		        {
		            cameraCenterX = cameraSavedX/2;
		            DrawUtil.fillRect(0, 0, 320, 240, 0);
		            bgFarSprite.paintAt(DrawUtil.graphics, -512 + cameraCenterX + (TileMap.viewX - cameraSavedX), cameraY + cameraSavedY + (TileMap.viewY - cameraSavedY) );
		            bgNearSprite.paintAt(DrawUtil.graphics, -512 + cameraCenterX + (TileMap.viewX - cameraSavedX) + cameraSavedX/4, cameraY + (TileMap.viewY - cameraSavedY) + cameraSavedY);
		        } else
		        {
		            cameraCenterX = TileMap.viewX/2;
		            bgFarSprite.paintAt(DrawUtil.graphics, -512 + cameraCenterX, cameraY + TileMap.viewY);
		            bgNearSprite.paintAt(DrawUtil.graphics, -512 + cameraCenterX + TileMap.viewX/4, cameraY + TileMap.viewY);
		        }
	        }else{
				bgFarSprite.paintAt(DrawUtil.graphics, -512, -TileMap.viewportH);
			}
		}
        
		// Scene index 0 draws no HUD and wraps the sprite pass between two blink-band calls, so
		// the band alternates between appearing behind and in front of the sprites.
		if(sceneIndex > 0){
			TileMap.paint(DrawUtil.graphics);
            drawSpriteLayers();
            drawOverlays();
		}else{
			TileMap.paint(DrawUtil.graphics);
			drawBlinkBand(0);
	        drawSpriteLayers();
	        drawBlinkBand(1);
		}

        // The top bar is tileH tall at fadeStep 0 and shrinks by a tenth of that per step. The
        // bottom band is 30 pixels tall while fading out and otherwise shrinks by 3 per step;
        // fadeStep 5 leaves 15 pixels starting at y 225.
        if(fadeOut || fadeStep > 0)
        {
            DrawUtil.applyClip(0, 0, 320, 240);
			
            DrawUtil.fillRect(0, 0, 320, TileMap.tileH - fadeStep*TileMap.tileH/10, 0);
			
			if(fadeOut){				
				DrawUtil.fillRect( 0, 210, 320, 30, 0);
            }
            else
			{
				DrawUtil.fillRect(0, 210 + fadeStep*3, 320, 30 - fadeStep*3, 0);
            }
			if(fadeStep > 0)
			{	
				if(fadeOut)
				{
					fadeStep--;
                    if(fadeStep < 0)
                    {
                        fadeStep = 0;
                    }
				}
				else
				{
					fadeStep++;
                    if(fadeStep > 10)
                    {
                        fadeStep = 0;
                    }
				}
            }
        }
        if(mapOpen)
        {
            drawMap();
        }
        
		// The overwrite-save prompt takes priority over the text panel and is centred in the
		// bottom band.
		if(messagePanelOpen)
        {
			DrawUtil.restoreClip();
            textPanelSprite.paint(DrawUtil.graphics);
            DrawUtil.restoreClip();
            DrawUtil.graphics.setColor(0xffffff);
            DrawUtil.graphics.drawString(MainCanvas.textOverwriteSave, (320 - DrawUtil.stringWidth(MainCanvas.textOverwriteSave))/2, 210 + (30 - Constants.fontHeight)/2, 0);
            MainCanvas.drawSpriteFrame(textPanelSprite);
        } else
        if(textPanelOpen)
        {
            // Lines on this page: a full page, except on the last page, which gets the remainder.
            // With 2 lines per page and 5 lines over 3 pages, the last page shows 1. The block is
            // centred vertically in the 30-pixel band.
            int lineCount = textLines.length > textLinesPerPage ? textPage == textPageCount - 1 ? textLines.length - textLinesPerPage * (textPageCount - 1) : textLinesPerPage : textLines.length;
            textLineY = 210 + (30 - lineCount*(Constants.fontHeight+1))/2;
            textPanelSprite.paint(DrawUtil.graphics);
            DrawUtil.restoreClip();
            DrawUtil.graphics.setColor(textHighlight == 0 ? 0xffffff : 0xffff00);
            for(int m = 0; m < lineCount; m++)
            {
                DrawUtil.graphics.drawString(textLines[textPage * textLinesPerPage + m], 10, textLineY + m * (Constants.fontHeight+1), 0);
            }
        }
		// The hint uses the shop sprite's sequence 14, held on its last frame. The text blinks,
		// visible when hintTimer mod 10 is 4 or more, and hintShowing clears when the timer
		// reaches 0.
		if(!fadeOut || hintShowing)
		{				
	        if(hintTimer > 0)
	        {
	            DrawUtil.restoreClip();
	            if(MainCanvas.shopSprite.sequence != 14)
	            {
	                MainCanvas.shopSprite.selectSequence(14);
	            }
	            MainCanvas.shopSprite.paint(DrawUtil.graphics);
	            if(MainCanvas.shopSprite.nextFrame(true))
	            {
	                MainCanvas.shopSprite.setFrame(MainCanvas.shopSprite.getFrameCount() - 1);
	            }
	            Actor.hintCount = MainCanvas.shopSprite.checkCollision(Actor.hintRect, 4);
	            if(hintTimer % 10 >= 4 && Actor.hintCount > 0)
	            {
	                DrawUtil.restoreClip();
	                DrawUtil.drawText(hintText, Actor.hintRect[0] + (Actor.hintRect[2] - DrawUtil.stringWidth(hintText))/2, Actor.hintRect[1] + (Actor.hintRect[3] - Constants.fontHeight)/2, 0xffffff);
	            }
	            hintTimer--;
	            if(hintTimer == 0)
	            {
	                hintShowing = false;
	            }
	        } else
	        if(MainCanvas.shopSprite.sequence == 14)
	        {
	            MainCanvas.shopSprite.selectSequence(0);
	        }
		}
        if(sceneIndex == 0)
        {
			DrawUtil.applyClip(0, TileMap.tileH*2, 320, 210 - TileMap.tileH*2);
        	drawRandomStripes();
        }
		
		// The timed mode shows the timer digits at the top of the screen.
		if(loadPhase == 2)
        {
            DrawUtil.drawDigits(13, timerDisplay, 2, 0, Constants.fontHeight, 320, Constants.fontHeight, 0, 0, 8, 10, 1);
        }
        
        if(dialogOpen)
        {
            drawDialogSlide();
        }
        if(!mapOpen)
        {
            DrawUtil.restoreClip();
        }
        if(shakeFrames > 0)
        {
            restoreShakeOffset();
        }
    }

    /**
     * Draws the world layer: visible map sprites sorted into front and back queues, then
     * projectiles, falling item drops, hero and boss effects, effect slots, particles, floating
     * text and optional debug boxes. The projectile, item-drop, effect and floating-text passes
     * also advance animation and movement here, so those tables change once per drawn frame.
     */
    public static final void drawSpriteLayers()
    {
        int backCount = 0;
        int frontCount = 0;
        int spareCount = 0;

        entityCount = entities.size();
		entryCount = spawnEntries.size();
        for(int i = 0; i < entryCount + entityCount; i++)
        {
        	Sprite slot;
            // A sprite is queued when it lies within 90 pixels of the viewport horizontally, 50
            // above or 100 below it; types 49, 47, 58, 53 and 63 are queued wherever they are.
            if((slot = (Sprite)(i < entryCount ? spawnEntries.elementAt(i) : entities.elementAt(i - entryCount))).posX - TileMap.viewX >= -90 && slot.posY - TileMap.viewY >= -50 && slot.posX - TileMap.viewX - 90 <= TileMap.viewportW && slot.posY - TileMap.viewY - 100 <= TileMap.viewportH || slot.dataIndex == 49 || slot.dataIndex == 47 || slot.dataIndex == 58 || slot.dataIndex == 53 || slot.dataIndex == 63)
            {
                boolean matched = false;
                int typeIdx = 0;
                do
                {
                    if(typeIdx >= pickupActionIds.length)
                    {
                        break;
                    }

                    // Matches are inserted at the head of the front queue, shifting earlier ones
                    // back, so they end up in reverse discovery order.
                    if(slot.dataIndex == pickupActionIds[typeIdx])
                    {
                        for(int j = frontCount; j > 0; j--)
                        {
                            drawQueueFront[j][0] = drawQueueFront[j - 1][0];
                            drawQueueFront[j][1] = drawQueueFront[j - 1][1];
                        }

                        matched = true;
                        drawQueueFront[0][0] = (short)i;
                        drawQueueFront[0][1] = (short)slot.posY;
                        frontCount++;
                        break;
                    }
                    typeIdx++;
                } while(true);

                if(!matched)
                {
                    for(int k = 0; k < blockingIds.length; k++)
                    {
                        if(slot.dataIndex != blockingIds[k])
                        {
                            continue;
                        }
                        matched = true;
                        drawQueueFront[frontCount][0] = (short)i;
                        frontCount++;
                        break;
                    }

                }
                if(!matched)
                {
                    drawQueueBack[backCount][0] = (short)i;
                    drawQueueBack[backCount][1] = (short)slot.posY;
                    backCount++;
                }
            }
        }

        // Sorts the back queue by posY ascending, so sprites lower on screen are painted later and
        // appear in front.
        for(int i = 0; i < backCount; i++)
        {
            for(int j = i; j < backCount; j++)
            {
                if(drawQueueBack[j][1] < drawQueueBack[i][1])
                {
                    short[] tmpchar = drawQueueBack[i];
                    drawQueueBack[i] = drawQueueBack[j];
                    drawQueueBack[j] = tmpchar;
                }
            }
        }

        // The front queue is painted before the back queue, so its sprites sit underneath the
        // back-queue sprites.
        for(int i = 0; i < frontCount; i++)
        {
        	Sprite slot;
			int type;
			if((type = (slot = (Sprite)(drawQueueFront[i][0] < entryCount ? spawnEntries.elementAt(drawQueueFront[i][0]) : entities.elementAt(drawQueueFront[i][0] - entryCount))).dataIndex) == 35)
			{
				((Prop)slot).render(DrawUtil.graphics, TileMap.viewX, TileMap.viewY);
	        } else if(type == 49 || type == 58 || type == 48){
				((Actor2)slot).render(DrawUtil.graphics, TileMap.viewX, TileMap.viewY);
			} else {
				slot.paintAt(DrawUtil.graphics, TileMap.viewX, TileMap.viewY);
            }            
        }

        for(int i = 0; i < backCount; i++)
        {
        	Sprite slot;
			int type;
            // Type 0 is painted through hero, and types 63 and 65 through bossActor, rather than
            // through the queued object.
            if((type = (slot = (Sprite)(drawQueueBack[i][0] < entryCount ? spawnEntries.elementAt(drawQueueBack[i][0]) : entities.elementAt(drawQueueBack[i][0] - entryCount))).dataIndex) == 0)
            {
                hero.paint(DrawUtil.graphics, TileMap.viewX, TileMap.viewY);
            } else if(type == 63 || type == 65){
				bossActor.draw(DrawUtil.graphics, TileMap.viewX, TileMap.viewY);
			} else if(type == 35 || type == 37){
				((Prop)slot).render(DrawUtil.graphics, TileMap.viewX, TileMap.viewY);
			} else if(type == 49 || type == 58 || type == 48){
				((Actor2)slot).render(DrawUtil.graphics, TileMap.viewX, TileMap.viewY);
			} else {
                slot.paintAt(DrawUtil.graphics, TileMap.viewX, TileMap.viewY);
            }
        }

        // Rows flagged one-shot are drawn for a single frame and then freed.
        for(int i = 0; i < projectileSlots.length; i++)
        {
            if(projectileSlots[i][0] <= -1)
            {
                continue;
            }
            projectileSprite.posX = projectileSlots[i][2];
            projectileSprite.posY = projectileSlots[i][3];
            projectileSprite.selectSequence(projectileSlots[i][0]);
            projectileSprite.setFrame(projectileSlots[i][1]);
            projectileSprite.paintAt(DrawUtil.graphics, TileMap.viewX, TileMap.viewY);
            projectileSprite.nextFrame(true);
            projectileSlots[i][1] = projectileSprite.frame;
            if(projectileSlots[i][4] == 1)
            {
                projectileSlots[i][0] = -1;
            }
        }

        // Each drop is drawn with the shared pickupSprite. A picked-up row is drawn once more and
        // freed. Otherwise its frame and tick are stored back and, while its fall speed is
        // positive, it falls with the speed growing by one per frame: 6 then 7 moves it 13 pixels
        // in two frames.
        for(int j = 0; j < itemDropSlots.length; j++)
        {
            if(itemDropSlots[j][0] <= -1)
            {
                continue;
            }
            pickupSprite.posX = itemDropSlots[j][3];
            pickupSprite.posY = itemDropSlots[j][4];
            pickupSprite.selectSequence(itemDropSlots[j][0]);
            pickupSprite.setFrame(itemDropSlots[j][1]);
            pickupSprite.setTick(itemDropSlots[j][2]);
            pickupSprite.paintAt(DrawUtil.graphics, TileMap.viewX, TileMap.viewY);
            pickupSprite.nextFrame(true);
            if(itemDropSlots[j][5] == 1)
            {
                itemDropSlots[j][0] = -1;
            } else
            {
                itemDropSlots[j][1] = pickupSprite.frame;
                itemDropSlots[j][2] = pickupSprite.frameTimer;
                if(itemDropSlots[j][6] > 0)
                {
                    itemDropSlots[j][4] += itemDropSlots[j][6]++;
                    // The tile under the drop decides landing. Types 2, 100 to 104, 4 and 6 are
                    // ground, and 3 and 14 count as ground only from Hero.twoThirdTile across the
                    // tile. Over anything else, the drop stops only on a passableIds entity, where
                    // it snaps to the tile top plus 4 and restarts its fall speed at 6.
                    int passType;
                    // 道具下落: 未碰到地面时检查平台, 碰到地面或斜坡时对齐到地面
                    if((passType = TileMap.getTile(itemDropSlots[j][3], itemDropSlots[j][4])) != 2 && (passType < 100 || passType > 104) && passType != 4 && passType != 6 && (passType != 3 && passType != 14 || itemDropSlots[j][3] % TileMap.tileW < Hero.twoThirdTile))
                    {
                        if(Actor.findFirstAt(passableIds, pickupSprite.posX, pickupSprite.posY) > -1)
                        {
                            itemDropSlots[j][4] = itemDropSlots[j][4] - itemDropSlots[j][4] % TileMap.tileH + 4;
                            itemDropSlots[j][6] = 6;
                        }
                    } else
                    {
                        if(passType != 2   && (passType < 100   || passType > 104   ) && passType != 3   && passType != 14   )
                        {
                            // On slopes, type 4 sets y to the tile top plus 4 plus (3 minus the x
                            // offset in tens) times 8, and type 6 adds (the offset in tens plus 1)
                            // times 8; an x offset of 5 gives 24 for type 4 and 8 for type 6. Flat
                            // ground snaps to the tile top plus 4, and a fall speed of 0 stops the
                            // drop.
                            if(passType == 4)
                            {
                                itemDropSlots[j][4] = itemDropSlots[j][4] - itemDropSlots[j][4] % TileMap.tileH + 4 + (3 - itemDropSlots[j][3] % TileMap.tileH / 10) * 8;
                            } else
                            if(passType == 6)
                            {
                                itemDropSlots[j][4] = itemDropSlots[j][4] - itemDropSlots[j][4] % TileMap.tileH + 4 + (itemDropSlots[j][3] % TileMap.tileH / 10 + 1) * 8;
                            }
                        } else
                        {
                            itemDropSlots[j][4] = itemDropSlots[j][4] - itemDropSlots[j][4] % TileMap.tileH + 4;
                        }
                        itemDropSlots[j][6] = 0;
                    }
                }
            }
        }

        if(bossActor != null)
        {
            bossActor.drawEffects(DrawUtil.graphics, TileMap.viewX, TileMap.viewY);
        }
        hero.paintEffects(DrawUtil.graphics, TileMap.viewX, TileMap.viewY);
        for(int i = 0; i < spriteSlots.length; i++)
        {
            if(spriteSlots[i][0] <= -1)
            {
                continue;
            }
            // Effects 10 and 12 follow the hero, and 13 and 37 are drawn in screen coordinates
            // rather than world coordinates. A row is freed when nextFrame reports true.
            if(spriteSlots[i][0] == 10 || spriteSlots[i][0] == 12)
            {
                spriteSlots[i][3] = hero.posX;
                spriteSlots[i][4] = hero.posY;
            }
            effectSprite.posX = spriteSlots[i][3];
            effectSprite.posY = spriteSlots[i][4];
            effectSprite.selectSequence(spriteSlots[i][0]);
            effectSprite.setFrame(spriteSlots[i][1]);
            effectSprite.setTick(spriteSlots[i][2]);
            if(spriteSlots[i][0] == 13  ||  spriteSlots[i][0] == 37 )
            {
                effectSprite.paint(DrawUtil.graphics);
            } else
            {
                effectSprite.paintAt(DrawUtil.graphics, TileMap.viewX, TileMap.viewY);
            }
            if(effectSprite.nextFrame(true))
            {
                spriteSlots[i][0] = -1;
                continue;
            }
            spriteSlots[i][1] = effectSprite.frame;
            spriteSlots[i][2] = effectSprite.frameTimer;
        }

        // Each visible particle is drawn as a 5 by 5 clip window onto image 8; the frame column
        // picks the x offset and sceneConfig column 2 picks the row.
        if(particlesEnabled)
        {
            for(int i = 0; i < particleSlots.length; i++)
            {
                if(particleSlots[i][0] > -1 && particleSlots[i][1] - TileMap.viewX >= -5 && particleSlots[i][1] - TileMap.viewX <= 320 && particleSlots[i][2] - TileMap.viewY >= -5 && particleSlots[i][2] - TileMap.viewY <= 240)
                {
                    DrawUtil.graphics.setClip(particleSlots[i][1] - TileMap.viewX, particleSlots[i][2] - TileMap.viewY, 5, 5);
                    DrawUtil.graphics.drawImage(DrawUtil.images[8], particleSlots[i][1] - particleSlots[i][5] * 5 - TileMap.viewX, particleSlots[i][2] - TileMap.viewY -  sceneConfig[sceneIndex][2] * 5, 0);
                }
            }

        }
		
        for(int i = 0; i < floatingTextSlots.length; i++)
        {
            if(floatingTextSlots[i][0] <= -1)
            {
                continue;
            }
			// Kinds 0 and 1 are drawn as digits after a leading -10 or -11 entry. Kind 2 draws a
			// 39 by 10 strip from image 21 whose row is the value times 10, in world coordinates
			// for value 0 and screen coordinates otherwise.
			if(floatingTextSlots[i][6] == 0)
			{
                floatingTextScratch[0] = -10;
				floatingTextScratch[1] = floatingTextSlots[i][0];
				DrawUtil.drawDigits(14, floatingTextScratch, 1, floatingTextSlots[i][1] - TileMap.viewX, floatingTextSlots[i][2] - TileMap.viewY, floatingTextSlots[i][3], floatingTextSlots[i][4], 0, floatingTextSlots[i][5] >= 2 && floatingTextSlots[i][5] <= 6 ? 20 : 0, 15, 20, 1);
			}else if(floatingTextSlots[i][6] == 1)
			{
                floatingTextScratch[0] = -11;
                floatingTextScratch[1] = floatingTextSlots[i][0];
				DrawUtil.drawDigits(13, floatingTextScratch, 1, floatingTextSlots[i][1] - TileMap.viewX, floatingTextSlots[i][2] - TileMap.viewY, floatingTextSlots[i][3], floatingTextSlots[i][4], 0, 0, 8, 10, 1);					
			}else if(floatingTextSlots[i][6] == 2){
				if(floatingTextSlots[i][0] == 0){
					DrawUtil.drawRegion(21, 0, floatingTextSlots[i][0]*50/5, 39, 10, 0, floatingTextSlots[i][1] - TileMap.viewX, floatingTextSlots[i][2] - TileMap.viewY);
				}else{
					DrawUtil.drawRegion(21, 0, floatingTextSlots[i][0]*50/5, 39, 10, 0, floatingTextSlots[i][1], floatingTextSlots[i][2]);
				}
			}
			// Most entries rise by their speed and lose one speed per frame, so a speed of 7 rises
			// 7 + 6 + ... + 1 = 28 pixels over 7 frames. Kind 2 labels with a value above 0 lose
			// speed only every fourth frame and so rise for longer.
			if(floatingTextSlots[i][6] == 2 && floatingTextSlots[i][0] > 0){
				floatingTextSlots[i][2] -= floatingTextSlots[i][5];
				if(MainCanvas.frameCount%4 == 0){
					floatingTextSlots[i][5]--;
				}	
			}else{
				floatingTextSlots[i][2] -= (floatingTextSlots[i][5]--);	
			}			
			
            if(floatingTextSlots[i][5] <= 0)
            {
                floatingTextSlots[i][0] = -1;
            }
        }

        if(debugDraw)
        {
            DrawUtil.restoreClip();
            for(int i = 0; i < Actor.collisionBoxCount; i++)
            {
                if(Actor.collisionBoxes[i][0] >= 0)
                {
                    DrawUtil.drawRect(Actor.collisionBoxes[i][1] - TileMap.viewX, Actor.collisionBoxes[i][2] - TileMap.viewY, Actor.collisionBoxes[i][3], Actor.collisionBoxes[i][4], 0xff0000);
                }
            }

            for(int i = 0; i < itemDropSlots.length; i++)
            {
                if(itemDropSlots[i][0] > -1)
                {
                    DrawUtil.drawRect(itemDropSlots[i][3] - TileMap.viewX - 9, itemDropSlots[i][4] - TileMap.viewY - 18, 18, 18, 0xff0000);
                }
            }

            flushDebugRects();
        }
    }

    /**
     * Draws the HUD unless fading out or a text panel is open: hp, energy and experience bars,
     * shield and level digits, the panel image and equipped-item icons. The boss bar, the HUD
     * overlay icons and the hero's hit marker are drawn outside that check.
     */
    public static final void drawOverlays()
    {
        if(!fadeOut && !textPanelOpen)
        {
        	textPanelSprite.paint(DrawUtil.graphics);
        	
        	// Bar width is value * 100 / max as a percentage of the slot width, in integer steps;
        	// hp 50 of 200 gives 25, and a slot 80 wide then draws 20 pixels.
        	DrawUtil.drawRegion(3, 0, 0, hero.hp*100/hero.maxHp*heroHudSlots[2]/100, heroHudSlots[3], 0, heroHudSlots[0], heroHudSlots[1]);          
            DrawUtil.drawRegion(4, 0, 0, hero.energy*100/hero.maxEnergy*heroHudSlots[6]/100, heroHudSlots[7], 0, heroHudSlots[4], heroHudSlots[5]);          
            DrawUtil.drawRegion(5, 0, 0, hero.exp*100/hero.expUp*heroHudSlots[10]/100, heroHudSlots[11], 0, heroHudSlots[8], heroHudSlots[9]);

			
            DrawUtil.drawDigits(12, new int[]{hero.shield}, 1, heroHudSlots[12], heroHudSlots[13], heroHudSlots[14], heroHudSlots[15], 0, 0, 6, 9, 1);
            DrawUtil.drawDigits(12, new int[]{hero.level + 1}, 1, heroHudSlots[16], heroHudSlots[17], heroHudSlots[18], heroHudSlots[19], 0, 0, 6, 9, 1);

            // While the map is open, the panel image is read from one panel-height lower in the
            // source image.
            DrawUtil.drawRegion(16, 0, mapOpen ? panelSlots[3] : 0, panelSlots[2], panelSlots[3], 0, panelSlots[0], panelSlots[1]);
            DrawUtil.drawRegion(16, panelSlots[2], mapOpen ? panelSlots[3] : 0, panelSlots[6], panelSlots[7], 0, panelSlots[4], panelSlots[5]);
            // Each equipped item shows effect sequence 14 plus its index, centred in its inventory
            // rectangle.
            for(int idx = 0; idx < hero.equipped.length; idx++)
            {
                if(hero.equipped[idx])
                {
                    effectSprite.selectSequence(14 + idx);
                    effectSprite.posX = inventorySlots[idx*4+0] + inventorySlots[idx*4+2]/2;
                    effectSprite.posY = inventorySlots[idx*4+1] + inventorySlots[idx*4+3]/2;
                    effectSprite.paint(DrawUtil.graphics);
                }
            }
        }
        if(bossActor != null && bossActor.active)
        {
            // The boss bar frame grows 2 pixels per frame up to 19 while fadeStep is 0. The fill
            // is 179 pixels wide at full health and at most 10 tall.
            DrawUtil.drawRegion(6, 0, 0, 185, bossActor.hpBarHeight, 0, 67, 0);
            DrawUtil.drawRegion(7, 0, 0, bossActor.hp*100 / bossActor.maxHp*179 / 100, bossActor.hpBarHeight < 10 ? bossActor.hpBarHeight : 10, 0, 70, 0);
            if(fadeStep == 0 && bossActor.hpBarHeight < 19)
            {
                bossActor.hpBarHeight += 2;
                bossActor.hpBarHeight = bossActor.hpBarHeight > 19 ? 19 : bossActor.hpBarHeight;
            }
        }
        if(overlaySprite != null)
        {
			
            if(showHud)
            {
                overlaySprite.selectSequence(hudAnimSequence);
                overlaySprite.setFrame(hudAnimFrame);
                overlaySprite.paint(DrawUtil.graphics);
            }
            // Overlay icon rows reuse the single overlaySprite, repositioned for each row.
            for(int idx = 0; idx < hudIconSlots.length; idx++)
            {
                if(hudIconSlots[idx][0] > 0)
                {
                    overlaySprite.setSequenceAt(hudIconSlots[idx][0], hudIconSlots[idx][1], hudIconSlots[idx][2]);
                    overlaySprite.setFrame(hudIconSlots[idx][3]);
                    overlaySprite.paint(DrawUtil.graphics);
                }
            }

        }
        // A dropTimer of -1 keeps the hit sprite shown without counting down; a positive value
        // counts down one per frame.
        if(hero.dropTimer > 0 || hero.dropTimer == -1)
        {
            hero.dropTimer -= hero.dropTimer > 0 ? 1 : 0;
            hitSprite.setPosition(hero.posX, hero.posY);
            hitSprite.paintAt(DrawUtil.graphics, TileMap.viewX, TileMap.viewY);
            hitSprite.nextFrame(true);
        }
    }

    /**
     * Draws a white band over the play area when the blink is active and the phase differs from
     * stage. The stage 1 call also advances the timer: blinkCountdown drops by one and, on
     * reaching 0, restarts at 30 to 40 with an even blinkDuration of 2 to 8. blinkPhase flips on
     * each stage 1 call.
     */
    public static final void drawBlinkBand(int stage)
    {
        if(blinkCountdown <= blinkDuration && blinkPhase != stage)
        {
            DrawUtil.restoreClip();
            DrawUtil.fillRect(DrawUtil.graphics, 0, TileMap.tileH, 320, 240 - TileMap.tileH - 30, 0xffffff);
        }
        if(stage == 1)
        {
            blinkCountdown--;
            if(blinkCountdown <= 0)
            {
                blinkCountdown = DrawUtil.randomInclusive(30, 40);
                blinkDuration = 2 * DrawUtil.randomInclusive(1, 4);
            }
            blinkPhase = 1 - blinkPhase;
        }
    }

    /**
     * Starts the dialog slide with sprite sequence currentStep centred at x 160, y 98;
     * drawDialogSlide then plays it.
     */
    public static final void startDialog(int currentStep)
    {
        dialogStep = 0;
        dialogPhase = 0;
        dialogOpen = true;
        dialogSprite.setSequenceAt(currentStep, 160, 98);
    }

    /**
     * Plays the dialog in four phases, one step per frame. A line grows 10 pixels per step across
     * 320 pixels (33 steps), the sprite rises 3 pixels for 12 steps, holds for 20, then drops for
     * 12 steps and the dialog closes: 77 frames in all. Sequences 9 and up use the lighter line
     * colour.
     */
    public static final void drawDialogSlide()
    {
        DrawUtil.restoreClip();		
		DrawUtil.drawLine(0, 80, dialogPhase > 0 ? 320 : dialogStep*10, 80, dialogSprite.sequence >= 9 ? 0xf39639 : 0xcf763b);

        if(dialogPhase > 0)
        {
            DrawUtil.setClipRect(0, 0, 320, 80);
            dialogSprite.paint(DrawUtil.graphics);
            DrawUtil.resetClipRect();
        }
        if(dialogPhase == 0)
        {
            dialogStep++;
            if(dialogStep*10 > 320)
            {
                dialogStep = 0;
                dialogPhase++;
            }
        } else
        if(dialogPhase == 1)
        {
            dialogSprite.posY -= 3;
            dialogStep++;
            if(dialogStep >= 12)
            {
                dialogStep = 0;
                dialogPhase++;
            }
        } else
        if(dialogPhase == 2)
        {
            dialogStep++;
            if(dialogStep >= 20)
            {
                dialogStep = 0;
                dialogPhase++;
            }
        } else
        if(dialogPhase == 3)
        {
            dialogSprite.posY += 3;
            dialogStep++;
            if(dialogStep >= 12)
            {
                dialogOpen = false;
                dialogStep = 0;
                dialogPhase = 0;
            }
        }
    }

    /**
     * Routes one frame's keys. The number-entry screen takes all keys. Cutscenes, a missing hero,
     * a script executor that is not ready and a pending warp block input, and the open map and
     * save prompt take their own keys. Otherwise the hero reads input before the interaction, map,
     * pause and shop keys are checked.
     */
    public static final void handleInput()
    {
        if(inputNumberMode)
        {
            if(MainCanvas.isJustPressed(512))
            {
                inputSceneNumber = 0;
            }
            // Digits append to the number, so pressing 1 then 2 gives 12; a leading 0 disappears
            // because 0 is not multiplied.
            for(int k = 0; k < digitKeyValues.length; k++)
            {
                if(MainCanvas.isJustPressed(digitKeyValues[k]))
                {
                    if(inputSceneNumber > 0)
                    {
                        inputSceneNumber *= 10;
                        inputSceneNumber += k;
                    } else
                    {
                        inputSceneNumber = k;
                    }
                }
            }
			
			

            // Key 16 enters the scene whose id equals the typed number, arriving at the hero's
            // current position because heroInitX and heroInitY are cleared; an unknown id just
            // closes the screen.
            if(MainCanvas.isJustPressed(16))
            {
                heroInitX = 0;
                heroInitY = 0;
                heroInitSequence = 0;

                for(int i = 0; i < sceneIdTable.length; i++)
                {
                    if(inputSceneNumber == (sceneIdTable[i] & 0xff))
                    {
                        enterScene(i);
                        break;
                    }
                }

                inputNumberMode = false;
            }
            return;
        }
        if(cutsceneActive)
        {
            return;
        }
        if(hero == null)
        {
            return;
        }
        if(!ScriptExecutor.ready)
        {
            return;
        }
        if(pendingWarpTimer > 0)
        {
            return;
        }
        if(mapOpen)
        {
            handleMapScroll();
            return;
        }
        if(messagePanelOpen)
        {
            handleMessageInput();
            return;
        }
        if(!fadeOut)
        {
            hero.handleInput();
        }
        
        if(MainCanvas.isJustPressed(1024))
        {
            hero.interact();
            return;
        }
        
        if(MainCanvas.isJustPressed(256))
        {
            openMap();
            return;
        }
        // Key 32784 is consumed here and does nothing else on the play screen.
        if(MainCanvas.isJustPressed(32784))
        {
            return;
        }
        if(MainCanvas.isJustPressed(32))
        {
            if(!fadeOut)
            {
                hintTimer = 0;
                MainCanvas.changeState(MainCanvas.PAUSE,true,false,true);
            }
        } else
        if(MainCanvas.isJustPressed(64) && !fadeOut)
        {
            hintTimer = 0;
            MainCanvas.changeState(MainCanvas.SHOP,true,false,true);
        }
    }

    /**
     * In the overwrite-save prompt, keys 32784 and 32 start the save and 64 cancels; both close
     * the prompt and reset the panel sprite.
     */
    public static final void handleMessageInput()
    {
        if(MainCanvas.isJustPressed(32784) || MainCanvas.isJustPressed(32))
        {
            hero.startSave();
            messagePanelOpen = false;
            textPanelSprite.selectSequence(0);
            return;
        }
        if(MainCanvas.isJustPressed(64))
        {
            messagePanelOpen = false;
            textPanelSprite.selectSequence(0);
        }
    }

    /**
     * Opens the map, computing its layout from the hero's current position.
     */
    public static final void openMap()
    {
        mapOpen = true;
        computeMapOffsets();
    }

    /**
     * Lays out the map for the current scene's group. The hero marker is placed in proportion
     * inside the scene's node: a 960-pixel map, hero x 480 and node width 85 give 960*100/480 =
     * 200 and 85*100/200 = 42, then the result is clamped so the 5-pixel marker stays inside. The
     * group's extent sets mapWidth and mapHeight, and the offsets centre a small map or start at
     * 20.
     */
    public static final void computeMapOffsets()
    {
        int baseX = mapNodes[sceneIndex][1] & 0xff;
        int baseY = mapNodes[sceneIndex][2] & 0xff;
        mapWidth = 0;
        mapHeight = 0;
        mapHeroCellX = baseX + mapNodes[sceneIndex][3] * 100 / (TileMap.mapPixelW*100 /  Math.max(1, hero.posX));
        mapHeroCellY = baseY + mapNodes[sceneIndex][4] * 100 / (TileMap.mapPixelH*100 /  Math.max(1, hero.posY));
        mapHeroCellX = mapHeroCellX + 5 > baseX + mapNodes[sceneIndex][3] ? baseX + mapNodes[sceneIndex][3] - 5 : mapHeroCellX;
        mapHeroCellY = mapHeroCellY + 5 > baseY + mapNodes[sceneIndex][4] ? baseY + mapNodes[sceneIndex][4] - 5 : mapHeroCellY;

        for(int idx = 0; idx < mapNodes.length; idx++)
        {
            if(mapNodes[idx][0] != mapNodes[sceneIndex][0])
            {
                continue;
            }
            if((mapNodes[idx][1] & 0xff) + mapNodes[idx][3] > mapWidth)
            {
                mapWidth = (mapNodes[idx][1] & 0xff) + mapNodes[idx][3];
            }
            if((mapNodes[idx][2] & 0xff) + mapNodes[idx][4] > mapHeight)
            {
                mapHeight = (mapNodes[idx][2] & 0xff) + mapNodes[idx][4];
            }
        }
        // In selection mode, the current scene's node is centred horizontally instead.
        if(warpUnlinked)
        {
            pendingWarpIndex = findSceneIndexById(sceneId);
            mapOffsetX = -(mapNodes[pendingWarpIndex][1] & 0xff) + TileMap.viewportW/2;
            mapOffsetY = mapHeight < 200 ? (210 - mapHeight)/2 : 20;
        } else
        {
            mapOffsetX = mapWidth < 280 ? (320 - mapWidth)/2 : 20;
            mapOffsetY = mapHeight < 200 ? (210 - mapHeight)/2 : 20;
        }
    }

    /**
     * Draws the map panel over the top 210 pixels: a tiled backdrop, one coloured box per node of
     * the current group, the hero marker, a flashing target, the warp cursor in selection mode, a
     * pulsing square, and a legend of six entries in two rows.
     */
    public static final void drawMap()
    {
        int unusedCount = 0;        
		if(DrawUtil.images[2] == null)
		{
			DrawUtil.ensureImage(2);
		}
		DrawUtil.setClipRect(0, 0, 320, 210);
        DrawUtil.applyClip(0, 0, 320, 210);
		// 11 columns by 7 rows of 30-pixel tiles cover the 320 by 210 area.
		for(int row = 0; row < 7; row++)
        {
            for(int col = 0; col < 11; col++)
            {
                DrawUtil.graphics.drawImage(DrawUtil.images[2], col*30, row*30, 0);
            }

        }

        for(int idx = 0; idx < mapNodes.length; idx++)
        {
            if(mapNodes[idx][0] != mapNodes[sceneIndex][0])
            {
                continue;
            }
            DrawUtil.graphics.setColor(getColorForType(sceneState[idx]));
            DrawUtil.graphics.fillRect(mapOffsetX + (mapNodes[idx][1] & 0xff), mapOffsetY + (mapNodes[idx][2] & 0xff), mapNodes[idx][3], mapNodes[idx][4]);
            DrawUtil.graphics.setColor(0xffffff);
            DrawUtil.graphics.drawRect(mapOffsetX + (mapNodes[idx][1] & 0xff), mapOffsetY + (mapNodes[idx][2] & 0xff), mapNodes[idx][3], mapNodes[idx][4]);
            // Nodes with state 5 get a 12-pixel icon centred in their box.
            if(sceneState[idx] == 5)
            {
                DrawUtil.drawRegion(20, 0, 0, 12, 12, 0, mapOffsetX + (mapNodes[idx][1] & 0xff) + (mapNodes[idx][3] - 12)/2, mapOffsetY + (mapNodes[idx][2] & 0xff) + (mapNodes[idx][4] - 12)/2);
            }
        }
        DrawUtil.graphics.setColor(0xff00);
        DrawUtil.graphics.fillRect(mapOffsetX + mapHeroCellX, mapOffsetY + mapHeroCellY, 5, 5);
        // The target node's fill switches colour every 3 frames.
        if(targetSceneId > -1)
        {
            int selIdx = findSceneIndexById(targetSceneId);
            if(mapNodes[selIdx][0] == mapNodes[sceneIndex][0])
            {
                DrawUtil.graphics.setColor(MainCanvas.frameCount % 6 >= 3 ? 0xffffff : 0x371e3f);
                DrawUtil.graphics.fillRect(mapOffsetX + (mapNodes[selIdx][1] & 0xff) + 1, mapOffsetY + (mapNodes[selIdx][2] & 0xff) + 1, mapNodes[selIdx][3] - 1, mapNodes[selIdx][4] - 1);
            }
        }
        // The selection cursor cycles through four 22-pixel frames of image 19, centred on the
        // chosen node.
        if(warpUnlinked)
        {
            DrawUtil.drawRegion(19, MainCanvas.frameCount % 4 * 22, 0, 22, 22, 0, mapOffsetX + (mapNodes[pendingWarpIndex][1] & 0xff) + (mapNodes[pendingWarpIndex][3] - 22)/2, mapOffsetY + (mapNodes[pendingWarpIndex][2] & 0xff) + (mapNodes[pendingWarpIndex][4] - 22)/2);
        }
        DrawUtil.graphics.setColor(0xff00);
        DrawUtil.graphics.drawRect(mapOffsetX + mapHeroCellX - mapPulse, mapOffsetY + mapHeroCellY - mapPulse, 5 + mapPulse * 2 - 1, 5 + mapPulse * 2 - 1);
        // mapPulse is updated after the square is drawn, so each frame draws with the previous
        // frame's value.
        mapPulse = 8 - MainCanvas.frameCount % 8;
        DrawUtil.applyClip(0, 0, 320, 210);
        for(int idx = 0; idx < buttonLabels.length; idx++)
        {
            // Legend entries sit in columns at x 1, 107 and 213, with the first three at y 16 and
            // the rest at y 194.
            nodeX = 1 + 106*(idx % 3);
            nodeY = idx / 3 != 0 ? 194 : 16;
            if(nodeIconTypes[idx] >= 0)
            {
                DrawUtil.graphics.setColor(getColorForType(nodeIconTypes[idx]));
                DrawUtil.graphics.fillRect(nodeX, nodeY - 8, 16, 16);
                DrawUtil.graphics.setColor(0xffffff);
                DrawUtil.graphics.drawRect(nodeX, nodeY - 8, 16, 16);
                if(nodeIconTypes[idx] == 5)
                {
                    DrawUtil.drawRegion(20, 0, 0, 12, 12, 0, nodeX + 2, nodeY - 8 + 2);
                }
            } else
            {
                if(nodeIconTypes[idx] == -1)
                {
                    DrawUtil.graphics.setColor(0xff00);
                    DrawUtil.graphics.fillRect(nodeX + 8, nodeY - 2, 5, 5);
                    DrawUtil.graphics.drawRect(nodeX + 8 - mapPulse, nodeY - 2 - mapPulse, 5 + mapPulse * 2 - 1, 5 + mapPulse * 2 - 1);
                } else
                if(nodeIconTypes[idx] == -2)
                {
                    DrawUtil.graphics.setColor(MainCanvas.frameCount % 6 >= 3 ? 0xffffff : 0x371e3f);
                    DrawUtil.graphics.fillRect(nodeX, nodeY - 8, 16, 16);
                    DrawUtil.graphics.setColor(0xffffff);
                    DrawUtil.graphics.drawRect(nodeX, nodeY - 8, 16, 16);
                }
                DrawUtil.graphics.setColor(0xffffff);
            }
            DrawUtil.graphics.drawString(buttonLabels[idx], nodeX + 16 + 5, nodeY - Constants.fontHeight/2, 0);
        }

        DrawUtil.resetClipRect();
    }

    /**
     * Outside selection mode, holding a direction scrolls the map 4 pixels per frame within fixed
     * limits. In selection mode only fresh presses move the cursor: up and left go back, down and
     * right go forward. Key 32784 confirms a selection, warping after 10 updates unless the
     * current scene was chosen, and keys 32, 64, 1024, 256 and 128 close the map.
     */
    public static final void handleMapScroll()
    {
        if(MainCanvas.isJustPressed(MainCanvas.KEY_UP) || MainCanvas.isHeld(MainCanvas.KEY_UP))
        {
            if(warpUnlinked)
            {
                if(MainCanvas.isJustPressed(MainCanvas.KEY_UP))
                {
                    moveMapCursor(-1);
                    return;
                }
            } else
            if(mapOffsetY < 20)
            {
                mapOffsetY += 4;
                return;
            }
        } else
        if(MainCanvas.isJustPressed(MainCanvas.KEY_DOWN) || MainCanvas.isHeld(MainCanvas.KEY_DOWN))
        {
            if(warpUnlinked)
            {
                if(MainCanvas.isJustPressed(MainCanvas.KEY_DOWN))
                {
                    moveMapCursor(1);
                    return;
                }
            } else
            if(mapOffsetY > 210 - mapHeight - 20)
            {
                mapOffsetY -= 4;
                return;
            }
        } else
        if(MainCanvas.isJustPressed(MainCanvas.KEY_LEFT) || MainCanvas.isHeld(MainCanvas.KEY_LEFT))
        {
            if(warpUnlinked)
            {
                if(MainCanvas.isJustPressed(MainCanvas.KEY_LEFT))
                {
                    moveMapCursor(-1);
                    return;
                }
            } else
            if(mapOffsetX < 20)
            {
                mapOffsetX += 4;
                return;
            }
        } else
        if(MainCanvas.isJustPressed(MainCanvas.KEY_RIGHT) || MainCanvas.isHeld(MainCanvas.KEY_RIGHT))
        {
            if(warpUnlinked)
            {
                if(MainCanvas.isJustPressed(MainCanvas.KEY_RIGHT))
                {
                    moveMapCursor(1);
                    return;
                }
            } else
            if(mapOffsetX > 320 - mapWidth - 20)
            {
                mapOffsetX -= 4;
                return;
            }
        } else
        if(MainCanvas.isJustPressed(32784))
        {
            if(warpUnlinked)
            {
                if(sceneIndex == pendingWarpIndex)
                {
                    mapOpen = false;
                } else
                {
                    mapOpen = false;
                    pendingWarpTimer = 10;
                    addEffect(7, hero.posX, hero.posY);
                }
                warpUnlinked = false;
            }
        } else
        if(MainCanvas.isJustPressed(32) || MainCanvas.isJustPressed(64) || MainCanvas.isJustPressed(1024) || MainCanvas.isJustPressed(256) || MainCanvas.isJustPressed(128))
        {
            mapOpen = false;
            warpUnlinked = false;
        }
    }

    /**
     * Moves the warp selection through sceneGroups[1] by i with wraparound, stopping at the first
     * scene whose sceneState is 3 and centring its node. If a full cycle finds none, the selection
     * ends back on the starting scene, and nothing changes when that scene is not in the group.
     */
    public static final void moveMapCursor(int i)
    {
        boolean flag = false;
        for(int idx = 0; idx < sceneGroups[1].length; idx++)
        {
            if((sceneGroups[1][idx] & 0xff) != sceneIdTable[pendingWarpIndex])
            {
                continue;
            }
            int step = idx;
            do
            {
                step += i;
                if(step >= sceneGroups[1].length)
                {
                    step = 0;
                } else
                if(step < 0)
                {
                    step = sceneGroups[1].length - 1;
                }
                pendingWarpIndex = findSceneIndexById(sceneGroups[1][step]);
                if(sceneState[pendingWarpIndex] == 3)
                {
                    mapOffsetX = -(mapNodes[pendingWarpIndex][1] & 0xff) + TileMap.viewportW/2;
                    mapOffsetY = mapHeight < 200 ? (210 - mapHeight)/2 : 20;
                    break;
                }
            } while(step != idx);
            break;
        }

    }

    /**
     * Maps a sceneState value to an RGB colour for map nodes and legend swatches; 5 and any
     * unlisted value give black.
     */
    public static final int getColorForType(int type)
    {
        switch(type)
        {
            case 0:
                return 0x371e3f;

            case 1:
            case 2:
                return 0xa731d5;

            case 3:
                return 0xe51f00;

            case 4:
                return 0xe5cb00;

            case 5:
                return 0;

            case 6:
                return 255;
        }
        return 0;
    }

    /**
     * flag writes the scene store and flag1 writes the hero store; flag is also passed on to tell
     * syncHeroState whether to record the hero's current position. Any purchasedMoney is then
     * cleared and MainCanvas saves.
     */
    public static final void saveProgress(boolean flag, boolean flag1)
    {
        if(flag)
        {
            writeSaveData();
        }
        if(flag1)
        {
            syncHeroState(flag);
        }

        if(MainCanvas.purchasedMoney > 0)
		{
			MainCanvas.purchasedMoney = 0;
        	MainCanvas.saveData();
		}
    }

    /**
     * Writes the scene store in exactly the order loadSceneData reads it: header, spawn-record
     * counts then records, pending-spawn counts then records, sceneState, collectedIds,
     * switchFlags, checkpoint and target ids, script state and saveFlags. A change to one side
     * needs the same change on the other. An empty list is written as a count of 0 with no rows
     * after it.
     */
    public static final void writeSaveData()
    {
        RecordStorage.open("XQ2_data");
        RecordStorage.addInts(new int[] {
                sceneIndex, sceneId
        });
        int[] counts = new int[spawnRecords.length];
        for(int i = 0; i < spawnRecords.length; i++)
        {
            if(spawnRecords[i] != null)
            {
                counts[i] = spawnRecords[i].length;
            }
        }
        RecordStorage.addInts(counts);
        for(int i = 0; i < spawnRecords.length; i++)
        {
            if(spawnRecords[i] != null)
            {
                for(int j = 0; j < spawnRecords[i].length; j++)
                {
                    RecordStorage.addInts(spawnRecords[i][j]);
                }
            }
        }

        int[] perSlot = new int[pendingSpawns.length];
        for(int i = 0; i < pendingSpawns.length; i++)
        {
            if(pendingSpawns[i] != null)
            {
                perSlot[i] = pendingSpawns[i].length;
            }
        }
        RecordStorage.addInts(perSlot);
        for(int i = 0; i < pendingSpawns.length; i++)
        {
            if(pendingSpawns[i] != null)
            {
                for(int j = 0; j < pendingSpawns[i].length; j++)
                {
                    RecordStorage.addInts(pendingSpawns[i][j]);
                }
            }
        }
        RecordStorage.addBytes(sceneState);
        RecordStorage.addInts(collectedIds);
        RecordStorage.addBooleans(switchFlags);
        RecordStorage.addInts(new int[] {
                checkpointId, targetSceneId
        });
        RecordStorage.addInts(ScriptExecutor.saveState());
        RecordStorage.addBooleans(saveFlags);
        RecordStorage.save();
        RecordStorage.close();
    }

    /**
     * Writes the hero store. When a hero save exists and flag is false, the stored position triple
     * is read back and written first, so the saved position does not move. Otherwise the current
     * position and sequence are written. Equipment, inventory, stats and flags follow in the order
     * restoreHeroState reads them.
     */
    public static final void syncHeroState(boolean flag)
    {
        hasSavedData = RecordStorage.open("XQ2_hero");
        if(hasSavedData && !flag)
        {
            RecordStorage.load();
            int[] heroState = RecordStorage.nextInts();
            RecordStorage.close();
            RecordStorage.open("XQ2_hero");
            RecordStorage.addInts(heroState);
        } else
        {
            RecordStorage.addInts(new int[] {
                    hero.posX, hero.posY, hero.sequence
            });
        }
        RecordStorage.addInts(hero.weaponSlot[0]);
        RecordStorage.addInts(hero.weaponSlot[1]);
        RecordStorage.addInts(hero.armorSlot[0]);
        RecordStorage.addInts(hero.armorSlot[1]);
        RecordStorage.addInts(hero.inventory[0]);
        RecordStorage.addInts(hero.inventory[1]);
        RecordStorage.addInts(hero.getStats());
        RecordStorage.addBooleans(hero.getFlags());
        RecordStorage.save();
        RecordStorage.close();
    }

    /**
     * Reads the scene store when it exists, rebuilding each per-scene list from its count; flag
     * decides whether the saved scene index and id replace the current ones. hasSavedData reports
     * whether the store opened.
     */
    public static final void loadSceneData(boolean flag)
    {
        hasSavedData = RecordStorage.open("XQ2_data");
        if(hasSavedData)
        {
            RecordStorage.load();
            int unusedIdx = 0;
            int[] header = RecordStorage.nextInts();
            if(flag)
            {
                sceneIndex = header[0];
                sceneId = header[1];
            }
            spawnRecords = null;
            spawnRecords = new int[sceneIdTable.length][][];
            int[] counts = RecordStorage.nextInts();
            for(int i = 0; i < spawnRecords.length; i++)
            {
                if(counts[i] > 0)
                {
                    spawnRecords[i] = new int[counts[i]][];
                    for(int j = 0; j < spawnRecords[i].length; j++)
                    {
                        spawnRecords[i][j] = RecordStorage.nextInts();
                    }
                }
            }

            pendingSpawns = null;
            pendingSpawns = new int[sceneIdTable.length][][];
            counts = RecordStorage.nextInts();
            for(int i = 0; i < pendingSpawns.length; i++)
            {
                if(counts[i] > 0)
                {
                    pendingSpawns[i] = new int[counts[i]][0];
                    for(int j = 0; j < pendingSpawns[i].length; j++)
                    {
                        pendingSpawns[i][j] = RecordStorage.nextInts();
                    }
                }
            }
            sceneState = RecordStorage.nextBytes();
            collectedIds = RecordStorage.nextInts();
            switchFlags = RecordStorage.nextBooleans();
            int[] ids;
            checkpointId = (ids = RecordStorage.nextInts())[0];
            targetSceneId = ids[1];
            ScriptExecutor.restoreState(RecordStorage.nextInts());
            saveFlags = RecordStorage.nextBooleans();
            RecordStorage.close();
            return;
        }
        RecordStorage.close();
    }

    /**
     * Reads the hero store in the order syncHeroState writes it and places the hero at the saved
     * position and sequence. It depends on hasSavedData from the most recent open, and it adds any
     * purchasedMoney to the shield.
     */
    public static final void restoreHeroState()
    {
        if(!hasSavedData)
        {
            return;
        }
        RecordStorage.open("XQ2_hero");
        RecordStorage.load();
        int[] heroState = RecordStorage.nextInts();
        hero.setSequenceAt(heroState[2], heroState[0], heroState[1]);
        hero.weaponSlot[0] = RecordStorage.nextInts();
        hero.weaponSlot[1] = RecordStorage.nextInts();
        hero.armorSlot[0] = RecordStorage.nextInts();
        hero.armorSlot[1] = RecordStorage.nextInts();
        hero.inventory[0] = RecordStorage.nextInts();
        hero.inventory[1] = RecordStorage.nextInts();
        hero.setStats(RecordStorage.nextInts());
        hero.setFlags(RecordStorage.nextBooleans());
        RecordStorage.close();
        if(MainCanvas.purchasedMoney > 0)
        {
           hero.shield += MainCanvas.purchasedMoney;
        }
    }

    /**
     * Draws the queued debug rectangles in red and yellow, then empties both lists.
     */
    public static final void flushDebugRects()
    {
        DrawUtil.restoreClip();
        for(int j = 0; j < debugRectCounts[0]; j++)
        {
            DrawUtil.drawRect(debugRects[0][j][0], debugRects[0][j][1], debugRects[0][j][2], debugRects[0][j][3], 0xff0000);
        }

        for(int j = 0; j < debugRectCounts[1]; j++)
        {
            DrawUtil.drawRect(debugRects[1][j][0], debugRects[1][j][1], debugRects[1][j][2], debugRects[1][j][3], 0xffff00);
        }

        debugRectCounts[0] = 0;
        debugRectCounts[1] = 0;
    }

    /**
     * Credits 12 units per second (30 seconds adds 360) and refreshes the display. With dispText,
     * the label row is chosen by the amount, where 5, 20, 30 and 60 give rows 0 to 3 and anything
     * else row 4, and the label is placed 19 pixels left of x.
     */
    public static final void addTime(int seconds, boolean dispText, int x, int y)
    {
        timeLeftUnits += 12 * seconds;
        updateTimerDisplay();
        if(dispText)
        {
			addFloatingText(2, seconds == 5 ? 0 : seconds == 20 ? 1 : seconds == 30 ? 2 : seconds == 60 ? 3 : 4, x - 19, y, 39, 10);
        }
    }

    /**
     * Converts units to milliseconds at 82 each and copies minutes, seconds and hundredths into
     * timerDisplay; 360 units is 29520 ms, shown as 0, 29 and 52.
     */
    public static final void updateTimerDisplay()
    {
        timerParts = splitTime((long)(timeLeftUnits * 82), 2);
        timerDisplay[0] = timerParts[0];
        timerDisplay[2] = timerParts[1];
        timerDisplay[4] = timerParts[2];
        int[] display = timerDisplay;
        timerDisplay[3] = -12;
        display[1] = -12;
    }

    /**
     * Splits milliseconds into minutes, seconds and a fraction in the shared timeParts array.
     * Divisor 2 gives hundredths, 1 gives tenths and anything else milliseconds; zero or negative
     * input gives all zeros. Minutes are not capped at 60.
     */
    public static final int[] splitTime(long millis, int divisor)
    {
        if(millis <= 0L)
        {
            int[] parts = timeParts;
            int[] same = timeParts;
            timeParts[2] = 0;
            same[1] = 0;
            parts[0] = 0;
            return timeParts;
        }
        int ms = (int)(millis % 1000L);
        long secondsTotal;
        long rest;
        int seconds = (int)((rest = (secondsTotal = millis - (long)ms) / 1000L) % 60L);
        long minutesTotal;
        long minutesRest;
        int minutes = (int)(minutesRest = (minutesTotal = rest - (long)seconds) / 60L);
        timeParts[0] = minutes;
        timeParts[1] = seconds;
        timeParts[2] = ms;
        if(divisor == 2)
        {
            timeParts[2] /= 10;
        }
        if(divisor == 1)
        {
            timeParts[2] /= 100;
        }
        return timeParts;
    }

    /**
     * Joins the parts from splitTime with colons, padding values below 10 with a leading zero;
     * 29520 ms with divisor 2 gives 00:29:52.
     */
    public static final String formatTime(long l, int i)
    {
        int[] parts = splitTime(l, i);

        String text = "";
        for(int idx = 0; idx < parts.length; idx++)
        {
            if(parts[idx] < 10)
            {
                text = new StringBuffer().append(text).append("0").append(Integer.toString(parts[idx])).toString();
            } else
            {
                text = new StringBuffer().append(text).append(Integer.toString(parts[idx])).toString();
            }
            if(idx < parts.length - 1)
            {
                text = new StringBuffer().append(text).append(":").toString();
            }
        }

        return text;
    }

}
