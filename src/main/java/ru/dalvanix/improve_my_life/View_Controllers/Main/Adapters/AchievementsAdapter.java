/*
 * Shows events as cells with an image and a title. setEventsList sorts the caller's list in place
 * by ascending sortId, then copies it and refreshes, so adapter positions follow that order. Each
 * bound cell loads the event image through Glide with a crossfade and dims it when the event's
 * count is not positive. When the count is above one, the cell adds a multiplier to the title.
 * getItemForPosition turns a position, such as a tapped one, back into the model in the same
 * sorted order.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.dalvanix.improve_my_life.Classes.Model.EventModel;
import ru.dalvanix.improve_my_life.R;

public class AchievementsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private ArrayList<EventModel> eventsList;

    public AchievementsAdapter(Context context) {
        super();
        this.context = context;
    }

    public void setEventsList(List<EventModel> eventsList) {
        // Collections.sort reorders the list passed in, so the caller's own list ends up sorted as
        // well. The result depends only on sortId.
        Collections.sort(eventsList, new Comparator<EventModel>() {
            public int compare(EventModel o1, EventModel o2) {
                Boolean o1Empty = o1.count == 0;
                Boolean o2Empty = o2.count == 0;
                return o1.sortId.compareTo(o2.sortId);
            }
        });
        this.eventsList = new ArrayList<>(eventsList);
        notifyDataSetChanged();
    }

    public EventModel getItemForPosition(int position) {
        // The position must be one in the current sorted list, from 0 to getItemCount() minus one.
        return this.eventsList.get(position);
    }

    @Override
    public int getItemCount() {
        return eventsList != null ? eventsList.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(context).inflate(R.layout.event_cell, parent, false);
        return new EventViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        EventModel model = eventsList.get(position);
        EventViewHolder holder = (EventViewHolder)viewHolder;
        Glide.with(context)
                .load(model.img)
                .transition(DrawableTransitionOptions.withCrossFade()).into(holder.imageView);
        // Events with a count of zero or less are drawn at 20% opacity, and the rest are fully
        // opaque.
        holder.imageView.setAlpha(model.count > 0 ? 1.0f : 0.2f);
        String title = model.title;
        // A count of 3 gives "Title x3". A count of 0 or 1 leaves the title unchanged.
        if (model.count > 1) {
            title = String.format("%s x%d", model.title, model.count);
        }
        holder.titleLabel.setText(title);
    }

    public static class EventViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView titleLabel;

        public EventViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            titleLabel = itemView.findViewById(R.id.titleLabel);
        }
    }
}
