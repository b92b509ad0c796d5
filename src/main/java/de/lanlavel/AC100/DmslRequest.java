/*
 * Sends a query under tag DMSL and parses the reply into RecordSet objects appended to the
 * caller's list. The reply is a run of entries led by a kind byte: 'd' is a record with a field
 * count byte and, per field, a little-endian short length and that many bytes; 'e' means the rest
 * is error text. Returns 0, the reply code, or 1 when parsing meets an error entry or an unknown
 * kind.
 */
package de.lanlavel.AC100;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class DmslRequest {

	private static String tag = "DMSL";

	private static ByteBuffer requestBuffer;
	private static ByteBuffer replyBuffer;

	public String errorMessage;

	private static Charset charset;
	
	public DmslRequest() {
		
		requestBuffer = ByteBuffer.allocate(256);
		replyBuffer = ByteBuffer.allocate(60000);

		requestBuffer.order(ByteOrder.LITTLE_ENDIAN);
		replyBuffer.order(ByteOrder.LITTLE_ENDIAN);

		charset = Charset.forName("ISO-8859-1");

	}

	/**
	 * Sends a DMSL request and adds one RecordSet per returned record to
	 * result. Returns 0 on success, otherwise an error code with the text in
	 * errorMessage.
	 */
	public int fetchRecords(String query, ArrayList<RecordSet> result) {

		int bsmRc = 0;

		BsmConnection.messageType = 0;
		BsmConnection.messageSubType = 0;
		BsmConnection.bufferSize = 60000;
		BsmConnection.messageTag = tag;

		requestBuffer.clear();
		requestBuffer.put(charset.encode(query));

		BsmConnection.bodyLength = query.length();
		requestBuffer.flip();

		replyBuffer.clear();
		try {
			BsmConnection.exchange(requestBuffer, replyBuffer);
		} catch (BsmConnection.BsmException e) {

			// Each failing path in exchange sets replyCode to 1 or 3, so parsing is skipped.
			bsmRc = BsmConnection.replyCode;
			errorMessage = "DMSL error " + BsmConnection.errorMessage;

		}

		if (bsmRc == 0) {
			replyBuffer.flip();
			// non-zero reply code: the reply holds the error text
			bsmRc = BsmConnection.replyCode;
			if (bsmRc != 0) {
				// Retrieve the reply String
				errorMessage = charset.decode(replyBuffer).toString();
			}

		}

		if (bsmRc == 0) {
			// Decoding consumes replyBuffer to its limit, so the flip below acts as a rewind since
			// limit already equals position; one char per byte lets byte positions index retr's
			// array directly.
			CharBuffer retr = charset.decode(replyBuffer);
			int reslength = replyBuffer.limit();

			replyBuffer.flip();

			while (replyBuffer.position() < reslength) {
				byte rcd = replyBuffer.get();

				// Example: bytes 'd', 2, 03 00, "abc", 00 00 give a record with fields "abc" and "
				// " and lengths 3 and 0.
				if (rcd == 'd') {
					byte nbfl = replyBuffer.get();
					RecordSet record = new RecordSet(nbfl);
					for (int i = 0; i < nbfl; i++) {
						short lgth = replyBuffer.getShort();
						record.lengths[i] = lgth;

						if (0 == lgth) {
							record.fields[i] = " ";
						} else {
							record.fields[i] = String.copyValueOf(retr
									.array(), replyBuffer.position(), lgth);
						}

						replyBuffer.position(replyBuffer.position() + lgth);
					}

					result.add(record);

				} else if (rcd == 'e') {
					// Decoding consumes the rest of the buffer, so the loop ends after this entry.
					errorMessage = charset.decode(replyBuffer).toString().trim();
					bsmRc = 1;

				} else {
					errorMessage = "Typ " + rcd + " not supported";
					bsmRc = 1;
					break;

				}
			}
		}
		return bsmRc;
	}
}
