/*
 * Hides a marker built from a configured secret inside text, and strips it back out. encode
 * inserts the hash's base-62 digits, then their count; decode removes the count, then the digits
 * last-first, undoing each insertion in turn.
 */
package bee.cloud.service.core.util;

import bee.cloud.config.BConfig;
import bee.tool.Tool;
import bee.tool.string.Encrypt;

import org.springframework.stereotype.Service;

@Service
public class EncryptBee implements Encrypt.Self {
	private int keyHash;
	/**
	 * Caches the secret's absolute hash; while the secret is empty it stays zero, so encode and
	 * decode return text unchanged.
	 */
	private int skey(){
		if(keyHash != 0){
			return keyHash;
		}
		String secretkey = BConfig.asText("system.encrypt.secretkey");
		if(Tool.noEmpty(secretkey)){
			keyHash = Math.abs(secretkey.hashCode());
		}
		return keyHash;
	}
	// Scatters the base-62 form of the key into the text, then inserts its length.
	public String encode(String enStr) {
		StringBuffer sb = new StringBuffer(enStr);
		try{
			int hashCode = skey();
			if(hashCode == 0){
				return enStr;
			}
			String s62 = Tool.toRadix(hashCode, 62);
			for (int i = 0; i < s62.length(); i++) {
				int index = hashCode % sb.length();
				sb.insert(index, s62.charAt(i));
			}
			// Uses the pre-insert length, which decode recovers as its current length minus one.
			int index = hashCode % sb.length();
			sb.insert(index, s62.length());
			return sb.toString();
		}finally{
			sb.setLength(0);sb = null;
		}
	}

	// Gives back the input unchanged when the key marks do not match.
	@Override
	public String decode(String enStr) {
		StringBuffer sb = new StringBuffer(enStr);
		try{
			int hashCode = skey();
			if(hashCode == 0){
				return enStr;
			}
			String m62 = Tool.toRadix(hashCode, 62);
			// For text of length 5, encode inserted at hash % 5; decode sees length 6 and computes
			// hash % 5, the same slot.
			int index = hashCode % (sb.length()-1);
			char ch = sb.charAt(index);
			int len = Tool.Format.strToInt(String.valueOf(ch));
			if(len!=m62.length()){
				return enStr;
			}else{
				sb.deleteCharAt(index);
			}
			String s62 = "";
			for (int i = len; i > 0; i--) {
				index = hashCode % (sb.length()-1);
				ch = sb.charAt(index);
				// Prepending restores the original digit order.
				s62 = ch + s62;
				sb.deleteCharAt(index);
			}
			if (m62.equals(s62)) {
				return sb.toString();
			}
			return enStr;
		}finally{
			sb.setLength(0);sb = null;
		}
	}

}
