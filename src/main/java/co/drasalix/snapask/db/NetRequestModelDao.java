/*
 * Maps NetRequestModel entities to the NetRequest table for greenDAO. It also has helpers to
 * create and drop the table, and a static loader that reads one request through the content
 * provider instead of through the DAO. Column positions 0 to 6 are shared by the Properties list,
 * the CREATE statement, readEntity and factory's cursor reads. bindValues uses the same order
 * shifted by one because statement bindings start at 1. The session builds the DAO, and greenDAO
 * calls readKey, bindValues, updateKeyAfterInsert and getKey while loading and saving.
 */
package co.drasalix.snapask.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import co.drasalix.snapask.provider.NetRequestContentProvider;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "NetRequest".
*/
public class NetRequestModelDao extends AbstractDao<NetRequestModel, Long> {

    public static final String TABLENAME = "NetRequest";

    /**
     * Properties of entity NetRequestModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name; each
         * ordinal must match that column's position in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property RequestId = new Property(1, Long.class, "requestId", false, "requestId");
        public final static Property Url = new Property(2, String.class, "url", false, "url");
        public final static Property Status = new Property(3, String.class, "status", false, "status");
        public final static Property Result = new Property(4, String.class, "result", false, "result");
        public final static Property Error = new Property(5, String.class, "error", false, "error");
        public final static Property LastUpdate = new Property(6, Long.class, "lastUpdate", false, "lastUpdate");
    };


    public NetRequestModelDao(DaoConfig config) {
        super(config);
    }
    
    public NetRequestModelDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, calling this when the table already exists does nothing instead
        // of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // requestId is UNIQUE, so inserting a second row with the same request id fails.
        db.execSQL("CREATE TABLE " + constraint + "\"NetRequest\" (" +
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"requestId\" INTEGER UNIQUE," + // 1: requestId
                "\"url\" TEXT," + // 2: url
                "\"status\" TEXT," + // 3: status
                "\"result\" TEXT," + // 4: result
                "\"error\" TEXT," + // 5: error
                "\"lastUpdate\" INTEGER)"); // 6: lastUpdate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NetRequest\"";
        db.execSQL(sql);
    }

    /**
     * Loads the request with the given id through the content provider.
     *
     * @return the request, or null if it was not found
     */
    public static NetRequestModel factory(ContentResolver contentResolver, Long requestId) {
        NetRequestModel netRequestModel = null;
        // The request id is carried in the URI and projection, selection and sort order are left
        // null. Because the reads below index columns by position, the provider's cursor must
        // return the table's columns in createTable order.
        final Cursor cursor = contentResolver.query(NetRequestContentProvider.createUri(requestId), null, null, null, null);
        if (null != cursor) {
            cursor.moveToFirst();
            // Only the first row is read. An empty cursor leaves the result null, but the cursor
            // is still closed.
            if (cursor.moveToFirst()) {
                // column 1 (requestId) is already known
                Long id = cursor.getLong(0);
                String url = cursor.getString(2);
                String status = cursor.getString(3);
                String result = cursor.getString(4);
                String error = cursor.getString(5);
                Long lastUpdate = cursor.getLong(6);
                netRequestModel = new NetRequestModel();
                netRequestModel.setId(id);
                netRequestModel.setRequestId(requestId);
                netRequestModel.setUrl(url);
                netRequestModel.setStatus(NetRequestModel.strToStatus(status));
                netRequestModel.setResult(result);
                netRequestModel.setError(error);
                netRequestModel.setLastUpdate(lastUpdate);
            }
            // Closed inside the null check, so the cursor is released whether or not a row was
            // found.
            closeCursor(cursor);
        }
        return netRequestModel;
    }

    public static void closeCursor(Cursor cursor) {
        // Accepts null and already-closed cursors, so callers may call it unconditionally.
        if ((null != cursor)
                && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Always returns null.
     */
    @Override
    protected NetRequestModel readEntity(Cursor cursor, int offset) {
        return null;
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The offset lets the entity's columns start partway through a wider cursor; with offset 3
        // the key is read from column 3. A NULL key column gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    protected void readEntity(Cursor cursor, NetRequestModel entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRequestId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // A NULL status column is read as "PENDING" before conversion, so strToStatus is never
        // handed null here.
        entity.setStatus(NetRequestModel.strToStatus(cursor.isNull(offset + 3) ? "PENDING" : cursor.getString(offset + 3)));
        entity.setResult(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setError(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLastUpdate(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, NetRequestModel entity) {
        // The statement is reused between entities, so columns skipped below (a null id, result or
        // error) would otherwise keep values bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so SQLite assigns the INTEGER PRIMARY KEY on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // requestId, url, status and lastUpdate are bound without null checks, so all four must be
        // set before saving.
        stmt.bindLong(2, entity.getRequestId());
 
        stmt.bindString(3, entity.getUrl());
        stmt.bindString(4, entity.getStatus());
 
        if (entity.getResult() != null) {
            stmt.bindString(5, entity.getResult());
        }
 
        if (entity.getError() != null) {
            stmt.bindString(6, entity.getError());
        }
 
        stmt.bindLong(7, entity.getLastUpdate());
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(NetRequestModel entity, long rowId) {
        // Copies the SQLite row id into the entity so that later updates and deletes address the
        // inserted row; for an INTEGER PRIMARY KEY the row id is the _id value.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    protected Long getKey(NetRequestModel entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO update existing rows of this entity.
        return true;
    }
    
}
