package ru.dalvanix.improve_my_life.Classes.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.R;

/**
 * Asks for a store rating. MainActivity shows it through the framework FragmentManager once the
 * next rate date has passed and the tasks-before-rate countdown has run out. Rate and never stop
 * asking; later moves the date forward and restarts the countdown.
 */
public class RateDialog extends DialogFragment {

    // How far "later" postpones the next request.
    private static final int LATER_DAYS = 3;
    private static final int LATER_TASKS_COUNT = 5;

    public RateDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rate_dialog_title);
        builder.setMessage(R.string.rate_dialog_text);
        builder.setPositiveButton(R.string.rate_dialog_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsUtils.setDontAskRate(context, true);
                openStorePage(context);
            }
        });
        builder.setNeutralButton(R.string.rate_dialog_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsUtils.setNextRateDate(context, new Date(System.currentTimeMillis() + LATER_DAYS * 24L * 60 * 60 * 1000));
                SettingsUtils.setTasksBeforeRate(context, LATER_TASKS_COUNT);
            }
        });
        builder.setNegativeButton(R.string.rate_dialog_never, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsUtils.setDontAskRate(context, true);
            }
        });
        return builder.create();
    }

    /**
     * Opens the store app on this package's page, or the web page when no store app is installed.
     */
    private void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
