/*
 * Stand-in für die Webseite des Deutschen Wetterdienstes (DWD): ein kleiner HTTP-Server auf diesem
 * Rechner, den eine JVM über ihre Proxy-Einstellung erreicht
 * (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT), so dass keine Adresse im Code oder in den
 * Listen geändert wird. Jede angefragte Adresse wird mit der Seite beantwortet, die die Datei
 * index.txt im Ordner für sie nennt (Zeilen "Adresse-#-Datei", bei jeder Anfrage neu gelesen),
 * eine unbekannte Adresse mit 404.
 *
 * Aufruf: java -cp target/classes dwd.DwdServer PORT ORDNER
 */
package dwd;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class DwdServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String address = exchange.getRequestURI().toString();
			byte[] page = null;
			for (String line : Files.readAllLines(new File(folder, "index.txt").toPath(), StandardCharsets.UTF_8)) {
				String[] arr = line.split("-#-");
				if (arr.length == 2 && arr[0].trim().equals(address)) {
					page = Files.readAllBytes(new File(folder, arr[1].trim()).toPath());
				}
			}
			if (page == null) {
				System.out.println("404 " + address);
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				exchange.sendResponseHeaders(200, page.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(page);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("DWD-Stand-in auf localhost:" + port + " mit " + folder.getAbsolutePath());
	}
}
