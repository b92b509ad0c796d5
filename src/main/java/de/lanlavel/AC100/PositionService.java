/*
 * Tracks the device position with the GPS provider, using the period and minimum distance from the
 * start intent, and sends each accepted position as a ParameterRecord through BsmConnection. When
 * sending is not possible, it keeps up to 50 records in a local buffer. A Timer runs PeriodTask
 * once per period; the task counts periods without fixes and, through the handler, asks for
 * location updates again. Updates arrive in onLocation, which collects fixes in a measuring window
 * and passes the most accurate one to recordFix. recordFix applies the distance rule, sends or
 * buffers the record and reports to the AC100 UI through the static uiHandler.
 */
package de.lanlavel.AC100;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.codec.FormatUtil;
import app.weltaria.ParameterRecord;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/* PositionService erfasst GPS Positionen im Intervall aus dem Extra "Timer"
 * und meldet sie an den Server; ohne Verbindung werden sie lokal gepuffert.
 */


public class PositionService extends Service{
    
    /**
     * startTracking puts a new Timer here each time, because a cancelled Timer cannot schedule
     * again.
     */
    private Timer timer = null;  
 
    private LocationManager locationManager;
    private LocationListener locationListener;
    private GpsStatusCallback gpsStatusCallback;
    /**
     * Counts timer ticks in a row without any fix; outside debug mode PeriodTask stops the service
     * once this passes 10.
     */
    private int noFixCycles=0;
    /**
     * The last fix that was actually stored; a new record's distance and heading are measured from
     * it, so small moves add up until they reach distanceIncrement.
     */
    private Location lastStoredFix=null;    
    private ParameterRecord positionRecord;
    /**
     * Offline buffer, null while nothing is buffered; addToBuffer holds it to at most 50 records.
     */
    private ArrayList<ParameterRecord>recordVector;
    /**
     * Static, so all instances of the service share it; addToBuffer and flushBuffer both move it.
     */
    private static int bufferIndex;
    
    
	

    private AC100 ac100;
    private String persnr;
    private static Handler uiHandler;    
    /**
     * Milliseconds between timer ticks, taken from the "Timer" extra; 60000 ms divides keeping
     * updates running from requesting them anew on each tick.
     */
    private long period;
    /**
     * Minimum distance in metres from lastStoredFix before a new record is stored.
     */
    private float distanceIncrement;
    /**
     * Fixes collected inside the current measuring window.
     */
    private ArrayList<Location> acceptableFixBuffer;
    /**
     * List shared with AC100 through getGpsSamples; each stored record adds one GpsSample to it.
     */
    private ArrayList<GpsSample> observations;
    /**
     * Earliest fix time that onLocation accepts into the window, in milliseconds like
     * Location.getTime.
     */
    private long farestFix;
    private long fixTimespan;
    private boolean firstFix=true;
    /**
     * Number of fixes that closes the window early, one per second of fixTimespan.
     */
    private int fixAcceptCount;
	private NetworkReceiver offlineMonitor;
	/**
	 * Records buffered in a row while the network was up but connection state 2 could not be
	 * reached; only the first of them raises an alert.
	 */
	private int offlineCount;
	/**
	 * 1 turns on debug mode: single-fix windows, a made-up accuracy for fixes without one, and no
	 * stop after missed fixes.
	 */
	int debugMode=0;
   
    
    
/**
 * uiHandler is static and comes from the running AC100 activity. All user messages go through it.
 */
@Override
	public void onCreate() {

		     positionRecord=new ParameterRecord();
	   	 	 // The cast needs AC100.appContext to hold the AC100 instance before this service is
	   	 	 // created.
	   	 	 ac100=(AC100) AC100.appContext;
		     uiHandler=ac100.getHandler();
		
	   	 	lastStoredFix=null;
	   	 	offlineMonitor=new NetworkReceiver(AC100.appContext, uiHandler);
	   	    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	   	 	locationListener= (new LocationListener()
	   	 		{public void onLocationChanged(Location loc){	
	   	 			// Each update goes to onLocation, which decides whether it is stored.
	   	 			onLocation(loc);	   	 							
	   			    }	
	   			
	   			 public void onProviderDisabled(String provider) {
		     			
	   				      // Losing the provider ends the service: the user is told, timer and
	   				      // updates stop, the GPS flags in AC100 are reset, and stopSelf leads to
	   				      // onDestroy.
	   				      Message message=uiHandler.obtainMessage();
		      			  message.arg1=11;
	  		              message.arg2=0;
			      		  message.obj="GPS wurde ausgeschaltet, Positions Service beendet"; 
			      		  uiHandler.sendMessage(message);
			      	      stopTracking();	
			      	      AC100.gpsActive=false;
			      	      AC100.gpsState=LocationProvider.OUT_OF_SERVICE;
			      	      PositionService.this.stopSelf();
					 }
	   			   
	   			
	   				public void onProviderEnabled(String provider) {
	   				}	   				 
	   				 
	   				@Override
	   				public void onStatusChanged(String provider, int status,Bundle extras) {
	   					// Copies the provider status into AC100.gpsState; any other status value
	   					// leaves it unchanged.
	   					switch(status) {
	   					case LocationProvider.AVAILABLE:AC100.gpsState=LocationProvider.AVAILABLE; break;
	   					case LocationProvider.TEMPORARILY_UNAVAILABLE:AC100.gpsState=LocationProvider.TEMPORARILY_UNAVAILABLE; break;
	   					case LocationProvider.OUT_OF_SERVICE:AC100.gpsState=LocationProvider.OUT_OF_SERVICE;  break;
	   					}
	   				// Only a refresh with no text is sent, and only while the GPS overlay is
	   				// hidden.
	   				if(!AC100.showGpsOverlay){	
	   					sendGpsMessage(null);		   					
	   					}
	   				}
	   				});
	   	  // Registered in onStartCommand and removed in onDestroy or when PeriodTask gives up.
	   	  gpsStatusCallback= new GpsStatusCallback() ;	
	   	 }

    
	/**
	 * Collects fixes in a measuring window and stores the most accurate one. The first fix of a
	 * window places it. With a period of 60000, fixTimespan is 20000 and farestFix moves 40000 ms
	 * past the first fix, so only the last 20 s count and at most 20 fixes are taken. With a
	 * period of 10000 the window runs 10000 ms from the first fix and closes after 10 fixes. Above
	 * 60000 it is the first 20000 ms.
	 */
	void onLocation(Location loc) {
	 
		// Tells PeriodTask that this period saw at least one fix.
		fixReceived=true;
		AC100.gpsState=LocationProvider.AVAILABLE;	
 		 
		 // The handler sets firstFix back to true on every timer tick, and so does startTracking,
		 // so the window is placed anew once per period.
		 if(firstFix)
		   {	   
			 acceptableFixBuffer=new ArrayList<Location>();   
			 farestFix=loc.getTime();
			 fixTimespan=20000;
			 if(period<=60000)
			   {if(period<fixTimespan)
			       fixTimespan=period;
			    else
			       farestFix+=period-fixTimespan;  //Messfenster an das Ende der Periode legen
			   }
  		   	fixAcceptCount=(int)fixTimespan/1000;
  		   	firstFix=false;
		 	   if(debugMode==1){  //sofortige Antwort im DEBUG Modus
		 		   fixAcceptCount=1;  //single fix
		 		   farestFix=loc.getTime();
		 		   }
  		 	}
		 
  		// Fixes older than farestFix are dropped without being kept.
  		if(loc.getTime()>=farestFix){
  		 acceptableFixBuffer.add(loc); 	
  		 Location acc=acceptableFixBuffer.get(0);  
  		 long span=loc.getTime()-acc.getTime(); //Zeitspanne seit dem ersten Fix im Puffer
  		 // The window closes when it holds fixAcceptCount fixes or when a fix comes more than
  		 // fixTimespan after the first one kept.
  		 if (acceptableFixBuffer.size()>=fixAcceptCount|| span>fixTimespan)
  		 { //genauesten Fix im Puffer auswaehlen
  			acc=acceptableFixBuffer.get(0);
  			  for (int i=1;i<acceptableFixBuffer.size();i++)
  		 	   {Location el=acceptableFixBuffer.get(i);
  				// Accuracy 0 counts as unknown and is never chosen over a known value; on a tie
  				// the later fix wins. Example: accuracies 12, 0, 8, 8 pick the last fix with 8.
  				if(el.getAccuracy()!=0)
  		 		{if(acc.getAccuracy()==0 || acc.getAccuracy()>=el.getAccuracy())
  		 	 		acc=el;
  		 	     }
  		 	   } 
  		 	recordFix(acc);
  		 	// Above 60000 ms, updates stop until the next tick asks for them again; otherwise they
  		 	// keep running and the next window starts with an empty buffer.
  		 	if(period>60000)
		 		 locationManager.removeUpdates(locationListener); //keine weiteren Updates anfordern
		 		else
		 		  acceptableFixBuffer=new ArrayList<Location>();
  		  	}
  		 	}  
     
	}
     /**
      * Builds a record from the chosen fix and stores it only when it lies at least
      * distanceIncrement from the last stored fix, or when it is the first. It then sends the
      * record, or buffers it when there is no network, no connection, or a failed exchange. A
      * stored record is also added to observations, becomes lastStoredFix and is reported to the
      * UI.
      */
     void recordFix(Location acc){



 		positionRecord=new ParameterRecord();  // each buffered record keeps its own values
 		positionRecord.personnelNumber=persnr;
	     long fixTime=acc.getTime();
	     positionRecord.fixMinutes=FormatUtil.millisToMinutes(fixTime);
	     positionRecord.fixMillis=(short)(fixTime%60000);
	      positionRecord.maxValue=0;

	     // In debug mode a fix without accuracy takes satelliteCount%5*50, and satelliteCount
	     // grows by one per stored record, so the values cycle 0, 50, 100, 150, 200.
	     if(acc.hasAccuracy())positionRecord.accuracy=acc.getAccuracy();
 	     else if(debugMode==0)positionRecord.accuracy=(float)-1.0;  //negativ=unbekannter Wert
 	       else
 	        positionRecord.accuracy=AC100.satelliteCount%5*50;
		    
		
		
	        positionRecord.latitude=acc.getLatitude();
	    
	     
	        positionRecord.longitude=acc.getLongitude();
	     
	        // Missing altitude and speed are both stored as 0.
	        if(acc.hasAltitude())positionRecord.altitude=acc.getAltitude();
			     else
			    	 positionRecord.altitude=0.0;
	     
	     
	        if(acc.hasSpeed())positionRecord.speed=acc.getSpeed();//Geschwindigkeit in m/s
	    	  else
	    		  positionRecord.speed=0;
		  
	        // The provider name goes into noteText, or a blank when it is null.
	        positionRecord.noteText=acc.getProvider();
	        if(  positionRecord.noteText==null){
	        	positionRecord.noteText=" ";}
		    
		    //Distanz und Richtung zum letzten gespeicherten Fix
		 	  if(lastStoredFix!=null){	
		 		 // distance holds the distance in meters to the last stored fix.
		 		 positionRecord.distance=lastStoredFix.distanceTo(acc);
		 		 // bearingTo gives -180 to 180 degrees; negative values are moved into 0 to 360,
		 		 // so -90 becomes 270.
		 		 positionRecord.headingValue=lastStoredFix.bearingTo(acc);
		 		 if(positionRecord.headingValue<0)
		 			 positionRecord.headingValue+=360;
		 	  	} 
		 	else{
		 		 positionRecord.distance=0;
		 		 positionRecord.headingValue=0;	
			   	}	
		  		   
		// Fixes closer than distanceIncrement are dropped and lastStoredFix stays, so distance
		// keeps counting from the last stored position. Example: with 50 m, two 30 m steps in a
		// straight line drop the first fix and store the second at 60 m.
		if(positionRecord.distance>=distanceIncrement ||  lastStoredFix==null){ 	
		 
		   // The debug accuracy above reads this counter.
		   AC100.satelliteCount++;
	
		    // With network available but connectionState not 2, sendZmsRequest connects
		    // again first. The alert appears only for the first such record, until a connected
		    // send resets offlineCount.
		    if(offlineMonitor.isConnected())
		    	{if(BsmConnection.connectionState!=2)
		    	   {offlineMonitor.sendZmsRequest();
		    	 
	 	    	    // Checked again because sendZmsRequest may have reached state 2.
	 	    	    if(BsmConnection.connectionState!=2) 
	 	    		  {offlineCount++;
	 	    		   addToBuffer(positionRecord);
	 	    		   if(offlineCount<=1)
		 	    	     sendAlert("Postion offline gespeichert");
		 	    	  }
		    	   }
		       
	 	    	if(BsmConnection.connectionState==2)
	 	    		{//erstmal Daten online ubertragen und bei Fehler lokal puffern
	    		// The lock is held only around this exchange; flushBuffer is called after the
	    		// release and takes the lock itself.
	    		BsmConnection.acquireLock();		        
					int statusCode=positionRecord.exchange(17,1);
			 		 BsmConnection.releaseLock();
			 		 if(statusCode!=0){
	 		       		//lokale sicherung der Position
			 	    	addToBuffer(positionRecord);
			 		     }
			 				
			 		 else{ //gepufferte Positionen senden
			 	    	// Buffered records are sent only after a successful live send.
			 	    	if(recordVector!=null)
			 	    		flushBuffer( );
			 			 }
			 		 // Reset after any attempt in state 2, so the next offline stretch alerts
			 		 // again.
			 		 offlineCount=0;
	 	        		}
	 	    	}
		    else
		    	addToBuffer(positionRecord);	

		   GpsSample  sample=new GpsSample();
		 	sample.latitude=positionRecord.latitude;
		 	sample.longitude=positionRecord.longitude;
		 	sample.accuracy=positionRecord.accuracy;
		 	sample.distance=positionRecord.distance; 
		 	observations.add(sample);
		      
		   	 ac100.postMessage(0);	
		   	 // Set only here, once the record has been stored.
		   	 lastStoredFix=acc;
	 
			 sendStatusMessage("Position gespeichert, Genauigkeit " +FormatUtil.formatFloat(positionRecord.accuracy,0)+" Meter");	
	}
     }
     
/**
 * Maps GPS engine events to gpsState and a display text. The text is sent only while the GPS
 * overlay is hidden. The GnssStatus callbacks hand on to the GpsStatus events, whose listener
 * apps targeting SDK 31 and later may no longer register.
 */
private class GpsStatusCallback extends GnssStatus.Callback
     {
			@Override
			public void onStarted() {onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);}
			@Override
			public void onStopped() {onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);}
			@Override
			public void onFirstFix(int ttffMillis) {
				AC100.timeToFirstFix=ttffMillis;
				onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
			}
			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				AC100.gpsStatus=status;
				onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}

			/**
			 * Sets gpsState for the event and picks the text. SATELLITE_STATUS gives a text only
			 * when it moves the state away from OUT_OF_SERVICE; otherwise gpsmsg stays null.
			 */
			public void onGpsStatusChanged(int event) {
			String gpsmsg=null;
			switch (event) {
			   
			    /* Das GPS wurde gestartet */
			    case GpsStatus.GPS_EVENT_STARTED:
			    	AC100.gpsState=LocationProvider.TEMPORARILY_UNAVAILABLE;
			    	gpsmsg="GPS ist gestartet";
			    	break;
			    	

			    	
			    /* Das GPS wurde gestoppt */
			  
			    case GpsStatus.GPS_EVENT_STOPPED:
			    	AC100.gpsState=LocationProvider.OUT_OF_SERVICE;
					// For periods up to 60000 ms the timer never requests updates again, so a
					// stopped engine is restarted through the handler: HNDL_RESTART_UPDATES
					// removes and then requests updates.
					if(period<=60000)
				    	 {Message message=handler.obtainMessage();
	    		         message.arg1=HNDL_RESTART_UPDATES;
	    		         message.arg2=0;
	    		         message.obj=null;
	    		         handler.sendMessage(message);
	    		        }
					 gpsmsg="Nicht gen\u00fcgend Satelliten, GPS ist gestoppt";
				    break;
			    	
			    /*  Event fur Satellitenstatus */
			    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			    	  if(AC100.gpsState==LocationProvider.OUT_OF_SERVICE)
				             {AC100.gpsState=LocationProvider.TEMPORARILY_UNAVAILABLE;
				              gpsmsg="Satelliten Status ist verf\u00fcgbar";
				             }
				    	  
				        break;
			    	
			    /*  Erste gültige GPS-Ortsbestimmung  */
			    case  GpsStatus.GPS_EVENT_FIRST_FIX:
			    	AC100.gpsState=LocationProvider.AVAILABLE;
			    	gpsmsg="GPS Fix ist verf\u00fcgbar";
			    	 break;  
			     
				default:
					sendAlert("illegales GPS Status Event:"+event);
					gpsmsg="Unbekanntes GPS Event";
			       break;  
			       }
			// With the overlay shown only gpsState changes; otherwise the text, possibly null,
			// goes to the UI.
			if(!AC100.showGpsOverlay){
				sendGpsMessage(gpsmsg);	
				}
			
			}
		}  
 
 @Override
	public void onDestroy() {
		// Timer and updates stop before the status callback is removed.
		stopTracking();
		locationManager.unregisterGnssStatusCallback(gpsStatusCallback);
		super.onDestroy();
		 }

@Override
 public IBinder onBind(Intent arg0) {
	// Returns null, so clients cannot bind; the service is only started.
	return null;
   }
  
@Override
	public void onStart(Intent intent, int startId) {
			
		}




/**
 * Set by onLocation, then read and cleared by PeriodTask on the timer thread.
 */
private boolean fixReceived;

 

 /**
  * Each start resets state and restarts tracking with the extras: Timer in ms (default 60000),
  * Mindist in metres (default 50) and Persnr for the records. Calling stopTracking before
  * startTracking means a repeated start does not leave an old timer running.
  */
 @Override 
public int onStartCommand(Intent intent, int flags, int startId){
	offlineCount=0;
	
	period=intent.getLongExtra("Timer",60000);
    distanceIncrement=intent.getFloatExtra("Mindist",50.0f);   
    persnr=intent.getStringExtra("Persnr"); 
	observations=AC100.getGpsSamples();
	 
    String msg;
	// The cast to int happens before the division; a period of 60000 shows as 60.
	if(debugMode==1)msg="DEBUG Position Reports "+(int)period/1000+" Sekunden ";
	  else msg="Position Reports werden alle "+(int)period/1000+" Sekunden oder "+FormatUtil.formatFloat(distanceIncrement,0)+" Meter"+" an Server gesendet";
	sendAlert(msg);
     locationManager.registerGnssStatusCallback(gpsStatusCallback);
     stopTracking();
     startTracking();
     // Buffered records are sent at start only when the network is up and connectionState is 0.
     if(recordVector!=null && offlineMonitor.isConnected() && BsmConnection.connectionState==0){
 	     flushBuffer();
	     }
     // Counting of missed periods starts afresh for this start.
     noFixCycles=0;
 	 fixReceived=false;
 	 
     	
     // 2 is START_NOT_STICKY: the system does not recreate the service after killing it, since it
     // needs the running AC100 and the extras of the start.
     return Service.START_NOT_STICKY;
     }

/**
 * For periods up to 60000 ms, requests GPS updates every 1000 ms with no minimum distance. Runs a
 * new timerTask at the period, first run immediately; for longer periods its run requests the
 * updates.
 */
private void startTracking() {
     timer=new Timer();
	 if(period<=60000)
     {try{
    	    firstFix=true;
    	    // 1000 ms and 0 m ask for every fix about once a second, which the per-second counts
    	    // in onLocation rely on.
    	    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,0,locationListener);
    	    }
		catch(RuntimeException e){  			  	
		   }
     }
	 try{
    		// timerTask is kept so that stopTracking can cancel it.
    		timer.scheduleAtFixedRate(timerTask=new PeriodTask(), 0,period);
    	  }
    		catch(IllegalStateException e){    
                 }
      
	}


private void stopTracking() {
	    // A cancelled Timer cannot be reused, which is why startTracking always creates a new one;
	    // removeUpdates runs even when no timer exists.
	    if  (timer!=null)
	    {if(timerTask!=null)timerTask.cancel();//  cancel timertask. The task it won't be executed again.
	       timer.cancel();  //beendet den Timer
	   	   timer.purge();  //entfernt abgebrochene Tasks aus der Queue
	     }
	    locationManager.removeUpdates(locationListener);
	}

 	     
	    
	    /**
	     * Values of msg.arg1 for the handler below.
	     */
	    private static final int HNDL_REQ_UPDATES      = 1;
	    private static final int HNDL_RESTART_UPDATES = 2;
	    private static final int HNDL_EXIT = 0;
	    
	    
	    /**
	     * Created without a Looper argument, so it runs on the thread that creates the service.
	     * PeriodTask posts here because requestLocationUpdates with a listener needs a thread with
	     * a Looper, which the Timer thread does not have.
	     */
	    private Handler handler = new Handler() {

	    	
	        @Override
	        public void handleMessage(final Message msg) {
	            
	            switch (msg.arg1) {
	                case HNDL_EXIT:
	                	locationManager.removeUpdates(locationListener);
	                    break;
	                case HNDL_REQ_UPDATES:
	                case HNDL_RESTART_UPDATES:
	                	if(msg.arg1==HNDL_RESTART_UPDATES)
	                		locationManager.removeUpdates(locationListener);	                    	
	                	firstFix=true;
	                     // A plain tick registers again only for periods above 60000 ms, where
	                     // onLocation removed the updates after storing; for shorter periods the
	                     // updates keep running and only firstFix is reset.
	                     if(period>60000 || msg.arg1==HNDL_RESTART_UPDATES)
 	                      {  try{
    	    		                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,0,locationListener);
    	    		             }
    	    		            catch(RuntimeException e ){
    	    		               }
	                    	     }
	                	break;
	            }
	        }
	    };




    private TimerTask timerTask;
    /**
     * Runs on the Timer thread, once per period.
     */
    private class PeriodTask extends TimerTask {  
    	
	         public void run()  {
	                 	 	 if(!fixReceived )noFixCycles++;
	   	   	                   else noFixCycles=0;
	     	                  fixReceived=false;
	     	                  // Outside debug mode, the 11th tick in a row without a fix stops the
	     	                  // service; with a 60000 ms period that is about ten minutes without
	     	                  // GPS.
	     	                  if(noFixCycles>10 && debugMode==0){
	     	                	 Message message=uiHandler.obtainMessage();
	     	                	 message.arg1=11;
		 	  	                 message.arg2=0;
		 	  	                 message.obj="Kein GPS Signal in mehr als 10 Zyklen, Positions Service gestoppt"; 
		 	  	                 uiHandler.sendMessage(message);
		 	  	                 AC100.gpsActive=false;
		 	  	                 AC100.gpsState=LocationProvider.OUT_OF_SERVICE;	     	                	 
		 	  	                 locationManager.unregisterGnssStatusCallback(gpsStatusCallback);
		 	  	                 stopTracking();
                                 FormatUtil.sleepMillis(50);
		 	  	                 PositionService.this.stopSelf();
						         }			         
	         	     else{	     	                
	                     // Otherwise the handler resets firstFix and, where needed, asks for
	                     // updates again.
	                     Message message=handler.obtainMessage();
	                     message.arg1=HNDL_REQ_UPDATES;
	                     message.arg2=0;
	                     message.obj=null;
	                     handler.sendMessage(message);
	                 }
	                }
	         }



/**
 * The three senders differ only in arg1 and arg2; the handler in AC100 decides what each code
 * shows.
 */
private void sendStatusMessage(String statusNachricht){

   	   Message message=uiHandler.obtainMessage();
           message.arg1=13;
           message.arg2=0;
           message.obj=statusNachricht;
           uiHandler.sendMessage(message);
}

private void sendAlert(String alertNachricht){
    Message message=uiHandler.obtainMessage();
    message.arg1=14;
    // arg2 is 1 only for alerts.
    message.arg2=1;
    message.obj=alertNachricht;
    uiHandler.sendMessage(message);
    
}

private void sendGpsMessage(String gpsNachricht){
    Message message=uiHandler.obtainMessage();
    message.arg1=12;
    message.arg2=0;
    message.obj=gpsNachricht;
    uiHandler.sendMessage(message);
    
}


/**
 * Creates the list on first use with bufferIndex at 0. The index wraps to 0 after 50, and from
 * then on a record replaces the one at the index.
 */
private void addToBuffer(ParameterRecord rec  ){
	if(recordVector==null)
	{bufferIndex=0;
	 recordVector=new ArrayList<ParameterRecord>();
	}
	// Example: after 50 records the 51st replaces entry 0 and the 52nd replaces entry 1, so the
	// oldest entries are overwritten and the list never grows past 50.
	if(bufferIndex>=50)
		bufferIndex=0;
	if(bufferIndex<recordVector.size())
		recordVector.set(bufferIndex, rec);
	else
		recordVector.add(rec);
	bufferIndex++;	 
}


/**
 * Sends every entry under the connection lock and drops the whole buffer when the last one
 * returns 0.
 */
private void flushBuffer(){
	// Needs recordVector to be non-null; both callers check this first.
	int statusCode=0;
	// bufferIndex doubles as the loop index and ends equal to the list size, so records added
	// after a failed flush are appended.
	bufferIndex=0;
	BsmConnection.acquireLock();	
	while (bufferIndex < recordVector.size())
	   {statusCode=recordVector.get(bufferIndex).exchange(17,1);
	    bufferIndex++; 
	  	}	 
	BsmConnection.releaseLock();
	ac100.postMessage(0);
	if(statusCode==0)
		recordVector=null;
}



}
