/*
 * Connects an ItemTouchHelper to CardAdapter. The helper asks getMovementFlags what a held card
 * may do, then calls onMove for each slot the card crosses. onSelectedChanged runs as the drag
 * starts and clearView as it ends, so the adapter can mark the card, reorder it step by step, and
 * unmark it.
 */
package app.listing;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag-only touch callback for the favorites grid: a long-pressed card can be dragged in any
 * direction, and each step is handed to the adapter's onItemMove. Swiping is off.
 */
public class ChannelTouchCallback extends ItemTouchHelper.Callback {
    private CardAdapter adapter;

    public ChannelTouchCallback(CardAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        // No swipe flags are given, so the helper never starts a swipe and onSwiped is left empty.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells the helper the move was applied, so the next step is measured from
        // the new position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // In the idle state the helper can pass a null holder, so only an active drag reaches
        // onRowSelected.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            adapter.onRowSelected((CardAdapter.CardViewHolder) viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        adapter.onRowClear((CardAdapter.CardViewHolder) viewHolder);
    }

    /**
     * The calls this callback makes into the adapter: selection first, then any number of moves,
     * then clear.
     */
    public interface ItemMoveCallback {
        void onItemMove(int fromPosition, int toPosition);

        void onRowSelected(CardAdapter.CardViewHolder holder);

        void onRowClear(CardAdapter.CardViewHolder holder);
    }
}
