/*
 * Base for request and reply listeners. active sends a Msg to the server with the subclass's group
 * and params. on parses each reply body as JSON and passes it to exec.
 */
package bee.cloud.service.core.work;

import bee.cloud.service.communicate.socket.Work;
import bee.cloud.service.communicate.socket.client.ClientWork;
import bee.cloud.service.communicate.socket.client.ClientWorkAdapter;
import bee.tool.Tool;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

abstract class SuperWork extends ClientWorkAdapter.Listener {

	protected Work.Msg msg;

	@Override
	public void on(Work.Msg msg) {
		// Keeps the latest message so subclasses can read it.
		this.msg = msg;
		JsonNode jn = Tool.Json.readTree(msg.body);
		// A body for which readTree returns null is dropped without calling exec.
		if (jn != null) {
			exec(jn);
		}
	}

	@Override
	public void active(ClientWork work) {
		Work.Msg msg = new Work.Msg();
		msg.from = work.getAppkey();
		msg.appkey = work.getAppkey();
		msg.to = "server";
		msg.group = getGroup();
		msg.params = getParams();
		work.send(msg);
	}

	protected abstract Map<String, String> getParams();

	protected abstract String getGroup();

	protected abstract void exec(JsonNode jn);
}
