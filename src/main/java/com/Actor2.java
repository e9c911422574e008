package com;

import engine2.AnimationSet;
import engine2.TileMap;
import javax.microedition.lcdui.Graphics;
import util.DrawUtil;
import util.TrigTable;

public final class Actor2 extends Actor {

    public boolean engaged;
    public boolean moving;
    public boolean dropping;
    public int     tileX;
    public int     tileY;
    public int     rowOffset;
    public int     ticks;
    public boolean pending;
    public int     stepCount;
    public int     pauseTimer;
    public int     direction;
    public int     homeX;
    public int     homeY;
    public int     velocityX;
    public int     velocityY;
    public int     angle;
    public int     variant;
    public int     fallSpeed;
    public int     prevX;
    public int     savedFrame;
    public int     phase;
    public int     tileType;
    public int     boxX;
    public int     boxY;
    public int     boxW;
    public int     boxH;
    public int     hitCooldown;
    public int     cooldown;
    public int     swingDir;
    public int     swingStep;
    public int[][] hitBoxes;
    
    public short   savedAnchorX;
    public short   savedAnchorY;
    public boolean activated;

    // alternates the initial swing direction of type 49 pendulums
    public static int spawnCount;

    // shared state for entity type 59
    public static boolean playerNearby;
    public static int flaggedOwner;

    public Actor2(AnimationSet anim, int size, boolean flag) {
        super(anim, size, flag);
    }

    public final void enterState(int arg) {
        variant = arg;

        switch (type) {
            case 45:
                cooldown = 7;
                break;
                
            case 46:
                cooldown = 20;
                break;
            
            case 48:
                homeX = posX;
                homeY = posY;
                savedFrame = state;
                break;
                
            case 49:
            {
                cooldown = 11;
                stepCount = 0;
                homeX = posX;
                homeY = posY;
                swingDir = spawnCount % 2 == 0 ? 1 : -1;
                swingStep = swingDir * 8;
                spawnCount++;
                velocityX = (TrigTable.sin(angle) * 96) >> 16;
                velocityY = (TrigTable.cos(angle) * 96) >> 16;
                break;
            }
            case 50:
                direction = 1;
                break;
                
            case 51:
                cooldown = 99999;
                direction = (variant == 0 ? -1 : 1);
                break;
                
            
            case 54:
                cooldown = 15;
                break;
                
            case 55:
                cooldown = 13;
                homeX = posX;
                homeY = posY;
                direction = (variant == 0 ? -1 : 1);
                break;
            
            case 56:
                cooldown = 5;
                break;
                
            case 57:
                cooldown = 18;
                break;
                
            case 58:
                cooldown = 9;
                
                fillBox(buf, 0);
                
                hitBoxes = new int[6][4];
                boxX = buf[0];
                boxY = buf[1];
                boxW = buf[2];
                boxH = buf[3];
                
                homeX = posX;
                homeY = posY;
                break;
                
            case 59:
                rowOffset = -1;
                
            case 52:
            case 53:
            case 44:
                break;
        }
    }

    public final void render(Graphics g, int x, int y) {
        switch (type) {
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
                if (state >= 9 && state <= 14) {
                    drawAt(homeX, homeY);

                    for (int n = 0; n < variant; n++) {
                        drawFrame(DrawUtil.graphics, x, y);
                        posY -= TileMap.tileH;
                    }
                } else {
                    drawAt(savedFrame, homeX, homeY);

                    for (int n = 0; n < variant; n++) {
                        if (n == variant - 1) {
                            if (TileMap.getTile(posX, posY - TileMap.tileH) == 1) {
                                switch (state) {
                                    case 1:
                                        setState(2);
                                        break;

                                    case 4:
                                        setState(5);
                                        break;

                                    case 7:
                                        setState(8);
                                        break;
                                }
                            }
                        }

                        drawFrame(DrawUtil.graphics, x, y);
                        posY -= TileMap.tileH;
                    }
                }
                break;
            
            case 49:
                setState(0);
                        
                for (int i = 0; i < 12; i++) {
                    if (i < 10) {
                        drawFrame(DrawUtil.graphics, x, y);
                    }
                    
                    posX = homeX + (i * velocityX) / 12;
                    posY = homeY + (i * velocityY) / 12;
                }
                
                setState(variant == 0 ? 1 : 2);
                drawFrame(g, x, y);
                break;
            
            case 58:
                setState(0);
                posX = homeX;
                posY = homeY;
                drawFrame(g, x, y);
                
                setState(1);
                frame = savedAnchorX;
                subFrame = savedAnchorY;
                
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 3; j++) {
                        velocityX = (TrigTable.sin(angle + i * 180 + j * 4 * 2) * (boxW / 2)) >> 16;
                        velocityY = (TrigTable.cos(angle + i * 180 + j * 4 * 2) * (boxH / 2)) >> 16;
                        
                        posX = boxX + boxW / 2 + velocityX;
                        posY = boxY + boxH / 2 + velocityY;
                        
                        drawFrame(g, x, y);
                        
                        hitBoxes[i * 3 + j][0] = posX - 7;
                        hitBoxes[i * 3 + j][1] = posY - 7;
                        hitBoxes[i * 3 + j][2] = 14;
                        hitBoxes[i * 3 + j][3] = 14;
                    }
                }
                
                advance(true);
                savedAnchorX = frame;
                savedAnchorY = subFrame;
                
                angle += 4;
                
                if (angle > 360) {
                    angle %= 360;
                }
                break;
        }
    }

    public final void update() {
        if (scene.mapLayer) {
            return;
        }

        if ((scene.textPanelOpen) && (type != 43) && (type != 52) && (type != 52)) {
            return;
        }

        boolean finished = advance(true);

        switch (type) {
            case 43:
                switch (state) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if (finished) {
                            scene.queueRemoval(index);
                            scene.addSpawnRecord(new int[] {type, posX, posY, -1});
                        }
                        break;
                }
                break;

            case 47:
                if (finished) {
                    if (state >= 8) {
                        setFrame(frameCount() - 1);
                        scene.queueRemoval(index);
                        ScriptExecutor.runScriptWith2(7, 1, scene.sceneId);
                    }
                }
                break;
            
            case 48:
                if (finished) {
                    if (state >= 9 && state <= 14) {
                        setFrame(frameCount() - 1);
                        scene.queueRemoval(index);
                        scene.addSpawnRecord(new int[] {type, posX, posY, -1});
                    }
                }
                break;

            case 44:
                if (!engaged) {
                    engaged = DrawUtil.rectsIntersect(boxes[index][1], boxes[index][2], boxes[index][3], boxes[index][4], boxes[scene.hero.index][1], boxes[scene.hero.index][2] + boxes[scene.hero.index][4] - 20, boxes[scene.hero.index][3], 20) && (scene.hero.getActionGroup() != 1);
                }

                if (engaged) {
                    stepCount++;

                    if (stepCount >= 25) {
                        stepCount = 25;
                        setState(1);
                        engaged = false;

                        if (DrawUtil.rectsIntersect(boxes[index][1], boxes[index][2], boxes[index][3], boxes[index][4], boxes[scene.hero.index][1], boxes[scene.hero.index][2] + boxes[scene.hero.index][4] - 20, boxes[scene.hero.index][3], 20)) {
                            if (scene.hero.getActionGroup() != 1) {
                                scene.hero.startFall();
                                refreshPosition();
                            }
                        }
                    }
                } else {
                    if (state == 1) {
                        if (finished) {
                            setState(2);
                            refreshPosition();
                        }
                    } else if (state == 2) {
                        stepCount--;

                        if (stepCount <= 0) {
                            setState(0);
                            refreshPosition();
                        }
                    }
                }
                break;
            
            case 49:
                angle += swingStep;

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

                if ((swingDir == 1 && angle > 60) || (swingDir == -1 && angle < -60)) {
                    angle = swingDir == 1 ? 60 : -60;
                    swingDir *= -1;
                    swingStep = swingDir;
                    stepCount = 0;
                }

                velocityX = (TrigTable.sin(angle) * 96) >> 16;
                velocityY = (TrigTable.cos(angle) * 96) >> 16;

                if (variant == 0) {
                    boolean hit = DrawUtil.rectsIntersect(boxes[index][1], boxes[index][2], boxes[index][3], boxes[index][4], boxes[scene.hero.index][1], boxes[scene.hero.index][2] + boxes[scene.hero.index][4] - 20, boxes[scene.hero.index][3], 20);

                    posX = homeX + (11 * velocityX) / 12;
                    posY = homeY + (11 * velocityY) / 12;
                    prevX = boxes[index][1];
                    refreshPosition();

                    if (variant == 0 && hit && scene.hero.recoverTimer <= 0 && scene.hero.getActionGroup() != 1) {
                        scene.hero.posX += boxes[index][1] - prevX;
                        scene.hero.posY = boxes[index][2] + boxes[index][4] / 2;
                        scene.hero.refreshPosition();
                    }
                }
                break;
            
            case 50:
                posY += direction * 6;

                if (TileMap.getTile(posX, posY) != 200) {
                    if (direction == -1) {
                        posY += TileMap.tileH - posY % TileMap.tileH;
                    } else {
                        posY -= posY % TileMap.tileH;
                    }

                    direction *= -1;
                }

                refreshPosition();

                if (DrawUtil.rectsIntersect(boxes[index][1], boxes[index][2], boxes[index][3], boxes[index][4], boxes[scene.hero.index][1], scene.hero.posY - 20, boxes[scene.hero.index][3], 20) && scene.hero.onRope) {
                    scene.hero.posY = boxes[index][2] + boxes[index][4] / 2;
                    scene.hero.refreshPosition();
                }
                break;
            
            case 51:
                if (state == 1) {
                    if (finished) {
                        setState(2);
                        pauseTimer = 18;
                    }
                } else if (state == 2) {
                    if (!(scene.hero.dead || scene.isPaused)) {
                        if (pauseTimer > 0) {
                            pauseTimer--;
                        }  else {
                            posX += direction * 3;

                            fillBox(buf2, 2);

                            int found = collectIdsInBox(buf, new int[] {48, 47}, buf2[0], buf2[1], buf2[2], buf2[3]);

                            for (int m = 0; m < found; m++) {
                                ((Actor2) scene.getEntityAt(buf[m])).interact(buf2[0], buf2[1], buf2[2], buf2[3]);
                            }
                        }
                    }
                }
                break;
            
            case 52:
                switch (state) {
                    case 1:
                    case 3:
                    case 19:
                        if (finished) {
                            if (state == 1) {
                                setFrame(frameCount() - 1);
                                setState(13);
                            } else if (state == 19) {
                                setFrame(frameCount() - 1);
                                setState(8);
                            } else {
                                setFrame(frameCount() - 1);
                                setState(14);
                            }
                        } else {
                            tickAnim(frame);

                            if (frame == 1) {
                                scene.addSpawnRecord(new int[] {type, posX, posY, state == 1 ? 13 : (state == 19 ? 8 : 14)});
                            }
                        }
                        break;
                    
                    case 4:
                    case 6:
                        if (DrawUtil.rectsIntersect(boxes[index][1], boxes[index][2], boxes[index][3], boxes[index][4], boxes[scene.hero.index][1], boxes[scene.hero.index][2] + boxes[scene.hero.index][4] - 10, boxes[scene.hero.index][3], 10)) {
                            setState(state + 1);
                            ScriptExecutor.stateX = posX / TileMap.tileW;
                            ScriptExecutor.stateY = posY / TileMap.tileH;
                            ScriptExecutor.runScript(2);
                        }
                        break;

                    case 5:
                    case 7:
                        if (finished) {
                            setState(state == 5 ? 15 : 16);
                            scene.addSpawnRecord(new int[] {type, posX, posY, state});
                        }
                        break;
                    
                    case 9:
                    case 11:
                        tickAnim(frame);

                        if (finished) {
                            setFrame(frameCount() - 1);
                            scene.queueRemoval(index);
                            scene.addSpawnRecord(new int[] {type, posX, posY, -1});
                        }
                        break;

                    default:
                        break;
                }
                break;
            
            case 53:
                switch (state) {
                    case 1:
                    case 3:
                        if (finished) {
                            setFrame(frameCount() - 1);
                            scene.queueRemoval(index);
                            scene.addSpawnRecord(new int[] {type, posX, posY, -1});
                        } else {
                            tickAnim(frame);
                        }
                        break;
                }
                break;
            
            case 55:
                if (dropping) {
                    if (phase == 0) {
                        posY += fallSpeed;
                        fallSpeed += 4;

                        if (fallSpeed > TileMap.tileW) {
                            fallSpeed = TileMap.tileW;
                        }

                        fillBox(buf, 2);

                        int tile = TileMap.getTile(buf[0] + buf[2] / 2, buf[1] + buf[3]);

                        if (tile == 2 || tile == 4) {
                            if (tile == 2) {
                                posY -= (buf[1] + buf[3]) % TileMap.tileH;
                                posY += 4;
                            } else {
                                posY -= (buf[1] + buf[3]) % TileMap.tileH;
                                posY += TileMap.tileW - (buf[0] + buf[2] / 2) % TileMap.tileW;
                            }

                            phase = 1;
                            setState(3);
                            scene.startShake(2, 8, true);
                        } else if (TileMap.getTile(buf[0] + buf[2] / 2, buf[1] + buf[3] + TileMap.tileH / 2) != 2) {
                            if (findBlocker(52, buf[0], buf[1], buf[2], buf[3]) > -1) {
                                phase = 3;
                                dropping = false;
                                setState(0);
                                scene.startShake(2, 8, true);
                            }
                        }
                    } else if (phase == 1) {
                        if (finished) {
                            phase = 2;
                            setState(direction == -1 ? 1 : 2);
                        }
                    } else if (phase == 2) {
                        posX += direction * 8;

                        fillBox(buf, 2);

                        tileType = TileMap.getTile(buf[0] + buf[2] / 2, buf[1] + buf[3] + 4);

                        if (tileType != 6 && tileType != 4) {
                            if (tileType == 1) {
                                posX -= direction * 8;
                                direction *= -1;
                                setState(direction == -1 ? 1 : 2);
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
                            setState(direction == -1 ? 1 : 2);
                        }
                    } else if (finished) {
                        setState(0);
                    }
                } else {
                    fillBox(buf, 2);
                    if (findBlocker(52, buf[0], buf[1], buf[2], buf[3]) == -1) {
                        dropping = true;
                        phase = 0;
                        fallSpeed = 16;
                    }
                }
                break;
            
            case 56:
                if ((state == 1 || state == 6) && finished) {
                    if (state == 1) {
                        setState(2);
                    } else {
                        if (!moving) {
                            scene.queueRemoval(index);
                        } else {
                            setFrame(frameCount() - 1);
                        }
                    }
                }

                if (moving) {
                    stepCount++;

                    if (stepCount > 1) {
                        Actor extension = scene.findEntityAt(56, posX / TileMap.tileW, posY / TileMap.tileH + stepCount - 1);

                        scene.queueRemoval(extension.index);
                        scene.addSpawnRecord(new int[] {type, posX, posY + (stepCount - 1) * TileMap.tileH, -1});
                    }

                    Actor next = scene.findEntityAt(56, posX / TileMap.tileW, posY / TileMap.tileH + stepCount);

                    if (next.state == 3) {
                        next.setState(7);
                    } else {
                        moving = false;
                        scene.queueRemoval(next.index);
                        scene.addSpawnRecord(new int[] {type, posX, posY + (stepCount - 1) * TileMap.tileH, -1});
                    }
                }
                break;
            
            case 59:
                if (finished) {
                    if (state == 7) {
                        setState(2);
                    } else if (state == 5 || state == 6) {
                        setState(4);
                        scene.addSpawnRecord(new int[] {type, posX, posY, state});
                    }
                }

                boolean ok = false;

                if (rowOffset >= 0) {
                    if (moving) {
                        if (scene.isPaused) {
                            if (state == 2 || state == 3) {
                                scene.hero.setState(0 + scene.hero.state % 2);
                            }
                        }

                        for (int i = 0; i < 2; i++) {
                            Actor e;

                            if ((e = scene.findEntityAt(32 + i, tileX + rowOffset - i, tileY + i)) == null) {
                                if (i == 1 && scene.findEntityAt(32 + i, tileX + rowOffset - i + 1, tileY + i) == null) {
                                    moving = false;
                                    rowOffset = -1;
                                    scene.resetPending = true;

                                    break;
                                } else if (scene.findEntityAt(32 + i, tileX + rowOffset - i + 1, tileY + i) != null) {
                                    rowOffset++;
                                }
                            } else if (i == 0) {
                                if (e.state == 1 || e.state == 2 || e.state == 4) {
                                    e.setState(6);
                                } else {
                                    if (e.frame < e.frameCount() - 1 && e.state == 6) {
                                        e.advance(false);
                                        ok = false;
                                    } else {
                                        scene.queueRemoval(e.index);
                                        scene.addSpawnRecord(new int[] {e.type, (tileX + rowOffset - i) * TileMap.tileW, (tileY + i) * TileMap.tileH, -1});

                                        ok = true;
                                    }
                                }
                            } else if (e.state == 1 || e.state == 3) {
                                e.setState(5);
                            } else if (e.state == 5 || ok) {
                                if (!ok && e.frame < e.frameCount() - 1) {
                                    e.advance(false);
                                } else {
                                    scene.queueRemoval(e.index);
                                    scene.addSpawnRecord(new int[] {e.type, (tileX + rowOffset - i) * TileMap.tileW, (tileY + i) * TileMap.tileH, -1});
                                    ok = false;
                                    rowOffset++;

                                    if (scene.findEntityAt(32 + i, tileX + rowOffset - i, tileY + i) == null) {
                                        moving = false;
                                        rowOffset = -1;
                                        scene.resetPending = true;

                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // raise both rows of the platform by two pixels
                        for (int i = 0; i < 2; i++) {
                            Actor e;

                            for (; true; rowOffset++) {
                                if ((e = scene.findEntityAt(32 + i, tileX + rowOffset, tileY + i)) != null) {
                                    e.posY -= 2;

                                    if (i == 1 && rowOffset == 0) {
                                        if (e.posY % TileMap.tileH >= TileMap.tileH - 2) {
                                            playerNearby = true;
                                            flaggedOwner = index;
                                        } else if (flaggedOwner == index) {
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

                        if (DrawUtil.rectsIntersect(boxes[lift.index][1], boxes[lift.index][2], boxes[lift.index][3], boxes[lift.index][4], boxes[scene.hero.index][1], boxes[scene.hero.index][2], boxes[scene.hero.index][3], boxes[scene.hero.index][4])) {
                            scene.hero.posY -= 2;
                            scene.hero.refreshPosition();
                        }

                        lift.refreshPosition();

                        ticks++;

                        if (ticks >= TileMap.tileH / 2) {
                            pending = false;
                            ticks = 0;
                            rowOffset = -1;
                        }
                    }
                } else if (moving || pending) {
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

                        if (pending) {
                            tileX--;
                        }
                    }
                }
                break;
        }

        switch (type) {
            case 55:
            case 51:
            case 54:
            case 45:
            case 56:
            case 57:
            case 49:
            case 46:
            {
                if (fillBox(buf, 2) > 0) {
                    if (DrawUtil.rectsIntersect(buf[0], buf[1], buf[2], buf[3], boxes[scene.hero.index][1], boxes[scene.hero.index][2], boxes[scene.hero.index][3], boxes[scene.hero.index][4])) {
                        if (type == 56) {
                            scene.hero.takeDamage(-((cooldown * scene.sceneConfig[scene.checkpointId][1]) / 10), scene.hero.state % 2 == 0 ? 1 : -1, 0);
                        } else {
                            scene.hero.takeDamage(-((cooldown * scene.sceneConfig[scene.checkpointId][1]) / 10), posX > scene.hero.posX ? -1 : 1, 0);
                        }
                    }
                }
                break;
            }
            case 58:
            {
                for (int m = 0; m < hitBoxes.length; m++) {
                    if (DrawUtil.rectsIntersect(hitBoxes[m][0], hitBoxes[m][1], hitBoxes[m][2], hitBoxes[m][3], boxes[scene.hero.index][1], boxes[scene.hero.index][2], boxes[scene.hero.index][3], boxes[scene.hero.index][4])) {
                        scene.hero.takeDamage(-((cooldown * scene.sceneConfig[scene.checkpointId][1]) / 10), posX > scene.hero.posX ? -1 : 1, 0);

                        break;
                    }
                }
                break;
            }
        }

        hitCooldown -= hitCooldown > 0 ? 1 : 0;
    }

    public final void interact(int x, int y, int w, int h) {
        if (hitCooldown > 0) {
            return;
        }

        boolean flag = false;

        if (type == 46) {
            flag = true;
        } else if (type == 56) {
            if (state == 0) {
                flag = true;
                moving = true;
                scene.addSpawnRecord(new int[] {type, posX, posY, 2});
                setState(1);
            } else if (state == 5) {
                flag = true;
                moving = true;
                scene.addSpawnRecord(new int[] {type, posX, posY, -1});
                setState(6);
            }
        } else if (type == 48) {
            switch (state) {
                case 0:
                    setState(9);
                    break;

                case 1:
                case 2:
                    setState(10);
                    break;

                case 3:
                    setState(11);
                    break;

                case 4:
                case 5:
                    setState(12);
                    break;

                case 6:
                    setState(13);
                    break;

                case 7:
                case 8:
                    setState(14);
                    break;
            }

            scene.startShake(0, 8, true);
        } else if (type == 47) {
            switch (state) {
                case 0:
                case 2:
                    flag = true;
                    setState(8);
                    break;

                case 1:
                case 3:
                    flag = true;
                    setState(9);
                    break;

                case 4:
                case 5:
                    flag = true;
                    setState(10);
                    break;

                case 6:
                case 7:
                    flag = true;
                    setState(11);
                    break;
            }

            refreshPosition();
            scene.startShake(0, 8, true);
            scene.addSpawnRecord(new int[] {type, posX, posY, -1});
        } else if (type == 59 && !activated) {
            if (state == 0) {
                activated = true;
                pending = true;
                setState(7);
            } else if (state == 1) {
                activated = true;
                moving = true;
                setState(5);
            } else if (state == 2) {
                activated = true;
                moving = true;
                setState(6);
            }

            ScriptExecutor.runScriptWith4(8, scene.sceneId, 18, posX / TileMap.tileW, posY / TileMap.tileH);

            if (moving) {
                scene.resetPending = false;
            }

            if (state == 2 || state == 3) {
                scene.hero.setState(0 + scene.hero.state % 2);
                scene.hero.savedFrame = 2;
            }
        }

        if (flag) {
            scene.addEffect(0, x + w / 2, y + h / 2);
        }
    }
}
