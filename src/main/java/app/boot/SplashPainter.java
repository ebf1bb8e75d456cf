/*
 * Paints one block of text onto the splash screen overlay. It clears the bar rectangle to white,
 * draws each newline-separated line in the text colour, trims any line wider than the bar, and
 * pushes the overlay to the screen before disposing of the graphics.
 */
package app.boot;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SplashScreen;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.util.Map;

final class SplashPainter implements Runnable {
   final SplashScreen screen;
   final String text;

   SplashPainter(SplashScreen screen, String text) {
      this.screen = screen;
      this.text = text;
   }

   public void run() {
      Graphics2D g2d = null;

      try {
         // Init Graphics
         g2d = screen.createGraphics();

         // Inherit desktop hints
         final Map desktopHints = (Map) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");

         if (desktopHints != null) {
            g2d.addRenderingHints(desktopHints);
         }

         // Enable AA
         g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);


         g2d.setBackground(Color.WHITE);
         g2d.clearRect(Splash.BAR_X, Splash.BAR_Y, Splash.BAR_WIDTH, Splash.BAR_HEIGHT);

         // Text
         g2d.setColor(Splash.TEXT_COLOR);
         final FontMetrics fm = g2d.getFontMetrics();
         final int DESCENT_SPACING = 1;
         final int XOFF = Splash.BAR_X + 1;
         // The first baseline sits one pixel below the font's maximum ascent from the top of the
         // bar, so tall glyphs stay inside the cleared area.
         int yPos = Splash.BAR_Y + fm.getMaxAscent() + DESCENT_SPACING;

         // Handle multiline text
         final String[] strs = text.split("\n");
         int len;
         Rectangle2D bnds;
         
         for (int i = 0; i < strs.length; i++) {
            String str = strs[i];

            // Truncate text to ensure proper rendering
            len = str.length();
            bnds = fm.getStringBounds(str, 0, len, g2d);
            // Drops two characters per pass while the line is wider than BAR_WIDTH, stopping once
            // one or no characters are left, so len never goes below 0.
            while (bnds.getWidth() > Splash.BAR_WIDTH && len > 1) {
               len -= 2;

               bnds = fm.getStringBounds(str, 0, len, g2d);
            }

            str = str.substring(0, len);

            // Print
            g2d.drawString(str, XOFF, yPos);

            // Next line position
            yPos += (int) Math.ceil(fm.getLineMetrics(str, g2d).getHeight());
         }

         // Nothing drawn becomes visible until update copies the overlay to the screen.
         screen.update();
      } finally {
         if (g2d != null) {
            // Free graphics resources
            g2d.dispose();
         }
      }
   }
}
