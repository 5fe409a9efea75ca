/*
 * Integration tests that start the example host's Tomcat on port 18080 once per class and send
 * real HTTP requests to /demo/user, /demo/file and /upload, reading each reply as JSON. They cover
 * how query strings and form, JSON, XML, Base64 and multipart bodies become request data. They
 * also cover parameter checks and their codes, decryption of ids and RSA values, upload limits,
 * Results written to a mock response, token lookup and startup settings.
 */
package bee.cloud.service.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bee.cloud.config.BConfig;
import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.ExampleHost;
import bee.cloud.service.core.auth.Auth;
import bee.cloud.service.core.probider.DataApiImpl;
import bee.cloud.service.core.result.Results;
import bee.cloud.service.core.util.TokenUtil;
import bee.tool.Tool;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.servlet.http.Cookie;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** HttpParam, UploadRoute and Results as the example host (the engine's web entry) runs them. */
class WebRequestTest {

	static final int PORT = 18080;
	static Tomcat host;

	@BeforeAll
	static void start() throws Exception {
		host = ExampleHost.start(PORT);
	}

	@AfterAll
	static void stop() throws Exception {
		host.stop();
		host.destroy();
	}

	/**
	 * Sends a GET when body is null and a POST otherwise; headers must come as name, value pairs
	 * because HttpRequest.Builder.headers requires an even count.
	 */
	static JsonNode call(String path, String contentType, byte[] body, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + path));
		if (body != null) {
			b.POST(HttpRequest.BodyPublishers.ofByteArray(body)).header("Content-Type", contentType);
		}
		if (headers.length > 0) {
			b.headers(headers);
		}
		// Every reply is parsed as JSON, so a non-JSON body fails the calling test.
		return Tool.Json.readTree(HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	static JsonNode post(String contentType, String body, String... headers) throws Exception {
		return call("/demo/user", contentType, body.getBytes(StandardCharsets.UTF_8), headers);
	}

	static final String FORM = "application/x-www-form-urlencoded";
	static final String JSON = "application/json";

	/** Parts of {name, file name or null, content type, content}. */
	static byte[] multipart(String[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String[] p : parts) {
			String head = "--XB\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"" + (p[1] == null ? "" : "; filename=\"" + p[1] + "\"")
					+ "\r\nContent-Type: " + p[2] + "\r\n\r\n" + p[3] + "\r\n";
			out.writeBytes(head.getBytes(StandardCharsets.UTF_8));
		}
		out.writeBytes("--XB--\r\n".getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}

	/**
	 * The boundary here must match the XB that multipart writes.
	 */
	static final String MULTIPART = "multipart/form-data; boundary=XB";

	@Test
	void queryJsonValueAndUrlEncodedBody() throws Exception {
		JsonNode get = call("/demo/user?q=%7B%22a%22%3A1%7D&name=bob&nick=1%2B1", null, null, "uri", "other/x", "ip", "10.9.9.9").get("data");
		assertEquals(1, get.get("data").get("q").get("a").asInt());
		assertEquals("1+1", get.get("data").get("nick").asText());
		assertEquals("GET", get.get("method").asText());
		assertEquals("127.0.0.1", get.get("header").get("ip").asText());
		assertEquals("demo/user", get.get("header").get("uri").asText());
		// A percent-encoded UTF-8 form value decodes to 张三.
		assertEquals("张三", post(FORM, "name=%E5%BC%A0%E4%B8%89").get("data").get("data").get("name").asText());
	}

	@Test
	void jsonXmlAndBase64Bodies() throws Exception {
		JsonNode json = post(JSON, "{\"name\":\"bob\",\"user_id\":\"12\"}").get("data");
		assertEquals("12", json.get("data").get("user_id").asText());
		// The reply carries the submitted fields both under data and under original.
		assertEquals("12", json.get("original").get("user_id").asText());
		assertEquals("bob", post("application/xml", "<xml><name>bob</name></xml>").get("data").get("data").get("name").asText());
		// A body whose data field is Base64 of a JSON object is decoded into the request data.
		String data = Base64.getEncoder().encodeToString("{\"name\":\"韩梅梅\"}".getBytes(StandardCharsets.UTF_8));
		assertEquals("韩梅梅", post(JSON, "{\"data\":\"" + data + "\"}").get("data").get("data").get("name").asText());
	}

	@Test
	void apiDefinitionChecks() throws Exception {
		// No name gives 100104 and an 11-character name gives 100105. A user_id holding the letter
		// O gives 800001, and a nick containing a rejected word gives a message naming that word
		// in brackets.
		assertEquals(100104, post(FORM, "nick=x").get("code").asInt());
		assertEquals(100105, post(FORM, "name=abcdefghijk").get("code").asInt());
		assertEquals(800001, post(FORM, "name=a&user_id=12O34").get("code").asInt());
		assertTrue(post(FORM, "name=a&nick=%E5%8E%BB%E8%B5%8C%E5%8D%9A").get("message").asText().contains("[赌博]"));
	}

	@Test
	void idEncryptedWithTheTokenIsDecrypted() throws Exception {
		// An id marked with L and encrypted under token tk1 decrypts to 123 only when the cookie
		// token is tk1; any other token gives the 非法使用数据 message.
		String id = "L" + Tool.Security.encrypt("123", "tk1");
		assertEquals("123", post(FORM, "name=a&user_id=" + id, "Cookie", "token=tk1").get("data").get("data").get("user_id").asText());
		assertEquals("非法使用数据[user_id=" + id + "]!", post(FORM, "name=a&user_id=" + id, "Cookie", "token=other").get("message").asText());
	}

	@Test
	void rsaValueDecryptedWithSavedKey() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// Stores the private key under code k1. A field named with a leading $ is decrypted with
		// the key named by the rsa_key_code header, and the $ is dropped, so $name becomes name.
		TokenUtil.savePriKey("k1", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		String secret = Base64.getEncoder().encodeToString(c.doFinal("李雷".getBytes(StandardCharsets.UTF_8)));
		assertEquals("李雷", post(JSON, "{\"$name\":\"" + secret + "\"}", "rsa_key_code", "k1").get("data").get("data").get("name").asText());
		// Code k2 has no saved key, so the request ends with 100104, the code for a missing name.
		assertEquals(100104, post(JSON, "{\"$name\":\"" + secret + "\"}", "rsa_key_code", "k2").get("code").asInt());
	}

	@Test
	void multipartOctetStreamPartsThroughTomcat() throws Exception {
		// The part with a filename is listed under files with its name and its 3-byte size; the
		// part named data without a filename is parsed as JSON into data.
		JsonNode r = call("/demo/file", MULTIPART, multipart(new String[] { "doc", "a.bin", "application/octet-stream", "abc" },
				new String[] { "data", null, "application/octet-stream", "{\"name\":\"bob\"}" })).get("data");
		assertEquals("a.bin", r.get("files").get("doc").get("name").asText());
		assertEquals(3, r.get("files").get("doc").get("size").asInt());
		assertEquals("bob", r.get("data").get("name").asText());
	}

	@Test
	void uploadCountAndLimitedType() throws Exception {
		JsonNode two = call("/upload", MULTIPART, multipart(new String[] { "f1", "a.txt", "text/plain", "one" },
				new String[] { "f2", "b.txt", "text/plain", "two" })).get("data");
		// Two files are sent but only the first is listed, with its extension as type and its
		// content type.
		assertEquals(1, two.size());
		assertEquals("a.txt", two.get(0).get("name").asText());
		assertEquals("txt", two.get(0).get("type").asText());
		assertEquals("text/plain", two.get(0).get("contentType").asText());
		// An .exe upload is refused, giving an empty list rather than an error.
		assertEquals(0, call("/upload", MULTIPART, multipart(new String[] { "f1", "a.exe", "application/octet-stream", "MZ" })).get("data").size());
	}

	@Test
	void octetStreamUploadNamedAndLimited() throws Exception {
		// 12 bytes whose name comes only from the Content-Disposition filename, given first
		// unquoted and later quoted.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13 };
		JsonNode one = call("/upload", "application/octet-stream", png, "Content-Disposition", "attachment; filename=a.png").get("data");
		assertEquals("a.png", one.get(0).get("name").asText());
		assertEquals(12, one.get(0).get("size").asInt());
		assertEquals(0, call("/upload", "application/octet-stream", png, "Content-Disposition", "attachment; filename=\"a.jsp\"").get("data").size());
		// A 10-byte limit is below the 12-byte body, so the upload is refused; clearing the
		// property restores the 2097152 default checked later.
		System.setProperty("upload.max_size", "10");
		try {
			assertEquals(0, call("/upload", "application/octet-stream", png, "Content-Disposition", "attachment; filename=\"a.png\"").get("data").size());
		} finally {
			System.clearProperty("upload.max_size");
		}
	}

	@Test
	void resultsJsonJsonpWarningAndBytes() throws Exception {
		MockHttpServletResponse resp = new MockHttpServletResponse();
		Results r = new Results();
		r.setResponse(resp);
		r.succeed(Map.of("a", "[1,2]")).build();
		// The value "[1,2]" stays a string and is not parsed into an array.
		assertEquals("{\"data\":{\"a\":\"[1,2]\"},\"status\":200}", resp.getContentAsString());
		// A callback like ns.cb_1 wraps the JSON as JSONP, while "a(b" is not taken as a callback
		// and plain JSON is written; warning gives status 303.
		for (String[] cb : new String[][] { { "ns.cb_1", "ns.cb_1({\"message\":\"注意\",\"status\":303})" }, { "a(b", "{\"message\":\"注意\",\"status\":303}" } }) {
			resp = new MockHttpServletResponse();
			r = new Results();
			r.setResponse(resp);
			r.setCallback(cb[0]);
			r.warning("注意").build();
			assertEquals(cb[1], resp.getContentAsString());
		}
		resp = new MockHttpServletResponse();
		r = new Results();
		r.setResponse(resp);
		// build with bytes writes them raw, together with the headers added before.
		r.addHeader("X-File", "a").setContentType("application/octet-stream").build(new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, resp.getContentAsByteArray());
		assertEquals("a", resp.getHeader("X-File"));
	}

	@Test
	void tokenFromCookieElseHeader() {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/demo/user");
		req.setCookies(new Cookie("token", "c1"));
		req.addHeader("token", "h1");
		// When both are present, the token cookie wins over the token header; the header is used
		// only when there is no cookie.
		assertEquals("c1", new HCookie(new MockHttpServletResponse(), req).getToken());
		assertEquals("c1", new Auth(new HttpParam(req)).getToken());
		MockHttpServletRequest headerOnly = new MockHttpServletRequest("GET", "/demo/user");
		headerOnly.addHeader("token", "h1");
		assertEquals("h1", new Auth(new HttpParam(headerOnly)).getToken());
	}

	@Test
	void startupSettingsAndDataApi() {
		// 2097152 is 2 × 1024 × 1024 bytes, the upload size limit in force after startup.
		assertEquals(2097152, BConfig.asInt("upload.max_size", 0));
		RequestParam rp = new RequestParam();
		rp.put("name", "bob");
		// The result echoes the sqlmapId and the parameters it was given, with params returned as
		// a JSON node.
		Results r = new DataApiImpl().execute(new PathCommand("user", "query", new DBE.Param("user", "query", rp)));
		assertEquals("user", r.get("sqlmapId"));
		assertEquals("bob", ((JsonNode) r.get("params")).get("name").asText());
	}
}
