package app.boot;

import java.util.ArrayList;

class Boot$15
implements Runnable {
    final ArrayList list;
    final Boot owner;

    Boot$15(Boot boot, ArrayList list) {
        this.owner = boot;
        this.list = list;
    }

    /**
     * Defers Boot.access$700 on the captured list until run is called.
     */
    public void run() {
        Boot.access$700(this.list);
    }
}
