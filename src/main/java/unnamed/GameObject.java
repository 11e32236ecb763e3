/*
 * Holds base state for board objects: a fixed-point world position, a kind, a state, a set of bit
 * flags and an active flag. spawn fills these and activates the object, and reset returns them to
 * defaults and deactivates it. Subclasses drive behaviour through the protected state, counter and
 * phase fields.
 */
package unnamed;

public abstract class GameObject {

   protected int worldX;
   protected int worldY;
   protected byte originX = -1;
   protected byte originY = -1;
   protected static PuzzleBoard game;
   int flags;
   protected int kind;
   protected int state;
   protected int counter;
   protected int ownIndex;
   protected int state2;
   protected byte phase;
   protected byte direction;
   boolean paused;
   private boolean active;


   /**
    * Activates the object and clears its flags; counter, origin and paused keep their values.
    */
   public final void spawn(int kind, int worldX, int worldY, int state, int ownIndex) {
      this.kind = kind;
      this.worldX = worldX;
      this.worldY = worldY;
      this.state = state;
      this.flags = 0;
      this.ownIndex = ownIndex;
      this.active = true;
   }

   public void reset() {
      this.active = false;
      this.worldX = 0;
      this.worldY = 0;
      this.originX = -1;
      this.originY = -1;
      this.kind = 1;
      this.ownIndex = -1;
      this.counter = 0;
      this.state = 0;
      this.flags = 0;
      this.paused = false;
   }

   public final boolean isActive() {
      return this.active;
   }

   /**
    * Clears the active flag whatever the argument.
    */
   public final void deactivate(boolean value) {
      this.active = false;
   }

   public final int getState() {
      return this.state;
   }

   public final void setFlags(int mask) {
      this.flags |= mask;
   }

   public final void clearFlags(int mask) {
      this.flags &= ~mask;
   }

   /**
    * True if any bit of mask is set: with flags 0b0100, hasFlag(0b0110) is true.
    */
   public final boolean hasFlag(int mask) {
      return (this.flags & mask) != 0;
   }

   public final int getKind() {
      return this.kind;
   }

   public final int getOwnIndex() {
      return this.ownIndex;
   }

   /**
    * value is ignored; the index always becomes -1.
    */
   public final void clearOwnIndex(int value) {
      this.ownIndex = -1;
   }

   public final void setTilePosition(int tileX, int tileY) {
      // Tile coordinates become fixed-point world coordinates through FixedMath.toFixed.
      this.setPosition(FixedMath.toFixed(tileX), FixedMath.toFixed(tileY));
   }

   /**
    * Integer screen position from the fixed-point world x.
    */
   public final int getScreenX() {
      return FixedMath.toInt(this.worldX);
   }

   public final int getScreenY() {
      return FixedMath.toInt(this.worldY);
   }

   public final void setPosition(int x, int y) {
      this.worldX = x;
      this.worldY = y;
   }

   public final int getWorldX() {
      return this.worldX;
   }

   public final int getWorldY() {
      return this.worldY;
   }

   public final void setOrigin(int x, int y) {
      // The byte cast wraps values outside -128..127; for example, 200 is stored as -56.
      this.originX = (byte)x;
      this.originY = (byte)y;
   }

   public final int getOriginX() {
      return this.originX;
   }

   public final int getOriginY() {
      return this.originY;
   }

   public final int getCounter() {
      return this.counter;
   }

   public final void setCounter(int counter) {
      this.counter = counter;
   }

   public final void setKindOnly(int kind) {
      this.kind = kind;
   }
}
