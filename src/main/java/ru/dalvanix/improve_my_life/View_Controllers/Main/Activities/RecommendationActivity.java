/*
 * Shows a recommendation whose text, optional image and filter hints arrive as intent extras, or a
 * tutorial sample of one. onCreate reads the extras into fields first, because setupControls and
 * acceptClicked both depend on them. Outside tutorial mode, an eventId can start a completion
 * request, which onStop cancels if it is still pending. Accept logs two analytics events and
 * forwards the filter hints to MainActivity. In tutorial mode the accept button is hidden, a snack
 * bar offers skipping, and tapping an overlay view shows a prompt near the top-right corner.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.smartlook.sdk.smartlook.Smartlook;

import retrofit2.Call;

import ru.dalvanix.improve_my_life.Classes.API.BaseResponse;
import ru.dalvanix.improve_my_life.Classes.BaseActivity;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.Interfaces.SnackDelegate;
import ru.dalvanix.improve_my_life.R;

import timber.log.Timber;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class RecommendationActivity extends BaseActivity
        implements SnackDelegate {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendation);

        rootView = findViewById(R.id.rootView);
        toolbar = findViewById(R.id.toolbar);
        imageBlockView = findViewById(R.id.imageBlock);
        imageView = findViewById(R.id.imageView);
        textLabel = findViewById(R.id.textLabel);
        acceptButton = findViewById(R.id.acceptButton);
        clickView = findViewById(R.id.clickView);

        // Must run before setupControls, which renders pushText and reads tutorialMode.
        parsePushArgs();

        setupActionBar();
        setupControls();
    }

    private View rootView;
    private Toolbar toolbar;
    /**
     * Filter hints forwarded to MainActivity on accept. pushImportance and pushUrgency stay null
     * when their extra is absent or negative.
     */
    private String pushText, pushType, pushCategory, eventId;
    private String recType;
    private Integer pushImportance, pushUrgency;
    private boolean pushOutdated;
    private ImageView imageView;
    private TextView textLabel;
    private Button acceptButton;
    private View imageBlockView;
    private View clickView;

    private boolean tutorialMode;
    /**
     * Set whenever an eventId arrives outside tutorial mode. An eventId without push_type still
     * sets it, but the early return below means no completion request is sent. The request's
     * callback clears it once it reports complete.
     */
    private boolean needToCompleteEvent;
    private Call<BaseResponse> completeEventCall;


    @Override
    protected void onStop() {
        // Cancels a completion request that is still in flight when the screen stops. The callback
        // also ignores results once the activity is finishing.
        if (completeEventCall != null)
            completeEventCall.cancel();
        super.onStop();
    }

    private void parsePushArgs(){
        tutorialMode = getIntent().getBooleanExtra("tutorial", false);
        String text = getIntent().getStringExtra("push_text");
        String type = getIntent().getStringExtra("push_type");
        String category = getIntent().getStringExtra("push_category");
        // -1 marks an absent extra, and only values >= 0 are copied into the nullable fields. For
        // example, push_importance 2 becomes pushImportance 2, while a missing extra leaves the
        // field null so it is never forwarded.
        int importance = getIntent().getIntExtra("push_importance", -1);
        int urgency = getIntent().getIntExtra("push_urgency", -1);
        boolean outdated = getIntent().getBooleanExtra("push_outdated", false);
        String imageUrl = getIntent().getStringExtra("push_image");
        eventId = getIntent().getStringExtra("eventId");
        recType = getIntent().getStringExtra("recType");

        // Tutorial mode shows a bundled image and the given text, and skips event completion and
        // all filter hints.
        if (tutorialMode) {
            imageBlockView.setVisibility(View.VISIBLE);
            Glide.with(this).load(R.drawable.tutorial_recommendation).into(imageView);
            pushText = text;
            return;
        }

        if (eventId != null) {
            needToCompleteEvent = true;
        }

        if (type == null) return;
        pushText = text;
        pushType = type;
        if (category != null) pushCategory = category;
        if (importance >= 0) pushImportance = importance;
        if (urgency >= 0) pushUrgency = urgency;
        pushOutdated = outdated;
        // An empty image URL is treated like a missing one, so the image block keeps its layout
        // visibility.
        if (imageUrl != null && imageUrl.length() > 0) {
            imageBlockView.setVisibility(View.VISIBLE);
            Glide.with(this).load(imageUrl).fitCenter().into(imageView);
        }

        if (needToCompleteEvent)
            completeEvent(eventId);
    }

    private void setupActionBar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(R.string.activity_recommendation);
    }

    private void setupControls() {
        try {
            // Html.fromHtml renders markup in the text. The catch keeps setup going if rendering
            // throws, leaving the label as the layout had it.
            textLabel.setText(Html.fromHtml(pushText));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        acceptButton.setVisibility(tutorialMode ? View.GONE : View.VISIBLE);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptClicked();
            }
        });

        if (tutorialMode) {
            // Stage 2 of the tutorial. This activity is passed as the SnackDelegate, so choosing
            // to skip calls skipClicked.
            UIUtils.showSnackBarForTutorialStage(this, rootView, 2, this);

            clickView.setVisibility(View.VISIBLE);
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRecommendationCloseTutorial();
                }
            });
        }
        else {
            clickView.setVisibility(View.GONE);
        }
    }

    private void acceptClicked() {
        Bundle bundle = new Bundle();
        // Both analytics events carry recType, which is null when the extra was absent.
        bundle.putString("Тип рекомендации", recType);
        Smartlook.trackCustomEvent("Перейти из рекомендации", bundle);

        Bundle params = new Bundle();
        params.putString("recommendationId", recType);
        FirebaseAnalytics.getInstance(this).logEvent("RecommendationGo", params);

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instance in the task, removing
        // activities above it, rather than stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // push_type is always put, even when null, so getExtras() below always returns a bundle.
        // The optional hints are added only when set, and push_outdated only when true.
        intent.putExtra("push_type", pushType);
        if (pushCategory != null) intent.putExtra("push_category", pushCategory);
        if (pushImportance != null) intent.putExtra("push_importance", pushImportance);
        if (pushUrgency != null) intent.putExtra("push_urgency", pushUrgency);
        if (pushOutdated) intent.putExtra("push_outdated", pushOutdated);
        Timber.v("Intent MainActivity: %s", intent.getExtras().toString());
        startActivity(intent);
        finish();
    }

    private void completeEvent(String eventId) {
        completeEventCall = APILoaderHelper.completeEvent(this, eventId, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer error, boolean complete) {
                // Results that arrive after finish are dropped. Otherwise the flag stays set when
                // complete is false; the error code is not read here.
                if (isFinishing()) return;
                needToCompleteEvent = !complete;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.recommendation, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.cancel) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void skipClicked() {
        // Called from the tutorial snack bar. It returns RESULT_OK with skipTutorial=true to the
        // caller, then closes.
        Intent intent = new Intent();
        intent.putExtra("skipTutorial", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void showRecommendationCloseTutorial() {
        int colorLoadingBackground = ContextCompat.getColor(this, R.color.loading_background);
        int colorTutorialMain  = ContextCompat.getColor(this, R.color.tutorial_main);
        int colorWhite  = ContextCompat.getColor(this, R.color.white);
        int colorTransparent  = ContextCompat.getColor(this, R.color.transparent);

        // Targets a point 32dp from the right edge and 51dp from the top. For example, on a
        // 1080px-wide screen at 3 pixels per dp, x = 1080 - 96 = 984 and y = 153.
        int x = UIUtils.getScreenSize(this).x - UIUtils.getPixelsInDp(this, 32);
        int y = UIUtils.getPixelsInDp(this, 51);

        MaterialTapTargetPrompt.Builder builder = new MaterialTapTargetPrompt.Builder(this)
                .setTarget(x, y)
                .setBackgroundColour(colorTutorialMain)
                .setSecondaryTextColour(colorWhite)
                .setFocalColour(colorTransparent)
                .setSecondaryText(R.string.tutorial_recommendation_close)
                .setTextPadding(R.dimen.tutorial_text_padding)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                    }
                });
        builder.show();
    }
}
