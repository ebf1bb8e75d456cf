/*
 * Handles a received multicast datagram. It drops packets from local addresses, optionally
 * decrypts, checks a fixed 33-byte header and a payload checksum, and records the sender as a LAN
 * address. For function byte 0, 1 or 2 it then calls Boot's sendDatagram, sendMulticast or
 * sendBroadcast with the sender and payload. The other KeyMasterConnection methods are stubs whose
 * key ids all resolve to the shared key.
 */
package app.boot;

import java.net.InetAddress;

class MulticastListener implements KeyMasterConnection {

   @Override
   public void connectTo(InetAddress inetAddress, byte[] data, int length) {
      if(Boot.debugMode) {
        Boot.logDetail("Got some sort of multicast in vanilla from "
                + PxComponentPc.getStringIp(inetAddress));
     }

     if(PxTcpClientServer.isLocalAddress(inetAddress)) {
       return;
    }

     if(Boot.getInstance().getReceiveEncryptedMulticast()) {
        // The length is taken from the still-encrypted data before decryptPacket runs; a null
        // decryption drops the packet.
        int decryptedLength = PxTcpClientServer.getDecryptedLength(data, length);
    
        byte[] decryptedData = PxTcpClientServer.decryptPacket(data, length);

        if(decryptedData == null) {
           return;
        } else {
           data = decryptedData;
           length = decryptedLength;
        }
     }

     // Header layout: byte 0 function, bytes 1-8 version id, 9-16 reserved, 17-24 address bytes,
     // 25-32 payload CRC, and the payload from 33 on. So 33 is the smallest accepted length,
     // giving an empty payload.
     if(data == null || length < 33 || length > data.length) {
        return;
     }

     byte function = data[0];
     byte[] verIdBytes = new byte[8];
     byte[] reservedBytes = new byte[8];
     byte[] ipBytes = new byte[8];
     byte[] crcArray = new byte[8];

     System.arraycopy(data,1,verIdBytes,0,8);
     System.arraycopy(data,9,reservedBytes,0,8);
     System.arraycopy(data,17,ipBytes,0,8);
     long verId = Boot.bytesToLong(verIdBytes);
     Boot.bytesToLong(ipBytes);

     if(Boot.debugMode) {
         Boot.logDetail("Got some sort of multicast from "
                 + PxComponentPc.getStringIp(inetAddress) + " with function " + function);
     }

     // Packets with a different version id are dropped silently, before the checksum is checked.
     if(verId != Boot.getVersionId()) {
         return;
     }

     System.arraycopy(data,25,crcArray,0,8);
     byte[] payload = new byte[length - 33];
     System.arraycopy(data,33,payload,0,payload.length);
     long origCrc = Boot.bytesToLong(crcArray);
     long crc = Boot.getBytesCrc(payload);

     if(origCrc != crc) {
        // A checksum mismatch is tolerated only for functions 0 and 1 with an empty payload
        int payloadLength = payload.length;
        boolean isHeartbeatAnswer = (function == 0 || function == 1) ? true : false;
        if(!(isHeartbeatAnswer && payloadLength == 0))
        {
           // Only functions 0, 1 and 2 produce a log line; other function values are dropped
           // without one.
           if(function == 0 || function == 1 || function == 2)
           {
             Boot.logDetail("Multicast checksum didn't match (ignoring multicast) - "
                   + origCrc + " vs " + crc
                   + " - Function " + function);

           }
            return;
        }
     }

     // Reached only after every check passes, so any function value registers the sender, even one
     // the switch ignores.
     PxTcpClientServer.addLanAddress(inetAddress);

     switch(function) {
        case 0: Boot.getInstance().sendDatagram(inetAddress,payload);
                break;
        case 1:  Boot.getInstance().sendMulticast(inetAddress,payload);
                break;
        case 2: Boot.getInstance().sendBroadcast(inetAddress,payload);
                break;
     }
   }

   @Override
   public void sendCommand(String command) {
   }

   @Override
   public boolean isConnected() {
      return(false);
   }

   @Override
   public byte[] encrypt(int cmdFlags, byte[] bytesToEncrypt) {
      return(bytesToEncrypt);
   }

   @Override
   public byte[] decrypt(int cmdFlags, byte[] bytesToDecrypt) {
      return(bytesToDecrypt);
   }

   @Override
   public long getKeyAesEncryptionKey(long exampleKeyId) {
      // The negated absolute value is never positive (Long.MIN_VALUE stays negative and 0 stays
      // 0), so every id handed out takes the shared-key branch of getAesEncryptionKey.
      return(-Math.abs(Boot.secureRandom.nextLong()));
   }

   @Override
   public byte[] getAesEncryptionKey(long keyId) {
      byte[] retval = null;
      
      // Positive ids have no key here and yield null.
      if(keyId <= 0) {
         retval = PxTcpClientServer.getSharedKeyBytes();
      }

      return(retval);
   }
}//end class MulticastListener
