package com.garlaro.android.ease.data;

/**
 * Base64 coding for the data layer; the flags are those of {@link android.util.Base64} (0 = DEFAULT).
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Malformed input makes the platform decoder throw IllegalArgumentException.
	 */
	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}

	public static String encodeToString(byte[] input, int flags) {
		return android.util.Base64.encodeToString(input, flags);
	}
}
