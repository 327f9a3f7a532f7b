/*
 * Checks a cold start: after AppHost prepares a new process and the service, launching
 * MainActivity must end with the navigation fragment visible and the search field in the layout.
 */
package nl.evvilio.android.thuisarts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.evvilio.android.thuisarts.general.MainActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Before
	public void setUp() {
		AppHost.newProcess();
		AppHost.service();
	}

	@Test
	public void launcherLeadsThroughSplashScreenToTheHomeScreen() {
		MainActivity main = AppHost.launch(MainActivity.class);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_NAVIGATION).isVisible());
		assertNotNull(main.findViewById(R.id.navigation_screen_search_field));
	}
}
