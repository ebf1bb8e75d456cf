/*
 * Checks the .jaz archive path end to end: a standalone server loading from archives with a fast
 * patch taking precedence, a cut-short boot archive ending in exit 101, and in-process round trips
 * of entries deflate cannot shrink. The server tests lay out an install, change one file, launch
 * through ProcessTest and search the output.
 */
package app.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class ArchiveTest extends ProcessTest {
    /**
     * Archives written by writeJazFile load on a standalone server; the application's class comes
     * from the archive through DelegatingClassLoader, and a copy in the fp folder goes first.
     */
    @Test
    void serverLoadsArchivesWithFastPatchFirst() throws Exception {
        File dir = new File(tmp, "server");
        Install.layOut(dir, true);
        byte[] boot = Files.readAllBytes(new File("target/test-classes/px/pdk/screen/BootGo.class").toPath());
        // ISO-8859-1 maps each byte to one char and back, and both strings have 11 characters, so
        // only the marker changes and the class file's string length stays right.
        String text = new String(boot, "ISO-8859-1").replace("jaz-archive", "fast-patch!");
        File patch = new File(dir, "fp/px/pdk/screen/BootGo.class");
        patch.getParentFile().mkdirs();
        Files.write(patch.toPath(), text.getBytes("ISO-8859-1"));

        String out = server("server", List.of()).out.toString();
        assertTrue(out.contains("Application started as server (fast-patch!, loaded by app.boot.DelegatingClassLoader)"), out);
        assertTrue(out.contains("EC 1"), out);
    }

    /** A boot archive cut short fails its trailer check; the server exits 101 with its script. */
    @Test
    void serverWithArchiveCutShortExits101() throws Exception {
        File dir = new File(tmp, "cut");
        Install.layOut(dir, true);
        try (RandomAccessFile jaz = new RandomAccessFile(new File(dir, "boot.jaz"), "rw")) {
            jaz.setLength(jaz.length() / 2);
        }
        // The os property selects the .sh update script read below.
        Launch run = launch(dir, List.of("-Dtpp.os=linux"), "-xserver");
        assertEquals(101, run.exitCode(30), run.out.toString());
        assertTrue(run.out.indexOf("Jaz version is different") >= 0, run.out.toString());
        assertTrue(run.out.indexOf("Bad jaz code file on server") >= 0, run.out.toString());
        String script = new String(Files.readAllBytes(new File(dir, "doupdate.sh").toPath()));
        // The script relaunches with -XDropped, one of the flags the launcher leaves out when it
        // writes its command line again.
        assertTrue(script.contains("-XDropped"), script);
    }

    /** Entries that deflate cannot shrink, small and large, are stored whole and read back unchanged. */
    @Test
    void incompressibleEntryRoundTrips() throws Exception {
        Boot.baseDir = tmp.getPath() + File.separator;
        byte[] data = new byte[1000];
        new Random(1).nextBytes(data);
        // 1 MiB of random bytes, far larger than the 1000-byte entry, to cover the large case; the
        // fixed seeds make every run use the same bytes.
        byte[] large = new byte[1 << 20];
        new Random(2).nextBytes(large);
        HashMap entries = new HashMap();
        entries.put("random.bin", data);
        entries.put("large.bin", large);
        Install.pack(tmp, "random.jaz", 2, entries);
        File jaz = new File(tmp, "random.jaz");

        ArchiveIndex index = new ArchiveIndex();
        index.source = new RandomAccessReader(new RandomAccessFile(jaz, "r"));
        Boot.getInstance().readJazIndex(index, -1, -1);
        assertArrayEquals(data, Boot.getInstance().readClassBytesFromArchive("random.bin", index));
        assertArrayEquals(large, Boot.getInstance().readClassBytesFromArchive("large.bin", index));
    }
}
