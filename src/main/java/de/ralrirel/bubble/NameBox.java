/*
 * Text box for a player name, used in two ways chosen by mode. In mode 0 it names a new local high
 * score entry, adds it to the list and returns to the game canvas. In mode 1 it edits
 * Main.playerName for the global upload, offers Cancel back to the high score menu and passes on
 * to CountryBox.
 */
package de.ralrirel.bubble;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class NameBox extends TextBox
        implements CommandListener
{
    public ScoreEntry entry;
    public int mode; // 0=Local Highscore version, 1=dialog for global update

    public NameBox(ScoreEntry entry, int mode)
    {
        super(
                "Your Name",
                "",
                100,
                0);

        // A given entry supplies its own name; otherwise the shared name Main prepared is edited.
        if (entry != null)
            setString(entry.playerName);
        else
            setString(Main.playerName);

        addCommand(new Command("OK", Command.OK, 1));

        // Only the dialog for the global update can be cancelled.
        this.mode = mode;
        this.entry = entry;

        if (this.mode == 1)
            addCommand(new Command("Cancel", Command.CANCEL, 2));

        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Mode 0 offers only OK, so whatever command arrives saves the score.
        if (mode == 0)
        {
            entry.playerName = getString();
            Main.addScore(entry);
            Main.showScreen(BubbleCanvas.instance);
        }
        else if (command.getCommandType() == Command.CANCEL)
            Main.app.openScreen("highscores", 1);
        else
        {
            // Global update: ask for the country next
            Main.playerName =
                    getString();

            Main.showScreen(new CountryBox());
        }
    }
}
