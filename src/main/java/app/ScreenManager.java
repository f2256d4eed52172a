/*
 * Static helpers tie the MIDlet's display to GameEngine and to a few device-specific and
 * data-reading tasks. setCurrent either shows a Displayable at once or, while navDepth is above
 * zero, pushes it on screenStack; back then pops that stack and shows what it finds. An Alert
 * popped by back is shown over the entry popped after it. start and shutdown each act only once:
 * shutdown runs only after start, and only the first time. The class also checks the platform name
 * for device quirks, opens URLs, shows error alerts, wraps byte arrays as DataInputStreams and
 * builds Base64 lookup tables.
 */
package app;

import de.ralrirel.bubble.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ScreenManager {
  public static MIDlet midlet;
  public static int magicNumber = 38582;
  
  public static AppScreen screen;

  private static Stack screenStack = new Stack();

  public static ScreenManager instance = new ScreenManager();

  public static boolean started = false;
  public static boolean destroyed = false;

  /**
   * After reset, getCurrent returns null because this field is cleared, even though hasDisplayable
   * stays true.
   */
  private static Displayable currentDisplayable;
  private static int navDepth;
  private static boolean hasDisplayable;

  public static void initEngine() {
    GameEngine.initEngine();
  }

  public static void initDisplay() {
    GameEngine.initDisplay();
  }

  public synchronized static void shutdown() {
    if (started && !destroyed) {
      destroyed = true;
      GameEngine.shutdown();
    }
  }

  /**
   * The display argument is not used. Returns null until setCurrent has been called at least
   * once.
   */
  public static Displayable getCurrent(Display display) {
    return hasDisplayable ? currentDisplayable : null;
  }

  /**
   * The display argument is ignored; the MIDlet's own Display is used.
   */
  public static void setCurrent(Display display, Displayable d) {
    hasDisplayable = true;

    if (navDepth == 0) {
      currentDisplayable = d;
      Display.getDisplay(midlet).setCurrent(d);
    } else {
      screenStack.push(d);
    }
  }

  public static void reset() {
    navDepth = 0;
    currentDisplayable = null;

    // cleanup
    screenStack.removeAllElements();
  }

  public static void back() {
    Display display = Display.getDisplay(midlet);
    // Cleared first so that with an empty stack the current displayable ends up null.
    currentDisplayable = null;
    if (!screenStack.empty()) {
      currentDisplayable = (Displayable) screenStack.pop();

      // An Alert is expected to sit above a Displayable pushed before it; for example, pushing
      // screen A and then alert B makes back show B and then A once B is dismissed.
      if (currentDisplayable instanceof Alert) {
        // on alert, we must do some special stuff
        Alert alert = (Alert) currentDisplayable;
        currentDisplayable = (Displayable) screenStack.pop();
        // entweder alert
        display.setCurrent(alert, currentDisplayable);
      } else {
        // oder displayable
        display.setCurrent(currentDisplayable);
      }
    }
    // Never below zero, where setCurrent shows screens at once.
    if (navDepth > 0)
      navDepth--;
  }

  /**
   * Platform names containing Nokia6600 are refused without trying, and any Throwable from
   * setFullScreenMode also yields false.
   */
  public static boolean enterFullScreen(Canvas canvas) {
    String platform = System.getProperty("microedition.platform");
    if (platform != null && platform.indexOf("Nokia6600") != -1)
      return false;

    try {
      canvas.setFullScreenMode(true);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  public static boolean openUrl(String url) {
    try {
      // When platformRequest returns true, the MIDlet has to exit before the request is handled;
      // on SonyEricsson it exits in either case. The method returns false only if an exception is
      // thrown.
      if (midlet.platformRequest(url) || isSonyEricsson) {
        midlet.notifyDestroyed();
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Set once by the static block that follows, from the platform name prefix.
   */
  private static boolean isSonyEricsson = false;
  static {
	    String platform = System.getProperty("microedition.platform");
	    if (platform != null && platform.startsWith("SonyEricsson"))
	    	isSonyEricsson = true;
  }
  
  /**
   * The Throwable is not used, and the FOREVER timeout keeps the alert up until the user dismisses
   * it.
   */
  public static void showError(String message, Throwable t) {
    Alert alert = new Alert("error", message, null, AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    Display.getDisplay(midlet).setCurrent(alert);
  }

  public static DataInputStream newDataInput(byte[] data, int offset, int length) {
    return new DataInputStream(new ByteArrayInputStream(data, offset, length));
  }

  public void start() {
    if (!started) {
      started = true;
      ScreenManager.initEngine();
      ScreenManager.initDisplay();
    }
  }
  
  public void returnToMain() {
    ((Main)midlet).onStart();
  }

  /**
   * A shared scratch buffer: bytes read into it are discarded. A count of 70 reads 32, 32 and then
   * 6 bytes, and a count of zero or less reads nothing. readFully throws if the input ends early.
   */
  private static byte[] skipBuffer = new byte[32];
  public final static void skipFully(DataInput in, int count)
      throws IOException {
    while (count > 0) {
      final int n = Math.min(count, skipBuffer.length);
      in.readFully(skipBuffer, 0, n);
      count -= n;
    }
  }

  /**
   * Filled with the Base64 alphabet, so index 0 is 'A', 26 is 'a', 52 is '0', 62 is '+' and 63 is
   * '/'.
   */
  public static final char[] base64Chars = new char[64];
  static {
    int index = 0;
    for (char c = 'A'; c <= 'Z'; c++)
      base64Chars[index++] = c;
    for (char c = 'a'; c <= 'z'; c++)
      base64Chars[index++] = c;
    for (char c = '0'; c <= '9'; c++)
      base64Chars[index++] = c;
    base64Chars[index++] = '+';
    base64Chars[index++] = '/';
  }

  /**
   * Reverse of base64Chars for char codes 0 to 127 only: for example, 'a' maps to 26, and '=' or
   * any other character outside the alphabet maps to -1.
   */
  public static final byte[] base64Decode = new byte[128];
  static {
    for (int i = 0; i < base64Decode.length; i++)
      base64Decode[i] = (byte) -1;
    for (int i = 0; i < 64; i++)
      base64Decode[base64Chars[i]] = (byte) i;
  }
}
