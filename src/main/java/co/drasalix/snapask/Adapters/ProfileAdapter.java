/*
 * Supplies the profile pager's pages. For the first three positions it picks the tutor or the
 * student fragment according to the role stored in preferences. The role is read once in the
 * constructor, so a role change only shows once a new adapter is built. The page count and the
 * titles both come from the same string array, so its length decides how many pages exist.
 */
package co.drasalix.snapask.Adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.ActivateActivity;
import co.drasalix.snapask.fragment.InfoProfileFragment;
import co.drasalix.snapask.fragment.PaymentProfileFragment;
import co.drasalix.snapask.fragment.RedeemProfileFragment;
import co.drasalix.snapask.fragment.SettingsProfileFragment;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.tutorJava.fragment.TutorInfoProfileFragment;
import co.drasalix.snapask.tutorJava.fragment.TutorPaymentProfileFragment;
import co.drasalix.snapask.tutorJava.fragment.TutorRedeemProfileFragment;

/**
 * The profile tabs: info, payment history, redeem history and settings. The titles come from
 * profile_tabs in the same order.
 */
public class ProfileAdapter extends FragmentPagerAdapter {

    String[] tabs;
    // A tutor's info, payment and redeem tabs are the tutor twins of the student's.
    boolean tutor;

    public ProfileAdapter(FragmentManager fm, Context c) {
        super(fm);
        tabs = c.getResources().getStringArray(R.array.profile_tabs);
        // A missing role reads as -1 and so counts as a student.
        tutor = PrefManager.getAppPreference(c).getInt(PrefManager.KEY_ROLE, -1) == ActivateActivity.ActivationModel.ROLE_TUTOR;
    }

    @Override
    public Fragment getItem(int position) {
        // Each fragment gets its own position as argument, and every position from 3 up gets the
        // settings page. For example, a tutor at position 1 gets
        // TutorPaymentProfileFragment.getInstance(1).
        switch (position) {
            case 0:
                return tutor ? TutorInfoProfileFragment.getInstance(position) : InfoProfileFragment.getInstance(position);
            case 1:
                return tutor ? TutorPaymentProfileFragment.getInstance(position) : PaymentProfileFragment.getInstance(position);
            case 2:
                return tutor ? TutorRedeemProfileFragment.getInstance(position) : RedeemProfileFragment.getInstance(position);
            default:
                return SettingsProfileFragment.getInstance(position);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs[position];
    }

    @Override
    public int getCount() {
        return tabs.length;
    }
}
