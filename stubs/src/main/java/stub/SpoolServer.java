/*
 * Stand-in for the test-port server that lends the plug-in its test ports, which is not to be
 * had: a small working replacement, JDK only, written from what the plug-in sends and reads.
 *
 * Control (HTTP, port 8484, under /oController/spool): POST leases a data port for the capability
 * of ports[0] (http_server2, tcp_server2 or udpwebcli2), GET <port uri>/status tells where it
 * listens ("port" and "ip", for a UDP lease "UDPPORT" and "UDPIP"), PUT <lease> with a "stop"
 * command stops its traffic, DELETE <lease> closes it.
 * Beside it: TCP port 37810 tells the port of the shared UDP socket, and that socket answers each
 * datagram with the sender's "<ip>:<port>".
 *
 * java -cp target/classes stub.SpoolServer [bindAddress]   (127.0.0.1 unless given)
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpoolServer {
	public static final int CONTROL_PORT = 8484;
	public static final int BIND_PORT = 37810;
	private static final String BASE = "/oController/spool";
	private static final int MIB = 1024 * 1024;

	private final InetAddress address;
	private final Map<String, Lease> leases = new ConcurrentHashMap<String, Lease>();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "spool-worker");
		t.setDaemon(true);
		return t;
	});
	private HttpServer control;
	private ServerSocket bindListener;
	private DatagramSocket udp;

	/** One leased data port and what it has open. */
	private class Lease {
		final String key = UUID.randomUUID().toString();
		final String portKey = UUID.randomUUID().toString();
		final String capability;
		final Set<Closeable> open = ConcurrentHashMap.newKeySet();
		volatile boolean stopped;
		int port;

		Lease(String capability) {
			this.capability = capability;
		}

		void close() {
			stopped = true;
			for (Closeable c : open) {
				quietClose(c);
			}
		}
	}

	private SpoolServer(InetAddress address) {
		this.address = address;
	}

	public static void main(String[] args) throws IOException {
		SpoolServer server = start(args.length > 0 ? args[0] : "127.0.0.1");
		System.out.println("test-port server on " + server.address.getHostAddress() + ":" + CONTROL_PORT
				+ ", port " + BIND_PORT + " and UDP " + server.udp.getLocalPort());
	}

	public static SpoolServer start(String bindAddress) throws IOException {
		SpoolServer server = new SpoolServer(InetAddress.getByName(bindAddress));
		server.udp = new DatagramSocket(new InetSocketAddress(server.address, 0));
		server.bindListener = new ServerSocket();
		server.bindListener.setReuseAddress(true);
		server.bindListener.bind(new InetSocketAddress(server.address, BIND_PORT));
		server.control = HttpServer.create(new InetSocketAddress(server.address, CONTROL_PORT), 0);
		server.control.createContext(BASE, server::control);
		server.control.setExecutor(server.pool);
		server.control.start();
		server.pool.execute(server::answerUdp);
		server.pool.execute(server::tellUdpPort);
		return server;
	}

	public void stop() {
		control.stop(0);
		quietClose(bindListener);
		quietClose(udp);
		for (Lease lease : leases.values()) {
			lease.close();
		}
		leases.clear();
		pool.shutdownNow();
	}

	private static void quietClose(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
	}

	/** Answers every datagram (the plug-in's "hello") with the sender's address. */
	private void answerUdp() {
		byte[] buf = new byte[64];
		while (!udp.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				udp.receive(in);
				byte[] reply = (in.getAddress().getHostAddress() + ":" + in.getPort()).getBytes(StandardCharsets.US_ASCII);
				udp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
			} catch (IOException e) {
				// closed, or one bad datagram
			}
		}
	}

	/** On each connection to port 37810: the shared UDP socket's port as text. */
	private void tellUdpPort() {
		while (!bindListener.isClosed()) {
			try (Socket s = bindListener.accept()) {
				s.getOutputStream().write(String.valueOf(udp.getLocalPort()).getBytes(StandardCharsets.US_ASCII));
			} catch (IOException e) {
			}
		}
	}

	private void control(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String[] path = ex.getRequestURI().getPath().substring(BASE.length()).split("/");
			// path: "" | "", key | "", key, portKey, "status"
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Lease lease = path.length > 1 ? leases.get(path[1]) : null;
			if ("POST".equals(method) && path.length <= 1) {
				lease(ex, body);
			} else if (lease == null) {
				reply(ex, 404, "{}");
			} else if ("GET".equals(method) && path.length == 4 && "status".equals(path[3])
					&& lease.portKey.equals(path[2])) {
				boolean udpLease = "udpwebcli2".equals(lease.capability);
				reply(ex, 200, "{\"" + (udpLease ? "UDPPORT" : "port") + "\":{\"value\":" + lease.port + "},\""
						+ (udpLease ? "UDPIP" : "ip") + "\":{\"value\":\"" + address.getHostAddress() + "\"}}");
			} else if ("PUT".equals(method) && path.length == 2) {
				if (body.matches("(?s).*\"cmd\"\\s*:\\s*\"stop\".*")) {
					lease.stopped = true;
				}
				reply(ex, 200, "{}");
			} else if ("DELETE".equals(method) && path.length == 2) {
				leases.remove(lease.key).close();
				reply(ex, 200, "{}");
			} else {
				reply(ex, 404, "{}");
			}
		} catch (RuntimeException e) {
			reply(ex, 400, "{}");
		}
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	private void lease(HttpExchange ex, String body) throws IOException {
		Lease lease = new Lease(field(body, "capability"));
		if ("http_server2".equals(lease.capability)) {
			HttpServer data = HttpServer.create(new InetSocketAddress(address, 0), 0);
			data.createContext("/", e -> serveHttp(lease, e));
			data.setExecutor(pool);
			data.start();
			lease.open.add(() -> data.stop(0));
			lease.port = data.getAddress().getPort();
		} else if ("tcp_server2".equals(lease.capability) || "udpwebcli2".equals(lease.capability)) {
			ServerSocket data = new ServerSocket(0, 50, address);
			lease.open.add(data);
			lease.port = data.getLocalPort();
			pool.execute(() -> acceptData(lease, data));
		} else {
			reply(ex, 400, "{}");
			return;
		}
		leases.put(lease.key, lease);
		String uri = "http://" + address.getHostAddress() + ":" + CONTROL_PORT + BASE;
		long now = System.currentTimeMillis();
		reply(ex, 200, "{\"uri\":\"" + uri + "\",\"key\":\"" + lease.key + "\",\"starttime\":\"" + now
				+ "\",\"expiretime\":\"" + (now + 120000) + "\",\"ports\":[{\"name\":\"" + field(body, "name")
				+ "\",\"key\":\"" + lease.portKey + "\",\"uri\":\"" + uri + "/" + lease.key + "/" + lease.portKey
				+ "\"}]}");
	}

	private static void reply(HttpExchange ex, int code, String json) throws IOException {
		byte[] out = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** http_server2: GET /size=<n>(M)_type=<t>/<file> sends n MiB; POST takes the body. */
	private void serveHttp(Lease lease, HttpExchange ex) throws IOException {
		try {
			if ("POST".equals(ex.getRequestMethod())) {
				ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
				ex.sendResponseHeaders(200, -1);
				return;
			}
			Matcher m = Pattern.compile("/size=(\\d+)\\(M\\)").matcher(ex.getRequestURI().getPath());
			if (!"GET".equals(ex.getRequestMethod()) || !m.find()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			long size = Long.parseLong(m.group(1)) * MIB;
			ex.sendResponseHeaders(200, size);
			byte[] block = new byte[64 * 1024];
			OutputStream out = ex.getResponseBody();
			for (long sent = 0; sent < size && !lease.stopped; sent += block.length) {
				out.write(block, 0, (int) Math.min(block.length, size - sent));
			}
		} finally {
			ex.close();
		}
	}

	private void acceptData(Lease lease, ServerSocket data) {
		while (!data.isClosed()) {
			try {
				Socket s = data.accept();
				lease.open.add(s);
				pool.execute(() -> {
					try {
						serveData(lease, s);
					} catch (IOException | InterruptedException e) {
						// the peer went away, or the lease was closed
					} finally {
						lease.open.remove(s);
						quietClose(s);
					}
				});
			} catch (IOException e) {
				// closed by DELETE
			}
		}
	}

	/** Fields of a command line such as "type:client,length:1024,count:10,". */
	private static Map<String, String> fields(String line) {
		Map<String, String> map = new HashMap<String, String>();
		for (String part : line.split(",")) {
			int colon = part.indexOf(':');
			if (colon > 0) {
				map.put(part.substring(0, colon).trim(), part.substring(colon + 1).trim());
			}
		}
		return map;
	}

	private void serveData(Lease lease, Socket s) throws IOException, InterruptedException {
		InputStream in = s.getInputStream();
		String line = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1)).readLine();
		if (line == null) {
			return; // a bare connect, as the plug-in's delay measure makes
		}
		Map<String, String> cmd = fields(line);
		if ("server".equals(cmd.get("type"))) {
			in.transferTo(OutputStream.nullOutputStream());
		} else if ("udpwebcli2".equals(lease.capability)) {
			sendUdp(lease, cmd);
		} else if ("client".equals(cmd.get("type"))) {
			byte[] block = new byte[Integer.parseInt(cmd.get("length"))];
			long count = Long.parseLong(cmd.get("count"));
			OutputStream out = s.getOutputStream();
			for (long i = 0; i < count && !lease.stopped; i++) {
				out.write(block);
			}
		}
	}

	/** C datagrams of L bytes to H:P from the shared UDP socket, 1,000 each 100 ms. */
	private void sendUdp(Lease lease, Map<String, String> cmd) throws IOException, InterruptedException {
		byte[] block = new byte[Integer.parseInt(cmd.get("length"))];
		long count = Long.parseLong(cmd.get("count"));
		DatagramPacket packet = new DatagramPacket(block, block.length,
				new InetSocketAddress(cmd.get("host"), Integer.parseInt(cmd.get("port"))));
		for (long i = 0; i < count && !lease.stopped && !udp.isClosed(); i++) {
			udp.send(packet);
			if (i % 1000 == 999) {
				Thread.sleep(100);
			}
		}
	}
}
