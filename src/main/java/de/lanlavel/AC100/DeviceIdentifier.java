package de.lanlavel.AC100;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.math.BigInteger;

import androidx.core.content.ContextCompat;

/**
 * All fields are static, so every instance shares one id, and the last call to loadIdentifier sets
 * it for the whole process.
 */
public class DeviceIdentifier {
	/* Ermittelt eine 64-Bit Geräte-Id aus der Android ID ('a'), der WLAN MAC Adresse ('m') oder der IMEI ('s').
	 * Ist keine Quelle verfügbar, steht der Grund in statusMessage.*/
	public DeviceIdentifier(Context context)
	{
		// The context is static too, so each new instance replaces it for all callers.
		this.context=context;
	}

	private static Context context;
	public static long idValue;
	public static String hexId;
	public static byte[] idBytes=new byte[8];// Id als Bytes, höchstwertiges zuerst
    public static char[] idChars=new char[8]; // Id-Bytes als Zeichen
    public static String statusMessage=" ";
    

	public static String macAddress; // String für die Mac Adresse
	public static String imei; //String für die Imei Telefon Id
	public static String androidId;
	public  static boolean valid=false;
	
	public static void setIdentifier(long id)
	{	
		idValue=id; // Hier die Id speichern.
		hexId=Long.toHexString(idValue); //Hex Wert zur Anzeige
		long idl=idValue; // Hier eine Arbeitskopie anlegen, weil zerstort wird.
		// Stores the most significant byte first. For example, 0x0102030405060708 gives idBytes
		// 01,02,...,08. The char copy sign-extends, so byte 0x80 becomes char 0xFF80.
		for (int di=7;di>=0;di--)
		{
			idBytes[di]=(byte)idl; // niedrigstes Byte ablegen
			idChars[di]=(char)idBytes[di];
			idl >>=8;
		}
	}

	@SuppressLint("HardwareIds")
	@SuppressWarnings("deprecation")
	 public void loadIdentifier(char type) 
	 {
		// Cleared first so that every early return below leaves the id marked invalid.
		valid=false;
		WifiManager wifiMan = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE); //Manager holen
		WifiInfo wifiInf = wifiMan.getConnectionInfo(); //Connection Daten holen
		macAddress = wifiInf.getMacAddress(); //Wlan Mac Adresse abfragen
		
		TelephonyManager tel = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE); // SIM Card Manager holen
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) // IMEI nur unter API 26 abfragen
		{ 
			if (ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
			{
				imei = tel.getDeviceId(); //IMEI holen
			}
			else
			{
				Toast.makeText(this.context, "Berechtigung für SIM fehlt, wenn man die IMEI benutzen will muss die Berechtigung gewährt werden.", 
						Toast.LENGTH_LONG).show();
				imei = "0000000000000"; //wenn nicht vorhanden auf 0 setzen.
			}
		}
		else
		{
			imei = "0000000000000"; //ab API 26 immer auf 0 setzen
		}
		androidId = Secure.getString(this.context.getContentResolver(), Secure.ANDROID_ID);
		switch(type) 
		{ //Quelle der Id auswählen
			case 'a' : // Android ID
				if ( (macAddress == null) && (imei == null) && (androidId == null) ) // keine Quelle vorhanden
					androidId = "";
				if (androidId != null)
				{
					// The Android ID is read as hex. If it is longer than 64 bits, longValue keeps
					// only the low 64 bits.
					BigInteger bi=new BigInteger(androidId,16);
					long idv=bi.longValue();
					// Device type 115 forces the top bit, which makes the stored long negative.
					if (AC100.appState.profileType==115)idv=idv|0x8000000000000000l; // oberstes Bit setzen
					setIdentifier(idv); // und hier die Id speichern.
					if (idValue==0) // Sicherheitsabfrage das keine 0 Daten-Id dabei ist
						return;
					valid=true;
				}
				else
				{
					statusMessage="Keine Android ID vorhanden, bitte ein Google Account hinzufügen";// Umstellen auf Macadresse oder Sim
					return;
				}
				return; // alles so weit gut
			
			case 'm' : // MAC Adresse Konvertieren
				if ( (macAddress == null) && (imei == null) && (androidId == null) ) // keine Quelle vorhanden
					macAddress = "65:30:30:30:5F:5F:5F:5F:"; // Default-Id "e000____"
				if (macAddress != null)
				{
					StringBuffer tmc=new StringBuffer(macAddress);// Diese jetzt noch in Zahl konvertieren
					int fi=0;
					while (fi>=0) // ersetze solange, bis Doppelpunkt nicht mehr da:
					{
						fi=tmc.indexOf("\u003a");
						if (fi>=0)tmc.deleteCharAt(fi);
					} // while 
					long idv=0;
					try 
				    {
						// With the colons removed, a six-byte MAC gives a 48-bit value. For
						// example, 00:11:22:33:44:55 gives 0x001122334455. A parse failure leaves
						// idv at 0.
						idv=Long.parseLong(tmc.toString(),16);
					}// try
				    catch (NumberFormatException e)
				    {}//catch
					if (AC100.appState.profileType==115)idv=idv|0x8000000000000000l; // oberstes Bit setzen
					setIdentifier(idv); // und hier die Id speichern.
					if (idValue==0) // Sicherheitsabfrage
						return;
					valid=true;
					return;
				}
				else
				{
					statusMessage="Bitte Wifi Online schalten für MAC Adresse oder auf Sim umstellen";// Umstellen auf Macadresse oder Sim
					return;
				}
		
			case 's': //IMEI 
				if ( (macAddress == null) && (imei == null) && (androidId == null)) // keine Quelle vorhanden
					imei="0000000";
				if (imei != null){	
					// An IMEI is read as a decimal number, an id with other hex digits (a MEID) as
					// hex. The zero placeholders give 0 and fall into the type defaults below. A
					// type other than 101, 115 or 102 keeps 0 and is still marked valid.
					long idv=Long.parseLong(imei, imei.matches("[0-9]+") ? 10 : 16);
					if (idv==0l) // Leere Imei, Default abhaengig vom Typ setzen
					{
						if (AC100.appState.profileType==101)
						idv=Long.decode("0x653030305F5F5F5F");//e000____
						if (AC100.appState.profileType==115)
						idv=Long.decode("0x733030305F5F5F5F");//s000____;
						if (AC100.appState.profileType==102)
						idv=Long.decode("0x663030305F5F5F5F");//f000____;
					}
					else if (AC100.appState.profileType==115)idv=idv|0x8000000000000000l; // oberstes Bit setzen
					setIdentifier(idv); // Jetzt die Identifikationsnummer speichern
					valid=true;
					return;
				}
					statusMessage="Keine Simkarte vorhanden, auf MAC umstellen oder Simkarte einstecken";// Umstellen auf Macadresse oder Sim
					return;
			}	//switch(type) 
		}
}
