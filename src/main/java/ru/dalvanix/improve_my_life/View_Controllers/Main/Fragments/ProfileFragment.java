/*
 * Profile screen that shows the stored name, surname, avatar and, for subscribers, a
 * nine-character Alice code, and lets the user edit and save them, log out or delete the account.
 * On start it fills the fields from SettingsUtils at once, then again after
 * APILoaderHelper.loadProfile answers. Every network answer is dropped if the fragment is no
 * longer added. Saving validates both names, sends them with the bitmap held in selectedBitmap,
 * and on success reloads the profile, which then switches MainActivity to the tasks screen through
 * the needToReturnToTasks flag. Avatar changes go from a gallery pick to a square UCrop crop and
 * into selectedBitmap, so nothing is uploaded until save.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
import com.smartlook.sdk.smartlook.Smartlook;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

import ru.dalvanix.improve_my_life.Classes.Model.ProfileSettingsModel;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.Helpers.WidgetHelper;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities.UnregisteredActivity;

/**
 * Several callbacks cast getActivity() to MainActivity and AppCompatActivity, so hosting this
 * fragment in any other activity would throw ClassCastException.
 */
public class ProfileFragment extends Fragment {

    private TextInputLayout nameInputLayout;
    private AppCompatEditText nameEditText;
    private TextInputLayout surnameInputLayout;
    private AppCompatEditText surnameEditText;
    private ImageView imageView;
    private Button deleteAccountButton;
    private Button logoutButton;
    private Button saveButton;
    private View loadingView;
    private View aliceCodeView;
    private TextView aliceSign1;
    private TextView aliceSign2;
    private TextView aliceSign3;
    private TextView aliceSign4;
    private TextView aliceSign5;
    private TextView aliceSign6;
    private TextView aliceSign7;
    private TextView aliceSign8;
    private TextView aliceSign9;
    private ImageButton refreshAliceButton;

    /**
     * Avatar to upload on the next save: null while the user has not changed it, a 1x1 bitmap
     * after removePhoto, or the decoded UCrop output after a crop.
     */
    private Bitmap selectedBitmap;

    /**
     * Set only after a successful save, so the reload that follows sends the user to the tasks
     * screen instead of redrawing the form; reloadDataFromAPI clears it before navigating.
     */
    private boolean needToReturnToTasks = false;
    /**
     * True from a local photo removal until a new crop arrives; it makes an avatar tap open the
     * gallery directly even though the stored avatar URL stays set until save.
     */
    private boolean emptyAvatar = false;
    /**
     * Request code for the gallery pick; onActivityResult compares against it to tell the pick
     * apart from UCrop.REQUEST_CROP.
     */
    private static final int GALLERY_REQUEST_CODE = 1;

    // Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and binds views here; listeners and data are set up later in
        // onActivityCreated, once the host activity is available.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // Bind views
        nameInputLayout = view.findViewById(R.id.nameInputLayout);
        nameEditText = view.findViewById(R.id.nameEditText);
        surnameInputLayout = view.findViewById(R.id.surnameInputLayout);
        surnameEditText = view.findViewById(R.id.surnameEditText);
        imageView = view.findViewById(R.id.imageView);
        deleteAccountButton = view.findViewById(R.id.deleteAccountButton);
        logoutButton = view.findViewById(R.id.logoutButton);
        saveButton = view.findViewById(R.id.saveButton);
        loadingView = view.findViewById(R.id.loadingView);
        aliceCodeView = view.findViewById(R.id.aliceCodeView);
        aliceSign1 = view.findViewById(R.id.aliceSign1);
        aliceSign2 = view.findViewById(R.id.aliceSign2);
        aliceSign3 = view.findViewById(R.id.aliceSign3);
        aliceSign4 = view.findViewById(R.id.aliceSign4);
        aliceSign5 = view.findViewById(R.id.aliceSign5);
        aliceSign6 = view.findViewById(R.id.aliceSign6);
        aliceSign7 = view.findViewById(R.id.aliceSign7);
        aliceSign8 = view.findViewById(R.id.aliceSign8);
        aliceSign9 = view.findViewById(R.id.aliceSign9);
        refreshAliceButton = view.findViewById(R.id.refreshAlicCode);
        loadingView.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both the analytics screen name and the session recorder event use the class simple name.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getActivity());
        mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        Smartlook.trackCustomEvent(this.getClass().getSimpleName(), new Bundle());
        setupActionBar();
        setupControls();
        // refreshFields shows the locally stored values right away while loadProfile is still
        // running, and the loadProfile callback calls it again once the request finishes.
        reloadDataFromAPI();
        refreshFields();
    }

    /**
     * Assumes the host has a support action bar; a null bar here would throw before the controls
     * are wired.
     */
    private void setupActionBar() {
        // Убираем вернуться назад в ActionBar
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.fragment_profile);
    }

    private void setupControls() {
        loadingView.setVisibility(View.GONE);

        // The Alice block is visible only to subscribers, and refreshFields fills the nine signs
        // under the same check.
        aliceCodeView.setVisibility(SettingsUtils.isSubscriptionPurchased(getActivity()) ? View.VISIBLE : View.GONE);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageViewClicked();
            }
        });

        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDeleteAccountDialog();
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmLogoutDialog();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveClicked();
            }
        });

        // Left visible on purpose; reloadDataFromAPI, which onActivityCreated calls right after,
        // hides it again in its callback.
        loadingView.setVisibility(View.VISIBLE);

        refreshAliceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the server for a new Alice code; on success the profile is reloaded and
                // refreshFields redraws the nine signs from SettingsUtils.
                APILoaderHelper.refreshAliceCode(getActivity(), new APILoaderHelper.resultRequestCompletedHandler() {
                    @Override
                    public void completed(Integer errorCode, boolean success) {
                        // Without this guard, getString and getActivity would fail if the fragment
                        // was detached while the request was running.
                        if (!isAdded()) return;

                        loadingView.setVisibility(View.GONE);

                        if (!success) {
                            UIUtils.showAlertDialog(getActivity(), getString(R.string.warning), getString(R.string.error_generic_send));
                        }
                        else {

                            // Posting to the UI thread keeps the reload and its view changes on
                            // the main thread, whichever thread delivers this callback.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    reloadDataFromAPI();
                                }
                            });

                        }
                    }
                });
            }
        });
    }

    // Data

    private void reloadDataFromAPI() {
        loadingView.setVisibility(View.VISIBLE);
        // The callback does not use profileSettings or circleFilled; refreshFields reads the
        // values back through SettingsUtils instead.
        APILoaderHelper.loadProfile(getActivity(), new APILoaderHelper.profileCompletedHandler() {
            @Override
            public void completed(Integer errorCode, boolean circleFilled, ProfileSettingsModel profileSettings, boolean success) {
                if (!isAdded()) return;
                ((MainActivity) getActivity()).refreshNavHeaderInfo();

                // The flag is cleared before navigating, so any later reload only refreshes the
                // fields; on this path the loading view is not hidden here.
                if (needToReturnToTasks) {
                    needToReturnToTasks = false;
                    ((MainActivity) getActivity()).showTasksContainerFragment(1);
                } else {

                    loadingView.setVisibility(View.GONE);
                    refreshFields();

                }
            }
        });
    }

    private void refreshFields() {
        // Reads locally stored settings rather than a server response, so it can run before any
        // request has finished.
        String name = SettingsUtils.getUserName(getActivity());
        nameEditText.setText(name);

        String surname = SettingsUtils.getUserSurname(getActivity());
        surnameEditText.setText(surname);

        String urlString = SettingsUtils.getUserAvatar(getActivity());
        // A null or empty avatar URL shows the add_avatar drawable, matching imageViewClicked,
        // which then opens the gallery directly.
        if (urlString == null || urlString.length() == 0) {
            Glide.with(this).load(R.drawable.add_avatar).into(imageView);
        } else {
            Glide.with(this).load(urlString).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
        }

        // Refresh Alice symbols

        if (SettingsUtils.isSubscriptionPurchased(getActivity())) {

            String aliceCode = SettingsUtils.getAliceCode(getActivity());
            if (aliceCode == null || aliceCode.length() < 9) {

                aliceSign1.setText("");
                aliceSign2.setText("");
                aliceSign3.setText("");
                aliceSign4.setText("");
                aliceSign5.setText("");
                aliceSign6.setText("");
                aliceSign7.setText("");
                aliceSign8.setText("");
                aliceSign9.setText("");

            } else {

                aliceSign1.setText(aliceCode.substring(0, 1));
                aliceSign2.setText(aliceCode.substring(1, 2));
                aliceSign3.setText(aliceCode.substring(2, 3));
                aliceSign4.setText(aliceCode.substring(3, 4));
                aliceSign5.setText(aliceCode.substring(4, 5));
                aliceSign6.setText(aliceCode.substring(5, 6));
                aliceSign7.setText(aliceCode.substring(6, 7));
                aliceSign8.setText(aliceCode.substring(7, 8));
                aliceSign9.setText(aliceCode.substring(8, 9));

            }

        }

    }

    // Save

    private boolean isDataValid() {

        // Both fields are checked without returning early, so both errors can appear at once, and
        // a filled field clears its earlier error; only the length is tested, so a name made of
        // spaces passes.
        boolean dataValid = true;

        if (nameEditText.getText().length() == 0) {
            nameInputLayout.setError(getString(R.string.need_name));
            dataValid = false;
        } else {
            nameInputLayout.setError(null);
        }

        if (surnameEditText.getText().length() == 0) {
            surnameInputLayout.setError(getString(R.string.need_surname));
            dataValid = false;
        } else {
            surnameInputLayout.setError(null);
        }

        return dataValid;
    }

    private void saveClicked() {
        if (!isDataValid()) return;
        String name = nameEditText.getText().toString();
        String surname = surnameEditText.getText().toString();
        UIUtils.hideKeyboardForActivity(getActivity());

        loadingView.setVisibility(View.VISIBLE);
        // selectedBitmap is not reset after a save, so whatever avatar it holds is sent again with
        // every later save from this fragment instance.
        APILoaderHelper.updateProfile(getActivity(), name, surname, selectedBitmap, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer errorCode, boolean success) {
                if (!isAdded()) return;
                loadingView.setVisibility(View.GONE);

                if (!success) {
                    UIUtils.showAlertDialog(getActivity(), getString(R.string.warning), getString(R.string.error_generic_save));
                } else {
                    // Setting the flag before the reload makes its callback switch to the tasks
                    // screen instead of redrawing this form.
                    needToReturnToTasks = true;
                    reloadDataFromAPI();
                }
            }
        });
    }

    // Image

    private void imageViewClicked() {
        String urlString = SettingsUtils.getUserAvatar(getActivity());

        // emptyAvatar covers a photo removed locally while the stored URL is still set; in either
        // case there is nothing to remove, so the remove/replace menu is skipped.
        if (emptyAvatar || TextUtils.isEmpty(urlString)) {
            choosePhotoFromGallery();
        } else {
            showImagePopupMenu();
        }
    }

    private void showImagePopupMenu() {
        PopupMenu popup = new PopupMenu(getActivity(), imageView);
        popup.inflate(R.menu.popup_profile_image);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks every click as handled; ids other than remove and replace
                // do nothing.
                switch (item.getItemId()) {
                    case R.id.remove:
                        removePhoto();
                        break;
                    case R.id.replace:
                        choosePhotoFromGallery();
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    private void removePhoto() {
        // Nothing reaches the server here: the 1x1 bitmap waits in selectedBitmap for the next
        // save, while the placeholder is shown at once.
        selectedBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Glide.with(this).load(R.drawable.add_avatar).into(imageView);
        emptyAvatar = true;
    }

    private void choosePhotoFromGallery() {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Started through the activity rather than the fragment, so the result reaches the
        // activity's onActivityResult with this request code unchanged; this fragment's
        // onActivityResult sees it only when that activity passes it on.
        getActivity().startActivityForResult(pickPhotoIntent, GALLERY_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // First stage: the picked image is cropped to a 1:1 square into a new temp file; UCrop is
        // also started from the activity, so its result comes back the same way as the gallery
        // pick.
        if (requestCode == GALLERY_REQUEST_CODE && resultCode == Activity.RESULT_OK && intent != null) {
            Uri selectedImage = intent.getData();
            try {
                Uri destinationUri = createImageFile();
                UCrop.Options options = new UCrop.Options();
                options.setCircleDimmedLayer(true);
                options.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.main_foreground));
                options.setToolbarWidgetColor(Color.WHITE);
                options.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));

                UCrop.of(selectedImage, destinationUri)
                        .withAspectRatio(1, 1)
                        .withOptions(options)
                        .start((AppCompatActivity) getActivity());

            } catch (IOException e) {
                // If the temp file cannot be created, the stack trace is printed and no crop
                // starts, so the avatar stays as it was.
                e.printStackTrace();
            }
        }

        // Second stage: the cropped file is decoded into selectedBitmap and shown, and emptyAvatar
        // is cleared so the next tap offers the remove/replace menu again.
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(intent);
            try {
                selectedBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), resultUri);
                if (selectedBitmap != null) {
                    Glide.with(this).load(selectedBitmap).into(imageView);
                    emptyAvatar = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * File.createTempFile appends a generated number to the avatar prefix, so each crop gets a new
     * .jpg in the app's external Pictures directory; if that directory call returns null, the
     * system temp directory is used.
     */
    private Uri createImageFile() throws IOException {
        String imageFileName = "avatar";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        return Uri.fromFile(image);
    }

    // Logout

    private void showConfirmLogoutDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        alertDialogBuilder.setTitle(R.string.warning);
        alertDialogBuilder.setMessage(R.string.confirm_logout);
        alertDialogBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logoutUser();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.No, null);
        alertDialogBuilder.create().show();
    }

    private void logoutUser() {
        // Also reached from dialog callbacks, which can run after the fragment has lost its
        // activity; in that case nothing is done.
        if (getActivity() == null) return;
        // The session id, the push tag and the widget are reset before leaving, so the
        // unregistered screen starts without a session.
        SettingsUtils.setSessionId(getActivity(), null);
        OneSignal.deleteTag("email");
        WidgetHelper.updateWidget(getActivity());
        Intent intent = new Intent(getActivity(), UnregisteredActivity.class);
        // REORDER_TO_FRONT brings an existing UnregisteredActivity forward instead of stacking a
        // second one, and finishing the current activity takes the profile screen off the back
        // stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        getActivity().finish();
    }

    // Delete Account

    private void showConfirmDeleteAccountDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        alertDialogBuilder.setTitle(R.string.warning);
        alertDialogBuilder.setMessage(R.string.confirm_delete_account);
        alertDialogBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAccount();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.No, null);
        alertDialogBuilder.create().show();
    }

    private void deleteAccount() {
        // Stays visible until the delete request answers; both outcomes hide it again.
        loadingView.setVisibility(View.VISIBLE);
        APILoaderHelper.deleteAccount(getActivity(), new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer errorCode, boolean success) {

                // The answer can arrive after the fragment is detached.
                if (!isAdded()) return;

                loadingView.setVisibility(View.GONE);

                if (!success) {
                    UIUtils.showAlertDialog(getActivity(), getString(R.string.warning), getString(R.string.error_generic_send));
                } else {
                    // Success does not log out here; logout happens only when the user confirms
                    // the following dialog.
                    showAccountDeletedDialog();
                }
            }
        });
    }

    private void showAccountDeletedDialog() {
        // Skips the dialog when the activity is already closing, since showing a dialog on a
        // finishing activity can fail.
        if (getActivity().isFinishing()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                alertDialogBuilder.setTitle(R.string.warning);
                alertDialogBuilder.setMessage(R.string.account_deleted_text);
                alertDialogBuilder.setPositiveButton("\u041e\u041a", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming runs the same logout path as the logout button, clearing the
                        // local session for the deleted account.
                        logoutUser();
                    }
                });
                alertDialogBuilder.create().show();
            }
        });
    }

}
