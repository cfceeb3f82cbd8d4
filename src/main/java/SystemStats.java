/**
 * Collects counters, two small ID sets, traffic byte totals and a report mode with a bit mask. It
 * then turns whichever game and network values the mask selects into one string. setMode stores
 * the mode and mask and sets active. buildReport reads them together with state from other
 * classes. reset clears everything except rxBytes and txBytes and sets active back to false.
 */
public final class SystemStats {
   public static int mode = 0;
   public static int flagMask = 0;
   public static int[] counters = new int[9];
   private static int[] smallSlots = new int[3];
   private static int[] largeSlots = new int[20];
   private static boolean ready = false;
   public static boolean active = false;
   public static long rxBytes = 0L;
   public static long txBytes = 0L;

   public static void setMode(int newMode, int newMask) {
      mode = newMode;
      flagMask = newMask;
      active = true;
   }

   // Builds a comma-separated list of the values selected by flagMask.
   public static String buildReport() {
      StringBuffer buffer = new StringBuffer(150);
      // Case 1 has no break, so mode 1 reports every field from bit 1 up. Mode 2 starts at bit
      // 128. Any other mode returns an empty string. Each value is followed by a comma, so mode 1
      // with mask 3 gives "index,tag,".
      switch(mode) {
      case 1:
         if(hasFlag(1)) {
            buffer.append(Integer.toString(DefaultServers.selectedIndex)).append(",");
         }

         if(hasFlag(2)) {
            buffer.append(GameCore.clientTag).append(",");
         }

         if(hasFlag(4)) {
            buffer.append(Integer.toString(11400)).append(",");
         }

         if(hasFlag(8)) {
            buffer.append(Integer.toString(2)).append(",");
         }

         if(hasFlag(16)) {
            buffer.append(PetBattleScreen.currentServer.name).append(",");
         }

         if(hasFlag(32)) {
            buffer.append(Integer.toString(LoginScreen.modeFlag[0])).append(",");
         }

         // If the address lookup throws, this empty default is kept, so bit 64 still adds a lone
         // comma.
         String localAddress = "";

         try {
            localAddress = GameCore.network.connection.socket.getLocalAddress();
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if(hasFlag(64)) {
               buffer.append(localAddress).append(",");
            }

         }
      // Mode 1 falls through to this case and continues with the mode 2 fields.
      case 2:
         if(hasFlag(128)) {
            buffer.append(LoginScreen.userName).append(",");
         }

         if(hasFlag(256)) {
            // With no player nothing is appended here and for flags 32768 to 131072, not even the
            // comma, so later fields shift left.
            buffer.append(GameCore.player == null?"":GameCore.player.x + ",");
         }

         if(hasFlag(512)) {
            buffer.append(StringUtil.format(GameCanvas.getStatusValue())).append(",");
         }

         if(hasFlag(1024)) {
            buffer.append(Integer.toString(PlayerStats.get(0))).append(",");
         }

         if(hasFlag(2048)) {
            buffer.append(Integer.toString(PlayerStats.get(3))).append(",");
         }

         if(hasFlag(4096)) {
            buffer.append(Integer.toString(PlayerStats.get(5))).append(",");
         }

         if(hasFlag(8192)) {
            buffer.append(Integer.toString(PlayerStats.get(4))).append(",");
         }

         if(hasFlag(16384)) {
            buffer.append(Integer.toString(PlayerStats.get(6))).append(",");
         }

         if(hasFlag(32768)) {
            buffer.append(GameCore.player == null?"":GameCore.player.y + ",");
         }

         if(hasFlag(65536)) {
            buffer.append(GameCore.player == null?"":GameCore.player.level + ",");
         }

         if(hasFlag(131072)) {
            buffer.append(GameCore.player == null?"":GameCore.player.exp + ",");
         }

         if(hasFlag(262144)) {
            buffer.append(Integer.toString(counters[0])).append(",");
         }

         if(hasFlag(524288)) {
            buffer.append(Integer.toString(counters[1])).append(",");
         }

         if(hasFlag(1048576)) {
            buffer.append(Integer.toString(counters[2])).append(",");
         }

         if(hasFlag(2097152)) {
            buffer.append(Integer.toString(counters[3])).append(",");
         }

         if(hasFlag(4194304)) {
            buffer.append(Integer.toString(counters[5])).append(",");
         }

         if(hasFlag(8388608)) {
            buffer.append(Integer.toString(counters[7])).append(",");
         }

         if(hasFlag(16777216)) {
            buffer.append(Integer.toString(counters[4])).append(",");
         }

         if(hasFlag(33554432)) {
            buffer.append(Integer.toString(counters[6])).append(",");
         }

         if(hasFlag(67108864)) {
            buffer.append(Integer.toString(counters[8])).append(",");
         }

         if(hasFlag(134217728)) {
            buffer.append(Integer.toString(GameCanvas.tickCount)).append(",");
         }

         if(hasFlag(268435456)) {
            buffer.append(Integer.toString(GameCore.clock)).append(",");
         }

         // Free memory is measured in whole kilobytes even when bit 536870912 is clear.
         long freeKb = Runtime.getRuntime().freeMemory() / 1024L;
         if(hasFlag(536870912)) {
            buffer.append(Long.toString(freeKb)).append(",");
         }

         if(hasFlag(1073741824)) {
            // Loaded images as a whole percentage of 260, truncated. For example, 130 loaded gives
            // 130*100/260 = 50.
            buffer.append(Integer.toString(ImageBank.loadedCount * 100 / 260)).append(",");
         }

         // This value is bit 31, the int sign bit. hasFlag tests it with a bitwise AND, so the
         // negative value works like any other bit.
         if(hasFlag(-2147483648)) {
            buffer.append(Long.toString(rxBytes + txBytes)).append(",");
         }
      // Case 2 falls through to here as well, so every mode returns the buffer.
      default:
         return buffer.toString();
      }
   }

   /**
    * Scans until it finds either the value or the first zero. A match leaves the slots unchanged,
    * and a zero slot receives the value. Slots only fill front to back, so {5,0,0} plus 7 gives
    * {5,7,0}, and adding 5 again changes nothing. When all three slots are full, a new value is
    * dropped. Zero means empty, so adding 0 does nothing.
    */
   public static void addSmallSlot(int value) {
      for(int slot = 0; slot < smallSlots.length && smallSlots[slot] != value; ++slot) {
         if(smallSlots[slot] == 0) {
            smallSlots[slot] = value;
            break;
         }
      }
   }

   /**
    * Counts filled entries up to the first zero. Because slots fill in order, this equals the
    * number stored, at most 3.
    */
   public static byte countSmallSlots() {
      byte count = 0;

      for(int slot = 0; slot < smallSlots.length && smallSlots[slot] != 0; ++slot) {
         ++count;
      }

      return count;
   }

   /**
    * Uses the same rules as addSmallSlot over 20 slots: duplicates and 0 are ignored, and values
    * past the last slot are dropped.
    */
   public static void addLargeSlot(int value) {
      for(int slot = 0; slot < largeSlots.length && largeSlots[slot] != value; ++slot) {
         if(largeSlots[slot] == 0) {
            largeSlots[slot] = value;
            break;
         }
      }
   }

   /**
    * Returns at most 20, which fits in a byte.
    */
   public static byte countLargeSlots() {
      byte count = 0;

      for(int slot = 0; slot < largeSlots.length && largeSlots[slot] != 0; ++slot) {
         ++count;
      }

      return count;
   }

   public static void reset() {
      mode = 0;
      flagMask = 0;

      int index;
      for(index = 0; index < counters.length; ++index) {
         counters[index] = 0;
      }

      for(index = 0; index < largeSlots.length; ++index) {
         largeSlots[index] = 0;
      }

      for(index = 0; index < smallSlots.length; ++index) {
         smallSlots[index] = 0;
      }

      active = false;
   }

   /**
    * True when any bit of flag is set in flagMask.
    */
   private static boolean hasFlag(int flag) {
      if((flagMask & flag) != 0) {
         return true;
      } else {
         return false;
      }
   }
}
