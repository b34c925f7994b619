/*
 * Watches for change notifications about one network request. On each change it reloads that
 * request through the content provider and calls onSuccess or onError, chosen by the request's
 * status. Subclasses supply the two callbacks. A missing row, or any other status, produces no
 * callback. checkForStatusChange can also be called directly, without a change notification.
 */
package co.drasalix.snapask.db;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;

import co.drasalix.snapask.L;

public abstract class NetRequestModelContentObserver extends ContentObserver {
  private static final String TAG = NetRequestModelContentObserver.class.getSimpleName();

  private Handler mHandler;

  private final ContentResolver mContentResolver;
  private Long mRequestId;

  public NetRequestModelContentObserver(Handler handler, ContentResolver contentResolver, Long requestId) {
    super(handler);
    mHandler = handler;
    mContentResolver = contentResolver;
    mRequestId = requestId;
  }

  public Handler getHandler() {
    return mHandler;
  }

  @Override
  public void onChange(boolean selfChange) {
    super.onChange(selfChange);
    checkForStatusChange();
  }

  public void checkForStatusChange() {
    NetRequestModel netRequestModel = NetRequestModelDao.factory(mContentResolver, mRequestId);
    if (null != netRequestModel) {
      final String status = netRequestModel.getStatus();
      // Status matching is exact and case-sensitive. Each later change notification runs the check
      // again, so a callback can fire repeatedly while the status stays the same.
      switch (status) {
        case "SUCCESS":
          L.D(TAG, String.format("call onSuccess requestId[%d] netRequest[%s]", mRequestId, netRequestModel));
          onSuccess(mRequestId, netRequestModel);
          break;

        case "ERROR":
          L.D(TAG, String.format("call onError requestId[%d] netRequest[%s]", mRequestId, netRequestModel));
          onError(mRequestId, netRequestModel);
          break;
      }
    }
  }

  abstract public void onSuccess(Long requestId, NetRequestModel netRequest);

  abstract public void onError(Long requestId, NetRequestModel netRequest);
}
