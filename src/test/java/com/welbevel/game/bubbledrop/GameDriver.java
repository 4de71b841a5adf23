package com.welbevel.game.bubbledrop;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator's headless host and drives it as a user would:
// keys into the canvas, commands from the screen's command list, text into the forms.
final class GameDriver {
  /**
   * Key codes the canvas reads as the arrows and fire.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

  BubbleDropGameMidlet midlet;
  BubbleDropCanvas canvas;

  // The MIDlet started as MicroEmulator starts it, on an empty record store
  static GameDriver start() throws Exception {
    // Clears the file-backed record store, so each start is a first launch.
    File[] records = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
    for (int i = 0; records != null && i < records.length; i++) {
      records[i].delete();
    }
    return restart();
  }

  // Started again, on the record store the last run left behind
  static GameDriver restart() throws Exception {
    // File-backed storage lets restart read what the previous run wrote. The system class loader
    // lets the test see the MIDlet's classes as its own types.
    Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", BubbleDropGameMidlet.class.getName()});
    return new GameDriver((BubbleDropGameMidlet) MIDletBridge.getCurrentMIDlet());
  }

  private GameDriver(BubbleDropGameMidlet midlet) throws Exception {
    this.midlet = midlet;
    long end = System.currentTimeMillis() + 5000;
    // Polls every 10 ms, for up to five seconds, until the canvas is shown and its images have
    // loaded.
    while (!(current() instanceof BubbleDropCanvas) || !((BubbleDropCanvas) current()).imagesLoaded) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the game did not show its canvas");
      }
      Thread.sleep(10);
    }
    canvas = (BubbleDropCanvas) current();
  }

  Displayable current() throws Exception {
    sync();
    return Display.getDisplay(midlet).getCurrent();
  }

  // Waits for the emulator's thread to handle what is queued (screen changes, paints)
  void sync() throws Exception {
    // After the MIDlet ends, a queued callSerially would never run.
    if (MIDletBridge.getMIDletContext(midlet) == null) {
      return; // the MIDlet has ended
    }
    final Object done = new Object();
    final boolean[] ran = {false};
    // The lock is taken before queuing, so the notify cannot happen before the wait. The flag
    // guards against waking early.
    synchronized (done) {
      Display.getDisplay(midlet).callSerially(new Runnable() {
        public void run() {
          synchronized (done) {
            ran[0] = true;
            done.notifyAll();
          }
        }
      });
      while (!ran[0]) {
        done.wait(5000);
      }
    }
  }

  // The canvas paints on the emulator's thread under its own lock; take it too
  void press(int... keys) throws Exception {
    // Holding the canvas lock keeps a paint from seeing a half-handled key.
    synchronized (canvas) {
      for (int key : keys) {
        canvas.keyPressed(key);
      }
    }
    sync();
  }

  // Moves down to entry n of the menu on screen and fires (main menu: 0 Play Game ... 5 Exit)
  void menu(int n) throws Exception {
    for (int i = 0; i < n; i++) {
      press(DOWN);
    }
    press(FIRE);
  }

  void command(String label) throws Exception {
    choose(canvas, label);
  }

  // Types text into the form on screen and chooses the command with this label
  void form(String text, String label) throws Exception {
    Form form = (Form) current();
    // The form's text field is its item 1.
    if (text != null) {
      ((TextField) form.get(1)).setString(text);
    }
    choose(form, label);
  }

  private void choose(Displayable screen, String label) throws Exception {
    // getCommands is not public, so it is reached through reflection.
    Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
    getCommands.setAccessible(true);
    Vector commands = (Vector) getCommands.invoke(screen);
    for (int i = 0; i < commands.size(); i++) {
      Command c = (Command) commands.elementAt(i);
      if (c.getLabel().equals(label)) {
        // Takes the same lock as press, since the handler changes state the canvas paints.
        synchronized (canvas) {
          ((CommandListener) screen).commandAction(c, screen);
        }
        sync();
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + screen);
  }

  // Lays out the board: rows of colour digits, top row first
  void board(String... rows) {
    synchronized (canvas) {
      for (int r = 0; r < rows.length; r++) {
        for (int c = 0; c < rows[r].length(); c++) {
          // Each digit becomes a colour, with 0 meaning empty. Cells past a short row keep their
          // values.
          canvas.cellData.grid[r][c] = rows[r].charAt(c) - '0';
        }
      }
    }
  }

  String column(int col) {
    StringBuffer s = new StringBuffer();
    // One digit for each row, top to bottom.
    for (int r = 0; r < canvas.cellData.rows; r++) {
      s.append(canvas.cellData.grid[r][col]);
    }
    return s.toString();
  }

  static String stored() {
    return AppInfo.loadRecord();
  }
}
