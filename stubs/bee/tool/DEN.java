package bee.tool;

/**
 * Stand-in for the framework's bee.tool.DEN: reads an ENC.Body back from its text form.
 */
public class DEN {

	/** Null for empty or malformed text. */
	public ENC.Body toBody(String text) {
		String[] p = text == null ? new String[0] : text.split("\\.");
		return p.length == 3 ? new ENC.Body(p[0], p[1], p[2]) : null;
	}
}
