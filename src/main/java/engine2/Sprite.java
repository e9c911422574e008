/*
 * Animates one entry of an AnimationSet, tracking its data index, current sequence, current frame,
 * a tick counter and a screen position. The constructor fetches the entry's frame data, asking the
 * set to load it on demand. The refresh methods ask the set to load images, and refreshBase
 * releases them. nextFrame advances through frames using per-frame durations stored in the cells
 * table. Frame changes made by setFrame and nextFrame call triggerEvent. Painting and hit-box
 * queries pass the current state to the set.
 */
package engine2;

import javax.microedition.lcdui.Graphics;
import util.DrawUtil;

public class Sprite {
    public boolean active;
    protected AnimationSet atlas = null;
    public int dataIndex = 0;
    public short sequence = 0;
    /**
     * Starting at -1 means the first setFrame(0) counts as a change and fires triggerEvent.
     */
    public short frame = -1;
    public short frameTimer = 0;
    protected FrameData data = null;
    public int posX;
    public int posY;

    public Sprite(AnimationSet atlas, int dataIndex, boolean autoLoad) {
        this.active = true;
        this.dataIndex = dataIndex;
        
        if (atlas != null) {
            this.atlas = atlas;
            this.data = this.atlas.getFrame(dataIndex);
            
            // When the set does not have this entry yet, it loads a one-element index list and
            // looks it up again. data may still be null afterwards, which later methods check for.
            if (this.data == null) {
                int[] single = new int[1];
                single[0] = dataIndex;
                this.atlas.loadFrames(single);
                this.data = this.atlas.getFrame(dataIndex);
            }
        }
        
        // Loads the images listed in the entry's order array.
        if (autoLoad) {
            this.refresh();
        }
    }

    public final void reload(int dataIndex, boolean resetFrame, boolean resetSequence, boolean autoLoad) {
        this.dataIndex = dataIndex;
        
        if (this.atlas != null) {
            this.data = this.atlas.getFrame(this.dataIndex);
        }
        
        // The sequence reset runs first because setSequence already sets frame 0. resetFrame then
        // applies to whichever sequence is current.
        if (resetSequence) {
            this.setSequence(0, false);
        }
        
        if (resetFrame) {
            this.setFrame(0);
        }
        
        if (autoLoad) {
            this.refresh();
        }
    }

    public final void refresh() {
        if (this.atlas != null) {
            // Looks the entry up in the set again rather than using the cached data field.
            FrameData data = this.atlas.getFrame(this.dataIndex);
            if (data != null && data.order != null) {
                this.atlas.loadImages(data.order);
            }
        }
    }

    public final void refreshFrame(int sequenceIndex) {
        if (this.atlas != null) {
            FrameData data = this.atlas.getFrame(this.dataIndex);
            if (data == null) return;
            
            // keys is indexed by sequence, and an index outside its range is silently ignored.
            if (data.cells != null && sequenceIndex >= 0 && data.keys != null && sequenceIndex < data.keys.length) {
                short[] frameKeys = data.keys[sequenceIndex];
                if (frameKeys != null) {
                    this.atlas.loadImages(frameKeys);
                }
            }
        }
    }

    public final void refreshBase() {
        // Releases the same order list that refresh loads.
        if (this.atlas != null && this.data != null && this.data.order != null) {
            this.atlas.releaseImages(this.data.order);
        }
    }

    public final boolean selectSequence(int sequenceIndex) {
        return this.setSequence(sequenceIndex, false);
    }

    public final boolean setSequenceAt(int sequenceIndex, int x, int y) {
        this.posX = x;
        this.posY = y;
        return this.setSequence(sequenceIndex, false);
    }

    public final boolean changeSequence(int sequenceIndex) {
        // Returns false and leaves the running frame alone when the sequence is already current.
        return sequenceIndex == this.sequence ? false : this.setSequence(sequenceIndex, false);
    }

    public final boolean setSequence(int sequenceIndex, boolean autoLoad) {
        if (this.data == null || this.data.cells == null) {
            return false;
        } else if (sequenceIndex >= 0 && sequenceIndex < this.data.cells.length) {
            this.sequence = (short) sequenceIndex;
            // Restarts at frame 0. If the new sequence has fewer than getStride() entries,
            // setFrame fails and frame keeps its old value.
            this.setFrame(0);
            if (autoLoad) {
                this.refreshBase();
                this.refreshFrame(this.sequence);
            }
            return true;
        } else {
            return false;
        }
    }

    public final boolean setFrame(int frameIndex) {
        // Each frame takes getStride() entries of cells[sequence], so the frame count is length /
        // stride. For example, 12 entries with stride 4 allow frames 0 to 2. A non-null data
        // implies atlas was set in the constructor.
        if (this.data != null && this.data.cells != null && frameIndex < this.data.cells[this.sequence].length / this.atlas.getStride() && frameIndex >= 0) {
            int num = this.frame;
            this.frame = (short) frameIndex;
            // The tick counter restarts even when the frame is unchanged.
            this.frameTimer = 0;
            if (num != this.frame) {
                this.triggerEvent();
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean nextFrame(boolean allowLoop) {
        if (this.data != null && this.data.cells != null) {
            int num = this.frame;
            boolean finished = false;
            this.frameTimer++;
            // the third value of each frame entry is its duration in ticks
            if (this.frameTimer >= this.data.cells[this.sequence][this.frame * this.atlas.getStride() + 2]) {
                this.frameTimer = 0;
                this.frame++;
                
                // Past the last frame, looping wraps to frame 0. Without looping, the sprite stays
                // on the last frame with the timer at duration - 1. With duration 5, the timer
                // sits at 4, so the next call reaches 5, steps back again and returns true once
                // more.
                if (this.frame >= this.data.cells[this.sequence].length / this.atlas.getStride()) {
                    if (allowLoop) {
                        this.frame = 0;
                    } else {
                        this.frame--;
                        this.frameTimer = (short) (this.data.cells[this.sequence][this.frame * this.atlas.getStride() + 2] - 1);
                    }
                    finished = true;
                }
            }

            // The event fires only on a real frame change. A clamped end leaves either the frame
            // unchanged or the timer nonzero, so it fires nothing.
            if (num != this.frame && this.frameTimer == 0) {
                this.triggerEvent();
            }

            return finished;
        } else {
            return false;
        }
    }

    public final void triggerEvent() {
        if (this.atlas.hasLabels && this.data != null && this.data.labels != null) {
            // Each label row holds triples of frame, then two values for DrawUtil.setTrack. Only
            // the first triple matching the current frame is used.
            short[] eventGroup = this.data.labels[this.sequence];
            
            for (int i = 0; i < eventGroup.length; i += 3) {
                if (eventGroup[i] == this.frame) {
                    DrawUtil.setTrack(eventGroup[i + 1], eventGroup[i + 2]);
                    return;
                }
            }
        }
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void setTick(int tickIndex) {
        this.frameTimer = (short) tickIndex;
    }

    public final int getSequenceCount() {
        return this.data != null && this.data.cells != null ? this.data.cells.length : 0;
    }

    public final int getFrameCount() {
        // Checks the sequence bounds before indexing, which setFrame does not do.
        return this.data != null && this.sequence >= 0 && this.sequence < this.getSequenceCount() 
                ? this.data.cells[this.sequence].length / this.atlas.getStride() 
                : 0;
    }

    public final int getSequenceFrameCount(int sequenceGroup) {
        return this.data != null && sequenceGroup >= 0 && sequenceGroup < this.getSequenceCount() 
                ? this.data.cells[sequenceGroup].length / this.atlas.getStride() 
                : 0;
    }

    public final void paintAt(Graphics g, int x, int y) {
        // x and y are subtracted from the stored position, not used as absolute coordinates.
        this.paintWithOffset(g, x, y, 255);
    }

    public final void paint(Graphics g) {
        if (this.atlas != null) {
            // Draws at full alpha, 255.
            this.atlas.paintFrame(g, this.dataIndex, this.sequence, this.frame, this.posX, this.posY, 255);
        }
    }

    public final void paintWithOffset(Graphics g, int offsetX, int offsetY, int alpha) {
        if (this.atlas != null) {
            this.atlas.paintFrame(g, this.dataIndex, this.sequence, this.frame, this.posX - offsetX, this.posY - offsetY, alpha);
        }
    }

    public final void paintAbsolute(Graphics g, int dataIndex, int sequence, int frame, int x, int y) {
        if (this.atlas != null) {
            // Ignores the sprite's own state and draws whatever entry, sequence and frame are
            // given.
            this.atlas.paintFrame(g, dataIndex, sequence, frame, x, y, 255);
        }
    }

    /**
     * Returns -1 without a set. Otherwise it returns the set's result for the current frame at the
     * current position.
     */
    public final int checkCollision(int[] out, int hitType) {
        return this.atlas != null 
                ? this.atlas.findHitBoxes(out, hitType, this.dataIndex, this.sequence, this.frame, this.posX, this.posY) 
                : -1;
    }

    /**
     * Uses the current sequence with a caller-chosen frame.
     */
    public final int checkCollisionSequence(int[] out, int hitType, int frame) {
        return this.atlas != null 
                ? this.atlas.findHitBoxes(out, hitType, this.dataIndex, this.sequence, frame, this.posX, this.posY) 
                : -1;
    }

    /**
     * Both sequence and frame come from the caller, while the entry and position stay the sprite's
     * own.
     */
    public final int checkCollisionFrame(int[] out, int hitType, int sequence, int frame) {
        return this.atlas != null 
                ? this.atlas.findHitBoxes(out, hitType, this.dataIndex, sequence, frame, this.posX, this.posY) 
                : -1;
    }
}
