/*
 * Stand-in for the application's entry points (the application that the launcher starts is not
 * part of this project): Strap calls goClient, goServer or goPractice. A client shows a small
 * window with what the launcher holds; a server answers the launcher's calls (ServerAnswers).
 */
package px.pdk.screen;

import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import app.boot.Boot;

public final class BootGo {
    /** Where these bytes came from; a fast patch of this class says so here. */
    static final String SOURCE = "jaz-archive";

    public static void goClient() {
        start("client");
    }

    public static void goPractice() {
        start("practice");
    }

    /**
     * Takes up the server's version id, installs its answers and opens the server port.
     */
    public static void goServer() {
        if (Boot.loadVersionFile()) {
            Boot.saveVersionFile();
        }
        Boot.getInstance().addTcpListener(new ServerAnswers());
        Boot.stopClient();
        Boot.logInfo(describe("server"));
    }

    private static String describe(String mode) {
        Boot boot = Boot.getInstance();
        return "Application started as " + mode + " (" + SOURCE + ", loaded by "
                + BootGo.class.getClassLoader().getClass().getName() + "): version id " + Boot.getVersionId()
                + ", session id " + boot.getUniqueId() + ", patches applied " + boot.getServerClassNames().size();
    }

    private static void start(String mode) {
        String text = describe(mode);
        Boot.logInfo(text);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Application - " + mode);
            JPanel panel = new JPanel(new GridLayout(0, 1));
            panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            for (String line : text.replace("): ", ", ").replace(" (", ", ").split(", ")) {
                panel.add(new JLabel(line.trim()));
            }
            try {
                byte[] logo = Boot.getInstance().getJazzClassBytes("pximages.logo.png");
                if (logo != null) {
                    panel.add(new JLabel(new ImageIcon(logo)));
                }
            } catch (ClassNotFoundException e) {
                Boot.logException(e);
            }
            frame.getContentPane().add(panel);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
