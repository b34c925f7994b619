/*
 * Base IntentService that assigns request ids and keeps one content provider row per request.
 * ticket takes the next id from a counter and inserts its row; getExtrasForRequestId puts an id
 * into a new Bundle and extractRequestIdFromIntent reads it back, giving -1 if absent.
 */
package co.drasalix.snapask.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import co.drasalix.snapask.L;
import co.drasalix.snapask.provider.NetRequestContentProvider;

import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

public abstract class NetRequestIntentService extends IntentService {

    private static final String TAG = NetRequestIntentService.class.getSimpleName();
    private static final String BUNDLE_REQUEST_ID = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_REQUEST_ID";
    public static final long REQUEST_ID_UNDEFINED = -1;
    /**
     * Created lazily in ticket; a static starts over in each new process, so ids restart at 0.
     */
    private static AtomicLong sAtomicLong;

    public NetRequestIntentService(final String name) {
        super(name);
    }

    public static Bundle getExtrasForRequestId(Long requestId) {
        Bundle extras = new Bundle();
        extras.putLong(BUNDLE_REQUEST_ID, requestId);
        return extras;
    }

    public static Uri writeToDb(ContentResolver contentResolver, long requestId, final URL url) {
        ContentValues cv = new ContentValues();
        cv.put("requestId", requestId);
        // The url column is left out when url is null, as in ticket.
        if (url != null) {
            cv.put("url", url.toString());
        }
        Uri uri = contentResolver.insert(NetRequestContentProvider.createUri(requestId), cv);
        L.D(TAG, String.format("inserted NetRequest at[%s]", uri));
        return uri;
    }


    /**
     * synchronized so two first callers cannot both create a counter; the first ticket returns 0,
     * the next 1.
     */
    public static synchronized Long ticket(final ContentResolver contentResolver, final String action) {
        if (sAtomicLong == null) {
            sAtomicLong = new AtomicLong();
        }
        long result = sAtomicLong.getAndIncrement();
        writeToDb(contentResolver, result, null);
        if (action != null) {
            L.D(TAG, String.format("ticket requestId[%d] for %s", result, action));
        }
        return result;
    }

    public static Long extractRequestIdFromIntent(Bundle bundle) {
        long requestId = bundle.getLong(BUNDLE_REQUEST_ID, REQUEST_ID_UNDEFINED);
        return requestId;
    }
}
