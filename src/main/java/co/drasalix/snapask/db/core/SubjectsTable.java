/*
 * Builds the SQLite schema of the subjects table from the column names in the nested Meta
 * interface, with helpers to create and drop it.
 */
package co.drasalix.snapask.db.core;

import android.database.sqlite.SQLiteDatabase;

public class SubjectsTable {
  public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
    db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") +
        "\"" + SubjectsTable.Meta.TABLENAME + "\" (" +
        "\"" + SubjectsTable.Meta.COLUMN_ID + "\" INTEGER PRIMARY KEY," +
        "\"" + SubjectsTable.Meta.COLUMN_SUBJECT_ID + "\" INTEGER UNIQUE," +
        "\"" + SubjectsTable.Meta.COLUMN_ABBR + "\" TEXT," +
        "\"" + SubjectsTable.Meta.COLUMN_DESCRIPTION + "\" TEXT," +
        "\"" + SubjectsTable.Meta.COLUMN_LAST_UPDATE + "\" INTEGER)");
  }

  public static void dropTable(SQLiteDatabase db, boolean ifExists) {
    // With ifExists false, dropping a table that does not exist raises an SQL error.
    String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + SubjectsTable.Meta.TABLENAME + "\"";
    db.execSQL(sql);
  }

  public interface Meta {
    String TABLENAME = "subjects";
    String COLUMN_ID = "_id";
    String COLUMN_SUBJECT_ID = "subjectId";
    String COLUMN_ABBR = "abbr";
    String COLUMN_DESCRIPTION = "description";
    String COLUMN_LAST_UPDATE     = "lastUpdate";
  }
}
