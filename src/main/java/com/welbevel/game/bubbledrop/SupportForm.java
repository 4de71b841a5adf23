/*
 * Shows instructions and support text, and acts as a registration screen that only displays
 * information. checkRegistration and showRegistration record the calling canvas, rewrite the
 * support text, remember the current screen and show the form. Any command then sends the canvas
 * back to its menu and restores that screen. promptForName does nothing.
 */
package com.welbevel.game.bubbledrop;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final class SupportForm extends Form implements CommandListener, KeyEntryListener {

  SupportForm(BubbleDropGameMidlet m, String title) {
    super("Bubble Drop");
    midlet = m;
    // The support text set here is the default that checkRegistration and showRegistration later
    // replace.
    supportText = new StringItem("Bubble Drop Support", "Bubble Drop v0.1" +
                                 "b\rTo purchase registration key " +
                                 " visit:\r http://www.handango.com " +
                                 "\rFor more help, or support, send e-mail to: \rsupport@games.example\r OR visit:\r http://www.games.example" +
                                 "\n\n We love to hear from you. All users; even un-registered users can MAIL-US or VISIT OUR SITE-- -" +
                                 " tell us what you like and what you hate and what features you want.\r" +
                                 "\rGifts, free-software and sneak previews and and free trials of upcoming games to folks who we hear from.\r" +
                                 "\r Come, share ideas, feature-requests and suggestions with us and other users...\r\r");

    // Instructions are appended before the support text, so they appear first. The scoring they
    // describe is n x n for n removed cells, so 4 cells give 16 points.
    instructionsText = new StringItem("Bubble Drop Instructions", "\r(1) Goal: Use the Arrow Keys to select a bubble and press [Fire] to remove groups of same colored bubbles.\r" +
                                      "\r(2) Scoring: If you remove 'n' cells, your score increases by (n x n) points.\r" +
                                      "So...\r 2 Cells: 2 x 2 = 4 points\r 3 Cells: 3 x 3 = 9 points\r 4 Cells: 4 x 4 = 16 Points\r 5 Cells: 5 x 5 = 25 Points\r... and so on. get the idea ?\r" +
                                      "\r(3) Tools... tools add a new twist to the classic gameplay; and here's what the tools do:\r" +
                                      "\r(a) Acid - Dissolves 1 bubble" +
                                      "\r\r(b) Fire - Burns 4 bubbles- select 4 bubbles; and whoosh!!!" +
                                      "\r\r(c) Bomb - Removes 5 bubbles. Explodes and destroys the curent cell and all neighbouring bubbles" +
                                      "\r\rHow to use tools ?\r" +
                                      "\rmove cross to bottom row- and then press [down] key- to enter toolbar menu;  use [left] and [right] to select tool and press [fire] to use selected tool.\r" +
                                      "\rthe 'L:' on top of your screen shows lines remaining or " + "12" + " if all remaining lines are already on screen.\r" +
                                      "\r");


    append(instructionsText);

    append(supportText);

    addCommand(okCommand);
    addCommand(cancelCommand);
    setCommandListener(this);
  }

  /**
   * OK and Cancel act alike. game is set only by checkRegistration or showRegistration, so one of
   * them has to run before any command arrives.
   */
  public final void commandAction(Command c, Displayable d) {
    game.resetToMenu();
    Display.getDisplay(midlet).setCurrent(previous);
  }

  /**
   * Naming requests are ignored and the form is not shown.
   */
  public final void promptForName(BubbleDropCanvas game, String defaultName, int type) {}


  /**
   * Adds a diagnostic suffix to the support text. With imei "X", regFileData "K" and generatedKey
   * "G" it reads ":imei:X:regkey:K:genkey:G"; without regFileData it reads ":X:genkey:G". A null
   * field is rendered as "null" by string concatenation.
   */
  public final void checkRegistration(boolean featureLocked, BubbleDropCanvas g, String regFileData) {
    game = g;
    supportText.setLabel("Bubble Drop Registration");
    // Any exception from the text or field updates is swallowed, so the form is still shown.
    try {
      supportText.setText("Bubble Drop v0.1" +
                          "b\rTo purchase registration key " +
                          " visit:\r http://www.handango.com " +
                          "\rFor more help, or support, send e-mail to: \rsupport@games.example\r OR visit:\r http://www.games.example" +
                          "\n\n We love to hear from you. All users; even un-registered users can MAIL-US or VISIT OUR SITE-- -" +
                          " tell us what you like and what you hate and what features you want.\r" +
                          "\rGifts, free-software and sneak previews and and free trials of upcoming games to folks who we hear from.\r" +
                          "\r Come, share ideas, feature-requests and suggestions with us and other users...\r\r" +
                          ((regFileData != null) ? ":imei:" + imei + ':' + "regkey:" + regFileData : ":" + imei) + ':' + "genkey:" + generatedKey);
      keyField.setString("");
      keyField.setLabel("3-Enter Registration Key:");
    } catch (Exception ig) {}
    // Captured before the switch, so commandAction can return to this screen.
    previous = Display.getDisplay(midlet).getCurrent();
    Display.getDisplay(midlet).setCurrent(this);
  }

  /**
   * Restores the plain support text without the diagnostic suffix and leaves keyField untouched.
   */
  public final void showRegistration(BubbleDropCanvas g) {
    game = g;
    supportText.setLabel("Bubble Drop Registration");
    supportText.setText("Bubble Drop v0.1" +
                        "b\rTo purchase registration key " +
                        " visit:\r http://www.handango.com " +
                        "\rFor more help, or support, send e-mail to: \rsupport@games.example\r OR visit:\r http://www.games.example" +
                        "\n\n We love to hear from you. All users; even un-registered users can MAIL-US or VISIT OUR SITE-- -" +
                        " tell us what you like and what you hate and what features you want.\r" +
                        "\rGifts, free-software and sneak previews and and free trials of upcoming games to folks who we hear from.\r" +
                        "\r Come, share ideas, feature-requests and suggestions with us and other users...\r\r");
    previous = Display.getDisplay(midlet).getCurrent();
    Display.getDisplay(midlet).setCurrent(this);
  }

  StringItem supportText;
  StringItem instructionsText;
  private TextField keyField;
  /**
   * Shown after "genkey:" in checkRegistration.
   */
  String generatedKey;
  /**
   * Shown after ":imei:" or ":" in checkRegistration.
   */
  String imei;

  private final BubbleDropGameMidlet midlet;
  private static final Command okCommand = new Command("OK", Command.OK, 1);
  private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
  /**
   * The canvas told to return to its menu when a command arrives.
   */
  BubbleDropCanvas game;
  /**
   * The screen commandAction restores.
   */
  Displayable previous;
}
