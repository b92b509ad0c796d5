/*
 * Builds the launcher activity AC100 through its whole Robolectric lifecycle and checks that the
 * inflated layout contains the status view.
 */
package de.lanlavel.AC100;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AC100StartTest {

	@Test
	public void launcherActivityStarts() {
		AC100 main = Robolectric.buildActivity(AC100.class).setup().get();
		assertNotNull(main.findViewById(R.id.status));
	}
}
