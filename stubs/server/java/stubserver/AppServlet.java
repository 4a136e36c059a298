// Stand-in for the app's server (app.php), part one: answers each request of the app from the request and the served folder.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import org.json.JSONObject;

class AppServlet extends HttpServlet {
	private final StubServer server;

	AppServlet(StubServer server) {
		this.server = server;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			Properties p = server.webApp.settings();
			String dir = p.getProperty("serverpath", "/app/");
			String path = req.getRequestURI();
			Map<String, String> params = new LinkedHashMap<>();
			Map<String, byte[]> uploads = new LinkedHashMap<>();
			for (String name : req.getParameterMap().keySet()) {
				params.put(name, req.getParameter(name));
			}
			if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
				for (Part part : req.getParts()) {
					byte[] data = part.getInputStream().readAllBytes();
					if (part.getSubmittedFileName() != null) {
						uploads.put(part.getSubmittedFileName(), data);
					} else {
						params.put(part.getName(), new String(data, StandardCharsets.UTF_8));
					}
				}
			}
			if (path.equals(dir + p.getProperty("serverfile", "app.php"))) {
				String action = params.get("action") == null ? "sync" : params.get("action");
				server.record(new StubServer.Call(req.getMethod(), path, action, params, uploads));
				app(req, resp, p, action, params, uploads);
			} else if (path.startsWith(dir + "updates/")) {
				server.record(new StubServer.Call(req.getMethod(), path, "download", params, uploads));
				byte[] zip = server.zips.get(path.substring(path.lastIndexOf('/') + 1));
				if (zip == null) {
					resp.sendError(404);
				} else {
					resp.setContentType("application/zip");
					send(resp, zip);
				}
			} else if (path.startsWith(dir) && req.getMethod().equals("GET")) {
				// a file of the web app by its url, as syncFile (ZipDownloadTask) asks for one
				server.record(new StubServer.Call(req.getMethod(), path, "static", params, uploads));
				File f = WebApp.resolve(server.webApp.www, URI.create(path).getPath().substring(dir.length()));
				if (f == null) {
					resp.sendError(404);
				} else {
					resp.setContentType("application/octet-stream");
					send(resp, Files.readAllBytes(f.toPath()));
				}
			} else {
				resp.sendError(404);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private void app(HttpServletRequest req, HttpServletResponse resp, Properties p, String action, Map<String, String> params, Map<String, byte[]> uploads) throws Exception {
		String otpKey = p.getProperty("otpkey");
		boolean otpWrong = otpKey != null && !WebApp.otpMatches(otpKey, params.getOrDefault("otp", ""));
		switch (action) {
		case "sync":
			String uuid = params.get("uuid");
			if (uuid == null || uuid.isEmpty()) {
				uuid = UUID.randomUUID().toString();
			}
			server.lastSync.put(uuid, new String[] { params.get("lsync"), params.get("lfsync") });
			if (otpWrong) {
				p.setProperty("error", "wrong otp");
			}
			update(req, resp, p, uuid, params.get("lsync"), params.get("lfsync"), params);
			break;
		case "servercall":
			if (otpWrong) {
				resp.sendError(403);
			} else {
				serverCall(req, resp, p, params, uploads);
			}
			break;
		case "file":
			// lazy load (POST name=) and the image viewer (GET id=)
			File f = WebApp.resolve(server.webApp.www, params.containsKey("name") ? params.get("name") : params.get("id"));
			if (otpWrong) {
				resp.sendError(403);
			} else if (f == null) {
				resp.sendError(404);
			} else {
				setNonces(resp);
				download(resp, params.containsKey("name") ? params.get("name") : f.getName(), f);
			}
			break;
		case "crashlog":
			server.addCrashLog(params.get("log"));
			text(resp, "ok");
			break;
		case "fcm":
			text(resp, server.fcm(params.get("method"), params.get("uuid"), params.get("token")));
			break;
		case "socketsend":
			text(resp, String.valueOf(server.relay.send(params.get("domain"), params.get("message"))));
			break;
		default:
			resp.sendError(400, "unknown action");
		}
	}

	/** The <response> of a sync check, for a client at lsync/lfsync; with the zip's path when it needs one. */
	private void update(HttpServletRequest req, HttpServletResponse resp, Properties p, String uuid, String lsync, String lfsync, Map<String, String> params) throws Exception {
		String dir = p.getProperty("serverpath", "/app/");
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n");
		if (p.getProperty("error") != null) {
			tag(x, "error", p.getProperty("error"));
		} else {
			Map<String, String> serverTags = new LinkedHashMap<>();
			serverTags.put("app", params.get("app"));
			serverTags.put("serverprotocol", "http://");
			serverTags.put("servername", req.getHeader("Host"));
			serverTags.put("serverpath", dir);
			serverTags.put("serverfile", p.getProperty("serverfile", "app.php"));
			serverTags.put("socketserverurl", "http://" + req.getHeader("Host"));
			serverTags.put("socketserverpath", p.getProperty("socketserverpath", "/chat"));
			WebApp.Update u = server.webApp.update(p, lsync, lfsync, uuid, params.get("lazy_load"), serverTags);
			tag(x, "type", u.type);
			tag(x, "date", p.getProperty("date"));
			tag(x, "full", p.getProperty("full", p.getProperty("date")));
			tag(x, "uuid", uuid);
			if (u.zip != null) {
				server.zips.put(u.sha1 + ".zip", u.zip);
				tag(x, "size", String.valueOf(u.zip.length));
				tag(x, "path", dir + "updates/" + u.sha1 + ".zip");
				tag(x, "sha1", u.sha1);
				tag(x, "force", p.getProperty("force"));
				tag(x, "secret", p.getProperty("secret"));
				tag(x, "expandsize", "auto".equals(p.getProperty("expandsize")) ? String.valueOf(u.expandSize) : p.getProperty("expandsize"));
			}
			tag(x, "landingpage", p.getProperty("landingpage"));
			tag(x, "script", p.getProperty("script"));
		}
		x.append("</response>\n");
		setNonces(resp);
		resp.setContentType("text/xml;charset=UTF-8");
		send(resp, x.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * params names a file in servercall/, "name" or "name?k=v&..": its extension picks the answer, the
	 * query and the request's fields fill it in ({k} in .js, .debug and .headers files is replaced).
	 */
	private void serverCall(HttpServletRequest req, HttpServletResponse resp, Properties p, Map<String, String> params, Map<String, byte[]> uploads) throws Exception {
		String spec = params.get("params");
		String name = spec == null ? null : spec.split("\\?", 2)[0];
		File f = WebApp.resolve(new File(server.webApp.folder, "servercall"), name);
		if (f == null) {
			resp.sendError(404);
			return;
		}
		Map<String, String> echo = new LinkedHashMap<>(params);
		if (spec.contains("?")) {
			for (String pair : spec.split("\\?", 2)[1].split("&")) {
				String[] kv = pair.split("=", 2);
				echo.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		String ext = name.substring(name.lastIndexOf('.') + 1);
		if (!ext.equals("update")) {
			setNonces(resp);
		}
		switch (ext) {
		case "json":
			JSONObject json = new JSONObject(text);
			json.put("request", new JSONObject(echo));
			JSONObject files = new JSONObject();
			for (Map.Entry<String, byte[]> u : uploads.entrySet()) {
				JSONObject file = new JSONObject();
				file.put("size", u.getValue().length);
				file.put("sha1", WebApp.hex(MessageDigest.getInstance("SHA-1").digest(u.getValue())));
				files.put(u.getKey(), file);
			}
			json.put("files", files);
			resp.setContentType("application/json");
			send(resp, json.toString().getBytes(StandardCharsets.UTF_8));
			break;
		case "js":
			resp.setContentType("application/javascript");
			send(resp, fill(text, echo).getBytes(StandardCharsets.UTF_8));
			break;
		case "debug":
			StringBuilder debug = new StringBuilder(fill(text, echo));
			echo.forEach((k, v) -> debug.append(k).append('=').append(v).append('\n'));
			resp.setContentType("application/debug");
			send(resp, debug.toString().getBytes(StandardCharsets.UTF_8));
			break;
		case "headers":
			// location=, message=, script= lines: a Location header (302) and message/script cookies
			Properties h = new Properties();
			h.load(new StringReader(text));
			if (h.getProperty("message") != null) {
				resp.addHeader("Set-Cookie", "message=" + URLEncoder.encode(fill(h.getProperty("message"), echo), StandardCharsets.UTF_8) + "; Path=/");
			}
			if (h.getProperty("script") != null) {
				resp.addHeader("Set-Cookie", "script=" + URLEncoder.encode(fill(h.getProperty("script"), echo), StandardCharsets.UTF_8) + "; Path=/");
			}
			if (h.getProperty("location") != null) {
				resp.setStatus(302);
				resp.setHeader("Location", fill(h.getProperty("location"), echo));
			}
			resp.setContentType("application/debug");
			send(resp, ("answered " + name + "\n").getBytes(StandardCharsets.UTF_8));
			break;
		case "update":
			// an update for this client, from the dates it last sent in a sync check; the file's lines override app.properties
			Properties over = new Properties();
			over.putAll(p);
			over.load(new StringReader(text));
			String uuid = params.get("uuid");
			String[] last = uuid == null ? null : server.lastSync.get(uuid);
			if (last == null) {
				last = new String[2];
			}
			update(req, resp, over, uuid, last[0], last[1], params);
			break;
		default:
			download(resp, f.getName(), f);
		}
	}

	private static String fill(String text, Map<String, String> values) {
		for (Map.Entry<String, String> e : values.entrySet()) {
			text = text.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
		}
		return text;
	}

	private static void tag(StringBuilder x, String tag, String value) {
		if (value != null) {
			x.append('\t').append('<').append(tag).append('>').append(WebApp.escape(value)).append("</").append(tag).append(">\n");
		}
	}

	/** A fresh set of nonces, in the cookie the app stores them from (URL-encoded, ';'-separated). */
	private void setNonces(HttpServletResponse resp) {
		String nonces = server.issueNonces(3);
		resp.addHeader("Set-Cookie", "nonces=" + URLEncoder.encode(nonces, StandardCharsets.UTF_8) + "; Path=/");
	}

	private static void download(HttpServletResponse resp, String name, File f) throws IOException {
		// the app takes everything after "filename=" as the name, so it is not quoted
		resp.setHeader("Content-Disposition", "attachment; filename=" + name);
		resp.setContentType("application/octet-stream");
		send(resp, Files.readAllBytes(f.toPath()));
	}

	private static void text(HttpServletResponse resp, String text) throws IOException {
		resp.setContentType("text/plain;charset=UTF-8");
		send(resp, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpServletResponse resp, byte[] body) throws IOException {
		resp.setContentLength(body.length);
		resp.getOutputStream().write(body);
	}
}
