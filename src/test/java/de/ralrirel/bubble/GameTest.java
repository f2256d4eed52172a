/*
 * Plays one whole game through key presses, with BubbleCanvas's random replaced by a seeded one so
 * that the clusters come in the same order on every run. The test then enters a name, checks that
 * the final score heads the first score list, and starts a new game with the right soft key.
 */
package de.ralrirel.bubble;

import static de.ralrirel.bubble.MidletHarness.*;
import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class GameTest {
  @Test
  public void playedGameEndsAndItsScoreReachesTheLocalList() throws Exception {
    startToMenu();
    // a known sequence of clusters, whose game bursts groups
    set(type("de.ralrirel.bubble.BubbleCanvas"), "random", new Random(1));
    key(FIRE); // Play
    final Object game = waitForTurn();
    Object level = get(game, "currentLevel");
    // The '4' key moves the cluster one column left, from 4 to 3; two RIGHT presses then take it
    // to 5.
    key('4');
    assertEquals(3, get(level, "column"));
    key(RIGHT);
    key(RIGHT);
    assertEquals(5, get(level, "column"));

    // drop clusters until the board is full and the fire is out
    waitFor("game over", new Check() {
      public boolean ok() throws Exception {
        // Each check drops the current cluster with FIRE and waits 50 ms. The game is over once
        // the name box is showing.
        key(FIRE);
        Thread.sleep(50);
        return "NameBox".equals(screenName());
      }
    });
    assertEquals(4, get(game, "state"));
    int score = ((Integer) get(game, "score")).intValue();
    assertTrue(score > 0);
    // At least 16 bubbles played means at least four clusters landed.
    assertTrue(((Integer) get(game, "bubblesPlayed")).intValue() >= 16);

    TextBox name = (TextBox) current();
    name.setString("Tester");
    command("OK");
    waitForScreen("BubbleCanvas");
    Object best = ((Vector[]) get(type("de.ralrirel.bubble.Main"), "scoreLists"))[0].elementAt(0);
    assertEquals("Tester", get(best, "playerName"));
    assertEquals(score, ((Integer) get(best, "score")).intValue());

    key(RIGHT_SOFT); // Again
    waitFor("new game", new Check() {
      public boolean ok() throws Exception {
        // State 5 with score 0 shows that a fresh game's first cluster is falling.
        return ((Integer) get(game, "state")).intValue() == 5
            && ((Integer) get(game, "score")).intValue() == 0;
      }
    });
  }
}
