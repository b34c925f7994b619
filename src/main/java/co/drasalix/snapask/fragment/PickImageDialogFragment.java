/*
 * Shows a dialog that lists the strings passed in through the arguments. Item taps go to a
 * listener taken from the target fragment first, then from the host activity, whichever implements
 * DialogInterface.OnClickListener.
 */
package co.drasalix.snapask.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import co.drasalix.snapask.R;

import java.util.ArrayList;

public class PickImageDialogFragment extends DialogFragment {

	private static final String BUNDLE_ITEM_LIST = "co.drasalix.snapask.fragment.PickImageDialogFragment.BUNDLE_ITEM_LIST";

	private ArrayList<String> mItems;

	public static PickImageDialogFragment newInstance(ArrayList<String> items) {
		PickImageDialogFragment f = new PickImageDialogFragment();
		Bundle args = new Bundle();
		args.putStringArrayList(BUNDLE_ITEM_LIST, items);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (null != args) {
			mItems = args.getStringArrayList(BUNDLE_ITEM_LIST);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle(context.getResources().getString(R.string.send_photo_dialog_title));

		// Sized to the list so toArray fills this array in place. mItems must be set, since a
		// missing argument list makes size() throw.
		String[] items = new String[mItems.size()];
		DialogInterface.OnClickListener listener = null;
		Fragment f = getTargetFragment();
		// The target fragment wins because the activity is only tried while listener is still
		// null; if neither implements the interface, no callback runs.
		if (null == listener && null != f && f instanceof DialogInterface.OnClickListener) {
			listener = (DialogInterface.OnClickListener)f;
		}
		Activity activity = getActivity();
		if (null == listener && null != activity && activity instanceof DialogInterface.OnClickListener) {
			listener = (DialogInterface.OnClickListener)getActivity();
		}
		builder.setItems(mItems.toArray(items), listener);

		return builder.create();
	}
}
