/*
 * Drives the Settings activity under Robolectric for each profile type ('e', 'f', 's'): it types
 * into fields and taps views by R.id, then checks the profile saved under the name "p", the
 * request string left in AC100 for the next screen, or list contents. open() sets the static app
 * state, the card id and the connection before it builds the activity, so every test calls it
 * first. saved() loads the profile again to see what Settings wrote. The helpers tap, row, field,
 * text and idle come from AntragTest through the static import.
 */
package de.lanlavel.AC100;

import static de.lanlavel.AC100.AntragTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.webkit.WebView;
import android.widget.*;

import java.util.ArrayList;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInServer {
	Settings s;

	/**
	 * firm, site and master go into the profile's company, site and tenant; the card becomes the
	 * device identifier before connecting, so the login uses that card. idle() then runs what
	 * setup posted.
	 */
	void open(char type, long card, int firm, int site, int master) throws Exception {
		AC100.appState = saved(type);
		AC100.appState.company = firm;
		AC100.appState.site = site;
		AC100.appState.tenant = master;
		AC100.savedProfile = "p";
		AC100.appContext = RuntimeEnvironment.getApplication();
		DeviceIdentifier.setIdentifier(card);
		BsmConnection.connect("zms", "www.portal.example", DeviceIdentifier.hexId, 40000);
		s = Robolectric.buildActivity(Settings.class).setup().get();
		idle();
	}

	/**
	 * A fresh ProfileData loaded by name and type byte, so the assertions see what was stored, not
	 * the object Settings changed in memory.
	 */
	static ProfileData saved(char type) {
		ProfileData p = new ProfileData(RuntimeEnvironment.getApplication());
		p.load("p", (byte) type);
		return p;
	}

	/**
	 * Takes id/text pairs: even positions are R.id ints, odd ones the text; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last id.
	 */
	void type(Object... idText) {
		for (int i = 0; i < idText.length; i += 2)
			((EditText) s.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
	}

	void tap(int... ids) {
		for (int id : ids)
			AntragTest.tap(s, id);
	}

	/**
	 * isShown is true only when the view and all its ancestors are visible and attached.
	 */
	boolean shown(int id) {
		return s.findViewById(id).isShown();
	}

	@Test
	public void enterpriseSaveAndCancel() throws Exception {
		open('e', 0x1c2b3a4d5e6fL, 0, 0, 0);
		type(R.id.setServer, "www.portal.example", R.id.setPort, "40000", R.id.setTimer, "30", R.id.setEnterPosSerTim, "30");
		tap(R.id.setFarb1, R.id.setEnterPosSerAkt, R.id.setEnterSpeechAkt, R.id.setEnterSpeichern);
		ProfileData p = saved('f');
		// The saved values are compared in one string, in the order server, port, interval, colour
		// model, GPS mode, GPS interval and speech.
		assertEquals("www.portal.example 40000 20 bl 1 30 1", p.serverAddress + " " + p.port + " " + p.intervalSeconds + " "
				+ p.colorModelName + " " + p.gpsMode + " " + p.gpsInterval + " " + p.speechEnabled);
		// A second Settings screen: the server is changed, then cancelled, and the stored address
		// must stay as saved before.
		s = Robolectric.buildActivity(Settings.class).setup().get();
		type(R.id.setServer, "x.example");
		tap(R.id.setEnterAbbruch);
		assertEquals("www.portal.example", saved('f').serverAddress);
	}

	@Test
	public void freePanels() throws Exception {
		// Each panel button shows its panel and hides the one shown before; a second tap of
		// setFreeFarben shows setZeitartView.
		open('f', 0x1122334455L, 0, 0, 0);
		tap(R.id.setFreeFarben);
		assertTrue(shown(R.id.setFreeFarbView) && !shown(R.id.setZeitartView));
		tap(R.id.setFreeGps);
		assertTrue(shown(R.id.setFreePosSerView) && !shown(R.id.setFreeFarbView));
		tap(R.id.setFreeUmzug);
		assertTrue(shown(R.id.setFreeUmzugView) && !shown(R.id.setFreePosSerView));
		tap(R.id.setFreeFarben);
		assertTrue(shown(R.id.setZeitartView) && !shown(R.id.setFreeUmzugView));
	}

	@Test
	public void ummelden() throws Exception {
		open('e', 0x99aa88bbL, 0, 0, 0);
		type(R.id.setEnterAlteKarte, "1c2b3a4d5e6f", R.id.setEnterIdNummer, "000000004711");
		tap(R.id.setEnterUmzug, R.id.setEnterUmmelden);
		assertTrue(s.isFinishing() && AC100.pendingAction == 'u');
		// ".*" allows anything after the card id inside that token; the old card and the personnel
		// number follow as typed.
		assertTrue(AC100.requestString.matches("'ZFRU','Aent99aa88bb.*','1c2b3a4d5e6f','000000004711','"));
	}

	@Test
	public void timeTypes() throws Exception {
		open('f', 0x1122334455L, 0, 0, 0);
		ListView list = s.findViewById(R.id.setZeitarten);
		// Renames row 1, adds an entry, deletes row 0, sorts through the menu's confirm dialog and
		// saves; the stored list must come out sorted with the renamed and the added entry.
		row(list, 1);
		type(R.id.setZeitart, "Baustelle");
		tap(R.id.setZaOk);
		type(R.id.setZeitart, "Werkstatt");
		tap(R.id.setZaNeu, R.id.setZaNeu, R.id.setZaEntf);
		row(list, 0);
		tap(R.id.setZaEntf);
		s.onOptionsItemSelected(new RoboMenuItem(R.id.setSort));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		tap(R.id.setFreeSpeichern);
		assertEquals("[Baustelle, Krank, Schule, Urlaub, Werkstatt]", java.util.Arrays.toString(saved('f').entries));
	}

	@Test
	public void emptyAndLongTimeTypes() throws Exception {
		open('f', 0x1122334455L, 0, 0, 0);
		ListView list = s.findViewById(R.id.setZeitarten);
		// Every row gets a long name, and an empty entry is added; after sorting and saving, the
		// long name of row 4 must be kept and no blank entry stored, so the list needs at least
		// five rows.
		for (int i = 0; i < list.getCount(); i++) { // named in full
			row(list, i);
			type(R.id.setZeitart, "Montage beim Kunden mit Anfahrt, Teil " + i);
			tap(R.id.setZaOk);
		}
		type(R.id.setZeitart, "");
		tap(R.id.setZaNeu);
		s.onOptionsItemSelected(new RoboMenuItem(R.id.setSort));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		tap(R.id.setFreeSpeichern);
		java.util.List<String> saved = java.util.Arrays.asList(saved('f').entries);
		assertTrue(saved.contains("Montage beim Kunden mit Anfahrt, Teil 4") && !saved.contains(" "));
	}

	@Test
	public void firm() throws Exception {
		// Wrong site and tenant values give the toast. With site 1234 and tenant 1111, the firm
		// panel stays hidden after its tap. With no firm, registering yields firm number 2.
		open('s', 0x1122334455L, 1, 1235, 9999);
		assertTrue(showedToast("Firmennummer und/oder Passcode sind nicht korrekt"));
		open('s', 0x1122334455L, 1, 1234, 1111);
		tap(R.id.setSmFirma);
		assertFalse(shown(R.id.setSmFirmaView));
		open('s', 0x1122334455L, 0, 0, 0);
		type(R.id.setSmFaFirma1, "Roth", R.id.setSmFaEmail, "roth@dach.example", R.id.setSmFaPasscode, "4321",
				R.id.setSmFaMasterPasscode, "8765");
		tap(R.id.setSmFirma, R.id.setSmRegister);
		assertEquals("2", text(s, R.id.setSmFirmnr));
	}

	@Test
	public void masterSavesAndLogsIn() throws Exception {
		// With firm 1, site 1234 and tenant 9999, saving finishes the screen and leaves
		// pendingAction 'm' for the main screen.
		open('s', 0x1122334455L, 1, 1234, 9999);
		tap(R.id.setSmallSpeichern);
		assertTrue(s.isFinishing() && AC100.pendingAction == 'm');
	}

	@Test
	public void orders() throws Exception {
		open('s', 0x1122334455L, 1, 1234, 9999);
		tap(R.id.setSmKunden, R.id.setSmAuKundeNeu);
		type(R.id.setSmAuKunde, "Hansen", R.id.setSmAuArbeit, "Dach");
		tap(R.id.setSmAuSpeichern);
		ListView list = s.findViewById(R.id.smaulist);
		// Row 1 is the order just added; editing its work text and toggling it active changes
		// columns 1, 4 and 5 of that row.
		row(list, 1);
		type(R.id.setSmAuArbeit, "Ziegel");
		tap(R.id.setSmAuAktiv, R.id.setSmAuSpeichern);
		assertEquals("00010002000101 Hansen Ziegel S", field(list, 1, 0) + " " + field(list, 1, 1) + " "
				+ field(list, 1, 4) + " " + field(list, 1, 5));
	}

	@Test
	public void staffCards() throws Exception {
		open('s', 0x1122334455L, 1, 1234, 9999);
		// An empty key map is set before the staff panel is opened.
		AC100.currentKeyMap = new app.weltaria.WeltaRia();
		tap(R.id.setSmMitarbeiter, R.id.setSmMaNeu);
		// getGlobalVisibleRect is true only if part of the button lies on screen.
		assertTrue(s.findViewById(R.id.setSmMaAnmelden).getGlobalVisibleRect(new Rect()));
		type(R.id.setSmMaName, "Tom");
		tap(R.id.setSmMaAnmelden);
		Intent dmslScreen = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals("'ZFRE','Asmabb00000001000004','Tom','DE10','9999','1','1234'", AC100.requestString);
		// The request is sent here as the dmsl screen would send it; a RuntimeException from the
		// report is ignored, then the screen's cancelled result is handed back so the list
		// reloads.
		try { // as the dmsl screen sends it
			new DmslRequest().fetchRecords(AC100.requestString, new ArrayList<RecordSet>());
		} catch (RuntimeException report) {
		}
		shadowOf(s).receiveResult(dmslScreen, Activity.RESULT_CANCELED, null);
		ListView list = s.findViewById(R.id.smmalist);
		assertEquals("Tom", field(list, 3, 3));
		row(list, 0);
		// Locking row 0 writes today's date into column 4; releasing it writes "00000000".
		tap(R.id.setSmMaSperren);
		assertEquals(app.codec.FormatUtil.todayYmd(), field(list, 0, 4));
		tap(R.id.setSmMaFreigeben);
		assertEquals("00000000", field(list, 0, 4));
	}

	@Test
	public void staffNameWithAQuote() throws Exception {
		open('s', 0x1122334455L, 1, 1234, 9999);
		AC100.currentKeyMap = new app.weltaria.WeltaRia();
		tap(R.id.setSmMitarbeiter, R.id.setSmMaNeu);
		type(R.id.setSmMaName, "Tom O'Neil");
		tap(R.id.setSmMaAnmelden);
		// The single quote in the name is doubled inside the quoted request token.
		assertTrue(AC100.requestString.endsWith("','Tom O''Neil','DE10','9999','1','1234'"));
	}

	@Test
	public void helpAndSortFreeOnly() throws Exception {
		open('e', 0x1c2b3a4d5e6fL, 0, 0, 0);
		// Sorting time types is refused for a non-free profile with a toast; the help item must
		// start Help, whose web view loads a page ending in /03e.html.
		s.onOptionsItemSelected(new RoboMenuItem(R.id.setSort));
		assertTrue(showedToast("Zeitarten sort nur bei Free Version"));
		s.onOptionsItemSelected(new RoboMenuItem(R.id.setHilfe));
		WebView web = Robolectric.buildActivity(Help.class).setup().get().findViewById(R.id.webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/03e.html"));
	}

	@Test
	public void newCustomerNumberCarries() throws Exception {
		open('s', 0x1122334455L, 1, 1234, 9999);
		// An order record is stored on the server first; exchange(16, 2) after opening the
		// new-customer form must leave "0010 0001 01" in its number field.
		app.weltaria.RecordFrame order = new app.weltaria.RecordFrame();
		order.clearRecord();
		order.orderNumber = "00010009000101";
		order.recordType = "0001000009";
		assertEquals(0, order.exchange(17, 1));
		tap(R.id.setSmKunden, R.id.setSmAuKundeNeu);
		order.exchange(16, 2);
		assertEquals("0010 0001 01", text(s, R.id.setSmAuAufnr));
	}
}
