/*
 * Shows a picture picked from the gallery with a description box, submits it as a question, waits
 * for a tutor, and then opens the question room. onCreate reads the launch extras into mostly
 * static fields and displays the image. The proceed button opens a confirm dialog, and its Start
 * button calls submitQuestionInBackground. That method takes a request ticket, watches the
 * matching NetRequestContentProvider row, and starts ActivateIntentService. The observer's outcome
 * reaches handleMessage through mSafeHandler; a success saves the question and starts watching its
 * URI. A tutor seen by that observer or by the cursor loader leads to onTutorArrived. onPause
 * drops the observers, and onResume rebuilds them from mSubmitQuestionRequestId and mQuestionUri.
 */
package co.drasalix.snapask.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.db.NetRequestModel;
import co.drasalix.snapask.dialog.ExpertRequstingDialogFragment;
import co.drasalix.snapask.dialog.OnDialogButtonClickedListener;
import co.drasalix.snapask.dialog.RequestTutorDialogFragment;
import co.drasalix.snapask.http.HttpCancel;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.model.MixpanelModel;
import co.drasalix.snapask.model.api.BaseResponse;
import co.drasalix.snapask.model.conversation.Question;
import co.drasalix.snapask.provider.CoreContentProvider;
import co.drasalix.snapask.provider.NetRequestContentProvider;
import co.drasalix.snapask.service.ActivateIntentService;
import co.drasalix.snapask.service.PubnubIntentService;
import co.drasalix.snapask.utils.CoreProviderUtil;
import co.drasalix.snapask.utils.GsonUtil;
import co.drasalix.snapask.utils.ISafeHandler;
import co.drasalix.snapask.utils.SafeHandler;
import co.drasalix.snapask.utils.SafeHandlerNetRequestModelContentObserver;

import com.google.gson.reflect.TypeToken;
import com.pubnub.api.Pubnub;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;

/**
 * This activity displays the picture picked from the gallery. The user can write a description
 * here and, if satisfied, submit it as a question to an expert.
 */
public class GalleryImageViewActivity extends AppCompatActivity implements
        ISafeHandler, OnDialogButtonClickedListener, SafeHandlerNetRequestModelContentObserver.Resumable, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Both dialogs are shown under this one tag, so findFragmentByTag returns whichever of them is
     * currently showing.
     */
    private static final String DIALOG_TAG = "co.drasalix.snapask.activity.GalleryImageViewActivity.DIALOG_TAG";

    /**
     * Request codes handed to the dialogs; the dialogs pass them back to onDialogButtonClicked,
     * which switches on them.
     */
    private static final int REQUEST_CODE_REQUEST_TUTOR = 1;
    private static final int REQUEST_CODE_EXPERT_REQUESTING = 2;

    /**
     * These become message.what through setCode on the submit observer, and handleMessage switches
     * on them.
     */
    private static final int CODE_SUBMIT_QUESTION_SUCCESS = 1;
    private static final int CODE_SUBMIT_QUESTION_ERROR = 2;

    /**
     * The only value mCurrentRequestType is compared with, in initLoadingObserver and
     * unregisterForChange.
     */
    private static final int REQUEST_TYPE_SUBMIT_QUESTION = 1;

    /**
     * Loader id passed to restartLoader in onResume and to destroyLoader on cancel.
     */
    private static final int LOADER_QUESTION = 1;

    /**
     * Compared with requestCode in onActivityResult to recognise a crop result.
     */
    public final int PIC_CROP = 2;
    EditText qEditText; // description box
    ImageView imageView; // the place that the picture will be displayed
    private Bitmap bitmap; // the picture decoded from the file
    /**
     * Path of the picked image; writeToExternalStorage overwrites this same file with the cropped
     * JPEG.
     */
    private static File file;
    private String filepath; // the filepath passed in the intent
    private String path;
    ImageView proceedButton; // proceed button which shows the request tutor dialog
    /**
     * Read once when the activity object is built; writeToExternalStorage tests this stored value,
     * not the current state.
     */
    String state = Environment.getExternalStorageState(); // the current state of external storage
    //fot pubnub
    String publishKey= "YOUR_PUBNUB_PUBLISH_KEY";
    String subscribeKey= "YOUR_PUBNUB_SUBSCRIBE_KEY";
    String secretKey="YOUR_PUBNUB_SECRET_KEY";
    /**
     * Static fields, so their values stay shared by every instance of this activity in the process
     * until they are set again.
     */
    static Pubnub sendChannel ;
    static int tokenTotal;
    Integer id;
    Context context;
    /**
     * The channel name is this prefix plus the question id, e.g. question 42 gives
     * "Question_room_42".
     */
    static String email, roomNamePrefix = "Question_room_";
    static String token, subId, username;

    private String TAG = GalleryImageViewActivity.class.getSimpleName();
    private SafeHandler mSafeHandler;
    /**
     * Ticket from ActivateIntentService; the submit observer watches the NetRequestContentProvider
     * row for this id; -1 when no submit waits for its result.
     */
    private long mSubmitQuestionRequestId = -1;
    /**
     * Watches the request row for the pending submit; it is null whenever it is not registered.
     */
    SafeHandlerNetRequestModelContentObserver mSubmitQuestionLoadingObserver;
    /**
     * Built by initQuestionObserver; onPause unregisters it and sets it to null.
     */
    private ContentObserver mQuestionContentObserver;
    /**
     * Set only after a successful submit and cleared on cancel; a non-null value tells onResume
     * that a question still waits for a tutor.
     */
    private Uri mQuestionUri;

    /**
     * Chooses which observer unregisterForChange removes. It is 0 until the first submit, so
     * before that both init and unregister do nothing.
     */
    private int mCurrentRequestType;

    /**
     * Reported to the submit observer through checkIsResumed.
     */
    private boolean mIsResumed;

    static final int IMGDATA = 0;

    public static String loc;

    protected Toolbar toolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        context = this;

        Log.d("Gallery", "requestCode is 111");

        Intent i = getIntent();

        // The extra "gallery_key" holds the path of the picked image; it is used for display here
        // and as the upload file on submit.
        filepath = i.getExtras().getString("gallery_key");
        Log.d("Gallery","Filenameis:"+filepath.toString());


        if(getIntent() !=null && getIntent().getExtras()!=null){
            Bundle paramsReceived = getIntent().getExtras();
            token = paramsReceived.getString("token");
            email = PrefManager.getRealEmail(getApplicationContext());
            // getInt returns 0 for a missing key. Concatenating with "" turns the int into text,
            // e.g. 3 becomes "3".
            subId = ""+paramsReceived.getInt("subId");
            id = paramsReceived.getInt("id");
            username = paramsReceived.getString("username");
            tokenTotal = paramsReceived.getInt("tokenTotal");

            Log.d("Gallery","Activity Params: "+subId);
        }

        // file must be set before any crop result arrives, because onActivityResult decodes it and
        // writes over it.
        file = new File(filepath);
        imageView = (ImageView) findViewById(R.id.question_image_view);
        qEditText = (EditText) findViewById(R.id.description_edit_text);
        proceedButton = (ImageView) findViewById(R.id.proceed_button);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This runs only after the findViewById calls above, because it writes into imageView and
        // qEditText.
        readFromExternalStorage(filepath);

        // With inJustDecodeBounds false, the full pixel data is decoded, not just the image size.
        final BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(file.toString(), op);

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProceed();
            }
        });

        Context context = getApplicationContext();
        // The role is -1 when no role is stored; it is converted to a name for the analytics
        // event.
        int role = PrefManager.getAppPreference(context).getInt("role", -1);
        new MixpanelModel.Builder().setRole(ActivateActivity.ActivationModel.roleToString(role)).registerEvent(context,
                R.string.mixpanel_student_ask_question_form_shown);

        // Observers created later post to this handler, so it must exist before any submit or
        // onResume rebuild.
        mSafeHandler = new SafeHandler<GalleryImageViewActivity>(this);
    }
    @Override
    protected void onResume(){
        super.onResume();
        mIsResumed = true;
        // Lets a request status change recorded while paused be picked up on return. The submit
        // observer is dropped in onPause, so it is rebuilt here while a submit waits.
        if (mSubmitQuestionRequestId != -1) {
            initLoadingObserver(mSubmitQuestionRequestId);
            if (mSubmitQuestionLoadingObserver != null) {
                mSubmitQuestionLoadingObserver.checkForStatusChange();
            }
        }

        // restartLoader re-queries the question, so a tutor assigned while paused is still caught
        // in onLoadFinished.
        if (mQuestionUri != null) {
            initQuestionObserver();
            getContentResolver().registerContentObserver(mQuestionUri, false, mQuestionContentObserver);
            getLoaderManager().restartLoader(LOADER_QUESTION, null, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;

        // Only the observer is dropped; mSubmitQuestionRequestId is kept so that onResume can
        // rebuild it.
        unregisterForChange();

        if (mQuestionContentObserver != null) {
            getContentResolver().unregisterContentObserver(mQuestionContentObserver);
            mQuestionContentObserver = null;
        }
    }

    /**
     * This method shows the confirm dialog for requesting a tutor.
     */
    private void onProceed(){
        Log.d("Gallery", "file is: " + file.getAbsolutePath());

        int role = PrefManager.getAppPreference(context).getInt("role", -1);
        new MixpanelModel.Builder().setRole(ActivateActivity.ActivationModel.roleToString(role)).registerEvent(context,
                R.string.mixpanel_camera_activity_proceed_clicked_after_picture);

        // The dialog is not cancelable, so only its Cancel and Start buttons close it, and both
        // are routed through onDialogButtonClicked.
        L.D(TAG, "show confirm dialog");
        RequestTutorDialogFragment f = RequestTutorDialogFragment.newInstance(REQUEST_CODE_REQUEST_TUTOR);
        f.setCancelable(false);
        f.show(getSupportFragmentManager(), DIALOG_TAG);
    }

    /**
     * Shows the waiting dialog that CameraActivity holds statically.
     */
    public void dialogShow() {
        CameraActivity.waitingDialog.show();
    }


    /**
     * Shows a toast if there is no internet connection
     */
    public void openChannel(final Integer qid, final String description, final String imagePath) {
        // Only connectivity is checked here; with no network the user gets a long toast.
        boolean openAvailable = isOnline();
        /*failed to open channel because of no internet*/
        if (!openAvailable) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.no_internet_toast, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.d(GalleryImageViewActivity.class.getSimpleName(), String.format("requestCode[%d] resultCode[%d]", requestCode,
                resultCode));
        Log.d("Gallery", String.format("requestCode[%d] resultCode[%d]", requestCode,
                resultCode));
        // The cropped bitmap is taken from the result intent first; a null means the picture is
        // decoded again from file.
        Bitmap bitmap = PictureCropActivity.getCroppedBitmapFromIntent(data);
        // Check if it was a crop image request
        if (requestCode == PIC_CROP || bitmap == null) {
            if (bitmap == null) {
                final BitmapFactory.Options op = new BitmapFactory.Options();
                op.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(file.toString(), op);
            }

            // loc is the written path, or null when storage is not mounted or the write failed.
            loc = writeToExternalStorage(bitmap);
            Log.d("Gallery", "filepath - " + loc);
            Log.d("Gallery", "onActivityResult called in Gallery");
            if(loc!=null){
                readFromExternalStorage(loc);
            }else{
                Toast.makeText(this, getResources().getString(R.string.gallery_crop_image_fail_cant_write_to_ext_storage_toast), Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e("Gallery", "Error: requestCode not PIC_CROP");
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up/Home finishes the activity; any other item goes to the default handling.
        boolean b = false;
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                finish();
                b = true;
                break;
            default:
                b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    /**
     * This method is to write the input bitmap to the external storage
     * @param  bitmap the input bitmap to be written
     */
    private String writeToExternalStorage(final Bitmap bitmap){
        // Writing needs the external storage to have been mounted when this activity object was
        // created.
        if(Environment.MEDIA_MOUNTED.equals(state)){
            Log.d("Gallery", "Media mounted");
            FileOutputStream fos = null;
            try{
                // Quality 30 on the 0 to 100 JPEG scale gives a much smaller file than full
                // quality. The file is opened, and so emptied, only with a bitmap to write.
                if (bitmap != null) {
                    fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);
                } else{
                    Toast.makeText(this, getResources().getString(R.string.gallery_write_ext_storage_bitmap_is_null_toast), Toast.LENGTH_LONG).show();
                    Log.e("Gallery", "bitmap is null in camera activity");
                    // With no bitmap, the activity ends and the caller is told that nothing was
                    // written.
                    finish();
                    return null;
                }
                // Flush and close before returning the path so that the JPEG is complete on disk
                // when readFromExternalStorage loads it.
                fos.flush();
                fos.close();
                return file.toString();
            }catch(final IOException e){
                e.printStackTrace();
                Log.e("Gallery", "IOException - " + e.toString());
            }catch(final Exception e){
                Log.e("Gallery", "Exception - " + e.toString());
            }finally{
                // Closes the stream on the exception paths; after the normal close above, closing
                // again has no effect.
                try{
                    if (fos != null) fos.close();
                }catch(final IOException e){
                    Log.e("Gallery", "IOException - " + e.toString());
                }
            }
        }else{
            Log.e("Gallery", "No external storage detected");
            Toast.makeText(this, getResources().getString(R.string.gallery_no_ext_storage_toast), Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * This method is to read the file from the external storage and then set it to the image view
     */
    public void readFromExternalStorage(String loc){
        // Every call logs the "added photo" event, once in onCreate and once for each crop result
        // that is written.
        int role = PrefManager.getAppPreference(context).getInt("role", -1);
        new MixpanelModel.Builder().setRole(ActivateActivity.ActivationModel.roleToString(role)).registerEvent(context,
                R.string.mixpanel_ask_question_added_photo);
        // fit() scales the image to the view's measured size and centerInside() keeps its aspect
        // ratio inside it.
        Picasso.with(context).load(new File(loc)).fit().centerInside().into(imageView);
        qEditText.setHintTextColor(getResources().getColor(R.color.secondaryText));  //Change color of hint to light color
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    /**
     * Check if the devices is currently in connection with the internet
     */
    public boolean isOnline() {
        // A null NetworkInfo means there is no active network. A network that is still connecting
        // already counts as online.
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void handleMessage(Message message) {
        L.D(TAG, "handleMessage()");
        // The observer places the NetRequestModel for the ticket's row in message.obj.
        NetRequestModel netRequestModel = (NetRequestModel) message.obj;
        // The submit's result is taken once; onResume does not look for it again.
        mSubmitQuestionRequestId = -1;
        switch (message.what) {
            case CODE_SUBMIT_QUESTION_SUCCESS: {
                L.D(TAG, String.format("netRequestModel[%s]", netRequestModel.toString()));
                // The anonymous TypeToken subclass keeps the generic type BaseResponse<Question>,
                // so Gson can build the nested Question.
                Type responseType = new TypeToken<BaseResponse<Question>>() {
                }.getType();
                BaseResponse<Question> response = GsonUtil.getInstance().fromJson(netRequestModel.getResult(), responseType);
                if (response != null && response.isSuccess()) {
                    Question question = response.getData();
                    L.D(TAG, String.format("question is submitted with id[%d]", question.getId()));
                    // Stored as "CustomWaitingForTutor"; onLoadFinished later acts only once the
                    // stored status reads "CustomTutorArrived".
                    CoreProviderUtil.Questions.saveQuestion(getContentResolver(), question,
                            "CustomWaitingForTutor");

                    // Watching this URI lets a tutor assignment written to the provider trigger
                    // onTutorArrived.
                    mQuestionUri = CoreContentProvider.createUriForAQuestion(question.getId());
                    initQuestionObserver();
                    getContentResolver().registerContentObserver(mQuestionUri, false, mQuestionContentObserver);

                    // Asks PubnubIntentService to subscribe to the room channel for this question.
                    Intent intent = new Intent(getApplicationContext(), PubnubIntentService.class);
                    intent.setAction("co.drasalix.snapask.service.PubnubIntentService.ACTION_SUBSCRIBE");
                    intent.putExtra("co.drasalix.snapask.service.PubnubIntentService.BUNDLE_CHANNEL_NAME", roomNamePrefix + question.getId());
                    startService(intent);
                } else {
                    // A failed response closes the dialog under DIALOG_TAG, which by now is the
                    // expert-requesting one; the failure itself is only logged.
                    DialogFragment f = (DialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
                    if (f != null) {
                        f.dismiss();
                    }

                    L.D(TAG, String.format("submitQuestion error[%s]", netRequestModel.getError()));
                }
                break;
            }
            case CODE_SUBMIT_QUESTION_ERROR: {
                DialogFragment f = (DialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
                if (f != null) {
                    f.dismiss();
                }

                L.D(TAG, String.format("submitQuestion error[%s]", netRequestModel.getError()));
                break;
            }
        }
    }

    private void initQuestionObserver() {
        // Callbacks run through mSafeHandler. A change that loads the question with its tutor set
        // opens the room; a re-save while still waiting (answered_by null) does not.
        mQuestionContentObserver = new ContentObserver(mSafeHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // The observer was registered without descendants, and it also checks for an exact
                // match with the current question URI.
                if (uri.equals(mQuestionUri)) {
                    L.D(TAG, "onChange() question uri changed");
                    L.D(TAG, "onChange() question uri changed");

                    // The question is reloaded from the provider, because the notification carries
                    // no data.
                    Question question = CoreProviderUtil.Questions.load(getContentResolver(), mQuestionUri);

                    if (question != null && question.getAnsweredBy() != null) {
                        L.D(TAG, String.format("onChange() question uri changed to status[%s]", question.getStatus()));
                        onTutorArrived(question);
                    } else {
                        L.D(TAG, "onChange() question uri changed but no tutor yet");
                    }
                }
            }
        };
    }

    @Override
    public void onDialogButtonClicked(int requestCode, int button, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_REQUEST_TUTOR: {
                RequestTutorDialogFragment f = (RequestTutorDialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
                if (f != null) {
                    // Cancel only closes the dialog; Start submits. If the dialog is not
                    // found, the click is ignored.
                    if (button == RequestTutorDialogFragment.BUTTON_CANCEL) {
                        f.dismiss();
                        return;
                    } else if (button == RequestTutorDialogFragment.BUTTON_START) {
                        // The submit starts before the dialog swap. The expert dialog reuses
                        // DIALOG_TAG, so a later failure or cancel can find it.
                        submitQuestionInBackground();
                        f.dismiss();

                        ExpertRequstingDialogFragment expertRequstingDialogFragment =
                                ExpertRequstingDialogFragment.newInstance(REQUEST_CODE_EXPERT_REQUESTING);
                        expertRequstingDialogFragment.show(getSupportFragmentManager(), DIALOG_TAG);
                    }
                }
                break;
            }
            case REQUEST_CODE_EXPERT_REQUESTING: {
                // Any button on the expert-requesting dialog closes it and counts as a cancel.
                DialogFragment f = (DialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
                if (f != null) {
                    f.dismiss();
                }
                // Cancel withdraws the submitted question and stops waiting for its tutor.
                if (mQuestionUri != null) {
                    // The URI must carry a numeric questionId query parameter, which parseInt
                    // below requires.
                    String questionId = mQuestionUri.getQueryParameter("questionId");
                    // The observer, loader and URI are cleared first, so a late tutor arrival no
                    // longer opens the room and onResume does not watch again.
                    getContentResolver().unregisterContentObserver(mQuestionContentObserver);
                    getLoaderManager().destroyLoader(LOADER_QUESTION);
                    mQuestionUri = null;
                    // The local status becomes "Cancel" at once, before the server has answered.
                    CoreProviderUtil.Questions.saveStatus(getContentResolver(), Integer.parseInt(questionId), "Cancel");
                    // The server cancel uses the email and token from the launch extras and is
                    // given the question id.
                    new HttpCancel(email, token) {
                        @Override
                        protected void onPostExecute(String message) {
                            super.onPostExecute(message);
                            // The home list shows the stored question's own status: keep the server's cancelled one.
                            BaseResponse<Question> response = GsonUtil.getInstance().fromJson(message,
                                    new TypeToken<BaseResponse<Question>>() {}.getType());
                            // Only a successful reply overwrites the stored question; otherwise
                            // the local "Cancel" status stays.
                            if (response != null && response.isSuccess()) {
                                CoreProviderUtil.Questions.saveQuestion(getContentResolver(), response.getData(), "Cancel");
                            }
                        }
                    }.execute(questionId);
                }
                break;
            }
        }
    }

    private void submitQuestionInBackground() {
        L.D(TAG, "submitQuestionInBackground()");
        L.D(TAG, String.format("imageFile[%s]", filepath));
        L.D(TAG, String.format("subject[%s]", subId));
        L.D(TAG, String.format("text[%s]", qEditText.getText()));

        // The observer of any earlier submit is removed before a new ticket replaces its id.
        unregisterForChange();

        // The ticket id names the request row that the service updates, and the observer watches
        // that row.
        mSubmitQuestionRequestId = ActivateIntentService.ticket(getContentResolver(), "submit-question");
        // This must be set before initLoadingObserver, which builds an observer only for this
        // request type.
        mCurrentRequestType = REQUEST_TYPE_SUBMIT_QUESTION;
        // The observer is registered before startService, so a fast result cannot be written
        // before anything is watching.
        initLoadingObserver(mSubmitQuestionRequestId);
        int port = PrefManager.getServPort(getApplicationContext());
        Intent intent = ActivateIntentService.generateIntentForSubmitQuestion(
                getApplicationContext(), mSubmitQuestionRequestId, email, token, port,subId, filepath, qEditText.getText().toString());
        startService(intent);
    }

    private void initLoadingObserver(long requestId) {
        // The previous observer is removed first, so at most one submit observer is registered at
        // a time.
        unregisterForChange();
        if(mCurrentRequestType == REQUEST_TYPE_SUBMIT_QUESTION) {
            setupLoadingObserverForSubmitQuestion(requestId);
        }
    }

    private void unregisterForChange() {
        // Only the submit request type has an observer; any other value removes nothing.
        switch (mCurrentRequestType) {
            case REQUEST_TYPE_SUBMIT_QUESTION: {
                if (mSubmitQuestionLoadingObserver != null) {
                    getContentResolver().unregisterContentObserver(mSubmitQuestionLoadingObserver);
                    mSubmitQuestionLoadingObserver = null;
                }
                break;
            }
        }
    }

    public void setupLoadingObserverForSubmitQuestion(long requestId) {
        Uri uri = NetRequestContentProvider.createUri(requestId);
        L.D(TAG, String.format("setupLoadingObserverForSubmitQuestion() init observer for uri[%s]", uri));

        // setCode maps the success and error outcomes to message.what, and setResumable lets the
        // observer ask checkIsResumed.
        mSubmitQuestionLoadingObserver = new SafeHandlerNetRequestModelContentObserver(mSafeHandler, getContentResolver(), requestId);
        mSubmitQuestionLoadingObserver.setCode(CODE_SUBMIT_QUESTION_SUCCESS, CODE_SUBMIT_QUESTION_ERROR);
        mSubmitQuestionLoadingObserver.setResumable(this);

        // Without descendants, only changes to this one request row are delivered.
        getContentResolver().registerContentObserver(uri, false, mSubmitQuestionLoadingObserver);
    }


    @Override
    public boolean checkIsResumed() {
        return mIsResumed;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Queries every column of the current question URI; onResume only restarts this loader
        // when that URI is set.
        return new CursorLoader(getApplicationContext(), mQuestionUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the first row is read, and nothing happens for an empty or null cursor.
        if (cursor != null && cursor.moveToFirst()) {
            String questionStatus = cursor.getString(cursor.getColumnIndex("status"));
            // The room opens only for the exact status text "CustomTutorArrived"; any other status
            // is ignored.
            if(questionStatus != null && questionStatus.equals("CustomTutorArrived")) {
                Question question = CoreProviderUtil.Questions.load(cursor);
                onTutorArrived(question);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Callers pass a question whose answered-by user is set. The tutor id, name and picture are
     * read from it.
     */
    private void onTutorArrived(Question question) {
        int questionId = question.getId();

        String imageOriPath = question.getPictureUrl();
        int tutorId = question.getAnsweredBy().getId();
        String tutorName = question.getAnsweredBy().getUsername();
        // The room opens in archive mode only when the status is exactly "Finish".
        boolean isArchive = question.getStatus().equals("Finish");
        boolean isStudent = true;
        String tutorImg = question.getAnsweredBy().getProfilePicUrl();
        String messages = null;
        String schoolName = question.getSchool();
        String rating = question.getRating();
        String description = question.getDescription();
        Intent i = new Intent(context, QuestionRoomActivity.class);
        Bundle params = new Bundle();
        params.putString("co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_TOKEN", token);
        params.putString("co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_EMAIL", email);
        params.putInt("co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_QUESTION_ID", questionId);
        params.putInt("co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_ID", id);
        params.putString("co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_USERNAME", username);
        params.putString("co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_DESCRIPTION", description);
        params.putString("co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_IMAGE_PATH", imageOriPath);
        params.putString("co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_PRE_MESSAGE", messages);
        params.putInt("co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_TUTOR_ID", tutorId);
        Log.d("ansBy2", "" + tutorId);
        params.putString("co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_TUTOR_NAME", tutorName);
        // The student marker is sent twice, as the int 1 here and as isStudent below.
        params.putInt("co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_STUDENT", 1);
        params.putBoolean("co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_IS_ARCHIVE", isArchive);
        params.putBoolean("co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_IS_STUDENT", isStudent);
        params.putString("co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_SCHOOL_NAME", schoolName);
        params.putString("co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_TUTOR_IMAGE", tutorImg);
        params.putString("co.drasalix.snapask.activity.QuestionRoomActivity.BUNDLE_RATING", rating);
        i.putExtras(params);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        // Finishing removes this form, so going back from the room does not return to it.
        finish();
    }
}
