/*
 * Holds the database name and version, plus the open helper that creates the messages, questions
 * and subjects tables when the database is first built.
 */
package co.drasalix.snapask.db.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public interface Meta {
  /**
   * Raising this number makes onUpgrade run on existing installs, which throws away every stored
   * message, question and subject row.
   */
  public static final int DATABASE_VERSION = 8;
  public static final String DATABASE_NAME = "snapask";

  public class MySQLiteHelper extends SQLiteOpenHelper {
    public MySQLiteHelper(Context context) {
      super(context, Meta.DATABASE_NAME, null, Meta.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      MessagesTable.createTable(db, true);
      QuestionsTable.createTable(db, true);
      SubjectsTable.createTable(db, true);
    }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop all tables and rebuild them.
        MessagesTable.dropTable(db, true);
        QuestionsTable.dropTable(db, true);
        SubjectsTable.dropTable(db, true);
        this.onCreate(db);
      }
  }
}
