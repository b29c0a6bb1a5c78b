/*
 * Tests SPDBSMEncryptor in two ways for the whole class. createRequest is checked offline for
 * where data and headers go. requestApi calls run against a GatewayStub on a free local port,
 * covering a digest-signed POST, an encrypted GET, a wrong secret or key, and a bad ciphertext.
 */
package api;

import static org.junit.Assert.*;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import okhttp3.Request;
import okio.Buffer;

public class SPDBSMEncryptorTest {
	private static HttpServer gateway;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the stub take any free port, which is read back to build url; every call
		// test needs this server running.
		gateway = GatewayStub.start(0);
		url = "http://localhost:" + gateway.getAddress().getPort() + "/api";
	}

	@AfterClass
	public static void stop() {
		gateway.stop(0);
	}

	private static Request create(String method, boolean forbidden, boolean encryption) {
		// Fixes data x=1, timestamp 5 and nonce TRANS1, so the asserts below can look for those
		// exact values.
		return SPDBSMEncryptor.createRequest(method, "http://h/a", "x=1", "s", "c", forbidden, 5, "TRANS1", encryption);
	}

	@Test
	public void createRequestPlacesDataAndHeaders() throws Exception {
		assertEquals("x=1", create("GET", false, false).url().query());
		// Lower-case get still builds a GET; with encryption the data is only prefixed as
		// encryptBody=, not changed. With forbidden false no nonce header is sent.
		Request get = create("get", false, true);
		assertEquals("encryptBody=x=1", get.url().query());
		assertEquals("true", get.header("X-SPDB-Encryption"));
		assertNull(get.header("X-SPDB-Nonce"));
		Request post = create("POST", true, false);
		Buffer body = new Buffer();
		post.body().writeTo(body);
		assertEquals("x=1", body.readUtf8());
		assertEquals("5", post.header("X-SPDB-Timestamp"));
		assertEquals("TRANS1", post.header("X-SPDB-Nonce"));
		assertNull(post.header("X-SPDB-Encryption"));
		// Method names match case-insensitively, and an unsupported one such as DELETE gives null,
		// not a request.
		assertEquals("PUT", create("put", false, false).method());
		assertNull(create("DELETE", false, false));
	}

	private static ApiResponse call(String secret, String gatewayKey, String method, boolean encryption) throws Exception {
		// The stub echoes the data a=1 back, so each test can compare the answer with it.
		return SPDBSMEncryptor.requestApi("demo", secret, Example.PRIVATE_KEY, gatewayKey, method, url, "a=1", true, encryption);
	}

	@Test
	public void digestSignedPost() throws Exception {
		ApiResponse response = call(Example.SECRET, Example.GATEWAY_PUBLIC_KEY, "POST", false);
		assertEquals(200, response.getCode());
		assertEquals("a=1", response.getBody());
		assertTrue(response.isVerify());
	}

	@Test
	public void encryptedGet() throws Exception {
		ApiResponse response = call(Example.SECRET, Example.GATEWAY_PUBLIC_KEY, "GET", true);
		assertEquals(200, response.getCode());
		// The raw body is hex ciphertext, so only the decrypted body equals the data sent.
		assertNotEquals("a=1", response.getBody());
		assertEquals("a=1", response.getDecryptBody());
		assertTrue(response.isVerify());
	}

	@Test
	public void wrongKeysFail() throws Exception {
		assertEquals(401, call("other", Example.GATEWAY_PUBLIC_KEY, "POST", false).getCode());
		// This key did not sign the answer, so the check fails even though the call itself
		// succeeds.
		assertFalse(call(Example.SECRET, GatewayStub.CLIENT_PUBLIC_KEY, "POST", false).isVerify());
		// Malformed signature bytes yield verify false instead of an exception.
		assertFalse(SM2SignVerify.validateSign(ByteUtils.fromHexString(Example.GATEWAY_PUBLIC_KEY), new byte[1], new byte[3]).isVerify());
	}

	@Test(expected = InvalidCipherTextException.class)
	public void decryptWithWrongSecretThrows() throws Exception {
		// The SM3-derived key differs, so SM2Engine rejects the ciphertext on decryption.
		SM2Cryptor.decrypt("other", SM2Cryptor.encrypt(Example.SECRET, "a=1"));
	}
}
