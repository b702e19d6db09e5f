/*
 * Drives a fixed twelve-row RecyclerView form for creating or editing one task, and keeps every
 * edited value in the adapter's own fields rather than in the views. The constructor either loads
 * those fields from the stored task through DataHelper or applies the preset category, urgency and
 * importance. Inner view holders write user input straight back into those fields through
 * watchers, listeners, popups and date or time dialogs. After each selection that affects
 * validity, draftMode is recomputed and a buttons-row refresh is posted. The host receives button
 * clicks through TaskDetailsDelegate, then validates and collects the result through the public
 * methods at the end.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.android.material.textfield.TextInputLayout;
import com.xw.repo.BubbleSeekBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.dalvanix.improve_my_life.Classes.Dialogs.DatePickerFragment;
import ru.dalvanix.improve_my_life.Classes.Dialogs.NeedSubscriptionDialog;
import ru.dalvanix.improve_my_life.Classes.Dialogs.PeriodicDialog;
import ru.dalvanix.improve_my_life.Classes.Dialogs.TimePickerFragment;
import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.ImportanceEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.NeedSubscriptionEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.PeriodicTypeEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.TaskWeightEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;
import ru.dalvanix.improve_my_life.Classes.Model.ChecklistElementModel;
import ru.dalvanix.improve_my_life.Classes.Model.PeriodicInfoModel;
import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;
import ru.dalvanix.improve_my_life.Classes.SwipeToDeleteCallback;
import ru.dalvanix.improve_my_life.Database.ChecklistElementEntity;
import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Helpers.DataHelper;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.Interfaces.PeriodicDialogDelegate;
import ru.dalvanix.improve_my_life.Interfaces.TaskDetailsDelegate;
import ru.dalvanix.improve_my_life.R;

import timber.log.Timber;

/**
 * The inner, non-static view holders read and write this adapter's private fields directly, so
 * each row's state lives here and survives view recycling, while a holder only mirrors it. Row
 * positions are hard-coded in several methods and must change together: 0 title, 1 key task, 2 and
 * 10 checklist or empty, 3 category, 4 urgency, 5 importance, 6 periodic, 7 notification, 8 date,
 * 9 note, 11 buttons.
 */
public class TaskDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //region Variables

    // Cell types
    final int TASK_TITLE_CELL_TYPE = R.layout.taskdetails_title_cell;
    /**
     * Each view type is the layout resource id itself, so onCreateViewHolder can inflate the very
     * value it switches on. The ids are distinct resources, which keeps the view types distinct.
     */
    final int TASK_KEY_CELL_TYPE = R.layout.taskdetails_key_cell;
    final int TASK_CHECKLIST_CELL_TYPE = R.layout.taskdetails_checklist_cell;
    final int TASK_COMBOBOX_CELL_TYPE = R.layout.taskdetails_combobox_cell;
    final int TASK_PERIODIC_CELL_TYPE = R.layout.taskdetails_periodic_cell;
    final int TASK_NOTES_CELL_TYPE = R.layout.taskdetails_note_cell;
    final int TASK_BUTTONS_CELL_TYPE = R.layout.taskdetails_buttons_cell;
    /**
     * Placeholder row that fills whichever of positions 2 and 10 the checklist does not use, so
     * the row count stays at 12 in both arrangements.
     */
    final int TASK_EMPTY_CELL_TYPE = R.layout.taskdetails_empty_cell;

    // Data from adapter
    public boolean draftMode;
    /**
     * Cast to Activity wherever the keyboard is hidden, so it must be an Activity instance or
     * those calls throw ClassCastException.
     */
    private Context context;
    /**
     * Supplies the support fragment manager for the picker, periodic and subscription dialogs, and
     * is passed to the subscription check.
     */
    private AppCompatActivity activity;
    /**
     * Receives the save, cancel and key-hint clicks. This adapter does no saving itself.
     */
    private TaskDetailsDelegate delegate;
    /**
     * The outer list hosting these rows, used only to post deferred notifyItemChanged calls.
     * Inside the checklist holder, a field with the same name refers to the nested checklist list
     * instead.
     */
    private RecyclerView recyclerView;

    // Task entity and draft datasource props
    private String taskId;
    /**
     * Read by getItemViewType on every call. True puts the checklist at position 10 and the empty
     * placeholder at 2, and false does the reverse. Nothing in this class changes it after
     * construction.
     */
    private boolean isChecklistAtBottom = false;
    /**
     * Created only when the checklist row's holder is built, so it stays null until that row is
     * first laid out. formatTaskModelFromFields and saveDataAndRemoveFocus check for null.
     */
    private ChecklistAdapter checklistAdapter;
    /**
     * Starts empty, so a new task reads as untitled in isDataEmpty, canSaveAsDraft and
     * isDataValid.
     */
    private String taskTitle = "";
    private boolean isCompleted = false;
    private boolean isKeyTask = false;
    /**
     * Default weight before the user moves the seekbar. It is encoded through
     * EnumUtils.formatTaskWeightInteger both for the seekbar position and for the saved model.
     */
    private TaskWeightEnum keyTaskWeightEnum = TaskWeightEnum.Medium;
    /**
     * Null means not chosen yet, for this field and the next three. isDataValid rejects a null
     * category, urgency or importance, while a null periodic type counts the same as
     * PeriodicTypeEnum.None everywhere it is checked.
     */
    private CategoryEnum categoryEnum = null;
    private UrgencyEnum urgencyEnum = null;
    private ImportanceEnum importanceEnum = null;
    private PeriodicTypeEnum periodicTypeEnum = null;
    /**
     * Repeat interval count. formatPeriodicLabel shows the count only when it is above 1, and each
     * preset repeat option resets it to 1.
     */
    private Integer periodicCount = 0;
    /**
     * One flag per weekday, indexed as day-of-week minus 1, as the weekly option shows. Only the
     * weekly type reads it, and every other preset option replaces it with an all-false array.
     */
    private boolean[] periodicWeekDays = new boolean[7];
    /**
     * Null means no notification. When isPeriodicNotify is true, only its time of day is shown, as
     * a repeating reminder.
     */
    private Date notifyDate = null;
    /**
     * Null means no date. Validation allows that only when a repeat type other than None is set.
     */
    private Date taskDate = null;
    /**
     * Note text, rewritten on every edit by the note holder's watcher.
     */
    private String taskNote = "";
    private boolean isPeriodicNotify;

    /**
     * Stays false until isDataValid(true) runs. After that, empty required fields render as red
     * error text, and nothing in this class sets it back to false.
     */
    private boolean showErrors;
    /**
     * Defaults to the moment of construction. It is shown in the periodic subtitle for non-weekly
     * repeats and sent with the periodic info.
     */
    private Date periodicStartDate = new Date();
    /**
     * Handed to the checklist adapter when the checklist holder is built. When editing,
     * fillFieldsFromTaskEntity fills it from the stored elements first.
     */
    private List<ChecklistElementModel> checklistItems = new ArrayList<>();

    //endregion

    //region Init

    public TaskDetailsAdapter(
            Context context, AppCompatActivity activity,
            TaskDetailsDelegate delegate, RecyclerView recyclerView, String taskId,
            CategoryEnum taskCategory, UrgencyEnum taskUrgency, ImportanceEnum taskImportance,
            boolean isChecklistAtBottom
    ) {
        // References are stored before loading, because fillFieldsFromTaskEntity reads taskId and
        // context.
        this.context = context;
        this.activity = activity;
        this.delegate = delegate;
        this.recyclerView = recyclerView;
        this.taskId = taskId;
        this.isChecklistAtBottom = isChecklistAtBottom;

        // A non-null taskId means editing a stored task, so all fields come from the database and
        // the three preset enums are ignored. Otherwise only the non-null presets are applied, and
        // everything else keeps its default.
        if (taskId != null) {
            // Show task from DB
            fillFieldsFromTaskEntity();
        } else {
            // Show task with specific preselected fields
            if (taskCategory != null) this.categoryEnum = taskCategory;
            if (taskUrgency != null) this.urgencyEnum = taskUrgency;
            if (taskImportance != null) this.importanceEnum = taskImportance;
        }
    }

    //endregion

    //region Adapter

    @Override
    public int getItemViewType(int position) {

        // Check for checklist position at the bottom
        if (position == 2) return isChecklistAtBottom ? TASK_EMPTY_CELL_TYPE : TASK_CHECKLIST_CELL_TYPE;
        // Positions 2 and 10 swap roles with isChecklistAtBottom. For example, with it true,
        // position 2 returns the empty type and 10 the checklist type, so exactly one checklist
        // row exists either way.
        if (position == 10) return isChecklistAtBottom ? TASK_CHECKLIST_CELL_TYPE : TASK_EMPTY_CELL_TYPE;

        // Standard layout
        switch (position) {
            // Positions 3, 4, 5, 7 and 8 share the combobox layout. onBindViewHolder turns the
            // position into a menu type by subtracting 3, which leaves 6 for the periodic cell.
            case 0:
                return TASK_TITLE_CELL_TYPE;
            case 1:
                return TASK_KEY_CELL_TYPE;
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                return TASK_COMBOBOX_CELL_TYPE;
            case 6:
                return TASK_PERIODIC_CELL_TYPE;
            case 9:
                return TASK_NOTES_CELL_TYPE;
            case 11:
                return TASK_BUTTONS_CELL_TYPE;
            // Positions outside 0 to 11 match no case, and getItemCount keeps RecyclerView within
            // that range.
            default:
                return -1;
        }
    }

    @Override
    public int getItemCount() {
        // Fixed row count matching the twelve positions handled in getItemViewType. The form has
        // no dynamic rows, because the checklist's own items live in a nested list.
        return 12;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The view type equals the layout id, so each branch inflates that same layout.
        // attachToRoot is false because RecyclerView adds the row view itself.
        switch (viewType) {
            case TASK_COMBOBOX_CELL_TYPE:
                View view1 = LayoutInflater.from(context).inflate(TASK_COMBOBOX_CELL_TYPE, parent, false);
                return new TaskDetailsComboboxCellViewHolder(view1);
            case TASK_TITLE_CELL_TYPE:
                View view2 = LayoutInflater.from(context).inflate(TASK_TITLE_CELL_TYPE, parent, false);
                return new TaskDetailsTitleCellViewHolder(view2);
            case TASK_PERIODIC_CELL_TYPE:
                View view3 = LayoutInflater.from(context).inflate(TASK_PERIODIC_CELL_TYPE, parent, false);
                return new TaskDetailsPeriodicCellViewHolder(view3);
            case TASK_NOTES_CELL_TYPE:
                View view4 = LayoutInflater.from(context).inflate(TASK_NOTES_CELL_TYPE, parent, false);
                return new TaskDetailsNoteCellViewHolder(view4);
            case TASK_KEY_CELL_TYPE:
                View view5 = LayoutInflater.from(context).inflate(TASK_KEY_CELL_TYPE, parent, false);
                return new TaskDetailsKeyCellViewHolder(view5);
            case TASK_CHECKLIST_CELL_TYPE:
                View view6 = LayoutInflater.from(context).inflate(TASK_CHECKLIST_CELL_TYPE, parent, false);
                return new TaskDetailsChecklistCellViewHolder(view6);
            case TASK_BUTTONS_CELL_TYPE:
                View view7 = LayoutInflater.from(context).inflate(TASK_BUTTONS_CELL_TYPE, parent, false);
                return new TaskDetailsButtonsCellViewHolder(view7);
            case TASK_EMPTY_CELL_TYPE: {
                View view8 = LayoutInflater.from(context).inflate(TASK_EMPTY_CELL_TYPE, parent, false);
                return new TaskDetailsEmptyCellViewHodler(view8);
            }
            default:
                return null;
        }
    }

    /**
     * Dispatches on the holder class rather than the position. The exception is the combobox cell,
     * which needs position minus 3 to know its field: 3 category, 4 urgency, 5 importance, 7
     * notification, 8 date.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof TaskDetailsTitleCellViewHolder)
            configureTitleCell((TaskDetailsTitleCellViewHolder) holder);
        if (holder instanceof TaskDetailsKeyCellViewHolder)
            configureKeytaskCell((TaskDetailsKeyCellViewHolder) holder);
        // Nothing to rebind here, because the checklist holder builds its nested adapter from
        // checklistItems once, in its constructor.
        if (holder instanceof TaskDetailsChecklistCellViewHolder) {
        }
        if (holder instanceof TaskDetailsComboboxCellViewHolder)
            configureComboboxCell((TaskDetailsComboboxCellViewHolder) holder, position - 3);
        if (holder instanceof TaskDetailsPeriodicCellViewHolder)
            configurePeriodicCell((TaskDetailsPeriodicCellViewHolder) holder);
        if (holder instanceof TaskDetailsNoteCellViewHolder)
            configureNotesCell((TaskDetailsNoteCellViewHolder) holder);
        if (holder instanceof TaskDetailsButtonsCellViewHolder)
            configureButtonsCell((TaskDetailsButtonsCellViewHolder) holder);
    }

    //endregion

    //region Configure cells

    private void configureTitleCell(TaskDetailsTitleCellViewHolder holder) {

        // Remove text change listener
        holder.editText.removeTextChangedListener(holder.onTextChangedListener);
        // Set wrapped property data
        holder.editText.setText(taskTitle);
        // Set text change listener to update data
        holder.editText.addTextChangedListener(holder.onTextChangedListener);
        // Setup checkbox
        holder.checkBox.setChecked(isCompleted);
        // Setup error
        if (showErrors && TextUtils.isEmpty(taskTitle))
            holder.editText.setError(context.getString(R.string.need_title));
        else
            holder.editText.setError(null);
    }

    /**
     * The checked listener is detached while the stored value is set, so rebinding does not run
     * its keyboard hiding, focus request and subscription check. It is attached again afterwards.
     */
    private void configureKeytaskCell(TaskDetailsKeyCellViewHolder holder) {

        // Remove listener and set to checkbox
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(isKeyTask);
        holder.checkBox.setOnCheckedChangeListener(holder.onCheckedChangeListener);
        //Format weight view
        int weightLevel = EnumUtils.formatTaskWeightInteger(keyTaskWeightEnum);
        // Moves the seekbar to the integer that EnumUtils gives for the stored weight. The seekbar
        // listener maps positions 0 to 4 back to the enum.
        holder.weightSeekbar.setProgress(weightLevel);
        // The weight controls show only for a key task.
        holder.weightGroup.setVisibility(isKeyTask ? View.VISIBLE : View.GONE);
    }

    /**
     * menuType is position minus 3. Holders of this type are recycled among positions 3, 4, 5, 7
     * and 8, so every bind replaces the click listener and reformats the icon and label for the
     * field now shown.
     */
    private void configureComboboxCell(TaskDetailsComboboxCellViewHolder viewHolder, int menuType) {

        // Gaining focus counts as a click, so moving focus onto the row opens its popup just as
        // tapping does.
        viewHolder.rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) v.performClick();
            }
        });

        // There is no case 3, because position 6 is the periodic cell rather than a combobox.
        switch (menuType) {
            case 0:
                viewHolder.formatCategoryLabel();
                viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.showCategoryPopupMenu();
                    }
                });
                break;
            case 1:
                viewHolder.formatUrgencyLabel();
                viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.showUrgencyPopupMenu();
                    }
                });
                break;
            case 2:
                viewHolder.formatImportanceLabel();
                viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.showImportancePopupMenu();
                    }
                });
                break;
            case 4:
                viewHolder.formatNotifyLabel();
                viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // With a repeat type set, the notification offers a repeating daily time.
                        // Otherwise it offers only one-off choices.
                        if (periodicTypeEnum != null && periodicTypeEnum != PeriodicTypeEnum.None)
                            viewHolder.showNotifyPeriodicPopupMenu();
                        else
                            viewHolder.showNotifyPopupMenu();
                    }
                });
                break;
            case 5:
                viewHolder.formatDateLabel();
                viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.showDatePopupMenu();
                    }
                });
                break;
        }
    }

    /**
     * Uses the same focus-as-click handling as the combobox rows, then refreshes the label,
     * subtitle and click listener from the periodic fields.
     */
    private void configurePeriodicCell(TaskDetailsPeriodicCellViewHolder viewHolder) {

        viewHolder.rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) v.performClick();
            }
        });

        viewHolder.formatPeriodicLabel();
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.showPeriodicPopupMenu();
            }
        });
    }

    private void configureNotesCell(TaskDetailsNoteCellViewHolder holder) {

        // The note watcher stays attached, so this setText also passes through it and stores the
        // same text back into taskNote.
        holder.editText.setText(taskNote);
    }

    /**
     * The save button's caption follows draftMode, which is recomputed after validity-affecting
     * selections and refreshed through refreshButtonsCell.
     */
    private void configureButtonsCell(TaskDetailsButtonsCellViewHolder holder) {
        if (draftMode)
            holder.saveButton.setText(R.string.draft_save);
        else
            holder.saveButton.setText(R.string.save);
    }

    //endregion

    //region View Holders

    public class TaskDetailsTitleCellViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.editText)
        public AppCompatEditText editText;
        @BindView(R.id.inputLayout)
        public TextInputLayout inputLayout;
        @BindView(R.id.checkBox)
        public CheckBox checkBox;

        /**
         * Kept in a field so configureTitleCell can remove it before setText and add it again
         * afterwards. TextView keeps duplicate watchers, so adding without removing would stack
         * one more copy on every rebind. It is not attached in the constructor, so title edits are
         * tracked only from the first bind on.
         */
        private TextWatcher onTextChangedListener;

        public TaskDetailsTitleCellViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            int color = ContextCompat.getColor(context, R.color.gray_155);
            editText.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);

            // Store title and update error on text change
            onTextChangedListener = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Stores each edit into taskTitle. Once isDataValid(true) has switched
                    // showErrors on, it also shows or clears the required-title error as the user
                    // types.
                    taskTitle = editable.toString();

                    if (showErrors && TextUtils.isEmpty(taskTitle))
                        editText.setError(context.getString(R.string.need_title));
                    else
                        editText.setError(null);
                }
            };

            // Attached once here, so configureTitleCell's setChecked(isCompleted) runs through it
            // and writes the same value back.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    isCompleted = isChecked;
                }
            });
        }
    }

    /**
     * Key-task row with a checkbox that its title also toggles, a hint icon, and a weight seekbar
     * whose group is visible only while the task is a key task.
     */
    public class TaskDetailsKeyCellViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.titleLabel)
        public TextView titleLabel;
        @BindView(R.id.hintView)
        public View hintView;
        @BindView(R.id.checkBox)
        public CheckBox checkBox;
        @BindView(R.id.weightLabel)
        public TextView weightLabel;
        @BindView(R.id.weightSeekbar)
        public BubbleSeekBar weightSeekbar;
        @BindView(R.id.weightGroup)
        public Group weightGroup;

        /**
         * Kept so configureKeytaskCell can detach it around programmatic setChecked calls.
         */
        private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

        public TaskDetailsKeyCellViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // Set on click on title to checkbox click
            titleLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the title flips the checkbox, which runs the same checked listener,
                    // including the subscription check.
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });

            titleLabel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) v.performClick();
                }
            });

            // Evaluated once, when the holder is created, so a settings change shows only on
            // holders built afterwards.
            hintView.setVisibility(SettingsUtils.getShowInfoIcon(context) ? View.VISIBLE : View.GONE);

            // Set hint view click listener
            hintView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.onKeyHintClicked();
                }
            });

            // Weight Seekbar
            weightSeekbar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {

                @Override
                public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                    // Maps the seekbar step to a weight: 0 Very_Low, 1 Low, 2 Medium, 3 High, 4
                    // Maximum. Any other progress keeps the previous weight. For example, dragging
                    // to 3 stores High, and the label then shows the High text.
                    if (progress == 0) keyTaskWeightEnum = TaskWeightEnum.Very_Low;
                    if (progress == 1) keyTaskWeightEnum = TaskWeightEnum.Low;
                    if (progress == 2) keyTaskWeightEnum = TaskWeightEnum.Medium;
                    if (progress == 3) keyTaskWeightEnum = TaskWeightEnum.High;
                    if (progress == 4) keyTaskWeightEnum = TaskWeightEnum.Maximum;
                    refreshTaskWeightLabel();
                }

                @Override
                public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                }

                @Override
                public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                }
            });

            // Listen for key task show
            onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    // Hides the keyboard and moves focus to the checkbox, taking it off the title
                    // or note field.
                    UIUtils.hideKeyboardForActivity((Activity) context);
                    view.requestFocus();

                    // Without a subscription, a check is undone. setChecked(false) re-enters this
                    // listener with isChecked false, which sets isKeyTask false and hides the
                    // weight group before control returns here. Unchecking never reaches the
                    // subscription check.
                    if (isChecked && !UIUtils.checkForSubscription(activity)) {
                        checkBox.setChecked(false);
                        isKeyTask = false;
                        return;
                    }

                    isKeyTask = isChecked;
                    weightGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            };

            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
        }

        /**
         * Shows placeholder text in gray when no weight is stored, otherwise the weight's text in
         * black. It is called from the seekbar listener only.
         */
        private void refreshTaskWeightLabel() {
            String weightValue = context.getString(R.string.key_task_weight);
            int colorRes;

            if (keyTaskWeightEnum != null) {
                weightValue = EnumUtils.formatTaskWeightString(context, keyTaskWeightEnum);
                colorRes = R.color.black;
            } else {
                colorRes = R.color.gray_155;
            }

            // Set value and color
            weightLabel.setText(weightValue);
            weightLabel.setTextColor(ContextCompat.getColor(context, colorRes));
        }
    }

    /**
     * Checklist row, hosting a nested RecyclerView whose adapter owns the checklist items while
     * the form is open.
     */
    public class TaskDetailsChecklistCellViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.recyclerView)
        public RecyclerView recyclerView;

        public TaskDetailsChecklistCellViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            setupRecyclerView();
        }

        private void setupRecyclerView() {

            // Each new checklist holder replaces checklistAdapter, so that field always belongs to
            // the latest holder. The recyclerView used here is this holder's nested list, not the
            // outer form list.
            checklistAdapter =
                    new ChecklistAdapter(context, recyclerView);
            recyclerView.setAdapter(checklistAdapter);
            // The nested adapter starts from checklistItems. Later edits are read back from the
            // adapter in formatTaskModelFromFields, not from checklistItems.
            checklistAdapter.setItemsList(checklistItems);
            // Adds swipe-to-delete for checklist items through SwipeToDeleteCallback.
            new ItemTouchHelper(new SwipeToDeleteCallback(checklistAdapter)).attachToRecyclerView(recyclerView);
            Timber.v("TaskDetailsAdapter setupRecyclerView");
        }

        /**
         * Only logs the focused child of the nested list and leaves focus unchanged.
         */
        public void removeFocus() {
            Timber.v("Focus: %s", recyclerView.getFocusedChild());
        }
    }

    /**
     * Placeholder holder with no bound views, so onBindViewHolder does nothing for it.
     */
    public class TaskDetailsEmptyCellViewHodler extends RecyclerView.ViewHolder {

        public TaskDetailsEmptyCellViewHodler(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * One holder class serves five rows. configureComboboxCell chooses on each bind which format
     * and popup methods it uses.
     */
    public class TaskDetailsComboboxCellViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.imageView)
        public ImageView imageView;
        @BindView(R.id.valueLabel)
        public TextView valueLabel;
        @BindView(R.id.rootView)
        public View rootView;

        public TaskDetailsComboboxCellViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Has three states. It shows red need_category text when showErrors is on and no category
         * is chosen, the category's title in black when one is chosen, and the gray placeholder
         * otherwise. The error check returns early, so the placeholder cannot override it.
         */
        private void formatCategoryLabel() {
            String valueString = context.getString(R.string.category);
            int colorRes;

            imageView.setImageResource(R.drawable.task_category);

            // Checking errors
            if (showErrors && categoryEnum == null) {
                valueLabel.setText(R.string.need_category);
                valueLabel.setTextColor(ContextCompat.getColor(context, R.color.logout_red));
                return;
            }

            if (categoryEnum != null) {
                valueString = EnumUtils.formatCategoryTitle(context, categoryEnum);
                colorRes = R.color.black;
            } else {
                colorRes = R.color.gray_155;
            }

            // Set value and color
            valueLabel.setText(valueString);
            valueLabel.setTextColor(ContextCompat.getColor(context, colorRes));
        }

        /**
         * Same three-state pattern as the category label, applied to urgency.
         */
        private void formatUrgencyLabel() {
            String valueString = context.getString(R.string.urgency);
            int colorRes;

            imageView.setImageResource(R.drawable.task_urgency);

            // Checking errors
            if (showErrors && urgencyEnum == null) {
                valueLabel.setText(R.string.need_urgency);
                valueLabel.setTextColor(ContextCompat.getColor(context, R.color.logout_red));
                return;
            }

            if (urgencyEnum != null) {
                valueString = EnumUtils.formatUrgencyString(context, urgencyEnum);
                colorRes = R.color.black;
            } else {
                colorRes = R.color.gray_155;
            }

            // Set value and color
            valueLabel.setText(valueString);
            valueLabel.setTextColor(ContextCompat.getColor(context, colorRes));
        }

        /**
         * Same three-state pattern, applied to importance.
         */
        private void formatImportanceLabel() {
            String valueString = context.getString(R.string.importance);
            int colorRes;

            imageView.setImageResource(R.drawable.task_importance);

            // Checking errors
            if (showErrors && importanceEnum == null) {
                valueLabel.setText(R.string.need_importance);
                valueLabel.setTextColor(ContextCompat.getColor(context, R.color.logout_red));
                return;
            }

            if (importanceEnum != null) {
                valueString = EnumUtils.formatImportanceString(context, importanceEnum);
                colorRes = R.color.black;
            } else {
                colorRes = R.color.gray_155;
            }

            // Set value and color
            valueLabel.setText(valueString);
            valueLabel.setTextColor(ContextCompat.getColor(context, colorRes));
        }

        /**
         * Notification label with no error state, because isDataValid does not require a
         * notification. A one-off notification shows weekday, day, month and time. A repeating one
         * shows only HH:mm after the periodic prefix, for example the prefix followed by 09:05.
         */
        private void formatNotifyLabel() {
            String valueString = context.getString(R.string.notify_date);
            int colorRes;

            if (notifyDate != null) {

                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM H:mm", SettingsUtils.getLocale(context));
                if (isPeriodicNotify)
                    dateFormat = new SimpleDateFormat("HH:mm", SettingsUtils.getLocale(context));


                valueString = dateFormat.format(notifyDate);
                colorRes = R.color.black;
            } else {
                colorRes = R.color.gray_155;
            }

            // Set value and color
            imageView.setImageResource(R.drawable.task_notify);

            // The prefix is added whenever isPeriodicNotify is set, even while notifyDate is null
            // and the text is still the placeholder.
            if (isPeriodicNotify)
                valueString = String.format("%s %s", context.getString(R.string.notify_periodic_perfix), valueString);

            valueLabel.setText(valueString);
            valueLabel.setTextColor(ContextCompat.getColor(context, colorRes));
        }

        /**
         * The error shows only when no date is set and no repeat type is chosen, which is the same
         * condition isDataValid uses, so a repeating task needs no date.
         */
        private void formatDateLabel() {
            String valueString = context.getString(R.string.date);
            int colorRes;

            imageView.setImageResource(R.drawable.task_date);

            // Checking errors
            if (showErrors && taskDate == null && (periodicTypeEnum == null || periodicTypeEnum == PeriodicTypeEnum.None)) {
                valueLabel.setText(R.string.need_date);
                valueLabel.setTextColor(ContextCompat.getColor(context, R.color.logout_red));
                return;
            }


            if (taskDate != null) {

                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM", SettingsUtils.getLocale(context));
                valueString = dateFormat.format(taskDate);
                colorRes = R.color.black;
            } else {
                colorRes = R.color.gray_155;
            }

            // Set value and color
            valueLabel.setText(valueString);
            valueLabel.setTextColor(ContextCompat.getColor(context, colorRes));
        }

        /**
         * Builds the eight category items in code, in fixed order 0 to 7, with labels from
         * SettingsUtils.getCategoryText. The other popups inflate menu resources instead.
         */
        private void showCategoryPopupMenu() {

            UIUtils.hideKeyboardForActivity((Activity) context);
            PopupMenu popupMenu = new PopupMenu(context, valueLabel);

            // Add items
            popupMenu.getMenu().add(0, R.id.health, 0, SettingsUtils.getCategoryText(context, CategoryEnum.Health)).setIcon(R.drawable.circle_health);
            popupMenu.getMenu().add(0, R.id.relations, 1, SettingsUtils.getCategoryText(context, CategoryEnum.Relations)).setIcon(R.drawable.circle_relations);
            popupMenu.getMenu().add(0, R.id.people, 2, SettingsUtils.getCategoryText(context, CategoryEnum.People)).setIcon(R.drawable.circle_people);
            popupMenu.getMenu().add(0, R.id.vocation, 3, SettingsUtils.getCategoryText(context, CategoryEnum.Vocation)).setIcon(R.drawable.circle_vocation);
            popupMenu.getMenu().add(0, R.id.money, 4, SettingsUtils.getCategoryText(context, CategoryEnum.Money)).setIcon(R.drawable.circle_money);
            popupMenu.getMenu().add(0, R.id.perfect, 5, SettingsUtils.getCategoryText(context, CategoryEnum.Perfect)).setIcon(R.drawable.circle_perfect);
            popupMenu.getMenu().add(0, R.id.bright, 6, SettingsUtils.getCategoryText(context, CategoryEnum.Bright)).setIcon(R.drawable.circle_bright);
            popupMenu.getMenu().add(0, R.id.spirit, 7, SettingsUtils.getCategoryText(context, CategoryEnum.Spirit)).setIcon(R.drawable.circle_spirit);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.health:
                            categoryEnum = CategoryEnum.Health;
                            break;
                        case R.id.relations:
                            categoryEnum = CategoryEnum.Relations;
                            break;
                        case R.id.people:
                            categoryEnum = CategoryEnum.People;
                            break;
                        case R.id.vocation:
                            categoryEnum = CategoryEnum.Vocation;
                            break;
                        case R.id.money:
                            categoryEnum = CategoryEnum.Money;
                            break;
                        case R.id.perfect:
                            categoryEnum = CategoryEnum.Perfect;
                            break;
                        case R.id.bright:
                            categoryEnum = CategoryEnum.Bright;
                            break;
                        case R.id.spirit:
                            categoryEnum = CategoryEnum.Spirit;
                            break;
                    }

                    // isDataValid(false) stops at the first missing field without touching
                    // showErrors, so this only updates draftMode. The label is then redrawn, and a
                    // buttons-row refresh is posted so the save caption follows.
                    draftMode = !isDataValid(false);
                    formatCategoryLabel();
                    refreshButtonsCell();
                    return true;
                }
            });
            // Shows the popup's menu through MenuPopupHelper so that setForceShowIcon can display
            // the item icons. The cast relies on PopupMenu's menu being a MenuBuilder.
            MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popupMenu.getMenu(), valueLabel);
            menuHelper.setForceShowIcon(true);
            menuHelper.show();
        }

        /**
         * Urgency choices come from the popup_urgency menu. A choice recomputes draftMode and
         * refreshes the label and buttons, as in the category popup.
         */
        private void showUrgencyPopupMenu() {

            UIUtils.hideKeyboardForActivity((Activity) context);
            PopupMenu popupMenu = new PopupMenu(context, valueLabel);

            // Add items
            popupMenu.inflate(R.menu.popup_urgency);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // An id other than the two urgency items leaves urgencyEnum unchanged.
                    switch (menuItem.getItemId()) {
                        case R.id.not_urgent:
                            urgencyEnum = UrgencyEnum.NotUrgent;
                            break;
                        case R.id.urgent:
                            urgencyEnum = UrgencyEnum.Urgent;
                            break;
                    }

                    draftMode = !isDataValid(false);
                    formatUrgencyLabel();
                    refreshButtonsCell();
                    return true;
                }
            });
            MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popupMenu.getMenu(), valueLabel);
            menuHelper.setForceShowIcon(true);
            menuHelper.show();
        }

        /**
         * Importance popup, following the same flow as urgency with the popup_importance menu.
         */
        private void showImportancePopupMenu() {

            UIUtils.hideKeyboardForActivity((Activity) context);
            PopupMenu popupMenu = new PopupMenu(context, valueLabel);

            // Add items
            popupMenu.inflate(R.menu.popup_importance);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.not_iportant:
                            importanceEnum = ImportanceEnum.NotImportant;
                            break;
                        case R.id.important:
                            importanceEnum = ImportanceEnum.Important;
                            break;
                    }

                    draftMode = !isDataValid(false);
                    formatImportanceLabel();
                    refreshButtonsCell();
                    return true;
                }
            });
            MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popupMenu.getMenu(), valueLabel);
            menuHelper.setForceShowIcon(true);
            menuHelper.show();
        }

        /**
         * One-off notification choices. They do not affect validity, so draftMode is not
         * recomputed here.
         */
        private void showNotifyPopupMenu() {

            UIUtils.hideKeyboardForActivity((Activity) context);
            PopupMenu popupMenu = new PopupMenu(context, valueLabel);

            // Add items
            popupMenu.inflate(R.menu.popup_notify);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.none:
                            notifyDate = null;
                            isPeriodicNotify = false;
                            break;
                        case R.id.today:
                            // Opens a time dialog, and its callback redraws the label once a time
                            // is chosen. Until then, the formatNotifyLabel call below still shows
                            // the old value.
                            showNotifyTodayTimeDialog();
                            break;
                        case R.id.tomorrow:
                            // selectNotifyTomorrowDate also clears isPeriodicNotify before the
                            // date is assigned.
                            notifyDate = selectNotifyTomorrowDate();
                            break;
                        case R.id.week:
                            notifyDate = selectNotifyNextWeekDate();
                            break;
                        case R.id.custom:
                            showNotifyDateTimeDialog();
                            break;
                    }

                    formatNotifyLabel();
                    return true;
                }
            });
            MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popupMenu.getMenu(), valueLabel);
            menuHelper.setForceShowIcon(true);
            menuHelper.show();
        }

        /**
         * Variant used when a repeat type is set. None clears the notification, periodic asks for
         * a repeating time, and custom picks a one-off date and time.
         */
        private void showNotifyPeriodicPopupMenu() {

            UIUtils.hideKeyboardForActivity((Activity) context);
            PopupMenu popupMenu = new PopupMenu(context, valueLabel);

            // Add items
            popupMenu.inflate(R.menu.popup_notify_periodic);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.none:
                            notifyDate = null;
                            isPeriodicNotify = false;
                            break;
                        case R.id.periodic:
                            showNotifyPeriodicTimeDialog();
                            break;
                        case R.id.custom:
                            showNotifyDateTimeDialog();
                            break;
                    }

                    formatNotifyLabel();
                    return true;
                }
            });
            MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popupMenu.getMenu(), valueLabel);
            menuHelper.setForceShowIcon(true);
            menuHelper.show();
        }

        /**
         * Task date choices. The custom option opens a dialog whose callback recomputes draftMode
         * again after the date is chosen.
         */
        private void showDatePopupMenu() {

            UIUtils.hideKeyboardForActivity((Activity) context);
            PopupMenu popupMenu = new PopupMenu(context, valueLabel);

            // Add items
            popupMenu.inflate(R.menu.popup_date);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.none:
                            selectTaskNone();
                            break;
                        case R.id.today:
                            selectTaskTodayDate();
                            break;
                        case R.id.tomorrow:
                            selectTaskTomorrowDate();
                            break;
                        case R.id.week:
                            selectTaskNextWeekDate();
                            break;
                        case R.id.custom:
                            showTaskDateDialog();
                            break;
                    }

                    draftMode = !isDataValid(false);
                    formatDateLabel();
                    refreshButtonsCell();
                    return true;
                }
            });
            MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popupMenu.getMenu(), valueLabel);
            menuHelper.setForceShowIcon(true);
            menuHelper.show();
        }

        private void showNotifyTodayTimeDialog() {
            UIUtils.hideKeyboardForActivity((Activity) context);

            // A stored time already in the past is replaced by now as the dialog's starting value,
            // and a null value is passed on unchanged.
            Date initDate = notifyDate;

            // Set actual date if init date before current
            if (notifyDate != null && notifyDate.before(new Date()))
                initDate = new Date();

            // Show alert
            TimePickerFragment dialogFragment = new TimePickerFragment();
            dialogFragment.selectedDate = initDate;
            dialogFragment.timeSetListener =
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int min) {
                            // Builds today's date with the chosen hour and minute, keeping the
                            // current seconds and milliseconds.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(new Date());
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, min);

                            Date calendarDate = calendar.getTime();

                            // Rejects times earlier than now with a toast and keeps the previous
                            // value. For example, at 14:30:20, choosing 14:29 is rejected, while
                            // 14:31 becomes 14:31:20 today.
                            if (calendarDate.compareTo(new Date()) < 0) {
                                Toast.makeText(context, R.string.notification_date_less_than_current, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            notifyDate = calendarDate;
                            isPeriodicNotify = false;
                            formatNotifyLabel();
                        }
                    };

            dialogFragment.show(activity.getSupportFragmentManager(), "datePicker");
        }

        /**
         * Adds 24 hours to now, then fixes the time at 09:00 while keeping the current seconds.
         * For example, at 22:15:40 the result is 09:00:40 on the next day.
         */
        private Date selectNotifyTomorrowDate() {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.HOUR_OF_DAY, 24);
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            calendar.set(Calendar.MINUTE, 0);
            isPeriodicNotify = false;
            return calendar.getTime();
        }

        private Date selectNotifyNextWeekDate() {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Under the default lenient calendar, raising WEEK_OF_MONTH by one moves to the same
            // weekday a week later, rolling into the next month when needed. The time is then set
            // to 09:00.
            calendar.set(Calendar.WEEK_OF_MONTH, calendar.get(Calendar.WEEK_OF_MONTH) + 1);
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            calendar.set(Calendar.MINUTE, 0);
            isPeriodicNotify = false;
            return calendar.getTime();
        }

        /**
         * Opens a date-and-time picker limited to the range from one minute before now to twenty
         * years after that. It starts at the stored notification if that lies in the future,
         * otherwise at now.
         */
        private void showNotifyDateTimeDialog() {

            Date currentDate = new Date();
            // Configure date time picker
            // Min
            Calendar minCalendar = new GregorianCalendar();
            minCalendar.setTime(currentDate);
            minCalendar.add(Calendar.MINUTE, -1);
            Date minDate = minCalendar.getTime();
            // Max
            Calendar maxCalendar = new GregorianCalendar();
            maxCalendar.setTime(minDate);
            maxCalendar.add(Calendar.YEAR, +20);
            Date maxDate = maxCalendar.getTime();
            // Start date - curr date if null
            Date startDate = currentDate;
            if (notifyDate != null && notifyDate.after(currentDate)) startDate = notifyDate;

            // Show
            SlideDateTimeListener listener = new SlideDateTimeListener() {

                @Override
                public void onDateTimeSet(Date date) {
                    // A picked value is always a one-off notification, so the periodic flag is
                    // cleared.
                    notifyDate = date;
                    isPeriodicNotify = false;
                    formatNotifyLabel();
                }
            };

            // Uses a 24-hour clock, the HOLO_LIGHT theme and the app's main foreground colour for
            // the indicator.
            new SlideDateTimePicker.Builder(activity.getSupportFragmentManager())
                    .setListener(listener)
                    .setInitialDate(startDate)
                    .setMinDate(minDate)
                    .setMaxDate(maxDate)
                    .setIs24HourTime(true)
                    .setTheme(SlideDateTimePicker.HOLO_LIGHT)
                    .setIndicatorColor(ContextCompat.getColor(context, R.color.main_foreground))
                    .build()
                    .show();
        }

        /**
         * Repeating notification time, where only hour and minute matter. Unlike the today dialog,
         * past times are accepted, and the stored date part is today.
         */
        private void showNotifyPeriodicTimeDialog() {

            Date initDate = notifyDate;

            // Set actual date if init date before current
            if (notifyDate != null && notifyDate.before(new Date()))
                initDate = new Date();

            // Show alert
            TimePickerFragment dialogFragment = new TimePickerFragment();
            dialogFragment.selectedDate = initDate;
            dialogFragment.timeSetListener =
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int min) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(new Date());
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, min);

                            notifyDate = calendar.getTime();
                            isPeriodicNotify = true;
                            formatNotifyLabel();
                        }
                    };

            dialogFragment.show(activity.getSupportFragmentManager(), "datePicker");
        }

        private void selectTaskNone() {
            taskDate = null;
        }

        /**
         * Today, tomorrow and next week keep the current time of day, and only the day changes.
         */
        private void selectTaskTodayDate() {
            taskDate = new Date();
        }

        private void selectTaskTomorrowDate() {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // 24 hours from now, which is the same time of day tomorrow.
            calendar.add(Calendar.HOUR_OF_DAY, 24);
            taskDate = calendar.getTime();
        }

        private void selectTaskNextWeekDate() {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.WEEK_OF_MONTH, calendar.get(Calendar.WEEK_OF_MONTH) + 1);
            taskDate = calendar.getTime();
        }

        /**
         * Starts the date dialog at the stored date, or with null when none is set.
         */
        private void showTaskDateDialog() {

            Date initDate = taskDate;

            // Show alert
            DatePickerFragment dialogFragment = new DatePickerFragment();
            dialogFragment.selectedDate = initDate;
            dialogFragment.dateSetListener =
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(new Date());
                            // DatePickerDialog months are zero-based like Calendar.MONTH, so month
                            // is used unchanged. The time of day stays the current one.
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, day);

                            taskDate = calendar.getTime();
                            // The date is only chosen at this point, so validity is recomputed
                            // here as well as right after the menu click.
                            draftMode = !isDataValid(false);
                            formatDateLabel();
                            refreshButtonsCell();
                        }
                    };

            dialogFragment.show(activity.getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * Periodic row. It is also the PeriodicDialogDelegate that receives the custom repeat settings
     * chosen in PeriodicDialog.
     */
    public class TaskDetailsPeriodicCellViewHolder extends RecyclerView.ViewHolder implements PeriodicDialogDelegate {

        @BindView(R.id.imageView)
        public ImageView imageView;
        @BindView(R.id.valueLabel)
        public TextView valueLabel;
        @BindView(R.id.subtitleLabel)
        public TextView subtitleLabel;
        @BindView(R.id.rootView)
        public View rootView;

        public TaskDetailsPeriodicCellViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * The title shows the type alone when periodicCount is 1 or less, and the type with its
         * count above 1. For example, Week with count 2 uses formatPeriodicTitleString. The
         * subtitle appears only for a real repeat: weekdays for Week, otherwise the start date in
         * d MMMM yyyy form after a prefix.
         */
        private void formatPeriodicLabel() {
            String valueString = context.getString(R.string.periodic);
            String subtitleString;
            int colorRes;

            if (periodicTypeEnum != null && periodicTypeEnum != PeriodicTypeEnum.None) {
                if (periodicCount > 1)
                    valueString = EnumUtils.formatPeriodicTitleString(context, periodicTypeEnum, periodicCount);
                else
                    valueString = EnumUtils.formatPeriodicTypeString(context, periodicTypeEnum);

                colorRes = R.color.black;
            } else {
                colorRes = R.color.gray_155;
            }

            // Set value and color
            valueLabel.setText(valueString);
            valueLabel.setTextColor(ContextCompat.getColor(context, colorRes));

            // Show/hide subtitle
            boolean haveSubtitle = periodicTypeEnum != null && periodicTypeEnum != PeriodicTypeEnum.None;
            if (haveSubtitle) {

                boolean isWeekly = periodicTypeEnum == PeriodicTypeEnum.Week;
                if (isWeekly)
                    subtitleString = EnumUtils.formatPeriodicWeekDaysString(context, periodicWeekDays);
                else
                    subtitleString = String.format("%s %s", context.getString(R.string.start_notify_date_prefix), new SimpleDateFormat("d MMMM yyyy", SettingsUtils.getLocale(context)).format(periodicStartDate));

                subtitleLabel.setText(subtitleString);
                subtitleLabel.setVisibility(View.VISIBLE);
            } else {
                subtitleLabel.setVisibility(View.GONE);
            }
        }

        /**
         * Preset options overwrite type, count and weekdays directly. Custom opens PeriodicDialog,
         * whose result arrives in onDataSelected.
         */
        private void showPeriodicPopupMenu() {

            UIUtils.hideKeyboardForActivity((Activity) context);
            PopupMenu popupMenu = new PopupMenu(context, valueLabel);

            // Add items
            popupMenu.inflate(R.menu.popup_periodic);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.none:
                            // A repeating notification time is replaced by a one-off notification
                            // at the current moment and the flag is cleared. A one-off
                            // notification is kept as it is.
                            periodicTypeEnum = PeriodicTypeEnum.None;
                            periodicWeekDays = new boolean[7];

                            if (isPeriodicNotify)
                                notifyDate = new Date();
                            isPeriodicNotify = false;
                            break;
                        case R.id.daily:
                            // Preset repeats start with a count of 1 and no weekdays, discarding
                            // earlier custom settings.
                            periodicTypeEnum = PeriodicTypeEnum.Day;
                            periodicCount = 1;
                            periodicWeekDays = new boolean[7];
                            break;
                        case R.id.weekly:
                            periodicTypeEnum = PeriodicTypeEnum.Week;
                            periodicCount = 1;
                            // Preselects today's weekday. getCurrentDayOfWeek must return 1 to 7,
                            // because the index is that value minus 1.
                            int todayWeekDay = EnumUtils.getCurrentDayOfWeek(context);
                            periodicWeekDays = new boolean[7];
                            periodicWeekDays[todayWeekDay - 1] = true;
                            break;
                        case R.id.monthly:
                            periodicTypeEnum = PeriodicTypeEnum.Month;
                            periodicCount = 1;
                            periodicWeekDays = new boolean[7];
                            break;
                        case R.id.yearly:
                            periodicTypeEnum = PeriodicTypeEnum.Year;
                            periodicCount = 1;
                            periodicWeekDays = new boolean[7];
                            break;
                        case R.id.custom:
                            // Custom repeats need a subscription. Without one, the subscription
                            // dialog opens instead.
                            if (!SettingsUtils.isSubscriptionPurchased(context)) {
                                NeedSubscriptionDialog dialog = new NeedSubscriptionDialog();
                                dialog.mode = NeedSubscriptionEnum.PeriodicTasks;
                                dialog.show(activity.getSupportFragmentManager(), null);
                            } else {
                                PeriodicDialog dialog = new PeriodicDialog(periodicTypeEnum, periodicCount, periodicWeekDays, periodicStartDate, TaskDetailsPeriodicCellViewHolder.this);
                                dialog.show(activity.getSupportFragmentManager(), null);
                            }
                            // Returns before the validity refresh below, which onDataSelected
                            // performs once the dialog reports a result.
                            return true;
                    }

                    // Recomputes draftMode and redraws the periodic label. It then posts refreshes
                    // of the buttons row and of the notification row, whose label depends on
                    // isPeriodicNotify, which the none option may have cleared.
                    draftMode = !isDataValid(false);
                    formatPeriodicLabel();
                    refreshButtonsCell();
                    refreshNotifyDateCell();
                    return true;
                }
            });
            MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popupMenu.getMenu(), valueLabel);
            menuHelper.setForceShowIcon(true);
            menuHelper.show();
        }

        /**
         * Stores the dialog's choices, recomputes draftMode, redraws row 6 and posts the buttons
         * refresh. The notification row is not refreshed here.
         */
        @Override
        public void onDataSelected(PeriodicTypeEnum periodicType, Integer count, boolean[] weekDays, Date startDate) {

            periodicTypeEnum = periodicType;
            periodicCount = count;
            periodicWeekDays = weekDays;
            periodicStartDate = startDate;

            draftMode = !isDataValid(false);
            notifyItemChanged(6);
            refreshButtonsCell();
        }
    }

    /**
     * Note row. Its watcher, attached once here, writes every change into taskNote.
     */
    public class TaskDetailsNoteCellViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.editText)
        public EditText editText;

        public TaskDetailsNoteCellViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            int color = ContextCompat.getColor(context, R.color.gray_155);
            editText.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);

            // Store note text on change
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {

                    taskNote = editable.toString();
                }
            });
        }
    }

    /**
     * Buttons row. Both buttons only forward to the delegate, which decides what saving or
     * cancelling does.
     */
    public class TaskDetailsButtonsCellViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.saveButton)
        public Button saveButton;
        @BindView(R.id.cancelButton)
        public Button cancelButton;

        public TaskDetailsButtonsCellViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // Cancel button
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delegate.onCancelClicked();
                }
            });
            // Save button
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delegate.onSaveClicked();
                }
            });
        }
    }

    //endregion

    //region Actions

    public void refreshButtonsCell() {

        // Post update of the buttons cell to recyclerview
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Posted rather than called directly, because these refreshes come from listeners
                // and popups that can run while RecyclerView is laying out or scrolling, when it
                // rejects adapter change notifications. Position 11 is the buttons row.
                notifyItemChanged(11);
            }
        });
    }

    public void refreshNotifyDateCell() {

        // Post update of the notify date cell to recyclerview
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Position 7 is the notification row.
                notifyItemChanged(7);
            }
        });
    }

    /**
     * Expects taskId to name a stored task, because the entity is used without a null check.
     * Urgency and importance stored as Any are loaded as null, so they show as unselected and fail
     * validation until chosen.
     */
    public void fillFieldsFromTaskEntity() {
        TaskEntity taskEntity = DataHelper.getTaskEntityById(taskId);

        // Fill checklist elements
        checklistItems = new ArrayList<>();
        for (ChecklistElementEntity item : taskEntity.getChecklistElements()) {
            checklistItems.add(item.formatModel());
        }

        taskTitle = taskEntity.getTitle();
        isCompleted = taskEntity.isCompleted();
        isKeyTask = taskEntity.isKeyTask();
        keyTaskWeightEnum = taskEntity.getKeyTaskWeight();
        categoryEnum = taskEntity.getCategory();
        urgencyEnum = taskEntity.getUrgency() != UrgencyEnum.Any ? taskEntity.getUrgency() : null;
        importanceEnum = taskEntity.getImportance() != ImportanceEnum.Any ? taskEntity.getImportance() : null;
        periodicTypeEnum = taskEntity.getPeriodicType();
        periodicCount = taskEntity.getPeriodicCount();
        periodicWeekDays = taskEntity.getPeriodicWeekdays(context);
        notifyDate = taskEntity.getNotifyDate();
        taskDate = taskEntity.getDate();
        // The draft state comes from storage, and later selections recompute it.
        draftMode = taskEntity.isDraft();
        isPeriodicNotify = taskEntity.isPeriodicNotify();
        // Falls back to now when no start date is stored.
        periodicStartDate = taskEntity.getPeriodicStartDate() != null ? taskEntity.getPeriodicStartDate() : new Date();
        taskNote = taskEntity.getComment();
    }

    /**
     * Null enums leave their model fields at TaskModel's defaults. The checklist comes from the
     * nested adapter, so its edits are included, and if that adapter was never created,
     * model.checkList is not set.
     */
    public TaskModel formatTaskModelFromFields() {
        TaskModel model = new TaskModel();

        model.taskId = taskId;
        model.title = taskTitle;
        model.completed = isCompleted;
        model.keyTask = isKeyTask;
        model.keyTaskWeight = EnumUtils.formatTaskWeightInteger(keyTaskWeightEnum);

        if (categoryEnum != null)
            model.catId = EnumUtils.formatCatIdString(categoryEnum);
        if (importanceEnum != null)
            model.importance = EnumUtils.formatImportanceInteger(importanceEnum);
        if (urgencyEnum != null)
            model.urgency = EnumUtils.formatUrgencyInteger(urgencyEnum);
        // A None or null type sends no periodic info. The weekdays are formatted with
        // EnumUtils.formatPeriodicWeekDays for the model.
        if (periodicTypeEnum != null && periodicTypeEnum != PeriodicTypeEnum.None) {

            String periodicApiEnum = EnumUtils.formatPeriodicTypeForAPI(periodicTypeEnum);
            String periodicWeekDaysString = EnumUtils.formatPeriodicWeekDays(context, periodicWeekDays);
            model.periodicInfo =
                    new PeriodicInfoModel(periodicApiEnum, periodicCount, periodicWeekDaysString, periodicStartDate);
        }
        model.notifyDate = notifyDate;
        model.date = taskDate;
        model.comment = taskNote;
        if (checklistAdapter != null)
            model.checkList = checklistAdapter.formatChecklistModels();
        model.isPeriodicNotify = isPeriodicNotify;
        model.isDraft = draftMode;

        return model;
    }

    /**
     * Checks in order the title, category, urgency and importance, then the date unless a repeat
     * type is set. With false it returns false at the first gap and changes nothing. With true it
     * checks every field, switches showErrors on and posts a refresh of each failing row (0, 3, 4,
     * 5, 8). For example, a titled task with no category and no date or repeat posts refreshes of
     * rows 3 and 8 and returns false.
     */
    public boolean isDataValid(boolean showErrorMessage) {
        boolean result = true;

        if (taskTitle == null || taskTitle.length() == 0) {
            // Without error display it returns at once. With error display it keeps going, so
            // every missing field gets its error.
            if (!showErrorMessage) return false;

            showErrors = true;
            result = false;

            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(0);
                }
            });
        }
        if (categoryEnum == null) {

            if (!showErrorMessage) return false;
            showErrors = true;
            result = false;

            // Post update to recyclerview to show errors after enum change
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(3);
                }
            });
        }
        if (urgencyEnum == null) {

            if (!showErrorMessage) return false;
            showErrors = true;
            result = false;

            // Post update to recyclerview to show errors after enum change
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(4);
                }
            });
        }
        if (importanceEnum == null) {

            if (!showErrorMessage) return false;
            showErrors = true;
            result = false;

            // Post update to recyclerview to show errors after enum change
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(5);
                }
            });
        }
        // A repeat type stands in for the date, matching formatDateLabel's error condition.
        if (taskDate == null && (periodicTypeEnum == null || periodicTypeEnum == PeriodicTypeEnum.None)) {

            if (!showErrorMessage) return false;
            showErrors = true;
            result = false;

            // Post update to recyclerview to show errors after enum change
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(8);
                }
            });
        }

        return result;
    }

    /**
     * Drafts need only a title, and TextUtils.isEmpty treats null and an empty string alike.
     */
    public boolean canSaveAsDraft() {
        return !TextUtils.isEmpty(taskTitle);
    }

    /**
     * A stored task is never empty. A new one counts as empty when title, note and checklistItems
     * are all empty, so, for example, a new task with only a category chosen still reads as empty.
     */
    public boolean isDataEmpty() {

        if (taskId != null) return false;

        if (taskTitle.length() != 0) return false;
        if (taskNote.length() != 0) return false;
        if (checklistItems != null && checklistItems.size() != 0) return false;

        return true;
    }

    /**
     * Forwards to the nested checklist adapter when the checklist row has been built, and
     * otherwise does nothing.
     */
    public void saveDataAndRemoveFocus() {
        if (checklistAdapter != null) checklistAdapter.saveDataAndRemoveFocus();
    }

    //endregion
}
