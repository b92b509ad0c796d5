/*
 * Maps one ZEIT record between public fields and the fixed byte layouts held in buffers inherited
 * from ProtocolMessage. The constructor fixes the sizes and then allocates the buffers. readFields
 * copies response bytes 0 to 159 into the fields, taking text as slices of the decoded characters
 * and numbers with absolute gets. writeHeader appends the four key fields, personnelNumber through
 * typeCode, at the request's current position. writeFixedFields stores every field at its response
 * offset plus 22 and then moves the position to 182. Both methods follow the same field order, so
 * a field added or resized shifts every later offset in both.
 */
package app.weltaria;

/**
 * Fixed-layout record for the ZEIT service. As in StationRecord, each request offset is the
 * response offset plus 22. personnelNumber is read at 0 and written at 22, and changedAt is read
 * at 156 and written at 178. So requestSize 182 is 160 + 22.
 */
public class ScheduleRecord extends ProtocolMessage {

	public short flags;

	public byte modeA;

	public byte modeB;

	public short count;

	public String personnelNumber;

	public String date;

	public String fromTime;

	public String typeCode;

	public String grade;

	public String group;

	public byte statusA;

	public byte statusB;

	public String flagA;

	public String flagB;

	public String flagC;

	public String codeA;

	public String codeB;

	public byte mode;

	public short level;

	public String name;

	public String suffixA;

	public String suffixB;

	public String suffixC;

	public String prefixA;

	public String prefixB;

	public String description;

	public String noteA;

	public String createdBy;

	public String changedBy;

	public int createdAt;

	public int changedAt;

	public short fromMinute;

	public short toMinute;

	public short speedC;

	public short speedD;

	public int duration;

	public byte stateA;

	public byte stateB;

	public String serial;

	/**
	 * readFields and writeFixedFields index both arrays at 0 to 3 only. An array shorter than four
	 * throws ArrayIndexOutOfBoundsException, and extra elements are neither read nor written.
	 */
	public short[] valuesA = new short[4];

	public short[] valuesB = new short[4];

	public ScheduleRecord() {
		this(null);
	}

	public ScheduleRecord(Options options) {
		super(options);
		programId = "DMSD";
		serviceName = "ZEIT";
		requestSize = 182;
		responseSize = 256;
		headerSize = 150;
		// ioLimit 160 is where readFields stops, with changedAt in bytes 156 to 159, even though
		// responseSize is 256.
		ioLimit = 160;
		// Called only after every size field is assigned, so moving it above them would run
		// allocation before these values are set.
		allocateBuffers();
	}

	/**
	 * Fills every field from responseBuffer, which must already hold a response. Text comes from
	 * the decoded characters and numbers come from absolute gets on the raw bytes, so both views
	 * are read at the same offsets.
	 */
	@Override
	public void readFields() {
		charBuffer.clear();
		// decode consumes responseBuffer from its position to its limit. Char index n matches byte
		// offset n only when that position is 0 and the charset turns each byte into one char.
		charBuffer = charset.decode(responseBuffer);
		personnelNumber = String.copyValueOf(charBuffer.array(), 0, 12);
		date = String.copyValueOf(charBuffer.array(), 12, 8);
		fromTime = String.copyValueOf(charBuffer.array(), 20, 4);
		typeCode = String.copyValueOf(charBuffer.array(), 24, 2);
		grade = String.copyValueOf(charBuffer.array(), 26, 1);
		group = String.copyValueOf(charBuffer.array(), 27, 1);
		// Absolute gets ignore the position that decode left at the limit, so these reads still
		// count from byte 0 of the buffer.
		fromMinute = responseBuffer.getShort(28);
		toMinute = responseBuffer.getShort(30);
		speedC = responseBuffer.getShort(32);
		speedD = responseBuffer.getShort(34);
		// duration is a four-byte int in bytes 36 to 39, so the next field starts at 40.
		duration = responseBuffer.getInt(36);
		stateA = responseBuffer.get(40);
		stateB = responseBuffer.get(41);
		serial = String.copyValueOf(charBuffer.array(), 42, 10);
		// valuesA and valuesB are stored interleaved in pairs
		valuesA[0] = responseBuffer.getShort(52);
		valuesA[1] = responseBuffer.getShort(56);
		valuesA[2] = responseBuffer.getShort(60);
		valuesA[3] = responseBuffer.getShort(64);
		valuesB[0] = responseBuffer.getShort(54);
		valuesB[1] = responseBuffer.getShort(58);
		valuesB[2] = responseBuffer.getShort(62);
		valuesB[3] = responseBuffer.getShort(66);
		flags = responseBuffer.getShort(68);
		modeA = responseBuffer.get(70);
		modeB = responseBuffer.get(71);
		count = responseBuffer.getShort(72);
		statusA = responseBuffer.get(74);
		statusB = responseBuffer.get(75);
		flagA = String.copyValueOf(charBuffer.array(), 76, 1);
		flagB = String.copyValueOf(charBuffer.array(), 77, 1);
		flagC = String.copyValueOf(charBuffer.array(), 78, 1);
		codeA = String.copyValueOf(charBuffer.array(), 79, 2);
		codeB = String.copyValueOf(charBuffer.array(), 81, 2);
		mode = responseBuffer.get(83);
		level = responseBuffer.getShort(84);
		name = String.copyValueOf(charBuffer.array(), 86, 7);
		suffixA = String.copyValueOf(charBuffer.array(), 93, 1);
		suffixB = String.copyValueOf(charBuffer.array(), 94, 1);
		suffixC = String.copyValueOf(charBuffer.array(), 95, 1);
		prefixA = String.copyValueOf(charBuffer.array(), 96, 3);
		prefixB = String.copyValueOf(charBuffer.array(), 99, 3);
		description = String.copyValueOf(charBuffer.array(), 102, 30);
		noteA = String.copyValueOf(charBuffer.array(), 132, 12);
		createdBy = String.copyValueOf(charBuffer.array(), 144, 4);
		changedBy = String.copyValueOf(charBuffer.array(), 148, 4);
		createdAt = responseBuffer.getInt(152);
		changedAt = responseBuffer.getInt(156);
	}

	/**
	 * Appends personnelNumber, date, fromTime and typeCode, the same values writeFixedFields
	 * stores at 22 to 47, at the request's current position. With full-width values that is 12 + 8
	 * + 4 + 2 = 26 chars, and the relative put advances the position by the encoded length.
	 */
	@Override
	public void writeHeader(int cmdByte2) {
		headerBuffer = charset.encode(
			personnelNumber + date + fromTime + typeCode
			);
		requestBuffer.put(headerBuffer);
	}

	@Override
	public void writeFixedFields() {
		// Each offset is the readFields offset plus 22; serial, for example, is read at 42 and
		// written at 64.
		putString(personnelNumber, 22, 12);
		putString(date, 34, 8);
		putString(fromTime, 42, 4);
		putString(typeCode, 46, 2);
		putString(grade, 48, 1);
		putString(group, 49, 1);
		requestBuffer.putShort(50, fromMinute);
		requestBuffer.putShort(52, toMinute);
		requestBuffer.putShort(54, speedC);
		requestBuffer.putShort(56, speedD);
		requestBuffer.putInt(58, duration);
		requestBuffer.put(62, stateA);
		requestBuffer.put(63, stateB);
		putString(serial, 64, 10);
		// valuesA[i] goes to 74 + 4i and valuesB[i] to 76 + 4i, so valuesB[3] lands at 88 to 89
		// and flags follows at 90.
		requestBuffer.putShort(74, valuesA[0]);
		requestBuffer.putShort(78, valuesA[1]);
		requestBuffer.putShort(82, valuesA[2]);
		requestBuffer.putShort(86, valuesA[3]);
		requestBuffer.putShort(76, valuesB[0]);
		requestBuffer.putShort(80, valuesB[1]);
		requestBuffer.putShort(84, valuesB[2]);
		requestBuffer.putShort(88, valuesB[3]);
		requestBuffer.putShort(90, flags);
		requestBuffer.put(92, modeA);
		requestBuffer.put(93, modeB);
		requestBuffer.putShort(94, count);
		requestBuffer.put(96, statusA);
		requestBuffer.put(97, statusB);
		putString(flagA, 98, 1);
		putString(flagB, 99, 1);
		putString(flagC, 100, 1);
		putString(codeA, 101, 2);
		putString(codeB, 103, 2);
		requestBuffer.put(105, mode);
		requestBuffer.putShort(106, level);
		putString(name, 108, 7);
		putString(suffixA, 115, 1);
		putString(suffixB, 116, 1);
		putString(suffixC, 117, 1);
		putString(prefixA, 118, 3);
		putString(prefixB, 121, 3);
		putString(description, 124, 30);
		putString(noteA, 154, 12);
		putString(createdBy, 166, 4);
		putString(changedBy, 170, 4);
		requestBuffer.putInt(174, createdAt);
		requestBuffer.putInt(178, changedAt);
		// Moves the position to requestSize, just past changedAt at 178 to 181, because the
		// absolute puts above leave it unchanged.
		requestBuffer.position(182);
	}
}
