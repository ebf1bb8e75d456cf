package app.boot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** What the tests that start launchers share: a folder, the processes (stopped after each test), install folders. */
abstract class ProcessTest {
    @TempDir
    File tmp;

    private final List<Launch> runs = new ArrayList<>();

    @AfterEach
    void stopAll() throws Exception {
        for (Launch run : runs) {
            run.stop();
        }
    }

    /** Stops the run after the test. */
    Launch track(Launch run) {
        runs.add(run);
        return run;
    }

    Launch launch(File dir, List<String> props, String... args) throws Exception {
        return track(new Launch(dir)).start(props, args);
    }

    /** AppCalls in the folder, once it has made its calls. */
    Launch calls(File dir, String call, List<String> props, String... args) throws Exception {
        Launch run = new Launch(dir);
        run.mainClass = "app.boot.AppCalls";
        List<String> p = new ArrayList<>(props);
        p.add("-Dcall=" + call);
        track(run).start(p, args);
        assertTrue(run.waitFor("CALLS DONE", 60), run.out.toString());
        return run;
    }

    /** A server in tmp/name (laid out unless it is there), once it has started. */
    Launch server(String name, List<String> props, String... args) throws Exception {
        File dir = new File(tmp, name);
        if (!dir.exists()) {
            Install.layOut(dir, true);
        }
        List<String> a = new ArrayList<>(List.of("-xserver"));
        a.addAll(List.of(args));
        Launch run = launch(dir, props, a.toArray(new String[0]));
        assertTrue(run.waitFor("Application started as server", 30), run.out.toString());
        return run;
    }

    /** A client folder tmp/name holding the archives of the server in tmp/server, or its own. */
    File client(String name, boolean serverArchives) throws Exception {
        File dir = new File(tmp, name);
        Install.layOut(dir, false);
        for (int i = 0; serverArchives && i < 2; i++) {
            String jaz = i == 0 ? "boot.jaz" : "global.jaz";
            Files.copy(new File(tmp, "server/" + jaz).toPath(), new File(dir, jaz).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dir;
    }
}
