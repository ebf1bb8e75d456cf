package app.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A client against the central server, which is the launcher itself with the server switch. */
class ServerTest {
    @TempDir
    File tmp;

    private final List<Launch> runs = new ArrayList<>();

    @AfterEach
    void stopAll() throws Exception {
        for (Launch run : runs) {
            run.stop();
        }
    }

    private Launch server(String props, String... args) throws Exception {
        File dir = new File(tmp, "server");
        if (!dir.exists()) {
            Install.layOut(dir, true);
        }
        List<String> p = new ArrayList<>(List.of("-Dtpp.os=linux"));
        if (props != null) {
            p.add(props);
        }
        List<String> a = new ArrayList<>(List.of("-xserver"));
        a.addAll(List.of(args));
        Launch run = new Launch(dir).start(p, a.toArray(new String[0]));
        runs.add(run);
        assertTrue(run.waitFor("Application started as server", 30), run.out.toString());
        return run;
    }

    /** A client folder; with sameArchives it holds the server's archives. */
    private File client(boolean sameArchives) throws Exception {
        File dir = new File(tmp, "client");
        Install.layOut(dir, false);
        if (sameArchives) {
            for (String name : new String[] {"boot.jaz", "global.jaz"}) {
                Files.copy(new File(tmp, "server/" + name).toPath(), new File(dir, name).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dir;
    }

    private Launch startClient(File dir, String... args) throws Exception {
        Launch run = new Launch(dir).start(List.of("-Dtpp.os=linux", "-Dtpp.centralip=127.0.0.1"), args);
        runs.add(run);
        return run;
    }

    @Test
    void newerFileIsDownloadedAndClientExits206() throws Exception {
        File dir = new File(tmp, "server");
        Install.layOut(dir, true);
        Files.write(new File(dir, "download/notes.txt").toPath(), "from the server".getBytes());
        server(null);
        Launch client = startClient(client(true));
        assertEquals(206, client.exitCode(30), client.out.toString());
        assertTrue(client.out.indexOf("Calling function 21 on type 6") >= 0, client.out.toString());
        assertEquals("from the server", client.file("download/notes.txt"));
        assertTrue(client.file("temp/doupdate.sh").contains("cp \"download/notes.txt\" \"notes.txt\""));
    }

    @Test
    void upToDateClientTakesFastPatchesAndSession() throws Exception {
        File dir = new File(tmp, "server");
        Install.layOut(dir, true);
        byte[] boot = Files.readAllBytes(new File("target/test-classes/px/pdk/screen/BootGo.class").toPath());
        File patch = new File(dir, "fp/px/pdk/screen/BootGo.class");
        patch.getParentFile().mkdirs();
        Files.write(patch.toPath(), new String(boot, "ISO-8859-1").replace("jaz-archive", "fast-patch!").getBytes("ISO-8859-1"));
        server(null);
        File clientDir = client(true);
        Launch client = startClient(clientDir);
        assertTrue(client.waitFor("Application started as client", 30), client.out.toString());
        String out = client.out.toString();
        assertTrue(out.contains("Application started as client (fast-patch!"), out);
        assertTrue(out.contains("patches applied 1"), out);
        assertTrue(!out.contains("session id -1"), out);
        assertTrue(new File(clientDir, "temp/\\fp1.jaz").length() > 0);
    }

    @Test
    void clientArchiveWithOtherStampIsFetched() throws Exception {
        server(null);
        Launch client = startClient(client(false));
        assertEquals(206, client.exitCode(30), client.out.toString());
        assertArrayEquals(Files.readAllBytes(new File(tmp, "server/boot.jaz").toPath()),
                Files.readAllBytes(new File(client.dir, "download/boot.jaz").toPath()));
        assertTrue(client.file("temp/doupdate.sh").contains("cp \"download/boot.jaz\" \"boot.jaz\""));
    }

    @Test
    void dummyServerAndLiveClientMismatchExits202() throws Exception {
        server(null, "-xdummy");
        Launch client = startClient(client(true));
        assertEquals(202, client.exitCode(30), client.out.toString());
        assertTrue(client.out.indexOf("Mismatch Dummy/Live") >= 0, client.out.toString());
    }

    @Test
    void noServerWithRetriesWritesCountAndExits200() throws Exception {
        Launch client = startClient(client(false), "-xretries=3");
        assertEquals(200, client.exitCode(30), client.out.toString());
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(client.dir, "temp/rattmpts.bin")))) {
            assertEquals(2, in.readInt());
        }
    }

    @Test
    void noServerWithoutRetriesOpensConnectionFailureWindow() throws Exception {
        Launch client = startClient(client(false));
        assertTrue(client.waitFor("at app.boot.ConnectionFailurePanel.<init>", 30), client.out.toString());
        assertTrue(client.out.indexOf("retry has not been configured") >= 0);
        assertEquals(-1, client.exitCode(1));
    }

    @Test
    void disasterRecoveryServerAnswersAndClientExits201() throws Exception {
        server("-Dtpp.serverip=127.0.0.2", "-xdisaster");
        Launch client = new Launch(client(false)).start(List.of("-Dtpp.os=linux", "-Dtpp.centralip=127.0.0.1",
                "-Dtpp.drip=127.0.0.2"));
        runs.add(client);
        assertEquals(201, client.exitCode(30), client.out.toString());
        assertTrue(client.out.indexOf("DR server is available.") >= 0);
        assertTrue(client.file("temp/doupdate.sh").contains("./rungenDR.sh"));
    }

    @Test
    void releaseModeWithNoServerSchedulesLongRetry() throws Exception {
        Launch client = startClient(client(false), "-xrelease");
        assertTrue(client.waitFor("to try again...", 30), client.out.toString());
        String out = client.out.toString();
        assertTrue(out.contains("Failed to connect to server (release not completed yet)"), out);
        int at = out.indexOf("Waiting ");
        int seconds = Integer.parseInt(out.substring(at + 8, out.indexOf("s to try again", at)));
        assertTrue(seconds >= 600 && seconds < 18000, out);
    }
}
