package app.boot;

/**
 * Read by Boot.getInstance so that this class is initialised with the Boot object.
 */
final class BootResources {
    static final Object initMarker = new Object();
}
