package app.boot;

import java.io.File;
import java.io.FileFilter;

final class PxTcpClientServer$2
implements FileFilter {
    PxTcpClientServer$2() {
    }

    /**
     * Accepts only entries that are not directories.
     */
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return false;
        }
        return true;
    }
}
