/*
 * Holds one MMAPI Player and a table of 20 sound byte arrays. loadSoundData fills the table from
 * the resource "/2", with entry i taken from readEntry(i). stopPlayer stops the current player,
 * releases it and clears the reference. The muted and loaded flags are public for callers to read
 * and set.
 */
import javax.microedition.media.Player;

public final class SoundPlayer implements GameConstants {
   public static boolean muted = false;
   public static boolean loaded = false;
   private static byte[][] soundData;
   private static Player player;

   static {
      int[] channelMap = new int[]{2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
   }

   public static void stopPlayer() {
      if(player == null) {
         return;
      }

      try {
         Thread.sleep(20L);
         player.stop();
         // After stop the player is in the MMAPI PREFETCHED state, so its resources are
         // freed before closing.
         if(player.getState() == Player.PREFETCHED) {
            player.deallocate();
         }

         player.close();
         // Clearing the reference makes later calls return at the null check until a new player is
         // assigned.
         player = null;
      } catch (Exception e) {
         player.close();
         player = null;
      }

   }

   public static void setVolume(int volume) {
   }

   public static void loadSoundData() {
      try {
         soundData = new byte[20][];
         // The resource must be open before readEntry is called.
         GameCanvas.openResource("/2");

         for(int i=0; i< 20; i++){
        	 if(soundData[i] != null) continue;
             soundData[i] = GameCanvas.readEntry(i);
         }
      } catch (Exception e) {
         GameCanvas.closeResource();
         e.printStackTrace();
      }

      GameCanvas.closeResource();
   }
}
