/*
 * Builds the shared list of sound sources on the first request and returns the same array on every
 * later call. Entries are in a fixed order: hit wall, background, hit block, click, laser, then
 * the second hit-block and click sounds.
 */
package com.welbevel.game.bubbledrop;

final class Sounds {
  private static boolean loaded = false;

  private static DataSource[] sounds;

  public static DataSource[] getSounds() {
    // The loaded flag makes construction happen once; after that, sounds is non-null.
    if (!loaded) {
      String pathBackground = "/endgame.mp3";
      String pathHitWallSound = "/hit.wav";
      String pathClickSound = "/whoosh.wav";
      String pathHitBlockSound = "/bubble.mp3";
      DataSource dsHitWallSound = new DataSource(pathHitWallSound, "audio/wav", 0);
      DataSource dsBackground = new DataSource(pathBackground, "audio/mp3", 0);
      DataSource dsHitBlockSound = new DataSource(pathHitBlockSound, "audio/mp3", 0);
      DataSource dsClickSound = new DataSource(pathClickSound, "audio/x-wav", 0);
      DataSource dsLaserSound = new DataSource("/laser.wav", "audio/x-wav", 0);
      DataSource dsHitBlockSound2 = new DataSource("/pop1.wav", "audio/x-wav", 0);
      DataSource dsClickSound2 = new DataSource("/pop4.wav", "audio/x-wav", 0);

      // The array order, not the variable names, decides which index plays which file; index 1,
      // for example, is "/endgame.mp3".
      sounds = new DataSource[] {
        dsHitWallSound, dsBackground, dsHitBlockSound, dsClickSound, dsLaserSound, dsHitBlockSound2, dsClickSound2
      };
      loaded = true;
    }
    return sounds;
  }
}
