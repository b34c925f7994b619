/*
 * Shows a student's question list. onCreate starts QuestionIntentService twice, once for active
 * and once for archived questions, and reads the stored user id. onCreateView records an analytics
 * event, shows the stored ask-token count and wires a RecyclerView to a QuestionAdapter. The rows
 * come from a CursorLoader over CoreContentProvider's questions URI. Its cursor is handed to the
 * adapter when loaded and taken back on reset.
 */
package co.drasalix.snapask.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.drasalix.snapask.Adapters.MainSlidingArchiveTabAdapter;
import co.drasalix.snapask.Adapters.QuestionAdapter;
import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.ActivateActivity;
import co.drasalix.snapask.activity.MainActivity;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.model.MixpanelModel;
import co.drasalix.snapask.provider.CoreContentProvider;
import co.drasalix.snapask.service.QuestionIntentService;

public class StudentSOSFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    MainSlidingArchiveTabAdapter adapter;
    TextView askAQuestionText;
    RelativeLayout shrinkedLayout;
    RelativeLayout expandedLayout;
    ImageView upTriangle;
    ImageView downTriangle;
    TextView title;
    ImageView titleIcon;
    TextView topup;
    private TextView availableAsks;
    String tag;

    private RecyclerView mRecyclerView;
    private QuestionAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private int mUserId;

    /**
     * The only loader id that onCreateLoader answers.
     */
    private static final int LOADER_QUESTION = 1;

    Animation rotate1, rotate2;

    public static Fragment newInstance() {
        StudentSOSFragment fragment = new StudentSOSFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // start in background to get active questions
        Context context = getActivity();
        // The two requests differ only in their action string and are both started on each
        // fragment creation.
        Intent activeIntent = new Intent(context, QuestionIntentService.class);
        activeIntent.setAction("co.drasalix.snapask.service.QuestionIntentService.ACTION_GET_ACTIVE");
        context.startService(activeIntent);

        // starts in background to get archived questions
        Intent archiveIntent = new Intent(context, QuestionIntentService.class);
        archiveIntent.setAction("co.drasalix.snapask.service.QuestionIntentService.ACTION_GET_ARCHIVE");
        context.startService(archiveIntent);

        // The id is read once here and attached to the analytics event in onCreateView.
        mUserId = PrefManager.getId(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context context = getActivity();
        // A missing role is read as -1 and passed as is to roleToString.
        int role = PrefManager.getAppPreference(context).getInt("role",-1);
        new MixpanelModel.Builder()
                .setRole(ActivateActivity.ActivationModel.roleToString(role))
                .setUserId(mUserId)
                .registerEvent(context, R.string.mixpanel_opened_questions_list);

        View layout = inflater.inflate(R.layout.fragment_student_sos, container, false);


        // A missing token count shows as 0. The int is turned into text by string concatenation,
        // so 3 shows as "3".
        final int tokenTotal = PrefManager.getAppPreference(context).getInt("token_total", 0);
        askAQuestionText = (TextView) layout.findViewById(R.id.askQuestionText);
        availableAsks = (TextView) layout.findViewById(R.id.available_asks_number_archive);
        availableAsks.setText("" + tokenTotal);

        //initiate the views
        shrinkedLayout = (RelativeLayout) layout.findViewById(R.id.shrinked_layout);

        title = (TextView) layout.findViewById(R.id.title_text);
        rotate1 = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation_center_1cycle);
        rotate2 = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation_opposite_center_1cycle);
        titleIcon = (ImageView) layout.findViewById(R.id.title_icon);


        topup = (TextView) layout.findViewById(R.id.topup_text);
        // The top-up action only reaches the host when it is a MainActivity; the arguments are
        // passed as given.
        topup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof MainActivity) {
                    ((MainActivity) activity).onDialogButtonClicked(1,5,null);
                }
            }
        });

        mRecyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter receives the user id re-read from preferences rather than mUserId.
        mAdapter = new QuestionAdapter(PrefManager.getId(context));
        mRecyclerView.setAdapter(mAdapter);

        reload();

        return layout;
    }

    private void reload() {
        // restartLoader drops any existing loader with this id and starts a new query. Each call
        // to onCreateView therefore reloads the list.
        getLoaderManager().restartLoader(LOADER_QUESTION, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context context = getContext();

        CursorLoader loader = null;
        // Any other id yields a null loader.
        if (id == LOADER_QUESTION) {
            Uri uri = CoreContentProvider.CONTENT_URI_FOR_QUESTIONS;
            // A null projection and no selection return all columns of every question row. The
            // rows are ordered by questionId from largest to smallest.
            loader = new CursorLoader(context, uri, null, null, null, "questionId desc");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // CursorLoader keeps watching the cursor, so later data changes arrive here again with a
        // new cursor.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter releases the cursor here because the loader is about to invalidate it.
        mAdapter.swapCursor(null);
    }
}
