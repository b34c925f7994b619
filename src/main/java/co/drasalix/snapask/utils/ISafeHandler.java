/*
 * Callback that SafeHandler forwards each received message to.
 */
package co.drasalix.snapask.utils;

import android.os.Message;

public interface ISafeHandler {
  void handleMessage(Message msg);
}
