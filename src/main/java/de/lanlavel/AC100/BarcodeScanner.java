/*
 * Starts an external barcode scanner app through an intent and reads its result back. startScan
 * builds the scan intent and pins it to the scanner package when Intent.setPackage exists. It adds
 * an optional single-format filter chosen by the static formatId, then starts the intent for a
 * result. If no activity handles the intent, a dialog offers to open a market search for the
 * scanner. The calling activity passes its result into parseResult, which matches the same request
 * code.
 */
package de.lanlavel.AC100;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BarcodeScanner {
	/**
	 * This field is static, so each new BarcodeScanner overwrites the format that every instance
	 * uses when it calls startScan.
	 */
	static byte formatId;
	Activity activity;
	/**
	 * This is resolved once by reflection and stays null when Intent has no setPackage; in that
	 * case setZxingPackage does nothing.
	 */
	public static final Method setPackageMethod;
	static{
		Method method = null;
		try{
			Class[] paramTypes = { String.class} ;
			method = Intent.class.getMethod("setPackage", paramTypes);
		} catch (NoSuchMethodException nsme){
		}
		setPackageMethod = method;
	}
	public static final String[] FORMAT_NAMES = new String[] {
	    "AZTEC", // Aztec 2D barcode format.
	    "CODABAR", // CODABAR 1D format.
	    "CODE_39", // Code 39 1D format.
	    "CODE_93", // Code 93 1D format.
	    "CODE_128", // Code 128 1D format.
	    "DATA_MATRIX", // Data Matrix 2D barcode format.
	    "EAN_8", // EAN-8 1D format.
	    "EAN_13", // EAN-13 1D format.
	    "ITF", // ITF (Interleaved Two of Five) 1D format.
	    "PDF_417", // PDF417 format.
	    "QR_CODE", // QR Code 2D barcode format.
	    "RSS_14", // RSS 14
	    "RSS_EXPANDED", // RSS EXPANDED
	    "UPC_A", // UPC-A 1D format.
	    "UPC_E", // UPC-E 1D format.
	    "UPC_EAN_EXTENSION", // UPC/EAN extension format. Not a stand-alone format.
	  };
	
	BarcodeScanner(byte requestedFormatId, int minLength , String prompt, Activity activity) {
		formatId = requestedFormatId;
		this.activity = activity;
	}
	private static AlertDialog showInstallDialog(final Activity activity) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setTitle("Install Barcode Scanner?");
	    builder.setMessage("Der Barcode Leser ist nicht installiert, Jetzt installieren ?");
	    builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int i) {
	        Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        try {
	        	activity.startActivity(intent);
	        } catch (ActivityNotFoundException e) {
	      		Toast toast = Toast.makeText(AC100.appContext, "Market for Zxing installation not installed", Toast.LENGTH_LONG);
	    		toast.show();
	        }
	      }
	    });
	    builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int i) {}
	    });
	    return builder.show();
	}
	 /**
	  * Returns null for any other request code, so callers can tell a foreign result apart; a scan
	  * that did not return RESULT_OK gives a ScanResult with null contents.
	  */
	 public static ScanResult parseResult(int requestCode, int resultCode, Intent data) {
		 if (requestCode == 195543262) {
			 if (resultCode == Activity.RESULT_OK) {
				 String contents = data.getStringExtra("SCAN_RESULT");
				 String formatName = data.getStringExtra("SCAN_RESULT_FORMAT");
				 return new ScanResult(contents, formatName);
			 } 
			 return new ScanResult(null, null);
		 }
		 return null;
	 }
	 private static void setZxingPackage(Intent intent) { // calls Intent.setPackage via reflection
		    if (setPackageMethod != null) {
		      try {
		        setPackageMethod.invoke(intent, "com.google.zxing.client.android");
		      } catch ( InvocationTargetException ite) {
		    	  
		      } catch ( IllegalAccessException ite) {
		    	  
		      }
		    }
	}
	 public AlertDialog startScan() {
		 
		 Intent dIntent = new Intent("com.google.zxing.client.android.SCAN");
		 setZxingPackage(dIntent);
		 dIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 // Format ids index FORMAT_NAMES: a digit gives its own value, so '3' is index 3, CODE_93,
		 // and a letter counts from 'A' as 10, so 'A' is index 10, QR_CODE.
		 if (formatId != 'a') {// not all
			 int index;
			 if (formatId >= '0' && formatId <= '9') {
				 index = formatId & 0xf;
			 } else {
				 index = formatId - 'A' + 10;	 
			 }
			 // Indices at or past the 16 entries, such as those from lower-case letters other than
			 // 'a', add no SCAN_FORMATS extra, so no format filter is sent.
			 if (index < FORMAT_NAMES.length) {
				 dIntent.putExtra("SCAN_FORMATS",FORMAT_NAMES[index]);
			 }
		 }
		 try {
			 this.activity.startActivityForResult(dIntent, 195543262);
			 return null;
		 } catch (ActivityNotFoundException anfe) {
			 // startActivityForResult throws when no installed activity handles the intent; the
			 // returned dialog lets the user open the market search instead.
			 return showInstallDialog(this.activity);
		 }
	 }
 }
