package com.welbevel.game.bubbledrop;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Sound effects on the Mobile Media API: one Player a sound, by the index it was loaded at.
final class SoundPlayer {

  SoundPlayer(BubbleDropGameMidlet midlet, int soundSupport) {}

  // Creates the player for the next index; a sound the device cannot create
  // or play ends as MediaException, and its index stays silent.
  final void load(DataSource source) throws MediaException {
    // The slot is added before anything can fail, so each sound keeps the index of its load order;
    // a failed load leaves null there, and play skips it.
    players.addElement(null);
    InputStream stream = null;
    Player player = null;
    try {
      stream = source.openStream();
      player = Manager.createPlayer(stream, source.getLabel());
      if (player == null) {
        throw new MediaException("no player for " + source.getLabel());
      }
      player.realize();
      player.prefetch();
    } catch (Exception e) {
      release(player, stream);
      // Callers see only MediaException; any other failure is wrapped with its text after the
      // stream and player are released.
      throw e instanceof MediaException ? (MediaException) e : new MediaException(e.toString());
    }
    // Fills the slot added at the start. It is still the last one because a load adds only one
    // slot.
    players.setElementAt(player, players.size() - 1);
    applyVolume(player);
  }

  final void play(int index) throws MediaException {
    Player player = (Player) players.elementAt(index);
    if (player != null) {
      player.stop();
      // Rewinds so a repeated sound starts from the beginning instead of resuming where it
      // stopped.
      player.setMediaTime(0);
      player.start();
    }
  }

  // volume: 0 to 100
  final void setVolume(int volume) {
    // Kept so players loaded later get the same level in load.
    this.volume = volume;
    for (int i = 0; i < players.size(); i++) {
      if (players.elementAt(i) != null) {
        applyVolume((Player) players.elementAt(i));
      }
    }
  }

  // Lets the players go when the game ends
  final void close() {
    for (int i = 0; i < players.size(); i++) {
      if (players.elementAt(i) != null) {
        ((Player) players.elementAt(i)).close();
      }
    }
    // After close every index is gone, and play on an old index throws from Vector.elementAt.
    players.removeAllElements();
  }

  // Frees what a failed load opened
  private static void release(Player player, InputStream stream) {
    if (player != null) {
      player.close();
    }
    try {
      if (stream != null) {
        stream.close();
      }
    } catch (IOException e) {}
  }

  private void applyVolume(Player player) {
    VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
    if (control != null) {
      control.setLevel(volume);
    }
  }

  private Vector players = new Vector();
  /**
   * Full level until setVolume is called.
   */
  private int volume = 100;
}
