package app.boot;

/**
 * Counts the multicast packets that were handled without error; in debug mode every hundredth is
 * logged.
 */
final class MulticastPacketCounter {
    private static long packets = 0;

    static synchronized void onPacketReceived() {
        packets++;
        if (Boot.debugMode && packets % 100 == 0) {
            Boot.logDetail("Multicast packets handled: " + packets);
        }
    }
}
