/*
 * Menu screen whose items are the lines of a text wrapped to the screen width, each one main-font
 * line high and drawn left-aligned. The shorter constructor labels the back command "Back".
 */
package de.ralrirel.bubble;

import javax.microedition.lcdui.Graphics;

public class TextScreen extends MenuScreen
{
    public TextScreen(String id, String text, String title,
            Main parent, String cmd_back)
    {
        super(
                id,
                de.ralrirel.TextWrapper.wrapText(text, mainFont, BubbleCanvas.screenWidth - 2),
                cmd_back,
                parent,
                title, false);
    }

    public TextScreen(String id, String text, String title,
            Main parent)
    {
        this(id, text, title, parent, "Back");
    }

    public int itemHeight(int item)
    {
        return mainFont.getHeight();
    }

    public void paintItem(Graphics graphics, int item, int x, int y, int w)
    {
        graphics.setColor(textColor);
        // The one-pixel shift sits inside the 2-pixel margin subtracted from the width when
        // wrapping.
        x++;
        graphics.setFont(mainFont);
        graphics.drawString(
                items[item],
                x, y,
                Graphics.LEFT | Graphics.TOP);
    }
}
