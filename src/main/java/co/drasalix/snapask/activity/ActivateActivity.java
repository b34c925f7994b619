/*
 * Drives sign-in and sign-up as a stack-based wizard. Each step constant selects a content
 * fragment, and fragment outcomes arrive in onValidationDoneCallback, which stores the input in
 * the shared ActivationModel and moves on with switchToStep. Network work goes to
 * ActivateIntentService under a ticket id. A content observer on that ticket posts REGISTER_* or
 * LOGIN_* messages to a SafeHandler, and handleMessage turns them into auto-login, a landing
 * screen or an error toast. Login responses are written into app preferences by the static
 * processLoginResult methods, and tutor sign-up collects document attachments that sendEmail can
 * mail.
 */
package co.drasalix.snapask.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.IntDef;
import android.support.annotation.StringDef;
import android.support.annotation.UiThread;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.drasalix.snapask.BuildConfig;
import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.anim.PushUpAnimation;
import co.drasalix.snapask.db.NetRequestModel;
import co.drasalix.snapask.db.NetRequestModelContentObserver;
import co.drasalix.snapask.fragment.ActivateChooseCurriculumFragment;
import co.drasalix.snapask.fragment.ActivateChooseLocationFragment;
import co.drasalix.snapask.fragment.ActivateChooseLoginRegisterFragment;
import co.drasalix.snapask.fragment.ActivateChooseRoleFragment;
import co.drasalix.snapask.fragment.ActivateSignupFragment;
import co.drasalix.snapask.fragment.ActivateSplashFragment;
import co.drasalix.snapask.fragment.ActivateUploadDocFragment;
import co.drasalix.snapask.fragment.ActivateVerifyCodeFragment;
import co.drasalix.snapask.fragment.ActivateVerifyPhoneFragment;
import co.drasalix.snapask.fragment.AlertDialogFragment;
import co.drasalix.snapask.http.ParseUtils;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.model.MixpanelModel;
import co.drasalix.snapask.model.PasswordGenerationModel;
import co.drasalix.snapask.provider.NetRequestContentProvider;
import co.drasalix.snapask.service.ActivateIntentService;
import co.drasalix.snapask.service.QuestionIntentService;
import co.drasalix.snapask.tutorJava.activity.TutorMainActivity;
import co.drasalix.snapask.utils.APIUtil;
import co.drasalix.snapask.utils.ISafeHandler;
import co.drasalix.snapask.utils.SafeHandler;
import co.drasalix.snapask.utils.UIUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own buttons through onClick(View) and to dialog buttons through
 * onClick(DialogInterface, int), and receives observer messages through handleMessage from
 * ISafeHandler.
 */
public class ActivateActivity extends AppCompatActivity implements View.OnClickListener, ISafeHandler, DialogInterface.OnClickListener {
	private static final String TAG = ActivateActivity.class.getSimpleName();

	/**
	 * Step ids double as fragment ids in onValidationDoneCallback and are stored in the model's
	 * step stack; 4 is not used, so intToActivationStep rejects it.
	 */
	public static final int ACTIVATION_UNDEFINED = -1;
	public static final int ACTIVATION_STEP_LOADING = 0;
	public static final int ACTIVATION_STEP_CHOOSE_LOGIN_REGISTER = 1;
	public static final int ACTIVATION_STEP_CHOOSE_LOCATION = 2;
	public static final int ACTIVATION_STEP_SIGNUP = 3;
	public static final int ACTIVATION_STEP_VERIFY_PHONE = 5;
	public static final int ACTIVATION_STEP_VERIFY_CODE = 6;
	public static final int ACTIVATION_STEP_CHOOSE_ROLE = 7;
	public static final int ACTIVATION_STEP_CHOOSE_CURRICULUM = 8;
	public static final int ACTIVATION_STEP_UPLOAD_DOC_UID = 9;
	public static final int ACTIVATION_STEP_UPLOAD_DOC_EXAM_CERT = 10;
	public static final int ACTIVATION_STEP_UPLOAD_DOC_MORE_CERT = 11;
	/**
	 * Document kinds for the tutor upload steps; each Attachment records one, so an empty
	 * placeholder still knows which kind it stands for.
	 */
	public static final int DOC_TYPE_UID = 1;
	public static final int DOC_TYPE_EXAM_CERT = 2;
	public static final int DOC_TYPE_MORE_CERT = 3;
	/**
	 * How the user entered; stored as the model's login mode, it picks the password source in
	 * processLoginResult and the saved log-in method.
	 */
	public static final int CHOOSE_MODE_SIGNUP = 0;
	public static final int CHOOSE_MODE_LOGIN_WITH_EMAIL = 1;
	public static final int CHOOSE_MODE_LOGIN_WITH_FACEBOOK = 2;
	public static final int CHOOSE_MODE_LOGIN_WITH_PHONE = 3;
	/**
	 * Handler message codes sent by the content observers: REGISTER_* come from the curriculum and
	 * tutor-register observers, LOGIN_* from the login observer.
	 */
	private static final int REGISTER_SUCCESS = 1;
	private static final int REGISTER_ERROR = 2;
	private static final int LOGIN_SUCCESS = 3;
	private static final int LOGIN_ERROR = 4;
	/**
	 * Request code passed with the email chooser; onActivityResult only logs whatever comes back.
	 */
	private static final int REQUEST_CODE_SEND_EMAIL = 0xd0;
	/**
	 * Step requested by switchToStep; nextStep reads it only when needRecord is true.
	 */
	private int mPendingStep = ACTIVATION_UNDEFINED;
	private ActivationModel mActivationModel;
	private TextView mBackButton;
	private Button mNextButton;
	private FrameLayout mContentFrame;
	private SafeHandler<ActivateActivity> mSafeHandler;
	private ImageView mMascotImageView;
	private TextView mAcceptButton;
	private TextView mDeleteButton;
	private TextView mCompleteButton;
	/**
	 * Ticket id of the request in flight, or -1 when none; onResume re-creates the observer only
	 * while this is set, and handleMessage resets it on every message.
	 */
	private Long mLoadingRequestId = -1L;
	/**
	 * Observer for the current ticket's row; each setup method replaces it and unregisterForChange
	 * drops it.
	 */
	private NetRequestModelContentObserver mLoadingObserver;
	/**
	 * True between onResume and onPause; gates observer delivery and chooses between commit and
	 * commitAllowingStateLoss for fragment transactions.
	 */
	private boolean mIsResumed = false;


	public ActivateActivity() {
	}

	/**
	 * Checks a stored int against the step ids, for example values read from the model's step
	 * stack. Any value outside -1..11, and 4, throws IllegalArgumentException, so a bad entry
	 * surfaces at once instead of falling into the default branch of nextStep.
	 */
	public static int intToActivationStep(int step) {
		switch (step) {
			case 0:
				return ActivateActivity.ACTIVATION_STEP_LOADING;
			case 1:
				return ActivateActivity.ACTIVATION_STEP_CHOOSE_LOGIN_REGISTER;
			case 2:
				return ActivateActivity.ACTIVATION_STEP_CHOOSE_LOCATION;
			case 3:
				return ActivateActivity.ACTIVATION_STEP_SIGNUP;
			case 5:
				return ActivateActivity.ACTIVATION_STEP_VERIFY_PHONE;
			case 6:
				return ActivateActivity.ACTIVATION_STEP_VERIFY_CODE;
			case 7:
				return ActivateActivity.ACTIVATION_STEP_CHOOSE_ROLE;
			case 8:
				return ActivateActivity.ACTIVATION_STEP_CHOOSE_CURRICULUM;
			case 9:
				return ActivateActivity.ACTIVATION_STEP_UPLOAD_DOC_UID;
			case 10:
				return ActivateActivity.ACTIVATION_STEP_UPLOAD_DOC_EXAM_CERT;
			case 11:
				return ActivateActivity.ACTIVATION_STEP_UPLOAD_DOC_MORE_CERT;
			case -1:
				return ActivateActivity.ACTIVATION_UNDEFINED;
			default:
				throw new IllegalArgumentException(String.format("cannot convert [%d]", step));
		}
	}

	/**
	 * Validates the mode reported by the choose login/register fragment; values other than 0 to 3
	 * throw.
	 */
	public static int intToChooseMode(int mode) {
		switch (mode) {
			case 0:
				return ActivateActivity.CHOOSE_MODE_SIGNUP;
			case 1:
				return ActivateActivity.CHOOSE_MODE_LOGIN_WITH_EMAIL;
			case 2:
				return ActivateActivity.CHOOSE_MODE_LOGIN_WITH_FACEBOOK;
			case 3:
				return ActivateActivity.CHOOSE_MODE_LOGIN_WITH_PHONE;
			default:
				throw new IllegalArgumentException(String.format("unknown mode[%d]", mode));
		}
	}

	/**
	 * Builds an ACTION_SEND_MULTIPLE intent with the recipient, a fixed subject, a body from
	 * prepareEmail and the attachment files as streams, then shows an app chooser. A missing email
	 * app is reported by a toast rather than a crash.
	 */
	public static void sendEmail(Activity context, String toEmail, ActivationModel activationModel) {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

		intent.setData(Uri.fromParts("mailto", toEmail, null));
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
		intent.putExtra(Intent.EXTRA_SUBJECT, "Snapask HK - tutor request");

		intent.putExtra(Intent.EXTRA_TEXT, prepareEmail(context, activationModel));

		// add attachments
		ArrayList<ActivationModel.Attachment> attachmentList = activationModel.getMoreExamCertList();
		// Placeholder attachments have no file, so they are logged and skipped; the list [ID file,
		// exam file, empty placeholder] yields two stream URIs.
		if (attachmentList != null) {
			ArrayList<Uri> picturesToEmail = new ArrayList<>();
			for (ActivationModel.Attachment attachment : attachmentList) {
				File file = attachment.getFile();
				if (file != null) {
					// The files are made readable by everyone so the chosen mail app can open them
					// through plain file URIs.
					file.setReadable(true, false);
					Uri uri = Uri.fromFile(file);
					picturesToEmail.add(uri);
					L.D(TAG, "added attachment using uri:" + uri);
				} else {
					L.D(TAG, "file is null!!!");
				}
			}

			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, picturesToEmail);
			L.D(TAG, String.format("Attached %d images", picturesToEmail.size()));
		}

		try {
			// create and start the chooser
			Intent launchEmailAppIntent = Intent.createChooser(intent, "Send email using...");
			launchEmailAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivityForResult(launchEmailAppIntent, REQUEST_CODE_SEND_EMAIL);
			Log.d("Email check", "Try executed");
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, context.getResources().getString(R.string.no_email_app_found_toast), Toast.LENGTH_SHORT).show();
		}

		Toast.makeText(context, context.getResources().getString(R.string.select_email_app_toast), Toast.LENGTH_LONG).show();
	}

	/**
	 * The body lists the user id, then the Facebook id or the email depending on login mode
	 * (sign-up and phone modes add neither), then one numbered line per attachment that has a
	 * type.
	 */
	private static String prepareEmail(Context context, ActivationModel activationModel) {
		StringBuffer emailBody = new StringBuffer();
		emailBody.append("I would like to be a Snapask tutor").append("\n");
		emailBody.append("Id:").append(activationModel.getId()).append("\n");

		int loginMode = activationModel.getLoginMode();
		if (loginMode == CHOOSE_MODE_LOGIN_WITH_FACEBOOK) {
			emailBody.append("FbId:").append(activationModel.getFbId()).append("\n");
		} else if (loginMode == CHOOSE_MODE_LOGIN_WITH_EMAIL) {
			emailBody.append("Email:").append(activationModel.getEmail()).append("\n");
		}
		// The counter only advances for typed entries, so numbering has no gaps: types a, null, b
		// give the lines Attachment 1:a and Attachment 2:b.
		int i = 0;
		for (ActivationModel.Attachment attachment : activationModel.getMoreExamCertList()) {
			String type = attachment.getType();
			if (type != null) {
				emailBody.append("Attachment ").append(i + 1).append(":").append(attachment.getType()).append("\n");
				i++;
			}
		}
		return emailBody.toString();
	}

	/**
	 * Parses a response holding one entry per server, each with a servPort and a result that is
	 * itself a JSON string. The first entry whose status is success sets the location and saved
	 * port, then goes to the JSONObject overload, whose return value becomes the result. Returns
	 * null on success, otherwise the last failing entry's response text or a JSONException
	 * message; an empty array also yields null.
	 */
	public static String processLoginResult(Context context, ActivationModel activationModel, String strMessage) {

		String lastResponse = null;
		try {
			JSONArray jsonArray = new JSONArray(strMessage);
			boolean success = false;
			int length = jsonArray.length();
			// The loop stops at the first success, so later entries are not read; failures before
			// it only overwrite lastResponse, which the success path then replaces.
			for (int i = 0; !success && (i < length); i++) {
				JSONObject resultJson = jsonArray.getJSONObject(i);
				int servPort = resultJson.getInt("servPort");
				L.D(TAG, String.format("checking result from port[%d]", servPort));
				JSONObject jsonObject = new JSONObject(resultJson.getString("result"));
				if (jsonObject.getString("status").equals("success")) {
					success = true;

					// For the cn and cnuat flavors the location is left as is; elsewhere the port
					// picks it, so port 4003 becomes LOCATION_SG.
					if ((!BuildConfig.FLAVOR.equals("cn")) && (!BuildConfig.FLAVOR.equals("cnuat"))) {
						int location = ActivationModel.portToLocation(servPort);
						L.D(TAG, String.format("convert port[%d] to location[%d]", servPort, location));
						activationModel.setLocation(location);
					}

					// Saved before the delegate runs; the delegate later saves the port derived
					// from the model's location as well.
					PrefManager.saveServPort(context, servPort);

					lastResponse = processLoginResult(context, activationModel, jsonObject);

				} else {
					// optString keeps a missing response key from throwing and falls back to a
					// generic message.
					lastResponse = jsonObject.optString("response", "unknown error");
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			lastResponse = e.getMessage();
		}
		return lastResponse;
	}

	/**
	 * Turns one status object into stored session state: role, token, id, contact data, token
	 * total, school and rating go into app preferences, together with the login method and
	 * location. It also subscribes the email and subject abbreviations through ParseUtils. Returns
	 * null when status is success, the server's response text otherwise, or the message of any
	 * JSONException raised by a missing required key.
	 */
	public static String processLoginResult(Context context, ActivationModel activationModel, JSONObject jsonObject) {
		String lastResponse = null;
		try {
			String statusReceived = jsonObject.getString("status");

			if (statusReceived.equals("success")) {
				// data and data.role must be present JSON objects; a missing key ends the method
				// here with the exception message returned.
				JSONObject data = (JSONObject) jsonObject.get("data");
				JSONObject roleBlock = (JSONObject) data.get("role");
				Log.d("role", roleBlock.toString());
				String role = roleBlock.getString("name");
				if (role != null) {
					if ("Tutor".equals(role)) {
						activationModel.setRole(ActivationModel.ROLE_TUTOR);
					} else if ("Student".equals(role)) {
						activationModel.setRole(ActivationModel.ROLE_STUDENT);
					} else {
						L.D(TAG, String.format("cannot set role[%s]", role));
					}
				}

				String authToken = (String) data.get("authentication_token");
				int id = data.getInt("id");

				String fbId = null;
				if (data.has("facebook_id")) {
					fbId = data.getString("facebook_id");
				}

				// Email and phone logins reuse the typed password; Facebook logins get one from
				// PasswordGenerationModel based on facebook_id, which is null when that key is
				// absent.
				String password = null;
				switch (activationModel.getLoginMode()) {
					case ActivateActivity.CHOOSE_MODE_LOGIN_WITH_EMAIL:
					case ActivateActivity.CHOOSE_MODE_LOGIN_WITH_PHONE:
						password = activationModel.getPassword();
						break;
					case ActivateActivity.CHOOSE_MODE_LOGIN_WITH_FACEBOOK:
						password = PasswordGenerationModel.generatePassword(fbId);
						break;
					default:
						break;
				}

				// The values are discarded, but getString throws when either key is missing, so
				// both names are required for the login to succeed.
				data.getString("first_name");
				data.getString("last_name");

				String email = data.getString("email");
				String username = data.getString("username");
				String countryCode = data.getString("country_code");
				String phone = data.getString("phone");

				ParseUtils.subscribeWithEmail(email);

				// Only a non-empty subjects array leads to a subscription, with one channel name
				// per subject abbr; two subjects with abbr M and P subscribe to M and P.
				if (data.has("subjects")) {
					JSONArray subjectsArray = data.getJSONArray("subjects");
					if (subjectsArray != null) {
						int size = subjectsArray.length();
						if (size > 0) {
							List<String> subjectChannelNameList = new ArrayList<>(size);
							for (int i = 0; i < size; i++) {
								JSONObject subject = subjectsArray.getJSONObject(i);
								String abbr = subject.getString("abbr");
								subjectChannelNameList.add(abbr);
							}
							ParseUtils.subscribeWithSubjects(subjectChannelNameList);
						}
					}
				}

				int tokenTotal = 0;
				if (data.has("account_tokens")) {
					JSONObject accountTokenBlock = data.getJSONObject("account_tokens");
					tokenTotal = accountTokenBlock.getInt("total");
				}

				String school = null;
				if (data.has("school_name")) {
					school = data.getString("school_name");
				}

				String rating = null;
				// Rating has its own catch, so a non-numeric rating leaves rating null instead of
				// failing the whole login.
				try {
					if (data.has("rating")) {
						rating = String.valueOf(data.getDouble("rating"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// apply() writes to disk in the background but updates the in-memory preferences
				// at once, so onLoginSuccess can read these values right after this method
				// returns.
				SharedPreferences.Editor editor = PrefManager.getAppPreference(context).edit();
				editor.putString("email", email);
				editor.putString("password", password);
				editor.putString("username", username);
				editor.putInt("id", id);
				editor.putString("status", "login");
				editor.putString("userFbId", fbId);
				editor.putString("authToken", authToken);
				editor.putInt("token_total", tokenTotal);
				editor.putString("phone", phone);
				editor.putString("countryCode", countryCode);
				editor.putString("password", activationModel.getPassword());
				editor.putInt("role", activationModel.getRole())
						.putString("school", school)
						.putString("rating", rating);
				editor.apply();

				// The location comes from the model: set from the server port above, restored for
				// auto-login, or chosen during sign-up.
				PrefManager.saveLocation(context, activationModel.getLocation());

				// Modes without a stored method, such as sign-up, save LOG_IN_UNDEFINED.
				int method = PrefManager.LOG_IN_UNDEFINED;
				switch (activationModel.getLoginMode()) {
					case ActivateActivity.CHOOSE_MODE_LOGIN_WITH_EMAIL:
						method = PrefManager.LOG_IN_EMAIL;
						break;
					case ActivateActivity.CHOOSE_MODE_LOGIN_WITH_FACEBOOK:
						method = PrefManager.LOG_IN_FACEBOOK;
						break;
					case ActivateActivity.CHOOSE_MODE_LOGIN_WITH_PHONE:
						method = PrefManager.LOG_IN_PHONE;
						break;
					default:
						break;
				}
				PrefManager.saveLogInMethod(context, method);

				// Runs after the role was already set above; an unknown role name ends as
				// ROLE_UNDEFINED, for which onLoginSuccess starts no landing screen.
				switch (role) {
					case "Student":
						activationModel.setRole(ActivationModel.ROLE_STUDENT);
						break;
					case "Tutor":
						activationModel.setRole(ActivationModel.ROLE_TUTOR);
						break;
					default:
						activationModel.setRole(ActivationModel.ROLE_UNDEFINED);
						break;
				}

				ParseUtils.resubscribeChannels(context);

				// Stores the port derived from the model's location; LOCATION_CN gives PORT_HK
				// here.
				PrefManager.saveServPort(context, activationModel.getPort());
			} else {
				// handle login error
				L.D(TAG, "cannot login with facebook and get error message");

				// Without a response key the method returns null here, the same value it returns
				// on success.
				if (jsonObject.has("response")) {
					String error = jsonObject.getString("response");
					lastResponse = error;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			lastResponse = e.getMessage();
		}
		return lastResponse;
	}

	/**
	 * Opens the student landing screen with the session values as extras; the tutor variant below
	 * differs only in the target activity.
	 */
	public static void launchLandingForStudent(Context context, String authToken, int id, String email, String username, int tokenTotal) {
		Intent goToLanding = new Intent(context, MainActivity.class);
		// NEW_TASK is needed because callers pass the application context, which is not an
		// activity; CLEAR_TOP removes activities above an existing instance of the target.
		goToLanding.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle params = new Bundle();
		params.putString("token", authToken);
		params.putString("email", email);
		params.putString("username", username);
		params.putInt("id", id);
		params.putInt("tokenTotal", tokenTotal);
		goToLanding.putExtras(params);
		context.startActivity(goToLanding);
	}

	public static void launchLandingForTutor(Context context, String authToken, int id, String email, String username, int tokenTotal) {
		Intent goToLanding = new Intent(context, TutorMainActivity.class);
		goToLanding.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle params = new Bundle();
		params.putString("token", authToken);
		params.putString("email", email);
		params.putString("username", username);
		params.putInt("id", id);
		params.putInt("tokenTotal", tokenTotal);
		goToLanding.putExtras(params);
		context.startActivity(goToLanding);
	}

	/**
	 * Handles the raw LOGIN_SUCCESS result. A non-null value from processLoginResult means the
	 * login failed and input is re-enabled; null means the preferences now hold the session and
	 * the role picks a landing screen.
	 */
	public void onLoginSuccess(String result) {
		String lastResponse = processLoginResult(getApplicationContext(), mActivationModel, result);
		if (lastResponse != null) {
			L.D(TAG, String.format("cannot login with facebook, reason[%s]", lastResponse));
			Toast.makeText(getApplicationContext(), lastResponse, Toast.LENGTH_SHORT).show();
			setAcceptInputForCurrentFragment(true);

			// failed to login when mAutoLogin, clear session and go to login screen
			if (mActivationModel.isAutoLogin()) {
				PrefManager.logout(getApplicationContext());
				resetScreenToLogin();
			} else  if (mActivationModel.getLoginMode() == CHOOSE_MODE_LOGIN_WITH_FACEBOOK) {
				switchToStep(ACTIVATION_STEP_SIGNUP, true);
			}
		} else {
			// Fetches the subject list in the background before this screen is left.
			Intent intent = new Intent(getApplicationContext(), QuestionIntentService.class);
			intent.setAction(QuestionIntentService.ACTION_GET_SUBJECT_LIST);
			startService(intent);

			// Values are read back from the preferences that processLoginResult just wrote, not
			// from the JSON.
			SharedPreferences sharedPreferences = PrefManager.getAppPreference(getApplicationContext());
			String authToken = sharedPreferences.getString("authToken", null);
			int id = sharedPreferences.getInt("id", -1);
			String email = sharedPreferences.getString("email", null);
			String username = sharedPreferences.getString("username", null);
			int tokenTotal = sharedPreferences.getInt("token_total", 0);

			// Only the student and tutor roles finish this activity; ROLE_UNDEFINED leaves the
			// user on the current step.
			switch (mActivationModel.getRole()) {
				case ActivationModel.ROLE_STUDENT:
					launchLandingForStudent(getApplicationContext(), authToken, id, email, username, tokenTotal);
					finish();
					break;
				case ActivationModel.ROLE_TUTOR:
					launchLandingForTutor(getApplicationContext(), authToken, id, email, username, tokenTotal);
					finish();
					break;
			}
		}
	}

	/**
	 * onPause unregistered the observer, so while a ticket is still pending it is set up again for
	 * the current step and checkForStatusChange is called at once.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		mIsResumed = true;
		L.D(TAG, String.format("onResume() mLoadingRequestId[%d]", mLoadingRequestId));
		if (mLoadingRequestId != -1) {
			initLoadingObserver(mLoadingRequestId);

			if (mLoadingObserver != null) {
				mLoadingObserver.checkForStatusChange();
			}
		}
	}

	/**
	 * Picks the observer by the step on top of the stack, which is why callers push the right step
	 * before a request: CHOOSE_LOGIN_REGISTER for logins, CHOOSE_CURRICULUM for student
	 * registration, UPLOAD_DOC_MORE_CERT for tutor registration. Any other step, or the phone
	 * login mode, sets up no observer and leaves mLoadingObserver unchanged.
	 */
	private void initLoadingObserver(Long requestId) {
		int currentStep = mActivationModel.getCurrentStep();
		switch (currentStep) {
			case ACTIVATION_STEP_CHOOSE_LOGIN_REGISTER:
				int loginMode = mActivationModel.getLoginMode();
				switch (loginMode) {
					case CHOOSE_MODE_LOGIN_WITH_EMAIL:
						L.D(TAG, "setup observer for login with email");
						setupLoadingObserverForLoginWithEmail(requestId);
						break;
					case CHOOSE_MODE_LOGIN_WITH_FACEBOOK:
						L.D(TAG, "setup observer for login with facebook");
						setupLoadingObserverForLoginWithEmail(requestId);
						break;
					default:
						L.D(TAG, String.format("unknown login mode[%d]", loginMode));
				}
				break;
			case ACTIVATION_STEP_CHOOSE_CURRICULUM:
				setupLoadingObserverForChooseCurriculum(requestId);
				break;
			case ACTIVATION_STEP_UPLOAD_DOC_MORE_CERT:
				setupLoadingObserverForRegisterTutor(requestId);
				break;
			default:
				L.D(TAG, String.format("cannot initLoadingObserver for current step[%d]", currentStep));
				break;
		}
	}

	/**
	 * Watches the ticket's row for a student registration started from the curriculum step and
	 * forwards the outcome as REGISTER_SUCCESS or REGISTER_ERROR.
	 */
	private void setupLoadingObserverForChooseCurriculum(Long requestId) {
		Uri uri = NetRequestContentProvider.createUri(requestId);
		L.D(TAG, String.format("init observer for uri[%s]", uri));
		mLoadingObserver = new NetRequestModelContentObserver(mSafeHandler, getContentResolver(), requestId) {
			@Override
			public void onSuccess(Long requestId, NetRequestModel netRequestModel) {
				// Results arriving while paused are dropped here; mLoadingRequestId stays set, so
				// onResume observes the same ticket again.
				if (isActivityResumed()) {
					// Only the ticket this activity is still waiting for is forwarded; others are
					// logged.
					if (requestId == mLoadingRequestId) {
						Message m = new Message();
						m.what = ActivateActivity.REGISTER_SUCCESS;
						m.obj = netRequestModel;
						getHandler().sendMessage(m);
					} else {
						L.D(TAG, String.format("onSuccess but ignored, my requestId[%d] but received [%d]", mLoadingRequestId, requestId));
					}
				} else {
					L.D(TAG, "success but not resumed, no action");
				}
			}

			@Override
			public void onError(Long requestId, NetRequestModel netRequestModel) {
				if (isActivityResumed()) {
					if (requestId == mLoadingRequestId) {
						L.D(TAG, "deliver onError");
						Message m = new Message();
						m.what = ActivateActivity.REGISTER_ERROR;
						m.obj = netRequestModel;
						getHandler().sendMessage(m);
					} else {
						L.D(TAG, String.format("onError but ignored, my requestId[%d] but received [%d]", mLoadingRequestId, requestId));
					}
				} else {
					L.D(TAG, "error but not resumed, no action");
				}
			}
		};

		// notifyForDescendants is false, so only changes to this exact row URI are reported.
		getContentResolver().registerContentObserver(uri, false, mLoadingObserver);
		L.D(TAG, String.format("observe uri[%s]", uri));
	}

	/**
	 * Same delivery rules as the curriculum observer but without the ticket check, posting
	 * LOGIN_SUCCESS or LOGIN_ERROR; handleMessage passes a success result to onLoginSuccess.
	 */
	private void setupLoadingObserverForLoginWithEmail(Long requestId) {
		Uri uri = NetRequestContentProvider.createUri(requestId);
		L.D(TAG, String.format("init observer for uri[%s]", uri));
		mLoadingObserver = new NetRequestModelContentObserver(mSafeHandler, getContentResolver(), requestId) {
			@Override
			public void onSuccess(Long requestId, NetRequestModel netRequestModel) {
				if (isActivityResumed()) {
					Message m = new Message();
					m.what = ActivateActivity.LOGIN_SUCCESS;
					m.obj = netRequestModel;
					getHandler().sendMessage(m);
				} else {
					L.D(TAG, "success but not resumed, no action");
				}
			}

			@Override
			public void onError(Long requestId, NetRequestModel netRequestModel) {
				if (isActivityResumed()) {
					L.D(TAG, "deliver onError");
					Message m = new Message();
					m.what = ActivateActivity.LOGIN_ERROR;
					m.obj = netRequestModel;
					getHandler().sendMessage(m);
				} else {
					L.D(TAG, "error but not resumed, no action");
				}
			}
		};

		getContentResolver().registerContentObserver(uri, false, mLoadingObserver);
		L.D(TAG, String.format("observe uri[%s]", uri));
	}

	/**
	 * Tutor registration observer; it posts REGISTER_* messages, which handleMessage treats like a
	 * student registration until the role is checked.
	 */
	private void setupLoadingObserverForRegisterTutor(Long requestId) {
		Uri uri = NetRequestContentProvider.createUri(requestId);
		L.D(TAG, String.format("init observer for uri[%s]", uri));
		mLoadingObserver = new NetRequestModelContentObserver(mSafeHandler, getContentResolver(), requestId) {
			@Override
			public void onSuccess(Long requestId, NetRequestModel netRequestModel) {
				if (isActivityResumed()) {
					Message m = new Message();
					m.what = ActivateActivity.REGISTER_SUCCESS;
					m.obj = netRequestModel;
					getHandler().sendMessage(m);
				} else {
					L.D(TAG, "success but not resumed, no action");
				}
			}

			@Override
			public void onError(Long requestId, NetRequestModel netRequestModel) {
				if (isActivityResumed()) {
					L.D(TAG, "deliver onError");
					Message m = new Message();
					m.what = ActivateActivity.REGISTER_ERROR;
					m.obj = netRequestModel;
					getHandler().sendMessage(m);
				} else {
					L.D(TAG, "error but not resumed, no action");
				}
			}
		};

		getContentResolver().registerContentObserver(uri, false, mLoadingObserver);
		L.D(TAG, String.format("observe uri[%s]", uri));
	}

	/**
	 * The ticket is taken first so its id can be observed, the previous observer is dropped, and
	 * the new observer is registered before the service starts, so an early result is not missed.
	 * The step on top of the stack must be CHOOSE_CURRICULUM or UPLOAD_DOC_MORE_CERT for
	 * initLoadingObserver to set one up.
	 */
	private void doRegister() {
		mLoadingRequestId = ActivateIntentService.ticket(getContentResolver(), "register");
		unregisterForChange();
		initLoadingObserver(mLoadingRequestId);

		Intent intent = ActivateIntentService.generateIntentForRegister(getApplicationContext(), mLoadingRequestId, mActivationModel);
		startService(intent);
	}

	/**
	 * Same order as doRegister; an observer is only set up when CHOOSE_LOGIN_REGISTER is on top of
	 * the stack.
	 */
	private void doLoginWithEmail() {
		mLoadingRequestId = ActivateIntentService.ticket(getContentResolver(), "loginWithEmail");
		unregisterForChange();

		initLoadingObserver(mLoadingRequestId);
		Intent intent = ActivateIntentService.generateIntentForLoginWithEmail(getApplicationContext(), mLoadingRequestId, mActivationModel);
		startService(intent);
	}

	/**
	 * Same order again; initLoadingObserver also covers the Facebook mode from the
	 * CHOOSE_LOGIN_REGISTER step.
	 */
	private void doLoginWithFacebook() {
		mLoadingRequestId = ActivateIntentService.ticket(getContentResolver(), "login-with-facebook");
		unregisterForChange();
		initLoadingObserver(mLoadingRequestId);

		Intent intent = ActivateIntentService.generateIntentForLoginWithFacebook(getApplicationContext(), mLoadingRequestId, mActivationModel);
		startService(intent);
	}

	private boolean isActivityResumed() {
		return mIsResumed;
	}

	/**
	 * Observers are dropped while paused; mLoadingRequestId is kept so onResume can pick the
	 * request up again.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		mIsResumed = false;
		unregisterForChange();
	}

	/**
	 * Does nothing when no observer is registered, and clears the field so the next setup starts
	 * from null.
	 */
	private void unregisterForChange() {
		if (mLoadingObserver != null) {
			getContentResolver().unregisterContentObserver(mLoadingObserver);
			mLoadingObserver = null;
		}
	}

	/**
	 * Sets up views and the handler and defers the first step until the content frame has been
	 * laid out, because the frame's height is needed to place it above the screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate);

		mActivationModel = new ActivationModel();

		mMascotImageView = (ImageView) findViewById(R.id.mascots);
		// The mascot image is scaled to the full screen width and 128dp high, cropped from the
		// centre.
		int heightPixel = (int) UIUtils.convertDpToPixel(128, getApplicationContext());
		int screenWidthPixel = getResources().getDisplayMetrics().widthPixels;
		int screenHeightPixel = getResources().getDisplayMetrics().heightPixels - UIUtils.getStatusBarHeight(getApplicationContext());

		L.D(TAG, String.format("resize mascots to width[%d] height[%d]", screenWidthPixel, heightPixel));
		Picasso.with(getApplicationContext()).load(R.drawable.app_login_mascots).resize(screenWidthPixel, heightPixel).centerCrop().into(mMascotImageView);

		mBackButton = (TextView) findViewById(R.id.activate_back);
		mBackButton.setOnClickListener(this);
		mAcceptButton = (TextView) findViewById(R.id.activate_accept);
		mAcceptButton.setOnClickListener(this);
		mDeleteButton = (TextView) findViewById(R.id.activate_delete);
		mDeleteButton.setOnClickListener(this);
		mCompleteButton = (TextView) findViewById(R.id.activate_complete);
		mCompleteButton.setOnClickListener(this);
		mNextButton = (Button) findViewById(R.id.activate_next);
		mNextButton.setOnClickListener(this);

		UIUtils.setViewInvisible(mNextButton);
		UIUtils.setViewInvisible(mBackButton);

		mContentFrame = (FrameLayout) findViewById(R.id.activate_content_frame);
		mContentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				L.D(TAG, "onGlobalLayout is called");

				UIUtils.removeOnGlobalLayoutListener(mContentFrame.getViewTreeObserver(), this);

				// Only a fresh launch starts the flow: the frame moves up by its own height to sit
				// just above the visible area, an UNDEFINED entry is pushed as the stack's bottom,
				// and LOADING is shown.
				if (savedInstanceState == null) {
					mContentFrame.setY(-mContentFrame.getHeight());
					UIUtils.setViewInvisible(mContentFrame);
					mActivationModel.setCurrentStep(ActivateActivity.ACTIVATION_UNDEFINED);
					switchToStep(ActivateActivity.ACTIVATION_STEP_LOADING, true);
				}
			}
		});

		mSafeHandler = new SafeHandler<>(this);

		Context context = getApplicationContext();
		// Reads any saved role and id for the opened-app analytics event; with no session both are
		// -1, and roleToString reports -1 as Student.
		int role = PrefManager.getAppPreference(context).getInt("role", -1);
		int userId = PrefManager.getAppPreference(context).getInt("id", -1);
		new MixpanelModel.Builder()
				.setRole(ActivationModel.roleToString(role))
				.setUserId(userId)
				.registerEvent(context, R.string.mixpanel_opened_app);
	}

	/**
	 * Every navigation goes through here; needRecord true pushes the step onto the model's stack,
	 * false re-renders whatever is already on top.
	 */
	private void switchToStep(int step, boolean needRecord) {
		mPendingStep = step;
		nextStep(needRecord);
	}

	/**
	 * Dispatches the five bottom buttons by view id; delete behaves like back.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.activate_next:
				onNextButtonPressed();
				break;
			case R.id.activate_back:
				onBackButtonPressed();
				break;
			case R.id.activate_delete:
				onDeleteButtonPressed();
				break;
			case R.id.activate_accept:
				onAcceptButtonPressed();
				break;
			case R.id.activate_complete:
				onCompleteButtonPressed();
				break;
			default:
				break;
		}
	}

	/**
	 * getPreviousStep pops the stack top, which is the step on screen, so previousStep holds the
	 * current step. If it is not UNDEFINED, LOADING or CHOOSE_LOGIN_REGISTER, nextStep(false)
	 * renders the step now on top; otherwise the activity's default back handling runs, with the
	 * entry already popped.
	 */
	private void onBackButtonPressed() {
		int currentStep = mActivationModel.getCurrentStep();
		int previousStep = mActivationModel.getPreviousStep();

		L.D(TAG, String.format("back button pressed, currentStep[%d] previousStep[%d]", currentStep, previousStep));
		if ((previousStep != ActivateActivity.ACTIVATION_UNDEFINED) &&
				(previousStep != ACTIVATION_STEP_LOADING) &&
				(previousStep != ACTIVATION_STEP_CHOOSE_LOGIN_REGISTER)) {

			// On upload steps the last attachment belongs to the step being left; removing it
			// leaves the previous step's filled document last, so showUploadDocFragment prefills
			// it when that step is shown.
			if ((currentStep == ACTIVATION_STEP_UPLOAD_DOC_MORE_CERT) ||
					(currentStep == ACTIVATION_STEP_UPLOAD_DOC_EXAM_CERT) ||
					(currentStep == ACTIVATION_STEP_UPLOAD_DOC_UID)) {
				mActivationModel.removeLastAttachment();
			}
			switchToStep(previousStep, false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Input is locked before validate so a second tap cannot start another validation;
	 * onValidationDoneCallback re-enables Next on error and nextStep re-enables it on the
	 * following step.
	 */
	private void onNextButtonPressed() {
		L.D(TAG, String.format("next button pressed, currentStep[%d]", mActivationModel.getCurrentStep()));

		ActivateFragment f = (ActivateFragment) getSupportFragmentManager().findFragmentById(R.id.activate_content_frame);
		if (f != null) {
			mNextButton.setEnabled(false);
			f.setAcceptInput(false);
			f.validate();
		}
	}

	/**
	 * Accept commits the shown document and advances: the last entry of the list is replaced by
	 * the fragment's result and a placeholder for the next document kind is appended. After
	 * accepting the ID and the exam certificate the list is [ID, exam, MORE_CERT placeholder].
	 */
	private void onAcceptButtonPressed() {
		L.D(TAG, String.format("accept button pressed, currentStep[%d]", mActivationModel.getCurrentStep()));

		int currentStep = mActivationModel.getCurrentStep();
		switch (currentStep) {
			case ACTIVATION_STEP_UPLOAD_DOC_UID: {
				ActivateUploadDocFragment f = (ActivateUploadDocFragment) getSupportFragmentManager().findFragmentById(R.id.activate_content_frame);
				if (f != null) {
					ActivationModel.Attachment r = (ActivationModel.Attachment) f.getResult();

					mActivationModel.removeLastAttachment();
					mActivationModel.addMoreExamCert(r);
					mActivationModel.addMoreExamCert(new ActivationModel.Attachment(DOC_TYPE_EXAM_CERT, null, null));
					switchToStep(ACTIVATION_STEP_UPLOAD_DOC_EXAM_CERT, true);
				}
				break;
			}
			case ACTIVATION_STEP_UPLOAD_DOC_EXAM_CERT: {
				ActivateUploadDocFragment f = (ActivateUploadDocFragment) getSupportFragmentManager().findFragmentById(R.id.activate_content_frame);
				if (f != null) {
					ActivationModel.Attachment r = (ActivationModel.Attachment) f.getResult();

					mActivationModel.removeLastAttachment();
					mActivationModel.addMoreExamCert(r);
					mActivationModel.addMoreExamCert(new ActivationModel.Attachment(DOC_TYPE_MORE_CERT, null, null));

					switchToStep(ACTIVATION_STEP_UPLOAD_DOC_MORE_CERT, true);
				}
				break;
			}
			// Each extra certificate loops back to the same step, growing the list by one filled
			// entry per accept.
			case ACTIVATION_STEP_UPLOAD_DOC_MORE_CERT: {
				ActivateUploadDocFragment f = (ActivateUploadDocFragment) getSupportFragmentManager().findFragmentById(R.id.activate_content_frame);
				if (f != null) {
					ActivationModel.Attachment r = (ActivationModel.Attachment) f.getResult();
					mActivationModel.removeLastAttachment();
					mActivationModel.addMoreExamCert(r);
					mActivationModel.addMoreExamCert(new ActivationModel.Attachment(DOC_TYPE_MORE_CERT, null, null));

					switchToStep(ACTIVATION_STEP_UPLOAD_DOC_MORE_CERT, true);
				}
				break;
			}
		}
	}

	/**
	 * Delete uses back navigation, which also removes the last attachment on upload steps.
	 */
	private void onDeleteButtonPressed() {
		onBackButtonPressed();
	}

	/**
	 * Completes tutor registration: a filled form on screen is stored first, then doRegister
	 * starts the request, observed from UPLOAD_DOC_MORE_CERT.
	 */
	private void onCompleteButtonPressed() {
		L.D(TAG, "onCompleteButtonPressed()");
		// Disabled to stop repeated submissions; handleMessage re-enables it when registration
		// fails.
		mCompleteButton.setEnabled(false);

		ActivateUploadDocFragment f = (ActivateUploadDocFragment) getSupportFragmentManager().findFragmentById(R.id.activate_content_frame);
		if (f != null) {
			if (f.isFilled()) {
				ActivationModel.Attachment r = (ActivationModel.Attachment) f.getResult();
				mActivationModel.removeLastAttachment();
				mActivationModel.addMoreExamCert(r);
				// A new placeholder of the same kind is appended so the last entry is empty again;
				// prepareEmail and sendEmail skip such entries.
				mActivationModel.addMoreExamCert(new ActivationModel.Attachment(r.getDocType(), null, null));

				// Pushes the current step again, leaving two equal entries on top of the step
				// stack.
				mActivationModel.setCurrentStep(mActivationModel.getCurrentStep());
			}
		}

		for (ActivationModel.Attachment moreExamCert : mActivationModel.getMoreExamCertList()) {
			L.D(TAG, String.format("onCompleteButtonPressed() moreExamCert[%s]", moreExamCert));
		}

		// Runs whether or not the form on screen was filled.
		doRegister();
	}

	/**
	 * The system back key follows the same step-stack rules as the on-screen back button.
	 */
	@Override
	public void onBackPressed() {
		onBackButtonPressed();
	}

	/**
	 * Renders a step: with needRecord true mPendingStep is pushed first, otherwise the stack top
	 * is shown as is. Each case sets which bottom buttons are visible and their labels, then
	 * replaces the content fragment; an unknown step is only logged.
	 */
	public void nextStep(boolean needRecord) {
		int currentStep = mActivationModel.getCurrentStep();

		L.D(TAG, String.format("nextStep() current[%d] pending[%d]", currentStep, mPendingStep));
		Resources resources = getResources();

		// Re-enables Next, which onNextButtonPressed disabled before validating the previous step.
		mNextButton.setEnabled(true);

		if (needRecord) {
			currentStep = mPendingStep;
			mActivationModel.setCurrentStep(mPendingStep);
		}

		switch (currentStep) {
			case ACTIVATION_STEP_LOADING: {
				UIUtils.setViewInvisible(mNextButton);
				UIUtils.setViewInvisible(mBackButton);

				int heightPixel = (int) UIUtils.convertDpToPixel(128, getApplicationContext());
				int widthPixels = resources.getDisplayMetrics().widthPixels;
				int screenHeightPixel = resources.getDisplayMetrics().heightPixels - UIUtils.getStatusBarHeight(getApplicationContext());

				// During loading the mascot rests at the bottom, 128dp above the bottom edge of
				// the area below the status bar.
				mMascotImageView.setY(screenHeightPixel - heightPixel);

				showSplashFragment();
				break;
			}
			// Leaving loading removes the splash, reveals the content frame and schedules
			// initScreen to lay out the buttons once the new fragment is measured.
			case ACTIVATION_STEP_CHOOSE_LOGIN_REGISTER:
				UIUtils.setViewInvisible(mNextButton);
				UIUtils.setViewInvisible(mBackButton);

				hideSplashFragment();

				// show content frame
				UIUtils.setViewVisible(mContentFrame);
				UIUtils.setViewInvisible(mCompleteButton);
				UIUtils.setViewInvisible(mAcceptButton);
				UIUtils.setViewInvisible(mDeleteButton);

				initScreen();
				showChooseLoginRegisterFragment();
				break;
			case ACTIVATION_STEP_CHOOSE_LOCATION:
				UIUtils.setViewVisible(mNextButton);
				UIUtils.setViewVisible(mBackButton);
				showChooseLocationFragment();
				break;
			case ACTIVATION_STEP_SIGNUP:
				UIUtils.setViewVisible(mNextButton);
				UIUtils.setViewVisible(mBackButton);
				// Sign-up slides the mascot and content frame upward before the form is shown.
				pushUpContentFrame();
				showSignUpFragment();
				break;
			case ACTIVATION_STEP_VERIFY_PHONE:
				UIUtils.setViewVisible(mNextButton);
				UIUtils.setViewVisible(mBackButton);
				showVerifyPhoneFragment();
				break;
			case ACTIVATION_STEP_VERIFY_CODE:
				UIUtils.setViewVisible(mNextButton);
				UIUtils.setViewVisible(mBackButton);
				showVerifyCodeFragment();
				break;
			case ACTIVATION_STEP_CHOOSE_ROLE: {
				UIUtils.setViewVisible(mNextButton);
				UIUtils.setViewVisible(mBackButton);
				UIUtils.setViewInvisible(mAcceptButton);
				UIUtils.setViewInvisible(mDeleteButton);
				UIUtils.setViewInvisible(mCompleteButton);
				// The Next label changes per step: proceed here, complete on the curriculum step.
				mNextButton.setText(getResources().getString(R.string.activate_proceed));
				showChooseRoleFragment();
				break;
			}
			case ACTIVATION_STEP_CHOOSE_CURRICULUM:
				UIUtils.setViewVisible(mNextButton);
				UIUtils.setViewVisible(mBackButton);
				mNextButton.setText(getResources().getString(R.string.activate_complete));
				showChooseCurriculumFragment();
				break;
			// Upload steps hide Next and Back and use the accept/delete pair instead, centred by
			// hideCompleteButton until validation on the extra-certificate step calls
			// showCompleteButton.
			case ACTIVATION_STEP_UPLOAD_DOC_UID:
				UIUtils.setViewInvisible(mNextButton);
				UIUtils.setViewInvisible(mBackButton);
				hideCompleteButton();
				mDeleteButton.setText("X");
				mAcceptButton.setText("✓");
				showUploadDocFragment(DOC_TYPE_UID);
				break;
			case ACTIVATION_STEP_UPLOAD_DOC_EXAM_CERT:
				hideCompleteButton();
				mDeleteButton.setText("<");
				mAcceptButton.setText("✓");

				showUploadDocFragment(DOC_TYPE_EXAM_CERT);
				break;
			// Only the accept label changes here; button positions stay as the previous step left
			// them.
			case ACTIVATION_STEP_UPLOAD_DOC_MORE_CERT: {
				mAcceptButton.setText("+");
				showUploadDocFragment(DOC_TYPE_MORE_CERT);
				break;
			}
			default:
				L.D(TAG, String.format("nextStep() undefined step[%d]", currentStep));
				break;
		}
	}

	/**
	 * Spreads the three buttons: delete 8dp from the left edge, accept 8dp from the right,
	 * complete centred. At 1080px width and density 2, delete is at x=16 and a 120px-wide accept
	 * at x=944.
	 */
	private void showCompleteButton() {
		int screenWidthPixel = getResources().getDisplayMetrics().widthPixels;
		int paddingPixel = (int) UIUtils.convertDpToPixel(4, getApplicationContext());

		float completeButtonX = ((screenWidthPixel / 2) - (mCompleteButton.getWidth() / 2));
		mCompleteButton.setX(completeButtonX);
		mDeleteButton.setX(paddingPixel << 1);
		mAcceptButton.setX(screenWidthPixel - (paddingPixel << 1) - mAcceptButton.getWidth());

		UIUtils.setViewVisible(mAcceptButton);
		UIUtils.setViewVisible(mDeleteButton);
		UIUtils.setViewVisible(mCompleteButton);
	}

	/**
	 * Pairs accept and delete around the centre with a 16dp gap each. At 1080px width and density
	 * 2 the padding is 8px, so accept starts at 540+32=572, and with a 120px accept width delete
	 * starts at 540-120-32=388 (delete's x uses accept's width).
	 */
	private void hideCompleteButton() {
		int screenWidthPixel = getResources().getDisplayMetrics().widthPixels;
		int paddingPixel = (int) UIUtils.convertDpToPixel(4, getApplicationContext());

		float acceptButtonX = (screenWidthPixel / 2) + (paddingPixel << 2);
		mAcceptButton.setX(acceptButtonX);
		L.D(TAG, String.format("put accept button at x:[%f]", acceptButtonX));

		float deleteButtonX = ((screenWidthPixel / 2) - mAcceptButton.getWidth() - (paddingPixel << 2));

		mDeleteButton.setX(deleteButtonX);
		L.D(TAG, String.format("put delete button at x:[%f]", deleteButtonX));

		UIUtils.setViewVisible(mAcceptButton);
		UIUtils.setViewVisible(mDeleteButton);
		UIUtils.setViewInvisible(mCompleteButton);
	}

	/**
	 * True once the list holds at least three entries, since the position is the size minus one.
	 */
	private boolean checkComplete() {
		return mActivationModel.getCurrentAttachmentPosition() >= 2;
	}

	private void showChooseCurriculumFragment() {
		int currentStep = mActivationModel.getCurrentStep();
		L.D(TAG, String.format("showChooseCurriculumFragment() currentStep[%d]", currentStep));

		Fragment f = ActivateChooseCurriculumFragment.newInstance(currentStep, mActivationModel.getLocation(), mActivationModel.getCurriculum());
		showContentFragment(f);
	}

	/**
	 * Prefills the upload form from the last attachment, which is the empty placeholder after an
	 * accept or the previous filled document after a back press; an empty list passes a null type
	 * and path.
	 */
	private void showUploadDocFragment(int docType) {
		int currentStep = mActivationModel.getCurrentStep();
		L.D(TAG, String.format("showUploadDocFragment() currentStep[%d]", currentStep));

		String type = null;
		String filePath = null;
		File temp;

		ArrayList<ActivationModel.Attachment> moreExamCertList = mActivationModel.getMoreExamCertList();
		if ((moreExamCertList != null) && (moreExamCertList.size() > 0)) {
			ActivationModel.Attachment attachment = moreExamCertList.get(moreExamCertList.size() - 1);
			if (attachment != null) {
				type = attachment.getType();

				temp = attachment.getFile();
				if (temp == null) {
					filePath = null;
				} else {
					filePath = temp.toString();
				}
			}
		}

		Fragment f = ActivateUploadDocFragment.newInstance(currentStep, docType, type, filePath);
		showContentFragment(f);
	}

	private void showChooseLoginRegisterFragment() {
		int currentStep = mActivationModel.getCurrentStep();
		L.D(TAG, String.format("showChooseLoginRegisterFragment() currentStep[%d]", currentStep));

		Fragment f = ActivateChooseLoginRegisterFragment.newInstance(currentStep, mActivationModel.getEmail());
		showContentFragment(f);
	}

	/**
	 * Positions are measured from the bottom of the area under the status bar once the frame has
	 * its height; the listener removes itself, so this runs once per call.
	 */
	private void initScreen() {
		mContentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				UIUtils.removeOnGlobalLayoutListener(mContentFrame.getViewTreeObserver(), this);

				Resources resources = getResources();
				int heightPixel = (int) UIUtils.convertDpToPixel(128, getApplicationContext());
				int screenWidthPixel = resources.getDisplayMetrics().widthPixels;
				int screenHeightPixel = resources.getDisplayMetrics().heightPixels - UIUtils.getStatusBarHeight(getApplicationContext());
				float roundRadius = getResources().getDimension(R.dimen.round_corner_radius);
				// Back sits flush with the bottom; the content frame's top is at screenHeight -
				// frameHeight + cornerRadius, and the 128dp mascot sits directly above that top
				// edge.
				float backButtonY = screenHeightPixel - mBackButton.getHeight();
				mBackButton.setY(backButtonY);
				L.D(TAG, String.format("put back button at y:[%f]", backButtonY));

				float contentFrameY = screenHeightPixel - mContentFrame.getHeight() + roundRadius;
				mContentFrame.setY(contentFrameY);
				L.D(TAG, String.format("put mContentFrame at y:[%f]", contentFrameY));

				float mascotY = screenHeightPixel - mContentFrame.getHeight() - heightPixel + roundRadius;
				mMascotImageView.setY(mascotY);
				L.D(TAG, String.format("put mascot at y:[%f]", mascotY));

				int paddingPixel = (int) UIUtils.convertDpToPixel(4, getApplicationContext());
				// Next is placed above the back button's y by the back button's top padding plus
				// 4dp.
				float nextButtonY = mBackButton.getY() - mBackButton.getPaddingTop() - paddingPixel;
				mNextButton.setY(nextButtonY);
				L.D(TAG, String.format("put next button at y:[%f]", nextButtonY));
				float completeButtonX = ((screenWidthPixel / 2) - (mCompleteButton.getWidth() / 2));
				mCompleteButton.setX(completeButtonX);
				mDeleteButton.setX(paddingPixel << 1);
				mAcceptButton.setX(screenWidthPixel - (paddingPixel << 1) - mAcceptButton.getWidth());

				// The upload buttons share one row, 16dp plus the complete button's height above
				// the bottom.
				float uploadDocButtonY = screenHeightPixel - (paddingPixel << 2) - mCompleteButton.getHeight();
				mAcceptButton.setY(uploadDocButtonY);
				mDeleteButton.setY(uploadDocButtonY);
				mCompleteButton.setY(uploadDocButtonY);
			}
		});
	}

	private void showChooseLocationFragment() {
		int currentStep = mActivationModel.getCurrentStep();
		Fragment f = ActivateChooseLocationFragment.newInstance(currentStep, mActivationModel.getLocation());
		showContentFragment(f);
	}

	/**
	 * The splash goes into its own frame, so hideSplashFragment can remove it without touching the
	 * step fragment in the content frame.
	 */
	private void showSplashFragment() {
		int currentStep = mActivationModel.getCurrentStep();
		L.D(TAG, String.format("showSplashFragment() stepId[%d]", currentStep));

		Fragment f = ActivateSplashFragment.newInstance(currentStep);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		ft.replace(R.id.activate_splash_frame, f);
		// commit() throws once state has been saved, so outside the resumed window the transaction
		// is committed allowing state loss instead.
		if (mIsResumed) {
			ft.commit();
		} else {
			ft.commitAllowingStateLoss();
		}
	}

	private void hideSplashFragment() {
		int currentStep = mActivationModel.getCurrentStep();
		L.D(TAG, String.format("hideSplashFragment() stepId[%d]", currentStep));

		Fragment f = getSupportFragmentManager().findFragmentById(R.id.activate_splash_frame);
		if (f != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			ft.remove(f);
			if (mIsResumed) {
				ft.commit();
			} else {
				ft.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Replaces the step fragment with a fade under the same resumed check; the current step's
	 * fragment is later looked up by this frame id.
	 */
	private void showContentFragment(Fragment f) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		ft.replace(R.id.activate_content_frame, f);
		if (mIsResumed) {
			ft.commit();
		} else {
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * The country code comes from the chosen location, not from user input; LOCATION_TW gives 886.
	 */
	private void showVerifyPhoneFragment() {
		int currentStep = mActivationModel.getCurrentStep();
		String countryCode = mActivationModel.getCountryCode();

		Fragment f = ActivateVerifyPhoneFragment.newInstance(currentStep, countryCode, mActivationModel.getPhone());
		showContentFragment(f);
	}

	private void showVerifyCodeFragment() {
		int currentStep = mActivationModel.getCurrentStep();
		String code = mActivationModel.getCode();

		Fragment f = ActivateVerifyCodeFragment.newInstance(currentStep, code);
		showContentFragment(f);
	}

	private void showChooseRoleFragment() {
		int currentStep = mActivationModel.getCurrentStep();
		int role = mActivationModel.getRole();

		Fragment f = ActivateChooseRoleFragment.newInstance(currentStep, role);
		showContentFragment(f);
	}

	/**
	 * A Facebook user reaching sign-up may have no email in the model, so the Facebook email fills
	 * the form then.
	 */
	private void showSignUpFragment() {
		int currentStep = mActivationModel.getCurrentStep();
		String defaultEmail = mActivationModel.getEmail();
		if (defaultEmail == null) {
			defaultEmail = mActivationModel.getFbEmail();
		}

		Fragment f = ActivateSignupFragment.newInstance(currentStep, defaultEmail);
		showContentFragment(f);
	}

	public void previousStep() {

	}

	/**
	 * After layout the mascot animates up by its height plus the corner radius, and the frame
	 * moves up by its y plus the radius, bringing its top to minus one radius: a frame at y=900
	 * with radius 20 moves by -920.
	 */
	private void pushUpContentFrame() {
		mContentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				UIUtils.removeOnGlobalLayoutListener(mContentFrame.getViewTreeObserver(), this);

				Context context = getApplicationContext();
				float roundRadius = getResources().getDimension(R.dimen.round_corner_radius);
				mMascotImageView.animate().translationY(-(mMascotImageView.getHeight() + roundRadius)).setDuration(250).start();

				int heightDp = 128;
				DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
				int heightPixels = displayMetrics.heightPixels;
				int heightPixel = (int) UIUtils.convertDpToPixel(heightDp, getApplicationContext());

				AnimationSet animationSet = new AnimationSet(true);
				PushUpAnimation pushUpAnimation = new PushUpAnimation(mContentFrame, (int) mNextButton.getY());
				pushUpAnimation.setDuration(250);
				animationSet.addAnimation(pushUpAnimation);
				animationSet.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				pushUpAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
				mContentFrame.startAnimation(animationSet);

				float moveTopDistance = 0 + mContentFrame.getY() + roundRadius;
				mContentFrame.animate().translationYBy(-moveTopDistance).setDuration(250).start();
			}
		});
	}

	/**
	 * Receives each fragment's outcome keyed by step id, stores the input in the model and picks
	 * the next step or starts a request. The result type depends on the step: Boolean for loading,
	 * a Result for the login choice, Integer for location, role and curriculum, String arrays for
	 * sign-up and phone, a String for the code. An error re-enables Next, and most steps then stay
	 * put.
	 */
	@UiThread
	public void onValidationDoneCallback(int fragmentId, Object result, Object error) {
		L.D(TAG, String.format("fragmentId[%d] result[%s] hasError?[%s]", fragmentId, result, (error != null)));

		if (error != null) {
			mNextButton.setEnabled(true);
		}

		switch (fragmentId) {
			case ACTIVATION_STEP_LOADING:
				// Unboxing a null result would throw here, so the loading step must pass a
				// Boolean.
				boolean hasLoggedIn = (Boolean) result;
				if (hasLoggedIn) {
					L.D(TAG, "found logged in session, try mAutoLogin()");

					Context context = getApplicationContext();
					// set location before we do anything else
					int restoredLocation = ActivationModel.intToLocation(PrefManager.getLocation(context));
					L.D(TAG, String.format("restored location[%s]", restoredLocation));
					mActivationModel.setLocation(restoredLocation);

					int servPort = mActivationModel.getPort();
					APIUtil.setServPort(servPort);

					int logInMethod = PrefManager.getLogInMethod(context);
					switch (logInMethod) {
						case PrefManager.LOG_IN_EMAIL:
							mActivationModel.setAutoLogin(true);
							mActivationModel.setLoginMode(CHOOSE_MODE_LOGIN_WITH_EMAIL);
							mActivationModel.setEmail(PrefManager.getEmail(context));
							mActivationModel.setPassword(PrefManager.getPassword(context));
							mActivationModel.setLocation(ActivationModel.intToLocation(PrefManager.getLocation(context)));

							doAutoLogin();
							break;
						case PrefManager.LOG_IN_FACEBOOK: {
							mActivationModel.setAutoLogin(true);
							mActivationModel.setLoginMode(CHOOSE_MODE_LOGIN_WITH_FACEBOOK);
							mActivationModel.setFbId(PrefManager.getFbId(context));
							mActivationModel.setPassword(PrefManager.getPassword(context));
							mActivationModel.setLocation(ActivationModel.intToLocation(PrefManager.getLocation(context)));

							// The current access token is attached when the SDK still holds one;
							// otherwise fbToken keeps its earlier value.
							AccessToken accessToken = AccessToken.getCurrentAccessToken();
							if (accessToken != null) {
								mActivationModel.setFbToken(accessToken.getToken());
							}

							doAutoLogin();
							break;
						}
						// An unknown saved method falls back to the login/register screen, the
						// same as having no session.
						default:
							switchToStep(ACTIVATION_STEP_CHOOSE_LOGIN_REGISTER, true);
							break;
					}

				} else {
					switchToStep(ACTIVATION_STEP_CHOOSE_LOGIN_REGISTER, true);
				}
				break;
			case ACTIVATION_STEP_CHOOSE_LOGIN_REGISTER: {
				ActivateChooseLoginRegisterFragment.Result r = (ActivateChooseLoginRegisterFragment.Result) result;
				// intToChooseMode throws for a mode outside 0..3.
				int chooseMode = ActivateActivity.intToChooseMode(r.getMode());
				switch (chooseMode) {
					case CHOOSE_MODE_SIGNUP:
						switchToStep(ACTIVATION_STEP_SIGNUP, true);
						break;
					case CHOOSE_MODE_LOGIN_WITH_EMAIL:
						mActivationModel.setLoginMode(CHOOSE_MODE_LOGIN_WITH_EMAIL);
						// Both values are converted with toString, so the fragment must supply
						// non-null email and password.
						mActivationModel.setEmail(r.getEmail().toString());
						mActivationModel.setPassword(r.getPassword().toString());

						L.D(TAG, "warenix save log in email");
						PrefManager.saveLogInMethod(getApplicationContext(), PrefManager.LOG_IN_EMAIL);
						doLoginWithEmail();
						break;
					case CHOOSE_MODE_LOGIN_WITH_FACEBOOK:
						if (error == null) {
							L.D(TAG, String.format("login with facebook done: id[%s] name[%s] email[%s]", r.getFbId(), r.getFbName(), r.getFbEmail()));
							mActivationModel.setLoginMode(CHOOSE_MODE_LOGIN_WITH_FACEBOOK);
							mActivationModel.setFbEmail(r.getFbEmail());
							mActivationModel.setFbId(r.getFbId());
							mActivationModel.setFbName(r.getFbName());
							mActivationModel.setFbToken(r.getFbToken());
							// The password is generated from the Facebook id as processLoginResult
							// does, and the method is saved before the request so auto-login can
							// repeat it.
							mActivationModel.setPassword(PasswordGenerationModel.generatePassword(r.getFbId()));

							L.D(TAG, "warenix save log in facebook");
							PrefManager.saveLogInMethod(getApplicationContext(), PrefManager.LOG_IN_FACEBOOK);
							doLoginWithFacebook();

						} else {
							// A non-null error on this path must be a FacebookException, or the
							// cast throws.
							FacebookException e = (FacebookException) error;
							L.D(TAG, e.getMessage());
							setAcceptInputForCurrentFragment(true);
						}
						break;
					default:
						break;
				}
				break;
			}
			// Location is chosen before phone verification so the next screen can show the
			// matching country code, and the API port follows the new location at once.
			case ACTIVATION_STEP_CHOOSE_LOCATION: {
				if (error != null) break;
				int location = ((Integer) result).intValue();
				location = ActivationModel.intToLocation(location);
				mActivationModel.setLocation(location);
				L.D(TAG, String.format("setting location to %d, port[%d]", location, mActivationModel.getPort()));

				APIUtil.setServPort(mActivationModel.getPort());

				switchToStep(ACTIVATION_STEP_VERIFY_PHONE, true);
				break;
			}
			case ACTIVATION_STEP_SIGNUP:
				if (error == null) {
					// Expected order: email, password, username.
					String[] userInput = (String[]) result;
					String email = userInput[0];
					String password = userInput[1];
					String username = userInput[2];
					L.D(TAG, String.format("user input: email[%s] username[%s]", email, username));

					mActivationModel.setEmail(email);
					mActivationModel.setPassword(password);
					mActivationModel.setUsername(username);

					switchToStep(ACTIVATION_STEP_CHOOSE_LOCATION, true);
				}
				break;
			case ACTIVATION_STEP_VERIFY_PHONE:
				if (error == null) {
					// Index 0 is not read; phone and code are at 1 and 2, and the country code
					// stays derived from the location.
					String[] userInput = (String[]) result;
					String phone = userInput[1];
					String code = userInput[2];

					mActivationModel.setPhone(phone);
					mActivationModel.setCode(code);
					L.D(TAG, String.format("set countryCode[%s] phone[%s] code[%s]", mActivationModel.getCountryCode(), phone, code));
					L.D(TAG, "phone verification enabled");
					switchToStep(ACTIVATION_STEP_VERIFY_CODE, true);
				}
				break;
			case ACTIVATION_STEP_VERIFY_CODE:
				if (error == null) {
					String code = (String) result;
					L.D(TAG, String.format("user verified code code[%s]", code));
					switchToStep(ACTIVATION_STEP_CHOOSE_ROLE, true);
				} else if (error instanceof NetRequestModel) {
					NetRequestModel netRequestModel = (NetRequestModel) error;
					String errorMessage = netRequestModel.getError();
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
				}
				break;
			case ACTIVATION_STEP_CHOOSE_ROLE: {
				if (error != null) break;
				int role = (Integer) result;
				role = ActivationModel.intToRole(role);
				mActivationModel.setRole(role);
				L.D(TAG, String.format("set role[%d]", role));
				// Students go on to pick a curriculum; tutors go to document upload, starting with
				// the ID.
				switch (role) {
					case ActivationModel.ROLE_STUDENT:
						switchToStep(ACTIVATION_STEP_CHOOSE_CURRICULUM, true);
						break;
					case ActivationModel.ROLE_TUTOR:
						L.D(TAG, "tutor version soon");
						switchToStep(ACTIVATION_STEP_UPLOAD_DOC_UID, true);
						break;
					case ActivationModel.ROLE_UNDEFINED:
						break;
				}
				break;
			}
			// Curriculum is the last student step: a valid choice starts registration, observed
			// because CHOOSE_CURRICULUM is on top of the stack.
			case ACTIVATION_STEP_CHOOSE_CURRICULUM:
				if (error == null) {
					int curriculum = (Integer) result;
					curriculum = ActivationModel.intToCurriculum(curriculum);
					mActivationModel.setCurriculum(curriculum);
					L.D(TAG, String.format("set curriculum[%d]", curriculum));
					L.D(TAG, String.format("dumping activationModel\n[%s]", mActivationModel));
					doRegister();
				} else {
					setAcceptInputForCurrentFragment(true);
				}
				break;
			// Upload steps do not advance from validation; it only toggles Accept, and
			// onAcceptButtonPressed moves on.
			case ACTIVATION_STEP_UPLOAD_DOC_UID: {
				boolean isValid = (error == null);
				mAcceptButton.setEnabled(isValid);
				break;
			}
			case ACTIVATION_STEP_UPLOAD_DOC_EXAM_CERT: {
				boolean isValid = (error == null);
				mAcceptButton.setEnabled(isValid);

				break;
			}
			// The extra-certificate step also reveals the complete button, whether or not this
			// certificate is valid.
			case ACTIVATION_STEP_UPLOAD_DOC_MORE_CERT:
				boolean isValid = (error == null);
				mAcceptButton.setEnabled(isValid);

				showCompleteButton();
				break;
		}
	}

	/**
	 * Runs on the handler's thread for each observer message. mLoadingRequestId is cleared first,
	 * so onResume stops re-observing a request that has answered.
	 */
	@Override
	public void handleMessage(Message msg) {
		L.D(TAG, String.format("handleMessage %d", msg.what));
		mLoadingRequestId = -1L;

		switch (msg.what) {
			case ActivateActivity.REGISTER_SUCCESS:
				mLoadingRequestId = -1L;

				NetRequestModel netRequestModel = (NetRequestModel) msg.obj;
				String result = netRequestModel.getResult();

				boolean success = false;

				if (result != null) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						if (jsonObject.has("status")) {
							success = "success".equals(jsonObject.getString("status"));
							if (success) {
								Context context = getApplicationContext();

								// The login mode is inferred from what the model holds, Facebook
								// id first, so the next login uses the matching password source.
								if (mActivationModel.getFbId() != null) {
									PrefManager.saveLogInMethod(context, PrefManager.LOG_IN_FACEBOOK);
									mActivationModel.setLoginMode(CHOOSE_MODE_LOGIN_WITH_FACEBOOK);
								} else if (mActivationModel.getEmail() != null) {
									PrefManager.saveLogInMethod(context, PrefManager.LOG_IN_EMAIL);
									mActivationModel.setLoginMode(CHOOSE_MODE_LOGIN_WITH_EMAIL);
								}

								// A new student is signed in at once through auto-login. A new
								// tutor's id is read from data.id for the application email, the
								// login/register step is pushed and an alert is shown.
								switch (mActivationModel.getRole()) {
									case ActivationModel.ROLE_STUDENT:
										mActivationModel.setAutoLogin(true);
										doAutoLogin();
										break;
									case ActivationModel.ROLE_TUTOR:
										int id = jsonObject.getJSONObject("data").getInt("id");
										mActivationModel.setId(id);
										switchToStep(ACTIVATION_STEP_CHOOSE_LOGIN_REGISTER, true);
										String message = getResources().getString(R.string.activate_register_tutor_alert_message);
										DialogFragment f = AlertDialogFragment.newInstance(message);
										f.show(getSupportFragmentManager(), null);
										break;
								}
							} else {
								if (jsonObject.has("response")) {
									String error = jsonObject.getString("response");
									Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Any failure, including unparseable JSON or a missing status, re-enables the
				// screen's inputs.
				if (!success) {
					setAcceptInputForCurrentFragment(true);
					mNextButton.setEnabled(true);
					mCompleteButton.setEnabled(true);
				}
				break;
			case ActivateActivity.LOGIN_SUCCESS: {
				mLoadingRequestId = -1L;
				L.D(TAG, "LOGIN SUCCESS");
				netRequestModel = (NetRequestModel) msg.obj;
				onLoginSuccess(netRequestModel.getResult());
				break;
			}
			case ActivateActivity.REGISTER_ERROR:
			case ActivateActivity.LOGIN_ERROR: {
				netRequestModel = (NetRequestModel) msg.obj;
				String error = netRequestModel.getError();
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
				mNextButton.setEnabled(true);
				mCompleteButton.setEnabled(true);
				setAcceptInputForCurrentFragment(true);
				// A failed manual Facebook login leads to sign-up; auto-login failures are handled
				// by resetScreenToLogin, which does nothing otherwise.
				if (msg.what == LOGIN_ERROR && !mActivationModel.isAutoLogin() && mActivationModel.getLoginMode() == CHOOSE_MODE_LOGIN_WITH_FACEBOOK) {
					switchToStep(ACTIVATION_STEP_SIGNUP, true);
				}
				resetScreenToLogin();
				break;
			}
		}
	}

	/**
	 * Pushes CHOOSE_LOGIN_REGISTER so initLoadingObserver picks the login observer, then repeats
	 * the saved login method; a saved method other than email or Facebook throws
	 * IllegalStateException.
	 */
	private void doAutoLogin() {
		mActivationModel.setCurrentStep(ACTIVATION_STEP_CHOOSE_LOGIN_REGISTER);

		Context context = getApplicationContext();
		int logInMethod = PrefManager.getLogInMethod(context);
		switch (logInMethod) {
			case PrefManager.LOG_IN_EMAIL:
				L.D(TAG, "mAutoLogin with email");
				unregisterForChange();
				doLoginWithEmail();
				break;
			case PrefManager.LOG_IN_FACEBOOK:
				L.D(TAG, "mAutoLogin with facebook");
				unregisterForChange();
				doLoginWithFacebook();
				break;
			default:
				throw new IllegalStateException("mAutoLogin unknown loginMethod:" + logInMethod);
		}
	}

	/**
	 * Only acts during auto-login: the flag is cleared and LOADING then CHOOSE_LOGIN_REGISTER are
	 * pushed, so the login screen shows and back from it falls through to the default back
	 * handling.
	 */
	private void resetScreenToLogin() {
		if (mActivationModel.isAutoLogin()) {
			mActivationModel.setAutoLogin(false);

			mActivationModel.setCurrentStep(ActivateActivity.ACTIVATION_STEP_LOADING);
			switchToStep(ACTIVATION_STEP_CHOOSE_LOGIN_REGISTER, true);
		}
	}

	/**
	 * Reaches the fragment in the content frame through ActivateFragment; the cast requires each
	 * step fragment to implement it.
	 */
	private void setAcceptInputForCurrentFragment(boolean b) {
		ActivateFragment f = (ActivateFragment) getSupportFragmentManager().findFragmentById(R.id.activate_content_frame);
		if (f != null) {
			f.setAcceptInput(b);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.D(TAG, String.format("requestCode[%d] resultCode[%d] data[%s]", requestCode, resultCode, data));

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends the tutor application email to the address configured for the model's location; a
	 * location without a case keeps the default recipient.
	 */
	@Override
	public void onClick(DialogInterface dialogInterface, int id) {
		dialogInterface.dismiss();
		String toEmail = "registration@mail.example";
		int location = mActivationModel.getLocation();
		switch (location) {
			case ActivationModel.LOCATION_HK:
				toEmail = getString(R.string.registration_email_hk);
				break;
			case ActivationModel.LOCATION_SG:
				toEmail = getString(R.string.registration_email_sg);
				break;
			case ActivationModel.LOCATION_TW:
				toEmail = getString(R.string.registration_email_tw);
				break;
			case ActivationModel.LOCATION_CN:
				toEmail = getString(R.string.registration_email_cn);
				break;
		}
		sendEmail(ActivateActivity.this, toEmail, mActivationModel);

	}

	/**
	 * Annotation for step parameters; ACTIVATION_UNDEFINED is left out, so it marks real steps
	 * only.
	 */
	@IntDef( {ACTIVATION_STEP_LOADING,
			ACTIVATION_STEP_CHOOSE_LOGIN_REGISTER,
			ACTIVATION_STEP_CHOOSE_LOCATION,
			ACTIVATION_STEP_SIGNUP,
			ACTIVATION_STEP_VERIFY_PHONE,
			ACTIVATION_STEP_VERIFY_CODE,
			ACTIVATION_STEP_CHOOSE_ROLE,
			ACTIVATION_STEP_CHOOSE_CURRICULUM,
			ACTIVATION_STEP_UPLOAD_DOC_UID,
			ACTIVATION_STEP_UPLOAD_DOC_EXAM_CERT,
			ACTIVATION_STEP_UPLOAD_DOC_MORE_CERT})
	@Retention(RetentionPolicy.SOURCE)
	public @interface ActivationStep {
	}

	@IntDef( {CHOOSE_MODE_SIGNUP,
			CHOOSE_MODE_LOGIN_WITH_EMAIL,
			CHOOSE_MODE_LOGIN_WITH_FACEBOOK,
			CHOOSE_MODE_LOGIN_WITH_PHONE})
	@Retention(RetentionPolicy.SOURCE)
	public @interface ChooseMode {
	}

	/**
	 * Mutable state of one pass through the flow: user input, the step stack and the attachment
	 * list, plus static converters between raw ints or strings and its constants. Location is the
	 * key value, since port and country code are both derived from it.
	 */
	public static class ActivationModel {
		public static final int LOCATION_UNDEFINED = -1;
		public static final int LOCATION_HK = 0;
		public static final int LOCATION_SG = 1;
		public static final int LOCATION_TW = 2;
		public static final int LOCATION_CN = 3;
		public static final int PORT_UNDEFINED = -1;
		public static final int PORT_HK = 4000;
		public static final int PORT_TW = 4001;
		public static final int PORT_SG = 4003;
		public static final String COUNTRY_CODE_UNDEFINED = "N/A";
		public static final String COUNTRY_CODE_HK = "852";
		public static final String COUNTRY_CODE_SG = "65";
		public static final String COUNTRY_CODE_TW = "886";
		public static final String COUNTRY_CODE_CN = "86";
		public static final int ROLE_UNDEFINED = -1;
		public static final int ROLE_STUDENT = 0;
		public static final int ROLE_TUTOR = 1;

		// HK
		public static final int CURRICULUM_UNDEFINED = -1;
		public static final int CURRICULUM_HK_DSE = 0;
		public static final int CURRICULUM_HK_IB = 1;
		public static final int CURRICULUM_HK_AP = 2;
		public static final int CURRICULUM_HK_GCE = 3;
		// TW
		public static final int CURRICULUM_TW_BCT = 4;
		public static final int CURRICULUM_TW_GSAT = 5;
		public static final int CURRICULUM_TW_AST = 6;
		// SG
		public static final int CURRICULUM_SG_AL = 7;
		public static final int CURRICULUM_SG_OL = 8;
		public static final int CURRICULUM_SG_NL = 9;
		public static final int CURRICULUM_SG_PSLE = 10;
		public static final int CURRICULUM_SG_IB = 11;

		/**
		 * Starts undefined, which makes getPort return PORT_UNDEFINED and getCountryCode return
		 * COUNTRY_CODE_UNDEFINED.
		 */
		private int mLocation = LOCATION_UNDEFINED;
		private String mEmail;
		private String mPassword;
		private String mPhone;
		private boolean mPhoneVerified;
		private int mCurrentStep = ACTIVATION_UNDEFINED;
		/**
		 * History of shown steps with the current step on top; setCurrentStep pushes entries and
		 * getPreviousStep is what pops them.
		 */
		private Stack<Integer> mStepStack = new Stack<>();
		private int mRole = ROLE_UNDEFINED;
		private int mCurriculum = CURRICULUM_UNDEFINED;
		/**
		 * Collected documents in upload order; after each accept the last entry is an empty
		 * placeholder for the next document.
		 */
		private ArrayList<Attachment> mMoreExamCertList = new ArrayList<>(2);
		private int mCurrentAttachmentPosition = -1;
		private String mFbName;
		private String mFbId;
		private String mFbEmail;
		/**
		 * Defaults to 0, which equals CHOOSE_MODE_SIGNUP, until a login path sets it.
		 */
		private int mLoginMode;
		private String mCode;
		private boolean mAutoLogin;
		private String mUsername;
		private int mId;
		private String mFbToken;

		/**
		 * Unknown values map to LOCATION_UNDEFINED instead of throwing, so a missing saved
		 * location restores as undefined.
		 */
		public static int intToLocation(int location) {
			switch (location) {
				case 0:
					return ActivationModel.LOCATION_HK;
				case 1:
					return ActivationModel.LOCATION_SG;
				case 2:
					return ActivationModel.LOCATION_TW;
				case 3:
					return ActivationModel.LOCATION_CN;
			}
			return LOCATION_UNDEFINED;
		}

		/**
		 * Inverse of getPort for the three region ports, so 4001 becomes LOCATION_TW; LOCATION_CN
		 * is never returned, because getPort maps it to PORT_HK.
		 */
		private static int portToLocation(int port) {
			int location;
			switch (port) {
				case PORT_HK:
					location = LOCATION_HK;
					break;
				case PORT_SG:
					location = LOCATION_SG;
					break;
				case PORT_TW:
					location = LOCATION_TW;
					break;
				default:
					location = LOCATION_UNDEFINED;
			}
			return location;
		}

		/**
		 * Accepts only the HK, SG and TW codes and returns the matching constant; the CN code and
		 * any other value throw, and a null code throws NullPointerException in the switch.
		 */
		public static String stringToCountryCode(String countryCode) {
			switch (countryCode) {
				case COUNTRY_CODE_HK:
					return COUNTRY_CODE_HK;
				case COUNTRY_CODE_SG:
					return COUNTRY_CODE_SG;
				case COUNTRY_CODE_TW:
					return COUNTRY_CODE_TW;
			}
			throw new IllegalArgumentException(String.format("invalid country code[%s]", countryCode));
		}

		/**
		 * Accepts -1, 0 and 1; any other value throws.
		 */
		public static int intToRole(int role) {
			switch (role) {
				case -1:
					return ROLE_UNDEFINED;
				case 0:
					return ROLE_STUDENT;
				case 1:
					return ROLE_TUTOR;
			}
			throw new IllegalArgumentException(String.format("invalid role[%d]", role));
		}

		/**
		 * Accepts -1 to 11; any other value throws.
		 */
		public static int intToCurriculum(int curriculum) {
			switch (curriculum) {
				case -1:
					return CURRICULUM_UNDEFINED;
				case 0:
					return CURRICULUM_HK_DSE;
				case 1:
					return CURRICULUM_HK_IB;
				case 2:
					return CURRICULUM_HK_AP;
				case 3:
					return CURRICULUM_HK_GCE;
				case 4:
					return CURRICULUM_TW_BCT;
				case 5:
					return CURRICULUM_TW_GSAT;
				case 6:
					return CURRICULUM_TW_AST;
				case 7:
					return CURRICULUM_SG_AL;
				case 8:
					return CURRICULUM_SG_OL;
				case 9:
					return CURRICULUM_SG_NL;
				case 10:
					return CURRICULUM_SG_PSLE;
				case 11:
					return CURRICULUM_SG_IB;
			}
			throw new IllegalArgumentException(String.format("unknown curriculum[%d]", curriculum));
		}

		/**
		 * Display label per curriculum; two curricula share the label IB, and CURRICULUM_UNDEFINED
		 * returns null.
		 */
		public static String curriculumToString(int curriculum) {
			switch (curriculum) {
				case CURRICULUM_HK_DSE:
					return "HKDSE";
				case CURRICULUM_HK_IB:
					return "IB";
				case CURRICULUM_HK_AP:
					return "AP";
				case CURRICULUM_HK_GCE:
					return "GCE/GCSE";
				case CURRICULUM_TW_BCT:
					return "基測";
				case CURRICULUM_TW_GSAT:
					return "學測";
				case CURRICULUM_TW_AST:
					return "指考";
				case CURRICULUM_SG_AL:
					return "SG A-Level";
				case CURRICULUM_SG_OL:
					return "SG O-Level";
				case CURRICULUM_SG_NL:
					return "SG N-Level";
				case CURRICULUM_SG_PSLE:
					return "PSLE";
				case CURRICULUM_SG_IB:
					return "IB";
			}
			return null;
		}

		/**
		 * Any role other than tutor, including ROLE_UNDEFINED, is reported as Student.
		 */
		public static String roleToString(int role) {
			switch (role) {
				case ROLE_STUDENT:
					return "Student";
				case ROLE_TUTOR:
					return "Tutor";
			}
			return "Student";
		}

		public boolean isPhoneVerified() {
			return mPhoneVerified;
		}

		public void setPhoneVerified(boolean v) {
			mPhoneVerified = v;
		}

		/**
		 * Peeks without removing; an empty stack reports ACTIVATION_UNDEFINED, and a stored value
		 * that is not a step throws from intToActivationStep.
		 */
		public int getCurrentStep() {
			return !mStepStack.empty() ? ActivateActivity.intToActivationStep(mStepStack.peek()) : ACTIVATION_UNDEFINED;
		}

		/**
		 * Pushes even when the same step is already on top, so each call adds one back-press
		 * level.
		 */
		public void setCurrentStep(int step) {
			mStepStack.push(step);
		}

		/**
		 * Maps the location to a server port: LOCATION_SG gives 4003, and LOCATION_CN shares
		 * PORT_HK.
		 */
		public int getPort() {
			int port = PORT_UNDEFINED;
			switch (mLocation) {
				case LOCATION_HK:
					port = PORT_HK;
					break;
				case LOCATION_SG:
					port = PORT_SG;
					break;
				case LOCATION_TW:
					port = PORT_TW;
					break;
				case LOCATION_CN:
					port = PORT_HK;
					break;
			}
			return port;
		}

		public boolean hasLocation() {
			return mLocation != LOCATION_UNDEFINED;
		}

		public int getLocation() {
			return mLocation;
		}

		public void setLocation(int location) {
			this.mLocation = location;
		}

		public String getEmail() {
			return mEmail;
		}

		public void setEmail(String email) {
			this.mEmail = email;
		}

		public String getPassword() {
			return mPassword;
		}

		public void setPassword(String password) {
			this.mPassword = password;
		}

		/**
		 * Pops and returns the top entry, which is the current step rather than the one beneath;
		 * callers then read the new top with getCurrentStep. Each call shrinks the stack by one.
		 */
		public int getPreviousStep() {
			return mStepStack.size() > 0 ? ActivateActivity.intToActivationStep(mStepStack.pop()) : ACTIVATION_UNDEFINED;
		}

		/**
		 * Country calling code for the location; an undefined location yields
		 * COUNTRY_CODE_UNDEFINED.
		 */
		public String getCountryCode() {
			String countryCode;
			switch (mLocation) {
				case LOCATION_HK:
					countryCode = COUNTRY_CODE_HK;
					break;
				case LOCATION_SG:
					countryCode = COUNTRY_CODE_SG;
					break;
				case LOCATION_TW:
					countryCode = COUNTRY_CODE_TW;
					break;
				case LOCATION_CN:
					countryCode = COUNTRY_CODE_CN;
					break;
				default:
					countryCode = COUNTRY_CODE_UNDEFINED;
			}
			return countryCode;
		}

		public String getPhone() {
			return mPhone;
		}

		public void setPhone(String phone) {
			this.mPhone = phone;
		}

		public int getRole() {
			return mRole;
		}

		public void setRole(int role) {
			this.mRole = role;
		}

		public int getCurriculum() {
			return mCurriculum;
		}

		public void setCurriculum(int curriculum) {
			this.mCurriculum = curriculum;
		}

		/**
		 * Text for debug logs; the step stack is logged entry by entry instead of being appended
		 * to the returned text.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("location:").append(getLocation()).append("\n");
			sb.append("countryCode:").append(getCountryCode()).append("\n");
			sb.append("email:").append(getEmail()).append("\n");
			// secrets are masked since this text ends up in logs
			sb.append("password:").append(getPassword() != null ? "***" : null).append("\n");
			sb.append("phone:").append(getPhone()).append("\n");
			sb.append("port:").append(getPort()).append("\n");
			sb.append("role:").append(getRole()).append("\n");
			sb.append("fbId:").append(getFbId()).append("\n");
			sb.append("fbName:").append(getFbName()).append("\n");
			sb.append("fbToken:").append(getFbToken() != null ? "***" : null).append("\n");

			Iterator<Integer> itr = mStepStack.iterator();
			while (itr.hasNext()) {
				int step = itr.next();
				L.D(TAG, String.format("step:%d", step));
			}

			return sb.toString();
		}

		public String getUsername() {
			return this.mUsername;
		}

		public void setUsername(String username) {
			this.mUsername = username;
		}

		public String getFbName() {
			return this.mFbName;
		}

		public void setFbName(String fbName) {
			this.mFbName = fbName;
		}

		public String getFbId() {
			return this.mFbId;
		}

		public void setFbId(String fbId) {
			this.mFbId = fbId;
		}

		public String getFbEmail() {
			return this.mFbEmail;
		}

		public void setFbEmail(String fbEmail) {
			this.mFbEmail = fbEmail;
		}

		public int getLoginMode() {
			return this.mLoginMode;
		}

		public void setLoginMode(int loginMode) {
			this.mLoginMode = loginMode;
		}

		public String getCode() {
			return this.mCode;
		}

		public void setCode(String code) {
			this.mCode = code;
		}

		public boolean isAutoLogin() {
			return this.mAutoLogin;
		}

		public void setAutoLogin(boolean autoLogin) {
			this.mAutoLogin = autoLogin;
		}

		public void addMoreExamCert(Attachment attachment) {
			mMoreExamCertList.add(attachment);
		}

		private ArrayList<Attachment> getMoreExamCertList() {
			return mMoreExamCertList;
		}

		/**
		 * Returns null and changes nothing when the list is empty.
		 */
		public Attachment removeLastAttachment() {
			Attachment attachment = null;
			int size = mMoreExamCertList.size();
			if (size > 0) {
				attachment = mMoreExamCertList.remove(size - 1);
				L.D(TAG, String.format("removed one attachment[%s]", attachment));
			}
			return attachment;
		}

		/**
		 * Index of the last entry, -1 when empty; with [ID, exam, placeholder] it is 2.
		 */
		public int getCurrentAttachmentPosition() {
			return mMoreExamCertList.size() - 1;
		}

		public int getId() {
			return this.mId;
		}

		public void setId(int id) {
			this.mId = id;
		}

		public String getFbToken() {
			return this.mFbToken;
		}

		public void setFbToken(String fbToken) {
			this.mFbToken = fbToken;
		}

		/**
		 * Location values for annotations; LOCATION_UNDEFINED is excluded.
		 */
		@IntDef( {LOCATION_HK, LOCATION_SG, LOCATION_TW, LOCATION_CN})
		@Retention(RetentionPolicy.SOURCE)
		public @interface Location {
		}

		@IntDef( {PORT_HK, PORT_SG, PORT_TW})
		@Retention(RetentionPolicy.SOURCE)
		public @interface Port {
		}

		@StringDef( {COUNTRY_CODE_HK, COUNTRY_CODE_SG, COUNTRY_CODE_TW, COUNTRY_CODE_CN})
		@Retention(RetentionPolicy.SOURCE)
		public @interface CountryCode {
		}

		@IntDef( {ROLE_STUDENT,
				ROLE_TUTOR})
		@Retention(RetentionPolicy.SOURCE)
		public @interface Role {
		}

		@IntDef( {CURRICULUM_HK_DSE,
				CURRICULUM_HK_IB,
				CURRICULUM_HK_AP,
				CURRICULUM_HK_GCE,
				CURRICULUM_TW_BCT,
				CURRICULUM_TW_GSAT,
				CURRICULUM_TW_AST,
				CURRICULUM_SG_AL,
				CURRICULUM_SG_OL,
				CURRICULUM_SG_NL,
				CURRICULUM_SG_PSLE,
				CURRICULUM_SG_IB})
		@Retention(RetentionPolicy.SOURCE)
		public @interface Curriculum {
		}


		/**
		 * One uploaded document: its DOC_TYPE_* kind, a type string listed in the email body, and
		 * the file mailed with it. Placeholders carry a null type and file.
		 */
		public static class Attachment {
			private final int mDocType;
			private final String mType;
			private final File mFile;

			public Attachment(int docType, String type, File file) {
				this.mDocType = docType;
				this.mType = type;
				this.mFile = file;
			}

			public int getDocType() {
				return this.mDocType;
			}

			public String getType() {
				return this.mType;
			}

			public File getFile() {
				return this.mFile;
			}

			public String toString() {
				return String.format("docType[%d] type[%s] file[%s]", mDocType, mType, mFile);
			}
		}
	}

	/**
	 * Contract each content-frame fragment must meet: the activity casts to it to start validation
	 * and to lock or unlock input.
	 */
	public interface ActivateFragment {
		@UiThread
		void validate();

		void setAcceptInput(boolean b);
	}
}
