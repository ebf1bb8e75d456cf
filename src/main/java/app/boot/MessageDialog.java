package app.boot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * The launcher's modal message boxes. Each one blocks until it is dismissed; with no display the
 * message is only logged. getIcon gives the launcher's windows their icon.
 */
public final class MessageDialog {
    private static Image icon = null;

    public static void showInfo(String title, String message) {
        show(title, message, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showError(String title, String message) {
        show(title, message, JOptionPane.ERROR_MESSAGE);
    }

    public static void showCriticalError(String title, String message) {
        show(title, message, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * A 32 by 32 image drawn once: a white "B" on a blue square.
     */
    public static synchronized Image getIcon() {
        if (icon == null) {
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0, 82, 155));
            g.fillRoundRect(0, 0, 32, 32, 8, 8);
            g.setColor(Color.WHITE);
            g.setFont(new Font("SansSerif", Font.BOLD, 24));
            g.drawString("B", 8, 25);
            g.dispose();
            icon = image;
        }
        return icon;
    }

    private static void show(String title, String message, int type) {
        Boot.logDetail(title + ": " + message);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        JOptionPane pane = new JOptionPane(message, type);
        JDialog dialog = pane.createDialog(null, title);
        dialog.setIconImage(getIcon());
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
        dialog.dispose();
    }
}
