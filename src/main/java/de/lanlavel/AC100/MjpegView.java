/*
 * Shows MJPEG frames on a SurfaceView. setSource stores the stream and starts a DrawThread. While
 * running is true, that thread reads frames and, once surfaceChanged has set surfaceReady, draws
 * each one, sleeping 20 ms when nothing was drawn. drawFrame fits the frame to the view by
 * displayMode, then applies the pinch zoom and pan offsets that onTouchEvent updates, and draws a
 * text overlay with a frames-per-second count. The touch handler and the draw thread share these
 * fields; only the view size and the redraws synchronize on holder.
 */
package de.lanlavel.AC100;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * computeDestRect knows only these three modes; any other value gives a null destination
	 * rectangle.
	 */
	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_BEST_FIT = 4;
	public static final int SIZE_FULLSCREEN = 8;
	private MjpegInputStream source = null;
	private SurfaceHolder holder;
	private Context context;
	private DrawThread drawThread;
	private boolean overlayEnabled = false;
	private Paint overlayPaint;
	private int overlayTextColor;
	private int overlayBackgroundColor;
	/**
	 * Bit 1 puts the overlay at the top and bit 8 at the left. The default 3 places it top right.
	 */
	private int overlayPosition;
	private String overlayText = "Video Camera";
	private int displayMode;
	private boolean running = false;
	private boolean surfaceReady = false;
	private long lastFpsTime;
	private int frameCount = 0;
	private float lastTouchX;
	private float lastTouchY;
	private int offsetX;
	private int offsetY;
	private float deltaX;
	private float deltaY;
	private float zoom;
	private long touchDownTime = 0;
	private int multiTouch;
	private float pinchDistance; // Pinch distance for pintch zoom
	private float pinchBaseDistance ; // distance at begin of a pinch -action
	private int frameHeight;
	private int frameWidth;
	private int viewHeight;
	private int viewWidth;
	private Bitmap overlayBitmap = null;
	private Bitmap lastFrame = null;
	/**
	 * Fitted width divided by frame width, refreshed on each unpinched frame and used as the base
	 * for pinch zoom.
	 */
	private float fitScale; // Skalierung auf die Zielfläche


	public MjpegView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Makes a bitmap 4 px larger than the text bounds and fills it with the background colour. The
	 * text is drawn at x 1 with baseline -ascent so it starts at the top. The colour of the paint
	 * passed in is changed.
	 */
	private Bitmap renderText(Paint p, String text) {
		Rect bounds=new Rect();
		p.getTextBounds(text, 0, text.length(), bounds);
		int textWidth = bounds.width() + 4;
		int textHeight = bounds.height() + 4;
		final Bitmap bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		p.setColor(overlayBackgroundColor);
		c.drawRect(0, 0, textWidth, textHeight, p);
		p.setColor(overlayTextColor);
		c.drawText(text, 1, -p.ascent(), p);
		return bitmap;
	}

	/**
	 * Runs again on a tap restart. A fresh DrawThread is needed because a finished Thread cannot
	 * be started again. Before layout the view size is 0; surfaceChanged supplies the real size.
	 */
	private  void init(Context context) {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// The DrawThread constructor is what sets the holder field; the local holder here only
		// shadows it.
		drawThread = new DrawThread(holder, context);
		setFocusable(true);
		overlayPaint = new Paint();
		overlayPaint.setTextAlign(Paint.Align.LEFT);
		overlayPaint.setTextSize(18);
		overlayPaint.setTypeface(Typeface.DEFAULT_BOLD);
		overlayPaint.setTypeface(Typeface.SANS_SERIF);
		overlayPaint.setAntiAlias(true);
		overlayTextColor = 0xff0020ff;
		overlayBackgroundColor = 0x80d0e0ff;
		overlayPosition = 3;
		displayMode = MjpegView.SIZE_BEST_FIT;
		overlayEnabled = true;
		viewWidth = getWidth();
		viewHeight = getHeight();
		offsetY = 0;
		offsetX = 0;
		pinchBaseDistance = 0.0f;
		pinchDistance = 0.0f;
		deltaY = 0.0f;
		deltaX = 0.0f;
		lastTouchY = 0.0f;
		lastTouchX = 0.0f;
	}

	private void drawFrame(Bitmap framePicture, Canvas canvas) {
		PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
		Paint paint=new Paint();
		Rect destRec;
		lastFrame = framePicture;
		if (framePicture != null) {
			frameHeight=framePicture.getHeight();
			frameWidth=framePicture.getWidth();
			destRec=computeDestRect(frameWidth,frameHeight);
			canvas.drawColor(Color.BLACK);
			// With no pinch measured, zoom is the fit scale. During a pinch it is the distance
			// ratio times fitScale: base 200, current 300 and fitScale 0.5 give 0.75.
			if (pinchDistance <= 1f || pinchBaseDistance<=1f) {
				fitScale = (float) (destRec.right - destRec.left) / frameWidth;
				zoom = fitScale ;
			} else {
				zoom = pinchDistance / pinchBaseDistance * fitScale;
			}
			// A zoom outside 0.2 to 10 falls back to 1.
			if (zoom < 0.2f) 
				zoom = 1f;
			if (zoom > 10) 
				zoom = 1f;
			// Verschiebung auf den sichtbaren Bereich begrenzen
			int offsetXl = (int) ((frameWidth * zoom) / 2);
			int offsetYl = (int) ((frameHeight * zoom) / 2);
			// The offset is kept between -(viewWidth - half the scaled width) and half the scaled
			// width. Example: frame 640, zoom 0.5 and view 800 allow -640 to 160.
			if (offsetX > offsetXl) {
				offsetX = offsetXl;
			}
			if (offsetY > offsetYl) {
				offsetY = offsetYl;
			}
			if (offsetX < -(viewWidth - offsetXl)) {
				offsetX = -(viewWidth - offsetXl);
			}
			if (offsetY < -(viewHeight - offsetYl)) {
				offsetY = -(viewHeight - offsetYl);
			}

			// The target starts at minus the offset and has the zoomed size, so a positive offsetX
			// moves the image left.
			Rect sDestRec = zoom == 0 ? destRec : new Rect(-offsetX,
					-offsetY,
					(int) (zoom * frameWidth + (-offsetX)),
					(int) (zoom * frameHeight + (-offsetY))
					);
			canvas.drawBitmap(framePicture, null, sDestRec, paint);
		}
		if (overlayEnabled) {
			// While running, the text is rebuilt at most once per second, so frameCount is the
			// number of frames drawn in that second. When stopped, the "angehalten" text is
			// rebuilt on every call.
			if (System.currentTimeMillis() - lastFpsTime >= 1000 || !running || overlayBitmap == null) {	
				String text;
				paint.setXfermode(mode);
				if (!running)
					text = overlayText + " angehalten";
				else
					text = overlayText + " " + String.valueOf(frameCount) + " fps";
				
				frameCount = 0;
				lastFpsTime = System.currentTimeMillis();
				overlayBitmap = renderText(overlayPaint, text);
			}
			
			int y = (overlayPosition & 1) == 1 ? 0 : viewHeight - overlayBitmap.getHeight();
			int x = (overlayPosition & 8) == 8 ? 0 : viewWidth - overlayBitmap.getWidth();
			canvas.drawBitmap(overlayBitmap, x, y, null);
			paint.setXfermode(null);
			frameCount++;
		}
	}

	/**
	 * In BEST_FIT, a 640x480 frame in an 800x480 view first gets 800x600. That is too tall, so it
	 * becomes 640x480 centred at left 80, top 0.
	 */
	private Rect computeDestRect(int width,int height) 
	{
		Rect destRec = null;
		if (displayMode == SIZE_STANDARD) {
			int left = (viewWidth / 2) - (width / 2);
			int top = (viewHeight / 2) - (height / 2);
			destRec = new Rect(left, top, left + width, top + height);
		} else if (displayMode == SIZE_BEST_FIT) {
			float bitmapRatio = (float) width / height;
			int newWidth = viewWidth;
			int newHeight = (int) (newWidth / bitmapRatio);
			if (newHeight > viewHeight) {
				newHeight = viewHeight;
				newWidth = (int) (newHeight * bitmapRatio);
			}
			int left = (viewWidth / 2) - (newWidth / 2);
			int top = (viewHeight / 2) - (newHeight / 2);
			destRec = new Rect(left, top, left + newWidth, top + newHeight);
		} else if (displayMode == SIZE_FULLSCREEN) {
			destRec = new Rect(0, 0, viewWidth, viewHeight);
		}
		return destRec;
	}

	public class DrawThread extends Thread {

		public DrawThread(SurfaceHolder surfaceHolder, Context context) 
		{ 
			holder = surfaceHolder;
		}

		public void run() 
		{
			MjpegView.this.lastFpsTime = System.currentTimeMillis();
			Bitmap frame = null;
			while (running) { // Bilder lesen und zeichnen, bis gestoppt wird
				if (surfaceReady) {
					try {
						// An IOException is swallowed and frame keeps the previous pass's bitmap,
						// which is drawn again.
						frame = MjpegView.this.source.readFrame();
					} catch (IOException e) {}
					if (frame != null) {
						try {
							// lockCanvas returns null while the surface is unavailable. The loop
							// then continues without sleeping.
							Canvas c = MjpegView.this.holder.lockCanvas();
							if (c != null) {
								// Synchronizing on holder keeps setViewSize from changing the view
								// size in the middle of a draw.
								synchronized (MjpegView.this.holder) {
									MjpegView.this.drawFrame(frame, c);
									}
								MjpegView.this.holder.unlockCanvasAndPost(c);
							}
							continue; //dann gleich wieder weiter
						} catch (SurfaceHolder.BadSurfaceTypeException e) {
							continue;
						}
					}
				}
				try {
					/*kurz warten, wenn kein Bild gezeichnet wurde*/
					Thread.sleep(20);
				}// try
				catch (InterruptedException e) {
				}// catch
			}
			}
		}

	/**
	 * Starts drawThread at once, so call it only once per init; a second start on the same thread
	 * throws IllegalThreadStateException.
	 */
	public void setSource(MjpegInputStream source) 
	{
		this.source = source;
		start();
	}

	public void start() 
	{
		if (MjpegView.this.source != null) {
			MjpegView.this.running = true;
			drawThread.start();
		}
	}


	// Gesten werden ausgewertet.
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Raw screen coordinates drive panning; the pinch distance uses view-relative positions,
		// whose differences are the same.
		int action = event.getAction();
		float x = event.getRawX();
		float y = event.getRawY();
		switch (action & MotionEvent.ACTION_MASK) 
		{
		case MotionEvent.ACTION_DOWN:
			multiTouch = 0;
			lastTouchX = x;
			lastTouchY = y;
			deltaX = 0;
			deltaY = 0;
			break;
		case MotionEvent.ACTION_UP:
			long endTime = event.getEventTime();
			long duration = endTime - event.getDownTime();
			// A tap under 150 ms toggles playback: when stopped it re-inits and starts a new
			// thread, and when running it stops. A longer release outside a pinch adds the last
			// movement to the pan.
			if (duration < 150) {
				if(!this.running) {
					MjpegView.this.init(this.context);
					MjpegView.this.start();
				}
				else {
				 MjpegView.this.stop();
				}
}
			else if (multiTouch != 1) {
				deltaX = lastTouchX - x;
				deltaY = lastTouchY - y;
				offsetX += deltaX;
				offsetY += deltaY;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			long eventTime = event.getEventTime();
			long deltaTime = eventTime - touchDownTime;
			// Lifting the second finger within 150 ms of putting it down resets zoom and pan.
			// Zeroed pinch distances make drawFrame recompute the fit scale.
			if (deltaTime < 150) // kurzer Tipp mit zweitem Finger
            {
				 // Reset screen 
				deltaX = 0;
				deltaY = 0;
				pinchBaseDistance = 0;
				pinchDistance = 0;
				zoom = 1f;
				offsetX = 0;
				offsetY = 0;
			}
			
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// Stores the distance between the first two pointers as the pinch base, so zoom starts
			// at fitScale.
			if (event.getPointerCount() != 1) 
			{
				touchDownTime = event.getEventTime();
				// multiTouch 1 marks pinch mode until a move event reports a single finger.
				multiTouch = 1;
				float tx = event.getX(1);
				float ty = event.getY(1);
				deltaX = 0;
				deltaY = 0;
				tx = tx - event.getX();
				ty = ty - event.getY();
				pinchDistance = (float) Math.sqrt((tx * tx) + (ty * ty));
				pinchBaseDistance=pinchDistance;
			} 
			break;

		case MotionEvent.ACTION_MOVE:
			// Returning to one finger ends the pinch. In a pan, moving the finger right by 30
			// lowers offsetX by 30 and moves the image right.
			if (event.getPointerCount() == 1)
		    {
				multiTouch = 0;
			}
			if (multiTouch == 0)  // Move
            {
				deltaX = lastTouchX - x;
				deltaY = lastTouchY - y;
				lastTouchX = x; 
				lastTouchY = y;
				offsetX += deltaX;
				offsetY += deltaY;
			}
			else // Zoom: aktuellen Abstand der beiden Finger messen
			{
				float tx = event.getX(1);
				float ty = event.getY(1);
				tx = tx - event.getX();
				ty = ty - event.getY();
				pinchDistance = (float) Math.sqrt((tx * tx) + (ty * ty));
			}
			break;
		}
		// angehaltenes Bild nach der Geste neu zeichnen
		if (!running && lastFrame != null) {
			Canvas c = holder.lockCanvas();
			if (c != null) {
				synchronized (holder) {
					drawFrame(lastFrame, c);
					holder.unlockCanvasAndPost(c);
				}
			}
		}

		return true;
	}

	/**
	 * Blocks until the draw thread ends, retrying the join after interrupts. The thread sees
	 * running false only after its current readFrame returns.
	 */
	public void stop() {
		boolean retry = true;
		running = false;
		while (retry) {
			try {
				drawThread.join();
				retry = false;
			} catch (InterruptedException e) {
				}

		}

	}

	/**
	 * Only here is surfaceReady set, and only after the real size is stored; surfaceCreated clears
	 * it.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		setViewSize(width, height);
		surfaceReady = true;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = false;
	}

	/**
	 * Stops and joins the draw thread before the surface goes away.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		stop();
	}

	public void setViewSize(int width, int height) {
		synchronized (holder) {
			viewWidth = width;
			viewHeight = height;
		}
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public void setOverlayPosition(int position) {
		overlayPosition = position;
	}

	public void setOverlayBackgroundColor(int backgroundColor) {
		overlayBackgroundColor = backgroundColor;
	}

	public void setOverlayText(String text) {
		overlayText = text;
	}

	public void setOverlayTextColor(int overlayTextColor) {
		this.overlayTextColor = overlayTextColor;
	}

	public void setOverlayPaint(Paint overlayPaint) {
		this.overlayPaint = overlayPaint;
	}

}
