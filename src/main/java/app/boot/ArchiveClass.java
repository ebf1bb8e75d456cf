package app.boot;

/**
 * A loader registered per id with Boot.registerClassLoaders; Boot.dispatchToLoader hands it a
 * value.
 */
public interface ArchiveClass {
    public void accept(Object value);
}
