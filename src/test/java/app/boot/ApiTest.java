/*
 * Exercises the launcher's application-facing calls, some in this JVM against Boot's static state
 * and some in child processes run through ProcessTest and AppCalls. In-process tests cover the
 * version file, blob and AES-GCM sealing, archive delta and merge, and framed requests through
 * ConnectionPool, each after Boot's install and temp folders are pointed at the test folder.
 * Process tests lay out server and client installs, start servers, and search a client's printed
 * RESULT lines.
 */
package app.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The calls the application makes into the launcher. */
class ApiTest extends ProcessTest {
    /**
     * Runs before each test so version.srv, the blob files and temp archives land under this
     * test's folder; the trailing separator lets a file name be appended directly.
     */
    @BeforeEach
    void folders() {
        Boot.installDir = tmp.getPath() + File.separator;
        Boot.baseDir = Boot.installDir + "temp" + File.separator;
        new File(Boot.baseDir).mkdirs();
    }

    @Test
    void versionFileIsCreatedSavedAndMatched() throws Exception {
        // With no version.srv yet the first load returns true; the save then writes the id as one
        // long, which the next load reads back, returning false with the id unchanged.
        assertTrue(Boot.loadVersionFile());
        long id = Boot.getVersionId();
        Boot.saveVersionFile();
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(tmp, "version.srv")))) {
            assertEquals(id, in.readLong());
        }
        assertFalse(Boot.loadVersionFile());
        assertEquals(id, Boot.getVersionId());
        // matchVersionId compares against the loaded id: equal gives true, id + 1 gives false.
        assertTrue(Boot.matchVersionId(id));
        assertFalse(Boot.matchVersionId(id + 1));
    }

    @Test
    void blobAndAesGcmRoundTrip() throws Exception {
        byte[] secret = "offline backup of the server list".getBytes();
        String blob = Boot.getInstance().encryptToBlobFile(secret);
        // The blob file must not hold the secret's text in readable form.
        assertFalse(new String(Files.readAllBytes(new File(blob).toPath())).contains("offline"));
        String plain = Boot.getInstance().decryptBlobToFile();
        assertArrayEquals(secret, Files.readAllBytes(new File(plain).toPath()));
        // Decrypting removes the blob file, leaving only the plain copy.
        assertFalse(new File(blob).exists());

        byte[] key = new byte[32];
        Boot.secureRandom.nextBytes(key);
        byte[] sealed = Boot.encryptAesGcm(secret, key);
        assertArrayEquals(secret, Boot.decryptAesGcm(sealed, key, false));
        // Flipping one bit makes the GCM tag check fail, which decryptAesGcm reports as null
        // rather than as an exception.
        sealed[20] ^= 1;
        assertNull(Boot.decryptAesGcm(sealed, key, false));
    }

    private File jaz(String name, HashMap entries) throws Exception {
        // Writes the map as a .jaz archive in the test folder and returns that file.
        Install.pack(tmp, name, 0, entries);
        return new File(tmp, name);
    }

    private static HashMap entries(String... pairs) {
        HashMap m = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            // Each value gets the same tail, so every entry is longer than its label and has
            // repeated text for deflate to shrink.
            m.put(pairs[i], (pairs[i + 1] + " and some more text to compress").getBytes());
        }
        return m;
    }

    private static byte[] entry(File jaz, String name) throws Exception {
        ArchiveIndex index = open(jaz);
        try {
            return Boot.getInstance().readClassBytesFromArchive(name, index);
        } finally {
            index.source.close();
        }
    }

    /** A delta holds what changed; merging it onto the base gives the newer archive, in order. */
    @Test
    void jazBuildersMakeDeltaAndMerge() throws Exception {
        File base = jaz("base.jaz", entries("a.A", "one", "b.B", "two"));
        File newer = jaz("newer.jaz", entries("a.A", "one", "b.B", "changed", "c.C", "three"));
        File delta = new File(tmp, "delta.jaz");
        assertTrue(Boot.getInstance().buildDeltaJaz(base.getPath(), newer.getPath(), delta.getPath()));
        // The delta lists only b.B, whose bytes changed, and c.C, which is new; a.A, identical in
        // both, is left out.
        assertEquals(List.of("b.B", "c.C"), Boot.getInstance().getFileNames(readIndex(delta)));

        File merged = new File(tmp, "merged.jaz");
        assertTrue(Boot.getInstance().buildJazFromFiles(base.getPath(), delta.getPath(), merged.getPath()));
        // Merging base and delta gives all three names in sorted order, b.B with newer's bytes and
        // a.A with base's.
        assertEquals(List.of("a.A", "b.B", "c.C"), Boot.getInstance().getFileNames(readIndex(merged)));
        assertArrayEquals(entry(newer, "b.B"), entry(merged, "b.B"));
        assertArrayEquals(entry(base, "a.A"), entry(merged, "a.A"));
        assertTrue(Boot.getInstance().validateJazFile(merged.getPath()));

        ArrayList unsorted = new ArrayList(List.of("b.B", "a.A"));
        HashMap data = entries("a.A", "one", "b.B", "two");
        // The names go in as given, b.B before a.A, and validateJazFile rejects the result, so a
        // valid archive needs its names in order.
        assertTrue(Boot.getInstance().writeJazFile(unsorted, new ArrayList(List.of(false, false)), data, 0,
                new byte[] {(byte) 0xFF, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, -1, true, null,
                new File(tmp, "unsorted.jaz"), 5L));
        assertFalse(Boot.getInstance().validateJazFile(new File(tmp, "unsorted.jaz").getPath()));
    }

    private static ArchiveIndex open(File jaz) throws Exception {
        ArchiveIndex index = new ArchiveIndex();
        index.source = new RandomAccessReader(new RandomAccessFile(jaz, "r"));
        // Reads the archive's index so entries can be found by name; the file stays open for
        // readClassBytesFromArchive until the caller closes index.source.
        Boot.getInstance().readJazIndex(index, -1, -1);
        return index;
    }

    private static ArchiveIndex readIndex(File jaz) throws Exception {
        ArchiveIndex index = open(jaz);
        // Closes the file at once; getFileNames needs only the index already read.
        index.source.close();
        return index;
    }

    /** Boot.sendRequest sends one length-framed message through ConnectionPool and reads the framed reply; a peer that closes instead is a failed call. */
    @Test
    void sendRequestThroughConnectionPool() throws Exception {
        try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The peer serves two connections in turn: the first reads one length-framed message
            // and closes without a reply, the second answers with the message upper-cased in the
            // same framing.
            new Thread(() -> {
                try (Socket gone = peer.accept()) {
                    DataInputStream in = new DataInputStream(gone.getInputStream());
                    in.readFully(new byte[in.readInt()]);
                } catch (Exception e) {
                    // peer closed
                }
                try (Socket s = peer.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] msg = new byte[in.readInt()];
                    in.readFully(msg);
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    byte[] reply = new String(msg).toUpperCase().getBytes();
                    out.writeInt(reply.length);
                    out.write(reply);
                    out.flush();
                    // Blocks until the client closes, so the peer's socket stays open while the
                    // reply is read.
                    in.read();
                } catch (Exception e) {
                    // peer closed
                }
            }).start();
            PxComponentPc pc = new PxComponentPc(3, "127.0.0.1", "127.0.0.1", "127.0.0.1");
            // The reply-less first connection makes the call throw IOException; the second call,
            // on a new connection, gets HELLO.
            assertThrows(IOException.class, () -> Boot.getInstance().sendRequest(pc, peer.getLocalPort(), null, "gone".getBytes(), true, false, 0, 0, false));
            Object reply = Boot.getInstance().sendRequest(pc, peer.getLocalPort(), null, "hello".getBytes(), true, false, 0, 0, false);
            assertArrayEquals("HELLO".getBytes(), (byte[]) reply);
        }
    }

    /** A call waiting for the port's busy connection opens its own once that one is removed; a host with none has nothing to remove. */
    @Test
    void waitingCallGoesOnWhenTheBusyConnectionIsRemoved() throws Exception {
        // The application's pool, which gives the buffer while the busy call holds the shared one
        Boot.getInstance().setThreadPoolTransient(px.pdk.util.PxThreadPool.theTransient());
        // The peer counts this down after reading the first call, which it never answers, so that
        // call stays in progress on the pool's connection.
        CountDownLatch firstAsked = new CountDownLatch(1);
        try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    for (int n = 0; ; n++) {
                        Socket s = peer.accept();
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        byte[] msg = new byte[in.readInt()];
                        in.readFully(msg);
                        if (n == 0) {
                            firstAsked.countDown();
                            // The first socket is neither answered nor closed, keeping the busy
                            // call waiting; every later connection gets its message echoed back.
                            continue;
                        }
                        DataOutputStream out = new DataOutputStream(s.getOutputStream());
                        out.writeInt(msg.length);
                        out.write(msg);
                        out.flush();
                    }
                } catch (Exception e) {
                    // peer closed
                }
            }).start();
            PxComponentPc pc = new PxComponentPc(3, "127.0.0.1", "127.0.0.1", "127.0.0.1");
            int port = peer.getLocalPort();
            new Thread(() -> {
                try {
                    Boot.getInstance().sendRequest(pc, port, null, "busy".getBytes(), false, false, 0, 0, false);
                } catch (Exception e) {
                    // its connection was removed
                }
            }).start();
            assertTrue(firstAsked.await(10, TimeUnit.SECONDS));
            Object[] reply = new Object[1];
            Thread waiting = new Thread(() -> {
                try {
                    reply[0] = Boot.getInstance().sendRequest(pc, port, null, "waiting".getBytes(), false, false, 0, 0, false);
                } catch (Exception e) {
                    reply[0] = e;
                }
            });
            waiting.start();
            // Gives the second call time to start waiting on the busy connection, so that its
            // going on is due to the removal below.
            Thread.sleep(500);
            // Removing the busy connection frees the waiting call, which opens a fresh connection
            // and gets its own text echoed, while the busy call's thread ends in its catch.
            ConnectionPool.removeConnection(pc, port, false, false, 0, 0, false);
            waiting.join(10000);
            assertArrayEquals("waiting".getBytes(), (byte[]) reply[0]);
            ConnectionPool.removeConnection(new PxComponentPc(3, "127.0.0.9", "127.0.0.9", "127.0.0.9"), port, false, false, 0, 0, false);
        }
    }

    private String calls(String call, List<String> props) throws Exception {
        File dir = new File(tmp, "calls");
        // Lays out an install in the calls folder and runs AppCalls there with the given call name
        // and properties, returning what it printed.
        Install.layOut(dir, false);
        return calls(dir, call, props).out.toString();
    }

    @Test
    void downloadStatsAreSavedAndLoadedOnce() throws Exception {
        String out = calls("stats", List.of());
        assertTrue(out.contains("STAT notes.txt 5 127.0.0.1 1 2"), out);
        assertTrue(out.contains("STAT boot.jaz 7 127.0.0.1 3 4"), out);
        // Two saves, then two loadAll calls: the first gives back both stats, the second finds
        // none, as LEFT 0 shows.
        assertTrue(out.contains("LEFT 0"), out);
    }

    /** The archive's class list is loaded through the application's loader. */
    @Test
    void preloadClassesFromTheArchiveList() throws Exception {
        String out = calls("preload", List.of());
        // The message comes from removeLoadedClass after preloadClasses has loaded the archive's
        // listed classes; no load error may appear.
        assertTrue(out.contains("Successfully deleted class px.pdk.screen.ServerAnswers"), out);
        assertFalse(out.contains("Error loading class definition"), out);
    }

    @Test
    void recoverySwitchSetsServerReleaseMode() throws Exception {
        Launch run = server("server", List.of(), "-xrecovery");
        assertTrue(run.out.indexOf("-XRecovery (OLTP DB Recovery) mode") >= 0, run.out.toString());
        // ReleaseMode.txt is an object stream holding one int, here 2.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(tmp, "server/temp/ReleaseMode.txt")))) {
            assertEquals(2, in.readInt());
        }
    }

    /** A call that has been busy for over a minute, while the server is not busy for it, is closed. */
    @Test
    void hungCallIsClosedWhenTheServerIsNotBusy() throws Exception {
        server("server", List.of("-Dtpp.serverip=127.0.0.1"));
        // AppCalls' hung case fakes a call busy sending for 61 seconds; the server says it is not
        // busy for that call, so checkHungTcp returns false and the channel ends up closed.
        Launch hung = calls(client("client", true), "hung", List.of("-Dtpp.centralip=127.0.0.1"), "-xdebugmode");
        String out = hung.out.toString();
        assertTrue(out.contains("server is not busy for me - looks like we're hung"), out);
        assertTrue(out.contains("RESULT false open false"), out);
        // Waits for this client run to end, as the next run uses the same client folder.
        hung.exitCode(30);

        // Once a call has failed on the server, its busy state reports an error: the check ends and the call stays.
        out = calls(client("client", true), "hungerror", List.of("-Dtpp.centralip=127.0.0.1"), "-xdebugmode").out.toString();
        assertTrue(out.contains("Error doing server call hung TCP check"), out);
        assertTrue(out.contains("RESULT true open true"), out);
    }

    /** The application asks the server for fast patches by name and gets those it holds. */
    @Test
    void requestedFileDataComesFromTheServer() throws Exception {
        // The patch sits under fp in a folder tree, while AppCalls asks for it with
        // backslash-separated names and still gets its bytes.
        File patch = new File(tmp, "server/fp/px/pdk/screen/BootGo.class");
        Install.layOut(new File(tmp, "server"), true);
        patch.getParentFile().mkdirs();
        Files.copy(new File("target/test-classes/px/pdk/screen/BootGo.class").toPath(), patch.toPath());
        server("server", List.of("-Dtpp.serverip=127.0.0.1"));
        String out = calls(client("client", true), "crcs", List.of("-Dtpp.centralip=127.0.0.1")).out.toString();
        // True for BootGo.class, which the server returns as bytes; false for None.class, which it
        // does not hold.
        assertTrue(out.contains("RESULT [true, false]"), out);
    }

    @Test
    void failOverMovesToTheDisasterRecoveryServer() throws Exception {
        server("server", List.of("-Dtpp.serverip=127.0.0.1"));
        server("dr", List.of("-Dtpp.serverip=127.0.0.2"), "-xdisaster");
        String out = calls(client("client", true), "failover", List.of("-Dtpp.centralip=127.0.0.1", "-Dtpp.drip=127.0.0.2")).out.toString();
        assertTrue(out.contains("RESULT true 127.0.0.2 127.0.0.2"), out);
    }
}
