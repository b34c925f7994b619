/*
 * Shows a bitmap, sent as bytes in the "imgRes" extra, full screen in a PictureZoomModel view with
 * the "description" extra as text below it.
 */
package co.drasalix.snapask.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import co.drasalix.snapask.R;
import co.drasalix.snapask.model.PictureZoomModel;

public class ImageViewActivity extends Activity {

    PictureZoomModel hiddenImageView=null;
    TextView description=null; Bitmap b;
    String desc;


    /**
     * Shows the image passed as "imgRes" bytes full screen together with its description;
     * tapping the image closes the activity.
     */

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, otherwise the window
        // rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_view);
        hiddenImageView = (PictureZoomModel) findViewById(R.id.hidden_image_view);

        Bundle extras = getIntent().getExtras();

        if (getIntent().hasExtra("imgRes")) {
            // The whole array is decoded. Without the extra, b stays null and the view is given no
            // image.
            b = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("imgRes"), 0, getIntent().getByteArrayExtra("imgRes").length);
        }

        hiddenImageView.setImageBitmap(b);

        hiddenImageView.setVisibility(View.VISIBLE);
        // getString returns null when the key is missing, and the description then shows as empty.
        desc = extras.getString("description");
        description = (TextView) findViewById(R.id.description);
        description.setText(desc);

        hiddenImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
