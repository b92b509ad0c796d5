/*
 * Reads an MJPEG stream part by part. readFrame scans header bytes into a 1000-byte buffer up to
 * an empty line and collects the digits after a "content-length:" header, matched letter by letter
 * in either case. It then reads exactly that many bytes and decodes them into a Bitmap. open wraps
 * the body of an HTTP GET in this stream. The header scan and the frame read share one buffer, so
 * calls on one instance must not overlap.
 */
package de.lanlavel.AC100;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MjpegInputStream extends DataInputStream {
	private final byte[] headerNameUpper = {'C','O','N','T','E','N','T','-','L','E','N','G','T','H',':'};
	private final byte[] headerNameLower = {'c','o','n','t','e','n','t','-','l','e','n','g','t','h',':'};
	private int contentLength = -1;
	private byte[] buffer=new byte[1000];
	
	public MjpegInputStream(InputStream in) { 
		// Buffers 65000 bytes of the underlying stream, so the single-byte header reads seldom
		// reach the network.
		super(new BufferedInputStream(in,1000*65)); 
	}
	
	/**
	 * Reads exactly length bytes in chunks of at most 1000 and throws EOFException if the stream
	 * ends first. Example: 2500 bytes take at least three reads, 1000, 1000 and 500.
	 */
	private byte[] readFrameData(int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
		int remaining = length;
		while (remaining > 0) {
			int count = read(buffer, 0, Math.min(buffer.length, remaining));
			if (count < 0) throw new EOFException();
			out.write(buffer, 0, count);
			remaining -= count;
		}
		return out.toByteArray();
	}
	
	/**
	 * Returns null when the URL is malformed, on a protocol error, or on an I/O error; otherwise
	 * it wraps the response body.
	 */
	public static MjpegInputStream open(String url) {
		HttpResponse res=null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			res = httpclient.execute(new HttpGet(URI.create(url)));
			return new MjpegInputStream(res.getEntity().getContent());
		} catch (IllegalArgumentException e) { 
			return null;
		} catch (ClientProtocolException e1) {
			return null;
		} catch (IOException e2) {
			return null;
		}
	}
	
	
	
	
	public Bitmap readFrame() throws IOException {
		// Reset so the digits of this part's header are accumulated from zero.
		contentLength = 0;
		//scan the header lines for the content length
		scan: while (true) {
			int i=0;
			int lineEnd=-1;
			int lineStart=0;
			while (true) {
				try {
					while (true) {
						int count=this.read(buffer, i, 1);
						if (count==1) {
							// A CR marks the line end just before it, so the parsed span excludes
							// CR LF. A line ended by a bare LF keeps lineEnd at -1 and is never
							// matched.
							if(buffer[i]==0xD){
								lineEnd=i-1;
							}
							if(buffer[i]==0xA){
								// an empty line ends the header
								if(lineEnd-lineStart+1==0 && i>1) break;
								// n reaches 15 only if the whole "content-length:" prefix matched,
								// with each position allowed in either case.
								int n=0;
								while (lineStart<=lineEnd && n<headerNameUpper.length
										&& (buffer[lineStart]==headerNameLower[n]
										|| buffer[lineStart]==headerNameUpper[n])){
									lineStart+=1;
									n+=1;
								}
								if(n==headerNameUpper.length){	
									// Digits are accumulated and other bytes skipped, so " 1234"
									// gives 1234. On overflow the length becomes -1, and the >=0
									// test then ignores the remaining digits.
									while(lineStart<=lineEnd){
										byte digit=buffer[lineStart];
										if(contentLength>=0 && digit>='0' && digit<='9'){
											int d=digit&0xf;
											if(contentLength>(Integer.MAX_VALUE-d)/10)contentLength=-1;
											else contentLength=contentLength*10+d;
										}
										lineStart+=1;
									}
								}
								lineStart=i+1;
								lineEnd=-1;
							}
							i+=count;
							// buffer full: scan again from the start of the buffer
							if(i>=buffer.length) continue scan;
							continue;
						}
						// A count of 0 reads again; -1, the end of the stream, leaves the loop.
						if(count<0) break;
					}
				} catch (IOException e) {
					// a failed read ends the header as the end of the stream does
				}
				
				if(contentLength>0) {
					byte[] frameData=readFrameData(contentLength);
					return BitmapFactory.decodeByteArray(frameData, 0, frameData.length);
				}
				// Null when the header held no usable length, also when the stream ended or failed.
				return null;
			}
		}
	}
	
	
}
