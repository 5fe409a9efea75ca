package bee.tool;

import bee.tool.err.BeeException;

import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.dfa.WordTree;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the framework's bee.tool.Tool: only the helpers that bee.cloud.service calls.
 */
public class Tool {

	private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/** 32 lower-case hex characters. */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** Null, empty text, or an empty array, collection or map. */
	public static boolean isEmpty(Object o) {
		return ObjectUtil.isEmpty(o);
	}

	public static boolean noEmpty(Object o) {
		return !isEmpty(o);
	}

	/** Calls the named method: a static one when target is a Class. */
	public static Object callMethod(Object target, String name, Object... args) {
		Class<?> clazz = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
					} catch (ReflectiveOperationException e) {
						throw new BeeException(e);
					}
				}
			}
		}
		throw new BeeException("方法[{}]不存在！", new Object[] { name });
	}

	/** Value of a field declared in the object's class or one of its superclasses. */
	public static Object getDeclaredField(Object target, String name) {
		return ReflectUtil.getFieldValue(target, name);
	}

	public static byte[] inputStream2Byte(InputStream is) {
		try {
			return is == null ? null : is.readAllBytes();
		} catch (IOException e) {
			throw new BeeException(e);
		}
	}

	/** Null for text that is not base64. */
	public static byte[] base64ToBytes(String text) {
		try {
			return Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException | NullPointerException e) {
			return null;
		}
	}

	/** The value in the given base, up to 62. */
	public static String toRadix(long value, int radix) {
		StringBuilder sb = new StringBuilder();
		do {
			sb.insert(0, DIGITS.charAt((int) (value % radix)));
			value /= radix;
		} while (value > 0);
		return sb.toString();
	}

	public static String urlDecode(String text) {
		return urlDecode(text, "UTF-8");
	}

	public static String urlDecode(String text, String enc) {
		if (text == null) {
			return null;
		}
		return URLDecoder.decode(text, enc == null ? StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(enc));
	}

	/** The caller of the method that calls this one, skipping depth more frames. */
	public static StackTraceElement getCaller(int depth) {
		return Thread.currentThread().getStackTrace()[3 + depth];
	}

	public static class Log extends bee.tool.log.Log {
	}

	public static class Format extends bee.tool.string.Format {
	}

	public static class MD5 extends bee.tool.string.MD5 {
	}

	public static class RSA extends bee.tool.string.RSA {
	}

	public abstract static class Interval extends bee.tool.timer.Interval {
		public Interval(int time) {
			super(time);
		}
	}

	public static class Json {
		private static final ObjectMapper MAPPER = new ObjectMapper()
				.setSerializationInclusion(JsonInclude.Include.NON_NULL)
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		/** Null for empty or bad text. */
		public static JsonNode readTree(String json) {
			if (Format.isEmpty(json)) {
				return null;
			}
			try {
				return MAPPER.readTree(json);
			} catch (IOException e) {
				return null;
			}
		}

		public static <T> T readValue(String json, Class<T> clazz) {
			try {
				return MAPPER.readValue(json, clazz);
			} catch (IOException e) {
				throw new BeeException(e);
			}
		}

		public static JsonNode objToJson(Object o) {
			return MAPPER.valueToTree(o);
		}

		public static String objToJsonString(Object o) {
			try {
				return MAPPER.writeValueAsString(o);
			} catch (IOException e) {
				throw new BeeException(e);
			}
		}
	}

	public static class Value {
		/** The first value that is not empty. */
		public static String toSingle(String... values) {
			for (String v : values) {
				if (Format.noEmpty(v)) {
					return v;
				}
			}
			return null;
		}
	}

	/** Symmetric AES with a key made from any text; upper-case hex out, so it never holds O or L. */
	public static class Security {
		private static Cipher cipher(int mode, String key) throws Exception {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(mode, new SecretKeySpec(DigestUtil.md5(String.valueOf(key)), "AES"));
			return c;
		}

		public static String encrypt(String text, String key) {
			try {
				return HexUtil.encodeHexStr(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)), false);
			} catch (Exception e) {
				throw new BeeException(e);
			}
		}

		/** Skips the L mark; null when the text can't be decrypted with the key. */
		public static String decrypt(String hex, String key) {
			try {
				byte[] in = HexUtil.decodeHex(hex.replace("L", ""));
				return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(in), StandardCharsets.UTF_8);
			} catch (Exception e) {
				return null;
			}
		}

		/** An O-marked id encrypted with the system key. */
		public static long decryptLong(String id) {
			return Format.strToLong(decrypt(id.replace("O", ""), bee.cloud.config.BConfig.get("system.encrypt.secretkey")));
		}
	}

	public static class SensitiveWords {
		/** The words of the setting system.sensitive_words. */
		public static final WordTree word = new WordTree();
		static {
			word.addWords(Format.strToStrArr(bee.cloud.config.BConfig.asText("system.sensitive_words", "")));
		}
	}

	public static class FileOperate {
		public static void write(File file, InputStream is) {
			try {
				Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new BeeException(e);
			}
		}
	}
}
