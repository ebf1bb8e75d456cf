/*
 * Declares the logging operations the boot code relies on: messages, warnings, debug lines,
 * errors, exceptions, section headings, and reading and clearing the stored log.
 */
package app.boot;

import java.util.zip.DataFormatException;

public interface BootLogger
{
    public static final String BOOT_LOG_TAG = "<BootLog>";
    public static final String SCREEN_ONLY_TAG = "<ScreenOnly>";

    public void logException(Throwable th);
    public void logMessage(String msg);
    public void logWarning(String msg);
    public void logDebug(String msg);
    public void logError(String msg);
    public void logExceptionAt(Throwable th, int keepLines, int startLine);
    public void logMessageAt(String msg, int keepLines, int startLine);
    public void logSection(String msg);
    /**
     * Implementations may throw DataFormatException, so callers must handle it.
     */
    public void readLog() throws DataFormatException; 
    public void clearLog();
}
