import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as the phone would, and plays it through
 * the canvas's key handlers, holding each key across the 40 ms game ticks.
 */
public class GameCanvasTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	static {
		System.setProperty("java.awt.headless", "true");
	}

	static void startMidlet() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
		Object current = null;
		while (!((current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()) instanceof GameCanvas)) {
			Thread.sleep(10);
		}
		canvas = (GameCanvas) current;
	}

	@Before
	public void toMenu() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() instanceof Main && canvas.screenState != 3) {
			// A test that failed mid-round left the game there: start afresh.
			((Main) MIDletBridge.getCurrentMIDlet()).exit();
		}
		if (!(MIDletBridge.getCurrentMIDlet() instanceof Main)) {
			startMidlet();
		}
		waitFor(3);
	}

	static void waitFor(int state) throws InterruptedException {
		for (int i = 0; i < 1000 && canvas.screenState != state; i++) {
			Thread.sleep(10);
		}
		// The tick that changed the state finishes its work.
		Thread.sleep(20);
		assertEquals(state, canvas.screenState);
	}

	static void press(int key) throws InterruptedException {
		canvas.keyPressed(key);
		Thread.sleep(200);
		canvas.keyReleased(key);
		Thread.sleep(50);
	}

	/**
	 * Holds the key for up to 300 ms while the game is over, pressing it again every 10 ms: the
	 * game-over tick clears a press that comes while it runs, and a press is only new on the
	 * first tick that sees it.
	 */
	static void pressAgainAndAgain(int key) throws InterruptedException {
		for (int i = 0; i < 30 && canvas.screenState == 8; i++) {
			canvas.keyPressed(key);
			Thread.sleep(10);
		}
		canvas.keyReleased(key);
	}

	static void select(String item) throws InterruptedException {
		for (int i = 0; i < canvas.menuItems.length && !canvas.menuItems[canvas.menuIndex].equals(item); i++) {
			press(DOWN);
		}
		assertEquals(item, canvas.menuItems[canvas.menuIndex]);
	}

	static void choose(String item) throws InterruptedException {
		select(item);
		press(FIRE);
	}

	static Object field(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	static int intField(String name) throws Exception {
		return ((Integer) field(name)).intValue();
	}

	/** Starts a round and waits until the intro has walked the player in. */
	static void startRound() throws Exception {
		choose(canvas.strings[0]);
		waitFor(5);
		waitFor(6);
		GameCanvas.timeLeft = 6000;
	}

	static void leaveRound() throws Exception {
		press(SOFT_RIGHT);
		press(SOFT_LEFT);
		waitFor(3);
	}

	/** Holds left or right so that the player's middle moves toward x. */
	static void stepToward(int x) throws Exception {
		int offset = x - 16 - intField("playerX");
		canvas.keyPressed(offset > 3 ? RIGHT : offset < -3 ? LEFT : 0);
	}

	/** Holds the key until the player stands at x, then a few ticks more. */
	static void holdUntilPlayerAt(int key, int x) throws Exception {
		canvas.keyPressed(key);
		for (int i = 0; i < 500 && intField("playerX") != x; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(200);
		canvas.keyReleased(key);
		assertEquals(x, intField("playerX"));
	}

	/** The x of the lowest live item in the named pool that the player did not drop, or 120. */
	static int lowest(String pool) throws Exception {
		boolean[] alive = (boolean[]) field(pool + "Alive");
		int[] xs = (int[]) field(pool + "X");
		int[] ys = (int[]) field(pool + "Y");
		boolean[] dropped = pool.equals("heart") ? (boolean[]) field("heartFromPlayer") : new boolean[4];
		int x = 120;
		int y = -1000;
		for (int i = 0; i < 4; i++) {
			if (alive[i] && !dropped[i] && ys[i] > y) {
				x = xs[i];
				y = ys[i];
			}
		}
		return x;
	}

	static void catchHearts(int count) throws Exception {
		for (int i = 0; i < 1500 && canvas.screenState == 6 && intField("caught") < count; i++) {
			stepToward(lowest("heart"));
			Thread.sleep(40);
		}
		canvas.keyReleased(0);
	}

	@Test
	public void startShowsSplashThenLoadsThenMenu() throws Exception {
		((Main) MIDletBridge.getCurrentMIDlet()).exit();
		startMidlet();
		assertEquals(-127, canvas.screenState);
		waitFor(3);
		assertEquals(28, canvas.loadedCount);
		assertEquals("\u5f00\u59cb", canvas.menuItems[canvas.menuIndex]);
	}

	@Test
	public void menuMovesAndWrapsAtBothEnds() throws Exception {
		while (canvas.menuIndex != 0) {
			press(DOWN);
		}
		press(UP);
		assertEquals(canvas.menuItems.length - 1, canvas.menuIndex);
		press(RIGHT);
		assertEquals(0, canvas.menuIndex);
		press(DOWN);
		assertEquals(1, canvas.menuIndex);
		press(LEFT);
		assertEquals(0, canvas.menuIndex);
	}

	@Test
	public void difficultyIsKeptByLeftSoftKeyAndRestoredByRightOne() throws Exception {
		choose(canvas.strings[28]);
		waitFor(4);
		press(DOWN);
		press(SOFT_LEFT);
		waitFor(3);
		assertEquals(1, intField("difficulty"));
		press(FIRE);
		press(DOWN);
		assertEquals(2, intField("difficulty"));
		press(SOFT_RIGHT);
		waitFor(3);
		assertEquals(1, intField("difficulty"));
		press(FIRE);
		press(UP);
		press(SOFT_LEFT);
		waitFor(3);
		assertEquals(0, intField("difficulty"));
	}

	@Test
	public void soundSettingIsSavedAndPlaysDuringARound() throws Exception {
		choose(canvas.strings[29]);
		waitFor(9);
		press(UP);
		press(SOFT_LEFT);
		waitFor(3);
		assertEquals(1, GameCanvas.loadSoundSetting());
		choose(canvas.strings[0]);
		waitFor(6);
		assertEquals(Player.STARTED, canvas.soundPlayer.player.getState());
		leaveRound();
		assertNull(canvas.soundPlayer.player);
		choose(canvas.strings[29]);
		press(DOWN);
		press(FIRE);
		waitFor(3);
		assertEquals(0, GameCanvas.loadSoundSetting());
	}

	@Test
	public void helpAndAboutOpenTheirImagesAndReturnWithTheBackground() throws Exception {
		String[] items = { canvas.strings[32], canvas.strings[33] };
		// The placeholder colours of help.png and about.png.
		int[] colours = { 0x306080, 0x403080 };
		for (int i = 0; i < 2; i++) {
			choose(items[i]);
			waitFor(13);
			int[] pixel = new int[1];
			canvas.overlayImage.getRGB(pixel, 0, 1, 0, 0, 1, 1);
			assertEquals(colours[i], pixel[0] & 0xffffff);
			assertNull(((Object[]) field("sprites"))[27]);
			press(SOFT_RIGHT);
			waitFor(3);
			assertNull(canvas.overlayImage);
			assertNotNull(((Object[]) field("sprites"))[27]);
		}
	}

	@Test
	public void continueIsOfferedOnceAfterTheQuitQuestionUntilGameOver() throws Exception {
		String continueItem = canvas.strings[34];
		startRound();
		catchHearts(1);
		leaveRound();
		int caught = intField("caught");
		select(continueItem);
		canvas.keyPressed(FIRE);
		waitFor(6);
		assertEquals(caught, intField("caught"));
		assertEquals(1, intField("level"));
		// startRound set 6000; a new round would have 600.
		assertTrue(GameCanvas.timeLeft > 600);
		canvas.keyReleased(FIRE);
		leaveRound();
		assertEquals(continueItem, canvas.menuItems[0]);
		assertEquals(canvas.strings[0], canvas.menuItems[1]);
		choose(continueItem);
		waitFor(6);
		GameCanvas.timeLeft = 1;
		waitFor(8);
		waitFor(3);
		assertEquals(canvas.strings[0], canvas.menuItems[0]);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		choose(canvas.strings[1]);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == canvas.main; i++) {
			Thread.sleep(10);
		}
		assertTrue(MIDletBridge.getCurrentMIDlet() != canvas.main);
	}

	@Test
	public void roundWalksInMovesCatchesAndClearsTheLevel() throws Exception {
		startRound();
		assertEquals(120, intField("playerX"));
		assertEquals(1, intField("level"));
		holdUntilPlayerAt(RIGHT, 176);
		holdUntilPlayerAt(LEFT, 0);
		catchHearts(4);
		waitFor(7);
		waitFor(5);
		assertEquals(2, intField("level"));
		assertEquals(5, intField("goalCount"));
		waitFor(6);
		leaveRound();
	}

	@Test
	public void throwersHitDropsUpToTwoCaughtHearts() throws Exception {
		startRound();
		catchHearts(1);
		while (intField("animState") == 2) {
			// Stunned by an earlier hit, before any heart was caught.
			Thread.sleep(10);
		}
		// caught is read before animState, so a sample taken while animState is not 2 is from
		// before the hit.
		int before = 0;
		for (int i = 0; i < 30000; i++) {
			int caught = intField("caught");
			if (intField("animState") == 2) {
				break;
			}
			before = caught;
			if (i % 20 == 0) {
				stepToward(lowest("enemy"));
			}
			Thread.sleep(2);
		}
		canvas.keyReleased(0);
		Thread.sleep(5);
		assertEquals(2, intField("animState"));
		assertEquals(before - Math.min(before, 2), intField("caught"));
		leaveRound();
	}

	@Test
	public void timeOutEndsTheGameAndALaterKeySkipsTheWait() throws Exception {
		startRound();
		GameCanvas.timeLeft = 1;
		waitFor(8);
		pressAgainAndAgain(FIRE);
		assertEquals(8, canvas.screenState);
		while (intField("timer") >= 30) {
			Thread.sleep(10);
		}
		pressAgainAndAgain(FIRE);
		assertEquals(3, canvas.screenState);
	}

	@Test
	public void pauseStopsPlayUntilAnyKey() throws Exception {
		startRound();
		press(SOFT_LEFT);
		assertTrue(((Boolean) field("overlayShown")).booleanValue());
		int timeLeft = GameCanvas.timeLeft;
		Thread.sleep(300);
		assertEquals(timeLeft, GameCanvas.timeLeft);
		press('1');
		assertFalse(((Boolean) field("overlayShown")).booleanValue());
		canvas.hideNotify();
		assertTrue(((Boolean) field("overlayShown")).booleanValue());
		press(FIRE);
		assertFalse(((Boolean) field("overlayShown")).booleanValue());
		leaveRound();
	}

	@Test
	public void quitQuestionReturnsToPlayOrToMenu() throws Exception {
		startRound();
		press(SOFT_RIGHT);
		assertEquals(12, canvas.screenState);
		press(SOFT_RIGHT);
		assertEquals(6, canvas.screenState);
		leaveRound();
	}
}
