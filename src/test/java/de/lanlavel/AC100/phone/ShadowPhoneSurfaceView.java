package de.lanlavel.AC100.phone;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The phone's drawing surface for a SurfaceView: lockCanvas gives none (null) before the surface is
 * created, then a canvas over a bitmap of the view's size (the display's while it has none), and
 * unlockCanvasAndPost shows it; a screenshot draws the last posted bitmap where the view is. As on a
 * phone, the holder's callbacks hear surfaceCreated and surfaceChanged once the attached view has
 * its size, and surfaceDestroyed when it leaves its window. Robolectric's own holder has no canvas
 * to give and calls no callback.
 */
@Implements(SurfaceView.class)
public class ShadowPhoneSurfaceView extends ShadowSurfaceView {

	@RealObject
	private SurfaceView real;

	private final PhoneHolder holder = new PhoneHolder();
	private volatile boolean created;

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** Attached to its window: the surface is made once the view has its size (created, changed). */
	@Override
	@Implementation
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		real.post(new Runnable() {
			int tries;

			@Override
			public void run() {
				if (created || !real.isAttachedToWindow())
					return;
				if (real.getWidth() <= 0 && tries++ < 20) {
					real.postDelayed(this, 20);
					return;
				}
				created = true;
				Rect r = holder.getSurfaceFrame();
				for (SurfaceHolder.Callback c : holder.callbacks)
					c.surfaceCreated(holder);
				for (SurfaceHolder.Callback c : holder.callbacks)
					c.surfaceChanged(holder, PixelFormat.RGBA_8888, r.width(), r.height());
			}
		});
	}

	/** Taken from its window: the surface goes (destroyed). */
	@Implementation
	protected void onDetachedFromWindow() {
		if (created) {
			created = false;
			for (SurfaceHolder.Callback c : holder.callbacks)
				c.surfaceDestroyed(holder);
		}
		reflector(SurfaceViewReflector.class, real).onDetachedFromWindow();
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		void onDetachedFromWindow();
	}

	/** The bitmap last posted to the screen, or null. */
	Bitmap shown() {
		return holder.shown;
	}

	final class PhoneHolder implements SurfaceHolder {
		private final Set<Callback> callbacks = new CopyOnWriteArraySet<>();
		private Bitmap drawing;
		volatile Bitmap shown;

		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public synchronized Canvas lockCanvas() {
			if (!created)
				return null;
			Rect r = getSurfaceFrame();
			if (drawing == null || drawing.getWidth() != r.width() || drawing.getHeight() != r.height())
				drawing = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			if (drawing != null)
				shown = drawing.copy(Bitmap.Config.ARGB_8888, false);
		}

		@Override
		public Rect getSurfaceFrame() {
			int w = real.getWidth(), h = real.getHeight();
			if (w <= 0 || h <= 0) {
				DisplayMetrics m = real.getContext().getResources().getDisplayMetrics();
				w = m.widthPixels;
				h = m.heightPixels;
			}
			return new Rect(0, 0, w, h);
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	}
}
