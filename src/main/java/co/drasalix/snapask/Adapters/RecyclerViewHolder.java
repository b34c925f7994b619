package co.drasalix.snapask.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The base abstract class for all the view holders that can be handled by {@link co.drasalix.snapask.Adapters.RecyclerViewAdapter}
 *
 * @param <T> is the data type that the view holder will be using
 */
public abstract class RecyclerViewHolder<T> extends RecyclerView.ViewHolder {

    /**
     * Constructor override
     */
    public RecyclerViewHolder(View itemView) {
        // RecyclerView reuses holders, so bindData can run many times on one holder and must reset
        // every view it sets.
        super(itemView);
    }

    /**
     * Bind the data to the view holder
     * @param data
     */
    public abstract void bindData(T data);
}
