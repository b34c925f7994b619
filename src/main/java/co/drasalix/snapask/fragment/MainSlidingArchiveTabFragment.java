/*
 * Shows a user's question archive and their remaining asks count. getInstance keeps email, token
 * and userId both in fields and in the arguments, and sets the static tokenTotal. onCreate
 * restores them from the arguments and starts QuestionIntentService twice, with an archive action
 * and then an active action. onCreateView registers a MixpanelModel event, starts an HttpIsActive
 * task that is given this fragment, and binds the views. archiveLoading builds the list adapter
 * from the arrays it is given, and setArchiveList with seeArchive maps a tapped position to an
 * archive entry for MainActivity.
 */
package co.drasalix.snapask.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.drasalix.snapask.Adapters.MainSlidingArchiveTabAdapter;
import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.ActivateActivity;
import co.drasalix.snapask.activity.MainActivity;
import co.drasalix.snapask.http.HttpIsActive;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.model.MixpanelModel;
import co.drasalix.snapask.service.QuestionIntentService;
import co.drasalix.snapask.utils.APIUtil;

import java.util.ArrayList;

public class MainSlidingArchiveTabFragment extends Fragment {
	private static final String TAG = MainSlidingArchiveTabFragment.class
			.getSimpleName();

	View layout;
	MainSlidingArchiveTabAdapter adapter;
	TextView askAQuestionText;
	public TextView availableAsks;
	public static boolean shrunk = true;
	public static boolean expanded = false;

	RelativeLayout shrinkedLayout;
	RelativeLayout expandedLayout;
	/* ########### Shrinked Layout Expandable Resources #################### */
	TextView title, topup;
	ImageView titleIcon, upTriangle, downTriangle;
	Animation rotate1, rotate2;
	/* ########### Listview population #################### */
	static String[] Category = { "Mathematics", "Economics", "Sciences" };
	/**
	 * Static default arrays, shared by all instances; setItems replaces Category, descriptions and
	 * qImages for every instance at once.
	 */
	static String[] label = { "OPEN", "PENDING", "DONE" };
	static String[] descriptions = { "Trignometry - Circumcentre",
			"Price System", "Chemical Bonding" };
	static Bitmap[] qImages;
	/* ########### Expanded Layout #################### */

	ListView listView;

	/**
	 * Static, so each getInstance call overwrites it for all instances; onCreateView shows
	 * whichever value was set last.
	 */
	static int tokenTotal;
	
	String email, token, tag;
	Activity activity;
	Integer userId;
	/**
	 * Set by setArchiveList; seeArchive treats position 0 as active only when this is true.
	 */
	Boolean firstItemIsActive;
	ArrayList<String> archiveList;

	// 1.增加支付页面的链接
	private final String ONLINE_PAYMENT_URL = APIUtil.getBaseUrl()
			+ "/credit/package?t=";
	
	
	/**
	 * Values are also kept in the arguments, so a fragment the system recreates sets them again in
	 * onCreate. tokenCount becomes the shared asks count shown in onCreateView.
	 */
	public static MainSlidingArchiveTabFragment getInstance(int position, String email, String token,  Integer userId, Activity activity, int tokenCount) {
		MainSlidingArchiveTabFragment slidingTabFragment = new MainSlidingArchiveTabFragment();
		slidingTabFragment.setEmailToken(email, token, userId, activity);
		Bundle args = new Bundle();
		args.putString("email", email);
		args.putString("token", token);
		args.putSerializable("userId", userId);
		slidingTabFragment.setArguments(args);
		tokenTotal = tokenCount;
		Log.v("tokenCheck", "MainSlidingArchiveTabFragment :"+tokenTotal);
		return slidingTabFragment;
	}
	
	/**
	 * Loads the slide_down animation and restarts it on v; clearAnimation cancels any animation
	 * still running, and a null view is skipped.
	 */
	public static void slide_down(Context ctx, View v){
		Animation a = AnimationUtils.loadAnimation(ctx, R.anim.slide_down);
		if(a != null){
			a.reset();
			if(v !=null){
				v.clearAnimation();
				v.startAnimation(a);
			}
		}
	}
	 
	/**
	 * Same as slide_down but with the slide_up animation.
	 */
	public static void slide_up(Context ctx, View v){
		Animation a = AnimationUtils.loadAnimation(ctx, R.anim.slide_up);
		if(a != null){
			a.reset();
			if(v !=null){
				v.clearAnimation();
				v.startAnimation(a);
			}
		}
	}
	
	private void setEmailToken(String email,  String token, Integer userId, Activity activity ){
		this.email = email;
		this.token = token;
		this.activity = activity;
		this.userId = userId;
	}
	
	/**
	 * These are static fields, so the new arrays are seen by every instance, not just this one.
	 */
	public void setItems(String[] Category, String[] descriptions, Bitmap[] qImages) {
		this.Category = Category;
		this.descriptions = descriptions;
		this.qImages = qImages;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Context context = getActivity();
		// The role is read from preferences and is -1 when none is stored.
		int role = PrefManager.getAppPreference(context).getInt("role", -1);
		new MixpanelModel.Builder().setRole(ActivateActivity.ActivationModel.roleToString(role)).setUserId(userId).
			registerEvent(context, R.string.mixpanel_opened_questions_list);
		
		layout = inflater.inflate(R.layout.fragment_main_sliding_archive_tab,
				container, false);

		// The task is handed this fragment and the email and token restored in onCreate.
		HttpIsActive isActiveNGetArchive = new HttpIsActive(email, token, this);
		isActiveNGetArchive.execute();
		
		askAQuestionText = (TextView)layout.findViewById(R.id.askQuestionText);
		availableAsks = (TextView)layout.findViewById(R.id.available_asks_number_archive);
		// The int is concatenated into a string because setText(int) would treat the number as a
		// resource id.
		availableAsks.setText(""+tokenTotal);
		
		shrinkedLayout = (RelativeLayout) layout
				.findViewById(R.id.shrinked_layout);
		title = (TextView) layout.findViewById(R.id.title_text);
		rotate1 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.rotation_center_1cycle);
		rotate2 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.rotation_opposite_center_1cycle);
		titleIcon = (ImageView) layout.findViewById(R.id.title_icon);
		topup = (TextView) layout.findViewById(R.id.topup_text);

		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Needs the arguments set by getInstance, since a null bundle throws here. The stored
		// activity becomes the one the fragment is now attached to.
		setEmailToken(args.getString("email"), args.getString("token"), (Integer) args.getSerializable("userId"), getActivity());

		Context context = getActivity();
		// One Intent is used for both requests: it is started with the archive action, then its
		// action is changed and it is started again.
		Intent intent = new Intent(context, QuestionIntentService.class);
		intent.setAction("co.drasalix.snapask.service.QuestionIntentService.ACTION_GET_ARCHIVE");
		context.startService(intent);

		intent.setAction("co.drasalix.snapask.service.QuestionIntentService.ACTION_GET_ACTIVE");
		context.startService(intent);

	}

	/**
	 * Needs onCreateView to have run first, because it uses layout and askAQuestionText. The
	 * prompt is shown when qImages is null or empty and hidden otherwise, whatever the other
	 * arrays hold.
	 */
	public void archiveLoading(String[] Category, String[] descriptions, Bitmap[] qImages, String[] label) {

		adapter = new MainSlidingArchiveTabAdapter(getActivity(), Category,
				descriptions, qImages, getActivity(), this, label);

		listView = (ListView) layout.findViewById(R.id.archive_listview);
		listView.setAdapter(adapter);
		
		if(qImages == null || qImages.length == 0){
			//show
			askAQuestionText.setVisibility(View.VISIBLE);
		}
		else{
			//gone
			askAQuestionText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A tap on top-up is forwarded to the host only when it is a MainActivity; any other host
		// ignores it.
		topup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				if (null != activity && activity instanceof MainActivity) {
					((MainActivity)activity).onDialogButtonClicked(1, 5, null);
				}
			}
		});
	}
	
	/**
	 * Must be called before seeArchive, which indexes this list.
	 */
	public void setArchiveList(ArrayList<String> block, Boolean firstItemIsActive){
		archiveList = block;
		this.firstItemIsActive = firstItemIsActive;
	}
	
	public void seeArchive(Integer position){
		// For example, position 0 with firstItemIsActive true resumes archiveList[0] with false;
		// every other case passes true.
		if(position == 0 && firstItemIsActive)
			((MainActivity)activity).resumeConversation(archiveList.get(position), false);
		else
			((MainActivity)activity).resumeConversation(archiveList.get(position), true);
	}
}
