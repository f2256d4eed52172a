package de.ralrirel.bubble;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode, presses keys as a user does and
 * reads the MIDlet's own classes, which live in the emulator's class loader, by reflection.
 */
public class MidletHarness {
  /**
   * Key codes sent straight to the emulator's display. Calibration stores the codes pressed, so
   * these become the game's soft keys, as StartTest checks.
   */
  public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3,
      RIGHT = -4, FIRE = -5;

  /**
   * Shared by every test in the JVM. Nothing here stops the emulator, so each test sees the
   * screens and data earlier tests left.
   */
  public static MIDlet midlet;

  /** Starts the MIDlet once per JVM. */
  public static MIDlet start() throws Exception {
    // Only the first call starts the emulator. Later calls just return the running MIDlet.
    if (midlet == null) {
      Headless.main(new String[] {"--appclasspath", "target/classes", "de.ralrirel.bubble.Main"});
      waitFor("MIDlet started", new Check() {
        public boolean ok() {
          return MIDletBridge.getCurrentMIDlet() != null;
        }
      });
      midlet = MIDletBridge.getCurrentMIDlet();
    }
    return midlet;
  }

  /** Starts the MIDlet and passes the calibration screen, which ends on the main menu. */
  public static MIDlet startToMenu() throws Exception {
    start();
    waitForScreen("KeyCodes");
    // The press order decides which code the game takes as left and which as right.
    key(LEFT_SOFT);
    key(RIGHT_SOFT);
    waitForMenu("main");
    return midlet;
  }

  public interface Check {
    boolean ok() throws Exception;
  }

  public static void waitFor(String what, Check check) throws Exception {
    // Gives up after 60 seconds, polling every 20 ms. The error names the screen shown at that
    // moment.
    long end = System.currentTimeMillis() + 60000;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what + "; screen is " + current());
      Thread.sleep(20);
    }
  }

  public static Displayable current() {
    return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
  }

  public static String screenName() {
    Displayable d = current();
    // An empty name when nothing is shown, so name comparisons fail instead of throwing.
    return d == null ? "" : d.getClass().getSimpleName();
  }

  public static Displayable waitForScreen(final String simpleName) throws Exception {
    waitFor(simpleName, new Check() {
      public boolean ok() {
        return simpleName.equals(screenName());
      }
    });
    return current();
  }

  /** Waits for a MenuScreen (or subclass) with the given id. */
  public static Displayable waitForMenu(final String id) throws Exception {
    waitFor("menu " + id, new Check() {
      public boolean ok() throws Exception {
        Displayable d = current();
        // hasField comes first, so screens without an id give false rather than an exception.
        // Because field() walks superclasses, subclasses of MenuScreen match too.
        return d != null && hasField(d, "id") && id.equals(get(d, "id"));
      }
    });
    return current();
  }

  /** Waits for the game canvas in the player's turn. */
  public static Object waitForTurn() throws Exception {
    final Object game = waitForScreen("BubbleCanvas");
    waitFor("player's turn", new Check() {
      public boolean ok() throws Exception {
        // Only state 5 counts as the player's turn here.
        return ((Integer) get(game, "state")).intValue() == 5;
      }
    });
    return game;
  }

  public static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** Presses and releases a key, and returns once the MIDlet has handled it and repainted. */
  public static void key(int code) throws Exception {
    display().keyPressed(code);
    display().keyReleased(code);
    // A second round also lets work queued by the key handler itself run before this returns.
    settle();
    settle();
  }

  /** Returns once the events queued so far have run. */
  public static void settle() throws Exception {
    // An array so the inner class can set the flag.
    final boolean[] done = {false};
    // callSerially runs after the events queued before it, so the flag shows those have run.
    Display.getDisplay(midlet).callSerially(new Runnable() {
      public void run() {
        done[0] = true;
      }
    });
    waitFor("events", new Check() {
      public boolean ok() {
        return done[0];
      }
    });
  }

  public static void keys(int[] codes) throws Exception {
    for (int i = 0; i < codes.length; i++)
      key(codes[i]);
  }

  public static void command(String label) {
    Displayable d = current();
    try {
      // getCommands is a declared, non-public method of the emulator's Displayable. The cast
      // relies on it returning a Vector of Command.
      Method m = Displayable.class.getDeclaredMethod("getCommands");
      m.setAccessible(true);
      java.util.Vector commands = (java.util.Vector) m.invoke(d);
      for (int i = 0; i < commands.size(); i++) {
        Command c = (Command) commands.elementAt(i);
        // Case-sensitive, and only the first command with that label fires. UploadTest uses both
        // "OK" and "Ok".
        if (c.getLabel().equals(label)) {
          display().commandAction(c, d);
          return;
        }
      }
    } catch (Exception e) {
      // Reflection failures are rethrown unchecked, so callers need no throws clause.
      throw new RuntimeException(e);
    }
    throw new AssertionError("no command " + label + " on " + d);
  }

  public static Class type(String name) throws Exception {
    // Loads through the MIDlet's class loader. The same name loaded by another loader is a
    // different class, and its fields would not match the running objects.
    return Class.forName(name, true, midlet.getClass().getClassLoader());
  }

  /** A new object of one of the MIDlet's classes, by the constructor with that argument count. */
  public static Object create(String className, Object[] args) throws Exception {
    // Only public constructors. Argument types are not checked, so the first one with a matching
    // count wins.
    java.lang.reflect.Constructor[] constructors = type(className).getConstructors();
    for (int i = 0; i < constructors.length; i++)
      if (constructors[i].getParameterTypes().length == args.length)
        return constructors[i].newInstance(args);
    throw new NoSuchMethodException(className);
  }

  public static Field field(Object target, String name) throws Exception {
    Class c = target instanceof Class ? (Class) target : target.getClass();
    // Walks up to superclasses, so inherited private fields are found. A subclass field shadows
    // one of the same name above it.
    for (; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException(name);
  }

  public static boolean hasField(Object target, String name) {
    try {
      field(target, name);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** A field of an object, or a static one when target is a Class. */
  public static Object get(Object target, String name) throws Exception {
    return field(target, name).get(target instanceof Class ? null : target);
  }

  public static void set(Object target, String name, Object value) throws Exception {
    field(target, name).set(target instanceof Class ? null : target, value);
  }

  /** Calls the method with that name and argument count; a static one when target is a Class. */
  public static Object call(Object target, String name, Object[] args) throws Exception {
    Class c = target instanceof Class ? (Class) target : target.getClass();
    for (; c != null; c = c.getSuperclass()) {
      Method[] methods = c.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++)
        if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
          methods[i].setAccessible(true);
          try {
            return methods[i].invoke(target instanceof Class ? null : target, args);
          } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the invocation wrapper so the test sees the MIDlet's own exception or error.
            if (e.getCause() instanceof Exception)
              throw (Exception) e.getCause();
            throw (Error) e.getCause();
          }
        }
    }
    throw new NoSuchMethodException(name);
  }
}
