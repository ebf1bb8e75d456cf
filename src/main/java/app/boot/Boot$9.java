package app.boot;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;

class Boot$9
implements Runnable {
    final String title;
    final boolean compact;
    final Boot owner;

    Boot$9(Boot boot, String title, boolean compact) {
        this.owner = boot;
        this.title = title;
        this.compact = compact;
    }

    /**
     * Builds and shows the progress window. The non-compact window is 135 pixels tall and has its
     * bars removed, while the compact one keeps them at 180.
     */
    public void run() {
        this.owner.session = new ProgressPanel();
        this.owner.frame = new JFrame(this.title);
        this.owner.frame.setResizable(false);
        if (!this.compact) {
            this.owner.session.removeBars();
        }
        this.owner.frame.getContentPane().setLayout(new BorderLayout());
        this.owner.frame.getContentPane().add(this.owner.session, "Center");
        this.owner.frame.setIconImage(AlertDialog.getIcon());
        // 0 is DO_NOTHING_ON_CLOSE, so the user cannot close the window during boot.
        this.owner.frame.setDefaultCloseOperation(0);
        if (this.compact) {
            this.owner.frame.setSize(new Dimension(550, 180));
        } else {
            this.owner.frame.setSize(new Dimension(550, 135));
            this.owner.session.removeBars();
        }
        try {
            Dimension dimension = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds().getSize();
            // Centres on the default screen, e.g. a 1920-wide screen gives x = (1920 - 550) / 2 =
            // 685.
            this.owner.frame.setLocation((dimension.width - this.owner.frame.getWidth()) / 2, (dimension.height - this.owner.frame.getHeight()) / 2);
            this.owner.frame.toFront();
        } catch (Throwable throwable) {
        }
        this.owner.frame.show();
    }
}
