/*
 * Plays levels 0 and 1 through key presses on the running GameView and waits on the live game
 * thread rather than stepping the engine. Each test starts its own game from the main menu through
 * Emulator.newGame, mostly through play(), which also closes the intro text. The player is moved
 * with Emulator.place instead of by walking. Conditions are polled with waitFor because movement,
 * shots and screens change on the game thread. The positive key codes are the MIDP keypad codes:
 * 50 '2', 53 '5', 54 '6', 56 '8', 42 '*' and 35 '#'.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of a level, played with keys from the main menu's New game.
 */
public class PlayTest {

	static GameView view;

	@BeforeClass
	public static void start() throws Exception {
		view = Emulator.start();
	}

	static Creature player() {
		return GameEngine.player;
	}

	static Creature enemy() throws Exception {
		return ((Creature[]) Emulator.get(GameView.gameEngine, "enemies"))[0];
	}

	static long score() throws Exception {
		return (Long) Emulator.get(GameView.gameEngine, "score");
	}

	/**
	 * Results and score rows hold plain String values, so the label can be cast directly.
	 */
	static String row(int i) throws Exception {
		return (String) ((Item) Emulator.screen().items.elementAt(i)).value;
	}

	/** Starts level 0 and closes its intro text. */
	static GameEngine play() throws Exception {
		GameEngine engine = Emulator.newGame();
		Emulator.keys(-5);
		Emulator.waitFor("intro closed", () -> engine.messageLines == null);
		return engine;
	}

	@Test
	public void newGameLoadsLevelWithPlayerEnemyAndGameBar() throws Exception {
		Emulator.toMainMenu();
		Emulator.choose(0);
		// Right after New game, row 1 of the current screen is the shared progressItem, which
		// reads 100 once level 0 plays.
		assertSame(view.progressItem, Emulator.screen().items.elementAt(1));
		Emulator.waitFor("level 0", () -> Emulator.playing() && GameEngine.player != null);
		assertEquals(100, ((byte[]) view.progressItem.value)[0]);
		assertTrue(player().visible && player().active);
		assertTrue(enemy().visible && enemy().active);
		assertEquals(0, Emulator.get(GameView.gameEngine, "levelIndex"));
		Emulator.paint();
	}

	@Test
	public void introTextPagesAndSelectClosesIt() throws Exception {
		GameEngine engine = Emulator.newGame();
		int x = player().x;
		// While the intro text is up, up and '6' leave the text open and the player in place;
		// select closes it.
		Emulator.keys(-1, 54);
		Thread.sleep(300);
		assertNotNull(engine.messageLines);
		assertEquals(x, player().x);
		Emulator.paint();
		Emulator.keys(-5);
		Emulator.waitFor("text closed", () -> engine.messageLines == null);
	}

	@Test
	public void walkTurnStopCrouchAndStand() throws Exception {
		GameEngine engine = play();
		int x = player().x;
		// Holding '6' walks right until 20 pixels are gained, and the camera follows to more than
		// 44 pixels past the start. After release, the player stops and stays put. Holding left
		// walks back and sets forcedDirection 3. '8' crouches, with moveState 3 and variant 1, and
		// '2' stands again.
		Emulator.hold(54, "walk right", () -> player().x > x + 20);
		Emulator.waitFor("camera follows", () -> (Integer) Emulator.get(engine, "cameraX") > x + 44);
		Emulator.waitFor("stop", () -> player().velocityX == 0);
		int stopped = player().x;
		Thread.sleep(300);
		assertEquals(stopped, player().x);
		Emulator.hold(-3, "walk left", () -> player().x < stopped - 10);
		assertEquals(3, player().forcedDirection);
		Emulator.waitFor("stop", () -> player().velocityX == 0);
		Emulator.keys(56);
		Emulator.waitFor("crouch", () -> player().moveState == 3 && player().variant == 1 && player().sequenceIndex == -1);
		Emulator.keys(50);
		Emulator.waitFor("stand", () -> player().moveState == 0 && player().variant == 0);
	}

	@Test
	public void climbOverWallLadderAndFallOffPlatform() throws Exception {
		play();
		// '2' at (106, 196) climbs onto the wall to y 180, past x 112. Holding '2' at (182, 196)
		// climbs the ladder with x set to 184, then stands on top at y 116, where the camera
		// follows. Walking right from (340, 116) falls off the platform to moveState 1 and lands
		// at y 196.
		Emulator.place(106, 196);
		Emulator.keys(50);
		Emulator.waitFor("on the wall", () -> player().moveState == 0 && player().y == 180 && player().x > 112);
		Emulator.place(182, 196);
		Emulator.hold(50, "climb the ladder", () -> player().moveState == 0 && player().y < 130);
		assertEquals(184, player().x);
		Emulator.waitFor("stand on top", () -> player().y == 116);
		Emulator.waitFor("camera follows up", () -> (Integer) Emulator.get(GameView.gameEngine, "cameraY") == 116);
		Emulator.place(340, 116);
		Emulator.hold(54, "fall", () -> player().moveState == 1);
		Emulator.waitFor("land", () -> player().moveState == 0 && player().y == 196);
	}

	@Test
	public void fireCountsAmmoAndSlotsChange() throws Exception {
		GameEngine engine = play();
		// '5' fires a shot tagged with the player and flying right, so ammo goes from 30 to 29.
		// '#' moves to slot 1, which holds 10, and '*' moves to slot 2. '#' from slot 2 wraps to
		// 0, where the 29 was kept in slotAmmo[0].
		Emulator.keys(53);
		Emulator.waitFor("shot flies", () -> {
			for (Sprite shot : GameEngine.shots) {
				if (shot.visible && shot.tag == player() && shot.velocityX > 0) {
					return true;
				}
			}
			return false;
		});
		assertEquals(29, player().ammo);
		Emulator.keys(35);
		Emulator.waitFor("slot 1", () -> player().activeSlot == 1);
		assertEquals(10, player().ammo);
		Emulator.keys(42);
		Emulator.waitFor("slot 2", () -> player().activeSlot == 2);
		Emulator.keys(35);
		Emulator.waitFor("slot 0", () -> player().activeSlot == 0);
		assertEquals(29, player().ammo);
		assertEquals(29, engine.slotAmmo[0]);
	}

	@Test
	public void enemyPatrolsShootsHurtsAndDies() throws Exception {
		play();
		// The enemy patrols between x 360 and 520. At x 320 and facing direction 1, the player is
		// shot and blinks. Health 1 makes the next hit cost a life, after which the player returns
		// with invulnTimer running. '5' is pressed every 100 ms until the enemy is down, for a
		// score of 100.
		Creature enemy = enemy();
		int x = enemy.x;
		Emulator.waitFor("patrol", () -> enemy.x != x);
		assertTrue(enemy.x >= 360 && enemy.x <= 520);
		Emulator.place(320, 196);
		player().forcedDirection = 1;
		Emulator.waitFor("enemy shot hurts", () -> player().health < 100);
		Emulator.waitFor("hurt player blinks", () -> player().blinkFrames > 0);
		player().health = 1;
		Emulator.waitFor("life lost", () -> player().lives == 2);
		Emulator.waitFor("back, blinking", () -> (Integer) Emulator.get(GameView.gameEngine, "invulnTimer") > 0
				&& player().active && player().visible);
		Emulator.waitFor("enemy shot down", () -> {
			Emulator.keys(53);
			Thread.sleep(100);
			return enemy.lives == 0;
		});
		Emulator.waitFor("enemy gone", () -> !enemy.visible);
		assertEquals(100, score());
	}

	@Test
	public void tileScriptsAddBonusAndEndTheLevel() throws Exception {
		play();
		// The tile at (264, 116) runs the bonus script for 500 points, and (604, 196) ends the
		// level with texts[12] on results row 2.
		Emulator.place(264, 116);
		Emulator.waitFor("bonus", () -> score() == 500);
		Emulator.place(604, 196);
		Emulator.waitFor("results", () -> !Emulator.playing());
		assertEquals(GameView.texts[12], row(2));
	}

	@Test
	public void resultsContinueCarriesOverAndLastLevelEntersScores() throws Exception {
		play();
		// A shot first takes ammo to 29, and lives and health are set to 2 and 60 so the
		// carry-over can be seen. The score is read from row 3 after its first space.
		Emulator.keys(53);
		Emulator.waitFor("shot", () -> player().ammo == 29);
		player().lives = 2;
		player().health = 60;
		Emulator.place(604, 196);
		Emulator.waitFor("results", () -> !Emulator.playing());
		assertEquals("Level:", row(0));
		assertEquals(GameView.texts[11] + " 0", row(1));
		assertTrue(row(3).startsWith(GameView.texts[29] + ": "));
		assertEquals(GameView.texts[30] + ": 0", row(4));
		assertTrue(row(5).startsWith(GameView.texts[16] + ": 0:"));
		long score = Long.parseLong(row(3).substring(row(3).indexOf(' ') + 1));
		assertEquals(view.continueItem, Emulator.screen().leftItem);

		// The left soft continueItem starts level 1 with lives, health, ammo and score unchanged.
		Emulator.keys(-6);
		Emulator.waitFor("level 1", () -> Emulator.playing() && GameEngine.player != null
				&& (Integer) Emulator.get(GameView.gameEngine, "levelIndex") == 1);
		assertEquals(2, player().lives);
		assertEquals(60, player().health);
		assertEquals(29, player().ammo);
		assertEquals(score, score());

		Emulator.waitFor("level 1 intro", () -> GameView.gameEngine.messageLines != null);
		Emulator.keys(-5);
		Emulator.waitFor("intro closed", () -> GameView.gameEngine.messageLines == null);
		// Level 1 ends at (350, 196) and opens the score table, where the row ending in lastScore
		// is drawn white. Left then shows the results with texts[12], and the record has been
		// written.
		Emulator.place(350, 196);
		Emulator.waitFor("scores", () -> !Emulator.playing());
		ItemList scores = Emulator.screen();
		int rank = 0;
		while (!row(rank).endsWith(" " + Emulator.get(view, "lastScore"))) {
			rank++;
		}
		assertEquals(0xFFFFFF, ((Item) scores.items.elementAt(rank)).color);
		Emulator.keys(-6);
		assertEquals(GameView.texts[12], row(2));
		assertNotNull(RecordStore.openRecordStore("s", false).getRecord(1));
	}

	@Test
	public void restartReplaysLevelAfterLosing() throws Exception {
		play();
		// With one life and 1 health, standing at x 330 lets the enemy's shot end the game, which
		// also clears gameEngine.
		player().lives = 1;
		player().health = 1;
		Emulator.place(330, 196);
		Emulator.waitFor("lost", () -> !Emulator.playing() && GameView.gameEngine == null);
		// A lost game enters the score table first; its left key leads to the results.
		if (Emulator.screen().leftItem.type == 5) {
			Emulator.keys(-6);
		}
		assertEquals(GameView.texts[13], row(2));
		// On the results after a loss, the left soft item is backItem, and pressing it replays
		// level 0.
		assertEquals(view.backItem, Emulator.screen().leftItem);
		Emulator.keys(-6);
		Emulator.waitFor("replay", () -> Emulator.playing() && GameEngine.player != null);
		assertEquals(0, Emulator.get(GameView.gameEngine, "levelIndex"));
	}

	@Test
	public void inGameMenuPausesResumesAndQuits() throws Exception {
		GameEngine engine = play();
		// Left soft opens menuScreen and pauses, and right resumes. hideNotify pauses the game and
		// shows the menu the same way, and row 3 quits to the main menu and drops the engine.
		Emulator.keys(-6);
		assertSame(view.menuScreen, Emulator.screen());
		assertTrue((Boolean) Emulator.get(engine, "paused"));
		Emulator.keys(-7);
		assertTrue(Emulator.playing());
		Emulator.waitFor("resumed", () -> !(Boolean) Emulator.get(engine, "paused"));
		view.hideNotify();
		assertSame(view.menuScreen, Emulator.screen());
		assertTrue((Boolean) Emulator.get(engine, "paused"));
		Emulator.choose(3);
		assertSame(view.mainScreen, Emulator.screen());
		assertNull(GameView.gameEngine);
	}

	@Test
	public void levelThatFailsToLoadFreesTheEngineForTheNextGame() throws Exception {
		Emulator.toMainMenu();
		// Only the first 40 bytes of level "/0" are given, so loading fails. The game thread has
		// to end within 5 seconds with the game inactive, and a normal play() afterwards shows the
		// engine was freed.
		byte[] level = GameView.class.getResourceAsStream("/0").readAllBytes();
		// Cut inside the tile map, before the shot table is made.
		GameView.gameEngine = new GameEngine(view);
		GameView.gameEngine.startGame(new DataInputStream(new ByteArrayInputStream(level, 0, 40)), "Level", 0);
		Thread thread = (Thread) Emulator.get(GameView.gameEngine, "gameThread");
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertFalse(GameEngine.gameActive);
		assertFalse(Emulator.playing());
		play();
	}
}
