/*
 * Runs the per-type behaviour of a group of scene actors, picked by dataIndex (43 to 59).
 * enterState seeds fields from the spawn argument, and update, called each tick, advances the
 * animation once, runs the type's logic and then applies contact damage to the hero. render draws
 * the types built from several sprites, and interact reacts when another actor's box strikes this
 * one (type 51 calls it on overlapping types 47 and 48). Types 49 and 58 must go through
 * enterState before render or update, because it sets their home point and, for 58, the hitBoxes
 * array. Changes the scene must remember are logged with scene.addSpawnRecord as {type, x, y,
 * sequence or -1}.
 */
package com;

import engine2.AnimationSet;
import engine2.TileMap;
import javax.microedition.lcdui.Graphics;
import util.DrawUtil;
import util.TrigTable;

public final class Actor2 extends Actor {

    /**
     * Type 44 only: set once the hero's foot strip overlaps this actor while the hero is not in
     * action group 1; while set, stepCount counts up toward 25.
     */
    public boolean engaged;
    /**
     * Type 56: true while a chain of type 56 tiles below is being cleared. Type 59: true while the
     * platform rows are being taken apart.
     */
    public boolean moving;
    /**
     * Type 55: true while it falls or rolls; false while it rests on a type 52 actor.
     */
    public boolean dropping;
    /**
     * Type 59: column and row, in tiles, of the leftmost tile of the upper platform row it found
     * below itself.
     */
    public int     tileX;
    public int     tileY;
    /**
     * Type 59: column offset from tileX of the tile being processed; -1 means no row has been
     * found yet.
     */
    public int     rowOffset;
    /**
     * Type 59 raise counter: each tick lifts the rows 2 pixels, and after tileH / 2 ticks the
     * raise ends. With tileH 16 that is 8 ticks, or 16 pixels.
     */
    public int     ticks;
    /**
     * Type 59: set by interact from sequence 0; it asks for a raise instead of a dismantle once a
     * row is found.
     */
    public boolean pending;
    /**
     * Counter with a meaning per type: the 25-tick timer for 44, ticks since the last turn for 49,
     * tiles cleared down the chain for 56, rows searched below for 59.
     */
    public int     stepCount;
    /**
     * Type 51: ticks left before it starts to move, set to 18 when sequence 2 begins.
     */
    public int     pauseTimer;
    /**
     * Sign of travel, -1 or 1, for types 50, 51 and 55.
     */
    public int     direction;
    /**
     * Spawn position copied in enterState for types 48, 49, 55 and 58; type 55 returns here when
     * it reaches tile -1.
     */
    public int     homeX;
    public int     homeY;
    /**
     * Type 49: the arm vector from home to the end of a 96-unit arm at angle. Type 58: scratch
     * offset of each orbiting sprite.
     */
    public int     offsetX;
    public int     offsetY;
    /**
     * Angle passed to TrigTable. Type 49 keeps it within -60..60; type 58 adds 4 on each render
     * and wraps it.
     */
    public int     angle;
    public int     variant;
    /**
     * Type 55 fall distance per tick: it starts at 16, gains 4 per tick and is capped at tileW, so
     * with tileW 24 the falls are 16, 20, 24, 24.
     */
    public int     fallSpeed;
    /**
     * Type 49: collision box x before the move, used to carry the hero by the same horizontal
     * shift.
     */
    public int     prevX;
    /**
     * Type 48 spawn sequence; render restores it every frame before it decides whether to show the
     * top variant.
     */
    public int     savedSequence;
    /**
     * Type 55 while dropping: 0 falling, 1 landing animation, 2 rolling; 3 is set together with
     * dropping = false.
     */
    public int     phase;
    /**
     * Type 55: tile found 4 pixels below the bottom centre while rolling.
     */
    public int     tileType;
    /**
     * Type 58 collision rectangle taken in enterState. Its centre is the orbit centre, and half
     * its width and height are the orbit radii.
     */
    public int     boxX;
    public int     boxY;
    public int     boxW;
    public int     boxH;
    /**
     * While positive, interact does nothing; update lowers it by one per tick, down to 0.
     */
    public int     hitCooldown;
    /**
     * Base contact damage. The hero takes damage * sceneConfig[checkpointId][1] / 10, with integer
     * division.
     */
    public int     damage;
    /**
     * Type 49: side of the current swing, 1 or -1; swingStep is the signed angle change per tick,
     * at most 8 in size.
     */
    public int     swingDir;
    public int     swingStep;
    /**
     * Type 58: six 14x14 boxes around the orbiting sprites, rebuilt by each render and read by
     * update.
     */
    public int[][] hitBoxes;
    
    /**
     * Type 58: frame and timer of sequence 1, saved after each render and put back after
     * selectSequence(1). The orbiting sprites keep their own animation across the switch to
     * sequence 0 for the base.
     */
    public short   savedFrame;
    public short   savedFrameTimer;
    /**
     * Type 59: once set by interact, later hits are ignored.
     */
    public boolean activated;

    // alternates the initial swing direction of type 49 pendulums
    public static int spawnCount;

    // shared state for entity type 59
    public static boolean playerNearby;
    /**
     * Slot of the type 59 actor that last set playerNearby; only that actor clears the flag.
     */
    public static int flaggedOwner;

    public Actor2(AnimationSet atlas, int dataIndex, boolean autoLoad) {
        super(atlas, dataIndex, autoLoad);
    }

    /**
     * Stores arg in variant, then seeds fields per type. posX and posY must already hold the spawn
     * point, because several types copy them as home.
     */
    public final void enterState(int arg) {
        variant = arg;

        switch (dataIndex) {
            case 45:
                damage = 7;
                break;
                
            case 46:
                damage = 20;
                break;
            
            case 48:
                homeX = posX;
                homeY = posY;
                savedSequence = sequence;
                break;
                
            case 49:
            {
                damage = 11;
                stepCount = 0;
                homeX = posX;
                homeY = posY;
                // Even spawnCount gives swingDir 1 and swingStep 8, odd gives -1 and -8, so
                // pendulums spawned one after another start swinging opposite ways.
                swingDir = spawnCount % 2 == 0 ? 1 : -1;
                swingStep = swingDir * 8;
                spawnCount++;
                // The shift by 16 treats TrigTable values as 16.16 fixed point, giving the integer
                // tip of a 96-unit arm. At angle 0 the arm points straight along y, with offsetX
                // 0.
                offsetX = (TrigTable.sin(angle) * 96) >> 16;
                offsetY = (TrigTable.cos(angle) * 96) >> 16;
                break;
            }
            case 50:
                direction = 1;
                break;
                
            case 51:
                damage = 99999;
                direction = (variant == 0 ? -1 : 1);
                break;
                
            
            case 54:
                damage = 15;
                break;
                
            case 55:
                damage = 13;
                homeX = posX;
                homeY = posY;
                direction = (variant == 0 ? -1 : 1);
                break;
            
            case 56:
                damage = 5;
                break;
                
            case 57:
                damage = 18;
                break;
                
            case 58:
                damage = 9;
                
                // checkCollision writes the box into hitRects, read right after as x, y, width and
                // height; without this step the orbit would have no centre or size.
                checkCollision(hitRects, 0);
                
                // One row per orbiting sprite: render's 2 x 3 loop fills index i * 3 + j, from 0
                // to 5.
                hitBoxes = new int[6][4];
                boxX = hitRects[0];
                boxY = hitRects[1];
                boxW = hitRects[2];
                boxH = hitRects[3];
                
                homeX = posX;
                homeY = posY;
                break;
                
            case 59:
                // -1 marks "no row found yet" for update's search; the case then falls through
                // into the shared break.
                rowOffset = -1;
                
            case 52:
            case 53:
            case 44:
                break;
        }
    }

    /**
     * Composite drawing for types 48, 49 and 58; the other listed types draw nothing here. These
     * three move posX and posY while painting, so after render the position is left at the last
     * piece drawn.
     */
    public final void render(Graphics g, int x, int y) {
        switch (dataIndex) {
            case 51:
            case 44:
            case 47:
            case 50:
            case 57:
            case 52:
            case 53:
            case 59:
                break;
            
            case 48:
                // Sequences 9 to 14 are the ones interact selects for a struck type 48. The column
                // is drawn from home upward, variant pieces tall.
                if (sequence >= 9 && sequence <= 14) {
                    setPosition(homeX, homeY);

                    // For example, with variant 3, tileH 16 and homeY 100, pieces are painted at y
                    // 100, 84 and 68.
                    for (int n = 0; n < variant; n++) {
                        paintAt(DrawUtil.graphics, x, y);
                        posY -= TileMap.tileH;
                    }
                } else {
                    // The spawn sequence and home point are restored each frame, so any top-piece
                    // swap below only lasts for this draw.
                    setSequenceAt(savedSequence, homeX, homeY);

                    for (int n = 0; n < variant; n++) {
                        // Only the topmost piece changes, and only when tile 1 is above it: 1
                        // becomes 2, 4 becomes 5, 7 becomes 8. interact maps each pair to the same
                        // struck sequence, so the swap cannot change how a hit resolves.
                        if (n == variant - 1) {
                            if (TileMap.getTile(posX, posY - TileMap.tileH) == 1) {
                                switch (sequence) {
                                    case 1:
                                        selectSequence(2);
                                        break;

                                    case 4:
                                        selectSequence(5);
                                        break;

                                    case 7:
                                        selectSequence(8);
                                        break;
                                }
                            }
                        }

                        paintAt(DrawUtil.graphics, x, y);
                        posY -= TileMap.tileH;
                    }
                }
                break;
            
            case 49:
                selectSequence(0);
                        
                // Each pass paints before moving, so links land at the previous pass's point. The
                // first 10 passes paint, and the loop ends at 11/12 of the arm, where the end
                // sprite is drawn.
                for (int i = 0; i < 12; i++) {
                    if (i < 10) {
                        paintAt(DrawUtil.graphics, x, y);
                    }
                    
                    posX = homeX + (i * offsetX) / 12;
                    posY = homeY + (i * offsetY) / 12;
                }
                
                // The end sprite is sequence 1 for variant 0 and sequence 2 otherwise.
                selectSequence(variant == 0 ? 1 : 2);
                paintAt(g, x, y);
                break;
            
            case 58:
                // The base is drawn at home in sequence 0 before the orbiting sprites.
                selectSequence(0);
                posX = homeX;
                posY = homeY;
                paintAt(g, x, y);
                
                selectSequence(1);
                frame = savedFrame;
                frameTimer = savedFrameTimer;
                
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 3; j++) {
                        // Two groups sit 180 apart, each with three sprites spaced 8 apart in
                        // angle (j * 4 * 2 gives 0, 8, 16). They lie on an ellipse with radii boxW
                        // / 2 and boxH / 2; with boxW 64 the horizontal radius is 32.
                        offsetX = (TrigTable.sin(angle + i * 180 + j * 4 * 2) * (boxW / 2)) >> 16;
                        offsetY = (TrigTable.cos(angle + i * 180 + j * 4 * 2) * (boxH / 2)) >> 16;
                        
                        posX = boxX + boxW / 2 + offsetX;
                        posY = boxY + boxH / 2 + offsetY;
                        
                        paintAt(g, x, y);
                        
                        // Each box is centred on its sprite: posX - 7 with size 14.
                        hitBoxes[i * 3 + j][0] = posX - 7;
                        hitBoxes[i * 3 + j][1] = posY - 7;
                        hitBoxes[i * 3 + j][2] = 14;
                        hitBoxes[i * 3 + j][3] = 14;
                    }
                }
                
                // Sequence 1 advances once per render and is then saved for the next call.
                nextFrame(true);
                savedFrame = frame;
                savedFrameTimer = frameTimer;
                
                // The wrap only happens above 360, so 364 becomes 4 while exactly 360 is kept for
                // one more step.
                angle += 4;
                
                if (angle > 360) {
                    angle %= 360;
                }
                break;
        }
    }

    /**
     * Does nothing while scene.mapLayer is set, and while the text panel is open only types 43, 52
     * and 53 keep running. Otherwise it advances the animation, runs the type logic, applies
     * contact damage and counts down hitCooldown.
     */
    public final void update() {
        if (scene.mapLayer) {
            return;
        }

        if ((scene.textPanelOpen) && (dataIndex != 43) && (dataIndex != 52) && (dataIndex != 53)) {
            return;
        }

        // The result of this single nextFrame call gates every branch below that waits for the
        // current sequence to play out.
        boolean finished = nextFrame(true);

        switch (dataIndex) {
            case 43:
                // Sequences 4 to 7 end the actor: on their last frame it is queued for removal and
                // a -1 record is logged.
                switch (sequence) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if (finished) {
                            scene.queueRemoval(slotIndex);
                            scene.addSpawnRecord(new int[] {dataIndex, posX, posY, -1});
                        }
                        break;
                }
                break;

            case 47:
                if (finished) {
                    // Sequences 8 and up are set by interact; when one finishes, the last frame is
                    // held, the actor is removed and script 7 runs for this scene.
                    if (sequence >= 8) {
                        setFrame(getFrameCount() - 1);
                        scene.queueRemoval(slotIndex);
                        ScriptExecutor.runScriptWith2(7, 1, scene.sceneId);
                    }
                }
                break;
            
            case 48:
                if (finished) {
                    if (sequence >= 9 && sequence <= 14) {
                        setFrame(getFrameCount() - 1);
                        scene.queueRemoval(slotIndex);
                        scene.addSpawnRecord(new int[] {dataIndex, posX, posY, -1});
                    }
                }
                break;

            case 44:
                if (!engaged) {
                    // The hero strip is the bottom 20 pixels of the hero's box: box y 100 with
                    // height 40 gives a strip from 120 to 140.
                    engaged = DrawUtil.intersects(collisionBoxes[slotIndex][1], collisionBoxes[slotIndex][2], collisionBoxes[slotIndex][3], collisionBoxes[slotIndex][4], collisionBoxes[scene.hero.slotIndex][1], collisionBoxes[scene.hero.slotIndex][2] + collisionBoxes[scene.hero.slotIndex][4] - 20, collisionBoxes[scene.hero.slotIndex][3], 20) && (scene.hero.getActionGroup() != 1);
                }

                if (engaged) {
                    stepCount++;

                    // After 25 ticks it switches to sequence 1, and the hero falls only if it is
                    // still on the strip and not in action group 1.
                    if (stepCount >= 25) {
                        stepCount = 25;
                        selectSequence(1);
                        engaged = false;

                        if (DrawUtil.intersects(collisionBoxes[slotIndex][1], collisionBoxes[slotIndex][2], collisionBoxes[slotIndex][3], collisionBoxes[slotIndex][4], collisionBoxes[scene.hero.slotIndex][1], collisionBoxes[scene.hero.slotIndex][2] + collisionBoxes[scene.hero.slotIndex][4] - 20, collisionBoxes[scene.hero.slotIndex][3], 20)) {
                            if (scene.hero.getActionGroup() != 1) {
                                scene.hero.startFall();
                                refreshState();
                            }
                        }
                    }
                } else {
                    // Sequence 1 plays out into sequence 2. Sequence 2 counts stepCount back from
                    // 25 to 0, so it lasts 25 ticks before the reset to sequence 0.
                    if (sequence == 1) {
                        if (finished) {
                            selectSequence(2);
                            refreshState();
                        }
                    } else if (sequence == 2) {
                        stepCount--;

                        if (stepCount <= 0) {
                            selectSequence(0);
                            refreshState();
                        }
                    }
                }
                break;
            
            case 49:
                angle += swingStep;

                // Past the centre on the current side, the step shrinks by 1 every third tick, but
                // not below 1 in size. On the other side it grows by 2 per tick, up to 8. From
                // swingDir 1 and step 8: 8, 7, 7, 7, 6 and so on.
                if ((swingDir == 1 && angle >= 0) || (swingDir == -1 && angle <= 0)) {
                    if (stepCount % 3 == 0) {
                        swingStep -= swingDir;

                        if (swingDir == 1 && swingStep < 1) {
                            swingStep = 1;
                        } else if (swingDir == -1 && swingStep > -1) {
                            swingStep = -1;
                        }
                    }

                    stepCount++;
                } else {
                    swingStep += swingStep > 0 ? 2 : -2;
                    swingStep = swingStep > 8 ? 8 : (swingStep < -8 ? -8 : swingStep);
                }

                // Past 60 the angle is clamped, the side flips and the step restarts at size 1.
                // The arm then speeds up toward the centre and slows down past it.
                if ((swingDir == 1 && angle > 60) || (swingDir == -1 && angle < -60)) {
                    angle = swingDir == 1 ? 60 : -60;
                    swingDir *= -1;
                    swingStep = swingDir;
                    stepCount = 0;
                }

                offsetX = (TrigTable.sin(angle) * 96) >> 16;
                offsetY = (TrigTable.cos(angle) * 96) >> 16;

                if (variant == 0) {
                    // The hit is tested against the box from before the move, so a hero who was
                    // touching the end sprite is carried along with it.
                    boolean hit = DrawUtil.intersects(collisionBoxes[slotIndex][1], collisionBoxes[slotIndex][2], collisionBoxes[slotIndex][3], collisionBoxes[slotIndex][4], collisionBoxes[scene.hero.slotIndex][1], collisionBoxes[scene.hero.slotIndex][2] + collisionBoxes[scene.hero.slotIndex][4] - 20, collisionBoxes[scene.hero.slotIndex][3], 20);

                    // The end sprite sits at 11/12 of the arm, the same point render leaves it at.
                    posX = homeX + (11 * offsetX) / 12;
                    posY = homeY + (11 * offsetY) / 12;
                    prevX = collisionBoxes[slotIndex][1];
                    refreshState();

                    if (variant == 0 && hit && scene.hero.ropeCooldown <= 0 && scene.hero.getActionGroup() != 1) {
                        // The hero moves by the box's x shift and is placed at its vertical
                        // centre, unless the hero's ropeCooldown is running or the hero is in
                        // action group 1.
                        scene.hero.posX += collisionBoxes[slotIndex][1] - prevX;
                        scene.hero.posY = collisionBoxes[slotIndex][2] + collisionBoxes[slotIndex][4] / 2;
                        scene.hero.refreshState();
                    }
                }
                break;
            
            case 50:
                // Moves 6 pixels per tick. When the new tile is not 200, it snaps to the tile edge
                // and reverses. Going up, 20 becomes 14 and snaps to 16 (tileH 16); going down, 46
                // becomes 52 and snaps to 48.
                posY += direction * 6;

                if (TileMap.getTile(posX, posY) != 200) {
                    if (direction == -1) {
                        posY += TileMap.tileH - posY % TileMap.tileH;
                    } else {
                        posY -= posY % TileMap.tileH;
                    }

                    direction *= -1;
                }

                refreshState();

                // A hero on a rope who overlaps the 20 pixels above hero.posY is pinned to this
                // actor's vertical centre.
                if (DrawUtil.intersects(collisionBoxes[slotIndex][1], collisionBoxes[slotIndex][2], collisionBoxes[slotIndex][3], collisionBoxes[slotIndex][4], collisionBoxes[scene.hero.slotIndex][1], scene.hero.posY - 20, collisionBoxes[scene.hero.slotIndex][3], 20) && scene.hero.onRope) {
                    scene.hero.posY = collisionBoxes[slotIndex][2] + collisionBoxes[slotIndex][4] / 2;
                    scene.hero.refreshState();
                }
                break;
            
            case 51:
                // When sequence 1 finishes, an 18-tick pause starts; after that it moves 3 pixels
                // per tick, unless the hero is dead or the scene is paused.
                if (sequence == 1) {
                    if (finished) {
                        selectSequence(2);
                        pauseTimer = 18;
                    }
                } else if (sequence == 2) {
                    if (!(scene.hero.dead || scene.isPaused)) {
                        if (pauseTimer > 0) {
                            pauseTimer--;
                        }  else {
                            posX += direction * 3;

                            checkCollision(rects, 2);

                            // findAll puts the slots of overlapping type 48 and 47 actors into
                            // hitRects and returns how many it found; each one is struck with this
                            // actor's box.
                            int found = findAll(hitRects, new int[] {48, 47}, rects[0], rects[1], rects[2], rects[3]);

                            for (int m = 0; m < found; m++) {
                                ((Actor2) scene.getEntityAt(hitRects[m])).interact(rects[0], rects[1], rects[2], rects[3]);
                            }
                        }
                    }
                }
                break;
            
            case 52:
                switch (sequence) {
                    case 1:
                    case 3:
                    case 19:
                        if (finished) {
                            // The settle sequence is 13 after sequence 1, 8 after sequence 19 and
                            // 14 after sequence 3, with the last frame held before the switch.
                            if (sequence == 1) {
                                setFrame(getFrameCount() - 1);
                                selectSequence(13);
                            } else if (sequence == 19) {
                                setFrame(getFrameCount() - 1);
                                selectSequence(8);
                            } else {
                                setFrame(getFrameCount() - 1);
                                selectSequence(14);
                            }
                        } else {
                            tickAnim(frame);

                            if (frame == 1) {
                                // When frame reaches 1, the settle sequence is logged ahead of
                                // time.
                                scene.addSpawnRecord(new int[] {dataIndex, posX, posY, sequence == 1 ? 13 : (sequence == 19 ? 8 : 14)});
                            }
                        }
                        break;
                    
                    case 4:
                    case 6:
                        // Uses the hero's bottom 10-pixel strip. The trigger tile is this position
                        // in tiles: posX 40 with tileW 16 gives column 2. Script 2 then runs.
                        if (DrawUtil.intersects(collisionBoxes[slotIndex][1], collisionBoxes[slotIndex][2], collisionBoxes[slotIndex][3], collisionBoxes[slotIndex][4], collisionBoxes[scene.hero.slotIndex][1], collisionBoxes[scene.hero.slotIndex][2] + collisionBoxes[scene.hero.slotIndex][4] - 10, collisionBoxes[scene.hero.slotIndex][3], 10)) {
                            selectSequence(sequence + 1);
                            ScriptExecutor.triggerTileX = posX / TileMap.tileW;
                            ScriptExecutor.triggerTileY = posY / TileMap.tileH;
                            ScriptExecutor.runScript(2);
                        }
                        break;

                    case 5:
                    case 7:
                        if (finished) {
                            // The record holds the sequence just selected, 15 or 16.
                            selectSequence(sequence == 5 ? 15 : 16);
                            scene.addSpawnRecord(new int[] {dataIndex, posX, posY, sequence});
                        }
                        break;
                    
                    case 9:
                    case 11:
                        tickAnim(frame);

                        if (finished) {
                            setFrame(getFrameCount() - 1);
                            scene.queueRemoval(slotIndex);
                            scene.addSpawnRecord(new int[] {dataIndex, posX, posY, -1});
                        }
                        break;

                    default:
                        break;
                }
                break;
            
            case 53:
                switch (sequence) {
                    case 1:
                    case 3:
                        if (finished) {
                            setFrame(getFrameCount() - 1);
                            scene.queueRemoval(slotIndex);
                            scene.addSpawnRecord(new int[] {dataIndex, posX, posY, -1});
                        } else {
                            tickAnim(frame);
                        }
                        break;
                }
                break;
            
            case 55:
                if (dropping) {
                    // Phase 0 falls and tests the tile under the bottom centre of the box.
                    if (phase == 0) {
                        posY += fallSpeed;
                        fallSpeed += 4;

                        if (fallSpeed > TileMap.tileW) {
                            fallSpeed = TileMap.tileW;
                        }

                        checkCollision(hitRects, 2);

                        int tile = TileMap.getTile(hitRects[0] + hitRects[2] / 2, hitRects[1] + hitRects[3]);

                        if (tile == 2 || tile == 4) {
                            // Tile 2: the bottom snaps to the tile boundary and then goes 4 pixels
                            // lower; bottom 53 with tileH 16 snaps to 48 and ends at 52. Tile 4
                            // also adds tileW minus the centre's column offset.
                            if (tile == 2) {
                                posY -= (hitRects[1] + hitRects[3]) % TileMap.tileH;
                                posY += 4;
                            } else {
                                posY -= (hitRects[1] + hitRects[3]) % TileMap.tileH;
                                posY += TileMap.tileW - (hitRects[0] + hitRects[2] / 2) % TileMap.tileW;
                            }

                            phase = 1;
                            selectSequence(3);
                            scene.startShake(2, 8, true);
                        } else if (TileMap.getTile(hitRects[0] + hitRects[2] / 2, hitRects[1] + hitRects[3] + TileMap.tileH / 2) != 2) {
                            if (findFirstOfType(52, hitRects[0], hitRects[1], hitRects[2], hitRects[3]) > -1) {
                                phase = 3;
                                dropping = false;
                                selectSequence(0);
                                scene.startShake(2, 8, true);
                            }
                        }
                    } else if (phase == 1) {
                        if (finished) {
                            phase = 2;
                            selectSequence(direction == -1 ? 1 : 2);
                        }
                    } else if (phase == 2) {
                        // Rolls 8 pixels per tick and reads the tile 4 pixels below the bottom
                        // centre.
                        posX += direction * 8;

                        checkCollision(hitRects, 2);

                        tileType = TileMap.getTile(hitRects[0] + hitRects[2] / 2, hitRects[1] + hitRects[3] + 4);

                        if (tileType != 6 && tileType != 4 && tileType != 8 && tileType != 9) {
                            // Tile 1 undoes the step and reverses; tile 0 reverses and falls again
                            // at speed 16; tile -1 sends it back home with its spawn direction.
                            if (tileType == 1) {
                                posX -= direction * 8;
                                direction *= -1;
                                selectSequence(direction == -1 ? 1 : 2);
                                scene.startShake(2, 4, true);
                            } else if (tileType == 0) {
                                direction *= -1;
                                phase = 0;
                                fallSpeed = 16;
                            } else if (tileType == -1) {
                                phase = 0;
                                posX = homeX;
                                posY = homeY;
                                direction = variant == 0 ? -1 : 1;
                            }
                        } else if (((tileType == 6 || tileType == 8) && direction == 1) || ((tileType == 4 || tileType == 9) && direction == -1)) {
                            posY += 8;
                        } else {
                            posX -= direction * 8;
                            direction *= -1;
                            selectSequence(direction == -1 ? 1 : 2);
                        }
                    } else if (finished) {
                        selectSequence(0);
                    }
                } else {
                    // At rest it starts to fall again, at speed 16, as soon as no type 52 actor
                    // overlaps its box.
                    checkCollision(hitRects, 2);
                    if (findFirstOfType(52, hitRects[0], hitRects[1], hitRects[2], hitRects[3]) == -1) {
                        dropping = true;
                        phase = 0;
                        fallSpeed = 16;
                    }
                }
                break;
            
            case 56:
                if ((sequence == 1 || sequence == 6) && finished) {
                    if (sequence == 1) {
                        selectSequence(2);
                    } else {
                        // A finished sequence 6 removes the actor, unless it is still clearing the
                        // chain; then it holds the last frame.
                        if (!moving) {
                            scene.queueRemoval(slotIndex);
                        } else {
                            setFrame(getFrameCount() - 1);
                        }
                    }
                }

                if (moving) {
                    // Each tick goes one tile further down the column. From the second tick, the
                    // tile cleared on the previous tick is removed and logged. This expects a type
                    // 56 actor at every tile it looks up.
                    stepCount++;

                    if (stepCount > 1) {
                        Actor extension = scene.findEntityAt(56, posX / TileMap.tileW, posY / TileMap.tileH + stepCount - 1);

                        scene.queueRemoval(extension.slotIndex);
                        scene.addSpawnRecord(new int[] {dataIndex, posX, posY + (stepCount - 1) * TileMap.tileH, -1});
                    }

                    Actor next = scene.findEntityAt(56, posX / TileMap.tileW, posY / TileMap.tileH + stepCount);

                    // A tile below in sequence 3 is set to 7 and clearing goes on; any other
                    // sequence ends the chain and removes that tile.
                    if (next.sequence == 3) {
                        next.selectSequence(7);
                    } else {
                        moving = false;
                        scene.queueRemoval(next.slotIndex);
                        scene.addSpawnRecord(new int[] {dataIndex, posX, posY + (stepCount - 1) * TileMap.tileH, -1});
                    }
                }
                break;
            
            case 59:
                // When sequence 7 finishes it becomes 2; when 5 or 6 finishes it becomes 4, which
                // is logged.
                if (finished) {
                    if (sequence == 7) {
                        selectSequence(2);
                    } else if (sequence == 5 || sequence == 6) {
                        selectSequence(4);
                        scene.addSpawnRecord(new int[] {dataIndex, posX, posY, sequence});
                    }
                }

                // Set when the upper-row tile at this column is removed, so the lower-row tile
                // goes in the same tick without waiting for its own animation.
                boolean ok = false;

                if (rowOffset >= 0) {
                    if (moving) {
                        if (scene.isPaused) {
                            if (sequence == 2 || sequence == 3) {
                                scene.hero.selectSequence(0 + scene.hero.sequence % 2);
                            }
                        }

                        // Row 0 is type 32 at row tileY. Row 1 is type 33 one tile lower and one
                        // column further left, so the two rows are worked off diagonally.
                        for (int i = 0; i < 2; i++) {
                            Actor e;

                            // An empty place is skipped when the next column has a tile. The work
                            // ends, with exits reopened, when the lower row has nothing at this
                            // column or the next.
                            if ((e = scene.findEntityAt(32 + i, tileX + rowOffset - i, tileY + i)) == null) {
                                if (i == 1 && scene.findEntityAt(32 + i, tileX + rowOffset - i + 1, tileY + i) == null) {
                                    moving = false;
                                    rowOffset = -1;
                                    scene.exitsOpen = true;

                                    break;
                                } else if (scene.findEntityAt(32 + i, tileX + rowOffset - i + 1, tileY + i) != null) {
                                    rowOffset++;
                                }
                            } else if (i == 0) {
                                // The upper tile is set to sequence 6 and played frame by frame,
                                // then removed and logged.
                                if (e.sequence == 1 || e.sequence == 2 || e.sequence == 4) {
                                    e.selectSequence(6);
                                } else {
                                    if (e.frame < e.getFrameCount() - 1 && e.sequence == 6) {
                                        e.nextFrame(false);
                                        ok = false;
                                    } else {
                                        scene.queueRemoval(e.slotIndex);
                                        scene.addSpawnRecord(new int[] {e.dataIndex, (tileX + rowOffset - i) * TileMap.tileW, (tileY + i) * TileMap.tileH, -1});

                                        ok = true;
                                    }
                                }
                            } else if (e.sequence == 1 || e.sequence == 3) {
                                e.selectSequence(5);
                            } else if (e.sequence == 5 || ok) {
                                if (!ok && e.frame < e.getFrameCount() - 1) {
                                    e.nextFrame(false);
                                } else {
                                    scene.queueRemoval(e.slotIndex);
                                    scene.addSpawnRecord(new int[] {e.dataIndex, (tileX + rowOffset - i) * TileMap.tileW, (tileY + i) * TileMap.tileH, -1});
                                    ok = false;
                                    rowOffset++;

                                    if (scene.findEntityAt(32 + i, tileX + rowOffset - i, tileY + i) == null) {
                                        moving = false;
                                        rowOffset = -1;
                                        scene.exitsOpen = true;

                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // raise both rows of the platform by two pixels
                        for (int i = 0; i < 2; i++) {
                            Actor e;

                            // Walks right from rowOffset, lifting each tile 2 pixels. A one-tile
                            // gap is skipped, and two empty columns in a row end the scan.
                            for (; true; rowOffset++) {
                                if ((e = scene.findEntityAt(32 + i, tileX + rowOffset, tileY + i)) != null) {
                                    e.posY -= 2;

                                    if (i == 1 && rowOffset == 0) {
                                        // The tiles start on a boundary, so the first tick (y 32
                                        // to 30 with tileH 16, remainder 14) sets the flag and
                                        // tileY drops a row. tileY then matches the row the risen
                                        // tiles' posY falls in.
                                        if (e.posY % TileMap.tileH >= TileMap.tileH - 2) {
                                            playerNearby = true;
                                            flaggedOwner = slotIndex;
                                        } else if (flaggedOwner == slotIndex) {
                                            playerNearby = false;
                                        }
                                    }
                                } else if (scene.findEntityAt(32 + i, tileX + rowOffset + 1, tileY + i) == null) {
                                    break;
                                }
                            }

                            if (i == 1 && playerNearby) {
                                tileY--;
                            }

                            rowOffset = 0;
                        }

                        Actor lift;

                        (lift = scene.findEntityByType(34)).posY -= 2;

                        if (DrawUtil.intersects(collisionBoxes[lift.slotIndex][1], collisionBoxes[lift.slotIndex][2], collisionBoxes[lift.slotIndex][3], collisionBoxes[lift.slotIndex][4], collisionBoxes[scene.hero.slotIndex][1], collisionBoxes[scene.hero.slotIndex][2], collisionBoxes[scene.hero.slotIndex][3], collisionBoxes[scene.hero.slotIndex][4])) {
                            scene.hero.posY -= 2;
                            scene.hero.refreshState();
                        }

                        lift.refreshState();

                        ticks++;

                        if (ticks >= TileMap.tileH / 2) {
                            pending = false;
                            ticks = 0;
                            rowOffset = -1;
                        }
                    }
                } else if (moving || pending) {
                    // Looks one more tile down each tick for a type 32 tile under this actor.
                    stepCount++;

                    int m = 0;
                    int n = 0;
                    int i = posX / TileMap.tileW;
                    int j = posY / TileMap.tileH + stepCount;
                    Actor e;

                    if ((e = scene.findEntityAt(32 + m, i, j)) != null) {
                        // walk left to the first tile of the row
                        while ((e = scene.findEntityAt(32 + m, i + --n, j)) != null);

                        tileX = i + n + 1;
                        tileY = j;
                        rowOffset = 0;

                        // A raise starts one column to the left of the row's first tile.
                        if (pending) {
                            tileX--;
                        }
                    }
                }
                break;
        }

        switch (dataIndex) {
            case 55:
            case 51:
            case 54:
            case 45:
            case 56:
            case 57:
            case 49:
            case 46:
            {
                // For example, damage 13 with a scene factor of 15 gives -(195 / 10) = -19.
                // Knockback is -1 when the actor is right of the hero. Type 56 instead uses the
                // parity of the hero's sequence.
                if (checkCollision(hitRects, 2) > 0) {
                    if (DrawUtil.intersects(hitRects[0], hitRects[1], hitRects[2], hitRects[3], collisionBoxes[scene.hero.slotIndex][1], collisionBoxes[scene.hero.slotIndex][2], collisionBoxes[scene.hero.slotIndex][3], collisionBoxes[scene.hero.slotIndex][4])) {
                        if (dataIndex == 56) {
                            scene.hero.takeDamage(-((damage * scene.sceneConfig[scene.checkpointId][1]) / 10), scene.hero.sequence % 2 == 0 ? 1 : -1, 0);
                        } else {
                            scene.hero.takeDamage(-((damage * scene.sceneConfig[scene.checkpointId][1]) / 10), posX > scene.hero.posX ? -1 : 1, 0);
                        }
                    }
                }
                break;
            }
            case 58:
            {
                // Uses the six boxes from the last render and deals damage at most once per tick.
                // posX here is where render left the last orbiting sprite.
                for (int m = 0; m < hitBoxes.length; m++) {
                    if (DrawUtil.intersects(hitBoxes[m][0], hitBoxes[m][1], hitBoxes[m][2], hitBoxes[m][3], collisionBoxes[scene.hero.slotIndex][1], collisionBoxes[scene.hero.slotIndex][2], collisionBoxes[scene.hero.slotIndex][3], collisionBoxes[scene.hero.slotIndex][4])) {
                        scene.hero.takeDamage(-((damage * scene.sceneConfig[scene.checkpointId][1]) / 10), posX > scene.hero.posX ? -1 : 1, 0);

                        break;
                    }
                }
                break;
            }
        }

        hitCooldown -= hitCooldown > 0 ? 1 : 0;
    }

    /**
     * Reacts to a strike by the box x, y, w, h. When flag is set, effect 0 spawns at the centre of
     * that box.
     */
    public final void interact(int x, int y, int w, int h) {
        if (hitCooldown > 0) {
            return;
        }

        boolean flag = false;

        if (dataIndex == 46) {
            flag = true;
        } else if (dataIndex == 56) {
            // Only sequences 0 and 5 start clearing the chain below: 0 logs sequence 2 and plays
            // 1, while 5 logs -1 and plays 6.
            if (sequence == 0) {
                flag = true;
                moving = true;
                scene.addSpawnRecord(new int[] {dataIndex, posX, posY, 2});
                selectSequence(1);
            } else if (sequence == 5) {
                flag = true;
                moving = true;
                scene.addSpawnRecord(new int[] {dataIndex, posX, posY, -1});
                selectSequence(6);
            }
        } else if (dataIndex == 48) {
            // Maps the sequence to its struck form, 9 to 14, in pairs. render and update then use
            // those values. No effect is spawned for this type.
            switch (sequence) {
                case 0:
                    selectSequence(9);
                    break;

                case 1:
                case 2:
                    selectSequence(10);
                    break;

                case 3:
                    selectSequence(11);
                    break;

                case 4:
                case 5:
                    selectSequence(12);
                    break;

                case 6:
                    selectSequence(13);
                    break;

                case 7:
                case 8:
                    selectSequence(14);
                    break;
            }

            scene.startShake(0, 8, true);
        } else if (dataIndex == 47) {
            // Maps the sequence to 8 to 11. The -1 record and the shake happen even for sequences
            // outside 0 to 7.
            switch (sequence) {
                case 0:
                case 2:
                    flag = true;
                    selectSequence(8);
                    break;

                case 1:
                case 3:
                    flag = true;
                    selectSequence(9);
                    break;

                case 4:
                case 5:
                    flag = true;
                    selectSequence(10);
                    break;

                case 6:
                case 7:
                    flag = true;
                    selectSequence(11);
                    break;
            }

            refreshState();
            scene.startShake(0, 8, true);
            scene.addSpawnRecord(new int[] {dataIndex, posX, posY, -1});
        } else if (dataIndex == 59 && !activated) {
            // Sequence 0 asks for a raise; 1 and 2 start a dismantle. activated is set only for
            // these three, so other sequences let the script run again on later hits.
            if (sequence == 0) {
                activated = true;
                pending = true;
                selectSequence(7);
            } else if (sequence == 1) {
                activated = true;
                moving = true;
                selectSequence(5);
            } else if (sequence == 2) {
                activated = true;
                moving = true;
                selectSequence(6);
            }

            ScriptExecutor.runScriptWith4(8, scene.sceneId, 18, posX / TileMap.tileW, posY / TileMap.tileH);

            // Exits close while a dismantle runs; update reopens them when it ends.
            if (moving) {
                scene.exitsOpen = false;
            }

            // Sequences 0 to 2 were replaced above, so this runs only for an actor left in
            // sequence 3.
            if (sequence == 2 || sequence == 3) {
                scene.hero.selectSequence(0 + scene.hero.sequence % 2);
                scene.hero.lastAction = 2;
            }
        }

        if (flag) {
            scene.addEffect(0, x + w / 2, y + h / 2);
        }
    }
}
