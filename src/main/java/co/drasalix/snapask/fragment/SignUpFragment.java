/*
 * Runs a two-step phone sign-up. It first checks the username, phone and password locally. It then
 * takes a ticket from NetRequestIntentService, watches that request's content URI with a
 * NetRequestModelContentObserver, and asks ActivateIntentService to check the phone. The observer
 * posts a result code through the SafeHandler to handleMessage. After a successful check,
 * handleMessage takes a second ticket and asks for a phone verification code. When that succeeds,
 * it hands a Result to a ChinaLoginActivity host. mLoadingRequestId, mLoadingObserver and the
 * static sCurrentValidation track the one request in flight. onPause drops the observer and
 * onResume rebuilds it for the same ticket.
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
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFragment  extends Fragment implements View.OnClickListener, ActivateActivity.ActivateFragment, ISafeHandler {

    private static final String TAG = SignUpFragment.class.getSimpleName();
    private static final String BUNDLE_STEP_ID = "co.drasalix.snapask.fragment.SignUpFragment.BUNDLE_STEP_ID";

    /**
     * Fixed values sent with the ActivateIntentService requests. The country code goes into both
     * requests and into Result; the port goes only into the phone check.
     */
    private static final String sCountryCode = ActivateActivity.ActivationModel.COUNTRY_CODE_CN;
    private static final int sPort = ActivateActivity.ActivationModel.PORT_HK;

    private int mStepId;

    private EditText mUsernameText;
    private EditText mPasswordText;
    private EditText mPhoneText;

    /**
     * A value of -1 means no request is in flight. onResume rebuilds an observer only when this
     * holds a ticket id, and handleMessage drops results whose request id differs from it.
     */
    private long mLoadingRequestId = -1;

    /**
     * The what codes the observers post. PHONE_CHECK_* come from the phone-check observer and
     * SEND_CODE_* from the verification-code observer.
     */
    private static final int SEND_CODE_SUCCESS = 1;
    private static final int SEND_CODE_ERROR = 2;
    private static final int PHONE_CHECK_SUCCESS = 3;
    private static final int PHONE_CHECK_ERROR = 4;
    private NetRequestModelContentObserver mLoadingObserver;
    private Button mRegisterButton;
    private SafeHandler<SignUpFragment> mSafeHandler;
    private AlertDialog dialog;

    /**
     * The two values sCurrentValidation takes, one for each step of the sign-up.
     */
    private static final int VALIDATE_PHONE = 1;
    private static final int VALIDATE_PHONE_VERIFICATION = 2;

    /**
     * This field is static, so every instance shares one value. It selects which observer
     * initLoadingObserver builds. onCreate, validate and every failure path reset it to
     * VALIDATE_PHONE.
     */
    private static int sCurrentValidation = 0;

    public static SignUpFragment newInstance(int stepId) {
        SignUpFragment fragment = new SignUpFragment();
        fragment.setArguments(newInstanceBundle(stepId));
        return fragment;
    }

    public static Bundle newInstanceBundle(int stepId) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_STEP_ID, stepId);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the argument is missing, the step id becomes -1. If there are no arguments at all, it
        // stays 0. Either way it is passed back unchanged to onValidationDoneCallback.
        Bundle args = getArguments();
        if (null != args) {
            mStepId = args.getInt(BUNDLE_STEP_ID, -1);
        }
        // The handler delivers the observers' messages to handleMessage, which this class
        // implements for ISafeHandler.
        mSafeHandler = new SafeHandler<>(this);

        sCurrentValidation = VALIDATE_PHONE;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.D(TAG, "onCreateView()");
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        TextView title = (TextView) v.findViewById(R.id.activate_signup_title);
        title.setText(getResources().getString(R.string.activate_signup_title));

        mUsernameText = (EditText) v.findViewById(R.id.activate_signup_username);
        // Usernames may hold only ASCII letters, digits and spaces.
        mUsernameText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence src, int start, int end,
                                       Spanned dst, int dstart, int dend) {
                // Each insertion is accepted or rejected as a whole. Typing "a" passes the
                // pattern, but pasting "ab_c" returns "" and none of its four characters are
                // inserted. An empty source, as when deleting, passes through.
                if (src.equals("") || src.toString().matches("[a-zA-Z 0-9]+")) {
                    return src;
                }
                return "";
            }
        }
        });
        mPasswordText = (EditText) v.findViewById(R.id.activate_signup_password);
        mPhoneText = (EditText) v.findViewById(R.id.activate_signup_phone);

        mRegisterButton = (Button) v.findViewById(R.id.activate_register);
        mRegisterButton.setOnClickListener(this);
        mRegisterButton.setText(getResources().getString(R.string.register_with_phone_button));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        L.D(TAG, String.format("onResume() mLoadingRequestId[%d]", mLoadingRequestId));
        // While paused no observer is registered, so here it is rebuilt for the ticket still in
        // flight. checkForStatusChange is then asked to look at the row's current state.
        if (mLoadingRequestId != -1) {
            initLoadingObserver(mLoadingRequestId);
            if (mLoadingObserver != null) {
                mLoadingObserver.checkForStatusChange();
            }
        }
    }

    private void initLoadingObserver(Long requestId) {
        // The choice follows sCurrentValidation. handleMessage therefore sets it before starting
        // the second request.
        if (sCurrentValidation == VALIDATE_PHONE) {
            setupLoadingObserverForPhoneCheck(requestId);
        } else if (sCurrentValidation == VALIDATE_PHONE_VERIFICATION) {
            setupLoadingObserverForPhoneVerification(requestId);
        }
    }

    private void setupLoadingObserverForPhoneCheck(Long requestId) {
        Uri uri = NetRequestContentProvider.createUri(requestId);
        L.D(TAG, String.format("init observer for uri[%s]", uri));
        // Both callbacks forward only while the fragment is resumed and post through getHandler().
        // handleMessage then clears the ticket, unregisters this observer and re-enables input.
        mLoadingObserver = new NetRequestModelContentObserver(mSafeHandler, getActivity().getContentResolver(), requestId) {
            @Override
            public void onSuccess(Long requestId, NetRequestModel netRequestModel) {
                if (isResumed()) {
                    Message msg = new Message();
                    msg.what = PHONE_CHECK_SUCCESS;
                    msg.obj = netRequestModel;
                    getHandler().sendMessage(msg);
                } else {
                    L.D(TAG, "success but not resumed, no action");
                }
            }

            @Override
            public void onError(Long requestId, NetRequestModel netRequestModel) {
                if (isResumed()) {
                    L.D(TAG, "deliver onError");
                    Message msg = new Message();
                    msg.what = PHONE_CHECK_ERROR;
                    msg.obj = netRequestModel;
                    getHandler().sendMessage(msg);
                } else {
                    L.D(TAG, "error but not resumed, no action");
                }
            }
        };
        // With notifyForDescendants set to false, only changes to this request's exact URI reach
        // the observer.
        getActivity().getContentResolver().registerContentObserver(uri, false, mLoadingObserver);
        L.D(TAG, String.format("observe uri[%s]", uri));
    }

    private void setupLoadingObserverForPhoneVerification(long requestId) {
        Uri uri = NetRequestContentProvider.createUri(requestId);
        L.D(TAG, String.format("init observer for uri[%s]", uri));
        // This observer mirrors the phone-check one but posts SEND_CODE_* codes. Outside the
        // resumed state it drops the callback silently.
        mLoadingObserver = new NetRequestModelContentObserver(mSafeHandler, getActivity().getContentResolver(), requestId) {
            @Override
            public void onSuccess(Long requestId, NetRequestModel netRequestModel) {
                if (isResumed()) {
                    Message msg = new Message();
                    msg.what = SEND_CODE_SUCCESS;
                    msg.obj = netRequestModel;
                    getHandler().sendMessage(msg);
                }
            }

            @Override
            public void onError(Long requestId, NetRequestModel netRequestModel) {
                if (isResumed()) {
                    Message msg = new Message();
                    msg.what = SEND_CODE_ERROR;
                    msg.obj = netRequestModel;
                    getHandler().sendMessage(msg);
                }
            }
        };
        getActivity().getContentResolver().registerContentObserver(uri, false, mLoadingObserver);
        L.D(TAG, String.format("observe uri[%s]", uri));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterForChange();
    }

    @Override
    public void validate() {
        // Input stays disabled until a local check fails or handleMessage runs, so the button
        // cannot start a second ticket meanwhile.
        setAcceptInput(false);

        String username = mUsernameText.getText().toString();

        if (TextUtils.isEmpty(username)) {
            onValidationDone("username number invalid", null);
            return;
        }

        String phone = mPhoneText.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            onValidationDone("phone number invalid", null);
            return;
        }

        String password = mPasswordText.getText().toString();

        // A password of "abcde" (5 characters) is rejected; "abcdef" is the shortest accepted.
        if (TextUtils.isEmpty(password) || password.length() < 6) {
            onValidationDone("username number invalid, min 6 characters long", null);
            return;
        }

        // Any observer left from an earlier ticket is dropped first, so only the new ticket's
        // changes are watched.
        unregisterForChange();

        // The returned id names the request row; NetRequestContentProvider.createUri turns it into
        // the URI the observer watches.
        mLoadingRequestId = NetRequestIntentService.ticket(getActivity().getContentResolver(), "check_phone");

        // The observer is registered before the service starts, so a fast status change on the new
        // row is not missed. This ticket is a phone check, even if an earlier one got as far as the
        // code request.
        sCurrentValidation = VALIDATE_PHONE;
        initLoadingObserver(mLoadingRequestId);

        Intent intent = ActivateIntentService.generateIntentForPhoneCheck(getContext(), mLoadingRequestId, sCountryCode, phone, sPort);

        // The service is given the same ticket id, which ties its result to the row the observer
        // watches.
        getActivity().startService(intent);
    }

    /**
     * This shared failure path shows the message and re-enables input. It also resets the step to
     * the phone check so the next attempt starts from the beginning. The obj argument is not read.
     */
    private void onValidationDone(String errorMessage, Object obj) {
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        setAcceptInput(true);
        sCurrentValidation = VALIDATE_PHONE;
    }

    /**
     * Nulling the field makes repeated calls harmless. It also makes onResume build a fresh
     * observer.
     */
    private void unregisterForChange() {
        if (mLoadingObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mLoadingObserver);
            mLoadingObserver = null;
        }
    }

    @Override
    public void setAcceptInput(boolean b) {
        mUsernameText.setEnabled(b);
        mPhoneText.setEnabled(b);
        mPasswordText.setEnabled(b);
        mRegisterButton.setEnabled(b);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activate_register:
                validate();
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // A finished row can be reported more than once; only the request in flight is handled.
        if (((NetRequestModel) msg.obj).getRequestId() != mLoadingRequestId) return;
        // The ticket is cleared before branching, so an onResume after this point won't re-observe
        // a finished request. Only the phone-check success path sets a new one.
        mLoadingRequestId = -1;

        unregisterForChange();
        setAcceptInput(true);
        NetRequestModel netRequestModel = (NetRequestModel) msg.obj;

        switch (msg.what) {
            case PHONE_CHECK_SUCCESS:
                L.D(TAG, "phone check success, do sms code verification");

                // This is set before the new ticket, so a pause and resume while the code request
                // runs rebuilds the verification observer, not the phone-check one.
                sCurrentValidation = VALIDATE_PHONE_VERIFICATION;

                unregisterForChange();

                // The second ticket replaces the cleared one, and the phone number is re-read from
                // the field for the code request.
                mLoadingRequestId = NetRequestIntentService.ticket(getActivity().getContentResolver(), "request phone verification code");

                initLoadingObserver(mLoadingRequestId);

                String phone = mPhoneText.getText().toString();
                // The app name is sent as the brand for the verification-code request.
                String brand = getResources().getString(R.string.app_name);
                Intent intent = ActivateIntentService.generateIntentForPhoneVerificationCode(getActivity(), mLoadingRequestId, sCountryCode, phone, brand);
                getActivity().startService(intent);

                break;

            case SEND_CODE_SUCCESS:

                Activity activity = getActivity();
                // Only a ChinaLoginActivity host receives the outcome. With any other host this
                // case does nothing beyond the input re-enabled above.
                if (activity != null && activity instanceof ChinaLoginActivity) {
                    String username = mUsernameText.getText().toString();
                    String phone2 = mPhoneText.getText().toString();
                    String password = mPasswordText.getText().toString();
                    String code = null;

                    String lastError = null;
                    try {

                        // The result text must be JSON. Its "request_id" value becomes the Result
                        // code, so {"request_id":"x1"} yields code "x1". A parse failure leaves
                        // code null and keeps the exception message as the error.
                        final JSONObject resultObject = new JSONObject(netRequestModel.getResult());
                        if (resultObject.has("request_id")) {
                            code = resultObject.getString("request_id");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        lastError = e.getMessage();
                    }

                    // Success passes a filled Result and no error. Otherwise the local failure
                    // path runs and the host gets a null Result with the error text.
                    if (code != null) {
                        Result result = new Result(username, password, phone2, sCountryCode, code);
                        ((ChinaLoginActivity) activity).onValidationDoneCallback(mStepId, result, null);
                    } else {
                        onValidationDone(lastError, null);
                        ((ChinaLoginActivity) activity).onValidationDoneCallback(mStepId, null, lastError);
                    }

                }
                break;

            // Both error codes fall through to the same handling, which shows the request row's
            // error text and resets to the phone-check step.
            case SEND_CODE_ERROR:

            case PHONE_CHECK_ERROR:
                onValidationDone(netRequestModel.getError(), netRequestModel);
                break;
        }
    }

    /**
     * An immutable-by-API bundle of the sign-up values handed to
     * ChinaLoginActivity.onValidationDoneCallback. The fields are set once in the constructor and
     * only read through getters.
     */
    public static class Result {
        private String mUsername;
        private String mPassword;
        private String mPhone;
        private String mCountryCode;
        private final String mCode;

        public Result(String username, String password, String phone, String countryCode, String code) {
            mUsername = username;
            mPassword = password;
            mPhone = phone;
            mCountryCode = countryCode;
            mCode = code;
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

        public String getCode() {
            return mCode;
        }
    }
}
