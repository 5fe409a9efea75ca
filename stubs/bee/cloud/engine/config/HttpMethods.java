package bee.cloud.engine.config;

import bee.cloud.engine.config.sqlmap.QEnum;

/**
 * Stand-in for the framework's bee.cloud.engine.config.HttpMethods: an API parameter's definition.
 */
public class HttpMethods {

	public static class Param {
		public String name;
		public QEnum.QType type = QEnum.QType.CHARACTER;
		public int length;
		public boolean required;
		public boolean pk;
		public boolean uk;
		public String defval;
	}
}
