package api;

import java.security.MessageDigest;

import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;

public class SHA1 {
	/** SHA-1 of the UTF-8 bytes, as hex. */
	public static String digest(String data) throws Exception {
		// The 20-byte hash becomes 40 hex characters.
		return ByteUtils.toHexString(MessageDigest.getInstance("SHA-1").digest(data.getBytes("UTF-8")));
	}
}
