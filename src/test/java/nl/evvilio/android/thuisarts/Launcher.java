package nl.evvilio.android.thuisarts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.evvilio.android.thuisarts.general.MainActivity;

/**
 * The app's start (README): Robolectric stands in for Android, the content-service stand-in for
 * the web service. Starts the launcher activity and prints what is on screen once MainActivity
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() {
		AppHost.service();
		System.out.println(AppHost.describe(AppHost.launch(MainActivity.class)));
	}
}
