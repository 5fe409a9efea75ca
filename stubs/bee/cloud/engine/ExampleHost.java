package bee.cloud.engine;

import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.cloud.core.db.RequestParam;
import bee.cloud.service.core.HttpParam;
import bee.cloud.service.core.UploadRoute;
import bee.cloud.service.core.listener.StartupListener;
import bee.cloud.service.core.result.ResultCode;
import bee.cloud.service.core.result.Results;
import bee.tool.err.BeeException;

import java.io.File;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;

/**
 * Stand-in for the framework engine's web entry, on embedded Tomcat 9 (setting host.port, default
 * 8080): StartupListener.init() at start; for each request the Bee context is set, a path under
 * /upload is answered with UploadRoute's files, any other with what HttpParam parsed, and a
 * BeeException with its code and message.
 */
public class ExampleHost {

	public static Tomcat start(int port) throws LifecycleException {
		StartupListener.init();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "bee-host-" + port).getPath());
		tomcat.setPort(port);
		tomcat.getConnector();
		Context ctx = tomcat.addContext("", null);
		Wrapper w = Tomcat.addServlet(ctx, "engine", new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) {
				handle(req, resp);
			}
		});
		w.setMultipartConfigElement(new MultipartConfigElement(""));
		ctx.addServletMappingDecoded("/*", "engine");
		tomcat.start();
		return tomcat;
	}

	/** Sets the request context as the engine does and returns what HttpParam parsed. */
	public static RequestParam enter(HttpServletRequest req, HttpServletResponse resp) {
		RequestParam param = new HttpParam(req).getRParam();
		Bee.set(req, resp, param);
		return param;
	}

	static void handle(HttpServletRequest req, HttpServletResponse resp) {
		try {
			req.setCharacterEncoding("UTF-8");
			Bee.set(req, resp, new RequestParam());
			Results results = new Results();
			results.succeed(req.getRequestURI().startsWith("/upload") ? new UploadRoute(req).go() : enter(req, resp));
			results.build();
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (BeeException e) {
			Results results = new Results();
			results.put("code", e.getCode());
			results.put(ResultCode.MESSAGE, e.getMessage());
			results.build();
		} finally {
			Bee.clear();
		}
	}

	public static void main(String[] args) throws LifecycleException {
		start(BConfig.asInt("host.port", 8080)).getServer().await();
	}
}
