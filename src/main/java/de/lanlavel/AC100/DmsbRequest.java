/*
 * Sends a personnel number and a text as one DMSB request through BsmConnection while holding its
 * lock. Both strings are ISO-8859-1 encoded and written back to back with no separator or length;
 * the reply code is the result, and a nonzero code's reply text becomes message.
 */
package de.lanlavel.AC100;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class DmsbRequest {

	private static String tag = "DMSB";
	private static Charset charset;

	private static ByteBuffer requestBuffer;
	private static ByteBuffer replyBuffer;

	public String message;

	public DmsbRequest() {
		// The buffers are static, so each construction replaces the pair that every instance uses.
		requestBuffer = ByteBuffer.allocate(4100);
		replyBuffer = ByteBuffer.allocate(128);

		requestBuffer.order(ByteOrder.LITTLE_ENDIAN);
		replyBuffer.order(ByteOrder.LITTLE_ENDIAN);

		charset = Charset.forName("ISO-8859-1");
	}

	/**
	 * Sends a DMSB request. Returns the reply code; if it is not 0 the error
	 * text is stored in message.
	 */
	public int send(String personnelNumber, String text) {

		BsmConnection.acquireLock();
		
		BsmConnection.messageType = 0;
		BsmConnection.messageSubType = 0;
		BsmConnection.bufferSize = 128;
		BsmConnection.messageTag = tag;

		requestBuffer.clear();

		requestBuffer.put(charset.encode(personnelNumber));
		requestBuffer.put(charset.encode(text));
		BsmConnection.bodyLength = requestBuffer.position();
		requestBuffer.flip();

		int bsmResult;
		replyBuffer.clear();

		try {
			bsmResult = BsmConnection.exchange(requestBuffer, replyBuffer);
		} catch (BsmConnection.BsmException e) {
            // Each failing path in exchange sets replyCode to 1 or 3, so this return is nonzero.
            bsmResult = BsmConnection.replyCode;
            message = "dmsb Fehler " + BsmConnection.errorMessage;
			BsmConnection.releaseLock();
            return bsmResult;
        }
		
		BsmConnection.releaseLock();

		// return code of the bsm reply
		bsmResult = BsmConnection.replyCode;
        if (bsmResult != 0) {
			// Retrieve the reply String
			replyBuffer.flip();
			message = charset.decode(replyBuffer).toString();
		}

		return bsmResult;
	}

}
