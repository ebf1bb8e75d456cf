/*
 * Checks launcher behaviour confined to one machine by running it in separate processes against
 * install folders under tmp. Most tests start a central server from a server folder, lay out a
 * client folder holding its archives, and launch clients with Linux scripts and loopback as the
 * central server. Each run is judged by what it prints, its exit code, and the files or processes
 * it leaves behind. One test writes malformed requests to a running client's local port; another
 * drives the ADT helper over a socket, one CRLF-ended line per connection.
 */
package app.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs on one machine: instances, exit scripts, memory check, logs, LAN update, ADT helper. */
class LocalJobsTest extends ProcessTest {
    /** The central server, with the given switches, and a client folder holding its archives. */
    private File serverAndClient(String... serverArgs) throws Exception {
        server("server", List.of("-Dtpp.os=linux"), serverArgs);
        return client("client", true);
    }

    /**
     * Every client launch here writes Linux scripts and looks for the central server on loopback.
     */
    private static final List<String> CLIENT = List.of("-Dtpp.os=linux", "-Dtpp.centralip=127.0.0.1");

    @Test
    void secondClientInTheSameFolderIsRefused() throws Exception {
        File client = serverAndClient();
        Launch first = launch(client, CLIENT);
        assertTrue(first.waitFor("Application started as client", 30), first.out.toString());
        // What is no call, before or after the function number, is answered by closing the connection.
        ByteArrayOutputStream call = new ByteArrayOutputStream();
        ObjectOutputStream o = new ObjectOutputStream(call);
        o.writeInt(80);
        o.flush();
        call.write("no object".getBytes());
        for (byte[] bad : new byte[][] {"no call".getBytes(), call.toByteArray()}) {
            // 2135 is the port the running client answers on, as the second client's log confirms.
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 2135)) {
                // A 10 s read timeout makes a client that never closes fail the test with an
                // exception instead of hanging.
                s.setSoTimeout(10000);
                s.getOutputStream().write(bad);
                // -1 means the client closed the connection without sending anything.
                assertEquals(-1, s.getInputStream().read());
            }
        }
        // The second client can be refused only if the first still answers on its port after the
        // bad calls.
        Launch second = launch(client, CLIENT);
        assertEquals(202, second.exitCode(30), second.out.toString());
        assertTrue(second.out.indexOf("Got allow multiple instances false on port 2135") >= 0, second.out.toString());
        assertTrue(second.out.indexOf("appears to be already running.") >= 0, second.out.toString());
    }

    @Test
    void officeAllowsFourInstancesAndRefusesAFifth() throws Exception {
        File client = serverAndClient("-xoffice");
        List<String> props = new ArrayList<>(CLIENT);
        // Each of four office launches must report its own instance number, 1 to 4, and the fourth
        // gets its own temp4 folder.
        for (int n = 1; n <= 4; n++) {
            Launch run = launch(client, props, "-xoffice");
            assertTrue(run.waitFor("Application started as client", 30), run.out.toString());
            assertTrue(run.out.indexOf("instance number " + n) >= 0, run.out.toString());
        }
        assertTrue(new File(client, "temp4").isDirectory());
        Launch fifth = launch(client, props, "-xoffice");
        assertEquals(202, fifth.exitCode(30), fifth.out.toString());
        assertTrue(fifth.out.indexOf("TOO MANY INSTANCES") >= 0, fifth.out.toString());
    }

    /**
     * Lays out the folder as a server install and returns everything the run printed.
     */
    private String run(String dir, List<String> props, String... args) throws Exception {
        File folder = new File(tmp, dir);
        Install.layOut(folder, true);
        return calls(folder, "scripts", props, args).out.toString();
    }

    @Test
    void exitScriptsForEveryCode() throws Exception {
        // Every code in -Dcodes must leave a file named script plus that code, starting with a
        // bash shebang and holding the command listed for it below.
        run("server", List.of("-Dtpp.os=linux", "-Dtpp.batch=./rungen.sh",
                "-Dcodes=100,101,102,103,104,105,106,107,108,109,110,111,112,113,114,203"),
                "-xserver", "-xlogger", "-xdropped", "-xsleep=1", "-xnocache");
        File s = new File(tmp, "server");
        String[][] server = {
            {"100", "./rungen.sh -xserver -xlogger -XDroppedOnPurpose"}, {"101", "./rungen.sh -xserver -xlogger -XDropped"},
            {"102", "./rungen.sh -xserver -xlogger -xnocache -XDroppedOnPurpose"}, {"103", "Release.bat"},
            {"104", "echo not bringing server up"}, {"105", "runServerLauncher.bat"}, {"106", "runServerLauncherTomcat.bat"},
            {"107", "exit"}, {"108", "runServerLauncher.bat"}, {"109", "OfficeRelease.bat"}, {"110", "echo not bringing server up"},
            {"111", "powershell .\\InstallWindowsUpdates.ps1"}, {"112", "./rungen.sh -xserver -xlogger -xnocache -XDropMaintain"},
            {"113", "CALL SlaveServerRelease.bat"}, {"114", "CALL SlaveServerRelease.bat"}, {"203", "./rungen.sh -xserver -xlogger -XDropped"}};
        for (String[] c : server) {
            String script = new String(Files.readAllBytes(new File(s, "script" + c[0]).toPath()));
            assertTrue(script.startsWith("#!/bin/bash") && script.contains(c[1]), c[0] + ": " + script);
        }

        run("client", List.of("-Dtpp.os=linux", "-Dcodes=200,201,202,204,205,206,207,113"));
        File c = new File(tmp, "client");
        // On the client, 202 and 113 wait for a key, 205 restarts with a smaller heap and no
        // memory check, and 206 copies the notes before running version.sh.
        String[][] client = {
            {"200", "./rungen.sh $1 $2 $3 $4 $5 $6 $7"}, {"201", "./rungenDR.sh $1"}, {"202", "read -s -n 1"},
            {"204", "./rungen.sh $1 $2 $3 $4 $5 $6 $7 -XRelease"}, {"205", "./rungen.sh -Xmx256m -xskipmemorycheck $1"},
            {"206", "cp \"download/notes.txt\" \"notes.txt\"\n./version.sh $1 $2 $3 $4 $5 $6 $7 $8"}, {"207", "#!/bin/bash"},
            {"113", "read -s -n 1"}};
        for (String[] e : client) {
            String script = new String(Files.readAllBytes(new File(c, "script" + e[0]).toPath()));
            assertTrue(script.contains(e[1]), e[0] + ": " + script);
        }
        // Script 207 must end the session without waiting for a key.
        assertFalse(new String(Files.readAllBytes(new File(c, "script207").toPath())).contains("read"));
    }

    /** Through rungen.sh, as a user starts it: exit 205, then the relaunch's java takes the new heap. */
    @Test
    void memoryCheckRestartsWithAHeapThatFits() throws Exception {
        File client = new File(tmp, "client");
        Install.layOut(client, false);
        new File(client, "temp").mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(client, "temp/MemConfig.bin")))) {
            // A memory config of 1 makes the run skip the full memory check but still compute a
            // new heap size.
            out.writeLong(1);
        }
        Launch run = track(new Launch(client)).script("rungen.sh",
                "-Dtpp.memorycheck=true -Xmx100m -Djava.awt.headless=true -Dtpp.multicastif=lo");
        assertTrue(run.waitFor("Application started as client", 60), run.out.toString());
        String out = run.out.toString();
        assertTrue(out.contains("Memory config = 1") && out.contains("Memory check skipped"), out);
        // Equal first and last positions mean the message appears at most once; if it is missing,
        // the parse below fails.
        assertEquals(out.indexOf("Re-allocating to "), out.lastIndexOf("Re-allocating to "), out);
        // (?s) lets the pattern span the whole output, leaving only the number, so "...
        // Re-allocating to 512 Mb ..." gives 512.
        int mb = Integer.parseInt(out.replaceAll("(?s).*Re-allocating to (\\d+) Mb.*", "$1"));
        assertTrue(mb >= 256 && mb <= 1024, out);
        List<String> java = run.process.descendants().map(p -> String.join(" ", p.info().arguments().orElse(new String[0])))
                .filter(a -> a.contains("booty.jar")).toList();
        assertEquals(1, java.size(), java.toString());
        // Exactly one child java holds booty.jar, with the original -Xmx100m before the new -Xmx;
        // the JVM takes the last -Xmx given.
        assertTrue(java.get(0).matches(".*-Xmx100m.* -Xmx" + mb + "m -jar booty\\.jar -xskipmemorycheck"), java.get(0));

        // Started again with the heap it asked for, it keeps it
        run.stop();
        Launch again = track(new Launch(client)).script("rungen.sh",
                "-Dtpp.memorycheck=true -Xmx" + mb + "m -Djava.awt.headless=true -Dtpp.multicastif=lo");
        assertTrue(again.waitFor("Application started as client", 60), again.out.toString());
        assertFalse(again.out.toString().contains("Re-allocating"), again.out.toString());
    }

    /** The encoded b00.log carries one run's log into the next; bootlog.log is rotated past 100 KiB. */
    @Test
    void logsAreKeptAcrossRuns() throws Exception {
        File client = new File(tmp, "client");
        Install.layOut(client, false);
        new File(client, "temp").mkdirs();
        // 101 KiB of zeros is past the 100 KiB limit, so the first run must rotate the log.
        Files.write(new File(client, "temp/bootlog.log").toPath(), new byte[101 * 1024]);
        List<String> props = List.of("-Dtpp.os=linux", "-Dtpp.centralip=127.0.0.1");
        Launch firstRun = launch(client, props, "-xretries=2", "-xlogger");
        assertEquals(200, firstRun.exitCode(30));
        byte[] first = Files.readAllBytes(new File(client, "temp/b00.log").toPath());
        // b00.log is stored encoded, so plain log text must not appear in its raw bytes.
        assertFalse(new String(first).contains("Current path"));
        // The kept log ends with the run's last logged line, whole
        String[] kept = new String(Boot.decodeBytes(first, -1, new StreamCipher(StringTable.logCodecKey.getBytes()), true, false)).split("\r?\n");
        // After decoding, the last kept line must equal a whole line the run printed, showing that
        // the log was not cut mid-line.
        assertTrue(List.of(firstRun.out.toString().split("\r?\n")).contains(kept[kept.length - 1]), kept[kept.length - 1]);
        // Exactly one rotated file, named bootlog followed by digits and .log.
        String[] rotated = new File(client, "temp").list((d, n) -> n.matches("bootlog\\d+\\.log"));
        assertEquals(1, rotated.length);
        assertTrue(new String(Files.readAllBytes(new File(client, "temp/bootlog.log").toPath())).contains("Server starting..."));

        assertEquals(200, launch(client, props, "-xretries=2").exitCode(30));
        byte[] second = Files.readAllBytes(new File(client, "temp/b00.log").toPath());
        String text = new String(Boot.decodeBytes(second, -1, new StreamCipher(StringTable.logCodecKey.getBytes()), true, false));
        // Splitting on "Current path" gives three pieces for two occurrences, one per run, so the
        // second run's log was added to the first's.
        assertEquals(3, text.split("Current path").length, text);
    }

    /** A client that downloads tells the LAN; another client on this machine stops to update. */
    @Test
    void lanUpdateCommandStopsAnotherClient() throws Exception {
        lanUpdate(List.of());
    }

    @Test
    void encryptedLanUpdateCommandStopsAnotherClient() throws Exception {
        lanUpdate(List.of("-xsendencryptedmulticast"));
    }

    /** The sender uses the office ports, so that both clients are first instances on this machine. */
    private void lanUpdate(List<String> senderArgs) throws Exception {
        File client = serverAndClient();
        Launch waiting = launch(client, CLIENT);
        assertTrue(waiting.waitFor("Application started as client", 30), waiting.out.toString());

        // Changing a served file makes the other client's start a download, which ends in exit
        // 206.
        Files.write(new File(tmp, "server/download/notes.txt").toPath(), "new".getBytes());
        File other = client("other", true);
        List<String> args = new ArrayList<>(senderArgs);
        args.add("-xoffice");
        // -xoffice moves the sender to other ports, so it is not refused as a second instance on
        // this machine.
        Launch sender = launch(other, CLIENT, args.toArray(new String[0]));
        assertEquals(206, sender.exitCode(30), sender.out.toString());
        // The waiting client must exit 200 after logging the update command from loopback.
        assertEquals(200, waiting.exitCode(30), waiting.out.toString());
        assertTrue(waiting.out.indexOf("Update command from 127.0.0.1") >= 0, waiting.out.toString());
    }

    private static String adt(String localAddress, String line) throws Exception {
        try (Socket s = new Socket()) {
            s.bind(new InetSocketAddress(localAddress, 0));
            s.connect(new InetSocketAddress("127.0.0.1", PxAdtClientUtil.PORT));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            out.print(line + "\r\n");
            out.flush();
            // Returns the first reply line, or null when the helper closes without replying.
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }

    private Launch adtHelper() throws Exception {
        Launch run = new Launch(new File(tmp, "adt"));
        run.mainClass = "app.boot.PxAdtClientUtil";
        track(run).start(List.of());
        assertTrue(run.waitFor("Opening socket on port: 17341", 30), run.out.toString());
        // Pauses after the log line so the helper is accepting before the first connection.
        Thread.sleep(300);
        return run;
    }

    @Test
    void adtHelperGivesItsTicketOnce() throws Exception {
        Launch run = adtHelper();
        // Handing over a ticket gets no reply, so the read returns null.
        assertEquals(null, adt("127.0.0.1", "givetckt abc123"));
        assertEquals("abc123", adt("127.0.0.1", "gettckt"));
        // After the ticket is collected once, the helper exits 0.
        assertEquals(0, run.exitCode(10), run.out.toString());

        run = adtHelper();
        adt("127.0.0.1", "givetckt one");
        adt("127.0.0.1", "givetckt two");
        assertEquals(0, run.exitCode(10), run.out.toString());
        // A second ticket before any collection makes the helper log it and exit 0.
        assertTrue(run.out.indexOf("Received more than one ticket") >= 0, run.out.toString());

        run = adtHelper();
        adt("127.0.0.2", "gettckt");
        assertEquals(0, run.exitCode(10), run.out.toString());
        assertTrue(run.out.indexOf("Received connection from non-local host: 127.0.0.2") >= 0, run.out.toString());
    }
}
