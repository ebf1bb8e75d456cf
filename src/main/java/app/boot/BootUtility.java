/*
 * Lazily creates one shared instance whose constructor tries to load a native library, then
 * reports the memory size through that library. The library name gets a "64" suffix only when the
 * tpp.processor.bitdepth system property is exactly "64"; a missing property loads the plain name.
 */
package app.boot;

final class BootUtility {
    private boolean loaded = false;
    private static BootUtility instance = null;

    private BootUtility() {
        this.loadNativeLibrary();
    }

    protected static BootUtility getInstance() {
        if (instance == null) {
            instance = new BootUtility();
        }
        return instance;
    }

    /**
     * Returns -1 without touching native code when loading failed, so callers must read -1 as
     * "size unavailable".
     */
    protected long getMemorySize() {
        if (!this.loaded) {
            return -1L;
        }
        return this.nGetMemorySize();
    }

    private native long nGetMemorySize();

    private void loadNativeLibrary() {
        try {
            boolean is64Bit = "64".equals(System.getProperty("tpp.processor.bitdepth"));
            String libraryName = "PxService";
            if (is64Bit) {
                libraryName = libraryName + "64";
            }
            System.loadLibrary(libraryName);
            this.loaded = true;
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            Boot.logError("Error loading PxService.dll. Message [" + unsatisfiedLinkError.getMessage() + "]");
            this.loaded = false;
        } catch (Throwable throwable) {
            // Other throwables are only logged and leave loaded at its initial false.
            Boot.logException(throwable);
        }
    }
}
