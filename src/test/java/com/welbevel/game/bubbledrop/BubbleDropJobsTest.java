/*
 * Drives the whole game through GameDriver with one test for each job a player can do, and checks
 * the result on the canvas fields and in the single stored record that stored() reads back. Boards
 * are laid out with checker(), whose colours 1 and 2 never pop until override prefixes add groups
 * of 3, and bubbles() counts what is left. A test that calls start() begins on an empty record
 * store, and restart() picks up what the run before it saved, so the order of steps inside a test
 * matters.
 */
package com.welbevel.game.bubbledrop;

import static com.welbevel.game.bubbledrop.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

// One test a job, through the MIDlet as MicroEmulator runs it, in the trial this device has.
public class BubbleDropJobsTest {

  // No two neighbours match; the given cells override it
  static String[] checker(String... overrides) {
    // Even rows start with 1 and odd rows with 2, so every cell differs from its four neighbours
    // and the plain board has no group to pop.
    String[] rows = new String[12];
    for (int r = 0; r < 12; r++) {
      rows[r] = r % 2 == 0 ? "121212121212" : "212121212121";
    }
    // Overrides come in pairs of row index and prefix, and the prefix replaces the start of that
    // row, so checker("0", "33") turns row 0 into "331212121212".
    for (int i = 0; i < overrides.length; i += 2) {
      int r = Integer.parseInt(overrides[i]);
      rows[r] = overrides[i + 1] + rows[r].substring(overrides[i + 1].length());
    }
    return rows;
  }

  /**
   * Counts the non-zero cells of the 12 by 12 grid, so a full board gives 144.
   */
  static int bubbles(GameDriver game) {
    int n = 0;
    for (int r = 0; r < 12; r++) {
      for (int c = 0; c < 12; c++) {
        n += game.canvas.cellData.grid[r][c] != 0 ? 1 : 0;
      }
    }
    return n;
  }

  // Play Game, then the given entry of the Gameplay Mode menu
  static void choose(GameDriver game, int mode) throws Exception {
    // Entry 0 of the main menu is Play Game, which opens the Gameplay Mode menu where mode is
    // picked.
    game.menu(0);
    game.menu(mode);
  }

  static GameDriver play(int mode) throws Exception {
    GameDriver game = GameDriver.start();
    choose(game, mode);
    return game;
  }

  @Test
  public void firstStartWritesTheTrialAndTheTitleShowsIt() throws Exception {
    GameDriver game = GameDriver.start();
    long expiry = new KeyValueStore(stored()).readLong("db", 0);
    // The expiry under key db should be seven days of milliseconds past now, within one minute to
    // allow for the time start() takes.
    assertEquals(System.currentTimeMillis() + 7 * 86400000L, expiry, 60000);
    assertTrue(game.canvas.trialMode);
    Image screen = Image.createImage(320, 240);
    synchronized (game.canvas) {
      game.canvas.paint(screen.getGraphics());
    }
    // Reads the 20 pixel rows from y 210 and looks for any black pixel, ignoring alpha, as the
    // sign that the status line was painted there.
    int[] line = new int[320 * 20];
    screen.getRGB(line, 0, 320, 0, 210, 320, 20);
    boolean drawn = false;
    for (int i = 0; i < line.length; i++) {
      drawn |= (line[i] & 0xffffff) == 0;
    }
    assertTrue("trial status drawn under the menu", drawn);
    game.midlet.quit();
    // After a restart the trial shows 6 days remaining, one less than the seven written at the
    // first start.
    assertEquals("(2)Trial Version 6 days remaining.", GameDriver.restart().canvas.statusMessage);
  }

  @Test
  public void gameplayModeMenuStartsEachModeAndGoesBack() throws Exception {
    GameDriver game = GameDriver.start();
    // Each mode's starting level and colour count. Index 4 of the mode menu is Back, which is
    // checked after the loop.
    int[][] sizes = {{12, 3}, {25, 3}, {12, 6}, {25, 6}};
    for (int mode = 0; mode < 4; mode++) {
      choose(game, mode);
      assertEquals(1, game.canvas.modePlay);
      assertTrue(game.canvas.start_cursor_move);
      assertEquals(mode, game.canvas.model.gameMode);
      assertEquals(sizes[mode][0], game.canvas.cellData.level);
      assertEquals(sizes[mode][1], game.canvas.cellData.colorCount);
      assertEquals("full board", 144, bubbles(game));
      game.command("End Game");
      assertEquals(0, game.canvas.modePlay);
    }
    choose(game, 4);
    assertEquals("(Back)", 0, game.canvas.modePlay);
  }

  @Test
  public void poppingScoresDropsClosesColumnsAndBringsNewOnes() throws Exception {
    GameDriver game = play(1);
    // Rows 0 to 9 start with 3, and rows 10 and 11 start with "3212123" and "3121213". Column 0
    // becomes twelve 3s, column 6 gets a pair of 3s in its bottom two rows, and no other 3 touches
    // either group.
    game.board(checker("0", "3", "1", "3", "2", "3", "3", "3", "4", "3", "5", "3", "6", "3", "7", "3", "8", "3", "9", "3",
                       "10", "3212123", "11", "3121213"));
    String column1 = game.column(1);
    String column6 = game.column(6);
    // One step right from the start cell reaches column 1, whose bubble has no same-coloured
    // neighbour.
    game.press(RIGHT, FIRE);
    assertEquals("a lone bubble pops nothing", 0, game.canvas.cellData.score);
    assertEquals(column1, game.column(1));
    // Five more steps right and eleven down reach row 11 of column 6, the bottom of the pair.
    game.press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
    for (int i = 0; i < 11; i++) {
      game.press(DOWN);
    }
    game.press(FIRE);
    // Two bubbles score 4 here and twelve score 144 below, so a pop of n bubbles is expected to
    // score n times n.
    assertEquals(4, game.canvas.cellData.score);
    // Column 6 drops by two: its old top ten cells move down, and the two cells at the top become
    // empty (0).
    assertEquals("00" + column6.substring(0, 10), game.column(6));
    game.press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, FIRE);
    assertEquals(4 + 144, game.canvas.cellData.score);
    // Emptying column 0 closes the gap, so the old column 1 is now column 0. A full new column
    // arrives at column 11 and level goes from 25 to 24.
    assertEquals(column1, game.column(0));
    assertEquals(-1, game.column(11).indexOf('0'));
    assertEquals(24, game.canvas.cellData.level);
  }

  @Test
  public void toolsClearTheirCellsOnceAGame() throws Exception {
    GameDriver game = play(0);
    // Row 0 becomes "121212121233", with a pair of 3s at its right end.
    game.board(checker("0", "1212121212" + "33"));
    for (int i = 0; i < 11; i++) {
      game.press(DOWN);
    }
    // One DOWN past row 11 opens the toolbar instead of moving the cursor.
    game.press(DOWN);
    assertTrue("toolbar opens below the bottom row", game.canvas.menuTool.active);
    game.press(FIRE, FIRE);
    // Acid is expected to remove exactly one bubble.
    assertEquals("Acid", 143, bubbles(game));
    game.press(DOWN, FIRE);
    // Choosing Acid again does nothing, and lastIndex -1 means no tool is open.
    assertEquals("Acid once a game", -1, game.canvas.menuTool.lastIndex);
    game.press(DOWN, RIGHT, FIRE, FIRE, FIRE);
    // Firing twice on the same cell picks it and then takes the pick back.
    assertEquals("a second pick of a cell takes it back", 0, game.canvas.menuTool.pickCount);
    game.press(FIRE, RIGHT, FIRE, RIGHT, FIRE, LEFT, LEFT, FIRE);
    assertTrue("taking back the first of three keeps the other two",
        game.canvas.menuTool.pickCount == 2 && game.canvas.menuTool.pickCols[0] != game.canvas.menuTool.pickCols[1]);
    game.press(RIGHT, RIGHT, RIGHT, FIRE);
    assertEquals(143, bubbles(game));
    game.press(RIGHT, FIRE);
    // Fire is expected to take four bubbles (143 to 139), and Bomb below takes five more (to 134).
    assertEquals("Fire", 139, bubbles(game));
    game.press(DOWN, RIGHT, RIGHT, FIRE, UP, UP, UP, UP, UP, FIRE);
    assertEquals("Bomb", 134, bubbles(game));
    for (int i = 0; i < 6; i++) {
      game.press(DOWN);
    }
    game.press(DOWN, FIRE);
    // With all three tools used, opening the toolbar and firing leaves no tool open.
    assertEquals(-1, game.canvas.menuTool.lastIndex);
    assertTrue(game.canvas.menuTool.used[0] && game.canvas.menuTool.used[1] && game.canvas.menuTool.used[2]);
  }

  @Test
  public void gameOverAsksForTheHiScoreNameAndReplaysTheSameBoard() throws Exception {
    GameDriver game = play(0);
    // The dealt columns are kept before board() replaces them, to compare with the replay at the
    // end.
    String[] first = new String[12];
    for (int c = 0; c < 12; c++) {
      first[c] = game.column(c);
    }
    String[] rows = checker();
    for (int r = 0; r < 12; r++) {
      // Columns 0 and 1 become all 3s, one group of 24 that scores 24 times 24 = 576, and the game
      // is expected to end right after.
      rows[r] = "33" + rows[r].substring(2);
    }
    game.board(rows);
    game.press(FIRE);
    assertEquals(576, game.canvas.cellData.score);
    assertTrue(game.canvas.gameOver);
    game.press(DOWN);
    // modePlay 7 is the game over screen, where the registration form asks for the hi score name.
    assertEquals(7, game.canvas.modePlay);
    assertTrue(game.current() instanceof RegistrationForm);
    // A name of only spaces is stored as "Player Name", at index 4, the last place of table 0.
    game.form("  ", "OK");
    HighScoreTable table = game.canvas.model.tables[0];
    assertEquals("Player Name", table.names[4]);
    assertEquals(576, table.scores[4]);
    // The record keys each entry by table index, field and place.
    assertTrue(stored().indexOf("0_hi_name4=Player Name::0_hi_score4=576::") >= 0);
    // FIRE replays the game, and every column must match the board dealt at the start.
    game.press(FIRE);
    assertEquals(1, game.canvas.modePlay);
    for (int c = 0; c < 12; c++) {
      assertEquals(first[c], game.column(c));
    }
  }

  @Test
  public void saveGameFromGameOverListsItInTheSavedGames() throws Exception {
    GameDriver game = play(0);
    // The seed is read before board() so it can be matched with the saved entry's savedAt.
    long seed = game.canvas.cellData.seed;
    game.board(checker());
    // On the plain checker board FIRE pops nothing, and DOWN brings the game over screen.
    game.press(FIRE, DOWN);
    assertEquals(7, game.canvas.modePlay);
    game.press(DOWN, FIRE);
    game.form("My Game", "OK");
    // Entry 4 of the main menu shows the tables, and RIGHT moves to slot 1, the saved games.
    game.menu(4);
    game.press(RIGHT);
    assertEquals(1, game.canvas.model.selectedSlot);
    assertEquals("My Game", game.canvas.model.tables[1].names[0]);
    assertEquals(seed, game.canvas.model.tables[1].savedAt[0]);
    assertTrue(stored().indexOf("1_hi_name0=My Game::") >= 0);
  }

  @Test
  public void inGameCommandsAndARestoredSavedGame() throws Exception {
    GameDriver game = play(1);
    String[] rows = checker();
    for (int r = 0; r < 12; r++) {
      rows[r] = "3" + rows[r].substring(1);
    }
    game.board(rows);
    game.command("Back to Main Menu");
    assertEquals(0, game.canvas.modePlay);
    game.menu(0);
    // Back to Main Menu keeps the game, so Play Game goes on with it instead of opening the mode
    // menu.
    assertEquals("the same game goes on", 1, game.canvas.modePlay);
    for (int i = 0; i < 11; i++) {
      game.press(DOWN);
    }
    // FIRE pops column 0 for 144. DOWN opens the toolbar and the two FIREs use Acid, which the
    // restore must remember in used[0].
    game.press(FIRE, DOWN, FIRE, FIRE);
    String[] columns = new String[12];
    for (int c = 0; c < 12; c++) {
      columns[c] = game.column(c);
    }
    long seed = game.canvas.cellData.seed;
    assertEquals("a new column came in", 24, game.canvas.cellData.level);
    // Level went from 25 to 24 for the new column. Both level and the generator count must survive
    // the save.
    assertEquals(12, game.canvas.cellData.randomCalls);
    game.command("Save Game and Exit");
    assertNull(MIDletBridge.getMIDletContext(game.midlet));

    // restart() runs on the saved record, so board, score, seed, level, generator count, used
    // tools and cursor row must all come back.
    game = GameDriver.restart();
    for (int c = 0; c < 12; c++) {
      assertEquals(columns[c], game.column(c));
    }
    assertEquals(144, game.canvas.cellData.score);
    assertEquals(seed, game.canvas.cellData.seed);
    assertEquals(24, game.canvas.cellData.level);
    assertEquals(12, game.canvas.cellData.randomCalls);
    assertTrue(game.canvas.menuTool.used[0]);
    assertEquals(11, game.canvas.cursorRow);
    game.menu(0);
    assertEquals(1, game.canvas.modePlay);
    game.command("End Game");
    game.menu(0);
    // After End Game, Play Game shows the mode menu rather than a board.
    assertFalse("End Game leaves the board for the mode menu", game.canvas.start_cursor_move);
  }

  @Test
  public void optionsChangeAndAreKeptAndTrialLockedOnesAskToRegister() throws Exception {
    GameDriver game = GameDriver.start();
    game.menu(1);
    game.press(FIRE);
    assertEquals("Feature Locked in Trial Version-Buy Now!", ((RegistrationForm) game.current()).infoText.getLabel());
    game.form(null, "Cancel");
    game.menu(1);
    // The fourth entry, Sound Volume, is locked for FIRE as well, and Cancel must leave sound on.
    game.press(DOWN, DOWN, DOWN, FIRE);
    assertTrue("Sound Volume", game.current() instanceof RegistrationForm);
    game.form(null, "Cancel");
    assertTrue(game.canvas.model.soundEnabled);
    game.menu(1);
    // The second and third entries toggle, LEFT on the fourth lowers the volume to 90, and FIRE on
    // the fifth returns to the main menu.
    game.press(DOWN, FIRE, DOWN, FIRE, DOWN, LEFT, DOWN, FIRE);
    assertEquals(0, game.canvas.modePlay);
    String settings = stored();
    assertTrue(settings.indexOf("volume=90::") >= 0);
    // softkeyexit=0 and drawstyle=1 come back after the restart as arrowControls false and
    // plainStyle true.
    assertTrue(settings.indexOf("softkeyexit=0::") >= 0);
    assertTrue(settings.indexOf("drawstyle=1::") >= 0);
    game.midlet.quit();
    ScoreStore kept = GameDriver.restart().canvas.model;
    assertEquals(90, kept.volume);
    assertFalse(kept.arrowControls);
    assertTrue(kept.plainStyle);
  }

  @Test
  public void hiScoreTablesPageAndReplayIsTrialLocked() throws Exception {
    GameDriver game = GameDriver.start();
    game.menu(4);
    assertEquals(4, game.canvas.modePlay);
    game.press(RIGHT);
    assertEquals(1, game.canvas.model.selectedSlot);
    game.press(LEFT, LEFT);
    // LEFT from slot 0 wraps around to slot 7.
    assertEquals(7, game.canvas.model.selectedSlot);
    synchronized (game.canvas) {
      game.canvas.paint(Image.createImage(320, 240).getGraphics());
    }
    game.press(DOWN, FIRE);
    // Replaying an entry is locked in the trial, so the form opens while modePlay stays 4.
    assertTrue(game.current() instanceof RegistrationForm);
    assertEquals(4, game.canvas.modePlay);
    game.form(null, "Cancel");
    game.menu(4);
    game.press(FIRE);
    assertEquals("(Back)", 0, game.canvas.modePlay);
  }

  @Test
  public void registrationRefusesAWrongKeyAndEndsTheTrial() throws Exception {
    GameDriver game = GameDriver.start();
    game.menu(2);
    // An empty key is neither accepted nor counted as wrong: the trial does not expire and no
    // player name is set.
    game.form("", "OK");
    assertFalse(game.canvas.expired);
    assertEquals("", game.canvas.model.playerName);
    game.menu(2);
    game.form(null, "Cancel");
    assertSame(game.canvas, game.current());
    assertEquals(0, game.canvas.modePlay);
    game.menu(2);
    // A wrong key ends the trial at once, and both exp=1 and the key are written.
    game.form("12345", "OK");
    assertTrue(game.canvas.trialMode);
    assertTrue(game.canvas.expired);
    assertTrue(stored().indexOf("exp=1::") >= 0);
    assertTrue(stored().indexOf("regcode=12345::") >= 0);
  }

  @Test
  public void helpShowsAndOkReturnsToTheMenu() throws Exception {
    GameDriver game = GameDriver.start();
    game.menu(3);
    assertTrue(game.current() instanceof SupportForm);
    game.form(null, "OK");
    assertSame(game.canvas, game.current());
    assertEquals(0, game.canvas.modePlay);
  }

  @Test
  public void anExpiredTrialForcesRegistrationFromEveryEntryButExit() throws Exception {
    GameDriver game = GameDriver.start();
    long now = System.currentTimeMillis();
    // Overwrites the record with a trial end one day ago and a last run two days ago, then
    // restarts on it.
    AppInfo.saveRecord("db=" + (now - 86400000L) + "::lastrun=" + (now - 2 * 86400000L) + "::");
    game.midlet.quit();
    game = GameDriver.restart();
    assertEquals("(1)Trial Version Expired. Please buy now.", game.canvas.statusMessage);
    // Entries 0 to 4 each force the registration form, and only Exit, entry 5, still works.
    for (int entry = 0; entry < 5; entry++) {
      game.menu(entry);
      assertTrue("entry " + entry, game.current() instanceof RegistrationForm);
      game.form(null, "Cancel");
    }
    game.menu(5);
    assertNull(MIDletBridge.getMIDletContext(game.midlet));
  }

  @Test
  public void soundsAreOfferedInOrderAndUnsupportedOnesDoNotStopTheGame() throws Exception {
    GameDriver game = play(0);
    DataSource[] sounds = Sounds.getSounds();
    String[] loaded = game.canvas.loadedItems;
    String[] unloaded = game.canvas.unloadedItems;
    // Each sound lands in exactly one of the two lists, and the walk checks that each list keeps
    // the order of getSounds().
    assertEquals(sounds.length, loaded.length + unloaded.length);
    int l = 0;
    int u = 0;
    for (int i = 0; i < sounds.length; i++) {
      String desc = sounds[i].getPath() + " [" + sounds[i].getLabel() + "]";
      if (l < loaded.length && loaded[l].equals(desc)) {
        l++;
      } else {
        assertEquals(desc, unloaded[u++]);
      }
    }
    // The WAV sound fails to load here, yet the game still plays and a pop of two scores 4.
    assertEquals("/hit.wav [audio/wav]", unloaded[0]);
    game.board(checker("0", "33"));
    game.press(FIRE);
    assertEquals(4, game.canvas.cellData.score);
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    GameDriver game = GameDriver.start();
    // UP from the first entry wraps around to Exit, the last entry.
    game.press(UP, FIRE);
    assertNull(MIDletBridge.getMIDletContext(game.midlet));
  }
}
