/*
 * Runs the sign-in screen. On start it either reuses the credentials saved in the "snapask"
 * preferences or, when a Facebook access token exists, builds a padded Facebook id and a generated
 * password, and sends them to the login_facebook.json endpoint on a background AsyncTask. The task
 * reads the role, authentication token, account id and token total from the JSON reply, storing
 * the id and total on the activity. onPostExecute then routes by role to authSuccess for students,
 * authSuccessTutor for tutors, or authFailed. Both success methods save the credentials with
 * status "login", so the next onCreate signs in again, and then finish this activity; the splash,
 * login and role layouts are switched by visibility to show the current stage.
 */
package co.drasalix.snapask.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.drasalix.snapask.R;
import co.drasalix.snapask.http.ParseUtils;
import co.drasalix.snapask.model.MixpanelModel;
import co.drasalix.snapask.model.PasswordGenerationModel;
import co.drasalix.snapask.tutorJava.activity.TutorMainActivity;
import co.drasalix.snapask.tutorJava.activity.TutorRequestFormActivity;
import co.drasalix.snapask.utils.APIUtil;
import co.drasalix.snapask.utils.NetUtil;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    ImageView loadingIcon, aStudent, aTutor;
    RelativeLayout login_layout, splash_layout, role_layout;
    Button beASnapAskTutor, beTutorView, switchButton;
    private TextView info;
    private CallbackManager callbackManager;
    String username;
    private ProfileTracker profileTracker;
    public static LoginResult loginResultSaved;

    /**
     * Static, so the value lasts across instances in the same process. It stays "Unnamed_User"
     * unless onCreate finds a current Facebook Profile; then it becomes first and last name joined
     * by an underscore, e.g. Ann and Ko give "Ann_Ko".
     */
    private static String userFbname = "Unnamed_User";
    private static String userFbemail;
    /**
     * Assigned only in onCreate when a Facebook token exists, already left-padded to 28
     * characters; LoginHttp also uses it to build the Parse subscription email.
     */
    private static String userFbId;
    private static String userFbPassword;

    SharedPreferences sh;
    /**
     * Written by GetRoleHttp from the role name in the server reply, so it can be read outside
     * this activity.
     */
    public static String staticRole;

    /**
     * Filled by LoginHttp on a successful reply; both success methods unbox it, so they must run
     * only after that assignment.
     */
    Integer id;
    String nameReceived = null;
    String passwordReceived = null;
    String verifyingEmail;
    /**
     * Stays 0 unless a reply carries an account_tokens object with a total.
     */
    int tokenTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the Profile and AccessToken lookups below, which read its
        // state.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_login);

        callbackManager = CallbackManager.Factory.create();

        // Only logs signing-key hashes; it has no effect on the login flow.
        printKeyHash();

        beASnapAskTutor = (Button) findViewById(R.id.login_tutor);

        login_layout = (RelativeLayout) findViewById(R.id.login_layout);
        splash_layout = (RelativeLayout) findViewById(R.id.splash_layout1);
        role_layout = (RelativeLayout) findViewById(R.id.role_layout);

        loadingIcon = (ImageView) findViewById(R.id.load_icon);
        aStudent = (ImageView) findViewById(R.id.a_student);
        aTutor = (ImageView) findViewById(R.id.a_tutor);
        switchButton = (Button) findViewById(R.id.switch_button);

        // The loading icon spins indefinitely while the splash layout is visible.
        Animation rotateAboutCenterAnimation = AnimationUtils.loadAnimation(this, R.anim.rotation_center_infinite);
        loadingIcon.startAnimation(rotateAboutCenterAnimation);

        aStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever nameReceived and passwordReceived hold at click time, i.e. the
                // saved or Facebook-derived credentials set in onCreate.
                loginAccess();
            }
        });
        aTutor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, TutorRequestFormActivity.class);
                startActivity(i);
            }
        });
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TutorMainActivity.class);
                startActivity(intent);
            }
        });

        // There is no current profile without a Facebook session, and userFbname then keeps its
        // default.
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            userFbname = profile.getFirstName() + "_" + profile.getLastName();
            Log.d("Login", "usernamefrmfb" + userFbname);
        }

        // The callback is empty, so later profile changes do not update userFbname; tracking is
        // stopped again in onStop.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {

            }
        };
        profileTracker.startTracking();

        if (getActionBar() != null) getActionBar().hide();

        // Mode 0 is MODE_PRIVATE.
        sh = getSharedPreferences("snapask", 0);
        SharedPreferences.Editor e = sh.edit();
        // The status is read and then reset to "Null" with a commit, so a saved "login" flag
        // triggers at most one automatic attempt; only the success methods write it back.
        String status = sh.getString("status", "Null");
        verifyingEmail = sh.getString("verifyingEmail", "Null");
        // Without a saved email, the current display name is used as the login identifier.
        nameReceived = sh.getString("email", userFbname);
        passwordReceived = sh.getString("password", "null");
        e.putString("status", "Null");
        e.commit();

        // The saved-credential login runs only when there is no Facebook token, because the token
        // branch below sends its own request and would otherwise make a second one.
        if (status.equals("login") && !isLoggedIn()) {
            loginAccess();
        }

        if (isLoggedIn() ) {
            userFbId = AccessToken.getCurrentAccessToken().getUserId();
            // leftPad pads with leading zeros to 28 characters, e.g. "12345" becomes 23 zeros
            // followed by "12345". An id that is already 28 characters or longer is returned
            // unchanged.
            userFbId = StringUtils.leftPad(userFbId, 28, '0');
            userFbPassword = PasswordGenerationModel.generatePassword(userFbId);
            Log.d("Login","userFbId is:" + userFbId);
            // The padded id replaces the saved email, and the generated password replaces the
            // saved one. loginAccess therefore sends them as the facebook_id and password form
            // fields.
            nameReceived = userFbId;
            passwordReceived = userFbPassword;
            loginAccess();
        } else {
            // With no token the login layout is shown. A saved-status request started above may
            // still be running and will change the layouts when it finishes.
            splash_layout.setVisibility(View.GONE);
            role_layout.setVisibility(View.GONE);
            login_layout.setVisibility(View.VISIBLE);
        }

        //*****************************
        //Mixpanel
        //*****************************
        JSONObject props = new JSONObject();
        try {
            props.put("Logged in", true) ;
        }
        catch (JSONException e1) {
            e1.printStackTrace();
        }
        //call mixpanel model
        MixpanelModel mixpanelObject = new MixpanelModel();
        mixpanelObject.registerEvent(this, props, getString(R.string.mixpanel_login_activity_on_create_called));
    }

    /**
     * Records the role-determined event and shows the role-choice layout. In this class it is
     * called only from GetRoleHttp when the role is not Tutor.
     */
    private void selectRole() {
        JSONObject props = new JSONObject();
        try {
            props.put("Logged in", true) ;
        }
        catch (JSONException e1) {
            e1.printStackTrace();
        }
        //call mixpanel model
        MixpanelModel mixpanelObject = new MixpanelModel();
        mixpanelObject.registerEvent(this, props, getString(R.string.mixpanel_login_activity_logged_in_and_role_determined));

        login_layout.setVisibility(View.GONE);
        splash_layout.setVisibility(View.GONE);
        role_layout.setVisibility(View.VISIBLE);
    }

    private void loginAccess() {
        Log.d("Login","LoginAccess is called");
        // The array order must match LoginHttp's parameter indices: 0 facebook_id, 1 password, 2
        // username.
        String[] request = new String[3];
        request[0] = this.nameReceived;
        request[1] = this.passwordReceived;
        Log.d("Login","userFbname-loginAccess:" + userFbname);
            // Either way, request[2] ends up holding the display name text or "Unnamed_User".
            if (userFbname != "Unnamed_User") {
                request[2] = userFbname;
            } else {
                request[2] = "Unnamed_User";
            }
        Log.e("Login","username-loginaccess" + request[2]);
        // When offline, only a toast is shown and the layouts are left as they are.
        if (isOnline() == true) {
            // A new task is created on each call, because an AsyncTask instance can execute only
            // once.
            LoginHttp auth = new LoginHttp();
            auth.execute(request);
            //*****************************
            //Mixpanel
            //*****************************
            JSONObject props = new JSONObject();
            try {
                props.put("Logged in", true) ;
            }
            catch (JSONException e1) {
                e1.printStackTrace();
            }
            //call mixpanel model
            MixpanelModel mixpanelObject = new MixpanelModel();
            // The event is logged as soon as the request is sent, before the result is known.
            mixpanelObject.registerEvent(this, props, getString(R.string.mixpanel_login_activity_logged_in_and_role_determined));
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.no_internet_toast, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * For each signing certificate of this package, takes a SHA digest, Base64-encodes it and
     * writes it to the debug log. Every exception is caught and logged, so a failure here cannot
     * stop onCreate.
     */
    private void printKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("Login", "username-loginaccess" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Login", "KeyHash: NameNotFoundException - " + e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("Login", "KeyHash: NoSuchAlgorithmException - " + e.toString());
        } catch (Exception e){
            Log.e("Login", "KeyHash:" + e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are forwarded to the Facebook CallbackManager, which needs them to
        // deliver results from its own login screens.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passes the token, email, username, id and token total to TutorMainActivity as extras. It
     * also stores the credentials with status "login" so the next launch logs in automatically,
     * and finishes so that back does not return to this screen.
     */
    public void authSuccessTutor(String token) {
        Log.d("Login","authSuccessTutor called");
        Intent goToTutorLanding = new Intent(this, TutorMainActivity.class);
        Bundle params = new Bundle();
        params.putString("token", token);
        params.putString("email", nameReceived);
        params.putString("username", userFbname);
        // putInt unboxes the Integer field and would throw NullPointerException if no successful
        // reply had set it.
        params.putInt("id", id);
        params.putInt("tokenTotal", tokenTotal);

        goToTutorLanding.putExtras(params);

        SharedPreferences sh = getSharedPreferences("snapask", 0);
        SharedPreferences.Editor editor = sh.edit();
        editor.putString("email", nameReceived);
        editor.putString("password", passwordReceived);
        editor.putString("username", userFbname);
        editor.putInt("id", id);
        editor.putString("status", "login");
        // commit writes synchronously, so the stored values are in place before the next activity
        // starts.
        editor.commit();
        startActivity(goToTutorLanding);
        finish();
    }

    /**
     * Same hand-off and persistence as authSuccessTutor, but it opens MainActivity for student
     * accounts.
     */
    public void authSuccess(String token) {
        Log.d("Login","authSuccess called");
        Intent goToLanding = new Intent(this, MainActivity.class);
        Bundle params = new Bundle();
        params.putString("token", token);
        params.putString("email", nameReceived);
        params.putString("username", userFbname);
        params.putInt("id", id);
        params.putInt("tokenTotal", tokenTotal);
        goToLanding.putExtras(params);

        SharedPreferences sh = getSharedPreferences("snapask", 0);
        SharedPreferences.Editor editor = sh.edit();
        editor.putString("email", nameReceived);
        editor.putString("password", passwordReceived);
        editor.putInt("id", id);
        editor.putString("username", userFbname);
        editor.putString("status", "login");
        editor.commit();
        startActivity(goToLanding);

        finish();
    }

    /**
     * Shows the failure toast and brings back the login layout so the user can try again.
     */
    public void authFailed() {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.login_fail_authentication), Toast.LENGTH_SHORT).show();
        splash_layout.setVisibility(View.GONE);
        role_layout.setVisibility(View.GONE);
        login_layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id shadows the account id field.
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // This pairs with startTracking in onCreate.
        profileTracker.stopTracking();
    }

    /**
     * Checks only that a current token exists, not whether it is still valid on the server.
     */
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    /**
     * A connected or connecting network counts as online. getActiveNetworkInfo returns null when
     * no network is active, which gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Posts the login form and reports a tri-state result. true means the server said "success".
     * false means the device is offline or the status was something else. null means no reply line
     * arrived or an IOException or JSONException was caught. key and role are written in the
     * background and read in onPostExecute, and AsyncTask makes those writes visible on the UI
     * thread.
     */
    private class LoginHttp extends AsyncTask<String, Void, Boolean> {
        String key = null;
        String role = null;

        @Override
        protected Boolean doInBackground(String... params) {
            // The null start lets the caller tell a missing reply or a caught exception apart from
            // an explicit failure, though onPostExecute treats both the same.
            Boolean isSuccess = null;
            if (!isOnline()) {
                isSuccess = false;
            } else {
                Log.d("Login", "doinbackground for loginhttp is called");
                try {
                    Map<String, String> paramsMap = new HashMap<>();
                    paramsMap.put("facebook_id", params[0]);
                    paramsMap.put("password", params[1]);
                    paramsMap.put("username", params[2]);

                    URL url = APIUtil.buildUrl("login_facebook.json", null);
                    Log.d("Login", "lala: "+url.getPath());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // the password goes in the form body, not the address
                    NetUtil.writeForm(conn, paramsMap);
                    // getInputStream sends the request and waits for the reply. Only the first
                    // line is read, so the whole JSON reply is expected on one line.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String strMessage;
                    strMessage = reader.readLine();
                    Log.d("Login", "LoginMessage received: " + (strMessage != null));

                    //parse json object
                    if (strMessage != null) {
                        JSONObject jsonObject = new JSONObject(strMessage);
                        //get the response status
                        String status = (String) jsonObject.get("status");
                        if (status.equals("success")) {
                            isSuccess = true;
                            // The reply must carry data.role.name, data.authentication_token and
                            // data.id; a missing one makes get or getInt throw JSONException.
                            JSONObject data = (JSONObject) jsonObject.get("data");
                            JSONObject roleBlock = (JSONObject) data.get("role");
                            // optJSONObject returns null when account_tokens is absent, so
                            // tokenTotal keeps its previous value.
                            JSONObject token = data.optJSONObject("account_tokens");
                            Log.d("Login", "Role: " + roleBlock.toString());

                            role = roleBlock.getString("name");
                            key = (String) data.get("authentication_token");
                            // The outer activity's fields are written from the background thread
                            // and read later by the success methods on the UI thread.
                            id = data.getInt("id");
                            username = userFbname;
                            // subscribe to parse
                            String email = userFbId + "@null.email";
                            ParseUtils.subscribeWithEmail(email);
                            if (role.equals("Tutor")){
                            }
                            if (token != null) {
                                tokenTotal = token.getInt("total");
                            }
                            Log.d("Login", "tokenCheck: " + tokenTotal);
                        } else {
                            isSuccess = false;
                            Log.e("Login", "LoginHttp isSuccess = false");
                        }
                    }
                    reader.close();
                    conn.disconnect();

                } catch (MalformedURLException e) {
                    key = "failed";
                    Log.e("Login", "malformed url");
                } catch (IOException e) {
                    Log.e("Login", "ioexcept");
                } catch (JSONException e) {
                    Log.e("Login", "json excep");
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // A null result counts as failure, the same as false.
            if (isSuccess != null && isSuccess) {
                // An Admin role is only logged; nothing is shown and the layouts stay as they
                // were.
                if(role.equals("Admin")){
                    Log.d("Login","Role is admin");
                }
                else if(role.equals("Tutor")){
                    Log.d("Login", "Role is tutor");
                    authSuccessTutor(key);
                }
                else if (role.equals("Student")) {
                    Log.d("Login","Role is student");
                    authSuccess(key);
                }
                else
                {
                    // Any role name other than Admin, Tutor or Student ends here with a toast and
                    // no navigation.
                    Toast toast = Toast.makeText(LoginActivity.this, "Error: Role is not accepted!", Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                authFailed();
            }
            isSuccess = false;
        }
    }

    /**
     * Sends the same login form through NetUtil.httpPost but keeps only the role, which it also
     * copies into staticRole. On success, a Tutor role goes on to the full loginAccess request and
     * any other role shows the role-choice layout.
     */
    private class GetRoleHttp extends AsyncTask<String, Void, Boolean> {

        String key = null;
        String role = null;

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean isSuccess = null;
            if (!isOnline()) {
                isSuccess = false;
            } else {
                Log.d("Login", "doinbackground for GetRoleHttp is called");
                try {
                    Map<String, String> paramsMap = new HashMap<>();
                    paramsMap.put("facebook_id", params[0]);
                    paramsMap.put("password", params[1]);
                    paramsMap.put("username", params[2]);
                    URL url = APIUtil.buildUrl("login_facebook.json", null);
                    String strMessage = NetUtil.httpPost(url, paramsMap);

                    //parse json object
                    if (strMessage != null) {
                        JSONObject jsonObject = new JSONObject(strMessage);
                        //get the response status
                        String status = (String) jsonObject.get("status");
                        if (status.equals("success")) {
                            isSuccess = true;
                            JSONObject data = (JSONObject) jsonObject.get("data");
                            JSONObject roleBlock = (JSONObject) data.get("role");
                            // account_tokens is read optionally but not used in this task.
                            JSONObject object = data.optJSONObject("account_tokens");
                            Log.d("Login", "Role: " + roleBlock.toString());
                            role = roleBlock.getString("name");
                            // Written on the background thread; other code reading this static
                            // field gets no ordering guarantee from the task.
                            LoginActivity.staticRole = role;
                        } else {
                            isSuccess = false;
                            Log.e("Login", " getRole - isSuccess = false");
                        }
                    }
                } catch (MalformedURLException e) {
                    key = "failed";
                    Log.e("Login", "malformed url - " + e.toString());
                } catch (IOException e) {
                    Log.e("Login", "ioexcept - " + e.toString());
                } catch (JSONException e) {
                    Log.e("Login", "json excep - " + e.toString());
                }
            }
            return isSuccess;
        }
        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // On failure or a null result nothing happens: no toast and no layout change.
            if (isSuccess != null && isSuccess) {
                Log.d("Login", "staticRole: " + role);
                if (role.equals("Tutor")) {
                    loginAccess();
                } else {
                    selectRole();
                }
            }
            isSuccess = false;
        }
    }
}
