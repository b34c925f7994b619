/*
 * Runs a phone-registration request and waits for its result while a spinner turns. When the view
 * is built and the host is a ChinaLoginActivity, validate takes a request id from
 * NetRequestIntentService, watches that request's provider URI, then starts ActivateIntentService
 * with the stored sign-up data. The observer turns success or error changes into REGISTER_SUCCESS
 * or REGISTER_ERROR messages on the SafeHandler, and those end in handleMessage. handleMessage
 * reads the result and reports to the activity through onValidationDoneCallback. The observer is
 * dropped in onPause and rebuilt in onResume, so changes are only acted on while the fragment is
 * resumed.
 */
package co.drasalix.snapask.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

/**
 * Fragment trigger validation service and wait for result
 */
public class FinishingFragment extends Fragment implements ActivateActivity.ActivateFragment, ISafeHandler {
    private static final String TAG = FinishingFragment.class.getSimpleName();

    /**
     * Argument keys, shared by newInstanceBundle and onCreate; both sides must use the same
     * constant for a value to round-trip.
     */
    private static final String BUNDLE_STEP_ID = "co.drasalix.snapask.fragment.SignUpFragment.BUNDLE_STEP_ID";
    private static final String BUNDLE_COUNTRY_CODE = "co.drasalix.snapask.fragment.FinishingFragment.BUNDLE_COUNTRY_CODE";
    private static final String BUNDLE_PHONE = "co.drasalix.snapask.fragment.FinishingFragment.BUNDLE_PHONE";
    private static final String BUNDLE_PASSWORD = "co.drasalix.snapask.fragment.FinishingFragment.BUNDLE_PASSWORD";
    private static final String BUNDLE_USERNAME = "co.drasalix.snapask.fragment.FinishingFragment.BUNDLE_USERNAME";
    private static final String BUNDLE_PORT = "co.drasalix.snapask.fragment.FinishingFragment.BUNDLE_PORT";
    private static final String BUNDLE_AS_TUTOR = "co.drasalix.snapask.fragment.FinishingFragment.BUNDLE_AS_TUTOR";

    /**
     * Message codes the observer sends and handleMessage switches on.
     */
    private static final int REGISTER_SUCCESS = 1;
    private static final int REGISTER_ERROR = 2;

    /**
     * Id of the request in flight, or -1 when none is running. onResume uses it to decide whether
     * to re-observe, and handleMessage uses it to drop stale reports.
     */
    private long mLoadingRequestId = -1;

    private String mUsername;
    private String mPassword;
    private String mPhone;
    private String mCountryCode;
    private int mPort;
    private boolean asTutor;

    private int mStepId;

    // view/handler
    private SafeHandler<FinishingFragment> mSafeHandler;

    /**
     * Non-null only while registered with the content resolver; unregisterForChange resets it to
     * null.
     */
    private NetRequestModelContentObserver mLoadingObserver;

    public static FinishingFragment newInstance(int stepId, String username, String password, String phone, String countryCode, int port, boolean asTutor) {
        FinishingFragment f = new FinishingFragment();
        f.setArguments(newInstanceBundle(stepId, username, password, phone, countryCode, port, asTutor));
        return f;
    }

    /**
     * Packs every registration value so onCreate can restore it, including when the fragment is
     * re-created from saved arguments.
     */
    public static Bundle newInstanceBundle(int stepId, String username, String password, String phone, String countryCode, int port, boolean asTutor) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_STEP_ID, stepId);
        args.putString(BUNDLE_COUNTRY_CODE, countryCode);
        args.putString(BUNDLE_PHONE, phone);
        args.putString(BUNDLE_PASSWORD, password);
        args.putString(BUNDLE_USERNAME, username);
        args.putInt(BUNDLE_PORT, port);
        args.putBoolean(BUNDLE_AS_TUTOR, asTutor);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Missing arguments fall back to -1 for step and port, null for the strings and false
            // for the tutor flag.
            mStepId = args.getInt(BUNDLE_STEP_ID, -1);
            mUsername = args.getString(BUNDLE_USERNAME, null);
            mPhone = args.getString(BUNDLE_PHONE, null);
            mPassword = args.getString(BUNDLE_PASSWORD, null);
            mCountryCode = args.getString(BUNDLE_COUNTRY_CODE, null);
            mPort = args.getInt(BUNDLE_PORT, -1);
            asTutor = args.getBoolean(BUNDLE_AS_TUTOR, false);
        }

        // Created here and not in the view code because validate, called from onCreateView, passes
        // this handler to the observer.
        mSafeHandler = new SafeHandler<>(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.D(TAG, "onCreateView()");
        View v = inflater.inflate(R.layout.fragment_splash, container, false);
        setupView(v);
        return v;
    }

    protected void setupView(View view) {
        View loadingIcon = view.findViewById(R.id.load_icon);
        Animation rotateAboutCenterAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotation_center_infinite);
        loadingIcon.startAnimation(rotateAboutCenterAnimation);

        // Validation starts as soon as the view exists, so each call to onCreateView issues a new
        // request.
        validate();
    }

    @Override
    public void onResume() {
        super.onResume();
        L.D(TAG, String.format("onResume() mLoadingRequestId[%d]", mLoadingRequestId));
        // Only re-attaches when a request is still pending. Unregistering first keeps a second
        // observer from being registered on top of an existing one.
        if (mLoadingRequestId != -1) {
            unregisterForChange();
            initLoadingObserver(mLoadingRequestId);
            if (mLoadingObserver != null) {
                // Re-checks the row at once, because callbacks that fired while paused were either
                // unregistered or ignored by the isResumed test.
                mLoadingObserver.checkForStatusChange();
            }
        }
    }
    /**
     * Builds an observer for one request id and registers it for that request's URI only, without
     * descendants.
     */
    private void initLoadingObserver(Long requestId) {
        Uri uri = NetRequestContentProvider.createUri(requestId);
        L.D(TAG, String.format("init observer for uri[%s]", uri));

        // listen on success and error
        mLoadingObserver = new NetRequestModelContentObserver(mSafeHandler, getActivity().getContentResolver(), requestId) {
            @Override
            public void onSuccess(Long requestId, NetRequestModel netRequestModel) {
                // The Long argument is unboxed against the long field, so this compares values. A
                // callback for an older request is ignored.
                if (requestId == mLoadingRequestId) {
                    // Results that arrive while not resumed are dropped here; onResume recovers
                    // them by re-checking.
                    if (isResumed()) {
                        L.D(TAG, "deliver onSuccess");
                        Message msg = new Message();
                        msg.what = REGISTER_SUCCESS;
                        msg.obj = netRequestModel;
                        // Posting through the handler keeps the result handling out of the
                        // observer callback and inside handleMessage.
                        getHandler().sendMessage(msg);
                    } else {
                        L.D(TAG, "success but not resumed, no action");
                    }
                }
            }

            @Override
            public void onError(Long requestId, NetRequestModel netRequestModel) {
                if (requestId == mLoadingRequestId) {
                    if (isResumed()) {
                        L.D(TAG, "deliver onError");
                        Message msg = new Message();
                        msg.what = REGISTER_ERROR;
                        msg.obj = netRequestModel;
                        getHandler().sendMessage(msg);
                    } else {
                        L.D(TAG, "error but not resumed, no action");
                    }
                }
            }
        };
        getActivity().getContentResolver().registerContentObserver(uri, false, mLoadingObserver);
        L.D(TAG, String.format("observe uri[%s]", uri));
    }
    @Override
    public void onPause() {
        super.onPause();
        // Stops listening while hidden; mLoadingRequestId is kept so onResume can pick up the same
        // request again.
        unregisterForChange();
    }



    @Override
    public void validate() {
        // setAcceptInput has no body in this class, so this call changes nothing.
        setAcceptInput(false);
        final Activity activity = getActivity();
        if (activity != null) {
            if (activity instanceof ChinaLoginActivity) {
                // Drops any earlier observer before a new request id replaces mLoadingRequestId.
                unregisterForChange();

                {
                    mLoadingRequestId = NetRequestIntentService.ticket(getContext().getContentResolver(), "register_phone");
                    // The observer is registered before the service starts, so a request that
                    // finishes quickly still changes a URI that is already watched.
                    initLoadingObserver(mLoadingRequestId);

                    Intent intent = ActivateIntentService.generateIntentForRegisterPhoneCode(getActivity(),
                            mLoadingRequestId,
                            mUsername,
                            mPassword,
                            mPhone,
                            mCountryCode,
                            mPort,
                            asTutor
                    );
                    getActivity().startService(intent);
                }
            }
        }
    }

    /**
     * Shared failure path. It shows the message to the user, then reports the step with a null
     * model and the given error object to the activity.
     */
    private void onValidationDone(String errorMessage, Object error) {
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();

        setAcceptInput(true);
        Activity activity = getActivity();
        if (activity != null) {
            ((ChinaLoginActivity) activity).onValidationDoneCallback(mStepId, null, error);
        }
    }
    private void unregisterForChange() {
        if (mLoadingObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mLoadingObserver);
            mLoadingObserver = null;
        }
    }

    @Override
    public void setAcceptInput(boolean state) {
        // no effect here
    }

    @Override
    public void handleMessage(Message msg) {
        // A finished row can be reported more than once; only the request in flight is handled.
        if (((NetRequestModel) msg.obj).getRequestId() != mLoadingRequestId) return;
        // Resetting to -1 before acting makes any later duplicate fail the check above, and it
        // stops onResume from re-observing. Example: request 7 succeeds, the id becomes -1, and a
        // second report for 7 returns early.
        mLoadingRequestId = -1;
        unregisterForChange();

        setAcceptInput(true);
        NetRequestModel netRequestModel = (NetRequestModel) msg.obj;
        switch (msg.what) {
            case REGISTER_SUCCESS:
                L.D(TAG, "register success");
                Activity activity = getActivity();
                // The result is expected to be a JSON object with a status key.
                String resultString = netRequestModel.getResult();

                try {
                    JSONObject resultObject = new JSONObject(resultString);
                    // A finished request can still carry a status other than "success", in which
                    // case "response" holds the message for the user. If either key is missing,
                    // the failure path reports the exception's message.
                    if (resultObject.getString("status").equals("success")) {

                        if (activity != null) {
                            if (activity instanceof ChinaLoginActivity) {
                                ((ChinaLoginActivity) activity).onValidationDoneCallback(mStepId, netRequestModel, null);
                            }
                        }
                    } else {
                        String response = resultObject.getString("response");
                        onValidationDone(response, netRequestModel);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onValidationDone(e.getMessage(), netRequestModel);
                }
                break;
            case REGISTER_ERROR:
                L.D(TAG, "register error");
                // A request that failed outright goes through getError, not through the JSON
                // result.
                onValidationDone(netRequestModel.getError(), netRequestModel);
                break;
        }
    }
}
