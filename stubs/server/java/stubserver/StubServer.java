// Stand-in for the app's server (app.php and its socket.io endpoint): serves one web-app folder on 127.0.0.1.
package stubserver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/**
 * Starts with start(port, folder) and answers the app at http://127.0.0.1:port + serverpath + serverfile
 * (app.properties; default /app/app.php), its socket.io clients at socketserverpath + "/socket.io" (default
 * /chat). What it was asked and what it keeps is readable through the getters below.
 */
public class StubServer {
	/** One request the app (or anyone) made: action is the action param, "sync" without one, "download" for an update zip, "static" for a file of www/. */
	public static final class Call {
		public final String method;
		public final String path;
		public final String action;
		public final Map<String, String> params;
		/** Uploaded files (multipart), by their file name. */
		public final Map<String, byte[]> files;

		Call(String method, String path, String action, Map<String, String> params, Map<String, byte[]> files) {
			this.method = method;
			this.path = path;
			this.action = action;
			this.params = Collections.unmodifiableMap(params);
			this.files = Collections.unmodifiableMap(files);
		}

		@Override
		public String toString() {
			return method + " " + path + " " + action + " " + params + (files.isEmpty() ? "" : " files " + files.keySet());
		}
	}

	WebApp webApp;
	SocketRelay relay;
	final Map<String, byte[]> zips = new ConcurrentHashMap<>();
	final Map<String, String[]> lastSync = new ConcurrentHashMap<>();
	private final List<Call> calls = new ArrayList<>();
	private final List<String> crashLogs = new ArrayList<>();
	private final List<String> nonces = new ArrayList<>();
	private final Map<String, String[]> push = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private Server jetty;
	private String baseUrl;
	private boolean verbose;

	/** Serves folder on 127.0.0.1:port (0: a free port); returns the port. */
	public int start(int port, File folder) throws Exception {
		webApp = new WebApp(folder);
		relay = new SocketRelay();
		String socketPath = webApp.settings().getProperty("socketserverpath", "/chat") + "/socket.io/*";

		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		jetty.addConnector(connector);

		ServletContextHandler context = new ServletContextHandler("/");
		context.setMaxFormContentSize(10 * 1024 * 1024);
		ServletHolder app = new ServletHolder(new AppServlet(this));
		app.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		context.addServlet(app, "/");
		ServletHolder engine = new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				relay.engine.handleRequest(req, resp);
			}
		});
		engine.setAsyncSupported(true);
		context.addServlet(engine, socketPath);
		context.insertHandler(WebSocketUpgradeHandler.from(jetty, context, container ->
				container.addMapping(socketPath, (request, response, callback) -> relay.new WebSocketConnection(request))));
		jetty.setHandler(context);
		jetty.start();
		port = connector.getLocalPort();
		baseUrl = "http://127.0.0.1:" + port;
		return port;
	}

	public void stop() throws Exception {
		if (jetty != null) {
			relay.engine.shutdown();
			jetty.stop();
			jetty = null;
		}
	}

	/** http://127.0.0.1:port, what servername and socketserverurl of the app's info.xml point at. */
	public String getBaseUrl() {
		return baseUrl;
	}

	/** The app url: base url + serverpath + serverfile. */
	public String getAppUrl() throws IOException {
		return baseUrl + webApp.settings().getProperty("serverpath", "/app/") + webApp.settings().getProperty("serverfile", "app.php");
	}

	public File getFolder() {
		return webApp.folder;
	}

	public List<Call> getCalls() {
		synchronized (calls) {
			return new ArrayList<>(calls);
		}
	}

	public List<Call> getCalls(String action) {
		List<Call> list = new ArrayList<>();
		for (Call c : getCalls()) {
			if (c.action.equals(action)) {
				list.add(c);
			}
		}
		return list;
	}

	/** The log texts action=crashlog sent, oldest first; they are also appended to crashlog.txt in the folder. */
	public List<String> getCrashLogs() {
		synchronized (crashLogs) {
			return new ArrayList<>(crashLogs);
		}
	}

	/** Every nonce this server handed out, oldest first. */
	public List<String> getIssuedNonces() {
		synchronized (nonces) {
			return new ArrayList<>(nonces);
		}
	}

	/** "Y" or "N" for a uuid that shared its token, null for one never seen. */
	public String getPushState(String uuid) {
		String[] p = push.get(uuid);
		return p == null ? null : p[1];
	}

	public String getPushToken(String uuid) {
		String[] p = push.get(uuid);
		return p == null ? null : p[0];
	}

	/** Sends a socket.io "message" event to the clients of domain; returns how many got it. */
	public int sendSocketMessage(String domain, String message) {
		return relay.send(domain, message);
	}

	/** The uuids of the socket.io clients connected to domain. */
	public List<String> getSocketClients(String domain) {
		return relay.clients(domain);
	}

	void record(Call call) {
		synchronized (calls) {
			calls.add(call);
		}
		if (verbose) {
			System.out.println(call);
		}
	}

	void addCrashLog(String log) throws IOException {
		synchronized (crashLogs) {
			crashLogs.add(log);
			try (Writer w = new FileWriter(new File(webApp.folder, "crashlog.txt"), true)) {
				w.write("---- " + new Date() + "\n" + log + "\n");
			}
		}
	}

	String issueNonces(int count) {
		StringBuilder s = new StringBuilder();
		synchronized (nonces) {
			for (int i = 0; i < count; i++) {
				String n = Long.toHexString(random.nextLong());
				nonces.add(n);
				s.append(i > 0 ? ";" : "").append(n);
			}
		}
		return s.toString();
	}

	/** action=fcm: share stores the token (a new uuid starts active), check answers Y/N, activate/deactivate set the state. */
	String fcm(String method, String uuid, String token) {
		if (uuid == null || uuid.isEmpty() || token == null || token.isEmpty()) {
			return "failure";
		}
		switch (method == null ? "" : method) {
		case "share":
			String[] old = push.get(uuid);
			push.put(uuid, new String[] { token, old == null ? "Y" : old[1] });
			return "success";
		case "check":
			String[] p = push.get(uuid);
			return p != null && p[0].equals(token) && p[1].equals("Y") ? "Y" : "N";
		case "activate":
			push.put(uuid, new String[] { token, "Y" });
			return "success";
		case "deactivate":
			push.put(uuid, new String[] { token, "N" });
			return "success";
		default:
			return "failure";
		}
	}

	/** java stubserver.StubServer PORT FOLDER: serves FOLDER until the process ends, printing each call. */
	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer();
		server.verbose = true;
		server.start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("app url " + server.getAppUrl() + " , socket.io " + server.getBaseUrl()
				+ server.webApp.settings().getProperty("socketserverpath", "/chat") + "/socket.io");
	}
}
