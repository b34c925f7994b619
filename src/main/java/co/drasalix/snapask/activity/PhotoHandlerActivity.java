/*
 * Opens a full-screen viewer without a title bar for one image URL, and closes it on a tap. The
 * static listener is the entry point: it reads the URL from the tapped view's tag, so any view
 * wired to it must carry a String tag or null. Picasso loads the URL from the intent extra into
 * the zoomable view.
 */
package co.drasalix.snapask.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.squareup.picasso.Picasso;

import co.drasalix.snapask.R;
import co.drasalix.snapask.model.PictureZoomModel;

/**
 * Shows the picture at the URL that a tapped view carries as its tag full screen, zoomable;
 * tapping the picture closes it.
 */
public class PhotoHandlerActivity extends Activity {

    private static final String EXTRA_URL = "co.drasalix.snapask.activity.PhotoHandlerActivity.EXTRA_URL";

    public static final View.OnClickListener DefaultOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), PhotoHandlerActivity.class)
                    .putExtra(EXTRA_URL, (String) v.getTag());
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK; without it the platform throws.
            if (!(v.getContext() instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            v.getContext().startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_view);
        PictureZoomModel imageView = (PictureZoomModel) findViewById(R.id.hidden_image_view);
        Picasso.with(this).load(getIntent().getStringExtra(EXTRA_URL)).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
