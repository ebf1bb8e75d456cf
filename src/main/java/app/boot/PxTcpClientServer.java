package app.boot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.BufferedReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The launcher's network hub, used statically.
 *
 * Calls to other processes open a socket to the component's address and speak Java object
 * streams: the int function number, then the argument object; the reply is a flag saying whether
 * a FileSyncResult follows in its own format, the result, and the error text (null when the call
 * went well). The inbound side reads the same: ClientConnectionDispatcher reads the function number
 * and handleClientConnection answers function 80 itself and hands every other function to the
 * ConnectionHandler the application installed. Server calls without a port go to port 2133.
 *
 * It also joins the LAN multicast group (group, port and interface come from the
 * tpp.multicastgroup, tpp.multicastport and tpp.multicastif properties), sends the packets
 * MulticastListener reads, holds the fast patches a server loads from its fp folder, and keeps
 * the set of ignored boot functions and the list of LAN clients.
 */
public final class PxTcpClientServer {
    static int defaultPort = 2135;
    static int serverPort = 2139;
    static int listenPort = 2135;
    static final int SERVER_FUNCTION_PORT = 2133;
    static final int BUFFER_SIZE = 8192;
    static final int MULTICAST_TIMEOUT_MS = 300000;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 300000;

    static StreamFactory streamFactory = new DefaultStreamFactory();
    static ServerFunctions noServerFunctions = new ServerFunctions();
    private static ConnectionHandler serverFunctionHandler = noServerFunctions;
    static KeyMasterConnection multicastHandler = new MulticastListener();

    static MulticastSocket multicastSocket = null;
    static boolean multicastEnabled = false;
    private static int multicastErrors = 0;
    private static int multicastTtl = 1;

    private static int activeCount = 0;
    private static HashMap ignoredFunctions = new HashMap();
    private static ArrayList lanAddresses = new ArrayList();
    private static String lastRequestedFile = "";
    private static long lastRequestedCrc = -1;
    private static ArrayList fastPatchNames = new ArrayList();
    private static ArrayList fastPatchData = new ArrayList();
    private static ArrayList fileCrcs = new ArrayList();
    private static boolean fastPatchesLoaded = false;
    private static ServerSocket oldTcpServer = null;
    private static SSLContext clientContext = null;
    private static CompressionContext defaultPool = new TaskThreads();

    /**
     * A plain server socket on the port, or null when the port is taken.
     */
    static ServerSocket createBootServerSocket(int port) {
        try {
            return new ServerSocket(port);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A TLS server socket that asks for the peer's certificate, or null when the port is taken or
     * no certificate was made.
     */
    static ServerSocket createTlsServerSocket(int port) {
        if (clientContext == null) {
            return null;
        }
        try {
            SSLServerSocket socket = (SSLServerSocket) clientContext.getServerSocketFactory().createServerSocket(port);
            socket.setNeedClientAuth(true);
            return socket;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Makes a self-signed certificate for the subject and the TLS context that instances use
     * between themselves. A peer is trusted when its certificate is signed by its own key.
     */
    static boolean initClientCertificate(X500Principal subject) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            Date from = new Date(System.currentTimeMillis() - 86400000L);
            Date to = new Date(System.currentTimeMillis() + 365L * 86400000L);
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                    subject, BigInteger.valueOf(System.currentTimeMillis()), from, to, subject, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            char[] password = new char[0];
            store.setKeyEntry("client", pair.getPrivate(), password, new X509Certificate[] {cert});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), new TrustManager[] {new SelfSignedTrust()}, Boot.secureRandom);
            clientContext = context;
            return true;
        } catch (Throwable t) {
            Boot.logException(t);
            return false;
        }
    }

    /**
     * Serves each connection on its own thread until the socket fails.
     */
    static void listenClientServer(ServerSocket socket) {
        try {
            while (true) {
                Socket s = socket.accept();
                s.setSoTimeout(READ_TIMEOUT_MS);
                InetAddress address = s.getInetAddress();
                new Thread(new ClientConnectionDispatcher(s, address, address.getHostAddress()), "TCP accept "
                        + address.getHostAddress()).start();
            }
        } catch (IOException e) {
            Boot.logDetail("Stopped listening on port " + socket.getLocalPort() + ": " + e.getMessage());
        }
    }

    /**
     * The application's pools once it has set them, downloads (function 21) on the download pool;
     * before that each request runs on a thread of its own.
     */
    static CompressionContext chooseThreadPool(int tcpCommandId) {
        Boot boot = Boot.getInstance();
        CompressionContext pool = tcpCommandId == 21 ? boot.getThreadPoolDownloads() : null;
        if (pool == null) {
            pool = boot.getThreadPoolTransient();
        }
        return pool == null ? defaultPool : pool;
    }

    /** Answers one call; ClientConnectionHandler closes the socket afterwards, failed or not. */
    static void handleClientConnection(Socket s, InetAddress address, String clientName, int commandId,
            ObjectInputStream ois) throws IOException {
        Object param;
        try {
            param = ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Unknown argument class for function " + commandId, e);
        }
        ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream(), BUFFER_SIZE));
        Object result = null;
        String error = null;
        if (commandId == 80) {
            // Another instance asks whether more instances are allowed.
            result = Boolean.valueOf(Boot.getInstance().getAsOffice());
        } else if (ignoredFunctions.containsKey(Long.valueOf(commandId))) {
            Boot.logDetail("Ignoring function " + commandId + " from " + clientName);
        } else if (!serverFunctionHandler.isAllowedFunction(commandId, address)) {
            error = "Function " + commandId + " is not allowed from " + clientName;
            Boot.logDetail(error);
        } else {
            try {
                result = serverFunctionHandler.handleRequest(commandId, ois, oos, param);
            } catch (Throwable t) {
                Boot.logException(t);
                error = "Function " + commandId + " failed: " + t;
            }
        }
        writeReply(oos, result, error);
    }

    private static void writeReply(ObjectOutputStream oos, Object result, String error) throws IOException {
        boolean sync = result instanceof FileSyncResult;
        oos.writeBoolean(sync);
        if (sync) {
            ((FileSyncResult) result).write(oos);
        } else {
            oos.writeObject(result);
        }
        oos.writeObject(error);
        oos.flush();
    }

    static synchronized void incrementActiveCount() {
        activeCount++;
    }

    static synchronized void decrementActiveCount() {
        activeCount--;
    }

    static synchronized int getActiveCount() {
        return activeCount;
    }

    /**
     * Mode 0 logs nothing, 1 one line and anything higher the stack trace too.
     */
    static void logSslException(SSLException e, InetAddress from) {
        int mode = Boot.getInstance().getSslExceptionLoggingMode();
        if (mode > 0) {
            Boot.logDetail("SSL problem with " + PxComponentPc.getStringIp(from) + ": " + e.getMessage());
        }
        if (mode > 1) {
            Boot.logException(e);
        }
    }

    static void setServerFunctionHandler(ConnectionHandler h) {
        serverFunctionHandler = h == null ? noServerFunctions : h;
    }

    static void setStreamFactory(StreamFactory f) {
        streamFactory = f;
    }

    static void setMulticastHandler(KeyMasterConnection handler) {
        multicastHandler = handler;
    }

    /**
     * Starts the program fileName in the install folder with the session's address, ADT port,
     * mutex name, cabs file and tags as its arguments.
     */
    static void launchSession(String fileName, String ip, String adtPort, String mutexName, String cabsFile,
            String[] tags) {
        ArrayList command = new ArrayList();
        command.add(new File(Boot.installDir, fileName).getPath());
        command.add(ip);
        command.add(adtPort);
        command.add(mutexName);
        command.add(cabsFile);
        for (int i = 0; tags != null && i < tags.length; i++) {
            command.add(tags[i]);
        }
        try {
            new ProcessBuilder(command).directory(new File(Boot.installDir)).inheritIO().start();
            Boot.logDetail("Started session " + command);
        } catch (IOException e) {
            Boot.logException(e);
        }
    }

    /**
     * Opens the plain server port 2133 once and serves it on its own thread; on the address in
     * tpp.serverip when that is set, else on every address.
     */
    static synchronized void startOldTcpServer() {
        if (oldTcpServer != null) {
            return;
        }
        try {
            String bind = System.getProperty("tpp.serverip");
            final ServerSocket socket = new ServerSocket(SERVER_FUNCTION_PORT, 50,
                    bind == null ? null : InetAddress.getByName(bind));
            oldTcpServer = socket;
            Thread listener = new Thread(new Runnable() {
                public void run() {
                    listenClientServer(socket);
                }
            }, "Server functions");
            listener.start();
            Boot.logDetail("Serving functions on port " + SERVER_FUNCTION_PORT);
        } catch (IOException e) {
            Boot.logException(e);
        }
    }

    static Object callFunction(PxComponentPc server, int function) throws IOException {
        return callFunctionOnPort(server, function, null, SERVER_FUNCTION_PORT);
    }

    /**
     * A failed call is logged and gives null.
     */
    static Object callFunctionWithArg(PxComponentPc server, int function, Object arg) {
        try {
            return callFunctionOnPort(server, function, arg, SERVER_FUNCTION_PORT);
        } catch (Throwable t) {
            Boot.logDetail("Function " + function + " on " + server + " failed: " + t);
            return null;
        }
    }

    static Object callFunctionOnPort(PxComponentPc server, int function, Object arg, int port) throws IOException {
        return callFunctionWithTimeout(server, function, arg, port, true, READ_TIMEOUT_MS);
    }

    static Object callFunctionOnPortOptional(PxComponentPc server, int function, Object arg, int port, boolean retry)
            throws IOException {
        return callFunctionWithTimeout(server, function, arg, port, retry, READ_TIMEOUT_MS);
    }

    /**
     * With retry a failed connection is tried once more. An error text from the other side comes
     * back as an IOException.
     */
    static Object callFunctionWithTimeout(PxComponentPc server, int function, Object arg, int port, boolean retry,
            int timeoutMillis) throws IOException {
        Object[] reply = invoke(server, function, arg, port, retry, timeoutMillis);
        if (reply[1] != null) {
            throw new IOException((String) reply[1]);
        }
        return reply[0];
    }

    /**
     * Calls the function with the arguments as one Object[] on the component (the download server
     * when none is given) and hands result and error text to the callback before returning.
     */
    static void callServerFunction(int function, Object[] args, PxClientServerCaller callback, PxComponentPc server,
            boolean notQuiet) {
        callServerFunctionWithLogging(function, args, callback, server, notQuiet, notQuiet);
    }

    /**
     * logRequest logs the call and logResult what came back.
     */
    static void callServerFunctionWithLogging(int function, Object[] args, PxClientServerCaller callback,
            PxComponentPc server, boolean logRequest, boolean logResult) {
        if (server == null) {
            server = PxComponentPc.getADownloadServer();
        }
        if (logRequest) {
            Boot.logDetail("Calling function " + function + " on " + server);
        }
        Object result = null;
        String error;
        try {
            Object[] reply = invoke(server, function, args, SERVER_FUNCTION_PORT, true, READ_TIMEOUT_MS);
            result = reply[0];
            error = (String) reply[1];
        } catch (Throwable t) {
            error = t.toString();
        }
        if (logResult || error != null) {
            Boot.logDetail("Function " + function + " on " + server + " gave " + (error == null ? "a result" : error));
        }
        callback.execute(result, error);
    }

    private static Object[] invoke(PxComponentPc server, int function, Object arg, int port, boolean retry,
            int timeoutMillis) throws IOException {
        if (server == null) {
            throw new IOException("No server for function " + function);
        }
        try {
            return exchange(server.getIp(), port, function, arg, timeoutMillis);
        } catch (IOException e) {
            if (lastRequestedFile.length() > 0) {
                Boot.logDetail("Last requested file " + lastRequestedFile + " (" + lastRequestedCrc + ")");
            }
            if (!retry) {
                throw e;
            }
            return exchange(server.getIp(), port, function, arg, timeoutMillis);
        }
    }

    private static Object[] exchange(String ip, int port, int function, Object arg, int timeoutMillis)
            throws IOException {
        boolean tls = Boot.getInstance().getClientToClientTls() && clientContext != null && port != SERVER_FUNCTION_PORT;
        Socket s = tls ? clientContext.getSocketFactory().createSocket() : new Socket();
        try {
            s.connect(new InetSocketAddress(ip, port), Math.min(timeoutMillis, CONNECT_TIMEOUT_MS));
            s.setSoTimeout(timeoutMillis);
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream(), BUFFER_SIZE));
            oos.writeInt(function);
            oos.writeObject(arg);
            oos.flush();
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(s.getInputStream(), BUFFER_SIZE));
            Object result = ois.readBoolean() ? FileSyncResult.read(ois) : ois.readObject();
            return new Object[] {result, ois.readObject()};
        } catch (ClassNotFoundException e) {
            throw new IOException("Unknown reply class for function " + function, e);
        } finally {
            s.close();
        }
    }

    static void recordLastRequestedFile(String fileName, long crc) {
        lastRequestedFile = fileName;
        lastRequestedCrc = crc;
    }

    /**
     * One Integer per name: 1 when the installed file has the server's CRC, 3 when the download
     * folder already holds that version (only a restart is needed), 2 when it must be downloaded.
     */
    static ArrayList checkFileVersions(ArrayList names, ArrayList crcs) {
        ArrayList status = new ArrayList();
        for (int i = 0; i < names.size(); i++) {
            String name = ((String) names.get(i)).replace('\\', File.separatorChar);
            long crc = ((Long) crcs.get(i)).longValue();
            if (Boot.getFileCrc(Boot.installDir + name) == crc) {
                status.add(Integer.valueOf(1));
            } else if (Boot.getFileCrc(Boot.downloadDir + File.separator + name) == crc) {
                status.add(Integer.valueOf(3));
            } else {
                status.add(Integer.valueOf(2));
            }
        }
        return status;
    }

    private static InetAddress group() throws IOException {
        return InetAddress.getByName(System.getProperty("tpp.multicastgroup", "239.255.21.20"));
    }

    private static int port() {
        return Integer.getInteger("tpp.multicastport", 2120).intValue();
    }

    private static NetworkInterface networkInterface() throws IOException {
        String name = System.getProperty("tpp.multicastif");
        return name == null ? null : NetworkInterface.getByName(name);
    }

    /**
     * Opens the multicast socket, joins the group and starts the receive loop.
     */
    static void connectToLan() throws IOException {
        Boot.logDetail("Connecting to the LAN on " + group().getHostAddress() + ":" + port());
        reopenMulticastSocket();
        rejoinMulticastGroup();
        new Thread(new MulticastReceiver(), "Multicast receive").start();
    }

    static void reopenMulticastSocket() throws IOException {
        if (multicastSocket != null) {
            multicastSocket.close();
        }
        multicastSocket = configure(new MulticastSocket(port()));
    }

    /** Sets the TTL and, when one is named, the interface. */
    private static MulticastSocket configure(MulticastSocket socket) throws IOException {
        socket.setTimeToLive(multicastTtl);
        NetworkInterface netIf = networkInterface();
        if (netIf != null) {
            socket.setNetworkInterface(netIf);
        }
        return socket;
    }

    static void rejoinMulticastGroup() throws IOException {
        NetworkInterface netIf = networkInterface();
        if (netIf == null) {
            netIf = multicastSocket.getNetworkInterface();
        }
        multicastSocket.joinGroup(new InetSocketAddress(group(), 0), netIf);
        multicastEnabled = true;
    }

    static synchronized void countMulticastError() {
        multicastErrors++;
        Boot.logDetail("Multicast errors: " + multicastErrors);
    }

    static void setMulticastTimeToLive(int ttl) {
        multicastTtl = ttl;
        try {
            if (multicastSocket != null) {
                multicastSocket.setTimeToLive(ttl);
            }
        } catch (IOException e) {
            Boot.logException(e);
        }
    }

    /**
     * Sends one packet in the layout MulticastListener reads: the command byte, the version id,
     * the id, the pattern, the CRC32 of the data and then the data, all encrypted with the shared
     * key when encrypted multicast is being sent.
     */
    static void multicastData(int command, long id, byte[] data, long pattern) {
        if (data == null) {
            data = new byte[0];
        }
        ByteBuffer packet = ByteBuffer.allocate(33 + data.length);
        packet.put((byte) command).putLong(Boot.getVersionId()).putLong(id).putLong(pattern);
        packet.putLong(Boot.getBytesCrc(data)).put(data);
        byte[] bytes = packet.array();
        if (Boot.getInstance().getSendEncryptedMulticast()) {
            bytes = Boot.encryptAesGcm(bytes, getSharedKeyBytes());
        }
        try {
            MulticastSocket socket = new MulticastSocket();
            try {
                configure(socket).send(new DatagramPacket(bytes, bytes.length, group(), port()));
            } finally {
                socket.close();
            }
        } catch (IOException e) {
            Boot.logDetail("Failed to send multicast command " + command + ": " + e.getMessage());
        }
    }

    /**
     * The update command (function 0): another client is taking in a new version, so a client
     * stops with 200 for its relaunch to pick the new version up. A packet carrying this process's
     * own deadline is its own, come back over the loopback, and is ignored.
     */
    static void onInboundMulticast(InetAddress from, byte[] payload) {
        if (payload.length != 8 || Boot.isDummyMode()) {
            return;
        }
        long deadline = Boot.bytesToLong(payload);
        if (deadline == Boot.getInstance().getTimeStarted()) {
            return;
        }
        Boot.logDetail("Update command from " + PxComponentPc.getStringIp(from) + " (started " + deadline + ")");
        Boot.exitWith(Boot.CODE_200);
    }

    static void onIgnoredMulticast(InetAddress from, byte[] payload) {
        Boot.logDetail("Ignoring multicast function 1 from " + PxComponentPc.getStringIp(from));
    }

    /**
     * Function 2 carries an update command encrypted with the shared key.
     */
    static void handleEncryptedMulticast(InetAddress from, byte[] payload) {
        byte[] plain = Boot.decryptAesGcm(payload, getSharedKeyBytes(), false);
        if (plain != null) {
            onInboundMulticast(from, plain);
        }
    }

    /**
     * Worked out from the layout alone: an encrypted packet loses its 12-byte nonce and 16-byte
     * tag (Boot.encryptAesGcm), a plain one keeps its length.
     */
    static int getDecryptedLength(byte[] data, int length) {
        return isPlainPacket(data, length) ? length : length - 28;
    }

    /**
     * The packet decrypted with the shared key, or null when it does not decrypt. A plain packet
     * comes back as it came.
     */
    static byte[] decryptPacket(byte[] data, int length) {
        byte[] packet = new byte[length];
        System.arraycopy(data, 0, packet, 0, length);
        return isPlainPacket(packet, length) ? packet : Boot.decryptAesGcm(packet, getSharedKeyBytes(), false);
    }

    /**
     * A plain packet is one whose CRC field matches its payload.
     */
    private static boolean isPlainPacket(byte[] data, int length) {
        return length >= 33 && ByteBuffer.wrap(data, 25, 8).getLong() == Boot.getBytesCrcRange(data, 33, length - 33);
    }

    /**
     * The 32-byte multicast key: the SHA-256 digest of the server-to-server initialisation vector.
     */
    static byte[] getSharedKeyBytes() {
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest(Boot.getInstance().getServerToServerInitialisationVector().getBytes("UTF-8"));
        } catch (Throwable t) {
            Boot.logException(t);
            return null;
        }
    }

    static synchronized void addLanAddress(InetAddress a) {
        if (!lanAddresses.contains(a)) {
            lanAddresses.add(a);
        }
    }

    /**
     * Whether the address is one of this machine's network addresses. The loopback address is
     * not, so that instances on one machine hear each other over the loopback interface.
     */
    static boolean isLocalAddress(InetAddress a) {
        return !a.isLoopbackAddress() && PxComponentPc.isTrustedIp(a.getHostAddress());
    }

    static boolean isLocalIp(int ip) {
        return isLocalAddress(toAddress(ip));
    }

    static void addLanIp(int ip) {
        addLanAddress(toAddress(ip));
    }

    private static InetAddress toAddress(int ip) {
        try {
            return InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(ip).array());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static File lanClientsFile() {
        return new File(Boot.baseDir, "lanclients.txt");
    }

    /**
     * Reads the LAN clients saved by persistLanClients; true when there were any.
     */
    static boolean loadPersistedLanClients() {
        File file = lanClientsFile();
        if (!file.exists()) {
            return false;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            boolean any = false;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.trim().length() > 0) {
                    addLanAddress(InetAddress.getByName(line.trim()));
                    any = true;
                }
            }
            return any;
        } catch (IOException e) {
            Boot.logException(e);
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Boot.logException(e);
                }
            }
        }
    }

    static synchronized void persistLanClients() {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(lanClientsFile()));
            for (int i = 0; i < lanAddresses.size(); i++) {
                writer.println(((InetAddress) lanAddresses.get(i)).getHostAddress());
            }
        } catch (IOException e) {
            Boot.logException(e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Inbound calls of an ignored boot function get no answer.
     */
    static synchronized void ignoreBootFunction(long function) {
        ignoredFunctions.put(Long.valueOf(function), Boolean.TRUE);
    }

    static synchronized void unignoreBootFunction(long function) {
        ignoredFunctions.remove(Long.valueOf(function));
    }

    static synchronized void clearIgnoredBootFunctions() {
        ignoredFunctions.clear();
    }

    static synchronized void logIgnoredBootFunctions() {
        Boot.logDetail("Ignored boot functions: " + ignoredFunctions.keySet());
    }

    /**
     * The map's keys are the function numbers to ignore.
     */
    static synchronized void setIgnoredBootFunctions(HashMap functions) {
        ignoredFunctions = new HashMap(functions);
    }

    /**
     * Reads every file under the install folder's fp folder once, as names like "px\a\B.class"
     * with their bytes and CRCs.
     */
    static synchronized void loadFastPatches() {
        if (fastPatchesLoaded) {
            return;
        }
        fastPatchesLoaded = true;
        addFastPatches(new File(Boot.installDir, "fp"), "");
        Boot.logDetail("Loaded " + fastPatchNames.size() + " fast patches");
    }

    private static void addFastPatches(File dir, String prefix) {
        File[] files = dir.listFiles(new FileOnlyFilter());
        for (int i = 0; files != null && i < files.length; i++) {
            byte[] data = Boot.readFileBytesOrNull(files[i].getPath());
            fastPatchNames.add(prefix + files[i].getName());
            fastPatchData.add(data);
            fileCrcs.add(Long.valueOf(Boot.getBytesCrc(data)));
        }
        File[] all = dir.listFiles();
        for (int i = 0; all != null && i < all.length; i++) {
            if (all[i].isDirectory()) {
                addFastPatches(all[i], prefix + all[i].getName() + "\\");
            }
        }
    }

    static ArrayList getFastPatchNames() {
        return fastPatchNames;
    }

    static ArrayList getFastPatchData() {
        return fastPatchData;
    }

    static ArrayList getFileCrcs() {
        return fileCrcs;
    }

    /**
     * Drops the loaded patches, so the next loadFastPatches reads the fp folder again.
     */
    static synchronized void clearFastPatchCache() {
        fastPatchNames = new ArrayList();
        fastPatchData = new ArrayList();
        fileCrcs = new ArrayList();
        fastPatchesLoaded = false;
    }

    static synchronized void dumpFileCaches() {
        for (int i = 0; i < fastPatchNames.size(); i++) {
            Boot.logDetail("Fast patch " + fastPatchNames.get(i) + " crc " + fileCrcs.get(i));
        }
        Boot.logDetail("Last requested file " + lastRequestedFile + " (" + lastRequestedCrc + ")");
    }

    static synchronized void reloadAllCaches() {
        clearFastPatchCache();
        loadFastPatches();
    }

    /**
     * Names only in the old list go to outDeleted; names new in the new list, or with another
     * CRC, go to outUpdated.
     */
    static void diffFileLists(ArrayList oldNames, ArrayList oldCrcs, ArrayList newNames, ArrayList newCrcs,
            ArrayList outDeleted, ArrayList outUpdated) {
        for (int i = 0; i < oldNames.size(); i++) {
            if (!newNames.contains(oldNames.get(i))) {
                outDeleted.add(oldNames.get(i));
            }
        }
        for (int i = 0; i < newNames.size(); i++) {
            int old = oldNames.indexOf(newNames.get(i));
            if (old < 0 || !oldCrcs.get(old).equals(newCrcs.get(i))) {
                outUpdated.add(newNames.get(i));
            }
        }
    }

    /**
     * Trusts a peer whose certificate is signed by its own key, as each instance's is.
     */
    private static final class SelfSignedTrust implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            checkServerTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            try {
                chain[0].verify(chain[0].getPublicKey());
                chain[0].checkValidity();
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Runs each request on a thread of its own until the application sets its pools.
     */
    private static final class TaskThreads implements CompressionContext {
        private final ThreadLocal inflater = new ThreadLocal() {
            protected Object initialValue() {
                return new Inflater(true);
            }
        };
        private final ThreadLocal deflater = new ThreadLocal() {
            protected Object initialValue() {
                return new Deflater(9, true);
            }
        };
        private final ThreadLocal buffer = new ThreadLocal() {
            protected Object initialValue() {
                return ByteBuffer.allocate(BUFFER_SIZE);
            }
        };

        public void submitTask(CharSequence cs, Runnable target) {
            new Thread(target, cs.toString()).start();
        }

        public void setStopText(Thread thread, String text) {
            thread.setName(text);
        }

        public void setRunnableName(String name) {
            Thread.currentThread().setName(name);
        }

        public Inflater getInflater() {
            return (Inflater) inflater.get();
        }

        public void setInflater(Inflater i) {
            inflater.set(i);
        }

        public Deflater getDeflater() {
            return (Deflater) deflater.get();
        }

        public void setDeflater(Deflater d) {
            deflater.set(d);
        }

        public ByteBuffer getBuffer() {
            return (ByteBuffer) buffer.get();
        }

        public void setBuffer(ByteBuffer b) {
            buffer.set(b);
        }

        public int getBufferSize() {
            return BUFFER_SIZE;
        }
    }
}
