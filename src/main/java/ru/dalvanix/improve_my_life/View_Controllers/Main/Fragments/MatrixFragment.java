/*
 * Shows tasks in a two-by-two grid of importance (rows) and urgency (columns), with each cell a
 * list filled from Realm, and offers three ways to change them. A floating circle can be dragged
 * toward a quadrant; releasing it far enough away plays a circular reveal in that quadrant's
 * colour and then opens TaskDetailsActivity with urgency and importance extras. Tasks dropped onto
 * a list reach onDragComplete through MatrixDragListener, which saves the new quadrant locally and
 * to the API. A long press offers deletion, first on the server and then in Realm. Each resume
 * reloads from the API and then re-reads the four lists; the enabled flag gates taps and
 * gesture-driven navigation.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Fragments;

import android.animation.Animator;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.smartlook.sdk.smartlook.Smartlook;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import ru.dalvanix.improve_my_life.Classes.Enums.ImportanceEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;
import ru.dalvanix.improve_my_life.Classes.MatrixDragListener;
import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;
import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.DataHelper;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.Interfaces.DragCompletedDelegate;
import ru.dalvanix.improve_my_life.Interfaces.TaskDelegate;
import ru.dalvanix.improve_my_life.Interfaces.TasksContainerDelegate;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.TaskDetailsActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters.MatrixAdapter;

import timber.log.Timber;

public class MatrixFragment extends Fragment implements View.OnTouchListener, DragCompletedDelegate {

    /**
     * Receives header taps for a whole quadrant; it may be unset, so each header checks it for
     * null before calling.
     */
    public TasksContainerDelegate mCallback;

    /**
     * Set from the hosting activity's layout, not the fragment's own inflated view; its diagonal
     * sizes the full-screen reveal.
     */
    private View rootView;
    private View revealView;
    private View loadingView;

    /**
     * First digit is the row (1 Important, 2 NotImportant) and second is the column (1 Urgent, 2
     * NotUrgent), matching the queries in refreshTasksList.
     */
    private RecyclerView recyclerView11, recyclerView12, recyclerView21, recyclerView22;

    private View circleView;
    private View containerView11;
    private View containerView12;
    private View containerView21;
    private View containerView22;

    private View headerView11;
    private View headerView12;
    private View headerView21;
    private View headerView22;

    /**
     * One adapter per quadrant; each task delegate reads positions from its own adapter, so a
     * position always indexes that quadrant's list.
     */
    private MatrixAdapter matrixAdapter11, matrixAdapter12, matrixAdapter21, matrixAdapter22;

    /**
     * Set by a long press and read later by the delete dialog's confirm button, so it must be set
     * before showDeleteTaskDialog runs.
     */
    private TaskEntity selectedTaskEntity;

    /**
     * Offset between the circle's position and the raw finger position at ACTION_DOWN, added back
     * on each move so the circle keeps its grip point instead of jumping under the finger.
     */
    private Float xDelta = null;
    private Float yDelta = null;

    /**
     * Resting position of the circle, captured on the first ACTION_DOWN and cleared on ACTION_UP
     * so the next gesture reads it again; all drag distances are measured from here.
     */
    private Float xStart = null;
    private Float yStart = null;

    /**
     * Radius the circle must leave before a quadrant is chosen; it is a sixth of the screen width.
     */
    private float kMinDistance;

    /**
     * When false, taps on tasks and headers, long presses and gesture navigation do nothing; drops
     * onto lists are not checked.
     */
    private boolean enabled = true;

    public MatrixFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This local shadows the rootView field; the field holds the activity's view, while this
        // is the fragment's layout that gets returned.
        View rootView = inflater.inflate(R.layout.fragment_matrix, container, false);

        this.rootView = getActivity().findViewById(R.id.rootView);
        this.revealView = rootView.findViewById(R.id.revealView);
        this.loadingView = rootView.findViewById(R.id.loadingView);

        this.recyclerView11 = rootView.findViewById(R.id.recyclerView11);
        this.recyclerView12 = rootView.findViewById(R.id.recyclerView12);
        this.recyclerView21 = rootView.findViewById(R.id.recyclerView21);
        this.recyclerView22 = rootView.findViewById(R.id.recyclerView22);

        this.circleView = rootView.findViewById(R.id.circleView);

        this.containerView11 = rootView.findViewById(R.id.UrgentImportantView);
        this.containerView12 = rootView.findViewById(R.id.NotUrgentImportantView);
        this.containerView21 = rootView.findViewById(R.id.UrgentNotImportantView);
        this.containerView22 = rootView.findViewById(R.id.NotUrgentNotImportantView);

        this.headerView11 = rootView.findViewById(R.id.UrgentImportantHeaderView);
        this.headerView12 = rootView.findViewById(R.id.NotUrgentImportantHeaderView);
        this.headerView21 = rootView.findViewById(R.id.UrgentNotImportantHeaderView);
        this.headerView22 = rootView.findViewById(R.id.NotUrgentNotImportantHeaderView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reports the screen under the class's simple name, used both as screen name and class
        // override.
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        Smartlook.trackCustomEvent(this.getClass().getSimpleName(), new Bundle());
        // Order matters: setupRecyclerViews ends by filling the lists, which needs the views found
        // in onCreateView and the adapters it creates.
        setupControls();
        setupRecyclerViews();
    }

    private void setupControls() {

        this.circleView.setOnTouchListener(this);

        Point screenSize = UIUtils.getScreenSize(getActivity());
        // The int width is divided before widening to float, so a 1080 px screen gives 180 and a
        // 1085 px screen also gives 180.
        this.kMinDistance = screenSize.x / 6;

        // A header tap asks the callback to show the full task list for that quadrant's urgency
        // and importance.
        headerView11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback != null && enabled) {
                    mCallback.onShowTasksForUrgencyAndImportance(UrgencyEnum.Urgent, ImportanceEnum.Important);
                }
            }
        });

        headerView12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback != null && enabled) {
                    mCallback.onShowTasksForUrgencyAndImportance(UrgencyEnum.NotUrgent, ImportanceEnum.Important);
                }
            }
        });

        headerView21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback != null && enabled) {
                    mCallback.onShowTasksForUrgencyAndImportance(UrgencyEnum.Urgent, ImportanceEnum.NotImportant);
                }
            }
        });

        headerView22.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback != null && enabled) {
                    mCallback.onShowTasksForUrgencyAndImportance(UrgencyEnum.NotUrgent, ImportanceEnum.NotImportant);
                }
            }
        });

    }

    /**
     * Builds the four quadrant lists in the same way, differing only in adapter, list and
     * quadrant, then adds dividers and drop listeners and does the first fill from Realm.
     */
    private void setupRecyclerViews() {

        //Setup 11 view
        matrixAdapter11 = new MatrixAdapter(MatrixFragment.this.getActivity());
        recyclerView11.setAdapter(matrixAdapter11);
        matrixAdapter11.taskDelegate = new TaskDelegate() {
            @Override
            public void onTaskClicked(int position) {
                // A tap on a task opens its details only while the fragment is enabled.
                if (enabled) {
                    TaskEntity taskEntity = matrixAdapter11.getItemForPosition(position);
                    navigateToTaskDetails(taskEntity);
                }
            }

            @Override
            public void onCompleteClicked(int position) {

            }

            @Override
            public void onTaskLongClicked(int position) {
                if (enabled) {
                    // Remembers the pressed task before the dialog opens, because the dialog's
                    // confirm button reads the field rather than a parameter.
                    selectedTaskEntity = matrixAdapter11.getItemForPosition(position);
                    showDeleteTaskDialog();
                }
            }
        };
        // Fixed size tells RecyclerView that adapter changes do not resize the list itself.
        recyclerView11.setHasFixedSize(true);
        recyclerView11.setLayoutManager(new LinearLayoutManager(MatrixFragment.this.getActivity()));

        //Setup 12 view
        matrixAdapter12 = new MatrixAdapter(MatrixFragment.this.getActivity());
        recyclerView12.setAdapter(matrixAdapter12);
        matrixAdapter12.taskDelegate = new TaskDelegate() {
            @Override
            public void onTaskClicked(int position) {
                if (enabled) {
                    TaskEntity taskEntity = matrixAdapter12.getItemForPosition(position);
                    navigateToTaskDetails(taskEntity);
                }
            }

            @Override
            public void onCompleteClicked(int position) {

            }

            @Override
            public void onTaskLongClicked(int position) {
                if (enabled) {
                    selectedTaskEntity = matrixAdapter12.getItemForPosition(position);
                    showDeleteTaskDialog();
                }
            }
        };
        recyclerView12.setHasFixedSize(true);
        recyclerView12.setLayoutManager(new LinearLayoutManager(MatrixFragment.this.getActivity()));

        //Setup 21 view
        matrixAdapter21 = new MatrixAdapter(MatrixFragment.this.getActivity());
        recyclerView21.setAdapter(matrixAdapter21);
        matrixAdapter21.taskDelegate = new TaskDelegate() {
            @Override
            public void onTaskClicked(int position) {
                if (enabled) {
                    TaskEntity taskEntity = matrixAdapter21.getItemForPosition(position);
                    navigateToTaskDetails(taskEntity);
                }
            }

            @Override
            public void onCompleteClicked(int position) {

            }

            @Override
            public void onTaskLongClicked(int position) {
                if (enabled) {
                    selectedTaskEntity = matrixAdapter21.getItemForPosition(position);
                    showDeleteTaskDialog();
                }
            }
        };
        recyclerView21.setHasFixedSize(true);
        recyclerView21.setLayoutManager(new LinearLayoutManager(MatrixFragment.this.getActivity()));

        //Setup 22 view
        matrixAdapter22 = new MatrixAdapter(MatrixFragment.this.getActivity());
        recyclerView22.setAdapter(matrixAdapter22);
        matrixAdapter22.taskDelegate = new TaskDelegate() {
            @Override
            public void onTaskClicked(int position) {
                if (enabled) {
                    TaskEntity taskEntity = matrixAdapter22.getItemForPosition(position);
                    navigateToTaskDetails(taskEntity);
                }
            }

            @Override
            public void onCompleteClicked(int position) {

            }

            @Override
            public void onTaskLongClicked(int position) {
                if (enabled) {
                    selectedTaskEntity = matrixAdapter22.getItemForPosition(position);
                    showDeleteTaskDialog();
                }
            }
        };
        recyclerView22.setHasFixedSize(true);
        recyclerView22.setLayoutManager(new LinearLayoutManager(MatrixFragment.this.getActivity()));


        // One decoration instance is shared by all four lists.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(MatrixFragment.this.getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable((ContextCompat.getDrawable(getActivity(), R.drawable.list_divider)));
        recyclerView11.addItemDecoration(dividerItemDecoration);
        recyclerView12.addItemDecoration(dividerItemDecoration);
        recyclerView21.addItemDecoration(dividerItemDecoration);
        recyclerView22.addItemDecoration(dividerItemDecoration);

        //Accept tasks dropped into each quadrant
        recyclerView11.setOnDragListener(new MatrixDragListener(MatrixFragment.this.getActivity(), MatrixFragment.this));
        recyclerView12.setOnDragListener(new MatrixDragListener(MatrixFragment.this.getActivity(), MatrixFragment.this));
        recyclerView21.setOnDragListener(new MatrixDragListener(MatrixFragment.this.getActivity(), MatrixFragment.this));
        recyclerView22.setOnDragListener(new MatrixDragListener(MatrixFragment.this.getActivity(), MatrixFragment.this));

        // Gives the lists the locally stored tasks right away; onResume later replaces them after
        // an API reload.
        refreshTasksList();
    }

    /**
     * Passes only the task id; the details screen looks the task up from it.
     */
    private void navigateToTaskDetails(TaskEntity taskEntity) {
        Intent taskDetailsIntent = new Intent(MatrixFragment.this.getActivity(), TaskDetailsActivity.class);
        taskDetailsIntent.putExtra("taskId", taskEntity.getTaskId());
        startActivity(taskDetailsIntent);
    }

    /**
     * Runs the same query per quadrant: non-draft tasks whose stored importance and urgency
     * strings equal the enums' toString values, sorted by ORDER_ID ascending. Each result is
     * copied out of Realm into a plain list for the adapter. The null checks let this run before
     * the adapters exist, leaving those quadrants untouched.
     */
    private void refreshTasksList() {
        Realm realm = Realm.getDefaultInstance();

        if (matrixAdapter11 != null) {
            final String importance = ImportanceEnum.Important.toString();
            final String urgency = UrgencyEnum.Urgent.toString();
            RealmResults<TaskEntity> realmResults = realm.where(TaskEntity.class)
                    .equalTo(TaskEntity.IS_DRAFT, false)
                    .and().equalTo(TaskEntity.IMPORTANCE, importance)
                    .and().equalTo(TaskEntity.URGENCY, urgency)
                    .sort(TaskEntity.ORDER_ID)
                    .findAll();
            ArrayList<TaskEntity> tasksList = new ArrayList<>();
            for (TaskEntity item : realmResults) {
                tasksList.add(realm.copyFromRealm(item));
            }
            // The adapter receives a fresh ArrayList, separate from the loop's list.
            matrixAdapter11.setTasksList(new ArrayList<>(tasksList));
        }

        if (matrixAdapter12 != null) {
            final String importance = ImportanceEnum.Important.toString();
            final String urgency = UrgencyEnum.NotUrgent.toString();
            RealmResults<TaskEntity> result12 = realm.where(TaskEntity.class)
                    .equalTo(TaskEntity.IS_DRAFT, false)
                    .and().equalTo(TaskEntity.IMPORTANCE, importance)
                    .and().equalTo(TaskEntity.URGENCY, urgency)
                    .sort(TaskEntity.ORDER_ID)
                    .findAll();
            ArrayList<TaskEntity> tasksList = new ArrayList<>();
            for (TaskEntity item : result12) {
                tasksList.add(realm.copyFromRealm(item));
            }
            matrixAdapter12.setTasksList(new ArrayList<>(tasksList));
        }

        if (matrixAdapter21 != null) {
            final String importance = ImportanceEnum.NotImportant.toString();
            final String urgency = UrgencyEnum.Urgent.toString();
            RealmResults<TaskEntity> result21 = realm.where(TaskEntity.class)
                    .equalTo(TaskEntity.IS_DRAFT, false)
                    .and().equalTo(TaskEntity.IMPORTANCE, importance)
                    .and().equalTo(TaskEntity.URGENCY, urgency)
                    .sort(TaskEntity.ORDER_ID)
                    .findAll();
            ArrayList<TaskEntity> tasksList = new ArrayList<>();
            for (TaskEntity item : result21) {
                tasksList.add(realm.copyFromRealm(item));
            }
            matrixAdapter21.setTasksList(new ArrayList<>(tasksList));
        }

        if (matrixAdapter22 != null) {
            final String importance = ImportanceEnum.NotImportant.toString();
            final String urgency = UrgencyEnum.NotUrgent.toString();
            RealmResults<TaskEntity> result22 = realm.where(TaskEntity.class)
                    .equalTo(TaskEntity.IS_DRAFT, false)
                    .and().equalTo(TaskEntity.IMPORTANCE, importance)
                    .and().equalTo(TaskEntity.URGENCY, urgency)
                    .sort(TaskEntity.ORDER_ID)
                    .findAll();
            ArrayList<TaskEntity> tasksList = new ArrayList<>();
            for (TaskEntity item : result22) {
                tasksList.add(realm.copyFromRealm(item));
            }
            matrixAdapter22.setTasksList(new ArrayList<>(tasksList));
        }

        // The adapters hold copies only, so the instance can be closed.
        realm.close();
    }

    /**
     * Drives the floating circle as a three-step gesture: down records the start and grip offset,
     * move drags the circle and highlights the target quadrant, and up snaps it back and either
     * opens task creation or, on a quick tap, the details screen.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps scrolling parents from taking over the gesture once the circle is touched.
                view.getParent().requestDisallowInterceptTouchEvent(true);

                // Only set when null, so the start stays the resting spot even if a later down
                // arrives before an up has cleared it.
                if (this.xStart == null) {
                    this.xStart = view.getX();
                }
                if (this.yStart == null) {
                    this.yStart = view.getY();
                }

                // Example: circle at x 500 and finger at raw x 530 gives xDelta -30, so a move to
                // raw x 630 places the circle at 600.
                this.xDelta = view.getX() - event.getRawX();
                this.yDelta = view.getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:

                float x = event.getRawX() + this.xDelta;
                float y = event.getRawY() + this.yDelta;

                // A zero duration moves the circle at once on every move event.
                view.animate()
                        .x(x)
                        .y(y)
                        .setDuration(0)
                        .start();

                // Quadrant choice: within kMinDistance all four cells stay opaque; otherwise up
                // (negative Y) means the top row and left (negative X) means the left column, and
                // zero counts as right or down. Example with kMinDistance 180: translation (-150,
                // -120) gives distance about 192, so cell 11 stays opaque and the rest dim to
                // half.
                float translationX = x - this.xStart;
                float translationY = y - this.yStart;
                double dragDistance = Math.sqrt(Math.pow(translationX,2.0)+Math.pow(translationY,2));
                if (dragDistance <= kMinDistance){
                    containerView11.setAlpha(1.0f);
                    containerView12.setAlpha(1.0f);
                    containerView21.setAlpha(1.0f);
                    containerView22.setAlpha(1.0f);
                } else if(translationY < 0.0f){
                    if (translationX < 0.0f) {
                        containerView11.setAlpha(1.0f);
                        containerView12.setAlpha(0.5f);
                        containerView21.setAlpha(0.5f);
                        containerView22.setAlpha(0.5f);
                    } else {
                        containerView11.setAlpha(0.5f);
                        containerView12.setAlpha(1.0f);
                        containerView21.setAlpha(0.5f);
                        containerView22.setAlpha(0.5f);
                    }
                } else {
                    if (translationX < 0.0f) {
                        containerView11.setAlpha(0.5f);
                        containerView12.setAlpha(0.5f);
                        containerView21.setAlpha(1.0f);
                        containerView22.setAlpha(0.5f);
                    } else {
                        containerView11.setAlpha(0.5f);
                        containerView12.setAlpha(0.5f);
                        containerView21.setAlpha(0.5f);
                        containerView22.setAlpha(1.0f);
                    }
                }

                break;
            // Uses the same up-left split as the move highlighting, where up gives Important and
            // left gives Urgent, so the released quadrant is the one that was highlighted.
            case MotionEvent.ACTION_UP:
                float xMove = event.getRawX() + this.xDelta;
                float yMove = event.getRawY() + this.yDelta;

                // The circle is put back at its resting spot before the result is handled, so it
                // is home whatever follows.
                view.animate()
                        .x(this.xStart)
                        .y(this.yStart)
                        .setDuration(0)
                        .start();

                float resultX = xMove - this.xStart;
                float resultY = yMove - this.yStart;
                double distance = Math.sqrt(Math.pow(resultX,2.0)+Math.pow(resultY,2));

                boolean canProceed = false;

                UrgencyEnum selUrgency = null;
                ImportanceEnum selImportance = null;

                if (distance > kMinDistance) {
                    canProceed = true;

                    if (resultY < 0.0f) {
                        selImportance = ImportanceEnum.Important;
                        selUrgency = resultX < 0.0f ? UrgencyEnum.Urgent : UrgencyEnum.NotUrgent;
                    } else {
                        selImportance = ImportanceEnum.NotImportant;
                        selUrgency = resultX < 0.0f ? UrgencyEnum.Urgent : UrgencyEnum.NotUrgent;
                    }
                } else {
                    // A release inside the threshold counts as a tap when the press lasted under
                    // 200 ms; it opens the details screen with no extras and returns before the
                    // reset below.
                    long delta = event.getEventTime() - event.getDownTime();
                    if (delta < 200 && enabled){
                        Intent taskDetailsIntent = new Intent(MatrixFragment.this.getActivity(), TaskDetailsActivity.class);
                        startActivity(taskDetailsIntent);
                        return true;
                    }
                }

                if (canProceed && enabled) {
                    // Passes the circle's released top-left position; enterCircularReveal adds
                    // half the circle's size to centre the reveal on it.
                    enterCircularReveal((int)xMove, (int)yMove, selUrgency, selImportance);
                }

                containerView11.setAlpha(1.0f);
                containerView12.setAlpha(1.0f);
                containerView21.setAlpha(1.0f);
                containerView22.setAlpha(1.0f);

                // Clearing the start makes the next ACTION_DOWN read the resting position again.
                xStart = null;
                yStart = null;
                break;
            default:
                // Other actions, such as cancel, are reported as not handled.
                return false;
        }
        return true;
    }

    /**
     * Adds the urgency and importance extras only when non-null; on API 21 and above the screen
     * opens with a scene transition.
     */
    private void navigateToAddTask(UrgencyEnum urgency, ImportanceEnum importance) {
        Intent addTaskIntent = new Intent(getActivity(), TaskDetailsActivity.class);
        if (urgency != null) {
            addTaskIntent.putExtra("urgency", urgency.toString());
        }
        if (importance != null) {
            addTaskIntent.putExtra("importance", importance.toString());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation(getActivity());
            startActivity(addTaskIntent, activityOptions.toBundle());
        } else {
            startActivity(addTaskIntent);
        }
    }

    /**
     * Fills the screen with the quadrant's colour by growing a circle from the release point, then
     * opens task creation. The radius runs from 28 dp to the root view's diagonal, so a 1080 by
     * 1920 root gives about 2202 px and covers the screen from any start point. Below API 21 there
     * is no reveal and navigation happens at once.
     */
    private void enterCircularReveal(int x, int y, UrgencyEnum urgencyEnum, ImportanceEnum importanceEnum) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The circle is hidden while the reveal plays and is shown again only in the delayed
            // runnable after navigation.
            circleView.setVisibility(View.GONE);
            int colorMatrix = UIUtils.getMatrixColor(urgencyEnum, importanceEnum);
            int backgroundColor = ContextCompat.getColor(getActivity(), colorMatrix);
            revealView.setBackgroundColor(backgroundColor);

            int finalRadius = (int) Math.hypot(rootView.getWidth(), rootView.getHeight());

            final int startRadius = UIUtils.getPixelsInDp(getActivity(), 28);

            revealView.setVisibility(View.VISIBLE);

            // The centre is the circle's top-left plus half its width and height, so the reveal
            // starts from the circle's middle.
            Animator anim = ViewAnimationUtils.createCircularReveal(revealView, x + circleView.getWidth() / 2, y + circleView.getHeight() / 2,
                    startRadius, finalRadius);
            anim.setDuration(500);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Navigation waits for the animation to end, so the new screen opens over a
                    // fully coloured view.
                    navigateToAddTask(urgencyEnum, importanceEnum);

                    // The no-argument Handler uses the current thread's looper, and the delayed
                    // reset restores the reveal view and circle so they are back to normal on
                    // return.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            revealView.setVisibility(View.GONE);
                            circleView.setVisibility(View.VISIBLE);
                        }
                    }, 500);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            anim.start();
        } else {
            navigateToAddTask(urgencyEnum, importanceEnum);
        }
    }

    /**
     * Shows the loading view and hides the circle while the request runs, so no new gesture can
     * start. The callback is ignored once the fragment is detached; otherwise it restores the
     * views and, only on success, re-reads the lists from Realm, leaving the old lists on failure.
     */
    private void reloadTasksListFromAPI() {
        loadingView.setVisibility(View.VISIBLE);
        circleView.setVisibility(View.GONE);

        APILoaderHelper.loadTasks(getActivity(), new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer result, boolean success) {
                if (!isAdded()) return;
                loadingView.setVisibility(View.GONE);
                circleView.setVisibility(View.VISIBLE);
                if(success) {
                    refreshTasksList();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume, including a return from the details screen, starts a new API reload; any
        // exception from starting it is printed and the fragment carries on.
        if (!isAdded()) return;

        try{
            reloadTasksListFromAPI();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The confirm button deletes whatever selectedTaskEntity holds when it is pressed; the cancel
     * button has no listener and only dismisses the dialog.
     */
    private void showDeleteTaskDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        alertDialogBuilder.setTitle(R.string.warning);
        alertDialogBuilder.setMessage(R.string.confirm_delete_task);

        alertDialogBuilder.setPositiveButton(R.string.Confirm_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteTaskFromAPI(selectedTaskEntity);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.Cancel, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Deletes on the server first and removes the local record only after success; on failure an
     * alert is shown and the local task stays.
     */
    private void deleteTaskFromAPI(TaskEntity taskEntity) {
        ArrayList<String> array = new ArrayList<String>();
        array.add(taskEntity.getTaskId());

        loadingView.setVisibility(View.VISIBLE);
        APILoaderHelper.deleteTask(getActivity(), array, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer result, boolean success) {
                if (!isAdded()) return;
                loadingView.setVisibility(View.GONE);

                if (!success) {
                    UIUtils.showAlertDialog(getActivity(), getString(R.string.warning), getString(R.string.error_task_delete));
                } else {
                    deleteTaskFromDB(taskEntity);
                }
            }
        });
    }

    /**
     * Removes the task inside a Realm transaction. On any exception the transaction is cancelled,
     * the instance closed and an alert shown, with no reload; on success it commits, closes and
     * reloads from the API.
     */
    private void deleteTaskFromDB(TaskEntity taskEntity) {
        Realm realmDB = Realm.getDefaultInstance();
        realmDB.beginTransaction();
        try {
            // The adapters hold detached copies, so the stored task is found by its id.
            realmDB.where(TaskEntity.class).equalTo(TaskEntity.TASK_ID, taskEntity.getTaskId()).findFirst().deleteFromRealm();
        } catch (Exception e) {
            e.printStackTrace();
            realmDB.cancelTransaction();
            realmDB.close();
            UIUtils.showAlertDialog(getActivity(), getString(R.string.warning), getString(R.string.error_task_delete_database));
            return;
        }
        realmDB.commitTransaction();
        realmDB.close();

        reloadTasksListFromAPI();
    }

    /**
     * Lets the host switch off taps, long presses, header taps and gesture navigation.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Called when a task is dropped on a quadrant list: the list's view id chooses the new
     * importance and urgency, which are written in a Realm transaction and then sent to the API.
     * If the id matches no list, both stay Any and there is no target list. After the API reply
     * the lists always reload; success adds a ripple on the target list and a toast.
     */
    @Override
    public void onDragComplete(int position, final int viewId, String taskId, final float xPos, final float yPos) {

        TaskEntity taskEntity = DataHelper.getTaskEntityById(taskId);

        RecyclerView targetRecyclerView = null;

        ImportanceEnum importance = ImportanceEnum.Any;
        UrgencyEnum urgency = UrgencyEnum.Any;
        if (viewId == R.id.recyclerView11) {
            importance = ImportanceEnum.Important;
            urgency = UrgencyEnum.Urgent;
            targetRecyclerView = recyclerView11;
        }
        if (viewId == R.id.recyclerView12) {
            importance = ImportanceEnum.Important;
            urgency = UrgencyEnum.NotUrgent;
            targetRecyclerView = recyclerView12;
        }
        if (viewId == R.id.recyclerView21) {
            importance = ImportanceEnum.NotImportant;
            urgency = UrgencyEnum.Urgent;
            targetRecyclerView = recyclerView21;
        }
        if (viewId == R.id.recyclerView22) {
            importance = ImportanceEnum.NotImportant;
            urgency = UrgencyEnum.NotUrgent;
            targetRecyclerView = recyclerView22;
        }

        // Final copies let the anonymous handler below capture these values.
        final ImportanceEnum finalImportance = importance;
        final UrgencyEnum finalUrgency = urgency;
        final RecyclerView finalRecyclerView = targetRecyclerView;

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        taskEntity.setImportance(finalImportance);
        taskEntity.setUrgency(finalUrgency);
        // Importance and urgency are set between begin and commit, so the change is one write
        // transaction.
        realm.commitTransaction();
        realm.close();

        Timber.v("saveTaskEntityToAPI");

        saveTaskEntityToAPI(taskEntity, new CompletedHandler() {
            @Override
            public void completed(boolean success) {

                // Reloads on both success and failure, so the lists reflect what the API and Realm
                // hold after the attempt.
                reloadTasksListFromAPI();

                if (success) {
                    //Animate drop
                    animateDragEffect(finalRecyclerView, (int)xPos, (int)yPos);

                    //Show toast
                    String urgencyString = EnumUtils.formatUrgencyString(getActivity(), finalUrgency);
                    String importanceString = EnumUtils.formatImportanceString(getActivity(), finalImportance);
                    // Builds text such as the formatted urgency, the word for "and" and the
                    // formatted importance, which then replaces the #TYPE# marker in the toast
                    // template.
                    String tasksTypeString = String.format("%s %s %s", urgencyString, getString(R.string.and), importanceString);
                    String toastText = getString(R.string.matrix_dragndrop_toast).replace("#TYPE#", tasksTypeString);
                    Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG).show();
                } else {
                    UIUtils.showAlertDialog(getActivity(), getString(R.string.warning), getString(R.string.error_generic_save));
                }
            }
        });
    }

    /**
     * Sends the single task as a one-item model list; when the fragment is detached or has no
     * activity on reply, the handler is never called.
     */
    private void saveTaskEntityToAPI(TaskEntity task, final CompletedHandler completedHandler) {

        List<TaskModel> tasks = new ArrayList<TaskModel>();
        tasks.add(task.formatModel());

        APILoaderHelper.updateTasks(getActivity(), tasks, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer result, boolean success) {

                if (!isAdded() || getActivity() == null) return;

                if (completedHandler != null) {
                    completedHandler.completed(success);
                }
            }
        });
    }

    /**
     * Plays a reveal on the target list from the drop point, using the larger of its width and
     * height as the end radius, so a 500 by 800 list grows to 800; its background turns white when
     * the animation starts.
     */
    private void animateDragEffect(final RecyclerView recyclerView, int xPos, int yPos) {
        float radius = Math.max(recyclerView.getWidth(), recyclerView.getHeight());
        Animator animator = ViewAnimationUtils.createCircularReveal(recyclerView, xPos, yPos, 0.0f, radius);

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                recyclerView.setBackgroundColor(Color.WHITE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animator.start();
    }

    /**
     * Reduces the API callback to a success flag for callers inside this fragment.
     */
    private interface CompletedHandler {
        void completed(boolean success);
    }
}
