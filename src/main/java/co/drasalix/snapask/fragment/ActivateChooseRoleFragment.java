/*
 * Shows the activation step where the user picks a student or tutor role from two selectable
 * buttons, then reports it to the host ActivateActivity. The starting role comes from the
 * arguments through intToRole; setupView highlights the matching button and onRoleSelected shows
 * that role's reminder text. A click moves the highlight and updates mSelectedRole. validate
 * either reports that role, or, when none is chosen, shows a toast and reports a null result with
 * Boolean.FALSE.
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

public class ActivateChooseRoleFragment extends BaseActivateFragment implements View.OnClickListener, ActivateActivity.ActivateFragment {
    private static final String TAG = ActivateChooseRoleFragment.class.getSimpleName();

    private static final String BUNDLE_STEP_ID
            = "co.drasalix.snapask.fragment.ActivateChooseRoleFragment.BUNDLE_STEP_ID";
    private static final String BUNDLE_SELECTED_ROLE
            = "co.drasalix.snapask.fragment.ActivateChooseRoleFragment.BUNDLE_SELECTED_ROLE";

    private int mStepId;
    /**
     * ROLE_UNDEFINED means no role chosen, matching findRole.
     */
    private int mSelectedRole = ActivateActivity.ActivationModel.ROLE_UNDEFINED;

    /**
     * Null until a button is selected, either at setup or by a click. onClick uses it to clear the
     * old highlight.
     */
    @Nullable
    private View mSelectedButton;
    private TextView mRoleReminderText;

    @NonNull
    public static Fragment newInstance(int stepId, int defaultRole) {
        ActivateChooseRoleFragment fragment = new ActivateChooseRoleFragment();
        fragment.setArguments(newInstanceBundle(stepId, defaultRole));
        return fragment;
    }

    public static Bundle newInstanceBundle(int stepId, int defaultRole) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_STEP_ID, stepId);
        args.putInt(BUNDLE_SELECTED_ROLE,defaultRole);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Both keys fall back to -1 when missing and are passed to their converters unchanged.
            int step = args.getInt(BUNDLE_STEP_ID, -1);
            mStepId = ActivateActivity.intToActivationStep(step);
            int defaultRole = args.getInt(BUNDLE_SELECTED_ROLE, -1);
            mSelectedRole = ActivateActivity.ActivationModel.intToRole(defaultRole);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activate_choose_role, null);
        setupView(rootView);
        return rootView;
    }

    protected void setupView(View view) {
        // An undefined role yields -1. Generated view ids are positive, so -1 matches neither
        // button and both start unselected.
        final int selectedButtonId = findSelectedButtonId();
        int []buttonIdList = {R.id.role_student, R.id.role_tutor};
        for (int buttonId: buttonIdList) {
            View button = view.findViewById(buttonId);
            button.setOnClickListener(this);
            if (buttonId == selectedButtonId) {
                mSelectedButton = button; // Highlight initial selection
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }

        }
        mRoleReminderText = (TextView)view.findViewById(R.id.activate_role_reminder);
        // Must run after mRoleReminderText is assigned, because onRoleSelected writes to it.
        onRoleSelected();
    }

    @IdRes
    private int findSelectedButtonId() {
        // -1 is returned for any role other than student or tutor.
        @IdRes int buttonId = -1;
        switch (mSelectedRole) {
            case ActivateActivity.ActivationModel.ROLE_STUDENT:
                buttonId = R.id.role_student;
                break;
            case ActivateActivity.ActivationModel.ROLE_TUTOR:
                buttonId = R.id.role_tutor;
                break;
            default:
                break;
        }
        return buttonId;
    }

    @Override
    public void onClick(View v) {
        // Clicking the button that is already selected keeps it selected rather than toggling it
        // off.
        if (mSelectedButton != v) {
            if (mSelectedButton != null) {
                mSelectedButton.setSelected(false);
            }

            v.setSelected(true);
            mSelectedButton = v;
        }
        // A view other than the two role buttons maps to ROLE_UNDEFINED and clears the role.
        mSelectedRole = findRole(v.getId());
        onRoleSelected();
    }

    private void onRoleSelected() {
        // Any other value, including ROLE_UNDEFINED, leaves the reminder text unchanged.
        switch (mSelectedRole){
            case ActivateActivity.ActivationModel.ROLE_STUDENT:
                mRoleReminderText.setText(getResources().getString(R.string.activate_role_student_reminder));
                break;
            case ActivateActivity.ActivationModel.ROLE_TUTOR:
                mRoleReminderText.setText(getResources().getString(R.string.activate_role_tutor_reminder));
                break;
        }
    }

    /**
     * The inverse of findSelectedButtonId. Example: R.id.role_tutor gives ROLE_TUTOR, and
     * findSelectedButtonId maps ROLE_TUTOR back to R.id.role_tutor.
     */
    private int findRole(@IdRes int viewId) {
        int role;
        switch (viewId) {
            case R.id.role_student:
                role = ActivateActivity.ActivationModel.ROLE_STUDENT;
                break;
            case R.id.role_tutor:
                role = ActivateActivity.ActivationModel.ROLE_TUTOR;
                break;
            default:
                role = ActivateActivity.ActivationModel.ROLE_UNDEFINED;
                break;

        }
        return role;
    }

    @Override
    public void validate() {
        // With a role chosen, it is reported only when the host is an ActivateActivity, with no
        // error argument.
        if (mSelectedRole != ActivateActivity.ActivationModel.ROLE_UNDEFINED) {
            Activity activity = getActivity();
            if (activity != null && activity instanceof ActivateActivity) {
                L.D(TAG, String.format("selected Role[%d]", mSelectedRole));
                ((ActivateActivity) activity).onValidationDoneCallback(mStepId, mSelectedRole, null);
            }
        }else {
            // With no role, the user sees a toast and the activity receives a null result with
            // Boolean.FALSE as the third argument.
            Toast.makeText(getActivity()
                    , getResources().getString(R.string.choose_role_no_input_toast)
                    , Toast.LENGTH_SHORT).show();
            ((ActivateActivity) getActivity()).onValidationDoneCallback(mStepId, null, Boolean.FALSE);
        }
    }
}
