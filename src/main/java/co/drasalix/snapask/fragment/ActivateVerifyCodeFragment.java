/*
 * Checks a 4-digit code the user types into four single-digit boxes and reports the outcome to
 * ActivateActivity. Each box's CodeTextWatcher calls onCodeEntered, which stores the digit at the
 * box's tag position in mCodeList and moves focus on. When validate finds all four digits, it
 * obtains a request id, observes that request's content URI and starts ActivateIntentService with
 * the expected and entered codes. The observer turns success or error into a CODE_CORRECT or
 * CODE_WRONG message through SafeHandler, and handleMessage reports it. The observer is dropped on
 * pause and rebuilt on resume while a request id is pending.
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

/**
 * <pre>
 *     checking the 4-digit code input by user
 *     new instance with Bundle containing:
 *   step id - sequence in activation steps
 *   code - 4-digit for user checking
 * </pre>
 */
public class ActivateVerifyCodeFragment extends BaseActivateFragment implements ActivateActivity.ActivateFragment, ISafeHandler, CodeTextWatcher.IVerifyCode {

	private static final String TAG = ActivateVerifyCodeFragment.class.getSimpleName();

	/**
	 * Message codes the observer sends to handleMessage.
	 */
	private static final int CODE_CORRECT = 1;
	private static final int CODE_WRONG = 2;

	private static final String BUNDLE_STEP_ID = "co.drasalix.snapask.fragment.ActivateVerifyPhoneFragment.BUNDLE_STEP_ID";
	private static final String BUNDLE_CODE = "co.drasalix.snapask.fragment.ActivateVerifyPhoneFragment.BUNDLE_CODE";

	private int mStepId;
	private String mInputCode;
	private String mCode;

	private NetRequestModelContentObserver mLoadingObserver;
	/**
	 * Id of the pending check: null before any check, -1 once a result has been handled, which
	 * stops onResume from observing it again.
	 */
	private Long mLoadingRequestId;
	private SafeHandler<ActivateVerifyCodeFragment> mSafeHandler;

	/**
	 * Must match the four box ids in setupView and the size of mCodeList.
	 */
	final int codeLength = 4;

	@NonNull public static Fragment newInstance(int stepId, String code) {

		ActivateVerifyCodeFragment f = new ActivateVerifyCodeFragment();

		f.setArguments(newInstanceBundle(stepId, code));

		return f;
	}

	public static Bundle newInstanceBundle(int stepId, String code) {

		Bundle args = new Bundle();
		args.putInt(BUNDLE_STEP_ID, stepId);
		args.putString(BUNDLE_CODE, code);

		return args;
	}

	@Override public void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {

			int step = args.getInt(BUNDLE_STEP_ID, -1);
			mStepId = ActivateActivity.intToActivationStep(step);

			// Only checked when arguments exist; a fragment with arguments but no code fails at
			// creation.
			mCode = args.getString(BUNDLE_CODE, null);
			if (mCode == null)
				throw new IllegalArgumentException("missing code");
		}

		mSafeHandler = new SafeHandler<>(this);
	}

	@Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.activate_verify_code, null);

		setupView(rootView);

		return rootView;
	}

	private String[] mCodeList = new String[codeLength];

	protected void setupView(View view) {

		// The tag on each box is its index, 0 to 3, which onCodeEntered uses to place the digit in
		// mCodeList.
		int codeTextIdList[] = {R.id.activate_code_0, R.id.activate_code_1, R.id.activate_code_2, R.id.activate_code_3};

		int position = 0;

		for (int id : codeTextIdList) {

			EditText v = (EditText) view.findViewById(id);
			v.addTextChangedListener(new CodeTextWatcher(this, v));
			v.setTag(position);

			position++;
		}
	}

	@Override public void validate() {

		// collect the digits up to the first empty box

		final StringBuffer code = new StringBuffer(codeLength);

		// Stops at the first null or empty box, so boxes "1", "", "3", "4" give "1", length 1,
		// which fails the length check even though three boxes hold digits.
		for (int i = 0; i < codeLength; i++) {

			String c = mCodeList[i];
			if (c == null || c.isEmpty())
				break;

			code.append(c);
		}

		if (code.length() == codeLength) {

			Activity activity = getActivity();
			if (activity != null && activity instanceof ActivateActivity) {

				mInputCode = code.toString();

				// The id is observed before the service starts, so the observer is in place before
				// the request can report a result.
				mLoadingRequestId = NetRequestIntentService.ticket(getContext().getContentResolver(), "check phone code");

				initLoadingObserver(mLoadingRequestId);

				Intent intent = ActivateIntentService.generateIntentForPhoneCheckCode(getActivity(), mLoadingRequestId, mCode, mInputCode);
				getActivity().startService(intent);
			}

		} else {

			// Fewer than four leading digits shows a toast and reports the step as not passed with
			// FALSE.
			Toast.makeText(getActivity(), getResources().getString(R.string.activate_verify_code_no_input_toast), Toast.LENGTH_SHORT).show();
			((ActivateActivity) getActivity()).onValidationDoneCallback(mStepId, null, Boolean.FALSE);
		}
	}

	@Override public void onCodeEntered(View view, String code) {

		// An empty code records the cleared box and leaves focus where it is.
		int position = (int) view.getTag();
		mCodeList[position] = code;

		// auto-focus next edit text

		if (!code.isEmpty()) {

			// The last box has no case, so a digit typed there keeps focus on it.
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

	@Override public void onPause() {

		super.onPause();

		unregisterForChange();
	}

	private void unregisterForChange() {

		if (mLoadingObserver != null) {

			getActivity().getContentResolver().unregisterContentObserver(mLoadingObserver);
			mLoadingObserver = null;
		}
	}

	private void initLoadingObserver(long requestId) {

		// Any earlier observer is removed first, so at most one is registered at a time.
		unregisterForChange();

		Uri uri = NetRequestContentProvider.createUri(requestId);
		L.D(TAG, String.format("init observer for uri[%s]", uri));

		mLoadingObserver = new NetRequestModelContentObserver(mSafeHandler, getActivity().getContentResolver(), requestId) {

			@Override public void onSuccess(Long requestId, NetRequestModel netRequestModel) {

				// Results arriving while not resumed are not sent; the id stays pending, and
				// checkForStatusChange in onResume picks the result up later.
				if (isResumed()) {

					Message msg = new Message();
					msg.what = CODE_CORRECT;
					msg.obj = netRequestModel;

					getHandler().sendMessage(msg);
				}
			}

			@Override public void onError(Long requestId, NetRequestModel netRequestModel) {

				if (isResumed()) {

					Message msg = new Message();
					msg.what = CODE_WRONG;
					msg.obj = netRequestModel;

					getHandler().sendMessage(msg);
				}
			}
		};

		getActivity().getContentResolver().registerContentObserver(uri, false, mLoadingObserver);
		L.D(TAG, String.format("observe uri[%s]", uri));
	}

	@Override public void onResume() {

		super.onResume();

		// Only a pending id gets a new observer; null means no check was started and -1 means it
		// was already handled.
		if (mLoadingRequestId != null && mLoadingRequestId != -1) {

			initLoadingObserver(mLoadingRequestId);

			mLoadingObserver.checkForStatusChange(); // while resume(), we can't judge the current status just by the observer, should check manually
		}
	}

	@Override public void handleMessage(Message msg) {

		// Clearing the id first means a later resume will not observe or re-report this finished
		// request.
		mLoadingRequestId = -1L;
		switch (msg.what) {

			// A correct code is reported with the entered code as the value; a wrong one passes
			// the request model as the error argument.
			case CODE_CORRECT:

				((ActivateActivity) getActivity()).onValidationDoneCallback(mStepId, mInputCode, null);

				break;

			case CODE_WRONG:

				((ActivateActivity) getActivity()).onValidationDoneCallback(mStepId, null, msg.obj);

				break;
		}
	}
}
