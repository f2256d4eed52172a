/*
 * Tests Main's record helpers and score lists through reflection on its static members.
 * writeRecord and readRecord use a store named "test" keyed by a long. The score test checks
 * sorting and the three-entry cap, then clears both lists and the global fields and loads them
 * back.
 */
package de.ralrirel.bubble;

import static de.ralrirel.bubble.MidletHarness.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainRulesTest {
  static Class main;

  @BeforeClass
  public static void started() throws Exception {
    startToMenu();
    main = type("de.ralrirel.bubble.Main");
  }

  static DataInputStream read(long key) throws Exception {
    // readRecord gives a stream over the record stored under the key, or null when there is none.
    return (DataInputStream) call(main, "readRecord", new Object[] {"test", new Long(key)});
  }

  static void write(long key, int value) throws Exception {
    call(main, "writeRecord", new Object[] {"test", new Long(key), new byte[] {(byte) value}});
  }

  static Object entry(String name, int score) throws Exception {
    Object entry = create("de.ralrirel.bubble.ScoreEntry", new Object[0]);
    set(entry, "playerName", name);
    set(entry, "score", Integer.valueOf(score));
    return entry;
  }

  static String names(Vector list) throws Exception {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < list.size(); i++)
      sb.append(get(list.elementAt(i), "rank")).append(get(list.elementAt(i), "playerName"))
          .append(' ');
    return sb.toString();
  }

  @Test
  public void writeRecordReplacesItsKeyAndReadRecordMissesUnknownKeys() throws Exception {
    write(5, 1);
    write(6, 3);
    // Writing key 5 a second time keeps only the latest value.
    write(5, 2);
    assertEquals(2, read(5).read());
    assertEquals(3, read(6).read());
    assertNull(read(7));
    javax.microedition.rms.RecordStore store =
        javax.microedition.rms.RecordStore.openRecordStore("test", false);
    // Two records for keys 5 and 6, so the rewrite replaced the record instead of adding one.
    assertEquals(2, store.getNumRecords());
    store.closeRecordStore();
  }

  @Test
  public void scoresAreSortedKeptToThreeSavedAndLoaded() throws Exception {
    Vector[] lists = (Vector[]) get(main, "scoreLists");
    // a first start fills the local list with three placeholders
    assertEquals("1NOBODY 2NOBODY 3NOBODY ", names(lists[0]));
    assertEquals(0, get(lists[0].elementAt(0), "score"));

    // Four scores go in and the best three stay, highest first with ranks from 1; D with 10 drops
    // out.
    call(main, "addScore", new Object[] {entry("A", 50)});
    call(main, "addScore", new Object[] {entry("B", 80)});
    call(main, "addScore", new Object[] {entry("C", 60)});
    call(main, "addScore", new Object[] {entry("D", 10)});
    assertEquals("1B 2C 3A ", names(lists[0]));

    // Fills the second list and the global rank and player fields, then saves list 1.
    lists[1].addElement(entry("G", 999));
    set(main, "globalRank", Integer.valueOf(7));
    set(main, "yourRank", Integer.valueOf(2));
    set(main, "playerName", "P");
    set(main, "playerCountry", "Q");
    set(main, "globalPlayerCount", Integer.valueOf(9));
    call(main, "saveScores", new Object[] {Integer.valueOf(1)});

    // Clears everything in memory so that the next assertions can only pass from stored data.
    lists[0].removeAllElements();
    lists[1].removeAllElements();
    set(main, "globalRank", Integer.valueOf(-1));
    set(main, "yourRank", Integer.valueOf(-1));
    set(main, "globalPlayerCount", Integer.valueOf(-1));
    // loadScores returns the number of entries it read. The local list comes back as B, C, A, so
    // it was already stored.
    assertEquals(3, call(main, "loadScores", new Object[] {Integer.valueOf(0)}));
    assertEquals("1B 2C 3A ", names(lists[0]));
    // List 1 brings back its one entry along with every global field set before saving.
    assertEquals(1, call(main, "loadScores", new Object[] {Integer.valueOf(1)}));
    assertEquals(999, get(lists[1].elementAt(0), "score"));
    assertEquals(7, get(main, "globalRank"));
    assertEquals(2, get(main, "yourRank"));
    assertEquals("P", get(main, "playerName"));
    assertEquals("Q", get(main, "playerCountry"));
    assertEquals(9, get(main, "globalPlayerCount"));
  }
}
