/*
 * Serves one handler for every path: it reads GET data from the query and other methods' data from
 * the body, decrypts it when X-SPDB-Encryption is true, checks the signature over data plus
 * timestamp and nonce, and echoes the data signed, or 401.
 */
package api;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.xml.bind.DatatypeConverter;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import okio.Okio;

import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;

/**
 * Stand-in for the remote API gateway: checks a request's signature, echoes its data (401 when the
 * signature fails), encrypted when the request was, and signs the answer.
 */
public class GatewayStub {
	static final String SECRET = "demo-secret";
	static final String CLIENT_PUBLIC_KEY = "0419a8d7936b30bb52a6fe951f970378cf115f222861a31aa65c21c9edd42101c2f384ab27a97d0b1edecae946169b5a230091ec298b5df0f6b1e7e9174747f9b1";
	private static final String PRIVATE_KEY = "60bd62f8b091ec5e450210e08f4ac12fb162bd868e38cfb93e86935fff19df97";

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	}

	/** Starts serving on localhost at port (0 takes a free one). */
	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", GatewayStub::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			Headers headers = exchange.getRequestHeaders();
			boolean encrypted = "true".equals(headers.getFirst("X-SPDB-Encryption"));
			String data = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getQuery()
					: Okio.buffer(Okio.source(exchange.getRequestBody())).readUtf8();
			if (encrypted) {
				data = SM2Cryptor.decrypt(SECRET, data.replaceFirst("^encryptBody=", ""));
			}
			String text = data;
			for (String name : new String[] {"X-SPDB-Timestamp", "X-SPDB-Nonce"}) {
				text += headers.containsKey(name) ? headers.getFirst(name) : "";
			}
			String signature = headers.getFirst("X-SPDB-SIGNATURE");
			boolean ok = encrypted
					? SM2SignVerify.validateSign(ByteUtils.fromHexString(CLIENT_PUBLIC_KEY), text.getBytes("UTF-8"),
							ByteUtils.fromHexString(new String(DatatypeConverter.parseBase64Binary(signature)))).isVerify()
					: DigestUtils.sign(SECRET, text).equals(signature);
			String answer = ok ? data : "signature check failed";
			String sign = SM2SignVerify.sign(ByteUtils.fromHexString(PRIVATE_KEY), SHA1.digest(answer).getBytes("UTF-8")).getSm2_sign();
			exchange.getResponseHeaders().add("X-SPDB-SIGNATURE", DatatypeConverter.printBase64Binary(sign.getBytes("UTF-8")));
			byte[] body = (encrypted ? SM2Cryptor.encrypt(SECRET, answer) : answer).getBytes("UTF-8");
			exchange.sendResponseHeaders(ok ? 200 : 401, body.length);
			exchange.getResponseBody().write(body);
		} catch (Exception e) { // a request it cannot read
			exchange.sendResponseHeaders(400, -1);
		}
		exchange.close();
	}
}
