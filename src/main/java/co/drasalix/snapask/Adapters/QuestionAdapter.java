/*
 * Serves Question rows to a RecyclerView from a cursor whose "json" column holds each question as
 * JSON. It parses a row with the shared Gson instance when asked for a position, and creates a
 * QuestionViewHolder for the single view type it reports.
 */
package co.drasalix.snapask.Adapters;

import android.view.ViewGroup;

import co.drasalix.snapask.model.conversation.Question;
import co.drasalix.snapask.utils.GsonUtil;

public class QuestionAdapter extends RecyclerViewAdapter<Question> {

    private static final int VIEW_TYPE_QUESTION = 1;

    private int mUserId;

    public QuestionAdapter(int userId) {
        mUserId = userId;
    }

    @Override
    public RecyclerViewHolder<Question> onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerViewHolder<Question> ret = null;
        switch (viewType) {
            case VIEW_TYPE_QUESTION:
                ret = QuestionViewHolder.newInstance(viewGroup);
                break;
        }
        return ret;
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_QUESTION;
    }

    @Override
    public Question getDataFromCursor(int position) {
        // Moves the shared cursor to the position first, so the column read below comes from that
        // row.
        mCursor.moveToPosition(position);
        String jsonString = mCursor.getString(mCursor.getColumnIndex("json"));
        return GsonUtil.getInstance().fromJson(jsonString, Question.class);
    }
}
