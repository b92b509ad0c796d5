/*
 * Tracks connectivity changes and keeps the static connected flag and the BsmConnection channel in
 * step with them. When the active network drops, the receiver closes the channel under the
 * connection lock. sendZmsRequest opens a "zms" connection to the server taken from AC100.appState
 * and reports any failure to the handler given at construction.
 */
package de.lanlavel.AC100;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

public class NetworkReceiver extends BroadcastReceiver {
	private Context context;
    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;
    private Handler handler;
    public NetworkReceiver (Context context,Handler handler) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.handler = handler;
        // Force DNS refresh after network changes
        final String NETWORK_DNS_CACHE_TTL = "networkaddress.cache.ttl";
        // System properties are process-wide, so these settings reach every lookup in the app, not
        // only this receiver's.
        final String NETWORK_DNS_CACHE_NEGATIVE_TTL = "networkaddress.cache.negative.ttl";
        // Do not cache forever
        System.setProperty(NETWORK_DNS_CACHE_TTL, "0");

        // Do not cache forever
        System.setProperty(NETWORK_DNS_CACHE_NEGATIVE_TTL, "0");
    }
    
    
    /**
     * Posts to the handler with arg1 fixed at 8, arg2 set to the caller's code and obj set to the
     * text.
     */
    private void sendStatus(String message,int code ) {
	    Message msg = handler.obtainMessage();
	    msg.arg1 = 8;
	    msg.arg2 = code;
		msg.obj = message;
	    handler.sendMessage(msg);
    }
    
    /**
     * Static and shared by every receiver; onReceive sets it true when a network is connected, and
     * resetConnection sets it false.
     */
    public static boolean connected = false;
    
    public boolean isConnected() {
    	this.networkInfo = this.connectivityManager.getActiveNetworkInfo(); 
        connected = (this.networkInfo != null? this.networkInfo.isConnected(): false);
        return connected;
    }  
    void resetConnection() { // closes the channel on protocol level
    	connected = false;
    	if (BsmConnection.channel != null) {
	        BsmConnection.acquireLock();
	    	BsmConnection.disconnect();
	        BsmConnection.releaseLock();
    	}
    }
    void sendZmsRequest() {
		if (DeviceIdentifier.hexId != null && AC100.appState != null) {
			BsmConnection.acquireLock();
			// The result starts as a failure, so an exception from connect is reported like a
			// non-zero result code, with status code 5.
			int rsltCode = 1; 
			try {
				 rsltCode = BsmConnection.connect("zms" ,AC100.appState.serverAddress , DeviceIdentifier.hexId, AC100.appState.port);
			} catch (BsmConnection.BsmException e) {}
			BsmConnection.releaseLock();
			if (rsltCode != 0) {
				sendStatus( BsmConnection.errorMessage, 5);
			}
		}
	}
    @Override 
    public void onReceive(Context aContext, Intent intent) {
    	this.networkInfo = this.connectivityManager.getActiveNetworkInfo(); 
        if (this.networkInfo != null) {
        	if (this.networkInfo.isConnected()) {
        		connected = true;
        	} else if (BsmConnection.channel != null) {
        		resetConnection();
        	}		
        } else if (BsmConnection.connectionState >= 2) {
    		resetConnection();
    	}
    }   
}
