/*
 * Checks that pressing the left and then the right soft key on the calibration screen stores those
 * codes in KeyCodes' static fields and leads to the five-item main menu.
 */
package de.ralrirel.bubble;

import static de.ralrirel.bubble.MidletHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
  @Test
  public void calibrationLearnsSoftKeysThenMainMenuShows() throws Exception {
    start();
    waitForScreen("KeyCodes");
    key(LEFT_SOFT);
    key(RIGHT_SOFT);
    Object menu = waitForMenu("main");

    Class keyCodes = type("de.ralrirel.KeyCodes");
    assertEquals(LEFT_SOFT, get(keyCodes, "leftKey"));
    assertEquals(RIGHT_SOFT, get(keyCodes, "rightKey"));
    assertArrayEquals(new String[] {"Play", "Options", "High Scores", "About/Help", "Exit"},
        (String[]) get(menu, "items"));
  }
}
