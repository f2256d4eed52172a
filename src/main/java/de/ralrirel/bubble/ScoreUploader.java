/*
 * Form that uploads the best local score and downloads the global list on a thread started by its
 * constructor. The request is a binary record sent percent-encoded in the query of an HTTP GET:
 * last known global rank, player name and country, then score, bubbles played, max chain and level
 * of local entry 0. The reply must start with the new global rank, the player's rank, the player
 * count and a note, followed by score entries until the stream ends. These replace
 * Main.scoreLists[1], are saved, and the splash screen follows. On failure an error text and an Ok
 * command lead back to the high score menu.
 */
package de.ralrirel.bubble;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ScoreUploader extends Form
        implements Runnable, CommandListener
{
    public ScoreUploader()
    {
        super("Updating...");

        append("Contacting Server...");

        // The network work runs on its own thread so that the constructor, and the UI event that
        // created this form, do not block.
        new Thread(this).start();
    }

    public void run()
    {
        // Generate request and send it to server
        ByteArrayOutputStream baos =
                new ByteArrayOutputStream();

        DataOutputStream dout =
                new DataOutputStream(baos);

        try
        {
            // Player data and the best local score:
            dout.writeInt(Main.globalRank);
            dout.writeUTF(Main.playerName);
            dout.writeUTF(Main.playerCountry);

            // Entry 0 is the best local score because addScore keeps the list sorted by descending
            // score.
            ScoreEntry best = ((ScoreEntry) Main.scoreLists[0].elementAt(0));

            dout.writeInt(best.score);
            dout.writeInt(best.bubblesPlayed);
            dout.writeInt(best.maxChain);
            dout.writeInt(best.level);

            dout.flush();
        }
        catch (Exception ex)
        {
            ;
        }


        // Encode data as percent-escaped hex bytes
        StringBuffer url =
                new StringBuffer("http://gamestudio.example/fb_sc.php?q=");
        byte[] data = baos.toByteArray();
        for (int i = 0; i < data.length; i++)
        {
            url.append('%');
            // Each byte becomes '%' and two lowercase hex digits; adding 256 before the modulo
            // maps signed bytes to 0..255. So -1 gives 255 and "%ff", while 10 gives "a", padded
            // to "%0a".
            String enc = Integer.toString((data[i] + 256) % 256, 16);
            if (enc.length() == 1)
                url.append("0");
            url.append(enc);
        }


        // Read and parse response from server:
        HttpConnection hc = null;
        DataInputStream din = null;


        try
        {
            hc = (HttpConnection) Connector.open(url.toString());
            hc.setRequestMethod(HttpConnection.GET);
            hc.setRequestProperty("Connection", "Close");
            din = new DataInputStream(hc.openInputStream());
            append("Ok.");
        }
        catch (IOException ex)
        {
            try
            {
                // hc is null if Connector.open failed; the resulting exception is caught.
                hc.close();
            }
            catch (Exception e)
            {
                ;
            }
            showError("Failed. Possible reasons:\n" +
                    "- Your phone is not set up for internet connections\n" +
                    "-Your phone denies this program to open a connection\n" +
                    "-You have no reception.\n" +
                    "-The high score server may be down.");
            return;
        }


        try
        {
            append("Receiving High Scores...");
            // Clearing first lets the size check in the catch block tell whether any entry
            // arrived.
            Main.scoreLists[1].removeAllElements();

            Main.globalRank = din.readInt();
            Main.yourRank = din.readInt();
            Main.globalPlayerCount = din.readInt();
            Main.serverNote = din.readUTF();

            // The loop ends only through an exception; hitting the end of the stream after at
            // least one entry is the normal end of the list.
            while (true)
            {
                ScoreEntry scoreEntry = new ScoreEntry();
                scoreEntry.readFrom(din);
                Main.scoreLists[1].addElement(scoreEntry);
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            // Not a single entry could be read: protocol error
            if (Main.scoreLists[1].size() == 0)
            {
                showError("Failed. Error in communication protocol." +
                        ex);
                try
                {
                    din.close();
                    hc.close();
                }
                catch (Exception e)
                {
                    ;
                }
                return;
            }
            // Otherwise the end of the stream ends the list of entries.
        }


        // Close connection
        try
        {
            din.close();
        }
        catch (Exception ex)
        {
            ;
        }

        try
        {
            hc.close();
        }
        catch (Exception ex)
        {
            ;
        }

        // Switch screen to display global highscores:
        Main.saveScores(1);
        // Saving before switching screens persists the new list and metadata; the splash then
        // reports yourRank out of globalPlayerCount.
        Main.app.openScreen("global_splash", 0);
    }

    /**
     * Adds the message below the progress lines and installs Ok, which returns to the high score
     * menu. It is called from the worker thread, and run returns right after it.
     */
    public void showError(String txt)
    {
        append(txt);
        addCommand(new Command("Ok", Command.OK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable disp)
    {
        Main.app.openScreen("highscores", 1);  // leave screen
    }
}
