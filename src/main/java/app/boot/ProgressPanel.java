package app.boot;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * The body of the progress window: an upper text line over the overall bar, and a lower text
 * line over the bar for the current item. The lower bar is also the one that advanceProgress
 * animates while a download runs, wrapping round at 100, and whose colour toggleBarColor flips.
 */
public class ProgressPanel extends JPanel {
    private static final Color BAR_COLOR = new Color(0, 82, 155);
    private static final Color ALT_BAR_COLOR = new Color(0, 140, 70);

    private final JLabel text1 = new JLabel(" ");
    private final JLabel text2 = new JLabel(" ");
    private final JProgressBar topBar = new JProgressBar(0, 100);
    private final JProgressBar bottomBar = new JProgressBar(0, 100);
    private float animated = 0f;

    public ProgressPanel() {
        super(new GridLayout(0, 1, 4, 4));
        setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        topBar.setStringPainted(true);
        bottomBar.setForeground(BAR_COLOR);
        add(text1);
        add(topBar);
        add(text2);
        add(bottomBar);
    }

    public void setText1(String text) {
        text1.setText(text);
    }

    public void setTopValue(int percent) {
        topBar.setValue(percent);
    }

    public void setText2(String text) {
        text2.setText(text);
    }

    public void setBottomValue(int percent) {
        animated = percent;
        bottomBar.setValue(percent);
    }

    public void advanceProgress(float step) {
        animated = (animated + step) % 100f;
        bottomBar.setValue((int) animated);
    }

    public void toggleBarColor() {
        bottomBar.setForeground(bottomBar.getForeground().equals(BAR_COLOR) ? ALT_BAR_COLOR : BAR_COLOR);
    }

    public void removeBars() {
        remove(topBar);
        remove(bottomBar);
        revalidate();
    }
}
