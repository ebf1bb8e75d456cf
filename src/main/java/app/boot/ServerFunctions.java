/*
 * Answers every server-function call with nothing: object requests give null, CRC, secure-client
 * and permission checks give false, and timeouts, commands and stream requests change nothing.
 */
package app.boot;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.zip.Checksum;

import javax.net.ssl.SSLSocket;

/**
 * The server-function handler PxTcpClientServer holds until the application installs its own
 * with Boot.addTcpListener: it allows no function, so every call is refused.
 */
public class ServerFunctions implements ConnectionHandler {

    /**
     * Reads and writes neither stream, so whatever the caller sent stays unread.
     */
    public Object handleRequest(int function, ObjectInputStream ois, ObjectOutputStream oos, Object param) {
        return null;
    }

    public Object handleChecksumRequest(int function, ObjectInputStream ois, ObjectOutputStream oos, Object param,
            Checksum checksum) {
        return null;
    }

    public boolean handleCrcRequest(int function, ObjectOutputStream oos, ObjectInputStream ois,
            InetAddress inetAddress, String remoteHostName, Checksum checksum) {
        return false;
    }

    /**
     * The value is dropped; this handler keeps no timeout.
     */
    public void setTimeout(long millis) {
    }

    public Object handleCommand(int tcpCommandId, Object commandParam) {
        return null;
    }

    public void handleStreamRequest(int tcpCommandId, ObjectOutputStream dos, ObjectInputStream dis,
            InetAddress inetAddress, String remoteHostName, Socket socket) {
    }

    /**
     * Reports every TLS peer as not secure, whatever its certificate.
     */
    public boolean isSecureClient(SSLSocket sslSocket) {
        return false;
    }

    /**
     * False for any function number and any address, loopback included.
     */
    public boolean isAllowedFunction(int function, InetAddress remoteAddress) {
        return false;
    }
}
