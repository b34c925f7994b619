/*
 * Lets the user pick one curriculum from a layout chosen by the location passed in, and reports
 * that choice to the hosting ActivateActivity. The factory packs the step id, location and a
 * default curriculum into the arguments, and onCreate unpacks them. onCreateView then inflates the
 * layout for that location, and setupView wires every known button and marks the one that matches
 * the current curriculum. Clicks move the selected state and update mSelectedCurriculum, which
 * validate later hands to the activity, or replaces with a toast and a failure report when nothing
 * was chosen. findSelectedButtonId and findCurriculum map between curriculum codes and button ids
 * in opposite directions.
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
import android.widget.TextView;
import android.widget.Toast;

import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.ActivateActivity;

public class ActivateChooseCurriculumFragment extends BaseActivateFragment implements View.OnClickListener, ActivateActivity.ActivateFragment {
	private static final String TAG = ActivateChooseCurriculumFragment.class.getSimpleName();
	private static final String BUNDLE_STEP_ID = "co.drasalix.snapask.fragment.ActivateChooseCurriculumFragment.BUNDLE_STEP_ID";
	private static final String BUNDLE_LOCATION = "co.drasalix.snapask.fragment.ActivateChooseCurriculumFragment.BUNDLE_LOCATION";
	private static final String BUNDLE_SELECTED_CURRICULUM = "co.drasalix.snapask.fragment.ActivateChooseCurriculumFragment.BUNDLE_SELECTED_CURRICULUM";
	@Nullable
	private View mSelectedButton;
	private int mStepId;
	private int mLocation;
	/**
	 * Button ids from all three location layouts. When an id is absent from the inflated layout,
	 * findViewById returns null, so every loop over this list skips null views.
	 */
	@IdRes final int[] mButtonIdList = new int[] {
		R.id.activate_curriculum_hk_ap,
		R.id.activate_curriculum_hk_dse,
		R.id.activate_curriculum_hk_gce,
		R.id.activate_curriculum_hk_ib,
		R.id.activate_curriculum_sg_al,
		R.id.activate_curriculum_sg_nl,
		R.id.activate_curriculum_sg_ol,
		R.id.activate_curriculum_sg_psle,
		R.id.activate_curriculum_sg_ib,
		R.id.activate_curriculum_tw_ast,
		R.id.activate_curriculum_tw_bct,
		R.id.activate_curriculum_tw_gsat,
	};
	private TextView mCurriculumReminderText;
	/**
	 * CURRICULUM_UNDEFINED means no curriculum is chosen, and validate() refuses to go on while it
	 * stays so.
	 */
	private int mSelectedCurriculum = ActivateActivity.ActivationModel.CURRICULUM_UNDEFINED;

	/**
	 * Sets the arguments through newInstanceBundle so onCreate reads the same keys; the framework
	 * keeps fragment arguments when it recreates the fragment.
	 */
	public static @NonNull Fragment newInstance(final int stepId, final int location, final int defaultCurriculum) {
		final Fragment fragment = new ActivateChooseCurriculumFragment();
		fragment.setArguments(newInstanceBundle(stepId, location, defaultCurriculum));
		return fragment;
	}

	/**
	 * All three values are stored as raw ints and only pass through the ActivateActivity
	 * conversion helpers when onCreate reads them back.
	 */
	public static Bundle newInstanceBundle(final int stepId, final int location, final int defaultCurriculum) {
		final Bundle args = new Bundle();
		args.putInt(BUNDLE_STEP_ID, stepId);
		args.putInt(BUNDLE_LOCATION, location);
		args.putInt(BUNDLE_SELECTED_CURRICULUM, defaultCurriculum);
		return args;
	}

	/**
	 * With no arguments the fields keep their initial values: step id and location 0, and
	 * CURRICULUM_UNDEFINED for the curriculum.
	 */
	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = this.getArguments();
		if (args != null) {
			// -1 is the fallback when a key is absent; what each conversion helper returns for it
			// is decided in ActivateActivity.
			mStepId = ActivateActivity.intToActivationStep(args.getInt(BUNDLE_STEP_ID, -1));
			mSelectedCurriculum = ActivateActivity.ActivationModel.intToCurriculum(args.getInt(BUNDLE_SELECTED_CURRICULUM, -1));
			mLocation = ActivateActivity.ActivationModel.intToLocation(args.getInt(BUNDLE_LOCATION, -1));
		} 
	}

	@Override
	public @Nullable View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		int layoutRes = 0;
		// The location picks the layout, so LOCATION_SG inflates activate_choose_curriculum_sg,
		// which holds only the buttons found there.
		switch (mLocation) {
		case ActivateActivity.ActivationModel.LOCATION_HK:
			layoutRes = R.layout.activate_choose_curriculum_hk;
			break; 
		case ActivateActivity.ActivationModel.LOCATION_SG:
			layoutRes = R.layout.activate_choose_curriculum_sg;
			break;
		case ActivateActivity.ActivationModel.LOCATION_TW:
			layoutRes = R.layout.activate_choose_curriculum_tw;
			break; 
		}
		final View rootView = inflater.inflate(layoutRes, null);
		// setupView runs before the view is returned, so the default curriculum from the arguments
		// already shows as selected on first display.
		setupView(rootView); 
		return rootView;
	}

	protected void setupView(final View view) {
		// Computed once for the loop; resource ids are positive, so -1 matches no button and
		// leaves every button unselected.
		final int selectedButtonId = findSelectedButtonId();
		for (final int buttonId : mButtonIdList) {
			final View button = view.findViewById(buttonId); 
			if (button != null) { 
				button.setOnClickListener(this); 
				if (buttonId == selectedButtonId) {
					mSelectedButton = button;
					button.setSelected(true);  
				} else {
					button.setSelected(false);
				}
			}
		}
		mCurriculumReminderText = (TextView)view.findViewById(R.id.activate_curriculum_reminder);
	}

	/**
	 * Maps mSelectedCurriculum to its button, for example CURRICULUM_TW_GSAT gives
	 * activate_curriculum_tw_gsat; any code without a case gives -1.
	 */
	private @IdRes int findSelectedButtonId() {
		switch (mSelectedCurriculum) {
		case ActivateActivity.ActivationModel.CURRICULUM_HK_AP:
			return R.id.activate_curriculum_hk_ap;
		case ActivateActivity.ActivationModel.CURRICULUM_HK_GCE:
			return R.id.activate_curriculum_hk_gce;
		case ActivateActivity.ActivationModel.CURRICULUM_HK_DSE:
			return R.id.activate_curriculum_hk_dse;
		case ActivateActivity.ActivationModel.CURRICULUM_HK_IB:
			return R.id.activate_curriculum_hk_ib;
		case ActivateActivity.ActivationModel.CURRICULUM_SG_AL:
			return R.id.activate_curriculum_sg_al;
		case ActivateActivity.ActivationModel.CURRICULUM_SG_NL:
			return R.id.activate_curriculum_sg_nl;
		case ActivateActivity.ActivationModel.CURRICULUM_SG_OL:
			return R.id.activate_curriculum_sg_ol;
		case ActivateActivity.ActivationModel.CURRICULUM_SG_PSLE:
			return R.id.activate_curriculum_sg_psle;
		case ActivateActivity.ActivationModel.CURRICULUM_SG_IB:
			return R.id.activate_curriculum_sg_ib;
		case ActivateActivity.ActivationModel.CURRICULUM_TW_BCT:
			return R.id.activate_curriculum_tw_bct; 
		case ActivateActivity.ActivationModel.CURRICULUM_TW_GSAT:
			return R.id.activate_curriculum_tw_gsat;
		case ActivateActivity.ActivationModel.CURRICULUM_TW_AST:
			return R.id.activate_curriculum_tw_ast;
		default:
			return -1;
		}
	}

	/**
	 * Inverse of findSelectedButtonId, for example hk_ap gives CURRICULUM_HK_AP. Any other id gives
	 * CURRICULUM_UNDEFINED.
	 */
	private int findCurriculum(@IdRes final int viewID) {
		int curriculum;
		switch (viewID) {
		case R.id.activate_curriculum_hk_ap:
			curriculum = ActivateActivity.ActivationModel.CURRICULUM_HK_AP;
			break;
		case R.id.activate_curriculum_hk_gce:
			curriculum = ActivateActivity.ActivationModel.CURRICULUM_HK_GCE;
			break;
		case R.id.activate_curriculum_hk_dse:
			curriculum = ActivateActivity.ActivationModel.CURRICULUM_HK_DSE;
			break;
		case R.id.activate_curriculum_hk_ib:
			curriculum = ActivateActivity.ActivationModel.CURRICULUM_HK_IB;
			break;
		case R.id.activate_curriculum_sg_al:
			curriculum = ActivateActivity.ActivationModel.CURRICULUM_SG_AL;
			break;
		case R.id.activate_curriculum_sg_nl:
			curriculum = ActivateActivity.ActivationModel.CURRICULUM_SG_NL;
			break;
		case R.id.activate_curriculum_sg_ol:
			curriculum = ActivateActivity.ActivationModel.CURRICULUM_SG_OL;
			break;
		case R.id.activate_curriculum_sg_psle:
			curriculum = ActivateActivity.ActivationModel.CURRICULUM_SG_PSLE;
			break;
		case R.id.activate_curriculum_sg_ib:
			curriculum = ActivateActivity.ActivationModel.CURRICULUM_SG_IB;
			break;
		case R.id.activate_curriculum_tw_bct:
			curriculum = ActivateActivity.ActivationModel.CURRICULUM_TW_BCT;
			break;
		case R.id.activate_curriculum_tw_gsat:
			curriculum = ActivateActivity.ActivationModel.CURRICULUM_TW_GSAT;
			break;
		case R.id.activate_curriculum_tw_ast:
			curriculum = ActivateActivity.ActivationModel.CURRICULUM_TW_AST;
			break;
		default:
			curriculum = ActivateActivity.ActivationModel.CURRICULUM_UNDEFINED;
			break;
		}
		return curriculum;
	}

	/**
	 * Only buttons from mButtonIdList get this listener, attached in setupView.
	 */
	@Override
	public void onClick(final View view) {
		// Clicking the already selected button skips the toggling, but the curriculum is still
		// recomputed below.
		if (mSelectedButton != view) {
			if (mSelectedButton != null) { 
				mSelectedButton.setSelected(false); 
			}
			view.setSelected(true); 
			mSelectedButton = view;
		}
		final int curriculum = findCurriculum(view.getId());
		// The code from findCurriculum passes through intToCurriculum before being stored, so
		// validate compares the converted value.
		mSelectedCurriculum = ActivateActivity.ActivationModel.intToCurriculum(curriculum);
	}

	@Override
	public void validate() {
		// Buttons are disabled before reporting so the choice cannot change while the activity
		// handles it; they stay disabled on success and come back on only when nothing was chosen.
		setAcceptInput(false);
		if (mSelectedCurriculum != ActivateActivity.ActivationModel.CURRICULUM_UNDEFINED) {
			final Activity activity = getActivity();
			// The success callback is made only when the host is an ActivateActivity; otherwise
			// nothing is reported and the buttons remain disabled.
			if (activity != null && activity instanceof ActivateActivity) {
				L.D(TAG, String.format("selected Curriculum[%d]", mSelectedCurriculum));
				((ActivateActivity)activity).onValidationDoneCallback(mStepId, mSelectedCurriculum, null);
			}
		} else {
			// An empty choice shows a toast, re-enables the buttons so the user can pick, then
			// reports a null value with FALSE.
			Toast.makeText(getActivity(), 
					getResources().getString(R.string.activate_choose_curriculum_no_input_toast), 
					Toast.LENGTH_SHORT).show();
			setAcceptInput(true);
			((ActivateActivity)getActivity()).onValidationDoneCallback(mStepId, null, Boolean.FALSE);
		}
	}

	@Override
	public void setAcceptInput(boolean acceptInput) {
		super.setAcceptInput(acceptInput);
		final View view = getView();
		for (final int buttonId : mButtonIdList) {
			final View button = view.findViewById(buttonId); 
			if (button != null) { 
				button.setEnabled(acceptInput);
			}
		}
	}

}
