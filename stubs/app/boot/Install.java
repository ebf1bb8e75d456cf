/*
 * Lays out an install folder for the launcher: booty.jar and its dependencies from target/, and
 * the jaz archives that hold the application's stand-in (px.pdk.*, compiled to
 * target/test-classes), packed by the launcher's own writer, Boot.writeJazFile.
 *
 *   java -cp target/classes:target/test-classes app.boot.Install <folder> [server]
 *
 * boot.jaz (type 0) holds the stand-in's classes and their list for Boot.preloadClasses, global.jaz (type 1) an image, and for a server
 * data.jaz (type 2) a data entry, and a copy of boot.jaz and global.jaz in download/ for clients.
 * rungen.sh and version.sh start the launcher and then run the exit script it wrote; splash.png is
 * the image for java -splash (the launcher draws on it when a file "marquee" is in the folder).
 */
package app.boot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.imageio.ImageIO;

public final class Install {

    public static void main(String[] args) throws Exception {
        layOut(new File(args[0]), args.length > 1 && args[1].equals("server"));
        System.exit(0);
    }

    static void layOut(File folder, boolean server) throws Exception {
        folder.mkdirs();
        File[] jars = new File("target").listFiles((d, n) -> n.endsWith(".jar"));
        for (File jar : jars) {
            Files.copy(jar.toPath(), new File(folder, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Boot.baseDir = new File(folder, "temp").getPath() + File.separator;
        new File(Boot.baseDir).mkdirs();

        String prefix = Boot.getInstance().getPrefix(0);
        HashMap classes = new HashMap();
        addClasses(new File("target/test-classes/px"), "px.", prefix, classes);
        // The class list the application hands to Boot.preloadClasses.
        StringBuilder list = new StringBuilder();
        for (Object name : classes.keySet()) {
            list.append(prefix).append(name).append('\n');
        }
        classes.put(Boot.CLASSES_TO_PRELOAD_KEY, list.toString().getBytes("UTF-8"));
        pack(folder, StringTable.JAZZ_FILE_DEFAULT, 0, classes);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write((RenderedImage) MessageDialog.getIcon(), "png", png);
        HashMap images = new HashMap();
        images.put("logo.png", png.toByteArray());
        pack(folder, StringTable.JAZZ_FILE_IMAGES, Boot.JAZ_TYPE_IMAGES, images);

        // The splash image for java -splash:splash.png; the launcher writes its texts at (41, 170).
        BufferedImage splash = new BufferedImage(420, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = splash.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 420, 240);
        g.drawImage(MessageDialog.getIcon(), 41, 60, 64, 64, null);
        g.setColor(new Color(0, 82, 155));
        g.drawRect(0, 0, 419, 239);
        g.dispose();
        ImageIO.write(splash, "png", new File(folder, "splash.png"));
        writeStartScript(new File(folder, "rungen.sh"));
        writeStartScript(new File(folder, "version.sh"));
        if (server) {
            // What clients download: the server's own archives, in its download folder.
            File download = new File(folder, "download");
            download.mkdirs();
            for (String name : new String[] {StringTable.JAZZ_FILE_DEFAULT, StringTable.JAZZ_FILE_IMAGES}) {
                Files.copy(new File(folder, name).toPath(), new File(download, name).toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
            HashMap data = new HashMap();
            data.put("server.data", ("Server data packed " + new Date()).getBytes("UTF-8"));
            pack(folder, StringTable.JAZZ_FILE_DATA, Boot.JAZ_TYPE_DATA, data);
        }
    }

    /**
     * The start script the launcher's exit scripts call again (./rungen.sh, ./version.sh): it
     * starts the launcher with JAVA_OPTS and its arguments, the JVM's own among them (-Xmx..,
     * -XX:..) before -jar, then runs the exit script it wrote.
     */
    private static void writeStartScript(File script) throws Exception {
        Files.write(script.toPath(), ("#!/bin/bash\n"
                + "cd \"$(dirname \"$0\")\"\n"
                + "jvm=(); args=()\n"
                + "for a in \"$@\"; do case \"$a\" in -X[[:lower:]]*|-XX:*) jvm+=(\"$a\");; *) args+=(\"$a\");; esac; done\n"
                + "java -Dtpp.os=linux -Dtpp.batch=./rungen.sh $JAVA_OPTS \"${jvm[@]}\" -jar booty.jar \"${args[@]}\"\n"
                + "for f in temp/doupdate.sh doupdate.sh; do [ -f $f ] && exec bash $f \"$@\"; done\n").getBytes("UTF-8"));
        script.setExecutable(true);
    }

    /** Class files under dir, by entry name: the class name less the archive's prefix. */
    private static void addClasses(File dir, String packageName, String prefix, HashMap classes) throws Exception {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                addClasses(f, packageName + f.getName() + ".", prefix, classes);
            } else if (f.getName().endsWith(".class")) {
                String className = packageName + f.getName().substring(0, f.getName().length() - 6);
                if (!className.startsWith(prefix)) {
                    throw new IllegalStateException(className + " is not a class the launcher's loader defines");
                }
                classes.put(className.substring(prefix.length()), Files.readAllBytes(f.toPath()));
            }
        }
    }

    /** Writes one archive; its first key byte is 0xFF, as the reader takes it. */
    static void pack(File folder, String name, int type, HashMap entries) throws Exception {
        ArrayList names = new ArrayList(entries.keySet());
        names.sort((a, b) -> Boot.compareJazPaths((String) a, (String) b));
        ArrayList keep = new ArrayList();
        for (int i = 0; i < names.size(); i++) {
            keep.add(Boolean.FALSE);
        }
        byte[] key = new byte[16];
        Boot.secureRandom.nextBytes(key);
        key[0] = (byte) 0xFF;
        boolean ok = Boot.getInstance().writeJazFile(names, keep, entries, type, key, -1, true, null,
                new File(folder, name), System.currentTimeMillis());
        if (!ok) {
            throw new IllegalStateException("Failed to write " + name);
        }
        System.out.println("Wrote " + name + " with " + names.size() + " entries");
    }
}
