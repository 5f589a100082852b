/*
 * Checks combat through the live canvas. Each test starts from Emulator.newGame and places the
 * player, usually beside a single enemy from Emulator.onlyEnemy. It then presses keys or adds
 * sprites, ticks, and reads public fields of GameCanvas, Enemy, Player2 and Sprite2. Tiles are 44
 * pixels wide, so column c starts at c * 44, and posFixed and xFixed hold pixels shifted left by
 * 8. Statics such as GameCanvas.killCount and GameCanvas.invincible outlive a test, so counts are
 * compared against a baseline and flags are reset at once.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Enemies, melee, spin, stomp, switches, blocks, weapons, pickups and being hurt. */
public class CombatTest {
	@Test
	public void enemiesWalkTurnFallAndRecover() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		// Keeps the player at column 14, far from the enemy placed in column 1.
		Emulator.stand(canvas, 14 * 44);
		// Room 1: the hazard in column 4 is a wall, the room's left side an edge.
		Enemy e = Emulator.onlyEnemy(canvas, 1, 0, 1);
		// The enemy starts out walking left at one pixel per tick.
		int x = e.getBodyX();
		Emulator.ticks(canvas, 1);
		assertEquals(x - 1, e.getBodyX());
		Emulator.ticks(canvas, 70);
		assertTrue("turned at the edge", e.getBodyX() > 20);
		Emulator.ticks(canvas, 150);
		// boxOffsetX[0] is 12, half the 24 pixel box, so bodyX + 12 is the box's right edge, which
		// must stay short of column 4's left side at 176.
		assertTrue("turned at the wall", e.getBodyX() + PickupData.boxOffsetX[0] < 4 * 44);
		// Lifting the enemy to row 12 leaves it over open air; the next tick gives direction 2,
		// and once it has landed on the floor row at y 748 it is back to direction 1.
		e.tileRow = 12;
		Emulator.ticks(canvas, 1);
		assertEquals(2, e.direction);
		Emulator.ticks(canvas, 60);
		assertEquals(1, e.direction);
		assertEquals((Level.rows - 1) * 44, e.getBodyY());
		x = e.getBodyX();
		// With knockback 5 and direction 4 the enemy slides right while knockback runs down to 0
		// over five ticks, and the tick after that restores direction 1.
		e.knockback = 5;
		e.setDirection((byte) 4);
		e.hurtTicks = 0;
		Emulator.ticks(canvas, 5);
		assertTrue(e.getBodyX() > x);
		assertEquals(0, e.knockback);
		assertEquals(4, e.direction);
		Emulator.ticks(canvas, 1);
		assertEquals(1, e.direction);
	}

	@Test
	public void meleeHurtsKnocksBackAndKills() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		Enemy e = Emulator.onlyEnemy(canvas, 1, 1, 6);
		Emulator.stand(canvas, e.getBodyX() - 30);
		// The hit lands on the key press itself, before any tick: three points off the type's hit
		// points, knockback 10 and direction 4.
		canvas.keyPressed(-5);
		assertEquals(Enemy.hitPoints[1] - 3, e.state);
		assertEquals(10, e.knockback);
		assertEquals(4, e.direction);
		canvas.keyReleased(-5);
		// With three hit points left, the next three-point hit kills; the enemy is turned and put
		// 30 pixels right of the player, in fixed point.
		e.state = 3;
		e.setDirection((byte) 1);
		e.posFixed = canvas.player.posFixed + (30 << 8);
		// killCount is static and carries over from earlier tests, so only its increase by one is
		// checked.
		int kills = GameCanvas.killCount;
		canvas.player.setDirection((byte) 0);
		canvas.keyPressed(-5);
		assertEquals(5, e.direction);
		assertEquals(kills + 1, GameCanvas.killCount);
		assertEquals(2, canvas.comboMultiplier);
		// After the kill, the pickup slots holding type 0 must number dropCounts[1], which is 3;
		// the scan covers the first 12 slots.
		int drops = 0;
		for (int i = 0; i < 12; i++) {
			drops += canvas.pickupTypes[i] == 0 ? 1 : 0;
		}
		assertEquals(PickupData.dropCounts[1], drops);
		// Eight ticks later the dead enemy has facing -1, the same value Emulator uses to switch
		// enemies off.
		Emulator.ticks(canvas, 8);
		assertEquals(-1, e.facing);
		// Reloading room 1 brings enemy 1 back with facing 1 but keeps enemy 0 off.
		canvas.reloadRoom(0, 1);
		assertEquals("a dead enemy stays dead", -1, canvas.enemies[0].facing);
		assertEquals(1, canvas.enemies[1].facing);
	}

	@Test
	public void switchesClearTheirBits() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		canvas.reloadRoom(0, 1);
		// At 306 pixels the player is two short of column 7, whose floor tile is the first switch.
		Emulator.stand(canvas, 7 * 44 - 2);
		canvas.keyPressed(-5);
		canvas.keyReleased(-5);
		// ~4 leaves every bit set but bit 2; the second switch also clears bit 0, giving ~5.
		assertEquals(~4, canvas.switchFlags);
		assertTrue(canvas.hintVisible);
		assertSame(GameCanvas.hintTexts[33], canvas.hintText);
		// 32 ticks without a key are enough for the hint box to close.
		Emulator.ticks(canvas, 32);
		assertFalse("the box closes by itself", canvas.hintVisible);
		// At 86 pixels the player is two short of column 2, the second switch.
		Emulator.stand(canvas, 2 * 44 - 2);
		canvas.player.setDirection((byte) 0);
		canvas.keyPressed(-5);
		assertEquals(~5, canvas.switchFlags);
		assertEquals("used switches are gone", 0, canvas.level.getTile(2, Level.rows - 1));
		assertEquals(0, canvas.level.getTile(7, Level.rows - 1));
		assertEquals(-1, canvas.blockColumns[0]);
	}

	@Test
	public void meleeBreaksBlocksAhead() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		// At 269 pixels, 5 into column 6, the attack reaches the block in column 7.
		Emulator.stand(canvas, 6 * 44 + 5);
		canvas.keyPressed(-5);
		assertEquals(0, canvas.level.getTile(7, Level.rows - 1));
		// Passable as well, so the column's bit in Level.columnMasks was cleared, not just the
		// tile.
		assertTrue(canvas.level.isPassable(7, Level.rows - 1));
		boolean blast = false;
		// Some sprite must be in state 30, the burst, and pickup slot 0 must hold type 3.
		for (int i = 0; i < canvas.sprites.length; i++) {
			blast |= canvas.sprites[i].state == 30;
		}
		assertTrue(blast);
		assertEquals(3, canvas.pickupTypes[0]);
	}

	@Test
	public void spinAttackHitsEachEnemyOnce() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		Enemy e = Emulator.onlyEnemy(canvas, 1, 1, 6);
		// The enemy stands 22 pixels ahead; key -1 jumps, and key -2 pressed in the air starts the
		// spin, direction 14.
		Emulator.stand(canvas, e.getBodyX() - 22);
		canvas.keyPressed(-1);
		Emulator.ticks(canvas, 3);
		canvas.keyPressed(-2);
		assertEquals(14, canvas.player.direction);
		int hits = 0;
		// On every tick of the spin the enemy is put back 22 pixels ahead so it stays in reach,
		// yet its hit points must drop only once before he lands with jumpState -1 and direction
		// 4.
		for (int i = 0; i < 40 && canvas.player.jumpState != -1; i++) {
			int hp = e.state;
			Emulator.ticks(canvas, 1);
			hits += e.state < hp ? 1 : 0;
			e.posFixed = canvas.player.posFixed + (22 << 8);
		}
		assertEquals(1, hits);
		assertEquals(4, canvas.player.direction);
	}

	/** Drops the player onto enemy e from just above it, dx pixels to its right. */
	private static void dropOnto(GameCanvas canvas, Enemy e, int dx) {
		Emulator.stand(canvas, e.getBodyX() + dx);
		// Row 16, four pixels down, with jumpState 0, leaves him in the air one row above the
		// floor, just over the enemy; one tick brings the contact.
		canvas.player.tileRow = (byte) (Level.rows - 2);
		canvas.player.offsetFixed = 4 << 8;
		canvas.player.jumpState = 0;
		canvas.player.speedX = -768;
		Emulator.ticks(canvas, 1);
	}

	@Test
	public void fallingOntoAnEnemyKnocksItAway() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		Enemy e = Emulator.onlyEnemy(canvas, 1, 1, 7);
		dropOnto(canvas, e, 5);
		// A negative knockback pushes the enemy away; player.state stays 20, the value that a hurt
		// lowers in enemiesAndOrbsHurtThePlayer.
		assertTrue(e.knockback < 0);
		assertEquals(20, canvas.player.state);
		assertEquals("over open floor he drops on", 0, canvas.player.jumpState);
		// Beside the hazard block of column 4 he stands on the enemy instead.
		e.place(1, 3, Level.rows - 1);
		dropOnto(canvas, e, 16);
		assertTrue(e.knockback < 0);
		assertEquals(-1, canvas.player.jumpState);
	}

	@Test
	public void shotsHurtEnemiesInTheirReach() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		Enemy e = Emulator.onlyEnemy(canvas, 1, 1, 8);
		Emulator.stand(canvas, e.getBodyX() - 60);
		// The shift binds after the additions, so y is 768 pixels, 20 below the top of the floor
		// row, in fixed point.
		int y = (Level.rows - 1) * 44 + 20 << 8;
		// The bullet starts 5 pixels left of the hit box, whose left edge is bodyX - 16 for type
		// 1. After one tick it still misses; moved 3 pixels closer, it hits for damage[0] and
		// dies.
		Sprite2 bullet = canvas.addSprite(e.getBodyX() - 16 - 5 << 8, y, 0, true, false, 0, 0);
		Emulator.ticks(canvas, 1);
		assertEquals("a bullet reaches 3 pixels", Enemy.hitPoints[1], e.state);
		bullet.xFixed += 3 << 8;
		Emulator.ticks(canvas, 1);
		assertEquals(Enemy.hitPoints[1] - Sprite2.damage[0], e.state);
		assertFalse(bullet.isAlive());
		// Type 3 starts on the body: it bursts on the first tick without damage, and the explosion
		// it leaves hurts on the next.
		Sprite2 grenade = canvas.addSprite(e.getBodyX() << 8, y, 3, true, false, 0, 0);
		int hp = e.state;
		Emulator.ticks(canvas, 1);
		assertFalse("an explosive bursts on an enemy", grenade.isAlive());
		assertEquals(hp, e.state);
		Emulator.ticks(canvas, 1);
		assertEquals("its explosion hurts", hp - Sprite2.damage[21], e.state);
		Emulator.ticks(canvas, 5);
		// With 12 hit points left, a type 9 sprite added 150 pixels to the left reaches the enemy
		// in one tick and gives direction 5, the value the kill set in
		// meleeHurtsKnocksBackAndKills.
		e.state = 12;
		canvas.addSprite(e.getBodyX() - 150 << 8, y, 9, false, true, 0, 0);
		Emulator.ticks(canvas, 1);
		assertEquals("the fan reaches its band", 5, e.direction);
	}

	@Test
	public void boostsRaiseTheLowestOwnedSkill() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		Player2 player = canvas.player;
		// 0x4C sets bits 2, 3 and 6. Each type 3 pickup, dropped on the player and taken within 3
		// ticks, raises one skill. First skill 3 goes from 3 to 8. With skill 3 at 25, skill 2
		// goes from 5 to 12. With skill 2 at 35 and skill 1 at 95, skill 1 goes to 100 and skill 6
		// stays 0.
		player.abilityFlags = 0x4C;
		player.skillValues[2] = 5;
		player.skillValues[3] = 3;
		Emulator.stand(canvas, 3 * 44);
		canvas.spawnPickup(3 * 44, (Level.rows - 1) * 44, 3);
		Emulator.ticks(canvas, 3);
		assertEquals(3 + 5, player.skillValues[3]);
		player.skillValues[3] = 25;
		canvas.spawnPickup(3 * 44, (Level.rows - 1) * 44, 3);
		Emulator.ticks(canvas, 3);
		assertEquals("the lowest below its cap", 5 + 7, player.skillValues[2]);
		player.skillValues[2] = 35;
		player.skillValues[1] = 95;
		canvas.spawnPickup(3 * 44, (Level.rows - 1) * 44, 3);
		Emulator.ticks(canvas, 3);
		assertEquals("never skill 6; else skill 1, to its cap", 0, player.skillValues[6]);
		assertEquals(100, player.skillValues[1]);
	}

	@Test
	public void skillsCycleAndWeaponsFire() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		Player2 player = canvas.player;
		// Key 51 steps currentSkill through 1 to 7 and wraps to 0 on the eighth press.
		for (int skill = 1; skill <= 7; skill++) {
			canvas.keyPressed(51);
			assertEquals(skill, player.currentSkill);
		}
		canvas.keyPressed(51);
		assertEquals(0, player.currentSkill);
		Emulator.stand(canvas, 3 * 44);
		player.currentSkill = 1;
		player.skillValues[1] = 2;
		// Firing skill 1 spends one unit of skillValues[1] and fills sprite slot 0 with a state 0
		// shot.
		canvas.keyPressed(-5);
		assertEquals(1, player.skillValues[1]);
		Sprite2 shot = canvas.sprites[0];
		assertEquals(0, shot.state);
		Emulator.ticks(canvas, 1);
		// After one tick the shot is at 160 pixels: the player's x of 132 plus 28.
		assertEquals(3 * 44 + 18 + 10, shot.xFixed >> 8);
		Emulator.ticks(canvas, 8);
		assertEquals("gone at the wall", -1, shot.state);
		canvas.keyReleased(-5);
		// The shot's slot is free again, so the grenade takes slot 0 and shot now refers to it.
		player.currentSkill = 2;
		player.skillValues[2] = 1;
		canvas.keyPressed(-5);
		int y = shot.yFixed;
		Emulator.ticks(canvas, 1);
		assertEquals(3, shot.state);
		assertTrue("a grenade starts upward", shot.yFixed < y);
		boolean burst = false;
		// Over 30 ticks some sprite must reach state 21, the explosion; afterwards slots 0 and 1
		// are both empty, -1.
		for (int i = 0; i < 30; i++) {
			Emulator.ticks(canvas, 1);
			for (int n = 0; n < canvas.sprites.length; n++) {
				burst |= canvas.sprites[n].state == 21;
			}
		}
		assertTrue(burst);
		assertEquals("the explosion ended", -1, canvas.sprites[0].state);
		assertEquals(-1, canvas.sprites[1].state);
	}

	@Test
	public void homingShotsClearTile34() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		// With the only enemy switched off, a skill 5 shot fired from column 11 must clear the
		// floor tile of column 13 within 20 ticks, both in the tiles and in columnMasks.
		Emulator.onlyEnemy(canvas, 1, 1, 6).facing = -1;
		Emulator.stand(canvas, 11 * 44);
		canvas.player.currentSkill = 5;
		canvas.player.skillValues[5] = 1;
		canvas.keyPressed(-5);
		Emulator.ticks(canvas, 20);
		assertEquals(0, canvas.level.getTile(13, Level.rows - 1));
		assertTrue(canvas.level.isPassable(13, Level.rows - 1));
	}

	@Test
	public void pickupsFlyToThePlayer() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		Emulator.stand(canvas, 3 * 44);
		// A type 0 pickup 60 pixels ahead flies to the player within 20 ticks; with
		// comboMultiplier 3 the score reads 30 and the slot is -1 again.
		canvas.comboMultiplier = 3;
		canvas.spawnPickup(3 * 44 + 60, (Level.rows - 1) * 44, 0);
		Emulator.ticks(canvas, 20);
		assertEquals(-1, canvas.pickupTypes[0]);
		assertEquals(30, canvas.score);
		// A type 2 pickup brings state from 18 back to 20, and a type 3 pickup leaves
		// skillValues[1] at 15.
		canvas.player.state = 18;
		canvas.spawnPickup(3 * 44 + 60, (Level.rows - 1) * 44, 2);
		Emulator.ticks(canvas, 20);
		assertEquals(20, canvas.player.state);
		canvas.spawnPickup(3 * 44 + 60, (Level.rows - 1) * 44, 3);
		Emulator.ticks(canvas, 20);
		assertEquals(15, canvas.player.skillValues[1]);
	}

	@Test
	public void enemiesAndOrbsHurtThePlayer() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		Enemy e = Emulator.onlyEnemy(canvas, 1, 1, 7);
		// Ten pixels from the enemy, one tick of contact gives state 18, direction 9, blinking,
		// hitCooldown 10 and push direction -3; with the enemy off, 30 ticks later
		// getPushDirection is -1.
		Emulator.stand(canvas, e.getBodyX() - 10);
		Emulator.ticks(canvas, 1);
		Player2 player = canvas.player;
		assertEquals(18, player.state);
		assertEquals(9, player.direction);
		assertTrue(player.blinkTick > 0);
		assertEquals(10, player.hitCooldown);
		assertEquals(-3, canvas.getPushDirection());
		e.facing = -1;
		Emulator.ticks(canvas, 30);
		assertEquals(-1, canvas.getPushDirection());
		// An orb of type 31 at the player's body takes state down two more, dies, and leaves no
		// state 30 burst.
		Sprite2 orb = canvas.addSprite(player.posFixed, player.getPixelY() + 20 << 8, 31, true, false, 0, 0);
		Emulator.ticks(canvas, 1);
		assertEquals(16, player.state);
		assertFalse(orb.isAlive());
		for (int i = 0; i < canvas.sprites.length; i++) {
			assertNotEquals("no burst on a hit", 30, canvas.sprites[i].state);
		}
		// At 174 pixels, two short of column 4 and moving right, the orb meets the hazard's side
		// and sprite slot 1 becomes the burst.
		orb = canvas.addSprite(4 * 44 - 2 << 8, (Level.rows - 1) * 44 + 20 << 8, 31, true, false, 0, 0);
		orb.xSpeed = 768;
		Emulator.ticks(canvas, 1);
		assertEquals("bursts at the hazard's side", 30, canvas.sprites[1].state);
		Emulator.ticks(canvas, 30);
		// invincible is static, so it is cleared right after the tick, before any assert can fail;
		// the contact still sets direction 9, but state stays 16.
		GameCanvas.invincible = true;
		e.place(1, 7, Level.rows - 1);
		Emulator.stand(canvas, e.getBodyX() - 10);
		Emulator.ticks(canvas, 1);
		GameCanvas.invincible = false;
		assertEquals(16, player.state);
		assertEquals(9, player.direction);
	}
}
