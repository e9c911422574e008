package com;

import engine2.AnimationSet;
import engine2.TileMap;
import util.DrawUtil;

public final class Enemy extends Actor {

    public int hp;
    public int exp;
    public int attack;
    public int defense;
    public int speed;
    public int aiMode;
    public int tile;
    public int waitTimer;
    public int foemanIndex;
    public boolean pendingRemoval;
    public boolean killed;
    public int direction;
    public int phase;
    public int walkSteps;
    public int walkLimit;
    public int walkMin;
    public int walkMax;
    public int lastX;
    public int lastY;
    public int sightRange;
    public int attackRange;
    public int dodgeDir;
    public int dodgeSteps;
    public int projectileSlot;
    public int projectileDrop;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    public int hitCooldown;

    public Enemy(AnimationSet animationSet, int id, boolean active) {
        super(animationSet, id, active);
    }

    public final void init() {
        foemanIndex = getFoemanIndex();
        hp = GameScene.shortRecords[foemanIndex][0];
        exp = GameScene.shortRecords[foemanIndex][3];
        attack = GameScene.shortRecords[foemanIndex][1];
        defense = GameScene.shortRecords[foemanIndex][2];
        speed = GameScene.shortRecords[foemanIndex][8] * 100 / 100;
        walkMin = GameScene.shortRecords[foemanIndex][4] * TileMap.tileW;
        walkMax = GameScene.shortRecords[foemanIndex][5] * TileMap.tileW;
        sightRange = GameScene.shortRecords[foemanIndex][6] * TileMap.tileW;
        attackRange = GameScene.shortRecords[foemanIndex][7] * TileMap.tileW;
        if(GameScene.hero.canUseWeapon) {
            if(actorId == 13)
                defense -= 185;
            else
                defense -= (defense / 10) * 6;
        }
        if(GameScene.checkpointId > 0 || GameScene.loadPhase == 2) {
            int level = GameScene.loadPhase != 2 ? GameScene.checkpointId : GameScene.currentStageIndex + 1;
            hp = (hp * GameScene.sceneCameraInfo[level][0]) / 10;
            attack = (attack * GameScene.sceneCameraInfo[level][1]) / 10;
            defense = (defense * GameScene.sceneCameraInfo[level][2]) / 10;
            exp = (exp * (GameScene.sceneCameraInfo[level][3] & 0xff)) / 100;
        }
        direction = 1;
        aiMode = 2;
        projectileSlot = -1;
        if(actorId == 14)
            setAnim(4);
        else
        if(actorId == 16)
            return;
        else
        if(actorId != 17 || ((animCode - animCode % 2) != 8))
            setAnim(2 + animCode % 2);
    }

    public final void update() {
        if(pendingRemoval) {
            destroy();
            return;
        }
        if(GameScene.timerRunning)
            return;
        if(GameScene.fadeOut)
            return;
        if(GameScene.textPanelOpen)
            return;
        int baseAnim = animCode - animCode % 2;
        boolean animDone = advanceAnim(true);
        switch(actorId) {
        case 9: {
            if(baseAnim == 10) {
                if(animDone)
                    setAnim(2 + animCode % 2);
                break;
            }
            int dodgeAnim;
            if(baseAnim == 2 && aiMode == 2 && DrawUtil.randomBetween(0, 100) > 40 && (dodgeAnim = GameScene.hero.findEffectHit(cells[index][1], cells[index][2], cells[index][3], cells[index][4])) > -1) {
                setAnim(10 + dodgeAnim);
                break;
            }
            act(animDone, 8);
            break;
        }

        case 10:
            if(dodgeSteps > 0) {
                x += animCode % 2 == 0 ? speed : -speed;
                tile = TileMap.getTile(x, y);
                // tile 2 and tiles 100..104 are walkable
                if(tile != 2 && (tile < 100 || tile > 104))
                    x -= animCode % 2 == 0 ? speed : -speed;
                dodgeSteps--;
                break;
            }
            if(baseAnim == 4 && (frame == 1 || frame == 2)) {
                x += ((animCode % 2 == 0 ? -1 : 1) * TileMap.tileW);
                tile = TileMap.getTile(x, y);
                if(tile != 2 && (tile < 100 || tile > 104) || findBlocker(GameScene.interactIds, x - 20, cells[index][2], 40, cells[index][4]) > -1) {
                    // snap back to the edge of the tile
                    if(animCode % 2 == 0)
                        x += TileMap.tileW - x % TileMap.tileW;
                    else
                        x -= x % TileMap.tileW + 1;
                }
            }
            act(animDone, 8);
            if(animDone && baseAnim == 4)
                dodgeSteps = (TileMap.tileW * 3) / speed;
            break;

        case 11:
            if(projectileSlot > -1) {
                GameScene.effectSlots[projectileSlot][2] += GameScene.effectSlots[projectileSlot][0] % 2 == 0 ? -12 : 12;
                GameScene.effectSlots[projectileSlot][5]++;
                if(GameScene.effectSlots[projectileSlot][5] == 10)
                    GameScene.effectSlots[projectileSlot][0] = 1 - GameScene.effectSlots[projectileSlot][0];
                if(DrawUtil.intersects(GameScene.effectSlots[projectileSlot][2] - 10, GameScene.effectSlots[projectileSlot][3] - 10, 21, 21, cells[GameScene.hero.index][1], cells[GameScene.hero.index][2], cells[GameScene.hero.index][3], cells[GameScene.hero.index][4])) {
                    GameScene.hero.takeDamage(attack, x > GameScene.hero.x ? -1 : 1, 0);
                } else
                if(GameScene.effectSlots[projectileSlot][2] - TileMap.viewX > 320 || GameScene.effectSlots[projectileSlot][2] - TileMap.viewX < 0) {
                    GameScene.effectSlots[projectileSlot][4] = 1;
                    projectileSlot = -1;
                }
            }
            if(dodgeSteps > 0) {
                x += dodgeDir * speed;
                tile = TileMap.getTile(x, y);
                if(tile != 2 && (tile < 100 || tile > 104)) {
                    x -= dodgeDir * speed;
                    dodgeDir = -dodgeDir;
                }
                dodgeSteps--;
                break;
            }
            act(animDone, 8);
            if(baseAnim == 4 || baseAnim == 10) {
                if(animDone) {
                    dodgeSteps = (TileMap.tileW * 2) / speed;
                    dodgeDir = DrawUtil.randomBetween(0, 100) >= 50 ? 1 : -1;
                    setAnim(2 + animCode % 2);
                }
                if(projectileSlot == -1 && countNearby(sightBox, 2) > 0)
                    projectileSlot = spawnProjectile(0 + animCode % 2, sightBox[0] + sightBox[2] / 2, sightBox[1] + sightBox[3] / 2);
            }
            break;

        case 12:
            if(projectileSlot > -1) {
                GameScene.effectSlots[projectileSlot][2] += GameScene.effectSlots[projectileSlot][0] % 2 == 0 ? -12 : 12;
                if(DrawUtil.intersects(GameScene.effectSlots[projectileSlot][2] - 12, GameScene.effectSlots[projectileSlot][3] - 3, 25, 6, cells[GameScene.hero.index][1], cells[GameScene.hero.index][2], cells[GameScene.hero.index][3], cells[GameScene.hero.index][4])) {
                    GameScene.hero.takeDamage(attack, x > GameScene.hero.x ? -1 : 1, 0);
                    GameScene.effectSlots[projectileSlot][4] = 1;
                    projectileSlot = -1;
                } else
                if(GameScene.effectSlots[projectileSlot][2] - TileMap.viewX > 320 || GameScene.effectSlots[projectileSlot][2] - TileMap.viewX < 0) {
                    GameScene.effectSlots[projectileSlot][4] = 1;
                    projectileSlot = -1;
                }
            }
            if(dodgeSteps > 0) {
                x += dodgeDir * speed;
                tile = TileMap.getTile(x, y);
                if(tile != 2 && (tile < 100 || tile > 104)) {
                    x -= dodgeDir * speed;
                    dodgeDir = -dodgeDir;
                }
                dodgeSteps--;
                break;
            }
            act(animDone, 8);
            if(baseAnim == 4 || baseAnim == 12) {
                if(animDone) {
                    dodgeSteps = (TileMap.tileW * 2) / speed;
                    dodgeDir = DrawUtil.randomBetween(0, 100) >= 50 ? 1 : -1;
                    setAnim(2 + animCode % 2);
                }
                if(projectileSlot == -1 && countNearby(sightBox, 2) > 0)
                    projectileSlot = spawnProjectile(2 + animCode % 2, sightBox[0] + sightBox[2] / 2, sightBox[1] + sightBox[3] / 2);
            }
            break;

        case 13:
            if(baseAnim == 6) {
                if(animDone) {
                    pendingRemoval = true;
                }
                break;
            }
            act(animDone, 8);
            if(baseAnim == 4 && (frame >= 1 && frame <= 3)) {
                x += animCode % 2 == 0 ? -4 : 4;
                tile = TileMap.getTile(x, y);
                if(tile != 2 && (tile < 100 || tile > 104))
                    x -= animCode % 2 == 0 ? -4 : 4;
            }
            break;

        case 14:
            switch(animCode) {
            case 0:
            case 1:
            case 2:
            case 3:
                // drop down to the target height, then fly sideways
                if(phase == 0) {
                    y += speed;
                    if(y >= targetY) {
                        y = targetY;
                        phase = 1;
                    }
                } else {
                    x += (animCode % 2 == 0 ? -1 : 1) * speed;
                }
                if(!DrawUtil.intersects(x - TileMap.viewX - 10, y - TileMap.viewY - 10, 20, 20, 0, 0, 320, 240))
                    pendingRemoval = true;
                break;

            case 4:
                if(y <= GameScene.hero.y && y >= GameScene.hero.y - 120 && x - sightRange < GameScene.hero.x && x + sightRange > GameScene.hero.x) {
                    phase = 0;
                    startX = x;
                    startY = y;
                    targetX = GameScene.hero.x;
                    targetY = GameScene.hero.y - TileMap.tileH;
                    setAnim(x > GameScene.hero.x ? 0 : 1);
                }
                break;

            case 5:
                if(animDone) {
                    setFrame(frameCount() - 1);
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
            switch(animCode) {
            case 0:
            case 1:
                if(phase == 0) {
                    waitTimer--;
                    if(Math.abs(x - GameScene.hero.x) < 160 && waitTimer < 0) {
                        phase = 1;
                        startX = x;
                        startY = y;
                        targetX = GameScene.hero.x;
                        targetY = GameScene.hero.y - TileMap.tileH;
                        setAnim(x > GameScene.hero.x ? 0 : 1);
                    }
                    break;
                }
                lastX = x;
                lastY = y;
                // move along the line from the start point to the target, stepping on the longer axis
                if(Math.abs(targetX - startX) > Math.abs(targetY - startY)) {
                    x += (targetX > startX ? 1 : -1) * speed;
                    if(targetX > startX && x > targetX || targetX < startX && x < targetX)
                        x = targetX;
                    y = DrawUtil.interpolateY(x, startX, startY, targetX, targetY);
                } else {
                    y += (targetY > startY ? 1 : -1) * speed;
                    if(targetY > startY && y > targetY || targetY < startY && y < targetY)
                        y = targetY;
                    x = DrawUtil.interpolateX(y, startX, startY, targetX, targetY);
                }
                if(x / speed == targetX / speed && y / speed == targetY / speed) {
                    x = targetX;
                    y = targetY;
                    phase = 0;
                    waitTimer = DrawUtil.randomBetween(30, 60);
                    break;
                }
                GameScene.addEffect(9, lastX, lastY);
                break;

            case 2:
            case 3:
                if(animDone) {
                    setFrame(frameCount() - 1);
                    pendingRemoval = true;
                }
                break;

            default:
                break;
            }
            break;

        case 17:
            if(baseAnim == 6) {
                if(animDone) {
                    pendingRemoval = true;
                    setFrame(frameCount() - 1);
                }
                break;
            }
            if(baseAnim == 8) {
                if(y == GameScene.hero.y && x - attackRange < GameScene.hero.x && x + attackRange > GameScene.hero.x) {
                    setAnim(10 + animCode % 2);
                    updateSprite();
                }
                break;
            }
            if(baseAnim == 10) {
                if(animDone) {
                    setAnim(2 + animCode % 2);
                }
                updateSprite();
                break;
            }
            act(animDone, 8);
            break;

        case 18:
            if(projectileSlot > -1) {
                GameScene.effectSlots[projectileSlot][2] += GameScene.effectSlots[projectileSlot][0] % 2 == 0 ? -6 : 6;
                GameScene.effectSlots[projectileSlot][3] += (projectileDrop < 0 ? -1 : 1) * 6 + (projectileDrop < 0 ? 0 : projectileDrop);
                projectileDrop++;
                if(DrawUtil.intersects(GameScene.effectSlots[projectileSlot][2] - 12, GameScene.effectSlots[projectileSlot][3] - 3, 25, 6, cells[GameScene.hero.index][1], cells[GameScene.hero.index][2], cells[GameScene.hero.index][3], cells[GameScene.hero.index][4])) {
                    GameScene.hero.takeDamage(attack, x > GameScene.hero.x ? -1 : 1, 0);
                    GameScene.effectSlots[projectileSlot][4] = 1;
                    projectileSlot = -1;
                } else
                if(GameScene.effectSlots[projectileSlot][2] - TileMap.viewX > 320 || GameScene.effectSlots[projectileSlot][2] - TileMap.viewX < 0) {
                    GameScene.effectSlots[projectileSlot][4] = 1;
                    projectileSlot = -1;
                }
            }
            if(baseAnim == 6) {
                if(animDone) {
                    pendingRemoval = true;
                    setFrame(frameCount() - 1);
                }
                break;
            }
            if(dodgeSteps > 0) {
                x += dodgeDir * speed;
                tile = TileMap.getTile(x, y);
                if(tile != 2 && (tile < 100 || tile > 104)) {
                    x -= dodgeDir * speed;
                    dodgeDir = -dodgeDir;
                }
                dodgeSteps--;
                break;
            }
            act(animDone, sightRange);
            if(baseAnim == 4) {
                if(animDone) {
                    dodgeSteps = (TileMap.tileW * 2) / speed;
                    dodgeDir = DrawUtil.randomBetween(0, 100) >= 50 ? 1 : -1;
                    setAnim(2 + animCode % 2);
                }
                if(projectileSlot == -1 && countNearby(sightBox, 2) > 0) {
                    projectileDrop = -4;
                    projectileSlot = spawnProjectile(4 + animCode % 2, sightBox[0] + sightBox[2] / 2, sightBox[1] + sightBox[3] / 2);
                }
            }
            break;

        default:
            (new StringBuffer()).append("怪物ActorID异常 = ").append(actorId).toString();
            break;
        }
        if(lastX != x || lastY != y) {
            lastX = x;
            lastY = y;
            updateSprite();
        }
        hitCooldown -= hitCooldown > 0 ? 1 : 0;
    }

    public final void act(boolean animDone, int yRange) {
        switch(animCode - animCode % 2) {
        case 0:
            return;

        case 2:
            if(y + yRange >= GameScene.hero.y && y - yRange <= GameScene.hero.y && x - sightRange < GameScene.hero.x && x + sightRange > GameScene.hero.x) {
                if(x - GameScene.hero.x < attackRange && x - GameScene.hero.x > -attackRange) {
                    if(actorId == 9 && DrawUtil.randomBetween(0, 100) >= 50)
                        setAnim(x > GameScene.hero.x ? 10 : 11);
                    else
                    if(actorId == 12 && aiMode == 2 && DrawUtil.randomBetween(0, 100) >= 50)
                        setAnim(x > GameScene.hero.x ? 12 : 13);
                    else
                    if(actorId == 11 && aiMode == 2 && DrawUtil.randomBetween(0, 100) >= 50)
                        setAnim(x > GameScene.hero.x ? 10 : 11);
                    else
                        setAnim(x > GameScene.hero.x ? 4 : 5);
                } else {
                    // hero in sight: walk towards him
                    direction = x > GameScene.hero.x ? -1 : 1;
                    x += direction * speed;
                    tile = TileMap.getTile(x, y);
                    if(tile != 2 && (tile < 100 || tile > 104) || findBlocker(GameScene.interactIds, x - 20, cells[index][2], 40, cells[index][4]) > -1)
                        x -= direction * speed;
                }
            } else {
                // patrol, turning around after a random distance or at an obstacle
                x += direction * speed;
                walkSteps++;
                tile = TileMap.getTile(x, y);
                if(walkSteps >= walkLimit || tile != 2 && (tile < 100 || tile > 104) || findBlocker(GameScene.interactIds, x - 10, cells[index][2], 20, cells[index][4]) > -1) {
                    x -= direction * speed;
                    direction = -direction;
                    walkSteps = 0;
                    walkLimit = DrawUtil.randomInclusive(walkMin, walkMax);
                    if(actorId != 12)
                        setAnim(direction == -1 ? 2 : 3);
                }
            }
            if((animCode - animCode % 2) == 2 && (direction == -1 && animCode % 2 != 0 || direction == 1 && animCode % 2 != 1) && actorId != 12) {
                setAnim(direction == -1 ? 2 : 3);
                return;
            }
            break;

        case 4:
            if(countNearby(hitBox, 2) > 0 && DrawUtil.intersects(hitBox[0], hitBox[1], hitBox[2], hitBox[3], cells[GameScene.hero.index][1], cells[GameScene.hero.index][2], cells[GameScene.hero.index][3], cells[GameScene.hero.index][4]))
                GameScene.hero.takeDamage(attack, x > GameScene.hero.x ? -1 : 1, 0);
            if(animDone) {
                setAnim(2 + animCode % 2);
                return;
            }
            break;

        case 6:
            if(animDone) {
                setAnim(2 + animCode % 2);
                return;
            }
            break;

        case 8:
            if(animDone)
                pendingRemoval = true;
            break;

        default:
            break;
        }
    }

    public final void destroy() {
        if(projectileSlot > -1)
            GameScene.effectSlots[projectileSlot][4] = 1;
        GameScene.queueRemoval(index);
    }

    public final void onHit(int heroAttack, int hitKind, int hitX, int hitY, int hitW, int hitH) {
        if(hitCooldown > 0)
            return;
        if(killed)
            return;
        if(actorId == 14) {
            setAnim(5);
            GameScene.addEffect(0, hitX + hitW / 2, hitY + hitH / 2);
            if(GameScene.loadPhase == 2)
                GameScene.addTime(5, true, x, cells[index][2] - TileMap.tileH / 2);
            killed = true;
            cells[index][0] = -1;
        } else {
            int atk = (heroAttack * 30) / defense;
            (new StringBuffer()).append("atk = ").append(atk).toString();
            (new StringBuffer()).append("heroAtk").append(heroAttack).toString();
            (new StringBuffer()).append("defend = ").append(defense).toString();
            int base = DrawUtil.randomBetween(atk - atk / 20, atk + atk / 20);
            int damage = DrawUtil.randomBetween(0, 100) > GameScene.hero.throwRange ? base : base + base / 2;
            (new StringBuffer()).append("atk = ").append(damage).toString();
            if(GameScene.loadPhase == 2)
                damage += (damage / 10) * 3;
            if(actorId == 13) {
                hp -= damage;
            } else
            if(actorId == 9 && (animCode - animCode % 2) == 10) {
                damage /= 10;
                hp -= damage;
            } else {
                hp -= damage;
                if(hp > 0) {
                    dodgeSteps = 0;
                    setAnim(6 + (x > GameScene.hero.x ? 0 : 1));
                    // knockback away from the hero
                    x += (x > GameScene.hero.x ? 1 : -1) * speed;
                    tile = TileMap.getTile(x, y);
                    if(tile != 2 && (tile < 100 || tile > 104))
                        x -= (x > GameScene.hero.x ? 1 : -1) * speed;
                }
            }
            if(hp <= 0) {
                killed = true;
                dodgeSteps = 0;
                cells[index][0] = -1;
                GameScene.hero.gainExp(exp);
                if(actorId == 13) {
                    setAnim(6 + (x > GameScene.hero.x ? 0 : 1));
                    GameScene.addEffect(6, x, y);
                } else
                if(actorId == 16)
                    setAnim(2 + (x > GameScene.hero.x ? 0 : 1));
                else
                if(actorId != 17 && actorId != 18) {
                    setAnim(8 + (x > GameScene.hero.x ? 0 : 1));
                    GameScene.addEffect(6, x, y);
                } else {
                    setAnim(6 + (x > GameScene.hero.x ? 0 : 1));
                }
                if(GameScene.loadPhase == 2 && GameScene.heroJustEntered)
                    GameScene.addTime(5, true, x, cells[index][2] - TileMap.tileH / 2);
            }
            hitCooldown = 3;
            GameScene.addFloatingText(0, damage, hitX + hitW / 2, hitY + hitH / 2, hitW / 2, hitH / 2);
            GameScene.addEffect(0, hitX + hitW / 2, hitY + hitH / 2);
            if(actorId != 16)
                GameScene.addEffect((animCode % 2 == 1 ? 2 : 1) + DrawUtil.randomInclusive(0, 1) * 2, animCode % 2 == 0 ? cells[index][1] : cells[index][1] + cells[index][3], cells[index][2] + cells[index][4] / 3);
        }
        if(hp <= 0) {
            // roll for an item drop
            int roll = DrawUtil.randomBetween(0, 100);
            (new StringBuffer()).append(GameScene.hero.bombCount).append(" = ").append(GameScene.scratchBytesB[GameScene.hero.skinIndex[0][0]]).toString();
            if(roll >= 45) {
                int item;
                if(roll >= 98)
                    item = 6;
                else
                if(roll >= 96)
                {
                    if(GameScene.scratchBytesB[GameScene.hero.skinIndex[0][0]] > 2 && GameScene.hero.bombCount >= GameScene.scratchBytesB[GameScene.hero.skinIndex[0][0]] - 2)
                        item = 6;
                    else
                        item = 4;
                } else
                if(roll >= 94)
                {
                    if(GameScene.scratchBytesB[GameScene.hero.weaponIndex[0][0]] > 2 && GameScene.hero.arrowCount >= GameScene.scratchBytesB[GameScene.hero.weaponIndex[0][0]] - 2)
                        item = 6;
                    else
                        item = 5;
                } else
                if(roll == 93)
                    item = 7;
                else
                    item = 11;
                GameScene.addItemDrop(item, cells[index][1] + cells[index][3] / 2, cells[index][2] + cells[index][4] / 2);
            }
        }
    }

    public final int spawnProjectile(int type, int startPosX, int startPosY) {
        for(int slot = 0; slot < GameScene.effectSlots.length; slot++)
            if(GameScene.effectSlots[slot][0] == -1)
            {
                GameScene.effectSlots[slot][0] = type;
                GameScene.effectSlots[slot][1] = 0;
                GameScene.effectSlots[slot][2] = startPosX;
                GameScene.effectSlots[slot][3] = startPosY;
                GameScene.effectSlots[slot][4] = 0;
                GameScene.effectSlots[slot][5] = 0;
                return slot;
            }

        return -1;
    }

    public final int getFoemanIndex() {
        switch(actorId) {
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
        (new StringBuffer()).append("getFoemanIndex in actorID Error :").append(actorId).toString();
        return -1;
    }
}
