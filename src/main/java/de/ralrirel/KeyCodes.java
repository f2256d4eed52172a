/*
 * Finds the key codes of the device's left and right soft keys and keeps them in the static
 * leftKey and rightKey, which ListCanvas compares against. The constructor tries each known source
 * in turn and runs onDone as soon as one supplies both codes. If none does, it shows a calibration
 * screen: a timer blinks a "Here" marker in the bottom corner, the user presses the left soft key
 * and then the right one, and keyPressed stores both codes in the "skeys" record store before
 * stopping the timer and running onDone.
 */
package de.ralrirel;

import app.ScreenManager;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class KeyCodes extends Canvas {
  /**
   * Zero means unknown; paint and keyPressed use leftKey == 0 to tell which of the two presses is
   * awaited.
   */
  public static int leftKey = 0;
  public static int rightKey = 0;

  public MIDlet midlet;
  public Runnable onDone;

  public boolean blinkOn = false;
  public Timer blinkTimer = null;

  /**
   * Entry 3 is replaced in paint, so the screen reads "Please press", "the left" or "the right",
   * then "menu button".
   */
  public String[] instructions = new String[] { "CALIBRATION", "", "Please press", "",
      "menu button" };

  public void drawCentered(Graphics graphics, String[] text) {
    int x = getWidth() / 2;
    // Centres the block vertically: a height of 200 with 5 lines of 20 pixels starts at y = (200 -
    // 100) / 2 = 50.
    int y = (getHeight() - text.length * font.getHeight()) / 2;

    for (int i = 0; i < text.length; i++) {
      graphics.drawString(text[i], x, y, Graphics.TOP | Graphics.HCENTER);
      y += font.getHeight();
    }
  }

  public void paint(Graphics graphics) {
    graphics.setFont(font);
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, getWidth(), getHeight());

    graphics.setColor(0x000000);
    if (leftKey == 0)
      instructions[3] = "the left";
    else
      instructions[3] = "the right";
    drawCentered(graphics, instructions);
    // These two lines split a bottom strip one font height plus 2 pixels tall into halves, one for
    // each soft key.
    graphics.drawLine(0, getHeight() - font.getHeight() - 2, getWidth(), getHeight()
        - font.getHeight() - 2);
    graphics.drawLine(getWidth() >> 1, getHeight() - font.getHeight() - 2,
        getWidth() >> 1, getHeight());

    // The timer flips blinkOn every 600 ms, so the marker alternates between grey and red.
    graphics.setColor(blinkOn ? 0xaaaaaa : 0xff0000);
    if (leftKey == 0)
      graphics.drawString("Here", 1, getHeight() - 1, Graphics.LEFT
          | Graphics.BOTTOM);
    else
      graphics.drawString("Here", getWidth() - 1, getHeight() - 1, Graphics.RIGHT
          | Graphics.BOTTOM);
  }

  public void keyPressed(int keyCode) {
    int key = getGameAction(keyCode);
    // Navigation, fire and digit keys are ignored so that only other keys count; the first
    // accepted press becomes leftKey and the next becomes rightKey. No repaint is requested here,
    // so the prompt changes on the next timer tick.
    if (key != FIRE && key != LEFT && key != RIGHT
        && key != UP && key != DOWN && keyCode != '1'
        && keyCode != '2' && keyCode != '3' && keyCode != '4'
        && keyCode != '5' && keyCode != '6' && keyCode != '7'
        && keyCode != '8' && keyCode != '9' && keyCode != '0')
      if (leftKey == 0) {
        leftKey = keyCode;
      } else {
        rightKey = keyCode;
        try {
          // Deleting first makes the new record the first one in a fresh store, with record id 1,
          // which the constructor reads back.
          RecordStore.deleteRecordStore("skeys");
        } catch (Exception e) {
          // ignore
        }
        RecordStore records = null;
        try {
          records = RecordStore.openRecordStore("skeys", true);
          // Each code is cut to a byte and read back as a signed byte, so -6 survives unchanged
          // but 300 comes back as 44.
          records.addRecord(new byte[] { (byte) leftKey, (byte) rightKey }, 0, 2);
        } catch (Exception e) {
          // ignore
        }
        try {
          // If opening the store failed, records is null and the resulting exception is swallowed
          // here.
          records.closeRecordStore();
        } catch (Exception e) {
          // ignore
        }

        blinkTimer.cancel();
        onDone.run();
      }
  }

  /**
   * Sources in order: known statics, then app properties de_ralrirel_left and de_ralrirel_right, then
   * the "skeys" store, and finally asking the user. In the first three cases onDone runs before
   * the constructor returns.
   */
  public KeyCodes(Runnable onDone, MIDlet midlet) {
    this.midlet = midlet;
    this.onDone = onDone;
    if (leftKey != 0 && rightKey != 0) {
      // keys already known, no calibration needed
      onDone.run();
      return;
    }
    // search for keycodes
    try {
      // A missing property makes parseInt throw NumberFormatException, which moves on to the
      // record store.
      leftKey = Integer.parseInt(this.midlet.getAppProperty("de_ralrirel_left"));
      rightKey = Integer.parseInt(this.midlet.getAppProperty("de_ralrirel_right"));
      onDone.run();
    } catch (Exception e) {
      try {
        RecordStore records = RecordStore.openRecordStore("skeys", false);
        try {
          byte[] record = records.getRecord(1);
          leftKey = record[0];
          rightKey = record[1];
        } finally {
          records.closeRecordStore();
        }

        onDone.run();
      } catch (Exception ee) {
        // user calibration needed
        leftKey=0;
        rightKey=0;
        
        setFullScreenMode(true);

        blinkTimer = new Timer();

        blinkTimer.schedule(new TimerTask() {
          public void run() {
            blinkOn = !blinkOn;
            repaint();
          }
        }, 0, 600);

        // Passing through ScreenManager means this screen is queued instead of shown while its
        // navDepth is above zero.
        ScreenManager.setCurrent(Display.getDisplay(this.midlet), this);
      }
    }
  }

  /**
   * Instance initializers run before the constructor body, so font is ready before paint can use
   * it.
   */
  public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
      Font.SIZE_MEDIUM);
}
