/*
 * Turns one servlet request into a RequestParam. The constructor tags it with a random
 * request_sign, then init gathers the client IP, decoded path, method, headers, cookies, query
 * values and body, in that order. Header, query, form and JSON/XML _id values pass through
 * checkParam(name, value), which decrypts encrypted IDs, enforces ID lengths and rejects sensitive
 * words, keeping raw values in the original map. The body is read as parts, JSON, XML or a
 * URL-encoded form, depending on its type and shape. A final checkParam() validates against the
 * endpoint definition found by method and uri, decrypting $-prefixed fields and enforcing required
 * and length rules.
 */
package bee.cloud.service.core;

import bee.cloud.config.BConfig;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.RmiData;
import bee.cloud.engine.config.HttpMethods;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.service.core.util.TokenUtil;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.file.FileItem;
import bee.tool.string.Format;
import bee.tool.string.RSA;

import cn.hutool.dfa.FoundWord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class HttpParam {

	/**
	 * Matches a JSON string pair whose key ends in _id, allowing one optional space or plus after
	 * the colon; for "user_id": "abc", group 1 is user_id and group 2 is abc.
	 */
	private static Pattern patternIdParam = Pattern.compile("\"([^\"]*?_id)\":[\\s+]?\"([\\s\\S]*?)\"");
	private HttpServletRequest request;
	private RequestParam rparam = new RequestParam();

	public HttpParam(HttpServletRequest request) {
		this.request = request;
		// A fresh UUID per request, set before init so the header loop, which only adds absent
		// names, cannot replace it with a client-sent request_sign.
		rparam.header.put("request_sign", Tool.getUUID());
		init();
	}

	public RequestParam getRParam() {
		return rparam;
	}

	private void init() {
		rparam.header.put("x-forwarded-for", getIpAddr());
		rparam.header.put("ip", rparam.header.get("x-forwarded-for").split(",")[0]);
		// The uri header must exist before any checkParam call, because toParam resolves parameter
		// definitions through getUri.
		rparam.header.put("uri", getURI());
		rparam.setMethod(request.getMethod());

		Enumeration<String> headers = request.getHeaderNames();
		String name, value;
		while (headers != null && headers.hasMoreElements()) {
			name = headers.nextElement();
			value = request.getHeader(name);
			if (rparam.header.get(name) == null) {
				// Header values pass through the same ID decryption and sensitive-word checks as
				// parameters.
				rparam.header.put(name, checkParam(name, value));
			}
		}
		// These are set after the loop, so they always replace any client Host header; host holds
		// the server name without the port.
		rparam.header.put("host", request.getServerName());
		rparam.header.put("port", request.getServerPort() + "");

		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				name = cookie.getName();
				value = cookie.getValue();
				rparam.cookie.put(name, value);
			}
		}

		// Query values shaped like a JSON object or array are stored as parsed nodes; if parsing
		// yields null, the untrimmed raw string is stored instead.
		Map<String, String> queryParams = getQueryParams();
		for (Map.Entry<String, String> e : queryParams.entrySet()) {
			value = e.getValue().trim();
			if (value.startsWith("{") && value.endsWith("}")) {
				JsonNode json = Tool.Json.readTree(value);
				if (json != null) {
					rparam.put(e.getKey(), json);
				} else {
					rparam.put(e.getKey(), e.getValue());
				}
			} else if (value.startsWith("[") && value.endsWith("]")) {
				JsonNode json = Tool.Json.readTree(value);
				if (json != null) {
					rparam.put(e.getKey(), json);
				} else {
					rparam.put(e.getKey(), e.getValue());
				}
			} else {
				rparam.put(e.getKey(), e.getValue());
			}
		}
		// The body is merged after the query parameters, and a _method field from either source is
		// copied into the method header.
		initFormParam();
		if (rparam.has("_method")) {
			rparam.header.put("method", rparam.asText("_method"));
		}
		// This runs last because it reads the method, uri, cookies and the merged body.
		checkParam();
	}

	private void checkParam() {
		// The key code for RSA-decrypting "$name" fields is looked up in the cookie, header and
		// parameters through toSingle.
		String code = Tool.Value.toSingle(rparam.cookie.get("rsa_key_code"), rparam.header.get("rsa_key_code"), rparam.asText("rsa_key_code"));

		String method = rparam.getMethod();
		String uri = rparam.getUri();
		// Endpoint definitions are keyed as "METHOD:uri"; a request with no definition or no
		// parameter list skips validation, as does an import URI.
		QApi.HApi api = QApi.getApi(method + ":" + uri);
		if (api == null) {
			return;
		}
		Map<String, HttpMethods.Param> params = api.getParams();
		if (params == null) {
			return;
		}

		if (uri.endsWith("/@import")) {
			return;
		}

		// For an array body, only the first element is decrypted and validated.
		RequestParam rp = rparam.isArray() ? rparam.get(0) : rparam;
		// Plain URI endpoints, or those with no object, get the strict required rule below;
		// table-backed endpoints get a relaxed one.
		boolean isUserUri = api.getObject() == null || api.getObject() instanceof QApi.QUri;
		params.forEach((k, v) -> {
			// When a key code is present and the request also sends "$k", the private key decrypts
			// it into k; an unknown or expired code fails with 100104.
			if (Tool.Format.noEmptys(code)) {
				String eval = rp.asText("$" + k);
				if (Tool.Format.noEmpty(eval)) {
					RSA.PriKey priKey = TokenUtil.getPriKey(code);
					if (priKey == null) {
						throw new BeeException("密钥错误或已失效，请重新获取密钥再试！", new Object[] { k }).setCode(100104);
					}
					String oval = priKey.decrypt(eval);
					if (Tool.Format.noEmpty(oval)) {
						rp.put(k, oval);
					}
				}
			}
			// A required but empty value always fails for URI endpoints. For a QTable it fails
			// only on POST with no default, or on DELETE for a primary key; other
			// required-but-empty table cases pass without further checks.
			if (isUserUri && v.required && rp.isEmpty(k)) {
				throw new BeeException("参数【{}】不能为空！", new Object[] { k }).setCode(100104);
			} else if (api.getObject() instanceof QTable && v.required && rp.isEmpty(k)) {
				if (Tool.Format.isEmpty(v.defval) && "post".equalsIgnoreCase(rparam.getMethod())) {
					throw new BeeException("参数【{}】不能为空！", new Object[] { k }).setCode(100104);
				} else {
					if (v.pk && "delete".equalsIgnoreCase(rparam.getMethod())) {
						throw new BeeException("参数【{}】不能为空！", new Object[] { k }).setCode(100104);
					}
				}
			} else {
				// Length is enforced only for CHARACTER parameters with a positive length; a
				// return inside the lambda ends only the current key.
				if (v.length > 0 && QEnum.QType.CHARACTER.equals(v.type)) {
					String value = rp.asText(k, "");
					// Keys, unique fields and *_id names may hold comma lists, so each trimmed
					// piece is checked alone: with length 10, "abc,defghijklmn" fails on its
					// 11-character second piece.
					if (v.pk) {
						for (String a : value.split(",")) {
							if (a.trim().length() > v.length) {
								throw new BeeException("参数【{}】值允许最大长度为[{}]，当前数据[{}]长度为[{}]！", new Object[] { k, v.length, a, a.trim().length() }).setCode(100105);
							}
						}
						return;
					} else if (v.uk || v.name.endsWith("_id")) {
						for (String a : value.split(",")) {
							if (a.trim().length() > v.length) {
								throw new BeeException("参数【{}】值允许最大长度为[{}]，当前数据[{}]长度为[{}]！", new Object[] { k, v.length, a, a.trim().length() }).setCode(100105);
							}
						}
						return;
					}
					if (value.length() > v.length) {
						// 超长的值可能是以token加密的数据，尝试解密
						if (v.length == 32 && value.indexOf("L") >= 0 && (value.length() - 1) % 16 == 0) {
							String token = Tool.Value.toSingle(rparam.cookie.get("token"), rparam.header.get("token"));
							String ov = Tool.Security.decrypt(value, token);
							if (ov != null) {
								rp.put(k, ov);
								return;
							}
						}
						throw new BeeException("参数【{}】值允许最大长度为[{}]，当前数据[{}]长度为[{}]！", new Object[] { k, v.length, value, value.length() }).setCode(100105);
					}
				}
			}
		});
	}

	private String getURI() {
		String contextPath = request.getContextPath();
		String uri = request.getRequestURI();
		// Strips the context path and its slash: context /app and URI /app/user/list give
		// user/list, and for the root context only the leading slash goes. Math.min keeps
		// substring in range when the URI is no longer than that.
		uri = uri.substring(Math.min(contextPath.length() + 1, uri.length()));
		// Decoded with the request encoding, or UTF-8 if none is set; curly single quotes then
		// become ASCII apostrophes.
		uri = Tool.urlDecode(uri, Tool.Value.toSingle(request.getCharacterEncoding(), "UTF-8"));
		return uri.replace("’", "'").replace("‘", "'");
	}

	private String encodeIDS(String str) {
		// The matcher scans the unmodified input. Each _id pair's raw value is kept in original
		// and then checked or decrypted, and replace swaps every occurrence of that quoted value
		// in the text, not only the matched pair.
		Matcher matcher = patternIdParam.matcher(str);
		while (matcher.find()) {
			String name = matcher.group(1);
			String id = matcher.group(2);
			rparam.original.put(name, id);
			String tmpId = checkParam(name, id);
			str = str.replace("\"" + id + "\"", "\"" + tmpId + "\"");
		}
		return str;
	}

	private void initFormParam() {
		try {
			// Multipart or octet-stream bodies with a positive length are read as parts; any other
			// body is read as text below.
			if (request.getContentType() != null && (request.getContentType().indexOf("multipart") >= 0 || "application/octet-stream".equals(request.getContentType())) && request.getContentLength() > 0) {
				Collection<Part> parts = request.getParts();
				parts.forEach(part -> {
					try {
						long size = part.getSize();
						// Only non-empty parts typed application/octet-stream are used.
						if (size == 0) {
							return;
						}
						String contentType = part.getContentType();
						if (!"application/octet-stream".equals(contentType)) {
							return;
						}
						// The file name comes by reflection from the part's internal fileItem. A
						// named part is copied to a temp file and added under the part name, while
						// an unnamed part whose field is data is loaded as RmiData.
						Object upFileItem = Tool.getDeclaredField(part, "fileItem");
						Object fileName = Tool.callMethod(upFileItem, "getName");
						if (fileName != null) {
							InputStream is = part.getInputStream();
							String name = part.getName();
							FileItem fileItem = new FileItem();
							fileItem.setName(fileName.toString());
							fileItem.setSize(size);
							fileItem.setContentType(contentType);
							File _file = File.createTempFile("_temp", ".tmp");
							Tool.FileOperate.write(_file, is);
							fileItem.setFile(_file);
							rparam.addFileItem(name, fileItem);
						} else {
							Object fieldName = Tool.getDeclaredField(upFileItem, "fieldName");
							if ("data".equals(fieldName)) {
								RmiData rd = new RmiData();
								rd.setData(Tool.inputStream2Byte(part.getInputStream()));
								rparam.init(rd);
							}
						}
					} catch (IOException e) {
						throw new BeeException(e);
					}
				});
			} else {
				String s = getBodyData();
				if (Format.isEmpty(s)) {
					return;
				} else if (s.startsWith("{") && s.endsWith("}")) {
					// For JSON objects, _id values are processed first. A data field that decodes
					// from base64 makes the body RmiData; otherwise the fields are merged.
					String tmp = encodeIDS(s);
					JsonNode jn = Format.strToJson(tmp);
					if (jn.has("data")) {
						byte[] bytes = Tool.base64ToBytes(jn.get("data").asText());
						if (bytes != null) {
							RmiData rd = new RmiData();
							rd.setData(bytes);
							rparam.init(rd);
						} else {
							rparam.putAll(jn);
						}
					} else if ("bee-feign".equals(rparam.header.get("x-forwarded-sign"))) {
						RmiData rd = new RmiData();
						rd.setData(s.getBytes());
						rparam.init(rd);
					} else {
						rparam.putAll(jn);
					}
				} else if (s.startsWith("[") && s.endsWith("]")) {
					String tmp = encodeIDS(s);
					JsonNode jn = Format.strToJson(tmp);
					rparam.putAll(jn);
				} else if (s.startsWith("<xml>")) {
					XmlMapper xml = new XmlMapper();
					JsonNode jn = xml.readValue(s, JsonNode.class);
					s = jn.toString();
					String tmp = encodeIDS(s);
					if (s.length() != tmp.length()) {
						jn = Format.strToJson(tmp);
					}
					rparam.putAll(jn);
				} else {
					// Any other body is treated as a URL-encoded form, and each raw value is
					// recorded in original before checkParam rewrites it.
					Map<String, String> params = strToMap(s, request.getCharacterEncoding());
					for (Map.Entry<String, String> entry : params.entrySet()) {
						String name = entry.getKey();
						String value = entry.getValue();
						rparam.original.put(name, value);
						entry.setValue(checkParam(name, value));
					}
					rparam.putAll(params);
					params.clear();
				}
			}
		} catch (Exception e) {
			// Every failure is logged; a BeeException passes through unchanged and anything else
			// is wrapped.
			Tool.Log.error(e);
			if (e instanceof BeeException) {
				throw (BeeException)e;
			} else {
				throw new BeeException(e);
			}
		}
	}

	public String getUri() {
		return getHeader("uri");
	}

	public String getIpAddr() {
		// Tries the forwarding headers in order, treating an empty value or "unknown" as absent,
		// and falls back to the socket address; a forwarded list is returned whole.
		String ip = request.getHeader("x-forwarded-for");
		if (Format.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("Proxy-Client-IP");
		}
		if (Format.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("WL-Proxy-Client-IP");
		}
		if (Format.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("X-Real-IP");
		}
		if (Format.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getRemoteAddr();
		}
		return ip;
	}

	/**
	 * 字符串转换成Map
	 *
	 * @param param
	 *            String
	 * @param enc
	 *            String
	 */
	private Map<String, String> strToMap(String param, String enc) {
		// Splits on & and =. A pair with no = maps to null, repeated keys are comma-joined, and
		// only the text between the first and second = is kept: "a=1&a=2&t=x=y" gives a="1,2" and
		// t="x". Keys are not URL-decoded.
		Map<String, String> params = new HashMap<String, String>();
		String[] pars = param.split("&");
		for (String par : pars) {
			String[] val = par.split("=");
			String value = val.length == 1 ? null : Tool.urlDecode(val[1], enc);
			params.put(val[0], params.containsKey(val[0]) ? params.get(val[0]) + "," + value : value);
		}
		return params;
	}

	private String getBodyData() {
		try {
			StringBuffer sb = new StringBuffer();
			InputStream is = request.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, Tool.Value.toSingle(request.getCharacterEncoding(), "UTF-8"));
			BufferedReader br = new BufferedReader(isr);
			String s = "";
			// readLine drops line breaks, so a multi-line body is joined into one line.
			while ((s = br.readLine()) != null) {
				sb.append(s);
			}
			return sb.toString();
		} catch (Exception e) {
			throw new BeeException(e);
		}
	}

	/**
	 * 解密并校验ID类参数，检查字符参数中的敏感词
	 *
	 * @param name
	 * @param value
	 */
	private String checkParam(String name, String value) {
		// Empty values are returned unchanged.
		if (Format.isEmpty(value)) {
			return value;
		}
		HttpMethods.Param param = toParam(name);
		// && binds tighter than ||, so a value is ID-like when the name is longer than three
		// characters and ends in _id, or when its definition is a primary key; comma lists are
		// checked element by element.
		if (name.length() > 3 && name.endsWith("_id") || param != null && param.pk) {
			Set<String> set = Format.strToSet(value);
			// An id containing O must be a 49-character encrypted long; one containing L must have
			// length 16n+1 and decrypt with the request token. Each id is replaced in place by its
			// plaintext, and any failure rejects the request.
			if (value.indexOf("O") >= 0) {
				for (String id : set) {
					if (49 != id.length()) {
						throw new BeeException(800001);
					}
					value = value.replace(id, Tool.Security.decryptLong(id) + "");
				}
			} else if (value.indexOf("L") >= 0) {
				for (String id : set) {
					if ((id.length() - 1) % 16 != 0) {
						throw new BeeException(800001);
					}
					String token = Tool.Value.toSingle(rparam.cookie.get("token"), rparam.header.get("token"));
					String ov = Tool.Security.decrypt(id, token);
					if (ov == null) {
						throw new BeeException("非法使用数据[{}={}]!", new Object[] { name, id });
					}
					value = value.replace(id, ov);
				}
			} else if (param != null && QEnum.QType.CHARACTER.equals(param.type)) {
				for (String id : set) {
					if (id.trim().length() < param.length) {
						continue;
					} else if (BConfig.OutConst.isEncryptPK(name)) {
						throw new BeeException(800001);
					} else if (id.trim().length() > param.length) {
						throw new BeeException("数据[{}]长度超过最大长度[{}]!", new Object[] { id, param.length });
					}
				}
			} else if (param != null && param.type != null && param.type.isNumber() && Tool.Format.strToLong(value) < 0) {
				return value;
			}
		} else if (param != null && param.type.isCharacter()) {
			FoundWord word = Tool.SensitiveWords.word.matchWord(value);
			if (word != null) {
				throw new BeeException("请求数据中包含有敏感词汇[{}]，请处理后再提交。", new Object[] { word.getFoundWord() });
			}
		}
		return value;
	}

	public String getParam(String key) {
		return rparam.asText(key);
	}

	public Map<String, String> getQueryParams() {
		// Records each raw value in original before checking it; init calls this once, and any
		// later call records the values again.
		Map<String, String> map = new HashMap<String, String>();
		Enumeration<String> names = request.getParameterNames();
		String name, value;
		while (names != null && names.hasMoreElements()) {
			name = names.nextElement();
			value = request.getParameter(name);
			rparam.original.put(name, value);
			value = checkParam(name, value);
			map.put(name, value);
		}
		return map;
	}

	public String getQueryParam(String name) {
		return checkParam(name, request.getParameter(name));
	}

	public Map<String, String> getFormParams() {
		// Uses the same source and checks as getQueryParams, but records no originals.
		Map<String, String> paramValues = new HashMap<String, String>();
		Enumeration<String> names = request.getParameterNames();
		String name, value;
		while (names != null && names.hasMoreElements()) {
			name = names.nextElement();
			value = request.getParameter(name);
			value = checkParam(name, value);
			paramValues.put(name, value);
		}
		return paramValues;
	}

	public Map<String, String> getHeaderParams() {
		Map<String, String> paramValues = new HashMap<String, String>();
		Enumeration<String> names = request.getHeaderNames();
		String name, value;
		while (names != null && names.hasMoreElements()) {
			name = names.nextElement();
			value = request.getHeader(name);
			value = checkParam(name, value);
			paramValues.put(name, value);
		}
		return paramValues;
	}

	public String getCookie(String name) {
		return rparam.cookie.get(name);
	}

	public String getHeader(String name) {
		return rparam.header.get(name);
	}

	public HttpMethods.Param toParam(String name) {
		// Looks up the definition by uri alone, whereas the no-argument checkParam uses
		// "METHOD:uri"; with no match, every name is treated as undefined.
		QApi.HApi api = QApi.getApi(getUri());
		if (api == null) {
			return null;
		}
		return api.getParam(name);
	}

}
