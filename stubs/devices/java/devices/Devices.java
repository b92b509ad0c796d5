/*
 * The devices beside the time-recording server that the app reaches over the network, as
 * stand-ins on this machine: the camera of the key-map buttons 'v' (Camera) and the download
 * server of the update check (DownloadServer). They start and stop with the time-recording
 * stand-in (TimeServer.start / stop) and answer from the files of stubs/devices/data
 * (-Ddevices.data=DIR for others); a device that cannot start is reported and left out.
 */
package devices;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class Devices {

	private Devices() {
	}

	/** Starts the camera and the download server from the data in dir. */
	public static synchronized void start(File dir) {
		try {
			Camera.start(new File(dir, "camera.txt"));
		} catch (IOException e) {
			System.out.println("devices: camera not started: " + e);
		}
		try {
			DownloadServer.start(new File(dir, "download.txt"));
		} catch (IOException e) {
			System.out.println("devices: download server not started: " + e);
		}
	}

	public static synchronized void stop() {
		Camera.stop();
		DownloadServer.stop();
	}

	/**
	 * The lines of a data file as { section, name, value }: "[section]" starts a section (the
	 * lines before it have ""), "name = value" is a line; '#' lines and blank lines are skipped.
	 */
	static List<String[]> read(File f) throws IOException {
		List<String[]> lines = new ArrayList<>();
		String section = "";
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (line.startsWith("[") && line.endsWith("]")) {
				section = line.substring(1, line.length() - 1).trim();
				continue;
			}
			String[] kv = line.split("=", 2);
			lines.add(new String[] { section, kv[0].trim(), kv.length > 1 ? kv[1].trim() : "" });
		}
		return lines;
	}
}
