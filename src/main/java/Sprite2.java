/*
 * Runs one reusable shot or effect object for the game canvas: its state field picks the behaviour
 * (-1 means idle), update advances it once per tick, and draw renders it relative to the camera.
 * States come in triples that share one code path, and the static tables at the end are indexed by
 * state. die marks the object and, for some states, spawns a follow-up effect through the canvas;
 * the next update then returns the object to idle. Homing states steer through seekTarget, which
 * reads the canvas enemy array. Hitting a solid tile kills most shots, and homing shots can also
 * clear one tile type from the level.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class Sprite2
{

    /**
     * Each instance copies the canvas dimensions into the shared statics, so the last constructed
     * object sets them for all. The object starts idle with state -1.
     */
    public Sprite2(GameCanvas gameCanvas)
    {
        tileWidth = GameCanvas.tileWidth;
        tileHeight = GameCanvas.tileHeight;
        viewTop = (short) GameCanvas.viewTop;
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        game = gameCanvas;
        state = -1;
        yFixed = 0;
        xFixed = 0;
        ySpeed = 0;
        xSpeed = 0;
        frame = 0;
        halfWidth = 0;
        phase = 0;
        dead = false;
        targetIndex = -1;
        lastX = 0;
        olderX = 0;
        lastY = 0;
        olderY = 0;
        variant = 0;
    }

    /**
     * Returns the object to idle and clears motion, target and trail values; margin is not touched
     * and keeps its last value.
     */
    public final void reset()
    {
        state = -1;
        yFixed = 0;
        xFixed = 0;
        ySpeed = 0;
        xSpeed = 0;
        frame = 0;
        halfWidth = 0;
        phase = 0;
        dead = false;
        targetIndex = -1;
        lastX = 0;
        olderX = 0;
        lastY = 0;
        olderY = 0;
        variant = 0;
    }

    public final boolean isAlive()
    {
        return !dead;
    }

    /**
     * Runs only once per life, and state 32 is never killed here. Because state is left unchanged,
     * callers can still test it after this call. States 3-5, 6-8 and 18-20 map to effect states
     * 21-23, 24-26 and 27-29; for example state 7 gives offset 1 and effect state 25. fullEffect
     * chooses a full sprite over a plain explosion.
     */
    public final void die(boolean fullEffect)
    {
        if(dead || state == 32)
            return;
        dead = true;
        switch(state)
        {
        case 3:
        case 4:
        case 5:
        {
            int offset = state - 3;
            if(fullEffect)
                game.addSprite(xFixed, yFixed, offset + 21, true, false, 0, variant);
            else
                game.addExplosion(xFixed, yFixed, offset + 21);
            return;
        }

        case 6:
        case 7:
        case 8:
        {
            int offset = state - 6;
            if(fullEffect)
                game.addSprite(xFixed, yFixed, offset + 24, true, false, 0, variant);
            else
                game.addExplosion(xFixed, yFixed, offset + 24);
            return;
        }

        case 18:
        case 19:
        case 20:
        {
            int offset = state - 18;
            if(fullEffect)
                game.addSprite(xFixed, yFixed, offset + 27, true, false, 0, variant);
            else
                game.addExplosion(xFixed, yFixed, offset + 27);
            return;
        }

        case 31:
            // The suppression flag covers a single death, since it is cleared whether or not it
            // was set.
            if(!GameCanvas.suppressBurst)
                game.spawnBurst(xFixed, yFixed);
            GameCanvas.suppressBurst = false;
            return;

        default:
            return;
        }
    }

    /**
     * Groups the states into categories 1 to 7. Every state outside those seven ranges returns 0,
     * including idle (-1), 3-8, 18-20 and 30-32.
     */
    public final byte getKind()
    {
        if(state >= 0 && state <= 2)
            return 1;
        if(state >= 21 && state <= 23)
            return 2;
        if(state >= 24 && state <= 26)
            return 3;
        if(state >= 9 && state <= 11)
            return 4;
        if(state >= 12 && state <= 14)
            return 5;
        if(state >= 15 && state <= 17)
            return 6;
        return (byte)(state < 27 || state > 29 ? 0 : 7);
    }

    public final void update(boolean fullEffect)
    {
        int scrollX = GameCanvas.cameraX;
        int scrollY = GameCanvas.cameraY;
        // A shot killed during the last tick is cleared one update later, and draw does not check
        // dead in the meantime.
        if(dead)
        {
            reset();
            return;
        }
        if(state == -1)
            return;
        if(state == 32)
        {
            // For the floater, xSpeed acts as a pause counter: while it is nonzero it counts down
            // and y stays fixed. Movement resumes on the same tick the counter reaches 0, so a
            // value of 15 holds the floater still for 14 ticks.
            if(xSpeed != 0)
                xSpeed--;
            if(xSpeed == 0)
                yFixed += ySpeed;
            // olderY and lastY act as the upper and lower limits of the bob. The floater waits
            // longer after turning at the top than at the bottom.
            if(yFixed < olderY && xSpeed == 0)
            {
                ySpeed = -ySpeed;
                xSpeed = 15;
            } else
            if(yFixed > lastY && xSpeed == 0)
            {
                ySpeed = -ySpeed;
                xSpeed = 1;
            }
            // Cycles frame through 0 to 2, which matches the three-frame strip that draw uses.
            frame++;
            if(frame >= 3)
                frame = 0;
        } else
        if(state >= 6 && state <= 8)
        {
            xFixed += xSpeed;
            int px = xFixed >> 8;
            yFixed += ySpeed;
            int py = yFixed >> 8;
            // Keeps the shot while its pixel position is within one tile of the visible window,
            // which runs from -cameraX to -cameraX plus screenWidth. For example, with cameraX
            // -100, tileWidth 16 and screenWidth 176, x stays alive from 84 to 292. States 6-8 die
            // with an effect here, while 0-2 below simply reset.
            if(px < -scrollX - tileWidth || px > -scrollX + screenWidth + tileWidth || py < -scrollY - tileHeight || py > -scrollY + screenHeight + tileHeight)
                die(fullEffect);
        } else
        if(state >= 0 && state <= 2)
        {
            xFixed += xSpeed;
            int px = xFixed >> 8;
            yFixed += ySpeed;
            int py = yFixed >> 8;
            if(px < -scrollX - tileWidth || px > -scrollX + screenWidth + tileWidth || py < -scrollY - tileHeight || py > -scrollY + screenHeight + tileHeight)
                reset();
        } else
        if(state >= 3 && state <= 5)
        {
            // Lobbed shots move across by xSpeed and rise by ySpeed, which drops by one pixel per
            // tick. A start of 512 rises 2 px, then 1, then 0, then falls 1 px. The bounds and
            // ground tests use the height from before this tick's vertical step.
            xFixed += xSpeed;
            int px = xFixed >> 8;
            int py = yFixed >> 8;
            if(xFixed < 0 || yFixed < 0 || py > (Level.rows - 1) * tileHeight || px > (Level.columns - 1) * tileWidth)
                die(fullEffect);
            else
            if(py + bottomOffsets[state] >= GameCanvas.groundY(px, py))
                die(fullEffect);
            yFixed -= ySpeed;
            ySpeed -= 256;
        } else
        if(state >= 9 && state <= 11)
        {
            // Post-increment makes the object reset on the third update, after frame has taken the
            // values 0, 1 and 2.
            if(frame++ == 2)
                reset();
        } else
        if(state >= 12 && state <= 14)
        {
            seekTarget();
            int px = xFixed >> 8;
            int py = yFixed >> 8;
            if(px < -scrollX - tileWidth || px > -scrollX + screenWidth + tileWidth || py < -scrollY - tileHeight || py > -scrollY + screenHeight + tileHeight)
                reset();
        } else
        if(state >= 15 && state <= 17)
        {
            // Resets on the fourth update.
            if(frame++ == 3)
                reset();
        } else
        if(state >= 18 && state <= 20)
        {
            // When fullEffect is set, these states return before they move or take the tile test.
            if(fullEffect)
                return;
            seekTarget();
            int px = xFixed >> 8;
            int py = yFixed >> 8;
            if(px < -scrollX - tileWidth || px > -scrollX + screenWidth + tileWidth || py < -scrollY - tileHeight || py > -scrollY + screenHeight + tileHeight)
                die(fullEffect);
        } else
        if(state >= 21 && state <= 30)
        {
            // Effects last three frames, 0 to 2, which index the 44-pixel explosion strip.
            frame++;
            if(frame == 3)
                reset();
        } else
        if(state == 31)
        {
            xFixed += xSpeed;
            yFixed += ySpeed;
        }
        // Only states below 21 and state 31 collide with map tiles
        if(state == 15 && state == 16 && state == 17 && state == 9 && state != 10 && state != 11 || state >= 21 && state != 31)
            return;
        // Converts the pixel position to tile indices for the solidity test.
        int col = (xFixed >> 8) / tileWidth;
        int row = (yFixed >> 8) / tileHeight;
        if(!game.level.isPassable(col, row))
        {
            die(fullEffect);
            // die leaves state unchanged, so this test still sees the homing range. Clearing tile
            // 34 also clears that row's bit in the column mask, which keeps the two level
            // structures in agreement.
            if(state >= 12 && state <= 14 && game.level.getTile(col, row) == 34)
            {
                game.level.tiles[col][row] = 0;
                Level.columnMasks[col] &= ~(1 << row);
            }
        }
    }

    /**
     * With no target, it scans enemies from the last to the first and takes the first active one
     * within 126 px (15876 is 126 squared) that lies ahead in the direction of xSpeed. For
     * example, dx 100 and dy 60 give 13600, so that enemy qualifies.
     */
    public final void seekTarget()
    {
        if(targetIndex == -1)
        {
            int px = xFixed >> 8;
            int py = yFixed >> 8;
            for(int index = GameCanvas.enemyCount - 1; index >= 0; index--)
            {
                if(game.enemies[index].facing == -1 || game.enemies[index].direction == 5)
                    continue;
                short targetX = game.enemies[index].getBodyX();
                short targetY = game.enemies[index].getBodyY();
                int distSq = (targetX - px) * (targetX - px) + (targetY - py) * (targetY - py);
                if(distSq > 15876 || (xSpeed > 0 ? targetX <= px : targetX >= px))
                    continue;
                targetIndex = (short)index;
                break;
            }

        } else
        if(game.enemies[targetIndex].facing == -1 || game.enemies[targetIndex].direction == 5)
        {
            // Drops a target that has become inactive, so the next call searches again.
            targetIndex = -1;
        } else
        {
            short targetX = game.enemies[targetIndex].getBodyX();
            // Aims at the vertical middle of the enemy's box, using per-facing offset and height
            // tables.
            int targetY = game.enemies[targetIndex].getBodyY() + PickupData.boxOffsetY[game.enemies[targetIndex].facing];
            targetY += PickupData.boxHeight[game.enemies[targetIndex].facing] >> 1;
            int px = xFixed >> 8;
            int py = yFixed >> 8;
            int dx = targetX - px;
            int dy = targetY - py;
            // moveSpeeds holds whole pixels per tick. State 12 gives 4 << 8 = 1024, which is 4 px
            // per tick.
            int speed = moveSpeeds[state] << 8;
            // States 18-20 steer only vertically and keep their xSpeed. The vertical speed drops
            // to 0 when the remaining gap is smaller than one step: with dy 3 and speed 2048, 3 <<
            // 8 = 768 is below 2048.
            if(state >= 18 && state <= 20)
            {
                if(dy > 0)
                {
                    ySpeed = speed;
                    if(dy << 8 < ySpeed)
                        ySpeed = 0;
                } else
                {
                    ySpeed = -speed;
                    if(dy << 8 > ySpeed)
                        ySpeed = 0;
                }
            } else
            if(frame >= 10)
            {
                olderX = lastX;
                olderY = lastY;
                lastX = xFixed;
                lastY = yFixed;
                if(GameCanvas.abs(dx) > GameCanvas.abs(dy))
                {
                    if(dx > 0)
                        xSpeed = speed;
                    else
                        xSpeed = -speed;
                    ySpeed = 0;
                } else
                {
                    if(dy > 0)
                        ySpeed = speed;
                    else
                        ySpeed = -speed;
                    xSpeed = 0;
                }
                frame = 0;
            }
        }
        // Movement is applied even without a target, so an unlocked shot keeps flying straight.
        frame++;
        xFixed += xSpeed;
        yFixed += ySpeed;
    }

    public final void draw(Graphics g)
    {
        int scrollX = GameCanvas.cameraX;
        int scrollY = GameCanvas.cameraY;
        if(state < 0)
            return;
        if(state >= 21 && state <= 30)
        {
            // Frames are stacked 44 px apart in one image. The image is shifted up so the chosen
            // frame lands at drawY, and the clip hides the rest.
            int frameOffset = frame * 44;
            int drawX = (xFixed >> 8) + scrollX - 22;
            int drawY = (yFixed >> 8) + scrollY - 22;
            int cut = 0;
            // Rows above viewTop are cut off. With drawY 10 px above viewTop, cut is 10, the clip
            // is 34 px tall and the lower 34 rows of the frame show. A frame that lies wholly
            // above is skipped.
            if(drawY < viewTop)
            {
                cut = viewTop - drawY;
                drawY = viewTop;
            }
            if(cut < 44 && cut >= 0)
            {
                g.setClip(drawX, drawY, 44, 44 - cut);
                g.drawImage(GameCanvas.explosionImage, drawX, (drawY - frameOffset) - cut, 0);
            }
            return;
        }
        if(state == 32)
        {
            // The floater image holds three frames stacked vertically, and each is drawn centred
            // on the position.
            int frameHeight = GameCanvas.floaterImage.getHeight() / 3;
            int width = GameCanvas.floaterImage.getWidth();
            int frameOffset = frame * frameHeight;
            int drawX = (xFixed >> 8) + scrollX - (width >> 1);
            int drawY = (yFixed >> 8) + scrollY - (frameHeight >> 1);
            int cut = 0;
            if(drawY < viewTop)
            {
                cut = viewTop - drawY;
                drawY = viewTop;
            }
            if(cut < frameHeight && cut >= 0)
            {
                g.setClip(drawX, drawY, width, frameHeight - cut);
                g.drawImage(GameCanvas.floaterImage, drawX, (drawY - frameOffset) - cut, 0);
            }
            return;
        }
        if(state == 31)
        {
            int drawX = (xFixed >> 8) + scrollX - (GameCanvas.orbImage.getWidth() >> 1);
            int drawY = (yFixed >> 8) + scrollY - (GameCanvas.orbImage.getHeight() >> 1);
            // The orb image is drawn whole, clipped to the play area below viewTop.
            g.setClip(0, viewTop, screenWidth, screenHeight - viewTop);
            g.drawImage(GameCanvas.orbImage, drawX, drawY, 0);
            return;
        }
        // typeIndices gives the 19-pixel frame slot in the projectile image. A negative entry
        // marks a state that is drawn with primitives instead.
        int spriteOffset = typeIndices[state] * 19;
        if(spriteOffset < 0)
        {
            int px = (xFixed >> 8) + scrollX;
            int py = (yFixed >> 8) + scrollY;
            if(state >= 9 && state <= 11)
            {
                // The start point sits halfWidth behind the position along the direction of
                // travel. Four lines fan out 168 px ahead, white on frame 0 and blue afterwards.
                int startX = px - (xSpeed > 0 ? halfWidth : -halfWidth);
                g.setClip(0, viewTop, screenWidth, screenHeight - viewTop);
                if(frame == 0)
                    g.setColor(255, 255, 255);
                else
                    g.setColor(0, 0, 255);
                g.drawLine(startX, py, xSpeed <= 0 ? startX - 168 : startX + 168, py + 11);
                g.drawLine(startX, py, xSpeed <= 0 ? startX - 168 : startX + 168, py + 5);
                g.drawLine(startX, py, xSpeed <= 0 ? startX - 168 : startX + 168, py - 5);
                g.drawLine(startX, py, xSpeed <= 0 ? startX - 168 : startX + 168, py - 11);
            } else
            if(state >= 12 && state <= 14)
            {
                // Draws the trail as a polyline through the last two turning points, with a 3x3
                // head.
                int lastDrawX = (lastX >> 8) + scrollX;
                int lastDrawY = (lastY >> 8) + scrollY;
                int olderDrawX = (olderX >> 8) + scrollX;
                int olderDrawY = (olderY >> 8) + scrollY;
                g.setClip(0, viewTop, screenWidth, screenHeight - viewTop);
                g.setColor(255, 255, 0);
                g.drawLine(px, py, lastDrawX, lastDrawY);
                g.drawLine(lastDrawX, lastDrawY, olderDrawX, olderDrawY);
                g.fillRect(px - 1, py - 1, 3, 3);
            } else
            if(state >= 15 && state <= 17)
            {
                // Draw itself moves the beam so it stays at least margin ahead of the player's
                // position on the side the player faces, so the beam follows the player.
                if(game.player.facingRight)
                {
                    if(xFixed < game.player.posFixed + margin)
                        xFixed = game.player.posFixed + margin;
                } else
                if(xFixed > game.player.posFixed - margin)
                    xFixed = game.player.posFixed - margin;
                int beamX = (xFixed >> 8) + scrollX;
                int beamY = (yFixed >> 8) + scrollY;
                beamX -= xSpeed > 0 ? halfWidth : -halfWidth;
                g.setClip(0, viewTop, screenWidth, screenHeight - viewTop);
                g.setColor(0, 0, 255);
                if(xSpeed > 0)
                {
                    // A 168 by 22 rounded blue bar with a 2-pixel white core, extended to
                    // whichever side xSpeed points.
                    g.fillRoundRect(beamX, beamY - 11, 168, 22, 12, 12);
                    g.setColor(255, 255, 255);
                    g.fillRect(beamX + 4, (beamY - 11) + 10, 168, 2);
                } else
                {
                    g.fillRoundRect(beamX - 168, beamY - 11, 168, 22, 12, 12);
                    g.setColor(255, 255, 255);
                    g.fillRect((beamX - 4) - 168, (beamY - 11) + 10, 168, 2);
                }
            } else
            {
                g.setClip(0, viewTop, screenWidth, screenHeight - viewTop);
                g.setColor(255, 255, 255);
                g.fillRect(px - 3, py - 3, 6, 6);
            }
        } else
        {
            // Centres the 19x19 frame and applies the same top cut used for the explosion.
            int drawX = (xFixed >> 8) + scrollX - 9;
            int drawY = (yFixed >> 8) + scrollY - 9;
            int cut = 0;
            if(drawY < viewTop)
            {
                cut = viewTop - drawY;
                drawY = viewTop;
            }
            if(cut < 19 && cut >= 0)
            {
                g.setClip(drawX, drawY, 19, 19 - cut);
                if(xSpeed > 0)
                {
                    g.drawImage(GameCanvas.projectileImage, drawX, (drawY - spriteOffset) - cut, 0);
                } else
                {
                    // Vertical movers are drawn rotated, so the frame offset moves onto the x
                    // axis. A leftward mover is mirrored.
                    if(xSpeed == 0)
                    {
                        if(ySpeed < 0)
                        {
                            DirectUtils.getDirectGraphics(g).drawImage(GameCanvas.projectileImage, drawX - spriteOffset, drawY - cut, 0, DirectGraphics.ROTATE_90);
                        } else
                        {
                            DirectUtils.getDirectGraphics(g).drawImage(GameCanvas.projectileImage, (drawX - 475) + spriteOffset, drawY - cut, 0, DirectGraphics.ROTATE_270);
                        }
                    } else
                    {
                        DirectUtils.getDirectGraphics(g).drawImage(GameCanvas.projectileImage, drawX, (drawY - spriteOffset) - cut, 0, DirectGraphics.FLIP_HORIZONTAL);
                    }
                }
            }
        }
    }
	
    /**
     * Values run from -1 (idle) to 32, and each nonnegative value indexes the static tables below.
     */
    public byte state;
    // Positions and speeds are fixed point with 8 fractional bits
    public int xFixed;
    public int yFixed;
    /**
     * Homing shots use these for their last two turning points. The floater uses lastY and olderY
     * as its lower and upper bounds.
     */
    public int lastX;
    public int lastY;
    public int olderX;
    public int olderY;
    /**
     * The floater reuses this as its pause counter.
     */
    public int xSpeed;
    public int ySpeed;
    /**
     * Holds either the animation frame or a tick counter, depending on the state.
     */
    public byte frame;
    /**
     * The beam start is offset from the position by this amount.
     */
    public int halfWidth;
    public int phase;
    private boolean dead;
    private short targetIndex;
    public byte variant;
    public int margin;
    /**
     * These are shared by all instances and are refreshed by every constructor call.
     */
    private static byte tileWidth;
    private static byte tileHeight;
    private static short screenWidth;
    private static short screenHeight;
    private static short viewTop;
    private GameCanvas game;
    /**
     * Per-state table with 33 entries covering states 0 to 32, like the other tables here.
     */
    static final byte damage[] = {1, 2, 4, 0, 0, 0, 0, 0, 0, 12, 12, 12, 
        1, 2, 3, 1, 2, 2, 0, 0, 0, 3, 5, 6, 
        6, 11, 17, 4, 7, 10, 0, 0, 0
    };
    static final byte reach[] = {3, 3, 3, 3, 3, 3, 3, 3, 3, 0, 0, 0, 
        3, 3, 3, 0, 0, 0, 3, 3, 3, 45, 65, 65, 
        15, 15, 30, 15, 15, 15, 0, 12, 10
    };
    static final byte bottomOffsets[] = {3, 3, 3, 3, 3, 3, 3, 3, 3, 0, 0, 0, 
        3, 3, 3, 0, 0, 0, 3, 3, 3, 45, 65, 65, 
        15, 15, 30, 15, 15, 15, 0, 12, 10
    };
    /**
     * Pixels per tick, shifted into fixed point by seekTarget.
     */
    static final byte moveSpeeds[] = {10, 16, 16, 5, 5, 5, 8, 8, 8, 1, 1, 1, 
        4, 4, 4, 1, 1, 1, 8, 8, 8, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 6, 10
    };
    private static short typeIndices[] = {
        13, 14, 15, 22, 23, 24, 19, 20, 21, -1, -1, -1, 
        -1, -1, -1, -1, -1, -1, 16, 17, 18, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, -1, -1
    };
    /**
     * In 8-fractional-bit fixed point, these are 18 px and 8 px.
     */
    static short fireOffsetX = 4608;
    static short fireOffsetY = 2048;

}
