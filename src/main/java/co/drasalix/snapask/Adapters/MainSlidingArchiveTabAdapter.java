/*
 * Binds one archive row for each entry of the category array handed to ArrayAdapter. The
 * description, bitmap and status label for a row come from the same index of parallel arrays, so
 * each of those arrays must be at least as long as the categories. Rows are recycled through
 * convertView, and both click listeners are set again on every getView call so each uses the
 * current position. Tapping the picture sends its bytes to ImageViewActivity; the view button
 * calls back into the fragment, which must be a MainSlidingArchiveTabFragment.
 */
package co.drasalix.snapask.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.ImageViewActivity;
import co.drasalix.snapask.fragment.MainSlidingArchiveTabFragment;

/**
 * Rows of the archive tab: subject, description, thumbnail and a status tag (PENDING, OPEN or
 * DONE). The picture opens full screen; "view" opens the question through the fragment.
 */
public class MainSlidingArchiveTabAdapter extends ArrayAdapter<String> {

    String[] description;
    Bitmap[] qImage;
    Activity activity;
    Fragment fragment;
    String[] label;

    public MainSlidingArchiveTabAdapter(Context context, String[] category, String[] description, Bitmap[] qImage, Activity activity, Fragment fragment, String[] label) {
        super(context, R.layout.adapter_main_sliding_archive_tab, category);
        this.description = description;
        this.qImage = qImage;
        this.activity = activity;
        this.fragment = fragment;
        this.label = label;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The recycled row is reused when one is given. Every field below is overwritten, so
        // nothing from its previous position stays visible.
        View customView = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.adapter_main_sliding_archive_tab, parent, false);

        ((TextView) customView.findViewById(R.id.category_textview)).setText(getItem(position));
        ((TextView) customView.findViewById(R.id.description_textview)).setText(description[position]);
        ImageView image = (ImageView) customView.findViewById(R.id.question_image);
        image.setImageBitmap(qImage[position]);

        TextView tag = (TextView) customView.findViewById(R.id.tag);
        tag.setText(label[position]);
        tag.setTextColor(getContext().getResources().getColor(R.color.FAFAFA));
        // Any label other than OPEN or PENDING, including null, gets the done colour.
        int color = "OPEN".equals(label[position]) ? R.color.open
                : "PENDING".equals(label[position]) ? R.color.primaryColor : R.color.done;
        tag.setBackgroundColor(getContext().getResources().getColor(color));

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row without a bitmap has nothing to enlarge, so the tap does nothing.
                if (qImage[position] == null) return;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The bitmap goes to ImageViewActivity as JPEG bytes at quality 90 under "imgRes",
                // together with the row's description.
                qImage[position].compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                Intent i = new Intent(activity, ImageViewActivity.class);
                i.putExtra("imgRes", bytes.toByteArray());
                i.putExtra("description", description[position]);
                activity.startActivity(i);
            }
        });

        ((Button) customView.findViewById(R.id.view_image_textview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainSlidingArchiveTabFragment) fragment).seeArchive(position);
            }
        });
        return customView;
    }
}
