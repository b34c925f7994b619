package co.drasalix.snapask.tutorJava.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.ProfileActivity;
import co.drasalix.snapask.activity.QuestionRoomActivity;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.http.preMessage;
import co.drasalix.snapask.model.api.BaseResponse;
import co.drasalix.snapask.model.conversation.Message;
import co.drasalix.snapask.tutorJava.Adapters.TutorPagerAdapter;
import co.drasalix.snapask.utils.GsonUtil;
import co.drasalix.snapask.view.SlidingTabLayoutView;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tutor's home: the SOS tab of open questions, the rescued tab and the profile. Rescuing a
 * question greets the student and opens the question's room as its tutor.
 */
public class TutorMainActivity extends AppCompatActivity {
    private static final String TAG = TutorMainActivity.class.getSimpleName();
    // The student's PubnubIntentService takes exactly this text as the tutor's arrival.
    private static final String TUTOR_GREETING = "Yay, your tutor is here!";

    String token, email, username;
    int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutor_activity_main);

        // The login screen's switch button starts this screen without extras; the stored log-in
        // is used then.
        SharedPreferences prefs = PrefManager.getAppPreference(this);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        token = extras.getString("token", prefs.getString(PrefManager.KEY_AUTH_TOKEN, null));
        username = extras.getString("username", prefs.getString(PrefManager.KEY_USERNAME, null));
        id = extras.getInt("id", PrefManager.getId(this));
        email = PrefManager.getRealEmail(this);

        ViewPager pager = (ViewPager) findViewById(R.id.tutor_pager);
        pager.setAdapter(new TutorPagerAdapter(getSupportFragmentManager(), this, email, token, this));
        SlidingTabLayoutView tabs = (SlidingTabLayoutView) findViewById(R.id.tutor_tabs);
        tabs.setDistributeEvenly(true);
        tabs.setViewPager(pager);

        findViewById(R.id.profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TutorMainActivity.this, ProfileActivity.class));
            }
        });
    }

    /**
     * question is a row of HttpTutorQuestionList: {"status":"success","data":{...}}. This tutor
     * becomes the question's tutor, so the room opens with the tutor's own id and name.
     */
    public void startConversation(String question, boolean isArchive) {
        try {
            JSONObject data = new JSONObject(question).getJSONObject("data");
            int questionId = data.getInt("id");
            rescue(questionId, new preMessage(token, email, questionId, id, username, id, username, isArchive,
                    data.getString("description"), data.getString("picture_url"), false, this));
        } catch (JSONException e) {
            L.D(TAG, "startConversation() unreadable question: " + question);
        }
    }

    /**
     * Posts the greeting, which makes this tutor the question's tutor on the server, publishes the
     * posted message with the school and rating stored at log-in, then opens the room. Network
     * work runs off the main thread.
     */
    private void rescue(final int questionId, final preMessage openRoom) {
        final Context context = getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                try {
                    String response = new QuestionRoomActivity.Postman(email, token, id, questionId).sendTextMessage(TUTOR_GREETING);
                    Type type = new TypeToken<BaseResponse<Message>>() {
                    }.getType();
                    BaseResponse<Message> baseResponse = GsonUtil.getInstance().fromJson(response, type);
                    if (baseResponse.isSuccess()) {
                        SharedPreferences prefs = PrefManager.getAppPreference(context);
                        QuestionRoomActivity.sendMessageToPubnubChannel(context, baseResponse.getData(), questionId,
                                prefs.getString(PrefManager.KEY_SCHOOL, null), prefs.getString(PrefManager.KEY_RATING, null));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openRoom.execute();
                            }
                        });
                    } else {
                        L.D(TAG, "rescue() error:" + baseResponse.getResponse());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
