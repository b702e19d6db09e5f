/*
 * Shows one achievement, which it takes either as an event id looked up in Realm and, failing
 * that, fetched from the API, or as an EventModel passed as JSON in the intent. The result is held
 * in eventEntity, and refreshUIFields renders it into the toolbar title, image, comment, rarity
 * line and records list. While the activity opens outside tutorial mode, it also reports the event
 * as completed to the API. The share button renders the achievement image to a PNG in the cache
 * and shares it through a FileProvider URI. Tutorial mode swaps in a bundled image, disables both
 * buttons and drives a tap-target prompt and a tutorial snackbar.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit2.Call;

import ru.dalvanix.improve_my_life.Classes.API.BaseResponse;
import ru.dalvanix.improve_my_life.Classes.API.EventDetailsResponse;
import ru.dalvanix.improve_my_life.Classes.BaseActivity;
import ru.dalvanix.improve_my_life.Classes.Model.EventModel;
import ru.dalvanix.improve_my_life.Database.EventEntity;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.Interfaces.SnackDelegate;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters.AchievementRecordsAdapter;

import timber.log.Timber;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Implements SnackDelegate so that the tutorial snackbar can report a skip back through
 * skipClicked.
 */
public class AchievementDetailsActivity extends BaseActivity implements SnackDelegate {
    private View rootView;
    private View contentView;
    private Toolbar toolbar;
    private View recyclerViewContainer;
    private RecyclerView recyclerView;
    private AchievementRecordsAdapter recordsAdapter;
    private ImageView imageView;
    private TextView commentLabel;
    private TextView rarityLabel;
    private Button shareButton;
    private Button myAchievementsButton;
    private View myAchievementsContainer;
    /**
     * Only tutorialMode has an explicit initializer, but all three are booleans and start false;
     * parseArgs sets all three from the intent.
     */
    private boolean needToCompleteEvent, modalMode, tutorialMode = false;
    private View closeMenuItem;
    private MaterialTapTargetPrompt tutorialView;
    private View loadingView;
    /**
     * Stays null until a Realm lookup, a JSON model or the API load supplies it, and every UI
     * refresh first checks for that null.
     */
    private EventEntity eventEntity;
    /**
     * Both calls are kept so that onDestroy can cancel any request still in flight.
     */
    private Call<EventDetailsResponse> eventDetailsCall;
    private Call<BaseResponse> completeEventCall;
    /**
     * The instance the stored entity is read through; it stays open until onDestroy.
     */
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievement_details);
        rootView = findViewById(R.id.rootView);
        contentView = findViewById(R.id.contentView);
        toolbar = findViewById(R.id.toolbar);
        imageView = findViewById(R.id.imageView);
        commentLabel = findViewById(R.id.commentLabel);
        rarityLabel = findViewById(R.id.rarityLabel);
        recyclerViewContainer = findViewById(R.id.recyclerViewContrainer);
        recyclerView = findViewById(R.id.recordsRecyclerView);
        shareButton = findViewById(R.id.shareButton);
        myAchievementsButton = findViewById(R.id.myAchievmentsButton);
        myAchievementsContainer = findViewById(R.id.myAchievmentsContainer);
        loadingView = findViewById(R.id.loadingView);
        // Hidden first so that parseArgs can show it again when it falls back to an API load.
        loadingView.setVisibility(View.GONE);
        // Must run before setupActionBar and setupControls, because both read modalMode and
        // tutorialMode. If parseArgs calls finish, onCreate still runs to the end, and
        // refreshUIFields then returns early on the null entity.
        parseArgs();
        setupActionBar();
        setupControls();
        setupRecyclerView();
        refreshUIFields();
    }

    private void parseArgs() {
        tutorialMode = getIntent().getBooleanExtra("tutorial", false);
        // Outside the tutorial, every opening of this screen marks the event as completed on the
        // server.
        needToCompleteEvent = !tutorialMode;
        String eventIdReceived = getIntent().getStringExtra("eventId");
        String eventModelReceived = getIntent().getStringExtra("eventModel");

        // With neither extra present there is nothing to show, so the activity closes at once.
        if (eventIdReceived == null  && eventModelReceived == null) {
            Timber.v("eventId & eventModel is NULL");
            finish();
            return;
        }

        modalMode = getIntent().getBooleanExtra("modalMode", false);

        // An id takes precedence over a JSON model when the intent carries both.
        if (eventIdReceived != null) {
            realm = Realm.getDefaultInstance();
            eventEntity = realm.where(EventEntity.class)
                    .equalTo(EventEntity.EVENT_ID, eventIdReceived)
                    .findFirst();
            // A local miss leaves eventEntity null, so the screen stays blank behind the loading
            // view until the API callback fills it in.
            if (eventEntity == null) {
                loadEventEntityFromAPI(eventIdReceived);
            }
        } else {
            // The JSON path builds a fresh, unmanaged entity and takes the id from the model, so
            // completeEvent below still gets a real id.
            EventModel eventModel = new Gson().fromJson(eventModelReceived, EventModel.class);
            eventEntity = new EventEntity();
            eventEntity.initWithModel(eventModel);
            loadingView.setVisibility(View.GONE);
            eventIdReceived = eventModel.eventId;
        }
        if (needToCompleteEvent) {
            completeEvent(eventIdReceived);
        }
    }

    private void setupActionBar() {
        setSupportActionBar(toolbar);
        // A modal screen has no up arrow; it is closed through the close menu item instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!modalMode);
    }

    private void setupControls() {
        // Content stays hidden until refreshUIFields has an entity to show.
        contentView.setVisibility(View.GONE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In tutorial mode the button is visible but does nothing.
                if (!tutorialMode) shareClicked();

            }
        });

        // The link back to the achievements list appears only in modal or tutorial mode; a
        // normally pushed screen hides it.
        if (modalMode || tutorialMode) {
            myAchievementsContainer.setVisibility(View.VISIBLE);
            myAchievementsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!tutorialMode) myAchievmentsClicked();
                }
            });
        } else {
            myAchievementsContainer.setVisibility(View.GONE);
        }
    }


    private void setupRecyclerView() {
        // setHasFixedSize tells RecyclerView that item changes do not alter its own size; the
        // records are supplied in full through setRecordsList.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this,
                R.drawable.list_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recordsAdapter = new AchievementRecordsAdapter(this);
        recyclerView.setAdapter(recordsAdapter);
    }

    /**
     * Shows the loading view, then builds a new entity from the returned model and redraws on
     * success, or shows a warning dialog on failure. In the failure case the content stays hidden.
     */
    private void loadEventEntityFromAPI(String eventId) {
        loadingView.setVisibility(View.VISIBLE);
        eventDetailsCall = APILoaderHelper.loadEventDetails(this, eventId, new APILoaderHelper.eventDetailsCompletedHandler() {
            @Override
            public void completed(EventModel model, boolean success) {
                // The callback can arrive after the user has left, so it touches no views once the
                // activity is finishing.
                if (isFinishing()) return;
                loadingView.setVisibility(View.GONE);
                if (!success) {
                    UIUtils.showAlertDialog(AchievementDetailsActivity.this, getString(R.string.warning),
                            getString(R.string.error_event_load));
                } else  {
                    eventEntity = new EventEntity();
                    eventEntity.initWithModel(model);
                    refreshUIFields();
                }
            }
        });

    }

    /**
     * Fire-and-forget report of completion; the result only updates needToCompleteEvent.
     */
    private void completeEvent(String eventId) {
        completeEventCall = APILoaderHelper.completeEvent(this, eventId, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer resultCode, boolean success) {
                if (isFinishing()) return;
                // A success clears the flag, and a failure leaves it set.
                needToCompleteEvent = !success;
            }
        });
    }

    private void shareClicked() {
        loadingView.setVisibility(View.VISIBLE);
        // Memory and disk caches are both bypassed, and a timestamp signature makes every share
        // fetch a fresh bitmap for the URL. The loading view is hidden in onBitmapLoaded, or here
        // when the download fails.
        Glide.with(this).asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .signature(new ObjectKey(System.currentTimeMillis()))
                .load(eventEntity.getUrl())
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                                                @Nullable Transition<? super Bitmap> transition) {
                        onBitmapLoaded(resource, eventEntity.getUrl());
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        loadingView.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Writes the bitmap as a lossless PNG into cacheDir/images, then builds a content URI for the
     * same file through the app's FileProvider authority, logs a Firebase share event and opens
     * the system chooser. The finally block hides the loading view whether or not the write
     * succeeded.
     */
    private void onBitmapLoaded(Bitmap mIcon, String urlForImage) {

        try {
            // The file is named after the last URL segment with .png appended, so a URL ending in
            // /a/pic.jpg is written to cacheDir/images/pic.jpg.png, and sharing the same image
            // again overwrites it.
            String[] elements = urlForImage.split("/");
            String imageName = elements[elements.length-1];
            File path = new File(getCacheDir(), "images");
            String imageFileName = String.format("%s/%s.png", path, imageName);
            path.mkdirs();
            FileOutputStream out = new FileOutputStream(imageFileName);
            mIcon.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            //load generated image file
            File mediaStorage = new File(getCacheDir(), "images");
            String filename = String.format("%s.png", imageName);
            File imageFile = new File(mediaStorage, filename);
            Uri photoURI = FileProvider.getUriForFile(this,
                    "ru.dalvanix.improve_my_life.fileprovider", imageFile);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "achievment");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, eventEntity.getEventId());
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SHARE, params);

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the content URI without storage
            // permission.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setDataAndType(photoURI, getContentResolver().getType(photoURI));
            share.putExtra(Intent.EXTRA_STREAM, photoURI);
            share.putExtra(android.content.Intent.EXTRA_TEXT, "Improve my Life");
            startActivity(Intent.createChooser(share, getString(R.string.share_achievment)));

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on both the success path and the IOException path.
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * CLEAR_TOP brings an existing MainActivity to the front and drops the screens above it;
     * achvMode is passed so that MainActivity opens in achievements mode.
     */
    private void myAchievmentsClicked() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("achvMode", true);
        startActivity(intent);
        finish();
    }

    /**
     * Safe to call before the entity exists, and called again when the API load finishes.
     */
    private void refreshUIFields() {
        if (eventEntity == null) return;

        getSupportActionBar().setTitle(eventEntity.getTitle());
        // The tutorial always shows the bundled first-achievement image instead of the entity's
        // image URL.
        if (tutorialMode) {
            Glide.with(this)
                    .load(R.drawable.first_achievment)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        } else {
            Glide.with(this)
                    .load(eventEntity.getImg())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        }
        commentLabel.setText(eventEntity.getComment());

        // One decimal place, a literal percent sign, then the localized suffix; for example, a
        // rarity of 12.34 becomes "12.3% " plus the string from event_rarity_text.
        String rarityText = String.format("%.1f%% %s", eventEntity.getRarity(), getString(R.string.event_rarity_text));
        rarityLabel.setText(rarityText);
        recordsAdapter.setRecordsList(eventEntity.getRecords());
        // An entity with no records hides the whole records block, header container included.
        recyclerViewContainer.setVisibility(eventEntity.getRecords().size() > 0 ? View.VISIBLE : View.GONE);
        contentView.setVisibility(View.VISIBLE);
        if (tutorialMode) {
            // Stage 5 of the tutorial snackbar; its skip action comes back through skipClicked.
            UIUtils.showSnackBarForTutorialStage(this, rootView, 5, this);
        }
    }

    /**
     * Pending requests are cancelled when the screen is destroyed, so a screen that only went to
     * the background still gets its answers; the callbacks also guard with isFinishing.
     */
    @Override
    protected void onDestroy() {
        if (eventDetailsCall != null) {
            eventDetailsCall.cancel();
        }

        if (completeEventCall != null) {
            completeEventCall.cancel();
        }

        if (realm != null) {
            realm.close();
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The close item exists only in modal mode, so the tutorial prompt can only be set up
        // there.
        if (modalMode) {
            getMenuInflater().inflate(R.menu.achievment_details, menu);
            if (tutorialMode) {
                // The 500 ms delay gives the toolbar time to create the close item's view before
                // findViewById looks it up as the prompt target.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeMenuItem = findViewById(R.id.close);
                        setupTutorialView();
                    }
                }, 500);

            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.close:
                // While the tutorial prompt is finishing, a tap on close only dismisses the prompt
                // and leaves the activity open; the next tap finishes it.
                if (tutorialView != null && tutorialView.getState() == MaterialTapTargetPrompt.STATE_FINISHING) {
                    tutorialView.dismiss();
                    return false;
                }
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Highlights the close menu item with the tutorial text; the prompt is kept in tutorialView so
     * the close handler can check its state.
     */
    private void setupTutorialView() {
        int focalColor = ContextCompat.getColor(this, R.color.loading_background);
        int backgroundColor = ContextCompat.getColor(this, R.color.tutorial_main);
        int textColor = ContextCompat.getColor(this, R.color.white);
        tutorialView = new MaterialTapTargetPrompt.Builder(this)
                .setTarget(closeMenuItem)
                .setFocalColour(focalColor)
                .setBackgroundColour(backgroundColor)
                .setSecondaryTextColour(textColor)
                .setSecondaryText(R.string.tutorial_achievment)
                .setTextPadding(R.dimen.tutorial_text_padding)
                .show();
    }

    /**
     * Returns RESULT_OK with skipTutorial set to true, so the caller can tell a skipped tutorial
     * apart from a normal close.
     */
    @Override
    public void skipClicked() {
        Intent intent = new Intent();
        intent.putExtra("skipTutorial", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
