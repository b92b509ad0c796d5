/*
 * Stand-in for the time-recording server: a host program that is not rebuilt here. It follows the
 * client's protocol exactly as BsmConnection, ProtocolMessage and the raw request classes write
 * and read it, and serves the plain text files of stubs/server/data (README.md there); every
 * answer, record, list, report and text comes from those files, none is fixed in this code.
 *
 * Start:     mvn -q test-compile exec:java@timeserver [-Dtimeserver.port=40000] [-Dtimeserver.data=DIR]
 *            (port 40000 and stubs/server/data unless told otherwise; started with java, the
 *            arguments PORT and DATADIR do the same)
 * In-process: TimeServer.start(port, dataDir) ... TimeServer.stop()
 *
 * Frames (BsmConnection): a 64-byte request header (type, subtype, tag 30, login name 20, flags,
 * body length, reply buffer size, big-endian), then the body: zlib, zero-padded to 16-byte blocks,
 * Twofish-encrypted with the key the client derives from its login name. Each reply is an 8-byte
 * header (code, 0, 0, 0, length big-endian) and a body sealed the same way; the login, the first
 * frame of a connection, gets an empty header first, then its header and its 64-byte reply.
 */
package timeserver;

import de.lanlavel.AC100.TwofishCipher;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class TimeServer {

	static final java.nio.charset.Charset ISO = StandardCharsets.ISO_8859_1;

	private static ServerSocket serverSocket;
	private static final List<Socket> clients = new ArrayList<>();
	static Data data;

	/** One connection: its Twofish key and card. */
	static final class Session {
		String card;
		Object key;
	}

	/** A reply: code 0 with the plain body, or an error code with its text. */
	static final class Reply {
		final int code;
		final byte[] body;

		Reply(int code, byte[] body) {
			this.code = code;
			this.body = body;
		}

		static Reply ok(byte[] body) {
			return new Reply(0, body);
		}

		/** An error from server.txt: "code text", the detail appended. */
		static Reply error(String setting, String detail) {
			String[] s = data.text(setting, "1 " + setting).split(" ", 2);
			String text = (s.length > 1 ? s[1] : "") + (detail == null ? "" : " " + detail);
			return new Reply(Integer.parseInt(s[0]), text.trim().getBytes(ISO));
		}
	}

	private TimeServer() {
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("timeserver.port", "40000"));
		File dir = new File(args.length > 1 ? args[1] : System.getProperty("timeserver.data", "stubs/server/data"));
		start(port, dir).join();
	}

	/** Loads the data files and listens on this machine; returns the accepting thread. */
	public static synchronized Thread start(int port, File dataDir) throws IOException {
		stop();
		data = new Data(dataDir);
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		for (int tries = 1;; tries++) {
			try {
				serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
				break;
			} catch (BindException e) {
				// a socket of the previous run may still hold the port for a moment
				if (tries == 50)
					throw e;
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		final ServerSocket listening = serverSocket;
		Thread acceptor = new Thread(() -> {
			while (!listening.isClosed()) {
				try {
					Socket s = listening.accept();
					synchronized (clients) {
						clients.add(s);
					}
					Thread t = new Thread(() -> serve(s), "timeserver " + s.getPort());
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "timeserver " + port);
		acceptor.setDaemon(true);
		acceptor.start();
		System.out.println("timeserver: port " + port + ", data " + dataDir.getAbsolutePath());
		// the devices beside it (camera, download server: stubs/devices) start and stop with it
		devices.Devices.start(new File(System.getProperty("devices.data", "stubs/devices/data")));
		return acceptor;
	}

	/** Closes the listening socket and every open connection. */
	public static synchronized void stop() {
		devices.Devices.stop();
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
		serverSocket = null;
		synchronized (clients) {
			for (Socket s : clients) {
				try {
					s.close();
				} catch (IOException e) {
					// already closed
				}
			}
			clients.clear();
		}
	}

	private static void serve(Socket socket) {
		Session session = null;
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			byte[] header = new byte[64];
			while (true) {
				try {
					in.readFully(header);
				} catch (EOFException e) {
					return;
				}
				ByteBuffer h = ByteBuffer.wrap(header);
				String tag = new String(header, 2, 30, ISO).trim();
				String login = new String(header, 32, 20, ISO);
				byte[] body = new byte[h.getInt(56)];
				int limit = h.getInt(60);
				in.readFully(body);
				if (session == null) {
					session = login(login, out);
					continue;
				}
				Reply reply;
				try {
					byte[] plain = body.length > 0 ? open(body, session.key) : new byte[0];
					synchronized (data) {
						reply = handle(tag, plain, session);
					}
				} catch (RuntimeException | DataFormatException e) {
					e.printStackTrace();
					reply = Reply.error("failed", e.toString());
				}
				send(out, reply, limit, session.key);
			}
		} catch (IOException e) {
			// connection closed
		} finally {
			synchronized (clients) {
				clients.remove(socket);
			}
		}
	}

	/** The first frame: derives the key as the client does and answers the 64-byte login reply. */
	private static Session login(String login, OutputStream out) throws IOException {
		Session s = new Session();
		try {
			// BsmConnection.connect: keySource = loginName + "SALT_PLACEHOLDER", makeKey(getBytes())
			s.key = TwofishCipher.makeKey((login + "SALT_PLACEHOLDER").getBytes());
		} catch (java.security.InvalidKeyException e) {
			throw new IOException(e);
		}
		s.card = Data.hex(login.substring(4).trim());
		String prefix = login.substring(0, 4);
		byte[] reply = new byte[64];
		boolean locked;
		synchronized (data) {
			locked = data.records.locked(s.card);
		}
		reply[0] = (byte) (locked ? Integer.parseInt(data.text("refused", "1")) : 0);
		String spacer = data.text("spacer." + prefix, data.text("spacer", "  "));
		System.arraycopy((spacer + "  ").substring(0, 2).getBytes(ISO), 0, reply, 1, 2);
		String[] suffixes = data.text("suffixes." + prefix, data.text("suffixes", "")).split("\\s+");
		for (int i = 0; i < 8; i++) {
			String suffix = i < suffixes.length ? (suffixes[i] + "    ").substring(0, 4) : "    ";
			System.arraycopy(suffix.getBytes(ISO), 0, reply, 3 + 4 * i, 4);
		}
		System.out.println("timeserver: login " + login.trim() + (locked ? " refused (card locked)" : ""));
		out.write(new byte[8]);
		send(out, Reply.ok(reply), 0, s.key);
		return s;
	}

	private static Reply handle(String tag, byte[] plain, Session session) {
		String text = new String(plain, ISO);
		switch (tag) {
		case "DMSD":
			if (plain.length < 22)
				return Reply.error("badRequest", tag);
			return data.records.serve(plain[0], plain[1], new String(plain, 2, 20, ISO).trim(),
					Arrays.copyOfRange(plain, 22, plain.length));
		case "DMSL":
			return data.words.run(Words.params(text), Words.LIST, session, null, tag);
		case "DMSH":
		case "DMSP":
			return data.words.run(Words.params(text), Words.KIND_TEXT, session, null, tag);
		case "DMSB": {
			String pn = text.substring(0, Math.min(12, text.length()));
			return data.words.run(new String[] { tag, pn, text.substring(pn.length()) }, Words.TEXT, session, null, tag);
		}
		case "DMSM":
			return data.modbus(plain);
		case "z004": {
			if (plain.length < 28)
				return Reply.error("badRequest", tag);
			String booking = new String(plain, 28, plain.length - 28, ISO);
			String card = data.records.cardIn(Arrays.copyOfRange(plain, 28, plain.length));
			String[] p = { tag + (char) plain[10], new String(plain, 11, 14, ISO), booking, String.valueOf((char) plain[8]) };
			return data.words.run(p, Words.STATUS_TEXT, session, card, tag);
		}
		default:
			return Reply.error("unknownTag", tag);
		}
	}

	/** Writes a reply header and its sealed body; a body larger than the client's buffer is refused. */
	private static void send(OutputStream out, Reply reply, int limit, Object key) throws IOException {
		byte[] sealed = reply.body.length == 0 ? new byte[0] : seal(reply.body, key);
		if (limit > 0 && (sealed.length > limit || reply.body.length > limit)) {
			System.out.println("timeserver: reply of " + reply.body.length + " bytes exceeds the client's " + limit);
			reply = Reply.error("tooLarge", reply.body.length + " > " + limit);
			sealed = seal(reply.body, key);
		}
		ByteBuffer h = ByteBuffer.allocate(8 + sealed.length);
		h.put((byte) reply.code).put((byte) 0).putShort((short) 0).putInt(sealed.length).put(sealed);
		out.write(h.array());
		out.flush();
	}

	/** zlib (with header, as the client's Inflater expects), zero padding to 16, Twofish per block. */
	static byte[] seal(byte[] plain, Object key) {
		Deflater deflater = new Deflater();
		deflater.setInput(plain);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		while (!deflater.finished())
			z.write(chunk, 0, deflater.deflate(chunk));
		deflater.end();
		byte[] padded = Arrays.copyOf(z.toByteArray(), (z.size() + 15) / 16 * 16);
		for (int pos = 0; pos < padded.length; pos += 16)
			System.arraycopy(TwofishCipher.encryptBlock(padded, pos, key), 0, padded, pos, 16);
		return padded;
	}

	static byte[] open(byte[] body, Object key) throws DataFormatException {
		for (int pos = 0; pos + 16 <= body.length; pos += 16)
			System.arraycopy(TwofishCipher.decryptBlock(body, pos, key), 0, body, pos, 16);
		Inflater inflater = new Inflater();
		inflater.setInput(body);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		while (!inflater.finished()) {
			int n = inflater.inflate(chunk);
			if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
				break;
			plain.write(chunk, 0, n);
		}
		inflater.end();
		return plain.toByteArray();
	}

	static ByteBuffer little(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}
}
