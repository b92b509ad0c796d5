/*
 * Draws a status strip of cells into an off-screen bitmap and shows a scrolled or zoomed window of
 * it. Each cell has a smaller value text above a larger label text. init sizes the text from the
 * display's physical density and creates a bitmap one row tall and four display widths wide. The
 * static clearCells paints the background and resets the layout cursor, then drawCell places cells
 * left to right. onTouchEvent turns drags into deltaX/deltaY and two-finger gestures into pinch
 * distances, and onDraw turns these into a clamped offset and scale. All drawing state is static,
 * so init must run before clearCells, and clearCells before drawCell.
 */
package de.lanlavel.AC100;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Status bar that draws label/value cells into an off-screen bitmap,
 * which can be scrolled and pinch-zoomed.
 */

public class StatusView extends TextView{

    /**
     * Colour for text, grid lines and the bottom border; the paints copy it in init, and
     * clearCells and drawCell read it each time they draw lines.
     */
    public static int textColor = Color.BLACK;
    
    public float valueTextSize;
    public float labelTextSize;
    
    private Bitmap bitmap;
    private static Canvas canvas;
    private static Context context;
    private static Paint valuePaint;
    private static Paint labelPaint;
    private static Paint linePaint;
    private static DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Value height plus label height; one cell takes exactly one row of this height.
     */
    private static int rowHeight;
    
	/**
	 * After init this is one row height, which is also the bitmap height.
	 */
	private static float screenHeight;
	/**
	 * After init this is four display widths; it is the bitmap width and the wrap limit in
	 * drawCell.
	 */
	private static float screenWidth;
	private float dpi;				//dots per inch
	private float widthMm;			//display width in mm
	private float pixelsPerMm;
	private Paint.FontMetrics fontMetrics;
	private static int labelHeight;
	private static int valueHeight;
	private static int valueDescent;
	private static int labelDescent;
	/**
	 * rowTop and cursorX form the layout cursor for the next cell; clearCells resets both to 0.
	 */
	private static int rowTop;
	private static int cursorX;
    private int lineCount = 0;
	/**
	 * 1 while a second pointer is down, which switches ACTION_MOVE from scrolling to pinch
	 * tracking.
	 */
	private int multiTouch;
	/**
	 * Set when the second finger lands; onDraw uses the ratio pinchDistance / lastPinchDistance as
	 * the zoom factor.
	 */
	private float pinchDistance;
	private float lastPinchDistance;
	private int offsetX;
	private int offsetY;
	private float lastX;
	private float lastY;
	private float deltaX;
	private float deltaY;
	private long lastTouchTime = 0;
    /**
     * Right edge of the widest drawn cell plus one; onDraw limits horizontal scrolling to this
     * instead of the full bitmap width.
     */
    private static float maxWidth = 0;
	
	
	/**
	 * Receives a message with arg1 = 3 on a short tap; setHandler must have been called before the
	 * first tap.
	 */
	static Handler handler;
	
	
	public static void setHandler(Handler h){
		handler = h;
	}
	
	
	
    public StatusView(Context context) {
        super(context);
       
        init(context);
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
       
        init(context);
    }
    
      
    /**
     * The colour argument indexes a six-entry table and is clamped to its last entry, so 9 picks
     * index 5. A colour whose HSV value is 0.95 or less is brightened by 1.3, capped at 1.0. low
     * is then 0.85 of that and bottom is 0.85 of low. Example: value 0.6 becomes 0.78, low is
     * 0.663 and bottom is 0.564.
     */
    public static void clearCells(int color){
    	int[] colors = {Color.BLACK,0xff3cde0c,0xfffd6666,0xff96f000,0xff95eca8,0xfff0dc32};
    	
    	Rect r = new Rect();
    	float[] hsv = new float[3];
    	color = colors[color<colors.length?color:colors.length-1];
    	
		r.left = 0;
		r.right = (int)screenWidth;
		// A new Rect starts with bottom 0, so this rectangle spans the bitmap from the top to its
		// full height.
		r.top = r.bottom;
		r.bottom = r.top + (int)screenHeight;
		float t = valueHeight - valueDescent;
		Color.colorToHSV(color,hsv); //rect:gradient
		boolean brighten = !(hsv[2] > 0.95);
		if (brighten){hsv[2] *= 1.3f; if (hsv[2] > 1.0f){hsv[2] = 1.0f;}
			color = Color.HSVToColor(hsv);
		}
		hsv[2] *= .85f;
		int low = Color.HSVToColor(hsv);
		hsv[2] *= .85f;
		int bottom = Color.HSVToColor(hsv);
		// The first pass fades from the top colour to low over the value text height; CLAMP keeps
		// the rest of the rectangle at low.
		linePaint.setShader(new LinearGradient(screenWidth/2,0,screenWidth/2, t,
											color,
											low,
								            Shader.TileMode.CLAMP)
				);
		linePaint.setColor(low);
		canvas.drawRect(r, linePaint);
		// The second pass covers the bottom t pixels, shading from bottom at the lower edge up to
		// low.
		r.top = r.bottom - (int)t;
		linePaint.setShader(new LinearGradient(screenWidth/2,r.bottom,screenWidth/2, r.top,
											bottom,
											low,
								            Shader.TileMode.CLAMP)
				);
		linePaint.setColor(low);
		canvas.drawRect(r, linePaint);
		linePaint.setShader(null);
		
		linePaint.setColor(textColor);
		linePaint.setStrokeWidth(1);
		canvas.drawLine(0, screenHeight-1, screenWidth, screenHeight-1, linePaint);
		// Resetting the cursor and maxWidth makes the next drawCell start at the top-left and
		// restarts the scroll limit.
		cursorX = 0;
		rowTop = 0;
		maxWidth = 0;
	}

    public static void drawCell(char align,String label, String value){
    	Rect r = new Rect();
    	// The cell is as wide as the wider of its two texts plus 6 px, which gives 3 px of padding
    	// on each side.
    	float width = labelPaint.measureText(label, 0, label.length());
    	float width2 = valuePaint.measureText(value, 0, value.length());
    	float cw = (width2 > width?width2:width) + 6;
    	
    	float hw = screenWidth;
    	int dx = (int)Math.round((double)cw); 
    	int hr = cursorX + dx;
    	// If the cell would pass the bitmap width, it wraps to x 0 one row lower. Example: width
    	// 4320, cursorX 4300, dx 50 gives 4350, so it wraps.
    	if ( hr  > hw){  //row full, next line
    		cursorX = 0;
    		rowTop += rowHeight;
    		canvas.drawLine(	cursorX,rowTop-1, hw,rowTop, linePaint);
    		
    	}
		r.left = cursorX;
		r.right = (int)cw;
		r.top = rowTop;
		r.bottom = r.top + rowHeight;
    	
    	
		linePaint.setColor(textColor );
		linePaint.setStrokeWidth(1);

		// The label baseline sits labelDescent above the cell bottom, and the value baseline a
		// full label height plus valueDescent above it. This stacks the value over the label.
		int labelY = r.bottom - labelDescent;
		int valueY = r.bottom - labelHeight - valueDescent;
		
		// 'r' anchors the text 3 px inside the right edge, 'c' at the cell centre and 'l' 3 px in
		// from the left. Any other character draws at cursorX with whatever alignment the previous
		// call left on the paints.
		int xPosText = cursorX;  //Alignment here
		switch (align){
		case 'r':
			labelPaint.setTextAlign(Paint.Align.RIGHT);
			valuePaint.setTextAlign(Paint.Align.RIGHT);
			xPosText = cursorX + dx - 3;
			break;
		case 'c':
			labelPaint.setTextAlign(Paint.Align.CENTER);
			valuePaint.setTextAlign(Paint.Align.CENTER);
			xPosText = cursorX + dx / 2;
			break;
		case 'l':
			labelPaint.setTextAlign(Paint.Align.LEFT);
			valuePaint.setTextAlign(Paint.Align.LEFT);
			xPosText = cursorX + 3;
			break;
		}
		
    	canvas.drawText(label, xPosText, labelY, labelPaint);
    	canvas.drawText(value, xPosText, valueY, valuePaint);
		
		// Advancing the cursor also raises maxWidth, so onDraw can scroll as far as the furthest
		// cell.
		cursorX += dx;
		int mw = cursorX;
		if (mw > StatusView.maxWidth){
			maxWidth = mw+1;
		}
	
		// Vertical separator at the cell's right edge.
		canvas.drawLine(	cursorX, r.bottom, cursorX, r.top, linePaint);
    }
    
    public void init(Context context){
    	StatusView.context = context;
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        
        dpi = metrics.densityDpi;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // pixelsPerMm works out to densityDpi / 25.4. At 320 dpi that is 12.6 px/mm, which gives
        // value text 2 × 12.6 = 25 px and label text 3.2 × 12.6 = 40 px after rounding.
        widthMm = 25.4f * screenWidth / dpi;
        pixelsPerMm = screenWidth / widthMm;
        
        valueTextSize = 2 * pixelsPerMm;
        labelTextSize = (float)3.2 * pixelsPerMm;      
        labelTextSize = Math.round(labelTextSize);
        valueTextSize = Math.round(valueTextSize);
    	
        labelPaint = new Paint();
        linePaint = new Paint();
        valuePaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setColor(textColor);
		labelPaint.setTextSize(labelTextSize);
		labelPaint.setLinearText(true);
		labelPaint.setSubpixelText(true);
		fontMetrics = labelPaint.getFontMetrics();
		// Font ascent is negative, so bottom minus ascent is the full line height of the paint.
		labelHeight = Math.round(fontMetrics.bottom - fontMetrics.ascent);
		labelDescent = Math.round(fontMetrics.bottom);
		
		
		valuePaint.setAntiAlias(true);
		valuePaint.setColor(textColor);
		valuePaint.setTextSize(valueTextSize); 
		valuePaint.setLinearText(true);
		valuePaint.setSubpixelText(true);
		fontMetrics = valuePaint.getFontMetrics();
		valueHeight = Math.round(fontMetrics.bottom - fontMetrics.ascent);
		valueDescent = Math.round(fontMetrics.bottom);
		
		rowHeight   = valueHeight + labelHeight;
		lineCount = 1;
		screenHeight = lineCount * rowHeight;
		maxWidth = 0;
		// adjust width
		screenWidth *= 4;
		// The view height is exactly one row.
		this.setHeight((int)screenHeight);
		
		bitmap = Bitmap.createBitmap((int)screenWidth, (int)screenHeight,Bitmap.Config.ARGB_8888 ); 
		// The static canvas draws into this instance's bitmap; a later instance's init replaces
		// it.
		canvas = new Canvas();
		canvas.setBitmap(bitmap);
		labelPaint.setColor(textColor);
		valuePaint.setColor(textColor);
		multiTouch = 0;
		// for click 'n hold
		setLongClickable(true);
		setClickable(true);
    }
    
    
    /**
     * Adds the pending deltas to the offsets and takes the scale s from the pinch ratio, falling
     * back to 1 outside 0.2 to 10. It then copies an s-times-view-sized bitmap region into the
     * view, so s > 1 shows more of the bitmap. Example: fingers starting 200 px apart and now 100
     * apart give s = 2, so a 720 px view shows 1440 bitmap pixels. The offsets are clamped so the
     * window stays within maxWidth and the bitmap height.
     */
    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        float viewHeight = this.getHeight();
        float viewWidth = this.getWidth();
        Rect srcRect ;
        if (bitmap == null){return;} 
        offsetX += deltaX;
        offsetY += deltaY;
       	float s = 1;
       	if (pinchDistance > 1 && lastPinchDistance > 1){
       		s = pinchDistance / lastPinchDistance;
       	}
       	if (s < 0.2f){s = 1;}
       	if (s > 10){s = 1;}
       	int msx = (int)(maxWidth - s*viewWidth); 
       	int msy = (int)(bitmap.getHeight() - s*viewHeight);
       	if (msx < 0){msx = 0;}
       	if (msy < 0){msy = 0;}
       	if (offsetX > msx){offsetX = msx;}
       	if (offsetY > msy){offsetY = msy;}
       	if (offsetX < 0){offsetX = 0;}
       	if (offsetY < 0){offsetY = 0;}
       	
       	if (s == 1){ 
       		srcRect = new Rect(offsetX, offsetY, (int)(offsetX + viewWidth),(int)(offsetY + viewHeight));
       	}else{
       		srcRect = new Rect(offsetX, offsetY, (int)(offsetX + s*viewWidth), (int)(offsetY + s*viewHeight));
       	}
       	RectF  dstRect = new RectF( 0, 0, viewWidth, viewHeight);
       	c.drawBitmap(bitmap, srcRect, dstRect, null);

        super.onDraw(c);
    }


    /**
     * Drag deltas are the last position minus the current one, so dragging left raises offsetX and
     * reveals cells further right. While two pointers are down, a move only updates
     * lastPinchDistance. A release under 150 ms counts as a tap and notifies the handler. Lifting
     * a finger within 100 ms of the second finger landing resets the zoom and scroll. The view
     * redraws only if a delta exceeds 1 px or the pinch distance changed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {

           int action = me.getAction();
           float x = me.getX();
           float y = me.getY();
           boolean handled = false;
           switch (action & MotionEvent.ACTION_MASK) {
           case MotionEvent.ACTION_DOWN : 
        	   multiTouch = 0;
        	   lastX = x;
        	   lastY = y;
        	   deltaX = deltaY = 0;
        	   handled = true;
        	   break;
           case MotionEvent.ACTION_MOVE:
        	  if (me.getPointerCount() == 1){ multiTouch = 0;}
        	  if (multiTouch == 0){
        	    deltaX = lastX - x;
        	    deltaY = lastY - y;
        	    lastX = x;
        	    lastY = y;
        	  }else{
               	   float aw = me.getX(1)  - x;
             	   float ah = me.getY(1)  - y;
             	   lastPinchDistance = (float) Math.sqrt(aw*aw + ah*ah);
        	  }
        	  handled = true;
        	  break;
           case MotionEvent.ACTION_UP:
        	   
        	   long dauer = me.getEventTime() - me.getDownTime();
        	   if (dauer< 150){
                 	Message msg = handler.obtainMessage();
                 	msg.arg1 = 3;
                 	msg.arg2 = 0;
                 	handler.sendMessage(msg);
        	   }
        	   else {
        		   deltaX = lastX - x;
            	   deltaY = lastY - y;
        	   }
        	   handled = true;
        	   break;
           case MotionEvent.ACTION_POINTER_UP:
        	   // quick second tap resets zoom and scroll
        	   if (me.getEventTime() - lastTouchTime < 100){
		              deltaX = deltaY = 0;
		              lastPinchDistance = 1;
		              pinchDistance = 1;
		    		  offsetX = 0;
		    		  offsetY = 0;
		    		  invalidate();
		    		  handled = true;
		             }
              break;
           case MotionEvent.ACTION_POINTER_DOWN:
        	   if (me.getPointerCount() != 1){
        		   lastTouchTime = me.getEventTime();
        		   multiTouch = 1;
        		   float aw = me.getX(1);
        		   float ah = me.getY(1);
        		   deltaX = deltaY = 0;
        		   aw = aw - x;
        		   ah = ah - y;
        		   pinchDistance = (float) Math.sqrt(aw*aw + ah*ah);
        		   lastPinchDistance = pinchDistance;
        	   }
       		   handled = true;
       		   break;
           }     
           if (Math.abs(deltaX) > 1||
        		Math.abs(deltaY) > 1||
        		pinchDistance != lastPinchDistance){
        	   invalidate();
        	   return true;
           }
           if (handled){
        	   return true;
           }
           return super.onTouchEvent(me);
       }
       
      
}
