/*
 * Tests the playVideo screen and the views it uses. press() sets AC100's request string and key
 * map as a pressed key-map button would, then builds playVideo, which shows an MjpegView for an
 * http camera URL and a VideoView for an rtsp URI. ShadowPhoneSurfaceView keeps the last bitmap
 * drawn to a SurfaceView; pixel() reads it by reflection and polls while idling the main looper,
 * since frames arrive from a background thread. MjpegInputStream framing and BitmapPanView panning
 * and reset are tested directly.
 */
package de.lanlavel.AC100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import app.weltaria.WeltaRia;
import de.lanlavel.AC100.phone.ShadowPhoneSurfaceView;

/** playVideo: MJPEG cameras (the camera stand-in of stubs/devices) and RTSP URIs. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends StandInServer {

	/** The key-map button in slot 3 with this URL and label, pressed. */
	private static ActivityController<playVideo> press(String url, String label) {
		AC100.requestString = url;
		AC100.currentKeyMap = new WeltaRia();
		// The label is padded with three spaces, and the request id must name the same slot, 3.
		AC100.currentKeyMap.labels[3] = label + "   ";
		AC100.currentRequestId = 3;
		return Robolectric.buildActivity(playVideo.class).setup();
	}

	/** The colour shown at x, y once the screen shows a frame that differs from not (waits up to 5 s). */
	private static int pixel(SurfaceView mv, int x, int y, Integer not) throws Exception {
		// shown() is private in the shadow, so it is reached by reflection.
		Method shown = ShadowPhoneSurfaceView.class.getDeclaredMethod("shown");
		shown.setAccessible(true);
		// 250 rounds of 20 ms give about 5 s; on timeout the method returns 0 or not itself, so
		// the caller sees no change.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Bitmap b = (Bitmap) shown.invoke(Shadow.extract(mv));
			if (b != null && (not == null || b.getPixel(x, y) != not))
				return b.getPixel(x, y);
			Thread.sleep(20);
		}
		return not == null ? 0 : not;
	}

	private static boolean running(MjpegView mv) throws Exception {
		// running is a private field of MjpegView, read by reflection.
		Field f = MjpegView.class.getDeclaredField("running");
		f.setAccessible(true);
		return f.getBoolean(mv);
	}

	private static MotionEvent touch(int action, long down, long time, float... xy) {
		// xy holds x, y pairs; pointer ids run 0 to n-1 in that order.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(down, time, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	@Config(shadows = ShadowPhoneSurfaceView.class)
	public void cameraFramesChangeTapStopsAndPlaysPinchZooms() throws Exception {
		ActivityController<playVideo> c = press("http://www.portal.example:40080/kamera.mjpg", "Hofkamera");
		// The MjpegView is the first child of the content view.
		MjpegView mv = (MjpegView) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
		Set<Integer> seen = new HashSet<>();
		// Reads one frame's colour, then waits for a frame of another colour, so two distinct
		// frames must be seen.
		int colour = pixel(mv, 5, 200, null);
		seen.add(colour);
		seen.add(pixel(mv, 5, 200, colour));
		assertEquals("two frames of the camera shown", 2, seen.size());

		// A tap (down and up 50 ms apart) stops the stream.
		mv.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0, 100, 100));
		mv.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 50, 100, 100));
		assertTrue(!running(mv));
		// the still frame is 240 px high; two fingers drawn from 100 to 200 px apart double it
		assertEquals(Color.BLACK, pixel(mv, 5, 300, null));
		// The second finger goes down 100 px from the first and moves to 200 px away; the frame is
		// scaled from 240 to 480 px, so y = 300 is no longer black.
		mv.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1000, 1000, 100, 100));
		mv.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 1000, 1010,
				100, 100, 200, 100));
		mv.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1000, 1300, 100, 100, 300, 100));
		assertNotEquals(Color.BLACK, pixel(mv, 5, 300, Color.BLACK));

		// A second tap resumes the stream; stop() ends it before the test returns.
		mv.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 2000, 2000, 100, 100));
		mv.onTouchEvent(touch(MotionEvent.ACTION_UP, 2000, 2050, 100, 100));
		assertTrue(running(mv));
		mv.stop();
	}

	@Test
	public void rtspUriGoesToVideoView() {
		ActivityController<playVideo> c = press("rtsp://www.portal.example:40554/lager", "Lager");
		VideoView v = c.get().findViewById(R.id.VideoView);
		assertEquals("rtsp://www.portal.example:40554/lager", shadowOf(v).getVideoURIString());
	}

	/** Frames are found by their Content-Length header, in any case; a part without one gives null, as does a broken connection. */
	@Test
	public void readFrameFindsFramesByContentLength() throws Exception {
		// An 8 x 4 JPEG is sent twice, once with "Content-Length" and once with "content-length";
		// a third part without a length must give null.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] f = jpeg.toByteArray();
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		s.write(("--b\r\nContent-Type: image/jpeg\r\nContent-Length: " + f.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		s.write(f);
		s.write(("\r\n--b\r\ncontent-length: " + f.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		s.write(f);
		s.write("\r\n--b\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(s.toByteArray()));
		Bitmap first = in.readFrame();
		assertNotNull(first);
		assertEquals(8, first.getWidth());
		assertNotNull(in.readFrame());
		assertNull(in.readFrame());
		int[] reads = { 0 };
		// The stream fails on every read; more than 100 reads raise an AssertionError, so
		// readFrame must give up after the failure instead of reading in a loop.
		assertNull(new MjpegInputStream(new InputStream() {
			@Override
			public int read() throws IOException {
				if (++reads[0] > 100)
					throw new AssertionError("read again after the connection broke");
				throw new IOException("Connection reset");
			}
		}).readFrame());
	}

	/** The report's view (dmsl): a drag pans it, a quick tap of a second finger shows the top left at once. */
	@Test
	@Config(shadows = ShadowPhoneSurfaceView.class)
	public void reportViewDrawsTheResetOfAQuickSecondTap() throws Exception {
		// A blue 1000 x 1000 page with a red 50 x 50 square at the top left: i % 50 and i / 50 run
		// over 0 to 49 for i below 2500.
		Bitmap page = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.BLUE);
		for (int i = 0; i < 2500; i++)
			page.setPixel(i % 50, i / 50, Color.RED);
		// Sets TableRenderer's private static page and cursorY by reflection; cursorY 1000 equals
		// the page height.
		for (Object[] f : new Object[][] { { "pageBitmap", page }, { "cursorY", 1000 } }) {
			Field field = TableRenderer.class.getDeclaredField((String) f[0]);
			field.setAccessible(true);
			field.set(null, f[1]);
		}
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		BitmapPanView v = new BitmapPanView(a, null);
		a.setContentView(v);
		// One second of looper time lets layout and the first draw run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A drag from 200,200 to 100,100 pans by 100 px, so the top-left pixel shows blue.
		v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0, 200, 200));
		v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200, 100, 100));
		assertEquals(Color.BLUE, pixel(v, 5, 5, null));
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The second finger goes down at 300 ms and up at 350 ms; this quick tap resets the view
		// to the top left, so red is shown again.
		v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 0, 300, 100, 100, 200, 100));
		v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 0, 350, 100, 100, 200, 100));
		assertEquals(Color.RED, pixel(v, 5, 5, null));
		// Frees the static page so it does not carry over into other tests.
		TableRenderer.recycleBitmap();
	}
}
