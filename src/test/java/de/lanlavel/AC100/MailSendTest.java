/*
 * Walks MailSend through a message and a reply between two personnel numbers. Before each screen,
 * open() builds a fresh profile, device id, server connection and FixedBlock session for the given
 * user, so the second call starts as the other user. The pending flag marks that mail is waiting
 * for that user. rows() runs the looper so that loaded lists appear, and click() returns the text
 * of the latest toast.
 */
package de.lanlavel.AC100;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.weltaria.FixedBlock;

/** MailSend against the stand-in: Lena writes to Max, Max answers. */
@RunWith(RobolectricTestRunner.class)
public class MailSendTest extends StandInServer {
	private MailSend mail;

	private void open(String pn, String name, boolean pending) throws Exception {
		// A new ProfileData is loaded from "test" on every call, so no settings carry over from
		// the first user.
		AC100.appState = new ProfileData(RuntimeEnvironment.getApplication());
		AC100.appState.load("test", (byte) 'f');
		DeviceIdentifier.setIdentifier(0x1122334455L);
		BsmConnection.connect("zms", "www.portal.example", DeviceIdentifier.hexId, 40000);
		AC100.session = new FixedBlock();
		AC100.session.personnelNumber = pn;
		AC100.session.userName = name;
		AC100.mailPending = pending;
		mail = Robolectric.buildActivity(MailSend.class).setup().get();
	}

	private int rows(int id, int tap) {
		ListView l = mail.findViewById(id);
		// Lists fill from posted work, so the looper runs for 100 ms before anything is counted; a
		// tap index below zero only counts the rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		if (tap >= 0)
			shadowOf(l).performItemClick(tap);
		return l.getCount();
	}

	private String click(int id) {
		mail.findViewById(id).performClick();
		// String.valueOf turns a missing toast into "null" instead of failing on trim().
		return String.valueOf(ShadowToast.getTextOfLatestToast()).trim();
	}

	private String text(int id) {
		return ((TextView) mail.findViewById(id)).getText().toString().trim();
	}

	@Test
	public void lenaFindsAndWritesMaxReadsRepliesBefriendsAndDeletes() throws Exception {
		open("000000004713", "Lena Lang", false);
		((TextView) mail.findViewById(R.id.mailsendsuch)).setText("mu");
		click(R.id.mailempfsuchen);
		assertEquals(2, rows(R.id.mailsendEmpfList, 1));
		assertEquals("Max Muster", text(R.id.mailsendname));
		((TextView) mail.findViewById(R.id.mailsendmess)).setText("Hallo Max");
		assertEquals("Message gesendet:Max Muster", click(R.id.mailtextsenden));
		click(R.id.mailtexteingang);
		click(R.id.mailmailloeschen); // the chosen recipient is no mail: nothing to delete
		click(R.id.mailtextabbruch);
		assertTrue(mail.isFinishing());

		// With mailPending true, the second user's screen opens with the incoming message shown.
		open("000000004712", "Max Muster", true);
		assertTrue(text(R.id.mailsendFrom).startsWith("Lena Lang "));
		assertEquals("Hallo Max", text(R.id.mailsendMsg));
		assertEquals("In Freundliste eintragen:Lena Lang", click(R.id.mailmailfreund));
		// Adding the same friend a second time reports an error.
		assertTrue(click(R.id.mailmailfreund).startsWith("Fehler beim eintragen"));
		// Reply copies the sender into the recipient field.
		click(R.id.mailmailantwort);
		assertEquals("Lena Lang", text(R.id.mailsendname));
		assertEquals("Message gesendet:Lena Lang", click(R.id.mailtextsenden));
		click(R.id.mailtexteingang);
		// The first delete removes the shown mail, and the inbox list ends up empty.
		click(R.id.mailmailloeschen);
		click(R.id.mailmailloeschen); // no mail is shown any more: nothing to delete
		assertEquals(0, rows(R.id.mailsendMailList, -1));
	}
}
