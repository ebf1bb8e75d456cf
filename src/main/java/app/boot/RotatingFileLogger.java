/*
 * Appends timestamped lines to bootlog.log in Boot.baseDir, renaming the file aside once it
 * reaches the size limit and starting a fresh one. The one instance comes from getInstance.
 * Writing needs two flags: loggerEnabled, an outside switch that starts false, and doLogging,
 * which starts true and is cleared by stopLogging or by the first failed write. The static
 * writeLock guards doLogging and the writer, so checking the file, rotating it and writing a line
 * happen as one step.
 */
package app.boot;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class RotatingFileLogger {

    private static final String fileName = "bootlog.log";
    /**
     * 102,400 bytes; a file at or above this size is rotated before the next line is written.
     */
    private static final int maxLogSizeBytes = 100 * 1024;

    private static final Object writeLock = new Object();
    private BufferedWriter writer = null;
    private boolean loggerEnabled = false;
    private boolean doLogging = true;

    // Singleton

    private static final Object instanceLock = new Object();
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile RotatingFileLogger instance = null;

    public static RotatingFileLogger getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new RotatingFileLogger();
                }
            }
        }
        return instance;
    }

    // Fields

    public boolean getLoggerEnabled() {
        return loggerEnabled;
    }

    public void setLoggerEnabled(final boolean enabled) {
        loggerEnabled = enabled;
    }

    public boolean getDoLogging() {
        synchronized (writeLock) {
            return doLogging;
        }
    }

    public void setDoLogging(final boolean enabled) {
        synchronized (writeLock) {
            doLogging = enabled;
        }
    }

    // Logging

    public void log(final String text) {
        if (!getLoggerEnabled()) {
            return;
        }
        if (!getDoLogging()) {
            return;
        }
        try {
            // Each line starts with epoch milliseconds and a space.
            final String message = System.currentTimeMillis() + " " + text;
            synchronized (writeLock) {
                // Checked again under the lock, because stopLogging may have cleared the flag
                // after the first check.
                if (!getDoLogging()) {
                    return;
                }
                prepareFile();
                writer.write(message);
                writer.newLine();
                writer.flush();
            }
        } catch (final Throwable t) {
            // Any failure turns logging off and closes the writer, so one bad write is not retried
            // on every call.
            Boot.logException(t);
            setDoLogging(false);
            closeWriter();
        }
    }

    public void stopLogging() {
        if (!getLoggerEnabled()) {
            return;
        }
        if (!getDoLogging()) {
            return;
        }
        try {
            setDoLogging(false);
            closeWriter();
        } catch (final Throwable t) {
            Boot.logException(t);
        }
    }

    /**
     * The writer is closed before the rename, so the file being moved is not held open.
     * closeWriter leaves writer null, so a fresh writer is opened on the new file.
     */
    private void prepareFile() throws IOException {
        final File file = new File(Boot.baseDir, fileName);
        if (file.exists() && file.length() >= maxLogSizeBytes) {
            closeWriter();
            rotateFile();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        if (writer == null) {
            openWriter();
        }
    }

    /**
     * bootlog.log is renamed to bootlog, then the current milliseconds, then .log. If that name
     * exists, the digits 0 to 4 are prefixed in turn, and the last candidate is used even if it
     * exists. The rename is tried up to five times, 500 ms apart; false means every try failed and
     * the file stays in place.
     */
    private boolean rotateFile() {
        final File file = getLogFile();
        if (!file.exists()) {
            return true;
        }
        final String fileName = file.getName();
        String prefix = "";
        String suffix = "";
        final int i = fileName.indexOf(".");
        if (i > -1) {
            prefix = fileName.substring(0, i);
            suffix = fileName.substring(i);
        } else {
            suffix = fileName;
        }
        final String unique = prefix + System.currentTimeMillis() + suffix;
        File rotated = new File(file.getParent(), unique);
        int digit = 0;
        while (rotated.exists() && digit < 5) {
            rotated = new File(file.getParent(), digit + unique);
            digit++;
        }
        int tries = 5;
        while (tries > 0) {
            if (file.renameTo(rotated)) {
                return true;
            }
            try {
                Thread.sleep(500);
                tries--;
            } catch (final InterruptedException e) {
                // ignore
            }
        }
        return false;
    }

    private void openWriter() {
        synchronized (writeLock) {
            if (writer != null) {
                closeWriter();
            }
            try {
                // Opens in append mode, so a reopened file keeps its earlier lines.
                writer = new BufferedWriter(new FileWriter(getLogFile(), true));
            } catch (final IOException e) {
                // ignore
            }
        }
    }

    private void closeWriter() {
        synchronized (writeLock) {
            if (writer == null) {
                return;
            }
            try {
                writer.flush();
                writer.close();
            } catch (final IOException e) {
                // ignore
            } finally {
                // Cleared even when close throws, so the next prepareFile opens a new writer.
                writer = null;
            }
        }
    }

    private File getLogFile() {
        return new File(Boot.baseDir, fileName);
    }

}
