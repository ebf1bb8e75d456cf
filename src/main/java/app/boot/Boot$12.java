package app.boot;

class Boot$12
implements Runnable {
    final Boot owner;

    Boot$12(Boot boot) {
        this.owner = boot;
    }

    /**
     * Does nothing once Boot$13 has cleared the session.
     */
    public void run() {
        if (this.owner.session != null) {
            this.owner.session.toggleBarColor();
        }
    }
}
