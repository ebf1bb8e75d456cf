/*
 * Shows a launch failure in its own red-bordered window and lets the user copy the text, try again
 * or close. Closing the window and the Close button both call Boot.exitWith with CODE_202, while
 * Try Again uses CODE_200. show() builds the panel, which makes the frame visible, and then starts
 * a worker thread that writes the message. Each text write is queued to the event dispatch thread,
 * so writes to the document happen there in the order they were made. The thread that called
 * show() then blocks.
 */
package app.boot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.Beans;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public final class BootErrorPanel extends JPanel implements ActionListener, WindowListener
{

	public static final int CODE_DIALOG_OPEN = 502;
	public static final int CODE_CLIENT_ERROR = 503;
	public static final int CODE_CLIENT_FAILED = 504;
	public static final int CODE_ABORTED = 506;
	public static final int CODE_EXIT = 509;

	/**
	 * Stays null unless the constructor runs outside design time; copying and appending use it
	 * without a null check.
	 */
	DefaultStyledDocument document = null;
	private JFrame frame = null;

	public BootErrorPanel()
	{
		this.setBorder(new LineBorder(Color.RED, 3));
		try
		{
			buildLayout();

			// Inside a GUI builder only the layout is built: no document, listeners or frame are
			// set up.
			if(!Beans.isDesignTime())
			{
				document = new DefaultStyledDocument();
				textPane.setDocument(document);
				closeButton.addActionListener(this);
				retryButton.addActionListener(this);
				copyButton.addActionListener(this);

				Image img = MessageDialog.getIcon();

				frame = new JFrame();
				frame.addWindowListener(this);
				// Closing the window does nothing by itself, so closing always goes through
				// windowClosing, which exits the same way the Close button does.
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				frame.setTitle("Launch Failure");
				frame.setIconImage(img);
				JPanel contentPane = (JPanel) (frame.getContentPane());
				contentPane.setLayout(new BorderLayout());
				contentPane.add(this, BorderLayout.CENTER);
				// Wide enough for the three buttons on one row whatever the look and feel.
				frame.setSize(new Dimension(Math.max(350, buttonPanel.getPreferredSize().width + 20), 150));
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
				frame.toFront();
				// Try Again gets the first keyboard focus.
				retryButton.requestFocusInWindow();
			}
		}
		catch(Exception e)
		{
			// A failure while building the window is logged and not rethrown, so the caller still
			// gets a panel, possibly with no visible frame.
			Boot.logException(e);
		}
	}

	private void buildLayout()
	{
		this.setLayout(new BorderLayout(0, 0));
		this.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		copyButton.setText("Copy to Clipboard");
		buttonPanel.add(copyButton);
		retryButton.setText("Try Again");
		buttonPanel.add(retryButton);
		closeButton.setText("Close");
		buttonPanel.add(closeButton);
		this.add(scrollPane, BorderLayout.CENTER);
		textPane.setEditable(false);
		scrollPane.setViewportView(textPane);
	}
	/**
	 * These initializers run before the constructor body even though they are declared below it,
	 * so buildLayout already sees non-null components.
	 */
	private final JPanel buttonPanel = new JPanel();
	private final JButton closeButton = new JButton();
	private final JScrollPane scrollPane = new JScrollPane();
	final JTextPane textPane = new JTextPane();
	private final JButton retryButton = new JButton();
	private final JButton copyButton = new JButton();

	public void windowOpened(WindowEvent e)
	{
	}

	public void windowClosing(WindowEvent e)
	{
		Boot.exitWith(Boot.CODE_202);
	}

	public void windowClosed(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	/**
	 * The handler matches the event source by identity against the three buttons; any other source
	 * is only logged.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == closeButton)
		{
			Boot.exitWith(Boot.CODE_202);
		}
		else if(e.getSource() == retryButton)
		{
			Boot.exitWith(Boot.CODE_200);
		}
		else if(e.getSource() == copyButton)
		{
			try
			{
				// Copies the whole document. If the system clipboard is busy, the
				// IllegalStateException is swallowed and nothing is copied.
				int length = document.getLength();
				String text = document.getText(0, length);
				StringSelection selection = new StringSelection(text);
				Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
				clip.setContents(selection, null);
			}
			catch(BadLocationException e1){}
			catch(IllegalStateException ex){}
		}
		else
		{
			Boot.logDetail( "Unexpected e.getSource(): ["+e.getSource()+"]");
			// A new Error is logged only to record the stack trace that led here.
			Boot.logException( new Error() );
		}
	}

	/**
	 * leftIndent is applied as the paragraph's left indent.
	 */
	private void appendStyled(final String str, final boolean bold, final boolean italic, final Color color, final int leftIndent, final int fontSize)
	{
		// Bold, italic and color are set only when requested, but the font size is always set, so
		// every styled run carries an explicit size.
		SimpleAttributeSet attr = null;
		attr = new SimpleAttributeSet();
		if( bold )
			StyleConstants.setBold(attr, true);
		
		if( italic )
			StyleConstants.setItalic(attr, true);
		
		if( color != null )
			StyleConstants.setForeground(attr, color);
		
		StyleConstants.setFontSize(attr, fontSize);

		SimpleAttributeSet paraSet = new SimpleAttributeSet();
		StyleConstants.setLeftIndent(paraSet, leftIndent);

		appendText( str, attr, paraSet);
	}

	private void appendNewline()
	{
		appendText("\n", null, null);
	}

	private void appendText(final String str, final SimpleAttributeSet attr, final SimpleAttributeSet paraSet)
	{
		// The insert runs later on the event dispatch thread. Because startPos is read inside
		// run(), each append lands after every append queued before it.
		SwingUtilities.invokeLater(new Runnable(){
			public void run()
			{
				try
				{
					int startPos = document.getLength();
					// A newline is inserted with null attributes. For styled text, the paragraph
					// attributes are merged over just the inserted range, because the replace flag
					// is false.
					document.insertString(startPos, str, attr); if(paraSet != null)
					{
						int len = str.length();
						document.setParagraphAttributes(startPos, len, paraSet, false);
					}
					int endPos = document.getLength();
					// The caret moves to the end so the newest text scrolls into view.
					textPane.setCaretPosition(endPos);
				}
				catch(BadLocationException e)
				{
					Boot.logException( e );
				}
			}
		});
	}

	public static void show( final int exitCode )
	{
		// Refused on the event dispatch thread because the method blocks its caller, and that
		// thread must stay free to run the queued appends and the button events.
		if( EventQueue.isDispatchThread() )
		{
			Boot.logDetail( "Cannot show GenericBootErrorDialog from EventDispatchThread" );
			return;
		}
		final BootErrorPanel genericErrorPanel = new BootErrorPanel();
		(new Thread( new Runnable(){
			@Override
			public void run()
			{
				genericErrorPanel.showLaunchError( exitCode );
			}
		})).start();
		
		// Blocks the calling thread; nothing notifies this monitor.
		final Object monitor = new Object();
		synchronized( monitor )
		{
			try
			{
				monitor.wait();
			}
			catch (InterruptedException e)
			{
				Boot.logException( e );
			}
		}
	}

	/**
	 * Appends a newline and then a bold 14-point line; for example, a code of 504 shows "Failed to
	 * launch client with error code: 504".
	 */
	final void showLaunchError( int code )
	{
			appendNewline();
			appendStyled("Failed to launch client with error code: "+code, true, false, null, 0, 14);
	}
}
