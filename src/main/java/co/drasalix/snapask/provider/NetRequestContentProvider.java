/*
 * Stores network request records in a database named "netrequest" and serves them as content URIs.
 * The database is opened once in onCreate and shared by every call. The collection URI queries and
 * updates with the caller's own selection. The numeric-id URI keys queries and updates on the
 * RequestId column and supplies the id for insert's result. Inserts and updates notify the URI and
 * queries register their cursor on it. dumpAllNetRequest reads every row back through a
 * ContentResolver and logs each column.
 */
package co.drasalix.snapask.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import co.drasalix.snapask.L;
import co.drasalix.snapask.db.DaoMaster;
import co.drasalix.snapask.db.NetRequestModelDao;

public class NetRequestContentProvider extends ContentProvider {
    private final static String TAG = NetRequestContentProvider.class.getSimpleName();
    //test with: adb shell content query --uri content://co.drasalix.snapaskcn.provider/NetRequest
    private static final String AUTHORITY = "co.drasalix.snapaskcn.provider";
    private static final String BASE_PATH = "NetRequest";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    public static Uri createUri(Long requestId) {
        return CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(requestId))
                .build();
    }

    /**
     * A null projection returns every column; each value is read by its DAO property ordinal.
     */
    public static void dumpAllNetRequest(ContentResolver resolver) {
        Cursor cursor = resolver.query(CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            L.D(TAG, "cursor is not null, rows count:" + cursor.getCount());
            // Placing the cursor before the first row lets the moveToNext loop start at the first
            // row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Long id = cursor.getLong(NetRequestModelDao.Properties.Id.ordinal);
                Long requestId = cursor.getLong(NetRequestModelDao.Properties.RequestId.ordinal);
                String url = cursor.getString(NetRequestModelDao.Properties.Url.ordinal);
                String status = cursor.getString(NetRequestModelDao.Properties.Status.ordinal);
                String result = cursor.getString(NetRequestModelDao.Properties.Result.ordinal);
                String error = cursor.getString(NetRequestModelDao.Properties.Error.ordinal);
                L.D(TAG, String.format("dump: id[%d] requestId[%d] status[%s]\turl[%s] result[%s] error[%s]", id,
                                                requestId, status, url, result, error));
            }
            NetRequestModelDao.closeCursor(cursor);
        } else {
            L.D(TAG, "cursor is null");
        }
    }

    private static final int NET_REQUESTS = 1;
    private static final int NET_REQUEST_ID = 2;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, NET_REQUESTS);
        // "#" matches one all-digit segment, such as NetRequest/42.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", NET_REQUEST_ID);
    }

    /**
     * Opened for writing in onCreate and used by insert, query and update.
     */
    private SQLiteDatabase db;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // TODO: Implement this to handle requests to delete one or more rows.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        // TODO: Implement this to handle requests for the MIME type of the data
        // at the given URI.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays -1 unless the URI carries a numeric id.
        long id = -1L;
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case NET_REQUEST_ID:
                // The parsed id is used only for logging and the result URI; the stored row
                // contains only what values hold.
                String idStr = uri.getLastPathSegment();
                id = Long.parseLong(idStr);
                L.D(TAG, String.format("use last path segment as id[%d]", id));
                long rowId = db.insertWithOnConflict(NetRequestModelDao.TABLENAME, null, values, SQLiteDatabase
                        .CONFLICT_REPLACE);
                break;
            default:
                break;
        }
        // Observers are notified even when the URI matched nothing and no row was written.
        getContext().getContentResolver().notifyChange(uri, null);
        L.D(TAG, String.format("insert-notifyChange uri[%s]", uri));
        // For NetRequest/42 the result is the same .../NetRequest/42 URI.
        return createUri(id);
    }

    @Override
    public boolean onCreate() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getContext(), "netrequest", null);
        db = helper.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor;
        L.D(TAG, String.format("query() uri[%s]", uri));
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case NET_REQUEST_ID:
                String lastPathId = uri.getLastPathSegment();
                // The defaults apply separately; for NetRequest/42 with a null selection and null
                // arguments, the query runs as "<RequestId column>=?" with {"42"}.
                if (selection == null) {
                    selection = NetRequestModelDao.Properties.RequestId.columnName + "=?";
                }
                if (selectionArgs == null) {
                    selectionArgs = new String[]{lastPathId};
                }
                cursor = db.query(NetRequestModelDao.TABLENAME, projection, selection, selectionArgs, null, null,
                                  sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                L.D(TAG, String.format("query-notifyChange uri[%s]", uri));
                break;
            default:
                // The collection URI, and any unmatched one, queries the whole table with the
                // caller's parameters.
                cursor = db.query(NetRequestModelDao.TABLENAME, projection, selection, selectionArgs, null, null,
                                  sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                L.D(TAG, String.format("query-notifyChange uri[%s]", uri));
                break;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Returned as -1 when the URI matches neither pattern.
        int rowsUpdated = -1;
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case NET_REQUESTS:
                rowsUpdated = db.update(NetRequestModelDao.TABLENAME, values,
                                        selection,
                                        selectionArgs);
                break;
            case NET_REQUEST_ID:
                String lastPathId = uri.getLastPathSegment();
                // The "#" pattern admits only digits here, so the clause compares RequestId with a
                // numeric literal. A caller selection is ANDed on in parentheses, e.g.
                // "<RequestId column>=7 and (x=?)".
                if (TextUtils.isEmpty(selection)) {
                    // With no selection, caller arguments are dropped because the clause holds no
                    // placeholders.
                    rowsUpdated = db.update(NetRequestModelDao.TABLENAME, values,
                                            NetRequestModelDao.Properties.RequestId.columnName + "=" + lastPathId,
                                            null);
                } else {
                    // The id is a literal, so selectionArgs bind only the caller's own
                    // placeholders.
                    rowsUpdated = db.update(NetRequestModelDao.TABLENAME, values,
                                            NetRequestModelDao.Properties.RequestId.columnName + "=" + lastPathId + " and (" + selection + ")",
                                            selectionArgs);
                }
                break;
            default:
                break;
        }
        //blindly notify
        getContext().getContentResolver().notifyChange(uri, null);
        L.D(TAG, String.format("update-notifyChange uri[%s]", uri));
        return rowsUpdated;
    }
}
