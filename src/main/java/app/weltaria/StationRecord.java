package app.weltaria;

/**
 * Fixed-layout record for the X1ANDY service. Every request offset is the matching response offset
 * plus 22. For example, code is at 0 in the response and 22 in the request, and the table starts
 * at 164 and 186. This is why requestSize 426 is responseSize 404 plus 22.
 */
public class StationRecord extends ProtocolMessage {

	public String code;

	public String kind;

	public String revision;

	public String label;

	/**
	 * Each limits array holds three shorts at consecutive two-byte offsets, in index order. The
	 * length must stay 3 to match readFields and writeFixedFields.
	 */
	public short[] limitsA = new short[3];

	public short[] limitsB = new short[3];

	public short[] limitsC = new short[3];

	public short[] limitsD = new short[3];

	public short[] limitsE = new short[3];

	/**
	 * Forty rows of three shorts, 240 bytes in all, fill response bytes 164 to 403 and request
	 * bytes 186 to 425. Row r, column c sits at response offset 164 + 6r + 2c, so table[39][2] is
	 * at 164 + 234 + 4 = 402.
	 */
	public short[][] table = new short[40][3];

	/**
	 * Passes null options on to the superclass constructor.
	 */
	public StationRecord() {
		this(null);
	}

	public StationRecord(Options options) {
		super(options);
		programId = "DMSD";
		serviceName = "X1ANDY";
		// The sizes are assigned before allocateBuffers is called, and they must agree with the
		// offsets used in readFields and writeFixedFields.
		requestSize = 426;
		responseSize = 404;
		headerSize = 150;
		// ioLimit equals responseSize here, because the last table entry is read at 402 to 403.
		ioLimit = 404;
		allocateBuffers();
	}

	@Override
	public void readFields() {
		charBuffer.clear();
		charBuffer = TextCodec.decode(responseBuffer);
		// code, kind, revision and label are contiguous: 8 + 2 + 2 + 50 chars cover indexes 0 to
		// 61. Bytes 62 to 115 are not read.
		code = String.copyValueOf(charBuffer.array(), 0, 8);
		kind = String.copyValueOf(charBuffer.array(), 8, 2);
		revision = String.copyValueOf(charBuffer.array(), 10, 2);
		label = String.copyValueOf(charBuffer.array(), 12, 50);
		limitsA[0] = responseBuffer.getShort(116);
		limitsA[1] = responseBuffer.getShort(118);
		limitsA[2] = responseBuffer.getShort(120);
		limitsB[0] = responseBuffer.getShort(122);
		limitsB[1] = responseBuffer.getShort(124);
		limitsB[2] = responseBuffer.getShort(126);
		limitsC[0] = responseBuffer.getShort(128);
		limitsC[1] = responseBuffer.getShort(130);
		limitsC[2] = responseBuffer.getShort(132);
		limitsD[0] = responseBuffer.getShort(134);
		limitsD[1] = responseBuffer.getShort(136);
		limitsD[2] = responseBuffer.getShort(138);
		// limitsE starts at 146, not 140, so bytes 140 to 145 are skipped. limitsE[2] ends at 151,
		// and bytes 152 to 163 are skipped before the table.
		limitsE[0] = responseBuffer.getShort(146);
		limitsE[1] = responseBuffer.getShort(148);
		limitsE[2] = responseBuffer.getShort(150);
		table[0][0] = responseBuffer.getShort(164);
		table[0][1] = responseBuffer.getShort(166);
		table[0][2] = responseBuffer.getShort(168);
		table[1][0] = responseBuffer.getShort(170);
		table[1][1] = responseBuffer.getShort(172);
		table[1][2] = responseBuffer.getShort(174);
		table[2][0] = responseBuffer.getShort(176);
		table[2][1] = responseBuffer.getShort(178);
		table[2][2] = responseBuffer.getShort(180);
		table[3][0] = responseBuffer.getShort(182);
		table[3][1] = responseBuffer.getShort(184);
		table[3][2] = responseBuffer.getShort(186);
		table[4][0] = responseBuffer.getShort(188);
		table[4][1] = responseBuffer.getShort(190);
		table[4][2] = responseBuffer.getShort(192);
		table[5][0] = responseBuffer.getShort(194);
		table[5][1] = responseBuffer.getShort(196);
		table[5][2] = responseBuffer.getShort(198);
		table[6][0] = responseBuffer.getShort(200);
		table[6][1] = responseBuffer.getShort(202);
		table[6][2] = responseBuffer.getShort(204);
		table[7][0] = responseBuffer.getShort(206);
		table[7][1] = responseBuffer.getShort(208);
		table[7][2] = responseBuffer.getShort(210);
		table[8][0] = responseBuffer.getShort(212);
		table[8][1] = responseBuffer.getShort(214);
		table[8][2] = responseBuffer.getShort(216);
		table[9][0] = responseBuffer.getShort(218);
		table[9][1] = responseBuffer.getShort(220);
		table[9][2] = responseBuffer.getShort(222);
		table[10][0] = responseBuffer.getShort(224);
		table[10][1] = responseBuffer.getShort(226);
		table[10][2] = responseBuffer.getShort(228);
		table[11][0] = responseBuffer.getShort(230);
		table[11][1] = responseBuffer.getShort(232);
		table[11][2] = responseBuffer.getShort(234);
		table[12][0] = responseBuffer.getShort(236);
		table[12][1] = responseBuffer.getShort(238);
		table[12][2] = responseBuffer.getShort(240);
		table[13][0] = responseBuffer.getShort(242);
		table[13][1] = responseBuffer.getShort(244);
		table[13][2] = responseBuffer.getShort(246);
		table[14][0] = responseBuffer.getShort(248);
		table[14][1] = responseBuffer.getShort(250);
		table[14][2] = responseBuffer.getShort(252);
		table[15][0] = responseBuffer.getShort(254);
		table[15][1] = responseBuffer.getShort(256);
		table[15][2] = responseBuffer.getShort(258);
		table[16][0] = responseBuffer.getShort(260);
		table[16][1] = responseBuffer.getShort(262);
		table[16][2] = responseBuffer.getShort(264);
		table[17][0] = responseBuffer.getShort(266);
		table[17][1] = responseBuffer.getShort(268);
		table[17][2] = responseBuffer.getShort(270);
		table[18][0] = responseBuffer.getShort(272);
		table[18][1] = responseBuffer.getShort(274);
		table[18][2] = responseBuffer.getShort(276);
		table[19][0] = responseBuffer.getShort(278);
		table[19][1] = responseBuffer.getShort(280);
		table[19][2] = responseBuffer.getShort(282);
		table[20][0] = responseBuffer.getShort(284);
		table[20][1] = responseBuffer.getShort(286);
		table[20][2] = responseBuffer.getShort(288);
		table[21][0] = responseBuffer.getShort(290);
		table[21][1] = responseBuffer.getShort(292);
		table[21][2] = responseBuffer.getShort(294);
		table[22][0] = responseBuffer.getShort(296);
		table[22][1] = responseBuffer.getShort(298);
		table[22][2] = responseBuffer.getShort(300);
		table[23][0] = responseBuffer.getShort(302);
		table[23][1] = responseBuffer.getShort(304);
		table[23][2] = responseBuffer.getShort(306);
		table[24][0] = responseBuffer.getShort(308);
		table[24][1] = responseBuffer.getShort(310);
		table[24][2] = responseBuffer.getShort(312);
		table[25][0] = responseBuffer.getShort(314);
		table[25][1] = responseBuffer.getShort(316);
		table[25][2] = responseBuffer.getShort(318);
		table[26][0] = responseBuffer.getShort(320);
		table[26][1] = responseBuffer.getShort(322);
		table[26][2] = responseBuffer.getShort(324);
		table[27][0] = responseBuffer.getShort(326);
		table[27][1] = responseBuffer.getShort(328);
		table[27][2] = responseBuffer.getShort(330);
		table[28][0] = responseBuffer.getShort(332);
		table[28][1] = responseBuffer.getShort(334);
		table[28][2] = responseBuffer.getShort(336);
		table[29][0] = responseBuffer.getShort(338);
		table[29][1] = responseBuffer.getShort(340);
		table[29][2] = responseBuffer.getShort(342);
		table[30][0] = responseBuffer.getShort(344);
		table[30][1] = responseBuffer.getShort(346);
		table[30][2] = responseBuffer.getShort(348);
		table[31][0] = responseBuffer.getShort(350);
		table[31][1] = responseBuffer.getShort(352);
		table[31][2] = responseBuffer.getShort(354);
		table[32][0] = responseBuffer.getShort(356);
		table[32][1] = responseBuffer.getShort(358);
		table[32][2] = responseBuffer.getShort(360);
		table[33][0] = responseBuffer.getShort(362);
		table[33][1] = responseBuffer.getShort(364);
		table[33][2] = responseBuffer.getShort(366);
		table[34][0] = responseBuffer.getShort(368);
		table[34][1] = responseBuffer.getShort(370);
		table[34][2] = responseBuffer.getShort(372);
		table[35][0] = responseBuffer.getShort(374);
		table[35][1] = responseBuffer.getShort(376);
		table[35][2] = responseBuffer.getShort(378);
		table[36][0] = responseBuffer.getShort(380);
		table[36][1] = responseBuffer.getShort(382);
		table[36][2] = responseBuffer.getShort(384);
		table[37][0] = responseBuffer.getShort(386);
		table[37][1] = responseBuffer.getShort(388);
		table[37][2] = responseBuffer.getShort(390);
		table[38][0] = responseBuffer.getShort(392);
		table[38][1] = responseBuffer.getShort(394);
		table[38][2] = responseBuffer.getShort(396);
		table[39][0] = responseBuffer.getShort(398);
		table[39][1] = responseBuffer.getShort(400);
		table[39][2] = responseBuffer.getShort(402);
	}

	@Override
	public void writeHeader(int length) {
		headerBuffer = TextCodec.encode(
			code + kind + revision
			);
		requestBuffer.put(headerBuffer);
	}

	@Override
	public void writeFixedFields() {
		// The string widths match readFields: 8, 2, 2 and 50 chars at 22, 30, 32 and 34.
		putString(code, 22, 8);
		putString(kind, 30, 2);
		putString(revision, 32, 2);
		putString(label, 34, 50);
		requestBuffer.putShort(138, limitsA[0]);
		requestBuffer.putShort(140, limitsA[1]);
		requestBuffer.putShort(142, limitsA[2]);
		requestBuffer.putShort(144, limitsB[0]);
		requestBuffer.putShort(146, limitsB[1]);
		requestBuffer.putShort(148, limitsB[2]);
		requestBuffer.putShort(150, limitsC[0]);
		requestBuffer.putShort(152, limitsC[1]);
		requestBuffer.putShort(154, limitsC[2]);
		requestBuffer.putShort(156, limitsD[0]);
		requestBuffer.putShort(158, limitsD[1]);
		requestBuffer.putShort(160, limitsD[2]);
		// limitsE at 168 mirrors the response gap. Bytes 162 to 167 and 174 to 185 are not written
		// here.
		requestBuffer.putShort(168, limitsE[0]);
		requestBuffer.putShort(170, limitsE[1]);
		requestBuffer.putShort(172, limitsE[2]);
		requestBuffer.putShort(186, table[0][0]);
		requestBuffer.putShort(188, table[0][1]);
		requestBuffer.putShort(190, table[0][2]);
		requestBuffer.putShort(192, table[1][0]);
		requestBuffer.putShort(194, table[1][1]);
		requestBuffer.putShort(196, table[1][2]);
		requestBuffer.putShort(198, table[2][0]);
		requestBuffer.putShort(200, table[2][1]);
		requestBuffer.putShort(202, table[2][2]);
		requestBuffer.putShort(204, table[3][0]);
		requestBuffer.putShort(206, table[3][1]);
		requestBuffer.putShort(208, table[3][2]);
		requestBuffer.putShort(210, table[4][0]);
		requestBuffer.putShort(212, table[4][1]);
		requestBuffer.putShort(214, table[4][2]);
		requestBuffer.putShort(216, table[5][0]);
		requestBuffer.putShort(218, table[5][1]);
		requestBuffer.putShort(220, table[5][2]);
		requestBuffer.putShort(222, table[6][0]);
		requestBuffer.putShort(224, table[6][1]);
		requestBuffer.putShort(226, table[6][2]);
		requestBuffer.putShort(228, table[7][0]);
		requestBuffer.putShort(230, table[7][1]);
		requestBuffer.putShort(232, table[7][2]);
		requestBuffer.putShort(234, table[8][0]);
		requestBuffer.putShort(236, table[8][1]);
		requestBuffer.putShort(238, table[8][2]);
		requestBuffer.putShort(240, table[9][0]);
		requestBuffer.putShort(242, table[9][1]);
		requestBuffer.putShort(244, table[9][2]);
		requestBuffer.putShort(246, table[10][0]);
		requestBuffer.putShort(248, table[10][1]);
		requestBuffer.putShort(250, table[10][2]);
		requestBuffer.putShort(252, table[11][0]);
		requestBuffer.putShort(254, table[11][1]);
		requestBuffer.putShort(256, table[11][2]);
		requestBuffer.putShort(258, table[12][0]);
		requestBuffer.putShort(260, table[12][1]);
		requestBuffer.putShort(262, table[12][2]);
		requestBuffer.putShort(264, table[13][0]);
		requestBuffer.putShort(266, table[13][1]);
		requestBuffer.putShort(268, table[13][2]);
		requestBuffer.putShort(270, table[14][0]);
		requestBuffer.putShort(272, table[14][1]);
		requestBuffer.putShort(274, table[14][2]);
		requestBuffer.putShort(276, table[15][0]);
		requestBuffer.putShort(278, table[15][1]);
		requestBuffer.putShort(280, table[15][2]);
		requestBuffer.putShort(282, table[16][0]);
		requestBuffer.putShort(284, table[16][1]);
		requestBuffer.putShort(286, table[16][2]);
		requestBuffer.putShort(288, table[17][0]);
		requestBuffer.putShort(290, table[17][1]);
		requestBuffer.putShort(292, table[17][2]);
		requestBuffer.putShort(294, table[18][0]);
		requestBuffer.putShort(296, table[18][1]);
		requestBuffer.putShort(298, table[18][2]);
		requestBuffer.putShort(300, table[19][0]);
		requestBuffer.putShort(302, table[19][1]);
		requestBuffer.putShort(304, table[19][2]);
		requestBuffer.putShort(306, table[20][0]);
		requestBuffer.putShort(308, table[20][1]);
		requestBuffer.putShort(310, table[20][2]);
		requestBuffer.putShort(312, table[21][0]);
		requestBuffer.putShort(314, table[21][1]);
		requestBuffer.putShort(316, table[21][2]);
		requestBuffer.putShort(318, table[22][0]);
		requestBuffer.putShort(320, table[22][1]);
		requestBuffer.putShort(322, table[22][2]);
		requestBuffer.putShort(324, table[23][0]);
		requestBuffer.putShort(326, table[23][1]);
		requestBuffer.putShort(328, table[23][2]);
		requestBuffer.putShort(330, table[24][0]);
		requestBuffer.putShort(332, table[24][1]);
		requestBuffer.putShort(334, table[24][2]);
		requestBuffer.putShort(336, table[25][0]);
		requestBuffer.putShort(338, table[25][1]);
		requestBuffer.putShort(340, table[25][2]);
		requestBuffer.putShort(342, table[26][0]);
		requestBuffer.putShort(344, table[26][1]);
		requestBuffer.putShort(346, table[26][2]);
		requestBuffer.putShort(348, table[27][0]);
		requestBuffer.putShort(350, table[27][1]);
		requestBuffer.putShort(352, table[27][2]);
		requestBuffer.putShort(354, table[28][0]);
		requestBuffer.putShort(356, table[28][1]);
		requestBuffer.putShort(358, table[28][2]);
		requestBuffer.putShort(360, table[29][0]);
		requestBuffer.putShort(362, table[29][1]);
		requestBuffer.putShort(364, table[29][2]);
		requestBuffer.putShort(366, table[30][0]);
		requestBuffer.putShort(368, table[30][1]);
		requestBuffer.putShort(370, table[30][2]);
		requestBuffer.putShort(372, table[31][0]);
		requestBuffer.putShort(374, table[31][1]);
		requestBuffer.putShort(376, table[31][2]);
		requestBuffer.putShort(378, table[32][0]);
		requestBuffer.putShort(380, table[32][1]);
		requestBuffer.putShort(382, table[32][2]);
		requestBuffer.putShort(384, table[33][0]);
		requestBuffer.putShort(386, table[33][1]);
		requestBuffer.putShort(388, table[33][2]);
		requestBuffer.putShort(390, table[34][0]);
		requestBuffer.putShort(392, table[34][1]);
		requestBuffer.putShort(394, table[34][2]);
		requestBuffer.putShort(396, table[35][0]);
		requestBuffer.putShort(398, table[35][1]);
		requestBuffer.putShort(400, table[35][2]);
		requestBuffer.putShort(402, table[36][0]);
		requestBuffer.putShort(404, table[36][1]);
		requestBuffer.putShort(406, table[36][2]);
		requestBuffer.putShort(408, table[37][0]);
		requestBuffer.putShort(410, table[37][1]);
		requestBuffer.putShort(412, table[37][2]);
		requestBuffer.putShort(414, table[38][0]);
		requestBuffer.putShort(416, table[38][1]);
		requestBuffer.putShort(418, table[38][2]);
		requestBuffer.putShort(420, table[39][0]);
		requestBuffer.putShort(422, table[39][1]);
		requestBuffer.putShort(424, table[39][2]);
		// Absolute putShort leaves the position unchanged, so it is moved explicitly to 426, one
		// past the last table entry at 424 to 425.
		requestBuffer.position(426);
	}
}
