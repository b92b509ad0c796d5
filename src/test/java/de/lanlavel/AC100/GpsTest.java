/*
 * Tests the GPS icon of the AC100 main screen, the PositionService it starts, and the GpsView.
 * Fixes are fed in through the shadow LocationManager, and stored() reads back what the server
 * kept through a ParameterRecord exchange. Each test starts the app through NetworkTest.startApp
 * with gpsMode 1 and a 10 m minimum distance. tapIcon then clicks the icon and builds the service
 * from the intent the activity queued, so the service runs inside the test. settle() runs posted
 * work and waits for background sends, and the service is destroyed after each test.
 */
package de.lanlavel.AC100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.lanlavel.AC100.NetworkTest.*;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.codec.FormatUtil;
import app.weltaria.ParameterRecord;
import timeserver.TimeServer;

/** GPS icon, PositionService (sends kept fixes: PR 17,1), GpsView */
@RunWith(RobolectricTestRunner.class)
public class GpsTest extends StandInServer {
	AC100 ac;
	LocationManager lm;
	ImageView icon;
	ServiceController<PositionService> service;
	/**
	 * Base time for every fix; fix() adds an offset to it, and stored() looks a fix up by that
	 * same time.
	 */
	long t = System.currentTimeMillis();

	@Before
	public void start() {
		AC100.gpsActive = false;
		ShadowBuild.setManufacturer("unknown"); // no sensors used
		ac = startApp().get();
		lm = ac.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled("gps", true);
		icon = ac.findViewById(R.id.maingpsimg);
		AC100.appState.gpsMode = 1;
		AC100.appState.gpsMinDistance = 10;
	}

	@After
	public void stopService() {
		if (service != null)
			service.destroy();
	}

	PositionService tapIcon(int interval) {
		// Set before the click so the started service and its feedback line use it; an interval of
		// 2 gives "alle 2 Sekunden".
		AC100.appState.gpsInterval = interval;
		icon.performClick();
		// The click only queues the service intent, so the service is built from that intent and
		// started with start id 1.
		service = Robolectric.buildService(PositionService.class, shadowOf(ac).getNextStartedService()).create()
				.startCommand(0, 1);
		settle();
		return service.get();
	}

	Location fix(double lat, double lon, float accuracy, long ms) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(t + ms);
		// The elapsed-realtime stamp is the offset in nanoseconds, so an offset of 1500 ms gives 1
		// 500 000 000 ns, while the wall time is t plus the offset.
		l.setElapsedRealtimeNanos(ms * 1000000L);
		return l;
	}

	void send(Location... fixes) {
		// Delivers all the given fixes to the gps provider's listeners in one call.
		shadowOf(lm).simulateLocation("gps", fixes);
		settle();
	}

	/** what the stand-in stored of the fix (PR of Lena Lang) */
	static double stored(Location l) {
		ParameterRecord r = new ParameterRecord();
		r.personnelNumber = "000000004713";
		// Keys the lookup by the personnel number, the fix time in whole minutes, and the
		// milliseconds within that minute.
		r.fixMinutes = FormatUtil.millisToMinutes(l.getTime());
		r.fixMillis = (short) (l.getTime() % 60000);
		// A non-zero result from exchange(4, 1) means nothing is stored for that time, and NaN is
		// returned.
		return r.exchange(4, 1) == 0 ? r.latitude : Double.NaN;
	}

	String feedback() {
		return ((TextView) ac.findViewById(R.id.rueckmeldung)).getText().toString();
	}

	@Test
	public void iconStartsServiceSendingTheBestFixFarEnoughAndStopsIt() {
		shadowOf(lm).setProviderEnabled("gps", false);
		// With the provider off, the click opens the location settings instead of starting the
		// service.
		icon.performClick();
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(ac).getNextStartedActivity().getAction());
		shadowOf(lm).setProviderEnabled("gps", true);
		tapIcon(2);
		// Drops the samples gathered so far, so the size check below counts only these fixes.
		AC100.getGpsSamples().clear();
		assertEquals(R.drawable.stat_sys_gps_on, image(icon));
		assertEquals("Position Reports werden alle 2 Sekunden oder 10 Meter an Server gesendet", feedback());
		// of 2 fixes a period the more accurate is kept; b is 4 m from a2
		Location a = fix(48.1, 11.5, 12, 0), a2 = fix(48.10002, 11.5, 4, 1500);
		Location b = fix(48.10006, 11.5, 3, 3000), c = fix(48.101, 11.5, 6, 6000);
		send(a, a2);
		send(b, fix(48.10007, 11.5, 9, 4500));
		send(c, fix(48.1011, 11.5, 7, 7500));
		// a loses its period to a2, whose accuracy of 4 m beats 12 m; b wins its own period but
		// lies only 4 m from a2, under the 10 m minimum, so neither a nor b is stored.
		assertTrue(Double.isNaN(stored(a)) && Double.isNaN(stored(b)));
		assertEquals(48.10002, stored(a2), 0);
		assertEquals(48.101, stored(c), 0);
		// Only the two sent fixes, a2 and c, remain as samples.
		assertEquals(2, AC100.getGpsSamples().size());

		icon.performClick();
		settle();
		assertEquals(PositionService.class.getName(), shadowOf(ac).getNextStoppedService().getComponent().getClassName());
		assertEquals(R.drawable.stat_sys_gps_acquiring, image(icon));
		AC100.appState.gpsMode = 0;
		// With gpsMode 0, updateIcons hides the icon altogether.
		AC100.updateIcons(0);
		assertEquals(View.GONE, icon.getVisibility());
	}

	@Test
	public void fixesBufferedWhileServerIsDownAreSentWhenBackAndNoFixStopsService() throws Exception {
		AC100.appState.speechEnabled = 1;
		// CHECK_VOICE_DATA_PASS lets the app create its TextToSpeech, whose spoken text is checked
		// after the sends.
		ac.onActivityResult(1234, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null); // voice data there
		PositionService s = tapIcon(1);
		// With the server stopped the sends fail, so a and b are kept offline.
		TimeServer.stop();
		Location a = fix(48.2, 11.5, 5, 0), b = fix(48.201, 11.5, 5, 2000), c = fix(48.202, 11.5, 5, 4000);
		send(a);
		send(b);
		assertEquals("Postion offline gespeichert", feedback());
		// After the restart, sending c also delivers the kept a and b, so all three are stored.
		TimeServer.start(40000, new File("stubs/server/data"));
		send(c);
		assertEquals("48.2 48.201 48.202", stored(a) + " " + stored(b) + " " + stored(c));
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList()
				.contains("Position gespeichert, Genauigkeit 5 Meter"));

		// Each settle() advances the looper by 300 ms, so 40 rounds allow up to 12 s of looper
		// time for more than 10 one-second cycles without a fix.
		for (int i = 0; i < 40 && !shadowOf(s).isStoppedBySelf(); i++)
			settle();
		settle();
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertTrue(feedback().endsWith(":Kein GPS Signal in mehr als 10 Zyklen, Positions Service gestoppt"));
	}

	/** A GPS engine stop asks for fixes again; so does a second start with a period over a minute. */
	@Test
	public void fixesKeepComingAfterAnEngineStopAndASecondStartWithALongPeriod() {
		PositionService s = tapIcon(2);
		// After a GNSS stop event the service has to request fixes again; otherwise fix a below
		// would not arrive.
		shadowOf(lm).simulateGnssStatusStopped();
		settle();
		// a comes at 40 s and b at 60 s after t.
		Location a = fix(48.3, 11.5, 5, 40000), b = fix(48.4, 11.5, 5, 60000);
		send(a, fix(48.3, 11.5, 6, 41500));
		assertEquals(48.3, stored(a), 0);
		// Timer 61000 ms is the second start with a period over a minute.
		Intent i = new Intent(ac, PositionService.class).putExtra("Timer", 61000L).putExtra("Persnr", "000000004713");
		// not started again by the system without the extras
		assertEquals(Service.START_NOT_STICKY, s.onStartCommand(i, 0, 2));
		settle();
		send(b, fix(48.4, 11.5, 6, 81500)); // the window closes after 20 s
		assertEquals(48.4, stored(b), 0);
	}

	@Test
	public void gpsViewShowsSatellitesOrTrackAndLongPressStatus() {
		tapIcon(1);
		AC100.getGpsSamples().clear();
		GnssStatus.Builder sats = new GnssStatus.Builder();
		for (int i = 0; i < 6; i++)
			sats.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 40, i * 60, true, true, i < 4, false, 0, false, 0);
		shadowOf(lm).simulateGnssStatus(sats.build());
		// A first fix after 3000 ms, which the status shows as a time to fix beginning with 3.
		shadowOf(lm).simulateGnssStatusFirstFix(3000);
		send(fix(51.5, -0.2, 5, 0)); // a track west of Greenwich
		send(fix(51.501, -0.1, 5, 2000));
		GpsView v = ac.findViewById(R.id.maingpsdrawview);
		// satellites, compass inside the view
		Bitmap bm = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.clipRect(0, 0, 300, 200);
		v.onDraw(canvas);
		// Holds the lower 300 × 200 pixels of the bitmap, below the clip.
		int[] below = new int[300 * 200];
		bm.getPixels(below, 0, 300, 0, 200, 300, 200);
		for (int p : below)
			assertEquals(Color.TRANSPARENT, p);
		// the track's last point (ring) inside it
		v.performClick();
		float[] ring = new float[2];
		// The overridden drawCircle records the centre of the last circle drawn, which is the ring
		// at the track's last point.
		v.onDraw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawCircle(float x, float y, float r, Paint p) {
				ring[0] = x;
				ring[1] = y;
			}
		});
		// The ring lies within the 300 × 200 canvas, so the track was scaled into the view.
		assertTrue(ring[0] > 0 && ring[0] < 300 && ring[1] > 0 && ring[1] < 200);
		// A long press opens the status dialog that is read next.
		v.performLongClick();
		String status = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(status, status.startsWith("Akt  Satelliten: 6\nUsed Satelliten: 4\nZeit zum Fix: 3"));
	}
}
