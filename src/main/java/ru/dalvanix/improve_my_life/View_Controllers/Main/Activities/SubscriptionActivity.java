/*
 * Shows a subscription offer screen with monthly and yearly purchase buttons, an auto-scrolling
 * pager of user comments, and a tappable terms notice, and logs a checkout-start analytics event
 * on creation. onCreate starts two loads at once, comments from the API and prices from the
 * billing helper, and each callback calls onDataLoaded, which counts down loadCounter and hides
 * the loading overlay only after both have reported. A purchase goes from a button to
 * SubscriptionHelper.purchaseSubscription; on an OK response the first purchase token is sent to
 * the backend through APILoaderHelper.editSubscription. After the backend accepts it, a thank-you
 * dialog leads to a profile reload, and the screen finishes when that reload succeeds.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import me.angeldevil.autoscrollviewpager.AutoScrollViewPager;

import ru.dalvanix.improve_my_life.Classes.API.CommentInfo;
import ru.dalvanix.improve_my_life.Classes.API.GetCommentsResponse;
import ru.dalvanix.improve_my_life.Classes.BaseActivity;
import ru.dalvanix.improve_my_life.Classes.Model.ProfileSettingsModel;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.SubscriptionHelper;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters.CommentsAdapter;

import timber.log.Timber;

public class SubscriptionActivity extends BaseActivity {
	private Toolbar	toolbar;
	private View loadingView;

	/**
	 * Stays null until a comments load succeeds; it is then assigned from the response and handed
	 * to a new CommentsAdapter.
	 */
	private List<CommentInfo> commentsList;
	private AutoScrollViewPager viewPager;

	private View subscribeYearButton;
	private View subscribeButton;
	private TextView subscriptionYearPriceLabel;
	private TextView subscriptionYearSubtitleLabel;
	private TextView subscriptionPriceLabel;
	private TextView subscriptionSubtitleLabel;

	private TextView termsLabel;

	private CommentsAdapter commentsAdapter;

	/**
	 * Number of initial loads still pending; onCreate sets it to 2 and each of the two load
	 * callbacks decrements it once through onDataLoaded.
	 */
	private int loadCounter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscription);
		this.toolbar = findViewById(R.id.toolbar);
		this.loadingView = findViewById(R.id.loadingView);
		this.viewPager = findViewById(R.id.viewPager);
		this.subscribeYearButton = findViewById(R.id.yearSubscribeButton);
		this.subscribeButton = findViewById(R.id.subscribeButton);
		this.subscriptionYearPriceLabel = findViewById(R.id.subscriptionYearPriceLabel);
		this.subscriptionPriceLabel = findViewById(R.id.subscriptionPriceLabel);
		this.subscriptionYearSubtitleLabel = findViewById(R.id.subscriptionYearSubtitleLabel);
		this.subscriptionSubtitleLabel = findViewById(R.id.subscriptionSubtitleLabel);
		this.termsLabel = findViewById(R.id.termsLabel);



		// The event is logged with an empty parameter bundle, once each time onCreate runs.
		Bundle params = new Bundle();
		FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, params);

		setupActionBar();
		setupControls();


		// comments and prices are loaded in parallel; the loading view hides when both are done
		this.loadCounter = 2;

		reloadComments();

		updateSubscriptionPrices();
	}

	private void setupActionBar() {
		setSupportActionBar(this.toolbar);
		// No up arrow is shown; the screen is closed through the close menu item instead.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setTitle(this.getString(R.string.subscription_title));
	}

	/**
	 * Called only from a successful comments load and builds a fresh adapter each time; an
	 * offscreen limit of 2 keeps two pages on each side of the current one alive, and auto-scroll
	 * is started with 5000 as its interval argument.
	 */
	private void setupViewPager() {
		this.commentsAdapter = new CommentsAdapter(this, this.commentsList);
		this.viewPager.setAdapter(this.commentsAdapter);

		this.viewPager.setScrollFactor(5);
		this.viewPager.setOffscreenPageLimit(2);
		this.viewPager.startAutoScroll(5000);
	}

	private void setupControls() {
		this.subscribeYearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// true selects the yearly subscription, false the monthly one; the flag is carried
				// through to the backend call.
				purchaseSubscription(true);
			}
		});

		this.subscribeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				purchaseSubscription(false);
			}
		});

		String agreementText = getString(R.string.subscription_agreement);
		String tos = getString(R.string.subscription_agreement_tos);
		String pda = getString(R.string.subscription_agreement_pda);

		SpannableString spannable = new SpannableString(agreementText);
		int color = ContextCompat.getColor(this, R.color.facebook_color);

		// indexOf returns -1 when the localized link phrase is not found in the agreement text,
		// and the span is then skipped. For example, a phrase of length 5 found at index 10 is
		// colored over characters 10 to 14, since the end index 15 is exclusive.
		int tosPosition = agreementText.indexOf(tos);
		int tosEndPosition = tosPosition + tos.length();
		if (tosPosition != -1) {
			spannable.setSpan(new ForegroundColorSpan(color), tosPosition, tosEndPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		int pdaPosition = agreementText.indexOf(pda);
		int pdaEndPosition = pdaPosition + pda.length();
		if (pdaPosition != -1) {
			spannable.setSpan(new ForegroundColorSpan(color), pdaPosition, pdaEndPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		this.termsLabel.setText(spannable);
		this.termsLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The whole label reacts to taps, not just the colored phrases. Item index 0 opens
				// the terms page and index 1 the privacy page, matching the order of the array
				// below.
				AlertDialog.Builder builder = new AlertDialog.Builder(SubscriptionActivity.this, R.style.DialogTheme);
				builder.setItems(new String[] {
						getString(R.string.subscription_agreement_tos_select),
						getString(R.string.subscription_agreement_pda_select)
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which ==  0) {
							// The current locale string is passed as the lang query parameter, so
							// the page opens in the app's language.
							String url = String.format("https://app-site.example/eula/?lang=%s", SettingsUtils.getCurrentLocaleString(SubscriptionActivity.this));
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(browserIntent);
						}
						if (which ==  1) {
							String url = String.format("https://app-site.example/privacy/?lang=%s", SettingsUtils.getCurrentLocaleString(SubscriptionActivity.this));
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(browserIntent);
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	private void reloadComments() {
		APILoaderHelper.getComments(this, new APILoaderHelper.getCommentsCompletedHandler() {
			@Override
			public void completed(GetCommentsResponse response, boolean success) {
				// The response can arrive after the user has left the screen; in that case no UI
				// work is done.
				if (isFinishing()) {
					return;
				}

				// Counted before the success check, so a failed load still releases the loading
				// overlay.
				onDataLoaded();

				if (!success) {
					UIUtils.showAlertDialog(SubscriptionActivity.this, getString(R.string.warning), getString(R.string.error_load_comments));
				}
				else {
					SubscriptionActivity.this.commentsList = response.comments;
					setupViewPager();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.comments, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The close item inflated from the comments menu finishes the activity directly.
		if (item.getItemId() == R.id.close) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void purchaseSubscription(final boolean yearSubsription) {
		SubscriptionHelper.purchaseSubscription(this, yearSubsription, new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
				// A null list ends handling here, so no alert is shown for a response that carries
				// no purchases.
				if (purchases == null) {
					return;
				}

				Timber.v("onPurchasesUpdated responseCode: %d, purchases: %s", responseCode, purchases.toString());

				if (responseCode == BillingClient.BillingResponse.OK) {
					// Only the first purchase's token is sent, together with the yearly or monthly
					// flag chosen at the button.
					String purchaseToken = purchases.get(0).getPurchaseToken();
					sendGoogleTokenToBackend(purchaseToken, yearSubsription);
				}
				else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
					// cancelled by the user, nothing to report
				}
				else {
					UIUtils.showAlertDialog(SubscriptionActivity.this, getString(R.string.warning), getString(R.string.error_purchase_subscription));
				}
			}
		}, new SubscriptionHelper.CompletedHandler() {
			@Override
			public void completed(Boolean subPurchased, boolean success) {
				// This handler only logs; the outcome of the purchase is acted on in the listener
				// above.
				Timber.v("purchaseSubscription subPurchased: %s, success: %s", subPurchased ? "1" : "0", !success ? "0" : "1");
			}
		});
	}

	private void sendGoogleTokenToBackend(String purchaseToken, boolean year) {
		APILoaderHelper.editSubscription(this, purchaseToken, year, new APILoaderHelper.resultRequestCompletedHandler() {
			@Override
			public void completed(Integer subscription, boolean success) {
				// Skips dialogs if the screen is already finishing when the backend replies.
				if (isFinishing()) {
					return;
				}

				if (!success) {
					UIUtils.showAlertDialog(SubscriptionActivity.this, getString(R.string.warning), getString(R.string.error_edit_subscription));
				}
				else {
					// Thanks are shown only after the backend has accepted the purchase token, not
					// as soon as the store reports the purchase.
					showPurchaseSuccessDialog();
				}
			}
		});
	}

	private void showPurchaseSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
		builder.setMessage(getString(R.string.subscription_thank_you));
		builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Closing the thank-you dialog reloads the profile, and the activity finishes only
				// when that reload succeeds.
				reloadProfile();
			}
		});
		AlertDialog alert = builder.create();
		// If show throws, the stack trace is printed and the screen stays open with no dialog.
		try {
			alert.show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void reloadProfile() {
		// The overlay is shown while the profile loads; a success finishes the activity, a failure
		// opens the retry dialog.
		this.loadingView.setVisibility(View.VISIBLE);
		APILoaderHelper.loadProfile(this, new APILoaderHelper.profileCompletedHandler() {
			@Override
			public void completed(Integer errorCode, boolean circleFilled, ProfileSettingsModel settings, boolean success) {
				if (!success) {
					showReloadProfileDialog();
				}
				else {
					finish();
				}
			}
		});
	}
	/**
	 * Repeat calls reloadProfile again and can loop until a load succeeds; Cancel finishes the
	 * screen without a refreshed profile.
	 */
	private void showReloadProfileDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
		builder.setMessage(getString(R.string.error_generic_load));;

		builder.setPositiveButton(getString(R.string.repeat), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				reloadProfile();
			}
		});
		builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});

		AlertDialog alert = builder.create();
		try {
			alert.show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateSubscriptionPrices() {
		// This call only queries product details, so its purchase listener does nothing.
		SubscriptionHelper.getSubscriptionsDetails(this, new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

			}
		}, new SubscriptionHelper.QuerySubscriptionsHandler() {
			@Override
			public void completed(List<SkuDetails> skuDetailsList, boolean success) {
				// Counted before the success check, so a failed price query also lets the overlay
				// hide.
				onDataLoaded();

				if (!success) {
					UIUtils.showAlertDialog(SubscriptionActivity.this, getString(R.string.warning), getString(R.string.error_load_prices));
				}
				else {
					// Each returned product id is compared with the monthly and yearly constants
					// and any other id is ignored; a product missing from the list leaves its
					// labels with the layout text. The format "%s %s/%s" joins a prefix, the
					// store's localized price and the period word, giving "<monthly label>
					// <price>/<month word>".
					for (int i = 0; i < skuDetailsList.size(); i++) {
						SkuDetails sku = skuDetailsList.get(i);

						if (sku.getSku().equals(SubscriptionHelper.kSubscriptionSku)) {
							String priceTitle = String.format("%s %s/%s", getString(R.string.subscription_monthly), sku.getPrice(), getString(R.string.month));
							subscriptionPriceLabel.setText(priceTitle);

							String subscriptionTitle = String.format("%s %s/%s", getString(R.string.then), sku.getPrice(), getString(R.string.month));
							subscriptionSubtitleLabel.setText(subscriptionTitle);
						}
						if (sku.getSku().equals(SubscriptionHelper.kSubscriptionYearSku)) {
							String priceTitle = String.format("%s %s/%s", getString(R.string.subscription_yearly), sku.getPrice(), getString(R.string.year));
							subscriptionYearPriceLabel.setText(priceTitle);

							String subscriptionTitle = String.format("%s %s/%s", getString(R.string.then), sku.getPrice(), getString(R.string.year));
							subscriptionYearSubtitleLabel.setText(subscriptionTitle);
						}
					}
				}
			}
		});
	}


	/**
	 * Hides the overlay once the count reaches zero. Starting from 2, the first call leaves 1 and
	 * returns; the second leaves 0 and posts the hide after a 500 ms delay. The no-argument
	 * Handler posts to the looper of the thread that calls this method.
	 */
	private void onDataLoaded() {
		this.loadCounter -= 1;

		if (this.loadCounter > 0) {
			return;
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingView.setVisibility(View.GONE);
			}
		}, 500);
	}
}
