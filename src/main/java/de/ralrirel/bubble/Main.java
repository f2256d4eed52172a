/*
 * MIDlet that holds the game's shared static state and routes between screens. onStart registers
 * the instance on its first call, loads the settings and both score lists from the record store,
 * and shows StartupCanvas; later calls resume a paused game. Screens report back through
 * onScreenResult with their mode string and a command index, where -1 is handled as back or
 * cancel. That usually leads to openScreen building the next menu, text or score list screen.
 * readRecord and writeRecord keep records that each start with a long key: key 0 holds the local
 * list, key 1 the global list and key 2 the last upload's metadata.
 */
package de.ralrirel.bubble;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.ScreenManager;

public class Main extends MIDlet
        implements CommandListener
{
    /**
     * Set by registerInstance; showScreen passes it to Display.getDisplay, so static screen
     * helpers need onStart to have run first.
     */
    public static Main app = null;
    public static BubbleCanvas game = null;
    /**
     * Byte 0 is the sound choice, equal to the options menu row (0 Sound On, 1 Sound Off), stored
     * under key 0 of the settings store.
     */
    public static byte[] settings = new byte[]{0};
    /**
     * Index 0 is the local top list and index 1 the global list received from the server; the
     * index is also the record key in the scores store.
     */
    public static Vector[] scoreLists = {new Vector(), new Vector()};

    // Data about last global high score update:
    public static int globalRank = -1;
    /**
     * Stays -1 until an upload or loadScores(1) fills it; it is shown in the global splash text.
     */
    public static int globalPlayerCount = -1;
    public static int yourRank = -1;
    public static String playerName = "";
    public static String playerCountry = "";
    /**
     * Appended to the splash text; only ScoreUploader sets it and saveScores does not write it, so
     * after a restart it is empty.
     */
    public static String serverNote = "";

    /**
     * Listener for the too-small-display error form built by StartupCanvas; the command is ignored
     * and the application shuts down.
     */
    public void commandAction(Command cmd, Displayable disp)
    {
        ScreenManager.shutdown();
    }

    /**
     * onStart can run more than once, and the else branch there resumes a paused game; this flag
     * limits registration to the first call.
     */
    private boolean initialized;

    public void registerInstance()
    {
        app = this;
    }

    public static void showScreen(Displayable screen)
    {
        ScreenManager.setCurrent(Display.getDisplay(app), screen);
    }

    /**
     * onScreenResult also calls this directly for Exit, so the game's static timer is cancelled on
     * both paths.
     */
    public void destroyApp(boolean unconditional)
    {
        BubbleCanvas.timer.cancel();
        ScreenManager.shutdown();
    }

    public void pauseApp()
    {
        // Only pause already running game:
        Displayable disp = ScreenManager.getCurrent(Display.getDisplay(app));
        // Only the game canvas is paused, and only while running: a pauseStart of 0 means not
        // paused, so an existing pause start time is kept.
        if (disp == BubbleCanvas.instance)
        {
            if (BubbleCanvas.instance.pauseStart == 0l)
                BubbleCanvas.instance.setPaused(true);
        }
    }

    public void onStart()
    {
        if (!initialized)
        {
            // Initial start - init instance
            initialized = true;
            registerInstance();
        }

        // A null canvas means first start; StartupCanvas creates the game canvas after measuring
        // the screen.
        if (BubbleCanvas.instance == null)
        {
            // Entire game is started for first time
            // load settings from RMS:
            try
            {
                // readRecord has already consumed the long key, so this read fills settings from
                // the first data byte. With no record it returns null and the exception leaves the
                // default setting 0.
                readRecord("settings", 0l).read(settings, 0, settings.length);
            }
            catch (Exception ex)
            {
                ;
            }

            // load high scores from RMS:
            if (loadScores(0) < 3)
            {
                // Not enough scores are found:
                for (int i = scoreLists[0].size(); i < 3; i++)
                {
                    ScoreEntry entry = new ScoreEntry();
                    entry.rank = i + 1;
                    scoreLists[0].addElement(entry);
                }
                saveScores(0);
            }

            // This also restores globalRank and the other upload metadata, which decide whether
            // the global menu shows the list or offers an update.
            loadScores(1);
            showScreen(new StartupCanvas());
        }
        else if (BubbleCanvas.instance.pauseStart != 0l)
        {
            // game is running, but paused: continue it
            BubbleCanvas.instance.setPaused(false);
        }
    }

    /**
     * Builds and shows the screen for a mode string; the same string becomes the screen's id and
     * comes back as scrMode in onScreenResult. selectedIdx preselects a row where the mode uses
     * it, so returning from a submenu highlights the entry that opened it.
     */
    public void openScreen(String scrMode, int selectedIdx)
    {
        if ("main".equals(scrMode))
        {
            String[] options = new String[]{
                "Play", "Options", "High Scores", "About/Help", "Exit"
            };
            // The back command is labelled Exit here, and onScreenResult treats its -1 like the
            // Exit row.
            MenuScreen ms = new MenuScreen(scrMode, options, "Exit", this, "");
            ms.setSelectedIndex(selectedIdx);
            showScreen(ms);
        }
        else if ("options".equals(scrMode))
        {
            MenuScreen ms = new MenuScreen(
                    scrMode, new String[]{"Sound On", "Sound Off"}, "Cancel", this, "Options");
            // The stored setting is also the row index, so the current sound choice is
            // preselected.
            ms.setSelectedIndex(settings[0]);
            showScreen(ms);
        }
        else if ("about".equals(scrMode))
        {
            TextScreen ts = new TextScreen(
                    "about",
                    "Chain Reaction v1.0\n" +
                    "(c) 2008 www.gamestudio.example\n\n" +
                    "Eliminate falling bubbles by grouping them by color. " +
                    "Groups of four or more bubbles of the same color disappear. " +
                    "Use the navigation keys to shift and rotate bubble clusters " +
                    "and press fire to drop a cluster. Try to produce chain reactions " +
                    "to multiply your points.\n" +
                    "Good Luck!",
                    "About/Help",
                    this);
            showScreen(ts);
        }
        else if ("highscores".equals(scrMode))
        {
            MenuScreen ms =
                    new MenuScreen(
                    scrMode,
                    new String[]{"Local", "Global"},
                    "Back",
                    this,
                    "High Scores");
            ms.setSelectedIndex(selectedIdx);
            showScreen(ms);
        }
        else if ("pause".equals(scrMode))
        {
            MenuScreen ms =
                    new MenuScreen(
                    scrMode,
                    new String[]{"Resume", "End Game"},
                    "Resume",
                    this,
                    "Game Paused");
            showScreen(ms);
        }
        else if ("local".equals(scrMode))
        {
            ScoreListScreen sls =
                    new ScoreListScreen(scrMode, 0, this);

            showScreen(sls);
        }
        else if ("global_splash".equals(scrMode))
        {
            // The text screen displaying some information related
            // to the last successful global scores upload
            if (globalRank == -1)
                openScreen("global", 0);
            else
            {
                // Example: yourRank 5 and globalPlayerCount 120 give "You are rank 5 of 120
                // players." followed directly by the server note.
                TextScreen ts = new TextScreen(
                        scrMode,
                        "You are rank " + yourRank + " of " + globalPlayerCount +
                        " players." + serverNote,
                        "Global Scores",
                        this,
                        "Ok");
                showScreen(ts);
            }
        }
        else if ("global".equals(scrMode))
        {
            // Without a previous upload, an update is offered
            // (a local high score is needed for it);
            // otherwise the stored global list is shown.
            if (globalRank == -1)
            {
                // Placeholders have score 0 and addScore keeps the list sorted by descending
                // score, so a zero at index 0 means no real game has been recorded.
                if (((ScoreEntry) scoreLists[0].elementAt(0)).score == 0)
                {
                    // No high score. Must play first
                    TextScreen ts = new TextScreen(
                            "noscoreserror",
                            "You need at least one local high score on this phone " +
                            "to access the global high score list.",
                            "Error",
                            this,
                            "Ok");
                    showScreen(ts);
                }
                else
                {
                    // There is at least one high score available
                    // It can be uploaded:
                    TextScreen ts = new TextScreen(
                            "update?",
                            "Select 'Update' to upload your first-rank local " +
                            "high score to the global highscore list. You will " +
                            "see the world's top ten players and your relative " +
                            "rank among all other players. During the update " +
                            "process, a connection to the internet will be established.",
                            "Global Scores",
                            this);
                    // Added next to Back; onScreenResult treats any result other than -1 for
                    // "update?" as the start of the name and country dialog.
                    ts.addCommand(new Command("Update", Command.OK, 1));
                    showScreen(ts);
                }
            }
            else
            {
                // Global list is already there, just display it
                ScoreListScreen sls =
                        new ScoreListScreen(scrMode, 1, this);
                showScreen(sls);
            }
        }
    } // end of openScreen()

    /**
     * Dispatches a finished screen's result by its mode string, where command is the chosen row or
     * command. Most branches reopen the parent menu with the originating row preselected: leaving
     * About reopens main at row 3, and leaving Options reopens it at row 1.
     */
    public void onScreenResult(String scrMode, int command)
    {
        if ("main".equals(scrMode))
        {
            switch (command)
            {
                case 0: // play
                    // The canvas created during startup is reused and reset rather than replaced,
                    // then shown before scrollIntro runs.
                    BubbleCanvas.instance.restartGame();

                    showScreen(BubbleCanvas.instance);
                    BubbleCanvas.instance.scrollIntro();

                    break;

                case 1: // Options
                    openScreen("options", 0);
                    break;

                case 2: // High Scores
                    openScreen("highscores", 0);
                    break;

                case 3: // About/Help
                    openScreen("about", 0);
                    break;

                case -1:
                case 4: // Exit
                    destroyApp(true);

                    break;
            }
        }
        else if ("level".equals(scrMode))
        {
            // Handle level selection result:
            switch (command)
            {
                case -1: // Option: Back
                    openScreen("main", 0);
                    break;
                default:
                    BubbleCanvas.instance.restartGame();
                    showScreen(BubbleCanvas.instance);
                    BubbleCanvas.instance.scrollIntro();
                    break;
            }
        }
        else if ("about".equals(scrMode))
        {
            openScreen("main", 3);
        }
        else if ("options".equals(scrMode))
        {
            if (command != -1)
            {
                // The chosen row becomes the setting and is persisted before the canvas reloads
                // its sounds.
                settings[0] = (byte) command;
                writeRecord("settings", 0l, settings);
                BubbleCanvas.instance.loadSounds();
            }
            openScreen("main", 1);
        }
        else if ("highscores".equals(scrMode))
        {
            // Leaving the high score menu reselects its row 2 in the main menu; Local and Global
            // rows map to commands 0 and 1.
            if (command == -1)
                openScreen("main", 2);
            else if (command == 0)
                openScreen("local", 0);
            else // Global
                openScreen("global", 0);
        }
        else if ("pause".equals(scrMode))
        {
            if (command == 1) // Answer: "End Game"
                openScreen("main", 0);
            else
            {
                // Answer "Resume": continue the game
                BubbleCanvas.instance.setPaused(false);
                showScreen(BubbleCanvas.instance);
            }
        }
        else if ("local".equals(scrMode))
        {
            // Leaving the local list reopens the high score menu at row 0, Local.
            openScreen("highscores", 0);
        }
        else if ("update?".equals(scrMode) || "global".equals(scrMode))
        {
            // "Back" returns to the high score menu, otherwise
            // name and country are asked before uploading:
            if (command == -1)
            {
                openScreen("highscores", 1);
            }
            else
            {
                // Start with the name of the best local score:
                playerName = (((ScoreEntry) scoreLists[0].elementAt(0)).playerName);
                // With a null entry and mode 1, NameBox starts from Main.playerName, set just
                // above, and offers Cancel; its OK leads on to CountryBox and then ScoreUploader.
                showScreen(new NameBox(null, 1));
            }
        }
        else if ("noscoreserror".equals(scrMode))
        {
            // "Ok" command: back to the high score menu
            openScreen("highscores", 1);
        }
        else if ("global_splash".equals(scrMode))
        {
            // After having read the global scores splash,
            // the full-screen list will follow:
            openScreen("global", 1);
        }


    } // end of onScreenResult()

    /**
     * Opens the store, creating it if absent, and scans the records for the first whose leading
     * eight bytes hold the given key. It returns a stream positioned right after that key. It
     * returns null when no record matches or a record-store error occurs, and tries to close the
     * store in either case.
     */
    public static DataInputStream readRecord(String store, long key)
    {
        RecordStore rs = null;
        DataInputStream inps = null;
        try
        {
            rs =
                    RecordStore.openRecordStore(store, true);
            DataInputStream din = null;
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement())
            {
                din =
                        new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
                // Each candidate record's key is read from a fresh stream, so a match is returned
                // with only its payload left to read.
                if (din.readLong() == key)
                {
                    inps = din;
                    break;
                }
            }
            re.destroy();
        }
        catch (Exception e)
        {
            ;
        }
        try
        {
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            ;
        }
        return inps;
    }

    /**
     * Prefixes data with the long key, then either overwrites the first record carrying that key
     * or appends a new record. As long as only this method writes the store, each key keeps one
     * record. Example: key 0 with settings {1} stores nine bytes, eight for the key and then 1.
     * Errors are swallowed without telling the caller.
     */
    public static void writeRecord(String store, long key, byte[] data)
    {
        RecordStore rs = null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(baos);
            dout.writeLong(key);
            dout.write(data);

            rs =
                    RecordStore.openRecordStore(store, true);

            // Try to find existing record and replace it
            boolean replaced = false;
            DataInputStream din = null;
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement())
            {
                int recId = re.nextRecordId();
                din =
                        new DataInputStream(new ByteArrayInputStream(rs.getRecord(recId)));
                if (din.readLong() == key)
                {
                    replaced = true;
                    // The whole new buffer replaces the old record, so a shorter payload leaves no
                    // stale bytes behind.
                    rs.setRecord(recId, baos.toByteArray(), 0, baos.size());
                    break;
                }
            }
            re.destroy();
            if (!replaced)
                rs.addRecord(
                        baos.toByteArray(), 0, baos.size());
        }
        catch (Exception e)
        {
            ;
        }
        try
        {
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            ;
        }
    }

    /**
     * Replaces the list with the entries stored under its key, reading ScoreEntry records until
     * the stream runs out. The end-of-stream exception is the normal exit, after which the entry
     * count is returned. With no record the list is left unchanged and 0 is returned. For list 1
     * the key 2 metadata is read too, in the field order saveScores writes it.
     */
    public static int loadScores(int scorelist)
    {
        DataInputStream din = readRecord("scores", scorelist);
        if (din == null)
            return 0;

        scoreLists[scorelist].removeAllElements();
        try
        {
            while (true)
            {
                ScoreEntry entry = new ScoreEntry();
                entry.readFrom(din);
                scoreLists[scorelist].addElement(entry);
            }
        }
        catch (Exception e)
        {
            if (scorelist == 1)
            {
                // Also read information about your rank
                // of last global highscore update, and general cached
                // info there:
                try
                {
                    din = readRecord("scores", 2l);
                    globalRank = din.readInt();
                    yourRank = din.readInt();
                    playerName = din.readUTF();
                    playerCountry = din.readUTF();
                    globalPlayerCount = din.readInt();
                }
                catch (IOException ex)
                {
                    ;
                }
            }

            return scoreLists[scorelist].size();
        }


    }

    /**
     * Writes every entry of the list in order into one record keyed by the list index. For the
     * global list, a second record under key 2 stores rank, your rank, name, country and player
     * count, which loadScores reads back in that order.
     */
    public static void saveScores(int scorelist)
    {
        // Write high scores to record store:
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(baos);
        for (int i = 0; i < scoreLists[scorelist].size(); i++)
        {
            ScoreEntry entry = (ScoreEntry) scoreLists[scorelist].elementAt(i);
            entry.writeTo(dout);
        }
        writeRecord("scores", scorelist, baos.toByteArray());
        if (scorelist == 1)
        {
            // save information about the last global highscore upload:
            try
            {
                baos = new ByteArrayOutputStream();
                dout = new DataOutputStream(baos);
                dout.writeInt(globalRank);
                dout.writeInt(yourRank);
                dout.writeUTF(playerName);
                dout.writeUTF(playerCountry);
                dout.writeInt(globalPlayerCount);
            }
            catch (IOException ex)
            {
                ;
            }

            writeRecord("scores", 2l, baos.toByteArray());
        }
    }

    /**
     * Appends the entry, bubble-sorts the local list by descending score, renumbers ranks from 1
     * and clears cached display lines so new ranks are shown. With the three entries onStart
     * guarantees, removing index 3 keeps the top three: 500, 300, 100 plus 400 leaves 500, 400,
     * 300. The comparison is strict, so a new entry that ties an old one stays below it.
     */
    public static void addScore(ScoreEntry entry)
    {
        // Place new score:
        scoreLists[0].addElement(entry);
        Vector scores = scoreLists[0];
        boolean change;
        do
        {
            change = false;
            for (int i = 0; i < scores.size() - 1; i++)
            {
                if (((ScoreEntry) scores.elementAt(i)).score
                        < ((ScoreEntry) scores.elementAt(i + 1)).score)
                {
                    Object o = scores.elementAt(i);
                    scores.setElementAt(scores.elementAt(i + 1), i);
                    scores.setElementAt(o, i + 1);
                    change = true;
                }
            }
        } while (change);

        // Recalculate score rankings:
        for (int i = 0; i < scores.size(); i++)
        {
            ((ScoreEntry) scores.elementAt(i)).rank = i + 1;
            ((ScoreEntry) scores.elementAt(i)).cachedLines = null;
        }
        scoreLists[0].removeElementAt(3);
        saveScores(0);
    }

    public void startApp()
    {
        ScreenManager.instance.start();
    }

    /**
     * ScreenManager receives the MIDlet at construction, before startApp delegates to
     * ScreenManager.instance.
     */
    public Main()
    {
        ScreenManager.midlet = this;
    }
}
