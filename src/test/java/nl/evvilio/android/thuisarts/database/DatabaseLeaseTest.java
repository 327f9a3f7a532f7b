package nl.evvilio.android.thuisarts.database;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import nl.evvilio.android.thuisarts.AppHost;

/** MainActivity's lease on the main thread, while the search indexer's thread ends and closes the database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseLeaseTest {

	@Test
	public void aLeaseTakenWhileTheIndexerClosesKeepsItsDatabaseOpen() throws Exception {
		AppHost.newProcess();
		Application app = RuntimeEnvironment.getApplication();
		AtomicBoolean done = new AtomicBoolean();
		// the close that ends each indexer run, once its lease is released, over and over
		Thread indexer = new Thread(() -> {
			while (!done.get()) {
				DatabaseHelper.closeDatabase();
			}
		});
		indexer.start();
		try {
			for (int i = 0; i < 10000; i++) {
				SQLiteDatabase db = DatabaseHelper.getDatabaseWithLease(app);
				db.rawQuery("SELECT count(*) FROM gebruiker", null).close();
				DatabaseHelper.releaseDatabaseLease();
			}
		} finally {
			done.set(true);
			indexer.join();
		}
	}
}
