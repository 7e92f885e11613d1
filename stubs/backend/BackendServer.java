import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stands in for PMP's backend server, which can't be had: GET /<name> serves the file of that
 * name from the data folder (404 if none); POST /<name> keeps the posted body as a new file in
 * the data folder's uploads/ and answers 200. Listens on localhost, IPv4 and IPv6.
 *
 * Run: java stubs/backend/BackendServer.java [port] [dataDir]   (8180, stubs/backend/data)
 */
public class BackendServer {

	private static Path data;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
		data = Paths.get(args.length > 1 ? args[1] : "stubs/backend/data").toAbsolutePath().normalize();
		listen("127.0.0.1", port);
		try {
			listen("::1", port);
		} catch (IOException e) {
			System.err.println("not listening on ::1: " + e);
		}
		System.out.println("backend on port " + port + ", data in " + data);
	}

	private static void listen(String host, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", BackendServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		int status = 200;
		byte[] body;
		if (exchange.getRequestMethod().equals("POST")) {
			Path uploads = Files.createDirectories(data.resolve("uploads"));
			Path kept = Files.createTempFile(uploads, name.replaceAll("[^\\w.-]", "_") + "-", ".json");
			Files.write(kept, exchange.getRequestBody().readAllBytes());
			body = ("kept " + kept.getFileName() + "\n").getBytes();
		} else {
			Path file = data.resolve(name).normalize();
			if (file.startsWith(data) && Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
			} else {
				status = 404;
				body = ("no " + name + "\n").getBytes();
			}
		}
		System.out.println(exchange.getRequestMethod() + " /" + name + " " + status);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
