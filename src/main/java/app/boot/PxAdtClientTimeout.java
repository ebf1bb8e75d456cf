/*
 * Sleeps for TIMEOUT_MILLIS, one hour, then closes everything and exits the process. Because the
 * shutdown sits in finally, an interrupted sleep ends the process early rather than cancelling it.
 */
package app.boot;

final class PxAdtClientTimeout
implements Runnable {
    PxAdtClientTimeout() {
    }

    public void run() {
        PxAdtClientUtil.logMessage("Started timeout thread");
        try {
            Thread.sleep(PxAdtClientUtil.TIMEOUT_MILLIS);
        } catch (Throwable throwable) {
            PxAdtClientUtil.logException(throwable);
        } finally {
            PxAdtClientUtil.logMessage("Timed out");
            PxAdtClientUtil.closeAll(true);
            System.exit(0);
        }
    }
}
