/*
 * Lists terms and conditions strings, one card per item: getView inflates the item layout for each
 * position and puts the string into its card text view.
 */
package co.drasalix.snapask.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class TermsAndConditionsAdapter extends ArrayAdapter<String> {

    public TermsAndConditionsAdapter(Context c, String[] termsAndConditions) {
        // The layout passed to the superclass is not the one getView inflates; getView builds
        // every row itself.
        super (c, co.drasalix.snapask.R.layout.activity_terms_and_conditions, termsAndConditions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater taCInflater = LayoutInflater.from(getContext());

        // Each call inflates a new row; convertView is not consulted.
        View customView = taCInflater.inflate(co.drasalix.snapask.R.layout.adapter_terms_and_conditions, parent, false);

        String termsAndConditionsText = getItem(position);

        TextView taCText = (TextView) customView.findViewById(co.drasalix.snapask.R.id.card);

        taCText.setText(termsAndConditionsText);

        return customView;

    }
}
