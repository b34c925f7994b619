/*
 * Shows the user's profile: the stored username, a pager filled by ProfileAdapter under a sliding
 * tab strip, and the user's Facebook picture on the floating button. onCreate wires the views and,
 * only when a network is active, starts loadFbPic. That task downloads the picture off the main
 * thread into the shared bmp field. Its onPostExecute squares the result through
 * createSquaredBitmap and puts it on the button.
 */
package co.drasalix.snapask.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.drasalix.snapask.Adapters.ProfileAdapter;
import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.view.SlidingTabLayoutView;

import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ProfileActivity extends FragmentActivity{

    private Bitmap bmp;
    private FloatingActionButton fab;
    private TextView username_display;
    private ImageView backButton;

    private ViewPager viewPager;
    private SlidingTabLayoutView stl;

    private String userFbname=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        username_display = (TextView) findViewById(R.id.username_display);
        backButton = (ImageView) findViewById(R.id.backButton);
        viewPager = (ViewPager) findViewById(R.id.profile_pager);
        stl = (SlidingTabLayoutView) findViewById(R.id.profile_tabs);

        // The picture is requested only when isOnline reports a network; otherwise a long toast
        // tells the user.
        if(isOnline()) {
            new loadFbPic().execute();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.no_internet_toast, Toast.LENGTH_LONG);
            toast.show();
        }
        // If no "username" key was saved, null is passed and the text view shows nothing.
        username_display.setText(PrefManager.getAppPreference(getApplicationContext()).getString("username", null));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The highlighted arrow is swapped in before leaving so the tap gets visible
                // feedback.
                backButton.setImageResource(R.drawable.back_arrow_highlight);
                onBackPressed();
            }
        });

        viewPager.setAdapter(new ProfileAdapter(getSupportFragmentManager(), getApplicationContext()));

        stl.setDistributeEvenly(true); // To make the Tabs Fixed set this true
        // Setting custom color for the Scroll bar indicator of the Tab View
        stl.setCustomTabColorizer(new SlidingTabLayoutView.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.colorHighlight);
            }
        });
        stl.setBackgroundColor(getResources().getColor(R.color.primaryColor));
        
        // Bound last, after the pager already has its adapter and the strip its styling.
        stl.setViewPager(viewPager);
    }

    /**
     * Crops to a centered square of the shorter side: the source is drawn at zero or negative
     * offsets over a white fill, so the longer side loses equal amounts at both ends. A 200x100
     * image gives dim 100 and x offset (100-200)/2 = -50, keeping columns 50 to 149. A null source
     * is logged and null is returned.
     */
    private static Bitmap createSquaredBitmap(Bitmap srcBmp) {
        if (srcBmp == null) {
            L.D(ProfileActivity.class.getSimpleName(), "not setting null bitmap");
        } else {
            int dim = Math.min(srcBmp.getWidth(), srcBmp.getHeight());
            Bitmap dstBmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dstBmp);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(srcBmp, (dim - srcBmp.getWidth()) / 2, (dim - srcBmp.getHeight()) / 2, null);
            return dstBmp;
        }
        return null;
    }

    /**
     * True when there is an active network that is connected or still connecting; no active
     * network gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Fetches the large Graph API profile picture for the Facebook id kept in preferences. Errors
     * are only logged, and the returned bmp is null when opening the connection fails or the
     * stream cannot be decoded.
     */
    private class loadFbPic extends AsyncTask<Void,Void,Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            URL image_value;
            try {
                String fbid=PrefManager.getFbId(getApplicationContext());
                image_value = new URL("https://graph.facebook.com/" + fbid + "/picture?type=large");
                bmp = null;

                try {
                    InputStream in = image_value.openConnection().getInputStream();
                    try {
                        bmp = BitmapFactory.decodeStream(in);
                    } finally {
                        // Closing in finally releases the stream even if decoding throws.
                        in.close();
                    }
                } catch (IOException e) {
                    Log.d("Profile",e.toString());
                }


            } catch (MalformedURLException e) {
                Log.d("Profile",e.toString());
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Runs on the main thread, so the view may be touched; a null download reaches
            // setImageBitmap as null.
            fab.setImageBitmap(createSquaredBitmap(bitmap));
        }
    }
}
