// Stand-in for the ad server: not the real service, a small HTTP server on the loopback address.
// "/module?placement=P" answers with P.json from its folder (an empty body where there is none),
// the folder's other files are served by name (an ad's video), and any other path (tracking URLs)
// gets an empty 200. It keeps the list of requests it had.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServer {

	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final File folder;
	private final HttpServer server;

	// listens on the port of serverUrl, the app's ad server setting
	public AdServer(File folder, String serverUrl) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(serverUrl).getPort()), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		requests.add(uri.toString());
		String name = new File(uri.getPath()).getName();
		if (uri.getPath().equals("/module")) {
			name = "";
			for (String param : uri.getQuery().split("&")) {
				if (param.startsWith("placement=")) {
					name = param.substring("placement=".length()) + ".json";
				}
			}
		}
		File file = new File(folder, name);
		byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
