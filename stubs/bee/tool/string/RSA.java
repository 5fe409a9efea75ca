package bee.tool.string;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Stand-in for the framework's bee.tool.string.RSA: a private key (base64 PKCS#8) that decrypts
 * base64 RSA/PKCS#1 text.
 */
public class RSA {

	public static PriKey fromPriKey(String base64) {
		try {
			byte[] der = Base64.getDecoder().decode(base64);
			return new PriKey(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
		} catch (Exception e) {
			return null;
		}
	}

	public static class PriKey {
		private final PrivateKey key;

		PriKey(PrivateKey key) {
			this.key = key;
		}

		/** Null when the text was not encrypted for this key. */
		public String decrypt(String base64) {
			try {
				Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				c.init(Cipher.DECRYPT_MODE, key);
				return new String(c.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
			} catch (Exception e) {
				return null;
			}
		}
	}
}
