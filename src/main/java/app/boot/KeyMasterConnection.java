/*
 * Declares a connection that sends commands, encrypts and decrypts bytes under command flags,
 * returns keys by id and connects to an address.
 */
package app.boot;

import java.net.InetAddress;

public interface KeyMasterConnection
{
	public void sendCommand(String command);

	public boolean isConnected();

	public byte[] encrypt(int cmdFlags, byte[] bytesToEncrypt);

	public byte[] decrypt(int cmdFlags, byte[] bytesToDecrypt);

	public long getKeyAesEncryptionKey(long exampleKeyId);

	public byte[] getAesEncryptionKey(long keyId);

	public void connectTo(InetAddress address, byte[] data, int length);
}
