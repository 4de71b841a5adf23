/*
 * Starts the game: the constructor builds the canvas with its registration and support forms,
 * startApp shows it, and quitting releases the sounds before the platform is told the application
 * is destroyed.
 */
package com.welbevel.game.bubbledrop;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class BubbleDropGameMidlet extends MIDlet {

  public BubbleDropGameMidlet() {
    screen = new BubbleDropCanvas(this, 0, new RegistrationForm(BubbleDropGameMidlet.this, "abcdefgh", "mmm", "eee"),
                                  new SupportForm(BubbleDropGameMidlet.this, "abcdefgh"));
  }

  public void startApp() {
    Displayable s;
    s = Display.getDisplay(this).getCurrent();
    // Only a fresh start has no current screen, so after a pause the user comes back to the screen
    // they were on.
    if (s == null) {
      s = screen;
    }
    Display.getDisplay(this).setCurrent(s);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    if (screen != null) {
      screen.releaseSounds();
    }
  }

  public final void quit() {
    terminate();
  }

  private void terminate() {
    // Sounds are released before notifyDestroyed, because the application may be torn down once
    // that call is made.
    destroyApp(false);
    notifyDestroyed();
  }

  public final void showError(String error) {
    Alert a = null;
    a = new Alert("Error", error, null, AlertType.ERROR);
    Display d = Display.getDisplay(this);
    // When an alert is already up, the new one is skipped so errors do not stack; after dismissal
    // the alert returns to the screen that was current.
    if (!(d.getCurrent() instanceof Alert)) {
      d.setCurrent(a, d.getCurrent());
    }
  }

  private BubbleDropCanvas screen;
}
