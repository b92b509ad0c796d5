/*
 * Maps an X1ANDY record between public fields and the buffers inherited from ProtocolMessage; the
 * record holds a 12-char key, a 50-char label, five RGB triples and a 40-row palette of triples.
 * The constructor fixes the sizes and then allocates the buffers. readFields decodes the response
 * once for the text fields and takes every color with absolute getShort. writeHeader appends only
 * the key fields at the request's current position. writeFixedFields stores every field at its
 * response offset plus 22 and then moves the position to 426. The palette is unrolled call by
 * call, so changing its size or start means moving all 120 palette offsets by hand in each method.
 */
package app.weltaria;

/**
 * Fixed-layout record for the X1ANDY service. Every request offset is the matching response offset
 * plus 22. For example, requestName is at 0 in the response and 22 in the request, and paletteRgb
 * starts at 164 and 186. This is why requestSize 426 is responseSize 404 plus 22.
 */
public class StationRecord extends ProtocolMessage {

	/**
	 * Read from response chars 0 to 7 and written at request bytes 22 to 29; also the first of the
	 * three header key fields.
	 */
	public String requestName;

	/**
	 * Two chars at response 8 to 9 and request 30 to 31; the second header key field.
	 */
	public String requestVariant;

	/**
	 * Two chars at response 10 to 11 and request 32 to 33; the last header key field, so the key
	 * spans response chars 0 to 11.
	 */
	public String requestModel;

	/**
	 * The only text field left out of writeHeader; its 50 chars occupy response 12 to 61 and
	 * request 34 to 83.
	 */
	public String label;

	/**
	 * Each RGB array holds three shorts at consecutive two-byte offsets, in index order. The
	 * length must stay 3 to match readFields and writeFixedFields.
	 */
	public short[] primaryRgb = new short[3];

	/**
	 * Six bytes after primaryRgb: response 122 to 127, request 144 to 149.
	 */
	public short[] secondaryRgb = new short[3];

	/**
	 * Response 128 to 133, request 150 to 155.
	 */
	public short[] accentRgb = new short[3];

	/**
	 * Last triple before the gap: response 134 to 139, request 156 to 161.
	 */
	public short[] highlightRgb = new short[3];

	/**
	 * Stored six bytes after highlightRgb ends: response 146 to 151, request 168 to 173.
	 */
	public short[] shadowRgb = new short[3];

	/**
	 * Forty rows of three shorts, 240 bytes in all, fill response bytes 164 to 403 and request
	 * bytes 186 to 425. Row r, column c sits at response offset 164 + 6r + 2c, so
	 * paletteRgb[39][2] is at 164 + 234 + 4 = 402.
	 */
	public short[][] paletteRgb = new short[40][3];

	public StationRecord() {
		this(null);
	}

	/**
	 * Sets the fixed sizes for this layout; 426 and 404 must stay in step with the last offsets
	 * written and read below.
	 */
	public StationRecord(Options options) {
		super(options);
		programId = "DMSD";
		serviceName = "X1ANDY";
		requestSize = 426;
		responseSize = 404;
		headerSize = 150;
		// ioLimit equals responseSize here, because the last paletteRgb entry is read at 402 to 403.
		ioLimit = 404;
		// Called only after every size field is assigned, so moving it above them would run
		// allocation before these values are set.
		allocateBuffers();
	}

	/**
	 * Copies the whole response into the fields: four text slices from the decoded chars, then 15
	 * RGB shorts and 120 palette shorts by absolute getShort. The last read is at 402, so
	 * responseBuffer's limit must be at least 404 or getShort throws IndexOutOfBoundsException.
	 */
	@Override
	public void readFields() {
		charBuffer.clear();
		// decode consumes responseBuffer from its position to its limit. Char index n matches byte
		// offset n only when that position is 0 and the charset turns each byte into one char.
		charBuffer = charset.decode(responseBuffer);
		// requestName, requestVariant, requestModel and label are contiguous: 8 + 2 + 2 + 50
		// chars cover indexes 0 to 61. Bytes 62 to 115 are not read.
		requestName = String.copyValueOf(charBuffer.array(), 0, 8);
		requestVariant = String.copyValueOf(charBuffer.array(), 8, 2);
		requestModel = String.copyValueOf(charBuffer.array(), 10, 2);
		label = String.copyValueOf(charBuffer.array(), 12, 50);
		// Colors start at 116, and each triple is three consecutive shorts, so the starts step by
		// six: primary 116, secondary 122, accent 128, highlight 134.
		primaryRgb[0] = responseBuffer.getShort(116);
		primaryRgb[1] = responseBuffer.getShort(118);
		primaryRgb[2] = responseBuffer.getShort(120);
		secondaryRgb[0] = responseBuffer.getShort(122);
		secondaryRgb[1] = responseBuffer.getShort(124);
		secondaryRgb[2] = responseBuffer.getShort(126);
		accentRgb[0] = responseBuffer.getShort(128);
		accentRgb[1] = responseBuffer.getShort(130);
		accentRgb[2] = responseBuffer.getShort(132);
		highlightRgb[0] = responseBuffer.getShort(134);
		highlightRgb[1] = responseBuffer.getShort(136);
		highlightRgb[2] = responseBuffer.getShort(138);
		// shadowRgb starts at 146, not 140, so bytes 140 to 145 are skipped. shadowRgb[2] ends at 151,
		// and bytes 152 to 163 are skipped before paletteRgb.
		shadowRgb[0] = responseBuffer.getShort(146);
		shadowRgb[1] = responseBuffer.getShort(148);
		shadowRgb[2] = responseBuffer.getShort(150);
		// Row 0 starts at 164, twelve bytes past the end of shadowRgb; each later row starts six
		// bytes after the one before, so row 1 is at 170.
		paletteRgb[0][0] = responseBuffer.getShort(164);
		paletteRgb[0][1] = responseBuffer.getShort(166);
		paletteRgb[0][2] = responseBuffer.getShort(168);
		paletteRgb[1][0] = responseBuffer.getShort(170);
		paletteRgb[1][1] = responseBuffer.getShort(172);
		paletteRgb[1][2] = responseBuffer.getShort(174);
		paletteRgb[2][0] = responseBuffer.getShort(176);
		paletteRgb[2][1] = responseBuffer.getShort(178);
		paletteRgb[2][2] = responseBuffer.getShort(180);
		paletteRgb[3][0] = responseBuffer.getShort(182);
		paletteRgb[3][1] = responseBuffer.getShort(184);
		paletteRgb[3][2] = responseBuffer.getShort(186);
		paletteRgb[4][0] = responseBuffer.getShort(188);
		paletteRgb[4][1] = responseBuffer.getShort(190);
		paletteRgb[4][2] = responseBuffer.getShort(192);
		paletteRgb[5][0] = responseBuffer.getShort(194);
		paletteRgb[5][1] = responseBuffer.getShort(196);
		paletteRgb[5][2] = responseBuffer.getShort(198);
		paletteRgb[6][0] = responseBuffer.getShort(200);
		paletteRgb[6][1] = responseBuffer.getShort(202);
		paletteRgb[6][2] = responseBuffer.getShort(204);
		paletteRgb[7][0] = responseBuffer.getShort(206);
		paletteRgb[7][1] = responseBuffer.getShort(208);
		paletteRgb[7][2] = responseBuffer.getShort(210);
		paletteRgb[8][0] = responseBuffer.getShort(212);
		paletteRgb[8][1] = responseBuffer.getShort(214);
		paletteRgb[8][2] = responseBuffer.getShort(216);
		paletteRgb[9][0] = responseBuffer.getShort(218);
		paletteRgb[9][1] = responseBuffer.getShort(220);
		paletteRgb[9][2] = responseBuffer.getShort(222);
		// Row 10: 164 + 6 × 10 = 224.
		paletteRgb[10][0] = responseBuffer.getShort(224);
		paletteRgb[10][1] = responseBuffer.getShort(226);
		paletteRgb[10][2] = responseBuffer.getShort(228);
		paletteRgb[11][0] = responseBuffer.getShort(230);
		paletteRgb[11][1] = responseBuffer.getShort(232);
		paletteRgb[11][2] = responseBuffer.getShort(234);
		paletteRgb[12][0] = responseBuffer.getShort(236);
		paletteRgb[12][1] = responseBuffer.getShort(238);
		paletteRgb[12][2] = responseBuffer.getShort(240);
		paletteRgb[13][0] = responseBuffer.getShort(242);
		paletteRgb[13][1] = responseBuffer.getShort(244);
		paletteRgb[13][2] = responseBuffer.getShort(246);
		paletteRgb[14][0] = responseBuffer.getShort(248);
		paletteRgb[14][1] = responseBuffer.getShort(250);
		paletteRgb[14][2] = responseBuffer.getShort(252);
		// Row 15: 164 + 90 = 254.
		paletteRgb[15][0] = responseBuffer.getShort(254);
		paletteRgb[15][1] = responseBuffer.getShort(256);
		paletteRgb[15][2] = responseBuffer.getShort(258);
		paletteRgb[16][0] = responseBuffer.getShort(260);
		paletteRgb[16][1] = responseBuffer.getShort(262);
		paletteRgb[16][2] = responseBuffer.getShort(264);
		paletteRgb[17][0] = responseBuffer.getShort(266);
		paletteRgb[17][1] = responseBuffer.getShort(268);
		paletteRgb[17][2] = responseBuffer.getShort(270);
		paletteRgb[18][0] = responseBuffer.getShort(272);
		paletteRgb[18][1] = responseBuffer.getShort(274);
		paletteRgb[18][2] = responseBuffer.getShort(276);
		paletteRgb[19][0] = responseBuffer.getShort(278);
		paletteRgb[19][1] = responseBuffer.getShort(280);
		paletteRgb[19][2] = responseBuffer.getShort(282);
		// Row 20 starts at 164 + 120 = 284, halfway through the 240 palette bytes.
		paletteRgb[20][0] = responseBuffer.getShort(284);
		paletteRgb[20][1] = responseBuffer.getShort(286);
		paletteRgb[20][2] = responseBuffer.getShort(288);
		paletteRgb[21][0] = responseBuffer.getShort(290);
		paletteRgb[21][1] = responseBuffer.getShort(292);
		paletteRgb[21][2] = responseBuffer.getShort(294);
		paletteRgb[22][0] = responseBuffer.getShort(296);
		paletteRgb[22][1] = responseBuffer.getShort(298);
		paletteRgb[22][2] = responseBuffer.getShort(300);
		paletteRgb[23][0] = responseBuffer.getShort(302);
		paletteRgb[23][1] = responseBuffer.getShort(304);
		paletteRgb[23][2] = responseBuffer.getShort(306);
		paletteRgb[24][0] = responseBuffer.getShort(308);
		paletteRgb[24][1] = responseBuffer.getShort(310);
		paletteRgb[24][2] = responseBuffer.getShort(312);
		// Row 25: 164 + 150 = 314.
		paletteRgb[25][0] = responseBuffer.getShort(314);
		paletteRgb[25][1] = responseBuffer.getShort(316);
		paletteRgb[25][2] = responseBuffer.getShort(318);
		paletteRgb[26][0] = responseBuffer.getShort(320);
		paletteRgb[26][1] = responseBuffer.getShort(322);
		paletteRgb[26][2] = responseBuffer.getShort(324);
		paletteRgb[27][0] = responseBuffer.getShort(326);
		paletteRgb[27][1] = responseBuffer.getShort(328);
		paletteRgb[27][2] = responseBuffer.getShort(330);
		paletteRgb[28][0] = responseBuffer.getShort(332);
		paletteRgb[28][1] = responseBuffer.getShort(334);
		paletteRgb[28][2] = responseBuffer.getShort(336);
		paletteRgb[29][0] = responseBuffer.getShort(338);
		paletteRgb[29][1] = responseBuffer.getShort(340);
		paletteRgb[29][2] = responseBuffer.getShort(342);
		// Row 30: 164 + 180 = 344.
		paletteRgb[30][0] = responseBuffer.getShort(344);
		paletteRgb[30][1] = responseBuffer.getShort(346);
		paletteRgb[30][2] = responseBuffer.getShort(348);
		paletteRgb[31][0] = responseBuffer.getShort(350);
		paletteRgb[31][1] = responseBuffer.getShort(352);
		paletteRgb[31][2] = responseBuffer.getShort(354);
		paletteRgb[32][0] = responseBuffer.getShort(356);
		paletteRgb[32][1] = responseBuffer.getShort(358);
		paletteRgb[32][2] = responseBuffer.getShort(360);
		paletteRgb[33][0] = responseBuffer.getShort(362);
		paletteRgb[33][1] = responseBuffer.getShort(364);
		paletteRgb[33][2] = responseBuffer.getShort(366);
		paletteRgb[34][0] = responseBuffer.getShort(368);
		paletteRgb[34][1] = responseBuffer.getShort(370);
		paletteRgb[34][2] = responseBuffer.getShort(372);
		// Row 35: 164 + 210 = 374.
		paletteRgb[35][0] = responseBuffer.getShort(374);
		paletteRgb[35][1] = responseBuffer.getShort(376);
		paletteRgb[35][2] = responseBuffer.getShort(378);
		paletteRgb[36][0] = responseBuffer.getShort(380);
		paletteRgb[36][1] = responseBuffer.getShort(382);
		paletteRgb[36][2] = responseBuffer.getShort(384);
		paletteRgb[37][0] = responseBuffer.getShort(386);
		paletteRgb[37][1] = responseBuffer.getShort(388);
		paletteRgb[37][2] = responseBuffer.getShort(390);
		paletteRgb[38][0] = responseBuffer.getShort(392);
		paletteRgb[38][1] = responseBuffer.getShort(394);
		paletteRgb[38][2] = responseBuffer.getShort(396);
		// Last row: 164 + 6 × 39 = 398, so rows 0 to 39 use exactly the 240 bytes before 404.
		paletteRgb[39][0] = responseBuffer.getShort(398);
		paletteRgb[39][1] = responseBuffer.getShort(400);
		paletteRgb[39][2] = responseBuffer.getShort(402);
	}

	/**
	 * Concatenates the three key fields, 8 + 2 + 2 = 12 chars when each is full width; these are
	 * the same values writeFixedFields stores at 22 to 33. label is left out, so the header
	 * carries only the key.
	 */
	@Override
	public void writeHeader(int cmdByte2) {
		headerBuffer = charset.encode(
			requestName + requestVariant + requestModel
			);
		// Relative put: writes the encoded key at requestBuffer's current position and advances
		// it, throwing BufferOverflowException if fewer bytes remain than the key needs.
		requestBuffer.put(headerBuffer);
	}

	/**
	 * Writes every field at its response offset plus 22 with absolute puts, so call order among
	 * them does not matter and the position is untouched until the final position call. A palette
	 * with fewer than 40 rows of 3 throws ArrayIndexOutOfBoundsException partway through, after
	 * the earlier puts are already in requestBuffer.
	 */
	@Override
	public void writeFixedFields() {
		// Text goes first, from 22 for requestName up to 84 just after label. Bytes 84 to 137
		// mirror the unread response bytes 62 to 115 and are not written.
		putString(requestName, 22, 8);
		putString(requestVariant, 30, 2);
		putString(requestModel, 32, 2);
		putString(label, 34, 50);
		// primaryRgb at 116 + 22 = 138; the other triples follow at six-byte steps, 144, 150 and
		// 156.
		requestBuffer.putShort(138, primaryRgb[0]);
		requestBuffer.putShort(140, primaryRgb[1]);
		requestBuffer.putShort(142, primaryRgb[2]);
		requestBuffer.putShort(144, secondaryRgb[0]);
		requestBuffer.putShort(146, secondaryRgb[1]);
		requestBuffer.putShort(148, secondaryRgb[2]);
		requestBuffer.putShort(150, accentRgb[0]);
		requestBuffer.putShort(152, accentRgb[1]);
		requestBuffer.putShort(154, accentRgb[2]);
		requestBuffer.putShort(156, highlightRgb[0]);
		requestBuffer.putShort(158, highlightRgb[1]);
		requestBuffer.putShort(160, highlightRgb[2]);
		// shadowRgb at 168 mirrors the response gap. Bytes 162 to 167 and 174 to 185 are not written
		// here.
		requestBuffer.putShort(168, shadowRgb[0]);
		requestBuffer.putShort(170, shadowRgb[1]);
		requestBuffer.putShort(172, shadowRgb[2]);
		// Row 0 at 164 + 22 = 186; each row takes six bytes, so row r starts at 186 + 6r.
		requestBuffer.putShort(186, paletteRgb[0][0]);
		requestBuffer.putShort(188, paletteRgb[0][1]);
		requestBuffer.putShort(190, paletteRgb[0][2]);
		requestBuffer.putShort(192, paletteRgb[1][0]);
		requestBuffer.putShort(194, paletteRgb[1][1]);
		requestBuffer.putShort(196, paletteRgb[1][2]);
		requestBuffer.putShort(198, paletteRgb[2][0]);
		requestBuffer.putShort(200, paletteRgb[2][1]);
		requestBuffer.putShort(202, paletteRgb[2][2]);
		requestBuffer.putShort(204, paletteRgb[3][0]);
		requestBuffer.putShort(206, paletteRgb[3][1]);
		requestBuffer.putShort(208, paletteRgb[3][2]);
		requestBuffer.putShort(210, paletteRgb[4][0]);
		requestBuffer.putShort(212, paletteRgb[4][1]);
		requestBuffer.putShort(214, paletteRgb[4][2]);
		requestBuffer.putShort(216, paletteRgb[5][0]);
		requestBuffer.putShort(218, paletteRgb[5][1]);
		requestBuffer.putShort(220, paletteRgb[5][2]);
		requestBuffer.putShort(222, paletteRgb[6][0]);
		requestBuffer.putShort(224, paletteRgb[6][1]);
		requestBuffer.putShort(226, paletteRgb[6][2]);
		requestBuffer.putShort(228, paletteRgb[7][0]);
		requestBuffer.putShort(230, paletteRgb[7][1]);
		requestBuffer.putShort(232, paletteRgb[7][2]);
		requestBuffer.putShort(234, paletteRgb[8][0]);
		requestBuffer.putShort(236, paletteRgb[8][1]);
		requestBuffer.putShort(238, paletteRgb[8][2]);
		requestBuffer.putShort(240, paletteRgb[9][0]);
		requestBuffer.putShort(242, paletteRgb[9][1]);
		requestBuffer.putShort(244, paletteRgb[9][2]);
		// Row 10: 186 + 60 = 246.
		requestBuffer.putShort(246, paletteRgb[10][0]);
		requestBuffer.putShort(248, paletteRgb[10][1]);
		requestBuffer.putShort(250, paletteRgb[10][2]);
		requestBuffer.putShort(252, paletteRgb[11][0]);
		requestBuffer.putShort(254, paletteRgb[11][1]);
		requestBuffer.putShort(256, paletteRgb[11][2]);
		requestBuffer.putShort(258, paletteRgb[12][0]);
		requestBuffer.putShort(260, paletteRgb[12][1]);
		requestBuffer.putShort(262, paletteRgb[12][2]);
		requestBuffer.putShort(264, paletteRgb[13][0]);
		requestBuffer.putShort(266, paletteRgb[13][1]);
		requestBuffer.putShort(268, paletteRgb[13][2]);
		requestBuffer.putShort(270, paletteRgb[14][0]);
		requestBuffer.putShort(272, paletteRgb[14][1]);
		requestBuffer.putShort(274, paletteRgb[14][2]);
		// Row 15: 186 + 90 = 276.
		requestBuffer.putShort(276, paletteRgb[15][0]);
		requestBuffer.putShort(278, paletteRgb[15][1]);
		requestBuffer.putShort(280, paletteRgb[15][2]);
		requestBuffer.putShort(282, paletteRgb[16][0]);
		requestBuffer.putShort(284, paletteRgb[16][1]);
		requestBuffer.putShort(286, paletteRgb[16][2]);
		requestBuffer.putShort(288, paletteRgb[17][0]);
		requestBuffer.putShort(290, paletteRgb[17][1]);
		requestBuffer.putShort(292, paletteRgb[17][2]);
		requestBuffer.putShort(294, paletteRgb[18][0]);
		requestBuffer.putShort(296, paletteRgb[18][1]);
		requestBuffer.putShort(298, paletteRgb[18][2]);
		requestBuffer.putShort(300, paletteRgb[19][0]);
		requestBuffer.putShort(302, paletteRgb[19][1]);
		requestBuffer.putShort(304, paletteRgb[19][2]);
		// Row 20: 186 + 120 = 306, which is its response offset 284 plus 22.
		requestBuffer.putShort(306, paletteRgb[20][0]);
		requestBuffer.putShort(308, paletteRgb[20][1]);
		requestBuffer.putShort(310, paletteRgb[20][2]);
		requestBuffer.putShort(312, paletteRgb[21][0]);
		requestBuffer.putShort(314, paletteRgb[21][1]);
		requestBuffer.putShort(316, paletteRgb[21][2]);
		requestBuffer.putShort(318, paletteRgb[22][0]);
		requestBuffer.putShort(320, paletteRgb[22][1]);
		requestBuffer.putShort(322, paletteRgb[22][2]);
		requestBuffer.putShort(324, paletteRgb[23][0]);
		requestBuffer.putShort(326, paletteRgb[23][1]);
		requestBuffer.putShort(328, paletteRgb[23][2]);
		requestBuffer.putShort(330, paletteRgb[24][0]);
		requestBuffer.putShort(332, paletteRgb[24][1]);
		requestBuffer.putShort(334, paletteRgb[24][2]);
		// Row 25: 186 + 150 = 336.
		requestBuffer.putShort(336, paletteRgb[25][0]);
		requestBuffer.putShort(338, paletteRgb[25][1]);
		requestBuffer.putShort(340, paletteRgb[25][2]);
		requestBuffer.putShort(342, paletteRgb[26][0]);
		requestBuffer.putShort(344, paletteRgb[26][1]);
		requestBuffer.putShort(346, paletteRgb[26][2]);
		requestBuffer.putShort(348, paletteRgb[27][0]);
		requestBuffer.putShort(350, paletteRgb[27][1]);
		requestBuffer.putShort(352, paletteRgb[27][2]);
		requestBuffer.putShort(354, paletteRgb[28][0]);
		requestBuffer.putShort(356, paletteRgb[28][1]);
		requestBuffer.putShort(358, paletteRgb[28][2]);
		requestBuffer.putShort(360, paletteRgb[29][0]);
		requestBuffer.putShort(362, paletteRgb[29][1]);
		requestBuffer.putShort(364, paletteRgb[29][2]);
		// Row 30: 186 + 180 = 366.
		requestBuffer.putShort(366, paletteRgb[30][0]);
		requestBuffer.putShort(368, paletteRgb[30][1]);
		requestBuffer.putShort(370, paletteRgb[30][2]);
		requestBuffer.putShort(372, paletteRgb[31][0]);
		requestBuffer.putShort(374, paletteRgb[31][1]);
		requestBuffer.putShort(376, paletteRgb[31][2]);
		requestBuffer.putShort(378, paletteRgb[32][0]);
		requestBuffer.putShort(380, paletteRgb[32][1]);
		requestBuffer.putShort(382, paletteRgb[32][2]);
		requestBuffer.putShort(384, paletteRgb[33][0]);
		requestBuffer.putShort(386, paletteRgb[33][1]);
		requestBuffer.putShort(388, paletteRgb[33][2]);
		requestBuffer.putShort(390, paletteRgb[34][0]);
		requestBuffer.putShort(392, paletteRgb[34][1]);
		requestBuffer.putShort(394, paletteRgb[34][2]);
		// Row 35: 186 + 210 = 396.
		requestBuffer.putShort(396, paletteRgb[35][0]);
		requestBuffer.putShort(398, paletteRgb[35][1]);
		requestBuffer.putShort(400, paletteRgb[35][2]);
		requestBuffer.putShort(402, paletteRgb[36][0]);
		requestBuffer.putShort(404, paletteRgb[36][1]);
		requestBuffer.putShort(406, paletteRgb[36][2]);
		requestBuffer.putShort(408, paletteRgb[37][0]);
		requestBuffer.putShort(410, paletteRgb[37][1]);
		requestBuffer.putShort(412, paletteRgb[37][2]);
		requestBuffer.putShort(414, paletteRgb[38][0]);
		requestBuffer.putShort(416, paletteRgb[38][1]);
		requestBuffer.putShort(418, paletteRgb[38][2]);
		// Row 39: 186 + 234 = 420; its last short at 424 to 425 fills the final bytes of the
		// 426-byte request.
		requestBuffer.putShort(420, paletteRgb[39][0]);
		requestBuffer.putShort(422, paletteRgb[39][1]);
		requestBuffer.putShort(424, paletteRgb[39][2]);
		// Absolute putShort leaves the position unchanged, so it is moved explicitly to 426, one
		// past the last paletteRgb entry at 424 to 425.
		requestBuffer.position(426);
	}
}
