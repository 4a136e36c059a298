// Stand-in for the app's socket.io endpoint: relays a message to the clients that joined a domain.
package stubserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONTokener;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoWebSocket;
import io.socket.engineio.server.utils.ParseQS;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

/**
 * Socket.IO v5 over Engine.IO v4 (what io.socket:socket.io-client 2.x speaks), namespace "/". A client joins
 * the domain named by its connect query (domain=..&uuid=..); a "message" event is sent to every client of
 * a domain, by send() or when one client of the domain emits "message" (then to the others).
 */
class SocketRelay {
	final EngineIoServer engine = new EngineIoServer();
	private final Map<SocketIoSocket, String[]> clients = new LinkedHashMap<>();

	SocketRelay() {
		new SocketIoServer(engine).namespace("/").on("connection", args -> {
			SocketIoSocket socket = (SocketIoSocket) args[0];
			String domain = socket.getInitialQuery().get("domain");
			synchronized (clients) {
				clients.put(socket, new String[] { domain, socket.getInitialQuery().get("uuid") });
			}
			socket.on("message", data -> send(domain, data[0], socket));
			socket.on("disconnect", data -> {
				synchronized (clients) {
					clients.remove(socket);
				}
			});
		});
	}

	/**
	 * Sends message to the domain: one whole JSON value is sent parsed (so the page gets an object), any other
	 * text as it is given. Returns how many got it.
	 */
	int send(String domain, String message) {
		Object value;
		try {
			JSONTokener tokener = new JSONTokener(message);
			value = tokener.nextValue();
			if (tokener.nextClean() != 0) {
				value = message;
			}
		} catch (Exception e) {
			value = message;
		}
		return send(domain, value, null);
	}

	private int send(String domain, Object value, SocketIoSocket except) {
		List<SocketIoSocket> to = new ArrayList<>();
		synchronized (clients) {
			for (Map.Entry<SocketIoSocket, String[]> c : clients.entrySet()) {
				if (c.getKey() != except && c.getValue()[0] != null && c.getValue()[0].equals(domain)) {
					to.add(c.getKey());
				}
			}
		}
		for (SocketIoSocket s : to) {
			s.send("message", value);
		}
		return to.size();
	}

	/** The uuids the clients of a domain connected with. */
	List<String> clients(String domain) {
		List<String> list = new ArrayList<>();
		synchronized (clients) {
			for (String[] c : clients.values()) {
				if (c[0] != null && c[0].equals(domain)) {
					list.add(c[1]);
				}
			}
		}
		return list;
	}

	/** The websocket transport: a Jetty websocket handed to the Engine.IO server. */
	class WebSocketConnection extends EngineIoWebSocket implements Session.Listener.AutoDemanding {
		private final Map<String, String> query;
		private final Map<String, List<String>> headers = new LinkedHashMap<>();
		private Session session;

		WebSocketConnection(Request request) {
			query = ParseQS.decode(request.getHttpURI().getQuery());
			request.getHeaders().forEach(f -> headers.computeIfAbsent(f.getName(), k -> new ArrayList<>()).add(f.getValue()));
		}

		@Override
		public Map<String, String> getQuery() {
			return query;
		}

		@Override
		public Map<String, List<String>> getConnectionHeaders() {
			return headers;
		}

		@Override
		public void write(String message) throws IOException {
			session.sendText(message, Callback.NOOP);
		}

		@Override
		public void write(byte[] message) throws IOException {
			session.sendBinary(ByteBuffer.wrap(message), Callback.NOOP);
		}

		@Override
		public void close() {
			session.close();
		}

		@Override
		public void onWebSocketOpen(Session session) {
			this.session = session;
			engine.handleWebSocket(this);
		}

		@Override
		public void onWebSocketText(String message) {
			emit("message", message);
		}

		@Override
		public void onWebSocketBinary(ByteBuffer payload, Callback callback) {
			byte[] b = new byte[payload.remaining()];
			payload.get(b);
			emit("message", (Object) b);
			callback.succeed();
		}

		@Override
		public void onWebSocketClose(int statusCode, String reason) {
			emit("close");
		}

		@Override
		public void onWebSocketError(Throwable cause) {
			emit("error", "websocket error", String.valueOf(cause.getMessage()));
		}
	}
}
