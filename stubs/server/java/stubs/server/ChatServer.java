// Stand-in for the app's chat server (TCP, JSON objects with no delimiter): a room per event; Open joins it, Chat is stamped,
// kept in the event's log (VolunteerServer) and relayed to the room's other clients, Close leaves.
package stubs.server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import static stubs.server.Json.map;

final class ChatServer implements Runnable {
	private final VolunteerServer server;
	private final ServerSocket socket;
	private final ExecutorService pool;
	private final Map<String, List<Socket>> rooms = new HashMap<String, List<Socket>>();

	ChatServer(VolunteerServer server, ServerSocket socket, ExecutorService pool) {
		this.server = server;
		this.socket = socket;
		this.pool = pool;
		pool.execute(this);
	}

	public void run() {
		while (!socket.isClosed()) {
			try {
				final Socket s = socket.accept();
				pool.execute(new Runnable() {
					public void run() {
						serve(s);
					}
				});
			} catch (IOException | RejectedExecutionException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		String room = null;
		String user = null;
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			for (String o; (o = Json.readObject(in)) != null;) {
				Map<String, String> m = Json.parse(o);
				String action = m.get("action");
				String eventId = m.get("eventId");
				System.out.println("[chat] " + action + " event " + eventId + " from " + m.get("fromUsername"));
				if ("Open".equals(action)) {
					leave(room, s);
					room = eventId;
					user = m.get("fromUsername");
					join(room, s);
					server.markRead(user, room);
				} else if ("Chat".equals(action)) {
					Map<String, Object> log = server.logChat(eventId, m.get("fromUsername"), m.get("msgType"),
							m.get("headPhoto"), m.get("content"));
					relay(eventId, s, Json.write(map("action", "Chat", "eventId", eventId, "fromUsername", m.get("fromUsername"),
							"displayName", m.get("displayName"), "msgType", m.get("msgType"), "headPhoto", m.get("headPhoto"),
							"content", m.get("content"), "createTime", log.get("createdAt")), true).getBytes(StandardCharsets.UTF_8));
				} else if ("Close".equals(action)) {
					break;
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			leave(room, s);
			if (user != null) {
				server.markRead(user, room);
			}
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void join(String room, Socket s) {
		synchronized (rooms) {
			if (!rooms.containsKey(room)) {
				rooms.put(room, new ArrayList<Socket>());
			}
			rooms.get(room).add(s);
		}
	}

	private void leave(String room, Socket s) {
		synchronized (rooms) {
			if (rooms.containsKey(room)) {
				rooms.get(room).remove(s);
			}
		}
	}

	/** One write per message: the app parses each read as one JSON object. */
	private void relay(String room, Socket from, byte[] msg) {
		List<Socket> to;
		synchronized (rooms) {
			to = rooms.containsKey(room) ? new ArrayList<Socket>(rooms.get(room)) : new ArrayList<Socket>();
		}
		for (Socket s : to) {
			if (s != from) {
				try {
					synchronized (s) {
						OutputStream out = s.getOutputStream();
						out.write(msg);
						out.flush();
					}
				} catch (IOException e) {
					leave(room, s);
				}
			}
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
		synchronized (rooms) {
			for (List<Socket> list : rooms.values()) {
				for (Socket s : list) {
					try {
						s.close();
					} catch (IOException e) {
						// already closed
					}
				}
			}
			rooms.clear();
		}
	}
}
