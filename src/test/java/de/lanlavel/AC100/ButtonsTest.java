/*
 * Drives the buttons of the main AC100 screen under Robolectric for the profile types 'e', 'f' and
 * 's'. Each test calls start or open, which saves a profile named default through ProfileData,
 * sets the Android ID and the Wi-Fi MAC, and builds a fresh AC100; start then opens the Profile
 * menu and comes back, since the key pages load on that return. AsyncTasks run inline by default
 * so server calls finish within the triggering tap, and the helpers find buttons by caption,
 * answer activities started for a result and read the feedback view, dialogs, toasts and started
 * intents.
 */
package de.lanlavel.AC100;

import static android.app.AlertDialog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.net.wifi.*;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.*;
import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.function.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Main screen buttons against the stand-in: Erika (e), Lena (f), Anna (s). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = de.lanlavel.AC100.phone.ShadowPhoneSurfaceView.class)
public class ButtonsTest extends StandInServer {
	/**
	 * MAC addresses of the two cards the 'e' and 'f' tests use; 's' tests pass null, which makes
	 * open save card type 'a' and leaves the Android ID to identify the device.
	 */
	static final String ERIKA = "1c:2b:3a:4d:5e:6f", LENA = "00:11:22:33:44:55";
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<AC100> c;
	AC100 a;
	/**
	 * Written into the saved profile as speechEnabled; it stays 0 unless a test sets it before
	 * start.
	 */
	int speech;

	@Before
	public void newProcess() {
		// Runs every AsyncTask body on the calling thread, so a server request completes inside
		// the tap that caused it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// AC100's statics outlive an activity in the test JVM, so the member-selection flags and
		// mailPollScheduled are reset to what a new process would have.
		AC100.hasMemberSelection = AC100.memberForOthers = false;
		ReflectionHelpers.setStaticField(AC100.class, "mailPollScheduled", false);
		network(true);
	}

	/**
	 * Sets or clears the active Wi-Fi network, then broadcasts CONNECTIVITY_ACTION so the app's
	 * receivers see the change, and idles so they have run before the next step.
	 */
	void network(boolean up) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED)
				: null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/** The app with a profile of the edition (s: Anna's Android ID); a return from Profile loads the pages. */
	void start(char type, String mac, String... timeTypes) {
		open(type, mac, timeTypes);
		shadowOf(a).clickMenuItem(R.id.menpro);
		back();
		shadowOf(app).clearNextStartedActivities();
	}

	void open(char type, String mac, String... timeTypes) {
		// The previous activity is destroyed and the connection dropped, so each call begins with
		// a new connection.
		if (c != null)
			c.pause().stop().destroy();
		BsmConnection.disconnect();
		ProfileData p = new ProfileData(app);
		// load fills the defaults for the type; the fields set afterwards override host, port,
		// time types, company, card type and speech before the profile is saved under the name
		// default.
		p.load("default", (byte) type);
		p.profileType = (byte) type;
		p.serverAddress = "www.portal.example";
		p.port = 40000;
		p.entries = timeTypes;
		p.entryCount = timeTypes.length;
		p.company = 1;
		p.cardType = mac == null ? 'a' : 'm';
		p.speechEnabled = speech;
		p.save("default", p.profileType);
		// The Android ID and the Wi-Fi connection's MAC are set before the activity is built, so
		// setup already sees them.
		android.provider.Settings.Secure.putString(app.getContentResolver(), "android_id", "bb00000001000001");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		c = Robolectric.buildActivity(AC100.class).setup();
		a = c.get();
		idle();
	}

	/**
	 * Leaves and re-enters the same activity instance, running onRestart and onResume as a return
	 * from another screen does.
	 */
	void back() {
		c.pause().stop().restart().resume();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/**
	 * Fails the test after 300 polls of 10 ms, about three seconds, instead of returning quietly.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue(i < 300);
			Thread.sleep(10);
			idle();
		}
	}

	/**
	 * A String is matched against button captions in the whole window, keeping the exact match
	 * because FIND_VIEWS_WITH_TEXT also finds case-insensitive substrings, so Kommen does not hit
	 * Kommen + Notiz; an Integer is taken as a view id.
	 */
	void tap(Object v) { // a view, its id or a button's caption
		ArrayList<View> found = new ArrayList<View>();
		if (v instanceof String)
			a.getWindow().getDecorView().findViewsWithText(found, (String) v, View.FIND_VIEWS_WITH_TEXT);
		for (View b : found)
			if (b instanceof Button && ((Button) b).getText().toString().equals(v))
				v = b;
		(v instanceof View ? (View) v : a.findViewById((Integer) v)).performClick();
		idle();
	}

	String feedback() {
		return ((TextView) a.findViewById(R.id.rueckmeldung)).getText().toString();
	}

	static ShadowAlertDialog dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	static EditText field() {
		return (EditText) dialog().getView();
	}

	static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Returns the next started intent's short class name such as .Help, the data URI of an intent
	 * without a component such as a geo link, or null when nothing was started.
	 */
	String next() {
		Intent i = shadowOf(app).getNextStartedActivity();
		return i == null ? null : i.getComponent() == null ? i.getDataString() : i.getComponent().getShortClassName();
	}

	/**
	 * Hands the result back through the intent of the last activity started for a result, so the
	 * activity's onActivityResult runs with this code and data.
	 */
	void answer(int code, Intent data) { // the scanner app or the speech engine answers
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, code, data);
		idle();
	}

	/**
	 * SCAN_RESULT is the extra a barcode scanner's result carries with the scanned code.
	 */
	void scan(String code) {
		answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	/**
	 * Reports the resource id the ImageView's current drawable was created from, so tests can tell
	 * status icons apart.
	 */
	int icon(int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void bookingAlsoFromATimeType() {
		// The 'f' profile with two time types gets a button for each next to Kommen; booking
		// Kommen sets the session status to AN.
		start('f', LENA, "Arbeit", "Dienstgang");
		tap("Kommen");
		assertTrue(feedback().startsWith("Kommen gebucht Lena Lang"));
		assertEquals("AN", AC100.session.statusCode);
		tap("Dienstgang");
		assertTrue(feedback().startsWith("Dienstgang"));
	}

	@Test
	public void offlineBuffer() {
		start('f', LENA);
		// With the network down, Gehen is kept in the offbuf file; when the network returns and
		// the screen resumes, the buffer is sent, the file removed and the status becomes AB.
		network(false);
		tap("Gehen");
		assertEquals("Buchung offline gespeichert", feedback());
		File buffer = new File(app.getFilesDir(), "offbuf");
		assertTrue(buffer.exists());
		network(true);
		back();
		assertFalse(buffer.exists());
		assertEquals("AB", AC100.session.statusCode);
	}

	@Test
	public void inputs() {
		start('e', ERIKA);
		// The note dialog offers the last text entered again, and cancelling it sends nothing, so
		// the feedback stays empty; tapping busy leads to Menge melden, whose dialog takes numbers
		// only.
		tap("Kommen + Notiz");
		field().setText("Frühdienst");
		press(BUTTON_POSITIVE);
		assertTrue(feedback().startsWith("Kommen gebucht"));
		tap("Kommen + Notiz");
		assertEquals("Frühdienst", field().getText().toString());
		press(BUTTON_NEGATIVE);
		assertEquals("", feedback());
		tap(R.id.busy);
		tap("Menge melden");
		assertEquals(InputType.TYPE_CLASS_NUMBER, field().getInputType());
	}

	@Test
	public void barcodeAlsoAfterACancelledInput() {
		start('e', ERIKA);
		// A cancelled input dialog must not stop the next button's scan result from being handled.
		tap("Kommen + Notiz");
		press(BUTTON_NEGATIVE);
		tap("Barcode");
		scan("4006381333931");
		assertEquals("Barcode gesendet", toast());
		tap(R.id.busy);
		// Lieferschein checks the scanned length: the seven-digit code is refused with its length
		// in the toast and the eight-digit one is reported.
		tap("Lieferschein");
		scan("1234567");
		assertEquals("Bitte den richtigen Barcode einlesen, Länge ist falsch:7", toast());
		tap("Lieferschein");
		scan("96385074");
		assertEquals("Lieferschein 96385074 gemeldet", feedback());
		// With checkActivities on, no installed activity answers the scan intent, so the app asks
		// whether to install a scanner instead.
		shadowOf(app).checkActivities(true);
		tap("Lieferschein");
		assertEquals("Install Barcode Scanner?", dialog().getTitle());
	}

	@Test
	public void serverFunctionAndFollowUp() throws Exception {
		start('e', ERIKA);
		tap("Saldo");
		assertEquals("Saldo Erika Mustermann: 12:34 Stunden", feedback());
		tap(R.id.busy);
		// The dialog for Info holen appears only after the reply arrives, so waitFor polls until
		// one exists before reading its message.
		tap("Info holen");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Information: 000000004711", dialog().getMessage());
	}

	@Test
	public void helpPositionLink() throws Exception {
		start('e', ERIKA);
		String[] i = new String[1];
		tap("Hilfe");
		waitFor(() -> (i[0] = next()) != null); // started from a background thread
		assertEquals(".Help", i[0]);
		// The help page address is kept in Help's static url field and read by reflection.
		assertEquals("https://docs.example/zms/hilfe/buchen.html", ReflectionHelpers.getStaticField(Help.class, "url"));
		tap("Standort");
		waitFor(() -> (i[0] = next()) != null);
		// Standort opens a geo URI made of the site's coordinates and a label, again started off
		// the main thread.
		assertEquals("geo:52.5200,13.4050?q=Firma", i[0]);
		tap("Handbuch");
		assertEquals(".Help", next());
	}

	@Test
	public void modbus() {
		start('e', ERIKA);
		tap("Hoftor");
		// Hoftor first reads the gate state into a dialog; its positive button switches the gate,
		// and the next read reports the new state.
		assertEquals("Hoftor ist geöffnet", dialog().getMessage());
		press(BUTTON_POSITIVE);
		assertEquals("Hoftor ist geschlossen", feedback());
		tap("Hoftor");
		assertEquals("Hoftor ist geschlossen", dialog().getMessage());
	}

	@Test
	public void variables() {
		start('e', ERIKA);
		tap(R.id.busy);
		tap("Auftrag melden");
		// Reporting before a value is chosen names the variable auftrag as not yet stored; once
		// Auftrag wählen stores A-77, the report uses it.
		assertTrue(feedback().startsWith("Aktuelle Variable:auftrag noch nicht gespeichert"));
		tap("Auftrag wählen");
		field().setText("A-77");
		press(BUTTON_POSITIVE);
		tap("Auftrag melden");
		assertEquals("Auftrag A-77 gemeldet", feedback());
	}

	@Test
	public void variableIsBlankBeforeAReportRowWasPicked() {
		start('e', ERIKA);
		tap(R.id.busy);
		tap(R.id.busy);
		AC100.lastMessage = null; // as in a new process
		// With lastMessage cleared, the booking on an order carries no order value, so the
		// feedback ends with the label alone.
		tap("Auf Auftrag buchen");
		assertTrue(feedback().endsWith("gebucht auf Auftrag"));
	}

	@Test
	public void subScreens() {
		start('e', ERIKA);
		// Each entry is a caption and the expected short class name, split at the dot; the 'f'
		// profile then gets Umrech, while the leave request only yields a toast saying it is
		// reserved for another edition.
		for (String s : "Urlaubsantrag.Antrag Genehmigungen.Genehmigung Korrektur.BuchKorr Einstellungen.Settings".split(" ")) {
			tap(s.substring(0, s.indexOf('.')));
			assertEquals(s.substring(s.indexOf('.')), next());
		}
		start('f', LENA);
		tap("Umrechner");
		assertEquals(".Umrech", next());
		tap("Urlaubsantrag");
		assertEquals("Urlaubsantrag  nur in Enterprise Version", toast());
	}

	@Test
	public void membersAndOrders() {
		start('s', null);
		// The view with id 2000 is an order button of the 's' profile; a long click shows its text
		// in a toast and a click gives it the selected background.
		View order = a.findViewById(2000);
		order.performLongClick();
		assertTrue(toast().startsWith("Bäckerei Korn Berlin Mitte"));
		tap(order);
		assertEquals(R.drawable.btn_default_selected, shadowOf(order.getBackground()).getCreatedFromResId());
		ListView list = a.findViewById(R.id.mainmalist);
		tap(R.id.busy);
		// The member list holds three people; rows 1 and 2 are added to the selection, the busy
		// icon changes to mitarbeiter_sel, and Pause books for each selected member, the feedback
		// ending with the last one.
		assertEquals(3, list.getCount());
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 2, 2);
		tap(R.id.busy);
		assertEquals(R.drawable.mitarbeiter_sel, icon(R.id.busy));
		tap("Pause"); // Anna, Ben and Carl
		assertTrue(feedback().startsWith("Pause gebucht Carl Clausen"));
		tap(R.id.busy);
		tap(R.id.mainMaFuerbuchen); // Carl stays
		tap(R.id.busy);
		// After that the busy icon shows mitarbeiter_r and the session status is RZ.
		assertEquals(R.drawable.mitarbeiter_r, icon(R.id.busy));
		assertEquals("RZ", AC100.session.statusCode);
	}

	@Test
	public void mail() {
		start('f', LENA);
		// Three minutes of looper time let the mail poll run: the 'f' profile keeps the idle icon,
		// while the 'e' profile shows mailget, and tapping it opens MailSend.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertEquals(R.drawable.st_idle, icon(R.id.mailimg));
		start('e', ERIKA);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertEquals(R.drawable.mailget, icon(R.id.mailimg));
		tap(R.id.mailimg);
		assertEquals(".MailSend", next());
	}

	@Test
	public void registrationOfAnUnknownCard() throws Exception {
		AC100.pendingAction = 0; // as in a new process
		open('f', "00:11:22:33:44:98");
		assertEquals(".dmsl", next());
		// An unknown card makes the first start open dmsl with a registration request built from
		// the card and the default user name.
		assertEquals("'ZFRE','Afre1122334498      ','noname','DE10'", AC100.requestString);
		Robolectric.buildActivity(dmsl.class).setup();
		waitFor(() -> !dmsl.progressDialog.isShowing());
		// From here status reads are collected instead of run, so the test decides when each one
		// reaches the server relative to the registration.
		ArrayList<Runnable> statusRead = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(statusRead::add);
		back(); // the new status read has not finished yet: no second registration
		assertNull(next());
		statusRead.forEach(Runnable::run);
		idle();
		assertEquals("noname", AC100.session.userName.trim());
		statusRead.clear();
		open('f', "00:11:22:33:44:97"); // the first status read not done yet: no registration
		statusRead.remove(0).run();
		back();
		assertEquals(".dmsl", next());
		statusRead.remove(0).run(); // reaches the host before the registration: still unknown
		Robolectric.buildActivity(dmsl.class).setup();
		waitFor(() -> !dmsl.progressDialog.isShowing());
		back();
		assertNull(next());
	}

	@Test
	public void speechOutput() {
		speech = 1;
		start('f', LENA);
		back();
		// CHECK_VOICE_DATA_PASS answers the voice check started on resume; afterwards the
		// processing notice, the feedback text and, once the online view is tapped without a
		// network, the offline state are spoken in that order.
		answer(android.speech.tts.TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		tap("Gehen");
		String said = feedback();
		network(false);
		tap(R.id.online);
		assertEquals("[Buchung wird verarbeitet, " + said + ", Offline]",
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().toString());
	}

	@Test
	public void freeLeaveKeyWithAFailedTextAndSelectionOfTheNameCount() {
		start('f', LENA, "Arbeit", "Dienstgang");
		AC100.requestString = null; // as in a new process
		// Key 5's text is replaced so the leave button refers to the variable urlaub, which is not
		// yet stored and is reported as such.
		AC100.currentKeyMap.texts[5] = "$Vaurlaub:";
		tap("Urlaubsantrag");
		assertTrue(feedback().startsWith("Aktuelle Variable:urlaub noch nicht gespeichert"));
		AC100.currentKeyMap.texts[0] = "K$t02"; // two names: 02 falls back to entry 0
		// buildDisplayText returns 0 and leaves a request string of the letter K, ten zero digits
		// and entry 0's name.
		assertEquals(0, AC100.buildDisplayText(0));
		assertEquals("K0000000000Arbeit", AC100.requestString);
	}

	@Test
	public void modbusAddressOfAnyLengthAndReplyText() throws Exception {
		loginErika();
		// The request with function 10, device 1 and count 1 returns 14 for both a one-letter
		// address and a long host with a port, and 0 for hof, with the reply text stripped of
		// trailing blanks.
		DmsmRequest m = new DmsmRequest();
		m.function = 10;
		m.device = 1;
		m.count = 1;
		for (String unknown : new String[] { "h", "tor-steuerung.werk-nord.example:502" }) {
			m.address = unknown;
			assertEquals(14, m.execute());
		}
		m.address = "hof";
		assertEquals(0, m.execute());
		assertEquals("Modbus ausgeführt", m.errorText.stripTrailing());
	}
}
