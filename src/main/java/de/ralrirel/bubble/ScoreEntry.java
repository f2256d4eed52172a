/*
 * One high score row holding player, country, game statistics, rank and a server id. readFrom and
 * writeTo serialize it in one fixed order: two UTF strings, then six ints. The same order is used
 * by the local and global records in the record store and by the server reply ScoreUploader
 * parses, so a change must be made in all of them at once. getDisplayLines formats the row for
 * ScoreListScreen and caches the result.
 */
package de.ralrirel.bubble;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ScoreEntry
{
    public String playerName;
    public String country;

    // Scores
    public int score;
    public int bubblesPlayed;
    public int maxChain;
    public int level;
    public int rank;

    // Stored id, -1 by default
    public int serverId;

    // Cache display lines
    public String[] cachedLines = null;

    /**
     * These defaults are what the placeholder rows added by onStart show: NOBODY with score 0.
     */
    public ScoreEntry()
    {
        playerName = "NOBODY";
        country = "";

        score = 0;
        bubblesPlayed = 0;
        maxChain = 0;
        level = 0;
        rank = 0;
        serverId = -1;
    }

    public void readFrom(DataInputStream din)
            throws IOException
    {
        playerName = din.readUTF();
        country = din.readUTF();
        score = din.readInt();
        bubblesPlayed = din.readInt();
        maxChain = din.readInt();
        level = din.readInt();
        rank = din.readInt();
        serverId = din.readInt();
    }

    public void writeTo(DataOutputStream dout)
    {
        try
        {
            dout.writeUTF(playerName);
            dout.writeUTF(country);
            dout.writeInt(score);
            dout.writeInt(bubblesPlayed);
            dout.writeInt(maxChain);
            dout.writeInt(level);
            dout.writeInt(rank);
            dout.writeInt(serverId);
        }
        catch (Exception e)
        {
            ;
        }
    }

    /**
     * The cache must be cleared whenever a shown field changes, as addScore does after
     * renumbering. Level is stored zero-based and shown plus one, so level 2 appears as "Level:
     * 3".
     */
    public String[] getDisplayLines()
    {
        if (cachedLines != null)
            return cachedLines;

        // Descriptive text in 3 lines:
        StringBuffer sb = new StringBuffer();
        sb.append("Score: ").append(score).append(", ").
                append("Level: ").append(level + 1).append(", ").
                append("Bubbles played: ").append(bubblesPlayed).append(", ").
                append("Max Chain: ").append(maxChain);

        return cachedLines =
                new String[]
                {
                    (rank + ". " + playerName),
                    country,
                    sb.toString()
                };
    }
}
