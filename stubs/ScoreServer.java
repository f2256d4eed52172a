// Stand-in for the game's global high score server (fb_sc.php), which cannot be had here: it keeps
// each player's best score in memory. Start: java stubs/ScoreServer.java PORT; the game reaches it
// as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Vector;

public class ScoreServer implements HttpHandler
{
    /** One player: id, name, country and the best score with its details. */
    static class Player
    {
        int id;
        String name;
        String country;
        int score, bubblesPlayed, maxChain, level;
    }

    /** All players, best score first. */
    Vector players = new Vector();

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/fb_sc.php", new ScoreServer());
        server.start();
        System.out.println("score server listening on port " + args[0]);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        byte[] body;
        try
        {
            body = answer(decode(exchange.getRequestURI().getRawQuery()));
            exchange.sendResponseHeaders(200, body.length);
        }
        catch (Exception e)
        {
            body = ("bad request: " + e).getBytes();
            exchange.sendResponseHeaders(400, body.length);
        }
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The bytes of "q=%xx%xx...". */
    static byte[] decode(String query)
    {
        String hex = query.substring(query.indexOf("q=") + 2).replace("%", "");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    synchronized byte[] answer(byte[] request) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        int id = in.readInt();

        Player player = null;
        for (int i = 0; i < players.size(); i++)
            if (((Player) players.elementAt(i)).id == id)
                player = (Player) players.elementAt(i);
        if (player == null)
        {
            player = new Player();
            player.id = players.size() + 1;
            players.addElement(player);
        }
        player.name = in.readUTF();
        player.country = in.readUTF();
        int score = in.readInt(), bubblesPlayed = in.readInt(), maxChain = in.readInt();
        int level = in.readInt();
        if (score >= player.score)
        {
            player.score = score;
            player.bubblesPlayed = bubblesPlayed;
            player.maxChain = maxChain;
            player.level = level;
        }

        // Keep the list sorted by score, the earlier player first on a tie.
        players.removeElement(player);
        int rank = 0;
        while (rank < players.size() && ((Player) players.elementAt(rank)).score >= player.score)
            rank++;
        players.insertElementAt(player, rank);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeInt(player.id);
        out.writeInt(rank + 1);
        out.writeInt(players.size());
        out.writeUTF("");
        for (int i = 0; i < players.size() && i < 10; i++)
        {
            Player p = (Player) players.elementAt(i);
            out.writeUTF(p.name);
            out.writeUTF(p.country);
            out.writeInt(p.score);
            out.writeInt(p.bubblesPlayed);
            out.writeInt(p.maxChain);
            out.writeInt(p.level);
            out.writeInt(i + 1);
            out.writeInt(p.id);
        }
        return baos.toByteArray();
    }
}
