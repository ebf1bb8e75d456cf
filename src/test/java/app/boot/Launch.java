package app.boot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Runs the launcher as its users do: a java process in an install folder holding booty.jar, with
 * switches and system properties, and collects what it prints.
 */
class Launch {
    final File dir;
    final StringBuffer out = new StringBuffer();
    Process process;
    String mainClass = "app.boot.Boot";

    Launch(File dir) throws Exception {
        this.dir = dir;
        dir.mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "booty.jar")))) {
            jar.putNextEntry(new JarEntry("app/boot/Strap.class"));
            jar.write(Files.readAllBytes(new File("target/classes/app/boot/Strap.class").toPath()));
        }
    }

    Launch start(List<String> props, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-Dtpp.multicastif=lo");
        cmd.add("-Dtpp.pinghost=127.0.0.1");
        cmd.addAll(props);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        for (String a : args) {
            cmd.add(a);
        }
        process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        Thread reader = new Thread(() -> {
            try {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.append(new String(buf, 0, n));
                }
            } catch (Exception e) {
                out.append(e);
            }
        });
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    /** Waits until the output holds the text, or the time runs out; true if it appeared. */
    boolean waitFor(String text, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            if (out.indexOf(text) >= 0) {
                return true;
            }
            Thread.sleep(100);
        }
        return out.indexOf(text) >= 0;
    }

    /** Waits for the process to end and gives its exit code, or -1 when it is still running. */
    int exitCode(long seconds) throws Exception {
        return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : -1;
    }

    void stop() throws Exception {
        process.destroyForcibly().waitFor();
    }

    String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }
}
