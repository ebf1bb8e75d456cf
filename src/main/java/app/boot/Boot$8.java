package app.boot;

import javax.swing.JFrame;

class Boot$8
implements Runnable {
    final JFrame frame;
    final float interval;
    final int every;
    final int sleepMillis;
    final Boot owner;

    Boot$8(Boot boot, JFrame frame, float interval, int every, int sleepMillis) {
        this.owner = boot;
        this.frame = frame;
        this.interval = interval;
        this.every = every;
        this.sleepMillis = sleepMillis;
    }

    /**
     * Runs until the window is closed or replaced. Every `every`-th pass advances twice, e.g.
     * every 3 gives double steps on passes 3, 6 and 9. `every` must not be 0.
     */
    public void run() {
        int count = 0;
        JFrame startFrame = this.frame;
        while (this.owner.frame != null && startFrame == this.owner.frame) {
            Boot.access$200(this.owner, this.interval);
            if (++count % this.every == 0) {
                Boot.access$200(this.owner, this.interval);
            }
            this.owner.refreshDisplay();
            try {
                Thread.sleep(this.sleepMillis);
                continue;
            } catch (Throwable throwable) {
                // A failed sleep is logged and the loop carries on.
                Boot.logException(throwable);
                continue;
            }
        }
    }
}
