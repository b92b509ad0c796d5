/*
 * Checks the app's network client (BsmConnection) and its record classes against the TimeServer
 * that StandInServer runs for the whole class. Each test starts logged in, exchanges records and
 * checks the return codes and the fields filled from the reply. Records written with exchange(17,
 * 1) are read back in the same test, so those tests rely on the server keeping state between
 * calls. The last test swaps BsmConnection.channel for a loopback socket fed by peer(), with
 * bodies built by sealed(), to reach error paths that the real server does not produce.
 */
package de.lanlavel.AC100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.zip.Deflater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.weltaria.ExtendedMessage;
import app.weltaria.FixedBlock;
import app.weltaria.ParameterRecord;
import app.weltaria.WeltaRia;

/** Login and exchanges of BsmConnection and the records against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerProtocolTest extends StandInServer {

	/**
	 * Runs before every test, so each one connects and logs in again while the server stays up
	 * across tests.
	 */
	@Before
	public void login() throws Exception {
		loginErika();
	}

	@Test
	public void loginReadsKeyMapAndStatus() {
		assertEquals(2, BsmConnection.connectionState);
		assertEquals(0, AC100.loginStatus);

		// A key-map request of type AK for the first key suffix, dated today; the reply must keep
		// the type and bring a non-blank first caption.
		WeltaRia page = new WeltaRia();
		page.requestType = "AK";
		page.requestSpacer = AC100.blankSpacer;
		page.requestSuffix = AC100.keySuffixes[0];
		page.requestDate = app.codec.FormatUtil.todayYmd();
		assertEquals(0, page.exchange(26, 1));
		assertEquals("AK", page.requestType);
		assertFalse(page.captions[0].trim().isEmpty());

		// The status record is asked for with the logged-in card's id bytes; the reply carries the
		// user's name and personnel number.
		FixedBlock status = new FixedBlock();
		status.cardId = DeviceIdentifier.idBytes;
		assertEquals(0, status.exchange(4, 12));
		assertEquals("Erika Mustermann", status.userName.trim());
		assertEquals("000000004711", status.personnelNumber);
	}

	@Test
	public void dmslListHasRows() {
		// fetchRecords fills rows from a quoted token list; the first field of the first row must
		// be the logged-in card's personnel number.
		ArrayList<RecordSet> rows = new ArrayList<RecordSet>();
		DmslRequest request = new DmslRequest();
		assertEquals(0, request.fetchRecords("'LKART','0000','o'", rows));
		assertTrue(rows.size() > 1);
		assertEquals("000000004711", rows.get(0).fields[0]);
	}

	@Test
	public void unknownCardIsToldByStatusRecord() {
		FixedBlock status = new FixedBlock();
		// A card id the server does not know: exchange returns 2, and errorMessage contains the
		// server's code 111.
		status.cardId = new byte[] { 0, 0, 0, 0, 0, 0, 0x0b, 0x0b };
		assertEquals(2, status.exchange(4, 12));
		assertTrue(status.errorMessage.contains("111"));
	}

	@Test
	public void mailIsStoredAndPolled() {
		ExtendedMessage mail = new ExtendedMessage();
		mail.serial = "000000004712";
		mail.counter = 7;
		mail.flags = 0;
		mail.ownerName = "Erika Mustermann";
		mail.dateText = "202501020800";
		mail.senderName = "Max Muster";
		mail.kind = "n";
		mail.notes = "Hallo";
		mail.payloadLength = 0;
		mail.payload = "Bitte zurueckrufen";
		assertEquals(0, mail.exchange(17, 1));

		// Polling with the serial just stored returns that mail's payload; an unknown serial gives
		// a nonzero result.
		ExtendedMessage poll = new ExtendedMessage();
		poll.serial = "000000004712";
		assertEquals(0, poll.exchange(26, 1));
		assertEquals("000000004712", poll.serial);
		assertEquals("Bitte zurueckrufen", poll.payload.trim());
		poll.serial = "000000004799";
		assertTrue(poll.exchange(26, 1) != 0);
	}

	@Test
	public void positionKeyFillsItsField() {
		// The record is written and read back under the same personnelNumber and fixMinutes, so
		// both keys must match for the note text to come back.
		ParameterRecord stored = new ParameterRecord();
		stored.personnelNumber = "GPS1";
		stored.noteText = "Tor";
		stored.fixMinutes = 3;
		assertEquals(0, stored.exchange(17, 1));
		ParameterRecord read = new ParameterRecord();
		read.personnelNumber = "GPS1";
		read.fixMinutes = 3;
		assertEquals(0, read.exchange(4, 1));
		assertEquals("Tor", read.noteText.trim());
	}

	/**
	 * Holds every server-side socket that peer() accepts, so each stays referenced after peer()
	 * returns.
	 */
	static final ArrayList<Socket> peers = new ArrayList<Socket>();

	/** The next request gets these bytes from a peer that then sends no more. */
	static void peer(byte[] reply) throws Exception {
		// Port 0 picks a free loopback port; try-with-resources closes only the listener, not the
		// accepted socket.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Replacing the static channel makes the next request go to this peer instead of the
			// server.
			BsmConnection.channel = SocketChannel.open(s.getLocalSocketAddress());
			BsmConnection.channel.configureBlocking(false);
			Socket p = s.accept();
			p.getOutputStream().write(reply);
			// Ending the output gives the client end-of-stream after the reply, so a read that
			// wants more bytes sees EOF instead of waiting.
			p.shutdownOutput();
			peers.add(p);
		}
	}

	/** A reply with code 0 and the body sealed as the server does: zlib, then Twofish per 16 bytes. */
	static byte[] sealed(String body) {
		// The body must deflate to at most 256 bytes, the size of z; the length is rounded up to
		// whole 16-byte blocks, e.g. 22 deflated bytes give (22 + 15) / 16 * 16 = 32, padded with
		// the zeros left in z.
		Deflater d = new Deflater();
		d.setInput(body.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		d.finish();
		byte[] z = new byte[256];
		int n = (d.deflate(z) + 15) / 16 * 16;
		// The cipher key is whatever the private static field holds at this moment, so sealed()
		// works only after a login.
		Object key = ReflectionHelpers.getStaticField(BsmConnection.class, "cipherKey");
		// Bytes 0 to 3 stay zero (code 0); bytes 4 to 7 hold the body length in big-endian order,
		// the ByteBuffer default.
		ByteBuffer b = ByteBuffer.allocate(8 + n).putInt(4, n);
		for (int i = 0; i < n; i += 16)
			b.put(8 + i, TwofishCipher.encryptBlock(z, i, key));
		return b.array();
	}

	@Test
	public void failedListRepliesAreErrors() throws Exception {
		ArrayList<RecordSet> rows = new ArrayList<RecordSet>();
		DmslRequest list = new DmslRequest();
		assertEquals(1, list.fetchRecords("'RTEL'", rows)); // a report's tokens, no list records
		assertEquals("Typ 110 not supported", list.errorMessage);
		BsmConnection.disconnect(); // the network is gone
		assertEquals(1, list.fetchRecords("'LKART','0000','o'", rows));
		// The body "eKeine Berechtigung" comes back as errorMessage without its leading 'e'.
		peer(sealed("eKeine Berechtigung"));
		assertEquals(1, list.fetchRecords("'LKART','0000','o'", rows));
		assertEquals("Keine Berechtigung", list.errorMessage);
		// The header announces 16 body bytes, and 16 zero bytes follow; they do not inflate, so
		// the result is 3.
		peer(ByteBuffer.allocate(24).putInt(4, 16).array()); // a body that is no zlib stream
		assertEquals(3, list.fetchRecords("'LKART','0000','o'", rows));
		// The lambda hands its result back through the array; -1 means fetchRecords has not
		// returned.
		int[] rc = { -1 };
		peer(ByteBuffer.allocate(8).putInt(4, 32).array()); // the connection ends before the body
		Thread t = new Thread(() -> rc[0] = list.fetchRecords("'LKART','0000','o'", rows));
		// A daemon thread with a 5 s join turns a read that never ends into a failed assertion (rc
		// stays -1) instead of a hung run.
		t.setDaemon(true);
		t.start();
		t.join(5000);
		assertEquals(3, rc[0]);
	}
}
