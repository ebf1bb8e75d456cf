package app.boot;

class Boot$13
implements Runnable {
    final Boot owner;

    Boot$13(Boot boot) {
        this.owner = boot;
    }

    /**
     * Clearing frame also ends the Boot$8 loop, which runs only while frame is non-null.
     */
    public void run() {
        if (this.owner.frame != null) {
            this.owner.frame.dispose();
        }
        this.owner.frame = null;
        this.owner.session = null;
    }
}
