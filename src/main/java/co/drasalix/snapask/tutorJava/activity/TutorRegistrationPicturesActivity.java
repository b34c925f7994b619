package co.drasalix.snapask.tutorJava.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import co.drasalix.snapask.R;
import co.drasalix.snapask.http.PrefManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Collects up to four photos in fixed slots and emails them with the form data from
 * TutorRequestFormActivity. Slot i is always backed by the file "SnapaskTutorApplication" + i
 * under path, so slot 2 maps to "SnapaskTutorApplication2".
 */
public class TutorRegistrationPicturesActivity extends Activity {
    Bundle bundle;
    String phone, university, major, subjects;

    Button registerButton;
    private String REGISTRATION_EMAIL = "registration@mail.example";

    private Uri uri;
    private File file;
    private String path = Environment.getExternalStorageDirectory() + "/SnapAsk/image";

    Intent INTENT;

    Button uploadButton;
    ImageView picture1, picture2, picture3, picture4;
    Bitmap photo;
    /**
     * picturesCount should equal the number of true flags in pictureIsTaken. The upload button and
     * the two-picture check both rely on it.
     */
    int pictureNumber = 0, picturesCount = 0;

    // stores which picture was clicked. Used later on to know which picture to overwrite
    int pictureClicked = -1;

    // array used to determine which picture is available
    boolean[] pictureIsTaken = new boolean[4];

    // picture IDs in an array to be able to use a for loop. Instead of having to type many if/else statements
    ImageView[] PicturesArray = new ImageView[4];

    Dialog dialog;

    // Used to attach files to the email
    ArrayList<Uri> picturesToEmail = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutor_activity_registration_pictures);

        bundle = new Bundle();
        dialog = new Dialog(this);
        // The no-title feature has to be requested before the dialog gets its content view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        uploadButton = (Button) findViewById(R.id.upload_button);
        registerButton = (Button) findViewById(R.id.register_button);
        // The views must be loaded into PicturesArray before the long-click listeners are attached
        // to them.
        initializePictures();
        receiveData();

        uploadPicture();
        setPicturesLongClickListener(PicturesArray);
        sendEmail(this);
    }

    // Compose and send email to registration
    private void sendEmail(final Context context) {
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if user uploaded at least two pictures
                if (picturesCount >= 2) {

                    int location = PrefManager.getLocation(getApplicationContext());
                    // Locations 0 to 3 pick a regional address. Any other value keeps the address
                    // already in REGISTRATION_EMAIL.
                    switch(location) {
                        case 0:
                            REGISTRATION_EMAIL = getString(R.string.registration_email_hk);
                            break;
                        case 1:
                            REGISTRATION_EMAIL = getString(R.string.registration_email_sg);
                            break;
                        case 2:
                            REGISTRATION_EMAIL = getString(R.string.registration_email_tw);
                            break;
                        case 3:
                            REGISTRATION_EMAIL = getString(R.string.registration_email_cn);
                            break;
                    }

                    // prepare intent for email
                    INTENT = new Intent(Intent.ACTION_SEND_MULTIPLE,
                            Uri.fromParts(MAILTO_SCHEME, REGISTRATION_EMAIL, null));
                    // setType also clears the mailto data URI, so the chooser matches apps by the
                    // message/rfc822 type alone.
                    INTENT.setType("message/rfc822");
                    INTENT.putExtra(Intent.EXTRA_EMAIL, new String[]{REGISTRATION_EMAIL});
                    INTENT.putExtra(Intent.EXTRA_SUBJECT, "Snapask HK - tutor request");
                    INTENT.putExtra(Intent.EXTRA_TEXT, prepareEmail());

                    // Only taken slots are attached, using the same per-slot file names the camera
                    // wrote to. The list is emptied first, so an earlier tap's pictures are not sent.
                    picturesToEmail.clear();
                    for (int i = 0; i < 4; i++) {
                        // Check which pictures were taken and attach them if they exist
                        if (pictureIsTaken[i] == true) {
                            // create and decode file to bitmap
                            // add file to the email
                            final BitmapFactory.Options op = new BitmapFactory.Options();
                            op.inJustDecodeBounds = false;
                            BitmapFactory.decodeFile(file.toString(), op);
                            File image = new File(path, "SnapaskTutorApplication" + Integer.toString(i));
                            Log.d("TutRegistrationPictures", "Pic to Email - SnapaskTutorApplication" + Integer.toString(i));
                            Uri uri = Uri.fromFile(image);
                            picturesToEmail.add(uri);
                        }
                        INTENT.putExtra(Intent.EXTRA_STREAM, picturesToEmail);
                    }

                    if (isOnline()) {
                        try {
                            // Start the chooser to get client's email app
                            startActivity(Intent.createChooser(INTENT, "Send email using..."));
                            Log.d("TutRegistrationPictures", "Try executed");
                            Toast.makeText(context, getResources().getString(R.string.select_email_app_toast), Toast.LENGTH_LONG).show();

                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(context, getResources().getString(R.string.no_email_app_found_toast), Toast.LENGTH_SHORT).show();
                            Log.e("TutRegistrationPictures", ex.toString());
                        } catch (Exception e) {
                            Log.e("TutRegistrationPictures", e.toString());
                        }
                    } else {
                        // notify user that no internet connection was detected
                        Toast.makeText(context, R.string.no_internet_toast, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, getResources().getString(R.string.tutor_upload_cert_toast), Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    private String prepareEmail() {
        String fbid = PrefManager.getFbId(getApplicationContext());
        // Any null field from the bundle shows up as the text "null" in the body.
        String EMAIL_BODY = "I would like to be a Snapask tutor. \n"
                            + "My number is: " + phone + ". I study " + major + " at " + university + ". I can teach: " + subjects
                            + "\n\n\n\nMy ID is: " + fbid;
        return EMAIL_BODY;
    }


    private void initializePictures() {

        // Initially set no pictures as taken
        for (int i = 0; i < 4; i++) {
            pictureIsTaken[i] = false;
        }

        // Set pictures views
        picture1 = (ImageView) findViewById(R.id.picture1);
        picture2 = (ImageView) findViewById(R.id.picture2);
        picture3 = (ImageView) findViewById(R.id.picture3);
        picture4 = (ImageView) findViewById(R.id.picture4);

        // assign the views to an array of images
        PicturesArray[0] = picture1;
        PicturesArray[1] = picture2;
        PicturesArray[2] = picture3;
        PicturesArray[3] = picture4;
    }

    private void receiveData() {
        // These keys must match the ones TutorRequestFormActivity puts in the bundle.
        bundle = getIntent().getExtras();
        phone = bundle.getString("phone");
        university = bundle.getString("university");
        major = bundle.getString("major");
        subjects = bundle.getString("subjects");
    }

    // Take picture and save it into file, which is later attached to the email by name
    private void uploadPicture() {
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While fewer than four are counted, the loop below finds a free slot, as long as
                // the count matches the flags.
                if (picturesCount < 4) {
                    // find out if a picture with ID "i" was taken or not
                    for (int i = 0; i < 4; i++) {
                        // if no picture was taken
                        if (pictureIsTaken[i] == false) {
                            // get a file, url, picture number ready to take a picture
                            file = new File(path, "SnapaskTutorApplication" + Integer.toString(i));
                            pictureNumber++;
                            uri = Uri.fromFile(file);
                            takePicture();
                            break;
                        }
                    }
                } else if (picturesCount >= 4) {
                    Toast.makeText(getApplication(), getResources().getString(R.string.tutor_upload_files_max_count_reached_toast), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void takePicture() {
        // The camera writes the full image to uri, the file chosen by the caller. It does not
        // return the image in the result intent.
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE").putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture changes nothing, so the slot stays free.
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            // find the free slot whose file the camera was asked to write and show picture there
            for (int i = 0; i < 4; i++) {
                // if this free slot is the camera's file it is exactly what we need
                if (pictureIsTaken[i] == false && new File(path, "SnapaskTutorApplication" + Integer.toString(i)).equals(file)) {
                    photo = BitmapFactory.decodeFile(new File(path, "SnapaskTutorApplication" + Integer.toString(i)).getAbsolutePath());
                    Log.d("TutRegistrationPictures", "Pic to Imageview - SnapaskTutorApplication" + Integer.toString(i));
                    PicturesArray[i].setImageBitmap(photo);
                    // mark this picture as taken
                    pictureIsTaken[i] = true;
                    picturesCount++;
                    break;
                }
            }

            if (picturesCount == 4) {
                Toast.makeText(getApplication(), getResources().getString(R.string.tutor_upload_files_max_count_reached_toast), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setPicturesLongClickListener(ImageView[] picturesArray) {
        for (int i = 0; i < 4; i++) {
            picturesArray[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The listener is shared by all four views, so it records which view was
                    // pressed by its ID.
                    pictureClicked = v.getId();
                    ImageView temp = (ImageView) findViewById(pictureClicked);
                    // if photo exists do stuff. Otherwise do nothing.
                    if ((temp.getDrawable()) != null) {
                        retakePictureDialogBox();
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }
    }

    // once a picture is long clicked this will show option menu.
    private void retakePictureDialogBox() {
        // Set custom dialog layout
        dialog.setContentView(R.layout.dialogbox_retake_tutor_request_picture);

        Button retakeButton = (Button) dialog.findViewById(R.id.retake_button);
        Button deleteButton = (Button) dialog.findViewById(R.id.delete_button);

        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TutRegistrationPictures", "Click listener set");
                for (int i = 0; i < 4; i++) {
                    // if currently checked picture equals i-th picture
                    if (PicturesArray[i].getId() == pictureClicked) {
                        // update the pictureIsTaken array to mark flag for this picture false once the picture is being taken
                        pictureIsTaken[i] = false;
                        // delete original pic from imageview
                        deletePicture(pictureClicked);
                        // create new file to store new picture
                        file = new File(path, "SnapaskTutorApplication" + Integer.toString(i));
                        uri = Uri.fromFile(file);
                        takePicture();
                        break;
                    }
                }
                dialog.cancel();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePicture(pictureClicked);
                dialog.cancel();
            }
        });
        dialog.show();
    }

    // Delete the picture shown in the view with the given ID, together with its file.
    private void deletePicture(int pictureID) {
        // The count drops before the loop, even if no view matches the ID.
        picturesCount--;
        for (int i = 0; i < 4; i++) {
            // if currently checked picture equals i-th picture
            if (PicturesArray[i].getId() == pictureID) {
                // update the pictureIsTaken array to mark flag for this picture false once the picture is being taken
                pictureIsTaken[i] = false;
                // delete original picture from image view
                PicturesArray[i].setImageDrawable(null);
                // delete original picture file
                File temp = new File(Environment.getExternalStorageDirectory() + "/SnapAsk/image/SnapaskTutorApplication" + Integer.toString(i));
                temp.delete();
                break;
            }
        }
    }

    // Move the next picture into slot x
    private void swapPictures(int x) {
        // index of the next picture
        int y = x + 1;
        // if the next picture is not empty then move it
        if (!(PicturesArray[y].getDrawable() == null)) {
            Drawable image = PicturesArray[y].getDrawable();
            PicturesArray[x].setImageDrawable(image);
            deletePicture(PicturesArray[y].getId());
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active network, netInfo is null and the result is false. A connection that is
        // still connecting counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /* Constants */
    private static final String MAILTO_SCHEME = "mailto";
    private static final int CAMERA_REQUEST = 1;
}
