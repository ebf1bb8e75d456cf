package app.boot;

/**
 * Names Boot reads for its time zone and its LAN update log line.
 */
final class BootConstants {
    static final String TIMEZONE_PROPERTY = "tpp.timezone";
    static final String GMT_ID = "GMT";
    static final String UPDATE_START_LOG = "Telling LAN clients to update";
}
