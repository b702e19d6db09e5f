/*
 * Supplies the pages of a looping pager of onboarding entries. The library base class receives the
 * list and the infinite flag, and it calls inflateView to create a page and bindView to fill it.
 * bindView loads the entry's image with Glide and sets its title and text from the entry at
 * listPosition.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.asksira.loopingviewpager.LoopingPagerAdapter;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ru.dalvanix.improve_my_life.Classes.Objects.OnboardingInfo;
import ru.dalvanix.improve_my_life.R;

public class UnregisteredPagerAdapter extends LoopingPagerAdapter<OnboardingInfo> {

    // Variables
    private Context context;
    /**
     * The same list instance handed to super is kept here, so bindView can index it by
     * listPosition.
     */
    private ArrayList<OnboardingInfo> itemsList;

    public UnregisteredPagerAdapter(Context context, ArrayList<OnboardingInfo> itemList, boolean isInfinite) {
        super(context, itemList, isInfinite);
        this.context = context;
        this.itemsList = itemList;
    }

    @Override
    protected View inflateView(int viewType, ViewGroup container, int listPosition) {
        // The container is passed only for layout parameters; the page is not attached here, since
        // the pager adds it itself.
        return LayoutInflater.from(context).inflate(R.layout.onboarding_item_layout, container, false);
    }

    @Override
    protected void bindView(View convertView, int listPosition, int viewType) {

        // views
        ImageView imageView = convertView.findViewById(R.id.imageView);
        TextView titleLabel = convertView.findViewById(R.id.titleLabel);
        TextView textLabel = convertView.findViewById(R.id.textLabel);

        // get current model
        OnboardingInfo model = itemsList.get(listPosition);

        // assign values
        Glide.with(context).load(model.imageId).into(imageView);
        titleLabel.setText(model.title);
        textLabel.setText(model.text);


    }


}
