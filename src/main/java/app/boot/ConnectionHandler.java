/*
 * Contract for serving numbered requests over object streams, with checksum, CRC, command and
 * raw-socket variants. It also gates access by SSL client and by function and remote address.
 */
package app.boot;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.zip.Checksum;

import javax.net.ssl.SSLSocket;

public interface ConnectionHandler {


    public Object handleRequest(int function, 
                                  ObjectInputStream ois, 
                                  ObjectOutputStream oos,
                                  Object param);
    
    public Object handleChecksumRequest(int function, 
                                  ObjectInputStream ois, 
                                  ObjectOutputStream oos,
                                  Object param,
                                  Checksum checksum);    
    
    /**
     * Unlike handleRequest, the output stream comes before the input stream here, so implementers
     * must keep this parameter order.
     */
    public boolean handleCrcRequest(int function, 
                                    ObjectOutputStream oos,
                                    ObjectInputStream ois, 
                                    InetAddress inetAddress, 
                                    String remoteHostName, 
                                    Checksum checksum);
    
    public void setTimeout(long millis);
    
       
    /**
     * Executes a command by id with no streams involved, returning its result object.
     */
    public Object handleCommand(int tcpCommandId, Object commandParam);   
    
    public void handleStreamRequest(int tcpCommandId, ObjectOutputStream dos, ObjectInputStream dis, InetAddress inetAddress, String remoteHostName, Socket socket);
    
    
    /**
     * Decides from the SSL socket whether the connected client is accepted.
     */
    public boolean isSecureClient(SSLSocket sslSocket);
    
    /**
     * Answers whether a function id may be served to the given remote address.
     */
    public boolean isAllowedFunction(int function, InetAddress remoteAddress);   
    
    
}
