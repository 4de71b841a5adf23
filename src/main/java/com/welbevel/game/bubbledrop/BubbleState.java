/*
 * Per-type bubble state for the three kinds in typeNames: used flags, remaining counts seeded from
 * initialCounts, selection indices and a four-slot buffer of picked columns and rows.
 */
package com.welbevel.game.bubbledrop;

final class BubbleState {
	public static final String[] typeNames = new String[]{"Acid", "Fire", "Bomb"};
	boolean[] used;
	int[] remaining;
	int[] initialCounts;
	int selectedIndex;
	int lastIndex;
	int pickCount = 0;
	int limit;
	boolean active;
	int[] pickCols;
	int[] pickRows;

	BubbleState() {
		// Counts line up by index with typeNames, so this array needs at least that many entries
		// or the loop below fails.
		initialCounts = new int[]{7, 5, 3};
		selectedIndex = -1;
		lastIndex = -1;
		limit = 3;
		active = false;
		used = new boolean[typeNames.length];
		remaining = new int[typeNames.length];

		for (int i = 0; i < typeNames.length; ++i) {
			used[i] = false;
			remaining[i] = initialCounts[i];
		}

		pickCols = new int[4];
		pickRows = new int[4];
	}

	/**
	 * Clears picks, selections and used flags but leaves remaining counts unchanged.
	 */
	final void reset() {
		pickCount = 0;
		active = false;

		for (int i = 0; i < typeNames.length; ++i) {
			used[i] = false;
		}

		selectedIndex = -1;
		lastIndex = -1;
	}
}
