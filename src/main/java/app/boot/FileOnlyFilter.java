/*
 * Rejects directories and accepts everything else, including paths that are neither files nor
 * directories.
 */
package app.boot;

import java.io.File;
import java.io.FileFilter;

final class FileOnlyFilter
implements FileFilter {
    FileOnlyFilter() {
    }

    public boolean accept(File file) {
        if (file.isDirectory()) {
            return false;
        }
        return true;
    }
}
