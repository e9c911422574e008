/*
 * Runs six boss variants, chosen by dataIndex 62 to 67, as frame-driven state machines over sprite
 * sequences and integer fields whose meaning changes per variant. init reads the base stats from
 * scene tables, scales them by difficulty, sets up a 60-slot projectile pool and finds the ground
 * row beneath the boss. Each update first handles removal and the death countdown, then advances
 * the body animation, moves every live projectile by its kind and tests it against the hero's
 * collision box, and then runs the variant's own behaviour. draw paints the body and the orbit,
 * aura or beam overlays, while drawEffects paints projectiles, advances their frames and frees
 * finished slots. onHit applies damage behind a short cooldown and, on defeat, plays death
 * sequences, awards experience and sets the static drop origin that spawnDrops later reads.
 */
package com;

import engine2.AnimationSet;
import engine2.Sprite;
import engine2.TileMap;
import javax.microedition.lcdui.Graphics;
import util.DrawUtil;
import util.TrigTable;

/**
 * One actor class serves every boss variant, switching on dataIndex in init, draw, update and
 * onHit, so most fields are reused with a different meaning per variant.
 */
public final class Boss extends Actor {

    public int hp;//血量
    public int exp;//經驗
    public int maxHp;//最大血量


    public int state;//當前狀態
    public int attack;//攻擊力
    public int defense;//防禦力

    /**
     * Row into scene.bossStats and scene.saveFlags, taken from getBossIndex; it is -1 for any
     * dataIndex outside 62 to 67.
     */
    public int bossIndex;
    /**
     * Offset of the current orbiting sprite from the body centre, recomputed for each of the three
     * orbs inside draw.
     */
    public int orbitDx;
    public int orbitDy;
    /**
     * Orbit angle in degrees for variant 65, advanced by 12 per update, or 36 while a dash is
     * pending or running, and wrapped once it passes 360.
     */
    public int orbitAngle;
    /**
     * Width of the first collision rect of type 0, captured in init for variants 65 and 67 and
     * used to keep move targets a tile plus half a body inside the map.
     */
    public int bodyWidth;
    public int bodyHeight;
    /**
     * Variant 65 toggles this between 0 and 1 each time it transforms; it picks the orbit
     * sequence, the dash height and whether the form attack is the beam or the spread shot.
     */
    public int form;
    /**
     * Once set, the next update calls remove() and returns at once.
     */
    public boolean dead;//死亡
    /**
     * While positive, update only counts this down through tickDeathDelay and does nothing else;
     * reaching zero sets dead.
     */
    public int deathDelay;
    /**
     * Lets the variant 66 death script and the ending or drop setup run only once while its death
     * sequence stays held on the last frame.
     */
    public boolean deathScripted;
    /**
     * init sets this when the boss's save flag is clear or loadPhase is 2; defeat and remove both
     * clear it.
     */
    public boolean active;
    public int hpBarHeight;
    public int delay; //移動緩衝幀數

    /**
     * Animation state of the variant 63 aura; it lives here because effectSprite is also reused
     * for every projectile, so the frame and tick are restored before each use and saved back
     * afterwards.
     */
    public int auraAction, auraFrame, auraTick;

    // per slot: [0] sprite action (-1 = free), [1] frame, [2] frame tick, [3] kind, [4] phase,
    // [5] x, [6] y, [7] and [8] kind parameters, [9] finished flag, [10] travel counter
    public int[][] projectiles;

    /**
     * onHit deals damage only while this is zero on scene.bossActor, then sets it to 3; update
     * counts it down at its end, so damaging hits land at most once every three updates.
     */
    public int hitCooldown;

    /**
     * Horizontal speeds for the eight-shot spread; spawn loops give the four negative speeds
     * sprite action 3 and the four positive ones action 4, all as kind 2 with an upward speed of
     * 8.
     */
    public final int[] spreadSpeeds = {-8, -6, -4, -2, 2, 4, 6, 8};
    /**
     * beamLength grows 10 pixels per update during the variant 65 beam, beamDir is -1 or 1,
     * groundY is set once in init, and startX, startY, targetX and targetY describe the straight
     * move in progress.
     */
    public int beamLength, beamTick, beamDir, groundY, attackCount, lastAttack, startX, startY, targetX, targetY;
    /**
     * hoverCount counts the plain repositioning moves of variant 65 between attacks; dashDir is
     * the dash direction, and dashRemaining starts at 320 and drops by 16 per dash update.
     */
    public int hoverCount, dashDir, dashRemaining;
    /**
     * When set, the next variant 65 move climbs to a fixed dash height before the horizontal dash
     * starts.
     */
    public boolean dashPending;

    /**
     * The two heights variant 63 moves between, derived in init from the map pixel height: five
     * tiles and two and a half tiles above the bottom.
     */
    public int upperY, lowerY;

    /**
     * walkTicks counts variant 66 retreat steps; nextMove is a random 0 to 2 choosing stomp,
     * charge or shockwave when the walk ends.
     */
    public int walkTicks, nextMove;
    /**
     * False until variant 67 makes its first teleport; the first teleport places the boss next to
     * the hero, later ones 3 to 8 tiles away. onHit runs the half-health script only while this is
     * false.
     */
    public boolean teleported;

    /**
     * Centre x and edge margin for the item scatter, set by each variant's death code and read by
     * the static spawnDrops.
     */
    public static int dropX, dropMargin;

    /**
     * Fall speed shared by the variant 62 rock projectiles; it grows by one each falling update
     * and returns to 10 when a rock's impact ends.
     */
    public int rockSpeed;
    /**
     * Counts the five rising steps of a variant 62 rock; it is shared by every rock and reset each
     * time a new rock is spawned.
     */
    public int riseStep;

    /**
     * One sprite reused for every overlay: projectiles, orbs, aura, beam tip and the variant 66
     * shockwave. Callers set its sequence, frame and position right before each paint or collision
     * query.
     */
    public Sprite effectSprite;

    /**
     * Hands the atlas, data index and load flag to Actor; stats and the pool are set up later in
     * init.
     */
    public Boss(AnimationSet atlas, int dataIndex, boolean autoLoad) {
        super(atlas, dataIndex, autoLoad);
    }

    /**
     * Sets up stats and variant-specific fields. It must run after posX, posY and scene are valid,
     * because it reads tables indexed by bossIndex and scans tiles below the start position.
     */
    public final void init() {
        bossIndex = getBossIndex();

        // The boss counts as active only when it has not yet been beaten in the save, or always
        // during loadPhase 2.
        if ((!scene.saveFlags[bossIndex]) || (scene.loadPhase == 2)) {
            active = true;
        }

        // The HP column is stored in hundreds: a table value of 5 gives maxHp 500.
        hp = (maxHp = scene.bossStats[bossIndex][0] * 100);
        exp = scene.bossStats[bossIndex][3];
        attack = scene.bossStats[bossIndex][1];
        defense = scene.bossStats[bossIndex][2];

        // Difficulty row: currentStageIndex + 1 in loadPhase 2, otherwise checkpointId. Example:
        // with a scale of 15, hp 500 becomes 750, and attack 40 with a scale of 12 becomes
        // 40*12/10 = 48, truncated toward zero.
        if ((scene.checkpointId > 0) || (scene.loadPhase == 2)) {
            int i = scene.loadPhase == 2 ? scene.currentStageIndex + 1 : scene.checkpointId;
            hp = (maxHp = hp * scene.difficultyScales[i][0] / 10);
            attack = attack * scene.difficultyScales[i][1] / 10;
            defense = defense * scene.difficultyScales[i][2] / 10;
            // The experience scale is masked to 0 to 255 and applied as a percentage: a scale of
            // 150 turns 200 exp into 300.
            exp = exp * (scene.difficultyScales[i][3] & 0xFF) / 100;
        }

        // The shared effect sprite and a pool of 60 projectile slots of 11 ints each; -1 in column
        // 0 marks a free slot, which is what spawnProjectile looks for.
        effectSprite = new Sprite(MainCanvas.ksSprites, 68, false);
        projectiles = new int[60][11];
        for (int i = 0; i < projectiles.length; i++) {
            projectiles[i][0] = -1;
        }
        int i;
        // Steps down one tile at a time until a tile of type 2 is found, then sets groundY to the
        // top of that row plus 4. Example with tileH 16, posY 100 and a hit at i = 3: 100 - 4 + 48
        // + 4 = 148. Variant 62 skips this.
        if (dataIndex != 62) {
            for (i = 0; TileMap.getTile(posX, posY + TileMap.tileH * i) != 2; i++)
                ;

            groundY = (posY - posY % TileMap.tileH + i * TileMap.tileH + 4);
        }

        switch (dataIndex) {

            // Variant 62 starts on sequence 1 in loadPhase 2; in update, sequence 1 leads into the
            // idle-attack cycle once it ends.
            case 62:
                rockSpeed = 10;
                if (scene.loadPhase == 2) {
                    selectSequence(1);
                } else {
                    selectSequence(0);
                }


                break;
            // State -1 makes variant 63 wait until the scene fade ends before it starts attacking.
            case 63:

                delay = 10;
                auraAction = 17;
                state = -1;
                upperY = (TileMap.mapPixelH - TileMap.tileH * 5);
                lowerY = (TileMap.mapPixelH - (TileMap.tileH * 2 + TileMap.tileH / 2));

                break;
            case 64:
                delay = 20;
                break;
            // Variant 65 reads its first type-0 rect for the body size used in target clamping;
            // beamLength 1 and beamDir -1 are the starting beam values.
            case 65:
                selectSequence(0);
                beamDir = -1;
                beamLength = 1;
                checkCollision(rects, 0);
                bodyWidth = rects[2];
                bodyHeight = rects[3];
                state = -1;
                break;
            case 66:
                delay = 10;
                // Rounds posY down to a multiple of tileW and adds 4, the same +4 offset used for
                // groundY.
                posY = (posY - posY % TileMap.tileW + 4);
                // The shockwave stays hidden until the variant 66 slam launches it.
                effectSprite.active = false;
                break;
            case 67:
                checkCollision(rects, 0);
                bodyWidth = rects[2];
                bodyHeight = rects[3];

                state = -1;
                break;
        }


        // In loadPhase 2 stage index 5 keeps the exits shut and halves exp; other stages get a
        // time bonus from row 0 of the stage time table.
        if (scene.loadPhase == 2) {
            if (scene.currentStageIndex == 5) {
                scene.exitsOpen = false;
                exp /= 2;
            } else {
                scene.addTime(scene.stageTimeTable[0][scene.currentStageIndex], true, 160, 96);
            }
        }
        // Defense drops by a tenth, truncated: 45 becomes 41.
        if (scene.hero.canUseViceEquip) {
            defense -= defense / 10;
        }
    }

    /**
     * Only variants 63 and 65 paint anything here; the other cases and variant 67 paint nothing in
     * this method.
     */
    public final void draw(Graphics g, int viewX, int viewY) {
        switch (dataIndex) {
            case 62:

                break;
            case 63:
                checkCollision(rects, 4);
                paintAt(g, viewX, viewY);
                // The aura sequence is auraAction plus the facing bit of the body sequence. The
                // frame comes from auraFrame because update advances the aura, not draw.
                effectSprite.selectSequence(auraAction + sequence % 2);
                effectSprite.setFrame(auraFrame);
                effectSprite.paintAt(g, viewX, viewY);
                break;
            case 64:
                break;
            case 65:
                // Type-4 rects give the body box whose centre the three orbs circle.
                checkCollision(rects, 4);
                paintAt(g, viewX, viewY);
                if (state != 6) {
                    effectSprite.selectSequence(1 + form);
                    effectSprite.setFrame(frame);
                    for (int i = 0; i < 3; i++) {
                        // Three orbs 120 degrees apart on an ellipse with radii half the box width
                        // and height; the table values are shifted right by 16, so they are used
                        // as 16.16 fixed-point sines and cosines.
                        orbitDx = (rects[2] / 2 * TrigTable.sin(orbitAngle + i * 120) >> 16);
                        orbitDy = (rects[3] / 2 * TrigTable.cos(orbitAngle + i * 120) >> 16);
                        effectSprite.posX = (rects[0] + rects[2] / 2 + orbitDx);
                        effectSprite.posY = (rects[1] + rects[3] / 2 + orbitDy);
                        effectSprite.paintAt(g, viewX, viewY);
                    }
                }
                // The beam is drawn only during state 4 and after the pre-beam delay has run out.
                // It draws two lines in different colours, one pixel apart, from each type-5 rect
                // down to a ground point that moves beamLength pixels from the first rect's x.
                if (state == 4 && delay == 0) {
                    rectCount = checkCollision(rects, 5);
                    for (int i = 0; i < rectCount; i++) {
                        // Draws straight onto DrawUtil.graphics in screen coordinates, so the view
                        // offset is subtracted by hand and the clip is reset first.
                        DrawUtil.restoreClip();
                        DrawUtil.graphics.setColor(16775767);
                        DrawUtil.graphics.drawLine(rects[i * 4 + 0] - TileMap.viewX, rects[i * 4 + 1] - TileMap.viewY, rects[0] + beamLength * beamDir - TileMap.viewX, groundY - TileMap.viewY);

                        DrawUtil.graphics.setColor(16751885);
                        DrawUtil.graphics.drawLine(rects[i * 4 + 0] - TileMap.viewX + 1, rects[i * 4 + 1] - TileMap.viewY, rects[0] + beamLength * beamDir - TileMap.viewX + 1, groundY - TileMap.viewY);
                    }

                    // The beam tip sprite sits at the ground end; the beam collision test in
                    // update reads effectSprite as positioned here, so the hit area follows what
                    // was last drawn.
                    effectSprite.setSequenceAt(6, rects[0] + beamLength * beamDir, groundY);
                    effectSprite.setFrame(beamTick % effectSprite.getFrameCount());
                    effectSprite.paintAt(g, viewX, viewY);
                }
                break;
            case 66:
                break;
        }
    }


    /**
     * Paints overlays and also advances projectile animations, writing the frame and tick back
     * into each slot. A slot whose finished flag is set gets one final paint and is freed only
     * here.
     */
    public final void drawEffects(Graphics g, int viewX, int viewY) {
        if (dataIndex == 66) {
            if (effectSprite.active) {
                effectSprite.paintAt(g, viewX, viewY);
            }
        } else {
            for (int i = 0; i < projectiles.length; i++) {
                // Kind 4 pillars stay hidden while their delay column is above zero.
                if ((projectiles[i][0] > -1) && ((projectiles[i][3] != 4) || (projectiles[i][7] == 0))) {
                    effectSprite.posX = projectiles[i][5];
                    effectSprite.posY = projectiles[i][6];
                    effectSprite.selectSequence(projectiles[i][0]);
                    effectSprite.setFrame(projectiles[i][1]);
                    // Restoring the tick along with the frame lets nextFrame continue each
                    // projectile's timing where the previous draw left it.
                    effectSprite.setTick(projectiles[i][2]);
                    effectSprite.paintAt(DrawUtil.graphics, viewX, viewY);
                    effectSprite.nextFrame(true);

                    projectiles[i][1] = effectSprite.frame;
                    projectiles[i][2] = effectSprite.frameTimer;

                    if (projectiles[i][9] == 1) {
                        projectiles[i][0] = -1;
                    }
                }
            }
        }
    }

    /**
     * Per-frame logic: removal and death countdown, then the body animation, then all projectiles,
     * then the variant state machine, and finally the hit cooldown. Some branches return early
     * while the scene fades, which skips contact damage and the cooldown countdown for that frame.
     */
    public final void update() {
        if (dead) {
            remove();
            return;
        }
        if (deathDelay > 0) {
            tickDeathDelay();
            return;
        }

        // Drops the facing bit, so paired sequences share one case: sequence 11 becomes 10. Only
        // variant 66 switches on this.
        int baseAction = sequence - sequence % 2;

        // True when the body sequence has just finished; variant branches use it to move to their
        // next sequence.
        boolean animDone = nextFrame(true);

        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i][0] <= -1)
                continue;

            // Selecting the projectile's own sequence and frame first makes the frame-count checks
            // below refer to that projectile's animation.
            effectSprite.selectSequence(projectiles[i][0]);
            effectSprite.setFrame(projectiles[i][1]);
            // Kind 0 is the variant 62 rock. Phase 0 rises for five steps: straight up on steps 0
            // to 2, up-left on step 3, left on step 4. It then switches to falling phase 1 with
            // action 11.
            if (projectiles[i][3] == 0) {
                if (projectiles[i][4] == 0) {
                    if (riseStep == 4) {
                        projectiles[i][5] -= rockSpeed;
                    } else if (riseStep == 3) {
                        projectiles[i][6] -= rockSpeed;
                        projectiles[i][5] -= rockSpeed;
                    } else {
                        projectiles[i][6] -= rockSpeed;
                    }

                    riseStep++;

                    if (riseStep >= 5) {
                        riseStep = 0;
                        projectiles[i][4] = 1;

                        projectiles[i][0] = 11;
                        projectiles[i][1] = 0;
                    }
                } else if (projectiles[i][4] == 1) {

                    // Falls with growing speed while drifting left by half the speed read before
                    // the increment. From rockSpeed 10: x -5 and y +10, then x -5 and y +11, then
                    // x -6 and y +12.
                    projectiles[i][5] -= rockSpeed / 2;
                    projectiles[i][6] += rockSpeed++;

                    int tile = TileMap.getTile(projectiles[i][5], projectiles[i][6]);
                    // Landing on tile 2 or tiles 100 to 104 snaps the rock to that tile row plus 4
                    // and starts impact action 12.
                    if ((tile == 2) || ((tile >= 100) && (tile <= 104))) {
                        projectiles[i][4] = 2;

                        projectiles[i][0] = 12;
                        projectiles[i][1] = 0;
                        projectiles[i][6] = (projectiles[i][6] - projectiles[i][6] % TileMap.tileH + 4);
                    }
                } else if ((projectiles[i][4] == 2) && (projectiles[i][1] + 1 >= effectSprite.getSequenceFrameCount(12))) {

                    projectiles[i][9] = 1;
                    rockSpeed = 10;
                }
            } else if (projectiles[i][3] == 1) {
                if (projectiles[i][1] + 1 >= effectSprite.getSequenceFrameCount(7)) {
                    projectiles[i][9] = 1;
                } else if (projectiles[i][1] == 4) {
                    if (projectiles[i][0] == 7 ? projectiles[i][5] - 40 >= -40 : projectiles[i][5] <= TileMap.mapPixelW) {
                        spawnProjectile(projectiles[i][0], 1, 0, 0, projectiles[i][5] + (projectiles[i][0] == 7 ? -40 : 40), projectiles[i][6]);
                    }
                }
            } else if (projectiles[i][3] == 2) {
                if (projectiles[i][4] == 0) {
                    projectiles[i][5] += projectiles[i][7];
                    projectiles[i][6] += projectiles[i][8];
                    projectiles[i][8] += projectiles[i][8] < 0 ? 2 : 4;
                    if (projectiles[i][8] >= 20) {
                        projectiles[i][8] = 20;
                    }
                    if (projectiles[i][6] >= groundY) {
                        projectiles[i][6] = groundY;
                        projectiles[i][4] = 1;

                        projectiles[i][0] = (projectiles[i][0] == 3 ? 5 : 14);
                        projectiles[i][1] = (projectiles[i][2] = 0);
                    }
                } else if (projectiles[i][1] >= effectSprite.getFrameCount() - 1) {
                    projectiles[i][9] = 1;
                }
            } else if (projectiles[i][3] == 3) {
                if (projectiles[i][8] > 0) {
                    projectiles[i][10] += 1;
                }
                if (projectiles[i][10] < 25) {
                    projectiles[i][5] += projectiles[i][7];
                }
                projectiles[i][6] += projectiles[i][8];
                projectiles[i][8] += (projectiles[i][8] < 0 ? 2 : 3);
                if (projectiles[i][8] >= 3) {
                    projectiles[i][8] = 3;
                }
                if ((projectiles[i][4] == 0) && (projectiles[i][6] >= groundY)) {
                    projectiles[i][6] = groundY;
                    projectiles[i][4] = 1;
                    projectiles[i][0] = 22;
                }
                if ((projectiles[i][4] == 1) && (projectiles[i][1] >= effectSprite.getFrameCount() - 1)) {
                    projectiles[i][9] = 1;
                }
            } else if (projectiles[i][3] == 4) {
                if (projectiles[i][7] > 0) {
                    projectiles[i][7] -= 1;
                } else if (projectiles[i][1] >= effectSprite.getFrameCount() - 1) {
                    projectiles[i][9] = 1;
                }
            } else if (projectiles[i][3] == 5) {
                if (projectiles[i][4] == 0) {
                    projectiles[i][5] += projectiles[i][7] * projectiles[i][8] / 2;
                    projectiles[i][6] += (projectiles[i][8]++);

                    if (TileMap.getTile(projectiles[i][5], projectiles[i][6]) == 2) {
                        projectiles[i][4] = 1;
                        projectiles[i][0] = 12;
                        projectiles[i][1] = 0;
                        projectiles[i][6] = (projectiles[i][6] - projectiles[i][6] % TileMap.tileH + 4);
                    }
                } else if ((projectiles[i][4] == 1) && (projectiles[i][1] + 1 >= effectSprite.getSequenceFrameCount(12))) {
                    projectiles[i][9] = 1;
                }
            } else if ((projectiles[i][3] == 6) || (projectiles[i][3] == 7)) {
                projectiles[i][5] += projectiles[i][8];

                if ((projectiles[i][5] - TileMap.viewX < -TileMap.tileW) || (projectiles[i][5] - TileMap.viewX > 320)) {
                    projectiles[i][0] = -1;
                }
            }
            // Positioning after the move makes the hit test use this frame's new location.
            effectSprite.setPosition(projectiles[i][5], projectiles[i][6]);

            // Axis-aligned overlap between each type-2 rect and the hero's box, where hero box
            // columns 1 to 4 are x, y, width and height. Rects that only touch edges do not count.
            rectCount = effectSprite.checkCollision(rects, 2);
            for (int u = 0; u < rectCount; u++) {
                if ((collisionBoxes[scene.hero.slotIndex][1] + collisionBoxes[scene.hero.slotIndex][3] <= rects[u * 4 + 0]) || (collisionBoxes[scene.hero.slotIndex][1] >= rects[u * 4 + 0] + rects[u * 4 + 2]) || (collisionBoxes[scene.hero.slotIndex][2] + collisionBoxes[scene.hero.slotIndex][4] <= rects[u * 4 + 1]) || (collisionBoxes[scene.hero.slotIndex][2] >= rects[u * 4 + 1] + rects[u * 4 + 3])) {
                    continue;
                }

                // Knockback sign comes from the hero's x compared with the first rect's centre.
                // Only kind 3 switches to its landing animation on contact; other kinds keep
                // flying.
                scene.hero.takeDamage(attack, scene.hero.posX > rects[0] + rects[2] / 2 ? 1 : -1, 0);
                if (projectiles[i][3] == 3) {
                    projectiles[i][4] = 1;

                    projectiles[i][0] = 22;
                    projectiles[i][1] = (projectiles[i][2] = 0);
                }
            }
        }


        switch (dataIndex) {

            // Variant 62: sequence 1 is the entry, sequence 2 counts delay down and then picks one
            // of three attacks at random (sequences 3 then 4, 5 or 6), and each attack returns to
            // 2 with a delay of 10.
            case 62:
                switch (sequence) {

                    default:
                        break;
                    case 1:
                        if (animDone) {
                            delay = 10;

                            selectSequence(2);
                        }

                        break;
                    case 2:
                        // While the scene is fading, the whole update ends here, so this frame
                        // also skips contact damage and the hit cooldown countdown.
                        if (scene.fadeOut) {
                            return;
                        }
                        delay -= 1;
                        if (delay <= 0) {
                            attackCount = DrawUtil.randomInclusive(0, 2);

                            switch (attackCount) {
                                case 0:
                                    selectSequence(3);

                                    attackCount += 1;
                                    break;
                                case 1:
                                    selectSequence(5);

                                    attackCount += 1;
                                    break;
                                case 2:
                                    selectSequence(6);

                                    attackCount = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 3:
                        if (animDone) {
                            selectSequence(4);
                        }
                        break;
                    case 4:
                        if (animDone) {
                            delay = 10;

                            selectSequence(2);
                        } else if (frame == 25) {
                            scene.startShake(0, 8, true);
                        }

                        break;
                    case 5:
                        if (animDone) {
                            delay = 10;

                            selectSequence(2);
                        } else if (frame == 31) {
                            scene.startShake(0, 8, true);
                        } else {
                            // Every frame of this attack that carries a type-2 box spawns a
                            // leftward chain, action 7, at the box's bottom-right corner.
                            rectCount = checkCollision(rects, 2);
                            if (rectCount > 0) {
                                spawnProjectile(7, 1, 0, 0, rects[0] + rects[2], rects[1] + rects[3]);
                            }
                        }
                        break;
                    case 6:
                        if (animDone) {
                            delay = 10;

                            selectSequence(2);
                        } else {
                            rectCount = checkCollision(rects, 2);
                            if (rectCount > 0) {
                                // Resetting the shared rise counter gives the new rock its full
                                // five-step rise.
                                riseStep = 0;
                                spawnProjectile(9, 0, 0, 0, rects[0] + rects[2], rects[1] + rects[3]);
                            }
                        }
                        break;
                    // Sequence 8 is set by onHit on defeat. When it ends, the boss holds on
                    // sequence 9, records a spawn entry, and either starts the ending dialog in
                    // loadPhase 2 before stage index 5 or centres drops three tiles from the left
                    // edge with no margin.
                    case 8:
                        if (animDone) {
                            selectSequence(9);
                            scene.addSpawnRecord(new int[]{dataIndex, posX, posY, -1});
                            if (scene.loadPhase == 2) {
                                if (scene.currentStageIndex < 5) {
                                    scene.endingActive = true;
                                    scene.startDialog(9);
                                }
                            } else {
                                dropX = 3 * TileMap.tileW;
                                dropMargin = 0;
                            }
                        }

                        break;
                    case 9:
                        refreshState();
                        break;
                }
                // No contact damage during sequence 8; checkContactDamage also skips the last
                // frame of sequences 8 and 9 for this variant.
                if (sequence != 8) {
                    checkContactDamage(0);
                }
                break;
            case 63:

                // Variant 63: the aura sprite is moved to the boss and its saved frame and tick
                // are advanced here, since effectSprite is shared; auraDone reports that the aura
                // sequence has ended.
                refreshState();

                effectSprite.setSequenceAt(auraAction + sequence % 2, posX, posY);


                effectSprite.setFrame(auraFrame);
                effectSprite.setTick(auraTick);
                boolean auraDone = effectSprite.nextFrame(true);
                auraFrame = effectSprite.frame;
                auraTick = effectSprite.frameTimer;

                switch (sequence) {
                    case 0:
                    case 1:
                        if (delay > 0) {
                            delay -= 1;
                        } else {
                            switch (state) {
                                case -1:
                                    if (!scene.fadeOut) {
                                        state = 0;
                                    }
                                    break;
                                case 0:
                                    // attackCount drives the cycle. 0 descends to lowerY. 1
                                    // teleports through sequences 2 or 3. 2 either fires a pillar
                                    // wave, if the last attack was the aura, or descends again. 3
                                    // fires one pillar under the hero. 4 restarts the cycle at 0.
                                    switch (attackCount) {
                                        case 0:
                                            state = 1;
                                            startX = posX;
                                            startY = posY;

                                            targetX = posX;
                                            targetY = lowerY;
                                            break;
                                        case 1:
                                            selectSequence(2 + sequence % 2);
                                            break;
                                        case 2:
                                            if (lastAttack == 2) {
                                                delay = 50;
                                                state = 3;

                                                for (int u = 0; u < 5; u++) {
                                                    // Five pillars centred on the hero with delays 0,
                                                    // 10, 10, 20 and 20: offsets 0, then 2 tiles left
                                                    // and right, then 4 tiles left and right, so the
                                                    // wave spreads outward.
                                                    spawnProjectile(19, 4, (u + 1) / 2 * 10, 0, scene.hero.posX + (u + 1) / 2 * (u % 2 == 0 ? TileMap.tileW * 2 : -TileMap.tileW * 2), groundY);
                                                }
                                            } else {
                                                state = 1;
                                                startX = posX;
                                                startY = posY;

                                                targetX = posX;
                                                targetY = lowerY;
                                            }
                                            break;
                                        case 3:
                                            delay = 20;

                                            spawnProjectile(19, 4, 10, 0, scene.hero.posX, groundY);

                                            attackCount += 1;
                                            break;
                                        case 4:
                                            attackCount = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    // Moves 8 pixels per update toward targetY and clamps on
                                    // overshoot. Arriving at upperY returns to state 0; arriving
                                    // anywhere else starts the damaging aura burst with action 15.
                                    posY += (targetY > startY ? 8 : -8);
                                    if (((targetY > startY) && (posY > targetY)) || ((targetY < startY) && (posY < targetY))) {
                                        posY = targetY;

                                        if (posY == upperY) {
                                            state = 0;
                                        } else {
                                            state = 2;
                                            auraAction = 15;
                                            auraTick = (auraFrame = 0);
                                        }
                                    }
                                    break;
                                case 2:
                                    // The aura hurts through effectSprite's type-2 boxes, which
                                    // were placed on the boss earlier in this update.
                                    rectCount = effectSprite.checkCollision(rects, 2);
                                    for (int u = 0; u < rectCount; u++) {
                                        if ((collisionBoxes[scene.hero.slotIndex][1] + collisionBoxes[scene.hero.slotIndex][3] <= rects[u * 4 + 0]) || (collisionBoxes[scene.hero.slotIndex][1] >= rects[u * 4 + 0] + rects[u * 4 + 2]) || (collisionBoxes[scene.hero.slotIndex][2] + collisionBoxes[scene.hero.slotIndex][4] <= rects[u * 4 + 1]) || (collisionBoxes[scene.hero.slotIndex][2] >= rects[u * 4 + 1] + rects[u * 4 + 3])) {
                                            continue;
                                        }

                                        scene.hero.takeDamage(attack, scene.hero.posX > posX ? 1 : -1, 0);
                                    }

                                    // After the burst the boss rises back to upperY, records the
                                    // aura as its last attack, counts the attack and restores the
                                    // idle aura action 17.
                                    if (auraDone) {
                                        state = 1;

                                        startX = posX;
                                        startY = posY;

                                        targetX = posX;
                                        targetY = upperY;
                                        lastAttack = 2;
                                        auraFrame = (auraTick = 0);
                                        attackCount += 1;

                                        auraAction = 17;
                                    }
                                    break;
                                // State 3 is reached after a pillar wave's 50-update delay; it
                                // records that attack and moves the cycle on.
                                case 3:
                                    state = 0;
                                    lastAttack = 3;
                                    attackCount += 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 2:
                    case 3:
                        if (animDone) {
                            // Reappears 2 tiles toward the map centre at upperY when the hero is
                            // within 100 pixels of either map edge; otherwise it picks a random
                            // side and a random height. The new sequence then faces the hero.
                            if ((scene.hero.posX < 100) || (scene.hero.posX > TileMap.mapPixelW - 100)) {
                                posX = (scene.hero.posX + (scene.hero.posX < 100 ? TileMap.tileW * 2 : -TileMap.tileW * 2));
                                posY = upperY;
                            } else {
                                posX = (scene.hero.posX + (DrawUtil.randomInclusive(0, 1) == 0 ? TileMap.tileW * 2 : -TileMap.tileW * 2));
                                posY = (DrawUtil.randomInclusive(0, 1) == 0 ? lowerY : upperY);
                            }

                            selectSequence(4 + (posX > scene.hero.posX ? 0 : 1));
                        }
                        break;
                    case 4:
                    case 5:
                        // Reappearing at upperY fires a pillar wave and waits 50 updates;
                        // reappearing at lowerY starts the aura burst.
                        if (animDone) {
                            selectSequence(0 + sequence % 2);

                            if (posY == upperY) {
                                delay = 50;
                                state = 3;

                                for (int u = 0; u < 5; u++) {
                                    spawnProjectile(19, 4, (u + 1) / 2 * 10, 0, scene.hero.posX + (u + 1) / 2 * (u % 2 == 0 ? TileMap.tileW * 2 : -TileMap.tileW * 2), groundY);
                                }
                            } else {
                                auraAction = 15;
                                auraFrame = (auraTick = 0);
                                state = 2;
                            }
                        }

                        break;
                    case 6:
                    case 7:
                        // State 4 is set by onHit. When the death animation ends the boss is
                        // removed on the next update. In loadPhase 2 the break skips the drop
                        // setup, and contact damage still runs below.
                        if ((state == 4) && (animDone)) {
                            dead = true;
                            setFrame(getFrameCount() - 1);

                            script.runScriptWith1(1, 1);

                            if (scene.loadPhase == 2) {
                                if (scene.currentStageIndex < 5) {
                                    scene.endingActive = true;
                                    scene.startDialog(9);
                                }
                                break;
                            }

                            dropX = posX;
                            dropMargin = TileMap.tileW;
                        }

                }

                checkContactDamage(0);
                break;
            // Variant 64 stays in place and cycles by attackCount: 0 plays sweep 1 or 2 toward the
            // hero and then the other one; 1 and 3 play sequence 3; 2, 4 and 5 play the slam 4, 5
            // then 6, after which a delay of 60 follows. Count 5 sets -1 so the slam's increment
            // brings it back to 0.
            case 64:
                switch (sequence) {

                    case 0:
                        if (scene.fadeOut) {
                            return;
                        }
                        delay -= 1;

                        if (delay <= 0) {
                            if (attackCount == 0) {
                                lastAttack = (scene.hero.posX > posX ? 2 : 1);

                                selectSequence(lastAttack);
                            } else if (attackCount == 1) {
                                selectSequence(3);
                            } else if (attackCount == 2) {
                                selectSequence(4);
                            } else if (attackCount == 3) {
                                selectSequence(3);
                            } else if (attackCount == 4) {
                                selectSequence(4);
                            } else if (attackCount == 5) {
                                selectSequence(4);
                                attackCount = -1;
                            } else {
                                selectSequence(3);
                            }
                        }

                        break;
                    case 1:
                    case 2:
                        if (animDone) {
                            // The first sweep is followed once by the opposite one; clearing
                            // lastAttack to -1 lets the second sweep advance the count instead.
                            if ((lastAttack == 1) || (lastAttack == 2)) {
                                selectSequence(lastAttack == 1 ? 2 : 1);

                                lastAttack = -1;
                            } else {
                                attackCount += 1;

                                delay = 20;

                                selectSequence(0);
                            }
                        }
                        break;
                    case 3:
                        if (animDone) {
                            attackCount += 1;

                            delay = 20;

                            selectSequence(0);
                        }

                        break;
                    case 4:
                        if (animDone) {

                            selectSequence(5);
                        }

                        break;
                    case 5:
                        rectCount = checkCollision(rects, 4);
                        // Only while frameTimer is 0, so a frame shown for several ticks fires
                        // once: eleven debris pieces from the type-4 box centre with horizontal
                        // speeds -5 to 5 and random launch speeds of -18 to -26.
                        if ((rectCount > 0) && (frameTimer == 0)) {

                            for (int u = 0; u < 11; u++) {
                                spawnProjectile(21, 3, -5 + u, DrawUtil.randomInclusive(-18, -26), rects[0] + rects[2] / 2, rects[1] + rects[3] / 2);
                            }
                        }

                        if (animDone) {
                            selectSequence(6);
                            attackCount += 1;
                        }

                        break;
                    case 6:
                        if (animDone) {
                            delay = 60;
                            selectSequence(0);
                        }
                        break;
                    // Sequence 8 comes from onHit; at its end the boss is removed next update, and
                    // drops are centred on the map with no margin unless loadPhase 2 sends the
                    // ending dialog instead.
                    case 8:

                        if (animDone) {

                            dead = true;

                            setFrame(getFrameCount() - 1);
                            script.runScriptWith1(1, 2);

                            if (scene.loadPhase == 2) {
                                if (scene.currentStageIndex < 5) {
                                    scene.endingActive = true;
                                    scene.startDialog(9);
                                }
                            } else {
                                dropX = TileMap.mapPixelW / 2;
                                dropMargin = 0;
                            }
                        }

                        break;
                }

                checkContactDamage(2);
                break;
            case 65:
                // Orbs spin three times faster while a dash is pending or running.
                orbitAngle += 12 * ((!dashPending) && (state != 2) ? 1 : 3);

                if (orbitAngle > 360) {
                    orbitAngle %= 360;
                }

                if (delay > 0) {
                    delay -= 1;
                } else {
                    switch (state) {
                        case -1:
                            if (!scene.fadeOut) {
                                state = 0;
                            }
                            break;
                        // Picks the next straight move. For a pending dash only the height
                        // changes, 130 or 170 by form, and targetX keeps its last value. Otherwise
                        // x is within 100 pixels of the hero but at least 2 tiles from the current
                        // x, and y lies between half the body width and 100.
                        case 0:
                            state = 1;

                            startX = posX;
                            startY = posY;

                            if (dashPending) {
                                targetY = (form == 0 ? 130 : 170);
                            } else {
                                do {
                                    targetX = (scene.hero.posX + DrawUtil.randomInclusive(-100, 100));
                                }
                                while (Math.abs(targetX - posX) < TileMap.tileW * 2);

                                targetY = DrawUtil.randomInclusive(bodyWidth / 2, 100);
                            }

                            // Keeps the target at least one tile plus half the body width inside
                            // both map edges.
                            if (targetX < TileMap.tileW + bodyWidth / 2) {
                                targetX = (TileMap.tileW + bodyWidth / 2);
                            } else if (targetX > TileMap.mapPixelW - (TileMap.tileW + bodyWidth / 2)) {
                                targetX = (TileMap.mapPixelW - (TileMap.tileW + bodyWidth / 2));
                            }

                            // A target equal to the start leaves state 0 so a new target is picked
                            // on the next update.
                            if ((startX == targetX) && (startY == targetY)) {
                                state = 0;
                            }
                            break;
                        case 1:
                            // Steps 8 pixels along the longer axis and derives the other
                            // coordinate from the start-to-target line. From (100,50) to (180,70),
                            // x advances by 8 and y is interpolated.
                            if (Math.abs(targetX - startX) > Math.abs(targetY - startY)) {
                                posX += ((targetX > startX ? 1 : -1) * 8);
                                if (((targetX > startX) && (posX > targetX)) || ((targetX < startX) && (posX < targetX))) {
                                    posX = targetX;
                                }
                                posY = DrawUtil.interpolateY(posX, startX, startY, targetX, targetY);
                            } else {
                                posY += ((targetY > startY ? 1 : -1) * 8);
                                if (((targetY > startY) && (posY > targetY)) || ((targetY < startY) && (posY < targetY))) {
                                    posY = targetY;
                                }
                                posX = DrawUtil.interpolateX(posY, startX, startY, targetX, targetY);
                            }

                            // Arrival means both coordinates share an 8-pixel cell with the
                            // target: posX 181 and targetX 183 both divide to 22.
                            if ((posX / 8 == targetX / 8) && (posY / 8 == targetY / 8)) {

                                // At the dash height it waits 10 updates, then dashes horizontally
                                // toward the hero's side.
                                if (dashPending) {
                                    delay = 10;

                                    dashPending = false;
                                    state = 2;
                                    dashDir = (posX > scene.hero.posX ? -1 : 1);
                                    dashRemaining = 320;
                                } else {
                                    // Every fourth attack triggers a transformation. Between
                                    // attacks it makes two plain hops. The first attack of a round
                                    // is a dash half the time; later attacks alternate, a dash
                                    // after a form attack and the form attack (beam in form 0,
                                    // spread in form 1) after a dash.
                                    if (attackCount >= 4) {
                                        attackCount = 0;
                                        delay = 10;
                                        state = 3;
                                        selectSequence(form == 0 ? 2 : 3);
                                    } else if (hoverCount < 2) {
                                        delay = 30;
                                        state = 0;
                                        hoverCount += 1;
                                    } else {
                                        hoverCount = 0;
                                        if (((attackCount == 0) && (DrawUtil.randomInclusive(0, 100) >= 50)) || ((attackCount > 0) && (lastAttack != 0))) {
                                            dashPending = true;
                                            state = 0;
                                            lastAttack = 0;
                                        } else if (form == 0) {
                                            delay = 10;
                                            state = 4;
                                            lastAttack = 4;
                                            beamDir = (posX > scene.hero.posX ? -1 : 1);
                                        } else {
                                            delay = 10;
                                            state = 5;
                                            lastAttack = 5;
                                        }
                                        attackCount += 1;
                                    }
                                }
                            }
                            refreshState();
                            break;
                        case 2:
                            posX += dashDir * 16;
                            dashRemaining -= 16;

                            // The dash runs at 16 pixels per update and ends on entering the edge
                            // band of one body width plus a tile.
                            if ((posX < bodyWidth + TileMap.tileW) || (posX > TileMap.mapPixelW - (bodyWidth + TileMap.tileW))) {
                                state = 0;
                            }
                            refreshState();
                            break;
                        // When the transform animation ends the form flips and the idle sequence
                        // for the new form is selected.
                        case 3:
                            if (animDone) {
                                delay = 10;

                                state = 0;
                                form = (1 - form);
                                delay = 10;
                                selectSequence(0 + form);
                            }
                            break;
                        // The beam extends 10 pixels per update and resets once past 180, so from
                        // 0 it lasts 19 updates. The hit test uses effectSprite as draw last
                        // placed it at the beam tip, and only its first rect.
                        case 4:
                            beamLength += 10;
                            beamTick += 1;
                            if (beamLength > 180) {
                                beamLength = 0;
                                state = 0;
                            }

                            effectSprite.checkCollision(rects, 2);
                            if ((collisionBoxes[scene.hero.slotIndex][1] + collisionBoxes[scene.hero.slotIndex][3] <= rects[0]) || (collisionBoxes[scene.hero.slotIndex][1] >= rects[0] + rects[2]) || (collisionBoxes[scene.hero.slotIndex][2] + collisionBoxes[scene.hero.slotIndex][4] <= rects[1]) || (collisionBoxes[scene.hero.slotIndex][2] >= rects[1] + rects[3])) {
                                break;
                            }

                            scene.hero.takeDamage(attack, scene.hero.posX > rects[0] + rects[2] / 2 ? 1 : -1, 0);
                            break;
                        // Fires the eight-shot spread once from the body position, then waits 50
                        // updates.
                        case 5:
                            for (int u = 0; u < spreadSpeeds.length; u++) {
                                spawnProjectile(u < spreadSpeeds.length / 2 ? 3 : 4, 2, spreadSpeeds[u], -8, posX, posY);
                            }

                            delay = 50;
                            state = 0;
                            break;
                        // State 6 is set by onHit; the death animation ends with removal on the
                        // next update and drops around the boss, kept one tile from the edges.
                        case 6:
                            if (animDone) {
                                dead = true;
                                setFrame(getFrameCount() - 1);

                                script.runScriptWith1(1, 3);

                                if (scene.loadPhase == 2) {
                                    if (scene.currentStageIndex < 5) {
                                        scene.endingActive = true;
                                        scene.startDialog(9);
                                    }
                                } else {
                                    dropX = posX;
                                    dropMargin = TileMap.tileW;
                                }
                            }
                            break;
                    }
                }


                checkContactDamage(0);
                break;
            case 66:

                // Variant 66: the shockwave moves 16 pixels per update, left for sequence 23,
                // right otherwise, pushes the hero in its travel direction, and hides once it
                // leaves the map.
                refreshState();
                checkContactDamage(0);
                if (effectSprite.active) {

                    effectSprite.posX += (effectSprite.sequence == 23 ? -16 : 16);
                    effectSprite.nextFrame(true);

                    rectCount = effectSprite.checkCollision(rects, 2);
                    for (int u = 0; u < rectCount; u++) {
                        if ((collisionBoxes[scene.hero.slotIndex][1] + collisionBoxes[scene.hero.slotIndex][3] <= rects[u * 4 + 0]) || (collisionBoxes[scene.hero.slotIndex][1] >= rects[u * 4 + 0] + rects[u * 4 + 2]) || (collisionBoxes[scene.hero.slotIndex][2] + collisionBoxes[scene.hero.slotIndex][4] <= rects[u * 4 + 1]) || (collisionBoxes[scene.hero.slotIndex][2] >= rects[u * 4 + 1] + rects[u * 4 + 3])) {
                            continue;
                        }

                        scene.hero.takeDamage(attack, effectSprite.sequence == 23 ? -1 : 1, 0);
                    }

                    if ((effectSprite.posX < 0) || (effectSprite.posX > TileMap.mapPixelW)) {
                        effectSprite.active = false;
                    }
                }

                switch (baseAction) {
                    // Idle: if delay is already zero the boss starts walking; otherwise it counts
                    // down and stomps when the count reaches zero. init's delay of 10 therefore
                    // opens the fight with a stomp.
                    case 0:
                        if (scene.fadeOut) {
                            return;
                        }
                        if (delay == 0) {
                            selectSequence(2 + sequence % 2);
                        } else {
                            delay -= 1;
                            if (delay == 0) {
                                selectSequence(14 + sequence % 2);
                            }
                        }
                        break;
                    case 2:
                        if (scene.fadeOut) {
                            return;
                        }

                        // While walkTicks lasts, the boss faces the hero but steps 4 pixels away
                        // from it. The retreat ends early near a map edge or with a wall tile one
                        // tile to either side, and a follow-up move is then picked at random.
                        changeSequence(posX > scene.hero.posX ? 2 : 3);
                        if (walkTicks > 0) {
                            walkTicks -= 1;
                            posX += (posX > scene.hero.posX ? 4 : -4);

                            if ((walkTicks == 0)
                                    || (posX < TileMap.tileW / 2)
                                    || (posX > TileMap.mapPixelW - TileMap.tileW / 2)
                                    || (TileMap.getTile(posX + TileMap.tileW, posY) == 1)
                                    || (TileMap.getTile(posX - TileMap.tileW, posY) == 1)) {

                                walkTicks = 0;
                                nextMove = DrawUtil.randomInclusive(0, 2);

                                if (nextMove == 1) {
                                    selectSequence(12 + sequence % 2);
                                }
                            }
                        } else {
                            // With no retreat left it closes in 4 pixels per update until within 2
                            // tiles for a stomp or 3 tiles for a shockwave, according to nextMove.
                            int u = Math.abs(posX - scene.hero.posX);
                            if (((nextMove == 0) && (u < TileMap.tileW * 2)) || ((nextMove == 2) && (u < TileMap.tileW * 3))) {
                                if (nextMove == 0) {
                                    selectSequence(14 + sequence % 2);
                                } else if (nextMove == 2) {
                                    selectSequence(8 + sequence % 2);
                                }
                            } else {
                                posX += (posX > scene.hero.posX ? -4 : 4);
                            }
                        }

                        break;
                    case 8:
                        if (animDone) {
                            selectSequence(10 + sequence % 2);
                        }
                        break;
                    // Each frame with at least two type-2 rects places the shockwave at the first
                    // rect's centre, heading left for even sequences. After the slam the boss
                    // retreats for 0 to 10 updates.
                    case 10:
                        checkContactDamage(2);
                        rectCount = checkCollision(rects, 2);
                        if (rectCount >= 2) {
                            effectSprite.active = true;

                            effectSprite.setSequenceAt(sequence % 2 == 0 ? 23 : 24, rects[0] + rects[2] / 2, rects[1] + rects[3] / 2);
                        }
                        if (animDone) {
                            walkTicks = DrawUtil.randomInclusive(0, 10);

                            selectSequence(2 + sequence % 2);
                        }
                        break;
                    case 12:
                        // The charge moves 8 pixels per update until the hero is within tileW +
                        // (tileW - tileW/3), which is 27 pixels for 16-pixel tiles, or a wall is
                        // beside it. It then goes idle with a short delay, 4 in scene 47 and 2
                        // elsewhere, which leads into a stomp.
                        if ((Math.abs(posX - scene.hero.posX) < TileMap.tileW + (TileMap.tileW - TileMap.tileW / 3)) || (TileMap.getTile(posX + TileMap.tileW, posY) == 1) || (TileMap.getTile(posX - TileMap.tileW, posY) == 1)) {
                            if (scene.sceneId == 47) {
                                delay = 4;
                            } else {
                                delay = 2;
                            }

                            selectSequence(0 + sequence % 2);
                        } else {
                            posX += (posX > scene.hero.posX ? -8 : 8);
                        }
                        break;
                    case 14:
                        checkContactDamage(2);
                        // Two shakes during the stomp, at frames 5 and 20, with different third
                        // arguments.
                        if (frame == 5) {
                            scene.startShake(0, 8, false);
                        }
                        if (frame == 20) {
                            scene.startShake(0, 8, true);
                        }

                        if (animDone) {
                            walkTicks = DrawUtil.randomInclusive(10, 30);
                            selectSequence(2 + sequence % 2);
                        }

                        break;
                    case 18:
                        // The death sequence is held on its last frame. The script argument is 4
                        // for boss row 4 and 5 otherwise. Only loadPhase 2 sets dead here;
                        // elsewhere the drop origin is set at the boss.
                        if (animDone) {
                            setFrame(getFrameCount() - 1);

                            if (!deathScripted) {
                                deathScripted = true;
                                script.runScriptWith1(1, bossIndex == 4 ? 4 : 5);
                                if (scene.loadPhase == 2) {
                                    if (scene.currentStageIndex < 5) {
                                        scene.endingActive = true;
                                        scene.startDialog(9);
                                    }
                                    dead = true;
                                    scene.addEffect(6, posX, posY);
                                } else {
                                    dropX = posX;
                                    dropMargin = 0;
                                }
                            }
                        }
                }
                break;
            case 67:
                // Variant 67 hovers between random points, attacks, and after a teleport phase
                // alternates ground attacks with teleports.
                refreshState();
                checkContactDamage(0);
                if (delay > 0) {
                    delay -= 1;
                } else {
                    switch (state) {
                        case -1:
                            if (!scene.fadeOut) {
                                delay = 20;
                                state = 0;
                            }
                            break;
                        // Targets lie within 7 tiles of the hero and at least 2 tiles from the
                        // current x. About a quarter of the time, 26 of the 101 rolls, the height
                        // is exactly 7 tiles; otherwise it is random between one tile plus the
                        // body height and 6 tiles.
                        case 0:
                            startX = posX;
                            startY = posY;
                            do {
                                targetX = (scene.hero.posX + DrawUtil.randomInclusive(-TileMap.tileW * 7, TileMap.tileW * 7));
                            }
                            while (Math.abs(targetX - posX) < TileMap.tileW * 2);

                            if (DrawUtil.randomInclusive(0, 100) >= 75) {
                                targetY = TileMap.tileH * 7;
                            } else {
                                targetY = DrawUtil.randomInclusive(TileMap.tileH + bodyHeight, TileMap.tileH * 6);
                            }

                            if (targetX < TileMap.tileW + bodyWidth / 2) {
                                targetX = (TileMap.tileW + bodyWidth / 2);
                            } else if (targetX > TileMap.mapPixelW - (TileMap.tileW + bodyWidth / 2)) {
                                targetX = (TileMap.mapPixelW - (TileMap.tileW + bodyWidth / 2));
                            }
                            if ((startX == targetX) && (startY == targetY)) {
                                state = 0;
                            } else {
                                state = 1;
                            }
                            break;
                        case 1:
                            changeSequence(posX > scene.hero.posX ? 0 : 1);
                            if (Math.abs(targetX - startX) > Math.abs(targetY - startY)) {
                                posX += ((targetX > startX ? 1 : -1) * 8);
                                if (((targetX > startX) && (posX > targetX)) || ((targetX < startX) && (posX < targetX))) {
                                    posX = targetX;
                                }
                                posY = DrawUtil.interpolateY(posX, startX, startY, targetX, targetY);
                            } else {
                                posY += ((targetY > startY ? 1 : -1) * 8);
                                if (((targetY > startY) && (posY > targetY)) || ((targetY < startY) && (posY < targetY))) {
                                    posY = targetY;
                                }
                                posX = DrawUtil.interpolateX(posY, startX, startY, targetX, targetY);
                            }
                            // On arrival the boss turns to its attack sequence, 2 or 3, facing the
                            // hero.
                            if ((posX / 8 == targetX / 8) && (posY / 8 == targetY / 8)) {
                                state = 2;
                                changeSequence(posX > scene.hero.posX ? 2 : 3);
                            }
                            break;
                        case 2:
                            rectCount = checkCollision(rects, 2);
                            if (rectCount > 0) {
                                // At the 7-tile height the attack is a ground chain from the rect
                                // corner at groundY, action 7 or 8 by facing. Otherwise it rolls
                                // debris, spread shots or a pillar wave.
                                if (posY == TileMap.tileH * 7) {
                                    spawnProjectile(7 + sequence % 2, 1, 0, 0, rects[0] + rects[2], groundY);
                                } else {
                                    int u = DrawUtil.randomInclusive(0, 2);
                                    if (u == 0) {
                                        for (int v = 0; v < 9; v++) {
                                            spawnProjectile(21, 3, -4 + v, DrawUtil.randomInclusive(-18, -26), rects[0] + rects[2] / 2, rects[1] + rects[3] / 2);
                                        }
                                    } else if (u == 1) {
                                        for (int v = 0; v < spreadSpeeds.length; v++) {
                                            spawnProjectile(v < spreadSpeeds.length / 2 ? 3 : 4, 2, spreadSpeeds[v], -8, posX, posY);
                                        }
                                    } else if (u == 2) {
                                        for (int v = 0; v < 5; v++) {
                                            spawnProjectile(19, 4, (v + 1) / 2 * 10, 0, scene.hero.posX + (v + 1) / 2 * (v % 2 == 0 ? TileMap.tileW * 2 : -TileMap.tileW * 2), groundY);
                                        }
                                    }
                                }
                            }
                            if (animDone) {
                                delay = DrawUtil.randomInclusive(30, 50);
                                state = 0;
                                changeSequence(posX > scene.hero.posX ? 0 : 1);
                            }
                            break;
                        case 3:
                            // The first teleport puts the boss one tile inward of the hero when
                            // the hero is within 3 tiles of a map edge. If instead the boss is not
                            // at least a tile to the hero's right, it goes 2 tiles to one side
                            // picked from the hero's sequence parity.
                            if (!teleported) {
                                if ((scene.hero.posX < TileMap.tileW * 3) || (scene.hero.posX > TileMap.mapPixelW - TileMap.tileW * 3)) {
                                    if (scene.hero.posX < TileMap.tileW * 3) {
                                        posX = scene.hero.posX + TileMap.tileW;
                                    } else {
                                        posX = scene.hero.posX - TileMap.tileW;
                                    }
                                } else if (posX - scene.hero.posX < TileMap.tileW) {
                                    posX = (scene.hero.posX + (scene.hero.sequence % 2 == 0 ? -TileMap.tileW * 2 : TileMap.tileW * 2));
                                }

                                delay = 20;
                                teleported = true;
                            } else {
                                // Later teleports land 3 to 8 tiles from the hero: on the inward
                                // side near an edge (within 4 tiles), otherwise on a random side
                                // and clamped inside the map.
                                delay = 5;
                                if ((scene.hero.posX < TileMap.tileW * 4) || (scene.hero.posX > TileMap.mapPixelW - TileMap.tileW * 4)) {
                                    if (scene.hero.posX < TileMap.tileW * 4) {
                                        posX = (scene.hero.posX + DrawUtil.randomInclusive(TileMap.tileW * 3, TileMap.tileW * 8));
                                    } else {
                                        posX = (scene.hero.posX + DrawUtil.randomInclusive(-TileMap.tileW * 8, -TileMap.tileW * 3));
                                    }
                                } else {
                                    posX = (scene.hero.posX + (DrawUtil.randomInclusive(0, 1) == 0 ? DrawUtil.randomInclusive(-TileMap.tileW * 8, -TileMap.tileW * 3) : DrawUtil.randomInclusive(TileMap.tileW * 3, TileMap.tileW * 8)));

                                    if (posX < TileMap.tileW + bodyWidth / 2) {
                                        posX = (TileMap.tileW + bodyWidth / 2);
                                    } else if (posX > TileMap.mapPixelW - (TileMap.tileW + bodyWidth / 2)) {
                                        posX = (TileMap.mapPixelW - (TileMap.tileW + bodyWidth / 2));
                                    }
                                }
                            }
                            // Every teleport lands on the ground, faces the hero and shows effect
                            // 7 at the arrival point.
                            posY = groundY;
                            state = 4;
                            changeSequence(posX > scene.hero.posX ? 4 : 5);
                            scene.addEffect(7, posX, posY);
                            break;
                        case 4:
                            // Waits for the fade to end and the script's waitTicks to reach zero
                            // before the ground attack.
                            if ((!scene.fadeOut) && (script.waitTicks == 0)) {
                                state = 6;
                                changeSequence(posX > scene.hero.posX ? 6 : 7);
                            }
                            break;
                        case 5:
                            delay = 5;
                            state = 3;
                            scene.addEffect(7, posX, posY);
                            break;
                        case 6:
                            rectCount = checkCollision(rects, 2);
                            // Once per frame start while type-2 boxes exist: it rolls one of three
                            // ground attacks, and a close hero in action group 2 is answered with
                            // the falling volley more than half the time.
                            if ((rectCount > 0) && (frameTimer == 0)) {
                                int v = DrawUtil.randomInclusive(0, 2);

                                if ((posX - scene.hero.posX < TileMap.tileW * 2) && (scene.hero.getActionGroup() == 2) && (DrawUtil.randomInclusive(0, 100) > 50)) {
                                    v = 0;
                                }

                                if (v == 0) {
                                    // Five falling projectiles start 2 tiles left of the boss,
                                    // spaced 30 to 60 pixels apart, with starting heights
                                    // alternating 0 and -60 and drifting toward the boss's facing.
                                    int u = posX - TileMap.tileW * 2;
                                    for (int w = 0; w < 5; w++) {
                                        spawnProjectile(25 + sequence % 2, 5, sequence % 2 == 0 ? -1 : 1, 10, u, w % 2 * -60);
                                        u += DrawUtil.randomInclusive(30, 60);
                                    }
                                } else if (v == 1) {
                                    spawnProjectile(27 + sequence % 2, 6, 0, sequence % 2 == 0 ? -12 : 12, rects[0] + rects[2], rects[1] + rects[3]);
                                } else if (v == 2) {
                                    spawnProjectile(34, 7, 0, sequence % 2 == 0 ? -6 : 6, rects[0] + rects[2], rects[1] + rects[3]);
                                }
                            }
                            // After the attack it waits 20 to 30 updates, then state 5 shows
                            // effect 7 at the old spot and teleports again.
                            if (animDone) {
                                delay = DrawUtil.randomInclusive(20, 30);
                                state = 5;
                                changeSequence(posX > scene.hero.posX ? 4 : 5);
                            }
                    }
                }
                break;
            default:
        }
        // Decremented by one only while above zero.
        hitCooldown -= (hitCooldown > 0 ? 1 : 0);
    }

    /**
     * Contact damage from the body's rects of the given type on the current frame, falling back to
     * checkCollisionSequence with argument 0 when the frame has none. Results land in the shared
     * rects and rectCount.
     */
    public final void checkContactDamage(int boxType) {
        rectCount = checkCollision(rects, boxType);
        if (rectCount == 0) {
            rectCount = checkCollisionSequence(rects, boxType, 0);
        }
        for (int u = 0; u < rectCount; u++) {
            if ((collisionBoxes[scene.hero.slotIndex][1] + collisionBoxes[scene.hero.slotIndex][3] <= rects[u * 4 + 0]) || (collisionBoxes[scene.hero.slotIndex][1] >= rects[u * 4 + 0] + rects[u * 4 + 2]) || (collisionBoxes[scene.hero.slotIndex][2] + collisionBoxes[scene.hero.slotIndex][4] <= rects[u * 4 + 1]) || (collisionBoxes[scene.hero.slotIndex][2] >= rects[u * 4 + 1] + rects[u * 4 + 3])) {
                continue;
            }


            if ((dataIndex != 62) || ((sequence != 8) && (sequence != 9)) || (frame != getFrameCount() - 1)) {
                // The knockback sign compares the hero's x with the centre of the hero's own
                // collision box.
                scene.hero.takeDamage(attack, scene.hero.posX > collisionBoxes[scene.hero.slotIndex][1] + collisionBoxes[scene.hero.slotIndex][3] / 2 ? -1 : 1, 0);
            }
        }
    }

    /**
     * Ignored once HP is gone and during variant 62's entry and death sequences. Each accepted hit
     * shows effect 0 at the centre of the hit rect, but HP changes only when the cooldown allows.
     */
    public final void onHit(int heroAttack, int hitKind, int hitX, int hitY, int hitW, int hitH) {
        if (hp <= 0) {
            return;
        }
        if ((dataIndex == 62) && ((sequence == 1) || (sequence == 8) || (sequence == 9))) {
            return;
        }

        scene.addEffect(0, hitX + hitW / 2, hitY + hitH / 2);

        if (scene.bossActor.hitCooldown == 0) {
            scene.bossActor.hitCooldown = 3;


            // Damage is heroAttack*30/defense, then spread by plus or minus a twentieth. Example:
            // attack 50 and defense 30 give 50, then 48 to 52. A roll of 90 or more (11 of 101)
            // adds half, so 50 becomes 75, and loadPhase 2 adds (damage/10)*3, so 75 becomes 96.
            int damage = heroAttack * 30 / defense;
            damage = DrawUtil.randomInclusive(damage - damage / 20, damage + damage / 20);
            if (DrawUtil.randomInclusive(0, 100) >= 90) {
                damage += damage / 2;
            }

            if (scene.loadPhase == 2) {
                damage += damage / 10 * 3;
            }


            hp -= damage * 1;
            scene.addFloatingText(0, damage, hitX, hitY, hitW, hitH);

            // On defeat each variant starts its own death sequence or state and unlocks a level
            // index. Variant 67 also sets dead at once, so it is removed on the next update.
            if (hp <= 0) {
                switch (dataIndex) {

                    case 62:
                        selectSequence(8);

                        script.runScriptWith1(1, 0);

                        if (scene.loadPhase == 2) {
                            // In loadPhase 2 the hero's input stays locked for the length of the
                            // death sequence plus 40.
                            scene.hero.inputLockTimer = (getFrameCount() + 40);
                        }
                        MainCanvas.unlockLevel(0);
                        break;
                    case 63:
                        state = 4;

                        selectSequence(6);
                        auraAction = 20;
                        auraTick = (auraFrame = 0);

                        MainCanvas.unlockLevel(1);
                        break;
                    case 64:
                        selectSequence(8);
                        scene.hero.inputLockTimer = getFrameCount();
                        MainCanvas.unlockLevel(2);
                        break;
                    case 65:
                        state = 6;
                        selectSequence(4);

                        MainCanvas.unlockLevel(3);
                        break;
                    case 66:
                        selectSequence(18 + sequence % 2);
                        scene.hero.inputLockTimer = getFrameCount();
                        MainCanvas.unlockLevel(4);
                        scene.startShake(0, 8, true);
                        break;
                    case 67:
                        dead = true;
                        state = 7;

                        selectSequence(4 + sequence % 2);
                        scene.addEffect(6, posX, posY);

                        if (scene.loadPhase == 2) {
                            scene.endingActive = true;
                            scene.startDialog(9);
                        } else {
                            script.runScriptWith1(1, 6);
                            MainCanvas.returnAfterHelp = true;
                        }

                        MainCanvas.unlockLevel(5);
                        break;
                }
                // Shared defeat handling: the boss becomes inactive, experience is awarded, the
                // save flag is set, and a hero in action group 0 is reset to idle with its facing
                // kept.
                active = false;
                scene.hero.addExp(exp);
                scene.hero.rotation = false;
                scene.saveFlags[bossIndex] = true;
                if (scene.hero.getActionGroup() == 0) {
                    scene.hero.selectSequence(0 + scene.hero.sequence % 2);
                }
                // Scenes 230 to 234 reopen their exits and award time from row 1 of the time table
                // at the scene's offset; outside them, loadPhase 2 marks the scene busy.
                if ((scene.sceneId >= 230) && (scene.sceneId <= 234)) {
                    scene.exitsOpen = true;
                    scene.addTime(scene.stageTimeTable[1][scene.sceneId - 230], true, 160, 96);
                } else {
                    if (scene.loadPhase == 2) {
                        scene.isBusy = true;
                    }
                }
            } else if (hp <= maxHp / 2) {
                if ((dataIndex == 67) && (!teleported)) {
                    script.runScriptWith1(9, 6);
                }
            }
        }
    }


    /**
     * Queues this slot for removal and clears scene.bossActor, so later code sees no boss.
     */
    public final void remove() {
        scene.queueRemoval(slotIndex);
        active = false;
        scene.bossActor = null;
    }


    /**
     * Takes the first free slot, clears frame, tick, phase, finished flag and travel counter, and
     * stores the two velocity parameters in columns 7 and 8. With all 60 slots busy it returns -1,
     * and every caller here ignores the result, so that projectile is simply not created.
     */
    public final int spawnProjectile(int spriteAction, int kind, int vx, int vy, int px, int py) {
        for (int v = 0; v < projectiles.length; v++) {
            if (projectiles[v][0] == -1) { //檢測該index是否被占用
                projectiles[v][0] = spriteAction;
                projectiles[v][1] = 0;
                projectiles[v][2] = 0;
                projectiles[v][3] = kind;
                projectiles[v][4] = 0;
                projectiles[v][5] = px;
                projectiles[v][6] = py;

                projectiles[v][7] = vx;
                projectiles[v][8] = vy;

                projectiles[v][9] = 0;
                projectiles[v][10] = 0;
                return v;
            }
        }

        return -1;
    }

    /**
     * Variant 66 uses row 4 in scene 47 and row 5 elsewhere, which also selects its death script
     * and save flag.
     */
    public final int getBossIndex() {
        switch (dataIndex) {
            case 62:
                return 0;
            case 63:
                return 1;
            case 64:
                return 2;
            case 65:
                return 3;
            case 66:
                return scene.sceneId == 47 ? 4 : 5;
            case 67:
                return 6;
        }
        return -1;
    }

    /**
     * Counts down one per update; dead is set on the step that reaches zero.
     */
    public final void tickDeathDelay() {
        deathDelay -= 1;
        if (deathDelay == 0) {
            dead = true;
        }
    }

    /**
     * Scatters 13 items 9 pixels apart: five of type 7, three of type 4, three of type 5 and two
     * of type 6, each starting between two tiles above and zero. The row starts 58 pixels left of
     * dropX and is shifted to fit 117 pixels between the margins. Example: width 320, margin 16
     * and dropX 300 give a start of 242, which moves to 187.
     */
    public static final void spawnDrops() {
        int u = 0;
        int v = dropX - 58;

        if (v < dropMargin) {
            v = dropMargin;
        } else if (v + 9 * 13 > TileMap.mapPixelW - dropMargin) {
            v = TileMap.mapPixelW - dropMargin - 9 * 13;
        }

        for (int w = 0; w < 5; w++) {
            scene.addItemDrop(7, v, DrawUtil.randomInclusive(-(TileMap.tileH * 2), 0));
            v += 9;
        }
        for (u = 0; u < 3; u++) {

            scene.addItemDrop(4, v, DrawUtil.randomInclusive(-(TileMap.tileH * 2), 0));
            v += 9;
        }
        for (u = 0; u < 3; u++) {

            scene.addItemDrop(5, v, DrawUtil.randomInclusive(-(TileMap.tileH * 2), 0));
            v += 9;
        }
        for (u = 0; u < 2; u++) {

            scene.addItemDrop(6, v, DrawUtil.randomInclusive(-(TileMap.tileH * 2), 0));
            v += 9;
        }
    }
}
