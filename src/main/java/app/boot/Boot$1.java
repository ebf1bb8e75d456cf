package app.boot;

import java.net.ServerSocket;

final class Boot$1
implements Runnable {
    final ServerSocket socket;

    /**
     * Defers listening on the given server socket until run is called, so it can run on its own
     * thread.
     */
    Boot$1(ServerSocket serverSocket) {
        this.socket = serverSocket;
    }

    public void run() {
        PxTcpClientServer.listenClientServer(this.socket);
    }
}
