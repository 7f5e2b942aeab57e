/*
 * Stand-in for the app's push server: takes POST /register with regId=<id>, keeps the id and
 * answers 200, or 400 when no id is given. Start: java -cp target/classes appserver.AppServer
 */
package appserver;

import com.sencha.nimblekit.plugins.CommonUtilities;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {

	public final Set<String> registered = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	public AppServer() throws IOException {
		URI uri = URI.create(CommonUtilities.SERVER_URL);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext(uri.getPath() + "/register", this::register);
		server.start();
	}

	private void register(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 400;
		for (String pair : body.split("&")) {
			if (pair.startsWith("regId=") && pair.length() > 6) {
				registered.add(URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8));
				status = 200;
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new AppServer();
		System.out.println("App server listening at " + CommonUtilities.SERVER_URL);
	}
}
