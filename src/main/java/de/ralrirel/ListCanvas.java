/*
 * An abstract full-screen list canvas: subclasses supply item heights, item painting, selection
 * handling and, optionally, command handling. paint draws a title header only when needsRedraw is
 * set, then the items inside a clipped area, then a soft-key bar with the labels of the first two
 * commands and up and down arrows while repaintFrames lasts. keyPressed moves the selection, or
 * scrolls when selectedIndex is -1. It maps the calibrated soft keys or '*' and '#' to commands,
 * and with three or more commands the right key switches to a command mode in which digits pick
 * commands. lastVisible, written by paint, is what keyPressed uses to decide when to scroll down.
 */
package de.ralrirel;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class ListCanvas extends Canvas {
  public int itemCount;

  public int topIndex = 0;

  /**
   * A value of -1 marks a list without selection, where UP and DOWN scroll the view instead.
   */
  public int selectedIndex;
  public int lastVisible;

  public String title = null;
  
  public Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public Font softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
  
  /**
   * Index 0 goes with the left soft key and index 1 with the right; in command mode, the digits 1
   * to 5 pick the same indexes.
   */
  public Vector commands = new Vector();
  public boolean commandMode = false;
  public int commandPage;

  public int selectionColor = 0xB1DDFF;
  public int titleColor = 0x78C5FF;
  public int softKeyColor = 0x000000;

  public int backgroundColor = 0xffffff;

  /**
   * showNotify resets this to 2 and each paint decrements it; the soft-key bar is drawn only while
   * it is positive.
   */
  public int repaintFrames = 2;
  public boolean needsRedraw = true;

  public abstract void paintItem(Graphics graphics, int index, int left, int top, int width);

  public abstract int itemHeight(int index);

  public abstract void onSelect(int index);

  public void paintTitle(Graphics graphics, int left, int top, int width) {
    graphics.setColor(titleColor);
    graphics.fillRect(left, top, width, titleFont.getHeight());

    graphics.setFont(titleFont);
    graphics.setColor(0);
    graphics.drawString(title, left + width / 2, top,
        Graphics.TOP | Graphics.HCENTER);
    top += titleFont.getHeight();
    graphics.drawLine(left, top, left + width - 1, top);
  }

  public int getHeaderHeight() {
    // The extra pixel is the separator line paintTitle draws under the title.
    return titleFont.getHeight() + 1;
  }

  public void showNotify() {
    needsRedraw = true;
    repaintFrames = 2;
  }

  public void paint(Graphics graphics) {
    int headerHeight = getHeaderHeight();

    if (needsRedraw) {
      needsRedraw = false;
      paintTitle(graphics, 0, 0, getWidth());
    }

    // The item area leaves out the header and a bottom bar one title font tall; a height of 320
    // with a font of 20 gives 320 - 21 - 20 = 279.
    int contentHeight = getHeight() - headerHeight - titleFont.getHeight();
    graphics.setClip(0, headerHeight, getWidth(), contentHeight);

    // clear content
    graphics.setColor(backgroundColor);
    graphics.fillRect(0, headerHeight, getWidth(), contentHeight);

    int top = headerHeight;
    int bottom = top + contentHeight;

    lastVisible = topIndex;
    // An item that overflows is still painted, clipped, but is not counted as visible. With the
    // area spanning 21 to 300 and items 40 tall, index 6 ends at 301, so the loop breaks with
    // lastVisible at 5.
    for (int index = topIndex; index < itemCount; index++) {
      if (index == selectedIndex) {
        int height = itemHeight(index);
        graphics.setColor(selectionColor);
        // Starting at -6 pushes the left rounding off screen.
        graphics.fillRoundRect(-6, top, getWidth() + 6, height, height, height);
      }

      paintItem(graphics, index, 0, top, getWidth());
      top += itemHeight(index);
      if (top > bottom)
        break;

      lastVisible = index;
    }

    if (repaintFrames > 0) {
      repaintFrames--;
      graphics.setFont(titleFont);

      int cornerRadius = titleFont.getHeight();
      int barTop = getHeight() - titleFont.getHeight();
      graphics.setClip(0, barTop, getWidth(), titleFont.getHeight());
      graphics.setColor(backgroundColor);
      graphics.fillRect(0, barTop, getWidth(), titleFont.getHeight());
      
      graphics.setColor(0x000000);
      graphics.drawLine(0, barTop, getWidth(), barTop);
      barTop++;
      
      graphics.setColor(titleColor);
      // These two tabs leave a gap in the middle of the bar for the arrows drawn below.
      graphics.fillRoundRect(-cornerRadius, barTop, getWidth() / 2, titleFont.getHeight(), cornerRadius,
          cornerRadius);
      graphics
          .fillRoundRect(getWidth() / 2 + cornerRadius, barTop, getWidth() / 2,
              titleFont.getHeight(), cornerRadius, cornerRadius);
      
      
      graphics.setColor(0x000000);
      
      if (commands.size() > 0) {
        int leftOffset = softKeyFont.stringWidth("* ") + 1;
        graphics.setColor(softKeyColor);
        graphics.setFont(softKeyFont);
        graphics.drawString("*", 1, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        graphics.setFont(titleFont);
        graphics.setColor(softKeyColor);
        graphics.drawString(((Command) commands.elementAt(0)).getLabel(),
            leftOffset, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
      }
      if (commands.size() > 1) {
        int rightOffset = softKeyFont.stringWidth("# ") + 1;
        graphics.setColor(softKeyColor);
        graphics.setFont(softKeyFont);
        graphics.drawString("#", getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
        graphics.setFont(titleFont);
        graphics.setColor(softKeyColor);
        graphics.drawString(((Command) commands.elementAt(1)).getLabel(),
            getWidth() - rightOffset, getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
      }

      // The arrow size is half the font height minus 2, for example 8 for a 20-pixel font.
      int s = cornerRadius / 2;
      s -= 2;
      graphics.fillTriangle(getWidth() / 2, barTop, getWidth() / 2 - s, barTop + s, getWidth() / 2 + s, barTop
          + s);
      graphics.fillTriangle(getWidth() / 2, getHeight() - 1, getWidth() / 2 - s, getHeight() - s
          - 1, getWidth() / 2 + s, getHeight() - s - 1);
    }

    if (commandMode) {

    }
  }

  public final void setSelectedIndex(int index) {
    // While the selection is -1, it stays -1 whatever index is passed.
    if (selectedIndex != -1)
      selectedIndex = index;
  }

  public void keyPressed(int keyCode) {
    int gameCode = getGameAction(keyCode);

    if (commandMode) {
      // '5' is excluded so that, on devices mapping '5' to FIRE, it picks command 5 in command
      // mode instead of selecting an item.
      if (gameCode == FIRE && keyCode != '5') {
        onSelect(selectedIndex);
        return;
      }

      switch (keyCode) {
        case '1':
          if (commands.size() > 1)
            onCommand((Command) commands.elementAt(1));
          break;
        case '2':
          if (commands.size() > 2)
            onCommand((Command) commands.elementAt(2));
          break;
        case '3':
          if (commands.size() > 3)
            onCommand((Command) commands.elementAt(3));
          break;
        case '4':
          if (commands.size() > 4)
            onCommand((Command) commands.elementAt(4));
          break;
        case '5':
          if (commands.size() > 5)
            onCommand((Command) commands.elementAt(5));
          break;
      }
      return;
    }

    if (gameCode == FIRE) {
      onSelect(selectedIndex);
    } else if (gameCode == UP) {
      if (selectedIndex == -1) {
        if (topIndex > 0) {
          topIndex--;
          repaint();
        }
      } else if (selectedIndex > 0) {
        selectedIndex--;
        // Scrolling up by one keeps the new selection on screen.
        if (selectedIndex < topIndex)
          topIndex--;
        repaint();
      }
    } else if (gameCode == DOWN) {
      if (selectedIndex == -1) {
        // Scrolling happens only while the last item is not fully shown, as measured by the last
        // paint.
        if (lastVisible < itemCount - 1) {
          topIndex++;
          repaint();
        }
      } else if (selectedIndex == itemCount - 1) {

      } else {
        selectedIndex++;
        // Moving past the last fully visible item scrolls the view by one.
        if (selectedIndex > lastVisible)
          topIndex++;
        repaint();
      }
    } else {
      if (commands.size() == 0)
        return;

      // '*' and '#' also work, alongside the calibrated soft-key codes.
      if (keyCode == KeyCodes.leftKey || keyCode == '*') {
        onCommand((Command) commands.elementAt(0));
      } else if (keyCode == KeyCodes.rightKey || keyCode == '#') {
        if (commands.size() > 1) {
          // With exactly two commands the right key runs the second one; with more, it enters
          // command mode.
          if (commands.size() == 2) {
            onCommand((Command) commands.elementAt(1));
          } else {
            commandMode = true;
            commandPage = 0;
            repaint();
          }
        }
      }
    }
  }

  /**
   * The default does nothing; subclasses override it to act on commands.
   */
  public void onCommand(Command cmd) {
  }

  public void addCommand(Command cmd) {
    commands.addElement(cmd);
  }

  /**
   * canSelect false forces the selection to -1.
   */
  public ListCanvas(int itemCount, int selectedIndex, boolean canSelect, String title) {
    this.itemCount = itemCount;
    this.selectedIndex = selectedIndex;

    if (!canSelect)
      this.selectedIndex = -1;

    this.title = title;
    setFullScreenMode(true);
  }
}
