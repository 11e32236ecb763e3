/*
 * Plays frame sequences from a SpriteFrames sheet whose data is one short array: past frameSize,
 * each sequence owns two shorts (offset of its first frame record, frame count), and each frame
 * record is four shorts starting with a tile and a duration. setSequence switches at once or
 * queues a switch, advance spends elapsed milliseconds across frame durations and applies a queued
 * switch only when the sequence ends or turns, and draw renders the current tile.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Animation
{
    private SpriteFrames sheet;
    private int tickCount;
    private int anchor;
    private int frameTile;
    private boolean active;
    /**
     * 0 plays forward once, 1 loops forward, 2 bounces between the ends, 3 plays backward once, 4
     * loops backward; any other value holds the frame and treats each expired duration as a wrap.
     */
    private int mode;
    private int nextMode;
    private int sequence;
    private int pendingSequence;
    private int frameIndex;
    private int pendingFrame;
    private int direction;
    /**
     * Set when mode 0 or 3 runs past its end; cleared by every setSequence call, queued or not.
     */
    public boolean finished;
    private int elapsed;
    
    /**
     * The sheet must be non-null, because setSequence reads its data; playback starts looping
     * forward from frame 0.
     */
    public Animation(final SpriteFrames sheet, final int n, final boolean b) {
        super();
        this.sheet = sheet;
        this.active = true;
        this.setSequence(n, 1, 0, true);
        if (sheet != null) {
            this.tickCount = 0;
            this.anchor = 0;
        }
        this.finished = false;
    }
    
    /**
     * Returns the frame count stored in the current sequence's table entry, or 1 while inactive.
     */
    public final int getFrame() {
        if (this.active) {
            final short[] data = this.sheet.getData();
            return data[SpriteFrames.frameSize(data) + (this.sequence << 1) + 1];
        }
        return 1;
    }
    
    public final int getSequence() {
        return this.sequence;
    }
    
    public final int getMode() {
        return this.mode;
    }
    
    public final void setSequence(final int pendingSequence, final int nextMode, final int pendingFrame, final boolean immediate) {
        this.finished = false;
        // Unless immediate, the change is queued and applied only at the next wrap or end in advance().
        if (immediate) {
            this.pendingSequence = -1;
            this.sequence = pendingSequence;
            this.frameIndex = pendingFrame;
            this.elapsed = 0;
            this.mode = nextMode;
            switch (nextMode) {
                case 0:
                case 1:
                case 2: {
                    this.direction = 1;
                    break;
                }
                case 3:
                case 4: {
                    this.direction = -1;
                    break;
                }
                default: {
                    this.direction = 0;
                    break;
                }
            }
            final short[] data = this.sheet.getData();
            final int entry = SpriteFrames.frameSize(data) + (this.sequence << 1);
            // Frame records are four shorts wide, so frame 2 of a sequence whose entry points to
            // offset 40 reads its tile at 48.
            this.frameTile = data[data[entry] + (pendingFrame << 2)];
            return;
        }
        this.pendingSequence = pendingSequence;
        this.nextMode = nextMode;
        this.pendingFrame = pendingFrame;
    }
    
    public final void draw(final Graphics graphics, final int x, final int y) {
        this.sheet.render(graphics, this.frameTile, -1, x, y);
    }
    
    public final void advance(final int ms) {
        if (this.active) {
            this.elapsed += ms;
            final short[] data = this.sheet.getData();
            final int base = SpriteFrames.frameSize(data);
            final int entry = base + (this.sequence << 1);
            final short frameCount = data[entry + 1];
            final short firstFrame = data[entry];
            int frameIndex = this.frameIndex;
            // Example: in mode 1 with three 100 ms frames at index 0, advance(250) steps to 1 with
            // 150 left, then to 2 with 50 left, and stops there.
            while (true) {
                final short duration = data[firstFrame + (frameIndex << 2) + 1];
                if (this.elapsed < duration) {
                    break;
                }
                frameIndex += this.direction;
                // set when the sequence reaches an end or turns around
                boolean wrapped = false;
                switch (this.mode) {
                    case 0:
                        if (frameIndex >= frameCount) {
                            frameIndex = frameCount - 1;
                            wrapped = true;
                            this.finished = true;
                        }
                        break;
                    case 1:
                        if (frameIndex >= frameCount) {
                            frameIndex = 0;
                            wrapped = true;
                        }
                        break;
                    // With 3 frames moving forward from index 1, the step to 2 hits the end and
                    // the direction flips to -1; later steps go to 1 then 0, where it flips back.
                    case 2:
                        if (frameIndex <= 0) {
                            frameIndex = 0;
                            this.direction = 1;
                            wrapped = true;
                            break;
                        }
                        if (frameIndex >= frameCount - 1) {
                            frameIndex = frameCount - 1;
                            this.direction = -1;
                            wrapped = true;
                        }
                        break;
                    case 3:
                        if (frameIndex < 0) {
                            frameIndex = 0;
                            wrapped = true;
                            this.finished = true;
                        }
                        break;
                    case 4:
                        if (frameIndex < 0) {
                            frameIndex = frameCount - 1;
                            wrapped = true;
                        }
                        break;
                    default:
                        wrapped = true;
                        break;
                }
                // The queued switch resets elapsed to zero and sets the tile itself, so leftover
                // time is dropped and the rest of this method is skipped.
                if (wrapped && this.pendingSequence != -1) {
                    this.setSequence(this.pendingSequence, this.nextMode, this.pendingFrame, true);
                    return;
                }
                // At a clamped end in mode 0 or 3 the index stays put, so the loop only drains
                // time until elapsed falls below that frame's duration.
                this.elapsed -= duration;
            }
            this.frameIndex = frameIndex;
            this.frameTile = data[data[base + (this.sequence << 1)] + (frameIndex << 2)];
        }
    }
}
