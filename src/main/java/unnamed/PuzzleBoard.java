/*
 * Runs one level of a hex-grid shooting puzzle. startLevel lays out the board and reads the
 * level's entries through DataLoader into a static pool of 120 Creature pieces. Each resting
 * piece's pool index goes into an 11-by-16 cell grid, where -1 means empty. updateGame is the
 * per-frame step: it reads keys and the touch state left by pointerEvent, fires the loaded piece,
 * and drives an integer state machine through flight, popping of groups of three or more, dropping
 * of unheld pieces, scrolling or row insertion, and finally the win (6) or loss (5). paintBoard
 * draws the same shared state in fixed layers, and three level modes change which cells hold
 * pieces up, where the limit line lies and how the board advances. startLevel must run first,
 * after the static sprite sheets are set, and the object must also be a TileSelector, which
 * startLevel casts it to.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Piece, cannon and selection state is static, so only one board can be live at a time;
 * releasePieces drops the pool, and the subclass learns of outcomes through onTick.
 */
public abstract class PuzzleBoard extends MessageBox {
   // fixed-point vertical distance between two cell rows
   private static int rowSpacing;
   /**
    * Separate from the static generator behind nextInt; spawnRandomPiece draws from it and
    * getRandom hands it out.
    */
   private Random random2;
   /**
    * 0, 1 or 2, set from level data in startLevel; mode 1 anchors only on the centre cell and
    * rotates pieces after shots, mode 2 pushes stored rows in from the top (isRowMode).
    */
   public int mode;
   public int level = 0;
   /**
    * Highest level reached, raised on a win unless the new level equals the level count in
    * DataLoader.secondTable[0].
    */
   protected int bestLevel = 0;
   /**
    * Set to the new level after a win, and to 0 once the level passes the last one.
    */
   protected int levelProgress;
   /**
    * Turn state: 0 aiming, 1 flat shot in flight, 2 lobbed shot in flight, 3 settle after a hit, 4
    * wait and advance, 5 loss sequence, 6 win, 7 mode 1 rotation, 9 and 10 scroll countdowns, 11
    * end of turn, 98 message browser. Change it only through setState, which does the entry work.
    */
   private int state;
   /**
    * Mode 2 turns since the last row insertion; a row is pushed only on the third turn unless the
    * board is clear, and the HUD shows 3 minus this value.
    */
   private int turnCounter;
   /**
    * Mode 2 row cursor: the next row to push is stored in the level data at row -moveIndex. It
    * starts at 1 and becomes -1 once the last row, level value 4 minus 15, is in.
    */
   private int moveIndex;
   /**
    * Outcome waiting in state 11: 6 for a win, 5 for a loss, 0 for none; state 11 switches only
    * once pieces are idle and the message box is empty.
    */
   private int pendingState;
   /**
    * Frames left in scroll states 9 and 10, counted down by one per frame; paintBoard subtracts it
    * from the ceiling's y, so the ceiling slides down one pixel a frame.
    */
   private int stateTimer;
   /**
    * Set when a mode 2 target level has inserted its last row; the turn counter is then no longer
    * drawn.
    */
   private boolean finished;
   public int boardX;
   public int boardY;
   /**
    * Top of the framed area; boardY starts here and moves down as the board scrolls, topEdge does
    * not.
    */
   private int topEdge;
   public int boardWidth;
   public int boardHeight;
   private int sideMargin;
   /**
    * Bottom of the board area, the base line for the HUD and the slot positions.
    */
   private int bottomEdge;
   private int headerHeight;
   private int cols;
   private int rows;
   public static int hudY;
   /**
    * Ceiling steps taken: starts at 0 (mode 0), -1 (mode 1) or 15 minus level value 4 (mode 2);
    * scrollDown adds one, and while it is negative a scroll only counts down without moving
    * anything.
    */
   private int scrollRows;
   /**
    * Height of ceiling frame 1, or 2 without the sheet; the extra shift applied when scrollRows
    * reaches 0.
    */
   private int stepHeight;
   protected static SpriteFrames ceilingSheet;
   protected static SpriteFrames hudFrames;
   protected static Animation cannonAnim;
   protected static SpriteFrames tileImages;
   protected static SpriteFrames cellImages;
   protected static SpriteFrames uiFrames;
   private static CannonAim cannon;
   /**
    * Indexed [col][row]; each entry is a pool index or -1 for empty. loadLevel keeps pieces of
    * data category 2 and 5 out of it.
    */
   private int[][] cellGrid;
   /**
    * Pool of 120 pieces shared by every board; a slot is free while its piece is inactive, and
    * findIndex reuses the first free one.
    */
   private static Creature[] pieces;
   /**
    * Pool index of the piece in the cannon; it stays on the fired piece until the turn resolves.
    */
   private static int selectedPiece;
   /**
    * Category 2 pieces found by loadLevel, at most five.
    */
   private static int[] pieceOrder;
   private static int pieceOrderCount;
   /**
    * Pieces still acting (isActionable), recounted at the end of every updateGame; firing and turn
    * advances wait for 0.
    */
   private int busyPieces;
   /**
    * Cell numbers row*11+col where pieces get pinned: 0 to 10, the top row, in modes 0 and 2; only
    * 60, column 5 of row 5, in mode 1.
    */
   private int[] allowedCells;
   /**
    * Pool indices of pinned pieces, which carry flag 2; the first activeCount entries are valid,
    * with room for 16 in modes 0 and 2 and 10 in mode 1.
    */
   private int[] activeCells;
   private int activeCount;
   /**
    * Scratch output of cellToScreen; many methods overwrite it, so copy values out before calling
    * another method.
    */
   private int[] cellCoords;
   /**
    * Scratch output of screenToCell and nearestFreeCell.
    */
   private int[] dragCoords;
   /**
    * Filled by findTarget and checkCollision: [0] the hit code, [1] and [2] the hit position, [3]
    * the pool index of the piece hit.
    */
   private int[] hitResult;
   private int[] layoutOffsets;
   /**
    * A scratch piece outside the pool, moved along simulated shots by computeTrail and
    * paintThrowPreview.
    */
   private static Creature dragPiece;
   /**
    * Which simulation step of the lobbed arc the animated dots sit on; it wraps at the arc's step
    * count.
    */
   private int trailStep = 0;
   /**
    * Up to three dots of the lob preview, each x, y and radius.
    */
   private int[][] trailPoints = new int[3][3];
   public boolean showHints = false;
   /**
    * Resting pieces per type 0 to 8; refreshAnchors zeroes it and dropFloating counts again, and a
    * level is clear when all are 0 and no kind 9 piece rests.
    */
   private int[] colorCounts;
   /**
    * Row of the limit line in modes 0 and 2 (13 at start) and the ring radius in mode 1 (5 at
    * start); advanceLimit lowers it by one.
    */
   private int moveBudget;
   /**
    * Limit cells as row*11+col; every loop over it stops at the first -1.
    */
   private int[] slotCells;
   /**
    * Frame of fieldImage drawn at each mode 1 limit cell, parallel to slotCells.
    */
   private int[] slotTypes;
   public static SpriteFrames fieldImage;
   public int[] targetPieces;
   public int targetCount;
   /**
    * Targets still to hit, read from data column 4 of the first target's kind and decremented by
    * markTargetHit.
    */
   private int remainingTargets;
   private boolean hasTargets;
   private boolean levelDone;
   private boolean targetHit;
   /**
    * Mode 1 rotation: sweepDir is +1 or -1, sweepSteps the turns taken that way, sweepCount the
    * frames rotated in the current sweep (five per sweep), sweepCenter the pivot in world
    * coordinates.
    */
   private int sweepDir;
   private int sweepSteps;
   private int sweepCount;
   private int[] sweepCenter;
   private int[] sweepTemp;
   /**
    * Set after 3 s without aiming input; hintBlink then toggles every further 3 s.
    */
   private boolean hintActive;
   /**
    * Set when a shot is fired and cleared on entering state 11; it keeps the idle hint off until
    * then.
    */
   private boolean shotFired;
   private boolean hintBlink;
   /**
    * Cell the current aim lands in, {-1, -1} when unknown; the idle hint highlights around it.
    */
   private int[] hintCell;
   public int[] neighbourBuf;
   /**
    * Shots left with pitch control; while 0 the up and down keys and vertical drags do nothing,
    * and firing sets the pitch back to 0.
    */
   private int speedBoost;
   /**
    * Shots left with the full aiming guide; paintTrail draws the whole path while it is above 0.
    */
   private int freezeTimer;
   public int slotX;
   public int slotX2;
   public int slotY;
   /**
    * Pieces gathered for popping by the current shot: the first selectedCount entries of
    * selectedIds, which holds 30.
    */
   public static int selectedCount;
   public static int[] selectedIds;
   public boolean[] usedTypes;
   private int[] typeList;
   private int typeCount;
   /**
    * Rows of {title id, body id} for the state 98 message browser, built by onCommand.
    */
   private int[][] messageTable;
   private int messageIndex;
   private int messageTail;
   private int messageCount;
   /**
    * messageHead rows show with the hint image, the next messageCount rows without an image, the
    * last messageTail rows as a title only.
    */
   private int messageHead;
   private int messageTotal;
   public ParticleSystem particles;
   /**
    * 0 idle, 2 pressed on the cannon or the board, 3 dragging.
    */
   private static int touchMode = 0;
   /**
    * What the press hit: 3 the cannon area, 2 the board area, -1 nothing yet.
    */
   private int dragMode;
   private int touchX;
   private int touchY;
   /**
    * Fixed-point pixels of horizontal drag per yaw step, the screen width over 150; minDragY is
    * the screen height over 45 per pitch step.
    */
   private int minDragX;
   private int minDragY;
   /**
    * Drag pixels not yet turned into whole steps.
    */
   private int dragAccumX;
   private int dragAccumY;
   private boolean clearDone;
   private int fireworkSide;
   private int clearStep;
   /**
    * Plain pieces waiting to be turned in the loss sequence; created on entering state 5 and
    * dropped when it ends.
    */
   private Vector clearQueue;
   public int pendingX;
   public int pendingY;
   public int pendingRot;
   /**
    * 48-bit state of the generator behind nextInt, seeded from elapsed time in startLevel.
    */
   private static long rngSeed;
   /**
    * Swaps which row parity is shifted right; mode 2 flips it at each row insertion.
    */
   private boolean mirrored = false;
   private boolean scrolling;
   /**
    * Set when the next piece is loaded only after the turn settles; otherwise it is loaded at
    * firing time and held in lastPiece.
    */
   private boolean deferNext;
   /**
    * Piece loaded while the fired one still resolves, -1 for none; drawn like the loaded piece and
    * made selectedPiece again in state 4.
    */
   private int lastPiece;
   /**
    * Trail points as x, y, hit-code triples; addTrailPoint stores at most 16, the first 48
    * entries.
    */
   private static short[] trailBuffer = new short[150];
   private static int trailCount;
   /**
    * Yaw the trail was last computed for; computeTrail returns early while it matches and dirty is
    * false.
    */
   private static int lastAngle;
   private static boolean dirty;
   /**
    * Piece the aim ends on, -1 for none; circled for loaded kind 12 when the guide is forced.
    */
   private static int hintPiece;
   public int trailPhase;
   /**
    * Touch overlay: -1 none, 0 pressed on the board, 1 vertical drag, 2 horizontal drag.
    */
   private static int overlayKind;
   private int overlayX;
   private int overlayY;
   // The turn's chain of pieces knocked loose, each worth 10 points more than the one before;
   // stopped ends the chain until the next turn.
   private boolean stopped;
   private int pendingCount;
   // Score when the level started: a lost level gives back the points won in it.
   private int levelStartScore;
   private int moveLimit;
   /**
    * Number of level entries of type 11; hasGems is true when it is above 0.
    */
   private int gemCount;
   private boolean hasGems;
   private SpriteFrames slotList;
   private int slotIndex;

   /**
    * The argument is not read: every call sets dirty, forcing the next computeTrail to run even
    * when the yaw is unchanged.
    */
   public static void markDirty(boolean value) {
      dirty = true;
   }

   /**
    * Called every frame once an outcome has played out: 4 after the loss sequence has turned every
    * plain piece, 3 each frame of the win state while no piece is busy.
    */
   public abstract void onTick(int result);

   /**
    * One step of a 48-bit linear congruential generator with java.util.Random's multiplier,
    * increment and mask; it returns the top 31 of the 48 bits through the fixed shift of 17,
    * whatever bits holds.
    */
   private static int nextSeed(int bits) {
      rngSeed = rngSeed * 25214903917L + 11L & 281474976710655L;
      return (int)(rngSeed >>> 17);
   }

   /**
    * Uniform int in [0, bound) by java.util.Random's nextInt method. For a power of two it scales
    * the 31 random bits: bound 8 gives r*8 >> 31, the top three bits. Otherwise it takes r % bound
    * and draws again when r falls in the last, incomplete block of bound values, which the
    * overflow test bits - value + (bound - 1) < 0 detects. bound 0 passes the power-of-two test
    * and gives 0.
    */
   public static int nextInt(int bound) {
      if ((bound & -bound) == bound) {
         return (int)((long)bound * nextSeed(31) >> 31);
      } else {
         int bits;
         int value;
         do {
            bits = nextSeed(31);
            value = bits % bound;
         } while(bits - value + (bound - 1) < 0);

         return value;
      }
   }

   /**
    * Sets up the whole level: spacing, layout, grid, cannon, counters, limit cells, then
    * loadLevel, then the first state. The order matters: cellToScreen needs boardX, boardY and
    * rowSpacing before pieces are placed, buildLimitCells needs moveBudget, and the mode 1 pivot
    * needs the loaded pieces. level must be set before the call.
    */
   public final void startLevel() {
      // 10 times the square root of 3, about 17.32 pixels: the vertical pitch between rows of the
      // hex grid, whose columns are 21 pixels apart with every other row shifted by 10.
      rowSpacing = FixedMath.mul(FixedMath.sqrt(FixedMath.toFixed(3)), FixedMath.toFixed(10));
      this.particles = new ParticleSystem();
      this.hitResult = new int[4];
      this.clearDone = false;
      this.clearStep = 0;
      this.pendingState = 0;
      // A fresh seven-entry shown array for the message box at each level.
      MessageBox.shown = new boolean[7];
      this.random2 = new Random();
      // Time-based seed, so nextInt sequences differ between runs.
      rngSeed = (PauseDetector.getElapsedTime() ^ 25214903917L) & 281474976710655L;
      if (this.cellCoords == null) {
         this.cellCoords = new int[2];
      }

      this.dragCoords = new int[2];
      this.neighbourBuf = new int[2];
      this.hintCell = new int[2];
      this.hintCell[0] = -1;
      this.hintCell[1] = -1;
      this.finished = false;
      // Level value 2 picks the mode: 0 gives mode 0, 1 and 3 give mode 1, 2 and 4 give mode 2;
      // any other value leaves mode as it was.
      switch (DataLoader.getSecondValue(this.level, 2)) {
         case 0:
            this.mode = 0;
            break;
         case 3:
            this.hasTargets = true;
         case 1:
            this.mode = 1;
            break;
         case 4:
            this.hasTargets = true;
         case 2:
            this.mode = 2;
      }

      // Header height from ceiling frame 1, side margin from frame tile 0, HUD height from HUD
      // sprite entry 4. The board is 241 by 276 pixels, narrowed to the screen and centred: on a
      // 240-wide screen boardWidth is 240 and boardX is 0.
      this.headerHeight = ceilingSheet.getHeight(1);
      this.sideMargin = tileImages.getWidth(0);
      this.layoutOffsets = new int[4];
      hudFrames.findSpriteEntry(this.layoutOffsets, 7, 4);
      int hudHeight = this.layoutOffsets[3];
      this.boardWidth = 241;
      if (this.boardWidth > super.width) {
         this.boardWidth = super.width;
      }

      this.boardX = (super.width - this.boardWidth) / 2;
      this.boardHeight = 276;
      int totalHeight = this.sideMargin + this.headerHeight + this.boardHeight + hudHeight;
      // When header, board and HUD do not fit, the board starts one margin down and the HUD sits
      // on the screen bottom; otherwise the whole block is centred vertically.
      if (totalHeight > super.height) {
         this.topEdge = this.sideMargin;
         this.bottomEdge = super.height - hudHeight;
      } else {
         this.topEdge = (super.height - totalHeight) / 2;
         this.bottomEdge = this.topEdge + this.headerHeight + this.boardHeight;
      }

      this.boardY = this.topEdge;
      hudFrames.findSpriteEntry(this.layoutOffsets, 7, 2);
      // Slot positions come from HUD sprite entries 2 and 3, as offsets from the board's
      // horizontal centre.
      this.slotX = this.boardX + (this.boardWidth >> 1) + this.layoutOffsets[0];
      hudFrames.findSpriteEntry(this.layoutOffsets, 7, 3);
      this.slotX2 = this.boardX + (this.boardWidth >> 1) + this.layoutOffsets[0];
      this.slotY = this.bottomEdge + this.layoutOffsets[1];
      hudY = this.bottomEdge - 16;
      this.cols = 11;
      this.rows = 16;
      // 11 columns by 16 rows, built before any piece is placed.
      this.initGrid(this.cols, this.rows);
      this.targetPieces = null;
      this.targetCount = 0;
      this.remainingTargets = 0;
      // Cleared here; loadLevel sets it again when it finds target pieces.
      this.hasTargets = false;
      this.levelDone = false;
      cannon = new CannonAim(this);
      int pointerX = this.boardX + (this.boardWidth >> 1);
      int pointerY = this.boardY + 276;
      // Keeps the cannon on screen: on a 280-pixel screen a cannon below y 270 moves up to 264.
      if (pointerY + 10 > super.height) {
         pointerY = super.height - 15 - 1;
      }

      cannon.setTilePosition(pointerX, pointerY);
      cannon.init();
      resetTrail();
      this.random = new Random();
      this.maxCount = -1;
      this.pendingIndex = -1;
      this.currentKind = -1;
      // The preview piece gets counter 10, used as its radius when the lob preview tests portals,
      // and no pool index.
      dragPiece = new Creature();
      Creature.setWorld(this);
      dragPiece.setCounter(10);
      dragPiece.clearOwnIndex(-1);
      this.speedBoost = 0;
      this.freezeTimer = 0;
      this.busyPieces = 0;
      this.mirrored = false;
      selectedIds = new int[30];
      selectedCount = 0;
      this.slotCells = new int[36];
      this.slotTypes = new int[36];

      // All 36 limit slots start empty.
      for(int i = 0; i < this.slotCells.length; ++i) {
         this.slotCells[i] = -1;
         this.slotTypes[i] = -1;
      }

      // Mode 2 has no shot count (-1); other modes take level value 3, or 2 when that value is 0
      // or less.
      if (this.mode == 2) {
         this.maxCount = -1;
         ((TileSelector) this).count = -1;
      } else {
         int bonus = DataLoader.getSecondValue(this.level, 3);
         if (bonus <= 0) {
            bonus = 2;
         }

         this.maxCount = bonus;
         ((TileSelector) this).count = bonus;
      }

      // Start of the limit: row 13 in modes 0 and 2, ring radius 5 in mode 1.
      switch (this.mode) {
         case 0:
         case 2:
            this.moveBudget = 13;
            break;
         case 1:
            this.moveBudget = 5;
      }

      this.buildLimitCells();
      if (ceilingSheet != null) {
         this.stepHeight = ceilingSheet.getHeight(1);
      } else {
         this.stepHeight = 2;
      }

      // Mode 0 starts with the ceiling one step down. In mode 2, with level value 4 equal to 18,
      // scrollRows starts at -3: the first two scrollDown calls only count down, the third moves
      // by stepHeight, later ones by 17.
      switch (this.mode) {
         case 0:
            this.scrollRows = 0;
            this.boardY += this.stepHeight;
            break;
         case 1:
            this.scrollRows = -1;
            break;
         case 2:
            this.scrollRows = 15 - DataLoader.getSecondValue(this.level, 4);
      }

      this.loadLevel();
      // Mode 1 rotates loose pieces around the piece at column 5, row 5, which the level must
      // place; its world position becomes the fixed pivot.
      if (this.mode == 1) {
         Creature center = pieces[this.getCell(5, 5)];
         this.sweepCenter = new int[3];
         this.sweepCenter[0] = center.getWorldX();
         this.sweepCenter[1] = center.getWorldY();
         this.sweepCenter[2] = 0;
         this.sweepTemp = new int[3];
         this.sweepCount = 0;
         this.sweepDir = 1;
         this.sweepSteps = 0;
      }

      // setState does entry work only when the state changes, so a state left at 0 by an earlier
      // level does not call onConfirm here.
      this.setState(0);
      this.turnCounter = 0;
      this.moveIndex = 1;
      MessageBox.config = this;
      // Records the starting score once MessageBox.config points at this board.
      this.initMoves();
      this.moveLimit = this.moveBudget;
      MessageBox.reset();
      // Marks touching same-kind pairs on the fresh board.
      this.markNeighbours();
      this.dragMode = -1;
      // Thresholds scale with the screen: on 240 by 320, 1.6 pixels per yaw step and about 7.1
      // pixels per pitch step.
      this.minDragX = FixedMath.toFixed(super.width) / 150;
      this.minDragY = FixedMath.toFixed(super.height) / 45;
      System.out.println("hMinDrag: " + this.minDragX);
      System.out.println("vMinDrag: " + this.minDragY);
      // Touch areas: id 5 is a 34 by 49 box around the cannon, id 1 the board; pointerEvent tests
      // these ids.
      this.addArea(cannon.getScreenX() - 17, cannon.getScreenY() - 30 - 2, 34, 49, 5);
      this.addArea(this.boardX, this.boardY, this.boardWidth, this.boardHeight, 1);
      overlayKind = -1;
   }

   /**
    * Empties the stored trail and forces the next computeTrail to rebuild it.
    */
   public static void resetTrail() {
      dirty = true;
      trailCount = 0;
   }

   public final boolean isTargetLevel() {
      return this.hasTargets;
   }

   /**
    * Also stops the turn's chain of loose pieces: pieces shaken loose after a target hit score
    * nothing.
    */
   public final void markTargetHit() {
      this.targetHit = true;
      --this.remainingTargets;
      this.stopped = true;
      this.pendingCount = 0;
   }

   /** A new level: the chain of loose pieces and the play statistics start again from zero. */
   private void initMoves() {
      this.levelStartScore = this.score;
      this.beginTurn();
      this.pieceBounces = 0;
      this.moveSerial = 0;
      this.chargeClears = 0;
      this.counterKills = 0;
   }

   private void beginTurn() {
      this.stopped = false;
      this.pendingCount = 0;
   }

   /** The level is decided: a lost level gives back the points won in it. */
   private void start(boolean won) {
      if (!won) {
         this.score = this.levelStartScore;
      }
   }

   /** Counts the shots fired since a target was last touched; Creature zeroes moveSerial. */
   private void onThrow(Creature shot) {
      ++this.moveSerial;
   }

   /** A shot lost off the board without hitting a target leaves nothing to update. */
   private void onStuckPiece(Creature shot) {
   }

   /** A wall bounce of the shot changes nothing on the board. */
   final void onBounce() {
   }

   /** A shot passing through a portal changes nothing on the board. */
   final void onPlace() {
   }

   private void onPieceRemoved(Creature piece) {
      this.score += 10;
   }

   /** A popped group bigger than three earns 10 more points for each extra piece. */
   private void onMatchBonus() {
      this.score += 10 * (selectedCount - 3);
   }

   /** A piece knocked loose: each one in the turn's chain is worth 10 points more than the last. */
   final void showPiece(Creature piece) {
      if (!this.stopped) {
         this.score += 10 * ++this.pendingCount;
      }
   }

   /** A loose piece reached the slot while the queue was full: it scores instead of queuing. */
   final void onQueueFull() {
      this.score += 10;
   }

   /** A piece changed colour, so neighbours of one colour pair up again. */
   final void refreshBoard() {
      this.markNeighbours();
   }

   /** Cheat: marks every entry of the creature guide as discovered. */
   private void revealAll() {
      boolean[] discovered = ((BaseScreen2) this).flagsBool;
      for(int i = 0; i < discovered.length; ++i) {
         discovered[i] = true;
      }
   }

   public final int getRemainingTargets() {
      return this.remainingTargets;
   }

   /**
    * Kind of the first target piece, or -1 on a level without targets.
    */
   public final int getTargetType() {
      return this.hasTargets ? pieces[this.targetPieces[0]].getKind() : -1;
   }

   /**
    * Reads each level entry (type, kind, column, row) into a fresh pool piece. An entry in the
    * same cell as the previous one, unless of category 5, adds an aim to that piece instead of
    * making a new one. A category 5 entry links both ways to the piece made just before it, so it
    * must follow its partner in the data. Entries with a negative row are skipped here; mode 2
    * inserts them later. Finally the first piece to fire is loaded.
    */
   private void loadLevel() {
      this.colorCounts = new int[9];
      this.cellCoords = new int[2];
      pieces = new Creature[120];

      // Every slot is rebuilt and left inactive, so findIndex hands them out from index 0 upward.
      for(int i = 0; i < pieces.length; ++i) {
         pieces[i] = new Creature();
         Creature.setWorld(this);
         pieces[i].deactivate(false);
      }

      // Anchor cells and the matching pinned list for the mode.
      switch (this.mode) {
         case 0:
         case 2:
            this.allowedCells = new int[11];
            this.activeCells = new int[16];
            this.activeCount = 0;

            for(int i = 0; i < 11; ++i) {
               this.allowedCells[i] = i;
            }
            break;
         case 1:
            this.allowedCells = new int[10];
            this.activeCells = new int[10];
            this.activeCount = 0;
            this.allowedCells[0] = 60;
            // Only cell 60 anchors; the other nine slots hold -1, which is no cell, and not 0,
            // which is cell (0,0).
            for(int i = 1; i < 10; ++i) {
               this.allowedCells[i] = -1;
            }
      }

      this.targetPieces = null;
      this.targetCount = 0;
      pieceOrder = new int[5];
      pieceOrderCount = 0;
      int entryCount = DataLoader.getFrameCount();
      // The previous entry's cell and piece, for merging same-cell entries and linking category 5
      // entries.
      int lastCol = -1;
      int lastRow = -1;
      int lastIndex = -1;
      boolean linked = false;
      int linkA = -1;
      int linkB = -1;
      int gems = 0;

      for(int entry = 0; entry < entryCount; ++entry) {
         int type = DataLoader.getFrameValue(entry, 0);
         int kind = DataLoader.getFrameValue(entry, 1);
         int col = DataLoader.getFrameValue(entry, 2);
         int row = DataLoader.getFrameValue(entry, 3);
         int category = DataLoader.getDataValue(type, 1);
         // Each type 11 entry counts toward gemCount.
         if (type == 11) {
            ++gems;
         }

         if (row >= 0) {
            if (kind < 0) {
               kind = 0;
            }

            // Same cell as the previous entry: that piece takes this type and kind through setAim.
            if (col == lastCol && row == lastRow && category != 5) {
               pieces[lastIndex].setAim(type, kind);
            } else {
               this.cellToScreen(col, row, this.cellCoords);
               int index = this.findIndex(type, this.cellCoords[0], this.cellCoords[1], 0);
               pieces[index].setPhase(kind);
               pieces[index].upgradeEffect();
               pieces[index].setOrigin(col, row);
               pieces[index].setAim(-1, -1);
               // Targets are listed and pinned; targetPieces holds up to ten.
               if (DataLoader.getDataValue(type, 1) == 3) {
                  if (this.targetPieces == null) {
                     this.targetPieces = new int[10];
                  }

                  this.hasTargets = true;
                  this.targetPieces[this.targetCount] = index;
                  ++this.targetCount;
                  this.pinPiece(index);
               }

               if (category == 2) {
                  pieceOrder[pieceOrderCount] = index;
                  ++pieceOrderCount;
               }

               // Category 2 and 5 pieces never enter the grid.
               if (category != 2 && category != 5) {
                  this.setCell(col, row, index);
               }

               if (this.isAnchorCell(col, row)) {
                  this.pinPiece(index);
               }

               this.countColor(type);
               // Data column 7 marks the two ends of one linked pair; for each value the last
               // entry wins, and the pairing is set after the loop.
               if (DataLoader.getDataValue(type, 7) == 1) {
                  linkA = index;
                  linked = true;
               } else if (DataLoader.getDataValue(type, 7) == 2) {
                  linkB = index;
                  linked = true;
               }

               if (category == 5) {
                  pieces[index].setTarget(lastIndex);
                  pieces[lastIndex].setTarget(index);
                  pieces[index].setOrigin(-1, -1);
                  this.pinPiece(index);
                  pieces[index].setRetry(3);
               } else {
                  pieces[index].setTarget(-1);
               }

               lastIndex = index;
               lastCol = col;
               lastRow = row;
            }
         }
      }

      // The target count comes from data column 4 of the first target's kind, not from how many
      // targets were placed.
      if (this.hasTargets) {
         this.remainingTargets = DataLoader.getDataValue(pieces[this.targetPieces[0]].getKind(), 4);
      }

      if (linked) {
         pieces[linkA].pairId = linkB;
         pieces[linkB].pairId = linkA;
      }

      for(int i = 0; i < pieceOrderCount; ++i) {
         pieces[pieceOrder[i]].updateCooldown();
      }

      this.gemCount = gems;
      if (this.gemCount > 0) {
         this.hasGems = true;
      } else {
         this.hasGems = false;
      }

      // takeNext supplies the first piece to fire before rollNext runs.
      selectedPiece = this.takeNext();
      this.rollNext();
   }

   /**
    * Screen x of a cell centre: 10 plus 21 per column, plus 10 on rows isEvenRow calls odd. Column
    * 3 on such a row: boardX + 10 + 63 + 10 = boardX + 83.
    */
   private int cellX(int col, int row) {
      int offset = this.isEvenRow(row) ? 0 : 10;
      return this.boardX + 10 + col * 21 + offset;
   }

   /**
    * Screen y of a row: row 2 lies 2 × 17.32 = 34.64 pixels, passed through toInt, below row 0.
    */
   private int cellY(int row) {
      return this.boardY + 10 + FixedMath.toInt(row * rowSpacing);
   }

   /**
    * Writes the same centre as cellX and cellY into result[0] and result[1].
    */
   public final void cellToScreen(int col, int row, int[] result) {
      int offset = this.isEvenRow(row) ? 0 : 10;
      result[0] = this.boardX + 10 + col * 21 + offset;
      result[1] = this.boardY + 10 + FixedMath.toInt(row * rowSpacing);
   }

   /**
    * Estimates the row with a 17-pixel pitch and the column from that row's offset, then moves to
    * whichever of the six neighbours has a nearer centre, since the estimate ignores the hex
    * shape. Unmirrored, a point 45 right of boardX and 27 below boardY gives row 1 and column (45
    * - 10) / 21 = 1; that centre is 41 right and 27 down, squared distance 16, kept unless a
    * neighbour is nearer. It overwrites cellCoords and neighbourBuf.
    */
   public final void screenToCell(int x, int y, int[] result) {
      int row = (y - this.boardY - 10) / 17;
      int offset = this.isEvenRow(row) ? 0 : 10;
      int col = (x - this.boardX - offset) / 21;
      // x at the right edge can give column 11; it is pulled back to 10.
      if (col == this.cols) {
         col = this.cols - 1;
      }

      this.cellToScreen(col, row, this.cellCoords);
      int cellX = this.cellCoords[0];
      int cellY = this.cellCoords[1];
      int best = (x - cellX) * (x - cellX) + (y - cellY) * (y - cellY);

      for(int dir = 0; dir < 6; ++dir) {
         this.neighbourBuf = this.neighbour(col, row, dir, this.neighbourBuf);
         int nextCol = this.neighbourBuf[0];
         int nextRow = this.neighbourBuf[1];
         if (nextCol != -1 && nextRow != -1) {
            this.cellToScreen(nextCol, nextRow, this.cellCoords);
            int nextX = this.cellCoords[0];
            int nextY = this.cellCoords[1];
            int distance = (x - nextX) * (x - nextX) + (y - nextY) * (y - nextY);
            if (distance < best) {
               col = nextCol;
               row = nextRow;
               best = distance;
            }
         }
      }

      result[0] = col;
      result[1] = row;
   }

   /**
    * Finds the empty cell whose centre is nearest (x, y): first the six neighbours of the cell
    * under the point, then every cell of the grid, keeping the best squared distance across both
    * passes and returning once it drops below 10, about 3 pixels. If no cell is empty, result is
    * left as it was.
    */
   public final void nearestFreeCell(int x, int y, int[] result) {
      int best = Integer.MAX_VALUE;
      this.screenToCell(x, y, this.dragCoords);

      for(int dir = 0; dir < 6; ++dir) {
         this.neighbourBuf = this.neighbour(this.dragCoords[0], this.dragCoords[1], dir, this.neighbourBuf);
         if (this.neighbourBuf[0] != -1 && this.neighbourBuf[1] != -1) {
            int col = this.neighbourBuf[0];
            int row = this.neighbourBuf[1];
            if (this.getCell(col, row) == -1) {
               this.cellToScreen(col, row, this.cellCoords);
               int cellX = this.cellCoords[0];
               int cellY = this.cellCoords[1];
               int distance = (x - cellX) * (x - cellX) + (y - cellY) * (y - cellY);
               if (distance < best) {
                  result[0] = col;
                  result[1] = row;
                  best = distance;
                  if (distance < 10) {
                     return;
                  }
               }
            }
         }
      }

      for(int row = 0; row < this.rows; ++row) {
         for(int col = 0; col < this.cols; ++col) {
            this.cellToScreen(col, row, this.cellCoords);
            int cellX = this.cellCoords[0];
            int cellY = this.cellCoords[1];
            if (this.getCell(col, row) == -1) {
               int distance = (x - cellX) * (x - cellX) + (y - cellY) * (y - cellY);
               if (distance < best) {
                  result[0] = col;
                  result[1] = row;
                  best = distance;
                  if (distance < 10) {
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Rows of this parity have no 10-pixel offset; mirrored swaps the parity, so row 0 is unshifted
    * until a mode 2 insertion flips it.
    */
   public final boolean isEvenRow(int row) {
      boolean even = (row & 1) == 0;
      if (this.mirrored) {
         even = !even;
      }

      return even;
   }

   /**
    * Per-frame step with a fixed 50 ms tick: input, firing, the state machine, the trail, then
    * every piece's update. Firing and the state switch run in the same frame, so states 1 and 2
    * check the shot right after its setCommand.
    */
   public final void updateGame(int elapsed) {
      if (this.particles != null) {
         this.particles.update();
      }

      // When the superclass update returns true the frame stops here: no input, no state change,
      // no piece movement.
      if (this.update(50)) {
         return;
      }

      // Each aiming input restarts timer 2, which delays the idle hint, and removes any hint
      // shown.
      if (this.anyFlagSet(StateMask.rightKeys)) {
         cannon.yawRight();
         GameTimer.start(2);
         this.clearHint();
      }

      if (this.anyFlagSet(StateMask.leftKeys)) {
         cannon.yawLeft();
         GameTimer.start(2);
         this.clearHint();
      }

      // Pitch keys work only while speedBoost lasts.
      if (this.anyFlagSet(StateMask.upKeys) && this.speedBoost > 0) {
         cannon.lowerPitch();
         GameTimer.start(2);
         this.clearHint();
      }

      if (this.anyFlagSet(StateMask.downKeys) && this.speedBoost > 0) {
         cannon.raisePitch();
         GameTimer.start(2);
         this.clearHint();
      }

      // The cannon animation runs mode 1, advanced 50 ms a frame, while CannonAim.yawDirty is set,
      // and is switched to mode -1 otherwise.
      if (CannonAim.yawDirty) {
         if (cannonAnim != null) {
            if (cannonAnim.getMode() != 1) {
               cannonAnim.setSequence(0, 1, 0, true);
            } else {
               cannonAnim.advance(50);
            }
         }
      } else if (cannonAnim != null && cannonAnim.getMode() != -1) {
         cannonAnim.setSequence(0, -1, 0, true);
      }

      // Fires only while aiming and with every piece at rest.
      if (this.state == 0 && this.anyKeyPressed(StateMask.confirmKeys) && this.busyPieces == 0) {
         // Flat shot: speed 30 along the yaw in FixedMath units, y negated so yaw 0 goes up the
         // screen; the shot enters state 1.
         if (CannonAim.getPitch() == 0) {
            int angle = CannonAim.yawOffset();
            int vx = 30 * FixedMath.sin(angle);
            int vy = -(30 * FixedMath.cos(angle));
            pieces[selectedPiece].setOffset(vx, vy);
            pieces[selectedPiece].setCommand(1);
            this.pendingX = vx;
            this.pendingY = vy;
            this.pendingRot = 0;
            this.setState(1);
         } else {
            pieces[selectedPiece].setTilePosition(cannon.getScreenX(), cannon.getScreenY());
            pieces[selectedPiece].setMotion(CannonAim.shotVelX, CannonAim.shotVelY, CannonAim.shotVelZ, CannonAim.aimRange);
            pieces[selectedPiece].setCommand(8);
            this.setState(2);
            this.pendingX = CannonAim.shotVelX;
            this.pendingY = CannonAim.shotVelY;
            this.pendingRot = CannonAim.shotVelZ;
         }

         int firedPiece = selectedPiece;
         int kind = pieces[selectedPiece].getState2();
         Creature.stackDepth = 0;
         cannon.beginReturn();
         // The next piece waits until the turn settles when getCount() is 0 outside mode 2, or
         // when the fired piece's state2 is 12.
         if (this.getCount() == 0 && this.mode != 2 || kind == 12) {
            this.deferNext = true;
         } else {
            // load the next piece now but keep the fired one selected
            this.deferNext = false;
            this.step();
            this.lastPiece = selectedPiece;
            selectedPiece = firedPiece;
         }

         // selectedPiece is the fired piece again here.
         this.onThrow(pieces[selectedPiece]);
         // Each shot uses one turn of the guide and of pitch control; when pitch control runs out
         // the pitch returns to 0.
         if (this.freezeTimer > 0) {
            --this.freezeTimer;
         }

         if (this.speedBoost > 0) {
            --this.speedBoost;
         }

         if (this.speedBoost == 0) {
            cannon.resetPitch(0);
         }

         this.clearHint();
         this.shotFired = true;
      }

      switch (this.state) {
         case 0: {
            // Idle hint: after 3 s without aiming input and with a known landing cell, pieces up
            // to two steps from that cell are selected.
            if (!this.hintActive && !this.shotFired && GameTimer.elapsed(2) > 3000L && this.hintCell[0] != -1 && this.hintCell[1] != -1) {
               this.highlightNeighbours(this.hintCell[0], this.hintCell[1], 2);
               this.hintActive = true;
               this.hintBlink = false;
               GameTimer.start(5);
            }

            if (this.hintActive) {
               // While the hint shows, the selected pieces swap between blocked and not every 3 s,
               // so the hint blinks.
               if (!this.hintBlink && GameTimer.elapsed(5) > 3000L) {
                  for(int i = 0; i < pieces.length; ++i) {
                     if (pieces[i].selected) {
                        pieces[i].blocked = true;
                     }
                  }

                  this.hintBlink = true;
                  GameTimer.start(5);
               }

               if (this.hintBlink && GameTimer.elapsed(5) > 3000L) {
                  for(int i = 0; i < pieces.length; ++i) {
                     if (pieces[i].selected) {
                        pieces[i].blocked = false;
                     }
                  }

                  this.hintBlink = false;
                  GameTimer.start(5);
               }
            }
            break;
         }
         // Waits until the flat shot leaves flight states 1 and 8. A group of three or more pops
         // and leads to state 3; otherwise a piece in a limit cell leads to the loss; otherwise
         // state 3.
         case 1: {
            int pieceState = pieces[selectedPiece].getState();
            if (pieceState != 1 && pieceState != 8) {
               if (!this.targetHit && pieces[selectedPiece].getState() == 3) {
                  this.onStuckPiece(pieces[selectedPiece]);
               }

               if (this.popSelection()) {
                  this.play(5, 0);
                  this.setState(3);
                  break;
               }

               if (this.reachedLimit()) {
                  this.pendingState = 5;
                  this.setState(11);
                  break;
               }

               this.setState(3);
            }
            break;
         }
         // Like state 1, with more flight states to wait out.
         case 2: {
            int pieceState = pieces[selectedPiece].getState();
            if (pieceState != 1 && pieceState != 8 && pieceState != 16 && pieceState != 10 && pieceState != 17 && pieceState != 12) {
               if (!this.targetHit && pieces[selectedPiece].getState() == 3) {
                  this.onStuckPiece(pieces[selectedPiece]);
               }

               // A lobbed piece that came to rest with no neighbour is taken off the grid and sent
               // straight down as a flat shot in state 1, with flag 64.
               if (pieces[selectedPiece].isActive() && !pieces[selectedPiece].hasNeighbor() && pieceState != 3) {
                  this.removeFromGrid(selectedPiece);
                  pieces[selectedPiece].setOffset(0, FixedMath.toFixed(30));
                  pieces[selectedPiece].setCommand(1);
                  pieces[selectedPiece].setFlags(64);
                  this.setState(1);
                  break;
               }

               // Inline form of popSelection: only pieces still in state 4 get the new command,
               // but a group of three or more still pops.
               boolean popped;
               if (selectedCount <= 0) {
                  popped = false;
               } else {
                  boolean large = selectedCount >= 3;
                  int newState = large ? 5 : 0;

                  for(int i = 0; i < selectedCount; ++i) {
                     if (pieces[selectedIds[i]].getState() == 4) {
                        pieces[selectedIds[i]].setCommand(newState);
                     }

                     if (large) {
                        this.popPiece(selectedIds[i]);
                     }
                  }

                  if (selectedCount >= 3) {
                     this.onMatchBonus();
                  }

                  clearSelection();
                  popped = large;
               }

               if (popped) {
                  this.play(5, 0);
                  this.setState(3);
                  break;
               }

               if (this.reachedLimit()) {
                  this.pendingState = 5;
                  this.setState(11);
                  break;
               }

               this.setState(3);
            }
            break;
         }
         // Re-anchors, then drops every unheld piece; when nothing drops a finished board wins at
         // once.
         case 3:
            this.refreshAnchors();
            if (this.dropFloating()) {
               this.setState(4);
               break;
            }

            if (this.isLevelComplete()) {
               this.pendingState = 6;
               this.setState(11);
               break;
            }

            this.setState(4);
            break;
         // Waits for every piece to finish, then checks win, then loss, then advances the turn by
         // mode.
         case 4:
            if (this.busyPieces == 0) {
               if (this.isLevelComplete()) {
                  this.pendingState = 6;
                  this.setState(11);
                  break;
               }

               if (this.reachedLimit()) {
                  this.pendingState = 5;
                  this.setState(11);
                  break;
               }

               boolean advanced = false;
               switch (this.mode) {
                  case 0:
                     // Mode 0 scrolls only when step returns true, which needs deferNext;
                     // otherwise the preloaded lastPiece becomes selected and the turn ends.
                     if (this.deferNext) {
                        advanced = this.step();
                     } else if (this.lastPiece != -1) {
                        if (pieces[this.lastPiece].isActive()) {
                           selectedPiece = this.lastPiece;
                        }
                     }

                     if (advanced) {
                        this.scrollDown();
                        this.advanceLimit();
                        this.setState(9);
                        break;
                     }

                     this.setState(11);
                     break;
                  // Mode 1: while the selected piece is still in state 6 aiming resumes at once;
                  // otherwise the next piece is settled and the board rotates in state 7.
                  case 1: {
                     if (pieces[selectedPiece].getState() != 6) {
                        if (this.deferNext) {
                           advanced = this.step();
                        } else if (this.lastPiece != -1) {
                           if (pieces[this.lastPiece].isActive()) {
                              selectedPiece = this.lastPiece;
                           }
                        }

                        if (advanced) {
                           this.advanceLimit();
                        }

                        // Kind 14 targets make the sweep swing: the direction flips after two
                        // steps one way or one step back, so turns go +, +, -, +, +, -.
                        if (this.hasTargets && pieces[this.targetPieces[0]].getKind() == 14) {
                           if (this.sweepDir == 1 && this.sweepSteps == 2 || this.sweepDir == -1 && this.sweepSteps == 1) {
                              this.sweepSteps = 0;
                              this.sweepDir = -this.sweepDir;
                           }

                           ++this.sweepSteps;
                        }

                        this.setState(7);
                        break;
                     }

                     this.setState(0);
                     break;
                  }
                  // Mode 2: on the third turn, or earlier when the board is clear, the next stored
                  // row is pushed in from the top.
                  case 2: {
                     ++this.turnCounter;
                     boolean inserted;
                     if (this.turnCounter < 3 && !this.isBoardClear()) {
                        this.setState(11);
                        inserted = false;
                     } else {
                        if (this.moveIndex >= 0 && this.moveIndex <= DataLoader.getSecondValue(this.level, 4) - 15) {
                           // push every piece one row down and insert the next level row on top
                           this.mirrored = !this.mirrored;
                           this.allowedCells = new int[11];
                           this.activeCells = new int[16];
                           this.activeCount = 0;

                           for(int i = 0; i < 11; ++i) {
                              this.allowedCells[i] = i;
                           }

                           // The grid is rebuilt and refilled from the pieces' new cells.
                           this.initGrid(this.cols, this.rows);

                           // Only resting pieces of stateKind 0, 1, 3 and 4 move; stateKind 3
                           // pieces are pinned instead of stored in the grid.
                           for(int i = 0; i < pieces.length; ++i) {
                              Creature piece = pieces[i];
                              if ((piece.getStateKind() == 0 || piece.getStateKind() == 1 || piece.getStateKind() == 4 || piece.getStateKind() == 3)
                                    && piece.getState() == 0) {
                                 int col = piece.getOriginX();
                                 int row = piece.getOriginY() + 1;
                                 this.cellToScreen(col, row, this.cellCoords);
                                 // A linked partner is moved onto the same spot and kept off the
                                 // grid.
                                 if (piece.hasLinked()) {
                                    pieces[piece.getTargetId()].setTilePosition(this.cellCoords[0], this.cellCoords[1]);
                                    pieces[piece.getTargetId()].setOrigin(-1, -1);
                                 }

                                 piece.setTilePosition(this.cellCoords[0], this.cellCoords[1]);
                                 piece.setOrigin(col, row);
                                 if (piece.getStateKind() != 3) {
                                    this.setCell(col, row, i);
                                 } else {
                                    this.pinPiece(i);
                                 }
                              }
                           }

                           // Stored rows sit at negative row numbers: insertion 1 reads row -1,
                           // insertion 2 row -2.
                           int wantedRow = -this.moveIndex;
                           int entryCount = DataLoader.getFrameCount();
                           int previous = 0;

                           for(int entry = 0; entry < entryCount; ++entry) {
                              int type = DataLoader.getFrameValue(entry, 0);
                              int kind = DataLoader.getFrameValue(entry, 1);
                              int col = DataLoader.getFrameValue(entry, 2);
                              if (DataLoader.getFrameValue(entry, 3) == wantedRow) {
                                 this.cellToScreen(col, 0, this.cellCoords);
                                 int index = this.findIndex(type, this.cellCoords[0], this.cellCoords[1], 0);
                                 pieces[index].setPhase(kind);
                                 pieces[index].upgradeEffect();
                                 pieces[index].setOrigin(col, 0);
                                 // As in loadLevel, a stateKind 5 entry links to the piece made
                                 // just before it.
                                 if (pieces[index].getStateKind() == 5) {
                                    pieces[index].setTarget(previous);
                                    pieces[previous].setTarget(index);
                                    pieces[index].setOrigin(-1, -1);
                                    this.pinPiece(index);
                                    pieces[index].setRetry(3);
                                 } else {
                                    if (DataLoader.getDataValue(type, 1) != 3) {
                                       this.setCell(col, 0, index);
                                    }

                                    if (this.isAnchorCell(col, 0)) {
                                       this.pinPiece(index);
                                    }

                                    if (DataLoader.getDataValue(type, 1) == 3) {
                                       if (this.targetPieces == null) {
                                          this.targetPieces = new int[10];
                                       }

                                       this.hasTargets = true;
                                       this.targetPieces[this.targetCount] = index;
                                       ++this.targetCount;
                                       this.pinPiece(index);
                                    }
                                 }

                                 previous = index;
                                 this.countColor(type);
                              }
                           }

                           if (this.hasTargets) {
                              this.remainingTargets = DataLoader.getDataValue(pieces[this.targetPieces[0]].getKind(), 4);
                           }

                           this.turnCounter = 0;
                           // Re-derives every cell from screen positions, then re-anchors.
                           this.snapToGrid();
                           this.refreshAnchors();

                           // fill the gaps in the top row above loose second-row pieces
                           for(int i = 0; i < 120; ++i) {
                              Creature piece = pieces[i];
                              if (piece.getState() == 0 && piece.isActive() && !piece.hasFlag(2) && piece.getOriginY() == 1) {
                                 // Columns of the row 0 cells above-left (direction 1) and
                                 // above-right (direction 2) of an unheld row 1 piece.
                                 this.neighbour(piece.getOriginX(), 1, 1, this.neighbourBuf);
                                 int leftCol = this.neighbourBuf[0];
                                 this.neighbour(piece.getOriginX(), 1, 2, this.neighbourBuf);
                                 int rightCol = this.neighbourBuf[0];

                                 // Searches outward for the nearest occupied top-row cell, left
                                 // before right at each distance, and fills the gap with new
                                 // pinned pieces of the loose piece's kind. With leftCol 4 and
                                 // columns 3 and 5 of row 0 empty, a piece at column 2 (gap 2)
                                 // fills columns 3 and 4.
                                 for(int gap = 1; gap < 11; ++gap) {
                                    if (this.getCell(leftCol - gap, 0) != -1) {
                                       for(int col = leftCol - gap + 1; col <= leftCol; ++col) {
                                          int index = this.findIndex(piece.getKind(), 0, 0, 0);
                                          pieces[index].setOrigin(col, 0);
                                          pieces[index].setTilePosition(this.cellX(col, 0), this.cellY(0));
                                          this.setCell(col, 0, index);
                                          if (!this.isPinned(index)) {
                                             this.pinPiece(index);
                                          }
                                       }
                                       break;
                                    }

                                    if (this.getCell(rightCol + gap, 0) != -1) {
                                       for(int col = rightCol; col < rightCol + gap; ++col) {
                                          int index = this.findIndex(piece.getKind(), 0, 0, 0);
                                          pieces[index].setOrigin(col, 0);
                                          pieces[index].setTilePosition(this.cellX(col, 0), this.cellY(0));
                                          this.setCell(col, 0, index);
                                          if (!this.isPinned(index)) {
                                             this.pinPiece(index);
                                          }
                                       }
                                       break;
                                    }
                                 }
                              }
                           }

                           // The next insertion reads the next stored row.
                           ++this.moveIndex;
                        } else {
                           // All stored rows are in: advanceLimit now moves the limit, and
                           // isLevelComplete can report a clear board.
                           this.moveIndex = -1;
                        }

                        this.refreshAnchors();
                        if (this.dropFloating()) {
                           this.setState(4);
                        }

                        this.turnCounter = 0;
                        // Target levels scroll only while scrollRows is not 0.
                        if (!this.hasTargets || this.scrollRows != 0) {
                           this.scrollDown();
                           this.advanceLimit();
                        }

                        this.setState(10);
                        inserted = true;
                     }

                     if (this.deferNext) {
                        this.step();
                     } else if (this.lastPiece != -1) {
                        if (pieces[this.lastPiece].isActive()) {
                           selectedPiece = this.lastPiece;
                        }
                     }

                     // An insertion leaves the board in the state 10 countdown; otherwise the turn
                     // ends in state 11.
                     if (inserted) {
                        this.setState(10);
                        break;
                     }

                     this.setState(11);
                     break;
                  }
               }
            }
            break;
         case 5: {
            // Step 0 collects all plain-category pieces; each later frame turns one random
            // collected piece into type 11, until the queue is empty and onTick(4) fires.
            if (this.clearStep == 0) {
               for(int i = 0; i < pieces.length; ++i) {
                  Creature piece = pieces[i];
                  if (piece.isActive() && DataLoader.getDataValue(piece.getKind(), 1) == 0) {
                     this.clearQueue.addElement(piece);
                  }
               }

               ++this.clearStep;
            } else if (this.clearQueue.size() != 0) {
               // With one piece left, nextInt(0) returns 0, its only index.
               int pick = nextInt(this.clearQueue.size() - 1);
               Creature piece = (Creature)this.clearQueue.elementAt(pick);
               this.clearQueue.removeElementAt(pick);
               // The picked piece becomes type 11 with animation sequence 2 of the cell images.
               piece.setKind(11);
               piece.setPhase(0);
               piece.effect = new Animation(cellImages, 2, true);
               piece.effect.setSequence(2, 0, 0, true);
               ++this.clearStep;
            } else {
               this.clearDone = true;
               this.clearStep = 0;
               this.clearQueue = null;
            }

            // clearDone stays set, so onTick(4) repeats every frame from then on.
            if (this.clearDone) {
               this.onTick(4);
            }
            break;
         }
         // Win: once no piece is busy, fireworks alternate and onTick(3) fires every frame.
         case 6:
            if (this.busyPieces == 0) {
               this.fireworks();
               this.onTick(3);
            }
            break;
         // Mode 1 rotation: one fixed angle step per frame for five frames, then the pieces snap
         // back to the grid; the limit is checked first each frame.
         case 7: {
            if (this.reachedLimit()) {
               this.pendingState = 5;
               this.setState(11);
               break;
            }

            if (this.sweepCount >= 5) {
               this.sweepCount = 0;
               this.snapToGrid();
               this.setState(11);
               break;
            }

            // rotate the loose pieces around the board center
            int angle = FixedMath.div(this.sweepDir * 12867, FixedMath.toFixed(15));

            // stateKind 2 and 3 pieces stay put; only resting pieces move.
            for(int i = 0; i < pieces.length; ++i) {
               if (pieces[i].isActive() && pieces[i].getState() == 0 && pieces[i].getStateKind() != 2 && pieces[i].getStateKind() != 3) {
                  this.sweepTemp[0] = pieces[i].getWorldX();
                  this.sweepTemp[1] = pieces[i].getWorldY();
                  this.sweepTemp[2] = 0;
                  this.sweepTemp[0] -= this.sweepCenter[0];
                  this.sweepTemp[1] -= this.sweepCenter[1];
                  int sin = FixedMath.sin(angle);
                  int cos = FixedMath.cos(angle);
                  // The new x is held aside because the y formula still needs the old x.
                  int rotatedX = FixedMath.mul(this.sweepTemp[0], cos) - FixedMath.mul(this.sweepTemp[1], sin);
                  this.sweepTemp[1] = FixedMath.mul(this.sweepTemp[0], sin) + FixedMath.mul(this.sweepTemp[1], cos);
                  this.sweepTemp[0] = rotatedX;
                  this.sweepTemp[0] += this.sweepCenter[0];
                  this.sweepTemp[1] += this.sweepCenter[1];
                  pieces[i].setPosition(this.sweepTemp[0], this.sweepTemp[1]);
               }
            }

            ++this.sweepCount;
            break;
         }
         // Mode 0 scroll countdown; drawing stays clipped below topEdge until it ends.
         case 9:
            --this.stateTimer;
            if (this.stateTimer <= 0) {
               this.stateTimer = 0;
               this.scrolling = false;
               if (this.reachedLimit()) {
                  this.pendingState = 5;
                  this.setState(11);
                  break;
               }

               this.setState(11);
            }
            break;
         // Mode 2 scroll countdown; after the last stored row, target levels push message 23 once
         // and mark the level finished.
         case 10:
            --this.stateTimer;
            if (this.stateTimer <= 0) {
               this.stateTimer = 0;
               if (this.reachedLimit()) {
                  this.pendingState = 5;
                  this.setState(11);
                  break;
               }

               this.setState(11);
               if (this.moveIndex >= 0 && this.moveIndex <= DataLoader.getSecondValue(this.level, 4) - 15) {
                  break;
               }

               if (this.hasTargets) {
                  if (this.enabled && !this.slotUsed[23]) {
                     this.push(TextResources.getString(131255), TextResources.getString(131227), null, -1, 2, 23);
                  }

                  this.finished = true;
               }
            }
            break;
         // End of turn: a group found while settling still pops; a pending outcome waits for the
         // message box; otherwise the turn is reset and aiming resumes.
         case 11:
            if (this.busyPieces == 0) {
               if (this.popSelection()) {
                  this.play(5, 0);
                  this.setState(3);
                  break;
               }

               // A pending outcome hides any visible message and switches only once the box is
               // empty.
               if (this.pendingState == 6) {
                  if (MessageBox.isVisible()) {
                     MessageBox.hide();
                  }

                  if (MessageBox.isEmpty()) {
                     this.setState(6);
                  }
                  break;
               }

               if (this.pendingState == 5) {
                  if (MessageBox.isVisible()) {
                     MessageBox.hide();
                  }

                  if (MessageBox.isEmpty()) {
                     this.setState(5);
                  }
                  break;
               }

               // Turn-wide Creature statics and the trail are reset for the next shot.
               this.targetHit = false;
               this.beginTurn();
               Creature.stackDepth = 0;
               Creature.sideFlag = true;
               Creature.lastTargetId = -1;
               resetTrail();
               this.setState(0);
            }
            break;
         // Message browser: each confirm shows the next row of messageTable, with the hint image
         // in the first section, none in the second and a title with frame 9 in the third; past
         // the last row play resumes.
         case 98:
            if (this.anyKeyPressed(StateMask.confirmKeys)) {
               ++this.messageIndex;
               if (this.messageIndex >= this.messageTotal) {
                  this.setState(0);
                  break;
               }

               if (this.messageIndex < this.messageHead) {
                  this.push(TextResources.getString(this.messageTable[this.messageIndex][0]), TextResources.getString(this.messageTable[this.messageIndex][1]), BoardBase.hintImage, 0, 1, -1);
                  break;
               }

               if (this.messageIndex < this.messageHead + this.messageCount) {
                  this.push(TextResources.getString(this.messageTable[this.messageIndex][0]), TextResources.getString(this.messageTable[this.messageIndex][1]), null, -1, 2, -1);
                  break;
               }

               this.push(TextResources.getString(this.messageTable[this.messageIndex][0]), null, null, 9, 0, -1);
            }
      }

      // The flat trail is rebuilt only while the pitch is 0; a lobbed aim has none.
      cannon.update();
      if (CannonAim.getPitch() == 0) {
         this.computeTrail(cannon.getWorldX(), cannon.getWorldY());
      } else {
         trailCount = 0;
         dirty = true;
      }

      // Every piece except the selected one is updated first, the selected one last; busyPieces
      // counts those still acting for the next frame's checks.
      this.busyPieces = 0;

      for(int i = 0; i < pieces.length; ++i) {
         if (i != selectedPiece) {
            pieces[i].update(50);
         }

         if (i != selectedPiece && pieces[i].isActionable()) {
            ++this.busyPieces;
         }
      }

      if (pieces[selectedPiece].isActionable()) {
         ++this.busyPieces;
      }

      pieces[selectedPiece].update(50);
   }

   /**
    * Clears flag 2 from every unpinned active piece and lets each pinned piece spread it again
    * through propagateFlag; dropFloating then treats pieces without it as loose. It also zeroes
    * colorCounts, which dropFloating refills, so the two must run in this order.
    */
   private void refreshAnchors() {
      for(int i = 0; i < pieces.length; ++i) {
         if (pieces[i].isActive() && !this.isPinned(i)) {
            pieces[i].clearFlags(2);
         }
      }

      for(int i = 0; i < this.colorCounts.length; ++i) {
         this.colorCounts[i] = 0;
      }

      for(int i = 0; i < this.activeCount; ++i) {
         int index = this.activeCells[i];
         pieces[index].propagateFlag();
      }
   }

   /**
    * Drops every resting piece without flag 2 except stateKind 2 and 5: state2 7 to 12 and kind 9
    * fly to the cannon, others get command 2, and each one adds to the turn's chain score.
    * stateKind 3 pieces only lose their cell. Returns true if any piece other than the selected
    * one was dropped.
    */
   private boolean dropFloating() {
      boolean dropped = false;

      for(int i = 0; i < pieces.length; ++i) {
         if (pieces[i].isActive() && pieces[i].getState() == 0 && pieces[i].getStateKind() != 2 && pieces[i].getStateKind() != 5) {
            if (!pieces[i].hasFlag(2)) {
               // An unheld selected piece is sent straight down as a flat shot and scores nothing.
               if (selectedPiece == i) {
                  pieces[selectedPiece].setOffset(0, FixedMath.toFixed(30));
                  pieces[selectedPiece].setCommand(1);
               } else if (pieces[i].getStateKind() != 3) {
                  dropped = true;
                  Creature piece = pieces[i];
                  boolean flies = false;
                  // Command 2 goes only to pieces that do not fly.
                  switch (piece.getState2()) {
                     case 7:
                     case 8:
                     case 9:
                     case 10:
                     case 11:
                     case 12:
                        flies = true;
                        break;
                     default:
                        piece.setCommand(2);
                  }

                  switch (piece.getKind()) {
                     case 9:
                        flies = true;
                        break;
                     default:
                        break;
                  }

                  if (flies) {
                     piece.launchTo(cannon.getWorldX(), cannon.getWorldY());
                  }

                  this.showPiece(piece);
               }

               this.setCell(pieces[i].getOriginX(), pieces[i].getOriginY(), -1);
            } else if (this.isAnchorCell(pieces[i].getOriginX(), pieces[i].getOriginY()) && !this.isPinned(i)) {
               // A held piece in an anchor cell that is not yet pinned gets pinned.
               this.pinPiece(i);
            }
         }

         // Counts the type of each active piece still in state 0 after the steps above.
         if (pieces[i].isActive() && pieces[i].getState() == 0) {
            this.countColor(pieces[i].getKind());
         }
      }

      this.refreshMarks();
      // A getCount() above 0 is shown as a number at the selected piece.
      if (this.getCount() > 0) {
         this.showNumber(this.getCount(), pieces[selectedPiece].getScreenX(), pieces[selectedPiece].getScreenY());
      }

      return dropped;
   }

   /**
    * Empties the selection; only the first selectedCount ids are reset.
    */
   public static void clearSelection() {
      for(int i = 0; i < selectedCount; ++i) {
         selectedIds[i] = -1;
      }

      selectedCount = 0;
   }

   /**
    * Pops the collected group when it has three or more pieces, with command 5, 10 points each and
    * 10 more per piece past three; smaller groups get command 0. Five pieces score 50 + 20 = 70.
    * Returns whether it popped.
    */
   private boolean popSelection() {
      boolean large = selectedCount >= 3;
      int newState = large ? 5 : 0;

      for(int i = 0; i < selectedCount; ++i) {
         pieces[selectedIds[i]].setCommand(newState);
         if (large) {
            this.popPiece(selectedIds[i]);
         }
      }

      if (selectedCount >= 3) {
         this.onMatchBonus();
      }

      clearSelection();
      return large;
   }

   /**
    * Scores the piece, removes it from the grid and, for state2 7, 8, 10, 11 and 12, sends it
    * flying to the cannon.
    */
   private void popPiece(int index) {
      Creature piece = pieces[index];
      this.onPieceRemoved(piece);
      boolean flies = false;
      switch (piece.getState2()) {
         case 7:
         case 8:
         case 10:
         case 11:
         case 12:
            flies = true;
            break;
         case 9:
            // a bomb takes its neighbours with it
            for(int dir = 0; dir < 6; ++dir) {
               this.neighbourBuf = this.neighbour(piece.getOriginX(), piece.getOriginY(), dir, this.neighbourBuf);
               int other = this.getCell(this.neighbourBuf[0], this.neighbourBuf[1]);
               if (other != -1) {
                  Creature neighbourPiece = pieces[other];
                  // stateKind 3 neighbours survive; the others die without scoring.
                  if (neighbourPiece.getStateKind() != 3) {
                     this.removeFromGrid(other);
                     neighbourPiece.die();
                  }
               }
            }
            break;
         default:
            break;
      }

      this.removeFromGrid(index);
      if (flies) {
         piece.launchTo(cannon.getWorldX(), cannon.getWorldY());
      }
   }

   /**
    * Draws back to front: background and field, stateKind 2 pieces, the guides, resting pieces,
    * falling pieces, stateKind 5 pieces, targets, the ceiling, the loaded pieces, the HUD, the
    * cannon and frame, messages, particles and the touch overlay.
    */
   public final void paintBoard(Graphics g) {
      paintBackground(g);
      switch (this.mode) {
         case 0:
         case 2:
            // The clip spans the board width, from the screen top down to boardHeight plus the
            // margin.
            g.setClip(this.boardX, 0, this.boardWidth, this.boardHeight + this.sideMargin);
            fieldImage.render(g, 0, -1, this.boardX - this.sideMargin, 221 + this.topEdge + 10);
            break;
         case 1:
            // Mode 1 draws each limit cell's frame instead of one field image.
            for(int i = 0; i < this.slotCells.length && this.slotCells[i] != -1; ++i) {
               int col = this.slotCells[i] % 11;
               int row = this.slotCells[i] / 11;
               fieldImage.render(g, this.slotTypes[i], -1, this.cellX(col, row), this.cellY(row));
            }
      }

      for(int i = 0; i < 120; ++i) {
         if (pieces[i].getStateKind() == 2) {
            pieces[i].paint(g);
         }
      }

      // The flat guide and the throw preview show only while aiming with every piece at rest.
      if (this.state == 0 && this.busyPieces == 0 && CannonAim.getPitch() == 0) {
         this.paintTrail(g, this.freezeTimer > 0);
      }

      if (CannonAim.getPitch() == 0 && this.state == 0 && this.busyPieces == 0) {
         this.paintThrowPreview(g);
      }

      // While scrolling, drawing is clipped at topEdge so nothing shows above the frame.
      if (this.scrolling) {
         g.setClip(0, this.topEdge, super.width, super.height - this.topEdge);
      } else {
         g.setClip(0, 0, super.width, super.height);
      }

      // Resting layer: skips stateKind 2, 3 and 5, states 2, 7, 9 and 15, and both loaded pieces,
      // which have their own layers.
      for(int i = 0; i < 120; ++i) {
         int category = pieces[i].getStateKind();
         int pieceState = pieces[i].getState();
         if (pieces[i].isActive() && category != 2 && category != 3 && category != 5 && pieceState != 7 && pieceState != 2 && pieceState != 9
               && pieceState != 15 && i != selectedPiece && i != this.lastPiece) {
            pieces[i].paint(g);
         }
      }

      // Pieces in states 2 and 9 are drawn over the resting ones.
      for(int i = 0; i < 120; ++i) {
         int pieceState = pieces[i].getState();
         if (pieces[i].isActive() && i != selectedPiece && i != this.lastPiece && (pieceState == 2 || pieceState == 9)) {
            pieces[i].paint(g);
         }
      }

      for(int i = 0; i < 120; ++i) {
         if (pieces[i].getStateKind() == 5) {
            pieces[i].paint(g);
         }
      }

      if (this.hasTargets) {
         // the target piece still in play is drawn last, on top of the others
         switch (pieces[this.targetPieces[0]].getKind()) {
            // For each target kind, a piece in the listed state2 range is held back and drawn
            // last; if several match, the last listed wins. Kind 16 draws only pieces with state2
            // up to 15.
            case 13: {
               int front = -1;
               for(int i = 0; i < this.targetCount; ++i) {
                  int kind = pieces[this.targetPieces[i]].getState2();
                  if (kind != 0 && kind != 1 && kind != 2 && kind != 3 && kind != 4) {
                     pieces[this.targetPieces[i]].paint(g);
                  } else {
                     front = i;
                  }
               }

               if (front != -1) {
                  pieces[this.targetPieces[front]].paint(g);
               }
               break;
            }
            case 14: {
               int front = -1;
               for(int i = 0; i < this.targetCount; ++i) {
                  int kind = pieces[this.targetPieces[i]].getState2();
                  if (kind != 6 && kind != 7 && kind != 8 && kind != 9 && kind != 10 && kind != 11 && kind != 12) {
                     pieces[this.targetPieces[i]].paint(g);
                  } else {
                     front = i;
                  }
               }

               if (front != -1) {
                  pieces[this.targetPieces[front]].paint(g);
               }
               break;
            }
            case 15: {
               int front = -1;
               for(int i = 0; i < this.targetCount; ++i) {
                  int kind = pieces[this.targetPieces[i]].getState2();
                  if (kind != 0 && kind != 1 && kind != 2) {
                     pieces[this.targetPieces[i]].paint(g);
                  } else {
                     front = i;
                  }
               }

               if (front != -1) {
                  pieces[this.targetPieces[front]].paint(g);
               }
               break;
            }
            case 16:
               for(int i = 0; i < this.targetCount; ++i) {
                  Creature piece = pieces[this.targetPieces[i]];
                  if (piece.getState2() <= 15) {
                     piece.paint(g);
                  }
               }
               break;
            default:
               break;
         }
      }

      // Non-target levels in modes 0 and 2 draw the ceiling: limitY is topEdge plus 17 per scroll
      // step minus the countdown, frame 0 is tiled upward from it with one extra tile, and frame 1
      // is the lower edge. With tiles 8 high and limitY 20 below topEdge, tiles sit at offsets 0,
      // 8, 16 and 24.
      if (this.mode == 0 || this.mode == 2) {
         if (!this.hasTargets) {
            g.setClip(this.boardX, this.topEdge, this.boardWidth, this.boardHeight);
            int tileHeight = ceilingSheet.getHeight(0);
            int offset = 0;
            int limitY = this.topEdge + this.scrollRows * 17 - this.stateTimer;

            for(; offset <= limitY - this.topEdge; offset += tileHeight) {
               ceilingSheet.render(g, 0, -1, super.width / 2, limitY - offset);
            }

            ceilingSheet.render(g, 0, -1, super.width / 2, limitY - offset);
            ceilingSheet.render(g, 1, -1, super.width / 2, limitY);
         }
      }

      if (CannonAim.getPitch() != 0 && this.state == 0 && this.busyPieces == 0) {
         this.paintThrowPreview(g);
      }

      // The landing piece is circled for loaded state2 12 when the guide is forced by freezeTimer,
      // showHints or a lobbed aim.
      boolean showGuide = this.freezeTimer > 0;
      if (this.showHints || CannonAim.getPitch() != 0) {
         showGuide = true;
      }

      if (showGuide && pieces[selectedPiece].getState2() == 12 && hintPiece != -1) {
         int hintX = pieces[hintPiece].getScreenX();
         int hintY = pieces[hintPiece].getScreenY();
         g.setColor(16777215);
         g.drawArc(hintX - 10, hintY - 10, 21, 21, 0, 360);
      }

      g.setClip(0, 0, super.width, super.height);
      // Loaded pieces not in state 6 are drawn here, under the HUD; those in state 6 come after
      // it.
      if (pieces[selectedPiece].getState() != 6) {
         paintPiece(g, selectedPiece);
      }

      if (this.lastPiece != -1 && pieces[this.lastPiece].getState() != 6) {
         paintPiece(g, this.lastPiece);
      }

      g.setClip(0, 0, super.width, super.height);
      GraphicalFont font = this.getGrid();
      GraphicalFont smallFont = this.getSmallFont();
      int fontHeight = font.getHeight();
      int hudX = cannon.getScreenX();
      int hudBaseY = this.bottomEdge;
      // HUD frame 6 in mode 2, 7 otherwise; the texts sit at sprite entries of these frames,
      // relative to the cannon's x and bottomEdge.
      if (this.mode == 2) {
         hudFrames.render(g, 6, -1, hudX, hudBaseY);
      } else {
         hudFrames.render(g, 7, -1, hudX, hudBaseY);
      }

      String score = Integer.toString(this.score);
      int scoreWidth = font.stringWidth(score, 0, score.length());
      hudFrames.findSpriteEntry(this.layoutOffsets, 7, 7);
      font.drawString(g, score, hudX + this.layoutOffsets[0] - scoreWidth / 2, hudBaseY + this.layoutOffsets[1] - fontHeight / 2, 0);
      // The small counter shows speedBoost first, else freezeTimer, with HUD frame 10, 9 or 8
      // behind it.
      if (this.speedBoost > 0) {
         hudFrames.render(g, 10, -1, hudX, hudBaseY);
         hudFrames.findSpriteEntry(this.layoutOffsets, 7, 5);
         String text = Integer.toString(this.speedBoost);
         int textWidth = smallFont.stringWidth(text, 0, text.length());
         smallFont.drawString(g, text, hudX + this.layoutOffsets[0] - textWidth / 2, hudBaseY + this.layoutOffsets[1] - fontHeight / 2, 0);
      } else if (this.freezeTimer > 0) {
         hudFrames.render(g, 9, -1, hudX, hudBaseY);
         String text = Integer.toString(this.freezeTimer);
         int textWidth = smallFont.stringWidth(text, 0, text.length());
         hudFrames.findSpriteEntry(this.layoutOffsets, 7, 5);
         smallFont.drawString(g, text, hudX + this.layoutOffsets[0] - textWidth / 2, hudBaseY + this.layoutOffsets[1] - fontHeight / 2, 0);
      } else {
         hudFrames.render(g, 8, -1, hudX, hudBaseY);
      }

      // The superclass's pendingIndex piece is drawn in the HUD slot from sprite entry 10.
      if (this.pendingIndex != -1) {
         hudFrames.findSpriteEntry(this.layoutOffsets, 7, 10);
         pieces[this.pendingIndex].setTilePosition(hudX + this.layoutOffsets[0], hudBaseY + this.layoutOffsets[1]);
         pieces[this.pendingIndex].paint(g);
      }

      // Mode 2 shows the turns left before the next row; other modes show getCount() with a plus
      // sign, including +0.
      if (this.mode == 2) {
         if (!this.finished) {
            g.setClip(0, 0, super.width, super.height);
            String text = Integer.toString(3 - this.turnCounter);
            int textWidth = font.stringWidth(text, 0, text.length());
            hudFrames.findSpriteEntry(this.layoutOffsets, 6, 9);
            font.drawString(g, text, hudX + this.layoutOffsets[0] - textWidth / 2, hudBaseY + this.layoutOffsets[1] - fontHeight / 2, 0);
         }
      } else if (this.getCount() >= 0) {
         g.setClip(0, 0, super.width, super.height);
         String text = "+" + Integer.toString(this.getCount());
         int textWidth = font.stringWidth(text, 0, text.length());
         hudFrames.findSpriteEntry(this.layoutOffsets, 7, 8);
         font.drawString(g, text, hudX + this.layoutOffsets[0] - textWidth / 2, hudBaseY + this.layoutOffsets[1] - fontHeight / 2, 0);
      }

      cannonAnim.draw(g, cannon.getScreenX(), cannon.getScreenY() + 15);

      for(int i = 0; i < 120; ++i) {
         int pieceState = pieces[i].getState();
         if (pieces[i].isActive() && pieceState == 15) {
            pieces[i].paint(g);
         }
      }

      if (pieces[selectedPiece].getState() == 6) {
         paintPiece(g, selectedPiece);
      }

      if (this.lastPiece != -1 && pieces[this.lastPiece].getState() == 6) {
         paintPiece(g, this.lastPiece);
      }

      this.paintFrame(g);
      cannon.draw(g);
      g.setClip(0, 0, super.width, super.height);
      this.paintMessages(g);
      this.particles.draw(g);
      // Overlay: pressed but not yet dragged shows frame 11 when only yaw can change, else 9; a
      // vertical drag shows 10, a horizontal one 11.
      switch (overlayKind) {
         case 0:
            if (CannonAim.getPitch() == 0 && this.speedBoost <= 0) {
               uiFrames.render(g, 11, -1, this.overlayX, this.overlayY);
               return;
            }

            uiFrames.render(g, 9, -1, this.overlayX, this.overlayY);
            return;
         case 1:
            uiFrames.render(g, 10, -1, this.overlayX, this.overlayY);
            return;
         case 2:
            uiFrames.render(g, 11, -1, this.overlayX, this.overlayY);
            break;
         default:
            break;
      }
   }

   /**
    * A state2 12 piece that is not in state 0 is drawn as a circle whose radius is its counter;
    * others draw their sprite.
    */
   private static void paintPiece(Graphics g, int index) {
      Creature piece = pieces[index];
      if (piece.getState2() == 12 && piece.getState() != 0) {
         int radius = piece.getCounter();
         g.setColor(16777215);
         g.drawArc(piece.getScreenX() - radius, piece.getScreenY() - radius, radius * 2, radius * 2, 0, 360);
         return;
      }

      piece.paint(g);
   }

   /**
    * Anchor 20 is Graphics.TOP | Graphics.LEFT.
    */
   public static void paintBackground(Graphics g) {
      g.drawImage(BaseScreen.getScreenImage(), 0, 0, 20);
   }

   /**
    * Draws the frame from tileImages: frame 0 tiled down both sides to one tile past the board,
    * frame 1 along the top, frames 2 and 3 at the top corners, each pass under its own clip; the
    * caller's clip is restored.
    */
   private void paintFrame(Graphics g) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setColor(16767744);
      int left = this.boardX - this.sideMargin;
      int top = this.topEdge - this.sideMargin;
      g.setClip(left, this.topEdge, this.boardWidth + (this.sideMargin << 1), this.bottomEdge - this.topEdge);

      int y;
      for(y = this.topEdge; y < this.topEdge + this.boardHeight + tileImages.getHeight(0); y += tileImages.getHeight(0)) {
         tileImages.render(g, 0, -1, this.boardX - this.sideMargin, y);
         tileImages.render(g, 0, -1, this.boardX + this.boardWidth, y);
      }

      tileImages.render(g, 0, -1, this.boardX - this.sideMargin, y);
      tileImages.render(g, 0, -1, this.boardX + this.boardWidth, y);
      g.setClip(this.boardX, 0, this.boardWidth, super.height);

      int x;
      for(x = this.boardX; x < this.boardX + this.boardWidth - this.sideMargin; x += tileImages.getWidth(1)) {
         tileImages.render(g, 1, -1, x, top);
      }

      tileImages.render(g, 1, -1, x, top);
      g.setClip(0, 0, super.width, super.height);
      tileImages.render(g, 2, -1, this.boardX - this.sideMargin, top);
      tileImages.render(g, 3, -1, this.boardX + this.boardWidth, top);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Appends one x, y, hit-code triple; calls after the sixteenth point are ignored.
    */
   private static void addTrailPoint(int x, int y, int hit) {
      if (trailCount < 16) {
         trailBuffer[trailCount * 3] = (short)x;
         trailBuffer[trailCount * 3 + 1] = (short)y;
         trailBuffer[trailCount * 3 + 2] = (short)hit;
         ++trailCount;
      }
   }

   /**
    * Simulates a flat shot from (x, y) along the current yaw with dragPiece and records the path
    * for paintTrail: start, each bounce, portal entry and exit, the contact point and the free
    * cell the piece would take. It runs only in state 0 and only when the yaw changed or dirty is
    * set.
    */
   private void computeTrail(int x, int y) {
      if (this.state != 0) {
         trailCount = 0;
         return;
      }

      int angle = CannonAim.yawOffset();
      if (lastAngle == angle && !dirty) {
         return;
      }

      lastAngle = angle;
      dirty = false;
      trailCount = 0;
      hintPiece = -1;
      dragPiece.deactivate(false);
      dragPiece.setPosition(x, y);
      addTrailPoint(dragPiece.getScreenX(), dragPiece.getScreenY(), 0);
      int vx = 30 * FixedMath.sin(angle);
      int vy = -(30 * FixedMath.cos(angle));
      dragPiece.setOffset(vx, vy);
      dragPiece.setCommand(1);
      boolean done = false;

      // simulate the shot and record every bounce
      while(!done && trailCount < 16) {
         boolean landed = false;
         boolean bounced = false;
         boolean teleported = false;
         dragPiece.advance();
         // The test covers the segment from the last step's position to this one, inside the board
         // rectangle, for radius 10.
         if (dragPiece.findTarget(dragPiece.getWorldX() - vx, dragPiece.getWorldY() - vy, vx, vy, 10, this.boardX, this.boardY, this.boardWidth, this.boardHeight, this.hitResult)) {
            // Codes 1, 2, 5 and 7 reflect x, 3, 6 and 8 reflect y, 4 ends the path, 9 is a portal,
            // 11 a piece.
            if (pieces[selectedPiece].getState2() != 11) {
               switch (this.hitResult[0]) {
                  case 1:
                  case 7:
                     dragPiece.setPosition(this.hitResult[1], this.hitResult[2]);
                     vx = -vx;
                     dragPiece.setOffset(vx, vy);
                     bounced = true;
                     break;
                  case 2:
                  case 5:
                     dragPiece.setPosition(this.hitResult[1], this.hitResult[2]);
                     vx = -vx;
                     dragPiece.setOffset(vx, vy);
                     bounced = true;
                     break;
                  case 3:
                  case 6:
                     dragPiece.setPosition(this.hitResult[1], this.hitResult[2]);
                     vy = -vy;
                     dragPiece.setOffset(vx, vy);
                     bounced = true;
                     break;
                  case 4:
                     done = true;
                     dragPiece.setPosition(this.hitResult[1], this.hitResult[2]);
                     landed = true;
                     break;
                  case 8:
                     dragPiece.setPosition(this.hitResult[1], this.hitResult[2]);
                     vy = -vy;
                     dragPiece.setOffset(vx, vy);
                     bounced = true;
                     break;
                  case 9:
                     dragPiece.setPosition(this.hitResult[1], this.hitResult[2]);
                     landed = true;
                     teleported = true;
                     break;
                  case 11:
                     dragPiece.setPosition(this.hitResult[1], this.hitResult[2]);
                     landed = true;
                     break;
                  default:
                     break;
               }
            } else {
               // A state2 11 shot does not bounce: its path ends at the first wall.
               switch (this.hitResult[0]) {
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                     bounced = true;
                     done = true;
                     break;
                  case 11:
                     dragPiece.setPosition(this.hitResult[1], this.hitResult[2]);
                     landed = true;
                     done = true;
                     break;
                  default:
                     break;
               }
            }

            if (bounced) {
               addTrailPoint(dragPiece.getScreenX(), dragPiece.getScreenY(), this.hitResult[0]);
            } else if (teleported) {
               addTrailPoint(dragPiece.getScreenX(), dragPiece.getScreenY(), 0);
               Creature portal = pieces[this.hitResult[3]];
               Creature exit = pieces[portal.pairId];
               dragPiece.setPosition(portal.getWorldX(), portal.getWorldY());
               addTrailPoint(dragPiece.getScreenX(), dragPiece.getScreenY(), this.hitResult[0]);
               dragPiece.setPosition(exit.getWorldX(), exit.getWorldY());
               addTrailPoint(dragPiece.getScreenX(), dragPiece.getScreenY(), 0);
               ++Creature.stackDepth;
               Creature.lastTargetId = exit.getOwnIndex();
            } else if (landed) {
               int kind = pieces[selectedPiece].getState2();
               addTrailPoint(dragPiece.getScreenX(), dragPiece.getScreenY(), this.hitResult[0]);
               this.nearestFreeCell(dragPiece.getScreenX(), dragPiece.getScreenY(), this.dragCoords);
               this.cellToScreen(this.dragCoords[0], this.dragCoords[1], this.cellCoords);
               if (kind != 11) {
                  addTrailPoint(this.cellCoords[0], this.cellCoords[1], this.hitResult[0]);
               }

               hintPiece = this.hitResult[3];
               this.hintCell[0] = this.dragCoords[0];
               this.hintCell[1] = this.dragCoords[1];
               done = true;
            }

            // lastTargetId keeps the exit portal only for the step after a jump.
            if (!teleported) {
               Creature.lastTargetId = -1;
            }
         }
      }

      // The shared statics are reset so the real shot starts clean.
      Creature.stackDepth = 0;
      Creature.lastTargetId = -1;
   }

   /**
    * Draws the trail from computeTrail. Full mode joins the points with lines, skipping the portal
    * jump, and puts a reticule on the end cell; otherwise only short V ticks mark each bounce.
    * showHints forces full mode; state2 11 shows only its first segment, and nothing at all
    * without full mode.
    */
   private void paintTrail(Graphics g, boolean full) {
      if (this.showHints) {
         full = true;
      }

      int kind = pieces[selectedPiece].getState2();
      if (kind == 11 && !full) {
         return;
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(this.boardX, this.boardY, this.boardWidth, this.boardHeight);
      int tickX = 0;
      int tickY = 0;
      // Tick arms are half a flat-shot step long, pointing back against the launch direction.
      if (!full) {
         int angle = CannonAim.yawOffset();
         int vx = 30 * FixedMath.sin(angle);
         int vy = -(30 * FixedMath.cos(angle));
         tickX = -(FixedMath.toInt(vx) >> 1);
         tickY = -(FixedMath.toInt(vy) >> 1);
      }

      // Colours come from Creature.colorTable for the piece type; state2 12 uses a fixed pair.
      int type = pieces[selectedPiece].getKind();
      int mainColor = Creature.colorTable[type][1];
      int edgeColor = Creature.colorTable[type][0];
      if (kind == 12) {
         edgeColor = 11184810;
         mainColor = 16777215;
      }

      int phase;
      if (trailCount > 0) {
         this.trailPhase = (phase = this.trailPhase) + 1;
      } else {
         phase = this.trailPhase;
      }

      this.trailPhase = phase;

      for(int i = 0; i < trailCount; ++i) {
         short hit = trailBuffer[i * 3 + 2];
         short x = trailBuffer[i * 3];
         short y = trailBuffer[i * 3 + 1];
         // The entry after the last point is read but used only for earlier points.
         short nextX = trailBuffer[(i + 1) * 3];
         short nextY = trailBuffer[(i + 1) * 3 + 1];
         if (full) {
            if (kind == 11) {
               drawGuideLine(g, x, y, nextX, nextY, mainColor, edgeColor);
               return;
            }

            // Lines run up to the second-last point; the last pair is the contact point and the
            // cell, which gets the reticule.
            if (i < trailCount - 2) {
               if (hit != 9) {
                  drawGuideLine(g, x, y, nextX, nextY, mainColor, edgeColor);
               }
            } else if (i < trailCount - 1 && kind != 12) {
               drawReticule(g, nextX, nextY, pieces[selectedPiece].getPairIndex());
            }
         } else {
            // only short ticks at each bounce point
            switch (hit) {
               case 1:
               case 5:
                  drawGuideLine(g, x, y, x + tickX, y + tickY, mainColor, edgeColor);
                  drawGuideLine(g, x, y, x + tickX, y - tickY, mainColor, edgeColor);
                  // After codes 1, 5, 2 and 7 the x arm flips so the next ticks follow the new
                  // direction; codes 3 and 8 flip the y arm, code 6 flips nothing.
                  tickX = -tickX;
                  break;
               case 2:
               case 7:
                  drawGuideLine(g, x, y, x + tickX, y + tickY, mainColor, edgeColor);
                  drawGuideLine(g, x, y, x + tickX, y - tickY, mainColor, edgeColor);
                  tickX = -tickX;
                  break;
               case 3:
               case 8:
                  drawGuideLine(g, x, y, x + tickX, y + tickY, mainColor, edgeColor);
                  drawGuideLine(g, x, y, x - tickX, y + tickY, mainColor, edgeColor);
                  tickY = -tickY;
                  break;
               case 6:
                  drawGuideLine(g, x, y, x + tickX, y + tickY, mainColor, edgeColor);
                  drawGuideLine(g, x, y, x - tickX, y + tickY, mainColor, edgeColor);
                  break;
               default:
                  break;
            }
         }
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Simulates the lobbed shot step by step under gravity until it comes down or hits something,
    * drawing three dots around trailStep so they march along the arc frame by frame; dots grow
    * with height. At the end, a landing on a portal continues with the flat trail from its
    * partner; otherwise a reticule marks the cell the piece would take, or the raw landing point
    * when that cell has no neighbour or the state2 is 11.
    */
   private void paintThrowPreview(Graphics g) {
      if (CannonAim.getPitch() != 0) {
         dragPiece.deactivate(false);
         Creature preview = dragPiece;
         preview.setPosition(cannon.getWorldX(), cannon.getWorldY());
         dragPiece.setMotion(CannonAim.shotVelX, CannonAim.shotVelY, CannonAim.shotVelZ, CannonAim.aimRange);
         dragPiece.setCommand(8);
         g.getClipX();
         g.getClipY();
         g.getClipWidth();
         g.getClipHeight();
         g.setClip(0, 0, super.width, super.height);
         boolean done = false;
         int vx = dragPiece.getDx();
         int vy = dragPiece.getDy();
         int steps = 0;
         int dotCount = 0;

         while(!done) {
            dragPiece.applyGravity();
            boolean hit = Creature.checkCollision(
               dragPiece.getWorldX() - vx,
               dragPiece.getWorldY() - vy,
               vx,
               vy,
               FixedMath.toFixed(this.boardX),
               FixedMath.toFixed(this.boardY),
               FixedMath.toFixed(this.boardWidth),
               FixedMath.toFixed(this.boardHeight),
               10,
               this.hitResult,
               true);
            int fixedX = dragPiece.getWorldX();
            int lift = Creature.getFallFrames();
            int fixedY = dragPiece.getWorldY();
            // A quarter of the height in pixels; the stored radius adds 2.
            int radius = FixedMath.toInt(lift) >> 2;
            ++steps;
            g.setColor(pieces[selectedPiece].getSecondColor());
            if (lift >= 0) {
               // keep the dots around the animated step of the arc
               for(int offset = -1; offset <= 1; ++offset) {
                  if (steps == this.trailStep + offset) {
                     this.trailPoints[dotCount][0] = FixedMath.toInt(fixedX);
                     this.trailPoints[dotCount][1] = FixedMath.toInt(fixedY);
                     this.trailPoints[dotCount][2] = radius + 2;
                     ++dotCount;
                  }
               }
            } else {
               done = true;
            }

            if (hit) {
               done = true;
            }

            // Dots are painted in rising size until one is larger than the next, then from the
            // last back, so the largest is painted last: radii 3, 5, 4 paint in the order 0, 2, 1.
            int split = 0;
            if (done) {
               for(int dot = 0; dot < dotCount; ++dot) {
                  split = dot;
                  if (dot >= dotCount - 1 || this.trailPoints[dot][2] > this.trailPoints[dot + 1][2]) {
                     break;
                  }

                  g.setColor(pieces[selectedPiece].getSecondColor());
                  g.fillArc(this.trailPoints[dot][0] - this.trailPoints[dot][2], this.trailPoints[dot][1] - this.trailPoints[dot][2],
                        this.trailPoints[dot][2] << 1, this.trailPoints[dot][2] << 1, 0, 360);
                  g.setColor(0);
                  g.drawArc(this.trailPoints[dot][0] - this.trailPoints[dot][2], this.trailPoints[dot][1] - this.trailPoints[dot][2],
                        this.trailPoints[dot][2] << 1, this.trailPoints[dot][2] << 1, 0, 360);
               }

               for(int dot = dotCount - 1; dot >= split; --dot) {
                  g.setColor(pieces[selectedPiece].getSecondColor());
                  g.fillArc(this.trailPoints[dot][0] - this.trailPoints[dot][2], this.trailPoints[dot][1] - this.trailPoints[dot][2],
                        this.trailPoints[dot][2] << 1, this.trailPoints[dot][2] << 1, 0, 360);
                  g.setColor(0);
                  g.drawArc(this.trailPoints[dot][0] - this.trailPoints[dot][2], this.trailPoints[dot][1] - this.trailPoints[dot][2],
                        this.trailPoints[dot][2] << 1, this.trailPoints[dot][2] << 1, 0, 360);
               }

               int endX = dragPiece.getScreenX();
               int endY = dragPiece.getScreenY();
               this.screenToCell(dragPiece.getScreenX(), dragPiece.getScreenY(), this.dragCoords);
               int col = this.dragCoords[0];
               int row = this.dragCoords[1];
               // hintCell now shares the dragCoords array, so later writes to dragCoords move it
               // too.
               this.hintCell = this.dragCoords;
               if (!hit) {
                  this.cellToScreen(col, row, this.cellCoords);
                  int cellX = this.cellCoords[0];
                  int cellY = this.cellCoords[1];
                  hintPiece = this.getCell(col, row);

                  // A landing within the summed radii of a selectable portal (stateKind 2, state2
                  // 13) continues from its partner.
                  for(int i = 0; i < pieces.length; ++i) {
                     Creature portal = pieces[i];
                     if (portal.getStateKind() == 2 && portal.getState2() == 13) {
                        int reach = portal.getCounter() * portal.getCounter() + dragPiece.getCounter() * dragPiece.getCounter();
                        int dx = cellX - portal.getScreenX();
                        int dy = cellY - portal.getScreenY();
                        if (dx * dx + dy * dy < reach) {
                           if (portal.canSelect()) {
                              // continue the preview from the partner portal
                              Creature exit = pieces[portal.pairId];
                              dragPiece.setTilePosition(exit.getScreenX(), exit.getScreenY());
                              ++Creature.stackDepth;
                              Creature.lastTargetId = portal.pairId;
                              resetTrail();
                              this.computeTrail(exit.getWorldX(), exit.getWorldY());
                              this.paintTrail(g, this.freezeTimer > 0);
                              drawReticule(g, endX, endY, pieces[selectedPiece].getPairIndex());
                              ++this.trailStep;
                              this.trailStep %= steps;
                              Creature.stackDepth = 0;
                              Creature.lastTargetId = -1;
                              return;
                           }

                           Creature.lastTargetId = -1;
                        }
                     }
                  }

                  // placeInGrid is tried on the scratch piece; pieces left in state 4 then get
                  // command 0 and the selection is emptied.
                  dragPiece.placeInGrid(true);

                  for(int i = 0; i < 120; ++i) {
                     if (pieces[i].getState() == 4) {
                        pieces[i].setCommand(0);
                     }
                  }

                  clearSelection();
                  int restX = dragPiece.getScreenX();
                  int restY = dragPiece.getScreenY();
                  boolean isolated = true;

                  for(int dir = 0; dir < 6; ++dir) {
                     this.neighbourBuf = this.neighbour(dragPiece.getOriginX(), dragPiece.getOriginY(), dir, this.neighbourBuf);
                     if (this.getCell(this.neighbourBuf[0], this.neighbourBuf[1]) != -1) {
                        isolated = false;
                        break;
                     }
                  }

                  int kind = pieces[selectedPiece].getState2();
                  // continue leaves the loop, since done is set, and skips the reticule at the raw
                  // end point.
                  if (!isolated && kind != 11) {
                     drawReticule(g, restX, restY, pieces[selectedPiece].getPairIndex());
                     continue;
                  }

                  drawReticule(g, endX, endY, pieces[selectedPiece].getPairIndex());
               }
            }
         }

         Creature.stackDepth = 0;
         Creature.lastTargetId = -1;
         // trailStep cycles through the arc's steps; steps is at least 1 here.
         ++this.trailStep;
         this.trailStep %= steps;
      }
   }

   /**
    * Draws a three-pixel line: the main colour in the middle and the edge colour one pixel to each
    * side, across y for lines wider than tall and across x otherwise. (0,0)-(10,3) gets its edges
    * at y-1 and y+1.
    */
   public static final void drawGuideLine(Graphics g, int x1, int y1, int x2, int y2, int mainColor, int edgeColor) {
      g.setColor(mainColor);
      g.drawLine(x1, y1, x2, y2);
      int width = Math.abs(x1 - x2);
      int height = Math.abs(y1 - y2);
      int shiftX = width > height ? 0 : -1;
      int shiftY = width > height ? -1 : 0;
      g.setColor(edgeColor);
      g.drawLine(x1 + shiftX, y1 + shiftY, x2 + shiftX, y2 + shiftY);
      g.drawLine(x1 - shiftX, y1 - shiftY, x2 - shiftX, y2 - shiftY);
   }

   private static void drawReticule(Graphics g, int x, int y, int frame) {
      BaseScreen.reticuleSheet.render(g, frame, -1, x, y);
   }

   /**
    * Places a random type from typeList, never 9, at the cell and stores it in the grid. The retry
    * loop ends only if typeList holds a type other than 9, and findIndex must find a free slot.
    */
   public final int spawnRandomPiece(int col, int row) {
      // The remainder is taken before abs, so even Integer.MIN_VALUE from nextInt gives an index
      // in range. Type 9 is never spawned here; the draw is retried until it gives another type.
      int pick = Math.abs(this.random2.nextInt() % this.typeCount);

      int type;
      int next;
      for(type = this.typeList[pick]; type == 9; type = this.typeList[next]) {
         next = Math.abs(this.random2.nextInt() % this.typeCount);
      }

      this.cellToScreen(col, row, this.cellCoords);
      int index = this.findIndex(type, this.cellCoords[0], this.cellCoords[1], 0);
      pieces[index].setOrigin(col, row);
      this.setCell(col, row, index);
      return index;
   }

   /**
    * Places a type 0 piece at the cell; the first parameter is not read.
    */
   public final int spawnBlank(int unused, int col, int row) {
      this.cellToScreen(col, row, this.cellCoords);
      int index = this.findIndex(0, this.cellCoords[0], this.cellCoords[1], 0);
      pieces[index].setOrigin(col, row);
      this.setCell(col, row, index);
      return index;
   }

   /**
    * Takes the first inactive pool slot, resets it and spawns the type at screen (x, y) in fixed
    * point; its counter is 10 times data column 10 of the type, and a piece in state 7 gets 5 hit
    * points. Returns the index, or -1 with nothing changed when all 120 are active.
    */
   public final int findIndex(int type, int x, int y, int layer) {
      int candidate = 0;

      int free;
      while(true) {
         if (candidate >= pieces.length) {
            free = -1;
            break;
         }

         if (!pieces[candidate].isActive()) {
            free = candidate;
            break;
         }

         ++candidate;
      }

      if (free != -1) {
         Creature piece = pieces[free];
         piece.reset();
         piece.spawn(type, FixedMath.toFixed(x), FixedMath.toFixed(y), layer, free);
         piece.initSprite();
         piece.setPhase(0);
         piece.setCounter(10 * DataLoader.getDataValue(type, 10));
         if (piece.getState() == 7) {
            piece.hitPoints = 5;
         }
      }

      return free;
   }

   /**
    * Clears the cell only if the grid still points at this piece, so a cell since taken by another
    * piece is kept; a pinned piece is unpinned too.
    */
   public final void removeFromGrid(int index) {
      int col = pieces[index].getOriginX();
      int row = pieces[index].getOriginY();
      if (this.getCell(col, row) == index) {
         this.setCell(col, row, -1);
         if (this.isPinned(index)) {
            this.unpinPiece(index);
         }
      }
   }

   public final int getBoardState() {
      return this.state;
   }

   /**
    * Entry work runs only on a real change. Entering 11 checks for a finished board and its
    * message, restarts timer 2, ticks every piece, marks pairs again and settles a pending
    * outcome; 6 advances and saves the level; 5 creates the loss queue; 0 and 98 do their own
    * entry work.
    */
   private void setState(int newState) {
      int previous = this.state;
      this.state = newState;
      if (this.state != previous) {
         int current = this.state;
         // Scroll states call play(6, 0) only when a countdown was actually started.
         if ((current == 10 || current == 9) && this.stateTimer != 0) {
            if (this.isActive(1)) {
               this.play(6, 0);
            }
         }

         if (current == 11) {
            // A board counts as finished once no counted type or kind 9 piece is left and, in mode
            // 2, no stored row waits; levelDone limits this to once per level.
            if (this.isBoardClear() && !this.levelDone
                  && (this.moveIndex < 0 || this.moveIndex > DataLoader.getSecondValue(this.level, 4) - 15)) {
               this.levelDone = true;
               if (this.enabled) {
                  if (this.hasTargets && this.mode == 2) {
                     Creature target = pieces[this.targetPieces[0]];
                     switch (target.getKind()) {
                        case 13:
                           if (!this.slotUsed[22]) {
                              this.push(TextResources.getString(131254), TextResources.getString(131226), null, -1, 2, 22);
                           }
                           break;
                        case 16:
                           if (!this.slotUsed[25]) {
                              this.selectedIndex = 25;
                              this.push(TextResources.getString(131232 + this.selectedIndex), TextResources.getString(131204 + this.selectedIndex),
                                    null, -1, 2, this.selectedIndex);
                           }
                           break;
                        default:
                           break;
                     }
                  }
               }
            }

            GameTimer.start(2);
            this.shotFired = false;

            for(int i = 0; i < pieces.length; ++i) {
               pieces[i].tick();
            }

            this.markNeighbours();
            // The outcome is settled here: a loss puts the score back to the level's starting
            // score.
            if (this.pendingState == 6) {
               this.onConfirm();
               this.start(true);
            } else if (this.pendingState == 5) {
               this.onConfirm();
               this.start(false);
            }
         }

         if (current == 6) {
            this.inputBuffer = null;
            GameTimer.start(6);
            this.fireworkSide = 0;
            // Without auto advance the level number moves on; past the last level, progress
            // returns to 0.
            if (!this.getAutoAdvance()) {
               ++this.level;
               this.levelProgress = this.level;
            }

            if (this.level >= DataLoader.secondTable[0]) {
               this.levelProgress = 0;
            }

            if (this.level > this.bestLevel && this.level != DataLoader.secondTable[0]) {
               this.bestLevel = this.level;
            }

            this.savePrimary(-1);
            if (this.isActive(1)) {
               this.onStateChanged();
               this.play(2, 0);
            }
         }

         // The queue must exist before state 5 runs its first step.
         if (current == 5) {
            this.clearQueue = new Vector();
            if (this.isActive(1)) {
               this.onStateChanged();
               this.play(3, 0);
            }
         }

         if (current == 0) {
            this.onConfirm();
         }

         if (current == 98) {
            this.push(TextResources.getString(this.messageTable[this.messageIndex][0]), TextResources.getString(this.messageTable[this.messageIndex][1]), BoardBase.hintImage, 0, 1, -1);
         }
      }
   }

   /**
    * Gives phase 1 to each resting piece of stateKind 0 and state2 0 that touches a same-kind
    * piece of state2 0, and to that neighbour; phases are never set back to 0 here.
    */
   private void markNeighbours() {
      for(int i = 0; i < pieces.length; ++i) {
         Creature piece = pieces[i];
         if (piece.isActive() && piece.getStateKind() == 0 && piece.getState2() == 0) {
            for(int dir = 0; dir < 6; ++dir) {
               this.neighbourBuf = this.neighbour(piece.getOriginX(), piece.getOriginY(), dir, this.neighbourBuf);
               if (this.neighbourBuf[0] != -1 && this.neighbourBuf[1] != -1) {
                  int other = this.getCell(this.neighbourBuf[0], this.neighbourBuf[1]);
                  if (other != -1) {
                     Creature neighbourPiece = pieces[other];
                     if (neighbourPiece.getKind() == piece.getKind() && neighbourPiece.getState2() == 0) {
                        neighbourPiece.setPhase(1);
                        piece.setPhase(1);
                     }
                  }
               }
            }
         }
      }
   }

   public final Creature[] getTiles() {
      return pieces;
   }

   public static void releasePieces(Creature[] unused) {
      pieces = null;
   }

   public final Creature getTile(int index) {
      return pieces[index];
   }

   public final int getSelectedIndex() {
      return selectedPiece;
   }

   public final void markLast(int index) {
      selectedPiece = index;
   }

   public final int getStateTimer() {
      return this.stateTimer;
   }

   public final int getLevel() {
      return this.level;
   }

   /**
    * A fresh width-by-height array with every cell -1.
    */
   private void initGrid(int width, int height) {
      this.cellGrid = new int[width][height];

      for(int row = 0; row < height; ++row) {
         for(int col = 0; col < width; ++col) {
            this.cellGrid[col][row] = -1;
         }
      }
   }

   /**
    * Writes outside the 11-by-16 grid are ignored; getCell returns -1 there.
    */
   public final void setCell(int col, int row, int index) {
      if (col >= 0 && col < this.cols && row >= 0 && row < this.rows) {
         this.cellGrid[col][row] = index;
      }
   }

   public final int getCell(int col, int row) {
      return col >= 0 && col < this.cols && row >= 0 && row < this.rows ? this.cellGrid[col][row] : -1;
   }

   /**
    * Walks the limit cells: a piece of stateKind 0 or kind 9 in one means the limit is reached;
    * any other piece there is sent down with command 2 and taken off the grid. In mode 1 a target
    * level is also lost once moveBudget reaches 2.
    */
   private boolean reachedLimit() {
      for(int i = 0; i < this.slotCells.length && this.slotCells[i] != -1; ++i) {
         int index = this.getCell(this.slotCells[i] % 11, this.slotCells[i] / 11);
         if (index != -1) {
            if (pieces[index].getStateKind() == 0 || pieces[index].getKind() == 9) {
               return true;
            }

            pieces[index].setCommand(2);
            this.removeFromGrid(index);
         }
      }

      return this.mode == 1 && this.hasTargets && this.moveBudget == 2;
   }

   /**
    * True when a piece of stateKind 0 or kind 9 sits next to any limit cell.
    */
   public final boolean isNearLimit() {
      for(int i = 0; i < this.slotCells.length && this.slotCells[i] != -1; ++i) {
         int col = this.slotCells[i] % 11;
         int row = this.slotCells[i] / 11;

         for(int dir = 0; dir < 6; ++dir) {
            this.neighbourBuf = this.neighbour(col, row, dir, this.neighbourBuf);
            if (this.neighbourBuf[0] != -1 && this.neighbourBuf[1] != -1) {
               int index = this.getCell(this.neighbourBuf[0], this.neighbourBuf[1]);
               if (index != -1 && (pieces[index].getStateKind() == 0 || pieces[index].getKind() == 9)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Modes 0 and 2: the 11 cells of row moveBudget, cells 143 to 153 for row 13. Mode 1: a ring at
    * distance moveBudget around cell 60, each cell listed with the frame to draw there.
    */
   private void buildLimitCells() {
      switch (this.mode) {
         case 0:
         case 2:
            for(int i = 0; i < 11; ++i) {
               this.slotCells[i] = i + 11 * this.moveBudget;
            }

            return;
         case 1:
            for(int i = 0; i < this.slotCells.length; ++i) {
               this.slotCells[i] = -1;
               this.slotTypes[i] = -1;
            }

            // The ring entries below write over these from slot 0 on.
            for(int i = 0; i < 11; ++i) {
               this.slotCells[i] = i + 11 * this.moveBudget;
            }

            // a diamond around the board center
            this.slotCells[0] = 60 - this.moveBudget;
            // Slots 0 and 1 are the left and right points of the ring in row 5.
            this.slotTypes[0] = 6;
            this.slotCells[1] = 60 + this.moveBudget;
            this.slotTypes[1] = 7;
            int next = 2;

            // Each ring step covers rows 5 - ring and 5 + ring, moving inward by half a column per
            // row to follow the hex offset. With moveBudget 5, ring 1 uses columns 1 and 10, and
            // ring 5 (rows 0 and 10) uses 3 and 8 with columns 4 to 7 filled between.
            for(int ring = 1; ring <= this.moveBudget; ++ring) {
               int leftShift = (ring + 1) / 2;
               int rightShift = ring / 2;
               int lowerRow = ring + 5;
               int upperRow = 5 - ring;
               int leftCol = 5 - this.moveBudget + leftShift;
               int rightCol = 5 + this.moveBudget - rightShift;
               if (ring == this.moveBudget) {
                  for(int i = 0; i < this.moveBudget - 1; ++i) {
                     this.slotCells[next] = lowerRow * 11 + leftCol + i + 1;
                     this.slotTypes[next++] = 12;
                     this.slotCells[next] = upperRow * 11 + leftCol + i + 1;
                     this.slotTypes[next++] = 3;
                  }

                  this.slotCells[next] = lowerRow * 11 + leftCol;
                  this.slotTypes[next++] = 10;
                  this.slotCells[next] = lowerRow * 11 + rightCol;
                  this.slotTypes[next++] = 11;
                  this.slotCells[next] = upperRow * 11 + leftCol;
                  this.slotTypes[next++] = 1;
                  this.slotCells[next] = upperRow * 11 + rightCol;
                  this.slotTypes[next++] = 2;
               } else {
                  this.slotCells[next] = lowerRow * 11 + leftCol;
                  this.slotTypes[next++] = 8;
                  this.slotCells[next] = lowerRow * 11 + rightCol;
                  this.slotTypes[next++] = 9;
                  this.slotCells[next] = upperRow * 11 + leftCol;
                  this.slotTypes[next++] = 4;
                  this.slotCells[next] = upperRow * 11 + rightCol;
                  this.slotTypes[next++] = 5;
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * Moves the limit one step, in mode 2 only after all stored rows are in; the cells are rebuilt
    * either way.
    */
   private void advanceLimit() {
      if (this.mode != 2 || this.mode == 2 && this.moveIndex < 0) {
         --this.moveBudget;
         this.moveLimit = this.moveBudget;
      }

      this.buildLimitCells();
   }

   /**
    * Lowers the ceiling one step. While scrollRows is negative the countdown runs without moving
    * anything; the step that reaches 0 moves by stepHeight, later steps by 17, and target levels
    * never move. Resting pieces outside stateKind 2 shift by the same amount.
    */
   private void scrollDown() {
      int shift = 0;
      ++this.scrollRows;
      if (this.scrollRows < 0) {
         this.stateTimer = 17;
         this.scrolling = true;
         return;
      }

      if (this.scrollRows == 0) {
         if (this.hasTargets) {
            this.stateTimer = 17;
         } else {
            this.stateTimer = 17 + this.stepHeight;
            this.boardY += this.stepHeight;
            shift = this.stepHeight;
         }

         this.scrolling = true;
      } else if (!this.hasTargets) {
         this.boardY += 17;
         this.stateTimer = 17;
         shift = 17;
         this.scrolling = true;
      }

      if (this.scrolling) {
         for(int i = 0; i < pieces.length; ++i) {
            Creature piece = pieces[i];
            if (piece.isActive() && piece.getState() == 0 && piece.getStateKind() != 2) {
               piece.setTilePosition(piece.getScreenX(), piece.getScreenY() + shift);
            }
         }
      }
   }

   /**
    * Target levels are complete when remainingTargets reaches 0, and for target kinds 13 and 16
    * every remaining ordinary piece is then dropped. Other levels are complete once all stored
    * rows are in, no kind 9 piece rests and no type is counted.
    */
   private boolean isLevelComplete() {
      if (this.hasTargets) {
         if (this.remainingTargets == 0) {
            if (this.getTargetType() == 13 || this.getTargetType() == 16) {
               for(int i = 0; i < pieces.length; ++i) {
                  Creature piece = pieces[i];
                  int pieceState = piece.getState();
                  if (piece.isActive() && (pieceState != 6 && pieceState != 7) && piece.getStateKind() != 2 && piece.getStateKind() != 5 && piece.getStateKind() != 3) {
                     piece.clearFlags(2);
                     piece.setCommand(2);
                  }
               }
            }

            return true;
         }

         return false;
      }

      if (this.mode == 2 && this.moveIndex >= 0 && this.moveIndex <= DataLoader.getSecondValue(this.level, 4) - 15) {
         return false;
      }

      if (hasWildcards()) {
         return false;
      }

      return !this.canRoll();
   }

   /**
    * True while any type is still counted on the board.
    */
   public final boolean canRoll() {
      for(int i = 0; i < this.colorCounts.length; ++i) {
         if (this.colorCounts[i] > 0) {
            return true;
         }
      }

      return false;
   }

   private static boolean hasWildcards() {
      for(int i = 0; i < pieces.length; ++i) {
         Creature piece = pieces[i];
         if (piece.getKind() == 9 && piece.isActive() && piece.getState() == 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Neither a counted type nor a resting kind 9 piece is left.
    */
   protected final boolean isBoardClear() {
      return !this.canRoll() && !hasWildcards();
   }

   /**
    * Only resting kind 9 pieces are left.
    */
   protected final boolean isFixedMode() {
      return hasWildcards() && !this.canRoll();
   }

   /**
    * Cells are numbered row*11 + col, as in allowedCells.
    */
   private boolean isAnchorCell(int col, int row) {
      int cell = row * 11 + col;

      for(int i = 0; i < this.allowedCells.length; ++i) {
         if (this.allowedCells[i] == cell) {
            return true;
         }
      }

      return false;
   }

   private void pinPiece(int index) {
      // A target in an anchor cell is pinned by both rules; it goes in the list once.
      if (this.isPinned(index)) {
         return;
      }

      // Pinned pieces carry flag 2, which refreshAnchors does not clear from them.
      pieces[index].setFlags(2);
      this.activeCells[this.activeCount] = index;
      ++this.activeCount;
   }

   /**
    * Removes the index from the pinned list and shifts later entries down by one.
    */
   public final void unpinPiece(int index) {
      int position = 0;

      for(int i = 0; i < this.activeCount; ++i) {
         if (this.activeCells[i] == index) {
            position = i;
            --this.activeCount;
            pieces[index].clearFlags(2);
            break;
         }
      }

      for(int i = position; i < this.activeCount; ++i) {
         this.activeCells[i] = this.activeCells[i + 1];
      }
   }

   private boolean isPinned(int index) {
      for(int i = 0; i < this.activeCount; ++i) {
         if (this.activeCells[i] == index) {
            return true;
         }
      }

      return false;
   }

   /**
    * Rebuilds the grid from the screen positions of resting pieces outside stateKind 2 and 5 and
    * snaps each to its cell centre, after rotations and insertions have moved them.
    */
   private void snapToGrid() {
      this.initGrid(this.cols, this.rows);

      for(int i = 0; i < pieces.length; ++i) {
         Creature piece = pieces[i];
         if (piece.isActive() && piece.getState() == 0 && piece.getStateKind() != 2 && piece.getStateKind() != 5) {
            this.screenToCell(piece.getScreenX(), piece.getScreenY(), this.dragCoords);
            piece.setOrigin(this.dragCoords[0], this.dragCoords[1]);
            this.setCell(this.dragCoords[0], this.dragCoords[1], i);
            this.cellToScreen(this.dragCoords[0], this.dragCoords[1], this.cellCoords);
            piece.setTilePosition(this.cellCoords[0], this.cellCoords[1]);
         }
      }
   }

   /**
    * Neighbour in direction 0 to 5: left, upper-left, upper-right, right, lower-right, lower-left.
    * Rows without the offset use shift 0; shifted rows reach one column further right above and
    * below. An out-of-range column or row becomes -1 on its own, so callers test both.
    */
   public final int[] neighbour(int col, int row, int dir, int[] result) {
      int shift = this.isEvenRow(row) ? 0 : 1;
      switch (dir) {
         case 0:
            result[0] = col - 1;
            result[1] = row;
            break;
         case 1:
            result[0] = col - 1 + shift;
            result[1] = row - 1;
            break;
         case 2:
            result[0] = col + shift;
            result[1] = row - 1;
            break;
         case 3:
            result[0] = col + 1;
            result[1] = row;
            break;
         case 4:
            result[0] = col + shift;
            result[1] = row + 1;
            break;
         case 5:
            result[0] = col - 1 + shift;
            result[1] = row + 1;
      }

      if (result[0] < 0 || result[0] >= 11) {
         result[0] = -1;
      }

      // Only rows 0 to 14 count as inside here.
      if (result[1] < 0 || result[1] >= 15) {
         result[1] = -1;
      }

      return result;
   }

   /**
    * Selects pieces reachable from the cell within depth steps, skipping stateKind 2 and 3; the
    * selected flag stops revisits.
    */
   private void highlightNeighbours(int col, int row, int depth) {
      if (depth != 0) {
         for(int dir = 0; dir < 6; ++dir) {
            this.neighbourBuf = this.neighbour(col, row, dir, this.neighbourBuf);
            if (this.neighbourBuf[0] != -1 && this.neighbourBuf[1] != -1) {
               int index = this.getCell(this.neighbourBuf[0], this.neighbourBuf[1]);
               if (index != -1) {
                  Creature piece = pieces[index];
                  if (!piece.selected && piece.getStateKind() != 2 && piece.getStateKind() != 3) {
                     piece.select();
                     this.highlightNeighbours(this.neighbourBuf[0], this.neighbourBuf[1], depth - 1);
                  }
               }
            }
         }
      }
   }

   private void clearHint() {
      if (this.hintActive) {
         for(int i = 0; i < pieces.length; ++i) {
            pieces[i].deselect();
         }

         this.hintActive = false;
      }
   }

   /**
    * Handles a collected piece: shows its first-time message, calls play(21, 0), then applies its
    * effect by state2: 7 adds three shots of full guide, 8 three shots of pitch control, 9 to 12
    * and kind 9 select the piece, and state2 0 pieces of other kinds are placed.
    */
   public final void collectBonus(Creature piece) {
      boolean messageShown = false;
      if (this.enabled) {
         this.slotList = BaseScreen.bgSheets[DataLoader.getDataValue(piece.getKind(), 2)];
         switch (piece.getState2()) {
            case 7:
               this.selectedIndex = 2;
               this.slotIndex = 10;
               break;
            case 8:
               this.selectedIndex = 6;
               this.slotIndex = 11;
               break;
            case 9:
               this.selectedIndex = 7;
               this.slotIndex = 12;
               break;
            case 10:
               this.selectedIndex = 3;
               this.slotIndex = 13;
               break;
            case 11:
               this.selectedIndex = 1;
               this.slotIndex = 14;
               break;
            case 12:
               this.selectedIndex = 4;
               this.slotIndex = 15;
               break;
            default:
               if (piece.getKind() == 9) {
                  this.selectedIndex = 5;
                  this.slotList = BaseScreen.bgSheets[DataLoader.getDataValue(9, 2)];
                  this.slotIndex = 0;
               }
         }

         boolean shownNow;
         // Each message slot is shown once per slotUsed; when it is shown now, the short notice
         // below is skipped.
         if (!this.slotUsed[this.selectedIndex]) {
            if (this.selectedIndex == 6) {
               this.push(TextResources.getString(87), TextResources.getString(86), null, -1, 2, this.selectedIndex);
            } else {
               this.push(TextResources.getString(131232 + this.selectedIndex), TextResources.getString(131204 + this.selectedIndex), this.slotList, this.slotIndex,
                     2, this.selectedIndex);
            }

            shownNow = true;
         } else {
            shownNow = false;
         }

         messageShown = shownNow;
      }

      if (MessageBox.config.isActive(1)) {
         MessageBox.config.play(21, 0);
      }

      switch (piece.getState2()) {
         case 0:
            if (piece.getKind() != 9) {
               this.place(piece);
            }
            break;
         case 7:
            if (!messageShown) {
               this.push(TextResources.getString(131234), null, null, 7, 0, -1);
            }

            this.freezeTimer += 3;
            piece.reset();
            break;
         case 8:
            if (!messageShown) {
               this.push(TextResources.getString(131238), null, null, 8, 0, -1);
            }

            // Gaining pitch control from a flat aim lowers the pitch ten steps at once.
            this.speedBoost += 3;
            if (CannonAim.getPitch() == 0) {
               for(int i = 0; i < 10; ++i) {
                  cannon.lowerPitch();
               }
            }

            piece.reset();
            break;
         case 9:
            this.select(piece);
            if (!messageShown) {
               this.push(TextResources.getString(131239), null, null, 9, 0, -1);
            }
            break;
         case 10:
            this.select(piece);
            if (!messageShown) {
               this.push(TextResources.getString(131235), null, null, 10, 0, -1);
            }
            break;
         case 11:
            this.select(piece);
            if (!messageShown) {
               this.push(TextResources.getString(131233), null, null, 11, 0, -1);
            }
            break;
         case 12:
            if (!messageShown) {
               this.push(TextResources.getString(131236), null, null, 12, 0, -1);
            }

            this.select(piece);
            break;
         default:
            break;
      }

      switch (piece.getKind()) {
         case 9:
            this.select(piece);
            if (!messageShown) {
               this.push(TextResources.getString(131237), null, null, 13, 0, -1);
            }
            break;
         default:
            break;
      }
   }

   /**
    * True for a type below 9 with at least one resting active piece.
    */
   public final boolean isAllowed(int type) {
      if (type >= 9) {
         return false;
      } else {
         for(int i = 0; i < pieces.length; ++i) {
            Creature piece = pieces[i];
            if (piece.isActive() && piece.getKind() == type && piece.getState() == 0) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Types 9 and up are not counted.
    */
   public final void countColor(int type) {
      if (type < this.colorCounts.length) {
         ++this.colorCounts[type];
      }
   }

   public final void uncountColor(int type) {
      if (type < this.colorCounts.length && this.colorCounts[type] > 0) {
         --this.colorCounts[type];
      }
   }

   public final Random getRandom() {
      return this.random2;
   }

   public final CannonAim getCursor() {
      return cannon;
   }

   /**
    * Shifts the column down one row from (col, row) to the first empty cell, which takes the last
    * piece; (col, row) becomes empty. Pieces in rows 3 and 4 with row 5 empty end up in rows 4 and
    * 5.
    */
   public final void shiftColumnDown(int col, int row) {
      int previous = -1;

      while(true) {
         int index = this.getCell(col, row);
         this.setCell(col, row, previous);
         if (index == -1) {
            return;
         }

         this.cellToScreen(col, row + 1, this.cellCoords);
         pieces[index].setTilePosition(this.cellCoords[0], this.cellCoords[1]);
         pieces[index].setOrigin(col, row + 1);
         previous = index;
         ++row;
      }
   }

   public final boolean isLevelDone() {
      return this.levelDone;
   }

   /**
    * Command codes: toggle the full guide, grant pitch control, change the loaded piece's phase or
    * make it kind 9, force a win or loss, set bestLevel to the last level, mark every guide entry
    * discovered, open the message browser, or set the loaded piece's type from a trailing digit.
    */
   public final void onCommand(String code) {
      if (code.equals("#7973")) {
         this.showHints = !this.showHints;
         this.freezeTimer = 3;
         return;
      }

      if (code.equals("#7971")) {
         this.speedBoost = 3;
         return;
      }

      if (code.equals("#7972")) {
         if (this.state == 0 && selectedPiece != -1 && pieces[selectedPiece].getState() == 6 && pieces[selectedPiece].getStateKind() == 0) {
            pieces[selectedPiece].setPhase(9);
            return;
         }
      } else if (code.equals("#7978")) {
         if (this.state == 0 && selectedPiece != -1 && pieces[selectedPiece].getState() == 6 && pieces[selectedPiece].getStateKind() == 0) {
            pieces[selectedPiece].setPhase(10);
            return;
         }
      } else if (code.equals("#7976")) {
         if (this.state == 0 && selectedPiece != -1 && pieces[selectedPiece].getState() == 6 && pieces[selectedPiece].getStateKind() == 0) {
            pieces[selectedPiece].setPhase(11);
            return;
         }
      } else if (code.equals("#7974")) {
         if (this.state == 0 && selectedPiece != -1 && pieces[selectedPiece].getState() == 6 && pieces[selectedPiece].getStateKind() == 0) {
            pieces[selectedPiece].setPhase(12);
            return;
         }
      } else if (code.equals("#7977")) {
         if (this.state == 0 && selectedPiece != -1 && pieces[selectedPiece].getState() == 6) {
            pieces[selectedPiece].setPhase(0);
            pieces[selectedPiece].setKind(9);
            return;
         }
      } else {
         if (code.equals("#9466")) {
            this.pendingState = 6;
            this.setState(11);
            return;
         }

         if (code.equals("#9400")) {
            this.pendingState = 5;
            this.setState(11);
            return;
         }

         if (code.equals("#6736")) {
            this.bestLevel = DataLoader.secondTable[0] - 1;
            return;
         }

         if (code.equals("#7267")) {
            this.revealAll();
            return;
         }

         if (!code.equals("#1111")) {
            if (code.equals("#6679")) {
               this.messageIndex = 0;
               // Built once. Rows 0 to 14 keep the first loop's ids, rows 15 to 41 are written
               // again by the second loop, rows 42 to 48 get only a title id.
               if (this.messageTable == null) {
                  this.messageHead = 15;
                  this.messageCount = 27;
                  this.messageTail = 7;
                  this.messageTotal = this.messageHead + this.messageCount + this.messageTail;
                  this.messageTable = new int[this.messageTotal][2];

                  for(int i = 0; i < this.messageCount; ++i) {
                     this.messageTable[i][0] = i + 38;
                     this.messageTable[i][1] = i + 70;
                  }

                  for(int i = 0; i < this.messageCount; ++i) {
                     this.messageTable[this.messageHead + i][0] = i + 131232;
                     this.messageTable[this.messageHead + i][1] = i + 131204;
                  }

                  for(int i = 0; i < this.messageTail; ++i) {
                     this.messageTable[this.messageHead + this.messageCount + i][0] = i + 131233;
                  }
               }

               this.setState(98);
               return;
            }

            // The character after the prefix minus 48 is its digit value; the type must be in
            // typeList.
            if (code.startsWith("#7268")) {
               int type = code.charAt("#7268".length()) - 48;
               if (this.hasType(type)) {
                  pieces[selectedPiece].setKind(type);
               }
            }
         }
      }
   }

   /**
    * Collects the level's types below 9 into typeList, always adds 9, and flags in usedTypes data
    * columns 2 and 3 of every entry type, plus 9, column 2 of type 11 and level value 5. typeList
    * needs at most ten entries: types 0 to 8 and 9.
    */
   public final void scanTypes() {
      this.usedTypes = new boolean[31];
      this.typeList = new int[10];
      this.typeCount = 0;
      this.targetPieces = null;
      this.targetCount = 0;
      int entryCount = DataLoader.getFrameCount();

      for(int i = 0; i < entryCount; ++i) {
         int type = DataLoader.getFrameValue(i, 0);
         this.usedTypes[DataLoader.getDataValue(type, 2)] = true;
         this.usedTypes[DataLoader.getDataValue(type, 3)] = true;
         if (type < 9) {
            this.addType(type);
         }
      }

      this.addType(9);
      this.usedTypes[9] = true;
      this.usedTypes[DataLoader.getDataValue(11, 2)] = true;
      this.usedTypes[DataLoader.getSecondValue(this.level, 5)] = true;
   }

   public static int getPieceOrderCount() {
      return pieceOrderCount;
   }

   public static int[] getPieceOrder() {
      return pieceOrder;
   }

   public static SpriteFrames getCellImages() {
      return cellImages;
   }

   public final int getFreezeTimer() {
      return this.freezeTimer;
   }

   /**
    * Effect 0 spawns 10 particles within a pixel of (x, y); effect 1 spawns 70 spread up to 39
    * pixels away with random shades 0 to 7. Both draw their speeds and other values from nextInt
    * and skip a particle when no slot is free.
    */
   public final void emitParticles(int effect, int color, int x, int y) {
      ParticleSystem system = this.particles;
      switch (effect) {
         case 0:
            for(int n = 0; n < 10; ++n) {
               int slot = system.findFreeSlot();
               if (slot != -1) {
                  system.particles[slot][16] = 0;
                  int signX = nextInt(2) == 0 ? -1 : 1;
                  int signY = nextInt(2) == 0 ? -1 : 1;
                  nextInt(2);
                  system.particles[slot][0] = x + nextInt(2) * signX;
                  system.particles[slot][1] = y + nextInt(2) * signY;
                  system.particles[slot][3] = nextInt(5) * signX;
                  system.particles[slot][4] = nextInt(5) * signY - 7;
                  system.particles[slot][6] = 0;
                  system.particles[slot][7] = 1;
                  system.particles[slot][9] = nextInt(7) + 7;
                  system.particles[slot][10] = 0;
                  system.particles[slot][11] = color;
                  system.particles[slot][15] = 4;
                  system.particles[slot][12] = color << 2;
                  system.particles[slot][13] = 0;
                  system.particles[slot][14] = 2;
               }
            }

            return;
         case 1:
            for(int n = 0; n < 70; ++n) {
               int slot = system.findFreeSlot();
               if (slot != -1) {
                  int shade = nextInt(8);
                  system.particles[slot][16] = 0;
                  int signX = nextInt(2) == 0 ? -1 : 1;
                  int signY = nextInt(2) == 0 ? -1 : 1;
                  nextInt(2);
                  system.particles[slot][0] = x + nextInt(40) * signX;
                  system.particles[slot][1] = y + nextInt(40) * signY;
                  system.particles[slot][3] = nextInt(5) * signX;
                  system.particles[slot][4] = nextInt(5) * signY - 5;
                  system.particles[slot][6] = 0;
                  system.particles[slot][7] = 1;
                  system.particles[slot][9] = nextInt(7) + 15;
                  system.particles[slot][10] = nextInt(5);
                  system.particles[slot][11] = shade;
                  system.particles[slot][15] = 4;
                  system.particles[slot][12] = shade << 2;
                  system.particles[slot][13] = 0;
                  system.particles[slot][14] = 2;
               }
            }
            break;
         default:
            break;
      }
   }

   private boolean hasType(int type) {
      for(int i = 0; i < this.typeCount; ++i) {
         if (this.typeList[i] == type) {
            return true;
         }
      }

      return false;
   }

   private void addType(int type) {
      if (!this.hasType(type)) {
         this.typeList[this.typeCount] = type;
         ++this.typeCount;
      }
   }

   public final int[] getPool() {
      return this.typeList;
   }

   public final int getPoolSize() {
      return this.typeCount;
   }

   public final boolean isRowMode() {
      return this.mode == 2;
   }

   /**
    * Touch input, after onKey has had the event: type 0 press, 1 release, 2 drag. A press on the
    * cannon arms a tap that sends key code 53 on a release inside the same area; a press on the
    * board starts an aiming drag whose first movement chooses yaw or pitch.
    */
   public final void pointerEvent(int x, int y, short type) {
      if (this.onKey(type)) {
         return;
      }

      switch (type) {
         case 0:
            this.touchX = x;
            this.touchY = y;
            if (this.isPointInArea(x, y, 5)) {
               this.dragMode = 3;
               touchMode = 2;
               return;
            }

            if (this.isPointInArea(x, y, 1)) {
               this.dragMode = 2;
               touchMode = 2;
               overlayKind = 0;
               this.overlayX = x;
               this.overlayY = y;
               return;
            }

            touchMode = 0;
            return;
         case 1: {
            int mode = this.dragMode;
            if (touchMode == 2 && mode == 3 && this.isPointInArea(x, y, 5)) {
               this.keyPressed(53);
               this.keyReleased(53);
            }

            this.dragAccumX = 0;
            this.dragAccumY = 0;
            overlayKind = -1;
            touchMode = 0;
            return;
         }
         case 2: {
            int mode = this.dragMode;
            int dx = x - this.touchX;
            int dy = y - this.touchY;
            this.touchX = x;
            this.touchY = y;
            // Without pitch control vertical movement is ignored.
            if (this.speedBoost == 0) {
               dy = 0;
            }

            // Only drags that began on the board aim.
            if (touchMode != 2 && touchMode != 3 || mode != 2) {
               break;
            }

            touchMode = 3;
            // the first movement decides whether the drag aims sideways or up and down
            if (overlayKind == 0) {
               if (Math.abs(dx) >= Math.abs(dy)) {
                  overlayKind = 2;
               } else {
                  overlayKind = 1;
               }
            }

            // Yaw steps: the accumulator resets when the drag reverses, is divided by minDragX,
            // and keeps the leftover. With minDragX at 1.6, a 5-pixel move gives 3 steps and keeps
            // about 1 pixel.
            if (overlayKind == 2) {
               if (dx < 0) {
                  if (this.dragAccumX > 0) {
                     this.dragAccumX = 0;
                  }

                  this.dragAccumX += dx;
                  int steps = FixedMath.toInt(FixedMath.div(FixedMath.toFixed(this.dragAccumX), this.minDragX));
                  this.dragAccumX -= FixedMath.toInt(steps * this.minDragX);
                  cannon.nudgeYawLeft(steps);
                  GameTimer.start(2);
                  this.clearHint();
                  return;
               }

               if (dx > 0) {
                  if (this.dragAccumX < 0) {
                     this.dragAccumX = 0;
                  }

                  this.dragAccumX += dx;
                  int steps = FixedMath.toInt(FixedMath.div(FixedMath.toFixed(this.dragAccumX), this.minDragX));
                  this.dragAccumX -= FixedMath.toInt(steps * this.minDragX);
                  cannon.nudgeYawRight(steps);
                  GameTimer.start(2);
                  this.clearHint();
                  return;
               }
               break;
            }

            if (overlayKind == 1) {
               if (dy < 0) {
                  // Pitch steps build up the same way but are not reset on reversal.
                  this.dragAccumY += dy;
                  int steps = FixedMath.toInt(FixedMath.div(FixedMath.toFixed(this.dragAccumY), this.minDragY));
                  this.dragAccumY -= FixedMath.toInt(steps * this.minDragY);
                  cannon.nudgePitchDown(steps);
                  GameTimer.start(2);
                  this.clearHint();
                  return;
               }

               if (dy > 0) {
                  this.dragAccumY += dy;
                  int steps = FixedMath.toInt(FixedMath.div(FixedMath.toFixed(this.dragAccumY), this.minDragY));
                  this.dragAccumY -= FixedMath.toInt(steps * this.minDragY);
                  cannon.nudgePitchUp(steps);
                  GameTimer.start(2);
                  this.clearHint();
               }
            }
            break;
         }
         default:
            break;
      }
   }

   /**
    * Every 500 ms a burst goes off, alternating between the upper-left and upper-right quarter
    * points of the screen.
    */
   public final void fireworks() {
      if (GameTimer.elapsed(6) > 500L) {
         if (this.fireworkSide == 0) {
            this.emitParticles(0, 0, super.width / 4, super.height / 4);
            this.fireworkSide = 1;
         } else {
            this.emitParticles(0, 1, super.width - super.width / 4, super.height / 4);
            this.fireworkSide = 0;
         }

         GameTimer.start(6);
      }
   }

   /**
    * The parameter is not read.
    */
   public final void clearLastPiece(int unused) {
      this.lastPiece = -1;
   }
}
