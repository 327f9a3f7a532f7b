package nl.evvilio.android.thuisarts.util;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Map;

public class Database {

    /**
     * Insert which catches the exception and then looks up the id of the existing record
     * that matches all given values.
     *
     * @param db           Database to insert into
     * @param tableName    Table to insert into
     * @param idColumnName Column holding the id of the record
     * @param values       Values to insert
     * @return The id of the inserted or existing record
     */
    public static long insertIgnoringConflict(SQLiteDatabase db, String tableName, String idColumnName, ContentValues values) {

        long lastInsertedRowId;

        try {
            lastInsertedRowId = db.insertOrThrow(tableName, null, values);
        } catch (SQLException e) {

            // Any SQLException leads to this lookup, not only a UNIQUE violation.
            Log.e(Database.class.toString(), "You can ignore the previous INSERT-UNIQUE error");

            // It is probably UNIQUE constraint, so check for that

            StringBuilder s = new StringBuilder();
            s.append("SELECT ");
            s.append(idColumnName);
            s.append(" FROM ");
            s.append(tableName);
            s.append(" WHERE ");

            Object[] bindArgs = new Object[values.size()];
            int i = 0;

            // One equality is built per value, and the values are bound in that same order, as in
            // "SELECT _id FROM t WHERE nid = ? AND geslacht = ?".
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                s.append((i > 0) ? " AND " : "");
                s.append(entry.getKey());
                s.append(" = ?");

                bindArgs[i++] = entry.getValue();
            }

            SQLiteStatement statement = db.compileStatement(s.toString());
            for (int j = 0; j < bindArgs.length; j++) {
                DatabaseUtils.bindObjectToProgram(statement, j + 1, bindArgs[j]);
            }
            try {
                // Returns the id of the first matching row. If no row matches all values,
                // simpleQueryForLong throws SQLiteDoneException, which reaches the caller.
                lastInsertedRowId = statement.simpleQueryForLong();
            } finally {
                statement.close();
            }
        }

        return lastInsertedRowId;
    }
}
