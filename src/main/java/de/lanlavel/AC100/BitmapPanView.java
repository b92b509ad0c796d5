/*
 * Shows a movable, zoomable window onto the table bitmap from TableRenderer, and turns a short tap
 * on a selectable row into an action. onTouchEvent only records scroll deltas, finger spans and
 * offsets in fields, then calls redraw, which locks the holder's canvas and runs onDraw. onDraw
 * applies the deltas, derives the zoom factor from the spans, clamps the offsets and scales the
 * chosen bitmap region onto the view. A tap maps screen coordinates back into bitmap coordinates
 * with the same zoom and offset, picks a row, and then either dials a number or posts a message to
 * the static handler and finishes dmsl.instance; setHandler must have been called before any tap
 * reaches the handler branch.
 */
package de.lanlavel.AC100;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class BitmapPanView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Top-left corner of the source window, in bitmap pixels, clamped on every draw.
     */
    private int offsetX, offsetY;
    /**
     * Finger movement since the previous move event, positive when the finger goes left or up, so
     * the content follows the finger.
     */
    private float scrollDx, scrollDy;
    /**
     * Finger distance at pinch start and now; a reset sets both to 1, which makes onDraw fall back
     * to zoom 1.
     */
    private float currentSpan, initialSpan;
    private float lastTouchX, lastTouchY;
    /**
     * Event time when the second finger went down, compared at pointer-up to detect a quick
     * second-finger tap.
     */
    private long lastPinchTime = 0;
    /**
     * Bitmap pixels per screen pixel; a value below 1 magnifies.
     */
    private float zoomScale = 1f;
    
    public SurfaceHolder holder;
    /**
     * Shared by every instance, receives the messages posted for tapped rows.
     */
    static Handler handler;
	
    public static void setHandler(Handler _handler) {
		handler = _handler;
	}
    /**
     * 1 while a pinch is running, 0 while panning; chooses the branch in ACTION_MOVE.
     */
    private int multiTouch;
	
	public BitmapPanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		holder = getHolder();
        holder.addCallback(this);

	}
    
    @Override
    public void onDraw(Canvas canvas){
    	super.onDraw(canvas);
        
        float dstHeight= getHeight();
        float dstWidth = getWidth();
        
        Bitmap bmp = TableRenderer.getBitmap();
        if (bmp == null) {
            return;
        }
        
        // The vertical scroll limit uses the renderer's cursor row rather than the bitmap height,
        // so panning stops at the last drawn content.
        int bmpHeight = TableRenderer.getCursorY();
        
        // Pending deltas from the last touch event are added on each draw.
        offsetX += scrollDx;
        offsetY += scrollDy;
        
        // Pinch zoom: ratio of the initial to the current finger distance
        if (initialSpan > 1f && currentSpan > 1f)
        {
        	zoomScale = initialSpan / currentSpan;
        }
        else
        {
        	zoomScale = 1.0f;
        }
        // Out-of-range ratios fall back to 1 rather than being clamped: spans 100 and 600 give
        // 0.167, which becomes 1.
        if (zoomScale < 0.2f)
        {
        	zoomScale = 1.0f;
        }
        if (zoomScale > 10)
        {
        	zoomScale = 1.0f;
        }
        
        // Example: bitmap width 1000, view width 400, zoom 0.5 gives a 200-pixel source width, so
        // offsetX can reach 800.
        int maxScrollX = (int) (bmp.getWidth() - dstWidth * zoomScale);
        int maxScrollY = (int) (bmpHeight - dstHeight * zoomScale);
        if (maxScrollX < 0) maxScrollX = 0;
        if (maxScrollY < 0) maxScrollY = 0;
        
        // The upper clamp runs before the lower one, so a bitmap smaller than the window ends with
        // offset 0.
        if (offsetX > maxScrollX) offsetX = maxScrollX;
        if (offsetY > maxScrollY) offsetY = maxScrollY;
        if (offsetX < 0) offsetX = 0;
        if (offsetY < 0) offsetY = 0;
        
        Rect src;
        if (zoomScale != 1.0f)
        {
        	// The source size is the view size times zoom, and drawBitmap stretches it over the
        	// whole view: zoom 0.5 on a 400×600 view takes a 200×300 region, shown at double size.
        	src = new Rect(offsetX, offsetY, (int) (offsetX + dstWidth * zoomScale), (int) (offsetY + zoomScale * dstHeight));
        }
        else
        {
        	src = new Rect(offsetX, offsetY, (int) (offsetX + dstWidth), (int) (offsetY + dstHeight));
        }
    	RectF dst = new RectF(0, 0, dstWidth, dstHeight);

        canvas.drawBitmap(bmp, src, dst, null);
    }

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits, so pointer-down and pointer-up events for any
        // finger match the cases.
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();
        
        boolean captured = false; 
        
        switch (action & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:
	        {
	        	// Zeroed deltas keep a fresh touch from scrolling on its own.
	        	multiTouch = 0;
	            lastTouchX = x;
	            lastTouchY = y;
	            scrollDx = 0;
	            scrollDy = 0;
	            captured = true;
	            break;
	        }
	        case MotionEvent.ACTION_MOVE:
	        {
	        	if (event.getPointerCount() == 1)
	        		multiTouch = 0;
	        	if (multiTouch == 0) {
	        		scrollDx = lastTouchX - x;
	        		scrollDy = lastTouchY - y;
	        		lastTouchX = x;
	        		lastTouchY = y;
	        	}
	        	else
	        	{
	        		// x and y belong to pointer 0, so this is the distance between the first two
	        		// fingers.
	        		float currentX = event.getX(1);
	        		float currentY = event.getY(1);
	        		float dx = currentX - x;
	        		float dy = currentY - y;	        			

	        		currentSpan = (float) Math.sqrt(dx*dx + dy*dy);
	        	}
	        	captured = true;
	            break;
	        }
	        case MotionEvent.ACTION_POINTER_DOWN: {
	        	if (event.getPointerCount() != 1) { 
	        		lastPinchTime = event.getEventTime();
	        		multiTouch = 1;
	        		float currentX = event.getX(1);
	        		float currentY = event.getY(1);
	        		float dx = currentX - x;
	        		float dy = currentY - y;
	        		// Zeroing the deltas stops the pinch from also scrolling, and equal spans
	        		// start the zoom ratio at 1.
	        		scrollDx = 0;
	        		scrollDy = 0;
	        		initialSpan = (float) Math.sqrt(dx*dx + dy*dy);
	        		currentSpan = initialSpan;
	        	}
	        	captured = true;
	        	break;
	        }
	        case MotionEvent.ACTION_POINTER_UP:
	        	// A quick tap with a second finger resets zoom and scroll position
	        	if (event.getEventTime() - lastPinchTime < 150)
	        	{
		        	scrollDx = 0;
		        	scrollDy = 0;
		        	currentSpan = 1.0f;
		        	initialSpan = 1.0f;
		        	zoomScale = 1.0f;
		        	offsetX = 0;
		        	offsetY = 0;
		        	redraw();
	
		            captured = true;
	        	}
	            break;
	
	        case MotionEvent.ACTION_UP:
	        {
        		// Touches shorter than 150 ms count as taps.
        		float clickDuration = event.getEventTime() - event.getDownTime(); 
        		if (clickDuration < 150) {
        				// Screen to bitmap: x 100, zoom 0.5 and offset 300 give 350.
        				float mx = x * zoomScale + offsetX;
        				float my = y * zoomScale + offsetY;
        				
        				if (	(TableRenderer.hasSelection == 1)&& (mx >= TableRenderer.focusLeft && 
        						mx <= TableRenderer.focusRight && my >= TableRenderer.selectionTop)) {
        					
        					// Example: my 250, selectionTop 100 and rowHeight 50 give row 3.
        					TableRenderer.selectedIndex = ((int) my - TableRenderer.selectionTop) / TableRenderer.rowHeight;
        					if (TableRenderer.selectedIndex < TableRenderer.selectedRowCount) {
        						
        						// Empty or blank row values make the tap do nothing.
        						if (TableRenderer.selectedValues[TableRenderer.selectedIndex] != null && TableRenderer.selectedValues[TableRenderer.selectedIndex].trim().length() !=0) {
                    				
        							// 'h', 'z', 'r' and 'd' all send arg1 9 with the kind in arg2,
        							// while 'k' sends arg1 4 without the kind. Any other kind does
        							// nothing.
        							switch (TableRenderer.selectionKind)
        							{
        								case 't': AC100.callNumber(TableRenderer.selectedValues[TableRenderer.selectedIndex]); break;
        								case 'h': {
        	        						Message message = handler.obtainMessage();
        			        				message.arg1 = 9 ;
        			        				message.arg2 = TableRenderer.selectionKind;
        			        				message.obj = TableRenderer.selectedValues[TableRenderer.selectedIndex];
        			        				handler.sendMessage(message);   
        			        				
        			        				dmsl.instance.finish();
        			        				break;
        								}
        								case 'z': 
        								case 'r':
        								case 'd': {
        	        						Message message = handler.obtainMessage();
        			        				message.arg1 = 9 ;
        			        				message.arg2 = TableRenderer.selectionKind;
        			        				message.obj = TableRenderer.selectedValues[TableRenderer.selectedIndex];
        			        				handler.sendMessage(message);   
        			        				
        			        				dmsl.instance.finish();
        			        				break;
        								}
        								case 'k': {
        	        						Message message = handler.obtainMessage();
        			        				message.arg1 = 4 ;
        			        				message.obj = TableRenderer.selectedValues[TableRenderer.selectedIndex];
        			        				handler.sendMessage(message);   
        			        				
        			        				dmsl.instance.finish();
        			        				break;
        								}
        							}
        						}
        			        }
        				} else {
        					// A tap outside the selectable column, above the first row, or with no
        					// selection closes dmsl.instance.
        					dmsl.instance.finish();
        				}
        		} else {
	        		// A longer press is treated as the end of a pan, using the last move position.
	        		scrollDx = lastTouchX - x;
	        		scrollDy = lastTouchY - y;
        		}
	        	captured = true;
	            break;
	        }
        }
        // Moves of one pixel or less, with no span change, do not redraw.
        if ((Math.abs(scrollDx) > 1)||(Math.abs(scrollDy) > 1)||(initialSpan != currentSpan)) {
	        redraw();
	    	return true;
        } 
        if (captured)
        	return captured;
        
        return super.onTouchEvent(event);
	}

	// A SurfaceView draws only through its holder.
	private void redraw() {
	        // lockCanvas returns null while the surface is not ready, and the draw is then
	        // skipped.
	        Canvas canvas = holder.lockCanvas();
	        if (canvas != null) {
		        synchronized (holder) {
		            onDraw(canvas);
		            holder.unlockCanvasAndPost(canvas);
		        }
	        }
	}
}
