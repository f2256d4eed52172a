/*
 * Full-screen canvas whose paint copies the real display width and height into BubbleCanvas's
 * static fields, then constructs the game canvas through KeyCodes. If the resulting bubble size is
 * below 11 pixels, an error form appears whose Ok ends the application; otherwise the main menu
 * opens.
 */
package de.ralrirel.bubble;

import de.ralrirel.KeyCodes;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

// Full-screen canvas shown at startup to measure the display.
public class StartupCanvas extends Canvas
{
    public Timer timer = new Timer();
    public TimerTask pendingTask = null;
    public Font font =
            Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD,
            Font.SIZE_MEDIUM);

    public StartupCanvas()
    {
        // Full-screen mode is set before the first paint so that getWidth and getHeight report the
        // whole display.
        setFullScreenMode(true);
    }

    public void paint(Graphics graphics)
    {
        BubbleCanvas.screenHeight =
                getHeight();

        BubbleCanvas.screenWidth =
                getWidth();

        checkScreenSize();
    }

    public void checkScreenSize()
    {
        timer.cancel();

        // Cells smaller than 11 pixels: display too small to play
        new KeyCodes(
                new Runnable()
        {
            public void run()
            {
                // Constructing BubbleCanvas computes bubbleSize from the measured screen size.
                new BubbleCanvas();

                if (BubbleCanvas.bubbleSize < 11)
                {
                    Form errorForm =
                            new Form("Sorry");

                    errorForm.append(
                            "You need a display at least 170x200 pixels" +
                            " large to play this Game.");

                    // Main.commandAction shuts down on any command, so Ok closes the application.
                    errorForm.setCommandListener(Main.app);
                    errorForm.addCommand(
                            new Command("Ok", Command.OK, 1));

                    Main.showScreen(errorForm);
                }
                else
                {
                    Main.app.openScreen("main", 0);
                }
            }
        }
        ,
        Main.app);
    }
}
