/*
 * One form serves three purposes, chosen by mode: naming a high score (0), naming a saved game
 * (1), and entering a registration key (3). Each entry method points listener at the calling
 * canvas, relabels the fields, remembers the current screen and shows the form. commandAction then
 * passes the entered text, or null on Cancel, back to the canvas and returns to the remembered
 * screen. The expected key is computed from imei with Evaluator and compared with the key the
 * caller supplies.
 */
package com.welbevel.game.bubbledrop;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final class RegistrationForm extends Form implements CommandListener, KeyEntryListener {

  /**
   * The title is fixed. The info text and a 40-character field labeled lbl show until an entry
   * method relabels them.
   */
  RegistrationForm(BubbleDropGameMidlet m, String title, String name, String lbl) {
    super("Bubble Drop");
    midlet = m;
    nameField = new TextField(lbl, name, 40, TextField.ANY );
    infoText = new StringItem("Bubble Drop Registration", "Bubble Drop v0.1" +
                              "b\rVisit http://www.handango.com to purchase Bubble Drop and receive registration code by email\r");

    append(infoText);
    append(nameField);

    addCommand(okCommand);
    addCommand(cancelCommand);
    setCommandListener(this);

  }

  /**
   * Fills result, which commandAction compares with the key in mode 3, and imei, which
   * checkRegistration evaluates and displays.
   */
  private void computeKey() {
    String value;
    imei = null;
    if (imei == null) {
      value = "";
      imei = " ERROR:Incompatible Device detected.\rFor help, Please send a e-mail with device details to:\r support@games.example\r";
    } else {
      String key = "i 0 == 223 * key + c 2 * +";
      value = Evaluator.evaluate(imei, key);
    }
    result = value;
  }

  public final void commandAction(Command c, Displayable d) {
    String key = "";
    // After a successful registration, OK reports null just as Cancel does.
    if (c == okCommand) {
      key = nameField.getString();
      if (registered) {
        key = null;
      }
    } else if (c == cancelCommand) {
      key = null;
    }
    // In the naming modes a blank or all-space name becomes the default passed to promptForName.
    // The null from Cancel stays null.
    if (mode == 0 || mode == 1) {
      if (key != null && key.trim().length() == 0) {
        key = defaultName;
      }
    }
    // Modes 0 and 1 report the text with their mode, mode 3 hands the key to registerCode, and any
    // other mode notifies no one.
    switch (mode) {
      case 0:
        listener.onTextEntered(key, mode);
        break;
      case 1:
        listener.onTextEntered(key, mode);
        break;
      case 3:
        if (result.equals(key)) {
          listener.registerCode(key);
        } else {
          listener.registerCode(key);
        }
        break;
    }
    // previous is captured by each entry method before it shows the form, so the user goes back to
    // the screen they came from.
    Display.getDisplay(midlet).setCurrent(previous);
  }

  public final void promptForName(BubbleDropCanvas game, String defaultName, int type) {
    mode = type;
    // Names are limited to 14 characters, fewer than the 40 the field was created with.
    nameField.setMaxSize(14);
    this.defaultName = defaultName;
    if (type == 0) {
      nameField.setLabel("High Score: Enter Player Name:");
    } else if (type == 1) {
      nameField.setLabel("Enter Game Save Name:");
    }
    nameField.setString("");
    infoText.setLabel("");
    infoText.setText("");
    listener = game;
    // Captured before the switch, so commandAction can restore this screen.
    previous = Display.getDisplay(midlet).getCurrent();
    Display.getDisplay(midlet).setCurrent(this);
  }

  public final void checkRegistration(boolean locked, BubbleDropCanvas g, String regKey) {
    listener = g;
    mode = 3;
    computeKey();
    infoText.setLabel((locked) ? "Feature Locked in Trial Version-Buy Now!" : "Bubble Drop Registration");
    if (imei == null) {
      imei = "null";
    }
    String key;
    // The expected key is the five-digit Evaluator result for imei. Only an exact string match
    // with regKey marks the form registered.
    key = Evaluator.evaluate(imei, "i 0 == 223 * key + c 2 * +");
    registered = false;
    if (regKey != null && regKey.equals(key)) {
      infoText.setLabel("Thank You for Registering");
      infoText.setText("Bubble Drop is already registered on this mobile device.\rFor help/support / comments; visit our website.\rhttp://www.games.example");
      nameField.setString(regKey);
      nameField.setLabel("Your Registration Key:");
      registered = true;
    }

    // When not registered, the form shows the purchase text plus imei, with an "imei:" prefix only
    // if a key was supplied, and clears the field for entry.
    if (!registered) {
      String nl = "\r";
      try {
        infoText.setText("Bubble Drop v0.1" +
                         "b\rVisit http://www.handango.com to purchase Bubble Drop and receive registration code by email\r" +
                         ((regKey != null) ? nl + "imei:" + imei + nl : nl + imei));
        nameField.setString("");
        nameField.setLabel("Enter Registration Key:");
      } catch (Exception ig) {}
    }
    previous = Display.getDisplay(midlet).getCurrent();
    Display.getDisplay(midlet).setCurrent(this);
  }

  /**
   * Shows the purchase text without checking any key and leaves mode as it was.
   */
  public final void showRegistration(BubbleDropCanvas g) {
    listener = g;
    infoText.setLabel("Bubble Drop Registration");
    infoText.setText("Bubble Drop v0.1" +
                     "b\rVisit http://www.handango.com to purchase Bubble Drop and receive registration code by email\r");
    nameField.setString("");
    nameField.setLabel("Enter Registration Key:");
    previous = Display.getDisplay(midlet).getCurrent();
    Display.getDisplay(midlet).setCurrent(this);
  }

  StringItem infoText;
  private TextField nameField;
  /**
   * 0 or 1 while naming and 3 while registering; it chooses which listener call commandAction
   * makes.
   */
  int mode;
  String result;
  String imei;
  private String defaultName = null;

  private final BubbleDropGameMidlet midlet;
  private static final Command okCommand = new Command("OK", Command.OK, 1);
  private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
  /**
   * The canvas that receives results, set by each entry method.
   */
  BubbleDropCanvas listener;
  Displayable previous;
  /**
   * Set only by a matching key in checkRegistration; while it is set, OK reports null.
   */
  boolean registered = false;
}
