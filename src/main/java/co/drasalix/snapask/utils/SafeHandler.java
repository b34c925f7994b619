/*
 * Handler holding its target only weakly, so queued messages don't keep it alive; messages after
 * collection are dropped.
 */
package co.drasalix.snapask.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class SafeHandler<T extends ISafeHandler> extends Handler {
  private final WeakReference<T> mTarget;

  public SafeHandler(T t) {
    mTarget = new WeakReference<T>(t);
  }

  @Override
  public void handleMessage(Message msg) {
    T t = mTarget.get();
    if (t != null) {
      t.handleMessage(msg);
    }
  }
}
