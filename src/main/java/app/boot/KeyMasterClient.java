package app.boot;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class KeyMasterClient
{
	// Port KeyMaster is expected on unless overridden by a system property
	private static final int DEFAULT_PORT = 2100;

	// When we encrypt using padding, we always pad to the keysize, so
	// the number of bytes here is the same over all keysizes
	private static final int PADDING_BYTES = 11;

	// OPCODES
	private static final short OP_CONNECT		= 1;
	private static final short OP_READ_FILE		= 2;
	private static final short OP_ADD_FILES		= 3;
	private static final short OP_LIST_FILES	= 4;
	private static final short OP_MOVE_FILE		= 5;
	private static final short OP_DELETE_FILES	= 6;
	private static final short OP_COPY_FILE		= 7;
	private static final short OP_FILE_EXISTS	= 8;
	private static final short OP_LAST_MODIFIED	= 9;
	private static final short OP_FILE_SIZE	    = 10;
	private static final short OP_GET_STRING    = 11;
	

	// Version Strings
	private static final String VERSION_PREFIX				= "TppVersion";
	private static final String VERSION_PREFIX_TO_DELETE	= "TppVersion2";
	private static final String VERSION_PREFIX_TO_MOVE		= "TppVersion1";
	private static final String VERSION_PREFIX_TO_GET_STRING	= "TppVersion1";
	private static final String VERSION_PREFIX_TO_ADD		= "TppVersion1";
	
	private static EncryptedSocket connection = null;
	private static Object connectionLock = new Object();

	// Delay in seconds between connection attempts when we don't ask the user
	private static final long RETRY_DELAY_SECONDS = 60L;

	// Whether a failed connection shows a dialog and retries at once
	private static boolean retryOnFailure = true;
	public static void setRetryOnFailure(boolean retry) { retryOnFailure = retry; }

	private static boolean connectToKeyMaster()
	{
		while (true)
		{
			int keyMasterPort = getKeyMasterPort();
			try
			{
				connection = new EncryptedSocket((InetAddress) null, keyMasterPort);
				break;
			} catch (Throwable th)
			{
				Boot.logNewThrowable("Failed to connect to KeyMaster on port " + keyMasterPort);
				if (Boot.isDummyMode() || !retryOnFailure)
				{
					// In dummy mode, or when retrying isn't wanted, sleep and then try again
					Boot.logWarning("Sleeping for " + RETRY_DELAY_SECONDS + " seconds before trying to connect to KeyMaster again");
					Boot.sleepQuietly(RETRY_DELAY_SECONDS * 1000L);
				} else
				{
					// Otherwise show a dialog and retry immediately
					MessageDialog.showInfo("Error", "Failed to connect to KeyMaster. Ensure it is running and then try again.");
				}
			}
		}
		return true;
	}

	// Checks to see if a system property is set
	// to override the default port
	private static int getKeyMasterPort()
	{
		String portAsString = System.getProperty(StringTable.KEY_MASTER_PORT_PROPERTY);
		if (portAsString != null && !portAsString.isEmpty())
		{
			try
			{
				return Integer.parseInt(portAsString);
			} catch (NumberFormatException e)
			{
				Boot.logException(e);
				// Default return below
			}
		}

		// Use the default port
		return DEFAULT_PORT;
	}

	public static boolean addFile(File file) throws IOException
	{
		byte[] fileBytes = readFileBytes(file);
		return addFileBytes(file, fileBytes);
	}

	// Copies a file from the local file system into KeyMaster and then deletes the local copy.
	// Any failure results in the local file remaining behind
	public static boolean moveToKeyMaster(File file)
	{
		boolean ENABLE_NEW_MOVE = true;

		boolean success;
		try
		{
			success = (ENABLE_NEW_MOVE && addFile(file) && file.delete());
		}
		catch (Exception e)
		{
			Boot.logNewThrowable("Failed to move file " + file.getAbsolutePath() + " into KeyMaster");
			success = false;
		}

		return success;
	}
	public static byte[] readFileBytes(File file) throws IOException
	{
		int fileSize = (int) file.length();
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(fileSize);

		FileInputStream fileIn = new FileInputStream(file);
		BufferedInputStream bufferIn = new BufferedInputStream(fileIn);
		try
		{
			byte[] readBuff = new byte[5 * 1024]; // Read from the file in 5K chunks

			// Write the contents of the file to our stream
			int bytesRead = bufferIn.read(readBuff);
			while (bytesRead > -1)
			{
				byteOut.write(readBuff, 0, bytesRead);

				bytesRead = bufferIn.read(readBuff);
			}

			return byteOut.toByteArray();
		} catch (IOException e)
		{
			Boot.logError("Failed to load bytes from " + file.getAbsolutePath());
			throw e;
		} finally
		{
			closeQuietly(fileIn);
			closeQuietly(bufferIn);
		}
	}
	public static boolean addFileBytes(File file, byte[] fileBytes)
	{
		ArrayList fileList = new ArrayList(1);
		fileList.add(file);

		ArrayList fileBytesList = new ArrayList(1);
		fileBytesList.add(fileBytes);

		return addFiles(fileList, fileBytesList);
	}

	public static boolean addFiles(AbstractList files, AbstractList fileBytes)
	{
		if (Boot.getInstance().getUseKeyMasterOld())
		{
			return addFilesLegacy(files, fileBytes);
		}

		// Build the array of parameters for this op
		Object[] params = new Object[2 + files.size() + fileBytes.size()];
		params[0] = VERSION_PREFIX_TO_ADD;

		int i = 0;
		params[1] = new Integer(files.size());
		int j = 2;
		while (i < files.size())
		{
			File file = (File)files.get(i);
			byte[] bytes = (byte[])fileBytes.get(i);

			// Set the reference path of the file
			params[j++] = file.getAbsolutePath();

			// Set the bytes of the file
			params[j++] = bytes;

			i++;
		}

		return Boolean.TRUE.equals(callKeyMaster(OP_ADD_FILES, params));
	}

	/**
	 * Version of addFiles that doesn't send the version prefix, for use with the old KeyMaster.
	 */
	public static boolean addFilesLegacy(AbstractList files, AbstractList fileBytes)
	{
		// Build the array of parameters for this op
		Object[] params = new Object[1 + files.size() + fileBytes.size()];

		int i = 0;
		params[0] = new Integer(files.size());
		int j = 1;
		while (i < files.size())
		{
			File file = (File)files.get(i);
			byte[] bytes = (byte[])fileBytes.get(i);

			// Set the reference path of the file
			params[j++] = file.getAbsolutePath();

			// Set the bytes of the file
			params[j++] = bytes;

			i++;
		}

		return Boolean.TRUE.equals(callKeyMaster(OP_ADD_FILES, params));
	}

	public static byte[] readFile(File srcFile)
	{
		return (byte[])callKeyMaster(OP_READ_FILE, srcFile.getAbsolutePath());
	}

	public static long getFileSize(File fileName)
	{
		// -1 when the call failed
		Long size = (Long)callKeyMaster(OP_FILE_SIZE, fileName.getAbsolutePath());
		return size == null ? -1 : size.longValue();
	}

	/**
	 * Returns one of the stored strings on KeyMaster
	 * @param whichStringOp OP Code for the string you want to grab
	 * @return String value on KeyMaster
	 */
	public static String getStringByOp(short whichStringOp)
	{
		return (String)callKeyMaster(OP_GET_STRING, new Object[] {VERSION_PREFIX_TO_GET_STRING, whichStringOp});
	}

	private static Object callKeyMaster(short opcode, Object txData)
	{
		return callKeyMasterWithRetry(opcode, txData, true);
	}

	private static Object callKeyMasterWithRetry(short opcode, Object txData, boolean retryOnFailure)
	{
		synchronized (connectionLock)
		{
			if (connection == null)
			{
				// Always send the connect packet on connection, unless this call is that packet
				if (connectToKeyMaster() && opcode != OP_CONNECT)
				{
					callKeyMaster(OP_CONNECT, null);
				}
			}

			try
			{
				// The opcode is written without encryption
				connection.writeShortRaw(opcode);

				Object returnValue = null;

				switch (opcode)
				{
					// ADD FILE ###########################################################
					case OP_ADD_FILES:
						returnValue = handleAddFiles(txData);
						break;

						// LIST FILES #########################################################
					case OP_LIST_FILES:
						returnValue = handleListFiles(txData);
						break;

						// DELETE FILES #######################################################
					case OP_DELETE_FILES:
						returnValue = handleDeleteFiles(txData);
						break;

						// MOVE FILE #########################################################
					case OP_MOVE_FILE:
						returnValue = handleMoveFile(txData);
						break;

						// COPY FILE #########################################################
					case OP_COPY_FILE:
						returnValue = handleCopyFile(txData);
						break;

						// READ FILE ##########################################################
					case OP_READ_FILE:
						returnValue = handleReadFile(txData);
						break;

						// FILE EXISTS ########################################################
					case OP_FILE_EXISTS:
						returnValue = handleFileExists(txData);
						break;

						// LAST MODIFIED ######################################################
					case OP_LAST_MODIFIED:
						returnValue = handleLastModified(txData);
						break;

                    case OP_FILE_SIZE:
                        returnValue = handleFileSize(txData);
                        break;

                    case OP_GET_STRING:
                        returnValue = handleGetString(txData);
                        break;

						// CONNECT ############################################################
					case OP_CONNECT:
						returnValue = handleConnect(txData);
						break;
				}

				return returnValue;
			} catch (Throwable th)
			{
				Boot.logException(th);

				// The connection is invalid, so release it
				EncryptedSocket.closeQuietly(connection);
				connection = null;

				if (retryOnFailure)
				{
					// Retry the connection
					return callKeyMasterWithRetry(opcode, txData, false);
				}

				return null;
			}
		}
	}

	/**
	 * Uses the OP_COPY_FILE code to copy a file from a source path to a destination path
	 * inside KeyMaster and returns whether it succeeded.
	 */
	private static Object handleCopyFile(Object txData) throws IOException
	{
		Object[] parms = (Object[]) txData;
		String src = (String) parms[0];
		String dst = (String) parms[1];

		connection.writeString(src);
		connection.writeString(dst);
		connection.flush();

		byte[] opResult = connection.readEncryptedBytes();
		DataInputStream resultStream = new DataInputStream(new ByteArrayInputStream(opResult));
		boolean result = resultStream.readBoolean();

		return new Boolean(result);
	}

	private static Object handleDeleteFiles(Object txData) throws IOException
	{
		if (Boot.getInstance().getUseKeyMasterOld())
		{
			return handleLegacyDelete(txData);
		}

		Object[] parms = (Object[]) txData;

		String versionPrefix = (String) parms[0];

		// Number of files
		int fileCount = ((Integer) parms[1]).intValue();

		connection.writeString(versionPrefix);
		connection.writeInt(fileCount);

		int parmIndex = 2;
		for (int i = 0; i < fileCount; i++)
		{
			// File name
			String name = (String) parms[parmIndex++];
			connection.writeString(name);
		}

		connection.flush();

		// Read the boolean for success/failure
		byte[] opResult = connection.readEncryptedBytes();
		DataInputStream resultStream = new DataInputStream(new ByteArrayInputStream(opResult));
		boolean result = resultStream.readBoolean();

		return new Boolean(result);
	}
	
	private static Object handleLegacyDelete(Object txData) throws IOException
	{
		Object[] parms = (Object[]) txData;
		String src = (String) parms[0];
		boolean isRecursive = ((Boolean) parms[1]).booleanValue();
		
		connection.writeString(src);
		connection.writeBoolean(isRecursive);
		connection.flush();
		
		// Read the boolean for success/failure
		byte[] opResult = connection.readEncryptedBytes();
		DataInputStream resultStream = new DataInputStream(new ByteArrayInputStream(opResult));
		boolean result = resultStream.readBoolean();
		
		return new Boolean(result);
	}

	private static Object handleMoveFile(Object txData) throws IOException
	{
		if (Boot.getInstance().getUseKeyMasterOld())
		{
			return handleLegacyMove(txData);
		}

		Object[] parms = (Object[]) txData;
		String versionPrefix = (String) parms[0];
		String srcPath = (String) parms[1];
		String dstPath = (String) parms[2];
		Boolean overwrite = (Boolean) parms[3];

		Boot.logWarning("Renaming " + srcPath + " to " + dstPath);

		connection.writeString(versionPrefix);
		connection.writeString(srcPath);
		connection.writeString(dstPath);
		connection.writeBoolean(overwrite.booleanValue());
		connection.flush();

		// Read the boolean for success/failure
		byte[] opResult = connection.readEncryptedBytes();
		DataInputStream resultStream = new DataInputStream(new ByteArrayInputStream(opResult));
		boolean result = resultStream.readBoolean();

		return new Boolean(result);
	}

	private static Object handleLegacyMove(Object txData) throws IOException
	{
		Object[] parms = (Object[]) txData;
		String srcPath = (String) parms[0];
		String dstPath = (String) parms[1];
		Boolean overwrite = (Boolean) parms[2];
		
		Boot.logWarning("Renaming " + srcPath + " to " + dstPath);
		
		connection.writeString(srcPath);
		connection.writeString(dstPath);
		connection.writeBoolean(overwrite.booleanValue());
		connection.flush();
		
		// Success is reported as two integers that must be equal
		byte[] opResult = connection.readEncryptedBytes();
		DataInputStream resultStream = new DataInputStream(new ByteArrayInputStream(opResult));
		int result = resultStream.readInt();
		int expectedResult = resultStream.readInt();
		
		return new Boolean(result == expectedResult);
	}
	
	private static Object handleListFiles(Object txData) throws IOException
	{
		Object[] parms = (Object[]) txData;
		String srcPath = (String) parms[0];
		Boolean addDirs = (Boolean) parms[1];
		Boolean addContents = (Boolean) parms[2];
		Boolean filesOnly = (Boolean) parms[3];
		
		connection.writeString(srcPath);
		connection.writeBoolean(addDirs.booleanValue());
		connection.writeBoolean(addContents.booleanValue());
		connection.writeBoolean(filesOnly.booleanValue());
		connection.flush();
		
		byte[] opResult = connection.readEncryptedBytes();
		DataInputStream resultStream = new DataInputStream(new ByteArrayInputStream(opResult));
		
		// The first integer represents the number of entries in this response
		int numberOfFiles = resultStream.readInt();
		
		// Create a list of results
		ArrayList resultList = new ArrayList(numberOfFiles);
		
		int i = 0;
		while (i < numberOfFiles)
		{
			// We always add the name
			resultList.add(resultStream.readUTF());
			if (addContents)
			{
				// We will add the bytes for this file
				i++;

				int dataSize = resultStream.readInt();
				byte[] data = new byte[dataSize];
				resultStream.readFully(data);

				resultList.add(data);
			}
			
			i++;
		}
		
		return resultList;
	}
	
	/**
	 * Lists the files under the specified path, optionally making each file name relative to the specified path.
	 */
	public static ArrayList listFilesRelative(final File srcPath, boolean addDirs, boolean addContents, boolean makeRelative, boolean filesOnly)
	{
		// Get the absolute path so we can create relative strings of each of the files
		String absolutePath = srcPath.getAbsolutePath();
		ArrayList stringList = (ArrayList) callKeyMaster(
			OP_LIST_FILES,
			new Object[] {
				absolutePath,
				new Boolean(addDirs),
				new Boolean(addContents),
				new Boolean(filesOnly) });

		if (makeRelative)
		{
			int pathLength = absolutePath.length();

			// Iterate through the list and make each one of the strings a relative one
			int increment = 1;
			if (addContents)
				increment = 2;

			int i = 0;
			while (i < stringList.size())
			{
				String file = (String)stringList.get(i);
				file = file.substring(pathLength);

				stringList.set(i, file);

				i += increment;
			}
		}

		return stringList;
	}
	
	private static Object handleAddFiles(Object txData) throws IOException
	{
		if (Boot.getInstance().getUseKeyMasterOld())
		{
			return handleLegacyAddFiles(txData);
		}

		Object[] parms = (Object[])txData;

		String versionPrefix = (String)parms[0];

		// Number of files
		int fileCount = ((Integer)parms[1]).intValue();

		connection.writeString(versionPrefix);
		connection.writeInt(fileCount);

		int parmIndex = 2;
		for (int i = 0; i < fileCount; i++)
		{
			// File name
			String name = (String)parms[parmIndex++];

			// Contents of the file
			byte[] bytes = (byte[])parms[parmIndex++];

			// CRC of the bytes of the file
			long crc = Boot.getBytesCrc(bytes);

			connection.writeString(name);
			connection.writeInt(bytes.length);
			connection.writeLong(crc);
			connection.writeBytes(bytes);
		}

		connection.flush();

		// Read the boolean for success/failure
		byte[] opResult = connection.readEncryptedBytes();
		DataInputStream resultStream = new DataInputStream(new ByteArrayInputStream(opResult));
		boolean result = resultStream.readBoolean();

		return new Boolean(result);
	}

	private static Object handleLegacyAddFiles(Object txData) throws IOException
	{
		// Number of files
		Object[] parms = (Object[])txData;
		int fileCount = ((Integer)parms[0]).intValue();

		connection.writeInt(fileCount);

		int parmIndex = 1;
		for (int i = 0; i < fileCount; i++)
		{
			// File name
			String name = (String)parms[parmIndex++];

			// Contents of the file
			byte[] bytes = (byte[])parms[parmIndex++];

			// CRC of the bytes of the file
			long crc = Boot.getBytesCrc(bytes);

			connection.writeString(name);
			connection.writeInt(bytes.length);
			connection.writeLong(crc);
			connection.writeBytes(bytes);
		}

		connection.flush();

		return new Boolean(true);
	}

	private static Object handleReadFile(Object txData) throws IOException
	{
		String fileName = (String)txData;

		connection.writeString(fileName);
		connection.flush();

		byte[] opResult = connection.readEncryptedBytes();
		DataInputStream resultStream = new DataInputStream(new ByteArrayInputStream(opResult));
		long crc = resultStream.readLong();

		// A CRC of -1 means there is no file to read
		if (crc != -1)
		{
			// The CRC is valid, so read the contents of the file from the stream
			int byteCnt = resultStream.readInt();
			byte[] fileData = new byte[byteCnt];
			resultStream.readFully(fileData);

			return fileData;
		}

		return null;	
	}

	private static Object handleFileExists(Object txData) throws IOException
	{
		String fileName = (String) txData;
		connection.writeString(fileName);
		connection.flush();
		
		byte[] opResult = connection.readEncryptedBytes();

		DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(opResult));
		boolean result = dataStream.readBoolean();

		return new Boolean(result);
	}

	private static Object handleLastModified(Object txData) throws IOException
	{
		String fileName = (String) txData;
		connection.writeString(fileName);
		connection.flush();
		
		byte[] opResult = connection.readEncryptedBytes();

		DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(opResult));
		long result = dataStream.readLong();

		return new Long(result);
	}

	private static Object handleFileSize(Object txData) throws IOException
	{
		String fileName = (String) txData;
		connection.writeString(fileName);
		connection.flush();

		byte[] opResult = connection.readEncryptedBytes();

		DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(opResult));
		long result = dataStream.readLong();

		return new Long(result);
	}
    
    private static Object handleGetString(Object txData) throws IOException
    {
        Object[] parms = (Object[]) txData;
        String version = (String) parms[0];
        Short opId = (Short) parms[1];
        
        connection.writeString(version);
        connection.writeShort(opId.shortValue());
        connection.flush();

        byte[] opResult = connection.readEncryptedBytes();

        DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(opResult));
        return dataStream.readUTF();        
    }

	private static Object handleConnect(Object txData)
		throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// Read the public key value off the wire
		// Modulus
		byte[] publicKeyValue;
		BigInteger modulus;
		byte[] exponentValue;
		BigInteger exponent;
		{
			int byteCnt = connection.readInt();
			publicKeyValue = connection.readBytes(byteCnt);
			modulus = new BigInteger(publicKeyValue);

			// Exponent
			byteCnt = connection.readInt();
			exponentValue = connection.readBytes(byteCnt);
			exponent = new BigInteger(exponentValue);
		}

		// RSA public key from the modulus and exponent
		KeyFactory keyFactory = KeyFactory.getInstance(StringTable.RSA_ALGORITHM);
		PublicKey rsaPublicKey = keyFactory.generatePublic(new RSAPublicKeySpec(modulus, exponent));

		// Create the RSA cipher and initialize it
		Cipher rsaCipher = Cipher.getInstance(StringTable.RSA_ALGORITHM);
		rsaCipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);

		// Build the handshake data: version id, session key and encrypted challenge
		ByteArrayOutputStream handshakeBytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(handshakeBytesOut);

		dataOut.writeLong(Boot.getVersionId());

		byte[] sessionKey;
		{
			// We need a session key
			SecureRandom secureRandom = new SecureRandom();

			int maxKeySize = getMaxKeySize();

			sessionKey = new byte[maxKeySize / 8];

			secureRandom.nextBytes(sessionKey);

			dataOut.writeInt(sessionKey.length);
			dataOut.write(sessionKey);

			// Allocate 16 bytes of random data to send a challenge
			byte[] challenge = new byte[16];
			secureRandom.nextBytes(challenge);

			// Create a cipher to use for this interchange
			Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, sessionKey);
			byte[] encryptedChallenge = cipher.doFinal(challenge);
			dataOut.writeInt(encryptedChallenge.length);
			dataOut.write(encryptedChallenge);

			byte[] handshakeBytes = handshakeBytesOut.toByteArray();

			// Encrypt the bytes and send them to the server
			// We expect to be limited by keysize
			int maxBlockSize = publicKeyValue.length - 1;
			maxBlockSize -= PADDING_BYTES;
			ArrayList blocks = splitBytes(handshakeBytes, maxBlockSize);
			connection.writeInt(handshakeBytesOut.size());

			for (int i=0; i<blocks.size(); i++)
			{
				byte[] blockData = (byte[])blocks.get(i);
				byte[] encryptResult = rsaCipher.doFinal(blockData);

				connection.writeInt(encryptResult.length);
				connection.writeBytes(encryptResult);
			}

			connection.flush();

			// Read the challenge result
			connection.readFully(encryptedChallenge);
			cipher = createCipher(Cipher.DECRYPT_MODE, sessionKey);
			byte[] decrypted = cipher.doFinal(encryptedChallenge);
			
			// The server's answer must decrypt to the original challenge
			if (!equalBytes(decrypted, challenge))
				throw new IOException("KeyMaster failed to match challenge");

			// We have a session key to use from now on
			connection.upgrade(sessionKey);
		}

		Boot.logWarning("Connected to KeyMaster");

		return null;
	}

	private static boolean equalBytes(byte[] blob1, byte[] blob2)
	{
		if (blob1.length != blob2.length)
			return false;

		for (int i=0; i<blob1.length; i++)
		{
			if (blob1[i] != blob2[i])
				return false;
		}

		return true;
	}

	private static ArrayList splitBytes(byte[] origBytes, int splitSize)
	{
		// Calculate the number of blocks we will create
		int totalBytes = origBytes.length;
		int blockCnt = 1 + (totalBytes / splitSize);

		// Start accumulating after the collection has been sized appropriately
		ArrayList list = new ArrayList(blockCnt);

		int idx = 0;
		int i = 0;
		for (i=0; i<blockCnt; i++)
		{
			// Bounds check
			int bytesLeft = totalBytes - idx;
			int amount = Math.min(bytesLeft, splitSize);

			byte[] block = new byte[amount];
			System.arraycopy(origBytes, idx, block, 0, amount);
			idx += amount;

			list.add(block);
		}

		return list;
	}
	
	private static Cipher createCipher(int mode, byte[] key)
	{
		try
		{
			Cipher sessionCipher = Cipher.getInstance(StringTable.SESSION_CIPHER_TRANSFORMATION);
			byte[] ivBytes = StringTable.SESSION_CIPHER_IV.getBytes();
			IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
			sessionCipher.init(mode, new SecretKeySpec(key, StringTable.SESSION_KEY_ALGORITHM), ivParameterSpec);

			return sessionCipher;
		} catch (Throwable th)
		{}

		return null;
	}
	
	private static int getMaxKeySize()
	{
		// Look up the maximum allowed key size by reflection
		Class cipherClass = Cipher.class;
		try
		{
			// Obtain the desired function from the class
			Method m = cipherClass.getDeclaredMethod(StringTable.MAX_KEY_LENGTH_METHOD, new Class[] { String.class });
			if (m != null)
			{
				// Obtain the keysize for the session cipher
				Object result = m.invoke(null, new Object[] { StringTable.SESSION_CIPHER_TRANSFORMATION });
				if (result != null && result instanceof Integer)
				{
					// Get the result, then pick a reasonable value
					int keyBits = ((Integer)result).intValue();
					keyBits = Math.max(128, Math.min(keyBits, 256));

					return keyBits;
				}
			}
		} catch (Throwable th)
		{
			Boot.logWarning("Could not determine max encryption key size");
			// Let this exception slide - we'll return the minimum of 128 bits down below.
		}

		// Push out the min keysize
		return 128;
	}
	
	private static void closeQuietly(InputStream stream)
	{
		if (stream == null)
			return;

		try
		{
			stream.close();
		} catch (Throwable th)
		{}
	}

	@Deprecated // Use deleteFile(File) instead.
	public static boolean deleteFileRecursive(File srcFile)
	{
		// The path and flag are the old KeyMaster's request; the current one takes deleteFile's.
		if (!Boot.getInstance().getUseKeyMasterOld())
			return deleteFile(srcFile);

		return Boolean.TRUE.equals(callKeyMaster(OP_DELETE_FILES, new Object[] { srcFile.getAbsolutePath(), new Boolean(true) }));
	}

	/**
	 * Deletes a file but does NOT recursively delete any subfolders. The current KeyMaster takes
	 * no such flag, so there it is deleteFile.
	 */
	@Deprecated // Use deleteFile(File) instead.
	public static boolean deleteFileSimple(File srcFile)
	{
		if (!Boot.getInstance().getUseKeyMasterOld())
			return deleteFile(srcFile);

		return Boolean.TRUE.equals(callKeyMaster(OP_DELETE_FILES, new Object[] { srcFile.getAbsolutePath(), new Boolean(false) }));
	}

	public static boolean deleteFile(File srcFile)
	{
		ArrayList fileList = new ArrayList(1);
		fileList.add(srcFile);

		return deleteFiles(fileList);
	}

	public static boolean deleteFiles(ArrayList fileList)
	{
		// Build a list of parameters, one for each file plus the version
		Object[] parms = new Object[fileList.size() + 2];
		parms[0] = VERSION_PREFIX_TO_DELETE;
		parms[1] = new Integer(fileList.size());

		for (int i=0; i<fileList.size(); i++)
		{
			// Add each filename to the parm list
			parms[i+2] = ((File)fileList.get(i)).getAbsolutePath();
		}

		return Boolean.TRUE.equals(callKeyMaster(OP_DELETE_FILES, parms));
	}
	
	public static boolean moveFile(File srcFile, File dstFile)
	{
		return moveFileInternal(srcFile, dstFile, false);
	}

	public static boolean replaceFile(File srcFile, File dstFile)
	{
		return moveFileInternal(srcFile, dstFile, true);
	}

	private static boolean moveFileInternal(File srcFile, File dstFile, boolean deleteDestination)
	{
		if (Boot.getInstance().getUseKeyMasterOld())
		{
			// The old KeyMaster expects no version prefix
			return moveFileLegacy(srcFile, dstFile, deleteDestination);
		}

		return Boolean.TRUE.equals(callKeyMaster(OP_MOVE_FILE, new Object[] {VERSION_PREFIX_TO_MOVE, srcFile.getAbsolutePath(), dstFile.getAbsolutePath(), new Boolean(deleteDestination)}));
	}

	private static boolean moveFileLegacy(File srcFile, File dstFile, boolean deleteDestination)
	{
		return Boolean.TRUE.equals(callKeyMaster(OP_MOVE_FILE, new Object[] {srcFile.getAbsolutePath(), dstFile.getAbsolutePath(), new Boolean(deleteDestination)}));
	}

	public static boolean copyFile(File srcFile, File dstFile)
	{
		// Copy from the source file into the destination file
		return Boolean.TRUE.equals(callKeyMaster(OP_COPY_FILE, new Object[] { srcFile.getAbsolutePath(), dstFile.getAbsolutePath() }));
	}

	public static boolean fileExists(File file)
	{
		return Boolean.TRUE.equals(callKeyMaster(OP_FILE_EXISTS, file.getAbsolutePath()));
	}

	public static Date getLastModified(File file)
	{
		Long result = (Long)callKeyMaster(OP_LAST_MODIFIED, file.getAbsolutePath());
		// null as for a missing file when the call failed
		if (result == null || result.longValue() == Long.MIN_VALUE)
			return null;

		return new Date(result);
	}
	
	public static boolean exportFile(File srcFile, File dstFile)
	{
        // Read the bytes for the input file
        byte[] fileBytes = KeyMasterClient.readFile(srcFile);
        if (fileBytes == null)
    		return false;

		return KeyMasterClient.addFileBytes(dstFile, fileBytes);
	}
}
