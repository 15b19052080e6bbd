/*
 * Runs one pooled enemy slot of the game session. spawn builds its collision circles by type,
 * update advances its animation and behaviour each tick, paint draws it, and kill starts its dying
 * animation. A state of 2 marks an inactive slot that paint and update skip, and an inactive slot
 * whose type is 0 counts as free for reuse by the attack spawner and setState. Per-type tuning
 * lives in static tables: the animation and image tables are indexed by typeIndex[type], the
 * behaviour tables by type itself. Positions are fixed point: shifting by 10 gives pixels and by
 * 15 gives 32-pixel tiles. spawn must run before update or paint, since both read body.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Monster {
   /**
    * Behaviour state: 0 idle, 1 dying, 2 inactive, 3 walking, 4 attacking, 5 fading, 6 used only
    * by type 5 on level 32. getStateIndex maps it to an animation column.
    */
   public byte state;
   /**
    * Main collision circle. Its phase is reused as a per-type counter: approach speed for type 4,
    * column growth for type 6, and a 0..3 proximity count for type 5.
    */
   public Tracker body;
   /**
    * Second circle, set only for type 1. update keeps it verticalGap away from body, and paint
    * draws it as a separate sprite or, while fading, as a shrinking disc.
    */
   public Tracker partner;
   /**
    * Partner y minus body y, measured once right after both circles are built. update pulls the
    * pair back to this gap each tick.
    */
   private int verticalGap;
   public boolean facingRight;
   /**
    * Nearest non-moving unit within maxTargetDistance. It is dropped as soon as it starts moving
    * or leaves that range.
    */
   public Player target;
   private GameSession session;

   // sprite ids indexed by [typeIndex][stateIndex]; -1 marks a missing slot
   private static final int[][] frameIds;
   // number of frames per sprite slot
   private static final int[][] frameCounts;
   // animation length (number of frames) indexed by [typeIndex][stateIndex]
   // stateIndex: 0=idle, 1=moving, 2=dying, 3=attacking, 4=fading
   private static final byte[][] animationLengths;
   // ticks per frame indexed by [typeIndex][stateIndex]
   private static final byte[][] tickDelays;
   // the frame index during the attack animation when damage is dealt
   public static final int[] attackFrames;

   /**
    * Advanced by update whenever tickCounter reaches the tickDelays entry for the current column.
    */
   public byte frameIndex;
   public byte tickCounter;
   /**
    * Maps type to a row of frameIds, frameCounts, animationLengths, tickDelays and images. Type 3
    * has no row (-1).
    */
   public static final int[] typeIndex = new int[]{0, 1, 2, -1, 3, 4, 5};
   public byte type;
   /**
    * Filled by loadImages as [row][sprite slot][frame]. A row is null when its first sprite could
    * not be loaded, and slots with id -1 stay null.
    */
   public static Image[][][] images;
   public boolean inLiquid;
   /**
    * True only for types 0 and 1. Only these push themselves toward a target and switch between
    * idle and walking from their motion.
    */
   private boolean isGroundBound;
   /**
    * -1 means unlimited. Otherwise update counts it down and calls kill at 0, and a timed monster
    * plays no hit or death sound.
    */
   public int lifeTimer;
   /**
    * Meaning depends on type. For type 6 its sign sets the column direction and its size the
    * length in tiles. For other types it counts down one per update while positive, and any
    * nonzero value holds off an attack.
    */
   public int speed;
   /**
    * Buffer reused by getBounds for type 6 and paired monsters, so each call returns the same
    * array with new contents.
    */
   private int[] bounds;
   public boolean updated;
   /**
    * Largest squared distance at which a unit can be picked or kept as target. Integer.MAX_VALUE
    * means any distance that does not overflow.
    */
   private static final int[] maxTargetDistance;
   private static final int[] moveSpeeds;
   /**
    * Squared distance within which an attacking monster keeps attacking. Beyond it, a ground-bound
    * monster goes back to walking and the others to idle.
    */
   private static final int[] attackRanges;
   /**
    * Squared distance the target must be within to take damage on the attack frame. Type 4 also
    * uses half of it as the distance at which it stops closing in.
    */
   public static final int[] hitRange;
   /**
    * Per-tick x change, in position units, that separates walking from standing.
    */
   private static final int[] walkThreshold;
   /**
    * Amount passed to the target's drainPower on each hit.
    */
   public static final int[] hitDamage;
   /**
    * Largest per-tick y change a monster survives while the crush flags are set. A tolerance of 0
    * means any vertical motion kills.
    */
   private static final int[] verticalTolerance;

   static {
      // Rows follow typeIndex, so row 3 here belongs to type 4 and row 5 to type 6. Image ids get
      // 256 added when loaded.
      frameIds = new int[][]{{279, 280, 288, 293}, {218, 219, 230, 234, 227}, {238, -1, 239, 242, 248}, {251, -1, 256, 252, 304}, {297, 306}, {300}};
      frameCounts = new int[][]{{1, 8, 4, 4, 0}, {1, 8, 4, 4, 3}, {1, 0, 3, 6, 3}, {1, 0, 3, 4, 2}, {3, 2}, {4}};
      // A length of 0 means the column has no frames for that row, so paint draws no main sprite
      // in that state.
      animationLengths = new byte[][]{{1, 8, 4, 4, 0}, {1, 8, 4, 4, 0}, {1, 0, 3, 6, 3}, {8, 0, 3, 4, 0}, {4, 0, 12, 2, 0}, {4, 0, 10, 0, 0}};
      tickDelays = new byte[][]{{0, 2, 2, 4, 0}, {0, 2, 4, 6, 0}, {0, 0, 4, 4, 0}, {2, 0, 4, 4, 0}, {4, 0, 2, 0, 0}, {4, 0, 2, 0, 0}};
      // Indexed by type: the frame on which a hit lands or a spawn happens during the attack
      // animation.
      attackFrames = new int[]{3, 1, 4, -1, 2, 1, 1};
      maxTargetDistance = new int[]{52428800, 1048576000, 1048576000, -1, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
      moveSpeeds = new int[]{500, 400, 250, 0, 2764, 0, 0};
      attackRanges = new int[]{3145728, 2621440, Integer.MAX_VALUE, -1, 5242880, Integer.MAX_VALUE, 3145728};
      hitRange = new int[]{1992294, 2621440, 0, -1, 6291456, -1, 3145728};
      walkThreshold = new int[]{500, 300, 200, 0, 0, 0, 0};
      hitDamage = new int[]{10240, 20480, 0, -1, 2560, 512, 512};
      verticalTolerance = new int[]{3072, 3072, 0, -1, 0, 0, 0};
   }

   /**
    * A new slot starts inactive with type 0, so update and paint ignore it and the spawner treats
    * it as free until spawn runs.
    */
   public Monster(GameSession session) {
      this.session = session;
      this.state = 2;
   }

   /**
    * Resets every per-life field and builds the circles for the given type. registerInPhysics
    * controls only the main body; a type 1 partner is added whenever physics is active. For type 1
    * the caller's spawnPosition vector is moved down by 3072 in place.
    */
   public void spawn(byte type, IntVector2 spawnPosition, boolean registerInPhysics) {
      this.type = type;
      this.state = (byte)0;
      this.facingRight = false;
      this.inLiquid = false;
      this.body = null;
      this.partner = null;
      this.frameIndex = 0;
      this.tickCounter = 0;
      this.lifeTimer = -1;
      this.speed = 0;
      // Type 4 skips the shared setup below: it never gets type/owner, phase 102 or a
      // physics entry. This is why kill() does not remove it from physics.
      if(this.type == 4) {
         // Type 4 gets one large circle with phase 0, which update later uses as its approach
         // speed.
         this.body = new Tracker(new MotionPredictor(spawnPosition, 0), 39936);
         this.body.phase = 0;
         this.isGroundBound = false;
      } else {
         if(this.type == 0) {
            this.body = new Tracker(new MotionPredictor(spawnPosition, 6144), 12288);
            this.isGroundBound = true;
         } else if(this.type == 1) {
            spawnPosition.vy += 3072;
            this.body = new Tracker(new MotionPredictor(spawnPosition, 16384), 13312);
            // The partner sits one tile (32768) above the body, because difference subtracts the
            // given vector.
            this.partner = new Tracker(new MotionPredictor(spawnPosition.difference(new IntVector2(0, 32768)), 16384), 14336);
            this.partner.type = 2;
            this.partner.owner = this;
            this.body.type = 5;
            this.body.owner = this;
            this.partner.phase = 0;
            // The partner is registered even when registerInPhysics is false.
            if(this.session.physics != null && this.session.physics.active) {
               this.session.physics.addCircle(this.partner);
            }

            // Read only after both circles exist, so the gap is whatever the two trackers hold
            // right after construction.
            this.verticalGap = this.partner.body.position.vy - this.body.body.position.vy;
            // Each circle links to the other; kill clears both links.
            this.partner.linked = this.body;
            this.body.linked = this.partner;
            this.isGroundBound = true;
         } else if(this.type == 2) {
            this.body = new Tracker(new MotionPredictor(spawnPosition, 1000000), 15360);
            this.isGroundBound = false;
         } else if(this.type == 5) {
            this.body = new Tracker(new MotionPredictor(spawnPosition.difference(new IntVector2(0, 32768)), Integer.MAX_VALUE), 45056);
            this.body.phase = 0;
            this.speed = 40;
            this.isGroundBound = false;
         } else if(this.type == 6) {
            int size = 13312;
            this.body = new Tracker(new MotionPredictor(spawnPosition.difference(new IntVector2(0, size)), Integer.MAX_VALUE), size);
            this.body.phase = 0;
            this.isGroundBound = false;
         }

         // Single-circle types mark their body with type 2 and this owner. Type 1 has already
         // tagged the body 5 and the partner 2.
         if(this.partner == null) {
            this.body.type = 2;
            this.body.owner = this;
         }

         // Types 5 and 6 keep phase 0 because update counts with it; the other types get 102.
         if(this.type != 5 && this.type != 6) {
            this.body.phase = 102;
         }

         if(registerInPhysics && this.session.physics != null && this.session.physics.active) {
            this.session.physics.addCircle(this.body);
         }
      }

   }

   public int[] getBounds() {
      if(this.type == 6) {
         if(this.bounds == null) {
            this.bounds = new int[4];
         }

         this.bounds[0] = this.body.body.position.vx - this.body.radius;
         this.bounds[2] = this.body.body.position.vx + this.body.radius;
         // For an upward column (speed >= 0) the edge is the circle's bottom and the box reaches
         // speed tiles above it; otherwise the edge is the top and the box reaches down. Example:
         // y 100000, radius 13312, speed 2 gives bottom 113312 and top 113312 - 65536 = 47776.
         int edgeY = this.body.body.position.vy + this.body.radius * (this.speed < 0?-1:1);
         this.bounds[3] = edgeY;
         this.bounds[1] = edgeY;
         // the column extends over speed tiles, up or down depending on the sign
         if(this.speed < 0) {
            this.bounds[3] += -this.speed << 15;
         } else {
            this.bounds[1] -= this.speed << 15;
         }

         return this.bounds;
      } else if(this.partner == null) {
         return this.body.getBounds();
      } else {
         if(this.bounds == null) {
            this.bounds = new int[4];
         }

         // A paired monster uses the partner's box as [left, top, right, bottom]; for type 1 the
         // bottom is extended by 38912.
         int[] partnerBounds = this.partner.getBounds();
         this.bounds[0] = partnerBounds[0];
         this.bounds[1] = partnerBounds[1];
         this.bounds[2] = partnerBounds[2];
         this.bounds[3] = partnerBounds[3];
         if(this.type == 1) {
            this.bounds[3] += 38912;
         }

         return this.bounds;
      }
   }

   /**
    * Keeps an existing outer array and rebuilds each row. A row loads only if its first sprite id
    * resolves, and the last argument is true only for rows 0 and 1.
    */
   public static void loadImages(Display display) {
      if(images == null) {
         images = new Image[frameIds.length][][];
      }

      for(int ch = 0; ch < images.length; ++ch) {
         if(display.getImage(256 + frameIds[ch][0]) == null) {
            images[ch] = null;
         } else {
            images[ch] = new Image[frameIds[ch].length][];

            for(int id = 0; id < images[ch].length; ++id) {
               if(frameIds[ch][id] != -1) {
                  images[ch][id] = display.getImages(256 + frameIds[ch][id], frameCounts[ch][id], ch < 2);
               }
            }
         }
      }

   }

   /**
    * ch is an image row (a typeIndex value), not a type. Each sprite's frames are released as
    * consecutive ids starting at its base id plus 256, matching the count loadImages requested.
    */
   public static void releaseImages(Display display, int ch) {
      for(int id = 0; id < frameIds[ch].length; ++id) {
         if(frameIds[ch][id] != -1) {
            for(int i = 0; i < frameCounts[ch][id]; ++i) {
               display.releaseImage(256 + frameIds[ch][id] + i);
            }
         }
      }

   }

   /**
    * States 0 and 6 share the idle column. State 2 and any unknown value also fall back to idle.
    */
   private int getStateIndex() {
      switch(this.state) {
      case 0:
      case 6:
         return 0;
      case 1:
         return 2;
      case 3:
         return 1;
      case 4:
         return 3;
      case 5:
         return 4;
      default:
         return 0;
      }
   }

   /**
    * Switches state and restarts the animation. Outside session mode 4, a type 2 or 5 that is
    * entering attack first looks for a free slot (an inactive type 0 monster). Type 5 gets speed
    * 100 either way, which blocks its next attack attempt in update until it counts back to 0.
    * Type 2 gets 45 only when a slot exists. Without a free slot, the change is refused.
    */
   public void setState(byte newState) {
      if(this.session.mode != 4 && (this.type == 2 || this.type == 5) && newState == 4) {
         boolean hasFreeSlot = false;
         int count = this.session.monsters.length;

         for(int i = 0; i < count; ++i) {
            if(this.session.monsters[i].state == 2 && this.session.monsters[i].type == 0) {
               hasFreeSlot = true;
               break;
            }
         }

         if(this.type == 5) {
            this.speed = 100;
         }

         if(hasFreeSlot && this.type == 2) {
            this.speed = 45;
         }

         if(!hasFreeSlot) {
            return;
         }
      }

      this.state = newState;
      this.frameIndex = 0;
      this.tickCounter = 0;
   }

   /**
    * Covers dying, inactive and fading. kill does nothing in these states, and summonMinion
    * ignores settled type 6 monsters when checking for occupied columns.
    */
   public boolean isSettled() {
      return this.state == 1 || this.state == 2 || this.state == 5;
   }

   /**
    * Draws the main sprite only while frameIndex is inside the animation length for the current
    * column. A partner is drawn afterwards either way. Anchors are MIDP Graphics flags: 33 is
    * HCENTER|BOTTOM, 3 is HCENTER|VCENTER, 36 and 40 are LEFT and RIGHT with BOTTOM.
    */
   public void paint(Graphics g, DirectGraphics dg) {
      if(this.state == 2) {
         return;
      }

      int stateIdx = this.getStateIndex();
      if(this.frameIndex < animationLengths[typeIndex[this.type]][stateIdx]) {
         // Positions shift down by 10 to screen pixels.
         int screenX = this.body.body.position.vx >> 10;
         int screenY = this.body.body.position.vy >> 10;
         if(this.type == 4) {
            // Frame 0 of the idle sprite is the reference size for centering frames of other
            // widths, mirrored with facing.
            Image baseImage = images[typeIndex[this.type]][0][0];
            int frame = this.frameIndex;
            if(stateIdx == 0) {
               // idle bobbing
               frame = 0;
               // Idle frames 0..7 give y offsets -4, -2, 0, 2, 2, 0, -2, -4, while the idle image
               // itself stays frame 0.
               if(this.frameIndex < 4) {
                  screenY += (this.frameIndex << 1) - 4;
               } else {
                  screenY += (7 - this.frameIndex << 1) - 4;
               }
            }

            this.session.gameView.drawSprite(g, images[typeIndex[this.type]][stateIdx], screenX + (images[typeIndex[this.type]][stateIdx][frame].getWidth() - baseImage.getWidth() >> 1) * (this.facingRight?1:-1), screenY + (baseImage.getHeight() >> 1), frame, !this.facingRight, false, 33);
            if(this.state == 0 || this.state == 3) {
               // With animationTick bit 16 clear, phase is (tick >> 1) & 15 and runs 0..7. Phases
               // 0 and 2 show marker 0 and phase 1 shows marker 1. So ticks 0-5 of every 32 show a
               // marker (0,1: frame 0; 2,3: frame 1; 4,5: frame 0) and the rest show none.
               int marker = -1;
               if((this.session.mapView.animationTick & 16) == 0) {
                  int phase = this.session.mapView.animationTick >> 1 & 0xF;
                  if(phase != 0 && phase != 2) {
                     marker = phase == 1?1:-1;
                  } else {
                     marker = 0;
                  }
               }

               if(marker != -1) {
                  this.session.gameView.drawSprite(g, images[typeIndex[this.type]][4], screenX + 11 * (this.facingRight?1:-1), screenY - 15, marker, !this.facingRight, false, 3);
               }
            }
         } else if(this.type == 5) {
            // Dying type 5 sinks by frame: 7 px per frame on level 32, 10 elsewhere.
            screenY += 48;
            if(this.state == 1) {
               if(this.session.levelId == 32) {
                  screenY += this.frameIndex * 7;
               } else {
                  screenY += this.frameIndex * 10;
               }
            }

            // Slot 0 holds three parts: frame 0 is the centre piece, and frames 2 and 1 are each
            // drawn twice, mirrored left and right.
            Image[] parts = images[typeIndex[this.type]][0];
            g.drawImage(parts[0], screenX, screenY, 33);
            int marker = -1;
            if((this.session.mapView.animationTick & 16) == 0) {
               int phase = this.session.mapView.animationTick >> 1 & 0xF;
               if(phase != 0 && phase != 2) {
                  marker = phase == 1?1:-1;
               } else {
                  marker = 0;
               }
            }

            if(this.state == 6) {
               marker = 1;
            }

            if(marker != -1) {
               g.drawImage(images[typeIndex[this.type]][1][marker], screenX, screenY, 33);
            }

            this.session.gameView.drawSprite(g, parts, screenX - 16, screenY, 2, false, false, 40);
            this.session.gameView.drawSprite(g, parts, screenX + 16, screenY, 2, true, false, 36);
            screenY -= 37;
            byte idleLength = animationLengths[typeIndex[this.type]][0];
            int offY = 0;
            if(!this.isSettled()) {
               // idleLength is 4 here, so frames 0..3 give vertical offsets 0, 2, 0, -2. Settled
               // states stay at 0.
               offY = this.frameIndex << 1 < idleLength >> 1?this.frameIndex << 1:idleLength - (this.frameIndex << 1);
            }

            // Proximity phase 0..3 spreads the side parts: offX is -2, 4, 10, 16. With phase above
            // 0, the bob moves from y into x.
            int offX = -2 + this.body.phase * 6;
            if(this.body.phase > 0) {
               offX += offY;
               offY = 0;
            }

            if(this.state == 6) {
               offX = -10;
               offY = -3;
               screenY += 5;
            }

            this.session.gameView.drawSprite(g, parts, screenX - offX, screenY - offY + (idleLength >> 1), 1, false, false, 40);
            this.session.gameView.drawSprite(g, parts, screenX + offX, screenY + offY, 1, true, false, 36);
         } else if(this.type == 6) {
            // The column is |speed| tiles of 32 px. startY slides it out as phase grows: with
            // speed 2 and radius 13312, phase 0 puts the start 64 + 13 = 77 px from the centre,
            // and full phase 64 puts it 13 px away. Upward columns anchor at the bottom, downward
            // ones at the top.
            int count = this.speed < 0?-this.speed:this.speed;
            int direction = this.speed < 0?-1:1;
            int startY = screenY + ((32 * count - this.body.phase) * 32 / 32 + (this.body.radius >> 10)) * direction;

            for(int ii = 0; ii < count; ++ii) {
               g.drawImage(images[typeIndex[this.type]][0][this.frameIndex], screenX, startY - ii * 32 * direction, 1 | (this.speed < 0?16:32));
            }
         } else if(this.type == 2) {
            // During attack frames 3..5, frames 0..2 of slot 4 are drawn as an overlay 14 px above
            // the centre.
            g.drawImage(images[typeIndex[this.type]][stateIdx][this.frameIndex], screenX, screenY + 16, 33);
            if(stateIdx == 3 && this.frameIndex >= 3 && this.frameIndex <= 5) {
               g.drawImage(images[typeIndex[typeIndex[this.type]]][4][this.frameIndex - 3], screenX, screenY - 14, 33);
            }
         } else {
            // Per-type y offsets line the sprite's bottom up with the circle.
            if(this.type == 0) {
               screenY += 12;
            } else if(this.type == 1) {
               screenY += 13;
            }

            this.session.gameView.drawSprite(g, images[typeIndex[this.type]][stateIdx], screenX, screenY, this.frameIndex, this.facingRight, true, 33);
         }
      }

      if(this.partner != null) {
         if(this.state == 5) {
            // The fading head shrinks over 5 frames. A partner radius of 14336 gives 14 px at
            // frame 0 and 8 px at frame 2.
            int radius = this.partner.radius * (5 - this.frameIndex) / 5 >> 10;
            g.setColor(49, 49, 49);
            g.fillArc((this.partner.body.position.vx >> 10) - radius, (this.partner.body.position.vy >> 10) - radius, radius << 1, radius << 1, 0, 360);
         } else {
            // The second sprite uses frame 1 by default, frame 2 while attacking or dying, and
            // frame 0 when the target is above the partner at more than 45 degrees (|dx| < -dy).
            // Frame 0 is never mirrored.
            byte headFrame = 1;
            if(this.state == 4 || this.state == 1) {
               headFrame = 2;
            }

            if(this.target != null) {
               IntVector2 toTarget = this.target.body.getCentroid().difference(this.partner.body.position);
               if(toTarget.vy < 0 && (toTarget.vx < 0?-toTarget.vx:toTarget.vx) < -toTarget.vy) {
                  headFrame = 0;
               }
            }

            this.session.gameView.drawSprite(g, images[this.type][4], this.partner.body.position.vx >> 10, this.partner.body.position.vy >> 10, headFrame, headFrame == 0?false:this.facingRight, true, 3);
         }
      }

   }

   /**
    * Respawns slot spawnIndex as a type 6 column near this monster. On level 32, slots 0 and 1 go
    * to fixed spots three tiles left or right and 9.5 tiles (311296) down. Otherwise a random
    * side, above or below, is chosen, and random columns are tried until none holds an active type
    * 6 at the same tile.
    */
   private void summonMinion(int spawnIndex) {
      Monster minion = this.session.monsters[spawnIndex];
      int tileX = this.body.body.position.vx >> 15;
      int tileY = this.body.body.position.vy >> 15;
      boolean above = false;
      IntVector2 spawnPosition;
      int offsetX;
      if(this.session.levelId == 32 && spawnIndex <= 1) {
         offsetX = spawnIndex == 0?-3:3;
         spawnPosition = this.body.body.position.sum(new IntVector2(offsetX << 15, 311296));
      } else {
         // Choosing above also moves the tile row checked for occupancy three rows up.
         above = Geometry.randomInRange(0, 1) == 1;
         if(above) {
            tileY -= 3;
         }

         int attempts = 0;

         // pick a column not already taken by another minion
         while(true) {
            if(this.session.levelId == 32) {
               if((spawnIndex & 1) == 0) {
                  offsetX = Geometry.randomInRange(-6, -2);
               } else {
                  offsetX = Geometry.randomInRange(2, 6);
               }
            } else if(above) {
               offsetX = Geometry.randomInRange(-8, 1);
            } else {
               offsetX = Geometry.randomInRange(-7, -2);
            }

            boolean occupied = false;

            for(int j = 0; j < this.session.monsters.length; ++j) {
               Monster monster = this.session.monsters[j];
               if(monster.type == 6 && !monster.isSettled() && monster.body.body.position.vx >> 15 == tileX + offsetX && monster.body.body.position.vy >> 15 == tileY) {
                  occupied = true;
               }
            }

            ++attempts;
            // After 100 tries the last column picked is used even if it is occupied.
            if(!occupied || attempts >= 100) {
               spawnPosition = this.body.body.position.sum(new IntVector2(offsetX << 15, 16384 - (above?131072:0)));
               break;
            }
         }
      }

      minion.spawn((byte)6, spawnPosition, true);
      if(this.session.levelId == 28) {
         // On level 28 a minion lasts 200 ticks, and its timer also makes its hits and death
         // silent.
         minion.lifeTimer = 200;
      }

      // An above-spawned column is moved down by two radii and gets negative speed, so it grows
      // downward 1 or 2 tiles. The others grow upward, and the fixed level 32 minions always grow
      // 2 tiles.
      if(above) {
         minion.body.body.position.vy += minion.body.radius << 1;
         minion.speed = -Geometry.randomInRange(1, 2);
      } else if(this.session.levelId == 32 && spawnIndex <= 1) {
         minion.speed = 2;
      } else {
         minion.speed = Geometry.randomInRange(1, 2);
      }
   }

   /**
    * One game tick. Inactive slots do nothing. A dying type 6 retracts its column, and other
    * monsters advance their animation. While not dying, they then check for crushing, handle
    * liquid, hold a pair together, pick a target and move or attack by type. Several branches
    * return early, which skips the speed and lifeTimer countdown for that tick.
    */
   public void update() {
      if(this.state != 2) {
         if(this.type == 6 && this.state == 1) {
            // The column retracts 3 per tick. At 0 the slot becomes an inactive type 0 again,
            // which is what the spawners look for.
            this.body.phase -= 3;
            if(this.body.phase <= 0) {
               this.state = 2;
               this.type = 0;
            }

         } else {
            int stateIdx = this.getStateIndex();
            if(stateIdx == 4) {
               // The first fading tick only raises tickCounter to 1. After that, each tick resets
               // it to 0 and back to 1, so frames advance once per tick and the fade ends on the
               // sixth tick, when the partner circle leaves physics.
               if(this.tickCounter == 1) {
                  this.tickCounter = 0;
                  ++this.frameIndex;
                  if(this.frameIndex == 5) {
                     this.state = 2;
                     this.session.physics.removeCircleAt(this.partner.slot);
                  }
               }

               ++this.tickCounter;
            } else {
               // With delay d, tickCounter climbs to d before the frame advances and restarts at 1
               // after it. So the first frame lasts d + 1 ticks and later ones d ticks; d = 0
               // advances every tick.
               if(this.tickCounter >= tickDelays[typeIndex[this.type]][stateIdx]) {
                  this.tickCounter = 0;
                  ++this.frameIndex;
                  if(this.state == 1) {
                     if(this.partner != null) {
                        // A dying pair waits at least 15 frames and for partner flag 2 before it
                        // starts fading.
                        if(this.frameIndex >= 15 && (this.partner.body.flags & 2) != 0) {
                           this.state = 5;
                           this.frameIndex = 0;
                           this.tickCounter = 0;
                           return;
                        }
                     } else if(this.frameIndex == animationLengths[typeIndex[this.type]][stateIdx]) {
                        // Single-circle monsters free their slot when the dying animation ends;
                        // types 4 and 5 also set map stage 6. Type 5 is put back into dying on its
                        // last frame, so that frame stays drawn and this branch repeats each time
                        // it runs out again.
                        this.state = 2;
                        if(this.type == 4 || this.type == 5) {
                           this.session.mapView.stage = 6;
                        }

                        if(this.type == 5) {
                           this.state = 1;
                           --this.frameIndex;
                        }

                        return;
                     }
                  } else if(this.frameIndex == animationLengths[typeIndex[this.type]][stateIdx]) {
                     // Looping columns wrap to frame 0. An attack that finishes while speed is
                     // still positive drops back to idle.
                     this.frameIndex = 0;
                     if(stateIdx == 3 && this.speed > 0) {
                        this.setState((byte)0);
                     }
                  }
               }

               ++this.tickCounter;
               if(this.state != 1) {
                  // Outside level 5, when body flag 2 is set together with flag 64 on the body or
                  // partner, a vertical move larger than verticalTolerance kills the monster and
                  // adds 30 to each counter indexed up to units.length.
                  if(this.session.levelId != 5 && (this.body.body.flags & 2) != 0 && ((this.body.body.flags & 64) != 0 || this.partner != null && (this.partner.body.flags & 64) != 0)) {
                     int dy = this.body.body.position.vy - this.body.body.lastPosition.vy;
                     if(dy > verticalTolerance[this.type] || dy < -verticalTolerance[this.type]) {
                        for(int i = 0; i < this.session.units.length; ++i) {
                           this.session.counters[i] += 30;
                        }

                        IntVector2 center = this.body.getPosition();
                        this.session.mapView.showScore(center.vx >> 10, center.vy >> 10, 30, 30);
                        this.kill();
                        return;
                     }
                  }

                  // Below the map bottom, a type 2 is removed directly, without kill(): no sound
                  // and no removal from physics.
                  if(this.type == 2 && this.body.getBounds()[1] >= this.session.mapHeight << 15) {
                     this.state = 2;
                     return;
                  }

                  // Entering liquid spawns one splash effect, only when effects are on and the box
                  // meets the viewport. row << 5 is the row's pixel y and row << 15 its position
                  // y.
                  int row = this.session.findLiquidRow(this.body.getBounds());
                  if(row != -1) {
                     if(!this.inLiquid && this.session.mapView.effectsDetail > 0 && Geometry.intersects(this.session.mapView.viewport, this.body.getBounds())) {
                        this.session.mapView.spawnEffect(this.body.getPosition().vx >> 10, row << 5, 2);
                     }

                     this.inLiquid = true;
                     this.body.applyBuoyancy(row << 15, 200, 6);
                  } else {
                     this.inLiquid = false;
                  }

                  // Both circles take the average x, and the gap error is split between them.
                  // Example: target gap -32768, actual -30720 gives halfGap 1024, moving the
                  // partner up and the body down by 1024 to restore -32768.
                  if(this.partner != null) {
                     int midX = this.partner.body.position.vx + this.body.body.position.vx >> 1;
                     this.partner.body.position.vx = midX;
                     this.body.body.position.vx = midX;
                     int halfGap = this.partner.body.position.vy - this.body.body.position.vy - this.verticalGap >> 1;
                     this.partner.body.position.vy -= halfGap;
                     this.body.body.position.vy += halfGap;
                  }

                  int movementSpeed;
                  // Level 0 is scripted. Until stage 2 the monster pushes left at a quarter of its
                  // speed (type 1: -100). Later it pushes right at double speed (800) until tile
                  // column 19 and left at a quarter from there. It never targets or attacks there.
                  if(this.session.levelId == 0) {
                     movementSpeed = 0;
                     if(this.session.mapView.stage <= 1) {
                        movementSpeed = -moveSpeeds[this.type] >> 2;
                        this.facingRight = false;
                     } else {
                        if(this.body.body.position.vx >> 15 >= 19) {
                           movementSpeed = -moveSpeeds[this.type] >> 2;
                        } else {
                           movementSpeed = moveSpeeds[this.type] << 1;
                        }

                        this.facingRight = true;
                     }

                     this.body.push(new IntVector2(movementSpeed, 0));
                     if(this.state != 3) {
                        this.setState((byte)3);
                     }

                     // Once the partner falls below the map, the level's figures, joints and
                     // monsters are replaced by empty arrays. Other code must not hold on to old
                     // indexes.
                     if(this.partner.body.position.vy >> 15 >= this.session.mapHeight) {
                        this.session.mapView.stage++;
                        this.session.physics.removeBody(this.session.figures[0].body);
                        this.session.physics.removeBody(this.session.figures[1].body);
                        this.session.physics.removeCircle(this.body.body);
                        this.session.physics.removeCircle(this.partner.body);
                        this.session.figures = null;
                        this.session.figures = new Figure[0];
                        this.session.joints = null;
                        this.session.joints = new Constraint[0];
                        this.session.monsters = null;
                        this.session.monsters = new Monster[0];
                        this.session.mapView.clearEffects();
                        this.session.mapView.showHint(15);
                     }

                     return;
                  }

                  // Type 4 moves by adding to this vector and then calling body.invalidate,
                  // instead of pushing the body.
                  IntVector2 position = this.body.getPosition();
                  // A target is kept only while it is not moving and stays within
                  // maxTargetDistance.
                  if(this.target != null) {
                     if(this.target.isMoving()) {
                        this.target = null;
                     } else if(this.target.body.getCentroid().difference(position).lengthSquared() > maxTargetDistance[this.type]) {
                        this.target = null;
                     }
                  }

                  // Picks the nearest non-moving unit in range. A negative squared length, which
                  // an overflowing square can give, is skipped.
                  if(this.target == null) {
                     for(int i = 0; i < this.session.units.length; ++i) {
                        if(!this.session.units[i].isMoving()) {
                           int distance = this.session.units[i].body.getCentroid().difference(position).lengthSquared();
                           if(distance >= 0 && distance <= maxTargetDistance[this.type] && (this.target == null || distance < this.target.body.getCentroid().difference(position).lengthSquared())) {
                              this.target = this.session.units[i];
                           }
                        }
                     }
                  }

                  if(this.target != null) {
                     IntVector2 displacement = this.target.body.getCentroid().difference(position);
                     if(this.type == 4) {
                        if(this.session.levelId == 20) {
                           if(this.session.mapView.stage == 0) {
                              this.facingRight = true;
                              return;
                           }

                           // Type 4 on level 20 closes in while farther than half of hitRange. Its
                           // phase ramps by 2764 / 30 = 92 per tick while below 2764, so it
                           // reaches 2852 after 31 ticks. The direction is normalized and scaled
                           // by that phase.
                           if(displacement.lengthSquared() > hitRange[this.type] / 2) {
                              displacement.normalize();
                              if(this.body.phase < moveSpeeds[this.type]) {
                                 this.body.phase += moveSpeeds[this.type] / 30;
                              }

                              displacement.scale(this.body.phase);
                              position.add(displacement);
                              this.facingRight = displacement.vx >= 0;
                              this.body.invalidate();
                           }

                           // In stage 3, a tile of value 30 in layer 0 within the 3x3 tiles around
                           // the monster advances to stage 4. The next tick, stage 4 moves on to 5
                           // and kills it.
                           if(this.session.mapView.stage == 3) {
                              int centerX = position.vx >> 15;
                              int centerY = position.vy >> 15;
                              boolean nearMarker = false;

                              for(int tx = centerX - 1; tx <= centerX + 1; ++tx) {
                                 for(int ty = centerY - 1; ty <= centerY + 1; ++ty) {
                                    if(tx >= 0 && ty >= 0 && tx < this.session.mapWidth && ty < this.session.mapHeight && this.session.tileLayers[0][tx][ty] == 30) {
                                       nearMarker = true;
                                    }
                                 }
                              }

                              if(nearMarker) {
                                 this.session.mapView.stage = 4;
                                 return;
                              }
                           }

                           if(this.session.mapView.stage == 4) {
                              this.session.mapView.stage = 5;
                              this.kill();
                           }

                           // On level 20, only stage 1 lets the monster go on to the attack logic
                           // below.
                           if(this.session.mapView.stage != 1) {
                              return;
                           }
                        } else {
                           if(this.session.mapView.stage == 0) {
                              this.facingRight = true;
                              return;
                           }

                           if(this.session.mapView.stage == 4) {
                              this.session.mapView.stage = 5;
                              this.kill();
                           }

                           // Elsewhere type 4 ramps at 46 per tick while below 1382, so it reaches
                           // 1426 after 31 ticks.
                           if(displacement.lengthSquared() > hitRange[this.type] / 2) {
                              displacement.normalize();
                              if(this.body.phase < moveSpeeds[this.type] / 2) {
                                 this.body.phase += moveSpeeds[this.type] / 60;
                              }

                              displacement.scale(this.body.phase);
                              position.add(displacement);
                              this.facingRight = displacement.vx >= 0;
                              this.body.invalidate();
                           }

                           // Once fully inside the viewport in stage 3, the map moves to stage 4
                           // and shows a hint. Stage 4 then kills the monster on the next tick.
                           if(this.session.mapView.stage == 3 && Geometry.isInside(this.session.mapView.viewport, this.body.getBounds())) {
                              this.session.mapView.stage = 4;
                              this.session.mapView.showHint(92);
                           }
                        }
                     } else {
                        // A 5120 dead zone (5 px) keeps the facing from flipping while the target
                        // is nearly straight above or below.
                        if(displacement.vx < -5120) {
                           this.facingRight = false;
                        }

                        if(displacement.vx > 5120) {
                           this.facingRight = true;
                        }

                        // Only ground-bound monsters push themselves, and only outside hitRange
                        // while in liquid or with body flag 1 set.
                        if(displacement.lengthSquared() > hitRange[this.type] && this.isGroundBound && (this.inLiquid || (this.body.body.flags & 1) != 0)) {
                           // Speed choice, type 0 as example: in liquid with flag 1 gives 250,
                           // in liquid only gives 31 (500 >> 4), and flag 1 only gives 500.
                           if((this.body.body.flags & 1) != 0 && this.inLiquid) {
                              movementSpeed = moveSpeeds[this.type] >> 1;
                           } else if(this.inLiquid) {
                              movementSpeed = moveSpeeds[this.type] >> 4;
                           } else {
                              movementSpeed = moveSpeeds[this.type];
                           }

                           this.body.push(new IntVector2(this.facingRight?movementSpeed:-movementSpeed, 0));
                        }
                     }
                  }

                  if(this.state == 4) {
                     if(this.target != null || this.type == 2) {
                        // An attacker whose target leaves attackRanges stops attacking:
                        // ground-bound ones walk, the rest idle.
                        if(this.target != null && this.target.body.getCentroid().difference(position).lengthSquared() > attackRanges[this.type]) {
                           if(this.isGroundBound) {
                              this.setState((byte)3);
                           } else {
                              this.setState((byte)0);
                           }
                        } else if(this.type != 2 && this.type != 5 || this.session.levelId == 67) {
                           // Damage is dealt once, on the tick the attack frame is entered, and
                           // only within hitRange.
                           if(this.target != null && this.frameIndex == attackFrames[this.type] && this.tickCounter == 1 && this.target.body.getCentroid().difference(position).lengthSquared() <= hitRange[this.type]) {
                              // Timed monsters (lifeTimer set) hit silently.
                              if(this.lifeTimer == -1) {
                                 // The hit sound plays only when the monster is on screen. In
                                 // session mode 2, an edit byte is also queued when it overlaps
                                 // viewBounds.
                                 if(Geometry.intersects(this.session.mapView.viewport, this.getBounds())) {
                                    this.session.game.playSound(10, false);
                                 }

                                 if(this.session.mode == 2 && Geometry.intersects(this.session.viewBounds, this.getBounds())) {
                                    this.session.pendingEdits.addElement(new byte[]{12});
                                 }
                              }

                              this.target.drainPower(hitDamage[this.type]);
                              if(this.type == 4) {
                                 // Type 4 stops after a hit and has to ramp its approach speed up
                                 // again.
                                 this.body.phase = 0;
                              }
                           }
                        } else if(this.frameIndex == attackFrames[this.type] && this.tickCounter == 1) {
                           int count = this.session.monsters.length;

                           for(int i = 0; i < count; ++i) {
                              Monster monster = this.session.monsters[i];
                              if(monster.state == 2 && monster.type == 0) {
                                 if(this.type == 2) {
                                    if(Geometry.intersects(this.session.mapView.viewport, this.getBounds())) {
                                       this.session.game.playSound(11, false);
                                    }

                                    if(this.session.mode == 2 && Geometry.intersects(this.session.viewBounds, this.getBounds())) {
                                       this.session.pendingEdits.addElement(new byte[]{13});
                                    }

                                    // The new type 0 appears 23552 above this monster with a
                                    // 60-tick life. Its lastPosition is set 1-2 px sideways,
                                    // against this monster's facing, and 2-5 px below its
                                    // position.
                                    monster.spawn((byte)0, position.sum(new IntVector2(0, -23552)), true);
                                    monster.lifeTimer = 60;
                                    monster.body.body.lastPosition.vx = monster.body.body.position.vx + ((this.facingRight?-1:1) * Geometry.randomInRange(1, 2) << 10);
                                    monster.body.body.lastPosition.vy = monster.body.body.position.vy + (Geometry.randomInRange(2, 5) << 10);
                                    break;
                                 }

                                 // On level 32, slots 0 and 1 are skipped, so the fixed minions
                                 // are never respawned here.
                                 if(this.session.levelId != 32 || i > 1) {
                                    this.summonMinion(i);
                                    break;
                                 }
                              }
                           }
                        }
                     } else {
                        this.setState((byte)0);
                     }
                  } else if(this.type == 5) {
                     // On level 28, a type 5 dies when it is fully on screen in stage 2.
                     if(this.session.levelId == 28 && this.session.mapView.stage == 2 && Geometry.isInside(this.session.mapView.viewport, this.getBounds())) {
                        this.kill();
                        return;
                     }

                     if(this.session.levelId == 32 && this.session.mapView.stage == 0) {
                        // Level 32 stage 0 fills every slot except the last with a column, then
                        // moves to stage 1.
                        for(int i = 0; i < this.session.monsters.length - 1; ++i) {
                           this.summonMinion(i);
                        }

                        this.session.mapView.stage = 1;
                     }

                     // Idle type 5 attacks in stage 1 only with phase 0 and speed 0. Speed is 100
                     // after a refused attack, so the next try waits about 100 ticks.
                     if(this.state == 0 && this.session.mapView.stage == 1 && this.body.phase == 0 && this.speed == 0) {
                        this.setState((byte)4);
                     }

                     if(this.state == 0 && this.target != null && this.session.levelId == 32) {
                        int dx = this.body.body.position.vx - this.target.body.getCentroid().vx;
                        if(dx < 0) {
                           dx = -dx;
                        }

                        boolean near = dx < 32768;
                        // The target does not count as near when both fixed minions are settled
                        // and the target's bottom is above this monster's top.
                        if(this.session.monsters[0].isSettled() && this.session.monsters[1].isSettled() && this.target.body.getBounds()[3] < this.body.body.position.vy - this.body.radius) {
                           near = false;
                        }

                        // body.phase counts 0..3 while the target is within one tile horizontally.
                        // Reaching 3 takes the body out of physics, and leaving 3 puts it
                        // back, so kill() skips removal at 3.
                        if(near && this.body.phase < 3) {
                           if(++this.body.phase == 3) {
                              this.session.physics.removeCircleAt(this.body.slot);
                           }
                        } else if(!near && this.body.phase > 0 && this.body.phase-- == 3) {
                           this.session.physics.addCircle(this.body);
                        }
                     }

                     // When both fixed minions are settled and the target is above this monster's
                     // bottom, it switches to state 6, shows a hint and sets the target's
                     // pendingState to 2.
                     if(this.state == 0 && this.session.levelId == 32 && this.body.phase == 0 && this.session.monsters[0].isSettled() && this.session.monsters[1].isSettled() && this.target != null && this.target.body.getCentroid().vy < this.body.body.position.vy + this.body.radius) {
                        this.setState((byte)6);
                        this.session.mapView.showHint(118);
                        this.target.pendingState = 2;
                     }
                  } else if(this.type == 6) {
                     // The column grows 3 per tick up to 32 per tile. With speed 2 it reaches 64
                     // after 22 ticks (63 after 21, then clamped). Any target whose box meets the
                     // column box loses power every tick.
                     int maxPhase = 32 * (this.speed < 0?-this.speed:this.speed);
                     if(this.body.phase < maxPhase) {
                        this.body.phase += 3;
                        if(this.body.phase > maxPhase) {
                           this.body.phase = maxPhase;
                        }
                     }

                     if(this.target != null && Geometry.intersects(this.target.body.getBounds(), this.getBounds())) {
                        this.target.drainPower(hitDamage[this.type]);
                     }
                  } else {
                     // Other types attack when the target is within attackRanges and speed is 0;
                     // type 2 skips that check and always attacks. Otherwise a walker whose x
                     // change drops inside ±walkThreshold goes idle, and a ground-bound idler
                     // moving at least that much starts walking.
                     if(this.type != 2 && (this.target == null || this.speed != 0 || this.target.body.getCentroid().difference(position).lengthSquared() > attackRanges[this.type])) {
                        if(this.state == 3) {
                           int dx = this.body.body.position.vx - this.body.body.lastPosition.vx;
                           // walkThreshold gives hysteresis between walking and idle.
                           if(dx > -walkThreshold[this.type] && dx < walkThreshold[this.type]) {
                              this.setState((byte)0);
                           }
                        } else if(this.isGroundBound && this.state == 0) {
                           int dx = this.body.body.position.vx - this.body.body.lastPosition.vx;
                           if(dx <= -walkThreshold[this.type] || dx >= walkThreshold[this.type]) {
                              this.setState((byte)3);
                           }
                        }
                     } else {
                        this.setState((byte)4);
                     }
                  }

                  // Type 6 keeps speed as its column length, so only other types count it down.
                  if(this.type != 6 && this.speed > 0) {
                     --this.speed;
                  }

                  // A timed monster dies on the tick its counter reaches 0.
                  if(this.lifeTimer != -1) {
                     --this.lifeTimer;
                     if(this.lifeTimer == 0) {
                        this.kill();
                     }

                  }
               }
            }
         }
      }
   }

   /**
    * Starts dying and does nothing when already settled. For type 5, the sound plays only on level
    * 32. Type 5 and its proximity count of 3 are skipped when removing from physics, since that
    * body is already out, and type 4 was never added. The pair links are cleared.
    */
   public void kill() {
      if(!this.isSettled()) {
         if((this.type != 5 || this.session.levelId == 32) && this.lifeTimer == -1 && Geometry.intersects(this.session.mapView.viewport, this.getBounds())) {
            // Type 1 uses sound 8 and other types sound 4, only when on screen and not timed.
            this.session.game.playSound(this.type == 1?8:4, false);
         }

         // State 1 is not 4, so the free-slot check in setState never blocks this change.
         this.setState((byte)1);
         this.target = null;
         if(this.type != 4 && (this.type != 5 || this.body.phase != 3)) {
            this.session.physics.removeCircleAt(this.body.slot);
         }

         if(this.type == 5) {
            int tx;
            int ty;
            if(this.session.levelId == 28) {
               // On level 28, the three layer 1 tiles in the row below the body are set to -1 and
               // each is passed to markTile.
               tx = this.body.body.position.vx >> 15;
               ty = this.body.body.position.vy >> 15;
               this.session.tileLayers[1][tx][ty + 1] = -1;
               this.session.tileLayers[1][tx - 1][ty + 1] = -1;
               this.session.tileLayers[1][tx + 1][ty + 1] = -1;
               this.session.game.markTile(tx - 1, ty + 1);
               this.session.game.markTile(tx, ty + 1);
               this.session.game.markTile(tx + 1, ty + 1);
            } else if(this.session.levelId == 32) {
               // On level 32, the layer 1 tile two rows below the body is set to 69 and passed to
               // markTile.
               tx = this.body.body.position.vx >> 15;
               ty = this.body.body.position.vy >> 15;
               this.session.tileLayers[1][tx][ty + 2] = 69;
               this.session.game.markTile(tx, ty + 2);
            }
         }

         this.body.linked = null;
         if(this.partner != null) {
            this.partner.linked = null;
         }

      }
   }
}
