/*
 * Shows a logo for two seconds, then switches to a spinning loading view and runs a health check
 * through a background service, watching its request record via a content observer. The observer
 * posts success or error to the SafeHandler only while resumed, and the pending request id is kept
 * so onResume can re-observe and poll it. On success the stored result is parsed into a version
 * check. It either reveals a force-update panel, whose button may open a web link and then
 * finishes the activity, or tells ActivateActivity the step is done, passing the saved login
 * state. validate() is empty because this step completes on its own.
 */
package co.drasalix.snapask.fragment;

import android.app.Activity;
import android.content.Context;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.ActivateActivity;
import co.drasalix.snapask.db.NetRequestModel;
import co.drasalix.snapask.db.NetRequestModelContentObserver;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.model.CheckVersion;
import co.drasalix.snapask.model.api.BaseResponse;
import co.drasalix.snapask.provider.NetRequestContentProvider;
import co.drasalix.snapask.service.ActivateIntentService;
import co.drasalix.snapask.utils.GsonUtil;
import co.drasalix.snapask.utils.ISafeHandler;
import co.drasalix.snapask.utils.SafeHandler;
import co.drasalix.snapask.utils.UIUtils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivateSplashFragment extends BaseActivateFragment implements ActivateActivity.ActivateFragment,
        ISafeHandler {

    private static final String TAG = ActivateSplashFragment.class.getSimpleName();

    private static final String BUNDLE_STEP_ID = "co.drasalix.snapask.fragment.ActivateSplashFragment.BUNDLE_STEP_ID";

    /**
     * SPLASH_ENDED comes from the delayed send in onCreateView; the other two come from the
     * observer.
     */
    private static final int SPLASH_ENDED = 1;
    private static final int LOADING_ENDED = 2;
    private static final int LOADING_ERROR = 3;

    private SafeHandler<ActivateSplashFragment> mSafeHandler;

    private int mStepId;
    private View mLogoFrame;
    private View mLoadingFrame;
    private View mLoadingImageView;
    private View mForceUpdateFrame;

    @SuppressWarnings("FieldCanBeLocal")
    @Nullable
    private NetRequestModelContentObserver mLoadingObserver;
    /**
     * -1 means no request in flight; only LOADING_ERROR resets it, so a successful check keeps its
     * id.
     */
    private Long mLoadingRequestId = -1L;




    @NonNull
    public static Fragment newInstance(int stepId) {

        ActivateSplashFragment f = new ActivateSplashFragment();
        f.setArguments(newInstanceBundle(stepId));
        return f;
    }

    public static Bundle newInstanceBundle(int stepId) {
        Bundle args = new Bundle();

        L.D(TAG, String.format("newInstanceBundle() stepId[%d]", stepId));

        args.putInt(BUNDLE_STEP_ID, stepId);

        return args;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            // Fires 2000 ms after the view is created and starts the spinner and health check.
            case SPLASH_ENDED:
                L.D(TAG, "dismissing splash");
                UIUtils.setViewInvisible(mLogoFrame);
                UIUtils.setViewVisible(mLoadingFrame);
                startLoading();
                break;

            case LOADING_ENDED: {
                L.D(TAG, String.format("stepId[%d] dismissing loading", mStepId));

                NetRequestModel response = (NetRequestModel) msg.obj;

                // With no record the splash just stays on the loading view.
                if(response == null) {
                    L.D(TAG, "healthcheck is bad");
                    break;
                }

                // A status other than "SUCCESS" leaves the screen unchanged.
                if("SUCCESS".equals(response.getStatus())) {
                    String result = null;

                    try {
                        // Only the first array entry is read; its "result" field holds the
                        // version-check JSON as a string.
                        JSONArray responses = new JSONArray(response.getResult());
                        JSONObject responseObj = responses.getJSONObject(0);
                        result = responseObj.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Null here means parsing failed or the field was missing.
                    if(result == null) {
                        L.D(TAG, "cannot get result json from response");
                        break;
                    }

                    L.D(TAG, "dismissing splash");
                    UIUtils.setViewInvisible(mLogoFrame);
                    UIUtils.setViewVisible(mLoadingFrame);

                    // The TypeToken keeps the generic type, so Gson can build the nested
                    // CheckVersion inside BaseResponse.
                    Type objectType = new TypeToken<BaseResponse<CheckVersion>>(){}.getType();
                    BaseResponse<CheckVersion> checkVersion = GsonUtil.getInstance().fromJson(result, objectType);
                    // A forced update shows the panel and hides the spinner image. No callback is
                    // made, so the flow stops here until the button is pressed.
                    if(checkVersion.getData().needForceUpdate()) {
                        UIUtils.setViewVisible(mForceUpdateFrame);
                        UIUtils.setViewInvisible(mLoadingImageView);
                    } else {
                        // The stored login state is handed to the activity as this step's result.
                        boolean isLoggedIn = PrefManager.isLoggedIn(getActivity().getApplicationContext());
                        Activity a = getActivity();
                        if (a instanceof ActivateActivity) {
                            ((ActivateActivity) a).onValidationDoneCallback(mStepId, isLoggedIn, null);
                        }
                    }
                }
                break;
            }

            case LOADING_ERROR: {
                NetRequestModel errorDbModel = (NetRequestModel) msg.obj;

                L.D(TAG, String.format("LOADING_ERROR [%s]", errorDbModel));

                Toast.makeText(getContext(), errorDbModel.getError(), Toast.LENGTH_SHORT).show();



                // Clearing the id makes the next doHealthCheck take a fresh ticket rather than
                // reuse the failed one.
                mLoadingRequestId = -1L;

                break;
            }
        }
    }

    private void startLoading() {

        Context ctx = getActivity();

        // When detached there is no context, so neither the animation nor the check starts.
        if (null != ctx) {

            Animation rotateAnim = AnimationUtils.loadAnimation(ctx, R.anim.rotation_center_infinite);
            // The repeat count is forced to infinite in code, whatever the animation resource
            // sets.
            rotateAnim.setRepeatCount(Animation.INFINITE);
            mLoadingImageView.startAnimation(rotateAnim);

            doHealthCheck();
        }
    }

    private void doHealthCheck() {

        // An existing ticket is reused, so a repeated call watches and resubmits the same request.
        if(mLoadingRequestId == -1L) {
            mLoadingRequestId = ActivateIntentService.ticket(getActivity().getContentResolver(),
                    "health check");
        }

        initLoadingObserver(mLoadingRequestId);

        // The server port saved in preferences is passed to the service along with the ticket.
        int port = PrefManager.getServPort(getContext());
        Intent submitIntent = ActivateIntentService.generateIntentForHealthCheck(getActivity(),
                mLoadingRequestId, port);

        getActivity().startService(submitIntent);
    }


    @Override
    public void onPause() {
        super.onPause();
        unregisterForChange();
    }

    @Override
    public void onResume() {

        super.onResume();
        L.D(TAG, String.format("onResume() mLoadingRequestId[%d]", mLoadingRequestId));
        if (mLoadingRequestId != -1L) {
            initLoadingObserver(mLoadingRequestId);
            // initLoadingObserver always assigns mLoadingObserver, so the call is made on the new
            // observer.
            mLoadingObserver.checkForStatusChange();
        }
    }

    private void unregisterForChange() {
        if (null != mLoadingObserver) {
            getActivity().getContentResolver().unregisterContentObserver(mLoadingObserver);
            mLoadingObserver = null;
        }
    }

    private void initLoadingObserver(long requestId) {

        // Unregisters first, so at most one observer is registered at a time.
        unregisterForChange();

        Uri uri = NetRequestContentProvider.createUri(requestId);
        L.D(TAG, String.format("init observer for uri[%s]", uri));
        mLoadingObserver = new NetRequestModelContentObserver(mSafeHandler,
                getActivity().getContentResolver(), requestId) {
            @Override
            public void onSuccess(Long requestId, NetRequestModel dbModel) {

                // Results while paused are discarded; onResume's checkForStatusChange recovers
                // them.
                if (isResumed()) {

                    Message msg = new Message();
                    msg.what = LOADING_ENDED;
                    msg.obj = dbModel;
                    getHandler().sendMessage(msg);

                }
            }

            @Override
            public void onError(Long requestId, NetRequestModel dbModel) {
                if (isResumed()) {
                    Message msg = new Message();
                    msg.what = LOADING_ERROR;
                    msg.obj = dbModel;
                    getHandler().sendMessage(msg);
                }
            }
        };
        // notifyForDescendants is false, so only this request's URI is watched.
        getActivity().getContentResolver().registerContentObserver(uri, false, mLoadingObserver);
        L.D(TAG, String.format("observe uri[%s]", uri));
    }

    @Override
    public void validate() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (null != bundle) {
            // A missing step id reads as -1 before conversion.
            int step = bundle.getInt(BUNDLE_STEP_ID, -1);
            L.D(TAG, String.format("Assigned stepId[%d]", step));
            mStepId = ActivateActivity.intToActivationStep(step);
        }

        // The handler is needed by onCreateView's delayed message, so it must exist before the
        // view is created.
        mSafeHandler = new SafeHandler<>(this);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflated against the container for layout params but not attached; the fragment manager
        // adds it.
        View rootView = inflater.inflate(R.layout.fragment_activate_splash, container, false);
        setupView(rootView);

        // Schedules the switch from logo to loading view.
        mSafeHandler.sendEmptyMessageDelayed(SPLASH_ENDED, 2000L);

        return rootView;
    }

    /**
     * Sets the starting state: logo visible, loading frame hidden.
     */
    protected void setupView(View rootView) {

        mLogoFrame = rootView.findViewById(R.id.activate_splash_logo_frame);
        mLoadingFrame = rootView.findViewById(R.id.activate_splash_loading_frame);
        mForceUpdateFrame = rootView.findViewById(R.id.activate_splash_force_update_frame);


        mLoadingImageView = rootView.findViewById(R.id.load_icon);

        View button = mForceUpdateFrame.findViewById(R.id.submit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any location id not listed below skips the link.
                int location = PrefManager.getLocation(getContext());

                // known location ids open the store link
                switch (location) {
                    case ActivateActivity.ActivationModel.LOCATION_UNDEFINED:
                    case ActivateActivity.ActivationModel.LOCATION_HK:
                    case ActivateActivity.ActivationModel.LOCATION_SG:
                    case ActivateActivity.ActivationModel.LOCATION_TW:

                        L.D(TAG, "open play store");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://onelink.to/6nea23"));
                        startActivity(intent);
                        break;
                }
                // The activity finishes in every case, link or not.
                getActivity().finish();
            }
        });

        UIUtils.setViewVisible(mLogoFrame);
        UIUtils.setViewInvisible(mLoadingFrame);
    }
}
