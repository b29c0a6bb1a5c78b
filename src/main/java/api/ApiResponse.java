/*
 * A plain mutable bean that requestApi fills through its setters, one per gateway answer.
 */
package api;

import okhttp3.Headers;

/** The gateway's answer, and whether its signature checked. */
public class ApiResponse {
	private int code;
	private String body;
	private Headers headers;
	/**
	 * The plaintext of an encrypted answer; body keeps the hex ciphertext as received, as
	 * encryptedGet expects.
	 */
	private String decryptBody;
	/**
	 * False when the answer's signature does not check against the gateway key given.
	 */
	private boolean verify;

	public int getCode() { return code; }
	public void setCode(int code) { this.code = code; }
	public String getBody() { return body; }
	public void setBody(String body) { this.body = body; }
	public Headers getHeaders() { return headers; }
	public void setHeaders(Headers headers) { this.headers = headers; }
	public String getDecryptBody() { return decryptBody; }
	public void setDecryptBody(String decryptBody) { this.decryptBody = decryptBody; }
	public boolean isVerify() { return verify; }
	public void setVerify(boolean verify) { this.verify = verify; }
}
