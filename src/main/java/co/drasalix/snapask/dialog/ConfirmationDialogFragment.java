/*
 * Shows a titled OK/Cancel alert. The title goes through the argument bundle from newInstance to
 * onCreate. onCreateDialog wires OK to the host activity if it implements
 * DialogInterface.OnClickListener, or else to the target fragment. Cancel has no listener, so it
 * only closes the dialog.
 */
package co.drasalix.snapask.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import co.drasalix.snapask.R;

public class ConfirmationDialogFragment extends DialogFragment {

	private static final String BUNDLE_TITLE = ConfirmationDialogFragment.class.getName() + ".BUNDLE_TITLE";
	
	private String mTitle;
	private int mRequestCode;

	public static ConfirmationDialogFragment newInstance(String title) {
		ConfirmationDialogFragment f = new ConfirmationDialogFragment();
		f.setArguments(newInstanceBundle(title));
		
		return f;
	}
	
	private static Bundle newInstanceBundle(String title) {
		Bundle args = new Bundle();
		args.putString(BUNDLE_TITLE, title);
		
		return args;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			// If the arguments lack the key, mTitle stays null and the alert is built with no
			// title text.
			mTitle = args.getString(BUNDLE_TITLE, null);
		}
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Because listener starts null, the activity check always runs first, and the target
		// fragment is used only when the activity is not a listener.
		DialogInterface.OnClickListener listener = null;
		if (listener == null && getActivity() instanceof DialogInterface.OnClickListener) {
			listener = (DialogInterface.OnClickListener) getActivity();
		}
		if (listener == null && getTargetFragment() instanceof DialogInterface.OnClickListener) {
			listener = (DialogInterface.OnClickListener) getTargetFragment();
		}
		
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
		.setTitle(mTitle)
		.setPositiveButton(getResources().getString(R.string.ok), listener)
		.setNegativeButton(getResources().getString(R.string.cancel), null);
		
		return b.create();
	}

	/**
	 * The request code lives only in this field and never in the arguments, so a fragment
	 * recreated by the system starts again at 0.
	 */
	public int getRequestCode() {
		return mRequestCode;
	}
	public void setRequestCode(int requestCode) {
		mRequestCode = requestCode;
	}
}
