/*
 * Holds one pooled TCP connection: its host, port and channel, and the inUse claim flag that
 * ConnectionPool sets and clears under the host list's lock. It also holds progress counters that
 * sendMessage and readFrame update for dumpConnections, and the keep-alive values last applied.
 */
package app.boot;

import java.nio.channels.SocketChannel;

public final class PooledSocket
{
    public static final int STATE_IDLE       = 0;
    public static final int STATE_SENDING    = 1;
    public static final int STATE_RECEIVING  = 2;

    protected String    host                = "";
    protected int       port                = -1;
    protected SocketChannel channel         = null;
    /**
     * True while a caller owns the socket; changed by ConnectionPool under the lock of the host's
     * socket list.
     */
    protected boolean   inUse               = false;
    /**
     * Written by sendMessage and read without a lock by dumpConnections.
     */
    protected int       state               = STATE_IDLE;

    /**
     * Set when a send starts, -1 before any; compared with the 30-minute idle cutoff.
     */
    protected long      lastUsedMillis      = -1;

    // For state: STATE_SENDING
    protected int       bytesToSend         = -1;
    protected int       bytesSent           = 0;

    // For state: STATE_RECEIVING
    protected long      receiveStartMillis  = -1;
    protected int       bytesExpected       = -1;
    protected int       bytesReceived       = -1;

    private boolean usingTcpKeepAliveOptions= false;
    /**
     * -1 until options are first applied, so the first call that asks for options applies them.
     */
    private int keepAliveTime               = -1;
    private int keepAliveInterval           = -1;


    PooledSocket(String host, int port, SocketChannel channel)
    {
        // save
        this.host = host;
        this.port = port;
        this.channel = channel;
    }

    /**
     * Method matchesEndpoint.
     * @param host
     * @param port
     * @return boolean
     */
    boolean matchesEndpoint(String host, int port)
    {
        return host.equals(this.host) && port == this.port;
    }

    /**
     * Method getSc.
     *
     * @return SocketChannel
     */
    public SocketChannel getSc()
    {
        return channel;
    }

    /**
     * Method setSc.
     *
     * @param sc
     *            SocketChannel
     */
    public void setSc(SocketChannel sc)
    {
        this.channel = sc;
    }

    public void setTcpKeepAliveSettingsIfRequired(boolean setTcpKeepAliveOptions, int serverWeakContextPingInterval, int minPingIntervalNeeded, boolean force)
    {
        try
        {
            usingTcpKeepAliveOptions = setTcpKeepAliveOptions;
            // Options are reapplied only when either value differs from the pair last applied; the
            // flag is stored even when false, and getOrOpenConnection reads it.
            if (usingTcpKeepAliveOptions && (keepAliveTime != serverWeakContextPingInterval || keepAliveInterval != minPingIntervalNeeded))
            {
                // Recorded as applied only once applying them succeeded
                Boot.checkSocketChannel(channel, serverWeakContextPingInterval, minPingIntervalNeeded,force);

                keepAliveTime = serverWeakContextPingInterval;
                keepAliveInterval = minPingIntervalNeeded;
            }
        }
        catch (Throwable t)
        {
            // Failures are logged, not thrown, so the socket stays usable when the options could
            // not be set.
            Boot.logException(t);
        }
    }

    /**
     * @return the usingTcpKeepAliveOptions
     */
    public boolean getUsingTcpKeepAliveOptions()
    {
        return usingTcpKeepAliveOptions;
    }

}
