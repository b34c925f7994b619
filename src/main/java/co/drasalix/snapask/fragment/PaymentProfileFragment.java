/*
 * Shows the payment history list, which holds a single row made from the coming-soon string and
 * drawn by TutorProfilePaymentHistoryAdapter. getInstance ignores its position argument.
 */
package co.drasalix.snapask.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import co.drasalix.snapask.tutorJava.Adapters.TutorProfilePaymentHistoryAdapter;
import co.drasalix.snapask.R;

public class PaymentProfileFragment extends Fragment {

	ListAdapter adapter;
	ListView listView;
	
	public static PaymentProfileFragment getInstance(int position){
		PaymentProfileFragment ppf = new PaymentProfileFragment();
		return ppf;
	}
	
    @Nullable
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_payment_profile, container, false);

		listView = (ListView) layout.findViewById(R.id.listView);
		
		// A one-element array, so the adapter gets exactly one row.
		String[] SampleDates = { getResources().getString(R.string.payment_history_coming_soon)};

		adapter = new TutorProfilePaymentHistoryAdapter(getActivity(), SampleDates);
		listView.setAdapter(adapter);
		
		return layout;
	}
}
