package app.boot;

/**
 * The launcher's version, year and number, returned by Boot.getVersionYear and getVersionNo.
 */
final class BootVersion {
    static short getYear() {
        return 2026;
    }

    static short getNumber() {
        return 1;
    }
}
