/*
 * Shows the user's eight-slice life circle with a table of per-category statistics under it, and
 * turns gestures on the circle into task screens. Each onResume reloads the circle values and
 * table rows from the API; the values drive the circle drawing and the tutorial checks, and the
 * rows are sorted by a saved sort setting. Dragging the circle handle past a minimum distance
 * picks a slice by angle and opens task details for that category; a quick tap with no slice opens
 * task details with no category. Tutorial mode, set from outside, limits which slice is accepted
 * and blocks table toggling and re-initialisation. Sorting changes come from the table adapter's
 * header callback, either directly or through a sort dialog whose dismissal re-sorts the table.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.smartlook.sdk.smartlook.Smartlook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ru.dalvanix.improve_my_life.Classes.API.LifeCircleResponse;
import ru.dalvanix.improve_my_life.Classes.Dialogs.CircleSortDialog;
import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.CircleValuesSortEnum;
import ru.dalvanix.improve_my_life.Classes.Model.LifeCircleTableElementModel;
import ru.dalvanix.improve_my_life.Controls.LifeCircleView;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.Interfaces.DialogDelegate;
import ru.dalvanix.improve_my_life.Interfaces.TasksContainerDelegate;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.TaskDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters.LifeCircleValuesAdapter;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities.InitCircleActivity;

public class LifeCircleFragment extends Fragment implements View.OnTouchListener, LifeCircleValuesAdapter.LifeCircleValuesDelegate, DialogDelegate {
    private View rootView;
    private LifeCircleView lifeCircleView;
    private View circleView;
    private View loadingView;
    private View tableValuesView;
    private View tableTouchView;
    private TextView tableTouchTitleLabel;
    private View tableTouchInfoView;
    private View blockCircleView;
    private RecyclerView tableRecyclerView;

    private LifeCircleValuesAdapter tableAdapter;
    private List<LifeCircleTableElementModel> tableItems;

    /**
     * Raw Y of the last finger-down on the table handle, compared with the finger-up Y to tell a
     * swipe from a tap.
     */
    private float tableDownY;
    /**
     * Vertical movement in pixels above which a gesture on the table handle counts as a swipe
     * rather than a tap.
     */
    private float tableMinDistance = 5.0f;

    public TasksContainerDelegate mCallback;

    /**
     * Offset from the finger's raw position to the dragged view's position, set on ACTION_DOWN so
     * the view keeps the same grab point while it follows the finger.
     */
    private Float xDelta = null;
    private Float yDelta = null;
    /**
     * Resting position of the dragged circle handle; set on the first ACTION_DOWN and cleared only
     * after an ACTION_UP that reaches the end of its case, so the view snaps back to the same
     * spot.
     */
    private Float xStart = null;
    private Float yStart = null;

    /**
     * Drag length in pixels that must be exceeded before a slice is picked, set in
     * setupCircleViewTouchEvents.
     */
    private float kMinDistance;

    private boolean tutorialMode;

    /**
     * Time of the last circle initialisation from the API; reinitCircle uses it to decide whether
     * to warn first.
     */
    private Date lastInitDate;
    /**
     * When false, releasing a drag over a slice opens nothing, and reinitCircle returns at once.
     */
    private boolean enabled = true;

    /**
     * Eight slice values in slice order: index 0 is slice 0, so indexOf on this list gives a slice
     * number.
     */
    private ArrayList<Float> values;

    public LifeCircleFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_life_circle, container, false);

        // Looks up every view once here; setupControls and later callbacks use these fields and
        // need onCreateView to have run first.
        rootView = fragmentView.findViewById(R.id.rootView);
        lifeCircleView = fragmentView.findViewById(R.id.lifeCircleView);
        circleView = fragmentView.findViewById(R.id.circleView);
        blockCircleView = fragmentView.findViewById(R.id.blockCircleView);
        loadingView = fragmentView.findViewById(R.id.loadingView);
        tableValuesView = fragmentView.findViewById(R.id.tableValuesView);
        tableTouchView = fragmentView.findViewById(R.id.tableTouchView);
        tableTouchTitleLabel = fragmentView.findViewById(R.id.tableTouchTitleLabel);
        tableTouchInfoView = fragmentView.findViewById(R.id.tableTouchInfoView);
        tableRecyclerView = fragmentView.findViewById(R.id.recyclerView);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        Smartlook.trackCustomEvent(this.getClass().getSimpleName(), new Bundle());

        // Runs before setupTableRecyclerView and before onResume, so values, listeners, tableItems
        // and tableAdapter exist by the time reloadCircleDataFromAPI first uses them.
        setupControls();
        setupTableRecyclerView();
    }

    private void setupControls() {
        loadingView.setVisibility(View.GONE);

        lifeCircleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(tutorialMode) {
                    showWrongSliceNumToast();
                }
            }
        });

        circleView.setOnTouchListener(this);

        // Starts with eight zeros so the circle has one value per slice before the API data
        // arrives.
        values = new ArrayList<Float>();

        values.add(0f);
        values.add(0f);
        values.add(0f);
        values.add(0f);
        values.add(0f);
        values.add(0f);
        values.add(0f);
        values.add(0f);

        lifeCircleView.setValues(values);

        tableTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger-up, dY is positive when the finger moved up; an upward swipe shows the
                // table, a downward swipe hides it, and movement of 5 px or less toggles it.
                // Returning false leaves the view's own handling of the event in place.
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tableDownY = event.getY();

                        break;

                    case MotionEvent.ACTION_UP:
                        float dY = tableDownY - event.getY();

                        if(Math.abs(dY) > tableMinDistance) {
                            if(dY > 0)
                                showTableView(false);
                            else
                                showTableView(true);
                        } else {
                            switchTableVisible();
                        }

                        break;
                }
                return false;
            }
        });

        tableTouchInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the statistics help page in the browser, passing the current locale string
                // as the lang query parameter.
                String language = SettingsUtils.getCurrentLocaleString(getActivity());
                String url = String.format("https://lifeapp.example/kb/statistics/?lang=%s", language);

                Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                getActivity().startActivity(openURL);
            }
        });

        boolean showInfo = SettingsUtils.getShowInfoIcon(getActivity());

        tableTouchInfoView.setVisibility(showInfo ? View.VISIBLE : View.GONE);

        // The blocking view is only visible while the table is expanded, so tapping it collapses
        // the table.
        blockCircleView.setOnClickListener(view -> {
            switchTableVisible();
        });

        rootView.setOnClickListener(view -> {
            if(tutorialMode) {
                showWrongSliceNumToast();
            }
        });

        setupCircleViewTouchEvents();
    }

    private boolean isTableExpanded() {
        int visibility = tableRecyclerView.getVisibility();

        return (visibility == View.VISIBLE);
    }

    /**
     * Ignored in tutorial mode; otherwise hides the table when expanded and shows it when
     * collapsed, with the expanded state read from the recycler view's visibility.
     */
    private void switchTableVisible() {
        if(tutorialMode) {
            return;
        }

        boolean isExpanded = isTableExpanded();

        showTableView(isExpanded);
    }

    /**
     * The argument means hide: true hides both the table and the blocking view and shows the
     * "more" title, false shows them and picks the title by the info-icon setting.
     */
    private void showTableView(boolean hide) {
        blockCircleView.setVisibility(hide ? View.GONE : View.VISIBLE);
        tableRecyclerView.setVisibility(hide ? View.GONE : View.VISIBLE);

        boolean showInfo = SettingsUtils.getShowInfoIcon(getActivity());

        int text = showInfo ? R.string.circle_values_more_info : R.string.circle_values_statistics;

        tableTouchTitleLabel.setText(hide ? R.string.circle_values_more : text);

        tableValuesView.requestLayout();

    }

    /**
     * Eight initial rows labelled 1 to 8 fill the table until a successful load replaces them.
     */
    private void setupTableRecyclerView() {
        tableItems = new ArrayList<>();
        tableItems.add(new LifeCircleTableElementModel("1"));
        tableItems.add(new LifeCircleTableElementModel("2"));
        tableItems.add(new LifeCircleTableElementModel("3"));
        tableItems.add(new LifeCircleTableElementModel("4"));
        tableItems.add(new LifeCircleTableElementModel("5"));
        tableItems.add(new LifeCircleTableElementModel("6"));
        tableItems.add(new LifeCircleTableElementModel("7"));
        tableItems.add(new LifeCircleTableElementModel("8"));

        tableRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        tableAdapter = new LifeCircleValuesAdapter(getActivity(), tableItems, this);

        tableRecyclerView.setAdapter(tableAdapter);
    }

    private void setupCircleViewTouchEvents() {
        // One twelfth of the screen size's x value, e.g. a width of 1080 gives 90 px.
        kMinDistance = UIUtils.getScreenSize(getActivity()).x / 12;

        lifeCircleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // ACTION_DOWN returns true so this listener keeps getting the gesture and sees
                // ACTION_UP; other actions return false.
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        break;

                    case MotionEvent.ACTION_UP:
                        // The tap point is measured from the view's centre, so getSliceNumber gets
                        // its angle from the circle's middle.
                        double xPoint = view.getWidth() / 2;
                        double yPoint = view.getHeight() / 2;

                        double dX = event.getX() - xPoint;
                        double dY = event.getY() - yPoint;

                        Integer sliceNum = getSliceNumber((float) dX, (float) dY);

                        if(tutorialMode) {
                            showWrongSliceNumToast();
                        } else if(mCallback != null) {
                            CategoryEnum category = EnumUtils.parseCategoryFromSliceNum(sliceNum) ;
                            mCallback.onShowTasksForCategory(category);
                        }

                        break;

                    default:
                        return false;
                }

                return true;
            }
        });
    }

    private void reloadCircleDataFromAPI() {
        circleView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        APILoaderHelper.loadLifeCircle(getActivity(), new APILoaderHelper.lifeCircleCompletedHandler() {
            public void completed(LifeCircleResponse result, boolean success) {
                // The reply can arrive after the fragment is detached, when getActivity and
                // getString have no context, so it is dropped then.
                if(!isAdded()) return;

                loadingView.setVisibility(View.GONE);
                circleView.setVisibility(View.VISIBLE);

                if(!success) {
                    UIUtils.showAlertDialog(getActivity(), getString(R.string.warning), getString(R.string.error_generic_load));
                } else {
                    lastInitDate = result.lastInitTime;

                    // The API's balance values are reordered so slice 0 gets value4 and value1 to
                    // value3 go to slices 5 to 7; this order must match how slice numbers map to
                    // categories.
                    values = new ArrayList<>();
                    values.add(result.balance.value4);
                    values.add(result.balance.value5);
                    values.add(result.balance.value6);
                    values.add(result.balance.value7);
                    values.add(result.balance.value8);
                    values.add(result.balance.value1);
                    values.add(result.balance.value2);
                    values.add(result.balance.value3);

                    lifeCircleView.setValues(values);

                    // Refills the same list object that was passed to the adapter, then
                    // updateTableData sorts it and notifies the adapter.
                    tableItems.clear();
                    tableItems.addAll(result.table);

                    updateTableData();
                }
            }
        });
    }

    private void updateTableData() {
        Collections.sort(tableItems, getComparator());

        tableAdapter.notifyDataSetChanged();
    }

    /**
     * The sort setting is read once when the comparator is built; an unmatched setting compares as
     * 0, and since Collections.sort is stable the order is left as it was.
     */
    private Comparator<LifeCircleTableElementModel> getComparator() {
        final CircleValuesSortEnum sortEnum = SettingsUtils.getCircleValuesSortEnum(getActivity());

        return new Comparator<LifeCircleTableElementModel>() {
            @Override
            public int compare(LifeCircleTableElementModel obj1, LifeCircleTableElementModel obj2) {
                switch(sortEnum) {
                    case ValueASC:
                        return obj1.value.compareTo(obj2.value);

                    case ValueDESC:
                        return obj2.value.compareTo(obj1.value);

                    case PlannedASC:
                        return obj1.planned.compareTo(obj2.planned);

                    case PlannedDESC:
                        return obj2.planned.compareTo(obj1.planned);

                    case OutdatedASC:
                        return obj1.outdated.compareTo(obj2.outdated);

                    case OutdatedDESC:
                        return obj2.outdated.compareTo(obj1.outdated);

                    case TotalASC:
                        return obj1.total.compareTo(obj2.total);

                    case TotalDESC:
                        return obj2.total.compareTo(obj1.total);

                    default:
                        return 0;
                }
            }
        };
    }

    /**
     * Drag handler for the circle handle: on MOVE the view follows the finger and the slice under
     * the drag direction is highlighted once the drag is longer than kMinDistance; on UP the view
     * snaps back and a slice may be opened.
     */
    public boolean onTouch(View view, MotionEvent event) {
        float x, y;

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Adding the delta from ACTION_DOWN turns the finger's raw position into the
                // view's new position.
                x = event.getRawX() + xDelta;
                y = event.getRawY() + yDelta;

                view.animate().x(x).y(y).setDuration(0).start();

                double dX = x - xStart;
                double dY = y - yStart;

                // Drag length from the resting position; e.g. dX 60 and dY 80 give 100, above a
                // threshold of 90, so a slice is chosen.
                double vecLength = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2));

                Integer sliceNum = null;
                if(vecLength > kMinDistance) {
                    sliceNum = getSliceNumber((float) dX, (float) dY);
                }

                lifeCircleView.setSelectedSliceNum(sliceNum);

                break;

            case MotionEvent.ACTION_DOWN:
                // Keeps the parent from taking over the gesture while the handle is being dragged.
                view.getParent().requestDisallowInterceptTouchEvent(true);

                // Only the first DOWN records the resting position, so a gesture that starts while
                // the view is still offset cannot replace the original spot.
                if(xStart == null) {
                    xStart = view.getX();
                }

                if(yStart == null) {
                    yStart = view.getY();
                }

                xDelta = view.getX() - event.getRawX();
                yDelta = view.getY() - event.getRawY();

                break;

            case MotionEvent.ACTION_UP:
                x = event.getRawX() + xDelta;
                y = event.getRawY() + yDelta;

                // Snaps back to the resting position at once, while the slice is still worked out
                // from where the finger was released.
                view.animate().x(xStart).y(yStart).setDuration(0).start();

                dX = x - xStart;
                dY = y - yStart;

                vecLength = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2));

                sliceNum = null;
                if(vecLength > kMinDistance) {
                    sliceNum = getSliceNumber((float) dX, (float) dY);
                }

                lifeCircleView.setSelectedSliceNum(null);

                // Captured before setTutorialMode(false) below, so the launch can still tell that
                // this was the tutorial step.
                boolean tutorialModeWasEnabled = tutorialMode;

                if(sliceNum != null) {
                    boolean correctSliceNum = isCorrectTutorialSliceNum(sliceNum);

                    // In tutorial mode a slice that is not among the lowest-valued categories
                    // shows a toast and breaks out early, keeping xStart and yStart.
                    if(enabled) {
                        if(!correctSliceNum) {
                            showWrongSliceNumToast();

                            break;
                        }

                        setTutorialMode(false);

                        Intent intent = new Intent(getActivity(), TaskDetailsActivity.class);
                        // The slice number itself is passed as the category id.
                        intent.putExtra("catId", sliceNum);

                        if(tutorialModeWasEnabled) {
                            intent.putExtra("tutorial", true);
                            // The tutorial launch uses a result code so onActivityResult can hand
                            // the result to the parent fragment.
                            startActivityForResult(intent, TasksContainerFragment.REQUEST_ADD_TASK_TUTORIAL);
                        } else {
                            startActivity(intent);
                        }
                    }
                } else {
                    // No slice was chosen; a release within 200 ms of the down event counts as a
                    // tap and opens task details with no category unless in tutorial mode.
                    long duration = event.getEventTime() - event.getDownTime();

                    if (duration < 200) {
                        Intent intent = new Intent(getActivity(), TaskDetailsActivity.class);

                        if(tutorialMode) {
                            showWrongSliceNumToast();
                        } else {
                            startActivity(intent);
                        }

                        break;
                    }
                }

                xStart = null;
                yStart = null;

                break;

            default:
                return false;
        }

        return true;
    }

    public void showWrongSliceNumToast() {
        Toast.makeText(getActivity(), R.string.tutorial_wrong_slice_num, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a direction vector to a slice number from 0 to 7 using atan2, with 45-degree sectors;
     * screen Y grows downward, so positive dY points below the centre.
     */
    private int getSliceNumber(float dX, float dY) {
        double atanValue = Math.atan2(dY, dX);

        int circleNum = 0;

        // Negative angles are mapped to PI minus the angle, which lies between PI and 2*PI; e.g.
        // -PI/4 becomes 5*PI/4.
        if (atanValue < 0) {
            atanValue = Math.PI - atanValue;
        }

        int totalSlices = 8;
        double sectorAngle = 2 * Math.PI / totalSlices;

        // Picks the first sector whose upper bound exceeds the angle, so 0.1 rad gives 1 and
        // 5*PI/4 gives 6.
        for(int i = 1; i <= totalSlices; i++) {
            if(atanValue < sectorAngle * i) {
                circleNum = i;

                break;
            }
        }

        // Sectors 5 to 8 are renumbered as 13 minus the sector: 6 becomes 7, 5 becomes 8 and 8
        // becomes 5; after the final minus one, -PI/4 gives slice 6 and 0.1 rad gives slice 0.
        if(circleNum > totalSlices / 2) {
            circleNum = totalSlices + 1 - circleNum + totalSlices / 2;
        }

        return circleNum - 1;
    }

    public void reinitCircle() {
        if(!enabled) {
            return;
        }

        if(tutorialMode) {
            return;
        }

        // Whole days since the last initialisation, by integer division of milliseconds by
        // 86,400,000; under 89 days a confirmation dialog is shown first, and cancelling it does
        // nothing.
        if(lastInitDate != null) {
            Date currentDate = new Date();
            long diffInDays = ((currentDate.getTime() - lastInitDate.getTime()) / (1000 * 60 * 60 * 24));

            if(diffInDays < 89) {
                String title = getString(R.string.warning);
                String text = getString(R.string.reinit_balance_warning);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                dialogBuilder.setTitle(title);
                dialogBuilder.setMessage(text);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        navigateToInitCircle();
                    }
                });
                dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                dialogBuilder.create().show();
            } else {
                navigateToInitCircle();
            }
        } else {
            // With no known last initialisation date there is nothing to warn about, so it
            // navigates at once.
            navigateToInitCircle();
        }
    }

    private void navigateToInitCircle() {
        Intent intent = new Intent(getActivity(), InitCircleActivity.class);
        // Flags the init screen as opened from the main screen.
        intent.putExtra("mainMode", true);

        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume so the circle and table show current data after returning from
        // task screens or re-initialisation.
        if(!isAdded()) {
            return;
        }

        try {
            this.reloadCircleDataFromAPI();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.enabled = touchEnabled;
    }

    public void setTutorialMode(boolean tutorialMode) {
        this.tutorialMode = tutorialMode;
    }

    /**
     * Returns 0 when exactly one slice holds the lowest value, 2 when all eight are equal, and 1
     * when several but not all tie, e.g. values with two 1.0 minimums give 1.
     */
    public int getRecommendationTutorialType() {
        ArrayList<Float> sortedValues = new ArrayList<>(this.values);

        Collections.sort(sortedValues);

        // Sorting ascending puts the smallest value first; equals compares the boxed Float values.
        Float minValue = sortedValues.get(0);
        int minValuesCount = 0;

        for(Float value : sortedValues) {
            if(value.equals(minValue)) {
                minValuesCount++;
            }
        }

        if(minValuesCount == 1) {
            return 0;
        } else if(minValuesCount == sortedValues.size()) {
            return 2;
        } else {
            return 1;
        }
    }

    public List<CategoryEnum> getRecommendationTutorialCategories() {
        int tutorialType = getRecommendationTutorialType();

        // When all values are equal there is no lowest category, so null is returned and
        // isCorrectTutorialSliceNum accepts any slice.
        if(tutorialType == 2) {
            return null;
        }

        ArrayList<Float> sortedValues = new ArrayList<>(this.values);

        Collections.sort(sortedValues);

        Float minValue = sortedValues.get(0);

        if(tutorialType == 0) {
            // With a single minimum, indexOf finds its slice number.
            CategoryEnum category = EnumUtils.parseCategoryFromSliceNum(this.values.indexOf(minValue));
            ArrayList<CategoryEnum> result = new ArrayList<>();
            result.add(category);

            return result;
        } else {
            int index = 0;

            ArrayList<CategoryEnum> result = new ArrayList<>();

            // With tied minimums every slice holding the minimum is collected, e.g. minimums at
            // indexes 1 and 4 give the categories for slices 1 and 4.
            for(Float value : this.values) {
                if(value.equals(minValue)) {
                    CategoryEnum category = EnumUtils.parseCategoryFromSliceNum(index);

                    result.add(category);
                }

                index++;
            }

            return result;
        }
    }

    /**
     * Outside tutorial mode, or when all values tie, any slice is accepted; otherwise only the
     * categories with the lowest value are.
     */
    private boolean isCorrectTutorialSliceNum(int sliceNum) {
        if(!tutorialMode) {
            return true;
        }

        List<CategoryEnum> categories = getRecommendationTutorialCategories();

        if(categories == null) {
            return true;
        }

        return categories.contains(EnumUtils.parseCategoryFromSliceNum(sliceNum));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The tutorial activity was started from this fragment, so its result arrives here and is
        // passed to the parent fragment, which handles that request code.
        if(requestCode == TasksContainerFragment.REQUEST_ADD_TASK_TUTORIAL) {
            getParentFragment().onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // table adapter delegate

    public void addTaskClicked(CategoryEnum category) {
        // Turns the category back into a slice number so the extra matches the one sent when a
        // slice is dragged.
        Intent intent = new Intent(getActivity(), TaskDetailsActivity.class);

        int sliceNum = EnumUtils.formatCategoryToSliceNum(category);

        intent.putExtra("catId", sliceNum);

        startActivity(intent);
    }

    public void categoryClicked(CategoryEnum category) {
        mCallback.onShowTasksForCategory(category);
    }

    public void outdatedClicked(CategoryEnum category) {
        mCallback.onShowOutdatedTasksForCategory(category);
    }

    public void headerClicked(int fieldNumber) {
        // Field numbers 0 to 3 pick value, planned, outdated or total ascending; any other number
        // falls back to value ascending.
        boolean simpleSort = SettingsUtils.getCircleSimpleSort(getActivity());

        CircleValuesSortEnum sort = CircleValuesSortEnum.ValueASC;

        if(fieldNumber == 0) {
            sort = CircleValuesSortEnum.ValueASC;
        }

        if(fieldNumber == 1) {
            sort = CircleValuesSortEnum.PlannedASC;
        }

        if(fieldNumber == 2) {
            sort = CircleValuesSortEnum.OutdatedASC;
        }

        if(fieldNumber == 3) {
            sort = CircleValuesSortEnum.TotalASC;
        }

        // In simple-sort mode, tapping the field that is already sorted ascending switches it to
        // descending; any other previous setting, including that field descending, gives
        // ascending. E.g. PlannedASC then field 1 gives PlannedDESC, and a further tap gives
        // PlannedASC.
        if(simpleSort) {
            CircleValuesSortEnum oldSort = SettingsUtils.getCircleValuesSortEnum(getActivity());

            switch(oldSort) {
                case ValueASC:
                    sort = (sort == CircleValuesSortEnum.ValueASC) ? CircleValuesSortEnum.ValueDESC : sort;

                    break;

                case PlannedASC:
                    sort = (sort == CircleValuesSortEnum.PlannedASC) ? CircleValuesSortEnum.PlannedDESC : sort;

                    break;

                case OutdatedASC:
                    sort = (sort == CircleValuesSortEnum.OutdatedASC) ? CircleValuesSortEnum.OutdatedDESC : sort;

                    break;

                case TotalASC:
                    sort = (sort == CircleValuesSortEnum.TotalASC) ? CircleValuesSortEnum.TotalDESC : sort;

                    break;
            }

            SettingsUtils.setCircleValuesSortEnum(getActivity(), sort);

            // The new setting is saved before re-sorting because getComparator reads it from
            // settings.
            updateTableData();

            String text = getString(R.string.circle_values_toast_text);

            String fieldText = getString(EnumUtils.getSortEnumFieldText(sort));

            // Fills the toast template's order and field placeholders with the chosen sort's
            // texts.
            text = text.replace("#SORT_ORDER#", getString(EnumUtils.getSortEnumOrderText(sort)).toLowerCase())
                    .replace("#SORT_FIELD#", fieldText);

            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
        } else {
            // Otherwise a dialog offers the sort; this fragment is its delegate, and onDismiss
            // re-sorts with whatever setting was saved.
            CircleSortDialog dialog = new CircleSortDialog(this, sort);

            dialog.show(getFragmentManager(), null);
        }
    }

    // delegate dialog dismiss

    public void onDismiss() {
        // Re-reads the saved sort setting through getComparator and re-sorts the table after the
        // sort dialog closes.
        updateTableData();
    }
}
