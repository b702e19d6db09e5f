/*
 * Shows a list of strings as rows in which only the row at selectedIndex shows its image mark.
 * Tapping a row makes it the selected one and redraws every row so the old mark goes away.
 * selectedIndex is public and is the only place the current choice is kept, so code outside the
 * adapter reads the choice from it.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.dalvanix.improve_my_life.R;

public class CategorySettingsDialogAdapter extends RecyclerView.Adapter<CategorySettingsDialogAdapter.CategorySettingsDialogItemViewHolder> {

    // Variables
    public int selectedIndex;
    private ArrayList<String> itemsList;
    private Context context;

    /**
     * The list is kept by reference, so the adapter indexes the caller's list directly and
     * getItemCount follows its size.
     */
    public CategorySettingsDialogAdapter(Context context, ArrayList<String> itemsList, int selectedIndex) {
        this.context = context;
        this.itemsList = itemsList;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getItemCount() {
        return (itemsList.size());
    }

    @Override
    public CategorySettingsDialogItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.category_settings_dialog_item, parent, false);
        return new CategorySettingsDialogItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategorySettingsDialogItemViewHolder holder, int position) {
        String currentItem = itemsList.get(position);

        // assign values
        holder.titleLabel.setText(currentItem);
        // Only the row whose position equals selectedIndex shows the image. For example, with
        // three items and selectedIndex 1, only the second row shows it; a value of -1 or one past
        // the end marks no row.
        holder.imageView.setVisibility(position == selectedIndex ? View.VISIBLE : View.GONE);

        // set handlers
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured when this row was bound; notifyDataSetChanged then
                // rebinds all rows, hiding the previous mark and showing the new one.
                selectedIndex = position;
                notifyDataSetChanged();
            }
        });
    }

    public class CategorySettingsDialogItemViewHolder extends RecyclerView.ViewHolder {

        // UI
        public View rootView;
        public TextView titleLabel;
        public ImageView imageView;


        public CategorySettingsDialogItemViewHolder(View itemView) {
            super(itemView);

            // assigns
            rootView = itemView.findViewById(R.id.rootView);
            titleLabel = itemView.findViewById(R.id.titleLabel);
            imageView = itemView.findViewById(R.id.imageView);
        }


    }


}
