package co.drasalix.snapask.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Master of DAO (schema version 1): opens the database and creates the NetRequest table.
 */
public class DaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** WARNING: Drops all tables on upgrade. */
    public static class DevOpenHelper extends SQLiteOpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            NetRequestModelDao.createTable(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            NetRequestModelDao.dropTable(db, true);
            onCreate(db);
        }
    }
}
