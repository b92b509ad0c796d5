/*
 * Moves one fixed-layout record between the public fields of this class and the byte buffers that
 * ProtocolMessage provides. readFields decodes responseBuffer once and slices each text field out
 * of the decoded characters, while numbers, flags and the card bytes come from the raw bytes, all
 * at fixed offsets that end exactly at responseSize, 1280. writeFixedFields puts the same fields
 * into requestBuffer at each response offset plus 22, ending at requestSize, 1302. writeHeader
 * appends a key, picked by a command number, at requestBuffer's current position. The fields are
 * the state these methods share, so a value read from a response is what a later writeHeader or
 * writeFixedFields sends.
 */
package app.weltaria;

import java.nio.Buffer;

/**
 * readFields and writeFixedFields visit the fields in the same order with the same widths, so a
 * layout change has to be made in both and keep the 22-byte shift between them.
 */
public class FixedBlock extends ProtocolMessage {

	public String seqNo;
	public String seqO;
	public String seqP;
	public String seqQ;
	public String seqR;
	/**
	 * Raw card bytes, never decoded as text; readFields fills the eight elements in place from
	 * response bytes 40..47, so the array object stays the same across reads.
	 */
	public byte[] cardId = new byte[8];
	public String seqT;
	public String seqU;
	public String seqV;
	public String seqW;
	public String personnelNumber;
	public String selection;
	public String stateText;
	public String userName;
	public String codeB;
	public String markC;
	public String markD;
	/**
	 * Ten 4-character keys laid end to end, at response chars 159..198 and request bytes 181..220.
	 */
	public String[] keys = new String[10];
	public String infoF;
	public String defaultDate;
	public String codeH;
	public String lastBookingDate;
	public String registeredDate;
	public String lastBookingTime;
	public String valueL;
	public String valueM;
	public String valueN;
	public String valueO;
	public String valueP;
	public String keyCode;
	public String codeR;
	public String valueS;
	public byte tagT;
	public byte tagU;
	/**
	 * sizesV to sizesZ hold twenty consecutive shorts, four each, at response bytes 250..289;
	 * sizesW[0], for instance, is read from 250 + 4·2 = 258.
	 */
	public short[] sizesV = new short[4];
	public short[] sizesW = new short[4];
	public short[] sizesX = new short[4];
	public short[] sizesY = new short[4];
	public short[] sizesZ = new short[4];
	public short todayMinutes;
	public short lastMinute;
	public short sizeC;
	public short sizeD;
	public byte flagE;
	public byte flagF;
	public byte flagG2;
	public byte flagH2;
	public byte flagI2;
	public byte flagJ2;
	public byte flagK2;
	public byte flagL2;
	public String planStatus;
	public String planText;
	public int planDate;
	public String nameP;
	public byte typeQ;
	public String nameR;
	public String nameS;
	public byte flagT2;
	public byte flagU2;
	public byte flagV;
	public byte flagW2;
	public byte flagX2;
	public byte flagY;
	public byte flagZ;
	public String codeA0;
	public byte flagW;
	public String labelD;
	public String statusCode;
	public String statusName;
	public String codeE;
	public byte flagG;
	public byte flagH;
	public byte flagI;
	public byte flagJ;
	public byte flagK;
	public byte flagL;
	public String valueM2;
	public short sizeN;
	public short sizeO;
	public short sizeP;
	public byte flagQ;
	public byte flagR;
	public short sizeS;
	public byte flagT;
	public byte flagU;
	public short sizeV0;
	public byte flagW0;
	public byte flagX;
	public short sizeY0;
	public short sizeZ0;
	public short sizeA2;
	public short sizeB2;
	public short sizeC2;
	public String dateD;
	/**
	 * Element i of tagsE, codesF, namesG, valuesH, flagsI, flagsJ and blocksK together make up
	 * entry i of the ten-entry repeating group.
	 */
	public String[] tagsE = new String[10];
	public String[] codesF = new String[10];
	public String[] namesG = new String[10];
	public String[] valuesH = new String[10];
	public byte[] flagsI = new byte[10];
	public byte[] flagsJ = new byte[10];
	public String[] blocksK = new String[10];
	public String labelL;
	public String codeM1;
	public long stampN;
	public long stampO;
	public short countP;
	public String markQ;
	public String markR;
	public String valueS1;
	public String valueT;
	public String valueU;
	public String valueV;
	public String textW;
	public String textX;
	public String textY;
	public byte flagZ1;
	public int balance;
	public int validUntil;
	public int lengthC;
	public String dateD1;
	public String codeE1;
	public String codeF;
	public int lengthG;
	public int lengthH;
	
	/**
	 * Passes null options to the main constructor, so both constructors set up the same layout.
	 */
	public FixedBlock() {
		this(null);
	}
	
	public FixedBlock(Options options) {
		super(options);
		programId = "DMSD";
		serviceName = "KA";
		// 1302 is a 22-byte lead plus the same 1280-byte field block that responseSize describes,
		// which is why each request offset below is its response offset plus 22.
		requestSize = 1302;
		responseSize = 1280;
		headerSize = 150;
		ioLimit = 1280;
		allocateBuffers();
	}
	
	/**
	 * Fills the fields from the response record. Text and binary fields share one set of offsets,
	 * text taken from the decoded char array and the rest from responseBuffer, so the layout holds
	 * only while charset turns each byte into exactly one char; a charset that yields a different
	 * count would shift every text field after the first such byte.
	 */
	@Override
	public void readFields() {
		((Buffer) charBuffer).clear();
		// Decoding reads responseBuffer from its position to its limit and leaves the position at
		// the limit, which is why the card bytes below set the position before reading; the
		// numeric reads use absolute offsets and are not affected.
		charBuffer = charset.decode(responseBuffer);
		// Each text field is a copy of a fixed run of decoded chars, so it has exactly its width,
		// padding included, for example 8 chars for each seq field.
		seqNo = String.copyValueOf(charBuffer.array(), 0, 8);
		seqO = String.copyValueOf(charBuffer.array(), 8, 8);
		seqP = String.copyValueOf(charBuffer.array(), 16, 8);
		seqQ = String.copyValueOf(charBuffer.array(), 24, 8);
		seqR = String.copyValueOf(charBuffer.array(), 32, 8);
		((Buffer) responseBuffer).position(40);
		// The relative get reads the byte at the position and moves it on by one; setting the
		// position first makes element i come from byte 40 + i whatever state the buffer was in.
		cardId[0] = responseBuffer.get();
		((Buffer) responseBuffer).position(41);
		cardId[1] = responseBuffer.get();
		((Buffer) responseBuffer).position(42);
		cardId[2] = responseBuffer.get();
		((Buffer) responseBuffer).position(43);
		cardId[3] = responseBuffer.get();
		((Buffer) responseBuffer).position(44);
		cardId[4] = responseBuffer.get();
		((Buffer) responseBuffer).position(45);
		cardId[5] = responseBuffer.get();
		((Buffer) responseBuffer).position(46);
		cardId[6] = responseBuffer.get();
		((Buffer) responseBuffer).position(47);
		cardId[7] = responseBuffer.get();
		// Text resumes at 48, right after the 8 card bytes; the decoded chars at 40..47 are not
		// used, since those bytes are read raw above.
		seqT = String.copyValueOf(charBuffer.array(), 48, 8);
		seqU = String.copyValueOf(charBuffer.array(), 56, 8);
		seqV = String.copyValueOf(charBuffer.array(), 64, 8);
		seqW = String.copyValueOf(charBuffer.array(), 72, 8);
		personnelNumber = String.copyValueOf(charBuffer.array(), 80, 12);
		selection = String.copyValueOf(charBuffer.array(), 92, 12);
		stateText = String.copyValueOf(charBuffer.array(), 104, 10);
		userName = String.copyValueOf(charBuffer.array(), 114, 40);
		codeB = String.copyValueOf(charBuffer.array(), 154, 3);
		markC = String.copyValueOf(charBuffer.array(), 157, 1);
		markD = String.copyValueOf(charBuffer.array(), 158, 1);
		keys[0] = String.copyValueOf(charBuffer.array(), 159, 4);
		keys[1] = String.copyValueOf(charBuffer.array(), 163, 4);
		keys[2] = String.copyValueOf(charBuffer.array(), 167, 4);
		keys[3] = String.copyValueOf(charBuffer.array(), 171, 4);
		keys[4] = String.copyValueOf(charBuffer.array(), 175, 4);
		keys[5] = String.copyValueOf(charBuffer.array(), 179, 4);
		keys[6] = String.copyValueOf(charBuffer.array(), 183, 4);
		keys[7] = String.copyValueOf(charBuffer.array(), 187, 4);
		keys[8] = String.copyValueOf(charBuffer.array(), 191, 4);
		keys[9] = String.copyValueOf(charBuffer.array(), 195, 4);
		infoF = String.copyValueOf(charBuffer.array(), 199, 1);
		defaultDate = String.copyValueOf(charBuffer.array(), 200, 2);
		codeH = String.copyValueOf(charBuffer.array(), 202, 2);
		lastBookingDate = String.copyValueOf(charBuffer.array(), 204, 8);
		registeredDate = String.copyValueOf(charBuffer.array(), 212, 8);
		lastBookingTime = String.copyValueOf(charBuffer.array(), 220, 4);
		valueL = String.copyValueOf(charBuffer.array(), 224, 4);
		valueM = String.copyValueOf(charBuffer.array(), 228, 4);
		valueN = String.copyValueOf(charBuffer.array(), 232, 4);
		valueO = String.copyValueOf(charBuffer.array(), 236, 1);
		valueP = String.copyValueOf(charBuffer.array(), 237, 4);
		keyCode = String.copyValueOf(charBuffer.array(), 241, 4);
		codeR = String.copyValueOf(charBuffer.array(), 245, 1);
		valueS = String.copyValueOf(charBuffer.array(), 246, 2);
		// From here, single bytes, shorts, ints and longs use absolute gets, which read at the
		// given byte offset in the buffer's byte order and leave its position alone.
		tagT = responseBuffer.get(248);
		tagU = responseBuffer.get(249);
		sizesV[0] = responseBuffer.getShort(250);
		sizesV[1] = responseBuffer.getShort(252);
		sizesV[2] = responseBuffer.getShort(254);
		sizesV[3] = responseBuffer.getShort(256);
		sizesW[0] = responseBuffer.getShort(258);
		sizesW[1] = responseBuffer.getShort(260);
		sizesW[2] = responseBuffer.getShort(262);
		sizesW[3] = responseBuffer.getShort(264);
		sizesX[0] = responseBuffer.getShort(266);
		sizesX[1] = responseBuffer.getShort(268);
		sizesX[2] = responseBuffer.getShort(270);
		sizesX[3] = responseBuffer.getShort(272);
		sizesY[0] = responseBuffer.getShort(274);
		sizesY[1] = responseBuffer.getShort(276);
		sizesY[2] = responseBuffer.getShort(278);
		sizesY[3] = responseBuffer.getShort(280);
		sizesZ[0] = responseBuffer.getShort(282);
		sizesZ[1] = responseBuffer.getShort(284);
		sizesZ[2] = responseBuffer.getShort(286);
		sizesZ[3] = responseBuffer.getShort(288);
		todayMinutes = responseBuffer.getShort(290);
		lastMinute = responseBuffer.getShort(292);
		sizeC = responseBuffer.getShort(294);
		sizeD = responseBuffer.getShort(296);
		flagE = responseBuffer.get(298);
		flagF = responseBuffer.get(299);
		flagG2 = responseBuffer.get(300);
		flagH2 = responseBuffer.get(301);
		flagI2 = responseBuffer.get(302);
		flagJ2 = responseBuffer.get(303);
		flagK2 = responseBuffer.get(304);
		flagL2 = responseBuffer.get(305);
		planStatus = String.copyValueOf(charBuffer.array(), 306, 2);
		planText = String.copyValueOf(charBuffer.array(), 308, 8);
		// planDate takes four bytes, 316..319, so nameP starts at 320.
		planDate = responseBuffer.getInt(316);
		nameP = String.copyValueOf(charBuffer.array(), 320, 20);
		typeQ = responseBuffer.get(340);
		nameR = String.copyValueOf(charBuffer.array(), 341, 8);
		nameS = String.copyValueOf(charBuffer.array(), 349, 10);
		flagT2 = responseBuffer.get(359);
		flagU2 = responseBuffer.get(360);
		flagV = responseBuffer.get(361);
		flagW2 = responseBuffer.get(362);
		flagX2 = responseBuffer.get(363);
		flagY = responseBuffer.get(364);
		flagZ = responseBuffer.get(365);
		codeA0 = String.copyValueOf(charBuffer.array(), 366, 2);
		flagW = responseBuffer.get(368);
		labelD = String.copyValueOf(charBuffer.array(), 369, 1);
		statusCode = String.copyValueOf(charBuffer.array(), 370, 2);
		statusName = String.copyValueOf(charBuffer.array(), 372, 8);
		codeE = String.copyValueOf(charBuffer.array(), 380, 4);
		flagG = responseBuffer.get(384);
		flagH = responseBuffer.get(385);
		flagI = responseBuffer.get(386);
		flagJ = responseBuffer.get(387);
		flagK = responseBuffer.get(388);
		flagL = responseBuffer.get(389);
		valueM2 = String.copyValueOf(charBuffer.array(), 390, 26);
		sizeN = responseBuffer.getShort(416);
		sizeO = responseBuffer.getShort(418);
		sizeP = responseBuffer.getShort(420);
		flagQ = responseBuffer.get(422);
		flagR = responseBuffer.get(423);
		sizeS = responseBuffer.getShort(424);
		flagT = responseBuffer.get(426);
		flagU = responseBuffer.get(427);
		sizeV0 = responseBuffer.getShort(428);
		flagW0 = responseBuffer.get(430);
		flagX = responseBuffer.get(431);
		sizeY0 = responseBuffer.getShort(432);
		sizeZ0 = responseBuffer.getShort(434);
		sizeA2 = responseBuffer.getShort(436);
		sizeB2 = responseBuffer.getShort(438);
		sizeC2 = responseBuffer.getShort(440);
		// dateD ends at 448, where the repeating group starts.
		dateD = String.copyValueOf(charBuffer.array(), 442, 6);
		// ten repeating entries, 43 bytes apart
		tagsE[0] = String.copyValueOf(charBuffer.array(), 448, 1);
		tagsE[1] = String.copyValueOf(charBuffer.array(), 491, 1);
		tagsE[2] = String.copyValueOf(charBuffer.array(), 534, 1);
		tagsE[3] = String.copyValueOf(charBuffer.array(), 577, 1);
		tagsE[4] = String.copyValueOf(charBuffer.array(), 620, 1);
		tagsE[5] = String.copyValueOf(charBuffer.array(), 663, 1);
		tagsE[6] = String.copyValueOf(charBuffer.array(), 706, 1);
		tagsE[7] = String.copyValueOf(charBuffer.array(), 749, 1);
		tagsE[8] = String.copyValueOf(charBuffer.array(), 792, 1);
		tagsE[9] = String.copyValueOf(charBuffer.array(), 835, 1);
		// A code starts one byte into its entry, at 449 + 43·i; i = 3 gives 578.
		codesF[0] = String.copyValueOf(charBuffer.array(), 449, 10);
		codesF[1] = String.copyValueOf(charBuffer.array(), 492, 10);
		codesF[2] = String.copyValueOf(charBuffer.array(), 535, 10);
		codesF[3] = String.copyValueOf(charBuffer.array(), 578, 10);
		codesF[4] = String.copyValueOf(charBuffer.array(), 621, 10);
		codesF[5] = String.copyValueOf(charBuffer.array(), 664, 10);
		codesF[6] = String.copyValueOf(charBuffer.array(), 707, 10);
		codesF[7] = String.copyValueOf(charBuffer.array(), 750, 10);
		codesF[8] = String.copyValueOf(charBuffer.array(), 793, 10);
		codesF[9] = String.copyValueOf(charBuffer.array(), 836, 10);
		namesG[0] = String.copyValueOf(charBuffer.array(), 459, 8);
		namesG[1] = String.copyValueOf(charBuffer.array(), 502, 8);
		namesG[2] = String.copyValueOf(charBuffer.array(), 545, 8);
		namesG[3] = String.copyValueOf(charBuffer.array(), 588, 8);
		namesG[4] = String.copyValueOf(charBuffer.array(), 631, 8);
		namesG[5] = String.copyValueOf(charBuffer.array(), 674, 8);
		namesG[6] = String.copyValueOf(charBuffer.array(), 717, 8);
		namesG[7] = String.copyValueOf(charBuffer.array(), 760, 8);
		namesG[8] = String.copyValueOf(charBuffer.array(), 803, 8);
		namesG[9] = String.copyValueOf(charBuffer.array(), 846, 8);
		valuesH[0] = String.copyValueOf(charBuffer.array(), 467, 6);
		valuesH[1] = String.copyValueOf(charBuffer.array(), 510, 6);
		valuesH[2] = String.copyValueOf(charBuffer.array(), 553, 6);
		valuesH[3] = String.copyValueOf(charBuffer.array(), 596, 6);
		valuesH[4] = String.copyValueOf(charBuffer.array(), 639, 6);
		valuesH[5] = String.copyValueOf(charBuffer.array(), 682, 6);
		valuesH[6] = String.copyValueOf(charBuffer.array(), 725, 6);
		valuesH[7] = String.copyValueOf(charBuffer.array(), 768, 6);
		valuesH[8] = String.copyValueOf(charBuffer.array(), 811, 6);
		valuesH[9] = String.copyValueOf(charBuffer.array(), 854, 6);
		// The two flag bytes of each entry sit at 473 + 43·i and 474 + 43·i and come from the raw
		// bytes, not the decoded text.
		flagsI[0] = responseBuffer.get(473);
		flagsI[1] = responseBuffer.get(516);
		flagsI[2] = responseBuffer.get(559);
		flagsI[3] = responseBuffer.get(602);
		flagsI[4] = responseBuffer.get(645);
		flagsI[5] = responseBuffer.get(688);
		flagsI[6] = responseBuffer.get(731);
		flagsI[7] = responseBuffer.get(774);
		flagsI[8] = responseBuffer.get(817);
		flagsI[9] = responseBuffer.get(860);
		flagsJ[0] = responseBuffer.get(474);
		flagsJ[1] = responseBuffer.get(517);
		flagsJ[2] = responseBuffer.get(560);
		flagsJ[3] = responseBuffer.get(603);
		flagsJ[4] = responseBuffer.get(646);
		flagsJ[5] = responseBuffer.get(689);
		flagsJ[6] = responseBuffer.get(732);
		flagsJ[7] = responseBuffer.get(775);
		flagsJ[8] = responseBuffer.get(818);
		flagsJ[9] = responseBuffer.get(861);
		// blocksK closes each entry: 475 + 43·9 = 862, and 862 + 16 = 878, where labelL begins.
		blocksK[0] = String.copyValueOf(charBuffer.array(), 475, 16);
		blocksK[1] = String.copyValueOf(charBuffer.array(), 518, 16);
		blocksK[2] = String.copyValueOf(charBuffer.array(), 561, 16);
		blocksK[3] = String.copyValueOf(charBuffer.array(), 604, 16);
		blocksK[4] = String.copyValueOf(charBuffer.array(), 647, 16);
		blocksK[5] = String.copyValueOf(charBuffer.array(), 690, 16);
		blocksK[6] = String.copyValueOf(charBuffer.array(), 733, 16);
		blocksK[7] = String.copyValueOf(charBuffer.array(), 776, 16);
		blocksK[8] = String.copyValueOf(charBuffer.array(), 819, 16);
		blocksK[9] = String.copyValueOf(charBuffer.array(), 862, 16);
		labelL = String.copyValueOf(charBuffer.array(), 878, 8);
		codeM1 = String.copyValueOf(charBuffer.array(), 886, 6);
		// Two 8-byte longs fill 892..907, and the short count fills 908..909.
		stampN = responseBuffer.getLong(892);
		stampO = responseBuffer.getLong(900);
		countP = responseBuffer.getShort(908);
		markQ = String.copyValueOf(charBuffer.array(), 910, 1);
		markR = String.copyValueOf(charBuffer.array(), 911, 1);
		valueS1 = String.copyValueOf(charBuffer.array(), 912, 8);
		valueT = String.copyValueOf(charBuffer.array(), 920, 8);
		valueU = String.copyValueOf(charBuffer.array(), 928, 8);
		valueV = String.copyValueOf(charBuffer.array(), 936, 3);
		// The three long text runs take 134 + 60 + 106 = 300 chars, from 939 up to 1239, where
		// flagZ1 sits.
		textW = String.copyValueOf(charBuffer.array(), 939, 134);
		textX = String.copyValueOf(charBuffer.array(), 1073, 60);
		textY = String.copyValueOf(charBuffer.array(), 1133, 106);
		flagZ1 = responseBuffer.get(1239);
		// balance, validUntil and lengthC are consecutive 4-byte ints at 1240, 1244 and 1248.
		balance = responseBuffer.getInt(1240);
		validUntil = responseBuffer.getInt(1244);
		lengthC = responseBuffer.getInt(1248);
		dateD1 = String.copyValueOf(charBuffer.array(), 1252, 12);
		codeE1 = String.copyValueOf(charBuffer.array(), 1264, 4);
		codeF = String.copyValueOf(charBuffer.array(), 1268, 4);
		// The last int ends at 1276 + 4 = 1280, so the layout ends exactly at responseSize.
		lengthG = responseBuffer.getInt(1272);
		lengthH = responseBuffer.getInt(1276);
	}
	
	/**
	 * Builds a lookup key from the fields a command number selects and appends it to
	 * requestBuffer. Text keys are what charset.encode makes of the current field values, so their
	 * length follows the strings; values set by readFields have their full fixed widths.
	 */
	@Override
	public void writeHeader(int command) {
		// Commands 2 to 16 each pick their own key; any other number, such as 0, 1 or 17, falls to
		// the default and sends seqNo.
		switch (command) {
			case 2:
				headerBuffer = charset.encode(personnelNumber);
				break;
			case 3:
				// Composite keys are plain string concatenation with no separator: after
				// readFields, command 3 gives 12 + 10 = 22 chars and command 5 gives 10 + 40 = 50
				// chars.
				headerBuffer = charset.encode(selection + stateText);
				break;
			case 4:
				headerBuffer = charset.encode(userName);
				break;
			case 5:
				headerBuffer = charset.encode(stateText + userName);
				break;
			case 6:
				// Unlike commands 3 and 5, this pair is not adjacent in the record, since
				// stateText lies between selection and userName.
				headerBuffer = charset.encode(selection + userName);
				break;
			case 7:
				headerBuffer = charset.encode(keyCode);
				break;
			case 8:
				// Commands 8 to 11 and 13 to 16, together with command 12 and the default, give
				// one key for each of the nine 8-wide items that open the record.
				headerBuffer = charset.encode(seqO);
				break;
			case 9:
				headerBuffer = charset.encode(seqP);
				break;
			case 10:
				headerBuffer = charset.encode(seqQ);
				break;
			case 11:
				headerBuffer = charset.encode(seqR);
				break;
			// This case reuses the current headerBuffer instead of encoding a new one, so that
			// buffer needs at least 8 bytes remaining or put throws BufferOverflowException.
			case 12:
				// This key is the 8 raw cardId bytes, not encoded text. flip sets the limit to the
				// bytes just put and the position to 0, so the put into requestBuffer copies
				// exactly those bytes.
				headerBuffer = headerBuffer.put(cardId);
				((Buffer) headerBuffer).flip();
				break;
			case 13:
				headerBuffer = charset.encode(seqT);
				break;
			case 14:
				headerBuffer = charset.encode(seqU);
				break;
			case 15:
				headerBuffer = charset.encode(seqV);
				break;
			case 16:
				headerBuffer = charset.encode(seqW);
				break;
			default:
				headerBuffer = charset.encode(seqNo);
				break;
		}
		// Relative put: the key lands at requestBuffer's current position and advances it by the
		// key's length, so the buffer's state before this call decides where the key goes.
		requestBuffer.put(headerBuffer);
	}
	
	/**
	 * Writes the fields into requestBuffer at absolute offsets, each its readFields offset plus
	 * 22, with the same widths, so values read from a response go back into matching slots of a
	 * request. Absolute puts do not move the position, which is set to the end only as the last
	 * step.
	 */
	@Override
	public void writeFixedFields() {
		// seqNo, read at 0, goes to 0 + 22 = 22, and putString gets the same width, 8, that
		// readFields used.
		putString(seqNo, 22, 8);
		putString(seqO, 30, 8);
		putString(seqP, 38, 8);
		putString(seqQ, 46, 8);
		putString(seqR, 54, 8);
		// Card bytes go out raw at 62..69, byte for byte, as readFields took them from 40..47.
		requestBuffer.put(62, cardId[0]);
		requestBuffer.put(63, cardId[1]);
		requestBuffer.put(64, cardId[2]);
		requestBuffer.put(65, cardId[3]);
		requestBuffer.put(66, cardId[4]);
		requestBuffer.put(67, cardId[5]);
		requestBuffer.put(68, cardId[6]);
		requestBuffer.put(69, cardId[7]);
		putString(seqT, 70, 8);
		putString(seqU, 78, 8);
		putString(seqV, 86, 8);
		putString(seqW, 94, 8);
		putString(personnelNumber, 102, 12);
		putString(selection, 114, 12);
		putString(stateText, 126, 10);
		putString(userName, 136, 40);
		putString(codeB, 176, 3);
		putString(markC, 179, 1);
		putString(markD, 180, 1);
		putString(keys[0], 181, 4);
		putString(keys[1], 185, 4);
		putString(keys[2], 189, 4);
		putString(keys[3], 193, 4);
		putString(keys[4], 197, 4);
		putString(keys[5], 201, 4);
		putString(keys[6], 205, 4);
		putString(keys[7], 209, 4);
		putString(keys[8], 213, 4);
		putString(keys[9], 217, 4);
		putString(infoF, 221, 1);
		putString(defaultDate, 222, 2);
		putString(codeH, 224, 2);
		putString(lastBookingDate, 226, 8);
		putString(registeredDate, 234, 8);
		putString(lastBookingTime, 242, 4);
		putString(valueL, 246, 4);
		putString(valueM, 250, 4);
		putString(valueN, 254, 4);
		putString(valueO, 258, 1);
		putString(valueP, 259, 4);
		putString(keyCode, 263, 4);
		putString(codeR, 267, 1);
		putString(valueS, 268, 2);
		requestBuffer.put(270, tagT);
		requestBuffer.put(271, tagU);
		// Shorts and flag bytes use absolute puts in the buffer's byte order, mirroring the gets
		// from 250 onward.
		requestBuffer.putShort(272, sizesV[0]);
		requestBuffer.putShort(274, sizesV[1]);
		requestBuffer.putShort(276, sizesV[2]);
		requestBuffer.putShort(278, sizesV[3]);
		requestBuffer.putShort(280, sizesW[0]);
		requestBuffer.putShort(282, sizesW[1]);
		requestBuffer.putShort(284, sizesW[2]);
		requestBuffer.putShort(286, sizesW[3]);
		requestBuffer.putShort(288, sizesX[0]);
		requestBuffer.putShort(290, sizesX[1]);
		requestBuffer.putShort(292, sizesX[2]);
		requestBuffer.putShort(294, sizesX[3]);
		requestBuffer.putShort(296, sizesY[0]);
		requestBuffer.putShort(298, sizesY[1]);
		requestBuffer.putShort(300, sizesY[2]);
		requestBuffer.putShort(302, sizesY[3]);
		requestBuffer.putShort(304, sizesZ[0]);
		requestBuffer.putShort(306, sizesZ[1]);
		requestBuffer.putShort(308, sizesZ[2]);
		requestBuffer.putShort(310, sizesZ[3]);
		requestBuffer.putShort(312, todayMinutes);
		requestBuffer.putShort(314, lastMinute);
		requestBuffer.putShort(316, sizeC);
		requestBuffer.putShort(318, sizeD);
		requestBuffer.put(320, flagE);
		requestBuffer.put(321, flagF);
		requestBuffer.put(322, flagG2);
		requestBuffer.put(323, flagH2);
		requestBuffer.put(324, flagI2);
		requestBuffer.put(325, flagJ2);
		requestBuffer.put(326, flagK2);
		requestBuffer.put(327, flagL2);
		putString(planStatus, 328, 2);
		putString(planText, 330, 8);
		// planDate, read at 316, is written at 338 as a 4-byte int, so nameP follows at 342.
		requestBuffer.putInt(338, planDate);
		putString(nameP, 342, 20);
		requestBuffer.put(362, typeQ);
		putString(nameR, 363, 8);
		putString(nameS, 371, 10);
		requestBuffer.put(381, flagT2);
		requestBuffer.put(382, flagU2);
		requestBuffer.put(383, flagV);
		requestBuffer.put(384, flagW2);
		requestBuffer.put(385, flagX2);
		requestBuffer.put(386, flagY);
		requestBuffer.put(387, flagZ);
		putString(codeA0, 388, 2);
		requestBuffer.put(390, flagW);
		putString(labelD, 391, 1);
		putString(statusCode, 392, 2);
		putString(statusName, 394, 8);
		putString(codeE, 402, 4);
		requestBuffer.put(406, flagG);
		requestBuffer.put(407, flagH);
		requestBuffer.put(408, flagI);
		requestBuffer.put(409, flagJ);
		requestBuffer.put(410, flagK);
		requestBuffer.put(411, flagL);
		putString(valueM2, 412, 26);
		requestBuffer.putShort(438, sizeN);
		requestBuffer.putShort(440, sizeO);
		requestBuffer.putShort(442, sizeP);
		requestBuffer.put(444, flagQ);
		requestBuffer.put(445, flagR);
		requestBuffer.putShort(446, sizeS);
		requestBuffer.put(448, flagT);
		requestBuffer.put(449, flagU);
		requestBuffer.putShort(450, sizeV0);
		requestBuffer.put(452, flagW0);
		requestBuffer.put(453, flagX);
		requestBuffer.putShort(454, sizeY0);
		requestBuffer.putShort(456, sizeZ0);
		requestBuffer.putShort(458, sizeA2);
		requestBuffer.putShort(460, sizeB2);
		requestBuffer.putShort(462, sizeC2);
		putString(dateD, 464, 6);
		// ten repeating entries, 43 bytes apart
		putString(tagsE[0], 470, 1);
		putString(tagsE[1], 513, 1);
		putString(tagsE[2], 556, 1);
		putString(tagsE[3], 599, 1);
		putString(tagsE[4], 642, 1);
		putString(tagsE[5], 685, 1);
		putString(tagsE[6], 728, 1);
		putString(tagsE[7], 771, 1);
		putString(tagsE[8], 814, 1);
		putString(tagsE[9], 857, 1);
		putString(codesF[0], 471, 10);
		putString(codesF[1], 514, 10);
		putString(codesF[2], 557, 10);
		putString(codesF[3], 600, 10);
		putString(codesF[4], 643, 10);
		putString(codesF[5], 686, 10);
		putString(codesF[6], 729, 10);
		putString(codesF[7], 772, 10);
		putString(codesF[8], 815, 10);
		putString(codesF[9], 858, 10);
		putString(namesG[0], 481, 8);
		putString(namesG[1], 524, 8);
		putString(namesG[2], 567, 8);
		putString(namesG[3], 610, 8);
		putString(namesG[4], 653, 8);
		putString(namesG[5], 696, 8);
		putString(namesG[6], 739, 8);
		putString(namesG[7], 782, 8);
		putString(namesG[8], 825, 8);
		putString(namesG[9], 868, 8);
		putString(valuesH[0], 489, 6);
		putString(valuesH[1], 532, 6);
		putString(valuesH[2], 575, 6);
		putString(valuesH[3], 618, 6);
		putString(valuesH[4], 661, 6);
		putString(valuesH[5], 704, 6);
		putString(valuesH[6], 747, 6);
		putString(valuesH[7], 790, 6);
		putString(valuesH[8], 833, 6);
		putString(valuesH[9], 876, 6);
		// The flag bytes of entry i go to 495 + 43·i and 496 + 43·i.
		requestBuffer.put(495, flagsI[0]);
		requestBuffer.put(538, flagsI[1]);
		requestBuffer.put(581, flagsI[2]);
		requestBuffer.put(624, flagsI[3]);
		requestBuffer.put(667, flagsI[4]);
		requestBuffer.put(710, flagsI[5]);
		requestBuffer.put(753, flagsI[6]);
		requestBuffer.put(796, flagsI[7]);
		requestBuffer.put(839, flagsI[8]);
		requestBuffer.put(882, flagsI[9]);
		requestBuffer.put(496, flagsJ[0]);
		requestBuffer.put(539, flagsJ[1]);
		requestBuffer.put(582, flagsJ[2]);
		requestBuffer.put(625, flagsJ[3]);
		requestBuffer.put(668, flagsJ[4]);
		requestBuffer.put(711, flagsJ[5]);
		requestBuffer.put(754, flagsJ[6]);
		requestBuffer.put(797, flagsJ[7]);
		requestBuffer.put(840, flagsJ[8]);
		requestBuffer.put(883, flagsJ[9]);
		putString(blocksK[0], 497, 16);
		putString(blocksK[1], 540, 16);
		putString(blocksK[2], 583, 16);
		putString(blocksK[3], 626, 16);
		putString(blocksK[4], 669, 16);
		putString(blocksK[5], 712, 16);
		putString(blocksK[6], 755, 16);
		putString(blocksK[7], 798, 16);
		putString(blocksK[8], 841, 16);
		putString(blocksK[9], 884, 16);
		putString(labelL, 900, 8);
		putString(codeM1, 908, 6);
		// Longs go to 914 and 922 and the count short to 930, matching the reads at 892, 900 and
		// 908.
		requestBuffer.putLong(914, stampN);
		requestBuffer.putLong(922, stampO);
		requestBuffer.putShort(930, countP);
		putString(markQ, 932, 1);
		putString(markR, 933, 1);
		putString(valueS1, 934, 8);
		putString(valueT, 942, 8);
		putString(valueU, 950, 8);
		putString(valueV, 958, 3);
		// The three text runs fill 961..1260, the same 300 chars as on read.
		putString(textW, 961, 134);
		putString(textX, 1095, 60);
		putString(textY, 1155, 106);
		requestBuffer.put(1261, flagZ1);
		// The three ints land at 1262, 1266 and 1270, each 22 past its read offset.
		requestBuffer.putInt(1262, balance);
		requestBuffer.putInt(1266, validUntil);
		requestBuffer.putInt(1270, lengthC);
		putString(dateD1, 1274, 12);
		putString(codeE1, 1286, 4);
		putString(codeF, 1290, 4);
		requestBuffer.putInt(1294, lengthG);
		// The last int fills 1298..1301; the position is then set to 1302, requestSize, because
		// the absolute puts above leave it untouched.
		requestBuffer.putInt(1298, lengthH);
		((Buffer) requestBuffer).position(1302);
	}
	
}
