package com.welbevel.game.bubbledrop;

final class BubbleState {
	public static final String[] typeNames = new String[]{"Acid", "Fire", "Bomb"};
	boolean[] used;
	int[] remaining;
	int[] initialCounts;
	int selectedIndex;
	int lastIndex;
	int comboCount = 0;
	int limit;
	boolean active;
	int[] scoreSlots;
	int[] pendingSlots;

	BubbleState() {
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

		scoreSlots = new int[4];
		pendingSlots = new int[4];
	}

	final void reset() {
		comboCount = 0;
		active = false;

		for (int i = 0; i < typeNames.length; ++i) {
			used[i] = false;
		}

		selectedIndex = -1;
		lastIndex = -1;
	}
}
