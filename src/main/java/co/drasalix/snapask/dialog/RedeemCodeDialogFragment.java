/*
 * Takes a text code and sends it to a MainActivity host while showing a spinner. The user ID
 * passes through the arguments into mUserId. Tapping the redeem view hides the entry layout and
 * shows a waiting layout with a rotating ring. It then sends the code as request code 2, button 4,
 * with the text under the "code" extra. The dialog stays open on this path, and the cancel view
 * only dismisses it.
 */
package co.drasalix.snapask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.MainActivity;

public class RedeemCodeDialogFragment extends DialogFragment {
	private static final String BUNDLE_USER_ID = RedeemCodeDialogFragment.class.getName() + ".BUNDLE_USER_ID";
	
	private int mUserId;

	private static Bundle newInstancebundle(Integer userId) {
		Bundle args = new Bundle();
		args.putInt(BUNDLE_USER_ID, userId);
		
		return args;
	}
	
	public static RedeemCodeDialogFragment newInstance(Integer userId) {	
		RedeemCodeDialogFragment f = new RedeemCodeDialogFragment();
		f.setArguments(newInstancebundle(userId));
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			// With no arguments mUserId stays 0; with arguments that lack the key it becomes -1.
			mUserId = args.getInt(BUNDLE_USER_ID, -1);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(context, getTheme());
		
		View view = inflater.inflate(R.layout.dialogbox_redeem_code, null, false);
		builder.setView(view);
		
		TextView cancel = (TextView) view.findViewById(R.id.cancel_text);
		TextView redeem2 = (TextView) view.findViewById(R.id.redeem_text2);
		final EditText codeBox = (EditText) view.findViewById(R.id.code_edit_text);
		
		final ImageView redRing = (ImageView) view.findViewById(R.id.red_ring);
        // One Animation instance is loaded up front and restarted on every redeem tap.
        final Animation rotateAboutCenterAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.rotation_center_infinite);
        
        final RelativeLayout redeemCodeLayout = (RelativeLayout) view.findViewById(R.id.redeem_code_layout);
        final RelativeLayout waitingLayout = (RelativeLayout) view.findViewById(R.id.waiting_layout);
        redeem2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code is read before the layouts switch, and it is sent with no check, so an
				// empty box sends an empty string.
				String code = codeBox.getText().toString();
				
				// INVISIBLE rather than GONE keeps the entry layout's space in the view hierarchy
				// while the waiting layout is shown.
				redeemCodeLayout.setVisibility(View.INVISIBLE);
				waitingLayout.setVisibility(View.VISIBLE);
				redRing.startAnimation(rotateAboutCenterAnimation);
				
				Activity activity = getActivity();
				// With a host other than MainActivity, the waiting state still appears but no code
				// is sent, and the ring keeps spinning until the user cancels.
				if (activity != null && activity instanceof MainActivity) {
					Intent data = new Intent();
					data.putExtra("button", 4);
					data.putExtra("code", code);
					((MainActivity) activity).onDialogButtonClicked(2, 4, data);
				}
			}
		});
        
        cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses in either state, including while the waiting layout is showing.
				dismiss();	
			}
		});
		
		return builder.create();
	}
}
