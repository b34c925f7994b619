/*
 * Shows a two-button role picker and, on a tap, hands the chosen role to
 * ChinaLoginActivity.onValidationDoneCallback, together with the step id taken from the arguments
 * and no error.
 */
package co.drasalix.snapask.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.ActivateActivity;
import co.drasalix.snapask.activity.ChinaLoginActivity;

public class ChooseRoleFragment extends Fragment implements View.OnClickListener {
    private static final String BUNDLE_STEP_ID = "co.drasalix.snapask.fragment.ChooseRoleFragment.BUNDLE_STEP_ID";
    private int mStepId;

    public static Fragment newInstance(int stepId) {
        ChooseRoleFragment f = new ChooseRoleFragment();
        f.setArguments(newInstanceBundle(stepId));
        return f;
    }

    public static Bundle newInstanceBundle(int stepId) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_STEP_ID, stepId);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key leaves the step id at -1; with no arguments at all it stays 0.
            mStepId = args.getInt(BUNDLE_STEP_ID, -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both buttons share this fragment as their click listener, and onClick tells them apart
        // by view id.
        View rootView = inflater.inflate(R.layout.fragment_select_role2, container, false);
        rootView.findViewById(R.id.a_student).setOnClickListener(this);
        rootView.findViewById(R.id.a_tutor).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        Activity activity = getActivity();
        // Clicks are ignored unless the host is a ChinaLoginActivity; the student and tutor
        // buttons map to ROLE_STUDENT and ROLE_TUTOR, each passed with a null error.
        if (activity instanceof ChinaLoginActivity) {
            switch (view.getId()) {
                case R.id.a_student:
                    ((ChinaLoginActivity) activity).onValidationDoneCallback(mStepId, ActivateActivity.ActivationModel.ROLE_STUDENT, null);
                    break;

                case R.id.a_tutor:
                    ((ChinaLoginActivity) activity).onValidationDoneCallback(mStepId, ActivateActivity.ActivationModel.ROLE_TUTOR, null);
                    break;
            }
        }
    }
}
