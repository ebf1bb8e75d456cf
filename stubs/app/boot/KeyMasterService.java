/*
 * Stand-in for the KeyMaster service (a separate program, not part of this project): a loopback
 * server that keeps files in a folder of its own for KeyMasterClient.
 *
 *   java -cp target/booty.jar:target/test-classes app.boot.KeyMasterService <folder> [port]
 *
 * The port is 2100 unless given. On OP_CONNECT it sends its RSA public key, takes the client's
 * RSA-encrypted version id, session key and encrypted challenge, refuses a challenge that does
 * not decrypt under that key, and sends the challenge back encrypted; every later request and
 * reply is one block encrypted with the session key. The other operations (2-11) act on the
 * folder, where a client path is kept under the folder by its absolute name; both the current
 * and the old request formats are served. GET_STRING answers with the text of the file
 * "string<which>" in the folder.
 */
package app.boot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class KeyMasterService {
    private final File root;
    private final ServerSocket server;
    private final KeyPair keys;
    private final List<Socket> sessions = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 2100;
        KeyMasterService service = new KeyMasterService(new File(args[0]), port);
        System.out.println("KeyMaster stand-in serving " + args[0] + " on port " + port);
        service.serve();
    }

    KeyMasterService(File root, int port) throws Exception {
        this.root = root;
        root.mkdirs();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        KeyPairGenerator generator = KeyPairGenerator.getInstance(StringTable.RSA_ALGORITHM);
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    void serve() {
        try {
            while (true) {
                Socket s = server.accept();
                sessions.add(s);
                new Thread(() -> session(s), "KeyMaster session").start();
            }
        } catch (IOException e) {
            System.out.println("KeyMaster stand-in stopped: " + e.getMessage());
        }
    }

    /** Stops taking clients and ends the sessions it has. */
    void close() throws IOException {
        server.close();
        for (Socket s : sessions) {
            s.close();
        }
    }

    private void session(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            byte[] sessionKey = null;
            while (true) {
                short op = in.readShort();
                if (op == 1) {
                    sessionKey = handshake(in, out);
                    continue;
                }
                byte[] request = crypt(Cipher.DECRYPT_MODE, sessionKey, readBlock(in));
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                if (operate(op, new DataInputStream(new ByteArrayInputStream(request)), new DataOutputStream(reply))) {
                    byte[] sealed = crypt(Cipher.ENCRYPT_MODE, sessionKey, reply.toByteArray());
                    out.writeInt(sealed.length);
                    out.write(sealed);
                    out.flush();
                }
            }
        } catch (EOFException e) {
            // the client went away
        } catch (Exception e) {
            System.out.println("KeyMaster stand-in refused a client: " + e);
        }
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        byte[] block = new byte[in.readInt()];
        in.readFully(block);
        return block;
    }

    /**
     * Returns the session key once the client's challenge has been checked and sent back.
     */
    private byte[] handshake(DataInputStream in, DataOutputStream out) throws Exception {
        RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();
        byte[] modulus = publicKey.getModulus().toByteArray();
        byte[] exponent = publicKey.getPublicExponent().toByteArray();
        out.writeInt(modulus.length);
        out.write(modulus);
        out.writeInt(exponent.length);
        out.write(exponent);
        out.flush();

        Cipher rsa = Cipher.getInstance(StringTable.RSA_ALGORITHM);
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        int total = in.readInt();
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        while (plain.size() < total) {
            plain.write(rsa.doFinal(readBlock(in)));
        }
        DataInputStream hello = new DataInputStream(new ByteArrayInputStream(plain.toByteArray()));
        long versionId = hello.readLong();
        byte[] sessionKey = new byte[hello.readInt()];
        hello.readFully(sessionKey);
        byte[] encryptedChallenge = new byte[hello.readInt()];
        hello.readFully(encryptedChallenge);
        byte[] challenge = crypt(Cipher.DECRYPT_MODE, sessionKey, encryptedChallenge);
        if (challenge.length != 16) {
            throw new IOException("challenge of " + challenge.length + " bytes");
        }
        out.write(crypt(Cipher.ENCRYPT_MODE, sessionKey, challenge));
        out.flush();
        System.out.println("KeyMaster stand-in connected a client of version " + versionId);
        return sessionKey;
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(StringTable.SESSION_CIPHER_TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, StringTable.SESSION_KEY_ALGORITHM),
                new IvParameterSpec(StringTable.SESSION_CIPHER_IV.getBytes()));
        return cipher.doFinal(data);
    }

    /** Where a client path is kept: under the folder, by its absolute name. */
    private File file(String path) {
        return new File(root, path.replace(':', '_').replaceFirst("^[/\\\\]+", ""));
    }

    /** True when the request starts with the given version text (the current format). */
    private static boolean startsWith(DataInputStream r, String version) throws IOException {
        r.mark(64);
        byte[] head = new byte[2 + version.length()];
        boolean current = r.read(head) == head.length && new String(head, 2, version.length(), "UTF-8").equals(version)
                && head[0] == 0 && head[1] == version.length();
        if (!current) {
            r.reset();
        }
        return current;
    }

    /**
     * Carries out one operation; false when the operation has no reply (adding files in the old
     * format).
     */
    private boolean operate(short op, DataInputStream r, DataOutputStream w) throws IOException {
        switch (op) {
            case 2: {
                File f = file(r.readUTF());
                if (f.isFile()) {
                    byte[] data = Files.readAllBytes(f.toPath());
                    w.writeLong(Boot.getBytesCrc(data));
                    w.writeInt(data.length);
                    w.write(data);
                } else {
                    w.writeLong(-1);
                }
                return true;
            }
            case 3: {
                boolean current = startsWith(r, "TppVersion1");
                boolean ok = true;
                for (int n = r.readInt(); n > 0; n--) {
                    File f = file(r.readUTF());
                    byte[] data = new byte[r.readInt()];
                    long crc = r.readLong();
                    r.readFully(data);
                    if (Boot.getBytesCrc(data) == crc) {
                        f.getParentFile().mkdirs();
                        Files.write(f.toPath(), data);
                    } else {
                        ok = false;
                    }
                }
                if (current) {
                    w.writeBoolean(ok);
                }
                return current;
            }
            case 4: {
                String path = r.readUTF();
                File dir = file(path);
                boolean addDirs = r.readBoolean();
                boolean addContents = r.readBoolean();
                boolean filesOnly = r.readBoolean();
                ByteArrayOutputStream items = new ByteArrayOutputStream();
                int n = list(dir, path, addDirs, addContents, filesOnly, new DataOutputStream(items));
                w.writeInt(n);
                w.write(items.toByteArray());
                return true;
            }
            case 5: {
                boolean current = startsWith(r, "TppVersion1");
                File src = file(r.readUTF());
                File dst = file(r.readUTF());
                boolean overwrite = r.readBoolean();
                boolean ok = src.exists() && (overwrite || !dst.exists());
                if (ok) {
                    dst.getParentFile().mkdirs();
                    Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                if (current) {
                    w.writeBoolean(ok);
                } else {
                    w.writeInt(ok ? 1 : 0);
                    w.writeInt(1);
                }
                return true;
            }
            case 6: {
                boolean ok = true;
                if (startsWith(r, "TppVersion2")) {
                    for (int n = r.readInt(); n > 0; n--) {
                        ok &= delete(file(r.readUTF()), true);
                    }
                } else {
                    File f = file(r.readUTF());
                    ok = delete(f, r.readBoolean());
                }
                w.writeBoolean(ok);
                return true;
            }
            case 7: {
                File src = file(r.readUTF());
                File dst = file(r.readUTF());
                boolean ok = src.exists();
                if (ok) {
                    copy(src, dst);
                }
                w.writeBoolean(ok);
                return true;
            }
            case 8:
                w.writeBoolean(file(r.readUTF()).exists());
                return true;
            case 9: {
                File f = file(r.readUTF());
                w.writeLong(f.exists() ? f.lastModified() : Long.MIN_VALUE);
                return true;
            }
            case 10: {
                File f = file(r.readUTF());
                w.writeLong(f.exists() ? f.length() : -1);
                return true;
            }
            case 11: {
                r.readUTF();
                File f = new File(root, "string" + r.readShort());
                w.writeUTF(f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8").trim() : "");
                return true;
            }
            default:
                throw new IOException("unknown operation " + op);
        }
    }

    /**
     * Lists dir by client paths, each with its bytes after it when addContents is set (a folder's
     * are empty); each name and each content counts one. With filesOnly, dir's own entries, files
     * and folders alike, as File.listFiles gives them; otherwise its files, and with addDirs the
     * files in the folders below it too.
     */
    private static int list(File dir, String path, boolean addDirs, boolean addContents, boolean filesOnly,
            DataOutputStream w) throws IOException {
        int n = 0;
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = path + File.separator + files[i].getName();
            if (files[i].isDirectory() && !filesOnly) {
                if (addDirs) {
                    n += list(files[i], name, true, addContents, false, w);
                }
                continue;
            }
            w.writeUTF(name);
            n++;
            if (addContents) {
                byte[] data = files[i].isFile() ? Files.readAllBytes(files[i].toPath()) : new byte[0];
                w.writeInt(data.length);
                w.write(data);
                n++;
            }
        }
        return n;
    }

    /** Copies a file, or a folder with all it holds, over dst. */
    private static void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            for (File f : src.listFiles()) {
                copy(f, new File(dst, f.getName()));
            }
        } else {
            dst.getParentFile().mkdirs();
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static boolean delete(File f, boolean recursive) {
        File[] children = f.listFiles();
        for (int i = 0; recursive && children != null && i < children.length; i++) {
            delete(children[i], true);
        }
        return f.delete();
    }
}
