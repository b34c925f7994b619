/*
 * Lists SOS questions, each row showing a category title from the adapter items plus the
 * description and Bitmap at the same index. Tapping a row's image encodes that bitmap as PNG and
 * opens TutorImageViewActivity with the bytes and the description. Tapping the row's rescue layout
 * goes through RescueDialog to a start-rescue dialog. Its Start button hands the row position to
 * the owning fragment's rescueQuestion.
 */
package co.drasalix.snapask.tutorJava.Adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.drasalix.snapask.R;
import co.drasalix.snapask.tutorJava.activity.TutorImageViewActivity;
import co.drasalix.snapask.tutorJava.fragment.TutorMainSlidingSOSTabFragment;
import co.drasalix.snapask.tutorJava.model.TutorPictureZoomModel;

import java.io.ByteArrayOutputStream;

public class TutorMainSlidingSOSTabAdapter extends ArrayAdapter<String> {

    /**
     * Indexed in step with description and with the category items given to the superclass.
     */
    Bitmap qImage[];
    String[] description;
    Activity activity;
    /**
     * The fragment this adapter's rows call back when a rescue is started.
     */
    Fragment fragment;
    Context context;
    /**
     * Overwritten on every getView call, so after a pass over the list it holds the rescue layout
     * of the last row built, not of any chosen row.
     */
    RelativeLayout rescueLayout;


    public TutorMainSlidingSOSTabAdapter(Context context, String[] category, String[] description, Bitmap[] qImage, Activity activity, Fragment fragment) {
        super(context, R.layout.tutor_adapter_main_sliding_sos_tab, category);
        this.description = description;
        this.qImage = qImage;
        this.activity = activity;
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is ignored, so every row gets its own
        // listeners and dialog.
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.tutor_adapter_main_sliding_sos_tab, parent, false);
        rescueLayout = (RelativeLayout) customView.findViewById(R.id.rescue_layout);


        String title = getItem(position);

        TextView cat = (TextView) customView.findViewById(R.id.category_textview);
        TextView desc = (TextView) customView.findViewById(R.id.description_textview);
        final ImageView image = (ImageView) customView.findViewById(R.id.question_image);

        cat.setText(title);
        desc.setText(description[position]);
        image.setImageBitmap(qImage[position]);

        // setImageBitmap gives the ImageView a BitmapDrawable, so this cast holds here; bm is
        // captured by the image listener.
        Drawable drawable = image.getDrawable();
        final Bitmap bm = ((BitmapDrawable)drawable).getBitmap();

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new Dialog(context);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.tutor_dialogbox_question_image_view);

                TutorPictureZoomModel image = (TutorPictureZoomModel)dialog.findViewById(R.id.question_image);
                image.setImageBitmap(bm);


                // The quality value 100 has no effect on lossless PNG. The whole bitmap is encoded
                // into memory at each tap and sent under "BMP", so the extra grows with the
                // bitmap's size.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                qImage[position].compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();


                Intent i = new Intent(activity,TutorImageViewActivity.class);
                i.putExtra("BMP",byteArray);
                i.putExtra("description",description[position]);

                activity.startActivity(i);
            }
        });

        // One dialog is made per row view when the row is built, and each tap on that row's rescue
        // layout reuses it. The no-title feature is requested before any content is set, which the
        // window requires.
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rescueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // position is the final getView parameter, so each row's listener passes its own
                // index.
                RescueDialog(dialog, position);
            }
        });

        return customView;
    }

    /**
     * Shows the start-rescue dialog. Cancel closes it. Start calls rescueQuestion(position) on this
     * adapter's fragment, which must be a TutorMainSlidingSOSTabFragment, then dismisses the dialog.
     */
    public void RescueDialog(final Dialog dialog, final int position){
        // Content is set again on each call, which replaces the earlier buttons, so listeners from
        // a previous showing do not pile up.
        dialog.setContentView(R.layout.tutor_dialogbox_start_rescue);



        TextView dialogButtonStart = (TextView) dialog.findViewById(R.id.start);
        // The view with id ok_text serves as the cancel button.
        TextView cancel = (TextView) dialog.findViewById(R.id.ok_text);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel dismisses the dialog and would also fire a cancel listener, though none
                // is set here.
                dialog.cancel();
            }
        });

        // Start casts fragment to TutorMainSlidingSOSTabFragment; any other Fragment type throws
        // ClassCastException before dismiss runs, leaving the dialog open.
        dialogButtonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TutorMainSlidingSOSTabFragment)fragment).rescueQuestion(position);
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        // The dialog appears only after both listeners are attached to the freshly set content.
        dialog.show();
    }
}
