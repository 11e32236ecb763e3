/*
 * Models a cannon as 3D points around a pivot and draws their projected outline. init builds the
 * rest shape through layoutPoints. The input methods change static yaw and pitch, and
 * applyPositions rebuilds the rest shape and rotates it by those angles. update runs a small state
 * machine: 1 is idle; 2 is aiming, where yaw spin decays and the shot velocity is recomputed after
 * an angle changes; 3 is returning, where the pivot steps back through five stored snapshot
 * points. Nearly all state is static, so every instance shares one aim.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CannonAim extends GameObject {

   /**
    * Supplies the board width, clip bounds, hint and freeze state read by init and draw.
    */
   private PuzzleBoard board;
   /**
    * 23 points: 0-5 are the barrel sides, 6 is the tip, and 7-22 form a ring of 16 points at the
    * height of points 2 and 5.
    */
   private static Vector3[] outline;
   private static Vector3 pivot;
   private static Vector3 tip;
   /**
    * Yaw angle; update clamps it to [-75, 75].
    */
   private static int yaw;
   /**
    * Values from the previous update, compared to detect whether yaw or pitch changed since then.
    */
   private static int lastYaw;
   private static boolean previousYawChanged;
   private static boolean yawChanged;
   /**
    * Pitch goes from 0 (level) down to -45 through lowerPitch and raisePitch; at 0 the guide line
    * is drawn and no shot velocity is computed.
    */
   private static int pitch;
   private static int lastPitch;
   private static boolean pitchChanged;
   /**
    * Per-update yaw change, kept within -9..9 by yawLeft and yawRight and decayed by update when
    * no yaw input arrived.
    */
   private static int yawSpeed;
   /**
    * Next snapshot to restore while returning; 0 means none, which also lets layoutPoints re-seed
    * the snapshots.
    */
   private static int stepIndex;
   /**
    * Fixed-point shot velocity, recomputed by update from yaw and pitch.
    */
   public static int shotVelX;
   public static int shotVelY;
   public static int shotVelZ;
   /**
    * Set by yaw input so update skips the decay; update clears it on each aiming tick.
    */
   public static boolean yawDirty;
   /**
    * aimRange and height are computed once per init from the board width and the cannon's screen
    * y.
    */
   public static int aimRange;
   public static int height;
   /**
    * Five pivot positions that the return walks back through, index 4 first.
    */
   private static Vector3[] snapshots;
   /**
    * Marker sprite anchors: the pivot plus each markerOffsets entry, then rotated with the cannon.
    */
   private static Vector3[] markers;
   /**
    * 13 points of a half circle of radius 15 below the pivot, in the z = 0 plane.
    */
   private static Vector3[] rail;
   private static int[][] markerOffsets;
   private static SpriteFrames sprites;
   private static int scale;
   private int stepX;
   private int rangeX;
   /**
    * Precomputed circle offsets for each step, filled in init and reused by every layoutPoints
    * call.
    */
   private int[] offsetsX;
   private int stepY;
   private int rangeY;
   private int[] offsetsY;
   private int pointCount;


   /**
    * Starts idle; init must still run to build the geometry.
    */
   public CannonAim(PuzzleBoard board) {
      this.board = board;
      state = 1;
   }

   /**
    * Resets the aim and rebuilds every point array; markerOffsets must already be set by
    * loadMarkers, or reading its length throws.
    */
   public final void init() {
      yawDirty = false;
      pitch = 0;
      yaw = 0;
      shotVelX = 0;
      shotVelY = 0;
      shotVelZ = 0;
      this.pointCount = 23;
      snapshots = new Vector3[5];
      markers = new Vector3[markerOffsets.length];

      int index;
      for(index = 0; index < markers.length; ++index) {
         markers[index] = new Vector3();
      }

      outline = new Vector3[this.pointCount];
      // The pivot sits at the object's screen position with z = 15.
      pivot = new Vector3(this.getScreenX(), this.getScreenY(), 15);

      // Snapshots start as a short column from the pivot, at y, y+1 … y+4.
      for(index = 0; index < 5; ++index) {
         snapshots[index] = new Vector3();
         snapshots[index].set(pivot.getX(), pivot.getY() + index, pivot.getZ());
      }

      for(index = 0; index < this.pointCount; ++index) {
         outline[index] = new Vector3();
      }

      int halfWidth = this.board.boardWidth / 2;
      int screenY = this.getScreenY();
      // distance is the hypotenuse of half the board width and the cannon's screen y; aimRange
      // follows from it and a fixed scale, and height = scale² / (2·aimRange).
      int distance = FixedMath.sqrt(halfWidth * halfWidth + screenY * screenY);
      int scaledDistance = distance << 6;
      int sine = FixedMath.sin(3216);
      int base = FixedMath.toFixed(18);
      scale = FixedMath.mul(base, sine);
      int ratio = FixedMath.div(scaledDistance, scale);
      aimRange = FixedMath.div(scale, ratio / 2);
      height = FixedMath.div(FixedMath.mul(scale, scale), 2 * aimRange);
      rail = new Vector3[13];

      for(index = 0; index < rail.length; ++index) {
         rail[index] = new Vector3();
      }

      // Ring radius 9 is split into 4 steps and rail radius 15 into 6; rangeX and rangeY hold the
      // squared radius in fixed point.
      int radiusX = FixedMath.toFixed(9);
      this.rangeX = FixedMath.mul(radiusX, radiusX);
      this.stepX = radiusX / 4;
      int radiusY = FixedMath.toFixed(15);
      this.rangeY = FixedMath.mul(radiusY, radiusY);
      this.stepY = radiusY / 6;
      this.offsetsX = new int[4];

      // points on a circle: offset = sqrt(r^2 - d^2) for evenly spaced d
      for(index = 0; index < 4; ++index) {
         int along = this.stepX * index;
         int alongSquared = FixedMath.mul(along, along);
         // With r = 9 the steps are 0, 2.25, 4.5 and 6.75, giving offsets 9 and about 8.71, 7.79
         // and 5.95.
         int offset = FixedMath.sqrt(this.rangeX - alongSquared);
         this.offsetsX[index] = offset;
      }

      this.offsetsY = new int[6];

      for(index = 0; index < 6; ++index) {
         int along = this.stepY * index;
         int alongSquared = FixedMath.mul(along, along);
         // For r = 15 the steps run 0, 2.5 … 12.5; the last gives sqrt(225 - 156.25), about 8.29.
         int offset = FixedMath.sqrt(this.rangeY - alongSquared);
         this.offsetsY[index] = offset;
      }

      // Lays the points out once here, with yaw and pitch at 0.
      this.layoutPoints();
   }

   /**
    * Joins consecutive rail points into 12 segments.
    */
   private static void drawRail(Graphics graphics, int x, int y) {
      for(int index = 0; index < rail.length - 1; ++index) {
         PuzzleBoard.drawGuideLine(graphics, rail[index].getX(), rail[index].getY(), rail[index + 1].getX(), rail[index + 1].getY(), 13619151, 6316128);
      }

   }

   /**
    * Rebuilds every point in the unrotated rest pose from pivot; applyPositions rotates the result
    * afterwards, so rotations never pile up across calls.
    */
   private void layoutPoints() {
      // Barrel sides narrow from ±15 at the pivot to ±9 thirty pixels away, and the tip is 50
      // away; y decreases toward the tip.
      outline[0].set(pivot.getX() - 15, pivot.getY(), pivot.getZ());
      outline[3].set(pivot.getX() + 15, pivot.getY(), pivot.getZ());
      outline[1].set(pivot.getX() - 12, pivot.getY() - 15, pivot.getZ());
      outline[4].set(pivot.getX() + 12, pivot.getY() - 15, pivot.getZ());
      outline[2].set(pivot.getX() - 9, pivot.getY() - 30, pivot.getZ());
      outline[5].set(pivot.getX() + 9, pivot.getY() - 30, pivot.getZ());
      outline[6].set(pivot.getX(), pivot.getY() - 50, pivot.getZ());
      // Only when no return is running: during state 3, update reads the snapshots and they must
      // stay put.
      if(stepIndex == 0) {
         for(int index = 0; index < 5; ++index) {
            snapshots[index].set(pivot.getX(), pivot.getY() + index, pivot.getZ());
         }
      }

      // tip aliases outline[6], so it follows every later rotation of that point.
      tip = outline[6];

      // ring around the barrel, one quarter per group of four points
      for(int index = 0; index < 4; ++index) {
         int along = this.stepX * index;
         int offset = this.offsetsX[index];
         int alongPixels = FixedMath.toInt(along);
         int offsetPixels = FixedMath.toInt(offset);
         // Each quarter is the previous one turned 90° about the vertical axis, (x, z) → (z, -x),
         // so indices 7..22 run once around the ring in order; draw relies on this to join
         // neighbours and to close 22 back to 7.
         outline[index + 7].set(pivot.getX() + alongPixels, pivot.getY() - 30, pivot.getZ() + offsetPixels);
         outline[index + 11].set(pivot.getX() + offsetPixels, pivot.getY() - 30, pivot.getZ() - alongPixels);
         outline[index + 15].set(pivot.getX() - alongPixels, pivot.getY() - 30, pivot.getZ() - offsetPixels);
         outline[index + 19].set(pivot.getX() - offsetPixels, pivot.getY() - 30, pivot.getZ() + alongPixels);
      }

      // Marker anchors start at their frame centres relative to the pivot.
      for(int index = 0; index < markers.length; ++index) {
         markers[index].set(markerOffsets[index][0] + pivot.getX(), markerOffsets[index][1] + pivot.getY(), pivot.getZ());
      }

      int centerX = pivot.getX();
      int centerY = pivot.getY();
      int radius = 15;

      // Indices 0-5 run from (cx+15, cy) toward (cx, cy+15), and 6-11 from there toward (cx-15,
      // cy), where index 12 closes the arc. For step 5 (along 12.5, offset about 8.29), index 5
      // lands near (cx+8, cy+12) and index 11 near (cx-12, cy+8), depending on rounding.
      for(int index = 0; index < 6; ++index) {
         int along = this.stepY * index;
         int offset = this.offsetsY[index];
         int alongPixels = FixedMath.toInt(FixedMath.round(along));
         int offsetPixels = FixedMath.toInt(FixedMath.round(offset));
         rail[index].set(centerX + offsetPixels, centerY + alongPixels, 0);
         rail[index + 6].set(centerX - alongPixels, centerY + offsetPixels, 0);
      }

      rail[12].set(centerX - radius, centerY, 0);
   }

   public final void update() {
      switch(state) {
      case 1:
         break;
      case 2:
         // Nothing moving: go idle and mark the board dirty.
         if(yawSpeed == 0 && !pitchChanged) {
            state = 1;
            PuzzleBoard.markDirty(true);
            yawChanged = false;
         } else {
            // slow the yaw down while no yaw key is held
            if(!yawDirty) {
               // This shifts the magnitude, not the signed value: 9 → 2 → 0 and -9 → -2 → 0. A
               // plain -9 >> 2 would give -3 and then stick at -1.
               yawSpeed = yawSpeed > 0?yawSpeed >> 2:-(-yawSpeed >> 2);
            }

            // A step past either limit snaps to that limit and stops the spin; for example, yaw 70
            // with speed 9 becomes 75 with speed 0.
            if(yaw + yawSpeed <= 75 && yaw + yawSpeed >= -75) {
               yaw += yawSpeed;
            } else {
               yaw = yaw > 0?75:-75;
               yawSpeed = 0;
            }

            this.applyPositions();
            alignSnapshots();
         }

         // The change flags compare against the previous update's values, so they describe this
         // tick's input and step.
         yawDirty = false;
         previousYawChanged = yawChanged;
         yawChanged = lastYaw != yaw;
         pitchChanged = lastPitch != pitch;
         lastYaw = yaw;
         lastPitch = pitch;
         // Velocity is computed only for a non-level barrel and only when an angle changed;
         // otherwise the previous shotVel values stay.
         if(pitch != 0 && (yawChanged || pitchChanged)) {
            int pitchAngle = pitch * 285 >> 2;
            int yawAngle = yaw * 285 >> 2;
            int yawCos = FixedMath.cos(yawAngle);
            int yawSin = FixedMath.sin(yawAngle);
            int pitchCos = FixedMath.cos(pitchAngle);
            int pitchSin = FixedMath.sin(pitchAngle);
            int speed = pitch < 0?FixedMath.toFixed(18):FixedMath.toFixed(30);
            // speed·cos(pitch) is split between x and y by yaw's sine and cosine, and
            // speed·sin(pitch) goes to z; y and z are stored negated.
            int velX = FixedMath.mul(FixedMath.mul(speed, pitchCos), yawSin);
            int velY = FixedMath.mul(FixedMath.mul(speed, pitchCos), yawCos);
            int velZ = FixedMath.mul(speed, pitchSin);
            shotVelX = velX;
            shotVelY = -velY;
            shotVelZ = -velZ;
         }

         // Go idle once yaw has stayed unchanged for two consecutive updates with no spin left.
         if(yawChanged == previousYawChanged && !yawChanged && yawSpeed == 0) {
            state = 1;
            PuzzleBoard.markDirty(true);
            return;
         }
         break;
      case 3:
         // Restores one snapshot per update, from index stepIndex-1 down to 0; after that, state 3
         // stays but does nothing.
         if(stepIndex != 0) {
            pivot.set(snapshots[stepIndex - 1].getX(), snapshots[stepIndex - 1].getY(), snapshots[stepIndex - 1].getZ());
            this.applyPositions();
            --stepIndex;
         }
      }

   }

   /**
    * Starts the return: the pivot jumps to snapshot 4 now, and the first update reapplies it
    * before stepping through 3, 2, 1 and 0. It also sets the board's trail phase and resets its
    * trail.
    */
   public final void beginReturn() {
      this.board.trailPhase = 1;
      yawSpeed = 0;
      state = 3;
      stepIndex = 5;
      pivot.set(snapshots[stepIndex - 1].getX(), snapshots[stepIndex - 1].getY(), snapshots[stepIndex - 1].getZ());
      this.applyPositions();
      yawChanged = false;
      previousYawChanged = false;
      PuzzleBoard.resetTrail();
   }

   public final void draw(Graphics graphics) {
      graphics.setClip(0, 0, this.board.width, this.board.height);
      // The guide runs from one third of the way from pivot to tip out to the tip; for example,
      // pivot y 100 and tip y 50 give a start y of (200 + 50) / 3 = 83.
      if(pitch == 0) {
         int guideX = (pivot.getX() * 2 + tip.getX()) / 3;
         int guideY = (pivot.getY() * 2 + tip.getY()) / 3;
         boolean hideGuide;
         // The guide is hidden only while board state is 0 and either a freeze timer is running or
         // hints are shown.
         if(this.board.getFreezeTimer() <= 0 && !this.board.showHints || this.board.getBoardState() != 0) {
            hideGuide = false;
         } else {
            hideGuide = true;
         }

         if(!hideGuide || pitch != 0) {
            PuzzleBoard.drawGuideLine(graphics, guideX, guideY, tip.getX(), tip.getY(), 16777215, 11711154);
         }
      }

      // The upper side segments (2→1, 5→4) and the lower ones (1→0, 4→3) use different colour
      // values.
      PuzzleBoard.drawGuideLine(graphics, outline[2].getX(), outline[2].getY(), outline[1].getX(), outline[1].getY(), 16777215, 6316128);
      PuzzleBoard.drawGuideLine(graphics, outline[5].getX(), outline[5].getY(), outline[4].getX(), outline[4].getY(), 16777215, 6316128);
      PuzzleBoard.drawGuideLine(graphics, outline[1].getX(), outline[1].getY(), outline[0].getX(), outline[0].getY(), 13158600, 6052956);
      PuzzleBoard.drawGuideLine(graphics, outline[4].getX(), outline[4].getY(), outline[3].getX(), outline[3].getY(), 13158600, 6052956);
      drawRail(graphics, 0, 0);

      int index;
      // Joins ring points 7..22 in order; the next call closes 22 back to 7.
      for(index = 7; index < 22; ++index) {
         PuzzleBoard.drawGuideLine(graphics, outline[index].getX(), outline[index].getY(), outline[index + 1].getX(), outline[index + 1].getY(), 14671839, 10526880);
      }

      PuzzleBoard.drawGuideLine(graphics, outline[this.pointCount - 1].getX(), outline[this.pointCount - 1].getY(), outline[7].getX(), outline[7].getY(), 14671839, 10526880);

      for(index = 0; index < markers.length; ++index) {
         sprites.getFrameRect(index + 1);
         // The draw origin is the rotated anchor minus the frame-centre offset, so the frame
         // centre lands on the anchor.
         sprites.render(graphics, index + 1, -1, markers[index].getX() - markerOffsets[index][0], markers[index].getY() - markerOffsets[index][1]);
      }

      drawRail(graphics, 0, 0);
   }

   /**
    * Yaw scaled by 285/4 with an arithmetic shift, the same conversion update uses for its trig
    * angle.
    */
   public static int yawOffset() {
      return yaw * 285 >> 2;
   }

   /**
    * Levels the barrel and re-lays the points; shotVel keeps its last values.
    */
   public final void resetPitch(int value) {
      pitch = 0;
      this.applyPositions();
   }

   public static int getPitch() {
      return pitch;
   }

   /**
    * Adds one unit of leftward spin, capped at -9, and enters aiming with the decay skipped for
    * this tick.
    */
   public final void yawLeft() {
      state = 2;
      if(yawSpeed - 1 > -10) {
         --yawSpeed;
      }

      yawDirty = true;
   }

   public final void yawRight() {
      state = 2;
      if(yawSpeed + 1 < 10) {
         ++yawSpeed;
      }

      yawDirty = true;
   }

   /**
    * Lowers pitch by one step to at most -45; at the limit it returns without entering state 2.
    */
   public final void lowerPitch() {
      if(pitch - 1 < -45) {
         return;
      }

      state = 2;
      --pitch;
      this.applyPositions();
      alignSnapshots();
   }

   public final void raisePitch() {
      if(pitch + 1 > 0) {
         return;
      }

      state = 2;
      ++pitch;
      this.applyPositions();
      alignSnapshots();
   }

   private void applyPositions() {
      this.layoutPoints();
      // A non-level barrel gets an extra -30 on top of half the pitch: pitch -10 rotates by -5 -
      // 30 = -35, and pitch -45 by -23 - 30 = -53, because >> rounds down.
      int tilt = pitch == 0?0:-30;

      for(int index = 0; index < this.pointCount; ++index) {
         if(pitch != 0) {
            outline[index].rotateAroundX(pivot, (pitch >> 1) + tilt);
         }

         // Yaw is applied after pitch; the rail gets only yaw, so it stays in its plane.
         outline[index].rotateAroundZ(pivot, yaw);
      }

      for(int index = 0; index < rail.length; ++index) {
         rail[index].rotateAroundZ(pivot, yaw);
      }

      for(int index = 0; index < markers.length; ++index) {
         markers[index].rotateAroundX(pivot, (pitch >> 1) + tilt);
         markers[index].rotateAroundZ(pivot, yaw);
      }

   }

   // lays the return snapshots out in a line along the current yaw
   private static void alignSnapshots() {
      // Snapshot 0 is the anchor; each later one moves from the previous by -sin in x and +cos in
      // y and keeps its own z.
      int angle = yaw * 12867 / 180;
      int sin = FixedMath.sin(angle);
      int cos = FixedMath.cos(angle);
      int x = snapshots[0].coords[0];
      int y = snapshots[0].coords[1];

      for(int index = 1; index < snapshots.length; ++index) {
         x -= sin;
         y += cos;
         Vector3 snapshot = snapshots[index];
         int roundedX = FixedMath.round(x);
         int roundedY = FixedMath.round(y);
         int z = snapshots[index].coords[2];
         snapshot.coords[0] = roundedX;
         snapshot.coords[1] = roundedY;
         snapshot.coords[2] = z;
      }

   }

   /**
    * Frame 0 is skipped, and frames 1 to data[1]-1 give one marker each; this must run before
    * init.
    */
   public static final void loadMarkers() {
      sprites = SpriteFrames.loadFrames("/cannonreflection.uspac", "/cannonreflection.png", null, 0, null);
      short[] data = sprites.getData();
      int count = data[1] - 1;
      markerOffsets = new int[count][];

      // marker anchor is the center of its frame rectangle
      for(int index = 0; index < count; ++index) {
         markerOffsets[index] = new int[2];
         int[] rect = sprites.getFrameRect(index + 1);
         // The centre is x + width/2 and y + height/2; for example, a rect at (4, 6) sized 10×8
         // gives (9, 10).
         markerOffsets[index][0] = rect[0] + rect[2] / 2;
         markerOffsets[index][1] = rect[1] + rect[3] / 2;
      }

   }

   /**
    * Only the -45 bound is checked: pitch -40 with amount -10 uses -5 and ends at -45.
    */
   public final void nudgePitchDown(int amount) {
      // clamp to the limit; nothing to do when already there
      if(pitch + amount < -45 && (amount = -45 - pitch) == 0) {
         return;
      }

      pitch += amount;
      state = 2;
      this.applyPositions();
      alignSnapshots();
   }

   /**
    * Same clamp against the 0 bound: pitch -3 with amount 5 uses 3 and ends level.
    */
   public final void nudgePitchUp(int amount) {
      if(pitch + amount > 0 && (amount = 0 - pitch) == 0) {
         return;
      }

      pitch += amount;
      state = 2;
      this.applyPositions();
      alignSnapshots();
   }

   /**
    * Same clamp against -75; it also marks yaw input so update does not decay the spin this tick.
    */
   public final void nudgeYawLeft(int amount) {
      if(yaw + amount < -75 && (amount = -75 - yaw) == 0) {
         return;
      }

      yaw += amount;
      yawDirty = true;
      state = 2;
      this.applyPositions();
      alignSnapshots();
   }

   /**
    * Mirror of the left nudge against +75; for example, yaw 72 plus 10 uses 3.
    */
   public final void nudgeYawRight(int amount) {
      if(yaw + amount > 75 && (amount = 75 - yaw) == 0) {
         return;
      }

      yaw += amount;
      yawDirty = true;
      state = 2;
      this.applyPositions();
      alignSnapshots();
   }
}
