package app.boot;

/**
 * An in-memory source of class bytes, looked up by package prefix in development mode.
 */
public interface ResourceSource {
    public boolean isReady();

    public byte[] getBytes(String className) throws ClassNotFoundException;
}
