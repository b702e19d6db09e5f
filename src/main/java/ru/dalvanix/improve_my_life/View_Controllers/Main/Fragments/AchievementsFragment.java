/*
 * Shows a two-column grid of events fetched from the API and reloads it every time the fragment
 * resumes. Views are bound in onCreateView; onActivityCreated then records the screen for
 * analytics, sets the action bar and builds the grid with its adapter, so the adapter exists
 * before the load callback started in onResume uses it. While a load runs the loading view is
 * visible, and a successful result replaces the adapter's list and decides whether the empty view
 * shows. Tapping a cell opens the details activity for that event only when its count is above
 * zero; otherwise a short toast appears.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.smartlook.sdk.smartlook.Smartlook;

import ru.dalvanix.improve_my_life.Classes.API.EventsResponse;
import ru.dalvanix.improve_my_life.Classes.GridSpacingItemDecoration;
import ru.dalvanix.improve_my_life.Classes.Model.EventModel;
import ru.dalvanix.improve_my_life.Classes.RecyclerItemClickListener;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.AchievementDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters.AchievementsAdapter;

public class AchievementsFragment extends Fragment {

    private RecyclerView recyclerView;
    private FrameLayout emptyView;
    private View loadingView;

    /**
     * Created in setupRecyclerView and read later by both the click listener and the events load
     * callback.
     */
    private AchievementsAdapter achievementsAdapter;

    public AchievementsFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_achievments, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        emptyView = view.findViewById(R.id.emptyView);
        loadingView = view.findViewById(R.id.loadingView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The simple class name is passed as both screen name and class override, so analytics
        // records one screen per fragment class.
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        Smartlook.trackCustomEvent(this.getClass().getSimpleName(), new Bundle());


        setupActionBar();
        setupRecyclerView();

        // Kept hidden until a successful load reports no events.
        emptyView.setVisibility(View.GONE);
    }

    private void setupActionBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.fragment_achivements);
    }

    private void setupRecyclerView() {
        // The column count here must match spanCount below, or the spacing decoration would
        // compute gaps for the wrong number of columns.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        Point screenSize = UIUtils.getScreenSize(getActivity());
        int spanCount = 2;
        // Gap is 5% of the screen width, e.g. a 1080 px wide screen gives 54 px between cells and,
        // since includeEdge is true, along the outer edges too.
        int spacing = (int)(screenSize.x * 0.05F);
        boolean includeEdge = true;
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The position from the touch listener indexes the adapter's current list.
                EventModel event = achievementsAdapter.getItemForPosition(position);

                // Events with a count of zero have no details to show, so only a toast appears.
                if (event.count > 0) {
                    Intent intent = new Intent(getActivity(), AchievementDetailsActivity.class);
                    intent.putExtra("eventId", event.eventId);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.event_details_unavailable, Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onLongItemClick(View view, int position) {
            }
        }));

        achievementsAdapter = new AchievementsAdapter(getActivity());

        recyclerView.setAdapter(achievementsAdapter);


    }

    private void updateEventsList() {


        loadingView.setVisibility(View.VISIBLE);

        APILoaderHelper.loadEvents(getActivity(), new APILoaderHelper.eventsCompletedHandler() {
            @Override
            public void completed(EventsResponse result, boolean success) {

                // The request may finish after the fragment was detached; returning early keeps
                // the callback from touching its views or activity.
                if (!isAdded()) return;

                loadingView.setVisibility(View.GONE);

                // The loading indicator is hidden even for failed results, but the list and
                // empty view only change once loading has succeeded.
                if (!success) return;

                achievementsAdapter.setEventsList(result.events);

                // Zero events shows the empty view; for example 3 events hide it.
                emptyView.setVisibility((result == null || (result.events.size() <= 0)) ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than once at creation refreshes the counts each time the user comes
        // back, for example from the details screen.
        updateEventsList();

    }


}
