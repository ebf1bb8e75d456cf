/*
 * Records one download's file name, size, source address, start and end millis, and release mode.
 * save writes a versioned binary record into the DownloadStats directory under the working
 * directory. loadAll reads every file there back and deletes each one through readFile, so each
 * saved record is returned at most once. writeTo and readFrom must keep the same field order.
 */
package app.boot;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class DownloadStats {
    /**
     * Written first in each record; readFrom rejects any other value.
     */
    private static final int VERSION = 1;
    private static final String DIRECTORY = "DownloadStats";

    /**
     * The empty strings and -1 values mark fields not yet set.
     */
    private String fileName = "";
    private long fileSize = -1;
    private String ipAddressSource = "";
    private long millisStarted = -1;
    private long millisEnded = -1;
    private boolean releaseMode = false;

    public DownloadStats(String fileName, long fileSize, String ipAddressSource, long millisStarted, long millisEnded) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.ipAddressSource = ipAddressSource;
        this.millisStarted = millisStarted;
        this.millisEnded = millisEnded;
        // Release mode is taken from the Boot singleton when the object is built, so this
        // constructor needs a Boot instance.
        this.releaseMode = Boot.getInstance().getClientReleaseMode();
    }

    public DownloadStats() {
    }

    /**
     * Creating a missing directory first means a first run returns an empty list. A file that
     * fails to read is logged and skipped, but readFile has already deleted it.
     */
    public static ArrayList loadAll() {
        ArrayList statsList = new ArrayList();
        File dir = new File(DIRECTORY);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File[] files = dir.listFiles();
        for (File file : files) {
            try {
                DownloadStats ds = new DownloadStats();
                ds.readFile(file);
                statsList.add(ds);
            } catch (Exception e) {
                Boot.logDetail("Exception reading file [" + file + "] exception [" + e + "]");
            }
        }

        return statsList;
    }

    public void save() {
        DataOutputStream stream = null;
        try {
            File dir = new File(DIRECTORY);
            dir.mkdirs();
            // With fileName "a.zip" and millisStarted 5000 the file is "a.zip5000", so two records
            // with the same name and start overwrite each other. Failures are logged, not thrown.
            File file = new File(dir, fileName + millisStarted);
            stream = new DataOutputStream(new FileOutputStream(file));
            writeTo(stream);
        } catch (Exception ex) {
            Boot.logException(ex);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    Boot.logException(ex);
                }
            }
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getIpAddressSource() {
        return ipAddressSource;
    }

    public void setIpAddressSource(String ipAddressSource) {
        this.ipAddressSource = ipAddressSource;
    }

    public long getMillisStarted() {
        return millisStarted;
    }

    public void setMillisStarted(long millisStarted) {
        this.millisStarted = millisStarted;
    }

    public long getMillisEnded() {
        return millisEnded;
    }

    public void setMillisEnded(long millisEnded) {
        this.millisEnded = millisEnded;
    }

    public boolean getReleaseMode() {
        return releaseMode;
    }

    public void setReleaseMode(boolean releaseMode) {
        this.releaseMode = releaseMode;
    }

    /**
     * The layout is int version, UTF name, long size, UTF address, long start, long end and
     * boolean.
     */
    public void writeTo(DataOutput output) throws IOException {
        output.writeInt(VERSION);
        output.writeUTF(fileName);
        output.writeLong(fileSize);
        output.writeUTF(ipAddressSource);
        output.writeLong(millisStarted);
        output.writeLong(millisEnded);
        output.writeBoolean(releaseMode);

    }

    /**
     * The file is deleted in finally, so it is removed even when readFrom throws, for example on a
     * version mismatch.
     */
    public void readFile(File file) throws IOException {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            readFrom(new DataInputStream(stream));
        }  finally {
            if (stream != null) {
                stream.close();
            }
            file.delete();
        }
    }

    public void readFrom(DataInput input) throws IOException {
        int version = input.readInt();
        // The check runs before any field is assigned, so a rejected record leaves this object
        // unchanged.
        if (version != VERSION) {
            throw new IOException("Incorrect externalization version [" + version + "]");
        }
        fileName = input.readUTF();
        fileSize = input.readLong();
        ipAddressSource = input.readUTF();
        millisStarted = input.readLong();
        millisEnded = input.readLong();
        releaseMode = input.readBoolean();

    }

}
