/*
 * Gives RSASignatureBase its constructor arguments: two entries of a small string table and an
 * empty byte array, all prepared once in the static initializer through stringToChars and
 * decryptString.
 */
package com.ibm.crypto.provider;

public final class SHA1withRSA extends RSASignatureBase {
  private static final String[] stringTable;
  
  // Decodes the string table and the algorithm name.
  static  {
    String[] arrayOfString = new String[2];
    for (int index = 0; index < arrayOfString.length; index++)
      arrayOfString[index] = decryptString(stringToChars(""));
    stringTable = arrayOfString;
    algorithmName = decryptString(stringToChars(""));
    // A zero-length array, passed as the second argument to the base constructor.
    emptyBytes = new byte[0];
  }
  
  /**
   * Assigned in the static block above; having no initializer here, the declaration keeps that
   * value.
   */
  private static String algorithmName;
  
  private static byte[] emptyBytes;
  
  public SHA1withRSA() {
    // The two table entries are passed in reverse index order, with entry 1 first.
    super(stringTable[1], emptyBytes, stringTable[0]);
  }
  
  private static char[] stringToChars(String paramString) {
    // Only a one-character input gets an extra XOR with 0x7F before decryptString, which then
    // picks its key value by index modulo 5.
    char[] arrayOfChar = paramString.toCharArray();
    if (arrayOfChar.length == 1)
      arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x7F); 
    return arrayOfChar;
  }
  
  // XORs each character with a repeating five-value key.
  private static String decryptString(char[] paramArrayOfchar) {
    char[] arrayOfChar = paramArrayOfchar;
    for (int b = 0, i = arrayOfChar.length; b < i; b++) {
      char[] arrayOfChar1 = arrayOfChar;
      int j = b;
      char c = arrayOfChar1[j];
      switch (b % 5) {
        case 0:
          arrayOfChar1[j] = (char)(c ^ 0x34);
          continue;
        case 1:
          arrayOfChar1[j] = (char)(c ^ 0x51);
          continue;
        case 2:
          arrayOfChar1[j] = (char)(c ^ 0x75);
          continue;
        case 3:
          arrayOfChar1[j] = (char)(c ^ 0x19);
          continue;
        default:
          arrayOfChar1[j] = (char)(c ^ 0x7F);
          continue;
      } 
    } 
    return (new String(arrayOfChar)).intern();
  }
}
