/*
 * Tutor tab that lists questions and reloads them on a swipe. A load starts two
 * QuestionIntentService requests and an HttpTutorQuestionList task that receives the email, the
 * token and this fragment. questionLoading rebuilds the list adapter from the arrays it is given.
 * setQuestionList keeps the question strings that rescueQuestion later looks up by index.
 * setEmailToken supplies the email and token before the view is built, in getInstance and again in
 * onCreate.
 */
package co.drasalix.snapask.tutorJava.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.drasalix.snapask.R;
import co.drasalix.snapask.http.HttpTutorQuestionList;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.service.QuestionIntentService;
import co.drasalix.snapask.tutorJava.Adapters.TutorMainSlidingSOSTabAdapter;
import co.drasalix.snapask.tutorJava.activity.TutorMainActivity;

import java.util.ArrayList;

/**
 * SOS tab listing questions. questionLoading and setQuestionList refill the list and toggle the
 * empty-state text.
 */
public class TutorMainSlidingSOSTabFragment extends Fragment {

    TutorMainSlidingSOSTabAdapter adapter;
    ListView listView;
    TextView AskQuestionText;
    String email,token;

    View layout;
    ArrayList<String> questionList;
    Activity activity;

    private SwipeRefreshLayout swipeRefreshLayout;

    static String[] Category = {"Mathematics", "Economics", "Sciences"};
    static int[] qImages = {R.drawable.dummy_question_image, R.drawable.dummy_question_image2, R.drawable.dummy_question_image3};
    static String[] descriptions = {"Trignometry - Circumcentre", "Price System", "Chemical Bonding"};

    /**
     * position is not used. The token is also kept in the fragment arguments, so a fragment the
     * system recreates sets its values again in onCreate.
     */
    public static TutorMainSlidingSOSTabFragment getInstance(int position, String email, String token, Activity activity) {
        TutorMainSlidingSOSTabFragment slidingTabFragment = new TutorMainSlidingSOSTabFragment();
        slidingTabFragment.setEmailToken(email,token,activity);
        Bundle args = new Bundle();
        args.putString("token", token);
        slidingTabFragment.setArguments(args);
        return slidingTabFragment;
    }

    private void setEmailToken(String email, String token, Activity activity){
        // The email field holds the log-in's real email, not the email argument.
        this.email = PrefManager.getRealEmail(activity);
        this.token = token;
        this.activity = activity;
    }

    /**
     * Holds this fragment for the refresh listener, where this would refer to the listener itself.
     */
    Fragment thisFragment= this;
    /**
     * Reads layout and AskQuestionText, so onCreateView must have run first, and the log needs a
     * non-null categories. Each call builds a new adapter. The empty-state text follows qImages
     * alone: three categories with a zero-length image array still show it.
     */
    public void questionLoading(String[] categories, String[] questions, Bitmap[] qImages) {
        Log.d("number",categories.length+"");
        adapter = new TutorMainSlidingSOSTabAdapter(layout.getContext(), categories, questions, qImages, getActivity(), this);
        listView = (ListView)layout.findViewById(R.id.quetions_listview);
        listView.setAdapter(adapter);
        if(qImages==null || qImages.length==0) AskQuestionText.setVisibility(View.VISIBLE);
        else AskQuestionText.setVisibility(View.GONE);
    }

    /**
     * Only ever shows the empty-state text. Hiding it is left to onRefresh, or to questionLoading
     * when images are present.
     */
    public void setQuestionList(ArrayList<String> list){
        questionList = list;
        if(list==null || list.size()<1) AskQuestionText.setVisibility(View.VISIBLE);
    }

    /**
     * i indexes the list from setQuestionList, and activity must be a TutorMainActivity.
     */
    public void rescueQuestion(Integer i) {
        Log.d("Test 2: archiveList", questionList.get(i));
        ((TutorMainActivity) activity).startConversation(questionList.get(i),false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments holds the token set in getInstance, and the system keeps those arguments
        // when it recreates the fragment. The email argument is null because setEmailToken reads
        // the email from PrefManager anyway.
        setEmailToken(null, getArguments().getString("token"), getActivity());
    }

    /**
     * Sends two separate start requests to the same service, one for each action string.
     * getActivity is used as the context, so the fragment must be attached.
     */
    private void loadQuestionList() {
        Context ctx = getActivity();
        Intent qisIntent = new Intent(ctx, QuestionIntentService.class);
        qisIntent.setAction("co.drasalix.snapask.service.QuestionIntentService.ACTION_GET_ACTIVE");
        ctx.startService(qisIntent);
        Intent qisIntent2 = new Intent(ctx, QuestionIntentService.class);
        qisIntent2.setAction("co.drasalix.snapask.service.QuestionIntentService.ACTION_GET_OPEN_QUESTION");
        ctx.startService(qisIntent2);
    }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layout = inflater.inflate(R.layout.tutor_fragment_main_sliding_sos_tab, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipeRefreshLayout);

        AskQuestionText = (TextView) layout.findViewById(R.id.askQuestionText);

        swipeRefreshLayout.setColorSchemeResources(R.color.accentColor);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Hidden up front; questionLoading or setQuestionList show it again if the new
                // results are empty.
                AskQuestionText.setVisibility(View.GONE);
                // to update data after scrolling down
                loadQuestionList();
                Toast.makeText(getActivity(), getResources().getString(R.string.refresh_toast), Toast.LENGTH_SHORT).show();
                // Same task as the initial load; thisFragment stands in for this inside the
                // listener.
                new HttpTutorQuestionList(email, token, thisFragment).execute();
                // Turns the spinner off at once, without waiting on the service requests or the
                // task.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // initial load of the question list
        loadQuestionList();
        // Runs every time onCreateView does, so each rebuild of the view reloads the list.
        HttpTutorQuestionList getQuestion = new HttpTutorQuestionList(email,token,this);
        getQuestion.execute();

        return layout;
    }
}
