/*
 * Shows a custom-layout dialog with two options. The user ID from newInstance is read in onCreate
 * and appended to the payment URL query. One option opens that URL with an ACTION_VIEW intent,
 * reports button 3 to the target fragment through onActivityResult, and dismisses. The other
 * reports request code 1 and button 2 to a MainActivity host, then dismisses.
 */
package co.drasalix.snapask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.MainActivity;
import co.drasalix.snapask.utils.APIUtil;

public class GettingCuriousDialogFragment extends DialogFragment {
	private static final String BUNDLE_USER_ID = GettingCuriousDialogFragment.class.getName() + ".BUNDLE_USER_ID";
	/**
	 * A static final field, so the value is fixed when the class is first initialised, using
	 * whatever APIUtil.getBaseUrl returns at that moment.
	 */
	private static final String ONLINE_PAYMENT_URL = APIUtil.getBaseUrl() + "/credit/package?t=";
	
	private int mUserId;
	
	private static Bundle newInstancebundle(Integer userId) {
		Bundle args = new Bundle();
		// putInt unboxes the Integer, so a null userId throws NullPointerException here, inside
		// newInstance.
		args.putInt(BUNDLE_USER_ID, userId);
		
		return args;
	}
	
	public static GettingCuriousDialogFragment newInstance(Integer userId) {	
		GettingCuriousDialogFragment f = new GettingCuriousDialogFragment();
		f.setArguments(newInstancebundle(userId));
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			// Missing key gives -1, which would then be sent as t=-1 in the payment URL.
			mUserId = args.getInt(BUNDLE_USER_ID, -1);
		}
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity(); 
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context, getTheme())
		;
	
		View view = inflater.inflate(R.layout.dialogbox_getting_curious, null, false);
		builder.setView(view);
		
		TextView onlinePayment = (TextView) view.findViewById(R.id.online_payment_text);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Example: with user ID 42 the URI is the base URL followed by /credit/package?t=42. The
		// intent is built once per dialog creation and reused by every tap.
		intent.setData(Uri.parse(ONLINE_PAYMENT_URL + mUserId));
        onlinePayment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fragment's startActivity goes through the host activity and throws
				// ActivityNotFoundException if nothing can handle the URL, in which case the
				// result and dismiss below are skipped.
				startActivity(intent);
				Fragment f = getTargetFragment();
				if (f != null) {
					Intent data = new Intent();
					data.putExtra("button", 3);
					// Uses the request code given with setTargetFragment and always reports
					// RESULT_OK.
					f.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
				}
				dismiss();
			}
		});
        
        TextView redeemCode = (TextView) view.findViewById(R.id.dismiss);
        redeemCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				// Only a MainActivity host is told; with any other host this tap just closes the
				// dialog.
				if (activity != null && activity instanceof MainActivity) {
					Intent data = new Intent();
					data.putExtra("button", 2);
					((MainActivity) activity).onDialogButtonClicked(1, 2, data);
				}
				
				dismiss();
			}
		});
		
		return builder.create();
	}
}
