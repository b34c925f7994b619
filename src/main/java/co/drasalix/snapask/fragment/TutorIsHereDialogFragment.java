/*
 * Shows a dialog with a tutor's name, school, rating and picture. These come from four strings
 * that newInstance stores in the fragment arguments and onCreate reads back into fields.
 * onCreateDialog builds the view from those fields, and the start button just dismisses the
 * dialog.
 */
package co.drasalix.snapask.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.drasalix.snapask.R;
import co.drasalix.snapask.utils.APIUtil;

import com.squareup.picasso.Picasso;

public class TutorIsHereDialogFragment extends DialogFragment {

    private static final String BUNDLE_TUTOR_NAME = "co.drasalix.snapask.fragment.TutorIsHereDialogFragment.BUNDLE_TUTOR_NAME";
    private static final String BUNDLE_TUTOR_IMAGE = "co.drasalix.snapask.fragment.TutorIsHereDialogFragment.BUNDLE_TUTOR_IMAGE";
    private static final String BUNDLE_SCHOOL_NAME = "co.drasalix.snapask.fragment.TutorIsHereDialogFragment.BUNDLE_SCHOOL_NAME";
    private static final String BUNDLE_RATING = "co.drasalix.snapask.fragment.TutorIsHereDialogFragment.BUNDLE_RATING";

    private String mTutorName;
    private String mTutorImage;
    private String mSchoolName;
    private String mRating;

    /**
     * Any of the four values may be null. Missing text leaves its view empty, and a null image
     * skips the picture load.
     */
    public static TutorIsHereDialogFragment newInstance(String tutorName, String tutorImage, String schoolName, String rating) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_TUTOR_NAME, tutorName);
        args.putString(BUNDLE_TUTOR_IMAGE, tutorImage);
        args.putString(BUNDLE_SCHOOL_NAME, schoolName);
        args.putString(BUNDLE_RATING, rating);

        TutorIsHereDialogFragment fragment = new TutorIsHereDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (bundle != null) {
            // Each value falls back to null when its key is absent. With no arguments at all, the
            // fields stay null.
            mTutorName = bundle.getString(BUNDLE_TUTOR_NAME, null);
            mSchoolName = bundle.getString(BUNDLE_SCHOOL_NAME, null);
            mTutorImage = bundle.getString(BUNDLE_TUTOR_IMAGE, null);
            mRating = bundle.getString(BUNDLE_RATING, null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // The dialog is built with the light device-default theme around a custom view.
        AlertDialog.Builder b = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.dialogbox_tutor_arrived, null, false);

        b.setView(v);

        DialogInterface.OnClickListener dialogClickListener = null;

        // The target fragment is checked first. The activity is only consulted while no listener
        // has been found, so a listening target fragment wins.
        Fragment f = getTargetFragment();
        if (dialogClickListener == null && f != null) {
            if (f instanceof DialogInterface.OnClickListener) {
                dialogClickListener = (DialogInterface.OnClickListener) f;
            }
        }

        Activity activity = getActivity();
        if (dialogClickListener == null && activity != null) {
            if (activity instanceof DialogInterface.OnClickListener) {
                dialogClickListener = (DialogInterface.OnClickListener) getActivity();
            }
        }

        final ImageView image = (ImageView) v.findViewById(R.id.profilepic);
        // The image value is appended to APIUtil.getBaseUrl() after a slash: a value of img/a.png
        // loads from the base URL followed by /img/a.png. Without a value, the view keeps its
        // layout's own content.
        if (mTutorImage != null) {
            Picasso.with(context).load(APIUtil.getBaseUrl() + "/" + mTutorImage).into(image);
        }

        final TextView tutorname = (TextView) v.findViewById(R.id.tutorname);
        // A null name, school or rating shows as empty text.
        tutorname.setText(mTutorName);

        final TextView schoolname = (TextView) v.findViewById(R.id.tutorschool);
        schoolname.setText(mSchoolName);

        final TextView ratingText = (TextView) v.findViewById(R.id.rating);
        ratingText.setText(mRating);

        RelativeLayout startbtn = (RelativeLayout) v.findViewById(R.id.startbtn);
        startbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start button only closes the dialog and does nothing else.
                dismiss();
            }
        });

        return b.create();
    }
}
