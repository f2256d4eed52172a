/*
 * Tests Level on its own 17 by 11 grid. newLevel clears the grid to -1 and places a fresh cluster
 * at row 0, column 4; moves, falls, landing and rotation are then driven by direct calls.
 */
package de.ralrirel.bubble;

import static de.ralrirel.bubble.MidletHarness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {
  static int[][] grid = new int[17][11];
  static Graphics graphics;

  @BeforeClass
  public static void started() throws Exception {
    startToMenu();
    graphics = Image.createImage(176, 220).getGraphics();
  }

  static Object newLevel() throws Exception {
    for (int r = 0; r < 17; r++)
      for (int c = 0; c < 11; c++)
        grid[r][c] = -1;
    Object level = create("de.ralrirel.bubble.Level", new Object[] {grid, new int[11]});
    call(level, "generate", new Object[0]);
    return level;
  }

  static void move(Object level, int dx, int times) throws Exception {
    for (int i = 0; i < times; i++)
      call(level, "move", new Object[] {Integer.valueOf(dx)});
  }

  /** Lets the cluster fall until it rests; returns its row. */
  static int fall(Object level) throws Exception {
    // Zeroing stepStart makes the step time elapse on every update, so each call moves the cluster
    // one row until fits fails and update returns false.
    do
      set(level, "stepStart", Long.valueOf(0));
    while (((Boolean) call(level, "update", new Object[] {graphics})).booleanValue());
    return ((Integer) get(level, "row")).intValue();
  }

  @Test
  public void wallsAndFilledCellsStopMoves() throws Exception {
    Object level = newLevel();
    assertEquals(4, get(level, "column"));
    // Ten moves stop at column 0 and twenty stop at 9: the cluster is two columns wide and fits
    // rejects column 11.
    move(level, -1, 10);
    assertEquals(0, get(level, "column"));
    move(level, 1, 20);
    assertEquals(9, get(level, "column"));

    level = newLevel();
    // A filled (1, 3) blocks a move left, since the cluster's bottom row would cover it; (1, 6)
    // blocks a move right for the same reason.
    grid[1][3] = 0;
    move(level, -1, 1);
    assertEquals(4, get(level, "column"));
    grid[1][6] = 0;
    move(level, 1, 1);
    assertEquals(4, get(level, "column"));
  }

  @Test
  public void clusterFallsToTheFloorOrOntoCellsAndLands() throws Exception {
    Object level = newLevel();
    // On an empty grid the top row ends at 15, which puts the bottom row on floor row 16.
    assertEquals(15, fall(level));

    level = newLevel();
    grid[16][5] = 1;
    grid[15][5] = 1;
    // Column 5, filled at rows 15 and 16, holds the bottom row at 14, so the top row is 13.
    assertEquals(13, fall(level));
    call(level, "land", new Object[0]);
    int[][] positions = (int[][]) get(level, "positions");
    // positions follow shape's clockwise order: top left, top right, bottom right, bottom left.
    assertArrayEquals(new int[][] {{13, 4}, {13, 5}, {14, 5}, {14, 4}}, positions);
  }

  @Test
  public void rotateMovesColoursAroundBothWays() throws Exception {
    Object level = newLevel();
    int[] colors = (int[]) get(level, "colors");
    int[] before = (int[]) colors.clone();
    call(level, "rotate", new Object[] {Integer.valueOf(1), Boolean.FALSE});
    // Direction 1 moves each colour to the next index; the two -1 turns then leave the colours one
    // place the other way from the start.
    assertArrayEquals(new int[] {before[3], before[0], before[1], before[2]}, colors);
    call(level, "rotate", new Object[] {Integer.valueOf(-1), Boolean.FALSE});
    call(level, "rotate", new Object[] {Integer.valueOf(-1), Boolean.FALSE});
    assertArrayEquals(new int[] {before[1], before[2], before[3], before[0]}, colors);
  }
}
