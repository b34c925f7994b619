/*
 * Shows each string of the given array in the date_text view of a payment-history row, one string
 * per row. A new row is inflated on every getView call and convertView is not used.
 */
package co.drasalix.snapask.tutorJava.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.drasalix.snapask.R;

public class TutorProfilePaymentHistoryAdapter extends ArrayAdapter<String> {

    /**
     * DateTime backs the item list, so the row count equals its length.
     */
    public TutorProfilePaymentHistoryAdapter(Context context, String[] DateTime) {
        super(context, R.layout.tutor_adapter_payment_history_profile,DateTime);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.tutor_adapter_payment_history_profile, parent,false);

        String title = getItem(position);
        TextView textView = (TextView) customView.findViewById(R.id.date_text);

        textView.setText(title);

        return customView;
    }
}
