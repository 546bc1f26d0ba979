/*
 * Returns the CRC32 checksum of the string's default-charset bytes as an unsigned decimal string,
 * or an empty string if hashing throws.
 */
package abbi.io.abbisdk;

import java.util.zip.CRC32;

public class Crc32Hasher {

  public static String hash(String textToHash) {
    String hash = "";
    try {
      byte[] textToHashArrayOfBytes = textToHash.getBytes();
      CRC32 crc32 = new CRC32();
      crc32.update(textToHashArrayOfBytes);
      hash = String.valueOf(crc32.getValue());
    } catch (Exception e) {
      AbbiLog.error("Failed to Encrypt CRC32" + e.getLocalizedMessage());
    }
    return hash;
  }
}
