/*
 * Runs the phone-number step of activation in two server rounds and reports the outcome to the
 * hosting ActivateActivity. validate() reads the trimmed number, takes a request ticket, registers
 * a content observer on that ticket's row and starts ActivateIntentService to check the phone.
 * When every check passes, handleMessage starts a second request for a verification code in the
 * same way. Observer callbacks post messages through mSafeHandler, and handleMessage turns them
 * into onValidationDoneCallback calls or error toasts. The static sCurrentValidation phase picks
 * which message codes a new observer posts, and mLoadingRequestId marks the request that onResume
 * watches again after a pause.
 */
package co.drasalix.snapask.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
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

public class ActivateVerifyPhoneFragment extends BaseActivateFragment implements ActivateActivity.ActivateFragment, ISafeHandler {
    private static final String TAG = ActivateVerifyPhoneFragment.class.getSimpleName();

    private static final String BUNDLE_STEP_ID = "co.drasalix.snapask.fragment.ActivateVerifyPhoneFragment.BUNDLE_STEP_ID";
    private static final String BUNDLE_COUNTRY_CODE = "co.drasalix.snapask.fragment.ActivateVerifyPhoneFragment.BUNDLE_COUNTRY_CODE";
    private static final String BUNDLE_PHONE = "co.drasalix.snapask.fragment.ActivateVerifyPhoneFragment.BUNDLE_PHONE";

    /**
     * Message codes posted by the observers: the first pair belongs to the verification-code
     * request, the second pair to the phone check.
     */
    private static final int SEND_CODE_SUCCESS = 1;
    private static final int SEND_CODE_ERROR = 2;
    private static final int PHONE_CHECK_SUCCESS = 3;
    private static final int PHONE_CHECK_ERROR = 4;

    /**
     * Phase values for sCurrentValidation; 0 means no request has been started yet.
     */
    private static final int VALIDATE_PHONE = 1;
    private static final int VALIDATE_PHONE_VERIFICATION = 2;
    private EditText mPhoneText;
    private SafeHandler<ActivateVerifyPhoneFragment> mSafeHandler;
    private String mCountryCode = ActivateActivity.ActivationModel.COUNTRY_CODE_UNDEFINED;
    private String mPhone;
    private int mStepId;
    @Nullable
    private View mSelectedButton;
    /**
     * Static, so the phase is shared by every instance of this fragment and outlives a recreated
     * instance; initLoadingObserver reads it to choose the observer, including the one onResume
     * rebuilds.
     */
    private static int sCurrentValidation = 0;
    /**
     * Ticket id of the request being waited on; null before the first request and -1 once a result
     * has been handled.
     */
    private Long mLoadingRequestId;
    private NetRequestModelContentObserver mLoadingObserver;

    @NonNull
    public static Fragment newInstance(int stepId, String countryCode, String phone) {
        ActivateVerifyPhoneFragment f = new ActivateVerifyPhoneFragment();
        f.setArguments(newInstanceBundle(stepId, countryCode, phone));
        return f;
    }

    public static Bundle newInstanceBundle(int stepId, String countryCode, String phone) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_STEP_ID, stepId);
        args.putString(BUNDLE_COUNTRY_CODE, countryCode);
        args.putString(BUNDLE_PHONE, phone);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing step becomes -1 before intToActivationStep maps it; a missing country code
            // falls back to the undefined value and is then normalised by stringToCountryCode.
            int step = args.getInt(BUNDLE_STEP_ID, -1);
            mStepId = ActivateActivity.intToActivationStep(step);

            String countryCode = args.getString(BUNDLE_COUNTRY_CODE, ActivateActivity.ActivationModel.COUNTRY_CODE_UNDEFINED);
            mCountryCode = ActivateActivity.ActivationModel.stringToCountryCode(countryCode);

            // May stay null; it only seeds the text field in setupView until validate replaces it.
            mPhone = args.getString(BUNDLE_PHONE, null);
        }
        // Created here because every observer built later is constructed with this handler.
        mSafeHandler = new SafeHandler<ActivateVerifyPhoneFragment>(this);
    }

    /**
     * Replaces any registered observer with one for this request, chosen by sCurrentValidation.
     * With phase 0 no observer is created.
     */
    private void initLoadingObserver(long requestId) {
        unregisterForChange();
        if (sCurrentValidation == VALIDATE_PHONE) {
            setupLoadingObserverForPhoneCheck(requestId);
        } else if (sCurrentValidation == VALIDATE_PHONE_VERIFICATION) {
            setupLoadingObserverForPhoneVerification(requestId);
        }
    }

    /**
     * Builds an observer for the verification-code request's row and registers it on that row's
     * URI only (notifyForDescendants false). Results arrive as SEND_CODE_SUCCESS or
     * SEND_CODE_ERROR messages carrying the NetRequestModel.
     */
    private void setupLoadingObserverForPhoneVerification(long requestId) {
        Uri uri = NetRequestContentProvider.createUri(requestId);
        L.D(TAG, String.format("init observer for uri[%s]", uri));
        mLoadingObserver = new NetRequestModelContentObserver(mSafeHandler, getActivity().getContentResolver(), requestId) {
            @Override
            public void onSuccess(Long requestId, NetRequestModel netRequestModel) {
                // A result seen while not resumed is dropped here; for a pending ticket, onResume
                // registers a fresh observer and calls checkForStatusChange instead.
                if (ActivateVerifyPhoneFragment.this.isResumed()) {
                    Message msg = new Message();
                    msg.what = SEND_CODE_SUCCESS;
                    msg.obj = netRequestModel;
                    getHandler().sendMessage(msg);
                }
            }

            @Override
            public void onError(Long requestId, NetRequestModel netRequestModel) {
                if (ActivateVerifyPhoneFragment.this.isResumed()) {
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

    /**
     * Same as the verification observer, but posts PHONE_CHECK_SUCCESS or PHONE_CHECK_ERROR.
     */
    private void setupLoadingObserverForPhoneCheck(long requestId) {
        Uri uri = NetRequestContentProvider.createUri(requestId);
        L.D(TAG, String.format("init observer for uri[%s]", uri));
        mLoadingObserver = new NetRequestModelContentObserver(mSafeHandler, getActivity().getContentResolver(), requestId) {
            @Override
            public void onSuccess(Long requestId, NetRequestModel netRequestModel) {
                if (ActivateVerifyPhoneFragment.this.isResumed()) {
                    Message msg = new Message();
                    msg.what = PHONE_CHECK_SUCCESS;
                    msg.obj = netRequestModel;
                    getHandler().sendMessage(msg);
                }
            }

            @Override
            public void onError(Long requestId, NetRequestModel netRequestModel) {
                if (ActivateVerifyPhoneFragment.this.isResumed()) {
                    Message msg = new Message();
                    msg.what = PHONE_CHECK_ERROR;
                    msg.obj = netRequestModel;
                    getHandler().sendMessage(msg);
                }
            }
        };
        getActivity().getContentResolver().registerContentObserver(uri, false, mLoadingObserver);
        L.D(TAG, String.format("observe uri[%s]", uri));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a pending request is re-observed: the observer is rebuilt for the current phase and
        // asked to check the row's status at once, because onPause removed the previous one.
        if (mLoadingRequestId != null && mLoadingRequestId != -1) {
            initLoadingObserver(mLoadingRequestId);
            mLoadingObserver.checkForStatusChange();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The observer is removed while paused, but mLoadingRequestId is kept so onResume can
        // watch the same ticket again.
        unregisterForChange();
    }

    /**
     * Does nothing when no observer is registered; needs an attached activity for its content
     * resolver.
     */
    private void unregisterForChange() {
        if (mLoadingObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mLoadingObserver);
            mLoadingObserver = null;
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activate_verify_phone, null);
        setupView(rootView);
        return rootView;
    }

    protected void setupView(View view) {
        // country code text
        TextView countryCodeText = (TextView) view.findViewById(R.id.activate_country_code);
        // Shown with a leading plus, e.g. a stored code "44" appears as "+44".
        countryCodeText.setText("+" + mCountryCode);

        // phone text
        mPhoneText = (EditText) view.findViewById(R.id.activate_phone);
        mPhoneText.setText(mPhone);
    }

    @Override
    public void validate() {
        // The trimmed text replaces mPhone, so it is the number used by both requests and in the
        // final result.
        mPhone = mPhoneText.getText().toString().trim();
        if (mPhone == null || mPhone.isEmpty()) {
            // show toast
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.activate_verify_phone_no_input_toast),
                    Toast.LENGTH_SHORT).show();
            ((ActivateActivity) getActivity()).onValidationDoneCallback(mStepId, null, Boolean.FALSE);
            setAcceptInput(true);
            return;
        }

        // Any observer from an earlier attempt is dropped before the phase and ticket change.
        unregisterForChange();

        // Must be set before initLoadingObserver, which reads it to build the phone-check
        // observer.
        sCurrentValidation = VALIDATE_PHONE;

        // start service
        mLoadingRequestId = NetRequestIntentService.ticket(getActivity().getContentResolver(), "check phone");
        initLoadingObserver(mLoadingRequestId);

        Intent intent = ActivateIntentService.generateIntentForPhoneCheck(getContext(), mLoadingRequestId, mCountryCode, mPhone, ActivateActivity.ActivationModel.PORT_UNDEFINED);
        getActivity().startService(intent);
    }

    /**
     * Handles results posted by the observers. Each handled case ends by resetting
     * mLoadingRequestId, except the early returns when the host is not ActivateActivity and when
     * the code request has just started.
     */
    @Override
    public void handleMessage(Message msg) {
        NetRequestModel netRequestModel = (NetRequestModel) msg.obj;
        switch (msg.what) {
            case SEND_CODE_SUCCESS: {
                // success
                Activity activity = getActivity();
                // send back to the main
                if (activity != null && activity instanceof ActivateActivity) {
                    // get return request id
                    String verifyRequestId = null;
                    // A missing request_id key or an unparsable result leaves verifyRequestId
                    // null, and the step is still reported as done.
                    try {
                        JSONObject resultObject = new JSONObject(netRequestModel.getResult());
                        if (resultObject.has("request_id")) {
                            verifyRequestId = resultObject.getString("request_id");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    L.D(TAG, String.format("verify request id[%s]", verifyRequestId));

                    // Result order is country code, phone, then verification request id.
                    String[] result = new String[]{
                            mCountryCode,
                            mPhone,
                            verifyRequestId
                    };

                    ((ActivateActivity) activity).onValidationDoneCallback(mStepId, result, null);
                } else {
                    return;
                }
                break;
            }
            case SEND_CODE_ERROR:
            case PHONE_CHECK_ERROR: {
                // The server's error text is toasted, and the whole NetRequestModel is passed to
                // the activity as the error.
                handleValidationError(netRequestModel.getError(), netRequestModel);
                break;
            }

            case PHONE_CHECK_SUCCESS: {
                Activity activity = getActivity();
                if (activity != null && activity instanceof ActivateActivity) {
                    try {
                        // The result is a JSON array whose items each hold a "result" string that
                        // is itself JSON with a "status" field.
                        JSONArray jsonArray = new JSONArray(netRequestModel.getResult());
                        int size = jsonArray.length();
                        int passCount = 0;

                        JSONObject resultObject = null;
                        // Counts successes up to the first failing item; e.g. statuses success,
                        // fail, success stop at index 1 with passCount 1 of 3, leaving
                        // resultObject as the failing item.
                        for (int i = 0; i < size; ++i) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String resultString = jsonObject.getString("result");
                            resultObject = new JSONObject(resultString);
                            String status = resultObject.getString("status");
                            if (status.equals("success")) {
                                passCount += 1;
                            } else {
                                break;
                            }
                        }

                        // An empty array gives size 0 and passCount 0, so it counts as passing.
                        if (passCount == size) {
                            L.D(TAG, "start phone verification");
                            // Switching the phase before initLoadingObserver makes the new
                            // observer post SEND_CODE_* messages.
                            sCurrentValidation = VALIDATE_PHONE_VERIFICATION;

                            unregisterForChange();
                            mLoadingRequestId = NetRequestIntentService.ticket(getActivity().getContentResolver(), "request phone verification code");
                            initLoadingObserver(mLoadingRequestId);

                            // The app name is sent as the brand argument of the code request.
                            String brand = getResources().getString(R.string.app_name);
                            Intent intent = ActivateIntentService.generateIntentForPhoneVerificationCode(getActivity(), mLoadingRequestId, mCountryCode, mPhone, brand);
                            getActivity().startService(intent);
                            // Returning skips the reset below, so the new ticket stays as the
                            // pending request.
                            return;
                        } else {
                            // Here resultObject is the first failing item; its "response" text is
                            // shown, and Boolean.FALSE is passed as the error.
                            String errorResponse = resultObject.getString("response");
                            handleValidationError(errorResponse, Boolean.FALSE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure is reported like a failed check, using the exception
                        // message as the toast text.
                        handleValidationError(e.getMessage(), Boolean.FALSE);
                    }
                } else {
                    return;
                }
                break;
            }
        }

        // -1 marks that nothing is pending, so onResume will not re-observe.
        mLoadingRequestId = -1L;
    }

    @Override
    public void setAcceptInput(boolean b) {
        // Must run after onCreateView, since mPhoneText is only set in setupView.
        super.setAcceptInput(b);

        mPhoneText.setEnabled(b);
    }

    /**
     * Casts the host to ActivateActivity; the error is either the failed NetRequestModel or
     * Boolean.FALSE.
     */
    private void handleValidationError(String errorMessage, Object error) {
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        ((ActivateActivity) getActivity()).onValidationDoneCallback(mStepId, null, error);
        setAcceptInput(true);
    }
}
