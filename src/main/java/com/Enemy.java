/*
 * Runs one enemy on the stage. init copies the per-kind stats from GameScene.enemyStats and scales
 * them, and update and onHit read those stats. update runs once per tick and branches on dataIndex
 * to a per-kind routine; most kinds then fall into act, a shared state machine keyed on the
 * animation pair (sequence with its low bit cleared), while the low bit holds facing (even faces
 * left). Enemies share GameScene.projectileSlots: spawnProjectile claims a row, the owning enemy
 * moves it in update, and setting column 4 to 1 releases it. Removal takes two steps: code sets
 * pendingRemoval, and the next update calls destroy.
 */
package com;

import engine2.AnimationSet;
import engine2.TileMap;
import util.DrawUtil;

public final class Enemy extends Actor {

    /**
     * Starts from enemyStats column 0 and is lowered in onHit; once it is zero or less, the enemy
     * is marked killed.
     */
    public int hp;
    public int exp;
    public int attack;
    public int defense;
    public int speed;
    /**
     * init sets this to 2. Kinds 9, 11 and 12 only use their special moves while it is 2.
     */
    public int aiMode;
    public int tile;
    /**
     * Kind 16 counts this down between dashes. After each arrival it is reset to a random 30..60
     * ticks.
     */
    public int waitTimer;
    /**
     * Row of GameScene.enemyStats for this kind, taken from getFoemanIndex.
     */
    public int foemanIndex;
    /**
     * Set to ask for removal. The next update calls destroy instead of running any behaviour.
     */
    public boolean pendingRemoval;
    /**
     * Once set, onHit ignores every further hit.
     */
    public boolean killed;
    /**
     * -1 or +1. act uses it as the step direction for both chasing and patrolling.
     */
    public int direction;
    public int phase;
    /**
     * walkSteps counts patrol ticks since the last turn. walkLimit is redrawn in [walkMin,
     * walkMax] at each turn, and both ends are stat values times tileW.
     */
    public int walkSteps;
    public int walkLimit;
    public int walkMin;
    public int walkMax;
    /**
     * Position when refreshState last ran. update calls refreshState only when these differ from
     * posX/posY, and kind 16 also uses them as the previous position for its trail effect.
     */
    public int lastX;
    public int lastY;
    public int sightRange;
    public int attackRange;
    public int dodgeDir;
    public int dodgeSteps;
    /**
     * Row in GameScene.projectileSlots that this enemy owns and moves each tick, or -1 when it has
     * none.
     */
    public int projectileSlot;
    /**
     * Kind 18's vertical step counter. It starts at -4 when a shot is fired, so the shot rises
     * first and then falls faster each tick.
     */
    public int projectileDrop;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    /**
     * onHit sets this to 3 and ignores hits while it is above zero. update lowers it by one per
     * unpaused tick.
     */
    public int hitCooldown;

    /**
     * Only passes its arguments up. Every stat stays zero until init runs.
     */
    public Enemy(AnimationSet atlas, int dataIndex, boolean autoLoad) {
        super(atlas, dataIndex, autoLoad);
    }

    /**
     * Loads stats, applies equipment and difficulty scaling, then picks the starting animation. It
     * must run before update, because speed and the ranges are read there.
     */
    public final void init() {
        foemanIndex = getFoemanIndex();
        // Columns of enemyStats used here: 0 hp, 1 attack, 2 defense, 3 exp, 4 and 5 walk limits,
        // 6 sight, 7 attack range, 8 speed.
        hp = GameScene.enemyStats[foemanIndex][0];
        exp = GameScene.enemyStats[foemanIndex][3];
        attack = GameScene.enemyStats[foemanIndex][1];
        defense = GameScene.enemyStats[foemanIndex][2];
        speed = GameScene.enemyStats[foemanIndex][8] * 100 / 100;
        // The walk, sight and attack-range columns are in tiles and are turned into pixels here.
        // For example, a sight stat of 5 gives 5 * tileW pixels.
        walkMin = GameScene.enemyStats[foemanIndex][4] * TileMap.tileW;
        walkMax = GameScene.enemyStats[foemanIndex][5] * TileMap.tileW;
        sightRange = GameScene.enemyStats[foemanIndex][6] * TileMap.tileW;
        attackRange = GameScene.enemyStats[foemanIndex][7] * TileMap.tileW;
        // Kind 13 loses a flat 185 defense. Other kinds lose six tenths, rounded down in tenths:
        // defense 57 gives 57/10 = 5, then 5*6 = 30, so 57 - 30 = 27.
        if(GameScene.hero.canUseViceEquip) {
            if(dataIndex == 13)
                defense -= 185;
            else
                defense -= (defense / 10) * 6;
        }
        // hp, attack and defense are scaled in tenths, so hp 200 with a scale of 15 becomes 300.
        // exp is scaled in hundredths using only the low eight bits of its entry, read as 0..255,
        // so exp 40 with 150 becomes 60.
        if(GameScene.checkpointId > 0 || GameScene.loadPhase == 2) {
            // The scale row is checkpointId, except in load phase 2, where it is the current stage
            // index plus one.
            int level = GameScene.loadPhase != 2 ? GameScene.checkpointId : GameScene.currentStageIndex + 1;
            hp = (hp * GameScene.difficultyScales[level][0]) / 10;
            attack = (attack * GameScene.difficultyScales[level][1]) / 10;
            defense = (defense * GameScene.difficultyScales[level][2]) / 10;
            exp = (exp * (GameScene.difficultyScales[level][3] & 0xff)) / 100;
        }
        direction = 1;
        aiMode = 2;
        projectileSlot = -1;
        // Kind 14 waits in sequence 4, its trigger state in update. Kind 16 keeps whatever
        // sequence it already has. Kind 17 keeps pair 8 if it is already there. Every other case
        // starts walking in pair 2 and keeps its facing bit, so sequence 7 becomes 3.
        if(dataIndex == 14)
            selectSequence(4);
        else
        if(dataIndex == 16)
            return;
        else
        if(dataIndex != 17 || ((sequence - sequence % 2) != 8))
            selectSequence(2 + sequence % 2);
    }

    /**
     * Per-tick driver. It handles pending removal first, then the global pauses, then advances the
     * animation, runs the per-kind routine, syncs state if the enemy moved, and ticks the hit
     * cooldown.
     */
    public final void update() {
        if(pendingRemoval) {
            destroy();
            return;
        }
        // While time is up, the screen is fading or a text panel is open, the enemy is frozen
        // completely: no animation, no movement and no cooldown decrement.
        if(GameScene.timeUp)
            return;
        if(GameScene.fadeOut)
            return;
        if(GameScene.textPanelOpen)
            return;
        // Clears the facing bit: sequences 4 and 5 both give 4.
        int baseAnim = sequence - sequence % 2;
        // This result gates every end-of-sequence transition below and in act.
        boolean animDone = nextFrame(true);
        switch(dataIndex) {
        // After pair 10 finishes, the enemy returns to walking. While walking in aiMode 2, about
        // 60 percent of ticks (rolls 41..100) ask the hero's checkProjectileHit with this enemy's
        // box, and a non-negative answer is added to 10 to pick the sequence.
        case 9: {
            if(baseAnim == 10) {
                if(animDone)
                    selectSequence(2 + sequence % 2);
                break;
            }
            int dodgeAnim;
            if(baseAnim == 2 && aiMode == 2 && DrawUtil.randomInclusive(0, 100) > 40 && (dodgeAnim = GameScene.hero.checkProjectileHit(collisionBoxes[slotIndex][1], collisionBoxes[slotIndex][2], collisionBoxes[slotIndex][3], collisionBoxes[slotIndex][4])) > -1) {
                selectSequence(10 + dodgeAnim);
                break;
            }
            act(animDone, 8);
            break;
        }

        // While dodgeSteps lasts, the enemy moves one speed step per tick. An even sequence, which
        // faces left, moves right, so it backs away. A step onto a blocked tile is undone, but the
        // counter still runs down.
        case 10:
            if(dodgeSteps > 0) {
                posX += sequence % 2 == 0 ? speed : -speed;
                tile = TileMap.getTile(posX, posY);
                // tile 2 and tiles 100..104 are walkable
                if(tile != 2 && (tile < 100 || tile > 104))
                    posX -= sequence % 2 == 0 ? speed : -speed;
                dodgeSteps--;
                break;
            }
            // On attack frames 1 and 2 it lunges a whole tile per tick. If it lands on a blocked
            // tile or touches an interactIds box, it snaps to the tile edge. Moving left from 37
            // with tileW 16 gives 37 + 16 - 5 = 48; moving right gives 37 - 6 = 31.
            if(baseAnim == 4 && (frame == 1 || frame == 2)) {
                posX += ((sequence % 2 == 0 ? -1 : 1) * TileMap.tileW);
                tile = TileMap.getTile(posX, posY);
                if(tile != 2 && (tile < 100 || tile > 104) || findFirst(GameScene.interactIds, posX - 20, collisionBoxes[slotIndex][2], 40, collisionBoxes[slotIndex][4]) > -1) {
                    // snap back to the edge of the tile
                    if(sequence % 2 == 0)
                        posX += TileMap.tileW - posX % TileMap.tileW;
                    else
                        posX -= posX % TileMap.tileW + 1;
                }
            }
            act(animDone, 8);
            // This runs after act, so act has already returned the enemy to walking. The retreat
            // starts next tick and lasts three tiles' worth of ticks: tileW 16 at speed 4 gives
            // 12.
            if(animDone && baseAnim == 4)
                dodgeSteps = (TileMap.tileW * 3) / speed;
            break;

        // The shot moves 12 px per tick, right when column 0 is odd. Column 5 counts ticks, and at
        // 10 the type flips between 0 and 1 so the shot turns back. Touching the hero deals damage
        // but keeps the slot, so it can hit on several ticks.
        case 11:
            if(projectileSlot > -1) {
                GameScene.projectileSlots[projectileSlot][2] += GameScene.projectileSlots[projectileSlot][0] % 2 == 0 ? -12 : 12;
                GameScene.projectileSlots[projectileSlot][5]++;
                if(GameScene.projectileSlots[projectileSlot][5] == 10)
                    GameScene.projectileSlots[projectileSlot][0] = 1 - GameScene.projectileSlots[projectileSlot][0];
                if(DrawUtil.intersects(GameScene.projectileSlots[projectileSlot][2] - 10, GameScene.projectileSlots[projectileSlot][3] - 10, 21, 21, collisionBoxes[GameScene.hero.slotIndex][1], collisionBoxes[GameScene.hero.slotIndex][2], collisionBoxes[GameScene.hero.slotIndex][3], collisionBoxes[GameScene.hero.slotIndex][4])) {
                    GameScene.hero.takeDamage(attack, posX > GameScene.hero.posX ? -1 : 1, 0);
                } else
                if(GameScene.projectileSlots[projectileSlot][2] - TileMap.viewX > 320 || GameScene.projectileSlots[projectileSlot][2] - TileMap.viewX < 0) {
                    GameScene.projectileSlots[projectileSlot][4] = 1;
                    projectileSlot = -1;
                }
            }
            // Sidestep of random direction. A blocked step is undone and the direction is
            // reversed, so the enemy bounces off walls.
            if(dodgeSteps > 0) {
                posX += dodgeDir * speed;
                tile = TileMap.getTile(posX, posY);
                if(tile != 2 && (tile < 100 || tile > 104)) {
                    posX -= dodgeDir * speed;
                    dodgeDir = -dodgeDir;
                }
                dodgeSteps--;
                break;
            }
            act(animDone, 8);
            // When attack pair 4 or pair 10 ends, a two-tile sidestep starts in a random
            // direction. While in these pairs, a single shot of type 0 or 1 (by facing) is fired
            // from the centre of rects once checkCollision reports a box. A full slot table
            // returns -1, so the shot is retried on later ticks.
            if(baseAnim == 4 || baseAnim == 10) {
                if(animDone) {
                    dodgeSteps = (TileMap.tileW * 2) / speed;
                    dodgeDir = DrawUtil.randomInclusive(0, 100) >= 50 ? 1 : -1;
                    selectSequence(2 + sequence % 2);
                }
                if(projectileSlot == -1 && checkCollision(rects, 2) > 0)
                    projectileSlot = spawnProjectile(0 + sequence % 2, rects[0] + rects[2] / 2, rects[1] + rects[3] / 2);
            }
            break;

        // Straight shot of type 2 or 3 at 12 px per tick. Unlike kind 11, hitting the hero
        // releases the slot at once.
        case 12:
            if(projectileSlot > -1) {
                GameScene.projectileSlots[projectileSlot][2] += GameScene.projectileSlots[projectileSlot][0] % 2 == 0 ? -12 : 12;
                if(DrawUtil.intersects(GameScene.projectileSlots[projectileSlot][2] - 12, GameScene.projectileSlots[projectileSlot][3] - 3, 25, 6, collisionBoxes[GameScene.hero.slotIndex][1], collisionBoxes[GameScene.hero.slotIndex][2], collisionBoxes[GameScene.hero.slotIndex][3], collisionBoxes[GameScene.hero.slotIndex][4])) {
                    GameScene.hero.takeDamage(attack, posX > GameScene.hero.posX ? -1 : 1, 0);
                    GameScene.projectileSlots[projectileSlot][4] = 1;
                    projectileSlot = -1;
                } else
                if(GameScene.projectileSlots[projectileSlot][2] - TileMap.viewX > 320 || GameScene.projectileSlots[projectileSlot][2] - TileMap.viewX < 0) {
                    GameScene.projectileSlots[projectileSlot][4] = 1;
                    projectileSlot = -1;
                }
            }
            if(dodgeSteps > 0) {
                posX += dodgeDir * speed;
                tile = TileMap.getTile(posX, posY);
                if(tile != 2 && (tile < 100 || tile > 104)) {
                    posX -= dodgeDir * speed;
                    dodgeDir = -dodgeDir;
                }
                dodgeSteps--;
                break;
            }
            act(animDone, 8);
            if(baseAnim == 4 || baseAnim == 12) {
                if(animDone) {
                    dodgeSteps = (TileMap.tileW * 2) / speed;
                    dodgeDir = DrawUtil.randomInclusive(0, 100) >= 50 ? 1 : -1;
                    selectSequence(2 + sequence % 2);
                }
                if(projectileSlot == -1 && checkCollision(rects, 2) > 0)
                    projectileSlot = spawnProjectile(2 + sequence % 2, rects[0] + rects[2] / 2, rects[1] + rects[3] / 2);
            }
            break;

        // Pair 6 is this kind's death pair, set by onHit, and leads to removal. During attack
        // frames 1 to 3 it steps 4 px forward per tick, and a step onto a blocked tile is undone.
        case 13:
            if(baseAnim == 6) {
                if(animDone) {
                    pendingRemoval = true;
                }
                break;
            }
            act(animDone, 8);
            if(baseAnim == 4 && (frame >= 1 && frame <= 3)) {
                posX += sequence % 2 == 0 ? -4 : 4;
                tile = TileMap.getTile(posX, posY);
                if(tile != 2 && (tile < 100 || tile > 104))
                    posX -= sequence % 2 == 0 ? -4 : 4;
            }
            break;

        case 14:
            switch(sequence) {
            // Sequences 0 to 3 are the swoop started from sequence 4. The enemy is removed once a
            // 20x20 box around it no longer overlaps the 320x240 view.
            case 0:
            case 1:
            case 2:
            case 3:
                // drop down to the target height, then fly sideways
                if(phase == 0) {
                    posY += speed;
                    if(posY >= targetY) {
                        posY = targetY;
                        phase = 1;
                    }
                } else {
                    posX += (sequence % 2 == 0 ? -1 : 1) * speed;
                }
                if(!DrawUtil.intersects(posX - TileMap.viewX - 10, posY - TileMap.viewY - 10, 20, 20, 0, 0, 320, 240))
                    pendingRemoval = true;
                break;

            // The swoop triggers when posY is between hero.posY - 120 and hero.posY and the hero
            // is strictly within sightRange horizontally. The target height is one tileH above the
            // hero, and the facing is toward the hero.
            case 4:
                if(posY <= GameScene.hero.posY && posY >= GameScene.hero.posY - 120 && posX - sightRange < GameScene.hero.posX && posX + sightRange > GameScene.hero.posX) {
                    phase = 0;
                    startX = posX;
                    startY = posY;
                    targetX = GameScene.hero.posX;
                    targetY = GameScene.hero.posY - TileMap.tileH;
                    selectSequence(posX > GameScene.hero.posX ? 0 : 1);
                }
                break;

            // Sequence 5 is set by onHit. When it ends, the enemy holds the last frame and asks
            // for removal.
            case 5:
                if(animDone) {
                    setFrame(getFrameCount() - 1);
                    pendingRemoval = true;
                }
                break;

            default:
                break;
            }
            break;

        case 15:
            act(animDone, 8);
            break;

        case 16:
            switch(sequence) {
            case 0:
            case 1:
                // Idle phase. waitTimer starts at 0, so the first check already sees -1, and a
                // dash can begin as soon as the hero is within 160 px horizontally.
                if(phase == 0) {
                    waitTimer--;
                    if(Math.abs(posX - GameScene.hero.posX) < 160 && waitTimer < 0) {
                        phase = 1;
                        startX = posX;
                        startY = posY;
                        targetX = GameScene.hero.posX;
                        targetY = GameScene.hero.posY - TileMap.tileH;
                        selectSequence(posX > GameScene.hero.posX ? 0 : 1);
                    }
                    break;
                }
                lastX = posX;
                lastY = posY;
                // move along the line from the start point to the target, stepping on the longer axis
                if(Math.abs(targetX - startX) > Math.abs(targetY - startY)) {
                    posX += (targetX > startX ? 1 : -1) * speed;
                    if(targetX > startX && posX > targetX || targetX < startX && posX < targetX)
                        posX = targetX;
                    posY = DrawUtil.interpolateY(posX, startX, startY, targetX, targetY);
                } else {
                    posY += (targetY > startY ? 1 : -1) * speed;
                    if(targetY > startY && posY > targetY || targetY < startY && posY < targetY)
                        posY = targetY;
                    posX = DrawUtil.interpolateX(posY, startX, startY, targetX, targetY);
                }
                // Arrival is judged in speed-wide buckets. With speed 8, x 97 and target 100 both
                // divide to 12, so the position snaps to the target and a 30..60 tick wait begins.
                if(posX / speed == targetX / speed && posY / speed == targetY / speed) {
                    posX = targetX;
                    posY = targetY;
                    phase = 0;
                    waitTimer = DrawUtil.randomInclusive(30, 60);
                    break;
                }
                // Leaves effect 9 at the previous position on every tick the dash continues.
                GameScene.addEffect(9, lastX, lastY);
                break;

            // Death sequences set by onHit. When they end, the enemy holds the last frame and is
            // removed.
            case 2:
            case 3:
                if(animDone) {
                    setFrame(getFrameCount() - 1);
                    pendingRemoval = true;
                }
                break;

            default:
                break;
            }
            break;

        // Pair 6 is death. Pair 8 is a standby that wakes into pair 10 only when posY exactly
        // equals the hero's and the hero is within attackRange. Pair 10 plays once and then leads
        // to walking. refreshState is called directly because a sequence change alone does not
        // move the enemy.
        case 17:
            if(baseAnim == 6) {
                if(animDone) {
                    pendingRemoval = true;
                    setFrame(getFrameCount() - 1);
                }
                break;
            }
            if(baseAnim == 8) {
                if(posY == GameScene.hero.posY && posX - attackRange < GameScene.hero.posX && posX + attackRange > GameScene.hero.posX) {
                    selectSequence(10 + sequence % 2);
                    refreshState();
                }
                break;
            }
            if(baseAnim == 10) {
                if(animDone) {
                    selectSequence(2 + sequence % 2);
                }
                refreshState();
                break;
            }
            act(animDone, 8);
            break;

        // Lobbed shot moving 6 px sideways per tick. Vertically, projectileDrop values -4..-1 move
        // it -6 per tick (24 px in total), then 0, 1, 2 move it +6, +7, +8, and so on.
        case 18:
            if(projectileSlot > -1) {
                GameScene.projectileSlots[projectileSlot][2] += GameScene.projectileSlots[projectileSlot][0] % 2 == 0 ? -6 : 6;
                GameScene.projectileSlots[projectileSlot][3] += (projectileDrop < 0 ? -1 : 1) * 6 + (projectileDrop < 0 ? 0 : projectileDrop);
                projectileDrop++;
                if(DrawUtil.intersects(GameScene.projectileSlots[projectileSlot][2] - 12, GameScene.projectileSlots[projectileSlot][3] - 3, 25, 6, collisionBoxes[GameScene.hero.slotIndex][1], collisionBoxes[GameScene.hero.slotIndex][2], collisionBoxes[GameScene.hero.slotIndex][3], collisionBoxes[GameScene.hero.slotIndex][4])) {
                    GameScene.hero.takeDamage(attack, posX > GameScene.hero.posX ? -1 : 1, 0);
                    GameScene.projectileSlots[projectileSlot][4] = 1;
                    projectileSlot = -1;
                } else
                if(GameScene.projectileSlots[projectileSlot][2] - TileMap.viewX > 320 || GameScene.projectileSlots[projectileSlot][2] - TileMap.viewX < 0) {
                    GameScene.projectileSlots[projectileSlot][4] = 1;
                    projectileSlot = -1;
                }
            }
            // The shot above is still moved before this check, so it keeps flying while the death
            // animation plays. The dodge below is skipped here.
            if(baseAnim == 6) {
                if(animDone) {
                    pendingRemoval = true;
                    setFrame(getFrameCount() - 1);
                }
                break;
            }
            if(dodgeSteps > 0) {
                posX += dodgeDir * speed;
                tile = TileMap.getTile(posX, posY);
                if(tile != 2 && (tile < 100 || tile > 104)) {
                    posX -= dodgeDir * speed;
                    dodgeDir = -dodgeDir;
                }
                dodgeSteps--;
                break;
            }
            // Uses sightRange as the vertical window for spotting the hero, instead of the 8 px
            // used by the other kinds.
            act(animDone, sightRange);
            if(baseAnim == 4) {
                if(animDone) {
                    dodgeSteps = (TileMap.tileW * 2) / speed;
                    dodgeDir = DrawUtil.randomInclusive(0, 100) >= 50 ? 1 : -1;
                    selectSequence(2 + sequence % 2);
                }
                if(projectileSlot == -1 && checkCollision(rects, 2) > 0) {
                    projectileDrop = -4;
                    projectileSlot = spawnProjectile(4 + sequence % 2, rects[0] + rects[2] / 2, rects[1] + rects[3] / 2);
                }
            }
            break;

        default:
            break;
        }
        // Syncs with refreshState only when the position changed since the last sync.
        if(lastX != posX || lastY != posY) {
            lastX = posX;
            lastY = posY;
            refreshState();
        }
        hitCooldown -= hitCooldown > 0 ? 1 : 0;
    }

    /**
     * Shared state machine for the walk, attack, hurt and death pairs. yRange is the vertical
     * tolerance for noticing the hero.
     */
    public final void act(boolean animDone, int yRange) {
        switch(sequence - sequence % 2) {
        case 0:
            return;

        // The hero counts as seen inside a box of ±yRange vertically and strictly within
        // sightRange horizontally. Inside attackRange, kinds 9, 11 and 12 take their special pair
        // on rolls of 50..100, 51 of 101 values; otherwise the enemy starts pair 4 facing the
        // hero. Outside attackRange, it steps toward the hero and undoes the step if it hits a
        // blocked tile or a 40 px wide interactIds box.
        case 2:
            if(posY + yRange >= GameScene.hero.posY && posY - yRange <= GameScene.hero.posY && posX - sightRange < GameScene.hero.posX && posX + sightRange > GameScene.hero.posX) {
                if(posX - GameScene.hero.posX < attackRange && posX - GameScene.hero.posX > -attackRange) {
                    if(dataIndex == 9 && DrawUtil.randomInclusive(0, 100) >= 50)
                        selectSequence(posX > GameScene.hero.posX ? 10 : 11);
                    else
                    if(dataIndex == 12 && aiMode == 2 && DrawUtil.randomInclusive(0, 100) >= 50)
                        selectSequence(posX > GameScene.hero.posX ? 12 : 13);
                    else
                    if(dataIndex == 11 && aiMode == 2 && DrawUtil.randomInclusive(0, 100) >= 50)
                        selectSequence(posX > GameScene.hero.posX ? 10 : 11);
                    else
                        selectSequence(posX > GameScene.hero.posX ? 4 : 5);
                } else {
                    // hero in sight: walk towards him
                    direction = posX > GameScene.hero.posX ? -1 : 1;
                    posX += direction * speed;
                    tile = TileMap.getTile(posX, posY);
                    if(tile != 2 && (tile < 100 || tile > 104) || findFirst(GameScene.interactIds, posX - 20, collisionBoxes[slotIndex][2], 40, collisionBoxes[slotIndex][4]) > -1)
                        posX -= direction * speed;
                }
            } else {
                // patrol, turning around after a random distance or at an obstacle
                posX += direction * speed;
                // Turns on reaching walkLimit, on a blocked tile, or on a 20 px interactIds box.
                // Kind 12 turns without changing its sequence.
                walkSteps++;
                tile = TileMap.getTile(posX, posY);
                if(walkSteps >= walkLimit || tile != 2 && (tile < 100 || tile > 104) || findFirst(GameScene.interactIds, posX - 10, collisionBoxes[slotIndex][2], 20, collisionBoxes[slotIndex][4]) > -1) {
                    posX -= direction * speed;
                    direction = -direction;
                    walkSteps = 0;
                    walkLimit = DrawUtil.randomInclusive(walkMin, walkMax);
                    if(dataIndex != 12)
                        selectSequence(direction == -1 ? 2 : 3);
                }
            }
            // Keeps the facing bit in step with direction, so direction -1 with sequence 3 selects
            // 2. Kind 12 is excluded, so it keeps its facing while walking either way.
            if((sequence - sequence % 2) == 2 && (direction == -1 && sequence % 2 != 0 || direction == 1 && sequence % 2 != 1) && dataIndex != 12) {
                selectSequence(direction == -1 ? 2 : 3);
                return;
            }
            break;

        case 4:
            // Deals damage on every tick that checkCollision yields a box overlapping the hero's
            // box, so one attack can land on several frames. The second argument is -1 when the
            // enemy is right of the hero, otherwise 1.
            if(checkCollision(rects, 2) > 0 && DrawUtil.intersects(rects[0], rects[1], rects[2], rects[3], collisionBoxes[GameScene.hero.slotIndex][1], collisionBoxes[GameScene.hero.slotIndex][2], collisionBoxes[GameScene.hero.slotIndex][3], collisionBoxes[GameScene.hero.slotIndex][4]))
                GameScene.hero.takeDamage(attack, posX > GameScene.hero.posX ? -1 : 1, 0);
            if(animDone) {
                selectSequence(2 + sequence % 2);
                return;
            }
            break;

        // Pair 6, set by onHit as a flinch, returns to walking when it ends.
        case 6:
            if(animDone) {
                selectSequence(2 + sequence % 2);
                return;
            }
            break;

        // Death pair for the kinds that onHit sends to pair 8. Removal waits for the animation to
        // finish.
        case 8:
            if(animDone)
                pendingRemoval = true;
            break;

        default:
            break;
        }
    }

    /**
     * Releases any owned projectile row, then queues this enemy's slot for removal. update calls
     * this once pendingRemoval is set.
     */
    public final void destroy() {
        if(projectileSlot > -1)
            GameScene.projectileSlots[projectileSlot][4] = 1;
        GameScene.queueRemoval(slotIndex);
    }

    /**
     * Applies one hit from the hero. Hits are ignored during the 3-tick cooldown and after death.
     * Kind 14 dies on any hit. Other kinds take the formula damage and may flinch or die, and any
     * enemy left at zero hp rolls for a drop.
     */
    public final void onHit(int heroAttack, int hitKind, int hitX, int hitY, int hitW, int hitH) {
        if(hitCooldown > 0)
            return;
        if(killed)
            return;
        // Kind 14 switches to sequence 5 and has its collision box disabled by setting column 0 to
        // -1. In load phase 2 it also gives 5 time.
        if(dataIndex == 14) {
            selectSequence(5);
            GameScene.addEffect(0, hitX + hitW / 2, hitY + hitH / 2);
            if(GameScene.loadPhase == 2)
                GameScene.addTime(5, true, posX, collisionBoxes[slotIndex][2] - TileMap.tileH / 2);
            killed = true;
            collisionBoxes[slotIndex][0] = -1;
        } else {
            // Example: heroAttack 50 and defense 30 give atk 50 and a base of 48..52. A roll over
            // critChance keeps the base; otherwise the base is multiplied by 1.5, so 50 becomes
            // 75. Load phase 2 then adds 30 percent in tenths: 75 + 7*3 = 96.
            int atk = (heroAttack * 30) / defense;
            int base = DrawUtil.randomInclusive(atk - atk / 20, atk + atk / 20);
            int damage = DrawUtil.randomInclusive(0, 100) > GameScene.hero.critChance ? base : base + base / 2;
            if(GameScene.loadPhase == 2)
                damage += (damage / 10) * 3;
            // Kind 13 takes damage without flinching. Kind 9 in pair 10 takes a tenth. Any other
            // kind still alive flinches into pair 6, cancels its sidestep, and is knocked one
            // speed step away from the hero, undone on a blocked tile.
            if(dataIndex == 13) {
                hp -= damage;
            } else
            if(dataIndex == 9 && (sequence - sequence % 2) == 10) {
                damage /= 10;
                hp -= damage;
            } else {
                hp -= damage;
                if(hp > 0) {
                    dodgeSteps = 0;
                    selectSequence(6 + (posX > GameScene.hero.posX ? 0 : 1));
                    // knockback away from the hero
                    posX += (posX > GameScene.hero.posX ? 1 : -1) * speed;
                    tile = TileMap.getTile(posX, posY);
                    if(tile != 2 && (tile < 100 || tile > 104))
                        posX -= (posX > GameScene.hero.posX ? 1 : -1) * speed;
                }
            }
            // Death disables the collision box and awards exp. The death pair depends on kind: 13,
            // 17 and 18 use pair 6, 16 uses sequence 2 or 3, and the rest use pair 8. The low bit
            // is 0 when the enemy is right of the hero. Time bonus needs both load phase 2 and
            // heroJustEntered.
            if(hp <= 0) {
                killed = true;
                dodgeSteps = 0;
                collisionBoxes[slotIndex][0] = -1;
                GameScene.hero.addExp(exp);
                if(dataIndex == 13) {
                    selectSequence(6 + (posX > GameScene.hero.posX ? 0 : 1));
                    GameScene.addEffect(6, posX, posY);
                } else
                if(dataIndex == 16)
                    selectSequence(2 + (posX > GameScene.hero.posX ? 0 : 1));
                else
                if(dataIndex != 17 && dataIndex != 18) {
                    selectSequence(8 + (posX > GameScene.hero.posX ? 0 : 1));
                    GameScene.addEffect(6, posX, posY);
                } else {
                    selectSequence(6 + (posX > GameScene.hero.posX ? 0 : 1));
                }
                if(GameScene.loadPhase == 2 && GameScene.heroJustEntered)
                    GameScene.addTime(5, true, posX, collisionBoxes[slotIndex][2] - TileMap.tileH / 2);
            }
            // Every non-kind-14 hit shows the damage number and effect 0 at the centre of the hit
            // rect. Except for kind 16, one of effects 1 to 4 appears on the box's left edge for
            // even sequences or right edge for odd ones, a third of the way down.
            hitCooldown = 3;
            GameScene.addFloatingText(0, damage, hitX + hitW / 2, hitY + hitH / 2, hitW / 2, hitH / 2);
            GameScene.addEffect(0, hitX + hitW / 2, hitY + hitH / 2);
            if(dataIndex != 16)
                GameScene.addEffect((sequence % 2 == 1 ? 2 : 1) + DrawUtil.randomInclusive(0, 1) * 2, sequence % 2 == 0 ? collisionBoxes[slotIndex][1] : collisionBoxes[slotIndex][1] + collisionBoxes[slotIndex][3], collisionBoxes[slotIndex][2] + collisionBoxes[slotIndex][4] / 3);
        }
        // Roll 0..100. Values below 45 drop nothing. 98 to 100 give item 6, 96 to 97 give item 4,
        // 94 to 95 give item 5, 93 gives item 7, and 45 to 92 give item 11.
        if(hp <= 0) {
            // roll for an item drop
            int roll = DrawUtil.randomInclusive(0, 100);
            if(roll >= 45) {
                int item;
                if(roll >= 98)
                    item = 6;
                else
                if(roll >= 96)
                {
                    // If the scratchBytesB entry for the weapon is above 2 and bombCount is at
                    // least that entry minus 2, item 6 is given instead. The same check on the
                    // armor entry and bulletCount guards item 5.
                    if(GameScene.scratchBytesB[GameScene.hero.weaponSlot[0][0]] > 2 && GameScene.hero.bombCount >= GameScene.scratchBytesB[GameScene.hero.weaponSlot[0][0]] - 2)
                        item = 6;
                    else
                        item = 4;
                } else
                if(roll >= 94)
                {
                    if(GameScene.scratchBytesB[GameScene.hero.armorSlot[0][0]] > 2 && GameScene.hero.bulletCount >= GameScene.scratchBytesB[GameScene.hero.armorSlot[0][0]] - 2)
                        item = 6;
                    else
                        item = 5;
                } else
                if(roll == 93)
                    item = 7;
                else
                    item = 11;
                // The item appears at the centre of the enemy's collision box.
                GameScene.addItemDrop(item, collisionBoxes[slotIndex][1] + collisionBoxes[slotIndex][3] / 2, collisionBoxes[slotIndex][2] + collisionBoxes[slotIndex][4] / 2);
            }
        }
    }

    /**
     * Claims the first row whose column 0 is -1, sets its type and position, and zeroes columns 1,
     * 4 and 5. Returns -1 when every row is taken; callers then keep projectileSlot at -1 and try
     * again on a later tick.
     */
    public final int spawnProjectile(int type, int startPosX, int startPosY) {
        for(int slot = 0; slot < GameScene.projectileSlots.length; slot++)
            if(GameScene.projectileSlots[slot][0] == -1)
            {
                GameScene.projectileSlots[slot][0] = type;
                GameScene.projectileSlots[slot][1] = 0;
                GameScene.projectileSlots[slot][2] = startPosX;
                GameScene.projectileSlots[slot][3] = startPosY;
                GameScene.projectileSlots[slot][4] = 0;
                GameScene.projectileSlots[slot][5] = 0;
                return slot;
            }

        return -1;
    }

    /**
     * Maps dataIndex 9..18 to its row in GameScene.enemyStats. Any other value gives -1.
     */
    public final int getFoemanIndex() {
        switch(dataIndex) {
        case 9:
            return 5;

        case 10:
            return 1;

        case 11:
            return 2;

        case 12:
            return 3;

        case 13:
            return 6;

        case 14:
            return 4;

        case 15:
            return 0;

        case 16:
            return 7;

        case 17:
            return 8;

        case 18:
            return 9;
        }
        return -1;
    }
}
