/*
 * Lets the user pick one of three location buttons and reports the choice to the hosting
 * ActivateActivity when validate is called. The factory stores the step id and a default location
 * as arguments. onCreate reads them and, after recreation, prefers the location saved by
 * onSaveInstanceState. setupView wires the buttons and marks the one that matches
 * mSelectedLocation. onClick moves the selected state and records the location through
 * onLocationSelected, and validate either passes the location on or shows a toast and reports
 * FALSE.
 */
package co.drasalix.snapask.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.ActivateActivity;

public class ActivateChooseLocationFragment extends BaseActivateFragment implements View.OnClickListener, 
ActivateActivity.ActivateFragment {
	private static final String TAG = ActivateChooseLocationFragment.class.getSimpleName();
	private static final String BUNDLE_STEP_ID = "co.drasalix.snapask.fragment.ActivateChooseLocationFragment.BUNDLE_STEP_ID";
	private static final String BUNDLE_SELECTED_LOCATION = "co.drasalix.snapask.fragment.ActivateChooseLocationFragment.BUNDLE_SELECTED_LOCATION";
	@Nullable
	private View mSelectedButton;
	/**
	 * Returned unchanged with both the success and the failure callback in validate.
	 */
	private int mStepId;
	/**
	 * LOCATION_UNDEFINED means no location is chosen yet.
	 */
	private int mSelectedLocation = ActivateActivity.ActivationModel.LOCATION_UNDEFINED;

	public static @NonNull Fragment newInstance(final int stepId, final int defaultLocation) {
		final Fragment fragment = new ActivateChooseLocationFragment();
		fragment.setArguments(newInstanceBundle(stepId, defaultLocation));
		return fragment;
	}

	/**
	 * Values are stored as raw ints; onCreate passes them through the ActivateActivity conversion
	 * helpers when reading them.
	 */
	public static Bundle newInstanceBundle(final int stepId, final int defaultLocation) {
		final Bundle args = new Bundle();
		args.putInt(BUNDLE_STEP_ID, stepId);
		args.putInt(BUNDLE_SELECTED_LOCATION, defaultLocation);
		return args;
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = this.getArguments();
		if (args != null) {
			mStepId = ActivateActivity.intToActivationStep(args.getInt(BUNDLE_STEP_ID, -1));
			mSelectedLocation = ActivateActivity.ActivationModel.intToLocation(args.getInt(BUNDLE_SELECTED_LOCATION, -1));
		}
		// A saved value wins over the argument default, so a choice made before recreation
		// survives; the current value is the fallback when the key is missing.
		if (savedInstanceState != null) {
			mSelectedLocation = savedInstanceState.getInt(BUNDLE_SELECTED_LOCATION, mSelectedLocation);
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the location is saved; the step id is read again from the arguments, which the
		// framework keeps.
		outState.putInt(BUNDLE_SELECTED_LOCATION, mSelectedLocation);
	}

	@Override
	public @Nullable View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.activate_choose_location, null);
		setupView(rootView);
		return rootView;
	}

	protected void setupView(final View view) {
		// -1 matches no resource id, so with LOCATION_UNDEFINED all three buttons start
		// unselected.
		final int selectedButtonId = findSelectedButtonId();
		final int[] buttonIdList = new int[] {
				R.id.location_hk, 
				R.id.location_sg,
				R.id.location_tw,
		};
		// The three ids must exist in activate_choose_location, because each found view is used
		// without a null check.
		for (int buttonId : buttonIdList) {
			final View button = view.findViewById(buttonId); 
			button.setOnClickListener(this); 
			if (buttonId == selectedButtonId) {
				mSelectedButton = button;
				button.setSelected(true); 
			} else {
				button.setSelected(false);
			}
		}
	}

	/**
	 * These codes must match findLocation and the layout switch in
	 * ActivateChooseCurriculumFragment, which relies on the same location codes.
	 */
	private @IdRes int findSelectedButtonId() {
		switch (mSelectedLocation) {
		case ActivateActivity.ActivationModel.LOCATION_HK:
			return R.id.location_hk;
		case ActivateActivity.ActivationModel.LOCATION_SG:
			return R.id.location_sg;
		case ActivateActivity.ActivationModel.LOCATION_TW:
			return R.id.location_tw;
		default:
			return -1;
		}
	}

	@Override
	public void onClick(final View view) {
		// Only the three location ids are handled; clicks from any other view change nothing.
		switch (view.getId()) {
		case R.id.location_hk:
		case R.id.location_sg:
		case R.id.location_tw:
			if (mSelectedButton != view) {
				if (mSelectedButton != null) { 
					mSelectedButton.setSelected(false); 
				}
				view.setSelected(true); 
				mSelectedButton = view;
			}
			// Clicking the chosen button again skips the toggling but still calls
			// onLocationSelected, which stores the same location again.
			onLocationSelected(view.getId());
		}
	}

	/**
	 * Inverse of findSelectedButtonId, for example location_sg gives LOCATION_SG. Unknown ids give
	 * LOCATION_UNDEFINED.
	 */
	private int findLocation(@IdRes final int viewId) {
		int location;
		switch (viewId) {
		case R.id.location_hk:
			location = ActivateActivity.ActivationModel.LOCATION_HK;
			break;
		case R.id.location_sg:
			location = ActivateActivity.ActivationModel.LOCATION_SG;
			break;
		case R.id.location_tw:
			location = ActivateActivity.ActivationModel.LOCATION_TW;
			break;
		default:
			location = ActivateActivity.ActivationModel.LOCATION_UNDEFINED;
			break;
		}
		return location;
	}

	/**
	 * Turns the clicked id into a location code and stores it, for example location_tw sets
	 * LOCATION_TW.
	 */
	private void onLocationSelected(@IdRes final int viewId) {
		final int location = findLocation(viewId);
		L.D(TAG, String.format("clicked on button represents location[%d]", location));
		// An unknown id leaves the previous choice in place rather than clearing it.
		if (location != ActivateActivity.ActivationModel.LOCATION_UNDEFINED) {
			mSelectedLocation = location;
		}
	}

	/**
	 * Unlike the curriculum step, input is never disabled here. With no choice a toast is shown
	 * and the activity gets a null value with FALSE.
	 */
	@Override
	public void validate() {
		if (mSelectedLocation != ActivateActivity.ActivationModel.LOCATION_UNDEFINED) {
			final Activity activity = getActivity();
			// The success callback is made only when the host is an ActivateActivity; otherwise
			// nothing is reported.
			if (activity != null && activity instanceof ActivateActivity) {
				L.D(TAG, String.format("selected location[%d]", mSelectedLocation));
				((ActivateActivity)activity).onValidationDoneCallback(mStepId, mSelectedLocation, null);
			}
		} else {
			Toast.makeText(getActivity(), 
					getResources().getString(R.string.activate_choose_location_no_input_toast), 
					Toast.LENGTH_SHORT).show();
			((ActivateActivity)getActivity()).onValidationDoneCallback(mStepId, null, Boolean.FALSE);
		}
	}

}
