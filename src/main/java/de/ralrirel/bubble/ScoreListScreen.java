/*
 * Scrollable screen that shows one score list, local for mode 0 and global for mode 1, with each
 * entry drawn as up to three wrapped text groups. The constructor gives MenuScreen an item array
 * of nulls sized to the list, then pre-wraps each entry's display lines to the current screen
 * width. itemHeight and paintItem read those same arrays, so each item's height matches what is
 * drawn. In the global list the entry whose rank equals Main.yourRank is highlighted, and an
 * Update command is added.
 */
package de.ralrirel.bubble;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class ScoreListScreen extends MenuScreen
{
    // Every score entry, preformatted into three
    // groups of wrapped lines (title, country, details):

    public String[][][] lines;
    /**
     * -100 matches no item index, so nothing is highlighted unless a global entry carries the
     * player's rank.
     */
    public int highlight = -100;
    public int mode;

    public ScoreListScreen(String id, int n_mode, Main parent)
    {
        super(
                id,
                new String[Main.scoreLists[n_mode].size()],
                "Back",
                parent,
                n_mode == 0 ? "Local Scores" : "Global Scores",
                false);

        this.mode = n_mode;

        // Parse all score lines:
        lines = new String[Main.scoreLists[n_mode].size()][][];

        for (int i = 0; i < lines.length; i++)
        {
            // add line representation for new entry
            lines[i] = new String[3][];

            ScoreEntry entry =
                    (ScoreEntry) Main.scoreLists[n_mode].elementAt(i);

            String[] descr = entry.getDisplayLines();
            if (n_mode == 1 && entry.rank == Main.yourRank)
                highlight = i;

            // Titles wrap to nearly the full width in the main font, while country and details use
            // the detail font with a 20-pixel narrower width.
            lines[i][0] =
                    de.ralrirel.TextWrapper.wrapText(descr[0], mainFont, BubbleCanvas.screenWidth - 2);

            // An empty country gets zero lines, so it adds no height and draws nothing.
            if (descr[1].length() != 0)
                lines[i][1] =
                        de.ralrirel.TextWrapper.wrapText(descr[1], detailFont, BubbleCanvas.screenWidth - 20);
            else
                lines[i][1] = new String[0];

            lines[i][2] =
                    de.ralrirel.TextWrapper.wrapText(descr[2], detailFont, BubbleCanvas.screenWidth - 20);
        }

        // If the global-scores-list is displayed, add an "Update"
        // command to it:
        if (n_mode == 1)
            addCommand(new Command("Update", Command.OK, 1));
    }

    /**
     * Adds one extra detail-font line as spacing below each entry. Example: 1 title line, 1
     * country line and 2 detail lines give one main-font height plus four detail-font heights.
     */
    public int itemHeight(int item)
    {
        return mainFont.getHeight() * lines[item][0].length
                + detailFont.getHeight() * (lines[item][1].length + lines[item][2].length + 1);
    }

    public void paintItem(Graphics graphics, int item, int x, int y, int w)
    {
        if (item == highlight)
            graphics.setColor(0x44FF44);
        else
            graphics.setColor(textColor);

        graphics.setFont(mainFont);
        int cx = x + w / 2;
        for (int i = 0; i < lines[item][0].length; i++)
        {
            graphics.drawString(
                    lines[item][0][i],
                    cx, y,
                    Graphics.HCENTER | Graphics.TOP);
            y += mainFont.getHeight();
        }

        graphics.setFont(detailFont);
        for (int i = 0; i < lines[item][1].length; i++)
        {
            graphics.drawString(
                    lines[item][1][i],
                    cx, y,
                    Graphics.HCENTER | Graphics.TOP);
            y += detailFont.getHeight();
        }

        // Detail lines are grey whether or not the entry is highlighted.
        graphics.setColor(0x999999);
        for (int i = 0; i < lines[item][2].length; i++)
        {
            graphics.drawString(
                    lines[item][2][i],
                    cx, y,
                    Graphics.HCENTER | Graphics.TOP);
            y += detailFont.getHeight();
        }
    }
}
