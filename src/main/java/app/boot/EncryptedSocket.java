package app.boot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client end of the KeyMaster link. Values written with writeString, writeInt and the other
 * writers are collected and sent on flush; before upgrade they go out as they are, after upgrade
 * they go out as one block (int length, then the bytes) encrypted with the session key. The
 * opcode goes out at once and unencrypted through writeShortRaw. Replies are read back with
 * readEncryptedBytes, one block at a time.
 */
public final class EncryptedSocket {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private DataOutputStream buffer = new DataOutputStream(pending);
    private byte[] sessionKey = null;

    /**
     * A null address means this machine's loopback address.
     */
    public EncryptedSocket(InetAddress address, int port) throws IOException {
        socket = new Socket(address == null ? InetAddress.getLoopbackAddress() : address, port);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public void writeShortRaw(short opcode) throws IOException {
        out.writeShort(opcode);
        out.flush();
    }

    public void writeString(String s) throws IOException {
        buffer.writeUTF(s);
    }

    public void writeInt(int v) throws IOException {
        buffer.writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        buffer.writeLong(v);
    }

    public void writeBoolean(boolean v) throws IOException {
        buffer.writeBoolean(v);
    }

    public void writeShort(short v) throws IOException {
        buffer.writeShort(v);
    }

    public void writeBytes(byte[] b) throws IOException {
        buffer.write(b);
    }

    public void flush() throws IOException {
        byte[] data = pending.toByteArray();
        pending.reset();
        if (sessionKey == null) {
            out.write(data);
        } else {
            byte[] sealed = crypt(Cipher.ENCRYPT_MODE, data);
            out.writeInt(sealed.length);
            out.write(sealed);
        }
        out.flush();
    }

    public byte[] readEncryptedBytes() throws IOException {
        byte[] sealed = readBytes(in.readInt());
        return sessionKey == null ? sealed : crypt(Cipher.DECRYPT_MODE, sealed);
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public byte[] readBytes(int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    public void readFully(byte[] b) throws IOException {
        in.readFully(b);
    }

    public void upgrade(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public static void closeQuietly(EncryptedSocket s) {
        if (s == null) {
            return;
        }
        try {
            s.socket.close();
        } catch (Throwable th) {
        }
    }

    /**
     * Uses the same session cipher, key algorithm and IV as KeyMasterClient's handshake.
     */
    private byte[] crypt(int mode, byte[] data) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance(StringTable.SESSION_CIPHER_TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(sessionKey, StringTable.SESSION_KEY_ALGORITHM),
                    new IvParameterSpec(StringTable.SESSION_CIPHER_IV.getBytes()));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException("KeyMaster session cipher failed", e);
        }
    }
}
