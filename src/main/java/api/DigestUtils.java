package api;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;

public class DigestUtils {
	/** HmacSHA1 of data under the secret, as hex: the signature of an unencrypted request. */
	public static String sign(String secret, String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
		// HmacSHA1 yields 20 bytes, so the signature is 40 hex characters.
		return ByteUtils.toHexString(mac.doFinal(data.getBytes("UTF-8")));
	}
}
