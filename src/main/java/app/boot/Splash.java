/*
 * Shows localised progress text on the JVM splash screen during start-up. Each showMessage call
 * checks that the splash file exists and a splash screen is present. It then looks the English
 * message up in a language table built from a system property, fills the placeholders with
 * MessageFormat, and paints the result synchronously on the event dispatch thread through
 * SplashPainter. Once the splash file is deleted, every later message does nothing.
 */
package app.boot;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.SplashScreen;
import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;

@SuppressWarnings("Convert2Diamond")
public final class Splash {

   /**
    * Its presence, resolved against the working directory, is what turns splash text on.
    */
   public static final String SPLASH_FILE_NAME = "marquee";
   public static final String ALT_SPLASH_FILE_NAME = "marquis";
   public static final String TENT_SPLASH_NAME = "tent";

   public static final String MSG_CHECKING_INSTANCES = "Checking for other instances...";
   public static final String MSG_CHECKING_MEMORY = "Checking memory...";
   public static final String MSG_LOADING_SUPPORT_FILES = "Loading support files...";
   public static final String MSG_CONNECTING_LAN = "Connecting to the LAN...";
   public static final String MSG_CONNECTING_CENTRAL_SERVER = "Connecting to the central server...";
   public static final String MSG_LOOKING_FOR_UPDATES = "Looking for updates...";
   public static final String MSG_DOWNLOADING = "Downloading...";
   /**
    * MessageFormat fills {0} and {1}, and the newline puts {2} on a second painted line. For
    * example, (3, 10, "x.jar") gives "Downloading (3/10)..." above "x.jar".
    */
   public static final String MSG_DOWNLOADING_PROGRESS = "Downloading ({0}/{1})...\n{2}";
   public static final String MSG_UPDATING = "Updating...";
   public static final String MSG_UPDATING_PROGRESS = "Updating ({0}%)...";
   public static final String MSG_VERIFYING_UPDATE = "Verifying update...";
   public static final String MSG_VERIFYING_UPDATE_PROGRESS = "Verifying update ({0}%)...";
   public static final String MSG_STARTING = "Starting SystmOne...";

   private static final String LANGUAGE_PROPERTY = "TPP.LANGUAGE";
   private static final String ZH_CN_LANGUAGE = "zh-cn";
   private static final String VI_LANGUAGE = "vi";

   /**
    * Rectangle on the splash image that SplashPainter clears and writes into, in splash pixel
    * coordinates.
    */
   static final int BAR_X = 41;
   static final int BAR_Y = 170;
   static final int BAR_WIDTH = 340;
   static final int BAR_HEIGHT = 50;

   static final Color TEXT_COLOR = new Color(64, 64, 64);

   /**
    * Returns false on any error, so a missing or unsupported splash never stops the caller.
    */
   public static boolean isSplashEnabled() {
      boolean retval = false;
      
      try {
         retval = new File(SPLASH_FILE_NAME).exists() && getSplashScreen() != null;
      } catch (Throwable ex) {
         Boot.logError("Had throwable finding out if splash screen is turned on - " + ex);
      }

      return retval;
   }
 
   private static SplashScreen getSplashScreen() {
      SplashScreen retval = null;
 
      try {
         retval = SplashScreen.getSplashScreen();
      } catch (Throwable ex) {
         Boot.logError("Had throwable getting splash screen - " + ex);
      }
      
      return(retval);
   }

   /**
    * Rebuilt on each call from the current property value, compared without regard to case. An
    * unset or unrecognised language yields an empty map, so messages stay in English.
    */
   private static HashMap buildTranslations() {
      final HashMap retval = new HashMap();
      final String language = System.getProperty(LANGUAGE_PROPERTY);
      
      if(language != null) {
         if(language.equalsIgnoreCase(ZH_CN_LANGUAGE)){
            retval.put(MSG_CHECKING_INSTANCES, "正在检查其他SystmOne的运行情况…");
            retval.put(MSG_CHECKING_MEMORY, "正在检查内存…");
            retval.put(MSG_LOADING_SUPPORT_FILES, "正在加载支持文件…");
            retval.put(MSG_CONNECTING_LAN, "正在连接局域网…");
            retval.put(MSG_CONNECTING_CENTRAL_SERVER, "正在连接中心服务器…");
            retval.put(MSG_LOOKING_FOR_UPDATES, "正在检查版本…");
            retval.put(MSG_DOWNLOADING, "文件下载中…");
            retval.put(MSG_DOWNLOADING_PROGRESS, "正在下载({0}/{1})…\n{2}");
            retval.put(MSG_UPDATING, "正在开始同步…");
            retval.put(MSG_UPDATING_PROGRESS, "同步中({0}%)…");
            retval.put(MSG_VERIFYING_UPDATE, "正在验证下载…");
            retval.put(MSG_VERIFYING_UPDATE_PROGRESS, "正在验证下载({0}%)…");
            retval.put(MSG_STARTING, "正在打开SystmOne…");
         } else if (language.equalsIgnoreCase(VI_LANGUAGE)) {
            retval.put(MSG_CHECKING_INSTANCES, "Đang kiểm tra các phiên bản khác...");
            retval.put(MSG_CHECKING_MEMORY, "Đang kiểm tra bộ nhớ...");
            retval.put(MSG_LOADING_SUPPORT_FILES, "Đang tải các tệp hỗ trợ...");
            retval.put(MSG_CONNECTING_LAN, "Đang kết nối với mạng LAN...");
            retval.put(MSG_CONNECTING_CENTRAL_SERVER, "Đang kết nối đến máy chủ...");
            retval.put(MSG_LOOKING_FOR_UPDATES, "Đang tìm kiếm các cập nhật...");
            retval.put(MSG_DOWNLOADING, "Đang tải xuống...");
            retval.put(MSG_DOWNLOADING_PROGRESS, "Đang tải xuống ({0}/{1})...\n{2}");
            retval.put(MSG_UPDATING, "Đang cập nhật...");
            retval.put(MSG_UPDATING_PROGRESS, "Đang cập nhật ({0}%)...");
            retval.put(MSG_VERIFYING_UPDATE, "Đang xác thực cập nhật...");
            retval.put(MSG_VERIFYING_UPDATE_PROGRESS, "Đang xác thực cập nhật ({0}%)...");
            retval.put(MSG_STARTING, "Đang khởi động SystmOne...");
         }
      }
      
      return(retval);
   }

   /**
    * Once this succeeds, isSplashEnabled returns false, so every later showMessage returns before
    * drawing.
    */
   public static void deleteSplashFile() {
      try {
         final File splashFile = new File(SPLASH_FILE_NAME);
         
         if (splashFile.exists() && !splashFile.delete()) {
            Boot.logError("Failed to delete splash file " + SPLASH_FILE_NAME);
         }
      } catch (Throwable ex) {
         Boot.logError("Had throwable trying to delete splash file " + SPLASH_FILE_NAME + " - " + ex);
      }
   }

   public static void showMessage(String message, Object... params) {
      if (!isSplashEnabled()) {
         return;
      }

      final HashMap translations = buildTranslations();

      // An empty map means English, so nothing is checked. With a table in use, a missing key is
      // logged and the English text is shown instead.
      if(!translations.isEmpty()) {
         if(!translations.containsKey(message)) {
            Boot.logNewThrowable("Untranslated splash screen string [" + message + "]");
         } else {
            message = (String)translations.get(message);
         }
      }

      // Formatting happens after translation, so each translated string must keep the same
      // numbered placeholders as its English key.
      drawSplashText(MessageFormat.format(message, params));
   }

   private static void drawSplashText(String text) {
      final SplashScreen splash = getSplashScreen();

      if (splash == null) {
         return;
      }

      try {
         // invokeAndWait blocks until painting finishes. Called from the event dispatch thread
         // itself it throws, which lands in the catch and is logged.
         EventQueue.invokeAndWait(new SplashPainter(splash, text));
      } catch (Throwable ex) {
         Boot.logException(ex);
      }
   }
}
