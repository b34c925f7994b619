package co.drasalix.snapask.Adapters;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * Adapter over a Cursor: each row is turned into a T by the subclass and bound by its holder.
 */
public abstract class RecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder<T>> {

    protected Cursor mCursor;

    public abstract T getDataFromCursor(int position);

    @Override
    public void onBindViewHolder(RecyclerViewHolder<T> holder, int position) {
        holder.bindData(getDataFromCursor(position));
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        notifyDataSetChanged();
    }
}
