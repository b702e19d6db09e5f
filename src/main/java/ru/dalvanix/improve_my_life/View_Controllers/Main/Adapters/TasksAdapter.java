/*
 * Binds a RealmResults list of tasks to task_cell rows. The leading image shows a completion check
 * or, when editMode is on, a selection check. A draft hides that image, narrows its slot and fades
 * the title. The title gets a star when the task is a key task not yet completed, and
 * strikethrough grey text once it is completed. The row also shows category, checklist progress, a
 * lowercase date and a type label coloured from importance and urgency. tasksList, editMode and
 * taskDelegate are public fields set by callers, and nothing here notifies the RecyclerView when
 * they change. Image taps, row taps and long presses each report the bound position to
 * taskDelegate.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters;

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

import io.realm.RealmResults;

import java.text.SimpleDateFormat;

import ru.dalvanix.improve_my_life.Database.ChecklistElementEntity;
import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.Interfaces.TaskDelegate;
import ru.dalvanix.improve_my_life.R;

public class TasksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public TaskDelegate taskDelegate;
    /**
     * A null list shows no rows, because getItemCount falls back to 0.
     */
    public RealmResults<TaskEntity> tasksList;
    /**
     * Read on each bind, so flipping it only changes rows that are bound again.
     */
    public boolean editMode;

    private Context context;

    public TasksAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public int getItemCount()
    {
        return this.tasksList != null ? this.tasksList.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View cellView = LayoutInflater.from( this.context ).inflate(R.layout.task_cell, parent, false);

        return new TaskViewHolder( cellView );
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position)
    {
        TaskEntity taskInfo = this.tasksList.get(position);

        TaskViewHolder taskViewHolder = (TaskViewHolder) holder;

        // image view

        if(!editMode)
        {
            // Outside edit mode the image reflects completion; in edit mode it reflects selection
            // instead.
            taskViewHolder.imageView.setImageResource(taskInfo.isCompleted() ? R.drawable.completed_checked : R.drawable.completed_unchecked);
        }
        else
        {
            taskViewHolder.imageView.setImageResource(taskInfo.isSelected() ? R.drawable.selection_checked : R.drawable.selection_unchecked);
        }

        // INVISIBLE hides the image but keeps its slot, whose width is set next.
        taskViewHolder.imageView.setVisibility(taskInfo.isDraft() ? View.INVISIBLE : View.VISIBLE);

        // A draft narrows the image slot from 44 dp to 5 dp, so the title shifts left. UIUtils
        // converts the width to pixels for this screen.
        int pixels = UIUtils.getPixelsInDp(this.context, taskInfo.isDraft() ? 5 : 44);

        // The width is written straight into the existing layout params and takes effect when the
        // row is laid out.
        taskViewHolder.imageView.getLayoutParams().width = pixels;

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
            // Clears the star because a recycled holder may still carry it.
            taskViewHolder.titleLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        taskViewHolder.titleLabel.setText(titleString);

        if(taskInfo.isCompleted())
        {
            // OR sets only the strikethrough bit and AND-NOT clears only that bit, so other paint
            // flags are kept.
            taskViewHolder.titleLabel.setPaintFlags(taskViewHolder.titleLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            taskViewHolder.titleLabel.setTextColor(ContextCompat.getColor(this.context, R.color.gray_155));
        }
        else
        {
            taskViewHolder.titleLabel.setPaintFlags(taskViewHolder.titleLabel.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

            taskViewHolder.titleLabel.setTextColor(ContextCompat.getColor(this.context, R.color.black_74));
        }

        // Drafts are shown at half opacity; every other task is reset to full opacity for recycled
        // holders.
        taskViewHolder.titleLabel.setAlpha(taskInfo.isDraft() ? 0.5f : 1.0f);

        // category

        String categoryText = EnumUtils.formatCategoryTitle(this.context, taskInfo.getCategory());

        taskViewHolder.categoryLabel.setText(categoryText);

        // checklist items

        if(taskInfo.getChecklistElements().size() > 0)
        {
            taskViewHolder.checklistGroup.setVisibility(View.VISIBLE);

            int allCount = taskInfo.getChecklistElements().size();
            int completedCount = 0;

            for(ChecklistElementEntity eachItem : taskInfo.getChecklistElements())
            {
                // Counts finished checklist items; for example, 2 of 5 gives "2/5".
                if(eachItem.getCompleted())
                {
                    completedCount++;
                }
            }

            String checkListStatusText = String.format("%d/%d", completedCount, allCount);

            taskViewHolder.checklistLabel.setText(checkListStatusText);
        }
        else
        {
            taskViewHolder.checklistGroup.setVisibility(View.GONE);
        }

        // date label

        if(taskInfo.getDate() != null)
        {
            // Uses the locale from settings. toLowerCase below turns "5 Mar" into "5 mar" in an
            // English locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM", SettingsUtils.getLocale(this.context));
            String dateStr = simpleDateFormat.format( taskInfo.getDate() );

            taskViewHolder.dateLabel.setText(dateStr.toLowerCase());
        }
        else
        {
            taskViewHolder.dateLabel.setText(R.string.date_none);
        }

        // type label

        String typeText = EnumUtils.formatTaskType(this.context, taskInfo.getImportance(), taskInfo.getUrgency());

        // A completed task's type label is always grey. Otherwise the colour comes from its
        // importance and urgency.
        int colorId = R.color.gray_155;

        if(!taskInfo.isCompleted())
        {
            colorId = EnumUtils.getTypeColor(taskInfo.getImportance(), taskInfo.getUrgency());
        }

        taskViewHolder.typeLabel.setText(typeText);
        taskViewHolder.typeLabel.setTextColor( ContextCompat.getColor(this.context, colorId) );

        // image view

        taskViewHolder.imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(taskDelegate != null)
                {
                    // Fires in edit mode too, so the delegate receives the same callback whether
                    // the image shows completion or selection.
                    taskDelegate.onCompleteClicked(position);
                }
            }
        });

        // root view

        taskViewHolder.rootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(taskDelegate != null)
                {
                    // Reports the position captured at bind time.
                    taskDelegate.onTaskClicked(position);
                }
            }
        });

        taskViewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if(taskDelegate != null)
                {
                    // Long presses are forwarded only when a delegate is set, but the press is
                    // consumed either way.
                    taskDelegate.onTaskLongClicked(position);
                }

                // Returning true consumes the long press, so no click follows on release.
                return true;
            }
        });
    }

    /**
     * Caches the row's child views once per holder. imageView is the completedImageView used for
     * both the completion and the selection checks.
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
        public TextView typeLabel;

        public TaskViewHolder(View v)
        {
            super(v);

            this.rootView = v.findViewById(R.id.rootView);
            this.imageView = v.findViewById(R.id.completedImageView);
            this.titleLabel = v.findViewById(R.id.titleLabel);
            this.categoryLabel = v.findViewById(R.id.categoryLabel);
            this.dateLabel = v.findViewById(R.id.dateLabel);
            this.typeLabel = v.findViewById(R.id.typeLabel);
            this.checklistLabel = v.findViewById(R.id.checklistLabel);
            this.checklistGroup = v.findViewById(R.id.checklistGroup);
        }
    }
}
