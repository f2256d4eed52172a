package de.ralrirel.bubble;

import javax.microedition.lcdui.Graphics;

/**
 * A cluster of four bubbles: the one the player steers down the board, or the next one, shown in
 * advance.
 */
public class Level {

	/* Milliseconds the cluster takes for one row */
	public static int stepTime = 768;

	/* Number of colours in play */
	public static int colorCount = 5;

	/* Offsets (row, column) of the four bubbles, clockwise */
	private static final int[][] shape = new int[][] { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 0 } };

	/**
	 * Board cells by row, then column, with -1 for empty. The caller's array is kept, not copied,
	 * so fits() always sees the live board.
	 */
	private int[][] grid;

	/* Colour of every bubble, 8 + direction for a line bubble */
	public int[] colors = new int[4];

	/* Board position (row, column) of every bubble, set by land() */
	public int[][] positions = new int[4][2];

	/* Row and column of the top left bubble */
	public int row;
	public int column;

	/* Set by fire: the cluster falls fast */
	public boolean drop = false;

	/* Start of the current step */
	public long stepStart;

	public Level(int[][] grid, int[] columnTops) {
		this.grid = grid;

		// Every bubble gets a colour from 0 to colorCount - 1. Math.abs turns nextInt's negative
		// values into non-negative remainders.
		for (int i = 0; i < 4; i++)
			colors[i] = Math.abs(BubbleCanvas.random.nextInt()) % colorCount;

		// now and then a line bubble: 8 + direction (0 vertical, 1 and 2 diagonal)
		if (Math.abs(BubbleCanvas.random.nextInt()) % 10 == 0)
			colors[Math.abs(BubbleCanvas.random.nextInt()) % 4] = 8 + Math.abs(BubbleCanvas.random.nextInt()) % 3;
	}

	/**
	 * Puts the cluster into the middle of the spawn strip above the board.
	 */
	public void generate() {
		row = 0;
		// The cluster is two cells wide, so it takes columns 4 and 5 of the 11.
		column = 4;
		drop = false;
		stepStart = System.currentTimeMillis();
	}

	/**
	 * Whether all bubbles fit on empty cells of the board with the top left one at (r, c).
	 */
	private boolean fits(int r, int c) {
		for (int i = 0; i < 4; i++) {
			int rr = r + shape[i][0];
			int cc = c + shape[i][1];

			// A cell is blocked by either side wall (columns 0 to 10), by the floor, or by any
			// cell that is not -1.
			if (cc < 0 || cc >= 11 || rr >= grid.length || grid[rr][cc] != -1)
				return false;
		}
		return true;
	}

	/**
	 * Moves the cluster one row down when its step is over, and draws it. Returns false once it
	 * cannot go down any more.
	 */
	public boolean update(Graphics g) {
		long now = System.currentTimeMillis();

		// The cluster moves at most one row per call, however late the call comes. A dropped
		// cluster steps every 20 ms instead of every stepTime.
		if (now - stepStart >= (drop ? 20 : stepTime)) {
			// The cluster is blocked below, so the caller lands it at the current row.
			if (!fits(row + 1, column))
				return false;
			row++;
			// Counting restarts from now, so the time a late call lost is not made up.
			stepStart = now;
		}

		draw(g, false);
		return true;
	}

	/**
	 * Fixes the cluster where it came to rest.
	 */
	public void land() {
		for (int i = 0; i < 4; i++) {
			positions[i][0] = row + shape[i][0];
			positions[i][1] = column + shape[i][1];
		}
	}

	public void move(int dx) {
		if (fits(row, column + dx))
			column += dx;
	}

	/**
	 * The colours move one place around the cluster: clockwise for 1, the other way for -1.
	 */
	public void rotate(int direction, boolean b) {
		int[] old = new int[] { colors[0], colors[1], colors[2], colors[3] };

		// For direction 1, old[3] goes to colors[0]. The + 4 keeps the index from going negative
		// for -1.
		for (int i = 0; i < 4; i++)
			colors[(i + direction + 4) % 4] = old[i];
	}

	/**
	 * Draws the cluster on the board; the preview sits in the spawn strip at the right edge.
	 */
	public void draw(Graphics g, boolean preview) {
		final int size = BubbleCanvas.bubbleSize;

		for (int i = 0; i < 4; i++) {
			// The preview's column 9 puts the cluster in columns 9 and 10, the last two.
			int c = (preview ? 9 : column) + shape[i][1];
			int x = c * BubbleCanvas.columnWidth;
			int y = ((preview ? 0 : row) + shape[i][0]) * size;

			// shift for jump
			if (c % 2 == 1)
				y += BubbleCanvas.halfSize;

			g.setClip(x, y, size, size);
			// Colour n's frame starts n bubbles into the image. The clip of one bubble shows only
			// that frame, and line bubbles use frames 8 to 10.
			g.drawImage(BubbleCanvas.bubblesImage, x - colors[i] * size, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
