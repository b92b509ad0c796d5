/*
 * TextView that shows a feedback text on a background chosen by a type letter and hides itself
 * again, either through clear or after a timeout run by ClearTimer.
 */
package de.lanlavel.AC100;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.weltaria.ColorPalette;

public class RueckmeldungView extends  TextView{
	
    private ClearTimer countDown=null;
	
    public void clear(){
	    this.setText("");
	    this.setVisibility(View.GONE);
	    if(countDown!=null)countDown.cancel();
	    
	    }
	   
    /**
     * 'f', 'm' and 's' pick palette colours 32, 27 and 31; any other letter keeps the current
     * background. A positive millis cancels a running timer and starts a new one, so the last
     * timeout set wins.
     */
    public void show(char typ,String text,long millis){
		this.setVisibility(View.VISIBLE) ;
	   switch(typ){
	   case'f':this.setBackgroundColor(ColorPalette.paletteColors[32]);
	             break;
	   case'm':this.setBackgroundColor(ColorPalette.paletteColors[27]);
	             break;
	   case's':this.setBackgroundColor(ColorPalette.paletteColors[31]);
	             break;
	   }
	  this.setText(text);
	   
	   if (millis>0){
		   if(countDown!=null)countDown.cancel();
		   countDown=new ClearTimer(millis);
		   countDown.start();
	      }
	   }
	
	 public class ClearTimer extends CountDownTimer {
	        
	        public ClearTimer(long millisInFuture) {
		    	// Ticks every 1000 ms, but only onFinish does anything.
		    	super(millisInFuture, 1000);
			}
	        @Override
	        public void onFinish() {
	        	 setText("");
		         setVisibility(View.GONE) ;
		         
	        }
	        @Override
	        public void onTick(long millisUntilFinished) {
	        		        }
	    }
	
	
	
	public RueckmeldungView(Context context) {
	       super(context);
	   }

	   public RueckmeldungView(Context context, AttributeSet attrs, int defStyleAttr) {
	       super(context, attrs, defStyleAttr);
	   }

	   public RueckmeldungView(Context context, AttributeSet attrs) {
	       super(context, attrs);
	   }
	   
	
}
