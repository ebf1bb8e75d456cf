package app.boot;

class Boot$10
implements Runnable {
    final String text1;
    final int percent;
    final String text2;
    final int secondaryPercent;
    final String title;
    final Boot owner;

    Boot$10(Boot boot, String text1, int percent, String text2, int secondaryPercent, String title) {
        this.owner = boot;
        this.text1 = text1;
        this.percent = percent;
        this.text2 = text2;
        this.secondaryPercent = secondaryPercent;
        this.title = title;
    }

    /**
     * Applies one progress update. Session and frame are checked separately because Boot$13 nulls
     * both when the window closes.
     */
    public void run() {
        if (this.owner.session != null) {
            this.owner.session.setText1(this.text1);
            this.owner.session.setTopValue(this.percent);
            this.owner.session.setText2(this.text2);
            this.owner.session.setBottomValue(this.secondaryPercent);
        }
        if (this.owner.frame != null) {
            // The title starts with the percent, e.g. 40 and "Loading" give "40% Loading".
            this.owner.frame.setTitle("" + this.percent + "% " + this.title);
        }
    }
}
