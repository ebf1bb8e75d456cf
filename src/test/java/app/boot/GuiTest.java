/*
 * Drives the launcher's windows as a person would on an X display. Each test lays out an install
 * folder, starts the launcher in its own process with headless off, and waits for its window by
 * title through xdotool before sending any keys. It then judges the run by what the window copies
 * to the clipboard, what the process prints and its exit code. Screens are captured with Robot and
 * written as PNGs under target/screens. One test instead opens a message dialog and an error panel
 * inside this JVM and finds them through AWT's window lists.
 */
package app.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * What a person sees, on the X display the tests run on (xvfb-run): windows are found and keys
 * sent with xdotool, screens taken with Robot and saved under target/screens.
 */
class GuiTest extends ProcessTest {
    /**
     * Runs xdotool with the arguments and returns its trimmed output, so callers judge success
     * only by that text and not by the exit status.
     */
    private static String xdotool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("xdotool"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Stderr is merged into stdout and read to the end before waitFor, so the child cannot
        // block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    /** The id of the first window whose name matches, once it is shown. */
    private static String window(String name) throws Exception {
        // Polls up to 300 times, 100 ms apart, so it waits about 30 seconds plus the time of each
        // xdotool call before failing.
        for (int i = 0; i < 300; i++) {
            String id = xdotool("search", "--name", name);
            if (!id.isEmpty()) {
                // Gives the window the moment it needs to take the keyboard.
                Thread.sleep(700);
                // A search prints one id per line for every match; only the first listed is used.
                return id.split("\\s+")[0];
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window named " + name);
    }

    private static BufferedImage screen(String name) throws Exception {
        // The whole default screen is captured, not just the window, so pixel checks depend on
        // where the window lands on screen.
        BufferedImage image = new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
        // ImageIO.write does not create parent folders, so they are made first; an existing folder
        // just makes mkdirs return false.
        new File("target/screens").mkdirs();
        ImageIO.write(image, "png", new File("target/screens/" + name + ".png"));
        return image;
    }

    /** Presses Copy to Clipboard (left of the focused Try Again) and gives what it copied. */
    private static String copy(String windowId) throws Exception {
        // Focus starts on Try Again: shift+Tab moves it to Copy to Clipboard, space presses that
        // button, and Tab brings focus back, so the test's later keys (space for Try Again, Tab
        // then space for Close) hit the expected buttons.
        xdotool("key", "shift+Tab", "space", "Tab");
        // Gives the copy time to reach the system clipboard before it is read.
        Thread.sleep(500);
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    /** Each stage's text is drawn on the splash, translated for the language set. */
    @Test
    void splashShowsTheStageTextInTheLanguage() throws Exception {
        File dir = new File(tmp, "client");
        Install.layOut(dir, false);
        new File(dir, "marquee").createNewFile();
        // With no server on the central IP, the run stalls at a stage whose text ends "to try
        // again...", and the splash is still up when the screen is taken.
        Launch run = launch(dir, List.of("-splash:splash.png", "-Djava.awt.headless=false", "-DTPP.LANGUAGE=vi",
                "-Dtpp.centralip=127.0.0.1"), "-xrelease");
        assertTrue(run.waitFor("to try again...", 30), run.out.toString());
        BufferedImage image = screen("splash");
        // Treats the splash as 420 by 240 and centred, with the text box 41 px in and 170 px down;
        // on a 1280x1024 screen that gives x = 430 + 41 = 471 and y = 392 + 170 = 562.
        int x = (image.getWidth() - 420) / 2 + 41;
        int y = (image.getHeight() - 240) / 2 + 170;
        int dark = 0;
        for (int i = x; i < x + 340; i++) {
            for (int j = y; j < y + 50; j++) {
                // Only the lowest byte of the ARGB value (blue) is tested, and a value under 128
                // counts as dark text.
                if ((image.getRGB(i, j) & 0xff) < 128) {
                    dark++;
                }
            }
        }
        // More than 50 dark pixels out of the 340 x 50 = 17,000 scanned counts as text being
        // drawn.
        assertTrue(dark > 50, "no text on the splash");
        // Kills the launcher and its child processes so the second run can use the same folder.
        run.stop();

        Launch start = launch(dir, List.of("-splash:splash.png", "-Djava.awt.headless=false", "-DTPP.LANGUAGE=vi"));
        assertTrue(start.waitFor("Application started as client", 30), start.out.toString());
        // Runs through to a full client start in Vietnamese and requires that the launcher never
        // logged a missing translation for any stage it passed.
        assertFalse(start.out.indexOf("Untranslated splash screen string") >= 0, start.out.toString());
    }

    /** The progress window shows while a file downloads and is closed before the process exits. */
    @Test
    void progressWindowWhileDownloading() throws Exception {
        File server = new File(tmp, "server");
        Install.layOut(server, true);
        // 120 MiB of random bytes cannot be compressed, so the transfer lasts long enough for the
        // progress window to appear and be captured.
        byte[] big = new byte[120 * 1024 * 1024];
        Boot.secureRandom.nextBytes(big);
        Files.write(new File(server, "download/big.bin").toPath(), big);
        server("server", List.of());
        File client = client("client", true);
        Launch run = launch(client, List.of("-Djava.awt.headless=false", "-Dtpp.centralip=127.0.0.1"));
        String id = window("Download Wizard");
        screen("progress");
        // The title begins with a changing percentage, so only its fixed ending is matched.
        assertTrue(xdotool("getwindowname", id).endsWith("% Download Wizard - Dynamic Download"));
        // 206 is the exit after a download; the LAN update test expects it from the client that
        // downloads too.
        assertEquals(206, run.exitCode(60), run.out.toString());
        Matcher wait = Pattern.compile("bootWaitFrame to disappear, current time millis = (\\d+)").matcher(run.out);
        Matcher exit = Pattern.compile("About to call System.exit, current time millis = (\\d+)").matcher(run.out);
        // Both matchers must find their line before group(1) can be read.
        assertTrue(wait.find() && exit.find(), run.out.toString());
        // The window counts as closed when System.exit comes less than 5 s after the wait began; a
        // wait at 10000 ms and an exit at 13200 ms differ by 3200 and pass.
        assertTrue(Long.parseLong(exit.group(1)) - Long.parseLong(wait.group(1)) < 5000, "the window was not closed");
    }

    /** A directory that cannot be made shows error 502; Copy, then Close exits 202, Try Again 200. */
    @Test
    void errorPanelForTheDirectoryError() throws Exception {
        File dir = new File(tmp, "client");
        Install.layOut(dir, false);
        // A plain file named download stops the launcher from creating that directory, which is
        // the failure that shows error 502.
        new File(dir, "download").createNewFile();
        Launch run = launch(dir, List.of("-Djava.awt.headless=false"));
        String id = window("Launch Failure");
        screen("error-502");
        assertTrue(copy(id).contains("Failed to launch client with error code: 502"));
        // After copy, focus is on Try Again again: Tab reaches Close and space presses it, giving
        // exit 202.
        xdotool("key", "Tab", "space");
        assertEquals(202, run.exitCode(30), run.out.toString());

        Launch again = launch(dir, List.of("-Djava.awt.headless=false"));
        id = window("Launch Failure");
        // Space alone presses the focused Try Again, which exits 200.
        xdotool("key", "space");
        assertEquals(200, again.exitCode(30), again.out.toString());
    }

    /** Ten failed multicast packets in a row show error 504. */
    @Test
    void errorPanelForRepeatedMulticastProblems() throws Exception {
        File dir = new File(tmp, "client");
        Install.layOut(dir, false);
        Launch run = calls(dir, "multicastfail", List.of("-Djava.awt.headless=false"));
        try (MulticastSocket socket = new MulticastSocket()) {
            // Sends on loopback, matching the -Dtpp.multicastif=lo that Launch gives every
            // launcher, so its socket receives these packets.
            socket.setNetworkInterface(NetworkInterface.getByName("lo"));
            // Keeps sending until the launcher reports ten successive problems, or at most 100
            // packets 200 ms apart (about 20 s).
            for (int i = 0; i < 100 && run.out.indexOf("Successive problems: 10") < 0; i++) {
                socket.send(new DatagramPacket(new byte[40], 40, InetAddress.getByName("239.255.21.20"), 2120));
                Thread.sleep(200);
            }
        }
        String id = window("Launch Failure");
        assertTrue(run.out.indexOf("Successive problems: 10") >= 0, run.out.toString());
        assertTrue(copy(id).contains("error code: 504"));
        xdotool("key", "space");
        assertEquals(200, run.exitCode(30), run.out.toString());
    }

    /** With no server, the window runs its checks and traces on loopback and shows the hosts and the backup file. */
    @Test
    void connectionFailureWindowRunsItsChecks() throws Exception {
        File dir = new File(tmp, "client");
        Install.layOut(dir, false);
        // Sets Boot.baseDir in this JVM before encryptToBlobFile, so the blob lands in the
        // client's temp folder, whose path the window must then show.
        Boot.baseDir = new File(dir, "temp").getPath() + File.separator;
        new File(Boot.baseDir).mkdirs();
        Boot.getInstance().encryptToBlobFile("cases".getBytes());
        Launch run = launch(dir, List.of("-Djava.awt.headless=false", "-Dtpp.centralip=127.0.0.1", "-Dtpp.os=linux"));
        String id = window("Connection Failure");
        String text = "";
        // The checks run over time, so the text is copied every half second, up to 60 times, until
        // the completion line appears; each copy leaves focus on Try Again.
        for (int i = 0; i < 60 && !text.contains("Additional diagnostics complete."); i++) {
            Thread.sleep(500);
            text = copy(id);
        }
        screen("connection-failure");
        assertTrue(text.contains("Testing Internet connectivity"), text);
        assertTrue(text.contains("Primary: 127.0.0.1"), text);
        assertTrue(text.matches("(?s).*Additional diagnostics for Live - 127\\.0\\.0\\.1.*\n +1 .*\\(127\\.0\\.0\\.1\\).*"), text);
        assertTrue(text.contains(new File(dir, "temp/blob.txt").getPath()), text);
        xdotool("key", "Tab", "space");
        assertEquals(202, run.exitCode(30), run.out.toString());
    }

    /** A message box blocks its caller until dismissed; the launcher's windows carry its icon. */
    @Test
    void messageBoxBlocksUntilDismissed() throws Exception {
        // The call blocks until the dialog is dismissed, so it runs on its own thread and this
        // thread stays free to find and press OK.
        Thread caller = new Thread(() -> MessageDialog.showCriticalError("Fatal Error", "restart"));
        caller.start();
        JDialog dialog = null;
        // Polls AWT's window list every 100 ms, up to about 10 s, for a showing JDialog with that
        // title.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "Fatal Error".equals(((JDialog) w).getTitle())) {
                    dialog = (JDialog) w;
                }
            }
        }
        assertNotNull(dialog);
        // Still alive while the dialog is open shows that the call has not returned.
        assertTrue(caller.isAlive());
        // assertSame requires the very same Image object, not just an equal image.
        assertSame(MessageDialog.getIcon(), dialog.getIconImages().get(0));
        JButton ok = find(dialog);
        // The click runs on the event dispatch thread, where Swing requires it, and this thread
        // waits until the click is done.
        SwingUtilities.invokeAndWait(ok::doClick);
        caller.join(5000);
        assertFalse(caller.isAlive());

        // Only constructing the panel must be enough to create a frame titled Launch Failure; if
        // more than one frame matches, the scan keeps the last.
        new BootErrorPanel();
        Frame panel = null;
        for (Frame f : Frame.getFrames()) {
            if ("Launch Failure".equals(f.getTitle())) {
                panel = f;
            }
        }
        assertNotNull(panel);
        assertSame(MessageDialog.getIcon(), panel.getIconImage());
        panel.dispose();
    }

    /**
     * Depth-first search in component order; returns the first JButton found or null, and the
     * dialog test relies on OK being that first button.
     */
    private static JButton find(java.awt.Container c) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JButton) {
                return (JButton) child;
            }
            if (child instanceof java.awt.Container) {
                JButton b = find((java.awt.Container) child);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
