/*
 * Stand-in for the vendor's recommended-apps directory (http://www.sample-vendor.example/recommended-apps),
 * which can't be reached here. It serves the files of one folder (stubs/recommended-apps, or a folder that
 * a test fills) over HTTP on this machine with the JDK's com.sun.net.httpserver, and answers 404 for a file
 * that is not there. useAsProxy points Java's http.proxyHost/http.proxyPort at it, so the app's own requests
 * to the directory's URL reach it.
 */
package vendordirectory;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class RecommendedAppsDirectory {
	private final HttpServer mServer;

	public RecommendedAppsDirectory(final File folder) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/recommended-apps/", exchange -> {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		mServer.start();
	}

	public void useAsProxy() {
		System.setProperty("http.proxyHost", mServer.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		mServer.stop(0);
	}
}
