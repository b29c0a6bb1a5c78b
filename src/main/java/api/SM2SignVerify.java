package api;

import java.math.BigInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;

/** SM2 signatures on sm2p256v1; a private key is the scalar d, a public key 04||x||y. */
public class SM2SignVerify {
	private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
	/**
	 * No cofactor is passed, so it defaults to 1, which is the cofactor of sm2p256v1.
	 */
	static final ECDomainParameters CURVE = new ECDomainParameters(X9.getCurve(), X9.getG(), X9.getN());

	/** Signs data; sm2_sign is the DER signature as hex. */
	public static SM2Sign sign(byte[] privateKey, byte[] data) throws Exception {
		// No user ID is given, so the signer uses the library's default ID in Z, and the verifier
		// must use the same default.
		SM2Signer signer = new SM2Signer();
		// The key bytes are read as an unsigned big-endian scalar.
		signer.init(true, new ECPrivateKeyParameters(new BigInteger(1, privateKey), CURVE));
		signer.update(data, 0, data.length);
		SM2Sign sign = new SM2Sign();
		sign.setSm2_sign(ByteUtils.toHexString(signer.generateSignature()));
		return sign;
	}

	/** Sets verify when the DER signature over data checks against the public key. */
	public static SM2Sign validateSign(byte[] publicKey, byte[] data, byte[] signature) {
		SM2Signer signer = new SM2Signer();
		// decodePoint throws on bytes that are not a valid encoding of a curve point.
		signer.init(false, new ECPublicKeyParameters(CURVE.getCurve().decodePoint(publicKey), CURVE));
		signer.update(data, 0, data.length);
		SM2Sign sign = new SM2Sign();
		// A malformed DER signature yields false here rather than an exception.
		sign.setVerify(signer.verifySignature(signature));
		return sign;
	}
}
