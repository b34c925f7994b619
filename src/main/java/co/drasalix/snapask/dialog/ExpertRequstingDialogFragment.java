/*
 * Shows a non-cancellable waiting dialog with a rotating image and a dismiss button. newInstance
 * stores a request code in the arguments, and onCreate reads it back. onCreateDialog inflates the
 * layout, starts the animation and resolves a listener, trying the target fragment before the host
 * activity. The dismiss button does not close the dialog itself; it only reports BUTTON_CANCEL to
 * the listener, so any closing is left to that listener.
 */
package co.drasalix.snapask.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import co.drasalix.snapask.R;

public class ExpertRequstingDialogFragment extends DialogFragment {
	public static final String BUNDLE_REQUEST_CODE = ExpertRequstingDialogFragment.class.getName() + ".BUNDLE_REQUEST_CODE";
	
	private int mRequestCode;
	
	public static final int BUTTON_START = 1;
	public static final int BUTTON_CANCEL = 2;
	public static final int REQUEST_CODE_EXPERT_REQUESTING = 1;
	
	/**
	 * The lookups in onCreateDialog run only while this is null, so a listener assigned before the
	 * dialog is built is kept and never replaced.
	 */
	OnDialogButtonClickedListener mListener = null;

	public static ExpertRequstingDialogFragment newInstance(int requestCode) {
		ExpertRequstingDialogFragment f = new ExpertRequstingDialogFragment();
		f.setArguments(newInstanceBundle(requestCode));
		
		return f;
	}
	
	private static Bundle newInstanceBundle(int requestCode) {
		Bundle args = new Bundle();
		args.putInt(BUNDLE_REQUEST_CODE, requestCode);
		
		return args;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			// With no arguments at all mRequestCode stays 0; with arguments that lack the key it
			// becomes -1.
			mRequestCode = args.getInt(BUNDLE_REQUEST_CODE, -1);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity(); 
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context, getTheme());
	
		View view = inflater.inflate(R.layout.dialogbox_expert_requesting, null, false);
		builder.setView(view);
		builder.setCancelable(false);
		
		// The target fragment takes priority over the activity here, the reverse of the order in
		// ConfirmationDialogFragment.
		if (mListener == null && getTargetFragment() instanceof OnDialogButtonClickedListener) {
			mListener = (OnDialogButtonClickedListener) getTargetFragment();
		}
		if (mListener == null && getActivity() instanceof OnDialogButtonClickedListener) {
			mListener = (OnDialogButtonClickedListener) getActivity();
		}
		
		TextView cancel = (TextView) view.findViewById(R.id.dismiss);
		ImageView image = (ImageView) view.findViewById(R.id.question_image);
        Animation rotateAboutCenterAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.rotation_center_infinite);
        image.startAnimation(rotateAboutCenterAnimation);
        // mListener is read when the button is tapped, not when the click listener is attached. If
        // no listener was found, a tap has no effect.
        cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// Reports the request code it was created with, and a null Intent.
					mListener.onDialogButtonClicked(mRequestCode, BUTTON_CANCEL, null);
				}
			}
		});
		
		return builder.create();
	}
}
