/*
 * Shows a start/cancel dialog whose text includes the token_total count from the app preferences.
 * The request code goes in through the arguments. onCreateDialog formats the count into a string
 * resource and resolves a listener, trying the target fragment first and then the activity. Both
 * buttons report BUTTON_START or BUTTON_CANCEL with the request code, and neither one dismisses
 * the dialog itself.
 */
package co.drasalix.snapask.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import co.drasalix.snapask.R;
import co.drasalix.snapask.http.PrefManager;

public class RequestTutorDialogFragment extends DialogFragment {

	private static final String BUNDLE_REQUEST_CODE = RequestTutorDialogFragment.class.getName() + ".BUNDLE_REQUEST_CODE";
	public static final int BUTTON_START = 1;
	public static final int BUTTON_CANCEL = 2;
	private int mRequestCode;

	/**
	 * Lookups run only while this is null, so a listener set before onCreateDialog is kept.
	 */
	OnDialogButtonClickedListener mListener = null;

	public static RequestTutorDialogFragment newInstance(int requestCode) {
		RequestTutorDialogFragment f = new RequestTutorDialogFragment();
		f.setArguments(newInstanceBundle(requestCode));
		
		return f;
	}
	
	private static Bundle newInstanceBundle(int requestCode) {
		Bundle args = new Bundle();
		args.putInt(BUNDLE_REQUEST_CODE, requestCode);
		
		return args;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// With no arguments mRequestCode stays 0; with arguments that lack the key it becomes
			// -1.
			mRequestCode = args.getInt(BUNDLE_REQUEST_CODE, -1);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		AlertDialog.Builder builder = new AlertDialog.Builder(context, getTheme());

		View view = inflater.inflate(R.layout.dialogbox_start_request, null, false);
		builder.setView(view);

		TextView dialogButtonStart = (TextView) view.findViewById(R.id.start);
		TextView cancel = (TextView) view.findViewById(R.id.dismiss);

		TextView text = (TextView) view.findViewById(R.id.text);
		// Defaults to 0 when the preference was never written. Example: a stored value of 5 is
		// formatted into the string as 5.
		int tokenTotal = PrefManager.getAppPreference(getContext()).getInt("token_total", 0);
		text.setText(this.getResources().getString(R.string.tutor_connect_with_credits_left, tokenTotal));

		// This is attached before mListener is resolved below. That works because the click
		// handler reads the field at tap time, not now.
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onDialogButtonClicked(mRequestCode, BUTTON_CANCEL, null);
				}
			}
		});

		if (mListener == null && getTargetFragment() instanceof OnDialogButtonClickedListener) {
			mListener = (OnDialogButtonClickedListener) getTargetFragment();
		}
		if (mListener == null && getActivity() instanceof OnDialogButtonClickedListener) {
			mListener = (OnDialogButtonClickedListener) getActivity();
		}

		dialogButtonStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onDialogButtonClicked(mRequestCode, BUTTON_START, null);
				}
			}
		});
		
		return builder.create();
	}
}
