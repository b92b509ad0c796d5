/*
 * Reads and writes one profile as a binary file in the app's internal profiles directory. The
 * layout, in order, is: type byte, interval byte, server string, port int, card char, colour-model
 * string, user string, entry count with entries, keyPageCount, tenant/company/site, three GPS
 * ints, speech int. load fills the public fields and falls back to per-type defaults when the file
 * is missing or too short. save writes the fields back in the same order. A constructor call must
 * come first, since it sets the static context and directory that both methods use.
 */
package de.lanlavel.AC100;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ProfileData {

	public  	String 	profileName;
	public  	byte 	profileType;
	public  	byte 	intervalSeconds;	// poll interval in seconds
	public  	String 	serverAddress;
	public  	int 	port;
	public  	char 	cardType;				// 'm' mac, otherwise sim
	public  	String 	colorModelName;
	public  	String 	userName;
	public  	int 	entryCount;			// number of entries
	public      String[] entries;
	public      int     keyPageCount;
	public      int     tenant;
	public      int     company;
	public      int     site;
	public      int     gpsInterval;
	public      int     gpsMode;
	public      int     gpsMinDistance;
	public      int     speechEnabled;
	
	public 		long	timeoutMillis;    	// intervalSeconds in milliseconds
	public 		long	feedbackDuration;
	
	private File profileFile;			
	
	static Context appContext;	
	static String  profilesDir;		
	
	/**
	 * Reads one signed length byte, then that many two-byte chars. A count of zero or below yields
	 * a single space, so an empty string written by writeString reads back as " ".
	 */
	private String readString(ByteBuffer buff) {
	      char[] s;
	      int count = buff.get();
	      if(count > 0) {
	 	  	s = new char[count];	
	          for(int j=0; j< count; j++)           
	              s[j] = buff.getChar();
	      }
	      else {
	    	s = new char[1];
	      	s[0] = 32;
	      }
	      return (String.copyValueOf(s));
	 }
	
	/**
	 * Writes the length as one byte, then each char as two bytes. For example, "ab" takes 1 + 2*2
	 * = 5 bytes.
	 */
	private void writeString(String s, ByteBuffer bb) {
		char[] sc = s.toCharArray();
		byte count = (byte) sc.length;
	      bb.put(count);
	      for(int j=0; j< count; j++)           
	          bb.putChar(sc[j]);
	}
	
	/**
	 * Sets the static appContext and profilesDir, which every instance shares, and creates the
	 * profiles folder if it is absent. An IOException leaves profilesDir as it was.
	 */
	public ProfileData(Context c) {
		appContext = c;
		try {
			profilesDir = appContext.getFilesDir().getCanonicalPath() + "/profiles";  //internal profiles			
			profileFile = new File(profilesDir);
			profileFile.mkdir();
		}
		catch(IOException e) {
			
		}
	}
	
public void load(String fName, byte aType) {
	boolean isError = false;
	
	String abs = profilesDir + "/" + fName;
	File f = new File(abs);
	ByteBuffer bb;
	int toRead = 0;
	FileInputStream fi;
	if(f.exists()) {
		bb = ByteBuffer.allocate((int)f.length());
		try {
			fi = new FileInputStream(abs);
			toRead = fi.read(bb.array());
			fi.close();
		}
		catch (IOException e) {
			isError = true;
		}
	} else {
		bb = null;
		isError = true;
	}

	// A missing file, a failed read, or a file of 0 or 1 bytes all take the default branch below.
	if(toRead <= 1) 
		isError = true;
	
	if(isError) {
		intervalSeconds = 10;
		cardType = 'm';
		colorModelName = "  ";		
		profileType = aType;
		// A new profile gets the defaults below, but GPS and speech stay off until Settings turns them on.
		keyPageCount = 1;
		gpsInterval = 120;
		gpsMode = 0;
		gpsMinDistance = 100;
		speechEnabled = 0;
		switch(profileType) {
		case 'f':
			serverAddress = "app.vendor.example";
			port = 40000;
			userName = "noname";
			break;
		case 's':
			serverAddress = "app.vendor.example";
			port = 40000;
			userName = "noname";
			break;
		case 'e':
			serverAddress = "www.vendor.example";
			port = 0;
			userName = "noname";
			break;
		}
	}
	 else {
		if(toRead > 0)
			profileType = bb.get();
		if(toRead > 1) {
			intervalSeconds = bb.get();	
			serverAddress = readString(bb);
			port = bb.getInt(); 
			cardType = bb.getChar();

		 colorModelName = readString(bb);
		 userName = readString(bb);
		 // Trailing sections are optional, and each is read only while bytes remain. Shorter files
		 // still load, and missing fields get defaults: keyPageCount 1, gpsInterval 120, gpsMode 1,
		 // gpsMinDistance 100, speechEnabled 1.
		 if(bb.position() < bb.limit()) {
 			 entryCount = bb.getInt();
 			 if(entryCount > 0) {
 				 entries = new String[entryCount];
 				 for(int i = 0; i<entryCount; i++)
 					 entries[i] = readString(bb);
 			 }
 		 }
 		 else
 			 entryCount = 0;
		 
		 if(bb.position() < bb.limit()) 
			 keyPageCount = bb.getInt();
		 else
			 keyPageCount = 1;
 		 // tenant, company and site
		 if(bb.position() < bb.limit()) {
			 tenant = bb.getInt();
			 company = bb.getInt();
			 site = bb.getInt();			 
		 }
		 else {
			 // Files that end before this section give tenant, company and site the value 0.
			 tenant = 0;
			 company = 0; 
			 site = 0;
		 }
		 // default values
		 if(bb.position() < bb.limit()) {
			 gpsInterval = bb.getInt();
			 gpsMode = bb.getInt();
			 gpsMinDistance = bb.getInt();
		 }
		 else {
			 gpsInterval = 120;
			 gpsMode = 1; 
			 gpsMinDistance = 100;
		 }
		 
		 if(bb.position() < bb.limit())
			 speechEnabled = bb.getInt();
		 else
			 speechEnabled = 1;
		}
	}
	
	// The interval is clamped to 5..20 seconds, so a stored 30 becomes 20 and a stored 2 becomes
	// 5. The default of 10 passes unchanged and gives timeoutMillis 10000.
	if(intervalSeconds > 20)
	    intervalSeconds = 20;
	if(intervalSeconds < 5)
		intervalSeconds = 5;
	
	// A Free profile without saved time types gets those Settings shows for it, sorted as it sorts them.
	if(profileType == 'f' && entryCount == 0) {
		entries = appContext.getResources().getStringArray(R.array.Zeitarten);
		Arrays.sort(entries);
		entryCount = entries.length;
	}

	timeoutMillis = intervalSeconds * 1000L;
	profileName = fName;
	// Every profile type other than 'e' ends with this fixed server and port. These replace both
	// the stored values and the switch defaults above.
	if(profileType != 'e') {
		serverAddress = "www.portal.example";
		port = 40000;
	}


}

public void save(String fName, byte aType) {
	String abs = profilesDir + "/" + fName;		
	// Each entry is given 256 bytes, which holds its length byte plus the up to 127 chars writeString writes.
	ByteBuffer bb = ByteBuffer.allocate(((serverAddress.length() + userName.length() + colorModelName.length()) * 2)+26 + entryCount * 128*2 + 15 + 12 + 4);
	bb.put(profileType);
	bb.put(intervalSeconds);
	writeString(serverAddress, bb); // - write 1 byte (length) then string
	bb.putInt(port);
	bb.putChar(cardType);
	writeString(colorModelName, bb);
	writeString(userName, bb);

	bb.putInt(entryCount);
	for(int i = 0; i<entryCount; i++)
		writeString(entries[i], bb);
	bb.putInt(keyPageCount);
	bb.putInt(tenant);
	bb.putInt(company);
	bb.putInt(site);
	bb.putInt(gpsInterval);
	bb.putInt(gpsMode);
	bb.putInt(gpsMinDistance);
	bb.putInt(speechEnabled);

	FileOutputStream fo;
	try {
		fo = new FileOutputStream(abs);
		// Only the bytes up to position() are written, not the spare capacity. An IOException is
		// swallowed, so the file may be missing or partial.
		fo.write(bb.array(), 0, bb.position());
		fo.close();
	}
	catch(IOException e) {

	}

}

}
