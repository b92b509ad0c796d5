/*
 * Checks that losing the network closes the server connection and that a resume logs in again.
 * GpsTest imports its static helpers startApp, settle, network and image. The field app is set in
 * startApp, so network() must not be called before startApp has run. network() changes the active
 * network and sends the connectivity broadcast, and settle() lets the app's reaction finish.
 */
package de.lanlavel.AC100;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;


/** The network watch closes the connection; the app logs in again on resume. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends StandInServer {
	/**
	 * Set by startApp and read by network(); it is null until startApp has run.
	 */
	static Context app;

	/** Runs what the app posted, waits for its background work */
	static void settle() {
		// Thirty rounds, each advancing the main looper by 10 ms and sleeping 20 ms, about 600 ms
		// in all, give background threads time to post their results.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	static void network(boolean up) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
		// The broadcast is what makes the app notice the change; setting the network info alone
		// does not.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
	}

	/** The app of Lena Lang's Free card (Wi-Fi MAC 00:11:22:33:44:55); it logs in */
	static ActivityController<AC100> startApp() {
		app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("00:11:22:33:44:55");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The network is up before the activity exists, so the activity's start logs in.
		network(true);
		ActivityController<AC100> c = Robolectric.buildActivity(AC100.class).setup();
		settle();
		return c;
	}

	static int image(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void lostNetworkClosesConnectionAndResumeLogsInAgain() {
		ActivityController<AC100> c = startApp();
		ImageView online = c.get().findViewById(R.id.online);
		assertEquals(2, BsmConnection.connectionState);
		assertEquals(R.drawable.connected256, image(online));

		network(false);
		assertEquals(0, BsmConnection.connectionState);
		View status = c.get().findViewById(R.id.status); // a tap: offline
		// A down and an up 50 ms apart make a tap on the status panel, which refreshes the icon to
		// offline.
		status.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		status.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
		settle();
		assertEquals(R.drawable.offline256, image(online));

		network(true);
		// The network coming back does not reconnect on its own; the state stays 0 until the
		// activity resumes.
		assertEquals(0, BsmConnection.connectionState);
		c.pause().stop().restart().start().resume();
		settle();
		assertEquals(2, BsmConnection.connectionState);
		assertEquals(R.drawable.connected256, image(online));
	}
}
