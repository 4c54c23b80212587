public abstract class InputHandler {

   static int currentLevel;
   static int keyCode;                    // code of the last applied key
   static int keyMask;                    // bitmask of all held keys
   private static boolean initialized = false;
   static int outcome;                    // nonzero makes pollFrame return true
   static boolean released;               // all keys released flag
   private static int pendingSound;       // sound queued for the next frame
   private static boolean effectsEnabled; // sound requests accepted
   private static int lastSound;          // last dispatched sound
   private static long lastSoundTime;     // timestamp of last dispatched sound
   static int viewWidth;
   static int viewCenterX;
   static int viewHeight;
   static int viewCenterY;
   private static boolean running;        // keep-alive period running
   private static long endTime;           // keep-alive period end timestamp
   private static long startTime;         // keep-alive period start timestamp

   public static void startPeriod() {
       running = true;
       startTime = Platform.currentTime();
       endTime = startTime + 3000L;
   }

   public static void throttle() {
       // Without a running period this returns at once, so it only paces the loop between
       // startPeriod and drainUntilEnd.
       if(!running) return;
       // Sleeps only when more than 50 ms of the 100 ms slot remain; at 30 ms elapsed it sleeps 70
       // ms, at 60 ms elapsed it skips the sleep.
       int remaining = (int)((startTime + 100L) - Platform.currentTime());
       if(remaining > 50) {
           Platform.sleepMillis(remaining);
       }
       Platform.flushPending();
       // Resetting the slot start here measures the next 100 ms slot from this flush, not from the
       // previous slot start.
       startTime = Platform.currentTime();
   }

   /**
    * Stops throttling, then keeps flushing every 100 ms until the 3000 ms set by startPeriod have
    * passed since the period began.
    */
   public static void drainUntilEnd() {
       running = false;
       long now = Platform.currentTime();
       while(now < endTime) {
           Platform.sleepMillis(100);
           now = Platform.currentTime();
           Platform.flushPending();
       }
   }

   /**
    * Key 15 releases everything and key 14 adds the 256 bit without clearing other held bits; any
    * other key sets keyCode and ORs in its keyBit.
    */
   public final void applyKey(int key) {
       if(key == 15) {
           released = true;
           keyCode = 0;
           keyMask = 0;
           return;
       }
       if(key == 14) {
           keyCode = 256;
           keyMask |= 256;
           return;
       }
       switch(key) {
           case 1:
               keyCode = 512;
               break;
           case 2:
               keyCode = 40;
               break;
           case 3:
           case 17:
               keyCode = 32;
               break;
           case 4:
               keyCode = 48;
               break;
           case 5:
           case 19:
               keyCode = 8;
               break;
           case 6:
           case 16:
               keyCode = 2;
               break;
           case 7:
           case 20:
               keyCode = 16;
               break;
           case 8:
               keyCode = 72;
               break;
           case 9:
           case 18:
               keyCode = 64;
               break;
           case 10:
               keyCode = 80;
               break;
           default:
               keyCode = 0;
               break;
       }
       // keyBit returns 0 for keys 2, 4, 8 and 10, so those set a keyCode but add nothing to
       // keyMask.
       keyMask |= keyBit(key);
   }

   public void onUpdate() {
       // does nothing by default
   }

   /**
    * Key 14 has no keyBit, so its 256 bit stays set until a key 15 or a reset.
    */
   public final void clearKey(int key) {
       keyMask &= ~keyBit(key);
   }

   private static int keyBit(int key) {
       switch(key) {
           case 1:
               return 512;
           case 2:
           case 4:
           case 8:
           case 10:
           case 11:
           case 12:
           case 13:
           default:
               return 0;
           case 3:
           case 17:
               return 32;
           case 5:
           case 19:
               return 8;
           case 6:
           case 16:
               return 2;
           case 7:
           case 20:
               return 16;
           case 9:
           case 18:
               return 64;
       }
   }

   protected static void resetKeys() {
       released = true;
       keyCode = 0;
       keyMask = 0;
   }

   protected final void reset() {
       keyCode = 0;
       keyMask = 0;
       released = false;
       lastSound = -1;
       lastSoundTime = Platform.currentTime();
       pendingSound = -1;
       // Mode 0 queues a random tune from random(1, 3) and refuses later requests; mode 1
       // starts with nothing queued and accepts requests.
       switch(KeyPoller.readSetting(2)) {
           case 0:
               pendingSound = MathUtil.random(1, 3);
               effectsEnabled = false;
               break;
           case 1:
               pendingSound = -1;
               effectsEnabled = true;
               break;
       }
   }

   /**
    * Each frame is padded to about 50 ms; a frame that already took 50 ms or more only yields.
    */
   public final boolean pollFrame() {
       // A local copy truncated to int; elapsed is the difference of two truncated values, so it
       // stays correct for short frames.
       int frameStart = (int)Platform.currentTime();
       process();
       // Once released is set, no sound is dispatched and no pacing happens, so the loop runs
       // unthrottled until reset.
       if(!released) {
           if(pendingSound > -1) {
               lastSound = pendingSound;
               lastSoundTime = Platform.currentTime();
               Scheduler.schedule(pendingSound);
               pendingSound = -1;
           }
           Platform.flushPending();
           int elapsed = (int)Platform.currentTime() - frameStart;
           int waitTime = 50 - elapsed;
           if(waitTime > 0) {
               Platform.sleepMillis(Math.min(50, waitTime));
           } else {
               Platform.sleepMillis(0);
           }
       }
       return outcome != 0;
   }

   public final void advance() {
       onAdvance();
   }

   protected void onAdvance() {
       // does nothing by default
   }

   public static void setOutcome(int result) {
       outcome = result;
   }

   /**
    * Ends the running game as quit: state 3 brings back the title menu.
    */
   public final void abandon() {
       setOutcome(3);
   }

   public static void clearOutcome() {
       outcome = 0;
   }

   public void onPause() {
       // does nothing by default
   }

   public abstract void process();

   /**
    * A request is dropped unless it is lower than the queued sound and, within 499 ms of the last
    * dispatch, lower than the last dispatched sound.
    */
   public static void requestSound(int index) {
       if(!effectsEnabled) return;
       if(pendingSound != -1 && index >= pendingSound) return;
       if(lastSoundTime + (1000L / 2L) - 1L > Platform.currentTime() && index >= lastSound) return;
       pendingSound = index;
   }

   public static void releaseAll(int[] spriteSets, boolean activateFlag) {
       int i = 0;
        while(i < spriteSets.length) {
               EventSink.release(spriteSets[i]);
               i++;
        }
   }

   /**
    * Flag values other than 2, 4 and 8 leave the sink unchanged.
    */
   public void applyFlags(EventSink sink, int range, int flags) {
       switch(flags) {
           case 1:
               return;
           case 2:
               sink.consumed = false;
               return;
           case 4:
               sink.setAnimation(range + 1);
               return;
           case 8:
               sink.setAnimation(0);
               return;
       }
   }
}
