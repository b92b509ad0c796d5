/*
 * Drives the Antrag leave-request screen under Robolectric against the server StandInServer
 * provides, with loginErika run before every test. The static open helper sets Antrag's static
 * currentDate, userKey and defaultDate before building the activity, so a test that skips it must
 * set those fields itself. The helpers idle, row, tap and send advance the main looper after each
 * UI action, because list updates and toasts only appear once queued work has run. Calendar rows
 * are read as RecordSet objects, where field 0 is the row's date and field 3 its marker letter.
 */
package de.lanlavel.AC100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.codec.FormatUtil;

/** Antrag against the stand-in server, opened as button 'a' does. */
@RunWith(RobolectricTestRunner.class)
public class AntragTest extends StandInServer {
	static final String ERIKA = "000000004711";

	@Before
	public void login() throws Exception {
		loginErika();
	}

	/**
	 * Antrag reads these statics when it is created, so they are set before buildActivity; setup
	 * runs create, start and resume, and the idle afterwards lets the first list load finish
	 * before any assert.
	 */
	static ActivityController<Antrag> open(String user) {
		Antrag.currentDate = FormatUtil.todayDmy();
		Antrag.userKey = user;
		Antrag.defaultDate = "01";
		ActivityController<Antrag> c = Robolectric.buildActivity(Antrag.class).setup();
		idle();
		return c;
	}

	/**
	 * Runs the main-looper tasks that fall due within the next 100 ms of Robolectric time, so
	 * every helper calls it after an action to make posted updates visible.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Polls at most 300 times with 10 ms sleeps, about three seconds, for work finished on another
	 * thread; it returns quietly on timeout, so the caller's own assert reports the failure.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	/**
	 * setSelection scrolls row n into view first, because getChildAt only counts rows currently on
	 * screen; subtracting the first visible position turns the adapter position into a child
	 * index, so with rows from 3 onward shown, row 9 is child 6.
	 */
	static void row(ListView list, int n) {
		list.setSelection(n);
		idle();
		list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, n);
		idle();
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * Taps anButEmpfaenger before anButSenden, the order every sending test here relies on.
	 */
	static void send(Antrag a) {
		tap(a, R.id.anButEmpfaenger);
		tap(a, R.id.anButSenden);
	}

	static String field(ListView list, int n, int f) {
		return ((RecordSet) list.getItemAtPosition(n)).fields[f].trim();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void calendarMarksARangeAndPagesByFourWeeks() {
		ActivityController<Antrag> c = open(ERIKA);
		Antrag a = c.get();
		ListView list = a.findViewById(R.id.AntragList);
		String first = field(list, 0, 0);
		// Two taps mark a range: row 9 becomes the start and row 11 the end, which fills the from
		// and to date fields and gives row 10 between them the marker A.
		row(list, 9);
		row(list, 11);
		assertEquals("A", field(list, 10, 3));
		assertEquals(field(list, 9, 0), text(a, R.id.anvDatum));
		assertEquals(field(list, 11, 0), text(a, R.id.anbDatum));
		// anButNext moves the first row forward by 28 days, computed as 28 × 1440 = 40320 minutes
		// added to the first row's date in minutes.
		tap(a, R.id.anButNext);
		assertEquals(FormatUtil.minutesToDate(FormatUtil.parseDottedDate(first) + 28 * 1440), field(list, 0, 0));
		tap(a, R.id.anButPrev);
		tap(a, R.id.anButPrev);
		assertEquals(first, field(list, 0, 0));
		c.recreate(); // turned: the same days
		idle();
		assertEquals(first, field(c.get().findViewById(R.id.AntragList), 0, 0));
	}

	@Test
	public void choicesComeFromTheListOrTheWorkflowRecord() {
		ActivityController<Antrag> c = open(ERIKA);
		Spinner types = c.get().findViewById(R.id.anZeitart);
		// Three time types come from the ERIKA list, and the same count after pause and resume
		// catches any reload that appends to the spinner twice.
		assertEquals(3, types.getCount());
		c.pause().resume();
		idle();
		assertEquals(3, types.getCount());
		// Max's list gives no workflow key: the leave types of ZMSWF
		Spinner maxTypes = open("000000004712").get().findViewById(R.id.anZeitart);
		// For user 000000004712 the spinner holds four entries, with DR at the last index, 3.
		assertEquals(4, maxTypes.getCount());
		assertEquals("DR", maxTypes.getItemAtPosition(3));
	}

	@Test
	public void sendWithoutLeaveTypesAsksForOne() {
		Antrag.currentDate = FormatUtil.todayDmy();
		Antrag.userKey = "000000004712";
		Antrag.defaultDate = "02"; // no workflow record for it: no leave types
		Antrag a = Robolectric.buildActivity(Antrag.class).setup().get();
		idle();
		// Only row 4 is marked before sending, and with an empty type spinner the screen answers
		// with a toast asking for a time type instead of sending.
		row(a.findViewById(R.id.AntragList), 4);
		send(a);
		assertEquals("Bitte Zeitart für den Antrag auswählen", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sentRequestShowsInTheCalendarAndAnOverlapIsRefused() {
		Antrag a = open(ERIKA).get();
		ListView list = a.findViewById(R.id.AntragList);
		row(list, 1);
		row(list, 2);
		// The first send covers rows 1 to 2 with the type UR and leaves row 2 marked a; the second
		// range from row 0 to row 3 overlaps it, is refused, and row 3 keeps the plain range
		// marker A.
		send(a);
		assertEquals("Antrag UR vom " + field(list, 1, 0) + " bis " + field(list, 2, 0) + " gesendet",
				ShadowToast.getTextOfLatestToast());
		assertEquals("a", field(list, 2, 3));
		row(list, 0);
		row(list, 3);
		send(a);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Es gibt schon einen Antrag"));
		assertEquals("A", field(list, 3, 3));
	}

	@Test
	public void infoOfARequestShowsTheServerText() throws Exception {
		Antrag a = open(ERIKA).get();
		ListView list = a.findViewById(R.id.AntragList);
		row(list, 5);
		send(a);
		// Tapping the sent row again fetches that request's text, which arrives later through the
		// looper, so waitFor polls until the expected toast shows up.
		row(list, 5);
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("dmsl Fehler"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("vom " + field(list, 5, 0) + " bis"));
	}

	@Test
	public void requestIsCancelledFromItsMenu() {
		Antrag a = open(ERIKA).get();
		ListView list = a.findViewById(R.id.AntragList);
		row(list, 7);
		send(a);
		// Item id 1 with group id 7 is handed straight to onContextItemSelected, so the activity
		// takes the group id as the row whose request is cancelled, as the toast and the cleared
		// marker of row 7 show.
		RoboMenuItem cancel = new RoboMenuItem(1);
		cancel.setGroupId(7);
		a.onContextItemSelected(cancel);
		idle();
		assertEquals("Antrag vom " + field(list, 7, 0) + " storniert", ShadowToast.getTextOfLatestToast());
		assertEquals("", field(list, 7, 3));
	}

	@Test
	public void closeKeepsTheChoices() {
		ActivityController<Antrag> c = open(ERIKA);
		Antrag a = c.get();
		((Spinner) a.findViewById(R.id.anZeitart)).setSelection(1);
		((Spinner) a.findViewById(R.id.anVertreter)).setSelection(1);
		((TextView) a.findViewById(R.id.anKomm)).setText("Brückentag");
		idle();
		String date = Antrag.currentDate;
		// anButAbbruch finishes the activity but must leave the static currentDate alone, so the
		// calendar reopens on the same days.
		tap(a, R.id.anButAbbruch);
		assertTrue(a.isFinishing());
		assertEquals(date, Antrag.currentDate); // the calendar stays
		// The first activity is fully destroyed before reopening, so the anZeitart and anVertreter
		// selections and the comment can only come from what Antrag kept outside the instance.
		c.pause().stop().destroy();
		Antrag b = open(ERIKA).get();
		assertEquals("GL Gleittag", ((Spinner) b.findViewById(R.id.anZeitart)).getSelectedItem());
		assertEquals("Lena Lang", ((Spinner) b.findViewById(R.id.anVertreter)).getSelectedItem());
		assertEquals("Brückentag", text(b, R.id.anKomm));
	}
}
