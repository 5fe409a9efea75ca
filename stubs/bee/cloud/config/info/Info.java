package bee.cloud.config.info;

/**
 * Stand-in for the framework's bee.cloud.config.info.Info: the application description that the
 * engine collects; here there is none.
 */
public class Info {

	public static StringBuffer getAICreateAppInfo() {
		return new StringBuffer();
	}
}
