/*
 * Tests TextWrapper's line breaking and ScreenManager's static helpers: skipping within a record
 * stream, the navigation depth that holds screens back, and the base64 tables. The class setup
 * starts the MIDlet only as far as its key calibration screen.
 */
package de.ralrirel.bubble;

import static de.ralrirel.bubble.MidletHarness.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextWrapper and ScreenManager. */
public class HelpersTest {
  static Class screens;

  @BeforeClass
  public static void started() throws Exception {
    start();
    waitForScreen("KeyCodes");
    screens = type("app.ScreenManager");
  }

  /**
   * The line width is the pixel width of a sample string in the medium system font, so the
   * expectations hold whatever the font's metrics are.
   */
  static String[] wrap(String text, String lineWidthOf) throws Exception {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    return (String[]) call(type("de.ralrirel.TextWrapper"), "wrapText",
        new Object[] {text, font, Integer.valueOf(font.stringWidth(lineWidthOf))});
  }

  @Test
  public void wrapTextBreaksAtSpacesHyphensNewlinesAndInsideLongWords() throws Exception {
    assertArrayEquals(new String[] {"aaaa bbbb", "cccc"}, wrap("aaaa bbbb cccc", "aaaa bbbb"));
    // The hyphen starts the second line, and a word wider than the line is cut every four
    // characters.
    assertArrayEquals(new String[] {"aaaa", "-bbbb"}, wrap("aaaa-bbbb", "aaaa-bb"));
    assertArrayEquals(new String[] {"ab", "cd"}, wrap("ab\ncd", "abcdefgh"));
    assertArrayEquals(new String[] {"aaaa", "aaaa", "aaaa"}, wrap("aaaaaaaaaaaa", "aaaa"));
  }

  @Test
  public void skipFullySkipsInChunksAndFailsAtTheEnd() throws Exception {
    byte[] data = new byte[100];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte) i;
    // The stream covers data[10] to data[79], so reads return the byte values of those indices.
    DataInputStream in = (DataInputStream) call(screens, "newDataInput",
        new Object[] {data, Integer.valueOf(10), Integer.valueOf(70)});
    // 10 + 65 = 75 is the next byte.
    call(screens, "skipFully", new Object[] {in, Integer.valueOf(65)});
    assertEquals(75, in.read());
    // A negative count skips nothing, so 76 comes next.
    call(screens, "skipFully", new Object[] {in, Integer.valueOf(-3)});
    assertEquals(76, in.read());
    try {
      // Only 77, 78 and 79 remain, so skipping four reaches the end and throws EOFException.
      call(screens, "skipFully", new Object[] {in, Integer.valueOf(4)});
      fail("skipped past the end");
    } catch (EOFException expected) {
    }
  }

  @Test
  public void backShowsAnAlertOverTheScreenBeneathIt() throws Exception {
    Display display = Display.getDisplay(midlet);
    final TextBox shown = new TextBox("shown", "", 10, 0);
    call(screens, "reset", new Object[0]);
    call(screens, "back", new Object[0]); // nothing to go back to: screens still show at once
    call(screens, "setCurrent", new Object[] {display, shown});
    settle();
    assertSame(shown, current());

    set(screens, "navDepth", Integer.valueOf(1)); // deeper: screens now wait on the stack
    final TextBox screen = new TextBox("screen", "", 10, 0);
    Alert alert = new Alert("alert");
    alert.setTimeout(100);
    call(screens, "setCurrent", new Object[] {display, screen});
    // At depth 1 both the screen and the alert are held back, so the display still shows the
    // earlier screen.
    call(screens, "setCurrent", new Object[] {display, alert});
    settle();
    assertSame(shown, current());

    // back makes screen ScreenManager's current screen at once, while the display shows the alert
    // first and the screen after the alert's 100 ms timeout.
    call(screens, "back", new Object[0]);
    assertSame(screen, call(screens, "getCurrent", new Object[] {display}));
    waitFor("alert, then its screen", new Check() {
      public boolean ok() {
        return current() == screen;
      }
    });
    // Resets the stack for the tests that follow.
    call(screens, "reset", new Object[0]);
  }

  @Test
  public void base64TablesAreEachOthersInverse() throws Exception {
    char[] chars = (char[]) get(screens, "base64Chars");
    byte[] decode = (byte[]) get(screens, "base64Decode");
    assertEquals("AZaz09+/", "" + chars[0] + chars[25] + chars[26] + chars[51] + chars[52]
        + chars[61] + chars[62] + chars[63]);
    // Each of the 64 characters decodes back to its own index, while '=' and '-' decode to -1.
    for (int i = 0; i < 64; i++)
      assertEquals(i, decode[chars[i]]);
    assertEquals(-1, decode['=']);
    assertEquals(-1, decode['-']);
  }
}
