/*
 * Reads a command id from a newly accepted client socket, then passes the socket and its open
 * object stream to a ClientConnectionHandler on the thread pool chosen for that id. Only the
 * opening read happens on this thread, and once the task is submitted the handler owns the socket.
 * If anything fails before hand-off, the error is logged by type and the socket is closed.
 */
package app.boot;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.io.UTFDataFormatException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

public class ClientConnectionDispatcher implements Runnable {

    private Socket socket = null;
    private InetAddress remoteAddress = null;
    private String clientName = "";

    ClientConnectionDispatcher(Socket socket, InetAddress remoteAddress, String clientName) {
        this.socket = socket;
        this.remoteAddress = remoteAddress;
        this.clientName = clientName;
    }

    @Override
    public void run() {
        // Records whether the socket has passed to the handler, so the finally block closes only
        // connections that were never handed on.
        boolean handedOn = false;
        try {
            BufferedInputStream bis = new BufferedInputStream(socket.getInputStream(), PxTcpClientServer.BUFFER_SIZE);
            ObjectInputStream ois;
            // Building either stream reads the stream header from the client, so a silent or
            // misbehaving client can raise the exceptions caught below before any command id is
            // read.
            if (Boot.getInstance().isValidatingObjectStreams()) {
                ois = PxTcpClientServer.streamFactory.createStream(bis);
            } else {
                ois = new ObjectInputStream(bis);
            }
            final int tcpCommandId = ois.readInt();
            CompressionContext pool = PxTcpClientServer.chooseThreadPool(tcpCommandId);
            // The handler gets the same stream that already consumed the header and the id, so it
            // carries on from the next object rather than reading a new header.
            ClientConnectionHandler aClient = new ClientConnectionHandler(socket, remoteAddress, clientName, tcpCommandId, ois);
            String ipAddress = remoteAddress.getHostAddress();
            pool.submitTask("TCP/IP for " + ipAddress, aClient);
            // This is set only after submitTask returns, so a submit that throws still ends with
            // the socket closed.
            handedOn = true;
        } catch (SocketException | SocketTimeoutException | EOFException e) {
        } catch (StreamCorruptedException e) {
            Boot.logMessageDetail("IP Address has unexpectedly disconnected (StreamCorruptedException) "
                    + remoteAddress.getHostAddress(), 10, 60);
        } catch (UTFDataFormatException udfe) {
            int maxExceptions = 5;
            int withinSeconds = 3600;
            Boot.logDetail("UTFDataFormatException from client " + remoteAddress.getHostAddress()
                    + " we'll only log an exception if we get this " + maxExceptions + " times in " + withinSeconds + " seconds");
            Boot.logExceptionDetail(udfe, maxExceptions, withinSeconds);
        } catch (SSLException ssle) {
            PxTcpClientServer.logSslException(ssle, remoteAddress);
        } catch (Throwable e) {
            Boot.logException(e);
            Boot.logDetail("Something bad happened Probably a disconnection of another client) "
                    + remoteAddress.getHostAddress());
        } finally {
            // A connection that was not handed on to its handler ends here
            if (!handedOn) {
                // Close failures are ignored because the connection is being dropped anyway and
                // the original error has already been handled.
                try {
                    socket.close();
                } catch (Throwable t) {
                }
            }
        }
    }

}
