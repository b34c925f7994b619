/*
 * Builds the SQLite schema of the messages table from the column names in the nested Meta
 * interface, and creates or drops that table on the given database.
 */
package co.drasalix.snapask.db.core;

import android.database.sqlite.SQLiteDatabase;

public class MessagesTable {
  public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
    // The table-level UNIQUE (questionId, messageId) lets one message id appear under different
    // questions but rejects a repeated pair. For example, (7, 1) and (8, 1) can coexist, but a
    // second (7, 1) fails to insert.
    db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") +
        "\"" + MessagesTable.Meta.TABLENAME + "\" (" +
        "\"" + MessagesTable.Meta.COLUMN_ID + "\" INTEGER PRIMARY KEY," +
        "\"" + MessagesTable.Meta.COLUMN_MESSAGE_ID + "\" INTEGER," +
        "\"" + MessagesTable.Meta.COLUMN_QUESTION_ID + "\" INTEGER," +
        "\"" + MessagesTable.Meta.COLUMN_JSON + "\" TEXT," +
          "\"" + MessagesTable.Meta.COLUMN_LAST_UPDATE + "\" INTEGER, UNIQUE (" + MessagesTable.Meta.COLUMN_QUESTION_ID + "," + MessagesTable.Meta.COLUMN_MESSAGE_ID + "))");
  }

  public static void dropTable(SQLiteDatabase db, boolean ifExists) {
    String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + MessagesTable.Meta.TABLENAME + "\"";
    db.execSQL(sql);
  }

  public interface Meta {
    String TABLENAME                = "messages";
    String COLUMN_ID                = "_id";
    String COLUMN_MESSAGE_ID        = "messageId";
    String COLUMN_QUESTION_ID       = "questionId";
    String COLUMN_JSON              = "json";
    String COLUMN_LAST_UPDATE     = "lastUpdate";
  }
}
