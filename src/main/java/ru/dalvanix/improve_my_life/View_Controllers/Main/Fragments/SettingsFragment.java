/*
 * Shows and edits the user's settings: several on/off preferences, interface language, first day
 * of the week, draft lifetime with its reminder type and time, and, for subscribers, a chosen
 * synonym for each category. On start it fires two requests through APILoaderHelper, one for
 * profile settings and one for category info, fills the controls from their answers, and hides the
 * loading view once both have answered. Save applies a language change locally, then sends the
 * profile and, if a subscription is active, the category choices. When every request has succeeded
 * it either reloads and then leaves, or leaves directly. The load and save phases share
 * loadCounter and sendSuccess to learn when all of their requests have finished.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.smartlook.sdk.smartlook.Smartlook;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import ru.dalvanix.improve_my_life.Classes.API.GetSegmentsInfoResponse;
import ru.dalvanix.improve_my_life.Classes.AppController;
import ru.dalvanix.improve_my_life.Classes.Dialogs.CategorySynonymSelectDialog;
import ru.dalvanix.improve_my_life.Classes.Dialogs.FeedbackDialog;
import ru.dalvanix.improve_my_life.Classes.Dialogs.NeedSubscriptionDialog;
import ru.dalvanix.improve_my_life.Classes.Dialogs.TimePickerFragment;
import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.DraftLifetimeEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.LanguageEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.NeedSubscriptionEnum;
import ru.dalvanix.improve_my_life.Classes.Model.ProfileSettingsModel;
import ru.dalvanix.improve_my_life.Classes.Model.SegmentInfoModel;
import ru.dalvanix.improve_my_life.Classes.Objects.CategorySynonymsInfo;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.DataHelper;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.Interfaces.CategorySynonymSelectDelegate;
import ru.dalvanix.improve_my_life.Interfaces.RecyclerViewDelegate;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters.CategorySettingsAdapter;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities.InitCircleActivity;

/**
 * Acts as the row-click delegate for the category list and as the result delegate for the synonym
 * picker, so a picked synonym comes back here through onSelected.
 */
public class SettingsFragment extends Fragment implements RecyclerViewDelegate, CategorySynonymSelectDelegate {

    private Button tutorialButton;
    private Switch autorizePrioritySwitch;
    private ImageView autorizePriorityHintButton;
    private Switch sendRecommendationsSwitch;
    private ImageView sendRecommendationHintButton;
    private Switch showInfoIconsSwitch;
    private ImageView showInfoIconsHintButton;
    private Switch hideCompletedTasksSwitch;
    private Switch circleSimpleSortSwitch;
    private ImageView circleSimpleSortHintButton;
    private TextView languageLabel;
    private TextView supportLabel;
    private TextView versionLabel;
    private Button saveButton;
    private Switch customCategoriesSwitch;
    /**
     * Kept in a field so the custom-categories switch can detach its own listener while resetting
     * itself and then attach the same instance again.
     */
    private CompoundButton.OnCheckedChangeListener customCategoriesCheckedChangeListener;
    private View draftLifetimeView;
    private TextView draftLifetimeLabel;
    private View draftNotifyTypeView;
    private TextView draftNotifyTypeLabel;
    private View draftNotifyTimeView;
    private TextView draftNotifyTimeLabel;
    private TextView usaWeekLabel;
    private View loadingView;
    private View customCategoriesView;
    private RecyclerView recyclerView;

    private CategorySettingsAdapter categorySettingsAdapter;

    /**
     * Picked in the lifetime popup or read from the profile, and sent on save;
     * refreshDraftLifetimeLabel switches on it, so it has to be set before that method runs.
     */
    private DraftLifetimeEnum draftLifetime;
    /**
     * Reuses DraftLifetimeEnum with the values None, Day, Three_days and Week. The popups keep its
     * interval no longer than draftLifetime.
     */
    private DraftLifetimeEnum draftNotifyType = DraftLifetimeEnum.None;
    /**
     * Hour and minute of the draft reminder as 24-hour values, filled from the profile's "HH:mm"
     * text or from the time picker.
     */
    private int draftNotifyHour;
    private int draftNotifyMinute;
    /**
     * True when the week starts on Sunday and false when it starts on Monday, matching the popup
     * items and refreshUsaWeekLabel.
     */
    private boolean isUsaWeek;

    /**
     * The language currently picked in the popup; saving compares it with oldLocale to decide
     * whether the locale must change.
     */
    private LanguageEnum languageEnum;
    /**
     * The language that was active when the screen opened, derived from the stored locale in
     * setupLanguageFromLocale.
     */
    private LanguageEnum oldLocale;

    /**
     * Counts requests still pending in the current load or save phase. Each phase sets it to the
     * number of requests it starts, and every callback that counts down lowers it by one.
     */
    private int loadCounter;
    /**
     * Running AND of the success flags in the current phase: one failed request makes it false
     * until the next phase resets it to true.
     */
    private boolean sendSuccess;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_settings, container, false);
        languageLabel = mainView.findViewById(R.id.categoryLabel);
        saveButton = mainView.findViewById(R.id.saveButton);
        supportLabel = mainView.findViewById(R.id.supportLabel);
        versionLabel = mainView.findViewById(R.id.versionLabel);
        tutorialButton = mainView.findViewById(R.id.tutorialButton);
        autorizePrioritySwitch = mainView.findViewById(R.id.autorizePrioritySwitch);
        autorizePriorityHintButton = mainView.findViewById(R.id.autorizePriorityHintButton);
        sendRecommendationsSwitch = mainView.findViewById(R.id.sendRecommendationsSwitch);
        sendRecommendationHintButton = mainView.findViewById(R.id.sendRecommendationsHintButton);
        showInfoIconsSwitch = mainView.findViewById(R.id.showInfoIconsSwitch);
        showInfoIconsHintButton = mainView.findViewById(R.id.showInfoIconsHintButton);
        hideCompletedTasksSwitch = mainView.findViewById(R.id.hideCompletedTasksSwitch);
        circleSimpleSortSwitch = mainView.findViewById(R.id.circleSimpleSortSwitch);
        circleSimpleSortHintButton = mainView.findViewById(R.id.circleSimpleSortHintButton);
        draftLifetimeView = mainView.findViewById(R.id.draftLifetimeView);
        draftLifetimeLabel = mainView.findViewById(R.id.draftLifetimeLabel);
        draftNotifyTypeView = mainView.findViewById(R.id.draftNotifyTypeView);
        draftNotifyTypeLabel = mainView.findViewById(R.id.draftNotifyTypeLabel);
        draftNotifyTimeView = mainView.findViewById(R.id.draftNotifyTimeView);
        draftNotifyTimeLabel = mainView.findViewById(R.id.draftNotifyTimeLabel);
        usaWeekLabel = mainView.findViewById(R.id.usaWeekLabel);
        customCategoriesSwitch = mainView.findViewById(R.id.customCategoriesSwitch);
        customCategoriesView = mainView.findViewById(R.id.customCategoriesView);
        recyclerView = mainView.findViewById(R.id.recyclerView);
        loadingView = mainView.findViewById(R.id.loadingView);

        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reports this screen to Firebase Analytics under the class's simple name, and logs a
        // Smartlook custom event with the same name and no properties.
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        Bundle eventProperties = new Bundle();
        Smartlook.trackCustomEvent(this.getClass().getSimpleName(), eventProperties);
        // Controls get their listeners before the requests start, so answers arriving later only
        // set values on views that are already wired.
        setupActionBar();
        setupControls();
        setupSupportLabel();
        setupRecyclerView();

        reloadDataFromAPI(false);
        // Runs right after the requests are started, without waiting for them, so languageEnum and
        // oldLocale are set before the user can press save.
        setupLanguageFromLocale();
    }

    private void setupActionBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.fragment_settings);
    }

    private void setupControls() {
        // The label is refreshed before the popup opens so it shows the language currently picked,
        // not whatever text it had before.
        languageLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshLanguageLabel();
                showLanguagePopupMenu();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveClicked();
            }
        });

        // Builds a line such as "<app name> v2.0.1 (build 307)" from the app name resource and the
        // fixed values passed here.
        String text = String.format("%s v%s (build %d)", getString(R.string.app_name), "2.0.1", 307);
        versionLabel.setText(text);

        // Each hint button opens an alert with an empty title and a single explanatory string.
        autorizePriorityHintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.showAlertDialog(getActivity(), "", getString(R.string.settings_disable_autorize_priority_hint));
            }
        });

        sendRecommendationHintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.showAlertDialog(getActivity(), "", getString(R.string.settings_send_recommendations_hint));
            }
        });

        showInfoIconsHintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.showAlertDialog(getActivity(), "", getString(R.string.settings_show_info_icons_hint));
            }
        });

        circleSimpleSortHintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.showAlertDialog(getActivity(), "", getString(R.string.settings_lifecircle_simplesort_hint));
            }
        });

        draftLifetimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDraftLifetimePopupMenu();
            }
        });

        draftNotifyTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDraftNotifyTypePopupMenu();
            }
        });

        draftNotifyTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDraftNotifyTimeDialog();
            }
        });

        usaWeekLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUsaWeekPopupMenu();
            }
        });

        customCategoriesCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Turning the switch on without an active subscription resets it to off, opens the
                // subscription dialog in CustomCategories mode, and returns before the category
                // list is shown. Turning it off always hides the list.
                if (checked && !canEditSegmentsInfo()) {
                    // Revert the switch without re-triggering this listener
                    customCategoriesSwitch.setOnCheckedChangeListener(null);
                    customCategoriesSwitch.setChecked(false);
                    customCategoriesSwitch.setOnCheckedChangeListener(customCategoriesCheckedChangeListener);

                    NeedSubscriptionDialog dialog = new NeedSubscriptionDialog();
                    dialog.mode = NeedSubscriptionEnum.CustomCategories;
                    dialog.show(getActivity().getSupportFragmentManager(), null);
                    return;
                }

                // GONE rather than INVISIBLE, so the hidden category list leaves no gap in the
                // layout.
                customCategoriesView.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        };
        customCategoriesSwitch.setOnCheckedChangeListener(customCategoriesCheckedChangeListener);

        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks for a host activity first, because the tutorial dialog and the activity
                // it starts both need one.
                if (getActivity() == null) return;
                showTutorialDialog();
            }
        });
    }

    /**
     * The full label is the two strings joined; only the second part is coloured and underlined,
     * so it looks like a link.
     */
    private void setupSupportLabel() {
        String prefix = getString(R.string.settings_support_1);
        CharSequence text = String.format("%s%s", prefix,  getString(R.string.settings_support_2));
        SpannableString spannableString = new SpannableString(text);
        int color = ContextCompat.getColor(getActivity(), R.color.facebook_color);
        // The span runs from the end of the prefix to the end of the text. For example, with a
        // 10-character prefix and 25 characters in all, characters 10 to 24 get the colour and the
        // underline.
        spannableString.setSpan(new ForegroundColorSpan(color), prefix.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), prefix.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        supportLabel.setText(spannableString);

        supportLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedbackDialog dialog = new FeedbackDialog();
                // The feedback dialog is shown through the platform fragment manager, while the
                // other dialogs here use the support fragment manager.
                dialog.show(getActivity().getFragmentManager(), null);
            }
        });
    }

    private void setupRecyclerView() {
        categorySettingsAdapter = new CategorySettingsAdapter(getActivity(), this);
        recyclerView.setAdapter(categorySettingsAdapter);
    }

    /**
     * The language is compared by enum identity, so the locale changes only when the popup picked
     * something other than the starting language.
     */
    private void saveClicked()
    {
        if(oldLocale != languageEnum)
        {
            changeLocale();

            // The alert does not stop the save: sendDataToAPI runs right after, while the alert is
            // still open.
            UIUtils.showAlertDialog(getActivity(), getString(R.string.warning), getString(R.string.change_locale_requiers_app_restart));
        }

        sendDataToAPI();
    }

    /**
     * Stores the picked language, converts it to a language code, and hands that code to the
     * app-wide locale manager.
     */
    private void changeLocale() {
        SettingsUtils.setSelectedLocale(getActivity(), languageEnum);
        String langCode = SettingsUtils.getLanguageCodeForEnum(languageEnum);
        AppController.localeManager.changeLocale(getActivity(), langCode);
    }

    /**
     * Maps the stored locale's language code to a LanguageEnum; "ru", "uk", "de", "es" and "it"
     * have their own values, and any other code, including an empty one, becomes English. The
     * result is written back as the selected locale so storage and the screen agree.
     */
    private void setupLanguageFromLocale() {
        Locale locale = SettingsUtils.getLocale(getActivity());
        if(locale.getLanguage().equals("ru"))
        {
            oldLocale = LanguageEnum.Russian;
            SettingsUtils.setSelectedLocale(getActivity(), oldLocale);
        }
        else if(locale.getLanguage().equals("uk"))
        {
            oldLocale = LanguageEnum.Ukraine;
            SettingsUtils.setSelectedLocale(getActivity(), oldLocale);
        }
        else if(locale.getLanguage().equals("de"))
        {
            oldLocale = LanguageEnum.German;
            SettingsUtils.setSelectedLocale(getActivity(), oldLocale);
        }
        else if(locale.getLanguage().equals("es"))
        {
            oldLocale = LanguageEnum.Spanish;
            SettingsUtils.setSelectedLocale(getActivity(), oldLocale);
        }
        else if(locale.getLanguage().equals("it"))
        {
            oldLocale = LanguageEnum.Italian;
            SettingsUtils.setSelectedLocale(getActivity(), oldLocale);
        }
        else
        {
            oldLocale = LanguageEnum.English;
            SettingsUtils.setSelectedLocale(getActivity(), oldLocale);
        }
        // Making both fields equal means a save with no new language pick skips changeLocale.
        languageEnum = oldLocale;
        refreshLanguageLabel();
    }

    private void refreshLanguageLabel() {
        // Returns early while no language has been set, which lets the label's click handler call
        // this safely before setupLanguageFromLocale has run.
        if (languageEnum == null) return;
        String label = EnumUtils.formatLanguageEnum(getActivity(), languageEnum);
        languageLabel.setText(label);
    }

    private void showLanguagePopupMenu() {
        PopupMenu popupMenu = new PopupMenu(getActivity(), languageLabel);
        popupMenu.inflate(R.menu.popup_language);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Menu ids with no case here leave languageEnum as it was, yet the click is still
                // reported as handled.
                switch (item.getItemId())
                {
                    case R.id.ru:
                        languageEnum = LanguageEnum.Russian;
                        break;
                    case R.id.ua:
                        languageEnum = LanguageEnum.Ukraine;
                        break;
                    case R.id.en:
                        languageEnum = LanguageEnum.English;
                        break;
                    case R.id.de:
                        languageEnum = LanguageEnum.German;
                        break;
                    case R.id.es:
                        languageEnum = LanguageEnum.Spanish;
                        break;
                    case R.id.it:
                        languageEnum = LanguageEnum.Italian;
                        break;
                }

                refreshLanguageLabel();
                return true;
            }
        });
        // Shown through MenuPopupHelper instead of popupMenu.show() so that setForceShowIcon can
        // make the menu items' icons appear.
        MenuPopupHelper menuHelper = new MenuPopupHelper(getActivity(), (MenuBuilder) popupMenu.getMenu(), languageLabel);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }

    private void showUsaWeekPopupMenu() {
        PopupMenu popupMenu = new PopupMenu(getActivity(), usaWeekLabel);
        popupMenu.inflate(R.menu.popup_usa_week);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Any item other than the Sunday one counts as a Monday start.
                isUsaWeek = item.getItemId() == R.id.sunday;
                refreshUsaWeekLabel();
                return true;
            }
        });
        popupMenu.show();
    }

    private void showDraftLifetimePopupMenu() {
        PopupMenu popupMenu = new PopupMenu(getActivity(), draftLifetimeLabel);
        popupMenu.inflate(R.menu.popup_draft_lifetime);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Keeps the reminder interval no longer than the lifetime. For example, with
                // reminders set to Week, picking Day lowers them to Day and picking Three_days
                // lowers them to Three_days; picking Week changes nothing.
                switch (item.getItemId())
                {
                    case R.id.day:
                        draftLifetime = DraftLifetimeEnum.Day;
                        if (draftNotifyType == DraftLifetimeEnum.Three_days || draftNotifyType == DraftLifetimeEnum.Week) {
                            draftNotifyType = DraftLifetimeEnum.Day;
                        }
                        break;
                    case R.id.three_days:
                        draftLifetime = DraftLifetimeEnum.Three_days;
                        if (draftNotifyType == DraftLifetimeEnum.Week) {
                            draftNotifyType = DraftLifetimeEnum.Three_days;
                        }
                        break;
                    case R.id.week:
                        draftLifetime = DraftLifetimeEnum.Week;
                        break;
                    case R.id.unlimited:
                        // Unlimited needs a subscription. Without one, the subscription dialog
                        // opens and the method returns before any field or label changes, so the
                        // previous lifetime stays.
                        if ( !SettingsUtils.isSubscriptionPurchased(getActivity()))
                        {
                            showNeedSubscriptionDialog();
                            return true;
                        }

                        draftLifetime = DraftLifetimeEnum.Unlimited;
                        break;
                }

                refreshDraftLifetimeLabel();
                // The reminder label is refreshed as well, because the Day and Three_days cases
                // above may have lowered draftNotifyType.
                refreshDraftNotifyTypeLabel();
                return true;
            }
        });
        popupMenu.show();
    }

    private void showDraftNotifyTypePopupMenu() {
        PopupMenu popupMenu = new PopupMenu(getActivity(), draftNotifyTypeLabel);
        popupMenu.inflate(R.menu.popup_draft_notify_type);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // This is the other half of the rule the lifetime popup keeps. Three_days is
                // accepted only when the lifetime is Three_days or Week, and weekly only when it
                // is Week. A rejected choice shows a toast and leaves draftNotifyType unchanged,
                // so with an Unlimited lifetime only None and daily are accepted.
                switch (item.getItemId())
                {
                    case R.id.none:
                        draftNotifyType = DraftLifetimeEnum.None;
                        break;
                    case R.id.daily:
                        draftNotifyType = DraftLifetimeEnum.Day;
                        break;
                    case R.id.three_days:
                        if (draftLifetime == DraftLifetimeEnum.Three_days || draftLifetime == DraftLifetimeEnum.Week) {
                            draftNotifyType = DraftLifetimeEnum.Three_days;
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.error_draft_notify_type_too_long), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.weekly:
                        if (draftLifetime == DraftLifetimeEnum.Week) {
                            draftNotifyType = DraftLifetimeEnum.Week;
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.error_draft_notify_type_too_long), Toast.LENGTH_LONG).show();
                        }
                        break;
                }

                refreshDraftNotifyTypeLabel();
                return true;
            }
        });
        popupMenu.show();
    }

    private void showDraftNotifyTimeDialog() {
        // Starts from the current date and sets only the hour and minute, so the picker opens at
        // the stored reminder time; the date part is not used.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, draftNotifyHour);
        calendar.set(Calendar.MINUTE, draftNotifyMinute);
        Date selectedTime = calendar.getTime();

        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.selectedDate = selectedTime;
        // The chosen time is only kept in the fields and shown on the label; it reaches the server
        // only when settings are saved.
        newFragment.timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                draftNotifyHour = hourOfDay;
                draftNotifyMinute = minute;
                refreshDraftNotifyTimeLabel();
            }
        };
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Starts a load phase of two requests. When finishMode is true, the last answer leads to
     * navigateToRootFragment, which is how a save that also changed categories leaves the screen
     * after the data has been reloaded.
     */
    private void reloadDataFromAPI(boolean finishMode) {
        loadCounter = 2;
        sendSuccess = true;
        loadingView.setVisibility(View.VISIBLE);

        reloadProfileSettings(finishMode);
        reloadCategoriesTitles(finishMode);
    }

    private void reloadProfileSettings(final boolean finishMode) {
        APILoaderHelper.loadProfile(getActivity(), new APILoaderHelper.profileCompletedHandler() {
            @Override
            public void completed(Integer errorCode, boolean circleFilled, ProfileSettingsModel settings, boolean success) {
                // The answer can arrive after the fragment has been detached, so it is dropped
                // while there is no host activity to work with.
                if (getActivity() == null || !isAdded()) return;

                if (success) {
                    // The switch shows the opposite of the server's autorizePriority flag, and
                    // sendProfileSettings negates it again on save, so the two stay consistent.
                    autorizePrioritySwitch.setChecked(!settings.autorizePriority);
                    // Skips the toggle animation, so values set from code look as if they were
                    // always there.
                    autorizePrioritySwitch.jumpDrawablesToCurrentState();

                    sendRecommendationsSwitch.setChecked(settings.sendRecommendations);
                    sendRecommendationsSwitch.jumpDrawablesToCurrentState();

                    showInfoIconsSwitch.setChecked(settings.showInfoIcons);
                    showInfoIconsSwitch.jumpDrawablesToCurrentState();

                    hideCompletedTasksSwitch.setChecked(settings.hideCompletedTasks);
                    hideCompletedTasksSwitch.jumpDrawablesToCurrentState();

                    circleSimpleSortSwitch.setChecked(settings.lifeCircleSimpleSort);
                    circleSimpleSortSwitch.jumpDrawablesToCurrentState();

                    draftLifetime = EnumUtils.parseDraftLifetimeEnum(settings.draftLifetime);
                    refreshDraftLifetimeLabel();

                    draftNotifyType = EnumUtils.parseDraftLifetimeEnum(settings.draftNotifyType);
                    refreshDraftNotifyTypeLabel();

                    isUsaWeek = settings.usaWeek;
                    refreshUsaWeekLabel();

                    // The time fields are parsed before the label is rebuilt. If the text is too
                    // short, both fields keep their previous values, which are zero at first.
                    parseDraftNotifyTime(settings.draftNotifyTime);
                    refreshDraftNotifyTimeLabel();
                }
                // Called whether the request succeeded or failed, so this request is always
                // counted down.
                onDataLoaded(success, finishMode);
            }
        });
    }

    // Expects "HH:mm..." format
    private void parseDraftNotifyTime(String time) {
        // Takes the first two characters as the hour and characters 3 to 4 as the minute, skipping
        // the separator; anything after the fifth character is ignored. For example, "07:45:00"
        // gives hour 7 and minute 45.
        if (time == null || time.length() < 5) return;
        String minutesText;
        String hoursText;

        hoursText = time.substring(0, 2);
        minutesText = time.substring(3, 5);

        draftNotifyHour = Integer.parseInt(hoursText);
        draftNotifyMinute = Integer.parseInt(minutesText);
    }

    private void refreshUsaWeekLabel() {
        String text = getString(isUsaWeek ? R.string.sunday : R.string.monday);
        usaWeekLabel.setText(text);
    }

    private void refreshDraftLifetimeLabel() {
        // Stays empty when draftLifetime matches none of the cases, so the label is cleared rather
        // than left with old text.
        String text = "";
        switch (draftLifetime)
        {
            case Day:
                text = getActivity().getString(R.string.draft_lifetime_day);
                break;
            case Three_days:
                text = getActivity().getString(R.string.draft_lifetime_three_days);
                break;
            case Week:
                text = getActivity().getString(R.string.draft_lifetime_week);
                break;
            case Unlimited:
                text = getActivity().getString(R.string.draft_lifetime_unlimited);
                break;
        }

        draftLifetimeLabel.setText(text);
    }

    private void refreshDraftNotifyTypeLabel() {
        boolean showTime = true;
        String text = "";
        switch (draftNotifyType)
        {
            case None:
                text = getString(R.string.draft_notify_type_none);
                // Without a reminder the time row becomes INVISIBLE rather than GONE, so it keeps
                // its space in the layout and the rows below do not shift.
                showTime = false;
                break;
            case Day:
                text = getActivity().getString(R.string.draft_notify_type_daily);
                break;
            case Three_days:
                text = getActivity().getString(R.string.draft_notify_type_three_days);
                break;
            case Week:
                text = getActivity().getString(R.string.draft_notify_type_weekly);
                break;
        }
        draftNotifyTypeLabel.setText(text);
        draftNotifyTimeView.setVisibility(showTime ? View.VISIBLE : View.INVISIBLE);
    }

    private void refreshDraftNotifyTimeLabel() {
        // The prefix is upper-cased and the time padded to two digits each; hour 7 and minute 5
        // give "<PREFIX> 07:05".
        String text = String.format("%s %02d:%02d", getActivity().getString(R.string.settings_draft_lifetime_prefix).toUpperCase(), draftNotifyHour, draftNotifyMinute);
        draftNotifyTimeLabel.setText(text);
    }

    private void reloadCategoriesTitles(final boolean finishMode) {
        APILoaderHelper.loadSegmentsInfo(getActivity(), new APILoaderHelper.getSegmentsInfoCompletedHandler() {
            @Override
            public void completed(GetSegmentsInfoResponse response, boolean success) {
                if (getActivity() == null || !isAdded()) return;

                // A failed load shows a generic error alert and is counted down like a success.
                if (!success) {
                    UIUtils.showAlertDialog(getActivity(), getString(R.string.warning), getString(R.string.error_generic_load));
                    onDataLoaded(success, finishMode);
                    return;
                }

                LinkedHashMap<CategoryEnum, CategorySynonymsInfo> newMap = DataHelper.parseSegmentsInfo(response);
                // The adapter's map is cleared and refilled rather than swapped, so the adapter
                // keeps the same map object. The parsed map's insertion order sets the row order.
                categorySettingsAdapter.segmentsInfo.clear();
                categorySettingsAdapter.segmentsInfo.putAll(newMap);
                categorySettingsAdapter.notifyDataSetChanged();
                onDataLoaded(success, finishMode);
            }
        });
    }

    /**
     * The counter is lowered and success recorded before the isAdded check, so the count stays
     * right even when the fragment has been detached.
     */
    private void onDataLoaded(boolean success, boolean finishMode) {
        loadCounter--;
        sendSuccess = sendSuccess && success;
        // Only the last outstanding answer gets past here. For example, with loadCounter at 2 the
        // first answer leaves 1 and returns, and the second reaches 0 and hides the loading view.
        if (loadCounter > 0) return;
        if (!isAdded()) return;

        loadingView.setVisibility(View.GONE);

        if (finishMode) {
            navigateToRootFragment();
        }
    }

    private void navigateToRootFragment() {
        // Confirms the save with a toast and asks the host MainActivity to show the tasks
        // container; this needs the host activity to be a MainActivity.
        Toast.makeText(getActivity(), R.string.settings_saved, Toast.LENGTH_SHORT).show();

        ( (MainActivity) getActivity()).showTasksContainerFragment(1);
    }

    private void sendDataToAPI() {
        // Without a subscription only the profile request is sent, so the count is 1. With one,
        // the category request is sent too and the count is 2.
        loadCounter = canEditSegmentsInfo() ? 2 : 1;
        sendSuccess = true;
        loadingView.setVisibility(View.VISIBLE);
        sendProfileSettings();
        if (canEditSegmentsInfo()) {
            sendSegmentsInfo();
        }
    }

    private void sendProfileSettings() {
        // Switch states are read once before the request, and the callback uses these captured
        // values when it stores them locally.
        boolean autorizePriority = !autorizePrioritySwitch.isChecked();
        boolean sendRecommendations = sendRecommendationsSwitch.isChecked();
        boolean showInfoIcons = showInfoIconsSwitch.isChecked();
        boolean hideCompletedTasks = hideCompletedTasksSwitch.isChecked();
        boolean circleSimpleSort = circleSimpleSortSwitch.isChecked();
        APILoaderHelper.updateProfileSettings(getActivity(), autorizePriority, sendRecommendations, showInfoIcons, languageEnum,
                hideCompletedTasks, circleSimpleSort, draftLifetime, draftNotifyType, draftNotifyHour, draftNotifyMinute, isUsaWeek, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer errorCode, boolean success) {
                if (getActivity() == null || !isAdded()) return;

                // Only after the server accepts the save are the preferences copied into local
                // storage, so the local copy never gets ahead of the server.
                if (success)
                {
                    SettingsUtils.setShowSuggestion(getActivity(), sendRecommendations);
                    SettingsUtils.setShowInfoIcon(getActivity(), showInfoIcons);
                    SettingsUtils.setHideCompletedTasks(getActivity(), hideCompletedTasks);
                    SettingsUtils.setCircleSimpleSort(getActivity(), circleSimpleSort);
                    SettingsUtils.setUsaWeek(getActivity(), isUsaWeek);
                }
                else if (errorCode != null && errorCode == 310) {
                    loadingView.setVisibility(View.GONE);
                    showNeedSubscriptionDialog();
                    return;
                }
                onDataSend(success);
            }
        });
    }

    private void sendSegmentsInfo() {
        ArrayList<SegmentInfoModel> segmentsInfo = formatSegmentsForAPI();
        APILoaderHelper.editSegmentsInfo(getActivity(), segmentsInfo, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer errorCode, boolean success) {
                // Counts down on any outcome; unlike the profile callback, no special error code
                // is handled here.
                onDataSend(success);
            }
        });
    }

    /**
     * Same countdown as onDataLoaded, but for the save phase. Once the last answer arrives, any
     * failure shows a single generic error and the user stays on the screen.
     */
    private void onDataSend(boolean success) {
        loadCounter--;
        sendSuccess = sendSuccess && success;
        if (loadCounter > 0) return;
        if (!isAdded()) return;

        if (!sendSuccess) {
            UIUtils.showAlertDialog(getActivity(), getString(R.string.warning), getString(R.string.error_generic_save));
            return;
        }
        // With a subscription, the data is reloaded in finish mode, so the screen leaves after
        // fresh data has arrived. Without one, it leaves at once.
        if (canEditSegmentsInfo()) {
            reloadDataFromAPI(true);
        } else {
            navigateToRootFragment();
        }
    }

    private ArrayList<SegmentInfoModel> formatSegmentsForAPI() {
        ArrayList<SegmentInfoModel> res = new ArrayList<>();

        // Walks the adapter's map in insertion order and adds one entry per category, pairing its
        // formatted id with the synonym id selected in its CategorySynonymsInfo.
        Iterator it = categorySettingsAdapter.segmentsInfo.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            CategoryEnum cat = (CategoryEnum) pair.getKey();
            CategorySynonymsInfo data = (CategorySynonymsInfo) pair.getValue();
            String catId = EnumUtils.formatCatIdString(cat);
            String synonymId =  data.getSelectedSynonymId();
            SegmentInfoModel info = new SegmentInfoModel();
            info.catId = catId;
            info.synonymId = synonymId;
            res.add(info);
        }

        return res;
    }

    private void showTutorialDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.settings_tutorial_alert);

        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startTutorial();
            }
        });
        builder.setNegativeButton(R.string.Cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void startTutorial() {
        // Turns the tutorial flag on, along with info icons and suggestions, before restarting at
        // InitCircleActivity.
        SettingsUtils.setShowingTutorial(getActivity(), true);
        SettingsUtils.setShowInfoIcon(getActivity(), true);
        SettingsUtils.setShowSuggestion(getActivity(), true);

        Intent intent = new Intent(getActivity(), InitCircleActivity.class);
        // CLEAR_TASK together with NEW_TASK ends the current task, so InitCircleActivity becomes
        // the only activity, and the tutorialMode extra tells it to run in tutorial mode.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("tutorialMode", true);
        startActivity(intent);
    }

    /**
     * The picker receives the category id and a Gson JSON copy of that category's synonym info as
     * arguments, and reports the choice back through onSelected because its delegate is this
     * fragment.
     */
    private void showDialog(CategoryEnum cat) {
        CategorySynonymSelectDialog dialog = new CategorySynonymSelectDialog();
        dialog.delegate = this;

        Bundle bundle = new Bundle();
        CategorySynonymsInfo synonymsInfo = this.categorySettingsAdapter.segmentsInfo.get(cat);
        String catId = EnumUtils.formatCatIdString(cat);
        String data = new Gson().toJson(synonymsInfo);
        bundle.putString("catId", catId);
        bundle.putString("data", data);

        dialog.setArguments(bundle);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void itemClicked(int position) {
        // The row position is turned into a category by indexing the map's keys in insertion
        // order. This matches the rows only while the adapter lists entries in that same order.
        CategoryEnum cat = new ArrayList<>(categorySettingsAdapter.segmentsInfo.keySet()).get(position);
        showDialog(cat);
    }

    @Override
    public void onSelected(CategoryEnum cat, int index) {
        CategorySynonymsInfo synonymsInfo = this.categorySettingsAdapter.segmentsInfo.get(cat);
        // Changes the stored object in place; putting it back under an existing key keeps that
        // key's place in the LinkedHashMap, and the redraw shows the new choice.
        synonymsInfo.selectedIndex = index;
        categorySettingsAdapter.segmentsInfo.put(cat, synonymsInfo);
        categorySettingsAdapter.notifyDataSetChanged();
    }

    /**
     * Category editing depends only on whether a subscription is recorded as purchased; the value
     * is read on every call, not cached.
     */
    private boolean canEditSegmentsInfo() {
        return SettingsUtils.isSubscriptionPurchased(getActivity());
    }

    private void showNeedSubscriptionDialog() {
        // Skips the dialog when the fragment is detached, since it needs the host activity's
        // fragment manager. Both the Unlimited lifetime choice and the save error code 310 open it
        // in UnlimitedDrafts mode.
        if (!isAdded()) return;
        NeedSubscriptionDialog dialog = new NeedSubscriptionDialog();
        dialog.mode = NeedSubscriptionEnum.UnlimitedDrafts;
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }
}
