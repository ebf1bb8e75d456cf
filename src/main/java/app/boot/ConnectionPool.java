/*
 * Keeps a table from host string to a list of open PooledSocket connections and lends them out for
 * framed request/reply exchanges. sendMessage gets a claimed socket through openConnection and
 * getOrOpenConnection, writes a 4-byte length followed by the payload, and reads the reply with
 * readResponse and readFrame. It then hands the socket back through releaseConnection, which
 * either leaves it idle in the pool or closes and removes it. The map's monitor guards the host
 * table, while each list's own monitor guards its entries and their inUse flags and carries the
 * wait/notify between threads waiting for a busy socket and those releasing one. connectToServer
 * opens connections ahead of use with randomised retry delays, and claimIdleConnections,
 * removeConnection and closeAllConnections take sockets out of circulation. Message buffers come
 * from acquireBuffer, which lends one shared direct buffer to a single caller at a time, so each
 * acquire must be paired with releaseBuffer.
 */
package app.boot;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Pool of outbound TCP connections, keyed by host.
 */
public final class ConnectionPool
{
    /**
     * When zero or more, readFrame hex-dumps the bytes read so far after each read of a frame
     * whose declared length is at least this value, and dumps the raw buffer when appending fails;
     * -1 turns both off.
     */
    public static long   dumpThreshold = -1;
    /**
     * Also the failover period in connectToServer: each time the attempt count reaches a multiple
     * of this, Boot.failOverToSecondary runs when seamless switching is on.
     */
    public static final int  MAX_RETRIES              = 7;
    private static final long   MILLIS_PER_MINUTE         = 60 * 1000;

    /**
     * Thirty minutes: a pooled socket last used longer ago than this is closed rather than reused,
     * and claimIdleConnections hands such sockets out.
     */
    private static final long   IDLE_EXPIRY_MILLIS        = 30 * MILLIS_PER_MINUTE;

    /**
     * Each retry delay is this minimum plus a random share of one of the jitter spans below,
     * chosen by how long the outage has lasted in computeRetryDelay.
     */
    private static final long   MIN_RETRY_DELAY_MILLIS    = 2000;
    private static final long   RETRY_JITTER_MILLIS       = 5000;
    private static final long   MEDIUM_RETRY_JITTER_MILLIS= 30000;
    private static final long   LONG_RETRY_JITTER_MILLIS  = 2 * MILLIS_PER_MINUTE;
    private static final long   MEDIUM_OUTAGE_MILLIS      = (long)(1.5 * MILLIS_PER_MINUTE);
    private static final long   LONG_OUTAGE_MILLIS        = 5 * MILLIS_PER_MINUTE;
    /**
     * releaseConnection keeps only list positions below MAX_CONNECTIONS/20 (10) pooled per host,
     * or all 200 in dummy mode; a socket released at a later position is closed.
     */
    private static final int    MAX_CONNECTIONS           = 200;
    private static final int    MAX_DUMP_BYTES            = 100;  // max number of bytes to dump out
    /**
     * 256 KiB; a write needing more than this never uses the shared buffer, and each read in
     * readFrame takes at most one buffer's capacity.
     */
    private static final int    SHARED_BUFFER_SIZE        = 1024*256;

    /**
     * Lent to one caller at a time; its own monitor guards sharedBufferInUse and
     * sharedBufferOwner.
     */
    private static ByteBuffer sharedBuffer = ByteBuffer.allocateDirect(SHARED_BUFFER_SIZE);
    private static boolean sharedBufferInUse = false;
    /**
     * Host string to ArrayList of PooledSocket. Lists are added only in getOrOpenConnection and
     * are dropped only all together by closeAllConnections.
     */
    private static HashMap connectionsByHost = new HashMap();

    /**
     * Stack captured when the shared buffer was claimed outside dummy mode, logged when another
     * caller finds the buffer busy.
     */
    private static Throwable sharedBufferOwner = null;

    /**
     * Gates the per-read trace lines and the final hex dump in readFrame.
     */
    public static boolean debugEnabled = false;
    /**
     * Method dumpConnections.
     */

    public static void dumpConnections()
    {
        // Copy the top level map
        HashMap copy = new HashMap();

        // The map and then each list are copied under their locks, so no pool lock is held while
        // logging; the socket fields are then read without a lock and may be mid-update.
        synchronized (connectionsByHost)
        {
            copy.putAll(connectionsByHost);
        }

        // iterate through each one
        Boot.logDetail("OUTBOUND CONNECTIONS:-");

        Iterator iterator = copy.entrySet().iterator();

        while (iterator.hasNext())
        {
            Map.Entry      entry = (Map.Entry) iterator.next();
            ArrayList      sockets = (ArrayList) entry.getValue();
            ArrayList      socketsCopy = new ArrayList();

            // copy UNDER LOCK
            synchronized (sockets)
            {
                socketsCopy.addAll(sockets);
            }

            // process...
            for (int i = 0; i < socketsCopy.size(); i++)
            {
                // NO LOCK
                PooledSocket socket = (PooledSocket) socketsCopy.get(i);

                // compute
                String line = "Channel " + socket.host;

                if (socket.state == PooledSocket.STATE_IDLE)
                {
                    line += " IDLE";
                }
                else if (socket.state == PooledSocket.STATE_SENDING)
                {
                    // Elapsed time since the send began, bytesSent, and the frame size including
                    // its 4-byte prefix; the percentage uses integer division, and bytesToSend is
                    // at least 4 once a send has started.
                    line += (" SENDING " + formatDuration(System.currentTimeMillis() - socket.lastUsedMillis));
                    line += (" " + formatByteCount(socket.bytesSent));
                    line += " sent";
                    line += (" " + socket.bytesToSend);
                    line += " bytes to send";
                    line += (" (" + (socket.bytesSent * 100) / socket.bytesToSend + "%) ");
                }
                else if (socket.state == PooledSocket.STATE_RECEIVING)
                {
                    // Elapsed time since the reply started arriving, the payload bytes stored so
                    // far, and the length declared by the reply's prefix.
                    line += (" RECEIVING " + formatDuration(System.currentTimeMillis() - socket.receiveStartMillis));
                    line += (" " + formatByteCount(socket.bytesReceived));
                    line += " received";
                    line += (" " + socket.bytesExpected);
                    line += " bytes expected";
                    // No percentage while no length is known yet, or after a zero-length reply.
                    line += (" (" + (socket.bytesExpected > 0 ? (socket.bytesReceived * 100) / socket.bytesExpected : 0) + "%) ");
                }

                // dump debug info...
                Boot.logDetail(line);
            }
        }
    }

    /**
     * Sends a length-prefixed message and reads the response.
     * @param pc
     * @param port
     * @param socket the connection to use, or null to take one from the pool
     * @param content
     * @return byte[]
     * @throws IOException
     */
    public static byte [] sendMessage(PxComponentPc pc, int port, PooledSocket socket, byte[] content , boolean isNormalCall, boolean setKeepAliveOptions, int maxServerWeakPingExpected, int minPingIntervalTimeAllowed, boolean force) throws IOException
    {
        // Returns the reply payload; the finally block always hands the socket to
        // releaseConnection, closing it when the peer ended the stream or when Boot asks for
        // sockets to be closed after TCP errors.
        String ip = pc.getIp();

        // Set here only when the reply stream ended; the catch block may also set it from the Boot
        // setting.
        boolean closeSocketOnError = false;
        try
        {

            // attempt to get a socket. We JUST throw an exception back with all the current exceptions.
            if (socket == null)
            {
                // Blocks until a socket to ip:port is free or a new one is open, and returns it
                // already claimed.
                socket = openConnection(ip, port, isNormalCall, setKeepAliveOptions, maxServerWeakPingExpected, minPingIntervalTimeAllowed, force);
            }

            SocketChannel sc = socket.channel;

            if (Boot.debugMode2)
            {
                // Records the socket for diagnosing a long exchange; it is cleared again in the
                // finally block.
                Boot.getInstance().setBusySocketChannelInfo(socket); // for debugging when there is a long-running request/response
            }

            // set up for sending...
            ByteBuffer bufOut = null;
            ByteBuffer bufIn  = null;

            // The amount to send...
            int totalToSend = 0;
            int nLenMsg = 0;

            // send the ByteBuffer remembering to put the 4 byte length on...
            nLenMsg = content.length;
            // Payload plus the 4-byte prefix, so a 100-byte payload sends 104 bytes.
            totalToSend = 4 + nLenMsg;

            // These fields feed dumpConnections, and lastUsedMillis also dates the socket for the
            // 30-minute idle checks.
            socket.lastUsedMillis = System.currentTimeMillis();
            socket.state = PooledSocket.STATE_SENDING;
            socket.bytesToSend = totalToSend;

            {
                try
                {
                    // SEND size
                    bufOut = acquireBuffer(totalToSend,true);

                    // The prefix carries the payload length alone, not counting itself; readFrame
                    // reads it the same way.
                    bufOut.putInt(nLenMsg);
                    bufOut.put(content);
                    bufOut.flip(); // SETUP FOR READING

                    // Send the message size and the payload.
                    int bytesSent = 0;
                    // A write may send fewer bytes than remain, so it loops until all totalToSend
                    // bytes are out.
                    while (bytesSent != totalToSend)
                    {
                        bytesSent += sc.write(bufOut);
                    }

                    socket.bytesSent = bytesSent;
                    socket.receiveStartMillis = System.currentTimeMillis();
                    socket.state = PooledSocket.STATE_RECEIVING;
                }
                finally
                {
                    // Released before the reply is read, so readResponse can take the shared
                    // buffer itself.
                    releaseBuffer(bufOut);
                    bufOut = null;
                }
            }

           // read the data from the socket
            byte[] retBuf = readResponse(socket);

            // The stream ended: the peer closed the connection, so the call failed and the socket
            // is closed instead of pooled.
            if (retBuf == null)
            {
                closeSocketOnError = true;
                throw new EOFException(ip + " - Connection closed before the reply");
            }

            return retBuf;

        }

        catch (Throwable e)
        {
            // Whether a failed exchange closes the socket rather than pooling it is a Boot
            // setting, unless the peer has closed it.
            closeSocketOnError = closeSocketOnError || Boot.getInstance().getCloseSocketAfterTcpError();
            throw e;
        }
        finally
        {
            // return or remove the socket from the pool
            releaseConnection(ip, socket, closeSocketOnError);

            // When openConnection threw, socket is still null: the release above matched no list
            // entry and only woke one waiter, and the state reset here is skipped.
            if (socket != null)
            {
                socket.state = PooledSocket.STATE_IDLE; // no longer in use
            }
            if (Boot.debugMode2)
            {
                Boot.getInstance().setBusySocketChannelInfo(null);
            }
        }
    }

/**
 * Reads one reply frame using a buffer of SHARED_BUFFER_SIZE from acquireBuffer and releases that
 * buffer even when the read throws; returns null on end of stream.
 */
public static byte [] readResponse(PooledSocket socket) throws IOException
{
    ByteBuffer bufIn = null;

    try
    {
        // Read response from server.
        bufIn = acquireBuffer(SHARED_BUFFER_SIZE,false);
        return readFrame(socket, bufIn);
    }
    finally
    {
        releaseBuffer(bufIn);
        bufIn = null;
    }
}
/**
 * Reads one length-prefixed frame from the socket.
 * @param socket
 * @return byte[] the payload, or null if the stream ended
 * @throws IOException
 */
private static byte[] readFrame(PooledSocket socket, ByteBuffer buf) throws IOException
{
    //
    // NOT SYNCHRONIZED
    //

    boolean done = false;
    // Set once a read ended inside the 4-byte prefix; it is only reported by the diagnostic dumps.
    boolean didUsePartialLengthBuf = false;
    int countThisTime = 0;
    // Payload array, null until the prefix is known; first sized to the smaller of the declared
    // length and the buffer capacity, then grown by growArray.
    byte [] arr = null;
    // Holds the fewer than 4 prefix bytes of a read that stopped short, to be put back at the
    // front of the buffer on the next pass.
    byte [] partial_length_buf = null;

    // Payload bytes stored in arr so far.
    int count = 0;
    // MIN_VALUE marks the length as not yet read; after the prefix it holds the declared payload
    // length.
    int desiredCount = Integer.MIN_VALUE;

    SocketChannel sc = socket.channel;

    // Each pass clears the buffer, restores any carried prefix bytes, does one read and moves the
    // new payload into arr. A 10-byte reply arriving as 3 bytes then 11 bytes keeps the 3 prefix
    // bytes on the first pass; the second pass has 14 bytes, reads the length 10, copies 10 bytes
    // and stops.
    while (!done)
    {
        buf.clear();
        int available = 0;

        if (partial_length_buf != null)
        {
            // We need to stick the small buf data onto the front of buf before
            // doing the rest of the read
            buf.put(partial_length_buf);
            available += partial_length_buf.length;
            partial_length_buf = null;
            if (debugEnabled) Boot.logDetail("Partial buffer read " + available + " bytes");
        }

        try
        {
            countThisTime = sc.read(buf);
        }
        catch (ClosedByInterruptException cbie)
        {
            // Interrupting a thread blocked in channel I/O closes the channel and leaves the
            // interrupt status set; the status is cleared here before the first bytes received are
            // logged and the exception is rethrown.
            Thread.interrupted(); // reset
            Boot.logDetail(socket.host + " Interrupted thread - Read " + count + " bytes so far, expected " + desiredCount + " bytes");
            try
            {
                int NUM_BYTES = count;
                if (NUM_BYTES > MAX_DUMP_BYTES) NUM_BYTES = MAX_DUMP_BYTES;

                Boot.logDetail("Dumping bytes read so far (upto a max of " + MAX_DUMP_BYTES + "):");
                Boot.dumpHex(arr, 0, NUM_BYTES);
            }
            catch (Throwable t)
            {
                Boot.logDetail("Failed to dump bytes as Hex");
                Boot.logException(t);
            }
            throw cbie;
        }

        // bytes now in the buffer, including any carried-over prefix
        available += countThisTime;

        if (debugEnabled) Boot.logDetail(socket.host + " - Read " + available + " bytes, " + countThisTime + " read this time - desired = " + desiredCount);

        // A blocking read returns 0 only when the buffer has no room left; the pass goes on with
        // what is already there.
        if (countThisTime == 0)
        {
            Boot.logDetail("Intruiging FXH - countThisTime = 0 (Buffer is not big enough)");
        }

        // -1 means end of stream; sendMessage turns the null into an EOFException and closes the
        // socket.
        if (countThisTime < 0)
        {
            if (debugEnabled) Boot.logDetail(socket.host + " - Returning null count < 0");
            return null;
        }

        // setup for read
        buf.flip();

        // Only passes before the length is known look for the prefix; on later passes every
        // available byte is payload.
        if (desiredCount < 0)
        {
            // buffer should now be at position 0
            if (available >= 4)
            {
                // Reading the prefix moves the position past it, so what follows in the buffer is
                // payload.
                desiredCount = buf.getInt();

                if (debugEnabled) Boot.logDetail(socket.host + " - Read desired count = " + desiredCount + " : "  + available);

                if (desiredCount < 0)
                {
                    throw new IOException(socket.host + " - Invalid message length " + desiredCount);
                }

                socket.bytesExpected = desiredCount;
                // get whatever follows the 4 byte length; the array grows as the data arrives

                try
                {
                    // Capped at the buffer capacity so a large declared length is not allocated
                    // all at once; growArray enlarges the array toward desiredCount as further
                    // reads arrive.
                    arr = new byte[Math.min(desiredCount, buf.capacity())];
                }
                catch (OutOfMemoryError e)
                {
                    Boot.logDetail("out of memory trying to allocate " + desiredCount);
                    Boot.logException(e);
                    throw e;
                }

                partial_length_buf = null;
                // The 4 prefix bytes are not payload.
                available -= 4;

            }
            else
            {
                try
                {
                    if (debugEnabled) Boot.logDetail(socket.host + " - Read desired count partial buffer = " + available );

                    // Copies the short prefix out so the next pass can put it back in front of the
                    // new data.
                    partial_length_buf = new byte[available];
                    buf.get(partial_length_buf);

                    didUsePartialLengthBuf = true;
                    // Nothing on this pass is payload yet.
                    available = 0;
                }
                catch (OutOfMemoryError e)
                {
                    Boot.logDetail("out of memory trying to allocate " + available);
                    Boot.logException(e);
                    throw e;
                }
            }
        }

        // arr is still null on passes that ended inside the prefix.
        if (arr != null && available > 0)
        {
            // append the data to the array
            try
            {
                // A 600000-byte reply with a 262144-byte array and 100000 more bytes arriving
                // needs 362144; doubling gives 524288, which is under the limit, so the array
                // becomes 524288 long.
                arr = growArray(arr, count + available, desiredCount);
                buf.get(arr, count, available);
            }
            catch (Throwable t)
            {
                Boot.logDetail("Couldn't read " + available + " from pos " + count + "; desired count = " + desiredCount +"; array length " + arr.length + "; countThisTime " + countThisTime);
                if (dumpThreshold > -1)
                {
                    dumpBuffer(buf , didUsePartialLengthBuf);
                }

                // Any failure while growing or copying is rethrown as an unchecked
                // RuntimeException carrying the cause.
                throw new RuntimeException("Error reading bytes ", t);
            }
        }

        // keep track of the size
        count += available;

        if (debugEnabled) Boot.logDetail(socket.host + " - Total Count  = " + count + " : " + desiredCount);

        // Progress shown by dumpConnections.
        socket.bytesReceived = count;

        // The loop ends once exactly the declared length is stored; for a declared length of 0 an
        // empty array is returned once only the prefix has been read.
        if (count == desiredCount)
        {
            done = true;
        }

        // Only when dumpThreshold is enabled and this frame is at least that large.
        if (dumpThreshold > -1)
        {
            if (desiredCount >= dumpThreshold)
            {
                dumpReadBytes(arr, desiredCount, didUsePartialLengthBuf);
            }
        }
    }

    if (arr == null)
    {
        Boot.logDetail("Going to have a benign problem with TCP - probably due to a server restart");
    }

    int NUM_BYTES = 0;

    // Logs up to MAX_DUMP_BYTES of the returned payload.
    if (debugEnabled && arr != null)
    {
        NUM_BYTES = arr.length;

        if (NUM_BYTES > MAX_DUMP_BYTES)
        {
            NUM_BYTES = MAX_DUMP_BYTES;
        }

        Boot.logDetail("Dumping bytes read (upto a max of " + MAX_DUMP_BYTES + "):");
        Boot.dumpHex(arr, 0, NUM_BYTES);
    }

    return arr;
}

    /**
     * Returns arr unchanged when it already holds required bytes or has reached limit; otherwise
     * grows it to double its length, or to required if that is larger, but never past limit.
     */
    private static byte[] growArray(byte[] arr, int required, int limit)
    {
        if (required <= arr.length || arr.length >= limit)
        {
            return arr;
        }
        // Computed in long so doubling a large array cannot overflow int before the cap applies.
        int newLength = (int) Math.min((long) limit, Math.max((long) required, 2L * arr.length));
        return Arrays.copyOf(arr, newLength);
    }

    /**
     * Diagnostic only: logs the partial-prefix flag and up to MAX_DUMP_BYTES of the payload; any
     * failure is logged and swallowed, so the read's own outcome stands.
     */
    private static void dumpReadBytes(byte [] retval, int desiredCount, boolean didUsePartialLengthBuf)
    {
        try
        {
            int NUM_BYTES;
            Boot.logDetail("didUsePartialLengthBuf = " + didUsePartialLengthBuf );

            if (retval == null)
            {
                Boot.logDetail("Been told to read " + desiredCount + " bytes and retval is null." );
            }
            else
            {
                NUM_BYTES = retval.length;
                if (NUM_BYTES > MAX_DUMP_BYTES)
                {
                    NUM_BYTES = MAX_DUMP_BYTES;
                }

                Boot.logDetail("Been told to read " + desiredCount + " bytes. Dumping bytes read so far (upto a max of " + MAX_DUMP_BYTES + "):");
                Boot.dumpHex(retval, 0, NUM_BYTES);
            }
        }
        catch (Throwable t)
        {
            Boot.logDetail("Failed to dump bytes as Hex");
            Boot.logException(t);
        }
    }

    /**
     * Logs the first MAX_DUMP_BYTES between position 0 and the limit; rewinding moves the
     * position, and readFrame throws right after calling this.
     */
    private static void dumpBuffer(ByteBuffer buf, boolean didUsePartialLengthBuf)
    {
        try
        {
            buf.rewind();
            int BUF_LIMIT = buf.limit();
            int NUM_BYTES = BUF_LIMIT;
            if ( NUM_BYTES > MAX_DUMP_BYTES)
            {
                NUM_BYTES = MAX_DUMP_BYTES;
            }

            byte [] bytesToBeLoggedSh = new byte [NUM_BYTES];
            buf.get(bytesToBeLoggedSh,0 , NUM_BYTES);

            Boot.logDetail("didUsePartialLengthBuf = " + didUsePartialLengthBuf );
            Boot.logDetail( "Dumping bytes in the buffer (upto a max of " + MAX_DUMP_BYTES + "). The buf.limit was " + BUF_LIMIT);

            Boot.dumpHex(bytesToBeLoggedSh, 0 , NUM_BYTES);
        }
        catch (Throwable t)
        {
            Boot.logDetail("Failed to dump bytes as Hex");
            Boot.logException(t);
        }
    }

    /**
     * Method claimIdleConnections.
     * @return ArrayList
     */
    public static ArrayList claimIdleConnections(int pcType)
    {
        Set set = null;

        synchronized (connectionsByHost)
        {
            // Returns null when no host has been seen. Otherwise it returns a possibly empty list
            // of sockets marked inUse, which the caller then owns. The hosts are copied under the
            // lock, since other threads add and clear them.
            set = new HashSet(connectionsByHost.keySet());
        }

        if (set != null && set.size() != 0)
        {
            // Host is the key
            Iterator it = set.iterator();

            // Sockets last used before this cutoff count as idle.
            long curMillis = System.currentTimeMillis();
            long lruMillis = curMillis - IDLE_EXPIRY_MILLIS;

            ArrayList selected = new ArrayList();
            ArrayList sockets = null;
            String host = null;

            while (it.hasNext())
            {
                host = (String) it.next();

                // Only hosts that PxComponentPc.isIpOfType matches to pcType are scanned.
                if (PxComponentPc.isIpOfType(host, pcType))
                {
                    synchronized (connectionsByHost)
                    {
                        sockets = (ArrayList) connectionsByHost.get(host);
                    }

                    // closeAllConnections may have dropped the host's list since the copy
                    if (sockets == null)
                    {
                        continue;
                    }

                    synchronized (sockets)
                    {
                        for (int i = 0; i < sockets.size(); i++)
                        {
                            PooledSocket socket = (PooledSocket) sockets.get(i);

                            // Claims each free socket whose last use is over 30 minutes old;
                            // claimed sockets stay in their lists with inUse set, so no other
                            // thread takes them until they are released or removed.
                            if (!socket.inUse && socket.lastUsedMillis < lruMillis)
                            {
                                // Claim the socket
                                socket.inUse = true;
                                selected.add(socket);
                            }
                        }
                    }
                }
            }

            // Empty when hosts exist but none has an idle socket.
            return selected;
        }

        return null;
    }

    /**
     * Every path returns a claimed socket, which the caller must hand back through
     * releaseConnection; keep-alive options are applied before it is returned.
     */
    private static PooledSocket openConnection(String host, int port, boolean isNormalCall, boolean setKeepAliveOptions, int maxServerWeakPingExpected, int minPingIntervalTimeAllowed, boolean force) throws IOException
    {
        PooledSocket retSocket = getOrOpenConnection(host, port, isNormalCall, setKeepAliveOptions);

        if (retSocket != null)
        {
            retSocket.setTcpKeepAliveSettingsIfRequired(setKeepAliveOptions, maxServerWeakPingExpected, minPingIntervalTimeAllowed,force);
        }
        return retSocket;
    }

    private static PooledSocket getOrOpenConnection(String host, int port, boolean isNormalCall, boolean setKeepAliveOptions) throws IOException
    {
        PooledSocket pooledSocket = null;
        // get the list
        ArrayList sockets = null;

        // Created under the map lock so two threads cannot install different lists for the same
        // host.
        synchronized (connectionsByHost)
        {
            sockets = (ArrayList) connectionsByHost.get(host);

            if (sockets == null)
            {
                sockets = new ArrayList();
                connectionsByHost.put(host, sockets);
            }
        }

        // set when a connection on this port exists but is in use
        boolean haveBusyConnection = false;
        // find an open socket on the same port?

        synchronized (sockets)
        {
            // Claims the first free socket on the port; if every socket on the port is busy,
            // haveBusyConnection records that.
            for (int i = 0; i < sockets.size(); i++)
            {
                PooledSocket socket = (PooledSocket) sockets.get(i);

                if (port == socket.port)
                {
                    if (!socket.inUse)
                    {
                        // found one quickly
                        socket.inUse = true;
                        pooledSocket = socket;
                        break;
                    }

                    haveBusyConnection = true;
                }
            }
        }

        long curMillis = System.currentTimeMillis();
        long lruMillis = curMillis - IDLE_EXPIRY_MILLIS;
        boolean isExpired = false;
        boolean tcpKeepAliveOptionsChangedAndRequiredForCheck = false;

        if (pooledSocket != null)
        {
            // A socket that had keep-alive options on is dropped when this caller asks for none; a
            // caller asking for options keeps it, since openConnection applies them afterwards.
            tcpKeepAliveOptionsChangedAndRequiredForCheck = (pooledSocket.getUsingTcpKeepAliveOptions() && !setKeepAliveOptions);
            // A socket last used 31 minutes ago is past the 30-minute cutoff, so it is closed and
            // removed through releaseConnection and a new one is opened.
            if (pooledSocket.lastUsedMillis < lruMillis || tcpKeepAliveOptionsChangedAndRequiredForCheck)
            {
                // DONT USE IT
                isExpired = true;
                releaseConnection(pooledSocket, true);
            }
            else
            {
                return pooledSocket;
            }
        }

        // Normal calls never wait and always get a new socket here; other calls open one only when
        // the port had no busy socket or the one found had expired, and otherwise wait below.
        if (isNormalCall || !haveBusyConnection || isExpired)
        {
            // Connects in blocking mode; an IOException propagates to the caller before anything
            // is added to the list.
            SocketChannel sc = SocketChannel.open(new InetSocketAddress(host, port));
            // Disables Nagle's algorithm so small frames go out without delay.
            sc.socket().setTcpNoDelay(true);

            if (Boot.getInstance().getUseSocketLingerOptions())
            {
                // Linger on with a timeout of 0 makes close reset the connection instead of
                // shutting it down gracefully.
                sc.socket().setSoLinger(true,0);
            }
            pooledSocket = new PooledSocket(host, port, sc);
            // add to the list
            synchronized (sockets)
            {
                // Claimed before it appears in the list, so no other thread can take it.
                pooledSocket.inUse = true;
                sockets.add(pooledSocket);
            }

            return pooledSocket;
        }

        // Waits on the list monitor until releaseConnection or removeConnection calls notify, then
        // scans the list again. An interrupt is logged and the wait goes on. Once no socket on the
        // port is left (the busy one was closed and removed), none will be released, so a new one
        // is opened instead.
        while (haveBusyConnection)
        {
            // Wait for a connection to this same socket address to be released
            synchronized (sockets)
            {
                haveBusyConnection = false;
                for (int i = 0; i < sockets.size(); i++)
                {
                    PooledSocket socket = (PooledSocket) sockets.get(i);

                    if (port == socket.port)
                    {
                        if (!socket.inUse)
                        {
                            socket.inUse = true;
                            return socket;
                        }
                        haveBusyConnection = true;
                    }
                }

                try
                {
                    // now we wait
                    if (haveBusyConnection)
                    {
                        sockets.wait();
                    }
                }
                catch (Throwable t)
                {
                    Boot.logException(t);
                }
            } //SYNCHRONIZED
        } // WHILE

        // Reached only when the port had no socket left; the repeated call then opens a new
        // connection unless another thread added one to the port in the meantime.
        return getOrOpenConnection(host, port, isNormalCall, setKeepAliveOptions);
    }

    /**
     * Closes the pooled connections to the component's address on the given port,
     * optionally reconnecting afterwards.
     */
    public static void removeConnection(PxComponentPc pc, int port, boolean reopen, boolean isNormalCall, int maxServerWeakPingExpected, int minPingIntervalTimeAllowed, boolean force)
    {
        String ip = pc.getIp();

        // get the list
        ArrayList sockets = null;

        synchronized (connectionsByHost)
        {
            sockets = (ArrayList) connectionsByHost.get(ip);
        }

        // A host with no list yet, or none since closeAllConnections, has nothing to close
        if (sockets == null)
        {
            sockets = new ArrayList();
        }

        synchronized (sockets)
        {
            for (int i = 0; i < sockets.size(); i++)
            {
                PooledSocket socket = (PooledSocket) sockets.get(i);

                // Every socket on ip:port is closed, including ones other threads are using; their
                // next read or write on the closed channel fails.
                if (socket.matchesEndpoint(ip, port))
                {
                    // close the socket on this entry
                    socket.inUse = false;
                    SocketChannel sc = socket.channel;

                    try
                    {
                        sc.close();
                    }
                    catch (Throwable e)
                    {
                        Boot.logException(e);
                    }
                    sockets.remove(i);
                    // Steps back so the element shifted into slot i is checked as well.
                    i--;
                }
            }
            // Wakes one thread waiting in getOrOpenConnection; its rescan finds no socket on the
            // port, so it opens a new one.
            sockets.notify();
        }

        if(reopen)
        {
            // connectToServer retries until a connection opens, so this call may block for a long
            // time.
            connectToServer(pc, port, isNormalCall,maxServerWeakPingExpected, minPingIntervalTimeAllowed, force);

        }
    }

    /**
     * Opens a connection to the server and returns it to the pool, retrying until it succeeds.
     * @param pc
     * @param port
     */
    public static void connectToServer(PxComponentPc pc, int port, boolean setTcpKeepAliveOptions, int maxServerWeakPingExpected, int minPingIntervalTimeAllowed, boolean force)
    {
        // Starts at 1 and is incremented after each failed attempt.
        int     countConnAttempts = 1;
        long    start_time = System.currentTimeMillis();
        String  ip = pc.getIp();
        // The attempt limit ends the loop only in dummy mode; otherwise attempts continue until
        // one succeeds.
        int retryCount = getMaxRetries(pc);

        while (true)
        {
            try
            {
                // With seamless switching on, a server-type component is re-resolved on every
                // attempt, so the target can move to another component.
                if (Boot.getInstance().isAppServerInitted() && Boot.getInstance().getSeamlessSwitchingOfAppsEnabled())
                {
                    // Work out what we should be connecting to. Re-read in case it has changed.
                    int pcType = pc.getCpcType();

                    if (PxComponentPc.isServerType(pcType))
                    {
                        pc = PxComponentPc.getAnAppropriate(pcType);
                        ip = pc.getIp();

                        if (Boot.getInstance().getAsOfficeClient())
                        {
                            Boot.logDetail("About to setup CS Channel for IP: " + ip);
                        }
                    }
                }

                // if connected release immediately.
                PooledSocket socket = openConnection(ip, port, true, setTcpKeepAliveOptions, maxServerWeakPingExpected, minPingIntervalTimeAllowed, force);
                // The socket is handed back at once, leaving an idle open connection in the pool
                // for later callers.
                releaseConnection(ip, socket);
                return;
            }
            catch (IOException e)
            {
                // The delay widens with the time since start_time; see computeRetryDelay.
                long sleepTime = computeRetryDelay(start_time);
                countConnAttempts++;

                // With a limit of 20, the 20th failure makes the count 21, which throws in dummy
                // mode.
                if (countConnAttempts > retryCount && Boot.isDummyMode())
                {
                    // servers only
                    throw new RuntimeException("SERIOUS ERROR CONNECTING TO SERVER " + ip + " (" + e.getMessage() + ")");
                }

                int cpcType     = -1;
                String hostName = "";

                if (pc != null)
                {
                    cpcType  = pc.getCpcType();
                    hostName = pc.getHostName();
                }

                try
                {
                    // For type 16 when Boot is not the office side, the next attempt follows
                    // immediately; an interrupt during the sleep is ignored and the loop
                    // continues.
                    if (pc.getCpcType() == 16 && !Boot.getInstance().getAsOffice())
                    {
                        // Don't sleep
                        Boot.logDetail("Could not open socket to server. " + hostName + " (" + ip + ") type " + cpcType + ". (" + e.getMessage() + "): Will try again immediately.");
                    }
                    else
                    {
                        Thread.sleep(sleepTime);
                    }
                }
                catch (InterruptedException e2)
                {
                    ;
                }

                // The count reaches 7, 14 and so on after the 6th, 13th and later failures.
                if (countConnAttempts % MAX_RETRIES == 0)
                {
                    // Perhaps we have changed apps?
                    if (Boot.getInstance().isAppServerInitted() && Boot.getInstance().getSeamlessSwitchingOfAppsEnabled())
                    {
                        // Reconfigure
                        Boot.failOverToSecondary();
                    }
                }
            }
        }
    }

    /**
     * Computes a randomised delay before the next connection attempt, growing with the outage length.
     * @param time_start
     * @return long
     */
    static long computeRetryDelay(long time_start)
    {
        // Default span of 2000 to under 7000 ms; dummy mode always uses it.
        long retryDelayMillis = MIN_RETRY_DELAY_MILLIS + (long)(Math.random() * RETRY_JITTER_MILLIS);

        if (!Boot.isDummyMode())
        {
            long time_spent = System.currentTimeMillis() - time_start;

            // After 1.5 to 5 minutes of outage the span becomes 2000 to under 32000 ms, and from 5
            // minutes on it is 2000 to under 122000 ms.
            if (time_spent >= MEDIUM_OUTAGE_MILLIS && time_spent < LONG_OUTAGE_MILLIS)
            {
                retryDelayMillis = MIN_RETRY_DELAY_MILLIS + (long)(Math.random() * MEDIUM_RETRY_JITTER_MILLIS);
            }
            else if (time_spent >= LONG_OUTAGE_MILLIS)
            {
                retryDelayMillis = MIN_RETRY_DELAY_MILLIS + (long)(Math.random() * LONG_RETRY_JITTER_MILLIS);
            }
        }

        // Rounds down to a multiple of 10 ms, so 4567 becomes 4560.
        long orderOfMagnitude = 10;
        long remainder = retryDelayMillis % orderOfMagnitude;

        if (remainder > 0)
        {
            retryDelayMillis -= remainder;
        }

        return retryDelayMillis;
    }

    static int getMaxRetries(PxComponentPc pc)
    {
        //Default
        int retryCount = 20;


        // Checks run in order and later matches override: type 16 gives 2 unless Boot is the
        // office side, where it gives 40; types 7 and 21 give 4; every other type keeps 20.
        boolean isOffice= pc.getCpcType() == 16;

        boolean isOfficeClient = isOffice && !Boot.getInstance().getAsOffice();

        if (isOfficeClient)
        {
            retryCount = 2;
        }

        boolean isTCMAgent = pc.getCpcType() == 7;
        boolean isPXProfile = pc.getCpcType() == 21;
        if(isTCMAgent || isPXProfile)
        {
            retryCount = 4;

        }

        boolean isOfficeServer = Boot.getInstance().getAsOffice();

        if (isOfficeServer && isOffice)
        {
            retryCount = 40;
        }



        return retryCount;
    }

    /**
     * Returns the connection to the pool of its own host, optionally closing it.
     * @param socket
     */
    public static void releaseConnection(PooledSocket socket, boolean withInvalidate)
    {
        // The socket's own host is the map key.
        releaseConnection(socket.host, socket,withInvalidate);
    }

    /**
     * Method release.
     * @param host
     * @param socket
     */
    public static void releaseConnection(String host, PooledSocket socket)
    {
        // Returns the socket without asking for it to be closed; it may still be closed for its
        // list position.
        releaseConnection(host, socket,false);
    }

    /**
     * Method release.
     * @param host
     * @param socket
     */
    public static void releaseConnection(String host, PooledSocket socket, boolean withInvalidate)
    {
        // release an index
        ArrayList sockets = null;

        // get the list
        synchronized (connectionsByHost)
        {
            sockets = (ArrayList) connectionsByHost.get(host);
        }

        // closeAllConnections may have dropped the host's list: the socket is then in none
        if (sockets == null)
        {
            // When the host's list is gone, a throwaway empty list is used, so nothing is changed
            // and the notify wakes no one.
            sockets = new ArrayList();
        }

        // 10 per host normally, 200 in dummy mode.
        int maxConnections = MAX_CONNECTIONS/20;

        if (Boot.isDummyMode())
        {
            maxConnections = MAX_CONNECTIONS;
        }

        synchronized (sockets)
        {
            for (int i = 0; i < sockets.size(); i++)
            {
                PooledSocket anotherPsp = (PooledSocket) sockets.get(i);

                // Matched by identity; a socket not in the list, such as null, leaves the list
                // unchanged.
                if (socket == anotherPsp)
                {
                    // close the socket on this entry
                    anotherPsp.inUse = false;

                    // The caller may tell us that we should destroy the connection
                    if (i >= maxConnections || withInvalidate == true)
                    {
                        SocketChannel sc = anotherPsp.channel;

                        try
                        {
                            sc.close();
                        }
                        catch (Throwable e)
                        {
                            Boot.logException(e);
                        }

                        sockets.remove(i);
                    }
                    break;
                }
            }

           // still holding the lock we notify one
            sockets.notify();
        }
    }

    /**
     * Method closeAllConnections.
     */
    public static void closeAllConnections()
    {
        // Closes every channel while holding the map lock but not the list locks, ignoring close
        // errors, then drops every list; sockets still held by callers are closed under them, and
        // their later release finds no list.
        synchronized (connectionsByHost)
        {
            Iterator it = connectionsByHost.values().iterator();

            while (it.hasNext())
            {
                ArrayList sockets = (ArrayList) it.next();

                for (int i = 0; i < sockets.size(); i++)
                {
                    PooledSocket socket = (PooledSocket) sockets.get(i);
                    SocketChannel sc = socket.getSc();
                    try
                    {
                        sc.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
            connectionsByHost.clear();
        }
    }

    /**
     * Claims the shared buffer, or falls back to a transient one when it is busy or too small.
     * @return ByteBuffer
     */
    static ByteBuffer acquireBuffer(int nLen, boolean keepBufExpansionToMinimumDuringWrite)
    {
        ByteBuffer buffer = null;
        boolean useTransient = false;

        synchronized (sharedBuffer)
        {
            // Goes to the first caller while free, and only for sizes up to SHARED_BUFFER_SIZE.
            if (!sharedBufferInUse && nLen <= SHARED_BUFFER_SIZE)
            {
                if (!Boot.isDummyMode())
                {
                    // Captures the claiming thread's stack, used only for logging when another
                    // caller finds the buffer busy.
                    sharedBufferOwner = new Exception();
                }

                sharedBufferInUse = true;
            }
            else
            {
                useTransient = true;

                if (Boot.isDummyMode() == false)
                {
                    if (sharedBufferInUse)
                    {
                        if (sharedBufferOwner == null)
                        {
                            Boot.logDetail("The ByteBuffer is already in use but I don't have a stack trace!");
                        }
                        else
                        {
                            Boot.logDetail("The ByteBuffer is already in use by another thread - here is the thread...");
                            Boot.logException(sharedBufferOwner);
                        }
                    }
                }
            }
        }
        if (useTransient)
        {
            CompressionContext ct = Boot.getInstance().getThreadPoolTransient();
            // The thread pool's buffer is taken for reads whatever nLen is, and for writes only
            // when nLen fits its size.
            if (!keepBufExpansionToMinimumDuringWrite || nLen <= ct.getBufferSize())
            {
                buffer = ct.getBuffer();
            }
            // When no thread-pool buffer was taken or none was available, a heap buffer of exactly
            // nLen bytes is allocated.
            if (buffer == null)
            {
                buffer = ByteBuffer.allocate(nLen);
            }
        }
        else
        {
            buffer = sharedBuffer;
            // Cleared so the caller starts at position 0 with the full capacity.
            buffer.clear();
        }

        return buffer;
    }

    /**
     * Method releaseBuffer.
     * @param buffer
     */
    static void releaseBuffer(ByteBuffer buffer)
    {
        boolean isRelease = false;

        synchronized (sharedBuffer)
        {
            // Matched by identity; any other buffer counts as transient.
            if (sharedBuffer == buffer)
            {
                sharedBufferInUse = false;
                sharedBufferOwner = null;

                isRelease = true;
            }
        }
        // Hand transient buffers of the standard size back for reuse
        if (!isRelease)
        {
            CompressionContext ct = Boot.getInstance().getThreadPoolTransient();
            int ctLimit = ct.getBufferSize();

            // Only buffers of the thread pool's standard size go back; exact-size heap buffers
            // from acquireBuffer are dropped unless their size happens to match.
            if (buffer.capacity() == ctLimit)
            {
                ct.setBuffer(buffer);
            }
        }
    }

    public static String formatDuration(long timeDiff)
    {
        String sTime = "";

        // Over one minute gives minutes and whole seconds without padding, so 125000 gives "2:5
        // mins"; over one second gives whole seconds, so 1500 gives "1 secs"; otherwise
        // milliseconds, and exactly 60000 gives "60 secs".
        if (timeDiff > MILLIS_PER_MINUTE)
        {
            long mins = timeDiff/MILLIS_PER_MINUTE;

            long rem = (timeDiff%MILLIS_PER_MINUTE)/1000;

            sTime = mins + ":" + rem + " mins";
        }
        else if (timeDiff > 1000)
        {
            long secs = timeDiff/1000;

            sTime = secs + " secs";
        }
        else
        {
            sTime = timeDiff + " ms";
        }

        return sTime;
    }

    public static String formatByteCount(long byteCount)
    {
        String bCount = "";
        // Decimal units, truncated: 2500000 gives "2 MB", 2500 gives "2 KB", and 1000 gives "1000
        // bytes".
        if (byteCount > 1000000)
        {
            long MBytes = byteCount/1000000;

            bCount = MBytes + " MB";
        }
        else if (byteCount > 1000)
        {
            long KBytes = byteCount/1000;

            bCount = KBytes + " KB";
        }
        else
        {
            bCount = byteCount + " bytes";
        }

        return bCount;
    }

    public static void setDebugEnabled(boolean debugEnabled)
    {
        // Static, so it affects readFrame logging for every socket and thread.
        ConnectionPool.debugEnabled = debugEnabled;
    }

}
