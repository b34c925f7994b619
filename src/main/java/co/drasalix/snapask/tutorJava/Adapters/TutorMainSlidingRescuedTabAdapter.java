/*
 * Fills each list row with a category title taken from the adapter's own items, plus the
 * description and drawable resource at the same index in the parallel arrays given to the
 * constructor. Tapping a row's image opens TutorImageViewActivity with that resource id and
 * description as extras. Both arrays must therefore be at least as long as the category array.
 */
package co.drasalix.snapask.tutorJava.Adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.drasalix.snapask.R;
import co.drasalix.snapask.tutorJava.activity.TutorImageViewActivity;
import co.drasalix.snapask.tutorJava.model.TutorPictureZoomModel;

public class TutorMainSlidingRescuedTabAdapter extends ArrayAdapter<String> {

    String[] description;
    int[] qImage;
    TextView tag;
    Activity activity;
    int colorOpen, colorPending, colorDone, colorText;
    Context context;
    String[] label;


    /**
     * category becomes the ArrayAdapter item list, so getCount and getItem come from it, while
     * description and qImage are read by position; index i in each array must describe the same
     * question.
     */
    public TutorMainSlidingRescuedTabAdapter(Context context, String[] category, String[] description, int[] qImage, Activity activity, String[] tag) {
        super(context, R.layout.tutor_adapter_main_sliding_rescued_tab, category);
        this.description = description;
        this.qImage = qImage;
        this.activity = activity;
        this.context = context;
        this.label = tag;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row view is inflated on every call and convertView is not used, so nothing from
        // one position carries over to another.
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.tutor_adapter_main_sliding_rescued_tab, parent, false);

        colorOpen = customView.getResources().getColor(R.color.open);
        colorPending = customView.getResources().getColor(R.color.primaryColor);
        colorDone = customView.getResources().getColor(R.color.done);
        colorText = customView.getResources().getColor(R.color.FAFAFA);

        String title = getItem(position);

        TextView cat = (TextView) customView.findViewById(R.id.category_textview);
        final TextView desc = (TextView) customView.findViewById(R.id.description_textview);
        final ImageView image = (ImageView) customView.findViewById(R.id.question_image);

        cat.setText(title);
        desc.setText(description[position]);
        image.setImageResource(qImage[position]);

        // The cast to BitmapDrawable holds only when the resource at qImage[position] is a bitmap
        // image; bm is then captured by the click listener below.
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

                // position is final so the listener can read it. For position 2 the intent carries
                // qImage[2] under "imgRes" and description[2] under "description".
                Intent i = new Intent(activity, TutorImageViewActivity.class);
                i.putExtra("imgRes",qImage[position]);
                i.putExtra("description",description[position]);

                activity.startActivity(i);
            }



        });
        return customView;
    }




}
