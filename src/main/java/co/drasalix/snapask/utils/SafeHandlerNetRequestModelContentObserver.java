/*
 * Turns the success and error callbacks of a NetRequestModelContentObserver into messages on the
 * observer's Handler, sent only while a Resumable reports its screen resumed.
 */
package co.drasalix.snapask.utils;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Message;

import co.drasalix.snapask.db.NetRequestModel;
import co.drasalix.snapask.db.NetRequestModelContentObserver;

/**
 * Subclass of NetRequestModelContentObserver
 * This class only returns results to the handler when the Resumable reports
 * that the activity / fragment calling this observer is resumed.
 */
public class SafeHandlerNetRequestModelContentObserver extends NetRequestModelContentObserver {
  private Resumable mResumable;
  private int mSuccessCode;
  private int mErrorCode;

  public SafeHandlerNetRequestModelContentObserver(Handler handler,
                                                   ContentResolver contentResolver,
                                                   Long id) {
    super(handler, contentResolver, id);
  }

  /**
   * Until this is called both callbacks send nothing.
   */
  public void setResumable(Resumable resumable) {
    mResumable = resumable;
  }

  /**
   * These become msg.what for success and error; if never set both are 0, and the handler cannot
   * tell them apart.
   */
  public void setCode(int successCode, int errorCode) {
    mSuccessCode = successCode;
    mErrorCode = errorCode;
  }

  /**
   * A result arriving while not resumed is dropped, not held for later; msg.obj carries the
   * NetRequestModel for the handler to read.
   */
  @Override
  public void onSuccess(Long id, NetRequestModel netRequestModel) {
    if (mResumable != null && mResumable.checkIsResumed()) {
      Message msg = new Message();
      msg.what = mSuccessCode;
      msg.obj = netRequestModel;
      getHandler().sendMessage(msg);
    }
  }

  @Override
  public void onError(Long id, NetRequestModel netRequestModel) {
    if (mResumable != null && mResumable.checkIsResumed()) {
      Message msg = new Message();
      msg.what = mErrorCode;
      msg.obj = netRequestModel;
      getHandler().sendMessage(msg);
    }
  }

  public interface Resumable {
    boolean checkIsResumed();
  }
}
