package app.boot;

/**
 * Thrown when a class is missing from a real jar. Unchecked, since the method that throws it
 * declares nothing.
 */
public final class ResourceLoadException extends RuntimeException {
    public ResourceLoadException(String msg) {
        super(msg);
    }
}
