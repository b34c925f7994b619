/*
 * Exposes three SQLite tables, messages, questions and subjects, as content URIs under one
 * authority. The static builders make the URIs that callers use, often with a questionId query
 * parameter. Every CRUD method maps the URI to a code through the shared UriMatcher and switches
 * on it. The UriMatcher compares only the path, so query parameters never change which case runs.
 * Writes notify observers of the URI, and queries register their cursor on it, so observers reload
 * after a change.
 */
package co.drasalix.snapask.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import co.drasalix.snapask.L;
import co.drasalix.snapask.db.core.Meta;

/**
 * our in application's content provider
 */
public class CoreContentProvider extends ContentProvider {
    /**
     * Log tag passed to L.D for every debug line below.
     */
    private final static String TAG = CoreContentProvider.class.getSimpleName();
    //test with:
    // adb shell content query --uri content://co.drasalix.snapaskcn.provider.core/messages?questionId=2
    // adb shell content query --uri content://co.drasalix.snapaskcn.provider.core/questions?questionId=2
    // adb shell content query --uri content://co.drasalix.snapaskcn.provider.core/subjects
    private static final String AUTHORITY = "co.drasalix.snapaskcn.provider.core";

    private static final String BASE_PATH_FOR_MESSAGES = "messages";
    public static final Uri CONTENT_URI_FOR_MESSAGES = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_FOR_MESSAGES);

    private static final String BASE_PATH_FOR_QUESTIONS = "questions";
    public static final Uri CONTENT_URI_FOR_QUESTIONS = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_FOR_QUESTIONS);

    private static final String BASE_PATH_FOR_SUBJECTS = "subjects";
    public static final Uri CONTENT_URI_FOR_SUBJECTS = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_FOR_SUBJECTS);

    public static Uri createUriForQuestionMessages(long questionId) {
        return CONTENT_URI_FOR_MESSAGES.buildUpon()
                .appendQueryParameter("questionId", String.valueOf(questionId))
                .build();
    }

    /**
     * For questionId 2 and messageId 15 this gives .../messages/15?questionId=2; insert returns
     * this shape for a new message.
     */
    public static Uri createUriForAQuestionMessage(long questionId, long messageId) {
        return CONTENT_URI_FOR_MESSAGES.buildUpon()
                .appendPath(String.valueOf(messageId))
                .appendQueryParameter("questionId", String
                        .valueOf(questionId))
                .build();
    }

    /**
     * query and update read the questionId parameter back with getQueryParameter.
     */
    public static Uri createUriForAQuestion(long questionId) {
        return CONTENT_URI_FOR_QUESTIONS.buildUpon()
                .appendQueryParameter("questionId", String.valueOf(questionId))
                .build();
    }

    /**
     * Adds nothing, so the result equals CONTENT_URI_FOR_SUBJECTS.
     */
    public static Uri createUriForSubject() {
        return CONTENT_URI_FOR_SUBJECTS.buildUpon()
                .build();
    }

    /**
     * Codes returned by sURIMatcher; a URI that fits no pattern yields NO_MATCH, which no switch
     * case handles.
     */
    private static final int MESSAGES = 1;
    private static final int QUESTIONS = 2;
    private static final int SUBJECTS = 3;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_FOR_MESSAGES, MESSAGES);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_FOR_QUESTIONS, QUESTIONS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_FOR_SUBJECTS, SUBJECTS);
    }

    /**
     * Created in onCreate, which the framework calls before the CRUD methods; each call asks it
     * for a database.
     */
    private Meta.MySQLiteHelper mSqliteHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stays 0 for questions or unmatched URIs, and then no notification is sent.
        int rowsDeleted = 0;
        SQLiteDatabase db = mSqliteHelper.getWritableDatabase();
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case MESSAGES:
                // Selection and arguments go through unchanged, so a null selection removes every
                // row of the table.
                rowsDeleted = db.delete("messages", selection, selectionArgs);
                notifyChange(uri);
                break;
            case SUBJECTS:
                rowsDeleted = db.delete("subjects", selection, selectionArgs);
                notifyChange(uri);
                break;
        }
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // TODO: Implement this to handle requests for the MIME type of the data
        // at the given URI.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A null values object returns null before the database is opened or anyone is notified.
        if (values == null) return null;
        Uri ret = null;
        SQLiteDatabase db = mSqliteHelper.getWritableDatabase();
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case MESSAGES:
                // Unboxing the Long from getAsLong throws a NullPointerException when values lack
                // questionId, so a message insert requires that key.
                long _id = values.getAsLong("questionId");
                // CONFLICT_REPLACE replaces a row that clashes on a unique key; the returned row
                // ID becomes the message segment of the result URI.
                long id = db.insertWithOnConflict("messages", null, values, SQLiteDatabase
                        .CONFLICT_REPLACE);
                ret = createUriForAQuestionMessage(_id, id);
                break;
            case QUESTIONS:
                long _id2 = values.getAsLong("questionId");
                // The row ID is not kept; the result URI is built from questionId alone.
                db.insertWithOnConflict("questions", null, values, SQLiteDatabase
                        .CONFLICT_REPLACE);
                ret = createUriForAQuestion(_id2);
                break;
            case SUBJECTS:
                db.insertWithOnConflict("subjects", null, values, SQLiteDatabase
                        .CONFLICT_REPLACE);
                ret = createUriForSubject();
                break;
        }
        // Runs for every URI that reaches the switch, including unmatched ones, which return null.
        notifyChange(uri);
        L.D(TAG, String.format("insert-notifyChange uri[%s]", uri));
        return ret;
    }

    @Override
    public boolean onCreate() {
        mSqliteHelper = new Meta.MySQLiteHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        L.D(TAG, String.format("query() uri[%s]", uri));
        SQLiteDatabase db = mSqliteHelper.getReadableDatabase();
        int uriType = sURIMatcher.match(uri);
        Cursor cursor = null;
        switch (uriType) {
            case MESSAGES:
                // The caller's selection and arguments are overwritten, so messages are always
                // filtered by the questionId parameter.
                String questionId = uri.getQueryParameter("questionId");
                selection = "questionId=?";
                selectionArgs = new
                        String[]{questionId};
                cursor = db.query("messages", projection, selection, selectionArgs, null, null, sortOrder);
                setNotificationUri(uri, cursor);
                L.D(TAG, String.format("query-notifyChange uri[%s]", uri));
                break;
            case QUESTIONS:
                String questionId2 = uri.getQueryParameter("questionId");
                // Without the parameter the caller's selection is used as given; for example, a
                // plain .../questions query with a null selection lists every question.
                if (questionId2 != null) {
                    selection = "questionId=?";
                    selectionArgs = new String[]{questionId2};
                }
                cursor = db.query("questions", projection, selection, selectionArgs, null, null, sortOrder);
                setNotificationUri(uri, cursor);
                L.D(TAG, String.format("query-notifyChange uri[%s]", uri));
                break;
            case SUBJECTS:
                cursor = db.query("subjects", projection, selection, selectionArgs, null, null, sortOrder);
                setNotificationUri(uri, cursor);
                L.D(TAG, String.format("query-notifyChange uri[%s]", uri));
                break;
        }
        // Null for a URI that fits no pattern.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int rowUpdated = 0;
        SQLiteDatabase db = mSqliteHelper.getWritableDatabase();
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case QUESTIONS:
                // Only questions can be updated; the caller's selection and arguments are ignored
                // in favour of the questionId parameter.
                String questionId2 = uri.getQueryParameter("questionId");

                rowUpdated = db.update("questions", values, "questionId=?", new String[]{questionId2});
                notifyChange(uri);
                break;
        }
        return rowUpdated;
    }

    /**
     * A null observer argument means every observer registered for the URI is told.
     */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private void setNotificationUri(Uri uri, Cursor cursor) {
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }

    /**
     * Messages are inserted in a loop with replace-on-conflict; any other URI falls back to the
     * base class.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mSqliteHelper.getWritableDatabase();
        int uriType = sURIMatcher.match(uri);
        int rowInserted = 0;
        switch (uriType) {
            case MESSAGES:
                int valuesListSize = values.length;
                for (int i = 0; i < valuesListSize; i++) {
                    // With 250 rows, observers hear once when i reaches 100 and once after the
                    // loop; with 100 rows or fewer, only the final notification fires.
                    if (i == 100) {
                        // notify once after the first 100 rows
                        notifyChange(uri);
                    }
                    db.insertWithOnConflict("messages", null, values[i], SQLiteDatabase
                            .CONFLICT_REPLACE);
                    // Counts each row handed to the insert, whatever that insert returned.
                    rowInserted++;
                }
                notifyChange(uri);
                break;
            default:
                rowInserted = super.bulkInsert(uri, values);
                break;
        }
        return rowInserted;
    }


}
