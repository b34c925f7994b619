/*
 * Collects a tutor applicant's phone, university, major and subjects, then hands them to the
 * picture-upload step. Tapping next reads the four fields, runs them and the terms checkbox
 * through checkItems, and either starts TutorRegistrationPicturesActivity with the values as
 * extras or shows a missing-data toast. Tapping back logs out of both the Facebook login and the
 * stored PrefManager session, then returns to the launching activity. Touching the background
 * hides the soft keyboard.
 */
package co.drasalix.snapask.tutorJava.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.drasalix.snapask.R;
import co.drasalix.snapask.http.ParsePushApplication;
import co.drasalix.snapask.http.PrefManager;

import com.facebook.login.LoginManager;

public class TutorRequestFormActivity extends Activity {
    EditText phoneEditText, universityEditText, majorEditText, subjectsEditText;
    String phone, university, major, subjects, email;
    RelativeLayout baseLayout;
    CheckBox checkBox;
    TextView termsConditions, next, back;
    /**
     * Holds the outcome of the most recent checkItems call made by the next button.
     */
    boolean result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutor_request_form);

        baseLayout = (RelativeLayout) findViewById(R.id.base_layout);
        // Returning false means this listener does not consume the touch, so other touch handling
        // on the layout still runs after the keyboard is hidden.
        baseLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // when user touches outside of the keyboard close the keyboard
                View view = getCurrentFocus();
                // With no focused view there is no window token to pass, so the keyboard is left
                // alone.
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return false;
            }
        });

        phoneEditText = (EditText) findViewById(R.id.phone_edit_text);
        universityEditText = (EditText) findViewById(R.id.university_edit_text);
        majorEditText = (EditText) findViewById(R.id.major_edit_text);
        subjectsEditText = (EditText) findViewById(R.id.subjects_edit_text);

        termsConditions = (TextView) findViewById(R.id.terms_conditions);
        termsConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplication(), "Pending", Toast.LENGTH_SHORT).show();
            }
        });

        checkBox = (CheckBox) findViewById(R.id.checkBox);

        // Add HTML to the terms and conditions text next to the checkbox
        String sourceString = getResources().getString(R.string.terms_and_conditions_title_html);
        // Html.fromHtml turns the markup in the string resource into styled text before it is
        // shown.
        termsConditions.setText(Html.fromHtml(sourceString));

        next = (TextView) findViewById(R.id.next_text);
        back = (TextView) findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Log out, go back to the launching activity and finish this one
                LoginManager.getInstance().logOut();
                // Both logouts run before navigating, so the launching activity starts without a
                // stored Facebook or PrefManager session.
                PrefManager.logout(getApplicationContext());
                Class<?> cls = ParsePushApplication.getLaunchingActivity();
                Intent intent = new Intent(getApplicationContext(), cls);
                startActivity(intent);
                // Finishing removes this form from the back stack, so pressing back from the
                // launching activity does not return here.
                finish();
            }
        });

        // Go to the next step - upload pics
        phone = phoneEditText.getText().toString();
        // Only attaches the next listener; the field values are read again on every click.
        registerTutor(this);
    }

    /**
     * Each validator only rejects null or zero-length text, so a value of only spaces, such as " "
     * with length 1, passes.
     */
    private boolean validateSubjects(String subjects) {
        boolean subjectsEntered = true;

        // A null or empty string fails this check.
        if (subjects == null || subjects.length() == 0) {
            subjectsEntered = false;
        }

        return subjectsEntered;
    }

    private boolean validatePhoneNumber(String phone) {
        boolean phoneTrue = true;

        if (phone == null || phone.length() == 0) {
            phoneTrue = false;
        }

        return phoneTrue;
    }

    private boolean validateUniversity(String university) {
        boolean universityTrue = true;

        if (university == null || university.length() == 0) {
            universityTrue = false;
        }

        return universityTrue;
    }

    private boolean validateMajor(String major) {
        boolean majorTrue = true;

        if (major == null || major.length() == 0) {
            majorTrue = false;
        }

        return majorTrue;
    }

    private boolean checkItems(String phone, String university, String Major, String subjects, CheckBox checkbox) {
        boolean checkBoolean = true;

        // Passes only when the checkbox is ticked and none of the four strings is null or empty.
        if (!(validatePhoneNumber(phone) && checkbox.isChecked() && validateUniversity(university) && validateMajor(Major) && validateSubjects(subjects))) {
            checkBoolean = false;
        }

        return checkBoolean;
    }


    private void registerTutor(final Context context) {
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading the fields at click time means edits made after onCreate are the ones
                // validated and sent.
                phone = phoneEditText.getText().toString();
                university = universityEditText.getText().toString();
                major = majorEditText.getText().toString();
                subjects = subjectsEditText.getText().toString();

                result = checkItems(phone, university,
                        major, subjects, checkBox);

                if (result == true) {
                    // Save the data about the tutor (for example number,
                    // university an major)
                    // Used again on the upload pics activity to send email with all the information

                    Intent uploadPictures = new Intent(getApplicationContext(), TutorRegistrationPicturesActivity.class);
                    // These keys must match the ones TutorRegistrationPicturesActivity reads with
                    // getString: phone, university, major and subjects.
                    Bundle bundle = new Bundle();

                    bundle.putString("phone", phone);
                    bundle.putString("university", university);
                    bundle.putString("major", major);
                    bundle.putString("subjects", subjects);

                    uploadPictures.putExtras(bundle);
                    // This activity is not finished here, so pressing back from the picture step
                    // returns to the filled form.
                    startActivity(uploadPictures);

                } else {
                    // Shown whenever any field is empty or the terms checkbox is unticked; the
                    // toast does not say which check failed.
                    Toast.makeText(context, getResources().getString(R.string.tutor_request_form_missing_required_data_toast), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
