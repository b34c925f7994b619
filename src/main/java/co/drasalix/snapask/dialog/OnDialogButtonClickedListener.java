/*
 * Callback through which dialogs report a request code, the pressed button and optional Intent
 * data.
 */
package co.drasalix.snapask.dialog;

import android.content.Intent;

public interface OnDialogButtonClickedListener {
	public void onDialogButtonClicked(int requestCode, int whichButton, Intent data);
}
