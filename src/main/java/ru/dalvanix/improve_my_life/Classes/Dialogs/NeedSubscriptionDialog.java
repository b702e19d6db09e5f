/*
 * Tells the user a feature needs a subscription and offers to open SubscriptionActivity. The
 * public mode field picks the image, title and subtitle, so it must be set before the dialog is
 * created; it is not stored in the arguments. Subscribe opens the subscription screen and closes
 * the dialog, and cancel only closes it.
 */
package ru.dalvanix.improve_my_life.Classes.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ru.dalvanix.improve_my_life.Classes.Enums.NeedSubscriptionEnum;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.SubscriptionActivity;

public class NeedSubscriptionDialog extends DialogFragment {
    private Context context;
    /**
     * Read in onCreateDialog to choose the content. It is set from outside, not restored from
     * saved state.
     */
    public NeedSubscriptionEnum mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.need_subscription_dialog, null);

        // These defaults remain when mode matches none of the four cases. setImageResource(0) then
        // shows no image, and setText(null) leaves both labels empty.
        int drawableRes = 0;
        String title = null;
        String subtitle = null;

        switch (mode) {
            // Only KeyTasks gets its own title string; the other three modes use the shared
            // warning title.
            case KeyTasks:
                drawableRes = R.drawable.subscription_keytasks;
                title = getResources().getString(R.string.subscription_to_many_keytasks);
                subtitle = getResources().getString(R.string.subscription_keytask_turn_off);
                break;

            case PeriodicTasks:
                drawableRes = R.drawable.subscription_repeattasks;
                title = getString(R.string.warning);
                subtitle = getResources().getString(R.string.subscription_custom_periodic_unavailable);
                break;

            case CustomCategories:
                drawableRes = R.drawable.subscription_categories;
                title = getString(R.string.warning);
                subtitle = getResources().getString(R.string.subscription_custom_categories);
                break;

            case UnlimitedDrafts:
                drawableRes = R.drawable.subscription_unlimited_drafts;
                title = getString(R.string.warning);
                subtitle = getString(R.string.subscription_unlimited_drafts_not_available);
                break;
        }

        ImageView imageView = view.findViewById(R.id.imageView);
        imageView.setImageResource(drawableRes);


        TextView titleLabel = view.findViewById(R.id.titleLabel);
        titleLabel.setText(title);

        TextView subtitleLabel = view.findViewById(R.id.subtitleLabel);
        subtitleLabel.setText(subtitle);


        Button subscribeButton = view.findViewById(R.id.subscribeButton);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity starts while the fragment is still attached, which startActivity on
                // a fragment requires, and only then does the dialog close.
                showSubscriptionActivity();
                getDialog().dismiss();
            }
        });

        Button cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(view);
        return builder.create();
    }

    /**
     * Uses the activity captured in onCreate as the intent's context and starts the activity
     * through the fragment.
     */
    public void showSubscriptionActivity() {
        Intent intent = new Intent(context, SubscriptionActivity.class);
        startActivity(intent);
    }
}
