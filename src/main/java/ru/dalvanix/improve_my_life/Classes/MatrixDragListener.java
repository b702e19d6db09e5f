/*
 * Drag listener for matrix cells: entering a cell highlights it by shifting margins, and exiting
 * or ending the drag removes the highlight. A drop onto a different RecyclerView moves the dragged
 * TaskEntity from the source adapter's list to the target's. It then reports the source and target
 * view ids, the task id and the drop coordinates to the delegate. The dragged view arrives as the
 * event's local state, and its adapter position is read from its tag.
 */
package ru.dalvanix.improve_my_life.Classes;

import android.content.Context;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.Interfaces.DragCompletedDelegate;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters.MatrixAdapter;

public class MatrixDragListener implements View.OnDragListener {

    private Context context;
    private DragCompletedDelegate delegate;
    /**
     * Once a drop sets this, the end of onDrag no longer restores the dragged view's visibility;
     * nothing in this class resets it.
     */
    private boolean isDropped = false;

    public MatrixDragListener(Context context, DragCompletedDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        final int action = event.getAction();

        switch(action) {
            case DragEvent.ACTION_DRAG_ENTERED:
                highlightMatrixElement(v, true);
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                highlightMatrixElement(v, false);
                break;

            case DragEvent.ACTION_DROP:
                isDropped = true;

                // Dropped, reassigns View to ViewGroup
                View view = (View) event.getLocalState();
                view.setAlpha(1f);

                //Move item between two recycler views
                if (v instanceof RecyclerView) {
                    RecyclerView parentView = (RecyclerView) view.getParent();
                    RecyclerView matrixView = (RecyclerView) v;

                    // Dropping back onto the source list changes nothing and does not notify the
                    // delegate.
                    if (parentView != matrixView) {
                        MatrixAdapter parentAdapter = (MatrixAdapter) parentView.getAdapter();
                        MatrixAdapter matrixAdapter = (MatrixAdapter) matrixView.getAdapter();

                        // The tag holds the item's adapter position as an Integer; casting it to
                        // int makes remove use the index overload rather than remove-by-object.
                        int index = (int)view.getTag();
                        TaskEntity task = parentAdapter.getItemForPosition(index);
                        List<TaskEntity> oldTasks = parentAdapter.getTasksList();
                        oldTasks.remove(index);
                        parentAdapter.setTasksList(oldTasks);

                        List<TaskEntity> tasks = matrixAdapter.getTasksList();
                        // The moved task is appended at the end of the target list, whatever the
                        // drop coordinates were.
                        tasks.add(task);
                        matrixAdapter.setTasksList(tasks);
                        matrixAdapter.notifyDataSetChanged();

                        v.setVisibility(View.VISIBLE);

                        //inform delegate about new item
                        delegate.onDragComplete(parentView.getId(), matrixView.getId(), task.getTaskId(), event.getX(), event.getY());
                    }
                }

                break;

            case DragEvent.ACTION_DRAG_ENDED:
                highlightMatrixElement(v, false);
                break;
            default:
                break;
        }

        // Until a drop has happened, every drag event makes the dragged view visible again.
        if (!isDropped) {
            ((View) event.getLocalState()).setVisibility(View.VISIBLE);
        }
        // Returning true for every event, including DRAG_STARTED, keeps this view receiving the
        // rest of the drag, the drop among them.
        return true;
    }

    private void highlightMatrixElement(View v, boolean highlight) {
        int marginOffsetDP = 6;
        int marginOffsetPx = UIUtils.getPixelsInDp(context, marginOffsetDP);

        // In a FrameLayout, the sibling highlightContainerView is pushed right and up by the
        // offset while the matrix is pulled left by the same amount, so the background shows from
        // behind it; passing false sets all three margins back to 0.
        if (v.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout parent = (FrameLayout) v.getParent();
            View background = parent.findViewById(R.id.highlightContainerView);
            if (background != null) {
                FrameLayout.LayoutParams backLayoutParams = (FrameLayout.LayoutParams) background.getLayoutParams();
                backLayoutParams.leftMargin = (highlight) ? marginOffsetPx : 0;
                backLayoutParams.bottomMargin = (highlight) ? marginOffsetPx : 0;
                background.setLayoutParams(backLayoutParams);

                FrameLayout.LayoutParams matrixLayoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
                matrixLayoutParams.leftMargin = (highlight) ? -marginOffsetPx : 0;
                v.setLayoutParams(matrixLayoutParams);
            }
        }

        // In a LinearLayout there is no background view, so the matrix itself gets right and
        // bottom margins of the offset.
        if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams matrixLayoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
            matrixLayoutParams.rightMargin = (highlight) ? marginOffsetPx : 0;
            matrixLayoutParams.bottomMargin = (highlight) ? marginOffsetPx : 0;
            v.setLayoutParams(matrixLayoutParams);
        }
    }
}
