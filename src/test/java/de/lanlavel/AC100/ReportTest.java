/*
 * Tests the dmsl report screen for key-map page 2: the report drawn with its title colour, a
 * server error that closes it, pinch zoom with its reset, and taps that run the next request.
 * login() starts AC100 offline, then loads the test profile, sets the card id and connects
 * directly. open() fetches the key map through exchange 26, puts it and the slot into AC100's
 * static fields, sets the request and waits for the progress dialog to close. Touches go straight
 * to dmsl.drawView, and tap positions come from TableRenderer's static layout fields.
 */
package de.lanlavel.AC100;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.codec.FormatUtil;
import app.weltaria.ColorPalette;
import app.weltaria.WeltaRia;
import de.lanlavel.AC100.phone.ShadowPhoneSurfaceView;

/** dmsl against the stand-in: Erika's Enterprise page 2. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneSurfaceView.class)
public class ReportTest extends StandInServer {
	private dmsl report;

	@Before
	public void login() throws Exception {
		// The network is down, so the activity's own start does not log in; the test connects by
		// itself after it.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(AC100.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its own start, offline
		AC100.appState.load("test", (byte) 'e');
		// 0x1c2b3a4d shifted left by 16 bits and combined with 0x5e6f gives 0x1c2b3a4d5e6f, the
		// number of MAC 1c:2b:3a:4d:5e:6f.
		DeviceIdentifier.setIdentifier(0x1c2b3a4dL << 16 | 0x5e6fL);
		BsmConnection.connect("zms", "www.portal.example", DeviceIdentifier.hexId, 40000);
	}

	/** The report of slot i of key-map page 2: the slot's text or the given request. */
	private void open(int slot, String request) throws Exception {
		WeltaRia p = new WeltaRia();
		p.requestType = "AK";
		p.requestSpacer = AC100.blankSpacer;
		p.requestSuffix = AC100.keySuffixes[2];
		p.requestDate = FormatUtil.todayYmd();
		BsmConnection.acquireLock();
		int rc = p.exchange(26, 1);
		BsmConnection.releaseLock();
		// On failure the assertion message is the record's errorMessage.
		assertEquals(p.errorMessage, 0, rc);
		AC100.currentKeyMap = p;
		AC100.currentRequestId = slot;
		// Without a given request, the slot's own text is built by buildDisplayText.
		if (request == null)
			AC100.buildDisplayText(slot);
		else
			AC100.requestString = request;
		report = Robolectric.buildActivity(dmsl.class).setup().get();
		// Polls at most 500 times, 10 ms each (about 5 s), while the progress dialog shows,
		// running the looper every round; another 200 ms follows for the drawing.
		for (int i = 0; i < 500 && dmsl.progressDialog.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(int action, long t, float... xy) {
		// Each x,y pair becomes one pointer whose id is its index, so four values give two
		// pointers.
		PointerProperties[] pp = new PointerProperties[xy.length / 2];
		PointerCoords[] pc = new PointerCoords[pp.length];
		for (int i = 0; i < pp.length; i++) {
			(pp[i] = new PointerProperties()).id = i;
			(pc[i] = new PointerCoords()).x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		// The down time is fixed at 1000 and the event time is 1000 plus t, so the t values passed
		// set the timing of taps and pinches.
		dmsl.drawView.onTouchEvent(obtain(1000, 1000 + t, action, pp.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Kind d: the tap runs the next button, 'RAUFD' with the tapped order. */
	private String tap(float x, int row) {
		// The vertical centre of the row: selectionTop plus rowHeight times (row + 0.5), so row 2
		// gives selectionTop + 2.5 × rowHeight.
		float y = TableRenderer.selectionTop + TableRenderer.rowHeight * (row + 0.5f);
		touch(ACTION_DOWN, 0, x, y);
		touch(ACTION_UP, 50, x, y);
		// A tap that runs a request closes the report, and requestString holds what was built.
		assertTrue(report.isFinishing());
		return AC100.requestString.trim();
	}

	/** Fingers spread from 100 to 200 px: twice the size. */
	private void pinch() {
		touch(ACTION_DOWN, 0, 100, 200);
		// The second finger's down carries pointer index 1 in the action's index bits.
		touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 10, 100, 200, 100, 300);
		// The second finger moves from 300 to 400, so the gap between the fingers grows from 100
		// to 200 px.
		touch(ACTION_MOVE, 200, 100, 200, 100, 400);
	}

	@Test
	public void reportIsDrawnTitleInItsColourAServerErrorClosesIt() throws Exception {
		ColorPalette.paletteColors[22] = 0xff008000; // auftrag.rpt: t | 22 | 0 | Auftrag $2
		open(7, "'RAUFD','A-1003'");
		Bitmap b = TableRenderer.getBitmap();
		int green = 0;
		// Counts pixels in the top three rows, 200 px wide, whose red and blue are zero and whose
		// green is above 0x64, as in the title colour 0xff008000.
		for (int y = 0; y < 3 * TableRenderer.rowHeight; y++)
			for (int x = 0; x < 200; x++)
				green += (b.getPixel(x, y) & 0xff00ff) == 0 && (b.getPixel(x, y) & 0xff00) > 0x6400 ? 1 : 0;
		assertTrue(green > 0);
		// With an empty order number the report closes and shows the message as a dialog.
		open(7, "'RAUFD',''");
		assertTrue(report.isFinishing());
		assertEquals("Bitte eine Auftragsnummer angeben",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void pinchZoomsAndAQuickSecondTapResets() throws Exception {
		open(6, null); // Auftragsliste, kind d
		pinch();
		// Both fingers lift with the zoom still in place.
		touch(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, 400, 100, 200, 100, 400);
		touch(ACTION_UP, 500, 100, 200);
		assertEquals("'RAUFD','A-1004'", tap(40, 8)); // row 8 of the view: row 3 at twice the size
		open(6, null);
		pinch();
		// A second finger going down and up within 50 ms resets the zoom, so view row 8 is data
		// row 8 again and gives A-1009, just as row 2 gives A-1003.
		touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 300, 100, 200, 100, 300);
		touch(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, 350, 100, 200, 100, 300);
		touch(ACTION_UP, 500, 100, 200);
		assertEquals("'RAUFD','A-1009'", tap(40, 8));
	}

	@Test
	public void kindDRunsTheNextButtonWithTheTappedValueATapBesideCloses() throws Exception {
		open(6, null);
		// Ten rows can be chosen on this page.
		assertEquals(10, TableRenderer.selectedRowCount);
		assertEquals("'RAUFD','A-1003'", tap(20, 2));
		open(6, null);
		// A tap right of focusRight, outside the table, closes the report with the plain request
		// 'RAUFTRAG'.
		assertEquals("'RAUFTRAG'", tap(TableRenderer.focusRight + 20, 2));
	}
}
