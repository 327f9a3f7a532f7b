package nl.evvilio.android.thuisarts.viewdatachangehandler.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the app's database helpers. Switches foreign keys on for every connection, because the
 * table definitions rely on ON DELETE CASCADE.
 */
public abstract class AbstractDatabaseHelper extends SQLiteOpenHelper {

	public AbstractDatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		db.setForeignKeyConstraintsEnabled(true);
	}
}
