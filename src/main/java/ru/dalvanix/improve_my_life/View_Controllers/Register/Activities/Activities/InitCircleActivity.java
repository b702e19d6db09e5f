/*
 * Shows eight life categories, each rated on a 1–10 scale, and sends the ratings to the server.
 * When editing is allowed, it also sends the label chosen for each category. Segment info is
 * loaded first, and only its callback calls showActualFormMode to build the rows. The rows take
 * their values from the server's current balance in main or tutorial mode, or start at the lowest
 * value during initial setup. Each row is ten ImageButtons. Touching one stores a zero-based value
 * in selectedValuesDict and redraws that row. Saving fires one or two requests, counted down in
 * onDataSended, and full success leads back to MainActivity.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.dalvanix.improve_my_life.Classes.API.GetSegmentsInfoResponse;
import ru.dalvanix.improve_my_life.Classes.API.LifeCircleResponse;
import ru.dalvanix.improve_my_life.Classes.BaseActivity;
import ru.dalvanix.improve_my_life.Classes.Dialogs.CategorySynonymSelectDialog;
import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Model.SegmentInfoModel;
import ru.dalvanix.improve_my_life.Classes.Objects.CategorySynonymsInfo;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.DataHelper;
import ru.dalvanix.improve_my_life.Helpers.EnumUtils;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.Interfaces.CategorySynonymSelectDelegate;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;

public class InitCircleActivity extends BaseActivity implements CategorySynonymSelectDelegate {
    private Toolbar toolbar;
    private View rootView;
    private LinearLayout rootLinearLayout;
    private View buttonsContainerView;
    private Button cancelButton;
    private Button saveButton;

    /**
     * For each row index 0–7, holds that row's ten buttons in left-to-right order. setupSeekBar
     * rebuilds the entry, and updateViews walks it to recolor the row.
     */
    private LinkedHashMap<Integer, List<ImageButton>> buttonsDict;
    /**
     * Maps row index to the selected value, zero-based: 0 shows as 1 of 10 and 9 as 10 of 10.
     * Server values are shifted down by one on load and up by one on send.
     */
    private LinkedHashMap<Integer, Integer> selectedValuesDict;
    /**
     * Computed in setupSeekBar from the screen width and shared by all rows. updateViews draws
     * bitmaps exactly this wide.
     */
    private int buttonWidth;

    /**
     * Fixes the row order: row i means categoriesList[i], and sendInitBalance sends the values in
     * this same order.
     */
    private CategoryEnum[] categoriesList = new CategoryEnum[]{CategoryEnum.Health, CategoryEnum.Relations, CategoryEnum.People, CategoryEnum.Vocation, CategoryEnum.Money, CategoryEnum.Perfect, CategoryEnum.Bright, CategoryEnum.Spirit};
    private boolean mainMode;
    private boolean tutorialMode;

    /**
     * Filled by reloadSegmentsInfo. updateViews and showDialog look up each category here, so no
     * row can be drawn before it is loaded.
     */
    private LinkedHashMap<CategoryEnum, CategorySynonymsInfo> segmentsInfo;
    private View loadingView;
    /**
     * Counts the save requests still pending. sendSuccess combines their results with AND.
     */
    int loadCounter;
    boolean sendSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_init_circle);

        toolbar = findViewById(R.id.toolbar);
        rootView = findViewById(R.id.rootView);
        rootLinearLayout = findViewById(R.id.rootLinearLayout);
        buttonsContainerView = findViewById(R.id.buttonsContainerView);
        cancelButton = findViewById(R.id.cancelButton);
        saveButton = findViewById(R.id.saveButton);
        loadingView = findViewById(R.id.loadingView);
        loadingView.setVisibility(View.GONE);

        parseArgs();
        setupActionBar();
        setupControls();
        // Segment info must arrive before any row is built. The form itself is shown from this
        // call's callback.
        reloadSegmentsInfo(false);
    }

    private void parseArgs() {
        if (getIntent() != null) {
            // Missing extras default to false, which means initial-setup mode.
            mainMode = getIntent().getBooleanExtra("mainMode", false);
            tutorialMode = getIntent().getBooleanExtra("tutorialMode", false);
        }
    }
    private void setupActionBar(){
        setSupportActionBar(toolbar);
        // No Up arrow is shown. The screen is left through Cancel or by saving.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(R.string.activity_init_circle);
    }
    private void setupControls() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToRootActivity();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendDataToAPI();
            }
        });

        // The hint is shown only when the row titles can be tapped to change the category label.
        if (canEditSegmentsInfo())
            UIUtils.showSnackBar(this, rootView, getString(R.string.init_circle_hint), "", null);
    }

    private void showActualFormMode() {
        cancelButton.setEnabled(true);

        // An existing user's rows are built after the saved life circle loads, so they show the
        // current ratings.
        if (mainMode || tutorialMode) {
            reloadLifeCircleFromAPI();

            if (tutorialMode) {
                // Posting queues the alert on the UI thread's message queue. It runs after the
                // current setup pass instead of during it.
                rootLinearLayout.post(new Runnable() {
                    @Override public void run() {
                        UIUtils.showAlertDialog(InitCircleActivity.this, getString(R.string.measure_your_life), getString(R.string.measure_life_description));
                    }
                });
            }

            // Cancel is active (red) only in main or tutorial mode. During initial setup it is
            // gray and disabled, so saving is the only way forward.
            enableCancelButton(true);
        } else {
            rootLinearLayout.post(new Runnable() {
                @Override public void run() {
                    UIUtils.showAlertDialog(InitCircleActivity.this, getString(R.string.measure_your_life), getString(R.string.measure_life_description));
                }
            });

            // Passing null is fine here: with neither mode set, setupSeekBars never reads
            // initialValues and starts every row at 0.
            setupSeekBars(null);
            enableCancelButton(false);
        }
    }
    private void enableCancelButton(boolean enabled) {
        int drawableId = (enabled ? R.drawable.button_red : R.drawable.button_gray);
        Drawable drawable = getDrawable(drawableId);

        cancelButton.setBackground(drawable);
        cancelButton.setEnabled(enabled);
    }

    //API
    private void reloadLifeCircleFromAPI() {
        loadingView.setVisibility(View.VISIBLE);

        APILoaderHelper.loadLifeCircle(this, new APILoaderHelper.lifeCircleCompletedHandler() {
            @Override
            public void completed(LifeCircleResponse response, boolean success) {
                // A late response after the screen has begun closing is ignored.
                if (isFinishing()) return;
                loadingView.setVisibility(View.GONE);
                if (!success) {
                    showLifeCircleLoadErrorDialog();
                    return;
                }

                selectedValuesDict = new LinkedHashMap<>();
                // Server balance values are 1-based, so one is subtracted; for example 7 becomes
                // 6. The cast is applied before the subtraction and drops any fractional part.
                selectedValuesDict.put(0, (int)response.balance.value1 - 1);
                selectedValuesDict.put(1, (int)response.balance.value2 - 1);
                selectedValuesDict.put(2, (int)response.balance.value3 - 1);
                selectedValuesDict.put(3, (int)response.balance.value4 - 1);
                selectedValuesDict.put(4, (int)response.balance.value5 - 1);
                selectedValuesDict.put(5, (int)response.balance.value6 - 1);
                selectedValuesDict.put(6, (int)response.balance.value7 - 1);
                selectedValuesDict.put(7, (int)response.balance.value8 - 1);
                // setupSeekBars builds fresh maps and then fills selectedValuesDict again from
                // this map's values.
                setupSeekBars(selectedValuesDict);
            }
        });
    }

    /**
     * finishMode is true only after a successful save. The info is then reloaded and the screen
     * closes, instead of building the form.
     */
    private void reloadSegmentsInfo(boolean finishMode) {
        loadingView.setVisibility(View.VISIBLE);

        APILoaderHelper.loadSegmentsInfo(this, new APILoaderHelper.getSegmentsInfoCompletedHandler() {
            @Override
            public void completed(GetSegmentsInfoResponse response, boolean success) {
                loadingView.setVisibility(View.GONE);
                // On failure only an alert is shown. The form is never built, and Save does
                // nothing because segmentsInfo stays null.
                if (!success) {
                    UIUtils.showAlertDialog(InitCircleActivity.this, getString(R.string.warning), getString(R.string.error_generic_load));
                    return;
                }

                if (finishMode) {
                    finishActivity();
                    return;
                }

                segmentsInfo = DataHelper.parseSegmentsInfo(response);
                showActualFormMode();
            }
        });
    }

    private void setupSeekBars(HashMap<Integer, Integer> initialValues) {
        selectedValuesDict = new LinkedHashMap<>();
        buttonsDict = new LinkedHashMap<>();

        //setup seek bars
        for (int i = 0; i < 8; i++) {
            // In main or tutorial mode, initialValues must hold keys 0–7, or unboxing a missing
            // value fails. In initial setup every row starts at 0, shown as 1 of 10.
            int initialValue = (mainMode || tutorialMode) ? initialValues.get(i) : 0;
            View seekBarView = setupSeekBar(i, initialValue);
            rootLinearLayout.addView(seekBarView);
        }

        // Save and Cancel appear only once the rows exist.
        buttonsContainerView.setVisibility(View.VISIBLE);
   }

    /**
     * Runs after a label change. It removes every row and rebuilds them from the current
     * selections, so ratings survive and titles show the new label.
     */
    private void refreshSeekBars() {
        buttonsDict = new LinkedHashMap<>();
        rootLinearLayout.removeAllViews();

        for (int i = 0; i < 8; i++) {
            View seekBarView = setupSeekBar(i, selectedValuesDict.get(i));
            rootLinearLayout.addView(seekBarView);
        }
    }

    private View setupSeekBar(int indexSeekBar, Integer initialValue) {

        //create cell view
        View actionView = LayoutInflater.from(this).inflate(R.layout.circle_init_cell, null);

        int cellHeightInDp = 60;
        int cellHeight = UIUtils.getPixelsInDp(this, cellHeightInDp);
        int bottomSpaceInPixels = UIUtils.getPixelsInDp(this, 3);
        actionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeight));
        // The row index is kept in the tag and read back by updateViews.
        actionView.setTag(indexSeekBar);

        //setup views
        LinearLayout progressContainerView = actionView.findViewById(R.id.progressContainerView);
        TextView titleLabel = actionView.findViewById(R.id.titleLabel);
        if (canEditSegmentsInfo()) {   //subscription
            titleLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CategoryEnum category = categoriesList[indexSeekBar];
                    showDialog(category);
                }
            });
        }
        ImageView imageView = actionView.findViewById(R.id.imageView);
        int imageResourceId = EnumUtils.formatCategoryImage(categoriesList[indexSeekBar]);
        imageView.setImageResource(imageResourceId);

        int circleMargin = UIUtils.getPixelsInDp(this, 2);
        int maxHeight = cellHeight - bottomSpaceInPixels;
        // The ten buttons share the screen width minus 74dp. For example, at 1080px width and
        // density 3: (1080 − 222) / 10 = 85 with integer division, minus the 6px margin, gives
        // 79px.
        buttonWidth = (UIUtils.getScreenSize(this).x - UIUtils.getPixelsInDp(this, 74)) / 10 - circleMargin;

        //fill buttons
        buttonsDict.put(indexSeekBar, new ArrayList<ImageButton>());

        for (int i = 0; i < 10; i++) {
            ImageButton button = new ImageButton(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT);

            // Every button except the first gets a left margin. With the example numbers a row
            // takes 10 × 79 + 9 × 6 = 844px.
            if (i > 0) {
                layoutParams.setMargins(circleMargin, 0, 0, 0);
            }

            button.setLayoutParams(layoutParams);
            button.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
            button.setTag(i);

            // The same half-height padding goes on top and bottom. For example, a 60dp cell at
            // density 3 is 180px; minus 9px it gives 171, so the padding is 85px each side.
            int paddingInPixels = (int)(maxHeight * 0.5f);
            button.setPadding(0, paddingInPixels, 0, paddingInPixels);

            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The button's position, 0–9, becomes the row's zero-based value directly.
                    int newValue = (int)view.getTag();
                    selectedValuesDict.put(indexSeekBar, newValue);
                    updateViews(actionView);
                    // Returning false leaves the touch event unconsumed. Each down or move event
                    // over a button stores its value again and redraws the row.
                    return false;
                }
            });

            ArrayList<ImageButton> list = (ArrayList<ImageButton>)buttonsDict.get(indexSeekBar);
            list.add(button);
            buttonsDict.put(indexSeekBar, list);

            progressContainerView.addView(button);
        }

        // The initial value is stored only after all ten buttons exist, because updateViews walks
        // this row's button list.
        selectedValuesDict.put(indexSeekBar, initialValue);
        updateViews(actionView);
        return actionView;
    }

    private void updateViews(View view) {
        //update views
        int index = (int)view.getTag();
        int currentValue = selectedValuesDict.get(index);
        CategoryEnum category = categoriesList[index];
        CategorySynonymsInfo categorySynonymsInfo = segmentsInfo.get(category);
        String selectedSynonym = categorySynonymsInfo.getSelectedSynonymText();
        // For example, a stored value of 6 gives "<label> 7 <from> 10".
        String text = String.format("%s %d %s 10", selectedSynonym, (currentValue + 1), getString(R.string.from));

        TextView titleLabel = view.findViewById(R.id.titleLabel);
        titleLabel.setText(text);

        List<ImageButton> buttonsList = buttonsDict.get(index);
        for (ImageButton button : buttonsList) {
            int buttonValue = (int)button.getTag();
            int maxHeight = UIUtils.getPixelsInDp(this, 3);

            // Bitmap.createBitmap rejects zero or negative sizes, so drawing is skipped if the
            // computed width is not positive.
            if (buttonWidth > 0 && maxHeight > 0) {
                Bitmap bmp = Bitmap.createBitmap(buttonWidth, maxHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);

                // Buttons whose tag is at most the current value are colored. For a value of 6,
                // buttons 0–6 take the value's color and 7–9 stay gray.
                int color = (buttonValue < currentValue + 1) ? UIUtils.getCircleValueColor(this, currentValue) : ContextCompat.getColor(this, R.color.circle_gray);

                canvas.drawColor(color);
                button.setImageBitmap(bmp);
            }
        }
    }

    private void showLifeCircleLoadErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(getString(R.string.error_generic_load));
        // Repeat retries the load. Cancel closes the screen, since there are no values to show.
        builder.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                reloadLifeCircleFromAPI();
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    //with a subscription, or on the initial setup (neither tutorial nor main mode)
    private boolean canEditSegmentsInfo() {
        return SettingsUtils.isSubscriptionPurchased(this) || (!tutorialMode && !mainMode);
    }

    //API
    private void sendDataToAPI() {
        // Nothing is sent until both the rows and the segment info exist.
        if (selectedValuesDict == null || segmentsInfo == null) return;

        // Two requests go out when labels are editable (balance and segments), otherwise one
        // (balance only).
        loadCounter = canEditSegmentsInfo() ? 2 : 1;
        sendSuccess = true;

        loadingView.setVisibility(View.VISIBLE);
        // Both requests run at the same time. Their completion order does not matter, because
        // onDataSended waits for the counter to reach zero.
        sendInitBalance();
        if (canEditSegmentsInfo())
            sendSegmentsInfo();
    }

    private void onDataSended(boolean result) {
        loadCounter--;
        // A single failure fails the whole save. For example, if the balance succeeds but the
        // segments fail, the counter goes 2 → 1 → 0 with sendSuccess false, and the alert is
        // shown.
        sendSuccess = sendSuccess && result;

        if (loadCounter > 0) return;
        if (isFinishing()) return;

        loadingView.setVisibility(View.GONE);

        // On failure the form stays as it is. Saving again resends every request.
        if (!sendSuccess) {
            UIUtils.showAlertDialog(InitCircleActivity.this, getString(R.string.warning), getString(R.string.error_generic_send));
        } else {
            // When labels were editable, segment info is reloaded in finish mode before leaving.
            if (canEditSegmentsInfo())
                reloadSegmentsInfo(true);
            else
                finishActivity();
        }
    }


    private void sendSegmentsInfo() {
        APILoaderHelper.editSegmentsInfo(this, formatSegmentsForAPI(), new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer errorCode, boolean success) {
                onDataSended(success);
            }
        });
    }

    private ArrayList<SegmentInfoModel> formatSegmentsForAPI() {
        ArrayList<SegmentInfoModel> segments = new ArrayList<>();

        // Produces one model per category, in the insertion order of segmentsInfo. Each model
        // pairs the category id with its selected label id.
        for (Map.Entry<CategoryEnum, CategorySynonymsInfo> pair : segmentsInfo.entrySet()) {
            CategoryEnum category = pair.getKey();
            CategorySynonymsInfo info = pair.getValue();

            String catId = EnumUtils.formatCatIdString(category);
            String synonId = info.getSelectedSynonymId();

            SegmentInfoModel segmentInfoModel = new SegmentInfoModel();
            segmentInfoModel.catId = catId;
            segmentInfoModel.synonymId = synonId;

            segments.add(segmentInfoModel);
        }
        return segments;
    }

    private void sendInitBalance() {
        ArrayList<Integer> values = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Values go back to 1-based; for example a stored 6 is sent as 7.
            int value = selectedValuesDict.get(i) + 1;
            values.add(value);
        }

        APILoaderHelper.initBalance(this, values, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer errorCode, boolean success) {
                onDataSended(success);
            }
        });
    }

    private void finishActivity() {
        // Any run outside main mode, tutorial mode included, turns on the tutorial flag and logs
        // the tutorial_begin analytics event.
        if (!mainMode) {
            SettingsUtils.setShowingTutorial(this, true);

            Bundle bundle = new Bundle();
            FirebaseAnalytics.getInstance(InitCircleActivity.this).logEvent("tutorial_begin", bundle);
        }

        navigateToRootActivity();
    }

    private void navigateToRootActivity () {
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity to the front instead of stacking a new
        // one. finish then removes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void showDialog(CategoryEnum category) {
        CategorySynonymSelectDialog dialog = new CategorySynonymSelectDialog();
        dialog.delegate = this;

        Bundle args = new Bundle();
        CategorySynonymsInfo currentInfo = segmentsInfo.get(category);
        String catId = EnumUtils.formatCatIdString(category);
        // The category's label info goes to the dialog as Gson JSON under "data", with the
        // category id under "catId".
        String synonymsData = new Gson().toJson(currentInfo);
        args.putString("catId", catId);
        args.putString("data", synonymsData);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), null);
    }

    // ********************* Delegates **************************** //

    // ********************* CategorySynonymSelectDelegate **********************

    @Override
    public void onSelected(CategoryEnum category, int newSelectedIndex) {
        CategorySynonymsInfo currentInfo = segmentsInfo.get(category);
        // This changes the object held inside segmentsInfo. Both the row titles and
        // formatSegmentsForAPI then see the new choice.
        currentInfo.selectedIndex = newSelectedIndex;
        refreshSeekBars();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.init_circle, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Done menu item saves exactly like the Save button.
        if (item.getItemId() == R.id.done) {
            sendDataToAPI();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
