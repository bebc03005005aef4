package backup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's online backup server (the real one is not part of this project), on
 * this machine only (127.0.0.1), with the JDK's own HTTP server. It does what the app's
 * init/network.ini [OnlineBackup] URLs ask for:
 *   POST /UL                  multipart a1 (app id), u1 (user id), v1 (version), f1 (file):
 *                             stores the file as dir/a1/u1 and answers "Stored N bytes (OK)"
 *   GET  /DL/appid/userid     the stored file with its Content-Length; 404 when there is none
 *   GET  /UTC                 the current Unix time in seconds
 * With a user and password given, UL and DL ask for them as HTTP Basic credentials (401 otherwise).
 *
 * Usage: java stubs/server/backup/BackupServer.java PORT [DIR [USER PASSWORD]]
 * (DIR defaults to a new temporary directory.)
 */
public class BackupServer {
	private static final Pattern NAME = Pattern.compile("[0-9A-Za-z]+");
	private final HttpServer _server;
	private final Path _dir;
	private final String _auth;

	public BackupServer(int port, Path dir, String user, String password) throws IOException {
		_dir = dir;
		_auth = (user == null) ? null
			: "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/UL", this::upload);
		_server.createContext("/DL/", this::download);
		_server.createContext("/UTC", ex -> reply(ex, 200, Long.toString(Instant.now().getEpochSecond()).getBytes()));
		_server.start();
	}

	public void stop() {
		_server.stop(0);
	}

	public Path file(String appid, String userid) {
		return _dir.resolve(appid).resolve(userid);
	}

	private boolean authorized(HttpExchange ex) throws IOException {
		if (_auth == null || _auth.equals(ex.getRequestHeaders().getFirst("Authorization")))
			return true;
		// the body is read first, so a client that sent it all gets the challenge, not a reset
		readAll(ex.getRequestBody());
		ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"backup\"");
		reply(ex, 401, new byte[0]);
		return false;
	}

	private void upload(HttpExchange ex) throws IOException {
		if (!authorized(ex))
			return;
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		if (!"POST".equals(ex.getRequestMethod()) || !m.find()) {
			reply(ex, 400, "not a multipart POST".getBytes());
			return;
		}
		// ISO-8859-1 maps every byte to one char, so the file part comes back byte for byte.
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
		Map<String, String> parts = new HashMap<>();
		String[] sections = body.split("--" + Pattern.quote(m.group(1)));
		for (String s : sections) {
			int head = s.indexOf("\r\n\r\n");
			Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(s);
			if (head < 0 || !n.find() || n.start() > head || !s.endsWith("\r\n"))
				continue;
			parts.put(n.group(1), s.substring(head + 4, s.length() - 2));
		}
		String appid = parts.get("a1"), userid = parts.get("u1"), data = parts.get("f1");
		if (appid == null || userid == null || data == null || !NAME.matcher(appid).matches() || !NAME.matcher(userid).matches()) {
			reply(ex, 400, "a1, u1 and f1 are needed".getBytes());
			return;
		}
		Path path = file(appid, userid);
		Files.createDirectories(path.getParent());
		Files.write(path, data.getBytes(StandardCharsets.ISO_8859_1));
		reply(ex, 200, ("Stored " + data.length() + " bytes for " + appid + " v" + parts.get("v1") + " (OK)").getBytes());
	}

	private void download(HttpExchange ex) throws IOException {
		if (!authorized(ex))
			return;
		String[] names = ex.getRequestURI().getPath().substring("/DL/".length()).split("/");
		Path path = (names.length == 2 && NAME.matcher(names[0]).matches() && NAME.matcher(names[1]).matches())
			? file(names[0], names[1]) : null;
		if (path == null || !Files.isRegularFile(path))
			reply(ex, 404, new byte[0]);
		else
			reply(ex, 200, Files.readAllBytes(path));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		// A fixed length, so the client gets an exact Content-Length (no chunked reply).
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (var out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1 && args.length != 2 && args.length != 4) {
			System.err.println("Usage: java stubs/server/backup/BackupServer.java PORT [DIR [USER PASSWORD]]");
			System.exit(2);
		}
		Path dir = (args.length > 1) ? Paths.get(args[1]) : Files.createTempDirectory("backup");
		new BackupServer(Integer.parseInt(args[0]), dir, args.length > 2 ? args[2] : null, args.length > 2 ? args[3] : null);
		System.out.println("Backup server on http://127.0.0.1:" + args[0] + "/ storing in " + dir);
	}
}
