package app.boot;

class Boot$7
implements Runnable {
    final byte[] data;
    final Boot owner;

    Boot$7(Boot boot, byte[] data) {
        this.owner = boot;
        this.data = data;
    }

    /**
     * Sends the same packet five times, 10 ms apart. An interrupted sleep is ignored, and
     * hasUpdate is cleared only after all five sends.
     */
    public void run() {
        for (int i = 0; i < 5; ++i) {
            this.owner.sendPacket(1, -1L, this.data);
            try {
                Thread.sleep(10L);
            } catch (Throwable throwable) {}
        }
        this.owner.hasUpdate = false;
    }
}
