/*
 * Profile tab showing payment history as a ListView fed by TutorProfilePaymentHistoryAdapter with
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
import co.drasalix.snapask.tutorJava.Adapters.TutorProfilePaymentHistoryAdapter;

public class TutorPaymentProfileFragment extends Fragment {
    ListView listView;
    ListAdapter adapter;
    /**
     * Fixed strings handed to the adapter as they stand; this fragment does no date parsing.
     */
    String[] SampleDates={"07/07/2015", "06/07/2015", "05/07/2015"};


    public static TutorPaymentProfileFragment getInstance(int position){
        TutorPaymentProfileFragment ppf = new TutorPaymentProfileFragment();
        return ppf;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.tutor_fragment_payment_profile, container, false);
        listView = (ListView) layout.findViewById(R.id.listView);
        // A new adapter is built on each view creation, so the list always starts from these three
        // entries.
        adapter = new TutorProfilePaymentHistoryAdapter(getActivity(), SampleDates);
        listView.setAdapter(adapter);
        return layout;
    }
}
