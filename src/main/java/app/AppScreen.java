package app;

/**
 * A screen of the application, as held by ScreenManager.screen.
 */
public interface AppScreen {
}
