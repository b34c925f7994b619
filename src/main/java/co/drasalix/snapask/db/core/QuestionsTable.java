/*
 * Builds the SQLite schema of the questions table from the column names in the nested Meta
 * interface, with helpers to create and drop it.
 */
package co.drasalix.snapask.db.core;

import android.database.sqlite.SQLiteDatabase;

public class QuestionsTable {
  public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
    db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") +
        "\"" + QuestionsTable.Meta.TABLENAME + "\" (" +
        "\"" + QuestionsTable.Meta.COLUMN_ID + "\" INTEGER PRIMARY KEY," +
        "\"" + QuestionsTable.Meta.COLUMN_QUESTION_ID + "\" INTEGER UNIQUE," +
        "\"" + QuestionsTable.Meta.COLUMN_JSON + "\" TEXT," +
        "\"" + QuestionsTable.Meta.COLUMN_STATUS + "\" TEXT," +
        "\"" + QuestionsTable.Meta.COLUMN_LAST_UPDATE + "\" INTEGER)");
  }

  public static void dropTable(SQLiteDatabase db, boolean ifExists) {
    String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + QuestionsTable.Meta.TABLENAME + "\"";
    db.execSQL(sql);
  }

  public interface Meta {
    String TABLENAME = "questions";
    String COLUMN_ID = "_id";
    String COLUMN_QUESTION_ID = "questionId";
    String COLUMN_STATUS = "status";
    String COLUMN_JSON = "json";
    String COLUMN_LAST_UPDATE     = "lastUpdate";
  }
}
