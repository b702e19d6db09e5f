/*
 * Shows a table of per-category statistics in a RecyclerView. Position 0 is a header row with four
 * sortable columns, and each later position shows one LifeCircleTableElementModel. Adapter
 * positions are offset by one from the list, so position p reads itemsList.get(p - 1) and the row
 * count is the list size plus one. Each time the header binds, it reads the stored sort order from
 * settings to pick which single column shows an arrow and which way the arrow points. Taps on
 * header columns and on cell parts go to an optional delegate, and each tap is skipped when no
 * delegate is set.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.CircleValuesSortEnum;
import ru.dalvanix.improve_my_life.Classes.Model.LifeCircleTableElementModel;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.R;

public class LifeCircleValuesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * View-type ids. getItemViewType returns TYPE_HEADER only for position 0 and TYPE_CELL for
     * every other position.
     */
    static private int TYPE_HEADER = 0;
    static private int TYPE_CELL = 1;

    private Context context;
    /**
     * Held by reference; its contents and size decide what the table shows until the next bind.
     */
    private List<LifeCircleTableElementModel> itemsList;
    /**
     * May be null. Every click handler checks it before calling.
     */
    private LifeCircleValuesDelegate delegate;

    public LifeCircleValuesAdapter(Context context, List<LifeCircleTableElementModel> itemsList, LifeCircleValuesDelegate delegate)
    {
        this.context = context;
        this.itemsList = itemsList;
        this.delegate = delegate;
    }

    @Override
    public int getItemCount()
    {
        // The extra row is the header, so an empty list still yields a count of 1 and shows only
        // the header.
        return itemsList.size() + 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        if(position == 0)
        {
            return TYPE_HEADER;
        }

        return TYPE_CELL;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Each view type inflates its own layout and wraps it in the matching holder class, which
        // onBindViewHolder later casts back.
        if(viewType == TYPE_HEADER)
        {
            View cellView = LayoutInflater.from( this.context ).inflate(R.layout.circle_value_header_cell, parent, false);

            return new LifeCircleValuesAdapter.CircleValuesHeaderViewHolder( cellView );
        }
        else
        if (viewType == TYPE_CELL)
        {
            View cellView = LayoutInflater.from( this.context ).inflate(R.layout.circle_value_cell, parent, false);

            return new LifeCircleValuesAdapter.CircleValuesCellViewHolder( cellView );
        }

        // Reached only for a view type other than the two above, which getItemViewType never
        // produces.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // The type is derived again from the position, so the casts below rely on the holder
        // having been created for that same position type.
        int type = getItemViewType(position);

        if(type == TYPE_HEADER)
        {
            CircleValuesHeaderViewHolder headerViewHolder = (CircleValuesHeaderViewHolder) holder;

            // Sort arrows are refreshed on every header bind, so a rebind after the sort setting
            // changes shows the new column and direction.
            setupHeaderViewSortIcons(headerViewHolder);

            // Listeners are set again on every bind. The four header columns report fixed indices:
            // 0 value, 1 planned, 2 outdated, 3 total.
            headerViewHolder.valueHeaderView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(LifeCircleValuesAdapter.this.delegate != null)
                    {
                        LifeCircleValuesAdapter.this.delegate.headerClicked(0);
                    }
                }
            });

            headerViewHolder.plannedHeaderView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(LifeCircleValuesAdapter.this.delegate != null)
                    {
                        LifeCircleValuesAdapter.this.delegate.headerClicked(1);
                    }
                }
            });

            headerViewHolder.outdatedHeaderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if(LifeCircleValuesAdapter.this.delegate != null)
                    {
                        LifeCircleValuesAdapter.this.delegate.headerClicked(2);
                    }
                }
            });

            headerViewHolder.totalHeaderView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(LifeCircleValuesAdapter.this.delegate != null)
                    {
                        LifeCircleValuesAdapter.this.delegate.headerClicked(3);
                    }
                }
            });
        }

        if(type == TYPE_CELL)
        {
            CircleValuesCellViewHolder cellViewHolder = (CircleValuesCellViewHolder) holder;

            // Skips the header slot; for example, adapter position 1 binds the first model at
            // index 0.
            LifeCircleTableElementModel model = itemsList.get(position - 1);

            // image

            CategoryEnum categoryEnum = EnumUtils.parseCategory(model.catId);
            // categoryEnum is captured by the three click listeners below, so each listener
            // reports the category of the row it was bound to.
            int imageId = EnumUtils.formatCategoryImage(categoryEnum);

            cellViewHolder.imageView.setImageResource(imageId);

            // value

            String value = String.format("%.01f", model.value);

            // One decimal place with the default locale, so 3.14 shows as "3.1". The decimal
            // separator follows the device locale.
            cellViewHolder.valueLabel.setText(value);

            // planned count

            String plannedCount = String.format("%d", model.planned);

            // The %d conversions require planned, outdated and total to be integer types, and they
            // print them without grouping.
            cellViewHolder.plannedCountLabel.setText(plannedCount);

            // outdated count

            String outdatedCount = String.format("%d", model.outdated);

            cellViewHolder.outdatedCountLabel.setText(outdatedCount);

            // total count

            String totalCount = String.format("%d", model.total);

            cellViewHolder.totalCountLabel.setText(totalCount);

            // add task

            cellViewHolder.addTaskView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(LifeCircleValuesAdapter.this.delegate != null)
                    {
                        LifeCircleValuesAdapter.this.delegate.addTaskClicked(categoryEnum);
                    }
                }
            });

            // root view

            cellViewHolder.rootView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(LifeCircleValuesAdapter.this.delegate != null)
                    {
                        LifeCircleValuesAdapter.this.delegate.categoryClicked(categoryEnum);
                    }
                }
            });

            // outdated view

            cellViewHolder.outdatedView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(LifeCircleValuesAdapter.this.delegate != null)
                    {
                        LifeCircleValuesAdapter.this.delegate.outdatedClicked(categoryEnum);
                    }
                }
            });
        }
    }

    /**
     * Reads the stored sort order and makes the arrow of exactly one matching column visible while
     * hiding the other three. The arrow points up for an ASC value and down for a DESC value.
     */
    void setupHeaderViewSortIcons(CircleValuesHeaderViewHolder headerViewHolder)
    {
        CircleValuesSortEnum circleValuesSort = SettingsUtils.getCircleValuesSortEnum(this.context);

        // Each pair of ASC/DESC cases shares one block that picks the column. The check inside
        // picks the direction.
        switch (circleValuesSort)
        {
            case ValueASC:
            case ValueDESC:
            {
                headerViewHolder.valueSortImageView.setVisibility(View.VISIBLE);
                headerViewHolder.plannedSortImageView.setVisibility(View.GONE);
                headerViewHolder.outdatedSortImageView.setVisibility(View.GONE);
                headerViewHolder.totalSortImageView.setVisibility(View.GONE);

                int id = R.drawable.ic_arrow_drop_up;

                // For example, ValueDESC is not ValueASC, so the value column shows
                // ic_arrow_drop_down.
                if(circleValuesSort != CircleValuesSortEnum.ValueASC)
                {
                    id = R.drawable.ic_arrow_drop_down;
                }

                headerViewHolder.valueSortImageView.setImageResource(id);

                break;
            }

            case PlannedASC:
            case PlannedDESC:
            {
                headerViewHolder.valueSortImageView.setVisibility(View.GONE);
                headerViewHolder.plannedSortImageView.setVisibility(View.VISIBLE);
                headerViewHolder.outdatedSortImageView.setVisibility(View.GONE);
                headerViewHolder.totalSortImageView.setVisibility(View.GONE);

                int id = R.drawable.ic_arrow_drop_up;

                // PlannedASC keeps the up arrow; PlannedDESC switches it to down.
                if(circleValuesSort != CircleValuesSortEnum.PlannedASC)
                {
                    id = R.drawable.ic_arrow_drop_down;
                }

                headerViewHolder.plannedSortImageView.setImageResource(id);

                break;
            }
            case OutdatedASC:
            case OutdatedDESC:
            {
                headerViewHolder.valueSortImageView.setVisibility(View.GONE);
                headerViewHolder.plannedSortImageView.setVisibility(View.GONE);
                headerViewHolder.outdatedSortImageView.setVisibility(View.VISIBLE);
                headerViewHolder.totalSortImageView.setVisibility(View.GONE);

                int id = R.drawable.ic_arrow_drop_up;

                // OutdatedASC keeps the up arrow; OutdatedDESC switches it to down.
                if(circleValuesSort != CircleValuesSortEnum.OutdatedASC)
                {
                    id = R.drawable.ic_arrow_drop_down;
                }

                headerViewHolder.outdatedSortImageView.setImageResource(id);

                break;
            }

            case TotalASC:
            case TotalDESC:
            {
                headerViewHolder.valueSortImageView.setVisibility(View.GONE);
                headerViewHolder.plannedSortImageView.setVisibility(View.GONE);
                headerViewHolder.outdatedSortImageView.setVisibility(View.GONE);
                headerViewHolder.totalSortImageView.setVisibility(View.VISIBLE);

                int id = R.drawable.ic_arrow_drop_up;

                // TotalASC keeps the up arrow; TotalDESC switches it to down.
                if(circleValuesSort != CircleValuesSortEnum.TotalASC)
                {
                    id = R.drawable.ic_arrow_drop_down;
                }

                headerViewHolder.totalSortImageView.setImageResource(id);

                break;
            }
            // Any other value leaves visibility and icons exactly as a previous bind left them.
            default:
                break;
        }
    }

    /**
     * Holds the views of one statistics row. They are looked up once when the holder is created so
     * binds avoid repeated findViewById calls.
     */
    public static class CircleValuesCellViewHolder extends RecyclerView.ViewHolder
    {
        public View rootView;
        public ImageView imageView;
        public TextView valueLabel;
        public TextView plannedCountLabel;
        public View outdatedView;
        public TextView outdatedCountLabel;
        public TextView totalCountLabel;
        public View addTaskView;

        public CircleValuesCellViewHolder(@NonNull View itemView)
        {
            super(itemView);

            this.rootView = itemView.findViewById(R.id.rootView);
            this.imageView = itemView.findViewById(R.id.imageView);
            this.valueLabel = itemView.findViewById(R.id.valueLabel);
            this.plannedCountLabel = itemView.findViewById(R.id.plannedCountLabel);
            this.outdatedView = itemView.findViewById(R.id.outdatedView);
            this.outdatedCountLabel = itemView.findViewById(R.id.outdatedCountLabel);
            this.totalCountLabel = itemView.findViewById(R.id.totalCountLabel);
            this.addTaskView = itemView.findViewById(R.id.addTaskView);
        }
    }

    /**
     * Holds the four tappable header columns, each paired with its sort-arrow image.
     */
    public static class CircleValuesHeaderViewHolder extends RecyclerView.ViewHolder
    {
        public View valueHeaderView;
        public ImageView valueSortImageView;
        public View plannedHeaderView;
        public ImageView plannedSortImageView;
        public View outdatedHeaderView;
        public ImageView outdatedSortImageView;
        public View totalHeaderView;
        public ImageView totalSortImageView;

        public CircleValuesHeaderViewHolder(@NonNull View itemView)
        {
            super(itemView);

            this.valueHeaderView = itemView.findViewById(R.id.valueHeaderView);
            this.valueSortImageView = itemView.findViewById(R.id.valueSortImageView);
            this.plannedHeaderView = itemView.findViewById(R.id.plannedHeaderView);
            this.plannedSortImageView = itemView.findViewById(R.id.plannedSortImageView);
            this.outdatedHeaderView = itemView.findViewById(R.id.outdatedHeaderView);
            this.outdatedSortImageView = itemView.findViewById(R.id.outdatedSortImageView);
            this.totalHeaderView = itemView.findViewById(R.id.totalHeaderView);
            this.totalSortImageView = itemView.findViewById(R.id.totalSortImageView);
        }
    }

    /**
     * Callbacks for table taps. headerClicked receives a column index from 0 to 3 in the order
     * value, planned, outdated, total.
     */
    public interface LifeCircleValuesDelegate
    {
        void headerClicked(int index);
        void categoryClicked(CategoryEnum category);
        void outdatedClicked(CategoryEnum category);
        void addTaskClicked(CategoryEnum category);
    }
}
