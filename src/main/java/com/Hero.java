/*
 * Runs the player actor frame by frame. Animation sequences come in pairs, the even member going
 * with leftward movement and the odd with rightward, and the current pair drives a state machine
 * in update. update also advances afterimages and projectiles, then applies contact damage, hints,
 * saving, auto-bottles and camera scrolling. handleInput turns keys into sequence changes or walk
 * calls, whose steps checkWalkCollision, checkAirCollision and landOn accept, undo or snap against
 * TileMap tile codes and scene actors. paintEffects both draws and advances the spin weapon.
 * Collision calls share the rects, hitRects and hitBox buffers, so each result must be read before
 * the next call overwrites it.
 */
package com;

import engine2.AnimationSet;
import engine2.Sprite;
import engine2.TileMap;
import javax.microedition.lcdui.Graphics;
import util.DrawUtil;
import util.TrigTable;

/**
 * Player character class.
 * Handles hero movement, attacks, abilities, and game state.
 */
public final class Hero extends Actor
{
    /**
     * Two thirds of a tile width, used as a threshold on posX % tileW for tile codes 3 and 14.
     * With a tileW of 48 it is 48 - 16 = 32, so only the last third of such a tile is treated
     * differently.
     */
    public static final int twoThirdTile = TileMap.tileW - TileMap.tileW / 3;
    public int hp;
    public int energy;
    public int exp;
    public int maxHp;
    public int maxEnergy;
    public int hpGain;
    public int energyGain;
    public int lastHp;
    public int lastEnergy;
    public int expUp;
    public int atk;
    public int defend;
    public int critChance;
    public int shield;
    public int level;
    public int inputLockTimer;
    public int totalStr;
    public int totalDex;
    public boolean dead;
    public int deathTimer;
    /**
     * Orbit diameter per weaponType, indexed 0 to 2. The four inner spin balls circle at half this
     * value, and weaponType 2 adds an outer ring at the full value.
     */
    public final int[] radius = {80, 90, 80};
    /**
     * Spin damage per weaponType in tenths of atk: column 0 while orbiting, column 1 once thrown.
     * With atk 20 and weaponType 1, an orbiting ball deals 20 * 25 / 10 = 50 per hit check.
     */
    public final int[][] spinDamage = {{15, 30}, {25, 50}, {35, 80}};
    /**
     * Top-left corner of the square the spin balls orbit in. The orbit centre is this corner plus
     * half the radius, and during a throw only ballX moves.
     */
    public int ballX;
    public int ballY;
    /**
     * Ticks spent in rotationState 1; after 6 of them the weapon is released into flight.
     */
    public int releaseCounter;
    public int throwDir;
    /**
     * Horizontal flight speed of a thrown spin, starting at 20 and growing by 6 per tick.
     */
    public int throwSpeed;
    // 0 = spinning around the hero, 1 = about to be thrown, 2 = flying away
    public int rotationState;
    public int weaponType;
    /**
     * Spin animation frame kept between paints, because the shared sprite is reloaded and reused
     * for projectiles in every paint.
     */
    public int rotationFrame;
    public boolean rotation;
    public int orbitX;
    public int orbitY;
    /**
     * Spin angle in degrees, kept inside -360..360 by the modulo in paintEffects.
     */
    public int rotationAngle;
    public boolean canDoubleJump;
    public boolean canSlide;
    public boolean canSpin;
    public boolean canAttack;
    public boolean canUseViceEquip;
    public boolean[] equipped;
    /**
     * Cached counts of items 22, 20 and 21. countConsumables fills them and consumeItem keeps them
     * in step with the inventory.
     */
    public int shieldCount;
    public int bombCount;
    public int bulletCount;
    public int equipCount;
    public int equipMax;
    public int equipStr;
    public int equipVit;
    public boolean blocked;
    public boolean doubleJump;
    public int hurtTimer;
    /**
     * Jump sequence restored when the second rise of a double jump begins in update.
     */
    public int pendingJumpAction;
    /**
     * Upward speed while rising: each rising tick lifts posY by it and then lowers it by 4. The
     * value 20 in jumpPhase 2 marks a pending double jump.
     */
    public int jumpVelocity;
    public int moveDir;
    /**
     * Top of the tile row the current jump began in, compared with the falling row in update.
     */
    public int jumpStartY;
    /**
     * Rising ticks of the current jump; walk uses it to size airSpeedBonus when a vertical jump is
     * steered.
     */
    public int riseTicks;
    public int airSpeedBonus;
    // 0 = grounded, 1 = rising, 2 = apex, 3 = falling
    public int jumpPhase;
    /**
     * Set after one downward nudge against a ceiling, so that the next ceiling hit ends the rise
     * instead.
     */
    public boolean ceilingNudged;
    public int climbState;
    public boolean onRope;
    /**
     * Ticks during which landOn will not attach to a rope; startFall sets it to 3.
     */
    public int ropeCooldown;
    public boolean canPickUp;
    public int portalVisits;
    public boolean hintSuppressed;
    public int saveTimer;
    public boolean canSave;
    public boolean saveUsed;
    public int slideSpeed;
    public int fallSpeed;
    // afterimages: action, frame, x, y
    public int[][] trail;
    /**
     * Vertical offsets applied per tick to a bounced projectile, indexed by slot field 9. The
     * eight ticks of stages 1 and 2 use entries 0 to 7, climbing 47 px and then dropping 20.
     */
    public final int[] jumpTable = {-20, -15, -8, -4, 2, 4, 6, 8, 9, 10};
    /**
     * Rectangle x, y, w, h of the shared sprite's collision slot 2. hitTargets refreshes it, and
     * update's homing check reads it afterwards.
     */
    public int[] hitBox;
    // projectile slots: 0 active, 1 sequence, 2 frame, 3 x, 4 y, 5 stage, 6 steps,
    // 7 direction, 8 speed, 9 arc index, 10 start x, 11 start y, 12 alive
    public int[][] projectiles;
    public Sprite sprite;
    public boolean slowed;
    public boolean overlay;
    public int overlayX;
    public int overlayY;
    public int overlaySequence;
    public int overlayFrame;
    /**
     * Per-tick rises during the knock-back hop of sequences 34/35, applied as posY -= entry. There
     * are three upward and three downward steps, and they sum to zero.
     */
    public final int[] jumpOff = {12, 12, 8, -8, -12, -12};
    public int jumpOffIndex;
    public int hitCooldown;
    public boolean hurt;
    /**
     * Tile code recorded when a step is stopped at certain tile codes; init sets it to 0.
     */
    public int blockNum;
    /**
     * Sequence seen at the end of the previous update, so refreshState also runs when only the
     * animation changed.
     */
    public int lastAction;
    public int dropTimer;
    public boolean pendingWarpEffect;
    /**
     * Cooldown between scripted bumps into an interactive actor; a bump fires only while it is
     * negative.
     */
    public int bounceTimer;
    public int[][] weaponSlot;
    public int[][] armorSlot;
    // row 0 item ids, row 1 counts
    public int[][] inventory;
    /**
     * Trigger tile whose script ran last. The same code does not run again until the hero reaches
     * a tile that resets this to 0, or resetState clears it.
     */
    public static int lastTriggerTile;

    public Hero(AnimationSet atlas, int dataIndex, boolean autoLoad)
    {
        super(atlas, dataIndex, autoLoad);
    }

    /**
     * Resets the hero for a new game. recalcStats(true) at the end recomputes maxHp, maxEnergy,
     * atk and defend and refills hp and energy, while expUp and shield keep the values set here.
     */
    public final void init()
    {
        exp = 0;
        level = 0;
        shield = 200;
        atk = 10;
        defend = 10;
        maxHp = hp = 300 + hpGain * 30;
        maxEnergy = energy = 100 + energyGain * 30;
        expUp = 40 + level * 5;
        sprite = new Sprite(MainCanvas.ksSprites, 1, true);
        sprite.selectSequence(0);
        hitBox = new int[4];
        // Ten projectile slots with spare columns beyond index 12. A -1 in column 0 marks a free
        // slot, which is what shoot looks for.
        projectiles = new int[10][15];
        for(int i = 0; i < projectiles.length; i++)
        {
            projectiles[i][0] = -1;
        }
        // Two afterimage slots; a -1 in column 0 means there is nothing to draw.
        trail = new int[2][4];
        for(int i = 0; i < trail.length; i++)
        {
            trail[i][0] = -1;
        }
        equipped = new boolean[4];
        weaponSlot = new int[2][1];
        armorSlot = new int[2][1];
        inventory = new int[2][10];
        // Empty item ids are -1, which addItem looks for; the count row stays at its zero default.
        clearArray(weaponSlot[0]);
        clearArray(armorSlot[0]);
        clearArray(inventory[0]);
        // The starting weapon and armour ids index GameScene.itemValues in recalcStats and
        // takeDamage.
        weaponSlot[0][0] = 0;
        armorSlot[0][0] = 7;
        // Starting bottles. In useBottle, ids 14 and 15 restore hp and ids 16 and 17 restore
        // energy.
        addItem(14, 2);
        addItem(16, 1);
        blockNum = 0;
        overlay = false;
        overlaySequence = 0;
        overlayFrame = 0;
        recalcStats(true);
    }

    /**
     * Aligns the hero to the current tile, 16 px right of its left edge and 4 px below its top.
     * With a tileW of 48, posX 100 becomes 96 + 16 = 112.
     */
    public final void snapToTile()
    {
        posX = posX - posX % TileMap.tileW + 16;
        posY = posY - posY % TileMap.tileH + 4;
    }

    /**
     * Clears transient flags and the afterimages. A spin that is still orbiting is kept, but one
     * being thrown or in flight is cancelled.
     */
    public final void resetState()
    {
        ceilingNudged = false;
        doubleJump = false;
        hurt = false;
        overlay = false;
        saveUsed = false;
        hintSuppressed = false;
        if(rotationState > 0)
        {
            rotationState = 0;
            rotation = false;
        }
        for(int i = 0; i < trail.length; i++)
        {
            trail[i][0] = -1;
        }
        jumpOffIndex = 0;
        // startFall leaves the position unchanged, so the later tile check sees the same tile. On
        // tile 0 the hero falls; on any other tile jumpPhase returns to 0.
        if(TileMap.getTile(posX, posY) == 0)
        {
            startFall();
        }
        // The warp effect is shown once at the hero's position, and the flag is then cleared.
        if(pendingWarpEffect)
        {
            GameScene.addEffect(7, GameScene.hero.posX, GameScene.hero.posY);
            pendingWarpEffect = false;
        }
        canSave = false;
        canPickUp = false;
        dropTimer = 0;
        lastTriggerTile = 0;
        jumpStartY = 0;
        if(TileMap.getTile(posX, posY) != 0)
        {
            jumpPhase = 0;
        }
    }

    /**
     * Draws afterimages from the last slot to the first, so newer ones overlap older ones, and
     * then draws the hero on top. Trail positions are map coordinates, shifted here by the view
     * offset.
     */
    public final void paint(Graphics g, int mapX, int mapY)
    {
        for(int i = trail.length - 1; i >= 0; i--)
        {
            if(trail[i][0] >= 0)
            {
                paintAbsolute(g, dataIndex, trail[i][0], trail[i][1], trail[i][2] - mapX, trail[i][3] - mapY);
            }
        }
        paintAt(g, mapX, mapY);
    }

    /**
     * Draws the overlay, projectiles and spin weapon, and also moves game state. Projectile
     * animation, spin angle, energy drain, throw progress and spin damage all advance once per
     * call.
     */
    public final void paintEffects(Graphics g, int mapX, int mapY)
    {
        // The overlay follows the hero only in action group 0 and otherwise stays where it was.
        // doorSprite is shared, so its sequence and frame are written back until its animation
        // ends.
        if(overlay)
        {
            if(getActionGroup() == 0)
            {
                overlayX = posX;
                overlayY = posY;
            }
            GameScene.doorSprite.posX = overlayX;
            GameScene.doorSprite.posY = overlayY;
            GameScene.doorSprite.selectSequence(overlaySequence);
            GameScene.doorSprite.setFrame(overlayFrame);
            GameScene.doorSprite.paintAt(g, mapX, mapY);
            if(GameScene.doorSprite.nextFrame(true))
            {
                overlay = false;
            }
            else
            {
                overlaySequence = GameScene.doorSprite.sequence;
                overlayFrame = GameScene.doorSprite.frame;
            }
        }
        for(int i = 0; i < projectiles.length; i++)
        {
            // A slot is freed only here, on the paint after update clears its alive flag (column
            // 12). The homing projectile is therefore drawn once more at the hero before it
            // disappears.
            if(projectiles[i][0] >= 0)
            {
                sprite.setSequenceAt(projectiles[i][1], projectiles[i][3], projectiles[i][4]);
                sprite.setFrame(projectiles[i][2]);
                sprite.paintAt(g, mapX, mapY);
                if(projectiles[i][12] > 0)
                {
                    sprite.nextFrame(true);
                    projectiles[i][2] = sprite.frame;
                }
                else
                {
                    projectiles[i][0] = -1;
                    projectiles[i][1] = -1;
                }
            }
        }
        if(rotation)
        {
            // The sprite switches to image set 5 or 7 for the spin and is restored to the weapon
            // set at the end of this block, so later drawing with it sees the weapon again.
            sprite.reload(weaponType == 0 ? 5 : 7, false, false, false);
            if(rotationState == 0)
            {
                // While orbiting, ballX/ballY place the orbit centre on the centre of the hero's
                // collision box, by taking that centre minus half the orbit diameter.
                ballX = collisionBoxes[slotIndex][1] + collisionBoxes[slotIndex][3] / 2 - radius[weaponType] / 2;
                ballY = collisionBoxes[slotIndex][2] + collisionBoxes[slotIndex][4] / 2 - radius[weaponType] / 2;
                sprite.selectSequence(sequence % 2 == 0 ? 3 : 1);
            }
            else if(rotationState == 1 || rotationState == 2)
            {
                sprite.selectSequence(throwDir == -1 ? 0 : 2);
            }
            sprite.setFrame(rotationFrame);
            // Four balls 90 degrees apart at half the radius, so with radius 80 each sits 40 px
            // from the centre. The TrigTable product is shifted right by 16, treating it as fixed
            // point. hitTargets runs after each paint, so every ball is tested at its own
            // position.
            for(int i = 0; i < 4; i++)
            {
                orbitX = radius[weaponType] / 2 * TrigTable.sin(rotationAngle + i * 90) >> 16;
                orbitY = radius[weaponType] / 2 * TrigTable.cos(rotationAngle + i * 90) >> 16;
                sprite.posX = ballX + radius[weaponType] / 2 + orbitX;
                sprite.posY = ballY + radius[weaponType] / 2 + orbitY;
                sprite.paintAt(g, mapX, mapY);
                hitTargets(-1, atk * spinDamage[weaponType][rotationState == 0 ? 0 : 1] / 10);
            }
            // weaponType 2 adds eight more balls 45 degrees apart on the full radius, offset by 60
            // degrees from the inner ring.
            if(weaponType == 2)
            {
                if(rotationState == 0)
                {
                    ballX = collisionBoxes[slotIndex][1] + collisionBoxes[slotIndex][3] / 2 - radius[weaponType];
                    ballY = collisionBoxes[slotIndex][2] + collisionBoxes[slotIndex][4] / 2 - radius[weaponType];
                }
                for(int i = 0; i < 8; i++)
                {
                    orbitX = radius[weaponType] * TrigTable.sin((rotationAngle + 60) % 360 + i * 45) >> 16;
                    orbitY = radius[weaponType] * TrigTable.cos((rotationAngle + 60) % 360 + i * 45) >> 16;
                    sprite.posX = ballX + radius[weaponType] + orbitX;
                    sprite.posY = ballY + radius[weaponType] + orbitY;
                    sprite.paintAt(g, mapX, mapY);
                    hitTargets(-1, atk * spinDamage[weaponType][rotationState == 0 ? 0 : 1] / 10);
                }
            }
            if(rotationState == 0)
            {
                // Even sequences turn +18 degrees per tick and odd ones -18, so a full turn takes
                // 20 ticks.
                rotationAngle += sequence % 2 == 0 ? 18 : -18;
                if(rotationAngle >= 360 || rotationAngle <= -360)
                {
                    rotationAngle %= 360;
                }
                sprite.nextFrame(true);
                rotationFrame = sprite.frame;
                // Energy drains 2 per tick only while no fade, map or text panel is up. When it
                // would drop below 0 it is clamped, and the weapon is thrown in the same direction
                // a manual throw would use.
                if(!GameScene.fadeOut && !GameScene.mapOpen && !GameScene.textPanelOpen)
                {
                    energy -= 2;
                    if(energy < 0)
                    {
                        energy = 0;
                        throwDir = sequence % 2 == 0 ? -1 : 1;
                        rotationState = 1;
                    }
                }
            }
            else if(rotationState == 1)
            {
                releaseCounter++;
                // Six ticks of wind-up, then flight starts at speed 20.
                if(releaseCounter >= 6)
                {
                    releaseCounter = 0;
                    rotationState = 2;
                    throwSpeed = 20;
                }
            }
            else if(rotationState == 2)
            {
                // Speed grows by 6 per tick, so 20, 26, 32, 38 and 44 cover 160 px in five ticks.
                // The spin ends once the ball is more than one radius outside the 320 px view.
                ballX += throwDir * throwSpeed;
                throwSpeed += 6;
                if(ballX - TileMap.viewX < -radius[weaponType] || ballX - TileMap.viewX > 320 + radius[weaponType])
                {
                    rotationState = 0;
                    rotation = false;
                }
            }
            sprite.reload(1 + (weaponSlot[0][0] - 0), false, false, false);
        }
    }

    /**
     * Runs one game tick. Afterimages and projectiles advance before the hero's own animation.
     * prevX/prevY are captured after that but before the sequence switch moves the hero, so later
     * checks compare against this tick's starting position.
     */
    public final void update()
    {
        // Walks the slots from last to first, so each one copies its predecessor's old value. Slot
        // 0 takes the current pose only during a double jump, so slot 1 lingers one tick after the
        // double jump ends.
        for(int i = trail.length - 1; i >= 0; i--)
        {
            if(i == 0)
            {
                if(doubleJump)
                {
                    trail[0][0] = trailAction(sequence);
                    trail[0][1] = frame;
                    trail[0][2] = posX;
                    trail[0][3] = posY;
                }
                else
                {
                    trail[i][0] = -1;
                }
            }
            else
            {
                trail[i][0] = trailAction(trail[i - 1][0]);
                trail[i][1] = trail[i - 1][1];
                trail[i][2] = trail[i - 1][2];
                trail[i][3] = trail[i - 1][3];
            }
        }
        for(int i = 0; i < projectiles.length; i++)
        {
            if(projectiles[i][0] >= 0)
            {
                // Stage 3, reached after the two bounce stages, homes on the hero. It aims at the
                // box's right edge when the hero's sequence is even and at the left edge when odd.
                if(projectiles[i][5] == 3)
                {
                    // homing back to the hero
                    checkCollision(rects, 0);
                    int targetX = rects[0] + (sequence % 2 == 0 ? rects[2] : 0);
                    int targetY = rects[1];
                    // Moves along whichever axis is farther by the slot's speed (12 after the
                    // first turn). The other coordinate comes from DrawUtil on the line from the
                    // stage-3 start point (columns 10 and 11) to the target.
                    if(Math.abs(targetX - projectiles[i][3]) > Math.abs(targetY - projectiles[i][4]))
                    {
                        projectiles[i][3] += (targetX > projectiles[i][3] ? 1 : -1) * projectiles[i][8];
                        projectiles[i][4] = DrawUtil.interpolateY(projectiles[i][3], projectiles[i][10], projectiles[i][11], targetX, targetY);
                    }
                    else
                    {
                        projectiles[i][4] += (targetY > projectiles[i][4] ? 1 : -1) * projectiles[i][8];
                        projectiles[i][3] = DrawUtil.interpolateX(projectiles[i][4], projectiles[i][10], projectiles[i][11], targetX, targetY);
                    }
                }
                else
                {
                    // The other stages fly straight in direction column 7. Stages 1 and 2 also
                    // follow jumpTable for an arc, and column 6 counts the ticks spent in the
                    // stage.
                    projectiles[i][3] += projectiles[i][7] * projectiles[i][8];
                    if(projectiles[i][5] > 0)
                    {
                        projectiles[i][4] += jumpTable[projectiles[i][9]++];
                    }
                    projectiles[i][6]++;
                }
                // Stage 0 lasts 3 ticks and stages 1 and 2 four each. Each stage change resets the
                // count and sets speed 12. Only leaving stage 0 reverses direction, and leaving
                // stage 2 records the start point for homing. Example: a leftward shot moves 3 ×
                // 24 = 72 px left, then turns right at 12 px per tick.
                if(projectiles[i][5] == 0 && projectiles[i][6] == 3 || projectiles[i][5] == 1 && projectiles[i][6] == 4
                    || projectiles[i][5] == 2 && projectiles[i][6] == 4)
                {
                    projectiles[i][6] = 0;
                    projectiles[i][8] = 12;
                    projectiles[i][7] = projectiles[i][5] == 0 ? 0 - projectiles[i][7] : projectiles[i][7];
                    if(projectiles[i][5] >= 2)
                    {
                        projectiles[i][10] = projectiles[i][3];
                        projectiles[i][11] = projectiles[i][4];
                    }
                    projectiles[i][5]++;
                }
                else if(projectiles[i][5] > 0 && projectiles[i][1] % 2 == 0)
                {
                    // After the first stage change the animation steps once, from 0 to 1 or from 2
                    // to 3; odd sequences are left alone.
                    projectiles[i][1] = projectiles[i][1] == 0 ? 1 : 3;
                }
                // The sprite is placed on the projectile so hitTargets computes hitBox there; the
                // homing check below depends on that fresh hitBox.
                sprite.setSequenceAt(1, projectiles[i][3], projectiles[i][4]);
                sprite.setFrame(projectiles[i][2]);
                hitTargets(i, atk);
                // Touching the hero in stage 3 clears the alive flag, and paintEffects then frees
                // the slot.
                if(projectiles[i][5] == 3)
                {
                    checkCollision(rects, 0);
                    if(DrawUtil.intersects(hitBox[0], hitBox[1], hitBox[2], hitBox[3], rects[0], rects[1], rects[2], rects[3]))
                    {
                        projectiles[i][12] = 0;
                    }
                }
            }
        }
        // finished, the result of nextFrame, gates the chaining from one sequence to the next in
        // the cases below.
        boolean finished = nextFrame(true);
        int prevX = posX;
        int prevY = posY;
        switch(sequence)
        {
            // Standing clears hurt and the double-jump flag.
            case 0:
            case 1:
                hurt = false;
                doubleJump = false;
                break;
            // One-shot sequences return to standing with the same parity when done; for example, 7
            // becomes 1.
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if(finished)
                {
                    changeSequence(0 + sequence % 2);
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                switch(jumpPhase)
                {
                    // Rising from velocity 20 lifts the hero 20 + 16 + 12 + 8 + 4 = 60 px over
                    // five ticks, or 24 px when starting from 12 while slowed. At 0 the jump
                    // enters the apex phase, but the in-air shooting sequences 18/19 keep their
                    // sequence.
                    case 1:
                        onRope = false;
                        posX += moveDir * (8 + airSpeedBonus);
                        posY -= jumpVelocity;
                        jumpVelocity -= 4;
                        riseTicks++;
                        checkAirCollision(1, prevX, prevY);
                        if(jumpVelocity <= 0)
                        {
                            jumpPhase = 2;
                            if(sequence != 18 && sequence != 19)
                            {
                                changeSequence(14 + sequence % 2);
                            }
                        }
                        break;
                    case 2:
                        // Only a double jump, where handleInput sets velocity 20 with phase 2,
                        // restarts the rise. A normal apex arrives with velocity 0 and starts the
                        // fall at 4 px, growing by 4.
                        if(jumpVelocity == 20)
                        {
                            jumpPhase = 1;
                            changeSequence(pendingJumpAction);
                            break;
                        }
                        jumpPhase = 3;
                        fallSpeed = 4;
                        posX += moveDir * 8;
                        posY += fallSpeed;
                        fallSpeed += 4;
                        checkAirCollision(2, prevX, prevY);
                        if(sequence != 18 && sequence != 19)
                        {
                            changeSequence(16 + sequence % 2);
                        }
                        break;
                    // Falls at up to 20 px per tick.
                    case 3:
                    {
                        posX += moveDir * (8 + airSpeedBonus);
                        posY += fallSpeed;
                        fallSpeed += 4;
                        if(fallSpeed >= 20)
                        {
                            fallSpeed = 20;
                        }
                        checkAirCollision(2, prevX, prevY);
                        int downTile;
                        // A tile 2 row exactly four rows above the jump's starting row is passed
                        // through without calling landOn. Otherwise landOn both tests and snaps
                        // the landing, and a false result keeps the fall going.
                        if((downTile = TileMap.getTile(posX, posY)) == 2
                            && jumpStartY - (posY - posY % TileMap.tileH) == 4 * TileMap.tileH
                            || !landOn(downTile))
                        {
                            break;
                        }
                        moveDir = 0;
                        airSpeedBonus = 0;
                        doubleJump = false;
                        jumpPhase = 0;
                        // A dead hero lands into 36/37; any other lands into 6/7.
                        if(dead)
                        {
                            changeSequence(36 + sequence % 2);
                            break;
                        }
                        changeSequence(6 + sequence % 2);
                        break;
                    }
                    default:
                        break;
                }
                // Only the in-air shooting sequences continue past here. They spawn projectiles
                // and, when done, return to the jump sequence that matches the current phase.
                if(sequence != 18 && sequence != 19)
                {
                    break;
                }
                shoot();
                if(finished)
                {
                    switch(jumpPhase)
                    {
                        case 1:
                            if(moveDir == 0)
                            {
                                changeSequence(10 + sequence % 2);
                                break;
                            }
                            changeSequence(moveDir == -1 ? 12 : 13);
                            break;
                        case 2:
                            changeSequence(14 + sequence % 2);
                            break;
                        case 3:
                            changeSequence(16 + sequence % 2);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 20:
            case 21:
                // When finished, a hurt hero stands up if the tile two rows above is not 1.
                // Otherwise the last frame is held so the pose persists.
                if(finished)
                {
                    if(hurt)
                    {
                        hurt = false;
                        if(TileMap.getTile(posX, posY - TileMap.tileH * 2) != 1)
                        {
                            changeSequence(0 + sequence % 2);
                        }
                        break;
                    }
                    setFrame(getFrameCount() - 1);
                }
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                // Attack sequences spawn projectiles on frames that have a slot-2 box. When done,
                // 26/27 return to 20/21 at its last frame, and the others return to standing.
                shoot();
                if(finished)
                {
                    if(sequence != 22 && sequence != 23 && sequence != 24 && sequence != 25)
                    {
                        changeSequence(20 + sequence % 2);
                        setFrame(getFrameCount() - 1);
                        break;
                    }
                    changeSequence(0 + sequence % 2);
                }
                break;
            case 28:
            case 29:
                // Slide speed falls by 4 per tick from the 16 left by handleInput (16, 12, 8 …),
                // and walk moves by it. When the slide ends, tile 0 with no passable actor under
                // the feet starts a fall.
                walk(sequence % 2 == 0 ? -1 : 1, slideSpeed);
                slideSpeed -= 4;
                if(finished)
                {
                    changeSequence(30 + sequence % 2);
                    if(TileMap.getTile(posX, posY) == 0
                        && findAll(hitRects, GameScene.passableIds, posX - 5, posY - 5, 10, 10) == 0)
                    {
                        startFall();
                    }
                }
                break;
            case 30:
            case 31:
                if(finished)
                {
                    // After the slide recovery, a tile 1 two rows above forces 20/21 instead of
                    // walking.
                    if(TileMap.getTile(posX, posY - TileMap.tileH * 2) == 1)
                    {
                        changeSequence(20 + sequence % 2);
                        break;
                    }
                    changeSequence(2 + sequence % 2);
                }
                break;
            case 32:
            case 33:
                // The hit reaction chains into the knock-back hop.
                if(finished)
                {
                    changeSequence(34 + sequence % 2);
                }
                break;
            case 34:
            case 35:
            {
                // Knock-back moves 12 px per tick sideways and by jumpOff vertically. The
                // mid-height tile decides whether the sideways step stands. It is undone for codes
                // 1 and -1, and for 2, 100-104 or the last third of 3 when tile 1 lies beneath. An
                // interactive actor in the way also undoes it.
                posX += moveDir * 12;
                posY -= jumpOff[jumpOffIndex++];
                checkCollision(rects, 0);
                int sideTile;
                if((sideTile = TileMap.getTile(posX, rects[1] + rects[3] / 2)) != 1 && sideTile != -1
                    && (sideTile != 2 && (sideTile < 100 || sideTile > 104)
                    && (sideTile != 3 || posX % TileMap.tileW < twoThirdTile)
                    || TileMap.getTile(posX, rects[1] + rects[3] / 2 + TileMap.tileH) != 1))
                {
                    if(findFirst(GameScene.interactIds, rects[0], rects[1], rects[2], rects[3]) > -1)
                    {
                        posX = prevX;
                    }
                }
                else
                {
                    posX = prevX;
                }
                // Landing is allowed only from the hop's second half (index 3 onward) and once
                // hurtTimer has run out. The new sequence flips parity, so 34 lands as 21, or as
                // 37 when dead.
                if(jumpOffIndex >= jumpOff.length / 2 && hurtTimer <= 0 && landOn(TileMap.getTile(posX, posY)))
                {
                    moveDir = 0;
                    jumpOffIndex = 0;
                    if(dead)
                    {
                        changeSequence(36 + (1 - sequence % 2));
                    }
                    else
                    {
                        changeSequence(20 + (1 - sequence % 2));
                    }
                }
                // If all six steps pass without landing, the hop becomes an ordinary fall with
                // flipped parity.
                if(jumpOffIndex >= jumpOff.length)
                {
                    moveDir = 0;
                    jumpOffIndex = 0;
                    jumpPhase = 3;
                    hurt = false;
                    changeSequence(16 + (1 - sequence % 2));
                }
                break;
            }
            case 38:
            case 39:
                // Sequence 39 keeps walking left unless KEY_LEFT was just pressed, and 38 keeps
                // walking right unless KEY_RIGHT was. When done, 39 becomes 8 and 38 becomes 9.
                if(sequence == 39 && !MainCanvas.isJustPressed(MainCanvas.KEY_LEFT))
                {
                    walk(-1, slowed ? 4 : 8);
                }
                else if(sequence == 38 && !MainCanvas.isJustPressed(MainCanvas.KEY_RIGHT))
                {
                    walk(1, slowed ? 4 : 8);
                }
                if(finished && sequence - sequence % 2 == 38)
                {
                    changeSequence(8 + (1 - sequence % 2));
                }
                break;
            default:
                break;
        }

        // refreshState runs only when the position or the sequence changed, with the sequence
        // tracked through lastAction.
        if(prevX != posX || prevY != posY || lastAction != sequence)
        {
            refreshState();
            lastAction = sequence;
        }

        // Standing inside a type 33 actor slows walking to 4 px and jumps to velocity 12.
        slowed = findFirstOfType(33, collisionBoxes[slotIndex][1], collisionBoxes[slotIndex][2], collisionBoxes[slotIndex][3], collisionBoxes[slotIndex][4]) > -1;

        hitCount = findAll(hitRects, GameScene.enemyIds, collisionBoxes[slotIndex][1], collisionBoxes[slotIndex][2], collisionBoxes[slotIndex][3], collisionBoxes[slotIndex][4]);

        // Only the first overlapping enemy hurts, pushing the hero away from that enemy's centre:
        // -1 when the hero is left of it. The cast needs every actor in enemyIds to be an Enemy.
        if(hitCount > 0)
        {
            takeDamage(((Enemy) GameScene.getEntityAt(hitRects[0])).attack,
                posX < collisionBoxes[hitRects[0]][1] + collisionBoxes[hitRects[0]][3] / 2 ? -1 : 1, 0);
        }

        GameScene.handleItemPickup(collisionBoxes[slotIndex][1], collisionBoxes[slotIndex][2], collisionBoxes[slotIndex][3], collisionBoxes[slotIndex][4]);

        // canPickUp tests for a slideItemIds actor one tile above the feet. Hints are written only
        // when hintTimer is 0, and writing one sets the timer to 10, which limits how often hints
        // refresh.
        canPickUp = findFirstAt(GameScene.slideItemIds, posX, posY - TileMap.tileH) > -1;
        if(canPickUp && GameScene.hintTimer == 0 && !hintSuppressed)
        {
            Actor portal;
            // A type 37 actor in sequence 0 gives msgEnterOtherWorldKey, skipped while a script is
            // waiting. Otherwise scenes 5, 24, 60 and 72 with their switch flag set give
            // msgOpenKey, and every other case gives msgNoKey.
            if((portal = GameScene.findEntityByType(37)) != null)
            {
                if(portal.sequence == 0)
                {
                    if(ScriptExecutor.waitTicks == 0)
                    {
                        GameScene.hintText = MainCanvas.msgEnterOtherWorldKey;
                    }
                }
                else if(GameScene.sceneId == 5 && GameScene.switchFlags[0]
                    || GameScene.sceneId == 24 && GameScene.switchFlags[1]
                    || GameScene.sceneId == 60 && GameScene.switchFlags[2]
                    || GameScene.sceneId == 72 && GameScene.switchFlags[3])
                {
                    GameScene.hintText = MainCanvas.msgOpenKey;
                }
                else
                {
                    GameScene.hintText = MainCanvas.msgNoKey;
                }
            }
            else
            {
                GameScene.hintText = MainCanvas.msgNeedTeleportKey;
            }
            GameScene.hintTimer = 10;
        }
        // Save prompts appear only when the overlay is shown and saveUsed is false. canSave needs
        // a type 36 actor one tile above the feet.
        if(GameScene.overlayShown && !saveUsed)
        {
            canSave = findFirstOfTypeAt(36, posX, posY - TileMap.tileH) > -1;
            if(canSave && GameScene.hintTimer == 0 && !GameScene.messagePanelOpen)
            {
                GameScene.hintText = MainCanvas.msgNeedSaveKey;
                GameScene.hintTimer = 10;
            }
        }
        // startSave sets saveTimer to 1; it counts up each tick and saves at 12. On every other
        // tick, including those before 12, the countdown ends with msgSaveComplete as soon as
        // effect 8 is no longer active.
        if(saveTimer > 0)
        {
            saveTimer++;
            if(saveTimer == 12)
            {
                GameScene.saveProgress(true, true);
            }
            else if(!GameScene.hasEffect(8))
            {
                saveTimer = 0;
                GameScene.hintText = MainCanvas.msgSaveComplete;
                GameScene.hintTimer = 30;
            }
        }
        // The integer division runs first, so maxHp 305 gives 3 * 30 = 90. Comparing against
        // lastHp allows one attempt per hp change, and the small bottle 14 is preferred over 15.
        if(MainCanvas.autoHpBottle && hp < maxHp / 100 * 30 && hp > 0 && hp != lastHp)
        {
            int bottle = -1;
            if(getItemCount(14) > 0)
            {
                bottle = 14;
                GameScene.hintTimer = 30;
                GameScene.hintText = MainCanvas.autoUseSmallHp;
            }
            else if(getItemCount(15) > 0)
            {
                bottle = 15;
                GameScene.hintTimer = 30;
                GameScene.hintText = MainCanvas.autoUseLargeHp;
            }
            else if(hp > 0)
            {
                bottle = -1;
                GameScene.hintTimer = 30;
                GameScene.hintText = MainCanvas.msgNotEnoughHpBottle;
            }
            if(bottle > -1)
            {
                useBottle(bottle);
            }
            lastHp = hp;
        }
        // The energy threshold is 10% with the same rounding (maxEnergy 150 gives 10). It also
        // waits for hintTimer 0 and prefers bottle 16 over 17, and the shortage hint appears only
        // while some energy remains.
        if(MainCanvas.autoMpBottle && energy < maxEnergy / 100 * 10 && energy != lastEnergy && GameScene.hintTimer == 0)
        {
            int bottle = -1;
            if(getItemCount(16) > 0)
            {
                bottle = 16;
                GameScene.hintTimer = 30;
                GameScene.hintText = MainCanvas.autoUseSmallMp;
            }
            else if(getItemCount(17) > 0)
            {
                bottle = 17;
                GameScene.hintTimer = 30;
                GameScene.hintText = MainCanvas.autoUseLargeMp;
            }
            else if(energy > 0)
            {
                bottle = -1;
                GameScene.hintTimer = 30;
                GameScene.hintText = MainCanvas.msgNotEnoughMpBottle;
            }
            if(bottle > -1)
            {
                useBottle(bottle);
            }
            lastEnergy = energy;
        }

        // sceneDirty follows parity: even sequences normally, odd ones during group 3. It decides
        // whether the camera targets one tileH left or right of the hero.
        GameScene.sceneDirty = getActionGroup() == 3 ? sequence % 2 == 1 : sequence % 2 == 0;

        // lowViewport is false only in group 2 while not hurt. When it is true, the camera aims
        // three tiles above the hero, plus 4 px more with heroBobEnabled.
        GameScene.lowViewport = getActionGroup() != 2 || hurt;
        // These timers decrease every tick without a floor. Their checks use <= 0 or < 0, so a
        // negative value counts as expired.
        hitCooldown--;
        hurtTimer--;
        ropeCooldown--;
        bounceTimer--;
        inputLockTimer--;

        // Scroll speed is at least 12 and matches any faster drop, so the camera keeps pace with a
        // fall.
        if(posY - prevY >= 12)
        {
            TileMap.scrollSpeed = posY - prevY;
        }
        else
        {
            TileMap.scrollSpeed = 12;
        }

        if(!GameScene.fadeOut)
        {
            TileMap.scrollToward
            (
                GameScene.sceneDirty ? posX - TileMap.tileH * 1 : posX + TileMap.tileH * 1,
                GameScene.lowViewport ? GameScene.hero.posY - TileMap.tileH * 3 - (GameScene.heroBobEnabled ? 4 : 0) : GameScene.hero.posY
            );
        }

        // Scene bounds clamp both the hero and the view; the view's right limit is boundMaxX minus
        // the 320 px view width.
        if(GameScene.boundsActive)
        {
            if(posX < GameScene.boundMinX)
            {
                posX = GameScene.boundMinX;
            }
            else if(posX > GameScene.boundMaxX)
            {
                posX = GameScene.boundMaxX;
            }
            if(TileMap.viewX < GameScene.boundMinX)
            {
                TileMap.viewX = GameScene.boundMinX;
            }
            else if(TileMap.viewX > GameScene.boundMaxX - 320)
            {
                TileMap.viewX = GameScene.boundMaxX - 320;
            }
        }

        // deathTimer counts 30 ticks from death. At zero the ending starts, with dialog 10 in
        // loadPhase 2 and effect 13 otherwise.
        if(deathTimer > 0)
        {
            deathTimer--;
            if(deathTimer == 0)
            {
                GameScene.endingActive = true;
                if(GameScene.loadPhase == 2)
                {
                    GameScene.startDialog(10);
                    return;
                }
                GameScene.addEffect(13, 160, 80);
            }
        }
    }

    /**
     * Maps this tick's keys to actions, and does nothing while hurt, saving or input-locked. Spin
     * is checked first, then jump, slide, crouch and walk, with attack last. Jump and slide keys
     * take precedence over held directions.
     */
    public final void handleInput()
    {
        if(hurt)
        {
            return;
        }
        if(saveTimer > 0)
        {
            return;
        }
        if(inputLockTimer > 0)
        {
            return;
        }

        // A spin needs canSpin or loadPhase 2 and at least a third of maxEnergy, and it costs a
        // tenth: with maxEnergy 120 it needs 40 and costs 12. When energy is short, the
        // auto-bottle path here prefers the large bottle 17, and any bottle used starts the spin.
        if(MainCanvas.isJustPressed(512) && (canSpin || GameScene.loadPhase == 2))
        {
            if(energy >= maxEnergy / 3)
            {
                energy -= maxEnergy / 10;
                rotation = true;
            }
            else if(MainCanvas.autoMpBottle)
            {
                boolean used = false;
                if(getItemCount(17) > 0)
                {
                    used = true;
                    useBottle(17);
                    GameScene.hintText = MainCanvas.autoUseLargeMp;
                }
                else if(getItemCount(16) > 0)
                {
                    used = true;
                    useBottle(16);
                    GameScene.hintText = MainCanvas.autoUseSmallMp;
                }
                else
                {
                    GameScene.hintText = MainCanvas.msgNotEnoughMpBottle;
                }
                GameScene.hintTimer = 30;
                if(used)
                {
                    energy -= maxEnergy / 10;
                    rotation = true;
                }
            }
            else
            {
                GameScene.hintText = MainCanvas.msgNotEnoughMpShort;
                GameScene.hintTimer = 30;
            }
        }

        // Keys 2048 and 8192 jump besides KEY_UP: 2048 gives action 12 with moveDir -1, and the
        // other gives 13 with moveDir 1. Keys 131072 and 524288 slide left and right.
        if(!MainCanvas.isJustPressed(MainCanvas.KEY_UP) && !MainCanvas.isJustPressed(2048) && !MainCanvas.isJustPressed(8192))
        {
            if(!MainCanvas.isJustPressed(131072) && !MainCanvas.isJustPressed(524288))
            {
                // Holding down from a ground group enters 20/21 with the same parity. Releasing
                // every direction ends a walk (2/3 to 4/5) and resets climbState.
                if(MainCanvas.isHeld(MainCanvas.KEY_DOWN))
                {
                    switch(sequence - sequence % 2)
                    {
                        case 0:
                        case 2:
                        case 4:
                        case 6:
                        case 8:
                            changeSequence(20 + sequence % 2);
                            break;
                        default:
                            break;
                    }
                }
                else if(MainCanvas.isHeld(MainCanvas.KEY_LEFT))
                {
                    walk(-1, slowed ? 4 : 8);
                }
                else if(MainCanvas.isHeld(MainCanvas.KEY_RIGHT))
                {
                    walk(1, slowed ? 4 : 8);
                }
                else
                {
                    if(sequence == 2 || sequence == 3)
                    {
                        changeSequence(sequence + 2);
                    }
                    climbState = 0;
                }
            }
            else
            {
                int dir;
                // A slide needs canSlide or loadPhase 2, jumpPhase 0, and no slide already running
                // in that direction. dir is assigned inside the condition before it is used. The
                // slide starts at speed 20, moves once now and leaves 16 for update.
                if((canSlide || GameScene.loadPhase == 2)
                    && ((dir = MainCanvas.isJustPressed(131072) ? -1 : 1) == -1 && sequence != 28 || dir == 1 && sequence != 29)
                    && jumpPhase == 0)
                {
                    changeSequence(dir == -1 ? 28 : 29);
                    slideSpeed = 20;
                    walk(dir, slideSpeed);
                    slideSpeed -= 4;
                }
            }
        }
        else if(sequence - sequence % 2 == 20)
        {
            // A jump key in 20/21 only stands the hero up, and only when the tile two rows above
            // is not 1.
            if(TileMap.getTile(posX, posY - TileMap.tileH * 2) != 1)
            {
                changeSequence(0 + sequence % 2);
            }
        }
        else
        {
            int group = sequence - sequence % 2;
            int jumpAction = MainCanvas.isJustPressed(MainCanvas.KEY_UP) ? 10 : MainCanvas.isJustPressed(2048) ? 12 : 13;
            // Airborne groups 10-16 allow one double jump. Phase 2 with velocity 20 makes update
            // restart the rise with pendingJumpAction, and vertical actions keep their parity.
            if(group != 0 && group != 2 && group != 4 && group != 6 && group != 8)
            {
                if((group == 10 || group == 12 || group == 14 || group == 16)
                    && (canDoubleJump || GameScene.loadPhase == 2) && !doubleJump)
                {
                    doubleJump = true;
                    jumpVelocity = 20;
                    jumpPhase = 2;
                    pendingJumpAction = jumpAction + (jumpAction == 10 ? sequence % 2 : 0);
                    moveDir = jumpAction == 10 ? 0 : jumpAction == 12 ? -1 : 1;
                    changeSequence(14 + sequence % 2);
                }
            }
            else
            {
                // Ground groups start a jump from the current row, resetting ceiling and rise
                // tracking. The sequence is 10/11 for a vertical jump and 12 or 13 otherwise.
                ceilingNudged = false;
                riseTicks = 0;
                jumpPhase = 1;
                jumpStartY = posY - posY % TileMap.tileH;
                moveDir = jumpAction == 10 ? 0 : jumpAction == 12 ? -1 : 1;
                jumpVelocity = slowed ? 12 : 20;
                changeSequence(jumpAction + (jumpAction == 10 ? sequence % 2 : 0));
            }
            // Any jump key outside 20/21 may start the overlay with sequence 2.
            updateOverlay(2);
        }

        if(MainCanvas.isJustPressed(32784))
        {
            // An orbiting spin consumes the attack key: the throw follows the sequence parity and
            // nothing else runs this tick.
            if(rotation && rotationState == 0)
            {
                // throw the spinning weapon
                throwDir = sequence % 2 == 0 ? -1 : 1;
                rotationState = 1;
                return;
            }
            switch(sequence - sequence % 2)
            {
                case 0:
                case 2:
                case 4:
                case 6:
                case 8:
                    // On the ground, 24/25 is used only with canAttack (or loadPhase 2) and a type
                    // 47 actor within four tile widths and 10 px of the hero's position; otherwise
                    // 22/23. In the air it is 18/19, and in group 20 it is 26/27.
                    if(!canAttack && GameScene.loadPhase != 2
                        || findFirstOfType(47, posX, posY, 4 * TileMap.tileW, 10) <= -1)
                    {
                        changeSequence(22 + sequence % 2);
                        return;
                    }
                    changeSequence(24 + sequence % 2);
                    return;
                case 10:
                case 12:
                case 14:
                case 16:
                    changeSequence(18 + sequence % 2);
                    return;
                case 20:
                    changeSequence(26 + sequence % 2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the hero one step of speed px in dir (-1 or 1) according to the current group. Any
     * change is then checked by checkWalkCollision and followed by refreshState.
     */
    public final void walk(int dir, int speed)
    {
        int prevX = posX;
        int prevY = posY;
        switch(sequence - sequence % 2)
        {
            case 0:
            case 2:
            case 4:
            case 6:
            case 8:
            case 38:
            {
                // Ground movement depends on the tile at the feet. On a rope it is purely
                // horizontal, and tiles 4/9 and 6/8 move diagonally. Tiles 2, 100-104, 3 and 14
                // move horizontally with y snapped to the row, and on any other tile this branch
                // moves nothing.
                int groundType = TileMap.getTile(posX, posY);
                if(onRope)
                {
                    posX += dir * speed;
                }
                else if(groundType != 2 && (groundType < 100 || groundType > 104) && groundType != 3 && groundType != 14)
                {
                    if(groundType != 4 && groundType != 9)
                    {
                        if(groundType == 6 || groundType == 8)
                        {
                            // downhill
                            posX += dir * speed;
                            posY += dir * speed;
                            int bottomType;
                            // Reaching a tile 2 or a 100-104 tile snaps y to that row's top plus
                            // 4.
                            if((bottomType = TileMap.getTile(posX, posY)) == 2 || bottomType >= 100 && bottomType <= 104)
                            {
                                posY = posY - posY % TileMap.tileH + 4;
                            }
                        }
                    }
                    else
                    {
                        // uphill
                        posX += dir * speed;
                        posY -= dir * speed;
                        int bottomType;
                        if((bottomType = TileMap.getTile(posX, prevY)) == 2 || bottomType >= 100 && bottomType <= 104)
                        {
                            posY = prevY - prevY % TileMap.tileH + 4;
                        }
                    }
                }
                else
                {
                    // Horizontal step on flat tiles. Entering 4/9 raises y by half the step per
                    // direction. Entering 6/8 puts the hero at one end of that tile: past its
                    // middle at tileW - 4 across and 4 down, otherwise at 4 across and 12 down.
                    posX += dir * speed;
                    int bottomType = TileMap.getTile(posX, posY);
                    posY = prevY - prevY % TileMap.tileH + 4;
                    if(bottomType != 4 && bottomType != 9)
                    {
                        if(bottomType == 6 || bottomType == 8)
                        {
                            if(posX % TileMap.tileW > TileMap.tileW / 2)
                            {
                                posX = posX - posX % TileMap.tileW + (TileMap.tileW - 4);
                                posY = posY - posY % TileMap.tileH + 4;
                            }
                            else
                            {
                                posX = posX - posX % TileMap.tileW + 4;
                                posY = posY - posY % TileMap.tileH + 12;
                            }
                        }
                    }
                    else
                    {
                        posY -= dir * speed / 2;
                    }
                }
                // 38/39 keep their sequence. Reversing a walk (3 with dir -1, or 2 with dir 1)
                // plays the 39/38 turn; otherwise walking is 2 for left and 3 for right.
                if(sequence - sequence % 2 == 38)
                {
                    break;
                }
                if(dir == -1 && sequence == 3 || dir == 1 && sequence == 2)
                {
                    changeSequence(dir == -1 ? 39 : 38);
                    break;
                }
                changeSequence(dir == -1 ? 2 : 3);
                break;
            }
            // Steering a vertical jump switches to 12/13 and sets airSpeedBonus by how long it has
            // risen: 1 before 3 rising ticks, 2 at exactly 3, then 4.
            case 10:
                moveDir = dir;
                if(riseTicks < 3)
                {
                    airSpeedBonus = 1;
                }
                else if(riseTicks == 3)
                {
                    airSpeedBonus = 2;
                }
                else
                {
                    airSpeedBonus = 4;
                }
                changeSequence(dir == -1 ? 12 : 13);
                break;
            // While falling, the direction can change freely; only moveDir and the parity change
            // here.
            case 16:
                moveDir = dir;
                changeSequence(dir == -1 ? 16 : 17);
                break;
            case 20:
                // In 20/21, pressing toward the current parity's direction stands the hero up if
                // there is headroom. Pressing the other way, or any press while climbState is set,
                // selects 20 or 21 by dir.
                if(climbState == 0 && (sequence % 2 == 0 && dir == -1 || sequence % 2 == 1 && dir == 1))
                {
                    if(TileMap.getTile(posX, posY - TileMap.tileH * 2) != 1)
                    {
                        changeSequence(dir == -1 ? 0 : 1);
                    }
                    break;
                }
                climbState = dir == -1 ? 20 : 21;
                changeSequence(climbState);
                break;
            // Sliding moves only from tiles 0, 2, 3 or 100-104. Entering any other tile pushes the
            // hero back to its edge: with tileW 48 and a post-move posX of 100, dir -1 gives 100 +
            // 48 - 4 = 144 and dir 1 gives 100 - 6 = 94.
            case 28:
            {
                int groundType;
                if((groundType = TileMap.getTile(posX, posY)) != 0 && groundType != 2 && groundType != 3
                    && (groundType < 100 || groundType > 104))
                {
                    break;
                }
                posX += dir * speed;
                int bottomType;
                if((bottomType = TileMap.getTile(posX, posY)) != 0 && bottomType != 2 && bottomType != 3
                    && (bottomType < 100 || bottomType > 104))
                {
                    if(dir == -1)
                    {
                        posX += TileMap.tileW - posX % TileMap.tileW;
                        break;
                    }
                    posX -= posX % TileMap.tileW + 2;
                    break;
                }
                // Ending the slide step on a non-zero tile snaps y to the row top plus 4.
                if(bottomType != 0)
                {
                    posY = posY - posY % TileMap.tileH + 4;
                }
                break;
            }
            default:
                break;
        }

        if(prevX != posX || prevY != posY)
        {
            checkWalkCollision(prevX, prevY);
            refreshState();
        }
    }

    /**
     * Accepts or undoes a ground step from prevX/prevY. It reads the tile at the previous feet, at
     * the new feet (centerTile), and at the top and middle of the collision box. It then branches
     * on blocked, on being on a rope, and on the ground case. Some tile codes set blockNum,
     * trigger tiles run scene scripts, and some pairs of tiles turn the step into a fall.
     */
    public final void checkWalkCollision(int prevX, int prevY)
    {
        // At or beyond a scene bound, the whole step is undone.
        if(GameScene.boundsActive)
        {
            if(posX <= GameScene.boundMinX)
            {
                posX = prevX;
                posY = prevY;
            }
            else if(posX >= GameScene.boundMaxX)
            {
                posX = prevX;
                posY = prevY;
            }
        }

        checkCollision(rects, 0);
        int prevTile = TileMap.getTile(prevX, prevY);
        int centerTile = TileMap.getTile(posX, posY);
        int topTile = TileMap.getTile(posX, rects[1]);
        int middleTile = TileMap.getTile(posX, rects[1] + rects[3] / 2);
        if(blocked)
        {
            posX = prevX;
        }
        else if(onRope)
        {
            // On a rope, leaving all passable actors decides the outcome. Code 3 at mid height
            // undoes x, and code 0 at the feet falls. Codes 4 or 6 step off, rounding y to the
            // nearer row plus 4 and walking 8 px left on 4 or right on 6. Codes 2, 12, 13, 3 and
            // 100-104 just end the rope, and anything else undoes x.
            hitCount = findAllAt(hitRects, GameScene.passableIds, posX, posY);
            if(hitCount == 0)
            {
                if(middleTile == 3)
                {
                    posX = prevX;
                }
                else if(centerTile == 0)
                {
                    startFall();
                }
                else if(centerTile != 2 && centerTile != 12 && centerTile != 13
                    && (centerTile < 100 || centerTile > 104) && centerTile != 3)
                {
                    if(centerTile != 4 && centerTile != 6)
                    {
                        posX = prevX;
                    }
                    else
                    {
                        onRope = false;
                        int below = posY % TileMap.tileH;
                        posY = posY - below + (below >= TileMap.tileH / 2 ? TileMap.tileH : 0) + 4;
                        walk(centerTile == 4 ? -1 : 1, 8);
                    }
                }
                else
                {
                    onRope = false;
                }
            }
            else
            {
                // Still on the rope, tiles 12/22/32 for even sequences or 13/23/33 for odd ones
                // under the previous feet stop the hero within a third of a tile of the box edge
                // and record blockNum.
                if(sequence % 2 == 0 && (prevTile == 12 || prevTile == 22 || prevTile == 32)
                    && (rects[0] + rects[2]) % TileMap.tileW < TileMap.tileW / 3
                    || sequence % 2 == 1 && (prevTile == 13 || prevTile == 23 || prevTile == 33)
                    && rects[0] % TileMap.tileW > TileMap.tileW - TileMap.tileW / 3)
                {
                    posX = prevX;
                    posY = prevY;
                    blockNum = prevTile;
                }
                if(findFirst(GameScene.interactIds, rects[0], rects[1], rects[2], rects[3]) > -1)
                {
                    posX = prevX;
                    posY = prevY;
                }
                else if(centerTile == -1)
                {
                    posX = prevX;
                }
            }
        }
        else if(prevTile != 0 && prevTile != 2 && (prevTile < 100 || prevTile > 104) && prevTile != 3
            && prevTile != 14 && prevTile != 4 && prevTile != 6 && prevTile != 8 && prevTile != 9
            || centerTile != 18 && centerTile != 19 && centerTile != 12 && centerTile != 13
            && centerTile != 22 && centerTile != 23 && centerTile != 32 && centerTile != 33
            && centerTile != 0 && centerTile != 11 && centerTile != 200
            && (centerTile != 3 && centerTile != 14 || posX % TileMap.tileW >= twoThirdTile))
        {
            // Tile 1 at the feet, top or middle undoes the step.
            if(centerTile != 1 && topTile != 1 && middleTile != 1)
            {
                checkCollision(rects, 0);
                int blocker;
                // An interactive actor blocks the step. At most once per 30 ticks, bumping a
                // dataIndex 43 actor runs a script chosen by that actor's sequence 0 to 3.
                if((blocker = findFirst(GameScene.interactIds, rects[0], rects[1], rects[2], rects[3])) > -1)
                {
                    posX = prevX;
                    posY = prevY;
                    if(bounceTimer < 0)
                    {
                        bounceTimer = 30;
                        Actor npc;
                        if((npc = GameScene.getEntityAt(blocker)).dataIndex == 43)
                        {
                            short npcAction;
                            if((npcAction = npc.sequence) == 0)
                            {
                                ScriptExecutor.runScriptWith2(3, 10, 15);
                            }
                            else if(npcAction == 1)
                            {
                                ScriptExecutor.runScriptWith2(3, 10, 17);
                            }
                            else if(npcAction == 2)
                            {
                                ScriptExecutor.runScriptWith2(3, 10, 11);
                            }
                            else if(npcAction == 3)
                            {
                                ScriptExecutor.runScriptWith2(3, 10, 13);
                            }
                        }
                    }
                }
                else
                {
                    int rope;
                    // A type 52 actor at an index greater than 0 puts the hero on a rope at the
                    // actor's vertical middle.
                    if((rope = findFirstOfType(52, rects[0], rects[1], rects[2], rects[3])) > 0)
                    {
                        posY = collisionBoxes[rope][2] + collisionBoxes[rope][4] / 2;
                        onRope = true;
                    }
                    else
                    {
                        // The tile is sampled at mid height on the box's right side for even
                        // sequences and its left side for odd ones. Near the listed codes the step
                        // is undone. Scenes 100, 120 and 140 (tile 12) and 160 (tile 13) keep it
                        // closed until their saveFlags entry is set, and blockNum is recorded only
                        // when exitsOpen is true.
                        int edgeTile = TileMap.getTile(sequence % 2 == 0 ? rects[0] + rects[2] : rects[0], rects[1] + rects[3] / 2);
                        if(sequence % 2 == 0 && (edgeTile == 18 || edgeTile == 12 || edgeTile == 22 || edgeTile == 32)
                            && (rects[0] + rects[2]) % TileMap.tileW < TileMap.tileW / 3
                            || sequence % 2 == 1 && (edgeTile == 19 || edgeTile == 13 || edgeTile == 23 || edgeTile == 33)
                            && rects[0] % TileMap.tileW > TileMap.tileW - TileMap.tileW / 3)
                        {
                            if(edgeTile == 12 && (GameScene.sceneId == 100 && !GameScene.saveFlags[0]
                                || GameScene.sceneId == 120 && !GameScene.saveFlags[1]
                                || GameScene.sceneId == 140 && !GameScene.saveFlags[2])
                                || edgeTile == 13 && GameScene.sceneId == 160 && !GameScene.saveFlags[3])
                            {
                                posX = prevX;
                                posY = prevY;
                            }
                            else if(GameScene.exitsOpen)
                            {
                                posX = prevX;
                                posY = prevY;
                                blockNum = edgeTile;
                            }
                            else
                            {
                                posX = prevX;
                                posY = prevY;
                            }
                        }
                        else if(centerTile >= 100 && centerTile <= 104)
                        {
                            // Tiles 100-104 run script 6 once per tile code; lastTriggerTile is
                            // reset below when no listed tile applies.
                            if(lastTriggerTile != centerTile)
                            {
                                lastTriggerTile = centerTile;
                                ScriptExecutor.runScriptWith2(6, GameScene.sceneId, centerTile);
                            }
                        }
                        else if(edgeTile == -1)
                        {
                            // Off the map (-1), codes 12/18/22/32 one tile to the right or
                            // 13/19/23/33 one tile to the left still stop the hero and set
                            // blockNum, with the right side checked first.
                            int leftProbeType = TileMap.getTile(posX - TileMap.tileW, rects[1] + rects[3] / 2);
                            int rightProbeType = TileMap.getTile(posX + TileMap.tileW, rects[1] + rects[3] / 2);
                            if(rightProbeType != 12 && rightProbeType != 18 && rightProbeType != 22 && rightProbeType != 32)
                            {
                                if(leftProbeType == 13 || leftProbeType == 19 || leftProbeType == 23 || leftProbeType == 33)
                                {
                                    posX = prevX;
                                    posY = prevY;
                                    blockNum = leftProbeType;
                                }
                            }
                            else
                            {
                                posX = prevX;
                                posY = prevY;
                                blockNum = rightProbeType;
                            }
                        }
                        else
                        {
                            lastTriggerTile = 0;
                        }
                    }
                }
            }
            else
            {
                posX = prevX;
                posY = prevY;
            }
        }
        else
        {
            // Reached only when the previous feet tile is 0, 2, 3, 4, 6, 8, 9, 14 or 100-104 and
            // the new one is 0, 11, 12, 13, 18, 19, 22, 23, 32, 33, 200, or 3/14 before
            // twoThirdTile. The step then turns into a fall at speed 12 in 16/17.
            fallSpeed = 12;
            jumpPhase = 3;
            changeSequence(16 + sequence % 2);
        }

        // The overlay sequence is 0 for even sequences and 1 for odd ones.
        updateOverlay(sequence % 2 == 0 ? 0 : 1);
    }

    /**
     * Resolves a jump or fall step; phase is 1 while rising and 2 while falling. The position is
     * clamped into the map, horizontal moves into blocking tiles are undone, and a rising head
     * stops at ceilings. Some tile codes set blockNum.
     */
    public final void checkAirCollision(int phase, int prevX, int prevY)
    {
        if(posX < 0)
        {
            posX = 0;
        }
        else if(posX > TileMap.mapPixelW)
        {
            posX = TileMap.mapPixelW - 1;
        }
        if(posY < 0)
        {
            posY = 0;
        }
        checkCollision(rects, 0);
        int topTile = TileMap.getTile(posX, rects[1]);
        int middleTile = TileMap.getTile(posX, rects[1] + rects[3] / 2);
        int bottomTile;
        // Tile 1 at the box bottom, or tile 2 above a tile 1, undoes x. Otherwise x is undone when
        // the new middle or top cells block and the middle cell at prevX is one of the listed
        // codes. That test reassigns middleTile to the prevX cell only when its first half held,
        // so later checks may see either value.
        if((bottomTile = TileMap.getTile(posX, rects[1] + rects[3])) != 1
            && (bottomTile != 2 || TileMap.getTile(posX, rects[1] + rects[3] + TileMap.tileH) != 1))
        {
            if((middleTile == -1 || middleTile == 1 || topTile == 1 || middleTile >= 100 && middleTile <= 104)
                && ((middleTile = TileMap.getTile(prevX, rects[1] + rects[3] / 2)) == -1
                || middleTile == 0 || middleTile == 9 || middleTile == 200
                || middleTile == 3 && posX % TileMap.tileW < twoThirdTile
                || middleTile == 10 || middleTile == 20 || middleTile == 18 || middleTile == 19
                || middleTile == 12 || middleTile == 22 || middleTile == 32
                || middleTile == 13 || middleTile == 23 || middleTile == 33))
            {
                posX = prevX;
            }
        }
        else
        {
            posX = prevX;
        }
        // An interactive actor undoes x. With tile 1 at the head, the hero is also pushed to the
        // next row boundary and starts falling.
        if(findFirst(GameScene.interactIds, rects[0], rects[1], rects[2], rects[3]) > -1)
        {
            posX = prevX;
            if(topTile == 1)
            {
                posY += TileMap.tileH - rects[1] % TileMap.tileH;
                ceilingNudged = false;
                jumpPhase = 3;
                changeSequence(16 + sequence % 2);
            }
        }
        else if(phase == 1)
        {
            int headTile;
            // Ceiling codes 1, 8 and 9, code 5 in its upper half, or 2 over 5 stop the rise. A
            // first hit that is not row-aligned is nudged down instead: with tileH 48 and the top
            // 10 px into a row, posY grows by 38. A second hit undoes the step and falls at speed
            // 8.
            if((headTile = TileMap.getTile(posX, rects[1])) == 1 || headTile == 8 || headTile == 9
                || headTile == 5 && rects[1] % TileMap.tileH < TileMap.tileH / 2
                || headTile == 2 && TileMap.getTile(posX, rects[1] + TileMap.tileH) == 5)
            {
                if(!ceilingNudged && rects[1] % TileMap.tileH != 0)
                {
                    // slide once past a ceiling edge before giving up the jump
                    ceilingNudged = true;
                    posY += TileMap.tileH - rects[1] % TileMap.tileH;
                }
                else
                {
                    posX = prevX;
                    posY = prevY;
                    fallSpeed = 8;
                    ceilingNudged = false;
                    jumpPhase = 3;
                    changeSequence(16 + sequence % 2);
                }
            }
            int sideTile = TileMap.getTile(prevX, posY);
            // Rising with middleTile -1 and code 10 or 20 at prevX and feet level, in a row's
            // upper half and with exitsOpen, undoes the step and records blockNum.
            if(middleTile == -1 && (sideTile == 10 || sideTile == 20)
                && posY % TileMap.tileH < TileMap.tileH / 2 && GameScene.exitsOpen)
            {
                posX = prevX;
                posY = prevY;
                blockNum = sideTile;
            }
        }
        else
        {
            int centerTile = TileMap.getTile(posX, posY);
            // While falling, tile 1 at the feet or middle undoes x. A top of 11 or 14 more than
            // half a row down, or middleTile -1 with the middle below mapPixelH - tileH, undoes
            // the step instead and records blockNum 11 when exits are open.
            if((topTile != 11 && topTile != 14 || rects[1] % TileMap.tileH <= TileMap.tileH / 2)
                && (middleTile != -1 || rects[1] + rects[3] / 2 <= TileMap.mapPixelH - TileMap.tileH))
            {
                if(centerTile == 1 || middleTile == 1
                    || (middleTile == 2 || middleTile >= 100 && middleTile <= 104
                    || middleTile == 3 && posX % TileMap.tileW >= twoThirdTile) && centerTile == 1)
                {
                    posX = prevX;
                }
            }
            else if(GameScene.exitsOpen)
            {
                posX = prevX;
                posY = prevY;
                blockNum = 11;
            }
            else
            {
                posX = prevX;
                posY = prevY;
            }
        }
        updateOverlay(3);
    }

    /**
     * Tests whether the tile under the feet supports the hero; if so, it snaps posY to the tile's
     * surface and returns true. Tile 1 always supports. Tiles 2, 3 and 100-104 support only from 4
     * px into the row, and 3 only past twoThirdTile. When nothing supports, a passable actor near
     * the feet can put the hero on a rope unless ropeCooldown is running.
     */
    public final boolean landOn(int tile)
    {
        // Slope thresholds, capped at tileH - 20, where x is posX % tileH. For 4/9 the threshold
        // is 4 + (3 - x/10) * 8, so x 25 needs 12 px. For 6/8 it is 4 + (x/10 + 1) * 8, so x 25
        // needs 28 px.
        if(tile != 1 && (tile != 2 || posY % TileMap.tileH < 4)
            && (tile < 100 || tile > 104 || posY % TileMap.tileH < 4)
            && (tile != 3 || posY % TileMap.tileH < 4 || posX % TileMap.tileW < twoThirdTile)
            && (tile != 4 && tile != 9 || posY % TileMap.tileH < Math.min(TileMap.tileH - 20, 4 + (3 - posX % TileMap.tileH / 10) * 8))
            && (tile != 6 && tile != 8 || posY % TileMap.tileH < Math.min(TileMap.tileH - 20, 4 + (posX % TileMap.tileH / 10 + 1) * 8)))
        {
            if(findAll(hitRects, GameScene.passableIds, posX - 5, posY - 5, 10, 10) > 0 && ropeCooldown <= 0)
            {
                // With a dataIndex 62 boss the hero hangs at the actor's top; otherwise at its
                // middle.
                if(GameScene.bossActor != null && GameScene.bossActor.dataIndex == 62)
                {
                    posY = collisionBoxes[hitRects[0]][2];
                }
                else
                {
                    posY = collisionBoxes[hitRects[0]][2] + collisionBoxes[hitRects[0]][4] / 2;
                }
                onRope = true;
                return true;
            }
            return false;
        }
        // Tile 1 lifts the hero into the row above: with tileH 48, posY 110 becomes 110 - 48 - 14
        // + 4 = 52.
        if(tile == 1)
        {
            posY = posY - TileMap.tileH - posY % TileMap.tileH + 4;
        }
        else if(tile != 2 && (tile < 100 || tile > 104) && tile != 3)
        {
            // A slope in the row above takes precedence. Depending on which side of 24 px posX %
            // tileW falls, the hero is placed on that slope's surface or at the current row top
            // plus 4. Otherwise a slope tile sets y from x.
            int aboveTile;
            if((aboveTile = TileMap.getTile(posX, posY - TileMap.tileH)) != 4 && aboveTile != 6 && aboveTile != 8 && aboveTile != 9)
            {
                if(tile != 4 && tile != 9)
                {
                    if(tile != 6 && tile != 8)
                    {
                        // 其他地形: 位置不变
                    }
                    else
                    {
                        // For 6/8, y becomes the row top + 8 + posX % tileH; for example 8 + 25 =
                        // 33 px into the row.
                        posY = posY - posY % TileMap.tileH + 8 + posX % TileMap.tileH;
                    }
                }
                else
                {
                    posY = posY - posY % TileMap.tileH + 4 + (3 - posX % TileMap.tileH / 10) * 8;
                }
            }
            else if(aboveTile != 4 && aboveTile != 9 || posX % TileMap.tileW < 24)
            {
                if(aboveTile != 6 && aboveTile != 8 || posX % TileMap.tileW > 24)
                {
                    posY = posY - posY % TileMap.tileH + 4;
                }
                else
                {
                    posY = posY - TileMap.tileH - posY % TileMap.tileH + 4 + (posX % TileMap.tileH / 10 + 1) * 8;
                }
            }
            else
            {
                posY = posY - TileMap.tileH - posY % TileMap.tileH + 4 + (3 - posX % TileMap.tileH / 10) * 8;
            }
        }
        else
        {
            // Tiles 2, 3 and 100-104 snap to the row top plus 4, and a trigger code not yet
            // recorded runs script 6.
            posY = posY - posY % TileMap.tileH + 4;
            if(tile >= 100 && tile <= 104 && lastTriggerTile != tile)
            {
                lastTriggerTile = tile;
                ScriptExecutor.runScriptWith2(6, GameScene.sceneId, tile);
            }
        }
        return true;
    }

    /**
     * Acts on what update flagged at the hero. With canPickUp it first stops any spin. In scenes
     * 24, 60 and 72, a held item 23 is spent to move the type 37 actor to sequence 3 and lock
     * input for 40 ticks. Otherwise the first visit runs script 5, counted only when the script
     * returns true, and later visits follow warp links when the scene's conditions allow. With
     * canSave it saves when paused, or else opens the message panel.
     */
    public final void interact()
    {
        if(canPickUp)
        {
            rotationState = 0;
            rotation = false;
            if(GameScene.sceneId != 24 && GameScene.sceneId != 60 && GameScene.sceneId != 72 || getItemCount(23) <= 0)
            {
                if(portalVisits == 0 && GameScene.loadPhase != 2)
                {
                    if(ScriptExecutor.runScript(5))
                    {
                        portalVisits++;
                    }
                }
                else if((GameScene.sceneId == 5 && !GameScene.isPaused
                    || GameScene.sceneId == 24 && GameScene.switchFlags[1] && !GameScene.isPaused
                    || GameScene.sceneId == 60 && GameScene.switchFlags[2]
                    || GameScene.sceneId == 72 && GameScene.switchFlags[3]
                    || GameScene.sceneId != 5 && GameScene.sceneId != 24 && GameScene.sceneId != 60 && GameScene.sceneId != 72)
                    && getActionGroup() == 0)
                {
                    GameScene.checkWarpLinks();
                }
            }
            else if(getActionGroup() == 0)
            {
                inputLockTimer = 40;
                removeItem(23, 1);
                GameScene.findEntityByType(37).selectSequence(3);
            }
        }
        else if(canSave && getActionGroup() == 0)
        {
            if(GameScene.isPaused)
            {
                startSave();
            }
            else
            {
                GameScene.messagePanelOpen = true;
                GameScene.hintTimer = 0;
                GameScene.textPanelSprite.selectSequence(6);
            }
        }
        // A hero in action group 0 ends on 0/1 with its parity kept.
        if(getActionGroup() == 0)
        {
            selectSequence(0 + sequence % 2);
        }
    }

    /**
     * Starts the save countdown that update completes at tick 12. saveUsed stops further save
     * prompts until resetState clears it. The effect is centred on slot 4 of the type 36 actor, so
     * that actor must exist.
     */
    public final void startSave()
    {
        saveTimer = 1;
        canSave = false;
        saveUsed = true;
        GameScene.findEntityByType(36).checkCollision(hitRects, 4);
        GameScene.addEffect(8, hitRects[0] + hitRects[2] / 2, hitRects[1] + hitRects[3] / 2);
    }

    /**
     * Applies power to everything overlapping the shared sprite's slot 2 box, so the caller must
     * place and frame the sprite first; projectileIndex is -1 for non-projectile hits. Scene
     * actors are dispatched by dataIndex. The boss is tested box by box with hitRects holding four
     * ints per box, which overwrites the buffer's earlier contents.
     */
    public final void hitTargets(int projectileIndex, int power)
    {
        sprite.checkCollision(hitBox, 2);
        // Paused scenes take no hits, although hitBox is still refreshed.
        if(GameScene.isPaused)
        {
            return;
        }
        int count;
        if((count = findAll(hitRects, GameScene.chestTypeIds, hitBox[0], hitBox[1], hitBox[2], hitBox[3])) > 0)
        {
            for(int i = 0; i < count; i++)
            {
                Actor damaged;
                switch((damaged = GameScene.getEntityAt(hitRects[i])).dataIndex)
                {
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
                        ((Enemy) damaged).onHit(power, GameScene.itemValues[weaponSlot[0][0]],
                            hitBox[0], hitBox[1], hitBox[2], hitBox[3]);
                        break;
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 41:
                        ((Prop) damaged).onHit(hitBox[0], hitBox[1], hitBox[2], hitBox[3]);
                        break;
                    case 46:
                    case 56:
                    case 59:
                        ((Actor2) damaged).interact(hitBox[0], hitBox[1], hitBox[2], hitBox[3]);
                        break;
                    case 47:
                    {
                        // Sequences 0 to 3 make kind 0, which needs canAttack or loadPhase 2;
                        // other sequences need canUseViceEquip. Without these, a stage-0
                        // projectile is turned as if its outward stage had ended, and effect 0
                        // marks the hit.
                        int kind = damaged.sequence >= 0 && damaged.sequence <= 3 ? 0 : 1;
                        if(kind == 0 && (canAttack || GameScene.loadPhase == 2) || kind == 1 && canUseViceEquip)
                        {
                            ((Actor2) damaged).interact(hitBox[0], hitBox[1], hitBox[2], hitBox[3]);
                            break;
                        }
                        // bounce the projectile back
                        if(projectileIndex >= 0 && projectiles[projectileIndex][5] == 0)
                        {
                            projectiles[projectileIndex][5] = 1;
                            projectiles[projectileIndex][6] = 0;
                            projectiles[projectileIndex][8] = 12;
                            projectiles[projectileIndex][7] = -projectiles[projectileIndex][7];
                        }
                        GameScene.addEffect(0, hitBox[0] + hitBox[2] / 2, hitBox[1] + hitBox[3] / 2);
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        if(GameScene.bossActor != null)
        {
            // Boss boxes come from collision slot 0 of its frame, or of its sequence when the
            // frame has none. onHit runs once for each overlapping box.
            hitCount = GameScene.bossActor.checkCollision(hitRects, 0);
            if(hitCount == 0)
            {
                hitCount = GameScene.bossActor.checkCollisionSequence(hitRects, 0, 0);
            }
            for(int i = 0; i < hitCount; i++)
            {
                if(hitBox[0] + hitBox[2] > hitRects[i * 4 + 0] && hitBox[0] < hitRects[i * 4 + 0] + hitRects[i * 4 + 2]
                    && hitBox[1] + hitBox[3] > hitRects[i * 4 + 1] && hitBox[1] < hitRects[i * 4 + 1] + hitRects[i * 4 + 3])
                {
                    GameScene.bossActor.onHit(power, GameScene.itemValues[weaponSlot[0][0]],
                        hitBox[0], hitBox[1], hitBox[2], hitBox[3]);
                }
            }
        }
    }

    /**
     * The weapon image set is 1 plus the weapon id.
     */
    public final void reloadWeaponSprite()
    {
        sprite.reload(1 + weaponSlot[0][0], true, true, true);
    }

    /**
     * Adds exp until level 98. Reaching expUp raises one level per call, and levelUp zeroes exp,
     * so any surplus is dropped: at level 0 (expUp 40), 100 exp gives level 1 with exp 0.
     */
    public final void addExp(int amount)
    {
        if(level >= 98)
        {
            return;
        }
        exp += amount;
        if(exp >= expUp)
        {
            levelUp(1);
            GameScene.addEffect(10, posX, posY);
        }
    }

    /**
     * Each level-up refills hp and energy through recalcStats(true), and expUp grows by 5 per
     * level, reaching 55 at level 3.
     */
    public final void levelUp(int levelUps)
    {
        exp = 0;
        level += levelUps;
        if(level >= 98)
        {
            level = 98;
        }
        recalcStats(true);
        expUp = 40 + level * 5;
    }

    /**
     * Sets weapon 6 and armour 13 once, then fills the equipment counters from
     * GameScene.scratchShortTable. Both counts become its row count, and equipStr and equipVit
     * both sum column 2.
     */
    public final void equipBest()
    {
        if(weaponSlot[0][0] == 6 && armorSlot[0][0] == 13)
        {
            return;
        }
        weaponSlot[0][0] = 6;
        armorSlot[0][0] = 13;
        equipCount = GameScene.scratchShortTable.length;
        equipMax = GameScene.scratchShortTable.length;
        equipStr = 0;
        equipVit = 0;
        for(int i = 0; i < GameScene.scratchShortTable.length; i++)
        {
            equipStr += GameScene.scratchShortTable[i][2];
            equipVit += GameScene.scratchShortTable[i][2];
        }
        reloadWeaponSprite();
        recalcStats(true);
    }

    /**
     * Derives stats from level, gains and equipment: hpGain 1, level 10 and equipVit 2 give 300 +
     * 100 + 50 + 40 = 490 maxHp. With refill, hp and energy become the maxima; otherwise they are
     * only clamped.
     */
    public final void recalcStats(boolean refill)
    {
        maxHp = 300 + hpGain * 100 + level * 5 + equipVit * 20;
        maxEnergy = 100 + energyGain * 100 + level * 2;
        atk = 10 + GameScene.itemValues[weaponSlot[0][0]] + level * 2;
        defend = 10 + GameScene.itemValues[armorSlot[0][0]] + level * 1;
        critChance = 10 + equipStr * 3;
        if(refill)
        {
            hp = maxHp;
            energy = maxEnergy;
            return;
        }
        if(hp > maxHp)
        {
            hp = maxHp;
        }
        if(energy > maxEnergy)
        {
            energy = maxEnergy;
        }
    }

    /**
     * Ignored when dead, hurt, on cooldown, fading, or already in groups 32/34. A negative
     * rawDamage is taken as its absolute value; otherwise armour and level scale it, so raw 40 at
     * level 0 with armour value 5 gives 12000 / 200 = 60. loadPhase 2 removes three tenths in
     * whole tens: 60 - 18 = 42.
     */
    public final void takeDamage(int rawDamage, int dir, int distance)
    {
        if(!dead && !hurt && hitCooldown <= 0 && !GameScene.fadeOut)
        {
            if(sequence - sequence % 2 != 32 && sequence - sequence % 2 != 34)
            {
                int damage;
                if(rawDamage < 0)
                {
                    damage = -rawDamage;
                }
                else
                {
                    damage = rawDamage * 300 / ((10 + level) * 2 * (GameScene.itemValues[armorSlot[0][0]] * 2));
                }
                if(GameScene.loadPhase == 2)
                {
                    int reduced = damage - damage / 10 * 3;
                    hp -= reduced;
                }
                else
                {
                    hp -= damage;
                }
                // hurtTimer delays landing from the knock-back hop by 5 ticks when the hit came
                // during a double jump. hitCooldown gives 16 ticks without further hits.
                hurt = true;
                hurtTimer = doubleJump ? 5 : 0;
                doubleJump = false;
                hitCooldown = 16;
                checkCollision(hitRects, 0);
                // Scenes 111, 187 and 230 always knock left. The effect sits a third of the way
                // down the hero's box, at its right edge for -1 and its left edge otherwise, and
                // is one of two effect ids picked at random.
                if(GameScene.sceneId != 111 && GameScene.sceneId != 187 && GameScene.sceneId != 230)
                {
                    moveDir = dir;
                }
                else
                {
                    moveDir = -1;
                }
                changeSequence(32 + (moveDir == -1 ? 0 : 1));
                GameScene.addEffect((moveDir == -1 ? 2 : 1) + DrawUtil.randomInclusive(0, 1) * 2,
                    moveDir == -1 ? hitRects[0] + hitRects[2] : hitRects[0], hitRects[1] + hitRects[3] / 3);
                // At zero hp the spin is cancelled, and deathTimer starts the 30-tick countdown
                // handled in update.
                if(hp <= 0)
                {
                    hp = 0;
                    dead = true;
                    deathTimer = 30;
                    rotationState = 0;
                    rotation = false;
                }
            }
        }
    }

    /**
     * Starts falling unless already in action group 1. ropeCooldown 3 keeps landOn from grabbing a
     * rope again at once.
     */
    public final void startFall()
    {
        if(getActionGroup() != 1)
        {
            moveDir = 0;
            ropeCooldown = 3;
            onRope = false;
            fallSpeed = 12;
            jumpPhase = 3;
            changeSequence(16 + sequence % 2);
        }
    }

    /**
     * Maps a jump sequence 10-19 to its afterimage sequence 40-59, four per jump pair with parity
     * kept, so 13 gives 45. An afterimage in the first two of its four advances by 2 (40 to 42),
     * so the older slot shows the later look. Other values fall through to 0 plus parity, so -1
     * stays -1.
     */
    public final int trailAction(int action)
    {
        if(action >= 40 && action <= 59)
        {
            if((action - 40) % 4 < 2)
            {
                return action + 2;
            }
            return action;
        }
        int index = 0;
        switch(action - action % 2)
        {
            case 10:
                index = 40;
                break;
            case 12:
                index = 44;
                break;
            case 14:
                index = 48;
                break;
            case 16:
                index = 52;
                break;
            case 18:
                index = 56;
                break;
            default:
                break;
        }
        return index + action % 2;
    }

    /**
     * Spawns at most one projectile per call, and only on frames whose collision slot 2 has boxes;
     * if all ten slots are busy, nothing spawns. The projectile starts at that box's centre in
     * stage 0 at speed 24, with sequence 0 or 2 by parity. It is hit-tested at once with index -1,
     * so no bounce applies yet.
     */
    public final void shoot()
    {
        if(checkCollision(rects, 2) > 0)
        {
            for(int i = 0; i < projectiles.length; i++)
            {
                if(projectiles[i][0] == -1)
                {
                    projectiles[i][0] = 1;
                    projectiles[i][1] = sequence % 2 * 2;
                    projectiles[i][2] = 0;
                    projectiles[i][3] = rects[0] + rects[2] / 2;
                    projectiles[i][4] = rects[1] + rects[3] / 2;
                    projectiles[i][5] = 0;
                    projectiles[i][6] = 0;
                    projectiles[i][7] = sequence % 2 == 0 ? -1 : 1;
                    projectiles[i][8] = 24;
                    projectiles[i][9] = 0;
                    projectiles[i][12] = 1;
                    projectiles[i][10] = rects[0] + rects[2] / 2;
                    projectiles[i][11] = rects[1] + rects[3] / 2;
                    sprite.setSequenceAt(1, projectiles[i][3], projectiles[i][4]);
                    sprite.setFrame(projectiles[i][2]);
                    hitTargets(-1, atk);
                    return;
                }
            }
        }
    }

    /**
     * The parameter named sequence shadows the field, so overlaySequence takes the argument. Over
     * a type 33 actor at the feet the overlay starts once; away from one it stops unless the hero
     * is in action group 1. Callers in this class ignore the returned flag.
     */
    public final boolean updateOverlay(int sequence)
    {
        if(findFirstOfTypeAt(33, posX, posY) > -1)
        {
            if(!overlay)
            {
                overlay = true;
                overlaySequence = sequence;
                overlayFrame = 0;
                overlayX = posX;
                overlayY = posY;
            }
        }
        else if(overlay && getActionGroup() != 1)
        {
            overlay = false;
        }
        return overlay;
    }

    /**
     * Refreshes the cached counts from the inventory.
     */
    public final void countConsumables()
    {
        shieldCount = getItemCount(22);
        bombCount = getItemCount(20);
        bulletCount = getItemCount(21);
    }

    /**
     * Decrements both the cached count and the inventory for ids 20, 21 and 22; other ids are
     * ignored.
     */
    public final void consumeItem(int itemId, int itemCount)
    {
        if(itemId == 20)
        {
            bombCount -= itemCount;
            removeItem(20, itemCount);
            return;
        }
        if(itemId == 21)
        {
            bulletCount -= itemCount;
            removeItem(21, itemCount);
            return;
        }
        if(itemId == 22)
        {
            shieldCount -= itemCount;
            removeItem(22, itemCount);
        }
    }

    /**
     * Adds count to an existing entry or to the first -1 slot; a full inventory that lacks the id
     * ignores the call. Because removeItem compacts, entries stay ahead of empty slots.
     */
    public final void addItem(int itemId, int count)
    {
        boolean added = false;
        for(int i = 0; i < inventory[0].length; i++)
        {
            if(inventory[0][i] == itemId)
            {
                inventory[1][i] += count;
                break;
            }
            if(inventory[0][i] == -1)
            {
                inventory[0][i] = itemId;
                inventory[1][i] += count;
                added = true;
                break;
            }
        }
        // Only a new id triggers reordering. For each id in layoutIndexes order, its slot is
        // swapped into the next front position, so items follow the menu layout and ids absent
        // from it end up after them.
        if(added)
        {
            // reorder the inventory to follow the menu layout
            int index = 0;
            for(int i = 0; i < MainCanvas.layoutIndexes.length; i++)
            {
                for(int j = 0; j < inventory[0].length; j++)
                {
                    if(MainCanvas.layoutIndexes[i] == inventory[0][j])
                    {
                        int tempItem = inventory[0][index];
                        int tempCount = inventory[1][index];
                        inventory[0][index] = inventory[0][j];
                        inventory[1][index] = inventory[1][j];
                        inventory[0][j] = tempItem;
                        inventory[1][j] = tempCount;
                        index++;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Ids 14/15 restore hp and 16/17 restore energy by GameScene.itemValues, clamped to the
     * maximum, consuming one bottle and showing effect 12; other ids do nothing. Callers in this
     * class check getItemCount first.
     */
    public final void useBottle(int itemId)
    {
        if(itemId != 14 && itemId != 15)
        {
            if(itemId == 16 || itemId == 17)
            {
                energy += GameScene.itemValues[itemId];
                energy = energy > maxEnergy ? maxEnergy : energy;
                removeItem(itemId, 1);
                GameScene.addEffect(12, posX, posY);
            }
            return;
        }
        hp += GameScene.itemValues[itemId];
        hp = hp > maxHp ? maxHp : hp;
        removeItem(itemId, 1);
        GameScene.addEffect(12, posX, posY);
    }

    /**
     * Subtracts count from the first matching slot. When that count reaches 0 or below, later
     * slots shift left and the last is emptied. Returns true only in that case, and false when the
     * id is absent or some remain.
     */
    public final boolean removeItem(int itemId, int count)
    {
        for(int i = 0; i < inventory[0].length; i++)
        {
            if(inventory[0][i] != itemId)
            {
                continue;
            }
            inventory[1][i] -= count;
            if(inventory[1][i] <= 0)
            {
                for(int j = i; j < inventory[0].length - 1; j++)
                {
                    inventory[0][j] = inventory[0][j + 1];
                    inventory[1][j] = inventory[1][j + 1];
                }
                inventory[0][inventory[0].length - 1] = -1;
                inventory[1][inventory[0].length - 1] = 0;
                return true;
            }
            break;
        }
        return false;
    }

    public final int getItemCount(int itemId)
    {
        for(int i = 0; i < inventory[0].length; i++)
        {
            if(inventory[0][i] == itemId)
            {
                return inventory[1][i];
            }
        }
        return 0;
    }

    /**
     * Groups sequence pairs: 0 for 0-9, 1 for jumps 10-17, 2 for 20/21 and 26/27, and 3 for 32-35.
     * Everything else is -1, including in-air shooting 18/19 and 28-31.
     */
    public final int getActionGroup()
    {
        switch(sequence - sequence % 2)
        {
            case 0:
            case 2:
            case 4:
            case 6:
            case 8:
                return 0;
            case 10:
            case 12:
            case 14:
            case 16:
                return 1;
            case 20:
            case 26:
                return 2;
            case 32:
            case 34:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Lets another actor test its box against live projectiles, including one awaiting removal.
     * Each projectile's box grows with its speed, so at 24 it spans 84 by 60. Returns 1 when the
     * first hit lies right of the box centre, 0 when left, and -1 when nothing hits.
     */
    public final int checkProjectileHit(int npcX, int npcY, int npcWidth, int npcHeight)
    {
        for(int i = 0; i < projectiles.length; i++)
        {
            if(projectiles[i][0] >= 0)
            {
                int halfWidth = 18 + projectiles[i][8];
                int halfHeight = 18 + projectiles[i][8] / 2;
                if(DrawUtil.intersects(projectiles[i][3] - halfWidth, projectiles[i][4] - halfHeight, halfWidth * 2, halfHeight * 2,
                    npcX, npcY, npcWidth, npcHeight))
                {
                    if(projectiles[i][3] > npcX + npcWidth / 2)
                    {
                        return 1;
                    }
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Fills dest with -1, the empty marker used by the item arrays.
     */
    public final void clearArray(int[] dest)
    {
        for(int i = 0; i < dest.length; i++)
        {
            dest[i] = -1;
        }
    }

    /**
     * Packs 24 values in the order setStats reads them, so the two methods must change together.
     */
    public final int[] getStats()
    {
        return new int[]{
            hp, energy, exp, maxHp, maxEnergy, hpGain, energyGain, expUp, atk, defend, shield,
            level, weaponSlot[0][0], armorSlot[0][0], shieldCount, bombCount, bulletCount,
            equipCount, equipMax, equipStr, equipVit, portalVisits, weaponType, critChance
        };
    }

    /**
     * Ten flags, in the order setFlags reads them.
     */
    public final boolean[] getFlags()
    {
        return new boolean[]
        {
            saveUsed, canDoubleJump, canSlide, canSpin, canAttack, canUseViceEquip,
            equipped[0], equipped[1], equipped[2], equipped[3]
        };
    }

    /**
     * Restores values directly without recalcStats, so derived stats come from the array. sprite
     * must already exist, which means init has run, because the weapon image set is reloaded here.
     */
    public final void setStats(int[] src)
    {
        hp = src[0];
        energy = src[1];
        exp = src[2];
        maxHp = src[3];
        maxEnergy = src[4];
        hpGain = src[5];
        energyGain = src[6];
        expUp = src[7];
        atk = src[8];
        defend = src[9];
        shield = src[10];
        level = src[11];
        weaponSlot[0][0] = src[12];
        armorSlot[0][0] = src[13];
        shieldCount = src[14];
        bombCount = src[15];
        bulletCount = src[16];
        equipCount = src[17];
        equipMax = src[18];
        equipStr = src[19];
        equipVit = src[20];
        portalVisits = src[21];
        weaponType = src[22];
        critChance = src[23];
        sprite.reload(1 + (weaponSlot[0][0] - 0), true, true, false);
    }

    public final void setFlags(boolean[] src)
    {
        saveUsed = src[0];
        canDoubleJump = src[1];
        canSlide = src[2];
        canSpin = src[3];
        canAttack = src[4];
        canUseViceEquip = src[5];
        equipped[0] = src[6];
        equipped[1] = src[7];
        equipped[2] = src[8];
        equipped[3] = src[9];
    }
}
