package nl.evvilio.android.thuisarts;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import contentservice.ContentService;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.database.SyncDatabaseHelper;
import nl.evvilio.android.thuisarts.notification.NotificationFormatter;
import nl.evvilio.android.thuisarts.webservice.Webservice;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app, which Android does on a device and Robolectric stands in for
 * here: a new process, the launcher's start, the activities and services that the app starts.
 */
public final class AppHost {
	private static ContentService sService;
	private static final List<Service> sStartedServices = new ArrayList<>();

	private AppHost() {
	}

	/** Starts the content-service stand-in once and points the app at it. */
	public static ContentService service() {
		if (sService == null) {
			sService = ContentService.start(0, null);
			System.setProperty("thuisarts.service.url", sService.getUrl());
		}
		return sService;
	}

	/**
	 * A new process: Robolectric keeps static fields from one test to the next, where Android
	 * would start the app afresh.
	 */
	public static void newProcess() {
		// The services of the last test end first, as their threads use those static fields too.
		for (int round = 0; round < 1500 && !allStopped(); round++) {
			sleep();
		}
		sStartedServices.clear();
		clear(DatabaseHelper.class, "mInstance", "mSQLdb", "mNumUsers");
		clear(SyncDatabaseHelper.class, "mDb");
		clear(Webservice.class, "mServerInfo", "mWebservice");
		clear(NotificationFormatter.class, "mNotificationDescSource");
	}

	private static boolean allStopped() {
		for (Service service : sStartedServices) {
			if (!shadowOf(service).isStoppedBySelf()) {
				return false;
			}
		}
		return true;
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void clear(Class<?> cls, String... names) {
		try {
			for (String name : names) {
				Field f = cls.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, f.getType() == int.class ? (Object) 0 : null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the app as the launcher does and follows it until an activity of the given class shows. */
	public static <T extends Activity> T launch(Class<T> until) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		return follow(start(main), until);
	}

	/** Starts the activity an intent names, as Android would. */
	public static Activity start(Intent intent) {
		return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
	}

	/**
	 * Runs the main thread, the services and the activities that the app starts, until an
	 * activity of the given class is started; fails after about 30 seconds.
	 */
	public static <T extends Activity> T follow(Activity current, Class<T> until) {
		for (int round = 0; !until.isInstance(current); round++) {
			if (round > 1500) {
				throw new AssertionError("no " + until.getSimpleName() + " started; showing:\n" + describe(current));
			}
			Intent next = runHost();
			if (next != null) {
				current = start(next);
			}
		}
		return until.cast(current);
	}

	/**
	 * Runs the main thread and the started services once, and waits 20 ms when no activity was
	 * started (Robolectric fakes the app's clocks, so time is counted in rounds); returns the next
	 * started activity's intent, if any.
	 */
	public static Intent runHost() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = app.getNextStartedService()) != null) {
			sStartedServices.add(Robolectric.buildService(serviceClass(service), service).create().startCommand(0, 1).get());
		}
		Intent next = app.getNextStartedActivity();
		if (next == null) {
			sleep();
		}
		return next;
	}

	/** Runs the main thread and the services for about the given time, for work that the app does in the background. */
	public static void runFor(long millis) {
		for (long round = 0; round < millis / 20; round++) {
			runHost();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		return (Class<? extends Activity>) load(intent.getComponent());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent) {
		return (Class<? extends Service>) load(intent.getComponent());
	}

	private static Class<?> load(ComponentName component) {
		try {
			return Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The visible view that shows the given text, as a user finds it; null when there is none. */
	public static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** What is on screen: the activity, the fragments shown and the texts of the visible views. */
	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder("activity: ").append(activity.getClass().getSimpleName()).append('\n');
		if (activity instanceof AppCompatActivity) {
			for (Fragment f : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
				if (f.isVisible()) {
					sb.append("fragment: ").append(f.getClass().getSimpleName()).append('\n');
				}
			}
		}
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
