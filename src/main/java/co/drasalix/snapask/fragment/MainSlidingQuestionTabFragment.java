/*
 * Inflates the questions-tab layout and keeps a reference to its list view. getInstance ignores
 * its position argument and returns a new instance without arguments.
 */
package co.drasalix.snapask.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import co.drasalix.snapask.Adapters.MainSlidingArchiveTabAdapter;
import co.drasalix.snapask.R;

public class MainSlidingQuestionTabFragment extends Fragment {

	ListView listView;
	
	static String[] Category = { "Mathematics", "Economics", "Sciences" };
	/**
	 * Drawable resource ids stored as ints, in the same order as Category and descriptions.
	 */
	static int[] qImages = { R.drawable.dummy_question_image, R.drawable.dummy_question_image2, R.drawable.dummy_question_image3 };
	static String[] descriptions = { "Trignometry - Circumcentre", "Price System", "Chemical Bonding" };
	
	MainSlidingArchiveTabAdapter adapter;
	
	
	public static MainSlidingQuestionTabFragment getInstance(int position) {
		MainSlidingQuestionTabFragment slidingTabFragment = new MainSlidingQuestionTabFragment();
		return slidingTabFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_main_sliding_questions_tab,
				container, false);
		// The list is found but given no adapter here, so it shows no rows until one is set.
		listView = (ListView) layout.findViewById(R.id.quetions_listview);
		
		return layout;
	}
}
