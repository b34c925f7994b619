/*
 * Shows a tutor's email, phone, school and curriculum in EditTexts filled from PrefManager, and
 * lets each be changed through one shared dialog. A tap on a field only shows a press-and-hold
 * toast. A long press calls startDialog with a title, the field's current text and a tag constant.
 * On save, that tag is read back off the save button to pick which field to update and which
 * SharedPreferences key to write. Touching the base layout calls disable, which hides the keyboard
 * and takes the cursor and background off all four fields.
 */
package co.drasalix.snapask.tutorJava.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.drasalix.snapask.R;
import co.drasalix.snapask.http.PrefManager;

public class TutorInfoProfileFragment extends Fragment {

    /**
     * Field identifiers passed to startDialog and stored as the save button's tag. The save switch
     * maps each one to a single EditText and a single preference key, so a new field needs a new
     * value here and a new case there.
     */
    private static final int TAG_EMAIL = 1;
    private static final int TAG_PHONE = 2;
    private static final int TAG_CURRICULUM = 3;
    private static final int TAG_SCHOOL = 4;

    /**
     * Created once in each onCreateView and reused by every startDialog call, which replaces its
     * content view each time.
     */
    Dialog dialog;
    RelativeLayout rl;
    EditText email, phone, school, curriculum;
    /**
     * Assigned only when a save is clicked, from PrefManager.getProfilePreference.
     */
    SharedPreferences prefs;

    public static TutorInfoProfileFragment getInstance(int position) {
        TutorInfoProfileFragment pf = new TutorInfoProfileFragment();
        return pf;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.tutor_fragment_info_profile, container, false);
        dialog = new Dialog(getActivity());
        // A window feature must be requested before content is set, and startDialog sets the
        // content later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rl = (RelativeLayout) layout.findViewById(R.id.base);
        rl.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                disable(v);
                // Returning false leaves the touch unconsumed, so it is still passed on after the
                // keyboard is hidden.
                return false;
            }
        });

        // initialize string resources
        final Resources resources = getResources();

        // ------------------------------------------------------------------- //
        // 1. Email field                                                      //
        // ------------------------------------------------------------------- //
        email = (EditText) layout.findViewById(R.id.email_display);
        // Each field is refilled from PrefManager every time the view is created, not only on the
        // first creation.
        email.setText(PrefManager.getProfileEmail(getContext()));
        email.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Passes the field's on-screen text rather than a stored value, so the dialog
                // opens with exactly what the user sees.
                startDialog(resources.getString(R.string.info_profile_input_email_dialog_title),
                        email.getText().toString(), TAG_EMAIL);
                // Returning false does not consume the long press, so the EditText's own
                // long-press handling can still run.
                return false;
            }
        });
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain tap never edits; it only points the user to the long press.
                Toast.makeText(getActivity(), resources.getString(R.string.info_profile_press_and_hold_to_edit_toast), Toast.LENGTH_SHORT).show();
            }
        });
        email.setTag(TAG_EMAIL); // for control purposes

        // ------------------------------------------------------------------- //
        // 2. Phone field                                                      //
        // ------------------------------------------------------------------- //
        phone = (EditText) layout.findViewById(R.id.number_display);
        phone.setText(PrefManager.getProfilePhone(getContext()));
        phone.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startDialog(resources.getString(R.string.info_profile_input_phone_number_dialog_title),
                        phone.getText().toString(), TAG_PHONE);
                return false;
            }
        });
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), resources.getString(R.string.info_profile_press_and_hold_to_edit_toast), Toast.LENGTH_SHORT).show();
            }
        });

        // ------------------------------------------------------------------- //
        // 3. School field                                                     //
        // ------------------------------------------------------------------- //
        school = (EditText) layout.findViewById(R.id.university_display);
        school.setText(PrefManager.getProfileSchool(getContext()));
        school.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startDialog(resources.getString(R.string.info_profile_input_school_name_dialog_title),
                        school.getText().toString(), TAG_SCHOOL);
                return false;
            }
        });
        school.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), resources.getString(R.string.info_profile_press_and_hold_to_edit_toast), Toast.LENGTH_SHORT).show();
            }
        });

        // ------------------------------------------------------------------- //
        // 4. Curriculum field                                                 //
        // ------------------------------------------------------------------- //
        curriculum = (EditText) layout.findViewById(R.id.subjects_display);
        curriculum.setText(PrefManager.getProfileCurriculum(getContext()));
        curriculum.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startDialog(resources.getString(R.string.info_profile_input_curriculum_dialog_title),
                        curriculum.getText().toString(), TAG_CURRICULUM);
                return false;
            }
        });
        curriculum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), resources.getString(R.string.info_profile_press_and_hold_to_edit_toast), Toast.LENGTH_SHORT).show();
            }
        });
        curriculum.setTag(TAG_CURRICULUM); // for control purposes

        return layout;
    }

    /**
     * Hides the soft keyboard for the touched view's window, then hides all four cursors. Passing
     * 0 to setBackgroundResource removes each background. It reads all four fields, so
     * onCreateView must have assigned them first.
     */
    private void disable(View v) {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        email.setCursorVisible(false);
        phone.setCursorVisible(false);
        school.setCursorVisible(false);
        curriculum.setCursorVisible(false);
        email.setBackgroundResource(0);
        phone.setBackgroundResource(0);
        school.setBackgroundResource(0);
        curriculum.setBackgroundResource(0);
    }

    private void startDialog(String newTitle, String newDescription, int tag) {
        // setContentView on the reused dialog swaps in a fresh layout, so the views and listeners
        // found below are new on each call. Nothing from an earlier opening carries over.
        dialog.setContentView(R.layout.tutor_dialogbox_edit_profile);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        // The format resource takes newTitle as its argument, so one string gives each field its
        // own heading.
        title.setText(getResources().getString(R.string.info_profile_input_new_value_title, newTitle));
        final EditText editText = (EditText) dialog.findViewById(R.id.editText);
        editText.setText(newDescription);

        TextView dialogButtonSave = (TextView) dialog.findViewById(R.id.save);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without touching the field or the preferences.
                dialog.cancel();
            }
        });
        // Records which field opened this dialog. For example, a long press on phone stores 2
        // (TAG_PHONE), and the save click below reads 2 back and takes the phone case.
        dialogButtonSave.setTag(tag);
        dialogButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // returnValue is static, so every instance shares it, and it keeps the last saved
                // text after the dialog closes.
                returnValue = editText.getText().toString();
                Toast.makeText(getActivity(), returnValue, Toast.LENGTH_SHORT).show();
                int tag = (Integer) v.getTag();
                // The preferences object is fetched again on each save rather than held from
                // onCreateView.
                prefs = PrefManager.getProfilePreference(getContext());
                switch (tag) {
                    case TAG_EMAIL:
                        email.setText(returnValue);
                        // Writes the field's text after setText, so the field and the stored value
                        // hold the same string. apply() commits in the background without blocking
                        // the click.
                        prefs.edit().putString("fbsp_email", email.getText().toString()).apply();
                        break;
                    case TAG_PHONE:
                        phone.setText(returnValue);
                        prefs.edit().putString("fbsp_phone", phone.getText().toString()).apply();
                        break;
                    case TAG_CURRICULUM:
                        curriculum.setText(returnValue);
                        prefs.edit().putString("fbsp_curriculum", curriculum.getText().toString()).apply();
                        break;
                    case TAG_SCHOOL:
                        school.setText(returnValue);
                        prefs.edit().putString("fbsp_school", school.getText().toString()).apply();
                        break;
                    // Any other tag changes neither the fields nor the preferences, but the dialog
                    // is still dismissed below.
                    default:
                        // ignore
                }
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    static String returnValue = null;

}
