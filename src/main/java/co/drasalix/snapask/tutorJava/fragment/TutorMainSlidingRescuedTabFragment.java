/*
 * Tutor tab that shows a fixed list of three sample questions through
 * TutorMainSlidingRescuedTabAdapter, built on each view creation.
 */
package co.drasalix.snapask.tutorJava.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import co.drasalix.snapask.R;
import co.drasalix.snapask.tutorJava.Adapters.TutorMainSlidingRescuedTabAdapter;

public class TutorMainSlidingRescuedTabFragment extends Fragment {
    TutorMainSlidingRescuedTabAdapter adapter;
    ListView listView;

    /**
     * Category, qImages, descriptions and label are index-aligned with three entries each. Index 0
     * pairs "Mathematics", the first image, "Trignometry - Circumcentre" and "OPEN", so the arrays
     * are changed together.
     */
    static String[] Category = {"Mathematics", "Economics", "Sciences"};
    static int[] qImages = {R.drawable.dummy_question_image,
                            R.drawable.dummy_question_image2,
                            R.drawable.dummy_question_image3};
    static String[] descriptions = {"Trignometry - Circumcentre", "Price System", "Chemical Bonding"};
    static String[] label = new String[]{"OPEN", "PENDING", "DONE"};

    public static TutorMainSlidingRescuedTabFragment getInstance(int position) {
        TutorMainSlidingRescuedTabFragment slidingTabFragment = new TutorMainSlidingRescuedTabFragment();
        return slidingTabFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.tutor_fragment_main_sliding_rescued_tab, container, false);

        // The activity is passed twice, once as the context and once as a separate argument.
        adapter = new TutorMainSlidingRescuedTabAdapter(getActivity(), Category, descriptions, qImages, getActivity(), label);
        listView = (ListView) layout.findViewById(R.id.archive_listview);
        listView.setAdapter(adapter);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
}
