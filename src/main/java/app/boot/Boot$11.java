package app.boot;

class Boot$11
implements Runnable {
    final float progress;
    final Boot owner;

    Boot$11(Boot boot, float progress) {
        this.owner = boot;
        this.progress = progress;
    }

    /**
     * Does nothing once Boot$13 has cleared the session.
     */
    public void run() {
        if (this.owner.session != null) {
            this.owner.session.advanceProgress(this.progress);
        }
    }
}
