/*
 * Tests the Profile screen: creating a profile and using it, the icon shown in its list row,
 * deleting it, and deleting when no file exists. open() builds the screen, touches the new-profile
 * field and types a name, which the enter and delete buttons then act on. The static
 * Profile.profiles array backs the list, and a deleted entry becomes a single space.
 */
package de.lanlavel.AC100;

import static de.lanlavel.AC100.AntragTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	static Profile open(String name) {
		Profile p = Robolectric.buildActivity(Profile.class).setup().get();
		EditText field = p.findViewById(R.id.newProfile);
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		field.setText(name);
		return p;
	}

	@Test
	public void madeListedWithItsIconAndDeleted() {
		ProfileData f = new ProfileData(RuntimeEnvironment.getApplication());
		// savedProfile is static, so it is reset to default and each test starts from the same
		// saved name.
		AC100.savedProfile = "default";
		Profile p = open("firma");
		tap(p, R.id.pr_enter);
		// Using the new profile makes it the saved one.
		tap(p, R.id.profverwenden);
		assertEquals("firma", AC100.savedProfile);
		f.load("firma", (byte) 102);
		assertEquals(101, f.profileType);
		// Loaded back, the new profile holds a key page count of 1, a GPS interval of 120 and a
		// minimum distance of 100.
		assertEquals("1 120 100", f.keyPageCount + " " + f.gpsInterval + " " + f.gpsMinDistance);
		p = open("keiner");
		// A delete with "keiner" typed and no row chosen comes first; "firma" is still listed
		// afterwards.
		tap(p, R.id.proflöschen);
		ListView list = p.findViewById(R.id.profiles);
		int i = java.util.Arrays.asList(Profile.profiles).indexOf("firma");
		// The row view is built straight from the adapter to read its icon.
		ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.proficon);
		assertEquals(R.drawable.zmsenterprise, shadowOf(icon.getDrawable()).getCreatedFromResId());
		row(list, i);
		tap(p, R.id.proflöschen);
		// Deleting the chosen row turns its entry into a single space instead of removing it, so
		// the other entries keep their indexes.
		assertEquals(" ", Profile.profiles[i]);
	}

	@Test
	public void deleteWithNoFileAndReopenWhenTheSavedOneIsGone() {
		ProfileData e = new ProfileData(RuntimeEnvironment.getApplication());
		AC100.savedProfile = "default";
		tap(Robolectric.buildActivity(Profile.class).setup().get(), R.id.proflöschen); // no file behind it
		assertEquals(" ", Profile.profiles[0]);
		e.load("a", (byte) 101);
		// Profiles a and b are both saved with the type loaded for a.
		e.save("a", e.profileType);
		e.save("b", e.profileType);
		AC100.savedProfile = "b";
		tap(Robolectric.buildActivity(Profile.class).setup().get(), R.id.proflöschen);
		Profile p = Robolectric.buildActivity(Profile.class).setup().get();
		// With b as the saved profile, deleting it and then reopening the screen shows a fresh b
		// with the free button checked.
		assertTrue(((RadioButton) p.findViewById(R.id.pr_free)).isChecked()); // a new "b", not a's type
	}
}
