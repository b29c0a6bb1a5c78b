package api;

import static api.SM2SignVerify.CURVE;

import java.math.BigInteger;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;

/**
 * SM2 encryption under the key pair that both sides derive from the shared secret: the private
 * key is SM3(secret) mod n, the public key that times G. Ciphertext travels as hex.
 */
public class SM2Cryptor {
	public static String encrypt(String secret, String data) throws Exception {
		return ByteUtils.toHexString(process(secret, true, data.getBytes("UTF-8")));
	}

	public static String decrypt(String secret, String data) throws Exception {
		// Hex is decoded first. A ciphertext made under another secret fails in processBlock with
		// InvalidCipherTextException.
		return new String(process(secret, false, ByteUtils.fromHexString(data)), "UTF-8");
	}

	private static byte[] process(String secret, boolean encrypt, byte[] in) throws Exception {
		// The pair is recomputed on every call. The same secret always gives the same pair, which
		// is what lets the other side decrypt.
		SM3Digest sm3 = new SM3Digest();
		byte[] hash = new byte[sm3.getDigestSize()];
		byte[] key = secret.getBytes("UTF-8");
		sm3.update(key, 0, key.length);
		sm3.doFinal(hash, 0);
		// The hash is read as unsigned; mod n keeps d below the group order.
		BigInteger d = new BigInteger(1, hash).mod(CURVE.getN());
		SM2Engine engine = new SM2Engine();
		// Encryption needs only the public point d·G plus randomness, so repeated encryptions of
		// equal data differ.
		engine.init(encrypt, encrypt
				? new ParametersWithRandom(new ECPublicKeyParameters(CURVE.getG().multiply(d), CURVE))
				: new ECPrivateKeyParameters(d, CURVE));
		return engine.processBlock(in, 0, in.length);
	}
}
