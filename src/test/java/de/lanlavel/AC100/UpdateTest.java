package de.lanlavel.AC100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import devices.DownloadServer;

/** The update check from the menu against the download server stand-in of stubs/devices. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends StandInServer {

	/** The download server's package is newer than the installed one: the browser is asked for it. */
	@Test
	public void newerPackageIsOpenedForDownload() {
		AC100 main = Robolectric.buildActivity(AC100.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menupd);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://vendor.example/download/software/AC100.apk", view.getDataString());
	}

	/** An older package, or one whose date the server does not give, is no update. */
	@Test
	public void olderOrUndatedPackageIsCurrent() throws Exception {
		AC100 main = Robolectric.buildActivity(AC100.class).setup().get();
		File data = File.createTempFile("download", ".txt");
		try {
			for (String date : new String[] { "Fri, 01 Mar 2024 12:00:00 GMT", "" }) {
				Files.writeString(data.toPath(), "port = 443\n/download/software/AC100.apk = " + date + "\n");
				DownloadServer.start(data);
				shadowOf(main).clickMenuItem(R.id.menupd);
				assertNull(shadowOf(main).getNextStartedActivity());
				assertEquals("Update :AC100 ist aktuell",
						((TextView) main.findViewById(R.id.rueckmeldung)).getText().toString());
			}
		} finally {
			data.delete();
			DownloadServer.start(new File("stubs/devices/data/download.txt"));
		}
	}
}
