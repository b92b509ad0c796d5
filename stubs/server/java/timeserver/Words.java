/* Part of the stand-in for the time-recording server (TimeServer.java): the words of words.txt. */
package timeserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The words of words.txt: what the text requests (DMSL, DMSH, DMSP, DMSB, z004) do and answer.
 * A request's word is its first quoted item; its steps run in file order and collect answer rows,
 * which are then encoded as the tag's client reads them (see data/README.md).
 */
final class Words {

	/** Reply forms: DMSL 'd' records (or a report's tokens), kind char + text, text, status byte + text. */
	static final int LIST = 0, KIND_TEXT = 1, TEXT = 2, STATUS_TEXT = 3;

	private static final String[] OPS = { "<=", ">=", "!=", "^=", "~=", "=" };
	private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
	/** FormatUtil.currentMinutes() at 1970-01-01 00:00. */
	private static final long MINUTES_1970 = 1036141920L;

	private static final class Step {
		String verb, source, start;
		int count;
		final List<String[]> conds = new ArrayList<>();
		final List<String> columns = new ArrayList<>();
	}

	/** What templates see: the request's items, the session's card, the current row and day. */
	private static final class Ctx {
		String[] params;
		String card, day;
		Row row;
	}

	/** A row without columns: every name reads as empty. */
	private static final Row EMPTY = new Row() {
		public boolean has(String name) {
			return true;
		}

		public String get(String name) {
			return "";
		}

		public void set(String name, String value) {
		}
	};

	private final Map<String, List<Step>> words = new LinkedHashMap<>();
	private final Data data;
	private long seq;

	Words(Data data) {
		this.data = data;
		seq = Long.parseLong(data.text("seq", "1"));
	}

	/** Lines "WORD VERB [SOURCE] [conditions] [: column | column ...]". */
	void load(File file) throws IOException {
		for (String line : Data.lines(file)) {
			int colon = (line + " ").indexOf(" : ");
			String[] head = (colon < 0 ? line : line.substring(0, colon)).trim().split("\\s+");
			if (head.length < 2)
				throw new IOException(file + ": no verb in: " + line);
			Step s = new Step();
			s.verb = head[1];
			int i = 2;
			switch (s.verb) {
			case "rows":
			case "add":
			case "set":
			case "del":
			case "report":
				s.source = head[i++];
				break;
			case "days":
				s.count = Integer.parseInt(head[i++]);
				s.start = head[i++];
				s.source = head[i++];
				break;
			case "reply":
			case "none":
			case "end":
				break;
			default:
				throw new IOException(file + ": unknown verb " + s.verb + " in: " + line);
			}
			try {
				for (; i < head.length; i++)
					s.conds.add(condition(head[i]));
			} catch (IllegalArgumentException e) {
				throw new IOException(file + ": " + e.getMessage() + " in: " + line);
			}
			if (colon >= 0 && colon + 3 <= line.length())
				for (String c : line.substring(colon + 3).split("\\|", -1))
					s.columns.add(Data.unquote(c));
			words.computeIfAbsent(head[0], k -> new ArrayList<>()).add(s);
		}
	}

	private static String[] condition(String token) {
		for (int i = 0; i < token.length(); i++)
			for (String op : OPS)
				if (token.startsWith(op, i))
					return new String[] { token.substring(0, i), op, token.substring(i + op.length()) };
		throw new IllegalArgumentException("not a condition: " + token);
	}

	/** The quoted items of a request ('' inside an item is one quote); unquoted: first word and the rest. */
	static String[] params(String text) {
		List<String> p = new ArrayList<>();
		if (text.indexOf('\'') < 0) {
			for (String s : text.trim().split("\\s+", 2))
				p.add(s);
			return p.toArray(new String[0]);
		}
		StringBuilder item = null;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (item == null) {
				if (ch == '\'')
					item = new StringBuilder();
			} else if (ch != '\'') {
				item.append(ch);
			} else if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
				item.append('\'');
				i++;
			} else {
				p.add(item.toString());
				item = null;
			}
		}
		if (item != null)
			p.add(item.toString());
		return p.toArray(new String[0]);
	}

	/** Runs the word params[0] (else the fallback word) and encodes its answer rows in the given form. */
	TimeServer.Reply run(String[] params, int form, TimeServer.Session session, String card, String fallback) {
		String word = params.length > 0 ? params[0].trim() : "";
		List<Step> steps = words.containsKey(word) ? words.get(word) : words.get(fallback);
		if (steps == null)
			return TimeServer.Reply.error("unknownWord", word);
		Ctx c = new Ctx();
		c.params = params;
		c.card = card != null ? card : session.card;
		List<String[]> out = new ArrayList<>();
		boolean report = false;
		for (Step s : steps) {
			c.row = null;
			switch (s.verb) {
			case "rows":
				for (Row r : data.rows(s.source)) {
					c.row = r;
					if (matches(s.conds, c))
						out.add(columns(s, c));
				}
				break;
			case "add":
				if (s.conds.isEmpty() || matching(s, c).isEmpty()) {
					c.row = data.newRow(s.source);
					assign(s, c);
				}
				break;
			case "set":
				for (Row r : matching(s, c)) {
					c.row = r;
					assign(s, c);
				}
				break;
			case "del":
				for (Row r : matching(s, c))
					data.remove(s.source, r);
				break;
			case "reply":
			case "none":
			case "end":
				if (matches(s.conds, c) && (!s.verb.equals("none") || out.isEmpty())) {
					out.add(columns(s, c));
					if (s.verb.equals("end"))
						return encode(out, report, form, word);
				}
				break;
			case "days":
				LocalDate day = LocalDate.parse(format(expand(s.start, c).trim(), "ymd"), YMD);
				for (int i = 0; i < s.count; i++, day = day.plusDays(1)) {
					c.day = day.format(YMD);
					List<Row> hits = matching(s, c);
					c.row = hits.isEmpty() ? EMPTY : hits.get(0);
					out.add(columns(s, c));
				}
				c.day = null;
				break;
			case "report":
				report = true;
				for (String line : data.report(s.source)) {
					String[] cells = line.split("\\|", -1);
					for (int i = 0; i < cells.length; i++)
						cells[i] = expand(cells[i].trim(), c);
					out.add(cells);
				}
				break;
			}
		}
		return encode(out, report, form, word);
	}

	private static TimeServer.Reply encode(List<String[]> out, boolean report, int form, String word) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (form == LIST) {
			return TimeServer.Reply.ok(report ? tokens(out) : records(out));
		} else if (out.isEmpty()) {
			return form == TEXT ? TimeServer.Reply.ok(new byte[0]) : TimeServer.Reply.error("noAnswer", word);
		}
		String[] first = out.get(0);
		String text = first.length > 1 ? first[1] : "";
		if (form == KIND_TEXT)
			b.write(first[0].isEmpty() ? ' ' : first[0].charAt(0));
		else if (form == STATUS_TEXT)
			b.write(Integer.parseInt(first[0].trim()));
		b.writeBytes(text.getBytes(TimeServer.ISO));
		return TimeServer.Reply.ok(b.toByteArray());
	}

	private List<Row> matching(Step s, Ctx c) {
		List<Row> hits = new ArrayList<>();
		Row keep = c.row;
		for (Row r : data.rows(s.source)) {
			c.row = r;
			if (matches(s.conds, c))
				hits.add(r);
		}
		c.row = keep;
		return hits;
	}

	private boolean matches(List<String[]> conds, Ctx c) {
		for (String[] k : conds) {
			String left = expand(k[0].startsWith("$") || k[0].startsWith("{") ? k[0] : "{" + k[0] + "}", c).trim();
			String right = expand(k[2], c).trim();
			boolean ok;
			switch (k[1]) {
			case "<=":
				ok = left.compareTo(right) <= 0;
				break;
			case ">=":
				ok = left.compareTo(right) >= 0;
				break;
			case "!=":
				ok = !left.equalsIgnoreCase(right);
				break;
			case "^=":
				ok = left.toLowerCase().startsWith(right.toLowerCase());
				break;
			case "~=":
				ok = left.toLowerCase().contains(right.toLowerCase());
				break;
			default:
				ok = left.equalsIgnoreCase(right);
			}
			if (!ok)
				return false;
		}
		return true;
	}

	private String[] columns(Step s, Ctx c) {
		String[] out = new String[s.columns.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = expand(s.columns.get(i), c);
		return out;
	}

	/** "name=template" columns of add and set. */
	private void assign(Step s, Ctx c) {
		for (String a : s.columns) {
			int eq = a.indexOf('=');
			c.row.set(a.substring(0, eq).trim(), expand(Data.unquote(a.substring(eq + 1)), c));
		}
	}

	/** $n: request item n (trimmed); {name:format:...}: an item, a context name or a column. */
	private String expand(String t, Ctx c) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < t.length(); i++) {
			char ch = t.charAt(i);
			int j = t.indexOf('}', i);
			if (ch == '$' && i + 1 < t.length() && Character.isDigit(t.charAt(i + 1))) {
				for (j = i + 1; j < t.length() && Character.isDigit(t.charAt(j)); j++)
					;
				out.append(param(c, t.substring(i + 1, j)).trim());
				i = j - 1;
			} else if (ch == '{' && j > i) {
				String[] e = t.substring(i + 1, j).split(":");
				String v = value(e[0], c);
				if (v == null) {
					out.append(t, i, j + 1);
				} else {
					if (!t.substring(i, j).contains(":raw"))
						v = v.trim();
					for (int k = 1; k < e.length; k++)
						v = format(v, e[k]);
					out.append(v);
				}
				i = j;
			} else {
				out.append(ch);
			}
		}
		return out.toString();
	}

	private static String param(Ctx c, String n) {
		int i = Integer.parseInt(n);
		return i >= 1 && i <= c.params.length ? c.params[i - 1] : "";
	}

	private String value(String name, Ctx c) {
		LocalDateTime now = LocalDateTime.now();
		if (name.startsWith("$"))
			return param(c, name.substring(1));
		switch (name) {
		case "today":
			return now.format(YMD);
		case "now":
			return now.format(DateTimeFormatter.ofPattern("HHmm"));
		case "day":
			return c.day;
		case "card":
			return c.card;
		case "seq":
			return String.valueOf(seq++);
		}
		if (name.startsWith("card.")) {
			Row r = data.records.cardRow(c.card);
			return r == null ? "" : r.get(name.substring(5));
		}
		return c.row != null && c.row.has(name) ? c.row.get(name) : null;
	}

	/** raw, hm (minutes to HH:MM), min (HHmm to minutes), dot (yyyyMMdd to dd.MM.yyyy), ymd (back),
	 * card (a login name's card), hex (a card id), mdot (app minutes to dd.MM.yyyy HH:mm),
	 * zN (zeros to N places), A-B (characters A to B). */
	static String format(String v, String f) {
		switch (f) {
		case "raw":
			return v;
		case "hm": {
			int m = v.isEmpty() ? 0 : Integer.parseInt(v);
			return String.format("%02d:%02d", m / 60, m % 60);
		}
		case "min":
			return v.length() < 4 ? "0"
					: String.valueOf(Integer.parseInt(v.substring(0, 2)) * 60 + Integer.parseInt(v.substring(2, 4)));
		case "dot":
			return v.length() < 8 ? v : v.substring(6, 8) + "." + v.substring(4, 6) + "." + v.substring(0, 4);
		case "ymd": {
			String[] d = v.split("\\.");
			return d.length < 3 ? v : d[2] + (d[1].length() < 2 ? "0" : "") + d[1] + (d[0].length() < 2 ? "0" : "") + d[0];
		}
		case "card":
			return v.length() > 4 ? Data.hex(v.substring(4).trim()) : v;
		case "hex":
			return Data.hex(v);
		case "mdot":
			return v.isEmpty() ? v : LocalDateTime.of(1970, 1, 1, 0, 0).plusMinutes(Long.parseLong(v) - MINUTES_1970)
					.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
		}
		if (f.matches("z\\d+")) {
			int n = Integer.parseInt(f.substring(1));
			return v.length() >= n ? v : "0".repeat(n - v.length()) + v;
		}
		if (f.matches("\\d+-\\d+")) {
			String[] r = f.split("-");
			int a = Math.min(Integer.parseInt(r[0]), v.length()), z = Math.min(Integer.parseInt(r[1]), v.length());
			return v.substring(a, Math.max(a, z));
		}
		throw new IllegalArgumentException("unknown format :" + f);
	}

	/** DMSL records: 'd', field count, then per field its length (2 bytes, little-endian) and bytes. */
	private static byte[] records(List<String[]> rows) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (String[] r : rows) {
			b.write('d');
			b.write(r.length);
			for (String field : r) {
				byte[] v = field.getBytes(TimeServer.ISO);
				b.write(v.length);
				b.write(v.length >> 8);
				b.writeBytes(v);
			}
		}
		return b.toByteArray();
	}

	/** Report rows as the tokens dmsl.renderResponse reads (see data/README.md). */
	private static byte[] tokens(List<String[]> rows) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (String[] r : rows) {
			if (r.length == 0 || r[0].isEmpty())
				continue;
			char token = r[0].charAt(0);
			b.write(token);
			switch (token) {
			case 'n':
				b.write(r.length - 2);
				for (int i = 2; i < r.length; i++) {
					String[] p = r[i].split("\\s+", 5);
					for (int k = 0; k < 4; k++)
						b.write(k < p.length ? Integer.parseInt(p[k]) : 0);
					fixed(b, p.length > 4 ? p[4] : "", 30);
				}
				fixed(b, r.length > 1 ? r[1] : "", 80);
				break;
			case 's':
				b.write(r.length - 1);
				for (int i = 1; i < r.length; i++) {
					String[] p = r[i].split("\\s+", 3);
					String[] text = (p.length > 2 ? p[2] : "").split(";", 2);
					b.write(Integer.parseInt(p[0]));
					b.write(p.length > 1 ? Integer.parseInt(p[1]) : 0);
					counted(b, text[0]);
					counted(b, text.length > 1 ? text[1] : "");
				}
				break;
			case 't':
				b.write(Integer.parseInt(r[1]));
				b.write(Integer.parseInt(r[2]));
				counted(b, r.length > 3 ? r[3] : "");
				break;
			case 'i':
				b.write(Integer.parseInt(r[1]));
				b.write(r.length - 2);
				for (int i = 2; i < r.length; i++) {
					String[] p = r[i].split(" ", 2);
					b.write(Integer.parseInt(p[0]));
					counted(b, p.length > 1 ? p[1] : "");
				}
				break;
			case 'e':
				b.writeBytes((r.length > 1 ? r[1] : "").getBytes(TimeServer.ISO));
				break;
			default:
				// T (column header), K (waiting row): the letter alone
			}
		}
		return b.toByteArray();
	}

	private static void fixed(ByteArrayOutputStream b, String s, int n) {
		b.writeBytes(String.format("%-" + n + "." + n + "s", s).getBytes(TimeServer.ISO));
	}

	private static void counted(ByteArrayOutputStream b, String s) {
		byte[] v = s.getBytes(TimeServer.ISO);
		int n = Math.min(v.length, 127);
		b.write(n);
		b.write(v, 0, n);
	}
}
