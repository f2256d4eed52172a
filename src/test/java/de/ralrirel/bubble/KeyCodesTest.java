/*
 * Checks where the soft-key codes come from: the app descriptor's properties first, then record 1
 * of the store "skeys", then the calibration screen. learnAgain zeroes both codes and builds
 * KeyCodes again, expecting its Runnable to have run and the main menu to be showing by the time
 * the constructor returns.
 */
package de.ralrirel.bubble;

import static de.ralrirel.bubble.MidletHarness.*;
import static org.junit.Assert.*;

import java.util.jar.Manifest;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class KeyCodesTest {
  static Class keyCodes;
  static boolean[] done = {false};

  /** Forgets the known keys and builds KeyCodes anew, as StartupCanvas does. */
  static void learnAgain() throws Exception {
    set(keyCodes, "leftKey", Integer.valueOf(0));
    set(keyCodes, "rightKey", Integer.valueOf(0));
    done[0] = false;
    create("de.ralrirel.KeyCodes", new Object[] {new Runnable() {
      public void run() {
        done[0] = true;
      }
    }, midlet});
    assertTrue(done[0]);
    assertEquals("MenuScreen", screenName());
  }

  @Test
  public void keysComeFromAppPropertiesThenTheStoreThenTheCalibrationScreen() throws Exception {
    start();
    waitForScreen("KeyCodes");
    keyCodes = type("de.ralrirel.KeyCodes");
    // Keys other than a soft key leave leftKey at 0 on the calibration screen.
    keys(new int[] {FIRE, LEFT, UP, '5', '0'});
    assertEquals(0, get(keyCodes, "leftKey"));
    key(LEFT_SOFT);
    keys(new int[] {DOWN, '9'});
    assertEquals(0, get(keyCodes, "rightKey"));
    key(RIGHT_SOFT);
    waitForMenu("main");
    RecordStore store = RecordStore.openRecordStore("skeys", false);
    // Record 1 holds the left and then the right code, one byte each.
    assertArrayEquals(new byte[] {LEFT_SOFT, RIGHT_SOFT}, store.getRecord(1));

    // the store, with no app properties
    store.setRecord(1, new byte[] {-21, -22}, 0, 2);
    store.closeRecordStore();
    learnAgain();
    assertEquals(-21, get(keyCodes, "leftKey"));
    assertEquals(-22, get(keyCodes, "rightKey"));

    // app properties come first
    Manifest jad = (Manifest) get(get(MIDletBridge.class, "emulator"), "jad");
    // Properties set on the emulator's descriptor take precedence over the stored record.
    jad.getMainAttributes().putValue("de_ralrirel_left", "-30");
    jad.getMainAttributes().putValue("de_ralrirel_right", "-31");
    learnAgain();
    assertEquals(-30, get(keyCodes, "leftKey"));
    assertEquals(-31, get(keyCodes, "rightKey"));
  }
}
