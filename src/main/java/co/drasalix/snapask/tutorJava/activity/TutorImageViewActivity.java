package co.drasalix.snapask.tutorJava.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import co.drasalix.snapask.R;
import co.drasalix.snapask.tutorJava.model.TutorPictureZoomModel;

/**
 * Shows a question's picture full screen with its description; tapping the picture closes it.
 * The SOS list sends the picture as PNG bytes under "BMP", the rescued list a drawable id under
 * "imgRes".
 */
public class TutorImageViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.tutor_activity_image_view);
        TutorPictureZoomModel image = (TutorPictureZoomModel) findViewById(R.id.hidden_image_view);

        if (getIntent().hasExtra("BMP")) {
            byte[] bytes = getIntent().getByteArrayExtra("BMP");
            image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } else {
            image.setImageResource(getIntent().getIntExtra("imgRes", 0));
        }
        ((TextView) findViewById(R.id.description)).setText(getIntent().getStringExtra("description"));

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
