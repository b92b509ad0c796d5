/*
 * Tests the Umrech converter activity without a server. enter() types into a field and sends
 * Enter, value() reads a field back as a float, and each assertion checks a field recomputed from
 * the others. The second test closes the activity and opens a new one to check that the fuel
 * figures were kept.
 */
package de.lanlavel.AC100;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The converter (Umrech); no server. */
@RunWith(RobolectricTestRunner.class)
public class UmrechTest {

	/** Types the text into the field and presses Enter, as the user does. */
	static void enter(Umrech u, int id, String text) {
		EditText e = u.findViewById(id);
		e.requestFocus();
		e.setText(text);
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	static float value(Umrech u, int id) {
		// Float.parseFloat throws NumberFormatException if the field holds no number.
		return Float.parseFloat(((EditText) u.findViewById(id)).getText().toString());
	}

	@Test
	public void airDataFromMachTemperatureSpeedAndAltitude() {
		Umrech u = Robolectric.setupActivity(Umrech.class);
		enter(u, R.id.UmrechTemp, "-56.5");
		enter(u, R.id.UmrechMachNummer, "0.8");
		// speed of sound 38.968 kt * sqrt(K): 573.6 kt at -56.5 C
		assertEquals(458.9, value(u, R.id.UmrechAirSpeed), 0.1);
		enter(u, R.id.UmrechPa, "36089");
		// ISA tropopause (pressure ratio 0.2234): Mach 0.8 is about 265 kt calibrated
		assertEquals(265.2, value(u, R.id.UmrechIas), 0.5);
		enter(u, R.id.UmrechAirSpeed, "480");
		// Mach is true airspeed over the speed of sound at -56.5 C: 480 / 573.57 ≈ 0.837.
		assertEquals(480 / 573.57, value(u, R.id.UmrechMachNummer), 0.001);
		// 480 knots is 480 / 60 = 8.0 nautical miles per minute.
		assertEquals(8.0, value(u, R.id.UmrechMpm), 0.001);
		// A comma in the input gives the toast and leaves the previous 36089.
		enter(u, R.id.UmrechPa, "36.089,5");
		assertEquals("bitte Zahl mit dezimal Punkt eingeben", ShadowToast.getTextOfLatestToast());
		assertEquals(36089, value(u, R.id.UmrechPa), 0.1);
	}

	@Test
	public void fuelPriceFlowAndRangeAreKeptForTheNextOpening() {
		ActivityController<Umrech> c = Robolectric.buildActivity(Umrech.class).setup();
		Umrech u = c.get();
		u.findViewById(R.id.UmrechFuel).performClick();
		enter(u, R.id.UmrechLiter, "600");
		// 600 litres give 1063.5 lbs, so 1.7725 lbs per litre; 1772.5 lbs convert back to 1000
		// litres.
		assertEquals(1063.5, value(u, R.id.UmrechLbs), 0.1);
		enter(u, R.id.UmrechLbs, "1772.5");
		assertEquals(1000, value(u, R.id.UmrechLiter), 0.05);
		enter(u, R.id.UmrechLiter, "1000");
		float lbs = value(u, R.id.UmrechLbs);
		enter(u, R.id.UmrechEuroLiter, "1.5");
		// 1000 litres at 1.5 per litre cost 1500.
		assertEquals(1500, value(u, R.id.UmrechEuro), 0.01);
		enter(u, R.id.UmrechFuelFlow, "x");
		assertEquals("bitte Zahl mit dezimal Punkt eingeben", ShadowToast.getTextOfLatestToast());
		enter(u, R.id.UmrechFuelFlow, "1000");
		float tas = value(u, R.id.UmrechAirSpeed);
		// The range is the fuel in lbs over the fuel flow, times the airspeed, rounded down.
		assertEquals(Math.floor(lbs / 1000 * tas), value(u, R.id.UmrechRange), 0.5);
		// The converter is left with Abbruch and destroyed; a new one must show the fuel, flow and
		// price entered before.
		u.findViewById(R.id.UmrechAbbruch).performClick();
		c.pause().stop().destroy();
		Umrech v = Robolectric.setupActivity(Umrech.class);
		assertEquals(1000, value(v, R.id.UmrechLiter), 0.01);
		assertEquals(1000, value(v, R.id.UmrechFuelFlow), 0.01);
		assertEquals(1.5, value(v, R.id.UmrechEuroLiter), 0.001);
	}
}
