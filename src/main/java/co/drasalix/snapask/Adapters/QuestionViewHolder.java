/*
 * Binds one Question to a list row that shows its subject description, text, thumbnail and a
 * colored status tag. The row's button gathers the signed-in user's stored credentials and the
 * question's details, then starts a preMessage with them. bindData stores the question in
 * mQuestion, and the click listener reads that field at click time, so a recycled row always acts
 * on the question it last showed. Before any bind, the listener uses -1 or null for every question
 * field.
 */
package co.drasalix.snapask.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.PhotoHandlerActivity;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.http.preMessage;
import co.drasalix.snapask.model.User;
import co.drasalix.snapask.model.conversation.Question;
import co.drasalix.snapask.utils.APIUtil;

import com.squareup.picasso.Picasso;

public class QuestionViewHolder extends RecyclerViewHolder<Question> {
    private static final String TAG = QuestionViewHolder.class.getSimpleName();
    private final TextView cat;
    private final TextView desc;
    private final Button viewQuestionButton;
    private final TextView tag;
    private final ImageView image;
    private Question mQuestion;

    public QuestionViewHolder(View customView) {
        super(customView);
        final Context context = customView.getContext();

        cat = (TextView) customView.findViewById(R.id.category_textview);
        desc = (TextView) customView.findViewById(R.id.description_textview);
        viewQuestionButton = (Button) customView.findViewById(R.id.view_image_textview);
        tag = (TextView) customView.findViewById(R.id.tag);
        image = (ImageView) customView.findViewById(R.id.question_image);

        viewQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int questionId = (mQuestion == null) ? -1 : mQuestion.getId();
                L.D(TAG, String.format("view question[%d]", questionId));
                //pre-fetch messages for questions before viewing conversation
                String token = PrefManager.getAppPreference(context).getString("authToken", null);
                String email = PrefManager.getEmail(context);
                int id = PrefManager.getId(context);
                String username = PrefManager.getAppPreference(context).getString("username", null);

                User answeredBy = (mQuestion == null) ? null : mQuestion.getAnsweredBy();
                int ansBy = (answeredBy == null) ? -1 : answeredBy.getId();
                String tutorName = (answeredBy == null) ? null : answeredBy.getUsername();
                // Archive mode is true only for the status "Finish"; a null question or any other
                // status gives false.
                boolean isArchive = mQuestion != null && "Finish".equals(mQuestion.getStatus());
                String description = (mQuestion == null) ? null : mQuestion.getDescription();
                String pictureUrl = (mQuestion == null) ? null : mQuestion.getPictureUrl();
                preMessage preload = new preMessage(token, email, questionId, id, username,
                        ansBy, tutorName, isArchive, description, pictureUrl, true, context);
                preload.execute();
            }
        });
        image.setOnClickListener(PhotoHandlerActivity.DefaultOnClickListener);
    }

    public static QuestionViewHolder newInstance(ViewGroup parent) {
        Context context = parent.getContext();

        View v = LayoutInflater.from(context).inflate(R.layout.adapter_main_sliding_archive_tab, parent, false);
        return new QuestionViewHolder(v);
    }

    @Override
    public void bindData(Question data) {
        mQuestion = data;
        // getSubject() must be non-null here; the category text comes from the subject's
        // description, not its abbreviation.
        cat.setText(data.getSubject().getDescription());
        desc.setText(data.getDescription());

        Context context = image.getContext();
        // APIUtil resolves the stored thumbnail path to a full asset URL; Picasso loads that URL
        // and the image view keeps it as its tag.
        String fullImageUrl = APIUtil.getFullAssetUrl(data.getPictureThumbUrl());
        Picasso.with(context).load(fullImageUrl).into(image);
        image.setTag(fullImageUrl);


        int colorOpen = context.getResources().getColor(R.color.open);
        int colorPending = context.getResources().getColor(R.color.primaryColor);
        int colorDone = context.getResources().getColor(R.color.done);
        int colorPaid = context.getResources().getColor(R.color.FAFAFA);
        // Tag color by status: "Open" with no answerer uses primaryColor, "Open" with an answerer
        // uses the open color, "Finish" uses the done color, and any other status uses the open
        // color; the text is always the status itself.
        switch (data.getStatus()) {
            case "Open":
                // The break sits inside the if, so an answered Open question skips it and falls
                // through into the default branch.
                if (mQuestion.getAnsweredBy() == null) {
                    tag.setBackgroundColor(colorPending);
                    tag.setText(data.getStatus());
                    break;
                }
            default:
                tag.setBackgroundColor(colorOpen);
                tag.setText(data.getStatus());
                break;
            case "Finish":
                tag.setBackgroundColor(colorDone);
                tag.setText(data.getStatus());
                break;
        }
    }
}
