/*
 * Feeds Subject tiles to a RecyclerView from a cursor and keeps a selection flag for each
 * position. toggleSelectedPosition flips the flag and asks for a rebind of that row.
 * onBindViewHolder lets the base adapter bind the data, then copies the flag onto the row view's
 * selected state.
 */
package co.drasalix.snapask.Adapters;

import android.util.SparseBooleanArray;
import android.view.ViewGroup;

import co.drasalix.snapask.model.Subject;

public class SubjectAdapter extends RecyclerViewAdapter<Subject> {

    private static final int VIEW_TYPE_SUBJECT = 1;
    private int mUserId;
    /**
     * Keyed by adapter position, not subject id; a position never toggled reads as unselected.
     */
    private SparseBooleanArray mSelectedSubjectList = new SparseBooleanArray();

    @Override
    public RecyclerViewHolder<Subject> onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerViewHolder<Subject> ret = null;
        switch (viewType) {
            case VIEW_TYPE_SUBJECT:
                ret = SubjectViewHolder.newInstance(viewGroup);
                break;
        }
        return ret;
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_SUBJECT;
    }

    @Override
    public Subject getDataFromCursor(int position) {
        mCursor.moveToPosition(position);
        String abbr = mCursor.getString(mCursor.getColumnIndex("abbr"));
        String description = mCursor.getString(mCursor.getColumnIndex("description"));
        int subjectId = mCursor.getInt(mCursor.getColumnIndex("subjectId"));

        // Builds a fresh Subject from the abbr, description and subjectId columns of the current
        // row.
        Subject subject = new Subject();
        subject.setAbbr(abbr);
        subject.setDescription(description);
        subject.setId(subjectId);
        return subject;
    }

    public void toggleSelectedPosition(int position) {
        boolean currentSelected = mSelectedSubjectList.get(position, false);
        mSelectedSubjectList.put(position, !currentSelected);
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        boolean isSelected = mSelectedSubjectList.get(position, false);
        // The view is touched only when its state differs, so a recycled row that showed a
        // selected subject is cleared as well as set.
        if (holder.itemView.isSelected() != isSelected) {
            holder.itemView.setSelected(isSelected);
        }
    }
}
