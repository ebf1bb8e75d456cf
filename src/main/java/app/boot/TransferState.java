/*
 * Mutable record of one transfer. state starts at 1, and isComplete is true only when state is 4.
 */
package app.boot;

class TransferState {
    int state = 1;
    String name = "";
    long lastSeen = -1;
    long firstSeen = -1;
    int version = -1;
    long serverCrc = -1;

    TransferState() {
    }

    boolean isComplete() {
        return this.state == 4;
    }
}
