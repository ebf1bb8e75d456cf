package app.boot;

class TransferState {
    /**
     * state starts at 1, and isComplete is true only at 4. A value of -1 means not yet set.
     */
    int state = 1;
    String name = "";
    long lastSeen = -1;
    long firstSeen = -1;
    int retryCount = -1;
    long deadline = -1;

    TransferState() {
    }

    boolean isComplete() {
        return this.state == 4;
    }
}
