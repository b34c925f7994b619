/*
 * Collects a four-digit code across four single-character fields, sends it to the server for
 * checking and reports a correct code to the hosting ChinaLoginActivity. CodeTextWatcher calls
 * onCodeEntered, which stores each field's text in mCodeList by its tag position and moves focus
 * on. validate() joins the entries, takes a request ticket, registers a content observer on its
 * row and starts ActivateIntentService with the argument code and the typed one. The observer
 * posts CODE_CORRECT or CODE_WRONG through mSafeHandler while resumed. handleMessage acts only on
 * the pending ticket and then clears it; onPause and onResume drop and rebuild the observer.
 */
package co.drasalix.snapask.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.ActivateActivity;
import co.drasalix.snapask.activity.ChinaLoginActivity;
import co.drasalix.snapask.db.NetRequestModel;
import co.drasalix.snapask.db.NetRequestModelContentObserver;
import co.drasalix.snapask.provider.NetRequestContentProvider;
import co.drasalix.snapask.service.ActivateIntentService;
import co.drasalix.snapask.service.NetRequestIntentService;
import co.drasalix.snapask.utils.ISafeHandler;
import co.drasalix.snapask.utils.SafeHandler;

public class CodeVerificationFragment extends Fragment implements View.OnClickListener, ActivateActivity.ActivateFragment, ISafeHandler, CodeTextWatcher.IVerifyCode {
    private static final String TAG = CodeVerificationFragment.class.getSimpleName();

    // step id
    private static final String BUNDLE_STEP_ID = "co.drasalix.snapask.fragment.SignUpFragment.BUNDLE_STEP_ID";
    private static final String BUNDLE_CODE = "co.drasalix.snapask.fragment.CodeVerificationFragment.BUNDLE_CODE";
    private static String sCountryCode = ActivateActivity.ActivationModel.COUNTRY_CODE_HK;
    private static final int CODE_CORRECT = 1;
    private static final int CODE_WRONG = 2;

    private EditText mUsernameText;
    private EditText mPasswordText;
    private EditText mPhoneText;
    private int mStepId;
    private View mProceedButton;
    private NetRequestModelContentObserver mLoadingObserver;
    private SafeHandler<CodeVerificationFragment> mSafeHandler;
    /**
     * Must match the number of code fields listed in setupView and setAcceptInput; it also sizes
     * mCodeList and sets the required code length.
     */
    final int codeLength = 4;
    /**
     * -1 means no request is pending; otherwise this is the ticket whose row is observed.
     */
    private long mLoadingRequestId = -1;
    /**
     * One entry per field, indexed by the tag set in setupView; null or empty marks an unfilled
     * field.
     */
    private String[] mCodeList = new String[codeLength];
    /**
     * Taken from the arguments and sent, together with the typed code, in the check request.
     */
    private String mCode;
    /**
     * The joined typed code, kept so a correct answer can be passed to the activity as the step
     * result.
     */
    private String mInputCode;
    private AlertDialog dialog;

    public static CodeVerificationFragment newInstance(int stepId, String code) {
        CodeVerificationFragment f = new CodeVerificationFragment();
        f.setArguments(newInstanceBundle(stepId, code));
        return f;
    }

    public static Bundle newInstanceBundle(int stepId, String code) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_STEP_ID, stepId);
        args.putString(BUNDLE_CODE, code);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mStepId = args.getInt(BUNDLE_STEP_ID, -1);
            // Missing arguments leave the step id at -1 and mCode null.
            mCode = args.getString(BUNDLE_CODE, null);
        }
        mSafeHandler = new SafeHandler<CodeVerificationFragment>(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.D(TAG, "onCreateView()");
        View v = inflater.inflate(R.layout.fragment_verify_code, container, false);
        setupView(v);
        return v;
    }

    protected void setupView(View view) {
        // The order of this list fixes the tag positions 0 to 3 that onCodeEntered uses as indexes
        // into mCodeList.
        int[] codeTextIdList = new int[]{
                R.id.activate_code_0, R.id.activate_code_1, R.id.activate_code_2, R.id.activate_code_3
        };
        int position = 0;
        for (int id : codeTextIdList) {
            EditText v = (EditText) view.findViewById(id);
            v.addTextChangedListener(new CodeTextWatcher(this, v));
            v.setTag(position);
            ++position;
        }

        mProceedButton = view.findViewById(R.id.proceed_button);
        mProceedButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        L.D(TAG, String.format("onResume() mLoadingRequestId[%d]", mLoadingRequestId));

        // A request still pending after a pause gets a new observer, which then checks the row's
        // current status at once.
        if (mLoadingRequestId != -1) {
            initLoadingObserver(mLoadingRequestId);
            if (mLoadingObserver != null) {
                mLoadingObserver.checkForStatusChange();
            }
        }
    }

    /**
     * Registers on that single row's URI; results are posted only while resumed, because onResume
     * re-checks any pending request.
     */
    private void initLoadingObserver(final Long requestId) {
        Uri uri = NetRequestContentProvider.createUri(requestId);
        L.D(TAG, String.format("init observer for uri[%s]", uri));
        mLoadingObserver = new NetRequestModelContentObserver(mSafeHandler, getActivity().getContentResolver(), requestId) {
            @Override
            public void onSuccess(Long requestId, NetRequestModel netRequestModel) {
                if (CodeVerificationFragment.this.isResumed()) {
                    Message msg = new Message();
                    msg.what = CODE_CORRECT;
                    msg.obj = netRequestModel;
                    getHandler().sendMessage(msg);
                } else {
                    L.D(TAG, "success but not resumed, no action");
                }
            }

            @Override
            public void onError(Long requestId, NetRequestModel netRequestModel) {
                if (CodeVerificationFragment.this.isResumed()) {
                    L.D(TAG, "deliver onError");
                    Message msg = new Message();
                    msg.what = CODE_WRONG;
                    msg.obj = netRequestModel;
                    getHandler().sendMessage(msg);
                } else {
                    L.D(TAG, "error but not resumed, no action");
                }
            }
        };
        getActivity().getContentResolver().registerContentObserver(uri, false, mLoadingObserver);
        L.D(TAG, String.format("observe uri[%s]", uri));
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregister
        unregisterForChange();
    }

    @Override
    public void validate() {
        // Input is locked first; it is unlocked again below when the code is incomplete, or later
        // in handleMessage.
        setAcceptInput(false);

        // build code
        StringBuffer code = new StringBuffer(codeLength);
        // Joins entries up to the first empty one, so a gap counts as incomplete: entries 1, 2,
        // empty, 4 give length 2 and the toast.
        for (int i = 0; i < codeLength; ++i) {
            String c = mCodeList[i];
            if (c == null || c.isEmpty()) {
                break;
            } else {
                code.append(c);
            }
        }

        if (code.length() == codeLength) {
            // send request
            Activity activity = getActivity();
            // Only a ChinaLoginActivity host starts the check.
            if (activity != null && activity instanceof ChinaLoginActivity) {
                mInputCode = code.toString();

                // start service
                mLoadingRequestId = NetRequestIntentService.ticket(getContext().getContentResolver(), "check phone code");
                initLoadingObserver(mLoadingRequestId);
                Intent intent = ActivateIntentService.generateIntentForPhoneCheckCode(getActivity(), mLoadingRequestId, mCode, mInputCode);
                getActivity().startService(intent);
                // reset request id after receiving server's response
            }
        } else {
            // show toast
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.activate_verify_code_no_input_toast),
                    Toast.LENGTH_SHORT).show();
            setAcceptInput(true);
        }
    }

    /**
     * Shows the error text and re-enables input without notifying the activity, so the user can
     * enter the code again.
     */
    private void onValidationDone(String errorMessage, Object obj) {
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        setAcceptInput(true);
    }

    private void unregisterForChange() {
        // unregister
        if (mLoadingObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mLoadingObserver);
            mLoadingObserver = null;
        }
    }

    @Override
    public void setAcceptInput(boolean b) {
        // Must run after onCreateView, since it uses mProceedButton and getView(); each field that
        // is found is enabled or disabled along with the button.
        mProceedButton.setEnabled(b);
        View view = getView();
        int[] codeTextIdList = new int[]{
                R.id.activate_code_0, R.id.activate_code_1, R.id.activate_code_2, R.id.activate_code_3
        };

        for (int id : codeTextIdList) {
            EditText v = (EditText) view.findViewById(id);
            if (v != null) {
                v.setEnabled(b);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.proceed_button: {
                validate();
                break;
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // A finished row can be reported more than once; only the request in flight is handled.
        if (((NetRequestModel) msg.obj).getRequestId() != mLoadingRequestId) return;
        // Clearing the ticket before acting stops onResume from re-observing, and removing the
        // observer stops further results for this row from being posted.
        mLoadingRequestId = -1L;
        unregisterForChange();
        setAcceptInput(true);

        NetRequestModel netRequestModel = (NetRequestModel) msg.obj;
        switch (msg.what) {
            case CODE_CORRECT: {
                L.D(TAG, "code correct");
                // success
                Activity activity = getActivity();
                // send back to the main
                if (activity != null && activity instanceof ChinaLoginActivity) {
                    ((ChinaLoginActivity) activity).onValidationDoneCallback(mStepId, mInputCode, null);
                }
                break;
            }
            case CODE_WRONG: {
                L.D(TAG, "code wrong");
                // show toast
                onValidationDone(netRequestModel.getError(), netRequestModel);
                break;
            }
        }
    }

    @Override
    public void onCodeEntered(View view, String code) {
        // The tag is the 0 to 3 position set in setupView.
        int position = (int) view.getTag();
        mCodeList[position] = code;

        // An empty entry only clears its slot; a filled one moves focus to the next field, and the
        // last field keeps focus.
        if (!code.isEmpty()) {
            switch (view.getId()) {
                case R.id.activate_code_0:
                    getView().findViewById(R.id.activate_code_1).requestFocus();
                    break;
                case R.id.activate_code_1:
                    getView().findViewById(R.id.activate_code_2).requestFocus();
                    break;
                case R.id.activate_code_2:
                    getView().findViewById(R.id.activate_code_3).requestFocus();
                    break;
            }
        }
    }

    /**
     * Plain holder for four strings fixed at construction and read through getters.
     */
    public static class Result {
        private String mUsername;
        private String mPassword;
        private String mPhone;
        private String mCountryCode;

        public Result(String username, String password, String phone, String countryCode) {
            this.mUsername = username;
            this.mPassword = password;
            this.mPhone = phone;
            this.mCountryCode = countryCode;
        }

        public String getUsername() {
            return mUsername;
        }

        public String getPassword() {
            return mPassword;
        }

        public String getPhone() {
            return mPhone;
        }

        public String getCountryCode() {
            return mCountryCode;
        }
    }
}
