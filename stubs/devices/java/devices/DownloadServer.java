/*
 * Stand-in for the download server of the update check (a server that is not rebuilt here): an
 * HTTPS server on this machine that answers each path of download.txt with the Last-Modified date
 * the file gives (none when the value is empty) and an empty body; other paths get 404. Its host
 * name points here through stubs/hosts; its key and certificate (made by keytool in the build,
 * target/devices/download.p12) are the JVM's javax.net.ssl.keyStore and trustStore (the pom's
 * surefire argLine), so the app trusts it; without them it is not started.
 *
 * download.txt: port = PORT, then lines "PATH = HTTP-date".
 */
package devices;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public final class DownloadServer {

	private static HttpsServer server;

	private DownloadServer() {
	}

	public static synchronized void start(File data) throws IOException {
		stop();
		if (System.getProperty("javax.net.ssl.keyStore") == null)
			throw new IOException("no key (javax.net.ssl.keyStore)");
		Map<String, String> dates = new HashMap<>();
		for (String[] l : Devices.read(data))
			dates.put(l[1], l[2]);
		int port = Integer.parseInt(dates.getOrDefault("port", "443"));
		HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
		try {
			s.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		s.createContext("/", ex -> {
			String date = dates.get(ex.getRequestURI().getPath());
			if (date != null && !date.isEmpty())
				ex.getResponseHeaders().set("Last-Modified", date);
			ex.sendResponseHeaders(date == null ? 404 : 200, -1);
			ex.close();
		});
		s.start();
		server = s;
		System.out.println("download server: port " + port);
	}

	static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}
}
