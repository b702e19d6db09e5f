/*
 * Collects a feedback message and sends it through APILoaderHelper.sendFeedback, together with a
 * line describing the app version, device, Android release and display language. An empty message
 * is ignored. While the request runs, a loading view covers the form. On success an alert confirms
 * and the dialog closes; on failure the loading view is hidden again and an error alert is shown,
 * so the user can retry.
 */
package ru.dalvanix.improve_my_life.Classes.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import java.util.Locale;

import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.R;

public class FeedbackDialog extends DialogFragment {
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // onActivityCreated runs after onCreateDialog, so getDialog() already returns the built
        // dialog here.
        super.onActivityCreated(savedInstanceState);
        // show the keyboard when the dialog opens
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(context).inflate(R.layout.feedback_dialog, null);
        EditText editText = view.findViewById(R.id.editText);
        View loadingView = view.findViewById(R.id.loadingView);

        String deviceName = UIUtils.getDeviceName();
        String deviceLanguage = Locale.getDefault().getDisplayLanguage();
        // Built once per dialog, for example "Android v2.0.1 (build 307), <device> (Android
        // <release>), <language>". The version and build are literals in this line.
        String versionStr = String.format("Android v%s (build %s), %s (Android %s), %s", "2.0.1", 307, deviceName, Build.VERSION.RELEASE, deviceLanguage);

        Button sendButton = view.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String message = editText.getText().toString();

                // Tapping with an empty field does nothing and sends no request.
                if (TextUtils.isEmpty(message)) return;

                loadingView.setVisibility(View.VISIBLE);

                APILoaderHelper.sendFeedback(getActivity(), message, versionStr, new APILoaderHelper.resultRequestCompletedHandler() {
                    @Override
                    public void completed(Integer responseCode, boolean success) {
                        // The response can arrive after the fragment has left its activity.
                        // Returning early avoids getString and getDialog on a detached fragment.
                        if (!isAdded()) return;

                        if (success) {
                            UIUtils.showAlertDialog(getActivity(), "", getString(R.string.feedback_success));
                            getDialog().dismiss();
                        } else {
                            // Hiding the loading view gives the form back, so the kept text can be
                            // edited and sent again.
                            loadingView.setVisibility(View.GONE);
                            UIUtils.showAlertDialog(getActivity(), getString(R.string.warning), getString(R.string.feedback_error));
                        }
                    }
                });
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
        // Focus goes to the text field so the always-visible soft input mode set in
        // onActivityCreated opens the keyboard for it.
        editText.requestFocus();
        return builder.create();
    }
}
