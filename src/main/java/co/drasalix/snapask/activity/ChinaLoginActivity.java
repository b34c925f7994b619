/*
 * Drives a phone-number login and registration flow for the CN location, showing one step fragment
 * at a time in the content frame and a spinning splash while a request runs. On start it either
 * auto-logs-in with the stored phone and password, or shows the choose-login-or-register screen.
 * Each step fragment reports back through onValidationDoneCallback with its step id, and that
 * method picks the next step through switchToStep. Phone login requests go to
 * ActivateIntentService under a ticket id. A content observer on that request's row turns the
 * outcome into a handler message that handleMessage acts on. The observer is registered only while
 * the activity is resumed, and onResume re-checks a pending request so a result written while
 * paused is not lost.
 */
package co.drasalix.snapask.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.db.NetRequestModel;
import co.drasalix.snapask.db.NetRequestModelContentObserver;
import co.drasalix.snapask.fragment.ChooseRoleFragment;
import co.drasalix.snapask.fragment.CodeVerificationFragment;
import co.drasalix.snapask.fragment.FinishingFragment;
import co.drasalix.snapask.fragment.LoginFragment;
import co.drasalix.snapask.fragment.SignUpFragment;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.model.MixpanelModel;
import co.drasalix.snapask.provider.NetRequestContentProvider;
import co.drasalix.snapask.service.ActivateIntentService;
import co.drasalix.snapask.service.QuestionIntentService;
import co.drasalix.snapask.tutorJava.activity.TutorRequestFormActivity;
import co.drasalix.snapask.utils.APIUtil;
import co.drasalix.snapask.utils.ISafeHandler;
import co.drasalix.snapask.utils.SafeHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ISafeHandler so that messages posted by the loading observer through mSafeHandler
 * arrive in handleMessage on the main thread.
 */
public class ChinaLoginActivity extends AppCompatActivity implements View.OnClickListener, ISafeHandler {

    private static final String TAG = ChinaLoginActivity.class.getSimpleName();

    public static String staticRole;
    private static String userFbemail;
    private static String userFbId;
    private static String userFbname = "Unnamed_User";
    private static String userFbPassword;
    /**
     * Values for Message.what: the observer sends them and handleMessage switches on them.
     */
    private static final int LOGIN_SUCCESS = 1;
    private static final int LOGIN_ERROR = 2;

    Integer id;
    String username;
    int tokenTotal;

    // Widgets
    Button switchButton;
    private FrameLayout splash_layout;

    // Fragment ID is also a lock to ensure only one level progress
    private static final int STEP_SIGNUP = 1;
    private static final int STEP_LOGIN = 2;
    private static final int STEP_VERIFY_CODE = 3;
    // 7, not 4: the step stack maps values through ActivateActivity.intToActivationStep, which has no 4
    private static final int STEP_CHOOSE_ROLE = 7;
    /**
     * STEP_CHOOSE_LOGIN_REGISTER shows no fragment; switchToStep maps it to resetToFirstScreen,
     * which brings back the choose-login-or-register layout.
     */
    private static final int STEP_FINISHING = 5;
    private static final int STEP_CHOOSE_LOGIN_REGISTER = 6;
    /**
     * Holds everything the steps collect (phone, password, username, code, role, id, email) plus
     * the step history used by the back button. It is created once in onCreate and shared by all
     * steps.
     */
    ActivateActivity.ActivationModel mActivationModel;
    RelativeLayout login_layout;

    /**
     * The observer watches one request row at a time. unregisterForChange drops it in onPause and
     * before a new one is made, so at most one is registered by this class.
     */
    private NetRequestModelContentObserver mLoadingObserver;
    /**
     * Null until the first login request, and set to -1 once handleMessage has dealt with a
     * result. Any other value means a request is still pending, and onResume re-observes it.
     */
    private Long mLoadingRequestId;

    /**
     * Must exist before any login request, since setupLoadingObserverForLoginWithPhone hands it to
     * the observer.
     */
    private SafeHandler<ChinaLoginActivity> mSafeHandler;
    private View mChooseLoginButton;
    private View mChooseRegisterButton;
    /**
     * Set in onResume and cleared in onPause. The observer callbacks drop results while it is
     * false and rely on onResume to pick them up again.
     */
    private boolean mIsResumed;

    SharedPreferences sh;
    String nameReceived = null;
    String passwordReceived = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_china_login);

        // Runs before any view work. printKeyHash catches all of its own exceptions, so a failure
        // there only logs and never stops onCreate.
        printKeyHash();

        login_layout = (RelativeLayout) findViewById(R.id.login_layout);
        splash_layout = (FrameLayout) findViewById(R.id.activate_splash_frame);
        // The splash icon spins without end; the splash is hidden by setting the whole frame to
        // GONE, not by stopping the animation.
        View loadingIcon = splash_layout.findViewById(R.id.load_icon);
        Animation rotateAboutCenterAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation_center_infinite);
        loadingIcon.startAnimation(rotateAboutCenterAnimation);

        mChooseLoginButton = findViewById(R.id.choose_login_button);
        mChooseLoginButton.setOnClickListener(this);

        mChooseRegisterButton = findViewById(R.id.choose_register_button);
        mChooseRegisterButton.setOnClickListener(this);

        if (this.getActionBar() != null) this.getActionBar().hide();

        Context context = getApplicationContext();
        new MixpanelModel.Builder().setLoggedIn(true).registerEvent(context, R.string.mixpanel_login_activity_on_create_called);

        // Created before the auto-login branch below, because doAutoLogin builds an observer that
        // needs this handler.
        mSafeHandler = new SafeHandler<ChinaLoginActivity>(this);
        mActivationModel = new ActivateActivity.ActivationModel();
        mActivationModel.setLocation(ActivateActivity.ActivationModel.LOCATION_CN);
        // Phone login is the default mode. The auto-login path below also reads phone and password
        // into this model, so doLoginWithPhone can use them unchanged.
        mActivationModel.setLoginMode(ActivateActivity.CHOOSE_MODE_LOGIN_WITH_PHONE);   // default do china login

        if (PrefManager.isLoggedIn(context)) {
            L.D(TAG, "login status found, do autologin");    // autologin

            // The server port comes from the model, which is fixed to the CN location above. It is
            // pushed to APIUtil before any request is started.
            int servPort = mActivationModel.getPort();
            APIUtil.setServPort(servPort);
            int logInMethod = PrefManager.getLogInMethod(context);

            // Only the phone login method starts a request; any other stored method leaves the
            // splash showing and no request running.
            switch (logInMethod) {
                case PrefManager.LOG_IN_PHONE:    // request login api
                    mActivationModel.setAutoLogin(true);
                    mActivationModel.setPhone(PrefManager.getPhone(context));
                    mActivationModel.setPassword(PrefManager.getPassword(context));
                    doAutoLogin();
                    break;
            }
        }
        else {   // first launch action
            // No stored session: the splash that the layout shows at start is hidden, and the
            // first screen is shown and recorded as the current step.
            splash_layout.setVisibility(View.GONE);
            switchToStep(STEP_CHOOSE_LOGIN_REGISTER, true);
        }

    }
    private void loginAccess() {
        Log.d("Login", "LoginAccess is called");

        String[] username_item = new String[3];
        username_item[0] = nameReceived;
        username_item[1] = passwordReceived;
        Log.d("Login", "userFbname-loginAccess:" + userFbname);
        if (userFbname != "Unnamed_User") { // facebook login, default register
            username_item[2] = userFbname;
        } else {
            username_item[2] = "Unnamed_User";
        }
        Log.e("Login", "username-loginaccess" + username_item[2]);

        if (this.isOnline()) {
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.no_internet_toast, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Takes a SHA digest of each signing certificate of this package and logs it in Base64. Every
     * exception is caught and only logged, so the caller always continues.
     */
    private void printKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("Login", "username-loginaccess" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Login", "KeyHash: NameNotFoundException - " + e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("Login", "KeyHash: NoSuchAlgorithmException - " + e.toString());
        } catch (Exception e) {
            Log.e("Login", "KeyHash:" + e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The settings item is consumed by returning true, but no action is taken; any other item goes
     * to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        // Null means no request was ever started, and -1 means handleMessage already took the
        // result; only a real pending id is re-observed.
        if (mLoadingRequestId != null && mLoadingRequestId != -1) {
            // register observer, dropping the one doLoginWithPhone registered before the first resume
            unregisterForChange();
            initLoadingObserver(mLoadingRequestId);

            // since the observed data might comes BEFORE resume, we should manually
            // trigger onChange once so that we will not miss anything
            mLoadingObserver.checkForStatusChange();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns false when there is no active network. A network that is still connecting counts as
     * online.
     */
    public boolean isOnline() {
        // check user network connection
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_login_button:
                login_layout.setVisibility(View.INVISIBLE);
                switchToStep(STEP_LOGIN, true);
                break;
            case R.id.choose_register_button:
                login_layout.setVisibility(View.INVISIBLE);
                switchToStep(STEP_SIGNUP, true);
                break;
        }
    }
    @UiThread
    public void onValidationDoneCallback(int fragmentId, Object result, Object error) {
        L.D(TAG, String.format("fragmentId[%d] result[%s] hasError?[%s]", fragmentId, result, error != null));
        switch (fragmentId) {
            case STEP_SIGNUP:
                // On a sign-up error nothing changes, so the sign-up fragment stays on screen for
                // the user to correct.
                if (error == null) {
                    L.D(TAG, "phone check success, next: do phone verification");
                    // current step validation
                    SignUpFragment.Result r = (SignUpFragment.Result) result;
                    mActivationModel.setPhone(r.getPhone());
                    mActivationModel.setPassword(r.getPassword());
                    mActivationModel.setUsername(r.getUsername());
                    mActivationModel.setCode(r.getCode());
                    // A phone that is already verified skips the code step and goes straight to
                    // role choice.
                    if (!mActivationModel.isPhoneVerified()) {
                        switchToStep(STEP_VERIFY_CODE, true);
                    }
                    else {
                        switchToStep(STEP_CHOOSE_ROLE, true);
                    }
                }
                break;

            case STEP_LOGIN:
                // get password from the login fragment
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.activate_content_frame);
                if (f != null && f instanceof LoginFragment) {
                    mActivationModel.setPassword(((LoginFragment) f).getPassword());
                }
                // For login the result is the raw response string. The password is copied from the
                // fragment first so that onLoginSuccess sees it in the model.
                onLoginSuccess((String) result);
                break;

            case STEP_VERIFY_CODE:
                switchToStep(STEP_CHOOSE_ROLE, true);
                break;
            case STEP_CHOOSE_ROLE:
                // result must be an Integer here, ActivationModel.ROLE_STUDENT or ROLE_TUTOR.
                int role = (Integer) result;
                mActivationModel.setRole(role);
                switchToStep(STEP_FINISHING, true);
                break;
            case STEP_FINISHING:
                if (error == null) {
                    NetRequestModel netRequestModel = (NetRequestModel) result;
                    L.D(TAG, String.format("register success [%s]", netRequestModel));
                    L.D(TAG, "do autologin()");
                    try {
                        JSONObject result_json = new JSONObject(netRequestModel.getResult());
                        JSONObject dataJson = result_json.getJSONObject("data");
                        mActivationModel.setId(dataJson.getInt("id"));
                        mActivationModel.setEmail(dataJson.getString("email"));

                        // A student is logged in again by phone, using the phone and password kept
                        // from sign-up. A tutor's registration response is processed directly as a
                        // login result.
                        switch (mActivationModel.getRole()) {
                            case ActivateActivity.ActivationModel.ROLE_STUDENT: {
                                mActivationModel.setAutoLogin(true);
                                doAutoLogin();
                                break;
                            }
                            case ActivateActivity.ActivationModel.ROLE_TUTOR: {
                                // processLoginResult returns null when the response is accepted;
                                // otherwise it returns a message that is shown to the user.
                                String lastResponse = ActivateActivity.processLoginResult(ChinaLoginActivity.this.getApplicationContext(), mActivationModel, new JSONObject(netRequestModel.getResult()));
                                L.D(TAG, "lastResponse" + lastResponse);
                                if (lastResponse != null) {
                                    L.D(TAG, String.format("cannot register as tutor, reason[%s]", lastResponse));
                                    Toast.makeText(ChinaLoginActivity.this.getApplicationContext(), lastResponse, Toast.LENGTH_SHORT).show();
                                    splash_layout.setVisibility(View.GONE);
                                } else {    // success login - jump to request page
                                    Intent i = new Intent(getApplicationContext(), TutorRequestFormActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    // This activity is not finished here, so it is reset to its
                                    // first screen behind the tutor form in case the user returns
                                    // to it.
                                    switchToStep(STEP_CHOOSE_LOGIN_REGISTER, true);  // Return to Start Screen
                                }
                            }
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    L.D(TAG, String.format("register error[%s]", error));
                    // current step validation
                    switchToStep(STEP_CHOOSE_LOGIN_REGISTER, true);
                }
                break;
        }
    }

    /**
     * Processes a login result and launches the landing page for the user's role.
     * @param result raw login response
     */
    private void onLoginSuccess(String result) {
        // processLoginResult returns null on success and an error message otherwise. This uses the
        // String overload, while the tutor registration path passes a JSONObject.
        String lastResponse = ActivateActivity.processLoginResult(ChinaLoginActivity.this.getApplicationContext(), mActivationModel, result);
        L.D(TAG, "lastResponse" + lastResponse);
        if (lastResponse != null) {     // ERROR ON LOGIN
            L.D(TAG, String.format("cannot login with facebook, reason[%s]", lastResponse));
            Toast.makeText(ChinaLoginActivity.this.getApplicationContext(), lastResponse, Toast.LENGTH_SHORT).show();
            splash_layout.setVisibility(View.GONE);
        } else {
            // Session values are read back from the app preferences, with defaults of -1 for id
            // and 0 for token total when a key is absent.
            SharedPreferences pref = PrefManager.getAppPreference(getApplicationContext());
            String authToken = pref.getString("authToken", null);
            int id = pref.getInt("id", -1);
            String email = pref.getString("email", null);
            String username = pref.getString("username", null);
            int tokenTotal = pref.getInt("token_total", 0);

            // Roles other than student and tutor start nothing and leave this activity open.
            switch (mActivationModel.getRole()) {
                case ActivateActivity.ActivationModel.ROLE_STUDENT:
                    // For a student the subject-list fetch is started before the landing page
                    // opens, then this activity finishes so back does not return to login.
                    Intent intent = new Intent(ChinaLoginActivity.this.getApplicationContext(), QuestionIntentService.class);
                    intent.setAction(QuestionIntentService.ACTION_GET_SUBJECT_LIST);
                    startService(intent);
                    ActivateActivity.launchLandingForStudent(getApplicationContext(), authToken, id, email, username, tokenTotal);
                    this.finish();
                    break;
                case ActivateActivity.ActivationModel.ROLE_TUTOR:
                    ActivateActivity.launchLandingForTutor(getApplicationContext(), authToken, id, email, username, tokenTotal);
                    this.finish();
                    break;
            }
        }
    }

    /**
     * Brings back the choose-login-or-register layout and removes any step fragment still in the
     * content frame. The commit is asynchronous, so the removal happens on a later frame.
     */
    private void resetToFirstScreen() {
        login_layout.setVisibility(View.VISIBLE);
        //launching proper fragment
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.activate_content_frame);
        if (f != null) {
            getSupportFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    /**
     * Shows the splash, drops any older observer, then starts the request. The splash stays up
     * until onLoginSuccess or handleMessage hides it, or until the next screen replaces this one.
     */
    private void doAutoLogin() {
        splash_layout.setVisibility(View.VISIBLE);
        unregisterForChange();
        doLoginWithPhone();
    }

    private void doLoginWithPhone() {
        L.D(TAG, "doLoginWithPhone()");

        // A ticket id names the request row. It is stored before the service starts so that
        // onResume and handleMessage can match results against it.
        mLoadingRequestId = ActivateIntentService.ticket(getContentResolver(), "login-with-phone");
        unregisterForChange();
        // The observer is registered before startService, so a row the service writes quickly
        // still triggers a notification.
        initLoadingObserver(mLoadingRequestId);

        String phone = mActivationModel.getPhone();
        String countryCode = mActivationModel.getCountryCode();
        String password = mActivationModel.getPassword();
        int port = mActivationModel.getPort();

        // Phone, country code, password and port all come from the model; the service receives the
        // same ticket id the observer watches.
        Intent intent = ActivateIntentService.generateIntentForLoginWithPhone(getApplicationContext(), mLoadingRequestId, phone, countryCode, password, port);
        startService(intent);
    }

    private void initLoadingObserver(Long requestId) {
        // init observer to observe changes in database
        setupLoadingObserverForLoginWithPhone(requestId);
    }

    private void setupLoadingObserverForLoginWithPhone(Long requestId) {
        // Builds the URI for this request's row only. An observer built for one request never
        // reacts to another request.
        Uri uri = NetRequestContentProvider.createUri(requestId);
        L.D(TAG, String.format("init observer for uri[%s]", uri));
        mLoadingObserver = new NetRequestModelContentObserver(mSafeHandler, getContentResolver(), requestId) {

            @Override
            public void onSuccess(Long requestId, NetRequestModel netRequestModel) {
                // While paused the result is dropped, not queued. onResume calls
                // checkForStatusChange to deliver it once the activity is visible again.
                if (mIsResumed) {
                    Message msg = new Message();
                    msg.what = LOGIN_SUCCESS;
                    msg.obj = netRequestModel;
                    // deliver message
                    this.getHandler().sendMessage(msg);
                } else {
                    L.D(TAG, "success but not resumed, no action");
                }
            }

            @Override
            public void onError(Long requestId, NetRequestModel netRequestModel) {
                if (mIsResumed) {
                    L.D(TAG, "deliver onError");
                    Message msg = new Message();
                    msg.what = LOGIN_ERROR;
                    msg.obj = netRequestModel;
                    this.getHandler().sendMessage(msg);
                } else {
                    L.D(TAG, "error but not resumed, no action");
                }
            }
        };
        // With notifyForDescendants false, only changes reported on this exact request URI reach
        // the observer.
        getContentResolver().registerContentObserver(uri, false, mLoadingObserver);
        L.D(TAG, String.format("observe uri[%s]", uri));
    }

    /**
     * Safe to call repeatedly: the field is nulled after unregistering, so a second call does
     * nothing.
     */
    private void unregisterForChange() {
        if (mLoadingObserver != null) {
            getContentResolver().unregisterContentObserver(mLoadingObserver);
            mLoadingObserver = null;
        }
    }

    /**
     * The observer is dropped on every pause. mLoadingRequestId is kept, so onResume can
     * re-register and re-check the same request.
     */
    @Override
    public void onPause() {
        super.onPause();
        mIsResumed = false;
        unregisterForChange();
    }

    /**
     * Each show method creates its fragment with its own step id and replaces whatever is in the
     * content frame, so only one step fragment is attached at a time.
     */
    private void showLoginFragment() {
        LoginFragment f = LoginFragment.newInstance(STEP_LOGIN);

        getSupportFragmentManager().beginTransaction().replace(R.id.activate_content_frame, f, null).commit();
    }

    private void showSignUpFragment() {
        SignUpFragment f = SignUpFragment.newInstance(STEP_SIGNUP);
        getSupportFragmentManager().beginTransaction().replace(R.id.activate_content_frame, f, null).commit();

    }

    private void showChooseRole() {
        final Context context = getApplicationContext();
        // The stored user id, or -1 when none is saved, is attached to the analytics event before
        // the role fragment is shown.
        final int userId = PrefManager.getAppPreference(context).getInt("id", -1);
        new MixpanelModel.Builder().setLoggedIn(true).setUserId(userId).
                registerEvent(context, R.string.mixpanel_opened_app);
        Fragment f = ChooseRoleFragment.newInstance(STEP_CHOOSE_ROLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.activate_content_frame, f, null).commit();
    }

    private void showVerifyCodeFragment() {
        String code = mActivationModel.getCode();
        Fragment f = CodeVerificationFragment.newInstance(STEP_VERIFY_CODE, code);
        getSupportFragmentManager().beginTransaction().replace(R.id.activate_content_frame, f, null).commit();
    }

    private void showFinishingFragment() {
        String countryCode = mActivationModel.getCountryCode();
        String username = mActivationModel.getUsername();
        String password = mActivationModel.getPassword();
        String phone = mActivationModel.getPhone();
        // The last argument tells the finishing fragment whether to register as a tutor; every
        // other role value passes false.
        Fragment f = FinishingFragment.newInstance(
                STEP_FINISHING,
                username,
                password,
                phone,
                countryCode,
                mActivationModel.getPort(),
                mActivationModel.getRole() == ActivateActivity.ActivationModel.ROLE_TUTOR);
        getSupportFragmentManager().beginTransaction().replace(R.id.activate_content_frame, f, null).commit();
    }

    @Override
    public void handleMessage(Message msg) {
        // A finished row can be reported more than once; only the request in flight is handled.
        if (!((NetRequestModel) msg.obj).getRequestId().equals(mLoadingRequestId)) return;
        // when login/register fail, and user navigate back to login page, then it will use this
        // observer, so we disabled observer when called here
        mLoadingRequestId = Long.valueOf(-1);
        unregisterForChange();
        NetRequestModel netRequestModel = (NetRequestModel) msg.obj;
        // A what value other than the two login codes still clears the pending request and the
        // observer, but does nothing else.
        switch (msg.what) {
            case LOGIN_SUCCESS: {
                L.D(TAG, String.format("handleMessage() result[%s]", netRequestModel.getResult()));
                // process DB result
                String result = netRequestModel.getResult();
                onLoginSuccess(result);

                break;
            }
            case LOGIN_ERROR: {
                L.D(TAG, String.format("handleMessage() error[%s]", netRequestModel.getError()));
                // On error the splash is hidden, the service's error text is shown, and the user
                // is sent back to the first screen.
                splash_layout.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), netRequestModel.getError(), Toast.LENGTH_SHORT).show();
                switchToStep(STEP_CHOOSE_LOGIN_REGISTER, true);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Both values are read from getPreviousStep. The check below treats the start screen, the
        // finishing step, or no recorded step as the point where back leaves the activity.
        int currentStep = mActivationModel.getPreviousStep();
        int previousStep = mActivationModel.getPreviousStep();
        L.D(TAG, String.format("back button pressed, currentStep[%d] previousStep[%d]", currentStep, previousStep));
        if (currentStep == ActivateActivity.ACTIVATION_UNDEFINED || currentStep == STEP_CHOOSE_LOGIN_REGISTER || currentStep == STEP_FINISHING) {  // if is at first or during registration, back directly
            super.onBackPressed();
        } else {
            // Otherwise the stored step is shown again and recorded as current.
            switchToStep(previousStep, true);
        }
    }

    /**
     * Every caller passes needRecord true, so each switch updates the model's current step before
     * the matching screen is shown.
     */
    private void switchToStep(int step, boolean needRecord) {
        L.D(TAG, String.format("switchToStep(%d) needRecord[%s]", step, needRecord));
        if (needRecord) {
            mActivationModel.setCurrentStep(step);
        }
        L.D(TAG, mActivationModel.toString());
        // A step value with no case below is still recorded in the model but changes nothing on
        // screen.
        switch (step) {
            case STEP_SIGNUP:
                showSignUpFragment();
                break;
            case STEP_LOGIN:
                showLoginFragment();
                break;
            case STEP_VERIFY_CODE:
                showVerifyCodeFragment();
                break;
            case STEP_CHOOSE_ROLE:
                showChooseRole();
                break;
            case STEP_FINISHING:
                showFinishingFragment();
                break;
            case STEP_CHOOSE_LOGIN_REGISTER:
                resetToFirstScreen();
                break;
        }
    }
}
