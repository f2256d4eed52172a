/*
 * Drives ListCanvas's key handling on MenuScreens shown by Main: moving the selection, scrolling,
 * and running commands from the soft keys, star, hash and digits. longMenu shows 40 items under
 * the id "highscores", so Main handles their results as the high score menu's. It waits until the
 * menu is current and settles twice so that painting has set lastVisible.
 */
package de.ralrirel.bubble;

import static de.ralrirel.bubble.MidletHarness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** ListCanvas's keys, on menus of the program. */
public class ListCanvasTest {
  static Class main;

  @BeforeClass
  public static void started() throws Exception {
    startToMenu();
    main = type("de.ralrirel.bubble.Main");
  }

  /**
   * Reads an int field of the screen now showing.
   */
  static int intOf(String name) throws Exception {
    return ((Integer) get(current(), name)).intValue();
  }

  /** Shows a menu of 40 items under the high score menu's id. */
  static Object longMenu(boolean canSelect) throws Exception {
    String[] items = new String[40];
    for (int i = 0; i < items.length; i++)
      items[i] = "item " + i;
    final Object menu = create("de.ralrirel.bubble.MenuScreen", new Object[] {"highscores", items,
        "Back", get(main, "app"), "Long", Boolean.valueOf(canSelect)});
    call(main, "showScreen", new Object[] {menu});
    waitFor("shown", new Check() {
      public boolean ok() throws Exception {
        return current() == menu;
      }
    });
    settle(); // painted
    settle();
    return menu;
  }

  static void press(int code, int times) throws Exception {
    for (int i = 0; i < times; i++)
      key(code);
  }

  @Test
  public void upAndDownMoveTheSelectionWithinTheList() throws Exception {
    call(get(main, "app"), "openScreen", new Object[] {"main", Integer.valueOf(0)});
    waitForMenu("main");
    // Six DOWN presses stop at index 4, the main menu's last item, and six UP presses stop at 0.
    press(DOWN, 6);
    assertEquals(4, intOf("selectedIndex"));
    press(UP, 6);
    assertEquals(0, intOf("selectedIndex"));
  }

  @Test
  public void theSelectionScrollsTheList() throws Exception {
    longMenu(true);
    int visible = intOf("lastVisible") + 1;
    // Moving down as many times as there are visible items selects the first hidden one and
    // scrolls the list by one.
    press(DOWN, visible);
    assertEquals(visible, intOf("selectedIndex"));
    assertEquals(1, intOf("topIndex"));
    press(UP, visible);
    assertEquals(0, intOf("selectedIndex"));
    assertEquals(0, intOf("topIndex"));
  }

  @Test
  public void withoutSelectionUpAndDownScroll() throws Exception {
    // Without selection, each DOWN press scrolls by one. 45 presses stop once item 39 shows at the
    // bottom, at a top index of 40 minus the visible count, and selectedIndex stays -1.
    longMenu(false);
    int visible = intOf("lastVisible") + 1;
    key(DOWN);
    assertEquals(1, intOf("topIndex"));
    press(DOWN, 45);
    assertEquals(40 - visible, intOf("topIndex"));
    assertEquals(39, intOf("lastVisible"));
    press(UP, 45);
    assertEquals(0, intOf("topIndex"));
    assertEquals(-1, intOf("selectedIndex"));
  }

  @Test
  public void softKeysAndStarHashRunTheCommands() throws Exception {
    longMenu(true);
    key('*'); // back command: high score menu -> main menu
    waitForMenu("main");

    Object menu = longMenu(true);
    call(menu, "addCommand", new Object[] {new Command("Go", Command.OK, 1)});
    // onCommand reports Go as 1 - 1 = 0, the same result as choosing the first item, so the local
    // list opens.
    key(RIGHT_SOFT); // second command: Local
    waitForMenu("local");

    menu = longMenu(true);
    call(menu, "addCommand", new Object[] {new Command("Go", Command.OK, 1)});
    call(menu, "addCommand", new Object[] {new Command("More", Command.OK, 1)});
    // With three commands, hash enters command mode instead of running a command; '1' then reaches
    // the local list, as Go did.
    key('#'); // more than two: command mode
    assertSame(menu, current());
    assertEquals(Boolean.TRUE, get(menu, "commandMode"));
    key('1');
    waitForMenu("local");
  }
}
