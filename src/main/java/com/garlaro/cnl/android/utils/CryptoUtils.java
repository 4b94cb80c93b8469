package com.garlaro.cnl.android.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing helpers. The md5 digests name cache files and derive key bytes, so the format
 * (32 lowercase hex characters) must stay fixed.
 */
public class CryptoUtils
{
   /**
    * Lowercase digits: the 32-character lowercase hex form names cache files and derives key
    * bytes, so it must not change.
    */
   private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

   /** md5 of the string's bytes in the default charset, as 32 lowercase hex characters. */
   public static String md5(String s)
   {
      return md5(s.getBytes());
   }

   /** md5 of the data, as 32 lowercase hex characters. */
   public static String md5(byte[] data)
   {
      try
      {
         byte[] digest = MessageDigest.getInstance("MD5").digest(data);
         char[] hex = new char[digest.length * 2];
         for (int i = 0; i < digest.length; i++)
         {
            // The mask is needed because a byte shift keeps its sign; for byte 0xa5 (-91), >> 4
            // gives -6, and & 0x0f gives 10, which is 'a'.
            hex[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
         }
         return new String(hex);
      }
      catch (NoSuchAlgorithmException e)
      {
         // Every Java platform must supply MD5, so this is not expected at run time.
         throw new IllegalStateException(e);
      }
   }
}
