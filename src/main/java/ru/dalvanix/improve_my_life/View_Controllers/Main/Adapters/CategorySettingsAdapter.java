/*
 * Lists the categories held in segmentsInfo, an insertion-ordered map that callers fill, below one
 * header row. The view type is the layout resource id, so getItemViewType and onCreateViewHolder
 * must use the same ids. Each item row shows the category's icon, the synonym selected in its
 * info, and the category's default value from settings. Tapping a row passes the zero-based map
 * index to the delegate. The map has no setter, so code that changes it must also notify the
 * adapter itself.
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Objects.CategorySynonymsInfo;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Interfaces.RecyclerViewDelegate;
import ru.dalvanix.improve_my_life.R;

public class CategorySettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private RecyclerViewDelegate delegate;

    /**
     * Row order is the map's insertion order, and the entry at map index i is shown at adapter
     * position i + 1.
     */
    public LinkedHashMap<CategoryEnum, CategorySynonymsInfo> segmentsInfo;

    public CategorySettingsAdapter(Context context, RecyclerViewDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
        segmentsInfo = new LinkedHashMap<>();
    }

    @Override
    public int getItemCount() {
        // The header is always counted, so an empty map still gives one row; four categories give
        // five rows.
        return segmentsInfo != null ? segmentsInfo.size() + 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than these two layout ids returns null.
        switch (viewType) {
            case R.layout.category_settings_header: {
                View layoutView = LayoutInflater.from(context).inflate(R.layout.category_settings_header, parent, false);
                return new CategorySettingsHeaderViewHolder(layoutView);
            }
            case R.layout.category_settings_cell: {
                View layoutView = LayoutInflater.from(context).inflate(R.layout.category_settings_cell, parent, false);
                return new CategorySettingsItemViewHolder(layoutView);
            }
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof CategorySettingsItemViewHolder) {
            CategorySettingsItemViewHolder holder = (CategorySettingsItemViewHolder)viewHolder;

            // Keys and values are copied into lists on every bind so they can be read by index.
            // Both copies keep the map's order, so the same index gives a matching category and
            // info.
            List<CategoryEnum> categories = new ArrayList<>(segmentsInfo.keySet());
            List<CategorySynonymsInfo> infos = new ArrayList<>(segmentsInfo.values());

            CategoryEnum category = categories.get(position - 1);
            CategorySynonymsInfo info = infos.get(position - 1);

            // The listener is replaced on each bind and keeps the position it was bound with.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row at position 2 reports index 1, the second map entry.
                    delegate.itemClicked(position - 1);
                }
            });

            int imageRes = EnumUtils.formatCategoryImage(category);
            holder.iconImageView.setImageResource(imageRes);

            String title = info.getSelectedSynonymText();
            holder.titleLabel.setText(title);

            // The value text comes from settings for that category, not from the map's info.
            String value = SettingsUtils.getDefaultValueForCategory(context, category);
            holder.categoryLabel.setText(value);

        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return R.layout.category_settings_header;
        }
        return R.layout.category_settings_cell;
    }

    public class CategorySettingsItemViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView iconImageView;
        public TextView titleLabel;
        public TextView categoryLabel;

        public CategorySettingsItemViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rootView);
            iconImageView = itemView.findViewById(R.id.iconImageView);
            titleLabel = itemView.findViewById(R.id.titleLabel);
            categoryLabel = itemView.findViewById(R.id.categoryLabel);
        }
    }
    /**
     * Has no views to bind, and onBindViewHolder skips it.
     */
    public class CategorySettingsHeaderViewHolder extends RecyclerView.ViewHolder {
        public CategorySettingsHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
