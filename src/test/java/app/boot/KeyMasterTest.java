/*
 * Tests KeyMasterClient's file calls against a KeyMasterService run in this JVM, which keeps
 * client files under a store folder. Launcher runs in other processes reach the same service
 * through -Dtpp.keymasterport. A new service on a fresh port starts before each test and is closed
 * after it. The old-format flag on the shared Boot instance is reset after each test, because it
 * and the port system property outlive a test in this JVM. A proxy between client and service
 * counts connections and can flip the challenge byte, to check that the client reconnects, or that
 * every call reports failure when each attempt is spoiled.
 */
package app.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** KeyMasterClient and the launcher's KeyMaster jobs against the KeyMaster stand-in. */
@Timeout(120)
class KeyMasterTest extends ProcessTest {
    private KeyMasterService service;
    private File store;
    private int port;

    @BeforeEach
    void startService() throws Exception {
        store = new File(tmp, "keymaster");
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the service
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        service = new KeyMasterService(store, port);
        // serve blocks, so it runs on its own thread until close in stopService ends it.
        new Thread(service::serve).start();
        // Points KeyMasterClient calls in this JVM at the service; proxy() overwrites it when a
        // test routes calls through the proxy.
        System.setProperty("tpp.keymasterport", Integer.toString(port));
    }

    @AfterEach
    void stopService() throws Exception {
        service.close();
        // The flag lives on the Boot singleton, so without this reset oldFormatOperations would
        // leave every later test using the old format.
        Boot.getInstance().setUseKeyMasterOld(false);
    }

    /**
     * Writes a real file under tmp, making its parent folders, for the client to hand to the
     * service.
     */
    private File local(String name, String text) throws Exception {
        File f = new File(tmp, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** The service's copy of a client path. */
    private File kept(File f) {
        // Drops the leading separator and turns ':' into '_', so /t/server/D:\ReleaseFiles maps to
        // t/server/D_\ReleaseFiles under the store.
        return new File(store, f.getAbsolutePath().substring(1).replace(':', '_'));
    }

    @Test
    void currentFormatOperations() throws Exception {
        File a = local("work/a.txt", "alpha");
        assertTrue(KeyMasterClient.addFile(a));
        assertArrayEquals("alpha".getBytes(), KeyMasterClient.readFile(a));
        assertTrue(KeyMasterClient.fileExists(a));
        assertEquals(5, KeyMasterClient.getFileSize(a));
        assertNotNull(KeyMasterClient.getLastModified(a));

        File b = new File(tmp, "work/sub/b.txt");
        assertTrue(KeyMasterClient.copyFile(a, b));
        // After the copy, four entries are listed under work, with paths relative to it and
        // starting with '/', among them the file /a.txt and the folder /sub.
        ArrayList list = KeyMasterClient.listFilesRelative(new File(tmp, "work"), false, true, true, true);
        assertEquals(4, list.size());
        assertTrue(list.contains("/a.txt") && list.contains("/sub"), list.toString());

        File c = new File(tmp, "work/c.txt");
        // Replacing moves the content to c, so b must be gone afterwards.
        assertTrue(KeyMasterClient.replaceFile(b, c));
        assertFalse(KeyMasterClient.fileExists(b));
        assertTrue(KeyMasterClient.deleteFile(a));
        assertFalse(KeyMasterClient.fileExists(a));
        // A file that no longer exists gives null for its last-modified time rather than a default
        // value.
        assertEquals(null, KeyMasterClient.getLastModified(a));
        // Because of &&, the recursive delete of sub runs only if the simple delete of c
        // succeeded.
        assertTrue(KeyMasterClient.deleteFileSimple(c) && KeyMasterClient.deleteFileRecursive(new File(tmp, "work/sub")));
        assertFalse(KeyMasterClient.fileExists(c));

        File m = local("m.txt", "moved");
        // Moving into KeyMaster also removes the local copy.
        assertTrue(KeyMasterClient.moveToKeyMaster(m));
        assertFalse(m.exists());
        File e = new File(tmp, "exported.txt");
        assertTrue(KeyMasterClient.exportFile(m, e));
        assertArrayEquals("moved".getBytes(), KeyMasterClient.readFile(e));

        Files.write(new File(store, "string5").toPath(), "five".getBytes());
        // The service answers with the content of the store file "string" plus the op number; the
        // cast is needed because Java does not narrow an int argument to short in a method call.
        assertEquals("five", KeyMasterClient.getStringByOp((short) 5));
    }

    @Test
    void oldFormatOperations() throws Exception {
        Boot.getInstance().setUseKeyMasterOld(true);
        File a = local("old/a.txt", "alpha");
        assertTrue(KeyMasterClient.addFile(a));
        assertArrayEquals("alpha".getBytes(), KeyMasterClient.readFile(a));
        File b = new File(tmp, "old/b.txt");
        assertTrue(KeyMasterClient.moveFile(a, b));
        // The second move fails because a was already moved away.
        assertFalse(KeyMasterClient.moveFile(a, b));
        assertTrue(KeyMasterClient.deleteFileSimple(b));
        assertFalse(KeyMasterClient.fileExists(b));
    }

    /** A challenge that comes back wrong is refused: the client drops the link and connects again. */
    @Test
    void wrongChallengeIsRefused() throws Exception {
        AtomicInteger connections = new AtomicInteger();
        // spoiled = 1: the first connection gets a bad echo, the client drops it and connects
        // again, and the second connection is clean, so exactly 2 connections are counted.
        try (ServerSocket proxy = proxy(connections, 1)) {
            File a = local("proxied.txt", "through");
            assertTrue(KeyMasterClient.addFile(a));
            assertEquals(2, connections.get());
            assertArrayEquals("through".getBytes(), KeyMasterClient.readFile(a));
        }
    }

    /** A call that fails after its retry reports failure. */
    @Test
    void callThatFailsAfterItsRetryReportsFailure() throws Exception {
        // Integer.MAX_VALUE spoils every connection, so each call exhausts its retry.
        try (ServerSocket proxy = proxy(new AtomicInteger(), Integer.MAX_VALUE)) {
            File a = local("refused.txt", "never");
            // Each call reports failure in its own way: false, -1 for the size, null for the time.
            assertFalse(KeyMasterClient.addFile(a));
            assertFalse(KeyMasterClient.fileExists(a));
            assertEquals(-1, KeyMasterClient.getFileSize(a));
            assertEquals(null, KeyMasterClient.getLastModified(a));
        }
    }

    /** A proxy to the service that spoils the challenge on its first spoiled connections. */
    private ServerSocket proxy(AtomicInteger connections, int spoiled) throws Exception {
        // Listens only on loopback, with a backlog of 50, on a port the OS picks.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    // Each accepted client gets its own new connection to the service and a pump
                    // thread in each direction.
                    Socket client = proxy.accept();
                    Socket server = new Socket(InetAddress.getLoopbackAddress(), port);
                    // The count rises before the test, so with spoiled = 1 the first connection (1
                    // <= 1) is spoiled and the second (2 > 1) is not.
                    boolean spoil = connections.incrementAndGet() <= spoiled;
                    pump(client.getInputStream(), server.getOutputStream(), false);
                    pump(server.getInputStream(), client.getOutputStream(), spoil);
                }
            } catch (Exception e) {
                // proxy closed
            }
        }).start();
        // Routes this JVM's clients to the proxy; startService sets the service's own port again
        // for the next test.
        System.setProperty("tpp.keymasterport", Integer.toString(proxy.getLocalPort()));
        return proxy;
    }

    /** Copies one direction; with spoil, flips the first byte after the public key (the echo). */
    private static void pump(InputStream from, OutputStream to, boolean spoil) {
        new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(from);
                DataOutputStream out = new DataOutputStream(to);
                if (spoil) {
                    // The first two blocks the service sends are each an int length followed by
                    // that many bytes; they pass unchanged so the flip lands on the byte after
                    // them.
                    for (int part = 0; part < 2; part++) {
                        byte[] b = new byte[in.readInt()];
                        in.readFully(b);
                        out.writeInt(b.length);
                        out.write(b);
                    }
                    // XOR with 0xff inverts all eight bits of the echoed byte, for example 0x3c
                    // becomes 0xc3.
                    out.write(in.read() ^ 0xff);
                    out.flush();
                }
                byte[] buf = new byte[4096];
                // Copies until end of stream, flushing each chunk so the peer is not left waiting
                // on buffered bytes.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    out.flush();
                }
                // Closing the far side passes end of stream on, so that peer sees the link drop.
                to.close();
            } catch (Exception e) {
                // connection closed
            }
        }).start();
    }

    @Test
    void serverReadsItsDataArchiveThroughKeyMaster() throws Exception {
        File dir = new File(tmp, "server");
        Install.layOut(dir, true);
        File data = new File(dir, "data.jaz");
        kept(data).getParentFile().mkdirs();
        // Moving data.jaz into the store leaves the server only the copy it can fetch through
        // KeyMaster.
        Files.move(data.toPath(), kept(data).toPath());
        String out = server("server", List.of("-Dtpp.keymasterport=" + port), "-xremote").out.toString();
        // Splitting on " EC " gives one more piece than there are occurrences, so length - 1 == 3
        // requires exactly three.
        assertEquals(3, out.split(" EC ").length - 1, out);
        assertFalse(out.contains("Failed to find bytes"), out);
    }

    @Test
    void releasedServerSwapsKeyMasterFiles() throws Exception {
        File dir = new File(tmp, "server");
        Install.layOut(dir, true);
        // Seeds the store with a current executable, a .new one and a swap source, each holding
        // its own name so moves can be traced by content.
        for (String name : new String[] {"PxServer.exe", "PxServer.exe.new", "swapsource.dat"}) {
            File f = kept(new File(dir, name));
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), name.getBytes());
        }
        server("server", List.of("-Dtpp.keymasterport=" + port), "-xremote", "-xnocache");
        // After the run the .new content is the current executable, the previous one is kept as
        // .old, swapsource.dat is kept as .old too, and no .new remains.
        assertEquals("PxServer.exe.new", new String(Files.readAllBytes(kept(new File(dir, "PxServer.exe")).toPath())));
        assertEquals("PxServer.exe", new String(Files.readAllBytes(kept(new File(dir, "PxServer.exe.old")).toPath())));
        assertEquals("swapsource.dat", new String(Files.readAllBytes(kept(new File(dir, "swapsource.dat.old")).toPath())));
        assertFalse(kept(new File(dir, "PxServer.exe.new")).exists());
    }

    /** -xinikeymaster: the release folder's new files are backed up and copied in, current is dated, older releases go. */
    @Test
    void releasedServerSwapsInReleaseFiles() throws Exception {
        File dir = new File(tmp, "server");
        Install.layOut(dir, true);
        // On Linux "D:\ReleaseFiles" is one folder name containing a colon and a backslash; kept
        // turns the colon into '_'.
        File releases = new File(dir, "D:\\ReleaseFiles");
        // Seeds the current readme, a release with a new readme and lib/x.jar under current/new, a
        // WebServer folder and an older dated release, each holding its own path.
        for (String name : new String[] {"readme.txt", "D:\\ReleaseFiles/current/new/readme.txt",
                "D:\\ReleaseFiles/current/new/lib/x.jar", "D:\\ReleaseFiles/WebServer/w.txt", "D:\\ReleaseFiles/20261101/o.txt"}) {
            File f = kept(new File(dir, name));
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), name.getBytes());
        }
        server("server", List.of("-Dtpp.keymasterport=" + port), "-xremote", "-xnocache", "-xinikeymaster");
        // Today's date in the local time zone, in the same yyyyMMdd form as the folder the run
        // renames current to.
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        assertEquals("D:\\ReleaseFiles/current/new/readme.txt", new String(Files.readAllBytes(kept(new File(dir, "readme.txt")).toPath())));
        assertTrue(kept(new File(dir, "lib/x.jar")).isFile());
        // The replaced readme is backed up under today's folder in old.
        assertEquals("readme.txt", new String(Files.readAllBytes(kept(new File(releases, today + "/old/readme.txt")).toPath())));
        // list() has no set order, so names are sorted first; only today's folder and WebServer
        // may remain.
        assertEquals(List.of(today, "WebServer"), List.of(kept(releases).list()).stream().sorted().toList());
        assertTrue(kept(new File(releases, "WebServer/w.txt")).isFile());
    }

    @Test
    void serverSleepsWhileKeyMasterIsDown() throws Exception {
        // Closing first leaves nothing listening on the port the launcher is given.
        service.close();
        File dir = new File(tmp, "server");
        Install.layOut(dir, true);
        Launch run = launch(dir, List.of("-Dtpp.keymasterport=" + port), "-xserver", "-xremote");
        assertTrue(run.waitFor("Sleeping for 60 seconds before trying to connect to KeyMaster again", 30), run.out.toString());
    }

    @Test
    void clientAsksAndRetriesWhileKeyMasterIsDown() throws Exception {
        service.close();
        File dir = new File(tmp, "client");
        Install.layOut(dir, false);
        Launch run = launch(dir, List.of("-Dtpp.keymasterport=" + port), "-xremote", "-xpreload");
        assertTrue(run.waitFor("Failed to connect to KeyMaster. Ensure it is running", 30), run.out.toString());
        String out = run.out.toString();
        // indexOf is below lastIndexOf only when the message appears at least twice, which shows
        // the client tried again.
        assertTrue(out.indexOf("Failed to connect to KeyMaster on port") < out.lastIndexOf("Failed to connect to KeyMaster on port"), out);
    }
}
