/*
 * Sets up process-wide state when the application starts, then turns OneSignal push events into
 * screens or toasts. attachBaseContext creates the static localeManager before any activity
 * exists, and BaseActivity depends on that. onCreate then stores the application context, and
 * after that configures Realm, push handlers and analytics, and pushes the locale to the server.
 * An opened push is routed by its payload keys to an achievement, recommendation or task screen,
 * or otherwise to the root screen. A push received while the app is in the foreground also shows a
 * category toast.
 */
package ru.dalvanix.improve_my_life.Classes;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.muddzdev.styleabletoast.StyleableToast;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.smartlook.sdk.smartlook.Smartlook;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.LocaleManager;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.AchievementDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.RecommendationActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.TaskDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.SplashScreenActivity;

import timber.log.Timber;

public class AppController extends MultiDexApplication {

    /**
     * Application context, assigned at the start of onCreate; it is null before that, so
     * getAppContext, showCategoryToast and the API calls here must run after onCreate.
     */
    private static Context context;
    /**
     * Created in attachBaseContext, which runs before onCreate and before any activity, so
     * BaseActivity.attachBaseContext can dereference it without a null check.
     */
    public static LocaleManager localeManager;


    @Override
    protected void attachBaseContext(Context base) {
        localeManager = new LocaleManager(base);
        // Wraps the base context so resources resolve with the locale chosen by localeManager
        // instead of the system one.
        super.attachBaseContext(localeManager.onAttach(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs the locale step again on the application after a configuration change such as a
        // system language switch, so the app keeps localeManager's locale; the returned context is
        // discarded.
        localeManager.onAttach(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first because the setup steps and syncLocaleWithServer read the static
        // context.
        context = getApplicationContext();

        // Realm is configured before the other steps, so anything they trigger that opens the
        // default Realm gets this configuration.
        setupRealm();

        setupOneSignal();

        setupAnalytics();

        // Runs after context is set because it reads the session from settings.
        syncLocaleWithServer();

        //Calculate rating date if needed
        SettingsUtils.getNextRateDate(context);
    }

    private void syncLocaleWithServer() {
        String sessionId = SettingsUtils.getSessionId(context);
        // With no stored session the profile update is skipped entirely.
        if (sessionId != null) {
            // Fire-and-forget: the empty callback ignores both the response code and the result.
            APILoaderHelper.updateProfileLocale(context, (code, result) -> {

            });
        }
    }

    /**
     * Pushes that arrive while the app is open are still shown as system notifications
     * (Notification display option); onNotificationReceived adds a toast on top of that for
     * foreground pushes.
     */
    private void setupOneSignal() {
        // Initialise OneSignal as soon as the application loads
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {
                @Override
                public void notificationOpened(OSNotificationOpenResult result) {
                    onNotificationOpened(result);
                }
            })
            .setNotificationReceivedHandler(new OneSignal.NotificationReceivedHandler() {
                @Override
                public void notificationReceived(OSNotification notification) {
                    onNotificationReceived(notification);
                }
            })
            .init();

        // Device location is not shared with the push service.
        OneSignal.setLocationShared(false);
    }

    private void setupRealm() {
        // Initialise Realm as soon as the application loads
        Realm.init(this);

        // Schema version 7: if the stored file has a different schema, Realm deletes it instead of
        // migrating, so all local data is lost; raise this number whenever the model classes
        // change.
        RealmConfiguration config = new RealmConfiguration.Builder()
            .schemaVersion(7)
            .deleteRealmIfMigrationNeeded()  //Delete Realm if migration is needed!
            .build();

        // Use this configuration by default
        Realm.setDefaultConfiguration(config);
    }

    /***
     * Setup YandexMetrica analytics
     */
    private void setupYandexMetrika() {
        // Creating an extended library configuration.
        YandexMetricaConfig.Builder configBuilder = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY");

        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(getApplicationContext(), configBuilder.build());

        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(this);
    }

    /***
     * Setup Firebase & Smartlook services
     */
    private void setupAnalytics() {

        /*** Firebase ***/
        FirebaseApp.initializeApp(this);

        /*** Smartlook ***/
        Smartlook.setupAndStartRecording("YOUR_SMARTLOOK_API_KEY");

    }

    /***
     * Receiving current main app context
     * @return Context
     */
    public static Context getAppContext() {
        // Returns null if called before AppController.onCreate has run.
        return context;
    }

    /***
     * Method is being called when user opens push notification
     * @param result
     */
    public void onNotificationOpened(OSNotificationOpenResult result) {
        // When there is no additionalData, none of the branches below run and the user is sent to
        // the root screen.
        JSONObject data = result.notification.payload.additionalData;

        if (data != null) {
            Timber.v("PUSH received: %s", data.toString());

            // optString with a null fallback returns null for missing keys; taskId uses the
            // one-argument form, which gives "" instead, so later checks use its length.
            String eventId = data.optString("eventId", null);
            String recommId = data.optString("recommId", null);
            String type = data.optString("type", null);
            String taskId = data.optString("taskId");
            String recommType = data.optString("recommendationId", null);
            String pushText = data.optString("text", "");
            String pushImage = data.optString("image", "");
            String category = data.optString("category", null);
            // -1 marks an absent value; only values of 0 or more are forwarded as extras.
            int importance = data.optInt("importance", -1);
            int urgency = data.optInt("urgency", -1);
            String pushTitle = data.optString("title", null);
            String pushComment = data.optString("comment", null);
            boolean isOutdated = data.optBoolean("outdated", false);

            // Action buttons matter only for task pushes: "done" completes the task without
            // opening any screen, and "edit" opens its details. Any other button, or a plain tap,
            // falls through to the routing below.
            if (taskId != null && taskId.length() > 0) {
                //Handle actions
                if (result.action.type == OSNotificationAction.ActionType.ActionTaken) {
                    String actionID = result.action.actionID;

                    if (actionID.equals("done")) {
                        //Handle "Done" action
                        completeTaskFromNotification(taskId);
                        return;
                    } else if (actionID.equals("edit")) {
                        //Handle "Edit" action
                        navigateToTaskDetailsActivity(taskId);
                        return;
                    }
                }
            }

            // Routing priority is eventId, then type, then taskId. For example, a payload with
            // both type and taskId opens RecommendationActivity and ignores the task.
            if (eventId != null && eventId.length() > 0) {
                Timber.v("eventId: %s", eventId);

                Intent intent = new Intent(getApplicationContext(), AchievementDetailsActivity.class);
                // NEW_TASK is required because startActivity is called on the Application, not on
                // an Activity; CLEAR_TOP reuses an existing instance in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("modalMode", true);
                intent.putExtra("eventId", eventId);
                startActivity(intent);
                return;
            } else if (type != null) {
                Timber.v("type: %s", type);
                Intent intent = new Intent(getApplicationContext(), RecommendationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("push_type", type);
                intent.putExtra("push_text", pushText);
                // The recommendation id travels under the "eventId" extra key, not under
                // "recommId".
                intent.putExtra("eventId", recommId);

                if (recommType != null) {
                    intent.putExtra("recType", recommType);
                }

                // pushImage defaults to "", so the length check is what leaves out a missing
                // image.
                if (pushImage != null && pushImage.length() > 0) {
                    intent.putExtra("push_image", pushImage);
                }

                if (category != null) {
                    intent.putExtra("push_category", category);
                }

                if (importance > -1) {
                    intent.putExtra("push_importance", importance);
                }

                if (urgency > -1) {
                    intent.putExtra("push_urgency", urgency);
                }

                if (isOutdated) {
                    intent.putExtra("push_outdated", true);
                }

                if (pushTitle != null) {
                    intent.putExtra("push_title", pushTitle);
                }

                if (pushComment != null) {
                    intent.putExtra("push_comment", pushComment);
                }

                startActivity(intent);
                return;
            } else if (taskId != null && taskId.length() > 0) {
                Timber.v("taskId: %s", taskId);

                navigateToTaskDetailsActivity(taskId);
                return;
            }
        }

        // Reached when there is no payload, when no routing key matched, or when a task push had
        // an action other than done or edit.
        navigateToRootActivity();
    }

    /***
     * Method attempts to navigate user to root activity
     */
    private void navigateToRootActivity() {
        //Open up main activity
        String sessionId = SettingsUtils.getSessionId(getApplicationContext());
        // The session decides the entry point: a logged-in user goes to MainActivity, anyone else
        // goes to the splash screen.
        if (sessionId != null) {
            Intent intent = new Intent(getAppContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getAppContext(), SplashScreenActivity.class);
            // Only NEW_TASK here, so existing activities above the splash screen are not cleared.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /***
     * Navigate to targeted task details view
     * @param taskId
     */
    private void navigateToTaskDetailsActivity(String taskId) {
        Intent intent = new Intent(getApplicationContext(), TaskDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("taskId", taskId);
        startActivity(intent);
    }

    /***
     * Call completeTask webservice with param being already set
     */
    private void completeTaskFromNotification(String taskId) {
        // completeTask takes a list of ids, so the single task is wrapped in a one-element list.
        ArrayList<String> taskIds = new ArrayList<>();
        taskIds.add(taskId);

        // Uses the static context and ignores the outcome, so a failed completion is not reported
        // to the user.
        APILoaderHelper.completeTask(context, taskIds, (code, result) -> {

        });
    }

    /***
     * Method is being called when user receives any push notification
     * @param notification
     */
    public void onNotificationReceived(OSNotification notification) {
        Timber.v("onNotificationReceived: %s", notification);

        // Toasts appear only while the app is in the foreground and the payload carries
        // additionalData; background pushes get no extra handling here.
        if (UIUtils.isAppInForeground() && notification != null && notification.payload != null && notification.payload.additionalData != null) {
            JSONObject data = notification.payload.additionalData;

            // Missing keys come back as empty strings from optString, not null.
            String catId = data.optString("catId");
            String message = data.optString("text");

            showCategoryToast(catId, message);
        }
    }

    /***
     * Method displays notification in toast layout
     * @param catId
     * @param message
     */
    private void showCategoryToast(String catId, final String message) {
        if (catId == null) return;

        // Maps the category id string to its enum and then to the drawable resource used as the
        // toast icon.
        final int resId = EnumUtils.formatCategoryImage(EnumUtils.parseCategory(catId));

        //Display notification on UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new StyleableToast.Builder(context)
                    .text(message)
                    .iconStart(resId)
                    .textColor(Color.WHITE)
                    .backgroundColor(Color.BLACK)
                    .show();
            }
        });
    }

}
