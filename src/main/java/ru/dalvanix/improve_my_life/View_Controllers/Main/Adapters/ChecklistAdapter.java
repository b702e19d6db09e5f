/*
 * Edits a checklist through a list it shares with the caller. setItemsList keeps the caller's list
 * itself, so check toggles, text edits, additions, deletions and swaps all change it directly.
 * Rows are the header at 0, items at 1 to n, the new-item cell at n + 1 and the footer at n + 2,
 * so every item access subtracts one from the position. Checking an item posts a refresh of the
 * header's progress bar and of that row. The new-item cell appends an element when its editor
 * action runs or when it loses focus. Before saving, callers use saveDataAndRemoveFocus to commit
 * text still in that cell and formatChecklistModels to renumber orderId.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import ru.dalvanix.improve_my_life.Classes.Model.ChecklistElementModel;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.R;

import timber.log.Timber;

/**
 * Checklist Header for progress
 * Items for checklist elements
 * New item cell for adding new items
 * Footer - empty
 */

public class ChecklistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Used to post deferred adapter updates and to find the holder that has focus.
     */
    private RecyclerView recyclerView;

    private List<ChecklistElementModel> itemsList;
    /**
     * Set when an item is added from the editor action. It is read and cleared by the next bind of
     * the new-item cell, which then takes keyboard focus again so the user can keep typing.
     */
    private boolean shouldFocusNewItem = false;

    public ChecklistAdapter(Context context, RecyclerView recyclerView) {
        super();
        this.context = context;
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        // setItemsList must be called before the list is laid out, because itemsList is not
        // initialised here. Two items give five rows: header, two items, new-item cell and footer.
        return itemsList.size() + 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return R.layout.checklist_header_cell;
        }
        // With an empty list this gives header 0, new-item cell 1 and footer 2.
        if (position == itemsList.size() + 1) {
            return R.layout.checklist_new_item;
        }
        if (position == itemsList.size() + 2) {
            return R.layout.checklist_footer_cell;
        }
        return R.layout.checklist_item_cell;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case R.layout.checklist_header_cell: {
                View layoutView = LayoutInflater.from(context).inflate(R.layout.checklist_header_cell, parent, false);
                return new ChecklistHeaderViewHolder(layoutView);
            }
            case R.layout.checklist_item_cell: {
                View layoutView = LayoutInflater.from(context).inflate(R.layout.checklist_item_cell, parent, false);
                return new ChecklistItemViewHolder(layoutView);
            }
            case R.layout.checklist_new_item: {
                View layoutView = LayoutInflater.from(context).inflate(R.layout.checklist_new_item, parent, false);
                return new ChecklistNewItemViewHolder(layoutView);
            }
            case R.layout.checklist_footer_cell: {
                View layoutView = LayoutInflater.from(context).inflate(R.layout.checklist_footer_cell, parent, false);
                return new ChecklistFooterViewHolder(layoutView);
            }
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ChecklistHeaderViewHolder) {
            ChecklistHeaderViewHolder holder = (ChecklistHeaderViewHolder)viewHolder;
            // The maximum is the item count, so with zero items the bar's maximum is 0.
            holder.progressBar.setMax(itemsList.size());
            int progress = 0;
            // With 3 of 5 items checked, the bar shows 3 of 5.
            for (ChecklistElementModel model : itemsList) {
                if (model.checked) {
                    progress ++;
                }
            }
            holder.progressBar.setProgress(progress);
        }
        if (viewHolder instanceof ChecklistItemViewHolder) {
            ChecklistElementModel model = this.itemsList.get(position - 1);
            ChecklistItemViewHolder holder = (ChecklistItemViewHolder)viewHolder;

            // setText also runs the TextWatcher attached in the holder, which writes the text into
            // the model at the holder's adapter position.
            holder.checkBox.setChecked(model.checked);
            holder.editText.setText(model.text);

            // Both branches set the strike-through flag and the colour explicitly, because
            // recycled holders may still carry the other state.
            if (model.checked) {
                holder.editText.setPaintFlags(holder.editText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                int color = ContextCompat.getColor(context, R.color.gray_155);
                holder.editText.setTextColor(color);
            } else {
                holder.editText.setPaintFlags(holder.editText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                int color = ContextCompat.getColor(context, R.color.black);
                holder.editText.setTextColor(color);
            }
        }
        if (viewHolder instanceof ChecklistNewItemViewHolder) {
            ChecklistNewItemViewHolder holder = (ChecklistNewItemViewHolder)viewHolder;
            if (shouldFocusNewItem) {
                // Cleared before focusing, so only one bind takes focus for each added item.
                shouldFocusNewItem = false;
                UIUtils.requestKeyboardFocus(context, holder.editText);
            }
        }
    }

    public void setItemsList(List<ChecklistElementModel> models) {
        // The caller's list is kept by reference, not copied, so it sees every edit made here.
        itemsList = models;
        notifyDataSetChanged();
        Timber.v("ChecklistAdapter setItemsList");
    }
    public Context getContext() {
        return context;
    }

    /**
     * The new element goes at the end of the list, just before the new-item cell.
     * focusAfterCompletion is true from the editor action and false from focus loss.
     */
    private void createNewChecklistItem(String value, boolean focusAfterCompletion) {
        ChecklistElementModel newModel = new ChecklistElementModel();
        newModel.checked = false;
        newModel.text = value;
        itemsList.add(newModel);
        shouldFocusNewItem = focusAfterCompletion;
        notifyDataSetChanged();
    }

    public void deleteChecklistItem(int position) {
        // Takes an adapter position: position 1 removes index 0.
        int itemPosition = position - 1;
        itemsList.remove(itemPosition);
        notifyDataSetChanged();
    }

    public void swipeToComplete(int position) {
        int itemPosition = position - 1;
        ChecklistElementModel model = itemsList.get(itemPosition);
        // Flips the checked state in place. The model is the same object that is set back.
        model.checked = !model.checked;
        itemsList.set(itemPosition, model);
        notifyDataSetChanged();
    }

    public boolean moveChecklistItem(int fromPosition, int toPosition) {
        //Ignoring header
        if (toPosition == 0 || toPosition > itemsList.size()) {
            return false;
        }
        // Swaps the two elements rather than shifting the ones between. notifyItemMoved is used
        // instead of a full refresh, so a running drag keeps its animation.
        Collections.swap(itemsList, fromPosition - 1, toPosition - 1);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    //Assigns order ids by current position
    public List<ChecklistElementModel> formatChecklistModels() {
        // orderId becomes the zero-based index in the current list order, and the same list is
        // returned.
        int i = 0;
        for (ChecklistElementModel model : itemsList) {
            model.orderId = i;
            i++;
        }
        return itemsList;
    }

    //Commits text typed into the new item cell, if it has focus
    public void saveDataAndRemoveFocus() {
        // getFocusedChild gives the direct row view that contains focus, if any.
        View focusedView = recyclerView.getFocusedChild();
        if (focusedView != null) {
            RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(focusedView);
            if (holder != null) {
                // Only the new-item cell is handled, since item rows already write their text into
                // the model on every change.
                if (holder instanceof ChecklistNewItemViewHolder) {
                    ChecklistNewItemViewHolder newItemHolder = (ChecklistNewItemViewHolder)holder;
                    // Runs the Done action by hand, so the new-item listener adds the typed text,
                    // or only clears focus when it is blank.
                    newItemHolder.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                }
            }
        }
    }

    public class ChecklistHeaderViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public View infoView;

        public ChecklistHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
            infoView = itemView.findViewById(R.id.infoView);

            // The progress bar is tinted with the main foreground colour.
            int color = ContextCompat.getColor(context, R.color.main_foreground);
            progressBar.setProgressTintList(ColorStateList.valueOf(color));

            // The info icon is shown or hidden by a setting that is read once, when the holder is
            // created.
            boolean showInfoIcon = SettingsUtils.getShowInfoIcon(context);

            infoView.setVisibility(showInfoIcon ? View.VISIBLE : View.GONE);

            infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a help page through ACTION_VIEW, passing the current locale string as
                    // the lang parameter.
                    String localeStr = SettingsUtils.getCurrentLocaleString(context);
                    String url = String.format("https://help.example/kb/checklist/?lang=%s", localeStr);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                }
            });
        }
    }

    public class ChecklistItemViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public EditText editText;

        public ChecklistItemViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
            editText = itemView.findViewById(R.id.editText);

            //Check box
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position is read when the callback runs and is made final so the posted
                    // runnable can use it.
                    final int position = getAdapterPosition();

                    boolean checkBoxChecked = checkBox.isChecked();

                    // The model is changed in place, so the caller's list gets the new state at
                    // once.
                    ChecklistElementModel model = itemsList.get(position - 1);
                    model.checked = checkBoxChecked;
                    itemsList.set(position - 1, model);

                    // Posting delays the refresh until after this callback. RecyclerView throws if
                    // the adapter is notified while it is computing a layout, and this callback
                    // can run during a bind.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Row 0 is the header, and rebinding it recounts the checked items for
                            // the progress bar.
                            notifyItemChanged(0); //Updating progress bar

                            notifyItemChanged(position);

                            // This needs context to be an Activity. Clearing focus also ends any
                            // edit still open in another row.
                            View currentFocusedView = ((Activity) context).getCurrentFocus();
                            if (currentFocusedView != null) {
                                currentFocusedView.clearFocus();
                            }
                        }
                    });

                }
            });

            //EditText
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Text is typed with sentence capitalisation.
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every keystroke is written into the model, so existing items need no
                    // separate save step.
                    int itemPosition = getAdapterPosition();
                    String text = editText.getText().toString();

                    ChecklistElementModel model = itemsList.get(itemPosition - 1);
                    model.text = text;
                    itemsList.set(itemPosition - 1, model);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            //Rebinds the item after it loses focus
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // When focus is lost, a rebind is posted so the row shows the model's state
                    // again.
                    if (!hasFocus) {
                        int position = getAdapterPosition();
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemChanged(position);
                            }
                        });
                    }
                }
            });
            //Editor done listener
            //Done, search or Enter clears focus and hides the keyboard
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // For IME actions event is null. The Enter key counts only on ACTION_DOWN, so
                    // the matching key-up does not run this a second time.
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_SEARCH ||
                            (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                        // Clearing focus runs the focus listener above, which rebinds the row.
                        editText.clearFocus();
                        UIUtils.hideKeyboardForActivity((Activity) context);

                        return true; // consume.
                    }
                    return false; // pass on to other listeners.
                }
            });
        }
    }

    public class ChecklistNewItemViewHolder extends RecyclerView.ViewHolder {
        public EditText editText;

        /**
         * Kept in a field so it can be attached again after the editor action removes it.
         */
        private View.OnFocusChangeListener onFocusChangeListener;

        public ChecklistNewItemViewHolder(@NonNull View itemView) {
            super(itemView);
            editText = itemView.findViewById(R.id.editText);

            //EditText
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            //Editor done listener
            //Done, search or Enter adds the typed text as a new item; empty text just clears focus
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_SEARCH ||
                            (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                        // The focus listener is removed first, so clearing focus or the rebind
                        // that follows an addition cannot add the same text a second time.
                        editText.setOnFocusChangeListener(null);

                        String text = editText.getText().toString();
                        int length = text.trim().length();
                        // Text of only whitespace, such as "  ", trims to length 0 and is not
                        // added.
                        if (length == 0) {
                            UIUtils.hideKeyboardForActivity((Activity) context);
                            editText.clearFocus();
                            // The listener is put back after 200 ms, once the focus change caused
                            // by clearFocus has been delivered without it.
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    editText.setOnFocusChangeListener(onFocusChangeListener);
                                }
                            }, 200);
                            return true;
                        }

                        // The field is emptied before the element is added, so the rebound cell
                        // starts blank. Passing true makes that bind give it keyboard focus again.
                        editText.setText("");

                        createNewChecklistItem(text, true);

                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                editText.setOnFocusChangeListener(onFocusChangeListener);
                            }
                        }, 200);

                        return true; // consume.
                    }
                    return false; // pass on to other listeners.
                }
            });

            //On losing focus, adds the typed text as a new item
            onFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        // The text is saved in a local before the field is cleared, because the
                        // posted runnable needs it afterwards.
                        String valueStr = editText.getText().toString();
                        int length = valueStr.trim().length();
                        if (length == 0) {
                            UIUtils.hideKeyboardForActivity((Activity) context);
                            return;
                        }
                        editText.setText("");
                        // The element is added in a posted runnable rather than inside the focus
                        // callback, and without taking focus back.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                UIUtils.hideKeyboardForActivity((Activity) context);
                                createNewChecklistItem(valueStr, false);
                            }
                        });
                    }
                }
            };
            // Attached here at creation. The editor action removes it and puts it back.
            editText.setOnFocusChangeListener(onFocusChangeListener);
        }
    }

    public class ChecklistFooterViewHolder extends RecyclerView.ViewHolder {
        public ChecklistFooterViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
