/*
 * Runs a server launcher and a client launcher as separate processes and checks the client's exit
 * code, output and the files it writes, such as download/ and temp/doupdate.sh. The server is laid
 * out in tmp/server and started first; server() returns only after it logs its start. A client is
 * then started in its own folder and pointed at the loopback address. Some tests lay out the
 * server folder themselves before calling server(), so they can add files that server() then
 * leaves in place. ProcessTest stops every launched process after each test.
 */
package app.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A client against the central server, which is the launcher itself with the server switch. */
class ServerTest extends ProcessTest {
    /**
     * Sets only the OS, so a run with these properties has no central address; the -xuser01 runs
     * rely on this.
     */
    private static final List<String> SERVER = List.of("-Dtpp.os=linux");

    /**
     * The central IP is the loopback address that server() listens on.
     */
    private Launch startClient(File dir, String... args) throws Exception {
        return launch(dir, List.of("-Dtpp.os=linux", "-Dtpp.centralip=127.0.0.1"), args);
    }

    @Test
    void newerFileIsDownloadedAndClientExits206() throws Exception {
        // Laying the folder out here means server() finds it already there and keeps notes.txt in
        // download/.
        File dir = new File(tmp, "server");
        Install.layOut(dir, true);
        Files.write(new File(dir, "download/notes.txt").toPath(), "from the server".getBytes());
        server("server", SERVER);
        // The client gets copies of the server's archives, so notes.txt is the file it lacks.
        Launch client = startClient(client("client", true));
        assertEquals(206, client.exitCode(30), client.out.toString());
        assertTrue(client.out.indexOf("Calling function 21 on type 6") >= 0, client.out.toString());
        assertEquals("from the server", client.file("download/notes.txt"));
        // The exit script the client wrote copies the downloaded file into place.
        assertTrue(client.file("temp/doupdate.sh").contains("cp \"download/notes.txt\" \"notes.txt\""));
    }

    @Test
    void upToDateClientTakesFastPatchesAndSession() throws Exception {
        File dir = new File(tmp, "server");
        Install.layOut(dir, true);
        // Both texts are 11 characters, and ISO-8859-1 maps each byte to one char and back. The
        // patched class therefore keeps its byte length and all its other bytes.
        byte[] boot = Files.readAllBytes(new File("target/test-classes/px/pdk/screen/BootGo.class").toPath());
        File patch = new File(dir, "fp/px/pdk/screen/BootGo.class");
        patch.getParentFile().mkdirs();
        Files.write(patch.toPath(), new String(boot, "ISO-8859-1").replace("jaz-archive", "fast-patch!").getBytes("ISO-8859-1"));
        server("server", SERVER);
        File clientDir = client("client", true);
        Launch client = startClient(clientDir);
        assertTrue(client.waitFor("Application started as client", 30), client.out.toString());
        String out = client.out.toString();
        // The patched text shows that the client ran the fast-patch class and not the one from
        // boot.jaz.
        assertTrue(out.contains("Application started as client (fast-patch!"), out);
        assertTrue(out.contains("patches applied 1"), out);
        // -1 is the session id that the standalone run below reports.
        assertTrue(!out.contains("session id -1"), out);
        // On Linux the backslash is part of the file name, not a separator.
        assertTrue(new File(clientDir, "temp/\\fp1.jaz").length() > 0);
    }

    @Test
    void clientArchiveWithOtherStampIsFetched() throws Exception {
        server("server", SERVER);
        // The client keeps its own freshly packed archives, whose stamp differs from the server's.
        Launch client = startClient(client("client", false));
        assertEquals(206, client.exitCode(30), client.out.toString());
        assertArrayEquals(Files.readAllBytes(new File(tmp, "server/boot.jaz").toPath()),
                Files.readAllBytes(new File(client.dir, "download/boot.jaz").toPath()));
        assertTrue(client.file("temp/doupdate.sh").contains("cp \"download/boot.jaz\" \"boot.jaz\""));
    }

    /** -xuser01 takes the central host from U01's options; with none it starts standalone; the contact log exits 202. */
    @Test
    void developerSwitchTakesTheCentralHostFromTheOptions() throws Exception {
        server("server", SERVER);
        File dir = client("client", true);
        File options = new File(dir, "U01.options");
        Files.write(options.toPath(), "centralhost=127.0.0.1".getBytes());
        // No central IP is passed here, so the host can only come from U01.options.
        Launch run = launch(dir, SERVER, "-xuser01");
        assertTrue(run.waitFor("Application started as client", 30), run.out.toString());
        assertTrue(run.out.indexOf("Hostname from Options is [127.0.0.1]") >= 0 && run.out.indexOf("session id -1") < 0, run.out.toString());
        // Stopped before the next run, which uses the same folder.
        run.stop();

        options.delete();
        Launch none = launch(dir, SERVER, "-xuser01");
        assertTrue(none.waitFor("Application started as client", 30), none.out.toString());
        assertTrue(none.out.indexOf("Can't find Client options file for initials [U01].") >= 0, none.out.toString());
        assertTrue(none.out.indexOf("session id -1") >= 0, none.out.toString());
        none.stop();

        Files.write(options.toPath(), "centralhost=CONTACTLOG".getBytes());
        Launch contactLog = launch(dir, SERVER, "-xuser01");
        assertEquals(202, contactLog.exitCode(30), contactLog.out.toString());
    }

    @Test
    void dummyServerAndLiveClientMismatchExits202() throws Exception {
        server("server", SERVER, "-xdummy");
        Launch client = startClient(client("client", true));
        assertEquals(202, client.exitCode(30), client.out.toString());
        assertTrue(client.out.indexOf("Mismatch Dummy/Live") >= 0, client.out.toString());
    }

    @Test
    void noServerWithRetriesWritesCountAndExits200() throws Exception {
        // No server is started. With three retries asked for, the file must hold 2.
        Launch client = startClient(client("client", false), "-xretries=3");
        assertEquals(200, client.exitCode(30), client.out.toString());
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(client.dir, "temp/rattmpts.bin")))) {
            assertEquals(2, in.readInt());
        }
    }

    @Test
    void disasterRecoveryServerAnswersAndClientExits201() throws Exception {
        server("server", List.of("-Dtpp.os=linux", "-Dtpp.serverip=127.0.0.2"), "-xdisaster");
        Launch client = launch(client("client", false), List.of("-Dtpp.os=linux", "-Dtpp.centralip=127.0.0.1",
                "-Dtpp.drip=127.0.0.2"));
        assertEquals(201, client.exitCode(30), client.out.toString());
        assertTrue(client.out.indexOf("DR server is available.") >= 0);
        assertTrue(client.file("temp/doupdate.sh").contains("./rungenDR.sh"));
    }

    @Test
    void releaseModeWithNoServerSchedulesLongRetry() throws Exception {
        Launch client = startClient(client("client", false), "-xrelease");
        assertTrue(client.waitFor("to try again...", 30), client.out.toString());
        String out = client.out.toString();
        assertTrue(out.contains("Failed to connect to server (release not completed yet)"), out);
        int at = out.indexOf("Waiting ");
        // The text after "Waiting " (8 characters) up to "s to try again" is the delay. For
        // example, "Waiting 900s to try again" gives 900.
        int seconds = Integer.parseInt(out.substring(at + 8, out.indexOf("s to try again", at)));
        assertTrue(seconds >= 600 && seconds < 18000, out);
    }
}
