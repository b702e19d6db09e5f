/*
 * Drives drag and swipe gestures on a checklist list through an ItemTouchHelper and passes each
 * one to the checklist adapter. Long-press drags up or down reorder items through
 * moveChecklistItem, a left swipe calls deleteChecklistItem and a right swipe calls
 * swipeToComplete. Before a drag or swipe goes ahead, the keyboard is hidden and the row's edit
 * field loses focus. While a row is being swiped, onChildDraw paints a colored strip with an icon
 * in the space the row uncovers: red with a delete icon for left swipes, blue with a check icon
 * for right swipes.
 */
package ru.dalvanix.improve_my_life.Classes;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters.ChecklistAdapter;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private ChecklistAdapter mAdapter;
    private Drawable icon;
    private ColorDrawable background;
    private Drawable checkIcon;
    private ColorDrawable checkBackground;

    /**
     * The icons and colors come from the adapter's context, so the adapter must be stored first.
     * The default directions are up and down for drags and left and right for swipes, but
     * getMovementFlags decides them for each holder.
     */
    public SwipeToDeleteCallback(ChecklistAdapter adapter) {
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mAdapter = adapter;
        icon = ContextCompat.getDrawable(mAdapter.getContext(),
                R.drawable.delete_icon);
        checkIcon = ContextCompat.getDrawable(mAdapter.getContext(),
                R.drawable.ic_check_box);

        @ColorInt int color = ContextCompat.getColor(mAdapter.getContext(), R.color.checklist_red);
        background = new ColorDrawable(color);

        @ColorInt int checkColor = ContextCompat.getColor(mAdapter.getContext(), R.color.matrix_blue);
        checkBackground = new ColorDrawable(checkColor);
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Only checklist item holders can move, and any other holder gets 0, which turns off both
        // drag and swipe for it. Asking for the flags also hides the keyboard and clears focus as
        // a side effect. The cast needs the adapter's context to be an Activity.
        if (viewHolder instanceof ChecklistAdapter.ChecklistItemViewHolder) {
            UIUtils.hideKeyboardForActivity((Activity) mAdapter.getContext());
            ChecklistAdapter.ChecklistItemViewHolder holder = (ChecklistAdapter.ChecklistItemViewHolder)viewHolder;
            holder.editText.clearFocus();
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        } else {
            return 0;
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Focus is cleared on both the dragged holder and the target holder before the adapter
        // reorders them. The adapter's boolean result tells ItemTouchHelper whether the move
        // happened.
        UIUtils.hideKeyboardForActivity((Activity) mAdapter.getContext());
        if (viewHolder instanceof ChecklistAdapter.ChecklistItemViewHolder) {
            ((ChecklistAdapter.ChecklistItemViewHolder)viewHolder).editText.clearFocus();
        }
        if (target instanceof ChecklistAdapter.ChecklistItemViewHolder) {
            ((ChecklistAdapter.ChecklistItemViewHolder)target).editText.clearFocus();
        }

        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        return mAdapter.moveChecklistItem(fromPosition, toPosition);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // Only LEFT and RIGHT trigger an action; any other direction value does nothing.
        if (direction == ItemTouchHelper.LEFT) mAdapter.deleteChecklistItem(position);
        if (direction == ItemTouchHelper.RIGHT) mAdapter.swipeToComplete(position);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The base call first moves the row by dX, and the strip and icon are then painted in the
        // space the row leaves.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        // Both icons are centered vertically in the row. For a 120px row and a 48px icon the
        // margin is 36, so the icon's top sits 36px below the row's top. The delete icon reuses
        // this margin as its gap from the right edge.
        int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + icon.getIntrinsicHeight();
        int checkIconMargin = (itemView.getHeight() - checkIcon.getIntrinsicHeight()) / 2;
        int checkIconTop = itemView.getTop() + (itemView.getHeight() - checkIcon.getIntrinsicHeight()) / 2;
        int checkIconBottom = checkIconTop + checkIcon.getIntrinsicHeight();

        if (dX > 0) {
            // The check icon sits 16dp in from the row's left edge. The blue strip runs from the
            // left edge to 20px past the swipe distance dX.
            int checkIconLeft = itemView.getLeft() + UIUtils.getPixelsInDp(mAdapter.getContext(), 16);
            int checkIconRight = checkIconLeft + checkIcon.getIntrinsicWidth();
            checkIcon.setBounds(checkIconLeft, checkIconTop, checkIconRight, checkIconBottom);
            checkBackground.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + 20,
                    itemView.getBottom());
            checkBackground.draw(c);
            checkIcon.draw(c);
        } else if (dX < 0) {
            // This mirrors the right swipe: the red strip runs from 20px left of the shifted edge
            // to the row's right edge.
            int iconRight = itemView.getRight() - iconMargin;
            int iconLeft = iconRight - icon.getIntrinsicWidth();
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            background.setBounds(itemView.getRight() + ((int) dX) - 20, itemView.getTop(), itemView.getRight(),
                    itemView.getBottom());
            background.draw(c);
            icon.draw(c);
        } else {
            // With no offset, both backgrounds get empty bounds and nothing is drawn.
            background.setBounds(0, 0, 0, 0);
            checkBackground.setBounds(0, 0, 0, 0);
        }
    }
}
