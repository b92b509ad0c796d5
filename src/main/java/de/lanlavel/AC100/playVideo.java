/*
 * Full-screen activity that plays the URL in AC100.requestString. A trimmed URL starting with 'r'
 * goes to a VideoView with media controls from the playvideo layout. Any other URL is opened as an
 * MJPEG stream in an MjpegView with a text overlay. The view is chosen and built again on every
 * onStart.
 */
package de.lanlavel.AC100;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class playVideo extends Activity {
	
	private VideoView videoView;
	private MjpegView mv;
	
	
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	       
	        {
	        // hide title
            requestWindowFeature(Window.FEATURE_NO_TITLE);

	        // The no-title request has to come before any setContentView, and that call happens
	        // later, in onStart.
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        
	        }

	 }
	 
	 public void onStart() {
		 super.onStart();
		 // urls starting with 'r' are played by the VideoView, others as mjpeg stream
		 String videoUrl = AC100.requestString.trim();
		 
		 // requestString must hold at least one non-space char, because charAt(0) is read after
		 // trimming.
		 if(videoUrl.charAt(0) != 'r') {
			 mv = new MjpegView(this);
			 // The overlay shows the key-map label at AC100.currentRequestId.
			 mv.setOverlayText(AC100.currentKeyMap.labels[AC100.currentRequestId].trim());
	         mv.setSource(MjpegInputStream
                     .open(videoUrl));
			 setContentView(mv);
		 }
		 else {
			 setContentView(R.layout.playvideo);
			 videoView = findViewById(R.id.VideoView);
		     MediaController mc = new MediaController(this);
		     mc.setAnchorView(videoView);
		     Uri video = Uri.parse(videoUrl);
		     videoView.setMediaController(mc);
		     videoView.setVideoURI(video);
		     videoView.start();
		 }
	    }
}
