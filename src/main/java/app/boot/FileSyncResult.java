/*
 * Describes a set of files as three parallel lists (names, CRCs and sizes) that share one index,
 * plus a timestamp array, a server version id, two server-role flags and a millis value. Instances
 * come from fromArray, from read on an object stream, or from the setters, and write emits exactly
 * the field order that read consumes. sortByFileName reorders the three lists together. isSameAs
 * compares two instances field by field and logs per-index detail for the first kind of difference
 * it finds.
 */
package app.boot;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class FileSyncResult {

   /**
    * Written first by write and read back first by read; isSameAs does not compare it.
    */
   private long millis = -1;
   /**
    * Index i of fileNames, crcs and sizes describes the same file, and crcs and sizes hold Long
    * values. write, read and sortByFileName all depend on the three lists having equal length.
    */
   private ArrayList fileNames = null;
   private ArrayList crcs = null;
   private ArrayList sizes = null;
   private long[] tss = null;
   private long serverVersionId = -1;
   private boolean asDummyServer = false;
   private boolean asOfficeServer = false;

   public long getMillis() {
      return(millis);
   }

   public void setMillis(long millis) {
      this.millis = millis;
   }

   public ArrayList getFileNames() {
      return(fileNames);
   }

   public void setFileNames(ArrayList fileNames) {
      this.fileNames = fileNames;
   }

   public ArrayList getCrcs() {
      return(crcs);
   }

   public void setCrcs(ArrayList crcs) {
      this.crcs = crcs;
   }

   public ArrayList getSizes() {
      return(sizes);
   }

   public void setSizes(ArrayList sizes) {
      this.sizes = sizes;
   }

   public long[] getTss() {
      return (tss);
   }

   public void setTss(long[] tss) {
      this.tss = tss;
   }

   public long getServerVersionId() {
      return(serverVersionId);
   }

   public void setServerVersionId(long serverVersionId) {
      this.serverVersionId = serverVersionId;
   }

   public boolean getAsDummyServer() {
      return(asDummyServer);
   }

   public void setAsDummyServer(boolean asDummyServer) {
      this.asDummyServer = asDummyServer;
   }
   
   public boolean getAsOfficeServer() {
      return(asOfficeServer);
   }

   public void setAsOfficeServer(boolean asOfficeServer) {
      this.asOfficeServer = asOfficeServer;
   }

   /**
    * Reorders the three lists into ascending file-name order while keeping each CRC and size with
    * its name. For example, names [b, a] with crcs [2, 1] become [a, b] with [1, 2]. On any
    * failure, such as lists of unequal length or a null value, it logs and returns with the fields
    * unchanged.
    */
   public void sortByFileName() {
      String fileName;
      Long crc;
      Long size;
      ArrayList sortedFileNames;
      ArrayList sortedCrcs;
      ArrayList sortedSizes;

      try {
         // Keyed by file name, so for a duplicate name the later entry's CRC and size overwrite
         // the earlier one, and both sorted copies of that name get the later values.
         final HashMap crcMap = new HashMap();
         final HashMap sizeMap = new HashMap();

         for (int i = 0; i < fileNames.size(); i++) {
            fileName = (String) (fileNames.get(i));
            crc = (Long) (crcs.get(i));
            size = (Long) (sizes.get(i));

            crcMap.put(fileName, crc);
            sizeMap.put(fileName, size);
         }

         // Sorted as a copy, so an aborted sort leaves the three lists as they were
         sortedFileNames = new ArrayList(fileNames);
         sortedCrcs = new ArrayList();
         sortedSizes = new ArrayList();

         Collections.sort(sortedFileNames);

         for (int i = 0; i < sortedFileNames.size(); i++) {
            fileName = (String) (sortedFileNames.get(i));
            crc = (Long) (crcMap.get(fileName));
            size = (Long) (sizeMap.get(fileName));

            // A null here means the original lists held a null CRC or size for this name, since
            // every sorted name came from the same keys the maps were filled with.
            if (crc == null || size == null) {
               Boot.logDetail("Error sorting FileSycnRetval, fileName: " + fileName + ", crc: " + crc + ", size: " + size);
               Boot.logDetail("ABORTING FileSyncRetval SORT");
               return;
            }

            sortedCrcs.add(crc);
            sortedSizes.add(size);
         }

         // Assigned only after every entry has resolved, so the three fields change together or
         // not at all.
         fileNames = sortedFileNames;
         crcs = sortedCrcs;
         sizes = sortedSizes;
      } catch (Throwable ex) {
         Boot.logException(ex);
         Boot.logDetail("ABORTING FileSyncRetval SORT");
      }
   }

   /**
    * Checks names, CRCs, sizes and timestamps, then the version id and both flags, in that order.
    * It logs and returns false at the first mismatch; millis is never compared, and a null other
    * gives false.
    */
   public boolean isSameAs(FileSyncResult other) {
      // Only the failing comparison fills this map, and the method returns right after it, so each
      // logged map holds one list's differences.
      HashMap diffMap = new HashMap();

      if (other == null) {
         Boot.logWarning("Other retval is null");
         return false;
      }

      ArrayList fileNames2 = other.getFileNames();

      // Differences are labelled by index here because the names themselves differ; the later
      // checks label them by this object's file names.
      if (!compareLists(fileNames, fileNames2, diffMap)) {
         Boot.logWarning("Filenames are different:");
         logDifferences(diffMap, null);
         return false;
      }

      ArrayList crcs2 = other.getCrcs();
      if (!compareLists(crcs, crcs2, diffMap)) {
         Boot.logWarning("crcs are different");
         logDifferences(diffMap, fileNames);
         return false;
      }

      ArrayList sizes2 = other.getSizes();
      if (!compareLists(sizes, sizes2, diffMap)) {
         Boot.logWarning("File sizes are different");
         logDifferences(diffMap, fileNames);
         return false;
      }

      long[] tss2 = other.getTss();
      if (!compareLongArrays(tss, tss2, diffMap)) {
         Boot.logWarning("tss is different");
         logDifferences(diffMap, fileNames);
         return false;
      }

      long serverVersionId2 = other.getServerVersionId();
      if (this.serverVersionId != serverVersionId2) {
         Boot.logWarning("serverVersionId is different");
         Boot.logWarning("This serverVersionId: " + this.serverVersionId);
         Boot.logWarning("Other serverVersionId: " + serverVersionId2);
         return false;
      }
      
      boolean asDummyServer2 = other.getAsDummyServer();
      if(this.asDummyServer != asDummyServer2) {
         Boot.logWarning("asDummyServer is different");
         Boot.logWarning("This asDummyServer: " + this.asDummyServer);
         Boot.logWarning("Other asDummyServer: " + asDummyServer2);
         return(false);
      }

      boolean asOfficeServer2 = other.getAsOfficeServer();
      if(this.asOfficeServer != asOfficeServer2) {
         Boot.logWarning("asOfficeServer is different");
         Boot.logWarning("This asOfficeServer: " + this.asOfficeServer);
         Boot.logWarning("Other asOfficeServer: " + asOfficeServer2);
         return(false);
      }

      return true;
   }

   /**
    * Logs one warning per differing index, in ascending index order. With a fileNames list each
    * line is labelled by the name at that index, otherwise by the bare index.
    */
   private void logDifferences(HashMap diffMap, ArrayList fileNames) {
      String fileName;
      ArrayList keys;
      int i, size;
      Long key;
      List values;
      Object thisValue, otherValue;
      String message;

      keys = new ArrayList(diffMap.keySet());

      // Keys are Long indices, so the natural sort gives numeric order.
      Collections.sort(keys);

      size = keys.size();

      for (i = 0; i < size; i++) {
         key = (Long) (keys.get(i));
         values = (List) (diffMap.get(key));

         thisValue = values.get(0);
         otherValue = values.get(1);

         message = "index [" + key + "]";

         if (fileNames != null) {
            fileName = (String) (fileNames.get((int) (key.longValue())));
            message = "File [" + fileName + "]";
         }

         Boot.logWarning(message + " this server [" + thisValue + "] other server [" + otherValue + "]");
      }
   }

   /**
    * Serialises in this order: millis, file count, then for each file its name as UTF with CRC and
    * size as longs, then the timestamp count and timestamps, the version id and the two flags.
    * read must consume exactly this order.
    */
   public void write(ObjectOutputStream ow) throws IOException {
      ArrayList fileNames, crcs, sizes;
      String fileName;
      long crc;
      long size;
      int fileNamesSize;
      long[] tss;
      long serverVersionId;
      
      long millis = getMillis();
      fileNames = getFileNames();
      crcs = getCrcs();
      sizes = getSizes();
      // Requires non-null lists and tss, with crcs and sizes at least as long as fileNames.
      fileNamesSize = fileNames.size();
      tss = getTss();
      serverVersionId = getServerVersionId();
      
      boolean asDummyServer = getAsDummyServer();
      boolean asOfficeServer = getAsOfficeServer();

      ow.writeLong(millis);
      ow.writeInt(fileNamesSize);

      for (int i = 0; i < fileNamesSize; i++) {
         fileName = (String) (fileNames.get(i));
         crc = ((Long) (crcs.get(i))).longValue();
         size = ((Long) (sizes.get(i))).longValue();
         ow.writeUTF(fileName);
         ow.writeLong(crc);
         ow.writeLong(size);
      }

      ow.writeInt(tss.length);

      for (int i=0; i < tss.length; i++) {
         ow.writeLong(tss[i]);
      }
      
      ow.writeLong(serverVersionId);
      
      ow.writeBoolean(asDummyServer);
      ow.writeBoolean(asOfficeServer);

      // Flushes so the whole record has been pushed to the underlying stream when this returns.
      ow.flush();
   }

   /**
    * Mirror of write: reads each field in the same order and builds a new instance through the
    * setters. A stream that ends early throws an IOException such as EOFException, and no partial
    * result is returned.
    */
   public static FileSyncResult read(ObjectInputStream or) throws IOException {
      int fileNamesSize;
      int idx;
      String fileName;
      long crc;
      long size;
      int tssSize;
      long ts;
      long serverVersionId;
      boolean asDummyServer;
      boolean asOfficeServer;

      FileSyncResult frv = new FileSyncResult();

      frv.setMillis(or.readLong());

      fileNamesSize = or.readInt();

      // Sized from the count just read, so all three lists start with room for every entry.
      ArrayList fileNamesObj = new ArrayList(fileNamesSize);
      ArrayList crcsObj = new ArrayList(fileNamesSize);
      ArrayList sizesObj = new ArrayList(fileNamesSize);

      idx = -1;

      // The pre-increment from -1 runs the body exactly fileNamesSize times, with idx running from
      // 0 to fileNamesSize - 1.
      while (++idx < fileNamesSize) {
         fileName = or.readUTF();
         fileNamesObj.add(fileName);
         crc = or.readLong();
         crcsObj.add(new Long(crc));
         size = or.readLong();
         sizesObj.add(new Long(size));
      }

      frv.setFileNames(fileNamesObj);
      frv.setCrcs(crcsObj);
      frv.setSizes(sizesObj);

      tssSize = or.readInt();

      long[] tssObj = new long[tssSize];

      idx = -1;

      while (++idx < tssSize) {
         ts = or.readLong();
         tssObj[idx] = ts;
      }

      frv.setTss(tssObj);

      serverVersionId = or.readLong();

      frv.setServerVersionId(serverVersionId);
      
      asDummyServer = or.readBoolean();
      frv.setAsDummyServer(asDummyServer);
      
      asOfficeServer = or.readBoolean();
      frv.setAsOfficeServer(asOfficeServer);

      return frv;
   }

   /**
    * Expects eight slots in fixed positions: 0 Long millis, 1 to 3 the name, CRC and size lists, 4
    * a long[] of timestamps, 5 Long version id, 6 and 7 Boolean flags. The lists and array are
    * stored as given, not copied.
    */
   public static FileSyncResult fromArray(Object[] results) {
      long millis;
      ArrayList fileNames, crcs, sizes;
      long[] tss;
      long serverVersionId;
      boolean asDummyServer;
      boolean asOfficeServer;
      
      millis = ((Long) (results[0])).longValue();
      fileNames = (ArrayList) (results[1]);
      crcs = (ArrayList) (results[2]);
      sizes = (ArrayList) (results[3]);
      tss = (long[]) (results[4]);
      serverVersionId = ((Long) (results[5])).longValue();
      asDummyServer = ((Boolean) (results[6])).booleanValue();
      asOfficeServer = ((Boolean) (results[7])).booleanValue();
      
      FileSyncResult frv = new FileSyncResult();
      
      frv.setMillis(millis);
      frv.setFileNames(fileNames);
      frv.setCrcs(crcs);
      frv.setSizes(sizes);
      frv.setTss(tss);
      frv.setServerVersionId(serverVersionId);      
      frv.setAsDummyServer(asDummyServer);
      frv.setAsOfficeServer(asOfficeServer);

      return(frv);      
   }

   /**
    * Returns list1.equals(list2). Only when that is false does it walk up to the longer length,
    * recording each differing index as a two-element list of this value and the other value, with
    * <nothing> past a list's end. For example, [1, 2] against [1, 3, 4] records 1 -> [2, 3] and 2
    * -> [<nothing>, 4].
    */
   private boolean compareLists(List list1, List list2, HashMap diffMap) {
      boolean retval = list1.equals(list2);

      if (!retval) {
         int size1 = list1.size();
         int size2 = list2.size();
         int size = Math.max(size1, size2);

         Object value1;
         Object value2;

         for (int i = 0; i < size; i++) {
            value1 = "<nothing>";
            value2 = "<nothing>";

            if (i < size1) {
               value1 = list1.get(i);
            }
            if (i < size2) {
               value2 = list2.get(i);
            }

            // The reference check skips identical objects and two nulls; a null on this side only
            // is recorded without calling equals.
            if (value1 != value2) {
               if (value1 == null || !value1.equals(value2)) {
                  ArrayList values = new ArrayList();
                  values.add(value1);
                  values.add(value2);
                  diffMap.put(Long.valueOf((long) i), values);
               }
            }
         }
      }

      return retval;
   }

   /**
    * Boxes both arrays so that comparison and difference logging reuse compareLists.
    */
   private boolean compareLongArrays(long[] array1, long[] array2, HashMap diffMap) {
      return compareLists(toLongList(array1), toLongList(array2), diffMap);
   }

   private ArrayList toLongList(long[] array) {
      ArrayList list = new ArrayList();

      for (int i=0; i < array.length; i++) {
         list.add(Long.valueOf(array[i]));
      }

      return list;
   }
}
