/*
 * Holds a byte array together with its size before compression and a flag saying whether the bytes
 * are compressed.
 */
package app.boot;

class CompressedData {

   private int uncompressedSize = -1;
   private byte[] data = null;
   /**
    * Starts true, and the constructor leaves it that way; a holder of raw bytes must call
    * setIsCompressed(false).
    */
   private boolean isCompressed = true;

   public CompressedData(int uncompressedSize, byte[] data) {
      this.uncompressedSize = uncompressedSize;
      this.data = data;
   }

   public int getUncompressedSize() {
      return uncompressedSize;
   }

   public void setUncompressedSize(int uncompressedSize) {
      this.uncompressedSize = uncompressedSize;
   }

   public byte[] getData() {
      return data;
   }

   public void setData(byte[] data) {
      this.data = data;
   }

   public boolean getIsCompressed() {
      return isCompressed;
   }

   public void setIsCompressed(boolean isCompressed) {
      this.isCompressed = isCompressed;
   }
}
