/*
 * Drives the Genehmigung activity with Robolectric as the ERIKA user, who is logged in before each
 * test. The tests cover the list of open requests, approving one, a stale choice dropped after a
 * reload, and the department calendar. Tests that need a request of her own first submit a day
 * through AntragTest.open and send, then open Genehmigung. The helpers row, tap, text, field, idle
 * and waitFor come from the static import of AntragTest. The row counts of 2 and 3 follow from
 * what is listed for this user before and after that submit.
 */
package de.lanlavel.AC100;

import static de.lanlavel.AC100.AntragTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Genehmigung for Erika against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GenehmigungTest extends StandInServer {

	@Before
	public void login() throws Exception {
		loginErika();
	}

	static Genehmigung open() {
		// The static userId is assigned before the activity is built, so setup() already runs for
		// this user.
		Genehmigung.userId = ERIKA;
		Genehmigung g = Robolectric.buildActivity(Genehmigung.class).setup().get();
		// Lets the list loading finish before callers count or tap rows.
		idle();
		return g;
	}

	static String cell(TableLayout t, int r, int c) {
		// Assumes row r is a TableRow whose child c is a TextView; any other view there throws a
		// ClassCastException.
		return ((TextView) ((TableRow) t.getChildAt(r)).getChildAt(c)).getText().toString();
	}

	@Test
	public void openRequestsWithDetails() {
		Genehmigung g = open();
		ListView list = g.findViewById(R.id.GenList);
		assertEquals(2, list.getCount());
		// Choosing row 1 fills the detail fields below from that request.
		row(list, 1);
		assertEquals("Lena Lang", text(g, R.id.genName));
		assertEquals("bitte um Vertretung", text(g, R.id.genArt));
		assertEquals("10.02.2025 - 10.02.2025", text(g, R.id.genAntrag));
	}

	@Test
	public void approvedRequestLeavesTheListAndShowsInTheCalendar() throws Exception {
		Antrag a = AntragTest.open(ERIKA).get();
		// Submitting day row 1 of her own calendar adds a third entry to the approval list.
		row(a.findViewById(R.id.AntragList), 1);
		send(a);
		Genehmigung g = open();
		ListView list = g.findViewById(R.id.GenList);
		assertEquals(3, list.getCount());
		// Approving with no row chosen only shows a toast and leaves all 3 rows.
		tap(g, R.id.genButGen);
		assertEquals("es ist noch kein Antrag aktiv", ShadowToast.getTextOfLatestToast());
		assertEquals("Erika Mustermann", field(list, 1, 1));
		row(list, 1);
		// With row 1 chosen the approval removes it, so the count drops back to 2.
		tap(g, R.id.genButGen);
		assertEquals(2, list.getCount());
		// her calendar shows it approved; its info opens Help
		Antrag b = AntragTest.open(ERIKA).get();
		ListView days = b.findViewById(R.id.AntragList);
		assertEquals("g", field(days, 1, 3));
		row(days, 1);
		Intent[] help = new Intent[1];
		// Help is started after background work, so the next started intent is polled until one
		// appears; the one-element array lets the lambda hand it out.
		waitFor(() -> (help[0] = shadowOf(b).getNextStartedActivity()) != null);
		assertEquals(Help.class.getName(), help[0].getComponent().getClassName());
	}

	@Test
	public void choiceIsDroppedWhenTheListIsReloaded() {
		Antrag a = AntragTest.open(ERIKA).get();
		row(a.findViewById(R.id.AntragList), 3);
		send(a);
		Genehmigung.userId = ERIKA;
		ActivityController<Genehmigung> c = Robolectric.buildActivity(Genehmigung.class).setup();
		idle();
		row(c.get().findViewById(R.id.GenList), 1); // Erika's own request
		// The first screen is paused while a second screen approves the same request, which makes
		// the first screen's chosen row stale.
		c.pause();
		Genehmigung other = open();
		row(other.findViewById(R.id.GenList), 1);
		tap(other, R.id.genButGen); // approved elsewhere meanwhile
		// On resume the list reloads to 2 rows and the stale choice is cleared, so the approve tap
		// below only gets the no-active-request toast.
		c.resume();
		idle();
		tap(c.get(), R.id.genButGen);
		assertEquals("es ist noch kein Antrag aktiv", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ((ListView) c.get().findViewById(R.id.GenList)).getCount());
	}

	@Test
	public void departmentCalendarAndBack() {
		Genehmigung g = open();
		// The calendar needs a chosen request; without one the tap only shows a toast.
		tap(g, R.id.genButKal);
		assertEquals("bitte erst einen Antrag anklicken", ShadowToast.getTextOfLatestToast());
		row(g.findViewById(R.id.GenList), 0);
		tap(g, R.id.genButKal);
		assertEquals("Abteilung Kalender Max Muster 03.02.2025", text(g, R.id.genAbtKalText));
		TableLayout table = g.findViewById(R.id.genKalTable);
		assertEquals(3, table.getChildCount());
		assertEquals("03 02", cell(table, 0, 1));
		assertEquals("UR a", cell(table, 1, 1));
		// genButAnt switches back from the calendar to the request view.
		tap(g, R.id.genButAnt);
		assertEquals(View.VISIBLE, g.findViewById(R.id.genAntView).getVisibility());
	}
}
