/*
 * Runs one accepted client socket on its own thread. It passes the socket, peer address, client
 * name and an optional command id and input stream to PxTcpClientServer.handleClientConnection.
 * Any failure is sorted into a quiet end, a short log line or a full exception log. The server's
 * active count goes up at the start and comes back down in finally, so every run keeps the two
 * calls paired. The socket is then closed.
 */
package app.boot;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.io.UTFDataFormatException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import org.bouncycastle.tls.TlsFatalAlert;

public class ClientConnectionHandler implements Runnable {
   private Socket socket = null;
   private InetAddress address = null;
   private String clientName = "";   
   private int tcpCommandId = -1;
   private ObjectInputStream inputStream = null;

   ClientConnectionHandler(Socket socket, InetAddress address, String clientName) {
      this.socket = socket;
      this.address = address;
      this.clientName = clientName;
   }

   /**
    * Used when the caller has already read a command id from the stream. The first constructor
    * leaves tcpCommandId at -1 and inputStream null, and run passes those defaults on unchanged.
    */
   ClientConnectionHandler(Socket socket, InetAddress address, String clientName,
                           final int tcpCommandId, final ObjectInputStream inputStream) {
      this.socket = socket;
      this.address = address;
      this.clientName = clientName;
      this.tcpCommandId = tcpCommandId;
      this.inputStream = inputStream;
   }

   public void run() {
      PxTcpClientServer.incrementActiveCount();
      try {
         PxTcpClientServer.handleClientConnection(socket,address,clientName,tcpCommandId,inputStream);
      } catch (SocketTimeoutException | EOFException e) {
         // normal end of a client connection
      } catch (StreamCorruptedException sce) {
         Boot.logDetail("IP Address has unexpectedly disconnected (stream corrupted) " + address.getHostAddress());
      } catch (UTFDataFormatException t) {
         Boot.logDetail("UTFDataFormatException from client " + address.getHostAddress() +
                 " we'll only log an exception if we get this " + 5 +
                 " times in " + 3600 + " seconds");
         // Passes the same thresholds, 5 and 3600, that the log line above announces.
         Boot.logExceptionDetail(t, 5, 3600);
      } catch (SSLException e) {
         PxTcpClientServer.logSslException(e, address);
      } catch (TlsFatalAlert tfa) {
         Boot.logDetail("Suppressing exception from BouncyCastle TlsFatalAlert for "
                 + "connection from " + address.getHostAddress());
         Boot.logDetail(tfa.toString());
      } catch (Throwable t) {
         // Catch-all after the specific cases. Because of this order, a subclass such as an
         // SSLException subtype reaches its own handler above rather than this one.
         Boot.logException(t);
         Boot.logDetail("Something bad happened Probably a disconnection of another client) " + address.getHostAddress());
      } finally {
         PxTcpClientServer.decrementActiveCount();
         // Closed on every end, a failed request's too
         try {
            socket.close();
         } catch (Throwable t) {
         }
      }
   }

   public InetAddress getIa() {
      return address;
   }
}
