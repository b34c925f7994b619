/*
 * Shows the activation step where the user chooses between email login, Facebook login and
 * sign-up, and reports the choice to the host ActivateActivity through onValidationDoneCallback as
 * a Result. The arguments carry a step id and an optional email to prefill, and onCreate reads
 * them. onCreate also logs out of Facebook, so the screen starts with no current token.
 * onCreateView wires the views and builds the Facebook callback, and onActivityResult forwards
 * results to the CallbackManager, which is how a Facebook login reaches that callback.
 * setAcceptInput(false) locks the inputs while a choice is pending, and they are unlocked again on
 * a failed check, a cancel or an error.
 */
package co.drasalix.snapask.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.ActivateActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateChooseLoginRegisterFragment extends BaseActivateFragment implements ActivateActivity.ActivateFragment, View.OnClickListener {
    private static final String TAG = ActivateChooseLocationFragment.class.getSimpleName();

    private static final String BUNDLE_STEP_ID
            = "co.drasalix.snapask.fragment.ActivateChooseLoginRegisterFragment.BUNDLE_STEP_ID";
    private static final String BUNDLE_EMAIL
            = "co.drasalix.snapask.fragment.ActivateChooseLoginRegisterFragment.BUNDLE_EMAIL";

    /**
     * Carries the user's choice to the activity. Which fields are set depends on the constructor
     * used, and getters return null for every field that constructor left unset.
     */
    public static class Result {
        // 0 = sign up, 1 = email login, 2 = facebook login
        private int mMode;
        private CharSequence mEmail;
        private CharSequence mPassword;
        private String mFbId;
        private String mFbName;
        private String mFbEmail;
        private String mFbToken;

        /**
         * Sets only the mode. Sign-up uses it, and so does a failed Facebook /me lookup, where no
         * credentials are available.
         */
        public Result(int mode) {
            mMode = mode;
        }
        /**
         * validate calls this with the current text of the two EditTexts, after it has checked
         * that both are non-empty and that the email matches the pattern.
         */
        public Result(CharSequence email, CharSequence password) {
            this(ActivateActivity.CHOOSE_MODE_LOGIN_WITH_EMAIL);
            mEmail = email;
            mPassword = password;
        }
        public Result(String fbId, String fbName, String fbEmail,  String fbToken) {
            this(ActivateActivity.CHOOSE_MODE_LOGIN_WITH_FACEBOOK);
            mFbId = fbId;
            mFbName = fbName;
            mFbEmail = fbEmail;
            mFbToken = fbToken;
        }

        public String getFbId() {
            return mFbId;
        }

        public String getFbEmail() {
            return mFbEmail;
        }

        public String getFbName() {
            return mFbName;
        }

        public int getMode() {
            return mMode;
        }
        public CharSequence getEmail() {
            return mEmail;
        }
        public CharSequence getPassword() {
            return mPassword;
        }


        public String getFbToken() {
            return mFbToken;
        }
    }

    private int mStepId;
    private String mEmail;
    /**
     * The read permissions asked for when the Facebook button starts a login.
     */
    private Collection<String> mPermissions = Arrays.asList("public_profile", "email", "user_birthday", "user_friends");
    /**
     * Created in onCreateView, so it must exist before onActivityResult forwards anything to it.
     */
    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> mFbLoginCallback;


    private View mLoginView;
    private View mSignupView;
    private Button mLoginButton;
    private EditText mEmailText;
    private EditText mPasswordText;

    @NonNull
    public static ActivateChooseLoginRegisterFragment newInstance(int stepId, @Nullable String email) {
        ActivateChooseLoginRegisterFragment fragment = new ActivateChooseLoginRegisterFragment();
        fragment.setArguments(newInstanceBundle(stepId,email));
        return fragment;
    }

    public static Bundle newInstanceBundle(int stepId, @Nullable String email) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_STEP_ID, stepId);
        args.putString(BUNDLE_EMAIL,email);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // When the key is missing the value is -1, and it is passed to intToActivationStep
            // unchanged.
            int step = args.getInt(BUNDLE_STEP_ID, -1);
            mStepId = ActivateActivity.intToActivationStep(step);
            L.D(TAG, String.format("Assigned stepId[%d]", step));
            mEmail = args.getString(BUNDLE_EMAIL,null);
        }
        // Clears any current Facebook token, so isFacebookConnected starts false and the button
        // first shows the login text.
        LoginManager.getInstance().logOut();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activate_choose_login_register, null);
        mLoginView = rootView.findViewById(R.id.activate_login_with_email);
        mLoginView.setOnClickListener(this);
        mSignupView = rootView.findViewById(R.id.activate_signup);
        mSignupView.setOnClickListener(this);
        callbackManager = CallbackManager.Factory.create();

        mFbLoginCallback = new FacebookCallback<LoginResult>() {
            // These fields live as long as the callback object. Values taken from Profile serve as
            // fallbacks, and the /me response overwrites each field it contains.
            String userFbemail = null;
            String userFbname = null;
            String userFbId = null;
            @Override
            public void onSuccess(LoginResult loginResult) {
                L.D(TAG, String.format("facebook login success token[%s]", loginResult.getAccessToken().getUserId()));
                // Profile can be null at this point, hence the branch. In that case the id and
                // name come only from the /me response.
                Profile profile = Profile.getCurrentProfile();
                if(profile !=null){
                    // Example: first name "Jo" and last name "Doe" give "Jo_Doe". A "name" field
                    // in the /me response later replaces this value.
                    userFbname = profile.getFirstName()+"_"+profile.getLastName();
                    userFbId=profile.getId();
                    Log.e("usernamefrmfb",userFbname);
                }else {
                    Log.e("usernamefrmfb","profile is null in onsuccess");
                }
                // Nothing is reported to the activity until this asynchronous /me request
                // completes. All reporting happens inside its callback.
                final GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),  new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        L.D(TAG, String.format("me[%s]", object));
                        Activity activity = getActivity();
                        // If the fragment is detached or hosted elsewhere, the result is dropped
                        // and the inputs stay disabled.
                        if (activity instanceof ActivateActivity) {
                            if (response.getError() == null) {
                                // A JSONException skips the remaining fields, but the Result is
                                // still sent with whatever values were already set.
                                try {

                                    if (object.has("email")) {
                                        userFbemail=object.getString("email");
                                    }
                                    if (object.has("id")) {
                                        userFbId=object.getString("id");

                                    }
                                    if (object.has("name")) {
                                        userFbname=object.getString("name");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The token comes from the login result, not from the Graph
                                // response.
                                String userFbToken = loginResult.getAccessToken().getToken();
                                ((ActivateActivity) activity).onValidationDoneCallback(mStepId,
                                        new Result(userFbId,userFbname,userFbemail,userFbToken), null);
                            } else {
                                ((ActivateActivity) activity).onValidationDoneCallback(mStepId,
                                        new Result(ActivateActivity.CHOOSE_MODE_LOGIN_WITH_FACEBOOK), response.getError());
                            }
                            // Logged only when the host is an ActivateActivity, because it sits
                            // inside that branch.
                            L.D(TAG, String.format("me api response:[%s]", response.toString()));
                        }
                    }
                });
                Bundle parameters = new Bundle();
                // All five fields are requested, but only id, name and email are read back in the
                // callback.
                parameters.putString("fields", "id,name,email,gender, birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                L.D(TAG, "facebook login cancel");
                // A cancel sends no result to the activity, so the inputs are re-enabled here to
                // let the user choose again. The same holds for onError.
                setAcceptInput(true);
            }

            @Override
            public void onError(FacebookException exception) {
                L.D(TAG, String.format("facebook login error[%s]", exception.getMessage()));
                exception.printStackTrace();
                setAcceptInput(true);
            }
        };

        mLoginButton = (Button) rootView.findViewById(R.id.activate_login_with_facebook);
        mLoginButton.setOnClickListener(this);

        mEmailText = (EditText) rootView.findViewById(R.id.activate_login_email);
        // Prefills the email from the arguments. A null email leaves the field empty.
        mEmailText.setText(mEmail);
        mPasswordText = (EditText) rootView.findViewById(R.id.activate_login_password);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the button label after returning from another screen, such as the Facebook
        // login flow, where the current token may have changed.
        updateFbLoginButton();
    }

    /**
     * Any non-null current token counts as connected. Its expiry is not checked.
     */
    private boolean isFacebookConnected() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return (accessToken != null);
    }

    private void updateFbLoginButton() {
        // Guards against running before onCreateView has assigned the button.
        if (mLoginButton != null) {
            mLoginButton.setText(
                    getResources().getString(isFacebookConnected()?
                            R.string.logout_with_facebook_button:
                            R.string.login_with_facebook_button));
        }
    }

    @Override
    public void validate() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof ActivateActivity) {
            // The inputs are disabled before checking, and only the success path leaves them
            // disabled.
            setAcceptInput(false);
            CharSequence email = mEmailText.getText();
            CharSequence password = mPasswordText.getText();

            if (TextUtils.isEmpty(email)) {
                // email is empty
                Toast.makeText(getContext()
                        , getResources().getString(R.string.choose_login_register_no_email_toast)
                        , Toast.LENGTH_LONG).show();
                setAcceptInput(true);
            } else if (TextUtils.isEmpty(password)) {
                // password is empty
                Toast.makeText(getContext()
                        , getResources().getString(R.string.choose_login_register_no_password_toast)
                        , Toast.LENGTH_LONG).show();
                setAcceptInput(true);
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                // email is invalid
                L.D(TAG, String.format("validate() email address[%s] is invalid.", email));
                Toast.makeText(getContext()
                        , getResources().getString(R.string.choose_login_register_invalid_email_toast)
                        , Toast.LENGTH_LONG).show();
                setAcceptInput(true);
            } else {
                // all done!
                ((ActivateActivity) activity).onValidationDoneCallback(mStepId,
                        new Result(email,password), null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The Facebook button toggles. With a current token it logs out and relabels itself.
        // Otherwise it disables the inputs and starts a login.
        switch (v.getId()) {
            case R.id.activate_login_with_facebook:
                if(isFacebookConnected()){
                    LoginManager.getInstance().logOut();
                    updateFbLoginButton();
                }else {
                    setAcceptInput(false);
                    // The login result comes back later through this fragment's onActivityResult.
                    // Registering the callback right after starting the login therefore still
                    // comes before that result is delivered.
                    LoginManager.getInstance().logInWithReadPermissions(this, mPermissions);
                    LoginManager.getInstance().registerCallback(callbackManager, mFbLoginCallback);
                }
                break;
            case R.id.activate_login_with_email:
                // Runs the same checks the activity triggers when it calls validate.
                validate();

                break;
            case R.id.activate_signup:
                Activity activity = getActivity();
                if (activity != null && activity instanceof ActivateActivity) {
                    // Sign-up skips every field check and reports the sign-up mode straight away,
                    // with inputs disabled.
                    setAcceptInput(false);
                    ((ActivateActivity) activity).onValidationDoneCallback(mStepId,
                            new Result(ActivateActivity.CHOOSE_MODE_SIGNUP), null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, and the CallbackManager hands the Facebook login ones to the
        // registered callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setAcceptInput(boolean b) {
        super.setAcceptInput(b);
        mSignupView.setEnabled(b);
        mLoginButton.setEnabled(b);
        mLoginView.setEnabled(b);
        mEmailText.setEnabled(b);
        mPasswordText.setEnabled(b);
    }
}
