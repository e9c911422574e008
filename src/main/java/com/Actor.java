/*
 * Keeps a shared static collision table whose rows mirror scene entity slots. setupActor appends a
 * row holding the sprite's data index and its body box, refreshState, tickAnim and setParam keep
 * that box in step with the animation, and removeActor shifts later rows down. The find family
 * scans the rows for ones that match a type or an id list and overlap a query rectangle.
 * initActors must run before any actor is set up, because it allocates the table and the scratch
 * buffers; resetActors only empties the table and keeps the row arrays for reuse.
 */
package com;

import engine2.AnimationSet;
import engine2.Sprite;
import util.DrawUtil;

public class Actor extends Sprite
{
    // 碰撞表: 每行对应 GameScene.entities 中的一个对象 {类型, x, y, w, h}, 类型 -1 表示失效
    public static int [][] collisionBoxes;
    public static int collisionBoxCount;

    // 公用缓冲: 判定框 (每 4 个一组) 或查询到的对象序号
    public static int [] hitRects;
    public static int hitCount;
    // 公用缓冲: 判定框, 可与 hitRects 同时使用
    public static int [] rects;
    public static int rectCount;
    // 提示文字框
    public static int [] hintRect;
    public static int hintCount;
    // refreshState 专用
    private static int [] bodyRect;

    // 场景与脚本, 其成员均为静态
    public static GameScene scene;
    public static ScriptExecutor script;

    public int slotIndex;

    public Actor(AnimationSet atlas, int dataIndex, boolean autoLoad)
    {
        super(atlas, dataIndex, autoLoad);
    }

    public static final void initActors()
    {
        // Capacity is 100 rows, so no more than 100 actors may be registered between resets.
        collisionBoxes = new int[100][5];
        collisionBoxCount = 0;
        hitRects = new int[100];
        rects = new int[80];
        hintRect = new int[8];
        // Large enough for several four-int boxes, but only the first four entries are ever copied
        // into the table.
        bodyRect = new int[16];
    }

    public static final void resetActors()
    {
        collisionBoxCount = 0;
    }

    public static final void removeActor(int slot)
    {
        // The removed row array is parked at the new end instead of being dropped, so the
        // preallocated rows keep being reused. Example: with 5 rows, removing slot 1 moves rows
        // 2..4 to 1..3, puts the old row 1 at index 4, and leaves the count at 4.
        int[] row = collisionBoxes[slot];
        System.arraycopy(collisionBoxes, slot + 1, collisionBoxes, slot, collisionBoxCount - slot - 1);
        collisionBoxes[--collisionBoxCount] = row;
    }

    // 登记到碰撞表末尾, 调用者随后把对象放到 entities 的同一位置
    public final void setupActor()
    {
        // The post-increment hands out the next free row and grows the count in one step.
        slotIndex = collisionBoxCount++;
        int[] row = collisionBoxes[slotIndex];
        row[0] = dataIndex;
        // Clearing the box keeps a sprite that has no box at all from inheriting the coordinates
        // of the row's previous owner.
        row[1] = row[2] = row[3] = row[4] = 0;
        refreshState();
    }

    // 用当前帧的 0 号判定框 (没有则用第 0 帧的) 更新碰撞表
    public final void refreshState()
    {
        int count = checkCollision(bodyRect, 0);
        if (count < 1)
        {
            count = checkCollisionSequence(bodyRect, 0, 0);
        }
        // When neither the current frame nor frame 0 yields a box, the row keeps its previous
        // values.
        if (count > 0)
        {
            System.arraycopy(bodyRect, 0, collisionBoxes[slotIndex], 1, 4);
        }
    }

    // 崩塌动画: 碰撞框随指定帧变化, 没有 0 号判定框时不再占位
    public final void tickAnim(int frame)
    {
        int[] row = collisionBoxes[slotIndex];
        if (checkCollisionSequence(bodyRect, 0, frame) > 0)
        {
            System.arraycopy(bodyRect, 0, row, 1, 4);
        }
        else
        {
            // Only width and height are cleared; x and y stay as they were.
            row[3] = row[4] = 0;
        }
    }

    public final void setParam(int sequence)
    {
        // The sequence must be selected first so that the box refresh reads frames of the new
        // sequence.
        selectSequence(sequence);
        refreshState();
    }

    public static final int findAll(int[] out, int[] ids, int x, int y, int w, int h)
    {
        // The point variants below query a 1×1 rectangle. For example, a row with box (5,15,10,10)
        // matches a point at (10,20), because 5 < 11, 10 < 15, 15 < 21 and 20 < 25.
        return find(out, ids, -1, x, y, w, h);
    }

    public static final int findAllAt(int[] out, int[] ids, int x, int y)
    {
        return find(out, ids, -1, x, y, 1, 1);
    }

    public static final int findFirst(int[] ids, int x, int y, int w, int h)
    {
        return find(null, ids, -1, x, y, w, h);
    }

    public static final int findFirstAt(int[] ids, int x, int y)
    {
        return find(null, ids, -1, x, y, 1, 1);
    }

    public static final int findFirstOfType(int type, int x, int y, int w, int h)
    {
        return find(null, null, type, x, y, w, h);
    }

    public static final int findFirstOfTypeAt(int type, int x, int y)
    {
        return find(null, null, type, x, y, 1, 1);
    }

    // out 为 null 时返回第一个符合的序号 (没有则 -1), 否则把序号写入 out 并返回个数
    private static int find(int[] out, int[] ids, int type, int x, int y, int w, int h)
    {
        int count = 0;
        for (int i = 0; i < collisionBoxCount; i++)
        {
            int[] row = collisionBoxes[i];
            // Rows with a negative type are always skipped. Without an id list the row type must
            // equal type exactly; with an id list, the type argument is not looked at.
            if (row[0] < 0 || (ids == null ? row[0] != type : !contains(ids, row[0]))
                    || !DrawUtil.intersects(row[1], row[2], row[3], row[4], x, y, w, h))
            {
                continue;
            }
            if (out == null)
            {
                return i;
            }
            // Matches beyond out.length are dropped, so the returned count never exceeds the
            // buffer size.
            if (count < out.length)
            {
                out[count++] = i;
            }
        }
        return out == null ? -1 : count;
    }

    private static boolean contains(int[] ids, int id)
    {
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i] == id)
            {
                return true;
            }
        }
        return false;
    }
}
