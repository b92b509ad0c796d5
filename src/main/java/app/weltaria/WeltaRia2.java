/*
 * Maps one fixed-layout record onto public fields, in both directions, as a subclass of
 * ProtocolMessage. readFields decodes the whole response once through the charset. It slices text
 * fields from the decoded chars and reads flags and shorts straight from the raw bytes at the same
 * offsets. For a request, writeHeader puts the four header strings at the request buffer's current
 * position. writeFixedFields then writes every body field at an absolute offset exactly 22 bytes
 * past where readFields found it, and finally moves the position to 2070. A response can therefore
 * be read, edited in place and written back, provided writeHeader runs before writeFixedFields.
 */
package app.weltaria;

import java.nio.Buffer;

/**
 * The buffers, charset, charBuffer and headerBuffer used below are inherited state, and every
 * method here reads or replaces them rather than owning separate copies. The public fields are the
 * only per-message data, and readFields overwrites all of them on each call.
 */
public class WeltaRia2 extends ProtocolMessage {

	/**
	 * textN spans response chars 36..55, the same span that textO14 (36..49) and textP6 (50..55)
	 * split between them. One response fills all three, so chars "ABCDEFGHIJKLMNOPQRST" give textN
	 * that whole string, textO14 "ABCDEFGHIJKLMN" and textP6 "OPQRST".
	 */
	public String textN;
	public String textO14;
	public String textP6;
	/**
	 * textQ20 mirrors the textN layout at chars 56..75, with textR14 covering 56..69 and textS6
	 * covering 70..75.
	 */
	public String textQ20;
	public String textR14;
	public String textS6;
	/**
	 * textT1 is the single char at 76, followed by three raw bytes at 77, 78 and 79.
	 */
	public String textT1;
	/**
	 * Flag fields hold raw signed bytes rather than decoded chars, so a byte above 127 reads back
	 * as a negative value, for example 0xC1 as -63.
	 */
	public byte flagU77;
	public byte flagV78;
	public byte flagW79;
	public String textX;
	public String textY;
	/**
	 * flagZ sits at 82. Byte 83 is neither read nor written, so flagA starts at 84.
	 */
	public byte flagZ;
	public byte flagA;
	public byte flagB;
	public byte flagC;
	public String textD;
	/**
	 * valueE through valueK are seven consecutive shorts at 88, 90 and so on up to 100. They are
	 * read and written in whatever byte order the buffers are set to.
	 */
	public short valueE;
	public short valueF;
	public short valueG;
	public short valueH;
	public short valueI;
	public short valueJ;
	public short valueK;
	public String textL;
	public byte flagM;
	public byte flagN;
	public String textO;
	public String textP;
	public byte flagQ;
	public String tailR;
	public String textS;
	public byte flagT;
	public byte flagU;
	public byte flagV;
	public byte flagW;
	public byte flagX;
	public byte flagY;
	/**
	 * The ten raw bytes at 121..130. Byte 131 is skipped, so the 40 two-char codes start on the
	 * even offset 132.
	 */
	public byte[] flagBytes = new byte[10];
	/**
	 * Forty two-char codes at 132..211, entry i at 132 + 2*i.
	 */
	public String[] shortCodes = new String[40];
	/**
	 * Forty shorts at 212..291, entry i at 212 + 2*i.
	 */
	public short[] shortValues = new short[40];
	/**
	 * Forty one-char strings at 292..331.
	 */
	public String[] singleChars = new String[40];
	/**
	 * Forty two-char strings at 332..411, directly after singleChars.
	 */
	public String[] pairCodes = new String[40];
	/**
	 * A 30-char text at 412..441. The two 256-char texts that follow occupy 442..697 and 698..953.
	 */
	public String textE0;
	public String textF256;
	public String textG256;
	/**
	 * The four block arrays describe 12 records of 36 bytes starting at 954: a 32-char text, a
	 * 1-char flag, a 2-char code and a raw byte (32+1+2+1 = 36). Record 3, for example, has its
	 * text at 1062, flag at 1094, code at 1095 and byte at 1097.
	 */
	public String[] blockTexts = new String[12];
	public String[] blockFlags = new String[12];
	public String[] blockCodes = new String[12];
	public byte[] blockBytes = new byte[12];
	/**
	 * Read from 1386, the first byte after the twelfth block (954 + 12*36).
	 */
	public byte flagL0Block;
	public String textM0;
	public String textN0;
	public byte flagO0;
	public String textP0Pair;
	public byte flagQ0;
	public byte flagR0;
	public byte flagS0;
	public byte flagT0;
	/**
	 * The four slot arrays describe 15 records of 20 bytes starting at 1396: a short, a one-char
	 * flag, a one-char tag and a 16-char text (2+1+1+16 = 20). Slot 2, for example, uses 1436,
	 * 1438, 1439 and 1440..1455.
	 */
	public short[] slotValues = new short[15];
	public String[] slotFlags = new String[15];
	public String[] slotTags = new String[15];
	public String[] slotTexts = new String[15];
	/**
	 * Read from 1696, the first byte after the fifteenth slot (1396 + 15*20).
	 */
	public String textY0;
	public String textZ0;
	/**
	 * Forty two-char codes at 1698..1777.
	 */
	public String[] extraCodes = new String[40];
	public byte flagB0;
	public byte flagC0;
	public byte flagD0;
	public byte flagE0;
	public String textF0;
	public byte flagG0;
	public String textH0;
	/**
	 * Thirty four-char texts at 1786..1905, entry i at 1786 + 4*i.
	 */
	public String[] trailerTexts = new String[30];
	public byte flagJ0;
	public byte flagK0;
	public byte flagL0;
	public byte flagM0;
	public byte flagN0;
	public String textO0;
	/**
	 * The four header strings come from response chars 0..15 with lengths 2, 2, 4 and 8.
	 * writeHeader concatenates them in this order, so values kept at those lengths rebuild a
	 * 16-char header.
	 */
	public String headerP;
	public String headerQ;
	public String headerR;
	public String headerS;

	/**
	 * Delegates with null options, so both constructors go through the same size setup and buffer
	 * allocation.
	 */
	public WeltaRia2() {
		this(null);
	}

	/**
	 * Sets the message identity and sizes and then allocates the buffers. Each field assignment
	 * comes before allocateBuffers, so the allocation sees the final values.
	 */
	public WeltaRia2(ProtocolMessage.Options options) {
		super(options);
		programId = "DMSD";
		serviceName = "ZMSWF";
		// 2070 is responseSize plus 22. This matches the constant 22-byte shift between each
		// field's read offset and its write offset. writeFixedFields also uses 2070 as the
		// request's final position.
		requestSize = 2070;
		responseSize = 2048;
		headerSize = 150;
		// ioLimit equals responseSize, 2048 bytes.
		ioLimit = 2048;
		// Must stay the last step, because the size fields above are only complete at this point.
		allocateBuffers();
	}

	/**
	 * Rebuilds every public field from responseBuffer. Text fields are copied out of the decoded
	 * char array, and bytes and shorts are read with absolute indexes. No read depends on buffer
	 * position or on the order of the reads. The method relies on one char per byte, so char index
	 * i and byte index i refer to the same place in the record.
	 */
	@Override
	public void readFields() {
		((Buffer) charBuffer).clear();
		// Charset.decode consumes responseBuffer from its position to its limit, so the position
		// must be 0 for char offsets to line up with byte offsets. The decode advances
		// responseBuffer's position to its limit. The absolute get and getShort calls below ignore
		// position and are unaffected. Calling clear through Buffer binds to the method defined on
		// Buffer itself, which exists on every Java version.
		charBuffer = charset.decode(responseBuffer);
		// These three reads cover the same chars 36..55. textN gets the full 20, and textO14 and
		// textP6 get its first 14 and last 6.
		textN = String.copyValueOf(charBuffer.array(), 36, 20);
		textO14 = String.copyValueOf(charBuffer.array(), 36, 14);
		textP6 = String.copyValueOf(charBuffer.array(), 50, 6);
		// Chars 56..75 are read the same way as the textN group above: whole, then split 14 and 6.
		textQ20 = String.copyValueOf(charBuffer.array(), 56, 20);
		textR14 = String.copyValueOf(charBuffer.array(), 56, 14);
		textS6 = String.copyValueOf(charBuffer.array(), 70, 6);
		textT1 = String.copyValueOf(charBuffer.array(), 76, 1);
		// Raw byte reads from the undecoded buffer, so their values do not pass through the
		// charset.
		flagU77 = responseBuffer.get(77);
		flagV78 = responseBuffer.get(78);
		flagW79 = responseBuffer.get(79);
		textX = String.copyValueOf(charBuffer.array(), 80, 1);
		textY = String.copyValueOf(charBuffer.array(), 81, 1);
		// Offset 83 is deliberately not read, and the next flag is at 84.
		flagZ = responseBuffer.get(82);
		flagA = responseBuffer.get(84);
		flagB = responseBuffer.get(85);
		flagC = responseBuffer.get(86);
		textD = String.copyValueOf(charBuffer.array(), 87, 1);
		// Each getShort reads two bytes, so these seven values fill 88..101. The next text field
		// starts at 102.
		valueE = responseBuffer.getShort(88);
		valueF = responseBuffer.getShort(90);
		valueG = responseBuffer.getShort(92);
		valueH = responseBuffer.getShort(94);
		valueI = responseBuffer.getShort(96);
		valueJ = responseBuffer.getShort(98);
		valueK = responseBuffer.getShort(100);
		// A four-char text at 102..105, then two raw bytes, two two-char texts at 108 and 110, and
		// single chars and bytes up to 120.
		textL = String.copyValueOf(charBuffer.array(), 102, 4);
		flagM = responseBuffer.get(106);
		flagN = responseBuffer.get(107);
		textO = String.copyValueOf(charBuffer.array(), 108, 2);
		textP = String.copyValueOf(charBuffer.array(), 110, 2);
		flagQ = responseBuffer.get(112);
		tailR = String.copyValueOf(charBuffer.array(), 113, 1);
		textS = String.copyValueOf(charBuffer.array(), 114, 1);
		flagT = responseBuffer.get(115);
		flagU = responseBuffer.get(116);
		flagV = responseBuffer.get(117);
		flagW = responseBuffer.get(118);
		flagX = responseBuffer.get(119);
		flagY = responseBuffer.get(120);
		// Ten raw bytes at 121..130, stored into the fixed ten-slot array.
		flagBytes[0] = responseBuffer.get(121);
		flagBytes[1] = responseBuffer.get(122);
		flagBytes[2] = responseBuffer.get(123);
		flagBytes[3] = responseBuffer.get(124);
		flagBytes[4] = responseBuffer.get(125);
		flagBytes[5] = responseBuffer.get(126);
		flagBytes[6] = responseBuffer.get(127);
		flagBytes[7] = responseBuffer.get(128);
		flagBytes[8] = responseBuffer.get(129);
		flagBytes[9] = responseBuffer.get(130);
		// The code group starts at 132, leaving 131 unread. Entry i is read from 132 + 2*i, so
		// entry 39 comes from 210..211.
		shortCodes[0] = String.copyValueOf(charBuffer.array(), 132, 2);
		shortCodes[1] = String.copyValueOf(charBuffer.array(), 134, 2);
		shortCodes[2] = String.copyValueOf(charBuffer.array(), 136, 2);
		shortCodes[3] = String.copyValueOf(charBuffer.array(), 138, 2);
		shortCodes[4] = String.copyValueOf(charBuffer.array(), 140, 2);
		shortCodes[5] = String.copyValueOf(charBuffer.array(), 142, 2);
		shortCodes[6] = String.copyValueOf(charBuffer.array(), 144, 2);
		shortCodes[7] = String.copyValueOf(charBuffer.array(), 146, 2);
		shortCodes[8] = String.copyValueOf(charBuffer.array(), 148, 2);
		shortCodes[9] = String.copyValueOf(charBuffer.array(), 150, 2);
		shortCodes[10] = String.copyValueOf(charBuffer.array(), 152, 2);
		shortCodes[11] = String.copyValueOf(charBuffer.array(), 154, 2);
		shortCodes[12] = String.copyValueOf(charBuffer.array(), 156, 2);
		shortCodes[13] = String.copyValueOf(charBuffer.array(), 158, 2);
		shortCodes[14] = String.copyValueOf(charBuffer.array(), 160, 2);
		shortCodes[15] = String.copyValueOf(charBuffer.array(), 162, 2);
		shortCodes[16] = String.copyValueOf(charBuffer.array(), 164, 2);
		shortCodes[17] = String.copyValueOf(charBuffer.array(), 166, 2);
		shortCodes[18] = String.copyValueOf(charBuffer.array(), 168, 2);
		shortCodes[19] = String.copyValueOf(charBuffer.array(), 170, 2);
		shortCodes[20] = String.copyValueOf(charBuffer.array(), 172, 2);
		shortCodes[21] = String.copyValueOf(charBuffer.array(), 174, 2);
		shortCodes[22] = String.copyValueOf(charBuffer.array(), 176, 2);
		shortCodes[23] = String.copyValueOf(charBuffer.array(), 178, 2);
		shortCodes[24] = String.copyValueOf(charBuffer.array(), 180, 2);
		shortCodes[25] = String.copyValueOf(charBuffer.array(), 182, 2);
		shortCodes[26] = String.copyValueOf(charBuffer.array(), 184, 2);
		shortCodes[27] = String.copyValueOf(charBuffer.array(), 186, 2);
		shortCodes[28] = String.copyValueOf(charBuffer.array(), 188, 2);
		shortCodes[29] = String.copyValueOf(charBuffer.array(), 190, 2);
		shortCodes[30] = String.copyValueOf(charBuffer.array(), 192, 2);
		shortCodes[31] = String.copyValueOf(charBuffer.array(), 194, 2);
		shortCodes[32] = String.copyValueOf(charBuffer.array(), 196, 2);
		shortCodes[33] = String.copyValueOf(charBuffer.array(), 198, 2);
		shortCodes[34] = String.copyValueOf(charBuffer.array(), 200, 2);
		shortCodes[35] = String.copyValueOf(charBuffer.array(), 202, 2);
		shortCodes[36] = String.copyValueOf(charBuffer.array(), 204, 2);
		shortCodes[37] = String.copyValueOf(charBuffer.array(), 206, 2);
		shortCodes[38] = String.copyValueOf(charBuffer.array(), 208, 2);
		shortCodes[39] = String.copyValueOf(charBuffer.array(), 210, 2);
		// Entry i comes from 212 + 2*i, so entry 39 ends at 291.
		shortValues[0] = responseBuffer.getShort(212);
		shortValues[1] = responseBuffer.getShort(214);
		shortValues[2] = responseBuffer.getShort(216);
		shortValues[3] = responseBuffer.getShort(218);
		shortValues[4] = responseBuffer.getShort(220);
		shortValues[5] = responseBuffer.getShort(222);
		shortValues[6] = responseBuffer.getShort(224);
		shortValues[7] = responseBuffer.getShort(226);
		shortValues[8] = responseBuffer.getShort(228);
		shortValues[9] = responseBuffer.getShort(230);
		shortValues[10] = responseBuffer.getShort(232);
		shortValues[11] = responseBuffer.getShort(234);
		shortValues[12] = responseBuffer.getShort(236);
		shortValues[13] = responseBuffer.getShort(238);
		shortValues[14] = responseBuffer.getShort(240);
		shortValues[15] = responseBuffer.getShort(242);
		shortValues[16] = responseBuffer.getShort(244);
		shortValues[17] = responseBuffer.getShort(246);
		shortValues[18] = responseBuffer.getShort(248);
		shortValues[19] = responseBuffer.getShort(250);
		shortValues[20] = responseBuffer.getShort(252);
		shortValues[21] = responseBuffer.getShort(254);
		shortValues[22] = responseBuffer.getShort(256);
		shortValues[23] = responseBuffer.getShort(258);
		shortValues[24] = responseBuffer.getShort(260);
		shortValues[25] = responseBuffer.getShort(262);
		shortValues[26] = responseBuffer.getShort(264);
		shortValues[27] = responseBuffer.getShort(266);
		shortValues[28] = responseBuffer.getShort(268);
		shortValues[29] = responseBuffer.getShort(270);
		shortValues[30] = responseBuffer.getShort(272);
		shortValues[31] = responseBuffer.getShort(274);
		shortValues[32] = responseBuffer.getShort(276);
		shortValues[33] = responseBuffer.getShort(278);
		shortValues[34] = responseBuffer.getShort(280);
		shortValues[35] = responseBuffer.getShort(282);
		shortValues[36] = responseBuffer.getShort(284);
		shortValues[37] = responseBuffer.getShort(286);
		shortValues[38] = responseBuffer.getShort(288);
		shortValues[39] = responseBuffer.getShort(290);
		// Each entry is one char at 292 + i, covering 292..331.
		singleChars[0] = String.copyValueOf(charBuffer.array(), 292, 1);
		singleChars[1] = String.copyValueOf(charBuffer.array(), 293, 1);
		singleChars[2] = String.copyValueOf(charBuffer.array(), 294, 1);
		singleChars[3] = String.copyValueOf(charBuffer.array(), 295, 1);
		singleChars[4] = String.copyValueOf(charBuffer.array(), 296, 1);
		singleChars[5] = String.copyValueOf(charBuffer.array(), 297, 1);
		singleChars[6] = String.copyValueOf(charBuffer.array(), 298, 1);
		singleChars[7] = String.copyValueOf(charBuffer.array(), 299, 1);
		singleChars[8] = String.copyValueOf(charBuffer.array(), 300, 1);
		singleChars[9] = String.copyValueOf(charBuffer.array(), 301, 1);
		singleChars[10] = String.copyValueOf(charBuffer.array(), 302, 1);
		singleChars[11] = String.copyValueOf(charBuffer.array(), 303, 1);
		singleChars[12] = String.copyValueOf(charBuffer.array(), 304, 1);
		singleChars[13] = String.copyValueOf(charBuffer.array(), 305, 1);
		singleChars[14] = String.copyValueOf(charBuffer.array(), 306, 1);
		singleChars[15] = String.copyValueOf(charBuffer.array(), 307, 1);
		singleChars[16] = String.copyValueOf(charBuffer.array(), 308, 1);
		singleChars[17] = String.copyValueOf(charBuffer.array(), 309, 1);
		singleChars[18] = String.copyValueOf(charBuffer.array(), 310, 1);
		singleChars[19] = String.copyValueOf(charBuffer.array(), 311, 1);
		singleChars[20] = String.copyValueOf(charBuffer.array(), 312, 1);
		singleChars[21] = String.copyValueOf(charBuffer.array(), 313, 1);
		singleChars[22] = String.copyValueOf(charBuffer.array(), 314, 1);
		singleChars[23] = String.copyValueOf(charBuffer.array(), 315, 1);
		singleChars[24] = String.copyValueOf(charBuffer.array(), 316, 1);
		singleChars[25] = String.copyValueOf(charBuffer.array(), 317, 1);
		singleChars[26] = String.copyValueOf(charBuffer.array(), 318, 1);
		singleChars[27] = String.copyValueOf(charBuffer.array(), 319, 1);
		singleChars[28] = String.copyValueOf(charBuffer.array(), 320, 1);
		singleChars[29] = String.copyValueOf(charBuffer.array(), 321, 1);
		singleChars[30] = String.copyValueOf(charBuffer.array(), 322, 1);
		singleChars[31] = String.copyValueOf(charBuffer.array(), 323, 1);
		singleChars[32] = String.copyValueOf(charBuffer.array(), 324, 1);
		singleChars[33] = String.copyValueOf(charBuffer.array(), 325, 1);
		singleChars[34] = String.copyValueOf(charBuffer.array(), 326, 1);
		singleChars[35] = String.copyValueOf(charBuffer.array(), 327, 1);
		singleChars[36] = String.copyValueOf(charBuffer.array(), 328, 1);
		singleChars[37] = String.copyValueOf(charBuffer.array(), 329, 1);
		singleChars[38] = String.copyValueOf(charBuffer.array(), 330, 1);
		singleChars[39] = String.copyValueOf(charBuffer.array(), 331, 1);
		// Entry i comes from 332 + 2*i, ending at 411 for entry 39.
		pairCodes[0] = String.copyValueOf(charBuffer.array(), 332, 2);
		pairCodes[1] = String.copyValueOf(charBuffer.array(), 334, 2);
		pairCodes[2] = String.copyValueOf(charBuffer.array(), 336, 2);
		pairCodes[3] = String.copyValueOf(charBuffer.array(), 338, 2);
		pairCodes[4] = String.copyValueOf(charBuffer.array(), 340, 2);
		pairCodes[5] = String.copyValueOf(charBuffer.array(), 342, 2);
		pairCodes[6] = String.copyValueOf(charBuffer.array(), 344, 2);
		pairCodes[7] = String.copyValueOf(charBuffer.array(), 346, 2);
		pairCodes[8] = String.copyValueOf(charBuffer.array(), 348, 2);
		pairCodes[9] = String.copyValueOf(charBuffer.array(), 350, 2);
		pairCodes[10] = String.copyValueOf(charBuffer.array(), 352, 2);
		pairCodes[11] = String.copyValueOf(charBuffer.array(), 354, 2);
		pairCodes[12] = String.copyValueOf(charBuffer.array(), 356, 2);
		pairCodes[13] = String.copyValueOf(charBuffer.array(), 358, 2);
		pairCodes[14] = String.copyValueOf(charBuffer.array(), 360, 2);
		pairCodes[15] = String.copyValueOf(charBuffer.array(), 362, 2);
		pairCodes[16] = String.copyValueOf(charBuffer.array(), 364, 2);
		pairCodes[17] = String.copyValueOf(charBuffer.array(), 366, 2);
		pairCodes[18] = String.copyValueOf(charBuffer.array(), 368, 2);
		pairCodes[19] = String.copyValueOf(charBuffer.array(), 370, 2);
		pairCodes[20] = String.copyValueOf(charBuffer.array(), 372, 2);
		pairCodes[21] = String.copyValueOf(charBuffer.array(), 374, 2);
		pairCodes[22] = String.copyValueOf(charBuffer.array(), 376, 2);
		pairCodes[23] = String.copyValueOf(charBuffer.array(), 378, 2);
		pairCodes[24] = String.copyValueOf(charBuffer.array(), 380, 2);
		pairCodes[25] = String.copyValueOf(charBuffer.array(), 382, 2);
		pairCodes[26] = String.copyValueOf(charBuffer.array(), 384, 2);
		pairCodes[27] = String.copyValueOf(charBuffer.array(), 386, 2);
		pairCodes[28] = String.copyValueOf(charBuffer.array(), 388, 2);
		pairCodes[29] = String.copyValueOf(charBuffer.array(), 390, 2);
		pairCodes[30] = String.copyValueOf(charBuffer.array(), 392, 2);
		pairCodes[31] = String.copyValueOf(charBuffer.array(), 394, 2);
		pairCodes[32] = String.copyValueOf(charBuffer.array(), 396, 2);
		pairCodes[33] = String.copyValueOf(charBuffer.array(), 398, 2);
		pairCodes[34] = String.copyValueOf(charBuffer.array(), 400, 2);
		pairCodes[35] = String.copyValueOf(charBuffer.array(), 402, 2);
		pairCodes[36] = String.copyValueOf(charBuffer.array(), 404, 2);
		pairCodes[37] = String.copyValueOf(charBuffer.array(), 406, 2);
		pairCodes[38] = String.copyValueOf(charBuffer.array(), 408, 2);
		pairCodes[39] = String.copyValueOf(charBuffer.array(), 410, 2);
		// Three consecutive texts of 30, 256 and 256 chars fill 412..953 with no gaps.
		textE0 = String.copyValueOf(charBuffer.array(), 412, 30);
		textF256 = String.copyValueOf(charBuffer.array(), 442, 256);
		textG256 = String.copyValueOf(charBuffer.array(), 698, 256);
		// Record i text starts at 954 + 36*i and takes 32 chars, so record 11 starts at 1350.
		blockTexts[0] = String.copyValueOf(charBuffer.array(), 954, 32);
		blockTexts[1] = String.copyValueOf(charBuffer.array(), 990, 32);
		blockTexts[2] = String.copyValueOf(charBuffer.array(), 1026, 32);
		blockTexts[3] = String.copyValueOf(charBuffer.array(), 1062, 32);
		blockTexts[4] = String.copyValueOf(charBuffer.array(), 1098, 32);
		blockTexts[5] = String.copyValueOf(charBuffer.array(), 1134, 32);
		blockTexts[6] = String.copyValueOf(charBuffer.array(), 1170, 32);
		blockTexts[7] = String.copyValueOf(charBuffer.array(), 1206, 32);
		blockTexts[8] = String.copyValueOf(charBuffer.array(), 1242, 32);
		blockTexts[9] = String.copyValueOf(charBuffer.array(), 1278, 32);
		blockTexts[10] = String.copyValueOf(charBuffer.array(), 1314, 32);
		blockTexts[11] = String.copyValueOf(charBuffer.array(), 1350, 32);
		// Each flag is the char just after its record's 32-char text, at 954 + 36*i + 32. Record
		// 0, for example, has its flag at 986.
		blockFlags[0] = String.copyValueOf(charBuffer.array(), 986, 1);
		blockFlags[1] = String.copyValueOf(charBuffer.array(), 1022, 1);
		blockFlags[2] = String.copyValueOf(charBuffer.array(), 1058, 1);
		blockFlags[3] = String.copyValueOf(charBuffer.array(), 1094, 1);
		blockFlags[4] = String.copyValueOf(charBuffer.array(), 1130, 1);
		blockFlags[5] = String.copyValueOf(charBuffer.array(), 1166, 1);
		blockFlags[6] = String.copyValueOf(charBuffer.array(), 1202, 1);
		blockFlags[7] = String.copyValueOf(charBuffer.array(), 1238, 1);
		blockFlags[8] = String.copyValueOf(charBuffer.array(), 1274, 1);
		blockFlags[9] = String.copyValueOf(charBuffer.array(), 1310, 1);
		blockFlags[10] = String.copyValueOf(charBuffer.array(), 1346, 1);
		blockFlags[11] = String.copyValueOf(charBuffer.array(), 1382, 1);
		// Each code takes the two chars after the flag, at 954 + 36*i + 33.
		blockCodes[0] = String.copyValueOf(charBuffer.array(), 987, 2);
		blockCodes[1] = String.copyValueOf(charBuffer.array(), 1023, 2);
		blockCodes[2] = String.copyValueOf(charBuffer.array(), 1059, 2);
		blockCodes[3] = String.copyValueOf(charBuffer.array(), 1095, 2);
		blockCodes[4] = String.copyValueOf(charBuffer.array(), 1131, 2);
		blockCodes[5] = String.copyValueOf(charBuffer.array(), 1167, 2);
		blockCodes[6] = String.copyValueOf(charBuffer.array(), 1203, 2);
		blockCodes[7] = String.copyValueOf(charBuffer.array(), 1239, 2);
		blockCodes[8] = String.copyValueOf(charBuffer.array(), 1275, 2);
		blockCodes[9] = String.copyValueOf(charBuffer.array(), 1311, 2);
		blockCodes[10] = String.copyValueOf(charBuffer.array(), 1347, 2);
		blockCodes[11] = String.copyValueOf(charBuffer.array(), 1383, 2);
		// Each byte is the last of its 36-byte record, at 954 + 36*i + 35. Record 11 ends at 1385.
		blockBytes[0] = responseBuffer.get(989);
		blockBytes[1] = responseBuffer.get(1025);
		blockBytes[2] = responseBuffer.get(1061);
		blockBytes[3] = responseBuffer.get(1097);
		blockBytes[4] = responseBuffer.get(1133);
		blockBytes[5] = responseBuffer.get(1169);
		blockBytes[6] = responseBuffer.get(1205);
		blockBytes[7] = responseBuffer.get(1241);
		blockBytes[8] = responseBuffer.get(1277);
		blockBytes[9] = responseBuffer.get(1313);
		blockBytes[10] = responseBuffer.get(1349);
		blockBytes[11] = responseBuffer.get(1385);
		// Seven more fields sit between the block records and the slot records, from 1386 to 1395.
		flagL0Block = responseBuffer.get(1386);
		textM0 = String.copyValueOf(charBuffer.array(), 1387, 1);
		textN0 = String.copyValueOf(charBuffer.array(), 1388, 1);
		flagO0 = responseBuffer.get(1389);
		textP0Pair = String.copyValueOf(charBuffer.array(), 1390, 2);
		flagQ0 = responseBuffer.get(1392);
		flagR0 = responseBuffer.get(1393);
		flagS0 = responseBuffer.get(1394);
		flagT0 = responseBuffer.get(1395);
		// Slot i's short is at 1396 + 20*i, so slot 14 is read at 1676.
		slotValues[0] = responseBuffer.getShort(1396);
		slotValues[1] = responseBuffer.getShort(1416);
		slotValues[2] = responseBuffer.getShort(1436);
		slotValues[3] = responseBuffer.getShort(1456);
		slotValues[4] = responseBuffer.getShort(1476);
		slotValues[5] = responseBuffer.getShort(1496);
		slotValues[6] = responseBuffer.getShort(1516);
		slotValues[7] = responseBuffer.getShort(1536);
		slotValues[8] = responseBuffer.getShort(1556);
		slotValues[9] = responseBuffer.getShort(1576);
		slotValues[10] = responseBuffer.getShort(1596);
		slotValues[11] = responseBuffer.getShort(1616);
		slotValues[12] = responseBuffer.getShort(1636);
		slotValues[13] = responseBuffer.getShort(1656);
		slotValues[14] = responseBuffer.getShort(1676);
		// Each slot's flag char follows its short, at 1396 + 20*i + 2.
		slotFlags[0] = String.copyValueOf(charBuffer.array(), 1398, 1);
		slotFlags[1] = String.copyValueOf(charBuffer.array(), 1418, 1);
		slotFlags[2] = String.copyValueOf(charBuffer.array(), 1438, 1);
		slotFlags[3] = String.copyValueOf(charBuffer.array(), 1458, 1);
		slotFlags[4] = String.copyValueOf(charBuffer.array(), 1478, 1);
		slotFlags[5] = String.copyValueOf(charBuffer.array(), 1498, 1);
		slotFlags[6] = String.copyValueOf(charBuffer.array(), 1518, 1);
		slotFlags[7] = String.copyValueOf(charBuffer.array(), 1538, 1);
		slotFlags[8] = String.copyValueOf(charBuffer.array(), 1558, 1);
		slotFlags[9] = String.copyValueOf(charBuffer.array(), 1578, 1);
		slotFlags[10] = String.copyValueOf(charBuffer.array(), 1598, 1);
		slotFlags[11] = String.copyValueOf(charBuffer.array(), 1618, 1);
		slotFlags[12] = String.copyValueOf(charBuffer.array(), 1638, 1);
		slotFlags[13] = String.copyValueOf(charBuffer.array(), 1658, 1);
		slotFlags[14] = String.copyValueOf(charBuffer.array(), 1678, 1);
		// Each slot's tag char is at 1396 + 20*i + 3.
		slotTags[0] = String.copyValueOf(charBuffer.array(), 1399, 1);
		slotTags[1] = String.copyValueOf(charBuffer.array(), 1419, 1);
		slotTags[2] = String.copyValueOf(charBuffer.array(), 1439, 1);
		slotTags[3] = String.copyValueOf(charBuffer.array(), 1459, 1);
		slotTags[4] = String.copyValueOf(charBuffer.array(), 1479, 1);
		slotTags[5] = String.copyValueOf(charBuffer.array(), 1499, 1);
		slotTags[6] = String.copyValueOf(charBuffer.array(), 1519, 1);
		slotTags[7] = String.copyValueOf(charBuffer.array(), 1539, 1);
		slotTags[8] = String.copyValueOf(charBuffer.array(), 1559, 1);
		slotTags[9] = String.copyValueOf(charBuffer.array(), 1579, 1);
		slotTags[10] = String.copyValueOf(charBuffer.array(), 1599, 1);
		slotTags[11] = String.copyValueOf(charBuffer.array(), 1619, 1);
		slotTags[12] = String.copyValueOf(charBuffer.array(), 1639, 1);
		slotTags[13] = String.copyValueOf(charBuffer.array(), 1659, 1);
		slotTags[14] = String.copyValueOf(charBuffer.array(), 1679, 1);
		// Each slot's 16-char text is at 1396 + 20*i + 4. Slot 14's text ends at 1695, right
		// before textY0.
		slotTexts[0] = String.copyValueOf(charBuffer.array(), 1400, 16);
		slotTexts[1] = String.copyValueOf(charBuffer.array(), 1420, 16);
		slotTexts[2] = String.copyValueOf(charBuffer.array(), 1440, 16);
		slotTexts[3] = String.copyValueOf(charBuffer.array(), 1460, 16);
		slotTexts[4] = String.copyValueOf(charBuffer.array(), 1480, 16);
		slotTexts[5] = String.copyValueOf(charBuffer.array(), 1500, 16);
		slotTexts[6] = String.copyValueOf(charBuffer.array(), 1520, 16);
		slotTexts[7] = String.copyValueOf(charBuffer.array(), 1540, 16);
		slotTexts[8] = String.copyValueOf(charBuffer.array(), 1560, 16);
		slotTexts[9] = String.copyValueOf(charBuffer.array(), 1580, 16);
		slotTexts[10] = String.copyValueOf(charBuffer.array(), 1600, 16);
		slotTexts[11] = String.copyValueOf(charBuffer.array(), 1620, 16);
		slotTexts[12] = String.copyValueOf(charBuffer.array(), 1640, 16);
		slotTexts[13] = String.copyValueOf(charBuffer.array(), 1660, 16);
		slotTexts[14] = String.copyValueOf(charBuffer.array(), 1680, 16);
		// Two single chars at 1696 and 1697 sit between the slots and the extra codes.
		textY0 = String.copyValueOf(charBuffer.array(), 1696, 1);
		textZ0 = String.copyValueOf(charBuffer.array(), 1697, 1);
		// Entry i comes from 1698 + 2*i, ending at 1777 for entry 39.
		extraCodes[0] = String.copyValueOf(charBuffer.array(), 1698, 2);
		extraCodes[1] = String.copyValueOf(charBuffer.array(), 1700, 2);
		extraCodes[2] = String.copyValueOf(charBuffer.array(), 1702, 2);
		extraCodes[3] = String.copyValueOf(charBuffer.array(), 1704, 2);
		extraCodes[4] = String.copyValueOf(charBuffer.array(), 1706, 2);
		extraCodes[5] = String.copyValueOf(charBuffer.array(), 1708, 2);
		extraCodes[6] = String.copyValueOf(charBuffer.array(), 1710, 2);
		extraCodes[7] = String.copyValueOf(charBuffer.array(), 1712, 2);
		extraCodes[8] = String.copyValueOf(charBuffer.array(), 1714, 2);
		extraCodes[9] = String.copyValueOf(charBuffer.array(), 1716, 2);
		extraCodes[10] = String.copyValueOf(charBuffer.array(), 1718, 2);
		extraCodes[11] = String.copyValueOf(charBuffer.array(), 1720, 2);
		extraCodes[12] = String.copyValueOf(charBuffer.array(), 1722, 2);
		extraCodes[13] = String.copyValueOf(charBuffer.array(), 1724, 2);
		extraCodes[14] = String.copyValueOf(charBuffer.array(), 1726, 2);
		extraCodes[15] = String.copyValueOf(charBuffer.array(), 1728, 2);
		extraCodes[16] = String.copyValueOf(charBuffer.array(), 1730, 2);
		extraCodes[17] = String.copyValueOf(charBuffer.array(), 1732, 2);
		extraCodes[18] = String.copyValueOf(charBuffer.array(), 1734, 2);
		extraCodes[19] = String.copyValueOf(charBuffer.array(), 1736, 2);
		extraCodes[20] = String.copyValueOf(charBuffer.array(), 1738, 2);
		extraCodes[21] = String.copyValueOf(charBuffer.array(), 1740, 2);
		extraCodes[22] = String.copyValueOf(charBuffer.array(), 1742, 2);
		extraCodes[23] = String.copyValueOf(charBuffer.array(), 1744, 2);
		extraCodes[24] = String.copyValueOf(charBuffer.array(), 1746, 2);
		extraCodes[25] = String.copyValueOf(charBuffer.array(), 1748, 2);
		extraCodes[26] = String.copyValueOf(charBuffer.array(), 1750, 2);
		extraCodes[27] = String.copyValueOf(charBuffer.array(), 1752, 2);
		extraCodes[28] = String.copyValueOf(charBuffer.array(), 1754, 2);
		extraCodes[29] = String.copyValueOf(charBuffer.array(), 1756, 2);
		extraCodes[30] = String.copyValueOf(charBuffer.array(), 1758, 2);
		extraCodes[31] = String.copyValueOf(charBuffer.array(), 1760, 2);
		extraCodes[32] = String.copyValueOf(charBuffer.array(), 1762, 2);
		extraCodes[33] = String.copyValueOf(charBuffer.array(), 1764, 2);
		extraCodes[34] = String.copyValueOf(charBuffer.array(), 1766, 2);
		extraCodes[35] = String.copyValueOf(charBuffer.array(), 1768, 2);
		extraCodes[36] = String.copyValueOf(charBuffer.array(), 1770, 2);
		extraCodes[37] = String.copyValueOf(charBuffer.array(), 1772, 2);
		extraCodes[38] = String.copyValueOf(charBuffer.array(), 1774, 2);
		extraCodes[39] = String.copyValueOf(charBuffer.array(), 1776, 2);
		// Four raw bytes at 1778..1781, then a two-char text, one byte and one char up to 1785.
		flagB0 = responseBuffer.get(1778);
		flagC0 = responseBuffer.get(1779);
		flagD0 = responseBuffer.get(1780);
		flagE0 = responseBuffer.get(1781);
		textF0 = String.copyValueOf(charBuffer.array(), 1782, 2);
		flagG0 = responseBuffer.get(1784);
		textH0 = String.copyValueOf(charBuffer.array(), 1785, 1);
		// Entry i comes from 1786 + 4*i, so entry 29 takes 1902..1905.
		trailerTexts[0] = String.copyValueOf(charBuffer.array(), 1786, 4);
		trailerTexts[1] = String.copyValueOf(charBuffer.array(), 1790, 4);
		trailerTexts[2] = String.copyValueOf(charBuffer.array(), 1794, 4);
		trailerTexts[3] = String.copyValueOf(charBuffer.array(), 1798, 4);
		trailerTexts[4] = String.copyValueOf(charBuffer.array(), 1802, 4);
		trailerTexts[5] = String.copyValueOf(charBuffer.array(), 1806, 4);
		trailerTexts[6] = String.copyValueOf(charBuffer.array(), 1810, 4);
		trailerTexts[7] = String.copyValueOf(charBuffer.array(), 1814, 4);
		trailerTexts[8] = String.copyValueOf(charBuffer.array(), 1818, 4);
		trailerTexts[9] = String.copyValueOf(charBuffer.array(), 1822, 4);
		trailerTexts[10] = String.copyValueOf(charBuffer.array(), 1826, 4);
		trailerTexts[11] = String.copyValueOf(charBuffer.array(), 1830, 4);
		trailerTexts[12] = String.copyValueOf(charBuffer.array(), 1834, 4);
		trailerTexts[13] = String.copyValueOf(charBuffer.array(), 1838, 4);
		trailerTexts[14] = String.copyValueOf(charBuffer.array(), 1842, 4);
		trailerTexts[15] = String.copyValueOf(charBuffer.array(), 1846, 4);
		trailerTexts[16] = String.copyValueOf(charBuffer.array(), 1850, 4);
		trailerTexts[17] = String.copyValueOf(charBuffer.array(), 1854, 4);
		trailerTexts[18] = String.copyValueOf(charBuffer.array(), 1858, 4);
		trailerTexts[19] = String.copyValueOf(charBuffer.array(), 1862, 4);
		trailerTexts[20] = String.copyValueOf(charBuffer.array(), 1866, 4);
		trailerTexts[21] = String.copyValueOf(charBuffer.array(), 1870, 4);
		trailerTexts[22] = String.copyValueOf(charBuffer.array(), 1874, 4);
		trailerTexts[23] = String.copyValueOf(charBuffer.array(), 1878, 4);
		trailerTexts[24] = String.copyValueOf(charBuffer.array(), 1882, 4);
		trailerTexts[25] = String.copyValueOf(charBuffer.array(), 1886, 4);
		trailerTexts[26] = String.copyValueOf(charBuffer.array(), 1890, 4);
		trailerTexts[27] = String.copyValueOf(charBuffer.array(), 1894, 4);
		trailerTexts[28] = String.copyValueOf(charBuffer.array(), 1898, 4);
		trailerTexts[29] = String.copyValueOf(charBuffer.array(), 1902, 4);
		// Five raw bytes at 1906..1910 and a final char at 1911 end the body fields.
		flagJ0 = responseBuffer.get(1906);
		flagK0 = responseBuffer.get(1907);
		flagL0 = responseBuffer.get(1908);
		flagM0 = responseBuffer.get(1909);
		flagN0 = responseBuffer.get(1910);
		textO0 = String.copyValueOf(charBuffer.array(), 1911, 1);
		// Header fields are read after the body fields. The order is harmless because every read
		// is absolute.
		headerP = String.copyValueOf(charBuffer.array(), 0, 2);
		headerQ = String.copyValueOf(charBuffer.array(), 2, 2);
		headerR = String.copyValueOf(charBuffer.array(), 4, 4);
		String.copyValueOf(charBuffer.array(), 4, 2);
		// An eight-char header field at 8..15, the last of the four values that writeHeader sends
		// back.
		headerS = String.copyValueOf(charBuffer.array(), 8, 8);
		String.copyValueOf(charBuffer.array(), 16, 20);
		String.copyValueOf(charBuffer.array(), 2024, 8);
		String.copyValueOf(charBuffer.array(), 2032, 4);
		String.copyValueOf(charBuffer.array(), 2036, 4);
		responseBuffer.getInt(2040);
		responseBuffer.getInt(2044);
	}

	/**
	 * Writes the header with a relative put at requestBuffer's current position, which advances
	 * that position by the encoded length. This has to run before writeFixedFields. Otherwise the
	 * position it finds would be 2070, not the start of the request.
	 */
	@Override
	public void writeHeader(int mode) {
		// Java string concatenation turns a null field into the four letters null. With all four
		// fields at their read lengths, the encoded header is 2+2+4+8 = 16 bytes in the
		// one-byte-per-char case.
		headerBuffer = charset.encode(headerP + headerQ + headerR + headerS);
		// Copies all remaining encoded bytes and advances requestBuffer's position by that count.
		requestBuffer.put(headerBuffer);
	}

	/**
	 * Writes each body field at an absolute offset equal to its readFields offset plus 22. For
	 * example, textN moves from 36 to 58, slotValues[14] from 1676 to 1698, and textO0 from 1911
	 * to 1933. The indexed put calls do not move the position, so the method sets it explicitly at
	 * the end.
	 */
	@Override
	public void writeFixedFields() {
		// textN is written over 58..77 first, and textO14 and textP6 then overwrite 58..71 and
		// 72..77. When these fields disagree, the later two decide the bytes sent. Changing this
		// order changes which value wins.
		putString(textN, 58, 20);
		putString(textO14, 58, 14);
		putString(textP6, 72, 6);
		// Same overlap rule at 78..97: textQ20 is written first and then replaced by textR14 at
		// 78..91 and textS6 at 92..97.
		putString(textQ20, 78, 20);
		putString(textR14, 78, 14);
		putString(textS6, 92, 6);
		putString(textT1, 98, 1);
		// The three raw bytes read at 77..79 go to 99..101, the same fields shifted by 22.
		requestBuffer.put(99, flagU77);
		requestBuffer.put(100, flagV78);
		requestBuffer.put(101, flagW79);
		putString(textX, 102, 1);
		putString(textY, 103, 1);
		// Offset 105, the shifted counterpart of unread byte 83, is not written. flagA goes to
		// 106.
		requestBuffer.put(104, flagZ);
		requestBuffer.put(106, flagA);
		requestBuffer.put(107, flagB);
		requestBuffer.put(108, flagC);
		putString(textD, 109, 1);
		// The seven shorts go to 110..123, using the request buffer's byte order.
		requestBuffer.putShort(110, valueE);
		requestBuffer.putShort(112, valueF);
		requestBuffer.putShort(114, valueG);
		requestBuffer.putShort(116, valueH);
		requestBuffer.putShort(118, valueI);
		requestBuffer.putShort(120, valueJ);
		requestBuffer.putShort(122, valueK);
		putString(textL, 124, 4);
		requestBuffer.put(128, flagM);
		requestBuffer.put(129, flagN);
		putString(textO, 130, 2);
		putString(textP, 132, 2);
		requestBuffer.put(134, flagQ);
		putString(tailR, 135, 1);
		putString(textS, 136, 1);
		requestBuffer.put(137, flagT);
		requestBuffer.put(138, flagU);
		requestBuffer.put(139, flagV);
		requestBuffer.put(140, flagW);
		requestBuffer.put(141, flagX);
		requestBuffer.put(142, flagY);
		// The ten bytes go to 143..152. Offset 153, the shifted 131, is left alone.
		requestBuffer.put(143, flagBytes[0]);
		requestBuffer.put(144, flagBytes[1]);
		requestBuffer.put(145, flagBytes[2]);
		requestBuffer.put(146, flagBytes[3]);
		requestBuffer.put(147, flagBytes[4]);
		requestBuffer.put(148, flagBytes[5]);
		requestBuffer.put(149, flagBytes[6]);
		requestBuffer.put(150, flagBytes[7]);
		requestBuffer.put(151, flagBytes[8]);
		requestBuffer.put(152, flagBytes[9]);
		// Entry i goes to 154 + 2*i, so the forty codes fill 154..233.
		putString(shortCodes[0], 154, 2);
		putString(shortCodes[1], 156, 2);
		putString(shortCodes[2], 158, 2);
		putString(shortCodes[3], 160, 2);
		putString(shortCodes[4], 162, 2);
		putString(shortCodes[5], 164, 2);
		putString(shortCodes[6], 166, 2);
		putString(shortCodes[7], 168, 2);
		putString(shortCodes[8], 170, 2);
		putString(shortCodes[9], 172, 2);
		putString(shortCodes[10], 174, 2);
		putString(shortCodes[11], 176, 2);
		putString(shortCodes[12], 178, 2);
		putString(shortCodes[13], 180, 2);
		putString(shortCodes[14], 182, 2);
		putString(shortCodes[15], 184, 2);
		putString(shortCodes[16], 186, 2);
		putString(shortCodes[17], 188, 2);
		putString(shortCodes[18], 190, 2);
		putString(shortCodes[19], 192, 2);
		putString(shortCodes[20], 194, 2);
		putString(shortCodes[21], 196, 2);
		putString(shortCodes[22], 198, 2);
		putString(shortCodes[23], 200, 2);
		putString(shortCodes[24], 202, 2);
		putString(shortCodes[25], 204, 2);
		putString(shortCodes[26], 206, 2);
		putString(shortCodes[27], 208, 2);
		putString(shortCodes[28], 210, 2);
		putString(shortCodes[29], 212, 2);
		putString(shortCodes[30], 214, 2);
		putString(shortCodes[31], 216, 2);
		putString(shortCodes[32], 218, 2);
		putString(shortCodes[33], 220, 2);
		putString(shortCodes[34], 222, 2);
		putString(shortCodes[35], 224, 2);
		putString(shortCodes[36], 226, 2);
		putString(shortCodes[37], 228, 2);
		putString(shortCodes[38], 230, 2);
		putString(shortCodes[39], 232, 2);
		// Entry i goes to 234 + 2*i, ending with entry 39 at 312..313.
		requestBuffer.putShort(234, shortValues[0]);
		requestBuffer.putShort(236, shortValues[1]);
		requestBuffer.putShort(238, shortValues[2]);
		requestBuffer.putShort(240, shortValues[3]);
		requestBuffer.putShort(242, shortValues[4]);
		requestBuffer.putShort(244, shortValues[5]);
		requestBuffer.putShort(246, shortValues[6]);
		requestBuffer.putShort(248, shortValues[7]);
		requestBuffer.putShort(250, shortValues[8]);
		requestBuffer.putShort(252, shortValues[9]);
		requestBuffer.putShort(254, shortValues[10]);
		requestBuffer.putShort(256, shortValues[11]);
		requestBuffer.putShort(258, shortValues[12]);
		requestBuffer.putShort(260, shortValues[13]);
		requestBuffer.putShort(262, shortValues[14]);
		requestBuffer.putShort(264, shortValues[15]);
		requestBuffer.putShort(266, shortValues[16]);
		requestBuffer.putShort(268, shortValues[17]);
		requestBuffer.putShort(270, shortValues[18]);
		requestBuffer.putShort(272, shortValues[19]);
		requestBuffer.putShort(274, shortValues[20]);
		requestBuffer.putShort(276, shortValues[21]);
		requestBuffer.putShort(278, shortValues[22]);
		requestBuffer.putShort(280, shortValues[23]);
		requestBuffer.putShort(282, shortValues[24]);
		requestBuffer.putShort(284, shortValues[25]);
		requestBuffer.putShort(286, shortValues[26]);
		requestBuffer.putShort(288, shortValues[27]);
		requestBuffer.putShort(290, shortValues[28]);
		requestBuffer.putShort(292, shortValues[29]);
		requestBuffer.putShort(294, shortValues[30]);
		requestBuffer.putShort(296, shortValues[31]);
		requestBuffer.putShort(298, shortValues[32]);
		requestBuffer.putShort(300, shortValues[33]);
		requestBuffer.putShort(302, shortValues[34]);
		requestBuffer.putShort(304, shortValues[35]);
		requestBuffer.putShort(306, shortValues[36]);
		requestBuffer.putShort(308, shortValues[37]);
		requestBuffer.putShort(310, shortValues[38]);
		requestBuffer.putShort(312, shortValues[39]);
		// Each one-char entry goes to 314 + i, covering 314..353.
		putString(singleChars[0], 314, 1);
		putString(singleChars[1], 315, 1);
		putString(singleChars[2], 316, 1);
		putString(singleChars[3], 317, 1);
		putString(singleChars[4], 318, 1);
		putString(singleChars[5], 319, 1);
		putString(singleChars[6], 320, 1);
		putString(singleChars[7], 321, 1);
		putString(singleChars[8], 322, 1);
		putString(singleChars[9], 323, 1);
		putString(singleChars[10], 324, 1);
		putString(singleChars[11], 325, 1);
		putString(singleChars[12], 326, 1);
		putString(singleChars[13], 327, 1);
		putString(singleChars[14], 328, 1);
		putString(singleChars[15], 329, 1);
		putString(singleChars[16], 330, 1);
		putString(singleChars[17], 331, 1);
		putString(singleChars[18], 332, 1);
		putString(singleChars[19], 333, 1);
		putString(singleChars[20], 334, 1);
		putString(singleChars[21], 335, 1);
		putString(singleChars[22], 336, 1);
		putString(singleChars[23], 337, 1);
		putString(singleChars[24], 338, 1);
		putString(singleChars[25], 339, 1);
		putString(singleChars[26], 340, 1);
		putString(singleChars[27], 341, 1);
		putString(singleChars[28], 342, 1);
		putString(singleChars[29], 343, 1);
		putString(singleChars[30], 344, 1);
		putString(singleChars[31], 345, 1);
		putString(singleChars[32], 346, 1);
		putString(singleChars[33], 347, 1);
		putString(singleChars[34], 348, 1);
		putString(singleChars[35], 349, 1);
		putString(singleChars[36], 350, 1);
		putString(singleChars[37], 351, 1);
		putString(singleChars[38], 352, 1);
		putString(singleChars[39], 353, 1);
		// Entry i goes to 354 + 2*i, ending at 433.
		putString(pairCodes[0], 354, 2);
		putString(pairCodes[1], 356, 2);
		putString(pairCodes[2], 358, 2);
		putString(pairCodes[3], 360, 2);
		putString(pairCodes[4], 362, 2);
		putString(pairCodes[5], 364, 2);
		putString(pairCodes[6], 366, 2);
		putString(pairCodes[7], 368, 2);
		putString(pairCodes[8], 370, 2);
		putString(pairCodes[9], 372, 2);
		putString(pairCodes[10], 374, 2);
		putString(pairCodes[11], 376, 2);
		putString(pairCodes[12], 378, 2);
		putString(pairCodes[13], 380, 2);
		putString(pairCodes[14], 382, 2);
		putString(pairCodes[15], 384, 2);
		putString(pairCodes[16], 386, 2);
		putString(pairCodes[17], 388, 2);
		putString(pairCodes[18], 390, 2);
		putString(pairCodes[19], 392, 2);
		putString(pairCodes[20], 394, 2);
		putString(pairCodes[21], 396, 2);
		putString(pairCodes[22], 398, 2);
		putString(pairCodes[23], 400, 2);
		putString(pairCodes[24], 402, 2);
		putString(pairCodes[25], 404, 2);
		putString(pairCodes[26], 406, 2);
		putString(pairCodes[27], 408, 2);
		putString(pairCodes[28], 410, 2);
		putString(pairCodes[29], 412, 2);
		putString(pairCodes[30], 414, 2);
		putString(pairCodes[31], 416, 2);
		putString(pairCodes[32], 418, 2);
		putString(pairCodes[33], 420, 2);
		putString(pairCodes[34], 422, 2);
		putString(pairCodes[35], 424, 2);
		putString(pairCodes[36], 426, 2);
		putString(pairCodes[37], 428, 2);
		putString(pairCodes[38], 430, 2);
		putString(pairCodes[39], 432, 2);
		// The 30-char and two 256-char texts fill 434..975 in the same back-to-back order used
		// when reading.
		putString(textE0, 434, 30);
		putString(textF256, 464, 256);
		putString(textG256, 720, 256);
		// Record i text goes to 976 + 36*i, keeping the 36-byte record stride from the response
		// layout.
		putString(blockTexts[0], 976, 32);
		putString(blockTexts[1], 1012, 32);
		putString(blockTexts[2], 1048, 32);
		putString(blockTexts[3], 1084, 32);
		putString(blockTexts[4], 1120, 32);
		putString(blockTexts[5], 1156, 32);
		putString(blockTexts[6], 1192, 32);
		putString(blockTexts[7], 1228, 32);
		putString(blockTexts[8], 1264, 32);
		putString(blockTexts[9], 1300, 32);
		putString(blockTexts[10], 1336, 32);
		putString(blockTexts[11], 1372, 32);
		// Each flag goes right after its record's text, at 976 + 36*i + 32. Record 11's flag, for
		// example, is at 1404.
		putString(blockFlags[0], 1008, 1);
		putString(blockFlags[1], 1044, 1);
		putString(blockFlags[2], 1080, 1);
		putString(blockFlags[3], 1116, 1);
		putString(blockFlags[4], 1152, 1);
		putString(blockFlags[5], 1188, 1);
		putString(blockFlags[6], 1224, 1);
		putString(blockFlags[7], 1260, 1);
		putString(blockFlags[8], 1296, 1);
		putString(blockFlags[9], 1332, 1);
		putString(blockFlags[10], 1368, 1);
		putString(blockFlags[11], 1404, 1);
		// Each code goes to 976 + 36*i + 33, right after the flag.
		putString(blockCodes[0], 1009, 2);
		putString(blockCodes[1], 1045, 2);
		putString(blockCodes[2], 1081, 2);
		putString(blockCodes[3], 1117, 2);
		putString(blockCodes[4], 1153, 2);
		putString(blockCodes[5], 1189, 2);
		putString(blockCodes[6], 1225, 2);
		putString(blockCodes[7], 1261, 2);
		putString(blockCodes[8], 1297, 2);
		putString(blockCodes[9], 1333, 2);
		putString(blockCodes[10], 1369, 2);
		putString(blockCodes[11], 1405, 2);
		// Each raw byte closes its record, at 976 + 36*i + 35. Record 11 ends at 1407.
		requestBuffer.put(1011, blockBytes[0]);
		requestBuffer.put(1047, blockBytes[1]);
		requestBuffer.put(1083, blockBytes[2]);
		requestBuffer.put(1119, blockBytes[3]);
		requestBuffer.put(1155, blockBytes[4]);
		requestBuffer.put(1191, blockBytes[5]);
		requestBuffer.put(1227, blockBytes[6]);
		requestBuffer.put(1263, blockBytes[7]);
		requestBuffer.put(1299, blockBytes[8]);
		requestBuffer.put(1335, blockBytes[9]);
		requestBuffer.put(1371, blockBytes[10]);
		requestBuffer.put(1407, blockBytes[11]);
		// The seven fields between blocks and slots go to 1408..1417.
		requestBuffer.put(1408, flagL0Block);
		putString(textM0, 1409, 1);
		putString(textN0, 1410, 1);
		requestBuffer.put(1411, flagO0);
		putString(textP0Pair, 1412, 2);
		requestBuffer.put(1414, flagQ0);
		requestBuffer.put(1415, flagR0);
		requestBuffer.put(1416, flagS0);
		requestBuffer.put(1417, flagT0);
		// Slot i's short goes to 1418 + 20*i, keeping the 20-byte slot stride.
		requestBuffer.putShort(1418, slotValues[0]);
		requestBuffer.putShort(1438, slotValues[1]);
		requestBuffer.putShort(1458, slotValues[2]);
		requestBuffer.putShort(1478, slotValues[3]);
		requestBuffer.putShort(1498, slotValues[4]);
		requestBuffer.putShort(1518, slotValues[5]);
		requestBuffer.putShort(1538, slotValues[6]);
		requestBuffer.putShort(1558, slotValues[7]);
		requestBuffer.putShort(1578, slotValues[8]);
		requestBuffer.putShort(1598, slotValues[9]);
		requestBuffer.putShort(1618, slotValues[10]);
		requestBuffer.putShort(1638, slotValues[11]);
		requestBuffer.putShort(1658, slotValues[12]);
		requestBuffer.putShort(1678, slotValues[13]);
		requestBuffer.putShort(1698, slotValues[14]);
		// Flag chars go to 1418 + 20*i + 2.
		putString(slotFlags[0], 1420, 1);
		putString(slotFlags[1], 1440, 1);
		putString(slotFlags[2], 1460, 1);
		putString(slotFlags[3], 1480, 1);
		putString(slotFlags[4], 1500, 1);
		putString(slotFlags[5], 1520, 1);
		putString(slotFlags[6], 1540, 1);
		putString(slotFlags[7], 1560, 1);
		putString(slotFlags[8], 1580, 1);
		putString(slotFlags[9], 1600, 1);
		putString(slotFlags[10], 1620, 1);
		putString(slotFlags[11], 1640, 1);
		putString(slotFlags[12], 1660, 1);
		putString(slotFlags[13], 1680, 1);
		putString(slotFlags[14], 1700, 1);
		// Tag chars go to 1418 + 20*i + 3.
		putString(slotTags[0], 1421, 1);
		putString(slotTags[1], 1441, 1);
		putString(slotTags[2], 1461, 1);
		putString(slotTags[3], 1481, 1);
		putString(slotTags[4], 1501, 1);
		putString(slotTags[5], 1521, 1);
		putString(slotTags[6], 1541, 1);
		putString(slotTags[7], 1561, 1);
		putString(slotTags[8], 1581, 1);
		putString(slotTags[9], 1601, 1);
		putString(slotTags[10], 1621, 1);
		putString(slotTags[11], 1641, 1);
		putString(slotTags[12], 1661, 1);
		putString(slotTags[13], 1681, 1);
		putString(slotTags[14], 1701, 1);
		// Texts go to 1418 + 20*i + 4, so slot 14's text ends at 1717.
		putString(slotTexts[0], 1422, 16);
		putString(slotTexts[1], 1442, 16);
		putString(slotTexts[2], 1462, 16);
		putString(slotTexts[3], 1482, 16);
		putString(slotTexts[4], 1502, 16);
		putString(slotTexts[5], 1522, 16);
		putString(slotTexts[6], 1542, 16);
		putString(slotTexts[7], 1562, 16);
		putString(slotTexts[8], 1582, 16);
		putString(slotTexts[9], 1602, 16);
		putString(slotTexts[10], 1622, 16);
		putString(slotTexts[11], 1642, 16);
		putString(slotTexts[12], 1662, 16);
		putString(slotTexts[13], 1682, 16);
		putString(slotTexts[14], 1702, 16);
		// The two single chars go to 1718 and 1719, directly after the last slot.
		putString(textY0, 1718, 1);
		putString(textZ0, 1719, 1);
		// Entry i goes to 1720 + 2*i, covering 1720..1799.
		putString(extraCodes[0], 1720, 2);
		putString(extraCodes[1], 1722, 2);
		putString(extraCodes[2], 1724, 2);
		putString(extraCodes[3], 1726, 2);
		putString(extraCodes[4], 1728, 2);
		putString(extraCodes[5], 1730, 2);
		putString(extraCodes[6], 1732, 2);
		putString(extraCodes[7], 1734, 2);
		putString(extraCodes[8], 1736, 2);
		putString(extraCodes[9], 1738, 2);
		putString(extraCodes[10], 1740, 2);
		putString(extraCodes[11], 1742, 2);
		putString(extraCodes[12], 1744, 2);
		putString(extraCodes[13], 1746, 2);
		putString(extraCodes[14], 1748, 2);
		putString(extraCodes[15], 1750, 2);
		putString(extraCodes[16], 1752, 2);
		putString(extraCodes[17], 1754, 2);
		putString(extraCodes[18], 1756, 2);
		putString(extraCodes[19], 1758, 2);
		putString(extraCodes[20], 1760, 2);
		putString(extraCodes[21], 1762, 2);
		putString(extraCodes[22], 1764, 2);
		putString(extraCodes[23], 1766, 2);
		putString(extraCodes[24], 1768, 2);
		putString(extraCodes[25], 1770, 2);
		putString(extraCodes[26], 1772, 2);
		putString(extraCodes[27], 1774, 2);
		putString(extraCodes[28], 1776, 2);
		putString(extraCodes[29], 1778, 2);
		putString(extraCodes[30], 1780, 2);
		putString(extraCodes[31], 1782, 2);
		putString(extraCodes[32], 1784, 2);
		putString(extraCodes[33], 1786, 2);
		putString(extraCodes[34], 1788, 2);
		putString(extraCodes[35], 1790, 2);
		putString(extraCodes[36], 1792, 2);
		putString(extraCodes[37], 1794, 2);
		putString(extraCodes[38], 1796, 2);
		putString(extraCodes[39], 1798, 2);
		// The four bytes, two-char text, byte and char go to 1800..1807.
		requestBuffer.put(1800, flagB0);
		requestBuffer.put(1801, flagC0);
		requestBuffer.put(1802, flagD0);
		requestBuffer.put(1803, flagE0);
		putString(textF0, 1804, 2);
		requestBuffer.put(1806, flagG0);
		putString(textH0, 1807, 1);
		// Entry i goes to 1808 + 4*i, covering 1808..1927.
		putString(trailerTexts[0], 1808, 4);
		putString(trailerTexts[1], 1812, 4);
		putString(trailerTexts[2], 1816, 4);
		putString(trailerTexts[3], 1820, 4);
		putString(trailerTexts[4], 1824, 4);
		putString(trailerTexts[5], 1828, 4);
		putString(trailerTexts[6], 1832, 4);
		putString(trailerTexts[7], 1836, 4);
		putString(trailerTexts[8], 1840, 4);
		putString(trailerTexts[9], 1844, 4);
		putString(trailerTexts[10], 1848, 4);
		putString(trailerTexts[11], 1852, 4);
		putString(trailerTexts[12], 1856, 4);
		putString(trailerTexts[13], 1860, 4);
		putString(trailerTexts[14], 1864, 4);
		putString(trailerTexts[15], 1868, 4);
		putString(trailerTexts[16], 1872, 4);
		putString(trailerTexts[17], 1876, 4);
		putString(trailerTexts[18], 1880, 4);
		putString(trailerTexts[19], 1884, 4);
		putString(trailerTexts[20], 1888, 4);
		putString(trailerTexts[21], 1892, 4);
		putString(trailerTexts[22], 1896, 4);
		putString(trailerTexts[23], 1900, 4);
		putString(trailerTexts[24], 1904, 4);
		putString(trailerTexts[25], 1908, 4);
		putString(trailerTexts[26], 1912, 4);
		putString(trailerTexts[27], 1916, 4);
		putString(trailerTexts[28], 1920, 4);
		putString(trailerTexts[29], 1924, 4);
		// The five closing bytes go to 1928..1932.
		requestBuffer.put(1928, flagJ0);
		requestBuffer.put(1929, flagK0);
		requestBuffer.put(1930, flagL0);
		requestBuffer.put(1931, flagM0);
		requestBuffer.put(1932, flagN0);
		// textO0 at 1933 is the last byte this method writes, and nothing here writes 1934..2069.
		// The position is then set to 2070 (requestSize), because the indexed writes above never
		// advance it.
		putString(textO0, 1933, 1);
		((Buffer) requestBuffer).position(2070);
	}
}
