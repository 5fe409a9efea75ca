package bee.cloud.engine.config;

import bee.cloud.config.BConfig;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.tool.err.BeeException;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the framework's bee.cloud.engine.config.AppConfig: reads a classpath XML file. Its
 * nested elements become dotted settings in BConfig, and each element of &lt;apis&gt;, written
 * &lt;api method="post" uri="a/b" object="uri|table"&gt;&lt;param name="x" type="character"
 * length="10" required="true" pk="false" uk="false" defval=""/&gt;&lt;/api&gt;, an API in QApi.
 */
public class AppConfig {

	public static void instance(String path) {
		try (InputStream is = AppConfig.class.getResourceAsStream(path)) {
			if (is == null) {
				throw new BeeException("配置文件[{}]不存在！", new Object[] { path });
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
			for (Element e : children(root)) {
				if ("apis".equals(e.getTagName())) {
					children(e).forEach(AppConfig::api);
				} else {
					setting(e.getTagName(), e);
				}
			}
		} catch (BeeException e) {
			throw e;
		} catch (Exception e) {
			throw new BeeException(e);
		}
	}

	private static java.util.List<Element> children(Element e) {
		java.util.List<Element> list = new java.util.ArrayList<>();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	private static void setting(String key, Element e) {
		java.util.List<Element> list = children(e);
		if (list.isEmpty()) {
			BConfig.put(key, e.getTextContent().trim());
		}
		list.forEach(c -> setting(key + "." + c.getTagName(), c));
	}

	private static void api(Element e) {
		QApi.HApi api = new QApi.HApi("table".equals(e.getAttribute("object")) ? new QTable() : new QApi.QUri());
		for (Element p : children(e)) {
			HttpMethods.Param param = new HttpMethods.Param();
			param.name = p.getAttribute("name");
			if (!p.getAttribute("type").isEmpty()) {
				param.type = QEnum.QType.valueOf(p.getAttribute("type").toUpperCase());
			}
			param.length = bee.tool.string.Format.strToInt(p.getAttribute("length"));
			param.required = Boolean.parseBoolean(p.getAttribute("required"));
			param.pk = Boolean.parseBoolean(p.getAttribute("pk"));
			param.uk = Boolean.parseBoolean(p.getAttribute("uk"));
			param.defval = p.getAttribute("defval");
			api.getParams().put(param.name, param);
		}
		QApi.add(e.getAttribute("method"), e.getAttribute("uri"), api);
	}
}
