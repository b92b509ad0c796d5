package app.weltaria;

import java.nio.Buffer;

/**
 * A fixed-width message. The response is read and the request is written at fixed offsets. Both
 * use the same field layout, but every request offset is 22 positions further on.
 */
public class WeltaRia extends ProtocolMessage {

	public String name;
	public String code;
	public String description;

	// 19 slots, each one laid out 100 characters after the previous one
	public String[] slotNames		= new String[19];
	public String[] slotFlags		= new String[19];
	public String[] slotValues		= new String[19];
	public String[] slotTypes		= new String[19];
	/**
	 * Held as raw bytes, so these are read and written without the charset, unlike every other
	 * slot field.
	 */
	public byte[]	slotBytes		= new byte[19];
	public String[] slotLabels		= new String[19];
	
	public String partOne;
	public String partTwo;
	public String partThree;
	public String partFour;

	public WeltaRia()
	{
		// Passes null options through to the full constructor.
		this(null);
	}

	public WeltaRia(Options o)
	{
		super(o);

		programId = "DMSD";
		serviceName = "ZMSAK";
		// 2070 is the 2048-byte response size plus the 22-position shift applied to every request
		// field offset.
		requestSize = 2070;
		responseSize = 2048;

		headerSize = 150;
		ioLimit = 2048;

		// Kept after the size fields are assigned, so anything it reads from them sees this
		// class's values.
		allocateBuffers();
	}

	@Override
	public void readFields() {
		((Buffer) charBuffer).clear();
		// decode consumes responseBuffer up to its limit. The later reads from it use absolute
		// indexes, so they are unaffected by that.
		charBuffer = charset.decode(responseBuffer);
		
		name = String.copyValueOf(charBuffer.array(), 16, 40);
		code =String.copyValueOf(charBuffer.array(), 56, 5);
		description = String.copyValueOf(charBuffer.array(), 62, 35);

		// Slot i starts at 96 + 100 * i, e.g. slot 18 at 1896. Within a slot the fields are name
		// +0 (20), flag +20 (1), value +21 (64), type +85 (1), raw byte +86 and label +87 (13),
		// which fills exactly 100.
		slotNames[0] = String.copyValueOf(charBuffer.array(), 96, 20);
		slotNames[1] = String.copyValueOf(charBuffer.array(), 196, 20);
		slotNames[2] = String.copyValueOf(charBuffer.array(), 296, 20);
		slotNames[3] = String.copyValueOf(charBuffer.array(), 396, 20);
		slotNames[4] = String.copyValueOf(charBuffer.array(), 496, 20);
		slotNames[5] = String.copyValueOf(charBuffer.array(), 596, 20);
		slotNames[6] = String.copyValueOf(charBuffer.array(), 696, 20);
		slotNames[7] = String.copyValueOf(charBuffer.array(), 796, 20);
		slotNames[8] = String.copyValueOf(charBuffer.array(), 896, 20);
		slotNames[9] = String.copyValueOf(charBuffer.array(), 996, 20);
		slotNames[10] = String.copyValueOf(charBuffer.array(), 1096, 20);
		slotNames[11] = String.copyValueOf(charBuffer.array(), 1196, 20);
		slotNames[12] = String.copyValueOf(charBuffer.array(), 1296, 20);
		slotNames[13] = String.copyValueOf(charBuffer.array(), 1396, 20);
		slotNames[14] = String.copyValueOf(charBuffer.array(), 1496, 20);
		slotNames[15] = String.copyValueOf(charBuffer.array(), 1596, 20);
		slotNames[16] = String.copyValueOf(charBuffer.array(), 1696, 20);
		slotNames[17] = String.copyValueOf(charBuffer.array(), 1796, 20);
		slotNames[18] = String.copyValueOf(charBuffer.array(), 1896, 20);
		
		slotFlags[0] = String.copyValueOf(charBuffer.array(), 116, 1);
		slotFlags[1] = String.copyValueOf(charBuffer.array(), 216, 1);
		slotFlags[2] = String.copyValueOf(charBuffer.array(), 316, 1);
		slotFlags[3] = String.copyValueOf(charBuffer.array(), 416, 1);
		slotFlags[4] = String.copyValueOf(charBuffer.array(), 516, 1);
		slotFlags[5] = String.copyValueOf(charBuffer.array(), 616, 1);
		slotFlags[6] = String.copyValueOf(charBuffer.array(), 716, 1);
		slotFlags[7] = String.copyValueOf(charBuffer.array(), 816, 1);
		slotFlags[8] = String.copyValueOf(charBuffer.array(), 916, 1);
		slotFlags[9] = String.copyValueOf(charBuffer.array(), 1016, 1);
		slotFlags[10] = String.copyValueOf(charBuffer.array(), 1116, 1);
		slotFlags[11] = String.copyValueOf(charBuffer.array(), 1216, 1);
		slotFlags[12] = String.copyValueOf(charBuffer.array(), 1316, 1);
		slotFlags[13] = String.copyValueOf(charBuffer.array(), 1416, 1);
		slotFlags[14] = String.copyValueOf(charBuffer.array(), 1516, 1);
		slotFlags[15] = String.copyValueOf(charBuffer.array(), 1616, 1);
		slotFlags[16] = String.copyValueOf(charBuffer.array(), 1716, 1);
		slotFlags[17] = String.copyValueOf(charBuffer.array(), 1816, 1);
		slotFlags[18] = String.copyValueOf(charBuffer.array(), 1916, 1);
		
		slotValues[0] = String.copyValueOf(charBuffer.array(), 117, 64);
		slotValues[1] = String.copyValueOf(charBuffer.array(), 217, 64);
		slotValues[2] = String.copyValueOf(charBuffer.array(), 317, 64);
		slotValues[3] = String.copyValueOf(charBuffer.array(), 417, 64);
		slotValues[4] = String.copyValueOf(charBuffer.array(), 517, 64);
		slotValues[5] = String.copyValueOf(charBuffer.array(), 617, 64);
		slotValues[6] = String.copyValueOf(charBuffer.array(), 717, 64);
		slotValues[7] = String.copyValueOf(charBuffer.array(), 817, 64);
		slotValues[8] = String.copyValueOf(charBuffer.array(), 917, 64);
		slotValues[9] = String.copyValueOf(charBuffer.array(), 1017, 64);
		slotValues[10] = String.copyValueOf(charBuffer.array(), 1117, 64);
		slotValues[11] = String.copyValueOf(charBuffer.array(), 1217, 64);
		slotValues[12] = String.copyValueOf(charBuffer.array(), 1317, 64);
		slotValues[13] = String.copyValueOf(charBuffer.array(), 1417, 64);
		slotValues[14] = String.copyValueOf(charBuffer.array(), 1517, 64);
		slotValues[15] = String.copyValueOf(charBuffer.array(), 1617, 64);
		slotValues[16] = String.copyValueOf(charBuffer.array(), 1717, 64);
		slotValues[17] = String.copyValueOf(charBuffer.array(), 1817, 64);
		slotValues[18] = String.copyValueOf(charBuffer.array(), 1917, 64);

		slotTypes[0] = String.copyValueOf(charBuffer.array(), 181, 1);
		slotTypes[1] = String.copyValueOf(charBuffer.array(), 281, 1);
		slotTypes[2] = String.copyValueOf(charBuffer.array(), 381, 1);
		slotTypes[3] = String.copyValueOf(charBuffer.array(), 481, 1);
		slotTypes[4] = String.copyValueOf(charBuffer.array(), 581, 1);
		slotTypes[5] = String.copyValueOf(charBuffer.array(), 681, 1);
		slotTypes[6] = String.copyValueOf(charBuffer.array(), 781, 1);
		slotTypes[7] = String.copyValueOf(charBuffer.array(), 881, 1);
		slotTypes[8] = String.copyValueOf(charBuffer.array(), 981, 1);
		slotTypes[9] = String.copyValueOf(charBuffer.array(), 1081, 1);
		slotTypes[10] = String.copyValueOf(charBuffer.array(), 1181, 1);
		slotTypes[11] = String.copyValueOf(charBuffer.array(), 1281, 1);
		slotTypes[12] = String.copyValueOf(charBuffer.array(), 1381, 1);
		slotTypes[13] = String.copyValueOf(charBuffer.array(), 1481, 1);
		slotTypes[14] = String.copyValueOf(charBuffer.array(), 1581, 1);
		slotTypes[15] = String.copyValueOf(charBuffer.array(), 1681, 1);
		slotTypes[16] = String.copyValueOf(charBuffer.array(), 1781, 1);
		slotTypes[17] = String.copyValueOf(charBuffer.array(), 1881, 1);
		slotTypes[18] = String.copyValueOf(charBuffer.array(), 1981, 1);		

		// Taken from the byte buffer, not the decoded chars, so this is the undecoded byte at that
		// offset.
		slotBytes[0] = (byte)responseBuffer.get(182);
		slotBytes[1] = (byte)responseBuffer.get(282);
		slotBytes[2] = (byte)responseBuffer.get(382);
		slotBytes[3] = (byte)responseBuffer.get(482);
		slotBytes[4] = (byte)responseBuffer.get(582);
		slotBytes[5] = (byte)responseBuffer.get(682);
		slotBytes[6] = (byte)responseBuffer.get(782);
		slotBytes[7] = (byte)responseBuffer.get(882);
		slotBytes[8] = (byte)responseBuffer.get(982);
		slotBytes[9] = (byte)responseBuffer.get(1082);
		slotBytes[10] = (byte)responseBuffer.get(1182);
		slotBytes[11] = (byte)responseBuffer.get(1282);
		slotBytes[12] = (byte)responseBuffer.get(1382);
		slotBytes[13] = (byte)responseBuffer.get(1482);
		slotBytes[14] = (byte)responseBuffer.get(1582);
		slotBytes[15] = (byte)responseBuffer.get(1682);
		slotBytes[16] = (byte)responseBuffer.get(1782);
		slotBytes[17] = (byte)responseBuffer.get(1882);
		slotBytes[18] = (byte)responseBuffer.get(1982);
		
		slotLabels[0] = String.copyValueOf(charBuffer.array(), 183, 13);
		slotLabels[1] = String.copyValueOf(charBuffer.array(), 283, 13);
		slotLabels[2] = String.copyValueOf(charBuffer.array(), 383, 13);
		slotLabels[3] = String.copyValueOf(charBuffer.array(), 483, 13);
		slotLabels[4] = String.copyValueOf(charBuffer.array(), 583, 13);
		slotLabels[5] = String.copyValueOf(charBuffer.array(), 683, 13);
		slotLabels[6] = String.copyValueOf(charBuffer.array(), 783, 13);
		slotLabels[7] = String.copyValueOf(charBuffer.array(), 883, 13);
		slotLabels[8] = String.copyValueOf(charBuffer.array(), 983, 13);
		slotLabels[9] = String.copyValueOf(charBuffer.array(), 1083, 13);
		slotLabels[10] = String.copyValueOf(charBuffer.array(), 1183, 13);
		slotLabels[11] = String.copyValueOf(charBuffer.array(), 1283, 13);
		slotLabels[12] = String.copyValueOf(charBuffer.array(), 1383, 13);
		slotLabels[13] = String.copyValueOf(charBuffer.array(), 1483, 13);
		slotLabels[14] = String.copyValueOf(charBuffer.array(), 1583, 13);
		slotLabels[15] = String.copyValueOf(charBuffer.array(), 1683, 13);
		slotLabels[16] = String.copyValueOf(charBuffer.array(), 1783, 13);
		slotLabels[17] = String.copyValueOf(charBuffer.array(), 1883, 13);
		slotLabels[18] = String.copyValueOf(charBuffer.array(), 1983, 13);
		
		// Next Do Headers 
		partOne = String.copyValueOf(charBuffer.array(), 0, 2);
		partTwo = String.copyValueOf(charBuffer.array(), 2, 2);
		partThree = String.copyValueOf(charBuffer.array(), 4, 4);
		String.copyValueOf(charBuffer.array(), 4, 2);
		partFour = String.copyValueOf(charBuffer.array(), 8, 8);
		String.copyValueOf(charBuffer.array(), 16, 20);
		String.copyValueOf(charBuffer.array(), 2024, 8);
		String.copyValueOf(charBuffer.array(), 2032, 4);
		String.copyValueOf(charBuffer.array(), 2036, 4);
		responseBuffer.getInt(2040);
		responseBuffer.getInt(2044);
	}

	@Override
	public void writeHeader(int ioLength) {
		headerBuffer = charset.encode(partOne + partTwo + partThree + partFour);
		requestBuffer.put(headerBuffer);
	}

	@Override
	public void writeFixedFields() {

		putString(name, 38, 40);
		putString(code, 78, 5);
		putString(description, 84, 35);

		putString(slotNames[0], 118, 20);
		putString(slotNames[1], 218, 20);
		putString(slotNames[2], 318, 20);
		putString(slotNames[3], 418, 20);
		putString(slotNames[4], 518, 20);
		putString(slotNames[5], 618, 20);
		putString(slotNames[6], 718, 20);
		putString(slotNames[7], 818, 20);
		putString(slotNames[8], 918, 20);
		putString(slotNames[9], 1018, 20);
		putString(slotNames[10], 1118, 20);
		putString(slotNames[11], 1218, 20);
		putString(slotNames[12], 1318, 20);
		putString(slotNames[13], 1418, 20);
		putString(slotNames[14], 1518, 20);
		putString(slotNames[15], 1618, 20);
		putString(slotNames[16], 1718, 20);
		putString(slotNames[17], 1818, 20);
		putString(slotNames[18], 1918, 20);
		
		putString(slotFlags[0], 138, 1);
		putString(slotFlags[1], 238, 1);
		putString(slotFlags[2], 338, 1);
		putString(slotFlags[3], 438, 1);
		putString(slotFlags[4], 538, 1);
		putString(slotFlags[5], 638, 1);
		putString(slotFlags[6], 738, 1);
		putString(slotFlags[7], 838, 1);
		putString(slotFlags[8], 938, 1);
		putString(slotFlags[9], 1038, 1);
		putString(slotFlags[10], 1138, 1);
		putString(slotFlags[11], 1238, 1);
		putString(slotFlags[12], 1338, 1);
		putString(slotFlags[13], 1438, 1);
		putString(slotFlags[14], 1538, 1);
		putString(slotFlags[15], 1638, 1);
		putString(slotFlags[16], 1738, 1);
		putString(slotFlags[17], 1838, 1);
		putString(slotFlags[18], 1938, 1);
		
		putString(slotValues[0], 139, 64);
		putString(slotValues[1], 239, 64);
		putString(slotValues[2], 339, 64);
		putString(slotValues[3], 439, 64);
		putString(slotValues[4], 539, 64);
		putString(slotValues[5], 639, 64);
		putString(slotValues[6], 739, 64);
		putString(slotValues[7], 839, 64);
		putString(slotValues[8], 939, 64);
		putString(slotValues[9], 1039, 64);
		putString(slotValues[10], 1139, 64);
		putString(slotValues[11], 1239, 64);
		putString(slotValues[12], 1339, 64);
		putString(slotValues[13], 1439, 64);
		putString(slotValues[14], 1539, 64);
		putString(slotValues[15], 1639, 64);
		putString(slotValues[16], 1739, 64);
		putString(slotValues[17], 1839, 64);
		putString(slotValues[18], 1939, 64);
		
		putString(slotTypes[0], 203, 1);
		putString(slotTypes[1], 303, 1);
		putString(slotTypes[2], 403, 1);
		putString(slotTypes[3], 503, 1);
		putString(slotTypes[4], 603, 1);
		putString(slotTypes[5], 703, 1);
		putString(slotTypes[6], 803, 1);
		putString(slotTypes[7], 903, 1);
		putString(slotTypes[8], 1003, 1);
		putString(slotTypes[9], 1103, 1);
		putString(slotTypes[10], 1203, 1);
		putString(slotTypes[11], 1303, 1);
		putString(slotTypes[12], 1403, 1);
		putString(slotTypes[13], 1503, 1);
		putString(slotTypes[14], 1603, 1);
		putString(slotTypes[15], 1703, 1);
		putString(slotTypes[16], 1803, 1);
		putString(slotTypes[17], 1903, 1);
		putString(slotTypes[18], 2003, 1);
		
		// Raw byte at slot offset +86, bypassing the charset as on the read side.
		requestBuffer.put(204, slotBytes[0]);
		requestBuffer.put(304, slotBytes[1]);
		requestBuffer.put(404, slotBytes[2]);
		requestBuffer.put(504, slotBytes[3]);
		requestBuffer.put(604, slotBytes[4]);
		requestBuffer.put(704, slotBytes[5]);
		requestBuffer.put(804, slotBytes[6]);
		requestBuffer.put(904, slotBytes[7]);
		requestBuffer.put(1004, slotBytes[8]);
		requestBuffer.put(1104, slotBytes[9]);
		requestBuffer.put(1204, slotBytes[10]);
		requestBuffer.put(1304, slotBytes[11]);
		requestBuffer.put(1404, slotBytes[12]);
		requestBuffer.put(1504, slotBytes[13]);
		requestBuffer.put(1604, slotBytes[14]);
		requestBuffer.put(1704, slotBytes[15]);
		requestBuffer.put(1804, slotBytes[16]);
		requestBuffer.put(1904, slotBytes[17]);
		requestBuffer.put(2004, slotBytes[18]);
		
		putString(slotLabels[0], 205, 13);
		putString(slotLabels[1], 305, 13);
		putString(slotLabels[2], 405, 13);
		putString(slotLabels[3], 505, 13);
		putString(slotLabels[4], 605, 13);
		putString(slotLabels[5], 705, 13);
		putString(slotLabels[6], 805, 13);
		putString(slotLabels[7], 905, 13);
		putString(slotLabels[8], 1005, 13);
		putString(slotLabels[9], 1105, 13);
		putString(slotLabels[10], 1205, 13);
		putString(slotLabels[11], 1305, 13);
		putString(slotLabels[12], 1405, 13);
		putString(slotLabels[13], 1505, 13);
		putString(slotLabels[14], 1605, 13);
		putString(slotLabels[15], 1705, 13);
		putString(slotLabels[16], 1805, 13);
		putString(slotLabels[17], 1905, 13);
		putString(slotLabels[18], 2005, 13);

		((Buffer) requestBuffer).position(2070);
	}
	
}
