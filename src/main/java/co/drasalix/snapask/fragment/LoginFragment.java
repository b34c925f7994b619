/*
 * Lets a user log in with a phone number and password as one step of an activation flow. A click
 * runs validate, which disables input and checks the fields locally. It then takes a request
 * ticket from NetRequestIntentService, registers a content observer on that request's provider URI
 * and starts the login service. While the fragment is resumed, the observer posts LOGIN_SUCCESS or
 * LOGIN_ERROR messages carrying the NetRequestModel. handleMessage parses the result and either
 * hands it to a ChinaLoginActivity host or shows a toast. mLoadingRequestId outlives pauses, so
 * onResume rebuilds the observer and calls its checkForStatusChange.
 */
package co.drasalix.snapask.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment 
								implements View.OnClickListener, 
											ActivateActivity.ActivateFragment,
											ISafeHandler {
	private static final String TAG = LoginFragment.class.getSimpleName();

	/**
	 * Argument key for the step id; onCreate reads it back with a default of -1.
	 */
	private static final String BUNDLE_STEP_ID = "co.drasalix.snapask.fragment.SignUpFragment.BUNDLE_STEP_ID";

	/*
	 * Instance Variables
	 */
	private static String sCountryCode = ActivateActivity.ActivationModel.COUNTRY_CODE_CN;
	/**
	 * Static, so shared by every instance; passed with sCountryCode into the login intent.
	 */
	private static int sPort = ActivateActivity.ActivationModel.PORT_HK;
	/**
	 * Step id echoed back to ChinaLoginActivity on success; -1 if the arguments lack the key, 0 if
	 * there are no arguments at all.
	 */
	private int mStepId;

	private EditText mUsernameText;
	private EditText mPasswordText;
	private EditText mPhoneText;
	private Button mRegisterButton;
	
	private SafeHandler<LoginFragment> mSafeHandler;
	/**
	 * Message codes sent by the observer; msg.obj always carries the NetRequestModel of the
	 * finished request.
	 */
	private static final int LOGIN_SUCCESS = 1;
	private static final int LOGIN_ERROR = 2;

	private NetRequestModelContentObserver mLoadingObserver;
	/**
	 * -1 means no request in flight. validate sets it to the new ticket, and handleMessage resets
	 * it once the matching result is handled.
	 */
	private long mLoadingRequestId = -1;

	/**
	 * creates a fragment instance
	 */
	public static LoginFragment newInstance(int stepId) {
		LoginFragment f = new LoginFragment();
		f.setArguments(newInstanceBundle(stepId));
		return f;
	}

	/**
	 * creates the argument bundle for this fragment
	 */
	public static Bundle newInstanceBundle(int stepId) {
		Bundle args = new Bundle();
		args.putInt(BUNDLE_STEP_ID, stepId);
		return args;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (null != args) {
			// If getArguments() returns null, mStepId keeps its default of 0.
			mStepId = args.getInt(BUNDLE_STEP_ID, -1);
		}

		// Created before any observer, because initLoadingObserver passes this handler to the
		// observer it builds.
		mSafeHandler = new SafeHandler<LoginFragment>(this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		L.D(TAG, "onCreateView()");

		View v = inflater.inflate(R.layout.fragment_login, container, false);

		((TextView)v.findViewById(R.id.activate_signup_title)).setText(
				getResources().getString(R.string.activate_login_title));

		mUsernameText = (EditText) v.findViewById(R.id.activate_signup_username);
		mUsernameText.setVisibility(View.GONE);  // login does not ask username
		mPasswordText = (EditText) v.findViewById(R.id.activate_signup_password);
		mPhoneText = (EditText) v.findViewById(R.id.activate_signup_phone);

		mRegisterButton = (Button) v.findViewById(R.id.activate_register);
		mRegisterButton.setOnClickListener(this);

		// The layout is shared with sign-up, so the button is relabelled here; its clicks go to
		// onClick.
		mRegisterButton.setText(
				getResources().getString(R.string.login_with_phone_button));

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		L.D(TAG, String.format("onResume() mLoadingRequestId[%d]", mLoadingRequestId));
		// onPause dropped the observer but kept the id, so a login still in flight is watched
		// again here.
		if (-1 != mLoadingRequestId) {
			initLoadingObserver(mLoadingRequestId);
			if (null != mLoadingObserver) {
				mLoadingObserver.checkForStatusChange();
			}
		}
	}

	/**
	 * Builds an observer for this request's row and registers it with notifyForDescendants false,
	 * so only that exact URI reports. The field is overwritten without unregistering the old
	 * observer, so callers must unregister first: validate does, and onResume runs after onPause
	 * has done it.
	 */
	private void initLoadingObserver(Long requestId) {
		Uri uri = NetRequestContentProvider.createUri(requestId);

		// register content observer
		L.D(TAG, String.format("init observer for uri[%s]", uri));
		mLoadingObserver = new NetRequestModelContentObserver(mSafeHandler, getActivity().getContentResolver(), requestId) {
			@Override
			public void onSuccess(Long requestId, NetRequestModel netRequestModel) {
				// A result that arrives while the fragment is not resumed is dropped here;
				// onResume later re-registers and rechecks.
				if (LoginFragment.this.isResumed()) {
					Message msg = new Message();
					msg.what = LOGIN_SUCCESS;
					msg.obj = netRequestModel;
					getHandler().sendMessage(msg);
				} else {
					L.D(TAG, "success but not resumed, no action");
				}
			}

			@Override
			public void onError(Long requestId, NetRequestModel netRequestModel) {
				if (LoginFragment.this.isResumed()) {
					L.D(TAG, "deliver onError");
					Message msg = new Message();
					msg.what = LOGIN_ERROR;
					msg.obj = netRequestModel;
					getHandler().sendMessage(msg);
				} else {
					L.D(TAG, "error but not resumed, no action");
				}
			}
		};

		getActivity().getContentResolver().registerContentObserver(
				uri, false, mLoadingObserver);
		L.D(TAG, String.format("observe uri[%s]", uri));
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops callbacks while the fragment is not in front; mLoadingRequestId is left as is so
		// onResume can pick the request up again.
		unregisterForChange();
	}

	@Override
	public void validate() {
		// Input stays disabled for the whole round trip. Each local failure re-enables it through
		// onValidationDone, and handleMessage re-enables it when a result comes in.
		setAcceptInput(false);

		String phone = mPhoneText.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			onValidationDone("phone number invalid", null);
		} else {
			String password = mPasswordText.getText().toString();
			// The password needs at least 6 characters; for example "abc12" (5) gets a toast and
			// input is enabled again.
			if (TextUtils.isEmpty(password) || password.length() < 6) {
				onValidationDone("username number invalid, min 6 characters long", null);
			} else {
				// Removes any earlier observer before initLoadingObserver replaces the field, so
				// an old one is not left registered.
				unregisterForChange();

				// The same ticket id keys both the observer URI and the service intent, so the
				// service's updates to that row reach this observer.
				mLoadingRequestId = NetRequestIntentService.ticket(getActivity().getContentResolver(), "check_phone");
				// The observer is registered before startService, so it is in place before the
				// service can write the result.
				initLoadingObserver(mLoadingRequestId);

				// request login with phone
				Intent intent = ActivateIntentService.generateIntentForLoginWithPhone(
						getContext(),
						mLoadingRequestId,
						phone, sCountryCode, password, sPort);

				getActivity().startService(intent);
			}
		}
	}

	/**
	 * Ends an attempt: shows the message as a long toast and enables the fields and button again.
	 */
	private void onValidationDone(String errorMessage, Object error) {
		Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
		setAcceptInput(true);
	}

	/**
	 * unregisters for any loading changes
	 */
	private void unregisterForChange() {
		// The field is set to null afterwards, so a second call does nothing.
		if (null != mLoadingObserver) {
			getActivity().getContentResolver().unregisterContentObserver(mLoadingObserver);
			mLoadingObserver = null;
		}
	}

	@Override
	public void setAcceptInput(boolean b) {
		mPhoneText.setEnabled(b);
		mPasswordText.setEnabled(b);
		mRegisterButton.setEnabled(b);
	}

	@Override
	public void onClick(View view) {
		// Only the register button is wired to this listener.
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
		// The id is cleared first, so any later duplicate report of the same row fails the check
		// above.
		mLoadingRequestId = -1;

		unregisterForChange();
		setAcceptInput(true);

		NetRequestModel netRequestModel = (NetRequestModel) msg.obj;
		switch (msg.what) {
			case LOGIN_SUCCESS: {
				Exception lastError = null;
				if (null == netRequestModel.getError()) {
					// success
					try {
						// The result must be a JSON array whose objects hold a "result" string
						// that is itself JSON. For example,
						// [{"result":"{\"status\":\"fail\",\"response\":\"wrong password\"}"}]
						// ends with a toast saying "wrong password". A "success" element with a
						// host other than ChinaLoginActivity does nothing, and the loop goes on.
						JSONArray resultArray = new JSONArray(netRequestModel.getResult());
						int size = resultArray.length();
						for (int i = 0; i < size; i ++) {
							String s = resultArray.getJSONObject(i).getString("result");
							JSONObject jsonObject = new JSONObject(s);
							String status = null;
							// A missing status counts as failure; if "response" is also missing,
							// getString throws and the catch below shows that exception's message.
							if (jsonObject.has("status")) {
								status = jsonObject.getString("status");
							}
							if ("success".equals(status)) {
								Activity activity = getActivity();
								if (null != activity && (activity instanceof ChinaLoginActivity)) {
									((ChinaLoginActivity)activity).onValidationDoneCallback(mStepId, netRequestModel.getResult(), null);
									// This break leaves only the for loop. An earlier element's
									// error is dropped, so no toast follows a handled success.
									lastError = null;
									break;
								}
							} else {
								String response = jsonObject.getString("response");
								lastError = new Exception(response);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						lastError = e;
					}
				} else {
					// An error recorded on the model is shown even when the message code is
					// LOGIN_SUCCESS.
					lastError = new Exception(netRequestModel.getError());
				}
				// error
				if (null != lastError) {
					// An empty result array leaves lastError null, so no toast appears; input is
					// already re-enabled above.
					onValidationDone(lastError.getMessage(), netRequestModel);
				}
				break;
			}
			case LOGIN_ERROR: {
				// For LOGIN_ERROR, the model's error text is shown as it is.
				onValidationDone(netRequestModel.getError(), netRequestModel);
				break;
			}
		}
	}

	/**
	 * Reads the password field's current text at call time.
	 */
	public String getPassword() {
		return mPasswordText.getText().toString();
	}
}
