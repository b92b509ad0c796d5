/*
 * Stand-in for the network camera that the key-map buttons 'v' show (a device that is not rebuilt
 * here): an HTTP server on this machine that serves each stream of camera.txt as a multipart JPEG
 * stream (multipart/x-mixed-replace, each part with its Content-Type and Content-Length), its
 * frames one after another in a loop, until the viewer goes or the camera stops. The frames are
 * drawn with ImageIO from the data: each is filled with its colour and shows its text.
 *
 * camera.txt: port = PORT, interval = ms between frames, size = WIDTH HEIGHT, boundary = TEXT;
 * then one block per stream, "[/path]" and its lines "frame = R G B | text".
 */
package devices;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class Camera {

	private static HttpServer server;
	private static ExecutorService workers;

	private Camera() {
	}

	/** Draws the frames of the data file and serves them. */
	public static synchronized void start(File data) throws IOException {
		stop();
		Map<String, String> set = new HashMap<>();
		Map<String, List<byte[]>> streams = new HashMap<>();
		for (String[] l : Devices.read(data))
			if (l[0].isEmpty())
				set.put(l[1], l[2]);
		String[] size = set.getOrDefault("size", "320 240").split("\\s+");
		for (String[] l : Devices.read(data))
			if (!l[0].isEmpty() && l[1].equals("frame"))
				streams.computeIfAbsent(l[0], k -> new ArrayList<>())
						.add(frame(Integer.parseInt(size[0]), Integer.parseInt(size[1]), l[2]));
		int port = Integer.parseInt(set.getOrDefault("port", "40080"));
		long interval = Long.parseLong(set.getOrDefault("interval", "200"));
		String boundary = set.getOrDefault("boundary", "frame");
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
		workers = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "timeserver camera " + port);
			t.setDaemon(true);
			return t;
		});
		s.setExecutor(workers);
		s.createContext("/", ex -> {
			List<byte[]> frames = streams.get(ex.getRequestURI().getPath());
			if (frames == null) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + boundary);
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0;; i = (i + 1) % frames.size()) {
					byte[] f = frames.get(i);
					out.write(("--" + boundary + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + f.length
							+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(f);
					out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					Thread.sleep(interval);
				}
			} catch (IOException | InterruptedException e) {
				// the viewer went away or the camera stops
			}
		});
		s.start();
		server = s;
		System.out.println("camera: port " + port + ", streams " + streams.keySet());
	}

	/** A JPEG frame: "R G B | text". */
	private static byte[] frame(int width, int height, String spec) throws IOException {
		String[] p = spec.split("\\|", 2);
		String[] rgb = p[0].trim().split("\\s+");
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2])));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 10));
		g.drawString(p.length > 1 ? p[1].trim() : "", width / 10, height / 2);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", b);
		return b.toByteArray();
	}

	static synchronized void stop() {
		if (server != null)
			server.stop(0);
		if (workers != null)
			workers.shutdownNow();
		server = null;
		workers = null;
	}
}
