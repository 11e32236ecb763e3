/*
 * Runs a fixed pool of 100 particles, each stored as an int row. A row holds position (0-2),
 * velocity (3-5), acceleration (6-8), remaining life (9), start delay (10), and animation frame,
 * tick counter, ticks per frame and frame count (12-15). update waits out the delay, then moves
 * each live particle and advances its frame. draw renders live, started particles from
 * spriteSheet, and findFreeSlot hands out a dead row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {

   int[][] particles = new int[100][17];
   static SpriteFrames spriteSheet;


   public final void update() {
      for(int index = 0; index < 100; ++index) {
         // Life of 0 or less marks a free slot.
         if(this.particles[index][9] > 0) {
            int sign;
            if(this.particles[index][10] > 0) {
               --this.particles[index][10];
            } else {
               // a velocity that starts at zero or changes sign is reset to zero
               sign = this.particles[index][3] == 0?0:(this.particles[index][3] > 0?1:-1);
               // Acceleration is added twice per tick: once here, checked for a sign change, and
               // again below. From v = 0 and a = 2, the reset zeroes the first add, so v ends at
               // 2; the next tick gives 4, then 6.
               this.particles[index][3] += this.particles[index][6];
               if(sign == 0 || sign != (this.particles[index][3] > 0?1:-1)) {
                  this.particles[index][3] = 0;
               }

               sign = this.particles[index][4] == 0?0:(this.particles[index][4] > 0?1:-1);
               this.particles[index][4] += this.particles[index][7];
               if(sign == 0 || sign != (this.particles[index][4] > 0?1:-1)) {
                  this.particles[index][4] = 0;
               }

               sign = this.particles[index][5] == 0?0:(this.particles[index][5] > 0?1:-1);
               this.particles[index][5] += this.particles[index][8];
               if(sign == 0 || sign != (this.particles[index][5] > 0?1:-1)) {
                  this.particles[index][5] = 0;
               }

               this.particles[index][3] += this.particles[index][6];
               this.particles[index][4] += this.particles[index][7];
               this.particles[index][5] += this.particles[index][8];
               this.particles[index][0] += this.particles[index][3];
               this.particles[index][1] += this.particles[index][4];
               this.particles[index][2] += this.particles[index][5];
               // Frames advance once every [14] ticks and stop on frame [15] - 1; a count of 0
               // leaves the frame alone.
               if(this.particles[index][15] > 0 && this.particles[index][12] < this.particles[index][15] - 1) {
                  ++this.particles[index][13];
                  if(this.particles[index][13] >= this.particles[index][14]) {
                     this.particles[index][13] = 0;
                     ++this.particles[index][12];
                  }
               }

               --this.particles[index][9];
            }
         }
      }

   }

   public final void draw(Graphics graphics) {
      for(int index = 0; index < 100; ++index) {
         if(this.particles[index][9] > 0 && this.particles[index][10] <= 0) {
            int x = this.particles[index][0];
            int y = this.particles[index][1];
            if(spriteSheet != null) {
               int frame = this.particles[index][12];
               if(frame > 52) {
                  frame = 51;
               }

               spriteSheet.render(graphics, frame, -1, x, y);
            }
         }
      }

   }

   /**
    * Returns the first row with no life left, or -1 when all 100 are busy.
    */
   int findFreeSlot() {
      for(int index = 0; index < 100; ++index) {
         if(this.particles[index][9] <= 0) {
            return index;
         }
      }

      return -1;
   }
}
