package bee.tool;

/**
 * Stand-in for the framework's bee.tool.ENC: an encrypted value (d), its time (t) and check (v);
 * toString() is the form kept in a cookie.
 */
public class ENC {

	public static class Body {
		private final String d;
		private final String t;
		private final String v;

		public Body(String d, String t, String v) {
			this.d = d;
			this.t = t;
			this.v = v;
		}

		public String getD() {
			return d;
		}

		public String getT() {
			return t;
		}

		public String getV() {
			return v;
		}

		@Override
		public String toString() {
			return d + "." + t + "." + v;
		}
	}
}
