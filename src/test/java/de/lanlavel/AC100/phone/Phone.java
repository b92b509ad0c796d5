package de.lanlavel.AC100.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWifiInfo;

import de.lanlavel.AC100.RueckmeldungView;
import de.lanlavel.AC100.StatusView;

/**
 * Plays the phone and its user from a plain text script: one action a line, '#' starts a comment.
 * The stand-in server is started in-process first (port 40000, stubs/server/data); the app is
 * started at "start" or, without it, before the first line that is not a device answer.
 *
 * <pre>
 * The phone (device answers; may come before start)
 *   card mac aa:bb:cc:dd:ee:ff | card mac none   Wi-Fi MAC the phone reports
 *   card aid 1234abcd | card aid none             Android ID (Settings.Secure.ANDROID_ID)
 *   network up | network down                     active network, then the CONNECTIVITY_ACTION broadcast
 *   gps on | gps off | gps LAT LON [ACCURACY]     GPS provider on/off; a fix (turns the provider on)
 *   gps sats N [TTFF] | gps heading DEG           N satellites seen (2/3 used; TTFF ms: first fix);
 *                                                 the compass (orientation sensor) points to DEG
 *   gps lost SECONDS                              no fix for SECONDS of real time (the app's
 *                                                 java.util.Timer runs on the real clock)
 *   scan CODE [FORMAT] | scan cancel              the barcode scanner app answers the pending scan
 *   tts ok | tts missing                          the speech engine answers the pending voice data check
 *   permission grant | permission deny            the user answers the app's pending runtime permission
 *                                                 request (the screen that asked hears the result)
 *   apps all | apps none                          other apps installed (default all) or none, so that
 *                                                 intents to them fail with ActivityNotFoundException
 *   turn land | turn port                         rotate the phone
 *   server stop | server start                    the stand-in server (started before the app)
 * The app
 *   start                                         launch the app from the launcher (MAIN/LAUNCHER)
 *   home                                          home key: the app goes to the background
 *   open                                          back to the app from the background
 *   quit                                          finish every screen of the app
 * The user (VIEW is an R.id name, #number for an id made in code, or a visible text)
 *   tap VIEW [X Y]                                finger down and up on the view's centre (or at X Y,
 *                                                 view pixels)
 *   tap2 VIEW                                     a quick tap of a second finger while the first rests
 *                                                 on the view's centre
 *   pinch VIEW in|out                             two fingers on the view move together (in) or apart (out)
 *   longpress VIEW                                finger held down past the long-press time
 *   swipe left|right [VIEW]                       finger drawn across the view (default: the screen)
 *   type VIEW TEXT                                focus the field and set its text
 *   enter [VIEW]                                  Enter key to the view (default: the focused one)
 *   focus VIEW                                    put the focus on the view
 *   menu [ITEMID]                                 choose an options-menu item (no id: list the items)
 *   row LISTID N | longrow LISTID N               click / long-click list row N (0 is the first)
 *   context TITLE                                 choose an item of the open context menu
 *   dialog positive|negative|neutral|TEXT         press a button (or list item) of the open dialog
 *   dialogtype TEXT                               type into the open dialog's (first) text field
 *   back                                          back key (closes an open dialog first; on the
 *                                                 first screen the app goes to the background)
 *   wait MS                                       let MS milliseconds pass on the phone
 * Looking
 *   show                                          print the screen (activity, views, status panel,
 *                                                 feedback line, dialog, toasts, speech, outside intents)
 *   shot FILE.png                                 save a screenshot (relative names under target/phone)
 *   files                                         list the app's files and crash logs
 * </pre>
 *
 * After every line the phone runs what the app posted to its main thread and waits for the app's
 * background threads (AsyncTask, threads) to finish, up to phone.settle ms (a thread still busy
 * then is reported once and not waited for again); then 100 ms of phone time pass (a user is
 * not faster; show, shot, files and wait add none). Phone time is Robolectric's clock: wait runs
 * each posted task when its time comes. Screens the app starts are created and shown; a screen
 * that finishes returns its result to the one below; services the app starts are created and
 * started, and destroyed when stopped. Intents to other apps are printed by show, and those sent
 * for a result wait for scan or tts. An exception on the main thread ends the app as on a phone:
 * the app's uncaught-exception handler gets it, and the rest of the script is skipped.
 */
public class Phone {

	private final PrintStream out;
	private final Application app;
	private final String pkg;
	private final Looper mainLooper = Looper.getMainLooper();
	private final long settleMillis = Long.getLong("phone.settle", 5000L);

	/** One screen of the app: its controller, how it was started and its life-cycle state. */
	private static final class Screen {
		ActivityController<? extends Activity> ctl;
		int requestCode;
		boolean resumed;
		boolean stopped;

		Activity activity() {
			return ctl.get();
		}
	}

	/** An outside activity the app asked a result of, with the screen that asked. */
	private static final class Pending {
		IntentForResult request;
		Screen from;
	}

	private final List<Screen> stack = new ArrayList<>();
	private final List<Pending> pending = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final List<String> outside = new ArrayList<>();
	private final Set<Thread> baseline = new HashSet<>();
	private final Set<Thread> stuck = new HashSet<>();
	private int toastsSeen;
	private TextToSpeech ttsSeen;
	private int spokenSeen;
	private final Set<String> crashLogsSeen = new HashSet<>();
	private boolean started;
	private boolean dead;
	private boolean serverUp;
	private int failed;
	private int lineNo;

	/** A failure of the script line (the view is not there, ...), not of the app. */
	static final class ScriptError extends RuntimeException {
		ScriptError(String s) {
			super(s);
		}
	}

	public Phone(PrintStream out) {
		this.out = out;
		this.app = RuntimeEnvironment.getApplication();
		this.pkg = app.getPackageName();
		baseline.addAll(Thread.getAllStackTraces().keySet());
		String q = System.getProperty("phone.qualifiers");
		if (q != null && !q.trim().isEmpty())
			RuntimeEnvironment.setQualifiers(q.trim());
		setNetwork(true, false);
		// a device with a compass (orientation sensor)
		shadowOf((android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(
				org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ORIENTATION));
	}

	/** Plays the script; returns the number of lines that failed. */
	public int play(File script) throws Exception {
		List<String> lines = Files.readAllLines(script.toPath(), StandardCharsets.UTF_8);
		out.println("phone: script " + script.getPath());
		startServer();
		try {
			for (String raw : lines) {
				lineNo++;
				String line = raw.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				if (dead) {
					out.println("-- " + line + "   (skipped: the app has crashed)");
					continue;
				}
				out.println("> " + line);
				try {
					exec(line);
				} catch (ScriptError e) {
					failed++;
					out.println("!! line " + lineNo + ": " + e.getMessage());
				} catch (Throwable e) {
					crash(e);
				}
			}
		} finally {
			for (ServiceController<? extends Service> s : services.values())
				try {
					s.destroy();
				} catch (Throwable e) {
				}
			stopServer();
		}
		out.println("phone: " + lineNo + " lines, " + failed + " failed" + (dead ? ", the app crashed" : ""));
		return failed + (dead ? 1 : 0);
	}

	// ------------------------------------------------------------------------------------------
	// The verbs

	private static final Set<String> DEVICE = new HashSet<>(
			Arrays.asList("card", "network", "gps", "apps", "turn", "server", "wait", "start", "files", "tts", "scan"));

	private void exec(String line) throws Exception {
		String[] w = line.split("\\s+");
		String verb = w[0].toLowerCase(Locale.ROOT);
		String rest = line.substring(w[0].length()).trim();
		if (!started && !DEVICE.contains(verb))
			start();
		execVerb(verb, w, rest);
		// a user is not faster: every line but the looking ones lets 100 ms pass on the phone
		if (started && !dead && !verb.equals("show") && !verb.equals("shot") && !verb.equals("files")
				&& !verb.equals("wait"))
			waitFor(100);
	}

	private void execVerb(String verb, String[] w, String rest) throws Exception {
		switch (verb) {
		case "start":
			if (started && !stack.isEmpty())
				throw new ScriptError("the app is already running");
			start();
			return;
		case "server":
			if (arg(w, 1).equals("stop"))
				stopServer();
			else
				startServer();
			return;
		case "card":
			card(arg(w, 1), arg(w, 2));
			return;
		case "network":
			setNetwork(arg(w, 1).equals("up"), true);
			settle();
			return;
		case "gps":
			gps(w);
			settle();
			return;
		case "apps":
			shadowOf(app).checkActivities(arg(w, 1).equals("none"));
			return;
		case "turn":
			turn(arg(w, 1).startsWith("land"));
			return;
		case "scan":
			scan(w);
			return;
		case "tts":
			answer("android.speech.tts.engine.CHECK_TTS_DATA",
					arg(w, 1).equals("ok") ? TextToSpeech.Engine.CHECK_VOICE_DATA_PASS
							: TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL,
					new Intent());
			return;
		case "home":
			home();
			return;
		case "open":
			reopen();
			return;
		case "quit":
			for (int i = stack.size() - 1; i >= 0; i--)
				stack.get(i).activity().finish();
			settle();
			return;
		case "tap":
			if (rest.matches(".+\\s\\d+\\s+\\d+"))
				tap(find(rest.replaceAll("\\s+\\d+\\s+\\d+$", "")), Float.parseFloat(w[w.length - 2]),
						Float.parseFloat(w[w.length - 1]));
			else
				tap(find(rest));
			return;
		case "tap2":
			tap2(find(rest));
			return;
		case "pinch":
			pinch(find(rest.substring(0, Math.max(0, rest.lastIndexOf(' ')))), rest.endsWith(" out"));
			return;
		case "permission":
			permission(arg(w, 1).equals("grant"));
			return;
		case "longpress":
			longPress(find(rest));
			return;
		case "swipe": {
			String target = w.length > 2 ? rest.substring(w[1].length()).trim() : null;
			swipe(arg(w, 1).equals("left"), target == null ? null : find(target));
			return;
		}
		case "type": {
			View v = find(arg(w, 1));
			if (!(v instanceof TextView))
				throw new ScriptError(arg(w, 1) + " is no text field");
			v.requestFocus();
			((TextView) v).setText(rest.substring(w[1].length()).trim());
			if (v instanceof EditText)
				((EditText) v).setSelection(((EditText) v).getText().length());
			settle();
			return;
		}
		case "enter": {
			View v = w.length > 1 ? find(rest) : top().activity().getCurrentFocus();
			if (v == null)
				for (View x : all(top().activity().getWindow().getDecorView()))
					if (x.isFocused())
						v = x;
			if (v == null)
				throw new ScriptError("no view has the focus");
			v.requestFocus();
			key(v, KeyEvent.KEYCODE_ENTER);
			return;
		}
		case "focus":
			find(rest).requestFocus();
			settle();
			return;
		case "menu":
			menu(w.length > 1 ? arg(w, 1) : null);
			return;
		case "row":
		case "longrow":
			row(find(arg(w, 1)), Integer.parseInt(arg(w, 2)), verb.equals("longrow"));
			return;
		case "context":
			context(rest);
			return;
		case "dialog":
			dialogChoose(rest, false);
			return;
		case "dialogtype":
			dialogType(rest);
			return;
		case "back":
			back();
			return;
		case "wait":
			waitFor(Long.parseLong(arg(w, 1)));
			return;
		case "show":
			show();
			return;
		case "shot":
			shot(rest);
			return;
		case "files":
			files();
			return;
		default:
			throw new ScriptError("unknown verb " + verb);
		}
	}

	private static String arg(String[] w, int i) {
		if (i >= w.length)
			throw new ScriptError("missing argument " + i + " of " + w[0]);
		return w[i];
	}

	// ------------------------------------------------------------------------------------------
	// The stand-in server (in-process; the one small place that knows its API)

	private void startServer() {
		if (serverUp)
			return;
		int port = Integer.getInteger("phone.port", 40000);
		File data = new File(System.getProperty("phone.data", "stubs/server/data"));
		try {
			Class<?> c = Class.forName("timeserver.TimeServer");
			c.getMethod("start", int.class, File.class).invoke(null, port, data);
			serverUp = true;
			out.println("phone: stand-in server on port " + port);
		} catch (ClassNotFoundException e) {
			out.println("phone: stand-in server not on the class path (timeserver.TimeServer), none started");
		} catch (Exception e) {
			Throwable t = e.getCause() != null ? e.getCause() : e;
			out.println("phone: stand-in server did not start: " + t);
		}
	}

	private void stopServer() {
		if (!serverUp)
			return;
		try {
			Class.forName("timeserver.TimeServer").getMethod("stop").invoke(null);
		} catch (Exception e) {
			out.println("phone: stand-in server did not stop: " + e);
		}
		serverUp = false;
		out.println("phone: stand-in server stopped");
	}

	// ------------------------------------------------------------------------------------------
	// The device's answers

	private void card(String kind, String value) {
		String v = value.equals("none") ? null : value;
		if (kind.equals("mac")) {
			WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			if (info == null)
				info = ShadowWifiInfo.newInstance();
			shadowOf(info).setMacAddress(v);
			shadowOf(wm).setConnectionInfo(info);
		} else if (kind.equals("aid")) {
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, v);
		} else
			throw new ScriptError("card mac|aid VALUE");
	}

	private void setNetwork(boolean up, boolean broadcast) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = up
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED)
				: null;
		shadowOf(cm).setActiveNetworkInfo(ni);
		if (broadcast) {
			// Robolectric prints each broadcast's receivers; the phone keeps that off its output
			PrintStream sysout = System.out, syserr = System.err;
			System.setOut(new PrintStream(java.io.OutputStream.nullOutputStream()));
			System.setErr(new PrintStream(java.io.OutputStream.nullOutputStream()));
			try {
				app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
				shadowOf(mainLooper).idle();
			} finally {
				System.setOut(sysout);
				System.setErr(syserr);
			}
		}
	}

	private void gps(String[] w) throws InterruptedException {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		String a = arg(w, 1);
		if (a.equals("on") || a.equals("off")) {
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, a.equals("on"));
			return;
		}
		if (a.equals("sats")) {
			int n = Integer.parseInt(arg(w, 2));
			android.location.GnssStatus.Builder b = new android.location.GnssStatus.Builder();
			for (int i = 0; i < n; i++)
				b.addSatellite(android.location.GnssStatus.CONSTELLATION_GPS, i + 1, 15 + i * 7 % 40, 10 + i * 23 % 80,
						i * 360f / n, true, true, i < n * 2 / 3, false, 0, false, 0);
			shadowOf(lm).simulateGnssStatus(b.build());
			if (w.length > 3)
				shadowOf(lm).simulateGnssStatusFirstFix(Integer.parseInt(w[3]));
			return;
		}
		if (a.equals("lost")) {
			long end = System.currentTimeMillis() + 1000L * Integer.parseInt(arg(w, 2));
			while (System.currentTimeMillis() < end) {
				Thread.sleep(100);
				settle();
			}
			return;
		}
		if (a.equals("heading")) {
			android.hardware.SensorManager sm = (android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
			shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
					.setSensor(sm.getDefaultSensor(android.hardware.Sensor.TYPE_ORIENTATION))
					.setValues(new float[] { Float.parseFloat(arg(w, 2)), 0, 0 })
					.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
			return;
		}
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(Double.parseDouble(a));
		l.setLongitude(Double.parseDouble(arg(w, 2)));
		l.setAccuracy(w.length > 3 ? Float.parseFloat(w[3]) : 5f);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
	}

	private void scan(String[] w) {
		Intent data = new Intent();
		if (arg(w, 1).equals("cancel")) {
			answer("com.google.zxing.client.android.SCAN", Activity.RESULT_CANCELED, data);
			return;
		}
		data.putExtra("SCAN_RESULT", w[1]);
		data.putExtra("SCAN_RESULT_FORMAT", w.length > 2 ? w[2] : "CODE_128");
		answer("com.google.zxing.client.android.SCAN", Activity.RESULT_OK, data);
	}

	/** Another app answers the oldest pending request with this action. */
	private void answer(String action, int resultCode, Intent data) {
		for (Pending p : pending)
			if (action.equals(p.request.intent.getAction())) {
				pending.remove(p);
				if (!stack.contains(p.from))
					throw new ScriptError("the screen that asked for " + action + " is gone");
				shadowOf(p.from.activity()).callOnActivityResult(p.request.requestCode, resultCode, data);
				settle();
				return;
			}
		throw new ScriptError("nothing waits for " + action);
	}

	/** The user answers the permission dialog: Android keeps the answer and tells the screen that asked. */
	private void permission(boolean grant) {
		for (Pending p : pending)
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(p.request.intent.getAction())) {
				pending.remove(p);
				String[] names = p.request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
				int[] results = new int[names.length];
				Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
				if (grant)
					shadowOf(app).grantPermissions(names);
				else
					shadowOf(app).denyPermissions(names);
				Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
				for (int i = stack.size() - 1; i >= 0; i--) {
					ShadowActivity sa = shadowOf(stack.get(i).activity());
					if (sa.getLastRequestedPermission() != null
							&& sa.getLastRequestedPermission().requestCode == p.request.requestCode) {
						sa.internalCallDispatchActivityResult("@android:requestPermissions:", p.request.requestCode,
								Activity.RESULT_OK, data);
						break;
					}
				}
				settle();
				return;
			}
		throw new ScriptError("no permission request is open");
	}

	private void turn(boolean land) {
		RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
		if (stack.isEmpty())
			return;
		Screen s = top();
		s.ctl.configurationChange(new Configuration(app.getResources().getConfiguration()));
		settle();
	}

	// ------------------------------------------------------------------------------------------
	// Screens: start, stack, results

	private void start() throws Exception {
		started = true;
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(pkg);
		if (launch == null) {
			Intent q = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
			List<ResolveInfo> r = app.getPackageManager().queryIntentActivities(q, 0);
			if (r.isEmpty())
				throw new ScriptError("the manifest names no launcher activity");
			launch = q.setClassName(pkg, r.get(0).activityInfo.name);
		}
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		out.println("phone: launching " + launch.getComponent().getClassName());
		open(launch, -1);
		settle();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class
				.forName(intent.getComponent().getClassName());
		Screen below = stack.isEmpty() ? null : top();
		if (below != null && below.resumed) {
			below.ctl.pause();
			below.resumed = false;
		}
		Screen s = new Screen();
		s.requestCode = requestCode;
		s.ctl = Robolectric.buildActivity(cls, intent);
		stack.add(s);
		s.ctl.setup();
		s.resumed = true;
		if (below != null && !below.stopped) {
			below.ctl.stop();
			below.stopped = true;
		}
	}

	private Screen top() {
		if (stack.isEmpty())
			throw new ScriptError("no screen of the app is shown");
		return stack.get(stack.size() - 1);
	}

	/** Starts what the app asked for and closes the screens that finished. */
	private void pump() throws Exception {
		boolean again = true;
		while (again) {
			again = false;
			IntentForResult ifr;
			while ((ifr = shadowOf(app).getNextStartedActivityForResult()) != null) {
				again = true;
				Intent i = ifr.intent;
				ComponentName c = i.getComponent();
				if (c == null && i.getAction() == null)
					continue;
				if (c != null && c.getPackageName().equals(pkg)) {
					open(i, ifr.requestCode);
				} else {
					outside.add(describe(i) + (ifr.requestCode >= 0 ? " (for result " + ifr.requestCode + ")" : ""));
					if (ifr.requestCode >= 0) {
						Pending p = new Pending();
						p.request = ifr;
						p.from = stack.isEmpty() ? null : top();
						pending.add(p);
					}
				}
			}
			Intent si;
			while ((si = shadowOf(app).getNextStartedService()) != null) {
				again = true;
				startService(si);
			}
			while ((si = shadowOf(app).getNextStoppedService()) != null) {
				again = true;
				String name = si.getComponent() == null ? "" : si.getComponent().getClassName();
				ServiceController<? extends Service> sc = services.remove(name);
				if (sc != null) {
					sc.destroy();
					out.println("   (service stopped: " + shortName(name) + ")");
				}
			}
			for (String name : new ArrayList<>(services.keySet()))
				if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
					again = true;
					services.remove(name).destroy();
					out.println("   (service stopped itself: " + shortName(name) + ")");
				}
			for (int k = stack.size() - 1; k >= 0; k--) {
				Screen s = stack.get(k);
				if (s.activity().isFinishing()) {
					again = true;
					close(s);
					break;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent si) throws Exception {
		ComponentName c = si.getComponent();
		if (c == null || !c.getPackageName().equals(pkg)) {
			outside.add("service " + describe(si));
			return;
		}
		ServiceController<? extends Service> sc = services.get(c.getClassName());
		if (sc == null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(c.getClassName());
			sc = Robolectric.buildService(cls, si).create();
			services.put(c.getClassName(), sc);
			out.println("   (service started: " + shortName(c.getClassName()) + ")");
		}
		sc.withIntent(si).startCommand(0, 1);
	}

	/** A finished screen goes; the one below gets its result and comes back. */
	private void close(Screen s) {
		boolean wasTop = s == top();
		int resultCode = shadowOf(s.activity()).getResultCode();
		Intent data = shadowOf(s.activity()).getResultIntent();
		if (s.resumed)
			s.ctl.pause();
		if (!s.stopped)
			s.ctl.stop();
		s.ctl.destroy();
		s.resumed = false;
		s.stopped = true;
		stack.remove(s);
		if (!wasTop)
			return;
		if (stack.isEmpty()) {
			out.println("   (the app's last screen closed)");
			return;
		}
		Screen b = top();
		if (b.stopped) {
			b.ctl.restart();
			b.stopped = false;
		}
		if (s.requestCode >= 0)
			shadowOf(b.activity()).callOnActivityResult(s.requestCode, resultCode, data);
		b.ctl.resume().postResume().topActivityResumed(true);
		b.resumed = true;
	}

	private void home() {
		Screen s = top();
		if (s.resumed) {
			s.ctl.userLeaving().pause();
			s.resumed = false;
		}
		if (!s.stopped) {
			s.ctl.stop();
			s.stopped = true;
		}
		settle();
	}

	private void reopen() {
		Screen s = top();
		if (s.stopped) {
			s.ctl.restart();
			s.stopped = false;
		}
		if (!s.resumed) {
			s.ctl.resume().postResume().topActivityResumed(true);
			s.resumed = true;
		}
		settle();
	}

	private void back() {
		Dialog d = openDialog();
		if (d != null) {
			d.onBackPressed();
			settle();
			return;
		}
		Screen s = top();
		boolean own;
		try {
			own = s.activity().getClass().getMethod("onBackPressed").getDeclaringClass() != Activity.class;
		} catch (NoSuchMethodException e) {
			own = false;
		}
		if (stack.size() == 1 && !own) {
			// the launcher's root screen is not finished by back but goes to the background (Android 12+)
			out.println("   (back on the first screen: the app goes to the background)");
			home();
			return;
		}
		s.activity().onBackPressed();
		settle();
	}

	// ------------------------------------------------------------------------------------------
	// Time: the main thread's queue and the app's background threads

	/** Runs what is due on the main thread and waits for background work, then starts and closes screens. */
	void settle() {
		ShadowLooper sl = shadowOf(mainLooper);
		long deadline = System.currentTimeMillis() + settleMillis;
		int quiet = 0;
		while (true) {
			sl.idle();
			try {
				pump();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			List<String> busy = busyThreads();
			if (sl.isIdle() && busy.isEmpty()) {
				if (++quiet >= 3)
					break;
			} else
				quiet = 0;
			if (System.currentTimeMillis() > deadline) {
				out.println("   (still busy after " + settleMillis + " ms: " + (busy.isEmpty() ? "main thread" : busy)
						+ "; not waited for again)");
				stuck.addAll(busyThreadSet());
				break;
			}
			try {
				Thread.sleep(quiet > 0 ? 5 : 10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		crashLogs(false);
	}

	/** Lets ms milliseconds of phone time pass, running each task when its time comes. */
	private void waitFor(long ms) {
		ShadowLooper sl = shadowOf(mainLooper);
		long end = SystemClock.uptimeMillis() + ms;
		settle();
		while (true) {
			long now = SystemClock.uptimeMillis();
			if (now >= end)
				break;
			long next = sl.getNextScheduledTaskTime().toMillis();
			long to = next <= now || next > end ? end : next;
			sl.idleFor(Math.max(1, to - now), java.util.concurrent.TimeUnit.MILLISECONDS);
			settle();
		}
	}

	/** App threads that run now (not the server's, not those that were there before). */
	private List<String> busyThreads() {
		List<String> busy = new ArrayList<>();
		for (Thread t : busyThreadSet()) {
			String where = "";
			for (StackTraceElement f : t.getStackTrace())
				if (f.getClassName().startsWith("de.lanlavel.") || f.getClassName().startsWith("app.")) {
					where = " in " + shortName(f.getClassName()) + "." + f.getMethodName() + ":" + f.getLineNumber();
					break;
				}
			busy.add(t.getName() + where);
		}
		try {
			Field f = android.os.AsyncTask.class.getDeclaredField("THREAD_POOL_EXECUTOR");
			Object ex = f.get(null);
			if (ex instanceof ThreadPoolExecutor && !((ThreadPoolExecutor) ex).getQueue().isEmpty())
				busy.add("AsyncTask queue");
		} catch (Exception e) {
		}
		return busy;
	}

	private Set<Thread> busyThreadSet() {
		Set<Thread> busy = new HashSet<>();
		Thread me = Thread.currentThread();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			if (t == me || baseline.contains(t) || stuck.contains(t) || !t.isAlive()
					|| t.getName().startsWith("timeserver"))
				continue;
			// a thread works for the app while the app's code is on its stack (an idle AsyncTask
			// worker or a Timer waiting for its next run is not)
			boolean app = false;
			for (StackTraceElement f : e.getValue())
				if (f.getClassName().startsWith("de.lanlavel.") || f.getClassName().startsWith("app."))
					app = true;
			Thread.State st = t.getState();
			boolean running = st == Thread.State.RUNNABLE || st == Thread.State.BLOCKED;
			if (st == Thread.State.TIMED_WAITING)
				for (StackTraceElement f : e.getValue())
					if (f.getClassName().equals("java.lang.Thread") && f.getMethodName().startsWith("sleep"))
						running = true;
			if (app && running)
				busy.add(t);
		}
		return busy;
	}

	/** An exception on the main thread ends the app as on a phone: its handler runs, the process dies. */
	private void crash(Throwable e) {
		dead = true;
		Throwable t = e;
		while (t.getCause() != null && (t instanceof java.lang.reflect.InvocationTargetException
				|| t.getClass() == RuntimeException.class && t.getMessage() != null
						&& t.getMessage().startsWith(t.getCause().getClass().getName())))
			t = t.getCause();
		out.println("!! line " + lineNo + ": the app crashed: " + t);
		StackTraceElement[] st = t.getStackTrace();
		for (int i = 0; i < st.length && i < 8; i++)
			out.println("!!    at " + st[i]);
		for (Throwable c = t.getCause(); c != null && c != c.getCause(); c = c.getCause()) {
			out.println("!!  caused by " + c);
			StackTraceElement[] cs = c.getStackTrace();
			for (int i = 0; i < cs.length && i < 4; i++)
				out.println("!!    at " + cs[i]);
		}
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		if (h != null)
			try {
				h.uncaughtException(Thread.currentThread(), t);
			} catch (Throwable ignored) {
			}
		crashLogs(false);
	}

	/** Prints crash log files the app wrote since the last look. */
	private void crashLogs(boolean all) {
		File dir = new File(Environment.getExternalStorageDirectory(), "AC100");
		File[] fs = dir.listFiles();
		if (fs == null)
			return;
		Arrays.sort(fs);
		for (File f : fs)
			if (f.getName().startsWith("AC100stack_") && (crashLogsSeen.add(f.getName()) || all))
				out.println("   (crash log " + f.getAbsolutePath() + ")");
	}

	// ------------------------------------------------------------------------------------------
	// The user

	/** A view of the top screen (or of an open dialog) by R.id name, #number or visible text. */
	private View find(String token) {
		token = token.trim();
		if (token.isEmpty())
			throw new ScriptError("which view?");
		List<View> roots = roots();
		int id = 0;
		if (token.startsWith("#"))
			id = Integer.parseInt(token.substring(1));
		else if (token.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			id = app.getResources().getIdentifier(token, "id", pkg);
			if (id == 0)
				id = app.getResources().getIdentifier(token, "id", "android");
		}
		if (id != 0) {
			View hidden = null;
			for (View r : roots)
				for (View v : all(r))
					if (v.getId() == id) {
						if (v.isShown())
							return v;
						hidden = v;
					}
			if (hidden != null)
				throw new ScriptError(token + " is not visible");
		}
		View partial = null;
		for (View r : roots)
			for (View v : all(r))
				if (v instanceof TextView && v.isShown()) {
					String t = ((TextView) v).getText().toString().trim();
					if (t.equals(token))
						return v;
					if (partial == null && !t.isEmpty() && t.contains(token))
						partial = v;
				}
		if (partial != null)
			return partial;
		throw new ScriptError("no view " + token + " on " + shortName(top().activity().getClass().getName()));
	}

	/** The windows to look in: an open dialog first, then the top screen. */
	private List<View> roots() {
		List<View> r = new ArrayList<>();
		Dialog d = openDialog();
		if (d != null && d.getWindow() != null)
			r.add(d.getWindow().getDecorView());
		r.add(top().activity().getWindow().getDecorView());
		return r;
	}

	private static List<View> all(View root) {
		List<View> l = new ArrayList<>();
		collect(root, l);
		return l;
	}

	private static void collect(View v, List<View> l) {
		l.add(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				collect(g.getChildAt(i), l);
		}
	}

	/** The point of the view's centre in its window, and the window's root. */
	private float[] centre(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		return new float[] { loc[0] + v.getWidth() / 2f, loc[1] + v.getHeight() / 2f };
	}

	/** Sends a finger event to the window of the view, at window coordinates (falls back to the view). */
	private void touch(View v, long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		View root = v.getRootView();
		if (x >= 0 && y >= 0 && x < root.getWidth() && y < root.getHeight()) {
			root.dispatchTouchEvent(e);
		} else {
			int[] loc = new int[2];
			v.getLocationInWindow(loc);
			e.offsetLocation(-loc[0], -loc[1]);
			v.dispatchTouchEvent(e);
		}
		e.recycle();
	}

	private void tap(View v) {
		tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	/** Finger down and up at X Y of the view (view pixels). */
	private void tap(View v, float x, float y) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		float[] c = { loc[0] + x, loc[1] + y };
		long down = SystemClock.uptimeMillis();
		touch(v, down, MotionEvent.ACTION_DOWN, c[0], c[1]);
		shadowOf(mainLooper).idleFor(40, java.util.concurrent.TimeUnit.MILLISECONDS);
		touch(v, down, MotionEvent.ACTION_UP, c[0], c[1]);
		// a list row shows its press this long before its click runs
		waitFor(ViewConfiguration.getPressedStateDuration() + 10);
	}

	private void longPress(View v) {
		float[] c = centre(v);
		long down = SystemClock.uptimeMillis();
		touch(v, down, MotionEvent.ACTION_DOWN, c[0], c[1]);
		shadowOf(mainLooper).idleFor(ViewConfiguration.getLongPressTimeout() + 200,
				java.util.concurrent.TimeUnit.MILLISECONDS);
		touch(v, down, MotionEvent.ACTION_UP, c[0], c[1]);
		settle();
	}

	private void swipe(boolean left, View v) {
		if (v == null)
			v = top().activity().findViewById(android.R.id.content);
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		float y = loc[1] + v.getHeight() / 2f;
		float x0 = loc[0] + v.getWidth() * (left ? 0.8f : 0.2f);
		float x1 = loc[0] + v.getWidth() * (left ? 0.2f : 0.8f);
		long down = SystemClock.uptimeMillis();
		touch(v, down, MotionEvent.ACTION_DOWN, x0, y);
		for (int i = 1; i <= 5; i++) {
			shadowOf(mainLooper).idleFor(40, java.util.concurrent.TimeUnit.MILLISECONDS);
			touch(v, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y);
		}
		shadowOf(mainLooper).idleFor(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		touch(v, down, MotionEvent.ACTION_UP, x1, y);
		settle();
	}

	/** Sends a finger event with one or more fingers (x, y pairs in view pixels) to the view itself. */
	private void fingers(View v, long down, int action, float... xy) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[pp.length];
		for (int i = 0; i < pp.length; i++) {
			(pp[i] = new MotionEvent.PointerProperties()).id = i;
			(pc[i] = new MotionEvent.PointerCoords()).x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pp.length, pp, pc, 0, 0, 1, 1, 0,
				0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static final int SECOND = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

	/** The first finger rests at a fifth of the view's width, the second moves away (out) or closer (in). */
	private void pinch(View v, boolean out) {
		float x = v.getWidth() / 5f, y = v.getHeight() / 2f, s0 = out ? x : 3 * x, s1 = out ? 3 * x : x;
		long down = SystemClock.uptimeMillis();
		fingers(v, down, MotionEvent.ACTION_DOWN, x, y);
		shadowOf(mainLooper).idleFor(40, java.util.concurrent.TimeUnit.MILLISECONDS);
		fingers(v, down, MotionEvent.ACTION_POINTER_DOWN | SECOND, x, y, x + s0, y);
		for (int i = 1; i <= 5; i++) {
			shadowOf(mainLooper).idleFor(40, java.util.concurrent.TimeUnit.MILLISECONDS);
			fingers(v, down, MotionEvent.ACTION_MOVE, x, y, x + s0 + (s1 - s0) * i / 5, y);
		}
		shadowOf(mainLooper).idleFor(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		fingers(v, down, MotionEvent.ACTION_POINTER_UP | SECOND, x, y, x + s1, y);
		fingers(v, down, MotionEvent.ACTION_UP, x, y);
		settle();
	}

	/** The first finger rests on the view's centre while a second one taps quickly (50 ms) beside it. */
	private void tap2(View v) {
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		fingers(v, down, MotionEvent.ACTION_DOWN, x, y);
		shadowOf(mainLooper).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		fingers(v, down, MotionEvent.ACTION_POINTER_DOWN | SECOND, x, y, x + v.getWidth() / 4f, y);
		shadowOf(mainLooper).idleFor(50, java.util.concurrent.TimeUnit.MILLISECONDS);
		fingers(v, down, MotionEvent.ACTION_POINTER_UP | SECOND, x, y, x + v.getWidth() / 4f, y);
		shadowOf(mainLooper).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		fingers(v, down, MotionEvent.ACTION_UP, x, y);
		settle();
	}

	private void key(View v, int code) {
		long t = SystemClock.uptimeMillis();
		Activity a = top().activity();
		KeyEvent downEv = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0);
		KeyEvent upEv = new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0);
		if (a.getCurrentFocus() == v) {
			a.dispatchKeyEvent(downEv);
			a.dispatchKeyEvent(upEv);
		} else {
			v.dispatchKeyEvent(downEv);
			v.dispatchKeyEvent(upEv);
		}
		settle();
	}

	private void row(View v, int n, boolean longClick) {
		if (!(v instanceof AdapterView))
			throw new ScriptError("no list: " + idName(v));
		AdapterView<?> list = (AdapterView<?>) v;
		Adapter ad = list.getAdapter();
		if (ad == null || n < 0 || n >= ad.getCount())
			throw new ScriptError(idName(v) + " has " + (ad == null ? 0 : ad.getCount()) + " rows, no row " + n);
		View child = rowView(list, n);
		if (child == null && list instanceof ListView) {
			((ListView) list).setSelection(n);
			settle();
			child = rowView(list, n);
		}
		if (child != null) {
			if (longClick)
				longPress(child);
			else
				tap(child);
			return;
		}
		// not laid out: the row is clicked as the list would click it
		if (longClick) {
			AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
			if (l == null || !l.onItemLongClick(list, null, n, ad.getItemId(n)))
				list.showContextMenu();
		} else
			list.performItemClick(null, n, ad.getItemId(n));
		settle();
	}

	private static View rowView(AdapterView<?> list, int n) {
		int first = list.getFirstVisiblePosition();
		View c = list.getChildAt(n - first);
		return c != null && c.getHeight() > 0 ? c : null;
	}

	private void menu(String item) {
		Activity a = top().activity();
		Menu m = shadowOf(a).getOptionsMenu();
		if (m == null) {
			a.invalidateOptionsMenu();
			settle();
			m = shadowOf(a).getOptionsMenu();
		}
		if (m == null)
			throw new ScriptError(shortName(a.getClass().getName()) + " has no options menu");
		a.onPrepareOptionsMenu(m);
		if (item == null) {
			for (int i = 0; i < m.size(); i++) {
				MenuItem mi = m.getItem(i);
				if (mi.isVisible())
					out.println("   menu " + idName(mi.getItemId()) + ": \"" + mi.getTitle() + "\""
							+ (mi.isEnabled() ? "" : " (disabled)"));
			}
			return;
		}
		MenuItem found = null;
		int id = app.getResources().getIdentifier(item, "id", pkg);
		for (int i = 0; i < m.size(); i++) {
			MenuItem mi = m.getItem(i);
			if (mi.getItemId() == id || mi.getTitle() != null && mi.getTitle().toString().equals(item))
				found = mi;
		}
		if (found == null || !found.isVisible())
			throw new ScriptError("no menu item " + item);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, found);
		settle();
	}

	private Dialog openDialog() {
		List<Dialog> ds = ShadowDialog.getShownDialogs();
		for (int i = ds.size() - 1; i >= 0; i--)
			if (ds.get(i).isShowing())
				return ds.get(i);
		return null;
	}

	private void dialogChoose(String what, boolean contextMenu) {
		Dialog d = openDialog();
		if (d == null)
			throw new ScriptError(contextMenu ? "no context menu is open" : "no dialog is open");
		if (d instanceof AlertDialog && !contextMenu) {
			int which = what.equals("positive") ? DialogInterface.BUTTON_POSITIVE
					: what.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
							: what.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : 0;
			if (which != 0) {
				Button b = ((AlertDialog) d).getButton(which);
				if (b == null || !b.isShown())
					throw new ScriptError("the dialog has no " + what + " button");
				b.performClick();
				settle();
				return;
			}
		}
		for (View v : all(d.getWindow().getDecorView())) {
			if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().trim().equals(what)) {
				v.performClick();
				settle();
				return;
			}
			if (v instanceof AbsListView && v.isShown()) {
				AbsListView l = (AbsListView) v;
				for (int i = 0; i < l.getCount(); i++)
					if (rowText(l, i).equals(what)) {
						View child = rowView(l, i);
						l.performItemClick(child, i, l.getAdapter().getItemId(i));
						settle();
						return;
					}
			}
		}
		if (d instanceof AlertDialog) {
			CharSequence[] items = ((ShadowAlertDialog) Shadow.extract(d)).getItems();
			for (int i = 0; items != null && i < items.length; i++)
				if (items[i].toString().equals(what)) {
					((ShadowAlertDialog) Shadow.extract(d)).clickOnItem(i);
					settle();
					return;
				}
		}
		throw new ScriptError("the open " + (contextMenu ? "context menu" : "dialog") + " has no " + what);
	}

	/** The context menu open on the top screen (as a popup or a dialog), or null. */
	private Menu contextMenu() {
		if (stack.isEmpty())
			return null;
		Window w = top().activity().getWindow();
		try {
			Field helper = w.getClass().getDeclaredField("mContextMenuHelper");
			Field menu = w.getClass().getDeclaredField("mContextMenu");
			helper.setAccessible(true);
			menu.setAccessible(true);
			Object m = menu.get(w);
			return helper.get(w) != null && m instanceof Menu && ((Menu) m).hasVisibleItems() ? (Menu) m : null;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static String menuHeader(Menu m) {
		try {
			Object t = m.getClass().getMethod("getHeaderTitle").invoke(m);
			return t == null ? "" : t.toString();
		} catch (ReflectiveOperationException e) {
			return "";
		}
	}

	/** Chooses an item of the open context menu by its title, as a finger on it would. */
	private void context(String title) throws Exception {
		Menu m = contextMenu();
		if (m == null) {
			dialogChoose(title, true);
			return;
		}
		for (int i = 0; i < m.size(); i++) {
			MenuItem mi = m.getItem(i);
			if (mi.isVisible() && mi.getTitle() != null && mi.getTitle().toString().equals(title)) {
				m.getClass().getMethod("performItemAction", MenuItem.class, int.class).invoke(m, mi, 0);
				settle();
				return;
			}
		}
		throw new ScriptError("the context menu has no " + title);
	}

	private void dialogType(String text) {
		Dialog d = openDialog();
		if (d == null)
			throw new ScriptError("no dialog is open");
		for (View v : all(d.getWindow().getDecorView()))
			if (v instanceof EditText && v.isShown()) {
				v.requestFocus();
				((EditText) v).setText(text);
				((EditText) v).setSelection(((EditText) v).getText().length());
				settle();
				return;
			}
		throw new ScriptError("the open dialog has no text field");
	}

	// ------------------------------------------------------------------------------------------
	// Looking

	private void show() {
		out.println("---- screen (line " + lineNo + ")");
		if (stack.isEmpty()) {
			out.println("activity: none (the app shows no screen)");
		} else {
			Screen s = top();
			Activity a = s.activity();
			out.println("activity: " + a.getClass().getName() + (s.resumed ? "" : " (in the background)")
					+ "  title \"" + a.getTitle() + "\"");
			if (stack.size() > 1) {
				StringBuilder b = new StringBuilder();
				for (Screen x : stack)
					b.append(b.length() == 0 ? "" : " > ").append(shortName(x.activity().getClass().getName()));
				out.println("screens: " + b);
			}
			out.println("views:");
			printViews(a.getWindow().getDecorView(), "  ");
			StatusView sv = null;
			RueckmeldungView fb = null;
			for (View v : all(a.getWindow().getDecorView())) {
				if (v instanceof StatusView && sv == null)
					sv = (StatusView) v;
				if (v instanceof RueckmeldungView && fb == null)
					fb = (RueckmeldungView) v;
			}
			if (sv != null) {
				out.println("status panel" + (sv.isShown() ? "" : " (hidden)") + ": colour " + ShadowStatusView.color);
				for (String[] c : ShadowStatusView.cells)
					out.println("  " + c[1].trim() + ": " + c[0].trim());
			}
			if (fb != null)
				out.println("feedback: " + (fb.isShown() && fb.getText().length() > 0 ? "\"" + fb.getText() + "\"" : "(none)"));
			if (a.getClass().getSimpleName().equals("dmsl")) {
				out.println("report:");
				for (String l : ShadowTableRenderer.lines)
					out.println("  " + l);
			}
		}
		Menu cm = contextMenu();
		if (cm != null) {
			out.println("context menu: \"" + menuHeader(cm) + "\"");
			for (int i = 0; i < cm.size(); i++)
				if (cm.getItem(i).isVisible())
					out.println("  item \"" + cm.getItem(i).getTitle() + "\"");
		}
		Dialog d = openDialog();
		if (d != null) {
			CharSequence title = d instanceof AlertDialog ? ((ShadowAlertDialog) Shadow.extract(d)).getTitle()
					: ((ShadowDialog) Shadow.extract(d)).getTitle();
			out.println("dialog: " + d.getClass().getSimpleName() + " \"" + (title == null ? "" : title) + "\"");
			printViews(d.getWindow().getDecorView(), "  ");
		} else
			out.println("dialog: none");
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++)
			out.println("toast: \"" + toastText(toasts.get(toastsSeen)) + "\"");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (tts != ttsSeen) {
			ttsSeen = tts;
			spokenSeen = 0;
		}
		if (tts != null) {
			List<String> spoken = shadowOf(tts).getSpokenTextList();
			for (; spokenSeen < spoken.size(); spokenSeen++)
				out.println("spoken: \"" + spoken.get(spokenSeen) + "\"");
		}
		for (String o : outside)
			out.println("outside: " + o);
		outside.clear();
		for (Pending p : pending)
			out.println("waiting for: " + describe(p.request.intent));
		for (String s : services.keySet())
			out.println("service: " + shortName(s) + " running");
		out.println("----");
	}

	private void printViews(View v, String indent) {
		if (!v.isShown())
			return;
		String id = idName(v);
		if (v instanceof StatusView) {
			out.println(indent + id + ": status panel (below)");
			return;
		}
		if (v instanceof RueckmeldungView)
			return;
		if (v instanceof CompoundButton) {
			out.println(indent + id + ": " + (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + "\""
					+ ((CompoundButton) v).getText() + "\"");
			return;
		}
		if (v instanceof EditText) {
			EditText e = (EditText) v;
			out.println(indent + id + ": field \"" + e.getText() + "\""
					+ (e.getText().length() == 0 && e.getHint() != null ? " (hint \"" + e.getHint() + "\")" : "")
					+ (e.isFocused() ? " (focus)" : ""));
			return;
		}
		if (v instanceof Button) {
			out.println(indent + id + ": button \"" + ((Button) v).getText() + "\"" + (v.isEnabled() ? "" : " (disabled)"));
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() > 0 || v.getId() != View.NO_ID)
				out.println(indent + id + ": \"" + t + "\"");
			return;
		}
		if (v instanceof ImageView) {
			if (v.getId() != View.NO_ID)
				out.println(indent + id + ": image " + imageName((ImageView) v));
			return;
		}
		if (v instanceof WebView) {
			out.println(indent + id + ": web page " + shadowOf((WebView) v).getLastLoadedUrl());
			return;
		}
		if (v instanceof Spinner) {
			Object sel = ((Spinner) v).getSelectedItem();
			out.println(indent + id + ": choice \"" + (sel == null ? "" : sel) + "\"");
			return;
		}
		if (v instanceof AbsListView) {
			AbsListView l = (AbsListView) v;
			out.println(indent + id + ": list, " + l.getCount() + " rows");
			for (int i = 0; i < l.getCount() && i < 40; i++)
				out.println(indent + "  [" + i + "] " + rowText(l, i));
			return;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				printViews(g.getChildAt(i), indent);
			return;
		}
		if (v.getId() != View.NO_ID && v.getClass() != View.class && !(v instanceof android.widget.Space)
				|| v.getClass().getName().startsWith(pkg + "."))
			out.println(indent + id + ": " + v.getClass().getSimpleName());
	}

	/** The texts of a list row, shown or as the adapter makes it. */
	private static String rowText(AdapterView<?> l, int i) {
		View row = rowView(l, i);
		if (row == null)
			try {
				row = l.getAdapter().getView(i, null, l);
			} catch (Throwable e) {
				return String.valueOf(l.getAdapter().getItem(i));
			}
		StringBuilder b = new StringBuilder();
		for (View c : all(row)) {
			if (c.getVisibility() != View.VISIBLE)
				continue;
			if (c instanceof CompoundButton)
				b.append(b.length() == 0 ? "" : " | ").append(((CompoundButton) c).isChecked() ? "[x] " : "[ ] ")
						.append(((CompoundButton) c).getText());
			else if (c instanceof TextView && ((TextView) c).getText().length() > 0)
				b.append(b.length() == 0 ? "" : " | ").append(((TextView) c).getText());
		}
		return b.toString().trim();
	}

	private String idName(View v) {
		return v.getId() == View.NO_ID ? "-" : idName(v.getId());
	}

	private String idName(int id) {
		if ((id >>> 24) == 0)
			return "#" + id;
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return "#" + id;
		}
	}

	private String imageName(ImageView v) {
		try {
			Field f = ImageView.class.getDeclaredField("mResource");
			f.setAccessible(true);
			int r = f.getInt(v);
			if (r != 0)
				return "@drawable/" + app.getResources().getResourceEntryName(r);
		} catch (Exception e) {
		}
		return v.getDrawable() == null ? "(none)" : "(drawable)";
	}

	private static String toastText(Toast t) {
		try {
			Field f = Shadow.extract(t).getClass().getDeclaredField("text");
			f.setAccessible(true);
			Object s = f.get(Shadow.extract(t));
			if (s != null)
				return s.toString();
		} catch (Exception e) {
		}
		View v = t.getView();
		if (v != null)
			for (View c : all(v))
				if (c instanceof TextView)
					return ((TextView) c).getText().toString();
		return "";
	}

	private String describe(Intent i) {
		StringBuilder b = new StringBuilder();
		b.append(i.getAction() == null ? "(no action)" : i.getAction());
		if (i.getData() != null)
			b.append(' ').append(i.getData());
		if (i.getPackage() != null)
			b.append(" package ").append(i.getPackage());
		if (i.getComponent() != null)
			b.append(" component ").append(i.getComponent().flattenToShortString());
		Bundle e = i.getExtras();
		if (e != null && !e.isEmpty()) {
			b.append(" extras {");
			boolean first = true;
			for (String k : e.keySet()) {
				b.append(first ? "" : ", ").append(k).append('=')
						.append(e.get(k) instanceof Object[] ? Arrays.toString((Object[]) e.get(k)) : e.get(k));
				first = false;
			}
			b.append('}');
		}
		return b.toString();
	}

	private static String shortName(String cls) {
		return cls.substring(cls.lastIndexOf('.') + 1);
	}

	private void shot(String name) throws Exception {
		if (name.isEmpty())
			throw new ScriptError("shot FILE.png");
		File f = new File(name);
		if (!f.isAbsolute() && f.getParent() == null)
			f = new File(System.getProperty("phone.shots", "target/phone"), name);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		View decor = top().activity().getWindow().getDecorView();
		int w = decor.getWidth(), h = decor.getHeight();
		if (w == 0 || h == 0)
			throw new ScriptError("the screen has no size yet");
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		c.drawColor(Color.WHITE);
		decor.draw(c);
		for (View v : all(decor))
			if (v instanceof android.view.SurfaceView && v.isShown()) {
				Object sh = Shadow.extract(v);
				Bitmap sb = sh instanceof ShadowPhoneSurfaceView ? ((ShadowPhoneSurfaceView) sh).shown() : null;
				if (sb != null) {
					int[] loc = new int[2];
					v.getLocationInWindow(loc);
					c.drawBitmap(sb, loc[0], loc[1], null);
				}
			}
		Dialog d = openDialog();
		if (d != null && d.getWindow() != null) {
			View dv = d.getWindow().getDecorView();
			c.drawColor(0x99000000);
			c.save();
			c.translate(Math.max(0, (w - dv.getWidth()) / 2f), Math.max(0, (h - dv.getHeight()) / 2f));
			dv.draw(c);
			c.restore();
		}
		try (FileOutputStream fo = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, fo);
		}
		out.println("   (screenshot " + f.getPath() + ", " + w + "x" + h + ")");
	}

	private void files() {
		out.println("files of the app:");
		listFiles(app.getFilesDir(), "  ");
		crashLogs(true);
	}

	private void listFiles(File dir, String indent) {
		File[] fs = dir.listFiles();
		if (fs == null)
			return;
		Arrays.sort(fs);
		for (File f : fs) {
			out.println(indent + f.getName() + (f.isDirectory() ? "/" : "  " + f.length() + " bytes"));
			if (f.isDirectory())
				listFiles(f, indent + "  ");
		}
	}
}
