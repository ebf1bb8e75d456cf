/*
 * Stand-in for the central server's answers (the application's server side is not part of this
 * project). BootGo.goServer installs it with Boot.addTcpListener; it answers the functions the
 * launcher calls, each time from the server's own install folder: the files under its download
 * folder, the stamps of the archives it loaded, the fast patches it loaded from its fp folder.
 * Its own address, which it hands out as the login and download server, is tpp.serverip
 * (default: the loopback address).
 */
package px.pdk.screen;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.Checksum;

import javax.net.ssl.SSLSocket;

import app.boot.Boot;
import app.boot.ConnectionHandler;
import app.boot.FileSyncResult;
import app.boot.PxComponentPc;

public final class ServerAnswers implements ConnectionHandler {
    private static final List<Integer> FUNCTIONS = Arrays.asList(6, 7, 13, 14, 21, 47, 48, 58, 59, 64, 95, 96);

    private long nextSession = System.currentTimeMillis();
    private int inFlight = 0;
    private Throwable lastError = null;

    public boolean isAllowedFunction(int function, InetAddress remoteAddress) {
        return FUNCTIONS.contains(function);
    }

    public Object handleRequest(int function, ObjectInputStream ois, ObjectOutputStream oos, Object param) {
        synchronized (this) {
            inFlight++;
        }
        try {
            return answer(function, param);
        } catch (RuntimeException e) {
            lastError = e;
            throw e;
        } finally {
            synchronized (this) {
                inFlight--;
            }
        }
    }

    private Object answer(int function, Object param) {
        switch (function) {
            case 95:
            case 96:
                String ip = System.getProperty("tpp.serverip", InetAddress.getLoopbackAddress().getHostAddress());
                ArrayList components = new ArrayList();
                components.add(new PxComponentPc(2, ip, ip, ip));
                components.add(null);
                components.add(new PxComponentPc(6, ip, ip, ip));
                return components;
            case 48:
                synchronized (this) {
                    return new Object[] {Long.valueOf(++nextSession)};
                }
            case 47:
            case 64:
                return fileSync();
            case 21:
                Object[] request = (Object[]) param;
                return file(((Long) request[0]).longValue(), (String) request[1]);
            case 6:
            case 7:
                return Boolean.valueOf(rebuildJaz(function - 6));
            case 13:
                return patchList();
            case 14:
                return patches((ArrayList) ((Object[]) param)[0]);
            case 58:
                return Boolean.valueOf(Boot.getInstance().getAsDrServer());
            case 59:
                ArrayList state = new ArrayList();
                synchronized (this) {
                    state.add(Boolean.valueOf(inFlight > 1));
                }
                state.add(Boolean.valueOf(lastError != null));
                return state;
            default:
                return null;
        }
    }

    /** Names, CRCs and sizes of every file under the download folder, and the server's state. */
    private FileSyncResult fileSync() {
        ArrayList names = new ArrayList();
        ArrayList crcs = new ArrayList();
        ArrayList sizes = new ArrayList();
        listFiles(new File(Boot.downloadDir), "", names, crcs, sizes);
        FileSyncResult result = new FileSyncResult();
        result.setMillis(System.currentTimeMillis());
        result.setFileNames(names);
        result.setCrcs(crcs);
        result.setSizes(sizes);
        result.setTss(Boot.getInstance().getTsVers());
        result.setServerVersionId(Boot.getVersionId());
        result.setAsDummyServer(Boot.getInstance().getAsDummy());
        result.setAsOfficeServer(Boot.getInstance().getAsOffice());
        return result;
    }

    private static void listFiles(File dir, String prefix, ArrayList names, ArrayList crcs, ArrayList sizes) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                listFiles(files[i], prefix + files[i].getName() + "\\", names, crcs, sizes);
            } else {
                names.add(prefix + files[i].getName());
                crcs.add(Long.valueOf(Boot.getFileCrc(files[i].getPath())));
                sizes.add(Long.valueOf(files[i].length()));
            }
        }
    }

    /** The file's bytes and last-modified time when the download folder holds that version. */
    private static Object file(long crc, String name) {
        File f = new File(Boot.downloadDir, name.replace('\\', File.separatorChar));
        if (!f.isFile() || Boot.getFileCrc(f.getPath()) != crc) {
            Boot.logInfo("No " + name + " with crc " + crc + " to give");
            return null;
        }
        return new Object[] {Boot.readFileBytesOrNull(f.getPath()), Long.valueOf(f.lastModified())};
    }

    /** Puts a copy of the archive this server loaded into its download folder. */
    private static boolean rebuildJaz(int type) {
        try {
            String name = Boot.getJazzFileName(type);
            Files.copy(new File(Boot.installDir, name).toPath(), new File(Boot.downloadDir, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            Boot.logInfo("Rebuilt " + name + " for download");
            return true;
        } catch (Exception e) {
            Boot.logException(e);
            return false;
        }
    }

    /** The fast patches this server loaded, as "px\a\B.class" names with their CRCs. */
    private static Object[] patchList() {
        ArrayList names = new ArrayList();
        ArrayList crcs = new ArrayList();
        Iterator it = Boot.getInstance().getServerClassNames().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            names.add(((String) e.getKey()).replace('.', '\\') + ".class");
            crcs.add(Long.valueOf(Boot.getBytesCrc((byte[]) e.getValue())));
        }
        return new Object[] {names, crcs};
    }

    private static Object[] patches(ArrayList wanted) {
        HashMap loaded = Boot.getInstance().getServerClassNames();
        ArrayList names = new ArrayList();
        ArrayList data = new ArrayList();
        for (int i = 0; i < wanted.size(); i++) {
            String name = (String) wanted.get(i);
            byte[] bytes = (byte[]) loaded.get(name.substring(0, name.length() - 6).replace('\\', '.'));
            if (bytes != null) {
                names.add(name);
                data.add(bytes);
            }
        }
        return new Object[] {names, data};
    }

    public Object handleChecksumRequest(int function, ObjectInputStream ois, ObjectOutputStream oos, Object param,
            Checksum checksum) {
        return handleRequest(function, ois, oos, param);
    }

    public boolean handleCrcRequest(int function, ObjectOutputStream oos, ObjectInputStream ois,
            InetAddress inetAddress, String remoteHostName, Checksum checksum) {
        return false;
    }

    public void setTimeout(long millis) {
    }

    public Object handleCommand(int tcpCommandId, Object commandParam) {
        return answer(tcpCommandId, commandParam);
    }

    public void handleStreamRequest(int tcpCommandId, ObjectOutputStream dos, ObjectInputStream dis,
            InetAddress inetAddress, String remoteHostName, Socket socket) {
    }

    public boolean isSecureClient(SSLSocket sslSocket) {
        return false;
    }
}
