/*
 * Lists draft tasks kept in the local Realm database and lets the user open one or start a new one
 * through the main activity. On every resume it asks the API helper to load tasks, and on success
 * queries the drafts sorted by order id and gives those results to the adapter, which reports taps
 * back to this fragment as its task delegate. If tutorialMode was set before the activity is
 * created, a tutorial prompt appears after half a second. The options menu is rebuilt on each
 * prepare so its info item can follow a setting, and selecting it opens a web page for the current
 * locale.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmResults;

import ru.dalvanix.improve_my_life.Classes.WrapContentLinearLayoutManager;
import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Interfaces.TaskDelegate;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters.TasksAdapter;

import timber.log.Timber;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class DraftsFragment extends Fragment implements TaskDelegate {

    private RecyclerView recyclerView;
    private TasksAdapter tasksAdapter;


    private View rootView;

    private View emptyView;
    private View loadingView;

    private View addButton;

    /**
     * Set by the caller before onActivityCreated runs; it is read only there, to decide whether
     * the tutorial prompt is shown.
     */
    public boolean tutorialMode;

    /**
     * Saved in onCreateOptionsMenu and reused in onPrepareOptionsMenu, so that callback must run
     * first.
     */
    private Menu menu;
    private MenuInflater menuInflater;



    public DraftsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment receives none of the options menu callbacks below.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_drafts, container, false);


        rootView = view.findViewById(R.id.rootView);

        recyclerView = view.findViewById(R.id.recyclerView);

        emptyView = view.findViewById(R.id.emptyView);
        loadingView = view.findViewById(R.id.loadingView);

        addButton =  view.findViewById(R.id.addButton);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupActionBar();
        setupRecyclerView();
        setupControls();

        if (tutorialMode) {

            //show tutorial
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The user may have left the page within the delay.
                    if (isAdded()) showTutorial();
                }
            }, 500);
        }
    }


    private void setupActionBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.fragment_drafts);
    }

    private void setupRecyclerView() {

        // Tells the list its size doesn't depend on the adapter contents, so data changes don't
        // trigger a relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        WrapContentLinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);




        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getActivity(),
                DividerItemDecoration.VERTICAL
        );
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.list_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        tasksAdapter = new TasksAdapter(getActivity());
        // Tap events from the rows arrive in onTaskClicked and the other TaskDelegate methods.
        tasksAdapter.taskDelegate = this;

        recyclerView.setAdapter(tasksAdapter);
    }

    private void setupControls() {

        // Both stay hidden until the first load started in onResume reports back.
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);


        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MainActivity activity = (MainActivity)getActivity();
                // Passes no task id, unlike onTaskClicked, which passes an existing id and true as
                // the last argument.
                activity.navigateToTaskDetails(null, false,  false);



            }
        });

    }

    private void reloadTasksListFromAPI() {


        // The loading view stays up until the callback; a failed load hides it but leaves the
        // previous list on screen.
        loadingView.setVisibility(View.VISIBLE);

        APILoaderHelper.loadTasks(getActivity(), new APILoaderHelper.resultRequestCompletedHandler() {

            @Override
            public void completed(Integer status, boolean success) {

                if (!isAdded()) return;

                loadingView.setVisibility(View.GONE);
                if (success) {
                    refreshTasksList();
                } else {
                    return;
                }
            }

        });
    }

    private void refreshTasksList() {



        Realm realmInstance = Realm.getDefaultInstance();



        // Only tasks flagged as drafts are taken, in ascending order id, so the rows appear in the
        // stored order.
        RealmResults<TaskEntity> tasks = realmInstance
                .where(TaskEntity.class)
                .equalTo(TaskEntity.IS_DRAFT, true)
                .sort(TaskEntity.ORDER_ID)
                .findAll();

        // The whole list is replaced and redrawn at once, so row animations for single changes are
        // not used.
        tasksAdapter.tasksList = tasks;
        tasksAdapter.notifyDataSetChanged();

        // For example, no drafts shows the empty view, while 2 drafts hide it.
        emptyView.setVisibility((tasks.size() > 0) ? View.GONE : View.VISIBLE);

    }

    private void showTutorial() {


        int colorBackground = ContextCompat.getColor(getActivity(), R.color.loading_background);
        int colorPrimary = ContextCompat.getColor(getActivity(), R.color.tutorial_main);

        int colorWhite = ContextCompat.getColor(getActivity(), R.color.white);

        // A target at 0,0 with a zero focal radius highlights no control, so the prompt is only
        // text over the tutorial colour.
        new MaterialTapTargetPrompt.Builder(this)
                .setTarget(0, 0)
                .setFocalRadius(0f)
                .setBackgroundColour(colorPrimary)
                .setSecondaryTextColour(colorWhite)
                .setSecondaryText(R.string.tutorial_draft_first_task)
                .setTextPadding(R.dimen.tutorial_text_padding)
                .show();



    }

    @Override
    public void onResume() {
        super.onResume();

        reloadTasksListFromAPI();

        Timber.v("onResume");
    }

    @Override
    public void onTaskClicked(int position) {
        // The position indexes the same results assigned in refreshTasksList, so it matches the
        // row that was tapped.
        TaskEntity task = tasksAdapter.tasksList.get(position);

        MainActivity activity = (MainActivity) getActivity();
        activity.navigateToTaskDetails(task.getTaskId(), false, true);


    }

    /**
     * The long-press and complete callbacks are required by TaskDelegate but do nothing for
     * drafts.
     */
    @Override
    public void onTaskLongClicked(int position) {

    }

    @Override
    public void onCompleteClicked(int position) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        this.menuInflater = inflater;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Inflating here rather than in onCreateOptionsMenu lets the info icon visibility be
        // reapplied from settings every time the menu is prepared. The items of the last pass are
        // cleared first, so that none is added twice.
        menu.clear();
        // Reads the show-info setting on every prepare, so a change made elsewhere takes effect
        // the next time the menu is shown.
        menuInflater.inflate(R.menu.drafts, menu);
        boolean displayMenuItem = SettingsUtils.getShowInfoIcon(getActivity());
        this.menu.findItem(R.id.info).setVisible(displayMenuItem);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.info) {
            // The current locale string fills the lang query parameter so the page opens in the
            // user's language.
            String url = String.format("https://app.example/kb/inbox/?lang=%s", SettingsUtils.getCurrentLocaleString(getActivity()));
            Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(httpIntent);
        }

        // Returns false even for the info item, so the selection is never reported as consumed.
        return false;
    }
}
