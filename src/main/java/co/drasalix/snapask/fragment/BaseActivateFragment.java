/*
 * Base for activation step fragments that stores and logs whether the step currently accepts
 * input; validate does nothing unless a subclass overrides it.
 */
package co.drasalix.snapask.fragment;

import android.support.v4.app.Fragment;

import co.drasalix.snapask.L;
import co.drasalix.snapask.activity.ActivateActivity;

public class BaseActivateFragment extends Fragment implements ActivateActivity.ActivateFragment {
    private static final String TAG = BaseActivateFragment.class.getSimpleName();
    private boolean mIsAcceptInput;

    public boolean isAcceptInput() {
        return mIsAcceptInput;
    }

    @Override
    public void setAcceptInput(boolean b) {
        mIsAcceptInput = b;
        L.D(TAG, String.format("set accept input for class[%s]=[%s]", getClass().getSimpleName(), b));
    }

    @Override
    public void validate() {

    }
}
