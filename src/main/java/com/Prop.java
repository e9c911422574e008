/*
 * Scene prop that advances its animation every tick and queues its own removal while state is 2;
 * onHit opens it once and adds an effect, an item drop and a spawn record.
 */
package com;

import engine2.AnimationSet;
import javax.microedition.lcdui.Graphics;

// 场景道具: 宝箱 25-31, 41, 传送点 35, 记录点 36, 时空门 37, NPC 42 等
public final class Prop extends Actor
{
    public int state; // 2 = NPC 传送消失

    public Prop(AnimationSet atlas, int dataIndex, boolean autoLoad)
    {
        super(atlas, dataIndex, autoLoad);
    }

    public final void init()
    {
    }

    public final void update()
    {
        nextFrame(true);
        if(state == 2)
        {
            GameScene.queueRemoval(slotIndex);
        }
    }

    public final void render(Graphics g, int x, int y)
    {
        paintAt(g, x, y);
    }

    // 宝箱被武器击中: 打开, 掉落道具, 记录状态
    public final void onHit(int x, int y, int w, int h)
    {
        // Only a prop still in sequence 0 whose switch to sequence 1 succeeds goes on, so later
        // hits return here.
        if(sequence != 0 || !selectSequence(1))
        {
            return;
        }
        refreshState();
        GameScene.addEffect(0, x + w / 2, y + h / 2);
        // Index 41 drops item 7 and any other index drops dataIndex - 25, so chest 27 drops item
        // 2.
        GameScene.addItemDrop(dataIndex == 41 ? 7 : dataIndex - 25, posX, posY);
        GameScene.addSpawnRecord(new int[] {dataIndex, posX, posY, 1});
    }
}
