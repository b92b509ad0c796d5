/*
 * Tests the AC100 main screen's own jobs: card identity and login, the status panel, pages and
 * colours loaded online and then from files, menu navigation, the info dialog, the crash log,
 * logout on pause and an IMEI card. start() sets a Wi-Fi MAC and builds the activity, keeping its
 * controller in c so that back() can replay a return from another screen. network() sets the
 * active network without sending a broadcast. AsyncTasks run inline and static flags are reset
 * before each test. The default crash handler is restored after the class.
 */
package de.lanlavel.AC100;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import java.io.File;
import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import app.weltaria.ColorPalette;

/** The main screen's own jobs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends StandInServer {
	/**
	 * Kept so that the crash handler installed during these tests does not outlive the class.
	 */
	static Thread.UncaughtExceptionHandler original;
	Context app = RuntimeEnvironment.getApplication();
	ActivityController<AC100> c;

	@BeforeClass
	public static void keepCrashHandler() {
		original = Thread.getDefaultUncaughtExceptionHandler();
	}

	@AfterClass
	public static void restoreCrashHandler() {
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	@Before
	public void phone() {
		// Runs every AsyncTask inline on the caller, so its result is in place when the next line
		// reads it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AC100.hasMemberSelection = AC100.memberForOthers = AC100.gpsActive = false; // left by other tests
		network(true);
	}

	void network(boolean up) {
		// Unlike NetworkTest.network, this sends no connectivity broadcast; it only sets what the
		// app finds at its next check.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED)
				: null);
	}

	AC100 start(String mac) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The MAC becomes the card id: 00:11:22:33:44:55 gives hexId 1122334455.
		shadowOf(info).setMacAddress(mac);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		c = Robolectric.buildActivity(AC100.class).setup();
		idle();
		return c.get();
	}

	void back() { // return from a screen the app started
		// The full pause, stop, restart and resume cycle, as when another screen closes, so the
		// main screen's resume work runs.
		c.pause().stop().restart().resume();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static String status(int i) {
		// statusValues is private and is read by reflection; the tests use index 0 for the status
		// line, 3 for the name and 4 for the personnel number.
		return ((String[]) ReflectionHelpers.getStaticField(AC100.class, "statusValues"))[i];
	}

	int icon(Activity a, int id) {
		// Compares icons by the resource id their drawable was created from.
		return shadowOf(((android.widget.ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	Class<?> next() {
		// Returns null when no activity was started since the last read.
		Intent i = shadowOf((android.app.Application) app).getNextStartedActivity();
		return i == null ? null : ReflectionHelpers.loadClass(getClass().getClassLoader(), i.getComponent().getClassName());
	}

	@Test
	public void macCardLogsIn() {
		AC100 a = start("00:11:22:33:44:55");
		assertEquals("1122334455", DeviceIdentifier.hexId);
		assertEquals(2, BsmConnection.connectionState);
		assertEquals(R.drawable.connected256, icon(a, R.id.online));
	}

	@Test
	public void noCardIdOfflineIsToldAndIconOffline() {
		network(false);
		AC100 a = start(null);
		// With no MAC and no network, the status line asks the user to set the card type.
		assertEquals("Offline, Karte bitte einstellen auf Sim, Mac oder SSAID", status(0));
		assertEquals(R.drawable.offline256, icon(a, R.id.online));
	}

	@Test
	public void statusPanelAndBusyTapKeepsToday() {
		AC100 a = start("00:11:22:33:44:55");
		assertEquals("Lena Lang", status(3).trim());
		assertEquals("000000004713", status(4));
		// busy is set first, so it can only be false afterwards if the tap's own refresh cleared
		// it.
		ReflectionHelpers.setStaticField(AC100.class, "busy", true);
		View s = a.findViewById(R.id.status);
		long t = android.os.SystemClock.uptimeMillis();
		// A down and an up at (5,5), 40 ms apart, make a tap on the status panel.
		s.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		s.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
		assertFalse((Boolean) ReflectionHelpers.getStaticField(AC100.class, "busy")); // the tap's refresh ran
		assertEquals(0, AC100.session.todayMinutes); // as the record holds it, not added twice
	}

	@Test
	public void settingsLoadPagesAndColoursThenOfflineFromFiles() {
		AC100 a = start("00:11:22:33:44:55");
		shadowOf(a).clickMenuItem(R.id.menein);
		// The menu click only records the intent; Settings is built directly, a colour button and
		// the save button are clicked, and the screen is destroyed before the return.
		ActivityController<Settings> s = Robolectric.buildActivity(Settings.class).setup();
		s.get().findViewById(R.id.setFarb1).performClick();
		s.get().findViewById(R.id.setFreeSpeichern).performClick();
		s.pause().stop().destroy();
		back();
		// View id 0 is the first key button of the loaded page.
		assertEquals("Kommen", ((Button) a.findViewById(0)).getText());
		assertEquals(android.graphics.Color.rgb(176, 190, 244), ColorPalette.paletteColors[31]);
		// The page set and the colours were written to default.ak and default.x1 in the files
		// directory.
		assertTrue(new File(app.getFilesDir(), "default.ak").exists() && new File(app.getFilesDir(), "default.x1").exists());
		c.pause().stop().destroy();
		network(false);
		// Started again offline, the same label and colour must come from those files.
		a = start("00:11:22:33:44:55");
		assertEquals("Kommen", ((Button) a.findViewById(0)).getText());
		assertEquals(android.graphics.Color.rgb(176, 190, 244), ColorPalette.paletteColors[31]);
	}

	@Test
	public void pagesByBusyIconAlsoWithNoPage() {
		ProfileData p = new ProfileData(app);
		p.load("default", (byte) 'e');
		// The default profile is saved with the server host and port 40000 before the start, so
		// the app logs in through it.
		p.serverAddress = "www.portal.example";
		p.port = 40000;
		p.save("default", (byte) 'e');
		AC100 a = start("1c:2b:3a:4d:5e:6f");
		a.findViewById(R.id.busy).performClick(); // no page loaded yet: stays
		// Opening the profile screen and coming back loads the pages, after which the busy icon
		// shows st_1.
		shadowOf(a).clickMenuItem(R.id.menpro);
		back();
		assertEquals(R.drawable.st_1, icon(a, R.id.busy));
		// A further tap moves to page 2, which shows icon st_2 and changes the title.
		a.findViewById(R.id.busy).performClick();
		idle();
		assertEquals(R.drawable.st_2, icon(a, R.id.busy));
		assertEquals("ZMS Online Extras", a.getTitle());
	}

	@Test
	public void tapHidesFeedbackLine() {
		AC100 a = start("00:11:22:33:44:55");
		View f = a.findViewById(R.id.rueckmeldung);
		assertEquals(View.VISIBLE, f.getVisibility()); // no colour model file yet
		f.performClick();
		assertEquals(View.GONE, f.getVisibility());
	}

	@Test
	public void menuItemsOpenWhatTheyName() {
		AC100 a = start("00:11:22:33:44:55");
		// Each menu item is paired with the screen class it must start, in the same order.
		int[] items = { R.id.mailsend, R.id.menein, R.id.menhil, R.id.menpro };
		Class<?>[] screens = { MailSend.class, Settings.class, Help.class, Profile.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(a).clickMenuItem(items[i]);
			assertEquals(screens[i], next());
		}
		shadowOf(a).clickMenuItem(R.id.menupd); // the download page, or the line that there is none
		Intent i = shadowOf((android.app.Application) app).getNextStartedActivity();
		// Passes either when the started intent points at the apk or, with no intent, when the
		// feedback line says the app is current.
		assertTrue(i != null ? i.getDataString().endsWith("/AC100.apk")
				: "Update :AC100 ist aktuell".equals(((android.widget.TextView) a.findViewById(R.id.rueckmeldung)).getText().toString()));
	}

	@Test
	public void infoDialogLines() {
		AC100 a = start("00:11:22:33:44:55");
		shadowOf(a).clickMenuItem(R.id.meninf);
		String m = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(m, m.startsWith("ZMS Online Client Version: 1.0 1\n"));
		assertTrue(m, m.contains("\nKarte:1122334455\nProfil:default\nkaArt:m\nMac:00:11:22:33:44:55\n"));
	}

	@Test
	public void uncaughtExceptionLeavesCrashLog() throws Exception {
		start("00:11:22:33:44:55");
		// The exception on a plain thread reaches the default handler; join() waits until the
		// thread has ended before the log folder is listed.
		Thread t = new Thread(() -> { throw new IllegalStateException("Absturz"); });
		t.start();
		t.join();
		File[] logs = new File(Environment.getExternalStorageDirectory(), "AC100").listFiles();
		assertTrue(logs[0].getName().startsWith("AC100stack_"));
		assertTrue(new String(java.nio.file.Files.readAllBytes(logs[0].toPath())).contains("IllegalStateException: Absturz"));
	}

	@Test
	public void logoutInBackgroundUnlessAppScreenNeedsIt() {
		AC100 a = start("00:11:22:33:44:55");
		shadowOf(a).clickMenuItem(R.id.mailsend);
		c.pause();
		// While the mail screen that the app started is pending, pausing keeps the connection.
		assertEquals(2, BsmConnection.connectionState);
		c.resume();
		idle();
		c.pause();
		// After a resume, a plain pause logs out and the connection state drops to 0.
		assertEquals(0, BsmConnection.connectionState);
	}

	@Test
	public void imeiCardIsADecimalNumber() {
		ProfileData p = new ProfileData(app);
		p.load("default", (byte) 'f');
		// The card type is set to 's' and saved before the start, so the device id is used as the
		// card.
		p.cardType = 's';
		p.save("default", (byte) 'f');
		shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		// The device id 012345678901237 becomes hexId as the hex of its decimal value, with the
		// leading zero dropped.
		shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("012345678901237");
		network(false);
		int sdk = android.os.Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 25); // the IMEI is read below API 26
		try {
			start(null);
		} finally {
			// Restored in finally so that later tests see the real API level even if start fails.
			ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
		}
		assertEquals(Long.toHexString(12345678901237L), DeviceIdentifier.hexId);
	}
}
