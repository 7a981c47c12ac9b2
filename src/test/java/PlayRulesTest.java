/*
 * Checks the engine's rules on a freshly started level 0 by calling GameEngine, TileMap, Creature
 * and Sprite methods directly instead of waiting on the game loop. Before each test a new game is
 * started from the main menu and paused, and the test waits briefly before changing any state.
 * Scripts are injected into GameEngine.scriptData slot 2, started with startScript and stepped one
 * call at a time with runScript. Private members are reached by reflection. TileMap is tested on a
 * small map written byte by byte in the format load reads.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under a level: script commands, TileMap, damage and death, slots and scoring. The
 * engine is paused so the test alone moves it.
 */
public class PlayRulesTest {

	/**
	 * Set again before each test, so it always refers to the engine of the game that pausedLevel
	 * just started.
	 */
	static GameEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Before
	public void pausedLevel() throws Exception {
		engine = Emulator.newGame();
		engine.pause();
		Thread.sleep(200);
	}

	static long score() throws Exception {
		return (Long) Emulator.get(engine, "score");
	}

	/** Puts a script in slot 2 and starts it: repeat limit, then commands. */
	static short[] script(Object param, int... data) {
		// The first three shorts stay zero and the data begins at index 3, so data[0], the repeat
		// limit, is the fourth short.
		short[] script = new short[3 + data.length];
		for (int i = 0; i < data.length; i++) {
			script[3 + i] = (short) data[i];
		}
		GameEngine.scriptData[2] = script;
		GameEngine.startScript(2, param);
		return script;
	}

	@Test
	public void everyCommandTakesExactlyItsArguments() throws Exception {
		// The script runs once with option 16 on and once with it off; finally sets the option
		// again so later tests see it on.
		for (boolean story : new boolean[] { true, false }) {
			GMIDlet.setOption(16, story);
			try {
				runCommands();
			} finally {
				GMIDlet.setOption(16, true);
			}
		}
	}

	/** Runs a script of every command but those that need blocks or hazards, then a last one. */
	static void runCommands() throws Exception {
		{
			// Counts are taken before the script runs so that only its effects are compared.
			// Running it to the end needs every command to take exactly its own arguments: one
			// that reads too many or too few shifts every command after it, and then the final
			// "13, 0, 7" is either lost or the script is still running after ten calls.
			long score = score();
			int lives = GameEngine.player.lives;
			GameEngine.player.health = 50;
			short[] s = script(new short[] { 3, 2 }, 1,
					0, 0, 100, 50, 0, // camera to (100, 50) at once
					1, 0, 3, 2, 0, 3, 0, // camera back to the player, keys off and on
					4, 0, 0, 5, 0, 0, 10, 10, // start script 0, spawn enemy 0 (already out)
					6, 0, 0, 1, // text 0, scrolling
					8, 0, 1, 1, 1, 9, 0, 1, // tile (1, 1) = 4, tile at (3, 2) = 4
					11, 0, 1, 12, 0, 1, 2, 13, 0, 100, // a life, two shots in slot 1, 100 points
					14, 0, 0, 0, 1, 0, 1, 1, // tiles (0, 0) and (1, 0)
					17, 0, 5, 18, 0, 0, 0, 1, 0, 1, 1, // health, tiles right of (3, 2)
					13, 0, 7);
			for (int call = 0; call < 10 && GameEngine.isScriptRunning(s); call++) {
				engine.runScript(2);
			}
			// The two point commands give 100 + 7 = 107. The life command adds one life, health
			// goes from 50 to 55, and slot 1 goes from 10 to 12.
			assertEquals(score + 107, score());
			assertEquals(lives + 1, GameEngine.player.lives);
			assertEquals(55, GameEngine.player.health);
			assertEquals(12, engine.slotAmmo[1]);
			assertFalse(GameEngine.isScriptRunning(s));
			// Slot 1 is set back to 10 so the second pass, with option 16 changed, checks the same
			// numbers.
			engine.slotAmmo[1] = 10;
		}
	}

	@Test
	public void waitsDelayTheNextCommandAndRepeatsRunTheScriptAgain() throws Exception {
		long score = score();
		// The middle number of "13, 2, 1" delays the next command: the first call adds its 1
		// point, the second call adds nothing, and the third runs "13, 0, 10", for 11 in total.
		script(null, 1, 13, 2, 1, 13, 0, 10);
		engine.runScript(2);
		assertEquals(score + 1, score());
		engine.runScript(2);
		assertEquals(score + 1, score());
		engine.runScript(2);
		assertEquals(score + 11, score());

		// A repeat limit of 2 runs the whole script twice within one call, adding 200 for 211 in
		// total, and then the script has ended. A limit of 0 never ends: ten calls add 10 * 1000,
		// giving 10211, and the script is still running.
		short[] twice = script(null, 2, 13, 0, 100);
		engine.runScript(2);
		assertEquals(score + 211, score());
		assertFalse(GameEngine.isScriptRunning(twice));

		short[] forever = script(null, 0, 13, 1, 1000);
		for (int i = 0; i < 10; i++) {
			engine.runScript(2);
		}
		assertEquals(score + 10211, score());
		assertTrue(GameEngine.isScriptRunning(forever));
	}

	static TileMap map() throws Exception {
		// The map is 4 columns by 3 rows of 8 pixel tiles, so it is 32 by 24 pixels. Its rows of
		// types are 0 0 2 0, 0 4 2 0 and 1 1 3 1: a ladder in column 2 above a platform, a solid
		// bottom row, and type 4 at (1, 1) carrying script 2.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(4);
		out.writeShort(3);
		out.writeByte(8);
		out.writeByte(4);
		out.writeShort(5);
		out.write(new byte[] { 0, -1, 1, -1, 0x20, -1, 0x10, -1, 0, 2 }); // empty, solid, ladder, platform, script 2
		out.write(new byte[] { 0, 0, 2, 0, 0, 4, 2, 0, 1, 1, 3, 1 });
		TileMap map = new TileMap(32, 24);
		map.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return map;
	}

	static Sprite box(int x, int y) {
		Sprite sprite = new Sprite();
		sprite.frameData = new byte[][] { { 0, 2, 2, 2, 3 } };
		sprite.x = x;
		sprite.y = y;
		return sprite;
	}

	@Test
	public void tileMapFlagsCollisionsLaddersAndLineOfSight() throws Exception {
		TileMap map = map();
		assertEquals(32, map.mapWidth);
		assertEquals(24, map.mapHeight);
		// Pixel (17, 3) is column 2, row 0, the ladder, and (0, 23) is column 0, row 2, solid.
		// floorDiv maps x = -1 to column -1, outside the map, so it gives 0 rather than column 0's
		// flags; y = 30 is row 3, also outside.
		assertEquals(0x20, map.getFlags(17, 3));
		assertEquals(1, map.getFlags(0, 23));
		assertEquals(0, map.getFlags(-1, 23));
		assertEquals(0, map.getFlags(8, 30));
		// The box around (16, 14) spans rows 1 and 2 near column 2, so it ORs the ladder, the
		// platform below it and the solid tiles of row 2. The box around (4, 4) covers only empty
		// tiles.
		assertEquals(1 | 0x10 | 0x20, map.checkCollision(box(16, 14), true));
		assertEquals(0, map.checkCollision(box(4, 4), true));
		// Pixel (17, 12) is on the ladder in column 2, whose middle is 2 * 8 + 4 = 20.
		assertEquals(20, map.findLadderX(17, 12));
		assertEquals(Integer.MAX_VALUE, map.findLadderX(4, 4));
		// The horizontal line at y = 4 crosses only row 0, which has no solid tile. When any flag
		// counts, the ladder is the first flag it meets. The vertical line at x = 4 reaches the
		// solid tile of column 0 at y = 16.
		assertEquals(0, map.checkLine(0, 4, 31, 4, true));
		assertEquals(1, map.checkLine(4, 4, 4, 20, true) & 1);
		assertEquals(0x20, map.checkLine(0, 4, 31, 4, false));
		map.setTile(0, 0, 1);
		// (9, 9) lies outside the 4 by 3 grid, so setTile ignores it, while (0, 0) becomes solid.
		map.setTile(9, 9, 1);
		assertEquals(1, map.getFlags(0, 0));
	}

	@Test
	public void touchingAScriptTileStartsItOnlyForThePlayer() throws Exception {
		TileMap map = map();
		// Index 3 is the repeat limit of 1, followed by "13, 0, 1". The box at (12, 12) stands on
		// type 4 at column 1, row 1. A sprite other than map.player, and the player checked with
		// test set, leave the script stopped. Only the real check starts it, with (1, 1) as its
		// values.
		GameEngine.scriptData[2] = new short[] { 0, 0, 0, 1, 13, 0, 1 };
		Sprite other = box(12, 12);
		map.checkCollision(other, false);
		assertFalse(GameEngine.isScriptRunning(GameEngine.scriptData[2]));
		Creature player = new Creature();
		player.frameData = other.frameData;
		player.x = 12;
		player.y = 12;
		map.player = player;
		map.checkCollision(player, true);
		assertFalse(GameEngine.isScriptRunning(GameEngine.scriptData[2]));
		map.checkCollision(player, false);
		assertTrue(GameEngine.isScriptRunning(GameEngine.scriptData[2]));
		assertArrayEquals(new short[] { 1, 1 }, (short[]) GameEngine.scriptValues[2]);
	}

	static void damage(Creature actor, int power) throws Exception {
		// damageActor is private, so it is called through reflection.
		Method method = GameEngine.class.getDeclaredMethod("damageActor", Creature.class, int.class);
		method.setAccessible(true);
		method.invoke(engine, actor, power);
	}

	@Test
	public void damageHurtsThenCostsALifeThenKills() throws Exception {
		Creature player = GameEngine.player;
		// A hit of 20 leaves 80 health and sets sequence 15, which is cleared so the next hit can
		// set its own. A hit of 100 costs a life instead, refilling health to 100 with sequence
		// 16. On the last life, the same hit leaves 0 health and the player dead.
		damage(player, 20);
		assertEquals(80, player.health);
		assertEquals(15, player.sequenceIndex);
		player.applySequence(-1);
		damage(player, 100);
		assertEquals(2, player.lives);
		assertEquals(100, player.health);
		assertEquals(16, player.sequenceIndex);
		player.sequenceIndex = -1;
		player.lives = 1;
		damage(player, 100);
		assertEquals(0, player.health);
		assertFalse(player.isAlive());

		// The first enemy takes two hits of 50: the first leaves 50 with sequence 2, and the
		// second kills it, adding its points to the score and setting sequence 3. With lives at
		// -1, even 500 damage leaves health at 100.
		Creature enemy = ((Creature[]) Emulator.get(engine, "enemies"))[0];
		long score = score();
		damage(enemy, 50);
		assertEquals(50, enemy.health);
		assertEquals(2, enemy.sequenceIndex);
		enemy.sequenceIndex = -1;
		damage(enemy, 50);
		assertEquals(score + enemy.points, score());
		assertEquals(3, enemy.sequenceIndex);
		assertFalse(enemy.isAlive());

		enemy.lives = -1;
		damage(enemy, 500);
		assertEquals(100, enemy.health);
	}

	@Test
	public void slotsSkipEmptyOnesAndWrap() throws Exception {
		Creature player = GameEngine.player;
		// selectNextSlot is private and is called with both flags true. With slot 1 empty, the
		// selection goes from 0 to 2 and takes slot 2's ammo of 5. The next call wraps to 0, and
		// with slots 1 and 2 both empty it stays on 0. refreshSlot, called with the player's ammo
		// at 0, moves to slot 2 and stores the 0 back into slot 0.
		Method next = GameEngine.class.getDeclaredMethod("selectNextSlot", boolean.class, boolean.class);
		next.setAccessible(true);
		engine.slotAmmo[1] = 0;
		next.invoke(engine, true, true);
		assertEquals(2, player.activeSlot);
		assertEquals(5, player.ammo);
		next.invoke(engine, true, true);
		assertEquals(0, player.activeSlot);
		engine.slotAmmo[2] = 0;
		next.invoke(engine, true, true);
		assertEquals(0, player.activeSlot);
		engine.slotAmmo[2] = 5;
		player.ammo = 0;
		GameEngine.refreshSlot();
		assertEquals(2, player.activeSlot);
		assertEquals(0, engine.slotAmmo[0]);
	}

	@Test
	public void timeLeftAddsToTheScoreLessForEachSecond() throws Exception {
		// Moving startTime back 10000 makes ten seconds pass. The level end at (604, 196) then
		// shows a time bonus of 20000 less 200 per second, which is 18000, on results row 3.
		Emulator.set(engine, "startTime", (Integer) Emulator.get(engine, "startTime") - 10000);
		engine.resumeGame();
		Emulator.keys(-5);
		Emulator.waitFor("intro closed", () -> engine.messageLines == null);
		Emulator.place(604, 196);
		Emulator.waitFor("results", () -> !Emulator.playing());
		assertEquals(GameView.texts[29] + ": " + (20000 - 10 * 200), ((Item) Emulator.screen().items.elementAt(3)).value);
	}

	@Test
	public void aNewShotFromAnySlotKeepsThePendingOneAndUnlimitedShotsNeverRunOut() throws Exception {
		Creature player = GameEngine.player;
		player.applySequence(-1);
		// Ammo of -128 in slot 1 stays negative after a shot. lastShotTime is moved far back so
		// the shot is not refused for coming too soon. A second shot is still produced, and the
		// first stays active.
		player.activeSlot = 1;
		player.ammo = -128;
		player.lastShotTime = GameEngine.currentTime - 100000;
		Sprite first = player.shoot(1);
		assertNotNull(first);
		assertTrue(player.ammo < 0);
		player.applySequence(-1);
		player.lastShotTime -= 100000;
		assertNotNull(player.shoot(1));
		assertTrue(first.active);
	}

	@Test
	public void loopingSequenceOfType3Repeats() {
		Sprite sprite = new Sprite();
		// After setSequence(0, false), sequence is the copy that advanceSequence steps. Ten steps
		// leave its index 2 at 5, the value the test expects from a type 3 sequence.
		sprite.frameData = new byte[][] { { 0, 0, 0, 0, 0 } };
		sprite.sequences = new short[][] { { -1, -1, 0, 0, 3, 0, 0, 0, 0, 1, 0, 0 } };
		sprite.setSequence(0, false);
		for (int i = 0; i < 10; i++) {
			sprite.advanceSequence(sprite.sequence);
		}
		assertEquals(5, sprite.sequence[2]);
	}

	@Test
	public void verticalFrameFacingDownMirrorsItsPieces() {
		Emulator.paint();
		Sprite sprite = new Sprite();
		sprite.frameData = new byte[][] { { 3, 0, 0, 0, 0, 0, 0, 2 } };
		sprite.atlas = new byte[] { 0, 0, 4, 4 };
		sprite.active = true;
		sprite.velocityY = 1;
		// The clip is static and shared by every sprite, so it is saved and restored in finally.
		// The test clip covers x from 10 to 29 and y from 10 to 17.
		int[] clip = { Sprite.clipX, Sprite.clipY, Sprite.clipWidth, Sprite.clipHeight };
		Sprite.clipX = 10;
		Sprite.clipY = 10;
		Sprite.clipWidth = 20;
		Sprite.clipHeight = 8;
		try {
			// The piece 2 below the origin lands 2 above it: rows 14 to 17, inside the clip.
			assertTrue(sprite.draw(20, 20));
		} finally {
			Sprite.clipX = clip[0];
			Sprite.clipY = clip[1];
			Sprite.clipWidth = clip[2];
			Sprite.clipHeight = clip[3];
		}
	}
}
