/*
 * Builds a one-button message dialog from the text stored in its arguments, so the message
 * survives the fragment being recreated.
 */
package co.drasalix.snapask.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import co.drasalix.snapask.R;

/**
 * Shows a message with one OK button; OK reports to the host activity when it is a
 * DialogInterface.OnClickListener.
 */
public class AlertDialogFragment extends DialogFragment {

	private static final String BUNDLE_MESSAGE = AlertDialogFragment.class.getName() + ".BUNDLE_MESSAGE";

	public static AlertDialogFragment newInstance(String message) {
		AlertDialogFragment f = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(BUNDLE_MESSAGE, message);
		f.setArguments(args);
		return f;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DialogInterface.OnClickListener listener = null;
		// An activity that implements the interface gets onClick with BUTTON_POSITIVE. With a null
		// listener the button still closes the dialog.
		if (getActivity() instanceof DialogInterface.OnClickListener) {
			listener = (DialogInterface.OnClickListener) getActivity();
		}

		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString(BUNDLE_MESSAGE))
				.setPositiveButton(getResources().getString(R.string.ok), listener)
				.create();
	}
}
