package app.boot;

final class PxAdtClientUtil$1
implements Runnable {
    PxAdtClientUtil$1() {
    }

    /**
     * After the hour, or if the sleep is interrupted, finally logs, closes everything and exits.
     */
    public void run() {
        PxAdtClientUtil.logMessage("Started timeout thread");
        try {
            Thread.sleep(3600000L);
        } catch (Throwable throwable) {
            PxAdtClientUtil.access$100(throwable);
        } finally {
            PxAdtClientUtil.logMessage("Timed out");
            PxAdtClientUtil.access$200(true);
            System.exit(0);
        }
    }
}
