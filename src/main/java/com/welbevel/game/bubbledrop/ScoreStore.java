/*
 * Holds the game's persistent settings and records: eight score tables plus fields for the player,
 * the saved game and the options. The constructor creates each table with its title and seed
 * multiplier. An exception during setup is swallowed, which leaves any table not yet created null.
 */
package com.welbevel.game.bubbledrop;

final class ScoreStore {
  ScoreStore() {
    try {
      for (int i = 0; i < tables.length; i++) {
        tables[i] = new HighScoreTable();
        // Even indexes are high-score tables and get player names; odd indexes are saved-game
        // tables. Indexes 0 and 4 seed 300 to 1500, indexes 2 and 6 seed 500 to 2500, and the
        // saved-game tables seed 1 to 5, so addEntry's recency ranking works on them.
        tables[i].initialize(i, tableTitles[i], (i == 0 || i == 4) ? 300 : ((i == 2 || i == 6) ? 500 : 1));
      }
      savedPickCols = new int[4];
      savedPickRows = new int[4];
      savedPickCount = 0;
      // One flag for each entry of BubbleState.typeNames.
      savedToolsUsed = new boolean[BubbleState.typeNames.length];
    } catch (Exception e) {}
  }

  long latestScoreId = -1;
  long latestSaveId = -1;
  public int savedMode = 0;
  public String playerName = "";
  int selectedSlot = 0;
  /**
   * Indexed 0 to 7 in the order of tableTitles, so each table's parity matches its title.
   */
  HighScoreTable[] tables = new HighScoreTable[8];
  public static final String[] tableTitles = {
    "High Scores (3-Col-Std)",
    "Saved Games (3-Col-Std)",
    "High Scores (3-Col-Multi)",
    "Saved Games (3-Col-Multi)",
    "High Scores (6-Col-Std)",
    "Saved Games (6-Col-Std)",
    "High Scores (6-Col-Multi)",
    "Saved Games (6-Col-Multi)"
  };
  public String statusText = "";
  boolean dirty = false;
  int savedRandomCalls = 0;
  long lastPlayTime = -1;
  public String gameState = "";
  int savedRows = -1;
  int currentLevel = -1;
  public String scoreLabel = "Hi-Score";
  public int pendingRank = -1;
  public String saveLabel = "Save";
  public long currentSaveId = -1;
  int volume = 100;
  int gameMode = 0;
  boolean arrowControls = true;
  boolean soundEnabled = true;
  boolean plainStyle = false;
  int[] savedPickCols;
  int[] savedPickRows;
  public int savedPickCount = 0;
  int savedScore = 0;
  int hoverIndex = -1;
  int selectedIndex = -1;
  boolean confirmed = false;
  boolean[] savedToolsUsed;
  boolean toolbarMode = false;
  public String hiScoreName = "";
  public int hiScore = 0;
  public String lastMessage = "";
}
