/*
 * Exercises the booking-correction screen BuchKorr for single days against StandInServer, logged
 * in with a FixedBlock session that holds the ERIKA personnel number. open sets the static
 * BuchKorr.currentDate in yyyymmdd form before building the activity, and rows are read as
 * RecordSet fields: 2 and 3 are the from and to times, 5 a text, 6 an index and 8 a state letter.
 * Edits go through scale, which focuses the field to change and taps bukoscaleView, and bukook
 * stores the edited booking, after which the list is re-read.
 */
package de.lanlavel.AC100;

import static de.lanlavel.AC100.AntragTest.idle;
import static de.lanlavel.AC100.AntragTest.row;
import static de.lanlavel.AC100.AntragTest.tap;
import static de.lanlavel.AC100.AntragTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.weltaria.FixedBlock;

/** Booking correction (BuchKorr) for Erika against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BuchKorrTest extends StandInServer {

	/**
	 * AC100.session is static, so each test replaces it with a new FixedBlock carrying the ERIKA
	 * personnel number, leaving nothing over from an earlier test.
	 */
	@Before
	public void login() throws Exception {
		loginErika();
		AC100.session = new FixedBlock();
		AC100.session.personnelNumber = AntragTest.ERIKA;
	}

	/**
	 * currentDate is static and read when the activity is created, so it is set first; the idle
	 * afterwards lets the day's bookings load before the asserts.
	 */
	static BuchKorr open(String ymd) {
		BuchKorr.currentDate = ymd;
		BuchKorr b = Robolectric.buildActivity(BuchKorr.class).setup().get();
		idle();
		return b;
	}

	/** A short tap on the scale: right half +1, left half -1; upper half steps by 15 minutes. */
	static void scale(BuchKorr b, int field, boolean right) {
		// The focused field decides what the scale edits, so focus is requested before the touch.
		b.findViewById(field).requestFocus();
		View s = b.findViewById(R.id.bukoscaleView);
		// For a view 400 pixels wide, x is 300 for a step up and 100 for a step down, and y at a
		// quarter of the height keeps the tap in the upper half.
		float x = s.getWidth() * (right ? 0.75f : 0.25f), y = s.getHeight() * 0.25f;
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point 50 ms apart, with no move in between, form a short
		// tap.
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * Reads field f of row n from bukoList's adapter, trimmed, since the fields may carry padding
	 * blanks.
	 */
	static String field(BuchKorr b, int n, int f) {
		return ((RecordSet) ((ListView) b.findViewById(R.id.bukoList)).getItemAtPosition(n)).fields[f].trim();
	}

	static int rows(BuchKorr b) {
		return ((ListView) b.findViewById(R.id.bukoList)).getCount();
	}

	static void select(BuchKorr b, int n) {
		row(b.findViewById(R.id.bukoList), n);
	}

	@Test
	public void listsTheDayAndOpensOnAReportRowsDate() {
		BuchKorr b = open("20250102");
		// The opened day has two bookings, the first starting at 08:00 and the second carrying the
		// text Kunde Berlin.
		assertEquals(2, rows(b));
		assertEquals("08:00", field(b, 0, 2));
		assertEquals("Kunde Berlin", field(b, 1, 5));
		// openBookingCorrection starts BuchKorr through AC100.appContext, so it points at this
		// activity; the Intent it starts is rebuilt into a second BuchKorr to check that the
		// dotted date reaches it and that day's single row has state w.
		AC100.appContext = b;
		AC100.openBookingCorrection("03.01.2025");
		Intent in = shadowOf(b).getNextStartedActivity();
		BuchKorr c = Robolectric.buildActivity(BuchKorr.class, in).setup().get();
		assertEquals("03.01.2025", text(c, R.id.bukodatum));
		assertEquals(1, rows(c));
		assertEquals("w", field(c, 0, 8));
	}

	@Test
	public void scaleEditsWithinTheNeighboursAndTheDateBounds() {
		BuchKorr b = open("20250102");
		select(b, 0);
		// One up-step on bukovon moves 8:00 to 8:15; three up-steps on bukobis are then expected
		// to read 12:30, the value the test name ties to the neighbouring bookings.
		scale(b, R.id.bukovon, true);
		assertEquals("8:15", text(b, R.id.bukovon));
		for (int i = 0; i < 3; i++)
			scale(b, R.id.bukobis, true);
		assertEquals("12:30", text(b, R.id.bukobis));
		// A left step on the date of the day opened here is expected to show the first day of the
		// next year, both in the dotted date field and in the static yyyymmdd currentDate.
		BuchKorr c = open("20101231");
		scale(c, R.id.bukodatum, false);
		assertEquals("01.01.2011", text(c, R.id.bukodatum));
		assertEquals("20110101", BuchKorr.currentDate);
	}

	@Test
	public void insertsBeforeAndAfterTheSelectedBooking() {
		BuchKorr b = open("20250102");
		// Without a selected booking, inserting before is refused with a toast and the list stays
		// unchanged.
		tap(b, R.id.bukoneuvor);
		assertEquals("Es ist keine Buchung aktiv", ShadowToast.getTextOfLatestToast());
		select(b, 1);
		// Inserting before row 1 adds a new row at index 1 with state n from 12:00 to 12:30;
		// inserting after row 2 then adds row 3 from 16:30 to 36:00, an end time past 24 hours.
		tap(b, R.id.bukoneuvor);
		assertEquals(3, rows(b));
		assertEquals("12:00 12:30 n", field(b, 1, 2) + " " + field(b, 1, 3) + " " + field(b, 1, 8));
		select(b, 2);
		tap(b, R.id.bukoneunach);
		assertEquals("16:30 36:00 n", field(b, 3, 2) + " " + field(b, 3, 3) + " " + field(b, 3, 8));
	}

	@Test
	public void savesNewChangedAndMovedBookings() {
		BuchKorr b = open("20250106");
		select(b, 0);
		// One up-step on the end time, the comment Inventur and bukook store a booking from 00:00
		// to 00:15, and the toast reports the start 0:00 with the comment.
		scale(b, R.id.bukobis, true);
		((EditText) b.findViewById(R.id.bukokom)).setText("Inventur");
		tap(b, R.id.bukook);
		assertEquals("Buchung gespeichert:0:00 Inventur", ShadowToast.getTextOfLatestToast());
		assertEquals("00:00 00:15 Inventur", field(b, 0, 2) + " " + field(b, 0, 3) + " " + field(b, 0, 5));
		// Changing only the comment keeps the start 00:00; the later start step to 00:15 moves the
		// booking, and the list still has one row, so the moved booking takes the old one's place
		// rather than being added.
		select(b, 0);
		((EditText) b.findViewById(R.id.bukokom)).setText("Lager");
		tap(b, R.id.bukook);
		assertEquals("00:00 Lager", field(b, 0, 2) + " " + field(b, 0, 5));
		select(b, 0);
		scale(b, R.id.bukovon, true);
		tap(b, R.id.bukook);
		assertEquals(1, rows(b));
		assertEquals("00:15 Lager", field(b, 0, 2) + " " + field(b, 0, 5));
	}

	@Test
	public void movedBookingStaysWhenItsNewKeyIsRefused() {
		BuchKorr b = open("20250109");
		select(b, 0);
		tap(b, R.id.bukook); // 0:00 - 0:00
		select(b, 0);
		tap(b, R.id.bukoneunach);
		scale(b, R.id.bukovon, true);
		tap(b, R.id.bukook); // 0:15 - 36:00
		select(b, 1);
		scale(b, R.id.bukovon, false); // back to 0:00, the key of the first
		tap(b, R.id.bukook);
		// The refused save must leave the list as it was: two rows, the second still starting at
		// 00:15.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fehler"));
		assertEquals(2, rows(b));
		assertEquals("00:15", field(b, 1, 2));
	}

	@Test
	public void opensWithAnEmptyListWhenOffline() {
		// With the connection dropped before opening, BuchKorr shows an empty list and the start
		// field keeps its initial 0:00.
		BsmConnection.disconnect();
		BuchKorr b = open("20250102");
		assertEquals(0, rows(b));
		assertEquals("0:00", text(b, R.id.bukovon));
	}

	@Test
	public void deletesOnlyStoredBookingsAndCloses() {
		BuchKorr b = open("20250107");
		select(b, 0);
		// The first row on this day is new, so deleting it is refused until bukook stores it with
		// state f; deleting the stored booking then toasts and turns its state to w, and
		// bukoabbruch finishes the activity.
		tap(b, R.id.bukoentf);
		assertEquals("Neue Buchung kann nicht gel\u00f6scht werden", ShadowToast.getTextOfLatestToast());
		tap(b, R.id.bukook);
		assertEquals("f", field(b, 0, 8));
		select(b, 0);
		tap(b, R.id.bukoentf);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Buchung gel\u00f6scht"));
		assertEquals("w", field(b, 0, 8));
		tap(b, R.id.bukoabbruch);
		assertTrue(b.isFinishing());
	}

	@Test
	public void freeTimeTypeIsStoredWithItsIndex() {
		// 102 is the char code of 'f', the Free profile type, so the time type field steps through
		// the three entries set here.
		AC100.appState.profileType = 102;
		AC100.appState.entries = new String[] { "Arbeit", "Dienstgang", "Krank" };
		AC100.appState.entryCount = 3;
		BuchKorr b = open("20250108");
		select(b, 0);
		// An up-step on bukozeitart moves from entry 0 to entry 1, so the stored row gets
		// Dienstgang as its text and 0000000001 as its ten-digit index.
		scale(b, R.id.bukozeitart, true);
		tap(b, R.id.bukook);
		assertEquals("Dienstgang 0000000001", field(b, 0, 5) + " " + field(b, 0, 6));
	}

	@Test
	public void freeProfileThatNeverSavedSettingsHasTheirTimeTypes() {
		// A profile name with no file takes the 'f' defaults, and load then fills entries from
		// R.array.Zeitarten sorted, so a new booking shows the first sorted name.
		AC100.appState.load("never saved", (byte) 'f');
		BuchKorr b = open("20250108");
		assertEquals("Arbeit", text(b, R.id.bukozeitart)); // a new booking takes the first
		// The second profile is saved as 'f' with entryCount 0, so its next load goes through the
		// same branch and refills the time types from the resource.
		ProfileData p = new ProfileData(RuntimeEnvironment.getApplication());
		p.load("firma", (byte) 'e');
		p.profileType = 'f'; // made Free in Profile: saved without time types
		p.save("firma", p.profileType);
		AC100.appState = new ProfileData(RuntimeEnvironment.getApplication());
		AC100.appState.load("firma", (byte) 'f');
		assertEquals("Arbeit", text(open("20250108"), R.id.bukozeitart));
	}

	@Test
	public void smallBusinessRowShowsItsOrderTimeTypeWhateverTheCardSource() {
		// The row is built by hand with ten fields, field 9 holding RZ, and the profile type 115
		// is the char code of 's'.
		RecordSet r = new RecordSet(10);
		String[] f = { "Auftrag", "02.01.2025", "8:00", "9:00", "AN", " ", "1", "k", "f", "RZ" };
		System.arraycopy(f, 0, r.fields, 0, 10);
		ArrayList<RecordSet> list = new ArrayList<RecordSet>();
		list.add(r);
		AC100.appState.profileType = 115;
		AC100.appState.cardType = 'm';
		// The adapter gets card type 'm' both as an argument and on the profile, and the date view
		// must still end with the row's RZ after the times.
		BookingListAdapter a = new BookingListAdapter(RuntimeEnvironment.getApplication(), R.layout.bukolistrow, list, 'm');
		View v = a.getView(0, null, new ListView(RuntimeEnvironment.getApplication()));
		assertEquals("02.01.2025  8:00 - 9:00 RZ", ((TextView) v.findViewById(R.id.bukodatum)).getText().toString());
	}
}
