package de.ralrirel.bubble;

import de.ralrirel.ListCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * List of items that reports the user's choice to Main.onScreenResult under its id: the index of
 * the selected item, -1 for the back command and the command's place after it for any other one.
 */
public class MenuScreen extends ListCanvas
{
    public static Font mainFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font detailFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public String id;
    public String[] items;
    public Main parent;
    public int textColor = 0x000000;

    public MenuScreen(String id, String[] items, String backLabel, Main parent, String title)
    {
        // Selection is on unless the caller says otherwise.
        this(id, items, backLabel, parent, title, true);
    }

    public MenuScreen(String id, String[] items, String backLabel, Main parent, String title,
            boolean canSelect)
    {
        super(items.length, 0, canSelect, title);

        this.id = id;
        this.items = items;
        this.parent = parent;

        // The back command comes first, so it sits on the left soft key.
        addCommand(new Command(backLabel, Command.BACK, 1));
    }

    /**
     * Every row is one line of mainFont, because paintItem draws each item as a single unwrapped
     * string.
     */
    public int itemHeight(int index)
    {
        return mainFont.getHeight();
    }

    public void paintItem(Graphics graphics, int index, int left, int top, int width)
    {
        graphics.setColor(textColor);
        graphics.setFont(mainFont);
        // The item is centred on the middle of the row's width.
        graphics.drawString(items[index], left + width / 2, top, Graphics.HCENTER | Graphics.TOP);
    }

    public void onSelect(int index)
    {
        parent.onScreenResult(id, index);
    }

    public void onCommand(Command cmd)
    {
        // Back was added first, so it reports -1, and the command added after it reports 0.
        parent.onScreenResult(id, commands.indexOf(cmd) - 1);
    }
}
