/*
 * Holds one board cell: its grid column and row, a position (pixels for board cells, target row in
 * y for falling cells) and a stage value used as sprite frame or fire counter.
 */
package de.ralrirel.bubble;

/**
 * A board cell.
 */
public class Bubble {

	private final BubbleCanvas mainInstance;

	public Bubble(BubbleCanvas mainInstance, int column, int row, int x, int y) {
		this.mainInstance = mainInstance;

		stage = 0;

		this.column = column;
		this.row = row;
		this.x = x;
		this.y = y;
	}

	public Bubble(BubbleCanvas mainInstance, int column, int row, int x, int y, int stage) {
		this(mainInstance, column, row, x, y);

		this.stage = stage;
	}

	public int column;

	public int row;

	public int x;

	public int y;

	public int stage;

	public String toString() {
		return "(" + column + " " + row + ")";
	}
}
