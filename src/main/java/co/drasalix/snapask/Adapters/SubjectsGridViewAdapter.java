/*
 * Shows a two-column grid of subject tiles built from parallel lists of names, ids and drawable
 * resources passed in by an activity, and sizes each tile from the screen width. The constructor
 * turns the lists into SubjectsGridViewItemModel items once. Binding sets each tile's name and
 * image and gives its holder the id found for that name. Tapping a tile reads the stored role and
 * records a Mixpanel event with the subject name. The holder's selectImage path copies its id into
 * the static subId and offers camera, gallery or cancel, passing on the session values the adapter
 * received.
 */
package co.drasalix.snapask.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.ActivateActivity;
import co.drasalix.snapask.activity.CameraActivity;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.model.MixpanelModel;
import co.drasalix.snapask.model.SubjectsGridViewItemModel;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SubjectsGridViewAdapter extends RecyclerView.Adapter<SubjectsGridViewAdapter.ViewHolder> {
    Activity main;

    /**
     * Parallel lists: subject.get(i) is the name whose id is subjectId.get(i); subLocation depends
     * on this pairing.
     */
    ArrayList<String> subject;
    ArrayList<Integer> subjectId;
    List<SubjectsGridViewItemModel> mItems;
    String token, email, username;
    Integer id;
    /**
     * These session values are copied into every ViewHolder so the camera path can pass them on as
     * intent extras.
     */
    int tokenTotal;
    /**
     * Static, so one value is shared by every adapter and holder; selectImage writes it, and
     * getSubID and the dialog callbacks read it.
     */
    static Integer subId;
    /**
     * Static, so each new ViewHolder overwrites it; it points at the parent layout of the most
     * recently created holder.
     */
    static LinearLayout parentLayout;
    //variables for subject picture
    int[] gridPic;

    public  SubjectsGridViewAdapter(Activity c, ArrayList<String> abbr,
                                   ArrayList<Integer> subId, String token, String email,
                                   Integer id, String
                                   username, int[] gridPic, int tokenTotal) {
        main = c;
        //names of the subjects that will be displayed
        subject = abbr;
        subjectId = subId;
        mItems = new ArrayList<>();
        //activity variables
        this.token = token;
        this.email = email;
        this.id = id;
        this.username = username;

        //picture
        this.gridPic = gridPic;
        //token total
        this.tokenTotal = tokenTotal;
        // Only the first gridPic.length names get a drawable and an id. For example, with 5 names
        // and 3 pictures, items 3 and 4 get resource 0 and no id on the model.
        int gridPictureLength = gridPic.length;
        // initialize mItems
        for (int i = 0; i < subject.size(); i++) {
            SubjectsGridViewItemModel item = new SubjectsGridViewItemModel();
            item.setName(subject.get(i));
            if (i < gridPictureLength) {
                item.setRes(gridPic[i]);
                // Reads from the subId parameter, not the static field of the same name.
                item.setId(subId.get(i));
                Log.d("Tracer", "Set resource is:"+gridPic[i]);
            } else {
                item.setRes(0); //Setting a null image otherwise
            }
            mItems.add(item);
        }


    }

    public SubjectsGridViewItemModel getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.adapter_subjects_gridview, viewGroup, false);

        return new ViewHolder(v, token, email, id, username, tokenTotal);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        SubjectsGridViewItemModel subject = mItems.get(position);
        viewHolder.subject_name.setText(subject.getName());
        Context context = viewHolder.imageView.getContext();
        int imageResId = subject.getRes();
        // A resource of 0 means no picture, and the image is cleared so a recycled holder does not
        // keep a previous tile's drawable.
        if (imageResId != 0) {
            Picasso.with(context).load(imageResId).fit().centerInside().into(viewHolder.imageView);
        } else {
            //Clear the drawableRes
            viewHolder.imageView.setImageDrawable(null);
        }
        Log.d("Tracer", "Resource is:"+subject.getRes());
        // The id comes from a name lookup rather than from the item, so tiles beyond gridPic's
        // length, whose item id was never set, still get their subjectId entry.
        viewHolder.setSubId(subLocation(subject.getName()));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Returns the id of the subject with the given name, or 0 if there is none
     */
    Integer subLocation(String name) {

        // Scans in list order, so when names repeat the first one's id is returned.
        for (int i = 0; i < subject.size(); i++) {
            if (name.equals(subject.get(i))) {
                return subjectId.get(i);
            }
        }

        return 0;
    }

    /**
     * Returns the static subId, which stays null until a holder's selectImage runs.
     */
    public Integer getSubID() {
        return subId;
    }
    /**
     * Provides a cache of the children views
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on every bind from subLocation; selectImage copies it into the shared static subId.
         */
        private Integer mSubId;

        public TextView subject_name;
        public ImageView imageView;
        public View topLayout;

        public ViewHolder(View itemView, String token, String email, Integer id, String username,
                          int tokenTotal) {
            super(itemView);
            final Context context = itemView.getContext();

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Half the screen width, for two columns. On a 1080 px wide screen: width 540,
            // iPadding 83, scaledWidth 472, right and bottom padding (540-472)/2 = 34, top layout 506
            // square, image 450.
            int width = size.x / 2;

            // Horizontal padding for the tile's top layout: one thirteenth of the full screen
            // width, not of one column.
            int iPadding = size.x / 13;

            // The tile body takes seven eighths of a column; the remaining eighth is split between
            // the right and bottom padding set next.
            int scaledWidth = (width * 7) / 8;
            //Set right and bottom padding for the parent view.

            parentLayout = (LinearLayout) itemView.findViewById(
                    R.id.parentlayout);
            parentLayout.setPadding(0, 0, (width - scaledWidth) / 2,
                    (width - scaledWidth) / 2);
            //end of padding

            topLayout = itemView.findViewById(R.id.top_layout);
            // The square's side is scaledWidth plus one padding share, so with the parent's right
            // padding added the tile fills about one column width.
            topLayout.setLayoutParams(new FrameLayout.LayoutParams(scaledWidth + ((width - scaledWidth) / 2), scaledWidth + ((width - scaledWidth) / 2)));
            topLayout.setPadding(iPadding, 0, iPadding, 0);
            subject_name = (TextView) itemView.findViewById(R.id.subject_name);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);

            // The image is 5/6 of half the screen, independent of scaledWidth.
            width = width * 5 / 6;
            // Changes the existing layout params in place; a freshly inflated row has not been
            // laid out yet, so the new size is used at its first layout.
            imageView.getLayoutParams().width = width;
            imageView.getLayoutParams().height = width;

            topLayout.setOnClickListener(new View.OnClickListener() {
                final int SELECT_FILE = 112;
                @Override
                public void onClick(View v) {

                    // The role defaults to -1 when none is stored and is converted to its display
                    // string for the analytics event.
                    int role = PrefManager.getAppPreference(context).getInt("role", -1);

                    new MixpanelModel.Builder().setRole(
                            ActivateActivity.ActivationModel.roleToString(role))
                            .registerEvent(
                                    context,
                                    R.string.mixpanel_subject_selected,
                                    subject_name.getText().toString()
                            );
                }

                private void selectImage(final String text) {

                    //holding the different options
                    final CharSequence[] items = context.getResources().getStringArray(R.array.take_photo_dialog_items);

                    // Publishes this holder's id through the static field, so the dialog callbacks
                    // and getSubID see the tile that was tapped.
                    subId = mSubId;

                    //dialog box that appears
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setTitle(context.getResources().getString(R.string.send_photo_dialog_title));
                    builder.setItems(items, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // The choice is an index into take_photo_dialog_items: 0 camera, 1
                            // gallery, 2 dismiss; any other index does nothing.
                            switch(item){
                                case 0:
                                    //users intention to use camera
                                    Log.d("Tracer", "SGVA: about to call cameraActivity.class intent");
                                    Intent intent = new Intent(context, CameraActivity.class);

                                    Bundle bundle = new Bundle();
                                    bundle.putString("token", token);
                                    bundle.putString("email", email);
                                    // putInt unboxes subId, so this relies on mSubId having been
                                    // set by a bind before selectImage ran.
                                    bundle.putInt("subId", subId);
                                    bundle.putString("username", username);
                                    bundle.putInt("tokenTotal", tokenTotal);
                                    Log.v("tokenCheck", "SubjectsGridViewAdapter: " + tokenTotal);
                                    bundle.putInt("id", id);

                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                    // The calling activity is finished only when the context is an
                                    // Activity; otherwise the camera starts and the caller stays.
                                    if (context instanceof Activity) {
                                        ((Activity) context).finish();
                                    }
                                    break;

                                case 1:
                                    //gallery option

                                    Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                    // Here subId goes as a string extra on the pick intent, unlike
                                    // the int extra in the camera bundle.
                                    intent2.putExtra("subId", Integer.toString(subId));

                                    // Request code SELECT_FILE (112) lets the activity recognise
                                    // the gallery result; with a context that is not an Activity,
                                    // nothing is launched.
                                    if (context instanceof Activity) {
                                        ((Activity) context).startActivityForResult(intent2, SELECT_FILE);
                                    }
                                    break;

                                case 2:
                                    // dismiss the dialog box
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });
        }

        public void setSubId(Integer subId) {
            mSubId = subId;
        }
    }
}
