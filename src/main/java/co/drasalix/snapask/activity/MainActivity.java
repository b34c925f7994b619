/*
 * Hosts the student's question list, wires the ask and profile buttons, and runs the redeem-code
 * flow across dialogs, a background service and a content observer. A redeem request gets a ticket
 * id, an observer on that request's URI, and a service intent. When the request changes, the
 * observer posts to the SafeHandler with the success or error code. handleMessage then removes the
 * observer, closes the code dialog, and either stores the new credit total or shows the error. The
 * resumed flag follows onResume and onPause and is read by the observer through checkIsResumed.
 */
package co.drasalix.snapask.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.db.NetRequestModel;
import co.drasalix.snapask.dialog.GettingCuriousDialogFragment;
import co.drasalix.snapask.dialog.OnDialogButtonClickedListener;
import co.drasalix.snapask.dialog.RedeemCodeDialogFragment;
import co.drasalix.snapask.fragment.StudentSOSFragment;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.http.preMessage;
import co.drasalix.snapask.provider.NetRequestContentProvider;
import co.drasalix.snapask.service.ActivateIntentService;
import co.drasalix.snapask.utils.ISafeHandler;
import co.drasalix.snapask.utils.SafeHandler;
import co.drasalix.snapask.utils.SafeHandlerNetRequestModelContentObserver;

/**
 * The student's home: the question list with the credits, "ask" (subject grid), the profile, and
 * the credit dialogs (top up, then online payment or a redeem code).
 */
public class MainActivity extends AppCompatActivity implements OnDialogButtonClickedListener,
        ISafeHandler, SafeHandlerNetRequestModelContentObserver.Resumable {

    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String DIALOG_TAG = "co.drasalix.snapask.activity.MainActivity.DIALOG_TAG";
    private static final String REDEEM_DIALOG_TAG = "co.drasalix.snapask.activity.MainActivity.REDEEM_DIALOG_TAG";
    private static final String LIST_TAG = "co.drasalix.snapask.activity.MainActivity.LIST_TAG";

    /**
     * These are the message codes the redeem observer posts, for success and for failure of the
     * request.
     */
    private static final int CODE_REDEEM_SUCCESS = 1;
    private static final int CODE_REDEEM_ERROR = 2;

    /**
     * Read from the launching intent. When it had no extras they stay null, and id stays 0.
     */
    private String token, email, username;
    private int id;

    private SafeHandler mSafeHandler;
    private SafeHandlerNetRequestModelContentObserver mRedeemObserver;
    /**
     * True between onResume and onPause; the redeem observer reads it through checkIsResumed.
     */
    private boolean mIsResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));

        Bundle params = getIntent().getExtras();
        if (params != null) {
            token = params.getString("token");
            email = params.getString("email");
            username = params.getString("username");
            id = params.getInt("id");
        }
        mSafeHandler = new SafeHandler<MainActivity>(this);

        // The list is added only on first creation. After a restart the fragment manager restores
        // it under LIST_TAG, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, StudentSOSFragment.newInstance(), LIST_TAG).commit();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SubjectsGridViewActivity.class);
                intent.putExtra("token", token);
                intent.putExtra("id", id);
                intent.putExtra("username", username);
                // The credit total is read from preferences when the button is tapped, defaulting
                // to 0, so a total that a redeem just updated is passed on.
                intent.putExtra("tokenTotal", PrefManager.getAppPreference(MainActivity.this).getInt("token_total", 0));
                startActivity(intent);
            }
        });

        findViewById(R.id.profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ProfileActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        if (mRedeemObserver != null) {
            // Lets the observer check the request status again now that the activity is back in
            // the foreground.
            mRedeemObserver.checkForStatusChange();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops observing so that a late redeem answer no longer reaches a destroyed activity.
        unregisterRedeemObserver();
    }

    @Override
    public boolean checkIsResumed() {
        return mIsResumed;
    }

    /**
     * (1,5) top up: the credit choices; (1,2) redeem a code: the code dialog; (2,4) the code typed
     * there is sent to the server, and the dialog is closed when the answer comes.
     */
    @Override
    public void onDialogButtonClicked(int requestCode, int whichButton, Intent data) {
        L.D(TAG, String.format("onDialogButtonClicked() request[%d] button[%d]", requestCode, whichButton));
        if (requestCode == 1 && whichButton == 5) {
            GettingCuriousDialogFragment.newInstance(id).show(getSupportFragmentManager(), DIALOG_TAG);
        } else if (requestCode == 1 && whichButton == 2) {
            RedeemCodeDialogFragment.newInstance(id).show(getSupportFragmentManager(), REDEEM_DIALOG_TAG);
        } else if (requestCode == 2 && whichButton == 4) {
            Context context = getApplicationContext();
            // Any earlier redeem observer is dropped first, so only the newest request's answer
            // reaches handleMessage.
            unregisterRedeemObserver();
            // The ticket id keys both the observer's URI and the service intent, which ties the
            // answer to this request.
            long requestId = ActivateIntentService.ticket(getContentResolver(), "redeem-code");
            mRedeemObserver = new SafeHandlerNetRequestModelContentObserver(mSafeHandler, getContentResolver(), requestId);
            mRedeemObserver.setCode(CODE_REDEEM_SUCCESS, CODE_REDEEM_ERROR);
            mRedeemObserver.setResumable(this);
            // The observer is registered before the service starts, so no change to this request's
            // row can come before it is listening.
            getContentResolver().registerContentObserver(NetRequestContentProvider.createUri(requestId), false, mRedeemObserver);
            // Sends the code from the dialog's "code" extra, together with the stored e-mail, auth
            // token and server port.
            startService(ActivateIntentService.generateIntentForRedeemCode(context, requestId,
                    PrefManager.getRealEmail(context), PrefManager.getAppPreference(context).getString("authToken", null),
                    data.getStringExtra("code"), PrefManager.getServPort(context)));
        }
    }

    private void unregisterRedeemObserver() {
        if (mRedeemObserver != null) {
            getContentResolver().unregisterContentObserver(mRedeemObserver);
            mRedeemObserver = null;
        }
    }

    @Override
    public void handleMessage(Message message) {
        NetRequestModel netRequestModel = (NetRequestModel) message.obj;
        // One answer ends the request: whatever the outcome, the observer is removed and the code
        // dialog closed.
        unregisterRedeemObserver();
        DialogFragment f = (DialogFragment) getSupportFragmentManager().findFragmentByTag(REDEEM_DIALOG_TAG);
        if (f != null) {
            f.dismiss();
        }
        if (message.what == CODE_REDEEM_SUCCESS) {
            try {
                // The stored result is a JSON array whose first element holds the server reply as
                // a string under "result", and that reply holds data.account_tokens.total. If any
                // key is missing, the catch runs and the stored total stays unchanged.
                JSONObject response = new JSONObject(new JSONArray(netRequestModel.getResult()).getJSONObject(0).getString("result"));
                int tokenTotal = response.getJSONObject("data").getJSONObject("account_tokens").getInt("total");
                PrefManager.getAppPreference(this).edit().putInt("token_total", tokenTotal).apply();
                // The list shows the credits from the preference when its view is made again.
                Fragment list = getSupportFragmentManager().findFragmentByTag(LIST_TAG);
                if (list != null) {
                    getSupportFragmentManager().beginTransaction().detach(list).attach(list).commit();
                }
            } catch (JSONException e) {
                L.D(TAG, String.format("redeem result not readable[%s]", e.getMessage()));
            }
        } else {
            // On failure the request's error text is shown as a long toast.
            Toast.makeText(this, netRequestModel.getError(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a question of the legacy archive tab; questionBlock is {"status":"success","data":{question}}.
     */
    public void resumeConversation(String questionBlock, boolean isArchive) {
        try {
            JSONObject data = new JSONObject(questionBlock).getJSONObject("data");
            // Unanswered questions have null tutor fields. isNull is checked first because getInt
            // and getJSONObject throw on a JSON null.
            Integer tutorId = data.isNull("answer_tutor_id") ? null : data.getInt("answer_tutor_id");
            String tutorName = data.isNull("answered_by") ? null : data.getJSONObject("answered_by").getString("username");
            new preMessage(token, email, data.getInt("id"), id, username, tutorId, tutorName, isArchive,
                    data.getString("description"), data.getString("picture_url"), true, getApplicationContext()).execute();
        } catch (JSONException e) {
            L.D(TAG, String.format("cannot open question[%s]", e.getMessage()));
        }
    }
}
