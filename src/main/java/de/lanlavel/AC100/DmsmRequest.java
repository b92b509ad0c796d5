/*
 * Builds a 72-byte DMSM request from the public fields, sends it under BsmConnection's lock and
 * reads a 112-byte reply into errorText and inputs. The request is a space-padded 32-byte address,
 * eight single bytes and eight little-endian ints from outputs; from the reply, bytes 1 to 79
 * become text and the eight ints from offset 80 go to inputs.
 */
package de.lanlavel.AC100;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class DmsmRequest {

	private static String tag = "DMSM";

	private static ByteBuffer requestBuffer;
	private static ByteBuffer replyBuffer;

	private static byte[] blank = new byte[32];

	private static Charset charset;

	public String address;
	public byte function;
	public byte device;
	public byte start;
	public byte count;
	public byte delay;
	public byte option6;
	public byte option7;
	public byte option8;

	public int[] outputs;
	public int[] inputs;
	public String errorText;

	public DmsmRequest() {
		requestBuffer = ByteBuffer.allocate(72);
		replyBuffer = ByteBuffer.allocate(112);
		
		requestBuffer.order(ByteOrder.LITTLE_ENDIAN);
		replyBuffer.order(ByteOrder.LITTLE_ENDIAN);
		charset = Charset.forName("ISO-8859-1");


		// Fills the shared pad with spaces (value 32) for the address field.
		for (int i = 0; i < blank.length; i++) {
			blank[i] = 32;
		}

		outputs = new int[8];
		inputs = new int[8];

	}

	/**
	 * Sends a DMSM request. Returns the reply code; the reply text or the error
	 * is in errorText and the returned values are in inputs.
	 */
	public int execute() {

		BsmConnection.acquireLock();
		BsmConnection.messageType = 0;
		BsmConnection.messageSubType = 0;
		BsmConnection.bufferSize = 112;
		BsmConnection.messageTag = tag;

		requestBuffer.clear();

		ByteBuffer nameBuffer = charset.encode(address);
		// Addresses over 32 bytes are cut to 32; shorter ones are padded with spaces, e.g. a
		// 4-byte address gets 28.
		nameBuffer.limit(Math.min(nameBuffer.limit(), 32));
		requestBuffer.put(nameBuffer);

		int padCount = 32 - nameBuffer.position();
		if (padCount > 0) {
			requestBuffer.put(blank, 0, padCount);
		}
		requestBuffer.put(function);
		requestBuffer.put(device);
		requestBuffer.put(start);
		requestBuffer.put(count);

		requestBuffer.put(delay);
		requestBuffer.put(option6);
		requestBuffer.put(option7);
		requestBuffer.put(option8);

		for (int i = 0; i < 8; i++) {
			requestBuffer.putInt(outputs[i]);
		}

		// 32 + 8 + 8*4 = 72 bytes, the whole request buffer.
		BsmConnection.bodyLength = 72;
		requestBuffer.flip();

		int bsmResult;

		replyBuffer.clear();
		try {
			BsmConnection.exchange(requestBuffer, replyBuffer);
		} catch (BsmConnection.BsmException e) {

			bsmResult = BsmConnection.replyCode;
			errorText = "dmsm error " + BsmConnection.errorMessage;
			BsmConnection.releaseLock();
			return bsmResult;
		}
		BsmConnection.releaseLock();
		replyBuffer.flip();
		// non-zero reply code: the reply holds the error text
		bsmResult = BsmConnection.replyCode;
		if (bsmResult != 0) {
			// Retrieve the reply String
			errorText = charset.decode(replyBuffer).toString();
			return bsmResult;
		}

		// A reply that decompressed to nothing leaves errorText and inputs unchanged and still
		// returns 0.
		if (replyBuffer.limit() > 0) {
			replyBuffer.get();
			// All 79 characters are kept, padding included, since the text is not trimmed.
			errorText = new String(replyBuffer.array(), 1, 79, charset);
			// 80 + 8*4 = 112, the reply buffer's capacity.
			replyBuffer.position(80);

			for (int i = 0; i < 8; i++) {
				inputs[i] = replyBuffer.getInt();
			}

		}

		return 0;

	}
}
