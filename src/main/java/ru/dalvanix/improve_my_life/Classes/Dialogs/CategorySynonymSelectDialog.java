/*
 * Shows a dialog where the user picks one of a category's synonyms and reports the choice through
 * the public delegate. onCreate decodes the category id and a JSON CategorySynonymsInfo from the
 * arguments "catId" and "data". onCreateDialog then inflates the layout, and setupControls fills
 * the image, the list adapter and the two buttons from those fields. The caller sets delegate
 * before the user can tap accept, because accept calls it with no null check. The custom show
 * commits the fragment even after the host has saved its state.
 */
package ru.dalvanix.improve_my_life.Classes.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.ArrayList;

import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Objects.CategorySynonymsInfo;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Interfaces.CategorySynonymSelectDelegate;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Adapters.CategorySettingsDialogAdapter;

import timber.log.Timber;

public class CategorySynonymSelectDialog extends DialogFragment {
    private Context context;
    private ImageView imageView;
    private TextView titleLabel;
    private Button cancelButton;
    private Button acceptButton;
    private RecyclerView recyclerView;
    private CategorySettingsDialogAdapter adapter;

    public CategorySynonymSelectDelegate delegate;
    private CategoryEnum categoryEnum;
    private ArrayList<String> itemsList;
    private int selectedIndex;

    /**
     * Runs before onCreateDialog, so the category, list and starting index are ready when
     * setupControls builds the list.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity context is kept for the inflater, the adapter and the AlertDialog builder.
        this.context = getActivity();

        String catId = getArguments().getString("catId");
        String json = getArguments().getString("data");

        CategorySynonymsInfo synonymsInfo = new Gson().fromJson(json, CategorySynonymsInfo.class);
        categoryEnum = EnumUtils.parseCategory(catId);
        itemsList = synonymsInfo.synonymsList;
        selectedIndex = synonymsInfo.selectedIndex;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The root is null because the AlertDialog, not a parent view, hosts the inflated layout.
        View view = LayoutInflater.from(context).inflate(R.layout.category_synonym_select_dialog, null);

        imageView = view.findViewById(R.id.imageView);
        titleLabel = view.findViewById(R.id.titleLabel);
        recyclerView = view.findViewById(R.id.recyclerView);
        cancelButton = view.findViewById(R.id.cancelButton);
        acceptButton = view.findViewById(R.id.acceptButton);

        // setupControls must run after the views above are found, since it writes into all of
        // them.
        setupControls();

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(view);
        return builder.create();
    }

    private void setupControls() {
        int drawableImage = getResIdForCategoryEnum(categoryEnum);
        imageView.setVisibility(View.VISIBLE);
        Glide.with(this).load(drawableImage).into(imageView);

        // The adapter starts with the decoded selectedIndex and tracks the user's changes itself.
        adapter = new CategorySettingsDialogAdapter(context, itemsList, selectedIndex);
        recyclerView.setAdapter(adapter);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the adapter's index at tap time, so the delegate gets the row the user
                // picked, not the starting selectedIndex field.
                delegate.onSelected(categoryEnum, adapter.selectedIndex);
                getDialog().dismiss();
            }
        });
    }

    /**
     * Maps each of the eight listed categories to its dialog drawable; a value that matches no
     * case falls through and gets -1.
     */
    private int getResIdForCategoryEnum(CategoryEnum ce) {
        switch (ce) {
            case Health:
                return R.drawable.dialog_health;
            case Relations:
                return R.drawable.dialog_relations;
            case People:
                return R.drawable.dialog_people;
            case Vocation:
                return R.drawable.dialog_vocation;
            case Money:
                return R.drawable.dialog_money;
            case Perfect:
                return R.drawable.dialog_perfect;
            case Bright:
                return R.drawable.dialog_bright;
            case Spirit:
                return R.drawable.dialog_spirit;
        }
        return -1;
    }

    /**
     * Adds the fragment in its own transaction and puts it on the back stack, so Back pops it.
     * commitAllowingStateLoss lets the commit go through after the host saved state; an
     * IllegalStateException is only logged, and the dialog does not appear.
     */
    public void show(FragmentManager fragmentManager, String tag) {
        try{
            FragmentTransaction fragmentTransaction  = fragmentManager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e){
            Timber.v("IllegalStateException: %s", e);
        }
    }
}
