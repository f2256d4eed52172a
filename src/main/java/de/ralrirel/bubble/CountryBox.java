/*
 * Text box that edits the player's country as the second step of the global score upload. OK
 * stores the text in Main.playerCountry, saves it and hands over to ScoreUploader, while Cancel
 * returns to the high score menu with Global preselected.
 */
package de.ralrirel.bubble;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class CountryBox extends TextBox
        implements CommandListener
{
    public CountryBox()
    {
        super(
                "Your Country",
                Main.playerCountry,
                100,
                0);

        addCommand(new Command("OK", Command.OK, 1));
        addCommand(new Command("Cancel", Command.CANCEL, 2));
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (command.getCommandType() == Command.CANCEL)
            Main.app.openScreen("highscores", 1); // back to high score menu
        else
        {
            Main.playerCountry = getString();
            // Saving list 1 also writes the key 2 record holding name and country, so both survive
            // even if the upload fails.
            Main.saveScores(1); // store the country
            Main.showScreen(new ScoreUploader());
            // run update/contact server
        }
    }
}
