/*
 * Runs a loopback service on port 17341 that holds one ticket string for the life of the process.
 * main builds a log path under the working directory, deletes the old log, starts a thread that
 * ends the process after an hour, and then accepts one connection at a time. Each connection sends
 * a single line: "givetckt <ticket>" stores the ticket, "gettckt" writes it back and ends the
 * service, and "exit" or anything else also ends it. All state is static and is shared with the
 * timeout thread through closeAll and the log methods.
 */
package app.boot;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

public final class PxAdtClientUtil {
    public static final int PORT = 17341;
    public static final String HOST = "127.0.0.1";
    public static final String CRLF = "\r\n";
    private static final String LOG_FILE_NAME = "adtClient";
    static final long TIMEOUT_MILLIS = 3600000L;
    public static final String COMMAND_EXIT = "exit";
    public static final String COMMAND_GIVE_TICKET = "givetckt";
    public static final String COMMAND_GET_TICKET = "gettckt";
    private static BufferedReader reader = null;
    private static BufferedWriter writer = null;
    private static RetryServerSocket serverSocket = null;
    private static Socket clientSocket = null;
    private static boolean done = false;
    /**
     * Empty means no ticket is held, and storeTicket refuses a second one. A "givetckt " line with
     * nothing after the space stores an empty string, which still counts as none.
     */
    private static String ticket = "";
    private static String logPath = "";
    /**
     * Serialises logLine between the server thread and the timeout thread so their appends to the
     * log file do not interleave.
     */
    private static Object logLock = new Object();

    public static void main(String[] args) {
        String userDir = System.getProperty("user.dir").toLowerCase();
        // Backslash separators make this a Windows path; for example a working directory of C:\App
        // gives c:\app\temp\adtClient.
        logPath = userDir + "\\temp\\" + LOG_FILE_NAME;
        PxAdtClientUtil.deleteOldLog();
        // The timeout thread starts before accept, so the one-hour limit also covers a server that
        // never gets a connection.
        PxAdtClientUtil.startTimeoutThread();
        PxAdtClientUtil.runServer();
    }

    private static void deleteOldLog() {
        try {
            File file = new File(logPath);
            if (file.exists() && !file.delete()) {
                System.out.println("Failed to delete log file");
            }
        } catch (Throwable throwable) {
            String trace = PxAdtClientUtil.stackTraceToString(throwable);
            System.out.println(trace);
        }
    }

    private static void startTimeoutThread() {
        PxAdtClientTimeout timeoutTask = new PxAdtClientTimeout();
        new Thread(timeoutTask, "Timeout Thread").start();
    }

    private static void runServer() {
        try {
            PxAdtClientUtil.logMessage("Opening socket on port: 17341");
            serverSocket = new RetryServerSocket(PORT);
        } catch (Throwable throwable) {
            PxAdtClientUtil.logException(throwable);
            System.exit(0);
        }
        try {
            while (!done) {
                String hostAddress;
                boolean isLocal;
                // Blocks until a client connects. Each connection is closed by closeAll(false)
                // before the next accept.
                clientSocket = serverSocket.accept();
                hostAddress = clientSocket.getInetAddress().getHostAddress();
                PxAdtClientUtil.logMessage("Accepted connection from: " + hostAddress);
                isLocal = hostAddress.equals(HOST);
                if (!isLocal) {
                    PxAdtClientUtil.logMessage("Received connection from non-local host: " + hostAddress);
                    return;
                }
                InputStream inputStream = clientSocket.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                reader = new BufferedReader(inputStreamReader);
                OutputStream outputStream = clientSocket.getOutputStream();
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                writer = new BufferedWriter(outputStreamWriter);
                PxAdtClientUtil.handleCommand();
                PxAdtClientUtil.closeAll(false);
            }
        } catch (Throwable throwable) {
            PxAdtClientUtil.logException(throwable);
        } finally {
            // This is reached once done is set by exit, gettckt or a bad or failed command, after
            // a non-local connection, or after an exception. It also closes the server socket and
            // ends the process.
            PxAdtClientUtil.closeAll(true);
            System.exit(0);
        }
    }

    private static void handleCommand() {
        try {
            // readLine returns null when the client closes without sending a line. The resulting
            // NullPointerException is caught below and ends the service like any other failure.
            String command = reader.readLine();
            if (command.equals(COMMAND_EXIT)) {
                done = true;
            } else if (command.startsWith(COMMAND_GIVE_TICKET)) {
                PxAdtClientUtil.storeTicket(command);
            } else if (command.equals(COMMAND_GET_TICKET)) {
                PxAdtClientUtil.giveTicket(command);
            } else {
                PxAdtClientUtil.logError("Invalid command: " + command);
                done = true;
            }
        } catch (SocketException socketException) {
            done = true;
            PxAdtClientUtil.logException(socketException);
        } catch (Throwable throwable) {
            done = true;
            PxAdtClientUtil.logException(throwable);
        }
    }

    private static void storeTicket(String command) {
        if (ticket.length() != 0) {
            PxAdtClientUtil.logError("Received more than one ticket");
            done = true;
            return;
        }
        // 32 is the space character, and the ticket is everything after the first space, so
        // "givetckt a b" stores "a b". A line with no space gives -1 and is rejected.
        int spaceIndex = command.indexOf(32);
        if (spaceIndex < 1) {
            PxAdtClientUtil.logError("Invalid givetckt command: " + command);
            done = true;
            return;
        }
        ticket = command.substring(spaceIndex + 1, command.length());
        PxAdtClientUtil.logMessage("Received ticket");
    }

    private static void giveTicket(String command) throws IOException {
        // Ends the service whether or not a ticket is held, so each run hands the ticket out at
        // most once.
        done = true;
        if (ticket.length() == 0) {
            PxAdtClientUtil.logError("Asked for a ticket and I don't have one");
            return;
        }
        PxAdtClientUtil.logMessage("Giving ticket");
        writer.write(ticket);
        // The line ends with CR LF and is flushed before closeAll closes the socket.
        writer.write(CRLF);
        writer.flush();
    }

    static void logException(Throwable throwable) {
        String trace = PxAdtClientUtil.stackTraceToString(throwable);
        PxAdtClientUtil.logLine(trace);
    }

    private static String stackTraceToString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter(8192);
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    private static void logError(String message) {
        PxAdtClientUtil.logLine("Error: " + message);
    }

    /**
     * Prints each line to standard output and appends it, prefixed with the current date, to the
     * log file, which is opened and closed on every call. File errors are printed, never thrown.
     */
    private static void logLine(String line) {
        synchronized (logLock) {
            System.out.println(line);
            BufferedOutputStream bufferedOutputStream = null;
            try {
                File file = new File(logPath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(file, true);
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                Date date = new Date();
                byte[] bytes = (date.toString() + " " + line + CRLF).getBytes();
                fileOutputStream.write(bytes, 0, bytes.length);
                fileOutputStream.flush();
            } catch (Throwable throwable) {
                String trace = PxAdtClientUtil.stackTraceToString(throwable);
                System.out.println(trace);
            } finally {
                try {
                    if (bufferedOutputStream != null) {
                        bufferedOutputStream.close();
                    }
                } catch (Throwable throwable) {
                    String trace = PxAdtClientUtil.stackTraceToString(throwable);
                    System.out.println(trace);
                }
            }
        }
    }

    static void logMessage(String message) {
        PxAdtClientUtil.logLine(message);
    }

    /**
     * With exiting true the server socket is also closed. With false, only the current client
     * socket, reader and writer are closed, so the accept loop can continue. All closes share one
     * try block, so a throwable from one close is logged and skips the closes after it.
     */
    static void closeAll(boolean exiting) {
        if (exiting) {
            PxAdtClientUtil.logMessage("Exiting");
        } else {
            PxAdtClientUtil.logMessage("Closing Session");
        }
        try {
            if (clientSocket != null) {
                PxAdtClientUtil.logMessage("Closing socket");
                clientSocket.close();
            }
            if (serverSocket != null && exiting) {
                PxAdtClientUtil.logMessage("Closing server socket");
                serverSocket.close();
            }
            if (reader != null) {
                PxAdtClientUtil.logMessage("Closing reader");
                reader.close();
            }
            if (writer != null) {
                PxAdtClientUtil.logMessage("Closing writer");
                writer.close();
            }
        } catch (Throwable throwable) {
            PxAdtClientUtil.logException(throwable);
        }
    }
}
