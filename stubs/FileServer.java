// Stand-in for the update server and the Java runtime download server: serves each file of a folder
// on localhost by its name, with its real Content-Length and a Last-Modified header from the file's
// modification time, and 404 for a file that isn't there.
// Run: java stubs/FileServer.java PORT FOLDER (PORT 0 takes a free port; the address is printed).
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import com.sun.net.httpserver.HttpServer;

public class FileServer
{
	public static void main(String[] args) throws Exception
	{
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			if (!file.isFile())
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody())
			{
				Files.copy(file.toPath(), out);
			}
		});
		server.start();
		System.out.println("http://localhost:" + server.getAddress().getPort() + "/");
	}
}
