/* Part of the stand-in for the time-recording server (TimeServer.java): the DMSD record services. */
package timeserver;

import app.weltaria.ConfigRecord;
import app.weltaria.ExtendedMessage;
import app.weltaria.FixedBlock;
import app.weltaria.ParameterRecord;
import app.weltaria.ProtocolMessage;
import app.weltaria.RecordFrame;
import app.weltaria.ScheduleRecord;
import app.weltaria.ShortMessage;
import app.weltaria.StationRecord;
import app.weltaria.WeltaRia;
import app.weltaria.WeltaRia2;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The record services of tag DMSD: a store of records per service, each record kept as the bytes
 * of its response layout. The bytes are laid out, parsed and keyed only by the project's own record
 * classes: writeFixedFields() (request offset = response offset + 22), readFields() and
 * writeHeader(index); fields are named as the classes name them, through reflection.
 */
final class Records {

	private static final Class<?>[] CLASSES = { WeltaRia.class, WeltaRia2.class, FixedBlock.class, RecordFrame.class,
			ConfigRecord.class, StationRecord.class, ScheduleRecord.class, ParameterRecord.class, ShortMessage.class,
			ExtendedMessage.class };

	/** AC100 reads the status record with KA exchange(4, 12): key index 12 is the card's 8 bytes. */
	static final String CARDS = "KA";
	static final int CARD_KEY = 12;

	private static final int EQ = 0, GE = 1, LT = 2;

	/** One stored record: its bytes and the columns of the data file that are no field of its class. */
	static final class Entry {
		byte[] bytes;
		final Map<String, String> extra = new LinkedHashMap<>();
	}

	final Map<String, Class<?>> classes = new LinkedHashMap<>();
	final Map<String, List<Entry>> store = new LinkedHashMap<>();
	final Map<String, Set<String>> extraNames = new LinkedHashMap<>();

	Records() {
		for (Class<?> c : CLASSES) {
			String service = (String) internal(instance(c), "serviceName");
			classes.put(service, c);
			store.put(service, new ArrayList<>());
			extraNames.put(service, new LinkedHashSet<>());
		}
	}

	/** DMSD: 17 insert, 13 update (full record), 4/5 read, 16 delete, 26 read key >= , 22 read key < . */
	TimeServer.Reply serve(int c1, int c2, String service, byte[] request) {
		List<Entry> list = store.get(service);
		if (list == null)
			return TimeServer.Reply.error("unknownService", service);
		if (c1 == 17 || c1 == 13) {
			Entry e = find(service, keyOf(parse(service, request), c2), c2, EQ);
			if (c1 == 17) {
				if (e != null)
					return TimeServer.Reply.error("exists", service);
				e = new Entry();
				list.add(e);
			} else if (e == null) {
				return notFound(service);
			}
			e.bytes = request.clone();
			return TimeServer.Reply.ok(e.bytes);
		}
		if (c1 != 4 && c1 != 5 && c1 != 16 && c1 != 22 && c1 != 26)
			return TimeServer.Reply.error("badCommand", service + " " + c1);
		Entry e = find(service, request, c2, c1 == 26 ? GE : c1 == 22 ? LT : EQ);
		if (e == null)
			return notFound(service);
		if (c1 == 16)
			list.remove(e);
		return TimeServer.Reply.ok(e.bytes);
	}

	private static TimeServer.Reply notFound(String service) {
		return TimeServer.Reply.error(TimeServer.data.has("notFound." + service) ? "notFound." + service : "notFound", null);
	}

	/** The record whose key(index) equals, is the first at or after, or the last before the key. */
	private Entry find(String service, byte[] key, int index, int mode) {
		Entry best = null;
		byte[] bestKey = null;
		for (Entry e : store.get(service)) {
			byte[] k = keyOf(parse(service, e.bytes), index);
			int c = compare(k, key);
			if (mode == EQ && c == 0)
				return e;
			if (mode == GE && c >= 0 && (best == null || compare(k, bestKey) < 0)
					|| mode == LT && c < 0 && (best == null || compare(k, bestKey) > 0)) {
				best = e;
				bestKey = k;
			}
		}
		return best;
	}

	/** Unsigned byte order, the shorter key padded with blanks. */
	private static int compare(byte[] a, byte[] b) {
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? a[i] & 0xff : ' ', y = i < b.length ? b[i] & 0xff : ' ';
			if (x != y)
				return x - y;
		}
		return 0;
	}

	/** Adds a record from a data file block: fields by name, other names kept as columns. */
	void add(String service, Map<String, String> values) {
		if (!store.containsKey(service))
			throw new IllegalArgumentException("unknown service [" + service + "]");
		Row row = newRow(service);
		for (Map.Entry<String, String> v : values.entrySet())
			row.set(v.getKey(), v.getValue());
	}

	/** The records of a service in the order of their key (writeHeader(1)), as rows. */
	List<Row> rows(String service) {
		List<RecordRow> rows = new ArrayList<>();
		for (Entry e : store.get(service))
			rows.add(new RecordRow(service, e));
		rows.sort((a, b) -> compare(keyOf(a.message, 1), keyOf(b.message, 1)));
		return new ArrayList<>(rows);
	}

	Row newRow(String service) {
		Entry e = new Entry();
		ProtocolMessage m = instance(classes.get(service));
		for (Field f : m.getClass().getFields()) {
			Object v = read(f, m);
			if (f.getType() == String.class)
				write(f, m, "");
			else if (v instanceof String[])
				Arrays.fill((String[]) v, "");
		}
		e.bytes = bytesOf(m);
		store.get(service).add(e);
		return new RecordRow(service, e);
	}

	/** The card (hex) whose 8 bytes stand in the data, or null. */
	String cardIn(byte[] data) {
		for (Entry e : store.get(CARDS)) {
			byte[] k = keyOf(parse(CARDS, e.bytes), CARD_KEY);
			for (int i = 0; i + k.length <= data.length; i++)
				if (Arrays.equals(k, Arrays.copyOfRange(data, i, i + k.length)))
					return show(k);
		}
		return null;
	}

	/** The status record of a card (hex), or null. */
	Row cardRow(String card) {
		for (Entry e : store.get(CARDS))
			if (show(keyOf(parse(CARDS, e.bytes), CARD_KEY)).equalsIgnoreCase(card))
				return new RecordRow(CARDS, e);
		return null;
	}

	/** A card is locked when its column "locked" starts with a character above '0' (a date). */
	boolean locked(String card) {
		Row r = cardRow(card);
		String l = r == null ? "" : r.get("locked").trim();
		return !l.isEmpty() && l.charAt(0) > '0';
	}

	/** A record as a row of named columns: its class's public fields, its extra columns, "key". */
	final class RecordRow implements Row {
		final String service;
		final Entry entry;
		final ProtocolMessage message;

		RecordRow(String service, Entry entry) {
			this.service = service;
			this.entry = entry;
			this.message = parse(service, entry.bytes);
		}

		public boolean has(String name) {
			return name.equals("key") || field(message, name) != null || extraNames.get(service).contains(name);
		}

		public String get(String name) {
			if (name.equals("key"))
				return new String(keyOf(message, 1), TimeServer.ISO);
			Field f = field(message, name);
			if (f == null)
				return entry.extra.getOrDefault(name, "");
			Object v = read(f, message);
			int i = name.indexOf('[');
			return show(i < 0 ? v : Array.get(v, Integer.parseInt(name.substring(i + 1, name.length() - 1))));
		}

		public void set(String name, String value) {
			Field f = field(message, name);
			if (f == null) {
				entry.extra.put(name, value);
				extraNames.get(service).add(name);
				return;
			}
			int i = name.indexOf('[');
			if (i < 0) {
				write(f, message, convert(f.getType(), value, read(f, message)));
			} else {
				Object array = read(f, message);
				int index = Integer.parseInt(name.substring(i + 1, name.length() - 1));
				Array.set(array, index, convert(f.getType().getComponentType(), value, Array.get(array, index)));
			}
			entry.bytes = bytesOf(message);
		}
	}

	/** A public instance field, by name or by "name[index]". */
	private static Field field(Object o, String name) {
		int i = name.indexOf('[');
		try {
			Field f = o.getClass().getField(i < 0 ? name : name.substring(0, i));
			return Modifier.isStatic(f.getModifiers()) ? null : f;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	/** Text of a field value: bytes as hex (a card id as DeviceIdentifier.hexId shows it), arrays blank-separated. */
	static String show(Object v) {
		if (v == null)
			return "";
		if (v instanceof byte[])
			return new BigInteger(1, (byte[]) v).toString(16);
		if (v.getClass().isArray()) {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < Array.getLength(v); i++)
				s.append(i > 0 ? " " : "").append(show(Array.get(v, i)));
			return s.toString();
		}
		return String.valueOf(v);
	}

	/** A value of the field's type from its text; whole byte arrays from hex, other arrays from blank-separated items. */
	private static Object convert(Class<?> t, String text, Object current) {
		if (t == String.class)
			return text;
		String s = text.trim();
		if (t == byte[].class) {
			byte[] b = new byte[((byte[]) current).length];
			byte[] v = s.isEmpty() ? new byte[0] : new BigInteger(s, 16).toByteArray();
			int n = Math.min(v.length, b.length);
			System.arraycopy(v, v.length - n, b, b.length - n, n);
			return b;
		}
		if (t.isArray()) {
			String[] items = s.isEmpty() ? new String[0] : s.split("\\s+");
			Object a = Array.newInstance(t.getComponentType(), current == null ? items.length : Array.getLength(current));
			for (int i = 0; i < Math.min(items.length, Array.getLength(a)); i++)
				Array.set(a, i, convert(t.getComponentType(), items[i], null));
			return a;
		}
		if (s.isEmpty())
			s = "0";
		if (t == byte.class)
			return (byte) (Character.isDigit(s.charAt(s.length() - 1)) ? Integer.parseInt(s) : s.charAt(0));
		if (t == short.class)
			return (short) Integer.parseInt(s);
		if (t == int.class)
			return (int) Long.parseLong(s);
		if (t == long.class)
			return Long.parseLong(s);
		if (t == float.class)
			return Float.parseFloat(s);
		if (t == double.class)
			return Double.parseDouble(s);
		throw new IllegalArgumentException("field type " + t);
	}

	private static ProtocolMessage instance(Class<?> c) {
		try {
			return (ProtocolMessage) c.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A record class instance whose fields readFields() has filled from the response bytes. */
	ProtocolMessage parse(String service, byte[] bytes) {
		ProtocolMessage m = instance(classes.get(service));
		// room beyond the record, for fields a class reads past its response size
		m.responseBuffer = TimeServer.little(Arrays.copyOf(bytes, bytes.length + 1024));
		m.readFields();
		return m;
	}

	/** The response bytes: the key as writeHeader(1) writes it, then what writeFixedFields() writes,
	 * from request offset 22 on (WeltaRia's fixed fields leave out the key it echoes at 0). */
	private static byte[] bytesOf(ProtocolMessage m) {
		ByteBuffer request = header(m, 1);
		m.writeFixedFields();
		return Arrays.copyOfRange(request.array(), 22, request.position());
	}

	/** The key bytes that writeHeader(index) writes after the 22 header bytes. */
	private static byte[] keyOf(ProtocolMessage m, int index) {
		ByteBuffer request = header(m, index);
		return Arrays.copyOfRange(request.array(), 22, request.position());
	}

	private static ByteBuffer header(ProtocolMessage m, int index) {
		// room beyond the request size, for fields a class writes past it
		ByteBuffer request = TimeServer.little(new byte[(Integer) internal(m, "requestSize") + 1024]);
		setInternal(m, "requestBuffer", request);
		setInternal(m, "headerBuffer", TimeServer.little(new byte[(Integer) internal(m, "headerSize")]));
		request.position(22);
		m.writeHeader(index);
		return request;
	}

	private static Object read(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void write(Field f, Object o, Object v) {
		try {
			f.set(o, v);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field declared(String name) {
		try {
			Field f = ProtocolMessage.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object internal(ProtocolMessage m, String name) {
		return read(declared(name), m);
	}

	private static void setInternal(ProtocolMessage m, String name, Object v) {
		write(declared(name), m, v);
	}
}
