/*
 * Hosts the app's main screen: a navigation drawer and toolbar around one content container whose
 * fragment is swapped between profile, drafts, tasks (three tabs), achievements and settings.
 * onCreate builds the views, shows the tasks container, then applies the launching intent's extras
 * through parseArgs and processIntent; onNewIntent repeats those two steps for later intents. Most
 * decisions read the current fragment by the tag it was committed with, so each show method must
 * keep using the fragment class's toString() as its tag. A first-run tutorial chains tap-target
 * prompts across the toolbar and the tasks container. A rate prompt, a one-time drafts hint and a
 * subscription token upload run at fixed lifecycle points.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Activities;

import android.app.ActivityManager;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.realm.Realm;

import java.util.Date;
import java.util.List;

import ru.dalvanix.improve_my_life.Classes.BaseActivity;
import ru.dalvanix.improve_my_life.Classes.Dialogs.RateDialog;
import ru.dalvanix.improve_my_life.Classes.Enums.PushActionEnum;
import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.SubscriptionHelper;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.Interfaces.SnackDelegate;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.AchievementsFragment;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.DraftsFragment;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.ProfileFragment;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.SettingsFragment;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments.TasksContainerFragment;

import timber.log.Timber;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, SnackDelegate {
    /**
     * Position of the checked drawer item, counted by menu order rather than item id. It stays
     * null until a drawer item is chosen or highlighted, and onActivityResult uses it to restore
     * the check after the circle-setup screen returns.
     */
    private Integer selectedItemIndex;

    /**
     * Set from the "achvMode" extra; when true, processIntent opens achievements and ignores every
     * push field.
     */
    private boolean achvMode;
    /**
     * Push fields are filled by parseArgs from the intent extras; pushType is reset on every
     * parse, while the others keep their last values until the next push arrives.
     */
    private PushActionEnum pushType;
    private String pushUrl;
    private String pushCategory;
    /**
     * The value -1 marks importance or urgency as absent, so processIntent applies a filter only
     * for values of 0 or more.
     */
    private int pushImportance;
    private int pushUrgency;
    private boolean pushOutdated;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ImageView avatarImageView;
    private NavigationView navigationView;
    private TextView nameLabel;
    private TextView emailLabel;
    private View rootView;
    private ActionMenuItemView lightMenuItem;
    /**
     * Keeps only the first prompt so hideTutorialView can close it; auto-dismiss and auto-finish
     * are off for that prompt.
     */
    private MaterialTapTargetPrompt tutorialView;
    /**
     * Toolbar action views used as tutorial targets. They stay null until the delayed lookup in
     * onPrepareOptionsMenu runs, so prompts that target them have to start after that.
     */
    private View filterMenuItem;
    private View editMenuItem;
    private View infoMenuItem;
    private View reinitMenuItem;

    /**
     * Request codes that onActivityResult compares against to tell the circle-setup result apart
     * from the task-details result.
     */
    public static int INIT_CIRCLE_CODE = 1011;
    public static int TASK_DETAILS_CODE = 1012;

    /**
     * The setup order matters: the toolbar must be installed as the action bar before the drawer
     * toggle binds to it, and a fragment must be in the container before processIntent,
     * setupTutorialIfNeeded or any tag lookup runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Timber.v("onCreate: %s", savedInstanceState);

        toolbar = findViewById(R.id.toolbar);
        rootView = findViewById(R.id.rootView);

        setupTaskManagerSettings();
        setupActionBar();
        setupNavDrawer();

        // While the tutorial is active the container opens on tab 0, which the drawer mapping
        // treats as the life circle; otherwise it opens on tab 1, the task list.
        int selectedPos = !SettingsUtils.getShowingTutorial(this) ? 1 : 0;
        showTasksContainerFragment(selectedPos);

        Intent intent = this.getIntent();

        // The launch fragment is already committed at this point, so a push or achievements intent
        // replaces it right away.
        if (intent != null) {
            parseArgs();
            processIntent(intent);
        }

        // Runs after the intent has been handled, so the delayed tutorial checks whichever
        // fragment the intent left in place.
        setupTutorialIfNeeded();

        showRateDialogIfNeeded();
    }

    /**
     * Called for a new intent when the activity already exists. The steps mirror the intent part
     * of onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // parseArgs reads getIntent(), so the new intent must be stored first; without this the
        // extras of the original launch intent would be parsed again.
        this.setIntent(intent);
        Timber.v("onNewIntent: %s", intent.getExtras());
        parseArgs();
        processIntent(intent);
    }


    /**
     * Chooses the fragment for the parsed extras, then opens a task separately if the intent
     * carries a "taskId". A taskId therefore opens the details screen on top of whichever fragment
     * was chosen.
     */
    private void processIntent(Intent intent) {

        // Achievements mode wins over any push type.
        if (achvMode) {
            showAchievmentsFragment();
        }
        else {

            if (pushType != null) {
                if (pushType.equals(PushActionEnum.List)) {

                    // A list push starts from a cleared filter, so only the criteria carried by
                    // this push apply. For example, a push with only push_urgency set shows every
                    // category and importance at that urgency.
                    SettingsUtils.resetFilter(this);
                    if (pushCategory != null) {
                        SettingsUtils.setFilterCategory(this, EnumUtils.parseCategory(pushCategory));
                    }
                    if (pushImportance >= 0) {
                        SettingsUtils.setFilterImportance(this, EnumUtils.parseImportance(pushImportance));
                    }
                    if (pushUrgency >= 0) {
                        SettingsUtils.setFilterUrgency(this, EnumUtils.parseUrgency(pushUrgency));
                    }
                    if (pushOutdated) {
                        SettingsUtils.setFilterOutdatedOnlyTasks(this, pushOutdated);
                    }

                    showTasksContainerFragment(1);
                }

                if (pushType.equals(PushActionEnum.Settings)) {
                    showSettingsFragment();
                }

                // A Url push opens the link in an external viewer. Nothing happens when no URL
                // could be derived from the push type string.
                if (pushType.equals(PushActionEnum.Url) && pushUrl != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(pushUrl));
                    startActivity(i);
                }

                if (pushType.equals(PushActionEnum.Inbox)) {
                    showDraftsFragment();
                }
            }
            else {
                int selectedPos = !SettingsUtils.getShowingTutorial(this)
                ? 1 : 0;

                showTasksContainerFragment(selectedPos);
            }
        }

        // Read straight from the intent, not through parseArgs, so it applies to pushes and
        // achievements intents alike.
        String taskId = intent.getStringExtra("taskId");

        if (taskId != null) {

            Realm realm = Realm.getDefaultInstance();
            TaskEntity task = realm.where(TaskEntity.class)
                    .equalTo(TaskEntity.TASK_ID, taskId)
                    .findFirst();
            // Only whether the task exists is read below.
            realm.close();

            if (task == null) {
                Toast.makeText(this, R.string.error_task_not_found, Toast.LENGTH_SHORT).show();
                return;
            }

            // The tutorial flag is passed on so the details screen can continue the tutorial while
            // it is running.
            navigateToTaskDetails(taskId, SettingsUtils.getShowingTutorial(this), false);
        }
    }

    /**
     * Starts task details for a result. A null taskId or false flags simply leave those extras
     * out, and the result later triggers the rate and drafts checks in onActivityResult.
     */
    public void navigateToTaskDetails(String taskId, boolean setupTutorial, final boolean comefromDraft) {

        Intent intent = new Intent(this, TaskDetailsActivity.class);
        if (taskId != null)
            intent.putExtra("taskId", taskId);

        if (setupTutorial)
            intent.putExtra("tutorial", setupTutorial);

        if (comefromDraft) {
            intent.putExtra("fromDraft", true);
        }

        Timber.v("TaskId: %s", taskId);
        startActivityForResult(intent, MainActivity.TASK_DETAILS_CODE);
    }

    /**
     * The push fields are assigned only when "push_type" is present and non-empty. Otherwise
     * pushType is cleared, so a push handled before does not run again.
     */
    private void parseArgs() {

        achvMode = getIntent().getBooleanExtra("achvMode", false);
        Timber.v("parseArgs achvMode: %s", achvMode ? "1" : "0");

        String stringPushType = getIntent().getStringExtra("push_type");
        pushType = null;
        if (stringPushType != null && stringPushType.length() > 0) {
            pushType = EnumUtils.parsePushAction(stringPushType);
            // The URL is derived from the same "push_type" string as the action, not read from a
            // separate extra.
            pushUrl = EnumUtils.parsePushUrl(stringPushType);

            pushCategory = getIntent().getStringExtra("push_category");
            // Missing integer extras come back as -1, which processIntent reads as "no filter".
            pushImportance = getIntent().getIntExtra("push_importance", -1);
            pushUrgency = getIntent().getIntExtra("push_urgency", -1);
            pushOutdated = getIntent().getBooleanExtra("push_outdated", false);
        }
    }

    private void setupActionBar() {

        setSupportActionBar(toolbar);
    }

    /**
     * Binds the drawer toggle to the toolbar and keeps references to the header views that
     * refreshNavHeaderInfo fills. It must run before anything that reads navigationView or
     * drawerLayout.
     */
    private void setupNavDrawer() {

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // Makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View header = navigationView.getHeaderView(0);

        avatarImageView = header.findViewById(R.id.imageView);
        nameLabel = header.findViewById(R.id.nameLabel);
        emailLabel = header.findViewById(R.id.emailLabel);

        // Tapping the avatar acts like the profile drawer item: it closes the drawer, checks
        // position 0 and replaces the content with a new profile fragment.
        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                highlightDrawerMenuPos(0);

                showProfileFragment();
            }
        });

        updateDrawerItemsLocale();
        refreshNavHeaderInfo();
        updateSubscriptionMenuItem();
    }

    /**
     * Sets every drawer title from the current string resources, so the drawer follows the active
     * locale.
     */
    private void updateDrawerItemsLocale() {

        Menu nav_Menu = navigationView.getMenu();

        String profileTitle = getResources().getString(R.string.fragment_profile);
        nav_Menu.findItem(R.id.nav_profile).setTitle(profileTitle);

        String draftsTitle = getResources().getString(R.string.fragment_drafts);
        nav_Menu.findItem(R.id.nav_drafts).setTitle(draftsTitle);

        String tasksTitle = getResources().getString(R.string.fragment_tasks);
        nav_Menu.findItem(R.id.nav_tasks).setTitle(tasksTitle);

        String circleTitle = getResources().getString(R.string.fragment_life_circle);
        nav_Menu.findItem(R.id.nav_circle).setTitle(circleTitle);

        String matrixTitle = getResources().getString(R.string.fragment_matrix);
        nav_Menu.findItem(R.id.nav_matrix).setTitle(matrixTitle);

        String achievementsTitle = getResources().getString(R.string.fragment_achivements);
        nav_Menu.findItem(R.id.nav_achivements).setTitle(achievementsTitle);

        String subscription = this.getString(R.string.fragment_subscription);
        nav_Menu.findItem(R.id.nav_subscription).setTitle(subscription);

        String settingsTitle = getResources().getString(R.string.fragment_settings);
        nav_Menu.findItem(R.id.nav_settings).setTitle(settingsTitle);

        String faqTitle = getResources().getString(R.string.faq);
        nav_Menu.findItem(R.id.nav_faq).setTitle(faqTitle);
    }

    private void setupTaskManagerSettings() {

        // TaskDescription exists only from API 21, so older devices keep the default entry in the
        // recent-apps list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            String appName = getString(R.string.app_name);
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            int color = ContextCompat.getColor(this, R.color.main_foreground);

            ActivityManager.TaskDescription description = new ActivityManager.TaskDescription(appName, bm, color);
            setTaskDescription(description);
        }
    }

    /**
     * Public and null-guarded, so it can be called to refresh the header after profile data
     * changes. The guards also cover calls made before setupNavDrawer has found the views.
     */
    public void refreshNavHeaderInfo() {
        if (nameLabel != null) {
            // First name and surname are joined with one space; when both are empty the label
            // shows a single space.
            String name = String.format("%s %s", SettingsUtils.getUserName(this), SettingsUtils.getUserSurname(this));
            nameLabel.setText(name);
        }

        if (emailLabel != null) {
            String email = SettingsUtils.getUserEmail(this);
            emailLabel.setText(email);
        }

        if (avatarImageView != null) {
            String avaPath = SettingsUtils.getUserAvatar(this);
            // A stored avatar path is loaded and cropped to a circle. A null or empty path shows
            // the add-avatar placeholder without cropping.
            if (avaPath != null && avaPath.length() > 0) {
                Glide.with(this)
                        .load(avaPath)
                        .apply(RequestOptions.circleCropTransform())
                        .into(avatarImageView);
            }
            else {
                Glide.with(this)
                        .load(R.drawable.add_avatar)
                        .into(avatarImageView);
            }
        }
    }

    /**
     * Hides the subscription entry once a purchase is recorded. It is called again from onResume,
     * so returning from the subscription screen updates the drawer.
     */
    private void updateSubscriptionMenuItem() {

        boolean isPurchased = SettingsUtils.isSubscriptionPurchased(this);

        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_subscription).setVisible(!isPurchased);
    }

    /**
     * Handles drawer taps. Fragment entries skip the replace when the same fragment class is
     * already shown, so its state is kept. Each entry records the item's menu position in
     * selectedItemIndex, and the drawer is closed in every case.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.nav_profile:

                if (!getCurrentFragmentTag().equals(ProfileFragment.class.toString())) {
                    showProfileFragment();
                }
                // The profile check is not set through highlightDrawerMenuPos here; only the index
                // is recorded.
                selectedItemIndex = 0;

                break;
            case R.id.nav_drafts:
                if (!getCurrentFragmentTag().equals(DraftsFragment.class.toString())) {
                    showDraftsFragment();
                }
                selectedItemIndex = 1;

                break;
            case R.id.nav_tasks:

                // The three task entries map to container tabs: tasks to 1, circle to 0, matrix to
                // 2.
                navigateToTaskContainerFragment(1);
                selectedItemIndex = 2;

                break;
            case R.id.nav_circle:

                navigateToTaskContainerFragment(0);
                selectedItemIndex = 3;

                break;
            case R.id.nav_matrix:

                navigateToTaskContainerFragment(2);
                selectedItemIndex = 4;

                break;
            case R.id.nav_achivements:

                if (!getCurrentFragmentTag().equals(AchievementsFragment.class.toString()))
                {
                    showAchievmentsFragment();
                }
                selectedItemIndex = 5;

                break;

            // Opens a separate screen, so selectedItemIndex is left unchanged. The FAQ entry below
            // does the same.
            case R.id.nav_subscription:

                Intent intent = new Intent(this, SubscriptionActivity.class);
                startActivity(intent);

            break;

            case R.id.nav_settings:

                if (!getCurrentFragmentTag().equals(SettingsFragment.class.toString())) {
                    showSettingsFragment();
                }
                selectedItemIndex = 7;

                break;
            case R.id.nav_faq:

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/kb/"));
                startActivity(i);

                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Switches tabs in place when the tasks container is already shown. Otherwise it builds a new
     * container that opens on that tab.
     */
    private void navigateToTaskContainerFragment(int pos) {
        if (!getCurrentFragmentTag().equals(TasksContainerFragment.class.toString())) {
            showTasksContainerFragment(pos);
        }
        else {
            TasksContainerFragment fragment = (TasksContainerFragment)getCurrentFragment();
            if (fragment.getCurrentPos() != pos)
            {
                fragment.setCurrentPos(pos);
            }
        }
    }

    /**
     * The billing refresh also runs in onResume, so a normal start queries purchases twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        updateSubscriptionsFromBillingAPI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-checks the tasks item whenever the container is showing, whatever tab is active.
        if (getCurrentFragmentTag().equals(TasksContainerFragment.class.toString())) {
            highlightDrawerMenuPos(2);
        }

        updateSubscriptionsFromBillingAPI();
        updateSubscriptionMenuItem();
    }

    /**
     * An open drawer uses up the back press; only a closed drawer lets back reach the fragment
     * logic.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else {
            onBackPressedInternal();
        }
    }

    /**
     * On the task list tab, back first returns to the life circle or the matrix when the container
     * has flagged that the list was opened from there. Breaking out of the labelled block skips
     * the default back handling. The life circle flag is checked first, and each flag is cleared
     * once it is used.
     */
    private void onBackPressedInternal() {

        currentFragment:
        {
            if (getCurrentFragmentTag().equals(TasksContainerFragment.class.toString())) {
                TasksContainerFragment parent = (TasksContainerFragment) getCurrentFragment();

                if (parent.getCurrentPos() == 1) {
                    if (parent.needToReturnToLifeCircle) {
                        parent.needToReturnToLifeCircle = false;
                        parent.setCurrentPos(0);
                        break currentFragment;
                    }

                    if (parent.needToReturnToMatrix) {
                        parent.needToReturnToMatrix = false;
                        parent.setCurrentPos(2);
                        break currentFragment;
                    }
                }
            }

            // Reached when no return flag applied or another fragment is showing.
            super.onBackPressed();
        }
    }

    /**
     * Tags are the fragment classes' toString() values, such as "class " followed by the full
     * class name, and every equality check in this activity compares against those. A fragment
     * must be present in the container.
     */
    private String getCurrentFragmentTag() {

        Fragment fragment = getCurrentFragment();
        return fragment.getTag();
    }

    /**
     * The fragment currently attached to the content container.
     */
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.contentView);
    }

    private void showProfileFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ProfileFragment profileFragment = new ProfileFragment();
        // Each show method builds a new fragment and replaces the container's content under its
        // class tag.
        transaction.replace(R.id.contentView, profileFragment, ProfileFragment.class.toString());
        transaction.commit();
    }

    public void showDraftsFragment() {
        showDraftsFragment(false);
    }

    /**
     * Sets the tutorial mode on the new fragment before the commit, then checks drawer position 1.
     */
    public void showDraftsFragment(boolean firstDraftMode) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        DraftsFragment draftsFragment = new DraftsFragment();
        draftsFragment.tutorialMode = firstDraftMode;
        transaction.replace(R.id.contentView, draftsFragment, DraftsFragment.class.toString());
        transaction.commit();

        highlightDrawerMenuPos(1);
    }

    /**
     * The tab is passed to the new container through the "pos" argument.
     */
    public void showTasksContainerFragment(int position) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        TasksContainerFragment tasksContainerFragment = new TasksContainerFragment();

        Bundle args = new Bundle();
        args.putInt("pos", position);

        tasksContainerFragment.setArguments(args);
        transaction.replace(R.id.contentView, tasksContainerFragment, TasksContainerFragment.class.toString());
        transaction.commit();

        // Converts a container tab into a drawer position: tab 2 gives 4 (matrix), 1 gives 2
        // (tasks), 0 gives 3 (circle), and any other value gives 0.
        int menuIndex = position == 2 ? 4 : position == 1 ? 2 : position == 0 ? 3 : 0;
        highlightDrawerMenuPos(menuIndex);
    }

    /**
     * Stores the position before checking it, so the circle-setup result handler can restore the
     * same check later.
     */
    public void highlightDrawerMenuPos(int pos) {
        selectedItemIndex = pos;
        Menu navigationMenu = navigationView.getMenu();

        // getItem works by menu order, so these positions depend on the drawer menu's layout.
        navigationMenu.getItem(selectedItemIndex).setChecked(true);
    }

    private void showAchievmentsFragment() {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        AchievementsFragment fragment = new AchievementsFragment();
        transaction.replace(R.id.contentView, fragment, AchievementsFragment.class.toString());
        transaction.commit();
    }

    private void showSettingsFragment() {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        SettingsFragment fragment = new SettingsFragment();
        transaction.replace(R.id.contentView, fragment, SettingsFragment.class.toString());
        transaction.commit();
    }

    /**
     * The circle-setup result only restores the drawer check and is not passed on. The
     * task-details result runs the rate and drafts checks and then falls through. Any result
     * except circle-setup reaches the profile fragment when that fragment is current.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MainActivity.INIT_CIRCLE_CODE) {

            if (selectedItemIndex != null) {
                // The check is skipped when the stored index is the last menu position.
                if (selectedItemIndex < navigationView.getMenu().size() - 1) {
                    Menu navigationMenu = navigationView.getMenu();
                    navigationMenu.getItem(selectedItemIndex).setChecked(true);
                }
            }
            return;
        }
        else
        if (requestCode == MainActivity.TASK_DETAILS_CODE) {
            // The rate check runs first, then the drafts check, which may replace the current
            // fragment.
            showRateDialogIfNeeded();
            navigateToDraftsIfNeeded();
        }

        // Results are forwarded by hand only when the profile fragment is showing.
        if (getCurrentFragmentTag().equals(ProfileFragment.class.toString())) {
            getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    // MARK : Tutorial methods
    public void setupTutorialIfNeeded() {
        // Waits 1.5 seconds so the toolbar's lightbulb action view exists before it is tinted and
        // used as the first prompt's target.
        if (SettingsUtils.getShowingTutorial(this)) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    lightMenuItem = findViewById(R.id.light);

                    Drawable lightbulbDrawable = ContextCompat.getDrawable(MainActivity.this, R.drawable.lightbulb);
                    lightbulbDrawable.setTint(ContextCompat.getColor(MainActivity.this, R.color.white));

                    // The lookup can still return null if the menu has no such view yet; the tint
                    // is skipped then, and the prompt is built with that target anyway.
                    if (lightMenuItem != null) {
                        lightMenuItem.setIcon(lightbulbDrawable);
                    }

                    setupTutorialView();
                }
            }, 1500);
        }
    }

    /**
     * Starts the tutorial only on the tasks container. It blocks touches in the fragment and locks
     * the drawer closed, so the user moves on through the prompt and the snack bar.
     */
    private void setupTutorialView() {

        String currentFragment = getCurrentFragmentTag();
        if (!currentFragment.equals(TasksContainerFragment.class.toString())) {
            return;
        }

        TasksContainerFragment fragment = (TasksContainerFragment)getCurrentFragment();
        fragment.enableTouchEvents(false);

        enableBurgerMenu(false);

        int tutorialColor = ContextCompat.getColor(this, R.color.tutorial_main);
        int transparentColor = ContextCompat.getColor(this, R.color.loading_background);
        int whiteColor = ContextCompat.getColor(this, R.color.white);

        // Kept in tutorialView because this prompt does not close itself; hideTutorialView
        // dismisses it.
        tutorialView =
                new MaterialTapTargetPrompt.Builder(MainActivity.this)
                    .setTarget(lightMenuItem)
                    .setFocalColour(transparentColor)
                    .setBackgroundColour(tutorialColor)
                    .setSecondaryTextColour(whiteColor)
                    .setSecondaryText(R.string.tutorial_matrix_recommendation)
                    .setTextPadding(R.dimen.tutorial_text_padding)
                    .setAutoDismiss(false)
                    .setAutoFinish(false)
                .show();

        // Stage 1 of the tutorial snack bar, with this activity as the delegate whose skipClicked
        // ends the tutorial.
        showSnackBar(1);
    }

    /**
     * Ends the tutorial state first, which unlocks the drawer, then points a prompt at fixed
     * screen coordinates instead of a view.
     */
    public void showBurgerTutorial() {

        int transparentColor = ContextCompat.getColor(this, R.color.loading_background);
        int lightenColor = ContextCompat.getColor(this, R.color.tutorial_main);
        int whiteColor = ContextCompat.getColor(this, R.color.white);

        skipTutorial();

        new MaterialTapTargetPrompt.Builder(MainActivity.this)
                .setTarget(70, 125)
                .setFocalColour(transparentColor)
                .setBackgroundColour(lightenColor)
                .setSecondaryTextColour(whiteColor)
                .setSecondaryText(R.string.tutorial_burger)
                .setTextPadding(R.dimen.tutorial_text_padding)
                .show();
    }

    /**
     * First of a chain: pressing the focal area or dismissing this prompt opens the edit prompt,
     * which in turn hands off to the container's swipe tutorial.
     */
    public void showFilterTutorial() {

        int transparentColor = ContextCompat.getColor(this, R.color.loading_background);
        int lightenColor = ContextCompat.getColor(this, R.color.tutorial_main);
        int whiteColor = ContextCompat.getColor(this, R.color.white);

        new MaterialTapTargetPrompt.Builder(MainActivity.this)
                .setTarget(filterMenuItem)
                .setFocalColour(transparentColor)
                .setBackgroundColour(lightenColor)
                .setSecondaryTextColour(whiteColor)
                .setSecondaryText(R.string.tutorial_filter)
                .setTextPadding(R.dimen.tutorial_text_padding)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                        // Both pressing the target and dismissing it move the chain forward, so
                        // the next prompt shows either way.
                        if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                            showEditTutorial();
                        }
                    }
                })
                .show();
    }

    /**
     * Second link of the filter chain. Its follow-up casts the current fragment to the tasks
     * container, so that container has to still be showing.
     */
    public void showEditTutorial() {

        int transparentColor = ContextCompat.getColor(this, R.color.transparent);
        int lightenColor = ContextCompat.getColor(this, R.color.tutorial_main);
        int whiteColor = ContextCompat.getColor(this, R.color.white);

        new MaterialTapTargetPrompt.Builder(MainActivity.this)
                .setTarget(editMenuItem)
                .setFocalColour(transparentColor)
                .setBackgroundColour(lightenColor)
                .setSecondaryTextColour(whiteColor)
                .setSecondaryText(R.string.tutorial_edit_multiple)
                .setTextPadding(R.dimen.tutorial_text_padding)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                        if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                            TasksContainerFragment fragment = (TasksContainerFragment)getCurrentFragment();
                            fragment.showTasksSwipeTutorial();
                        }
                    }
                })
                .show();
    }

    /**
     * First of the life circle chain: the info prompt leads to the reinit prompt, which ends with
     * a toast.
     */
    public void showLifeCircleInfoTutorial() {

        int transparentColor = ContextCompat.getColor(this, R.color.transparent);
        int lightenColor = ContextCompat.getColor(this, R.color.tutorial_main);
        int whiteColor = ContextCompat.getColor(this, R.color.white);

        new MaterialTapTargetPrompt.Builder(MainActivity.this)
                .setTarget(infoMenuItem)
                .setFocalColour(transparentColor)
                .setBackgroundColour(lightenColor)
                .setSecondaryTextColour(whiteColor)
                .setSecondaryText(R.string.tutorial_lifecircle_info)
                .setTextPadding(R.dimen.tutorial_text_padding)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                        if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                            showLifeCircleReinitTutorial();
                        }
                    }
                })
                .show();
    }

    public void showLifeCircleReinitTutorial() {

        int transparentColor = ContextCompat.getColor(this, R.color.transparent);
        int lightenColor = ContextCompat.getColor(this, R.color.tutorial_main);
        int whiteColor = ContextCompat.getColor(this, R.color.white);

        new MaterialTapTargetPrompt.Builder(MainActivity.this)
                .setTarget(reinitMenuItem)
                .setFocalColour(transparentColor)
                .setBackgroundColour(lightenColor)
                .setSecondaryTextColour(whiteColor)
                .setSecondaryText(R.string.tutorial_lifecircle_reinit)
                .setTextPadding(R.dimen.tutorial_text_padding)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                        // The chain ends with a long toast instead of another prompt.
                        if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                            Toast.makeText(MainActivity.this, R.string.tutorial_wrong_slice_num, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .show();
    }

    /**
     * Only the stored first prompt can be closed here; later prompts in the chains are not kept.
     */
    public void hideTutorialView() {
        if (tutorialView != null) {
            tutorialView.dismiss();
        }
    }

    /**
     * Locking keeps the drawer closed and stops both swiping and the toggle from opening it.
     */
    public void enableBurgerMenu(boolean enable) {

        drawerLayout.setDrawerLockMode(enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Clears the tutorial flag and unlocks the drawer on every call. Restoring the tasks
     * container, hiding the snack bar and logging the completion events happen only while that
     * container is showing; from any other fragment the method returns early.
     */
    public void skipTutorial() {

        enableBurgerMenu(true);
        SettingsUtils.setShowingTutorial(this, false);

        String currentFragment = getCurrentFragmentTag();
        if (!currentFragment.equals(TasksContainerFragment.class.toString())) {
            return;
        }

        TasksContainerFragment fragment = (TasksContainerFragment)getCurrentFragment();
        // Lets the container end its own tutorial state before its list and matrix are enabled
        // again.
        fragment.skipTutorial();

        fragment.getTasksFragment().setEnabled(true);
        fragment.getMatrixFragment().setEnabled(true);

        UIUtils.hideSnackBar();

        SettingsUtils.setShowingTutorial(this, false);

        // Completion is reported to both analytics services, each with its own event name.
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL);

        Bundle params = new Bundle();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("tutorial_complete", params);
    }

    @Override
    public void skipClicked() {
        skipTutorial();
    }

    /**
     * Shows the tutorial snack bar for the given stage over the root view.
     */
    public void showSnackBar(int stage) {
        UIUtils.showSnackBarForTutorialStage(this, rootView, stage, this);
    }

    // MARK: - Menu methods

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Menu item views exist only after the menu has been laid out
        Handler handler = new Handler();
        // A 300 ms delay gives the toolbar time to lay out its action views. The lookups run each
        // time the menu is prepared, so the fields follow the current menu.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                filterMenuItem = findViewById(R.id.filter);
                editMenuItem = findViewById(R.id.edit);
                infoMenuItem = findViewById(R.id.info);
                reinitMenuItem = findViewById(R.id.redo);

            }
        }, 300);

        return super.onPrepareOptionsMenu(menu);
    }

    // MARK: - Rate Dialog
    public void showRateDialogIfNeeded() {

        // Shows the rate dialog only when all three gates pass: the user has not opted out, the
        // next rate date has been reached, and no tasks remain before asking. For example, a next
        // date set to tomorrow returns early, as does a remaining count of 2.
        boolean dontAsk = SettingsUtils.getDontAskRate(this);
        if (dontAsk)
            return;

        Date nextRateDate = SettingsUtils.getNextRateDate(this);

        if (nextRateDate.compareTo(new Date()) > 0) {
            return;
        }

        int tasksRemaining = SettingsUtils.getTasksBeforeRate(this);
        if (tasksRemaining > 0)
            return;

        showRateDialog();
    }

    public void showRateDialog() {

        // RateDialog is a framework DialogFragment, so it is shown through the framework fragment
        // manager rather than the support one.
        DialogFragment dialog = new RateDialog();
        dialog.show(this.getFragmentManager(), null);
    }

    public void showSubscriptionActivity() {

        Intent intent = new Intent(this, SubscriptionActivity.class);
        startActivity(intent);
    }

    /**
     * Asks the billing helper for current purchases and uploads the first purchase's token when
     * the response is OK.
     */
    private void updateSubscriptionsFromBillingAPI() {

        SubscriptionHelper.updatePurchases(this, new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

                // A null list stops here, before the logging, whatever the response code is.
                if (purchases == null) {
                    return;
                }

                Timber.v("onPurchasesUpdated responseCode: %d, purchases: %s", responseCode, purchases.toString());

                if (responseCode == BillingClient.BillingResponse.OK) {

                    // Only the first purchase is read, and the list is expected to hold at least
                    // one entry on OK.
                    Purchase purchase = purchases.get(0);

                    String token = purchase.getPurchaseToken();
                    // The plan counts as yearly only when the SKU equals the yearly subscription
                    // SKU; any other SKU is sent as not yearly.
                    Boolean yearly = purchase.getSku().equals(SubscriptionHelper.kSubscriptionYearSku);

                    sendGoogleTokenToBackend(token, yearly);
                }
            }
        });
    }

    /**
     * Sends the purchase token and plan flag to the backend through
     * APILoaderHelper.editSubscription.
     */
    private void sendGoogleTokenToBackend(String token, boolean yearly) {

        APILoaderHelper.editSubscription(this, token, yearly, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer code, boolean error) {

            }
        });
    }

    // MARK: - Navigate to Drafts if needed

    private void navigateToDraftsIfNeeded() {

        // One-time hint: once the drafts tutorial has been shown, this always returns early.
        boolean draftsTutorialShowed = SettingsUtils.isDraftTutorialShowed(this);

        if (draftsTutorialShowed) {
            return;
        }

        // Only whether any draft exists is read, so the instance is closed right after the query.
        Realm realm = Realm.getDefaultInstance();

        TaskEntity draftTask = realm.where(TaskEntity.class)
                .equalTo("isDraft", true)
                .findFirst();
        realm.close();

        // With no drafts the flag stays unset, so the check runs again after the next task-details
        // result.
        if (draftTask == null) {
            return;
        }

        // Opens drafts in tutorial mode and then records that the hint was shown, so it appears at
        // most once.
        showDraftsFragment(true);

        SettingsUtils.setDraftTutorialShowed(this);
    }

}
