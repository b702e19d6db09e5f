/*
 * Hosts three swipeable pages in a pager (life circle, task list and matrix) and keeps the action
 * bar title, the options menu and the drawer highlight matched to the selected page. Each page
 * selection and each resume reloads new events from the API. The first event becomes the
 * suggestion behind the lightbulb menu item, and a count of outdated drafts can trigger a one-time
 * toast. The life circle and matrix pages call back through the delegate methods, which reset the
 * task filter and jump to the task page. A guided tutorial runs through activity results and
 * tap-target prompts, with the enabled flag and touch toggles holding input until skipTutorial
 * restores it.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import ru.dalvanix.improve_my_life.Classes.API.EventsResponse;
import ru.dalvanix.improve_my_life.Classes.CustomViewPager;
import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.ImportanceEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;
import ru.dalvanix.improve_my_life.Classes.Model.EventModel;
import ru.dalvanix.improve_my_life.Classes.Model.EventRecordModel;
import ru.dalvanix.improve_my_life.Classes.ViewPagerAdapter;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.Interfaces.SnackDelegate;
import ru.dalvanix.improve_my_life.Interfaces.TasksContainerDelegate;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.AchievementDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.RecommendationActivity;

import timber.log.Timber;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Implements TasksContainerDelegate so the life circle and matrix pages can reach it through their
 * mCallback field, and SnackDelegate so a skip tap on the snack bar ends the tutorial.
 */
public class TasksContainerFragment extends Fragment implements TasksContainerDelegate, SnackDelegate {

    // ------- VARIABLES ------

    private View rootView;
    /**
     * The custom pager exposes setTouchEnabled, which the tutorial uses to lock swiping between
     * pages while other input stays on.
     */
    private CustomViewPager viewPager;
    /**
     * The page fragments are created in setupViewPager and kept here so the tutorial code and the
     * public getters can reach them directly. They stay null until onActivityCreated has run.
     */
    private TasksFragment tasksFragment;
    private LifeCircleFragment lifeCircleFragment;
    private MatrixFragment matrixFragment;

    /**
     * Holds the pages in the order they were added: 0 life circle, 1 tasks, 2 matrix. Every
     * position check in this class relies on that order.
     */
    private ViewPagerAdapter viewPagerAdapter;

    /**
     * Captured in onCreateOptionsMenu and reused by refreshMenuLightIcon. It stays null until the
     * host builds the options menu, and the icon refresh checks for that.
     */
    private Menu menu;
    private MenuInflater menuInflater;
    /**
     * Menu resource for the selected page. A value of 0 means no page has been chosen yet, and
     * onPrepareOptionsMenu then leaves the menu untouched.
     */
    private int menuId;

    /**
     * Page index the pager opens on, filled by parseArgs before the pager exists.
     */
    private Integer startPos = null;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to pick the
     * next tutorial step.
     */
    public static int REQUEST_RECOMMENDATION_TUTORIAL = 1021;
    public static int REQUEST_ADD_TASK_TUTORIAL = 1022;
    public static int REQUEST_ACHIEVMENT_TUTOTRIAL = 1023;

    /**
     * False while the tutorial holds input. In that state the lightbulb starts the tutorial
     * recommendation instead of the real suggestion, and the life circle category callbacks are
     * ignored.
     */
    private boolean enabled = true;

    /**
     * First event from the latest successful load, or null when that load returned none. It
     * decides both the lightbulb icon and what tapping the lightbulb opens.
     */
    private EventModel lastSuggestioModel;
    /**
     * Cleared by showTasksSwipeTutorial. While it is false, landing on page 0 sends the pager to
     * page 2 after 250 ms. Only skipTutorial sets it back to true.
     */
    private boolean allowSwipeLeft = true;
    /**
     * Set to true when the life circle or the matrix sends the user to the filtered task list,
     * recording which page the user came from.
     */
    public boolean needToReturnToLifeCircle, needToReturnToMatrix;

    // ------- METHODS ------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the host would never call onCreateOptionsMenu, onPrepareOptionsMenu or
        // onOptionsItemSelected on this fragment, so there would be no per-page menu.
        setHasOptionsMenu(true);

        // Arguments are read here, before any view exists, so startPos is ready when
        // setupViewPager runs later.
        parseArgs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment manager attaches the
        // returned view to the container itself.
        View view = inflater.inflate(R.layout.fragment_tasks_container, container, false);

        rootView = view.findViewById(R.id.rootView);

        viewPager = view.findViewById(R.id.viewPager);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The action bar and the pager are set up here rather than in onCreateView because both
        // need the host activity and the child fragment manager.
        super.onActivityCreated(savedInstanceState);

        setupActionBar();
        setupViewPager();
    }

    /**
     * With arguments present, the start page is read from "pos". Bundle.getInt returns 0 when the
     * key is absent, so a bundle without "pos" opens the life circle, while having no bundle at
     * all opens the task list (1).
     */
    private void parseArgs() {
        if (getArguments() != null) {
            startPos = getArguments().getInt("pos");
        } else {
            startPos = 1;
        }
    }

    /**
     * Jumps without animation and does nothing before the view exists. When the page actually
     * changes, the pager fires onPageSelected, so the title, menu and event reload follow the
     * jump.
     */
    public void setCurrentPos(int pos) {
        if (viewPager != null) {
            viewPager.setCurrentItem(pos, false);
        }
    }

    /**
     * Before the pager exists this returns 0, the same index as the life circle page.
     */
    public int getCurrentPos() {
        if (viewPager != null) {
            return viewPager.getCurrentItem();
        } else {
            return 0;
        }
    }


    /**
     * Assumes the host is an AppCompatActivity with a support action bar. The home button is
     * turned off because this screen is reached from the drawer.
     */
    private void setupActionBar() {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setHomeButtonEnabled(false);
    }

    /**
     * The order of the addFragment calls sets the page indices used everywhere else: life circle
     * 0, tasks 1, matrix 2. The life circle and matrix receive this fragment as their callback so
     * they can open the filtered task list.
     */
    private void setupViewPager() {
        viewPagerAdapter = new ViewPagerAdapter(getActivity(), getChildFragmentManager());
        tasksFragment = new TasksFragment();
        lifeCircleFragment = new LifeCircleFragment();
        lifeCircleFragment.mCallback = this;
        matrixFragment = new MatrixFragment();
        matrixFragment.mCallback = this;
        // Each page is registered under its class name string as the adapter's title argument.
        viewPagerAdapter.addFragment(lifeCircleFragment, lifeCircleFragment.getClass().toString());
        viewPagerAdapter.addFragment(tasksFragment, tasksFragment.getClass().toString());
        viewPagerAdapter.addFragment(matrixFragment, matrixFragment.getClass().toString());

        viewPager.setAdapter(viewPagerAdapter);
        // With a limit of 1, the pages next to the current one stay alive. From page 1 both
        // neighbours are kept, while from page 0 or 2 the far page may be torn down.
        viewPager.setOffscreenPageLimit(1);
        // This runs before the listener is attached, so no onPageSelected fires for the start
        // page. The post below makes up for that.
        viewPager.setCurrentItem(startPos);

        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                viewPager.setTouchEnabled(false);
                viewPager.setTouchEnabled(true);
            }

            @Override
            public void onPageSelected(int position) {

                // During the swipe tutorial, reaching page 0 is undone 250 ms later by jumping to
                // page 2. The delay lets the current selection finish before the pager moves
                // again.
                if (position == 0 && allowSwipeLeft == false) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Timber.v("setCurrentPos 2");

                            setCurrentPos(2);
                        }
                    }, 250);
                }

                // The title and the menu are updated on every selection so the action bar always
                // matches the visible page.
                updateActionBarTitle(position);
                updateActionBarMenu(position);

                if (position == 0 && lifeCircleFragment != null) {
                    // The page's onResume is called directly so it refreshes each time it becomes
                    // visible, not only when the host activity resumes. The drawer is then told
                    // which entry to highlight.
                    lifeCircleFragment.onResume();
                    ((MainActivity)getActivity()).highlightDrawerMenuPos(3);
                }

                if (position == 1 && tasksFragment != null) {
                    tasksFragment.onResume();
                    ((MainActivity)getActivity()).highlightDrawerMenuPos(2);
                }

                if (position == 2 && matrixFragment != null) {
                    matrixFragment.onResume();
                    ((MainActivity)getActivity()).highlightDrawerMenuPos(4);
                    // When the tutorial is active, arriving on the matrix starts its prompt chain
                    // and the matching snack bar.
                    if (SettingsUtils.getShowingTutorial(getActivity())) {

                        showMatrixTutorial();

                        ((MainActivity)getActivity()).showSnackBar(7);
                    }
                }

                // Reloading on every page change keeps the lightbulb suggestion current whichever
                // page is shown.
                reloadNewEvents();

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        viewPager.addOnPageChangeListener(pageChangeListener);

        // The post runs after the pager is laid out and fires the listener once by hand for the
        // start page, so its title, menu and drawer highlight are set. It is skipped if the
        // fragment was detached in the meantime, and any exception is printed and swallowed.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && isAdded()) {
                    try {
                        pageChangeListener.onPageSelected(viewPager.getCurrentItem());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


    }

    /**
     * The load is asynchronous. The callback first checks isAdded because the fragment may be gone
     * by the time the response arrives. A failed load keeps the previous suggestion, and an
     * exception thrown while handling the response is printed and ignored, so any state set before
     * it stays.
     */
    private void reloadNewEvents() {
        APILoaderHelper.loadNewEvents(getActivity(), new APILoaderHelper.eventsCompletedHandler() {
            @Override
            public void completed(EventsResponse eventsResponse, boolean success) {

                if (!isAdded()) {
                    return;
                }

                if (success) {

                    try {

                        // An empty list clears the suggestion, so the icon falls back to the
                        // outline bulb. Otherwise only the first event is kept.
                        if (eventsResponse.events.size() == 0) {
                            lastSuggestioModel = null;
                        } else {
                            lastSuggestioModel = eventsResponse.events.get(0);
                        }

                        refreshMenuLightIcon();

                        // The outdated draft count from the same response decides whether the
                        // one-time popup is shown.
                        showDraftsBurnoutPopupIfNeeded(eventsResponse.outdatedDrafts);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Picks the filled bulb when a suggestion exists and the outline bulb otherwise. It does
     * nothing if the menu has not been created yet or has no item with that id.
     */
    private void refreshMenuLightIcon() {
        int res = R.drawable.ic_lightbulb_outline_white_24dp;

        if (lastSuggestioModel != null) {
            res = R.drawable.ic_lightbulb_white_24dp;
        }

        if (menu != null) {
            MenuItem item = menu.findItem(R.id.light);
            if (item != null) {
                item.setIcon(res);
            }
        }
    }

    /**
     * With no suggestion, a toast is shown. Event type "1" opens the recommendation screen and
     * type "0" opens the achievement details. Any other type leaves the tap without effect.
     */
    private void navigateToLastSuggestionActivity() {

        if (lastSuggestioModel == null) {
            Toast.makeText(getActivity(), R.string.no_suggestions, Toast.LENGTH_SHORT).show();
        } else {

            if (lastSuggestioModel.eventType.equals("1")) {

                Intent intent = new Intent(getActivity(), RecommendationActivity.class);

                // The recommendation screen starts in a new task and clears any copy of it above
                // in the stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra("eventId", lastSuggestioModel.eventId);
                // The title is a fallback. When push_data decodes to JSON, this extra is
                // overwritten below with the JSON "text", which becomes "" if the JSON has no text
                // field.
                intent.putExtra("push_text", lastSuggestioModel.title);
                intent.putExtra("push_image", lastSuggestioModel.img);

                JSONObject pushData = null;

                try {
                    // push_data is decoded as Base64, read as UTF-8 text and parsed as JSON. Any
                    // failure at any stage leaves pushData null, and the intent then carries only
                    // the id, title and image.
                    byte[] data = Base64.decode(lastSuggestioModel.push_data, Base64.DEFAULT);
                    String text = new String(data, "UTF-8");

                    pushData = new JSONObject(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (pushData != null) {
                    // Optional fields fall back to null, -1 or false and are added to the intent
                    // only when present. An importance or urgency of -1, or any negative value, is
                    // therefore left out, and the outdated flag is put only when it is true.
                    String type = pushData.optString("type", null);
                    String rectype = pushData.optString("recommendationId", null);
                    String text = pushData.optString("text", "");
                    String category = pushData.optString("category", null);
                    int importance = pushData.optInt("importance", -1);
                    int urgency = pushData.optInt("urgency", -1);
                    boolean outdate = pushData.optBoolean("outdated", false);

                    intent.putExtra("push_type", type);
                    intent.putExtra("push_text", text);

                    if (rectype != null) {
                        intent.putExtra("recType", rectype);
                    }

                    if (category != null) {
                        intent.putExtra("push_category", category);
                    }

                    if (importance > -1){
                        intent.putExtra("push_importance", importance);
                    }

                    if (urgency > -1){
                        intent.putExtra("push_urgency", urgency);
                    }

                    if (outdate) {
                        intent.putExtra("push_outdated", true);
                    }

                }

                startActivity(intent);
            }

            if (lastSuggestioModel.eventType.equals("0")) {

                final Intent intent = new Intent(getActivity(), AchievementDetailsActivity.class);

                // The whole model is serialised with Gson into one string extra for the details
                // screen to rebuild. modalMode asks that screen to open as a modal.
                intent.putExtra("eventModel", new Gson().toJson(lastSuggestioModel));
                intent.putExtra("modalMode", true);

                startActivity(intent);
            }

        }

    }

    /**
     * Guarded because it can run from a posted runnable after the fragment has detached. A
     * position outside 0 to 2 sets an empty title.
     */
    private void updateActionBarTitle(int position) {
        if (getActivity() != null && isAdded()) {

            String title = "";

            switch (position) {
                case 0:
                    title = getActivity().getString(R.string.fragment_life_circle);
                    break;
                case 1:
                    title = getActivity().getString(R.string.fragment_tasks);
                    break;
                case 2:
                    title = getActivity().getString(R.string.fragment_matrix);
                    break;
            }

            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
    }

    /**
     * menuId is stored first and the menu is then invalidated, so the next onPrepareOptionsMenu
     * inflates this page's menu. A position outside 0 to 2 leaves menuId at 0, and prepare then
     * keeps whatever items are already there.
     */
    private void updateActionBarMenu(int position) {
        menuId = 0;
        switch (position) {
            case 0:
                menuId = R.menu.life_circle;
                break;
            case 1:
                menuId = R.menu.tasks;
                break;
            case 2:
                menuId = R.menu.matrix;
                break;
        }

        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isAdded()) {
            return;
        }

        // The events are reloaded and the menu is invalidated on each resume, so a suggestion that
        // arrived while another screen was open shows up on return.
        reloadNewEvents();

        getActivity().invalidateOptionsMenu();

        Timber.v("TasksContainerFragment onResume");
    }

    /**
     * Only the menu and inflater are kept here. The items depend on the selected page, so
     * inflation waits for onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        this.menu = menu;
        this.menuInflater = inflater;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menuId != 0) {
            // Inflation happens on each prepare pass, after invalidateOptionsMenu, so the items
            // shown always belong to the page that is currently selected. The items of the last
            // pass are cleared first, so that none is added twice.
            menu.clear();
            menuInflater.inflate(menuId, menu);

            // Both lookups expect every page menu to define the light and info items, and their
            // visibility comes from the user's settings.
            boolean showSuggestionIcon = SettingsUtils.getShowSuggestion(getActivity());
            MenuItem suggestionItem = this.menu.findItem(R.id.light);
            suggestionItem.setVisible(showSuggestionIcon);

            boolean showInfoIcon = SettingsUtils.getShowInfoIcon(getActivity());
            MenuItem infoItem = this.menu.findItem(R.id.info);
            infoItem.setVisible(showInfoIcon);

            // Inflation resets the light item to its XML icon, so the suggestion state is applied
            // again.
            refreshMenuLightIcon();
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The tutorial flag is read once. While it is set, the info, redo and task-page items
        // return false and leave handling to the activity.
        boolean tutorialShowed = SettingsUtils.getShowingTutorial(getActivity());

        // Outside the tutorial, the lightbulb opens the real suggestion. During the tutorial it
        // hides the overlay, puts the life circle into tutorial mode and opens the tutorial
        // recommendation 300 ms later.
        if (item.getItemId() == R.id.light) {
            if (enabled) {
                navigateToLastSuggestionActivity();

                return true;
            } else {
                ((MainActivity)getActivity()).hideTutorialView();

                lifeCircleFragment.setTutorialMode(true);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navigateToTutorialRecommendation();
                    }
                }, 300);
            }
        }

        // Info opens a help page for the current page in the browser, with the current locale
        // string filled into the %s of the page's URL.
        if (item.getItemId() == R.id.info) {

            if (tutorialShowed == true) {
                return false;
            }

            int pos = viewPager.getCurrentItem();

            if (pos == 0) {
                String url = String.format("https://helpdesk.example/kb/lifewheel/?lang=%s", SettingsUtils.getCurrentLocaleString(getActivity()));
                openBrowserIntent(url);
            }

            if (pos == 1) {
                String url = String.format("https://helpdesk.example/kb/tasks/?lang=%s", SettingsUtils.getCurrentLocaleString(getActivity()));
                openBrowserIntent(url);
            }

            if (pos == 2) {
                String url = String.format("https://helpdesk.example/kb/eisenhowermatrix/?lang=%s", SettingsUtils.getCurrentLocaleString(getActivity()));
                openBrowserIntent(url);
            }
        }

        // Redo asks the life circle to rebuild its circle.
        if (item.getItemId() == R.id.redo) {

            if (tutorialShowed == true) {
                return false;
            }

            lifeCircleFragment.reinitCircle();
        }

        // Если открыта вкладка Задачи - передаём обработку в Tasks Fragment
        if (viewPager != null && viewPagerAdapter != null && viewPager.getCurrentItem() == 1) {

            if (tutorialShowed == true) {
                return false;
            }

            // On the task page, the task fragment's own handler decides the result, so its true
            // stops further dispatch.
            return viewPagerAdapter.getItem(viewPager.getCurrentItem()).onOptionsItemSelected(item);
        }

        return false; // Отвечаем false - чтобы прошли дальше в MainActivity
    }

    /**
     * Reached from the life circle. The call is ignored while the tutorial disables input. The
     * filter is reset to a single category and the task page's onResume is called directly so the
     * list reflects the new filter before the pager switches to it.
     */
    @Override
    public void onShowTasksForCategory(CategoryEnum category) {

        if (!enabled) {return;}

        SettingsUtils.resetFilter(getActivity());

        SettingsUtils.setFilterCategory(getActivity(), category);
        ((TasksFragment) viewPagerAdapter.getItem(1)).onResume();
        // Records that the task list was opened from the life circle.
        needToReturnToLifeCircle = true;

        setCurrentPos(1);
    }

    /**
     * Reached from the matrix. The filter is reset to one urgency and importance pair, the task
     * page is refreshed, and then it is shown.
     */
    @Override
    public void onShowTasksForUrgencyAndImportance(UrgencyEnum urgency, ImportanceEnum importance) {

        SettingsUtils.resetFilter(getActivity());

        SettingsUtils.setFilterImportance(getActivity(), importance);
        SettingsUtils.setFilterUrgency(getActivity(), urgency);
        ((TasksFragment) viewPagerAdapter.getItem(1)).onResume();

        needToReturnToMatrix = true;


        setCurrentPos(1);
    }

    /**
     * Same as the category case, with the filter also limited to outdated tasks.
     */
    @Override
    public void onShowOutdatedTasksForCategory(CategoryEnum category) {

        if (!enabled) {return;}

        SettingsUtils.resetFilter(getActivity());

        SettingsUtils.setFilterCategory(getActivity(), category);
        SettingsUtils.setFilterOutdatedOnlyTasks(getActivity(), true);
        ((TasksFragment) viewPagerAdapter.getItem(1)).onResume();

        needToReturnToLifeCircle = true;

        setCurrentPos(1);
    }

    private void openBrowserIntent(String url) {
        // ACTION_VIEW with an http URL lets the system choose a browser.
        Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(url));
        startActivity( browse );
    }

    /**
     * Sets the flag and forwards the same setting to the pager and the life circle. It needs
     * setupViewPager to have run, since both objects are created there.
     */
    public void enableTouchEvents(boolean enabled) {
        this.enabled = enabled;
        viewPager.setTouchEnabled(enabled);
        lifeCircleFragment.setTouchEnabled(enabled);
    }


    /**
     * The life circle supplies the tutorial type and the inactive categories it showed. These are
     * formatted into one string that the recommendation screen receives as its text in tutorial
     * mode.
     */
    private void navigateToTutorialRecommendation() {

        int type = lifeCircleFragment.getRecommendationTutorialType();

        List<CategoryEnum> showedInactiveCategories = lifeCircleFragment.getRecommendationTutorialCategories();

        String lastData = EnumUtils.formatRecommedationTutorialForArgs(getActivity(), type, showedInactiveCategories);

        final Intent intent = new Intent(getActivity(), RecommendationActivity.class);

        intent.putExtra("tutorial", true);
        intent.putExtra("push_text", lastData);

        startActivityForResult(intent, REQUEST_RECOMMENDATION_TUTORIAL);

    }

    /**
     * Each tutorial screen returns here. A "skipTutorial" extra set to true ends the tutorial
     * through the activity and returns before super is called. Otherwise the next step runs:
     * recommendation leads to the life circle info, added task leads to the achievement, and
     * achievement leads to the task prompts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_RECOMMENDATION_TUTORIAL) {
            if (data != null && data.getBooleanExtra("skipTutorial", false)) {
                ((MainActivity)getActivity()).skipTutorial();
                return;
            } else {

                // Input is turned back on and then pager swiping alone is locked again, so the
                // user can use the life circle but cannot leave it before the info tutorial.
                enableTouchEvents(true);
                viewPager.setTouchEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)getActivity()).showSnackBar(3);
                        ((MainActivity)getActivity()).showLifeCircleInfoTutorial();
                    }
                }, 500);

            }

        }

        if (requestCode == REQUEST_ADD_TASK_TUTORIAL) {
            if (data != null && data.getBooleanExtra("skipTutorial", false)) {
                ((MainActivity)getActivity()).skipTutorial();
                return;
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Swiping is unlocked before the achievement screen opens, which ends the
                        // add-task step.
                        viewPager.setTouchEnabled(true);

                        navigateToFirstTaskAchievment();
                    }
                }, 600);

            }
        }

        if (requestCode == REQUEST_ACHIEVMENT_TUTOTRIAL) {
            if (data != null && data.getBooleanExtra("skipTutorial", false)) {
                ((MainActivity)getActivity()).skipTutorial();
                return;
            } else {

                // Moves to the task page and disables the task list so only the prompt that
                // follows can be used.
                setCurrentPos(1);

                tasksFragment.setEnabled(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)getActivity()).showSnackBar(6);
                        showTasksTutorial();
                    }
                }, 500);

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a local achievement, not one from the API, with a single record dated now, a count of
     * 1 and rarity 100. Type "0" matches the achievement type routed to the details screen
     * elsewhere. It opens in tutorial and modal mode for a result.
     */
    private void navigateToFirstTaskAchievment() {

        final Intent intent = new Intent(getActivity(), AchievementDetailsActivity.class);

        EventModel eventModel = new EventModel();
        EventRecordModel record = new EventRecordModel();

        record.date = new Date();

        eventModel.records = new ArrayList<>();
        eventModel.records.add(record);

        eventModel.count = 1;

        eventModel.title = getString(R.string.tutorial_first_task_title);
        eventModel.comment = getString(R.string.tutorial_first_task_comment);
        eventModel.rarity = 100;
        eventModel.eventType = "0";

        String json = new Gson().toJson(eventModel);

        intent.putExtra("tutorial", true);
        intent.putExtra("eventModel", json);

        intent.putExtra("modalMode", true);

        startActivityForResult(intent, REQUEST_ACHIEVMENT_TUTOTRIAL);
    }


/**
 * Shows a text-only prompt with no focal circle (target 0,0 and radius 0). Pressing or dismissing
 * it hands the tutorial to the activity's filter step.
 */
public void showTasksTutorial() {

    int focalColor = ContextCompat.getColor(getActivity(), R.color.loading_background);
    int backgroundColor = ContextCompat.getColor(getActivity(), R.color.tutorial_main);
    int textColor = ContextCompat.getColor(getActivity(), R.color.white);

    new MaterialTapTargetPrompt.Builder(this)
        .setTarget(0, 0)
        .setFocalRadius(0f)
        .setBackgroundColour(backgroundColor)
        .setSecondaryTextColour(textColor)
        .setSecondaryText(R.string.tutorial_tasks)
        .setTextPadding(R.dimen.tutorial_text_padding)
        .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
            @Override
            public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

                if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {

                    ((MainActivity)getActivity()).showFilterTutorial();

                }

            }
        })
        .show();


}

    /**
     * allowSwipeLeft is cleared before the prompt appears. This prompt has no state listener, so
     * the tutorial does not continue from here.
     */
    public void showTasksSwipeTutorial() {

        int focalColor = ContextCompat.getColor(getActivity(), R.color.loading_background);
        int backgroundColor = ContextCompat.getColor(getActivity(), R.color.tutorial_main);
        int textColor = ContextCompat.getColor(getActivity(), R.color.white);

        allowSwipeLeft = false;

        new MaterialTapTargetPrompt.Builder(this)
            .setTarget(0, 0)
            .setFocalRadius(0f)
            .setBackgroundColour(backgroundColor)
            .setSecondaryTextColour(textColor)
            .setSecondaryText(R.string.tutorial_tasks_swipe)
            .setTextPadding(R.dimen.tutorial_text_padding)
            .show();

    }



    /**
     * Disables the matrix, then runs a chain of prompts in which each dismissal opens the next:
     * intro, top right, top left, bottom left, bottom right, and finally the activity's burger
     * step.
     */
    public void showMatrixTutorial() {

        matrixFragment.setEnabled(false);

        int focalColor = ContextCompat.getColor(getActivity(), R.color.loading_background);
        int backgroundColor = ContextCompat.getColor(getActivity(), R.color.tutorial_main);
        int textColor = ContextCompat.getColor(getActivity(), R.color.white);

        new MaterialTapTargetPrompt.Builder(this)
            .setTarget(0, 0)
            .setFocalRadius(0f)
            .setBackgroundColour(backgroundColor)
            .setSecondaryTextColour(textColor)
            .setSecondaryText(R.string.tutorial_matrix)
            .setTextPadding(R.dimen.tutorial_text_padding)
            .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                @Override
                public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

                    if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {

                        showMatrixTutorialNotUrgentImportant();

                    }

                }
            })
            .show();
    }

    private void showMatrixTutorialNotUrgentImportant() {

        int focalColor = ContextCompat.getColor(getActivity(), R.color.loading_background);
        int backgroundColor = ContextCompat.getColor(getActivity(), R.color.tutorial_green);
        int textColor = ContextCompat.getColor(getActivity(), R.color.white);

        // The target sits at three quarters of the screen width, 85 px from the top. For example,
        // a width of 1080 gives 1080 * 3 = 3240 and 3240 / 4 = 810, since the multiplication runs
        // before the integer division.
        int x = UIUtils.getScreenSize(getActivity()).x * 3/4;
        int y = 85;

        new MaterialTapTargetPrompt.Builder(this)
            .setTarget(x, y)
            .setFocalColour(focalColor)
            .setBackgroundColour(backgroundColor)
            .setSecondaryTextColour(textColor)
            .setPrimaryText(R.string.not_urgent_important)
            .setSecondaryText(R.string.tutorial_matrix_not_urgent_important)
            .setTextPadding(R.dimen.tutorial_text_padding)
            .setFocalPadding(R.dimen.tutorial_focal_padding)
            .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                @Override
                public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

                    if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {

                        showMatrixTutorialUrgentImportant();

                    }
                }
            })
            .show();

    }

    private void showMatrixTutorialUrgentImportant() {

        int focalColor = ContextCompat.getColor(getActivity(), R.color.loading_background);
        int backgroundColor = ContextCompat.getColor(getActivity(), R.color.tutorial_red);
        int textColor = ContextCompat.getColor(getActivity(), R.color.white);

        // Top-left quadrant: a quarter of the width, so 1080 gives 270, at the same fixed height
        // of 85.
        int x = UIUtils.getScreenSize(getActivity()).x / 4;
        int y = 85;

        new MaterialTapTargetPrompt.Builder(this)
            .setTarget(x, y)
            .setFocalColour(focalColor)
            .setBackgroundColour(backgroundColor)
            .setSecondaryTextColour(textColor)
            .setPrimaryText(R.string.urgent_important)
            .setSecondaryText(R.string.tutorial_matrix_urgent_important)
            .setTextPadding(R.dimen.tutorial_text_padding)
            .setFocalPadding(R.dimen.tutorial_focal_padding)
            .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                @Override
                public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

                    if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {

                        showMatrixTutorialUrgentNotImportant();

                    }

                }
            })
            .show();

    }

    private void showMatrixTutorialUrgentNotImportant() {

        int focalColor = ContextCompat.getColor(getActivity(), R.color.loading_background);
        int backgroundColor = ContextCompat.getColor(getActivity(), R.color.tutorial_yellow);
        int textColor = ContextCompat.getColor(getActivity(), R.color.white);

        int x = UIUtils.getScreenSize(getActivity()).x / 4;
        // Bottom-left quadrant: the y value is half the height minus 20, so 1920 gives 940.
        int y = UIUtils.getScreenSize(getActivity()).y / 2 - 20;

        new MaterialTapTargetPrompt.Builder(this)
            .setTarget(x, y)
            .setFocalColour(focalColor)
            .setBackgroundColour(backgroundColor)
            .setSecondaryTextColour(textColor)
            .setPrimaryText(R.string.urgent_not_important)
            .setSecondaryText(R.string.tutorial_matrix_urgent_not_important)
            .setTextPadding(R.dimen.tutorial_text_padding)
            .setFocalPadding(R.dimen.tutorial_focal_padding)
            .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                @Override
                public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

                    if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {

                        showMatrixTutorialNotUrgentNotImportant();

                    }

                }
            })
            .show();
    }

    private void showMatrixTutorialNotUrgentNotImportant() {

        int focalColor = ContextCompat.getColor(getActivity(), R.color.loading_background);
        int backgroundColor = ContextCompat.getColor(getActivity(), R.color.tutorial_blue);
        int textColor = ContextCompat.getColor(getActivity(), R.color.white);

        int x = UIUtils.getScreenSize(getActivity()).x * 3/4;
        // Bottom-right quadrant, using the three-quarter x of the first quadrant and the
        // mid-height y of the previous one.
        int y = UIUtils.getScreenSize(getActivity()).y / 2 - 20;

        new MaterialTapTargetPrompt.Builder(this)
                .setTarget(x, y)
                .setFocalColour(focalColor)
                .setBackgroundColour(backgroundColor)
                .setSecondaryTextColour(textColor)
                .setPrimaryText(R.string.not_urgent_not_important)
                .setSecondaryText(R.string.tutorial_matrix_not_urgent_not_important)
                .setTextPadding(R.dimen.tutorial_text_padding)
                .setFocalPadding(R.dimen.tutorial_focal_padding)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

                        if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {

                            // Last
                            ((MainActivity)getActivity()).showBurgerTutorial();

                        }

                    }
                })
                .show();

    }


    /**
     * Undoes each input lock the tutorial applies in this class: it hides the overlay, restores
     * touch and swiping, takes the life circle out of tutorial mode and re-enables all three
     * pages.
     */
    public void skipTutorial() {

        ((MainActivity)getActivity()).hideTutorialView();

        enableTouchEvents(true);
        allowSwipeLeft = true;

        lifeCircleFragment.setTutorialMode(false);
        lifeCircleFragment.setTouchEnabled(true);

        tasksFragment.setEnabled(true);
        matrixFragment.setEnabled(true);
    }

    /**
     * A skip tap on the snack bar ends the tutorial through the same path.
     */
    @Override
    public void skipClicked() {
        skipTutorial();
    }

    // ------- PUBLIC METHODS ------

    public TasksFragment getTasksFragment() {
        return tasksFragment;
    }

    /**
     * The getters return null until onActivityCreated has built the pager.
     */
    public LifeCircleFragment getLifeCircleFragment() {
        return lifeCircleFragment;
    }

    public MatrixFragment getMatrixFragment() {
        return matrixFragment;
    }



    // ------- INNER METHODS ------

    private void showDraftsBurnoutPopupIfNeeded(int count) {

        // A count of zero means no drafts have timed out, so there is nothing to report.
        if (count == 0) {
            return;
        }

        // The popup is shown only once, tracked by a settings flag. The #COUNT# placeholder is
        // replaced with the count, so 3 becomes "3".
        if (!SettingsUtils.isDraftsBurnoutShowed(getActivity())) {

            final String textStr = getString(R.string.drafts_timedout_popup).replace("#COUNT#", String.format("%d", count));

            // The context is captured so the delayed toast does not need getActivity. A second
            // long toast 3500 ms later keeps the message on screen for roughly twice as long.
            final Context context = getActivity();
            Toast.makeText(context, textStr, Toast.LENGTH_LONG).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, textStr, Toast.LENGTH_LONG).show();
                }
            }, 3500);

            // The flag is set right after the first toast is scheduled, so later loads with
            // outdated drafts show nothing.
            SettingsUtils.setDraftsBurnoutShowed(getActivity());
        }

    }
}
