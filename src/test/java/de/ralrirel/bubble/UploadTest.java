/*
 * Tests uploading to the global high score list end to end. The class setup launches
 * stubs/ScoreServer.java as a child JVM on a free port and routes the emulator's HTTP traffic to
 * it as a proxy. It then checks that Global without a local score shows the noscoreserror menu,
 * and stores a local score of 120 through Main.addScore. Every test goes through update(), and
 * failsWith() switches the proxy port to a dead or fake server and restores it afterwards.
 */
package de.ralrirel.bubble;

import static de.ralrirel.bubble.MidletHarness.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UploadTest {
  /**
   * Child JVM running the score server; stopServer destroys it after all tests.
   */
  static Process server;
  static Class main;

  /**
   * Binds port 0 so the OS picks an unused port, then closes it, so nothing listens there unless
   * something binds it again.
   */
  static int freePort() throws Exception {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  @BeforeClass
  public static void startedWithALocalScore() throws Exception {
    int port = freePort();
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/ScoreServer.java", "" + port).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
    // Blocks until the server prints its ready line, so the MIDlet sends no request before the
    // port is bound.
    while (!out.readLine().startsWith("score server listening"))
      ;
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + port);

    startToMenu();
    main = type("de.ralrirel.bubble.Main");
    keys(new int[] {DOWN, DOWN, FIRE}); // High Scores
    waitForMenu("highscores");
    keys(new int[] {DOWN, FIRE}); // Global without a local score
    waitForMenu("noscoreserror");
    key(LEFT_SOFT);
    waitForMenu("highscores");

    // The score is added only after the noscoreserror check, because that check needs the local
    // list to be empty.
    Object entry = create("de.ralrirel.bubble.ScoreEntry", new Object[0]);
    set(entry, "score", Integer.valueOf(120));
    call(main, "addScore", new Object[] {entry});
  }

  @AfterClass
  public static void stopServer() {
    server.destroy();
  }

  /** From the high score menu: Global, Update, name and country. */
  static void update(String name, String country) throws Exception {
    // Accepts either screen class that the Global item may show.
    keys(new int[] {DOWN, FIRE});
    waitFor("global screen", new Check() {
      public boolean ok() throws Exception {
        return "TextScreen".equals(screenName()) || "ScoreListScreen".equals(screenName());
      }
    });
    key(RIGHT_SOFT);
    ((TextBox) waitForScreen("NameBox")).setString(name);
    command("OK");
    ((TextBox) waitForScreen("CountryBox")).setString(country);
    command("OK");
  }

  static String text(Object screen) throws Exception {
    String[] items = (String[]) get(screen, "items");
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < items.length; i++)
      sb.append(items[i]).append(' ');
    return sb.toString();
  }

  @Test
  public void uploadShowsRankAndGlobalListThenUpdatesUnderTheSameId() throws Exception {
    update("Ann", "Germany");
    // ScoreServer answers with rank+1 and players.size(); with Ann as the only player, both are 1.
    assertTrue(text(waitForMenu("global_splash")).contains("You are rank 1 of 1 players."));
    key(LEFT_SOFT);
    Object list = waitForMenu("global");
    assertEquals(0, get(list, "highlight"));
    Object first = ((Vector[]) get(main, "scoreLists"))[1].elementAt(0);
    assertEquals("Ann", get(first, "playerName"));
    assertEquals("Germany", get(first, "country"));
    assertEquals(120, get(first, "score"));
    Object id = get(main, "globalRank");

    key(LEFT_SOFT);
    waitForMenu("highscores");
    update("Anna", "Germany");
    // Still 1 of 1: ScoreServer looks players up by the id sent first in the request, so a new id
    // would have added a second player.
    assertTrue(text(waitForMenu("global_splash")).contains("You are rank 1 of 1 players."));
    assertEquals(id, get(main, "globalRank"));
    key(LEFT_SOFT);
    key(LEFT_SOFT);
    waitForMenu("highscores");
  }

  /** Uploads through the given proxy port and expects the error text, then Ok. */
  static void failsWith(int port, final String error) throws Exception {
    // Restored in finally so that later tests reach ScoreServer again, even after a failed
    // assertion.
    String serverPort = System.getProperty("http.proxyPort");
    System.setProperty("http.proxyPort", "" + port);
    try {
      update("Ann", "Germany");
      waitFor("error text", new Check() {
        public boolean ok() {
          if (!(current() instanceof Form))
            return false;
          Form form = (Form) current();
          return ((StringItem) form.get(form.size() - 1)).getText().startsWith(error);
        }
      });
      // Labels are matched exactly, so this is "Ok", not the name boxes' "OK".
      command("Ok");
      waitForMenu("highscores");
    } finally {
      System.setProperty("http.proxyPort", serverPort);
    }
  }

  @Test
  public void failedUploadShowsItsErrorAndOkLeadsBack() throws Exception {
    failsWith(freePort(), "Failed. Possible reasons");
  }

  @Test
  public void responseWithoutEntriesIsTheProtocolError() throws Exception {
    HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    fake.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Writes the header ScoreServer sends (id, rank 1, count 1, empty string) but none of the
        // entry records that follow it there.
        out.writeInt(1);
        out.writeInt(1);
        out.writeInt(1);
        out.writeUTF("");
        exchange.sendResponseHeaders(200, body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
      }
    });
    fake.start();
    try {
      failsWith(fake.getAddress().getPort(), "Failed. Error in communication protocol");
    } finally {
      fake.stop(0);
    }
  }
}
