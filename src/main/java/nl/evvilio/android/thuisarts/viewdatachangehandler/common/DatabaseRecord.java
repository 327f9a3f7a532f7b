/*
 * Copies the cursor's current row into memory. The key column becomes the id and every other
 * column is kept as a string under its name, so values stay readable after the cursor moves on;
 * asking for the key column's name returns null.
 */
package nl.evvilio.android.thuisarts.viewdatachangehandler.common;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class DatabaseRecord {

	private long _id;
	private Map<String, String> map = new HashMap<String, String>();
	
	public DatabaseRecord(Cursor c, String keyName) {
		for(String s : c.getColumnNames()) {
			if (s.equals(keyName)) {
				_id = c.getLong(c.getColumnIndex(s));
			} else {
				map.put(s, c.getString(c.getColumnIndex(s)));
			}
		}
	}

	public long get_id() {
		return _id;
	}
	
	String getColumnValue(String columnName) {
		return map.get(columnName);
	}

}
