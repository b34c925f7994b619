/*
 * Shows each title string in the card text view of its own terms-and-conditions row, inflating a
 * new row for every position.
 */
package co.drasalix.snapask.tutorJava.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.drasalix.snapask.R;

public class TutorTermsAndConditionsAdapter extends ArrayAdapter<String> {

    public TutorTermsAndConditionsAdapter(Context context, String[] titles) {
        // The layout passed here is used only by ArrayAdapter's default getView. This class
        // overrides getView, so rows come from tutor_adapter_terms_and_conditions instead.
        super(context,R.layout.tutor_activity_terms_and_conditions, titles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View customView = LayoutInflater.from(getContext()).inflate(R.layout.tutor_adapter_terms_and_conditions, parent,false);

        String title = getItem(position);

        TextView textView = (TextView) customView.findViewById(R.id.card);

        textView.setText(title);

        return customView;
    }
}
