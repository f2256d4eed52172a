/*
 * Runs a falling-bubble puzzle on a full-screen canvas, where paint is the game loop: each repaint
 * advances whatever phase state names (11 intro, 9 countdown, 5 player's turn, 1 sliding cells, 3
 * explosion, 2 fire, 4 game over). The board is grid, indexed [row][column], with cells giving
 * each slot's pixel position. The static backgroundImage caches HUD and settled board, and
 * redrawBoard rebuilds it whenever grid changes. After a piece lands its cells slide down, then a
 * line bubble clears its whole line or same-colored groups of four or more explode, and cells left
 * without support fall again, repeating until nothing matches. A shared Timer raises the level
 * every 90 seconds, and run is queued through callSerially to drive the timed animation frames.
 */
package de.ralrirel.bubble;

import de.ralrirel.KeyCodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Implements Runnable so display.callSerially(this) can queue run, which paces the explosion and
 * intro frames.
 */
public class BubbleCanvas extends Canvas implements Runnable {

	/* Line segments (x1, y1, x2, y2) of the HUD label glyphs */
	public static final int[] glyphA = new int[] { 0, 0, 0, 4, 2, 4, 0, 4 };
	/**
	 * Each glyph is a flat list of line segments, four ints each (x1, y1, x2, y2), inside a 3x5
	 * cell; the constructor draws glyphs 4 pixels apart.
	 */
	public static final int[] glyphB = new int[] { 0, 0, 0, 4, 2, 4, 0, 4, 0, 2, 1, 2, 0, 0, 2, 0 };
	public static final int[] glyphC = new int[] { 0, 0, 0, 3, 2, 0, 2, 3, 1, 4, 1, 4 };
	public static final int[] glyphD = new int[] { 0, 0, 2, 0, 0, 0, 0, 2, 0, 2, 2, 2, 2, 2, 2, 4, 2, 4, 0, 4 };
	public static final int[] glyphE = new int[] { 1, 0, 2, 0, 0, 1, 0, 3, 1, 4, 2, 4, };
	public static final int[] glyphF = new int[] { 0, 0, 2, 0, 2, 0, 2, 4, 2, 4, 0, 4, 0, 4, 0, 0 };
	public static final int[] glyphG = new int[] { 0, 0, 0, 4, 1, 0, 1, 0, 2, 1, 1, 2, 2, 3, 2, 4 };
	public static final int[] glyphH = new int[] { 0, 0, 0, 4, 1, 0, 2, 1, 1, 2, 1, 2, 2, 3, 1, 4 };
	public static final int[] glyphI = new int[] { 0, 0, 0, 3, 1, 4, 1, 4, 2, 0, 2, 3 };
	public static final int[] glyphJ = new int[] { 0, 0, 0, 4, 1, 0, 1, 0, 2, 1, 1, 2 };
	public static final int[] glyphK = new int[] { 1, 0, 1, 0, 0, 1, 0, 4, 2, 1, 2, 4, 1, 2, 1, 2 };
	public static final int[] glyphL = new int[] { 0, 0, 1, 1, 2, 0, 2, 0, 1, 2, 1, 4 };
	public static final int[] glyphM = new int[] { 0, 0, 0, 4, 1, 0, 1, 0, 1, 4, 1, 4, 2, 1, 2, 3 };
	/**
	 * Has no segments, so it only advances the pen by 4 pixels and acts as a space.
	 */
	public static final int[] glyphEmpty = new int[] {};
	public static final int[] glyphO = new int[] { 0, 0, 0, 4, 2, 0, 2, 4, 1, 1, 1, 1 };
	public static final int[] glyphP = new int[] { 0, 0, 0, 0, 2, 0, 2, 0, 2, 4, 2, 4, 0, 4, 0, 4, 1, 1, 1, 3 };
	public static final int[] glyphQ = new int[] { 1, 0, 1, 4 };
	public static final int[] glyphR = new int[] { 0, 0, 0, 4, 1, 2, 1, 2, 2, 0, 2, 4 };
	public static final int[] glyphS = new int[] { 0, 0, 0, 4, 2, 0, 2, 4, 1, 1, 1, 3 };
	/**
	 * Labels list glyphs in drawing order and reuse the same glyph arrays.
	 */
	public static final int[][] levelLabel = new int[][] { glyphA, glyphB, glyphC, glyphB, glyphA };
	public static final int[][] scoreLabel = new int[][] { glyphD, glyphE, glyphF, glyphG, glyphB };
	public static final int[][] bubblesPlayedLabel = new int[][] { glyphH, glyphI, glyphH, glyphH, glyphA, glyphB, glyphD, glyphEmpty, glyphJ, glyphA, glyphK, glyphL, glyphB,
			glyphM };
	public static final int[][] maxChainLabel = new int[][] { glyphO, glyphK, glyphP, glyphEmpty, glyphE, glyphR, glyphK, glyphQ, glyphS };

	/* Font to use */
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	/* Width and height of a bubble */
	public static int bubbleSize;
	/* Vertical shift of odd columns */
	public static int halfSize;
	/* Horizontal distance between two columns */
	public static int columnWidth;

	/* Amount of rows in the game */
	public int rowCount = 17;

	/* Dimensions of the board */
	public int boardWidth;
	public int boardHeight;

	/* Top margin of the board */
	public static int topMargin;

	/**
	 * Values per cell: -1 is empty, any other value picks a frame of the bubble sprite strip, and
	 * a value of 8 or more also marks a line bubble whose direction (0 vertical, 1 or 2 diagonal)
	 * is the value minus 8.
	 */
	public int[][] grid;
	/**
	 * Zero-based; the HUD shows level + 1.
	 */
	public int level;

	/* Ready text */
	public String[] readyMessage = new String[] { "GET READY..." };

	/* Screen size, set before the canvas is created */
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	/* Softkey label */
	public Image softKeyImage;

	/**
	 * Only used to stagger the fire start of each cell in gameOver.
	 */
	public static Random random = new Random();

	/* Current game state */
	public int state = 8;

	/**
	 * Strip of 11-pixel digit frames; drawScore shifts it so one frame lands in an 11-pixel clip.
	 */
	public static Image digitsImage = null;

	/* Arrows shown on keypress */
	public Image[] arrowImages = new Image[5];

	/* Top of the HUD */
	public int hudTop;

	/**
	 * Horizontal strip of bubbleSize-wide frames, indexed by grid value or Bubble stage.
	 */
	public static Image bubblesImage = null;

	/**
	 * Explosion frames indexed by explodeFrame, 0 to 4.
	 */
	public static Image explodeImage = null;

	/**
	 * Fire frames indexed by (stage - 8) / 8 during the game-over phase.
	 */
	public static Image fireImage = null;

	/**
	 * bubbleSize when settings[0] is 1, otherwise 0.
	 */
	public static int muteOffset;

	/**
	 * Subtracted from the y of every fire frame drawn in state 2.
	 */
	public static int scrollY = 0;

	// intro slide position, 0 once the intro is over
	public int introOffset = 128;

	/**
	 * Piece the player controls in state 5; replaced by advanceLevel at the start of each turn.
	 */
	public Level currentLevel = null;

	/**
	 * Pending piece drawn by redrawBoard; advanceLevel promotes it and allocates a new one.
	 */
	public Level nextLevel = null;

	/* Position of the board on the screen */
	public int boardX;
	public int boardY;

	/* Topmost free row of every column */
	public int[] columnTops;

	/* All board cells */
	public Bubble[][] cells;

	/**
	 * Screen-sized off-screen buffer with HUD labels and values, arrow pad and the settled board;
	 * paint blits it first so only moving parts are drawn live.
	 */
	public static Image backgroundImage = null;

	/**
	 * Used for callSerially in the explosion and intro phases.
	 */
	public Display display;

	/* Position of the arrow images on keypress */
	public int[][] arrowOffsets = new int[][] { { 0, 10 }, { 39, 10 }, { 18, 18 }, { 10, 0 }, { 11, 39 } };

	// last arrow pressed
	public int pressedArrow = -1;

	/**
	 * Top-left of the arrow pad; index 1 is recomputed in the constructor once the HUD labels are
	 * placed.
	 */
	public int[] arrowPos;

	/**
	 * Each player stays null when sound is off or creation failed, and every use checks for null.
	 */
	public Player matchSound;

	public Player lineSound;

	public Player landSound;

	/**
	 * Tile repeated by redrawBoard over the visible board area.
	 */
	public Image tileImage;

	public static BubbleCanvas instance = null;

	/* Cells that still have to fall down */
	public Vector fallingCells = new Vector();

	/* Cells to be destroyed */
	public Vector matchedCells = new Vector();

	/* Cells that fall again after a line was cleared */
	public Vector pendingCells = new Vector();

	/**
	 * Match rounds set off by the current drop; reset to 0 when a piece lands.
	 */
	public int chain;
	public int maxChain;
	/**
	 * Grows by 4 at the start of each turn.
	 */
	public int bubblesPlayed;

	/**
	 * Floating "Nx" label; startTime, set at creation, drives its rise and its removal after 1.5
	 * s.
	 */
	class ComboText {

		public String text;
		public long startTime = System.currentTimeMillis();
		public int x;
		public int y;
	}

	/**
	 * Both adding and drawing happen inside synchronized blocks on this vector.
	 */
	public Vector comboTexts = new Vector();

	/**
	 * Scratch buffer for drawScore; ten places fit any non-negative int.
	 */
	public int[] digits = new int[10];
	public int score = 0;

	/**
	 * Running total within one drop, doubled on every chain step after the first, and added in
	 * full to score each step.
	 */
	public int chainScore = 0;

	/**
	 * Non-null while a line clear is in progress: set when a line bubble lands, cleared at
	 * explosion frame 3.
	 */
	public Bubble lineBubble = null;
	public int lineDirection;

	/**
	 * Reference time for the sliding offset in state 1 and the 120 ms explosion frames in run.
	 */
	public long animationStart = 0L;

	public int explodeFrame = 0;

	/**
	 * Only the first two intro paints clear the whole screen to black.
	 */
	public int clearCount = 0;

	public String[] message = null;
	/**
	 * paint shows message while less than 2000 ms have passed since this time.
	 */
	public long messageTime = 0L;

	/**
	 * When 1, paint draws a two-pixel white frame around the screen.
	 */
	public int flash = 0;

	/**
	 * Start of the current 90 s round, moved forward by pauses; setPaused uses it to schedule the
	 * rest of the round.
	 */
	public long levelTimerStart = 0L;

	public long pauseStart = 0L;

	// neighbour offsets (row, column) clockwise
	public int[][] evenNeighbours = new int[][] { { -1, -1 }, { -1, 0 }, { -1, 1 }, { 0, 1 }, { 1, 0 }, { 0, -1 } };

	/**
	 * Offsets are {row, column}; odd columns sit halfSize lower, so their diagonal neighbours are
	 * one row further down than those of even columns.
	 */
	public int[][] oddNeighbours = new int[][] { { 0, -1 }, { -1, 0 }, { 0, 1 }, { 1, 1 }, { 1, 0 }, { 1, -1 } };

	public int[][] spareSlots = new int[][] { new int[] {}, new int[] { 0, 1, 2, 3, 4, 5, 6, 7 }, new int[] {} };

	public boolean paused = false;

	/* Game over text */
	public String[] gameOverMessage = null;

	/**
	 * One static Timer runs every round task; cancelling a task leaves the Timer running.
	 */
	public static Timer timer = new Timer();

	public TimerTask timerTask = null;

	/**
	 * Repeating 90 s task calling onRoundTimer; cancelled on pause, game over and quit, and
	 * scheduled anew on resume.
	 */
	public TimerTask levelTask = null;

	/**
	 * Time of the latest game-action key; paint hides the arrow overlay 200 ms after it.
	 */
	public long keyTime = 0L;

	/**
	 * 0 means the intro has not started timing yet.
	 */
	public long introStart = 0L;

	/**
	 * Right soft key; restarts the game only in state 4.
	 */
	public Command nextCommand = new Command("Next", Command.OK, 1);

	public Command menuCommand = new Command("Menu", Command.BACK, 2);

	/**
	 * Start of the ready countdown in state 9.
	 */
	public long readyStart;

	/**
	 * Calls generate on the pending Level, makes it current, then allocates a new pending Level
	 * over the same grid and columnTops.
	 */
	public void advanceLevel() {
		// avoid allocation for less GC
		if (nextLevel == null)
			nextLevel = new Level(grid, columnTops);

		nextLevel.generate();
		currentLevel = nextLevel;

		nextLevel = new Level(grid, columnTops);
	}

	public static InputStream openResource(String name) throws IOException {
		// name.getClass() is String.class; the leading slash makes the name an absolute classpath
		// path, and a missing resource makes the first read throw.
		InputStream iStrm = name.getClass().getResourceAsStream(name);
		// 40 byte header
		for (int i = 0; i < 40; i++)
			iStrm.read();
		return iStrm;
	}

	/**
	 * Draws a message with red border
	 */
	public void drawMessage(Graphics graphics, String[] message) {
		// Lines are centered on the board horizontally and the block on the screen vertically;
		// e.g. two lines of font height 16 on a 320-pixel screen start at (320 - 32) / 2 = 144.
		int x = boardX + boardWidth / 2;
		int y = (screenHeight - message.length * font.getHeight()) / 2;

		for (int line = 0; line < message.length; line++) {
			// The dark copy is drawn at all nine offsets from -1 to 1, leaving a one-pixel outline
			// around the bright text drawn on top.
			graphics.setColor(0x880000);

			for (int dx = -1; dx < 2; dx++)
				for (int dy = -1; dy < 2; dy++)
					graphics.drawString(message[line], x + dx, y + dy, Graphics.TOP | Graphics.HCENTER);

			graphics.setColor(0xff9944);
			graphics.drawString(message[line], x, y, Graphics.TOP | Graphics.HCENTER);
			y += font.getHeight();
		}
	}

	/**
	 * Derives cell metrics from the screen size, builds the soft-key icon, loads images, lays out
	 * board and HUD, fills grid with empty cells, renders the background and loads sounds; any
	 * exception in the image and layout block is swallowed and the rest of that block is skipped.
	 */
	public BubbleCanvas() {

		// compute bubble width and height
		bubbleSize = 1;
		// medium
		if (screenWidth >= 170 && screenHeight >= 200)
			bubbleSize = 11;
		// large
		if (screenWidth >= 230 && screenHeight >= 305)
			bubbleSize = 17;

		// E.g. bubbleSize 11 gives halfSize 6 and columnWidth 11 * 8660 / 10000 = 9; bubbleSize 17
		// gives 9 and 14, so columns sit 0.866 of a cell apart.
		halfSize = bubbleSize / 2 + 1;
		// compute horizontal jump
		columnWidth = bubbleSize * 8660 / 10000;

		// save to static variable for access from timer task
		instance = this;

		setFullScreenMode(true);

		// Square icon sized to the font baseline with nested frames and a cross, drawn at the
		// bottom left in paint.
		softKeyImage = Image.createImage(font.getBaselinePosition(), font.getBaselinePosition());

		Graphics softKeyImageGraphics = softKeyImage.getGraphics();

		softKeyImageGraphics.setColor(0x0000);
		softKeyImageGraphics.fillRect(0, 0, softKeyImage.getWidth(), softKeyImage.getHeight());
		softKeyImageGraphics.setColor(0x660000);
		softKeyImageGraphics.drawRect(0, 0, softKeyImage.getWidth() - 1, softKeyImage.getHeight() - 1);
		softKeyImageGraphics.drawRect(2, 2, softKeyImage.getWidth() - 5, softKeyImage.getHeight() - 5);
		softKeyImageGraphics.setColor(0xdd8800);
		softKeyImageGraphics.drawRect(1, 1, softKeyImage.getWidth() - 3, softKeyImage.getHeight() - 3);
		softKeyImageGraphics.drawLine(3, 3, softKeyImage.getWidth() - 4, softKeyImage.getHeight() - 4);
		softKeyImageGraphics.drawLine(3, softKeyImage.getWidth() - 4, softKeyImage.getHeight() - 4, 3);

		try {
			// initialize images
			if (bubblesImage == null) {
				// Sprite sheets are chosen by bubbleSize, e.g. /bubbles11.png; the static images
				// are loaded once and reused by later instances.
				bubblesImage = Image.createImage("/bubbles" + bubbleSize + ".png");
				explodeImage = Image.createImage("/explode" + bubbleSize + ".png");
				fireImage = Image.createImage("/fire" + bubbleSize + ".png");
				digitsImage = Image.createImage(openResource("/nkx"));
				for (int i = 0; i < 5; i++)
					arrowImages[i] = Image.createImage(openResource("/k" + i));
			}

			muteOffset = Main.settings[0] == 1 ? bubbleSize : 0;

			// initialize board
			boardWidth = bubbleSize + 10 * columnWidth;
			// Eleven columns give one full cell plus ten column steps across; height adds the
			// odd-column shift, e.g. bubbleSize 11 gives 11 + 90 = 101 by 17 * 11 + 6 = 193.
			boardHeight = rowCount * bubbleSize + halfSize;
			// Rows 0 and 1 are the spawn area: redrawBoard blacks them out, and a landing piece
			// with a target row below 2 ends the game.
			topMargin = 2 * bubbleSize;

			// Board is right-aligned with a 2-pixel margin, leaving the left side for HUD and
			// arrow pad, and centered above a 34-pixel strip.
			boardX = screenWidth - boardWidth - 2;
			boardY = (screenHeight - 34 - boardHeight) / 2;
			// bottom if there is not enough room
			if (boardY < 34)
				boardY = screenHeight - boardHeight;

			arrowPos = new int[] { (boardX - 55) / 2, (screenHeight + boardY - 60) / 2 };

			// init grid
			grid = new int[rowCount][];
			// One entry per column, filled by computeColumnTops and restartGame.
			columnTops = new int[11];
			cells = new Bubble[rowCount][];

			for (int i = 0; i < rowCount; i++) {
				grid[i] = new int[11];
				cells[i] = new Bubble[11];
				int rowY = i * bubbleSize;
				final int[] gridRow = grid[i];

				for (int j = 0; j < gridRow.length; j++) {
					// empty bubble
					gridRow[j] = -1;
					// Pixel positions are relative to the board origin; odd columns move down by
					// halfSize below.
					cells[i][j] = new Bubble(this, j, i, j * columnWidth, rowY);
					// shift for jump
					if (j % 2 == 1)
						cells[i][j].y += halfSize;
				}
			}

			// null out first to GC
			backgroundImage = null;
			backgroundImage = Image.createImage(screenWidth, screenHeight);
			Graphics graphics = backgroundImage.getGraphics();

			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xaaaaaa);

			int glyphX = 1;

			// HUD starts at the visible board top; if 143 pixels do not fit below that, boardX is
			// tried as the top, then 0.
			hudTop = boardY + topMargin;
			final int hudHeight = 143;
			if (hudHeight + hudTop > screenHeight) {
				hudTop = boardX;
				if (hudTop + hudHeight > screenHeight)
					hudTop = 0;
			}

			// HUD labels
			int glyphY = hudTop + 13 + 1;
			// For each label a 67x12 frame marks the row where drawHud later writes the value, and
			// the glyphs sit just below it; rows repeat every 22 pixels, as in drawHud's offsets.
			int[][][] labels = new int[][][] { scoreLabel, levelLabel, bubblesPlayedLabel, maxChainLabel };

			for (int label = 0; label < labels.length; label++) {
				/* Draw glyph box */
				graphics.setColor(0xaa0000);
				graphics.drawRect(glyphX - 1, glyphY - 13 - 1, 67, 12);
				graphics.setColor(0xaaaaaa);

				for (int glyph = 0; glyph < labels[label].length; glyph++) {
					// k advances four per segment; Java evaluates arguments left to right, so they
					// read x1, y1, x2, y2 in order.
					for (int k = 0; k < labels[label][glyph].length;) {
						graphics.drawLine(glyphX + labels[label][glyph][k++], glyphY + labels[label][glyph][k++], glyphX + labels[label][glyph][k++],
								glyphY + labels[label][glyph][k++]);
					}
					glyphX += 4;
				}

				glyphY += 22;
				glyphX = 1;
			}

			// arrow pad
			glyphY -= 14;
			// After four labels glyphY is hudTop + 102, so after subtracting 14 the 55-pixel pad
			// is centered between hudTop + 88 and the screen bottom.
			arrowPos[1] = (screenHeight + glyphY - 55) / 2;
			try {
				// A missing pad image is ignored and the rest of the background is still drawn.
				graphics.drawImage(Image.createImage(openResource("/klv")), arrowPos[0], arrowPos[1], Graphics.TOP | Graphics.LEFT);
			} catch (Exception ex) {
			}

			// draw board
			graphics.translate(boardX, boardY);
			// The two frames start at topMargin, so they surround only the visible rows below the
			// spawn area.
			graphics.setColor(0xddaa00);
			graphics.drawRect(-1, topMargin, boardWidth + 1, boardHeight + 1);
			graphics.setColor(0x880000);
			graphics.drawRect(-2, topMargin, boardWidth + 3, boardHeight + 2);
			graphics.setClip(0, 0, boardWidth, boardHeight);
			tileImage = Image.createImage("/tx_outer.png");

			// Needs tileImage, grid and cells, so it comes last in this block.
			redrawBoard();

		} catch (Exception e) {
		}

		display = Display.getDisplay(Main.app);
		// initialize sounds
		loadSounds();
	}

	/**
	 * Closes any existing players, each in its own try so a null player only throws and is
	 * skipped; then, when settings[0] is 0, creates and realizes the three players from raw WAV
	 * resources. "audio/x-wav" is tried first, "audio/wav" second, and the loop stops at the first
	 * type for which all three realize.
	 */
	public void loadSounds() {
		try {
			// discard resources if any
			lineSound.close();
			lineSound = null;
		} catch (Exception e) {
		}
		try {
			// discard resources if any
			matchSound.close();
			matchSound = null;
		} catch (Exception e) {
		}
		try {
			// discard resources if any
			landSound.close();
			landSound = null;
		} catch (Exception e) {
		}

		if (Main.settings[0] == 0)
			// try both wav content types
			for (int type = 0; type < 2; type++) {
				try {
					lineSound = Manager.createPlayer(openResource("/xdl"), new String[] { "audio/x-wav", "audio/wav" }[type]);
					matchSound = Manager.createPlayer(openResource("/las"), new String[] { "audio/x-wav", "audio/wav" }[type]);
					landSound = Manager.createPlayer(openResource("/spo"), new String[] { "audio/x-wav", "audio/wav" }[type]);

					lineSound.realize();
					matchSound.realize();
					landSound.realize();
					break;
				} catch (Exception e) {
				}
			}
	}

	/**
	 * Draw a score value
	 */
	public void drawScore(Graphics graphics, int x, int y, int value) {
		// Clears a 66x11 box, stores the decimal digits least significant first, then draws them
		// most significant first; e.g. 305 stores 5, 0, 3 and draws 3, 0, 5 at x, x + 11, x + 22.
		graphics.setColor(0x000000);

		graphics.setClip(x, y, 66, 11);
		graphics.fillRect(x, y, 66, 11);

		int digitCount = 0;

		// do-while turns 0 into the single digit 0.
		do {
			digits[digitCount] = value % 10;

			value /= 10;
			digitCount++;
		} while (value != 0);

		do {
			digitCount--;
			graphics.setClip(x, y, 11, 11);
			// Shifting the strip left by digit * 11 puts that digit's frame inside the 11-pixel
			// clip.
			graphics.drawImage(digitsImage, x - digits[digitCount] * 11, y, Graphics.TOP | Graphics.LEFT);
			x += 11;
		} while (digitCount != 0);
	}

	/**
	 * Draw HUD
	 */
	public void drawHud() {

		// Writes into backgroundImage, so new values reach the screen only at the next paint.
		Graphics g = backgroundImage.getGraphics();

		drawScore(g, 1, hudTop + 1, score);
		drawScore(g, 1, hudTop + 22 + 1, level + 1);
		drawScore(g, 1, hudTop + 44 + 1, bubblesPlayed);
		drawScore(g, 1, hudTop + 66 + 1, maxChain);
	}

	/**
	 * Paints the grid.
	 * 
	 * @param g
	 *            the Graphics used to paint the grid
	 */
	public void paint(Graphics g) {

		// paint both draws and advances the game: a state's branch may change grid, state and
		// score, and asks for the next frame through repaint or callSerially.
		g.setFont(font);

		// intro
		if (introOffset != 0) {

			if (clearCount < 2) {
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				clearCount++;
			}

			final int offset, arrowX;

			// small slide out
			if (introOffset > 64) {
				// Above 64 the background slides left by (boardX + boardWidth) * (introOffset -
				// 64) / 128, e.g. fully off screen at 192; below 64 the arrow tip moves from
				// boardX - 2 to 0 as introOffset reaches 0.
				offset = -((boardX + boardWidth) * (introOffset - 64) / 128);
				arrowX = offset + boardX - 2;
			} else {
				offset = 0;
				arrowX = introOffset * (boardX - 2) / 64;
			}

			// sliding board
			g.drawImage(backgroundImage, offset, 0, Graphics.TOP | Graphics.LEFT);

			// arrow at the end
			g.setColor(0xcccccc);
			g.fillTriangle(arrowX, boardY + boardHeight / 2 - 15, arrowX, boardY + boardHeight / 2 + 30, arrowX - 20, boardY + boardHeight / 2 + 7);
			g.setColor(0xaaaaaa);
			g.fillRect(0, boardY + boardHeight / 2, arrowX, 15);
			// fill with middle color
			g.setColor(0xeeeeee);
			g.fillRect(0, boardY + boardHeight / 2 + 3, arrowX, 3);

			// The ready text appears only in the second half of the slide.
			if (introOffset < 64)
				drawMessage(g, readyMessage);

			// No game logic runs until scrollIntro sets introOffset to 0.
			return;
		}

		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		// move coordinates to board
		g.translate(boardX, boardY);
		// Leaving this block through break frame skips the game-over text; only cases 2 and 4,
		// which use a plain break, reach it.
		frame: {
			switch (state) {
				case 1: {
					// sliding cells
					int stepTime = Math.min(Level.stepTime, 300);
					boolean allDone = true;
					int elapsed = (int) (System.currentTimeMillis() - animationStart);

					for (int i = 0; i < fallingCells.size(); i++) {
						final Bubble bubble = (Bubble) fallingCells.elementAt(i);
						final int rx = bubble.column * columnWidth;
						// E.g. bubbleSize 11, stepTime 300, 450 ms elapsed: a cell from row 3 is
						// drawn at 33 + 16 = 49 pixels, one and a half rows lower.
						int ry = bubble.row * bubbleSize + elapsed * bubbleSize / stepTime;
						// slid down completely?
						if (ry >= bubble.y * bubbleSize)
							ry = bubble.y * bubbleSize;
						else
							allDone = false;
						if (bubble.column % 2 == 1)
							ry += halfSize;

						// draw the cell
						g.setClip(rx, ry, bubbleSize, bubbleSize);
						g.drawImage(bubblesImage, rx - bubble.stage * bubbleSize, ry, Graphics.TOP | Graphics.LEFT);
					}

					// The landing logic below runs only on the paint where every cell has reached
					// its target.
					if (!allDone) {
						repaint();
						break frame;
					}

					// all cells are finished falling
					for (int i = 0; i < fallingCells.size(); i++) {
						final Bubble bubble = (Bubble) fallingCells.elementAt(i);
						// Cells are committed to their target rows before matching so that
						// floodFill and collectLine see them.
						grid[bubble.y][bubble.column] = bubble.stage;
					}

					redrawBoard();

					Vector shape = new Vector();
					// create list of all cells that must be destroyed now
					matchedCells.removeAllElements();

					// look for a line bubble
					for (Enumeration en = fallingCells.elements(); en.hasMoreElements();) {
						final Bubble bubble = (Bubble) en.nextElement();
						final Bubble cell = cells[bubble.y][bubble.column];

						// Only the first landed line bubble is handled: it and every filled cell
						// on its line go into matchedCells.
						if (grid[bubble.y][bubble.column] < 8)
							continue;

						matchedCells.addElement(cell);
						collectLine(matchedCells, bubble.column, bubble.y, grid[bubble.y][bubble.column] - 8);
						lineBubble = cells[bubble.y][bubble.column];
						lineDirection = grid[bubble.y][bubble.column] - 8;
						break;
					}

					// When a line is cleared, the landed cells go to pendingCells instead of being
					// matched, and case 3 lets them fall again afterwards.
					if (lineBubble == null) {
						// check for groups of the same color
						for (Enumeration en = fallingCells.elements(); en.hasMoreElements();) {
							final Bubble bubble = (Bubble) en.nextElement();
							final Bubble cell = cells[bubble.y][bubble.column];

							// already handled?
							if (matchedCells.contains(cell) || grid[cell.row][cell.column] == -1)
								continue;

							// Each landed cell not yet matched seeds a fill of its own color;
							// cells already in matchedCells are skipped, so a group with two
							// landed members is added once.
							shape.removeAllElements();
							shape.addElement(cell);
							floodFill(shape, grid[bubble.y][bubble.column], null);

							if (shape.size() >= 4)
								for (Enumeration en2 = shape.elements(); en2.hasMoreElements();)
									matchedCells.addElement(en2.nextElement());
						}

					} else
						// the falling cells fall again after the line is cleared
						for (Enumeration en = fallingCells.elements(); en.hasMoreElements();)
							pendingCells.addElement(en.nextElement());

					// No match ends the chain: column tops are recomputed for the next piece and
					// the turn passes to the player.
					if (matchedCells.isEmpty()) {
						// player's turn
						state = 5;
						computeColumnTops();
						advanceLevel();
						bubblesPlayed += 4;
						redrawBoard();
						repaint();
						break frame;
					}

					chain++;
					if (chain > maxChain)
						maxChain = chain;

					// Cells beyond four count three times: 6 cells give 6 + 2 * 2 = 10.
					int size = matchedCells.size();
					if (size > 4)
						size += (size - 4) * 2;

					// Each level adds a quarter: 10 at level 2 gives 10 + 2 * 10 / 4 = 15.
					int points = size + level * size / 4;

					// adjust score
					chainScore += points;
					// E.g. first step 10 points: chainScore 10, score + 10; second step 8 points:
					// chainScore (10 + 8) * 2 = 36, score + 36.
					if (chain > 1)
						chainScore *= 2;

					score += chainScore;

					drawHud();

					if (chain > 1) {
						// combo text at center of the matched cells
						int sumX = 0, sumY = 0;
						// matchedCells holds entries of cells, so x and y are pixels and their
						// average centers the text on the group.
						for (int i = 0; i < matchedCells.size(); i++) {
							Bubble bubble = (Bubble) matchedCells.elementAt(i);
							sumX += bubble.x;
							sumY += bubble.y;
						}
						ComboText comboText = new ComboText();
						comboText.text = String.valueOf(chain) + "x";
						comboText.x = sumX / matchedCells.size();
						comboText.y = sumY / matchedCells.size();
						synchronized (comboTexts) {
							comboTexts.addElement(comboText);
						}
					}

					// start destroy animation
					animationStart = System.currentTimeMillis();
					explodeFrame = 0;
					state = 3;

					// matchSound is stopped and rewound so it restarts even while still playing; a
					// failure there is shown in an Alert.
					if (lineBubble != null) {
						if (lineSound != null)
							try {
								lineSound.start();
							} catch (Exception e) {
							}
					} else if (matchSound != null) {
						try {
							matchSound.stop();
							matchSound.setMediaTime(0L);
							matchSound.start();
						} catch (Exception e) {
							Main.showScreen(new Alert("ex", "" + e, null, AlertType.INFO));
						}
					}

					// animate immediately
					display.callSerially(this);
					// run, queued just above, sleeps until the frame's 120 ms slot and then
					// repaints.
					break frame;
				}
				// gameOver gives each filled cell a stage that grows by 2 per frame: it burns from
				// 8 (fire frame (stage - 8) / 8), leaves grid at 16 and stops at 48; empty cells
				// hold -999999999 and are skipped.
				case 2: {
					// game over fire
					long frameStart = System.currentTimeMillis();
					boolean allDone = true;

					for (int r = 0; r < rowCount; r++) {
						for (int c = 0; c < 11; c++) {
							if (cells[r][c].stage < 48 && cells[r][c].stage != -999999999) {
								if (cells[r][c].stage >= 8) {
									g.setClip(cells[r][c].x, cells[r][c].y, bubbleSize, bubbleSize);
									g.drawImage(fireImage, -bubbleSize * ((cells[r][c].stage - 8) / 8) + cells[r][c].x, -scrollY + cells[r][c].y,
											Graphics.TOP | Graphics.LEFT);
								}

								if (cells[r][c].stage >= 16)
									grid[r][c] = -1;

								cells[r][c].stage += 2;
								// fire still burning
								allDone = false;
							}
						}
					}

					// Once no cell is still counting, the game ends; a score above the third entry
					// of the first score list opens name entry with that entry's name prefilled.
					if (allDone) {
						state = 4;
						// new high score?
						if (score > ((ScoreEntry) Main.scoreLists[0].elementAt(2)).score) {
							final ScoreEntry entry = new ScoreEntry();

							entry.playerName = ((ScoreEntry) Main.scoreLists[0].elementAt(2)).playerName;
							entry.score = score;
							entry.maxChain = maxChain;
							entry.level = level;
							entry.bubblesPlayed = bubblesPlayed;

							Main.showScreen(new NameBox(entry, 0));
						}
					}
					// Redrawn every frame so burnt cells disappear from the background.
					redrawBoard();
					repaint();
					try {
						// Paces the fire at about one step per 60 ms, never sleeping a negative
						// time.
						Thread.sleep(Math.max(60L - System.currentTimeMillis() + frameStart, 0L));
					} catch (Exception e) {
					}
					// A plain break lets the game-over text below be drawn.
					break;
				}
				// Five frames, spaced 120 ms apart by run; grid cells are emptied and the
				// background redrawn at frame 2, so frames 3 and 4 play over empty cells.
				case 3: {
					// destroy matching cells
					for (Enumeration en = matchedCells.elements(); en.hasMoreElements();) {
						final Bubble bubble = (Bubble) en.nextElement();

						if (explodeFrame == 2)
							grid[bubble.row][bubble.column] = -1;

						// animate disappearing
						g.setClip(bubble.x, bubble.y, bubbleSize, bubbleSize);
						g.drawImage(explodeImage, bubble.x - explodeFrame * bubbleSize, bubble.y, Graphics.TOP | Graphics.LEFT);
					}

					// highlight the cleared line
					if (lineBubble != null) {
						// Five one-pixel lines in three shades form a band centered on the line
						// bubble.
						g.setClip(0, 0, boardWidth, boardHeight);
						g.setColor(0xFFFFFF);
						int x = lineBubble.x + halfSize;
						if (lineDirection == 0) {
							// vertical
							g.drawLine(x, 0, x, boardHeight);
							g.setColor(0xffaaaa);
							x++;
							g.drawLine(x, 0, x, boardHeight);
							x -= 2;
							g.drawLine(x, 0, x, boardHeight);
							g.setColor(0xff6666);
							x--;
							g.drawLine(x, 0, x, boardHeight);
							x += 4;
							g.drawLine(x, 0, x, boardHeight);
						} else {
							// slope of the diagonal lines
							final int a = 577;
							// Slope a / b is 0.577 pixels down per pixel across; the line extends
							// from the bubble to both board edges, descending to the right for
							// direction 2 and rising for direction 1.
							final int b = 1000;
							int y1, y2;

							if (lineDirection == 2) {
								y1 = lineBubble.y - lineBubble.x * a / b + bubbleSize / 4;
								y2 = lineBubble.y + (boardWidth - lineBubble.x) * a / b + bubbleSize / 4;
							} else {
								y1 = lineBubble.y + lineBubble.x * a / b + columnWidth;
								y2 = lineBubble.y - (boardWidth - lineBubble.x) * a / b + columnWidth;
							}

							g.drawLine(0, y1, boardWidth, y2);
							g.setColor(0xffaaaa);
							y1++;
							y2++;
							g.drawLine(0, y1, boardWidth, y2);
							y1 -= 2;
							y2 -= 2;
							g.drawLine(0, y1, boardWidth, y2);
							g.setColor(0xff6666);
							y1--;
							y2--;
							g.drawLine(0, y1, boardWidth, y2);
							y1 += 4;
							y2 += 4;
							g.drawLine(0, y1, boardWidth, y2);
						}
					}

					if (explodeFrame == 2)
						redrawBoard();

					// lineBubble is cleared after drawing, so the highlight shows in frames 0 to
					// 3.
					if (explodeFrame == 3)
						lineBubble = null;

					// After frame 4 the gravity pass below runs in the same paint.
					if (++explodeFrame < 5) {
						// force next animation
						display.callSerially(this);
						break frame;
					}

					// check which cells fall down
					fallingCells.removeAllElements();
					// walking column-wise because of gravity
					for (int column = 0; column < 11; column++) {
						// Scanning a column bottom-up, gap counts empty cells seen so far; each
						// filled cell above a gap falls from r to r + gap and is lifted out of
						// grid, e.g. rows 16 and 15 empty and a cell at 14 gives target 16.
						int gap = 0;
						for (int r = rowCount - 1; r >= 0; r--)
							if (grid[r][column] == -1)
								gap++;
							else if (gap != 0) {
								fallingCells.addElement(new Bubble(this, column, r, 0, r + gap, grid[r][column]));
								grid[r][column] = -1;
							}
					}
					// re-add pending cells
					if (!pendingCells.isEmpty()) {
						for (Enumeration en = pendingCells.elements(); en.hasMoreElements();) {
							final Bubble cell = (Bubble) en.nextElement();

							// Pending cells lifted by the pass above or destroyed now read -1 and
							// are dropped; one still in place is re-added with row = y, a
							// zero-distance fall, so state 1 checks it for matches again.
							if (grid[cell.y][cell.column] != -1) {
								cell.row = cell.y;
								fallingCells.addElement(cell);
							}
						}

						pendingCells.removeAllElements();
					}

					// Cells being lifted vanish from the background here and are drawn live while
					// sliding.
					if (!fallingCells.isEmpty()) {
						redrawBoard();
						// slide cells down
						animationStart = System.currentTimeMillis();
						state = 1;
					} else {
						// player's turn
						state = 5;
						// Same turn hand-over as when a slide ends without matches.
						computeColumnTops();
						advanceLevel();
						bubblesPlayed += 4;
						redrawBoard();
					}

					repaint();
					break frame;
				}
				case 4:
					// game over
					break;
				// update, passed the Graphics, returns false when the piece lands; its positions
				// and colors then become falling cells, written into grid first so the gap count
				// below sees the whole piece.
				case 5:
					// player's turn
					if (!currentLevel.update(g)) {
						if (landSound != null)
							try {
								landSound.start();
							} catch (Exception e) {
							}
						currentLevel.land();

						fallingCells.removeAllElements();
						for (int i = 0; i < currentLevel.positions.length; i++) {
							final Bubble bubble = cells[currentLevel.positions[i][0]][currentLevel.positions[i][1]];
							final Bubble newBubble = new Bubble(this, bubble.column, bubble.row, 0, 0);

							newBubble.stage = currentLevel.colors[i];
							fallingCells.addElement(newBubble);
							if (newBubble.row >= 0)
								grid[newBubble.row][newBubble.column] = newBubble.stage;
						}

						// compute travel distance of every cell
						for (int i = 0; i < fallingCells.size(); i++) {
							final Bubble bubble = (Bubble) fallingCells.elementAt(i);
							// gap counts empty cells below in the column, so a piece cell resting
							// on another of its own stops above it; e.g. row 3 with 10 empty cells
							// below gets target row 13.
							int gap = 0;

							for (int r2 = bubble.row + 1; r2 < rowCount; r2++)
								if (r2 < 0 || grid[r2][bubble.column] == -1)
									gap++;
							bubble.y = bubble.row + gap;

							// top reached?
							if (bubble.y < 2) {
								// A target row of 0 or 1 means the column reaches the spawn area;
								// the game ends at once and the repaint below is skipped.
								gameOver();
								return;
							}
						}

						// Only after every target is known are the piece's cells removed from
						// grid; state 1 draws them until it commits them.
						for (int i = 0; i < fallingCells.size(); i++) {
							final Bubble bubble = (Bubble) fallingCells.elementAt(i);
							if (bubble.row >= 0)
								grid[bubble.row][bubble.column] = -1;
						}

						animationStart = System.currentTimeMillis();
						state = 1;
						// reset chain
						chain = 0;
						chainScore = 0;
					}
					repaint();
					break frame;
				// Back in screen coordinates, each message shows for 900 ms; after 2.7 s play
				// starts with score 0, the first piece and a round timer repeating every 90 s.
				case 9: {
					// ready countdown
					g.translate(-boardX, -boardY);
					String[][] messages = new String[][] { readyMessage, readyMessage, new String[] { "GO!" } };
					int step = (int) ((System.currentTimeMillis() - readyStart) / 900L);

					if (step < messages.length)
						drawMessage(g, messages[step]);
					else {
						state = 5;
						advanceLevel();
						bubblesPlayed = 4;
						score = 0;
						redrawBoard();

						// start round timer
						timer.schedule(levelTask = new TimerTask() {

							public void run() {
								onRoundTimer();
							}
						}, 90000L, 90000L);
						levelTimerStart = System.currentTimeMillis();
					}

					repaint();
					break frame;
				}
				// Any other state draws only the background and the overlays below.
				default:
					break frame;
			}

			// show game over text
			g.translate(-boardX, -boardY);
			g.setClip(0, 0, screenWidth, screenHeight);
			drawMessage(g, gameOverMessage);
		}

		final long cur = System.currentTimeMillis();

		// play combo animation
		if (!comboTexts.isEmpty()) {
			g.setClip(0, 0, boardWidth, boardHeight);
			synchronized (comboTexts) {
				for (int k = comboTexts.size() - 1; k >= 0; k--) {
					final ComboText comboText = (ComboText) comboTexts.elementAt(k);
					// Text rises one pixel per 16 ms and sways 0 to 8 pixels over 512 ms; after
					// 1.5 s it is removed, and walking backwards keeps indices valid while
					// removing.
					final int age = (int) (cur - comboText.startTime);

					g.setColor(0xff0000);
					// float upwards and sway
					final int py = comboText.y - age / 16;
					int px = (age >> 5) % 16;

					if (px > 8)
						px = 16 - px;
					if (age > 1500)
						comboTexts.removeElementAt(k);
					else
						g.drawString(comboText.text, comboText.x + px, py, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// Removes whatever translation is active so the overlays use screen coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, screenWidth, screenHeight);

		// display message
		if (cur - messageTime < 2000L)
			drawMessage(g, message);

		if (flash == 1) {
			g.setColor(0xffffff);
			// exterior border
			g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
			g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
		}

		// draw pressed arrow
		int arrow = pressedArrow;
		// The arrow stays up until the first paint more than 200 ms after the key.
		if (arrow != -1) {
			g.drawImage(arrowImages[arrow], arrowPos[0] + arrowOffsets[arrow][0], arrowPos[1] + arrowOffsets[arrow][1], Graphics.TOP | Graphics.LEFT);
			// clear after a while
			if (cur - keyTime > 200L)
				pressedArrow = -1;
		}

		// After game over the soft keys read End (left, main menu) and Again (right, restart),
		// matching keyPressed; outside the intro the soft-key icon is drawn instead.
		if (state == 4) {
			g.setColor(0x880000);
			g.fillRect(0, screenHeight - font.getHeight(), screenWidth, font.getHeight());
			g.setColor(0xff8800);
			g.drawString("End", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("Again", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);

		} else if (state != 11)
			g.drawImage(softKeyImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * Rebuilds the board in backgroundImage from grid: blacks out the spawn rows, tiles the
	 * visible board from topMargin, draws column markers, every non-empty cell and the pending
	 * piece, then refreshes the HUD.
	 */
	public void redrawBoard() {
		Graphics boardGraphics = backgroundImage.getGraphics();

		boardGraphics.translate(boardX, boardY);
		boardGraphics.setColor(0x000000);
		boardGraphics.fillRect(0, -bubbleSize, boardWidth, topMargin + bubbleSize);
		boardGraphics.setClip(0, 0, boardWidth, boardHeight);
		for (int tx = 0; tx < boardWidth; tx += tileImage.getWidth())
			for (int ty = topMargin; ty < boardHeight; ty += tileImage.getHeight())
				boardGraphics.drawImage(tileImage, tx, ty, Graphics.TOP | Graphics.LEFT);

		// markers at the bottom of the even columns
		for (int column = 0; column < 12; column += 2) {
			// Columns 0 to 10 in steps of 2 get a marker of three stacked triangles.
			int x, y, x2, x1;

			x = column * columnWidth + halfSize;
			y = boardHeight - halfSize;
			x2 = x + columnWidth - 1;
			x1 = x - columnWidth + 1;
			boardGraphics.setColor(0xddaa00);
			boardGraphics.fillTriangle(x, y, x2, boardHeight + 1, x1, boardHeight + 1);
			boardGraphics.setColor(0x990000);
			y++;
			boardGraphics.fillTriangle(x, y, x2, boardHeight + 2, x1, boardHeight + 2);
			boardGraphics.setColor(0x000000);
			y++;
			boardGraphics.fillTriangle(x, y, x2, boardHeight + 3, x1, boardHeight + 3);
		}

		for (int r = 0; r < grid.length; r++)
			for (int c = 0; c < grid[r].length; c++) {
				if (grid[r][c] != -1) {
					boardGraphics.setClip(cells[r][c].x, cells[r][c].y, bubbleSize, bubbleSize);
					boardGraphics.drawImage(bubblesImage, -bubbleSize * grid[r][c] + cells[r][c].x, cells[r][c].y, Graphics.TOP | Graphics.LEFT);
				}
			}

		if (nextLevel != null)
			nextLevel.draw(boardGraphics, true);

		drawHud();
	}

	/**
	 * paint shows the message for 2000 ms from now.
	 */
	public void showMessage(String[] message) {
		messageTime = System.currentTimeMillis();
		this.message = message;
	}

	/**
	 * Runs on the Timer thread. Each round raises level; while stepTime is above 128 it drops by
	 * 64 ms and every third level adds a color up to 8, with a message. From 768, stepTime reaches
	 * 128 after ten rounds, after which only level grows.
	 */
	public void onRoundTimer() {
		levelTimerStart = System.currentTimeMillis();
		level++;
		if (Level.stepTime > 128) {
			Level.stepTime -= 64;

			if (level % 3 == 0 && Level.colorCount < 8) {
				Level.colorCount++;
				showMessage(new String[] { "New Level", "New Color" });
			} else
				showMessage(new String[] { "New Level" });
		}
	}

	/**
	 * Pauses or resumes the round timer.
	 */
	public void setPaused(boolean paused) {
		// On resume a new task fires after 90000 - (pauseStart - levelTimerStart) ms and then
		// every 90 s; e.g. paused 30 s into a round, it fires 60 s after resuming.
		if (paused) {
			// start of pause
			pauseStart = System.currentTimeMillis();

			// cancel round timeout, if one was scheduled
			if (levelTask != null)
				levelTask.cancel();

			Main.app.openScreen("pause", 0);

		} else {
			// end of pause
			long d = System.currentTimeMillis() - pauseStart;

			// restart timer with the rest of the round, once the round has started
			if (state == 1 || state == 3 || state == 5)
				timer.schedule(levelTask = new TimerTask() {

					public void run() {
						onRoundTimer();
					}
				}, 90000L - (pauseStart - levelTimerStart), 90000L);
			// compensate for pause
			levelTimerStart += d;
			// The piece's step timing is moved forward by the pause length, so it does not jump
			// ahead after resuming.
			currentLevel.stepStart += d;

			pauseStart = 0L;
		}
	}

	/**
	 * The animation thread.
	 */
	public void run() {
		// Queued by callSerially; in state 3 it sleeps until animationStart + 120 ms *
		// explodeFrame so frames are evenly spaced, and in state 11 it advances the intro.
		if (state == 1)
			repaint();
		else if (state == 3) {
			// wait for the next explosion frame
			for (int t = (int) (System.currentTimeMillis() - animationStart); t < 120 * explodeFrame; t = (int) (System.currentTimeMillis() - animationStart)) {
				try {
					Thread.sleep(120 * explodeFrame - t);
				} catch (Exception e) {
				}
			}

			repaint();
		} else if (state == 11)
			scrollIntro();
	}

	/**
	 * Collects all filled cells on the line through the given cell.
	 */
	public void collectLine(Vector collected, int column, int row, int direction) {
		// Adds filled cells on the line through (column, row) except the start cell; e.g.
		// direction 2 from column 5, row 8: firstRow 6, columns 0-1 use row 6, 4-5 row 8, column
		// 10 row 11.
		if (direction == 0) {
			for (int j = 0; j < rowCount; j++)
				if (j != row && grid[j][column] != -1)
					collected.addElement(cells[j][column]);
		} else if (direction == 2) {
			// Diagonal lines: the row goes up by one every two columns, with the parity of odd
			// columns taken into account. The caller has already added the start cell.
			int firstRow = row - column / 2;
			// Rows outside 0 to rowCount - 1 are skipped, so the line is clipped at the board
			// edges.
			for (int k = 0; k < 11; k++) {
				int r = firstRow + k / 2;
				if (k != column && r >= 0 && r < rowCount && grid[r][k] != -1)
					collected.addElement(cells[r][k]);
			}

		} else if (direction == 1) {
			// E.g. column 5, row 8: firstRow = 8 + 3 = 11, column 0 uses row 11, column 5 row 8
			// and column 10 row 6.
			int firstRow = row + (column + 1) / 2;
			for (int k = 0; k < 11; k++) {
				int r = firstRow - (k + 1) / 2;
				if (k != column && r >= 0 && r < rowCount && grid[r][k] != -1)
					collected.addElement(cells[r][k]);
			}
		}
	}

	/**
	 * Adds all connected cells of the given color to a given collection. A color of -2 means any
	 * filled cell; the cells found are then removed from cameFrom.
	 * 
	 * @param collected
	 *            collected cells (preinitialized with the start cells)
	 * @param clr
	 *            color to follow
	 * @param cameFrom
	 *            cells to remove found cells from
	 */
	public void floodFill(Vector collected, int clr, Hashtable cameFrom) {
		// Breadth-first: collected is both queue and result, and spread marks visited cells with
		// the cell they were reached from, so cells already in collected are never added again.
		final Hashtable spread = new Hashtable();

		// mark all
		for (int i = 0; i < collected.size(); i++)
			spread.put(collected.elementAt(i), collected);

		for (int i = 0; i < collected.size(); i++) {
			final Bubble bubble = (Bubble) collected.elementAt(i);
			int[][] neighbours = bubble.column % 2 == 0 ? evenNeighbours : oddNeighbours;
			// check neighbours clockwise for same color
			for (int j = 0; j < 6; j++) {
				int r = bubble.row + neighbours[j][0];
				int c = bubble.column + neighbours[j][1];

				if (r < 0 || r >= rowCount || c < 0 || c >= 11)
					continue;

				if (grid[r][c] == clr || (clr == -2 && grid[r][c] != -1)) {

					Bubble cell = cells[r][c];
					// unmarked cell?
					if (!spread.containsKey(cell)) {
						spread.put(cell, bubble);
						collected.addElement(cell);

						if (clr == -2)
							cameFrom.remove(cell);
					}
				}

			}
		}
	}

	/**
	 * Sets the board on fire for game over.
	 */
	public void gameOver() {

		// no new cells
		levelTask.cancel();

		// Row r starts at (3 - r) * 8 plus 0 to 3, so rows 0 to 2 burn on the first frame and each
		// lower row starts about four frames later.
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < 11; c++) {
				// random fire start per row
				if (grid[r][c] != -1)
					cells[r][c].stage = (-r + 3) * 8 + Math.abs(random.nextInt()) % 4;
				else
					// no fire on empty cells
					cells[r][c].stage = -999999999;
			}
		}

		gameOverMessage = new String[] { "GAME OVER" };
		// Uses the same test against the third score entry as the name entry in state 2.
		if (score > ((ScoreEntry) Main.scoreLists[0].elementAt(2)).score)
			gameOverMessage = new String[] { "GAME OVER", "NEW HIGH SCORE!" };

		// start fire phase
		state = 2;
		repaint();
	}

	/**
	 * Called when a key was pressed.
	 * 
	 * @param code
	 *            key code
	 */
	public void keyPressed(int code) {
		// Keys 4 and 6 become left and right; for 5 and 2 the game action is kept and code becomes
		// 1 before the soft-key checks, which run only when the action was not consumed.
		int action = getGameAction(code);

		// number keys 4 and 6
		if (code == KEY_NUM4)
			action = LEFT;
		else if (code == KEY_NUM6)
			action = RIGHT;
		else if (code == KEY_NUM5 || code == KEY_NUM2)
			code = 1;

		if (!handleGameAction(action))
			// check for soft keys
			if (code == KeyCodes.leftKey)
				commandAction(menuCommand, null);
			else if (code == KeyCodes.rightKey)
				commandAction(nextCommand, null);
	}

	/**
	 * Passes a game action to the current level and returns if input was consumed.
	 * 
	 * @param action
	 *            game action
	 * @return if input was consumed
	 */
	public boolean handleGameAction(int action) {
		// Only state 5 reacts: left and right move the piece, up and down rotate it, fire sets
		// drop; each picks the matching arrow image and repaints.
		keyTime = System.currentTimeMillis();
		// only during player's turn
		if (state == 5) {
			if (action == LEFT) {
				pressedArrow = 0;
				currentLevel.move(-1);
			} else if (action == RIGHT) {
				pressedArrow = 1;
				currentLevel.move(1);
			} else if (action == FIRE) {
				pressedArrow = 2;
				currentLevel.drop = true;
			} else if (action == UP) {
				pressedArrow = 3;
				currentLevel.rotate(1, false);
			} else if (action == DOWN) {
				pressedArrow = 4;
				currentLevel.rotate(-1, false);
			} else
				return false;

		} else
			return false;
		repaint();
		return true;
	}

	/**
	 * For each of the 11 columns it walks up while cells are filled; e.g. with the bottom three
	 * rows filled and rowCount 17, the entry becomes 13.
	 */
	public void computeColumnTops() {
		for (int k = 0; k < 11; k++) {
			int j;
			for (j = rowCount - 1; j >= 0 && grid[j][k] != -1; j--) {
			}

			// will be -1 if column is full
			columnTops[k] = j;
		}
	}

	/**
	 * Prepares game
	 */
	public boolean restartGame() {
		// Resets to 5 colors and 768 ms steps, clears scores and grid, sets every column top to
		// the bottom row, takes a piece and enters state 11; the intro itself starts with
		// scrollIntro, and the result is always true.
		Level.colorCount = 5;
		Level.stepTime = 768;

		level = 0;
		score = 0;
		maxChain = 0;
		bubblesPlayed = 0;
		drawHud();

		// remove all bubbles
		for (int i = 0; i < grid[0].length; i++) {
			columnTops[i] = rowCount - 1;
			for (int j = 0; j < grid.length; j++)
				grid[j][i] = -1;
		}
		advanceLevel();

		// start intro
		state = 11;
		redrawBoard();

		repaint();

		return true;
	}

	/**
	 * Intro slide animation
	 */
	public void scrollIntro() {
		// introOffset is 230 minus elapsed ms / 16, so it reaches 0 after about 3680 ms; while
		// positive it queues run again, and at 0 it resets the start time and begins the ready
		// countdown.
		long t = System.currentTimeMillis();
		if (introStart != 0L)
			introOffset = 230 - Math.max(0, (int) (t - introStart >> 4));
		else {
			introOffset = 230;
			introStart = t;
		}

		redrawBoard();
		if (introOffset > 0) {
			// simplest way of running the next frame
			display.callSerially(this);

		} else {
			// done: start the countdown
			introOffset = 0;
			introStart = 0L;
			readyStart = System.currentTimeMillis();
			state = 9;
		}

		repaint();
	}

	public void onQuit() {

	}

	/**
	 * Processes a menu command.
	 * 
	 * @param command
	 *            the choice
	 */
	public void commandAction(Command command, Displayable displayable) {
		// menuCommand does nothing during the intro; after game over it cancels the round task and
		// opens the main menu, otherwise it pauses. nextCommand restarts only after game over.
		if (command == menuCommand && state != 11) {
			if (state == 4) {

				onQuit();
				// cancel timer task
				if (levelTask != null)
					levelTask.cancel();
				// back to the main menu
				Main.app.openScreen("main", 0);

			} else {
				// pause
				setPaused(true);
				Main.app.openScreen("pause", 0);
			}

		} else if (command == nextCommand && state == 4) {
			restartGame();
			scrollIntro();
		}
	}

	/**
	 * Restores full-screen mode and repaints each time the canvas is shown again, e.g. after the
	 * pause screen.
	 */
	public void showNotify() {
		setFullScreenMode(true);
		repaint();
	}
}
