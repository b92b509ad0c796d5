/*
 * Shows a server-side report as drawn tables. onResume builds a full-screen BitmapPanView, opens a
 * progress dialog, allocates the buffers and starts fetchTask on a worker thread. fetchTask sends
 * the current request string through BsmConnection under its lock and, on success, calls
 * renderResponse. renderResponse reads the reply as a stream of one-byte tags with their fields
 * and draws pages on the view's surface. Errors are posted to the handler with arg1 99, and
 * finishWithMessage also closes the activity. State passes between the activity and the worker
 * through static fields.
 */
package de.lanlavel.AC100;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import app.codec.FormatUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class dmsl extends Activity {
		
	static  BitmapPanView drawView;
	private static String protocolId = "DMSL";
	private static ByteBuffer sendBuffer;
	private static ByteBuffer receiveBuffer;
	private static Charset charset;
	static Handler handler;
	static Context context;
	private Thread worker;
	public static ProgressDialog progressDialog;
	public static dmsl instance; 
	
	/**
	 * Runs on the worker thread; the connection lock is released before rendering, so drawing does
	 * not hold it.
	 */
	final Runnable fetchTask = new Runnable() {
		
		public void run() {
			byte rsltCode = 0;
			String message = null;
			// Only connectionState 2 counts as online; otherwise the user gets a message and
			// nothing is sent.
			if (BsmConnection.connectionState != 2) {
		        Message msg = dmsl.handler.obtainMessage();
				msg.arg1 = 99;	
				msg.obj = "Funktion ist nur online möglich";
		        dmsl.handler.sendMessage(msg);
				progressDialog.cancel();
				return;
			}
			BsmConnection.acquireLock();
			BsmConnection.messageType = 0;
			BsmConnection.messageSubType = 0;
			BsmConnection.bufferSize = 60000;
			BsmConnection.messageTag = protocolId;
				
			sendBuffer.clear();
			String requestString = AC100.getRequestString();
			int datalen = 0;
			if (requestString != null) { // send the current request string
				// ISO-8859-1 encodes one byte per character, so the string length equals the byte
				// count sent; strings over 256 characters overflow sendBuffer.
				datalen = requestString.length();
				sendBuffer.put(charset.encode(requestString));
			}
			BsmConnection.bodyLength = datalen;
			sendBuffer.flip();
			receiveBuffer.clear();
			
			try {
        		BsmConnection.exchange(sendBuffer,receiveBuffer);
            } catch (BsmConnection.BsmException e) {
            	rsltCode = 1;
            	message = "DMSL error " + BsmConnection.errorMessage;
            }
            // A reply with a non-zero replyCode carries its error text in the body.
            if (rsltCode == 0) {
            	receiveBuffer.flip();// ready to read response data
    			rsltCode = BsmConnection.replyCode;
    			if (rsltCode != 0) {
    				message = charset.decode(receiveBuffer).toString();
    			}
            }
			BsmConnection.releaseLock();
			if (rsltCode == 0) {
				renderResponse();
			} else {
				finishWithMessage(message);
			}
		}
	};
	private static void finishWithMessage(String message) {
        progressDialog.cancel();
        Message msg = dmsl.handler.obtainMessage();
		msg.arg1 = 99;
		msg.obj = message;
        dmsl.handler.sendMessage(msg);
        // Waits 100 ms after posting and then finishes; any Throwable from finish, including one
        // from a null instance, is ignored.
        FormatUtil.sleepMillis(100L);
        try {
			instance.finish();
		} catch (Throwable e) {
		}
	}
	
	// number of characters of a field that lie inside the received data
	private static int fieldLength(int offset, int length) {
		// Clamps a field to the bytes left before the limit and to zero: limit 100, offset 90 and
		// length 30 give 10, and a negative length, such as one read from a length byte above 127,
		// gives 0.
		return Math.max(0, Math.min(length, receiveBuffer.limit() - offset));
	}
	
	private Handler createHandler() {
		return ((AC100) AC100.appContext).getHandler();
	}
	public static void renderResponse() {
		
		TableRenderer tabRend = null;
		TableRenderer dataRend = null;
		SurfaceHolder holder = drawView.holder;
		Canvas canvas = null;
		// lockCanvas returns null while the surface cannot be locked, so this loop retries.
		while (canvas == null) {
			canvas = holder.lockCanvas(null);
			if (canvas == null) {
				FormatUtil.sleepMillis(10L);// wait for the canvas lock
			}
		}
		if (canvas != null) {	
			// Decoding consumes the buffer up to its limit; with ISO-8859-1 each byte becomes one
			// char, so a byte position is also an index into charBuffer's array.
			CharBuffer charBuffer = charset.decode(receiveBuffer);
			int tokenEnd = 0;
			int posEnd = receiveBuffer.limit();
			// Flipping after decoding keeps the old limit and rewinds to 0, so the tags can be
			// read again byte by byte.
			receiveBuffer.flip();
			int columns = 0;
			while (receiveBuffer.position() < posEnd){// cycle tokens
				byte msgToken = receiveBuffer.get();
		    	switch (msgToken) {
				// 'n' starts a table. It carries a column count, then for each column an
				// alignment, colour, flags and width byte and a 30-character title, then an
				// 80-character loading text. It creates the header renderer and the data renderer
				// that 'i' later uses.
				case 'n':
					columns = receiveBuffer.get();				
					tabRend = new TableRenderer(context,drawView,columns,'n');	
					dataRend = new TableRenderer(context,drawView,columns,'i');
					// Stops at the column count or at the shortest target array, whichever is
					// smaller.
					for (int i = 0; i < columns && i < TableRenderer.columnAlignments.length
							&& i < tabRend.cellColors.length && i < tabRend.cellFlags.length
							&& i < TableRenderer.columnWidths.length && i < TableRenderer.columnTitles.length; i++) {// cycle columns
						TableRenderer.columnAlignments[i] = receiveBuffer.get();
						tabRend.cellColors[i] = receiveBuffer.get();
						tabRend.cellFlags[i] = receiveBuffer.get();
						TableRenderer.columnWidths[i] = receiveBuffer.get();
						// extract column title 
						int titleLength = fieldLength(receiveBuffer.position(), 30);
						TableRenderer.columnTitles[i] = String.copyValueOf(charBuffer.array(),receiveBuffer.position(),titleLength).trim();
						tokenEnd = receiveBuffer.position() + titleLength;
						receiveBuffer.position(tokenEnd);
					}
					// extract waiting Text
					TableRenderer.loadingText = String.copyValueOf(charBuffer.array(),receiveBuffer.position(),fieldLength(receiveBuffer.position(), 80)).trim();
					tokenEnd = receiveBuffer.position() + fieldLength(receiveBuffer.position(), 80);
					receiveBuffer.position(tokenEnd);
					tabRend.beginPage(canvas);
					break;
				case 'K'://waiting row
					new TableRenderer(context,drawView,columns,'K').drawLoadingRow();
					break;
				// 's' carries a row count, then for each row a flags byte, a background byte and
				// two length-prefixed strings, subtitle then title, which are drawn as two-line
				// rows.
				case 's':
					columns = receiveBuffer.get();
					tabRend = new TableRenderer(context,drawView,columns,'s');
					for (int i = 0; i < columns && i < tabRend.rowFlags.length && i < tabRend.rowBackgrounds.length
							&& i < tabRend.rowSubtitles.length && i < tabRend.rowTitles.length; i++) {// cycle rows: flags, color, subtitle, title
						
						tabRend.rowFlags[i] = receiveBuffer.get();
						tabRend.rowBackgrounds[i] = receiveBuffer.get();
						// unpack subtitle
						int k = receiveBuffer.get(); // get Len
						k = fieldLength(receiveBuffer.position(), k);
						tabRend.rowSubtitles[i] = String.copyValueOf(charBuffer.array(),receiveBuffer.position(),k);
						tokenEnd = receiveBuffer.position() + k;
						receiveBuffer.position(tokenEnd);
		                // get Title	
						k = receiveBuffer.get(); // get Len
						k = fieldLength(receiveBuffer.position(), k);
						tabRend.rowTitles[i] = String.copyValueOf(charBuffer.array(),receiveBuffer.position(),k);
						tokenEnd = receiveBuffer.position() + k;
						receiveBuffer.position(tokenEnd);						
					}
					tabRend.drawTwoLineRows();
					break;
				case 'e':// error
					// Decoding takes everything that is left and moves the position to the limit,
					// so the loop ends after an error token.
					finishWithMessage(charset.decode(receiveBuffer).toString().trim());
					break;
				case 'T'://column header
					tabRend = new TableRenderer(context,drawView,columns,'T');
					tabRend.drawColumnHeader();
					if (canvas != null) { // none once the surface has gone
						drawView.onDraw(canvas); // draw current page
						holder.unlockCanvasAndPost(canvas);
					}
					FormatUtil.sleepMillis(20L);
					// After the finished page is posted, a new canvas is locked for the next page;
					// if it comes back null, the later null checks skip drawing.
					canvas = holder.lockCanvas(null);	
					break;			
				case 't'://title row
					tabRend = new TableRenderer(context,drawView,1,'t');
					tabRend.rowLabelColor = receiveBuffer.get();
					tabRend.rowBackgroundColor = receiveBuffer.get();
					
					// The length is a signed byte, so labels are at most 127 characters.
					byte k = receiveBuffer.get(); // get Len
					k = (byte) fieldLength(receiveBuffer.position(), k);
					tabRend.rowLabel = String.copyValueOf( charBuffer.array(),
						receiveBuffer.position(),
						k);
					tokenEnd = receiveBuffer.position() + k;
					receiveBuffer.position(tokenEnd);
					tabRend.drawTitleRow();
					break;
				// Needs a preceding 'n' token, which creates dataRend.
				case 'i':// data row
					byte rowColorIndex = receiveBuffer.get();
					columns = receiveBuffer.get();
					if (columns > TableRenderer.columnCount) { // prevent overflow
						columns = TableRenderer.columnCount;
					}	
					dataRend.rowColorIndex = rowColorIndex;
					for (int i = 0; i < columns; i++) {// cycle columns
						dataRend.cellColors[i] = receiveBuffer.get();
						dataRend.cellFlags[i] = receiveBuffer.get();
						// unpack cellText
						k = (byte) dataRend.cellFlags[i];
						k = (byte) fieldLength(receiveBuffer.position(), k);
						dataRend.cellTexts[i] = String.copyValueOf(charBuffer.array(),receiveBuffer.position(),k);
						tokenEnd = receiveBuffer.position() + k;
						receiveBuffer.position(tokenEnd);
					}
					if (!dataRend.drawDataRow()) {
						// Setting posEnd to 0 ends the token loop after this row when drawDataRow
						// returns false.
						posEnd = 0;
					}
					break;
				default:
					// An unknown tag is reported, and parsing goes on treating the next byte as a
					// tag.
					String message = "Illegal Tag in dmsl" + msgToken + " at pos:" + receiveBuffer.position();
			        Message msg = handler.obtainMessage();
					msg.arg1 = 99;	
					msg.obj = message;
			        handler.sendMessage(msg);
					break;
				}
			}
			if (canvas != null) {
				drawView.onDraw(canvas);// write out current page
			}
		}
		if (canvas != null) {
			holder.unlockCanvasAndPost(canvas);
		}
		progressDialog.cancel();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		worker = null;

    	LinearLayout.LayoutParams layoutParam =new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1);
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		drawView = new BitmapPanView(this, null);
		
		// createHandler casts appContext to AC100 and takes its handler.
		handler = createHandler();
		BitmapPanView.setHandler(handler);
		mainLayout.addView(drawView, layoutParam);
		
		setContentView(mainLayout);
        
        context = this;
		progressDialog = ProgressDialog.show(this, "ZMS Auswertung ",
				AC100.currentKeyMap.captions[AC100.currentRequestId].trim()+" wird geladen....", true, true);

		// Buffers are allocated before the worker starts, because fetchTask and renderResponse use
		// them; each resume replaces them.
		sendBuffer = ByteBuffer.allocate(256);
		receiveBuffer = ByteBuffer.allocate(60000);
		sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
		charset = Charset.forName("ISO-8859-1");
		worker = new Thread(fetchTask);
		if (worker != null) {
			worker.start();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		worker = null;
	}

	@Override
	public void onStop() {
		super.onStop();
		TableRenderer.recycleBitmap();
	} 
}
