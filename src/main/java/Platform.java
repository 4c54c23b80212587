/*
 * Wraps the MIDP runtime in static helpers for timing, fonts, alerts, resource and connection
 * streams, record-store persistence, images and app shutdown. Each numbered save slot lives in a
 * record store named "RMS" plus the number, and only record 1 of it is read or written. readRecord
 * returns null when the store is missing, empty or fails to open; writeRecord creates the store
 * when needed and ignores every failure. getFont depends on initFonts having filled the array
 * first. Both exit paths call ByteChannel.closeAll before destroyApp.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Platform {
   static Graphics graphics;
   static final Painter painter = new Painter();
   private static Font[] fonts;

   /**
    * Even indices are plain and odd ones bold, in pairs of small, medium and large, so index 3 is
    * bold medium.
    */
   static void initFonts() {
       fonts = new Font[6];
       fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
       fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
       fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
       fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
       fonts[4] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
       fonts[5] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   }

   /**
    * Calling this before initFonts throws NullPointerException, and any index outside 0 to 5
    * throws ArrayIndexOutOfBoundsException.
    */
   static Font getFont(int index) {
       return fonts[index];
   }

   public static void syncAll() {
       GameScreen.sync();
   }

   public static void showAlert(String message) {
       Alert alert = new Alert(message);
       alert.setType(AlertType.ERROR);
       // The alert stays until its command listener dismisses it.
       alert.setTimeout(Alert.FOREVER);
       alert.setCommandListener(new AlertListener());
       Display display = PlatformMIDlet.display;
       display.setCurrent(alert);
       // Blocks the calling thread, checking once a second until the main screen is current again;
       // an interrupt or any other exception ends the wait early.
       try {
           do {
               Thread.sleep(1000L);
           } while(display.getCurrent() != PlatformMIDlet.mainScreen);
       } catch(Exception e) {
           return;
       }
   }

   /**
    * A zero or negative duration yields instead of sleeping, so pollFrame's sleepMillis(0) just
    * gives up the processor.
    */
   public static void sleepMillis(int millis) {
       if(millis <= 0) {
           Thread.yield();
           return;
       }
       try {
           Thread.sleep(millis);
       } catch(InterruptedException e) {
           // An interrupt cuts the sleep short without rethrowing, so callers cannot tell it
           // happened.
           return;
       }
   }

   public static long currentTime() {
       return System.currentTimeMillis();
   }

   public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
       System.arraycopy(src, srcPos, dst, dstPos, length);
   }

   public static String getLocale() {
       return System.getProperty("microedition.locale");
   }

   public static String getAppProperty(String key) {
       return PlatformMIDlet.instance.getAppProperty(key);
   }

   /**
    * The app is destroyed after a 300 ms pause whether or not platformRequest succeeded.
    */
   public static void openUrl(String url) {
       ByteChannel.closeAll();
       try {
           PlatformMIDlet.instance.platformRequest(url);
       } catch(Exception e) {
       }
       sleepMillis(300);
       PlatformMIDlet.instance.destroyApp(true);
   }

   /**
    * Any Throwable while opening, including an unsupported connection string, yields null, so
    * callers must check the result.
    */
   public static DataReader openDataStream(String key) {
       try {
           DataInputStream ds = Connector.openDataInputStream(key);
           return new DataReader(ds);
       } catch(Throwable e) {
           return null;
       }
   }

   /**
    * Returns null when no resource of that name is found.
    */
   public static DataReader openResourceStream(String name) {
       InputStream is = PlatformMIDlet.instance.getClass().getResourceAsStream(name);
       if(is == null) return null;
       return new DataReader(new DataInputStream(is));
   }

   public static byte[] readRecord(int num) {
       return readRecordStore("RMS" + num, 0);
   }

   public static void writeRecord(int num, byte[] data, int length) {
       try {
           writeRecordStore("RMS" + num, 0, data, length);
       } catch(Exception e) {
       }
   }

   private static byte[] readRecordStore(String name, int offset) {
       RecordStore rs = null;
       try {
           // Opened without create, so a missing store throws and is turned into null.
           rs = RecordStore.openRecordStore(name, false);
           if(rs.getNumRecords() < 1) {
               return null;
           }
           return rs.getRecord(1);
       } catch(Exception e) {
           return null;
       } finally {
           // Runs on every path, including the early returns, so the store is always closed once
           // opened.
           try {
               if(rs != null) rs.closeRecordStore();
           } catch(RecordStoreException e) {
           }
       }
   }

   private static void writeRecordStore(String name, int offset, byte[] data, int length) {
       RecordStore rs = null;
       try {
           // Opened with create, so a first save makes the store.
           rs = RecordStore.openRecordStore(name, true);
           int numRecords = rs.getNumRecords();
           // An empty store gets the first length bytes as a new record; otherwise record 1 is
           // replaced by them.
           if(numRecords < 1) {
               for(int i = 1 - numRecords - 1; i > 0; i--) {
                   rs.addRecord(data, 0, 1);
               }
               rs.addRecord(data, 0, length);
           } else {
               rs.setRecord(1, data, 0, length);
           }
       } catch(Exception e) {
       } finally {
           try {
               if(rs != null) rs.closeRecordStore();
           } catch(RecordStoreException e) {
           }
       }
   }

   public static ByteChannel createChannel(int id, byte[] data) {
       return new RecordChannel(id, data);
   }

   public static Painter getPainter() {
       return painter;
   }

   public static int getCounter() {
       return GameScreen.counter;
   }

   public static int getSecondCounter() {
       return GameScreen.secondCounter;
   }

   public static Picture createImage(byte[] data, int offset, int length) {
       // Unlike loadImage, undecodable bytes are not caught here, so the exception from
       // createImage reaches the caller.
       Image img = Image.createImage(data, offset, length);
       return new Picture(img);
   }

   public static Picture loadImage(String name) {
       InputStream is = PlatformMIDlet.instance.getClass().getResourceAsStream(name);
       Image image = is == null ? null : readImage(is);
       if(image == null) return null;
       return new Picture(image);
   }

   /**
    * Returns null when decoding fails; the stream is closed on every path.
    */
   private static Image readImage(InputStream is) {
       try {
           Image image = Image.createImage(is);
           sleepMillis(50);
           return image;
       } catch(Exception e) {
           return null;
       } finally {
           try {
               is.close();
           } catch(Exception e) {
           }
       }
   }

   public static void flushPending() {
       GameScreen.flush();
   }

   public static void repaint() {
       PlatformMIDlet.mainScreen.repaint();
   }

   public static void destroyApp() {
       ByteChannel.closeAll();
       PlatformMIDlet.instance.destroyApp(true);
   }
}
