/*
 * Runs a small catch-and-dodge game on a full-screen canvas. The constructor starts a thread that
 * sleeps 40 ms per cycle, counts down timeLeft while play is running, then calls updateGame and
 * asks for a repaint. The int screenState holds the current screen. updateGame reads the latest
 * key from keyCode, advances that screen and switches states. paint draws the matching screen
 * inside a 120-pixel board centred on the display, then draws the soft key icons. paint can also
 * change state: it ends the splash, handles state 2, and through drawPlayer runs the round-intro
 * walk. Layout coordinates use a 240-unit board and are halved when drawn.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is its own Runnable, so the thread started at the end of the constructor runs run()
 * on this object and shares every field with the event thread that calls paint and the key
 * handlers.
 */
public class GameCanvas extends FullCanvas implements Runnable{
	final int cellSize = 40;
	final long pauseMillis = 100;
	final int keySoftLeft = -6;
	final int keySoftRight = -7;
	final int actionNone = 0;
	final int actionUp = 1;
	final int actionDown = 2;
	final int actionLeft = 3;
	final int actionRight = 4;
	final int actionFire = 5;
	/**
	 * Named screen states. The code also uses three literal states: -127 shows the logo splash, 1
	 * is the title screen painted at the start of loading, and 2 sends paint straight back to the
	 * main menu.
	 */
	final int stateStart = 0;
	final int stateMainMenu = 3;
	final int stateDifficulty = 4;
	final int stateRoundIntro = 5;
	final int statePlaying = 6;
	final int stateLevelClear = 7;
	final int stateFinished = 8;
	final int stateSettings = 9;
	final int stateQuitQuestion = 12;
	final int stateHelp = 13;
	static final boolean showDebug = false;
	static final boolean verbose = false;
	static final int frameLimit = 3;
	/**
	 * 240 halved, so the board is a 120-pixel square. The translation in the constructor centres
	 * it on the screen.
	 */
	static final int boardSize = halve(240);
	/**
	 * keys is this cycle's action code and lastKeys is the previous cycle's. pressedKeys keeps the
	 * bits of keys that lastKeys lacked, so it is nonzero only on cycles where the code changes to
	 * one with new bits. The game-over screen uses this to cut its wait short.
	 */
	private int keys;
	private int lastKeys;
	private int pressedKeys;
	private int queuedKeys;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Countdown in ticks of the run loop. startRound sets it to 600 and drawHud shows it rounded
	 * up to tens.
	 */
	static int timeLeft;
	static int tickCount;
	static int sessionTicks;
	private Random random;
	private boolean loading = true;
	private boolean ready = true;
	public int screenState;
	private boolean overlayShown;
	private int[] tempBuffer;
	private int flag;
	static int optionIndex = 0;
	static int soundEnabled = 0;
	static int hitCount = 0;
	static int resetting = 0;
	static int frames = 0;
	static int points;
	static int combo;
	static int lives;
	/**
	 * Shared static array. The shown code only ever sets its entries to zero when changing
	 * screens.
	 */
	static int cooldowns[] = new int[10];
	private int frame;
	private Image[] sprites;
	private int difficulty;
	private int savedDifficulty;
	private int timer;
	private int level;
	private int caught;
	private int goalCount;
	private int playerX;
	private int playerY;
	private int facing;
	private int animFrame;
	private int animState;
	private int bonusSlot;
	private int bonusTimer;
	private int enemySlot;
	private int enemyTimer;
	/**
	 * Four heart slots. A slot is free while heartAlive is false. heartFromPlayer separates hearts
	 * falling from the bonus spot (false) from hearts knocked out of the player by a hit (true).
	 */
	private int heartX[];
	private int heartY[];
	private int heartBaseX[];
	private int heartBaseY[];
	private int heartAge[];
	private int heartType[];
	private boolean heartAlive[];
	private boolean heartFromPlayer[];
	/**
	 * Four slots for thrown objects. enemyType picks a column of xAmplitudes and yAmplitudes (0 to
	 * 4). enemyFrame toggles between 0 and 1 and selects sprite 21 or 22.
	 */
	private int enemyX[];
	private int enemyY[];
	private int enemyBaseX[];
	private int enemyBaseY[];
	private int enemyAge[];
	private int enemyFrame[];
	private int enemyType[];
	private boolean enemyAlive[];
	/**
	 * Per-type direction of a throw or a knocked-out heart. Type 2 goes straight, types 0 and 1 go
	 * left, and types 3 and 4 go right. Each position is base plus amplitude times age divided by
	 * a rate.
	 */
	private int xAmplitudes[] = { -77, -42, 0, 42, 77 };
	private int yAmplitudes[] = { 64, 90, 100, 90, 64 };
	/**
	 * One sine period in 20 steps, scaled to plus or minus 100. Falling hearts index it with age %
	 * 20 to sway, and the level-clear sprite uses it to wobble.
	 */
	private int sineTable[] = { 0, 31, 59, 81, 95, 100, 95, 81, 59, 31, 0, -31,
			-59, -81, -95, -100, -95, -81, -59, -31 };
	/**
	 * offsetX and offsetY equal translateX and translateY. paint uses them, negated, to reach the
	 * screen edges from board coordinates.
	 */
	private int screenWidth;
	private int screenHeight;
	private int offsetX;
	private int offsetY;
	int loadedCount;

	/**
	 * Entries are looked up by position everywhere. Entries 0 and 14 hold the same text, as do 1
	 * and 6. updateGame dispatches menu entries by comparing text, so the order of this array
	 * matters.
	 */
	String strings[] = { "\u5f00\u59cb",
		"\u9000\u51fa",
		"\u5bb9\u6613",
		"\u666e\u901a",
		"\u56f0\u96be",
		"\u6062\u590d",
		"\u9000\u51fa",
		"\u7c73\u5947\u7231\u7684\u5c0f\u5c4b",
		"(C)Example Studio",
		"\u52a0\u8f7d\u4e2d",
		"Download",
		"Minnie",
		"Mickey",
		"\u5173\u5361",
		"\u5f00\u59cb",
		"\u6682\u505c",
		"\u5b8c\u6210",
		"\u6e38\u620f\u7ed3\u675f",
		"\u5206\u6570",
		"\u9009\u62e9",
		"\u8fd4\u56de",
		"\u56de\u5230\u4e3b\u83dc\u5355?",
		"\u4f60\u8981\u9000\u51fa\u6e38\u620f\u5417?",
		"\u518d\u8bd5\u4e00\u6b21?",
		"Connection failed",
		"Initializing",
		"License check failed",
		"You must enable network usage to play this game",
		"\u96be\u5ea6\u9009\u62e9",
		"\u58f0\u97f3",
		"\u5f00",
		"\u5173",
		"\u5e2e\u52a9",
		"\u5173\u4e8e",
		"\u7ee7\u7eed\u6e38\u620f"
		};

		String helpText = "\u63a7\u5236\u7c73\u5947\u9f20\u5de6\u53f3\u79fb\u52a8,\u8eb2\u907f\u86cb\u7cd5\u7684\u653b\u51fb,\u5403\u6ee1\u5c4f\u5e55\u4e0a\u65b9\u7684\"\u5fc3\"\u5219\u8fc7\u5173";
		String aboutText = "\u793a\u4f8b\u5a31\u4e50\u96c6\u56e2\n" +
		"\u6388\u6743\n" +
		"\u793a\u4f8b\u53d1\u884c\u5546\n" +
		"\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\n" +
		"www.publisher.example\n" +
		"\u5ba2\u670d\u7535\u8bdd:\n" +
		"000-000-0000\n" +
		"support@publisher.example\n" +
		"\u53d1\u9001D\u52300000\n" +
		"\u4f53\u9a8c\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
	String softLeftLabel = "";
	String softRightLabel = "";
	final int spriteCount = 28;
	int translateX;
	int translateY;
	Image logoImage;
	final int menuLimit = 3;

	/**
	 * The menu shows one entry at a time as "< item >". updateGame acts on the entry's text rather
	 * than its index, so inserting the continue entry at position 0 leaves each entry's action
	 * unchanged.
	 */
	String[] menuItems = { strings[0], strings[28], strings[29], strings[32], strings[33], strings[1] };
	Main main;
	Image buttonsImage;
	Image overlayImage;
	/**
	 * Index of a 14-pixel icon in the buttons strip, where -1 means none. Set by setSoftKeys from
	 * the labels.
	 */
	int softLeftIcon = -1;
	int softRightIcon = -1;
	int textAnchor = Graphics.HCENTER | Graphics.TOP;
	long startTime;
	int menuIndex;
	SoundPlayer soundPlayer;
	boolean resumePending;
	int keyCode;

	/**
	 * Builds a copy that is one entry longer, with strings[34] in front. The quit-question handler
	 * checks menuItems[0] first, so the entry is added only once.
	 */
	public void addContinueItem() {
		String[] newItems = new String[menuItems.length + 1];
		newItems[0] = strings[34];
		for (int i = 0; i < menuItems.length; i++) {
			newItems[i + 1] = menuItems[i];
		}
		menuItems = newItems;
	}

	/**
	 * Drops position 0 without checking it. The caller must first confirm menuItems[0] is the
	 * continue entry, or the first real item would be lost.
	 */
	public void removeContinueItem() {
		String[] newItems = new String[menuItems.length - 1];
		for (int i = 1; i < menuItems.length; i++) {
			newItems[i - 1] = menuItems[i];
		}
		menuItems = newItems;
	}

	/**
	 * Game loop. Nothing else drives updates, so every state advances once per 40 ms cycle. The
	 * loop ends only when the thread is interrupted.
	 */
	public void run() {
		screenState = -127;
		long elapsedMillis = 0;
		try {
			while (true) {
				Thread.sleep(40);
				// The countdown stops while the pause overlay is up or any other screen is active.
				if (screenState == statePlaying && !overlayShown) {
					elapsedMillis += 40;
					// elapsedMillis goes 40, 80, 120. At 120 it resets and timeLeft drops by one,
					// so each unit lasts three cycles, about 120 ms, and the extra 20 ms is
					// discarded.
					if (elapsedMillis >= 100) {
						elapsedMillis = 0;
						timeLeft--;
					}
				}
				updateGame();
				repaint();
			}
		} catch (InterruptedException e) {
			return;
		}
	}

	/**
	 * Loads images 0.png to 27.png into sprites, in order, on the game thread. No update runs
	 * until loading finishes.
	 */
	private void loadSprites() {
		try {
			screenState = 1;
			repaint();
			screenState = stateStart;
			repaint();
			// Each image raises loadedCount for the stateStart progress bar. The 10 ms sleep
			// leaves room for the repaint. An exception stops the loop, and the remaining slots
			// stay null.
			for (int i = 0; i < spriteCount; i++) {
				sprites[i] = Image.createImage("/" + i + ".png");
				loadedCount++;
				repaint();
				Thread.sleep(10);
			}
		} catch (Exception e) {
			onLoadError();
		}
	}

	private void onLoadError() {
	}

	/**
	 * Sets everything the game thread and paint read before starting the thread as its last step.
	 * The splash state -127 is timed from startTime.
	 */
	public GameCanvas(Main main) {

		this.main = main;
		random = new Random();

		soundPlayer = new SoundPlayer(main.soundData);
		screenState = -127;
		try {
			buttonsImage = Image.createImage("/buttons.png");
			logoImage = Image.createImage("/logo.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		startTime = System.currentTimeMillis();
		// All slot arrays hold four entries. updatePlay uses 4 as its "no free slot" marker.
		enemyX = new int[4];
		enemyY = new int[4];
		enemyBaseX = new int[4];
		enemyBaseY = new int[4];
		enemyAge = new int[4];
		enemyFrame = new int[4];
		enemyType = new int[4];
		enemyAlive = new boolean[4];
		heartX = new int[4];
		heartY = new int[4];
		heartBaseX = new int[4];
		heartBaseY = new int[4];
		heartAge = new int[4];
		heartType = new int[4];
		heartAlive = new boolean[4];
		heartFromPlayer = new boolean[4];
		screenWidth = getWidth();
		screenHeight = getHeight();
		offsetX = (screenWidth - boardSize) / 2;
		offsetY = (screenHeight - boardSize) / 2;
		// Parsed as (screenHeight - boardSize) >> 1 because minus binds tighter than shift. On a
		// 208-pixel-high screen this gives (208 - 120) >> 1 = 44.
		translateX =  (screenWidth - boardSize) >> 1;
		translateY =screenHeight -  boardSize >> 1;
		difficulty = 0;
		overlayShown = false;
		// The stored setting, or 0 when none was saved. 1 means sound on.
		soundEnabled = loadSoundSetting();

		new Thread(this).start();
	}

	/**
	 * Reached from updateGame once paint has left the splash for stateStart. It loads all sprites
	 * synchronously and then opens the main menu.
	 */
	public void startGame() {
		try {
			Thread.sleep(20);
		} catch (Exception e) {
		}
		System.gc();
		// The array is created here, so paint's menu and game cases throw until now. paint
		// swallows those exceptions.
		sprites = new Image[spriteCount];
		timeLeft = 60;
		loading = false;
		loadSprites();
		setSoftKeys(keySoftLeft, strings[19], -1, "");
		overlayShown = false;
		frame = 0;
		ready = false;
		screenState = stateMainMenu;
	}

	/**
	 * Starts a new game. level is set to 0 because startRound increments it, so the first round is
	 * level 1.
	 */
	private void resetLevel() {
		timer = 0;
		level = 0;
		for (int i = 0; i < 10; i++) {
			cooldowns[i] = 0;
		}
		startRound();
	}

	/**
	 * Prepares one round. The player starts at x 240 and walks in during the round intro. The goal
	 * grows with the level in a cycle of four: level 1 needs 4 hearts, level 4 needs 7, and level
	 * 5 needs 4 again.
	 */
	private void startRound() {
		playerX = 240;
		playerY = 174;
		facing = 1;
		animState = 0;
		// The absolute value of a remainder by 8 gives a slot from 0 to 7. The bonus stays hidden
		// until bonusTimer falls below 20.
		bonusSlot = Math.abs(random.nextInt() % 8);
		bonusTimer = 20;
		enemyTimer = 0;
		caught = 0;
		level++;
		goalCount = 4 + ((level - 1) % 4);
		timeLeft = 600;
		for (int i = 0; i < 4; i++) {
			enemyAlive[i] = false;
		}
		for (int i = 0; i < 4; i++) {
			heartAlive[i] = false;
		}
	}

	/**
	 * Only y is halved. Callers pass x already in pixels, such as screenWidth >> 1. Black copies
	 * one pixel right, one down and one diagonal form the shadow, then the text is drawn on top in
	 * textColor.
	 */
	private void drawShadowText(Graphics g, String string, int x, int y,
			int textColor, int anchor) {
		y = halve(y);
		g.setColor(0x00000000);
		g.drawString(string, x + 1, y + 1, anchor);
		g.drawString(string, x + 1, y, anchor);
		g.drawString(string, x, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(string, x, y, anchor);
	}

	/**
	 * Like drawShadowText, but the black copies sit 1 to 2 pixels down and to the right, giving a
	 * heavier edge.
	 */
	private void drawOutlinedText(Graphics g, String string, int x, int y,
			int textColor, int anchor) {
		y = halve(y);
		g.setColor(0x00000000);
		g.drawString(string, x + 1, y + 2, anchor);
		g.drawString(string, x + 1, y + 1, anchor);
		g.drawString(string, x + 2, y + 2, anchor);
		g.drawString(string, x + 2, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(string, x, y, anchor);
	}

	/**
	 * Each case clears the screen, translates to the board origin and draws. An exception from any
	 * case, such as a sprite that is still null, is swallowed, so a failed frame just leaves the
	 * picture incomplete.
	 */
	public void paint(Graphics g) {
		try {
			switch (screenState) {
			case -127:

				// The logo shows for 1.5 s after construction. Then paint itself moves to
				// stateStart, and the next updateGame call starts loading.
				if (System.currentTimeMillis() - startTime <= 1500) {
					g.setColor(0xffffff);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1,
							Graphics.HCENTER | Graphics.VCENTER);
				} else {
					screenState = stateStart;
				}

				break;
			case stateStart:
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.translate(translateX, translateY);
				g.setFont(font);
				g.setColor(0x000000);
				g.fillRect(0, 0, boardSize, boardSize);

				drawOutlinedText(g, strings[7], screenWidth >> 1, 80, 0xffffff,
						textAnchor);
				drawOutlinedText(g, strings[8], screenWidth >> 1, 120,
						0xffff00, textAnchor);
				g.setColor(0xffffff);


				g.drawString(strings[9], (boardSize - font
						.stringWidth(strings[9])) / 2, halve(192), Graphics.LEFT | Graphics.TOP);
				g.setColor(0xffff00);
				// The frame and bar grow with loadedCount. At 14 of 28 images the bar is halve(201
				// * 14 / 28) = 50 pixels wide, and at 28 it is 100.
				g.drawRect(halve(18), halve(142) + 8, halve(202), halve(12));
				g.setColor(0x00ff0000);
				// Loading progress bar
				g.fillRect(halve(20), halve(145) + 8, halve(201 * loadedCount / spriteCount), halve(11));

				// The loading screen is painted repeatedly during loading, and each paint resets
				// the queued keys and the shared cooldowns.
				queuedKeys = 0;
				for (int i = 0; i < 10; i++) {
					cooldowns[i] = 0;
				}
				g.setColor(0x000000);
				// Blacks out the margins around the board. After the translate, -offsetX and
				// -offsetY are the screen's left and top edges.
				if (screenWidth > boardSize) {
					g.fillRect(-offsetX, -offsetY, offsetX, screenHeight);
					g.fillRect(boardSize, -offsetY - 1, offsetX + 1,
							screenHeight + 2);
				}
				if (screenHeight > boardSize) {
					g.fillRect(0, -offsetY, boardSize, offsetY);
					g
							.fillRect(0, boardSize - 1, boardSize + 1,
									offsetY + 2);
				}
				break;
			// Painted by the first repaint in loadSprites. It shows strings[10] where the loading
			// bar would be.
			case 1:
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);

				g.translate(translateX, translateY);

				g.setFont(font);
				g.setColor(0x000000);
				g.fillRect(0, 0, boardSize, boardSize);

				g.setColor(0xffffff);
				drawOutlinedText(g, strings[7], screenWidth >> 1, 80,
						0xffffff, textAnchor);
				drawOutlinedText(g, strings[8], screenWidth >> 1, 120,
						0xffff00, textAnchor);

				g.setColor(0xffffff);
				g.drawString(strings[10], (boardSize - font
						.stringWidth(strings[10])) / 2, halve(180), Graphics.LEFT
						| Graphics.TOP);

				queuedKeys = 0;
				break;

			// Painting this state only switches to the main menu.
			case 2:
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.translate(translateX, translateY);
				g.setFont(font);
				drawBackground(g);
				// Limits drawing to a 128 by 124 area that starts 4 pixels left of the board
				// origin, matching drawBackground's 4-pixel shift.
				g.setClip(-4, 0, 128, 124);
				returnToMenu(g);
				break;
			case stateMainMenu:
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.translate(translateX, translateY);
				g.setFont(font);
				drawBackground(g);
				g.setClip(-4, 0, 128, 124);

				drawHalfImage(g, sprites[15], 9, 30);
				drawHalfImage(g, sprites[13], 120, 174);
				drawHalfImage(g, sprites[24], 100, 172);
				drawOutlinedText(g, strings[7], screenWidth >> 1, 20,
						0xffffff, textAnchor);
				drawShadowText(g, strings[8], screenWidth >> 1, 52,
						0xff0000, textAnchor);


				// y is in layout units and drawShadowText halves it. With a 208-pixel screen and a
				// 12-pixel font, 104 + 48 = 152 is drawn at 76.
				int y = (screenHeight >> 1) + 4 * font.getHeight();
				drawShadowText(g, "< " + menuItems[menuIndex] + " >",
						screenWidth >> 1, y, 0xffff00, textAnchor);
				break;
			case stateDifficulty:
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.translate(translateX, translateY);
				g.setFont(font);
				drawBackground(g);
				g.setClip(-4, 0, 128, 124);

				// Rows start at layout y 69 and are spaced by the font height plus 16 layout
				// units. The selected difficulty is white and the others are yellow.
				int gap = 16;

				drawShadowText(g, strings[28], screenWidth >> 1, 29,
						0xffff00, textAnchor);
				int i = 69;
				int color = difficulty == 0 ? 0xffffff : 0xffff00;
				drawShadowText(g, strings[2], screenWidth >> 1, i,
						color, textAnchor);
				i += font.getHeight() + gap;

				color = difficulty == 1 ? 0xffffff : 0xffff00;
				drawShadowText(g, strings[3], screenWidth >> 1, i,
						color, textAnchor);
				i += font.getHeight() + gap;

				color = difficulty == 2 ? 0xffffff : 0xffff00;
				drawShadowText(g, strings[4], screenWidth >> 1, i,
						color, textAnchor);
				break;

			case stateRoundIntro:
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.translate(translateX, translateY);

				g.setFont(font);
				drawBackground(g);
				g.setClip(-4, 0, 128, 124);
				drawPlayer(g);
				drawBonus(g);
				drawHud(g);
				// The level banner appears only while timer is 0, while the player is still
				// walking in. Once drawPlayer starts counting, neither other branch draws text.
				if (timer > 0 && timer < 11) {

				} else if (timer > 10) {

					g.setColor(0xffffff);
				} else {
					drawShadowText(g, strings[13] + " " + level + " "
							+ strings[14], screenWidth >> 1, 120, 0xffffff,
							textAnchor);
				}
				break;
			case statePlaying:
			case stateQuitQuestion:
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.translate(translateX, translateY);

				g.setFont(font);
				drawBackground(g);
				g.setClip(-4, 0, 128, 124);

				drawPlayer(g);
				drawBonus(g);
				drawEnemyMarker(g);
				drawHearts(g);
				drawEnemies(g);
				drawHud(g);

				if (screenState == stateQuitQuestion) {
					// Exit confirmation strip drawn in screen coordinates
					g.translate(-translateX, -translateY);
					// The strip takes the bottom 64 pixels of the real screen, outside the board
					// translation.
					int stripY = screenHeight - 64;
					g.setColor(0x0000ff);
					g.fillRect(0, stripY, screenWidth, 64);
					g.setColor(0xffffff);
					g.drawString(strings[22], 3, stripY + 4,Graphics.LEFT|Graphics.TOP);
					g.translate(translateX, translateY);

				} else {
					if (overlayShown) {
						drawOutlinedText(g, strings[15], screenWidth >> 1, 120,
								0xffffff, textAnchor);
					}

				}
				break;
			case stateLevelClear:
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.translate(translateX, translateY);
				g.setFont(font);
				drawBackground(g);
				g.setClip(-4, 0, 128, 124);
				drawHud(g);
				// While timer runs, sprite 26 rises 2 layout units per step and wobbles. At timer
				// 3, sineTable[6] = 81 and 81 / 50 * 2 = 2, so it is drawn at layout x 90, y 138.
				if (timer > 0) {
					drawHalfImage(g, sprites[26], 88
							+ sineTable[timer * 2 % 20] / 50 * 2, 144 - timer
							* 2);
					drawHalfImage(g, sprites[17], 56, playerY);

				}
				drawPlayer(g);

				drawShadowText(g, strings[13] + " " + level + " "
						+ strings[16], screenWidth >> 1, 120, 0xffffff,
						textAnchor);
				break;
			case stateFinished:
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.translate(translateX, translateY);
				g.setFont(font);
				drawBackground(g);
				g.setClip(-4, 0, 128, 124);
				drawPlayer(g);
				drawHud(g);
				drawShadowText(g, strings[17], screenWidth >> 1, 120,
						0xffffff, textAnchor);
				break;
			case stateSettings:
				  g.setColor( 0x000000);
			        g.fillRect( 0, 0, screenWidth, screenHeight);
			        g.translate( translateX, translateY);

			        g.setFont( font);

			        drawBackground( g);
			        g.setClip( -4, 0, 128, 124);
			        drawShadowText( g, strings[29],screenWidth >> 1 ,29 ,0xffff00, textAnchor);
			        // optionIndex 1 marks the strings[30] row and 0 marks the strings[31] row.
			        // updateGame stores 1 as sound on.
			        if ( optionIndex == 1 ) {
			            drawShadowText( g, "> "+strings[29] + " " + strings[30], screenWidth >> 1,  29+2*font.getHeight(), 0xffffff, textAnchor);
			        } else {
			        	 drawShadowText( g, strings[29] + " " + strings[30], screenWidth >> 1,  29+2*font.getHeight()+6, 0xffff00, textAnchor);

			        }
			        if ( optionIndex == 0 ) {

			            drawShadowText( g, "> "+strings[29] + " " + strings[31], screenWidth >> 1,  29+4*font.getHeight(), 0xffffff, textAnchor);
			        } else {
			        	 drawShadowText( g, strings[29] + " " + strings[31], screenWidth >> 1,  29+4*font.getHeight(), 0xffff00, textAnchor);

			        }
			        break;
			case stateHelp:
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.translate(translateX, translateY);

				// overlayImage holds help.png or about.png, loaded in updateGame. If that load
				// failed, only a black screen shows.
				if (overlayImage != null) {
					g.drawImage(overlayImage, screenWidth >> 1, 0,
							Graphics.HCENTER | Graphics.TOP);
				}
				break;
			default:
				break;
			}
			// Soft key icons are cut out of the buttons strip
			g.translate(-translateX, -translateY);
			g.setClip(0, screenHeight - 12, 14, 12);
			// The buttons strip holds 14-pixel-wide icons and the clip shows one of them. Icon 2
			// draws the strip at x = -28, so columns 28 to 41 show. Icon -1 draws it at x = 14,
			// outside the clip, so no icon appears.
			g.drawImage(buttonsImage, 0 - softLeftIcon * 14, screenHeight
					- 12, Graphics.TOP | Graphics.LEFT);
			// The right icon uses the same scheme, clipped to the bottom-right 14 by 12 corner.
			// Icon 1 places the strip at screenWidth - 28.
			g.setClip(screenWidth - 14, screenHeight - 12, 14, 12);
			g.drawImage(buttonsImage, screenWidth - 14 - softRightIcon * 14,
					screenHeight - 12, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
		}
	}

	/**
	 * Sprite 27 is the background. Opening help or about releases it and leaving those screens
	 * reloads it, which is why it can be null here. The temporary translate draws it 4 pixels up
	 * and left of the board, and the second translate restores the origin.
	 */
	private void drawBackground(Graphics g) {

		g.translate(-4, -4);
		if (sprites[27] != null) {
			drawHalfImage(g, sprites[27], 0, 0);
		}
		g.translate(4, 4);

	}

	/**
	 * Changes only the state. The Graphics argument is not used.
	 */
	private void returnToMenu(Graphics g) {
		screenState = stateMainMenu;
	}

	private void drawPlayer(Graphics g) {
		int i;
		// During the round intro the walk-in advances here, once per paint, not once per update.
		// From x 240 it takes 30 steps of 4 to reach 120. Then timer counts paints: at 10 the
		// bonus appears, and at 20 play starts.
		switch (screenState) {
		case stateRoundIntro:
			if (playerX > 240 / 2) {
				playerX = playerX - 4;
				animFrame++;
				animFrame = animFrame & 3;
				animState = 0;
			} else {
				animFrame = 1;
				timer++;
				if (timer == 10) {
					bonusTimer = 1;
				}
				if (timer == 20) {
					screenState = statePlaying;
					// Zero makes the first updatePlay pick a new bonus slot at once.
					bonusTimer = 0;
					setSoftKeys(keySoftLeft, strings[15], keySoftLeft,
							strings[6]);
					for (i = 0; i < 5; i++) {
						cooldowns[i] = 0;
					}
				}
			}
		}
		i = 0;
		// Walking frames go 0, 1, 2, 1 for each facing. With animFrame 3 and facing 1, the index
		// is 3 + 3 - 2 = 4. State 1 uses sprites 6 to 11 with animFrame 0 to 5 halved. States 2 to
		// 4 each have one fixed sprite.
		switch (animState) {
		case 0:
			i = animFrame + facing * 3;
			if (animFrame == 3)
				i -= 2;
			break;
		case 1:
			i = (animFrame >> 1) + 6 + facing * 3;
			break;
		case 2:
			i = 12;
			break;
		case 3:
			i = 13;
			break;
		case 4:
			i = 14;
			break;
		}

		drawHalfImage(g, sprites[i], playerX, playerY);
	}

	private void drawBonus(Graphics g) {
		// Shown while bonusTimer is below 20. Sprite 16 shows for values 6 to 14, otherwise sprite
		// 15. Slot 5 is drawn at layout x 61, y 90.
		if (bonusTimer < 20) {
			int frameOffset = 0;
			if (bonusTimer > 5 && bonusTimer < 15) {
				frameOffset = 1;
			}
			drawHalfImage(g, sprites[15 + frameOffset], ((bonusSlot % 4) * 52 + 9),
					(bonusSlot / 4) * 60 + 30);
		}
	}

	private void drawEnemyMarker(Graphics g) {
		// Visible for enemyTimer 1 to 14. From 6 to 14 it shows sprite 18 with thrower sprite 21,
		// plus 22 above easy. From 1 to 5 it shows sprite 19 alone. Throws launch at 5, just as
		// the image switches. For the slots 0 to 3 that updatePlay picks, %8 and /8 give column
		// slot * 52 and the top row.
		if (enemyTimer > 0 && enemyTimer < 15) {
			int imageIndex = 0;
			if (enemyTimer < 6) {
				imageIndex = 1;
			}
			drawHalfImage(g, sprites[18 + imageIndex], ((enemySlot % 8) * 52 + 10),
					(enemySlot / 8) * 60 + 30);
			if (imageIndex == 0) {
				drawHalfImage(g, sprites[21], ((enemySlot % 8) * 52),
						(enemySlot / 8) * 60 + 4);
				if (difficulty > 0) {
					drawHalfImage(g, sprites[22], ((enemySlot % 8) * 52 + 52),
							(enemySlot / 8) * 60 + 4);
				}
			}
		}
	}

	private void drawHud(Graphics g) {
		int color = 0xffffff;
		// Caught hearts use sprite 24 and missing ones use 25. With goalCount 5 and caught 2,
		// icons 0 and 1 are sprite 24 and icons 2 to 4 are sprite 25.
		for (int i = 0; i < goalCount; i++) {
			drawHalfImage(g, sprites[24 + (caught <= i ? 1 : 0)], 4 + i * 24, 0);
		}
		// Blink the timer during the last ten seconds
		if (timeLeft < 100 && ((timeLeft + 10 - 1) % 10) < 5) {
			color = 0xff0000;
		}
		// Rounds up to whole tens: 600 shows 60, 91 shows 10, 1 shows 1 and 0 shows 0.
		drawShadowText(g, " " + ((timeLeft + 10 - 1) / 10), 239 >> 1, 0, color,
				Graphics.RIGHT | Graphics.TOP);
	}

	private void drawEnemies(Graphics g) {
		int i;
		for (i = 0; i < 4; i++) {
			if (enemyAlive[i]) {
				// enemyFrame toggles every tick in updatePlay, so each thrown object alternates
				// between sprites 21 and 22.
				drawHalfImage(g, sprites[21 + enemyFrame[i]], enemyX[i], enemyY[i]);
			}
		}
	}

	private void drawHearts(Graphics g) {
		int i;
		for (i = 0; i < 4; i++) {
			// Knocked-out hearts blink once they are 8 or older. Their age steps by 3, so ages 0,
			// 3 and 6 show, 9 hides, 12 shows, 15 hides, and so on.
			if (heartAlive[i]
					&& (!heartFromPlayer[i] || heartAge[i] < 8 || (heartAge[i] % 2) == 0)) {
				drawHalfImage(g, sprites[20], heartX[i], heartY[i]);
			}
		}
	}

	public void hideNotify() {
		// Leaving the screen mid-play pauses the round. On other screens music is stopped only if
		// sound is enabled.
		if (screenState == statePlaying) {
			pauseGame();
		} else if (soundEnabled == 1) {
			soundPlayer.stop();
		}
	}

	public void showNotify() {
		// Only the round intro restarts music on return, through resumePending in updateGame. A
		// paused round restarts it when the player presses a key to resume.
		if (screenState == stateRoundIntro) {
			resumePending = true;
		}
	}

	/**
	 * overlayShown stops updatePlay and the countdown in run, and paint shows strings[15] over the
	 * board.
	 */
	public void pauseGame() {
		soundPlayer.stop();
		overlayShown = true;
		setSoftKeys(-1, "", -1, "");
	}

	public void keyPressed(int key) {
		// Only the latest key is kept. Game-action codes -1 to -5 and the number keys 2, 8, 4, 6
		// and 5 become the action codes 1 to 5. The soft keys keep their negative codes, and other
		// keys pass through unchanged.
		if (key == 0) {
			return;
		}
		if (key == -1) {
			keyCode = actionUp;
			return;
		}
		if (key == -2) {
			keyCode = actionDown;
			return;
		}
		if (key == -3) {
			keyCode = actionLeft;
			return;
		}
		if (key == -4) {
			keyCode = actionRight;
			return;
		}
		if (key == -5) {
			keyCode = actionFire;
			return;
		}
		if (key == keySoftLeft) {
			keyCode = keySoftLeft;
			return;
		}
		if (key == keySoftRight) {
			keyCode = keySoftRight;
			return;
		}
		// Number pad keys 2, 8, 4, 6 and 5 act as directions and fire
		if (key == KEY_NUM2) {
			keyCode = actionUp;
		} else if (key == KEY_NUM8) {
			keyCode = actionDown;
		} else if (key == KEY_NUM4) {
			keyCode = actionLeft;
		} else if (key == KEY_NUM6) {
			keyCode = actionRight;
		} else if (key == KEY_NUM5) {
			keyCode = actionFire;
		} else {
			keyCode = key;
		}
	}

	public void keyReleased(int key) {
		// Releasing any key clears the code, even if another key is still held.
		keyCode = 0;
	}

	private void updateGame() {
		try {
			// Shifts this cycle's key into keys. Most screens clear keyCode after handling, so one
			// press acts once. During active play keyCode is left alone, so a held direction moves
			// the player every cycle until release.
			lastKeys = keys;
			keys = keyCode;


			keys |= queuedKeys;
			queuedKeys = 0;
			pressedKeys = keys & (~lastKeys);

			if (screenState == stateStart) {
				startGame();
			}
			if (screenState == stateMainMenu)
			{
				// Runs on every menu cycle, so music never continues on the menu.
				soundPlayer.stop();
				if (keys == actionUp || keys == actionLeft)
				{
					// Both directions wrap, so stepping back from entry 0 lands on the last entry.
					menuIndex--;
					if (menuIndex < 0)
						menuIndex = menuItems.length - 1;
				} else if (keys == actionDown || keys == actionRight)
				{
					menuIndex++;
					if (menuIndex > menuItems.length - 1)
						menuIndex = 0;
				}
				if (keys != keySoftRight) {
					if (keys == actionFire || keys == keySoftLeft) {
						{
							String currentItem = menuItems[menuIndex];
							if (currentItem.equals(strings[0])) {
								// A fresh game. A continue entry already in the menu stays there.
								screenState = stateRoundIntro;
								setSoftKeys(-1, "", -1, "");
								if (soundEnabled == 1) {
									soundPlayer.play();
								}
								resetLevel();
							} else if (currentItem.equals(strings[1])) {
								exitGame();
								cooldowns[2] = 0;
							}
							else if (currentItem.equals(strings[28])) {
								screenState = stateDifficulty;
								// Kept so that soft right can undo changes made on the difficulty
								// screen.
								savedDifficulty = difficulty;
								setSoftKeys(keySoftLeft, strings[19],
										keySoftRight, strings[20]);
								for (int i = 0; i < 10; i++) {
									cooldowns[i] = 0;
								}
							}
							else if (currentItem.equals(strings[29])) {
								// The radio choice starts from the current setting: 1 for on, 0
								// for off.
								optionIndex = soundEnabled ;
								screenState = stateSettings;

								setSoftKeys(keySoftLeft, strings[19],
										keySoftRight, strings[20]);
								for (int i = 0; i < 10; i++) {
									cooldowns[i] = 0;
								}
							}
							else if (currentItem.equals(strings[32])) {
								screenState = stateHelp;
								setSoftKeys(-1, "", keySoftRight, strings[20]);
								try {
									// The background image is released before a full-screen image
									// is loaded. The collector call and short sleep come first,
									// and leaving help reloads the background.
									sprites[27] = null;
									System.gc();
									Thread.sleep(20);
									overlayImage = Image
											.createImage("/help.png");

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							else if (currentItem.equals(strings[33])) {

								screenState = stateHelp;
								setSoftKeys(-1, "", keySoftRight, strings[20]);
								try {
									sprites[27] = null;
									System.gc();
									Thread.sleep(20);
									overlayImage = Image
											.createImage("/about.png");

								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							else if (currentItem.equals(strings[34])) {
								// Resumes the round left by the quit question. That path keeps
								// level, positions and timeLeft, and clears only points, lives and
								// combo.
								screenState = statePlaying;
								setSoftKeys(keySoftLeft, strings[15],
										keySoftLeft, strings[6]);
								overlayShown = false;
								if (soundEnabled == 1) {
									soundPlayer.play();
								}
							}

						}
					}
				}
				keyCode = actionNone;
			}

			else if (screenState == stateDifficulty) {
				// Difficulty wraps between 0 and 2. Soft left keeps the choice and soft right
				// restores savedDifficulty.
				if (keys == actionUp) {
					difficulty--;
					if (difficulty < 0) {
						difficulty = 2;
					}
					cooldowns[6] = 0;
				} else if (keys == actionDown) {
					difficulty++;
					if (difficulty > 2) {
						difficulty = 0;
					}
					cooldowns[5] = 0;
				}
				if (keys == keySoftRight) {
					difficulty = savedDifficulty;
					screenState = stateMainMenu;
					overlayShown = false;
					setSoftKeys(keySoftLeft, strings[19], -1, "");
					for (int i = 0; i < 10; i++) {
						cooldowns[i] = 0;
					}
				}
				else if (keys == keySoftLeft) {
					screenState = stateMainMenu;
					overlayShown = false;
					setSoftKeys(keySoftLeft, strings[19], -1, "");
					for (int i = 0; i < 10; i++) {
						cooldowns[i] = 0;
					}
				}
				keyCode = actionNone;
			}
			else if (screenState == stateRoundIntro)
			{
				// The walk-in is driven from drawPlayer. This branch only restarts music after
				// showNotify.
				if (resumePending) {
					resumePending = false;
					if (soundEnabled == 1) {
						soundPlayer.play();
					}
				}
			} else if (screenState == statePlaying)
			{
				if (!overlayShown) {
					updatePlay();
				}
				// While paused, any key resumes play. The key is consumed, so it neither moves the
				// player nor pauses again.
				if (overlayShown) {
					if (keys != actionNone)
					{
						if (soundEnabled == 1) {
							soundPlayer.stop();
							soundPlayer.play();
						}
						if (screenState == statePlaying) {
							setSoftKeys(keySoftLeft, strings[15],
									keySoftRight, strings[6]);
							overlayShown = false;
						}
						keyCode = actionNone;
					}
				}
				else {
					if (keys == keySoftLeft) {
						if (!overlayShown)
						{
							soundPlayer.stop();
							overlayShown = true;
							setSoftKeys(-1, "", -1, "");
						}
						keyCode = actionNone;
					}
					// Opening the quit question also sets overlayShown, which stops run's
					// countdown because the state changes too.
					if (keys == keySoftRight) {
						if (!overlayShown)
						{
							overlayShown = true;
							setSoftKeys(keySoftLeft, strings[1], keySoftRight,
									strings[20]);
							screenState = stateQuitQuestion;
							keyCode = actionNone;
						}
					}
				}
			} else if (screenState == stateQuitQuestion)
			{
				// Soft left returns to the menu but keeps the round, so continuing picks up where
				// it stopped. Soft right goes straight back to play.
				if (keyCode == keySoftLeft) {
					resetting = 1;
					soundPlayer.stop();
					setSoftKeys(keySoftLeft, strings[19], -1, "");
					screenState = stateMainMenu;
					resetting = 0;
					for (int i = 0; i < 10; i++) {
						cooldowns[i] = 0;
					}
					points = 0;
					lives = 0;
					combo = 0;
					overlayShown = false;
					// The round is kept, and the menu offers to continue it.
					if (!menuItems[0].equals(strings[34])) {
						addContinueItem();
					}
				} else if (keyCode == keySoftRight) {
					screenState = statePlaying;
					setSoftKeys(keySoftLeft, strings[15], keySoftLeft,
							strings[6]);
					overlayShown = false;
				}
				keyCode = actionNone;
			} else if (screenState == stateLevelClear)
			{
				// Retry stopping the sound until it succeeds or the thread is interrupted
				while (true) {
					try {
						System.gc();
						soundPlayer.stop();
						break;
					} catch (Exception e) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e1) {
							break;
						}
					}
				}
				// Every cycle on this screen leaves both soft key icons blank and overlayShown
				// false.
				overlayShown = true;
				if (overlayShown) {
					setSoftKeys(keySoftLeft, "", -1, "");
					overlayShown = false;
				}
				// playerX stays a multiple of 4: it starts at 240, moves in steps of 4 and is
				// limited to 0 and 176. So the walk to the centre lands exactly on 120.
				if (playerX != 240 / 2) {
					if (playerX > 240 / 2) {
						playerX = playerX - 4;
						facing = 1;
					} else {
						playerX = playerX + 4;
						facing = 0;
					}
					animFrame++;
					animFrame = animFrame & 3;
					animState = 0;
				} else {
					// At the centre the player holds pose 13 for 20 cycles. Then the music
					// restarts and the next round begins with a fresh walk-in. timer is zeroed
					// after startRound because drawPlayer counts from 0 again.
					animState = 3;
					timer++;
					if (timer == 20) {
						if (soundEnabled == 1) {
							while (true) {
								try {
									System.gc();
									soundPlayer.stop();
									break;
								} catch (Exception e) {
									try {
										Thread.sleep(10);
									} catch (InterruptedException e1) {
										break;
									}
								}
							}
							System.gc();
							while (true) {
								try {
									System.gc();
									soundPlayer.play();
									break;
								} catch (Exception e) {
									try {
										Thread.sleep(10);
									} catch (InterruptedException e1) {
										break;
									}
								}
							}
						}
						screenState = stateRoundIntro;
						startRound();
						timer = 0;
					}
				}
				keyCode = actionNone;
			} else if (screenState == stateFinished)
			{
				// Entered with timer 40. It counts down one per cycle and then returns to the
				// menu. A fresh key once timer is below 30 zeroes it, and the else branch runs in
				// the same cycle. The continue entry is removed because the round has ended.
				System.gc();
				overlayShown = true;
				if (overlayShown)
				{
					setSoftKeys(keySoftLeft, "", -1, "");
					overlayShown = false;
				}
				if ((pressedKeys !=0) && timer < 30) {
					timer = 0;
				}
				if (timer > 0) {
					timer--;
				} else {
					if (soundEnabled == 1) {
						while (true) {
							try {
								System.gc();
								soundPlayer.stop();
								break;
							} catch (Exception e) {
								try {
									Thread.sleep(10);
								} catch (InterruptedException e1) {
									break;
								}
							}
						}
						System.gc();
					}
					screenState = stateMainMenu;

					if (menuItems[0].equals(strings[34])) {
						removeContinueItem();
					}
					for (int i = 0; i < 10; i++) {
						cooldowns[i] = 0;
					}
					overlayShown = false;
					setSoftKeys(keySoftLeft, strings[19], -1, "");
				}
				// Soft right also clears points, lives and combo. The screen still waits for the
				// timer to return.
				if (keys == keySoftRight) {
					resetting = 1;
					while (true) {
						try {
							System.gc();
							soundPlayer.stop();
							break;
						} catch (Exception e) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e1) {
								break;
							}
						}
					}
					setSoftKeys(keySoftLeft, strings[19], -1, "");
					resetting = 0;
					for (int i = 0; i < 10; i++) {
						cooldowns[i] = 0;
					}

					points = 0;
					lives = 0;
					combo = 0;
				}
				// Music is stopped on every cycle while this screen is up.
				while (true) {
					try {
						System.gc();
						soundPlayer.stop();
						break;
					} catch (Exception e) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e1) {
							break;
						}
					}
				}
				keyCode = actionNone;
			}
			else if (screenState == stateSettings) {
				// Two options wrap between 0 and 1. Soft right leaves without saving. Soft left or
				// fire applies the choice and writes it to the record store.
				if (keys == actionUp) {
					optionIndex--;
					if (optionIndex < 0) {
						optionIndex = 1;
					}
				}
				if (keys == actionDown) {
					optionIndex++;
					if (optionIndex > 1) {
						optionIndex = 0;
					}
				}
				if (keys == keySoftRight) {
					screenState = stateMainMenu;
					overlayShown = false;
					setSoftKeys(keySoftLeft, strings[19], -1, "");
					for (int i = 0; i < 10; i++) {
						cooldowns[i] = 0;
					}
				}
				if (keys == keySoftLeft || keys == actionFire) {
					if (optionIndex == 1) {
						soundEnabled = 1;
					}if (optionIndex == 0) {
						soundEnabled = 0;
					}
					saveSoundSetting( soundEnabled);
					screenState = stateMainMenu;
					overlayShown = false;
					setSoftKeys(keySoftLeft, strings[19], -1, "");
					for (int i = 0; i < 10; i++) {
						cooldowns[i] = 0;
					}
				}
				keyCode = actionNone;
			} else if (screenState == stateHelp) {
				// Soft right releases the help image and reloads the background before the menu
				// draws it. If the reload throws, sprites[27] stays null and the soft keys keep
				// their help labels.
				if (keys == keySoftRight) {
					screenState = stateMainMenu;
					try {
						overlayImage = null;
						System.gc();
						Thread.sleep(20);
						sprites[27] = Image.createImage("/27.png");
						setSoftKeys(keySoftLeft, strings[19], -1, "");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				keyCode = actionNone;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Advances one cycle of play in this order: bonus timing, thrower timing and launches, motion
	 * of thrown objects, motion of hearts, player input and animation, hits, catches, then end of
	 * round. Collisions use the positions computed earlier in the same cycle.
	 */
	private void updatePlay() {
		int i;
		int j;

		if (bonusTimer > 0) {
			bonusTimer--;
			// At 14 a heart drops from the bonus spot into the first free slot. If all four slots
			// are busy, none appears.
			if (bonusTimer == 14) {
				i = 4;
				for (j = 0; j < 4; j++) {
					if (!heartAlive[j]) {
						i = j;
						break;
					}
				}
				if (i != 4) {
					heartBaseX[i] = ((bonusSlot % 4) * 52 + 22);
					heartBaseY[i] = (bonusSlot / 4) * 60 + 16;
					heartAge[i] = 0;
					heartFromPlayer[i] = false;
					heartAlive[i] = true;
				}
			}
		} else {
			int newSlot;
			// enemySlot is 0 to 3, so at least six of the eight values remain and the loop ends.
			do {
				newSlot = Math.abs(random.nextInt() % 8);
			} while (newSlot == enemySlot || newSlot == bonusSlot);
			bonusSlot = newSlot;
			// random.nextInt() % 3 ranges from -2 to 2, so the timer lands on 30 to 50 in steps of
			// 5.
			bonusTimer = 40 + (random.nextInt() % 3) * 5;
		}
		if (enemyTimer > 0) {
			enemyTimer--;
			// At 5 one object is thrown on easy and two otherwise. A pair starts 20 units apart at
			// slot * 52 + 12 and + 32. A single one starts at slot * 52 + 26. enemyFrame starts at
			// k, so paired objects alternate out of step.
			if (enemyTimer == 5) {
				i = (difficulty == 0 ? 1 : 2);
				for (int k = 0; k < i; k++) {
					int s = 4;
					for (j = 0; j < 4; j++) {
						if (!enemyAlive[j]) {
							s = j;
							break;
						}
					}
					if (s != 4) {
						if (i==2)
							enemyBaseX[s] = ((enemySlot % 4) * 52+12 + k * 20);
						else
							enemyBaseX[s] = (enemySlot % 4) * 52 + 26;
						enemyBaseY[s] = (enemySlot / 4) * 60+40;
						enemyAge[s] = 0;
						enemyFrame[s] = k;
						enemyAlive[s] = true;
						// Aim the throw roughly towards the player
						if (difficulty == 0) {
							// On easy the type is 0 to 2 when the player is left of the spot and 2
							// to 4 otherwise. Above easy, with k 0 or 1, left of the spot gives 0
							// to 1 or 2 to 3. Right of it gives 2 to 3 or 4, since 5 is capped. In
							// between gives 1 to 2 or 3 to 4.
							if (playerX < (enemySlot % 4) * 60 + 10) {
								enemyType[s] = Math.abs(random.nextInt() % 3);
							} else {
								enemyType[s] = (2 + Math.abs(random.nextInt() % 3));
							}
						} else {

							if (playerX < (enemySlot % 4)*60-10) {
								enemyType[s] = ((k << 1) + Math.abs(random
										.nextInt() % 2));
							} else  if (playerX > (enemySlot % 4)*60+84) {
								enemyType[s] = (2 + (k << 1) + Math.abs(random
										.nextInt() % 2));
								if (enemyType[s] > 4) {
									enemyType[s] = 4;
								}
							}else {
								enemyType[s] = 1+(k << 1) + Math.abs(random
										.nextInt() % 2);
							}
						}
					}
				}
			}
		}
		else {
			int newSlot;
			do {
				// Excluding enemySlot and bonusSlot from 0 to 3 still leaves at least two values.
				newSlot = Math.abs(random.nextInt() % 4);
			} while (newSlot == enemySlot || newSlot == bonusSlot);
			enemySlot = newSlot;
			// Likewise 20 to 40 in steps of 5.
			enemyTimer = 30 + (random.nextInt() % 3) * 5;
		}

		for (i = 0; i < 4; i++) {
			if (!enemyAlive[i]) {
				continue;
			}
			// Age grows by 6 after each move, so the first cycle sits at the base. For type 4 at
			// age 30 the offset is 77 * 30 / 100 = 23 and 64 * 30 / 100 = 19. On hard the divisor
			// 66 makes it 35 and 29.
			enemyX[i] = enemyBaseX[i]
					+ xAmplitudes[enemyType[i]]
					* enemyAge[i]
					/
					(difficulty == 2 ? 66 : 100);
			enemyY[i] = enemyBaseY[i]
					+ yAmplitudes[enemyType[i]]
					* enemyAge[i]
					/
					(difficulty == 2 ? 66 : 100);

			enemyFrame[i] = ((enemyFrame[i] + 1) & 1);

			// Objects leave play past x 240, left of -32, or below y 240.
			if (enemyX[i] > 240 || enemyX[i] < -32 || enemyY[i] > 240) {
				enemyAlive[i] = false;
			}

			enemyAge[i] += 6;
		}
		boolean freeze = false;
		for (i = 0; i < 4; i++) {
			if (heartAlive[i]) {
				if (heartFromPlayer[i]) {
					// Knocked-out hearts fly up and to the side and expire after age 32. For type
					// 3 at age 12 the offset is 42 * 12 / 25 = 20 across and 90 * 12 / 33 = 32 up.
					heartX[i] = heartBaseX[i]
							+ (xAmplitudes[heartType[i]]
									* heartAge[i] / 25);
					heartY[i] = heartBaseY[i]
							- (yAmplitudes[heartType[i]]
									* heartAge[i] / 33);
					heartAge[i] += 3;
					if (heartX[i] > 240 || heartX[i] < -32
							| heartY[i] < -32 || heartAge[i] > 32) {
						heartAlive[i] = false;
					}
				}
				else {
					// Falling hearts sway by sineTable / 25, up to 4 units. They drop by their
					// age, which grows by 2 each cycle.
					heartX[i] = heartBaseX[i]
							+ sineTable[heartAge[i] % 20] / 25;
					heartY[i] = heartBaseY[i] + heartAge[i];
					heartAge[i] += 2;
					if (heartY[i] > 240) {
						heartAlive[i] = false;
					}
					// The first falling heart below y 112 switches the player to animation 1,
					// cycling animFrame 0 to 5, unless the player is hit. freeze keeps left and
					// right movement from resetting that animation, but the player can still move.
					if (heartY[i] > 112 && animState != 2 && !freeze) {
						freeze = true;
						animState = 1;
						animFrame++;
						if (animFrame > 5) {
							animFrame = 0;
						}
					}
				}
			}

		}
		if (!freeze && animState == 1) {
			animState = 0;
		}

		// After a hit, input is ignored while animFrame counts down from its value plus 10. At 0
		// the next cycle returns the player to walking.
		if (animState != 2)
		{
			if (keys == actionRight) {
				// The player stays between layout x 0 and 176.
				if (playerX < 176) {
					playerX = playerX + 4;
				}
				facing = 0;
				if (!freeze) {
					animFrame++;
					animFrame = animFrame & 3;
					animState = 0;
				}
			}
			if (keys == actionLeft) {
				if (playerX > 0) {
					playerX = playerX - 4;
				}
				facing = 1;
				if (!freeze) {
					animFrame++;
					animFrame = animFrame & 3;
					animState = 0;
				}
			}

			if (keys != actionRight && keys != actionLeft && !freeze) {
				animFrame = 1;
			}
		} else if (animFrame > 0) {
			animFrame--;
		} else {
			animState = 0;
		}

		for (i = 0; i < 4; i++) {
			if (!enemyAlive[i]) {
				continue;
			}
			// Hit box in layout units: x strictly between playerX - 8 and playerX + 40, and y
			// within 24 of playerY. A second hit during the stun adds another 10 to animFrame.
			if (enemyX[i] > playerX - 8 && enemyX[i] < playerX + 32+8
					&& enemyY[i] > playerY - 24
					&& enemyY[i] < playerY + 24
					) {
				// Hit: the player drops up to two caught items
				animState = 2;
				animFrame += 10;

				enemyAlive[i] = false;
				// Up to two caught hearts are lost: n is the smaller of 2 and caught. Lost hearts
				// start at (playerX + 16, playerY - 8). The first takes type 0 or 1 and flies
				// left, the second takes 3 or 4 and flies right. When no slot is free the heart is
				// not shown, but caught still drops.
				int n = 2;
				if (caught < 2) {
					n = caught;
				}
				caught -= n;
				for (j = 0; j < n; j++) {
					int slot = 4;
					for (int s = 0; s < 4; s++) {
						if (!heartAlive[s]) {
							slot = s;
							break;
						}
					}
					if (slot != 4) {
						heartBaseX[slot] = playerX + 24-8;
						heartX[slot] = heartBaseX[slot];

						heartBaseY[slot] = playerY-8;
						heartY[slot] =heartBaseY[slot];
						heartAge[slot] = 0;

						heartFromPlayer[slot] = true;
						heartAlive[slot] = true;

						heartType[slot] = (j*3 + Math.abs(random.nextInt() % 2));

					}
				}
			}
		}

		for (i = 0; i < 4; i++) {
			if (heartAlive[i]) {
				// Only falling hearts can be caught. The box runs from playerX - 24 to playerX +
				// 56 and from playerY - 24 to playerY + 48.
				if (heartX[i] > playerX - 24 && heartX[i] < playerX + 56
						&& heartY[i] > playerY -24
						&& heartY[i] < playerY + 48
						&& !heartFromPlayer[i]) {
					heartAlive[i] = false;

					caught++;
				}

			}
		}

		// Time-out is checked first and the goal second. If the last heart is caught in the cycle
		// where time reaches 0, the round ends as stateLevelClear.
		if (timeLeft == 0) {
			setSoftKeys(keySoftLeft, "", -1, "");
			if (soundEnabled == 1) {
				while (true) {
					try {
						System.gc();
						soundPlayer.stop();
						break;
					} catch (Exception e) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e1) {
							break;
						}
					}

				}
				System.gc();
			}
			screenState = stateFinished;
			// Game over lasts 40 cycles unless cut short, with the player in pose 14.
			timer = 40;
			animState = 4;
		}
		// Reaching the goal exactly or beyond it clears the level. Catches are counted in the same
		// cycle just above.
		if (goalCount <=caught) {
			setSoftKeys(keySoftLeft, "", -1, "");
			screenState = stateLevelClear;
			if (soundEnabled == 1) {
				while (true) {
					try {
						System.gc();
						soundPlayer.stop();
						break;
					} catch (Exception e) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e1) {
							break;
						}
					}

				}
				System.gc();
			}
			timer = 0;
			animState = 0;
		}
	}

	private void exitGame() {
		main.exit();
	}

	/**
	 * Returns the widest of four texts in the current font, measured in pixels.
	 */
	public int maxMenuWidth() {
		int[] widths = new int[4];
		int maxWidth = 0;

		widths[0] = font.stringWidth(strings[7]);
		widths[1] = font.stringWidth(strings[8]);
		widths[2] = font.stringWidth("0 : " + strings[28]);
		widths[3] = font.stringWidth("1 : " + strings[29]);
		for (int i = 0; i < widths.length; i++) {
			if (maxWidth < widths[i]) {
				maxWidth = widths[i];
			}
		}
		return maxWidth;
	}

	/**
	 * Returns the widest of the difficulty title and the three difficulty names, in pixels.
	 */
	public int maxOptionWidth() {
		int[] widths = new int[4];
		int maxWidth = 0;

		widths[0] = font.stringWidth(strings[28]);
		widths[1] = font.stringWidth(strings[2]);
		widths[2] = font.stringWidth(strings[3]);
		widths[3] = font.stringWidth(strings[4]);

		for (int i = 0; i < widths.length; i++) {
			if (maxWidth < widths[i]) {
				maxWidth = widths[i];
			}
		}

		return maxWidth;
	}

	// Layout coordinates are given for a 240 pixel board and drawn at half scale
	public static int halve(int value) {
		// Integer division truncates toward zero: halve(201) is 100 and halve(-7) is -3.
		return value / 2;
	}

	/**
	 * Halves both coordinates and anchors the image at its top-left corner.
	 */
	public static void drawHalfImage(Graphics g, Image image, int x, int y) {
		x = halve(x);
		y = halve(y);
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Picks the soft key icons from their labels
	void setSoftKeys(int leftKey, String leftLabel, int rightKey, String rightLabel) {
		softLeftLabel = leftLabel;
		softRightLabel = rightLabel;
		// strings[19] matches the first group and gives icon 0, and strings[15] gives 4.
		// strings[1] and strings[6] match the exit text and give left icon 0 or right icon 3.
		// strings[20] gives right icon 1. Any other label gives -1, and paint then shows no icon.
		if (softLeftLabel != null) {
			if (softLeftLabel.equals("\u9009\u62e9") || softLeftLabel.equals("\u66f4\u6539")
					|| softLeftLabel.equals("\u518d\u8bd5\u4e00\u6b21")) {
				softLeftIcon = 0;
			} else if (softLeftLabel.equals("\u6682\u505c")) {
				softLeftIcon = 4;
			} else if (softLeftLabel.equals("\u4e0b\u4e00\u6b65")) {
				softLeftIcon = 2;
			} else if (softLeftLabel.equals("\u83dc\u5355")) {
				softLeftIcon = 3;
			} else if (softLeftLabel.equals("\u6062\u590d")) {
				softLeftIcon = 1;
			} else if (softLeftLabel.equals("\u9000\u51fa")) {
				softLeftIcon = 0;
			} else if (softLeftLabel.equals("\u8df3\u8fc7")) {
				softLeftIcon = 2;
			} else {
				softLeftIcon = -1;
			}
		} else {
			softLeftIcon = -1;
		}
		if (softRightLabel != null) {
			if (softRightLabel.equals("\u8fd4\u56de")) {
				softRightIcon = 1;
			} else if (softRightLabel.equals("\u9000\u51fa")) {
				softRightIcon = 3;
			} else {
				softRightIcon = -1;
			}
		} else {
			softRightIcon = -1;
		}
	}

	/**
	 * Writes the value as a 4-byte int into record 1 of the "sound" store, replacing it if a
	 * record exists and adding it otherwise. A failure is printed and swallowed, so the setting
	 * simply does not persist.
	 */
	public static void saveSoundSetting(int setting) {
		try {
			RecordStore store = RecordStore.openRecordStore("sound", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt( setting);
			byte[] data = bos.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord( data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns the int stored in record 1, or 0 when the store is empty or reading fails. The store
	 * is closed in the finally block on every path.
	 */
	public static int loadSoundSetting() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("sound", true);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);
				int t = dis.readInt();
				dis.close();
				bis.close();
				return t;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return 0;
	}
}
