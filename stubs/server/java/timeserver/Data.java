/* Part of the stand-in for the time-recording server (TimeServer.java): the files of stubs/server/data in memory. */
package timeserver;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data directory (see its README.md): server.txt (settings and texts), *.rec (records),
 * *.tab (tables), words.txt (text requests), *.rpt (reports), modbus.txt (inputs and outputs).
 * Everything is held in memory; writes change it until the server stops, never the files.
 */
final class Data {

	final Records records = new Records();
	final Words words;
	private final Map<String, String> settings = new LinkedHashMap<>();
	private final Map<String, Table> tables = new LinkedHashMap<>();
	private final Map<String, List<String>> reports = new LinkedHashMap<>();
	private final Map<String, String> modbus = new LinkedHashMap<>();

	/** A table: its column names and rows. */
	private static final class Table {
		final List<String> columns = new ArrayList<>();
		final List<Map<String, String>> rows = new ArrayList<>();
	}

	Data(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			throw new IOException("no data directory " + dir.getAbsolutePath());
		Arrays.sort(files);
		for (String line : lines(new File(dir, "server.txt"))) {
			String[] kv = line.split("=", 2);
			settings.put(kv[0].trim(), unquote(kv.length > 1 ? kv[1] : ""));
		}
		words = new Words(this);
		for (File f : files) {
			String name = f.getName(), base = name.substring(0, Math.max(0, name.lastIndexOf('.')));
			if (name.endsWith(".rec"))
				loadRecords(f);
			else if (name.endsWith(".tab"))
				loadTable(base, f);
			else if (name.endsWith(".rpt"))
				reports.put(base, lines(f));
			else if (name.equals("words.txt"))
				words.load(f);
			else if (name.equals("modbus.txt"))
				for (String line : lines(f)) {
					String[] p = line.split("\\s+");
					modbus.put(p[0] + " " + p[1], p[2]);
				}
		}
	}

	/** The lines of a file (UTF-8) without blank lines and lines starting with #. */
	static List<String> lines(File f) throws IOException {
		List<String> out = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath()))
			if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
				out.add(line);
		return out;
	}

	static String unquote(String v) {
		v = v.trim();
		return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
	}

	/** Blocks "[SERVICE]" followed by lines "name = value". */
	private void loadRecords(File f) throws IOException {
		String service = null;
		Map<String, String> values = new LinkedHashMap<>();
		for (String line : lines(f)) {
			String t = line.trim();
			if (t.startsWith("[")) {
				if (service != null)
					records.add(service, values);
				service = t.substring(1, t.indexOf(']'));
				values = new LinkedHashMap<>();
			} else {
				String[] kv = line.split("=", 2);
				if (service == null || kv.length < 2)
					throw new IOException(f + ": not \"name = value\" in a [SERVICE] block: " + line);
				values.put(kv[0].trim(), unquote(kv[1]));
			}
		}
		if (service != null)
			records.add(service, values);
	}

	/** First line: the column names, then one row a line, columns separated by |. */
	private void loadTable(String name, File f) throws IOException {
		Table t = table(name);
		for (String line : lines(f)) {
			String[] cells = line.split("\\|", -1);
			if (t.columns.isEmpty()) {
				for (String c : cells)
					t.columns.add(c.trim());
				continue;
			}
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < t.columns.size(); i++)
				row.put(t.columns.get(i), i < cells.length ? cells[i].trim() : "");
			t.rows.add(row);
		}
	}

	private Table table(String name) {
		return tables.computeIfAbsent(name, k -> new Table());
	}

	boolean has(String setting) {
		return settings.containsKey(setting);
	}

	String text(String setting, String otherwise) {
		return settings.getOrDefault(setting, otherwise);
	}

	List<String> report(String name) {
		List<String> r = reports.get(name);
		if (r == null)
			throw new IllegalArgumentException("no report " + name + ".rpt");
		return r;
	}

	/** The rows of a record service or of a table (a name that is neither starts an empty table). */
	List<Row> rows(String source) {
		if (records.store.containsKey(source))
			return records.rows(source);
		List<Row> rows = new ArrayList<>();
		for (Map<String, String> r : table(source).rows)
			rows.add(tableRow(source, r));
		return rows;
	}

	Row newRow(String source) {
		if (records.store.containsKey(source))
			return records.newRow(source);
		Map<String, String> r = new LinkedHashMap<>();
		for (String c : table(source).columns)
			r.put(c, "");
		table(source).rows.add(r);
		return tableRow(source, r);
	}

	void remove(String source, Row row) {
		table(source).rows.remove(((TableRow) row).map);
	}

	private Row tableRow(String source, Map<String, String> r) {
		return new TableRow(table(source), r);
	}

	private static final class TableRow implements Row {
		final Table table;
		final Map<String, String> map;

		TableRow(Table table, Map<String, String> map) {
			this.table = table;
			this.map = map;
		}

		public boolean has(String name) {
			return table.columns.contains(name);
		}

		public String get(String name) {
			return map.getOrDefault(name, "");
		}

		public void set(String name, String value) {
			if (!table.columns.contains(name))
				table.columns.add(name);
			map.put(name, value);
		}
	}

	/** DMSM: name 0-31, function 32 (10 read DI, 11 read DO, 20 write DO), device 33, start 34,
	 * count 35, delay 36, values 40-71; the reply's values stand at 80-111 (ints, little-endian). */
	TimeServer.Reply modbus(byte[] q) {
		if (q.length < 72)
			return TimeServer.Reply.error("badRequest", "DMSM");
		ByteBuffer in = TimeServer.little(q), out = TimeServer.little(new byte[112]);
		String address = new String(q, 0, 32, TimeServer.ISO).trim();
		int function = q[32], device = q[33], count = Math.max(1, Math.min(8, q[35]));
		String io = function == 10 ? "DI" : function == 11 || function == 20 ? "DO" : null;
		if (io == null)
			return TimeServer.Reply.error("badCommand", "DMSM " + function);
		for (int i = 0; i < count; i++) {
			String k = address + " " + io + (device + i);
			if (!modbus.containsKey(k))
				return TimeServer.Reply.error("modbusUnknown", k);
			if (function == 20)
				modbus.put(k, String.valueOf(in.getInt(40 + 4 * i)));
			out.putInt(80 + 4 * i, modbusValue(k));
		}
		out.put(0, (byte) function);
		byte[] text = String.format("%-79.79s", text("modbusText", "")).getBytes(TimeServer.ISO);
		out.position(1);
		out.put(text);
		return TimeServer.Reply.ok(out.array());
	}

	/** A value, or "=DOn": the state of that output of the same address. */
	private int modbusValue(String k) {
		String v = modbus.get(k);
		return v.startsWith("=") ? modbusValue(k.substring(0, k.lastIndexOf(' ') + 1) + v.substring(1))
				: Integer.parseInt(v);
	}

	/** A card id as DeviceIdentifier.hexId writes it: lower-case hex without leading zeros. */
	static String hex(String s) {
		try {
			return Long.toHexString(Long.parseUnsignedLong(s.trim(), 16));
		} catch (NumberFormatException e) {
			return s.trim().toLowerCase();
		}
	}
}
