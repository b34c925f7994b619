/*
 * Profile tab showing redeem history as a ListView fed by TutorProfileRedeemHistoryAdapter with
 * three fixed sample date strings.
 */
package co.drasalix.snapask.tutorJava.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import co.drasalix.snapask.R;
import co.drasalix.snapask.tutorJava.Adapters.TutorProfileRedeemHistoryAdapter;

public class TutorRedeemProfileFragment extends Fragment {

    ListView listView;
    ListAdapter adapter;
    /**
     * Plain strings passed unchanged to the adapter; nothing here parses or sorts them.
     */
    String[] SampleDates={"07/07/2015", "06/07/2015", "05/07/2015"};

    public static TutorRedeemProfileFragment getInstance(int position){
        TutorRedeemProfileFragment rpf = new TutorRedeemProfileFragment();
        return rpf;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.tutor_fragment_redeem_profile, container, false);
        listView = (ListView) layout.findViewById(R.id.listView);
        // Built again on each view creation, so the list always starts from these three entries.
        adapter = new TutorProfileRedeemHistoryAdapter(getActivity(), SampleDates);
        listView.setAdapter(adapter);
        return layout;
    }
}
