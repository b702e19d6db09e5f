/*
 * Lets the user pick a sort field and a sort direction for circle values and stores the pair as
 * one CircleValuesSortEnum constant in settings. Each constant carries both parts, for example
 * ValueASC or TotalDESC. updateEnumField therefore keeps the current direction while swapping the
 * field, and updateEnumOrder keeps the field while swapping the direction. Each popup choice
 * replaces sortEnum, and refreshControls redraws both icons and labels from it. Only accept writes
 * the value through SettingsUtils and notifies the delegate; cancel drops the edits.
 */
package ru.dalvanix.improve_my_life.Classes.Dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import ru.dalvanix.improve_my_life.Classes.Enums.CircleValuesSortEnum;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Interfaces.DialogDelegate;
import ru.dalvanix.improve_my_life.R;

public class CircleSortDialog extends DialogFragment {
    private Context context;
    private View sortFieldView;
    private ImageView sortFieldImageView;
    private TextView sortFieldLabel;
    private View sortOrderView;
    private ImageView sortOrderImageView;
    private TextView sortOrderLabel;

    private DialogDelegate delegate;
    /**
     * The working selection; it changes with every menu choice but reaches settings only on
     * accept.
     */
    private CircleValuesSortEnum sortEnum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();

        // The delegate and the field came only through the constructor, so a dialog that the
        // framework recreates has nothing to edit and closes.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
            return;
        }

        // The direction comes from the stored setting and the field from the constructor value.
        // For example, stored TotalDESC with PlannedASC passed in gives PlannedDESC.
        sortEnum = updateEnumField(SettingsUtils.getCircleValuesSortEnum(context), sortEnum);
    }

    /**
     * The framework recreates the fragment through this constructor; delegate and sortEnum arrive
     * only through the other one.
     */
    public CircleSortDialog() {
    }

    /**
     * The delegate may be null, since accept checks it. sortEnum here supplies only the starting
     * field, as onCreate shows.
     */
    public CircleSortDialog(DialogDelegate delegate, CircleValuesSortEnum sortEnum) {
        this.delegate = delegate;
        this.sortEnum = sortEnum;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(context).inflate(R.layout.circle_values_dialog, null);

        sortFieldView = view.findViewById(R.id.sortFieldView);
        sortFieldImageView = view.findViewById(R.id.sortFieldImageView);
        sortFieldLabel = view.findViewById(R.id.sortFieldLabel);
        sortOrderView = view.findViewById(R.id.sortOrderView);
        sortOrderImageView = view.findViewById(R.id.sortOrderImageView);
        sortOrderLabel = view.findViewById(R.id.sortOrderLabel);

        sortFieldView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortFieldPopupMenu();
            }
        });

        sortOrderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortOrderPopupMenu();
            }
        });

        view.findViewById(R.id.acceptButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving comes before the delegate call, so a delegate that reads the setting in
                // onDismiss sees the new value.
                SettingsUtils.setCircleValuesSortEnum(context, sortEnum);
                if (delegate != null) delegate.onDismiss();
                getDialog().dismiss();
            }
        });

        view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings stay untouched, so any menu choices made in this dialog are lost.
                getDialog().dismiss();
            }
        });

        // Fills the controls from the starting sortEnum before the dialog is shown.
        refreshControls();

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(view);
        return builder.create();
    }

    /**
     * Both rows come from the one combined constant: EnumUtils gives the field part for the first
     * row and the order part for the second.
     */
    private void refreshControls() {
        sortFieldImageView.setImageResource(EnumUtils.getSortEnumFieldImage(sortEnum));
        sortFieldLabel.setText(EnumUtils.getSortEnumFieldText(sortEnum));

        sortOrderImageView.setImageResource(EnumUtils.getSortEnumOrderImage(sortEnum));
        sortOrderLabel.setText(EnumUtils.getSortEnumOrderText(sortEnum));
    }

    /**
     * MenuPopupHelper and MenuBuilder are restricted appcompat APIs, hence the lint suppression.
     * The PopupMenu only inflates the menu and holds the click listener, while the helper shows it
     * with icons forced on.
     */
    @SuppressLint("RestrictedApi")
    private void showSortFieldPopupMenu() {
        PopupMenu popupMenu = new PopupMenu(context, sortFieldLabel);
        popupMenu.inflate(R.menu.popup_circle_sort_field);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // The ASC constant passed in names only the field. With sortEnum at
                    // OutdatedDESC, picking planned gives PlannedDESC.
                    case R.id.value: sortEnum = updateEnumField(sortEnum, CircleValuesSortEnum.ValueASC); refreshControls(); break;
                    case R.id.planned: sortEnum = updateEnumField(sortEnum, CircleValuesSortEnum.PlannedASC); refreshControls(); break;
                    case R.id.outdated: sortEnum = updateEnumField(sortEnum, CircleValuesSortEnum.OutdatedASC); refreshControls(); break;
                    case R.id.total: sortEnum = updateEnumField(sortEnum, CircleValuesSortEnum.TotalASC); refreshControls(); break;
                }

                refreshControls();
                return true;
            }
        });

        MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popupMenu.getMenu(), sortFieldLabel);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }

    @SuppressLint("RestrictedApi")
    private void showSortOrderPopupMenu() {
        PopupMenu popupMenu = new PopupMenu(context, sortOrderLabel);
        popupMenu.inflate(R.menu.popup_circle_sort_order);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // The field is kept and only the direction changes. For example, TotalASC with
                    // desc chosen gives TotalDESC.
                    case R.id.asc: sortEnum = updateEnumOrder(sortEnum, true);  refreshControls(); break;
                    case R.id.desc: sortEnum = updateEnumOrder(sortEnum, false);  refreshControls();  break;
                }

                refreshControls();
                return true;
            }
        });

        MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popupMenu.getMenu(), sortOrderLabel);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }

    /**
     * The direction is read from se and the field from field, so passing the ASC or DESC form of a
     * field gives the same result. ValueASC is returned only for a constant outside the eight
     * cases.
     */
    private CircleValuesSortEnum updateEnumField(CircleValuesSortEnum se, CircleValuesSortEnum field) {
        boolean asc = isEnumSortTypeAsc(se);

        switch (field) {
            case ValueASC:
            case ValueDESC:
                return asc ? CircleValuesSortEnum.ValueASC : CircleValuesSortEnum.ValueDESC;
            case PlannedASC:
            case PlannedDESC:
                return asc ? CircleValuesSortEnum.PlannedASC : CircleValuesSortEnum.PlannedDESC;
            case OutdatedASC:
            case OutdatedDESC:
                return asc ? CircleValuesSortEnum.OutdatedASC : CircleValuesSortEnum.OutdatedDESC;
            case TotalASC:
            case TotalDESC:
                return asc ? CircleValuesSortEnum.TotalASC : CircleValuesSortEnum.TotalDESC;
        }

        return CircleValuesSortEnum.ValueASC;
    }

    /**
     * Keeps the field of se and sets the direction from asc; ValueASC is returned only for a
     * constant outside the eight cases.
     */
    private CircleValuesSortEnum updateEnumOrder(CircleValuesSortEnum se, boolean asc) {
        switch (se) {
            case ValueASC:
            case ValueDESC:
                return asc ? CircleValuesSortEnum.ValueASC : CircleValuesSortEnum.ValueDESC;
            case PlannedASC:
            case PlannedDESC:
                return asc ? CircleValuesSortEnum.PlannedASC : CircleValuesSortEnum.PlannedDESC;
            case OutdatedASC:
            case OutdatedDESC:
                return asc ? CircleValuesSortEnum.OutdatedASC : CircleValuesSortEnum.OutdatedDESC;
            case TotalASC:
            case TotalDESC:
                return asc ? CircleValuesSortEnum.TotalASC : CircleValuesSortEnum.TotalDESC;
        }

        return CircleValuesSortEnum.ValueASC;
    }

    /**
     * Only the four DESC constants count as descending; every other value, including any unlisted
     * constant, is treated as ascending.
     */
    private boolean isEnumSortTypeAsc(CircleValuesSortEnum se) {

        switch (se) {
            case ValueDESC:
            case PlannedDESC:
            case OutdatedDESC:
            case TotalDESC: return false;
        }

        return true;
    }
}
