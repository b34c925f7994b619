/*
 * Shows four editable profile values (email, phone, school, curriculum), read from PrefManager
 * when the view is created. A tap only shows a hint toast. A long press opens one shared dialog,
 * prefilled with the field's current text. Save copies the dialog text into the field and writes
 * it to the profile preferences, picking the field by the tag stored on the save button. Touching
 * the base layout hides the keyboard and strips cursors and backgrounds from the fields.
 */
package co.drasalix.snapask.fragment;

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

public class InfoProfileFragment extends Fragment {

    EditText email;
    EditText phone;
    EditText school;
    EditText curriculum;
    RelativeLayout rl;
    /**
     * Static, so it is shared by all instances; it holds the text from the most recent Save.
     */
    static String returnValue = null;
    /**
     * One dialog per created view, reused for every field; startDialog resets its content each
     * time.
     */
    Dialog dialog;

    /**
     * Tag values that tell the save listener which field and preference key the open dialog edits.
     */
    private static final int TAG_EMAIL = 1;
    private static final int TAG_PHONE = 2;
    private static final int TAG_CURRICULUM = 3;
    private static final int TAG_SCHOOL = 4;


    public static InfoProfileFragment getInstance(int position) {
        InfoProfileFragment pf = new InfoProfileFragment();
        return pf;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_info_profile, container, false);
        // The title bar is removed here, before any content is set, because startDialog supplies
        // its own title view.
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        rl = (RelativeLayout) layout.findViewById(R.id.base);

        rl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                disable(v);
                // Returning false leaves the touch unconsumed, so the layout still gets its normal
                // handling after the keyboard is hidden.
                return false;
            }
        });

        final Resources resources = getResources();

        email = (EditText)layout.findViewById(R.id.email_display);
        final Context context = getContext();
        email.setText(PrefManager.getProfileEmail(context));
        email.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startDialog(resources.getString(R.string.info_profile_input_email_dialog_title),
                        InfoProfileFragment.this.email.getText().toString(), TAG_EMAIL);
                return false;
            }
        });
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), resources.getString(R.string.info_profile_press_and_hold_to_edit_toast), Toast.LENGTH_SHORT).show();
            }
        });
        email.setTag(TAG_EMAIL);
        phone = (EditText)layout.findViewById(R.id.number_display);
        phone.setText(PrefManager.getProfilePhone(context));
        phone.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startDialog(resources.getString(R.string.info_profile_input_phone_number_dialog_title),
                        InfoProfileFragment.this.phone.getText().toString(), TAG_PHONE);
                return false;
            }
        });
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), resources.getString(R.string.info_profile_press_and_hold_to_edit_toast), Toast.LENGTH_SHORT).show();
            }
        });
        school = (EditText)layout.findViewById(R.id.university_display);
        school.setText(PrefManager.getProfileSchool(context));
        school.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startDialog(resources.getString(R.string.info_profile_input_school_name_dialog_title),
                        InfoProfileFragment.this.school.getText().toString(), TAG_SCHOOL);
                return false;
            }
        });
        school.setOnClickListener(new View.OnClickListener() {
            @Override
             public void onClick(View v) {
                Toast.makeText(getActivity(), resources.getString(R.string.info_profile_press_and_hold_to_edit_toast), Toast.LENGTH_SHORT).show();
            }
        });
        curriculum = (EditText)layout.findViewById(R.id.subjects_display);
        curriculum.setText(PrefManager.getProfileCurriculum(context));
        curriculum.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startDialog(resources.getString(R.string.info_profile_input_curriculum_dialog_title),
                        InfoProfileFragment.this.curriculum.getText().toString(), TAG_CURRICULUM);
                return false;
            }
        });
        curriculum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Toast.makeText(getActivity(), resources.getString(R.string.info_profile_press_and_hold_to_edit_toast), Toast.LENGTH_SHORT).show();
            }
        });
        return layout;
    }

    /**
     * Hides the soft keyboard using the touched view's window token, then hides every field's
     * cursor. Background resource 0 removes each field's background.
     */
    private void disable(View v){
        InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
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

    private void startDialog(String newTitle, String newDescription, int tag){
        // Setting the content view again replaces the views from the previous use, so the
        // listeners below are attached to new views each time.
        dialog.setContentView(R.layout.dialogbox_edit_profile);

        final TextView title = (TextView) dialog.findViewById(R.id.title);

        // The string resource is a format; newTitle is placed into it as its argument.
        title.setText(getResources().getString(R.string.info_profile_input_new_value_title, newTitle));

        final EditText editText = (EditText) dialog.findViewById(R.id.editText);
        editText.setText(newDescription);

        TextView dialogButtonSave = (TextView) dialog.findViewById(R.id.save);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // The tag rides on the save button and is read back in its click, so one listener serves
        // all four fields.
        dialogButtonSave.setTag(tag);
        dialogButtonSave.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                returnValue = editText.getText().toString();
                Toast.makeText(getActivity(), returnValue, Toast.LENGTH_SHORT).show();
                // Unboxes the Integer set above; the switch then picks the field to update.
                int tag = (int) v.getTag();
                SharedPreferences prefs = PrefManager.getProfilePreference(getContext());
                SharedPreferences.Editor editor = prefs.edit();

                switch (tag) {
                    case TAG_EMAIL:
                        email.setText(returnValue);
                        // The field's text is written under its own key with apply, which saves in
                        // the background. An empty input is stored as an empty string.
                        editor.putString("fbsp_email", email.getText().toString()).apply();
                        break;
                    case TAG_PHONE:
                        phone.setText(returnValue);
                        editor.putString("fbsp_phone", phone.getText().toString()).apply();
                        break;

                    case TAG_SCHOOL:
                        school.setText(returnValue);
                        editor.putString("fbsp_school", school.getText().toString()).apply();
                        break;
                    case TAG_CURRICULUM:
                        curriculum.setText(returnValue);
                        editor.putString("fbsp_curriculum", curriculum.getText().toString()).apply();
                        break;
                }
                // Dismiss closes the dialog after a save; Cancel closes it through cancel without
                // writing anything.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
