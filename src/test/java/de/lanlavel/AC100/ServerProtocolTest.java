package de.lanlavel.AC100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.weltaria.ExtendedMessage;
import app.weltaria.FixedBlock;
import app.weltaria.ParameterRecord;
import app.weltaria.WeltaRia;

/** Login and exchanges of BsmConnection and the records against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerProtocolTest extends StandInServer {

	@Before
	public void login() throws Exception {
		loginErika();
	}

	@Test
	public void loginReadsKeyMapAndStatus() {
		assertEquals(2, BsmConnection.connectionState);
		assertEquals(0, AC100.loginStatus);

		WeltaRia page = new WeltaRia();
		page.requestType = "AK";
		page.requestSpacer = AC100.blankSpacer;
		page.requestSuffix = AC100.keySuffixes[0];
		page.requestDate = app.codec.FormatUtil.todayYmd();
		assertEquals(0, page.exchange(26, 1));
		assertEquals("AK", page.requestType);
		assertFalse(page.captions[0].trim().isEmpty());

		FixedBlock status = new FixedBlock();
		status.cardId = DeviceIdentifier.idBytes;
		assertEquals(0, status.exchange(4, 12));
		assertEquals("Erika Mustermann", status.userName.trim());
		assertEquals("000000004711", status.personnelNumber);
	}

	@Test
	public void dmslListHasRows() {
		ArrayList<RecordSet> rows = new ArrayList<RecordSet>();
		DmslRequest request = new DmslRequest();
		assertEquals(0, request.fetchRecords("'LKART','0000','o'", rows));
		assertTrue(rows.size() > 1);
		assertEquals("000000004711", rows.get(0).fields[0]);
	}

	@Test
	public void unknownCardIsToldByStatusRecord() {
		FixedBlock status = new FixedBlock();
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
		mail.address = "Max Muster";
		mail.kind = "n";
		mail.notes = "Hallo";
		mail.checksum = 0;
		mail.payload = "Bitte zurueckrufen";
		assertEquals(0, mail.exchange(17, 1));

		ExtendedMessage poll = new ExtendedMessage();
		poll.serial = "000000004712";
		assertEquals(0, poll.exchange(26, 1));
		assertEquals("000000004712", poll.serial);
		assertEquals("Bitte zurueckrufen", poll.payload.trim());
		poll.serial = "000000004799";
		assertTrue(poll.exchange(26, 1) != 0);
	}

	@Test
	public void stationKeyFillsItsField() {
		ParameterRecord stored = new ParameterRecord();
		stored.stationName = "GPS1";
		stored.noteText = "Tor";
		stored.baseCount = 3;
		assertEquals(0, stored.exchange(17, 1));
		ParameterRecord read = new ParameterRecord();
		read.stationName = "GPS1";
		read.baseCount = 3;
		assertEquals(0, read.exchange(4, 1));
		assertEquals("Tor", read.noteText.trim());
	}
}
