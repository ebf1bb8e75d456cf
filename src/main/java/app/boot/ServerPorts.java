package app.boot;

/**
 * The launcher's version, year and number, returned by Boot.getVersionYear and getVersionNo.
 */
final class ServerPorts {
    static short getPrimaryPort() {
        return 2026;
    }

    static short getSecondaryPort() {
        return 1;
    }
}
