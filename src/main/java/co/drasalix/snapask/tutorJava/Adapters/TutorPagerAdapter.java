/*
 * Supplies the two fragments of the tutor main screen's swipe tabs and builds each tab label as an
 * icon followed by its title. getItem passes the email, token and activity from the constructor to
 * the SOS tab fragment. getPageTitle scales each tab's icon to a fifteenth of the screen width.
 */
package co.drasalix.snapask.tutorJava.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import co.drasalix.snapask.R;
import co.drasalix.snapask.tutorJava.fragment.TutorMainSlidingRescuedTabFragment;
import co.drasalix.snapask.tutorJava.fragment.TutorMainSlidingSOSTabFragment;

/**
 * This is a two-tab pager: SOS and rescued. getCount, icons and the tab titles must stay in step,
 * because getPageTitle indexes icons and tabs by position.
 */
public class TutorPagerAdapter extends FragmentPagerAdapter {

    /**
     * Static, so shared by every instance; both positions use the same drawable.
     */
    public static int[] icons = {
            R.drawable.rescue,
            R.drawable.rescue
    };


    String[] tabs;
    protected Context main;
    /**
     * These two fields are overwritten by each getPageTitle call and hold only the most recent
     * label.
     */
    ImageSpan imageSpan = null;
    SpannableString spannablestring;
    TextView title;
    String email, token;
    Activity activity;

    public TutorPagerAdapter(FragmentManager fm, Context c,String email,String token,Activity activity) {
        super(fm);
        main = c;
        // Titles come from a string array resource; getPageTitle reads entries 0 and 1, so the
        // array needs at least two.
        tabs = main.getResources().getStringArray(R.array.main_activity_tabs);
        this.email = email;
        this.token = token;
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // Both getInstance calls run on every request; positions 0 and 1 return a fragment. Any
        // other position gets null.
        TutorMainSlidingSOSTabFragment mst0 = TutorMainSlidingSOSTabFragment.getInstance(position,email,token,activity);
        TutorMainSlidingRescuedTabFragment mst1 = TutorMainSlidingRescuedTabFragment.getInstance(position);


        switch (position) {
            case 0:
                return mst0;
            case 1:
                return mst1;

        }
        return null;
    }


    @Override
    public CharSequence getPageTitle(int position) {

        WindowManager wm = (WindowManager)main.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The icon side is a fifteenth of the screen width: 1080 px gives a 72 px square, and
        // integer division drops any remainder.
        int width = size.x/15;

        Drawable image = main.getResources().getDrawable(icons[position]);
        image.setBounds(0, 0, width, width);
        imageSpan = new ImageSpan(image);
        // The three leading spaces leave room for the icon. The span covers character 0 only, so
        // the first space becomes the image and two spaces remain before the title.
        spannablestring = new SpannableString("   "+tabs[position].toString());
        spannablestring.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return spannablestring;
    }


    @Override
    public int getCount() {
        return 2;
    }

}
