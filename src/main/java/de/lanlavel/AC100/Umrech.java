/*
 * Activity with two tabs of linked conversions: one for air data (temperature, Mach, true
 * airspeed, pressure altitude and the derived indicated airspeed) and one for fuel (litres,
 * pounds, price, flow, range). Pressing Enter in a field parses it into its float, and
 * updateAirData or updateFuel recomputes the dependent values. The update then writes every field
 * back to its EditText, so the text mirrors the stored numbers. onCreate restores the tab and the
 * main inputs from private preferences, with defaults, and onPause saves them. mach and lbs are
 * not saved but are recomputed from tas and liter on start.
 */
package de.lanlavel.AC100;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

public class Umrech extends Activity {
	
	
	private float temperature;  // air temp, used for true airspeed
	/**
	 * Not persisted; onCreate derives it from the restored tas.
	 */
	private float mach;
	private float pressureAltitude;
	private float tas;
	private float euro;
	private float liter;
	private float euroPerLiter;
	/**
	 * Not persisted; onCreate derives it from the restored liter.
	 */
	private float lbs;
	private float flow;
	private float range;
	private float mpm;
	
	private EditText machInput ;
	private EditText airSpeedInput ;
	private EditText tempInput ;
	private EditText iasInput ;
	private EditText paInput ;
	private EditText euroLiterInput;
	private EditText literInput;
	private EditText euroInput;
	private EditText lbsInput;
	private EditText fuelFlowInput;
	private EditText rangeInput;
	private EditText mpmInput;
	private View machView ;
	private View airSpeedView ;
	private View tempView ;
	private View paView ;
	private View euroLiterView;
	private View literView;
	private View lbsView;
	private View fuelFlowView;
	private View abortButton;
 	
	/**
	 * 0 for the air-data tab and 1 for the fuel tab; it indexes tabViews, so a stored value must
	 * be 0 or 1.
	 */
	private int tabIndex;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched before any focus request, because the end of onCreate uses it to show the soft
		// keyboard.
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		setContentView(R.layout.umrech);
		
		abortButton = findViewById(R.id.UmrechAbbruch);
		abortButton.setOnClickListener(clickListener);
		
		machInput = (EditText) findViewById(R.id.UmrechMachNummer);
		airSpeedInput = (EditText) findViewById(R.id.UmrechAirSpeed);
		tempInput = (EditText) findViewById(R.id.UmrechTemp);
		iasInput = (EditText) findViewById(R.id.UmrechIas);
		paInput = (EditText) findViewById(R.id.UmrechPa);
		rangeInput = (EditText) findViewById(R.id.UmrechRange);
		mpmInput = (EditText) findViewById(R.id.UmrechMpm);
		machInput.setOnKeyListener(keyListener);
		tempInput.setOnKeyListener(keyListener);
		airSpeedInput.setOnKeyListener(keyListener);
		iasInput.setOnKeyListener(keyListener);
		paInput.setOnKeyListener(keyListener);
		euroInput = (EditText) findViewById(R.id.UmrechEuro);
		euroLiterInput = (EditText) findViewById(R.id.UmrechEuroLiter);
		literInput = (EditText) findViewById(R.id.UmrechLiter);
		lbsInput = (EditText) findViewById(R.id.UmrechLbs);
		fuelFlowInput = (EditText) findViewById(R.id.UmrechFuelFlow);
		literInput.setOnKeyListener(keyListener);
		lbsInput.setOnKeyListener(keyListener);
		euroLiterInput.setOnKeyListener(keyListener);
		fuelFlowInput.setOnKeyListener(keyListener);
		
		// These are the same widgets as the EditTexts above; keyListener tells which field sent
		// the key by comparing the View it receives against them.
		machView = findViewById(R.id.UmrechMachNummer);
		airSpeedView = findViewById(R.id.UmrechAirSpeed);
		tempView = findViewById(R.id.UmrechTemp);
		paView = findViewById(R.id.UmrechPa);
		euroLiterView = findViewById(R.id.UmrechEuroLiter);
		literView = findViewById(R.id.UmrechLiter);
		lbsView = findViewById(R.id.UmrechLbs);
		fuelFlowView = findViewById(R.id.UmrechFuelFlow);
		
		tabViews = new View[2];
		tabButtons = new View[2];
		tabViews[0] = findViewById(R.id.UmrechMachView);
		tabViews[1] = findViewById(R.id.UmrechFuelView);
		tabButtons[0] = findViewById(R.id.UmrechMach);
		tabButtons[1] = findViewById(R.id.UmrechFuel);
		tabButtons[0].setOnClickListener(clickListener);
		tabButtons[1].setOnClickListener(clickListener);
		
		// When a key has no saved value, the defaults are −56 °C, TAS 410, altitude 43000, 1.23
		// per litre, 1000 litres and flow 800.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		tabIndex = prefs.getInt ("UmrechTab", 0);
		temperature = prefs.getFloat("UmrechTemp", -56f);
		tas = prefs.getFloat("UmrechTas", 410f);
		pressureAltitude = prefs.getFloat("UmrechPa", 43000f);
		euroPerLiter = prefs.getFloat("UmrechEuroLiter", 1.23f);
		liter = prefs.getFloat("UmrechLiter", 1000f);
		flow = prefs.getFloat("UmrechFlow", 800f);
		currentTab = tabViews[tabIndex];
		
		selectTab(tabIndex);
		// updateFuel runs first and derives lbs from liter; updateAirData then derives mach from
		// tas and refreshes the range with that lbs.
		updateFuel('l');
		updateAirData('m');
		if (tabIndex == 0){
			tempView.requestFocus();
			inputMethodManager.showSoftInput(tempView, InputMethodManager.SHOW_IMPLICIT);
		}else{
			lbsView.requestFocus();
			inputMethodManager.showSoftInput(lbsView, InputMethodManager.SHOW_FORCED);
		}
		
  	}
	
	@Override
	protected void onPause(){
		super.onPause();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("UmrechTab", tabIndex);
        editor.putFloat("UmrechPa", pressureAltitude);
        editor.putFloat("UmrechTas", tas);
 		editor.putFloat("UmrechTemp", temperature);
 		editor.putFloat("UmrechEuroLiter", euroPerLiter);
		editor.putFloat("UmrechLiter", liter);
		editor.putFloat("UmrechFlow", flow);
		// commit writes synchronously, so the values are stored before the activity can be
		// stopped.
		editor.commit();
	}

	@Override
	protected void onStop(){
		super.onStop();
	}
 
    /**
     * Acts only on Enter key-down. If parsing fails, a toast appears and the field keeps its
     * previous number; the update still runs and rewrites the text with that old value. Editing
     * Mach or temperature recomputes TAS ('t'); editing TAS or altitude recomputes Mach ('m').
     * Editing pounds derives litres ('L'), and any other fuel field derives pounds ('l').
     * Returning true consumes the Enter key.
     */
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
    	@Override
    	public boolean onKey(View v, int keyCode, KeyEvent event) {
    		if (event.getAction() == KeyEvent.ACTION_DOWN &&
    				keyCode == KeyEvent.KEYCODE_ENTER) {
    			if (v == machView){
    				String str = machInput.getText().toString().trim();
    				try {
    					mach = Float.valueOf(str);
    				}catch (NumberFormatException ex) {
								showError("bitte Zahl mit dezimal Punkt eingeben");
					}
    				updateAirData('t');  //TAS
    			}
    			if (v == airSpeedView){
    				String str = airSpeedInput.getText().toString().trim();
    				try {
    					tas = Float.valueOf(str);
    				} catch (NumberFormatException ex) {
								showError("bitte Zahl mit dezimal Punkt eingeben");
					}
    				updateAirData('m'); //MACH
    			}
    			if (v == paView){
    				String str = paInput.getText().toString().trim();
    				try {
    					pressureAltitude = Float.valueOf(str);
    				} catch (NumberFormatException ex) {
								showError("bitte Zahl mit dezimal Punkt eingeben");
					}
    				updateAirData('m'); 
    			}
    			if (v == tempView){
    				String str = tempInput.getText().toString().trim();
    				try {
    					temperature = Float.valueOf(str);
    				} catch (NumberFormatException ex) {
								showError("bitte Zahl mit dezimal Punkt eingeben");
					}
    				updateAirData('t'); 
    			}
    			if (v == lbsView){
    				String str = lbsInput.getText().toString().trim();
    				try {
    					lbs = Float.valueOf(str);
    				} catch (NumberFormatException ex) {
								showError("bitte Zahl mit dezimal Punkt eingeben");
					}
    				updateFuel('L');
    			}
    			if (v == literView){
    				String str = literInput.getText().toString().trim();
    				try {
    					liter = Float.valueOf(str);
    				} catch (NumberFormatException ex) {
								showError("bitte Zahl mit dezimal Punkt eingeben");
					}
    				updateFuel('l'); 
    			}
    			if (v == fuelFlowView){
    				String str = fuelFlowInput.getText().toString().trim();
    				try {
    					flow = Float.valueOf(str);
    				} catch (NumberFormatException ex) {
								showError("bitte Zahl mit dezimal Punkt eingeben");
					}
    				updateFuel('l'); 
    			}
    			if (v == euroLiterView){
    				String str = euroLiterInput.getText().toString().trim();
    				try {
    					euroPerLiter = Float.valueOf(str);
    				} catch (NumberFormatException ex) {
								showError("bite Zahl mit dezimal Punkt eingeben");
					}
    				updateFuel('l'); 
    			}
    			
    			v.requestFocus();
    			v.dispatchKeyEventPreIme(event);
    			
				return true;  
    		}
    		return false;
    	}
    };
    
    private InputMethodManager inputMethodManager; 
    
    /**
     * The tab buttons switch tabs and refresh that tab's values; the abort button finishes the
     * activity.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
   		
   		@Override
   		public void onClick(View view) { 
   			switch (view.getId()){
   			case R.id.UmrechAbbruch:
   				closeScreen();
   				return;
   			case R.id.UmrechMach:
   				selectTab(0);
   				updateAirData('m');
   				break;
   			case R.id.UmrechFuel:
   				selectTab(1);
   				updateFuel('l');
   				break;
   			}
   				
   		}
   	};
   	void closeScreen(){
   		try{
   		  finish();} catch (Throwable t){}
   	}
   	private View[] tabButtons;
   	private View tabViews[];
   	private View currentTab;
   	/**
   	 * The loop bound 2 matches both arrays. Unselected tabs are hidden with a white button, and
   	 * the selected one gets the tab drawable and becomes visible.
   	 */
   	private void selectTab(int what){
 		for (int i = 0; i < 2; i++){
 			if (i != what){
 				tabButtons[i].setBackgroundColor(Color.WHITE);
 				tabViews[i].setVisibility(View.GONE);

 			}else{
 				tabButtons[i].setBackgroundResource(R.drawable.settingstabs);
 			}
 			tabButtons[i].invalidate();
 		}
 		currentTab = tabViews[what];
 		currentTab.setVisibility(View.VISIBLE);
 		currentTab.invalidate();
   		  	tabIndex = what;
   	  }
   	
   	/**
   	 * 0.453592 is kilograms per pound, 0.804 kilograms per litre. The branches are exact inverses:
   	 * 1000 L gives 1000 * 0.804 / 0.453592 = 1772.5 lbs, and 1772.5 lbs maps back to 1000 L.
   	 */
   	void updateFuel(char what){  //which field last changed 
   		// 'L' means pounds were edited and litres are derived; any other character derives pounds
   		// from litres.
   		if (what == 'L'){
   			liter = lbs*(float).453592/(float).804;
   		}else{
   			lbs = liter * (float).804 / (float).453592; 
   		}
   		
   		// The price is floored to whole units: 1000 L × 1.23 gives 1230.
   		euro = (float)Math.floor(liter * euroPerLiter);
   		lbsInput.setText( Float.toString(lbs));
   		literInput.setText( Float.toString(liter));
   		fuelFlowInput.setText( Float.toString(flow));
   		euroInput.setText( Float.toString(euro));
   		euroLiterInput.setText( Float.toString(euroPerLiter));
 
   		// A flow of 0 gives range 0 instead of dividing by zero. Example: 1772.5 / 800 × 410 =
   		// 908.4, floored to 908. mpm is tas per minute: 410 / 60 = 6.83.
   		if (flow == 0){range = 0.0f;}
   		else {range = (float)Math.floor (lbs/flow*tas);}
   		mpm =  tas/60;
   		rangeInput.setText( app.codec.FormatUtil.formatFloat (range, 0));
   		mpmInput.setText( Float.toString(mpm)); 
   		
   	}
   	
   	void showError ( String text){
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
   	}

    /**
     * 'm' derives Mach from TAS; any other character derives TAS from Mach. Example: −56 °C gives
     * √217.15 × 38.968 ≈ 574.2, so TAS 410 gives Mach 0.714.
     */
    void updateAirData( char what ){  //which field last changed 
    	double speedOfSound = 38.96785354614258 * Math.sqrt(temperature+273.15f);  //speed of sound at the given temperature
    	if (what == 'm'){
    		mach = (float) (tas / speedOfSound);
    	}else{
    		tas = (float) (mach * speedOfSound);
    	}
    	// indicated airspeed from mach and pressure altitude
    	double iaspi =  Math.pow(1 - 6.8755856e-6 * pressureAltitude ,5.2558797) *
    						(Math.pow( (Math.pow( mach , 2 ) /5) + 1,3.5) - 1) + 1;
    	double ias = Math.pow (5 * (Math.pow( iaspi, 1/(float)3.5 ) - 1), .5) *661.4786;
    	tempInput.setText( Float.toString(temperature));
    	airSpeedInput.setText( Float.toString(tas));
    	machInput.setText( Float.toString(mach));
    	paInput.setText( Float.toString(pressureAltitude));
    	iasInput.setText( Float.toString((float)ias)); 
   		// Range and mpm are recomputed here because tas may have just changed; lbs keeps the value
   		// last set by updateFuel.
   		if (flow == 0){range = 0.0f;}
   		else {range = (float)Math.floor (lbs/flow*tas);}
   		mpm =  tas/60;
   		rangeInput.setText( app.codec.FormatUtil.formatFloat (range, 0));
   		mpmInput.setText( Float.toString(mpm)); 
    }
}
