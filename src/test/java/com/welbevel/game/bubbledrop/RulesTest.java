/*
 * Checks the model classes on their own: KeyValueStore's "key=value::" text, HighScoreTable
 * ordering, Evaluator's postfix program, BubbleBoard refills and AppInfo's single record. Each
 * test builds its own objects, except the record test, which starts the MIDlet first so the record
 * store is available.
 */
package com.welbevel.game.bubbledrop;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// The rules the jobs rest on, where a job's test does not reach them.
public class RulesTest {

  @Test
  public void keyValueStoreReadsValuesAndFallsBackToDefaults() {
    // Writes append in call order, and booleans are written as 0 or 1.
    KeyValueStore store = new KeyValueStore("");
    store.writeString("name", "Ann");
    store.writeInt("volume", 70);
    store.writeLong("db", 1797543402693L);
    store.writeBoolean("sound", false);
    store.writeString("empty", "");
    store.writeString("word", "x");
    assertEquals("name=Ann::volume=70::db=1797543402693::sound=0::empty=::word=x::", store.data);
    assertEquals("Ann", store.readString("name", "?"));
    assertEquals(70, store.readInt("volume", -1));
    assertEquals(1797543402693L, store.readLong("db", -1));
    assertFalse(store.readBoolean("sound", true));
    assertEquals("", store.readValue("missing"));
    // An empty value and a non-numeric value both read back as the default, and a missing key
    // reads as "".
    assertEquals("?", store.readString("empty", "?"));
    assertEquals(-1, store.readInt("word", -1));
    assertEquals(-1, store.readLong("missing", -1));
    assertTrue(store.readBoolean("missing", true));
  }

  @Test
  public void hiScoreTablesKeepTheirOrderAndOnlyBetterScoresQualify() {
    HighScoreTable scores = new HighScoreTable();
    scores.initialize(0, "High Scores", 300);
    assertEquals("Player 1", scores.names[0]);
    assertEquals(300, scores.scores[4]);
    // A score must beat the lowest entry, 300, to qualify; an equal score does not.
    assertFalse(scores.qualifies(300));
    assertTrue(scores.qualifies(301));
    // 900 goes in at index 2, and the 900 and 600 now at indices 3 and 4 are entries moved down
    // one place. A score too low returns -1.
    assertEquals(2, scores.insertSorted(900, 7L, 1, "Ann"));
    assertEquals("Ann", scores.names[2]);
    assertEquals(900, scores.scores[3]);
    assertEquals(600, scores.scores[4]);
    assertEquals(-1, scores.insertSorted(100, 0L, 0, "Bob"));

    HighScoreTable saved = new HighScoreTable();
    saved.initialize(1, "Saved Games", 1);
    assertEquals("Saved Game 1", saved.names[0]);
    // The newest saved entry goes first, so "first" moves to index 1.
    saved.addEntry(11L, 0, "first");
    saved.addEntry(22L, 2, "second");
    assertEquals("second", saved.names[0]);
    assertEquals(22L, saved.savedAt[0]);
    assertEquals(2, saved.lines[0]);
    assertEquals("first", saved.names[1]);
  }

  @Test
  public void evaluatorRunsThePostfixProgramOverEachCharacter() {
    // The result is padded to five digits.
    assertEquals("00065", Evaluator.evaluate("A", "c"));
    assertEquals("00195", Evaluator.evaluate("ab", "key c +"));
    // "10 3 -" gives 3 minus 10 = -7, shown as 65529, which is 65536 - 7.
    assertEquals("the top of the stack comes first", "65529", Evaluator.evaluate("a", "10 3 -"));
    assertEquals("only the first and last five count", "00010", Evaluator.evaluate("abcdefghijklmnop", "key 1 +"));
    // An unknown word gives "0" with no padding.
    assertEquals("0", Evaluator.evaluate("a", "c what +"));
  }

  @Test
  public void multiScreenBoardsBringNewColumnsUntilTheLastIsOnTheBoard() {
    BubbleBoard board = new BubbleBoard(12, 13, 3);
    board.randomizeGrid();
    for (int r = 0; r < 12; r++) {
      board.grid[r][3] = 0;
      board.grid[r][7] = 0;
    }
    // Columns 3 and 7 are empty, leaving ten full columns to close up.
    board.refillBoard();
    assertEquals(12, board.level);
    for (int r = 0; r < 12; r++) {
      // One new column fills column 10, column 11 stays empty and level stays 12.
      assertTrue(board.grid[r][10] != 0);
      assertEquals(0, board.grid[r][11]);
    }
  }

  @Test
  public void theRecordStoreKeepsOneRecord() throws Exception {
    GameDriver.start();
    RecordStore.deleteRecordStore("Bubdrop");
    // With the store deleted, loadRecord returns "no-recs".
    assertEquals("no-recs", AppInfo.loadRecord());
    AppInfo.saveRecord("a=1::");
    AppInfo.saveRecord("b=2::");
    assertEquals("b=2::", AppInfo.loadRecord());
    RecordStore store = RecordStore.openRecordStore("Bubdrop", false);
    // Two saves leave one record holding the last text.
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
  }
}
