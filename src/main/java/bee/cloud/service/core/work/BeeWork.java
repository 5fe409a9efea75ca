/*
 * Builds one ClientWorkAdapter from the appkey system property, registers the error and source
 * listeners on it, and hands it to a socket Client that connects to the databus host. The static
 * block runs init when the class loads. start runs init again if the adapter is still missing, and
 * isStart lets start run only once.
 */
package bee.cloud.service.core.work;

import bee.cloud.service.communicate.socket.client.Client;
import bee.cloud.service.communicate.socket.client.ClientWorkAdapter;
import bee.tool.err.BeeException;
import bee.tool.log.Log;
import bee.tool.string.Format;

public class BeeWork {

	private static String appkey;
	private static ClientWorkAdapter work;
	private static boolean isStart = false;

	static {
		init();
	}

	private BeeWork() {
	}

	public static String getAppkey() {
		return appkey;
	}

	/**
	 * If appkey is empty, work stays null and addWork rejects later calls.
	 */
	private static synchronized void init() {
		appkey = System.getProperty("appkey");
		if (Format.isEmpty(appkey)) {
			Log.error("Work初始化失败，原因为APPKEY为空！");
			return;
		}
		work = new ClientWorkAdapter(appkey);
	}

	public static synchronized void start() {
		if (isStart) {
			return;
		}
		// The flag is set before the rest of start runs, so a second call returns at once.
		isStart = true;
		// main sets the appkey property after the class loaded, so an unset appkey is read again.
		if (work == null) {
			init();
		}

		ErrorWork ework = new ErrorWork();
		work.add(ework.getGroup(), ework);

		SourceWork swork = new SourceWork();
		work.add(swork.getGroup(), swork);

		// databus has the form host:port. For example, myhost:7000 gives host myhost and port
		// 7000, while plain myhost, or no property at all, falls back to port 6669.
		String host = System.getProperty("databus");
		if (Format.isEmpty(host)) {
			host = "127.0.0.1:6669";
		}
		String[] tmp = host.split(":");
		Client client = new Client(tmp[0], tmp.length > 1 ? Format.strToInt(tmp[1], 6669) : 6669);

		client.start(work);
	}

	public static void addWork(String group, Listener listener) {
		// The check covers the case where init found no appkey and so never created work.
		if (Format.isEmpty(appkey)) {
			throw new BeeException("APPKEY不能为空！");
		}
		work.add(group, listener);
	}

	public static abstract class Listener extends ClientWorkAdapter.Listener {
	}

	public static void main(String[] args) {
		System.setProperty("appkey", "YOUR_APPKEY");
		start();
	}
}
