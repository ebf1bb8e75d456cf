package app.boot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest extends ProcessTest {
    /** A start with no switches in an empty folder goes as far as the application's main class. */
    @Test
    void plainStartReachesTheMainClass() throws Exception {
        Launch run = launch(new File(tmp, "client"), List.of());
        assertTrue(run.waitFor("at app.boot.Strap.<init>", 30), run.out.toString());
        String out = run.out.toString();
        assertTrue(out.contains("Jaz not found"), out);
        assertTrue(out.contains("instance number 1"), out);
        assertTrue(out.contains("Connecting to the LAN"), out);
        assertTrue(out.contains("at app.boot.DelegatingClassLoader.loadClass"), out);
        assertTrue(new File(run.dir, "temp").isDirectory());
        assertTrue(new File(run.dir, "download").isDirectory());
        assertTrue(new File(run.dir, "temp/\\doupdate.bat").isFile());
    }

    /** The encrypted switch with no central server set still starts the application. */
    @Test
    void encryptedStartWithoutCentralServer() throws Exception {
        File dir = new File(tmp, "client");
        Install.layOut(dir, false);
        Launch run = launch(dir, List.of(), "-xencrypted");
        assertTrue(run.waitFor("Application started as client", 30), run.out.toString());
    }
}
