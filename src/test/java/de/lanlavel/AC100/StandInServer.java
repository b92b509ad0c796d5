package de.lanlavel.AC100;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import timeserver.TimeServer;

/** Test classes that talk to the server extend this: the stand-in runs while the class runs. */
public abstract class StandInServer {

	@BeforeClass
	public static void startServer() throws Exception {
		TimeServer.start(40000, new File("stubs/server/data"));
	}

	@AfterClass
	public static void stopServer() {
		BsmConnection.disconnect();
		TimeServer.stop();
	}

	/** Logs in with the Enterprise profile as Erika's card (1c2b3a4d5e6f), as NetworkReceiver does. */
	static void loginErika() throws Exception {
		AC100.appState = new ProfileData(RuntimeEnvironment.getApplication());
		AC100.appState.load("test", (byte) 'e');
		DeviceIdentifier.setIdentifier(0x1c2b3a4dL << 16 | 0x5e6fL);
		BsmConnection.connect("zms", "www.portal.example", DeviceIdentifier.hexId, 40000);
	}
}
