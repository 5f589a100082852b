/*
 * Drives the player in a tile-based level. loadData reads per-animation frame counts, delays and
 * frame indices from /player.bin. Each tick, update applies the hook or rope state, or key input,
 * horizontal motion, gravity, landing, enemy stomps, pickup collection and rope capture, then
 * calls checkTileEffects to react to hazard, checkpoint, hint, exit and room-edge tiles.
 * advanceFrame steps the animation and calls finishAction when a one-shot animation ends; draw
 * renders the hook chain, the sprite strip and the weapon overlay, clipped at viewTop. attack and
 * fireWeapon resolve melee hits and spawn projectiles through GameCanvas, which shares keyCode,
 * heldKey and the pickup, rope and enemy arrays read here; loadData must run before advanceFrame
 * or draw, since both index the tables it fills.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Player sprite. x is posFixed in 8.8 fixed point (1/256 pixel). y is tileRow times tileHeight
 * plus offsetFixed, also 8.8, within that row. speedX carries the vertical speed: it is subtracted
 * from offsetFixed, so positive rises. speedY carries the horizontal speed. facingRight also
 * means moving right.
 */
public final class Player2 extends Sprite
{
  /**
   * Indexed by the frame number taken from frameTable (see draw); the value 44 marks frames on
   * which no weapon overlay is drawn.
   */
  private static byte[] frameOffsetX = { -2, -2, -2, 2, 0, -1, 1, -1, -2, 0, 0, -1, 0, 44, 44, 44, 44, 44, 44, -2, -3, 0, 0, 0, 44, 44, 44, 44 };

  
  /**
   * Vertical weapon offsets, indexed the same way as frameOffsetX; 44 again means no weapon on
   * that frame.
   */
  private static byte[] frameOffsetY = { 15, 13, 13, 12, 13, 14, 15, 7, 7, 12, 17, 20, 12, 44, 44, 44, 44, 44, 44, 14, 15, 12, 13, 13, 44, 44, 44, 44 };

  /**
   * Half-width in pixels of the body used by getRightTile, getLeftTile and the wall snap in
   * update.
   */
  static byte hitMargin = 8;
  

  /**
   * Holds three caps per skill, indexed skill * 3 + tier; for example skill 1 at tier 2 reads
   * index 5, giving 200.
   */
  static final short[] maxStats = { 0, 0, 0, 100, 150, 200, 35, 45, 60, 25, 30, 40, 40, 55, 70, 200, 250, 300, 1, 1, 1, 70, 90, 110 };
  
  static final short[] itemCosts = { 0, 50, 20, 15, 20, 100, 1, 30 };
  
  /**
   * Added to skillValues[skill] when an ability pickup picks that skill, then clamped to maxStats;
   * for example skill 3 gains 5.
   */
  private static short[] statGains = { 0, 15, 7, 5, 8, 30, 1, 10 };
  
  static final byte[][] animSpeeds = { { 0, 4, 16, 20, 16, 5, 4, 5 }, { 0, 4, 16, 20, 16, 5, 4, 5 }, { 0, 4, 16, 20, 16, 5, 4, 5 } };
  

  static final int[] scoreThresholds = { 50, 800, 2500, 18000, 0 };
  
  /**
   * Indexed by a tier from skillTiers and subtracted from an enemy's state by attack.
   */
  private static byte[] attackDamage = { 3, 8, 8 };
  
  private GameCanvas game;
  
  private static byte tileWidth;
  
  private static byte tileHeight;
  private static short viewTop;
  /**
   * Set to half a tile per tick in 8.8 form; with tileHeight 44 that is 22 << 8 = 5632, so update
   * never lets speedX fall below -5632.
   */
  private static short maxFallSpeed;
  /**
   * Horizontal speed magnitude in 8.8: 1536 is 6 px per tick, 768 while gliding, 384 during
   * direction 8.
   */
  static short moveSpeed;
  static byte bodyWidth = 11;
  static byte bodyOffsetX = 7;
  static byte bodyHeight = 18;
  static byte bodyOffsetY = 37;
  
  /**
   * Melee hit box per attackType (0 normal, 1 while direction is 11). Facing left it is mirrored
   * as -offset - width; for attackType 0 that spans x - 24 to x - 14.
   */
  static final byte[] hitOffsetX = { 14, -11 };
  

  static final byte[] hitOffsetY = { 4, 17 };
  
  static final byte[] hitWidth = { 10, 20 };
  
  static final byte[] hitHeight = { 10, 50 };
  
  /**
   * -1 on the ground, 0 airborne after a jump or fall, 1 after the second jump, 2 gliding with a
   * fixed slow fall.
   */
  public byte jumpState;
  public byte hitCooldown;
  public byte actionState;
  /**
   * Counted down in checkTileEffects; while positive it keeps GameCanvas.grappling set and ends by
   * returning actionState to -2.
   */
  private byte stateTimer;
  /**
   * Hook point in 8.8 world pixels; arcX and arcY are the flying hook tip in the same units, moved
   * by velocity in actionState 0 and drawn by draw.
   */
  public int targetX;
  public int targetY;
  public int arcX;
  public int arcY;
  /**
   * Per-tick hook tip step in actionState 0; once the hook arrives, both are overwritten with one
   * tenth of the hand-to-hook distance, the pull step for actionState 1.
   */
  public int velocityX;
  public int velocityY;
  /**
   * -1 when idle; otherwise counts up once per tick and, past 15, resets to -1 and clears
   * attackType.
   */
  private byte attackTimer;
  public byte attackType;
  /**
   * draw skips the player sprite on odd values, so alternating values make it blink.
   */
  public byte blinkTick;
  /**
   * The value 97 makes a landed hook pull the player (actionState 1); any other value leads to the
   * swing states.
   */
  public byte pendingAction;
  public boolean onPlatform;
  /**
   * Pixels per tick added to the x position while standing on a platform.
   */
  public short platformShift;
  /**
   * Raised by edge-column movement, the top row and landing; checkTileEffects consumes it once to
   * test for a room change.
   */
  private boolean atBoundary;
  /**
   * frameTable[facing][direction][animFrame] gives the row in the player strip image; loadData
   * fills only facing 0, with 15 animations of at most 4 frames.
   */
  static byte[][][] frameTable;
  private static byte[][] frameCounts;
  private static byte[][] frameDelays;
  public byte currentSkill;
  /**
   * Amount held per skill; fireWeapon does nothing beyond the animation when it is 0 or less, and
   * pickups cap it at maxStats.
   */
  public short[] skillValues;
  public short[] skillCooldowns;
  /**
   * Bit n marks skill n as eligible for ability pickups; bit 5 also gates hint 38 in
   * checkTileEffects.
   */
  public byte abilityFlags;
  /**
   * Tier 0..2 per skill; it selects the maxStats cap, the attackDamage entry and the projectile
   * kind offset.
   */
  public byte[] skillTiers;
  public int pathOffset;
  public byte verticalOffset;
  public short[] savedSpawn;
  public short[] savedStates;
  public byte[] savedMeta;
  /**
   * Per-tick rope movement and the pixel y where the ride ends, set when a rope is caught in
   * update.
   */
  int ropeDeltaX;
  int ropeDeltaY;
  int ropeEndY;
  
  public Player2(GameCanvas gameCanvas)
  {
    // Tile and view metrics are copied into statics, so every instance shares the last canvas
    // values.
    game = gameCanvas;
    tileWidth = GameCanvas.tileWidth;
    tileHeight = GameCanvas.tileHeight;
    viewTop = (short) GameCanvas.viewTop;
    moveSpeed = 1536;
    // Starts on the ground, idle (actionState -2), with full state 20; state serves as hit points,
    // since update starts the death when it reaches 0.
    jumpState = -1;
    actionState = -2;
    attackTimer = -1;
    attackType = 0;
    onPlatform = false;
    hitCooldown = 0;
    platformShift = 0;
    atBoundary = false;
    skillValues = new short[8];
    skillCooldowns = new short[8];
    skillTiers = new byte[8];
    savedStates = new short[8];
    savedSpawn = new short[8];
    savedMeta = new byte[8];
    speedX = 0;
    speedY = 0;
    health = 0;
    facingRight = true;
    state = 20;
    
    maxFallSpeed = (short)(tileHeight >> 1 << 8);
  }
  
  /**
   * Each of the 15 records in /player.bin is a frame-count byte, a delay byte, then that many
   * frame indices. The count must not exceed 4, the size of the buffer and of each frameTable row.
   * The arrays are allocated only on the first call and refilled later. An IOException leaves the
   * remaining animations unchanged.
   */
  public final void loadData()
  {
    if (frameTable == null) {
      frameTable = new byte[1][15][4];
    }
    if (frameCounts == null) {
      frameCounts = new byte[1][15];
    }
    if (frameDelays == null) {
      frameDelays = new byte[1][15];
    }
    byte[] buffer = new byte[4];
    try
    {
      InputStream in = buffer.getClass().getResourceAsStream("/player.bin");
      for (int anim = 0; anim < 15; anim++)
      {
        byte count = (byte)in.read();
        byte delay = (byte)in.read();
        frameCounts[0][anim] = count;
        frameDelays[0][anim] = delay;
        readBytes(in, buffer, count);
        System.arraycopy(buffer, 0, frameTable[0][anim], 0, count);
      }
      in.close();
      return;
    }
    catch (IOException e)
    {
      return;
    }
  }
  
  /**
   * The x position in whole pixels.
   */
  public final short getPixelX()
  {
    return (short)(posFixed >> 8);
  }
  
  /**
   * Converts row plus in-row offset to pixels; for example tileRow 3, tileHeight 44 and
   * offsetFixed 0x0A00 give 132 + 10 = 142.
   */
  public final short getPixelY()
  {
    return (short)(tileRow * tileHeight + (offsetFixed >> 8));
  }
  
  /**
   * Column under the right body edge; for x = 100 and tileWidth 44 that is 108 / 44 = 2.
   */
  private byte getRightTile()
  {
    return (byte)(((posFixed >> 8) + hitMargin) / tileWidth);
  }
  
  /**
   * Integer division truncates toward zero, so an edge between -1 and -8 pixels still yields
   * column 0.
   */
  private byte getLeftTile()
  {
    return (byte)(((posFixed >> 8) - hitMargin) / tileWidth);
  }
  
  /**
   * Returns the pixel y to land on. It uses the row given by columnMasks bits under either body
   * edge when set, else the top of row 17, limited by the floor and the platform top. The 4/44 and
   * 18/44 factors scale the in-row threshold to the tile height; largerThreshold picks the larger
   * one. onPlatform is set only when the platform top is the nearer surface.
   */
  public final short findGroundY(boolean largerThreshold)
  {
    int groundY = 17 * tileHeight;
    // With tileHeight 44 the threshold is 4 pixels, or 18 when largerThreshold is set; it is
    // compared in 8.8 form.
    int threshold = 4 * tileHeight / 44;
    if (largerThreshold) {
      threshold = 18 * tileHeight / 44;
    }
    // Deep in the row, the mask bit one row lower is tested and a hit lands on the top of the next
    // row; otherwise a hit lands on the top of the current row.
    if (offsetFixed > threshold << 8)
    {
      if (((Level.columnMasks[getRightTile()] & 1 << tileRow + 2) > 0) || ((Level.columnMasks[getLeftTile()] & 1 << tileRow + 2) > 0)) {
        groundY = (tileRow + 1) * tileHeight;
      }
    }
    else if (((Level.columnMasks[getRightTile()] & 1 << tileRow + 1) > 0) || ((Level.columnMasks[getLeftTile()] & 1 << tileRow + 1) > 0)) {
      groundY = tileRow * tileHeight;
    }
    short floorY = (short)GameCanvas.groundLimit(groundY, game.getFloorLimit());
    short platformTop = game.getPlatformTop();
    onPlatform = false;
    // Ties go to the floor, so onPlatform stays false when both surfaces are at the same height.
    if (platformTop < floorY)
    {
      onPlatform = true;
      return platformTop;
    }
    return floorY;
  }
  
  /**
   * Returns true only when the tile below the player's column is 19 and, within 10 pixels of
   * either tile edge, the tile below the neighbour on that side is 19 as well.
   */
  public final boolean isOnLedge()
  {
    int x;
    int column = (x = posFixed >> 8) / tileWidth;
    int inTile;
    if ((inTile = x % tileWidth) < 10)
    {
      if (game.level.tiles[(column - 1)][(tileRow + 1)] != 19) {
        return false;
      }
    }
    else if ((inTile > tileWidth - 10) && (game.level.tiles[(column + 1)][(tileRow + 1)] != 19)) {
      return false;
    }
    if (game.level.tiles[column][(tileRow + 1)] == 19) {
      return true;
    }
    return false;
  }
  
  public final boolean isBlockedLeft()
  {
    // True when the tile left of getTileIndex() one row down is impassable and the left body edge
    // lies within 8 pixels of its tile's left side.
    if ((!game.level.isPassable(getTileIndex() - 1, tileRow + 1)) && (((posFixed >> 8) - hitMargin) % tileWidth < 8)) {
      return true;
    }
    return false;
  }
  
  public final boolean isBlockedRight()
  {
    // Mirror of isBlockedLeft: the right body edge must lie within 8 pixels of its tile's right
    // side.
    if ((!game.level.isPassable(getTileIndex() + 1, tileRow + 1)) && (((posFixed >> 8) + hitMargin) % tileWidth > tileWidth - 8)) {
      return true;
    }
    return false;
  }
  
  /**
   * Rope ride (direction 6). Jumping leaves the rope at full jump speed and sets the facing key,
   * so the player carries on sideways. Otherwise the per-frame rope deltas move the player until
   * the feet pass ropeEndY.
   */
  public final void updateOnRope()
  {
    if (game.keyCode == -1)
    {
      setDirection((byte)2);
      // Turning the jump into a held direction key makes update's input code keep moving the
      // player sideways after leaving the rope.
      game.keyCode = (facingRight ? -4 : -3);
      speedX = 3584;
      speedY = 0;
      jumpState = 0;
      game.setKeyState(0, -1);
      return;
    }
    posFixed += ropeDeltaX;
    offsetFixed += ropeDeltaY;
    adjustTileOffset();
    // The ride ends once the sprite bottom passes ropeEndY, switching to the fall animation and
    // clearing the keys.
    if (getPixelY() + GameCanvas.spriteHeight > ropeEndY)
    {
      setDirection((byte)3);
      speedY = 0;
      game.keyCode = (game.heldKey = 0);
    }
  }
  
  /**
   * Puts the player into the airborne fall (direction 2, jumpState 0); health 0 lets update's
   * gravity and stomp code run.
   */
  public final void reset()
  {
    setDirection((byte)2);
    jumpState = 0;
    health = 0;
  }
  
  /**
   * Runs one tick in a fixed order: fall clamp, death handling, then either the hook state machine
   * or input, horizontal motion, gravity, landing, stomps, pickups and rope capture, and finally
   * checkTileEffects. The hook states return before checkTileEffects, so tile effects wait until
   * the hook sequence ends.
   */
  public final void update()
  {
    game.needsRepaint = true;
    if (speedX <= -maxFallSpeed)
    {
      speedX = (short) -maxFallSpeed;
    }
    // animMode 2 means advanceFrame finished the one-shot death animation. exitReached is cleared
    // only after gameOver returns, so gameOver still sees it.
    if ((direction == 10) && (animMode == 2))
    {
      game.gameOver();
      if (game.exitReached) {
        game.exitReached = false;
      }
      return;
    }
    // While dying, input and key flag 0x80 are cleared every tick until the one-shot animation
    // reaches animMode 2.
    if (direction == 10)
    {
      game.keyCode = (game.heldKey = 0);
      game.keyFlags &= ~0x80;
      return;
    }
    // animMode 1 makes the death animation play once; its completion is what the earlier branch
    // waits for.
    if ((state <= 0) && (direction != 10))
    {
      game.sound.playSound(0);
      state = 0;
      animMode = 1;
      setDirection((byte)10);
      GameCanvas.deathCount += 1;
      return;
    }
    // actionState is -2 when idle and -1 while a stateTimer set by tiles 56..61 runs.
    // actionState 0..5: grappling hook flying, pulling and swinging
    if (actionState >= 0)
    {
      // Any non-zero hook state returns at the end of this block, so normal movement and tile
      // effects are skipped.
      if (actionState != 0)
      {
        if (actionState == 1)
        {
          animFrame = 1;
          posFixed += velocityX;
          offsetFixed += velocityY;
          adjustTileOffset();
          speedX = 0;
          // The pull ends when the player is above the hook or within 5 pixels (1280 in 8.8) on
          // both axes; at one tenth of the distance per tick that takes about 10 ticks.
          if ((getPixelY() << 8 < targetY) || ((absValue((getPixelX() << 8) - targetX) < 1280) && (absValue((getPixelY() << 8) - targetY) < 1280)))
          {
            setDirection((byte)3);
            actionState = -2;
            stateTimer = 0;
            GameCanvas.grappling = false;
            game.keyCode = (game.heldKey = 0);
            return;
          }
        }
        else if (actionState == 2)
        {
          // A short upward kick under gravity of 128 per tick, ending in state 3 once speedX turns
          // negative.
          animFrame = 1;
          speedX -= 128;
          offsetFixed -= speedX;
          adjustTileOffset();
          if (speedX < 0)
          {
            actionState = 3;
            return;
          }
        }
        else if (actionState == 3)
        {
          int dy = (targetY >> 8) - getPixelY();
          int dx = (targetX >> 8) - getPixelX();
          // 1.5 tiles on each axis, squared and summed; with 44-pixel tiles that is 66² + 66² =
          // 8712.
          int reachSquared = (tileWidth + (tileWidth >> 1)) * (tileWidth + (tileWidth >> 1)) + (tileHeight + (tileHeight >> 1)) * (tileHeight + (tileHeight >> 1));
          actionState = 5;
          speedY = 0;
          speedX = 0;
          if (dx * dx + dy * dy > reachSquared)
          {
            // Too far: each tick state 4 moves by the pixel gap << 4, one sixteenth of the gap,
            // since positions are 8.8.
            speedY = (short)(dx << 4);
            speedX = (short)(dy << 4);
            actionState = 4;
          }
          return;
        }
        else if (actionState == 4)
        {
          int dy = (targetY >> 8) - getPixelY();
          int dx = (targetX >> 8) - getPixelX();
          if (dx * dx + dy * dy <= (tileWidth + (tileWidth >> 1)) * (tileWidth + (tileWidth >> 1)) + (tileHeight + (tileHeight >> 1)) * (tileHeight + (tileHeight >> 1)))
          {
            actionState = 5;
            speedX = 0;
            speedY = 0;
            return;
          }
          posFixed += speedY;
          offsetFixed += speedX;
          adjustTileOffset();
        }
        else if (actionState == 5)
        {
          animFrame = 1;
          int stepX = 0;
          int stepY = 0;
          // rise is the vertical gap from player to hook plus 6/44 of a tile; run is the gap from
          // a hand point 9 pixels ahead of the player to the hook.
          int rise = getPixelY() - (targetY >> 8) + 6 * tileHeight / 44;
          int run;
          int slope;
          // A zero run gives slope 2000, outside ±1945, which selects the straight step.
          if ((run = facingRight ? (targetX >> 8) - (getPixelX() + 9) : getPixelX() - 9 - (targetX >> 8)) == 0) {
            slope = 2000;
          } else {
            slope = (rise << 8) / run;
          }
          // swing step chosen from the slope towards the hook point
          if ((slope >= -1945) && (slope <= 1945))
          {
            // Steeper slopes give longer horizontal steps. For example rise 10 and run 20 give
            // slope 128, which selects the 2036/1222 step: about 8 pixels forward and 4.8 pixels
            // down.
            if (slope > 616)
            {
              stepX = 2781;
              stepY = 447;
            }
            else if (slope > 333)
            {
              stepX = 2494;
              stepY = 864;
            }
            else if (slope > -10)
            {
              stepX = 2036;
              stepY = 1222;
            }
            else if (slope > -334)
            {
              stepX = 2036;
              stepY = -1222;
            }
            else if (slope > -617)
            {
              stepX = 2494;
              stepY = -864;
            }
            else if (slope > -1946)
            {
              stepX = 2781;
              stepY = -447;
            }
          }
          else
          {
            stepX = 2880;
            stepY = 0;
          }
          if (facingRight) {
            posFixed += stepX;
          } else {
            posFixed -= stepX;
          }
          offsetFixed += stepY;
          speedX = 447;
          adjustTileOffset();
          // Once the slope is just below zero (-150..0), the swing ends; actionState -1 with
          // stateTimer 15 keeps the grappling flag on for 15 more ticks through checkTileEffects.
          if ((slope < 0) && (slope > -150))
          {
            setDirection((byte)2);
            animMode = 0;
            actionState = -1;
            stateTimer = 15;
            game.keyCode = (game.heldKey = 0);
          }
        }
        return;
      }
      // Hook flying: the player keeps falling with gravity 128 per tick and snaps to the ground
      // found with the larger threshold.
      short groundY = findGroundY(true);
      speedX -= 128;
      offsetFixed -= speedX;
      adjustTileOffset();
      if (getPixelY() >= groundY)
      {
        tileRow = (byte)(groundY / tileHeight);
        offsetFixed = (short)(groundY % tileHeight << 8);
      }
      arcX += velocityX;
      arcY += velocityY;
      // Arrival uses the same above-target or within-5-pixels test as the pull.
      if ((arcY < targetY) || ((absValue(arcX - targetX) < 1280) && (absValue(arcY - targetY) < 1280)))
      {
        if (pendingAction == 97)
        {
          actionState = 1;
        }
        else
        {
          actionState = 3;
          if (jumpState == -1)
          {
            // Hooking from the ground gives an upward kick scaled to the tile height: 1320 with
            // 44-pixel tiles, about 5 pixels per tick.
            speedX = (short)(1320 * tileHeight / 44);
            actionState = 2;
          }
        }
        // The hand point is 9/44 of a tile ahead and 6/44 down; the pull or approach step is one
        // tenth of its distance to the hook.
        int handX = 9 * tileWidth / 44;
        if (!facingRight) {
          handX = -handX;
        }
        int handY = 6 * tileHeight / 44;
        int fromX = (posFixed >> 8) + handX << 8;
        int fromY = tileRow * tileHeight + (offsetFixed >> 8) + handY << 8;
        velocityX = (targetX - fromX) / 10;
        velocityY = (targetY - fromY) / 10;
      }
    }
    else
    {
      if (direction != 6)
      {
        // Direction 11 calls attack every tick; attack marks each enemy hit so that it is damaged
        // only once during this animation.
        if (direction == 11)
        {
          game.keyCode = (game.heldKey = 0);
          speedY = 0;
          attackType = 1;
          attack();
        }
        else if (direction == 9)
        {
          // Hurt: keys are ignored for 6 ticks, then the player returns to idle on the ground or
          // stops and falls in the air.
          hurtTicks += 1;
          if (hurtTicks > 6)
          {
            if (jumpState == -1) {
              setDirection((byte)0);
            } else {
              speedY = (speedX = 0);
              setDirection((byte)3);
              jumpState = 0;
            }
          }
          else {
            game.keyCode = 0;
          }
        }
        // The right key is tested first, so it wins when both keys are held. In direction 8 the
        // player keeps sliding in the facing direction at 384 whatever keys are held.
        if ((game.keyCode != -4) && (game.heldKey != -4) && ((direction != 8) || (!facingRight)))
        {
          if ((game.keyCode != -3) && (game.heldKey != -3) && ((direction != 8) || (facingRight)))
          {
            // No key: a glide keeps drifting at 768, an airborne player slows by 196 per tick
            // (1536 becomes 1340, and so on) and snaps to 0 inside ±196, and a grounded player
            // stops at once.
            if (game.keyCode == 0)
            {
              if (jumpState == 2)
              {
                speedY = (facingRight ? (short) 768 : (short) -768);
              }
              else if (jumpState >= 0)
              {
                if (speedY > 0) {
                  speedY -= 196;
                } else if (speedY < 0) {
                  speedY += 196;
                }
                if ((speedY <= 196) && (speedY >= -196)) {
                  speedY = 0;
                }
              }
              else
              {
                speedY = 0;
              }
              if (direction == 1) {
                setDirection((byte)0);
              }
            }
          }
          else
          {
            if (direction == 4) {
              game.keyCode = 0;
            }
            // Already walking left keeps the current speed; any other state sets the speed and
            // facing for the new press.
            if ((facingRight) || (direction != 1))
            {
              if (jumpState == 2)
              {
                moveSpeed = 768;
              }
              else if (direction == 8)
              {
                moveSpeed = 384;
              }
              else if (jumpState > -1)
              {
                moveSpeed = 1536;
              }
              else
              {
                setDirection((byte)1);
                moveSpeed = 1536;
                animMode = 0;
              }
              speedY = (short) -moveSpeed;
              facingRight = false;
            }
          }
        }
        else
        {
          if (direction == 4) {
            game.keyCode = 0;
          }
          if ((!facingRight) || (direction != 1))
          {
            if (jumpState == 2)
            {
              moveSpeed = 768;
            }
            else if (direction == 8)
            {
              moveSpeed = 384;
            }
            else if (jumpState > -1)
            {
              moveSpeed = 1536;
            }
            else
            {
              setDirection((byte)1);
              moveSpeed = 1536;
              animMode = 0;
            }
            speedY = moveSpeed;
            facingRight = true;
          }
        }
        // A grounded jump gives 3584 (14 px per tick). A second jump from jumpState 0 gives 3072
        // with the one-shot direction 13, or 3584 with superJump and no animation change.
        // jumpState 1 or 2 ignores the key.
        if (game.keyCode == -1)
        {
          if (jumpState == -1)
          {
            speedX = 3584;
            jumpState += 1;
          }
          else if (jumpState == 0)
          {
            if (GameCanvas.superJump)
            {
              speedX = 3584;
            }
            else
            {
              speedX = 3072;
              animMode = 1;
              setDirection((byte)13);
            }
            jumpState += 1;
          }
          game.setKeyState(0, -1);
        }
        // A jump pressed during the landing animation returns here, so this tick skips motion and
        // tile effects.
        if ((direction == 4) && (jumpState >= 0))
        {
          if (moveCount > 2) {
            setDirection((byte)2);
          }
          animMode = 0;
          return;
        }
        if (speedY != 0)
        {
          // probeColumn and animTimer serve as scratch for the leading-edge column and the row to
          // test: the current row near its top, otherwise the row below.
          probeColumn = (facingRight ? getRightTile() : getLeftTile());
          if (offsetFixed < moveSpeed) {
            animTimer = tileRow;
          } else {
            animTimer = (byte)(tileRow + 1);
          }
          // Moving requires the probe to be inside the level, passable, and the player not below
          // the top of row 17.
          if ((probeColumn >= 0) && (probeColumn <= Level.columns - 1) && (game.level.isPassable(probeColumn, animTimer)) && ((tileRow < 17) || ((tileRow == 17) && (offsetFixed == 0))))
          {
            int oldX = posFixed;
            posFixed += speedY;
            probeColumn = (facingRight ? getRightTile() : getLeftTile());
            // A push from the canvas reverses 1.5 steps, a net half step backward, restoring the
            // old x if that lands in an impassable column.
            if (game.getPushDirection() != -1)
            {
              posFixed -= speedY * 3 / 2;
              if (!game.level.isPassable((posFixed >> 8) / tileWidth, animTimer)) {
                posFixed = oldX;
              }
            }
            else if (game.isBlocked())
            {
              posFixed -= speedY;
            }
            else if (!game.level.isPassable(probeColumn, animTimer))
            {
              posFixed -= speedY;
            }
          }
          else
          {
            // Blocked: snaps 1 pixel short of the wall. Facing right at probe column 5 with
            // 44-pixel tiles this gives 5 * 44 - 8 - 1 = 211, so the right edge at 219 stays in
            // column 4.
            speedY = 0;
            if (facingRight)
            {
              if (getRightTile() == probeColumn) {
                posFixed = (probeColumn * tileWidth - hitMargin - 1 << 8);
              }
            }
            else if (getLeftTile() == probeColumn) {
              posFixed = (probeColumn * tileWidth + tileWidth + hitMargin + 1 << 8);
            }
          }
          // The first or last column marks the player for a horizontal room change in
          // checkTileEffects.
          if (probeColumn >= Level.columns - 1) {
            atBoundary = true;
          }
          if (probeColumn == 0) {
            atBoundary = true;
          }
        }
        if ((attackTimer >= 0) && (direction != 11))
        {
          attackTimer++;
          if (attackTimer > 15)
          {
            attackTimer = -1;
            attackType = 0;
          }
        }
        short groundY;
        // Platform contact is dropped when the ground lies more than half a tile below the player.
        if ((groundY = findGroundY(false)) - getPixelY() > tileHeight >> 1) {
          onPlatform = false;
        }
        // Standing on a platform: snap to its top and move along by platformShift pixels per
        // frame.
        if ((onPlatform) && (jumpState == -1))
        {
          tileRow = (byte)(groundY / tileHeight);
          offsetFixed = (short)(groundY % tileHeight << 8);
          posFixed += platformShift << 8;
          speedX = 0;
        }
        else
        {
          // Gravity: a glide falls at a fixed 3 pixels per tick; otherwise speed drops by 384 per
          // tick, so a 3584 jump rises for about 9 ticks.
          if (((jumpState >= 0) || (getPixelY() < groundY)) && (health == 0))
          {
            if (jumpState == 2) {
              speedX = -768;
            } else {
              speedX -= 384;
            }
            offsetFixed -= speedX;
            // While rising, an impassable tile in the current row under either edge undoes this
            // tick's rise and stops vertical motion.
            if ((speedX > 0) && ((!game.level.isPassable(getRightTile(), tileRow)) || (!game.level.isPassable(getLeftTile(), tileRow))))
            {
              offsetFixed += speedX;
              speedX = 0;
            }
            // Keeps the offset within one row: crossing upward moves to the row above, which
            // clamps at row 0 and marks the top boundary; an offset exactly equal to a full tile
            // is kept.
            if (offsetFixed < 0)
            {
              offsetFixed += (tileHeight << 8);
              tileRow--;
              if (tileRow < 0)
              {
                tileRow = 0;
                offsetFixed = 0;
              }
              if (tileRow == 0) {
                atBoundary = true;
              }
            }
            else if (offsetFixed > tileHeight << 8)
            {
              offsetFixed -= (tileHeight << 8);
              tileRow++;
            }
            // Walking off a ledge counts as being airborne.
            if (jumpState == -1) {
              jumpState = 0;
            }
            if ((direction != 11) && (direction != 14))
            {
              if (jumpState == 0) {
                setDirection((byte)2);
              }
              if ((game.keyCode != -3) && (facingRight)) {
                if ((game.keyCode == -4) || (facingRight)) {
                  facingRight = true;
                }
              } else {
                facingRight = false;
              }
              // After the double-jump animation becomes 12 (via finishAction), starting to fall in
              // jumpState 1 without superJump enters the glide; a fall faster than -1024 switches
              // to the fall animation.
              if ((speedX <= 0) && (jumpState == 1) && (!GameCanvas.superJump) && (direction == 12)) {
                jumpState = 2;
              } else if ((speedX <= -1024) && (jumpState != 2)) {
                setDirection((byte)3);
              }
            }
          }
          if (health == 0)
          {
            // Stomp: while falling, any live enemy touched whose body lies below the player's top
            // is knocked back 10 pixels away from the player's side.
            if ((direction != 11) && (speedX < 0) && (direction != 10)) {
              for (int i = 0; i < GameCanvas.enemyCount; i++) {
                if ((game.enemies[i].direction != 2) && (game.touchesEnemy(i)) && (game.enemies[i].getBodyY() > getPixelY()))
                {
                  setDirection((byte)3);
                  if (getPixelX() > game.enemies[i].getBodyX())
                  {
                    game.enemies[i].knockback = -10;
                    // With ground under both tiles the player stops and is nudged about 2 pixels
                    // (510 in 8.8) away, stepping back if the column past the new position is
                    // blocked.
                    if ((game.level.isPassable((posFixed >> 8) / tileWidth + 1, tileRow + 1)) && (game.level.isPassable((posFixed >> 8) / tileWidth, tileRow + 1)))
                    {
                      speedX = (speedY = (jumpState = 0));
                      if (game.level.isPassable((posFixed >> 8) / tileWidth + 1, tileRow)) {
                        posFixed += 510;
                      }
                      if (!game.level.isPassable((posFixed >> 8) / tileWidth + 1, tileRow)) {
                        posFixed -= 510;
                      }
                    }
                    else
                    {
                      jumpState = -1;
                    }
                  }
                  else
                  {
                    game.enemies[i].knockback = 10;
                    if ((game.level.isPassable((posFixed >> 8) / tileWidth - 1, tileRow + 1)) && (game.level.isPassable((posFixed >> 8) / tileWidth, tileRow + 1)))
                    {
                      speedX = (speedY = (jumpState = 0));
                      if (game.level.isPassable((posFixed >> 8) / tileWidth - 1, tileRow)) {
                        posFixed -= 510;
                      }
                      if (!game.level.isPassable((posFixed >> 8) / tileWidth - 1, tileRow)) {
                        posFixed += 510;
                      }
                    }
                    else
                    {
                      jumpState = -1;
                    }
                  }
                }
              }
            }
            // Landing snaps the feet to the ground, stops the fall, marks a boundary for the
            // bottom room check and, from a jump, fall or hook animation, plays the landing
            // animation once.
            if ((getPixelY() >= groundY) && (speedX < 0))
            {
              tileRow = (byte)(groundY / tileHeight);
              offsetFixed = (short)(groundY % tileHeight << 8);
              atBoundary = true;
              speedX = 0;
              jumpState = -1;
              if ((direction == 3) || (direction == 2) || ((direction >= 11) && (direction <= 14)))
              {
                if (jumpState == 2) {
                  jumpState = 1;
                }
                setDirection((byte)4);
                animMode = 1;
              }
            }
          }
        }
        if (direction == 10) {
          return;
        }
        // bodyOffsetX and bodyOffsetY are summed here, 44 pixels below the sprite top with their
        // initial values.
        int bodyY = getPixelY() + bodyOffsetX + bodyOffsetY;
        // move pickups towards the player and collect at most one per frame
        for (int slot = 11; slot >= 0; slot--) {
          byte type = game.pickupTypes[slot];
          int x = game.pickupX[slot];
          short speed = game.pickupSpeed[slot];
          // Type 2 pickups are skipped while state is full at 20.
          if ((type == -1) || ((state == 20) && (type == 2))) {
            continue;
          }
          // A resting pickup starts moving only within 2.5 tiles horizontally (tileWidth * 5 << 7
          // in 8.8, 110 px for 44-pixel tiles) and one sprite height vertically.
          if ((speed == 0) && ((absValue(x - posFixed) > tileWidth * 5 << 7) || (absValue((game.pickupY[slot] >> 8) - bodyY) > GameCanvas.spriteHeight))) {
            continue;
          }
          short newSpeed;
          // Pickup speed changes by 1 pixel per tick each tick toward the player; x is capped at
          // the middle of the last column.
          if (x > posFixed) {
            newSpeed = (short)(speed - 256);
          } else {
            newSpeed = (short)(speed + 256);
          }
          int newX;
          if ((newX = x + newSpeed) >= (tileWidth * (Level.columns - 1) + (tileWidth >> 1) << 8)) {
            newX = tileWidth * (Level.columns - 1) + (tileWidth >> 1) << 8;
          }
          int distance;
          // Until within a quarter tile (tileWidth << 6), y is steered toward the player's mid-row
          // in proportion to speed over distance, and the pickup keeps flying.
          if ((distance = absValue(newX - posFixed)) > tileWidth << 6)
          {
            int dy = game.pickupY[slot] - (getPixelY() + (tileHeight >> 1) << 8);
            if (distance != 0) {
              game.pickupY[slot] += dy * newSpeed * (newSpeed >= 0 ? -1 : 1) / distance;
            }
            game.pickupX[slot] = newX;
            game.pickupSpeed[slot] = newSpeed;
            continue;
          }
          game.hudDirty = true;
          // Score pickups add 10 times the combo, with only score capped at 999999; type 2 adds 4
          // to state, capped at 20.
          if (type <= 1)
          {
            game.score += 10 * game.comboMultiplier;
            GameCanvas.totalScore += 10 * game.comboMultiplier;
            if (game.score > 999999) {
              game.score = 999999;
            }
          }
          else if (type == 2)
          {
            state += 4;
            if (state > 20) {
              state = 20;
            }
          }
          else
          {
            // An ability pickup goes to the owned skill other than 6 with the lowest value below
            // its cap; ties go to the lower index, and skill 1 is the default when none qualifies.
            int skill = 1;
            short lowest = 9999;
            for (int candidate = 1; candidate < 8; candidate++) {
              if (candidate != 6)
                if ((abilityFlags & 1 << candidate) > 0)
                  if (skillValues[candidate] < lowest)
                    if (skillValues[candidate] != maxStats[(candidate * 3 + skillTiers[candidate])])
                    {
                      lowest = skillValues[candidate];
                      skill = candidate;
                    }
            }
            skillValues[skill] += statGains[skill];
            if (skillValues[skill] > maxStats[(skill * 3 + skillTiers[skill])]) {
              skillValues[skill] = maxStats[(skill * 3 + skillTiers[skill])];
            }
          }
          // Only one pickup is collected per tick.
          game.pickupTypes[slot] = -1;
          break;
        }
        
        // Rope capture is checked only when hitCooldown is 0; otherwise the cooldown counts down
        // instead.
        if (hitCooldown == 0)
        {
          int x = posFixed >> 8;
          if ((jumpState >= 0) && (speedX < 0)) {
            // catch a rope when falling through it
            for (int rope = 3; rope >= 0; rope--) {
              boolean rightward;
              int ropeY;
              // The player must be strictly between the rope ends in either direction, and the
              // rope height at x must be closer to the sprite's middle than one tick of fall.
              if ((game.ropeStartX[rope] != -1) && 
                (((rightward = game.ropeEndX[rope] - game.ropeStartX[rope] > 0) && (x > game.ropeStartX[rope]) && (x < game.ropeEndX[rope])) || (!rightward && (x < game.ropeStartX[rope]) && (x > game.ropeEndX[rope])))
                && (absValue((ropeY = game.ropeDy[rope] * x / game.ropeDx[rope] + game.ropeBaseY[rope]) - (getPixelY() + (GameCanvas.spriteHeight >> 1) << 8)) < -speedX))
              {
                // The sprite bottom is placed on the rope, and the player faces along the rope's
                // direction.
                int top = ropeY - (GameCanvas.spriteHeight << 8);
                tileRow = (byte)((top >> 8) / tileHeight);
                offsetFixed = (short)((top >> 8) % tileHeight << 8);
                jumpState = -1;
                setDirection((byte)6);
                speedX = (speedY = 0);
                facingRight = rightward;
                // A rope is ridden in steps of 9 pixels (2304 in 8.8); a 180-pixel rope gives 20
                // steps, and ropeDx << 8 / 20 per tick.
                int steps = (absValue(game.ropeEndX[rope] - game.ropeStartX[rope]) << 8) / 2304;
                ropeDeltaX = (game.ropeDx[rope] << 8) / steps;
                ropeDeltaY = game.ropeDy[rope] / steps;
                ropeEndY = game.ropeEndY[rope];
                break;
              }
            }
          }
        }
        else
        {
          hitCooldown--;
        }
      }
      else
      {
        updateOnRope();
      }
      checkTileEffects();
    }
  }
    
  /**
   * Counts down stateTimer, then acts on the tile at the player's feet, or else scans the rows
   * around the feet for checkpoints and hints, then tests the exit and any pending room change. A
   * shown hint returns before the exit and room checks.
   */
  private void checkTileEffects()
  {
    byte column = getTileIndex();
    // The row holding the pixel just below the sprite bottom.
    byte feetRow = (byte)((getPixelY() + GameCanvas.spriteHeight) / tileHeight);
    if (stateTimer > 0)
    {
      game.hudDirty = true;
      GameCanvas.grappling = true;
      stateTimer--;
      if (stateTimer <= 0)
      {
        actionState = -2;
        stateTimer = 0;
        GameCanvas.grappling = false;
      }
    }
    short feetTile = game.level.getTile(column, feetRow);
    GameCanvas.onMarkerTile = false;
    if ((feetTile >= 56) && (feetTile <= 61))
    {
      // Tiles 56..61 hold the grappling flag for 10 ticks through stateTimer.
      actionState = -1;
      stateTimer = 10;
    }
    else if (feetTile == 26)
    {
      // Tile 26 bounces the player up at full jump speed, resets the combo, spawns projectile kind
      // 30, costs 4 state unless invincible and cancels any hook state.
      speedX = 3584;
      jumpState = 0;
      game.comboMultiplier = 1;
      animMode = 1;
      setDirection((byte)2);
      game.spawnProjectile(posFixed, getPixelY() << 8, 30);
      if (!GameCanvas.invincible) {
        state -= 4;
      }
      actionState = -2;
      stateTimer = 0;
      GameCanvas.grappling = false;
      game.hudDirty = true;
    }
    else if (feetTile == -125)
    {
      GameCanvas.onMarkerTile = true;
      GameCanvas.markerHandled = false;
      GameCanvas.markerIndex = -1;
    }
    else
    {
      byte topRow = (byte)(feetRow - 1);
      // Scans three rows, from the one below the feet row up to the one above it; the first
      // checkpoint tile found wins and ends the scan.
      for (byte row = (byte)(topRow + 2); row >= topRow; row--)
      {
        short tile;
        if (((tile = game.level.getTile(column, row)) == 99) || (tile == 100))
        {
          game.checkpointRoom = game.room;
          game.checkpointColumn = column;
          game.checkpointRow = topRow;
          // Camera offsets are negative pixel shifts that place the checkpoint one column from the
          // left and five rows from the top; column 4 with 44-pixel tiles gives -132.
          if (column < 1) {
            game.checkpointCameraX = 0;
          } else {
            game.checkpointCameraX = (short)(-tileWidth * (column - 1));
          }
          if (topRow < 6) {
            game.checkpointCameraY = 0;
          } else {
            game.checkpointCameraY = (short)(-tileHeight * (topRow - 5));
          }
          break;
        }
        else
        {
          // Tiles 77..96 map to hints 0..19, each shown once; hint code 112 with switchFlags bit 1
          // clear uses id 248 and index 16 instead.
          if (((tile >= 77) && (tile <= 96)) && (game.isHintPending(tile - 77)))
          {
            game.hintVisible = true;
            game.hintText = GameCanvas.hintTexts[(tile - 77)];
            game.setHintCode(GameCanvas.hintCodes[(tile - 77)]);
            game.markHintShown(tile - 77);
            if ((GameCanvas.hintCodes[(tile - 77)] == 112) && ((game.switchFlags & 0x2) == 0))
            {
              game.hintId = 248;
              GameCanvas.hintIndex = 16;
            }
            else
            {
              game.hintId = (233 + (tile - 77));
              GameCanvas.hintIndex = (byte)(tile - 77);
            }
            return;
          }
          // Tiles -118..-99 map to hints 20..39. Hint 38 needs ability bit 5, and hint 39 waits
          // until hints 4, 5, 6, 7, 9 and 10 have all been shown.
          if (((tile >= -118) && (tile <= -99)) && (game.isHintPending(tile + 118 + 20)))
          {
            if ((tile + 118 == 18) && ((abilityFlags & 0x20) == 0)) {
              return;
            }
            if ((tile + 118 == 19) && ((game.isHintPending(4)) || (game.isHintPending(5)) || (game.isHintPending(6)) || (game.isHintPending(7)) || (game.isHintPending(9)) || (game.isHintPending(10)))) {
              return;
            }
            game.hintVisible = true;
            game.hintText = GameCanvas.hintTexts[(tile + 118 + 20)];
            game.setHintCode(GameCanvas.hintCodes[(tile + 118 + 20)]);
            game.markHintShown(tile + 118 + 20);
            return;
          } if (tile == -94)
          {
            // Tile -94 shows hint 30 only after hint 11 has been shown.
            if ((!game.isHintPending(11)) && 
              (game.isHintPending(30)))
            {
              game.hintVisible = true;
              game.hintText = GameCanvas.hintTexts[30];
              game.setHintCode(GameCanvas.hintCodes[30]);
              game.markHintShown(30);
              return;
            }
          }
        }
      }
    }
    // The exit plays the one-shot direction 10; when it ends, update calls gameOver and then
    // clears exitReached.
    if ((tileRow >= Level.rows - 1) && (game.exitOpen))
    {
      game.exitReached = true;
      setDirection((byte)10);
      animMode = 1;
      return;
    }
    // atBoundary is cleared before the checks, so each boundary event triggers at most one room
    // change.
    if (atBoundary)
    {
      atBoundary = false;
      if ((getRightTile() == 0) && (!facingRight))
      {
        game.changeRoom(2);
        return;
      }
      if ((getLeftTile() >= Level.columns - 1) && (facingRight))
      {
        game.changeRoom(5);
        return;
      }
      if ((tileRow >= Level.rows - 1) && (speedX <= 0))
      {
        game.changeRoom(6);
        return;
      }
      if ((tileRow == 0) && (offsetFixed < 1280)) {
        game.changeRoom(1);
      }
    }
  }

  /**
   * Each frame shows for delay + 1 ticks. animMode 0 loops. animMode 1 plays once, holds the last
   * frame, sets 2 and calls finishAction. animMode 2 freezes the animation.
   */
  public final void advanceFrame()
  {
    if (animMode == 2) {
      return;
    }
    // Direction 14 holds the player still vertically for as long as it plays.
    if (direction == 14) {
      speedX = 0;
    }
    moveCount = (byte)(moveCount + 1);
    // A delay of 3 changes the frame every 4 ticks. facing must be 0, the only set loadData fills.
    if (moveCount > frameDelays[facing][direction])
    {
      moveCount = 0;
      animFrame++;
      if (animFrame >= frameCounts[facing][direction])
        if (animMode == 0) {
          animFrame = 0;
        } 
        else
        {
          animFrame--;
          animMode = 2;
          finishAction();
        } 
      game.needsRepaint = true;
    } 
  }

  /**
   * offsetX and offsetY become the global camera offsets. Images are vertical strips cut out with
   * setClip. Anything above viewTop is cut by moving the clip top down and the image up.
   */
  public final void draw(Graphics g, int offsetX, int offsetY)
  {
    GameCanvas.cameraX = (short) offsetX;
    GameCanvas.cameraY = (short) offsetY;
    // x is the sprite's left edge: the centre minus half its width, plus the camera.
    int x = (posFixed >> 8) - (GameCanvas.spriteWidth >> 1) + GameCanvas.cameraX;
    int y = (tileRow * tileHeight + (offsetFixed >> 8) + GameCanvas.cameraY + GameCanvas.spriteOffsetY);
    // On a rope the sprite is drawn half a tile lower.
    if (direction == 6) {
      y += (tileHeight >> 1);
    }
    if (actionState >= 0)
    {
      // The hand point scales with tile size (26/44 across, 10/44 down) and is mirrored within the
      // tile when facing left.
      int handX = 26 * tileWidth / 44;
      if (!facingRight) {
        handX = tileWidth - handX;
      }
      int handY = 10 * tileHeight / 44;
      int linkX = x + handX - 9 << 8;
      int linkY = y + handY - 9 << 8;
      int tipX = arcX + (GameCanvas.cameraX << 8);
      int tipY = arcY + (GameCanvas.cameraY << 8);
      if (actionState == 0) {
        // While the hook flies, the chain starts 9 pixels lower (2304 in 8.8).
        linkY += 2304;
      }
      // Twenty links are spaced evenly from hand to tip in 19-pixel cells of the chain strip, row
      // 6 for links and row 5 for the head.
      int endX = facingRight ? tipX - 1216 : tipX - 2432;
      int stepX = (endX - linkX) / 19;
      int stepY = (tipY - linkY) / 19;
      // chain links from the player to the hook
      for (int link = 0; link < 20; link++)
      {
        int cut = 0;
        int linkTop = linkY;
        // cut is the number of link pixels above viewTop; a link with cut 19 or more is fully
        // hidden and skipped.
        if (linkY >> 8 < viewTop)
        {
          cut = viewTop - (linkTop >> 8);
          linkTop = viewTop << 8;
        }
        if ((cut < 19) && (cut >= 0))
        {
          g.setClip(linkX >> 8, linkTop >> 8, 19, 19 - cut);
          g.drawImage(GameCanvas.chainImage, linkX >> 8, (linkTop >> 8) - 19 * 6 - cut, 0);
        }
        linkX += stepX;
        linkY += stepY;
      }
      // The head is drawn at the last link position, centred 9 pixels up.
      int headX = linkX - stepX >> 8;
      int headY = linkY - stepY >> 8;
      int cut = 0;
      int headTop;
      if ((headTop = headY - 9) < viewTop)
      {
        cut = viewTop - headTop;
        headTop = viewTop;
      }
      if ((cut < 19) && (cut >= 0))
      {
        g.setClip(headX, headTop, 19, 19 - cut);
        if (facingRight)
        {
          g.drawImage(GameCanvas.chainImage, headX, headTop - 19 * 5 - cut, 0);
        }
        else
        {
          // Facing left, the head is mirrored.
          DirectUtils.getDirectGraphics(g).drawImage(GameCanvas.chainImage, headX, headTop - 19 * 5 - cut, 0, DirectGraphics.FLIP_HORIZONTAL);
        }
      }
    }
    // Drawn only when overlapping viewTop..viewBottom; the strip is shifted up by frame row *
    // spriteHeight so the clip shows one frame.
    if ((y + GameCanvas.spriteHeight > viewTop) && (y < GameCanvas.viewBottom) && (blinkTick % 2 == 0))
    {
      int cut = 0;
      if (y < viewTop) 
      {
        cut = viewTop - y;
        y = viewTop;
      }
      g.setClip(x, y, GameCanvas.spriteWidth, GameCanvas.spriteHeight - cut);
      // Only the right-facing sprite with health 0 is drawn here; every other case goes to
      // game.drawPlayer.
      if ((health == 0) && (facingRight))
      {
        g.drawImage(GameCanvas.playerImage, x, y - frameTable[facing][direction][animFrame] * GameCanvas.spriteHeight - cut, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        game.drawPlayer(g, x, y, cut);
      }
    }
    if (currentSkill == 0) {
      return;
    }
    // Weapon offsets come from the current frame index, and the 44 value skips the overlay.
    byte weaponOffsetX = frameOffsetX[frameTable[facing][direction][animFrame]];
    int weaponOffsetY = frameOffsetY[frameTable[facing][direction][animFrame]];
    if (direction == 6) {
      weaponOffsetY += (tileHeight >> 1);
    }
    if ((weaponOffsetX == 44) || (weaponOffsetY == 44)) {
      return;
    }
    int weaponWidth = GameCanvas.weaponImage.getWidth();
    // Facing left mirrors the weapon about the centre: x - offset - width.
    x = facingRight ? (posFixed >> 8) + GameCanvas.cameraX + weaponOffsetX : (posFixed >> 8) + GameCanvas.cameraX - weaponOffsetX - weaponWidth;
    y = tileRow * tileHeight + (offsetFixed >> 8) + GameCanvas.cameraY + GameCanvas.spriteOffsetY + weaponOffsetY;
    // The weapon strip has one 25-pixel row per skill, starting with skill 1 at row 0.
    int row = currentSkill - 1;
    int cut = 0;
    if (y < viewTop)
    {
      cut = viewTop - y;
      y = viewTop;
    }
    if ((cut < 25) && (cut >= 0))
    {
      g.setClip(x, y, weaponWidth, 25 - cut);
      if (facingRight)
      {
        g.drawImage(GameCanvas.weaponImage, x, y - 25 * row - cut, 0);
      }
      else
      {
        DirectUtils.getDirectGraphics(g).drawImage(GameCanvas.weaponImage, x, y - 25 * row - cut, 0, DirectGraphics.FLIP_HORIZONTAL);
      }
    }
  }
  
  /**
   * Breaks tiles 97 and 98 in a 3-column by 4-row area ahead, from the current row up. Facing
   * right at x = 100 with 44-pixel tiles, the right tile is 2 and 100 % 44 = 12 is not past 22, so
   * columns 2..4 are checked.
   */
  public final void breakNearbyBlocks()
  {
    int rightColumn = 0;
    if (facingRight)
    {
      rightColumn = getRightTile();
      if ((posFixed >> 8) % tileWidth > tileWidth >> 1) {
        rightColumn++;
      }
      for (int column = rightColumn; column < rightColumn + 3; column++) {
        for (int row = tileRow; row >= tileRow - 3; row--) {
          if ((column >= 0) && (row >= 0)) {
            short tile;
            if (((tile = game.level.getTile(column, row)) == 97) || (tile == 98)) {
              game.breakTile(column, row, tile);
            }
          }
        }
      }
      return;
    }
    int leftColumn = getLeftTile();
    if ((posFixed >> 8) % tileWidth < tileWidth >> 1) {
      leftColumn--;
    }
    for (int column = leftColumn; column > leftColumn - 3; column--) {
      for (int row = tileRow; row >= tileRow - 3; row--) {
        if ((column >= 0) && (row >= 0)) {
          short tile;
          if (((tile = game.level.getTile(column, row)) == 97) || (tile == 98)) {
            game.breakTile(column, row, tile);
          }
        }
      }
    }
  }
  
  public final void fireWeapon()
  {
    // Sets the looping shooting animation unless on a rope, already shooting or in the double-jump
    // animations; that animation starts even with nothing left to fire.
    byte tier = skillTiers[currentSkill];
    if ((direction != 6) && (direction != 7) && (direction != 12) && (direction != 13))
    {
      setDirection((byte)7);
      animMode = 0;
    }
    if (skillValues[currentSkill] <= 0) {
      return;
    }
    if (game.sound.enabled) {
      game.sound.playSound(2);
    }
    // The projectile kind is tier + 3 * (skill - 1); skill 3 at tier 1 gives kind 7.
    switch (currentSkill)
    {
    case 0: 
      return;
    case 1: 
      game.spawnProjectile(posFixed + (facingRight ? Sprite2.fireOffsetX : -Sprite2.fireOffsetX), (getPixelY() << 8) + Sprite2.fireOffsetY, tier + 0);
      
      break;
    case 2: 
      game.spawnProjectile(posFixed + (facingRight ? Sprite2.fireOffsetX : -Sprite2.fireOffsetX), (getPixelY() << 8) + Sprite2.fireOffsetY, tier + 3);
      
      break;
    case 3: 
      game.spawnProjectile(posFixed + (facingRight ? Sprite2.fireOffsetX : -Sprite2.fireOffsetX), (getPixelY() << 8) + Sprite2.fireOffsetY, tier + 6);
      
      break;
    case 4: 
      game.spawnProjectile(posFixed + (facingRight ? Sprite2.fireOffsetX : -Sprite2.fireOffsetX), (getPixelY() << 8) + Sprite2.fireOffsetY, tier + 9);
      // Skill 4 at tier 2 fires a second projectile from the same point.
      if ((skillValues[currentSkill] > 0) && (tier == 2)) {
        game.spawnProjectile(posFixed + (facingRight ? Sprite2.fireOffsetX : -Sprite2.fireOffsetX), (getPixelY() << 8) + Sprite2.fireOffsetY, tier + 9);
      }
      break;
    case 5: 
      // Skill 5 shifts the projectile 4 pixels down (1 << 10 in 8.8) when its value is odd.
      game.spawnProjectile(posFixed + (facingRight ? Sprite2.fireOffsetX : -Sprite2.fireOffsetX), (getPixelY() << 8) + Sprite2.fireOffsetY + (skillValues[currentSkill] % 2 << 10), tier + 12);
      
      break;
    case 6: 
      game.spawnProjectile(posFixed + (facingRight ? Sprite2.fireOffsetX : -Sprite2.fireOffsetX), (getPixelY() << 8) + Sprite2.fireOffsetY, tier + 15);
      
      break;
    case 7: 
      game.spawnProjectile(posFixed + (facingRight ? Sprite2.fireOffsetX : -Sprite2.fireOffsetX), (getPixelY() << 8) + Sprite2.fireOffsetY, tier + 18);
    }
  }
  
  /**
   * Runs only in directions 0..3 or 11. Outside direction 11 it starts the one-shot direction 8,
   * then tests the hit box against switch blocks and enemies.
   */
  public final void attack()
  {
    if ((direction >= 4) && (direction != 11)) {
      return;
    }
    game.setInputState(-1);
    if (direction != 11)
    {
      animMode = 1;
      setDirection((byte)8);
    }
    int bit;
    for (int slot = 2; slot >= 0; slot--) {
      if (game.blockColumns[slot] != -1)
      {
        // The switch box is 19 by 19, centred in its tile; a cheap range test of 1.5 tiles across
        // and one tile down runs before intersects.
        int switchX = game.blockColumns[slot] * tileWidth + (tileWidth - 19 >> 1);
        int switchY = game.blockRows[slot] * tileHeight;
        if ((absValue(switchX - getPixelX()) <= 3 * tileWidth >> 1) && (absValue(switchY - getPixelY()) <= tileHeight) && (game.intersects(switchX, switchY, 19, 19, (posFixed >> 8) + (facingRight ? hitOffsetX[attackType] : -hitOffsetX[attackType] - hitWidth[attackType]), getPixelY() + hitOffsetY[attackType], hitWidth[attackType], hitHeight[attackType])))
        {
          bit = game.level.getTile(game.blockColumns[slot], game.blockRows[slot]);
          // bit is the tile value minus 36; the switch's bit is cleared in switchFlags, bit 2 also
          // shows hint 33, and bit 0 reloads the room.
          bit -= 36;
          if ((bit == 2) && ((game.switchFlags & 1 << bit) > 0))
          {
            game.hintVisible = true;
            game.messageTimer = 32;
            game.progressFlags |= 0x20;
            game.hintText = GameCanvas.hintTexts[33];
            game.setHintCode(GameCanvas.hintCodes[33]);
            game.hintId = 256;
            GameCanvas.hintIndex = 15;
          }
          game.switchFlags &= ~(1 << bit);
          if (bit == 0) {
            game.reloadRoom(game.area, game.room);
          }
        }
      }
    }
    for (int i = GameCanvas.enemyCount - 1; i >= 0; i--)
    {
      byte type;
      // Enemy facing serves as its type, -1 marks an empty slot, and direction 5 enemies are
      // skipped.
      if (((type = game.enemies[i].facing) != -1) && (game.enemies[i].direction != 5))
      {
        int boxX = game.enemies[i].getBodyX() - PickupData.boxOffsetX[type];
        int boxY = game.enemies[i].getBodyY() + PickupData.boxOffsetY[type];
        byte boxWidth = PickupData.boxWidth[type];
        byte boxHeight = PickupData.boxHeight[type];
        if ((absValue(boxX - getPixelX()) <= 3 * tileWidth >> 1) && (absValue(boxY - getPixelY()) <= tileHeight) && (game.intersects(boxX, boxY, boxWidth, boxHeight, (posFixed >> 8) + (facingRight ? hitOffsetX[attackType] : -hitOffsetX[attackType] - hitWidth[attackType]), getPixelY() + hitOffsetY[attackType], hitWidth[attackType], hitHeight[attackType])) && ((!game.enemies[i].alreadyHit) || (direction != 11)))
        {
          if (direction == 11) {
            game.enemies[i].alreadyHit = true;
          }
          if (direction == 11) {
            // Direction 11 uses skill 1's tier for damage; the normal attack uses skill 0's tier.
            game.enemies[i].state -= attackDamage[skillTiers[1]];
          } else {
            game.enemies[i].state -= attackDamage[skillTiers[0]];
          }
          if (game.enemies[i].direction != 2) {
            if (game.enemies[i].posFixed > posFixed) {
              game.enemies[i].knockback = 10;
            } else {
              game.enemies[i].knockback = -10;
            }
          }
          if (game.enemies[i].state <= 0)
          {
            short room = game.room;
            if (game.sharedEnemyState) {
              room = 0;
            }
            // clear this enemy's alive bit for the room
            int word = i + room * 10 >> 5;
            game.enemyAliveBits[word] &= ~(1 << i + room * 10 - (word << 5));
            game.enemies[i].setDirection((byte)5);
            game.enemies[i].animMode = 1;
            // Type 4 enemies add no kill, combo or drops; drops spawn only outside area 0, and the
            // combo caps at 10.
            if (type != 4)
            {
              GameCanvas.killCount += 1;
              if ((game.comboActive) && (++game.comboMultiplier > 10)) {
                game.comboMultiplier = 10;
              }
              if (game.area != 0) {
                for (int drop = 0; drop < PickupData.dropCounts[game.enemies[i].kind]; drop++) {
                  game.spawnPickup(game.enemies[i].getBodyX(), game.enemies[i].getBodyY(), 0);
                }
              }
            }
          }
          else if (game.enemies[i].direction != 2)
          {
            // A surviving enemy enters direction 4 with its hurt counter reset, unless it is in
            // direction 2.
            game.enemies[i].setDirection((byte)4);
            game.enemies[i].hurtTicks = 0;
          }
        }
      }
    }
    // A grounded attack consumes the pressed key.
    if (jumpState == -1) {
      game.keyCode = 0;
    }
  }
  
  /**
   * Called by advanceFrame when a one-shot animation ends. Attack, landing, hurt and idle return
   * to looping idle; direction 13 becomes looping 12, which update's glide check looks for, and 14
   * becomes 11.
   */
  public final void finishAction()
  {
    attackType = 0;
    if ((direction == 7) || (direction == 8) || (direction == 9) || (direction == 0) || (direction == 4))
    {
      animMode = 0;
      setDirection((byte)0);
      return;
    }
    if (direction == 13)
    {
      animMode = 0;
      setDirection((byte)12);
    }
    else if (direction == 14)
    {
      animMode = 0;
      setDirection((byte)11);
    }
  }
  
  /**
   * Fills the first count bytes and stops silently on IOException. End of stream stores -1.
   */
  private static void readBytes(InputStream in, byte[] buffer, int count)
  {
    try
    {
      for (int i = 0; i < count; i++) {
        buffer[i] = (byte)in.read();
      }
      return;
    }
    catch (IOException e) {}
  }
  
 /**
  * Integer.MIN_VALUE is returned unchanged, still negative.
  */
 private static int absValue(int value)
  {
	  if(value<0)
		  return -value;
	  return value;
  }
}
