/*
 * Shows a window that explains a failed connection to the central server, then holds the calling
 * thread while the user decides what to do. show builds the panel and its frame, runs showFailure
 * on a new thread, and parks the caller on a private lock. showFailure writes either a fixed
 * localized message or a diagnostic report built from ping and trace-route output, name-resolution
 * results and host lists. Every piece of text goes through appendToDocument, which queues the
 * insert on the event dispatch thread, so the worker thread never touches the document directly.
 * Close, Try Again and the window's close box end the process through Boot.exitWith with different
 * codes, while Copy to Clipboard copies the report.
 */
package app.boot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.Beans;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Acts as its own listener for the three buttons and for the frame, so actionPerformed tells the
 * buttons apart by the event source.
 */
final class ConnectionFailurePanel extends JPanel implements ActionListener, WindowListener {

    private final int reservedValue = 2;

    /**
     * traceroute is given this value as 250 / 1000.0, which Double.toString renders as 0.25
     * seconds.
     */
    private static final int traceMaxWaitMs = 250;
    /**
     * Mid gray used for all text of the additional diagnostics, setting it apart from the main
     * findings.
     */
    private static final Color grayColor = new Color(128,128,128);

    /**
     * Backing store of the output pane. It stays null when the panel is built at design time.
     * appendToDocument only inserts into it on the event dispatch thread.
     */
    DefaultStyledDocument document = null;
    /**
     * Window that hosts this panel; created by the constructor and needed by applyLocalization,
     * which may replace its title.
     */
    private JFrame frame = null;

    /**
     * Lays out the components before the design-time check, so a GUI builder gets the layout
     * without a document, frame or listeners. Any exception during setup is logged, not thrown,
     * which can leave the window partly built.
     */
    public ConnectionFailurePanel() {
        setBorder(new LineBorder(Color.RED, 3));
        try {
            layoutComponents();
            if (Beans.isDesignTime()) {
                return;
            }
            document = new DefaultStyledDocument();
            outputPane.setDocument(document);
            closeButton.addActionListener(this);
            retryButton.addActionListener(this);
            copyButton.addActionListener(this);
            final Image image = MessageDialog.getIcon();
            frame = new JFrame();
            frame.addWindowListener(this);
            // Closing the window does nothing by itself; windowClosing turns it into the same exit
            // as the Close button.
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.setTitle("Connection Failure");
            frame.setIconImage(image);
            // Must run after the frame exists, because it may set the frame title.
            applyLocalization();
            final JPanel contentPane = (JPanel) frame.getContentPane();
            contentPane.setLayout(new BorderLayout());
            contentPane.add(this, BorderLayout.CENTER);
            // Fixed 400 by 520 window, centred on the screen because its location is set relative
            // to no component.
            frame.setSize(new Dimension(400, 520));
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            frame.toFront();
            // Try Again holds the initial keyboard focus.
            retryButton.requestFocusInWindow();
            outputPane.setAutoscrolls(false);
            // With NEVER_UPDATE the caret, and so the scroll position, stays put while text is
            // appended, so the user can read from the top as the report grows.
            final DefaultCaret caret = (DefaultCaret) outputPane.getCaret();
            caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        } catch (final Exception e) {
            Boot.logException(e);
        }
    }

    /**
     * Puts the output pane, read-only, in a scroll pane that fills the centre, and the buttons in
     * a centred row along the bottom in the order Copy, Try Again, Close. The English labels set
     * here are replaced by applyLocalization when isChina is true.
     */
    private void layoutComponents() {
        setLayout(new BorderLayout(0, 0));
        add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        buttonPanel.add(copyButton);
        copyButton.setText("Copy to Clipboard");
        buttonPanel.add(retryButton);
        retryButton.setText("Try Again");
        buttonPanel.add(closeButton);
        closeButton.setText("Close");
        add(scrollPane, BorderLayout.CENTER);
        outputPane.setEditable(false);
        scrollPane.setViewportView(outputPane);
    }

    /**
     * Field initialisers run before the constructor body, so these components exist when
     * layoutComponents uses them, even though they are declared below it.
     */
    private final JPanel buttonPanel = new JPanel();
    private final JButton closeButton = new JButton();
    private final JScrollPane scrollPane = new JScrollPane();
    private final JTextPane outputPane = new JTextPane();
    private final JButton retryButton = new JButton();
    private final JButton copyButton = new JButton();

    /**
     * Swaps the button labels and the frame title for localized forms when isChina is true;
     * otherwise the English labels from layoutComponents stay.
     */
    private void applyLocalization() {
        if (isChina()) {
            copyButton.setText("\u590d\u5236\u5230\u526a\u8d34\u677f");
            retryButton.setText("\u518d\u8bd5\u4e00\u6b21");
            closeButton.setText("\u5173\u95ed");
            frame.setTitle("\u8fde\u63a5\u5931\u8d25");
        }
    }

    /**
     * Runs on the worker thread started by show. It writes a fixed localized message when isChina
     * is true; otherwise it runs the full diagnostics, which block on ping and trace-route
     * processes.
     */
    final void showFailure(final PxComponentPc pc) {
        if (isChina()) {
            showChineseFailure(pc);
        } else {
            diagnoseConnection(pc);
        }
    }

    /**
     * Pings an internet host first and the failed server only if that succeeds, so the report
     * names the first link that failed. The outcomes are: no internet; server not answering; or
     * both answering, which adds the host list and the name-resolution result. The backup record
     * file notice and the trace routes follow in every branch.
     */
    private void diagnoseConnection(final PxComponentPc pc) {

        // Connection Failure message

        appendNewline();
        appendStyledMessage("SystmOne can't connect to the Central Server", true, false, null, 0, 14);

        // The internet test host comes from the tpp.pinghost system property, with a fixed default
        // address when it is unset.
        if (pingHost("Testing Internet connectivity", System.getProperty("tpp.pinghost", "8.8.8.8"))) {
            if (pingHost("Testing Server connectivity", pc.getIp())) {

                // Internet and server both respond

                appendNewline();
                appendNewline();
                appendMessage("This problem may have been a temporary problem that is now fixed. Press \u201cTry Again\u201d to restart SystmOne and try again.", true, false, null, 0);

                appendNewline();
                appendNewline();
                appendMessage("If you continue to see this error message, contact your local IT helpdesk.", false, false, null, 0);

                showRequiredHosts();

                // Show the result of resolving the server's domain name

                final String fullyQualifiedDomainName = pc.getFullyQualifiedDomainName();
                // A null or empty domain name prints neither resolution line.
                final boolean hasFqdn = fullyQualifiedDomainName != null && fullyQualifiedDomainName.length() > 0;
                // A name with no resolved address means resolution failed; when an address is
                // present, the second branch prints both.
                if (pc.getFqdnInetAddress() == null && hasFqdn) {
                    appendNewline();
                    appendNewline();
                    final String msg = "Failed to resolve " + fullyQualifiedDomainName + " to an IP address.";
                    appendMessage(msg, true, false, null, 0);
                } else if (hasFqdn) {
                    appendNewline();
                    appendNewline();
                    appendMessage("Resolved " + fullyQualifiedDomainName + " to " + pc.getFqdnInetAddress(), false, false, null, 0);
                }
            } else {
                appendNewline();
                appendNewline();
                appendMessage("The Central Server server is not responding.", true, false, null, 0);
                appendNewline();
                appendMessage("The server itself may be unavailable or there may be a problem on the network preventing communication with it.", false, false, null, 0);
                appendNewline();
                appendMessage("Contact your local IT helpdesk for advice.", true, false, null, 0);
            }
        } else {
            appendNewline();
            appendNewline();
            appendMessage("This PC isn't connected to the internet.", true, false, null, 0);
            appendNewline();
            appendMessage("SystmOne will be unable to connect to the Central Server until this internet connection is restored.", false, false, null, 0);
            appendNewline();
            appendMessage("Contact your local IT helpdesk for advice", true, false, null, 0);
            appendMessage(", as Acme Health cannot assist with this problem.", false, false, null, 0);
        }

        // Locate backup cache, if it exists

        final String recordFile = Boot.getInstance().decryptBlobToFile();

        // A null result from decryptBlobToFile prints nothing; otherwise the returned path is
        // shown in bold after the explanation.
        if (recordFile != null) {
            appendNewline();
            appendNewline();
            appendMessage("Your appointments list, visit requests list and open cases list are available in the file:  ", false, false, null, 0);
            appendMessage(recordFile, true, false, null, 0);
        }

        // Additional diagnostics

        try {
            // Caught as Throwable so a failure in the trace routes stops only the diagnostics; the
            // main findings are already queued by then.
            runAdditionalDiagnostics(pc);
        } catch (final Throwable e) {
            Boot.logException(e);
        }
    }

    /**
     * Lists the ports and server addresses the helpdesk must allow. Primary is the load balancer's
     * address. Secondary is the address from Boot.getPxComponent, shown only when it is non-empty
     * and differs from Primary. With no load balancer, primaryIp stays empty, so any non-empty
     * secondary address is shown.
     */
    private void showRequiredHosts() {
        try {
            appendNewline();
            appendNewline();
            appendMessage("If this is the first time SystmOne has been used on this PC, then your IT helpdesk should ensure that ", false, false, null, 0);
            appendMessage("your PC is permitted to access the following hosts on TCP ports 2130 to 2140 and UDP ports 2120 to 2130:", false, false, null, 0);

            // Get Primary server IP to display

            final PxComponentPc loadBalancer = PxComponentPc.getLoadBalancer();
            String primaryIp = "";
            if (loadBalancer != null) {
                primaryIp = loadBalancer.getIp();
                if (primaryIp != null && primaryIp.length() > 0) {
                    appendNewline();
                    appendMessage("SystmOne Primary: " + primaryIp, false, false, null, 15);
                }
            }

            // Get Secondary server IP to display

            final PxComponentPc pc = Boot.getPxComponent();
            if (pc != null) {
                final String ip = pc.getIp();
                if (ip != null && ip.length() > 0 && !ip.equals(primaryIp)) {
                    appendNewline();
                    appendMessage("SystmOne Secondary: " + ip, false, false, null, 15);
                }
            }
        } catch (final Throwable e) {
            Boot.logException(e);
        }
    }

    /**
     * Traces the routes to the load balancer, a download server and the component from
     * Boot.getPxComponent, skipping any that is null. It passes on the failed component's address
     * so the matching trace is flagged as the cause of failure.
     */
    private void runAdditionalDiagnostics(final PxComponentPc pc) {

        appendNewline();
        appendNewline();
        appendNewline();

        appendMessage("Performing additional diagnostics...", true, false, grayColor, 0);
        final String ip = pc.getIp();

        final PxComponentPc loadBalancer = PxComponentPc.getLoadBalancer();
        if (loadBalancer != null) {
            traceRoute(loadBalancer.getIp(), "Live", ip);
        }

        final PxComponentPc aDownloadServer = PxComponentPc.getADownloadServer();
        if (aDownloadServer != null) {
            traceRoute(aDownloadServer.getIp(), "Download", ip);
        }

        final PxComponentPc drComponent = Boot.getPxComponent();
        if (drComponent != null) {
            traceRoute(drComponent.getIp(), "DR", ip);
        }

        appendNewline();
        appendNewline();
        appendMessage("Additional diagnostics complete.", true, false, grayColor, 0);
    }

    /**
     * Runs the platform trace-route command and copies each non-blank output line into the report,
     * indented and in gray italic. For example, destination Live with an address equal to failedIp
     * is titled Live, a dash, the address and (cause of failure). Blank output lines still add a
     * newline, so the tool's spacing is kept.
     */
    private void traceRoute(final String ip, final String destination, final String failedIp) {

        String title = destination + " - " + ip;
        if (ip.equals(failedIp)) {
            title = title + " (cause of failure)";
        }

        appendNewline();
        appendNewline();
        appendMessage("Additional diagnostics for " + title, true, false, grayColor, 15);

        // Windows tracert syntax, or the Unix one when tpp.os is set. -w is the per-hop reply wait,
        // here 250 ms: tracert takes milliseconds, traceroute seconds.
        final String[] command = Boot.hasNoTppOsProperty() ? new String[] { "tracert", "-w", Integer.toString(traceMaxWaitMs), ip }
                : new String[] { "traceroute", "-w", Double.toString(traceMaxWaitMs / 1000.0), ip };
        try {
            // readLine blocks until the command writes a line or ends, so this thread waits for
            // the whole trace before moving to the next destination.
            final Process process = Runtime.getRuntime().exec(command);
            final InputStream inputStream = process.getInputStream();
            final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = bufferedReader.readLine();
            while (line != null) {
                appendNewline();
                if (line.trim().length() > 0) {
                    appendMessage(line, false, true, grayColor, 15);
                }
                line = bufferedReader.readLine();
            }
            // The process's streams are released once its output has ended
            bufferedReader.close();
            process.getErrorStream().close();
            process.getOutputStream().close();
        } catch (final Throwable e) {
            Boot.logException(e);
        }
    }

    private void showChineseFailure(final PxComponentPc pc) {
        appendNewline();
        appendStyledMessage("\u6613\u7edf\u65e0\u6cd5\u8fde\u63a5\u4e2d\u592e\u670d\u52a1\u5668", true, false, null, 0, 18);
        appendNewline();
        appendNewline();
        appendStyledMessage("\u4e2d\u592e\u670d\u52a1\u5668\u65e0\u54cd\u5e94", true, false, null, 0, 14);
        appendNewline();
        appendNewline();
        appendMessage("\u670d\u52a1\u5668\u53ef\u80fd\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u6216\u60a8\u672c\u5730\u7f51\u7edc\u8fde\u63a5\u51fa\u73b0\u95ee\u9898\u3002", false, false, null, 0);
        appendNewline();
        appendNewline();
        appendStyledMessage("\u8bf7\u68c0\u67e5\u60a8\u662f\u5426\u5df2\u8fde\u63a5\u4e92\u8054\u7f51\uff0c\u5e76\u5c1d\u8bd5\u91cd\u65b0\u542f\u52a8\u6613\u7edf\u3002", true, false, null, 0, 14);
        appendNewline();
        appendStyledMessage("\u82e5\u6b64\u95ee\u9898\u4f9d\u7136\u5b58\u5728\uff0c\u8bf7\u8054\u7cfb\u60a8\u5f53\u5730\u7684\u6613\u7edf\u652f\u6301\u56e2\u961f\u3002", true, false, null, 0, 14);
    }

    public static boolean isChina() {
        return System.getProperty("TPP.COUNTRY", "GBR").equals("CHN");
    }

    /**
     * Sends two echo requests and counts the reply lines. If exec fails, the count stays 0 and the
     * result is FAILED.
     */
    private boolean pingHost(final String message, final String host) {

        // The caption, the echo lines and the verdict are all indented by 15.
        appendNewline();
        appendNewline();
        appendMessage(message, false, false, null, 15);

        // Run the ping

        // Windows syntax, or the Unix one when tpp.os is set; a reply line starts with "Reply" and
        // holds "TTL=" on Windows (a router's "Destination host unreachable" reply has none) and
        // holds " bytes from " on Unix.
        final String[] command = Boot.hasNoTppOsProperty() ? new String[] { "ping", host, "-n", "2" }
                : new String[] { "ping", "-c", "2", host };
        int replyCount = 0;
        try {
            final Process process = Runtime.getRuntime().exec(command);
            final InputStream inputStream = process.getInputStream();
            final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = bufferedReader.readLine();
            while (line != null) {
                // Because && binds tighter than ||, the TTL= test applies only to lines starting
                // with Reply; any line holding " bytes from " counts on its own.
                final boolean reply = line.startsWith("Reply") && line.contains("TTL=") || line.contains(" bytes from ");
                // Reply and Request lines are shown even when not counted, so a Reply without TTL=
                // still appears in the report.
                if (reply || line.startsWith("Reply") || line.startsWith("Request")) {
                    appendNewline();
                    appendMessage(line, false, true, null, 15);
                }
                if (reply) {
                    replyCount++;
                }
                line = bufferedReader.readLine();
            }
            // The process's streams are released once its output has ended
            bufferedReader.close();
            process.getErrorStream().close();
            process.getOutputStream().close();
        } catch (final Throwable e) {
            Boot.logException(e);
        }

        // Show the result

        appendNewline();
        // Exactly 2 replies gives OK and true, and 0 gives FAILED. Any other count, such as 1 of
        // 2, gives PARTIAL FAILURE. Both failures return false, so diagnoseConnection treats them
        // alike.
        if (replyCount == 2) {
            appendMessage("OK", true, false, new Color(0, 128, 0), 15);
            return true;
        } else if (replyCount == 0) {
            appendMessage("FAILED", true, false, Color.red, 15);
            return false;
        } else {
            appendMessage("PARTIAL FAILURE", true, false, Color.red, 15);
            return false;
        }
    }

    /**
     * Body text at 12 point.
     */
    private void appendMessage(final String message, final boolean bold, final boolean italic, final Color color, final int indentPx) {
        appendStyledMessage(message, bold, italic, color, indentPx, 12);
    }

    /**
     * Leaves bold, italic and colour unset when not requested, so the pane's defaults apply. The
     * indent goes into a separate paragraph attribute set, where 0 gives no left indent.
     */
    private void appendStyledMessage(final String message, final boolean bold, final boolean italic, final Color color, final int indentPx, final int fontSize) {
        final SimpleAttributeSet attrs = new SimpleAttributeSet();
        if (bold) {
            StyleConstants.setBold(attrs, true);
        }
        if (italic) {
            StyleConstants.setItalic(attrs, true);
        }
        if (color != null) {
            StyleConstants.setForeground(attrs, color);
        }
        StyleConstants.setFontSize(attrs, fontSize);
        final SimpleAttributeSet paraAttrs = new SimpleAttributeSet();
        StyleConstants.setLeftIndent(paraAttrs, indentPx);
        appendToDocument(message, attrs, paraAttrs);
    }

    /**
     * Newlines carry no character attributes and change no paragraph attributes.
     */
    private void appendNewline() {
        appendToDocument("\n", null, null);
    }

    /**
     * Can be called from any thread, because the insert is queued with invokeLater. The queue runs
     * tasks in the order posted, so pieces appear in the order they were appended. The offset is
     * read inside the task, so each piece lands at the current end. Paragraph attributes are
     * merged, not replaced, over the inserted range, so an indent reaches the paragraph holding
     * the message.
     */
    private void appendToDocument(final String message, final SimpleAttributeSet attrs, final SimpleAttributeSet paraAttrs) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    final int offset = document.getLength();
                    document.insertString(offset, message, attrs);
                    if (paraAttrs != null) {
                        final int length = message.length();
                        document.setParagraphAttributes(offset, length, paraAttrs, false);
                    }
                } catch (final BadLocationException e) {
                    Boot.logException(e);
                }
            }
        });
    }

    /**
     * Close and Try Again end the process with different exit codes. Copy puts the report's full
     * text on the system clipboard. A bad range or an unavailable clipboard is ignored, and then
     * nothing is copied.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        if (e.getSource() == closeButton) {
            Boot.exitWith(Boot.CODE_202);
        } else if (e.getSource() == retryButton) {
            Boot.exitWith(Boot.CODE_200);
        } else if (e.getSource() == copyButton) {
            try {
                final int length = document.getLength();
                final String text = document.getText(0, length);
                final StringSelection selection = new StringSelection(text);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
            } catch (final BadLocationException | IllegalStateException ex) {
                // ignore
            }
        } else {
            // Any other source is logged along with a fresh Error, so the stack trace of this call
            // is recorded.
            Boot.logDetail("Unexpected e.getSource(): [" + e.getSource() + "]");
            Boot.logException(new Error());
        }
    }

    @Override
    public void windowOpened(final WindowEvent e) {
    }

    /**
     * Reached because the frame's default close does nothing; gives the close box the same exit
     * code as the Close button.
     */
    @Override
    public void windowClosing(final WindowEvent e) {
        Boot.exitWith(Boot.CODE_202);
    }

    @Override
    public void windowClosed(final WindowEvent e) {
    }

    @Override
    public void windowIconified(final WindowEvent e) {
    }

    @Override
    public void windowDeiconified(final WindowEvent e) {
    }

    @Override
    public void windowActivated(final WindowEvent e) {
    }

    @Override
    public void windowDeactivated(final WindowEvent e) {
    }

    /**
     * Must be called off the event dispatch thread, since it blocks; on that thread it only logs
     * and returns. The diagnostics run on their own thread, and their text reaches the pane
     * through the event queue while the caller stays parked.
     */
    public static void show(final PxComponentPc pc) {

        if (EventQueue.isDispatchThread()) {
            Boot.logDetail("Cannot show BootConnectionTest from EventDispatchThread");
            return;
        }

        final ConnectionFailurePanel panel = new ConnectionFailurePanel();
        new Thread(new Runnable() {
            @Override
            public void run() {
                panel.showFailure(pc);
            }
        }).start();

        // Block the calling thread indefinitely
        final Object waitLock = new Object();
        // No other code can reach waitLock to notify it, so this wait ends only on interruption or
        // a spurious wakeup. The buttons and the close box end the process through Boot.exitWith
        // instead.
        synchronized (waitLock) {
            try {
                waitLock.wait();
            } catch (final InterruptedException e) {
                Boot.logException(e);
            }
        }
    }
}
