/*
 * Runs the chat screen for one question: two loaders read the question row and its messages from
 * the local provider, and a background task first pulls the full message history from the server
 * and saves it there. Text, voice recordings and cropped images are posted as multipart requests
 * on worker threads, and each message the server accepts is republished through
 * PubnubIntentService. Changes to the question's status decide which dialogs appear, such as
 * tutor-arrived, rating and the finish confirmations. Rating and finishing go through
 * ActivateIntentService under a ticket, and a content observer on that ticket routes the outcome
 * to handleMessage. Observers are registered in onResume and dropped in onPause, so results are
 * only acted on while the screen is resumed.
 */
package co.drasalix.snapask.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.drasalix.snapask.Adapters.ConversationAdapter;
import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.db.NetRequestModel;
import co.drasalix.snapask.dialog.ConfirmationDialogFragment;
import co.drasalix.snapask.dialog.RateTutorDialogFragment;
import co.drasalix.snapask.fragment.ActivateUploadDocFragment;
import co.drasalix.snapask.fragment.PickImageDialogFragment;
import co.drasalix.snapask.fragment.TutorIsHereDialogFragment;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.model.User;
import co.drasalix.snapask.model.api.BaseResponse;
import co.drasalix.snapask.model.api.MessagesList;
import co.drasalix.snapask.model.api.RateResult;
import co.drasalix.snapask.model.conversation.Message;
import co.drasalix.snapask.model.conversation.PubnubMessage;
import co.drasalix.snapask.model.conversation.Question;
import co.drasalix.snapask.provider.CoreContentProvider;
import co.drasalix.snapask.provider.NetRequestContentProvider;
import co.drasalix.snapask.service.ActivateIntentService;
import co.drasalix.snapask.service.NetRequestIntentService;
import co.drasalix.snapask.service.PubnubIntentService;
import co.drasalix.snapask.utils.APIUtil;
import co.drasalix.snapask.utils.CoreProviderUtil;
import co.drasalix.snapask.utils.GsonUtil;
import co.drasalix.snapask.utils.ISafeHandler;
import co.drasalix.snapask.utils.NetUtil;
import co.drasalix.snapask.utils.SafeHandler;
import co.drasalix.snapask.utils.SafeHandlerNetRequestModelContentObserver;
import co.drasalix.snapask.utils.UIUtils;

import com.google.gson.reflect.TypeToken;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for loaders, the emoji panel, the rating bar and SafeHandler
 * messages, and for both the confirmation and the image-source dialogs through one onClick. It
 * also implements Resumable so the ticket observers can ask whether it is resumed.
 */
public class QuestionRoomActivity extends AppCompatActivity implements
    LoaderManager.LoaderCallbacks<Cursor>,
    EmojiconsFragment.OnEmojiconBackspaceClickedListener,
    EmojiconGridFragment.OnEmojiconClickedListener,
    DialogInterface.OnClickListener,
    ISafeHandler,
    RatingBar.OnRatingBarChangeListener,
    SafeHandlerNetRequestModelContentObserver.Resumable{
    /**
     * Every recording is written to this one fixed path. An upload first moves the file to one of
     * its own, so the next recording cannot overwrite it while it is sent.
     */
    private String RECORDING_OUTPUT_PATH = Environment.getExternalStorageDirectory()+ "/SnapAsk/recordings/.m4a";

    /**
     * These are the extra keys read in onCreate. When a key is missing, ints default to -1,
     * strings to null, and both archive and student flags to true.
     */
    public static final String BUNDLE_QUESTION_ID = "co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_QUESTION_ID";
    public static final String BUNDLE_EMAIL = "co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_EMAIL";
    public static final String BUNDLE_TOKEN = "co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_TOKEN";
    public static final String BUNDLE_ID = "co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_ID";
    public static final String BUNDLE_USERNAME = "co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_USERNAME";
    public static final String BUNDLE_IS_ARCHIVE = "co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_IS_ARCHIVE";
    public static final String BUNDLE_IS_STUDENT = "co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_IS_STUDENT";
    public static final String BUNDLE_TUTOR_ID = "co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_TUTOR_ID";
    public static final String BUNDLE_TUTOR_NAME = "co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_TUTOR_NAME";
    public static final String BUNDLE_TUTOR_IMAGE = "co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_TUTOR_IMAGE";
    public static final String BUNDLE_SCHOOL_NAME = "co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_SCHOOL_NAME";
    public static final String BUNDLE_RATING = "co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_RATING";
    public static final String BUNDLE_PRE_MESSAGE = "co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_PRE_MESSAGE";
    public static final String BUNDLE_IMAGE_PATH = "co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_IMAGE_PATH";
    public static final String BUNDLE_DESCRIPTION="co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_DESCRIPTION";
    public static final String BUNDLE_STUDENT = "co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_STUDENT";

    /**
     * onResume subscribes to this prefix plus the question id, while outgoing messages use
     * PubnubIntentService.getChannelName(questionId) for the channel name.
     */
    public static final String roomNamePrefix = "Question_room_";
    private static final String TAG = QuestionRoomActivity.class.getSimpleName();
    /**
     * These loader ids are the ones switched on in onCreateLoader, onLoadFinished and
     * onLoaderReset.
     */
    private static final int LOAD_MESSAGES = 1;
    private static final int LOAD_QUESTION = 2;

    /**
     * The image flow chains these codes. A gallery pick or a camera shot leads to a crop request,
     * and only a finished crop sends the file.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 120;
    private static final int REQUEST_CODE_CROP_PICTURE = 121;
    private static final int REQUEST_CODE_TAKE_PICTURE = 122;
    /**
     * Stored on the ConfirmationDialogFragment and read back in onClick to tell a student's finish
     * request from a tutor's finish.
     */
    private static final int REQUEST_CODE_STUDENT_FINISH = 123;
    private static final int REQUEST_CODE_TUTOR_FINISH = 124;
    private static final String CONFIRM_TAG = "co.drasalix.snapask.activity.QuestionRoomActivity.CONFIRM_TAG";
    /**
     * These pairs are given to the ticket observers through setCode and come back as msg.what in
     * handleMessage. They are a separate numbering from the loader ids, even where the values
     * match.
     */
    private static final int CODE_RATE_SUCCESS = 1;
    private static final int CODE_RATE_ERROR = 2;
    private static final int CODE_FINISH_QUESTION_SUCCESS = 3;
    private static final int CODE_FINISH_QUESTION_ERROR = 4;

    /**
     * The current mode picks which touch listener the send button forwards to, and which icon it
     * shows.
     */
    private static final int INPUT_TEXT = 1;
    private static final int INPUT_VOICE = 2;
    private static final String RATING_FRAGMENT_TAG = "rating";

    private String mEmail;
    private String mAuthToken;
    private int mQuestionId;
    private int mUserId;
    private boolean mIsArchive;
    private boolean mIsStudent;
    /**
     * A value of -1 means no tutor is known yet. onQuestionStatusChange fills it from the
     * question's answeredBy, and while it is still -1 a student can press back with no
     * confirmation.
     */
    private int mTutorId;
    private String mTutorName;
    private String mTutorImage;
    private String mSchoolName;
    private String mRating;
    private RecyclerView mRecyclerView;
    private EmojiconEditText chatbox;
    private ImageView fab;
    private RelativeLayout chatarea;
    private LinearLayoutManager mLayoutManager;
    private ConversationAdapter mAdapter;
    private ContentObserver mContentObserver;
    private Uri mMessagesUri;
    private Uri mQuestionUri;
    private UIUtils.CropImageHelper mCropImageHelper;
    /**
     * Starts as voice to match the empty chat box. setInputMethod acts only on a change, so the
     * starting icon comes from the layout.
     */
    private int mInputMethod = INPUT_VOICE;
    private SafeHandler<QuestionRoomActivity> mSafeHandler;
    private Postman mPostman;
    private Question mQuestion;
    /**
     * -1L means no rating request is pending. onResume rebuilds the observer for any other value,
     * and handleMessage resets it once a result arrives.
     */
    private Long mRateRequestId = -1L;
    private SafeHandlerNetRequestModelContentObserver mRateLoadingObserver;
    /**
     * Set in onResume, cleared in onPause, and reported to the observers through checkIsResumed.
     */
    private boolean mIsResumed;
    private Long mFinishQuestionRequestId = -1L;
    private SafeHandlerNetRequestModelContentObserver mFinishQuestionLoadingObserver;
    private View.OnTouchListener mVoiceTouchListener;
    /**
     * Text mode sends on the initial press, not on release, and consumes only that event. Clearing
     * the box then fires afterTextChanged, which switches the button back to voice.
     */
    private View.OnTouchListener mTextTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    L.D(TAG, "going to send text:" + chatbox.getText());
                    // The text is turned into a String before the box is cleared on the next line,
                    // so the worker thread gets the typed words.
                    sendTextMessage(chatbox.getText().toString());
                    chatbox.setText(null);
                    consumed = true;
                    break;
            }
            return consumed;
        }
    };
    private int chatLayoutInitHeight;
    private boolean emojiKeyboardVisible;
    private ImageView emojiIcon;
    private boolean emotiflag;
    private RelativeLayout inputSection;
    private ImageButton photoUploadButton;
    private ArrayList<String> mItemList;
    private MediaRecorder myAudioRecorder;
    /**
     * startTime is wall-clock milliseconds at the press. It is used both for the length of the
     * recording and as the name of the uploaded file.
     */
    private long startTime;
    private long endTime;
    private String recordingTime;
    private TextView mTitleView;
    private TextView mSubTitleView;
    private LinearLayout emojiconsLayout;
    private boolean animation;
    private int chatboxInitHeight;
    private FrameLayout chatboxframe;


    /**
     * Only the question id is set and no target class, so the caller must set the component. Every
     * other extra then takes the defaults listed above the bundle keys.
     */
    public static Intent getLaunchIntent(int questionId) {
        Intent intent = new Intent();
        intent.putExtra(BUNDLE_QUESTION_ID, questionId);
        return intent;
    }

    /**
     * Passes null school and rating, so the published message carries neither.
     */
    public static void sendMessageToPubnubChannel(Context context, Message message, int questionId) {
        sendMessageToPubnubChannel(context, message, questionId, null, null);
    }

    /**
     * Null or empty school and rating values are left off the converted message; only non-empty
     * ones are copied onto it.
     */
    public static void sendMessageToPubnubChannel(Context context, Message message, int questionId, String schoolName, String rating) {
        PubnubMessage pubnubMessage = CoreProviderUtil.Messages.toPubnubMessage(message);
        if (!TextUtils.isEmpty(schoolName)) {
            pubnubMessage.setSchool(schoolName);
        }
        if (!TextUtils.isEmpty(rating)) {
            pubnubMessage.setRating(rating);
        }
        sendMessageToPubnubChannel(context, pubnubMessage, questionId);
    }

    /**
     * The message is serialized with GsonUtil and handed to the service with an explicit context.
     * Because of this it can be called from the worker threads, which pass the application
     * context.
     */
    private static void sendMessageToPubnubChannel(Context context, PubnubMessage pubnubMessage, int questionId) {
        Intent intent = new Intent(context, PubnubIntentService.class);
        intent.setAction("co.drasalix.snapask.service.PubnubIntentService.ACTION_SEND");
        intent.putExtra("co.drasalix.snapask.service.PubnubIntentService.BUNDLE_CHANNEL_NAME", PubnubIntentService.getChannelName(questionId));
        intent.putExtra("co.drasalix.snapask.service.PubnubIntentService.BUNDLE_PUBNUB_MESSAGE", GsonUtil.getInstance().toJson(pubnubMessage));

        context.startService(intent);
    }

    /**
     * Only a real change updates the icon. Typing a second character keeps INPUT_TEXT and does
     * nothing here.
     */
    private void setInputMethod(int method) {
        if (mInputMethod != method) {
            mInputMethod = method;
            L.D(TAG, "set input method to " + method);
            if (method == INPUT_VOICE) {
                fab.setImageResource(R.drawable.mic_w1);
            } else {
                fab.setImageResource(R.drawable.send_arrow);

            }
        }
    }

    /**
     * The order matters here. Extras are read before Postman and the URIs are built, because both
     * capture mQuestionId. The content observer is only created at the end, and onResume registers
     * it later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_room);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mQuestionId = bundle.getInt(BUNDLE_QUESTION_ID, -1);
            mEmail = bundle.getString(BUNDLE_EMAIL, null);
            mAuthToken = bundle.getString(BUNDLE_TOKEN, null);
            mUserId = bundle.getInt(BUNDLE_ID, -1);
            // Missing flags default to true, so a launch with only a question id is treated as an
            // archived room seen by a student.
            mIsArchive = bundle.getBoolean(BUNDLE_IS_ARCHIVE, true);
            mIsStudent = bundle.getBoolean(BUNDLE_IS_STUDENT, true);
            mTutorId = bundle.getInt(BUNDLE_TUTOR_ID, -1);
            mTutorName = bundle.getString(BUNDLE_TUTOR_NAME, null);
            mTutorImage = bundle.getString(BUNDLE_TUTOR_IMAGE, null);
            mSchoolName = bundle.getString(BUNDLE_SCHOOL_NAME, null);
            mRating = bundle.getString(BUNDLE_RATING, null);
        }

        // Postman copies these values now, so later changes to mTutorId or other fields never
        // reach the upload requests.
        mPostman = new Postman(mEmail, mAuthToken, mUserId, mQuestionId);
        mMessagesUri = CoreContentProvider.createUriForQuestionMessages(mQuestionId);
        mQuestionUri = CoreContentProvider.createUriForAQuestion(mQuestionId);

        // The built-in title and subtitle are cleared so only the toolbar's own TextViews show
        // text. onQuestionStatusChange fills those in.
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setSubtitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTitleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mSubTitleView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        toolbar.findViewById(R.id.toolbar_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTitleBarClicked();
            }
        });
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // This listener forwards each touch to the listener for the current input mode and returns
        // whether that listener consumed it. Any other mode value returns false.
        fab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;

                if (mInputMethod == INPUT_VOICE) {
                    consumed = mVoiceTouchListener.onTouch(v, event);
                } else if (mInputMethod == INPUT_TEXT) {
                    consumed = mTextTouchListener.onTouch(v, event);
                }
                return consumed;
            }
        });
        Context context = getApplicationContext();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter gets the signed-in user's id from PrefManager, not the id passed in the
        // extras.
        mAdapter = new ConversationAdapter(PrefManager.getId(context));
        mRecyclerView.setAdapter(mAdapter);

        // Starting the loaders here means onLoadFinished can set the title and react to the status
        // before onResume restarts the question loader.
        reload();
        setupChatBox();

        loadMessageHistoryInBackground();

        mCropImageHelper = new UIUtils.CropImageHelper();
        mSafeHandler = new SafeHandler<>(this);
        // ContentObserver delivers onChange through mSafeHandler, so the adapter and views are
        // touched on that handler's thread.
        mContentObserver = new ContentObserver(mSafeHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (uri.equals(mMessagesUri)) {
                    // The count is taken before notifyDataSetChanged, so it is the old count. With
                    // 10 rows and row 9 fully visible, 9 + 1 == 10, and the list scrolls to
                    // position 10, the first appended row.
                    final int totalItem = mAdapter.getItemCount();
                    if (totalItem > 0) {
                        int pos = mLayoutManager.findLastCompletelyVisibleItemPosition();
                        // only follow new messages when the last one was already fully visible
                        if (pos + 1 == totalItem) {
                            mRecyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mRecyclerView.scrollToPosition(totalItem);
                                }
                            }, 100);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                } else if (uri.equals(mQuestionUri)) {
                    L.D(TAG, "onChange() question uri changed");
                    // The question row is queried right away on this thread rather than through
                    // the loader. The json and status columns are read before the cursor is
                    // closed.
                    Cursor cur = getContentResolver().query(mQuestionUri, null, null, null, null);
                    Question question = null;
                    String status = null;
                    if (cur != null && cur.moveToFirst()) {
                        String jsonQuestion = cur.getString(cur.getColumnIndex("json"));
                        question = GsonUtil.getInstance().fromJson(jsonQuestion, Question.class);
                        status = cur.getString(cur.getColumnIndex("status"));
                        if (!cur.isClosed()) {
                            cur.close();
                        }
                        L.D(TAG, String.format("onLoadFinish() question id[%d] status[%s]", mQuestionId, status));

                        // Uses the same handling as onLoadFinished, so a status saved anywhere in
                        // the app is applied while the screen is resumed.
                        onQuestionStatusChange(question, status);
                    } else if (cur != null) {
                        cur.close();
                    }

                }
            }
        };
    }

    /**
     * The title is filled only while it is empty, so it is set once. The status switch is skipped
     * for archived rooms.
     */
    private void onQuestionStatusChange(Question question, String status) {
        mQuestion = question;
        Bundle extras = getIntent().getExtras();
        if (TextUtils.isEmpty(mTitleView.getText())) {
            if (mIsStudent) {
                // The subtitle uses the school from the launch extras, not the question. A literal
                // "null" string counts as no school and hides the subtitle.
                String schoolName = extras.getString(BUNDLE_SCHOOL_NAME, null);
                User tutor = question.getAnsweredBy();
                if (tutor != null) {
                    mTitleView.setText(tutor.getUsername());
                    if (schoolName != null && !schoolName.equals("null")) {
                        mSubTitleView.setText(schoolName);
                        mSubTitleView.setVisibility(View.VISIBLE);
                    } else {
                        mSubTitleView.setVisibility(View.GONE);
                    }
                    // An id passed in the extras takes priority; the question's tutor id is used
                    // only while none is known.
                    if (mTutorId == -1) {
                        mTutorId = tutor.getId();
                        L.D(TAG, "set tutor id from question to " + mTutorId);
                    }
                }
            } else {
                User student = question.getAskedBy();
                if (student != null) {
                    mTitleView.setText(student.getUsername());
                    mSubTitleView.setText(null);
                    mSubTitleView.setVisibility(View.GONE);
                }
            }
        }

        if (mIsArchive) {
            L.D(TAG, "question is archived, no need to show stauts change actions");
        } else {
            switch (status) {
                case "Open":
                    break;
                case "CustomWaitingForTutor":
                    L.D(TAG, "waiting for tutor");
                    break;
                // The tutor-arrived dialog is shown only if no fragment with its tag exists. The
                // status is then saved back as "Open", and when that change comes back it falls
                // into the empty "Open" case, so the dialog does not reopen.
                case "CustomTutorArrived":
                    if (mIsStudent) {
                        String fragmentTag = TutorIsHereDialogFragment.class.getSimpleName();
                        if (getSupportFragmentManager().findFragmentByTag(fragmentTag) == null) {
                            TutorIsHereDialogFragment f = TutorIsHereDialogFragment.newInstance(question.getAnsweredBy().getUsername(), mTutorImage, question.getSchool(), question.getRating());
                            FragmentManager fm = getSupportFragmentManager();
                            f.show(fm, fragmentTag);
                        }

                        L.D(TAG, "onQuestionStatusChange() change from STATUS_CUSTOM_TUTOR_ARRIVED to STATUS_OPEN");
                        CoreProviderUtil.Questions.saveQuestion(getContentResolver(), question, "Open");
                    }
                    break;
                case "ReqestFinish":
                    if (mIsStudent) {
                    } else {
                    }
                    break;
                // A student gets a non-cancellable rating dialog, at most one at a time thanks to
                // the tag check. A tutor's screen simply closes.
                case "Finish":
                    if (mIsStudent) {
                        Fragment prev = getSupportFragmentManager().findFragmentByTag(RATING_FRAGMENT_TAG);
                        if (prev == null) {
                            RateTutorDialogFragment f = RateTutorDialogFragment.newInstance(mQuestionId);
                            f.setCancelable(false);
                            f.show(getSupportFragmentManager(), RATING_FRAGMENT_TAG);
                        }
                    } else {
                        L.D(TAG, "tutor finishes");
                        finish();
                    }
                    break;
            }
        }

    }

    private void onTitleBarClicked() {
        autoScrollToTop();
    }

    /**
     * restartLoader throws away any earlier loader with the same id, so both queries are run
     * fresh.
     */
    private void reload() {
        getLoaderManager().restartLoader(LOAD_MESSAGES, null, this);
        getLoaderManager().restartLoader(LOAD_QUESTION, null, this);
    }

    /**
     * For archived rooms the input area is hidden and no listeners are installed, so
     * mVoiceTouchListener stays null.
     */
    private void setupChatBox() {
        chatbox = (EmojiconEditText) findViewById(R.id.conversation_textarea);
        chatarea = (RelativeLayout) findViewById(R.id.chatbox_frame);

        if (mIsArchive) {
            chatarea.setVisibility(View.GONE);
        } else {

            // Tapping the text box closes the emoji panel and asks for the soft keyboard.
            chatbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setEmojiconKeyboardVisible(false);
                }
            });

            inputSection = (RelativeLayout) findViewById(R.id.conversation_chatbox_layer);
            emojiconsLayout = (LinearLayout) findViewById(R.id.lin);
            emojiIcon = (ImageView) findViewById(R.id.tex_emoji_icon);
            // This toggles on emotiflag, which setEmojiconKeyboardVisible keeps in step with the
            // panel's visibility.
            emojiIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!emotiflag)
                        setEmojiconKeyboardVisible(true);
                    else {
                        setEmojiconKeyboardVisible(false);
                    }


                }
            }

            );
            chatbox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    CharSequence chatCharSequence = chatbox.getText();
                    boolean isEmpty = TextUtils.isEmpty(chatCharSequence);
                    // An empty box selects voice and any text selects send. Deleting the last
                    // character, or clearing the box after a send, brings the microphone back.
                    setInputMethod(isEmpty ? INPUT_VOICE : INPUT_TEXT);

                }
            });

            photoUploadButton = (ImageButton) findViewById(R.id.conversation_upload);
            photoUploadButton.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View v) {
                                                         // The choices are read from resources only on the
                                                         // first tap and reused after that. onClick below
                                                         // handles item 0 by opening the camera and item 1 by
                                                         // opening the image picker.
                                                         if (mItemList == null) {
                                                             String[] itemsArray = getResources().getStringArray(R.array.take_photo_dialog_items);
                                                             mItemList = new ArrayList<String>(Arrays.asList(itemsArray));
                                                         }
                                                         PickImageDialogFragment f = PickImageDialogFragment.newInstance(mItemList);
                                                         f.show(getSupportFragmentManager(), "dialog");
                                                     }
                                                 }
            );

            // Holding the button records, and lifting it sends or discards the recording. The
            // timer and label views are looked up once, when this listener is created.
            mVoiceTouchListener = new View.OnTouchListener() {
                final Chronometer recordingTimer = (Chronometer) findViewById(R.id.chronometer);
                float x = 0;
                float y = 0;
                TextView recordingText = (TextView) findViewById(R.id.recording_text);

                                          @Override
                                          public boolean onTouch(View v, MotionEvent event) {

                                              boolean consumed = false;
                                              switch (event.getAction()) {
                                                  case MotionEvent.ACTION_DOWN:

                                                      // The scale animations start at once. The visibility
                                                      // swap below is posted 100 ms later, after they are
                                                      // running.
                                                      ScaleDownToZeroAnimation(getApplicationContext(), chatbox);
                                                      RecordingScaleUpAnimation(getApplicationContext(), fab);
                                                      ScaleUpfromZeroAnimation(getApplicationContext(), recordingText);

                                                      final Handler handler = new Handler();
                                                      handler.postDelayed(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              recordingTimer.setVisibility(View.VISIBLE);
                                                              // The chronometer's base is taken when the delayed
                                                              // task runs, so the time it shows begins about 100
                                                              // ms after the press.
                                                              recordingTimer.setBase(SystemClock.elapsedRealtime());
                                                              recordingTimer.start();
                                                              recordingText.setText(getResources().getString(R.string.conversation_cancel_recording_label));
                                                              chatbox.setVisibility(View.INVISIBLE);
                                                              recordingText.setVisibility(View.VISIBLE);
                                                              photoUploadButton.setVisibility(View.INVISIBLE);
                                                              emojiIcon.setVisibility(View.INVISIBLE);
                                                          }
                                                      }, 100);

                                                      x = event.getX();
                                                      y = event.getY();
                                                      animation = true;
                                                      // startTime is set before the recorder starts. The
                                                      // one-second check on release and the upload file
                                                      // name both depend on it.
                                                      startTime = System.currentTimeMillis();

                                                      // A fresh recorder is made on each press. The calls
                                                      // follow MediaRecorder's required order: source,
                                                      // then format, then encoder, then output file, then
                                                      // prepare, then start. If prepare or start fails,
                                                      // the recorder is freed at once, so release sends
                                                      // nothing.
                                                      myAudioRecorder = new MediaRecorder();
                                                      myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                                      myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                                      myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                                                      // Every press records to the same fixed path, which
                                                      // sendAudioMessage renames before uploading.
                                                      myAudioRecorder.setOutputFile(RECORDING_OUTPUT_PATH);
                                                      try {
                                                          Log.d("pressed and held", "line 43");
                                                          myAudioRecorder.prepare();
                                                          myAudioRecorder.start();

                                                      } catch (IllegalStateException e) {
                                                              e.printStackTrace();
                                                              myAudioRecorder.release();
                                                              myAudioRecorder = null;
                                                      } catch (IOException e) {
                                                              e.printStackTrace();
                                                              myAudioRecorder.release();
                                                              myAudioRecorder = null;
                                                      }

                                                      consumed = true;
                                                      break;
                                                  case MotionEvent.ACTION_CANCEL:
                                                  case MotionEvent.ACTION_UP:
                                                      recordingTime =(String) recordingTimer.getText();
                                                      recordingTimer.stop();
                                                      RecordingScaleDownAnimation(getApplicationContext(), fab);
                                                      ScaleUpfromZeroAnimation(getApplicationContext(), chatbox);
                                                      ScaleDownToZeroAnimation(getApplicationContext(), recordingText);

                                                      Handler handler_stop = new Handler();
                                                      handler_stop.postDelayed(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              recordingTimer.setVisibility(View.INVISIBLE);

                                                              chatbox.setVisibility(View.VISIBLE);
                                                              photoUploadButton.setVisibility(View.VISIBLE);
                                                              emojiIcon.setVisibility(View.VISIBLE);
                                                              recordingText.setVisibility(View.INVISIBLE);
                                                          }
                                                      }, 100);

                                                      // The coordinates are relative to the button, so y
                                                      // is negative when the finger is lifted above its
                                                      // top edge.
                                                      x = event.getX();
                                                      y = event.getY();

                                                      // released above the button, or the press cancelled: discard the recording
                                                      if (y < 0 || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                                          if (myAudioRecorder != null) {

                                                              try{
                                                                  // MediaRecorder.stop throws a RuntimeException when
                                                                  // no valid audio was captured, for example after a
                                                                  // very short press. Catching it lets release still
                                                                  // run.
                                                                  myAudioRecorder.stop();
                                                              }catch(RuntimeException stopException) {
                                                              }

                                                              myAudioRecorder.release();
                                                              myAudioRecorder = null;



                                                          }
                                                      } else {
                                                          if (myAudioRecorder != null) {
                                                              endTime = System.currentTimeMillis();
                                                              Log.d("released", "line 61");
                                                              try{
                                                                  myAudioRecorder.stop();
                                                              }catch(RuntimeException stopException) {
                                                              }

                                                              myAudioRecorder.release();
                                                              myAudioRecorder = null;
                                                              // The length is sent in milliseconds as a plain
                                                              // number string. A press from 5000 to 7500 ms gives
                                                              // "2500".
                                                              Long timeDifference=endTime-startTime;
                                                              String difference = timeDifference.toString();

                                                              // Only recordings longer than one second are
                                                              // uploaded. A press of exactly 1000 ms or less is
                                                              // dropped, and the file stays at the fixed path to
                                                              // be overwritten by the next recording.
                                                              if (endTime - startTime > 1000) {
                                                                  Log.d("Time difference", difference);
                                                                  try {
                                                                      if(!RECORDING_OUTPUT_PATH.equals("")) {
                                                                          sendAudioMessage(difference);
                                                                      }
                                                                  } catch (Exception e) {
                                                                      e.printStackTrace();
                                                                  }
                                                              } else if(endTime - startTime < 1000) {
                                                              }
                                                          }
                                                      }
                                                      consumed = true;
                                                      break;
                                                  default:
                                                      Log.d("Defaults executed", "line 75");
                                              }

                                              return consumed;
                                          }
                                      }

            ;
        }
    }

    /**
     * First deletes this question's stored rows with a messageId below zero, then fetches the full
     * history on the task's background thread.
     */
    private void loadMessageHistoryInBackground() {
        new AsyncTask<Void, Void, MessagesList>() {
            @Override
            protected MessagesList doInBackground(Void... params) {

                int n = getContentResolver().delete(mMessagesUri, "questionId =? and messageId < ?",
                        new String[]{String.valueOf(mQuestionId), "0"});
                L.D(TAG, String.format("doInBackground() deleted [%d] rows", n));

                loadMessageHistory();
                return null;
            }

            @Override
            protected void onPostExecute(MessagesList result) {
                if (result != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * Runs on the AsyncTask's background thread because it does blocking network calls. Pages
     * start at 1 and are requested until one comes back with no messages, a null or empty body, an
     * unsuccessful response or an IOException.
     */
    private void loadMessageHistory() {

        // The same map is reused for every page, and only the page value changes between requests.
        Map<String, String> params = new HashMap<>();
        params.put("email", mEmail);
        params.put("auth_token", mAuthToken);
        params.put("question_id", String.valueOf(mQuestionId));
        int page = 1;
        List<Message> messagesList = new ArrayList<>();

        while (true) {
            params.put("page", String.valueOf(page));
            URL url = APIUtil.buildUrl("messages", null);
            try {
                String jsonString = NetUtil.httpPost(url, params);
                L.D(TAG, "response:" + jsonString);
                if (!TextUtils.isEmpty(jsonString)) {
                    Type type = new TypeToken<BaseResponse<MessagesList>>() {
                    }.getType();
                    BaseResponse<MessagesList> baseResponse = GsonUtil.getInstance().fromJson(jsonString, type);
                    if (baseResponse.isSuccess()) {
                        MessagesList data = baseResponse.getData();

                        // An empty page ends the loop. With 20 messages on each of pages 1 and 2
                        // and none on page 3, three requests are made and 40 messages are
                        // collected.
                        if (data.getMessages().size() > 0) {
                            messagesList.addAll(data.getMessages());
                        } else {
                            L.D(TAG, String.format("looped %d pages", page));
                            break;
                        }
                    } else {
                        L.D(TAG, "error:" + baseResponse.getResponse());
                        break;
                    }
                } else {
                    L.D(TAG, "json is null");
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
            page++;
        }

        // Saving happens once, after the loop, even when it stopped on an error. Pages fetched
        // before the failure are still stored, and an empty list is passed through as it is.
        CoreProviderUtil.Messages.saveMessage(getContentResolver(), mQuestionId, messagesList);
    }

    /**
     * Scrolls smoothly to row 0, the oldest message, since the loader sorts by lastUpdate
     * ascending. The scroll is posted 100 ms later.
     */
    private void autoScrollToTop() {
        mAdapter.getItemCount();
        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.smoothScrollToPosition(0);
            }
        }, 100);
    }


    /**
     * The fixed recording file is renamed on the calling thread before the upload thread starts.
     * This gives the next press a free path; for example, a startTime of 5000 gives "5000.m4a" in
     * the same folder.
     */
    private void sendAudioMessage(final String audioLength) {
        L.D(TAG, "sending audio file to http");
        final File recording = new File(new File(RECORDING_OUTPUT_PATH).getParentFile(), startTime + ".m4a");
        new File(RECORDING_OUTPUT_PATH).renameTo(recording);
            Thread mThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    Context context = getApplicationContext();
                    try {
                        // This is a blocking HTTP call, which is why it runs on its own Thread
                        // rather than the UI thread.
                        String response = mPostman.sendAudioMessage(recording.getPath(),audioLength );
                        L.D(TAG, "sendAudioMessage response:" + response);

                        Type type = new TypeToken<BaseResponse<Message>>() {
                        }.getType();
                        BaseResponse<Message> baseResponse = GsonUtil.getInstance().fromJson(response, type);
                        if (baseResponse.isSuccess()) {
                            Message msg = baseResponse.getData();
                            // Only a successful response is republished: the server's stored
                            // Message, with no school or rating.
                            sendMessageToPubnubChannel(context, msg, mQuestionId);
                        } else {
                            L.D(TAG, "sendAudioMessage error:" + baseResponse.getResponse());
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The renamed file is deleted once the try block ends, whether the post
                    // succeeded or threw IOException.
                    recording.delete();

                }
            };
            mThread.start();
        }

    /**
     * The path is the crop helper's temp file from onActivityResult. It is not deleted here.
     */
    private void sendImageMessage(final String path) {
        L.D(TAG, "sending image file to http");

        Thread mThread = new Thread() {
            @Override
            public void run() {
                super.run();

                Context context = getApplicationContext();
                try {
                    String response = mPostman.sendImageMessage(path);
                    L.D(TAG, "sendImageMessage response:" + response);

                    Type type = new TypeToken<BaseResponse<Message>>() {
                    }.getType();
                    BaseResponse<Message> baseResponse = GsonUtil.getInstance().fromJson(response, type);
                    if (baseResponse.isSuccess()) {
                        Message msg = baseResponse.getData();
                        sendMessageToPubnubChannel(context, msg, mQuestionId);
                    } else {
                        L.D(TAG, "sendImageMessage error:" + baseResponse.getResponse());
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        mThread.start();
    }


    /**
     * The text is captured as a final String so the worker thread never reads the chat box. The
     * same post-then-publish steps as the other senders follow.
     */
    private void sendTextMessage(final String input) {
        L.D(TAG, "sending text message to http");

        Thread mThread = new Thread() {
            @Override
            public void run() {
                super.run();
                Context context = getApplicationContext();
                try {
                    String response = mPostman.sendTextMessage(input);
                    L.D(TAG, "sendTextMessage response:" + response);

                    Type type = new TypeToken<BaseResponse<Message>>() {
                    }.getType();
                    BaseResponse<Message> baseResponse = GsonUtil.getInstance().fromJson(response, type);
                    if (baseResponse.isSuccess()) {
                        Message msg = baseResponse.getData();
                        sendMessageToPubnubChannel(context, msg, mQuestionId);
                    } else {
                        L.D(TAG, "sendTextMessage error:" + baseResponse.getResponse());
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        mThread.start();
    }

    /**
     * Runs after a student confirms finishing. It posts a fixed text message and publishes it,
     * then publishes a request-finish event built from the sender's id and email as the server
     * returned them.
     */
    private void sendRequestFinishMessage() {
        L.D(TAG, "sending text message to http");

        Thread mThread = new Thread() {
            @Override
            public void run() {
                super.run();
                Context context = getApplicationContext();
                try {
                    String response = mPostman.sendTextMessage("Request to finish this question.");
                    L.D(TAG, "sendTextMessage response:" + response);

                    Type type = new TypeToken<BaseResponse<Message>>() {
                    }.getType();
                    BaseResponse<Message> baseResponse = GsonUtil.getInstance().fromJson(response, type);
                    if (baseResponse.isSuccess()) {
                        Message msg = baseResponse.getData();
                        sendMessageToPubnubChannel(context, msg, mQuestionId);

                        // These values come from the message's user object: its id and its email.
                        String school_id = String.valueOf(msg.getUser().getId());
                        String school_name = msg.getUser().getEmail();
                        String need_reply = "";
                        PubnubMessage pubnubMessage =
                                PubnubMessage.factoryRequestFinish( school_id, school_name, need_reply);
                        sendMessageToPubnubChannel(context, pubnubMessage, mQuestionId);

                    } else {
                        L.D(TAG, "sendTextMessage error:" + baseResponse.getResponse());
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        mThread.start();
    }

    /**
     * Runs when the finish-question ticket succeeds. It posts a fixed text, publishes it, and then
     * publishes a finish event made by factoryFinish from the sender's id and email.
     */
    private void sendFinishMessage() {
        L.D(TAG, "sending text message to http");

        Thread mThread = new Thread() {
            @Override
            public void run() {
                super.run();
                Context context = getApplicationContext();
                try {
                    String response = mPostman.sendTextMessage("This question is marked as finished");
                    L.D(TAG, "sendTextMessage response:" + response);

                    Type type = new TypeToken<BaseResponse<Message>>() {
                    }.getType();
                    BaseResponse<Message> baseResponse = GsonUtil.getInstance().fromJson(response, type);
                    if (baseResponse.isSuccess()) {
                        Message msg = baseResponse.getData();
                        sendMessageToPubnubChannel(context, msg, mQuestionId);

                        String school_id = String.valueOf(msg.getUser().getId());
                        String school_name = msg.getUser().getEmail();
                        String need_reply = "";
                        PubnubMessage pubnubMessage =
                                PubnubMessage.factoryFinish( school_id, school_name, need_reply);
                        sendMessageToPubnubChannel(context, pubnubMessage, mQuestionId);
                    } else {
                        L.D(TAG, "sendTextMessage error:" + baseResponse.getResponse());
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        mThread.start();
    }

    /**
     * The content observer is registered only for the exact message and question URIs
     * (notifyForDescendants is false), so it sees only those two.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        if (mContentObserver != null) {
            getContentResolver().registerContentObserver(mMessagesUri, false, mContentObserver);
            getContentResolver().registerContentObserver(mQuestionUri, false, mContentObserver);
        }
        // A request still pending from before the pause gets its observer rebuilt.
        // checkForStatusChange is then called at once, because no observer was registered while
        // the screen was paused.
        if (mRateRequestId != -1L) {
            initRateLoadingObserver(mRateRequestId);
            mRateLoadingObserver.checkForStatusChange();
        }
        if (mFinishQuestionRequestId != -1L) {
            initFinishQuestionLoadingObserver(mFinishQuestionRequestId);
            mFinishQuestionLoadingObserver.checkForStatusChange();
        }

        // Restarting the question loader applies the current status on every return, for example
        // after the camera or crop activity closes.
        getLoaderManager().restartLoader(LOAD_QUESTION, null, this);
        Intent intent = new Intent(getApplicationContext(), PubnubIntentService.class);
        intent.setAction("co.drasalix.snapask.service.PubnubIntentService.ACTION_SUBSCRIBE");
        intent.putExtra("co.drasalix.snapask.service.PubnubIntentService.BUNDLE_CHANNEL_NAME", roomNamePrefix + mQuestionId);
        startService(intent);

    }

    @Override
    protected void onPause() {
        // The observers are removed before super.onPause. The ticket ids are kept so onResume can
        // reattach to unfinished requests.
        if (mContentObserver != null) {
            getContentResolver().unregisterContentObserver(mContentObserver);
        }
        mIsResumed = false;
        unregisterRatingObserverForChange();
        unregisterFinishQuestionObserverForChange();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Archived rooms get no menu items, but returning true still lets the menu display.
        if (!mIsArchive) {
            if (mIsStudent) {
                getMenuInflater().inflate(R.menu.main, menu);
            } else {
                getMenuInflater().inflate(R.menu.main_tutor, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Context context = getApplicationContext();
        int id = PrefManager.getId(context);
        SharedPreferences preference = PrefManager.getAppPreference(context);
        String userName = preference.getString("username", null);
        String email = PrefManager.getEmail(context);
        UIUtils.getCurrentTimestamp();

        User user = new User();
        user.setId(id);
        user.setUsername(userName);
        user.setEmail(email);


        boolean consumed = false;
        switch (item.getItemId()) {
            // "done" leaves consumed false, so after the back handling runs the item is also
            // passed to super.
            case R.id.done:
                onBackPressed();
                break;
            case android.R.id.home:
                // Up navigation goes through onBackPressed, so it gets the same finish
                // confirmation as the back key.
                onBackPressed();
                consumed = true;
                break;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOAD_MESSAGES:
                Uri uri = mMessagesUri;
                String[] projection = null;
                String selection = null;
                String[] selectionArgs = null;
                // Sorting by lastUpdate ascending puts the oldest message at position 0 and the
                // newest at the end of the list. An unknown loader id returns null.
                String sortOrder = "lastUpdate asc";
                loader = new CursorLoader(getApplicationContext(), uri, projection, selection, selectionArgs, sortOrder);
                break;
            case LOAD_QUESTION:
                loader = new CursorLoader(getApplicationContext(), mQuestionUri, null, null, null, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOAD_MESSAGES:
                // swapCursor hands the new cursor to the adapter. onLoaderReset passes null here
                // when the loader goes away.
                mAdapter.swapCursor(data);
                break;
            case LOAD_QUESTION:
                // An empty cursor means the question row is not stored yet, so nothing changes
                // until a later load or content change.
                if (data != null && data.moveToFirst()) {
                    String jsonQuestion = data.getString(data.getColumnIndex("json"));
                    Question question = GsonUtil.getInstance().fromJson(jsonQuestion, Question.class);
                    String status = data.getString(data.getColumnIndex("status"));

                    L.D(TAG, String.format("onLoadFinish() question id[%d] status[%s]", mQuestionId, status));

                    onQuestionStatusChange(question, status);
                }
                break;
        }
    }

    /**
     * This runs for both loaders; only a reset of the messages loader clears the adapter's cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOAD_MESSAGES) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Each helper loads its animation XML again on every call and starts it on the given view.
     */
    private void RecordingScaleUpAnimation(Context context, View scaleView) {

        Animation myAnimation = AnimationUtils.loadAnimation(context, R.anim.recording_scale_anim);
        scaleView.startAnimation(myAnimation);

    }

    private void RecordingScaleDownAnimation(Context context, View dstView) {

        Animation myAnimation = AnimationUtils.loadAnimation(context, R.anim.recording_reverse_scale_anim);
        dstView.startAnimation(myAnimation);
    }

    private void ScaleUpfromZeroAnimation(Context context, View scaleView) {

        Animation myAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_up_from_zero_anim);
        scaleView.startAnimation(myAnimation);

    }

    private void ScaleDownToZeroAnimation(Context context, View scaleView){

        Animation myAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_down_to_zero_anim);
        scaleView.startAnimation(myAnimation);

    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Backspace is simulated with a single DEL key-down sent to the chat box, so it deletes as
        // a key press would.
        chatbox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // The emoji is appended at the end of the text, not at the cursor position.
        chatbox.append(emojicon.getEmoji());
    }

    /**
     * Showing the emoji panel hides the soft keyboard, and hiding the panel asks for the keyboard,
     * so only one of them is open at a time.
     */
    public void setEmojiconKeyboardVisible(boolean isVisible) {
        emotiflag = isVisible;
        if (isVisible) {
            emojiconsLayout.setVisibility(View.VISIBLE);
            emojiIcon.setImageResource(R.drawable.keyboard3);
            InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(chatbox.getWindowToken(), 0);
            emotiflag = true;

        } else {
            emojiconsLayout.setVisibility(View.GONE);
            emojiIcon.setImageResource(R.drawable.emoji_icon);
            InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mgr.showSoftInput(chatbox, InputMethodManager.SHOW_IMPLICIT);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "OnActivityResult called");
        // A picked image goes on to cropping. Any non-OK result, such as a cancel, falls through
        // to super and sends nothing.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            mCropImageHelper.startCropImage(this,uri, REQUEST_CODE_CROP_PICTURE);

        } else if (requestCode == REQUEST_CODE_CROP_PICTURE && resultCode == RESULT_OK) {
            L.D(TAG, String.format("cropped image at [%s]", mCropImageHelper.getTempFile()));
            L.D(TAG, "send image " + mCropImageHelper.getTempFile());
            // A crop result sends the helper's temp file, which onClick set before the camera or
            // picker was launched.
            sendImageMessage(mCropImageHelper.getTempFile().getAbsolutePath());
        } else if (requestCode == REQUEST_CODE_TAKE_PICTURE && resultCode == RESULT_OK) {
            L.D(TAG, String.format("taken image at [%s]", mCropImageHelper.getTempFile()));
            // The camera wrote its photo into the temp file given as EXTRA_OUTPUT, and that file
            // is now cropped.
            mCropImageHelper.startCropImage(this, Uri.fromFile(mCropImageHelper.getTempFile()), REQUEST_CODE_CROP_PICTURE);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * One listener serves two dialogs. BUTTON_POSITIVE comes from the confirmation dialog, and 0
     * and 1 are list positions from the image-source dialog. The dialog is dismissed first in
     * every case.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int item) {
        dialogInterface.dismiss();
        Context context = getApplicationContext();
        switch (item) {
            case DialogInterface.BUTTON_POSITIVE:
                // The confirmation fragment is looked up by tag to learn whether a student or a
                // tutor confirmed.
                Fragment prev = getSupportFragmentManager().findFragmentByTag(CONFIRM_TAG);
                if (prev != null && prev instanceof ConfirmationDialogFragment) {
                    int requestCode = ((ConfirmationDialogFragment) prev).getRequestCode();
                    switch (requestCode) {
                        case REQUEST_CODE_STUDENT_FINISH:
                            sendRequestFinishMessage();

                            break;
                        case REQUEST_CODE_TUTOR_FINISH:
                            // The old observer is dropped, a new ticket is taken, and its observer
                            // is registered before the service starts. This way an early result
                            // for the new ticket is not missed.
                            unregisterFinishQuestionObserverForChange();
                            mFinishQuestionRequestId = NetRequestIntentService.ticket(getContentResolver(), "finish-question");
                            initFinishQuestionLoadingObserver(mFinishQuestionRequestId);
                            int serverPort = PrefManager.getServPort(context);
                            Intent intent = ActivateIntentService.generateIntentForFinishQuestion(context, mFinishQuestionRequestId, serverPort, mEmail, mAuthToken, mQuestionId);
                            startService(intent);


                            break;
                    }
                }
                break;
            case 0: {
                // The temp file is stored on the crop helper so the TAKE_PICTURE branch of
                // onActivityResult can find the photo after the camera closes.
                File imageFile = ActivateUploadDocFragment.getTempFile();

                mCropImageHelper.setTempFile(imageFile);

                Uri imageUri = Uri.fromFile(imageFile);
                Intent intent = (new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);


            }
            break;

            case 1: {
                // The temp file is set here too, so the crop and send steps after a gallery pick
                // use the same file.
                File imageFile = ActivateUploadDocFragment.getTempFile();

                mCropImageHelper.setTempFile(imageFile);

                mCropImageHelper.startPickImage(this, "Select picture", REQUEST_CODE_PICK_IMAGE);

            }
            break;
        }
    }

    @Override
    public void handleMessage(android.os.Message msg) {
        L.D(TAG, "handleMessage()");
        NetRequestModel requestModel = (NetRequestModel) msg.obj;
        switch (msg.what) {
            case CODE_RATE_SUCCESS:
                boolean isSuccessful = false;
                // The ticket is cleared first, so onResume will not reattach to a request that has
                // finished.
                mRateRequestId = -1L;
                if (requestModel != null && requestModel.getError() == null) {
                    String result = requestModel.getResult();
                    L.D(TAG, "handle result:" + result);
                    try {
                        // The result is a JSON array whose first object holds a "result" string,
                        // which is itself JSON. For example, [{"result":"{...}"}] gives the inner
                        // text that is parsed as BaseResponse<RateResult>.
                        JSONArray array = new JSONArray(result);
                        if (array != null) {
                            JSONObject rateResponse = array.getJSONObject(0);
                            String resultString = rateResponse.getString("result");

                            Type type = new TypeToken<BaseResponse<RateResult>>() {
                            }.getType();
                            BaseResponse<RateResult> baseResponse = GsonUtil.getInstance().fromJson(resultString, type);
                            if (baseResponse != null && baseResponse.isSuccess()) {
                                isSuccessful = true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The rating dialog is dismissed whether or not the rating succeeded. Only success
                // marks the question and closes the screen.
                dismissRateDialog();
                if (isSuccessful) {
                    L.D(TAG, "finish() after rating tutor");
                    L.D(TAG, "handleMessage() change from '' to STATUS_CUSTOM_RATED_TUTOR");

                    // This saves mQuestion, the last question seen by onQuestionStatusChange, with
                    // status "CustomRatedTutor".
                    CoreProviderUtil.Questions.saveQuestion(getContentResolver(), mQuestion, "CustomRatedTutor");
                    finish();
                }
                break;
            case CODE_RATE_ERROR:
                // An error clears the ticket and closes the rating dialog, leaving the question's
                // status as it was.
                mRateRequestId = -1L;
                dismissRateDialog();
                requestModel.getError();


                break;
            case CODE_FINISH_QUESTION_SUCCESS:
                isSuccessful = false;
                mFinishQuestionRequestId = -1L;
                if (requestModel != null && requestModel.getError() == null) {
                    String result = requestModel.getResult();
                    L.D(TAG, "handle result:" + result);
                    try {
                        // The result has the same wrapped shape as the rating result, but the
                        // inner JSON is parsed as BaseResponse<Question>.
                        JSONArray array = new JSONArray(result);
                        if (array != null) {
                            JSONObject rateResponse = array.getJSONObject(0);
                            String resultString = rateResponse.getString("result");

                            Type type = new TypeToken<BaseResponse<Question>>() {
                            }.getType();
                            BaseResponse<Question> baseResponse = GsonUtil.getInstance().fromJson(resultString, type);
                            if (baseResponse != null && baseResponse.isSuccess()) {
                                isSuccessful = true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Only a confirmed finish posts and publishes the finish messages. Nothing is done
                // on failure.
                if (isSuccessful) {
                    sendFinishMessage();
                }
                break;

            case CODE_FINISH_QUESTION_ERROR:
                mFinishQuestionRequestId = -1L;
                requestModel.getError();
                break;
        }
    }

    /**
     * Closes the dialog tagged RATING_FRAGMENT_TAG, if it is present and is a DialogFragment.
     */
    private void dismissRateDialog() {
        Fragment prev = getSupportFragmentManager().findFragmentByTag(RATING_FRAGMENT_TAG);
        if (prev != null && prev instanceof DialogFragment) {
            ((DialogFragment) prev).dismiss();
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
        if (mIsStudent) {
            // The rating is cut down to an int, so 3.5 stars becomes 3.
            int rating = (int) v;
            L.D(TAG, String.format("rated tutor: %d", rating));
            // Each change replaces the pending ticket and its observer, so only the newest
            // rating's result reaches handleMessage.
            unregisterRatingObserverForChange();
            mRateRequestId = NetRequestIntentService.ticket(getContentResolver(), "rate-tutor");
            initRateLoadingObserver(mRateRequestId);
            Context c = getApplicationContext();
            int serverPort = PrefManager.getServPort(c);
            Intent i = ActivateIntentService.generateIntentForRateTutor(c, mRateRequestId, serverPort, mEmail, mAuthToken, mTutorId, mQuestionId, rating);
            startService(i);
        }
    }

    /**
     * Removing the old observer first keeps at most one rating observer registered. setResumable
     * lets the observer check checkIsResumed.
     */
    private void initRateLoadingObserver(long ticket) {
        unregisterRatingObserverForChange();
        Uri uri = NetRequestContentProvider.createUri(ticket);
        L.D(TAG, String.format("init observer for uri[%s]", uri));
        mRateLoadingObserver = new SafeHandlerNetRequestModelContentObserver(mSafeHandler, getContentResolver(), ticket);
        mRateLoadingObserver.setResumable(this);
        mRateLoadingObserver.setCode(CODE_RATE_SUCCESS, CODE_RATE_ERROR);
        getContentResolver().registerContentObserver(uri, false, mRateLoadingObserver);
        L.D(TAG, String.format("obsersve uri[%s]", uri));
    }

    /**
     * Works like initRateLoadingObserver, but for the finish-question ticket and its pair of
     * codes.
     */
    private void initFinishQuestionLoadingObserver(long ticket) {
        unregisterFinishQuestionObserverForChange();
        Uri uri = NetRequestContentProvider.createUri(ticket);
        L.D(TAG, String.format("init observer for uri[%s]", uri));
        mFinishQuestionLoadingObserver = new SafeHandlerNetRequestModelContentObserver(mSafeHandler, getContentResolver(), ticket);
        mFinishQuestionLoadingObserver.setResumable(this);
        mFinishQuestionLoadingObserver.setCode(CODE_FINISH_QUESTION_SUCCESS, CODE_FINISH_QUESTION_ERROR);
        getContentResolver().registerContentObserver(uri, false, mFinishQuestionLoadingObserver);
        L.D(TAG, String.format("observe uri[%s]", uri));
    }

    /**
     * The field is set to null after unregistering, so a second call does nothing.
     */
    private void unregisterRatingObserverForChange() {
        if (mRateLoadingObserver != null) {
            getContentResolver().unregisterContentObserver(mRateLoadingObserver);
            mRateLoadingObserver = null;
        }
    }

    private void unregisterFinishQuestionObserverForChange() {
        if (mFinishQuestionLoadingObserver != null) {
            getContentResolver().unregisterContentObserver(mFinishQuestionLoadingObserver);
            mFinishQuestionLoadingObserver = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Archived rooms, and students with no tutor yet, simply leave. Everyone else gets a
        // confirmation dialog whose title and request code depend on the role, and the activity
        // stays open.
        if (!mIsArchive) {
            if (mIsStudent && mTutorId == -1) {
                super.onBackPressed();
            } else {
                String title = "";
                int requestCode = -1;

                if (mIsStudent) {
                    title = getResources().getString(R.string.finish_question_action);
                    requestCode = REQUEST_CODE_STUDENT_FINISH;
                } else {
                    title = getResources().getString(R.string.finish_action);
                    requestCode = REQUEST_CODE_TUTOR_FINISH;
                }


                ConfirmationDialogFragment f = ConfirmationDialogFragment.newInstance(title);
                f.setRequestCode(requestCode);
                f.show(getSupportFragmentManager(), CONFIRM_TAG);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The ticket observers call this to find out whether the screen is resumed.
     */
    @Override
    public boolean checkIsResumed() {
        return mIsResumed;
    }

    /**
     * A static nested class, so it holds no reference to the activity. Each send builds a
     * browser-compatible multipart form with the credentials and ids, then posts it to one
     * endpoint. All calls block, so callers run them off the main thread.
     */
    public static class Postman {
        /**
         * Every text part is sent as UTF-8 plain text.
         */
        static final ContentType contentType = ContentType.create("text/plain", "UTF-8");
        private MediaPlayer mediaPlayer;

        private final String mEmail;
        private final String mAuthToken;
        private final int mUserId;
        private final int mQuestionId;

        public Postman(String email, String authToken, int userId, int questionId) {
            mEmail = email;
            mAuthToken = authToken;
            mUserId = userId;
            mQuestionId = questionId;
        }

        /**
         * The recording goes in the "audio_record" part. The length string goes in "description",
         * and "mtype" marks the message as Audio.
         */
        public String sendAudioMessage(String path, String audioLength) throws IOException {
            MultipartEntityBuilder build = MultipartEntityBuilder.create();
            build.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            build.addTextBody("email", mEmail, contentType);
            build.addTextBody("auth_token", mAuthToken, contentType);
            build.addTextBody("question_id", String.valueOf(mQuestionId), contentType);
            build.addTextBody("user_id", String.valueOf(mUserId), contentType);

            File file = new File(path);
            FileBody fileBody = new FileBody(file);
            build.addPart("audio_record", fileBody);
            build.addTextBody("description", audioLength, contentType);
            build.addTextBody("mtype", "Audio", contentType);

            return execute(build);
        }




        public String sendImageMessage(String path) throws IOException {
            MultipartEntityBuilder build = MultipartEntityBuilder.create();
            build.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            build.addTextBody("email", mEmail, contentType);
            build.addTextBody("auth_token", mAuthToken, contentType);
            build.addTextBody("question_id", String.valueOf(mQuestionId), contentType);
            build.addTextBody("user_id", String.valueOf(mUserId), contentType);

            ContentType imageType = ContentType.create("image/jpeg");
            // The part's file name is the last path segment, so "/a/b/c.jpg" is sent as "c.jpg"
            // with type image/jpeg.
            String fileName = path.substring(path.lastIndexOf(File.separator) + 1);
            File file = new File(path);
            FileBody fileBody = new FileBody(file, imageType, fileName);
            build.addPart("picture", fileBody);

            build.addTextBody("mtype", "Image", contentType);

            return execute(build);
        }


        /**
         * The text goes in "description" with "mtype" set to Text. Text posts carry no file part.
         */
        public String sendTextMessage(String input) throws IOException {
            MultipartEntityBuilder build = MultipartEntityBuilder.create();
            build.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            build.addTextBody("email", mEmail, contentType);
            build.addTextBody("auth_token", mAuthToken, contentType);
            build.addTextBody("question_id", String.valueOf(mQuestionId), contentType);
            build.addTextBody("user_id", String.valueOf(mUserId), contentType);
            build.addTextBody("description", input, contentType);
            build.addTextBody("mtype", "Text", contentType);

            return execute(build);
        }

        /**
         * A new DefaultHttpClient is created for every call, and the request goes to the base URL
         * plus a fixed path. The response body is decoded as UTF-8 and returned whatever the
         * status code. Network failures reach the caller as IOException.
         */
        public String execute(MultipartEntityBuilder build) throws IOException {
            String action = "/api/v1/messages/add.json";
            String yourServer = APIUtil.getBaseUrl();
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(yourServer + action);
            HttpEntity entity = build.build();
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            String strMessage = EntityUtils.toString(response.getEntity(), "UTF-8");
            return strMessage;

        }

        public String getAudioDuration(Context context, String mediaPath) { // this is the location of the audio recorded

            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(mediaPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            mediaPlayer = MediaPlayer.create(context, Uri.parse(mediaPath));
            int duration = mediaPlayer.getDuration();
            Log.d("mediaPlayer duration:", String.valueOf(duration));
            // The duration in milliseconds is formatted as mm:ss. For 75500 ms, the seconds are 75
            // % 60 = 15 and the minutes are 1, giving "01:15".
            long second = (duration / 1000) % 60;
            long minute = (duration / (1000 * 60)) % 60;
            String time = String.format("%02d:%02d", minute, second);
            mediaPlayer.release();
            return time;
        }
    }
}
