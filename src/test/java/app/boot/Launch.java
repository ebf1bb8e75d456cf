package app.boot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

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
        // Its manifest starts the launcher from the build's classes, for a start script's java -jar booty.jar.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "app.boot.Boot");
        StringBuilder classPath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.append(new File(entry).toURI()).append(' ');
        }
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "booty.jar")), manifest)) {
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
        return run(new ProcessBuilder(cmd));
    }

    /** Runs a start script of the folder (rungen.sh) as a user does, the JVM's options in JAVA_OPTS. */
    Launch script(String name, String javaOpts) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("bash", name);
        builder.environment().put("JAVA_OPTS", javaOpts);
        builder.environment().put("PATH", System.getProperty("java.home") + "/bin:" + System.getenv("PATH"));
        return run(builder);
    }

    private Launch run(ProcessBuilder builder) throws Exception {
        process = builder.directory(dir).redirectErrorStream(true).start();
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
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly().waitFor();
    }

    String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }
}
