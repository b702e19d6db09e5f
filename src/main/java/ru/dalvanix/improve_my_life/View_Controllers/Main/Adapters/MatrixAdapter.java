/*
 * Binds tasks to matrix_cell rows. A row shows the title, with a star for an uncompleted key task
 * and strikethrough grey text for a completed one, plus the date, checklist progress and category.
 * setTasksList replaces the data with a copy and refreshes every row. getItemCount treats a
 * missing list as zero rows, while getItemForPosition and getTasksList read the stored copy
 * directly. A tap reports the bound position to taskDelegate. A long press starts a drag that
 * carries the cell view as local state and dims it to half opacity; nothing in this class restores
 * the alpha.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.dalvanix.improve_my_life.Database.ChecklistElementEntity;
import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Interfaces.TaskDelegate;
import ru.dalvanix.improve_my_life.R;

public class MatrixAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Optional receiver of row taps. When it is null, taps are ignored.
     */
    public TaskDelegate taskDelegate;

    private Context context;
    private List<TaskEntity> tasksList;

    public MatrixAdapter(Context context)
    {
        this.context = context;
    }

    public void setTasksList(List<TaskEntity> newList)
    {
        // Copying means later changes to the caller's list have no effect here until setTasksList
        // is called again.
        this.tasksList = new ArrayList<>(newList);

        notifyDataSetChanged();
    }

    public TaskEntity getItemForPosition(int position)
    {
        // Requires setTasksList to have been called first, because tasksList starts out null.
        return this.tasksList.get(position);
    }

    public List<TaskEntity> getTasksList()
    {
        // Returns the adapter's own copy, so changes made through it affect what later binds show.
        return this.tasksList;
    }

    @Override
    public int getItemCount()
    {
        // Zero rows before the first setTasksList, so the RecyclerView can be attached before the
        // data arrives.
        return this.tasksList != null ? this.tasksList.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View cellView = LayoutInflater.from( this.context ).inflate(R.layout.matrix_cell, parent, false);

        return new TaskViewHolder( cellView );
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position)
    {
        TaskEntity taskInfo = this.tasksList.get(position);

        TaskViewHolder taskViewHolder = (TaskViewHolder) holder;
        
        // title label

        String titleString = taskInfo.getTitle();

        if(taskInfo.isKeyTask() && !taskInfo.isCompleted())
        {
            // The leading space separates the title from the star drawn at its start.
            titleString = String.format(" %s", titleString);

            taskViewHolder.titleLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star_icon, 0, 0, 0);
        }
        else
        {
            // Clears the star explicitly because recycled holders may still carry it from an
            // earlier key task.
            taskViewHolder.titleLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        taskViewHolder.titleLabel.setText(titleString);

        if(taskInfo.isCompleted())
        {
            // OR sets only the strikethrough bit and AND-NOT clears only that bit, so other paint
            // flags survive recycling.
            taskViewHolder.titleLabel.setPaintFlags(taskViewHolder.titleLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            
            taskViewHolder.titleLabel.setTextColor(ContextCompat.getColor(this.context, R.color.gray_155));
        }
        else
        {
            taskViewHolder.titleLabel.setPaintFlags(taskViewHolder.titleLabel.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            
            taskViewHolder.titleLabel.setTextColor(ContextCompat.getColor(this.context, R.color.black_74));
        }

        // date label

        if(taskInfo.getDate() != null)
        {
            // "d MMM" uses the locale from settings; for example, 5 March prints as "5 Mar" in an
            // English locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM", SettingsUtils.getLocale(this.context));
            String dateStr = simpleDateFormat.format( taskInfo.getDate() );

            taskViewHolder.dateLabel.setText(dateStr);
        }
        else
        {
            taskViewHolder.dateLabel.setText(R.string.date_none);
        }

        // checklist items

        if(taskInfo.getChecklistElements().size() > 0)
        {
            taskViewHolder.checklistGroup.setVisibility(View.VISIBLE);

            int allCount = taskInfo.getChecklistElements().size();
            int completedCount = 0;

            for(ChecklistElementEntity eachItem : taskInfo.getChecklistElements())
            {
                if(eachItem.getCompleted())
                {
                    completedCount++;
                }
            }

            // For example, 2 finished items out of 5 show as "2/5".
            String checkListStatusText = String.format("%d/%d", completedCount, allCount);

            taskViewHolder.checklistLabel.setText(checkListStatusText);
        }
        else
        {
            taskViewHolder.checklistGroup.setVisibility(View.GONE);
        }

        // category

        String categoryText = EnumUtils.formatCategoryTitle(this.context, taskInfo.getCategory());

        taskViewHolder.categoryLabel.setText(categoryText);

        // root view

        taskViewHolder.rootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(taskDelegate != null)
                {
                    // Reports the position captured when this row was bound.
                    taskDelegate.onTaskClicked(position);
                }
            }
        });

        // Stores the bound position on the same view that the long press hands over as the drag's
        // local state.
        taskViewHolder.rootView.setTag(position);

        taskViewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v)
            {
                // The clip carries no data; the dragged view passed as local state below
                // identifies the task.
                ClipData dragData = ClipData.newPlainText("", "");

                View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);

                // Passes the cell view as the drag's local state and uses no drag flags.
                v.startDrag(dragData, myShadow, v, 0);

                v.setAlpha(0.5f);

                // Returning true consumes the long press, so no click follows on release.
                return true;
            }
        });
    }

    /**
     * Caches the row's child views. imageView is never looked up here and stays null.
     */
    public static class TaskViewHolder extends RecyclerView.ViewHolder
    {
        public View rootView;
        public ImageView imageView;
        public TextView titleLabel;
        public TextView checklistLabel;
        public Group checklistGroup;
        public TextView categoryLabel;
        public TextView dateLabel;

        public TaskViewHolder(View v)
        {
            super(v);

            this.rootView = v.findViewById(R.id.rootView);
            this.titleLabel = v.findViewById(R.id.titleLabel);
            this.categoryLabel = v.findViewById(R.id.categoryLabel);
            this.dateLabel = v.findViewById(R.id.dateLabel);
            this.checklistLabel = v.findViewById(R.id.checklistLabel);
            this.checklistGroup = v.findViewById(R.id.checklistGroup);
        }
    }
}
