package bee.cloud.engine.config.sqlmap;

/**
 * Stand-in for the framework's bee.cloud.engine.config.sqlmap.QEnum.
 */
public class QEnum {

	public enum HttpMethod {
		GET, POST, PUT, DELETE
	}

	public enum QType {
		CHARACTER, NUMBER;

		public boolean isNumber() {
			return this == NUMBER;
		}

		public boolean isCharacter() {
			return this == CHARACTER;
		}
	}
}
