/*
 * Sends a booking text to the server as a fixed-layout record. When not connected, it appends the
 * same 256-byte record to the private file "offbuf" instead. sendOfflineBookings replays each
 * stored record through BsmConnection and deletes the file unless a send failed. Both paths share
 * static send and receive buffers and set the BsmConnection message fields before each exchange.
 * Results are reported through the status and message fields.
 */
package de.lanlavel.AC100;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public  class OfflineBooking {
	/**
	 * Static and reallocated by each constructor, so every instance uses the most recently
	 * allocated buffers.
	 */
	private static ByteBuffer sendBuffer;
	private static ByteBuffer receiveBuffer;
	private static Context context;
	private static String protocolId = "z004";
	private static Charset charset;
	public byte status;
 	public String message;
	public OfflineBooking(Context context) {
		OfflineBooking.context = context;
		sendBuffer = ByteBuffer.allocate(256);
		receiveBuffer = ByteBuffer.allocate(256);
		sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
		charset = Charset.forName("ISO-8859-1");
	}
	private int saveOfflineBuffer(){
        ContextWrapper contextWrapper = new ContextWrapper(context);
    	try {
    		FileOutputStream offBuffile = contextWrapper.openFileOutput("offbuf",Context.MODE_APPEND);
    		try {
    			// Writes the whole 256-byte backing array rather than stopping at the limit, so
    			// the file is a sequence of fixed 256-byte records.
    			offBuffile.write(sendBuffer.array());
    		} finally {
    			offBuffile.close();
    		}
    		status = '0';
			message = "Buchung offline gespeichert"; 
			
     	} catch (FileNotFoundException e) {
     		status = '2';
			message = protocolId +  " error offline Buffer not found " + e;
     	} catch (IOException e) {
     		status = '2';
			message = protocolId +  " error writing Offline Buffer " + e;
     	}   
     	// Always returns 0; success or failure shows only in status and message.
     	return 0;
    }
	/*
	* Resends the bookings stored offline; the buffer file is deleted unless a send failed.
	*/
	public int sendOfflineBookings(){
		boolean eof = false;// gets true at end of file or after a send error
        ContextWrapper contextWrapper = new ContextWrapper(context);
        int rc = 0;
        FileInputStream file;
    	try {
    		file = contextWrapper.openFileInput("offbuf");
    	} catch (FileNotFoundException e) {
    		return rc;
    	}
    	try {
	        while (! eof) {
	        	sendBuffer.clear(); 
	        	receiveBuffer.clear();
	    		if (file.read(sendBuffer.array())<=0){
	    			eof = true;
	    			continue;		    			
	    		}
				BsmConnection.messageType = 0;
				BsmConnection.messageSubType = 0;
				BsmConnection.bufferSize = 256;
				BsmConnection.messageTag = protocolId;
					
				short dataLength = sendBuffer.getShort(0); // booking datalen
				// Byte 8 is '0' when sendBooking writes the record, and it is set to '1' for a
				// resend.
				sendBuffer.put(8,(byte) '1');
				// The stored little-endian short counts the text after its first character; adding
				// the 28 header bytes gives the length to send, for example 4 + 28 = 32.
				dataLength += 28;
				sendBuffer.limit(dataLength);
				BsmConnection.bodyLength = dataLength;
				try {
					BsmConnection.exchange(sendBuffer,receiveBuffer);
				} catch (BsmConnection.BsmException e) {
    	    		status =  '2';
    				message = protocolId +  " offline Send error " + BsmConnection.errorMessage;
    	    		rc = 1;
    	    		eof = true;
				}
		    }
    	} catch (IOException e) {
    	}   
    	try {
    		file.close();
		} catch (IOException e) {
		}
		if (rc == 0) {
			contextWrapper.deleteFile("offbuf");
    	}
	   	return rc;
    }
	
	
	public int sendBooking(String bookingText,int keyIndex,byte[] idBytes) {
	
		char[] chars = bookingText.toCharArray();
		BsmConnection.messageType = 0;
		BsmConnection.messageSubType = 0;
		BsmConnection.bufferSize = 256;
		BsmConnection.messageTag = protocolId;
			
		sendBuffer.clear();
		// The first character goes into header byte 10, so only the rest counts: "K1234" gives 4
		// and a body of 32 bytes. Texts longer than 229 characters overflow the 256-byte buffer.
		short dataLength = (short) (bookingText.length()-1);
		sendBuffer.putShort(dataLength); // data len
		sendBuffer.putShort( (short) 0);
		sendBuffer.putShort( (short) 1);
		sendBuffer.put( (byte) 0);
		sendBuffer.put( (byte) 0);
		
		// Header layout: bytes 0 to 7 hold the length and fixed fields, byte 8 is '0', byte 9 a
		// space and byte 10 the first text character. Bytes 11 to 24 hold the 14-digit timestamp,
		// bytes 25 to 27 hold 3, 4 and 12, and the text starts at byte 28.
		sendBuffer.put( (byte) '0');
		sendBuffer.put( (byte) ' ');
		sendBuffer.put( (byte) chars[0]);
		
		Date now = new Date();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = dateFormatter.format(now);
		sendBuffer.put(charset.encode(timestamp));
		sendBuffer.put( (byte) 3);
		sendBuffer.put( (byte) 4);
		sendBuffer.put( (byte) 12);
		BsmConnection.bodyLength = dataLength + 28;
		sendBuffer.put(charset.encode(bookingText.substring(1)));
		sendBuffer.flip();

		// Booking text character j lands at byte 27 + j, so the 8 id bytes replace characters
		// keyIndex to keyIndex + 7. keyIndex + 8 must not exceed the text length, or put runs past
		// the limit set by flip.
		if (keyIndex >= 0){
			sendBuffer.position(keyIndex+27);
			sendBuffer.put(idBytes,0,8);
			sendBuffer.position(0);
		}
		receiveBuffer.clear(); 
		if (BsmConnection.connectionState == 2) {
			try {
				BsmConnection.exchange(sendBuffer,receiveBuffer);// online
			} catch (BsmConnection.BsmException e) {
				byte rsltCode = BsmConnection.replyCode;
				status = '2';
				message = protocolId +  " error " + BsmConnection.errorMessage;
				return rsltCode; 
			}
			
			receiveBuffer.flip();
			byte rsltCode = BsmConnection.replyCode;
			if (rsltCode != 0) {
				message = charset.decode(receiveBuffer).toString();
				status = '2';
				return rsltCode;
			}
			// On success, the first reply byte is the status and the rest decodes as the message.
			status = receiveBuffer.get();
			message = charset.decode(receiveBuffer).toString();
		} else {// offline save buffer
			saveOfflineBuffer();
		}
	    return 0; 
	}
	public boolean hasOfflineBuffer(){
	   	ContextWrapper contextWrapper = new ContextWrapper(context);
    	try {
    		FileInputStream file = contextWrapper.openFileInput("offbuf");
     		try {
				file.close();
    		} catch (IOException e) {}
	        return true;
    	} catch (FileNotFoundException e) {
    	}
    	return false;
	}
}
