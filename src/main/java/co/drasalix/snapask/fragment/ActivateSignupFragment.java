/*
 * Collects an email, password and username for the activation flow, checks them locally, then has
 * a background service check the email and waits for the outcome through a content observer.
 * validate() disables input and either rejects a bad field with a toast, or takes a request
 * ticket, observes that request's provider URI and starts the service. The observer forwards
 * success or error to the SafeHandler only while the fragment is resumed. handleMessage parses the
 * stored result and reports the step outcome to the hosting ActivateActivity. The pending request
 * id is kept across pause so onResume can re-observe it and poll for a status written meanwhile.
 */
package co.drasalix.snapask.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.ActivateActivity;
import co.drasalix.snapask.db.NetRequestModel;
import co.drasalix.snapask.db.NetRequestModelContentObserver;
import co.drasalix.snapask.provider.NetRequestContentProvider;
import co.drasalix.snapask.service.ActivateIntentService;
import co.drasalix.snapask.service.NetRequestIntentService;
import co.drasalix.snapask.utils.ISafeHandler;
import co.drasalix.snapask.utils.SafeHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivateSignupFragment extends BaseActivateFragment implements ActivateActivity.ActivateFragment, ISafeHandler {

    private static final String TAG = ActivateChooseLocationFragment.class.getSimpleName();

    /**
     * Argument keys read back in onCreate.
     */
    private static final String BUNDLE_STEP_ID = "co.drasalix.snapask.fragment.ActivateSignupFragment.BUNDLE_STEP_ID";
    private static final String BUNDLE_EMAIL = "co.drasalix.snapask.fragment.ActivateSignupFragment.BUNDLE_EMAIL";

    /**
     * Message codes the observer posts to the handler; handleMessage switches on them.
     */
    private static final int EMAIL_CHECK_SUCCESS = 1;
    private static final int EMAIL_CHECK_ERROR = 2;

    private SafeHandler<ActivateSignupFragment> mSafeHandler;

    private int mStepId;

    private EditText mEmailText;
    private EditText mPasswordText;
    private String mEmail;
    private EditText mUsernameText;

    @Nullable
    private NetRequestModelContentObserver mLoadingObserver;
    /**
     * Ticket of the email check in flight; -1 means none, and handleMessage resets it to -1
     * whatever the outcome.
     */
    private long mLoadingRequestId = -1L;


    @NonNull
    public static ActivateSignupFragment newInstance(int stepId, String defaultEmail) {

        ActivateSignupFragment f = new ActivateSignupFragment();
        f.setArguments(newInstanceBundle(stepId, defaultEmail));
        return f;
    }

    /**
     * Builds the same arguments newInstance attaches, for callers that create the fragment
     * themselves.
     */
    public static Bundle newInstanceBundle(int stepId, String defaultEmail) {
        Bundle args = new Bundle();

        args.putInt(BUNDLE_STEP_ID, stepId);
        args.putString(BUNDLE_EMAIL, defaultEmail);

        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mSafeHandler = new SafeHandler<>(this);

        Bundle bundle = getArguments();

        if (null != bundle) {
            // A missing step id reads as -1 before being converted by
            // ActivateActivity.intToActivationStep.
            int step = bundle.getInt(BUNDLE_STEP_ID, -1);
            mStepId = ActivateActivity.intToActivationStep(step);
            mEmail = bundle.getString(BUNDLE_EMAIL, null);

            L.D(TAG, String.format("Assigned stepId[%d]", step));
        }
    }


    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so layout params on the layout's root are ignored; the lint
        // warning for that is suppressed above.
        View rootView = inflater.inflate(R.layout.fragment_activate_signup, null);

        mEmailText = (EditText) rootView.findViewById(R.id.activate_signup_email);
        if (mEmail != null) {
            mEmailText.setText(mEmail);
        }
        mPasswordText = (EditText) rootView.findViewById(R.id.activate_signup_password);
        mUsernameText = (EditText) rootView.findViewById(R.id.activate_signup_username);

        return rootView;
    }


    @Override
    public void validate() {

        // Input stays disabled while a check runs; only handleValidationError turns it back on, so
        // a successful check leaves the fields locked.
        setAcceptInput(false);

        Activity a = getActivity();

        if (null != a && a instanceof ActivateActivity) {

            // Only the email is trimmed; password and username are taken exactly as typed.
            final String email = mEmailText.getText().toString().trim();
            final String password = mPasswordText.getText().toString();
            final String username = mUsernameText.getText().toString();

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                L.D(TAG, String.format("validate() email address[%s] is invalid.", email));
                handleValidationError("error: email address is invalid.");

            } else if (password.isEmpty() || password.length() < 6) {
                L.D(TAG, "validate() password is invalid, min 6 letters long.");
                handleValidationError("Please set a password with min 6 letters long.");

            }else if (username.isEmpty()) {
                L.D(TAG, String.format("validate() username[%s] is invalid.", username));
                handleValidationError("Please set a username");

            } else {
                // Drops any observer left from an earlier attempt before a new request is watched.
                unregisterForChange();
                // The ticket id keys both the provider URI the observer watches and the intent the
                // service works on, tying the two together.
                mLoadingRequestId =  NetRequestIntentService.ticket(getActivity().getContentResolver(),
                        "check_email");
                initLoadingObserver(mLoadingRequestId);
                Intent submitIntent = ActivateIntentService.generateIntentForEmailCheck(getContext(),
                        mLoadingRequestId, email);

                getActivity().startService(submitIntent);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        L.D(TAG, String.format("onResume() mLoadingRequestId[%d]", mLoadingRequestId));
        // Callbacks that fire while paused are dropped, so on resume the observer is registered
        // again and asked to check whether the request already finished.
        if (mLoadingRequestId != -1L) {
            initLoadingObserver(mLoadingRequestId);
            if (null != mLoadingObserver) {
                mLoadingObserver.checkForStatusChange();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterForChange();
    }


    /**
     * Nulling the field makes repeated calls, from onPause or a new validate, harmless.
     */
    private void unregisterForChange() {
        if (null != mLoadingObserver) {
            getActivity().getContentResolver().unregisterContentObserver(mLoadingObserver);
            mLoadingObserver = null;
        }
    }


    /**
     * Does not unregister an existing observer itself; callers clear it first via
     * unregisterForChange or onPause.
     */
    private void initLoadingObserver(Long requestId) {

        Uri uri = NetRequestContentProvider.createUri(requestId);
        L.D(TAG, String.format("init observer for uri[%s]", uri));
        mLoadingObserver = new NetRequestModelContentObserver(mSafeHandler, getActivity().getContentResolver(),
                requestId) {
            @Override
            public void onSuccess(Long requestId, NetRequestModel dbModel) {

                // Results arriving while not resumed are logged and discarded; onResume's
                // checkForStatusChange picks them up later.
                if (isResumed()) {

                    Message msg = new Message();
                    msg.what = EMAIL_CHECK_SUCCESS;
                    msg.obj = dbModel;
                    getHandler().sendMessage(msg);

                } else {
                    L.D(TAG, "success but not resumed, no action");
                }
            }

            @Override
            public void onError(Long requestId, NetRequestModel dbModel) {
                if (isResumed()) {
                    L.D(TAG, "deliver onError");
                    Message msg = new Message();
                    msg.what = EMAIL_CHECK_ERROR;
                    msg.obj = dbModel;
                    getHandler().sendMessage(msg);

                } else {
                    L.D(TAG, "error but not resumed, no action");
                }
            }
        };
        // notifyForDescendants is false, so only changes to this exact request URI are reported.
        getActivity().getContentResolver().registerContentObserver(uri, false, mLoadingObserver);
        L.D(TAG, String.format("observe uri[%s]", uri));
    }


    @Override
    public void handleMessage(Message msg) {


        // Cleared first so onResume will not re-observe a request that has already been handled.
        mLoadingRequestId = -1L;
        switch (msg.what){

            case EMAIL_CHECK_SUCCESS:
                final NetRequestModel netRequestModel = (NetRequestModel) msg.obj;
                try {
                    // The result is expected to be a JSON array whose entries each carry a
                    // "result" string that is itself JSON with a "status" field.
                    JSONArray responseArr = new JSONArray(netRequestModel.getResult());
                    JSONObject resultObject = null;
                    int count = 0;
                    int length = responseArr.length();
                    // Counts entries until the first non-"success" status. With statuses [success,
                    // fail, success] the count is 1, the loop stops, and resultObject is the
                    // failing entry. An empty array gives 0 == 0 and counts as success.
                    for (int i=0;i<length; i++){
                        JSONObject rObject = responseArr.getJSONObject(i);
                        String resultString = rObject.getString("result");
                        resultObject = new JSONObject(resultString);
                        String result = resultObject.getString("status");
                        if(result.equals("success")) {
                            count++;
                        }else{
                            break;
                        }
                    }

                    if(count == length){
                        // Values are read from the fields again here, so they reflect what is
                        // shown when the reply arrives.
                        final String email = mEmailText.getText().toString().trim();
                        final String password = mPasswordText.getText().toString();
                        final String username = mUsernameText.getText().toString();
                        // Passed to the activity in the order email, password, username.
                        String[] result = {email, password, username};
                        ((ActivateActivity) getActivity()).onValidationDoneCallback(mStepId, result,
                                null);
                    }else{
                        // Shows the "response" text of the first entry that did not report
                        // success.
                        String errorResponse = resultObject.getString("response");
                        handleValidationError(errorResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any malformed response is reported like a validation error, using the
                    // exception's message.
                    handleValidationError(e.getMessage());
                }
                break;
            case EMAIL_CHECK_ERROR:
                // The service's failure path: the error text stored on the request record is
                // shown.
                final NetRequestModel error_response = (NetRequestModel) msg.obj;
                final String error_msg = error_response.getError();
                L.D(TAG, String.format("error [%s]", error_msg));
                handleValidationError(error_msg);
                break;
        }
    }

    @Override
    public void setAcceptInput(boolean b) {
        super.setAcceptInput(b);

        mEmailText.setEnabled(b);
        mPasswordText.setEnabled(b);
        mUsernameText.setEnabled(b);
    }

    /**
     * Re-enables input, shows the message, and reports failure to the activity with a null result
     * and false.
     */
    private void handleValidationError(String error){
        setAcceptInput(true);
        Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
        ((ActivateActivity) getActivity()).onValidationDoneCallback(mStepId, null,
                false);
    }
}
