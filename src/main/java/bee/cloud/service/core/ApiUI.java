/*
 * Supplies content for a URI as text or bytes, and shares two patterns: include comments with the
 * path in group 3, and Java code blocks spanning lines.
 */
package bee.cloud.service.core;

import java.util.regex.Pattern;

public interface ApiUI {
	
	public static Pattern PTN_INCLUDE_PATTERN = Pattern.compile("<!--(\\s+)?#include\\s+(virtual|file)=\"(.*?)\"(\\s+)?-->");
	public static Pattern PTN_JAVACODE = Pattern.compile("(<code class=\"language-java\">)(.*?)(</code>)",Pattern.DOTALL);
	
	public String getContent(String uri);
	
	public byte[] getBytes(String uri);

}
