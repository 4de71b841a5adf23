/*
 * Lets the canvas ask a form for a name or a registration key.
 */
package com.welbevel.game.bubbledrop;

interface KeyEntryListener {
  void promptForName(BubbleDropCanvas game, String defaultName, int type);

  void checkRegistration(boolean featureLocked, BubbleDropCanvas g, String s);

  void showRegistration(BubbleDropCanvas g);
}
