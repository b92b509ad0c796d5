/*
 * Runs one request with a caller-given tag and text on a background thread and reports the outcome
 * to a Handler. The constructor starts the thread; it refuses when the connection is not logged
 * in, otherwise it sends the text under BsmConnection's lock. A successful reply's first byte
 * picks arg1: 'h' gives 5, 'p' gives 6 and anything else 99, with the rest of the reply, trimmed,
 * in obj. Exchange failures and nonzero reply codes are posted with arg1 99 and their text.
 */
package de.lanlavel.AC100;

import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class DmshWorker {

    private String tag;


    private ByteBuffer requestBuffer;
    private ByteBuffer replyBuffer;

    private Charset charset;
    
    private Handler handler;
    private String text;
    
    private Thread worker = null;
    
    public DmshWorker(Handler handler, String tag, String text) {
    	this.handler  = handler;
    	this.tag = tag ;
    	this.text = text;
    
        requestBuffer = ByteBuffer.allocate(256);
        replyBuffer = ByteBuffer.allocate(256);
        requestBuffer.order(ByteOrder.LITTLE_ENDIAN);
        charset = Charset.forName("ISO-8859-1");
        
        // task is already set here, because instance field initializers run before the constructor
        // body wherever they appear in the source.
        worker = new Thread(task);
        worker.start();
    }
    
    final Runnable task = new Runnable(){
    	@Override  
    	public void run(){


    		byte bsmResult=0;
    		String returnString;
    		int handlerMessageId = 99;

            // verify working online mode
            if (BsmConnection.connectionState != 2 ) {
                // Send reply for "status offline / no bsmd online"
                Message reply = handler.obtainMessage();
                // Posted without touching the connection when it is not in state 2.
                reply.arg1 = handlerMessageId;
                reply.obj = "Funktion ist nur online m\u00f6glich";                
	    		handler.sendMessage(reply);
            	return;            
        	}

    		BsmConnection.acquireLock();
    		
            BsmConnection.messageType = 0;
            BsmConnection.messageSubType = 0;
            BsmConnection.bufferSize = 256;
            BsmConnection.messageTag = tag;

            requestBuffer.clear();


            requestBuffer.put(charset.encode(text));
            // Character count equals byte count because ISO-8859-1 encodes each char as one byte.
            BsmConnection.bodyLength = text.length();
            requestBuffer.flip();

            replyBuffer.clear();
            try {
                BsmConnection.exchange(requestBuffer, replyBuffer);
                returnString = null;
			} catch (BsmConnection.BsmException e) {
				bsmResult = 1;
				returnString = "DMSH error " + BsmConnection.errorMessage;
			}
			
			BsmConnection.releaseLock();
			if (bsmResult == 0) {
				// exchange leaves position at the reply length; flipping makes the reply readable
				// from its first byte.
				replyBuffer.flip();
				// non-zero reply code: the reply holds the error text
				bsmResult = BsmConnection.replyCode;
				if (bsmResult != 0) {
					// Retrieve the reply String
					returnString = charset.decode(replyBuffer).toString();
				}
			}

        // bsmResult is 0 here only when the exchange succeeded and the reply code was 0; a nonzero
        // code's text was decoded above.
        if (bsmResult == 0) {
        	
        	bsmResult = replyBuffer.get();
        	
        	// the first byte selects the reply kind, the rest is text
        	returnString = charset.decode(replyBuffer).toString().trim();
                    
        	if (bsmResult == 'h') {
                // Send reply with string    
                Message reply = handler.obtainMessage();
                reply.arg1 = 5;
                reply.obj = returnString;                
                handler.sendMessage(reply);
                
            } else if (bsmResult == 'p') {
                // Send reply with string    
                Message reply = handler.obtainMessage();
                reply.arg1 = 6;
                reply.obj = returnString;
	    		handler.sendMessage(reply);

                           
            } else {
            // Send reply with string    
                Message reply = handler.obtainMessage();
                reply.arg1 = handlerMessageId;
                reply.obj = returnString;
	    		handler.sendMessage(reply);
            }
        } else {
            // Send reply with error string    
            Message reply = handler.obtainMessage();
            reply.arg1 = handlerMessageId;
            reply.obj = returnString;
    		handler.sendMessage(reply);
        }

    }};


}
