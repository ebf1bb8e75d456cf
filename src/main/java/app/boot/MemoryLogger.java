/*
 * Collects boot log lines in memory while echoing each to standard output or standard error, and
 * can move them to a file and back. Every line goes through write, which prints it and appends it,
 * with the platform line separator, to a buffer that begins with a <BootLog> marker. clearLog
 * encodes the buffer with a StreamCipher keyed by StringTable.logCodecKey and overwrites b00.log
 * in Boot.baseDir. readLog decodes such a file, strips its marker, appends the text to the buffer
 * and deletes the file.
 */
package app.boot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.DataFormatException;

public final class MemoryLogger implements BootLogger {

    /**
     * Set by every logException call and never reset here, so one logged exception marks the rest
     * of the run.
     */
    public static boolean hadUnrecoverableError = false;

    private static final String bufferFileName = "b00.log";

    /**
     * Day of month and time to milliseconds; the month and year are left out.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("dd HH:mm:ss.SSS");

    private StringBuilder buffer = new StringBuilder(64 * 1024);
    private String lineSeparator = null;

    public MemoryLogger() {
        lineSeparator = System.getProperty("line.separator");
        buffer.append("<BootLog>");
    }

    /**
     * The finally block deletes the file even when decoding throws a DataFormatException, so a bad
     * file is read at most once.
     */
    @Override
    public void readLog() throws DataFormatException {
        File file = null;
        try {
            file = new File(Boot.baseDir + bufferFileName);
            if (file.exists()) {
                final byte[] bytes = Boot.readFileBytesOrNull(Boot.baseDir + bufferFileName);
                final byte[] keyBytes = StringTable.logCodecKey.getBytes();
                final byte[] decoded = Boot.decodeBytes(bytes, -1, new StreamCipher(keyBytes), true, false);
                // Removes the marker stored in the file, so only this buffer's opening marker
                // remains.
                final String buffered = new String(decoded).replace("<BootLog>", "");
                buffer.append(buffered);
                buffer.append(lineSeparator);
            }
        } finally {
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Writes the stack trace to standard error and the buffer. If that fails, it notes the failure
     * and prints both traces directly. A NoClassDefFoundError also adds an error line.
     */
    @Override
    public void logException(final Throwable e) {
        hadUnrecoverableError = true;

        PrintWriter printWriter = null;
        StringWriter stringWriter = null;
        try {
            stringWriter = new StringWriter(1024);
            printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            write(System.err, stringWriter.toString());
        } catch (final Throwable err) {
            write(System.err, "Had error logging exception");
            e.printStackTrace();
            err.printStackTrace();
        } finally {
            closeQuietly(printWriter);
            closeQuietly(stringWriter);
        }
        if (e instanceof NoClassDefFoundError) {
            logError("Unreliable local area network - not clinically safe to continue");
        }
    }

    /**
     * The id and line number are not recorded; the exception goes through logException.
     */
    @Override
    public void logExceptionAt(final Throwable e, final int id, final int lineNumber) {
        logException(e);
    }

    /**
     * Messages logged this way are written as errors.
     */
    @Override
    public void logMessageAt(final String message, final int id, final int lineNumber) {
        logError(message);
    }

    private static String timestamp() {
        return timeFormat.format(new Date());
    }

    /**
     * Plain messages carry no prefix or timestamp, unlike warning, debug and error lines.
     */
    @Override
    public void logMessage(final String message) {
        write(System.out, message);
    }

    @Override
    public void logSection(final String message) {
        // do nothing
    }

    @Override
    public void logWarning(final String message) {
        write(System.out, "B " + timestamp() + " " + message);
    }

    @Override
    public void logDebug(final String message) {
        write(System.out, "B " + timestamp() + " DBG " + message);
    }

    @Override
    public void logError(final String message) {
        write(System.out, "B " + timestamp() + " ERR " + message);
    }

    private void write(final PrintStream out, final String message) {
        out.println(message);
        buffer.append(message);
        buffer.append(lineSeparator);
    }

    /**
     * For example, with LF as the separator and one write of x, the buffer is <BootLog>x followed
     * by LF, and the result is <BootLog>x.
     */
    public String getBuffer() {
        if (buffer.length() > 1) {
            // Drops the trailing line separator (CR LF, or LF alone). Because the buffer starts
            // with the marker, it is never empty here.
            return buffer.substring(0, buffer.length() - lineSeparator.length());
        }
        return "";
    }

    private static void closeQuietly(final Writer writer) {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (final Throwable e) {
            // ignore
        }
    }

    /**
     * Stores the buffer rather than discarding it: the buffer is kept, and b00.log is replaced,
     * not appended to, with the encoded text. Nothing is written when Boot.baseDir is null.
     * Failures are logged, and the stream is closed in finally.
     */
    @Override
    public void clearLog() {

        if (Boot.baseDir == null) {
            return;
        }

        FileOutputStream fileOutputStream = null;
        try {
            final String s = getBuffer();
            if (s.isEmpty()) {
                return;
            }

            final File file = new File(Boot.baseDir + bufferFileName);
            fileOutputStream = new FileOutputStream(file);

            final byte[] bytes = s.getBytes();
            final byte[] keyBytes = StringTable.logCodecKey.getBytes();
            final StreamCipher codec = new StreamCipher(keyBytes);

            final byte[] encoded = Boot.getInstance().transformBytes(bytes, codec);
            fileOutputStream.write(encoded);

        } catch (final Throwable e) {

            Boot.logException(e);

        } finally {

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (final IOException e) {
                    Boot.logException(e);
                }
            }
        }
    }

}
