/*
 * Hashes a string with SHA-1 and returns the digest as lowercase hex, 40 characters for its 20
 * bytes, or null if the algorithm is unavailable.
 */
package com.evtevex.android.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {
	public static String ecnode(String original) {
		MessageDigest sha = null;
		try {
			sha = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
			// getBytes uses the platform default charset; a null argument throws
			// NullPointerException.
			sha.update(original.getBytes());
			byte[] byteData = sha.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			}

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// toHexString drops leading zeros, so byte 0x0a gives "a" and is padded to "0a"
				// below.
				String hex = Integer.toHexString(0xff & byteData[i]);
				if (hex.length() == 1) hexString.append('0');
				hexString.append(hex);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}
}
