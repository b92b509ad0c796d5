/*
 * Maps a fixed-layout message to and from public fields. readFields decodes the response and cuts
 * it by absolute offset into a 16-character header, three leading text fields and 19 repeated
 * 100-character slots. writeHeader and writeFixedFields then put the same values back into the
 * request. The request layout is the response layout moved 22 positions later, so a field read at
 * offset n is written at n + 22 (title 16 becomes 38, the first caption 96 becomes 118). The four
 * request* strings are shared state: readFields fills them from the response and writeHeader joins
 * them, so a field never set is encoded as the text null.
 */
package app.weltaria;

import java.nio.Buffer;

/**
 * Buffers, charset, sizes and putString are inherited from ProtocolMessage. This class only sets
 * sizes in its constructor and supplies the three overrides that place each field.
 */
public class WeltaRia extends ProtocolMessage {

	public String title;
	public String code;
	public String fixedText;

	// 19 slots, each one laid out 100 characters after the previous one
	public String[] captions		= new String[19];
	public String[] commands		= new String[19];
	public String[] texts		= new String[19];
	public String[] targets		= new String[19];
	/**
	 * Unlike the other slot arrays, these hold single raw bytes taken from the byte buffers rather
	 * than decoded text.
	 */
	public byte[]	followUps		= new byte[19];
	public String[] labels		= new String[19];
	
	/**
	 * Filled from response positions 0 to 15 by readFields and written back in the same order by
	 * writeHeader.
	 */
	public String requestType;
	public String requestSpacer;
	public String requestSuffix;
	public String requestDate;

	public WeltaRia()
	{
		this(null);
	}

	public WeltaRia(Options o)
	{
		super(o);

		programId = "DMSD";
		serviceName = "ZMSAK";
		// 2070 is the 2048-position response layout plus the 22-position shift used by
		// writeFixedFields. That method also moves the request position to exactly this value.
		requestSize = 2070;
		responseSize = 2048;

		headerSize = 150;
		ioLimit = 2048;

		// Called after all size fields are assigned, so it runs when they already hold the values
		// above.
		allocateBuffers();
	}

	@Override
	public void readFields() {
		((Buffer) charBuffer).clear();
		// decode reads responseBuffer from its current position to its limit and advances that
		// position. Index 0 of the resulting array is the character at that starting position, so
		// every offset below assumes the buffer was positioned at the start of the message.
		charBuffer = charset.decode(responseBuffer);
		
		// Title covers 16 to 55 and code covers 56 to 60. Position 61 is not read, and fixedText
		// covers 62 to 96.
		title = String.copyValueOf(charBuffer.array(), 16, 40);
		code =String.copyValueOf(charBuffer.array(), 56, 5);
		fixedText = String.copyValueOf(charBuffer.array(), 62, 35);

		// Slot i starts at 96 + 100 * i. Within it the caption takes 20 characters, then command
		// 1, text 64, target 1, follow-up byte 1 and label 13, which adds up to 100. For i = 18
		// the caption starts at 1896 and the label ends at 1995.
		captions[0] = String.copyValueOf(charBuffer.array(), 96, 20);
		captions[1] = String.copyValueOf(charBuffer.array(), 196, 20);
		captions[2] = String.copyValueOf(charBuffer.array(), 296, 20);
		captions[3] = String.copyValueOf(charBuffer.array(), 396, 20);
		captions[4] = String.copyValueOf(charBuffer.array(), 496, 20);
		captions[5] = String.copyValueOf(charBuffer.array(), 596, 20);
		captions[6] = String.copyValueOf(charBuffer.array(), 696, 20);
		captions[7] = String.copyValueOf(charBuffer.array(), 796, 20);
		captions[8] = String.copyValueOf(charBuffer.array(), 896, 20);
		captions[9] = String.copyValueOf(charBuffer.array(), 996, 20);
		captions[10] = String.copyValueOf(charBuffer.array(), 1096, 20);
		captions[11] = String.copyValueOf(charBuffer.array(), 1196, 20);
		captions[12] = String.copyValueOf(charBuffer.array(), 1296, 20);
		captions[13] = String.copyValueOf(charBuffer.array(), 1396, 20);
		captions[14] = String.copyValueOf(charBuffer.array(), 1496, 20);
		captions[15] = String.copyValueOf(charBuffer.array(), 1596, 20);
		captions[16] = String.copyValueOf(charBuffer.array(), 1696, 20);
		captions[17] = String.copyValueOf(charBuffer.array(), 1796, 20);
		captions[18] = String.copyValueOf(charBuffer.array(), 1896, 20);
		
		commands[0] = String.copyValueOf(charBuffer.array(), 116, 1);
		commands[1] = String.copyValueOf(charBuffer.array(), 216, 1);
		commands[2] = String.copyValueOf(charBuffer.array(), 316, 1);
		commands[3] = String.copyValueOf(charBuffer.array(), 416, 1);
		commands[4] = String.copyValueOf(charBuffer.array(), 516, 1);
		commands[5] = String.copyValueOf(charBuffer.array(), 616, 1);
		commands[6] = String.copyValueOf(charBuffer.array(), 716, 1);
		commands[7] = String.copyValueOf(charBuffer.array(), 816, 1);
		commands[8] = String.copyValueOf(charBuffer.array(), 916, 1);
		commands[9] = String.copyValueOf(charBuffer.array(), 1016, 1);
		commands[10] = String.copyValueOf(charBuffer.array(), 1116, 1);
		commands[11] = String.copyValueOf(charBuffer.array(), 1216, 1);
		commands[12] = String.copyValueOf(charBuffer.array(), 1316, 1);
		commands[13] = String.copyValueOf(charBuffer.array(), 1416, 1);
		commands[14] = String.copyValueOf(charBuffer.array(), 1516, 1);
		commands[15] = String.copyValueOf(charBuffer.array(), 1616, 1);
		commands[16] = String.copyValueOf(charBuffer.array(), 1716, 1);
		commands[17] = String.copyValueOf(charBuffer.array(), 1816, 1);
		commands[18] = String.copyValueOf(charBuffer.array(), 1916, 1);
		
		texts[0] = String.copyValueOf(charBuffer.array(), 117, 64);
		texts[1] = String.copyValueOf(charBuffer.array(), 217, 64);
		texts[2] = String.copyValueOf(charBuffer.array(), 317, 64);
		texts[3] = String.copyValueOf(charBuffer.array(), 417, 64);
		texts[4] = String.copyValueOf(charBuffer.array(), 517, 64);
		texts[5] = String.copyValueOf(charBuffer.array(), 617, 64);
		texts[6] = String.copyValueOf(charBuffer.array(), 717, 64);
		texts[7] = String.copyValueOf(charBuffer.array(), 817, 64);
		texts[8] = String.copyValueOf(charBuffer.array(), 917, 64);
		texts[9] = String.copyValueOf(charBuffer.array(), 1017, 64);
		texts[10] = String.copyValueOf(charBuffer.array(), 1117, 64);
		texts[11] = String.copyValueOf(charBuffer.array(), 1217, 64);
		texts[12] = String.copyValueOf(charBuffer.array(), 1317, 64);
		texts[13] = String.copyValueOf(charBuffer.array(), 1417, 64);
		texts[14] = String.copyValueOf(charBuffer.array(), 1517, 64);
		texts[15] = String.copyValueOf(charBuffer.array(), 1617, 64);
		texts[16] = String.copyValueOf(charBuffer.array(), 1717, 64);
		texts[17] = String.copyValueOf(charBuffer.array(), 1817, 64);
		texts[18] = String.copyValueOf(charBuffer.array(), 1917, 64);

		targets[0] = String.copyValueOf(charBuffer.array(), 181, 1);
		targets[1] = String.copyValueOf(charBuffer.array(), 281, 1);
		targets[2] = String.copyValueOf(charBuffer.array(), 381, 1);
		targets[3] = String.copyValueOf(charBuffer.array(), 481, 1);
		targets[4] = String.copyValueOf(charBuffer.array(), 581, 1);
		targets[5] = String.copyValueOf(charBuffer.array(), 681, 1);
		targets[6] = String.copyValueOf(charBuffer.array(), 781, 1);
		targets[7] = String.copyValueOf(charBuffer.array(), 881, 1);
		targets[8] = String.copyValueOf(charBuffer.array(), 981, 1);
		targets[9] = String.copyValueOf(charBuffer.array(), 1081, 1);
		targets[10] = String.copyValueOf(charBuffer.array(), 1181, 1);
		targets[11] = String.copyValueOf(charBuffer.array(), 1281, 1);
		targets[12] = String.copyValueOf(charBuffer.array(), 1381, 1);
		targets[13] = String.copyValueOf(charBuffer.array(), 1481, 1);
		targets[14] = String.copyValueOf(charBuffer.array(), 1581, 1);
		targets[15] = String.copyValueOf(charBuffer.array(), 1681, 1);
		targets[16] = String.copyValueOf(charBuffer.array(), 1781, 1);
		targets[17] = String.copyValueOf(charBuffer.array(), 1881, 1);
		targets[18] = String.copyValueOf(charBuffer.array(), 1981, 1);		

		// Absolute get reads a raw byte and ignores the position that decode moved. The same
		// offsets fit both the byte buffer and the decoded character array only when the charset
		// turns each byte into exactly one character.
		followUps[0] = responseBuffer.get(182);
		followUps[1] = responseBuffer.get(282);
		followUps[2] = responseBuffer.get(382);
		followUps[3] = responseBuffer.get(482);
		followUps[4] = responseBuffer.get(582);
		followUps[5] = responseBuffer.get(682);
		followUps[6] = responseBuffer.get(782);
		followUps[7] = responseBuffer.get(882);
		followUps[8] = responseBuffer.get(982);
		followUps[9] = responseBuffer.get(1082);
		followUps[10] = responseBuffer.get(1182);
		followUps[11] = responseBuffer.get(1282);
		followUps[12] = responseBuffer.get(1382);
		followUps[13] = responseBuffer.get(1482);
		followUps[14] = responseBuffer.get(1582);
		followUps[15] = responseBuffer.get(1682);
		followUps[16] = responseBuffer.get(1782);
		followUps[17] = responseBuffer.get(1882);
		followUps[18] = responseBuffer.get(1982);
		
		labels[0] = String.copyValueOf(charBuffer.array(), 183, 13);
		labels[1] = String.copyValueOf(charBuffer.array(), 283, 13);
		labels[2] = String.copyValueOf(charBuffer.array(), 383, 13);
		labels[3] = String.copyValueOf(charBuffer.array(), 483, 13);
		labels[4] = String.copyValueOf(charBuffer.array(), 583, 13);
		labels[5] = String.copyValueOf(charBuffer.array(), 683, 13);
		labels[6] = String.copyValueOf(charBuffer.array(), 783, 13);
		labels[7] = String.copyValueOf(charBuffer.array(), 883, 13);
		labels[8] = String.copyValueOf(charBuffer.array(), 983, 13);
		labels[9] = String.copyValueOf(charBuffer.array(), 1083, 13);
		labels[10] = String.copyValueOf(charBuffer.array(), 1183, 13);
		labels[11] = String.copyValueOf(charBuffer.array(), 1283, 13);
		labels[12] = String.copyValueOf(charBuffer.array(), 1383, 13);
		labels[13] = String.copyValueOf(charBuffer.array(), 1483, 13);
		labels[14] = String.copyValueOf(charBuffer.array(), 1583, 13);
		labels[15] = String.copyValueOf(charBuffer.array(), 1683, 13);
		labels[16] = String.copyValueOf(charBuffer.array(), 1783, 13);
		labels[17] = String.copyValueOf(charBuffer.array(), 1883, 13);
		labels[18] = String.copyValueOf(charBuffer.array(), 1983, 13);
		
		// Next Do Headers 
		requestType = String.copyValueOf(charBuffer.array(), 0, 2);
		requestSpacer = String.copyValueOf(charBuffer.array(), 2, 2);
		requestSuffix = String.copyValueOf(charBuffer.array(), 4, 4);
		String.copyValueOf(charBuffer.array(), 4, 2);
		requestDate = String.copyValueOf(charBuffer.array(), 8, 8);
		String.copyValueOf(charBuffer.array(), 16, 20);
		String.copyValueOf(charBuffer.array(), 2024, 8);
		String.copyValueOf(charBuffer.array(), 2032, 4);
		String.copyValueOf(charBuffer.array(), 2036, 4);
		responseBuffer.getInt(2040);
		responseBuffer.getInt(2044);
	}

	@Override
	public void writeHeader(int cmdByte2) {
		// String concatenation turns a null field into the four characters null. The result is 16
		// characters only when each part has its full width (2, 2, 4, 8), and 16 bytes only if the
		// charset also encodes one byte per character.
		headerBuffer = charset.encode(requestType + requestSpacer + requestSuffix + requestDate);
		// Relative put writes at requestBuffer's current position and advances it. The fixed
		// fields use absolute offsets, so they do not depend on where this header ends.
		requestBuffer.put(headerBuffer);
	}

	@Override
	public void writeFixedFields() {

		// Each offset here is its readFields offset plus 22. For example, title 16 becomes 38 and
		// fixedText 62 becomes 84.
		putString(title, 38, 40);
		putString(code, 78, 5);
		putString(fixedText, 84, 35);

		// Slot i starts at 118 + 100 * i, with the same internal order and widths as in
		// readFields. For i = 18 the caption covers 1918 to 1937.
		putString(captions[0], 118, 20);
		putString(captions[1], 218, 20);
		putString(captions[2], 318, 20);
		putString(captions[3], 418, 20);
		putString(captions[4], 518, 20);
		putString(captions[5], 618, 20);
		putString(captions[6], 718, 20);
		putString(captions[7], 818, 20);
		putString(captions[8], 918, 20);
		putString(captions[9], 1018, 20);
		putString(captions[10], 1118, 20);
		putString(captions[11], 1218, 20);
		putString(captions[12], 1318, 20);
		putString(captions[13], 1418, 20);
		putString(captions[14], 1518, 20);
		putString(captions[15], 1618, 20);
		putString(captions[16], 1718, 20);
		putString(captions[17], 1818, 20);
		putString(captions[18], 1918, 20);
		
		// A command sits at its slot start plus 20, so slot 0 uses 138, one position after caption
		// 0 ends at 137.
		putString(commands[0], 138, 1);
		putString(commands[1], 238, 1);
		putString(commands[2], 338, 1);
		putString(commands[3], 438, 1);
		putString(commands[4], 538, 1);
		putString(commands[5], 638, 1);
		putString(commands[6], 738, 1);
		putString(commands[7], 838, 1);
		putString(commands[8], 938, 1);
		putString(commands[9], 1038, 1);
		putString(commands[10], 1138, 1);
		putString(commands[11], 1238, 1);
		putString(commands[12], 1338, 1);
		putString(commands[13], 1438, 1);
		putString(commands[14], 1538, 1);
		putString(commands[15], 1638, 1);
		putString(commands[16], 1738, 1);
		putString(commands[17], 1838, 1);
		putString(commands[18], 1938, 1);
		
		// A text starts right after its command, at the slot start plus 21, and runs 64 positions.
		// Slot 0 uses 139 to 202.
		putString(texts[0], 139, 64);
		putString(texts[1], 239, 64);
		putString(texts[2], 339, 64);
		putString(texts[3], 439, 64);
		putString(texts[4], 539, 64);
		putString(texts[5], 639, 64);
		putString(texts[6], 739, 64);
		putString(texts[7], 839, 64);
		putString(texts[8], 939, 64);
		putString(texts[9], 1039, 64);
		putString(texts[10], 1139, 64);
		putString(texts[11], 1239, 64);
		putString(texts[12], 1339, 64);
		putString(texts[13], 1439, 64);
		putString(texts[14], 1539, 64);
		putString(texts[15], 1639, 64);
		putString(texts[16], 1739, 64);
		putString(texts[17], 1839, 64);
		putString(texts[18], 1939, 64);
		
		// A target sits at the slot start plus 85, directly after the text. Slot 18 writes
		// position 2003.
		putString(targets[0], 203, 1);
		putString(targets[1], 303, 1);
		putString(targets[2], 403, 1);
		putString(targets[3], 503, 1);
		putString(targets[4], 603, 1);
		putString(targets[5], 703, 1);
		putString(targets[6], 803, 1);
		putString(targets[7], 903, 1);
		putString(targets[8], 1003, 1);
		putString(targets[9], 1103, 1);
		putString(targets[10], 1203, 1);
		putString(targets[11], 1303, 1);
		putString(targets[12], 1403, 1);
		putString(targets[13], 1503, 1);
		putString(targets[14], 1603, 1);
		putString(targets[15], 1703, 1);
		putString(targets[16], 1803, 1);
		putString(targets[17], 1903, 1);
		putString(targets[18], 2003, 1);
		
		// Absolute put stores the raw byte at that index without moving requestBuffer's position.
		// The byte is not passed through the charset like the string fields.
		requestBuffer.put(204, followUps[0]);
		requestBuffer.put(304, followUps[1]);
		requestBuffer.put(404, followUps[2]);
		requestBuffer.put(504, followUps[3]);
		requestBuffer.put(604, followUps[4]);
		requestBuffer.put(704, followUps[5]);
		requestBuffer.put(804, followUps[6]);
		requestBuffer.put(904, followUps[7]);
		requestBuffer.put(1004, followUps[8]);
		requestBuffer.put(1104, followUps[9]);
		requestBuffer.put(1204, followUps[10]);
		requestBuffer.put(1304, followUps[11]);
		requestBuffer.put(1404, followUps[12]);
		requestBuffer.put(1504, followUps[13]);
		requestBuffer.put(1604, followUps[14]);
		requestBuffer.put(1704, followUps[15]);
		requestBuffer.put(1804, followUps[16]);
		requestBuffer.put(1904, followUps[17]);
		requestBuffer.put(2004, followUps[18]);
		
		// A label sits at the slot start plus 87. The last label covers 2005 to 2017, so positions
		// 2018 to 2069 are not written by this method.
		putString(labels[0], 205, 13);
		putString(labels[1], 305, 13);
		putString(labels[2], 405, 13);
		putString(labels[3], 505, 13);
		putString(labels[4], 605, 13);
		putString(labels[5], 705, 13);
		putString(labels[6], 805, 13);
		putString(labels[7], 905, 13);
		putString(labels[8], 1005, 13);
		putString(labels[9], 1105, 13);
		putString(labels[10], 1205, 13);
		putString(labels[11], 1305, 13);
		putString(labels[12], 1405, 13);
		putString(labels[13], 1505, 13);
		putString(labels[14], 1605, 13);
		putString(labels[15], 1705, 13);
		putString(labels[16], 1805, 13);
		putString(labels[17], 1905, 13);
		putString(labels[18], 2005, 13);

		((Buffer) requestBuffer).position(2070);
	}
	
}
