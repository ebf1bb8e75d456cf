package app.boot;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * A server socket on 127.0.0.1 that retries the bind a few times, a second apart, while the port
 * is still held by a process that is going away.
 */
public class RetryServerSocket extends ServerSocket {
    public RetryServerSocket(int port) throws IOException {
        super();
        setReuseAddress(true);
        for (int attempt = 1; ; attempt++) {
            try {
                bind(new InetSocketAddress(InetAddress.getByName(PxAdtClientUtil.HOST), port));
                return;
            } catch (BindException e) {
                if (attempt >= 5) {
                    throw e;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }
}
