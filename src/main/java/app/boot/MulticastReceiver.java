/*
 * Runs an endless loop that receives datagrams on the multicast socket held in PxTcpClientServer's
 * static fields and passes each sender address, buffer and length to the shared multicast handler.
 * Timeouts only pause before the socket is reopened. Other failures are reported to the handler or
 * counted, switch multicastEnabled off, and add to a run of consecutive failures that brings up an
 * error panel at ten. After either kind of failure the socket is reopened and the group rejoined
 * before the next receive.
 */
package app.boot;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

final class MulticastReceiver
implements Runnable {
    MulticastReceiver() {
    }

    public void run() {
        InetAddress inetAddress = null;
        DatagramPacket datagramPacket = null;
        byte[] buffer = null;
        int length = -1;
        // A failure here is only logged, and the loop still runs; receive then uses whatever
        // timeout the socket already has.
        try {
            PxTcpClientServer.multicastSocket.setSoTimeout(PxTcpClientServer.MULTICAST_TIMEOUT_MS);
        } catch (Throwable throwable) {
            Boot.logDetail("Problem with setting time out");
            Boot.logException(throwable);
        }
        int failures = 0;
        while (true) {
            inetAddress = null;
            // 65507 bytes is the largest UDP payload over IPv4, so no datagram is truncated. A
            // fresh array on each pass means a buffer handed to the handler is not reused by the
            // next receive.
            buffer = new byte[65507];
            datagramPacket = new DatagramPacket(buffer, buffer.length);
            try {
                PxTcpClientServer.multicastSocket.receive(datagramPacket);
                inetAddress = datagramPacket.getAddress();
                buffer = datagramPacket.getData();
                length = datagramPacket.getLength();
                PxTcpClientServer.multicastHandler.connectTo(inetAddress, buffer, length);
                // A packet handled without an exception clears the run, so the exit threshold
                // counts only consecutive failures.
                failures = 0;
                MulticastPacketCounter.onPacketReceived();
                continue;
            } catch (Throwable throwable) {
                // SocketTimeoutException is an InterruptedIOException, so an idle period takes the
                // else branch. It is not counted as a failure and leaves multicastEnabled
                // unchanged.
                if (!(throwable instanceof InterruptedIOException)) {
                    if (inetAddress != null) {
                        String hostAddress = inetAddress.getHostAddress();
                        Boot.logDetail("Problem with processing multicast packet sent by " + hostAddress);
                        if (Boot.getInstance().getAsOffice()) {
                            Boot.logException(throwable);
                        }
                    }
                    if (PxTcpClientServer.multicastHandler.isConnected()) {
                        PxTcpClientServer.multicastHandler.sendCommand(throwable.getMessage());
                    } else {
                        Boot.logDetail("Problem with multicasting - will restart the socket");
                        // The error is counted only when multicastEnabled was already false before
                        // the assignment below clears it.
                        if (!PxTcpClientServer.multicastEnabled) {
                            PxTcpClientServer.countMulticastError();
                        }
                    }
                    PxTcpClientServer.multicastEnabled = false;
                    Boot.logDetail("Successive problems: " + ++failures);
                    // Ten non-timeout failures in a row, for example ten packets whose handling
                    // throws, show the client-failed panel. The counter is not reset here, so if
                    // control returns, each later failure reaches this branch again.
                    if (failures >= 10) {
                        Boot.logDetail("");
                        Boot.logDetail("***************************************************************************");
                        Boot.logDetail("     SystmOne has exitted because of repeated networking problems");
                        Boot.logDetail("           To continue working, please start SystmOne again");
                        Boot.logDetail(" If you encounter this problem repeatedly, please contact your local helpdesk");
                        Boot.logDetail("***************************************************************************");
                        BootErrorPanel.show(BootErrorPanel.CODE_CLIENT_FAILED);
                    }
                } else {
                    // receive timed out: wait a random 5 to 10 seconds before reopening
                    long delay = (long)(Math.random() * 5000.0);
                    try {
                        Thread.sleep(delay + 5000L);
                    } catch (InterruptedException interruptedException) {}
                }
                // Both the timeout and the error paths fall through to this point.
                try {
                    PxTcpClientServer.reopenMulticastSocket();
                    PxTcpClientServer.rejoinMulticastGroup();
                } catch (Throwable reopenError) {
                    Boot.logDetail("Problem with multicasting - if this happens a lot get support to sniff the LAN");
                    // Reopen failures go to the multicast handler when it is connected, otherwise
                    // they are counted. Either way the loop retries.
                    if (PxTcpClientServer.multicastHandler.isConnected()) {
                        PxTcpClientServer.multicastHandler.sendCommand(reopenError.getMessage());
                        continue;
                    }
                    PxTcpClientServer.countMulticastError();
                    continue;
                }
            }
        }
    }
}
