/*
 * Lets a student photograph a question, crop it, add a description and send it to a tutor.
 * onCreate launches the camera at once with an output file, and onActivityResult decodes that
 * file, recompresses it, starts cropping or shows the result, and wires the proceed button.
 * Proceed runs a chain of dialogs on one Dialog object: a credit prompt, then either a low-credit
 * path to payment or redeem dialogs, or a waiting screen that uploads the question. openChannel
 * listens on a per-question channel, and a message naming a tutor spends one stored credit, closes
 * the waiting dialog and finishes the screen. Many fields are static, so the static dialog methods
 * and every instance share their values.
 */
package co.drasalix.snapask.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.http.HttpCancel;
import co.drasalix.snapask.http.HttpSubmitQuestion;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.http.preMessage;
import co.drasalix.snapask.model.MixpanelModel;
import co.drasalix.snapask.utils.APIUtil;

import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends AppCompatActivity {

    ImageView imageView;
    /**
     * Static, so it refers to the field view of the most recently created instance.
     */
    static EditText qEditText;
    private Bitmap bitmap;
    private File file;
    /**
     * Path of the last written image, or null when writing failed; onActivityResult sets it from
     * writeToExternalStorage.
     */
    public static String loc = null;
    private String path;
    /**
     * Read once when the instance is built, so writeToExternalStorage checks the storage state
     * from construction time, not from the moment of writing.
     */
    String state = Environment.getExternalStorageState();
    ImageView proceedButton;
    /**
     * Request code for the camera launch in onCreate.
     */
    static final int IMGDATA = 0;
    /**
     * Payment page prefix; GettingCuriousDialog appends the question id, e.g. id 57 gives the base
     * URL plus "/credit/package?t=57".
     */
    private static String ONLINE_PAYMENTS_URL = APIUtil.getBaseUrl() + "/credit/package?t=";
    /**
     * Set true once onCreate has started the camera; nothing here resets it.
     */
    static Boolean isFromCameraActivity = false ;
    Intent captureIntent;
    Context context;
    static  Activity cameraActivity;

    protected Toolbar toolbar;
    /**
     * Request code that sends onActivityResult to the display branch even when no cropped bitmap
     * arrives.
     */
    public final int PIC_CROP = 2;


    /**
     * Passed with the two keys below to the Pubnub client built in openChannel.
     */
    String publishKey  = "YOUR_PUBNUB_PUBLISH_KEY";
    String subscribeKey = "YOUR_PUBNUB_SUBSCRIBE_KEY";
    String secretKey = "YOUR_PUBNUB_SECRET_KEY";

    /**
     * Filled from the launch extras in onCreate and kept statically, so an instance started
     * without extras keeps the previous values.
     */
    static String token, email, subId;
    /**
     * Credit count from the extras; TutorConnectDialogue compares it with zero.
     */
    static int tokenTotal;
    /**
     * Zero until openChannel stores a question id; the cancel handler and the payment link read
     * it.
     */
    int questionId;
    Integer id;
    /**
     * Channel names are this prefix plus the question id, e.g. "Question_room_42".
     */
    static String username, roomNamePrefix = "Question_room_";;
    /**
     * Client created in openChannel; the waiting dialog's cancel button unsubscribes through it.
     */
    static Pubnub sendChannel;
    /**
     * Set by ExpertRequestingDialog and cancelled when a tutor message arrives; cancelling it
     * finishes the activity.
     */
    public static Dialog waitingDialog;
    /**
     * Computed once when the class loads, so every instance in the same process writes to the same
     * image file name.
     */
    static String currentDateTimeString = System.currentTimeMillis() + "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        context = this;
        // Keeps the latest instance in a static field.
        cameraActivity = this;
        imageView = (ImageView)findViewById(R.id.question_image_view);
        proceedButton = (ImageView)findViewById(R.id.proceed_button);
        toolbar = (Toolbar)findViewById(R.id.app_bar);
        qEditText = (EditText)findViewById(R.id.description_edit_text);

        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        // The camera app writes its photo into this file, and onActivityResult decodes the same
        // file afterwards, so the file must not change between the two.
        file = new File(path, "Snapaskimage"+currentDateTimeString);
        Uri outputFileUri = Uri.fromFile(file);
        captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                // The camera starts before the extras are read; its result arrives later in
                // onActivityResult with request code IMGDATA.
                startActivityForResult(captureIntent, IMGDATA);
        isFromCameraActivity = true;

        // Without extras, the static values keep whatever an earlier instance stored.
        if(getIntent() != null && getIntent().getExtras() != null) {

            Bundle paramsReceived = getIntent().getExtras();
            token = paramsReceived.getString("token");
            email = PrefManager.getEmail(getApplicationContext());
            // getInt yields 0 when the key is absent, so subId then becomes "0".
            subId = paramsReceived.getInt("subId") + "";
            Log.d("Camera","Params subId - " + subId);
            id = paramsReceived.getInt("id");
            username = paramsReceived.getString("username");
            tokenTotal = paramsReceived.getInt("tokenTotal");

        }

        // Offline only shows a toast; the camera has already been launched either way.
        if(isOnline()){
            Context cxt = getApplicationContext();

            int roleId = PrefManager.getAppPreference(cxt).getInt("role", -1);

            // Register Mixpanel Event
            new MixpanelModel.Builder()
                    .setRole(ActivateActivity.ActivationModel.roleToString(roleId))
                    .registerEvent(cxt, R.string.mixpanel_student_ask_question_form_shown);
        } else{

            Toast toast = Toast.makeText(getApplicationContext(), R.string.no_internet_toast, Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /**
     * Shows the static waiting dialog; ExpertRequestingDialog must have set it first.
     */
    public void dialogShow(){

        waitingDialog.show();
    }

    /**
     * Handles both the camera return and the crop return, choosing by request code and by whether
     * a cropped bitmap came back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("Camera", "onActivityResult called");
        Log.d(CameraActivity.class.getSimpleName(), String.format("requestCode[%d] resultCode[%d] data[%s]",
                requestCode, resultCode, data));

        // Non-null only when the crop step returned a bitmap; it selects the display branch below.
        Bitmap bitmap = PictureCropActivity.getCroppedBitmapFromIntent(data);


        // A fresh dialog for each result; the proceed listener set below captures this one and
        // replaces any listener from an earlier result.
        final Dialog dialog = new Dialog(this); //Dialog box for selecting tutor
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Dialog box has no title

        //Support ToolBar
        setSupportActionBar(toolbar);
        // Runs on every result; the up arrow it shows is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Resize Image
        if (requestCode != PIC_CROP && bitmap == null) { // Prevent null bitmap on crop

            // Camera branch: decode the photo from the file, recompress it in place, then start
            // cropping; the image is shown only when the crop result comes back.
            if (resultCode == RESULT_OK) {

                String manufact, brand, product, model;

                manufact = Build.MANUFACTURER;
                brand    = Build.BRAND;
                product  = Build.PRODUCT;
                model    = Build.MODEL;

                Log.i("Camera", (manufact + brand + product + model));

                BitmapFactory.Options options;

                options = new BitmapFactory.Options();
                // A full decode, not bounds only, so the whole photo is loaded into memory.
                options.inJustDecodeBounds = false;
                Log.d("Camera", "Name of file is: " + file.getAbsoluteFile());
                bitmap = BitmapFactory.decodeFile(file.toString(), options);

                // Rewrites the captured file as JPEG at quality 30 before cropping; if decoding
                // gave null, the activity finishes inside this call.
                loc = writeToExternalStorage(bitmap);
                Log.d("Camera", "crop function about to be called");

                Uri tempUri = Uri.fromFile(new File(file.toString()));
                L.D(CameraActivity.class.getSimpleName(), String.format("crop image will be saved in uri[%s]", tempUri));
                // Both the File and the Uri point at the same path as the captured photo.
                PictureCropActivity pcm =
                        new PictureCropActivity(file,
                            tempUri,
                            this, 0);
                pcm.crop();

                L.D(CameraActivity.class.getSimpleName(), "crop file called");
                Log.d("Camera", "crop() finishes");

            } else if (resultCode == RESULT_CANCELED) {
                // Leaving the camera closes this screen.
                onBackPressed();
            } else if (resultCode == 111) {
                //Gallery picked picture
                String tmp = data.getStringExtra("gallery_key");
                // The path comes from the "gallery_key" extra; a missing extra leaves the view
                // unchanged.
                if (tmp != null) {
                    readFromExternalStorage(tmp);
                }
            } else {
                //image capture not successful
                Toast.makeText(this, "CameraActivity Error", Toast.LENGTH_SHORT).show();
            }

        } else {
            // Display branch, reached on the crop request code or whenever a cropped bitmap
            // arrived; with no bitmap but RESULT_OK, the file itself is decoded instead.
            if(bitmap == null && resultCode == RESULT_OK) {
                BitmapFactory.Options options;
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(file.toString(), options);
            }
            // Writing a null bitmap shows a toast and finishes the activity, and loc becomes null.
            loc = writeToExternalStorage(bitmap);

            Log.d("Camera", "filepath: " + file.toString());
            Log.d("Camera", "External storage location: " + loc);
            // The view is filled by reading the file back from disk, not from the bitmap in
            // memory, so it shows the quality-30 JPEG.
            if (loc != null) {
                readFromExternalStorage(loc);
            } else {
                Toast.makeText(this, "Save failed, loc is null", Toast.LENGTH_SHORT).show();
            }

            // Tapping the image only hides the keyboard opened by the description field.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(qEditText.getWindowToken(), 0);
                }
            });
        }

        // Wired in every branch, including the camera branch before cropping.
        proceedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog gets the static extras and questionId, which is still zero here
                // unless openChannel has already run.
                if (isOnline()) {

                    Context cxt = context;
                    int roleId = PrefManager.getAppPreference(cxt).getInt("role", -1);

                    // Register Mixpanel Event
                    new MixpanelModel.Builder()
                            .setRole(ActivateActivity.ActivationModel.roleToString(roleId))
                            .registerEvent(cxt, R.string.mixpanel_camera_activity_proceed_clicked_after_picture);

                    // Passes the description text as typed at click time.
                    TutorConnectDialogue(CameraActivity.this, dialog, context, tokenTotal,
                            file, qEditText.getText().toString(), id, username,
                            email, token, subId, questionId);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_internet_toast, Toast.LENGTH_LONG).show();
                }
            }


        });
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow simply finishes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * First dialog of the chain: fills the given dialog with the credit prompt, then reuses the
     * same dialog for either the waiting screen or the low-credit screen. Static, so it takes any
     * activity, but ExpertRequestingDialog later casts that activity to CameraActivity.
     */
    public static void TutorConnectDialogue(final Activity activity,
                                            final Dialog dialog,
                                            final Context context,
                                            final int tokenTotal,
                                            final File file,
                                            final String description,
                                            final Integer id,
                                            final String username,
                                            final String email,
                                            final String token,
                                            final String subId,
                                            final int questionId){
        dialog.setContentView(R.layout.dialogbox_start_request);
        TextView dialogButtonStart = (TextView) dialog.findViewById(R.id.start);
        TextView cancel = (TextView)  dialog.findViewById(R.id.dismiss);
        TextView text = (TextView) dialog.findViewById(R.id.text);

        // Formats the remaining credit count into the prompt string.
        text.setText(activity.getResources()
                .getString(R.string.tutor_connect_with_credits_left, tokenTotal));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialogButtonStart.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Uses the count passed in when the dialog was built: e.g. 1 goes on to the
                // waiting screen, while 0 or a negative value shows the low-credit screen.
                if(tokenTotal>0){

                    // An analytics failure is logged and does not block the request.
                    try {
                        int userId = PrefManager.getId(context);
                        int roleId = PrefManager.getAppPreference(context).getInt("role", -1);

                        //Creating builder for mixpanel event to register
                        new MixpanelModel.Builder()
                                .setRole(ActivateActivity.ActivationModel.roleToString(roleId))
                                .setUserId(userId)
                                .registerEvent(context, R.string.mixpanel_began_waiting_for_tutor);
                    } catch (Exception e){

                        Log.e("Camera","Exception registering Mixpanel - " + e.toString());
                    }

                    // Same dialog object with new content; no new window opens.
                    ExpertRequestingDialog(activity, dialog,
                            file, description, id, username,
                            email, token, subId, questionId);
                } else {
                    NotEnoughCreditsDialog(dialog, context, questionId);
                }

            }
        });
        dialog.show();
    }
    /**
     * Replaces the dialog content with the low-credit message, which, unlike the waiting screen,
     * closes on a touch outside. Top-up opens a separate dialog on top and leaves this one
     * showing.
     */
    public static void NotEnoughCreditsDialog(final Dialog dialog,
                                              final Context context,
                                              final int questionId){
        //Show Low Credit Dialog as Dialog
        dialog.setContentView(R.layout.dialogbox_not_eough_credits);
        dialog.setCanceledOnTouchOutside(true);

        TextView dismiss = (TextView) dialog.findViewById(R.id.dismiss);
        TextView topup = (TextView) dialog.findViewById(R.id.topup);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        topup.setOnClickListener(new View.OnClickListener() {
            //OPEN "GETTING CURIOUS DIALOG"
            @Override
            public void onClick(View v) {

                GettingCuriousDialog(context, questionId);

            }
        });

    }
    /**
     * Separate dialog with two routes: a browser link to the payment page, and a redeem-code
     * dialog that replaces this one.
     */
    private static void GettingCuriousDialog(final Context context, final int questionId){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Include dialog.xml file
        dialog.setContentView(R.layout.dialogbox_getting_curious);

        //Directs user to online payment through browser
        TextView onlinePayment = (TextView) dialog.findViewById(R.id.online_payment_text);
        // The intent is built once, when the dialog opens, so the link holds questionId as it was
        // then, e.g. 0 before any question id was stored.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(ONLINE_PAYMENTS_URL+questionId));

        onlinePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                context.startActivity(intent);
            }
        });

        //Directs user to redeem coupon codes
        TextView redeemCode = (TextView) dialog.findViewById(R.id.dismiss);
        // The view with id dismiss serves here as the redeem action; it opens the redeem dialog
        // first and then closes this one.
        redeemCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RedeemCodeDialog(context);
                dialog.cancel();
            }
        });

        dialog.show();
    }
    /**
     * Separate redeem-code dialog built on the given context; its cancel text closes it.
     */
    private static void RedeemCodeDialog(final Context context){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogbox_redeem_code);

        TextView cancel = (TextView) dialog.findViewById(R.id.cancel_text);
        TextView redeemText = (TextView) dialog.findViewById(R.id.redeem_text2);

        redeemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
            }
        });

        dialog.show();
    }
    /**
     * Turns the dialog into the waiting screen, stores it as waitingDialog and starts the upload.
     * It ends in one of two ways: the user cancels, which cancels the question on the server and
     * leaves the channel, or a tutor message arrives in openChannel; both cancel the dialog, and
     * its cancel listener finishes the activity.
     */
    public static void ExpertRequestingDialog(final Activity activity,
                                              final Dialog dialog,
                                              final File file,
                                              final String description,
                                              final Integer id,
                                              final String username,
                                              final String email,
                                              final String token,
                                              final String subId,
                                              final int questionId){

        //SHOW "WAITING FOR EXPERT" IN THE DIALOG BOX, THEN SUBMIT THE QUESTION
        dialog.setContentView(R.layout.dialogbox_expert_requesting);

        // A touch outside cannot dismiss the waiting screen, so leaving goes through the cancel
        // button or a back press.
        dialog.setCanceledOnTouchOutside(false);
        TextView cancel = (TextView) dialog.findViewById(R.id.dismiss);
        ImageView image = (ImageView) dialog.findViewById(R.id.question_image);

        Animation rotateAboutCenterAnimation =
                AnimationUtils.loadAnimation(dialog.getContext(), R.anim.rotation_center_infinite);
        image.startAnimation(rotateAboutCenterAnimation);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel question from server
                HttpCancel cancelQuestion = new HttpCancel( email, token);
                // The question is cancelled on the server using the id openChannel gave the host,
                // read now: the server gives it only after this dialog was built.
                cancelQuestion.execute("" + ((CameraActivity) activity).questionId);

                // Unsubscribe sendChannel
                if (sendChannel != null) {
                    // activity must be a CameraActivity or the cast throws inside the click; the
                    // channel name matches the one openChannel subscribed to.
                    sendChannel.unsubscribe(roomNamePrefix + ((CameraActivity) activity).questionId);
                }
                // close the dialog
                dialog.cancel();
            }
        });

        // Keep a reference so the dialog can be closed once a tutor answers
        waitingDialog = dialog;
        // Any cancel, whether from the button, a back press or waitingDialog.cancel in
        // openChannel, finishes the host activity.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                dialog.cancel();
                activity.finish();
            }
        });

        // Start to submit question
        HttpSubmitQuestion submitQuestion = new HttpSubmitQuestion(activity, token, email, id, username);
        // Order the upload task receives: subscription id, description, then the image file path.
        String[] params = {subId, description, file.getAbsolutePath()};
        // Runs after the new content is in place, so the waiting screen is visible while the
        // upload proceeds.
        submitQuestion.execute(params);
    }
    /**
     * Overwrites the shared image file with the bitmap as JPEG and returns the file path, or null
     * when storage was not mounted, the bitmap was null or an IOException occurred.
     */
    private String writeToExternalStorage(Bitmap bitmap) {

        String retloc = null;

        // Compares against the state read at construction.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Log.d("Camera", "Media mounted");
            FileOutputStream out = null;
            try {

                if (bitmap != null) {
                    // Opened only with a bitmap to write: opening empties the file.
                    out = new FileOutputStream(file);
                    // Quality 30 on the 0 to 100 scale; this same file is what
                    // ExpertRequestingDialog later hands to the upload task.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);
                    // Compress the bitmap array
                    out.flush();
                    out.close();
                    // Set only after a full write and close, so a failure above leaves the return
                    // value null.
                    retloc = file.toString();
                } else {
                    Toast.makeText(this, "Error: bitmap is null", Toast.LENGTH_LONG).show();
                    Log.e("Camera", "bitmap is null");
                    // A null bitmap ends the screen; the caller still receives null.
                    finish();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Camera", "IOException - " + e.toString());
            } finally {
                try {
                    // Closes again in case compress or flush threw before the close above.
                    if (out != null) out.close();
                } catch (IOException e) {
                    Log.e("Camera", "IOException - " + e.toString());
                }
            }
        } else {
            Log.e("Camera", "No external storage detected");

            Toast.makeText(this, "No external storage detected", Toast.LENGTH_SHORT).show();
        }
        return retloc;
    }

    /**
     * Decodes the image at loc from disk and shows it; the analytics event and the image update
     * happen only when decoding produced a bitmap.
     */
    public void readFromExternalStorage(String loc) {
        FileInputStream fis =null;

        try {
            // Open failures are logged and leave fis null.
            fis = new FileInputStream(loc);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("Camera", "FileNotFoundException - " + e.toString());
        } catch (Exception e){

            Log.e("Camera", "Exception - " + e.toString());
        }

        Bitmap decodedBitmap = BitmapFactory.decodeStream(fis);
        try {
            if (fis != null) {
                fis.close();
            }
        } catch (IOException e){
            e.printStackTrace();
            Log.e("Camera", "IOException - " + e.toString());
        } catch (Exception e) {
            Log.e("Camera", "Exception - " + e.toString());
        }

        if(decodedBitmap!=null){
            Context cxt = context;
            int roleId = PrefManager.getAppPreference(cxt).getInt("role", -1);

            // Register Mixpanel Event
            new MixpanelModel.Builder()
                    .setRole(ActivateActivity.ActivationModel.roleToString(roleId))
                    .registerEvent(cxt, R.string.mixpanel_camera_activity_picture_taken);

            imageView.setImageBitmap(decodedBitmap);
        }

        // Runs whether or not the image loaded.
        qEditText.setHintTextColor(getResources().getColor(R.color.secondaryText));
    }

    /**
     * Stores the given question id for the cancel handler and the payment link, then listens on
     * that question's channel for a tutor who accepts it. Each call builds a new client and stores
     * it in sendChannel.
     */
    public void openChannel(final Integer qid, final String description, final String imagePath){

        if(isOnline()){
            sendChannel = new Pubnub(publishKey,subscribeKey,secretKey);
            // Set before subscribing, so a cancel pressed while connecting already targets this
            // question.
            questionId = qid;
            try {
                sendChannel.subscribe(roomNamePrefix+qid, new com.pubnub.api.Callback(){

                    @Override
                    public void connectCallback(String channel, Object message) {
                        Log.d("Camera","Pubnub - SUBSCRIBE : CONNECT on channel:"
                                + channel
                                + " : " + message.getClass()
                                + " : " + message.toString());
                    }

                    @Override
                    public void disconnectCallback(String channel, Object message) {
                        Log.d("Camera","Pubnub - SUBSCRIBE : DISCONNECT on channel:"
                                + channel
                                + " : " + message.getClass()
                                + " : " + message.toString());
                    }

                    @Override
                    public void reconnectCallback(String channel, Object message) {
                        Log.d("Camera","Pubnub - SUBSCRIBE : RECONNECT on channel:"
                                + channel
                                + " : " + message.getClass()
                                + " : " + message.toString());
                    }

                    @Override
                    public void successCallback(String channel, Object message) {
                        Log.d("Camera","Pubnub - SUBSCRIBE : "
                                + channel
                                + " : " + message.getClass()
                                + " : " + message.toString());
                        try {
                            // The message must be a JSON object with an integer "from" and a
                            // string "username"; if either is missing or of the wrong type, the
                            // exception is logged, nothing below runs and no credit is spent.
                            JSONObject receivedObj = new JSONObject(message.toString());
                            Log.d("Camera","Pubnub - pass: " + message.toString());
                            final String tutor_id = Integer.toString(receivedObj.getInt("from"));
                            final String tutor_name = (String)receivedObj.get("username");

                            SharedPreferences sharedPreferences = PrefManager.getAppPreference(getApplicationContext());
                            // Defaults to 0 when no count is stored, so the decrement then writes
                            // -1; a stored 3 becomes 2.
                            int currTokenTotal = sharedPreferences.getInt("token_total", 0);

                            --currTokenTotal;

                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background.
                            sharedPreferences.edit().putInt("token_total", currTokenTotal).apply();

                            // Cancelling triggers the listener set in ExpertRequestingDialog,
                            // which finishes the activity.
                            waitingDialog.cancel();
                            // Uses the static session fields and this instance's id; tutor_id was
                            // turned into a string above and is parsed back to an int here.
                            preMessage preload = new preMessage(
                                    token, email, qid, CameraActivity.this.id, username,Integer.parseInt(tutor_id), tutor_name,
                                    false, description, imagePath, true, getApplicationContext());
                            preload.execute();

                            // Leaves the channel so later messages for this question are not
                            // handled again.
                            sendChannel.unsubscribe(roomNamePrefix+String.valueOf(qid));
                            finish();
                        } catch (JSONException e) {
                            Log.e("Camera","JSONException - Pubnub - " + e.toString() );
                        } catch (Exception e) {
                            Log.e("Camera", "Pubnub - Exception - " + e.toString());
                        }

                    }

                    @Override
                    public void errorCallback(String channel, PubnubError error) {
                        // Errors are only logged; the waiting dialog stays open.
                        Log.d("Camera", "Pubnub - SUBSCRIBE : ERROR on channel " + channel + " : "+ error.toString());
                    }

                });

            } catch (PubnubException e) {
                Log.e("Camera", "PubnubException - " + e.toString());
            } catch (Exception e) {
                Log.e("Camera", "Exception - " + e.toString());
            }
        } else{
            Toast.makeText(getApplicationContext(), R.string.no_internet_toast, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        finish();
    }


    /**
     * Counts a network that is still connecting as online, so the check can pass before traffic
     * flows.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }



}
