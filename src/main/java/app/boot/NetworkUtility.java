/*
 * Sets TCP keep-alive time and interval on a socket or a socket channel through a native library,
 * which the lazily created shared instance loads once. Each entry point first reads the OS file
 * descriptor by reflection into JDK internals and returns false when that yields -1. Otherwise it
 * passes the descriptor with both timings to the native call. A nonzero native code is logged and
 * gives false. reportAsThrowable chooses whether that code is logged as a new throwable or as a
 * detail line.
 */
package app.boot;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketImpl;
import java.nio.channels.SocketChannel;

final class NetworkUtility {
    private boolean loaded = false;
    private static NetworkUtility instance = null;

    private NetworkUtility() {
        this.loadNativeLibrary();
    }

    protected static NetworkUtility getInstance() {
        if (instance == null) {
            instance = new NetworkUtility();
        }
        return instance;
    }

    protected boolean setKeepAliveOnSocket(Socket socket, int keepAliveTime, int keepAliveInterval, boolean reportAsThrowable) {
        try {
            int fd = this.getSocketFd(socket);
            if (fd == -1) {
                return false;
            }
            return this.setKeepAliveOptions(fd, keepAliveTime, keepAliveInterval, reportAsThrowable);
        } catch (Throwable throwable) {
            Boot.logException(throwable);
            return false;
        }
    }

    protected boolean setKeepAliveOnChannel(SocketChannel socketChannel, int keepAliveTime, int keepAliveInterval, boolean reportAsThrowable) {
        try {
            int fd = NetworkUtility.getChannelFd(socketChannel);
            if (fd == -1) {
                return false;
            }
            return this.setKeepAliveOptions(fd, keepAliveTime, keepAliveInterval, reportAsThrowable);
        } catch (Throwable throwable) {
            Boot.logException(throwable);
            return false;
        }
    }

    /**
     * Returns true only when the native call returns 0. A nonzero code is logged and gives false.
     * Any throwable, such as UnsatisfiedLinkError when the library did not load, is logged and
     * gives false.
     */
    protected boolean setKeepAliveOptions(int fd, int keepAliveTime, int keepAliveInterval, boolean reportAsThrowable) {
        int errorCode;
        try {
            errorCode = this.nSetKeepAliveSocketOptions(fd, keepAliveTime, keepAliveInterval);
            if (errorCode != 0) {
                String message = "Got errorCode: " + errorCode + " setting keep alive options.";
                if (reportAsThrowable) {
                    Boot.logNewThrowable(message);
                } else {
                    Boot.logDetail(message);
                }
            }
        } catch (Throwable throwable) {
            Boot.logException(throwable);
            return false;
        }
        return errorCode == 0;
    }

    // Reads the native file descriptor of the socket through its private implementation
    private int getSocketFd(Socket socket) {
        int fd = -1;
        try {
            // Chains three reflective steps: Socket.getImpl, then SocketImpl.getFileDescriptor,
            // then the int field fd of FileDescriptor. A missing member, or an access refusal on a
            // runtime that enforces module boundaries, is logged and leaves -1.
            Method method = Socket.class.getDeclaredMethod("getImpl", new Class[0]);
            method.setAccessible(true);
            SocketImpl impl = (SocketImpl)method.invoke(socket, new Object[0]);
            method = SocketImpl.class.getDeclaredMethod("getFileDescriptor", new Class[0]);
            method.setAccessible(true);
            FileDescriptor descriptor = (FileDescriptor)method.invoke(impl, new Object[0]);
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            fd = ((Number)field.get(descriptor)).intValue();
        } catch (Throwable throwable) {
            Boot.logException(throwable);
        }
        return fd;
    }

    /**
     * Reads the private fdVal field of sun.nio.ch.SocketChannelImpl. A channel of another class,
     * or a runtime that blocks the access, is logged and gives -1.
     */
    private static int getChannelFd(SocketChannel socketChannel) {
        int fd = -1;
        try {
            Field field = Class.forName("sun.nio.ch.SocketChannelImpl").getDeclaredField("fdVal");
            field.setAccessible(true);
            fd = ((Number)field.get(socketChannel)).intValue();
        } catch (Throwable throwable) {
            Boot.logException(throwable);
        }
        return fd;
    }

    /**
     * Discards the success flag; callers that must know whether the options took effect should
     * call setKeepAliveOptions instead.
     */
    protected void applyKeepAlive(int fd, int keepAliveTime, int keepAliveInterval, boolean reportAsThrowable) {
        this.setKeepAliveOptions(fd, keepAliveTime, keepAliveInterval, reportAsThrowable);
    }

    private native int nSetKeepAliveSocketOptions(int fd, int keepAliveTime, int keepAliveInterval);

    private void loadNativeLibrary() {
        try {
            // The name becomes PxNetworkUtil64 only when tpp.processor.bitdepth is exactly "64".
            boolean is64Bit = "64".equals(System.getProperty("tpp.processor.bitdepth"));
            String libraryName = "PxNetworkUtil";
            if (is64Bit) {
                libraryName = libraryName + "64";
            }
            System.loadLibrary(libraryName);
            this.loaded = true;
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            Boot.logError("Error loading PxNetworkUtil DLL. Message [" + unsatisfiedLinkError.getMessage() + "]");
            this.loaded = false;
        } catch (Throwable throwable) {
            // Leaves loaded at its initial false.
            Boot.logException(throwable);
        }
    }
}
