/*
 * Shows a list of dates under a single header row at position 0, one row per date. setRecordsList
 * copies the given list and refreshes everything. getItemCount adds one row for the header, and
 * onBindViewHolder reads the date at position minus one. Each date is written as day, full month
 * name and year, in the locale that SettingsUtils returns.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.R;

public class AchievementRecordsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static int TYPE_HEADER = 0;
    private static int TYPE_ITEM = 1;

    private Context context;

    private ArrayList<Date> recordsList;

    public AchievementRecordsAdapter(Context context) {
        super();
        this.context = context;
    }

    public void setRecordsList(List<Date> recordsList) {
        // The list is copied, so later changes to the caller's list do not reach the adapter until
        // this is called again.
        this.recordsList = new ArrayList<>(recordsList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives zero rows, so the header is not shown on its own; three dates
        // give four rows.
        if (recordsList == null || recordsList.size() <= 0) return 0;
        return recordsList.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View layoutView = LayoutInflater.from(context).inflate(R.layout.event_record_header_cell, parent, false);
            // Both view types use EventViewHolder, but the header is never bound, so its
            // titleLabel is left as the layout defines it.
            return new EventViewHolder(layoutView);
        }
        if (viewType == TYPE_ITEM) {
            View layoutView = LayoutInflater.from(context).inflate(R.layout.event_record_cell, parent, false);
            return new EventViewHolder(layoutView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) != TYPE_ITEM) { return; }

        EventViewHolder holder = (EventViewHolder)viewHolder;
        // Position 1 maps to index 0, because the header takes position 0.
        Date record = recordsList.get(position - 1);
        // The formatter is built on every bind with the locale from settings, so a changed locale
        // shows on the next refresh.
        SimpleDateFormat simpleDate = new SimpleDateFormat("dd MMMM yyyy", SettingsUtils.getLocale(context));
        String dateString = simpleDate.format(record);
        holder.titleLabel.setText(dateString);

    }

    public static class EventViewHolder extends RecyclerView.ViewHolder {
        public TextView titleLabel;

        public EventViewHolder(View itemView) {
            super(itemView);
            titleLabel = itemView.findViewById(R.id.titleLabel);
        }
    }

}
