/*
 * Runs the commands and conditions of a script system by turning numeric ids, plus a Vector of
 * Integer or String parameters, into changes on the shared scene, map, hero and boss state.
 * executeCommand stores the command id and applies its immediate effects. Commands that span
 * several frames also clear the static ready flag and fill the shared wait, target and movement
 * fields. Each later call to tick advances the command whose id was last stored, until that
 * command sets ready back to true; isReady reports the flag. checkCondition answers script tests,
 * and the to... methods convert script-side numbers into sprite types, animations, panel sequences
 * and item codes.
 */
package com;

import java.util.Vector;
import engine2.Sprite;
import engine2.TileMap;
import script.ScriptManager;
import util.Constants;
import util.DrawUtil;

public final class ScriptExecutor {

    /**
     * Id of the last command given to executeCommand. tick switches on this value, so starting a
     * new command replaces whatever tick was advancing.
     */
    private static int currentCommand;
    /**
     * One argument buffer shared by every runScript helper. Each helper clears it and refills it
     * before dispatching. It is created by the constructor, so an instance must exist before the
     * helpers are used.
     */
    private static Vector argList;
    /**
     * Starts true, so no command is pending at first. Multi-frame commands set it to false, and
     * tick sets it back to true when that command finishes.
     */
    public static boolean ready = true;
    /**
     * Countdown shared by commands 2, 30, 36 and 44. Its meaning depends on which of those
     * commands is current.
     */
    public static int waitTicks;
    public static int targetX;
    public static int targetY;
    /**
     * Sprite type followed by camera command 6, already converted by toSpriteType. The value 0
     * makes the camera follow the hero.
     */
    public static int targetIndex;
    /**
     * Camera step in pixels per tick. moveCamera divides positions by it and sets it to 0 on
     * arrival, so every camera command has to set it again.
     */
    public static int moveSpeed;
    /**
     * Ticks left before command 60 closes its text panel on its own, or before command 57
     * finishes. A value of 0 disables the text-panel auto-close.
     */
    public static int delayTicks;
    /**
     * Key mask that closes the current text panel, set by command 45. The value 0 means the
     * default mask passed to MainCanvas.isJustPressed is used; dismissing the panel resets it to
     * 0.
     */
    public static int keyMask;
    /**
     * Sprite type moved by command 29; the value 0 selects the hero branch in tick.
     */
    public static int moveSpriteIndex;
    /**
     * Pixel destination x for commands 29 and 30. Command 31 reuses it as the x of the point its
     * HUD icons fly to.
     */
    public static int destX;
    /**
     * Pixel destination y for commands 29 and 30. Command 31 reuses it as the landing y of its HUD
     * icons.
     */
    public static int destY;
    /**
     * Pixels moved per tick in commands 29 and 30. Arrival tests compare positions divided by this
     * value.
     */
    public static int moveStep;
    /**
     * Tile coordinates compared by condition 2. They are read here but assigned elsewhere.
     */
    public static int triggerTileX;
    public static int triggerTileY;
    /**
     * Sprite type last chosen by commands 30, 44 or 54. tick case 30 uses it to find its entity
     * again on every tick.
     */
    public static int scriptSpriteIndex;
    /**
     * Converted animation chosen by command 30.
     */
    public static int actionParam;
    /**
     * Scene id stored by command 32. It is not read inside this class.
     */
    public static int pendingSceneId;

    /**
     * Creates the shared argument buffer and registers this instance with ScriptManager, which the
     * static dispatch helpers rely on.
     */
    public ScriptExecutor() {
        argList = new Vector();
        ScriptManager.setExecutor(this);
    }

    // --- Dispatch helpers ---

    public static final boolean runScriptWith1(int scriptId, int a0) {
        // Wraps a single argument in an array and goes through runScriptWithArray. The helpers
        // with two and four arguments below work the same way.
        return runScriptWithArray(scriptId, new int[]{a0});
    }

    public static final boolean runScriptWith2(int scriptId, int a0, int a1) {
        return runScriptWithArray(scriptId, new int[]{a0, a1});
    }

    public static final boolean runScriptWith4(int scriptId, int a0, int a1, int a2, int a3) {
        return runScriptWithArray(scriptId, new int[]{a0, a1, a2, a3});
    }

    /**
     * Boxes each int into an Integer and appends it in order, after first removing the previous
     * call's arguments. For example, {3, 7} reaches dispatch as [3, 7]. The result is whatever
     * ScriptManager.dispatch returns.
     */
    public static final boolean runScriptWithArray(int scriptId, int[] args) {
        argList.removeAllElements();
        for (int i = 0; i < args.length; ++i) {
            argList.addElement(new Integer(args[i]));
        }
        return ScriptManager.dispatch(scriptId, argList);
    }

    /**
     * Dispatches with an empty argument list. The buffer is still cleared, so arguments from an
     * earlier call never leak into this one.
     */
    public static final boolean runScript(int scriptId) {
        argList.removeAllElements();
        return ScriptManager.dispatch(scriptId, argList);
    }

    /**
     * Advances the command that executeCommand last stored by one frame. Ids with no per-frame
     * work fall through to an empty case.
     */
    public static final void tick() {
        switch (currentCommand) {
            case 0:
                break;

            case 1:
                break;

            // Plain wait for command 2. With waitTicks = 3, ticks one to three count down to 0 and
            // the fourth tick sets ready. The wait therefore lasts one tick more than its value.
            case 2: {
                if (waitTicks > 0) {
                    --waitTicks;
                    break;
                }
                ready = true;
                break;
            }

            case 3:
            case 60: {
                // Text panel paging. When keyMask is 0, or before the last page, the default mask
                // turns the page. A nonzero keyMask always works and is the only key that closes
                // the last page.
                boolean dismiss = false;
                if ((keyMask == 0 || GameScene.textPage < GameScene.textPageCount - 1)
                        && MainCanvas.isJustPressed(32784)
                        || keyMask > 0 && MainCanvas.isJustPressed(keyMask)) {
                    // A press on the last page resets the page and closes the panel; any earlier
                    // press moves to the next page. For example, with textPageCount = 3, presses
                    // go from page 0 to 1 to 2, and the third press closes.
                    if (GameScene.textPage >= GameScene.textPageCount - 1) {
                        GameScene.textPage = 0;
                        dismiss = true;
                        // When the panel was waiting for mask 512, closing it also sets the hero's
                        // rotation flag.
                        if (keyMask == 512) {
                            GameScene.hero.rotation = true;
                        }
                    } else {
                        ++GameScene.textPage;
                    }
                }
                // Auto-close for command 60. The panel closes only when delayTicks steps from 1
                // down to 0, so a starting value of 0 leaves the panel waiting for a key.
                if (delayTicks > 0) {
                    --delayTicks;
                    if (delayTicks == 0) {
                        dismiss = true;
                    }
                }
                // Closing clears keyMask so the next panel falls back to the default key, releases
                // ready, resets the panel sprite to sequence 0 and zeroes the hero's dropTimer.
                if (dismiss) {
                    keyMask = 0;
                    ready = true;
                    GameScene.textPanelOpen = false;
                    GameScene.textPanelSprite.selectSequence(0);
                    GameScene.hero.dropTimer = 0;
                }
                break;
            }

            case 4:
                break;

            case 5:
                break;

            case 6: {
                // The target is recomputed every tick, so the camera keeps following a moving
                // entity. For the hero it aims two tiles left and three tiles down; for any other
                // entity it subtracts (160, 120). The entity lookup result is used without a null
                // check.
                if (targetIndex == 0) {
                    targetX = GameScene.hero.posX - TileMap.tileW * 2;
                    targetY = GameScene.hero.posY + TileMap.tileH * 3;
                } else {
                    GameScene.scriptTarget = GameScene.findEntityByType(targetIndex);
                    targetX = GameScene.scriptTarget.posX - 160;
                    targetY = GameScene.scriptTarget.posY - 120;
                }
                // The command ends on the first tick on which moveCamera reports that there is
                // nothing left to scroll.
                if (moveCamera(targetX, targetY)) {
                    ready = true;
                }
                break;
            }

            case 7:
                break;

            case 8:
                break;

            case 9:
                break;

            case 10:
                break;

            case 11:
                break;

            case 12:
                break;

            case 13:
                break;

            case 14: {
                // Command 14 uses the fixed pixel target that executeCommand worked out from tile
                // coordinates.
                if (moveCamera(targetX, targetY)) {
                    ready = true;
                }
                break;
            }

            case 15:
                break;

            case 16:
                break;

            case 17:
                break;

            case 18:
                break;

            case 19: {
                // Keeps the view on the hero: one tile left or right depending on sceneDirty, and
                // three tiles higher when lowViewport is set. This repeats until the hero's action
                // group drops to 0.
                TileMap.centerView(GameScene.sceneDirty ? GameScene.hero.posX - TileMap.tileW * 1 : GameScene.hero.posX + TileMap.tileW * 1, GameScene.lowViewport ? GameScene.hero.posY - TileMap.tileH * 3 : GameScene.hero.posY);
                if (GameScene.hero.getActionGroup() == 0) {
                    ready = true;
                    // Keeps the parity of the current sequence, so sequence 2 becomes 20 and
                    // sequence 3 becomes 21.
                    GameScene.hero.selectSequence(20 + GameScene.hero.sequence % 2);
                    break;
                }
                break;
            }

            case 20:
                break;

            case 21:
                // Command 21 finishes only once the hero's x reaches the map's full pixel width.
                if (GameScene.hero.posX >= TileMap.mapPixelW) {
                    ready = true;
                }
                break;

            case 22:
                break;

            case 23:
                break;

            case 24:
                break;

            case 25: {
                // Waits for the fade that command 25 started at fadeStep 10 to count down to 0.
                if (GameScene.fadeStep == 0) {
                    ready = true;
                }
                break;
            }

            case 26:
                break;

            case 27:
                break;

            case 28:
                break;

            case 29: {
                // Hero branch of command 29. x steps toward destX, and y always steps down by
                // moveStep.
                if (moveSpriteIndex == 0) {
                    if (GameScene.hero.posX > destX) {
                        GameScene.hero.posX -= moveStep;
                    } else {
                        GameScene.hero.posX += moveStep;
                    }
                    // Off tile 6, y is snapped back to the top of its tile row plus 4. For
                    // example, with tileH = 16, posY 36 plus a step of 4 gives 40, which snaps to
                    // 32 and then 36, so the hero stays on its row. On tile 6 the hero keeps
                    // sinking.
                    if (TileMap.getTile(GameScene.hero.posX, GameScene.hero.posY) == 6) {
                        GameScene.hero.posY += moveStep;
                    } else {
                        // snap to the tile row below, plus a small offset
                        GameScene.hero.posY += moveStep;
                        GameScene.hero.posY -= GameScene.hero.posY % TileMap.tileH;
                        GameScene.hero.posY += 4;
                    }
                    // Arrival is tested in moveStep-sized buckets, and x is then snapped to the
                    // exact value. For example, with moveStep 4, destX 40 and posX 38, the next
                    // step gives 42; 42/4 equals 40/4 = 10, so posX becomes 40.
                    if (GameScene.hero.posX / moveStep == destX / moveStep) {
                        ready = true;
                        GameScene.hero.posX = destX;
                        GameScene.hero.selectSequence(0 + GameScene.hero.sequence % 2);
                        // After the snap, the sequence returns to 0 or 1 with the same parity.
                        // canPickUp becomes true if a slide item is found one tile above the
                        // hero's final position.
                        GameScene.hero.canPickUp = Actor.findFirstAt(GameScene.slideItemIds, GameScene.hero.posX, GameScene.hero.posY - TileMap.tileH) > -1;
                    }
                    GameScene.hero.updateOverlay(4);
                    GameScene.hero.refreshState();
                    // Recenters the view like case 19, raised another 4 pixels when heroBobEnabled
                    // is set.
                    TileMap.centerView(GameScene.sceneDirty ? GameScene.hero.posX - TileMap.tileW * 1 : GameScene.hero.posX + TileMap.tileW * 1, GameScene.lowViewport ? GameScene.hero.posY - TileMap.tileH * 3 - (GameScene.heroBobEnabled ? 4 : 0) : GameScene.hero.posY);
                    break;
                }
                // Any other entity moves on both axes, and each axis is clamped at its target so
                // it never overshoots. An axis already on target stays there, because the else
                // branch adds the step and the clamp pulls it back. The command ends when both
                // axes share destX's and destY's moveStep bucket.
                Actor actor = GameScene.findEntityByType(moveSpriteIndex);
                if (actor.posX > destX) {
                    actor.posX -= moveStep;
                    if (actor.posX < destX) {
                        actor.posX = destX;
                    }
                } else {
                    actor.posX += moveStep;
                    if (actor.posX > destX) {
                        actor.posX = destX;
                    }
                }
                if (actor.posY > destY) {
                    actor.posY -= moveStep;
                    if (actor.posY < destY) {
                        actor.posY = destY;
                    }
                } else {
                    actor.posY += moveStep;
                    if (actor.posY > destY) {
                        actor.posY = destY;
                    }
                }
                if (actor.posX / moveStep == destX / moveStep
                        && actor.posY / moveStep == destY / moveStep) {
                    ready = true;
                }
                break;
            }

            case 30: {
                // Second phase of command 30. Once the walk has set waitTicks to 5, this counts
                // down and releases ready on the tick it reaches 0. The walk below runs only while
                // waitTicks is 0.
                if (waitTicks > 0) {
                    --waitTicks;
                    if (waitTicks == 0) {
                        ready = true;
                    }
                    break;
                }
                // The entity is looked up again every tick, and only x moves. On arrival x is
                // snapped to destX, the sequence is reset with the same parity, effect 7 is placed
                // on the entity, and the 5-tick wait begins.
                GameScene.scriptTarget = GameScene.findEntityByType(scriptSpriteIndex);
                if (GameScene.scriptTarget.posX > destX) {
                    GameScene.scriptTarget.posX -= moveStep;
                } else {
                    GameScene.scriptTarget.posX += moveStep;
                }
                if (GameScene.scriptTarget.posX / moveStep == destX / moveStep) {
                    waitTicks = 5;
                    GameScene.scriptTarget.posX = destX;
                    GameScene.scriptTarget.selectSequence(0 + GameScene.scriptTarget.sequence % 2);
                    GameScene.addEffect(7, GameScene.scriptTarget.posX, GameScene.scriptTarget.posY);
                    // The casts follow command 28's spawning: dataIndex 42 is created as a Prop
                    // and 66 as a Boss.
                    switch (GameScene.scriptTarget.dataIndex) {
                        case 42:
                            ((Prop) GameScene.scriptTarget).state = 2;
                            break;
                        case 66:
                            ((Boss) GameScene.scriptTarget).deathDelay = 2;
                            break;
                        default:
                            break;
                    }
                }
                break;
            }

            case 31: {
                // The overlay sprite's sequence, position and frame are restored every tick. This
                // is needed because the phase-3 slot loop below borrows the same sprite for other
                // sequences.
                GameScene.overlaySprite.setSequenceAt(GameScene.hudAnimSequence, GameScene.hudX, GameScene.hudY);
                GameScene.overlaySprite.setFrame(GameScene.hudAnimFrame);
                boolean completed = GameScene.overlaySprite.nextFrame(true);
                GameScene.hudAnimFrame = GameScene.overlaySprite.frame;
                // each HUD animation uses four consecutive sequences starting at 18
                if ((GameScene.hudAnimSequence - 18) % 4 == 0) {
                    if (GameScene.hudY < 80) {
                        GameScene.hudY += 4;
                    } else {
                        ++GameScene.hudAnimSequence;
                        GameScene.hudAnimFrame = 0;
                        GameScene.overlaySprite.selectSequence(GameScene.hudAnimSequence);
                    }
                } else if ((GameScene.hudAnimSequence - 18) % 4 == 1) {
                    // In phase 1, each tick that the overlay frame reports a hit rectangle fills
                    // the first free slot (slot[0] == 0). Slot layout: [0] sequence, set to the
                    // phase-2 sequence; [1] and [2] the current point, taken as the centre of the
                    // first rectangle; [3] frame; [4] fall speed, starting at 10; [5] and [6] the
                    // start point. When all three slots are taken, further hits are dropped.
                    Actor.hitCount = GameScene.overlaySprite.checkCollision(Actor.hitRects, 4);
                    if (Actor.hitCount > 0) {
                        for (int i = 0; i < GameScene.hudIconSlots.length; ++i) {
                            if (GameScene.hudIconSlots[i][0] == 0) {
                                GameScene.hudIconSlots[i][0] = GameScene.hudAnimSequence + 1;
                                GameScene.hudIconSlots[i][1] = Actor.hitRects[0] + Actor.hitRects[2] / 2;
                                GameScene.hudIconSlots[i][2] = Actor.hitRects[1] + Actor.hitRects[3] / 2;
                                GameScene.hudIconSlots[i][3] = 0;
                                GameScene.hudIconSlots[i][4] = 10;
                                GameScene.hudIconSlots[i][5] = GameScene.hudIconSlots[i][1];
                                GameScene.hudIconSlots[i][6] = GameScene.hudIconSlots[i][2];
                                break;
                            }
                        }
                    }
                    // When the phase-1 animation completes, the HUD is hidden and the main
                    // sequence moves on to phase 2.
                    if (completed) {
                        GameScene.showHud = false;
                        ++GameScene.hudAnimSequence;
                        GameScene.hudAnimFrame = 0;
                    }
                } else if ((GameScene.hudAnimSequence - 18) % 4 == 2) {
                    // In phase 2, each icon falls with growing speed: y increases by 10, then 12,
                    // then 14, and so on. Its x is read from the straight line between its start
                    // point and (destX, destY) at its current y.
                    for (int i = 0; i < GameScene.hudIconSlots.length; ++i) {
                        if ((GameScene.hudIconSlots[i][0] - 18) % 4 == 2) {
                            GameScene.hudIconSlots[i][2] += GameScene.hudIconSlots[i][4];
                            GameScene.hudIconSlots[i][4] += 2;
                            // On reaching destY, the icon is clamped there, its sequence moves to
                            // phase 3 and its frame restarts at 0.
                            if (GameScene.hudIconSlots[i][2] >= destY) {
                                GameScene.hudIconSlots[i][2] = destY;
                                int[] hudIconSlots = GameScene.hudIconSlots[i];
                                ++hudIconSlots[0];
                                GameScene.hudIconSlots[i][3] = 0;
                            }
                            GameScene.hudIconSlots[i][1] = DrawUtil.interpolateX(GameScene.hudIconSlots[i][2], GameScene.hudIconSlots[i][5], GameScene.hudIconSlots[i][6], destX, destY);
                        }
                    }
                    // The loop stops at the first slot whose y is not destY. The main sequence
                    // therefore advances only when every slot has landed.
                    for (int i = 0; i < GameScene.hudIconSlots.length && GameScene.hudIconSlots[i][2] == destY; ++i) {
                        if (i == GameScene.hudIconSlots.length - 1) {
                            ++GameScene.hudAnimSequence;
                            GameScene.hudAnimFrame = 0;
                        }
                    }
                }
                // Separately from the main phase, each slot in phase 3 plays its own animation on
                // the shared sprite. When that animation completes, the slot is marked -1.
                for (int i = 0; i < GameScene.hudIconSlots.length; ++i) {
                    if ((GameScene.hudIconSlots[i][0] - 18) % 4 == 3) {
                        GameScene.overlaySprite.selectSequence(GameScene.hudIconSlots[i][0]);
                        GameScene.overlaySprite.setFrame(GameScene.hudIconSlots[i][3]);
                        if (GameScene.overlaySprite.nextFrame(true)) {
                            GameScene.hudIconSlots[i][0] = -1;
                            continue;
                        }
                        GameScene.hudIconSlots[i][3] = GameScene.overlaySprite.frame;
                    }
                }
                // The command ends only when every slot holds -1; the loop stops at the first slot
                // above -1. On ending, it releases the overlay sprite and the slot array and sets
                // ready.
                for (int i = 0; i < GameScene.hudIconSlots.length; ++i) {
                    if (GameScene.hudIconSlots[i][0] > -1) {
                        break;
                    }
                    if (i == GameScene.hudIconSlots.length - 1) {
                        GameScene.overlaySprite = null;
                        GameScene.hudIconSlots = null;
                        ready = true;
                        break;
                    }
                }
                break;
            }

            case 32:
                break;

            case 33:
                break;

            case 34:
                break;

            case 35:
                break;

            case 36: {
                // Countdown for commands 36 and 44. Unlike case 2, ready is set on the tick the
                // counter reaches 0, so a value of 5 ends on the fifth tick.
                if (waitTicks > 0) {
                    --waitTicks;
                    if (waitTicks == 0) {
                        ready = true;
                    }
                }
                break;
            }

            case 37:
                break;

            case 38:
                break;

            case 39:
                break;

            case 40:
                break;

            case 41:
                break;

            case 42:
                break;

            case 43:
                break;

            case 44: {
                if (waitTicks > 0) {
                    --waitTicks;
                    if (waitTicks == 0) {
                        ready = true;
                    }
                }
                break;
            }

            case 45:
                break;

            case 48:
                break;

            case 49:
                break;

            case 50:
                break;

            case 51:
                break;

            case 52:
                break;

            case 53:
                break;

            case 54:
                break;

            case 55:
                break;

            case 56: {
                // Lowers the entity of type 67 by 4 pixels per tick until its y reaches five tile
                // heights.
                GameScene.scriptTarget = GameScene.findEntityByType(67);
                if (GameScene.scriptTarget.posY < TileMap.tileH * 5) {
                    GameScene.scriptTarget.posY += 4;
                } else {
                    ready = true;
                }
                break;
            }

            case 57: {
                // After command 57's five-tick delay, a hero in sequence 2, 3, 20 or 21 is
                // switched to sequence 0 if it is right of the boss and to 1 otherwise. The
                // command then ends, six ticks after it started.
                if (delayTicks == 0) {
                    switch (GameScene.hero.sequence) {
                        case 2:
                        case 3:
                        case 20:
                        case 21:
                            if (GameScene.hero.posX > GameScene.bossActor.posX) {
                                GameScene.hero.selectSequence(0);
                            } else {
                                GameScene.hero.selectSequence(1);
                            }
                            break;
                        default:
                            break;
                    }
                    ready = true;
                    break;
                }
                --delayTicks;
                break;
            }

            default:
                break;
        }
    }

    public final void executeCommand(short commandId, Vector paramsList) {
        // The id is stored before the switch so that tick advances this command. Commands that
        // leave ready untouched are finished as far as isReady can tell. Parameters are read by
        // position, either as Integer (auto-unboxed) or as text through toString.
        currentCommand = commandId;
        switch (currentCommand) {
            case 0: {
                // Command 0 resets the hero's rotation and starts a fade-out without blocking;
                // command 1 reverses only the fade flag.
                GameScene.hero.rotationState = 0;
                GameScene.hero.rotation = false;
                GameScene.fadeOut = true;
                break;
            }

            case 1: {
                GameScene.fadeOut = false;
                break;
            }

            case 2: {
                // Blocking wait. tick releases it waitTicks + 1 ticks later.
                ready = false;
                waitTicks = (Integer) paramsList.elementAt(0);
                break;
            }

            case 3:
            case 60: {
                // Text panel. Parameter 0 picks the panel sequence through toDirection, and
                // parameter 1 is the message text.
                GameScene.spareTextA = (Integer) paramsList.elementAt(0);
                String message = paramsList.elementAt(1).toString();
                // Only the first "^" and the first "|" are replaced, by MainCanvas.textLeft and
                // MainCanvas.textRight. Both positions are found before either replacement is
                // made.
                int sep2 = message.indexOf("^");
                int sep = message.indexOf("|");
                if (sep2 > -1) {
                    message = new StringBuffer().append(message.substring(0, sep2)).append(MainCanvas.textLeft).append(message.substring(sep2 + 1, message.length())).toString();
                }
                if (sep > -1) {
                    message = new StringBuffer().append(message.substring(0, sep)).append(MainCanvas.textRight).append(message.substring(sep + 1, message.length())).toString();
                }
                GameScene.textPanelOpen = true;
                // The message is wrapped to width 300, and the result fixes the number of pages
                // computed below.
                GameScene.textLines = DrawUtil.wrapText(message, 300, true);
                GameScene.textPanelSprite.selectSequence(toDirection(GameScene.spareTextA));
                ready = false;
                // Outside scene 0, a hero in sequence 2 or 3 is put back to 0 or 1 with the same
                // parity.
                if (GameScene.sceneId > 0) {
                    switch (GameScene.hero.sequence) {
                        case 2:
                        case 3:
                            GameScene.hero.selectSequence(0 + GameScene.hero.sequence % 2);
                            break;
                        default:
                            break;
                    }
                }
                // Command 60 adds an auto-close delay (parameter 2) and a highlight value
                // (parameter 3). Command 3 has no highlight and closes only on a key press.
                if (currentCommand == 60) {
                    delayTicks = (Integer) paramsList.elementAt(2);
                    GameScene.textHighlight = (Integer) paramsList.elementAt(3);
                } else {
                    GameScene.textHighlight = 0;
                }
                GameScene.textPage = 0;
                int totalLines = GameScene.textLines.length;
                // Page count is rounded up. For example, with fontHeight 9, 31 / 10 = 3 lines per
                // page, and 7 lines give 7 / 3 = 2 full pages plus a partial one, so 3 pages.
                int linesPerPage = 31 / (Constants.fontHeight + 1);
                int pages = totalLines / linesPerPage;
                GameScene.textPageCount = pages + (totalLines % linesPerPage == 0 ? 0 : 1);
                break;
            }

            case 4: {
                // Shows parameter 0 as hint text with a timer of 30.
                GameScene.hintText = paramsList.elementAt(0).toString();
                GameScene.hintTimer = 30;
                GameScene.hintShowing = true;
                break;
            }

            case 5: {
                // Maps parameter 0 to a hit-sprite sequence. The values 7, 9 and any unlisted
                // value give sequence 0. Parameter 1 becomes the hero's dropTimer.
                int seq = 0;
                switch ((Integer) paramsList.elementAt(0)) {
                    case 0: {
                        seq = 1;
                        break;
                    }
                    case 1: {
                        seq = 2;
                        break;
                    }
                    case 2: {
                        seq = 3;
                        break;
                    }
                    case 3:
                    case 5: {
                        seq = 4;
                        break;
                    }
                    case 4: {
                        seq = 5;
                        break;
                    }
                    case 6: {
                        seq = 6;
                        break;
                    }
                    case 8: {
                        seq = 7;
                        break;
                    }
                    case 9: {
                        seq = 0;
                        break;
                    }
                    case 10: {
                        seq = 8;
                        break;
                    }
                    case 11: {
                        seq = 9;
                        break;
                    }
                    case 12: {
                        seq = 16;
                        break;
                    }
                }
                GameScene.hero.dropTimer = (Integer) paramsList.elementAt(1);
                GameScene.hitSprite.selectSequence(seq);
                break;
            }

            case 6: {
                // Starts the camera move that tick runs. The entity id goes through toSpriteType,
                // and parameter 1 sets the step.
                ready = false;
                targetIndex = toSpriteType((Integer) paramsList.elementAt(0));
                moveSpeed = (Integer) paramsList.elementAt(1);
                break;
            }

            case 7: {
                // Grants one hero ability. Values 1 to 4 also mark equipped slots 0 to 3, value 1
                // also sets pendingSceneRewards, and any other value does nothing.
                switch ((Integer) paramsList.elementAt(0)) {
                    case 0: {
                        GameScene.hero.canSpin = true;
                        break;
                    }
                    case 1: {
                        GameScene.hero.canDoubleJump = true;
                        GameScene.hero.equipped[0] = true;
                        GameScene.pendingSceneRewards = 1;
                        break;
                    }
                    case 2: {
                        GameScene.hero.canAttack = true;
                        GameScene.hero.equipped[1] = true;
                        break;
                    }
                    case 3: {
                        GameScene.hero.canSlide = true;
                        GameScene.hero.equipped[2] = true;
                        break;
                    }
                    case 4: {
                        GameScene.hero.canUseViceEquip = true;
                        GameScene.hero.equipped[3] = true;
                        break;
                    }
                }
                break;
            }

            case 8: {
                // Command 8 calls DrawUtil.setTrack with 0 and -1; command 59 passes the current
                // scene's configured value instead.
                DrawUtil.setTrack(0, -1);
                break;
            }

            case 9: {
                break;
            }

            case 10: {
                // Command 10 clears exitBlocked, starts heroAutoWalk, moves the hero down 10
                // pixels and sets the blink counters.
                GameScene.exitBlocked = false;
                GameScene.heroAutoWalk = true;
                GameScene.hero.posY += 10;
                GameScene.blinkCountdown = 10;
                GameScene.blinkDuration = 2;
                break;
            }

            case 11: {
                // Bounds are read from two tile parameters. If both are positive they are replaced
                // by fixed bounds of 2 and 14 tiles; the bounds are active only when both are
                // positive. An active span shorter than 320 is widened; for example, with tileW
                // 16, 32 to 224 becomes 32 to 352.
                GameScene.boundMinX = ((Integer) paramsList.elementAt(0)).intValue() * TileMap.tileW;
                GameScene.boundMaxX = ((Integer) paramsList.elementAt(1)).intValue() * TileMap.tileH;
                if (GameScene.boundMinX > 0 && GameScene.boundMaxX > 0) {
                    GameScene.boundMinX = TileMap.tileW * 2;
                    GameScene.boundMaxX = TileMap.tileW * 14;
                }
                GameScene.boundsActive = GameScene.boundMinX > 0 && GameScene.boundMaxX > 0;
                if (GameScene.boundsActive && GameScene.boundMaxX - GameScene.boundMinX < 320) {
                    GameScene.boundMaxX = GameScene.boundMinX + 320;
                    break;
                }
                break;
            }

            case 12: {
                // Centers the view on the converted entity. There is no null check, so the entity
                // has to exist.
                GameScene.scriptTarget = GameScene.findEntityByType(toSpriteType(((Integer) paramsList.elementAt(0)).intValue()));
                TileMap.centerView(GameScene.scriptTarget.posX, GameScene.scriptTarget.posY);
                break;
            }

            case 13: {
                TileMap.centerView(0, 0);
                break;
            }

            case 14: {
                // Pixel target comes from tile parameters 0 and 1, and the step comes from
                // parameter 2. tick then scrolls to the target until moveCamera finishes.
                ready = false;
                moveSpeed = 8;
                targetX = ((Integer) paramsList.elementAt(0)).intValue() * TileMap.tileW;
                targetY = ((Integer) paramsList.elementAt(1)).intValue() * TileMap.tileH;
                moveSpeed = (Integer) paramsList.elementAt(2);
                break;
            }

            case 15: {
                // Commands 15 and 16 start the same shake and differ only in its final flag.
                GameScene.startShake(0, 8, false);
                break;
            }

            case 16: {
                GameScene.startShake(0, 8, true);
                break;
            }

            case 17: {
                // Toggles between two sequences. For types 42 and 66, an even sequence becomes 1
                // and an odd one becomes 0. For the hero (dataIndex 0), only sequence 0 becomes 1,
                // and every other sequence becomes 0.
                GameScene.scriptTarget = GameScene.findEntityByType(toSpriteType(((Integer) paramsList.elementAt(0)).intValue()));
                if (GameScene.scriptTarget != null) {
                    switch (GameScene.scriptTarget.dataIndex) {
                        case 42:
                        case 66:
                            GameScene.scriptTarget.selectSequence(GameScene.scriptTarget.sequence % 2 == 0 ? 1 : 0);
                            break;
                        case 0:
                            GameScene.scriptTarget.selectSequence(GameScene.scriptTarget.sequence == 0 ? 1 : 0);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }

            case 18: {
                // Writes parameter 1 into the script variable whose index is parameter 0.
                // Condition 0 reads these variables.
                ScriptManager.variables[((Integer) paramsList.elementAt(0)).intValue()] = (Integer) paramsList.elementAt(1);
                break;
            }

            case 19: {
                // Clears tiles 6 to 9 on row 7 and resets the hero. tick then holds ready false
                // until the hero's action group reaches 0.
                TileMap.setTile(6, 7, (byte) 0);
                TileMap.setTile(7, 7, (byte) 0);
                TileMap.setTile(8, 7, (byte) 0);
                TileMap.setTile(9, 7, (byte) 0);
                ready = false;
                GameScene.hero.resetState();
                break;
            }

            case 20: {
                // Stops the auto-walk and blinking started by command 10, then enters scene 1.
                GameScene.heroAutoWalk = false;
                GameScene.blinkCountdown = 0;
                GameScene.enterScene(1);
                break;
            }

            case 21: {
                // Blocks until tick sees the hero reach the right edge of the map.
                ready = false;
                GameScene.exitBlocked = true;
                break;
            }

            case 22: {
                // Queues the entity's removal. If it is a boss type with the same dataIndex as
                // bossActor, the bossActor reference is also cleared.
                GameScene.scriptTarget = GameScene.findEntityByType(toSpriteType(((Integer) paramsList.elementAt(0)).intValue()));
                if (GameScene.scriptTarget != null) {
                    GameScene.queueRemoval(GameScene.scriptTarget.slotIndex);
                    switch (GameScene.scriptTarget.dataIndex) {
                        case 63:
                        case 66:
                        case 65:
                        case 64:
                        case 67: {
                            if (GameScene.scriptTarget.dataIndex != GameScene.bossActor.dataIndex) break;
                            GameScene.bossActor = null;
                        }
                    }
                }
                break;
            }

            case 23: {
                // Removes one item whose code is converted from the script index by toKeyCode.
                GameScene.hero.removeItem(toKeyCode(((Integer) paramsList.elementAt(0)).intValue()), 1);
                break;
            }

            case 24: {
                GameScene.heroBobEnabled = true;
                // Enables hero bob and centers the view at the hero's x with y 0.
                TileMap.centerView(GameScene.hero.posX, 0);
                break;
            }

            case 25: {
                // Blocking fade-out. fadeStep starts at 10 and tick waits for it to reach 0; a
                // hero in sequence 2 or 3 is normalised first.
                GameScene.hero.rotationState = 0;
                GameScene.hero.rotation = false;
                ready = false;
                GameScene.fadeOut = true;
                GameScene.fadeStep = 10;
                switch (GameScene.hero.sequence) {
                    case 2:
                    case 3: {
                        GameScene.hero.selectSequence(0 + GameScene.hero.sequence % 2);
                        break;
                    }
                }
                break;
            }

            case 26: {
                // Non-blocking fade-in that starts at fadeStep 1.
                GameScene.fadeOut = false;
                GameScene.fadeStep = 1;
                break;
            }

            case 27: {
                // Sets an existing entity's sequence, with both parameters converted. Nothing
                // happens if the entity is not found.
                GameScene.scriptTarget = GameScene.findEntityByType(toSpriteType(((Integer) paramsList.elementAt(0)).intValue()));
                if (GameScene.scriptTarget != null) {
                    GameScene.scriptTarget.selectSequence(toAnimation((Integer) paramsList.elementAt(1)));
                }
                break;
            }

            case 28: {
                // Spawn or place an entity. Parameters: 0 type, 1 animation, 2 and 3 tile
                // position. For the hero, the existing object is repositioned (4 pixels lower
                // outside scene 0) and written back into its own slot in entities.
                int posX = ((Integer) paramsList.elementAt(2)).intValue() * TileMap.tileW;
                int posY = ((Integer) paramsList.elementAt(3)).intValue() * TileMap.tileH;
                int type = toSpriteType((Integer) paramsList.elementAt(0));
                int param = toAnimation((Integer) paramsList.elementAt(1));
                if (type == 0) {
                    if (GameScene.hero == null) break;
                    if (GameScene.sceneId == 0) {
                        GameScene.hero.setSequenceAt(param, posX, posY);
                    } else {
                        GameScene.hero.setSequenceAt(param, posX, posY + 4);
                    }
                    GameScene.entities.setElementAt(GameScene.hero, GameScene.hero.slotIndex);
                    break;
                }
                // Types 63 to 67 build a Boss that becomes bossActor, 17 builds an Enemy, 23 goes
                // through addItemDrop, and everything else becomes a Prop. Each new actor gets
                // setSequenceAt, setupActor and init, in that order, before it is added.
                switch (type) {
                    case 63:
                    case 66:
                    case 65:
                    case 64:
                    case 67:
                        GameScene.bossActor = new Boss(MainCanvas.ksSprites, type, false);
                        GameScene.bossActor.setSequenceAt(param, posX, posY);
                        GameScene.bossActor.setupActor();
                        GameScene.bossActor.init();
                        GameScene.entities.addElement(GameScene.bossActor);
                        break;
                    case 17: {
                        Enemy enemy = new Enemy(MainCanvas.ksSprites, type, false);
                        enemy.setSequenceAt(param, posX, posY);
                        enemy.setupActor();
                        enemy.init();
                        GameScene.entities.addElement(enemy);
                        break;
                    }
                    case 23:
                        GameScene.addItemDrop(param, posX, posY);
                        break;
                    default: {
                        Prop npc = new Prop(MainCanvas.ksSprites, type, false);
                        npc.setSequenceAt(param, posX, posY);
                        npc.setupActor();
                        npc.init();
                        GameScene.entities.addElement(npc);
                        break;
                    }
                }
                break;
            }

            case 29: {
                // Setup for command 29: parameters are entity, animation, tile x, tile y and step.
                // destX is the middle of the tile; for example, tile 3 with tileW 16 gives 56.
                // destY is the tile's top edge.
                ready = false;
                moveSpriteIndex = toSpriteType((Integer) paramsList.elementAt(0));
                GameScene.findEntityByType(moveSpriteIndex).selectSequence(toAnimation((Integer) paramsList.elementAt(1)));
                destX = ((Integer) paramsList.elementAt(2)).intValue() * TileMap.tileW + TileMap.tileW / 2;
                destY = ((Integer) paramsList.elementAt(3)).intValue() * TileMap.tileH;
                moveStep = ((Integer) paramsList.elementAt(4)).intValue() * 100 / 100;
                break;
            }

            case 30: {
                // Same setup as command 29, but for the single-axis walk in tick case 30. The
                // entity and its animation are kept in scriptSpriteIndex and actionParam.
                ready = false;
                scriptSpriteIndex = toSpriteType((Integer) paramsList.elementAt(0));
                actionParam = toAnimation((Integer) paramsList.elementAt(1));
                GameScene.scriptTarget = GameScene.findEntityByType(scriptSpriteIndex);
                GameScene.scriptTarget.selectSequence(actionParam);
                destX = ((Integer) paramsList.elementAt(2)).intValue() * TileMap.tileW + TileMap.tileW / 2;
                destY = ((Integer) paramsList.elementAt(3)).intValue() * TileMap.tileH;
                moveStep = ((Integer) paramsList.elementAt(4)).intValue() * 100 / 100;
                break;
            }

            case 31: {
                // Parameter 1 minus 26 picks one set of four HUD sequences; for example, 27 gives
                // idx 1 and sequence 22. The icons' destination is the centre of the idx-th
                // rectangle among the text panel's collision boxes, which are stored four ints
                // each.
                int idx = (Integer) paramsList.elementAt(1) - 26;
                ready = false;
                GameScene.showHud = true;
                GameScene.hudX = 150;
                GameScene.hudY = -20;
                GameScene.hudAnimSequence = 18 + idx * 4;
                GameScene.hudAnimFrame = 0;
                GameScene.hudIconSlots = new int[3][7];
                Actor.hitCount = GameScene.textPanelSprite.checkCollision(Actor.hitRects, 7);
                destX = Actor.hitRects[idx * 4 + 0] + Actor.hitRects[idx * 4 + 2] / 2;
                destY = Actor.hitRects[idx * 4 + 1] + Actor.hitRects[idx * 4 + 3] / 2;
                GameScene.overlaySprite = new Sprite(MainCanvas.ksSprites, 60, false);
                GameScene.overlaySprite.setSequenceAt(GameScene.hudAnimSequence, GameScene.hudX, GameScene.hudY);
                break;
            }

            case 32: {
                // Only stores the scene id; nothing else happens here.
                pendingSceneId = (Integer) paramsList.elementAt(0);
                break;
            }

            case 33: {
                break;
            }

            case 34: {
                break;
            }

            case 35: {
                // Appends parameter 0 to the first slot holding -1. If no slot is free, the value
                // is dropped.
                for (int i = 0; i < GameScene.collectedIds.length; ++i) {
                    if (GameScene.collectedIds[i] != -1) continue;
                    GameScene.collectedIds[i] = (Integer) paramsList.elementAt(0);
                    break;
                }
                break;
            }

            case 36: {
                // Queues the hero's removal, places effect 7 on it and stores the hero's new start
                // x, y and sequence. tick then waits 5 ticks.
                waitTicks = 5;
                ready = false;
                GameScene.hero.pendingWarpEffect = true;
                GameScene.queueRemoval(GameScene.hero.slotIndex);
                GameScene.addEffect(7, GameScene.hero.posX, GameScene.hero.posY);
                GameScene.heroInitX = (Integer) paramsList.elementAt(1);
                GameScene.heroInitY = (Integer) paramsList.elementAt(2);
                GameScene.heroInitSequence = (Integer) paramsList.elementAt(3);
                break;
            }

            case 37: {
                // Finds an entity of type parameter 3 at position (parameter 1, parameter 2) and
                // passes it the converted parameter 4. Parameter 0 is not read.
                GameScene.scriptTarget = GameScene.findEntityAt(toSpriteType(((Integer) paramsList.elementAt(3)).intValue()), ((Integer) paramsList.elementAt(1)).intValue(), ((Integer) paramsList.elementAt(2)).intValue());
                if (GameScene.scriptTarget != null) {
                    GameScene.scriptTarget.setParam(toAnimation(((Integer) paramsList.elementAt(4)).intValue()));
                }
                break;
            }

            case 38: {
                break;
            }

            case 39: {
                // Commands 39 and 40 turn the overlay flag on and off.
                GameScene.overlayShown = true;
                break;
            }

            case 40: {
                GameScene.overlayShown = false;
                break;
            }

            case 41: {
                break;
            }

            case 42: {
                break;
            }

            case 43: {
                break;
            }

            case 44: {
                // Same finishing step as tick case 30, but done at once and followed by a 10-tick
                // wait. For the hero, the same effect also queues its removal.
                waitTicks = 10;
                ready = false;
                scriptSpriteIndex = toSpriteType((Integer) paramsList.elementAt(0));
                GameScene.scriptTarget = GameScene.findEntityByType(scriptSpriteIndex);
                GameScene.addEffect(7, GameScene.scriptTarget.posX, GameScene.scriptTarget.posY);
                switch (GameScene.scriptTarget.dataIndex) {
                    case 42:
                        ((Prop) GameScene.scriptTarget).state = 2;
                        break;
                    case 66:
                        ((Boss) GameScene.scriptTarget).deathDelay = 2;
                        break;
                    case 0:
                        GameScene.queueRemoval(GameScene.hero.slotIndex);
                        break;
                    default:
                        break;
                }
                break;
            }

            case 45: {
                // Maps a script key number to the mask that closes the next text panel. Unlisted
                // numbers leave keyMask unchanged.
                int keyCode = (Integer) paramsList.elementAt(0);
                if (keyCode == 9) {
                    keyMask = 1024;
                    break;
                }
                if (keyCode == 3) {
                    keyMask = MainCanvas.KEY_LEFT;
                    break;
                }
                if (keyCode == 4) {
                    keyMask = 32784;
                    break;
                }
                if (keyCode == 5) {
                    keyMask = MainCanvas.KEY_RIGHT;
                    break;
                }
                if (keyCode == 11) {
                    keyMask = 256;
                    break;
                }
                if (keyCode == 13) {
                    keyMask = 64;
                    break;
                }
                if (keyCode == 10) {
                    keyMask = 512;
                    break;
                }
                break;
            }

            case 46: {
                // Exits are open when parameter 0 is 0 and closed for any other value.
                GameScene.exitsOpen = (Integer) paramsList.elementAt(0) == 0;
                break;
            }

            case 47: {
                // Needs an existing bossActor, since it is used without a null check.
                GameScene.bossActor.active = true;
                break;
            }

            case 48: {
                // Command 48 sets the target scene and command 49 clears it to -1.
                GameScene.targetSceneId = (Integer) paramsList.elementAt(0);
                break;
            }

            case 49: {
                GameScene.targetSceneId = -1;
                break;
            }

            case 50: {
                GameScene.mapOpen = false;
                break;
            }

            case 51: {
                // Moves checkpointId forward by one.
                ++GameScene.checkpointId;
                break;
            }

            case 52: {
                // Boss projectile at tile column parameter 0 (command 52) or at the boss's own x
                // (command 53), both at the boss's groundY.
                GameScene.bossActor.spawnProjectile(19, 4, 2, 0, (Integer) paramsList.elementAt(0) * TileMap.tileW, GameScene.bossActor.groundY);
                break;
            }

            case 53: {
                GameScene.bossActor.spawnProjectile(19, 4, 2, 0, GameScene.bossActor.posX, GameScene.bossActor.groundY);
                break;
            }

            case 54: {
                // Effect 6 when parameter 1 is 0 and effect 7 otherwise, placed on the converted
                // entity.
                int entityId = (Integer) paramsList.elementAt(0);
                int animParam = (Integer) paramsList.elementAt(1);
                scriptSpriteIndex = toSpriteType(entityId);
                GameScene.scriptTarget = GameScene.findEntityByType(scriptSpriteIndex);
                int effectType = animParam == 0 ? 6 : 7;
                GameScene.addEffect(effectType, GameScene.scriptTarget.posX, GameScene.scriptTarget.posY);
                break;
            }

            case 55: {
                // Replaces bossActor with a new type-67 Boss three tiles above the top at the old
                // boss's x. It uses sequence 0 if the old boss was right of the hero and 1
                // otherwise.
                int bossX = GameScene.bossActor.posX;
                GameScene.bossActor = null;
                GameScene.bossActor = new Boss(MainCanvas.ksSprites, 67, false);
                GameScene.bossActor.setSequenceAt(bossX > GameScene.hero.posX ? 0 : 1, bossX, -TileMap.tileH * 3);
                GameScene.bossActor.setupActor();
                GameScene.bossActor.init();
                GameScene.entities.addElement(GameScene.bossActor);
                break;
            }

            case 56: {
                // Blocks while tick lowers the type-67 entity.
                ready = false;
                break;
            }

            case 57: {
                // Puts the boss into state 3 with delay 5 and places effect 7 on it. tick waits 5
                // ticks and then turns the hero toward the boss.
                ready = false;
                Boss boss = GameScene.bossActor;
                delayTicks = 5;
                boss.delay = 5;
                GameScene.bossActor.state = 3;
                GameScene.addEffect(7, GameScene.bossActor.posX, GameScene.bossActor.posY);
                break;
            }

            case 58: {
                // Starts the help scroll at y 240 with parameter 0 wrapped to 320 minus both side
                // margins.
                MainCanvas.scrollY = 240;
                MainCanvas.inHelpScroll = true;
                MainCanvas.helpScrollLines = DrawUtil.wrapText(paramsList.elementAt(0).toString(), 320 - Constants.sideMargin * 2, false);
                break;
            }

            case 59: {
                // Passes column 3 of the current scene's configuration row as the track.
                DrawUtil.setTrack(GameScene.sceneConfig[GameScene.sceneIndex][3], -1);
                break;
            }

            case 61: {
                Boss.spawnDrops();
                break;
            }

            case 62: {
                // Stores the shop page for MainCanvas to read.
                MainCanvas.pendingShopPage = (Integer) paramsList.elementAt(0);
                break;
            }

            case 63: {
                // Suppresses the hero's hints and zeroes the hint timer.
                GameScene.hero.hintSuppressed = true;
                GameScene.hintTimer = 0;
                break;
            }

            case 64: {
                // Sets cutsceneActive and adds effect 37 at (160, 120).
                GameScene.cutsceneActive = true;
                GameScene.addEffect(37, 160, 120);
                break;
            }

            default: {
                break;
            }
        }
    }

    public final boolean checkCondition(short conditionId, Vector paramsList) {
        // A null parameter list makes every condition false. Unknown ids are false as well.
        if (paramsList == null) {
            return false;
        }
        switch (conditionId) {
            case 0: {
                // True when script variable parameter 0 equals parameter 1.
                return ScriptManager.variables[(Integer) paramsList.elementAt(0)] == (Integer) paramsList.elementAt(1);
            }
            case 1: {
                // Compares the count of the item converted by toKeyCode with parameter 1.
                int buffId = toKeyCode(((Integer) paramsList.elementAt(0)).intValue());
                return GameScene.hero.getItemCount(buffId) == (Integer) paramsList.elementAt(1);
            }
            case 2: {
                // Compares the stored trigger tile with the tile given in the parameters.
                return triggerTileX == (Integer) paramsList.elementAt(0) && triggerTileY == (Integer) paramsList.elementAt(1);
            }
            case 3: {
                return GameScene.sceneId == (Integer) paramsList.elementAt(0);
            }
            case 4: {
                // Parameter 1 of 0 asks for the flag to be unset, and 1 asks for it to be set. Any
                // other value is false.
                return !GameScene.saveFlags[(Integer) paramsList.elementAt(0)] && (Integer) paramsList.elementAt(1) == 0 || GameScene.saveFlags[(Integer) paramsList.elementAt(0)] && (Integer) paramsList.elementAt(1) == 1;
            }
            case 5: {
                // Parameter 0 of 1 asks for loadPhase 2, and 0 asks for any other phase.
                return GameScene.loadPhase != 2 && (Integer) paramsList.elementAt(0) == 0 || GameScene.loadPhase == 2 && (Integer) paramsList.elementAt(0) == 1;
            }
            case 6:
                // Conditions 6 to 8 ignore game state and are true only when parameter 0 is 0.
                return (Integer) paramsList.elementAt(0) == 0;
            case 7:
                return (Integer) paramsList.elementAt(0) == 0;
            case 8:
                return (Integer) paramsList.elementAt(0) == 0;
            default: {
                return false;
            }
        }
    }

    public final boolean isReady() {
        return ready;
    }

    public static final int[] saveState() {
        // Copies the script variables into a new array that restoreState can write back later.
        int[] result = new int[ScriptManager.variables.length];
        for (int i = 0; i < ScriptManager.variables.length; ++i) {
            result[i] = ScriptManager.variables[i];
        }
        return result;
    }

    public static final void restoreState(int[] state) {
        // Reads as many entries as there are variables, so state must be at least that long.
        for (int i = 0; i < ScriptManager.variables.length; ++i) {
            ScriptManager.variables[i] = state[i];
        }
    }

    // Steps the view toward the target by moveSpeed; returns true once nothing is left to scroll.
    public static final boolean moveCamera(int targetCamX, int targetCamY) {
        // Keeps scrolling while either axis is still in a different moveSpeed bucket from its
        // target and can still move. On x, that needs a map wider than the viewport and a positive
        // target, or a view more than one step from 0, and the view must not be parked at the
        // right limit unless it is moving left. On y, the view must be more than one step from 0
        // and not at the bottom limit unless it is moving up.
        if (TileMap.viewX / moveSpeed != targetCamX / moveSpeed && (TileMap.mapPixelW != TileMap.viewportW && targetCamX > 0 || TileMap.viewX > moveSpeed) && (TileMap.viewX >= targetCamX || TileMap.viewX < TileMap.mapPixelW - TileMap.viewportW) || TileMap.viewY / moveSpeed != targetCamY / moveSpeed && TileMap.viewY > moveSpeed && (TileMap.viewY >= targetCamY || TileMap.viewY < TileMap.mapPixelH - TileMap.viewportH)) {
            // Each axis moves one step and is clamped at its target. For example, with moveSpeed
            // 8, viewX 100 and target 104, x becomes 104; on the next call 104/8 equals 104/8, so
            // scrolling stops.
            if (TileMap.viewX > targetCamX) {
                TileMap.viewX -= moveSpeed;
                if (TileMap.viewX < targetCamX) {
                    TileMap.viewX = targetCamX;
                }
            } else if (TileMap.viewX < targetCamX) {
                TileMap.viewX += moveSpeed;
                if (TileMap.viewX > targetCamX) {
                    TileMap.viewX = targetCamX;
                }
            }
            if (TileMap.viewY > targetCamY) {
                TileMap.viewY -= moveSpeed;
                if (TileMap.viewY < targetCamY) {
                    TileMap.viewY = targetCamY;
                }
            } else if (TileMap.viewY < targetCamY) {
                TileMap.viewY += moveSpeed;
                if (TileMap.viewY > targetCamY) {
                    TileMap.viewY = targetCamY;
                }
            }
            // Passes the viewport centre on to TileMap after each step and once more on the final
            // call.
            TileMap.scrollToward(TileMap.viewX + TileMap.viewportW / 2, TileMap.viewY + TileMap.viewportH / 2);
            return false;
        }
        TileMap.scrollToward(TileMap.viewX + TileMap.viewportW / 2, TileMap.viewY + TileMap.viewportH / 2);
        // Resets the step on arrival, so the next camera command has to supply a new one.
        moveSpeed = 0;
        return true;
    }

    /**
     * Inverse of toKeyCode: codes 24 and 25 map to indexes 5 and 4. Any other code returns -1.
     */
    public static final int toKeyIndex(int keyCode) {
        switch (keyCode) {
            case 20: {
                return 0;
            }
            case 21: {
                return 1;
            }
            case 22: {
                return 2;
            }
            case 23: {
                return 3;
            }
            case 24: {
                return 5;
            }
            case 25: {
                return 4;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Item index to item code, with indexes 4 and 5 crossed over to codes 25 and 24. Any other
     * index returns -1.
     */
    public static final int toKeyCode(int keyIndex) {
        switch (keyIndex) {
            case 0: {
                return 20;
            }
            case 1: {
                return 21;
            }
            case 2: {
                return 22;
            }
            case 3: {
                return 23;
            }
            case 4: {
                return 25;
            }
            case 5: {
                return 24;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Converts a panel code into a text-panel sequence from 1 to 5. Codes other than 0, 1, 2, 7
     * and 17 return -1, which is passed straight to selectSequence.
     */
    public static final int toDirection(int dirArg) {
        switch (dirArg) {
            case 0: {
                return 1;
            }
            case 1: {
                return 2;
            }
            case 2: {
                return 3;
            }
            case 7: {
                return 4;
            }
            case 17: {
                return 5;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Converts a script entity number into the dataIndex that the entity lookups use, with 0
     * staying 0 for the hero. Numbers 11, 17, 18 and any outside 0 to 20 return -1.
     */
    public static final int toSpriteType(int typeArg) {
        switch (typeArg) {
            case 0: {
                return 0;
            }
            case 1: {
                return 42;
            }
            case 2: {
                return 66;
            }
            case 3: {
                return 62;
            }
            case 4: {
                return 63;
            }
            case 5: {
                return 64;
            }
            case 6: {
                return 65;
            }
            case 7: {
                return 67;
            }
            case 8: {
                return 17;
            }
            case 9: {
                return 40;
            }
            case 10: {
                return 43;
            }
            case 12: {
                return 39;
            }
            case 13: {
                return 52;
            }
            case 14: {
                return 53;
            }
            case 15: {
                return 51;
            }
            case 16: {
                return 56;
            }
            case 19: {
                return 37;
            }
            case 20: {
                return 23;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Converts a script animation number into a sprite sequence, and several inputs share one
     * result. Numbers 4, 26 to 29, 32 and any outside 0 to 43 return -1.
     */
    public static final int toAnimation(int animArg) {
        switch (animArg) {
            case 0: {
                return 0;
            }
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 3: {
                return 3;
            }
            case 5: {
                return 21;
            }
            case 6: {
                return 20;
            }
            case 7: {
                return 0;
            }
            case 8: {
                return 1;
            }
            case 9: {
                return 4;
            }
            case 10: {
                return 1;
            }
            case 11: {
                return 2;
            }
            case 12: {
                return 6;
            }
            case 13: {
                return 3;
            }
            case 14: {
                return 7;
            }
            case 15: {
                return 0;
            }
            case 16: {
                return 4;
            }
            case 17: {
                return 1;
            }
            case 18: {
                return 5;
            }
            case 19: {
                return 1;
            }
            case 20: {
                return 1;
            }
            case 21: {
                return 3;
            }
            case 22: {
                return 1;
            }
            case 23: {
                return 9;
            }
            case 24: {
                return 11;
            }
            case 25: {
                return 3;
            }
            case 30: {
                return 10;
            }
            case 31: {
                return 11;
            }
            case 33: {
                return 19;
            }
            case 34: {
                return 1;
            }
            case 35: {
                return 12;
            }
            case 36: {
                return 13;
            }
            case 37: {
                return 14;
            }
            case 38: {
                return 15;
            }
            case 39: {
                return 9;
            }
            case 40: {
                return 0;
            }
            case 41: {
                return 1;
            }
            case 42: {
                return 2;
            }
            case 43: {
                return 3;
            }
            default: {
                return -1;
            }
        }
    }
}
