/*
 * Tests the game canvas's board rules on the board of a real game. The class setup starts the
 * program, plays until the first turn and pauses, then reaches the canvas's grid and cells by
 * reflection, so tests can write colours into the grid and call its methods directly. Before each
 * test, emptyBoard sets all 17 by 11 cells to -1, the value Level.fits treats as free. The land
 * and restOnColumnsFrom helpers move the game on by setting its state and calling paint
 * themselves.
 */
package de.ralrirel.bubble;

import static de.ralrirel.bubble.MidletHarness.*;
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** BubbleCanvas's rules, on the paused game's own board. */
public class BoardRulesTest {
  /**
   * Shared by all tests: grid is the canvas's own array, so writes here are seen by its methods.
   */
  static Object game;
  static int[][] grid;
  static Object[][] cells;
  static Class level;
  static Graphics graphics;

  @BeforeClass
  public static void pausedGame() throws Exception {
    startToMenu();
    // FIRE on the main menu starts a game, and the left soft key during the turn opens the pause
    // menu.
    key(FIRE);
    game = waitForTurn();
    key(LEFT_SOFT);
    waitForMenu("pause");
    grid = (int[][]) get(game, "grid");
    cells = (Object[][]) get(game, "cells");
    level = type("de.ralrirel.bubble.Level");
    // The off-screen image only supplies a Graphics for the paint calls; nothing drawn on it is
    // checked.
    graphics = Image.createImage(176, 220).getGraphics();
  }

  @Before
  public void emptyBoard() {
    // -1 marks an empty cell; each test relies on starting from an all-empty board.
    for (int r = 0; r < 17; r++)
      for (int c = 0; c < 11; c++)
        grid[r][c] = -1;
  }

  static void fill(int color, int[][] places) {
    for (int i = 0; i < places.length; i++)
      grid[places[i][0]][places[i][1]] = color;
  }

  /**
   * The vector starts with the seed cell and floodFill appends the cells it reaches, so the size
   * counts the seed as well.
   */
  static int size(Object cell, int color, Hashtable cameFrom) throws Exception {
    Vector collected = new Vector();
    collected.addElement(cell);
    call(game, "floodFill", new Object[] {collected, Integer.valueOf(color), cameFrom});
    return collected.size();
  }

  static int line(int column, int row, int direction) throws Exception {
    Vector collected = new Vector();
    call(game, "collectLine", new Object[] {collected, Integer.valueOf(column),
        Integer.valueOf(row), Integer.valueOf(direction)});
    return collected.size();
  }

  static int intOf(String name) throws Exception {
    return ((Integer) get(game, name)).intValue();
  }

  /** One landing pass: a cell of that colour comes to rest at (row, column). */
  static void land(int color, int row, int column) throws Exception {
    // Backdates animationStart by 100 seconds and sets state 1, so that one paint call runs the
    // landing of the single Bubble placed in fallingCells.
    Vector falling = (Vector) get(game, "fallingCells");
    falling.removeAllElements();
    falling.addElement(create("de.ralrirel.bubble.Bubble", new Object[] {game,
        Integer.valueOf(column), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(row),
        Integer.valueOf(color)}));
    set(game, "animationStart", Long.valueOf(System.currentTimeMillis() - 100000));
    set(game, "state", Integer.valueOf(1));
    call(game, "paint", new Object[] {graphics});
  }

  @Test
  public void floodFillFollowsOneColourOrAnyFilledCell() throws Exception {
    // Colour 2 makes one connected group of four; colour 1 has three joined cells in column 4,
    // plus (13, 5) and (14, 2), which are not joined to them.
    fill(2, new int[][] {{16, 0}, {16, 1}, {15, 1}, {15, 2}});
    // (13, 5) is no neighbour of (12, 4): the odd column sits half a cell lower
    fill(1, new int[][] {{10, 4}, {11, 4}, {12, 4}, {13, 5}, {14, 2}});
    assertEquals(4, size(cells[16][0], 2, null));
    assertEquals(3, size(cells[10][4], 1, null));

    // With colour -2 and a cameFrom table, the fill from (16, 0) takes the four colour-2 cells and
    // (14, 2) above (15, 2): five in all. The reached (14, 2) leaves the table, but the
    // unreachable (10, 4) stays in it.
    Hashtable cameFrom = new Hashtable();
    cameFrom.put(cells[14][2], "");
    cameFrom.put(cells[10][4], "");
    assertEquals(5, size(cells[16][0], -2, cameFrom));
    assertFalse(cameFrom.containsKey(cells[14][2]));
    assertTrue(cameFrom.containsKey(cells[10][4]));
  }

  @Test
  public void collectLineInItsThreeDirections() throws Exception {
    // A board full of colour 0, so every line runs to the edges.
    for (int r = 0; r < 17; r++)
      for (int c = 0; c < 11; c++)
        grid[r][c] = 0;
    assertEquals(16, line(5, 8, 0));
    Vector collected = new Vector();
    call(game, "collectLine", new Object[] {collected, Integer.valueOf(5), Integer.valueOf(8),
        Integer.valueOf(2)});
    // Direction 2 runs from (6, 0) to (11, 10), collected from left to right.
    assertEquals(10, collected.size());
    assertSame(cells[6][0], collected.elementAt(0));
    assertSame(cells[11][10], collected.elementAt(9));
    collected.removeAllElements();
    call(game, "collectLine", new Object[] {collected, Integer.valueOf(5), Integer.valueOf(8),
        Integer.valueOf(1)});
    // Direction 1 is the mirror image: from (11, 0) up to (6, 10).
    assertEquals(10, collected.size());
    assertSame(cells[11][0], collected.elementAt(0));
    assertSame(cells[6][10], collected.elementAt(9));
    // At the top-right corner, direction 2 collects nothing.
    assertEquals(0, line(10, 0, 2));
  }

  @Test
  public void groupsOfFourBurstAndChainsDoubleThePoints() throws Exception {
    set(game, "level", Integer.valueOf(4));
    set(game, "score", Integer.valueOf(0));
    set(game, "chain", Integer.valueOf(0));
    set(game, "chainScore", Integer.valueOf(0));
    set(game, "maxChain", Integer.valueOf(0));
    // The count before landing: each landing pass adds the cluster's 4 bubbles.
    int played = intOf("bubblesPlayed");

    // Two colour-3 cells plus the landed one make three, short of four. State 5 means the next
    // cluster is falling.
    fill(3, new int[][] {{16, 3}, {15, 3}});
    land(3, 14, 3);
    assertEquals(5, intOf("state")); // three do not burst: the next cluster comes
    assertEquals(0, intOf("score"));
    assertEquals(played + 4, intOf("bubblesPlayed"));

    emptyBoard();
    fill(2, new int[][] {{16, 0}, {15, 0}, {14, 0}, {13, 0}});
    // Four cells in column 0 plus the landed cell at (12, 0) make five, so the state goes to 3 and
    // matchedCells holds all five.
    land(2, 12, 0);
    assertEquals(3, intOf("state"));
    assertEquals(5, ((Vector) get(game, "matchedCells")).size());
    // 5 cells: 5 + 2 for the fifth, level 4 adds 7 * 4 / 4
    assertEquals(14, intOf("score"));

    // The chain counter is not reset, so this group of four is the second link.
    emptyBoard();
    fill(4, new int[][] {{16, 6}, {15, 6}, {14, 6}});
    land(4, 13, 6);
    // second link: (14 + 8) * 2
    assertEquals(44, intOf("chainScore"));
    // The score is 14 from the first burst plus the 44 from this link.
    assertEquals(58, intOf("score"));
    assertEquals(2, intOf("maxChain"));
    Vector combos = (Vector) get(game, "comboTexts");
    assertEquals("2x", get(combos.lastElement(), "text"));
  }

  @Test
  public void columnTopsAreTheTopmostFreeRows() throws Exception {
    fill(1, new int[][] {{16, 1}, {15, 1}});
    for (int r = 0; r < 17; r++)
      grid[r][2] = 0;
    // Column 0 is empty, so its top is the floor row 16; column 1 is filled from 15, so its top is
    // 14; the full column 2 gives -1.
    call(game, "computeColumnTops", new Object[0]);
    int[] tops = (int[]) get(game, "columnTops");
    assertEquals(16, tops[0]);
    assertEquals(14, tops[1]);
    assertEquals(-1, tops[2]);
  }

  /**
   * Each onRoundTimer call raises level by one.
   */
  static void rounds(int count) throws Exception {
    for (int i = 0; i < count; i++)
      call(game, "onRoundTimer", new Object[0]);
  }

  @Test
  public void roundTimerSpeedsUpAndAddsAColourEveryThirdLevel() throws Exception {
    set(game, "level", Integer.valueOf(0));
    set(level, "stepTime", Integer.valueOf(768));
    set(level, "colorCount", Integer.valueOf(5));
    // Three rounds from level 0 bring stepTime from 768 to 576 and add a sixth colour.
    rounds(3);
    assertEquals(576, get(level, "stepTime"));
    assertEquals(6, get(level, "colorCount"));

    set(level, "colorCount", Integer.valueOf(8));
    rounds(3);
    assertEquals(8, get(level, "colorCount"));

    set(level, "stepTime", Integer.valueOf(128));
    set(level, "colorCount", Integer.valueOf(6));
    rounds(3);
    assertEquals(128, get(level, "stepTime"));
    assertEquals(6, get(level, "colorCount"));
    assertEquals(9, intOf("level"));
  }

  /** The current cluster falls onto columns 4 and 5 filled from the given row down. */
  static void restOnColumnsFrom(int top) throws Exception {
    // Fills columns 4 and 5 from top to the floor, puts the cluster back at row 0, column 4, and
    // sets state 5. It then paints up to four times, zeroing stepStart each time so that each
    // paint may move the cluster one row, and stops once the state leaves 5.
    for (int r = top; r < 17; r++)
      grid[r][4] = grid[r][5] = 0;
    Object current = get(game, "currentLevel");
    call(current, "generate", new Object[0]);
    set(game, "state", Integer.valueOf(5));
    for (int i = 0; i < 4 && intOf("state") == 5; i++) {
      set(current, "stepStart", Long.valueOf(0));
      call(game, "paint", new Object[] {graphics});
    }
  }

  @Test
  public void cellsRestingInTheSpawnRowsEndTheGame() throws Exception {
    restOnColumnsFrom(4);
    assertEquals(1, intOf("state")); // rests in rows 2 and 3: it slides on

    emptyBoard();
    // Columns filled from row 2 leave the cluster no room below rows 0 and 1, so it rests in the
    // spawn rows and the game ends in state 2.
    restOnColumnsFrom(2);
    assertEquals(2, intOf("state"));
    assertEquals("GAME OVER", ((String[]) get(game, "gameOverMessage"))[0]);
  }
}
