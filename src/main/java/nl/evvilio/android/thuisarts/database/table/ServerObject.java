/*
 * Holds the column names shared by the situation, subject and textbox tables, which extend this
 * class and build their create statements from these constants.
 */
package nl.evvilio.android.thuisarts.database.table;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ServerObject {

   public static final String COLUMN_ID = "_id";
   public static final String COLUMN_NID = "nid";
   public static final String COLUMN_TITLE = "titel";
   public static final String COLUMN_SLUG = "slug";
   public static final String COLUMN_TIMESTAMP = "timestamp";
   public static final String COLUMN_INDEXED = "indexed";

}
