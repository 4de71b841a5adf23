/*
 * Keeps five ranked entries, each made of a score, a name, a save time and a line count, in
 * parallel arrays that every insertion shifts together. initialize seeds descending default
 * scores. insertSorted places a score by rank and drops the last entry, and addEntry uses it to
 * put the newest entry on top.
 */
package com.welbevel.game.bubbledrop;

public final class HighScoreTable {

  HighScoreTable() {}

  final void initialize(int tableType, String title, int multiplier) {
    this.title = title;
    scores = new int[5];
    names = new String[5];
    savedAt = new long[5];
    lines = new int[5];
    for (int i = 0; i < scores.length; i++) {
      // With multiplier 300 the seeds are 1500, 1200, 900, 600 and 300. Even table types get
      // player names, odd ones saved-game names.
      scores[i] = (scores.length - i) * multiplier;
      names[i] = (tableType % 2 == 0) ? ("Player " + (i + 1)) : ("Saved Game " + (i + 1));
      savedAt[i] = 0;
      lines[i] = 0;
    }
  }

  final boolean qualifies(int score) {
    // A score equal to the lowest entry does not qualify.
    if (score > scores[scores.length - 1]) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Every score drops by one, then the new entry takes the old top score, so order follows
   * recency: 5,4,3,2,1 becomes 4,3,2,1,0 and then 5,4,3,2,1, with the newest first and the oldest
   * pushed out.
   */
  final void addEntry(long timeStamp, int lineCount, String name) {
    for (int i = 0; i < scores.length; i++) {
      scores[i]--;
    }
    insertSorted(scores[0] + 1, timeStamp, lineCount, name);
  }

  final int insertSorted(int score, long savedTime, int lineCnt, String name) {
    int i = 0;
    // Stops at the first score not above the new one, so a tie goes above the existing equal
    // entry. -1 means the score is below all five.
    for (i = 0; i < scores.length && scores[i] > score; i++) {}
    if (i < scores.length) {
      for (int j = scores.length - 2; j >= i; j--) {
        scores[j + 1] = scores[j];
        names[j + 1] = names[j];
        savedAt[j + 1] = savedAt[j];
        lines[j + 1] = lines[j];
      }
      scores[i] = score;
      names[i] = name;
      savedAt[i] = savedTime;
      lines[i] = lineCnt;
      return i;
    }
    return -1;
  }

  int scores[];
  String names[];
  long[] savedAt;
  int[] lines;
  String title = "";
}
