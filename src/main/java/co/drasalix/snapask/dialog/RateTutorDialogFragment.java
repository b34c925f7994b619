/*
 * Asks for a star rating in a non-cancellable dialog and hands the score back. The question ID
 * passes from newInstance through the arguments into mQuestionId. Moving the rating bar enables
 * the submit view only for a rating above zero. Tapping submit sends the score through
 * onRatingChanged, with fromUser false, to the host activity or else the target fragment. The
 * dialog does not dismiss itself on submit.
 */
package co.drasalix.snapask.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import co.drasalix.snapask.L;
import co.drasalix.snapask.R;

public class RateTutorDialogFragment extends DialogFragment {
	private static final String BUNDLE_QUESTION_ID = RateTutorDialogFragment.class.getName() + ".BUNDLE_QUESTION_ID";
	
	private static final String TAG = RateTutorDialogFragment.class.getSimpleName();
	private static final String BUNDLE_SCORE = RateTutorDialogFragment.class.getName() + ".BUNDLE_SCORE";
	
	private int mQuestionId;
	private int mScore;
	/**
	 * The rating listener is registered before this field is assigned. That works because the
	 * listener reads the field only later, when the rating changes.
	 */
	private View mSubmitView;

	private static Bundle newInstancebundle(int questionId) {
		Bundle args = new Bundle();
		args.putInt(BUNDLE_QUESTION_ID, questionId);
		
		return args;
	}
	
	public static RateTutorDialogFragment newInstance(int questionId) {	
		RateTutorDialogFragment f = new RateTutorDialogFragment();
		f.setArguments(newInstancebundle(questionId));
		
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			mQuestionId = args.getInt(BUNDLE_QUESTION_ID, -1);
		}
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity(); 
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context, getTheme());
	
		View view = inflater.inflate(R.layout.dialogbox_rate_tutor, null, false);
		builder.setView(view);
		builder.setCancelable(false);
		// Marking the fragment non-cancellable as well as the builder keeps back presses and
		// outside taps from closing it.
		setCancelable(false);
		
		RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// The cast truncates, so a rating of 3.5 is logged as 3.
				L.D(TAG, "rated tutor: " + (int)rating);
				
				// Example: a rating of 0.5 enables submit, and clearing the bar back to 0 disables
				// it again.
				mSubmitView.setEnabled((rating > 0));
			}
		});
		
		mSubmitView = view.findViewById(R.id.submit);
		// Starts disabled so nothing can be submitted before a rating is chosen.
		mSubmitView.setEnabled(false);
		mSubmitView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The score is read from the bar at tap time, not from the last change event, and
				// it is checked again before anything is sent.
				float score = ratingBar.getRating();
				if (score > 0) {
					RatingBar.OnRatingBarChangeListener listener = null;
					
					Activity activity = getActivity();
					if (listener == null && activity != null && activity instanceof RatingBar.OnRatingBarChangeListener) {
						listener = (RatingBar.OnRatingBarChangeListener) activity;
					}
					
					Fragment targetFragment = getTargetFragment();
					if (listener == null && targetFragment != null && targetFragment instanceof RatingBar.OnRatingBarChangeListener) {
						listener = (RatingBar.OnRatingBarChangeListener) targetFragment;
					}
					
					if (listener != null) {
						// Passing false for fromUser marks this call as a submit, unlike the
						// touch-driven changes the bar itself reports.
						listener.onRatingChanged(ratingBar, score, false);
					}
				}
			}
		});
		
		return builder.create();
	}
}
