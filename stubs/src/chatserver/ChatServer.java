package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the app's chat server, which cannot be had; it is no part of the app. Everything
 * it answers comes from what clients sent it, and it keeps it in memory only.
 *
 * TCP (port 5222), one JSON object a line: "login" (phone) tells it who is on the connection;
 * "message" goes to "_to", or for wcg 1 to every other member of group "_to", and is acked to the
 * sender ({"cmd":"ack","ack":"message","id":msgid}); "report" and "typing" go to "_to"; each line
 * it passes on carries "from" (the sender's number) and no token; lines for someone not connected
 * wait until they log in. "synccontacts" is answered with those of the sent numbers that have
 * logged in; "creategroup" stores the group (name, userlist, group_vis, group_limit) and goes to
 * its other members; "leavegroup" takes the sender out of the group; both are acked with the
 * group id.
 *
 * HTTP (port 5223): getwall (the groups with group_vis "1", each with its last message "msg"),
 * getwallmsg/id/ (that group's messages), getavatar/id (the file named id in the avatar folder,
 * else 404).
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=chatserver.ChatServer
 * [-Dexec.arguments=avatar-folder] (default stubs/avatars).
 */
public class ChatServer {

	private final File avatars;
	private final Map<String, Writer> online = new HashMap<>();
	private final Map<String, List<String>> waiting = new HashMap<>();
	private final Set<String> registered = new HashSet<>();
	private final Map<String, JSONObject> groups = new LinkedHashMap<>();
	private final Map<String, JSONArray> groupMsgs = new HashMap<>();

	public ChatServer(File avatars) {
		this.avatars = avatars;
	}

	public static void main(String[] args) throws IOException {
		new ChatServer(new File(args.length > 0 ? args[0] : "stubs/avatars")).start(5222, 5223);
		System.out.println("chat server stand-in on 5222 (TCP) and 5223 (HTTP)");
	}

	/** Binds both ports on the loopback address; throws when one is taken. */
	public void start(int tcpPort, int httpPort) throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		final ServerSocket server = new ServerSocket(tcpPort, 50, lo);
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.createContext("/", this::http);
		http.start();
		new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
	}

	private void serve(Socket s) {
		String me = null;
		Writer out = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() > 0) {
					synchronized (this) {
						me = handle(new JSONObject(line), me, out);
					}
				}
			}
		} catch (IOException | JSONException e) {
			System.err.println("chat server: " + e);
		}
		synchronized (this) {
			if (me != null && online.get(me) == out)
				online.remove(me);
		}
	}

	private String handle(JSONObject js, String me, Writer out) throws JSONException {
		String cmd = js.getString("cmd"), phone = js.optString("phone");
		js.remove("token");
		js.remove("phone");
		js.put("from", me);
		if (cmd.equals("login")) {
			me = phone;
			registered.add(me);
			online.put(me, out);
			List<String> lines = waiting.remove(me);
			if (lines != null)
				for (String line : lines)
					write(out, line);
		} else if (cmd.equals("message")) {
			String to = js.getString("_to");
			if (js.optInt("wcg") == 1) {
				toMembers(to, me, js);
				JSONObject stored = new JSONObject();
				for (String key : new String[] { "from", "msg", "mst", "msgid", "time" })
					stored.put(key, js.get(key));
				stored.put("groupid", to);
				if (!groupMsgs.containsKey(to))
					groupMsgs.put(to, new JSONArray());
				groupMsgs.get(to).put(stored);
			} else {
				deliver(to, js);
			}
			ack(out, cmd, js.getString("msgid"));
		} else if (cmd.equals("report") || cmd.equals("typing")) {
			deliver(js.getString("_to"), js);
		} else if (cmd.equals("synccontacts")) {
			JSONArray sent = js.getJSONArray("data"), found = new JSONArray();
			for (int i = 0; i < sent.length(); i++)
				if (registered.contains(sent.getString(i)))
					found.put(sent.getString(i));
			write(out, new JSONObject().put("cmd", cmd).put("data", found).toString());
		} else if (cmd.equals("creategroup")) {
			// "from" is the group's name as the app sends it
			js.put("from", js.getString("name"));
			groups.put(js.getString("groupid"), js);
			toMembers(js.getString("groupid"), me, js);
			ack(out, cmd, js.getString("groupid"));
		} else if (cmd.equals("leavegroup")) {
			JSONObject group = groups.get(js.getString("groupid"));
			if (group != null) {
				JSONArray users = group.getJSONArray("userlist");
				for (int i = users.length() - 1; i >= 0; i--)
					if (users.getString(i).equals(me))
						users.remove(i);
			}
			ack(out, cmd, js.getString("groupid"));
		}
		return me;
	}

	private void toMembers(String groupid, String me, JSONObject js) throws JSONException {
		JSONObject group = groups.get(groupid);
		if (group == null)
			return;
		JSONArray users = group.getJSONArray("userlist");
		for (int i = 0; i < users.length(); i++)
			if (!users.getString(i).equals(me))
				deliver(users.getString(i), js);
	}

	private void deliver(String to, JSONObject js) {
		Writer out = online.get(to);
		if (out != null) {
			write(out, js.toString());
		} else {
			if (!waiting.containsKey(to))
				waiting.put(to, new ArrayList<String>());
			waiting.get(to).add(js.toString());
		}
	}

	private void ack(Writer out, String cmd, String id) throws JSONException {
		write(out, new JSONObject().put("cmd", "ack").put("ack", cmd).put("id", Long.valueOf(id)).toString());
	}

	private void write(Writer out, String line) {
		try {
			out.write(line + "\n");
			out.flush();
		} catch (IOException e) {
			System.err.println("chat server: " + e);
		}
	}

	private void http(HttpExchange ex) throws IOException {
		// the app appends its key to the path: /getwall/KEY, /getwallmsg/id/KEY, /getavatar/id
		String[] path = ex.getRequestURI().getPath().split("/");
		byte[] body = null;
		try {
			synchronized (this) {
				if (path[1].equals("getwall")) {
					JSONArray data = new JSONArray();
					for (JSONObject group : groups.values())
						if (group.optString("group_vis").equals("1")) {
							JSONArray msgs = groupMsgs.get(group.getString("groupid"));
							data.put(new JSONObject().put("groupid", group.getString("groupid"))
									.put("from", group.getString("name"))
									.put("group_limit", group.optLong("group_limit", 0))
									.put("time", group.getLong("time") / 1000)
									.put("msg", msgs == null ? "" : msgs.getJSONObject(msgs.length() - 1).getString("msg")));
						}
					body = answer("getwall", data);
				} else if (path[1].equals("getwallmsg")) {
					JSONArray data = groupMsgs.get(path[2]);
					body = answer("getwallmsg", data == null ? new JSONArray() : data);
				} else if (path[1].equals("getavatar") && new File(avatars, path[2]).isFile()) {
					body = Files.readAllBytes(new File(avatars, path[2]).toPath());
				}
			}
		} catch (JSONException | ArrayIndexOutOfBoundsException e) {
			System.err.println("chat server: " + e);
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	private byte[] answer(String cmd, JSONArray data) throws JSONException, IOException {
		return new JSONObject().put("cmd", cmd).put("success", "true").put("data", data).toString()
				.getBytes("UTF-8");
	}
}
