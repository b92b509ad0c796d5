package de.lanlavel.AC100.phone;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The phone: starts the stand-in server and the app as Android does, then plays the phone and its
 * user from a script (see {@link Phone} for the verbs). Not part of the normal test run; one
 * command runs it:
 *
 * <pre>
 * mvn -q -o test -Dtest=PhoneRun -Dphone.script=src/test/phone/main.txt
 * </pre>
 *
 * Properties: phone.script (the script, required), phone.port (stand-in port, 40000),
 * phone.data (stand-in data, stubs/server/data), phone.shots (folder for relative shot names,
 * target/phone), phone.settle (ms a step may wait for background work, 5000), phone.qualifiers (Robolectric
 * device qualifiers, e.g. w360dp-h640dp-xhdpi).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = { ShadowStatusView.class, ShadowTableRenderer.class, ShadowPhoneSurfaceView.class,
		ShadowPhoneVideoView.class })
public class PhoneRun {

	@Test
	public void run() throws Exception {
		String script = System.getProperty("phone.script");
		Assume.assumeTrue("no -Dphone.script given", script != null && !script.trim().isEmpty());
		Phone phone = new Phone(System.out);
		int failed = phone.play(new File(script.trim()));
		assertEquals("script lines that failed (see !! above)", 0, failed);
	}
}
