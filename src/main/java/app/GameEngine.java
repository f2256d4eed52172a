package app;

/**
 * Brings the application up and down for ScreenManager: start() runs initEngine and initDisplay
 * once, shutdown() runs at most once.
 */
public class GameEngine {
  /**
   * Runs before initDisplay, so ScreenManager is back in its reset state before the first screen
   * shows.
   */
  public static void initEngine() {
    ScreenManager.reset();
  }

  /**
   * Hands over to the MIDlet, which shows its first screen.
   */
  public static void initDisplay() {
    ScreenManager.instance.returnToMain();
  }

  public static void shutdown() {
    ScreenManager.midlet.notifyDestroyed();
  }
}
