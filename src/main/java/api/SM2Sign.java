package api;

/** Result of SM2SignVerify: the signature as hex, or whether a signature checked. */
public class SM2Sign {
	/**
	 * Each result carries one field only: sign fills sm2_sign and validateSign fills verify.
	 */
	private String sm2_sign;
	private boolean verify;

	public String getSm2_sign() { return sm2_sign; }
	public void setSm2_sign(String sm2_sign) { this.sm2_sign = sm2_sign; }
	public boolean isVerify() { return verify; }
	public void setVerify(boolean verify) { this.verify = verify; }
}
