package de.ralrirel.bubble;

import static de.ralrirel.bubble.MidletHarness.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class MenuTest {
  static int selected() throws Exception {
    return ((Integer) get(current(), "selectedIndex")).intValue();
  }

  @Test
  public void menusReachTheirScreensAndReturn() throws Exception {
    startToMenu();
    Class main = type("de.ralrirel.bubble.Main");

    // Options: the selection shows the saved setting; Sound Off is saved
    keys(new int[] {DOWN, FIRE});
    waitForMenu("options");
    // The selection starts at the saved setting, and index 0 means the sound is on.
    assertEquals(0, selected());
    keys(new int[] {DOWN, FIRE});
    waitForMenu("main");
    // Back on the main menu, Options is still selected.
    assertEquals(1, selected());
    DataInputStream record = (DataInputStream) call(main, "readRecord",
        new Object[] {"settings", new Long(0)});
    // The settings record under key 0 holds the chosen index.
    assertEquals(1, record.read());
    key(FIRE);
    waitForMenu("options");
    assertEquals(1, selected());
    key(LEFT_SOFT); // Cancel
    waitForMenu("main");

    // High Scores -> Local -> Back -> Back
    keys(new int[] {DOWN, FIRE});
    waitForMenu("highscores");
    key(FIRE);
    assertEquals("ScoreListScreen", waitForMenu("local").getClass().getSimpleName());
    key('*');
    waitForMenu("highscores");
    key(LEFT_SOFT);
    waitForMenu("main");
    // Coming back from High Scores lands the selection on that item.
    assertEquals(2, selected());

    // About/Help -> Back returns onto About/Help
    keys(new int[] {DOWN, FIRE});
    assertEquals("TextScreen", waitForMenu("about").getClass().getSimpleName());
    key(LEFT_SOFT);
    waitForMenu("main");
    assertEquals(3, selected());

    // Play, pause in the countdown and in the turn, Resume on the left soft key, End Game
    keys(new int[] {UP, UP, UP, FIRE});
    final Object game = waitForScreen("BubbleCanvas");
    waitFor("countdown", new Check() {
      public boolean ok() throws Exception {
        // State 9 is the countdown before the turn.
        return ((Integer) get(game, "state")).intValue() == 9;
      }
    });
    key(LEFT_SOFT);
    waitForMenu("pause");
    key(LEFT_SOFT);
    waitForTurn();
    key(LEFT_SOFT);
    waitForMenu("pause");
    key(LEFT_SOFT);
    waitForScreen("BubbleCanvas");
    // Resuming clears pauseStart back to 0.
    assertEquals(0L, get(game, "pauseStart"));
    key(LEFT_SOFT);
    waitForMenu("pause");
    keys(new int[] {DOWN, FIRE});
    waitForMenu("main");

    // The Exit soft key ends the MIDlet
    display().keyPressed(LEFT_SOFT);
    waitFor("MIDlet destroyed", new Check() {
      public boolean ok() {
        // Once destroyed, the MIDlet is no longer the current one.
        return org.microemu.MIDletBridge.getCurrentMIDlet() != midlet;
      }
    });
  }
}
