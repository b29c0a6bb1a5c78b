/*
 * Makes two gateway calls with the same keys through SPDBSMEncryptor.requestApi: a POST with a
 * plain JSON body, then a GET whose query data is sent SM2-encrypted. It prints each status, body
 * and signature result.
 */
package api;

/** Calls the gateway at args[0] (default the stand-in) once digest-signed, once SM2-encrypted. */
public class Example {
	/**
	 * Must match the gateway's secret; with any other secret the request's HMAC fails and the call
	 * gets 401, as wrongKeysFail shows.
	 */
	static final String SECRET = "demo-secret";
	static final String PRIVATE_KEY = "135615147bf902594319802f00db9e72ce2e0f506f613d22f1e26f15c2cd9434";
	static final String GATEWAY_PUBLIC_KEY = "04eadaf45f39c697dca2b68e8f5d275dda80c1ae90c73d0eed2992ed96c0ba8ad1d8878f005ab1a95ae058a045cf4d9afe8101776c8bc713237cace35e9d6ec045";

	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : "http://localhost:8080/api";
		ApiResponse digest = SPDBSMEncryptor.requestApi("demo", SECRET, PRIVATE_KEY, GATEWAY_PUBLIC_KEY, "POST", url, "{\"amount\":1}", true, false);
		System.out.println(digest.getCode() + " " + digest.getBody() + " verify=" + digest.isVerify());
		// For GET the data travels in the query, so an encrypted call sends it as
		// encryptBody=<hex> instead of amount=1.
		ApiResponse sm2 = SPDBSMEncryptor.requestApi("demo", SECRET, PRIVATE_KEY, GATEWAY_PUBLIC_KEY, "GET", url, "amount=1", true, true);
		System.out.println(sm2.getCode() + " " + sm2.getDecryptBody() + " verify=" + sm2.isVerify());
	}
}
