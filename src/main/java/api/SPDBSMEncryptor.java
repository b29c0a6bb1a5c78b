/*
 * Sends a signed, optionally encrypted HTTP call to a remote API and checks the signed reply.
 * requestApi is the entry point: it may add a timestamp and nonce, signs the body with an SM2
 * private key or with DigestUtils, encrypts it with SM2Cryptor when asked, and hands the result to
 * createRequest. createRequest picks the HTTP method and leaves the flag-driven headers to
 * getRequest. The reply is decrypted when encryption is on, and its signature header is verified
 * with the given public key. All calls share one static OkHttpClient.
 */
package api;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;

public class SPDBSMEncryptor {
	private static final String contentType = "application/json;charset=utf-8";
	private static final String charset = "UTF-8";                       // 字符集
	private static final SecureRandom RANDOM = new SecureRandom();
	// 创建OkHttpClient实例对象

	private static final OkHttpClient client = new OkHttpClient.Builder()
			.connectionPool(new ConnectionPool(500, 5l, TimeUnit.MINUTES))
			.connectTimeout(10 * 1000, TimeUnit.MILLISECONDS)
			.readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
			.build();
	/**
	 * 创建 http request
	 *
	 * @param requestMethod
	 * @param url
	 * @param data
	 * @param signature
	 * @param clientId
	 * @return
	 */
	public static Request createRequest(String requestMethod, String url, String data,
										String signature, String clientId, Boolean forbidden, long timestamp, String nonce, Boolean encryption) {
		// Stays null unless requestMethod is GET, POST or PUT in all-upper or all-lower case, so a
		// mixed-case value such as Post returns null.
		Request request = null;
		// GET
		if ("GET".equals(requestMethod) || "get".equals(requestMethod)) {
			// For GET the data goes into the query string. When encrypted it becomes the value of
			// encryptBody; otherwise it is appended raw and must already be a query string.
			if(encryption){
				url= url+"?encryptBody="+data;
			}else{
				url= url+"?"+data;
			}
			Request.Builder builder = new Request.Builder()
					.url(url)
					.get()
					.addHeader("Content-Type", contentType)
					.addHeader("X-SPDB-Client-ID", clientId)
					.addHeader("X-SPDB-SIGNATURE", signature)
					.addHeader("X-SPDB-SM", "true");

			// The common X-SPDB headers are set first; getRequest adds only the flag-dependent
			// ones and builds the request.
			request = getRequest(forbidden, timestamp, nonce, encryption, builder);
		}
		// POST
		else if ("POST".equals(requestMethod) || "post".equals(requestMethod)) {
			MediaType mediaType = MediaType.parse(contentType);
			RequestBody body = RequestBody.create(mediaType, data);
			Request.Builder builder = new Request.Builder()
					.url(url)
					.post(body)
					.addHeader("Content-Type", contentType)
					.addHeader("X-SPDB-Client-ID", clientId)
					.addHeader("X-SPDB-SIGNATURE", signature)
					.addHeader("X-SPDB-SM", "true");
			request = getRequest(forbidden, timestamp, nonce, encryption, builder);
		}
		// PUT
		else if ("PUT".equals(requestMethod) || "put".equals(requestMethod)) {
			MediaType mediaType = MediaType.parse(contentType);
			RequestBody body = RequestBody.create(mediaType, data);
			Request.Builder builder = new Request.Builder()
					.url(url)
					.put(body)
					.addHeader("Content-Type", contentType)
					.addHeader("X-SPDB-Client-ID", clientId)
					.addHeader("X-SPDB-SIGNATURE", signature)
					.addHeader("X-SPDB-SM", "true");
			request = getRequest(forbidden, timestamp, nonce, encryption, builder);
		}
		return request;
	}

	/**
	 * Adds X-SPDB-Encryption when encryption is on, and X-SPDB-Timestamp with X-SPDB-Nonce when
	 * forbidden is on. Both flags must be non-null, or unboxing throws NullPointerException.
	 */
	private static Request getRequest(Boolean forbidden, long timestamp, String nonce, Boolean encryption,
									  Request.Builder builder) {
		Request request;
		if(encryption){
			if(forbidden){
				request =builder
						.addHeader("X-SPDB-Encryption", "true")
						.addHeader("X-SPDB-Timestamp", String.valueOf(timestamp))
						.addHeader("X-SPDB-Nonce", nonce)
						.build();
			}else{
				request =builder
						.addHeader("X-SPDB-Encryption", "true")
						.build();
			}
		}else{
			if(forbidden){
				request =builder
						.addHeader("X-SPDB-Timestamp", String.valueOf(timestamp))
						.addHeader("X-SPDB-Nonce", nonce)
						.build();
			}else{
				request =builder
						.build();
			}
		}
		return request;
	}

	/**
	 * 调用后台接口
	 *
	 * @param clientId
	 * @param secret
	 * @param method
	 * @param url
	 * @param data
	 * @return
	 */
    public static ApiResponse requestApi(String clientId, String secret, String privatekey,String spdb_publicKey, String method, String url, String data, Boolean forbidden, Boolean encryption) throws Exception {
		// These stay 0 and empty unless forbidden is set, and createRequest only sends them in
		// that case.
		long timestamp = 0;
		String newBodyData =data;
		String nonce="";
        if(forbidden){
        	// (r + 0.1) * 10^8 lies in [10,000,000, 110,000,000), so num has 8 or 9 digits. For
        	// example, r = 0.5 gives 60000000 and the nonce TRANS60000000.
        	long num = Math.round((RANDOM.nextDouble()+ 0.1) * 100000000L);
        	nonce = Long.toString(num);
			if(Long.toString(num).length()==7 ){ // 7位时补足为8位
				nonce = Long.toString(num*10);
			}else if(Long.toString(num).length()==9){ // 9位时截取前8位
				// A 9-digit value such as 105432109 keeps its first 8 digits, 10543210, so the
				// nonce is TRANS plus 8 digits.
				nonce = Long.toString(num).substring(0,8);
			}
			nonce = "TRANS"+nonce;
        	timestamp = System.currentTimeMillis();
        	newBodyData =data+timestamp+nonce;
		}
        String signature="";
        if(encryption){
        	// Only the sent payload is encrypted. The signature below is still computed over the
        	// plaintext newBodyData.
        	data = SM2Cryptor.encrypt(secret,data);
			byte[] dataBytes = newBodyData.getBytes(charset);
			SM2Sign sign = SM2SignVerify.sign(ByteUtils.fromHexString(privatekey), dataBytes);
			byte[] signBytes = sign.getSm2_sign().getBytes(charset);
			signature = DatatypeConverter.printBase64Binary(signBytes);
		}else{
        	signature =DigestUtils.sign(secret, newBodyData);
		}

		ApiResponse apiResponse = new ApiResponse();
		// 创建 request
		Request request = createRequest(method, url, data, signature, clientId, forbidden,timestamp,nonce, encryption);
		Response response = client.newCall(request).execute();
		// fetch api
		apiResponse.setCode(response.code());
		// The whole body is read into memory as UTF-8 and kept raw. When encryption is on, it is
		// also decrypted with the same secret.
		String resBody=  new String(response.body().bytes(), charset);
		apiResponse.setBody(resBody);
		apiResponse.setHeaders(response.headers());
		String decryptBody=resBody;
		if(encryption){
			 decryptBody = SM2Cryptor.decrypt(secret, resBody);
			apiResponse.setDecryptBody(decryptBody);
		}
		//获取返回报文 签名后，进行验签
		if(!StringUtils.isEmpty(response.header("X-SPDB-SIGNATURE")) ){
			String sg =new String(response.header("X-SPDB-SIGNATURE").getBytes(),charset);
			String digest = SHA1.digest(decryptBody);
			byte[] bytes = digest.getBytes(charset);
			// The header is Base64 that decodes to a hex string, which becomes the raw signature
			// bytes. The message checked is the SHA1 digest text of decryptBody, which is the raw
			// body when encryption is off.
			byte[] signatureBytes = ByteUtils.fromHexString(new String(DatatypeConverter.parseBase64Binary(sg)));
			SM2Sign sm2Sign = SM2SignVerify.validateSign(ByteUtils.fromHexString(spdb_publicKey), bytes, signatureBytes);
			boolean validateSign = sm2Sign.isVerify(); //是否验签通过
			apiResponse.setVerify(validateSign);
		}
		return apiResponse;
	}
}
